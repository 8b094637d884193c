/*
 * Builds a JSONParserValidator for each server response shape the app reads: a plain "result"
 * object or array, balance, tariff, follow-me items, voice-to-email messages, number pools,
 * registration and confirmation. Each factory pairs its validation with an Operation whose
 * calculate method reads the same fields from the JSONObject and builds the model. The validation
 * is either an array of independent JSONValidatorCheck objects or one JSONValidatorMultiCheck that
 * orders its checks and runs some only when others pass. Each parser catches JSONException itself,
 * prints the stack trace and returns what it had read by then, so the caller never sees that
 * exception from a parser. The factories keep no state, and each call returns a new validator.
 */
package ru.tellevan.android.mttphone.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.json.balance.JSONBalanceResponse;
import ru.tellevan.android.mttphone.json.confirmation.ConfirmationResponse;
import ru.tellevan.android.mttphone.json.followme.JSONFollowMeItem;
import ru.tellevan.android.mttphone.json.registration.RegistrationResponse;
import ru.tellevan.android.mttphone.json.voice2email.V2MMessage;
import ru.tellevan.android.system.NumberRange;

/**
 * Each factory pairs field checks with a parser for one response model. The three numbers given to
 * getFieldErrorCheck are error codes for an empty, a missing and a null field, in that order.
 * Every validator that checks "result" uses the *_RESULT_* codes.
 */
public class JSONParserValidatorFactory {

    /**
     * Gets the parser validator for the "result" JSON array.
     *
     * @return the result array parser validator
     */
    public static JSONParserValidator<JSONArray> getResultArrayParserValidator() {
        // This is the array variant of the "result" check. It reports the same codes as the object
        // variant in getResultParserValidator.
        JSONValidatorCheck resultFieldCheck = JSONParserValidator.getArrayFieldErrorCheck("result", JSONParserError.EMPTY_RESULT_JSONOBJECT, JSONParserError.MISSING_RESULT_FIELD, JSONParserError.NULL_RESULT_FIELD);

        // A single check is enough because the parser below reads only this one field.
        JSONValidatorCheck[] checks = {resultFieldCheck};

        // getJSONArray throws JSONException when "result" is absent or is not an array. The catch
        // below turns that into a null return.
        Operation<JSONArray, JSONObject> parser = new Operation<JSONArray, JSONObject>() {
            @Override
            public JSONArray calculate(JSONObject data) {
                JSONArray object = null;
                try {
                    object = data.getJSONArray("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Null here means the read failed, so callers get either the array or null.
                return object;
            }
        };

        return new JSONParserValidator<JSONArray>(checks, parser);
    }

    /**
     * Gets JSON array validator with given name.
     *
     * @return the field array parser validator
     */
    public static JSONParserValidator<JSONArray> getFieldArrayParserValidator(final String field,
                                                                              int emptyField,
                                                                              int missingField,
                                                                              int nullField) {
        // The field name and all three codes come from the caller, so this one method serves any
        // array-valued field. Unlike getResultArrayParserValidator, it builds its check with
        // getFieldErrorCheck rather than getArrayFieldErrorCheck.
        JSONValidatorCheck fieldCheck = JSONParserValidator.getFieldErrorCheck(field, emptyField, missingField, nullField);

        JSONValidatorCheck[] checks = {fieldCheck};

        // The anonymous class captures field, which is why that parameter is final.
        Operation<JSONArray, JSONObject> parser = new Operation<JSONArray, JSONObject>() {
            @Override
            public JSONArray calculate(JSONObject data) {
                JSONArray object = null;
                try {
                    object = data.getJSONArray(field);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object;
            }
        };

        return new JSONParserValidator<JSONArray>(checks, parser);
    }

    /**
     * Gets the parser validator for the "result" JSON object.
     *
     * @return the result parser validator
     */
    public static JSONParserValidator<JSONObject> getResultParserValidator() {
        // This is the object variant of the "result" check, and the parser below reads "result"
        // with getJSONObject instead of getJSONArray.
        JSONValidatorCheck resultFieldCheck = JSONParserValidator.getFieldErrorCheck("result", JSONParserError.EMPTY_RESULT_JSONOBJECT, JSONParserError.MISSING_RESULT_FIELD, JSONParserError.NULL_RESULT_FIELD);

        JSONValidatorCheck[] checks = {resultFieldCheck};

        Operation<JSONObject, JSONObject> parser = new Operation<JSONObject, JSONObject>() {
            @Override
            public JSONObject calculate(JSONObject data) {
                JSONObject object = null;
                try {
                    object = data.getJSONObject("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object;
            }
        };

        return new JSONParserValidator<JSONObject>(checks, parser);
    }


    /**
     * Gets the balance request parser validator.
     *
     * @return the balance request parser validator
     */
    public static JSONParserValidator<JSONBalanceResponse> getBalanceRequestParserValidator() {
        // "balance" and "curr" are checked independently, so a response lacking both can report
        // two errors.
        JSONValidatorCheck balanceFieldCheck = JSONParserValidator.getFieldErrorCheck("balance", JSONParserError.EMPTY_BALANCE_JSONOBJECT, JSONParserError.MISSING_BALANCE_FIELD, JSONParserError.NULL_BALANCE_FIELD);
        JSONValidatorCheck currencyFieldCheck = JSONParserValidator.getFieldErrorCheck("curr", JSONParserError.EMPTY_CURRENCY_JSONOBJECT, JSONParserError.MISSING_CURRENCY_FIELD, JSONParserError.NULL_CURRENCY_FIELD);

        // The checks run in the order of this array, so balance errors come before currency
        // errors.
        JSONValidatorCheck[] checks = {balanceFieldCheck, currencyFieldCheck};

        Operation<JSONBalanceResponse, JSONObject> parser = new Operation<JSONBalanceResponse, JSONObject>() {
            @Override
            public JSONBalanceResponse calculate(JSONObject data) {
                // These empty strings are what the model receives if a read fails. If reading
                // "balance" throws, "curr" is never read and stays "".
                String balance = "";
                String currency = "";
                try {
                    balance = data.getString("balance");
                    // Only a leading dot gets the zero prefix. For example, ".75" becomes "0.75",
                    // while "12.5" and "-.5" pass through unchanged.
                    if(balance.startsWith(".")){
                        balance = "0"+balance;
                    }
                    currency = data.getString("curr");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Both values stay strings; nothing here parses them as numbers.
                return new JSONBalanceResponse(balance, currency);
            }
        };

        return new JSONParserValidator<JSONBalanceResponse>(checks, parser);
    }


    /**
     * Gets the tariff request parser validator.
     * Необходим номер, чтобы его можно было вернуть вместе с результатом.
     *
     * @return the tariff request parser validator
     */
    public static JSONParserValidator<JSONTariffResponse> getTariffRequestParserValidator(final String phone) {
        // Checks the "price" field with the *_PRICE_* codes. The "curr" check reuses the balance
        // validator's *_CURRENCY_* codes, so a currency error reads the same for both requests.
        JSONValidatorCheck priceFieldCheck = JSONParserValidator.getFieldErrorCheck("price", JSONParserError.EMPTY_PRICE_JSONOBJECT, JSONParserError.MISSING_PRICE_FIELD, JSONParserError.NULL_PRICE_FIELD);
        JSONValidatorCheck currencyFieldCheck = JSONParserValidator.getFieldErrorCheck("curr", JSONParserError.EMPTY_CURRENCY_JSONOBJECT, JSONParserError.MISSING_CURRENCY_FIELD, JSONParserError.NULL_CURRENCY_FIELD);

        JSONValidatorCheck[] checks = {priceFieldCheck, currencyFieldCheck};

        // The phone captured from the method argument is passed as the response's number. The JSON
        // supplies only price and currency.
        Operation<JSONTariffResponse, JSONObject> parser = new Operation<JSONTariffResponse, JSONObject>() {
            @Override
            public JSONTariffResponse calculate(JSONObject data) {
                String price = "";
                String currency = "";
                try {
                    price = data.getString("price");
                    // This is the same leading-dot normalisation as for balance: ".5" becomes
                    // "0.5".
                    if(price.startsWith(".")){
                        price = "0"+price;
                    }
                    currency = data.getString("curr");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return new JSONTariffResponse(price, currency, phone);
            }
        };

        return new JSONParserValidator<JSONTariffResponse>(checks, parser);
    }

    /**
     * Gets the followme item request parser validator.
     *
     * @return the followme item request parser validator
     */
    public static JSONParserValidator<JSONFollowMeItem> getFollowMeItemRequestParserValidator() {
        // Each follow-me field gets its own set of empty, missing and null codes.
        JSONValidatorCheck idFieldCheck = JSONParserValidator.getFieldErrorCheck("id", JSONParserError.EMPTY_FOLLOWME_ID_JSONOBJECT, JSONParserError.MISSING_FOLLOWME_ID_FIELD, JSONParserError.NULL_FOLLOWME_ID_FIELD);
        JSONValidatorCheck numberFieldCheck = JSONParserValidator.getFieldErrorCheck("number", JSONParserError.EMPTY_FOLLOWME_NUMBER_JSONOBJECT, JSONParserError.MISSING_FOLLOWME_NUMBER_FIELD, JSONParserError.NULL_FOLLOWME_NUMBER_FIELD);
        JSONValidatorCheck timeoutFieldCheck = JSONParserValidator.getFieldErrorCheck("timeout", JSONParserError.EMPTY_FOLLOWME_TIMEOUT_JSONOBJECT, JSONParserError.MISSING_FOLLOWME_TIMEOUT_FIELD, JSONParserError.NULL_FOLLOWME_TIMEOUT_FIELD);

        //---- Check NAN
        JSONValidatorCheck idValidityCheck = JSONParserValidator.getNANCheck("id", JSONParserError.NAN_FOLLOWME_ID);
        // NAN_FOLLOWME_ID and NAN_FOLLOWME_TIMEOUT share one value, so this error alone does not
        // say which of the two fields failed.
        JSONValidatorCheck timeoutValidityCheck = JSONParserValidator.getNANCheck("timeout", JSONParserError.NAN_FOLLOWME_TIMEOUT);

        // The three presence checks come first, then the two numeric checks. "number" gets no
        // numeric check, so any text is accepted there.
        JSONValidatorCheck[] checks = {idFieldCheck, numberFieldCheck, timeoutFieldCheck, idValidityCheck, timeoutValidityCheck};

        Operation<JSONFollowMeItem, JSONObject> parser = new Operation<JSONFollowMeItem, JSONObject>() {
            @Override
            public JSONFollowMeItem calculate(JSONObject data) {
                String id = "";
                String number = "";
                String timeout = "";

                try {
                    // These are read in the order id, number, timeout. A failure on one leaves
                    // that field and the ones after it as "".
                    id = data.getString("id");
                    number = data.getString("number");
                    timeout = data.getString("timeout");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The timeout is handed over as a string; no conversion to a number happens here.
                return new JSONFollowMeItem(id, number, timeout);
            }
        };

        return new JSONParserValidator<JSONFollowMeItem>(checks, parser);
    }


    /**
     * Gets the voice2email message request parser validator.
     *
     * @return the voice2email message request parser validator
     */
    public static JSONParserValidator<V2MMessage> getVoice2EmailRequestParserValidator() {


        //---- Check empty fields
        JSONValidatorMultiCheck multiCheck = new JSONValidatorMultiCheck() {
            // These checks are fields of the anonymous multi-check, so they are built once per
            // validator and reused on every getErrors call.
            JSONValidatorCheck idFieldCheck = JSONParserValidator.getFieldErrorCheck("id", JSONParserError.EMPTY_V2M_MESSAGE_ID_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_ID_FIELD, JSONParserError.NULL_V2M_MESSAGE_ID_FIELD);
            JSONValidatorCheck callerFieldCheck = JSONParserValidator.getFieldErrorCheck("caller", JSONParserError.EMPTY_V2M_MESSAGE_CALLER_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_CALLER_FIELD, JSONParserError.NULL_V2M_MESSAGE_CALLER_FIELD);
            JSONValidatorCheck dateFieldCheck = JSONParserValidator.getFieldErrorCheck("date", JSONParserError.EMPTY_V2M_MESSAGE_DATE_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_DATE_FIELD, JSONParserError.NULL_V2M_MESSAGE_DATE_FIELD);

            //---- Check NAN
            JSONValidatorCheck dateValidityCheck = JSONParserValidator.getNANCheck("date", JSONParserError.NAN_V2M_MESSAGE_DATE_JSONOBJECT);

            @Override
            public List<JSONParserError> getErrors(JSONObject object) {
                List<JSONParserError> errors = new ArrayList<JSONParserError>();

                // All three presence checks always run, so one response can report up to three
                // errors, listed in the order id, caller, date.
                JSONParserError idError = idFieldCheck.getError(object);

                if (idError != null) {
                    errors.add(idError);
                }

                JSONParserError callerError = callerFieldCheck.getError(object);

                if (callerError != null) {
                    errors.add(callerError);
                }

                JSONParserError dateError = dateFieldCheck.getError(object);

                if (dateError != null) {
                    errors.add(dateError);
                }

                //---- If no empty/null field errors found, check NAN.

                if (errors.size() == 0) {
                    // Any presence error suppresses this date check, even one on "id" or "caller"
                    // alone. A message with a missing id and a non-numeric date therefore reports
                    // only the id error.
                    JSONParserError dateValidityError = dateValidityCheck.getError(object);

                    if (dateValidityError != null) {
                        errors.add(dateValidityError);
                    }
                }

                // An empty list means the message passed every check.
                return errors;
            }
        };

        Operation<V2MMessage, JSONObject> parser = new Operation<V2MMessage, JSONObject>() {
            @Override
            public V2MMessage calculate(JSONObject data) {
                // The locals number and timeout hold the "caller" and "date" values. They are
                // passed to V2MMessage in the order id, caller, date.
                String id = "";
                String number = "";
                String timeout = "";

                try {
                    id = data.getString("id");
                    number = data.getString("caller");
                    timeout = data.getString("date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new V2MMessage(id, number, timeout);
            }
        };

        return new JSONParserValidator<V2MMessage>(multiCheck, parser);
    }

    /**
     * Gets the pools request parser validator.
     *
     * @return the pools request parser validator
     */
    public static JSONParserValidator<NumberRange> getPoolsRequestParserValidator() {

        //---- Check empty fields
        JSONValidatorMultiCheck multiCheck = new JSONValidatorMultiCheck() {
            // The field codes run from 34 to 45 and the NAN codes are 30 to 32.
            // POOL_START_BIGGER_THAN_END marks a range whose start is greater than its end.
            JSONValidatorCheck idFieldCheck = JSONParserValidator.getFieldErrorCheck("id", JSONParserError.EMPTY_POOL_ID_JSONOBJECT, JSONParserError.MISSING_POOL_ID_FIELD, JSONParserError.NULL_POOL_ID_FIELD);
            // Each of the four pool fields has its own empty, missing and null codes. Only
            // "region" lacks a matching numeric check below.
            JSONValidatorCheck startFieldCheck = JSONParserValidator.getFieldErrorCheck("start", JSONParserError.EMPTY_POOL_START_JSONOBJECT, JSONParserError.MISSING_POOL_START_FIELD, JSONParserError.NULL_POOL_START_FIELD);
            JSONValidatorCheck endFieldCheck = JSONParserValidator.getFieldErrorCheck("end", JSONParserError.EMPTY_POOL_END_JSONOBJECT, JSONParserError.MISSING_POOL_END_FIELD, JSONParserError.NULL_POOL_END_FIELD);
            JSONValidatorCheck regionFieldCheck = JSONParserValidator.getFieldErrorCheck("region", JSONParserError.EMPTY_POOL_REGION_JSONOBJECT, JSONParserError.MISSING_POOL_REGION_FIELD, JSONParserError.NULL_POOL_REGION_FIELD);

            //---- Check NAN
            JSONValidatorCheck idValidityCheck = JSONParserValidator.getNANCheck("id", JSONParserError.NAN_POOL_ID);
            JSONValidatorCheck startValidityCheck = JSONParserValidator.getNANCheck("start", JSONParserError.NAN_POOL_START);
            JSONValidatorCheck endValidityCheck = JSONParserValidator.getNANCheck("end", JSONParserError.NAN_POOL_END);

            @Override
            public List<JSONParserError> getErrors(JSONObject object) {
                List<JSONParserError> errors = new ArrayList<JSONParserError>();

                // All four presence checks run before any numeric check, so the results are
                // collected first and then gated field by field.
                JSONParserError idError = idFieldCheck.getError(object);
                JSONParserError startError = startFieldCheck.getError(object);
                JSONParserError endError = endFieldCheck.getError(object);
                JSONParserError regionError = regionFieldCheck.getError(object);

                // These stay null whenever a numeric check is skipped. The range check below reads
                // them, so a skipped check counts as no error there.
                JSONParserError idValidityError = null;
                JSONParserError startValidError = null;
                JSONParserError endValidError = null;

                if (idError != null) {
                    errors.add(idError);
                } else {
                    // A field's numeric check runs only when its presence check passed. A missing
                    // "id" therefore yields just MISSING_POOL_ID_FIELD, not a NAN error as well.
                    idValidityError = idValidityCheck.getError(object);
                    if (idValidityError != null) {
                        errors.add(idValidityError);
                    }
                }

                if (startError != null) {
                    errors.add(startError);
                } else {
                    startValidError = startValidityCheck.getError(object);
                    if (startValidError != null) {
                        errors.add(startValidError);
                    }
                }

                if (endError != null) {
                    errors.add(endError);
                } else {
                    endValidError = endValidityCheck.getError(object);
                    if (endValidError != null) {
                        errors.add(endValidError);
                    }
                }

                // "region" is checked only for presence, and an error here does not stop the range
                // check.
                if (regionError != null) {
                    errors.add(regionError);
                }


                // The range check runs whenever neither start nor end recorded a field or NAN error.
                if (startError == null && endError == null
                        && startValidError == null
                        && endValidError == null) {
                    //---- Check that start <= end
                    String start = "";
                    String end = "";

                    // Both values are read again as strings. Earlier checks passed for both, so
                    // these reads are expected to find them.
                    try {
                        start = object.getString("start");
                        end = object.getString("end");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Long.parseLong reads an optional sign followed by decimal digits. A "start"
                    // of "007", for example, becomes 7.
                    Long startLong = Long.parseLong(start);
                    Long endLong = Long.parseLong(end);

                    // The values are compared as numbers, not strings. "900" to "1000" passes
                    // here, although as strings "900" would sort after "1000". A start of "100"
                    // with an end of "99" adds POOL_START_BIGGER_THAN_END.
                    if (startLong > endLong) {
                        errors.add(new JSONParserError(JSONParserError.POOL_START_BIGGER_THAN_END));
                    }
                }
                // For example, "region" missing with start "5" and end "3" returns two errors, the
                // region presence error followed by POOL_START_BIGGER_THAN_END.
                return errors;
            }
        };

        Operation<NumberRange, JSONObject> parser = new Operation<NumberRange, JSONObject>() {
            @Override
            public NumberRange calculate(JSONObject data) {
                // These "0" defaults, unlike the "" used elsewhere, are what NumberRange receives
                // for any field whose read fails.
                String id = "0";
                String start = "0";
                String end = "0";
                String region = "0";
                try {
                    id = data.getString("id");
                    start = data.getString("start");
                    end = data.getString("end");
                    region = data.getString("region");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each parsed pool is written to the debug log under the tag "CRI", with all four
                // values.
                Log.d("CRI", "pool id:" + id + " start:" + start + " end:" + end + " region:" + region);
                // The constructor takes start, end, region, id, which is not the order the values
                // were read in.
                return new NumberRange(start, end, region, id);
            }
        };

        return new JSONParserValidator<NumberRange>(multiCheck, parser);
    }

    /**
     * Gets the pools result parser validator.
     *
     * @return the pools result parser validator
     */
    public static JSONParserValidator<JSONArray> getPoolsResultParserValidator() {

        JSONValidatorMultiCheck resultAndPoolsCheck = new JSONValidatorMultiCheck() {
            // "result" is checked on the outer object, while "pools" is checked on the inner
            // object held under "result".
            JSONValidatorCheck resultCheck = JSONParserValidator.getFieldErrorCheck("result", JSONParserError.EMPTY_RESULT_JSONOBJECT, JSONParserError.MISSING_RESULT_FIELD, JSONParserError.NULL_RESULT_FIELD);
            JSONValidatorCheck poolsCheck = JSONParserValidator.getFieldErrorCheck("pools", JSONParserError.EMPTY_POOLS_JSONOBJECT, JSONParserError.MISSING_POOLS_FIELD, JSONParserError.NULL_POOLS_FIELD);

            @Override
            public List<JSONParserError> getErrors(JSONObject object) {
                List<JSONParserError> errors = new ArrayList<JSONParserError>();
                JSONParserError resultError = resultCheck.getError(object);

                // "pools" is examined only after "result" passed, so the two checks never both
                // report and the list holds at most one error.
                if (resultError == null) {
                    try {
                        JSONObject result = object.getJSONObject("result");

                        JSONParserError poolsError = poolsCheck.getError(result);
                        if (poolsError != null) {
                            errors.add(poolsError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    errors.add(resultError);
                }
                return errors;
            }
        };

        Operation<JSONArray, JSONObject> parser = new Operation<JSONArray, JSONObject>() {
            @Override
            public JSONArray calculate(JSONObject data) {

                JSONArray object = null;
                try {
                    // This chained read reaches the array at result.pools, matching the two levels
                    // the multi-check validated.
                    object = data.getJSONObject("result").getJSONArray("pools");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object;
            }
        };

        return new JSONParserValidator<JSONArray>(resultAndPoolsCheck, parser);
    }

    /**
     * Gets the registration request parser validator.
     *
     * @return the registration request parser validator
     */
    public static JSONParserValidator<RegistrationResponse> getRegistrationRequestParserValidator() {

        //---- Check empty fields
        JSONValidatorMultiCheck multiCheck = new JSONValidatorMultiCheck() {
            // Only the "error" check always runs. Either the description check or the phone number
            // check follows, depending on the error count.
            JSONValidatorCheck errorFieldCheck = JSONParserValidator.getFieldErrorCheck("error", JSONParserError.EMPTY_REGISTRATION_ERROR_COUNT_JSONOBJECT, JSONParserError.MISSING_REGISTRATION_ERROR_COUNT_FIELD, JSONParserError.NULL_REGISTRATION_ERROR_COUNT_FIELD);
            JSONValidatorCheck errorDescriptionFieldCheck = JSONParserValidator.getFieldErrorCheck("error_description", JSONParserError.EMPTY_REGISTRATION_ERROR_DESCRIPTION_JSONOBJECT, JSONParserError.MISSING_REGISTRATION_ERROR_DESCRIPTION_FIELD, JSONParserError.NULL_REGISTRATION_ERROR_DESCRIPTION_FIELD);
            JSONValidatorCheck phoneNumberFieldCheck = JSONParserValidator.getFieldErrorCheck("phone_number", JSONParserError.EMPTY_REGISTRATION_PHONE_NUMBER_JSONOBJECT, JSONParserError.MISSING_REGISTRATION_PHONE_NUMBER_FIELD, JSONParserError.NULL_REGISTRATION_PHONE_NUMBER_FIELD);

            @Override
            public List<JSONParserError> getErrors(JSONObject result) {
                List<JSONParserError> errors = new ArrayList<JSONParserError>();
                try {

                    JSONParserError errorField = errorFieldCheck.getError(result);

                    if (errorField == null) {
                        // A count above zero means the registration failed, so "error_description"
                        // must be present. Otherwise "phone_number" must be. For example,
                        // {"error":0} without "phone_number" reports the phone number presence
                        // error.
                        int errorCount = result.getInt("error");
                        if (errorCount > 0) {
                            JSONParserError descriptionError = errorDescriptionFieldCheck.getError(result);
                            if (descriptionError != null) {
                                errors.add(descriptionError);
                            }
                        } else {
                            JSONParserError phoneNumberError = phoneNumberFieldCheck.getError(result);
                            if (phoneNumberError != null) {
                                errors.add(phoneNumberError);
                            }
                        }
                    } else {
                        // When "error" itself is bad, neither follow-up check runs, so that
                        // field's error is the only one reported.
                        errors.add(errorField);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return errors;
            }
        };

        Operation<RegistrationResponse, JSONObject> parser = new Operation<RegistrationResponse, JSONObject>() {
            @Override
            public RegistrationResponse calculate(JSONObject result) {
                String number = null;
                String error = null;
                try {
                    int errorCount = result.getInt("error");
                    // With a count of 0 only "phone_number" is read and error stays null. With a
                    // count of 2 only "error_description" is read and number stays null. The
                    // RegistrationResponse thus gets one of the two values and null for the other.
                    if (errorCount == 0) {
                        number = result.getString("phone_number");
                    } else {
                        error = result.getString("error_description");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new RegistrationResponse(number, error);
            }
        };

        return new JSONParserValidator<RegistrationResponse>(multiCheck, parser);
    }

    /**
     * Gets the confrimation parser validator.
     *
     * @return the confrimation parser validator
     */
    public static JSONParserValidator<ConfirmationResponse> getConfrimationParserValidator() {
        // This one presence check covers the only field the parser reads.
        JSONValidatorCheck confirmationCodeCheck = JSONParserValidator.getFieldErrorCheck("confirm_code", JSONParserError.EMPTY_CONFIRMATION_CODE_JSONOBJECT, JSONParserError.MISSING_CONFIRMATION_CODE_FIELD, JSONParserError.NULL_CONFIRMATION_CODE_FIELD);

        JSONValidatorCheck[] checks = {confirmationCodeCheck};
        Operation<ConfirmationResponse, JSONObject> parser = new Operation<ConfirmationResponse, JSONObject>() {
            @Override
            public ConfirmationResponse calculate(JSONObject data) {
                String confirmationCode = null;
                try {
                    confirmationCode = data.getString("confirm_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the exact string "1" counts as confirmed. "0", "true", " 1" and a failed
                // read all give false.
                return new ConfirmationResponse(confirmationCode != null && "1".equals(confirmationCode));
            }
        };

        return new JSONParserValidator<ConfirmationResponse>(checks, parser);
    }
}
