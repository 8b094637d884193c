/*
 * Fetches the account balance over JSON-RPC 2.0. The anonymous Operation handed to SimpleAsyncTask
 * builds a getBalanceBySip POST from the login and password in BalanceRequestData. It reads the
 * reply body into a JSONObject and leaves the checking and conversion to
 * JSONParserValidator.getBalance. The constructor only builds the task and, unlike
 * CheckUpdateRequestTask, does not call execute itself. Every exception in calculate is printed
 * rather than thrown, so failures reach the callback as whatever getBalance returns.
 */
package ru.tellevan.android.mttphone.json.balance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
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

public class BalanceRequestTask extends SimpleAsyncTask<Either<JSONBalanceResponse,List<JSONParserError>>,BalanceRequestData> {
	
	public BalanceRequestTask(SimpleAsyncTaskCallback<Either<JSONBalanceResponse,List<JSONParserError>>> callback, BalanceRequestData data) {
		super(callback,new Operation<Either<JSONBalanceResponse,List<JSONParserError>>,BalanceRequestData>(){
			@Override
			public Either<JSONBalanceResponse,List<JSONParserError>> calculate(BalanceRequestData data) {
				
				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				// The stored URL is passed through MTTJSON.getJsonURL once more at send time.
				HttpPost request = new HttpPost(MTTJSON.getJsonURL(data.getJsonUrl()));		        
		        request.addHeader("Content-Type","application/json");
		        // The positional params array is [login, password]. The server reads the arguments
		        // in this order.
		        JSONArray param = new JSONArray();
		        String login = data.getLogin();
				String pwd = data.getPassword();
				param.put(login);
				param.put(pwd);
				// If building the body fails, the exception is printed and execution still goes on
				// to send the request.
				try {
					JSONObject jsonReq = new JSONObject();
					jsonReq.put("method", "getBalanceBySip");
					jsonReq.put("id", "1");
					jsonReq.put("params", param);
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
				// resp stays null when the send, the read or the JSON parse throws. In that case
				// null is handed on to getBalance.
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
				// getBalance decides between the parsed JSONBalanceResponse and the list of
				// JSONParserError.
				Either<JSONBalanceResponse,List<JSONParserError>> jsonBalanceResponse = JSONParserValidator.getBalance(resp);
				return jsonBalanceResponse;
			}
		},data);
	}
}
