/*
 * Holds everything shown for one folder of a given ItemType: the file names kept by the extension
 * filter, their count, up to NO_OF_ITEMS_IN_TOP_FILES "top" files with their horizontal adapter,
 * and the lazily built contents screen. An instance comes either from a live listing (names given)
 * or from a cached JSON entry via from (names null, isFromCacheOnly true); the names are filled in
 * later by mergeWith, populateFilesInFolderManuallyIfRequired or loadFilesGridView.
 * getFolderContentsView must run before loadFilesGridView, because it creates the RecyclerView and
 * grid manager that the adapter, the scroll listener and the delayed icon-loading runnable use.
 * toJsonObject and from form the cache round trip.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.adapters.SlideInRightAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTypeFolderInfo {
    /**
     * Joins top file names in the cached JSON; from splits on it with String.split, whose regex
     * treats these characters literally, so "a.jpg,_T_TOP_,b.png" gives two names.
     */
    private static final String STRING_SPLITTER = ",_T_TOP_,";
    public ItemTypeFoldersViewHolder currentViewHolder;
    public Context context;
    public File folder;
    public ArrayList<File> topFiles;

    public String folderName;
    public String[] fileNames;
    public List<String> extensions;
    ItemType itemType;
    /**
     * Count after filtering, or the count restored from JSON by from while the names are still
     * unknown.
     */
    public int noOfFiles = 0;
    ItemTypeFolderInfoListener listener;
    public ItemTypeFolderTopItemsRecyclerAdapter topFilesRecyclerAdapter;
    private ItemTypeFilesInFolderRecyclerAdapter itemTypeFilesInFolderRecyclerAdapter;
    /**
     * True while only cached data is held (no names yet); cleared when names are merged in.
     */
    public boolean isFromCacheOnly = false;
    private RecyclerView rvFilesInFolder;
    private GridLayoutManager gridLayoutManager;
    public boolean isUsingBiggerView;
    public View llFolderContents;
    public boolean hasCustomIcon;
    /**
     * Last scroll state seen by the grid's scroll listener.
     */
    public int lastGridViewScrollType;

    /**
     * fileNames may be null (cache case). A null topFiles leaves the empty list created first.
     * With names given, the filter replaces them, resets noOfFiles and rebuilds the top files and
     * their adapter. Without names, the top adapter is built from the given top files as they are.
     */
    public ItemTypeFolderInfo(Context context, ItemType itemType, String folderAbsolutePath, String[] fileNames, ArrayList<File> topFiles, ItemTypeFolderInfoListener listener, List<String> extensions) {
        this.context = context;
        this.folder = new File(folderAbsolutePath);
        this.topFiles = new ArrayList<>();
        this.folderName = folder.getName();
        this.fileNames = fileNames; //fileNames can be null
        this.extensions = extensions;
        this.itemType = itemType;
        this.listener = listener;
        if(topFiles != null) {
            this.topFiles = topFiles;
        }
        if (itemType == ItemType.VIDEO || itemType == ItemType.IMAGE) {
            isUsingBiggerView = true;
        } else {
            isUsingBiggerView = false;
        }

        if(itemType == ItemType.MUSIC || itemType == ItemType.VIDEO || itemType == ItemType.IMAGE
                || itemType == ItemType.APPLICATION || itemType == ItemType.APK) {
            hasCustomIcon = true;
        } else {
            hasCustomIcon = false;
        }

        if(fileNames != null) {
            // Overwritten by filterFileNamesToRelevantOnes on the next line with the filtered
            // count.
            noOfFiles = fileNames.length;
            isFromCacheOnly = false;
            filterFileNamesToRelevantOnes();
        } else {
            isFromCacheOnly = true;
            topFilesRecyclerAdapter = new ItemTypeFolderTopItemsRecyclerAdapter(context, itemType, topFiles, listener);
        }
        // Views are created later, by getFolderContentsView and loadFilesGridView.
        rvFilesInFolder = null;
        itemTypeFilesInFolderRecyclerAdapter = null;
        llFolderContents = null;

    }

    /**
     * folderAbsolutePath and noOfFiles are required (getString and getInt throw JSONException when
     * missing); topFiles is optional, and a cached top name is kept only if its file still exists.
     * Example: "a.jpg,_T_TOP_,b.jpg" with b.jpg deleted gives one top file.
     */
    public static ItemTypeFolderInfo from(Context context, ItemType itemType, ItemTypeFolderInfoListener listener, JSONObject jsonObject, List<String> extensions) throws JSONException {
        ArrayList<File> topFiles = new ArrayList<>();
        String folderAbsolutePath = jsonObject.getString("folderAbsolutePath");
        if (jsonObject.has("topFiles")) {
            String[] topFileNames = jsonObject.getString("topFiles").split(STRING_SPLITTER);
            for (String topFileName : topFileNames) {
                File topFile = new File(folderAbsolutePath + File.separator + topFileName);
                if (topFile.exists()) {
                    topFiles.add(topFile);
                }
            }
        }

        ItemTypeFolderInfo itemTypeFolderInfo = new ItemTypeFolderInfo(context, itemType, folderAbsolutePath, null, topFiles, listener, extensions);
        // Set after construction because the constructor, given null names, leaves noOfFiles at 0.
        itemTypeFolderInfo.noOfFiles = jsonObject.getInt("noOfFiles");
        return itemTypeFolderInfo;
    }

    /**
     * Lists the folder only when nothing has been merged yet. If listing fails, folder.list()
     * returns null and the folder counts as empty.
     */
    public void populateFilesInFolderManuallyIfRequired() {
        if(fileNames == null) {
            String[] folderFileNames = folder.list();
            mergeWith(folderFileNames != null ? folderFileNames : new String[0]);
        }
    }

    /**
     * Only the first set of names is taken: once fileNames is non-null, later calls change
     * nothing.
     */
    public void mergeWith(String[] fileNames) {
        if(this.fileNames == null) {
            this.isFromCacheOnly = false;
            this.fileNames = fileNames;
            filterFileNamesToRelevantOnes();
        }
    }

    public File getChildFile(int position) {
        // Throws ArrayIndexOutOfBoundsException outside 0..fileNames.length-1; callers in the
        // adapter depend on that being an IndexOutOfBoundsException.
        return new File(getFolderAbsolutePath() + File.separator + fileNames[position]);
    }

    /**
     * Keeps names whose text after the last dot is in extensions, matched in lower case. A name
     * with no dot is dropped; "a.tar.gz" is tested as "gz". It also resets noOfFiles and rebuilds
     * the top files, so the order of these steps matters.
     */
    private void filterFileNamesToRelevantOnes() {
        // Requires fileNames to be non-null.
        String[] tFileNames = fileNames;
        List<String> tFileNamesList = new ArrayList<>();
        int lastIndexOfDot;
        for (String fileName : tFileNames) {
            lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot != -1 && extensions.contains(fileName.substring(lastIndexOfDot + 1).toLowerCase(BriteLixGlobals.getEnglishLocale()))) {
                tFileNamesList.add(fileName);
            }
        }
        fileNames = tFileNamesList.toArray(new String[tFileNamesList.size()]);
        noOfFiles = fileNames.length;
        initializeTopFilesList();
    }

    /**
     * Walks the names in order, keeps those whose extension is in extensions, and stops as soon as
     * NO_OF_ITEMS_IN_TOP_FILES are kept; a new top adapter then replaces topFilesRecyclerAdapter.
     */
    public void initializeTopFilesList() {
        topFiles.clear();
        int size = fileNames.length;
        String extension;
        for (int i = 0; i < size; i++) {
            extension = BriteLixGlobals.getFileExtension(fileNames[i]);
            if ( extension != null && extensions.contains(extension.toLowerCase(BriteLixGlobals.getEnglishLocale()))) {
                topFiles.add(getChildFile(i));
            } else {
                continue;
            }
            // Checked after each add, so the list ends with exactly the limit when enough names
            // match, and the rest of the array is not scanned.
            if (topFiles.size() >= ItemTypeFoldersRecyclerAdapter.NO_OF_ITEMS_IN_TOP_FILES) {
                break;
            }
        }
        topFilesRecyclerAdapter = new ItemTypeFolderTopItemsRecyclerAdapter(context, itemType, topFiles, listener);
    }

    /**
     * Debounce: cancelling the pending run before posting means a burst of scroll-state changes
     * yields one load, timeMilliseconds after the last change.
     */
    private void runLoadRealIconsHandler(int timeMilliseconds) {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, timeMilliseconds);
    }

    private void removeLoadRealIconsHandler() {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
    }

    /**
     * A Handler built with no Looper binds to the thread creating this object, so construction
     * must happen on a thread with a Looper, and the runnable runs on that thread.
     */
    Handler loadRealIconsHandler = new Handler();
    Runnable loadRealIconsRunnable = new Runnable() {
        @Override
        public void run() {
            ItemTypeFolderInfo.this.log("Running handler loadRealIcons");
            try {
                // Needs both the adapter from loadFilesGridView and the views from
                // getFolderContentsView; if either is still null the exception is caught and
                // logged here.
                itemTypeFilesInFolderRecyclerAdapter.loadRealImagesForItems(gridLayoutManager, rvFilesInFolder);
            } catch (Exception e) {
                log("Error in handler loadRealIcons");
                e.printStackTrace();
            }
        }
    };

    public void loadFilesGridView(Context context, final String[] customExtensions) {
        // Runs at most once per instance, since the adapter is created only when none exists;
        // rvFilesInFolder must already be set by getFolderContentsView.
        if (itemTypeFilesInFolderRecyclerAdapter == null) {
            // Cached folder never merged: list it now so the grid has names.
            if (isFromCacheOnly && fileNames == null) {
                fileNames = folder.list();
                filterFileNamesToRelevantOnes();
            }
            // The adapter receives the current fileNames array, and the context passed to this
            // method, not the field.
            itemTypeFilesInFolderRecyclerAdapter = new ItemTypeFilesInFolderRecyclerAdapter(context, fileNames, itemType, this, new ItemTypeFilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                @Override
                public void onItemClicked(File file, Drawable drawable) {
                    listener.onItemSelected(file, drawable);
                }
            });
            // Keeps up to 100 off-screen item views so scrolling back reuses them without
            // rebinding.
            rvFilesInFolder.setItemViewCacheSize(100);
            rvFilesInFolder.setAdapter(itemTypeFilesInFolderRecyclerAdapter);
            // Only these four types get delayed real-icon loading driven by scrolling.
            if(itemType == ItemType.VIDEO || itemType == ItemType.APK || itemType == ItemType.MUSIC || itemType == ItemType.IMAGE) {
                rvFilesInFolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Load real icons once scrolling has stopped or is settling
                        lastGridViewScrollType = newState;
                        // IDLE posts a load after 250 ms, SETTLING after 500 ms, DRAGGING posts
                        // nothing but leaves an earlier pending load in place. Example: a fling
                        // posts a 500 ms load, and reaching IDLE 100 ms later replaces it with one
                        // 250 ms later.
                        switch (newState){
                            case RecyclerView.SCROLL_STATE_IDLE :
                                runLoadRealIconsHandler(500/2);
                                break;
                            case RecyclerView.SCROLL_STATE_SETTLING:
                                runLoadRealIconsHandler(500);
                                break;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
                // First load 500 ms after the adapter is set, so the grid has laid out its first
                // visible items.
                runLoadRealIconsHandler(500);
            }
        }
    }

    /**
     * Inflates the contents screen once and adds it to viewGroup itself; later calls return the
     * cached view without adding it again.
     */
    public View getFolderContentsView(LayoutInflater inflater, ViewGroup viewGroup) {
        if (llFolderContents != null) {
            return llFolderContents;
        }
        llFolderContents = inflater.inflate(R.layout.ll_item_type_folder_contents, viewGroup, false);
        viewGroup.addView(llFolderContents);
        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderName)).setText(folderName);
        String folderPath = folder.getPath();
        // Removes the trailing "/folderName" to get the parent path.
        folderPath = folderPath.substring(0, folderPath.length() - (File.separator + folderName).length());
        folderPath = DeviceStorageType.formatFilePathToFriendlyString(folderPath);
        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderPath)).setText(folderPath);
        int tNoOfFiles = noOfFiles;
        // Only counts above 1 get the plural, so 0 shows as "0 Item".
        if (tNoOfFiles > 1) {
            ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(String.valueOf(tNoOfFiles) + " Items");
        } else {
            ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(String.valueOf(tNoOfFiles) + " Item");
        }
        rvFilesInFolder = llFolderContents.findViewById(R.id.rvItemTypeFilesInFolder);
        // Three columns; this is the manager loadRealImagesForItems later queries for the visible
        // range.
        gridLayoutManager = new GridLayoutManager(context, 3);
        rvFilesInFolder.setLayoutManager(gridLayoutManager);
        llFolderContents.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackButtonClicked();
            }
        });
        return llFolderContents;
    }

    public String getFolderAbsolutePath() {
        return folder.getAbsolutePath();
    }

    public interface ItemTypeFolderInfoListener {
        void onItemSelected(File file, Drawable icon);

        void onBackButtonClicked();
    }

    /**
     * Holder for one top file in a folder's horizontal strip; file is assigned elsewhere, and a
     * click on the icon reports it with the icon's current drawable.
     */
    public static class ItemTypeFolderTopItemsViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFileName;
        public View itemView;
        public Bitmap bitmap;
        public File file;
        public ImageView imgIcon;

        public ItemTypeFolderTopItemsViewHolder(View itemView, ItemType itemType, ItemTypeFolderInfoListener listener) {
            super(itemView);
            this.itemView = itemView;
            imgIcon = itemView.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);
            // For VIDEO and IMAGE no name view is looked up, so tvFileName stays null for those
            // types.
            if(itemType != ItemType.VIDEO && itemType != ItemType.IMAGE) {
                tvFileName = itemView.findViewById(R.id.tvItemTypeFolderTopItemListItemFileName);
            }
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && file != null) {
                        listener.onItemSelected(file, imgIcon.getDrawable());
                    } else {
                        BriteLixGlobals.log("=========== This should not happen file is null in onClick Top Items " + String.valueOf(listener) + ",," + file);
                    }
                }
            });
        }
    }

    /**
     * Holder for one grid item; a click anywhere on the item reports the bound file and its icon's
     * current drawable through the adapter listener.
     */
    public static class ItemTypeFilesInFolderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFileName;
        public TextView tvFileSize;
        public ImageView imgIcon;
        public View itemView;
        public File file;

        ItemTypeFilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFilesInFolderRecyclerAdapterListener;

        public ItemTypeFilesInFolderViewHolder(View itemView, ItemTypeFilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFilesInFolderRecyclerAdapterListener) {
            super(itemView);
            this.itemTypeFilesInFolderRecyclerAdapterListener = itemTypeFilesInFolderRecyclerAdapterListener;
            this.itemView = itemView;
            tvFileName = itemView.findViewById(R.id.tvItemTypeFileListItemFileName);
            tvFileSize = itemView.findViewById(R.id.tvItemTypeFileListItemFileSize);
            imgIcon = itemView.findViewById(R.id.imgItemTypeFileListItemIcon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file != null) {
                        itemTypeFilesInFolderRecyclerAdapterListener.onItemClicked(file, imgIcon.getDrawable());
                    } else {
                        BriteLixGlobals.log("=========== This should not happen file is null in onClick");
                    }
                }
            });
        }
    }

    /**
     * Holder for one folder row with its horizontal top-items strip; a click on the row opens the
     * folder only once itemTypeFolderInfo has been assigned.
     */
    public static class ItemTypeFoldersViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFolderName;
        public TextView tvItemTypeFolderListItemFolderPath;
        public TextView tvNoOfItems;

        public View itemView;
        public RecyclerView rvTopItemsInFolder;
        public LinearLayoutManager llManager;

        ItemTypeFoldersRecyclerAdapter.ItemTypeFoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;

        public ItemTypeFolderInfo itemTypeFolderInfo;

        public ItemTypeFoldersViewHolder(View itemView, ItemTypeFoldersRecyclerAdapter.ItemTypeFoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener) {
            super(itemView);
            this.itemTypeFoldersRecyclerAdapterListener = itemTypeFoldersRecyclerAdapterListener;
            this.itemView = itemView;
            tvFolderName = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            tvItemTypeFolderListItemFolderPath = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            tvNoOfItems = itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);
            rvTopItemsInFolder = itemView.findViewById(R.id.rvTopItemsInFolder);
            llManager = new LinearLayoutManager(MyApplication.getSharedApplicationContext());
            llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvTopItemsInFolder.setLayoutManager(llManager);
            // Cache size equals the top-file limit, so every top item of a row can stay bound.
            rvTopItemsInFolder.setItemViewCacheSize(ItemTypeFoldersRecyclerAdapter.NO_OF_ITEMS_IN_TOP_FILES);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemTypeFolderInfo != null) {
                        itemTypeFoldersRecyclerAdapterListener.onViewAllClicked(itemTypeFolderInfo);
                    } else {
                        BriteLixGlobals.log("=========== This should not happen temTypeFolderInfo is null in onClick");
                    }
                }
            });
        }

        /**
         * Wraps the adapter in a slide-in animation that plays 500 ms with deceleration, only the
         * first time each position appears.
         */
        public void setRvTopItemsInFolderAdapter(ItemTypeFolderTopItemsRecyclerAdapter adapter) {
            SlideInRightAnimationAdapter animationAdapter = new SlideInRightAnimationAdapter(adapter);
            animationAdapter.setFirstOnly(true);
            animationAdapter.setInterpolator(new DecelerateInterpolator());
            animationAdapter.setDuration(500);
            rvTopItemsInFolder.setAdapter(animationAdapter);
        }

    }

    public String toString() {
        return getFolderAbsolutePath();
    }

    /**
     * Writes the cache entry read back by from: path, count and top file names joined by
     * STRING_SPLITTER, for example "a.jpg,_T_TOP_,b.png"; no top files gives "".
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("folderAbsolutePath", getFolderAbsolutePath());
        object.put("noOfFiles", noOfFiles);
        ArrayList<String> list = new ArrayList<>();
        for (File file : topFiles) {
            list.add(file.getName());
        }
        object.put("topFiles", TextUtils.join(STRING_SPLITTER, list));

        return object;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ItemTypeFolderInfo) {
            ItemTypeFolderInfo itemTypeFolderInfo = (ItemTypeFolderInfo) obj;
            return itemTypeFolderInfo.getFolderAbsolutePath().equalsIgnoreCase(getFolderAbsolutePath());
        } else if (obj instanceof String) {
            return ((String) obj).equalsIgnoreCase(getFolderAbsolutePath());
        }
        return false;
    }

    /**
     * Tags each message with the simple class name.
     */
    private void log(String message) {
        BriteLixGlobals.log(getClass().getSimpleName(), message);
    }
}
