/*
 * Tracks shared-item downloads in a static map keyed by unique id and starts new ones through
 * DownloadItem objects. A running service instance publishes itself as sharedInstance from
 * onCreate and onStartCommand. Its application context backs the downloads and a receiver that
 * hides an item's ongoing notification on broadcast. startDownloadingSharedItem wires a listener
 * that reports the first waiting or download start to the caller and, on the first real download
 * start, posts a download-count increment to the server in the background. Finished downloads are
 * recorded in shared preferences as a comma-terminated id list, with their details stored through
 * BriteLixGlobals.
 */
package com.britelix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DownloaderService extends Service {

	/**
	 * Static registry of downloads keyed by DownloadItem unique id, shared across the process and
	 * read by the start listener, the hide-notification receiver and
	 * resumeAllInterruptedOnGoingDownloads.
	 */
	public static Map<String, DownloadItem> onGoingDownloads = new HashMap<String, DownloadItem>();
	
	public static final String CANCEL_WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD = "com.britelix.CANCEL_WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD";
	public static final String SHARED_ITEM_ID_FROM_NOTIFICATION = "com.britelix.SHARED_ITEM_ID_FROM_NOTIFICATION";
	public static final String DOWNLOADED_SHARED_ITEMS_UNIQUE_IDS = "DOWNLOADED_SHARED_ITEMS_UNIQUE_IDS";
	
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so getSharedInstance returns
	 * null while no service instance is alive.
	 */
	private static DownloaderService sharedInstance;
	private Context applicationContext;
	
	private static final String HIDE_WAITING_FOR_DOWNLOAD_ON_GOING_NOTIFICATION = "HIDE_WAITING_FOR_DOWNLOAD_ON_GOING_NOTIFICATION";
	
	public DownloaderService() {
	}
	
	public static DownloaderService getSharedInstance(){
		return sharedInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers start the service and reach it through
		// getSharedInstance.
		return null;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sharedInstance = this;
		applicationContext = getApplicationContext();
		// The receiver is registered on the first start command only, and unregistered in
		// onDestroy.
		initializeHideNotificationBroadcastListener();
		// START_STICKY asks the system to recreate the service after it is killed, which may
		// deliver a null intent here; the intent is not read.
		return Service.START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here as well so the instance and context are available before the first
		// onStartCommand arrives.
		sharedInstance = this;
		applicationContext = getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check and reset keep a second destroy, or a destroy without any start command,
		// from unregistering a receiver that is not registered.
		if(onHideNotificationOfOnGoingDownload != null) {
			applicationContext.unregisterReceiver(onHideNotificationOfOnGoingDownload);
			onHideNotificationOfOnGoingDownload = null;
		}
		sharedInstance = null;
		applicationContext = null;
	}
	
	/**
	 * Caller-facing callbacks; each passes the DownloadItem looked up in onGoingDownloads, which
	 * is null if the item was never registered there.
	 */
	public static interface OnDownloadStartedListener {
		public void onWaitingForOwnerToCompleteUploadStarted(DownloadItem downloadItem);
		public void onDownloadStarted(DownloadItem downloadItem);
		
	}
	
	/**
	 * Builds a DownloadItem whose listener forwards start-type callbacks until the download has
	 * first started. That start also triggers the one download-count increment.
	 */
	public void startDownloadingSharedItem(SharedItemDetails sharedItemDetails, final OnDownloadStartedListener onDownloadStartedListener){
		// applicationContext is null before onCreate and after onDestroy, so this method depends
		// on a live service instance.
		final DownloadItem downloadItem = new DownloadItem(applicationContext, sharedItemDetails, new GoogleDriveDownloader.GoogleDriveDownloaderListener() {

			// Per-download flag, true once onDownloadingStarted has first run; both start
			// callbacks check it.
			boolean isCallbackCalled = false;
			
			@Override
			public void onWaitingForOwnerToCompleteUploadStarted() {
				// Once the flag is true, no start callback is forwarded again. It is set when the
				// download itself starts.
				if(isCallbackCalled)
					isCallbackCalled = true;
				else {
					if(onDownloadStartedListener != null)
						onDownloadStartedListener.onWaitingForOwnerToCompleteUploadStarted(onGoingDownloads.get(sharedItemDetails.getUniqueId()));
				}

			}
			
			@Override
			public void onWaitingForOwnerToCompleteUploadProgress(int progress) {
			}
			
			@Override
			public void onDownloadingStarted() {
				if(isCallbackCalled)
					isCallbackCalled = true;
				else {
					// Setting the flag before forwarding makes later start callbacks no-ops.
					// Trace: waiting started (flag false, forwarded), downloading started (flag
					// set, forwarded, count incremented), downloading started again (flag true,
					// nothing), so the caller sees one of each and the server gets one increment.
					isCallbackCalled = true;
					if(onDownloadStartedListener != null)
						onDownloadStartedListener.onDownloadStarted(onGoingDownloads.get(sharedItemDetails.getUniqueId()));
					
					
					//increment the downloadCount at server
					DownloadCountIncrementer downloadCountIncrementer = new DownloadCountIncrementer();
					// The increment runs on AsyncTaskV2's preferred executor and its response is
					// not used; failures are reported through ExceptionManager inside the task.
					downloadCountIncrementer.executeOnPreferredExecutor(new String[] {sharedItemDetails.getUniqueId()});
				}
			}
			
			@Override
			public void onDownloadingProgress(int progress) {
				
			}
			
			@Override
			public void onDownloadingPaused() {
			}
			
			@Override
			public void onDownloadingResumed() {
			}
			
			@Override
			public void onDownloadingCompleted(JSONObject responseJsonObject) {
			}
			
			@Override
			public void onDownloadingInterrupted(JSONObject errorInfo) {
			}
			
			@Override
			public void onDownloadingCancelled() {
			}
		});
		
		// Registration of the item in onGoingDownloads, which the callbacks rely on for their
		// lookups, is not done in this method.
		downloadItem.startDownloading();
	}
	
	private BroadcastReceiver onHideNotificationOfOnGoingDownload;

	private void initializeHideNotificationBroadcastListener(){
		if(onHideNotificationOfOnGoingDownload != null)
			return;
		onHideNotificationOfOnGoingDownload = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// A missing extra gives a null id, which the map lookup treats as an absent key
		    	// and so returns null unless an item is stored under null.
		    	String uniqueId = intent.getStringExtra("com.britelix.UNIQUE_ID");
		    	log("onHideNotificationOfOnGoingDownload onReceive : " + uniqueId);
		    	DownloadItem downloadItem = getOnGoingDownload(uniqueId);
		    	if(downloadItem != null){
		    		// Flags the item as having its ongoing notification hidden, then cancels the
		    		// notification currently shown.
		    		downloadItem.isOngoingNotificationHided = true;
		    		downloadItem.cancelCurrentNotification();
		    	}
		    }
		};
		
		applicationContext.registerReceiver(onHideNotificationOfOnGoingDownload, new IntentFilter(DownloadItem.HIDE_DOWNLOAD_ITEM_ON_GOING_NOTIFICATION));
		
	}
	
	
	/**
	 * Restarts every registered download whose status is INTERRUPTED by calling startDownloading
	 * again; items in any other status are left alone.
	 */
	public void resumeAllInterruptedOnGoingDownloads(Context context, int currentConnectedNetworkType){
		Collection<DownloadItem> values = onGoingDownloads.values();
		for (DownloadItem downloadItem : values) {
			if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.INTERRUPTED){
				log("Resuming Upload Of " + downloadItem.getDisplayFileName());
				downloadItem.startDownloading();
			}
		}
	}
	
	/**
	 * Appends the id plus a trailing comma to the stored list, so "a," becomes "a,b,"; adding the
	 * same id twice stores it twice. The full details are then saved through BriteLixGlobals.
	 */
	public static void addSharedItemDetailsAsDownloaded(Context context, SharedItemDetails sharedItemDetails){
		String sharedItemDetailsUniqueIdsStr = BriteLixGlobals.getStringFromSharedPreferences(context, DOWNLOADED_SHARED_ITEMS_UNIQUE_IDS,"");
		sharedItemDetailsUniqueIdsStr = sharedItemDetailsUniqueIdsStr + sharedItemDetails.uniqueId + ",";
		BriteLixGlobals.saveToSharedPreferences(context, DOWNLOADED_SHARED_ITEMS_UNIQUE_IDS, sharedItemDetailsUniqueIdsStr);
		BriteLixGlobals.addDownloadedSharedItem(sharedItemDetails, context);
	}
	
	
	/**
	 * Returns null when the id text does not occur in the stored comma-joined list, found by a
	 * substring search, or when loading the details throws.
	 */
	public static SharedItemDetails getSharedItemDetailsIfAlreadyDownloaded(Context context, String sharedItemUniqueId){
		SharedItemDetails returnValue = null;
		String sharedItemDetailsUniqueIdsStr = BriteLixGlobals.getStringFromSharedPreferences(context, DOWNLOADED_SHARED_ITEMS_UNIQUE_IDS,"");
		
		if(sharedItemDetailsUniqueIdsStr.indexOf(sharedItemUniqueId) != -1){
			try {
				returnValue = BriteLixGlobals.getDownloadedSharedItemDetails(sharedItemUniqueId, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return returnValue;
	}
	
	//INDIVIDUAL DOWNLOAD ITEMS
	public static void addOnGoingDownload(DownloadItem downloadItem){
		// Each accessor recreates the map if it has been set to null, so none of them throws on a
		// null map.
		if(onGoingDownloads == null)
			onGoingDownloads = new HashMap<String, DownloadItem>();
		// A second item with the same unique id replaces the first.
		onGoingDownloads.put(downloadItem.getUniqueId(), downloadItem);
	}
	
	public static DownloadItem getOnGoingDownload(String uniqueId){
		if(onGoingDownloads == null){
			onGoingDownloads = new HashMap<String, DownloadItem>();
		}
		return onGoingDownloads.get(uniqueId);
	}
	
	public static void removeOnGoingDownload(DownloadItem downloadItem){
		// A null map is only recreated, since there is nothing in it to remove.
		if(onGoingDownloads == null)
			onGoingDownloads = new HashMap<String, DownloadItem>();
		else
			onGoingDownloads.remove(downloadItem.getUniqueId());
	}
	
	
	public static boolean hasOnGoingDownloads(){
		if(onGoingDownloads == null)
			onGoingDownloads = new HashMap<String, DownloadItem>();
		return onGoingDownloads.size() > 0;
	}
	
	
	private static void log(String data){
		BriteLixGlobals.log("DownloaderService", data);
	}
	
	
	/**
	 * Background task that POSTs the shared item's unique id to the download-count endpoint;
	 * httpPost is kept in a field so cancelAsyncTask can abort the request.
	 */
	class DownloadCountIncrementer extends AsyncTaskV2<String, Integer, String> {
		
		HttpPost httpPost;
		
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				String sharedItemUniqueId = params[0];
				// params[0] must be the unique id; the body is one form field "source" holding
				// {"config":{"uniqueId":id}} as JSON text.
				String apiMethodUrl = BriteLixAPI.getApiRequestUrlForIncrementingDownloadCount(params[0]);
				HttpClient httpClient = new DefaultHttpClient();
	            httpPost = new HttpPost(apiMethodUrl);
	            JSONObject configJsonObject = new JSONObject(); 
	            configJsonObject.put("uniqueId", sharedItemUniqueId); 
	            
	            JSONObject finalJSONToPost = new JSONObject();
	            finalJSONToPost.put("config", configJsonObject);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("source", finalJSONToPost.toString())); //request
			
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				HttpResponse responseObj = httpClient.execute(httpPost);
				response = EntityUtils.toString(responseObj.getEntity());
			} catch (Exception e) {
				// Any failure goes to ExceptionManager, which posts only non-network exceptions as
				// crash reports; the task then returns null.
				ExceptionManager.processCaughtException(applicationContext, e, "DownloadCountIncrementer : " + params[0]);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String response) {
			if(isCancelled()){
				
			}
		}
		
		public void cancelAsyncTask(boolean mayInterruptIfRunning) {
			// Abort and cancel are skipped once the task has finished.
			if(getStatus() != AsyncTask.Status.FINISHED){
				httpPost.abort();
				cancel(mayInterruptIfRunning);
			}
		}
	}
	
}
