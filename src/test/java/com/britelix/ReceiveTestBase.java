package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The two phones of a share for the receive tests: the sender registers, signs in to Drive and sends with the
 * app's own upload code; then this phone takes an identity of its own and receives.
 */
public abstract class ReceiveTestBase extends AppTestBase {

	/**
	 * These static collections outlive a test, so each test starts with them empty.
	 */
	@Before
	public void resetStaticState() {
		DownloaderService.onGoingDownloads.clear();
		BriteLixGlobals.onGoingUploads.clear();
		ShareItemManager.sharedItemsCache.clear();
	}

	/**
	 * The sending phone: registers, signs in to Google Drive in the browser and sends the file with the
	 * app's own upload code (as SelectItemFromFloatingButtonActivity does). With upload false only the
	 * link is made; the caller starts the upload later.
	 */
	protected UploadItem send(File file, final boolean upload) throws Exception {
		registerAndConnect("owner@gmail.example");
		BriteLixAPI.updateERPServer(app);
		// A one-element array lets the listener reach the item created in the same expression.
		final UploadItem[] item = new UploadItem[1];
		item[0] = new UploadItem(new SelectedItemInfo(file, ItemType.fromExtension(BriteLixGlobals.getFileExtension(file)), app), app, new UploadItem.UploadItemInteractionListener() {
			public void onInitiateUploadingToServerTaskDone(JSONObject jsonObject) {
				// The upload starts only after the server accepted the initiation.
				if (upload) {
					item[0].startUploading();
				}
			}

			public void onInitiateUploadingToServerTaskError(JSONObject jsonObject) {
				fail("initiate failed: " + jsonObject);
			}
		});
		item[0].initiateUploadingToServerTask();
		// The item is known once the server stores its unique id.
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				return server.items.containsKey(item[0].getUniqueId());
			}
		});
		if (upload) {
			waitUntilSent(item[0]);
		}
		return item[0];
	}

	protected void waitUntilSent(final UploadItem item) throws Exception {
		waitUntil(120, new Callable<Boolean>() {
			public Boolean call() {
				return item.uploadingStatus == UploadItem.UploadItemStatus.COMPLETED;
			}
		});
		// A completed upload leaves the server item LIVE.
		assertEquals("LIVE", server.items.get(item.getUniqueId()).status);
	}

	/** This phone after the send: a device of its own, with the accessibility service and the downloader service running. */
	protected void becomeReceiver() throws Exception {
		// Clearing the app's preferences drops the sender's identity; commit writes synchronously
		// before the next step.
		app.getSharedPreferences("BriteLixSharedPrefs", 0).edit().clear().commit();
		org.apache.commons.io.FileUtils.deleteDirectory(BriteLixFileSystem.getCacheDirectoryForSharedItems(app)); // the sender's thumbnails are not on this phone
		// The sender's uploads are not ongoing on this phone.
		BriteLixGlobals.onGoingUploads.clear();
		// The services are started once; a later call only registers the new device.
		if (DownloaderService.getSharedInstance() == null) {
			startServices();
		} else {
			registerDevice();
		}
	}

	protected void startServices() throws Exception {
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		registerDevice();
		// Registering starts the downloader service. Robolectric only records that start, so the
		// service is built and started by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloaderService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloaderService.class, started).create().startCommand(0, 1);
	}

	protected ViewSharedItemDetailsActivity openLink(String link) {
		Intent intent = new Intent(app, ViewSharedItemDetailsActivity.class).putExtra(ViewSharedItemDetailsActivity.SHARED_ITEM_DOWNLOAD_URL, link);
		return Robolectric.buildActivity(ViewSharedItemDetailsActivity.class, intent).setup().get();
	}

	protected void waitUntilVisible(final View view) throws Exception {
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	protected static String text(ViewSharedItemDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected File saved(ItemType type, String name) {
		// Saved files go under BriteLix/<type>/<name> in the default storage root.
		return new File(DeviceStorageType.getDefaultStorageType(app).getRootFileObject(), "BriteLix/" + type + "/" + name);
	}

	protected void waitUntilSaved(final File target, final File original) throws Exception {
		waitUntil(60, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Equal length alone does not prove the content, so the bytes are compared after.
				return !DownloaderService.hasOnGoingDownloads() && target.length() == original.length();
			}
		});
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(target.toPath()));
	}

	protected ViewSharedItemDetailsActivity_Trimmed openSaved(String uniqueId, boolean sent) throws Exception {
		Intent intent = new Intent(app, ViewSharedItemDetailsActivity_Trimmed.class)
				.putExtra(ViewSharedItemDetailsActivity_Trimmed.SHARED_ITEM_UNIQUE_ID, uniqueId)
				.putExtra(ViewSharedItemDetailsActivity_Trimmed.IS_LIVE_SHARED_ITEM, sent)
				.putExtra(ViewSharedItemDetailsActivity_Trimmed.AUTOPLAY, true);
		final ViewSharedItemDetailsActivity_Trimmed activity = Robolectric.buildActivity(ViewSharedItemDetailsActivity_Trimmed.class, intent).setup().get();
		waitUntilVisible(activity.llOpenFileButton);
		return activity;
	}

	/**
	 * Depth-first search that returns the first match in child order, or null if there is none.
	 */
	protected static TextView findText(View view, String prefix) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected DownloadItem waitForDownload(final String uniqueId, final DownloadItem.DownloadItemStatus status) throws Exception {
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				DownloadItem item = DownloaderService.getOnGoingDownload(uniqueId);
				return item != null && item.downloadItemStatus == status;
			}
		});
		return DownloaderService.getOnGoingDownload(uniqueId);
	}

	/** Taps Download when ready on the item's screen; the download then waits for its owner's upload. */
	protected DownloadItem downloadWhenReady(UploadItem item) throws Exception {
		ViewSharedItemDetailsActivity screen = openLink(item.getSharingUrl());
		waitUntilVisible(screen.llStartDownloadingWhenReadyButton);
		screen.llStartDownloadingWhenReadyButton.performClick();
		return waitForDownload(item.getUniqueId(), DownloadItem.DownloadItemStatus.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD);
	}

	/** Lets the started download of the item get its first bytes, then pauses it. */
	protected DownloadItem pauseOnceStarted(UploadItem sent) throws Exception {
		final DownloadItem item = waitForDownload(sent.getUniqueId(), DownloadItem.DownloadItemStatus.DOWNLOADING);
		// Wait for some bytes first, so the pause leaves a partial file.
		waitUntil(30, () -> item.googleDriveDownloader.noOfBytesDownloaded > 0);
		item.pauseDownloading();
		return waitForDownload(sent.getUniqueId(), DownloadItem.DownloadItemStatus.PAUSED);
	}

	/** Failed download attempts so far: each one tells the screens that the item is interrupted. */
	protected int failedAttempts() {
		int failed = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The shadow keeps every broadcast sent since the test began, so this count is
			// cumulative.
			failed += MainActivity.DOWNLOAD_BROADCAST_TAG.equals(intent.getAction()) && "INTERRUPTED".equals(intent.getStringExtra(MainActivity.DOWNLOAD_ITEM_NEW_STATUS)) ? 1 : 0;
		}
		return failed;
	}

	protected void waitForFailedAttempts(final int count) throws Exception {
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return failedAttempts() == count;
			}
		});
	}

	/** After the given seconds of the main thread's clock (and a moment for any download started then), still that many failures. */
	protected void assertFailedAttemptsAfter(int seconds, int count) throws Exception {
		// Advance the looper clock, give background threads real time to fail, then idle again to
		// deliver what they posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, failedAttempts());
	}
}
