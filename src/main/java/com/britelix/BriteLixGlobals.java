/*
 * Gathers the app-wide static helpers in one place. It logs to logcat and to a text file, and it
 * keeps booleans, strings and longs in one private preferences file. On top of that file it keeps
 * stores of shared items as JSON objects keyed by unique id. Running uploads live in an ordered
 * in-memory map: at shutdown they are written to preferences as interrupted, and
 * resumeAllInterruptedOnGoingUploads merges them back into the map, clears the saved copy and
 * restarts them. Screens learn of changes through broadcasts whose actions and extras come from
 * MainActivity, and the remaining helpers turn files, sizes and durations into display text or
 * start other activities.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.api.services.drive.model.About;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: logging, preferences, the stores of shared items kept in
 * preferences as JSON, broadcasts to the screens, navigation and formatting.
 */
public class BriteLixGlobals {

    /**
     * Name of the single preferences file that every getter and setter here reads and writes; a
     * different name would leave values saved under this one unread.
     */
    private static final String SHARED_PREFS_NAME = "BriteLixSharedPrefs";
    /**
     * Preference key of the JSON store of live (sent) items, with one record per unique id.
     */
    private static final String LIVE_SHARED_ITEMS = "LIVE_SHARED_ITEMS";
    /**
     * Preference key of the JSON store of items downloaded on this device, with one record per
     * unique id.
     */
    private static final String DOWNLOADED_SHARED_ITEMS = "DOWNLOADED_SHARED_ITEMS";
    /**
     * Preference key of a JSON array of upload records that is saved at shutdown and removed once
     * resumeAllInterruptedOnGoingUploads has read it.
     */
    private static final String INTERRUPTED_ON_GOING_UPLOADS = "INTERRUPTED_ON_GOING_UPLOADS";
    /**
     * Preference key of a small JSON object holding the Drive quota values used and total.
     */
    private static final String GOOGLE_DRIVE_DETAILS = "GOOGLE_DRIVE_DETAILS";
    /**
     * Preference key of the user's choice to resume uploads on Wi-Fi only; when the key is absent
     * it reads as false, so uploads resume on any network.
     */
    private static final String AUTO_RESUME_UPLOADING_ON_WIFI_ONLY = "AUTO_RESUME_UPLOADING_ON_WIFI_ONLY";

    /** Running uploads keyed by unique id, in the order they started. */
    public static Map<String, UploadItem> onGoingUploads = new LinkedHashMap<String, UploadItem>();
    /** Read on transfer threads: while true each chunk of another transfer waits. */
    public static volatile boolean isInitiateUploadingTaskInProgress = false;

    /**
     * Items handed from one activity to another, keyed by a random UUID so that separate
     * hand-overs get distinct keys.
     */
    private static Map<String, SelectedItemInfo> selectedItems = new HashMap<String, SelectedItemInfo>();
    /**
     * Items whose server delete failed offline; the queue is kept in memory only, so it does not
     * outlive the process.
     */
    private static ArrayList<BriteLixSharedItem> briteLixSharedItemsToCancelOnNetworkRestore = new ArrayList<BriteLixSharedItem>();

    //region Logging

    public static void log(String message) {
        // Every message goes under the single tag "BriteLix", so one logcat filter shows them all.
        Log.d("BriteLix", message);
    }

    /** The parts after the tag are joined with " : ", for example (tag, item, error text). */
    public static void log(String tag, String... data) {
        // Example: log("Upload", "a.jpg", "timeout") writes "a.jpg : timeout" under the tag
        // "Upload".
        Log.d(tag, TextUtils.join(" : ", data));
    }

    /** Appends a line to the log file of BriteLixFileSystem; nothing is written before it is initialized. */
    public static void logToTextFile(String tag, String message) {
        // LOG_FILE stays null until the file system helper sets it, so earlier calls are dropped
        // without an error.
        if (BriteLixFileSystem.LOG_FILE == null) return;
        try {
            // The true flag opens the file in append mode, so each call adds one line after the
            // earlier ones instead of overwriting them.
            FileWriter fileWriter = new FileWriter(BriteLixFileSystem.LOG_FILE, true);
            // Each line starts with Date.toString() of the current time, followed by the tag and
            // the message separated by " : ".
            fileWriter.write(new Date() + " " + tag + " : " + message + "\n");
            fileWriter.close();
        } catch (Exception exp) {
            // A write failure goes to logcat only and is not rethrown, so the caller carries on.
            log(tag, "logToTextFile failed", exp.toString());
        }
    }

    //endregion

    //region Shared Preferences

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app, and every accessor below goes through here, so
        // they all share one file.
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value) {
        // commit() writes to disk before it returns, so the value is stored even if the process
        // ends right after.
        getSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, String value) {
        // Same synchronous commit as the boolean overload; under the SharedPreferences contract a
        // null value removes the key.
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        // No long getter exists here; a long is read back with
        // getSharedPreferences(context).getLong, as isLatestAppVersionDetailsCheckedTodayAlready
        // does.
        getSharedPreferences(context).edit().putLong(key, value).commit();
    }

    /** Stored as its text, so getStringFromSharedPreferences reads it back. */
    public static void saveToSharedPreferences(Context context, String key, JSONObject value) {
        // value must not be null, since toString is called on it.
        saveToSharedPreferences(context, key, value.toString());
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        // The platform throws ClassCastException when the key holds a value of another type.
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        // Unlike the setters, this uses apply(), which writes in the background; the in-memory
        // copy drops the key at once, so a read straight after already sees it as absent.
        getSharedPreferences(context).edit().remove(key).apply();
    }

    //endregion

    //region Stores Of Shared Items

    /** A store is one JSON object of item records keyed by unique id, in the order they were added. */
    private static JSONObject getSharedItemsStore(Context context, String storeKey) {
        try {
            // A missing key yields the default "{}", so the store is empty on first use.
            return new JSONObject(getStringFromSharedPreferences(context, storeKey, "{}"));
        } catch (JSONException exp) {
            // Unparseable text also gives an empty store, and the next put then overwrites the
            // stored text with a fresh object.
            return new JSONObject();
        }
    }

    /**
     * Read-modify-write of the whole store: each call parses the full JSON, changes one entry and
     * saves the whole text back, so the cost grows with the number of items.
     */
    private static void putToSharedItemsStore(Context context, String storeKey, String uniqueId, JSONObject record) {
        try {
            JSONObject store = getSharedItemsStore(context, storeKey);
            // A null record deletes the entry, which is how both remove methods reuse this one;
            // removing an absent id leaves the store as it was but still saves it.
            if (record == null) store.remove(uniqueId);
            else store.put(uniqueId, record);
            saveToSharedPreferences(context, storeKey, store);
        } catch (JSONException exp) {
            // The JSONException comes from put, for example with a null unique id; it is reported
            // and the store is not saved.
            ExceptionManager.processCaughtException(context, exp, "putToSharedItemsStore " + storeKey + " : " + uniqueId);
        }
    }

    private static SharedItemDetails getSharedItemDetailsFromStore(Context context, String storeKey, String uniqueId) {
        // optJSONObject returns null both for a missing id and for an entry that is not an object,
        // so both cases give null here.
        JSONObject record = getSharedItemsStore(context, storeKey).optJSONObject(uniqueId);
        return record == null ? null : new SharedItemDetails(context, uniqueId, record);
    }

    private static ArrayList<SharedItemDetails> getSharedItemsFromStore(Context context, String storeKey) {
        ArrayList<SharedItemDetails> sharedItems = new ArrayList<SharedItemDetails>();
        JSONObject store = getSharedItemsStore(context, storeKey);
        // On Android, org.json keeps keys in insertion order, which is why the lists come out
        // oldest first; replacing an existing id keeps its place.
        Iterator<String> uniqueIds = store.keys();
        while (uniqueIds.hasNext()) {
            String uniqueId = uniqueIds.next();
            JSONObject record = store.optJSONObject(uniqueId);
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            if (record != null) sharedItems.add(new SharedItemDetails(context, uniqueId, record));
        }
        return sharedItems;
    }

    public static void addOnGoingUpload(UploadItem uploadItem) {
        // A second upload with the same unique id replaces the first one but keeps its position in
        // the LinkedHashMap.
        onGoingUploads.put(uploadItem.getUniqueId(), uploadItem);
    }

    public static void removeOnGoingUpload(UploadItem uploadItem) {
        // Removing an id that is not in the map does nothing.
        onGoingUploads.remove(uploadItem.getUniqueId());
    }

    public static UploadItem getOnGoingUpload(String uniqueId) {
        // Returns null for an id that is not running.
        return onGoingUploads.get(uniqueId);
    }

    public static boolean hasOnGoingUploads() {
        return !onGoingUploads.isEmpty();
    }

    /** A completed upload becomes a "Sent" item; its record is read back through SharedItemDetails. */
    public static void addLiveSharedItem(UploadItem uploadItem, Context context) {
        // The record is the upload's own toJsonObject; adding again under the same id replaces the
        // earlier record.
        putToSharedItemsStore(context, LIVE_SHARED_ITEMS, uploadItem.getUniqueId(), uploadItem.toJsonObject());
    }

    public static SharedItemDetails getLiveSharedItemDetails(String uniqueId, Context context) {
        return getSharedItemDetailsFromStore(context, LIVE_SHARED_ITEMS, uniqueId);
    }

    /** Oldest first. With removeExpiredItems, items whose link has expired are left out. */
    public static ArrayList<SharedItemDetails> getLiveSharedItemsAsList(Context context, boolean removeExpiredItems) {
        ArrayList<SharedItemDetails> liveSharedItems = getSharedItemsFromStore(context, LIVE_SHARED_ITEMS);
        Date now = new Date();
        // The loop walks backwards, so remove(i) does not shift the items still to be visited;
        // with removeExpiredItems false the condition fails at once and nothing is removed.
        for (int i = liveSharedItems.size() - 1; removeExpiredItems && i >= 0; i--) {
            // An item counts as expired only when its expected expiry date is strictly before the
            // moment the list was read.
            if (liveSharedItems.get(i).getExpectedExpiryDate().before(now)) liveSharedItems.remove(i);
        }
        return liveSharedItems;
    }

    public static void removeLiveSharedItem(String uniqueId, Context context) {
        putToSharedItemsStore(context, LIVE_SHARED_ITEMS, uniqueId, null);
    }

    /** Keeps the item's own JSON, which setAsDownloaded has extended with the download details. */
    public static void addDownloadedSharedItem(SharedItemDetails sharedItemDetails, Context context) {
        // baseJsonObject is stored as it is, so the downloaded store keeps every field the item's
        // JSON holds.
        putToSharedItemsStore(context, DOWNLOADED_SHARED_ITEMS, sharedItemDetails.getUniqueId(), sharedItemDetails.baseJsonObject);
    }

    public static SharedItemDetails getDownloadedSharedItemDetails(String uniqueId, Context context) {
        return getSharedItemDetailsFromStore(context, DOWNLOADED_SHARED_ITEMS, uniqueId);
    }

    /** Oldest first. With removeItemsWithoutFile, items whose downloaded file is gone are left out. */
    public static ArrayList<SharedItemDetails> getDownloadedSharedItemsAsList(Context context, boolean removeItemsWithoutFile) {
        ArrayList<SharedItemDetails> downloadedSharedItems = getSharedItemsFromStore(context, DOWNLOADED_SHARED_ITEMS);
        // The same backward walk as in getLiveSharedItemsAsList, skipped entirely when
        // removeItemsWithoutFile is false.
        for (int i = downloadedSharedItems.size() - 1; removeItemsWithoutFile && i >= 0; i--) {
            if (!downloadedSharedItems.get(i).fileExistInDownloadLocation()) downloadedSharedItems.remove(i);
        }
        return downloadedSharedItems;
    }

    public static void removeDownloadedSharedItem(String uniqueId, Context context) {
        putToSharedItemsStore(context, DOWNLOADED_SHARED_ITEMS, uniqueId, null);
    }

    /** An ongoing upload or an unexpired live share of the same unmodified file, or null. */
    public static BriteLixSharedItem getBriteLixSharedItemIfAlreadyExists(Context context, UploadItem uploadItem) {
        // Ongoing uploads are checked first, in start order, so a file that is still uploading
        // wins over an older live share of it.
        ArrayList<BriteLixSharedItem> sharedItems = new ArrayList<BriteLixSharedItem>(onGoingUploads.values());
        // Expired shares are filtered out, so an expired link is never offered again.
        sharedItems.addAll(getLiveSharedItemsAsList(context, true));
        for (BriteLixSharedItem sharedItem : sharedItems) {
            // The first match is returned, so later duplicates are not looked at.
            if (uploadItem.isSameFileWithoutModification(sharedItem)) return sharedItem;
        }
        return null;
    }

    /** Saved at shutdown; running uploads are stored as INTERRUPTED so they resume when the network returns. */
    public static void saveCurrentOnGoingUploadsToSharedPrefsAsInterrupted(Context context) throws JSONException {
        JSONArray uploads = new JSONArray();
        for (UploadItem uploadItem : onGoingUploads.values()) {
            JSONObject record = uploadItem.toJsonObject();
            // A paused upload keeps its PAUSED status and is therefore not restarted on resume;
            // any other status is rewritten as INTERRUPTED in the record, and the item's own
            // uploadingStatus field is not touched here.
            if (uploadItem.uploadingStatus != UploadItem.UploadItemStatus.PAUSED)
                record.put("uploadingStatus", UploadItem.UploadItemStatus.INTERRUPTED.toString());
            uploads.put(record);
        }
        // The array replaces any array saved earlier and is committed synchronously, so it
        // survives the process ending right after.
        saveToSharedPreferences(context, INTERRUPTED_ON_GOING_UPLOADS, uploads.toString());
    }

    /**
     * Restarts the interrupted uploads of this run and brings back those saved at shutdown. On a
     * mobile network nothing resumes when the user allows it on Wi-Fi only.
     */
    public static void resumeAllInterruptedOnGoingUploads(Context context, int connectivityType) {
        // With the Wi-Fi-only setting on and any other connection type, this returns before
        // reading or clearing the saved array, so the saved uploads wait for a Wi-Fi connection.
        if (connectivityType != ConnectivityManager.TYPE_WIFI && autoResumeUploadingOnWifiOnly(context)) return;
        try {
            // A missing key gives "[]", so the loop is skipped when nothing was saved.
            JSONArray uploads = new JSONArray(getStringFromSharedPreferences(context, INTERRUPTED_ON_GOING_UPLOADS, "[]"));
            for (int i = 0; i < uploads.length(); i++) {
                // Records are rebuilt through UploadItem.from; when an upload with the same id is
                // already running in memory, it is kept and the saved copy is ignored.
                UploadItem uploadItem = UploadItem.from(context, uploads.getJSONObject(i));
                if (!onGoingUploads.containsKey(uploadItem.getUniqueId())) addOnGoingUpload(uploadItem);
            }
        } catch (Exception exp) {
            // Any failure, such as a corrupt array or a bad record, stops the loop there, and the
            // items added before it stay in the map.
            ExceptionManager.processCaughtException(context, exp, "resumeAllInterruptedOnGoingUploads");
        }
        // The saved array is cleared even after a failure, so the next call does not read the same
        // bad array again.
        clearInterruptedOnGoingUploadsDueToServiceDisconnectFromSharedPrefs(context);
        // A copy of the values is iterated, so changes made to the map during startUploading do
        // not disturb the loop.
        for (UploadItem uploadItem : new ArrayList<UploadItem>(onGoingUploads.values())) {
            // Only INTERRUPTED uploads restart; paused uploads and those in any other state are
            // left alone.
            if (uploadItem.uploadingStatus == UploadItem.UploadItemStatus.INTERRUPTED) {
                log("Resuming Upload Of " + uploadItem.getDisplayFileName());
                uploadItem.startUploading();
            }
        }
    }

    public static void clearInterruptedOnGoingUploadsDueToServiceDisconnectFromSharedPrefs(Context context) {
        // Uses the asynchronous apply() of removeFromSharedPreferences.
        removeFromSharedPreferences(context, INTERRUPTED_ON_GOING_UPLOADS);
    }

    public static boolean autoResumeUploadingOnWifiOnly(Context context) {
        return getBooleanFromSharedPreferences(context, AUTO_RESUME_UPLOADING_ON_WIFI_ONLY, false);
    }

    /** Queues a server delete that failed for lack of network. */
    public static void addBriteLixSharedItemsToCancelOnNetworkRestore(BriteLixSharedItem briteLixSharedItem) {
        // No duplicate check is made, so the same item can be queued more than once.
        briteLixSharedItemsToCancelOnNetworkRestore.add(briteLixSharedItem);
    }

    /** Retries each queued delete; an item leaves the queue once the server has deleted it. */
    public static void executeBriteLixSharedItemsToCancelOnNetworkRestoreRemoval() {
        // A copy is iterated because the success callback removes items from the queue; each
        // queued item gets its own DeleteSharedItemTask.
        for (BriteLixSharedItem briteLixSharedItem : new ArrayList<BriteLixSharedItem>(briteLixSharedItemsToCancelOnNetworkRestore)) {
            new DeleteSharedItemTask(briteLixSharedItem, new DeleteSharedItemTask.DeleteSharedItemTaskListener() {
                @Override
                public void onDeleteSharedItemTaskSuccess(BriteLixSharedItem deletedSharedItem) {
                    // ArrayList.remove matches by equals, so the item leaves the queue only when
                    // the callback hands back an equal item.
                    briteLixSharedItemsToCancelOnNetworkRestore.remove(deletedSharedItem);
                }

                @Override
                public void onDeleteSharedItemTaskError(BriteLixSharedItem deletedSharedItem, JSONObject resultJObject, Exception exceptionCaused) {
                    // On failure the item stays queued for the next run of this method.
                    log("Deleting " + deletedSharedItem.getUniqueId() + " failed again : " + resultJObject);
                }
            }).executeOnPreferredExecutor();
        }
    }

    public static void setAsInitiateUploadToServerTaskInProgress() {
        // While the flag is true, other transfers hold their chunks, so each call needs a matching
        // setAsInitiateUploadToServerTaskNotInProgress for them to go on.
        isInitiateUploadingTaskInProgress = true;
    }

    public static void setAsInitiateUploadToServerTaskNotInProgress() {
        isInitiateUploadingTaskInProgress = false;
    }

    /** Milliseconds each transfer sleeps per chunk: 200 for every other running transfer. */
    public static long getTimeToSleepToAllowOtherRequestsToGoThrough() {
        // Counts the uploads in memory plus the downloader's ongoing downloads, taking a null
        // download map as none.
        int noOfTransfers = onGoingUploads.size() + (DownloaderService.onGoingDownloads == null ? 0 : DownloaderService.onGoingDownloads.size());
        // Example: 3 uploads and 1 download make 4 transfers and (4 - 1) * 200 = 600 ms, while one
        // transfer alone gives 0; the 200L keeps the product a long.
        return noOfTransfers > 1 ? (noOfTransfers - 1) * 200L : 0;
    }

    /** Hands an item over to another activity; the returned key goes in the Intent. */
    public static String setSelectedItem(SelectedItemInfo selectedItemInfo) {
        String key = UUID.randomUUID().toString();
        selectedItems.put(key, selectedItemInfo);
        return key;
    }

    public static SelectedItemInfo getSelectedItem(String key) {
        // Returns null for an unknown key; the entry stays in the map, so the same key can be read
        // more than once.
        return selectedItems.get(key);
    }

    public static void saveGoogleDriveDetailsToSharedPrefs(Context context, About about) {
        try {
            JSONObject details = new JSONObject();
            // Both quota values come from the Drive About resource; under Android's
            // JSONObject.put, a null Long leaves its key out of the object.
            details.put("quotaBytesUsed", about.getQuotaBytesUsed());
            details.put("quotaBytesTotal", about.getQuotaBytesTotal());
            saveToSharedPreferences(context, GOOGLE_DRIVE_DETAILS, details);
        } catch (JSONException exp) {
            ExceptionManager.processCaughtException(context, exp, "saveGoogleDriveDetailsToSharedPrefs");
        }
    }

    /** Null until the Drive details have been saved. */
    public static JSONObject getGoogleDriveDetailsFromSharedPrefs(Context context) {
        try {
            // The null default tells a never-saved value apart from a saved one, and unparseable
            // text is treated as never saved.
            String details = getStringFromSharedPreferences(context, GOOGLE_DRIVE_DETAILS, null);
            return details == null ? null : new JSONObject(details);
        } catch (JSONException exp) {
            return null;
        }
    }

    public static boolean isLatestAppVersionDetailsCheckedTodayAlready(Context context) {
        // Days are compared as yyyyMMdd strings in the device's default time zone, so the check
        // rolls over at local midnight.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", getEnglishLocale());
        // The value is in epoch milliseconds; when it is absent, 0 is the epoch, a day long past,
        // so the first check returns false.
        long lastCheckedAt = getSharedPreferences(context).getLong("LATEST_APP_DETAILS_LAST_CHECKED_AT", 0);
        // Example: a check at 09:00 and now at 23:59 on the same day give equal strings and true;
        // after midnight the strings differ.
        return dayFormat.format(new Date(lastCheckedAt)).equals(dayFormat.format(new Date()));
    }

    //endregion

    //region Broadcasts To MainActivity

    public static void sendUploadBroadcastToMainActivity(Context context, boolean liveSharesUpdated, boolean onGoingUploadsUpdated, String uniqueId, UploadItem.UploadItemStatus newStatus) {
        Intent intent = new Intent(MainActivity.SENT_BROADCAST_TAG);
        // The two flags tell receivers which lists to reload: the live shares, the ongoing uploads
        // or both.
        intent.putExtra(MainActivity.SENT_BROADCAST_LIVE_SHARES_UPDATED, liveSharesUpdated);
        intent.putExtra(MainActivity.SENT_BROADCAST_ON_GOING_UPLOADS_UPDATED, onGoingUploadsUpdated);
        intent.putExtra(MainActivity.UPLOAD_ITEM_UNIQUE_ID, uniqueId);
        // The status travels as String.valueOf, so a null status arrives as the text "null".
        intent.putExtra(MainActivity.UPLOAD_ITEM_NEW_STATUS, String.valueOf(newStatus));
        context.sendBroadcast(intent);
    }

    public static void sendUploadProgressBroadcastToMainActivity(Context context, String uniqueId, int progress) {
        sendProgressBroadcast(context, MainActivity.UPLOAD_PROGRESS_BROADCAST_TAG, uniqueId, progress);
    }

    public static void sendDownloadBroadcastToMainActivity(Context context, boolean downloadedSharesUpdated, boolean onGoingDownloadsUpdated, String uniqueId, DownloadItem.DownloadItemStatus newStatus) {
        // Same shape as the upload broadcast, but with a DownloadItem status and the download
        // extra keys.
        Intent intent = new Intent(MainActivity.DOWNLOAD_BROADCAST_TAG);
        intent.putExtra(MainActivity.DOWNLOAD_BROADCAST_DOWNLOADED_SHARES_UPDATED, downloadedSharesUpdated);
        intent.putExtra(MainActivity.DOWNLOAD_BROADCAST_ON_GOING_DOWNLOADS_UPDATED, onGoingDownloadsUpdated);
        intent.putExtra(MainActivity.DOWNLOAD_ITEM_UNIQUE_ID, uniqueId);
        intent.putExtra(MainActivity.DOWNLOAD_ITEM_NEW_STATUS, String.valueOf(newStatus));
        context.sendBroadcast(intent);
    }

    public static void sendDownloadProgressBroadcastToMainActivity(Context context, String uniqueId, int progress) {
        sendProgressBroadcast(context, MainActivity.DOWNLOAD_PROGRESS_BROADCAST_TAG, uniqueId, progress);
    }

    public static void sendWaitingForOwnerToCompleteUploadProgressBroadcastToMainActivity(Context context, String uniqueId, int progress) {
        sendProgressBroadcast(context, MainActivity.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG, uniqueId, progress);
    }

    /**
     * All three progress broadcasts put the id and the value under the UPLOAD_ITEM_* extra keys,
     * even for downloads, so receivers read those keys for every action.
     */
    private static void sendProgressBroadcast(Context context, String action, String uniqueId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra(MainActivity.UPLOAD_ITEM_UNIQUE_ID, uniqueId);
        intent.putExtra(MainActivity.UPLOAD_ITEM_PROGRESS, progress);
        context.sendBroadcast(intent);
    }

    //endregion

    //region Navigation

    /** selectedFragmentIndex is one of MainActivity's INDEX_FRAGMENT_* values; a running MainActivity gets it in onNewIntent. */
    public static void openMainActivity(Context context, int selectedFragmentIndex) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, selectedFragmentIndex);
        // NEW_TASK allows a start from a service or another non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses a MainActivity already in the task, closes the activities above it and
        // sends the intent to onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void startDownloaderServicesIfStopped(Context context) {
        // A null shared instance is taken to mean the service is stopped, and only then is it
        // started.
        if (DownloaderService.getSharedInstance() == null) {
            context.startService(new Intent(context, DownloaderService.class));
        }
    }

    public static void openFileViaAnotherApplication(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is looked up from the extension, so a file with an unknown extension is
        // offered as application/octet-stream.
        intent.setDataAndType(Uri.fromFile(file), getMimeType(getFileExtension(file)));
        // NEW_TASK lets callers without an activity context start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exp) {
            // When no installed app can view this type, the user gets a toast instead of a crash.
            showShortToast(context, "No application found to open " + file.getName());
        }
    }

    public static void openGooglePlayListingOfBriteLix(Context context) {
        // The flag is saved before the store page opens, so it is set even if no app can handle
        // the link.
        saveToSharedPreferences(context, "IS_GOOGLE_PLAY_LISTING_OPENED", true);
        // The market scheme opens the app store page for this package; without a handler,
        // goToSocialNetwork shows a toast.
        goToSocialNetwork(context, "market://details?id=" + context.getPackageName(), true);
    }

    public static void goToSocialNetwork(Context context, String url, boolean openInNewTaskStack) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Callers outside an activity pass true, because the platform needs NEW_TASK to start an
        // activity from such a context.
        if (openInNewTaskStack) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exp) {
            showShortToast(context, "No application found to open " + url);
        }
    }

    public static void openEmailWithReceiverAsBriteLixSupport(Context context) {
        // ACTION_SENDTO with a mailto Uri limits the choices to email apps; the subject is
        // prefilled.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@sharing-app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "BriteLix Support");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exp) {
            showShortToast(context, "No email application found");
        }
    }

    public static void shareAboutBriteLixViaWhatsApp(Context context, boolean openInNewTaskStack) {
        // Delegates to SimpleShareMenuFactory with the messaging app's package name and a message
        // that ends with this app's store link, built from its package name.
        SimpleShareMenuFactory.openExternalAppForSharingText(context, "com.whatsapp",
                "Send files of any size over WhatsApp with BriteLix : https://play.google.com/store/apps/details?id=" + context.getPackageName(), openInNewTaskStack);
    }

    /** The system chooser for a text; with titleAsSubject the title is also the message subject. */
    public static void showNativeShareMenuForSharingText(Context context, String text, String chooserTitle, boolean openInNewTaskStack, boolean titleAsSubject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (titleAsSubject) sendIntent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        // createChooser shows the picker every time, even when the user has set a default app for
        // sharing text.
        Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
        if (openInNewTaskStack) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false; flag 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exp) {
            return false;
        }
    }

    /**
     * Explains how to turn the service on; its button opens the accessibility settings and marks
     * the trip, so the service opens the main activity once it connects.
     */
    public static AlertDialog createEnableAccessibilityServiceHelperAlertDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle("Turn On BriteLix");
        alertDialogBuilder.setMessage("In the Accessibility settings, tap BriteLix and switch it on to share files right from your chats.");
        // Cancelable, so back or a tap outside closes it without any action, just like Not Now.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is set before the settings open, so it is already true when the service
                // connects and reads it.
                MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere = true;
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
        alertDialogBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            // An empty listener still dismisses the dialog, because builder buttons close it on
            // click.
            public void onClick(DialogInterface dialog, int id) {}
        });
        // Returned without being shown; the caller decides when to show it.
        return alertDialogBuilder.create();
    }

    //endregion

    //region UI Helpers

    public static void showShortToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, normally the main thread, whereas
        // showLongSnackbar posts itself to the UI thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongSnackbar(Activity activity, final CoordinatorLayout coordinatorLayout, final String message, final boolean showDismissAction) {
        // runOnUiThread lets worker threads call this method; on the UI thread the Runnable runs
        // at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                if (showDismissAction) {
                    // The action's click dismisses the bar; without showDismissAction it closes
                    // only when it times out or is swiped away.
                    snackbar.setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                }
                snackbar.show();
            }
        });
    }

    public static void setClipboardData(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "BriteLix" describes the clip for the system and is not part of the copied
        // text.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("BriteLix", text));
    }

    /** Hides the callout of the running accessibility service, if any. */
    public static void hideCalloutToastLayout() {
        BriteLixAccessibilityService service = BriteLixAccessibilityService.getSharedInstance();
        // When no service is running there is nothing to hide, so the call is skipped.
        if (service != null) service.hideCalloutToastLayout();
    }

    public static int convertDpToPixels(float dp, Context context) {
        // Example: 16 dp at density 2.75 gives 44 px; Math.round rounds halves up.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A BitmapDrawable gives its own bitmap unless drawIntoNewBitmap is set. */
    public static Bitmap convertDrawableToBitmap(Drawable drawable, boolean drawIntoNewBitmap) {
        // A null drawable gives a null bitmap.
        if (drawable == null) return null;
        // This fast path returns the drawable's own bitmap, so drawing on the result also changes
        // the drawable.
        if (!drawIntoNewBitmap && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Math.max(1, ...) covers drawables such as plain colors whose intrinsic size is -1, which
        // createBitmap would reject.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable is scaled to fill the new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The text posted to chats: type symbol, name and size, then the link. */
    public static String createSharingMessageWithUrl(BriteLixSharedItem sharedItem) {
        // Example: "report.pdf" of 2 MB gives its type symbol, a space, "report.pdf (2 MB)", a
        // newline and the sharing link.
        return ItemType.getUtf8SymbolForFileExtension(sharedItem.getFileExtension()) + " " + sharedItem.getDisplayFileName()
                + " (" + sharedItem.getFormattedFileSizeString() + ")\n" + sharedItem.getSharingUrl();
    }

    //endregion

    //region Formatting & Files

    public static Locale getEnglishLocale() {
        // English keeps formatted numbers and dates in ASCII digits with '.' as the decimal
        // separator, whatever the device locale.
        return Locale.ENGLISH;
    }

    /** The text after the last dot, case kept; "" when there is none. */
    public static String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // Example: "archive.tar.gz" gives "gz", ".nomedia" gives "nomedia" and "notes." gives "".
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static String getFileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // Example: "archive.tar.gz" gives "archive.tar", and ".nomedia" gives "" because its only
        // dot is the first character.
        return dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
    }

    public static long getFileSizeInBytes(File file) {
        // File.length returns 0 for a file that does not exist.
        return file.length();
    }

    /** For example 1536 gives "1.5 KB" and 12900000 gives "12.3 MB". */
    public static String getFormattedFileSizeStringFromFileSizeInBytes(double sizeInBytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Divides by 1024 while the value is at least 1024 and a larger unit remains, so any size
        // past the TB step stays in TB.
        while (sizeInBytes >= 1024 && unit < units.length - 1) {
            sizeInBytes /= 1024;
            unit++;
        }
        // The "#.#" pattern keeps at most one decimal and drops a trailing zero: 1536 / 1024 = 1.5
        // gives "1.5 KB", and 2048 gives "2 KB".
        return new DecimalFormat("#.#", new DecimalFormatSymbols(getEnglishLocale())).format(sizeInBytes) + " " + units[unit];
    }

    public static String getFormattedFileSizeStringFromFileSizeInMb(double sizeInMb) {
        // Example: 0.5 MB is 524288 bytes, which formats as "512 KB".
        return getFormattedFileSizeStringFromFileSizeInBytes(sizeInMb * 1024 * 1024);
    }

    /** A number only, with two decimals; the caller adds " GB". */
    public static String convertBytesToGigaBytesWithFormatting(long bytes) {
        // Example: 1610612736 bytes divide to exactly 1.5 and print as "1.50"; the 1024.0 keeps
        // the division in floating point.
        return new DecimalFormat("0.00", new DecimalFormatSymbols(getEnglishLocale())).format(bytes / (1024.0 * 1024 * 1024));
    }

    /** Time remaining, for example "1 hr 5 mins", "2 mins 10 secs" or "45 secs". */
    public static String getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(int seconds) {
        int hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        // Example: 3900 seconds gives 1 hour and 5 minutes, "1 hr 5 mins"; once hours show, the
        // seconds are dropped.
        if (hours > 0) return hours + " hr " + minutes + " mins";
        // Example: 130 seconds gives "2 mins 10 secs".
        if (minutes > 0) return minutes + " mins " + (seconds % 60) + " secs";
        // Below 60 seconds only the seconds are shown, and 0 gives "0 secs".
        return seconds + " secs";
    }

    /** Video position, for example "3:05" or "1:02:09". */
    public static String getFormattedTimeDurationStringForSeconds(int seconds) {
        int hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        // Example: 185 gives "3:05" and 3729 gives "1:02:09"; minutes are zero-padded only in the
        // form with hours.
        return hours > 0 ? String.format(getEnglishLocale(), "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(getEnglishLocale(), "%d:%02d", minutes, seconds % 60);
    }

    /** Falls back to a generic binary type for an unknown extension. */
    public static String getMimeType(String extension) {
        // The extension is lowercased first because MimeTypeMap looks up lowercase extensions.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(getEnglishLocale()));
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    /** Resolves a file:// or content:// Uri to an absolute path; null when it cannot. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // A file Uri already carries the path, so no query is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        // Any other scheme, such as http, cannot be mapped to a path and gives null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        String filePath = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, as it is the single value read.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // An empty cursor fails moveToFirst and leaves the path null.
            if (cursor != null && cursor.moveToFirst())
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (Exception exp) {
            log("getFilePathFromUri", String.valueOf(uri), exp.toString());
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the read
            // throws.
            if (cursor != null) cursor.close();
        }
        return filePath;
    }

    public static String replaceIllegalCharsInFileName(String fileName) {
        // Each of \ / : * ? " < > | becomes "_", for example "a/b:c.txt" gives "a_b_c.txt".
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static String formatAppName(String appName) {
        // Example: a 20-character name keeps its first 16 characters, trimmed, plus ".."; names of
        // 18 characters or fewer stay as they are.
        return appName.length() > 18 ? appName.substring(0, 16).trim() + ".." : appName;
    }

    public static String formatFileName(String fileName) {
        return shortenFileName(fileName, 22);
    }

    public static String formatFileNameToDisplayInGridView(String fileName) {
        return shortenFileName(fileName, 14);
    }

    /** Cuts the middle of a long name and keeps its extension, for example "holiday_p...jpg". */
    private static String shortenFileName(String fileName, int maxLength) {
        if (fileName.length() <= maxLength) return fileName;
        String extension = getFileExtension(fileName);
        // Example: "family_holiday_pictures.jpeg" with maxLength 22 has extension "jpeg", so keep
        // is 22 - 4 - 3 = 15 and the result is "family_holiday_...jpeg"; with a long extension the
        // Math.max(1, ...) floor can make the result longer than maxLength.
        int keep = Math.max(1, maxLength - extension.length() - 3);
        return fileName.substring(0, keep) + "..." + extension;
    }

    public static boolean isFolderHidden(File folder) {
        // Only the folder's own name is checked, not its parents.
        return folder.getName().startsWith(".");
    }

    /** True when the file or one of its folders is hidden, or a folder holds a .nomedia file. */
    public static boolean isFileHiddenFromMediaScanner(File file) {
        // Walks from the file up through each parent until getParentFile returns null at the root.
        for (File current = file; current != null; current = current.getParentFile()) {
            // Example: for "/sdcard/.thumbs/a.jpg" the ".thumbs" step returns true; a .nomedia
            // file in any ancestor folder also counts.
            if (current.getName().startsWith(".") || new File(current, ".nomedia").exists()) return true;
        }
        return false;
    }

    //endregion

    //region Device Details

    /** "" when the IMEI cannot be read (no telephony or no permission). */
    public static String getDeviceIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw a SecurityException without the phone-state permission, and
            // the catch turns that into "".
            imei = telephonyManager.getDeviceId();
        } catch (Exception exp) {
            log("getDeviceIMEI", "not available", exp.toString());
        }
        // A null ID, such as on a device without telephony, also becomes "".
        return imei == null ? "" : imei;
    }

    public static String getVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionSDKInt() {
        // SDK_INT is the API level, the value to compare against Build.VERSION_CODES.
        return Build.VERSION.SDK_INT;
    }

    public static String getModelNo() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    //endregion
}
