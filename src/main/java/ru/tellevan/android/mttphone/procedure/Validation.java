/*
 * Base for one validation step over data of type A with its own listener. Subclasses supply
 * validate().
 */
package ru.tellevan.android.mttphone.procedure;

public abstract class Validation<A> {
    
    private final A data;
    private final ValidationListener listener; 
    
    Validation(A data, ValidationListener listener) {
        this.data = data;
        this.listener = listener;
    }
    
    public abstract void validate();
}
