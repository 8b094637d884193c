/*
 * Deletes voice-mail messages on the server one id at a time and reports only the ids whose
 * deletion failed. The constructor passes the callback, the operation from getOperation and the
 * request data to a SimpleAsyncTask and calls execute. The operation's calculate checks the
 * connection before each id and calls deleteItem for it, collecting (id, error) tuples. deleteItem
 * posts a JSON-RPC request and turns the response into an error or null.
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

import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.SimpleAsyncTask;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;
import ru.tellevan.android.mttphone.Tuple;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONParserValidator;
import ru.tellevan.android.mttphone.json.JSONValidatorCheck;
import ru.tellevan.android.mttphone.json.MttHttpClient;
import ru.tellevan.android.mttphone.network.NetworkManager;

public class Voice2EmailDeleteItemsTask {
	public Voice2EmailDeleteItemsTask(SimpleAsyncTaskCallback<List<Tuple<String, JSONParserError>>> callback, Voice2EmailDeleteItemsRequestData data) {
		new SimpleAsyncTask<List<Tuple<String, JSONParserError>>, Voice2EmailDeleteItemsRequestData>(callback, getOperation(), data).execute();
	}

	private Operation<List<Tuple<String, JSONParserError>>, Voice2EmailDeleteItemsRequestData> getOperation() {
		return new Operation<List<Tuple<String, JSONParserError>>, Voice2EmailDeleteItemsRequestData>() {
			@Override
			public List<Tuple<String, JSONParserError>> calculate(Voice2EmailDeleteItemsRequestData data) {
				List<Tuple<String, JSONParserError>> result = new ArrayList<Tuple<String,JSONParserError>>();
				List<String> ids = data.getIds();
				// An empty id list gives an empty result. Example: for ids a, b, c, suppose a
				// deletes cleanly, b's response fails the check, and the connection is gone before
				// c. The result is then (b, its error) followed by (c,
				// NO_CONNECTION_DURING_V2M_DELETE_REQUEST).
				for (String id: ids) {
					
					// Connectivity is checked again before every id, so a connection lost midway
					// marks only the remaining ids as failed, and no requests are sent for them.
					if (NetworkManager.isInternetConnectionEnabled(data.getConnectivityManager(), data.onlyWiFi())) {
						JSONParserError current = deleteItem(data, id);
												
						// A null error means the delete succeeded, so that id is left out of the
						// result.
						if (current != null) result.add(new Tuple<String, JSONParserError>(id, current));
					} else {
						result.add(new Tuple<String, JSONParserError>(id, new JSONParserError(JSONParserError.NO_CONNECTION_DURING_V2M_DELETE_REQUEST)));
					}
				}
				return result;
			}
		};
	}
	
	private JSONParserError deleteItem(Voice2EmailDeleteItemsRequestData data, String id) {
		MttHttpClient mttClient = new MttHttpClient(data.getJsonUrl());
		
		HttpPost request = mttClient.getHttpPost();
		// The params array is positional: username, password, then the message id.
		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		try {
			param.put(data.getUsername());
			param.put(data.getPassword());
			param.put(id);
			jsonReq.put("method", "deleteVMMessage");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");
			String requestBody = jsonReq.toString();

			request.setEntity(new StringEntity(requestBody));

		} catch (JSONException e) {
			// If building the body fails, the exception is only printed and the request is still
			// executed below.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient httpClient = mttClient.getHttpClient();
		JSONObject jsonResponse = null;
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			// Any status other than 200, or an IO or parse failure, leaves jsonResponse null, and
			// null is what the check below receives.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String entity = EntityUtils.toString(httpResponse.getEntity());
				jsonResponse = new JSONObject(entity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The check looks at the response's result field. The error it returns, or null, becomes
		// deleteItem's result and decides in calculate whether the id is reported.
		JSONValidatorCheck check = JSONParserValidator.getFieldErrorCheck("result", JSONParserError.EMPTY_V2M_DELETE_RESULT_JSONOBJECT, JSONParserError.MISSING_V2M_DELETE_RESULT_FIELD, JSONParserError.NULL_V2M_DELETE_RESULT_FIELD);
		return check.getError(jsonResponse);
	}	
}
