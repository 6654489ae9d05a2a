/*
 * Pins down pure helpers in BriteLixGlobals by feeding them fixed inputs and checking the expected
 * strings. They cover size units, time spans, clock-style durations, file extensions and display
 * names, and whether a file is hidden from the media scanner. Only that last part touches the file
 * system, by creating a folder under the app's files directory.
 */
package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** The formatting and file-name rules that the transfer screens and the download location rest on. */
public class GlobalsRulesTest extends AppTestBase {
	@Test
	public void formatsSizesAndTimes() {
		// 512 bytes stays in bytes, while 1536 bytes is 1.5 × 1024 and shows as 1.5 KB, so sizes
		// step in 1024s and keep a decimal where one is needed.
		assertEquals("512 B", BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(512));
		assertEquals("1.5 KB", BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(1536));
		assertEquals("2 MB", BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInMb(2));
		// 1536 × 1024 × 1024 bytes divided by 1024³ gives 1.5, printed with two decimals as 1.50.
		assertEquals("1.50", BriteLixGlobals.convertBytesToGigaBytesWithFormatting(1536L * 1024 * 1024));
		assertEquals("45 secs", BriteLixGlobals.getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(45));
		// 130 s is 2 min 10 s; 3900 s is 1 h 5 min, shown without a seconds part.
		assertEquals("2 mins 10 secs", BriteLixGlobals.getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(130));
		assertEquals("1 hr 5 mins", BriteLixGlobals.getFormattedTimeDifferenceStringFromTimeDifferenceInSeconds(3900));
		// Durations read m:ss below an hour and h:mm:ss from an hour up: 185 s is 3:05, and 3729 s
		// is 1:02:09.
		assertEquals("3:05", BriteLixGlobals.getFormattedTimeDurationStringForSeconds(185));
		assertEquals("1:02:09", BriteLixGlobals.getFormattedTimeDurationStringForSeconds(3729));
	}

	@Test
	public void fileNameRules() throws Exception {
		// Only the text after the last dot counts as the extension, and a name with no dot gives
		// an empty one.
		assertEquals("gz", BriteLixGlobals.getFileExtension("backup.tar.gz"));
		assertEquals("", BriteLixGlobals.getFileExtension("README"));
		assertEquals("backup.tar", BriteLixGlobals.getFileNameWithoutExtension("backup.tar.gz"));
		assertEquals("a_b_c_.txt", BriteLixGlobals.replaceIllegalCharsInFileName("a/b:c?.txt"));
		// A long name is cut to at most 14 characters and keeps its extension after an ellipsis; a
		// short name comes back unchanged.
		String shortened = BriteLixGlobals.formatFileNameToDisplayInGridView("holiday_pictures_2016.jpg");
		assertTrue(shortened, shortened.length() <= 14 && shortened.endsWith("...jpg"));
		assertEquals("short.jpg", BriteLixGlobals.formatFileName("short.jpg"));

		File folder = new File(app.getFilesDir(), "album");
		File photo = new File(folder, "photo.jpg");
		assertTrue(folder.mkdirs() && photo.createNewFile());
		// A .nomedia file in the folder hides the folder's files from the scanner. A folder whose
		// name starts with a dot counts as hidden even though it was never created.
		assertFalse(BriteLixGlobals.isFileHiddenFromMediaScanner(photo));
		assertTrue(new File(folder, ".nomedia").createNewFile());
		assertTrue(BriteLixGlobals.isFileHiddenFromMediaScanner(photo));
		assertTrue(BriteLixGlobals.isFolderHidden(new File(folder, ".thumbnails")));
	}
}
