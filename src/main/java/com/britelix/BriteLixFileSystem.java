/*
 * Works out where the app keeps its files: a BriteLix folder on the default storage root with one
 * subfolder per item type, plus a cache folder for thumbnails of local files and shared items. The
 * paths are held in static fields shared by every method, so initialize or initializePathVariables
 * must run before any path field, the fallback cache or getTargetDirectoryForItemType is used,
 * since the fields stay null until then. For each kind of thumbnail, the save, load and exists
 * methods build the same cache file name from the item, so a bitmap saved once is found by later
 * lookups.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BriteLixFileSystem
{

    /**
     * Preference key for the done flag; giving it a new value makes every install look
     * uninitialized, so the folders are created again on the next start.
     */
    public static final String FILE_SYSTEM_INITIALIZED = "FILE_SYSTEM_INITIALIZED_12";

    /**
     * These paths are reassigned on every initialize call and read by all other methods without
     * synchronization.
     */
    public static String LOG_FILE;
    public static String ROOT_DIRECTORY;
    public static String APK_DIRECTORY;
    public static String ARCHIVE_DIRECTORY;
    public static String DOCUMENT_DIRECTORY;
    public static String EBOOK_DIRECTORY;
    public static String IMAGE_DIRECTORY;
    public static String MUSIC_DIRECTORY;
    public static String VIDEO_DIRECTORY;
    public static String OTHER_DIRECTORY;
    /**
     * Used by both cache getters when there is no external cache, so in that case file and
     * shared-item thumbnails share this one folder.
     */
    public static String CACHE_DIRECTORY_FOR_FALL_BACK;
    
    /**
     * Paths are recomputed on every call, because the default storage root can change between
     * starts; folders are created only while the preference flag is unset.
     */
    public static void initialize(Context context)
    {
        initializePathVariables(context);

        // The flag is saved even when some mkdir calls return false, because
        // createRequiredDirectories only reports a failure when an exception is thrown; after
        // such a failure the directories are tried again on the next start.
        if(!BriteLixGlobals.getBooleanFromSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false))
        {
            try
            {
                if(createRequiredDirectories())
                    BriteLixGlobals.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);
            }
            catch(Exception exp)
            {
                // The flag stays unsaved here, so creation is tried again on the next start.
                ExceptionManager.processCaughtException(context, exp, "BriteLixFileSystem initialize ");
            }
        }
    }

    
    public static void initializePathVariables(Context context)
    {
        // Every other path is derived from this root, so for example a storage root of
        // /storage/emulated/0 gives /storage/emulated/0/BriteLix/IMAGE for images.
        ROOT_DIRECTORY = DeviceStorageType.getDefaultStorageType(context).getRootFileObject()
                .getAbsolutePath() + File.separator + "BriteLix";

        // Folder names come from the string form of each ItemType constant, so renaming a constant
        // moves its folder.
        APK_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.APK;
        ARCHIVE_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.ARCHIVE;
        DOCUMENT_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.DOCUMENT;
        EBOOK_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.EBOOK;
        IMAGE_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.IMAGE;
        MUSIC_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.MUSIC;
        VIDEO_DIRECTORY = ROOT_DIRECTORY + File.separator + ItemType.VIDEO;
        // The dot prefix makes the fallback cache a hidden folder on Unix-like file systems.
        OTHER_DIRECTORY = ROOT_DIRECTORY + File.separator + "OTHER";
        CACHE_DIRECTORY_FOR_FALL_BACK = ROOT_DIRECTORY + File.separator + ".CACHE";

        LOG_FILE = ROOT_DIRECTORY + File.separator + "log.txt";
    }
    
    /**
     * The external cache's "files" subfolder is used when that cache is present; otherwise the
     * shared fallback under the root is used. The File is returned even if mkdirs fails.
     */
    public static File getCacheDirectoryForFiles(Context context)
    {
        File cacheDirectory = null;
        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir != null && externalCacheDir.exists())
        {
            cacheDirectory = new File(externalCacheDir.getAbsolutePath() + File.separator + "files");
            // mkdirs just returns false when the folder already exists, so no exists check is
            // needed.
            cacheDirectory.mkdirs();
        }
        else
        {
            // Needs initializePathVariables to have run; with a null path, the File constructor
            // throws NullPointerException.
            cacheDirectory = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
            if(!cacheDirectory.exists())
                cacheDirectory.mkdirs();
        }
        
        return cacheDirectory;
    }
    
    /**
     * Same as getCacheDirectoryForFiles, but with a "sharedItems" subfolder, so shared-item
     * thumbnails stay apart from file thumbnails while the external cache is present.
     */
    public static File getCacheDirectoryForSharedItems(Context context)
    {
        File cacheDirectory = null;
        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir != null && externalCacheDir.exists())
        {
            cacheDirectory = new File(externalCacheDir.getAbsolutePath() + File.separator + "sharedItems");
            cacheDirectory.mkdirs();
        }
        else
        {
            cacheDirectory = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
            if(!cacheDirectory.exists())
                cacheDirectory.mkdirs();
        }
        
        return cacheDirectory;
    }

    
    public static String getSdCardDirectoryPath()
    {
        String sdCardPath = null;
        
        // SECONDARY_STORAGE holds a colon-separated list; the first entry that is a directory
        // wins. For example, "/storage/sdcard1:/storage/usb" gives /storage/sdcard1 if that folder
        // exists.
        String value = System.getenv("SECONDARY_STORAGE");
        if(!TextUtils.isEmpty(value))
        {
            for(String s: value.split(":"))
            {
                File file = new File(s);
                if(file.isDirectory())
                {
                    sdCardPath = file.getAbsolutePath();
                    break;
                }
            }
        }

        // Both fixed paths are tested in turn, so when both exist the later one,
        // /storage/sdcard1/, wins.
        if(sdCardPath == null)
        {

            if(new File("/storage/extSdCard/").exists())
                sdCardPath = "/storage/extSdCard/";
            if(new File("/storage/sdcard1/").exists())
                sdCardPath = "/storage/sdcard1/";
        }
        
        if(sdCardPath != null)
        {
            File sdCardPathDir = new File(sdCardPath);
            // Null is returned unless the chosen folder can be read; File drops the trailing
            // slash, so the result has none.
            if(sdCardPathDir.canRead())
            {
                return sdCardPathDir.getAbsolutePath();
            }
        }
        
        return null;
    }

    
    /**
     * Does nothing and returns true when the root already exists, so subfolders missing under an
     * existing root are not created here.
     */
    public static boolean createRequiredDirectories()
    {
        boolean successFlag = true;

        File rootDirectoryObject = new File(ROOT_DIRECTORY);
        
        if(!rootDirectoryObject.exists())
        {
            try
            {
                // Building this string is what creates the root: its parts run left to right
                // (exists before, mkdir result, exists after), so removing the log call would stop
                // the root being made. mkdir creates only the last level, so the storage root must
                // already exist.
                log("ROOT_DIRECTORY  (" + ROOT_DIRECTORY + " == " + rootDirectoryObject.exists() + ") :  - " 
                        + rootDirectoryObject.mkdir() + " --" + rootDirectoryObject.exists());

                // Each mkdir result is ignored; only an exception sets successFlag to false.
                new File(APK_DIRECTORY).mkdir();
                new File(ARCHIVE_DIRECTORY).mkdir();
                new File(DOCUMENT_DIRECTORY).mkdir();
                new File(EBOOK_DIRECTORY).mkdir();
                new File(IMAGE_DIRECTORY).mkdir();
                new File(MUSIC_DIRECTORY).mkdir();
                new File(VIDEO_DIRECTORY).mkdir();
                new File(OTHER_DIRECTORY).mkdir();
            }
            catch (Exception ioExp)
            {
                // No Context is available here, so null is passed on.
                ExceptionManager.processCaughtException(null, ioExp, "BriteLixFileSystem createRequiredDirectories ");
                successFlag = false;
            }
        }
        
        return successFlag;
    }

    
    public static String getTargetDirectoryForItemType(ItemType itemType, boolean createDirectoryIfDoesntExist)
    {
        String filePath = null;
        
        // A null itemType throws NullPointerException from the switch.
        switch (itemType)
        {
            case ARCHIVE:
                filePath = ARCHIVE_DIRECTORY;
                break;

            case DOCUMENT:
                filePath = DOCUMENT_DIRECTORY;
                break;

            case EBOOK:
                filePath = EBOOK_DIRECTORY;
                break;

            case IMAGE:
                filePath = IMAGE_DIRECTORY;
                break;

            case MUSIC:
                filePath = MUSIC_DIRECTORY;
                break;

            case VIDEO:
                filePath = VIDEO_DIRECTORY;
                break;

            // APK and APPLICATION share the APK folder; any ItemType not listed falls to OTHER.
            case APK:
            case APPLICATION:
                filePath = APK_DIRECTORY;
                break;

            default:
                filePath = OTHER_DIRECTORY;
                break;
        }

        if(createDirectoryIfDoesntExist)
        {
            File file = new File(filePath);
            if(!file.exists())
            {
                // The mkdirs call inside the log string does the creating, including any missing
                // parent such as the root; its result is only logged, and the path is returned
                // either way.
                log("========= Creating directory since doesn't exist (" + filePath + " -- " + file.mkdirs() + ") =========");
            }
        }
        
        return filePath;
    }

    
    public static void log(String data)
    {
        BriteLixGlobals.log("BriteLixFileSystem", data);
    }

    
    public static boolean saveFileThumbnailToCache(Context context, File referenceFile, Bitmap bitmap)
    {
        try
        {
            // Local-file thumbnails are written at quality 50; shared-item thumbnails use 100.
            int compressQuality = 50;
            File dirObject = BriteLixFileSystem.getCacheDirectoryForFiles(context);
            
            // The cache name comes from getCacheIdOfFile. For example, a 2048-byte png named photo
            // in a folder DCIM gives png_photo_2048_DCIM.jpg, if the name helper drops the
            // extension.
            String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfFile(referenceFile);
            
            writeThumbnail(destinationFilePath, BriteLixGlobals.getFileExtension(referenceFile), bitmap, compressQuality);
            
            return true;
        }
        catch (Error e)
        {
            // Errors such as OutOfMemoryError are caught along with exceptions; both give false.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return false;
    }


    /**
     * Returns null when no cached file exists, when decoding fails, or when anything is thrown,
     * because all exceptions and errors are swallowed.
     */
    public static Bitmap getThumbnailOfFileFromCache(Context context, File referenceFile)
    {
        Bitmap bitmap = null;
        
        try
        {
            File dirObject = BriteLixFileSystem.getCacheDirectoryForFiles(context);

            String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfFile(referenceFile);
            File file = new File(destinationFilePath);

            if(file.exists())
                bitmap = BitmapFactory.decodeFile(destinationFilePath);
        }
        catch (Exception | Error ee)
        {
        }
        
        return bitmap;
    }
    
    
    public static boolean doesThumbnailExistInCacheForFile(Context context, File referenceFile)
    {
        // Unlike the load method this one has no try block, so exceptions reach the caller;
        // getting the cache folder may also create it.
        File dirObject = BriteLixFileSystem.getCacheDirectoryForFiles(context);
        
        String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfFile(referenceFile);
        File file = new File(destinationFilePath);

        return(file.exists());
    }
    
    
    // mp3 thumbnails are keyed by name and parent folder only; other files also include the file size
    private static String getCacheIdOfFile(File referenceFile)
    {
        // A bare name such as "a.png" has no parent, which gives the _nullParent suffix.
        File parentFile = referenceFile.getParentFile();
        String fileExtension = BriteLixGlobals.getFileExtension(referenceFile);
        String fileNameWithoutExtension = BriteLixGlobals.getFileNameWithoutExtension(referenceFile.getName());
        
        // Because the size is in the key, a non-mp3 file whose size changes gets a new name and
        // misses its old thumbnail; length() is 0 for a missing file.
        return (fileExtension.equalsIgnoreCase("mp3")
            ? (parentFile != null ? (fileExtension + "_" + fileNameWithoutExtension + "_" + parentFile.getName() + ".jpg") : (fileExtension + "_" + fileNameWithoutExtension + "_nullParent.jpg"))
            : (parentFile != null ? (fileExtension + "_" + fileNameWithoutExtension + "_" + referenceFile.length() + "_" + parentFile.getName() + ".jpg") : (fileExtension + "_" + fileNameWithoutExtension + "_" + referenceFile.length() + "_nullParent.jpg")));
    }
    
    
    /**
     * PNG is kept for png and apk thumbnails, presumably icons that need transparency; every other
     * type is stored as JPEG, even though the cache name ends in .jpg.
     */
    private static void writeThumbnail(String destinationFilePath, String fileExtension, Bitmap bitmap, int compressQuality) throws IOException
    {
        // Opening the stream creates or truncates the file, and it throws IOException if the
        // folder is missing; callers catch that and return false.
        FileOutputStream outputStream = new FileOutputStream(destinationFilePath);
        try
        {
            if("png".equalsIgnoreCase(fileExtension) || "apk".equalsIgnoreCase(fileExtension))
            {
                // PNG is lossless, so Android ignores the quality value for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, compressQuality, outputStream);
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);
            }
        }
        finally
        {
            // The stream is closed even if compress throws; compress's boolean result is not
            // checked, so callers report success once this returns.
            outputStream.close();
        }
    }
    
    public static boolean saveSharedItemThumbnailToCache(Context context, BriteLixSharedItem sharedItemDetails, Bitmap bitmap)
    {
        try
        {
            int compressQuality = 100;
            File dirObject = BriteLixFileSystem.getCacheDirectoryForSharedItems(context);
            
            String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfSharedItemDetails(sharedItemDetails);
            
            // The format follows the shared item's own extension, as writeThumbnail picks PNG or
            // JPEG from it.
            writeThumbnail(destinationFilePath, sharedItemDetails.getFileExtension(), bitmap, compressQuality);
            return true;
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns null on a missing file, a failed decode or anything thrown, as
     * getThumbnailOfFileFromCache does.
     */
    public static Bitmap getThumbnailOfSharedItemDetailsFromCache(Context context, BriteLixSharedItem sharedItemDetails)
    {
        Bitmap bitmap = null;
        try
        {
            File dirObject = BriteLixFileSystem.getCacheDirectoryForSharedItems(context);

            String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfSharedItemDetails(sharedItemDetails);
            File file = new File(destinationFilePath);

            if(file.exists())
                bitmap = BitmapFactory.decodeFile(destinationFilePath);
        }
        catch (Exception | Error ee)
        {
        }
        return bitmap;
    }
    
    
    public static boolean doesThumbnailExistInCacheForSharedItemDetails(Context context, BriteLixSharedItem sharedItemDetails)
    {
        // Exceptions reach the caller, and the shared-items folder may be created as a side
        // effect.
        File dirObject = BriteLixFileSystem.getCacheDirectoryForSharedItems(context);

        String destinationFilePath = dirObject.getAbsolutePath() + File.separator + getCacheIdOfSharedItemDetails(sharedItemDetails);
        File file = new File(destinationFilePath);

        return (file.exists());
    }

    
    private static String getCacheIdOfSharedItemDetails(BriteLixSharedItem sharedItemDetails)
    {
        // The name depends only on getUniqueId, so two items with the same id share one cached
        // thumbnail.
        return sharedItemDetails.getUniqueId() + ".jpg";
    }
}
