/*
 * Runs the app's background jobs against the replacement server: device registration, including a
 * failed first attempt; saving running uploads when the phone shuts down; resuming an interrupted
 * upload and running queued deletes once a network returns; and crash reporting. Helpers fake
 * connectivity changes, read the interrupted uploads saved in shared preferences, and share a file
 * through UploadItem as the picker would.
 */
package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.britelix.stubs.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;

/** H1-H4: registration, network restored, phone shutdown, crash reports. */
public class BackgroundJobsTest extends AppTestBase {

	/**
	 * The registration flag, the running uploads and the initiate-upload flag are static, so they
	 * are reset before every test to keep one test's leftovers out of the next.
	 */
	@Before
	public void freshStart() {
		DeviceRegistrar.isDoingDeviceRegistration = false;
		BriteLixGlobals.onGoingUploads.clear();
		BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();
	}

	/**
	 * Scans every broadcast sent so far. The default for a missing extra is the opposite of the
	 * wanted value, so an intent without the extra never matches.
	 */
	private boolean registrationBroadcast(boolean registered) {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (DeviceRegistrar.DEVICE_REGISTRATION_WITH_BRITELIX_STATUS_CHANGED.equals(sent.getAction())
					&& sent.getBooleanExtra(DeviceRegistrar.IS_DEVICE_REGISTERED, !registered) == registered) {
				return true;
			}
		}
		return false;
	}

	/** Shares a file as the picker does; with start, its upload runs as another share is initiated, a chunk every 3 s. */
	private UploadItem share(File file, final boolean start) throws Exception {
		// A one-element array lets the anonymous listener reach the UploadItem, which is assigned
		// only after its constructor returns.
		final UploadItem[] upload = new UploadItem[1];
		upload[0] = new UploadItem(new SelectedItemInfo(file, ItemType.ARCHIVE, app), app, new UploadItem.UploadItemInteractionListener() {
			@Override
			public void onInitiateUploadingToServerTaskDone(JSONObject result) {
				if (start) {
					upload[0].startUploading();
					BriteLixGlobals.setAsInitiateUploadToServerTaskInProgress();
				}
			}

			@Override
			public void onInitiateUploadingToServerTaskError(JSONObject result) {
			}
		});
		upload[0].initiateUploadingToServerTask();
		// Waits for the server to give the item its unique id and, with start, for the first
		// progress, so callers get an upload already under way.
		waitUntil(20, () -> upload[0].getUniqueId().length() > 0 && (!start || upload[0].getUploadingProgress() > 0));
		return upload[0];
	}

	private JSONArray savedInterruptedUploads() throws Exception {
		// Reads the same preferences file and key the app writes, with an empty array when nothing
		// is saved.
		return new JSONArray(app.getSharedPreferences("BriteLixSharedPrefs", Context.MODE_PRIVATE).getString("INTERRUPTED_ON_GOING_UPLOADS", "[]"));
	}

	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets both network types, for example network(true, false) for Wi-Fi up and mobile down,
		// then broadcasts the connectivity change so the app's receivers read them.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? CONNECTED : DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? CONNECTED : DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Advances the main looper's clock by 6 s, which runs callbacks the receivers posted with
		// delays up to that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	@Test
	public void registersDeviceWithServer() throws Exception {
		// No route to the server: a failed registration is announced, not reported as a crash, and retried later.
		String registerDevice = BriteLixAPI.REGISTER_DEVICE;
		// An unreachable URL makes the first registration fail. The finally block restores the
		// static URL so the rest of the test and later tests use the real one.
		BriteLixAPI.REGISTER_DEVICE = "https://offline.sharehub.example/registerDevice";
		try {
			DeviceRegistrar.registerDeviceIfNotRegistered(app);
			waitUntil(20, () -> registrationBroadcast(false));
		} finally {
			BriteLixAPI.REGISTER_DEVICE = registerDevice;
		}
		assertEquals("BriteLix Registration Failed. Please Try Again.", ShadowToast.getTextOfLatestToast());
		assertFalse(DeviceRegistrar.isDeviceRegistered(app));
		// The failed registration must not be left saved as an exception.
		assertNull(BriteLixGlobals.getStringFromSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null));

		registerDevice();
		assertTrue(registrationBroadcast(true));
		String uniqueId = DeviceRegistrar.getDeviceUniqueId(app);
		ReplacementServer.Device device = server.devices.get(uniqueId);
		assertEquals(device.serverId, DeviceRegistrar.getServerId(app));
		assertEquals(android.os.Build.MODEL, device.details.get("modelNo"));
		assertEquals("1.0", device.details.get("currentAppVersion"));
		// The delete URL is rebuilt from the server id that registration returned.
		assertEquals("https://" + device.serverId + ".sharehub.example/api/public/deleteSharedItem", BriteLixAPI.DELETE_SHARED_ITEM);
		int devices = server.devices.size();
		// A second call on a registered device must leave the flag false and send no new
		// registration, so the server's device count is unchanged.
		DeviceRegistrar.registerDeviceIfNotRegistered(app);
		assertFalse(DeviceRegistrar.isDoingDeviceRegistration);
		assertEquals(devices, server.devices.size());
	}

	@Test
	public void phoneShutdownSavesRunningUploadsAsInterrupted() throws Exception {
		registerAndConnect("eve@gmail.example");
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		// A 2 MB file keeps the upload running when the shutdown broadcast arrives.
		UploadItem upload = share(randomFile("shutdown.zip", 2 * 1024 * 1024), true);
		try {
			app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
			shadowOf(Looper.getMainLooper()).idle();
			JSONArray saved = savedInterruptedUploads();
			assertEquals(1, saved.length());
			assertEquals(upload.getUniqueId(), saved.getJSONObject(0).getString("uniqueId"));
			assertEquals("INTERRUPTED", saved.getJSONObject(0).getString("uploadingStatus"));
			// The saved record keeps the resumable upload id, so a later resume can continue the
			// same upload session on Drive.
			assertEquals(upload.googleDriveUploader.mUploadID, saved.getJSONObject(0).getString("resumableUploadId"));
		} finally {
			// Pausing in finally stops the upload from running on into later tests.
			upload.pauseUploading();
		}
	}

	@Test
	public void networkRestoredResumesInterruptedUpload() throws Exception {
		registerAndConnect("eve@gmail.example");
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		File file = randomFile("resume.zip", 2 * 1024 * 1024);
		UploadItem before = share(file, true);
		// The other shutdown action, sent by some phones instead of ACTION_SHUTDOWN.
		app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
		shadowOf(Looper.getMainLooper()).idle();
		// The phone goes off mid-upload, and comes back without running uploads.
		before.pauseUploading();
		waitUntil(20, () -> before.uploadingStatus == UploadItem.UploadItemStatus.PAUSED);
		// Clearing the in-memory uploads leaves only the saved record, as a freshly started
		// process would have.
		BriteLixGlobals.onGoingUploads.clear();
		BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();

		network(true, false);
		// 90 s leaves time for the whole 2 MB to finish uploading after the resume.
		waitUntil(90, () -> BriteLixGlobals.getLiveSharedItemDetails(before.getUniqueId(), app) != null);
		ReplacementServer.Item item = server.items.get(before.getUniqueId());
		assertEquals("LIVE", item.status);
		assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), server.driveFiles.get(item.googleDriveFileId).bytes);
		// Once the upload completes, its interrupted record is removed.
		assertEquals(0, savedInterruptedUploads().length());
	}

	@Test
	public void networkRestoredRunsQueuedDeletesOnAllowedNetworksOnly() throws Exception {
		registerAndConnect("eve@gmail.example");
		UploadItem deleted = share(randomFile("deleted.zip", 1000), false);
		BriteLixGlobals.addBriteLixSharedItemsToCancelOnNetworkRestore(deleted);
		BriteLixGlobals.saveToSharedPreferences(app, "AUTO_RESUME_UPLOADING_ON_WIFI_ONLY", true);
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		// Drains the started-service queue so the assertions below see only services started by
		// the network changes.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		// Only mobile data is up while Wi-Fi is required, so the delete must not run and no
		// service may start. The sleep gives background threads a second to act if they wrongly
		// did.
		network(false, true);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.items.get(deleted.getUniqueId()).deleted);
		assertNull(shadowOf(app).getNextStartedService());

		// With Wi-Fi up, the queued delete reaches the server and DownloaderService is started.
		network(true, false);
		waitUntil(20, () -> server.items.get(deleted.getUniqueId()).deleted);
		assertEquals(DownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void crashReportReachesServerAndIsCleared() throws Exception {
		registerDevice();
		// A caught exception on a registered device is saved, posted and then cleared, so the wait
		// ends when the saved entry is gone.
		ExceptionManager.processCaughtException(app, new IllegalStateException("list index went wrong"), "Live shares");
		waitUntil(20, () -> BriteLixGlobals.getStringFromSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null) == null);
		Map<String, Object> report = server.crashReports.get(server.crashReports.size() - 1);
		assertEquals("list index went wrong", report.get("message"));
		assertEquals("java.lang.IllegalStateException", report.get("className"));
		assertEquals(DeviceRegistrar.getDeviceUniqueId(app), report.get("deviceUniqueId"));
		assertEquals(true, report.get("isCaught"));
	}

	@Test
	public void crashReportRules() throws Exception {
		int reports = server.crashReports.size();
		// Nothing is kept before the device is registered.
		ExceptionManager.processCaughtException(app, new IllegalStateException("too early"), "start");
		assertNull(BriteLixGlobals.getStringFromSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null));
		registerDevice();
		// Network failures are expected offline and not reported.
		ExceptionManager.processCaughtException(app, new SocketTimeoutException("read timed out"), "upload");
		assertNull(BriteLixGlobals.getStringFromSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null));
		assertEquals(reports, server.crashReports.size());

		// An uncaught exception kills the app: it is saved, and sent when the app starts again.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new ArithmeticException("/ by zero"));
		assertTrue(BriteLixGlobals.getStringFromSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, "").contains("/ by zero"));
		// Stands in for the next app start, when the saved exception is posted.
		ExceptionManager.postLastSavedExceptionToServerAndClear(app);
		waitUntil(20, () -> server.crashReports.size() == reports + 1);
		assertEquals(false, server.crashReports.get(reports).get("isCaught"));
	}
}
