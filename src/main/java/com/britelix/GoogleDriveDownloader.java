/*
 * Downloads one shared item's file to local storage and reports progress, pause, cancel, resume,
 * completion and failure to a listener. If the item is still being uploaded by its owner, a timer
 * polls its status first and starts the download once it is available. A large item first fetches
 * a download URL and cookie from the app's server, cached for three minutes. The transfer runs in
 * an inner async task that streams into the target file; pausing or cancelling disconnects the
 * live connection so the read fails, and flags set beforehand decide how that failure is reported.
 * A later run sends a Range header and appends to the partial file.
 */
package com.britelix;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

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
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveDownloader {

	public SharedItemDetails sharedItemDetails;
	public File fileToSave;

	/**
	 * Outcome flags of the last run, all reset in onPreExecute; isPaused and isCancelled are set
	 * in the download's catch block from the matching request flag below.
	 */
	public boolean isInterrupted = false;
	public boolean isPaused = false;
	public boolean isCancelled = false;
	public boolean isEverythingCompleted = false;

	/**
	 * isPausing and isCancelling are requests from pauseDownloading/cancelDownloading; the
	 * download's catch block turns them into isPaused or isCancelled once the disconnect has
	 * broken the transfer.
	 */
	private boolean isResuming = false;
	private boolean isStarting = false;
	private boolean isPausing = false;
	private boolean isCancelling = false;

	public long totalFileSizeInBytes;
	public long remainingNoOfBytesToDownload;
	private GoogleDriveDownloaderAsyncTask asyncTask = null;

	private HttpURLConnection httpsURLConnectionToGoogleDrive;

	public GoogleDriveDownloaderListener listener;
	public boolean isDoingResumableDownload = true;

	/**
	 * -1 means nothing has been downloaded yet: it makes onPreExecute report a start instead of a
	 * resume, and makes the download write a fresh file with no Range header.
	 */
	public long noOfBytesDownloaded; 
	public double currentDownloadProgress;
	public double currentDownloadSpeedInBytesPerSecond;
	public static final int CONNECTION_TIMEOUT = 20000;

	private DownloadItem downloadItem = null;

	/**
	 * Cached result of the cookie request, kept only if the response had "success" and reused for
	 * 180 seconds.
	 */
	private JSONObject lastReceivedCookieDetails = null;
	private Date lastReceivedCookieDetailsTime = null;
	/**
	 * Held only while the cookie request runs so that pause or cancel can abort it; cleared
	 * afterwards.
	 */
	private HttpPost getAuthorizedDownloadUrlForBiggerFilesPostMethod = null;
	Timer checkUploadingStatusTimer;
	CheckForSharedItemUploadingStatusTask checkForSharedItemUploadingStatusTask;
	private final Context applicationContext;

	/**
	 * Callbacks for every state change; the download task fires them from onPreExecute,
	 * onProgressUpdate and onPostExecute, and the status-polling listener fires the waiting and
	 * interruption ones.
	 */
	public interface GoogleDriveDownloaderListener{
		public void onDownloadingProgress(int newProgress);
		public void onDownloadingPaused();
		public void onDownloadingCancelled();
		public void onDownloadingCompleted(JSONObject responseJsonObject);
		public void onDownloadingInterrupted(JSONObject responseJsonObject);
		public void onDownloadingStarted();
		public void onDownloadingResumed();
		public void onWaitingForOwnerToCompleteUploadStarted();
		public void onWaitingForOwnerToCompleteUploadProgress(int updatedUploadPercentage);
	}

	public GoogleDriveDownloader(Context context, DownloadItem downloadItem, GoogleDriveDownloaderListener listener){
		this.downloadItem = downloadItem;
		this.applicationContext = context;
		this.sharedItemDetails = downloadItem.sharedItemDetails;
		this.listener = listener;

		// -1 marks the speed as unknown and the download as not yet started; see the field notes
		// above.
		currentDownloadSpeedInBytesPerSecond = -1;
		noOfBytesDownloaded = -1;
		currentDownloadProgress = 0;
	}

	/**
	 * Returns an empty string until a speed has been measured, else the formatted size with "ps"
	 * appended.
	 */
	public String getFormattedDownloadSpeedString(){
		String downloadSpeedString = "";
		
		if(currentDownloadSpeedInBytesPerSecond != -1){
			downloadSpeedString = BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(currentDownloadSpeedInBytesPerSecond)+"ps";
		}

		return downloadSpeedString;
	}

	/**
	 * Seconds left are remaining bytes divided by speed, truncated; for example 6,000,000 bytes at
	 * 2,000,000 bytes per second gives 3. Empty while either value is still unknown or the speed
	 * is not positive.
	 */
	public String getFormattedEstimatedTimeRemainingString(){
		String estimatedTimeRemainingString = "";
		
		if(remainingNoOfBytesToDownload != -1 && currentDownloadSpeedInBytesPerSecond > 0){
			int noOfSecondsRemaining = Double.valueOf((remainingNoOfBytesToDownload)/currentDownloadSpeedInBytesPerSecond).intValue();
			estimatedTimeRemainingString = BriteLixGlobals.getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(noOfSecondsRemaining);
		}

		return estimatedTimeRemainingString;
	}


	/**
	 * An item still in UPLOADING status is polled until its owner finishes; any other status
	 * downloads at once.
	 */
	public void doDownloading(){
		if(sharedItemDetails.status == SharedItemDetails.SharedItemDetailsStatus.UPLOADING){
			doRecurringCheckingForWaitingForOwnerToCompleteUploadStatus();
		}else {
			doDownloadingFromGoogleDrive();
		}
	}

	/**
	 * Only valid after doRecurringCheckingForWaitingForOwnerToCompleteUploadStatus has created the
	 * timer, since stopping it dereferences that timer.
	 */
	public void cancelCheckingForWaitingForOwnerToCompleteTimerTask(){	
		BriteLixGlobals.log(  "cancelTimerTask ",sharedItemDetails.toString());
		stopCheckingForWaitingForOwnerToCompleteTimerTask();	 	
		isCancelled = true;
		listener.onDownloadingCancelled();
	}

	public void stopCheckingForWaitingForOwnerToCompleteTimerTask(){
		BriteLixGlobals.log(  "stopTimerTask ",sharedItemDetails.toString());
		// cancel stops future runs and purge drops the cancelled task from the timer's queue.
		checkUploadingStatusTimer.cancel();
		checkUploadingStatusTimer.purge();												
	}
	
	public void doRecurringCheckingForWaitingForOwnerToCompleteUploadStatus(){
		listener.onWaitingForOwnerToCompleteUploadStarted();
		
		
		checkUploadingStatusTimer = new Timer();
		// Every callback returns early once cancelling or cancelled, so no listener events follow
		// a cancel.
		checkForSharedItemUploadingStatusTask = new CheckForSharedItemUploadingStatusTask(sharedItemDetails, new CheckForSharedItemUploadingStatusTask.CheckForSharedItemUploadingStatusListener() {

			@Override
			public void onSharedItemUploadingDetailsProgress(SharedItemDetails updatedSharedItemDetails) {
				BriteLixGlobals.log(  "onSharedItemUploadingDetailsProgress ",updatedSharedItemDetails.toString());

				if(isCancelled || isCancelling){
					return;
				}

				// The waiting progress is stored on the item only while its ongoing notification
				// is shown, but the listener is told in both cases.
				if(!updatedSharedItemDetails.isOngoingNotificationHided){
					downloadItem.currentWaitingForDownloadProgress = updatedSharedItemDetails.uploadPercentage;
				}

				listener.onWaitingForOwnerToCompleteUploadProgress(updatedSharedItemDetails.uploadPercentage);
			}

			@Override
			public void onSharedItemAvailableForDownload(SharedItemDetails sharedItemDetails) {
				BriteLixGlobals.log(  "onSharedItemAvailableForDownload ",sharedItemDetails.toString());
				if(isCancelled || isCancelling){
					return;
				}
				// The item is marked complete and LIVE before the real download begins, so it is
				// no longer treated as uploading.
				stopCheckingForWaitingForOwnerToCompleteTimerTask();	
				downloadItem.sharedItemDetails.uploadPercentage = 100;
				downloadItem.sharedItemDetails.status = SharedItemDetails.SharedItemDetailsStatus.LIVE;
				
				doDownloadingFromGoogleDrive();
			}

			@Override
			public void onErrorGettingSharedItemMultipleTimes() {
				BriteLixGlobals.log(  "onErrorGettingSharedItemMultipleTimes ","");

				if(isCancelled || isCancelling){
					return;
				}
				
				stopCheckingForWaitingForOwnerToCompleteTimerTask();
	
				// Polling gave up after repeated errors, so the listener gets a failure result
				// shaped like a download error.
				JSONObject responseJsonObject;
				try {
					responseJsonObject = new JSONObject();
					responseJsonObject.put("errorMessage", "No Response From Owner");
					responseJsonObject.put("error", true);
					
					listener.onDownloadingInterrupted(responseJsonObject);
					
				} catch (Exception e1) {
	
					ExceptionManager.processCaughtException(applicationContext, e1,"onErrorGettingSharedItemMultipleTimes - forcedError : ");
				}
	
			}

			@Override
			public void onOwnerCancelledUploading() {
				if(isCancelled || isCancelling){
					return;
				}

				stopCheckingForWaitingForOwnerToCompleteTimerTask();

				JSONObject responseJsonObject;
				try {
					responseJsonObject = new JSONObject();
					responseJsonObject.put("errorMessage", "Owner Cancelled Uploading the file");
					responseJsonObject.put("error", true);

					listener.onDownloadingInterrupted(responseJsonObject);

				} catch (Exception e) {

					ExceptionManager.processCaughtException(applicationContext, e,"onErrorGettingSharedItemMultipleTimes - onOwnerCancelledUploading : "+sharedItemDetails.getUniqueId());
				}
			}

		});

		// First check after 100 ms, then repeating at the item's own interval.
		checkUploadingStatusTimer.schedule(checkForSharedItemUploadingStatusTask, 100, sharedItemDetails.getCheckForUploadingStatusTimerInterval());

	}
	
	/**
	 * A new task is made for each run, start or resume; the fields kept from the last run decide
	 * which it is.
	 */
	public void doDownloadingFromGoogleDrive(){	
		asyncTask = new GoogleDriveDownloaderAsyncTask();
		asyncTask.executeOnPreferredExecutor();
	}

	
	/**
	 * Nothing to pause once the run has ended. While the cookie request is in flight, aborting it
	 * makes that request fail and the later isPausing check turns it into a pause.
	 */
	public void pauseDownloading(){

		log("============= Going to pause Downloading ============= - "+isInterrupted);
		if(isInterrupted || isEverythingCompleted){
			return;
		}
		
		if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.GETTING_COOKIE_FROM_SERVER){
			if(getAuthorizedDownloadUrlForBiggerFilesPostMethod != null){
				isPausing = true;
				getAuthorizedDownloadUrlForBiggerFilesPostMethod.abort();
			}
			return;
		}

		isPausing = true;		

		if(isDoingResumableDownload){
			// disconnect runs on a new thread so the caller does not block; the read loop on the
			// task's thread then fails and the catch block marks the run paused.
			Runnable runnable = new Runnable() {
				public void run() {						
					try{
						if(httpsURLConnectionToGoogleDrive != null){
							httpsURLConnectionToGoogleDrive.disconnect();
						}
					}catch (Exception e){
						log("httpsURLConnectionToGoogleDrive.disconnect cancelAsyncTask Download From Google Drive : "+e.toString());
						e.printStackTrace();
					}

					log("============= Done pauseUploading =============");
				}
			};
			new Thread(runnable).start();

		}


	}

	/**
	 * While waiting for the owner there is no task yet, so only the polling timer is stopped.
	 */
	public void cancelDownloading(){

		log("============= Going to cancel Downloading ============= - ("+downloadItem.downloadItemStatus+") "+isInterrupted);

		if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD){
			cancelCheckingForWaitingForOwnerToCompleteTimerTask();
			return;
		}

		if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.GETTING_COOKIE_FROM_SERVER){
			if(getAuthorizedDownloadUrlForBiggerFilesPostMethod != null){
				isCancelling = true;
				getAuthorizedDownloadUrlForBiggerFilesPostMethod.abort();
			}
			return;
		}

		if(isDoingResumableDownload){
			// After a pause or failure no task is running to observe the request, so the partial
			// file is deleted and the listener told here.
			if(isInterrupted){
				isCancelled = true;
				if(fileToSave != null){
					fileToSave.delete();
				}
				listener.onDownloadingCancelled();
			}else{
				// During a live transfer the cancel goes through the same disconnect path as
				// pause, and the catch block deletes the file.
				isCancelling = true;
				Runnable runnable = new Runnable() {
					public void run() {						
						try{
							if(httpsURLConnectionToGoogleDrive != null){
								httpsURLConnectionToGoogleDrive.disconnect();
							}
						}catch (Exception e){
							log("httpsURLConnectionToGoogleDrive.disconnect cancelAsyncTask Upload To Google Drive : "+e.toString());
							e.printStackTrace();
						}
					}
				};
				new Thread(runnable).start();	
			}

		}
	}

	/**
	 * Returns a JSON object with "success" and a "result" holding "url" and "cookie" on success,
	 * or "error" and "errorMessage" on failure; the caller checks only "success".
	 */
	private JSONObject getAuthorizedDownloadUrlForBiggerFiles(){
		if(lastReceivedCookieDetailsTime != null && lastReceivedCookieDetails != null){
			long timeDifferenceSinceLastCookieReceivedInSeconds = (new Date().getTime() - lastReceivedCookieDetailsTime.getTime())/1000;

			// Cached details younger than 180 seconds are reused; older ones are dropped and
			// fetched again.
			if(timeDifferenceSinceLastCookieReceivedInSeconds < (60*3)){
				log("returning old cookie details");
				return lastReceivedCookieDetails;
			}else{
				lastReceivedCookieDetails = null;
				lastReceivedCookieDetailsTime = null;
				log("ignoring old cookie details");
			}
		}

		String urlForGettingConfirmIdWithCookie = BriteLixAPI.GET_CONFIRM_ID_WITH_COOKIE_FOR_LARGER_FILES;

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);  

		HttpPost postHttpRequest = new HttpPost(urlForGettingConfirmIdWithCookie);
		getAuthorizedDownloadUrlForBiggerFilesPostMethod  = postHttpRequest;
		log("getAuthorizedDownloadUrlForBiggerFiles: URL=>"+urlForGettingConfirmIdWithCookie);

		JSONObject responseJsonObject = null;

		try {
			// Preset failure result; an exception replaces it with one carrying the exception
			// text.
			responseJsonObject = new JSONObject( "{ \"error\": true, \"errorMessage\" : "+JSONObject.quote("Error In Network")+" }" );

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("uniqueId",sharedItemDetails.getUniqueId()));
			pairs.add(new BasicNameValuePair("googleDriveDownloadLink",sharedItemDetails.googleDriveDownloadLink));
			postHttpRequest.setEntity(new UrlEncodedFormEntity(pairs));

			// Execute the request
			HttpResponse response;

			response = client.execute(postHttpRequest);

			String result = EntityUtils.toString(response.getEntity());
			responseJsonObject = new JSONObject(result);

		} catch (Exception e) {
			log("Error in getAuthorizedDownloadUrlForBiggerFiles"+e.getMessage());

			try {
				responseJsonObject = new JSONObject( "{ \"error\": true, \"errorMessage\" : "+JSONObject.quote(e.toString())+" }" );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}	

		// Only a successful response is cached, so a failure is retried on the next call.
		if(responseJsonObject.has("success")){
			lastReceivedCookieDetailsTime = new Date();
			lastReceivedCookieDetails = responseJsonObject;
		}

		getAuthorizedDownloadUrlForBiggerFilesPostMethod = null;
		return responseJsonObject;
	}

	/**
	 * Runs one download attempt: flags are reset before it starts, the transfer runs in the
	 * background, and the result JSON is turned into exactly one final listener call.
	 */
	public class GoogleDriveDownloaderAsyncTask extends AsyncTaskV2<Object, Integer,JSONObject>{

		@Override
		protected void onPreExecute(){
			// Clears every flag from the previous run so an old pause or cancel does not affect
			// this one.
			isPausing = false;
			isStarting = false;
			isResuming = false;
			isCancelling = false;
			isEverythingCompleted = false;
			isInterrupted = false;
			isPaused = false;
			isCancelled = false;

			currentDownloadSpeedInBytesPerSecond = -1;
			remainingNoOfBytesToDownload = -1;

			if(noOfBytesDownloaded == -1){
				isStarting = true;
				listener.onDownloadingStarted();
			}else{
				isResuming = true;
				listener.onDownloadingResumed();
			}			
		}

		@Override
		protected void onPostExecute(JSONObject responseJsonObject) {

			// A result with "error" is reported as cancel, pause or interruption by the flags the
			// catch block set; a result without it counts only if completion was recorded.
			if(isDoingResumableDownload){

				if(responseJsonObject.has("error")){
					if(isCancelled){
						listener.onDownloadingCancelled();
					}else if(isPaused){	
						listener.onDownloadingPaused();
					}else{
						if(!isInterrupted){
							isInterrupted = true;
						}
						listener.onDownloadingInterrupted(responseJsonObject);
					}	
				}else if(isEverythingCompleted){
					listener.onDownloadingCompleted(responseJsonObject);
				}else{
					log("This line must not be reached Resumable Download : "+responseJsonObject);
				}

			}
		}

		@Override
		public void cancelAsyncTask(boolean mayInterruptIfRunning) {

		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject responseJsonObject = null;
			try {
				// Preset failure result; exceptions replace only its message.
				responseJsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");

				// Both branches do the same resumable download.
				if(sharedItemDetails.getFileSizeInMb() > 25){
					isDoingResumableDownload = true;
					responseJsonObject =  doDownloading();

				}else{
					isDoingResumableDownload = true;
					responseJsonObject =  doDownloading();
				}

			} catch (Exception e) {
				try {
					ExceptionManager.processCaughtException(applicationContext, e, "doInBackground GoogleDriveDownloader   isDoingResumableDownload : "+isDoingResumableDownload+" , isStarting : "+isStarting);
					responseJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}

			return responseJsonObject;
		}
		
		/**
		 * Marks the run complete only when the transfer returned no "error" key.
		 */
		private JSONObject doDownloading(){
			log("============= doDownloading =============");

			JSONObject responseJsonObject = null;

			try {
				responseJsonObject = new JSONObject( "{ \"error\": true, \"errorMessage\": \"Error in Network. Please check your internet connection.\"}" );

				responseJsonObject = downloadFileFromGoogleDrive();				
				if(responseJsonObject.has("error")){
					return responseJsonObject;
				}
				isEverythingCompleted = true;			
			} catch (Exception e) {
				try {
					responseJsonObject.put("error", true);
					responseJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			log("============= doDownloading End ============= "+responseJsonObject);

			return responseJsonObject;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int newProgress = values[0];

			if(currentDownloadProgress != newProgress){
				currentDownloadProgress = newProgress;
				listener.onDownloadingProgress(newProgress);
			}
		}

		/**
		 * Streams the response into fileToSave, resuming from noOfBytesDownloaded when it is not
		 * -1, and returns a JSON with "success" or with "error" and "errorMessage".
		 */
		public JSONObject downloadFileFromGoogleDrive(){
			log("===================== Starting Download =====================");

			fileToSave =  new File(sharedItemDetails.getFilePathToSave()); 
			// A failure to create the file is only logged; opening the output stream below then
			// fails and is handled as a download error.
			if(!fileToSave.exists()){
				try {
					fileToSave.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				} 
			}

			log(fileToSave.getAbsolutePath()+" - "+fileToSave.exists());
			log(fileToSave.getParent()+" - "+fileToSave.getParentFile().exists());


			InputStream dataInputStream = null;
			OutputStream fileOutputStream =null;
			httpsURLConnectionToGoogleDrive = null;

			long fileSize; 
			long totalBytesFromDataInputStream = 0;
			JSONObject responseJsonObject = null;
			String errorMessage = null;


			Date lastChunkReceivedAt = new Date();
			long lastAmountOfBytesReceivedForSpeedCalculation = 0;
			int newProgress;

			try {
				
				String urlToDownloadFromGoogleDrive = sharedItemDetails.googleDriveDownloadLink;
				String cookie = null;
				// Items over the size limit need a URL and cookie from the app's server; if that
				// request fails, the stored link is used without a cookie.
				if(sharedItemDetails.isBiggerThanGoogleDriveVirusScanningLimit()){
					downloadItem.downloadItemStatus = DownloadItem.DownloadItemStatus.GETTING_COOKIE_FROM_SERVER;
					JSONObject responseJsonObjectForgetAuthorizedDownloadUrlForBiggerFiles = getAuthorizedDownloadUrlForBiggerFiles();

					if(responseJsonObjectForgetAuthorizedDownloadUrlForBiggerFiles.has("success")){
						JSONObject result = responseJsonObjectForgetAuthorizedDownloadUrlForBiggerFiles.getJSONObject("result");
						urlToDownloadFromGoogleDrive = result.getString("url");
						cookie = result.getString("cookie");
					}else{
						log("error get Auth Download Url Big Files "+responseJsonObjectForgetAuthorizedDownloadUrlForBiggerFiles);
					}

					// A pause or cancel during the cookie request becomes an exception so it
					// reaches the same catch block as a broken transfer.
					if(isPausing || isCancelling){
						throw new Exception("For Pausing from inside isBiggerThan...");
					}

					downloadItem.downloadItemStatus = DownloadItem.DownloadItemStatus.DOWNLOADING;
				}

				responseJsonObject = new JSONObject( "{ \"error\": true, \"errorMessage\": \"Error in network connection\"}" );
				URL url = new URL(urlToDownloadFromGoogleDrive);

				httpsURLConnectionToGoogleDrive = (HttpURLConnection) url.openConnection();

				if(!TextUtils.isEmpty(cookie)){
					httpsURLConnectionToGoogleDrive.addRequestProperty("Cookie", cookie);
				}

				// Resuming: request the bytes after those already saved and append to the file,
				// counting from the saved total.
				if(noOfBytesDownloaded != -1){
					String byteRange = "bytes="+noOfBytesDownloaded+"-";
					httpsURLConnectionToGoogleDrive.setRequestProperty("Range", byteRange);
					log("Settings Range "+byteRange);

					fileOutputStream = new FileOutputStream(fileToSave, true);
					totalBytesFromDataInputStream = noOfBytesDownloaded;

				}else{
					fileOutputStream = new FileOutputStream(fileToSave);
				}
				httpsURLConnectionToGoogleDrive.connect();

				if (httpsURLConnectionToGoogleDrive.getResponseCode() != HttpURLConnection.HTTP_OK
						&& httpsURLConnectionToGoogleDrive.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					
					String exceptionMessage = "Server returned HTTP " + httpsURLConnectionToGoogleDrive.getResponseCode()
							+ " " + httpsURLConnectionToGoogleDrive.getResponseMessage();
					
					// A 404 is taken as a sign that the owner deleted the item
					if (httpsURLConnectionToGoogleDrive.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {	
						exceptionMessage += ". Item may have been deleted by the owner.";
					}
					
					throw new Exception(exceptionMessage);
				}else {
					log("Server returned HTTP " + httpsURLConnectionToGoogleDrive.getResponseCode()
							+ "  ---  " + httpsURLConnectionToGoogleDrive.getResponseMessage());
				}

				// A server that ignores the Range header sends the whole file again with a 200, so
				// the file is written from its start instead of appended to.
				if(noOfBytesDownloaded != -1 && httpsURLConnectionToGoogleDrive.getResponseCode() == HttpURLConnection.HTTP_OK){
					fileOutputStream.close();
					fileOutputStream = new FileOutputStream(fileToSave);
					totalBytesFromDataInputStream = 0;
					noOfBytesDownloaded = 0;
				}

				Map<String, List<String>> map = httpsURLConnectionToGoogleDrive.getHeaderFields();
				for (Map.Entry<String, List<String>> entry : map.entrySet()) {
					for(String res : entry.getValue()) {
					}

				}

				fileSize = httpsURLConnectionToGoogleDrive.getContentLength();
				if(fileSize == -1) { // Server returned no Content-Length
					// fall back to the size known from the shared item
					fileSize = sharedItemDetails.getFileSizeInBytes();
					
				} else {
					
					// A partial response's Content-Length covers only the remaining bytes, so the
					// saved count is added back; for example 6,000,000 remaining plus 4,000,000
					// saved gives 10,000,000. max with 0 keeps the -1 of a fresh start from being
					// subtracted.
					fileSize += Math.max(noOfBytesDownloaded, 0);
				}

				totalFileSizeInBytes = fileSize; 
				dataInputStream = httpsURLConnectionToGoogleDrive.getInputStream();

				log("Saving To : "+fileToSave.getAbsolutePath());

				// 262,144-byte read buffer.
				byte data[] = new byte[262144];
				int count;

		        while((count = dataInputStream.read(data)) != -1) {
		        	
		            // This is the task's own isCancelled() method, not the outer field; returning
		            // null here still runs the finally block that closes the streams and
		            // connection.
		            if (isCancelled()) {
                       
		            	dataInputStream.close();
		                return null;
		            } 

		            totalBytesFromDataInputStream += count;
		            lastAmountOfBytesReceivedForSpeedCalculation += count;
		            noOfBytesDownloaded = totalBytesFromDataInputStream;
		            
		            remainingNoOfBytesToDownload = fileSize - totalBytesFromDataInputStream;
		            // Each chunk waits 3 seconds while another task is starting an upload, then
		            // sleeps for whatever the global throttle asks.
		            if(BriteLixGlobals.isInitiateUploadingTaskInProgress){
		            	try{
							Thread.sleep(3000);
						}catch(Exception e){
							log("[downloadFile] error in INITIATE_UPLOADING_TASK_SLEEP_TIMEOUT  sleeping  "+downloadItem.getDisplayFileName());
							e.printStackTrace();
						}
		            }

		            long timeToSleepInMilliSecondsToThrottle = BriteLixGlobals.getTimeToSleepToAllowOtherRequestsToGoThrough();

		            if(timeToSleepInMilliSecondsToThrottle > 0){
		            	try{
		            		Thread.sleep(timeToSleepInMilliSecondsToThrottle);
		            	}catch(Exception e){
		            		log("[downloadFile] error in sleeping for "+downloadItem.getDisplayFileName());
		            		e.printStackTrace();
		            	}
		            }

		            if(fileSize > 0){
		            	// Multiplying before dividing keeps whole percentages, for example
		            	// 2,500,000 * 100 / 10,000,000 = 25.
		            	newProgress = (int)((totalBytesFromDataInputStream * 100) / fileSize);
		            	if(currentDownloadProgress != newProgress){
		            		// Seconds are whole numbers, so speed and progress are published only
		            		// once at least 2 full seconds have passed and the percentage has
		            		// changed; 5,000,000 bytes over 2 seconds gives 2,500,000 bytes per
		            		// second.
		            		long noOfSecondsSinceAmountOfBytesReceivedForSpeedCalculation = (new Date().getTime() - lastChunkReceivedAt.getTime())/1000;
			            	if(noOfSecondsSinceAmountOfBytesReceivedForSpeedCalculation > 1){
			            		lastChunkReceivedAt = new Date();
			            		currentDownloadSpeedInBytesPerSecond = lastAmountOfBytesReceivedForSpeedCalculation/noOfSecondsSinceAmountOfBytesReceivedForSpeedCalculation;
				            	lastAmountOfBytesReceivedForSpeedCalculation = 0;
				            	
					            publishProgress(newProgress);
			            	}
			            	
		            	}
		            }

		            // writing to OutputStream
		            fileOutputStream.write(data, 0, count);
		        }
		        
		        responseJsonObject = new JSONObject( "{ \"success\": true}" );

			} catch(Exception e) {

				// The request flag decides the outcome: a cancel deletes the file, a pause keeps
				// it for a Range resume, and any other error keeps partial data but deletes an
				// empty file.
				if(isCancelling){
					isInterrupted = true;
					isCancelling = false;

					isCancelled = true;
					fileToSave.delete();
				}else if(isPausing){
					isInterrupted = true;
					isPausing = false;
					isPaused = true;

				}else{
					log(" ------------ "+fileToSave.getName()+" ,, "+" File To Save : length "+fileToSave.length());
					if(fileToSave.length() == 0){
						fileToSave.delete();
					}

					ExceptionManager.processCaughtException(applicationContext, e, "During Resumable Download - totalBytesFromDataInputStream - "+totalBytesFromDataInputStream+" ==> "+downloadItem.getUniqueId());

				}

				// Setting errorMessage on every exception ensures the returned JSON carries
				// "error", which onPostExecute needs.
				errorMessage = ExceptionManager.getFriendlyErrorMessageFromException(e);

				isInterrupted = true;

				e.printStackTrace();


			} finally {
				try{
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (dataInputStream != null) {
						dataInputStream.close();
					}
				}catch (IOException ioException){


				}
				// Disconnecting here and then clearing the field means a later pause or cancel
				// finds no connection to disconnect.
				try {
					if(httpsURLConnectionToGoogleDrive != null){
						httpsURLConnectionToGoogleDrive.disconnect();	
					}
				}catch (Exception e){

				}
			}

			httpsURLConnectionToGoogleDrive = null;

			if(errorMessage != null){
				log("Error message is not null : "+errorMessage);

				try {
					// The error is written into whatever result is held; after the connection URL
					// was built that is the preset network error object.
					responseJsonObject.put("error", true);
					responseJsonObject.put("errorMessage", errorMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			log("[downloadFileFromGoogleDrive] isInterrupted:"+isInterrupted);
			log("===============================================================");

			return responseJsonObject;

		}


	}

	/**
	 * Tags every message with this class's name.
	 */
	private static void log(String message){
		BriteLixGlobals.log("GoogleDriveDownloader", message);
	}

}
