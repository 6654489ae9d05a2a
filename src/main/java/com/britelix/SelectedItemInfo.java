/*
 * Holds one item chosen for sharing: its file, a bitmap icon, the object it came from, its
 * ItemType, and an expiry type that every constructor sets to SharedItemExpiryType's default. The
 * three constructors differ only in where the icon comes from: an app entry's drawable,
 * FileIconLoader, or a given drawable. from() rebuilds an instance from JSON keys
 * fileAbsolutePath, itemType and fileName. Shown names resolve through getDisplayFileName, which
 * prefers an explicit display name and otherwise falls back to getName.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectedItemInfo {

    public File selectedFile;
    public Bitmap icon;
    public boolean refreshIconWhileUploadingToServer;
    /**
     * Holds either the AppInfo or the File given to a constructor; getName checks its type before
     * casting.
     */
    public Object selectedItem;
    public ItemType selectedItemType;
    public SharedItemExpiryType expiryType;

    public String displayFileName;

    /**
     * Takes the file, icon and object from the app entry and fixes the type to APPLICATION,
     * whatever the file is.
     */
    public SelectedItemInfo(ListAppsFragment.AppInfo appInfo) {
        refreshIconWhileUploadingToServer = false;

        this.selectedFile = appInfo.file;
        this.icon = BriteLixGlobals.convertDrawableToBitmap(appInfo.icon,false);
        this.selectedItem = appInfo;
        this.selectedItemType = ItemType.APPLICATION;
        this.expiryType = SharedItemExpiryType.getDefaultExpiryType();
    }

    public SelectedItemInfo(File selectedFile, ItemType selectedItemType, Context context) {
        this.selectedFile = selectedFile;
        refreshIconWhileUploadingToServer = false;

        this.icon = FileIconLoader.getBitmapIcon(selectedFile, context, true);
        this.selectedItem = selectedFile;
        this.selectedItemType = selectedItemType;
        this.expiryType = SharedItemExpiryType.getDefaultExpiryType();
    }

    public SelectedItemInfo(File selectedFile, Drawable icon, ItemType selectedItemType, Context context) {
        refreshIconWhileUploadingToServer = false;

        this.selectedFile = selectedFile;
        this.icon = BriteLixGlobals.convertDrawableToBitmap(icon,false);
        this.selectedItem = selectedFile;
        this.selectedItemType = selectedItemType;
        this.expiryType = SharedItemExpiryType.getDefaultExpiryType();
    }

    /**
     * All three keys must be present, since getString throws JSONException for a missing key. The
     * stored file name becomes the display name, overriding getName.
     */
    public static SelectedItemInfo from(Context context,JSONObject selectedItemInfo) throws JSONException{
        File selectedFile = new File(selectedItemInfo.getString("fileAbsolutePath"));
        ItemType selectedItemType =  ItemType.fromString(selectedItemInfo.getString("itemType"));
        SelectedItemInfo result = new SelectedItemInfo(selectedFile,selectedItemType,context);
        result.setDisplayFileName(selectedItemInfo.getString("fileName"));
        return result;
    }

    /**
     * Adds the expiry's hours to the current time, counted from the moment of the call. For
     * example, a 24-hour expiry asked for at noon gives noon the next day.
     */
    public Date getEstimatedExpiryDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, expiryType.getValueInHours());
        return c.getTime();
    }

    @Override
    public String toString() {
        String result = "";
        result += "\nFileName : \t" + selectedFile.getName() + "\n";
        result += "DisplayName : \t" + getDisplayFileName() + "\n";
        result += "FilePath : \t" + selectedFile.getPath() + "\n";
        result += "ItemType : \t" + selectedItemType + "\n";
        result += "ExpType  : \t" + expiryType + "\n";
        return result;
    }

    /**
     * Any ItemType without a case here reads as Item.
     */
    public String getItemTypeDisplayName() {
        String result = "";
        switch (selectedItemType) {
            case APPLICATION:
                result = "Application";
                break;
            case APK:
                result = "Apk";
                break;
            case EBOOK:
                result = "Ebook";
                break;
            case ARCHIVE:
                result = "Archive";
                break;
            case DOCUMENT:
                result = "Document";
                break;
            case STORAGE:
                result = "Storage";
                break;
            default:
                result = "Item";
                break;
        }
        return result;
    }

    /**
     * An APPLICATION item backed by an AppInfo gets its name, its version in parentheses, then
     * .apk; appName Notes with versionName 1.2 gives Notes (1.2).apk. Every other case uses the
     * file's own name.
     */
    public String getName() {
        String result = null;
        switch (selectedItemType) {
            case APPLICATION:
                if (this.selectedItem != null
                        && (this.selectedItem instanceof ListAppsFragment.AppInfo) == true) {
                    result = ((ListAppsFragment.AppInfo) this.selectedItem).appName
                            + " (" + ((ListAppsFragment.AppInfo) this.selectedItem).versionName + ")" + ".apk";
                } else {
                    result = selectedFile.getName();
                }
                break;
            default:
                result = selectedFile.getName();
                break;
        }
        return result;
    }

    public void setDisplayFileName(String newDispalyFileName) {
        this.displayFileName = newDispalyFileName;
    }

    /**
     * A null or empty display name falls back to getName.
     */
    public String getDisplayFileName() {
        return TextUtils.isEmpty(displayFileName) ? getName() : displayFileName;
    }

    /**
     * File.length reports 0 for a missing file, so such an item shows a zero size.
     */
    public String getFormattedFileSizeString() {
        return BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(selectedFile.length());
    }


}// End Of class
