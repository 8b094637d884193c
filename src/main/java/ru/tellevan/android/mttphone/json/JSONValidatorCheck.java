package ru.tellevan.android.mttphone.json;

import org.json.JSONObject;

/**
 * Validation Check that must be implemented in order to create a Parser Validator.
 * <p>This interface provides the getError method. This method must return an Error object if the check fails, and otherwise
 * return null (success).</p>
 * <p>Several JSONValidatorCheck implementations must be joined in a single JSONParserValidator to provide the validation for a certain
 * model.</p>
 *
 */
public interface JSONValidatorCheck {
    /**
     * Gets the error. The given JSONObject is checked to fulfill certain requirement.
     *
     * @param object the object
     * @return the error, if one exists, or null.
     */
    public JSONParserError getError(JSONObject object);

}
