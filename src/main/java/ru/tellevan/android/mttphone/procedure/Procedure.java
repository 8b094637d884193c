/*
 * Base for a procedure that holds a list of validations and one listener for the whole procedure.
 * Its validate() does nothing unless a subclass overrides it.
 */
package ru.tellevan.android.mttphone.procedure;

import java.util.List;

public abstract class Procedure {
    
    private final List<Validation<?>> validations;
    private final ValidationListener globalListener;

    Procedure(List<Validation<?>> validations, ValidationListener globalListener) {
        this.validations = validations;
        this.globalListener = globalListener;
    }
    
    public void validate() {
    }
}
