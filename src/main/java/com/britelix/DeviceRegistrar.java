/*
 * Registers the device with a remote server over HTTP and keeps the server's answer in shared
 * preferences, so later calls can read the device id, server id and secret. Registration runs from
 * registerDeviceIfNotRegistered through doDeviceRegistration into an AsyncTask. Its background
 * step posts a form, and its main-thread step parses the JSON reply, stores the details on success
 * and broadcasts the new status either way. A static flag is set before the registration task runs
 * and cleared when it finishes, and the update task also checks it so neither starts while
 * registration is in progress. Other helpers fetch cached or remote account details, report the
 * installed app version, and ask for newer version details unless a global check says that was
 * already done today. Each network task turns a thrown exception into a JSON body with an "error"
 * key, so the main-thread code handles failures through the same parse path as server replies.
 */
package com.britelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the registration flag and the preference keys are shared by every
 * caller in the process.
 */
public class DeviceRegistrar {

    /**
     * Fallback that getServerId returns until a successful registration has stored a server id.
     */
    public static String DEFAULT_SERVER_ID = "erp-server-a";

    //default start - sharedpreferences
    public static final String IS_DEVICE_REGISTERED = "com.britelix.IS_DEVICE_REGISTERED";
    /**
     * Intent action broadcast after every registration attempt; IS_DEVICE_REGISTERED is used as
     * the boolean extra name, true on success and false on failure.
     */
    public static final String DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED = "com.britelix.DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED";
    /**
     * Preference key for the whole parsed "result" object of a successful registration, stored as
     * JSON text.
     */
    public static final String DEVICE_REGISTRATION_RESPONSE_JSON = "DEVICE_REGISTRATION_RESPONSE_JSON";
    /**
     * Preference key for the device's unique id; whether a value is stored under it is the only
     * thing isDeviceRegistered tests.
     */
    public static final String DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
    /**
     * Preference key for the server id, read by getServerId.
     */
    public static final String DEVICE_SERVER_ID = "DEVICE_SERVER_ID";
    /**
     * Preference key read by getDeviceSecret.
     */
    public static final String DEVICE_SECRET = "DEVICE_SECRET";
    /**
     * Value getDeviceSecret returns when nothing is stored under DEVICE_SECRET.
     */
    public static final String DEFAULT_DEVICE_SECRET = "DEFAULT_DEVICE_SECRET";
    /**
     * Preference key for the cached account details object, written after a successful server
     * lookup and read before any new request.
     */
    public static final String USER_GOOGLE_DETAILS = "USER_GOOGLE_DETAILS";
    //default end - sharedpreferences

    public static boolean isDoingDeviceRegistration = false;

    /**
     * To Start Registering a Device If Not Registered
     * @param context
     */
    public static void registerDeviceIfNotRegistered(Context context){
        // Registration is judged only by a stored unique id, so after a failed attempt every later
        // call tries again.
        if(!isDeviceRegistered(context)){
            doDeviceRegistration(context);
        }

    }

    /**
     * Builds the form fields posted to the registration endpoint: five device fields first, then
     * three that depend on the package lookup.
     */
    private static List<NameValuePair> getUserDetailsToSignUp(Context context){
        List<NameValuePair> userDetails = new ArrayList<NameValuePair>();

        //string list with key,value pair to send in infor request
        userDetails.add(new BasicNameValuePair("imei",                      BriteLixGlobals.getDeviceIMEI(context)));
        userDetails.add(new BasicNameValuePair("androidVersionName",        BriteLixGlobals.getVersionRelease()));
        // The "" + prefix turns the int SDK level into text, e.g. 19 becomes "19", because form
        // values are strings.
        userDetails.add(new BasicNameValuePair("androidVersionNo",          "" + BriteLixGlobals.getVersionSDKInt()));
        userDetails.add(new BasicNameValuePair("modelNo",                   BriteLixGlobals.getModelNo()));
        userDetails.add(new BasicNameValuePair("brandName",                 BriteLixGlobals.getManufacturer()));

        // If the package lookup or the network type call throws, the fields from that point on are
        // left out and the request still goes out with the five device fields.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            // The install-time and current version fields are both filled from the same installed
            // versionName.
            userDetails.add(new BasicNameValuePair("appVersionDuringInstall",   info.versionName));
            userDetails.add(new BasicNameValuePair("currentAppVersion", info.versionName));
            userDetails.add(new BasicNameValuePair("networkType", "" + ShareItemManager.getCurrentNetworkType(context).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return userDetails;
    }

    /**
     * The form is built on the calling thread before execute. onPreExecute sets the flag inside
     * execute, so a call made after this one returns and before the task finishes starts nothing.
     */
    private static void doDeviceRegistration(Context context){
        if(!isDoingDeviceRegistration){       //if not doing registration currently
            new DoDeviceRegistrationAsyncTask(context).execute(getUserDetailsToSignUp(context));
        }

    }



    /**
     * Runs the registration POST off the main thread and handles the reply on it; the context is
     * kept so the handlers can write preferences, show a toast and broadcast.
     */
    private static class DoDeviceRegistrationAsyncTask extends AsyncTask<List<NameValuePair>, String, String> {

        private HttpPost httpPost = null;
        private Context context = null;
        /**
         * Taken from the API constant when the task is constructed.
         */
        private String requestURL = BriteLixAPI.REGISTER_DEVICE;
        List<NameValuePair> userDetails;

        public DoDeviceRegistrationAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            isDoingDeviceRegistration = true;       //isDoingRegistration = true to avoid more than one task doing registration
        }

        @Override
        protected void onPostExecute(String result) {
            // The flag is cleared before parsing, so it is reset even when the reply turns out to
            // be invalid JSON.
            isDoingDeviceRegistration = false;     //isDoingRegistration = false to avoid more than one task doing registration
            JSONObject myResult = null;
            // A non-JSON body counts as a failed attempt, with its toast and broadcast.
            try {
                myResult = new JSONObject(result);
                // Only the presence of a "success" key decides the branch; its value is not read.
                if(myResult.has("success")){
                    deviceRegistrationSuccessful(context, myResult);
                } else {
                    deviceRegistrationFailed(context, myResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                deviceRegistrationFailed(context, new JSONObject());
            }
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // params[0] is the list built by getUserDetailsToSignUp and passed to execute.
            userDetails = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpPost = new HttpPost(requestURL);

            // If form encoding fails, the exception is only printed and the request below is still
            // executed without a body.
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(userDetails));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
            String responseString = null;
            try {
                // Any failure while executing or reading the body becomes a JSON string with
                // "error" and a message. It has no "success" key, so onPostExecute sends it to
                // deviceRegistrationFailed. JSONObject.quote escapes the message, e.g. one
                // containing a double quote, so the built text stays valid JSON.
                HttpResponse response = httpClient.execute(httpPost);
                responseString = EntityUtils.toString(response.getEntity());

            } catch (Exception exp) {
                ExceptionManager.processCaughtException(context, exp, "Device Registration ");
                responseString = "{ \"error\": true " + ", \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + "}";
            }


            return responseString;
        }

    }




    /**
     * The "result" field is read as text and parsed into its own object before its details are
     * stored.
     */
    private static void deviceRegistrationSuccessful(Context context, JSONObject result){
        try {
            JSONObject myJsonObject = null;
            myJsonObject = new JSONObject(result.getString("result"));
            storeDeviceDetailsToSharedPreferences(context, myJsonObject);

            // The server update runs only if storing completed. A missing uniqueId or serverId
            // throws before it and skips it, yet the success toast and a true broadcast below
            // still happen.
            BriteLixAPI.updateERPServer(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BriteLixGlobals.showShortToast(context, "Successfully Registered With BriteLix");

        //Notify system about the change in device regsitration status with BriteLix
        Intent notifyIntent = new Intent(DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED);
        notifyIntent.putExtra(IS_DEVICE_REGISTERED, true);
        // Sent as a plain broadcast, so any receiver registered for this action gets the status.
        context.sendBroadcast(notifyIntent);
    }



    /**
     * Logs the reply (an empty object when the body was not JSON), then toasts and broadcasts
     * false. Nothing is stored, so isDeviceRegistered stays false and the next
     * registerDeviceIfNotRegistered call retries.
     */
    private static void deviceRegistrationFailed(Context context, JSONObject result){
        log("deviceRegistrationFailed " + result.toString());
        BriteLixGlobals.showShortToast(context, "BriteLix Registration Failed. Please Try Again.");
        //Notify system about the change in device regsitration status with BriteLix
        Intent notifyIntent = new Intent(DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED);
        notifyIntent.putExtra(IS_DEVICE_REGISTERED, false);
        context.sendBroadcast(notifyIntent);
    }

    /**
     * To Get Server Id to which our device is related
     * @param context
     * @return
     */
    public static String getServerId(Context context){
        // Returns DEFAULT_SERVER_ID until storeDeviceDetailsToSharedPreferences has saved a server
        // id.
        return BriteLixGlobals.getStringFromSharedPreferences(context, DEVICE_SERVER_ID, DEFAULT_SERVER_ID);
    }

    /**
     * True only for API level 16 when the manufacturer text contains lowercase "samsung". The
     * match is case-sensitive, so "Samsung" would not count. The "" + prefix turns a null
     * manufacturer into "null", so contains never runs on null.
     */
    public static boolean isDeviceHavingTalkBackIssue(){

        if( (Build.VERSION.SDK_INT == 16) && (""  + BriteLixGlobals.getManufacturer()).contains("samsung")   ){
            return true;
        }
        return false;

    }

    /**
     * get Device Secret Key That To be Sent With All The Requests To authorize device
     * @param context
     * @return
     */
    public static String getDeviceSecret(Context context){
        // Falls back to DEFAULT_DEVICE_SECRET when no secret is stored.
        return BriteLixGlobals.getStringFromSharedPreferences(context, DEVICE_SECRET, DEFAULT_DEVICE_SECRET);
    }

    /**
     * Interface For Callback When User Details Get Loaded.
     */
    public static interface OnUserDetailsLoadedListener{
        /**
         * Receives either the cached account object or the "result" object just fetched and
         * cached.
         */
        public void onUserDetailsReceived(JSONObject userDetails);
        /**
         * Called when the drive flag is not set, when the server reply lacks "success", or when
         * the reply cannot be parsed.
         */
        public void onUserDetailsError();
    }

    /**
     * Get User Google Account Details for this Android Device
     * @param context
     * @param callBack
     */
    public static void getUserPublicDetails(final Context context, final OnUserDetailsLoadedListener callBack){

        // The drive-connection flag gates the whole lookup; without it the error callback runs at
        // once and no request is made.
        if(!ShareItemManager.isConnectedToGoogleDrive(context)){            //if device not connected to google drive
            callBack.onUserDetailsError();
        } else {                                                            //if device connected to google drive
            // The cached copy wins, and the callback then runs synchronously. The server is asked
            // only when nothing is stored or the stored text fails to parse, and the callback then
            // runs later on the main thread.
            JSONObject userDetails = getUserGoogleDetailsFromSharedPreferences(context);
            if(userDetails != null){
                callBack.onUserDetailsReceived(userDetails);
            } else {
                getUserPublicDetailsFromServer(context, callBack);
            }
        }

    }

    /**
     * Get User Details From Server
     * @param context
     */
    public static void getUserPublicDetailsFromServer(final Context context, final OnUserDetailsLoadedListener callBack){
        // Posts imei and uniqueId in the background and parses the reply on the main thread, where
        // the callback is invoked.
        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    log("User Details Received : " + result);

                    JSONObject myResult = new JSONObject(result);

                    if (myResult.has("success")) {

                        // The object is cached before the callback, so the next
                        // getUserPublicDetails call is answered from preferences without a
                        // request.
                        storeUserGoogleDetailsToSharedPreferences(context, myResult.getJSONObject("result"));

                        callBack.onUserDetailsReceived(myResult.getJSONObject("result"));

                    } else {
                        callBack.onUserDetailsError();
                    }
                } catch (Exception e) {
                    //error in receiving details
                    callBack.onUserDetailsError();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String requestURL = BriteLixAPI.GET_DEVICE_GOOGLE_PUBLIC_DETAILS;
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpPost httpPost = new HttpPost(requestURL);
                String responseString = null;
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("imei", BriteLixGlobals.getDeviceIMEI(context)));
                    // The unique id comes from preferences and is null until registration has
                    // stored one.
                    nameValuePairs.add(new BasicNameValuePair("uniqueId", getDeviceUniqueId(context)));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpClient.execute(httpPost);
                    responseString = EntityUtils.toString(response.getEntity());
                } catch (Exception exp) {
                    log("Error in GET_GOOGLE_PUBLIC_DETAILS" + exp.getMessage());
                    // The built error body has no "success" key, so onPostExecute reports it
                    // through onUserDetailsError.
                    responseString = "{ \"error\": true " + ", \"errorMessage\" : " + JSONObject.quote(exp.toString()) + " }";
                }
                return responseString;
            }

        }.execute();

    }



    /**
     * Get Device's Google User Details
     * @param context
     * @return
     */
    public static JSONObject getUserGoogleDetailsFromSharedPreferences(Context context) {
        // Returns null both when nothing is stored and when the stored text is not valid JSON;
        // getUserPublicDetails treats either case as a cache miss.
        JSONObject userDetails = null;
        String userDetailsJsonString = BriteLixGlobals.getStringFromSharedPreferences(context, USER_GOOGLE_DETAILS, null);
        if(userDetailsJsonString != null){
            try {
                userDetails = new JSONObject(userDetailsJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userDetails;
    }

    /**
     * To Store User Details Locally
     * @param context
     * @param userDetailsJsonResult
     */
    public static void storeUserGoogleDetailsToSharedPreferences(Context context, JSONObject userDetailsJsonResult) {
        // Saved as JSON text, the form getUserGoogleDetailsFromSharedPreferences parses back.
        BriteLixGlobals.saveToSharedPreferences(context, USER_GOOGLE_DETAILS, userDetailsJsonResult.toString());
    }


    /**
     * Notify ERP Server That This Device Has Updated
     * @param context
     */
    public static void updateDeviceUpdatedInfoInErp(Context context){
        // Shares the registration flag, so a call made while registration runs is dropped, not
        // queued.
        if(!isDoingDeviceRegistration){       //if not doing registration currently
            new DoDeviceUpdatedAsyncTask(context).execute();
        }

    }

    /**
     * ASync Task To Store Local Changes On ERP
     */
    private static class DoDeviceUpdatedAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Used in the background to read the unique id and package version, and on the main thread
         * to save the version.
         */
        private Context context = null;

        public DoDeviceUpdatedAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject myResult = new JSONObject(result);
                // Only on a reply with "success" is the installed version saved under
                // APP_VERSION_SHARED_PREFS, the same key storeDeviceDetailsToSharedPreferences
                // writes. Error replies and parse failures leave the stored version unchanged and
                // are swallowed.
                if (myResult.has("success")) {
                    try {
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                        String appVersion = info.versionName;
                        BriteLixGlobals.saveToSharedPreferences(context, "APP_VERSION_SHARED_PREFS", appVersion);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String requestURL = BriteLixAPI.UPDATE_CURRENT_APP_VERSION_TO_ERP;
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost(requestURL);
            log("UPDATE_CURRENT_APP_VERSION_TO_ERP: URL=>" + requestURL);
            String responseString = null;
            try {
                // The body is a single form field "source" whose value is JSON text, e.g.
                // source={"config":{"deviceUniqueId":"abc","currentAppVersion":"1.2"}}.
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", getDeviceUniqueId(context));

                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                String appVersion = info.versionName;
                // The "" + prefix turns a null versionName into the text "null" instead of
                // omitting the key.
                config.put("currentAppVersion", "" + appVersion);

                JSONObject form = new JSONObject();
                form.put("config", config);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("source", form.toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                responseString = EntityUtils.toString(response.getEntity());
            } catch (Exception exp) {

                // Any failure, including a missing package or JSON error, becomes an "error" body
                // that onPostExecute ignores because it lacks "success".
                log("Error in DoDeviceUpdatedAsyncTask" + exp.getMessage());
                responseString = "{ \"error\": true "
                        + ", \"errorMessage\" : " + JSONObject.quote(exp.toString()) + " }";
            }
            return responseString;
        }

    }





    /**
     * To Check If Device Already Registered With ERP
     * @param context
     * @return
     */
    public static boolean isDeviceRegistered(Context context){
        // Any stored value counts as registered, including one saved before a later step of
        // storeDeviceDetailsToSharedPreferences threw.
        String deviceDetails = BriteLixGlobals.getStringFromSharedPreferences(context, DEVICE_UNIQUE_ID, null);
        return (deviceDetails != null);
    }

    /**
     * Get device unique id for accessing ERP
     * @param context
     * @return
     */
    public static String getDeviceUniqueId(Context context){
        // Returns null on a device that has not completed registration.
        return BriteLixGlobals.getStringFromSharedPreferences(context, DEVICE_UNIQUE_ID, null);
    }

    /**
     * Store device registration details object to shared preferences locally in the phone
     * @param context
     * @param result
     */
    public static void storeDeviceDetailsToSharedPreferences(Context context, JSONObject result) throws JSONException {

        // The full object is saved first, then the unique id, then the server id. If serverId is
        // missing, the unique id is already stored, so the device counts as registered while
        // getServerId keeps returning the default.
        BriteLixGlobals.saveToSharedPreferences(context, DEVICE_REGISTRATION_RESPONSE_JSON, result.toString());
        BriteLixGlobals.saveToSharedPreferences(context, DEVICE_UNIQUE_ID, result.getString("uniqueId"));
        BriteLixGlobals.saveToSharedPreferences(context, DEVICE_SERVER_ID, result.getString("serverId"));
        // The flag is set only when the key exists and equals 1. Any other value leaves an
        // existing flag untouched. A non-numeric value makes getInt throw out of this method.
        if( result.has("isConnectedWithGoogleDrive") && (result.getInt("isConnectedWithGoogleDrive") == 1) ){         //1: user connected with google drive
            setDeviceAsConnectedWithGoogleDrive(context);
        }

        // The installed version is recorded at registration so later comparisons have a baseline;
        // a failed lookup is only printed.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String appVersion = info.versionName;
            BriteLixGlobals.saveToSharedPreferences(context, "APP_VERSION_SHARED_PREFS", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * To Set Device As Connected With Google Drive Mode
     * @param context
     */
    public static void setDeviceAsConnectedWithGoogleDrive(Context context){
        // Stores true under the key that ShareItemManager.isConnectedToGoogleDrive is given the
        // same constant for.
        BriteLixGlobals.saveToSharedPreferences(context, ShareItemManager.IS_CONNECTED_TO_GOOGLE_DRIVE, true);
    }

    public static void setDeviceAsNotConnectedWithGoogleDrive(Context context){
        // Removes the key instead of storing false.
        BriteLixGlobals.removeFromSharedPreferences(context, ShareItemManager.IS_CONNECTED_TO_GOOGLE_DRIVE);
    }


    public static void log(String data){
        // All messages from this class go through the global logger under one tag.
        BriteLixGlobals.log("DeviceRegistrar", data);
    }


    /**
     * To Get The Latest App Version Details From The Server
     * @param context
     */
    public static void getLatestAppVersionDetailsFromServer(final Context context, final OnNewVersionAvailableCallBack callBack){

        // When the global check reports a check already made today, no request is made and the
        // callback is never called.
        if(BriteLixGlobals.isLatestAppVersionDetailsCheckedTodayAlready(context)){                                //if last check today
            log("getLatestAppVersionDetailsFromServer: Checked already true");
        } else {
            new AsyncTask<String, String, String>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        log("Latest App Details Received : " + result);

                        JSONObject myResult = new JSONObject(result);

                        if (myResult.has("success")) {

                            // The check time, in milliseconds since the epoch, is saved only after
                            // a reply with "success", so a failed request records no time.
                            BriteLixGlobals.saveToSharedPreferences(context, "LATEST_APP_DETAILS_LAST_CHECKED_AT", (new Date()).getTime());

                            JSONObject resultDetails = myResult.getJSONObject("result");
                            // The callback fires only when the "hasVersionChanged" key exists; its
                            // value is not read here, and the listener gets the whole result
                            // object to decide.
                            if(resultDetails.has("hasVersionChanged")){         //if version details present
                                callBack.onNewVersionAvailable(resultDetails);
                            }
                        }
                    } catch (Exception e) {
                        //error in receiving details
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    String requestURL = BriteLixAPI.GET_LATEST_APP_VERSION_DETAILS;
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.getParams().setParameter(
                            CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                    String responseString = null;
                    try {
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                        String appVersion = info.versionName;
                        // The installed versionName replaces the placeholder in the URL, e.g.
                        // "1.2". A null versionName makes replace throw, which lands in the catch
                        // below.
                        requestURL = requestURL.replace(BriteLixAPI.REPLACE_VERSION_NAME, appVersion);
                        HttpGet httpGet = new HttpGet(requestURL);
                        log("GET_LATEST_APP_VERSION_DETAILS: URL=>" + requestURL);
                        HttpResponse response = httpClient.execute(httpGet);
                        responseString = EntityUtils.toString(response.getEntity());
                    } catch (Exception exp) {
                        log("Error in GET_LATEST_APP_VERSION_DETAILS" + exp.getMessage());
                        responseString = "{ \"error\": true " + ", \"errorMessage\" : " + JSONObject.quote(exp.toString()) + " }";
                    }
                    return responseString;
                }

            }.execute();
        }


    }

    /**
     * Implemented by callers of getLatestAppVersionDetailsFromServer.
     */
    public static interface OnNewVersionAvailableCallBack{
        /**
         * Receives the server's "result" object whenever it contains "hasVersionChanged".
         */
        public void onNewVersionAvailable(JSONObject versionDetails);
    }

}
