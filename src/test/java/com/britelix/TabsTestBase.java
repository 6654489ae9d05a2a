package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The main screen's tests: the app's own flows that put items in the stores, and ways back to the screen. */
public abstract class TabsTestBase extends AppTestBase {
	protected BriteLixAccessibilityService service;

	/**
	 * These static maps outlive a test in this JVM.
	 */
	@Before
	public void resetStaticState() {
		BriteLixGlobals.onGoingUploads.clear();
		DownloaderService.onGoingDownloads.clear();
	}

	/**
	 * Destroyed so the service does not keep running into the next test.
	 */
	@After
	public void stopService() {
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Registers the device, signs in through the browser page and lands on the connected screen. */
	protected void connectWithGoogleDrive() throws Exception {
		service = Robolectric.setupService(BriteLixAccessibilityService.class);
		service.onServiceConnected();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return DeviceRegistrar.isDeviceRegistered(app);
			}
		});
		// Asking to connect must succeed once registration is done.
		assertTrue(ShareItemManager.openGoogleDriveConnectRequestActivity(app, true, true));
		Intent browser;
		// Other activities may start first; the browser is the first VIEW intent, and running out
		// of intents throws a NullPointerException.
		do {
			browser = shadowOf(app).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(browser.getAction()));
		HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString() + "?email=tabs@gmail.example").openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		// Built without the redirect's data, unlike the sending tests' connectDrive.
		Robolectric.buildActivity(ConnectWithGoogleDriveSuccess.class).setup();
		shadowOf(app).clearNextStartedActivities();
	}

	/** Starts sending the file as the file manager does; returns the shared item's id once the server made it. */
	protected String start(File file) throws Exception {
		final int before = server.items.size();
		SelectedItemInfo info = new SelectedItemInfo(file, ItemType.fromExtension(BriteLixGlobals.getFileExtension(file)), app);
		Intent intent = new Intent(app, SelectItemFromFloatingButtonActivity.class);
		intent.putExtra(SelectItemFromFloatingButtonActivity.SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY, BriteLixGlobals.setSelectedItem(info));
		Robolectric.buildActivity(SelectItemFromFloatingButtonActivity.class, intent).setup();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the new item is there and the initiating flag is clear, so the next
				// start is not held up by it.
				return server.items.size() > before && !BriteLixGlobals.isInitiateUploadingTaskInProgress;
			}
		});
		// Takes the last key, which is the new item only if server.items iterates in insertion
		// order.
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
	protected String[] startTogether(File... files) throws Exception {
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
		// At most 400 × 50 ms = 20 s for every item to appear.
		for (int i = 0; i < 400 && server.items.size() < before + files.length; i++) {
			Thread.sleep(50);
		}
		// Extra time before the newest ids are taken.
		Thread.sleep(500);
		// Again relies on insertion order; subList throws when fewer items arrived than files were
		// sent.
		final String[] ids = new ArrayList<String>(server.items.keySet()).subList(before, before + files.length).toArray(new String[0]);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.onGoingUploads.keySet().containsAll(Arrays.asList(ids));
			}
		});
		return ids;
	}

	/** Sends the file and waits until the app has recorded it as sent. */
	protected String send(File file) throws Exception {
		final String uniqueId = start(file);
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getLiveSharedItemDetails(uniqueId, app) != null;
			}
		});
		return uniqueId;
	}

	protected void startDownloaderService() {
		// Flags 0, start id 1.
		Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1);
	}

	/** What the details screen does on Download: the item's details from the server, then the downloader. */
	protected void download(final String uniqueId) throws Exception {
		DownloaderService.getSharedInstance().startDownloadingSharedItem(details(uniqueId), null);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				// Either in progress or already finished, since a small file can be done before
				// the first check.
				return DownloaderService.getOnGoingDownload(uniqueId) != null || BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app) != null;
			}
		});
	}

	/** The item's details as the details screen gets them from the server. */
	protected SharedItemDetails details(String uniqueId) throws Exception {
		// A one-slot array, because the anonymous listener cannot assign a local variable.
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
		return details[0];
	}

	protected UploadItemViewHolderHelper.UploadItemViewHolder uploadRow(ListOnGoingItemsFragment fragment, String uniqueId) {
		// Lets the adapter bind its rows; the holder is null when the row is not laid out or the
		// id is unknown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int index = fragment.uploadItemsRecyclerAdapter.indexOfUploadItem(uniqueId);
		return (UploadItemViewHolderHelper.UploadItemViewHolder) ((RecyclerView) fragment.getView()).findViewHolderForAdapterPosition(index);
	}

	/**
	 * A null tab leaves the screen's default tab.
	 */
	protected ActivityController<MainActivity> openMain(Integer tab) {
		Intent intent = new Intent(app, MainActivity.class);
		if (tab != null) {
			intent.putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, tab.intValue());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** The user comes back to the running main screen, asked for one tab (as the notifications do). */
	protected MainActivity backToMain(ActivityController<MainActivity> controller, int tab) {
		// Pause, new intent, resume: the order in which Android delivers onNewIntent to a running
		// activity.
		controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, tab)).resume();
		settle();
		return controller.get();
	}

	/** Lets posted work, delayed tab switches and layout passes run. */
	protected void settle() {
		// 700 ms on the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	/** The bitmap an icon view shows, or null when it shows none. */
	protected static Bitmap shown(ImageView icon) {
		return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
	}

	protected static boolean isBlue(Bitmap bitmap) {
		// Only the centre pixel counts, blue channel above 150 of 255; a bitmap can be both "blue"
		// and "red".
		return bitmap != null && Color.blue(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 150;
	}

	protected static boolean isRed(Bitmap bitmap) {
		return bitmap != null && Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 150;
	}

	protected void clickShareSheetEntry(String title) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// The first adapter view found in the sheet, depth-first.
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

	/**
	 * Depth-first; null when the tree holds none.
	 */
	protected static AdapterView<?> findAdapterView(View view) {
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
