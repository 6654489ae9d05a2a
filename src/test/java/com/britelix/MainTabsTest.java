/*
 * Drives the main screen's tabs over real shares made against the test server. It covers the sent
 * and received lists, the uploading list with pause, resume, stop and share, tab choice by intent
 * extra, empty states, and deletion with and without a network. Helpers from TabsTestBase connect
 * Google Drive, send or download files, open MainActivity on a chosen tab and return to it after
 * other screens. Rows are reached through RecyclerView view holders and clicked directly.
 * Background work is awaited with waitUntil or settle, and results are checked in the lists, in
 * the server's item records and in the phone's stored details. Row reuse is tested by creating a
 * spare view holder and binding it to different positions.
 */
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.britelix.stubs.ReplacementServer;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainTabsTest extends TabsTestBase {

	@Test
	public void sentTabListsSharesNewestFirstAndOpensSharesAndDeletesThem() throws Exception {
		connectWithGoogleDrive();
		// Two files are sent one after the other, so the second one should sort first in the list.
		File olderFile = randomFile("older.txt", 2000);
		final String older = send(olderFile);
		final String newer = send(randomFile("newer.txt", 3000));
		MainActivity main = openMain(null).get();
		final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvLiveShares);
		// Both shares are listed with the newest on top, and the empty-state image is hidden.
		assertEquals(2, rv.getAdapter().getItemCount());
		LiveShareViewHolderHelper.LiveShareViewHolder first = (LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(0);
		assertEquals("newer.txt", first.tvFileName.getText().toString());
		assertEquals("older.txt", ((LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(1)).tvFileName.getText().toString());
		assertEquals(View.INVISIBLE, main.imgNoItemsYetForFragment.getVisibility());

		// The row's menu button opens the details screen for that share, flagged as a live share.
		first.imgShowContextMenu.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewSharedItemDetailsActivity_Trimmed.class.getName(), details.getComponent().getClassName());
		assertEquals(newer, details.getStringExtra("SHARED_ITEM_UNIQUE_ID"));
		assertTrue(details.getBooleanExtra("IS_LIVE_SHARED_ITEM", false));

		LiveShareViewHolderHelper.LiveShareViewHolder second = (LiveShareViewHolderHelper.LiveShareViewHolder) rv.findViewHolderForAdapterPosition(1);
		// Open starts a VIEW intent on the local file the share was made from.
		second.llOpenFile.performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(olderFile.getAbsolutePath(), view.getData().getPath());

		first.llShareViaSocialMedia.performClick();
		// Copy Link puts a link on the clipboard that ends with the server's sharing URL for this
		// item.
		clickShareSheetEntry("Copy Link");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(server.items.get(newer).sharingUrl));

		first.llDeleteFile.performClick();
		// In this dialog the negative button confirms the delete. The row goes once the server
		// call returns, and only the newer item is marked deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return rv.getAdapter().getItemCount() == 1;
			}
		});
		assertTrue(server.items.get(newer).deleted);
		assertFalse(server.items.get(older).deleted);
		// Deleting also removes the phone's stored details for the share.
		assertNull(BriteLixGlobals.getLiveSharedItemDetails(newer, app));

		// The row left at position 0 is the older file's, so the reuse check moves that file away
		// and back.
		assertReusedRowOffersOpenOnceTheFileIsBack(rv, olderFile);
	}

	@Test
	public void receivedTabOpensAndDeletesDownloadedFiles() throws Exception {
		connectWithGoogleDrive();
		// Downloads need the downloader service running; completion is detected by polling for the
		// stored downloaded details.
		startDownloaderService();
		final String uniqueId = send(randomFile("notes.txt", 4000));
		download(uniqueId);
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app) != null;
			}
		});
		final File downloaded = BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app).getDownloadedFile();
		// Opening on the downloaded-items index lands on tab 1.
		MainActivity main = openMain(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS).get();
		assertEquals(1, main.mViewPager.getCurrentItem());
		final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvReceivedItems);
		ReceivedItemViewHolderHelper.ReceivedItemViewHolder row = (ReceivedItemViewHolderHelper.ReceivedItemViewHolder) rv.findViewHolderForAdapterPosition(0);
		assertEquals("notes.txt", row.tvFileName.getText().toString());

		row.llOpenFile.performClick();
		// Open on a received row starts a VIEW intent on the downloaded file itself.
		assertEquals(downloaded.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		row.imgShowContextMenu.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(uniqueId, details.getStringExtra("SHARED_ITEM_UNIQUE_ID"));
		assertTrue(details.getBooleanExtra("IS_DOWNLOADED_SHARED_ITEM", false));

		// This runs before the delete because the check needs the file in place again when it
		// ends.
		assertReusedRowOffersOpenOnceTheFileIsBack(rv, downloaded);

		row.llDeleteFile.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return rv.getAdapter().getItemCount() == 0;
			}
		});
		assertFalse(downloaded.exists());
		assertNull(BriteLixGlobals.getDownloadedSharedItemDetails(uniqueId, app));
		// Deleting a received item removes both the file and its stored details, and names the
		// file in a toast.
		assertEquals("notes.txt has been deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadingTabShowsProgressAndPausesResumesStopsAndShares() throws Exception {
		connectWithGoogleDrive();
		ActivityController<MainActivity> controller = openMain(null);
		// Three 9 MiB files, 9 × 1024 × 1024 bytes each, are started together so that uploads are
		// still in progress when the test acts on them.
		File pausedFile = randomFile("paused.bin", 9 * 1024 * 1024);
		String[] ids = startTogether(pausedFile, randomFile("stopped.bin", 9 * 1024 * 1024), randomFile("third.bin", 9 * 1024 * 1024));
		final String paused = ids[0], stopped = ids[1];
		// Returns to the main screen asking for the upload tab, which is index 2 and titled
		// Uploading.
		final MainActivity main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("Uploading", main.mSectionPagesAdapter.getPageTitle(2));
		final ListOnGoingItemsFragment uploads = main.listOnGoingItemsFragment_1;
		// The wait passes once the first file's row shows some progress, so the upload has really
		// started before it is paused.
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				UploadItemViewHolderHelper.UploadItemViewHolder row = uploadRow(uploads, paused); // null until the next layout
				return row != null && row.npbUploadingProgress.getProgress() > 0;
			}
		});

		// Pausing is confirmed with the negative button. Afterwards the row offers Resume, the
		// stored upload is PAUSED, and the server still lists the item as UPLOADING.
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

		// Stopping deletes the item on the server and removes it from the list, where
		// indexOfUploadItem gives -1 when absent, and from the ongoing uploads.
		uploadRow(uploads, stopped).llCancelUploading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return server.items.get(stopped).deleted && uploads.uploadItemsRecyclerAdapter.indexOfUploadItem(stopped) == -1
						&& BriteLixGlobals.getOnGoingUpload(stopped) == null;
			}
		});

		// A paused upload can still be shared, and its link is copied the same way as a finished
		// share's.
		uploadRow(uploads, paused).llShareViaSocialMedia.performClick();
		clickShareSheetEntry("Copy Link");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(server.items.get(paused).sharingUrl));

		// Resume swaps the row back to offering Pause.
		uploadRow(uploads, paused).llResumeUploading.performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				UploadItemViewHolderHelper.UploadItemViewHolder row = uploadRow(uploads, paused); // null until the next layout
				return row != null && row.llPauseUploading.getVisibility() == View.VISIBLE;
			}
		});
		// The user leaves the screen while the upload finishes (see the report on TabLayout).
		controller.pause();
		// The upload goes on while the activity is paused. Once the live details appear, the
		// server marks the item LIVE, and the Drive file holds the same bytes as the source file.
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
		// A new intent carrying a tab extra, delivered across pause and resume, moves the open
		// screen from tab 1 to tab 0; settle lets the switch take effect.
		controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.SELECTED_FRAGMENT_INDEX, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES)).resume();
		settle();
		assertEquals(0, controller.get().mViewPager.getCurrentItem());
	}

	@Test
	public void emptyStatesGoBackOfflineDeleteAndTabJumpRules() throws Exception {
		// With the accessibility service off, the screen does not jump to the asked tab.
		assertNull(BriteLixAccessibilityService.getSharedInstance());
		// Opened while the service is off, the screen stays on tab 0 even though tab 1 was asked
		// for. The controller is then destroyed so that this screen does not linger.
		ActivityController<MainActivity> off = openMain(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		assertEquals(0, off.get().mViewPager.getCurrentItem());
		off.pause().stop().destroy();

		connectWithGoogleDrive();
		startDownloaderService();
		ActivityController<MainActivity> controller = openMain(null);
		MainActivity main = controller.get();
		// With nothing sent yet, the empty-state image shows, and its drawable follows the current
		// tab.
		assertEquals(View.VISIBLE, main.imgNoItemsYetForFragment.getVisibility());
		assertEquals(R.drawable.bg_no_live_shares_yet, shadowOf(main.imgNoItemsYetForFragment.getDrawable()).getCreatedFromResId());
		assertEquals(1, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS).mViewPager.getCurrentItem());
		assertEquals(R.drawable.bg_no_received_items_yet, shadowOf(main.imgNoItemsYetForFragment.getDrawable()).getCreatedFromResId());
		// Two tabs only: the ongoing tabs asked for fall back to the first.
		assertEquals(0, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS).mViewPager.getCurrentItem());
		// Stepping to tab 1 first makes the next fall-back to tab 0 visible as a change.
		backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS);
		assertEquals(0, backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS).mViewPager.getCurrentItem());

		// The file is shared and downloaded, so the same item sits in both lists.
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
		// The positive button backs out of the delete: the received row and its file stay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, receivedList.getAdapter().getItemCount());
		assertTrue(received.exists());

		main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
		final RecyclerView sent = (RecyclerView) main.findViewById(R.id.rvLiveShares);
		LiveShareViewHolderHelper.LiveShareViewHolder row = (LiveShareViewHolderHelper.LiveShareViewHolder) sent.findViewHolderForAdapterPosition(0);
		row.llDeleteFile.performClick();
		// Backing out works the same way on the sent list, and the share stays listed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, sent.getAdapter().getItemCount());

		// No network: the item goes from the list now and is queued for deletion on the server.
		String deleteUrl = BriteLixAPI.DELETE_SHARED_ITEM;
		// Pointing delete at an unreachable host forces the offline path. The finally block
		// restores the static URL for later tests.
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
		// The toast explains the deferred delete, the phone's details are gone already, and the
		// server has not yet marked the item deleted.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Will be deleted automatically once the internet connection is available."));
		assertNull(BriteLixGlobals.getLiveSharedItemDetails(uniqueId, app));
		assertFalse(server.items.get(uniqueId).deleted);

		// the user leaves the screen before the server has answered a delete: the share still goes from the phone
		final String left = send(randomFile("left.txt", 6000));
		main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
		RecyclerView shares = (RecyclerView) main.findViewById(R.id.rvLiveShares);
		List<Runnable> deletes = new ArrayList<Runnable>();
		// The executor override captures the delete task instead of running it, so the activity
		// can be destroyed first. Setting null afterwards returns to normal scheduling.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		try {
			((LiveShareViewHolderHelper.LiveShareViewHolder) shares.findViewHolderForAdapterPosition(0)).llDeleteFile.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			settle();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The captured tasks run only after the activity is gone, and they must still update both
		// the server and the local details.
		controller.pause().stop().destroy();
		for (Runnable delete : deletes) {
			delete.run();
		}
		waitUntil(20, () -> server.items.get(left).deleted && BriteLixGlobals.getLiveSharedItemDetails(left, app) == null);
	}

	@Test
	public void reusedRowsKeepTheIconOfTheItemTheyShow() throws Exception {
		connectWithGoogleDrive();
		startDownloaderService();
		// One photo is made with an explicit red and one with the helper's default, then both are
		// sent and downloaded so that each list holds both.
		final String red = send(photoFile("red.jpg", Color.rgb(200, 40, 40))), blue = send(photoFile("blue.jpg"));
		download(red);
		download(blue);
		waitUntil(20, () -> BriteLixGlobals.getDownloadedSharedItemDetails(red, app) != null && BriteLixGlobals.getDownloadedSharedItemDetails(blue, app) != null);
		ActivityController<MainActivity> controller = openMain(null);
		// Newest first: the blue photo's row is on top in both lists.
		reuseRowWhileRedIconLoads((RecyclerView) controller.get().findViewById(R.id.rvLiveShares), red, blue);
		reuseRowWhileRedIconLoads((RecyclerView) backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOADED_ITEMS).findViewById(R.id.rvReceivedItems), red, blue);
	}

	/**
	 * The user scrolls fast: a row starts loading the red photo's icon from the server (it is no
	 * longer cached) and is reused for the blue photo, whose icon is cached, before that load ends.
	 * Once the red icon has come, the row still shows blue and each photo keeps its own cached icon.
	 */
	private void reuseRowWhileRedIconLoads(RecyclerView list, String red, String blue) throws Exception {
		// Each item's icon is cached as its unique id plus .jpg in the shared-items cache
		// directory.
		final File redCache = new File(BriteLixFileSystem.getCacheDirectoryForSharedItems(app), red + ".jpg");
		final File blueCache = new File(BriteLixFileSystem.getCacheDirectoryForSharedItems(app), blue + ".jpg");
		// The blue cache must hold a blue image before the race starts.
		assertTrue(isBlue(BitmapFactory.decodeFile(blueCache.getPath())));
		// Deleting the red cache file and clearing Fresco's caches forces the red icon to be
		// fetched from the server again.
		redCache.delete();
		Fresco.getImagePipeline().clearCaches();
		RecyclerView.Adapter adapter = list.getAdapter();
		// A fresh view holder is bound to position 1, which is red because the newer blue sits on
		// top, and at once to 0, which is blue. This acts as a row reused while the red load is
		// still running.
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(1));
		adapter.bindViewHolder(row, 1);
		adapter.bindViewHolder(row, 0);
		final ImageView icon = (ImageView) row.itemView.findViewById(R.id.imgCustomIcon);
		// The wait ends when the red icon has been fetched and cached, or early if the row or the
		// blue cache has already stopped being blue, so a wrong outcome fails at the asserts
		// instead of timing out.
		waitUntil(20, () -> isRed(BitmapFactory.decodeFile(redCache.getPath())) || !isBlue(shown(icon)) || !isBlue(BitmapFactory.decodeFile(blueCache.getPath())));
		// Idles the main looper so that whatever the red load posts to the view is applied before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the row shows the red photo's icon", isBlue(shown(icon)));
		assertTrue("the red icon was cached for the blue photo", isBlue(BitmapFactory.decodeFile(blueCache.getPath())));
	}

	/** A row reused after showing an item whose file was moved away offers Open again once the file is back. */
	@SuppressWarnings("unchecked")
	private static void assertReusedRowOffersOpenOnceTheFileIsBack(RecyclerView rv, File file) {
		// A new view holder of the row's type is bound twice to position 0, once with the file
		// moved away and once with it back.
		RecyclerView.ViewHolder reused = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
		View open = reused.itemView.findViewById(R.id.llOpenFile);
		File moved = new File(file.getPath() + ".moved");
		assertTrue(file.renameTo(moved));
		rv.getAdapter().bindViewHolder(reused, 0);
		// Open is hidden while the file is missing and shown again after the rebind, so binding
		// must set its visibility in both directions rather than only hide it.
		assertEquals(View.INVISIBLE, open.getVisibility());
		assertTrue(moved.renameTo(file));
		rv.getAdapter().bindViewHolder(reused, 0);
		assertEquals(View.VISIBLE, open.getVisibility());
	}
}
