package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Common view of an item that can be shared by URL, used for display, thumbnail caching and
 * clipboard sharing.
 */
public interface BriteLixSharedItem
{

    /**
     * The file system class uses this id as the thumbnail cache file name, so two items with the
     * same id share one cached image.
     */
    public String getUniqueId();

    public long getLastModifiedDateOfFile();

    public String getDisplayFileName();

    public String getFormattedFileSizeString();

    public double getFileSizeInKb();

    public double getFileSizeInMb();

    public long getFileSizeInBytes();

    public String getFileExtension();

    public ItemType getItemType();

    public String getMimeType();

    public String getTypeDisplayName();

    public String getThumbnailUrl();

    public Uri getThumbnailUri();

    public Bitmap getIconBitmap(Context context);

    public String getSharingUrl();

    public String getSharingMessageWithUrl();

    public boolean hasCustomIcon();

    public boolean isOnGoingUpload();

    /**
     * With the flag set, the path is formatted for display, its storage root shown by a friendly
     * prefix; without it, the path on disk is returned.
     */
    public String getFileAbsolutePath(boolean useFriendlyName);

    public boolean isSameFileWithoutModification(BriteLixSharedItem sharedItem);

    public void setSharingUrlAsClipboardData(Context context);

    public void setSharingUrlAsClipboardData(Context context, boolean useSharingMessage);
}
