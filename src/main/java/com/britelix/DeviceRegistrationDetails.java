/*
 * Holds a device's linked account name, email, picture URL and storage quota, and loads them from
 * the server. fromServer reads the stored unique id and secret and returns a task, not yet
 * started, that posts them as a JSON "config" inside a "source" form field. On the main thread the
 * task either builds an instance from the reply's "result" object or passes an error message to
 * the listener. The task keeps its HttpPost in a field so cancelAsyncTask can abort a request in
 * flight, and once the task is cancelled neither errors nor results reach the listener.
 */
package com.britelix;

import android.content.Context;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class To Hold Device Registration Details
 */
public class DeviceRegistrationDetails {

    public String googleDisplayName;
    public String googleEmailId;
    public String googleProfilePictureUrl;
    /**
     * Quota byte counts are doubles and are read with getDouble, so whole numbers and decimals in
     * the reply both load.
     */
    public double driveQuotaUsedInBytes;
    public double driveQuotaTotalInBytes;

    public DeviceRegistrationDetails(String googleDisplayName, String googleEmailId, String googleProfilePictureUrl, double driveQuotaUsedInBytes, double driveQuotaTotalInBytes) {
        this.googleDisplayName = googleDisplayName;
        this.googleEmailId = googleEmailId;
        this.googleProfilePictureUrl = googleProfilePictureUrl;
        this.driveQuotaUsedInBytes = driveQuotaUsedInBytes;
        this.driveQuotaTotalInBytes = driveQuotaTotalInBytes;
    }

    /**
     * Every key is required. A missing or mistyped one throws JSONException, which onPostExecute
     * catches and reports through onDeviceRegistrationDetailsError.
     */
    public DeviceRegistrationDetails(JSONObject jsonObject) throws JSONException {
        googleDisplayName = jsonObject.getString("googleDisplayName");
        googleEmailId = jsonObject.getString("googleEmailId");
        googleProfilePictureUrl = jsonObject.getString("googleProfilePictureUrl");
        driveQuotaUsedInBytes = jsonObject.getDouble("driveQuotaUsedInBytes");
        driveQuotaTotalInBytes = jsonObject.getDouble("driveQuotaTotalInBytes");
    }



    /**
     * Interface To Get Details Loaded Callback
     */
    public static interface DeviceRegistrationDetailsListener{
        /**
         * Called on the main thread with an instance built from the reply's "result" object.
         */
        public void onDeviceRegistrationDetailsLoaded(DeviceRegistrationDetails deviceRegistrationDetails);
        /**
         * Receives the server's or preset "errorMessage", or a friendly message when building the
         * result threw.
         */
        public void onDeviceRegistrationDetailsError(String errorMessage);
    }

    /**
     * To Get Shared Item Details From Server
     * @param context
     * @return
     */
    public static GetDeviceRegistrationDetails fromServer(Context context, DeviceRegistrationDetailsListener listener){
        // Returns the task unstarted, so the caller must start it. The unique id is null until
        // registration has stored one.
        return new GetDeviceRegistrationDetails(context, DeviceRegistrar.getDeviceUniqueId(context), DeviceRegistrar.getDeviceSecret(context), listener);
    }




    /**
     * Fetches the details by unique id, sending the device secret along to authorize the device.
     */
    private static class GetDeviceRegistrationDetails extends AsyncTaskV2<String, Integer, JSONObject> {

        /**
         * Used only for exception reporting.
         */
        Context context;
        public String deviceUniqueId = null;
        public String deviceSecret = null;
        public DeviceRegistrationDetailsListener listener = null;
        /**
         * Written on the background thread when the request is built and read by cancelAsyncTask
         * so a running request can be aborted.
         */
        public HttpPost httpPost = null;

        public GetDeviceRegistrationDetails(Context context, String deviceUniqueId, String deviceSecret, DeviceRegistrationDetailsListener listener) {
            this.context = context;
            this.deviceUniqueId = deviceUniqueId;
            this.deviceSecret = deviceSecret;
            httpPost = null;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A cancelled task skips the listener entirely, so a caller that cancelled hears
            // nothing.
            if( ! isCancelled() ){
                try {
                    // The result is never null, because the request method starts from a preset
                    // error object. Any reply carrying "error" goes to the error callback with its
                    // "errorMessage".
                    if(result.has("error")){
                        listener.onDeviceRegistrationDetailsError(result.getString("errorMessage"));
                    } else {
                        listener.onDeviceRegistrationDetailsLoaded(new DeviceRegistrationDetails(result.getJSONObject("result")));
                    }
                } catch(Exception e){
                    ExceptionManager.processCaughtException(context, e, "GetSharedItemDetailsFromUniqueId onPostExecute");
                    listener.onDeviceRegistrationDetailsError(ExceptionManager.getFriendlyErrorMessageFromException(e));
                }

            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return getSharedItemDetailsFromUniqueIdMethod(deviceUniqueId, deviceSecret);
        }


        /**
         * To Get Shared Item Details Of device
         * @param sharedItemUniqueId
         * @return
         */
        public JSONObject getSharedItemDetailsFromUniqueIdMethod(String sharedItemUniqueId, String deviceSecret){

            JSONObject result = null;

            try {
                // The preset error object is what gets returned if anything below throws,
                // including an abort from cancelAsyncTask or a non-JSON reply, so the listener
                // then sees "Error In Network Connection".
                result = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");

                // The id goes into the URL here and again into the posted config below.
                String requestURL = BriteLixAPI.getApiRequestUrlForSharedItemDetails(sharedItemUniqueId);

                httpPost = new HttpPost(requestURL);

                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);


                JSONObject config = new JSONObject();
                config.put("uniqueId", sharedItemUniqueId);
                config.put("deviceSecret", deviceSecret);


                JSONObject form = new JSONObject();
                form.put("config", config);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("source", form.toString()));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String jsonString = EntityUtils.toString(httpResponse.getEntity());                 //to get the json result for the post
                // A reply that is not valid JSON throws here, so the preset error object above is
                // what gets returned.
                result = new JSONObject(jsonString);

            } catch (Exception e) {
                // Failures caused by cancelling, such as an aborted request, are not reported.
                if( ! isCancelled() ) {
                    ExceptionManager.processCaughtException(context, e, "getSharedItemDetailsFromUniqueIdMethod");
                }
            }

            return result;
        }



        @Override
        protected void onCancelled(JSONObject jsonObject) {
            // Only defers to the base class; the cancelled result is discarded.
            super.onCancelled(jsonObject);
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing once the task has finished. Otherwise it cancels the task and aborts
            // any request in flight, which makes execute throw in the background. The method then
            // returns the preset error, and the isCancelled checks keep it from being reported or
            // delivered.
            if (getStatus() != AsyncTask.Status.FINISHED) {
                BriteLixGlobals.log("cancelAsyncTask on GetDeviceRegistrationDetails : " + httpPost);
                cancel(mayInterruptIfRunning);
                if (httpPost != null) {
                    httpPost.abort();                       //This is to stop the post from getting the json string i.e this will thro an exception
                }
            }
        }

    }


}
