/*
 * Robolectric tests that walk each way of sending a file. Paths covered are the main screen's
 * floating button and type chooser, the send screen and the item picker it starts for a result,
 * the file-manager share screen, then the upload, the link on the clipboard and the share sheet.
 * Each test first calls connectDrive from SendTestBase, whose @Before has already cleared
 * preferences and ongoing uploads and installed WhatsApp. Results are checked against the records
 * kept by ReplacementServer (server.items, server.driveFiles) and the app's own Sent list.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.britelix.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs B1-B5: send a file by link, from the screen the user starts on to the bytes on Drive. */
public class SendJobsTest extends SendTestBase {
	@Test
	public void b1_fabChoosesTypeAndOpensSendScreenForIt() throws Exception {
		// This MainActivity is built before the accessibility service and Drive are connected, and
		// its floating button is expected hidden. The second one, built after both, must show it.
		MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, off.findViewById(R.id.fabMain).getVisibility());
		Robolectric.setupService(BriteLixAccessibilityService.class).onServiceConnected();
		connectDrive();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.fabMain).getVisibility());
		main.findViewById(R.id.fabMain).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.flItemTypeChooserRoot).getVisibility());
		GridView types = (GridView) main.findViewById(R.id.gvItemTypes);
		// position returns -1 when no grid item equals the value, so ALL and APK are expected to
		// be left out of the chooser.
		assertEquals(-1, position(types, ItemType.ALL));
		assertEquals(-1, position(types, ItemType.APK));
		// Drops activities started during setup so the next getNextStartedActivity is the one the
		// grid click starts.
		shadowOf(app).clearNextStartedActivities();
		types.performItemClick(null, position(types, ItemType.VIDEO), 0);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(SelectItemFromFloatingButtonActivity.class.getName(), send.getComponent().getClassName());
		// openPicker builds the picker from the intent the send screen started for a result, so
		// the chosen type must reach it as the "Video" extra and yield a videos tab first.
		SelectItemActivity picker = openPicker(sendScreen(send).get());
		assertEquals("Video", picker.getIntent().getStringExtra("ITEM_TYPE"));
		assertEquals("VIDEOS", picker.mSectionsPagerAdapter.getPageTitle(0));
	}

	@Test
	public void b2_appsAndFileTypeTabsOfferWhatIsOnThePhone() throws Exception {
		// install points the package's sourceDir at this file, so picking "Notes" must resolve to
		// these same bytes.
		File apk = file("apps/notes.apk", 5000);
		install("com.example.notes", "Notes", "2.1", apk);
		file("Office/budget.xlsx", 100);
		// Private holds a zero-byte .nomedia file and .trash is a dot-folder; the assertions below
		// expect neither in the folder list, while Office is expected.
		file("Private/.nomedia", 0);
		file("Private/salaries.xlsx", 100);
		file(".trash/old.xlsx", 100);
		connectDrive();
		final SelectItemActivity apps = openPicker(sendScreen(sendIntent("Application")).get());
		assertEquals(Arrays.asList("APPS", "APKS"), titles(apps));
		final GridView grid = (GridView) apps.findViewById(R.id.gvInstalledApps);
		// The apps grid fills in the background, so the test polls until "Notes" appears before
		// clicking it.
		waitUntil(20, () -> appPosition(grid, "Notes") >= 0);
		grid.performItemClick(null, appPosition(grid, "Notes"), 0);
		assertEquals(View.VISIBLE, apps.findViewById(R.id.llConfirmShareContainer).getVisibility());
		// The result intent carries only a key; the selected item itself is fetched from
		// BriteLixGlobals. Its display name gets ".apk" appended, giving "Notes (2.1).apk".
		SelectedItemInfo app = BriteLixGlobals.getSelectedItem(confirm(apps, "Notes (2.1)").getStringExtra("selectedItemInfoKey"));
		assertEquals(apk, app.selectedFile);
		assertEquals("Notes (2.1).apk", app.getDisplayFileName());

		final SelectItemActivity documents = openPicker(sendScreen(sendIntent("Document")).get());
		final ListItemTypeFragment fragment = (ListItemTypeFragment) documents.mSectionsPagerAdapter.firstFragment;
		final RecyclerView folders = (RecyclerView) documents.findViewById(R.id.rvItemTypeFolders);
		// Waits for the scan flag and for every adapter item to be bound as a child, so the loop
		// below sees all folders rather than a partial list.
		waitUntil(30, () -> fragment.isLoadingFilesAndFoldersFinished && folders.getChildCount() == folders.getAdapter().getItemCount());
		List<String> names = new ArrayList<String>();
		View office = null;
		for (int i = 0; i < folders.getChildCount(); i++) {
			names.add(((TextView) folders.getChildAt(i).findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText().toString());
			// Keeps the row whose name is "Office"; if none matches, office stays null and the
			// later findViewById fails.
			office = names.get(i).equals("Office") ? folders.getChildAt(i) : office;
		}
		assertTrue(names.toString(), names.contains("Office"));
		assertFalse(names.contains("Private"));
		assertFalse(names.contains(".trash"));
		// Each folder row holds its own nested list of top items, which loads separately.
		final RecyclerView top = (RecyclerView) office.findViewById(R.id.rvTopItemsInFolder);
		waitUntil(10, () -> top.getChildCount() > 0);
		top.getChildAt(0).findViewById(R.id.imgItemTypeFolderTopItemListItemIcon).performClick();
		assertEquals("Document/xlsx", ((TextView) documents.findViewById(R.id.tvSelectedItemToShareItemTypeName)).getText().toString());
		assertEquals(new File(root(), "Office/budget.xlsx"), BriteLixGlobals.getSelectedItem(confirm(documents, "budget").getStringExtra("selectedItemInfoKey")).selectedFile);
		// a camera-style name with an upper-case extension is offered too
		file("Scans/SCAN_0001.DOCX", 100);
		final ListItemTypeFragment again = (ListItemTypeFragment) openPicker(sendScreen(sendIntent("Document")).get()).mSectionsPagerAdapter.firstFragment;
		waitUntil(30, () -> again.isLoadingFilesAndFoldersFinished);
		// The finished scan is saved in shared preferences under the fragment's filter string; the
		// default "" makes contains false if nothing was saved. "/Scans" showing up means the
		// upper-case .DOCX file was counted.
		assertTrue(BriteLixGlobals.getStringFromSharedPreferences(this.app, again.toUniqueFilterString(), "").contains("/Scans"));
	}

	@Test
	public void b3_sendsPickedFileToDriveWithTheServersLink() throws Exception {
		// 200 KiB (204,800 bytes).
		File file = file("Work/notes.docx", 200 * 1024);
		connectDrive();
		// A null item type gives the picker no type filter.
		SelectItemFromFloatingButtonActivity sender = sendScreen(sendIntent(null)).get();
		SelectItemActivity picker = openPicker(sender);
		browseTo(picker, file);
		Intent picked = confirm(picker, "notes for you");
		// Feeds the picker's result back to the send screen under the request that openPicker
		// recorded, as the system would on return.
		shadowOf(sender).receiveResult(pickRequest, Activity.RESULT_OK, picked);
		UploadItem upload = waitUntilSent(sender);
		ReplacementServer.Item item = server.items.get(upload.getUniqueId());
		assertEquals(item.sharingUrl, upload.getSharingUrl());
		// The clipboard text must end with a newline and then the server's link, and must name the
		// file by its new display name plus the original extension.
		assertTrue(clipboard().endsWith("\n" + item.sharingUrl));
		assertTrue(clipboard().contains("notes for you.docx"));
		assertEquals("Share notes for you.docx", sheetTitle(shareSheet()));
		assertOnDrive(upload, file, "notes for you.docx");
		assertTrue(item.googleDriveDownloadLink.contains("id=" + item.googleDriveFileId));
		// The Sent list holds exactly this one item, and the ongoing-uploads map is empty once it
		// is done.
		assertEquals(Arrays.asList(upload.getUniqueId()), sentUniqueIds());
		assertTrue(BriteLixGlobals.onGoingUploads.isEmpty());
	}

	@Test
	public void b4_fileManagerShareSendsTheStreamedFile() throws Exception {
		File file = file("Download/slides.pptx", 150 * 1024);
		connectDrive();
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// Checks that the manifest routes a generic ACTION_SEND with a file stream to
		// ShareFileFromFileManager.
		assertEquals(ShareFileFromFileManager.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		ShareFileFromFileManager share = Robolectric.buildActivity(ShareFileFromFileManager.class, send).setup().get();
		assertEquals(View.VISIBLE, share.findViewById(R.id.llConfirmShareContainer).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.imgLocalPreviewCustomIcon).getVisibility());
		assertEquals("Document/pptx", ((TextView) share.findViewById(R.id.tvSelectedItemToShareItemTypeName)).getText().toString());
		// The name field starts as the file name without its extension.
		assertEquals("slides", ((TextView) share.findViewById(R.id.etSelectedItemToShareDisplayName)).getText().toString());
		confirm(share, "talk");
		// The share screen starts the send screen; it is built here from that intent so the upload
		// runs.
		UploadItem upload = waitUntilSent(sendScreen(shadowOf(share).getNextStartedActivity()).get());
		// The typed name "talk" replaces the base name, while the extension stays: "talk.pptx".
		assertOnDrive(upload, file, "talk.pptx");
		assertEquals("Share talk.pptx", sheetTitle(shareSheet()));
		assertEquals(Arrays.asList(upload.getUniqueId()), sentUniqueIds());
		// no stream in the intent: nothing to show, the screen just closes
		ShareFileFromFileManager empty = Robolectric.buildActivity(ShareFileFromFileManager.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
		// With no EXTRA_STREAM the screen finishes at once and starts nothing.
		assertTrue(empty.isFinishing());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void b5_shareSheetOffersInstalledMessengersCopyLinkAndOtherApps() throws Exception {
		File file = file("Work/memo.docx", 5000);
		connectDrive();
		// Counted so the last assertion can show that three shares of one unchanged file make a
		// single server item.
		int itemsBefore = server.items.size();
		SelectItemFromFloatingButtonActivity sender = shareFromFileManager(file, "memo");
		UploadItem upload = waitUntilSent(sender);
		String link = server.items.get(upload.getUniqueId()).sharingUrl;
		Dialog sheet = shareSheet();
		List<String> entries = new ArrayList<String>(entries(sheet));
		// entries() gives "" for grid cells that are not MenuItems; those are removed so only
		// titled entries are compared.
		entries.removeAll(Arrays.asList(""));
		// WhatsApp is the one messenger freshPhone installs, so it is the only messenger entry.
		assertEquals(Arrays.asList("WhatsApp", "Copy Link", "Show Other Apps"), entries);
		tap(sheet, "WhatsApp");
		// Tapping WhatsApp sends ACTION_SEND aimed at package com.whatsapp, carrying the item's
		// message text that ends with the link.
		Intent whatsApp = shadowOf(sender).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
		assertEquals("com.whatsapp", whatsApp.getPackage());
		assertEquals(upload.getSharingMessageWithUrl(), whatsApp.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		// Advances the main looper by 1000 ms so the send screen's posted finish runs.
		idle(1000);
		assertTrue(sender.isFinishing());
		// the same file again: its live item's sheet
		sender = shareFromFileManager(file, "memo");
		idle(1000);
		// Blanks the clipboard so the next checks see only what "Copy Link" writes.
		BriteLixGlobals.setClipboardData(app, "");
		tap(shareSheet(), "Copy Link");
		// The copied text starts with the docx symbol, then " memo.docx (", and ends with a
		// newline and the link.
		assertTrue(clipboard().startsWith(ItemType.getUtf8SymbolForFileExtension("docx") + " memo.docx ("));
		assertTrue(clipboard().endsWith("\n" + link));
		sender = shareFromFileManager(file, "memo");
		idle(1000);
		tap(shareSheet(), "Show Other Apps");
		Intent chooser = shadowOf(sender).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose text equals what is on the clipboard.
		assertEquals(clipboard(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, server.items.size() - itemsBefore);
	}
}
