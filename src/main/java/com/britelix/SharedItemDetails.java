/*
 * Models one shared file item built from a JSON record, exposing its size, paths, icon, sharing
 * URL, expiry and progress through the BriteLixSharedItem interface. Construction goes through
 * initializeVariables, which copies each JSON field into a public field and derives serverId from
 * uniqueId. It then uses serverId to turn relative icon and progress-thumbnail paths into full
 * request URLs. The same JSON object is kept in baseJsonObject and updated in place by
 * setAsDownloaded. The remaining methods combine these fields with the local file system,
 * DownloadManager and NotificationManager to report local file presence and download progress, and
 * to choose polling intervals.
 */
package com.britelix;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedItemDetails implements BriteLixSharedItem {

    /**
     * Upload state parsed from the JSON "status" field; toString gives the same upper-case words
     * that from accepts.
     */
    public enum SharedItemDetailsStatus {
        UPLOADING,
        LIVE;

        @Override
        public String toString() {
            String ret = null;
            switch (this) {
                case UPLOADING:
                    ret = "UPLOADING";
                    break;
                case LIVE:
                    ret = "LIVE";
                    break;
                default:
                    break;
            }

            return ret;
        }

        /**
         * Matches case-insensitively, so "live" and "LIVE" both give LIVE; any other text gives
         * null, and str must not be null since equalsIgnoreCase is called on it.
         */
        public static SharedItemDetailsStatus from(String str) {
            if (str.equalsIgnoreCase("UPLOADING"))
                return UPLOADING;
            else if (str.equalsIgnoreCase("LIVE"))
                return LIVE;
            return null;
        }
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public long getFileSizeInBytes() {
        // Rounds up to whole bytes using 1024-based units, for example 1.5 MB becomes 1.5 × 1024 ×
        // 1024 = 1572864 bytes.
        return Math.round(Math.ceil(getFileSizeInMb() * 1024 * 1024));
    }

    @Override
    public double getFileSizeInMb() {
        return fileSizeInMb;
    }

    @Override
    public double getFileSizeInKb() {
        // Rounded up, so 0.001 MB (1.024 KB) reports as 2 KB.
        return Math.ceil(getFileSizeInMb() * 1024);
    }

    public String getNoOfDownloads() {
        // Concatenating with "" gives the decimal text of downloadCount, for example "0" when the
        // JSON had no downloadCount.
        return downloadCount + "";
    }

    @Override
    public boolean isSameFileWithoutModification(BriteLixSharedItem sharedItem) {
        // Two items count as the same unmodified file only when their raw paths (without the
        // friendly prefix) match ignoring case and both the size in MB and the last-modified value
        // are exactly equal.
        String filePath = getFileAbsolutePath(false);
        String anotherFilePath = sharedItem.getFileAbsolutePath(false);
        return filePath.equalsIgnoreCase(anotherFilePath)
                && getFileSizeInMb() == sharedItem.getFileSizeInMb()
                && getLastModifiedDateOfFile() == sharedItem.getLastModifiedDateOfFile();
    }

    @Override
    public long getLastModifiedDateOfFile() {
        // Zero when the JSON record had no fileLastModifiedAt.
        return fileLastModifiedAt;
    }

    @Override
    public String getFileAbsolutePath(boolean addFriendlyNamePrefix) {
        // fileAbsolutePath is set to an empty string, not null, when the JSON lacks it, so null
        // here only occurs before initialization.
        if (fileAbsolutePath == null) return null;
        return addFriendlyNamePrefix ? DeviceStorageType.formatFilePathToFriendlyString(fileAbsolutePath) : fileAbsolutePath;
    }

    public String getDownloadedFilePath(boolean addFriendlyNamePrefix) {
        // Null until a download path is read from JSON or set by setAsDownloaded.
        if (downloadedFilePath == null) return null;
        return addFriendlyNamePrefix ? DeviceStorageType.formatFilePathToFriendlyString(downloadedFilePath) : downloadedFilePath;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public String getDisplayFileName() {
        return displayFileName;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    @Override
    public boolean isOnGoingUpload() {
        return false;
    }

    /**
     * Memoized icon; set only when the cache or a real file produced a bitmap.
     */
    private Bitmap iconBitmap;
    private boolean hasCustomIcon;

    /**
     * Looks up the icon in order: the in-memory field, the thumbnail cache, the downloaded copy,
     * then the original uploaded file. The extension-based default icon is returned without being
     * stored, so a later call tries the cache and files again once they exist.
     */
    @Override
    public Bitmap getIconBitmap(Context context) {
        Bitmap ret = null;
        if (iconBitmap != null)
            ret = iconBitmap;
        else {
            ret = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(context, this);
            if (ret != null)
                iconBitmap = ret;
            else {
                if (fileExistInDownloadLocation()) {
                    ret = FileIconLoader.getBitmapIcon(getDownloadedFile(), context, hasCustomIcon);
                    iconBitmap = ret;
                } else if (fileExistInUploadLocation()) {
                    ret = FileIconLoader.getBitmapIcon(getUploadedFile(), context, hasCustomIcon);
                    iconBitmap = ret;
                }
                if (ret == null) {
                    ret = FileIconLoader.getDefaultIconFromExtension(fileExtension, context);
                }
            }
        }
        return ret;
    }

    @Override
    public String getFormattedFileSizeString() {
        return BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInMb(fileSizeInMb);
    }

    @Override
    public String getSharingUrl() {
        return sharingUrl;
    }

    @Override
    public boolean hasCustomIcon() {
        return hasCustomIcon;
    }

    @Override
    public void setSharingUrlAsClipboardData(Context context) {
        BriteLixGlobals.setClipboardData(context, BriteLixGlobals.createSharingMessageWithUrl(this));
    }

    /**
     * With sharingMsgWithDetails true the clipboard gets the full sharing message; with false it
     * gets only the bare sharingUrl, which is null if the JSON had none.
     */
    @Override
    public void setSharingUrlAsClipboardData(Context context, boolean sharingMsgWithDetails) {
        if (sharingMsgWithDetails) {
            BriteLixGlobals.setClipboardData(context, getSharingMessageWithUrl());
        } else
            BriteLixGlobals.setClipboardData(context, sharingUrl);
    }

    @Override
    public String getTypeDisplayName() {
        // Joins the item type's friendly name and the extension with a slash.
        return itemType.getFriendlyName() + "/" + getFileExtension();
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public Uri getThumbnailUri() {
        Uri ret = null;
        // An empty or missing thumbnailUrl yields null; any parse exception is swallowed and also
        // yields null.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            try {
                ret = Uri.parse(thumbnailUrl);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public boolean hasCustomIconForLocalFile() {
        return FileIconLoader.hasCustomIconForLocalFile(getFileExtension());
    }

    /**
     * An index outside the list, or a null list, is caught and gives null instead of throwing.
     */
    public ProgressThumbnail getProgressThumbnail(int index) {
        ProgressThumbnail ret = null;
        try {
            ret = thumbnails.get(index);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Also null when the entry's URL cannot be parsed.
     */
    public Uri getProgressThumbnailUri(int index) {
        Uri ret = null;
        try {
            ret = Uri.parse(thumbnails.get(index).thumbnailUrl);
        } catch (Exception e) {
        }
        return ret;
    }

    private String buildThumbnailUrl() {
        String customIconFileRelativePath = BriteLixAPI.getDefaultCustomIconRelativeUrl(getFileExtension());
        // replace @rowId@
        customIconFileRelativePath = customIconFileRelativePath.replace("@rowId@", rowId + "");
        return BriteLixAPI.getApiRequestUrlForSharedItemCustomIcon(serverId, customIconFileRelativePath);
    }

    @Override
    public String getSharingMessageWithUrl() {
        return BriteLixGlobals.createSharingMessageWithUrl(this);
    }

    /**
     * True only with at least two progress thumbnails; a single thumbnail counts as none.
     */
    public boolean hasThumbnails() {
        return (thumbnails.size() > 1);
    }

    /**
     * Uses the stored expiry when known; otherwise adds the default expiry length to the upload
     * finish time, or to the current time if that is also unknown. With the default of 720 hours,
     * an upload finished at time T is expected to expire 30 days after T.
     */
    public Date getExpectedExpiryDate() {
        Date ret = null;
        if (uploadExpiryDate != null)
            ret = uploadExpiryDate;
        else {
            Calendar cal = Calendar.getInstance();
            if (uploadFinishedAt != null)
                cal.setTime(uploadFinishedAt);
            else
                cal.setTime(new Date());
            cal.add(Calendar.HOUR, SharedItemExpiryType.getDefaultExpiryType().getValueInHours());
            ret = cal.getTime();
        }
        return ret;
    }

    /**
     * Builds the local save path from the item type's target directory and the display name with
     * illegal characters replaced; this path is the fallback wherever downloadedFilePath is null.
     */
    public String getFilePathToSave() {
        return BriteLixFileSystem.getTargetDirectoryForItemType(itemType, true) +
                File.separator + BriteLixGlobals.replaceIllegalCharsInFileName(getDisplayFileName());
    }

    public Uri getTargetFileUriToSave() {
        String filePath = getFilePathToSave();
        File targetFile = new File(filePath);
        return Uri.fromFile(targetFile);
    }

    public boolean fileExistInUploadLocation() {
        // An empty or missing upload path counts as not existing without touching the file system.
        return !TextUtils.isEmpty(fileAbsolutePath) ? new File(fileAbsolutePath).exists() : false;
    }

    public boolean fileExistInDownloadLocation() {
        // Prefers the recorded download path and falls back to the computed save path.
        return downloadedFilePath == null ? new File(getFilePathToSave()).exists() : new File(downloadedFilePath).exists();
    }

    /**
     * Records the save path and the current time, and mirrors both into baseJsonObject. The time
     * is stored as epoch milliseconds so that initializeVariables reads it back with getLong.
     */
    public void setAsDownloaded() throws JSONException {
        downloadedFilePath = getFilePathToSave();
        downloadFinishedAt = new Date();
        baseJsonObject.put("downloadedFilePath", downloadedFilePath);
        baseJsonObject.put("downloadFinishedAt", downloadFinishedAt.getTime());
    }

    public File getUploadedFile() {
        // Null for an empty path, unlike getDownloadedFile, which always returns a File.
        return TextUtils.isEmpty(fileAbsolutePath) ? null : new File(fileAbsolutePath);
    }

    public File getDownloadedFile() {
        return downloadedFilePath == null ? new File(getFilePathToSave()) : new File(downloadedFilePath);
    }

    /**
     * Reads the byte counts for downloadingId from DownloadManager and returns a percentage, for
     * example 2500000 of 10000000 bytes gives 25. Returns -1 when no row matches, when the total
     * size is reported as -1, or when any exception occurs.
     */
    public int getDownloadProgressFromDownloadManager(Context context) {
        int progress = -1;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadingId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long size = c.getLong(sizeIndex);
                long downloaded = c.getLong(downloadedIndex);
                if (size != -1)
                    progress = (int) Math.round(downloaded * 100.0 / size);
            }
            c.close();
        } catch (Exception e) {
        }
        return progress;
    }

    /**
     * Estimates progress by comparing the partial file's size on disk with the expected size, both
     * in KB; 512 KB on disk against 2 MB (2048 KB) gives 25. Results of exactly 0 or 100 are
     * reported as -1, the same as a missing file or an error.
     */
    public int getDownloadProgressFromFile() {
        int progress = -1;
        try {
            File file = getDownloadedFile();
            if (file != null && file.exists()) {
                long currentFileSize = BriteLixGlobals.getFileSizeInBytes(file);
                double currentFileSizeInKb = currentFileSize / 1024.0;
                log("currentFileSizeInKb : " + currentFileSizeInKb + " / " + fileSizeInMb * 1024 + " --- " + currentFileSize);
                progress = (int) Math.round((currentFileSizeInKb / (fileSizeInMb * 1024)) * 100);
                if (progress == 0 || progress == 100)
                    progress = -1;
            }
        } catch (Exception e) {
        }
        return progress;
    }

    /**
     * Picks a count from the size in MB, growing from 3 for small files to 15 above 500 MB. Sizes
     * in no range keep the starting value 4. These include under 1 MB, from 25 to 26 MB inclusive,
     * and exactly 18, 50, 100 or 500 MB.
     */
    public int getProgressRepetitionErrorCount() {
        int ret = 4;
        if (fileSizeInMb >= 1 && fileSizeInMb < 5) ret = 3;
        else if (fileSizeInMb >= 5 & fileSizeInMb < 10) ret = 3;
        else if (fileSizeInMb >= 10 & fileSizeInMb < 18) ret = 4;
        else if (fileSizeInMb > 18 && fileSizeInMb < 25) ret = 5;
        else if (fileSizeInMb > 26 && fileSizeInMb < 50) ret = 7;
        else if (fileSizeInMb > 50 && fileSizeInMb < 100) ret = 9;
        else if (fileSizeInMb > 100 && fileSizeInMb < 500) ret = 11;
        else if (fileSizeInMb > 500) ret = 15;
        return ret;
    }

    /**
     * Cancels the notification whose id is this item's rowId; failures are passed to
     * ExceptionManager rather than thrown.
     */
    public void cancelCurrentNotification(Context context) {
        try {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(rowId);
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "cancelCurrentNotification");
        }
    }

    /**
     * Returns milliseconds starting from one minute. Under 10 MB halves it to 30000, strictly
     * between 10 and 20 MB keeps 60000, and strictly between 20 and 50 MB doubles it to 120000.
     * Everything else, including exactly 10 or 20 MB, gets 240000.
     */
    public int getCheckForUploadingStatusTimerInterval() {
        int ret = 1 * 60 * 1000;
        if (fileSizeInMb < 10)
            ret /= 2;
        else if (fileSizeInMb > 10 && fileSizeInMb < 20)
            ret *= 1;
        else if (fileSizeInMb > 20 && fileSizeInMb < 50)
            ret *= 2;
        else
            ret *= 4;
        return ret;
    }

    // returns in milliseconds
    public int getCheckForDownloadingProgressTimerInterval() {
        // Scales one second by size with exclusive bounds: under 1 MB gives 3000, 1–5 MB 5000,
        // 5–15 MB 7000, 15–25 MB 10000 and 25–50 MB 15000. Exact bounds such as 1 or 5 MB, and
        // anything 50 MB or larger, give 20000.
        int ret = 1 * 1000;
        if (fileSizeInMb < 1)
            ret *= 3;
        else if (fileSizeInMb > 1 && fileSizeInMb < 5)
            ret *= 5;
        else if (fileSizeInMb > 5 && fileSizeInMb < 15)
            ret *= 7;
        else if (fileSizeInMb > 15 && fileSizeInMb < 25)
            ret *= 10;
        else if (fileSizeInMb > 25 && fileSizeInMb < 50)
            ret *= 15;
        else
            ret *= 20;
        return ret;
    }

    /**
     * Strictly greater than 24.5 MB, so exactly 24.5 returns false.
     */
    public boolean isBiggerThanGoogleDriveVirusScanningLimit() {
        return (fileSizeInMb > 24.5 ? true : false);
    }

    /**
     * The JSON record this item was parsed from, held by reference; setAsDownloaded writes into it
     * and toString prints it.
     */
    public JSONObject baseJsonObject;
    /**
     * uniqueId is set before parsing so serverId can be derived from it; a "uniqueId" key in the
     * JSON overrides it.
     */
    public SharedItemDetails(Context context, String sharedItemUniqueId, JSONObject sharedItemDetailsJsonObject) {
        uniqueId = sharedItemUniqueId;
        initializeVariables(sharedItemDetailsJsonObject);
    }

    /**
     * Leaves every field at its default; only from and the other constructor fill them.
     */
    public SharedItemDetails() {

    }

    /**
     * No external id is given, so uniqueId comes only from the JSON's "uniqueId" key and is null
     * when serverId is derived if that key is absent.
     */
    public static SharedItemDetails from(JSONObject sharedItemDetailsJsonObject) {
        SharedItemDetails ret = new SharedItemDetails();
        ret.initializeVariables(sharedItemDetailsJsonObject);
        return ret;
    }

    /**
     * Starts a Fresco load only when a parseable thumbnail URL exists; otherwise the listener is
     * not passed on.
     */
    public void loadCustomIconFromServer(Context context, FileIconLoader.AsyncImageLoaderListener asyncImageLoaderListener) {
        Uri thumbnailUri = getThumbnailUri();
        if (thumbnailUri != null)
            FileIconLoader.getBitmapUsingFresco(context, thumbnailUri, asyncImageLoaderListener);
    }

    public int rowId;
    public String uniqueId;
    public String thumbnailUrl;
    public String displayFileName;
    public Double fileSizeInMb;
    public String fileExtension;
    public ItemType itemType;
    public String serverId;
    public SharedItemDetailsStatus status;
    /**
     * Forced to 100 for any status other than UPLOADING, including an unrecognized one.
     */
    public int uploadPercentage;
    public int downloadPercentage;
    public ArrayList<ProgressThumbnail> thumbnails;
    public String sharingUrl;
    public int downloadCount;
    /**
     * DownloadManager id that getDownloadProgressFromDownloadManager filters on.
     */
    public long downloadingId;
    public Date downloadFinishedAt;
    public Date uploadFinishedAt;
    public Date uploadExpiryDate;
    public boolean isOngoingNotificationHided;
    public String googleDriveDownloadLink;
    public String googleDriveFileId;

    public long fileLastModifiedAt;
    public String fileAbsolutePath;
    public String downloadedFilePath;

    /**
     * All parsing runs in one try block, so a missing required key (fileExtension, fileName,
     * status, rowId or sizeInMb) or a bad date stops parsing there. The exception is reported and
     * later fields keep their defaults, for example thumbnails stays null if rowId is missing.
     */
    private void initializeVariables(JSONObject sharedItemDetailsJsonObject) {
        try {
            baseJsonObject = sharedItemDetailsJsonObject;

            if (sharedItemDetailsJsonObject.has("uniqueId"))
                uniqueId = sharedItemDetailsJsonObject.getString("uniqueId");

            isOngoingNotificationHided = false;
            fileExtension = sharedItemDetailsJsonObject.getString("fileExtension");
            displayFileName = sharedItemDetailsJsonObject.getString("fileName");
            // Must come before the thumbnail URLs and ProgressThumbnail construction below, which
            // build their URLs from serverId.
            serverId = BriteLixAPI.getServerIdFromDeviceOrSharedItemUniqueId(uniqueId);

            status = SharedItemDetailsStatus.from(sharedItemDetailsJsonObject.getString("status"));
            if (status == SharedItemDetailsStatus.UPLOADING) {
                if (!sharedItemDetailsJsonObject.has("uploadPercentage"))
                    uploadPercentage = 0;
                else
                    uploadPercentage = sharedItemDetailsJsonObject.getInt("uploadPercentage");
            } else
                uploadPercentage = 100;

            rowId = sharedItemDetailsJsonObject.getInt("rowId");

            thumbnailUrl = "";
            if (sharedItemDetailsJsonObject.has("thumbnailUrl")) {
                hasCustomIcon = true;
                thumbnailUrl = sharedItemDetailsJsonObject.getString("thumbnailUrl");
                // Values starting with "http", which includes https, are kept as they are;
                // anything else is treated as a server-relative path and expanded.
                if (!thumbnailUrl.startsWith("http"))
                    thumbnailUrl = BriteLixAPI.getApiRequestUrlForSharedItemCustomIcon(serverId, thumbnailUrl);
            } else {
                // Without a server thumbnail, a custom icon is assumed only when the extension has
                // one; thumbnailUrl stays empty otherwise.
                hasCustomIcon = FileIconLoader.hasCustomIconForLocalFile(fileExtension);
                if (hasCustomIcon)
                    thumbnailUrl = buildThumbnailUrl();
            }

            fileSizeInMb = sharedItemDetailsJsonObject.getDouble("sizeInMb");
            itemType = ItemType.fromExtension(fileExtension);

            if (sharedItemDetailsJsonObject.has("googleDriveDownloadLink"))
                googleDriveDownloadLink = sharedItemDetailsJsonObject.getString("googleDriveDownloadLink");

            if (sharedItemDetailsJsonObject.has("googleDriveFileId"))
                googleDriveFileId = sharedItemDetailsJsonObject.getString("googleDriveFileId");

            if (sharedItemDetailsJsonObject.has("sharingUrl"))
                sharingUrl = sharedItemDetailsJsonObject.getString("sharingUrl");

            if (sharedItemDetailsJsonObject.has("fileLastModifiedAt"))
                fileLastModifiedAt = sharedItemDetailsJsonObject.getLong("fileLastModifiedAt");
            else
                fileLastModifiedAt = 0;

            if (sharedItemDetailsJsonObject.has("fileAbsolutePath"))
                fileAbsolutePath = sharedItemDetailsJsonObject.getString("fileAbsolutePath");
            else
                fileAbsolutePath = "";

            if (sharedItemDetailsJsonObject.has("uploadExpiryDate") &&
                    sharedItemDetailsJsonObject.getString("uploadExpiryDate") != null) {
                // Keeps only the part before any "T" and parses it as yyyy-MM-dd in the default
                // time zone; the literal text "null" means no expiry. When that key is absent,
                // "uploadExpiringAt" is read as epoch milliseconds instead.
                String uploadExpiryDateString = sharedItemDetailsJsonObject.getString("uploadExpiryDate").split("T")[0];
                if (uploadExpiryDateString.equalsIgnoreCase("null"))
                    uploadExpiryDate = null;
                else
                    uploadExpiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(uploadExpiryDateString);
            } else if (sharedItemDetailsJsonObject.has("uploadExpiringAt"))
                uploadExpiryDate = new Date(sharedItemDetailsJsonObject.getLong("uploadExpiringAt"));
            else
                uploadExpiryDate = null;

            if (sharedItemDetailsJsonObject.has("downloadFinishedAt")) {
                // The Timestamp round trip keeps the same millisecond value.
                Timestamp timeStamp = new Timestamp(sharedItemDetailsJsonObject.getLong("downloadFinishedAt"));
                downloadFinishedAt = new Date(timeStamp.getTime());
            } else
                downloadFinishedAt = null;

            if (sharedItemDetailsJsonObject.has("downloadedFilePath"))
                downloadedFilePath = sharedItemDetailsJsonObject.getString("downloadedFilePath");
            else
                downloadedFilePath = null;

            if (sharedItemDetailsJsonObject.has("downloadCount"))
                downloadCount = sharedItemDetailsJsonObject.getInt("downloadCount");
            else
                downloadCount = 0;

            if (sharedItemDetailsJsonObject.has("uploadFinishedAt")) {
                Timestamp timeStamp = new Timestamp(sharedItemDetailsJsonObject.getLong("uploadFinishedAt"));
                uploadFinishedAt = new Date(timeStamp.getTime());
            } else
                uploadFinishedAt = null;

            // Rebuilt on each parse, in the JSON array's order.
            thumbnails = new ArrayList<ProgressThumbnail>();
            if (sharedItemDetailsJsonObject.has("thumbnails")) {
                JSONArray jsonArray = sharedItemDetailsJsonObject.getJSONArray("thumbnails");
                for (int i = 0; i < jsonArray.length(); i++)
                    thumbnails.add(new ProgressThumbnail(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(null, e, "Initialize SharedItemDetails Form JsonObject");
        }
    }

    /**
     * A non-static inner class, so initialize can read the enclosing item's serverId; instances
     * must be created after serverId is set.
     */
    public class ProgressThumbnail {
        public int rowId;
        public int progress;
        public String thumbnailUrl;
        public int durationInSeconds;

        private void initialize(int _rowId, int _progress, int _durationInSeconds, String _thumbnailUrl) {
            rowId = _rowId;
            durationInSeconds = _durationInSeconds;
            progress = _progress;
            thumbnailUrl = _thumbnailUrl;
            // The raw path is replaced by a full request URL, so thumbnailUrl never keeps the JSON
            // value after construction.
            thumbnailUrl = BriteLixAPI.getApiRequestUrlForSharedItemProgressThumbnail(serverId, thumbnailUrl);
        }

        public ProgressThumbnail(JSONObject progressThumbnailJsonObject) throws JSONException {
            // durationInSeconds becomes -1 when absent; rowId, progress and thumbnailUrl are
            // required and throw JSONException if missing.
            if (progressThumbnailJsonObject.has("durationInSeconds"))
                initialize(progressThumbnailJsonObject.getInt("rowId"),
                        progressThumbnailJsonObject.getInt("progress"),
                        progressThumbnailJsonObject.getInt("durationInSeconds"),
                        progressThumbnailJsonObject.getString("thumbnailUrl"));
            else
                initialize(progressThumbnailJsonObject.getInt("rowId"),
                        progressThumbnailJsonObject.getInt("progress"),
                        -1,
                        progressThumbnailJsonObject.getString("thumbnailUrl"));
        }
    }

    @Override
    public String toString() {
        // Debug text with one field per line, ending with the whole base JSON; the path line is
        // left out when fileAbsolutePath is null.
        StringBuilder ret = new StringBuilder();
        ret.append("\nuniqueId : " + uniqueId);
        ret.append("\nfileExtension : " + fileExtension);
        ret.append("\nfileSizeInMb : " + fileSizeInMb);
        ret.append("\ndownloadCount : " + downloadCount);
        ret.append("\nfileName : " + getDisplayFileName());
        if (fileAbsolutePath != null)
            ret.append("\nfileAbsolutePath : " + fileAbsolutePath);
        ret.append("\nserverId : " + serverId);
        ret.append("\nthumbnailUrl : " + thumbnailUrl);
        ret.append("\nhasCustomIcon : " + hasCustomIcon);
        ret.append("\ngoogleDriveDownloadLink : " + googleDriveDownloadLink);
        ret.append("\ngoogleDriveFileId : " + googleDriveFileId);
        ret.append("\nstatus : " + status);
        ret.append("\nbaseJson : " + baseJsonObject);
        return ret.toString();
    }

    /**
     * Tags messages with the simple class name.
     */
    private void log(String data) {
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }
}
