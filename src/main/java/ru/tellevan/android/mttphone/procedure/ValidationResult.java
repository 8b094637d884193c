/*
 * Immutable validation outcome: a success flag plus a failure description. The package-private
 * constructor means only the procedure package can create instances.
 */
package ru.tellevan.android.mttphone.procedure;

public class ValidationResult {
    
    private final boolean validationSuccess;
    private final String failureDescription;
    
    ValidationResult(boolean validationSuccess, String failureDescription) {
        this.validationSuccess = validationSuccess;
        this.failureDescription = failureDescription;
    }
    
    public boolean isSuccessful() {
        return this.validationSuccess;
    }
    
    public String getFailureDescription() {
        return this.failureDescription;
    }
}
