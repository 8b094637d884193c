/*
 * Wraps a JSON-RPC "getTariffByBNumber" call as a SimpleAsyncTask for the tariff between the
 * user's number and a dialled number. The anonymous Operation built in the constructor posts
 * {method, id "1", params [user, number], jsonrpc "2.0"} to the data's URL, parses the reply and
 * returns JSONParserValidator.getTariff's Either of tariff or parser errors.
 */
package ru.tellevan.android.mttphone.json.tariff;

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
import ru.tellevan.android.mttphone.json.JSONTariffResponse;
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.MttHttpClient;

/**
 * Tariff request task.
 * 
 */

public class TariffRequestTask
		extends
		SimpleAsyncTask<Either<JSONTariffResponse, List<JSONParserError>>, TariffRequestData> {

	public TariffRequestTask(
			SimpleAsyncTaskCallback<Either<JSONTariffResponse, List<JSONParserError>>> callback,
			TariffRequestData data) {
		// The Operation is written inline because a constructor cannot call its own instance
		// methods while building the arguments for super.
		super(
				callback,
				new Operation<Either<JSONTariffResponse, List<JSONParserError>>, TariffRequestData>() {
					@Override
					public Either<JSONTariffResponse, List<JSONParserError>> calculate(
							TariffRequestData data) {

						HttpClient httpClient = MttHttpClient
								.getNewHttpClient();
						// The URL posted to is MTTJSON.getJsonURL applied to the stored URL,
						// whereas OtherTariffRequestTask posts the stored URL as it is.
						HttpPost request = new HttpPost(
								MTTJSON.getJsonURL(data.getJsonURL()));
						request.addHeader("Content-Type", "application/json");

						JSONArray param = new JSONArray();
						String usr = data.getUserPhone();
						String num = data.getPhone();
						// the number is sent without a leading plus
						if (num.startsWith("+")) {
							num = num.substring(1);
						}
						// Positional params, so order matters: user number first, then the dialled
						// number; the user number keeps any leading plus.
						param.put(usr);
						param.put(num);

						JSONObject jsonReq = new JSONObject();
						String requestBody;
						// If building the body fails, the exception is only printed and the POST
						// is sent without an entity.
						try {
							jsonReq.put("method", "getTariffByBNumber");
							jsonReq.put("id", "1");
							jsonReq.put("params", param);
							jsonReq.put("jsonrpc", "2.0");
							requestBody = jsonReq.toString();
							request.setEntity(new StringEntity(requestBody));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// resp stays null if executing, reading or parsing fails, and getTariff
						// then receives null together with the stripped number.
						JSONObject resp = null;
						try {
							HttpResponse r = httpClient.execute(request);
							String rr = EntityUtils.toString(r.getEntity());
							resp = new JSONObject(rr);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Either<JSONTariffResponse, List<JSONParserError>> jsonTariffResponse = JSONParserValidator
								.getTariff(resp, num);
						return jsonTariffResponse;
					}
				}, data);
	}

}
