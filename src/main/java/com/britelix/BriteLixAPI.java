/*
 * Builds the HTTP endpoint URLs the app calls. Fixed endpoints hang off WEB_ROOT and are composed
 * once, when the class loads. Per-server endpoints stay null until updateERPServer fills them from
 * a server subdomain, so it must run before any of them is read. The other methods fill
 * placeholder tokens, or derive a server subdomain from the character after the first underscore
 * of a device or shared-item unique id.
 */
package com.britelix;

import android.content.Context;
import android.os.Build;

public class BriteLixAPI {

    public static final String REPLACE_ROW_ID = "@rowId@";
    public static final String REPLACE_VERSION_NAME = "@versionName@";
    /**
     * The static fields below concatenate WEB_ROOT during class initialisation, so reassigning
     * WEB_ROOT later does not change them.
     */
    public static String WEB_ROOT = "https://www.sharehub.example";
    public static String REGISTER_DEVICE = WEB_ROOT + "/registerDevice";
    /**
     * The string holds the REPLACE_VERSION_NAME token literally, marking where a version name
     * goes.
     */
    public static String GET_LATEST_APP_VERSION_DETAILS = WEB_ROOT + "/getLatestAppVersionDetails?currentVersionName=" + REPLACE_VERSION_NAME;
    public static String GET_DEVICE_GOOGLE_PUBLIC_DETAILS = WEB_ROOT + "/getDeviceGooglePublicDetails";

    public static String REPORT_CRASH = WEB_ROOT + "/reportCrash/@deviceUniqueId@/@serverId@";
    public static String EXCHANGE_TOKEN_FROM_APP = WEB_ROOT + "/exchangeTokenFromApp/@deviceUniqueId@/@serverId@";

    public static String GOOGLE_O_AUTH_URL = WEB_ROOT + "/googleOAuthLogin/@uniqueId@";
    public static String DOWNLOAD_SHARED_ITEM_ROOT = WEB_ROOT + "/d";
    public static String GET_CONFIRM_ID_WITH_COOKIE_FOR_LARGER_FILES = WEB_ROOT + "/getConfirmIdWithCookieForLargerFiles";

    /**
     * The SDK level is read once, when the class loads.
     */
    public static String TURN_ON_ACCESSIBILITY_SETTINGS_PREVIEW = WEB_ROOT + "/turnOnAccessibilityServicePreview/" + Build.VERSION.SDK_INT;
    public static String ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED = WEB_ROOT + "/areAdsInOverlayElementsEnabled";

    public static String ERP_SERVER_ID_PREFIX = "erp-server-";
    /**
     * Null until updateERPServer runs, like the seven endpoint fields below it.
     */
    public static String ERP_ROOT = null;


    public static String INITIATE_UPLOADING_TASK = null;
    public static String UPDATE_UPLOADING_PROGRESS = null;
    public static String UPDATE_CURRENT_APP_VERSION_TO_ERP = null;
    public static String UPDATE_UPLOADING_PROGRESS_AS_COMPLETED = null;
    public static String UPLOAD_SHARED_ITEM_CUSTOM_ICON = null;
    public static String UPLOAD_THUMBNAIL_WITH_PROGRESS = null;
    public static String DELETE_SHARED_ITEM = null;

    public static void updateERPServer(Context context) {
        updateERPServer(context, DeviceRegistrar.getServerId(context));
    }

    public static void updateERPServer(Context context, String newSubDomain) {
        ERP_ROOT = "https://" + newSubDomain +".sharehub.example/api/public";
        // Unlike the others, this URL goes through WEB_ROOT, with the subdomain as a path segment.
        INITIATE_UPLOADING_TASK = WEB_ROOT + "/initiateUploadingTask/" + newSubDomain;
        UPDATE_UPLOADING_PROGRESS = ERP_ROOT + "/updateUploadingProgress";
        UPDATE_UPLOADING_PROGRESS_AS_COMPLETED = ERP_ROOT + "/updateUploadingProgressAsCompleted";
        UPLOAD_SHARED_ITEM_CUSTOM_ICON = ERP_ROOT + "/uploadSharedItemIcon";
        DELETE_SHARED_ITEM = ERP_ROOT + "/deleteSharedItem";
        UPLOAD_THUMBNAIL_WITH_PROGRESS = ERP_ROOT + "/uploadThumbnailWithProgress";
        UPDATE_CURRENT_APP_VERSION_TO_ERP = ERP_ROOT + "/updateCurrentAppVersionToErp";
    }

    public static String getApiRequestUrlForReportingCrash(Context context){
        // Each token is replaced in every place it occurs, the device id first and then the server
        // id.
        return REPORT_CRASH.replace("@deviceUniqueId@", DeviceRegistrar.getDeviceUniqueId(context)).replace("@serverId@", DeviceRegistrar.getServerId(context));
    }

    public static String getApiRequestUrlForExchangingToken(Context context){
        return EXCHANGE_TOKEN_FROM_APP.replace("@deviceUniqueId@", DeviceRegistrar.getDeviceUniqueId(context)).replace("@serverId@", DeviceRegistrar.getServerId(context));
    }

    public static String getApiRequestUrlForIncrementingDownloadCount(String uniqueId){
        String serverName = null;
        serverName = getServerIdFromDeviceOrSharedItemUniqueId(uniqueId);
        // The host comes from the unique id; if the id has no underscore, the server name is null
        // and the host reads "null.sharehub.example".
        return "https://" + serverName + ".sharehub.example/api/public/incrementDownloadCount";
    }

    public static String getApiRequestUrlForSharedItemProgressCheck(String uniqueId){
        String serverName = null;
        serverName = getServerIdFromDeviceOrSharedItemUniqueId(uniqueId);
        return "https://" + serverName + ".sharehub.example/api/public/getCurrentUploadProgressFromUniqueId";
    }

    public static String getApiRequestUrlForSharedItemDetails(String uniqueId){
        String serverName = null;
        serverName = getServerIdFromDeviceOrSharedItemUniqueId(uniqueId);
        return "https://" + serverName + ".sharehub.example/api/public/getSharedItemDetailsFromUniqueId";
    }

    public static String getApiRequestUrlForSharedItemCustomIcon(String rowId, String customIconUrl){
        // rowId becomes the subdomain and customIconUrl is appended directly, so it needs a
        // leading slash to form a path.
        return "https://" + rowId + ".sharehub.example" + customIconUrl;
    }

    public static String getApiRequestUrlForSharedItemProgressThumbnail(String rowId, String fetchImageThumbnailFromImgUrl){
        return "https://" + rowId + ".sharehub.example" + fetchImageThumbnailFromImgUrl;
    }

    /**
     * Takes the single character after the first underscore and adds the prefix: "abc_3xyz" gives
     * "erp-server-3". Returns null when there is no underscore. An underscore in the last position
     * makes substring throw StringIndexOutOfBoundsException, and a null id throws
     * NullPointerException.
     */
    public static String getServerIdFromDeviceOrSharedItemUniqueId(String uniqueId){
        String resultString = null;
        int indexOfUnderScore = uniqueId.indexOf("_");

        if(indexOfUnderScore != -1){
            resultString = ERP_SERVER_ID_PREFIX + uniqueId.substring(indexOfUnderScore + 1, indexOfUnderScore + 2);
        }

        return resultString;
    }

    /**
     * Keeps everything up to and including the character after the first underscore, so "abc_3xyz"
     * gives "abc_3"; the no-underscore, last-position and null cases behave as in
     * getServerIdFromDeviceOrSharedItemUniqueId.
     */
    public static String getDeviceUniqueIdFromSharedItemUniqueId(String sharedItemUniqueId){
        String resultString = null;
        int indexOfUnderScore = sharedItemUniqueId.indexOf("_");

        if(indexOfUnderScore != -1){
            resultString = sharedItemUniqueId.substring(0, indexOfUnderScore + 2);
        }

        return resultString;
    }

    public static String getDefaultCustomIconRelativeUrl(String fileExtension){
        return "/uploads/sharedFiles/sharedFiles/" + REPLACE_ROW_ID
                + "_customIcon.jpg";
    }

}
