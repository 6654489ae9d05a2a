/*
 * Keeps a bottom-docked overlay menu and the background listeners of an accessibility service, and
 * offers static helpers for connectivity and shared-item lookups. The constructor takes the
 * inflater, window manager and context from the service, then builds the overlay once, fills its
 * grid, wires its clicks and registers three broadcast receivers, in that order. Clicking a
 * message row pulls a download URL out of its text and opens the item details screen, whose
 * lookups go through the nested async task and land in the static cache. A network change
 * schedules a delayed resume of interrupted uploads and downloads, gated by the static connection
 * flag.
 */
package com.britelix;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareItemManager {

    public static final String IS_CONNECTED_TO_GOOGLE_DRIVE = "IS_CONNECTED_TO_GOOGLE_DRIVE";
    /**
     * This flag and the next are written by the two connect methods below from their arguments;
     * nothing in this class reads them.
     */
    public static boolean openMainActivityOnConnectWithGoogleDriveSuccess = false;
    public static boolean justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess = false;

	/**
	 * Static connection flag written by the connectivity receiver and read by its delayed runnable
	 * when it runs, not when it was posted.
	 */
	private static boolean _isConnectedToInternet = false;

    private View rootShareItemMenuOverlay = null;
    private View llOverlayQuickSendGoogleDriveQuotaContainer = null;
    private View imgOverlayQuickSendBackButton = null;
    private View imgOverlayQuickSendLogo = null;
    private View tvOverlayQuickSendAppName = null;
    private View llConnectWithGoogleDrive = null;
    private TextView tvOverlayQuickSendGoogleDriveQuotaText = null;
    private View llOverlayQuickSendShareAboutBriteLix = null;
    private View llOverlayQuickSendRateUsOnGooglePlay = null;
    private GridView gvItemTypes;
    private ItemTypeArrayAdapter itemTypeArrayAdapter;

    private Context applicationContext;
    private LayoutInflater layoutInflater;
    private WindowManager windowManager;

    private BriteLixAccessibilityService parentObject;
    /**
     * Mirrors the overlay's visibility so that showShareItemMenu does nothing while the menu is
     * already on screen.
     */
    public boolean isShareItemMenuOverlayVisible;

	/**
	 * Static, so every holder of this class shares one cache keyed by shared-item unique id; the
	 * constructor replaces it with an empty map.
	 */
	public static HashMap<String, SharedItemDetails> sharedItemsCache = new HashMap<String, SharedItemDetails>();
    public static boolean isGooglePlayListingOpenedAlready = false;
    /**
     * Chooses how the async task builds its HTTP client; both paths ask for HTTP/1.1.
     */
    public static boolean useOldCode = false;
    /**
     * Starts at 1 and is bumped before each connected show, so the first show sees 2, the second
     * 3, and so on; its parity alternates the rate and share rows.
     */
    private int showMenuShowingCount = 1;

	public ShareItemManager(BriteLixAccessibilityService inParentObject)
	{
		parentObject = inParentObject;
        layoutInflater = parentObject.layoutInflater;
        windowManager = parentObject.windowManager;
        applicationContext = parentObject.applicationContext;
        // Creating a manager drops every entry cached so far, because the static field now points
        // to a new map.
        sharedItemsCache = new HashMap<String, SharedItemDetails>();
        initialize();
    }

    /**
     * The overlay must be inflated before loadGridView and bindEvents, which use the views it
     * looks up; the flag is read from preferences so a listing opened earlier keeps the rate row
     * hidden.
     */
    private void initialize() {
        isGooglePlayListingOpenedAlready = BriteLixGlobals.getBooleanFromSharedPreferences(applicationContext, "IS_GOOGLE_PLAY_LISTING_OPENED", false);
        addQuickSendOverlay();
        loadGridView();
        bindEvents();
        initializeNetworkChangeBroadcastListener();
        initializeNotificationBroadcastListeners();
        initializePhoneShutDownBroadcastListeners();
    }

    @SuppressWarnings("ResourceType")
    private void addQuickSendOverlay() {
        // The overlay is inflated once and stays attached to the window manager; showing and
        // hiding only change its visibility.
        rootShareItemMenuOverlay = layoutInflater.inflate(R.layout.overlay_quick_send, null, false);
        gvItemTypes = (GridView) rootShareItemMenuOverlay.findViewById(R.id.gvOverlayItemTypes);
        llConnectWithGoogleDrive = rootShareItemMenuOverlay.findViewById(R.id.llConnectWithGoogleDrive);
        llOverlayQuickSendGoogleDriveQuotaContainer = rootShareItemMenuOverlay.findViewById(R.id.llOverlayQuickSendGoogleDriveQuotaContainer);
        tvOverlayQuickSendGoogleDriveQuotaText = (TextView) llOverlayQuickSendGoogleDriveQuotaContainer.findViewById(R.id.tvOverlayQuickSendGoogleDriveQuotaText);
        llOverlayQuickSendShareAboutBriteLix = rootShareItemMenuOverlay.findViewById(R.id.llOverlayQuickSendShareAboutBriteLix);
        llOverlayQuickSendRateUsOnGooglePlay = rootShareItemMenuOverlay.findViewById(R.id.llOverlayQuickSendRateUsOnGooglePlay);
        imgOverlayQuickSendBackButton = rootShareItemMenuOverlay.findViewById(R.id.imgOverlayQuickSendBackButton);
        imgOverlayQuickSendLogo = rootShareItemMenuOverlay.findViewById(R.id.imgOverlayQuickSendLogo);
        tvOverlayQuickSendAppName = rootShareItemMenuOverlay.findViewById(R.id.tvOverlayQuickSendAppName);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Full screen width by 225 dp high, as a system alert window that takes no focus, so key
        // input stays with the app underneath; with BOTTOM | LEFT gravity and zero offsets it sits
        // flush on the bottom edge.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size.x,
                BriteLixGlobals.convertDpToPixels(225.0F,applicationContext), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Added in the hidden state, so nothing is visible until showShareItemMenu runs.
        rootShareItemMenuOverlay.setVisibility(View.GONE);
        isShareItemMenuOverlayVisible = false;
        windowManager.addView(rootShareItemMenuOverlay, params);
    }

    /**
     * Only a switch to landscape hides the menu; a switch back to portrait leaves it hidden until
     * it is shown again.
     */
    public void screenOrientationChanged() {
        if(parentObject.currentScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideShareItemMenu();
        }
    }

    public void showShareItemMenu() {
        log("showShareItemMenu : " + isShareItemMenuOverlayVisible);
        // The menu never opens in landscape, and a second call while it is visible is ignored.
        if(parentObject.currentScreenOrientation != Configuration.ORIENTATION_LANDSCAPE && !isShareItemMenuOverlayVisible) {
            isShareItemMenuOverlayVisible = true;
        // Only a connected account gets the grid and bottom rows; otherwise just the connect row
        // is shown.
        if(isConnectedToGoogleDrive(applicationContext)) {
            // Builds the adapter only if none exists yet, so repeat shows reuse the same grid.
            loadGridView();
            llConnectWithGoogleDrive.setVisibility(View.GONE);
            showMenuShowingCount++;
            // Once the listing has been opened the share row always wins; before that the two rows
            // alternate by count parity, e.g. count 2 shows share and count 3 shows rate.
            if(isGooglePlayListingOpenedAlready) {
                llOverlayQuickSendRateUsOnGooglePlay.setVisibility(View.GONE);
                llOverlayQuickSendShareAboutBriteLix.setVisibility(View.VISIBLE);
            } else {
                switch (showMenuShowingCount % 2) {
                    case 0:
                        llOverlayQuickSendRateUsOnGooglePlay.setVisibility(View.GONE);
                        llOverlayQuickSendShareAboutBriteLix.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        llOverlayQuickSendRateUsOnGooglePlay.setVisibility(View.VISIBLE);
                        llOverlayQuickSendShareAboutBriteLix.setVisibility(View.GONE);
                        break;
                }
            }
            try {
                // With no stored drive details the quota box is hidden; with details, both byte
                // counts are turned into a "used GB / total GB" label.
                JSONObject googleDriveDetails = BriteLixGlobals.getGoogleDriveDetailsFromSharedPrefs(applicationContext);
                if (googleDriveDetails != null) {
                    llOverlayQuickSendGoogleDriveQuotaContainer.setVisibility(View.VISIBLE);
                    tvOverlayQuickSendGoogleDriveQuotaText.setText(BriteLixGlobals.convertBytesToGigaBytesWithFormatting(googleDriveDetails.getLong("quotaBytesUsed")) + " GB /" + BriteLixGlobals.convertBytesToGigaBytesWithFormatting(googleDriveDetails.getLong("quotaBytesTotal")) + " GB");
                } else {
                    llOverlayQuickSendGoogleDriveQuotaContainer.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            llConnectWithGoogleDrive.setVisibility(View.VISIBLE);
            llConnectWithGoogleDrive.findViewById(R.id.llConnectWithGoogleDriveButton).setVisibility(View.VISIBLE);
        }

        // Runs for both the connected and the unconnected layout.
        rootShareItemMenuOverlay.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Lists every ItemType except ALL and APK; both must exist in the enum, since a missing value
     * gives indexOf -1 and remove(-1) throws.
     */
    private void loadGridView() {
        if(itemTypeArrayAdapter == null) {
            List<ItemType> itemTypes = new ArrayList<ItemType>();
            itemTypes.addAll(Arrays.asList(ItemType.values()));
            itemTypes.remove(itemTypes.indexOf(ItemType.ALL));
            itemTypes.remove(itemTypes.indexOf(ItemType.APK));
            // A grid item click starts the item picker screen for that type.
            itemTypeArrayAdapter = new ItemTypeArrayAdapter(applicationContext, R.layout.gv_overlay_quick_send_list_item, R.id.tvItemTypeListItemText, itemTypes, new ItemTypeArrayAdapter.ItemTypeArrayAdapterListener() {
                @Override
                public void onItemClicked(ItemType itemType) {
                    openSelectItemFromFloatingButtonActivity(itemType);
                }
            });
            gvItemTypes.setAdapter(itemTypeArrayAdapter);
        }
    }

    /**
     * Safe to call when already hidden; it only resets the flag and the visibility.
     */
    public void hideShareItemMenu() {
        log("hideShareItemMenu " + isShareItemMenuOverlayVisible);
        isShareItemMenuOverlayVisible = false;
        rootShareItemMenuOverlay.setVisibility(View.GONE);
    }

	/**
	 * Reads a stored preference flag, defaulting to false, and does not query the drive service.
	 */
	public static boolean isConnectedToGoogleDrive(Context applicationContext) {
		return BriteLixGlobals.getBooleanFromSharedPreferences(applicationContext, IS_CONNECTED_TO_GOOGLE_DRIVE, false);
	}

    /**
     * On Android 4.3 and later the text is read from a message-text view found by id; on older
     * versions the text of the whole node tree is read. Any failure reaches here as null and
     * nothing happens.
     */
    public void messageRowClicked(AccessibilityNodeInfo accessibilityNodeInfo) {
        String message = null;
        if(BriteLixAccessibilityService.isAndroidJellyBean4_3OrGreater) {
            message = messageRowClicked_API18(accessibilityNodeInfo);
        } else {
            message = messageRowClicked_API16(accessibilityNodeInfo);
        }
        if (message != null) {
            try {
                // Anything thrown while parsing or starting the activity is printed and dropped,
                // so a bad row never breaks the accessibility callback.
                parseDownloadUrlAndOpenActivity(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cuts the download URL out of free message text. The URL runs from the root prefix up to and
     * including the first underscore after it, plus the 10 characters that follow. For example,
     * with the root at index 5 and the underscore at index 20, endIndex is 20 + 11 = 31, so
     * substring(5, 31) keeps the prefix, the underscore and the 10-character id. Text with no root
     * prefix, or with no underscore and 10 characters after it, is ignored, and no activity opens.
     */
    private void parseDownloadUrlAndOpenActivity(String message) {
        int startIndex = message.indexOf(BriteLixAPI.DOWNLOAD_SHARED_ITEM_ROOT);
        if (startIndex != -1)
        {
            // the underscore followed by the 10-character unique id
            int underscoreIndex = message.indexOf("_", startIndex);
            int endIndex = underscoreIndex + 11;
            if (underscoreIndex != -1 && endIndex <= message.length())
            {
                String downloadURL = message.substring(startIndex, endIndex);
                openViewSharedItemDetailsActivity(downloadURL);
            }
        }
    }

    /**
     * Exceptions are swallowed and give null, which the caller treats as no message.
     */
    public String messageRowClicked_API16(AccessibilityNodeInfo nodeInfo) {
        String message = null;
        try {
            message = BriteLixAccessibilityService.getTextOfElementRecursively(nodeInfo);
        } catch (Exception e) {
        }
        return message;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String messageRowClicked_API18(AccessibilityNodeInfo nodeInfo) {
        String message = null;
        try {
            // This lookup by view id needs API 18, hence the annotation; only the first match is
            // used.
            List<AccessibilityNodeInfo> nodeInfosMessageText = nodeInfo.findAccessibilityNodeInfosByViewId("com.whatsapp:id/message_text");
            // Concatenating with an empty string turns the CharSequence into a String; an empty
            // match list gives null.
            message = nodeInfosMessageText.size() == 0? null : "" + nodeInfosMessageText.get(0).getText();
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * The target gets the full URL text as an extra; NEW_TASK is needed to start an activity from
     * a non-activity context, and the other flags keep the screen out of history and recents.
     */
    public void openViewSharedItemDetailsActivity(String downloadUrl) {
        Intent viewSharedItemDetailsIntent = new Intent(applicationContext, ViewSharedItemDetailsActivity.class);
        viewSharedItemDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        viewSharedItemDetailsIntent.putExtra("SHARED_ITEM_DOWNLOAD_URL", downloadUrl);
        applicationContext.startActivity(viewSharedItemDetailsIntent);
    }

    /**
     * A later entry with the same unique id replaces the earlier one.
     */
    public static void putSharedItemDetailsToCache(SharedItemDetails sharedItemDetails) {
        sharedItemsCache.put(sharedItemDetails.getUniqueId(), sharedItemDetails);
    }
    /**
     * Returns null for ids never cached, so callers fall back to the network task.
     */
    public static SharedItemDetails getSharedItemDetailsFromCache(String sharedItemUniqueId) {
		return sharedItemsCache.containsKey(sharedItemUniqueId) ? sharedItemsCache.get(sharedItemUniqueId) : null;
	}
    /**
     * Starts the lookup at once and hands back the task so the caller can cancel it, which also
     * aborts the request.
     */
    public static GetSharedItemDetailsFromUniqueId getSharedItemDetailsFromUniqueId(Context applicationContext, String sharedItemUniqueId, OnSharedItemDetailsListener listener) {
        GetSharedItemDetailsFromUniqueId getSharedItemDetailsFromUniqueIdAsyncTask = new GetSharedItemDetailsFromUniqueId(applicationContext, sharedItemUniqueId, listener);
        getSharedItemDetailsFromUniqueIdAsyncTask.executeOnPreferredExecutor();
        return getSharedItemDetailsFromUniqueIdAsyncTask;
    }

    /**
     * Counts only the mobile and Wi-Fi networks, and treats connecting as connected; other network
     * types always give false here.
     */
    public static boolean isConnectedToInternet(Context applicationContext) {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfoMobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnectedToMobileNetwork = activeNetInfoMobileNetwork != null && activeNetInfoMobileNetwork.isConnectedOrConnecting();
        NetworkInfo activeNetInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isConnectedToWifi = activeNetInfoWifi != null && activeNetInfoWifi.isConnectedOrConnecting();
        isConnected = isConnectedToMobileNetwork || isConnectedToWifi;
        return isConnected;
	}

    /**
     * Unlike isConnectedToInternet, this looks only at the active network and needs it fully
     * connected. For example, an active mobile network with subtype HSPA gives GSM_3, LTE gives
     * GSM_4, and any other network type gives OTHER.
     */
    public static BasicNetworkType getCurrentNetworkType(Context applicationContext)
    {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return BasicNetworkType.NONE;//not connected to the internet
        }
        BasicNetworkType networkType = BasicNetworkType.OTHER;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = BasicNetworkType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int gsmNetworkType = info.getSubtype();
            switch (gsmNetworkType)
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = BasicNetworkType.GSM_2;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = BasicNetworkType.GSM_3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = BasicNetworkType.GSM_4;
                    break;
                default:
                    networkType = BasicNetworkType.OTHER;
            }
        } else {
            networkType = BasicNetworkType.OTHER;
        }
        return networkType;
    }

    private void initializeNetworkChangeBroadcastListener() {
        BroadcastReceiver onConnectivityChange = new BroadcastReceiver() {

			// Starts at 0, the value of TYPE_MOBILE; when both networks drop it keeps the last
			// connected type.
			int currentConnectedNetworkType = 0;

            // The Handler binds to the looper of the thread that creates the receiver, so the
            // runnable runs on that thread.
            Handler handler = new Handler();
            // Runs 5 seconds after the last qualifying change and checks the static flag again, so
            // a link that dropped in the meantime causes no resume.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    log("Running resumeAllInterruptedOnGoingUploads & executeBriteLixSharedItemsToCancelOnNetworkRestoreRemoval : " + _isConnectedToInternet + " :: " + currentConnectedNetworkType);
                    try {
                        if (_isConnectedToInternet) {
                            BriteLixGlobals.resumeAllInterruptedOnGoingUploads(applicationContext, currentConnectedNetworkType);
                            // With no running downloader instance the services are started instead
                            // of being asked to resume.
                            if(DownloaderService.getSharedInstance() != null) {
                                DownloaderService.getSharedInstance().resumeAllInterruptedOnGoingDownloads(applicationContext, currentConnectedNetworkType);
                            } else {
                                BriteLixGlobals.startDownloaderServicesIfStopped(applicationContext);
                            }
                            // Runs after the uploads and downloads have been resumed.
                            BriteLixGlobals.executeBriteLixSharedItemsToCancelOnNetworkRestoreRemoval();
                        }
                    } catch (Exception ex) {
                        ExceptionManager.processCaughtException(applicationContext, ex, "NetworkChanged runnable : isConnectedToInternet - " + _isConnectedToInternet);
                    }
                }
            };

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfoMobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean isConnectedToMobileNetwork = activeNetInfoMobileNetwork != null && activeNetInfoMobileNetwork.isConnectedOrConnecting();
                NetworkInfo activeNetInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isConnectedToWifi = activeNetInfoWifi != null && activeNetInfoWifi.isConnectedOrConnecting();
                log("Is Connected To Internet : Wifi - " + isConnectedToWifi + " ,, Mobile Net - " + isConnectedToMobileNetwork + " ,,, (isConnected) " + _isConnectedToInternet);
				// Wi-Fi wins over mobile when both are up, so resumed transfers are told Wi-Fi.
				if(isConnectedToWifi) {
					currentConnectedNetworkType = ConnectivityManager.TYPE_WIFI;
				} else if(isConnectedToMobileNetwork) {
					currentConnectedNetworkType = ConnectivityManager.TYPE_MOBILE;
				}
                if (isConnectedToWifi) {
                    _isConnectedToInternet = true;
                    // Removing before posting collapses a burst of broadcasts into one run 5
                    // seconds after the last.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 5000);
                } else if (isConnectedToMobileNetwork) {
                    // With the Wi-Fi-only setting on, a mobile-only link changes neither the flag
                    // nor the schedule, so the flag keeps its previous value and no resume is
                    // queued.
                    if (!BriteLixGlobals.autoResumeUploadingOnWifiOnly(context)) {
                        _isConnectedToInternet = true;
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 5000);
                    }
                } else {
                    // Losing both links only clears the flag; a runnable already queued then finds
                    // it false and does nothing.
                    _isConnectedToInternet = false;
                }
            }
        };
        // Connectivity change broadcasts are sticky, so this receiver also fires once right after
        // registration with the current state.
        applicationContext.registerReceiver(onConnectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initializeNotificationBroadcastListeners() {
        BroadcastReceiver onHideNotificationOfUploadItem = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An id with no ongoing upload is ignored; otherwise the upload is marked hidden
                // before its current notification is cancelled.
                String uniqueId = intent.getStringExtra("com.britelix.UNIQUE_ID");
                log("onHideNotificationOfUploadItem onReceive : " + uniqueId);
                UploadItem uploadItem = BriteLixGlobals.getOnGoingUpload(uniqueId);
                if (uploadItem != null) {
                    uploadItem.isOngoingNotificationHided = true;
                    uploadItem.cancelCurrentNotification();
                }
            }
        };
        applicationContext.registerReceiver(onHideNotificationOfUploadItem, new IntentFilter("HIDE_UPLOAD_ITEM_ON_GOING_NOTIFICATION"));
    }

    /**
     * One receiver handles both the standard shutdown action and the quick power-off action,
     * saving ongoing uploads as interrupted so the network runnable can resume them later.
     */
    private void initializePhoneShutDownBroadcastListeners() {
        BroadcastReceiver onPhoneShutDown = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    BriteLixGlobals.saveCurrentOnGoingUploadsToSharedPrefsAsInterrupted(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        applicationContext.registerReceiver(onPhoneShutDown, new IntentFilter(Intent.ACTION_SHUTDOWN));
        applicationContext.registerReceiver(onPhoneShutDown, new IntentFilter("android.intent.action.QUICKBOOT_POWEROFF"));
    }

    /**
     * The item type is passed by name, and the second extra is true only on Android 4.3 and later,
     * the same check that picks the message reader.
     */
    private void openSelectItemFromFloatingButtonActivity(ItemType itemType) {
        Intent selectItemFromFloatingButtonActivityIntent = new Intent(applicationContext, SelectItemFromFloatingButtonActivity.class);
        selectItemFromFloatingButtonActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectItemFromFloatingButtonActivityIntent.putExtra("ITEM_TYPE", itemType.toString());
        selectItemFromFloatingButtonActivityIntent.putExtra("HAS_USER_EDIT_TEXT_IN_HAND", BriteLixAccessibilityService.isAndroidJellyBean4_3OrGreater);
        applicationContext.startActivity(selectItemFromFloatingButtonActivityIntent);
    }

    private void bindEvents() {
        llConnectWithGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the connect flow to just finish on success rather than open the main
                // screen.
                openGoogleDriveConnectRequestActivity(applicationContext, false, true);
            }
        });

        llOverlayQuickSendShareAboutBriteLix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriteLixGlobals.shareAboutBriteLixViaWhatsApp(applicationContext, true);
            }
        });

        llOverlayQuickSendRateUsOnGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriteLixGlobals.openGooglePlayListingOfBriteLix(applicationContext);
                // Sets the static flag so that later shows always hide the rate row in favour of
                // the share row.
                isGooglePlayListingOpenedAlready = true;
            }
        });

        // Read once at binding time; the back and logo handlers compare this captured value, not
        // the current height.
        final int screenHeight = BriteLixGlobals.getScreenHeight(applicationContext);

        imgOverlayQuickSendBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareItemMenu();
                // Above the 700 threshold the service also goes back one window after the menu
                // closes; at or below it the menu only hides.
                if(screenHeight > 700) {
                    parentObject.goBackOneWindow();
                }
            }
        });

        imgOverlayQuickSendLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareItemMenu();
                if(screenHeight > 700) {
                    parentObject.goBackOneWindow();
                }
            }
        });

        tvOverlayQuickSendAppName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareItemMenu();
                // Hides the menu first, then opens the main screen on its live shares page.
                BriteLixGlobals.openMainActivity(applicationContext, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
            }
        });
    }

    /**
     * Returns true only when a connect screen or browser page was started. An unregistered device
     * starts registration and returns false, with a toast unless the caller asked for the main
     * screen after success. Without Play services it falls back to the browser flow, which makes
     * the same registration check.
     */
    public static boolean openGoogleDriveConnectRequestActivity(Context applicationContext, boolean inOpenMainActivityOnConnectWithGoogleDriveSuccess, boolean inJustFinishActivityInsteadOfOpeningAnyOtherActivity) {
        boolean isSuccess = false;
        if (!DeviceRegistrar.isDeviceRegistered(applicationContext)) {
            DeviceRegistrar.registerDeviceIfNotRegistered(applicationContext);
            if(!inOpenMainActivityOnConnectWithGoogleDriveSuccess) {
                BriteLixGlobals.showShortToast(applicationContext, "Device Registration in Progress. Please wait. This might take a minute or two.");
            }
        } else {
            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS) {
                isSuccess = openGoogleDriveConnectRequestInBrowser(applicationContext, inOpenMainActivityOnConnectWithGoogleDriveSuccess, inJustFinishActivityInsteadOfOpeningAnyOtherActivity);
            } else {
                Intent loginToGoogleActivityIntent = new Intent(applicationContext, LoginToGoogleActivity.class);
                loginToGoogleActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(loginToGoogleActivityIntent);
                // The two static flags are set from the arguments only on this path; on the
                // browser path the finish flag is forced to false.
                openMainActivityOnConnectWithGoogleDriveSuccess = inOpenMainActivityOnConnectWithGoogleDriveSuccess;
                justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess = inJustFinishActivityInsteadOfOpeningAnyOtherActivity;
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    @Deprecated
    public static boolean openGoogleDriveConnectRequestInBrowser(Context applicationContext, boolean inOpenMainActivityOnConnectWithGoogleDriveSuccess, boolean inJustFinishActivityInsteadOfOpeningAnyOtherActivity) {
        boolean isSuccess = false;
        if (!DeviceRegistrar.isDeviceRegistered(applicationContext)) {
            DeviceRegistrar.registerDeviceIfNotRegistered(applicationContext);
            if(!inOpenMainActivityOnConnectWithGoogleDriveSuccess) {
                BriteLixGlobals.showShortToast(applicationContext, "Device Registration in Progress. Please wait. This might take a minute or two.");
            }
        } else {
            String googleConnectInBrowserUrl = BriteLixAPI.GOOGLE_O_AUTH_URL.toString().replace("@uniqueId@", DeviceRegistrar.getDeviceUniqueId(applicationContext));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleConnectInBrowserUrl));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(browserIntent);
            openMainActivityOnConnectWithGoogleDriveSuccess = inOpenMainActivityOnConnectWithGoogleDriveSuccess;
            // Always false here, whatever the caller passed.
            justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess = false;
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Fetches one shared item's details off the main thread and hands the result to a listener on
     * the main thread, caching successes. The request is kept in a field so cancelAsyncTask can
     * abort it while it blocks.
     */
    public static class GetSharedItemDetailsFromUniqueId extends AsyncTaskV2<String, Integer, JSONObject> {

        public String sharedItemUniqueId = null;
        public OnSharedItemDetailsListener listener = null;
        /**
         * Assigned in the background method and read by cancelAsyncTask from another thread to
         * abort the call.
         */
        public HttpPost httpPost = null;
        Context applicationContext;

        public GetSharedItemDetailsFromUniqueId(Context applicationContext, String sharedItemUniqueId, OnSharedItemDetailsListener listener) {
            this.applicationContext = applicationContext;
            this.sharedItemUniqueId = sharedItemUniqueId;
            this.listener = listener;
            httpPost = null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A cancelled task never calls the listener.
            if(!this.isCancelled()) {
                try {
                    // An "error" key yields its errorMessage; a body with no "result" yields the
                    // not-found message; otherwise the result is built, cached and delivered. A
                    // failing network call arrives here as the default error object, so the
                    // listener gets "Error In Network Connection".
                    if (jsonObject.has("error")) {
                        listener.onSharedItemDetailsError(jsonObject.getString("errorMessage"));
                    } else if (!jsonObject.has("result")) {
                        listener.onSharedItemDetailsError(OnSharedItemDetailsListener.SHARED_ITEM_NOT_FOUND);
                    } else {
                        SharedItemDetails sharedItemDetails = new SharedItemDetails(applicationContext, sharedItemUniqueId, jsonObject.getJSONObject("result"));
                        putSharedItemDetailsToCache(sharedItemDetails);
                        listener.onSharedItemDetailsReceived(sharedItemDetails);
                    }
                } catch (Exception ex) {
                    ExceptionManager.processCaughtException(applicationContext, ex, "GetSharedItemDetailsFromUniqueId onPostExecute");
                }
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The varargs are ignored; the id comes from the constructor.
            return getSharedItemDetailsFromUniqueIdMethod(sharedItemUniqueId);
        }

        public JSONObject getSharedItemDetailsFromUniqueIdMethod(String sharedItemUniqueId) {
            JSONObject jsonObject = null;
            try {
                // Pre-filled with an error object, so any failure later in the method returns this
                // instead of null.
                jsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");
                httpPost = new HttpPost(BriteLixAPI.getApiRequestUrlForSharedItemDetails(sharedItemUniqueId));
                org.apache.http.client.HttpClient httpClient;
                if(useOldCode) {
                    httpClient = new DefaultHttpClient();
                 httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                } else {
                    HttpParams params = new BasicHttpParams();
                    org.apache.http.params.HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    httpClient = new DefaultHttpClient(params);
                }
                // The body is one form field, "source", holding the JSON text
                // {"config":{"uniqueId":<id>}}.
                JSONObject config = new JSONObject();
                config.put("uniqueId", sharedItemUniqueId);
                JSONObject params = new JSONObject();
                params.put("config", config);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("source", params.toString()));
                BriteLixGlobals.log(" @@@ GetSharedItemDetailsFromDownloadUrl Url [useTcpNoDelay : " + useOldCode + "] ,  : " + BriteLixAPI.getApiRequestUrlForSharedItemDetails(sharedItemUniqueId));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                Date stTime = new Date();
                BriteLixGlobals.log("    @@@ Starting " + sharedItemUniqueId + " @ " + stTime.toString());
                // Blocks until the server answers; an abort from cancelAsyncTask makes this throw.
                HttpResponse response = httpClient.execute(httpPost);
                Date endTime = new Date();
                BriteLixGlobals.log("        @@@ Received " + sharedItemUniqueId + " @ " + endTime.toString() + " ==== " + (endTime.getTime() - stTime.getTime()));

                String jsonString = EntityUtils.toString(response.getEntity());

                // A body that is not valid JSON throws here and the pre-filled error object is
                // returned.
                jsonObject = new JSONObject(jsonString);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Failures caused by cancelling, such as an aborted request, are printed but not
                // reported.
                if(!this.isCancelled()) {
                    ExceptionManager.processCaughtException(applicationContext, ex, "getSharedItemDetailsFromUniqueIdMethod");
                }
            }
            return jsonObject;
        }

        /**
         * Same request done synchronously on the caller's thread, with no logging, reporting or
         * abort handle; it must run off the main thread, where Android forbids network calls.
         */
        public static JSONObject getSharedItemDetailsFromUniqueId(String sharedItemUniqueId) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject("{\"error\": true, \"errorMessage\": \"Error In Network Connection\"}");
                HttpPost httpPost = new HttpPost(BriteLixAPI.getApiRequestUrlForSharedItemDetails(sharedItemUniqueId));
                org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                JSONObject config = new JSONObject();
                config.put("uniqueId", sharedItemUniqueId);
                JSONObject params = new JSONObject();
                params.put("config", config);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("source", params.toString()));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);

                String jsonString = EntityUtils.toString(response.getEntity());

                jsonObject = new JSONObject(jsonString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onCancelled(JSONObject jsonObject) {
            super.onCancelled(jsonObject);
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing once the task has finished; otherwise it marks the task cancelled and
            // aborts any request already built, so a blocked execute returns early.
            if(getStatus() != AsyncTask.Status.FINISHED){
                cancel(mayInterruptIfRunning);
                if(httpPost != null) {
                    httpPost.abort();
                }
            }
        }
    }

    public interface OnSharedItemDetailsListener {
        /**
         * Sent to onSharedItemDetailsError when a response has no "result" key.
         */
        public static final String SHARED_ITEM_NOT_FOUND = "The file has been deleted.";
        void onSharedItemDetailsReceived(SharedItemDetails result);
        void onSharedItemDetailsError(String errorMessage);
    }

    /**
     * Tags each line with this class's simple name.
     */
    private void log(String log) {
        BriteLixGlobals.log(getClass().getSimpleName(), log);
    }
}
