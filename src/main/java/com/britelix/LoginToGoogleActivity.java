/*
 * Signs in through the device sign-in helper, then a background task posts the device's unique id,
 * the account name and the auth code to the token-exchange URL and returns the reply text.
 * onPostExecute parses that text as JSON. A "success" key opens the success screen and closes this
 * one; anything else ends in loginFailed, which shows a toast and finishes. Exceptions in the
 * request are turned into an error JSON string, so both outcomes reach the user through the same
 * parsing path.
 */
package com.britelix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.britelix.stubs.DeviceGoogleSignIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Signs in with the Google account on the device and hands the one-time auth code to the server,
 * which exchanges it for Drive tokens. On success it goes on as the browser flow does, through
 * ConnectWithGoogleDriveSuccess.
 */
public class LoginToGoogleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_to_google);
		DeviceGoogleSignIn.Result signInResult = DeviceGoogleSignIn.signIn(this);
		// A null result means no account was found, and no request is made.
		if (signInResult == null) {
			loginFailed("No Google account found on this device.");
		} else {
			// The order matters: doInBackground reads the account name as params[0] and the auth
			// code as params[1].
			new ExchangeTokenAsyncTask().execute(signInResult.accountName, signInResult.authCode);
		}
	}

	private void loginFailed(String errorMessage) {
		BriteLixGlobals.showLongToast(getApplicationContext(), "Could not connect with Google Drive. " + errorMessage);
		finish();
	}

	/**
	 * Posts the device's unique id, the account name and the auth code; the reply is JSON with
	 * "success", or "error" and "errorMessage".
	 */
	private class ExchangeTokenAsyncTask extends AsyncTask<String, Object, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost httpPost = new HttpPost(BriteLixAPI.getApiRequestUrlForExchangingToken(getApplicationContext()));
			String responseString;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("uniqueId", DeviceRegistrar.getDeviceUniqueId(getApplicationContext())));
				nameValuePairs.add(new BasicNameValuePair("accountName", params[0]));
				nameValuePairs.add(new BasicNameValuePair("authCode", params[1]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				responseString = EntityUtils.toString(response.getEntity());
			} catch (Exception exp) {
				ExceptionManager.processCaughtException(getApplicationContext(), exp, "Exchange Token From App");
				// JSONObject.quote escapes quotes and backslashes in the message, so the built
				// string stays valid JSON for onPostExecute to parse.
				responseString = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject myResult = new JSONObject(result);
				// Only the presence of the key is checked, not its value.
				if (myResult.has("success")) {
					startActivity(new Intent(getApplicationContext(), ConnectWithGoogleDriveSuccess.class));
					finish();
				} else {
					// Without an errorMessage, the empty default leaves only the fixed prefix in
					// the toast.
					loginFailed(myResult.optString("errorMessage", ""));
				}
			} catch (Exception e) {
				// A reply that is not JSON, such as an HTML error page, ends here with no detail
				// shown.
				loginFailed("");
			}
		}
	}
}
