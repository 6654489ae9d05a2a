/*
 * Tests what a user meets on opening the app: first-start folder setup, device registration and
 * the version check, the tutorial and the accessibility prompt. It also covers the drawer's
 * screens and ad row, sharing the app from the overlay, and the new-version dialog. Each test
 * launches MainActivity as the launcher would and drives it through views, drawer menu items and
 * dialog buttons. Started activities are read from the shadow application in order. Several
 * actions finish in work posted to the main looper, so tests idle that looper before checking.
 * Registration state, the server's latest version and the BriteLixSharedPrefs preferences carry
 * over between launches within one test.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

/** A1-A3 and the drawer (G1-G6): what the user meets when opening the app. */
public class FirstStartTest extends AppTestBase {

	/**
	 * Resets state that outlives a test: the static registration flag, and the server's latest
	 * version name, which stays null so that no version dialog appears unless a test sets one.
	 */
	@Before
	public void freshStart() {
		DeviceRegistrar.isDoingDeviceRegistration = false;
		server.latestAppVersionName = null;
	}

	private MainActivity launch() {
		// The MAIN/LAUNCHER intent starts the activity as it would be started from the home
		// screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Runs a drawer menu item's action directly, then idles the main looper so that any work the
	 * action posts there has run before the test checks.
	 */
	private void select(MainActivity activity, int menuItemId) {
		NavigationView drawer = (NavigationView) activity.findViewById(R.id.nvMain);
		drawer.getMenu().performIdentifierAction(menuItemId, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Dumps every stored preference as one string, so a test can look for a key by name without
	 * knowing the type of its value.
	 */
	private String prefs() {
		return app.getSharedPreferences("BriteLixSharedPrefs", Context.MODE_PRIVATE).getAll().toString();
	}

	@Test
	public void firstStartPreparesFoldersRegistersChecksVersionAndShowsAd() throws Exception {
		MainActivity activity = launch();
		// Registration and the version check both run in the background after launch. The stored
		// last-checked key is taken as the sign that the check has finished.
		waitUntil(20, () -> DeviceRegistrar.isDeviceRegistered(app) && prefs().contains("LATEST_APP_DETAILS_LAST_CHECKED_AT"));

		assertTrue(new File(BriteLixFileSystem.IMAGE_DIRECTORY).isDirectory());
		assertTrue(new File(BriteLixFileSystem.VIDEO_DIRECTORY).isDirectory());
		String uniqueId = DeviceRegistrar.getDeviceUniqueId(app);
		// The server id stored on the phone must equal the one the test server assigned to this
		// device's record.
		assertEquals(server.devices.get(uniqueId).serverId, DeviceRegistrar.getServerId(app));
		boolean broadcast = false;
		// Scans every broadcast sent so far for a registration status change that reports the
		// device as registered; one match is enough.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			broadcast |= DeviceRegistrar.DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED.equals(sent.getAction())
					&& sent.getBooleanExtra(DeviceRegistrar.IS_DEVICE_REGISTERED, false);
		}
		assertTrue(broadcast);
		// G5: the ad service's one ad fills the drawer's ad row, and a tap on the row is the ad's click
		View ad = activity.findViewById(R.id.frNativeAdContainer);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Sample app 1", ((TextView) ad.findViewById(R.id.tvRecommendedAppsTitle)).getText().toString());
		assertEquals("[10,000+] - Free", ((TextView) ad.findViewById(R.id.rbRecommendedAppsNoOfDownloads)).getText().toString());
		assertEquals(4.5f, ((RatingBar) ad.findViewById(R.id.rbRecommendedAppsTitleAdRating)).getRating(), 0);
		assertEquals(72, ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.imgRecommendedAppsListItemIcon)).getDrawable()).getBitmap().getWidth());
		ad.performClick();
		// The ad stub counts clicks in a static field, and one tap on the row adds exactly one.
		assertEquals(1, StartAppNativeAd.clicks);
		// no newer version: no dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Without a Google connection, the header shows the app name where a user name would go.
		assertEquals("BriteLix", ((TextView) activity.findViewById(R.id.tvUserDisplayName)).getText().toString());
	}

	@Test
	public void tutorialOpensOnFirstStartAndFromDrawer() throws Exception {
		MainActivity activity = launch();
		// The tutorial is started for a result by the activity itself, so it is read from the
		// activity's shadow rather than from the application's queue.
		Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		// The close button finishes the tutorial.
		shown.findViewById(R.id.btnCloseTutorial).performClick();
		assertTrue(shown.isFinishing());

		// The drawer entry opens the tutorial again even after it has been shown once.
		select(activity, R.id.menuShowTutorial);
		assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void tutorialIsNotRepeatedNorShownToConnectedUsers() throws Exception {
		launch();
		// Showing the tutorial once records it as shown, so the second launch starts nothing.
		Robolectric.buildActivity(TutorialActivity.class, nextStarted()).setup();
		launch();
		assertNull(nextStarted());

		// Removing the shown flag isolates the other rule: a device connected with Google Drive
		// does not get the tutorial either.
		BriteLixGlobals.removeFromSharedPreferences(app, "IS_TUTORIAL_SHOWN");
		DeviceRegistrar.setDeviceAsConnectedWithGoogleDrive(app);
		launch();
		assertNull(nextStarted());
	}

	@Test
	public void accessibilityPromptOpensAccessibilitySettings() throws Exception {
		MainActivity activity = launch();
		View prompt = activity.findViewById(R.id.llEnableAccessibilityServiceLayout);
		// While the service is off, the prompt is visible and the main action button is INVISIBLE,
		// so it keeps its place in the layout but cannot be seen.
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabMain).getVisibility());
		// Drains the tutorial that launch started, so that the next intent read is the settings
		// one.
		nextStarted();

		prompt.findViewById(R.id.llActivateAccessibilityServiceButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Turn On BriteLix", shadowOf(dialog).getTitle().toString());
		// The positive button leads to the system's accessibility settings. The looper is idled so
		// that the start is recorded before it is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

		// The user turns the service on: it brings the app back on the "Sent" tab.
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		Intent back = nextStarted();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1001, back.getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
	}

	@Test
	public void accessibilityPromptRules() throws Exception {
		MainActivity activity = launch();
		View button = activity.findViewById(R.id.llActivateAccessibilityServiceButton);
		nextStarted();
		// A second click while the first dialog is up leaves that dialog no longer showing; a
		// third click brings the dialog back for the negative-button check.
		button.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		assertFalse(dialog.isShowing());
		// The negative button starts nothing and leaves false the static flag that records a trip
		// to the settings from this screen.
		button.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(nextStarted());
		assertFalse(MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere);

		// Once the service connects, a fresh launch hides the prompt completely (GONE) and shows
		// the main action button.
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.llEnableAccessibilityServiceLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fabMain).getVisibility());
	}

	@Test
	public void aboutUsLinksSupportEmailAndOpenSourceList() throws Exception {
		MainActivity activity = launch();
		nextStarted();
		// Opens About Us from the drawer, then clicks each link in turn and checks the intent it
		// started.
		select(activity, R.id.menuShowAboutUs);

		activity.findViewById(R.id.imgBtnGoToFacebook).performClick();
		assertEquals(Uri.parse("https://facebook.com/ExampleSharingApp"), nextStarted().getData());
		activity.findViewById(R.id.llGoToBriteLixWebsite).performClick();
		assertEquals(Uri.parse("https://sharing-app.example?q=app"), nextStarted().getData());
		activity.findViewById(R.id.llSendEmailToBriteLixSupport).performClick();
		Intent email = nextStarted();
		// Support mail uses a SENDTO intent with a mailto address, so only mail apps take it.
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:support@sharing-app.example", email.getDataString());
		// The open-source row expands a list in place rather than starting an activity.
		activity.findViewById(R.id.llViewOpenSourceLibrariesUsed).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llViewOpenSourceLibrariesUsedList).getVisibility());

		// Back from About Us removes that screen's views but does not finish MainActivity.
		activity.onBackPressed();
		assertNull(activity.findViewById(R.id.llSendEmailToBriteLixSupport));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rateUsOpensGooglePlayListing() throws Exception {
		MainActivity activity = launch();
		nextStarted();
		// Rate Us opens the store listing through a market URI and records in preferences that the
		// listing was opened.
		select(activity, R.id.menuRateUsOnGooglePlay);
		Intent listing = nextStarted();
		assertEquals(Intent.ACTION_VIEW, listing.getAction());
		assertEquals("market://details?id=com.britelix", listing.getDataString());
		assertTrue(BriteLixGlobals.getBooleanFromSharedPreferences(app, "IS_GOOGLE_PLAY_LISTING_OPENED", false));
	}

	@Test
	public void shareAppViaWhatsAppFromOverlay() throws Exception {
		// Registers and connects an account through the base class, then connects the
		// accessibility service, whose share item manager can show the overlay menu.
		registerAndConnect("ann.lee@gmail.example");
		BriteLixAccessibilityService service = Robolectric.setupService(BriteLixAccessibilityService.class);
		service.onServiceConnected();
		service.shareItemManager.showShareItemMenu();
		// The overlay is added through the window manager rather than an activity, so the test
		// finds it among the shadow window manager's views by the share row's id. If several views
		// match, the last one wins.
		WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		View overlay = null;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			overlay = view.findViewById(R.id.llOverlayQuickSendShareAboutBriteLix) != null ? view : overlay;
		}
		View shareRow = overlay.findViewById(R.id.llOverlayQuickSendShareAboutBriteLix);
		assertEquals(View.VISIBLE, shareRow.getVisibility());
		// The row shares a text through WhatsApp's package, and that text ends with the app's
		// store details path.
		shareRow.performClick();
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.britelix"));
	}

	@Test
	public void drawerShowsGoogleProfileFromServer() throws Exception {
		// A connected account gets its Google profile from the server. The name fills in
		// asynchronously, so the test waits until it has text.
		registerAndConnect("ann.lee@gmail.example");
		MainActivity activity = launch();
		TextView name = (TextView) activity.findViewById(R.id.tvUserDisplayName);
		waitUntil(20, () -> name.getText().length() > 0);
		assertEquals("Ann.lee", name.getText().toString());
		assertEquals("ann.lee@gmail.example", ((TextView) activity.findViewById(R.id.tvUserEmail)).getText().toString());
		((DrawerLayout) activity.findViewById(R.id.dlMain)).openDrawer(GravityCompat.START);
		// Draws the decor view into an offscreen bitmap over 40 frames of 20 ms each, 800 ms in
		// all, so that the drawer's slide has ended before visibility is measured.
		View screen = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 40; frame++) { // the drawer slides in as frames are drawn
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.draw(canvas);
		}
		Rect shown = new Rect();
		// The header counts as shown only if a visible rect exists and its height equals the name
		// view's full height.
		assertTrue("the header is hidden", name.getGlobalVisibleRect(shown) && shown.height() == name.getHeight());
		// The stored profile image URL asks for size 50, and the test expects the size 100 variant
		// in Fresco's disk cache, so it rewrites that parameter before checking.
		String picture = DeviceRegistrar.getUserGoogleDetailsFromSharedPreferences(app).getString("profileImageUrl").replace("sz=50", "sz=100");
		waitUntil(20, () -> {
			// The disk-cache lookup answers through a data source. The sleep gives it time to
			// complete before its result is read, and a null result counts as not cached.
			com.facebook.datasource.DataSource<Boolean> stored = Fresco.getImagePipeline().isInDiskCache(Uri.parse(picture));
			Thread.sleep(200);
			return Boolean.TRUE.equals(stored.getResult());
		});
	}

	@Test
	public void newVersionDialogOfferedOncePerDay() throws Exception {
		// A newer version on the server makes the background check show the dialog after launch.
		server.latestAppVersionName = "2.0";
		launch();
		waitUntil(20, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version 2.0", shadowOf(dialog).getTitle().toString());
		// Drains the tutorial so that the next intent read is the one from the dialog.
		nextStarted();
		// The positive button opens the store listing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.britelix", nextStarted().getDataString());

		// After the recorded dialogs are cleared, a second launch shows none. The sleep and idle
		// give a background check time to show a dialog, had one been due within the same day.
		ShadowAlertDialog.reset();
		launch();
		Thread.sleep(2000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
