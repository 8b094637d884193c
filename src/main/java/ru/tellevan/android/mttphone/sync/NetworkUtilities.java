package ru.tellevan.android.mttphone.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.json.MTTJSON;
import ru.tellevan.android.mttphone.json.MttHttpClient;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {
	/** The tag used to log to adb console. */
	private static final String TAG = "NetworkUtilities";

	// timeout, in milliseconds
	public static final int REGISTRATION_TIMEOUT = 30 * 1000;
	

	/**
	 * Connects to the JSON-RPC server and checks the provided
	 * username and password.
	 *
	 * @param username The user's username
	 * @param password The user's password
	 * @param handler The hander instance from the calling UI thread.
	 * @param context The context of the calling Activity.
	 * @return boolean The boolean result indicating whether the user was
	 *         successfully authenticated.
	 */
	public static boolean authenticate(String username, String password,
									   Handler handler, final Context context) {
		// A new client is built on every call. This method blocks on network I/O, so call it off
		// the main thread.
		final HttpClient client = MttHttpClient.getNewHttpClient();
		final HttpPost request = new HttpPost(MTTJSON.getJsonURL(PhonePreferenceManager.getJsonUrl(context)));
		request.addHeader("Content-Type", "application/json");
		// stays false if the response can't be parsed
		boolean authenticated = false;
		// Builds a JSON-RPC 2.0 call of getBalanceBySip with params [username, password]. Only the
		// method name is logged, never the request body.
		final JSONArray param = new JSONArray();
		final JSONObject jsonReq = new JSONObject();
		try {
			param.put(username);
			param.put(password);
			jsonReq.put("method", "getBalanceBySip");
			jsonReq.put("id", "1");
			jsonReq.put("params", param);
			jsonReq.put("jsonrpc", "2.0");
			
			final String requestBody = jsonReq.toString();
			Log.v(TAG, "requestBody prepared, method=[getBalanceBySip]");
			
			request.setEntity(new StringEntity(requestBody));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			final HttpResponse response = client.execute(request);
			String response_str = EntityUtils.toString(response.getEntity());
			Log.v(TAG, "entity=[" + response_str.toString() + "]");
			
			// The body is parsed before the status is checked. A reply that is not JSON, or has no
			// "result" object, goes to the JSONException branch and returns false whatever its
			// HTTP status.
			JSONObject jresponse = new JSONObject(response_str);
           	JSONObject jsonResult = jresponse.getJSONObject("result");
			Log.v(TAG, "result=[" + jsonResult.toString() + "]");

			// Success needs HTTP 200 plus a "result" object in the body. The object's contents are
			// not examined.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "Successful authentication");
				}
				authenticated = true;
				sendResult(true, handler, context);
			} else {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "Error authenticating" + response.getStatusLine());
				}
				authenticated = false;
				sendResult(false, handler, context);
			}
		} catch (final IOException e) {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "IOException when getting authtoken", e);
			}
			authenticated = false;
			sendResult(false, handler, context);
		} catch (JSONException e) {
			e.printStackTrace();
			authenticated = false;
			sendResult(false, handler, context);
		} finally {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {								
				Log.v(TAG, "getAuthtoken completing");
			}
		}
		return authenticated;
	}

	/**
	 * Posts a callback to the caller's main UI thread through its handler.
	 * The callback currently does nothing.
	 *
	 * @param result The boolean holding authentication result
	 * @param handler The main UI thread's handler instance.
	 * @param context The caller UIs context.
	 */
	private static void sendResult(final Boolean result, final Handler handler,
								   final Context context) {
		// Callers without a UI thread pass a null handler or context, and then nothing is posted.
		if (handler == null || context == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}
}
