/*
 * Fetches the list of voice-mail messages from the server, then validates and parses each entry.
 * The constructor passes the callback, the operation from getOperation and the request data to a
 * SimpleAsyncTask and calls execute. calculate posts a JSON-RPC getVMMesageList request with the
 * user's credentials and reads the JSON response. It passes that response, with the per-item
 * validator from getVoice2EmailRequestParserValidator, to JSONParserValidator.getDoubleValidator,
 * and wraps the resulting list in a ParserValidatorListResult.
 */
package ru.tellevan.android.mttphone.json.voice2email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tellevan.android.mttphone.Constants;
import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.SimpleAsyncTask;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONParserValidator;
import ru.tellevan.android.mttphone.json.JSONValidatorCheck;
import ru.tellevan.android.mttphone.json.JSONValidatorMultiCheck;
import ru.tellevan.android.mttphone.json.MttHttpClient;
import ru.tellevan.android.mttphone.json.ParserValidatorListResult;

public class Voice2EmailListRequestTask {
	public Voice2EmailListRequestTask(SimpleAsyncTaskCallback<ParserValidatorListResult<V2MMessage>> callback, Voice2EmailListRequestData data) {
		new SimpleAsyncTask<ParserValidatorListResult<V2MMessage>, Voice2EmailListRequestData>(callback, getOperation(), data).execute();
	}

	private Operation<ParserValidatorListResult<V2MMessage>, Voice2EmailListRequestData> getOperation() {
		return new Operation<ParserValidatorListResult<V2MMessage>, Voice2EmailListRequestData>() {
			@Override
			public ParserValidatorListResult<V2MMessage> calculate(Voice2EmailListRequestData data) {
				
				MttHttpClient mttClient = new MttHttpClient(data.getJsonUrl());
				
				HttpPost request = mttClient.getHttpPost();
				// The params array holds only username and password, in that order; unlike the
				// delete request, no message id is sent.
				JSONArray param = new JSONArray();
				JSONObject jsonReq = new JSONObject();
				try {
					param.put(data.getUsername());
					param.put(data.getPassword());
					jsonReq.put("method", "getVMMesageList");
					jsonReq.put("id", "1");
					jsonReq.put("params", param);
					jsonReq.put("jsonrpc", "2.0");
					String requestBody = jsonReq.toString();

					request.setEntity(new StringEntity(requestBody));

				} catch (JSONException e) {
					// A failure while building the body is only printed; the request is still
					// executed afterwards.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				HttpClient httpClient = mttClient.getHttpClient();
				JSONObject jsonResponse = null;
				try {
					HttpResponse httpResponse = httpClient.execute(request);
					// A non-200 status, an IO error or an unparsable body leaves jsonResponse
					// null, and that null goes to getDoubleValidator unchanged.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String entity = EntityUtils.toString(httpResponse.getEntity());
						jsonResponse = new JSONObject(entity);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// Every item in the response goes through the checks and the parser built below.
				// Constants.MAXIMUM_VOICE2EMAIL_ITEMS and JSONParserError.TOO_MANY_V2M_MESSAGES are
				// passed straight to getDoubleValidator.
				List<Either<V2MMessage, List<JSONParserError>>> result = JSONParserValidator.getDoubleValidator(jsonResponse, 
						getVoice2EmailRequestParserValidator(), 
						Constants.MAXIMUM_VOICE2EMAIL_ITEMS, JSONParserError.TOO_MANY_V2M_MESSAGES);
				return new ParserValidatorListResult<V2MMessage>(result);
			}
		};
	}
	
	/**
	 * Builds the per-item validator. multiCheck collects field errors for an item object, and
	 * parser turns the object into a V2MMessage from its id, caller and date strings.
	 */
	private JSONParserValidator<V2MMessage> getVoice2EmailRequestParserValidator() {
		JSONValidatorMultiCheck multiCheck = new JSONValidatorMultiCheck() {
			// Each field check gets the field name and three error codes; getError returns null
			// when it finds nothing wrong.
			JSONValidatorCheck idFieldCheck = JSONParserValidator.getFieldErrorCheck("id", JSONParserError.EMPTY_V2M_MESSAGE_ID_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_ID_FIELD, JSONParserError.NULL_V2M_MESSAGE_ID_FIELD);
			JSONValidatorCheck callerFieldCheck = JSONParserValidator.getFieldErrorCheck("caller", JSONParserError.EMPTY_V2M_MESSAGE_CALLER_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_CALLER_FIELD, JSONParserError.NULL_V2M_MESSAGE_CALLER_FIELD);
			JSONValidatorCheck dateFieldCheck = JSONParserValidator.getFieldErrorCheck("date", JSONParserError.EMPTY_V2M_MESSAGE_DATE_JSONOBJECT, JSONParserError.MISSING_V2M_MESSAGE_DATE_FIELD, JSONParserError.NULL_V2M_MESSAGE_DATE_FIELD);
			JSONValidatorCheck dateValidityCheck = JSONParserValidator.getNANCheck("date", JSONParserError.NAN_V2M_MESSAGE_DATE_JSONOBJECT);
			
			@Override
			public List<JSONParserError> getErrors(JSONObject data) {
				List<JSONParserError> errors = new ArrayList<JSONParserError>();
				// The three presence checks run independently, so one item can report up to three
				// errors, such as a missing id together with a missing caller.
				JSONParserError idError = idFieldCheck.getError(data);
				if (idError != null) errors.add(idError);
				
				JSONParserError callerError = callerFieldCheck.getError(data);
				if (callerError != null) errors.add(callerError);
				
				JSONParserError dateError = dateFieldCheck.getError(data);
				if (dateError != null) errors.add(dateError);
				
				// The NaN check runs only when no presence error was found. Example: an item
				// without an id and with date abc gets just the id error, while an item with all
				// three fields and date abc gets whatever the NaN check returns.
				if (errors.size() == 0) {
					
					JSONParserError dateValidityError = dateValidityCheck.getError(data);
					if (dateValidityError != null) errors.add(dateValidityError);
				}
				return errors;
			}
		};
		
		Operation<V2MMessage, JSONObject> parser = new Operation<V2MMessage, JSONObject>() {
			@Override
			public V2MMessage calculate(JSONObject data) {
				// The empty-string defaults mean a failing getString still yields a message.
				// Fields read before the failure keep their values and the rest stay empty; for
				// example, if reading caller fails, id is set while caller and date are empty.
				String id = "";
				String caller = "";
				String date = "";
				try {
					id = data.getString("id");
					caller = data.getString("caller");
					date = data.getString("date");					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return new V2MMessage(id, caller, date);
			}
		};
		
		return new JSONParserValidator<V2MMessage>(multiCheck, parser);
	}
}
