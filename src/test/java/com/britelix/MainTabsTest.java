package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.britelix.stubs.ReplacementServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class MainTabsTest extends TabsTestBase {

	@Test
	public void sentTabListsSharesNewestFirstAndOpensSharesAndDeletesThem() throws Exception {
		connectWithGoogleDrive();
		File olderFile = randomFile("older.txt", 2000);
		final String older = send(olderFile);
		final String newer = send(randomFile("newer.txt", 3000));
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
		final String uniqueId = send(randomFile("notes.txt", 4000));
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
		File pausedFile = randomFile("paused.bin", 9 * 1024 * 1024);
		String[] ids = startTogether(pausedFile, randomFile("stopped.bin", 9 * 1024 * 1024), randomFile("third.bin", 9 * 1024 * 1024));
		final String paused = ids[0], stopped = ids[1];
		final MainActivity main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("Uploading", main.mSectionPagesAdapter.getPageTitle(2));
		final ListOnGoingItemsFragment uploads = main.listOnGoingItemsFragment_1;
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				UploadItemViewHolderHelper.UploadItemViewHolder row = uploadRow(uploads, paused); // null until the next layout
				return row != null && row.npbUploadingProgress.getProgress() > 0;
			}
		});

		uploadRow(uploads, paused).llPauseUploading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				UploadItemViewHolderHelper.UploadItemViewHolder row = uploadRow(uploads, paused); // null until the next layout
				return row != null && row.llResumeUploading.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(UploadItem.UploadItemStatus.PAUSED, BriteLixGlobals.getOnGoingUpload(paused).uploadingStatus);
		assertEquals("UPLOADING", server.items.get(paused).status);

		uploadRow(uploads, stopped).llCancelUploading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return server.items.get(stopped).deleted && uploads.uploadItemsRecyclerAdapter.indexOfUploadItem(stopped) == -1
						&& BriteLixGlobals.getOnGoingUpload(stopped) == null;
			}
		});

		uploadRow(uploads, paused).llShareViaSocialMedia.performClick();
		clickShareSheetEntry("Copy Link");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(server.items.get(paused).sharingUrl));

		uploadRow(uploads, paused).llResumeUploading.performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				UploadItemViewHolderHelper.UploadItemViewHolder row = uploadRow(uploads, paused); // null until the next layout
				return row != null && row.llPauseUploading.getVisibility() == View.VISIBLE;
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

	@Test
	public void emptyStatesGoBackOfflineDeleteAndTabJumpRules() throws Exception {
		// With the accessibility service off, the screen does not jump to the asked tab.
		assertNull(BriteLixAccessibilityService.getSharedInstance());
		ActivityController<MainActivity> off = openMain(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		assertEquals(0, off.get().mViewPager.getCurrentItem());
		off.pause().stop().destroy();

		connectWithGoogleDrive();
		startDownloaderService();
		ActivityController<MainActivity> controller = openMain(null);
		MainActivity main = controller.get();
		assertEquals(View.VISIBLE, main.imgNoItemsYetForFragment.getVisibility());
		assertEquals(R.drawable.bg_no_live_shares_yet, shadowOf(main.imgNoItemsYetForFragment.getDrawable()).getCreatedFromResId());
		assertEquals(1, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS).mViewPager.getCurrentItem());
		assertEquals(R.drawable.bg_no_received_items_yet, shadowOf(main.imgNoItemsYetForFragment.getDrawable()).getCreatedFromResId());
		// Two tabs only: the ongoing tabs asked for fall back to the first.
		assertEquals(0, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS).mViewPager.getCurrentItem());
		backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		assertEquals(0, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS).mViewPager.getCurrentItem());

		final String uniqueId = send(randomFile("kept.txt", 5000));
		download(uniqueId);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app) != null;
			}
		});
		File received = BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app).getDownloadedFile();
		main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		RecyclerView receivedList = (RecyclerView) main.findViewById(R.id.rvReceivedItems);
		((ReceivedItemViewHolderHelper.ReceivedItemViewHolder) receivedList.findViewHolderForAdapterPosition(0)).llDeleteFile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, receivedList.getAdapter().getItemCount());
		assertTrue(received.exists());

		main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
		final RecyclerView sent = (RecyclerView) main.findViewById(R.id.rvLiveShares);
		LiveShareViewHolderHelper.LiveShareViewHolder row = (LiveShareViewHolderHelper.LiveShareViewHolder) sent.findViewHolderForAdapterPosition(0);
		row.llDeleteFile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, sent.getAdapter().getItemCount());

		// No network: the item goes from the list now and is queued for deletion on the server.
		String deleteUrl = BriteLixAPI.DELETE_SHARED_ITEM;
		BriteLixAPI.DELETE_SHARED_ITEM = "https://offline.sharehub.example/deleteSharedItem";
		try {
			row.llDeleteFile.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitUntil(20, new Callable<Boolean>() {
				public Boolean call() {
					return sent.getAdapter().getItemCount() == 0;
				}
			});
		} finally {
			BriteLixAPI.DELETE_SHARED_ITEM = deleteUrl;
		}
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Will be deleted automatically once the internet connection is available."));
		assertNull(BriteLixGlobals.getLiveSharedItemDetails(uniqueId, app));
		assertFalse(server.items.get(uniqueId).deleted);
	}
}
