package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

public class DownloadsTabTest extends TabsTestBase {

	@Test
	public void downloadingTabShowsProgressPausesResumesAndStopsWaitingForOwner() throws Exception {
		connectWithGoogleDrive();
		startDownloaderService();
		ActivityController<MainActivity> controller = openMain(null);
		File filmFile = randomFile("film.bin", 2 * 1024 * 1024);
		final String film = send(filmFile), other = send(randomFile("other.bin", 2 * 1024 * 1024));
		SharedItemDetails filmDetails = details(film), otherDetails = details(other);
		DownloaderService.getSharedInstance().startDownloadingSharedItem(filmDetails, null);
		DownloaderService.getSharedInstance().startDownloadingSharedItem(otherDetails, null);
		MainActivity main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("Downloading", main.mSectionPagesAdapter.getPageTitle(2));
		final ListOnGoingItemsFragment downloads = main.listOnGoingItemsFragment_1;
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return downloadRow(downloads, film).npbDownloadingProgress.getProgress() > 0;
			}
		});
		assertEquals("DOWNLOADING", downloadRow(downloads, film).tvDownloadingStatus.getText().toString());

		downloadRow(downloads, film).llPauseDownloading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return downloadRow(downloads, film).llResumeDownloading.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("PAUSED", downloadRow(downloads, film).tvDownloadingStatus.getText().toString());
		long kept = new File(filmDetails.getFilePathToSave()).length();
		assertTrue(kept > 0 && kept < filmFile.length());

		downloadRow(downloads, film).llResumeDownloading.performClick();
		waitUntil(60, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getDownloadedSharedItemDetails(film, app) != null;
			}
		});
		File saved = BriteLixGlobals.getDownloadedSharedItemDetails(film, app).getDownloadedFile();
		assertArrayEquals(Files.readAllBytes(filmFile.toPath()), Files.readAllBytes(saved.toPath()));

		// The owner is still uploading: the row waits with the owner's percentage, and Stop drops it.
		String[] ids = startTogether(randomFile("a.bin", 9 * 1024 * 1024), randomFile("b.bin", 9 * 1024 * 1024), randomFile("c.bin", 9 * 1024 * 1024));
		for (String id : ids) {
			BriteLixGlobals.getOnGoingUpload(id).pauseUploading(); // the owner pauses: the item stays half sent
		}
		final String waiting = ids[0];
		download(waiting);
		main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);
		assertEquals(3, main.mViewPager.getCurrentItem());
		DownloadItemViewHolderHelper.DownloadItemViewHolder row = downloadRow(main.listOnGoingItemsFragment_2, waiting);
		assertEquals("Owner is still uploading", row.tvDownloadingStatus.getText().toString());
		assertTrue(row.tvProgressMessage.getText().toString().matches("The owner is still uploading the file @ \\d+%\\. Download will start automatically when the upload finishes\\."));
		row.llCancelDownloading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(DownloaderService.getOnGoingDownload(waiting));
		assertEquals(DownloadItem.DownloadItemStatus.CANCELLED, row.downloadItem.downloadItemStatus);
		// Only uploads are left, so the Downloading tab goes.
		assertEquals(3, main.mSectionPagesAdapter.getCount());
		assertEquals("Uploading", main.mSectionPagesAdapter.getPageTitle(2));
	}

	private DownloadItemViewHolderHelper.DownloadItemViewHolder downloadRow(ListOnGoingItemsFragment fragment, String uniqueId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int index = fragment.downloadItemsRecyclerAdapter.indexOfDownloadItem(uniqueId);
		return (DownloadItemViewHolderHelper.DownloadItemViewHolder) ((RecyclerView) fragment.getView()).findViewHolderForAdapterPosition(index);
	}
}
