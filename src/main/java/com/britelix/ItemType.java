/*
 * Sorts files into categories by extension and supplies, for each category, display names, icons
 * loaded from assets, integer codes and file filters built from its extension list. fromExtension
 * scans every constant's extension list, and most filters here test the lowercased text after the
 * last dot against such a list, so getRelevantFileExtensions is the one table that ties
 * classification and filtering together. All lowercasing uses BriteLixGlobals.getEnglishLocale
 * rather than the device locale. Icon asset paths are built from toString, so changing a display
 * string also changes which image is loaded.
 */
package com.britelix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ItemType {

    ALL,APPLICATION, APK, ARCHIVE, DOCUMENT, EBOOK, IMAGE, MUSIC, VIDEO,STORAGE;

    /**
     * Per-constant icon cache. Because enum constants are shared, the Context that loads it first
     * supplies the image for all later callers.
     */
    private Drawable drawable = null;

    /**
     * Accepts any letter case, and "File" maps to STORAGE. An unmatched string is reported to
     * ExceptionManager and null is returned, so callers must handle null.
     */
    public static ItemType fromString(String itemTypeString) {

        ItemType itemType = null;

        String itemTypeStringLower = itemTypeString.toLowerCase(BriteLixGlobals.getEnglishLocale());
        switch (itemTypeStringLower) {
            case "application":
                itemType = APPLICATION;
                break;
            case "apk":
                itemType = APK;
                break;
            case "archive":
                itemType = ARCHIVE;
                break;
            case "document":
                itemType = DOCUMENT;
                break;
            case "ebook":
                itemType = EBOOK;
                break;
            case "image":
                itemType = IMAGE;
                break;
            case "music":
                itemType = MUSIC;
                break;
            case "video":
                itemType = VIDEO;
                break;
            case "file":
                itemType = STORAGE;
                break;
            case "all":
                itemType = ALL;
                break;
            default:
                ExceptionManager.processCaughtException(null, new Exception("Unexpected ItemType fromString : " + itemTypeStringLower + " - "), "ItemType not matched");

        }

        return itemType;
    }

    /**
     * Scans the constants in declaration order and keeps the last match, so an extension listed
     * under two types goes to the later one. "apk" is listed under both APPLICATION and APK, so
     * APK wins and is then mapped back to APPLICATION. An unlisted extension such as "xyz" gives
     * STORAGE. ALL and STORAGE never match, since their lists are empty.
     */
    public static ItemType fromExtension(String extension) {

        ItemType ret = STORAGE;
        for (ItemType myType: ItemType.values()) {
            if(myType.getRelevantFileExtensions().contains(extension.toLowerCase(BriteLixGlobals.getEnglishLocale()))){
                ret = myType;
            }
        }
        if(ret == APK) {
            ret = APPLICATION;
        }

        return ret;
    }

    /**
     * A shorter label for display; only APPLICATION and STORAGE differ from toString, becoming
     * "App" and "File".
     */
    public String getFriendlyName(){

        String friendlyName;
        switch (this){
            case APPLICATION:
                friendlyName = "App";
                break;
            case STORAGE:
                friendlyName = "File";
                break;
            default:
                friendlyName = this.toString();
                break;
        }

        return friendlyName;
    }

    @Override
    public String toString() {

        String enumStringValue = "";

        switch (this){
            case APPLICATION:
                enumStringValue = "Application";
                break;
            case STORAGE:
                enumStringValue = "File";
                break;
            case ARCHIVE:
                enumStringValue = "Archive";
                break;
            case VIDEO:
                enumStringValue = "Video";
                break;
            case APK:
                enumStringValue = "Apk";
                break;
            case EBOOK:
                enumStringValue = "Ebook";
                break;
            case IMAGE:
                enumStringValue = "Image";
                break;
            case MUSIC:
                enumStringValue = "Music";
                break;
            case DOCUMENT:
                enumStringValue = "Document";
                break;
            case ALL:
                enumStringValue = "All";
                break;
            default:
                BriteLixGlobals.log("Must check to String not implemented");
                enumStringValue = this.name();

        }

        return enumStringValue;
    }

    /**
     * Returns a short display symbol for an extension and never returns null. Image and audio
     * extensions are picked out first, including some that no type lists, such as "svg" or "wav".
     * Everything else goes through fromExtension, and unknown extensions get the default symbol.
     */
    public static String getUtf8SymbolForFileExtension(String fileExtension){

        String ret = null;
        switch (fileExtension.toLowerCase(BriteLixGlobals.getEnglishLocale())) {
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
            case "bmp":
            case "svg":
            case "psd":
            case "ai":
            case "tiff":
            case "ico":
            case "gif":
                ret = "\uD83C\uDF04";
                break;
            case "mp3":
            case "wav":
                ret = "\uD83C\uDFB5";
                break;
            case "wma":
            case "aac":
            case "ogg":
            case "amr":
                ret = "\uD83C\uDFA4";
                break;
        }

        if(ret == null){
            ItemType type = ItemType.fromExtension(fileExtension.toLowerCase(BriteLixGlobals.getEnglishLocale()));
            // For "apk", fromExtension returns APPLICATION, which shares its branch with APK.
            switch (type){
                case VIDEO:
                    ret = "\uD83C\uDFAC";
                    break;
                case ARCHIVE:
                    ret = "\uD83D\uDCE6";
                    break;
                case DOCUMENT:
                    ret = "\uD83D\uDCC4";
                    break;
                case APK:
                case APPLICATION:
                    ret = "\uD83D\uDCF1";
                    break;
                case EBOOK:
                    ret = "\uD83D\uDCD5";
                    break;
                default:
                    ret = "\uD83D\uDCD1";
            }
        }
        return ret;
    }

    /**
     * Loads the icon lazily and caches it. On IOException the cache stays null, so the next call
     * tries the asset again.
     */
    public Drawable getDefaultIconDrawable(Context context){
        if(drawable == null) {
            String iconFilePath = "item_types/" + this.toString().toLowerCase(BriteLixGlobals.getEnglishLocale()) + ".png";
            AssetManager assetManager = context.getAssets();
            InputStream iconInputStream;
            try {
                // A missing asset makes open throw IOException; the catch logs it and the method
                // returns null.
                iconInputStream = assetManager.open(iconFilePath);
                // load image as Drawable
                drawable = Drawable.createFromStream(iconInputStream, null);
                iconInputStream.close();
                BriteLixGlobals.log("Getting for " + this);
            } catch (IOException exp) {
                BriteLixGlobals.log("getDefaultIconDrawable", iconFilePath, exp.toString());
                exp.printStackTrace();
                drawable = null;
            }
        }

        return drawable;
    }

    /**
     * Loads from the group icons folder without caching, so each call reads and decodes the asset
     * again; returns null on any IOException.
     */
    public Drawable getGroupIconDrawable(Context context){
        String iconFilePath = "item_types_group_icons/" + this.toString().toLowerCase(BriteLixGlobals.getEnglishLocale()) + ".png";
        AssetManager assetManager = context.getAssets();
        InputStream iconInputStream;
        Drawable drawable = null;
        try {
            iconInputStream = assetManager.open(iconFilePath);
            // load image as Drawable
            drawable = Drawable.createFromStream(iconInputStream, null);
            iconInputStream.close();
        } catch (IOException e) {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Builds a fresh list on each call. The Arrays.asList lists are fixed-size, so callers cannot
     * add to them. APK and APPLICATION share one list, while ALL and STORAGE get an empty list, so
     * filters built from them accept no files.
     */
    public List<String> getRelevantFileExtensions(){

        List<String> relevantFileExtensions;

        switch (this){
            case APK:
            case APPLICATION:
                relevantFileExtensions = Arrays.asList("apk");
                break;
            case ARCHIVE:
                relevantFileExtensions = Arrays.asList("rar","zip","bak","jar","tar","gzip","gz","iso","7z");
                break;
            case DOCUMENT:
                relevantFileExtensions = Arrays.asList("docx","doc","xlsx","xls","pptx","ppt","wps","wks","csv");
                break;
            case EBOOK:
                relevantFileExtensions = Arrays.asList("pdf","mobi","epub","ibooks","pdf","txt");
                break;
            case IMAGE:
                relevantFileExtensions = Arrays.asList("jpg","png","jpeg","bmp","gif","webp");
                break;
            case VIDEO:
                relevantFileExtensions = Arrays.asList("mp4","mkv","avi","mpg","mov","flv","3gp");
                break;
            case MUSIC:
                relevantFileExtensions = Arrays.asList("mp3");
                break;
            default:
                relevantFileExtensions = new ArrayList<String>(){};
                break;
        }
        return relevantFileExtensions;
    }

    /**
     * The switch has only a default branch, so every constant gets the same kind of filter.
     * Directories always pass, so the caller can still descend into them. The extension is taken
     * after the last dot of the whole path: "/a.b/readme" yields "b/readme" and is rejected, and a
     * path with no dot at all is rejected.
     */
    public FileFilter getFileFilter() {
       switch(this) {
            default:
            final List<String> extensions = getRelevantFileExtensions();
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    boolean accept = false;
                    String fileName = file.getPath();
                    if(file.isDirectory()){
                        accept = true;
                    }
                    else {
                        int i = fileName.lastIndexOf('.');
                        if (i != -1) {
                            accept = extensions.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()));
                        }
                    }
                    return accept;
                }
            };
            return fileFilter;
        }
    }

    /**
     * Uses the same extension test as getFileFilter but rejects directories, leaving only the
     * matching files of one folder.
     */
    public FileFilter getFileFilterWithoutDirectory() {
        switch(this) {
            default:
                final List<String> extensions = getRelevantFileExtensions();
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        boolean accept = false;
                        String fileName = file.getPath();
                        if(!file.isDirectory()){
                            int i = fileName.lastIndexOf('.');
                            if (i != -1) {
                                accept = extensions.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()));
                            }
                        }
                        return accept;
                    }
                };
                return fileFilter;
        }
    }

    /**
     * Each returned filter keeps its own isFirstFileFound. Reused on another folder after
     * accepting a file, it still passes that folder's directories but none of its files, so one
     * instance serves a single listing.
     */
    public FilenameFilter getFileNameFilterForFirstFileAndDirectories() {
        switch(this) {
            default:
                final List<String> extensions = getRelevantFileExtensions();
                FilenameFilter fileFilter = new FilenameFilter() {
                    boolean isFirstFileFound = false;

                    // Accepts all directories but only the first file with a matching extension
                    @Override
                    public boolean accept(File dir, String name) {
                        boolean accept = false;
                        String fileName = name;
                        // Builds a File only to test isDirectory, because FilenameFilter passes
                        // just the parent folder and the name.
                        File file = new File(dir,name);
                        if(!file.isDirectory()){
                            if(isFirstFileFound)
                                accept = false;
                            else if (fileName.lastIndexOf('.')  == -1) {
                                accept = false;
                            }
                            else if(!extensions.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()))){
                                accept = false;
                            }
                            else{
                                isFirstFileFound = true;
                                accept = true;
                            }
                        }
                        else{
                            accept = true;
                        }
                        return accept;
                    }
                };
                return fileFilter;
        }
    }

    /**
     * A static form of getFileFilter for any list, with no dot check. Without a dot, lastIndexOf
     * gives -1 and substring(0) is the whole lowercased path, so "/sdcard/readme" passes only if
     * the list contains that exact path.
     */
    public static FileFilter getFileFilterForExtensions(final List<String> extensions) {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    boolean accept = false;
                    String fileName = file.getPath();
                    if(file.isDirectory()){
                        accept = true;
                    }
                    else {
                            accept = extensions.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()));
                    }
                    return accept;
                }
            };
            return fileFilter;
    }

    /**
     * Tests only the name, not whether it is a directory, so a folder named "backup.zip" passes
     * when "zip" is listed. Names without a dot are rejected up front.
     */
    public static FilenameFilter getFileNameFilterForExtensions(final List<String> extensions) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if(!filename.contains(".")){
                    return false;
                }
                else {
                    return extensions.contains(filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()));
                }
            }
        };
        return filenameFilter;
    }

    /**
     * Accepts directories only, for listing the subfolders of a folder.
     */
    public static FileFilter getFileFilterForFolders() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {

                boolean accept = false;
                String fileName = file.getPath();

                if(file.isDirectory()){
                    accept = true;
                }

                return accept;
            }
        };
        return fileFilter;
    }

    /**
     * The integer code for each type. APPLICATION and APK share 101. ALL has no case, so it is
     * logged and gets 125, the same code as STORAGE.
     */
    public int getIntegerValue() {

        int intValue = 125;
        switch (this){
            case APPLICATION:
            case APK:
                intValue = 101;
                break;
            case ARCHIVE:
                intValue = 102;
                break;
            case DOCUMENT:
                intValue = 103;
                break;
            case EBOOK:
                intValue = 104;
                break;
            case MUSIC:
                intValue = 105;
                break;
            case IMAGE:
                intValue = 106;
                break;
            case VIDEO:
                intValue = 107;
                break;
            case STORAGE:
                intValue = 125;
                break;
            default:
                    BriteLixGlobals.log("Must check getIntegerValue not implemented");
                    intValue = 125;

        }

        return intValue;
    }

    /**
     * The inverse of getIntegerValue, but lossy: 101 always gives APPLICATION and 125 gives
     * STORAGE, so APK and ALL do not round-trip. Any unknown number is logged and also gives
     * STORAGE.
     */
    public static ItemType fromInteger(int viewType) {

        ItemType itemType;
        switch (viewType){
            case 101:
                itemType = APPLICATION;
                break;
            case 102:
                itemType = ARCHIVE;
                break;
            case 103:
                itemType = DOCUMENT;
                break;
            case 104:
                itemType = EBOOK;
                break;
            case 105:
                itemType = MUSIC;
                break;
            case 106:
                itemType = IMAGE;
                break;
            case 107:
                itemType = VIDEO;
                break;
            case 125:
                itemType = STORAGE;
                break;
            default:
                BriteLixGlobals.log("Must check getIntegerValue not implemented");
                itemType = STORAGE;

        }

        return itemType;
    }
}
