/*
 * Polls the server for one shared item's upload percentage each time it runs and reports the
 * outcome through a listener. Each run posts the item's unique id, then counts an error, reports
 * that the owner cancelled, reports new progress or completion, or counts a stall. errorCount and
 * progressRepetitionErrorCount live in fields, so they carry across runs, and each one calls
 * onErrorGettingSharedItemMultipleTimes once its limit is passed. run never cancels itself, so
 * once a limit is passed that callback repeats on every later run until the caller stops the task.
 */
package com.britelix;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckForSharedItemUploadingStatusTask extends TimerTask{
	
	
	private CheckForSharedItemUploadingStatusListener listener = null;
	private SharedItemDetails sharedItemDetails = null;
	private int errorCount = 0; 
	/**
	 * errorCount must exceed this value, so the fifth failure in a row is the first to trigger the
	 * error callback.
	 */
	public static final int DEFAULT_ERROR_COUNT_LIMIT = 4;
	/**
	 * Starts at 0, so a first reply of 0 already counts as a repeat.
	 */
	private int currentProgress = 0;
	private int progressRepetitionErrorCount = 0;
	protected CheckForSharedItemUploadingStatusTask (SharedItemDetails sharedItemDetails , CheckForSharedItemUploadingStatusListener listener) {
		this.sharedItemDetails = sharedItemDetails;
		this.listener = listener;
		this.errorCount = 0;
		this.currentProgress = 0;
		this.progressRepetitionErrorCount = 0;
	}

	@Override
	public void run() {
		BriteLixGlobals.log("Running CheckForSharedItemUploadingStatusTask : " + sharedItemDetails.uniqueId + " - " + new Date().toString());
		// The helper reports failures as an object with an "error" key rather than throwing, so
		// they land in the first branch.
		JSONObject jsonResponse = getSharedItemProgressFromUniqueId(sharedItemDetails.uniqueId);
		if(jsonResponse.has("error")){
			BriteLixGlobals.log("error in CheckForSharedItemUploadingStatusTask ", jsonResponse.toString());
			errorCount++;
			if(errorCount > DEFAULT_ERROR_COUNT_LIMIT){
				listener.onErrorGettingSharedItemMultipleTimes();
			}
		}else{
			try{
				/*A response without a result means the owner cancelled uploading this item.*/
				if(jsonResponse.has("result") == false){
					listener.onOwnerCancelledUploading();
					return;
				}
				JSONObject result = jsonResponse.getJSONObject("result");
				BriteLixGlobals.log("Received Upload Progress : " +  result);
				int receivedProgress = result.getInt("uploadPercentage");
				// Example: replies of 40, 40, 40 first set currentProgress to 40, then raise the
				// repeat count to 1 and then 2; the callback fires once the count passes the
				// item's own limit.
				if(currentProgress == receivedProgress){
					progressRepetitionErrorCount++;
					if(progressRepetitionErrorCount > this.sharedItemDetails.getProgressRepetitionErrorCount()){
						listener.onErrorGettingSharedItemMultipleTimes();
					}
				}else{
					// Any change, including a drop, clears the stall count.
					currentProgress = receivedProgress;
					progressRepetitionErrorCount = 0;

					// Values of 100 or above mean the upload is done; missing file id or link keys
					// throw JSONException and are handled as a malformed reply.
					if(currentProgress < 100){
						sharedItemDetails.uploadPercentage  = receivedProgress;
						listener.onSharedItemUploadingDetailsProgress(sharedItemDetails);
					}else{
						sharedItemDetails.status = SharedItemDetails.SharedItemDetailsStatus.LIVE;
						sharedItemDetails.uploadPercentage  = 100;
						sharedItemDetails.googleDriveFileId = result.getString("googleDriveFileId");
						sharedItemDetails.googleDriveDownloadLink = result.getString("googleDriveDownloadLink");
						listener.onSharedItemAvailableForDownload(sharedItemDetails);
					}
				}
				// Only a result that could be read resets the count of errors in a row.
				errorCount = 0;
			}catch(JSONException e){
				
				// Malformed results count toward the same error limit as failed requests.
				errorCount++;
				if(errorCount > DEFAULT_ERROR_COUNT_LIMIT){
					listener.onErrorGettingSharedItemMultipleTimes();
				}
			}
		}
	}


	/**
	 * Blocks on a network round trip, so it has to run off the main thread, as it does inside run.
	 * The request body is a form field named source holding {"config":{"uniqueId":...}}.
	 */
	public static JSONObject getSharedItemProgressFromUniqueId(String sharedItemUniqueId){
		JSONObject responseJsonObject = null;
		try{
	        // Preset error object, returned if building the fallback in the catch block fails.
	        responseJsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");
			HttpPost httpPost = new HttpPost(BriteLixAPI.getApiRequestUrlForSharedItemProgressCheck(sharedItemUniqueId));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	
			JSONObject jObject = new JSONObject();
			jObject.put("uniqueId", sharedItemUniqueId);
			JSONObject jPost = new JSONObject();
			jPost.put("config", jObject);
			
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("source", jPost.toString()));
            
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
	
	        String jsonStr = EntityUtils.toString(httpResponse.getEntity());
	        httpClient.getConnectionManager().shutdown();
	        responseJsonObject = new JSONObject(jsonStr);
		} catch(Exception e){
			e.printStackTrace();
			try {
				// quote escapes the exception text so the built string stays valid JSON.
				responseJsonObject = new JSONObject("{ \"error\": true , \"errorMessage\" : "+ JSONObject.quote( e.toString() ) + "}");
			} catch (JSONException e1) {
			}
		}
		return responseJsonObject;
	}
	

	public interface CheckForSharedItemUploadingStatusListener {

		public abstract void onSharedItemUploadingDetailsProgress(SharedItemDetails sharedItemDetails);
		public abstract void onSharedItemAvailableForDownload(SharedItemDetails sharedItemDetails);
		public abstract void onErrorGettingSharedItemMultipleTimes();
		public abstract void onOwnerCancelledUploading();
	}
}
