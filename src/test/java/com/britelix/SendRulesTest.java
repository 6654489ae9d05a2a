/*
 * Robolectric tests for the rules and error branches beneath sending. They cover the picker's tab
 * set, name checks and back handling, work that finishes after its panel or folder is gone, upload
 * pausing and resuming, the 1 MiB split between simple and resumable uploads, link reuse for
 * unchanged files, and losing Drive access. SendTestBase, the shared fixture, resets app state
 * before each test and provides helpers. Those helpers build the screens, type and confirm names,
 * walk the storage list, and poll (waitUntil from AppTestBase) until the app and ReplacementServer
 * reach a state.
 */
package com.britelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The rules, branches and error paths jobs B1-B5 rest on. */
public class SendRulesTest extends SendTestBase {
	@Test
	public void pickerRules_allFilterShowsEveryTabAndRenameIsChecked() throws Exception {
		// With no intent extras the picker shows every tab, seven in all.
		SelectItemActivity all = Robolectric.buildActivity(SelectItemActivity.class).setup().get();
		assertEquals(Arrays.asList("APPS", "APKS", "ARCHIVES", "DOCUMENTS", "EBOOKS", "VIDEOS", "STORAGE"), titles(all));
		assertEquals(7, ((android.support.design.widget.TabLayout) all.findViewById(R.id.tlMain)).getTabCount());

		File file = file("Work/minutes.docx", 10);
		SelectItemActivity picker = Robolectric.buildActivity(SelectItemActivity.class, sendIntent("File")).setup().get();
		browseTo(picker, file);
		EditText name = (EditText) picker.findViewById(R.id.etSelectedItemToShareDisplayName);
		TextInputLayout layout = (TextInputLayout) name.getParent();
		// Four characters are typed, yet the error fires, so the surrounding spaces do not count
		// toward the minimum of three. No result is set, so confirm returns null and the picker
		// stays open.
		assertNull(confirm(picker, " ab "));
		assertEquals("Display Name must be at least 3 Characters long", layout.getError().toString());
		assertEquals("Display Name must be at least 3 Characters long", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		name.setText("abc");
		// Typing a valid name turns the field's error off again.
		assertFalse(layout.isErrorEnabled());
		// The panel's back button hides the confirm container, and the file can then be picked
		// again.
		picker.findViewById(R.id.imgSelectedItemToShareItemBackButton).performClick();
		assertEquals(View.GONE, picker.findViewById(R.id.llConfirmShareContainer).getVisibility());
		browseTo(picker, file);
		Intent result = confirm(picker, "minutes.pdf");
		// The file's own extension is always appended: "minutes.pdf" becomes "minutes.pdf.docx"
		// rather than replacing ".docx".
		assertEquals("minutes.pdf.docx", BriteLixGlobals.getSelectedItem(result.getStringExtra("selectedItemInfoKey")).getDisplayFileName());
	}

	@Test
	public void pickerRules_backWithNothingSelectedClosesThePicker() throws Exception {
		SelectItemActivity all = Robolectric.buildActivity(SelectItemActivity.class).setup().get();
		// With nothing selected, back finishes the picker instead of being taken by a page.
		all.onBackPressed();
		assertTrue(all.isFinishing());
		// turned while open: the pages come back from the system, and back still asks the storage page first
		ActivityController<SelectItemActivity> turned = Robolectric.buildActivity(SelectItemActivity.class, sendIntent("File")).setup();
		// recreate rebuilds the activity as on a rotation; idle(0) then runs the posted work that
		// reattaches the restored pages.
		turned.recreate();
		idle(0);
		turned.get().onBackPressed();
		assertTrue(turned.get().isFinishing());
	}

	@Test
	public void pickerRules_whatIsGoneBeforeItLoadsOpensNothing() throws Exception {
		// a photo's panel closed before its preview has loaded, in the picker and from a file manager
		File photo = new File(root(), "Camera/beach.jpg");
		photo.getParentFile().mkdirs();
		// Moves a real image from photoFile into the scanned storage so a preview has something to
		// decode.
		Files.move(photoFile("beach.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SelectItemActivity picker = Robolectric.buildActivity(SelectItemActivity.class, sendIntent("File")).setup().get();
		browseTo(picker, photo);
		// Closes the panel before the preview loads. The sleep and idle let the background work
		// and its posted result run, and the panel must stay hidden.
		picker.onBackPressed();
		Thread.sleep(1000);
		idle(0);
		assertEquals(View.GONE, picker.findViewById(R.id.llConfirmShareContainer).getVisibility());
		List<Runnable> previews = new ArrayList<Runnable>();
		// AsyncTasks are captured into previews instead of run, so the share screen's preview can
		// only finish after its panel is closed.
		ShadowPausedAsyncTask.overrideExecutor(previews::add);
		ShareFileFromFileManager share;
		try {
			share = Robolectric.buildActivity(ShareFileFromFileManager.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup().get();
		} finally {
			// Restores the default executor even if setup throws, so later tasks run normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		share.findViewById(R.id.imgSelectedItemToShareItemBackButton).performClick();
		for (Runnable preview : previews) {
			// The held previews run only now, after the back button; the screen must still finish
			// and show nothing.
			preview.run();
		}
		idle(0);
		assertTrue(share.isFinishing());
		// a folder listed from the last scan and deleted since: "view all" opens nothing
		File minutes = file("Meetings/minutes.docx", 100);
		ListItemTypeFragment documents = null;
		// Two scans: the first picker scans and records Meetings, then the folder is deleted. The
		// second picker lists folders from that recorded scan, and documents ends as its fragment.
		// The repeated delete finds nothing to remove.
		for (int scan = 0; scan < 2; scan++) {
			SelectItemActivity list = Robolectric.buildActivity(SelectItemActivity.class, sendIntent("Document")).setup().get();
			final ListItemTypeFragment fragment = documents = (ListItemTypeFragment) list.mSectionsPagerAdapter.firstFragment;
			waitUntil(30, () -> fragment.isLoadingFilesAndFoldersFinished);
			org.apache.commons.io.FileUtils.deleteDirectory(minutes.getParentFile());
		}
		RecyclerView folders = (RecyclerView) documents.getView().findViewById(R.id.rvItemTypeFolders);
		// Stays -1 if no row is named Meetings; getChildAt(-1) then returns null and the click
		// throws.
		int meetings = -1;
		for (int i = 0; i < folders.getChildCount(); i++) {
			meetings = "Meetings".equals(((TextView) folders.getChildAt(i).findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText().toString()) ? i : meetings;
		}
		folders.getChildAt(meetings).performClick();
		idle(1000);
		// After the click on the deleted folder, the fragment's back handling is expected to
		// return true.
		assertTrue(documents.handleOnBackPressed());
	}

	@Test
	public void uploadRules_largeVideoPausesResumesAndCarriesIconAndThumbnails() throws Exception {
		// 2 MiB + 123 bytes (2,097,275), above the 1 MiB mark, so it goes through the resumable
		// upload.
		File video = file("Movies/trip.mp4", 2 * 1024 * 1024 + 123);
		// A duration of 100,000 ms is 100 s. Frames are keyed in microseconds, so percent *
		// 1,000,000 places one frame at each whole second from 0 to 100.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
		for (int percent = 0; percent <= 100; percent++) {
			ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), percent * 1000000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		}
		connectDrive();
		int itemsBefore = server.items.size();
		// once the link is on the clipboard another link starts being made: each chunk of this upload waits 3 s for it
		ClipboardManager.OnPrimaryClipChangedListener anotherLink = () -> BriteLixGlobals.setAsInitiateUploadToServerTaskInProgress();
		clipboardManager().addPrimaryClipChangedListener(anotherLink);
		// Reads the send screen's private uploadItem field by reflection.
		final UploadItem upload = ReflectionHelpers.getField(shareFromFileManager(video, "trip"), "uploadItem");
		waitUntil(30, () -> !BriteLixGlobals.onGoingUploads.isEmpty());
		// Removed so later clipboard writes do not set the flag again.
		clipboardManager().removePrimaryClipChangedListener(anotherLink);
		assertEquals(upload, BriteLixGlobals.onGoingUploads.values().iterator().next());
		waitUntil(30, () -> upload.getUploadingProgress() > 0);
		upload.pauseUploading();
		waitUntil(30, () -> upload.uploadingStatus == UploadItem.UploadItemStatus.PAUSED);
		// Clears the flag so chunks sent after resuming are not delayed.
		BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();
		android.app.Notification paused = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The paused notification's text starts with "Paused : trip.mp4.", and its progress extra
		// equals the item's progress.
		assertTrue(paused.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().startsWith("Paused : trip.mp4."));
		assertEquals(upload.getUploadingProgress(), paused.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
		// The upload session is found by the uploader's mUploadID. Part of the bytes has arrived,
		// strictly between 0 and the file length, and no file is assembled yet.
		ReplacementServer.Upload session = server.uploads.get(upload.googleDriveUploader.mUploadID);
		assertTrue(session.received > 0 && session.received < video.length());
		assertNull(session.file);
		// the same file while its upload is paused: its link is reused
		shareFromFileManager(video, "trip again");
		// Lets the send screen for the second share run on the main looper.
		idle(1000);
		// The sheet shows the original name, not "trip again", and the server count is unchanged,
		// so the paused item's link is reused.
		assertEquals("Share trip.mp4", sheetTitle(shareSheet()));
		assertEquals(itemsBefore + 1, server.items.size());
		upload.startUploading();
		waitUntilLive(upload);
		assertTrue(upload.googleDriveUploader.isDoingResumableUpload);
		assertOnDrive(upload, video, "trip.mp4");
		ReplacementServer.Item item = server.items.get(upload.getUniqueId());
		// 720 hours is 720 * 3600 = 2,592,000 s. The 1000L factor makes the product a long,
		// 2,592,000,000 ms, which is too large for an int.
		assertEquals(720 * 3600 * 1000L, item.expiresAt - item.uploadFinishedAt);
		// All notifications are gone once the upload is finished.
		assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNotNull(item.icon);
		assertEquals(5, item.thumbnails.size());
		for (ReplacementServer.Thumbnail thumbnail : item.thumbnails) {
			// Each thumbnail's durationInSeconds must equal its progress value, and it must carry
			// image bytes.
			assertEquals(Integer.valueOf(thumbnail.progress), thumbnail.durationInSeconds);
			assertTrue(thumbnail.bytes.length > 0);
		}
	}

	@Test
	public void uploadRules_sizeBoundaryReuseOfLinksAndDriveAuthFailure() throws Exception {
		// 1,048,575 bytes, one short of 1 MiB; the next file is exactly 1,048,576. The first goes
		// up in one request and the second resumably, so 1 MiB itself already counts as large.
		File below = file("Work/below.docx", 1024 * 1024 - 1);
		File at = file("Work/exact.docx", 1024 * 1024);
		connectDrive();
		UploadItem small = waitUntilSent(shareFromFileManager(below, "below"));
		assertFalse(small.googleDriveUploader.isDoingResumableUpload);
		assertOnDrive(small, below, "below.docx");
		UploadItem large = waitUntilSent(shareFromFileManager(at, "exact"));
		assertTrue(large.googleDriveUploader.isDoingResumableUpload);
		assertOnDrive(large, at, "exact.docx");
		// the same unchanged file: the live item's link, nothing new on the server
		int items = server.items.size();
		// Same file, unchanged, shared under another name: the sheet keeps the first name and the
		// server gets no new item.
		shareFromFileManager(below, "below again");
		idle(1000);
		assertEquals("Share below.docx", sheetTitle(shareSheet()));
		assertEquals(items, server.items.size());
		// once changed, it gets a link of its own
		assertTrue(below.setLastModified(below.lastModified() - 60000));
		UploadItem changed = waitUntilSent(shareFromFileManager(below, "below v2"));
		assertEquals(items + 1, server.items.size());
		assertFalse(changed.getSharingUrl().equals(small.getSharingUrl()));
		// Drive access revoked: the app forgets the connection and asks to connect again
		server.devices.get(DeviceRegistrar.getDeviceUniqueId(app)).account = null;
		// Changing the file prevents link reuse, so an upload is tried and meets the revoked
		// access.
		assertTrue(at.setLastModified(at.lastModified() - 60000));
		SelectItemFromFloatingButtonActivity sender = shareFromFileManager(at, "exact v2");
		// Polls until the app has dropped its saved Drive connection.
		waitUntil(30, () -> !ShareItemManager.isConnectedToGoogleDrive(app));
		AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect With Google Drive", shadowOf(connect).getTitle().toString());
		connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// Accepting the dialog finishes the send screen and opens the sign-in URL, with @uniqueId@
		// replaced by this device's id.
		assertTrue(sender.isFinishing());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(BriteLixAPI.GOOGLE_O_AUTH_URL.replace("@uniqueId@", DeviceRegistrar.getDeviceUniqueId(app)), browser.getDataString());
	}
}

/** The sending phone and what the tests of sending do on it. */
abstract class SendTestBase extends AppTestBase {
	/**
	 * Runs before each test. BriteLixGlobals.onGoingUploads is static and the prefs file persists
	 * across tests in the JVM, so both are cleared, and the upload-in-progress flag is reset.
	 * WhatsApp is then installed, so share sheets have exactly one messenger to offer.
	 */
	@Before
	public void freshPhone() throws Exception {
		app.getSharedPreferences("BriteLixSharedPrefs", 0).edit().clear().commit();
		BriteLixGlobals.onGoingUploads.clear();
		BriteLixGlobals.setAsInitiateUploadToServerTaskNotInProgress();
		install("com.whatsapp", "WhatsApp", "2.12", file("wa.apk", 10));
	}

	// ---- the phone ----

	static File file(String path, int size) throws Exception {
		// The generator is seeded with the size, so a file's bytes depend only on its length and
		// any two files of equal size get identical contents.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(root(), path);
		// Creates missing parent folders so nested paths such as "Work/notes.docx" can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** The storage the app browses and scans (its root is fixed at first use in this JVM). */
	static File root() {
		return DeviceStorageType.MAIN_STORAGE.getRootFileObject();
	}

	/**
	 * Registers the package with Robolectric's package manager. Its label, version and sourceDir
	 * are what the apps tab reads back.
	 */
	void install(String packageName, String label, String version, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Registers, opens the browser sign-in as the app does, signs in there and follows the page back into the app. */
	void connectDrive() throws Exception {
		registerDevice();
		// Must return true, and the browser intent it starts gives the sign-in page URL.
		assertTrue(ShareItemManager.openGoogleDriveConnectRequestActivity(app, true, true));
		Intent browser = shadowOf(app).getNextStartedActivity();
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + "?email=sender@gmail.example").openConnection();
		// Redirects are not followed, so the 302's Location header can be read and turned into the
		// intent the browser would open.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// The manifest must route that link to ConnectWithGoogleDriveSuccess; building it
		// completes the connection.
		assertEquals(ConnectWithGoogleDriveSuccess.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		Robolectric.buildActivity(ConnectWithGoogleDriveSuccess.class, back).setup();
		assertTrue(ShareItemManager.isConnectedToGoogleDrive(app));
		// The success screen then starts MainActivity with fragment index 1001. Clearing
		// afterwards keeps that start from being mistaken for a test's own next activity.
		assertEquals(1001, shadowOf(app).getNextStartedActivity().getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
		shadowOf(app).clearNextStartedActivities();
	}

	static Intent sendIntent(String itemType) {
		// A null item type still puts the extra, as a null string.
		return new Intent().putExtra("ITEM_TYPE", itemType).putExtra("CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE", true);
	}

	/** The send screen (SelectItemFromFloatingButtonActivity), created with the given intent. */
	ActivityController<SelectItemFromFloatingButtonActivity> sendScreen(Intent intent) {
		return Robolectric.buildActivity(SelectItemFromFloatingButtonActivity.class, intent).setup();
	}

	/**
	 * Set by each openPicker call to the picker's request intent, and used as the request when a
	 * result is fed back to the send screen.
	 */
	Intent pickRequest;

	SelectItemActivity openPicker(SelectItemFromFloatingButtonActivity sender) {
		// Fails if the send screen has not started an activity for a result.
		Intent pick = pickRequest = shadowOf(sender).getNextStartedActivityForResult().intent;
		assertEquals(SelectItemActivity.class.getName(), pick.getComponent().getClassName());
		return Robolectric.buildActivity(SelectItemActivity.class, pick).setup().get();
	}

	/** Opens the folders down to the file in the storage browser and taps it. */
	void browseTo(SelectItemActivity picker, File file) throws Exception {
		final ListView list = (ListView) picker.findViewById(R.id.lvStorageItems);
		List<File> path = new ArrayList<File>();
		// Collects the chain of files from the target up to, but not including, root(); the path
		// must lie under root().
		for (File f = file; !f.equals(root()); f = f.getParentFile()) {
			path.add(0, f);
		}
		waitUntil(20, () -> list.getCount() > 0);
		// Looks for the deepest path entry already on screen, as when the list is still inside a
		// folder from an earlier browse, and cuts the path to start there. For example, [Work,
		// minutes.docx] with minutes.docx already listed becomes [minutes.docx], so only one tap
		// is made.
		for (int i = path.size() - 1; i > 0; i--) {
			if (position(list, path.get(i)) >= 0) {
				path = path.subList(i, path.size());
			}
		}
		for (final File step : path) {
			// Each folder's contents load after the tap, so every step waits for its entry to
			// appear.
			waitUntil(20, () -> position(list, step) >= 0);
			list.performItemClick(null, position(list, step), 0);
		}
	}

	static int position(AdapterView<?> list, Object item) {
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared with equals against the adapter's objects; the result is -1 if
			// none matches.
			if (item.equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Types the name in the confirm panel and presses Share; returns the picker's result. */
	Intent confirm(Activity picker, String name) {
		((EditText) picker.findViewById(R.id.etSelectedItemToShareDisplayName)).setText(name);
		// Presses Share. The result intent is read from the shadow and is null when the picker
		// rejected the input.
		picker.findViewById(R.id.llConfirmShareSelectedItemButton).performClick();
		return shadowOf(picker).getResultIntent();
	}

	/** The item the send screen is sending, once it has its link; then waits until it is live on the server and in the Sent list. */
	UploadItem waitUntilSent(SelectItemFromFloatingButtonActivity sender) throws Exception {
		// Reads the send screen's private uploadItem field by reflection; the unique id is
		// non-empty once the item has its link.
		final UploadItem upload = ReflectionHelpers.getField(sender, "uploadItem");
		waitUntil(30, () -> upload.getUniqueId().length() > 0);
		waitUntilLive(upload);
		return upload;
	}

	void waitUntilLive(final UploadItem upload) throws Exception {
		// Live means both that the server marks the item "LIVE" and that the app has stored its
		// details locally.
		waitUntil(120, () -> "LIVE".equals(server.items.get(upload.getUniqueId()).status)
				&& BriteLixGlobals.getLiveSharedItemDetails(upload.getUniqueId(), app) != null);
	}

	ReplacementServer.DriveFile driveFileOf(UploadItem upload) {
		// The server item's googleDriveFileId leads to its file in driveFiles.
		return server.driveFiles.get(server.items.get(upload.getUniqueId()).googleDriveFileId);
	}

	/** The file's bytes are on Drive, in the BriteLix folder, under its shared name, open to anyone with the link. */
	void assertOnDrive(UploadItem upload, File file, String title) throws Exception {
		ReplacementServer.DriveFile driveFile = driveFileOf(upload);
		assertArrayEquals(Files.readAllBytes(file.toPath()), driveFile.bytes);
		assertEquals(title, driveFile.title);
		// The file's first parent must be the folder titled "BriteLix", and its first permission
		// must be anyone with the link.
		assertEquals("BriteLix", server.driveFiles.get(driveFile.parents.get(0)).title);
		assertEquals("anyone", driveFile.permissions.get(0).get("type"));
		assertEquals(Boolean.TRUE, driveFile.permissions.get(0).get("withLink"));
	}

	/** A file manager's "share" of the file: the confirm panel, the name typed, then the send screen it opens. */
	SelectItemFromFloatingButtonActivity shareFromFileManager(File file, String name) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		ShareFileFromFileManager share = Robolectric.buildActivity(ShareFileFromFileManager.class, send).setup().get();
		confirm(share, name);
		// The share screen must finish after Share, and the send screen is built from the activity
		// it started.
		assertTrue(share.isFinishing());
		return sendScreen(shadowOf(share).getNextStartedActivity()).get();
	}

	static String sheetTitle(Dialog sheet) {
		return ((TextView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_title)).getText().toString();
	}

	static void idle(long millis) {
		// Advances the main looper's clock by the given time, running whatever falls due.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	ClipboardManager clipboardManager() {
		return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	String clipboard() {
		// Returns the text of the first clip item; this throws if the clipboard has no primary
		// clip.
		return clipboardManager().getPrimaryClip().getItemAt(0).getText().toString();
	}

	Dialog shareSheet() throws Exception {
		// Waits until the latest dialog is showing and holds the bottom-sheet grid, which is when
		// the share sheet is ready.
		waitUntil(10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview) != null);
		return ShadowDialog.getLatestDialog();
	}

	static List<String> entries(Dialog sheet) {
		GridView grid = (GridView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Non-MenuItem cells get "" instead of being skipped, so indices stay equal to grid
			// positions for tap.
			titles.add(grid.getItemAtPosition(i) instanceof MenuItem ? ((MenuItem) grid.getItemAtPosition(i)).getTitle().toString() : "");
		}
		return titles;
	}

	static void tap(Dialog sheet, String entry) {
		GridView grid = (GridView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
		// indexOf gives -1 for an unknown entry, which is then clicked as position -1.
		grid.performItemClick(null, entries(sheet).indexOf(entry), 0);
	}

	static int appPosition(GridView grid, String name) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Grid items are ListAppsFragment.AppInfo; matching is on the exact appName.
			if (((ListAppsFragment.AppInfo) grid.getItemAtPosition(i)).appName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	static List<String> titles(SelectItemActivity picker) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < picker.mSectionsPagerAdapter.getCount(); i++) {
			titles.add(picker.mSectionsPagerAdapter.getPageTitle(i).toString());
		}
		return titles;
	}

	List<String> sentUniqueIds() {
		List<String> ids = new ArrayList<String>();
		// Collects the unique ids of the live items stored on the phone, in the order that call
		// returns them.
		for (SharedItemDetails details : BriteLixGlobals.getLiveSharedItemsAsList(app, true)) {
			ids.add(details.getUniqueId());
		}
		return ids;
	}
}
