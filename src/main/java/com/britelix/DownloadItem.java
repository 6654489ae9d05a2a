/*
 * Tracks one download of a shared item. It wraps the item's details, drives a
 * GoogleDriveDownloader through its lifecycle, and mirrors status and progress changes into a
 * per-item notification and broadcasts to MainActivity. Control starts in startDownloading, which
 * picks the first status and calls downloadFileFromGoogleDrive. The downloader then reports back
 * through the listener built there, whose callbacks route to the setAs... and set...AndNotify
 * methods. Those methods share downloadItemStatus and the progress fields, and most of them
 * rebuild the notification before broadcasting. Interruptions queue delayed retries on a Handler,
 * and toJsonObject writes the item's state out as JSON.
 */
package com.britelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem implements BriteLixSharedItem {
    /**
     * Action of the implicit broadcast fired by the notification's Hide button; the intent also
     * carries this item's unique id under the extra "com.britelix.UNIQUE_ID".
     */
    public static final String HIDE_DOWNLOAD_ITEM_ON_GOING_NOTIFICATION = "HIDE_DOWNLOAD_ITEM_ON_GOING_NOTIFICATION";

    /**
     * Extra key whose value is this item's unique id, put on the Options intent that opens
     * MainActivity on the download list.
     */
    public static final String OPTIONS_FROM_NOTIFICATION = "OPTIONS_FROM_NOTIFICATION";

    public SharedItemDetails sharedItemDetails;
    /**
     * Optional outer listener; only the waiting-started and downloading-started events are
     * forwarded to it, and only when it is not null.
     */
    private final GoogleDriveDownloader.GoogleDriveDownloaderListener parentListener;
    public Context applicationContext;

    /**
     * Current lifecycle state, null until startDownloading runs; read by
     * updateNotificationContent, the retry runnable and every status broadcast.
     */
    public DownloadItemStatus downloadItemStatus;

    /**
     * Text shown after "Error : " in the interrupted notification; pausing also writes "Paused @
     * N%" here, and toJsonObject saves it when it is not empty.
     */
    public String downloadingFailedErrorMessage;

    /**
     * When true, progress updates skip rebuilding the notification, and updateNotificationContent
     * cancels instead of posting, except in the interrupted and paused states.
     */
    public boolean isOngoingNotificationHided = false;

    /**
     * scheduleAutomaticRetry increments the count before comparing, so the first three
     * interruptions each queue a retry and the fourth gives 4 > 3 and queues nothing.
     */
    public static final int AUTOMATIC_RETRY_ERROR_COUNT_LIMIT = 3;
    public static final int AUTOMATIC_RETRY_DELAY_IN_MILLISECONDS = 15000;

    /**
     * Interruptions counted by scheduleAutomaticRetry; within this class it is set back to zero
     * only at construction.
     */
    private int automaticRetryErrorCount = 0;

    private JSONObject baseJsonObject = null;

    public enum DownloadItemStatus {
        WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD,
        GETTING_COOKIE_FROM_SERVER,
        DOWNLOADING,
        DOWNLOADED,
        FAILED,
        PAUSED,
        INTERRUPTED,
        CANCELLED;

        @Override
        public String toString() {
            String ret;

            switch (this) {
                case WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD:
                    ret = "WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD";
                    break;
                case DOWNLOADING:
                    ret = "DOWNLOADING";
                    break;
                case DOWNLOADED:
                    ret = "DOWNLOADED";
                    break;
                case FAILED:
                    ret = "FAILED";
                    break;
                case PAUSED:
                    ret = "PAUSED";
                    break;
                case INTERRUPTED:
                    ret = "INTERRUPTED";
                    break;
                default:
                    ret = this.name();
                    break;
            }

            return ret;
        }

        /**
         * Parses a stored status name. Any string missing from the switch is logged and gives
         * null, and a null value makes the string switch throw NullPointerException, so callers
         * must pass a non-null name.
         */
        public static DownloadItemStatus fromString(String value) {
            BriteLixGlobals.log("DownloadItemStatus fromString : " + value);

            switch (value) {
                case "WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD":
                    return WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD;
                case "DOWNLOADING":
                    return DOWNLOADING;
                case "DOWNLOADED":
                    return DOWNLOADED;
                case "PAUSED":
                    return PAUSED;
                case "INTERRUPTED":
                    return INTERRUPTED;
                case "CANCELLED":
                    return CANCELLED;
                case "FAILED":
                    return FAILED;
            }

            BriteLixGlobals.log("DownloadItemStatus must not be reached fromString : " + value);
            return null;
        }

        /**
         * User-facing label: three statuses get their own wording (GETTING_COOKIE_FROM_SERVER
         * shows "Initiating Download"), and the rest fall back to toString.
         */
        public String getFriendlyName() {
            String ret;

            switch (this) {
                case WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD:
                    ret = "Owner is still uploading";
                    break;
                case INTERRUPTED:
                    ret = "INTERRUPTED";
                    break;
                case GETTING_COOKIE_FROM_SERVER:
                    ret = "Initiating Download";
                    break;
                default:
                    ret = this.toString();
                    break;
            }

            return ret;
        }
    }

    /**
     * Stamped when the object is constructed, not when the first bytes arrive.
     */
    public Date downloadStartedAt;


    /**
     * Last download percentage accepted by setProgressAndNotify; the notification draws it against
     * a maximum of 100.
     */
    private int currentDownloadProgress = 0;
    /**
     * Created lazily by downloadFileFromGoogleDrive and then kept, so a retry reuses the same
     * downloader and its byte counters.
     */
    public GoogleDriveDownloader googleDriveDownloader = null;
    /**
     * Stays -1 until the owner's upload percentage is copied in when waiting starts.
     */
    public int currentWaitingForDownloadProgress = -1;

    public DownloadItem(Context context, SharedItemDetails sharedItemDetails, GoogleDriveDownloader.GoogleDriveDownloaderListener parentListener) {
        this.applicationContext = context;
        this.sharedItemDetails = sharedItemDetails;

        this.parentListener = parentListener;
        // nextInt(100000) yields 0 to 99999, so ids run from 10 to 100009. The id keys this item's
        // notification and the request codes of its Options and Hide PendingIntents.
        notificationId = new Random().nextInt(100000) + 10;

        this.isOngoingNotificationHided = false;

        automaticRetryErrorCount = 0;

        downloadStartedAt = new Date();
    }

    /**
     * Type, size, names, URLs, icons and extension all delegate to sharedItemDetails, so these
     * values change only when that object does.
     */
    @Override
    public ItemType getItemType() {
        return sharedItemDetails.getItemType();
    }

    @Override
    public long getFileSizeInBytes() {
        return sharedItemDetails.getFileSizeInBytes();
    }

    @Override
    public double getFileSizeInKb() {
        // Binary units: 1048576 bytes gives 1024.0 KB here and 1.0 MB in getFileSizeInMb.
        return getFileSizeInBytes()/1024.0;
    }

    @Override
    public boolean isSameFileWithoutModification(BriteLixSharedItem otherItem) {
        // Matches on save path ignoring case, exact double equality of the size in MB, and
        // modification time, which is -1 for every download item.
        return getFileAbsolutePath(false).equalsIgnoreCase(otherItem.getFileAbsolutePath(false)) &&
                getFileSizeInMb() == otherItem.getFileSizeInMb() &&
                getLastModifiedDateOfFile() == otherItem.getLastModifiedDateOfFile() ;
    }

    @Override
    public long getLastModifiedDateOfFile() {
        return -1;
    }

    @Override
    public String getFileAbsolutePath(boolean forUserDisplay) {
        // The display form runs the save path through DeviceStorageType's formatter; comparisons
        // such as isSameFileWithoutModification use the raw path.
        if(forUserDisplay) {
            return DeviceStorageType.formatFilePathToFriendlyString(sharedItemDetails.getFilePathToSave());
        }
        else {
            return sharedItemDetails.getFilePathToSave();
        }

    }

    @Override
    public double getFileSizeInMb() {
        return getFileSizeInKb()/1024.0;
    }

    @Override
    public String getMimeType() {
        // The type is looked up from the extension alone; MimeTypeMap returns null for an
        // extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension());
    }

    @Override
    public String getDisplayFileName() {
        return sharedItemDetails.getDisplayFileName();
    }

    @Override
    public String getUniqueId() {
        return sharedItemDetails.getUniqueId();
    }

    @Override
    public String getSharingMessageWithUrl() {
        return BriteLixGlobals.createSharingMessageWithUrl(this);
    }

    @Override
    public boolean isOnGoingUpload() {
        return true;
    }

    @Override
    public Bitmap getIconBitmap(Context context) {
        return sharedItemDetails.getIconBitmap(context);
    }

    @Override
    public String getFormattedFileSizeString() {
        // Formats from the MB value, so it carries the same 1024-based conversion.
        return BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInMb(getFileSizeInMb());
    }

    @Override
    public String getTypeDisplayName() {
        return sharedItemDetails.getTypeDisplayName();
    }

    @Override
    public String getSharingUrl() {
        return sharedItemDetails.getSharingUrl();
    }

    @Override
    public Uri getThumbnailUri() {
        return sharedItemDetails.getThumbnailUri();
    }

    @Override
    public boolean hasCustomIcon() {
        return sharedItemDetails.hasCustomIcon();
    }

    @Override
    public String getThumbnailUrl() {
        return sharedItemDetails.getThumbnailUrl();
    }

    @Override
    public String getFileExtension() {
        return sharedItemDetails.getFileExtension();
    }

    @Override
    public void setSharingUrlAsClipboardData(Context context) {
        // Same result as the two-argument overload with forWhatsApp set to true.
        BriteLixGlobals.setClipboardData(context, getSharingMessageWithUrl());
    }

    @Override
    public void setSharingUrlAsClipboardData(Context context, boolean forWhatsApp) {
        // WhatsApp gets the full sharing message with the URL; any other target gets only the bare
        // URL.
        if(forWhatsApp) {
            BriteLixGlobals.setClipboardData(context, getSharingMessageWithUrl());
        }
        else {
            BriteLixGlobals.setClipboardData(context, getSharingUrl());
        }
    }

    /**
     * Returns the last value accepted by setProgressAndNotify, or 0 before any progress.
     */
    public int getDownloadingProgress() {
        return currentDownloadProgress;
    }






    //region "Notification Logic"
    NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    Notification notification = null;
    private int notificationId;

    /**
     * new Handler() binds to the Looper of the thread that constructs this item, so the retry
     * runnable runs on that thread.
     */
    Handler automaticRetryHandler = new Handler();
    Runnable automaticRetryRunnable = new Runnable() {
        @Override
        public void run() {
            log("Running automaticRetryRunnable : " + ShareItemManager.isConnectedToInternet(applicationContext) + " :: ");

            // Restarts only when the device is online and the item is still INTERRUPTED. A pause,
            // cancel or manual restart during the 15-second delay makes the retry do nothing.
            if (ShareItemManager.isConnectedToInternet(applicationContext)) {
                if(downloadItemStatus == DownloadItemStatus.INTERRUPTED) {
                    startDownloading();
                }
            }
        }
    };

    //region " On Going Notification "
    private void updateNotificationContent() {
        // Finished and cancelled items lose their notification. The manager is only fetched
        // further down, so this cancel acts only if an earlier call already set it.
        if(downloadItemStatus == DownloadItemStatus.DOWNLOADED || downloadItemStatus == DownloadItemStatus.CANCELLED) {
            if(notificationManager != null) {
                notificationManager.cancel(notificationId);
            }

            notification = null;
            return;
        }

        Intent onClickIntent = new Intent(applicationContext, MainActivity.class);
        // Every item's content tap uses request code 0, so with FLAG_UPDATE_CURRENT they resolve
        // to one shared PendingIntent to MainActivity.
        PendingIntent onClickIntentPendingIntent = PendingIntent.getActivity(applicationContext, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent onOptionsIntent = new Intent(applicationContext, MainActivity.class);
        onOptionsIntent.putExtra(OPTIONS_FROM_NOTIFICATION, getUniqueId());
        // Opens MainActivity on the download list fragment and names this item for its options.
        onOptionsIntent.putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);
        // The extras do not count when Android matches PendingIntents, so the Options action
        // takes this item's notification id as its request code: it keeps its own extras, apart
        // from the content tap and from other items' notifications.
        PendingIntent onOptionsIntentPendingIntent = PendingIntent.getActivity(applicationContext, notificationId, onOptionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // A new builder on each call keeps actions from piling up, since addAction appends;
        // reusing the old builder would repeat Hide and Options on every update.
        notificationBuilder = new NotificationCompat.Builder(applicationContext);

        // Interrupted or paused notifications stay visible even when the user hid the ongoing one
        boolean canBeCancelled = true;

        notificationBuilder
                .setContentTitle("BriteLix - " + getDisplayFileName())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(getIconBitmap(applicationContext))
                .setOngoing(true);

        // Interrupted items show the error text and are made non-ongoing so the user can swipe
        // them away, with the bar frozen at the last percentage.
        if (downloadItemStatus == DownloadItemStatus.INTERRUPTED) {
            canBeCancelled = false;
            notificationBuilder
                    .setContentText("Error : " + downloadingFailedErrorMessage)
                    .setOngoing(false)
                    .setProgress(100, currentDownloadProgress, false);

        }
        else if (downloadItemStatus == DownloadItemStatus.PAUSED) {
            // Paused items are likewise swipeable and keep the bar at the pause point.
            canBeCancelled = false;
            notificationBuilder
                    .setContentText("Paused : " + getDisplayFileName() + ". Please resume within 6 hours to retain current uploaded progress.")
                    .setProgress(100, currentDownloadProgress, false)
                    .setOngoing(false);

        }
        else if(downloadItemStatus == DownloadItemStatus.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD) {
            // For example, a waiting value of 40 gives "Waiting For Owner To Finish Upload (40%) -
            // name" and a bar at 40 of 100.
            String message = "Waiting For Owner To Finish Upload (" + currentWaitingForDownloadProgress + "%) - " + getDisplayFileName();
            notificationBuilder
                    .setContentText(message)
                    .setProgress(100, currentWaitingForDownloadProgress, false);

            Intent onCloseIntent = new Intent();
            // An action-only intent, with no component set, so any receiver registered for this
            // action can catch it.
            onCloseIntent.setAction(HIDE_DOWNLOAD_ITEM_ON_GOING_NOTIFICATION);
            onCloseIntent.putExtra("com.britelix.UNIQUE_ID", getUniqueId());

            // FLAG_CANCEL_CURRENT swaps in a new PendingIntent carrying this item's unique id. The
            // request code is this item's notification id, so other items' Hide actions keep
            // working.
            PendingIntent onCloseIntentPendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, onCloseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.addAction(R.drawable.hide, "Hide", onCloseIntentPendingIntent);
        }
        else if (downloadItemStatus == DownloadItemStatus.DOWNLOADING) {

            String message = "Downloading (" + currentDownloadProgress + "%) - " + getDisplayFileName();

            // Speed and time remaining appear only for resumable downloads whose speed has been
            // measured (-1 means not yet). This form drops the file name from the text.
            if(googleDriveDownloader != null && googleDriveDownloader.isDoingResumableDownload) {
                if(googleDriveDownloader.currentDownloadSpeedInBytesPerSecond != -1) {
                    message = "Downloading (" + currentDownloadProgress + "% @ " + googleDriveDownloader.getFormattedDownloadSpeedString() + ")";
                    String remaingString = googleDriveDownloader.getFormattedEstimatedTimeRemainingString();

                    // An empty estimate adds no suffix, so the text ends after the speed.
                    if(!TextUtils.isEmpty(remaingString)) {
                        remaingString = " - " + remaingString + " Remaining";
                        message += remaingString;
                    }
                }
            }

            notificationBuilder
                    .setContentText(message)
                    .setProgress(100, currentDownloadProgress, false);

            Intent onCloseIntent = new Intent();
            onCloseIntent.setAction(HIDE_DOWNLOAD_ITEM_ON_GOING_NOTIFICATION);
            onCloseIntent.putExtra("com.britelix.UNIQUE_ID", getUniqueId());

            PendingIntent onCloseIntentPendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, onCloseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.addAction(R.drawable.hide, "Hide", onCloseIntentPendingIntent);
        }

        // Every state that gets this far gets Options and the content tap; FAILED and
        // GETTING_COOKIE_FROM_SERVER show only the title with them.
        notificationBuilder.addAction(R.drawable.view_options, "Options", onOptionsIntentPendingIntent);
        notificationBuilder.setContentIntent(onClickIntentPendingIntent);
        notification = notificationBuilder.build();

        // A hidden ongoing notification is cancelled rather than posted, but canBeCancelled set to
        // false keeps interrupted and paused ones on screen.
        if(isOngoingNotificationHided && canBeCancelled) {
            cancelCurrentNotification();
        }
        else {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Any exception, including a NullPointerException when no manager has been fetched yet, is
     * handed to ExceptionManager instead of propagating.
     */
    public void cancelCurrentNotification() {
        try {
            notificationManager.cancel(notificationId);
            notification = null;
        }
        catch (Exception ex) {
            ExceptionManager.processCaughtException(applicationContext, ex, "cancelCurrentNotification");
        }
    }

    //endregion " On Going Notification "

    //endregion "Notification Logic"



    public void startDownloading() {
        // If the owner is still uploading, the item starts in the waiting state. The notification
        // is posted before the downloader runs, and the broadcast is sent after doDownloading
        // returns.
        if(sharedItemDetails.status == SharedItemDetails.SharedItemDetailsStatus.UPLOADING) {
            downloadItemStatus = DownloadItemStatus.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD;
        }
        else {
            downloadItemStatus = DownloadItemStatus.DOWNLOADING;
        }

        updateNotificationContent();

        downloadFileFromGoogleDrive();

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
    }

    /**
     * Precondition: downloadFileFromGoogleDrive must have run first, or googleDriveDownloader is
     * null and this throws; the same holds for pauseDownloading.
     */
    public void cancelDownloading() {
        googleDriveDownloader.cancelDownloading();
    }

    public void pauseDownloading() {
        googleDriveDownloader.pauseDownloading();
    }

    /**
     * Unlike setProgressAndNotify, this broadcasts on every call, even when the value has not
     * changed.
     */
    public void setWaitingForOwnerToCompleteUploadProgressAndNotify(int progress) {
        currentWaitingForDownloadProgress = progress;
        if(!isOngoingNotificationHided) {
            updateNotificationContent();
        }

        BriteLixGlobals.sendWaitingForOwnerToCompleteUploadProgressBroadcastToMainActivity(applicationContext, getUniqueId(), progress);
    }

    public void setProgressAndNotify(int progress) {
        // Repeated values are dropped: reporting 42 twice rebuilds the notification and broadcasts
        // only once.
        if(currentDownloadProgress != progress) {
            currentDownloadProgress = progress;

            if(!isOngoingNotificationHided) {
                updateNotificationContent();
            }

            BriteLixGlobals.sendDownloadProgressBroadcastToMainActivity(applicationContext, getUniqueId(), progress);
        }
    }

    public void setAsDownloadResumed() {
        log("setAsDownloadResumed : ");

        // downloadingFailedErrorMessage is not cleared here, so a "Paused @" text stays in the
        // JSON until another message replaces it.
        downloadItemStatus = DownloadItemStatus.DOWNLOADING;
        updateNotificationContent();

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
    }

    public void setAsDownloadPaused() {
        log("setAsDownloadPaused : ");

        // Reuses the error field to keep the pause point: at 35% it reads "Paused @ 35%", and
        // toJsonObject saves it.
        downloadingFailedErrorMessage = "Paused @ " + currentDownloadProgress + "%";

        downloadItemStatus = DownloadItemStatus.PAUSED;
        updateNotificationContent();

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
    }

    public void setAsDownloadCompleted(final JSONObject responseJsonObject) {
        BriteLixGlobals.showShortToast(applicationContext, getDisplayFileName() + " Downloaded Successfully");
        log("setAsDownloadCompleted : " + responseJsonObject);

        // Order: the notification is removed, the item leaves the service's ongoing list, the
        // details are marked downloaded, then they are added to the downloaded list. The broadcast
        // is the only one here with its first flag true.
        downloadItemStatus = DownloadItemStatus.DOWNLOADED;
        updateNotificationContent();

        DownloaderService.removeOnGoingDownload(this);

        try {
            sharedItemDetails.setAsDownloaded();
        }
        catch (JSONException ex) {
            // A JSONException from setAsDownloaded is only printed, so the item is still added to
            // the downloaded list and broadcast.
            ex.printStackTrace();
        }

        DownloaderService.addSharedItemDetailsAsDownloaded(applicationContext, sharedItemDetails);

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, true, true, getUniqueId(), downloadItemStatus);
    }

    public void setAsDownloadInterrupted(JSONObject resultJsonObject) {
        log("setAsDownloadInterrupted : " + resultJsonObject);

        // If the result has no "errorMessage", the interrupted notification shows "Error : " with
        // nothing after it.
        String errorMessage = "";

        try {
            errorMessage = resultJsonObject.getString("errorMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        downloadItemStatus = DownloadItemStatus.INTERRUPTED;
        downloadingFailedErrorMessage = errorMessage;

        updateNotificationContent();

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
    }

    public void setAsDownloadCancelled() {

        // CANCELLED makes updateNotificationContent remove the notification before the item leaves
        // the service's ongoing list.
        downloadItemStatus = DownloadItemStatus.CANCELLED;

        updateNotificationContent();

        DownloaderService.removeOnGoingDownload(this);

        BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
    }

    public void downloadFileFromGoogleDrive() {
        // The downloader is built only once; later calls, such as the automatic retry, run
        // doDownloading again on the same instance.
        if(googleDriveDownloader == null) {
            googleDriveDownloader = new GoogleDriveDownloader(applicationContext, this, new GoogleDriveDownloader.GoogleDriveDownloaderListener() {
                @Override
                public void onWaitingForOwnerToCompleteUploadStarted() {
                    // Registers the item with the service and broadcasts, but does not rebuild the
                    // notification; that happens on the next waiting-progress report.
                    currentWaitingForDownloadProgress = sharedItemDetails.uploadPercentage;
                    DownloaderService.addOnGoingDownload(DownloadItem.this);
                    BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);
                    if(parentListener != null) {
                        parentListener.onWaitingForOwnerToCompleteUploadStarted();
                    }
                    log("=== DownloadItem === : onWaitingForOwnerToCompleteUploadStarted : " + sharedItemDetails.getDisplayFileName());
                }

                @Override
                public void onWaitingForOwnerToCompleteUploadProgress(int progress) {
                    log("=== DownloadItem === : onWaitingForOwnerToCompleteUploadProgress : " + sharedItemDetails.getDisplayFileName() + " -- " + progress);
                    setWaitingForOwnerToCompleteUploadProgressAndNotify(progress);
                }

                @Override
                public void onDownloadingStarted() {
                    // Set again here because the item may have started in the waiting state.
                    downloadItemStatus = DownloadItemStatus.DOWNLOADING;

                    DownloaderService.addOnGoingDownload(DownloadItem.this);

                    updateNotificationContent();

                    BriteLixGlobals.sendDownloadBroadcastToMainActivity(applicationContext, false, true, getUniqueId(), downloadItemStatus);

                    if(parentListener != null) {
                        parentListener.onDownloadingStarted();
                    }
                    log("=== DownloadItem === : onDownloadingStarted : " + getUniqueId() + " , " + getDisplayFileName());
                }

                @Override
                public void onDownloadingProgress(int progress) {
                    setProgressAndNotify(progress);

                    log("=== DownloadItem === : onDownloadingProgress - " + progress);
                }

                @Override
                public void onDownloadingPaused() {
                    setAsDownloadPaused();
                    log("=== DownloadItem === : onDownloadingPaused");
                }

                @Override
                public void onDownloadingResumed() {
                    setAsDownloadResumed();
                    log("=== DownloadItem === : onDownloadingResumed");
                }

                @Override
                public void onDownloadingCompleted(JSONObject responseJsonObject) {
                    setAsDownloadCompleted(responseJsonObject);
                    log("=== DownloadItem === : onDownloadingCompleted");
                }

                @Override
                public void onDownloadingInterrupted(JSONObject resultJsonObject) {
                    // The item is marked INTERRUPTED before the retry is queued, because the retry
                    // runnable checks for that status when it fires.
                    setAsDownloadInterrupted(resultJsonObject);

                    scheduleAutomaticRetry(resultJsonObject);

                    log("=== DownloadItem === : onDownloadingInterrupted");
                }


                @Override
                public void onDownloadingCancelled() {
                    setAsDownloadCancelled();
                    log("=== DownloadItem === : onDownloadingCancelled");
                }
            });
        }

        googleDriveDownloader.doDownloading();
    }

    public void scheduleAutomaticRetry(JSONObject errorInfoJsonObject) {
        // No retry when the item may have been deleted by the owner

        if(errorInfoJsonObject != null && errorInfoJsonObject.has("errorMessage")) {
            try {
                String errorMessage = errorInfoJsonObject.getString("errorMessage");
                if (errorMessage != null && errorMessage.contains("Item may have been deleted by the owner")) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        automaticRetryErrorCount = automaticRetryErrorCount + 1;
        if(automaticRetryErrorCount > AUTOMATIC_RETRY_ERROR_COUNT_LIMIT) {
            return;
        }

        // Removing any queued runnable first keeps at most one retry pending and restarts the
        // 15000 ms delay.
        automaticRetryHandler.removeCallbacks(automaticRetryRunnable);
        automaticRetryHandler.postDelayed(automaticRetryRunnable, AUTOMATIC_RETRY_DELAY_IN_MILLISECONDS);
    }

    //region "Serialization & DeSerialization"



    public JSONObject toJsonObject() {
        JSONObject ret = null;

        try {
            // The string round trip makes a separate JSONObject, so the puts below do not change
            // the details' own object.
            ret = new JSONObject(sharedItemDetails.baseJsonObject.toString());

            // Byte counters are written only once at least one byte has arrived; before that, the
            // copy holds just the details' fields.
            if(googleDriveDownloader != null && googleDriveDownloader.noOfBytesDownloaded > 0) {
                ret.put("totalFileSizeInBytes", googleDriveDownloader.totalFileSizeInBytes);

                ret.put("noOfBytesDownloaded", googleDriveDownloader.noOfBytesDownloaded);
                ret.put("totalFileSizeInBytes", googleDriveDownloader.totalFileSizeInBytes);

            }

            // An empty message and a progress of 0 are left out of the JSON.
            if(!TextUtils.isEmpty(downloadingFailedErrorMessage)) {
                ret.put("downloadingFailedErrorMessage", downloadingFailedErrorMessage);
            }

            if(currentDownloadProgress != 0) {
                ret.put("currentDownloadProgress ", currentDownloadProgress);
            }

        }
        catch (Exception ex) {
            // On any failure the error is reported and the method returns null.
            ExceptionManager.processCaughtException(applicationContext, ex, "toJsonObject must not happen " + getUniqueId());
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj){
        // A String argument is compared with this item's unique id, another DownloadItem by its
        // id, and anything else falls back to identity through Object.equals.
        if(obj instanceof String) {
            return this.getUniqueId().equals( (String) obj);
        }
        else if(obj instanceof DownloadItem) {
            return this.getUniqueId().equals(((DownloadItem) obj).getUniqueId());
        }
        else {
            return super.equals(obj);
        }
    }

    /**
     * Tags each log line with this class's simple name.
     */
    private void log(String data){
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }


    //endregion "Serialization & DeSerialization"
}
