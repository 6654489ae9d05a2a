/*
 * Robolectric tests for the ongoing upload and download notifications. Each test starts real
 * transfers through the inherited helpers, then polls the shadow NotificationManager until a
 * notification with the expected title shows text matching a progress pattern. It then checks that
 * notification's Hide and Options actions and its content intent. Robolectric's shadows capture
 * each PendingIntent, so getSavedIntent reads back what an action would launch. find looks a
 * notification up by its title, waitForNotification adds the text check, assertHiddenFor proves a
 * hidden notification stays gone, and open builds MainActivity from a captured intent.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

public class NotificationsTest extends TabsTestBase {

	/**
	 * Three 9 MiB files are started together, and the third is paused at once, so two uploads keep
	 * running long enough to show speed and time left. The checks assume ids follow the order of
	 * the files, with ids[0] for a.bin and ids[1] for b.bin.
	 */
	@Test
	public void uploadNotificationShowsSpeedAndTimeLeftOpensUploadingTabAndHides() throws Exception {
		connectWithGoogleDrive();
		String[] ids = startTogether(randomFile("a.bin", 9 * 1024 * 1024), randomFile("b.bin", 9 * 1024 * 1024), randomFile("c.bin", 9 * 1024 * 1024));
		final String uploading = ids[0];
		// Two upload side by side, each notification with its own Hide and Options; the third waits paused.
		BriteLixGlobals.getOnGoingUpload(ids[2]).pauseUploading();
		// b.bin is awaited first so both notifications are up before either is read. The regex
		// needs a percent, a rate ending in ps and a Remaining time, so a notification without a
		// speed yet does not match.
		waitForNotification("BriteLix - b.bin", "Uploading \\(\\d+% @ .+ps\\) - .+ Remaining");
		Notification notification = waitForNotification("BriteLix - a.bin", "Uploading \\(\\d+% @ .+ps\\) - .+ Remaining");
		Notification other = find("BriteLix - b.bin");
		assertEquals("Hide", notification.actions[0].title.toString());
		assertEquals("Options", notification.actions[1].title.toString());
		// Options must open MainActivity on the upload-items tab, carrying the unique id of the
		// upload it belongs to. The other notification must carry its own id, not the first one's.
		Intent options = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), options.getComponent().getClassName());
		assertEquals(MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS, options.getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		assertEquals(uploading, options.getStringExtra(UploadItem.OPTIONS_FROM_NOTIFICATION));
		assertEquals(ids[1], shadowOf(other.actions[1].actionIntent).getSavedIntent().getStringExtra(UploadItem.OPTIONS_FROM_NOTIFICATION));

		// The item is fetched before Hide is sent, so its flag can be read afterwards. Hiding
		// b.bin first and a.bin second shows that each Hide removes only its own notification.
		UploadItem hidden = BriteLixGlobals.getOnGoingUpload(uploading);
		other.actions[0].actionIntent.send();
		notification.actions[0].actionIntent.send();
		assertHiddenFor("BriteLix - a.bin");
		assertNull(find("BriteLix - b.bin"));
		assertTrue(hidden.isOngoingNotificationHided);

		// A tap on the notification itself opens the main screen as it is.
		MainActivity main = open(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("Sent", main.mSectionPagesAdapter.getPageTitle(main.mViewPager.getCurrentItem()));
	}

	/**
	 * Two 2 MiB downloads run at once. other.bin is paused part-way through, so its notification
	 * shows paused text while film.bin keeps showing progress.
	 */
	@Test
	public void downloadNotificationShowsSpeedAndTimeLeftOpensDownloadingTabAndHides() throws Exception {
		connectWithGoogleDrive();
		startDownloaderService();
		String film = send(randomFile("film.bin", 2 * 1024 * 1024)), other = send(randomFile("other.bin", 2 * 1024 * 1024));
		SharedItemDetails filmDetails = details(film), otherDetails = details(other);
		DownloaderService.getSharedInstance().startDownloadingSharedItem(otherDetails, null);
		DownloaderService.getSharedInstance().startDownloadingSharedItem(filmDetails, null);
		final DownloadItem paused = DownloaderService.getOnGoingDownload(other);
		// The test waits until some bytes have arrived, so the pause interrupts a partial
		// download. It then waits for PAUSED before reading any notification.
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return paused.googleDriveDownloader.noOfBytesDownloaded > 0;
			}
		});
		paused.pauseDownloading();
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return paused.downloadItemStatus == DownloadItem.DownloadItemStatus.PAUSED;
			}
		});
		Notification notification = waitForNotification("BriteLix - film.bin", "Downloading \\(\\d+% @ .+ps\\) - .+ Remaining");
		assertEquals("Hide", notification.actions[0].title.toString());
		Intent options = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
		assertEquals(MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS, options.getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		assertEquals(film, options.getStringExtra(DownloadItem.OPTIONS_FROM_NOTIFICATION));
		// On the paused notification, the first action carries the options extra.
		assertEquals(other, shadowOf(find("BriteLix - other.bin").actions[0].actionIntent).getSavedIntent().getStringExtra(DownloadItem.OPTIONS_FROM_NOTIFICATION));

		DownloadItem hidden = DownloaderService.getOnGoingDownload(film);
		notification.actions[0].actionIntent.send();
		assertHiddenFor("BriteLix - film.bin");
		assertTrue(hidden.isOngoingNotificationHided);
		// The paused one stays, with its own words.
		assertTrue(text(find("BriteLix - other.bin")).startsWith("Paused : other.bin."));

		MainActivity main = open(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("Sent", main.mSectionPagesAdapter.getPageTitle(main.mViewPager.getCurrentItem()));
	}

	/**
	 * setup creates and resumes the activity, and settle lets queued work run before the caller
	 * reads the current page.
	 */
	private MainActivity open(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return main;
	}

	/**
	 * String.matches needs the whole text to match the pattern. After the wait the notification is
	 * looked up again, so the caller gets the latest one for that title.
	 */
	private Notification waitForNotification(final String title, final String textPattern) throws Exception {
		waitUntil(30, new Callable<Boolean>() {
			public Boolean call() {
				Notification n = find(title);
				return n != null && text(n).matches(textPattern);
			}
		});
		return find(title);
	}

	/** The Hide action took the notification away, and later progress does not bring it back. */
	private void assertHiddenFor(String title) throws Exception {
		// Idling first lets the cancel posted by Hide run. Then 30 rounds each sleep 100 ms of
		// real time for the transfer threads and advance the looper 100 ms, about 3 s in which a
		// progress update could post the notification again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(find(title));
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNull(find(title));
	}

	/**
	 * Returns the first notification whose title equals the given one, or null if none matches.
	 * String.valueOf turns a missing title into the text "null" rather than throwing.
	 */
	private Notification find(String title) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	/**
	 * As in find, a notification without text yields the string "null".
	 */
	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
