/*
 * Checks JSON objects and, only when every check passes, turns each one into a typed value through
 * a parser operation. The result is an Either that holds either that value or the list of errors
 * found. An instance is built with either an array of single checks or one multi-check, and at
 * call time a null checks array sends work down the multi-check path. Static helpers build common
 * checks: a field is present and not JSON null, a field holds an array, or a field is a digit
 * string. Static entry points first validate an outer envelope with a factory validator, then run
 * a per-type validator on the inner object or on each array element, capping how many elements are
 * read.
 */
package ru.tellevan.android.mttphone.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.json.balance.JSONBalanceResponse;
import ru.tellevan.android.mttphone.json.confirmation.ConfirmationResponse;
import ru.tellevan.android.mttphone.json.followme.JSONFollowMeItem;
import ru.tellevan.android.mttphone.json.registration.RegistrationResponse;
import ru.tellevan.android.mttphone.json.voice2email.V2MMessage;
import ru.tellevan.android.system.NumberRange;

/**
 * A is the type the parser builds; the instance methods use whichever of checks or multiCheck the
 * constructor set.
 */
public class JSONParserValidator<A> {
	private JSONValidatorCheck[] checks;
	private JSONValidatorMultiCheck multiCheck;
	private Operation<A, JSONObject> parser;

	public JSONParserValidator(JSONValidatorCheck[] checks, Operation<A, JSONObject> parser) {
		this.checks = checks;
		this.parser = parser;
	}

	public JSONParserValidator(JSONValidatorMultiCheck multiCheck, Operation<A, JSONObject> parser) {
		this.multiCheck = multiCheck;
		this.parser = parser;
	}

	public List<Either<A, List<JSONParserError>>> parseValidateObjects(JSONObject[] objects) {
		// A null checks field selects the multi-check path; otherwise the array of single checks
		// is used.
		return checks == null ? parseValidateObjects(objects, multiCheck, parser) : parseValidateObjects(objects, checks, parser);
	}

	public Either<A, List<JSONParserError>> parseValidateObject(JSONObject object) {
		return checks == null ? parseValidateObject(object, multiCheck, parser) : parseValidateObject(object, checks, parser);
	}

	/**
	 * Returns one Either per input object, in input order; an empty array gives an empty list.
	 */
	public List<Either<A, List<JSONParserError>>> parseValidateObjects(JSONObject[] objects, JSONValidatorCheck[] checks, Operation<A, JSONObject> parser) {
		List<Either<A, List<JSONParserError>>> result = new ArrayList<Either<A, List<JSONParserError>>>();
		int l = objects.length;
		for (int i = 0; i < l; i++) {
			Either<A, List<JSONParserError>> current = parseValidateObject(objects[i], checks, parser);
			result.add(current);
		}
		return result;
	}

	public List<Either<A, List<JSONParserError>>> parseValidateObjects(JSONObject[] objects, JSONValidatorMultiCheck multiCheck, Operation<A, JSONObject> parser) {
		List<Either<A, List<JSONParserError>>> result = new ArrayList<Either<A, List<JSONParserError>>>();
		int l = objects.length;
		for (int i = 0; i < l; i++) {
			Either<A, List<JSONParserError>> current = parseValidateObject(objects[i], multiCheck, parser);
			result.add(current);
		}
		return result;
	}

	public Either<A, List<JSONParserError>> parseValidateObject(final JSONObject object, JSONValidatorMultiCheck multiCheck, Operation<A, JSONObject> parser) {
		Either<A, List<JSONParserError>> result;
		// The multi-check reports all problems at once; an empty list means the object is valid.
		// The parser runs only then, so it can rely on the checked fields being there.
		List<JSONParserError> errors = multiCheck.getErrors(object);
		if (errors.size() == 0) {
			result = new Either<A, List<JSONParserError>>(parser.calculate(object), null);
		} else {
			result = new Either<A, List<JSONParserError>>(null, errors);
		}
		return result;
	}

	public Either<A, List<JSONParserError>> parseValidateObject(final JSONObject object, JSONValidatorCheck[] checks, Operation<A, JSONObject> parser) {
		Either<A, List<JSONParserError>> result;
		int m = checks.length;
		List<JSONParserError> errors = new ArrayList<JSONParserError>();
		// Every check runs, even after one fails, so the caller gets all problems together. For
		// example, if 2 of 3 checks fail, the Either holds 2 errors and the parser is not called.
		for (int j = 0; j < m; j++) {
			JSONParserError currentError = checks[j].getError(object);
			if (currentError != null) {
				errors.add(currentError);
			}
		}
		if (errors.size() == 0) {
			result = new Either<A, List<JSONParserError>>(parser.calculate(object), null);
		} else {
			result = new Either<A, List<JSONParserError>>(null, errors);
		}
		return result;
	}

	/**
	 * Returns the names of the given fields the object lacks, in the order given. A key whose
	 * value is JSON null still counts as present, because has() is true for it.
	 */
	public static List<String> getMissingFields(JSONObject object, String[] fields) {
		List<String> missing = new ArrayList<String>();
		for (String field : fields) {
			if (!object.has(field)) {
				missing.add(field);
			}			
		}
		return missing;
		
	}
	
	/**
	 * The order of tests gives the error code: a null object gives noObject, an absent key gives
	 * fieldMissing, and an explicit JSON null gives fieldNull. Only the first matching code is
	 * reported.
	 */
	public static JSONValidatorCheck getFieldErrorCheck(final String field, final int noObject, final int fieldMissing, final int fieldNull) {
		final JSONValidatorCheck resultFieldCheck = new JSONValidatorCheck() {
			@Override
			public JSONParserError getError(JSONObject object) {
				JSONParserError error = null;
				if (object == null) {
					error = new JSONParserError(noObject);
				} else if (!object.has(field)) {
					error = new JSONParserError(fieldMissing);
				} else {
					try {
						// A key that is present with JSON null is caught here, since has() alone
						// accepts it.
						if (JSONObject.NULL.equals(object.get(field))) {
							error = new JSONParserError(fieldNull);
						}
					} catch (JSONException e) {
						// Any read failure is reported with the fieldNull code, so callers see one
						// error either way.
						error = new JSONParserError(fieldNull);
						e.printStackTrace();
					}
				}
				return error;
			}
		};
		return resultFieldCheck;
	}
	
	public static JSONValidatorCheck getArrayFieldErrorCheck(final String field, final int noObject, final int fieldMissing, final int fieldNull) {
		final JSONValidatorCheck resultFieldCheck = new JSONValidatorCheck() {
			@Override
			public JSONParserError getError(JSONObject object) {
				JSONParserError error = null;
				if (object == null) {
					error = new JSONParserError(noObject);
				} else if (!object.has(field)) {
					error = new JSONParserError(fieldMissing);
				} else {					
					try {
						// In org.json, getJSONArray throws JSONException when the value is not an
						// array, for example a string or JSON null. Such values reach the catch
						// below and are reported as fieldNull.
						if (object.getJSONArray(field) == null) {
							error = new JSONParserError(fieldNull);
						}
					} catch (JSONException e) {
						error = new JSONParserError(fieldNull);
						e.printStackTrace();
					}					
				}
				return error;
			}
		};
		return resultFieldCheck;
	}
	
	/**
	 * True only for a non-empty string made entirely of ASCII digits. Stripping non-digits and
	 * comparing lengths finds any other character. For example, "12a" strips to "12", and 2 does
	 * not equal 3, so the result is false; "-5" and "1.0" fail the same way, and null or "" give
	 * length 0 and fail.
	 */
	private static boolean isNumber(String number) {
		boolean valid = false;
		int length = number == null ? 0 : number.length();
		if (length > 0 && length == number.replaceAll("[^0-9]", "").length()) {
			valid = true;
		}
		return valid;
	}
	
	public static JSONValidatorCheck getNANCheck(final String field, final int nanError) {
		final JSONValidatorCheck resultFieldCheck = new JSONValidatorCheck() {
			@Override
			public JSONParserError getError(JSONObject object) {
				JSONParserError error = null;
				// Starting from an empty string means a missing or unreadable field leaves result
				// empty, which isNumber rejects, so that case is reported as nanError.
				String result = "";
				try {
					result = object.getString(field);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!isNumber(result)) {
					error = new JSONParserError(nanError);
				}
				return error;
			}
		};
		return resultFieldCheck;
	}
	/**
	 * returns result of the request from the backend. In case of any errors error list is returned. 
	 * @param object - response body.
	 */
	public static Either<JSONTariffResponse, List<JSONParserError>> getTariff(JSONObject object, String phone) {	
		// The outer envelope is checked first by DoubleParser; the tariff validator built for this
		// phone then parses the inner object.
		return new DoubleParser<JSONTariffResponse>().getResultAndParseIt(object, JSONParserValidatorFactory.getTariffRequestParserValidator(phone));
	}

	public static Either<JSONBalanceResponse, List<JSONParserError>> getBalance(JSONObject object) {
		return new DoubleParser<JSONBalanceResponse>().getResultAndParseIt(object, JSONParserValidatorFactory.getBalanceRequestParserValidator());
	}

	/**
	 * Each follow-me element is validated on its own, so one bad element gives an error entry
	 * without dropping the others.
	 */
	public static List<Either<JSONFollowMeItem, List<JSONParserError>>> getFollowMePlan(JSONObject object, int maxItems) {
		return new DoubleParserArray<JSONFollowMeItem>().getResultAndParseIt(object, JSONParserValidatorFactory.getFollowMeItemRequestParserValidator(), maxItems, JSONParserError.TOO_MANY_FOLLOWME_ITEMS);
	}

	public static List<Either<V2MMessage, List<JSONParserError>>> getVoice2EmailList(JSONObject object, int maxItems) {
		return new DoubleParserArray<V2MMessage>().getResultAndParseIt(object, JSONParserValidatorFactory.getVoice2EmailRequestParserValidator(), maxItems, JSONParserError.TOO_MANY_V2M_MESSAGES);
	}

	/**
	 * Same path as getVoice2EmailList, but the caller supplies the item validator, the cap and the
	 * error code used when the cap is exceeded.
	 */
	public static List<Either<V2MMessage, List<JSONParserError>>> getDoubleValidator(JSONObject object, JSONParserValidator<V2MMessage> validator, int maxItems, int maxItemsError) {
		return new DoubleParserArray<V2MMessage>().getResultAndParseIt(object, validator, maxItems, maxItemsError);
	}
	
	/**
	 * Pools use their own outer validator from the factory instead of the default result-array
	 * validator, so CustomizableDoubleParserArray is given both stages.
	 */
	public static List<Either<NumberRange, List<JSONParserError>>> getPoolsMePlan(JSONObject object, int maxItems) {
		JSONParserValidator<JSONArray> resultValidator = JSONParserValidatorFactory.getPoolsResultParserValidator();
		JSONParserValidator<NumberRange> poolsValidator = JSONParserValidatorFactory.getPoolsRequestParserValidator();
		return new CustomizableDoubleParserArray<NumberRange>(resultValidator, poolsValidator).getResultAndParseIt(object, poolsValidator, maxItems, JSONParserError.TOO_MANY_POOL_ITEMS);
	}

	public static Either<RegistrationResponse, List<JSONParserError>> getRegistrationNumber(JSONObject object) {
		return new DoubleParser<RegistrationResponse>().getResultAndParseIt(object, JSONParserValidatorFactory.getRegistrationRequestParserValidator());		
	}
	
	public static Either<ConfirmationResponse, List<JSONParserError>> getConfirmationStatus(JSONObject object) {
		return new DoubleParser<ConfirmationResponse>().getResultAndParseIt(object, JSONParserValidatorFactory.getConfrimationParserValidator());		
	}
	
	
	/**
	 * Gets an array through the factory's result-array validator, then validates each element as
	 * an object. If the outer stage fails, the returned list holds a single entry carrying its
	 * errors.
	 */
	private static final class DoubleParserArray<A> {
		public DoubleParserArray() {
		}

		public List<Either<A, List<JSONParserError>>> getResultAndParseIt(JSONObject object, JSONParserValidator<A> validator, int maxItems, int tooManyItemsKey) {			
			List<Either<A, List<JSONParserError>>> result = new ArrayList<Either<A, List<JSONParserError>>>();
			JSONParserValidator<JSONArray> resultParserValidator = JSONParserValidatorFactory.getResultArrayParserValidator();
			Either<JSONArray, List<JSONParserError>> jsonResult = resultParserValidator.parseValidateObject(object);
			if (jsonResult.isB()) {
				result.add(new Either<A, List<JSONParserError>>(null, jsonResult.getB()));
			} else {
				JSONArray array = jsonResult.getA();
				int l = array.length();
				// When the array exceeds the cap, a too-many-items error entry goes first and only
				// the first maxItems elements are read. For example, 12 elements with maxItems 10
				// give 11 entries: the error, then 10 items.
				if (l > maxItems) {
					l = maxItems;
					List<JSONParserError> errors = new ArrayList<JSONParserError>();
					errors.add(new JSONParserError(tooManyItemsKey));
					Either<A, List<JSONParserError>> tooManyItemsError = new Either<A, List<JSONParserError>>(null, errors);
					result.add(tooManyItemsError);
				}
				for (int i = 0; i < l; i++) {					
					try {
						// An element that is not a JSON object throws here and is skipped with no
						// entry, so the list can have fewer entries than the array.
						JSONObject current = array.getJSONObject(i);
						result.add(validator.parseValidateObject(current));
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			}
			return result;
		}
	}

	/**
	 * Has the same flow as DoubleParserArray, but the outer validator comes from the constructor.
	 * Elements are validated with the second validator the constructor also received.
	 */
	private static final class CustomizableDoubleParserArray<A> {
		JSONParserValidator<JSONArray> resultParserValidator;
		JSONParserValidator<A> secondParserValidator;
		public CustomizableDoubleParserArray(JSONParserValidator<JSONArray> resultParserValidator, JSONParserValidator<A> secondParserValidator) {
			this.resultParserValidator = resultParserValidator;
			this.secondParserValidator = secondParserValidator;
		}

		public List<Either<A, List<JSONParserError>>> getResultAndParseIt(JSONObject object, JSONParserValidator<A> validator, int maxItems, int tooManyItemsKey) {			
			List<Either<A, List<JSONParserError>>> result = new ArrayList<Either<A, List<JSONParserError>>>();
			Either<JSONArray, List<JSONParserError>> jsonResult = resultParserValidator.parseValidateObject(object);
			if (jsonResult.isB()) {
				result.add(new Either<A, List<JSONParserError>>(null, jsonResult.getB()));
			} else {
				JSONArray array = jsonResult.getA();
				int l = array.length();
				// Uses the same cap rule as DoubleParserArray: the error entry first, then at most
				// maxItems items.
				if (l > maxItems) {
					l = maxItems;
					List<JSONParserError> errors = new ArrayList<JSONParserError>();
					errors.add(new JSONParserError(tooManyItemsKey));
					Either<A, List<JSONParserError>> tooManyItemsError = new Either<A, List<JSONParserError>>(null, errors);
					result.add(tooManyItemsError);
				}
				for (int i = 0; i < l; i++) {					
					try {
						// An element that is not an object is skipped without an entry.
						JSONObject current = array.getJSONObject(i);
						result.add(secondParserValidator.parseValidateObject(current));
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			}
			return result;
		}
	}
	
	/**
	 * Runs validation in two stages for a single inner object. The factory's result validator
	 * extracts a JSONObject, and the given validator then parses it.
	 */
	public static class DoubleParser<A> {
		public DoubleParser() {
		}

		public Either<A, List<JSONParserError>> getResultAndParseIt(JSONObject object, JSONParserValidator<A> validator) {			
			Either<A, List<JSONParserError>> result;
			JSONParserValidator<JSONObject> resultParserValidator = JSONParserValidatorFactory.getResultParserValidator();
			Either<JSONObject, List<JSONParserError>> jsonResult = resultParserValidator.parseValidateObject(object);
			// Outer errors are returned unchanged, and the inner validator is never run on an
			// invalid envelope.
			if (jsonResult.isB()) {
				result = new Either<A, List<JSONParserError>>(null, jsonResult.getB());
			} else {
				// Only the extracted inner object is passed on, not the whole response body.
				result = validator.parseValidateObject(jsonResult.getA());
			}
			return result;
		}
	}
}
