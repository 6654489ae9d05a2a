/*
 * Wraps the StartApp SDK's native ads behind an on/off switch. initializeSdk starts the SDK at
 * most once per process. getNativeAds either loads ads and reports the result to a
 * StartAppAdManagerListener, or reports at once that ads are disabled. UpdateAdsPrefsFromServer
 * fetches a JSON flag on a background thread and stores it in shared preferences under
 * ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED. areAdsInOverlayElementsEnabled returns false whatever that
 * stored value is, so getNativeAds loads ads only when the caller passes
 * ignoreAreAdsInOverlayElementsEnabled as true.
 */
package com.britelix;

import android.content.Context;
import android.os.AsyncTask;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class StartAppAdManager {

    private static final String ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED =  "ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED";

    /**
     * The flag is set before init, so every later call skips the SDK init.
     */
    public static void initializeSdk(Context context) {
        if (!sdkInitialized) {
            sdkInitialized = true;
            StartAppSDK.init(context, STARTAPP_DEV_ID, STARTAPP_APP_ID, false);
        }
    }

    private static boolean sdkInitialized = false;
    public static final String STARTAPP_DEV_ID = "YOUR_STARTAPP_DEV_ID";
    public static final String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";

    /**
     * Ignores both the context and the saved preference.
     */
    public static boolean areAdsInOverlayElementsEnabled(Context context){
        return false;
    }
    public static void setAdsInOverlayElementsEnabled(Context context, boolean enabled){
        BriteLixGlobals.saveToSharedPreferences(context, ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED,enabled);
    }

    /**
     * When ads are disabled, onStartAppNativeAdsNotEnabled runs right away on the calling thread.
     * Otherwise the outcome arrives later through the SDK callback as either received or failure.
     * noOfAdsRequired goes to setAdsNumber, and the SDK is asked to download image bitmaps at
     * imageSize. The listener is called without a null check.
     */
    public static void getNativeAds(final Context context, int noOfAdsRequired, NativeAdPreferences.NativeAdBitmapSize imageSize, final StartAppAdManagerListener startAppAdManagerListener, boolean ignoreAreAdsInOverlayElementsEnabled) {
        if(ignoreAreAdsInOverlayElementsEnabled || areAdsInOverlayElementsEnabled(context)) {
            final StartAppNativeAd nativeAdManager = new StartAppNativeAd(context);

            NativeAdPreferences nativeAdPreferences = new NativeAdPreferences().setAdsNumber(noOfAdsRequired).setAutoBitmapDownload(true).setImageSize(imageSize);
            AdEventListener nativeAdLoadedListener = new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    // The ads are read from the same StartAppNativeAd instance that loaded them,
                    // which is why that instance is captured as final.
                    startAppAdManagerListener.onStartAppNativeAdsReceived(nativeAdManager.getNativeAds());
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    startAppAdManagerListener.onStartAppNativeAdsFailure();
                }
            };

            nativeAdManager.loadAd(nativeAdPreferences, nativeAdLoadedListener);
        }
        else {
            startAppAdManagerListener.onStartAppNativeAdsNotEnabled();
        }
    }


    public static interface StartAppAdManagerListener{
        public void onStartAppNativeAdsReceived(ArrayList<NativeAdDetails> nativeAdDetailsArrayList);
        public void onStartAppNativeAdsFailure();
        public void onStartAppNativeAdsNotEnabled();
    }


    /**
     * Arguments passed to execute are ignored; the request always goes to the fixed requestUrl.
     * The context is kept for writing the preference in onPostExecute.
     */
    public static class UpdateAdsPrefsFromServer extends AsyncTask<String, Integer, JSONObject> {
        String requestUrl = BriteLixAPI.ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED;
        Context context = null;
        public UpdateAdsPrefsFromServer(Context context){
            this.context = context;
        }
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject returnValue = null;
            try {
                // Preset to false, so the result stays false if there is no response body. It also
                // stays false if the request or the parsing throws. For example, a body that is
                // not valid JSON throws at the second JSONObject and returns this default.
                returnValue = new JSONObject("{\"areAdsInOverlayElementsEnabled\": false}");
                HttpGet request = new HttpGet(requestUrl);

                HttpClient client = new DefaultHttpClient();
                HttpResponse serverResponse = client.execute(request);
                HttpEntity entity = serverResponse.getEntity();
                if(entity != null) {
                    String responseString = EntityUtils.toString(entity);
                    returnValue = new JSONObject(responseString);
                }
            } catch (Exception ex) {
                // keep the last value that was set
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // A missing or non-boolean key throws, and the preference is then written as
                // false, so every failure path ends with the flag disabled.
                boolean areAdsInOverlayElementsEnabled = jsonObject.getBoolean("areAdsInOverlayElementsEnabled");
                setAdsInOverlayElementsEnabled(this.context,areAdsInOverlayElementsEnabled);
            } catch (Exception ex) {
                setAdsInOverlayElementsEnabled(this.context,false);
            }
        }
    }

    private static void log(String text){
        BriteLixGlobals.log("StartAppAdManager", text);

    }
}
