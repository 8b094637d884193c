package ru.tellevan.android.mttphone.json;

import java.util.List;

import org.json.JSONObject;

/**
 * Validation Check that validates the operation result against several criteria.
 * <p>This interface provides the getErrors method. This method returns the list of errors.</p>
 * <p>This JSONValidatorCheck implementation needs only to be in a JSONParserValidator if for a certain operation result it is
 * necessary to check several criteria at once.
 *
 */
public interface JSONValidatorMultiCheck {

    /**
     * Gets several errors at once.
     *
     * @param object the JSONObject to be checked.
     * @return the errors list.
     */
    public List<JSONParserError> getErrors(JSONObject object);
}
