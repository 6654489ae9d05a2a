/*
 * Asks the server to delete one shared item in the background and reports the outcome to a
 * listener on the UI thread. doInBackground posts the item's unique id and always returns a JSON
 * string, turning any failure into an error object. onPostExecute parses that string and calls
 * success only when the reply has a success key. The HttpPost is kept in a field so that
 * cancelAsyncTask can abort a request in flight before cancelling the task.
 */
package com.britelix;

import android.os.AsyncTask;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeleteSharedItemTask extends AsyncTaskV2<SharedItemDetails, Integer, String> {
	
	BriteLixSharedItem briteLixSharedItem = null;
	HttpPost httpPost = null;
	DeleteSharedItemTaskListener listener = null;
	/**
	 * Set only when the background request fails and passed to every error callback; it stays null
	 * when the server replied.
	 */
	Exception exceptionCaused = null;
	
	public DeleteSharedItemTask(BriteLixSharedItem briteLixSharedItem , DeleteSharedItemTaskListener listener){
		this.briteLixSharedItem = briteLixSharedItem;
		this.listener = listener;
    }
	
	protected void onPreExecute() {
		
	}
	@Override
	protected String doInBackground(SharedItemDetails... params) {
		String jsonStr = null;
	   	String requestURL = BriteLixAPI.DELETE_SHARED_ITEM;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// Stored in a field before the request, so cancelAsyncTask can abort it from another
		// thread.
		httpPost = new HttpPost(requestURL);
		try {
			
			BriteLixGlobals.log("DeletedSharedItem : (" + briteLixSharedItem.getUniqueId() + ") URL=>" + requestURL);
	        JSONObject jPostObject = new JSONObject();
	        jPostObject.put("uniqueId", briteLixSharedItem.getUniqueId());
	        JSONObject jPost = new JSONObject();
	        jPost.put("config", jPostObject);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("source", jPost.toString()));
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse httpResponse = httpClient.execute(httpPost);
	
	        jsonStr = EntityUtils.toString(httpResponse.getEntity());		
		} catch (Exception exp) {
			exceptionCaused = exp;
			ExceptionManager.processCaughtException(null, exp, "DeletedSharedItem : " + briteLixSharedItem.getUniqueId());
			// quote escapes the friendly message so the built string stays valid JSON.
			jsonStr = "{ \"error\": true, \"errorMessage\": " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
		}
		return jsonStr;
	}
	

	@Override 
	protected void onPostExecute(String jsonStr) {
		if (isCancelled() == false){
            try {
            	BriteLixGlobals.log("jsonStr : " + jsonStr);
	            JSONObject jsonObject = new JSONObject(jsonStr);
	            
	            // Any reply with a success key counts, whatever its value.
	            if (jsonObject.has("success")){
	            	listener.onDeleteSharedItemTaskSuccess(briteLixSharedItem);
	            } else {
	            	listener.onDeleteSharedItemTaskError(briteLixSharedItem ,jsonObject, exceptionCaused);
	            }

            } catch (Exception e) {
            	// A reply that is not JSON reaches the listener with a null result object.
            	listener.onDeleteSharedItemTaskError(briteLixSharedItem ,null, exceptionCaused);
                e.printStackTrace();
            }
		}
	}

	public interface DeleteSharedItemTaskListener {
		public abstract void onDeleteSharedItemTaskSuccess(BriteLixSharedItem briteLixSharedItem); 
		public abstract void onDeleteSharedItemTaskError(BriteLixSharedItem briteLixSharedItem , JSONObject resultJObject , Exception exceptionCaused);
	}
	
	@Override
	public void cancelAsyncTask(boolean mayInterruptIfRunning) {
	    // abort unblocks httpClient.execute, and the catch in doInBackground turns the exception
	    // it throws into an error string.
	    if(getStatus() != Status.FINISHED){
	        if(httpPost != null){
	            httpPost.abort();
	        }
	        cancel(mayInterruptIfRunning);
	    }		
	}


}
