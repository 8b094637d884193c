/*
 * Fetches the pool of number ranges from the JSON-RPC service. The constructor wraps the operation
 * from getOperation in a SimpleAsyncTask together with the callback and the data, then calls
 * execute at once, so constructing the object is what starts the request. The operation posts a
 * getNumberPool call with no params and parses the reply with JSONParserValidator. It then wraps
 * the list of per-range results in a ParserValidatorListResult for the callback.
 */
package ru.tellevan.android.mttphone.json.numberpool;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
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
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.MttHttpClient;
import ru.tellevan.android.mttphone.json.ParserValidatorListResult;
import ru.tellevan.android.system.NumberRange;

public class NumberPoolRequestTask {

	/**
	 * Passed to JSONParserValidator.getPoolsMePlan as its maximum count, the same role
	 * Constants.MAXIMUM_FOLLOW_ME_ITEMS plays for follow-me plans.
	 */
	private static final int MAXIMUM_POOLS_TO_ADD = 10000;
	
	
	public NumberPoolRequestTask(SimpleAsyncTaskCallback<ParserValidatorListResult<NumberRange>> calback, NumberPoolRequestData data) {
	
		SimpleAsyncTask<ParserValidatorListResult<NumberRange>, NumberPoolRequestData> saTask = 
				new SimpleAsyncTask<ParserValidatorListResult<NumberRange>, NumberPoolRequestData>(calback, getOperation(), data);
		
		saTask.execute();
	}

	private Operation<ParserValidatorListResult<NumberRange>, NumberPoolRequestData> getOperation() {
		return new Operation<ParserValidatorListResult<NumberRange>, NumberPoolRequestData>() {
			@Override
			public ParserValidatorListResult<NumberRange> calculate(NumberPoolRequestData data) {
				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				// The stored URL goes through MTTJSON.getJsonURL before use, unlike the
				// registration request, which posts to its URL as given.
				HttpPost request = new HttpPost(MTTJSON.getJsonURL(data.getJsonUrl()));
				request.addHeader("Content-Type", "application/json");

				Log.d("CRI", "number pool request formed");
				
				try {
					JSONObject jsonReq = new JSONObject();
					jsonReq.put("method", "getNumberPool");
					jsonReq.put("id", "1");
					jsonReq.put("jsonrpc", "2.0");

					String requestBody = jsonReq.toString();

					request.setEntity(new StringEntity(requestBody));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				HttpResponse response;
				JSONObject resp = null;
				try {
					response = httpClient.execute(request);
					
					Log.d("CRI", "number pool request executed");
					
					// The body is parsed whatever the HTTP status; any failure here leaves resp
					// null, and that null is what the validator receives.
					String entity = EntityUtils.toString(response.getEntity());
					resp = new JSONObject(entity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				List<Either<NumberRange, List<JSONParserError>>> parsed = JSONParserValidator.getPoolsMePlan(resp, MAXIMUM_POOLS_TO_ADD);

				return new ParserValidatorListResult<NumberRange>(parsed);
			}
		};
	}
}
