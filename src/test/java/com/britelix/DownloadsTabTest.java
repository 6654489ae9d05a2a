/*
 * Drives the Downloading tab of MainActivity through the TabsTestBase helpers. One test downloads
 * a sent file, pauses it through the row's dialog, and resumes it to a byte-exact copy. It then
 * starts a download of an item whose owner paused mid-upload, and stops it. The other test checks
 * that a reused row ends on the icon of the item last bound to it, even when an older icon load
 * finishes later. Rows are found through the adapter's index and the RecyclerView's view holder,
 * after a short idle so that pending binds have run.
 */
package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
				// Waiting for progress above 0 makes the pause hit a transfer already under way.
				return downloadRow(downloads, film).npbDownloadingProgress.getProgress() > 0;
			}
		});
		assertEquals("DOWNLOADING", downloadRow(downloads, film).tvDownloadingStatus.getText().toString());

		downloadRow(downloads, film).llPauseDownloading.performClick();
		// The wait below shows this dialog button goes on to pause the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return downloadRow(downloads, film).llResumeDownloading.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("PAUSED", downloadRow(downloads, film).tvDownloadingStatus.getText().toString());
		long kept = new File(filmDetails.getFilePathToSave()).length();
		// A partial file stays on disk, more than 0 bytes but less than the whole, and the resume
		// continues from it.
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
		// With uploads running, the Uploading page takes index 2 and Downloading moves to 3, with
		// its rows in the second list fragment.
		assertEquals(3, main.mViewPager.getCurrentItem());
		DownloadItemViewHolderHelper.DownloadItemViewHolder row = downloadRow(main.listOnGoingItemsFragment_2, waiting);
		assertEquals("Owner is still uploading", row.tvDownloadingStatus.getText().toString());
		// The percentage can be any whole number, since it depends on how far the upload got
		// before the pause.
		assertTrue(row.tvProgressMessage.getText().toString().matches("The owner is still uploading the file @ \\d+%\\. Download will start automatically when the upload finishes\\."));
		row.llCancelDownloading.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(DownloaderService.getOnGoingDownload(waiting));
		assertEquals(DownloadItem.DownloadItemStatus.CANCELLED, row.downloadItem.downloadItemStatus);
		// Only uploads are left, so the Downloading tab goes, and its page with it.
		assertEquals(3, main.mSectionPagesAdapter.getCount());
		assertEquals("Uploading", main.mSectionPagesAdapter.getPageTitle(2));
		assertTrue(main.listOnGoingItemsFragment_2.isDetached());
	}

	@Test
	public void reusedDownloadingRowKeepsTheIconOfTheItemItShows() throws Exception {
		connectWithGoogleDrive();
		startDownloaderService();
		ActivityController<MainActivity> controller = openMain(null);
		File red = photoFile("red.jpg", Color.rgb(200, 40, 40)), blue = photoFile("blue.jpg");
		for (File photo : new File[]{red, blue}) {
			// Appending 9 MB makes each upload long enough to be paused before it ends.
			Files.write(photo.toPath(), new byte[9 * 1024 * 1024], StandardOpenOption.APPEND); // full-size photos: the uploads take a while
		}
		final String[] ids = startTogether(red, blue);
		for (String id : ids) {
			BriteLixGlobals.getOnGoingUpload(id).pauseUploading(); // the owner pauses: the items stay half sent
		}
		// Waits until both icons have reached the server, because the download rows load them from
		// there.
		waitUntil(30, () -> server.items.get(ids[0]).icon != null && server.items.get(ids[1]).icon != null);
		download(ids[0]);
		download(ids[1]);
		MainActivity main = backToMain(controller, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);

		// The user scrolls fast: a row is reused for the blue photo, whose icon is in memory, while the red one's comes again.
		DownloadItemsRecyclerAdapter downloads = main.listOnGoingItemsFragment_2.downloadItemsRecyclerAdapter;
		final Uri redIcon = DownloaderService.getOnGoingDownload(ids[0]).getThumbnailUri(), blueIcon = DownloaderService.getOnGoingDownload(ids[1]).getThumbnailUri();
		// Waiting for both icons to reach memory keeps the list's own loads out of the steps
		// below.
		waitUntil(20, () -> Fresco.getImagePipeline().isInBitmapMemoryCache(redIcon) && Fresco.getImagePipeline().isInBitmapMemoryCache(blueIcon)); // the list's own rows are done
		// A fresh holder made outside the list means only the binds below touch this row.
		DownloadItemViewHolderHelper.DownloadItemViewHolder downloadRow = downloads.createViewHolder((RecyclerView) main.listOnGoingItemsFragment_2.getView(), downloads.getItemViewType(0));
		// Evicting the red icon forces the next red bind to fetch it again, while the blue one
		// stays in memory.
		Fresco.getImagePipeline().evictFromCache(redIcon);
		downloads.bindViewHolder(downloadRow, downloads.indexOfDownloadItem(ids[0]));
		// Because loads of one icon are answered in the order they started, the end of this load
		// means the row's own red load has finished too.
		CountDownLatch redLoaded = loadIcon(redIcon); // answered after the row's own load of the red icon
		downloads.bindViewHolder(downloadRow, downloads.indexOfDownloadItem(ids[1]));
		assertTrue(redLoaded.await(20, TimeUnit.SECONDS));
		// Runs the main-thread callbacks of both loads before the row is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The row was last bound to the blue photo, so the late red result must not replace its
		// icon.
		assertTrue("the downloading row shows the red photo's icon", isBlue(shown(downloadRow.imgCustomIcon)));
	}

	/** Starts one more load of the icon: the image pipeline answers the loads of one icon in the order they started. */
	private CountDownLatch loadIcon(Uri icon) {
		// Failure counts down as well, so the caller's await does not hang when a load fails; the
		// caller then asserts the await returned in time.
		final CountDownLatch loaded = new CountDownLatch(1);
		FileIconLoader.getBitmapUsingFresco(app, icon, new FileIconLoader.AsyncImageLoaderListener() {
			public void onAsyncImageLoadingCompleted(Bitmap bitmap) {
				loaded.countDown();
			}

			public void onAsyncImageLoadingFailed() {
				loaded.countDown();
			}
		});
		return loaded;
	}

	private DownloadItemViewHolderHelper.DownloadItemViewHolder downloadRow(ListOnGoingItemsFragment fragment, String uniqueId) {
		// A short idle lets pending binds and progress updates reach the rows before the holder is
		// looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int index = fragment.downloadItemsRecyclerAdapter.indexOfDownloadItem(uniqueId);
		return (DownloadItemViewHolderHelper.DownloadItemViewHolder) ((RecyclerView) fragment.getView()).findViewHolderForAdapterPosition(index);
	}
}
