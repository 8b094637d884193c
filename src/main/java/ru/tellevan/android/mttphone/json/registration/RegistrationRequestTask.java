/*
 * Requests a phone number registration. The class is a SimpleAsyncTask whose operation, passed to
 * super, posts a getPhoneNumber JSON-RPC 2.0 call carrying phone, email and password. It turns the
 * reply, through JSONParserValidator.getRegistrationNumber, into an Either holding a
 * RegistrationResponse or parse errors. Unlike NumberPoolRequestTask, this constructor does not
 * call execute itself.
 */
package ru.tellevan.android.mttphone.json.registration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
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
import ru.tellevan.android.mttphone.json.MttHttpClient;

public class RegistrationRequestTask extends
	SimpleAsyncTask<Either<RegistrationResponse, List<JSONParserError>>, RegistrationRequestData> {

	public RegistrationRequestTask(
			SimpleAsyncTaskCallback<Either<RegistrationResponse, List<JSONParserError>>> calback,
			RegistrationRequestData data) {
		super(calback, new Operation<Either<RegistrationResponse, List<JSONParserError>>, RegistrationRequestData>() {		
			@Override
			public Either<RegistrationResponse, List<JSONParserError>> calculate(RegistrationRequestData data) {
				
				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				// The URL from the data is used as given, with no MTTJSON.getJsonURL step.
				HttpPost request = new HttpPost(data.getJsonUrl());
				request.addHeader("Content-Type", "application/json");
				
				// Order is fixed as phone, then email, then password; reordering these puts
				// changes which value each param position carries.
				JSONArray param = new JSONArray();
				param.put(data.getPhone());
				param.put(data.getEmail());
				param.put(data.getPassword());
				
				JSONObject jsonReq = new JSONObject();
				try {
					jsonReq.put("method", "getPhoneNumber");
					jsonReq.put("id", "1");
					jsonReq.put("params", param);
					jsonReq.put("jsonrpc", "2.0");

					String requestBody = jsonReq.toString();

					request.setEntity(new StringEntity(requestBody));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				HttpResponse response;
				JSONObject resp = null;
				try {
					response = httpClient.execute(request);
					
					// The body is parsed for any HTTP status, and a network or JSON failure leaves
					// resp null for the validator.
					String entity = EntityUtils.toString(response.getEntity());
					resp = new JSONObject(entity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Either<RegistrationResponse, List<JSONParserError>> registrationResponse = JSONParserValidator.getRegistrationNumber(resp);				
				return registrationResponse;
			}
		}, data);
	}

}
