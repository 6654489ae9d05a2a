/*
 * Models the device's storage volumes, the primary shared storage and an SD card, as two enum
 * constants that lazily cache their root path, total size and icon. getAvailableDeviceStorages
 * builds a static list once and records its length in noOfStorages, which
 * formatFilePathToFriendlyString then uses to choose how to shorten paths. The saved default
 * storage is the output of toString, size text included, and from parses that text back into a
 * constant. The nested adapter shows the list in a Spinner, each row with its label and icon.
 */
package com.britelix;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum DeviceStorageType {

  MAIN_STORAGE,
  EXTERNAL_STORAGE;

  public static final String DEFAULT_STORAGE_TYPE = "DEFAULT_STORAGE_TYPE";
  /**
   * -1 means the storage list has not been built yet; formatFilePathToFriendlyString builds it on
   * demand when it sees this value.
   */
  public static int noOfStorages = -1;
  public double totalSpaceAvailable;
  // cached variables.
  static List<DeviceStorageType> availableDeviceStorageTypes;
  private String fullPath;
  private String totalSizeInGb = null;
  /**
   * Stays -1 until getTotalSizeInGb measures more than 1 byte for this storage.
   */
  private long totalSizeInBytes = -1;
  private Drawable drawable = null;

  /**
   * Returns the cached list if one exists, so the SD card lookup and size checks run only on the
   * first call.
   */
  public static List<DeviceStorageType> getAvailableDeviceStorages() {
    if (availableDeviceStorageTypes != null) {
      return availableDeviceStorageTypes;
    }

    availableDeviceStorageTypes = new ArrayList<>();

    String sdCardPath = BriteLixFileSystem.getSdCardDirectoryPath();

    if (sdCardPath != null) {
      File mainStorageRoot = MAIN_STORAGE.getRootFileObject();
      File sdCardRoot = new File(sdCardPath);

      // Both the raw and the absolute paths are compared, ignoring case; a match means the SD card
      // path is the primary storage itself, so only MAIN_STORAGE is listed.
      if (mainStorageRoot.getPath().equalsIgnoreCase(sdCardRoot.getPath()) ||
          mainStorageRoot.getAbsolutePath().equalsIgnoreCase(sdCardRoot.getAbsolutePath())) {
        availableDeviceStorageTypes.add(MAIN_STORAGE);
      } else {
        // Sizes are needed for ordering, and getTotalSizeInGb fills totalSizeInBytes as a side
        // effect; a storage whose size can't be read keeps -1 and so sorts after the other.
        if (MAIN_STORAGE.totalSizeInBytes == -1) {
          MAIN_STORAGE.getTotalSizeInGb();
        }
        if (EXTERNAL_STORAGE.totalSizeInBytes == -1) {
          EXTERNAL_STORAGE.getTotalSizeInGb();
        }

        // the larger storage is listed first
        if (MAIN_STORAGE.totalSizeInBytes > EXTERNAL_STORAGE.totalSizeInBytes) {
          availableDeviceStorageTypes.add(MAIN_STORAGE);
          availableDeviceStorageTypes.add(EXTERNAL_STORAGE);
        } else {
          availableDeviceStorageTypes.add(EXTERNAL_STORAGE);
          availableDeviceStorageTypes.add(MAIN_STORAGE);
        }
      }

    } else {
      availableDeviceStorageTypes.add(MAIN_STORAGE);
    }

    noOfStorages = availableDeviceStorageTypes.size();

    return availableDeviceStorageTypes;
  }

  public File getRootFileObject() {
    // MAIN_STORAGE's case has no break, so it continues into the external check, which does
    // nothing once fullPath is already set.
    switch (this) {
      case MAIN_STORAGE:
        if (TextUtils.isEmpty(fullPath)) {
          fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

      case EXTERNAL_STORAGE:
        if (TextUtils.isEmpty(fullPath)) {
          fullPath = BriteLixFileSystem.getSdCardDirectoryPath();
        }

        break;
    }

    // Covers EXTERNAL_STORAGE when no SD card path is found: it then resolves to the primary
    // storage path.
    if (TextUtils.isEmpty(fullPath)) {
      fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    return new File(fullPath);
  }

  public static DeviceStorageType getDefaultStorageType(Context mContext) {
    // Falls back to MAIN_STORAGE's label when nothing is saved; from strips the size part before
    // matching.
    return from(BriteLixGlobals.getStringFromSharedPreferences(mContext, DEFAULT_STORAGE_TYPE, MAIN_STORAGE.toString()));
  }

  public static void setDefaultStorageType(Context mContext, DeviceStorageType deviceStorageType) {
    // The stored value is the full label, e.g. "Main [ 32 GB]", not the enum name.
    BriteLixGlobals.saveToSharedPreferences(mContext, DEFAULT_STORAGE_TYPE, deviceStorageType.toString());
    BriteLixFileSystem.initializePathVariables(mContext);
    boolean success = BriteLixFileSystem.createRequiredDirectories();
    if (success) {
      BriteLixGlobals.showLongToast(mContext, "Default Download Location Updated to " + deviceStorageType);
    } else {
      BriteLixGlobals.showLongToast(mContext, "Error creating directories");
    }
  }

  /**
   * Example: "External [ 64 GB]" lowercases to "external [ 64 gb]", " [" is found at index 8,
   * leaving "external", which maps to EXTERNAL_STORAGE; any unmatched text gives MAIN_STORAGE.
   */
  private static DeviceStorageType from(String deviceStorageType) {
    DeviceStorageType toReturn = MAIN_STORAGE;

    String key = deviceStorageType.toLowerCase(Locale.ENGLISH);
    // stored values come from toString(), e.g. "Main [ 32 GB]"
    int sizeStart = key.indexOf(" [");
    if (sizeStart >= 0) {
      key = key.substring(0, sizeStart);
    }

    switch (key) {
      case "main":
        toReturn = MAIN_STORAGE;
        break;
      case "external":
        toReturn = EXTERNAL_STORAGE;
        break;
    }
    return toReturn;
  }

  @Override
  public String toString() {
    String toReturn = "";
    switch (this)      {
      case MAIN_STORAGE:
        // The first call may query the file system for the size; an unknown size gives "Main [ ]".
        toReturn = "Main [ " + MAIN_STORAGE.getTotalSizeInGb() + "]";
        break;
      case EXTERNAL_STORAGE:
        toReturn = "External [ " + EXTERNAL_STORAGE.getTotalSizeInGb() + "]";
        break;

    }
    return toReturn;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public String getTotalSizeInGb() {
    try{
      // The empty string marks an unmeasured size, so a size of 1 byte or less leaves it empty and
      // the next call measures again.
      if (TextUtils.isEmpty(totalSizeInGb)) {
        totalSizeInGb = "";
        long totalBytes = 0L;
        StatFs statFs = new StatFs(
            getRootFileObject().getAbsolutePath());
        if (BriteLixAccessibilityService.isAndroidJellyBean4_3OrGreater) {
          totalBytes = statFs.getTotalBytes();
        } else {
          // Older APIs report only block size and block count, so their product gives the total
          // bytes.
          long blockSize = statFs.getBlockSize();
          long blockCount = statFs.getBlockCount();
          totalBytes = blockCount * blockSize;
        }
        if (totalBytes > 1) {
          totalSizeInBytes = totalBytes;
          totalSizeInGb = BriteLixGlobals.convertBytesToGigaBytesWithFormatting(totalBytes) + " GB";
        }
      }
      return totalSizeInGb;
    }
    catch (Exception ex){
      // Any failure, such as StatFs on a missing path, is reported and "" is returned; the cache
      // stays empty, so a later call retries.
      ExceptionManager.processCaughtException(MyApplication.getSharedApplicationContext(), ex, "During getTotalSizeInGb of : " + this.name());
    }
    return "";
  }

  public String getFullPath() {
    if (TextUtils.isEmpty(fullPath)) {
      this.getRootFileObject();
    }
    return fullPath;
  }

  public String getFriendlyPrefix() {
    String toReturn = "Main : ";
    switch (this) {
      case EXTERNAL_STORAGE:
        toReturn = "External : ";
        break;
      case MAIN_STORAGE:
        toReturn = "Main : ";
        break;
    }
    return toReturn;
  }

  /**
   * Example with two storages and main root "/storage/emulated/0":
   * "/storage/emulated/0/Download/a.mp3" becomes "Main : /Download/a.mp3", then the last segment
   * is cut to give "Main : /Download".
   */
  public static String formatFilePathToFriendlyString(String filePath) {

    if (noOfStorages == -1) {
      getAvailableDeviceStorages();
    }

    String toReturn;
    if (noOfStorages == 1) {
      // only Main storage is available.
      toReturn = filePath.replace(MAIN_STORAGE.getFullPath(), "");
    } else {
      if (filePath.startsWith(MAIN_STORAGE.getFullPath())) {
        toReturn = filePath.replace(MAIN_STORAGE.getFullPath(), MAIN_STORAGE.getFriendlyPrefix());
      } else {
        toReturn = filePath.replace(EXTERNAL_STORAGE.getFullPath(), EXTERNAL_STORAGE.getFriendlyPrefix());
      }
    }

    // The cut only happens when the last slash is past index 1, so "/a.mp3", with its slash at 0,
    // is returned whole.
    int lastSlash = toReturn.lastIndexOf("/");
    if (lastSlash > 1) {
      toReturn = toReturn.substring(0, lastSlash);
    }

    return toReturn;
  }

  public Drawable getDefaultIconDrawable(Context mContext) {
    if (drawable == null) {
      String rootAssetsFolder = "device_storage_types";
      // For example, EXTERNAL_STORAGE loads "device_storage_types/external_storage.png" from the
      // app's assets.
      String fileName = rootAssetsFolder + "/" + this.name().toLowerCase(Locale.ENGLISH) + ".png";
      try {
        InputStream inputStream = mContext.getAssets().open(fileName);
        drawable = Drawable.createFromStream(inputStream, null);
        inputStream.close();
        BriteLixGlobals.log("Getting for " + this);
      } catch (IOException exp) {
        BriteLixGlobals.log("getDefaultIconDrawable", fileName, exp.toString());
        exp.printStackTrace();
        // Leaving the field null means the next call tries to load the asset again.
        drawable = null;
      }
    }

    return drawable;
  }

  /**
   * Lists storage types for a Spinner; the spinner is kept so drop-down rows can mark its current
   * selection.
   */
  public static class DeviceStorageTypeArrayAdapter extends BaseAdapter {

    List<DeviceStorageType> values;
    int resourceId;
    LayoutInflater inflater;
    Context context;
    Spinner spinner;

    public DeviceStorageTypeArrayAdapter(Context context, int textViewResourceId, List<DeviceStorageType> objects, Spinner spinner) {
      resourceId = textViewResourceId;
      values = objects;
      this.context = context;
      this.spinner = spinner;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return values.size();
    }

    @Override
    public DeviceStorageType getItem(int position) {
      return values.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0.
      return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      DeviceStorageType deviceStorageType = getItem(position);
      // Enum constants are singletons, so comparing with == below is enough to find the selected
      // row.
      DeviceStorageType selectedDeviceStorageType = (DeviceStorageType) spinner.getSelectedItem();
      // A new row is inflated on every call; convertView is not reused.
      View view = inflater.inflate(resourceId, parent, false);
      ((TextView) view.findViewById(R.id.tvDeviceStorageTypeSpinnerItemText)).setText(deviceStorageType.toString());
      ((ImageView) view.findViewById(R.id.imgDeviceStorageTypeSpinnerItemIcon)).setImageDrawable(deviceStorageType.getDefaultIconDrawable(context));

      if (selectedDeviceStorageType == deviceStorageType) {
        // Only the selected row's indicator is made visible; other rows keep the visibility set in
        // the layout.
        view.findViewById(R.id.cbDeviceStorageTypeSpinnerSelectedItemIndicator).setVisibility(View.VISIBLE);
      }

      return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      DeviceStorageType deviceStorageType = getItem(position);
      View view = inflater.inflate(resourceId, parent, false);
      ((TextView) view.findViewById(R.id.tvDeviceStorageTypeSpinnerItemText)).setText(deviceStorageType.toString());
      ((ImageView) view.findViewById(R.id.imgDeviceStorageTypeSpinnerItemIcon)).setImageDrawable(deviceStorageType.getDefaultIconDrawable(context));
      return view;
    }

  }
}
