/*
 * Callback through which a validation outcome is delivered.
 */
package ru.tellevan.android.mttphone.procedure;

public interface ValidationListener {

    void onValidationResult(ValidationResult result);
}
