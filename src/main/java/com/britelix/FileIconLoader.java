/*
 * Produces a thumbnail bitmap for a file and chooses the source by its lowercased extension. APKs
 * use the package's icon from PackageManager. Images and videos use MediaStore thumbnails or
 * direct decoding. MP3s use their embedded picture, and every other type gets a bundled asset
 * icon. As an async task, doInBackground runs getBitmapIcon and onPostExecute reports the bitmap
 * or the failure to the listener unless the task was cancelled. The static in-memory map and the
 * list of music files without art are shared by every instance and static caller, while APK, video
 * and music thumbnails also go through the BriteLixFileSystem disk cache. The remaining static
 * helpers classify extensions and fetch, store or resize images through Fresco and ThumbnailUtils.
 */
package com.britelix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.WriterCallback;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Bitmap result of doInBackground is handed to onPostExecute; of the Object parameters only
 * their presence is checked.
 */
public class FileIconLoader extends AsyncTaskV2<Object, Integer, Bitmap> {


    /**
     * Preset square sizes; getBitmapIcon compares the given size with the DEFAULT instance itself
     * to decide whether caching is on.
     */
    public static class THUMBNAIL_SIZE {
        public static final Size DEFAULT = new Size(300, 300);
        public static final Size GOOD = new Size(512, 512);
        public static final Size HIGH = new Size(768, 768);
    }

    /**
     * When true, images are decoded straight from the file at preferredSize and videos are
     * extracted with ThumbnailUtils instead of looked up in MediaStore.
     */
    private boolean forceUseThumbnailUtils;
    private Context context;
    /**
     * Passed back unchanged to onFileIconLoadingComplete so the caller can match the result to the
     * item it requested; constructors without it use 0.
     */
    private int position;
    private File file;
    /**
     * Only the last constructor replaces this, and any object other than THUMBNAIL_SIZE.DEFAULT
     * turns off both the in-memory and the disk cache for images and videos, even if its
     * dimensions are 300 by 300.
     */
    private Size preferredSize = getDefaultThumbnailSize();

    /**
     * For a task that is not cancelled, onPostExecute calls exactly one of these two methods.
     */
    public interface OnFileIconLoaderListener {
        void onFileIconLoadingComplete(File file, Bitmap fileIcon, int position);

        void onFileIconLoadingError(File file);
    }

    private OnFileIconLoaderListener fileIconLoaderListener;

    /**
     * This is the only constructor that sets a position; all of them leave preferredSize at the
     * default unless it is passed in.
     */
    public FileIconLoader(File file, int position, Context context, OnFileIconLoaderListener fileIconLoaderListener) {
        this.file = file;
        this.context = context;
        this.position = position;
        this.fileIconLoaderListener = fileIconLoaderListener;
        forceUseThumbnailUtils = false;
    }

    public FileIconLoader(File file, Context context, OnFileIconLoaderListener fileIconLoaderListener) {
        this.file = file;
        this.context = context;
        this.position = 0;
        this.fileIconLoaderListener = fileIconLoaderListener;
        forceUseThumbnailUtils = false;
    }

    public FileIconLoader(File file, Context context, OnFileIconLoaderListener fileIconLoaderListener, boolean forceUseThumbnailUtils) {
        this.file = file;
        this.context = context;
        this.position = 0;
        this.fileIconLoaderListener = fileIconLoaderListener;
        this.forceUseThumbnailUtils = forceUseThumbnailUtils;
    }

    public FileIconLoader(File file, Context context, OnFileIconLoaderListener fileIconLoaderListener, boolean forceUseThumbnailUtils, Size preferredSize) {
        this.file = file;
        this.context = context;
        this.position = 0;
        this.fileIconLoaderListener = fileIconLoaderListener;
        this.forceUseThumbnailUtils = forceUseThumbnailUtils;
        this.preferredSize = preferredSize;
    }

    @Override
    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
        if (getStatus() != AsyncTask.Status.FINISHED) {
            cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Created lazily by getBitmapIcon or getDefaultIconFromExtension. Keys are either a full file
     * path, for image thumbnails, or a lowercased extension, for asset icons, so clearCache drops
     * both kinds at once.
     */
    public static HashMap<String, Bitmap> fileToBitmapsMap;
    /**
     * Absolute paths of MP3 files found to have no embedded picture; such files are skipped on
     * later calls without reopening them, and clearCache does not empty this list.
     */
    public static List<String> isMusicFileAlreadyParsedWithError = new ArrayList<String>();

    /**
     * Does nothing if the map has not been created yet.
     */
    public static void clearCache() {
        if (fileToBitmapsMap != null) {
            fileToBitmapsMap.clear();
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap result = null;
        if (!isCancelled()) {

            try {
                result = getBitmapIcon(file, context, forceUseThumbnailUtils, (params != null && params.length > 0) ? true : false, preferredSize);
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!isCancelled()) {
            if (bitmap != null)
                fileIconLoaderListener.onFileIconLoadingComplete(file, bitmap, position);
            else
                fileIconLoaderListener.onFileIconLoadingError(file);
        }
    }

    public static Bitmap getDefaultIconFromExtension(File file, Context context) {
        return (getDefaultIconFromExtension(BriteLixGlobals.getFileExtension(file), context));
    }

    /**
     * Returns the map entry for the lowercased extension if getBitmapIcon already stored one.
     * Otherwise it opens the asset file_type_icons/<ext>.png, falling back to _blank.png, and
     * unlike getBitmapIcon it does not put the decoded icon into the map.
     */
    public static Bitmap getDefaultIconFromExtension(String extension, Context context) {
        Bitmap result;
        extension = extension.toLowerCase(BriteLixGlobals.getEnglishLocale());
        if (fileToBitmapsMap == null)
            fileToBitmapsMap = new HashMap<>();
        if (fileToBitmapsMap.containsKey(extension)) {
            result = fileToBitmapsMap.get(extension);
        } else {
            // For example "PDF" becomes "pdf" and is looked up as file_type_icons/pdf.png.
            String iconAssetPath = "file_type_icons/" + extension + ".png";
            String defaultIcon = "file_type_icons/_blank.png";
            InputStream inputStream = null;
            // With only a default branch, every extension takes the same asset lookup.
            switch (extension) {
                default: {
                    try {
                        inputStream = context.getAssets().open(iconAssetPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        try {
                            inputStream = context.getAssets().open(defaultIcon);
                        } catch (IOException exx) {
                        }
                    }
                    result = BitmapFactory.decodeStream(inputStream);
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }
        return result;
    }


    /**
     * Uses preventCache false and the DEFAULT size instance, so caching stays enabled.
     */
    public static Bitmap getBitmapIcon(File file, Context context, boolean forceUseThumbnailUtils) {
        return getBitmapIcon(file, context, forceUseThumbnailUtils, false, getDefaultThumbnailSize());
    }


    /**
     * Returns the thumbnail, the asset icon, or null when an image, video or MP3 yields nothing.
     * Only the APK and default branches fall back to an asset icon.
     */
    public static Bitmap getBitmapIcon(File file, Context context, boolean forceUseThumbnailUtils, boolean preventCache, Size preferredSize) {
        Bitmap result;
        String fileExtension = BriteLixGlobals.getFileExtension(file).toLowerCase(BriteLixGlobals.getEnglishLocale());
        boolean cacheEnabled = true;
        String curFilePath = file.getPath();
        // This is a reference comparison, so a separately built Size(300, 300) disables caching
        // just like Size(512, 512) does.
        if (preferredSize == getDefaultThumbnailSize())
            cacheEnabled = true;
        else
            cacheEnabled = false;
        if (fileToBitmapsMap == null)
            fileToBitmapsMap = new HashMap<>();
        // Extensions not listed here, such as "mov", take the default branch and receive an asset
        // icon.
        switch (fileExtension) {
            case "apk":

                // The APK lookup always reads the disk cache, whatever preventCache is, and any
                // exception or missing icon falls back to the extension asset.
                try {
                    Bitmap apkIcon = getThumbnailForApkUsingPackageManager(context, file, false);
                    if (apkIcon != null)
                        result = apkIcon;
                    else
                        result = getDefaultIconFromExtension(file, context);
                } catch (Exception exx) {
                    result = getDefaultIconFromExtension(file, context);
                }
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":

                // Image thumbnails are cached in memory under the file path, only when caching is
                // on.
                if (cacheEnabled && fileToBitmapsMap.containsKey(curFilePath)) {
                    result = fileToBitmapsMap.get(curFilePath);
                } else {
                    Bitmap tmp = null;
                    try {
                        // The MediaStore branch returns the mini thumbnail stored for the file and
                        // ignores preferredSize; the direct decode honours it.
                        if (forceUseThumbnailUtils)
                            tmp = getThumbnailForImageUsingThumbnailUtils(file, preferredSize);
                        else
                            tmp = getThumbnailForImageUsingMediaStore(context.getContentResolver(), curFilePath);
                    } catch (Exception eMedia) {
                        // A failure is reported, tmp stays null, and the image branch returns null
                        // with nothing cached.
                        ExceptionManager.processCaughtException(context, eMedia, "Image icon loader forceUseThumbnailUtils : " + forceUseThumbnailUtils);
                    }
                    if (tmp != null) {
                        result = tmp;
                        if (cacheEnabled)
                            fileToBitmapsMap.put(curFilePath, result);
                    } else {
                        result = null;
                    }
                }
                break;
            case "mp4":
            case "avi":
            case "mpg":
            case "mkv":
            case "3gp":






                // Declared inside the switch, so this tmp is separate from the one in the image
                // cases' block.
                Bitmap tmp = null;
                try {

                    // Videos are cached on disk through BriteLixFileSystem, not in
                    // fileToBitmapsMap. The break on a cache hit leaves the switch with result
                    // already set.
                    if (cacheEnabled) {
                        tmp = BriteLixFileSystem.getThumbnailOfFileFromCache(context, file);
                        if (tmp != null) {
                            result = tmp;
                            break;
                        }
                    }
                    // When BriteLixGlobals reports the file as hidden from the media scanner, the
                    // frame is extracted from the file instead of being looked up in MediaStore.
                    // This only changes the local parameter, not the task's field.
                    if (!forceUseThumbnailUtils) {
                        if (BriteLixGlobals.isFileHiddenFromMediaScanner(file)) {
                            forceUseThumbnailUtils = true;
                        }
                    }
                    if (forceUseThumbnailUtils)
                        tmp = getThumbnailForVideoUsingThumbnailUtils(curFilePath);
                    else
                        tmp = getThumbnailForVideoUsingMediaStore(context.getContentResolver(), curFilePath);
                } catch (Exception eMedia) {
                    ExceptionManager.processCaughtException(context, eMedia, "Video icon loader forceUseThumbnailUtils : " + forceUseThumbnailUtils);
                }
                // A successful thumbnail is written to the disk cache only when caching is on; a
                // null result is not cached, so it is retried next time.
                if (tmp == null) {
                    result = null;
                } else {
                    if (cacheEnabled && tmp != null)
                        BriteLixFileSystem.saveFileThumbnailToCache(context, file, tmp);
                    result = tmp;
                }
                break;
            case "mp3":


                // Music art is always decoded at the default size and does not depend on
                // preferredSize or cacheEnabled.
                Bitmap bMusicPicture = null;
                try {
                    bMusicPicture = getThumbnailForMusicUsingMediaMetadataRetriever(context, file, preventCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bMusicPicture == null) {
                    result = null;
                } else {
                    result = bMusicPicture;
                }
                break;
            default:
                // This branch ignores cacheEnabled and caches per extension. A null decode is
                // stored as well, so later calls for that extension return null without retrying
                // until clearCache runs.
                if (fileToBitmapsMap.containsKey(fileExtension)) {
                    result = fileToBitmapsMap.get(fileExtension);
                } else {
                    String iconAssetPath = "file_type_icons/" + fileExtension + ".png";
                    String defaultIcon = "file_type_icons/_blank.png";
                    InputStream inputStream = null;
                    try {
                        inputStream = context.getAssets().open(iconAssetPath);
                    } catch (IOException ex) {
                        try {
                            inputStream = context.getAssets().open(defaultIcon);
                        } catch (IOException exx) {
                        }
                    } finally {
                        // Running in finally, this decodes whichever stream was opened, either the
                        // type icon or the blank fallback.
                        result = BitmapFactory.decodeStream(inputStream);
                        IOUtils.closeQuietly(inputStream);
                        fileToBitmapsMap.put(fileExtension, result);
                    }
                }
                break;
        }
        return result;
    }


    /**
     * Reads the disk cache first unless preventCache is set. Otherwise it loads the icon from the
     * archive, crops it to the default size and saves it back to the disk cache.
     */
    private static Bitmap getThumbnailForApkUsingPackageManager(Context context, File file, boolean preventCache) {
        Bitmap icon = null;
        if (!preventCache) {
            icon = BriteLixFileSystem.getThumbnailOfFileFromCache(context, file);
        }
        if (icon == null) {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getPath(), 0);
            // getPackageArchiveInfo does not fill in the source paths, and loadIcon needs them to
            // read the icon resources out of the APK file itself.
            packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
            packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();

            final Drawable oldIcon = packageInfo.applicationInfo.loadIcon(packageManager);
            if (oldIcon == null) {
                return null;
            }
            icon = BriteLixGlobals.convertDrawableToBitmap(oldIcon, false);
            if (icon == null) {
                return null;
            }
            // ThumbnailUtils.extractThumbnail scales and center-crops to exactly 300 by 300.
            icon = ThumbnailUtils.extractThumbnail(icon, getDefaultThumbnailSize().getWidth(), getDefaultThumbnailSize().getHeight());

            BriteLixFileSystem.saveFileThumbnailToCache(context, file, icon);
        }
        return icon;
    }

    /**
     * Returns the same DEFAULT object every time, which the identity check in getBitmapIcon relies
     * on.
     */
    private static Size getDefaultThumbnailSize() {
        return (THUMBNAIL_SIZE.DEFAULT);
    }



    /**
     * Checks, in order, the known-error list, then the disk cache unless preventCache is set, then
     * the file's embedded picture. Exceptions from opening the file propagate to the caller.
     */
    private static Bitmap getThumbnailForMusicUsingMediaMetadataRetriever(Context context, File file, boolean preventCache) throws Exception {
        Bitmap result = null;
        if (isMusicFileAlreadyParsedWithError.contains(file.getAbsolutePath())) {
            result = null;
        } else {
            if (!preventCache) {
                result = BriteLixFileSystem.getThumbnailOfFileFromCache(context, file);
            }
            if (result == null) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                byte[] data;
                try {
                    mmr.setDataSource(file.getAbsolutePath());
                    data = mmr.getEmbeddedPicture();
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource throws.
                    mmr.release();
                }
                if (data != null) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // The first decode only reads the image dimensions into outWidth and outHeight
                    // without allocating pixels.
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

                    int desiredMaxWidth = getDefaultThumbnailSize().getWidth();
                    int desiredMaxHeight = getDefaultThumbnailSize().getHeight();

                    // Doubles until it reaches the smaller of the two ratios. For 1200x900 art the
                    // ratios are 4.0 and 3.0, so the minimum is 3.0, the loop goes 1, 2, 4, and
                    // the picture decodes at about 300x225.
                    int inSampleSize = 1;
                    float desiredWidthFactor = (float) bitmapOptions.outWidth / desiredMaxWidth;
                    float desiredHeightFactor = (float) bitmapOptions.outHeight / desiredMaxHeight;
                    float desiredFinalFactor = Math.min(desiredWidthFactor, desiredHeightFactor);

                    while (inSampleSize < desiredFinalFactor) {
                        inSampleSize *= 2;
                    }
                    bitmapOptions.inSampleSize = inSampleSize;
                    bitmapOptions.inJustDecodeBounds = false;


                    result = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
                    if (result != null) {
                        BriteLixFileSystem.saveFileThumbnailToCache(context, file, result);
                    }
                } else {
                    // An MP3 with no embedded picture is remembered so that later calls skip it.
                    isMusicFileAlreadyParsedWithError.add(file.getAbsolutePath());
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Extracts a frame straight from the video file at the platform's mini thumbnail size.
     */
    private static Bitmap getThumbnailForVideoUsingThumbnailUtils(String curFilePath) {
        return ThumbnailUtils.createVideoThumbnail(curFilePath,
                MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Uses the same power-of-two sampling as the music path but targets preferredSize. For a
     * 4000x3000 photo and 512x512, the ratios are 7.81 and 5.86, inSampleSize goes 1, 2, 4, 8, and
     * the result is about 500x375.
     */
    private static Bitmap getThumbnailForImageUsingThumbnailUtils(File file, Size preferredSize) {
        Bitmap result;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);


        int desiredMaxWidth = preferredSize.getWidth();
        int desiredMaxHeight = preferredSize.getHeight();

        int inSampleSize = 1;
        float desiredWidthFactor = (float) bitmapOptions.outWidth / desiredMaxWidth;
        float desiredHeightFactor = (float) bitmapOptions.outHeight / desiredMaxHeight;
        float desiredFinalFactor = Math.min(desiredWidthFactor, desiredHeightFactor);

        while (inSampleSize < desiredFinalFactor) {
            inSampleSize *= 2;
        }
        bitmapOptions.inSampleSize = inSampleSize;
        bitmapOptions.inJustDecodeBounds = false;
        result = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
        return result;


    }

    /**
     * Finds the MediaStore row whose DATA column exactly equals the path, so the path string must
     * match the stored one. The cursor is closed on both branches, and with no matching row the
     * method returns null.
     */
    private static Bitmap getThumbnailForVideoUsingMediaStore(ContentResolver contentResolver, String curFilePath) throws Exception {
        Bitmap result = null;
        Cursor c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{curFilePath}, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null)
                c.close();
            result = null;
        } else {
            int id = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
            c.close();
            BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes the stored mini thumbnail at half its width and height.
            sBitmapOptions.inSampleSize = 2;
            result = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, sBitmapOptions);
        }
        return result;
    }

    /**
     * Same lookup as the video variant, but against the images table and its thumbnails.
     */
    private static Bitmap getThumbnailForImageUsingMediaStore(ContentResolver contentResolver,
                                                              String curFilePath) throws Exception {
        Cursor c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{curFilePath}, null);
        Bitmap result;
        if (c == null || !c.moveToFirst()) {
            if (c != null)
                c.close();
            result = null;
        } else {
            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            c.close();
            BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
            sBitmapOptions.inSampleSize = 2;
            result = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, sBitmapOptions);
        }
        return result;
    }

    public static boolean hasCustomIconForLocalFile(File file) {
        String fileExtension = BriteLixGlobals.getFileExtension(file);
        return hasCustomIconForLocalFile(fileExtension);
    }

    /**
     * True for the extensions that get a file-specific thumbnail rather than an asset icon; a null
     * extension gives false.
     */
    public static boolean hasCustomIconForLocalFile(String fileExtension) {
        boolean result = false;
        if (fileExtension == null) {
            result = false;
        } else {
            switch (fileExtension.toLowerCase(BriteLixGlobals.getEnglishLocale())) {
                //apk will be dynamic icon
                case "apk":
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "mp4":
                case "avi":
                case "mov":
                case "mpg":
                case "mkv":
                case "3gp":
                case "mp3":
                    result = true;
                    break;
                default:
                    result = false;
            }
        }

        return (result);
    }

    /**
     * Compares the extension exactly as returned, without lowercasing, so "MP4" gives false.
     */
    public static boolean isSupportedByVideoView(File file) {
        boolean result = true;
        switch (BriteLixGlobals.getFileExtension(file)) {
            case "mp4":
            case "3gp":
            case "mkv":
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Also case-sensitive; webp and bmp are accepted here although getBitmapIcon sends them to the
     * asset icon.
     */
    public static boolean isSupportedByDrawee(File file) {
        boolean result = true;
        switch (BriteLixGlobals.getFileExtension(file)) {
            case "jpg":
            case "jpeg":
            case "webp":
            case "bmp":
            case "png":
            case "gif":
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    public static void setDrawableUsingDrawee(SimpleDraweeView dv, Drawable drawable) {
        dv.setImageDrawable(drawable);
    }

    public interface AsyncImageLoaderListener {
        void onAsyncImageLoadingCompleted(Bitmap bitmap);

        void onAsyncImageLoadingFailed();
    }

    /**
     * A null uri fails at once on the calling thread. Otherwise the callbacks run on whichever
     * thread Fresco delivers the result on, because of CallerThreadExecutor. FULL_FETCH lets the
     * request go past the memory and disk caches to the source.
     */
    public static void getBitmapUsingFresco(Context context, Uri thumbnailUri, final AsyncImageLoaderListener listener) {
        if (thumbnailUri == null) {
            listener.onAsyncImageLoadingFailed();
        } else {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(thumbnailUri)
                    .setProgressiveRenderingEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);
            // BaseBitmapDataSubscriber gives the bitmap only for the duration of onNewResultImpl,
            // so the listener gets a copy, which it may keep past the callback.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                     @Override
                                     public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                         if (bitmap != null) {
                                             listener.onAsyncImageLoadingCompleted(bitmap.copy(bitmap.getConfig(), false));
                                         } else {
                                             listener.onAsyncImageLoadingFailed();
                                         }
                                     }

                                     @Override
                                     public void onFailureImpl(DataSource dataSource) {
                                         listener.onAsyncImageLoadingFailed();
                                     }
                                 },
                    CallerThreadExecutor.getInstance());
        }
    }

    /**
     * Stores the raw encoded bytes in Fresco's main disk cache under the same encoded key a
     * request for this uri would use, so a later fetch of that uri can be served from disk. The
     * bytes must therefore be encoded image data.
     */
    public static void saveBitmapToFrescoCache(Uri uri, final byte[] bytes) throws IOException {
        CacheKey encodedCacheKey = DefaultCacheKeyFactory.getInstance()
                .getEncodedCacheKey(ImageRequest.fromUri(uri));

        Fresco.getImagePipelineFactory().getMainDiskStorageCache().insert(
                encodedCacheKey,
                new WriterCallback() {
                    @Override
                    public void write(OutputStream os) throws IOException {
                        os.write(bytes);
                    }
                });
    }

    public static void setBitmapUsingDrawee(SimpleDraweeView dv, Bitmap bmp) {
        dv.setImageBitmap(bmp);
    }

    public static boolean isGifFile(File file) {
        // Unlike the extension switches above, this check ignores case.
        return (BriteLixGlobals.getFileExtension(file).equalsIgnoreCase("gif"));
    }

    /**
     * Shrinks the bitmap uniformly so that neither side exceeds the preferred size, and never
     * enlarges it. For 1000x500 with the 300x300 default, the factors are 0.3 and 0.6 and the
     * scale is 0.3, giving 300x150; a 200x100 bitmap keeps scale 1 and its own size.
     */
    public static Bitmap resizeBitmapToPreferredSize(Bitmap preview, @Nullable Size preferredSize) {
        if (preferredSize == null)
            preferredSize = getDefaultThumbnailSize();
        Bitmap thumbBitmap = preview;
        int desiredMaxWidth = preferredSize.getWidth();
        int desiredMaxHeight = preferredSize.getHeight();
        float desiredWidthFactor = 0, desiredHeightFactor = 0;
        // A side already within the preferred size keeps its size.
        if (preview.getWidth() < desiredMaxWidth) {
            desiredWidthFactor = 1;
        } else {
            desiredWidthFactor = (float) desiredMaxWidth / preview.getWidth();
        }
        if (preview.getHeight() < desiredMaxHeight) {
            desiredHeightFactor = 1;
        } else {
            desiredHeightFactor = (float) desiredMaxHeight / preview.getHeight();
        }
        float scale = Math.min(desiredWidthFactor, desiredHeightFactor);


        // Truncates toward zero, so 333.9 becomes 333.
        int finalWidth = new Double(preview.getWidth() * scale).intValue();
        int finalHeight = new Double(preview.getHeight() * scale).intValue();
        log("Resizing from : " + preview.getWidth() + "," + preview.getHeight() + " => " + finalWidth + "," + finalHeight);
        thumbBitmap =
                ThumbnailUtils.extractThumbnail(preview, finalWidth, finalHeight);
        return thumbBitmap;
    }

    /**
     * Returns options only for the listed extensions, gif included, and only when the measured
     * duration is at least 1 ms. Any other extension, a zero duration or an exception yields null.
     * The match is case-sensitive.
     */
    public static VideoThumbnailOptions getVideoThumbnailOptions(File file) {
        VideoThumbnailOptions result = null;

        try {
            String format = BriteLixGlobals.getFileExtension(file);
            switch (format) {
                case "mp4":
                case "mov":
                case "avi":
                case "mkv":
                case "3gp":
                case "gif":
                    result = new VideoThumbnailOptions(file);
                    if (result.durationInMilliSeconds < 1) {
                        result = null;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * An empty or null extension gives false, as do apk and png after lowercasing; so "PNG" gives
     * false and "jpg" gives true.
     */
    public static boolean allowCompression(String fileExtension) {
        boolean result = false;
        if (!TextUtils.isEmpty(fileExtension)) {
            fileExtension = fileExtension.toLowerCase(BriteLixGlobals.getEnglishLocale());
            switch (fileExtension) {
                case "apk":
                case "png":
                    result = false;
                    break;
                default:
                    result = true;
            }
        }
        return result;
    }

    /**
     * Every message from this class is logged under the tag "FileIconLoader".
     */
    private static void log(String... data) {
        BriteLixGlobals.log("FileIconLoader", data);
    }
}
