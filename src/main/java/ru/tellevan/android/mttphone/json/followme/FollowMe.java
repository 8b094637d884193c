/*
 * Talks to the follow-me service over JSON-RPC 2.0. getFollowMePlan posts the phone number and
 * password and hands the parsed reply to JSONParserValidator, which returns one Either per item: a
 * JSONFollowMeItem or that item's parse errors. setFollowMePlan posts the same credentials plus
 * the whole plan and reports success by HTTP status alone. Each call builds its own MttHttpClient
 * from the given Context and takes both the prepared HttpPost and the HttpClient from it, so calls
 * share no state.
 */
package ru.tellevan.android.mttphone.json.followme;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONParserValidator;
import ru.tellevan.android.mttphone.json.MttHttpClient;

public class FollowMe {

	public static List<Either<JSONFollowMeItem, List<JSONParserError>>> getFollowMePlan(String phoneNumber, String password, Context backup_context) {

		MttHttpClient mttHttpClient = new MttHttpClient(backup_context);
		HttpPost request = mttHttpClient.getHttpPost();
		
		// Params are positional, so the phone number must come before the password; the request id
		// is always the string "1".
		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();

		try {
			param.put(phoneNumber);
			param.put(password);
			jsonReq.put("method", "getFollowMePlan");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			String requestBody = jsonReq.toString();

			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient client = mttHttpClient.getHttpClient();

		HttpResponse response;
		// Stays null for a non-200 status, a network failure or a body that is not a JSON object,
		// and the validator then receives null.
		JSONObject oresp = null;
		
		try {
			response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String entity = EntityUtils.toString(response.getEntity());
				oresp = new JSONObject(entity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<Either<JSONFollowMeItem, List<JSONParserError>>> pres =
				JSONParserValidator.getFollowMePlan(oresp, Constants.MAXIMUM_FOLLOW_ME_ITEMS);
		return pres;
	}

	private static void logFollowMeItems(String logHeader, List<FollowMeItem> res) {
		int number_of_items = res.size();
		for (int j = 0; j < number_of_items; j++) {
			Log.d("CRI", logHeader + " " + res.get(j).getString());
		}
	}

	/**
	 * Returns true only when the server answers with status 200.
	 */
	public static boolean setFollowMePlan(String phoneNumber, String password, List<FollowMeItem> followMePlan, Context backup_context) {

		MttHttpClient mttHttpClient = new MttHttpClient(backup_context);
		HttpPost request = mttHttpClient.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();

		try {
			param.put(phoneNumber);
			param.put(password);
			JSONArray fm = new JSONArray();

			// Items are sent in list order, and only number and timeout go out, so getOrder is not
			// sent and list position carries the order. For example, items (1, "111", 20) and (2,
			// "222", 30) give
			// [{"redirect_number":"111","timeout":20},{"redirect_number":"222","timeout":30}] as
			// the third param.
			for (int i = 0; i < followMePlan.size(); i++) {
				JSONObject itm = new JSONObject();
				itm.put("redirect_number", followMePlan.get(i).getNumber());
				itm.put("timeout", followMePlan.get(i).getTimeout());
				fm.put(itm);
			}
			param.put(fm);
			jsonReq.put("method", "setFollowMePlan");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			String requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient client = mttHttpClient.getHttpClient();
		HttpResponse response;
		boolean saved = false;
		
		try {
			response = client.execute(request);

			// The response body is never read, and an IOException leaves saved false.
			saved = response.getStatusLine().getStatusCode() == 200;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

}
