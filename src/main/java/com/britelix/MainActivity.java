/*
 * Runs the app's main screen: a tabbed pager of shared, received and in-progress items, a drawer
 * holding user details and one native ad, a floating button that opens an item-type chooser, and a
 * prompt shown while the accessibility service is off. The nested SectionsPagerAdapter picks the
 * number of tabs from whether uploads or downloads are ongoing, and it stores the fragments it
 * creates in this activity's fields. Broadcast receivers read those fields to forward status and
 * progress updates to the matching fragment. onResume creates the adapter before it registers the
 * receivers, because every receiver and parseSelectedFragmentIndex read the adapter's mode;
 * onPause unregisters the receivers.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragments call back through these listener interfaces to open an item's details screen and
 * to show or hide the single shared "no items yet" image that sits behind the pager.
 */
public class MainActivity extends AppCompatActivity implements ListLiveSharesFragment.ListLiveSharesEventsListener,
		ListUploadItemsFragment.ListUploadItemsEventsListener, ListReceivedItemsFragment.ListReceivedItemsEventsListener,
		ListDownloadItemsFragment.ListDownloadItemsEventsListener,
		ListOnGoingItemsFragment.ListOnGoingItemsEventsListener
{
	/**
	 * Stays null until the first onResume builds it in reloadViewPagerAndTabsIfNecessary; the
	 * receivers and parseSelectedFragmentIndex dereference it without a null check, so they must
	 * only run after that point.
	 */
	SectionsPagerAdapter mSectionPagesAdapter;
	TextView rbRecommendedAppsNoOfDownloads;
	RatingBar rbRecommendedAppsTitleAdRating;
	TextView tvRecommendedAppsTitle;
	ViewPager mViewPager;
	/**
	 * These are the values callers put in the SELECTED_FRAGMENT_INDEX extra. They are not pager
	 * positions; parseSelectedFragmentIndex maps them to a tab for the current adapter mode.
	 */
	public static final int INDEX_FRAGMENT_LIST_LIVE_SHARES = 1001;
	public static final int INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS = 1002;
	public static final int INDEX_FRAGMENT_LIST_UPLOAD_ITEMS = 1003;
	public static final int INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS = 1004;
	TextView tvUserDisplayName;
	TextView tvUserEmail;
	ImageView imgRecommendedAppsListItemIcon;
	public static final String SELECTED_FRAGMENT_INDEX = "SELECTED_FRAGMENT_INDEX";
	BroadcastReceiver sentProgressBroadcastReceiver;
	BroadcastReceiver downloadProgressBroadcastReceiver;
	BroadcastReceiver downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver;
	public static final String WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG = "com.britelix.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG";
	public static final String DOWNLOAD_PROGRESS_BROADCAST_TAG = "com.britelix.DOWNLOAD_PROGRESS_BROADCAST_TAG";
	public static final String UPLOAD_PROGRESS_BROADCAST_TAG = "com.britelix.UPLOAD_PROGRESS_BROADCAST_TAG";
	/**
	 * DOWNLOAD_ITEM_UNIQUE_ID and UPLOAD_ITEM_UNIQUE_ID hold the same string, as do the NEW_STATUS
	 * pair and the PROGRESS pair below. Upload and download senders therefore write the same extra
	 * keys, and the action string alone tells the receivers which kind an intent carries.
	 */
	public static final String DOWNLOAD_ITEM_UNIQUE_ID = "com.britelix.UNIQUE_ID";
	public static final String UPLOAD_ITEM_UNIQUE_ID = "com.britelix.UNIQUE_ID";
	public static final String UPLOAD_ITEM_NEW_STATUS = "com.britelix.NEW_STATUS";
	public static final String DOWNLOAD_ITEM_NEW_STATUS = "com.britelix.NEW_STATUS";
	public static final String DOWNLOAD_ITEM_PROGRESS = "com.britelix.PROGRESS";
	public static final String UPLOAD_ITEM_PROGRESS = "com.britelix.PROGRESS";
	/**
	 * This is the intent action for download events. The two constants after it are boolean extra
	 * keys inside that intent; each one says which list needs refreshing.
	 */
	public static final String DOWNLOAD_BROADCAST_TAG = "com.britelix.DOWNLOAD_BROADCAST_TAG";
	public static final String DOWNLOAD_BROADCAST_DOWNLOADED_SHARES_UPDATED =
			"com.britelix.DOWNLOAD_BROADCAST_TAG.DOWNLOADED_SHARES_UPDATED";
	public static final String DOWNLOAD_BROADCAST_ON_GOING_DOWNLOADS_UPDATED =
			"com.britelix.DOWNLOAD_BROADCAST_TAG.ON_GOING_DOWNLOADS_UPDATED";
	/**
	 * This is the intent action for upload events. The two constants after it are boolean extras
	 * that mark whether ongoing uploads or live shares changed.
	 */
	public static final String SENT_BROADCAST_TAG = "com.britelix.SENT_BROADCAST_TAG";
	public static final String SENT_BROADCAST_ON_GOING_UPLOADS_UPDATED =
			"com.britelix.SENT_BROADCAST_TAG.ON_GOING_UPLOADS_UPDATED";
	public static final String SENT_BROADCAST_LIVE_SHARES_UPDATED =
			"com.britelix.SENT_BROADCAST_TAG.LIVE_SHARES_UPDATED";
	BroadcastReceiver sentBroadcastReceiver;
	BroadcastReceiver downloadBroadcastReceiver;
	FloatingActionButton fabMain;
	SimpleDraweeView sdvUserProfilePicture;
	/**
	 * Set in onCreate and cleared in onDestroy, so runOnUiThreadV2 dispatches only while an
	 * instance of this screen exists.
	 */
	private static Activity sharedInstance;
	KenBurnsView kbvUserCoverPicture;
	View frNativeAdContainer;
	TextView tvConnectWithGoogleDriveButton;
	TextView tvConnectWithGoogleDriveNoGooglePlayServicesWarning;
	View vConnectWithGoogleDrive;
	GridView gvItemTypes;
	FrameLayout llTypeChooserMainContainer;
	private CollapsingToolbarLayout ctlForToolbar;
	private DrawerLayout dlMain;
	View flItemTypeChooserRoot;
	private Toolbar tMain;
	private TabLayout tlMain;
	private ViewPager mPager;
	private NavigationView nvMain;
	private CoordinatorLayout clMain;
	private ActionBarDrawerToggle abdtMain;
	/**
	 * Holds every ItemType except ALL and APK; it is filled once by loadItemTypeChooserGridView
	 * and backs the chooser grid.
	 */
	List<ItemType> itemTypesForGridView;
	ProgressDialog progressDialog;
	/**
	 * The adapter fills these references in getItem and reuses them when it rebuilds. _1 always
	 * sits in pager slot 2 and _2 in slot 3; which list each one shows depends on the adapter
	 * mode.
	 */
	public ListOnGoingItemsFragment listOnGoingItemsFragment_1 = null;
	public ListOnGoingItemsFragment listOnGoingItemsFragment_2 = null;
	public ListLiveSharesFragment listLiveSharesFragment = null;
	public ListReceivedItemsFragment listReceivedItemsFragment = null;
	/**
	 * Holds the launching intent, or the latest one from onNewIntent, until the delayed task in
	 * onResume reads its tab selection and sets it to null.
	 */
	private Intent currentIntent;
	ImageView imgNoItemsYetForFragment;
	/**
	 * Both flags mirror what is on screen, so the show and hide methods skip their animations and
	 * visibility changes when nothing would change.
	 */
	boolean isItemTypeChooserVisible = false;
	boolean isShareNewItemButtonVisible = false;
	View aboutUsRoot;
	boolean isFromOnCreate = false;
	public static boolean isEnableAccessibilityServiceSettingsWindowOpenedFromHere = false;
	/**
	 * Built on the first display of the accessibility prompt; once it is non-null, the GIF
	 * controller is already attached and is not rebuilt.
	 */
	Uri directIntegrationGif = null;
	SimpleDraweeView sdvGifPreviewOfDirectIntegration;
	ItemTypeArrayAdapter itemTypeArrayAdapter = null;
	View llEnableAccessibilityServiceLayout;
	/**
	 * Non-null while the enable-service help dialog exists. The button toggles the dialog, and
	 * onStop dismisses it and clears this field.
	 */
	AlertDialog turnOnServiceAlertDialog = null;
	View vActivateAccessibilityService;
	/**
	 * Guards against overlapping ad requests; each of the three ad callbacks clears it.
	 */
	private boolean isNativeAdLoading = false;
	private NativeAdDetails nativeAdDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initializeVariables because that method looks up views
		// in the layout. setSupportActionBar needs the toolbar that the lookup just found.
		super.onCreate(savedInstanceState);
		MainActivity.sharedInstance = this;
		isEnableAccessibilityServiceSettingsWindowOpenedFromHere = false;

		isFromOnCreate = true;
		setContentView(R.layout.activity_main);
		initializeVariables();
		setSupportActionBar(tMain);

		// Initialize a navigation drawer and set title
		abdtMain = new ActionBarDrawerToggle(
				this, dlMain, tMain,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		// The toggle listens to drawer slides to animate the hamburger icon, and syncState matches
		// the icon to the drawer's current open or closed state.
		dlMain.setDrawerListener(abdtMain);
		abdtMain.syncState();

		// Initialize a view pager
		this.mViewPager = (ViewPager) findViewById(R.id.mainActivityViewPager);
		// On each page change the floating button is shown only on page 0, and the empty-list
		// image is refreshed for the new page. The pager adapter is not set here; onResume creates
		// it.
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				showOrHideShareNewItemButton(position);
				showOrHideNoItemsYetImage(position);
			}
		});

		// Stored for onResume, which applies any requested tab once the adapter exists.
		currentIntent = getIntent();
		initializeFab();

		// bindEvents runs after initializeVariables and initializeFab because it attaches
		// listeners to the views they found.
		DeviceRegistrar.registerDeviceIfNotRegistered(getApplicationContext());
		bindEvents();
		loadNativeAds();
		setUserDetails();
		// The callback may arrive after the user has left the screen, so the isFinishing check
		// keeps the dialog off a closing activity. A malformed version response is only logged.
		DeviceRegistrar.getLatestAppVersionDetailsFromServer(getApplicationContext(), new DeviceRegistrar.OnNewVersionAvailableCallBack() {
			@Override
			public void onNewVersionAvailable(JSONObject newAppVersionDetails) {
				if (!isFinishing()) {
					try {
						showNewAppVersionAvailableDialog(newAppVersionDetails);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	/**
	 * Converts the intent's index constant to a pager position. Examples: 1003 gives 2; 1004 gives
	 * 3 in UPLOADING_AND_DOWNLOADING and 2 in any other mode. A missing extra defaults to 0 and
	 * matches no case. Any value that is not listed is kept as it is and then limited by the count
	 * check below.
	 */
	private int parseSelectedFragmentIndex(Intent intent) {
		int answer = intent.getIntExtra(SELECTED_FRAGMENT_INDEX, 0);
		
		switch (answer) {
			case INDEX_FRAGMENT_LIST_LIVE_SHARES:
				answer = 0;
				break;
			case INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS:
				answer = 1;
				break;
			case INDEX_FRAGMENT_LIST_UPLOAD_ITEMS:
				answer = 2;
				break;
			case INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS:
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
					answer = 3;
				} else {
					answer = 2;
				}
		}
		// The raw extra is read again with a default of -1 so the log shows whether the extra was
		// present at all.
		log(" ------------ parseSelectedFragmentIndex :  " + answer + ", Ori => " + intent.getIntExtra(SELECTED_FRAGMENT_INDEX, -1));

		// Falls back to the first tab when the mapped position does not exist in the current mode.
		// For example, 1003 maps to 2, but in BASIC mode the count is 2, so the result becomes 0.
		if (answer >= mSectionPagesAdapter.getCount()) {
			answer = 0;
		}
		return answer;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, so the transfer services restart if they were
		// stopped while the screen was hidden.
		BriteLixGlobals.startDownloaderServicesIfStopped(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The dialog is dismissed so it does not stay attached to a stopped window. The field is
		// cleared so the next button press builds a fresh dialog.
		if (this.turnOnServiceAlertDialog != null) {
			if (this.turnOnServiceAlertDialog.isShowing()) {
				this.turnOnServiceAlertDialog.dismiss();
			}
			this.turnOnServiceAlertDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Any result is ignored, including the one from the tutorial, which starts with request code
	 * 1081.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Android calls onResume after onNewIntent, so storing the intent here lets onResume apply
		// its tab selection.
		super.onNewIntent(intent);
		log("------onNewIntent--------- MainActivity");
		isFromOnCreate = false;
		this.currentIntent = intent;
	}

	@Override
	protected void onResume() {
		// Order matters: the adapter is created or refreshed before any code that reads its mode
		// or the fragment fields, and the receivers are registered only after the adapter exists.
		super.onResume();

		showTutorialActivityIfNotYetShown(false);
		showEnableAccessibilityServiceLayoutIfServiceIsOff();

		// On the first resume this creates the adapter and attaches the tabs. On later resumes it
		// rebuilds the pages only when the mix of ongoing uploads and downloads has changed.
		if (reloadViewPagerAndTabsIfNecessary(true)) {
			// PAGER LOADED FRESH ..
		}
		if (BriteLixAccessibilityService.getSharedInstance() != null) {
			// BRITELIX ENABLED AND RUNNING
			showOrHideShareNewItemButton(mViewPager.getCurrentItem());
			// Runs half a second later on the main thread and is skipped if the activity has
			// started finishing. currentIntent is cleared after one use, so a later resume without
			// a new intent keeps the tab the user is on.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (currentIntent != null) {
							if (currentIntent.hasExtra(SELECTED_FRAGMENT_INDEX)) {
								int defaultFragmentIndex = parseSelectedFragmentIndex(currentIntent);
								log("--------------onResume--------------    MainActivity defaultFragmentIndex : " + defaultFragmentIndex);
								mViewPager.setCurrentItem(defaultFragmentIndex);
							}
						}
						currentIntent = null;
						showOrHideNoItemsYetImage(mViewPager.getCurrentItem());
					}
				}
			}, 500);
		}

		// Opens the chooser only when the accessibility service is running but Google Drive is not
		// yet connected.
		showItemTypeChooserIfNotConnectedToGoogleDrive();
		// Creates and registers fresh receivers on every resume; onPause unregisters them, so the
		// two calls stay paired.
		initializeBroadcastReceivers();

		if (listLiveSharesFragment != null) {
			listLiveSharesFragment.loadLiveSharesRecyclerAdapter();
		} else {
			log("this.listSharesFragment is null in onResume");
		}
		if (listReceivedItemsFragment != null) {
			listReceivedItemsFragment.loadReceivedItemsRecyclerAdapter();
		} else {
			log("this.listReceivedItemsFragment is null in onResume");
		}
		// Ongoing uploads always live in _1. Downloads live in _2 when both kinds run, and in _1
		// when only downloads run. The mode check on each fragment avoids reloading a fragment
		// that currently shows the other kind.
		if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING
				|| mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_ONLY) {
			if (listOnGoingItemsFragment_1 != null) {
				if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS) {
					listOnGoingItemsFragment_1.loadRecyclerView();
				}
			}
		}
		if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
			if (listOnGoingItemsFragment_2 != null) {
				if (listOnGoingItemsFragment_2.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
					listOnGoingItemsFragment_2.loadRecyclerView();
				}
			}
		}
		if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
			if (listOnGoingItemsFragment_1 != null) {
				if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
					listOnGoingItemsFragment_1.loadRecyclerView();
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any exception thrown while unregistering is discarded. Android, for example, throws
		// IllegalArgumentException for a receiver that is not registered.
		try {
			if (sentBroadcastReceiver != null) {
				unregisterReceiver(sentBroadcastReceiver);
			}
			if (sentBroadcastReceiver != null) {
				unregisterReceiver(downloadBroadcastReceiver);
			}
			if (sentProgressBroadcastReceiver != null) {
				unregisterReceiver(sentProgressBroadcastReceiver);
			}
			if (downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver != null) {
				unregisterReceiver(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver);
			}
			if (downloadProgressBroadcastReceiver != null) {
				unregisterReceiver(downloadProgressBroadcastReceiver);
			}
		} catch (Exception e) { }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// After this, runOnUiThreadV2 returns false instead of posting work to this destroyed
		// activity.
		MainActivity.sharedInstance = null;
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost overlay first: the drawer, then the type chooser, then the about
		// panel. Only when none of them is open does it finish with RESULT_CANCELED.
		if (dlMain.isDrawerOpen(nvMain)) {
			dlMain.closeDrawer(nvMain);
		} else if (isItemTypeChooserVisible) {
			hideItemTypeChooser(null);
		} else {
			if (this.aboutUsRoot != null && this.aboutUsRoot.getVisibility() == View.VISIBLE) {
				hideAboutUsDialog();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	private void initializeVariables() {
		// The app file system is set up first, before any view work. The ad SDK must be
		// initialized before loadNativeAds requests ads in onCreate.
		initializeForTheFirstTime();
		StartAppAdManager.initializeSdk(this);

		clMain = (CoordinatorLayout) findViewById(R.id.clMain);
		fabMain = (FloatingActionButton) findViewById(R.id.fabMain);
		dlMain = (DrawerLayout) findViewById(R.id.dlMain);

		tMain = (Toolbar) findViewById(R.id.tMain);
		tlMain = (TabLayout) findViewById(R.id.tlMain);
		nvMain = (NavigationView) findViewById(R.id.nvMain);
		imgNoItemsYetForFragment = (ImageView) findViewById(R.id.imgNoItemsYetForFragment);
		llEnableAccessibilityServiceLayout = findViewById(R.id.llEnableAccessibilityServiceLayout);
		// The GIF preview and the activate button are looked up inside the accessibility layout,
		// and the Drive views inside the chooser root. This limits each lookup to its own
		// container.
		sdvGifPreviewOfDirectIntegration = (SimpleDraweeView) llEnableAccessibilityServiceLayout.findViewById(R.id.sdvGifPreviewOfDirectIntegration);
		vActivateAccessibilityService = llEnableAccessibilityServiceLayout.findViewById(R.id.llActivateAccessibilityServiceButton);

		flItemTypeChooserRoot = findViewById(R.id.flItemTypeChooserRoot);
		llTypeChooserMainContainer = (FrameLayout) this.flItemTypeChooserRoot.findViewById(R.id.llTypeChooserMainContainer);
		vConnectWithGoogleDrive = this.flItemTypeChooserRoot.findViewById(R.id.llConnectWithGoogleDrive);
		tvConnectWithGoogleDriveButton = (TextView) this.flItemTypeChooserRoot.findViewById(R.id.tvConnectWithGoogleDriveButton);
		tvConnectWithGoogleDriveNoGooglePlayServicesWarning = (TextView) this.flItemTypeChooserRoot.findViewById(R.id.tvConnectWithGoogleDriveNoGooglePlayServicesWarning);
		gvItemTypes = (GridView) findViewById(R.id.gvItemTypes);

		kbvUserCoverPicture = (KenBurnsView) findViewById(R.id.kbvUserCoverPicture);
		// The cover picture's pan-and-zoom animation stays paused until the drawer opens; the
		// drawer listener in bindEvents resumes and pauses it.
		kbvUserCoverPicture.pause();
		sdvUserProfilePicture = (SimpleDraweeView) findViewById(R.id.sdvUserProfilePicture);
		tvUserDisplayName = (TextView) findViewById(R.id.tvUserDisplayName);
		tvUserEmail = (TextView) findViewById(R.id.tvUserEmail);

		frNativeAdContainer = findViewById(R.id.frNativeAdContainer);
		imgRecommendedAppsListItemIcon = (ImageView) findViewById(R.id.imgRecommendedAppsListItemIcon);
		tvRecommendedAppsTitle = (TextView) findViewById(R.id.tvRecommendedAppsTitle);
		rbRecommendedAppsNoOfDownloads = (TextView) findViewById(R.id.rbRecommendedAppsNoOfDownloads);
		rbRecommendedAppsTitleAdRating = (RatingBar) findViewById(R.id.rbRecommendedAppsTitleAdRating);
	}

	private void bindEvents() {
		vActivateAccessibilityService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOnServiceClicked();
			}
		});
		// A click on the ad is reported only after loadNativeAds has stored an ad; before that,
		// clicks do nothing.
		frNativeAdContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nativeAdDetails != null) {
					nativeAdDetails.sendClick(MainActivity.this);
				}
			}
		});
		// The drawer closes after any menu choice, and returning true marks the item as handled.
		this.nvMain.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				mainNavigationItemSelected(menuItem);
				dlMain.closeDrawers();
				return true;
			}
		});
		dlMain.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				kbvUserCoverPicture.resume();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				kbvUserCoverPicture.pause();
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {}
		});
		this.vConnectWithGoogleDrive.findViewById(R.id.llConnectWithGoogleDrive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true result hides the chooser straight away. Otherwise the device is probably
				// not registered yet, so a progress dialog waits for the registration status
				// broadcast.
				if (ShareItemManager.openGoogleDriveConnectRequestActivity(MainActivity.this.getApplicationContext(), true, true)) {
					// CONNECTED
					hideItemTypeChooser(null);
				} else {
					// WAIT FOR THE DEVICE TO BE REGISTERED BEFORE CONNECTING TO GOOGLE DRIVE
					final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
					// The dialog's visibility doubles as the "request still pending" flag. Once
					// the dialog is gone, later broadcasts are ignored. On a successful
					// registration, the chooser closes and the Drive connection opens unless it is
					// already connected.
					final BroadcastReceiver deviceRegisteredReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent data) {
							if (!dialog.isShowing()) {
								// ONLY RUN IF REGISTRATION REQUEST WAS INITIATED FROM HERE
							} else {
								if (data.getBooleanExtra(DeviceRegistrar.IS_DEVICE_REGISTERED, false)) {
									hideItemTypeChooser(null);
									// NOW THAT DEVICE IS REGISTERED, LETS GO FOR GOOGLE DRIVE CONNECTION
									if (!ShareItemManager.isConnectedToGoogleDrive(getApplicationContext())) {
										ShareItemManager.openGoogleDriveConnectRequestActivity(getApplicationContext(),
												true, true);
									}
								}
								// Cancelling also runs the cancel listener, which unregisters this
								// receiver.
								dialog.cancel();
							}
						}
					};
					dialog.setIndeterminate(true);
					dialog.setMessage("Contacting BriteLix Server. Please wait. This will take a minute or two");
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setTitle("Connecting to BriteLix");
					// Whether the user cancels with back or a touch outside, or the receiver
					// cancels after registration, the receiver is unregistered here exactly once.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							unregisterReceiver(deviceRegisteredReceiver);
						}
					});
					dialog.show();
					// Registered after the dialog is showing, so the receiver's isShowing check is
					// already true when the first broadcast arrives.
					registerReceiver(deviceRegisteredReceiver, new IntentFilter(DeviceRegistrar.DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED));
				}
			}
		});
		
		gvItemTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				ItemType itemType = (ItemType) adapterView.getItemAtPosition(position);
				// Passing the chosen type makes hideItemTypeChooser skip the closing animation and
				// open the item selection screen for that type.
				hideItemTypeChooser(itemType);
			}
		});

		flItemTypeChooserRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the dimmed backdrop closes the chooser without choosing a type.
				hideItemTypeChooser(null);
			}
		});
	}
	
	private void mainNavigationItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menuShowAboutUs:
				showAboutUsDialog();
				break;
			case R.id.menuShowTutorial:
				showTutorialActivityIfNotYetShown(true);
				break;
			case R.id.menuRateUsOnGooglePlay:
				BriteLixGlobals.openGooglePlayListingOfBriteLix(this);
				break;
		}
	}
	
	private void initializeFab() {
		fabMain = (FloatingActionButton) findViewById(R.id.fabMain);
		fabMain.setRippleColor(getResources().getColor(R.color.primary_dark));
		// On API levels below 21 the button's layout margins are set to zero.
		if (Build.VERSION.SDK_INT < 21) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fabMain.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			fabMain.setLayoutParams(layoutParams);
		}
		// The same button both opens and closes the chooser, based on isItemTypeChooserVisible.
		this.fabMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isItemTypeChooserVisible) {
					hideItemTypeChooser(null);
				} else {
					showItemTypeChooser();
				}
			}
		});
		loadItemTypeChooserGridView();
	}


	private void initializeForTheFirstTime() {
		BriteLixFileSystem.initialize(getApplicationContext());
	}

	private void initializeBroadcastReceivers() {
		// There are five receivers, one per intent action. All of them run on the main thread and
		// update fragments through the activity's fragment fields.
		sentBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				Bundle response = data.getExtras();
				log("sentBroadcastReceiver onReceive: " + response.getBoolean(SENT_BROADCAST_ON_GOING_UPLOADS_UPDATED, false) + " ,, " +
						response.getBoolean(SENT_BROADCAST_LIVE_SHARES_UPDATED, false));
				// COMPLETED, CANCELLED and NEW can change whether any upload is ongoing. These
				// statuses make the pager recompute its mode, which may add or remove the
				// Uploading tab.
				UploadItem.UploadItemStatus status = UploadItem.UploadItemStatus.fromString(response.getString(UPLOAD_ITEM_NEW_STATUS));
				if (status == UploadItem.UploadItemStatus.COMPLETED || status == UploadItem.UploadItemStatus.CANCELLED || status == UploadItem.UploadItemStatus.NEW) {
					if (reloadViewPagerAndTabsIfNecessary(false)) {
						// PAGER LOADED FRESH ..
					}
				}
				// ONGOING UPLOAD ITEM STATUS CHANGED
				if (response.getBoolean(SENT_BROADCAST_ON_GOING_UPLOADS_UPDATED, false)) {
					// Forwarded only when the Uploading tab exists and _1 currently lists uploads.
					if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING
							|| mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_ONLY) {
						if (listOnGoingItemsFragment_1 != null) {
							if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS) {
								listOnGoingItemsFragment_1.uploadItemChanged(response.getString(UPLOAD_ITEM_UNIQUE_ID), status);
							}
						}
					}
				}
				if (response.getBoolean(SENT_BROADCAST_LIVE_SHARES_UPDATED, false)) {
					// UPDATED LIVE SHARES
					if (listLiveSharesFragment != null) {
						listLiveSharesFragment.loadLiveSharesRecyclerAdapter();
					}
				}
			}
		};
		// DOWNLOADED ITEMS UPDATED, ONGOING DOWNLOAD ITEM STATUS CHANGED
		downloadBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				Bundle response = data.getExtras();
				log("downloadBroadcastReceiver onReceive: " + response.getBoolean(DOWNLOAD_BROADCAST_ON_GOING_DOWNLOADS_UPDATED, false) + " ,, " +
						response.getBoolean(DOWNLOAD_BROADCAST_DOWNLOADED_SHARES_UPDATED, false));
				// Only DOWNLOADED and CANCELLED can end a download, so only these statuses trigger
				// a check of the tab layout.
				DownloadItem.DownloadItemStatus status = DownloadItem.DownloadItemStatus.fromString(response.getString(DOWNLOAD_ITEM_NEW_STATUS));
				if (status == DownloadItem.DownloadItemStatus.DOWNLOADED ||
						status == DownloadItem.DownloadItemStatus.CANCELLED) {
					if (reloadViewPagerAndTabsIfNecessary(false)) {
						// PAGER LOADED FRESH ..
					}
				}

				// ONGOING DOWNLOAD ITEM STATUS CHANGED
				if (response.getBoolean(DOWNLOAD_BROADCAST_ON_GOING_DOWNLOADS_UPDATED, false)) {
					// The ongoing downloads list is in _1 when downloads are the only activity and
					// in _2 when uploads also run. Each branch checks the mode before forwarding.
					if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
						if (listOnGoingItemsFragment_1 != null) {
							if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
								listOnGoingItemsFragment_1.downloadItemChanged(response.getString(DOWNLOAD_ITEM_UNIQUE_ID), status);
							}
						}
					}
					if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
						if (listOnGoingItemsFragment_2 != null) {
							if (listOnGoingItemsFragment_2.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
								listOnGoingItemsFragment_2.downloadItemChanged(response.getString(DOWNLOAD_ITEM_UNIQUE_ID), status);
							}
						}
					}
				}
				// DOWNLOADED ITEMS UPDATED
				if (response.getBoolean(DOWNLOAD_BROADCAST_DOWNLOADED_SHARES_UPDATED, false)) {
					if (listReceivedItemsFragment != null) {
						listReceivedItemsFragment.loadReceivedItemsRecyclerAdapter();
					}
				}
			}
		};
		// Reports progress while a download waits for the sharer to finish uploading. A missing
		// progress extra reads as 0 through Bundle.getInt.
		downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				Bundle response = data.getExtras();
				String uniqueId = response.getString(DOWNLOAD_ITEM_UNIQUE_ID);
				int progress = response.getInt(DOWNLOAD_ITEM_PROGRESS);
				log("downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver onReceive: " + uniqueId + " ,, " + progress);
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
					if (listOnGoingItemsFragment_1 != null) {
						if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
							listOnGoingItemsFragment_1.downloadItemWaitingForOwnerToCompleteUploadProgressChanged(uniqueId, progress);
						}
					}
				}
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
					if (listOnGoingItemsFragment_2 != null) {
						if (listOnGoingItemsFragment_2.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
							listOnGoingItemsFragment_2.downloadItemWaitingForOwnerToCompleteUploadProgressChanged(uniqueId, progress);
						}
					}
				}
			}
		};
		// Forwards per-item download progress to whichever fragment currently lists downloads,
		// using the same slot rules as downloadBroadcastReceiver.
		downloadProgressBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				Bundle response = data.getExtras();
				String uniqueId = response.getString(DOWNLOAD_ITEM_UNIQUE_ID);
				int progress = response.getInt(DOWNLOAD_ITEM_PROGRESS);
				log("downloadProgressBroadcastReceiver onReceive: " + uniqueId + " ,, " + progress);
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
					if (listOnGoingItemsFragment_1 != null) {
						if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
							listOnGoingItemsFragment_1.downloadItemProgressChanged(uniqueId, progress);
						}
					}
				}
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
					if (listOnGoingItemsFragment_2 != null) {
						if (listOnGoingItemsFragment_2.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
							listOnGoingItemsFragment_2.downloadItemProgressChanged(uniqueId, progress);
						}
					}
				}
			}
		};
		// Upload progress has only one possible target: _1 in an upload mode.
		sentProgressBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				Bundle response = data.getExtras();
				String uniqueId = response.getString(UPLOAD_ITEM_UNIQUE_ID);
				int progress = response.getInt(UPLOAD_ITEM_PROGRESS);
				log("sentProgressBroadcastReceiver onReceive: " + uniqueId + " ,, " + progress);
				if (mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING
						|| mSectionPagesAdapter.viewPagerMode == ViewPagerMode.UPLOADING_ONLY) {
					if (listOnGoingItemsFragment_1 != null) {
						if (listOnGoingItemsFragment_1.listOnGoingItemsFragmentMode == ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS) {
							listOnGoingItemsFragment_1.uploadItemProgressChanged(uniqueId, progress);
						}
					}
				}
			}
		};
		// Each receiver's filter matches a single action, so an intent reaches exactly one of
		// them.
		registerReceiver(this.sentBroadcastReceiver, new IntentFilter(SENT_BROADCAST_TAG));
		registerReceiver(this.downloadBroadcastReceiver, new IntentFilter(DOWNLOAD_BROADCAST_TAG));
		registerReceiver(this.downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver, new IntentFilter(WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG));
		registerReceiver(this.downloadProgressBroadcastReceiver, new IntentFilter(DOWNLOAD_PROGRESS_BROADCAST_TAG));
		registerReceiver(this.sentProgressBroadcastReceiver, new IntentFilter(UPLOAD_PROGRESS_BROADCAST_TAG));
	}

	public void showProgressDialog(String title, String msg, boolean isCancellable) {
		// Any earlier dialog is dismissed first, so at most one progress dialog is shown at a
		// time.
		this.dismissProgressDialog();
		progressDialog = new ProgressDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(isCancellable);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next show starts from null.
		this.progressDialog = null;
	}
	
	/**
	 * Returns true when the pages were built or rebuilt. The first call creates the adapter, keeps
	 * every page alive offscreen (2 to 4 pages, depending on the mode at that moment) and binds
	 * the tabs. Later calls rebuild only if initializeBooleans reports a mode change.
	 */
	private boolean reloadViewPagerAndTabsIfNecessary(boolean isFromResume) {
		boolean isReloaded = false;

		if (mSectionPagesAdapter == null) {
			mSectionPagesAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mSectionPagesAdapter);
			mViewPager.setOffscreenPageLimit(mSectionPagesAdapter.getCount());
			isReloaded = true;
			tlMain.setupWithViewPager(mViewPager);
		} else {
			boolean isNeedToReloadAdapter = mSectionPagesAdapter.initializeBooleans();
			if (isNeedToReloadAdapter) {
				// The tabs observe the adapter since setupWithViewPager, so this rebuilds them too.
				mSectionPagesAdapter.notifyDataSetChanged();
				isReloaded = true;
			}
		}
		return isReloaded;
	}

	@Override
	public void onViewLiveSharedItemClicked(SharedItemDetails sharedItemDetails, boolean isStealth) {
		// Opened from the Sent list, so the item is flagged as a live share and not as downloaded.
		openViewSharedItemDetailsActivity_Trimmed(sharedItemDetails.getUniqueId(),
				true, false, isStealth);
	}

	@Override
	public void toggleNoLiveSharesYetImage(boolean isVisible) {
		if (isVisible) {
			// The image sits outside the pager, so the Sent and Received lists swap its drawable,
			// and other pages hide it in showOrHideNoItemsYetImage.
			imgNoItemsYetForFragment.setImageResource(R.drawable.bg_no_live_shares_yet);
			imgNoItemsYetForFragment.setVisibility(View.VISIBLE);
		} else {
			imgNoItemsYetForFragment.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onViewReceivedItemClicked(SharedItemDetails sharedItemDetails, boolean isStealth) {
		// Opened from the Received list, so the item is flagged as downloaded and not as live.
		openViewSharedItemDetailsActivity_Trimmed(sharedItemDetails.getUniqueId(),
				false, true, isStealth);
	}

	@Override
	public void toggleNoReceivedItemsYetImage(boolean isVisible) {
		if (isVisible) {
			imgNoItemsYetForFragment.setImageResource(R.drawable.bg_no_received_items_yet);
			imgNoItemsYetForFragment.setVisibility(View.VISIBLE);
		} else {
			imgNoItemsYetForFragment.setVisibility(View.INVISIBLE);
		}
	}

	private void loadItemTypeChooserGridView() {
		// Built once. Both ALL and APK must exist in ItemType: remove takes an index here, and
		// indexOf returns -1 for a missing value.
		if (this.itemTypeArrayAdapter == null) {
			this.itemTypesForGridView = new ArrayList<>();
			this.itemTypesForGridView.addAll(Arrays.asList(ItemType.values()));

			this.itemTypesForGridView.remove(this.itemTypesForGridView.indexOf(ItemType.ALL));
			this.itemTypesForGridView.remove(this.itemTypesForGridView.indexOf(ItemType.APK));
			this.itemTypeArrayAdapter = new ItemTypeArrayAdapter(this, R.layout.gv_item_type_normal,
					R.id.tvItemTypeListItemText, this.itemTypesForGridView);
			gvItemTypes.setAdapter(itemTypeArrayAdapter);
		}
	}

	private void showItemTypeChooserIfNotConnectedToGoogleDrive() {
		if (BriteLixAccessibilityService.getSharedInstance() != null) {
			// Runs on every resume, so the chooser with its connect prompt keeps appearing until
			// Drive is connected.
			if (!ShareItemManager.isConnectedToGoogleDrive(this)) {
				// NOT CONNECTED TO GOOGLE, SHOW CONNECT WINDOW
				showItemTypeChooser();
			}
		}
	}

	private void hideItemTypeChooser(final ItemType itemType) {
		// Does nothing when the chooser is already hidden. With no type, the button animates back
		// (rotation 135 to 0, scale 0.8 to 1) while the panel fades out, and the root becomes
		// invisible when the fade ends. With a type, everything resets at once and the selection
		// screen opens.
		if (isItemTypeChooserVisible) {
			this.isItemTypeChooserVisible = false;
			if (itemType == null) {
				fabMain.clearAnimation();
				fabMain.setRotation(135);
				fabMain.setScaleX(0.8f);
				fabMain.setScaleY(0.8f);
				fabMain.animate().setDuration(300).scaleX(1f).scaleY(1f)
						.setInterpolator(SimpleAnimator.INTERPOLATES.DECELERATE_INTERPOLATOR).rotation(0);
				new FadeOutAnimation(llTypeChooserMainContainer).setDuration(300)
						.setInterpolator(SimpleAnimator.INTERPOLATES.DECELERATE_INTERPOLATOR)
						.setListener(new AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								log("hideItemTypeChooser onAnimationEnd ");
								flItemTypeChooserRoot.setVisibility(View.INVISIBLE);
							}
						}).animate();
			} else {
				fabMain.clearAnimation();
				fabMain.setRotation(0);
				fabMain.setScaleX(1f);
				fabMain.setScaleY(1f);
				flItemTypeChooserRoot.setVisibility(View.INVISIBLE);
				openSelectItemFromFloatingButtonActivity(itemType);
			}
		}
	}

	private void showItemTypeChooser() {
		// The button turns 135 degrees and shrinks to 80 percent while the chooser fades in. The
		// Drive connect row appears only when Drive is not connected, with a browser sign-in
		// wording when Google Play Services reports anything other than SUCCESS.
		if (!isItemTypeChooserVisible) {
			this.isItemTypeChooserVisible = true;
			fabMain.clearAnimation();
			fabMain.setRotation(0);
			fabMain.animate().setDuration(300).scaleX(0.8f).scaleY(0.8f)
					.setInterpolator(SimpleAnimator.INTERPOLATES.DECELERATE_INTERPOLATOR).rotation(135);
			final boolean isConnectedToGoogleDrive = ShareItemManager.isConnectedToGoogleDrive(this);
			if (isConnectedToGoogleDrive) {
				vConnectWithGoogleDrive.setVisibility(View.GONE);
			} else {
				vConnectWithGoogleDrive.setVisibility(View.VISIBLE);
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
					tvConnectWithGoogleDriveNoGooglePlayServicesWarning.setVisibility(View.VISIBLE);
					tvConnectWithGoogleDriveButton.setText("Click Here To Sign In Via Browser");
				}
			}
			this.flItemTypeChooserRoot.setVisibility(View.VISIBLE);
			new FadeInAnimation(this.llTypeChooserMainContainer).setDuration(300)
					.setInterpolator(SimpleAnimator.INTERPOLATES.DECELERATE_INTERPOLATOR)
					.setListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							log("loadItemTypeChooserGridView onAnimationEnd ");
							if (! isConnectedToGoogleDrive) {
							}
						}
					}).animate();
		}
	}

	private void openSelectItemFromFloatingButtonActivity(ItemType itemType) {
		// The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
		// start the screen from it. REORDER_TO_FRONT brings an existing instance forward instead
		// of stacking another. The type is sent by its name.
		Intent i = new Intent(getApplicationContext(), SelectItemFromFloatingButtonActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("ITEM_TYPE", itemType.toString());
		i.putExtra("CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE", true);
		startActivity(i);
	}

	private void showOrHideShareNewItemButton(int position) {
		// The floating share button belongs only to the Sent tab (position 0). The flag prevents
		// repeated visibility calls on every page change.
		if (position == 0) {
			if (!isShareNewItemButtonVisible) {
				isShareNewItemButtonVisible = true;
				this.fabMain.setVisibility(View.VISIBLE);
			}
		} else {
			if (isShareNewItemButtonVisible) {
				this.fabMain.setVisibility(View.INVISIBLE);
				isShareNewItemButtonVisible = false;
			}
		}
	}

	private void showOrHideNoItemsYetImage(int position) {
		// Pages 0 and 1 let their fragment decide, and the fragment calls back to
		// toggleNoLiveSharesYetImage or toggleNoReceivedItemsYetImage. Every other page simply
		// hides the shared image.
		if (position == 0) {
			if (this.listLiveSharesFragment != null) {
				this.listLiveSharesFragment.setNoItemsBackgroundIfNecessary();
			}
		} else if (position == 1) {
			if (this.listReceivedItemsFragment != null) {
				this.listReceivedItemsFragment.setNoItemsBackgroundIfNecessary();
			}
		} else {
			if (this.imgNoItemsYetForFragment.getVisibility() == View.VISIBLE) {
				this.imgNoItemsYetForFragment.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showEnableAccessibilityServiceLayoutIfServiceIsOff() {
		// A live service instance means the service is on, so the prompt is removed. Otherwise the
		// prompt is shown, the floating button is hidden, and the activate button slides in from
		// the bottom, or appears at once if SimpleAnimator.animate returns false.
		if (BriteLixAccessibilityService.getSharedInstance() != null) {
			llEnableAccessibilityServiceLayout.setVisibility(View.GONE);
		} else {
			vActivateAccessibilityService.setVisibility(View.INVISIBLE);
			llEnableAccessibilityServiceLayout.setVisibility(View.VISIBLE);
			isFromOnCreate = false;
			if (directIntegrationGif == null) {
				// Builds an asset URI for Fresco so the GIF loads from the APK's assets and
				// auto-plays.
				directIntegrationGif = new Uri.Builder().scheme("asset").path("gif/direct_integration.gif").build();
				log("showEnableAccessibilityServiceLayoutIfServiceIsOff : " + directIntegrationGif);
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(directIntegrationGif)
						.setAutoPlayAnimations(true)
						.build();
				this.sdvGifPreviewOfDirectIntegration.setController(controller);
			}
			fabMain.setVisibility(View.INVISIBLE);
			isShareNewItemButtonVisible = false;
			if (! SimpleAnimator.animate(vActivateAccessibilityService, SimpleAnimator.AnimationType.COME_IN_QUICK,
					SimpleAnimator.AnimationDirection.BOTTOM, SimpleAnimator.INTERPOLATES.ACCELERATE_DECELERATE_INTERPOLATOR, null)) {
				vActivateAccessibilityService.setVisibility(View.VISIBLE);
			}
		}
	}

	private void turnOnServiceClicked() {
		// The button toggles the dialog: a showing dialog is dismissed, and otherwise a new one is
		// built and shown.
		if (this.turnOnServiceAlertDialog != null && this.turnOnServiceAlertDialog.isShowing()) {
			this.turnOnServiceAlertDialog.dismiss();
		} else {
			this.turnOnServiceAlertDialog = BriteLixGlobals.createEnableAccessibilityServiceHelperAlertDialog(this);
			this.turnOnServiceAlertDialog.show();
		}
	}

	private void setUserDetails() {
		// Fresco's res scheme loads a drawable by its numeric resource id, so the default icon
		// shows until the server details arrive.
		Uri defaultProfileImageUri = new Uri.Builder().scheme("res")
				.path(String.valueOf(R.drawable.ic_user))
				.build();
		sdvUserProfilePicture.setImageURI(defaultProfileImageUri);

		// The callback sets the name and the email. If the profile image URL is present, its
		// "sz=50" size parameter becomes "sz=100", so "...?sz=50" requests a 100-pixel image. A
		// missing name or email key throws and skips the remaining fields.
		DeviceRegistrar.getUserPublicDetails(this, new DeviceRegistrar.OnUserDetailsLoadedListener() {
			@Override
			public void onUserDetailsReceived(JSONObject details) {
				log("onUserDetailsReceived : " + details);
				try {
					tvUserDisplayName.setText(details.getString("googleDisplayName"));
					tvUserEmail.setText(details.getString("googleMailId"));
					if (details.has("profileImageUrl")) {
						sdvUserProfilePicture.setImageURI(Uri.parse(details.getString("profileImageUrl").replace("sz=50", "sz=100")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onUserDetailsError() {
				log("onUserDetailsError");
			}
		});
	}
	
	public void loadNativeAds() {
		// Requests one ad with a 72x72 bitmap. The loading flag is cleared on success, when ads
		// are disabled and on failure, so a later call can try again.
		if (!isNativeAdLoading) {
			isNativeAdLoading = true;
			StartAppAdManager.getNativeAds(this, 1, NativeAdPreferences.NativeAdBitmapSize.SIZE72X72, new StartAppAdManager.StartAppAdManagerListener() {
				@Override
				public void onStartAppNativeAdsReceived(ArrayList<NativeAdDetails> ads) {
					isNativeAdLoading = false;
					// An empty list leaves nativeAdDetails unchanged and the ad container hidden.
					if (ads.size() > 0) {
						nativeAdDetails = ads.get(0);
						setNativeAdsDetails(nativeAdDetails);
					}
				}
				
				@Override
				public void onStartAppNativeAdsNotEnabled() {
					isNativeAdLoading = false;
				}

				@Override
				public void onStartAppNativeAdsFailure() {
					isNativeAdLoading = false;
				}
			}, true);
		}
	}
	
	/**
	 * Skipped while finishing. Shows the container, records an impression, URL-decodes the title
	 * as UTF-8 (for example "Free%20App" becomes "Free App") and fills the install count, icon and
	 * rating. Any exception goes to ExceptionManager.
	 */
	private void setNativeAdsDetails(NativeAdDetails adDetails) {
		if (!isFinishing()) {
			try {
				frNativeAdContainer.setVisibility(View.VISIBLE);
				adDetails.sendImpression(this);
				tvRecommendedAppsTitle.setText(URLDecoder.decode(adDetails.getTitle(), "UTF-8"));
				if (adDetails.getInstalls() != null) {
					rbRecommendedAppsNoOfDownloads.setText("[" + adDetails.getInstalls() + "] - Free");
				}
				imgRecommendedAppsListItemIcon.setImageBitmap(adDetails.getImageBitmap());
				rbRecommendedAppsTitleAdRating.setRating(adDetails.getRating());
			} catch (Exception exp) {
				ExceptionManager.processCaughtException(this, exp, "Recommended Apps getView ");
			}
		}
	}

	/**
	 * The isStealth flag travels as the AUTOPLAY extra, and the new screen fades in with no exit
	 * animation for this one.
	 */
	public void openViewSharedItemDetailsActivity_Trimmed(String uniqueId, boolean isLiveSharedItem,
														  boolean isDownloadedItem, boolean isStealth) {
		Intent i = new Intent(this,
				ViewSharedItemDetailsActivity_Trimmed.class);
		i.putExtra("SHARED_ITEM_UNIQUE_ID", uniqueId);
		i.putExtra("AUTOPLAY", isStealth);
		i.putExtra("IS_LIVE_SHARED_ITEM", isLiveSharedItem);
		i.putExtra("IS_DOWNLOADED_SHARED_ITEM", isDownloadedItem);
		startActivity(i);
		this.overridePendingTransition(android.R.anim.fade_in, 0);
	}

	/**
	 * Lets code without an activity reference post work to the UI thread. It returns false and
	 * drops the runnable when no instance is live or the instance is finishing.
	 * Activity.runOnUiThread runs the runnable at once when called from the UI thread.
	 */
	public static boolean runOnUiThreadV2(Runnable runnable) {
		boolean didItRunOnUiThread = false;
		if (MainActivity.sharedInstance != null && ! MainActivity.sharedInstance.isFinishing()) {
			MainActivity.sharedInstance.runOnUiThread(runnable);
			didItRunOnUiThread = true;
		}
		return didItRunOnUiThread;
	}

	private void hideAboutUsDialog() {
		// The panel is removed from the drawer layout and the field is cleared, so onBackPressed
		// no longer treats it as open.
		this.aboutUsRoot.setVisibility(View.GONE);
		this.dlMain.removeView(this.aboutUsRoot);
		this.aboutUsRoot = null;
	}

	private void showAboutUsDialog() {
		// A new panel is inflated on every call and added as a child of the drawer layout, above
		// the main content. It starts invisible so the slide-in animation can reveal it, or it
		// appears at once if SimpleAnimator.animate returns false.
		this.aboutUsRoot = this.getLayoutInflater().inflate(R.layout.about_us_dialog, null, false);

		this.aboutUsRoot.findViewById(R.id.imgBtnGoToGooglePlus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the project's page on a social network through the application context.
				BriteLixGlobals.goToSocialNetwork(MainActivity.this.getApplicationContext(),
						"https://plus.google.com/+ExampleSharingApp", true);
			}
		});
		this.aboutUsRoot.findViewById(R.id.imgBtnGoToFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BriteLixGlobals.goToSocialNetwork(MainActivity.this.getApplicationContext(),
						"https://facebook.com/ExampleSharingApp", true);
			}
		});
		this.aboutUsRoot.findViewById(R.id.imgBtnGoToTwitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BriteLixGlobals.goToSocialNetwork(MainActivity.this.getApplicationContext(),
						"https://twitter.com/ExampleSharingApp", true);
			}
		});

		this.aboutUsRoot.findViewById(R.id.llGoToBriteLixWebsite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BriteLixGlobals.goToSocialNetwork(MainActivity.this.getApplicationContext(),
						"https://sharing-app.example?q=app", true);
			}
		});
		this.aboutUsRoot.findViewById(R.id.llSendEmailToBriteLixSupport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BriteLixGlobals.openEmailWithReceiverAsBriteLixSupport(MainActivity.this.getApplicationContext());
			}
		});
		this.aboutUsRoot.findViewById(R.id.llViewOpenSourceLibrariesUsed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the "view libraries" row for the list it reveals; inflating the panel
				// again restores the row.
				v.setVisibility(View.GONE);
				MainActivity.this.aboutUsRoot.findViewById(R.id.llViewOpenSourceLibrariesUsedList).setVisibility(View.VISIBLE);
			}
		});

		this.aboutUsRoot.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAboutUsDialog();
			}
		});
		this.aboutUsRoot.setVisibility(View.INVISIBLE);
		this.dlMain.addView(this.aboutUsRoot);

		if (! SimpleAnimator.animate(this.aboutUsRoot, SimpleAnimator.AnimationType.COME_IN_QUICK,
				SimpleAnimator.AnimationDirection.BOTTOM, SimpleAnimator.INTERPOLATES.ACCELERATE_DECELERATE_INTERPOLATOR, null)) {
			this.aboutUsRoot.setVisibility(View.VISIBLE);
		}
	}

	private void showNewAppVersionAvailableDialog(JSONObject newAppVersionDetails) throws JSONException {
		// The title and message come from the server's "title" and "message" keys. A missing key
		// throws JSONException, which the onCreate callback catches and logs. Each dialog button
		// dismisses the dialog as well; "Get Update" also opens the store listing.
		AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setTitle(newAppVersionDetails.getString("title"));
		TextView messageTextView = new TextView(this);
		messageTextView.setTextSize(14);
		messageTextView.setText(newAppVersionDetails.getString("message"));
		messageTextView.setPadding(30, 10, 30, 10);
		messageTextView.setTextColor(getResources().getColor(R.color.primary_text));
		alertDialogBuilder.setView(messageTextView);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Get Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				BriteLixGlobals.openGooglePlayListingOfBriteLix(MainActivity.this);
			}
		});
		alertDialogBuilder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void showTutorialActivityIfNotYetShown(boolean showAnyways) {
		// Because && binds tighter than ||, showAnyways alone always opens the tutorial. Otherwise
		// the tutorial opens only when it has not been marked shown and Drive is not connected.
		// onResume passes false; the drawer menu passes true.
		if (showAnyways || (! BriteLixGlobals.getBooleanFromSharedPreferences(this,
				"IS_TUTORIAL_SHOWN", false))
				&& ! ShareItemManager.isConnectedToGoogleDrive(getApplicationContext())) {
			Intent tutorialActivityIntent = new Intent(this, TutorialActivity.class);
			tutorialActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(tutorialActivityIntent, 1081);
		}
	}

	/**
	 * Tags each log line with this class's simple name.
	 */
	private void log(String message) { BriteLixGlobals.log(this.getClass().getSimpleName(), message); }

	/**
	 * Maps the ongoing-transfer mode to tabs: 2 pages in BASIC, 3 when only uploads or only
	 * downloads run, and 4 when both run. Fragments are cached in the activity's fields so
	 * receivers can reach them.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Starts as NONE, but the constructor sets BASIC before the first initializeBooleans, so
		 * the first comparison is against BASIC.
		 */
		ViewPagerMode viewPagerMode = ViewPagerMode.NONE;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			this.viewPagerMode = ViewPagerMode.BASIC;
			initializeBooleans();
		}

		/**
		 * Recomputes the mode from the upload and download state and returns true only when it
		 * changed. For example, uploads running with no downloads gives UPLOADING_ONLY; a later
		 * reading with both running gives UPLOADING_AND_DOWNLOADING and returns true.
		 */
		public boolean initializeBooleans() {
			boolean hasOnGoingUploads = BriteLixGlobals.hasOnGoingUploads();
			boolean hasOnGoingDownloads = DownloaderService.hasOnGoingDownloads();
			ViewPagerMode oldViewPagerMode = this.viewPagerMode;
			this.viewPagerMode = ViewPagerMode.BASIC;
			if (hasOnGoingUploads && hasOnGoingDownloads) {
				this.viewPagerMode = ViewPagerMode.UPLOADING_AND_DOWNLOADING;
			} else if (hasOnGoingUploads) {
				this.viewPagerMode = ViewPagerMode.UPLOADING_ONLY;
			} else if (hasOnGoingDownloads) {
				this.viewPagerMode = ViewPagerMode.DOWNLOADING_ONLY;
			}
			log(" initializeBooleans  " + oldViewPagerMode + " - to - " + this.viewPagerMode);
			return (oldViewPagerMode != viewPagerMode);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String answer;
			switch (this.viewPagerMode) {
				case DOWNLOADING_ONLY:
					switch (position) {
						case 0: answer = "Sent"; break;
						case 1: answer = "Received"; break;
						case 2: answer = "Downloading"; break;
						default: answer = "To Be Implemented"; break;
					}
					break;
				default:
					switch (position) {
						case 0: answer = "Sent"; break;
						case 1: answer = "Received"; break;
						case 2: answer = "Uploading"; break;
						case 3: answer = "Downloading"; break;
						default: answer = "To Be Implemented"; break;
					}
					break;
			}
			return answer;
		}
		
		@Override
		public int getItemPosition(Object object) {
			int answer = POSITION_UNCHANGED;

			if (object instanceof ListLiveSharesFragment) {
				answer = 0;
			} else if (object instanceof ListReceivedItemsFragment) {
				answer = 1;
			} else {
				// The default branch also covers NONE. Here slot 2 becomes the upload list and
				// slot 3 the download list; any other object keeps POSITION_UNCHANGED.
				switch (this.viewPagerMode) {
					case UPLOADING_AND_DOWNLOADING:
					default:
						if (object instanceof ListOnGoingItemsFragment) {
							if (((ListOnGoingItemsFragment)
									object).positionInViewPager == 2) {
								((ListOnGoingItemsFragment)
										object).setModeAndInit(ListOnGoingItemsFragment
										.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS);
								answer = 2;
							} else {
								((ListOnGoingItemsFragment)
										object).setModeAndInit(ListOnGoingItemsFragment
										.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS);
								answer = 3;
							}
						}
						break;
					case BASIC:
						answer = POSITION_NONE;
						break;
					case UPLOADING_ONLY:
						// With a single ongoing tab, only the fragment created for slot 2 keeps a
						// place. A fragment created for slot 3 is dropped.
						if (object instanceof ListOnGoingItemsFragment) {
							if (((ListOnGoingItemsFragment)
									object).positionInViewPager == 2) {
								((ListOnGoingItemsFragment)
										object).setModeAndInit(ListOnGoingItemsFragment
										.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS);
								answer = 2;
							} else {
								answer = POSITION_NONE;
							}
						} else {
							answer = POSITION_NONE;
						}
						break;
					// Example: switching from UPLOADING_AND_DOWNLOADING to DOWNLOADING_ONLY turns
					// the slot-2 fragment into the download list and keeps it at 2, while the
					// slot-3 fragment gets POSITION_NONE.
					case DOWNLOADING_ONLY:
						if (object instanceof ListOnGoingItemsFragment) {
							if (((ListOnGoingItemsFragment)
									object).positionInViewPager == 2) {
								((ListOnGoingItemsFragment)
										object).setModeAndInit(ListOnGoingItemsFragment
										.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS);
								answer = 2;
							} else {
								answer = POSITION_NONE;
							}
						} else {
							answer = POSITION_NONE;
						}
						break;
				}
			}
			log("' getItemPosition " + object.getClass().getSimpleName() + " Returning  " + this.viewPagerMode + "  position : " + answer);
			return answer;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment answer = null;
			switch (position) {
				case 0:
					if (listLiveSharesFragment == null) {
						// The first two lists receive position + 1 (1 or 2), while the ongoing
						// lists receive their slot number, 2 or 3.
						listLiveSharesFragment = ListLiveSharesFragment.newInstance(position + 1);
					}
					answer = listLiveSharesFragment;
					break;
				case 1:
					if (listReceivedItemsFragment == null) {
						listReceivedItemsFragment = ListReceivedItemsFragment.newInstance(position + 1);
					}
					answer = listReceivedItemsFragment;
					break;
				case 2:
					if (listOnGoingItemsFragment_1 == null) {
						listOnGoingItemsFragment_1 = ListOnGoingItemsFragment.newInstance(2);
					}
					if (this.viewPagerMode == ViewPagerMode.UPLOADING_ONLY) {
						listOnGoingItemsFragment_1.setModeAndInit(ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS);
					} else if (this.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
						listOnGoingItemsFragment_1.setModeAndInit(ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS);
					} else if (this.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
						listOnGoingItemsFragment_1.setModeAndInit(ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.UPLOAD_ITEMS);
					}
					answer = listOnGoingItemsFragment_1;
					break;
				case 3:
					if (listOnGoingItemsFragment_2 == null) {
						listOnGoingItemsFragment_2 = ListOnGoingItemsFragment.newInstance(3);
					}
					listOnGoingItemsFragment_2.setModeAndInit(ListOnGoingItemsFragment.ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS);
					answer = listOnGoingItemsFragment_2;
					break;
			}
			log(" getItem for " + this.viewPagerMode + " @ " + position + " returning " + answer);
			return answer;
		}
		@Override
		public int getCount() {
			int answer = 2;
			if (this.viewPagerMode == ViewPagerMode.UPLOADING_AND_DOWNLOADING) {
				answer = 4;
			} else if (this.viewPagerMode == ViewPagerMode.UPLOADING_ONLY) {
				answer = 3;
			} else if (this.viewPagerMode == ViewPagerMode.DOWNLOADING_ONLY) {
				answer = 3;
			}
			return answer;
		}
		private void log(String message) { BriteLixGlobals.log("@@@@ PagerAdapter  ", message); }
	}
	/**
	 * NONE appears only before the adapter constructor sets BASIC. The other four values are the
	 * results initializeBooleans can produce.
	 */
	public enum ViewPagerMode {
		UPLOADING_ONLY, DOWNLOADING_ONLY, UPLOADING_AND_DOWNLOADING, BASIC,
		NONE
	}
}
