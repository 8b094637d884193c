/*
 * Asks the service whether an update exists and returns the number pool hash. Constructing the
 * class immediately creates and executes a SimpleAsyncTask whose Operation sends a checkForUpdate
 * JSON-RPC POST. The Operation parses the reply body into a JSONObject and hands it to a
 * DoubleParser along with the validator from getCheckUpdateParserValidator. The result reaches the
 * callback as an Either of CheckUpdateResponse or a list of JSONParserError.
 */
package ru.tellevan.android.mttphone.json.checkupdate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.SimpleAsyncTask;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONParserValidator;
import ru.tellevan.android.mttphone.json.JSONValidatorCheck;
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.MttHttpClient;

public class CheckUpdateRequestTask {
	
	public CheckUpdateRequestTask(SimpleAsyncTaskCallback<Either<CheckUpdateResponse,List<JSONParserError>>> callback, CheckUpdateData data) {
		// The task starts as soon as the constructor runs, so creating the object is enough to
		// send the request.
		new SimpleAsyncTask<Either<CheckUpdateResponse,List<JSONParserError>>,CheckUpdateData>(callback,getOperation(),data).execute();		
	}
	
	private Operation<Either<CheckUpdateResponse,List<JSONParserError>>, CheckUpdateData> getOperation() {
		return new Operation<Either<CheckUpdateResponse,List<JSONParserError>>, CheckUpdateData>() {
			@Override
			public Either<CheckUpdateResponse,List<JSONParserError>> calculate(CheckUpdateData data) {
				
				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				// The stored URL is normalised by MTTJSON.getJsonURL before the request is built.
				HttpPost request = new HttpPost(MTTJSON.getJsonURL(data.getJsonUrl()));		        
		        request.addHeader("Content-Type","application/json");
		        
				try {
					JSONObject jsonReq = new JSONObject();
					jsonReq.put("method", "checkForUpdate");
					jsonReq.put("id", "1");
					jsonReq.put("jsonrpc", "2.0");
					// Platform and version are top-level members of the request object, not
					// entries in a params array as in the other requests.
					jsonReq.put("platform", data.getPlatform());
					jsonReq.put("version", data.getVersion());
					String requestBody = jsonReq.toString();
					request.setEntity(new StringEntity(requestBody));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// resp stays null if the send, the read or the parse throws. That null goes on to
				// getParserValidator.
				JSONObject resp = null;
				try {
					String entity = EntityUtils.toString(httpClient.execute(request).getEntity());
					resp = new JSONObject(entity);					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A null or error reply is handled by the DoubleParser and validator, not here.
				Either<CheckUpdateResponse,List<JSONParserError>>  checkUpdateResponse = getParserValidator(resp);
				return checkUpdateResponse;
			}
		};
	}
	
	private Either<CheckUpdateResponse,List<JSONParserError>> getParserValidator(JSONObject object) {
		// Builds a fresh validator on each call and pairs it with a new DoubleParser.
		return new JSONParserValidator.DoubleParser<CheckUpdateResponse>().getResultAndParseIt(object, getCheckUpdateParserValidator());
	}
	
	/**
	 * Public and static so the validator can be built without a task. Only number_pool_hash is
	 * checked, with the *_POOL_HASH_* codes passed as they stand to getFieldErrorCheck.
	 */
	public static JSONParserValidator<CheckUpdateResponse> getCheckUpdateParserValidator() {
		JSONValidatorCheck poolHashCheck = JSONParserValidator.getFieldErrorCheck("number_pool_hash", JSONParserError.EMPTY_POOL_HASH_JSONOBJECT, JSONParserError.MISSING_POOL_HASH_FIELD, JSONParserError.NULL_POOL_HASH_FIELD);
		JSONValidatorCheck[] checks = {poolHashCheck};
		Operation<CheckUpdateResponse,JSONObject> parser = new Operation<CheckUpdateResponse,JSONObject>(){
			@Override
			public CheckUpdateResponse calculate(JSONObject data) {
				// If getString throws, the exception is printed and the response is built with a
				// null hash.
				String poolHash = null;
				try {
					poolHash = data.getString("number_pool_hash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return new CheckUpdateResponse(poolHash);	
			}			
		};
		// checks holds just the pool hash check built above.
		return new JSONParserValidator<CheckUpdateResponse>(checks,parser);
	}
	
}
