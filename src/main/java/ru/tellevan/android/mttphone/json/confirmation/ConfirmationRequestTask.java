/*
 * Confirms a number with the code the user received, over JSON-RPC 2.0. The Operation passed to
 * SimpleAsyncTask sends confirmNumber with the number, the code and two device descriptions built
 * from android.os.Build. It parses the reply body and hands the result to
 * JSONParserValidator.getConfirmationStatus. The constructor does not execute the task. Caught
 * exceptions are printed, so failures reach the callback through whatever getConfirmationStatus
 * returns.
 */
package ru.tellevan.android.mttphone.json.confirmation;

import android.os.Build;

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
import ru.tellevan.android.mttphone.json.MttHttpClient;

public class ConfirmationRequestTask extends SimpleAsyncTask<Either<ConfirmationResponse,List<JSONParserError>>,ConfirmationRequestData> {
	
	public ConfirmationRequestTask(SimpleAsyncTaskCallback<Either<ConfirmationResponse,List<JSONParserError>>> callback, ConfirmationRequestData data){
		super(callback,new Operation<Either<ConfirmationResponse,List<JSONParserError>>,ConfirmationRequestData>(){
			@Override
			public Either<ConfirmationResponse,List<JSONParserError>> calculate(ConfirmationRequestData data) {
				
				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				// The URL is used as given, without MTTJSON.getJsonURL.
				HttpPost request = new HttpPost(data.getJsonUrl());
		        request.addHeader("Content-Type","application/json");
				// The params order is number, code, platform description, version description.
				JSONArray param = new JSONArray();
				param.put(data.getYoumagicNumber());
				param.put(data.getConfirmationCode());
				// The description is a list of KEY=[value] pairs joined by semicolons, with the
				// vendor from ConfirmationRequestData last.
				String regPlatform = "BOARD=["+Build.BOARD+"];"+
									"BRAND=["+Build.BRAND+"];"+
									"DEVICE=["+Build.DEVICE+"];"+
									"DISPLAY=["+Build.DISPLAY+"];"+
									"FINGERPRINT=["+Build.FINGERPRINT+"];"+
									"MANUFACTURER=["+Build.MANUFACTURER+"];"+
									"VENDOR=["+data.getVendor()+"]";
				String regVersion = "MODEL=["+Build.MODEL+"];"+
									"PRODUCT=["+Build.PRODUCT+"];"+
									"Build.VERSION.RELEASE=["+Build.VERSION.RELEASE+"]";
				// Each description is cut to at most 254 characters. For example, a 300-character
				// string keeps its first 254, and a 100-character string is sent whole.
				param.put(regPlatform.substring(0, Math.min(254, regPlatform.length())));
				param.put(regVersion.substring(0, Math.min(254, regVersion.length())));
				JSONObject jsonReq = new JSONObject();

				// Only these two checked exceptions are caught here, so any other exception from
				// building the body leaves calculate.
				try {
					jsonReq.put("method", "confirmNumber");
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
				// resp stays null on any send, read or parse failure, and null goes on to
				// getConfirmationStatus.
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
				Either<ConfirmationResponse,List<JSONParserError>> confirmationResponse = JSONParserValidator.getConfirmationStatus(resp);
				return confirmationResponse;
			}
		},data);
	}
}
