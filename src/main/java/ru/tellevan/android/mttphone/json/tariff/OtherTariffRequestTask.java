/*
 * Wraps a JSON-RPC "getMoreUsefulTariffs" call as a SimpleAsyncTask. The static factory builds the
 * Operation whose calculate posts the request to the data's URL, reads the reply as a JSONObject
 * and passes it, with the plus-stripped number, to JSONParserValidator.getTariff. The resulting
 * Either, a tariff or a list of parser errors, is the task's result type and the type the
 * constructor's callback is declared for.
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
import ru.tellevan.android.mttphone.json.MttHttpClient;

public class OtherTariffRequestTask
		extends
		SimpleAsyncTask<Either<JSONTariffResponse, List<JSONParserError>>, OtherTariffRequestData> {

	public OtherTariffRequestTask(
			SimpleAsyncTaskCallback<Either<JSONTariffResponse, List<JSONParserError>>> callback,
			OtherTariffRequestData data) {
		super(callback, getOperation(), data);
	}

	/**
	 * Static because it is evaluated inside the super(...) call, where no instance method can be
	 * used yet; each call returns a new anonymous Operation with no fields of its own.
	 */
	private static Operation<Either<JSONTariffResponse, List<JSONParserError>>, OtherTariffRequestData> getOperation() {

		return new Operation<Either<JSONTariffResponse, List<JSONParserError>>, OtherTariffRequestData>() {

			@Override
			public Either<JSONTariffResponse, List<JSONParserError>> calculate(
					OtherTariffRequestData data) {

				HttpClient httpClient = MttHttpClient.getNewHttpClient();
				HttpPost request = new HttpPost(data.getJsonURL());
				request.addHeader("Content-Type", "application/json");

				// Only one leading plus is removed: "+123" becomes "123", "++123" becomes "+123";
				// getTariff later receives this stripped form too.
				String num = data.getPhone();
				if (num.startsWith("+")) {
					num = num.substring(1);
				}

				JSONArray param = new JSONArray();
				JSONObject objP = new JSONObject();
				JSONObject jsonReq = new JSONObject();
				String requestBody;
				// The params member is the named object {"b_number": num}, unlike the positional
				// array TariffRequestTask sends. If building the body fails, the exception is only
				// printed and the POST goes out without an entity.
				try {
					objP.put("b_number", num);
					param.put(objP);
					jsonReq.put("method", "getMoreUsefulTariffs");
					jsonReq.put("id", "1");
					jsonReq.put("params", objP);
					jsonReq.put("jsonrpc", "2.0");
					requestBody = jsonReq.toString();
					request.setEntity(new StringEntity(requestBody));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// resp stays null when executing, reading the body or JSON parsing fails, because
				// those exceptions are only printed; getTariff then receives null.
				JSONObject resp = null;
				try {
					HttpResponse r = httpClient.execute(request);
					String entity = EntityUtils.toString(r.getEntity());
					resp = new JSONObject(entity);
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
		};
	}

}
