package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.britelix.stubs.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

public class MainTabsTest extends AppTestBase {
	private BriteLixAccessibilityService service;

	@Before
	public void resetStaticState() {
		BriteLixGlobals.onGoingUploads.clear();
		DownloaderService.onGoingDownloads.clear();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.onDestroy();
		}
	}

	@Test
	public void sentTabListsSharesNewestFirstAndOpensSharesAndDeletesThem() throws Exception {
		connectWithGoogleDrive();
		File olderFile = file("older.txt", 2000);
		final String older = send(olderFile);
		final String newer = send(file("newer.txt", 3000));
		MainActivity main = openMain(null).get();
		final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvLiveShares);
		assertEquals(2, rv.getAdapter().getItemCount());
		LiveShareViewHolderHelper.LiveShareViewHolder first = (LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(0);
		assertEquals("newer.txt", first.tvFileName.getText().toString());
		assertEquals("older.txt", ((LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(1)).tvFileName.getText().toString());
		assertEquals(View.INVISIBLE, main.imgNoItemsYetForFragment.getVisibility());

		first.imgShowContextMenu.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewSharedItemDetailsActivity_Trimmed.class.getName(), details.getComponent().getClassName());
		assertEquals(newer, details.getStringExtra("SHARED_ITEM_UNIQUE_ID"));
		assertTrue(details.getBooleanExtra("IS_LIVE_SHARED_ITEM", false));

		LiveShareViewHolderHelper.LiveShareViewHolder second = (LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(1);
		second.llOpenFile.performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(olderFile.getAbsolutePath(), view.getData().getPath());

		first.llShareViaSocialMedia.performClick();
		clickShareSheetEntry("Copy Link");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(server.items.get(newer).sharingUrl));

		first.llDeleteFile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return rv.getAdapter().getItemCount() == 1;
			}
		});
		assertTrue(server.items.get(newer).deleted);
		assertFalse(server.items.get(older).deleted);
		assertNull(BriteLixGlobals.getLiveSharedItemDetails(newer, app));
	}

	@Test
	public void receivedTabOpensAndDeletesDownloadedFiles() throws Exception {
		connectWithGoogleDrive();
		startDownloaderService();
		final String uniqueId = send(file("notes.txt", 4000));
		download(uniqueId);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app) != null;
			}
		});
		final File downloaded = BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app).getDownloadedFile();
		MainActivity main = openMain(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS).get();
		assertEquals(1, main.mViewPager.getCurrentItem());
		final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvReceivedItems);
		ReceivedItemViewHolderHelper.ReceivedItemViewHolder row = (ReceivedItemViewHolderHelper.ReceivedItemViewHolder) rv.findViewHolderForAdapterPosition(0);
		assertEquals("notes.txt", row.tvFileName.getText().toString());

		row.llOpenFile.performClick();
		assertEquals(downloaded.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		row.imgShowContextMenu.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(uniqueId, details.getStringExtra("SHARED_ITEM_UNIQUE_ID"));
		assertTrue(details.getBooleanExtra("IS_DOWNLOADED_SHARED_ITEM", false));

		row.llDeleteFile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return rv.getAdapter().getItemCount() == 0;
			}
		});
		assertFalse(downloaded.exists());
		assertNull(BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app));
		assertEquals("notes.txt has been deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadingTabShowsProgressAndPausesResumesStopsAndShares() throws Exception {
		connectWithGoogleDrive();
		ActivityController<MainActivity> controller = openMain(null);
		File pausedFile = file("paused.bin", 9 * 1024 * 1024);
		String[] ids = startTogether(pausedFile, file("stopped.bin", 9 * 1024 * 1024), file("third.bin", 9 * 1024 * 1024));
		final String paused = ids[0], stopped = ids[1];
		final MainActivity main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("Uploading", main.mSectionPagesAdapter.getPageTitle(2));
		final ListOnGoingItemsFragment uploads = main.listOnGoingItemsFragment_1;
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return uploadRow(uploads, paused).npbUploadingProgress.getProgress() > 0;
			}
		});

		uploadRow(uploads, paused).llPauseUploading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return uploadRow(uploads, paused).llResumeUploading.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(UploadItem.UploadItemStatus.PAUSED, BriteLixGlobals.getOnGoingUpload(paused).uploadingStatus);
		assertEquals("UPLOADING", server.items.get(paused).status);

		uploadRow(uploads, stopped).llCancelUploading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return server.items.get(stopped).deleted && uploads.uploadItemsRecyclerAdapter.indexOfUploadItem(stopped) == -1;
			}
		});
		assertNull(BriteLixGlobals.getOnGoingUpload(stopped));

		uploadRow(uploads, paused).llShareViaSocialMedia.performClick();
		clickShareSheetEntry("Copy Link");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(server.items.get(paused).sharingUrl));

		uploadRow(uploads, paused).llResumeUploading.performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return uploadRow(uploads, paused).llPauseUploading.getVisibility() == View.VISIBLE;
			}
		});
		// The user leaves the screen while the upload finishes (see the report on TabLayout).
		controller.pause();
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getLiveSharedItemDetails(paused, app) != null;
			}
		});
		ReplacementServer.Item item = server.items.get(paused);
		assertEquals("LIVE", item.status);
		assertArrayEquals(Files.readAllBytes(pausedFile.toPath()), server.driveFiles.get(item.googleDriveFileId).bytes);
	}

	@Test
	public void selectedFragmentIndexJumpsToTheTab() throws Exception {
		connectWithGoogleDrive();
		ActivityController<MainActivity> controller = openMain(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		assertEquals(1, controller.get().mViewPager.getCurrentItem());
		controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES)).resume();
		settle();
		assertEquals(0, controller.get().mViewPager.getCurrentItem());
	}

	// ---- the app's own flows that put items in the stores ----

	/** Registers the device, signs in through the browser page and lands on the connected screen. */
	private void connectWithGoogleDrive() throws Exception {
		service = Robolectric.setupService(BriteLixAccessibilityService.class);
		service.onServiceConnected();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return DeviceRegistrar.isDeviceRegistered(app);
			}
		});
		assertTrue(ShareItemManager.openGoogleDriveConnectRequestActivity(app, true, true));
		Intent browser;
		do {
			browser = shadowOf(app).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(browser.getAction()));
		HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString() + "?email=tabs@gmail.example").openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		Robolectric.buildActivity(ConnectWithGoogleDriveSuccess.class).setup();
		shadowOf(app).clearNextStartedActivities();
	}

	private File file(String name, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** Starts sending the file as the file manager does; returns the shared item's id once the server made it. */
	private String start(File file) throws Exception {
		final int before = server.items.size();
		SelectedItemInfo info = new SelectedItemInfo(file, ItemType.fromExtension(BriteLixGlobals.getFileExtension(file)), app);
		Intent intent = new Intent(app, SelectItemFromFloatingButtonActivity.class);
		intent.putExtra(SelectItemFromFloatingButtonActivity.SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY, BriteLixGlobals.setSelectedItem(info));
		Robolectric.buildActivity(SelectItemFromFloatingButtonActivity.class, intent).setup();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return server.items.size() > before && !BriteLixGlobals.isInitiateUploadingTaskInProgress;
			}
		});
		String uniqueId = null;
		for (String id : server.items.keySet()) {
			uniqueId = id;
		}
		return uniqueId;
	}

	/**
	 * Starts sending the files one after another, as fast as a user could, so their uploads run side
	 * by side: the app's main thread gets to the servers' replies only once every file was started.
	 */
	private String[] startTogether(File... files) throws Exception {
		int before = server.items.size();
		ArrayList<ActivityController<SelectItemFromFloatingButtonActivity>> screens = new ArrayList<ActivityController<SelectItemFromFloatingButtonActivity>>();
		for (File file : files) {
			Intent intent = new Intent(app, SelectItemFromFloatingButtonActivity.class);
			SelectedItemInfo info = new SelectedItemInfo(file, ItemType.fromExtension(BriteLixGlobals.getFileExtension(file)), app);
			intent.putExtra(SelectItemFromFloatingButtonActivity.SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY, BriteLixGlobals.setSelectedItem(info));
			screens.add(Robolectric.buildActivity(SelectItemFromFloatingButtonActivity.class, intent));
		}
		for (ActivityController<SelectItemFromFloatingButtonActivity> screen : screens) {
			screen.create();
		}
		for (int i = 0; i < 400 && server.items.size() < before + files.length; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		final String[] ids = new ArrayList<String>(server.items.keySet()).subList(before, before + files.length).toArray(new String[0]);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.onGoingUploads.keySet().containsAll(Arrays.asList(ids));
			}
		});
		return ids;
	}

	/** Sends the file and waits until the app has recorded it as sent. */
	private String send(File file) throws Exception {
		final String uniqueId = start(file);
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getLiveSharedItemDetails(uniqueId, app) != null;
			}
		});
		return uniqueId;
	}

	private void startDownloaderService() {
		Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1);
	}

	/** What the details screen does on Download: the item's details from the server, then the downloader. */
	private void download(final String uniqueId) throws Exception {
		final SharedItemDetails[] details = new SharedItemDetails[1];
		new ShareItemManager.GetSharedItemDetailsFromUniqueId(app, uniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
			public void onSharedItemDetailsReceived(SharedItemDetails result) {
				details[0] = result;
			}

			public void onSharedItemDetailsError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		}).executeOnPreferredExecutor();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return details[0] != null;
			}
		});
		DownloaderService.getSharedInstance().startDownloadingSharedItem(details[0], null);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return DownloaderService.getOnGoingDownload(uniqueId) != null || BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app) != null;
			}
		});
	}

	private UploadItemViewHolderHelper.UploadItemViewHolder uploadRow(ListOnGoingItemsFragment fragment, String uniqueId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int index = fragment.uploadItemsRecyclerAdapter.indexOfUploadItem(uniqueId);
		return (UploadItemViewHolderHelper.UploadItemViewHolder) ((RecyclerView) fragment.getView()).findViewHolderForAdapterPosition(index);
	}

	private ActivityController<MainActivity> openMain(Integer tab) {
		Intent intent = new Intent(app, MainActivity.class);
		if (tab != null) {
			intent.putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, tab.intValue());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** The user comes back to the running main screen, asked for one tab (as the notifications do). */
	private MainActivity backToMain(ActivityController<MainActivity> controller, int tab) {
		controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, tab)).resume();
		settle();
		return controller.get();
	}

	/** Lets posted work, delayed tab switches and layout passes run. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	private void clickShareSheetEntry(String title) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		AdapterView<?> list = findAdapterView(sheet.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no share entry " + title);
	}

	private static AdapterView<?> findAdapterView(View view) {
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
