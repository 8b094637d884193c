/*
 * Talks to the voicemail JSON-RPC service with synchronous calls: listing, fetching and deleting
 * messages, and reading or changing the voicemail-to-email settings. Every method builds a fresh
 * MttHttpClient from the context, posts {method, id "1", params [phone, password, ...], jsonrpc
 * "2.0"} and parses the reply only when the HTTP status is 200. Caught failures are printed, not
 * thrown, so callers get an empty list, null, false or a default V2MStatus instead. The class
 * holds no state between calls.
 */
package ru.tellevan.android.mttphone.json.voice2email;

import android.content.Context;
import android.os.Environment;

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

import ru.tellevan.android.mttphone.json.MttHttpClient;
import ru.tellevan.android.system.Base64;

public class Voice2Email {

	// Get the list of messages
	public static List<V2MMessage> getMesageList(String aPhone, String aPass,
			Context appContetx) {

		// The POST comes from this client, and the same client's HttpClient executes it below.
		MttHttpClient hc = new MttHttpClient(appContetx);
		HttpPost request = hc.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		String requestBody;
		try {

			// fill parameter array
			param.put(aPhone);
			param.put(aPass);

			// fill request body
			jsonReq.put("method", "getVMMesageList");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient c = hc.getHttpClient();
		// Returned empty when the status is not 200 or the call fails before any item is parsed.
		List<V2MMessage> res = new ArrayList<V2MMessage>();

		try {
			HttpResponse resp = c.execute(request);

			if (resp.getStatusLine().getStatusCode() == 200) {

				String rr = EntityUtils.toString(resp.getEntity());
				JSONObject oresp = new JSONObject(rr);
				JSONArray result = oresp.getJSONArray("result");

				// Items are appended one at a time, so a JSONException on item i, such as a
				// missing "caller", returns items 0 to i-1. A non-numeric "date" throws
				// NumberFormatException, which is not caught here and reaches the caller.
				int len = result.length();
				for (int i = 0; i < len; i++) {
					JSONObject nr = (JSONObject) result.get(i);

					V2MMessage vmMessage = new V2MMessage();
					vmMessage.setId(nr.getString("id"));
					vmMessage.setCaller(nr.getString("caller"));
					vmMessage.setTime(Long.valueOf(nr.getString("date")));

					res.add(vmMessage);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	// Get a message and save it in the file
	public static String getMessage(String aPhone, String aPass, String aId,
			Context appContetx) {

		MttHttpClient hc = new MttHttpClient(appContetx);
		HttpPost request = hc.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		String requestBody;

		try {

			// fill parameter array
			param.put(aPhone);
			param.put(aPass);
			param.put(aId);

			// fill request body
			jsonReq.put("method", "getVMMessage");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient c = hc.getHttpClient();
		// Stays null unless a 200 reply carrying result.message_file is reached.
		String res = null;

		try {
			HttpResponse resp = c.execute(request);

			if (resp.getStatusLine().getStatusCode() == 200) {

				String rr = EntityUtils.toString(resp.getEntity());
				JSONObject oresp = new JSONObject(rr);
				JSONObject or = oresp.getJSONObject("result");
				// message_file holds the audio as Base64 text, which Base64.decodeToFile writes to
				// the target path.
				String mp3base64 = or.getString("message_file");
				// Every call returns the same path, <external storage>/mttphone/tmp.mp3, whatever
				// message id is asked for.
				String basePath = Environment.getExternalStorageDirectory()
						.getCanonicalPath() + "/mttphone";
				res = basePath + "/tmp.mp3";
				Base64.decodeToFile(mp3base64, res);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	// Delete a message
	public static boolean deleteMessage(String aPhone, String aPass,
			String aId, Context appContetx) {

		MttHttpClient hc = new MttHttpClient(appContetx);
		HttpPost request = hc.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		String requestBody;
		try {

			// fill parameter array
			param.put(aPhone);
			param.put(aPass);
			param.put(aId);

			// fill request body
			jsonReq.put("method", "deleteVMMessage");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient c = hc.getHttpClient();
		// Stays false unless the reply is 200 and its result member is a JSON object;
		// getJSONObject throws JSONException when result is missing or of another type.
		boolean res = false;

		try {
			HttpResponse resp = c.execute(request);

			if (resp.getStatusLine().getStatusCode() == 200) {

				String rr = EntityUtils.toString(resp.getEntity());
				JSONObject oresp = new JSONObject(rr);
				JSONObject or = oresp.getJSONObject("result");
				if (or != null) {
					res = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	// Get Voice2Email status
	public static V2MStatus getStatus(String aPhone, String aPass,
			Context appContetx) {

		MttHttpClient hc = new MttHttpClient(appContetx);
		HttpPost request = hc.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		String requestBody;
		try {

			// fill parameter array
			param.put(aPhone);
			param.put(aPass);

			// fill request body
			jsonReq.put("method", "getVMStatus");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient c = hc.getHttpClient();
		// The default status is returned when the reply is not 200 or the request fails.
		V2MStatus res = new V2MStatus();

		try {
			HttpResponse resp = c.execute(request);

			if (resp.getStatusLine().getStatusCode() == 200) {

				String rr = EntityUtils.toString(resp.getEntity());
				JSONObject oresp = new JSONObject(rr);
				JSONObject or = oresp.getJSONObject("result");
				// Fields are set in order, so a JSONException partway leaves the earlier ones
				// filled: a reply without "messages" returns the server's state and e-mail with
				// zero messages and zero timeout. "On" is matched ignoring case, so "ON" is true
				// and anything else is false.
				res.setStatus(or.getString("state").equalsIgnoreCase("On"));
				res.setEMail(or.getString("external_email"));
				res.setMsgNum(or.getInt("messages"));
				res.setTimeout(or.getInt("timeout"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	// Set new Voice2Email status
	public static V2MStatus setStatus(String aPhone, String aPass,
			boolean aStatus, String aEMail, int aTimeout, Context appContetx) {

		MttHttpClient hc = new MttHttpClient(appContetx);
		HttpPost request = hc.getHttpPost();

		JSONArray param = new JSONArray();
		JSONObject jsonReq = new JSONObject();
		String requestBody;
		try {

			// fill parameter array
			param.put(aPhone);
			param.put(aPass);
			// Order is phone, password, flag, e-mail, timeout; the flag goes as the string "1" or
			// "0" and the timeout as a JSON number.
			param.put(aStatus ? "1" : "0");
			param.put(aEMail);
			param.put(aTimeout);

			// fill request body
			jsonReq.put("method", "setVMStatus");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");

			requestBody = jsonReq.toString();
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient c = hc.getHttpClient();
		V2MStatus res = new V2MStatus();

		try {
			HttpResponse resp = c.execute(request);

			if (resp.getStatusLine().getStatusCode() == 200) {
				// The result echoes the arguments, not the reply body, with the message count set
				// to 0; a non-200 reply or IOException leaves the default off state.
				res = new V2MStatus(aStatus, aEMail, 0, aTimeout);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

}
