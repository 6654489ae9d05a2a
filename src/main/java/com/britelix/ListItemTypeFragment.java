/*
 * Lists the folders that hold files with an item type's extensions, or with custom extensions, on
 * the device storage picked in a spinner, and lets the user open a folder and pick a file. Each
 * storage choice runs startLoadingFiles, which cancels any running scan and starts
 * ListItemTypeMainAsyncTask. Its onPreExecute clears folderInfos and refills it from a JSON cache
 * in shared preferences keyed by toUniqueFilterString. The background scan publishes folders one
 * at a time, and onPostExecute writes the list back to the cache. folderInfos and its RecyclerView
 * adapter are shared by the fragment and the task, and the task's UI-thread callbacks change them.
 */
package com.britelix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemTypeFragment extends Fragment implements ItemTypeFolderInfo.ItemTypeFolderInfoListener {

    /**
     * Stores the item type as a string under "selectedItemType", and onCreate reads it back with
     * ItemType.fromString. customExtensions stays null, so scanning and the cache key use the item
     * type's own extensions.
     */
    public static ListItemTypeFragment newInstance(ItemType itemType) {
        logToTextFile("\n\n\n\n\n======== Opening ListItemTypeFragment ========\n\n\n ");
        logToTextFile("constructor : " + itemType);
        ListItemTypeFragment fragment = new ListItemTypeFragment();
        Bundle args = new Bundle();
        args.putString("selectedItemType", itemType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The extensions go straight into the field, not into the arguments Bundle. A null or empty
     * array is stored as null, so toUniqueFilterString and onPreExecute fall back to the item
     * type's extensions.
     */
    public static ListItemTypeFragment newInstance(ItemType itemType, String[] customExtensions) {
        ListItemTypeFragment fragment = new ListItemTypeFragment();
        Bundle args = new Bundle();
        args.putString("selectedItemType", itemType.toString());
        fragment.setArguments(args);
        if (customExtensions != null && customExtensions.length > 0) {
            fragment.customExtensions = customExtensions;
        } else {
            fragment.customExtensions = null;
        }
        return fragment;
    }

    private static void logToTextFile(String data) {
        BriteLixGlobals.logToTextFile("ListAppsFragment", data);
    }

    /**
     * The slower second phase of each open or close animation, in milliseconds. It is also the
     * delay before a closed folder's view is set to GONE.
     */
    private final int ANIMATION_DURATION = 500;
    private WindowManager windowManager;
    private OnItemSelectedListener mListener;
    private ItemType itemType;
    private LinearLayoutManager llManager;
    private Spinner spDeviceStorageType;
    private RecyclerView rvFolders;
    private ItemTypeFoldersRecyclerAdapter itemTypeFoldersRecyclerAdapter;
    private ArrayList<ItemTypeFolderInfo> folderInfos;
    private View vItemTypeFolderContentsContainerPoint;
    private FrameLayout frItemTypeFolderContentsContainer;
    private ItemTypeFolderInfo selectedItemTypeFolderInfo;
    private boolean isFolderContentContainerVisible;
    private ProgressBar progressBar;
    private ListItemTypeMainAsyncTask listItemTypeMainAsyncTask;
    private Point windowSize;
    /**
     * Set false in onCreate and true when a scan's onPostExecute runs; it is public so code
     * outside the fragment can read it.
     */
    public boolean isLoadingFilesAndFoldersFinished;
    private DeviceStorageType selectedDeviceStorageType;
    private LinearLayout llProgressBarContainer;
    private View vListItemTypeSearchingForFiles;
    private View vListItemTypeNoFilesFound;
    /**
     * When non-null, these replace the item type's extensions for the scan, the cache key and the
     * folder grid.
     */
    public String[] customExtensions;
    private LayoutInflater inflater;

    public ListItemTypeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logToTextFile("onCreate : ");
        isLoadingFilesAndFoldersFinished = false;
        if (getArguments() != null) {
            itemType = ItemType.fromString(getArguments().getString("selectedItemType"));
        }
        logToTextFile("onCreate : " + itemType);
    }

    /**
     * windowManager must be set before initializeVariables, which reads the display size from it.
     * initializeVariables ends by starting the first scan, and only after that does bindEvents
     * attach the spinner listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = inflater;
        logToTextFile("onCreateView Before inflate View : " + itemType);
        View v = inflater.inflate(R.layout.fragment_list_item_type, container, false);
        initializeVariables(v);
        bindEvents();
        return v;
    }

    /**
     * The host activity must implement OnItemSelectedListener, because itemSelected forwards
     * picked files to it. Any other activity makes this throw a ClassCastException with a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            logToTextFile("onAttach : " + activity);
            mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            logToTextFile("onAttach : ClassCastException");
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cancelling here stops the scan of a fragment that is leaving. The task's UI callbacks also
     * return early when the activity is gone or finishing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        cancelAsyncTaskIfRunningOrPending();
    }

    /**
     * Builds the shared-preferences key from the prefix, the comma-joined extensions, an
     * underscore and the storage enum name. For example, custom extensions {"mp3","ogg"} on
     * MAIN_STORAGE give "LIST_ITEM_TYPE_SHARED_PREFS_mp3,ogg_MAIN_STORAGE", so each storage and
     * filter has its own cache. selectedDeviceStorageType must already be set, which
     * spDeviceStorageTypeChanged does before any scan starts.
     */
    public String toUniqueFilterString() {
        String filterString = "LIST_ITEM_TYPE_SHARED_PREFS_";
        logToTextFile("toUniqueFilterString : " + filterString);
        if (customExtensions != null) {
            filterString += TextUtils.join(",", customExtensions);
        } else {
            filterString += TextUtils.join(",", itemType.getRelevantFileExtensions());
        }
        logToTextFile("toUniqueFilterString : middle " + filterString);
        filterString += "_" + selectedDeviceStorageType.name();
        logToTextFile("toUniqueFilterString : end " + filterString);
        return filterString;
    }

    /**
     * Finds the views and sets up a vertical list for the folders. The last step,
     * loadSpDeviceStorageType, also starts the first scan, so every view the task touches must be
     * found before it.
     */
    private void initializeVariables(View v) {
        logToTextFile("initializeVariables  ");
        rvFolders = (RecyclerView) v.findViewById(R.id.rvItemTypeFolders);
        rvFolders.setHasFixedSize(true);
        llManager = new LinearLayoutManager(getActivity());
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvFolders.setLayoutManager(llManager);
        logToTextFile("initializeVariables :   rvFolders ");
        frItemTypeFolderContentsContainer = (FrameLayout) v.findViewById(R.id.frItemTypeFolderContentsContainer);
        vItemTypeFolderContentsContainerPoint = frItemTypeFolderContentsContainer.findViewById(R.id.llItemTypeFolderContentsContainerPoint);
        progressBar = (ProgressBar) v.findViewById(R.id.pBarListItemType);
        spDeviceStorageType = (Spinner) v.findViewById(R.id.spDeviceStorageType);
        llProgressBarContainer = (LinearLayout) v.findViewById(R.id.llProgressBarContainer);
        logToTextFile("initializeVariables :   llProgressBarContainer ");

        vListItemTypeSearchingForFiles = v.findViewById(R.id.imgListItemTypeSearchingForFiles);
        vListItemTypeNoFilesFound = v.findViewById(R.id.imgListItemTypeNoFilesFound);
        windowSize = new Point();
        windowManager.getDefaultDisplay().getSize(windowSize);
        logToTextFile("initializeVariables :   windowSize ");

        loadSpDeviceStorageType();
        logToTextFile("initializeVariables :   loadSpDeviceStorageType ");
    }

    DeviceStorageType.DeviceStorageTypeArrayAdapter deviceStorageTypeArrayAdapter = null;

    /**
     * Fills the spinner with the available storages and selects the first. It calls
     * spDeviceStorageTypeChanged directly with that first storage, so loading starts without
     * waiting for a spinner callback.
     */
    private void loadSpDeviceStorageType() {

        deviceStorageTypeArrayAdapter = new DeviceStorageType.DeviceStorageTypeArrayAdapter(
                getActivity(),
                R.layout.sp_device_storage_type_list_item,
                DeviceStorageType.getAvailableDeviceStorages(),
                spDeviceStorageType
        );
        spDeviceStorageType.setAdapter(deviceStorageTypeArrayAdapter);
        spDeviceStorageType.setSelection(0);
        logToTextFile("loadSpDeviceStorageType :   setSelection ");
        // With only one storage there is nothing to choose, so the spinner is hidden.
        // onPostExecute checks the same count to hide the progress container and drop the list's
        // top margin.
        if (deviceStorageTypeArrayAdapter.getCount() == 1) {
            spDeviceStorageType.setVisibility(View.GONE);
        }

        spDeviceStorageTypeChanged(deviceStorageTypeArrayAdapter.getItem(0));
    }

    private void bindEvents() {
        spDeviceStorageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeviceStorageType selectedValue = (DeviceStorageType) parent.getItemAtPosition(position);
                // The spinner also reports its first selection after layout. This check stops a
                // second scan of the storage that loadSpDeviceStorageType has already started
                // loading.
                if (selectedValue != selectedDeviceStorageType) {
                    spDeviceStorageTypeChanged(selectedValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * folderInfos and its adapter are made once per fragment instance and reused for each storage
     * change. The adapter keeps the same list object, so onPreExecute clears it in place instead
     * of replacing it.
     */
    private void startLoadingFiles() {
        logToTextFile("startLoadingFiles :    ");
        if (folderInfos == null) {
            folderInfos = new ArrayList<>();
            itemTypeFoldersRecyclerAdapter = new ItemTypeFoldersRecyclerAdapter(getActivity(), folderInfos, new ItemTypeFoldersRecyclerAdapter.ItemTypeFoldersRecyclerAdapterListener() {
                @Override
                public void onViewAllClicked(ItemTypeFolderInfo singleItemTypeFolderInfo) {
                    // Files are filled in first so that fileNames holds the folder's full count
                    // before the check below. The contents view opens only when that count reaches
                    // the adapter's minimum for "view all".
                    singleItemTypeFolderInfo.populateFilesInFolderManuallyIfRequired();
                    if (singleItemTypeFolderInfo.fileNames.length >= ItemTypeFoldersRecyclerAdapter.NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT) {
                        setSelectedItemTypeFolderInfo(singleItemTypeFolderInfo);
                    }
                }
            });
            logToTextFile("startLoadingFiles :    itemTypeFoldersRecyclerAdapter ");
        }
        // A view made again for a kept fragment has a new RecyclerView, which needs the adapter too.
        rvFolders.setAdapter(itemTypeFoldersRecyclerAdapter);
        logToTextFile("startLoadingFiles :    setAdapter ");

        // The old task is cancelled before the new one is made. Only the latest storage's scan can
        // then reach onPostExecute and write the cache.
        cancelAsyncTaskIfRunningOrPending();
        listItemTypeMainAsyncTask = new ListItemTypeMainAsyncTask(getActivity(), selectedDeviceStorageType);
        logToTextFile("startLoadingFiles :    new ListItemTypeMainAsyncTask ");
        listItemTypeMainAsyncTask.executeOnPreferredExecutor();
    }

    /**
     * The selection is stored before the container is shown, because hideFolderContentsContainer
     * later reads it to find the view to hide.
     */
    private void setSelectedItemTypeFolderInfo(ItemTypeFolderInfo selectedItemTypeFolderInfo) {
        this.selectedItemTypeFolderInfo = selectedItemTypeFolderInfo;
        logToTextFile("setSelectedItemTypeFolderInfo :    " + selectedItemTypeFolderInfo.getFolderAbsolutePath());
        showFolderContentsContainer(selectedItemTypeFolderInfo);
    }

    /**
     * The order matters: hiding reads selectedItemTypeFolderInfo to find the folder view, so it
     * must run before the field is cleared.
     */
    private void clearSelectedFolderInfo() {
        hideFolderContentsContainer();
        selectedItemTypeFolderInfo = null;
    }

    /**
     * Finished tasks are skipped. cancelAsyncTask stops the file loader and then cancels the task.
     */
    private void cancelAsyncTaskIfRunningOrPending() {
        if (listItemTypeMainAsyncTask != null && listItemTypeMainAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            listItemTypeMainAsyncTask.cancelAsyncTask(true);
        }
    }

    /**
     * The first animation phase, in milliseconds. The second phase is posted with this delay so
     * the two phases run one after the other.
     */
    private final long ANIMATION_DURATION_SHORT = 250;

    /**
     * The timeline runs in three steps. From 0 to 250 ms the container is reset to fully shown,
     * then fades to 0, grows to 1.3 and slides down 150 px. From 250 to 750 ms the folder list
     * returns from alpha 0.5, scale 0.8 and 150 px up to rest. At 500 ms the folder's contents
     * view is set to GONE.
     */
    private void hideFolderContentsContainer() {
        isFolderContentContainerVisible = false;
        frItemTypeFolderContentsContainer.clearAnimation();
        frItemTypeFolderContentsContainer.setAlpha(1f);
        frItemTypeFolderContentsContainer.setScaleY(1f);
        frItemTypeFolderContentsContainer.setScaleX(1f);
        frItemTypeFolderContentsContainer.setTranslationY(0);
        frItemTypeFolderContentsContainer
                .animate()
                .setDuration(ANIMATION_DURATION_SHORT)
                .alpha(0)
                .scaleX(1.3f)
                .scaleY(1.3f)
                .translationY(150)
                .setInterpolator(new DecelerateInterpolator());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvFolders.clearAnimation();
                rvFolders.setAlpha(.5f);
                rvFolders.setScaleX(.8f);
                rvFolders.setScaleY(.8f);
                rvFolders.setTranslationY(-150); // Hide it from top.
                rvFolders
                        .animate()
                        .setDuration(ANIMATION_DURATION)
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }, ANIMATION_DURATION_SHORT);
        if (selectedItemTypeFolderInfo != null) {
            // The view is captured now because clearSelectedFolderInfo sets
            // selectedItemTypeFolderInfo to null right after this method returns, before the
            // delayed runnable runs.
            final View viewToHide = selectedItemTypeFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewToHide.setVisibility(View.GONE);
                }
            }, ANIMATION_DURATION);
        }
    }

    /**
     * This mirrors hideFolderContentsContainer. Over 250 ms the list fades to 0.5, shrinks to 0.8
     * and moves 150 px up; then the container starts at alpha 0, scale 1.3 and 150 px down and
     * settles over 500 ms.
     */
    private void showFolderContentsContainer(final ItemTypeFolderInfo singleItemTypeFolderInfo) {
        logToTextFile("showFolderContentsContainer :     " + singleItemTypeFolderInfo.getFolderAbsolutePath());
        isFolderContentContainerVisible = true;
        rvFolders.clearAnimation();
        rvFolders.setAlpha(1f);
        rvFolders.setTranslationY(0);
        rvFolders.setScaleX(1f);
        rvFolders.setScaleY(1f);
        rvFolders
                .animate()
                .setDuration(ANIMATION_DURATION_SHORT)
                .alpha(0.5f)
                .scaleY(.8f)
                .scaleX(.8f)
                .translationY(-150) // Hide it from top.
                .setInterpolator(new DecelerateInterpolator());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                frItemTypeFolderContentsContainer.clearAnimation();
                frItemTypeFolderContentsContainer.setAlpha(0f);
                frItemTypeFolderContentsContainer.setScaleX(1.3f);
                frItemTypeFolderContentsContainer.setScaleY(1.3f);
                frItemTypeFolderContentsContainer.setTranslationY(150); // Hide it from bottom.
                frItemTypeFolderContentsContainer
                        .animate()
                        .alpha(1)
                        .setDuration(ANIMATION_DURATION)
                        .translationY(0)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }, ANIMATION_DURATION_SHORT);

        // The folder's view is made visible and its grid starts loading right away, while the list
        // is still animating out. The grid uses the same custom extensions as the scan.
        View fragmentView = singleItemTypeFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
        fragmentView.setVisibility(View.VISIBLE);
        singleItemTypeFolderInfo.loadFilesGridView(getActivity(), customExtensions);
    }

    /**
     * The storage must be stored before startLoadingFiles, because the new task and the cache key
     * both read it.
     */
    public void spDeviceStorageTypeChanged(DeviceStorageType selectedItem) {
        selectedDeviceStorageType = selectedItem;
        logToTextFile("spDeviceStorageTypeChanged :    " + selectedItem);
        startLoadingFiles();
    }

    /**
     * Wraps the picked file with its icon, the item type and the application context, and hands it
     * to the host activity. mListener is null after onDetach.
     */
    public void itemSelected(File selectedFile, Drawable icon) {
        logToTextFile("itemSelected :    " + selectedFile.getName());
        SelectedItemInfo selectedItemInfo = new SelectedItemInfo(selectedFile, icon, itemType, getActivity().getApplicationContext());
        mListener.OnItemSelected(selectedItemInfo);
    }

    /**
     * Called by a folder's contents view; it closes the view just as the system back key does
     * through handleOnBackPressed.
     */
    @Override
    public void onBackButtonClicked() {
        clearSelectedFolderInfo();
    }

    @Override
    public void onItemSelected(File file, Drawable icon) {
        itemSelected(file, icon);
    }

    /**
     * A linear search that ignores case, so the cached path "/sdcard/Music" matches the published
     * path "/SDCARD/music". A result of -1 tells onProgressUpdate that the folder is new.
     */
    private int findIndexOfFolderInfoItem(String folderAbsolutePath) {
        logToTextFile("findIndexOfFolderInfoItem :    " + folderAbsolutePath);
        for (int i = 0, l = folderInfos.size(); i < l; i++) {
            if (folderInfos.get(i).getFolderAbsolutePath().equalsIgnoreCase(folderAbsolutePath)) {
                return i;
            }
        }
        logToTextFile("findIndexOfFolderInfoItem :   returning -1 for " + folderAbsolutePath);
        return -1;
    }

    /**
     * Reads a JSON object that holds a "folderInfos" array. A missing or empty string leaves the
     * list empty. On a JSON error, any entries parsed before it are kept and the error is logged.
     * It reads listItemTypeMainAsyncTask.extensions, so it must run inside onPreExecute after
     * those extensions are set.
     */
    private void loadFolderInfosFromSharedPreferencesIfExist() {
        logToTextFile("loadFolderInfosFromSharedPreferencesIfExist :    ");
        final String sharedPrefsKey = toUniqueFilterString();
        log("loadFolderInfosFromSharedPreferencesIfExist , toUniqueFilterString : " + sharedPrefsKey);
        String json = BriteLixGlobals.getStringFromSharedPreferences(getActivity(), sharedPrefsKey, null);
        logToTextFile("loadFolderInfosFromSharedPreferencesIfExist :  json  " + json);
        if (TextUtils.isEmpty(json)) {
            logToTextFile("loadFolderInfosFromSharedPreferencesIfExist :   json Is Empty ");
            return;
        }

        try {
            JSONObject rootJsonObject = new JSONObject(json);
            JSONArray folderInfosJsonArray = rootJsonObject.getJSONArray("folderInfos");
            for (int i = 0; i < folderInfosJsonArray.length(); i++) {

                JSONObject folderInfoJsonObject = folderInfosJsonArray.getJSONObject(i);

                ItemTypeFolderInfo singleItemTypeFolderInfo = ItemTypeFolderInfo.from(
                        getActivity(),
                        itemType,
                        this,
                        folderInfoJsonObject,
                        listItemTypeMainAsyncTask.extensions
                );

                folderInfos.add(singleItemTypeFolderInfo);
            }
        } catch (JSONException e) {
            logToTextFile("loadFolderInfosFromSharedPreferencesIfExist :  JSONException  " + e);
            e.printStackTrace();
        }
        logToTextFile("loadFolderInfosFromSharedPreferencesIfExist :   end ");
    }

    /**
     * Overwrites the cache entry for the current storage and filter. It writes the folders and
     * also a "timestamp" in epoch milliseconds.
     */
    private void saveFolderInfosToSharedPrefs() {
        final String sharedPrefsKey = toUniqueFilterString();

        logToTextFile("saveFolderInfosToSharedPrefs :   sharedPrefsKey " + sharedPrefsKey);
        JSONObject rootJsonObject = new JSONObject();
        JSONArray folderInfosJsonArray = new JSONArray();
        // i counts only the entries written, so the array stays dense when folders are skipped or
        // fail to serialize. For example, with folders A (cache only), B and C, B goes to index 0
        // and C to index 1.
        int i = 0;
        for (ItemTypeFolderInfo singleFolderInfo : folderInfos) {
            try {
                if (singleFolderInfo.isFromCacheOnly == false) {
                    folderInfosJsonArray.put(i, singleFolderInfo.toJsonObject());
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            rootJsonObject.put("folderInfos", folderInfosJsonArray);
            rootJsonObject.put("timestamp", new Date().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BriteLixGlobals.saveToSharedPreferences(getActivity(), sharedPrefsKey, rootJsonObject.toString());
        logToTextFile("saveFolderInfosToSharedPrefs :   saved ");
    }

    /**
     * Returns false when the press was used to close an open folder. It returns true when no
     * folder is open, so the caller can go on with its own back handling.
     */
    public boolean handleOnBackPressed() {

        logToTextFile("handleOnBackPressed :   is  null ");
        boolean result = false;
        if (selectedItemTypeFolderInfo != null) {
            logToTextFile("handleOnBackPressed :   is not null ");
            clearSelectedFolderInfo();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The task is an inner class, so it reads the fragment's fields directly. Progress items map a
     * folder's absolute path to its file names, and the result is the folder list.
     */
    public class ListItemTypeMainAsyncTask extends AsyncTaskV2<Object, MapEntry<String, String[]>, ArrayList<ItemTypeFolderInfo>> {
        FilesAndFoldersLoader filesAndFoldersLoader;
        Context context;
        public List<String> extensions;
        DeviceStorageType deviceStorageType;

        /**
         * The storage is captured here, so a later spinner change can't alter the storage that a
         * running scan reads.
         */
        public ListItemTypeMainAsyncTask(Context context, DeviceStorageType storageDeviceType) {
            logToTextFile("ListItemTypeMainAsyncTask : const  " + storageDeviceType);
            this.context = context;
            this.deviceStorageType = storageDeviceType;
        }

        /**
         * Runs on the UI thread before the scan. It picks the extensions, replaces the list with
         * the cached folders, and shows the searching state. The list also gets a 50 dp top
         * margin.
         */
        @Override
        protected void onPreExecute() {

            logToTextFile("ListItemTypeMainAsyncTask : onPreExecute  " + customExtensions);
            if (customExtensions != null) {
                // Arrays.asList gives a fixed-size list backed by customExtensions.
                extensions = Arrays.asList(customExtensions);
            } else {
                extensions = itemType.getRelevantFileExtensions();
            }
            // Clear first to prevent duplicates.
            folderInfos.clear();
            logToTextFile("ListItemTypeMainAsyncTask onPreExecute : folderInfos clear ");
            loadFolderInfosFromSharedPreferencesIfExist();
            itemTypeFoldersRecyclerAdapter.notifyDataSetChanged();
            logToTextFile("ListItemTypeMainAsyncTask onPreExecute : notifyDataSetChanged ");
            progressBar.setVisibility(View.VISIBLE);
            llProgressBarContainer.setVisibility(View.VISIBLE);
            vListItemTypeSearchingForFiles.setVisibility(View.VISIBLE);
            vListItemTypeNoFilesFound.setVisibility(View.GONE);
            logToTextFile("ListItemTypeMainAsyncTask onPreExecute : vListItemTypeNoFilesFound ");
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
            layoutParams.setMargins(0, BriteLixGlobals.convertDpToPixels(50, getActivity()), 0, 0);
            logToTextFile("ListItemTypeMainAsyncTask onPreExecute : end ");
        }

        /**
         * Each folder the loader finishes is passed on through publishProgress, and
         * onProgressUpdate handles it on the UI thread. A storage type matching neither case
         * starts no loading. After an Exception the shared folderInfos is still returned. After an
         * Error an empty list is returned, so onPostExecute shows the no-files view.
         */
        @Override
        protected ArrayList<ItemTypeFolderInfo> doInBackground(Object... params) {
            if (isCancelled()) {
                return null;
            }

            try {
                filesAndFoldersLoader = new FilesAndFoldersLoader(
                        context,
                        extensions,
                        new FilesAndFoldersLoader.FilesAndFoldersLoaderListener() {
                            @Override
                            public void onSingleFolderLoadingComplete(MapEntry<String, String[]> item) {
                                logToTextFile("ListItemTypeMainAsyncTask doInBackground onSingleFolderLoadingComplete :  " + item.getKey());
                                publishProgress(item);

                            }

                            @Override
                            public void onAllFoldersLoadingComplete(HashMap<String, ArrayList<File>> hashMap) {
                                logToTextFile("ListItemTypeMainAsyncTask doInBackground : onAllFoldersLoadingComplete ");

                            }

                            @Override
                            public void onCancelled() {
                                logToTextFile("ListItemTypeMainAsyncTask doInBackground : onCancelled ");
                            }
                        }
                );

                switch (deviceStorageType) {
                    case MAIN_STORAGE:
                        logToTextFile("ListItemTypeMainAsyncTask doInBackground : startLoadingFilesFromExternalStorage ");
                        filesAndFoldersLoader.startLoadingFilesFromExternalStorage();
                        break;
                    case EXTERNAL_STORAGE:
                        logToTextFile("ListItemTypeMainAsyncTask doInBackground : startLoadingFilesFromSecondaryStorage ");
                        filesAndFoldersLoader.startLoadingFilesFromSecondaryStorage();
                        break;
                }
            } catch (Error error) {
                ExceptionManager.processCaughtException(getActivity(), error, "Error in loading Files And Folder async task ");
                return new ArrayList<>();
            } catch (Exception exp) {
                ExceptionManager.processCaughtException(getActivity(), exp, "Error in loading Files And Folder async task ");
            }
            return folderInfos;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemTypeFolderInfo> singleItemTypeFolderInfos) {

            // The fragment can outlive its activity, so nothing is saved or touched once the
            // activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;

            // Saved here, on the UI thread, once every folder the scan published has been added;
            // a cancelled scan never gets here, so it can't save under another storage's key.
            // Only entries with isFromCacheOnly false are written, so folders that were only
            // restored from the cache are not saved again.
            saveFolderInfosToSharedPrefs();

            progressBar.setVisibility(View.GONE);
            isLoadingFilesAndFoldersFinished = true;
            // With a single storage the progress container is hidden and the list's top margin
            // drops to 0. Otherwise the 50 dp margin set in onPreExecute stays.
            if (spDeviceStorageType.getAdapter().getCount() == 1) {
                llProgressBarContainer.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
            }
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            // The no-files image shows when the result is null or empty; with folders restored
            // from the cache it stays hidden.
            if (singleItemTypeFolderInfos == null || singleItemTypeFolderInfos.size() == 0) {
                vListItemTypeNoFilesFound.setVisibility(View.VISIBLE);
            }

            if (isCancelled()) {
            }
        }

        @Override
        protected void onProgressUpdate(MapEntry<String, String[]>... entries) {
            if (getActivity() == null || getActivity().isFinishing()) return;
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            String folderAbPath = entries[0].getKey();
            int itemIndex = findIndexOfFolderInfoItem(folderAbPath);

            if (itemIndex != -1) {
                ItemTypeFolderInfo singleItemTypeFolderInfo = folderInfos.get(itemIndex);

                singleItemTypeFolderInfo.mergeWith(entries[0].getValue());

                // We need to update the view to make it shows the new data.
                if (singleItemTypeFolderInfo.currentViewHolder != null) {
                    BriteLixGlobals.log("==== currentViewHolder binding asdf : " + singleItemTypeFolderInfo);
                    singleItemTypeFolderInfo.currentViewHolder.setRvTopItemsInFolderAdapter(singleItemTypeFolderInfo.topFilesRecyclerAdapter);
                } else {
                    BriteLixGlobals.log("==== currentViewHolder is null : " + singleItemTypeFolderInfo);
                }
            } else {
                log("==== Index is -1 adding new item (" + folderInfos.size() + ") : " + folderAbPath);
                ItemTypeFolderInfo singleItemTypeFolderInfo = new ItemTypeFolderInfo(getActivity(), itemType, folderAbPath, entries[0].getValue(), null, ListItemTypeFragment.this, extensions);
                folderInfos.add(singleItemTypeFolderInfo);
                itemTypeFoldersRecyclerAdapter.notifyItemInserted(folderInfos.size() - 1);
            }
        }

        /**
         * The loader is stopped before the task itself is cancelled. A cancelled task gets
         * onCancelled in place of onPostExecute, so it never writes the cache.
         */
        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            if (filesAndFoldersLoader != null) {
                filesAndFoldersLoader.cancelRunning();
            }
            cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Tags messages with the runtime class's simple name.
     */
    private void log(String log) {
        BriteLixGlobals.log(this.getClass().getSimpleName(), log);
    }
}
