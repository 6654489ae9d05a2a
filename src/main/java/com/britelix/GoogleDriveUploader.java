/*
 * Uploads one local file to Google Drive from a background task and reports each state change to a
 * listener. Files whose item size is under 1 MB go through the Drive client library's media
 * uploader. Larger files use the resumable-upload REST protocol directly: a session is opened and
 * its id kept in mUploadID, the bytes are PUT in chunks, and a later run asks the session how far
 * it got and sends only the rest. After the file lands it is shared as readable by anyone with the
 * link, completion is posted to the backend, and custom icons and video thumbnails are sent there
 * too. Credentials and the Drive service are static, so every instance shares them. Pause and
 * cancel run on another thread: they set flags and then disconnect the connection or close the
 * stream, so the upload fails and its catch block turns those flags into paused or cancelled state
 * for onPostExecute.
 */
package com.britelix;

import android.graphics.Bitmap;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveUploader {

	/**
	 * Milliseconds, used as both the connect and the read timeout, and only on the resumable data
	 * PUT connection.
	 */
	public static final int CONNECTION_TIMEOUT = 25 * 1000;
	public UploadItem uploadItem;
	public File fileToUpload;
	public GoogleDriveUploaderListener listener;

	/**
	 * These four statics are shared by every uploader instance. googleTokens is replaced by each
	 * constructor call, and the credential, the service and the build time are replaced together
	 * by reBuildGoogleCredential.
	 */
	private static JSONObject googleTokens = null;
	private static GoogleCredential googleCredentials = null;
	private static Drive googleDriveService = null;
	/**
	 * Null until the first build. getLatestAccessToken compares against it to reuse a credential
	 * for up to ten minutes.
	 */
	private static Date lastGoogleCredentialBuildAt = null;
	/**
	 * Starts false and is never reset by onPreExecute, so once an icon upload succeeds no later
	 * run of this instance sends it again.
	 */
	public boolean isCustomIconUploadedToServer;
	public boolean isEverythingCompleted = false;
	public boolean isInterrupted = false;
	public boolean isPaused = false;
	public boolean isCancelled = false;
	/**
	 * Only ever reset to 0, after a resumable PUT returns a parsed response.
	 */
	public int mLastUploadBytes = 0;
	private boolean isResuming = false;
	private boolean isStarting = false;
	private boolean isPausing = false;
	private boolean isCancelling = false;
	private boolean finishedSettingFileAsPublic = false;
	/**
	 * These progress markers survive pause and resume because onPreExecute does not reset them. A
	 * resumed run therefore keeps its throttling and its cap of five thumbnails.
	 */
	public int lastUpdatedToErpAtProgress = 0;
	public int noOfTimesProgressThumbnailUploaded = 0;
	/**
	 * Copied from the item at construction. Zero turns off every backend progress post, thumbnail
	 * post and icon retry inside the resumable chunk loop.
	 */
	public int updateFrequencyDivisor = 0;
	public int lastProgressThumbnailUploadedToErpAtProgress = 0;
	/**
	 * Null means no resumable session exists, so onPreExecute starts fresh instead of resuming. It
	 * is cleared when session creation returns an empty id, and when the status request fails
	 * twice with FileNotFoundException.
	 */
	public String mUploadID;
	/**
	 * -1 means no speed has been measured yet. onPreExecute restores that value at the start of
	 * each run.
	 */
	public double currentUploadSpeedInBytesPerSecond;

	public GoogleDriveUploader(UploadItem uploadItem, JSONObject googleTokens, GoogleDriveUploaderListener listener, String uploadID) {
		this.uploadItem = uploadItem;
		this.fileToUpload = uploadItem.fileToUpload;
		this.listener = listener;
		this.mUploadID = uploadID;
		// Overwrites the static token set that every instance uses for its next credential
		// rebuild.
		GoogleDriveUploader.googleTokens = googleTokens;
		this.updateFrequencyDivisor = this.uploadItem.getUpdateFrequencyDivisor();
		currentUploadSpeedInBytesPerSecond = -1;
	}

	public String getFormattedUploadSpeedString() {
		String speedText = "";
		// While the speed is still -1 this returns an empty string. Otherwise the formatted
		// per-second size gets the "ps" suffix.
		if (currentUploadSpeedInBytesPerSecond != -1) {
			speedText = BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(currentUploadSpeedInBytesPerSecond) + "ps";
		}
		return speedText;
	}

	public String getFormattedEstimatedTimeRemainingString() {
		String timeText = "";
		if (remainingNoOfBytesToUpload != -1) {
			// Seconds left are the remaining bytes divided by the current speed, truncated. For
			// example, 5,000,000 bytes at 250,000 bytes per second gives 20.
			int noOfSecondsRemaining = (Double.valueOf(remainingNoOfBytesToUpload / currentUploadSpeedInBytesPerSecond)).intValue();
			timeText = BriteLixGlobals.getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(noOfSecondsRemaining);
		}
		return timeText;
	}

	/**
	 * Builds a fresh OAuth credential from the static token JSON and wraps it in a new Drive
	 * service. Passing true keeps the stored access token as it is. Passing false asks the token
	 * endpoint for a new one first. Either way the build time is reset, which restarts the
	 * ten-minute reuse window.
	 */
	private static void reBuildGoogleCredential(boolean preventRefreshToken) throws JSONException, IOException {
		HttpTransport httpTransport = new NetHttpTransport();
		JsonFactory jsonFactory = new JacksonFactory();
		JSONObject tokens = GoogleDriveUploader.googleTokens;

		// The token JSON must hold clientId, clientSecret, accessToken and refreshToken. A missing
		// key throws JSONException before any static is replaced.
		GoogleDriveUploader.googleCredentials = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory).setClientSecrets(tokens.getString("clientId"), tokens.getString("clientSecret")).build();
		GoogleDriveUploader.googleCredentials.setAccessToken(tokens.getString("accessToken")).setRefreshToken(tokens.getString("refreshToken"));
		// A refresh is a network call, and on failure it throws IOException out of this method. In
		// that case the service and timestamp are left as they were, although the credential has
		// already been replaced.
		if (!preventRefreshToken) {
			log("Getting new access token");
			GoogleDriveUploader.googleCredentials.refreshToken();
		}
		GoogleDriveUploader.googleDriveService = new Drive.Builder(httpTransport, jsonFactory, GoogleDriveUploader.googleCredentials).setApplicationName("BriteLix").build();
		// Stamped only after the service is built, so a failed refresh above leaves the earlier
		// timestamp in place.
		GoogleDriveUploader.lastGoogleCredentialBuildAt = new Date();
		log("Built new access token");

	}

	private static String getLatestAccessToken() throws IOException, JSONException {
		String accessToken;
		// Within ten minutes of the last build the cached token is returned with no network call.
		// For example, a build 9 minutes ago is reused, while one 11 minutes ago triggers a
		// rebuild with refresh.
		if (GoogleDriveUploader.lastGoogleCredentialBuildAt != null && (new Date().getTime() - GoogleDriveUploader.lastGoogleCredentialBuildAt.getTime()) < (10 * 60 * 1000)) {
			accessToken = GoogleDriveUploader.googleCredentials.getAccessToken();
		} else {
			reBuildGoogleCredential(false);
			accessToken = GoogleDriveUploader.googleCredentials.getAccessToken();
		}
		return accessToken;
	}

	public void doUploading() {
		// Each call creates a new task, so a pause followed by doUploading runs a fresh
		// onPreExecute. That run resumes because mUploadID is still set.
		asyncTask = new GoogleDriveUploaderAsyncTask();
		asyncTask.executeOnPreferredExecutor();
	}

	public void pauseUploading() {
		GoogleDriveUploader.log("============= Going to pauseUploading ============= - " + isInterrupted + " , " + isUploadingFileCompleted + " , " + isDoingResumableUpload + " -- " + httpsURLConnectionToGoogleDrive);
		// Nothing happens once the upload is interrupted or the file bytes have been fully sent.
		// isPausing is what the resumable PUT's catch block checks to record a pause instead of an
		// error.
		if (!isInterrupted && !isUploadingFileCompleted) {
			isPausing = true;
			// Only the resumable path has a connection to drop. For a small-file upload the flag
			// is set but the transfer carries on.
			if (isDoingResumableUpload) {
				// The disconnect runs on its own thread. The blocked write in putFileWithUploadID
				// then throws, and that exception ends the loop.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							if (httpsURLConnectionToGoogleDrive != null) {
								httpsURLConnectionToGoogleDrive.disconnect();
							}
						} catch (Exception e) {
						}
						GoogleDriveUploader.log("============= Done pauseUploading =============");
					}
				};
				new Thread(task).start();
			}
		}
	}

	public void cancelUploading() {
		if (isDoingResumableUpload) {
			// Once interrupted, no transfer is running, so the cancel is final and reported at
			// once.
			if (isInterrupted) {
				isCancelled = true;
				listener.onUploadingCancelled();
			} else {
				// Setting isCancelling before disconnecting lets the PUT's catch block see it and
				// mark the run as cancelled rather than as an error.
				isCancelling = true;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							if (httpsURLConnectionToGoogleDrive != null) {
								httpsURLConnectionToGoogleDrive.disconnect();
							}
						} catch (Exception e) {
						}
					}
				};
				new Thread(task).start();
			}
		} else {
			// Both flags are set up front because onPostExecute's non-resumable branch checks only
			// isCancelled.
			isCancelling = true;
			isCancelled = true;
			if (isInterrupted) {
				listener.onUploadingCancelled();
			} else {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							// Closing the content's input stream makes the library uploader's next
							// read fail, which ends insertRequest.execute with an exception.
							IOUtils.closeQuietly(mediaContentToUpload.getInputStream());
						} catch (Exception e) {
						}
					}
				};
				new Thread(task).start();
			}
		}
	}

	/**
	 * Each callback is invoked from the task's onPreExecute, onProgressUpdate or onPostExecute.
	 */
	public interface GoogleDriveUploaderListener {
		public void onUploadingStarted();

		public void onUploadingProgress(int progress);

		public void onUploadingResumed();

		public void onUploadingPaused();

		public void onUploadingCancelled();

		public void onUploadingCompleted(JSONObject responseJsonObject);

		public void onUploadingInterrupted(JSONObject responseJsonObject);
	}

	/**
	 * Replaced on every doUploading call and not read anywhere else in this class.
	 */
	private GoogleDriveUploaderAsyncTask asyncTask = null;

	/**
	 * Runs one attempt: onPreExecute resets state and announces a start or resume, doInBackground
	 * picks the upload path, and onPostExecute maps the result JSON and flags to a single listener
	 * callback.
	 */
	public class GoogleDriveUploaderAsyncTask extends AsyncTaskV2<Object, Integer, JSONObject> {
		/**
		 * Left empty, so stopping a transfer relies only on pauseUploading and cancelUploading.
		 */
		@Override
		public void cancelAsyncTask(boolean mayInterruptIfRunning) {

		}

		@Override
		protected void onPreExecute() {
			// Every run begins from a clean set of transient flags. The progress markers and the
			// icon flag are left alone.
			isPausing = false;
			isStarting = false;
			isResuming = false;
			isCancelling = false;
			isUploadingFileCompleted = false;
			isEverythingCompleted = false;
			isInterrupted = false;
			isPaused = false;
			isCancelled = false;
			currentUploadSpeedInBytesPerSecond = -1;
			remainingNoOfBytesToUpload = -1;

			// No session id means a fresh start. With an id, doInBackground treats a large file as
			// a resume of that session.
			if (mUploadID == null) {
				isStarting = true;
				listener.onUploadingStarted();
			} else {
				isResuming = true;
				listener.onUploadingResumed();
			}
		}

		@Override
		protected void onPostExecute(JSONObject responseJsonObject) {
			// An error result counts as a cancel or pause only if the PUT's catch set those flags.
			// Anything else becomes an interruption, which a later run can resume.
			if (isDoingResumableUpload) {
				if (responseJsonObject.has("error")) {
					if (isCancelled) {
						listener.onUploadingCancelled();
					} else if (isPaused) {
						listener.onUploadingPaused();
					} else {
						if (!isInterrupted) {
							isInterrupted = true;
						}
						listener.onUploadingInterrupted(responseJsonObject);
					}
				} else {
					// A result without an error is reported as completed only after
					// doTasksAfterFileUploaded has posted completion. If that posting fails, the
					// result gains an error key and takes the branch above instead.
					if (isEverythingCompleted) {
						listener.onUploadingCompleted(responseJsonObject);
					} else {
						log("This line must not be reached Resumable Upload : " + responseJsonObject);
					}
				}
			} else {
				log("onPostExecute (" + isCancelled + ") Normal Upload " + responseJsonObject);
				if (responseJsonObject.has("error")) {
					if (isCancelled) {
						listener.onUploadingCancelled();
					} else {
						listener.onUploadingInterrupted(responseJsonObject);
					}
				} else {
					listener.onUploadingCompleted(responseJsonObject);
				}
			}
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject responseJsonObject = null;
			try {
				// Preset error object, so any exception below still returns a JSON with error and
				// a message.
				responseJsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");
				// Under 1 MB by the item's reported size takes the library path, which keeps no
				// session id between runs.
				if (uploadItem.getFileSizeInMb() < 1) {
					// Do Normal Upload
					isDoingResumableUpload = false;
					responseJsonObject = doStartUploadingForSmallFiles();
				} else {
					isDoingResumableUpload = true;
					if (isStarting) {
						responseJsonObject = doStartUploading();
					} else {
						responseJsonObject = doResumeUploading();
					}
				}
			} catch (Exception e) {
				try {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "doInBackground GoogleDriveUploader isDoingResumableUpload : " + isDoingResumableUpload + " , isStarting : " + isStarting);
					// Only the message is replaced. The error key from the preset object stays.
					responseJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return responseJsonObject;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first value is forwarded, as an integer percentage.
			int newProgress = values[0];
			listener.onUploadingProgress(newProgress);
		}

		/**
		 * Uploads a small file in one library call into the fixed-title folder, then shares it,
		 * posts completion, saves account details and sends any thumbnails. It returns {"success":
		 * true} or the preset error object with a more specific message.
		 */
		protected JSONObject doStartUploadingForSmallFiles() {
			JSONObject responseJsonObject = null;
			try {
				responseJsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");
				// Uses the stored access token without refreshing it. This also resets the
				// ten-minute window that getLatestAccessToken checks.
				reBuildGoogleCredential(true);
				com.google.api.services.drive.model.File driveParentFolder = getGoogleDriveFolderInstance();
				com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File();
				driveFile.setTitle(uploadItem.getDisplayFileName());
				driveFile.setMimeType(uploadItem.getMimeType());
				driveFile.setParents(Arrays.asList(new ParentReference().setId(driveParentFolder.getId())));
				// Kept in a field so cancelUploading on another thread can close this stream.
				mediaContentToUpload = new InputStreamContent(uploadItem.getMimeType(), new BufferedInputStream(new FileInputStream(fileToUpload)));
				// Gives the uploader a known total, which its fractional progress is measured
				// against.
				mediaContentToUpload.setLength(uploadItem.getFileSizeInBytes());

				// The icon falls back in order: the file's own custom icon, then a frame at 50
				// percent of a video, then the selected item's stored icon.
				if (!isCustomIconUploadedToServer) {
					if (FileIconLoader.hasCustomIconForLocalFile(uploadItem.fileToUpload)) {
						Bitmap bitmap = FileIconLoader.getBitmapIcon(uploadItem.selectedItemInfo.selectedFile, uploadItem.applicationContext, true);
						if (bitmap == null && uploadItem.getItemType() == ItemType.VIDEO && uploadItem.videoThumbnailOptions != null) {
							bitmap = uploadItem.videoThumbnailOptions.getThumbnailAtPercent(50.0);
						}
						if (bitmap == null) {
							bitmap = uploadItem.selectedItemInfo.icon;
						}
						isCustomIconUploadedToServer = uploadCustomIconToServer(bitmap, 75);
					}
				}

				Drive.Files.Insert insertRequest = googleDriveService.files().insert(driveFile, mediaContentToUpload);
				MediaHttpUploader uploader = insertRequest.getMediaHttpUploader();
				// With direct upload disabled the library uses its resumable protocol. It sends
				// 256 KB pieces and fires progress events as they go.
				uploader.setChunkSize(256 * 1024);
				uploader.setDirectUploadEnabled(false);
				class DriveFileUploadProgressListener implements MediaHttpUploaderProgressListener {
					private int currentProgress = 0;
					private int lastUpdatedAtProgress = 0;

					@Override
					public void progressChanged(MediaHttpUploader uploader) throws IOException {
						if (uploader != null) {
							switch (uploader.getUploadState()) {
								case MEDIA_IN_PROGRESS:

									// The uploader's fraction is scaled and truncated. For
									// example, 0.437 becomes 43, and listeners are told only when
									// that integer changes.
									int newProgress = Double.valueOf(uploader.getProgress() * 100).intValue();
									if (newProgress != currentProgress) {
										currentProgress = newProgress;
										publishProgress(currentProgress);
									}
									break;
								// Completion only logs here. The follow-up work runs after execute
								// returns.
								case MEDIA_COMPLETE:
									GoogleDriveUploader.log("Google Drive Upload MEDIA_COMPLETE");
									GoogleDriveUploader.log("updateUploadProgressAsCompletedToServer Drive");
									break;
								default:
									break;
							}
						}
					}

				}
				uploader.setProgressListener(new DriveFileUploadProgressListener());
				// Blocks until the whole file is sent or an exception ends it, including the one
				// caused by cancelUploading closing the stream.
				com.google.api.services.drive.model.File insertedDriveFile = insertRequest.execute();

				log("Drive File ID: " + insertedDriveFile.getId());
				// Gives anyone holding the link reader access. This must happen before completion
				// is posted so the link handed to the backend is usable.
				Permission permission = new Permission();
				permission.setType("anyone");
				permission.setRole("reader");
				permission.setWithLink(true);
				log("Permission getValue : " + permission.getValue());
				Drive.Permissions.Insert permissionInsert = googleDriveService.permissions().insert(insertedDriveFile.getId(), permission);
				permissionInsert.execute();
				// Posts the id and the web content link read from the returned Drive file model.
				updateUploadProgressAsCompletedToServer(insertedDriveFile);
				// Unlike insertPermissionToSetAsPublicWithLink, a failure here escapes to the
				// catch below and turns the whole upload into an error.
				About about = googleDriveService.about().get().execute();
				BriteLixGlobals.saveGoogleDriveDetailsToSharedPrefs(uploadItem.applicationContext, about);
				uploadProgressThumbnailsToServerManuallyIfRequired();

				responseJsonObject = new JSONObject("{\"success\": true}");
			} catch (GoogleJsonResponseException ex) {
				try {
					// Prefers the first detailed error from the Drive JSON response. If that list
					// is absent or empty, the exception's own message is used.
					responseJsonObject.put("errorMessage", ex.getDetails().getErrors().get(0).getMessage());
				} catch (Exception e) {
					try {
						responseJsonObject.put("errorMessage", ex.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			} catch (Exception e) {
				try {
					responseJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

			return responseJsonObject;
		}

		/**
		 * Resumes an existing session. It asks Drive how many bytes it holds, then either takes
		 * the finished file JSON or PUTs the rest, and on success runs the follow-up tasks.
		 */
		private JSONObject doResumeUploading() {
			GoogleDriveUploader.log("============= resumeUploading =============");
			JSONObject resultJsonObject = null;

			try {
				resultJsonObject = new JSONObject("{ \"error\": true, \"errorMessage\": \"Error in network connection\"}");
				String rangeUploadedData;
				try {
					try {
						// An ArrayIndexOutOfBoundsException comes from splitting a Range header
						// that has no dash. The status is requested up to three times, one second
						// apart.
						rangeUploadedData = requestUploadStatus(fileToUpload, getLatestAccessToken());
					} catch (ArrayIndexOutOfBoundsException aExp1) {
						log("ArrayIndexOutOfBoundsException aExp1 ");
						Thread.sleep(1000);
						try {
							rangeUploadedData = requestUploadStatus(fileToUpload, getLatestAccessToken());
						} catch (ArrayIndexOutOfBoundsException aExp2) {
							log("ArrayIndexOutOfBoundsException aExp2 ");
							Thread.sleep(1000);
							rangeUploadedData = requestUploadStatus(fileToUpload, getLatestAccessToken());
						}
					}
				} catch (FileNotFoundException fnfExp) {
					// A FileNotFoundException is treated as an auth failure. Credentials are
					// rebuilt with a refresh and the status is asked once more. A second failure
					// reaches the outer catch.
					ExceptionManager.processCaughtException(uploadItem.applicationContext, fnfExp, "FileNotFoundException from requestUploadStatus Retrying after getting new Access Token -- getUniqueId : " + uploadItem.getUniqueId());
					reBuildGoogleCredential(false);
					rangeUploadedData = requestUploadStatus(fileToUpload, getLatestAccessToken());
				} catch (InterruptedException iExp) {
					log("InterruptedException iExp " + iExp);
					// If a retry sleep is interrupted, one more status request is made with no
					// wait.
					rangeUploadedData = requestUploadStatus(fileToUpload, getLatestAccessToken());
				}
				log("Upload Id : " + mUploadID + " --- rangeUploadedData : " + rangeUploadedData);
				// A finished session returns the file JSON instead of a byte offset, so the
				// presence of an "id" field means there is nothing left to send.
				if (rangeUploadedData.contains("\"id\":")) {
					resultJsonObject = new JSONObject(rangeUploadedData);
					log("Upload has already been completed");
				} else {
					// The status string is otherwise the last received byte index. For example, a
					// Range of bytes=0-599999 yields 599999, which parseLong turns into the resume
					// point.
					resultJsonObject = putFileWithUploadID(fileToUpload, getLatestAccessToken(), Long.parseLong(rangeUploadedData));
				}
				log("Upload rangeUploaded : " + rangeUploadedData);
				log("Upload Access Token available : " + (getLatestAccessToken() != null));
				log("doResumeUploading putFileWithUploadID Response : " + resultJsonObject);
				if (resultJsonObject.has("error")) {
					return resultJsonObject;
				} else {
					doTasksAfterFileUploaded(resultJsonObject);
				}
			} catch (Exception e) {
				// A repeated FileNotFoundException drops the session id. onPreExecute of the next
				// run then starts a new session from byte zero.
				if (e instanceof FileNotFoundException) {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "FileNotFoundException again from requestUploadStatus. New Access token also did not  work  getUniqueId : " + uploadItem.getUniqueId());
					mUploadID = null;
				}
				try {
					resultJsonObject.put("error", true);
					resultJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			GoogleDriveUploader.log("============= resumeUploading End =============");
			return resultJsonObject;
		}

		/**
		 * Returns the first non-trashed folder titled BriteLix, creating it when none exists.
		 * All uploads go into this folder.
		 */
		private com.google.api.services.drive.model.File getGoogleDriveFolderInstance() throws IOException {
			// Uses the Drive v2 title field. If several folders match, the first item in the
			// result is used.
			Drive.Files.List request = googleDriveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title = 'BriteLix'");
			FileList files = request.execute();
			com.google.api.services.drive.model.File driveParentFolder;
			if (files.getItems().size() > 0) {
				driveParentFolder = files.getItems().get(0);
			} else {
				com.google.api.services.drive.model.File driveParentFolderBody = new com.google.api.services.drive.model.File();
				driveParentFolderBody.setTitle("BriteLix");
				driveParentFolderBody.setMimeType("application/vnd.google-apps.folder");
				driveParentFolder = googleDriveService.files().insert(driveParentFolderBody).execute();
			}
			return driveParentFolder;
		}

		/**
		 * Grants anyone-with-link reader access. It then stores account details, and any failure
		 * there is ignored so the permission result alone decides success.
		 */
		private void insertPermissionToSetAsPublicWithLink(String googleDriveFileId) throws IOException, JSONException {
			Permission permission = new Permission();
			permission.setType("anyone");
			permission.setRole("reader");
			permission.setWithLink(true);

			Drive.Permissions.Insert permissionInsert = googleDriveService.permissions().insert(googleDriveFileId, permission);
			permissionInsert.execute();

			// Saving About parameters to SharedPrefs
			try {
				About about = googleDriveService.about().get().execute();
				BriteLixGlobals.saveGoogleDriveDetailsToSharedPrefs(uploadItem.applicationContext, about);
			} catch (Exception e) {
			}
		}

		/**
		 * Opens a new resumable session in the fixed-title folder and PUTs the whole file from
		 * byte zero. On success it runs the follow-up tasks. The icon is tried before the session
		 * is opened.
		 */
		private JSONObject doStartUploading() {
			GoogleDriveUploader.log("============= startUploading =============");
			JSONObject resultJsonObject = null;

			try {
				resultJsonObject = new JSONObject("{ \"error\": true, \"errorMessage\": \"Error in Network. Please check your internet connection.\"}");
				if (!isCustomIconUploadedToServer) {
					if (FileIconLoader.hasCustomIconForLocalFile(fileToUpload)) {
						Bitmap bitmap = FileIconLoader.getBitmapIcon(uploadItem.selectedItemInfo.selectedFile, uploadItem.applicationContext, true);
						if (bitmap == null && uploadItem.getItemType() == ItemType.VIDEO && uploadItem.videoThumbnailOptions != null) {
							bitmap = uploadItem.videoThumbnailOptions.getThumbnailAtPercent(50.0);
						}
						isCustomIconUploadedToServer = uploadCustomIconToServer(bitmap, 75);
					}
				}
				// Refreshes nothing here. The next getLatestAccessToken calls therefore hand out
				// the stored token for ten minutes.
				reBuildGoogleCredential(true);
				com.google.api.services.drive.model.File driveParentFolder = getGoogleDriveFolderInstance();
				mUploadID = getUploadID(fileToUpload, driveParentFolder.getId(), getLatestAccessToken());
				// Without a session the upload fails now, and the next run opens a new session.
				if (mUploadID.isEmpty()) {
					mUploadID = null;
					return resultJsonObject;
				}
				// The two-argument overload sends from offset 0, with no Content-Range header.
				resultJsonObject = putFileWithUploadID(fileToUpload, getLatestAccessToken());
				if (resultJsonObject.has("error")) {
					return resultJsonObject;
				} else {
					doTasksAfterFileUploaded(resultJsonObject);
				}
			} catch (Exception e) {
				try {
					resultJsonObject.put("error", true);
					resultJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			GoogleDriveUploader.log("============= startUploading End =============");
			return resultJsonObject;
		}

		/**
		 * Runs after Drive holds the file: share it, post completion, then send thumbnails. The
		 * two flags make it rerunnable on a later resume without repeating steps that already
		 * succeeded. A failure adds error keys to the caller's result object, which onPostExecute
		 * then treats as an interruption.
		 */
		private void doTasksAfterFileUploaded(JSONObject resultJsonObject) {
			try {
				String fileId = resultJsonObject.getString("id");
				if (!finishedSettingFileAsPublic) {
					insertPermissionToSetAsPublicWithLink(fileId);
					finishedSettingFileAsPublic = true;
				}

				if (!isEverythingCompleted) {
					// isEverythingCompleted is set only after the post returns. A failed post
					// leaves it false so a later run tries again.
					updateUploadProgressAsCompletedToServer(resultJsonObject);
					isEverythingCompleted = true;
				}
				uploadProgressThumbnailsToServerManuallyIfRequired();
			} catch (Exception e) {
				ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "doTasksAfterFileUploaded");
				try {
					resultJsonObject.put("error", true);
					resultJsonObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(e));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

		}

		/**
		 * For videos with thumbnails enabled, this fills up to five thumbnails after completion,
		 * counting those already sent during upload. For example, with three sent already, a
		 * success at 11 and one at 33 reach the cap, and 51, 71 and 91 are skipped.
		 */
		private void uploadProgressThumbnailsToServerManuallyIfRequired() {
			if (uploadItem.getItemType() == ItemType.VIDEO) {
				try {
					if (uploadItem.videoThumbnailOptions != null && uploadItem.videoThumbnailOptions.updateFrequencyDivisor != 0) {
						if (noOfTimesProgressThumbnailUploaded < 5 && uploadThumbnailToServerWIthProgress(11)) {
							noOfTimesProgressThumbnailUploaded++;
						}
						if (noOfTimesProgressThumbnailUploaded < 5 && uploadThumbnailToServerWIthProgress(33)) {
							noOfTimesProgressThumbnailUploaded++;
						}
						if (noOfTimesProgressThumbnailUploaded < 5 && uploadThumbnailToServerWIthProgress(51)) {
							noOfTimesProgressThumbnailUploaded++;
						}
						if (noOfTimesProgressThumbnailUploaded < 5 && uploadThumbnailToServerWIthProgress(71)) {
							noOfTimesProgressThumbnailUploaded++;
						}
						if (noOfTimesProgressThumbnailUploaded < 5 && uploadThumbnailToServerWIthProgress(91)) {
							noOfTimesProgressThumbnailUploaded++;
						}
					}
				} catch (Exception e) {
					GoogleDriveUploader.log("Error in doTasksAfterFileUploaded uploadThumbnailToServerWIthProgress Manually : " + e);
					e.printStackTrace();
				}
			}
		}

		/**
		 * Posts the bitmap as a multipart icon for the item's row. It returns true once any
		 * response body is read, whatever its status, and false for a null bitmap or any
		 * exception.
		 */
		private boolean uploadCustomIconToServer(Bitmap bitmap, int quality) {
			boolean isUploaded;
			if (bitmap == null) {
				isUploaded = false;
			} else {
				final String requestUrl = BriteLixAPI.UPLOAD_SHARED_ITEM_CUSTOM_ICON;
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httpPost = new HttpPost(requestUrl);
				log("uploadCustomIconToServer Url  : (" + uploadItem.rowId + "-" + uploadItem.uniqueId + ")  " + requestUrl);
				try {
					CustomMultiPartEntity.ProgressListener progressListener = new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

						}
					};
					CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// JPEG at the given quality when the file extension allows compression,
					// otherwise lossless PNG. The part is named icon.jpg either way.
					if (FileIconLoader.allowCompression(uploadItem.getFileExtension())) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
					}
					byte[] ba = byteArrayOutputStream.toByteArray();
					// Saves the bitmap to the local thumbnail cache before posting. A cache
					// failure is only logged and does not stop the upload.
					try {
						BriteLixFileSystem.saveSharedItemThumbnailToCache(uploadItem.applicationContext, uploadItem, bitmap);
					} catch (Exception ex) {
						log("========== Error saving image to SharedItemDetails External cache " + ex.getMessage());
						ex.printStackTrace();
					}
					multiPartEntity.addPart("file", new ByteArrayBody(ba, "icon.jpg"));
					multiPartEntity.addPart("fileName", new StringBody("icon.jpg", ContentType.TEXT_PLAIN));
					multiPartEntity.addPart("rowId", new StringBody("" + uploadItem.rowId, ContentType.TEXT_PLAIN));
					httpPost.setEntity(multiPartEntity);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String response = EntityUtils.toString(httpResponse.getEntity());
					log("uploadCustomIconToServer Done  : " + response);
					isUploaded = true;
				} catch (Exception e) {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "uploadCustomIconToServer");
					isUploaded = false;
				}
			}
			return isUploaded;
		}

		/**
		 * Posts the video frame at the given percent, tagged with that percent, the matching
		 * duration when it can be computed, and the item's row and unique ids. It returns false
		 * when no frame is available or the request throws.
		 */
		private boolean uploadThumbnailToServerWIthProgress(int progress) {
			final String requestUrl = BriteLixAPI.UPLOAD_THUMBNAIL_WITH_PROGRESS;
			Bitmap bitmap = uploadItem.videoThumbnailOptions.getThumbnailAtPercent(progress);
			boolean isUploaded;
			if (bitmap == null) {
				isUploaded = false;
			} else {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httpPost = new HttpPost(requestUrl);
				log("=== uploadThumbnailToServerWIthProgress Url  : (" + uploadItem.rowId + "-" + uploadItem.uniqueId + ")  " + requestUrl);
				try {
					CustomMultiPartEntity.ProgressListener progressListener = new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

						}
					};
					CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					int quality = 60;
					// Resized before encoding at a fixed quality of 60.
					bitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, null);
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
					byte[] ba = byteArrayOutputStream.toByteArray();
					multiPartEntity.addPart("file", new ByteArrayBody(ba, "thumb_" + progress + ".jpg"));
					multiPartEntity.addPart("fileName", new StringBody("thumb_" + progress + ".jpg", ContentType.TEXT_PLAIN));
					multiPartEntity.addPart("progress", new StringBody(progress + "", ContentType.TEXT_PLAIN));
					// The duration part is optional. It is left out when computing it throws.
					try {
						int duration = uploadItem.videoThumbnailOptions.getDurationOfPercentInSeconds(progress);
						multiPartEntity.addPart("durationInSeconds", new StringBody(duration + "", ContentType.TEXT_PLAIN));
					} catch (Exception e) {
					}
					multiPartEntity.addPart("sharedItemRowId", new StringBody("" + uploadItem.rowId, ContentType.TEXT_PLAIN));
					multiPartEntity.addPart("sharedItemUniqueId", new StringBody("" + uploadItem.getUniqueId(), ContentType.TEXT_PLAIN));
					httpPost.setEntity(multiPartEntity);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String response = EntityUtils.toString(httpResponse.getEntity());
					log("=== uploadThumbnailToServerWIthProgress[ q: " + quality + ", p : " + progress + "]  Done  : " + response);
					isUploaded = true;
				} catch (Exception e) {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "uploadThumbnailToServerWIthProgress");
					isUploaded = false;
				}
			}
			return isUploaded;
		}

		private String updateUploadProgressAsCompletedToServer(com.google.api.services.drive.model.File googleDriveFile) throws Exception {
			return updateUploadProgressAsCompletedToServer(googleDriveFile.getId(), googleDriveFile.getWebContentLink());
		}

		/**
		 * Both id and webContentLink must be present in the Drive response, or getString throws
		 * JSONException, which doTasksAfterFileUploaded records as an error.
		 */
		private String updateUploadProgressAsCompletedToServer(JSONObject uploadedFileInfo) throws Exception {
			String id = uploadedFileInfo.getString("id");
			String webContentLink = uploadedFileInfo.getString("webContentLink");
			return updateUploadProgressAsCompletedToServer(id, webContentLink);
		}
		/**
		 * Sends the Drive id, the download link and the item's expiry in hours, wrapped as
		 * {"config": {...}} in a form field named source. It returns the raw response body, and
		 * network failures propagate.
		 */
		private String updateUploadProgressAsCompletedToServer(String googleDriveFileId, String googleDriveDownloadLink) throws JSONException, IOException {
			final String updateProgressRequestURL = BriteLixAPI.UPDATE_UPLOADING_PROGRESS_AS_COMPLETED;

			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost updateProgressPost = new HttpPost(updateProgressRequestURL);

			GoogleDriveUploader.log("updateUploadProgressAsCompletedToServer : URL=>" + updateProgressRequestURL + " : " + googleDriveDownloadLink);
			JSONObject config = new JSONObject();
			config.put("uniqueId", uploadItem.uniqueId);
			config.put("googleDriveFileId", googleDriveFileId);
			config.put("googleDriveDownloadLink", googleDriveDownloadLink);
			config.put("noOfHoursForExpiry", uploadItem.expiryType.getValueInHours());

			JSONObject data = new JSONObject();
			data.put("config", config);

			List<NameValuePair> formData = new ArrayList<NameValuePair>();
			formData.add(new BasicNameValuePair("source", data.toString()));
			updateProgressPost.setEntity(new UrlEncodedFormEntity(formData));

			HttpResponse response = httpClient.execute(updateProgressPost);
			return EntityUtils.toString(response.getEntity());
		}

		/**
		 * Like the completion post, but it adds progress, speed and remaining bytes. It never
		 * throws: on failure it returns an error JSON string with the exception text quoted.
		 */
		private String updateUploadProgressToServer(int newProgress) {
			final String updateProgressRequestURL = BriteLixAPI.UPDATE_UPLOADING_PROGRESS;
			String s;
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost updateProgressPost = new HttpPost(updateProgressRequestURL);

			GoogleDriveUploader.log("updateUploadProgressToServer: URL=>" + updateProgressRequestURL);
			try {
				JSONObject config = new JSONObject();
				config.put("uniqueId", uploadItem.uniqueId);
				config.put("progress", "" + newProgress);
				config.put("uploadSpeedInBytesPerSecond", currentUploadSpeedInBytesPerSecond);
				config.put("remainingNoOfBytesToUpload", remainingNoOfBytesToUpload);
				JSONObject data = new JSONObject();
				data.put("config", config);
				List<NameValuePair> formData = new ArrayList<NameValuePair>();
				formData.add(new BasicNameValuePair("source", data.toString()));

				updateProgressPost.setEntity(new UrlEncodedFormEntity(formData));

				HttpResponse response = httpClient.execute(updateProgressPost);
				s = EntityUtils.toString(response.getEntity());

			} catch (Exception exp) {
				log("Error in UpdateUploadProgressToServer" + exp.getMessage());
				// JSONObject.quote escapes the exception text so the returned string stays valid
				// JSON.
				s = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(exp.toString()) + " }";
			}
			return s;

		}

		/**
		 * Opens a Drive v2 resumable session with a POST of JSON metadata (title and parent
		 * folder). The size and media type go in the X-Upload headers. It returns the upload_id
		 * parsed from the Location header, or an empty string after any failure.
		 */
		private String getUploadID(File fileContent, String googleDriveFolderId, String token) {
			String upload_id = "";
			String fileName = uploadItem.getDisplayFileName();
			// The declared length must match the bytes later sent, because the PUT states the same
			// file size in Content-Length or Content-Range.
			String contentLength = String.valueOf(BriteLixGlobals.getFileSizeInBytes(fileContent));
			String mimeType = BriteLixGlobals.getMimeType(BriteLixGlobals.getFileExtension(fileName));

			try {
				String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable";
				URL obj = new URL(url);
				HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
				// optional default is GET
				con.setRequestMethod("POST");
				// add request header
				con.setRequestProperty("Authorization", "Bearer " + token);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				con.setRequestProperty("X-Upload-Content-Type", mimeType);
				con.setRequestProperty("X-Upload-Content-Length", contentLength);

				JSONObject jobj = new JSONObject();
				jobj.put("title", fileName);
				JSONArray jParentArr = new JSONArray();
				JSONObject jParent = new JSONObject();
				jParent.put("id", googleDriveFolderId);
				jParentArr.put(0, jParent);
				jobj.put("parents", jParentArr);
				byte[] postData = jobj.toString().getBytes();

				con.setDoOutput(true);

				// Send post request
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(postData);
				wr.flush();
				wr.close();

				int responseCode = con.getResponseCode();

				// The id is the text after "upload_id" with "=" removed. For example, a Location
				// ending in &upload_id=XYZ yields XYZ.
				String location = con.getHeaderField("Location");
				if (location.contains("upload_id")) {
					upload_id = location.split("upload_id")[1].replace("=", "");
				}

				log("[sendResumableHttpRequest] Response Code : " + responseCode);
				log("[sendResumableHttpRequest] Response Location : " + location);
				log("[sendResumableHttpRequest] Response uploadID : " + upload_id);

				// The body is read fully and then discarded. Only the header carries the session
				// id.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

			} catch (Exception e) {
				log("Error in getting upload_id : " + e.toString());
				e.printStackTrace();
			}
			log("[sendResumableHttpRequest] Done --- " + upload_id);
			return upload_id;
		}

		/**
		 * Starts a session's transfer from byte zero.
		 */
		private JSONObject putFileWithUploadID(File fileContent, String token) {
			return putFileWithUploadID(fileContent, token, 0);
		}

		/**
		 * PUTs the file's bytes to the current session, starting at a chunk boundary at or below
		 * rangeUploaded, and publishes progress, speed and side uploads along the way. It returns
		 * Drive's file JSON on success, or an error object. The catch records whether the failure
		 * came from a pause or a cancel.
		 */
		private JSONObject putFileWithUploadID(File fileContent, String token, long rangeUploaded) {

			log("[putFileWithUploadID] +++");
			JSONObject resultJsonObject = new JSONObject();
			String errorMessage = null;
			long totalBytesFromDataInputStream = 0;
			String fileName = uploadItem.getDisplayFileName();
			long contentLength = BriteLixGlobals.getFileSizeInBytes(fileContent);
			String mimeType = BriteLixGlobals.getMimeType(BriteLixGlobals.getFileExtension(fileName));
			long lastAmountOfBytesSentForSpeedCalculation = 0;
			log("[putFileWithUploadID] fileName : " + fileName);
			log("[putFileWithUploadID] contentLength : " + contentLength);
			log("[putFileWithUploadID] mimeType : " + mimeType);
			Date lastChunkSentAt = new Date();
			// Closed on every path, below the catch.
			DataOutputStream wr = null;
			DataInputStream inputStream = null;

			try {
				resultJsonObject = new JSONObject("{ \"error\": true, \"errorMessage\": \"Error in network connection\"}");

				String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + mUploadID;
				URL obj = new URL(url);
				// Stored in the outer field so pauseUploading and cancelUploading can disconnect
				// it from another thread.
				httpsURLConnectionToGoogleDrive = (HttpsURLConnection) obj.openConnection();
				// optional default is GET
				httpsURLConnectionToGoogleDrive.setRequestMethod("PUT");
				// add request header
				httpsURLConnectionToGoogleDrive.setRequestProperty("Authorization", "Bearer " + token);
				httpsURLConnectionToGoogleDrive.setRequestProperty("Content-Type", mimeType);
				httpsURLConnectionToGoogleDrive.setConnectTimeout(CONNECTION_TIMEOUT);
				httpsURLConnectionToGoogleDrive.setReadTimeout(CONNECTION_TIMEOUT);

				int chunkSizeToUpload = uploadItem.getChunkSizeToUpload();
				log("[putFileWithUploadID] chunkSizeToUpload : " + chunkSizeToUpload / 1024);
				// Streaming mode sends the body in chunks of this size instead of buffering the
				// whole file in memory. The read buffer below uses the same size.
				httpsURLConnectionToGoogleDrive.setChunkedStreamingMode(chunkSizeToUpload);

				long bytesToSkip = 0;
				long rangeConsideredAsUploaded = 0;
				long remainContentLength = 0;
				if (rangeUploaded == 0) {
					remainContentLength = contentLength;
					httpsURLConnectionToGoogleDrive.setRequestProperty("Content-Length", String.valueOf(contentLength));
				} else {
					// Resumes at a whole-chunk boundary at or below the reported index. With
					// 262144-byte chunks and rangeUploaded 600000 there are 2 chunks, so 524288
					// bytes are skipped and Content-Range reads bytes 524288-(len-1)/len. Below
					// one chunk, for example 100000, there are 0 chunks, nothing is skipped, and
					// the range starts at 0 with length len.
					long noOfChunksSent = rangeUploaded / chunkSizeToUpload;
					rangeConsideredAsUploaded = (chunkSizeToUpload * noOfChunksSent) - 1;
					remainContentLength = contentLength - rangeConsideredAsUploaded - 1; // -1 because rangeConsideredAsUploaded starts with 0
					bytesToSkip = rangeConsideredAsUploaded + 1;

					httpsURLConnectionToGoogleDrive.setRequestProperty("Content-Length", remainContentLength + "");
					String contentRange = "bytes " + (rangeConsideredAsUploaded + 1) + "-" + (contentLength - 1) + "/" + contentLength;
					httpsURLConnectionToGoogleDrive.setRequestProperty("Content-Range", contentRange);

					log("=============== Resume Calculation ===============");
					log("[putFileWithUploadID] rangeUploaded : " + rangeUploaded);
					log("[putFileWithUploadID] noOfChunksSent : " + noOfChunksSent);
					log("[putFileWithUploadID] remainContentLength : " + remainContentLength);
					log("[putFileWithUploadID] bytesToSkip : " + bytesToSkip);
					log("[putFileWithUploadID] Content-Length : " + String.valueOf(remainContentLength));
					log("[putFileWithUploadID] Content-Range : " + contentRange);
					log("=============== End Of Resume Calculation ===============");
				}
				// Set before the first write so the time-remaining text and progress posts have a
				// value from the start of sending.
				remainingNoOfBytesToUpload = remainContentLength;
				httpsURLConnectionToGoogleDrive.setDoOutput(true);
				wr = new DataOutputStream(httpsURLConnectionToGoogleDrive.getOutputStream());
				inputStream = new DataInputStream(new FileInputStream(fileContent));
				int newProgressPercentage = 0;
				int currentProgressPercentage = 0;
				byte[] bufferOut = new byte[chunkSizeToUpload];
				int bytes = 0;
				while ((bytes = inputStream.read(bufferOut)) != -1) {

					// Skipped reads are not written. Their lengths are subtracted until the resume
					// offset is reached.
					if (bytesToSkip > 0) {
						// Dont upload small part file already uploaded
						log("[putFileWithUploadID] Skipping : " + bytes);
						bytesToSkip -= bytes;
						log("[putFileWithUploadID] Skipping ratio : " + bytes + " / " + bytesToSkip);
						if (bytesToSkip <= 0) {
							log("=============== This line should not be reached ===============");
							log("[putFileWithUploadID] bytes : " + bytes);
							log("[putFileWithUploadID] bytesToSkip : " + bytesToSkip);
							log("[putFileWithUploadID] newProgressPercentage : " + newProgressPercentage);
							log("[putFileWithUploadID] bytesToSkip : " + bytesToSkip);
							log("[putFileWithUploadID] totalBytesFromDataInputStream : " + totalBytesFromDataInputStream);
							log("=============== End Of This line should not be reached ===============");
						}
						continue;
					}
					// A short read, normally the last one, is copied to an exact-length array and
					// written with its true length.
					if (bytes != chunkSizeToUpload) {
						log("[putFileWithUploadID] bytes != chunkSizeToUpload  : " + bytes + " !+ " + chunkSizeToUpload);
						byte[] lastContentPart = new byte[bytes];
						for (int i = 0; i < bytes; i++) {
							lastContentPart[i] = bufferOut[i];
						}
						wr.write(lastContentPart, 0, bytes);
					} else {
						wr.write(bufferOut, 0, bytes);
					}
					totalBytesFromDataInputStream += bytes;
					log("[putFileWithUploadID] written  : " + totalBytesFromDataInputStream + " / " + contentLength + " -- " + remainContentLength);
					// Speed monitor
					lastAmountOfBytesSentForSpeedCalculation += bytes;

					// Percent of the whole file, counting bytes sent by earlier runs. For example,
					// 262144 sent after a resume point of 524287 in a 1,048,576-byte file gives
					// 75.
					newProgressPercentage = new Double(100.0 * (totalBytesFromDataInputStream + rangeConsideredAsUploaded) / contentLength).intValue();
					remainingNoOfBytesToUpload = remainContentLength - totalBytesFromDataInputStream;
					if (currentProgressPercentage != newProgressPercentage) {
						// Speed is the bytes sent since the last sample divided by whole elapsed
						// seconds. For example, 750,000 bytes over 3 s gives 250,000. Under one
						// second there is no new sample and the bytes keep accumulating.
						long noOfSeconds = (new Date().getTime() - lastChunkSentAt.getTime()) / 1000;
						if (noOfSeconds > 0) {
							currentUploadSpeedInBytesPerSecond = (double) (lastAmountOfBytesSentForSpeedCalculation / noOfSeconds);
							lastAmountOfBytesSentForSpeedCalculation = 0;
							lastChunkSentAt = new Date();
						}
						// Speed monitor
						currentProgressPercentage = newProgressPercentage;

						publishProgress(newProgressPercentage);

						if (updateFrequencyDivisor != 0) {
							// Posts when progress sits just past a multiple of the divisor and at
							// least 7 points after the last post. For example, with a divisor of
							// 25 and the last post at 0, a post happens at 25 (25 % 25 is 0 and 25
							// - 0 is 25). The next comes at 50 or a little after.
							if ((currentProgressPercentage % updateFrequencyDivisor) < 7 && (currentProgressPercentage - lastUpdatedToErpAtProgress) > 6) {
								lastUpdatedToErpAtProgress = currentProgressPercentage;
								GoogleDriveUploader.log("updateUploadProgressToServer Drive Response: " + updateUploadProgressToServer(currentProgressPercentage));
							}

							// Uses the same window-and-gap rule with the thumbnail divisor. The
							// marker moves only when the thumbnail upload succeeds, so a failed
							// one is retried at the next percent change inside the window.
							if (uploadItem.videoThumbnailOptions != null && uploadItem.videoThumbnailOptions.updateFrequencyDivisor != 0 && (currentProgressPercentage % uploadItem.videoThumbnailOptions.updateFrequencyDivisor) < 7 && (currentProgressPercentage - lastProgressThumbnailUploadedToErpAtProgress) > 6) {
								if (uploadThumbnailToServerWIthProgress(currentProgressPercentage)) {
									noOfTimesProgressThumbnailUploaded++;
									lastProgressThumbnailUploadedToErpAtProgress = currentProgressPercentage;
								}
							}
							// Retries the icon at each percent change until one post succeeds,
							// using the same fallback order as the small-file path.
							if (!isCustomIconUploadedToServer) {
								if (FileIconLoader.hasCustomIconForLocalFile(fileToUpload)) {
									Bitmap bitmap = FileIconLoader.getBitmapIcon(uploadItem.selectedItemInfo.selectedFile, uploadItem.applicationContext, true);
									if (bitmap == null && uploadItem.getItemType() == ItemType.VIDEO && uploadItem.videoThumbnailOptions != null) {
										bitmap = uploadItem.videoThumbnailOptions.getThumbnailAtPercent(50.0);
									}
									if (bitmap == null) {
										bitmap = uploadItem.selectedItemInfo.icon;
									}
									isCustomIconUploadedToServer = uploadCustomIconToServer(bitmap, 75);
								}
							}
						}
					}

					// Sleep to give way to other threads
					if (BriteLixGlobals.isInitiateUploadingTaskInProgress) {
						try {
							final long INITIATE_UPLOADING_TASK_SLEEP_TIMEOUT = 3 * 1000;
							Thread.sleep(INITIATE_UPLOADING_TASK_SLEEP_TIMEOUT);
						} catch (Exception e) {
							log("[putFileWithUploadID] error in INITIATE_UPLOADING_TASK_SLEEP_TIMEOUT  sleeping for " + uploadItem.getDisplayFileName());
							e.printStackTrace();
						}
					}
					// After the fixed 3 s wait, which applies while the global initiate-upload
					// flag is set, each chunk may wait again for a time given by the globals
					// helper. This throttles this transfer so other requests get through.
					long timeToSleepInMilliSecondsToAllowOtherUploadingToGoThrough = BriteLixGlobals.getTimeToSleepToAllowOtherRequestsToGoThrough();
					log("[putFileWithUploadID] sleeping for " + timeToSleepInMilliSecondsToAllowOtherUploadingToGoThrough + " : " + uploadItem.getDisplayFileName());
					if (timeToSleepInMilliSecondsToAllowOtherUploadingToGoThrough > 0) {
						try {
							Thread.sleep(timeToSleepInMilliSecondsToAllowOtherUploadingToGoThrough);
						} catch (Exception e) {
							log("[putFileWithUploadID] error in sleeping for " + uploadItem.getDisplayFileName());
							e.printStackTrace();
						}
					}
				}
				log("[putFileWithUploadID] totalBytesFromDataInputStream:" + totalBytesFromDataInputStream);
				wr.flush();
				wr.close();

				// Reading the response code completes the request. Drive answers only after the
				// final byte arrives.
				int responseCode = httpsURLConnectionToGoogleDrive.getResponseCode();
				log("[putFileWithUploadID] Response Code : " + responseCode);

				BufferedReader in = new BufferedReader(new InputStreamReader(httpsURLConnectionToGoogleDrive.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				// A parse here means Drive returned the file resource. Marking the file completed
				// stops a later pauseUploading from acting.
				resultJsonObject = new JSONObject(response.toString());
				isUploadingFileCompleted = true;
				isInterrupted = false;
				mLastUploadBytes = 0;

				log("[putFileWithUploadID] isUploadCompleted:" + isUploadingFileCompleted);
				log("[putFileWithUploadID] isInterrupted:" + isInterrupted);
			} catch (Exception e) {
				// A cancel takes priority over a pause. Each consumes its in-progress flag so that
				// onPostExecute sees only the final state. Other failures are reported to the
				// exception manager.
				if (isCancelling) {
					isInterrupted = true;
					isCancelling = false;
					isCancelled = true;
				} else if (isPausing) {
					isInterrupted = true;
					isPausing = false;
					isPaused = true;
				} else {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "During Resumable Upload - totalBytesFromDataInputStream - " + totalBytesFromDataInputStream + " : " + uploadItem.getUniqueId());
				}
				errorMessage = ExceptionManager.getFriendlyErrorMessageFromException(e);
				// Every failure leaves the upload interrupted, so onPostExecute routes it to
				// paused, cancelled or interrupted. mUploadID is kept for a resume.
				isInterrupted = true;
			}
			// Runs on success and failure alike. Nulling the field stops later pause or cancel
			// calls from disconnecting a finished connection.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(wr);
			httpsURLConnectionToGoogleDrive = null;
			if (errorMessage != null) {
				try {
					resultJsonObject.put("error", true);
					resultJsonObject.put("errorMessage", errorMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			log("[putFileWithUploadID] isInterrupted:" + isInterrupted);
			log("[putFileWithUploadID] totalBytesFromDataInputStream:" + totalBytesFromDataInputStream);
			log("[putFileWithUploadID] --- Done ");
			return resultJsonObject;
		}

		// Resumable Code
		private String requestUploadStatus(File fileContent, String token) throws Exception {
			// Returns "0" unless Drive reports a Range. A 200 or 201 status replaces the result
			// with the response body, which is the finished file JSON.
			String range_so_far = "0";
			String contentLength = String.valueOf(BriteLixGlobals.getFileSizeInBytes(fileContent));
			int responseCode = 0;
			log("[requestUploadStatus] contentLength : " + contentLength);
			String rangeHeader = "";

			try {

				String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + mUploadID;
				URL obj = new URL(url);
				HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
				// optional default is GET
				con.setRequestMethod("PUT");
				// add request header
				con.setRequestProperty("Authorization", "Bearer " + token);
				con.setRequestProperty("Content-Length", "0");
				con.setRequestProperty("Content-Range", "bytes */" + contentLength);

				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.flush();
				wr.close();

				responseCode = con.getResponseCode();
				log("[requestUploadStatus] Response Code : " + responseCode);
				rangeHeader = con.getHeaderField("Range");
				log("[requestUploadStatus] Response rangeHeader : " + rangeHeader);
				if (rangeHeader != null && rangeHeader.length() > 0) {
					// Keeps the text after the first dash. For example, bytes=0-524287 gives
					// 524287. A header with no dash throws ArrayIndexOutOfBoundsException, and the
					// caller retries on that.
					range_so_far = rangeHeader.split("-")[1];
				}

				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				if (responseCode == 200 || responseCode == 201) {
					range_so_far = response.toString();
				}
				log("[requestUploadStatus] Response range_so_far : " + range_so_far);
				log("[requestUploadStatus] Response  : " + response);
				in.close();

			} catch (Exception e) {
				// FileNotFoundException is rethrown without reporting, because doResumeUploading
				// handles it by refreshing the token. Every exception is rethrown.
				if (!(e instanceof FileNotFoundException)) {
					ExceptionManager.processCaughtException(uploadItem.applicationContext, e, "Exception inside requestUploadStatus -- responseCode " + responseCode + "  ,, rangeHeader -- " + rangeHeader);
				}
				throw e;
			}
			log("[requestUploadStatus] --- Done " + range_so_far);
			return range_so_far;
		}

	}

	/**
	 * Set only after a resumable PUT returns a parsed response, and reset by onPreExecute.
	 * pauseUploading checks it to ignore pauses once the bytes are all sent.
	 */
	private boolean isUploadingFileCompleted = false;
	/**
	 * Set by doInBackground before either path runs. Pause, cancel and onPostExecute read it to
	 * choose how to act.
	 */
	public boolean isDoingResumableUpload = false;
	private InputStreamContent mediaContentToUpload = null;
	private HttpsURLConnection httpsURLConnectionToGoogleDrive = null;
	/**
	 * -1 until putFileWithUploadID computes the bytes left. It is also posted with progress
	 * updates.
	 */
	private long remainingNoOfBytesToUpload = -1;

	/**
	 * Every message goes through the shared global logger under this class's tag.
	 */
	private static void log(String data) {
		BriteLixGlobals.log("GoogleDriveUploader", data);
	}

}
