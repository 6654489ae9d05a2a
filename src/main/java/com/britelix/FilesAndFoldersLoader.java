/*
 * Walks a storage root depth-first and reports, through a listener, each folder that directly
 * holds at least one file whose extension is in a given list. A start method hands the root to the
 * recursive walker. The walker lists each folder and may reverse the listing. It skips any folder
 * holding a .nomedia entry, descends into non-hidden subfolders, and posts qualifying folders as
 * it finds them, so results arrive one folder at a time on the calling thread. cancelRunning sets
 * a flag that the walker checks on entering each folder; the resulting InterruptedException
 * unwinds the whole recursion to the start method, which reports onCancelled.
 */
package com.britelix;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilesAndFoldersLoader {

    private Context context;

    /**
     * Lowercase extensions without the dot, such as "jpg"; a file name matches when the lowercased
     * text after its last dot is in this list.
     */
    List<String> extensionsToFilter;
    private FileFilter fileFilter;

    private FilesAndFoldersLoaderListener parentListener;
    /**
     * Read at the start of every folder visit. Once it is true, the next folder entered ends the
     * walk. Only the constructor sets it back to false.
     */
    public boolean isCancelled = false;

    public FilesAndFoldersLoader(Context context, final List<String> extensionsToFilter, FilesAndFoldersLoaderListener listener) {
        this.context = context;
        this.fileFilter = fileFilter;
        this.extensionsToFilter = extensionsToFilter;
        this.parentListener = listener;
        isCancelled = false;
    }


    /**
     * Runs the whole walk synchronously on the calling thread. The root folder is keyed "Root"
     * rather than by its path.
     */
    public void startLoadingFilesFromExternalStorage() {
        try {
            getAllFilesInFolder_New(DeviceStorageType.MAIN_STORAGE.getRootFileObject(), "Root");
        } catch (InterruptedException e) {
            log("InterruptedException called startLoadingFilesFromExternalStorage");
            // The exception thrown anywhere in the recursion lands here, so no further folders are
            // posted after this callback.
            parentListener.onCancelled();
        }
    }

    public void startLoadingFilesFromSecondaryStorage() {
        try {
            getAllFilesInFolder_New(DeviceStorageType.EXTERNAL_STORAGE.getRootFileObject(), "Root");
        } catch (InterruptedException e) {
            log("InterruptedException called startLoadingFilesFromSecondaryStorage");
            parentListener.onCancelled();
        }
    }


    /**
     * Takes effect the next time the walker enters a folder; the current folder's loop keeps
     * going, but each subfolder call it makes throws at once.
     */
    public void cancelRunning() {
        if (!isCancelled) {
            isCancelled = true;
        }
    }

    /**
     * Returns the entry it posted, or null when the folder has a .nomedia entry, cannot be listed
     * or has no matching file. The key is folderAbsolutePath as passed in. The value is the whole
     * listing in the chosen order, including subfolder names and non-matching files.
     */
    private MapEntry<String,String[]> getAllFilesInFolder_New(File folder, String folderAbsolutePath) throws InterruptedException {

        if (isCancelled) {
            throw new InterruptedException();
        }

        logToTextFile("getAllFilesInFolder_New : start  " + folderAbsolutePath);

        // list() gives null when the folder cannot be listed; noOfFiles then becomes 0, and the
        // method returns null without posting.
        String files[] = folder.list();
        int noOfFiles = files != null ? files.length : 0;

        logToTextFile("getAllFilesInFolder_New : noOfFiles : " + noOfFiles);

        String orderedFiles[] = new String[noOfFiles];

        String folderPath = folder.getAbsolutePath();
        logToTextFile("getAllFilesInFolder_New : folderPath : " + folderPath);

        // The listing is reversed unless it already looks newest-first
        boolean reOrderArray = true;
        // Only listings longer than ten are tested, which also makes files[0] to files[3] safe to
        // read. The first of those four names with a dot at index 2 or later stands for the start
        // of the listing. For example, with 12 entries, if "img.jpg" at index 0 was modified after
        // the entry at index 11, the listing is kept as is. If none of the four qualifies, the
        // listing is reversed.
        if (noOfFiles > 10) {
            File firstFileInFolder = null;
            if (files[0].lastIndexOf(".") > 1) {
                firstFileInFolder = new File(folderPath + File.separator + files[0]);
            } else if (files[1].lastIndexOf(".") > 1) {
                firstFileInFolder = new File(folderPath + File.separator + files[1]);
            } else if (files[2].lastIndexOf(".") > 1) {
                firstFileInFolder = new File(folderPath + File.separator + files[2]);
            } else if (files[3].lastIndexOf(".") > 1) {
                firstFileInFolder = new File(folderPath + File.separator + files[3]);
            }

            File lastFileInFolder = new File(folderPath + File.separator + files[noOfFiles - 1]);

            if (firstFileInFolder != null && firstFileInFolder.lastModified() > lastFileInFolder.lastModified()) {
                reOrderArray = false;
                log("=========================== " + folderAbsolutePath + " Not re-ordering : " + firstFileInFolder.getName() + ": " + firstFileInFolder.lastModified() + " && " + lastFileInFolder.getName() + ": " + lastFileInFolder.lastModified());
            }
        }

        logToTextFile("getAllFilesInFolder_New : reOrderArray : " + reOrderArray);

        boolean isFirstFileFound = false;

        MapEntry<String, String[]> singleFolderMap = null;
        if (files != null && files.length > 0) {
            int sortedArrayIndex = noOfFiles - 1;

            // Folders containing .nomedia are skipped entirely
            if(reOrderArray) {
                // Fills orderedFiles from the back, so index 0 of the listing lands at noOfFiles -
                // 1. A .nomedia match returns partway through the fill, before any subfolder is
                // visited.
                for (String fileNameUnsorted : files) {
                    orderedFiles[sortedArrayIndex--] = fileNameUnsorted;
                    if (fileNameUnsorted.equalsIgnoreCase(".nomedia")) {
                        return null;
                    }
                }
            }
            else{
                for (String fileNameUnsorted : files) {
                    if (fileNameUnsorted.equalsIgnoreCase(".nomedia")) {
                        return null;
                    }
                }
                orderedFiles = files;
            }

            logToTextFile("getAllFilesInFolder_New : reOrderArray Complete : " + reOrderArray);

            // Subfolders are visited in the chosen order and before this folder is posted, so
            // every descendant's result reaches the listener ahead of its parent's.
            for (String fileName : orderedFiles) {
                String fullPath = folderPath + File.separator + fileName;
                File childFile = new File(fullPath);

                // Subfolders that BriteLixGlobals.isFolderHidden reports as hidden are not visited
                // at all, nor is anything beneath them.
                if (childFile.isDirectory()) {
                    if (!BriteLixGlobals.isFolderHidden(childFile)) {
                        getAllFilesInFolder_New(childFile, childFile.getAbsolutePath());
                    }
                } else if (!isFirstFileFound) {
                    int lastIndexOfDot = fileName.lastIndexOf('.');
                    // "photo.JPG" gives "jpg" and matches when the list holds "jpg"; a name
                    // without a dot never matches.
                    if (lastIndexOfDot != -1 && extensionsToFilter.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()))) {
                        isFirstFileFound = true;
                    }
                }

            }
            logToTextFile("getAllFilesInFolder_New : orderedFiles : " + orderedFiles.length);
            if (!isFirstFileFound) {
                logToTextFile("getAllFilesInFolder_New : isFirstFileFound Not Found Skipping : " + orderedFiles.length);
            }
            else {
                singleFolderMap = new MapEntry<>();
                singleFolderMap.setKey(folderAbsolutePath);
                singleFolderMap.setValue(orderedFiles);

                logToTextFile("getAllFilesInFolder_New : postOnSingleFolderLoadingComplete : " + folderAbsolutePath + " --- " + orderedFiles.length);

                postOnSingleFolderLoadingComplete(singleFolderMap);
            }
        }
        return singleFolderMap;
    }

    /**
     * When called from the walker the guard always passes, since the walker only builds entries
     * from non-empty listings.
     */
    private void postOnSingleFolderLoadingComplete(MapEntry<String, String[]> singleFolderMap) {
        if(singleFolderMap != null && singleFolderMap.getValue().length > 0) {
            parentListener.onSingleFolderLoadingComplete(singleFolderMap);
        }
    }

    /**
     * A static helper separate from the walk: it lists one folder through fileFilter and keeps
     * only the non-directory results, without recursion.
     */
    public static ArrayList<File> getAllFilesInFolder(File folder, FileFilter fileFilter) {

        File[] files = folder.listFiles(fileFilter);
        ArrayList<File> filesInFolder = new ArrayList<>();
        // An unreadable, missing or plain-file folder gives no listing, and so no files.
        if (files == null) {
            return filesInFolder;
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                filesInFolder.add(file);
            }
        }

        return filesInFolder;
    }

    private static void logToTextFile(String logString) {
        BriteLixGlobals.logToTextFile("FilesAndFoldersLoader", logString);
    }

    private void log(String logString) {
        BriteLixGlobals.log(getClass().getSimpleName(), logString);
    }

    /**
     * Callbacks the loader reports to: onSingleFolderLoadingComplete fires once per qualifying
     * folder, and onCancelled fires once when a cancelled walk unwinds.
     */
    public interface FilesAndFoldersLoaderListener {

        void onAllFoldersLoadingComplete(HashMap<String,ArrayList<File>> folderContentsMap);
        void onSingleFolderLoadingComplete(MapEntry<String,String[]> singleFolderContentsMap);
        void onCancelled();
    }
}
