/*
 * Turns exceptions into crash reports for the server and classifies network failures. A report is
 * a JSON object built from the throwable, app version, device id and network type, saved to shared
 * preferences under one key and only when the device is registered. Caught non-network exceptions
 * and errors are saved and posted at once; uncaught ones are only saved, left for a later
 * postLastSavedExceptionToServerAndClear call. Posting runs on a background task and clears the
 * saved report only when the server's JSON reply has no "error" key.
 */
package com.britelix;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExceptionManager {

	public static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";
	public static final String E_NETWORK_FAILURE = "Error in Network. Please check your internet connection.";
	
	/**
	 * Network failures are recognised by the exception's own type through instanceof, so
	 * subclasses count too; a network exception wrapped as the cause of another exception returns
	 * false.
	 */
	public static boolean isExceptionBasedOnNetworkFailure(Exception exp){
		boolean returnValue = false;
		if(exp instanceof SocketTimeoutException){
			returnValue = true;
		} else if(exp instanceof SocketException){
			returnValue = true;
		} else if(exp instanceof ConnectTimeoutException){
			returnValue = true;
		} else if(exp instanceof SSLException){
			returnValue = true;
		} else if(exp instanceof UnknownHostException){
			returnValue = true;
		}
		
		return returnValue;
	}
	
	
	public static String getFriendlyErrorMessageFromException(Exception exp){
		// Falls back to the exception's own message, which may be null; network failures get the
		// fixed E_NETWORK_FAILURE text instead.
		String returnValue = exp.getMessage();
		if(isExceptionBasedOnNetworkFailure(exp))
			returnValue = E_NETWORK_FAILURE;
		return returnValue;
	}
	
	private static void postCaughtExceptionToServer(Context context, Throwable ex, String remarks){
		try {
			// A null context is replaced by the application-wide one; if that is also null,
			// nothing is saved or posted. Exceptions from saving or posting are printed and
			// swallowed, so reporting does not throw to the caller.
			if(context == null)
				context = MyApplication.getSharedApplicationContext();
			
			if(context != null){
				setLatestExceptionDetails(context, ex, true, remarks);
				postLastSavedExceptionToServerAndClear(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setLatestUnCaughtExceptionDetails(Context appContext, Throwable ex, String remarks){
		try {
			setLatestExceptionDetails(appContext, ex, false,remarks);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setLatestExceptionDetails(Context context, Throwable ex, boolean isCaught, String remarks) throws Exception{
		log("======== Exception Caught ===========");
		// The stack trace is printed even when the device is not registered and no report is
		// built.
		ex.printStackTrace();
		log("======== End Of Exception Caught ===========");

		boolean isDeviceRegistered = DeviceRegistrar.isDeviceRegistered(context);

		if(isDeviceRegistered){
			StackTraceElement[] stackTraces = ex.getStackTrace();

			JSONObject jsonObject = new JSONObject();

			// Day-first format on a 12-hour clock with an AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

			StringBuilder sbStackTrace = new StringBuilder();
			for (StackTraceElement stackTraceElement : stackTraces) {
				sbStackTrace.append(stackTraceElement.toString() + "\n");
			}

			jsonObject.put("isCaught", isCaught);
			jsonObject.put("className", ex.getClass().getName());
			jsonObject.put("message", ex.getMessage());
			// Concatenating with "" stores the text "null" when remarks is null, so the key is
			// always present.
			jsonObject.put("remarks", ""+remarks);
			// getPackageInfo can throw NameNotFoundException, which propagates out of this method
			// and leaves the report unsaved.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			jsonObject.put("appVersionName", packageInfo.versionName);
			jsonObject.put("stackTrace", sbStackTrace.toString());

			// additional data
			jsonObject.put("deviceUniqueId", ""+DeviceRegistrar.getDeviceUniqueId(context));
			
			jsonObject.put("deviceRegistrationCode", 1000001);
			jsonObject.put("crashedAtDeviceTime", sdf.format(new Date().getTime()));
			// Network type is optional: if reading it fails, the key is omitted and the report is
			// still saved.
			try{
				String networkTypeStr = ShareItemManager.getCurrentNetworkType(context).toString();
				jsonObject.put("networkType", networkTypeStr);
			} catch(Exception e){};
			
			// Saved under the single LAST_EXCEPTION_SHARED_PREFS key, the same key that
			// postLastSavedExceptionToServerAndClear reads and clears.
			BriteLixGlobals.saveToSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, jsonObject);
		}
	}

	public static void postLastSavedExceptionToServerAndClear(final Context applicationContext) throws Exception {
		final String exceptionJsonStr = BriteLixGlobals.getStringFromSharedPreferences(applicationContext, LAST_EXCEPTION_SHARED_PREFS, null); 

		// Without a saved report nothing is sent.
		if(exceptionJsonStr != null){ //there is a last exception saved
			final JSONObject config = new JSONObject(exceptionJsonStr);

			new AsyncTaskV2<Object, Object, JSONObject>(){
				String response = null;

				protected JSONObject doInBackground(Object... args) {

					//http request here.
					String apiMethodUrl = BriteLixAPI.getApiRequestUrlForReportingCrash(applicationContext);

					JSONObject resultJsonObject = null;;
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
					HttpPost postMethod = new HttpPost(apiMethodUrl);
					try {
						// Preset to an error object so that a failed request leaves a result with
						// an "error" key and the saved report is kept for another attempt.
						resultJsonObject = new JSONObject("{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error In Network Connection") + " }");
						JSONObject requestData = new JSONObject(); 
						requestData.put("config", config);

						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						parameters.add(new BasicNameValuePair("source", requestData.toString())); //request

						// The saved report is wrapped as {"config": report} and sent as the UTF-8
						// form field "source".
						UrlEncodedFormEntity encodedForm = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
						postMethod.setEntity(encodedForm);
						HttpResponse httpResponse = httpClient.execute(postMethod);
						response = EntityUtils.toString(httpResponse.getEntity());
						resultJsonObject = new JSONObject(response);
					} catch (Exception e) {
						log("Error in postLastSavedExceptionToServerAndClear" + e.getMessage() + " --- " + response);
						e.printStackTrace();
					}

					return resultJsonObject;
				}

				protected void onPostExecute(JSONObject resultJsonObject) {
					// Any reply without an "error" key counts as success and clears the report; a
					// reply carrying "error" keeps it.
					if(!resultJsonObject.has("error")){
						//no error in request. remove the preferences caught exception.
						BriteLixGlobals.removeFromSharedPreferences(applicationContext, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS);
					}
				}

				public void cancelAsyncTask(boolean mayInterruptIfRunning) { }
			}.executeOnPreferredExecutor();
		}
	}
	
	private static void log(String data){
		BriteLixGlobals.log("ExceptionManager", data);
	}
	
	
	/**
	 * Errors are posted whenever non-null; unlike exceptions they skip the network-failure check.
	 */
	public static void processCaughtException(Context context, Error e, String remarks){
		if(e != null)
			postCaughtExceptionToServer(context, e, remarks);
	}
	
	public static void processCaughtException(Context context, Exception e, String remarks){
		//network failures are not posted
		if(!isExceptionBasedOnNetworkFailure(e)){
			postCaughtExceptionToServer(context, e, remarks);
		}
	}
	
}
