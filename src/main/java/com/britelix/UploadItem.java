/*
 * Represents one file shared by upload and drives it through its lifecycle. A background POST to
 * BriteLixAPI.INITIATE_UPLOADING_TASK registers the file and returns its unique id, row id,
 * sharing URL and Google tokens. startUploading then hands the file to a GoogleDriveUploader,
 * whose callbacks move uploadingStatus through the setAs* methods. Each status change rebuilds or
 * cancels this item's notification and is broadcast to MainActivity through BriteLixGlobals, which
 * also keeps the lists of ongoing and live items. toJsonObject and from convert the item to and
 * from a JSON record, and a restored record carries the stored resumable upload id back to the
 * uploader.
 */
package com.britelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity comes from uniqueId, which stays empty until the initiate request succeeds or a record
 * is restored. Most progress and status methods assume applicationContext is set, because they
 * post notifications and broadcasts with it.
 */
public class UploadItem implements BriteLixSharedItem {
    public File fileToUpload;
    public SelectedItemInfo selectedItemInfo;
    public String sharingUrl ;
    public String displayFileName;
    public String fileName;
    /**
     * Computed once in the constructor from the local file; it decides whether getThumbnailUrl
     * builds a URL and whether toJsonObject writes "thumbnailUrl".
     */
    private boolean hasCustomIconForLocalFile;
    public GoogleDriveUploader googleDriveUploader = null;
    public VideoThumbnailOptions videoThumbnailOptions;
    public Context applicationContext;
    /**
     * Empty until the server assigns it in initiateUploadingToServerTaskDone or from() restores
     * it; equals, broadcasts, notification extras and persistence all key on this value.
     */
    public String uniqueId = "";
    public long fileSizeInBytes;
    public int rowId;
    public Date uploadStartedAt;
    public Date uploadFinishedAt;
    public Date uploadExpiringAt;
    public CloudStorageService cloudStorageService;
    public SharedItemDetails.SharedItemDetailsStatus status;
    /**
     * Cached icon filled by the first getIconBitmap call that yields a non-null bitmap.
     */
    private Bitmap iconBitmap;
    public SharedItemExpiryType expiryType;
    public static final String HIDE_UPLOAD_ITEM_ON_GOING_NOTIFICATION = "HIDE_UPLOAD_ITEM_ON_GOING_NOTIFICATION";
    public static final String OPTIONS_FROM_NOTIFICATION = "OPTIONS_FROM_NOTIFICATION";
    /**
     * When true, updateNotificationContent cancels the ongoing uploading notification instead of
     * posting it, while paused and interrupted notifications are still shown.
     */
    public boolean isOngoingNotificationHided = false;

    /**
     * Together with AUTOMATIC_RETRY_DELAY_IN_MILLISECONDS, this allows at most three automatic
     * restarts, each 15 seconds after an interruption; the counter is never reset after the
     * constructor, so the limit covers the item's lifetime.
     */
    public static final int AUTOMATIC_RETRY_ERROR_COUNT_LIMIT = 3;
    private int automaticRetryErrorCount = 0;
    public static final int AUTOMATIC_RETRY_DELAY_IN_MILLISECONDS = 15 * 1000;
    public static final String RETRY_UPLOAD_FROM_NOTIFICATION = "RETRY_UPLOAD_FROM_NOTIFICATION";
    public static final String CANCEL_UPLOAD_FROM_NOTIFICATION = "CANCEL_UPLOAD_FROM_NOTIFICATION";
    /**
     * Percentage from 0 to 100, passed to setProgress with a maximum of 100 and persisted only
     * when non-zero.
     */
    private int currentUploadProgress;
    /**
     * Random value chosen per item, used as the notification id and as the request code of this
     * item's Options and Hide pending intents.
     */
    private int notificationId;
    /**
     * The JSON record this item was restored from; it stays null for items made by the
     * constructor. uploadFileToGoogleDrive reads "resumableUploadId" from it.
     */
    private JSONObject baseJsonObject = null;
    /**
     * The server's "result" object. It supplies uniqueId, rowId, sharingUrl, the "google" token
     * object and an optional "chunkSizeToUpload".
     */
    private JSONObject initiateUploadingTaskResult = null;
    /**
     * The lifecycle runs NEW, then INITIATED once the server accepts the file, then
     * UPLOADING_TO_CLOUD_STORAGE_SERVICE. From there it goes to PAUSED, INTERRUPTED, CANCELLED or
     * COMPLETED. PAUSED and INTERRUPTED can return to uploading.
     */
    public enum UploadItemStatus{
        NEW, INITIATED, UPLOADING_TO_CLOUD_STORAGE_SERVICE, PAUSED, INTERRUPTED, CANCELLED, COMPLETED;

        /**
         * Each case returns the same text as name(), so this string round-trips through
         * fromString; toJsonObject stores it and from() reads it back.
         */
        public String toString() {
            String returnValue = name();

            switch (this){
                case NEW:
                    returnValue = "NEW";
                    break;
                case INITIATED:
                    returnValue = "INITIATED";
                    break;
                case UPLOADING_TO_CLOUD_STORAGE_SERVICE:
                    returnValue = "UPLOADING_TO_CLOUD_STORAGE_SERVICE";
                    break;
                case PAUSED:
                    returnValue = "PAUSED";
                    break;
                case INTERRUPTED:
                    returnValue = "INTERRUPTED";
                    break;
                case CANCELLED:
                    returnValue = "CANCELLED";
                    break;
                case COMPLETED:
                    returnValue = "COMPLETED";
                    break;
                default:
                    BriteLixGlobals.log("Must check to String not implemented");
                    break;
            }
            return returnValue;
        }

        /**
         * Inverse of toString. An unknown string is logged and yields null, which from() then
         * stores as uploadingStatus.
         */
        public static UploadItemStatus fromString(String str){
            UploadItemStatus uploadItemStatus = null;
            BriteLixGlobals.log("UploadItemStatus fromString : " + str);
            switch (str) {
                case "NEW":
                    uploadItemStatus = NEW;
                    break;
                case "INITIATED":
                    uploadItemStatus = INITIATED;
                    break;
                case "UPLOADING_TO_CLOUD_STORAGE_SERVICE":
                    uploadItemStatus = UPLOADING_TO_CLOUD_STORAGE_SERVICE;
                    break;
                case "PAUSED":
                    uploadItemStatus = PAUSED;
                    break;
                case "INTERRUPTED":
                    uploadItemStatus = INTERRUPTED;
                    break;
                case "CANCELLED":
                    uploadItemStatus = CANCELLED;
                    break;
                case "COMPLETED":
                    uploadItemStatus = COMPLETED;
                    break;
                default:
                    BriteLixGlobals.log("UploadItemStatus must not be reached fromString : " + str);
                    break;
            }

            return uploadItemStatus;
        }

        /**
         * Only INITIATED ("STARTING") and UPLOADING_TO_CLOUD_STORAGE_SERVICE ("UPLOADING") are
         * renamed; every other status shows its constant name.
         */
        public String getFriendlyName() {
            String returnValue = toString();
            switch (this){
                case INITIATED:
                    returnValue = "STARTING";
                    break;
                case UPLOADING_TO_CLOUD_STORAGE_SERVICE:
                    returnValue = "UPLOADING";
                    break;

            }

            return returnValue;
        }
    }

    /**
     * Callbacks the creator of the item gets once the initiate request returns; which one runs is
     * decided in initiateUploadingToServerTaskDone.
     */
    public interface UploadItemInteractionListener{
        void onInitiateUploadingToServerTaskDone(JSONObject jsonObject);
        void onInitiateUploadingToServerTaskError(JSONObject jsonObject);
    }

    public UploadItemStatus uploadingStatus;
    /**
     * Null for items rebuilt by from(), so only items made with a listener can report the initiate
     * result.
     */
    UploadItemInteractionListener parentListener = null;

    /**
     * Rebuilds an item from a record written by toJsonObject. The constructor runs first and sets
     * fresh defaults, such as a new notification id, the currently selected storage service and
     * status NEW. The stored fields present in the record then overwrite them.
     */
    public static UploadItem from(Context c, JSONObject jsonObject) throws JSONException{
        SelectedItemInfo selectedItemInfo = SelectedItemInfo.from(c, jsonObject);
        UploadItem u = new UploadItem(selectedItemInfo, c, null);
        u.baseJsonObject = jsonObject;
        // "uploadingStatus" is required; getString throws JSONException when it is missing, and
        // that exception reaches the caller.
        u.uploadingStatus = UploadItemStatus.fromString(jsonObject.getString("uploadingStatus"));

        // Dates are stored as epoch milliseconds, the values toJsonObject writes with getTime().
        if(jsonObject.has("uploadStartedAt")){
            Timestamp ts = new Timestamp(jsonObject.getLong("uploadStartedAt"));
            u.uploadStartedAt = new Date(ts.getTime());
        }

        if(jsonObject.has("uploadFinishedAt")){
            Timestamp ts = new Timestamp(jsonObject.getLong("uploadFinishedAt"));
            u.uploadFinishedAt = new Date(ts.getTime());
        }

        if(jsonObject.has("uploadExpiringAt")){
            Timestamp ts = new Timestamp(jsonObject.getLong("uploadExpiringAt"));
            u.uploadExpiringAt = new Date(ts.getTime());
        }

        if(jsonObject.has("initiateUploadingTaskResult")){
            u.initiateUploadingTaskResult = jsonObject.getJSONObject("initiateUploadingTaskResult");
        }

        if(jsonObject.has("sharingUrl")){
            u.sharingUrl = jsonObject.getString("sharingUrl");
        }

        if(jsonObject.has("uploadingFailedErrorMessage")){
            u.uploadingFailedErrorMessage = jsonObject.getString("uploadingFailedErrorMessage");
        }

        if(jsonObject.has("uniqueId")){
            u.uniqueId = jsonObject.getString("uniqueId");
        }

        // A missing key leaves progress at 0, matching toJsonObject, which omits the key when
        // progress is 0.
        if(jsonObject.has("currentUploadProgress")){
            u.currentUploadProgress = jsonObject.getInt("currentUploadProgress");
        }

        if(jsonObject.has("rowId")){
            u.rowId = jsonObject.getInt("rowId");
        }

        if(jsonObject.has("status")){
            u.status = SharedItemDetails.SharedItemDetailsStatus.from(jsonObject.getString("status"));
        }
        return u;
    }

    /**
     * The selected file must be non-null, because its name, size, icon options and path are read
     * here at once.
     */
    public UploadItem(SelectedItemInfo selectedItemInfoToUse, Context c, UploadItemInteractionListener parentListener){
        displayFileName = selectedItemInfoToUse.getDisplayFileName();
        fileToUpload = selectedItemInfoToUse.selectedFile;
        applicationContext = c;
        fileSizeInBytes = BriteLixGlobals.getFileSizeInBytes(fileToUpload);
        fileName = fileToUpload.getName();
        this.parentListener = parentListener;
        hasCustomIconForLocalFile = FileIconLoader.hasCustomIconForLocalFile(fileToUpload);
        videoThumbnailOptions = FileIconLoader.getVideoThumbnailOptions(fileToUpload);
        selectedItemInfo = selectedItemInfoToUse;
        Random random = new Random();
        // nextInt(100000) returns 0 to 99999, so the id lies between 10 and 100009 and is never 0,
        // the request code used by the content-tap intent.
        notificationId = random.nextInt(100000) + 10;
        isOngoingNotificationHided = false;
        cloudStorageService = CloudStorageService.getSelectedStorageService();
        // Uses the expiry chosen for the selection and falls back to the global default when none
        // was set.
        if(selectedItemInfoToUse.expiryType != null){
            expiryType = selectedItemInfoToUse.expiryType;
        }else{
            expiryType = SharedItemExpiryType.getDefaultExpiryType();
        }
        uploadingStatus = UploadItemStatus.NEW;
        automaticRetryErrorCount = 0;
    }

    public int getUploadingProgress(){
        return currentUploadProgress;
    }


    public ItemType getItemType(){
        return selectedItemInfo.selectedItemType;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    /**
     * getFileSizeInBytes() / 1024 is long division, done before widening to double, so the result
     * is whole KB: 1,500 bytes gives 1.0, not 1.46.
     */
    public double getFileSizeInKb() {
        return getFileSizeInBytes() / 1024;
    }

    @Override
    public boolean equals(Object obj) {
        // A String argument is compared with this item's uniqueId, and another UploadItem by its
        // uniqueId; any other object falls back to identity comparison.
        if(obj instanceof String){
            return getUniqueId().equals((String)obj);
        }else if(obj instanceof UploadItem){
            return getUniqueId().equals(((UploadItem)obj).getUniqueId());
        }
        return super.equals(obj);
    }

    @Override
    public boolean isSameFileWithoutModification(BriteLixSharedItem item) {
        // Two items count as the same unmodified file when the paths match ignoring case, the
        // sizes in MB are equal and the last-modified times are equal.
        return this.getFileAbsolutePath(false).equalsIgnoreCase(item.getFileAbsolutePath(false)) &&
                this.getFileSizeInMb() == item.getFileSizeInMb() &&
                this.getLastModifiedDateOfFile() == item.getLastModifiedDateOfFile();
    }

    public long getLastModifiedDateOfFile() {
        return fileToUpload.lastModified();
    }

    /**
     * The friendly form is for display only; persistence and the initiate request use the raw
     * absolute path.
     */
    public String getFileAbsolutePath(boolean useFriendlyName){
        if(useFriendlyName){
            return DeviceStorageType.formatFilePathToFriendlyString(fileToUpload.getAbsolutePath());
        }
        return fileToUpload.getAbsolutePath();
    }

    @Override
    public double getFileSizeInMb() {
        // Built on the truncated KB value, so 3,000,000 bytes gives 2929 KB, then 2929 / 1024.0,
        // about 2.86 MB.
        return getFileSizeInKb() / 1024.0d;
    }

    @Override
    public String getMimeType() {
        // MimeTypeMap returns null when it does not know the extension.
        String extension = getFileExtension();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public String getUniqueId(){
        return uniqueId;
    }

    @Override
    public String getSharingMessageWithUrl() {
        return BriteLixGlobals.createSharingMessageWithUrl(this);
    }

    @Override
    public boolean isOnGoingUpload() {
        // Every UploadItem reports itself as an ongoing upload through the shared-item interface.
        return true;
    }

    @Override
    public Bitmap getIconBitmap(Context c) {
        // The cached bitmap is returned directly once set. Until then, each call checks the
        // thumbnail cache again.
        if(iconBitmap != null){
            return iconBitmap;
        }else {
            // A cached thumbnail replaces the selection's icon, so later readers of
            // selectedItemInfo.icon see it too.
            Bitmap uploadedItemFileBitmap = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(applicationContext, this);
            if (uploadedItemFileBitmap != null) {
                selectedItemInfo.icon = uploadedItemFileBitmap;
            }
            // If the selection had no icon and the cache had none, iconBitmap stays null and the
            // next call tries the cache again.
            iconBitmap = selectedItemInfo.icon;
        }
        return selectedItemInfo.icon;
    }

    public String getFormattedFileSizeString() {
        return BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInMb(getFileSizeInMb());
    }

    public String getSharingUrl(){
        return sharingUrl;
    }

    public boolean hasCustomIcon(){
        return hasCustomIconForLocalFile;
    }

    public String getDisplayFileName() {
        return displayFileName;
    }

    public String getFileExtension() {
        // Takes the text after the last dot: "clip.tar.gz" gives "gz". With no dot, lastIndexOf
        // returns -1, so the whole name comes back, for example "README".
        return fileToUpload.getName().substring(fileToUpload.getName().lastIndexOf(".") + 1);
    }

    public String getTypeDisplayName() {
        return selectedItemInfo.selectedItemType.getFriendlyName() + "/" + getFileExtension();
    }

    /**
     * Sets uploadFinishedAt to now and derives the expiry from it. ONE_MONTH adds the type's own
     * hour count, NEVER adds one year, and every other type adds 24 hours.
     */
    private void calculateAndUpdateExpiryDate(){
        uploadFinishedAt = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(uploadFinishedAt);
        switch (expiryType){
            case ONE_MONTH:
                calendar.add(Calendar.HOUR, expiryType.getValueInHours());
                break;
            case NEVER:
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                calendar.add(Calendar.HOUR, 24);
                break;
        }
        uploadExpiringAt = calendar.getTime();
    }

    public void setSharingUrlAsClipboardData(Context c){
        BriteLixGlobals.setClipboardData(c, getSharingMessageWithUrl());
    }

    public void setSharingUrlAsClipboardData(Context c, boolean useSharingMessage){
        if(useSharingMessage){
            BriteLixGlobals.setClipboardData(c, getSharingMessageWithUrl());
        }else{
            BriteLixGlobals.setClipboardData(c, getSharingUrl());
        }
    }
    NotificationManager notificationManager = null;
    NotificationCompat.Builder  notificationBuilder = null;
    Notification notification = null;

    /**
     * Rebuilds this item's notification from the current status, or removes it once the upload is
     * completed or cancelled.
     */
    private void updateNotificationContent(){
        // COMPLETED and CANCELLED take the else branch, which cancels this item's notification. A
        // manager exists there only if an earlier call built a notification.
        if(uploadingStatus != UploadItemStatus.COMPLETED && uploadingStatus != UploadItemStatus.CANCELLED) {
            Intent displayUploadItemsIntent = new Intent(applicationContext, MainActivity.class);

            // Intents that differ only in extras match the same PendingIntent, so the Options
            // action takes this item's notification id as its request code: it keeps its own
            // extras, apart from the content tap (request code 0) and from other upload items.
            PendingIntent displayUploadItemsPendingIntent = PendingIntent.getActivity(applicationContext, 0,
                    displayUploadItemsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent uploadOptionsIntentFromNotification = new Intent(applicationContext, MainActivity.class);
            uploadOptionsIntentFromNotification.putExtra(OPTIONS_FROM_NOTIFICATION, this.getUniqueId());
            uploadOptionsIntentFromNotification.putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);

            PendingIntent uploadOptionsPendingIntent = PendingIntent.getActivity(applicationContext, notificationId,
                    uploadOptionsIntentFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(applicationContext);
            String contentText = "";
            boolean isOnGoingNotification = true;
            // Ongoing by default, so NEW and INITIATED show only the title and icon as a
            // non-dismissable notification.
            notificationBuilder.setContentTitle("BriteLix - " + this.getDisplayFileName())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(this.getIconBitmap(applicationContext))
                    .setOngoing(true);

            // Interrupted and paused notifications are made dismissable and keep the progress bar
            // at the last percentage.
            if(uploadingStatus == UploadItemStatus.INTERRUPTED){
                contentText = "Error : " + uploadingFailedErrorMessage;
                notificationBuilder
                        .setContentText(contentText)
                        .setOngoing(false)
                        .setProgress(100, currentUploadProgress, false);
                isOnGoingNotification = false;
            }else if(uploadingStatus == UploadItemStatus.PAUSED){
                // The message tells the user that uploaded progress is kept only if the upload is
                // resumed within 6 hours.
                contentText = "Paused : " + this.getDisplayFileName() + ". Please resume within 6 hours to retain current uploaded progress.";
                
                notificationBuilder.setContentText(contentText)
                        .setProgress(100, currentUploadProgress, false)
                        .setOngoing(false);
                isOnGoingNotification = false;
            }else if(uploadingStatus == UploadItemStatus.UPLOADING_TO_CLOUD_STORAGE_SERVICE){
                // The plain text is used unless a resumable Google Drive upload reports a speed;
                // -1 means no speed has been measured yet.
                String progressText = "Uploading (" + currentUploadProgress + "%) - " + this.getDisplayFileName();
                if(googleDriveUploader != null && googleDriveUploader.isDoingResumableUpload){
                    double uploadSpeed = googleDriveUploader.currentUploadSpeedInBytesPerSecond;
                    if(uploadSpeed != -1){
                        progressText = "Uploading (" + currentUploadProgress + "% @ " + googleDriveUploader.getFormattedUploadSpeedString() + ")";
                        String estimatedTimeToUploadString = googleDriveUploader.getFormattedEstimatedTimeRemainingString();
                        // The time-remaining part is added only when the uploader can format a
                        // non-empty estimate.
                        if(!TextUtils.isEmpty(estimatedTimeToUploadString)){
                            progressText += " - " + estimatedTimeToUploadString + " Remaining";
                        }
                    }
                }
                notificationBuilder.setContentText(progressText)
                        .setProgress(100, currentUploadProgress, false);

                // The Hide action is offered only while uploading; its broadcast carries this
                // item's unique id under "com.britelix.UNIQUE_ID".
                Intent hideNotification = new Intent();
                hideNotification.setAction(UploadItem.HIDE_UPLOAD_ITEM_ON_GOING_NOTIFICATION);
                hideNotification.putExtra("com.britelix.UNIQUE_ID", this.getUniqueId());
                // The hide action uses this item's notification id as its request code and
                // FLAG_CANCEL_CURRENT. Building a newer notification of this item replaces its
                // previous broadcast intent; other items' Hide actions keep working.
                PendingIntent hideNotificationPendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, hideNotification, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.hide,"Hide", hideNotificationPendingIntent);
            }
            // Options is added for every non-final status and opens MainActivity on the upload
            // list with this item's id in OPTIONS_FROM_NOTIFICATION.
            notificationBuilder.addAction(R.drawable.view_options, "Options", uploadOptionsPendingIntent);
            notificationBuilder.setContentIntent(displayUploadItemsPendingIntent);
            notification = notificationBuilder.build();
            // Only an ongoing notification can be hidden. A hidden item that gets paused or
            // interrupted still shows its notification, because isOnGoingNotification is false
            // then.
            if(isOngoingNotificationHided && isOnGoingNotification) {
                //don't show the notification
                cancelCurrentNotification();
            }else{
                notificationManager.notify(notificationId, notification);
            }
        }else{
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            notification = null;
        }
    }

    /**
     * The manager must already exist, which is true after updateNotificationContent has built a
     * notification; any exception is passed to ExceptionManager.
     */
    public void cancelCurrentNotification() {
        try {
            notificationManager.cancel(notificationId);
            notification = null;
        } catch (Exception exp) {
            ExceptionManager.processCaughtException(applicationContext, exp, "cancelCurrentNotification");
        }
    }

    /**
     * Resets uploadFinishedAt to now and shows the uploading notification before the uploader
     * starts. GOOGLE_DRIVE is the only service this switch handles.
     */
    public void startUploading(){
        uploadFinishedAt = new Date();
        uploadingStatus = UploadItemStatus.UPLOADING_TO_CLOUD_STORAGE_SERVICE;
        updateNotificationContent();
        switch (cloudStorageService){
            case GOOGLE_DRIVE:
                uploadFileToGoogleDrive();
                break;
        }
    }

    /**
     * googleDriveUploader must already exist, which holds only after uploadFileToGoogleDrive has
     * run for this item.
     */
    public void cancelUploading(){
        googleDriveUploader.cancelUploading();
    }

    /**
     * Same precondition as cancelUploading: the uploader is created by uploadFileToGoogleDrive.
     */
    public void pauseUploading(){
        googleDriveUploader.pauseUploading();
    }

    /**
     * Repeated values are ignored, so the notification and broadcast are sent at most once per
     * distinct percentage.
     */
    public void setProgressAndNotify(int progress){
        if(currentUploadProgress != progress){
            currentUploadProgress = progress;
            // A hidden item skips the rebuild, but MainActivity still receives the progress
            // broadcast.
            if(!isOngoingNotificationHided){
                updateNotificationContent();
            }
            BriteLixGlobals.sendUploadProgressBroadcastToMainActivity(applicationContext, this.getUniqueId(), progress);
        }
    }

    public void setAsUploadResumed(){
        uploadingStatus = UploadItemStatus.UPLOADING_TO_CLOUD_STORAGE_SERVICE;
        updateNotificationContent();
        BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, false, true, uniqueId, uploadingStatus);
    }

    public void setAsUploadPaused(){
        // Stores the pause point as the failure message, for example "Paused @ 40%", so it is
        // persisted by toJsonObject like any other error text.
        uploadingFailedErrorMessage = "Paused @ " + currentUploadProgress + "%";
        uploadingStatus = UploadItemStatus.PAUSED;
        updateNotificationContent();
        BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, false, true, uniqueId, uploadingStatus);
    }

    /**
     * Order matters: the expiry and LIVE status are set before the notification update, which sees
     * COMPLETED and cancels it, and before the item moves from the ongoing list to the live shared
     * items.
     */
    public void setAsUploadCompleted(JSONObject resultJSON){
        BriteLixGlobals.showShortToast(applicationContext, this.getDisplayFileName() + " Uploaded Successfully");
        calculateAndUpdateExpiryDate();
        uploadingStatus = UploadItemStatus.COMPLETED;
        status = SharedItemDetails.SharedItemDetailsStatus.LIVE;
        updateNotificationContent();
        BriteLixGlobals.removeOnGoingUpload(this);
        BriteLixGlobals.addLiveSharedItem(this, applicationContext);
        BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, true, true, uniqueId, uploadingStatus);
    }

    /**
     * A missing "errorMessage" key leaves the message empty, so the notification shows only "Error
     * : ".
     */
    public void setAsUploadInterrupted(JSONObject error){
        log("setAsUploadInterrupted : " + error);
        String errorMessage = "";
        try {
            errorMessage = error.getString("errorMessage");
        }catch (JSONException exp){
            exp.printStackTrace();
        }
        uploadingStatus = UploadItemStatus.INTERRUPTED;
        uploadingFailedErrorMessage = errorMessage;
        updateNotificationContent();
        BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, false, true, uniqueId, uploadingStatus);
    }

    /**
     * CANCELLED makes updateNotificationContent remove the notification; the item is then dropped
     * from the ongoing uploads.
     */
    public void setAsUploadCancelled(){
        uploadingStatus = UploadItemStatus.CANCELLED;
        updateNotificationContent();
        BriteLixGlobals.removeOnGoingUpload(this);
        BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, false, true, uniqueId, uploadingStatus);
    }

    /**
     * Starts the asynchronous registration request; its result arrives on onPostExecute and
     * reaches initiateUploadingToServerTaskDone.
     */
    public void initiateUploadingToServerTask(){
        InitiateUploadingToServerTask initiateUploadingToServerTask = new InitiateUploadingToServerTask();
        initiateUploadingToServerTask.executeOnPreferredExecutor(new UploadItem[]{this});
    }

    private void initiateUploadingToServerTaskDone(JSONObject jObject){
        try {
            // Success is chosen by the presence of the "success" key. The fallback objects built
            // by doInBackground carry only "error" and "errorMessage", so they take the error
            // branch.
            if (jObject.has("success")) {
                uploadStartedAt = new Date();
                uploadingStatus = UploadItemStatus.INITIATED;
                status = SharedItemDetails.SharedItemDetailsStatus.UPLOADING;
                calculateAndUpdateExpiryDate();
                initiateUploadingTaskResult = jObject.getJSONObject("result");
                // These three values come from the server's "result" and are needed later:
                // uniqueId for identity, rowId for the thumbnail URL and sharingUrl for sharing.
                uniqueId = initiateUploadingTaskResult.getString("uniqueId");
                rowId = initiateUploadingTaskResult.getInt("rowId");
                sharingUrl = initiateUploadingTaskResult.getString("sharingUrl");
                // The sharing message is put on the clipboard as soon as the URL is known, before
                // the file itself has uploaded.
                setSharingUrlAsClipboardData(applicationContext);
                parentListener.onInitiateUploadingToServerTaskDone(jObject);
            } else {
                parentListener.onInitiateUploadingToServerTaskError(jObject);
            }
        }catch (Exception exp){
            ExceptionManager.processCaughtException(applicationContext, exp, "initiateUploadingToServerTaskDone");
        }
    }

    /**
     * One-shot background request that registers the file with the server. It always produces a
     * JSON object, either the server's reply or an error object.
     */
    class InitiateUploadingToServerTask extends AsyncTaskV2<UploadItem, Integer, JSONObject> {
        private UploadItem uploadItem = null;
        private HttpPost postMethod = null;
        private String requestURL = BriteLixAPI.INITIATE_UPLOADING_TASK;

        /**
         * The global in-progress flag is set here and cleared in onPostExecute or cancelAsyncTask.
         */
        @Override
        protected void onPreExecute() {
            BriteLixGlobals.setAsInitiateUploadToServerTaskInProgress();
        }

        @Override
        protected JSONObject doInBackground(UploadItem... params) {
            JSONObject jObject = null;
            uploadItem = params[0];
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            // Both the connection and socket timeouts are 25 seconds, so a stalled server ends in
            // the generic network error.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 25000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 25000);

            // Making HTTP Request
            postMethod = new HttpPost(requestURL);

            UploadItem.this.log("InitiateUploadingToServerTask: (" + uploadItem.getFileExtension() + ") URL=>" + requestURL);

            String wsInfo = null;
            try {
                // The default result is a network-error object, so any failure before a response
                // is parsed still returns a well-formed error.
                jObject = new JSONObject("{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error In Network Connection") + " }");

                JSONObject config = new JSONObject();
                config.put("fileName", uploadItem.getDisplayFileName());
                config.put("fileExtension", uploadItem.getFileExtension());
                config.put("sizeInMb", uploadItem.getFileSizeInMb());
                config.put("fileAbsolutePath", uploadItem.getFileAbsolutePath(false));
                config.put("sizeInBytes", uploadItem.getFileSizeInBytes());
                config.put("deviceUniqueId", DeviceRegistrar.getDeviceUniqueId(applicationContext));

                // Network type and app version are optional extras. A failure reading them is
                // printed, and the request is still sent without them.
                try {
                    config.put("networkType", ShareItemManager.getCurrentNetworkType(applicationContext).toString());
                    config.put("appVersionName", applicationContext.getPackageManager()
                            .getPackageInfo(applicationContext.getPackageName(), 0).versionName);
                }catch (Exception exp){
                    exp.printStackTrace();
                }

                JSONObject initRequestConfig = new JSONObject();
                initRequestConfig.put("config", config);
                List<NameValuePair> formParams = new ArrayList<>();
                // The whole request is one form field, "source", whose value is the JSON text
                // {"config": {...}}, sent URL-encoded as UTF-8.
                formParams.add(new BasicNameValuePair("source", initRequestConfig.toString()));

                postMethod.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
                HttpResponse response = httpclient.execute(postMethod);
                HttpEntity httpEntity = response.getEntity();
                wsInfo = EntityUtils.toString(httpEntity);
                jObject = new JSONObject(wsInfo);
            } catch (JSONException exp) {
                // the server answered with something that is not JSON
                try {
                    // The raw body becomes the errorMessage, so the user sees what the server
                    // returned; JSONObject.quote escapes it safely into the JSON text.
                    jObject = new JSONObject("{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(wsInfo) + " }");
                } catch (Exception expInside) {
                    ExceptionManager.processCaughtException(applicationContext, expInside,
                            "Initiate Uploading Task Error in JSON : (" + wsInfo + ") - " + getDisplayFileName());
                }
            } catch (Exception exp) {
                // Other failures, such as timeouts, keep the default error object but replace its
                // message with a friendly one from ExceptionManager.
                ExceptionManager.processCaughtException(applicationContext, exp, "Initiate Uploading Task : " + getDisplayFileName());
                try {
                    jObject.put("errorMessage", ExceptionManager.getFriendlyErrorMessageFromException(exp));
                } catch (Exception expInside) {
                }
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject jObject) {
            // The flag is cleared before the result is handled, so an exception while handling it
            // cannot leave it set.
            BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();

            UploadItem.this.log("->->->->->->->->->->->->InitiateUploadingToServerTask onPostExecute: " + jObject);
            try {
                initiateUploadingToServerTaskDone(jObject);
            } catch (Exception ex) {
                UploadItem.this.log("Error in onPostExecute of initiateUploadingToServerTask : + " + ex.toString());
            }
        }

        /**
         * Clears the in-progress flag in every case; only a task that has not finished also aborts
         * its HTTP request and is cancelled.
         */
        public void cancelAsyncTask(boolean force) {
            BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();
            if (getStatus() != AsyncTask.Status.FINISHED) {
                postMethod.abort();
                this.cancel(force);
            }
        }
    }

    /**
     * Maps file size in MB to a divisor from 26 (1 to 5 MB) down to 5 (over 500 MB); for example,
     * 7 MB returns 18. Sizes no branch matches, such as anything under 1 MB, return 0.
     */
    public int getUpdateFrequencyDivisor() {
        double fileSizeInMb = getFileSizeInMb();
        if (fileSizeInMb < 5 && fileSizeInMb >= 1) {
            return 26;
        } else if (fileSizeInMb < 10 & fileSizeInMb >= 5) {
            return 18;
        } else if (fileSizeInMb < 18 & fileSizeInMb >= 10) {
            return 14;
        } else if (fileSizeInMb > 18 & fileSizeInMb < 25) {
            return 9;
        } else if (fileSizeInMb > 26 & fileSizeInMb < 50) {
            return 8;
        } else if (fileSizeInMb > 50 & fileSizeInMb < 100) {
            return 7;
        } else if (fileSizeInMb > 100 & fileSizeInMb < 500) {
            return 6;
        } else if (fileSizeInMb > 500) {
            return 5;
        }
        return 0;
    }

    /**
     * A chunk size sent by the server takes precedence. Without one, 2G and 3G connections get 256
     * KB, and other connections are sized by file size.
     */
    public int getChunkSizeToUpload() {
        int defaultChunkSize = 256 * 1024;//256 KB
        if(initiateUploadingTaskResult != null && initiateUploadingTaskResult.has("chunkSizeToUpload")){
            try {
                return initiateUploadingTaskResult.getInt("chunkSizeToUpload");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(ShareItemManager.getCurrentNetworkType(applicationContext) == BasicNetworkType.GSM_2 ||
                    ShareItemManager.getCurrentNetworkType(applicationContext) == BasicNetworkType.GSM_3 ){
            return defaultChunkSize;
        }

        // The division is done in long arithmetic before it is widened to double, so fileSizeInMb
        // is a whole number of MB. For example, 10,900,000 bytes gives 10, not 10.39.
        double fileSizeInMb = fileSizeInBytes / (1024 * 1024);
        // Example: a 20 MB file on a non-GSM connection gets 512 KB chunks and a 40 MB file gets 1
        // MB. Files under 1 MB, and those of exactly 35 whole MB, get the 256 KB default.
        if (fileSizeInMb < 10 && fileSizeInMb >= 1) {
            return 256 * 1024;
        } else if (fileSizeInMb < 35 & fileSizeInMb >= 10) {
            return 512 * 1024;
        } else if (fileSizeInMb > 35) {
            return 1024 * 1024;
        }
        return defaultChunkSize;
    }

    /**
     * Creates the uploader once per item and starts it. Later calls, such as automatic retries,
     * reuse the same uploader and its callbacks.
     */
    public void uploadFileToGoogleDrive() {
        if (googleDriveUploader == null) {
            JSONObject googleTokens = null;
            try {
                // If the "google" object is missing, the error is reported and the uploader is
                // built with null tokens.
                googleTokens = initiateUploadingTaskResult.getJSONObject("google");
            } catch (JSONException exp) {
                exp.printStackTrace();
                ExceptionManager.processCaughtException(applicationContext, exp, "Getting google tokens from initiateUploadingTaskResult");
            }
            String resumableUploadId = null;
            // Only restored items have baseJsonObject, so only they pass a stored resumable upload
            // id; new items pass null.
            if(baseJsonObject != null && baseJsonObject.has("resumableUploadId")){
                try {
                    resumableUploadId = baseJsonObject.getString("resumableUploadId");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }
            // Each uploader callback maps to one of this item's state methods, so all status,
            // notification and broadcast changes go through those methods.
            googleDriveUploader = new GoogleDriveUploader(this, googleTokens, new GoogleDriveUploader.GoogleDriveUploaderListener() {
                @Override
                public void onUploadingStarted() {
                    BriteLixGlobals.addOnGoingUpload(UploadItem.this);
                    BriteLixGlobals.sendUploadBroadcastToMainActivity(applicationContext, false, true, uniqueId, uploadingStatus);
                    UploadItem.this.log("=== Upload Item === : onUploadingStarted");
                }

                @Override
                public void onUploadingProgress(int progress) {
                    UploadItem.this.setProgressAndNotify(progress);
                    UploadItem.this.log("=== Upload Item === : onUploadingProgress - " + progress);
                }

                @Override
                public void onUploadingPaused() {
                    UploadItem.this.setAsUploadPaused();
                    UploadItem.this.log("=== Upload Item === : onUploadingPaused");
                }

                @Override
                public void onUploadingResumed() {
                    UploadItem.this.setAsUploadResumed();
                    UploadItem.this.log("=== Upload Item === : onUploadingResumed");
                }

                @Override
                public void onUploadingCompleted(JSONObject resultJSON) {
                    UploadItem.this.setAsUploadCompleted(resultJSON);
                    UploadItem.this.log("=== Upload Item === : onUploadingFinished");
                }

                @Override
                public void onUploadingInterrupted(JSONObject error) {
                    // The interrupted state is recorded first, because the retry runnable restarts
                    // only while the status is still INTERRUPTED.
                    UploadItem.this.setAsUploadInterrupted(error);
                    scheduleAutomaticRetry();
                    UploadItem.this.log("=== Upload Item === : onUploadingInterrupted");
                }

                @Override
                public void onUploadingCancelled() {
                    UploadItem.this.setAsUploadCancelled();
                    UploadItem.this.log("=== Upload Item === : onUploadingCancelled");
                }
            }, resumableUploadId);
        }
        googleDriveUploader.doUploading();
    }

    /**
     * The counter rises on every interruption. Once it exceeds three, no further retries are
     * scheduled.
     */
    public void scheduleAutomaticRetry(){
        automaticRetryErrorCount++;
        if(automaticRetryErrorCount <= AUTOMATIC_RETRY_ERROR_COUNT_LIMIT){
            // Removing the pending runnable before posting keeps at most one retry queued, so
            // repeated interruptions only push the retry later.
            automaticRetryHandler.removeCallbacks(automaticRetryRunnable);
            automaticRetryHandler.postDelayed(automaticRetryRunnable, AUTOMATIC_RETRY_DELAY_IN_MILLISECONDS);
        }
    }

    public File getSelectedFile() {
        return selectedItemInfo.selectedFile;
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the item, so construction must
     * happen on a thread with a Looper, and retries run there.
     */
    Handler automaticRetryHandler = new Handler();
    Runnable automaticRetryRunnable = new Runnable() {
        @Override
        public void run() {
            UploadItem.this.log("Running automaticRetryRunnable : " + ShareItemManager.isConnectedToInternet(applicationContext) + " :: ");
            if(ShareItemManager.isConnectedToInternet(applicationContext)){
                // The retry is skipped without rescheduling when offline or when the status has
                // changed since the interruption, for example after a user resume or cancel.
                if(uploadingStatus == UploadItemStatus.INTERRUPTED){
                    startUploading();
                }
            }
        }
    };

    /**
     * Tags each message with the class's simple name; the anonymous listener and runnable call it
     * via UploadItem.this.
     */
    private void log(String message) {
        BriteLixGlobals.log(getClass().getSimpleName(), message);
    }

    @Override
    public String getThumbnailUrl() {
        // Only files with a custom icon have a server thumbnail; for others, the caller gets null.
        if(!hasCustomIconForLocalFile){
            return null;
        }

        // The template's "@rowId@" placeholder is filled with this item's rowId, so the URL is
        // meaningful only after the server has assigned one.
        return BriteLixAPI.getApiRequestUrlForSharedItemCustomIcon
                (DeviceRegistrar.getServerId(applicationContext),
                BriteLixAPI.getDefaultCustomIconRelativeUrl(getFileExtension()).replace("@rowId@", rowId + ""));
    }

    public Uri getThumbnailUri() {
        String thumbnailUrl = getThumbnailUrl();
        Uri thumbnailUri = null;
        // A null or empty URL gives a null Uri, and a parse failure also leaves it null.
        if(!TextUtils.isEmpty(thumbnailUrl)) {
            try {
                thumbnailUri = Uri.parse(thumbnailUrl);
            }catch (Exception ex){
                //supress
            }
        }
        return thumbnailUri;
    }


    /**
     * Produces the record that from() reads back. "fileName" holds the display name and "fileSize"
     * the size in bytes.
     */
    public JSONObject toJsonObject() {
        JSONObject jRecord = new JSONObject();
        try {
            jRecord.put("fileName", this.getDisplayFileName());
            jRecord.put("uploadingStatus", uploadingStatus.toString());
            jRecord.put("itemType", selectedItemInfo.selectedItemType.toString());
            jRecord.put("fileExtension", this.getFileExtension());
            jRecord.put("fileAbsolutePath", fileToUpload.getAbsolutePath());
            jRecord.put("fileLastModifiedAt", fileToUpload.lastModified());
            // These three dates and status must be non-null. If one is null, the exception is
            // handled below and the record keeps only the keys already put.
            jRecord.put("uploadStartedAt", uploadStartedAt.getTime());
            jRecord.put("uploadFinishedAt", uploadFinishedAt.getTime());
            jRecord.put("uploadExpiringAt", uploadExpiringAt.getTime());
            jRecord.put("fileSize", this.getFileSizeInBytes());
            jRecord.put("sizeInMb", this.getFileSizeInMb());
            jRecord.put("sharingUrl", sharingUrl);
            jRecord.put("rowId", rowId);
            jRecord.put("uniqueId", uniqueId);
            jRecord.put("status", status.toString());
            if(hasCustomIconForLocalFile){
                jRecord.put("thumbnailUrl", getThumbnailUrl());
            }

            // The uploader's upload id is saved so a restored item can pass it back to a new
            // GoogleDriveUploader and resume.
            if(googleDriveUploader != null && !TextUtils.isEmpty(googleDriveUploader.mUploadID)){
                jRecord.put("resumableUploadId", googleDriveUploader.mUploadID);
            }
            if(initiateUploadingTaskResult != null){
                jRecord.put("initiateUploadingTaskResult", initiateUploadingTaskResult);
            }
            if(!TextUtils.isEmpty(uploadingFailedErrorMessage)){
                jRecord.put("uploadingFailedErrorMessage", uploadingFailedErrorMessage);
            }
            // Zero progress is left out; from() then keeps its default of 0.
            if(currentUploadProgress != 0){
                jRecord.put("currentUploadProgress", currentUploadProgress);
            }
        } catch (Exception exp) {
            ExceptionManager.processCaughtException(applicationContext, exp, "toJsonObject must not happen " + this.getUniqueId());
        }
        return jRecord;
    }

    /**
     * Set on interruption, or to the pause point on pause, and shown in the interrupted
     * notification; it is persisted only when non-empty.
     */
    public String uploadingFailedErrorMessage;
}
