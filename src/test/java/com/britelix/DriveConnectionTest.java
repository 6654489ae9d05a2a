/*
 * Tests connecting Google Drive end to end against the test server held by the base class, along
 * two paths. In the first, a click opens the server's sign-in page in the browser and the redirect
 * lands on ConnectWithGoogleDriveSuccess. In the second, LoginToGoogleActivity uses a Google
 * account found on the device. Each test starts from a registered or unregistered device and reads
 * started activities one at a time from the shadow application. It then checks the stored
 * connection flag, the latest toast and the email the server recorded on the device's record. The
 * static flags on DeviceRegistrar and ShareItemManager live across tests, which is why the
 * registration flag is reset before each one.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** A4/A5: connecting Google Drive, in the browser (no Play services) or with LoginToGoogleActivity. */
public class DriveConnectionTest extends AppTestBase {

	/**
	 * Clears the static in-progress registration flag, which outlives each test because it is
	 * static, so every test starts with registration not under way.
	 */
	@Before
	public void freshStart() {
		DeviceRegistrar.isDoingDeviceRegistration = false;
	}

	/**
	 * Registers through the base class and returns the unique id, which is the key the tests use
	 * to look the device up in server.devices.
	 */
	private String register() throws Exception {
		registerDevice();
		return DeviceRegistrar.getDeviceUniqueId(app);
	}

	/**
	 * Builds MainActivity through create, start and resume, then drains the first started intent
	 * so that later nextStarted calls see only what the test itself triggers.
	 */
	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		nextStarted(); // the tutorial
		return activity;
	}

	/**
	 * Each call removes and returns the oldest intent started since the previous call, or null
	 * when none is left, so the tests read started activities in order.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** What the browser does with a page of the sign-in flow: it loads it, and follows a redirect itself. */
	private HttpURLConnection browse(String url) throws Exception {
		// Redirects are turned off so that a 302 reaches the test with its Location header intact,
		// and the test resolves that header itself.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setInstanceFollowRedirects(false);
		// Reading the response code sends the request now, so the caller gets a connection whose
		// status and headers are already loaded.
		page.getResponseCode();
		return page;
	}

	/**
	 * Starts the activity with NEW_TASK as it would be started outside an activity, then waits
	 * with a limit of 20 until it finishes. The tests below show it finishes after success and
	 * after each failure, so callers check the toast or the server only after this returns.
	 */
	private LoginToGoogleActivity loginWithDeviceAccount() throws Exception {
		// Started as ShareItemManager.openGoogleDriveConnectRequestActivity does when Play services are present.
		Intent intent = new Intent(app, LoginToGoogleActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LoginToGoogleActivity login = Robolectric.buildActivity(LoginToGoogleActivity.class, intent).setup().get();
		waitUntil(20, login::isFinishing);
		return login;
	}

	@Test
	public void browserSignInConnectsGoogleDrive() throws Exception {
		// The browser path is the one taken without Play services, so the test first requires that
		// they are reported unavailable in this environment.
		assertNotEquals(ConnectionResult.SUCCESS, GooglePlayServicesUtil.isGooglePlayServicesAvailable(app));
		String uniqueId = register();
		// The accessibility service is connected before launch so that the main screen is in its
		// service-on state when the chooser and its button text are checked.
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		MainActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flItemTypeChooserRoot).getVisibility());
		assertEquals("Click Here To Sign In Via Browser",
				((TextView) activity.findViewById(R.id.tvConnectWithGoogleDriveButton)).getText().toString());

		// The click starts a VIEW intent at the server's sign-in URL, which ends with this
		// device's unique id so the server can tie the Google account to the device record.
		activity.findViewById(R.id.llConnectWithGoogleDrive).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.sharehub.example/googleOAuthLogin/" + uniqueId, browser.getDataString());
		// The plain URL returns the page with a 200; the same URL with an email query parameter is
		// the completed sign-in, which the test server answers with a 302.
		assertEquals(200, browse(browser.getDataString()).getResponseCode());
		HttpURLConnection signedIn = browse(browser.getDataString() + "?email=bob@gmail.example");
		assertEquals(302, signedIn.getResponseCode());

		// Resolving the redirect target as a browsable VIEW intent proves that the manifest routes
		// it to ConnectWithGoogleDriveSuccess, which is then built with that same intent.
		Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse(signedIn.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(ConnectWithGoogleDriveSuccess.class.getName(), app.getPackageManager().resolveActivity(landing, 0).activityInfo.name);
		ConnectWithGoogleDriveSuccess success = Robolectric.buildActivity(ConnectWithGoogleDriveSuccess.class, landing).setup().get();
		// Building the success activity is what stores the connection. The activity then toasts,
		// finishes itself and sends the user to MainActivity on the live shares tab.
		assertTrue(ShareItemManager.isConnectedToGoogleDrive(app));
		assertEquals("Connected with google drive. You can start sending files now", ShadowToast.getTextOfLatestToast());
		assertTrue(success.isFinishing());
		Intent sent = nextStarted();
		assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES, sent.getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		// The email passed in the sign-in query is now on the server's record for the unique id
		// taken from the sign-in URL.
		assertEquals("bob@gmail.example", server.devices.get(uniqueId).account.email);

		// Connected: the chooser no longer offers the connection.
		activity = launch();
		// The main button opens the chooser, where the connect row is now gone, not merely hidden.
		activity.findViewById(R.id.fabMain).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.llConnectWithGoogleDrive).getVisibility());
	}

	@Test
	public void unregisteredDeviceRegistersBeforeConnecting() throws Exception {
		// Saves the static registration URL and points it at an unreachable host. The finally
		// block restores it so that later code registers normally even if the wait fails.
		String registerDevice = BriteLixAPI.REGISTER_DEVICE;
		BriteLixAPI.REGISTER_DEVICE = "https://offline.sharehub.example/registerDevice"; // no route to the server at first start
		MainActivity activity;
		try {
			activity = launch();
			// Launch tries to register on its own, and the failure toast marks that attempt as
			// over before the test clicks anything.
			waitUntil(20, () -> "BriteLix Registration Failed. Please Try Again.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			BriteLixAPI.REGISTER_DEVICE = registerDevice;
		}
		// With the device still unregistered, the connect click shows a progress dialog and starts
		// nothing yet. Registration runs first, and the browser opens only after the dialog has
		// closed.
		activity.findViewById(R.id.fabMain).performClick();
		activity.findViewById(R.id.llConnectWithGoogleDrive).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Connecting to BriteLix", shadowOf(progress).getTitle().toString());
		assertTrue(progress.isShowing());
		assertNull(nextStarted());

		waitUntil(20, () -> !progress.isShowing());
		// By the time the dialog closes, the device record exists on the server, and the browser
		// intent carries that same unique id.
		String uniqueId = DeviceRegistrar.getDeviceUniqueId(app);
		assertTrue(server.devices.containsKey(uniqueId));
		assertEquals("https://www.sharehub.example/googleOAuthLogin/" + uniqueId, nextStarted().getDataString());
	}

	@Test
	public void loginToGoogleActivityConnectsWithDeviceAccount() throws Exception {
		String uniqueId = register();
		// Adds a Google-type account to the shadow account manager so that LoginToGoogleActivity
		// has a device account to use.
		shadowOf(AccountManager.get(app)).addAccount(new Account("carol@gmail.example", "com.google"));
		// With both static flags set, success only finishes the landing activity; the assertNull
		// below checks that nothing else is started.
		ShareItemManager.openMainActivityOnConnectWithGoogleDriveSuccess = true;
		ShareItemManager.justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess = true;

		loginWithDeviceAccount();
		Intent landing = nextStarted();
		assertEquals(ConnectWithGoogleDriveSuccess.class.getName(), landing.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(ConnectWithGoogleDriveSuccess.class, landing).setup().get().isFinishing());
		assertNull(nextStarted());
		assertTrue(ShareItemManager.isConnectedToGoogleDrive(app));
		assertEquals("carol@gmail.example", server.devices.get(uniqueId).account.email);
	}

	@Test
	public void connectionFailuresAndRegistrationFirst() throws Exception {
		// From the messenger overlay on an unregistered device: registration starts, nothing opens yet.
		assertFalse(ShareItemManager.openGoogleDriveConnectRequestActivity(app, false, true));
		assertEquals("Device Registration in Progress. Please wait. This might take a minute or two.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		waitUntil(20, () -> DeviceRegistrar.isDeviceRegistered(app));

		// No Google account on the device.
		loginWithDeviceAccount();
		assertEquals("Could not connect with Google Drive. No Google account found on this device.", ShadowToast.getTextOfLatestToast());
		// The server no longer knows the device.
		shadowOf(AccountManager.get(app)).addAccount(new Account("dan@gmail.example", "com.google"));
		// Removing the server's record while the phone still counts itself registered makes the
		// next login fail on the server side, with a different toast.
		server.devices.remove(DeviceRegistrar.getDeviceUniqueId(app));
		loginWithDeviceAccount();
		assertEquals("Could not connect with Google Drive. Device not registered", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		// Neither failure leaves a stored connection.
		assertFalse(ShareItemManager.isConnectedToGoogleDrive(app));
	}
}
