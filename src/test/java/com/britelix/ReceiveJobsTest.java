/*
 * Robolectric tests for receiving a shared item from ReplacementServer through the helpers of
 * ReceiveTestBase. A sender shares a file, becomeReceiver switches to the receiving side, and the
 * link is opened in ViewSharedItemDetailsActivity. The test then taps the screen's buttons and
 * waits until waitUntilSaved finds the saved copy matching the sent file. Between steps, the tests
 * change server state (Drive permissions, the trashed flag, rangesIgnored) to force 403 and 404
 * failures and a full reply to a range request. The first group covers one job per test; the
 * second checks the rules those jobs rest on: screen mode, deletion, retries and resuming.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britelix.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

/** Receiving a shared item: details from a link (D1), the download (D2), the downloader service (D3), saved-item details (E5). */
public class ReceiveJobsTest extends ReceiveTestBase {

	// ---- one test a job ----

	@Test
	public void downloadsAnItemSentFromAnotherPhoneThroughATappedLink() throws Exception {
		File photo = photoFile("holiday.jpg");
		String link = send(photo, true).getSharingUrl();
		// The unique id is the part of the sharing URL after /d/, and the server's items are keyed
		// by it. The receiver waits for the icon upload, so the network preview has an image to
		// show.
		final String uniqueId = link.split("/d/")[1];
		waitUntil(30, () -> server.items.get(uniqueId).icon != null);
		becomeReceiver();

		ViewSharedItemDetailsActivity activity = openLink(link);
		waitUntilVisible(activity.llStartDownloadButton);
		assertEquals("holiday.jpg", text(activity, R.id.tvDisplayName));
		assertEquals("0", text(activity, R.id.tvNoOfDownloads));
		assertTrue(text(activity, R.id.tvTypeDisplayName).endsWith("/jpg"));
		// The expected size comes from the same formatter, fed bytes / 1024 / 1024.0. For example,
		// 3145728 bytes give 3072 in long division and then 3.0.
		assertEquals(BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInMb(photo.length() / 1024 / 1024.0), text(activity, R.id.tvFileSize));
		assertEquals(View.VISIBLE, activity.networkPreviewPanel.getVisibility());
		waitUntilVisible(activity.kbvNetworkPreviewCustomIcon);
		assertNotNull(activity.kbvNetworkPreviewCustomIcon.getDrawable());

		// A single tap must save the file in the image folder and make the server count one
		// download. The item must then be stored as downloaded, and the latest toast must report
		// success.
		activity.llStartDownloadButton.performClick();
		File target = saved(ItemType.IMAGE, "holiday.jpg");
		waitUntilSaved(target, photo);
		waitUntilVisible(activity.llOpenFileButton);
		assertEquals(1, server.items.get(uniqueId).downloadCount);
		assertNotNull(DownloaderService.getSharedItemDetailsIfAlreadyDownloaded(app, uniqueId));
		assertEquals(1, BriteLixGlobals.getDownloadedSharedItemsAsList(app, true).size());
		assertEquals("holiday.jpg Downloaded Successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoDetailsShowTheProgressThumbnailsTheSenderUploaded() throws Exception {
		// The shadow decoder reports 100000 ms for the clip. Frame times are in microseconds, so
		// 11 percent of 100 s is 11000000, and five frames are registered.
		File video = randomFile("trip.mp4", 200 * 1024);
		// what this phone's media decoder finds in the clip: 100 s, a frame at each point the uploader takes
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
		for (int percent : new int[]{11, 33, 51, 71, 91}) {
			ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), percent * 1000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		// The upload must store all five frames as thumbnails. Since the 64 by 48 frames are
		// smaller than the thumbnail size, each keeps a width of 64.
		String link = send(video, true).getSharingUrl();
		assertEquals(5, server.items.get(link.split("/d/")[1]).thumbnails.size());
		for (ReplacementServer.Thumbnail thumbnail : server.items.get(link.split("/d/")[1]).thumbnails) {
			// frames smaller than the thumbnail size keep their size
			assertEquals(64, BitmapFactory.decodeByteArray(thumbnail.bytes, 0, thumbnail.bytes.length).getWidth());
		}
		becomeReceiver();

		Intent intent = new Intent(app, ViewSharedItemDetailsActivity.class).putExtra(ViewSharedItemDetailsActivity.SHARED_ITEM_DOWNLOAD_URL, link);
		// The controller is kept so the screen can be recreated later. With thumbnails, the
		// progress pager replaces the network preview and starts on page 0. Five seconds of looper
		// time move it to page 1.
		ActivityController<ViewSharedItemDetailsActivity> screen = Robolectric.buildActivity(ViewSharedItemDetailsActivity.class, intent).setup();
		ViewSharedItemDetailsActivity activity = screen.get();
		waitUntilVisible(activity.progressThumbnailsPanel);
		assertEquals(View.GONE, activity.networkPreviewPanel.getVisibility());
		assertEquals(5, activity.vpProgressThumbnail.getAdapter().getCount());
		assertTrue(activity.ciProgressThumbnail.getMeasuredWidth() > 0);
		assertEquals(0, activity.vpProgressThumbnail.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, activity.vpProgressThumbnail.getCurrentItem());

		// turned to landscape: the system makes the thumbnail pages anew from their arguments
		screen.recreate();
		// After recreation, each ProgressThumbnailFragment must still hold an image URI on the
		// server. At least one such page must exist.
		int pages = 0;
		for (android.support.v4.app.Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
			if (page instanceof ProgressThumbnailFragment) {
				assertTrue(((ProgressThumbnailFragment) page).imageUri.toString().startsWith("https://erp-server-"));
				pages++;
			}
		}
		assertTrue(pages > 0);
	}

	@Test
	public void deepLinkWaitsWhileTheOwnerUploadsAndDownloadsWhenTheUploadCompletes() throws Exception {
		// Sending with false leaves the upload at 0 percent until startUploading is called below,
		// which the progress message confirms.
		File song = randomFile("song.mp3", 200 * 1024);
		UploadItem owner = send(song, false);
		becomeReceiver();

		// A plain ACTION_VIEW for the sharing URL must resolve to the details activity. The
		// resolved class is then set on the intent, so Robolectric can build that activity from
		// it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(owner.getSharingUrl()));
		ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(ViewSharedItemDetailsActivity.class.getName(), handler.activityInfo.name);
		view.setClassName(app, handler.activityInfo.name);
		ViewSharedItemDetailsActivity activity = Robolectric.buildActivity(ViewSharedItemDetailsActivity.class, view).setup().get();
		waitUntilVisible(activity.llStartDownloadingWhenReadyButton);
		assertTrue(text(activity, R.id.tvProgressMessage).startsWith("The owner is still uploading the file @ 0%"));

		// The download is requested while the upload is at 0 percent, so it waits for the owner
		// and writes no file. After the owner finishes, the same DownloadItem must reach
		// DOWNLOADED, and the server must count one download.
		activity.llStartDownloadingWhenReadyButton.performClick();
		DownloadItem waiting = waitForDownload(owner.getUniqueId(), DownloadItem.DownloadItemStatus.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD);
		Thread.sleep(1000); // the first poll still finds the upload at 0 %
		assertFalse(saved(ItemType.MUSIC, "song.mp3").exists());
		owner.startUploading();
		waitUntilSaved(saved(ItemType.MUSIC, "song.mp3"), song);
		assertEquals(DownloadItem.DownloadItemStatus.DOWNLOADED, waiting.downloadItemStatus);
		assertEquals(1, server.items.get(owner.getUniqueId()).downloadCount);
	}

	@Test
	public void downloaderServiceStartsOnceHidesItsNotificationAndResumesInterruptedDownloads() throws Exception {
		File notes = randomFile("notes.pdf", 400 * 1024);
		String link = send(notes, true).getSharingUrl();
		UploadItem later = send(randomFile("later.pdf", 1000), false);
		becomeReceiver();
		// Starting the downloader services must launch nothing, which a null next started service
		// confirms.
		BriteLixGlobals.startDownloaderServicesIfStopped(app);
		assertNull(shadowOf(app).getNextStartedService());

		// a download waiting for its owner shows an ongoing notification with Hide
		DownloadItem waiting = downloadWhenReady(later);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification.Action hide = notifications.getAllNotifications().get(0).actions[0];
		assertEquals("Hide", hide.title);
		hide.actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertTrue(waiting.isOngoingNotificationHided);
		waiting.cancelDownloading();

		// the owner makes the Drive file private for a while: the download is interrupted
		String uniqueId = link.split("/d/")[1];
		ReplacementServer.DriveFile driveFile = server.driveFiles.get(server.items.get(uniqueId).googleDriveFileId);
		// The permissions are copied before they are cleared, so the same entries can be put back.
		// While cleared, the download must stop as INTERRUPTED with 403 in its message.
		List<Map<String, Object>> permissions = new ArrayList<Map<String, Object>>(driveFile.permissions);
		driveFile.permissions.clear();
		ViewSharedItemDetailsActivity activity = openLink(link);
		waitUntilVisible(activity.llStartDownloadButton);
		activity.llStartDownloadButton.performClick();
		DownloadItem interrupted = waitForDownload(uniqueId, DownloadItem.DownloadItemStatus.INTERRUPTED);
		assertTrue(interrupted.downloadingFailedErrorMessage, interrupted.downloadingFailedErrorMessage.contains("403"));
		driveFile.permissions.addAll(permissions);
		// With permissions restored, resuming every interrupted download for a Wi-Fi connection
		// type must finish the file in the ebook folder.
		DownloaderService.getSharedInstance().resumeAllInterruptedOnGoingDownloads(app, ConnectivityManager.TYPE_WIFI);
		waitUntilSaved(saved(ItemType.EBOOK, "notes.pdf"), notes);
	}

	@Test
	public void savedItemDetailsOpenTheSentAndTheReceivedFile() throws Exception {
		File tune = randomFile("tune.mp3", 100 * 1024);
		String uniqueId = send(tune, true).getUniqueId();

		// the sender's Sent tab
		ViewSharedItemDetailsActivity_Trimmed sent = openSaved(uniqueId, true);
		assertEquals("tune.mp3", ((TextView) sent.findViewById(R.id.tvDisplayName)).getText().toString());
		assertEquals(View.VISIBLE, ((View) sent.vidLocalPreviewPlayer.getParent()).getVisibility());
		sent.llOpenFileButton.performClick();
		Intent opened = shadowOf(sent).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.fromFile(tune), opened.getData());

		// the receiver's Received tab
		becomeReceiver();
		ViewSharedItemDetailsActivity activity = openLink(BriteLixAPI.DOWNLOAD_SHARED_ITEM_ROOT + "/" + uniqueId);
		waitUntilVisible(activity.llStartDownloadButton);
		activity.llStartDownloadButton.performClick();
		File received = saved(ItemType.MUSIC, "tune.mp3");
		waitUntilSaved(received, tune);
		ViewSharedItemDetailsActivity_Trimmed details = openSaved(uniqueId, false);
		assertEquals(View.VISIBLE, details.llOpenFileButton.getVisibility());
		details.llOpenFileButton.performClick();
		assertEquals(Uri.fromFile(received), shadowOf(details).getNextStartedActivity().getData());

		// the file is removed while its details are shown
		details = openSaved(uniqueId, false);
		// The file is deleted after the screen is open, so the tap finds it missing. No activity
		// starts, and the removal message must appear inside clMain.
		assertTrue(received.delete());
		details.llOpenFileButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(details).getNextStartedActivity());
		assertNotNull(findText(details.clMain, "Sorry. File has been removed"));
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void screenModeFollowsTheIdPrefixAndTheLocalStores() throws Exception {
		// without the accessibility service only the enable dialog shows, and closing it closes the screen
		ViewSharedItemDetailsActivity gated = openLink(BriteLixAPI.DOWNLOAD_SHARED_ITEM_ROOT + "/X_a1");
		// No button panel is built. Dismissing the latest dialog and running the looper must
		// finish the activity.
		assertNull(gated.findViewById(R.id.buttonPanel));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gated.isFinishing());

		File clip = randomFile("clip.zip", 50 * 1024);
		UploadItem sent = send(clip, true);
		// The services are started before any own link is opened. Options then carries index 1001
		// for a finished share, and 1003 for an upload registered with addOnGoingUpload.
		startServices();
		// a link to a share of this phone: uploaded mode, options open the Sent tab
		ViewSharedItemDetailsActivity own = openLink(sent.getSharingUrl());
		assertEquals(View.VISIBLE, own.llOpenFileButton.getVisibility());
		own.llViewOptionsButton.performClick();
		assertEquals(1001, shadowOf(own).getNextStartedActivity().getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		// an upload of this phone still going on: uploading mode, options open the Uploading tab
		UploadItem going = send(randomFile("going.zip", 1000), false);
		BriteLixGlobals.addOnGoingUpload(going);
		own = openLink(going.getSharingUrl());
		assertEquals(View.VISIBLE, own.llViewOptionsButton.getVisibility());
		own.llViewOptionsButton.performClick();
		assertEquals(1003, shadowOf(own).getNextStartedActivity().getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		// a link without /d/ closes the screen
		assertTrue(openLink("https://www.sharehub.example/x").isFinishing());

		becomeReceiver();
		// On the receiving side, the same link opens with Download and no Open button. Once the
		// file is saved, reopening shows Open without Download, and the download count is polled
		// until the server's value of 1 appears.
		ViewSharedItemDetailsActivity other = openLink(sent.getSharingUrl());
		waitUntilVisible(other.llStartDownloadButton);
		assertEquals(View.GONE, other.llOpenFileButton.getVisibility());
		other.llStartDownloadButton.performClick();
		waitUntilSaved(saved(ItemType.ARCHIVE, "clip.zip"), clip);
		// downloaded here before: downloaded mode, refreshed from the server
		final ViewSharedItemDetailsActivity again = openLink(sent.getSharingUrl());
		assertEquals(View.VISIBLE, again.llOpenFileButton.getVisibility());
		assertEquals(View.GONE, again.llStartDownloadButton.getVisibility());
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(again, R.id.tvNoOfDownloads));
			}
		});
	}

	@Test
	public void deletedItemShowsAsDeletedAndItsFailedDownloadIsNotRetried() throws Exception {
		UploadItem gone = send(randomFile("gone.txt", 2000), true);
		UploadItem trashed = send(randomFile("trashed.txt", 3000), true);
		// The one-element array lets the anonymous listener set a flag that the test thread polls.
		final boolean[] deleted = {false};
		// the pool the delete prefers is full: the delete runs on the other one
		final CountDownLatch busy = new CountDownLatch(1);
		// Tasks that block on the latch are submitted until PARALLEL rejects one, leaving that
		// pool with no room. executeOnPreferredExecutor must then return false and still delete
		// the item. The finally block releases the latch, so the blocked tasks end even if an
		// assertion fails.
		try {
			while (true) {
				AsyncTaskV2.EXECUTORS.PARALLEL.execute(() -> {
					try {
						busy.await();
					} catch (InterruptedException ignored) {
					}
				});
			}
		} catch (RejectedExecutionException full) {
		}
		try {
			assertFalse(new DeleteSharedItemTask(gone, new DeleteSharedItemTask.DeleteSharedItemTaskListener() {
				public void onDeleteSharedItemTaskSuccess(BriteLixSharedItem item) {
					deleted[0] = true;
				}

				public void onDeleteSharedItemTaskError(BriteLixSharedItem item, JSONObject result, Exception cause) {
					fail("delete failed: " + result);
				}
			}).executeOnPreferredExecutor());
			waitUntil(20, new Callable<Boolean>() {
				public Boolean call() {
					return deleted[0];
				}
			});
		} finally {
			busy.countDown();
		}
		becomeReceiver();

		// Opening the deleted item's link must finish the screen, with the not-found text as the
		// latest toast.
		final ViewSharedItemDetailsActivity activity = openLink(gone.getSharingUrl());
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(ShareItemManager.OnSharedItemDetailsListener.SHARED_ITEM_NOT_FOUND, ShadowToast.getTextOfLatestToast());

		// the owner trashed the Drive file: 404, taken as deleted, no automatic retry
		server.driveFiles.get(server.items.get(trashed.getUniqueId()).googleDriveFileId).trashed = true;
		ViewSharedItemDetailsActivity details = openLink(trashed.getSharingUrl());
		waitUntilVisible(details.llStartDownloadButton);
		details.llStartDownloadButton.performClick();
		DownloadItem failed = waitForDownload(trashed.getUniqueId(), DownloadItem.DownloadItemStatus.INTERRUPTED);
		assertTrue(failed.downloadingFailedErrorMessage.endsWith("Item may have been deleted by the owner."));
		// After a wait of 20 the failed-attempt count must still be 1, so no automatic retry was
		// made.
		assertFailedAttemptsAfter(20, 1);
	}

	@Test
	public void failedDownloadIsRetriedAfterFifteenSecondsAtMostThreeTimes() throws Exception {
		File sheet = randomFile("sheet.txt", 5000);
		UploadItem sent = send(sheet, true);
		becomeReceiver();
		ReplacementServer.DriveFile driveFile = server.driveFiles.get(server.items.get(sent.getUniqueId()).googleDriveFileId);
		List<Map<String, Object>> permissions = new ArrayList<Map<String, Object>>(driveFile.permissions);
		// With permissions cleared, every attempt fails.
		driveFile.permissions.clear();
		ViewSharedItemDetailsActivity activity = openLink(sent.getSharingUrl());
		waitUntilVisible(activity.llStartDownloadButton);
		activity.llStartDownloadButton.performClick();
		DownloadItem item = waitForDownload(sent.getUniqueId(), DownloadItem.DownloadItemStatus.INTERRUPTED);
		// For each attempt from 2 to 4, the count must stay at attempt - 1 through a wait of 14.
		// One more second of looper time then brings the next attempt. For example, attempt 2
		// needs the count at 1 after 14, then reaches 2. After the fourth attempt the count stays
		// at 4 through 60.
		for (int attempt = 2; attempt <= 4; attempt++) {
			assertFailedAttemptsAfter(14, attempt - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waitForFailedAttempts(attempt);
		}
		assertFailedAttemptsAfter(60, 4);
		// a manual resume still works once the file is shared again
		driveFile.permissions.addAll(permissions);
		// startDownloading on the same item acts as a manual resume after the automatic retries
		// have stopped.
		item.startDownloading();
		waitUntilSaved(saved(ItemType.EBOOK, "sheet.txt"), sheet);
		// one download, counted once however often it was started
		assertEquals(1, server.items.get(sent.getUniqueId()).downloadCount);
	}

	@Test
	public void largeFileAsksFirstUsesTheConfirmIdAndCookieAndResumesWithRange() throws Exception {
		// A file of 25 MiB plus 4096 bytes makes the screen ask first. Declining must leave no
		// ongoing download and the start button clickable. Accepting starts the download.
		File backup = randomFile("backup.zip", 25 * 1024 * 1024 + 4096);
		UploadItem big = send(backup, true);
		UploadItem later = send(randomFile("later.zip", 1000), false);
		becomeReceiver();
		// a download waiting for its owner runs alongside, so each chunk of the other one waits 200 ms
		DownloadItem waiting = downloadWhenReady(later);

		ViewSharedItemDetailsActivity activity = openLink(big.getSharingUrl());
		waitUntilVisible(activity.llStartDownloadButton);
		activity.llStartDownloadButton.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't Scan File for viruses", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.llStartDownloadButton.isClickable());
		assertNull(DownloaderService.getOnGoingDownload(big.getUniqueId()));

		activity.llStartDownloadButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The item is paused part-way, so the target is non-empty but shorter than the source.
		// startDownloading resumes it, and waitUntilSaved needs the finished file to match the
		// whole backup.
		DownloadItem item = pauseOnceStarted(big);
		File target = saved(ItemType.ARCHIVE, "backup.zip");
		assertTrue(target.length() > 0 && target.length() < backup.length());

		item.startDownloading();
		waiting.cancelDownloading();
		waitUntilSaved(target, backup);
	}

	@Test
	public void resumeFromAServerThatIgnoresTheRangeSavesTheFileFromItsStart() throws Exception {
		// After a part-way pause, rangesIgnored makes the server answer the resume with the whole
		// file. The saved file must still match the original, so the download cannot simply
		// append. The finally block resets the flag even if the wait fails.
		File album = randomFile("album.zip", 2 * 1024 * 1024);
		UploadItem sent = send(album, true);
		UploadItem later = send(randomFile("later.zip", 1000), false);
		becomeReceiver();
		// a download waiting for its owner runs alongside, so each chunk of the other one waits 200 ms
		DownloadItem waiting = downloadWhenReady(later);

		ViewSharedItemDetailsActivity activity = openLink(sent.getSharingUrl());
		waitUntilVisible(activity.llStartDownloadButton);
		activity.llStartDownloadButton.performClick();
		DownloadItem item = pauseOnceStarted(sent);
		// the resumed request gets the whole file again
		server.rangesIgnored = true;
		try {
			item.startDownloading();
			waiting.cancelDownloading();
			waitUntilSaved(saved(ItemType.ARCHIVE, "album.zip"), album);
		} finally {
			server.rangesIgnored = false;
		}
	}
}
