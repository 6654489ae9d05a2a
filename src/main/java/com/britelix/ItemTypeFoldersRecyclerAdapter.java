/*
 * Feeds a RecyclerView with one row per folder, showing a file count label, the folder name, a
 * friendly path and a nested list of top files. Binding links the folder info and the holder in
 * both directions. Recycling clears both links, so a folder's currentViewHolder only points at a
 * holder while that holder shows it. The nested adapter is expected to exist on the folder info
 * already, and the listener is handed to every holder it creates.
 */
package com.britelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ItemTypeFoldersRecyclerAdapter extends RecyclerView.Adapter<ItemTypeFolderInfo.ItemTypeFoldersViewHolder> {

    private ArrayList<ItemTypeFolderInfo> itemTypeFolderInfos;
    private Context context;
    private LayoutInflater inflater;
    private ItemTypeFoldersRecyclerAdapterListener listener;

    public static final int NO_OF_ITEMS_IN_TOP_FILES = 15;
    /**
     * At this count or more the label reads "View All n". For example, 5 files show "View All 5"
     * and 4 files show "4".
     */
    public static final int NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT = 5;

	public ItemTypeFoldersRecyclerAdapter(Context context, ArrayList<ItemTypeFolderInfo> itemTypeFolderInfos, ItemTypeFoldersRecyclerAdapterListener listener) {
		this.itemTypeFolderInfos = itemTypeFolderInfos;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ItemTypeFolderInfo.ItemTypeFoldersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.rv_item_type_folders_list_item, viewGroup, false);
        return new ItemTypeFolderInfo.ItemTypeFoldersViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(final ItemTypeFolderInfo.ItemTypeFoldersViewHolder itemTypeFoldersViewHolder, int i) {
        ItemTypeFolderInfo itemTypeFolderInfo = itemTypeFolderInfos.get(i);
        itemTypeFoldersViewHolder.itemTypeFolderInfo = itemTypeFolderInfo;
        // Gives the folder info a way to reach the row currently showing it. It is cleared again
        // in onViewRecycled.
        itemTypeFolderInfo.currentViewHolder = itemTypeFoldersViewHolder;
        int noOfItems = itemTypeFolderInfo.noOfFiles;
        if (noOfItems >= NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT) {
            itemTypeFoldersViewHolder.tvNoOfItems.setText("View All " + noOfItems);
        } else {
            itemTypeFoldersViewHolder.tvNoOfItems.setText(""+noOfItems);
        }

        itemTypeFoldersViewHolder.tvFolderName.setText(itemTypeFolderInfo.folderName);
        itemTypeFoldersViewHolder.tvItemTypeFolderListItemFolderPath.setText(DeviceStorageType.formatFilePathToFriendlyString(itemTypeFolderInfo.getFolderAbsolutePath()));

        // If no nested adapter has been built yet, only a log line is written and no nested
        // adapter is set for this bind.
        if (itemTypeFolderInfo.topFilesRecyclerAdapter != null) {
            itemTypeFoldersViewHolder.setRvTopItemsInFolderAdapter(itemTypeFolderInfo.topFilesRecyclerAdapter);

        } else {
            BriteLixGlobals.log("===== This line should not be reached After real loading:- " + itemTypeFolderInfo.folderName);
        }
    }

    @Override
    public void onViewRecycled(ItemTypeFolderInfo.ItemTypeFoldersViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears both sides so the recycled holder drops the old folder and the folder stops
        // pointing at a holder that may soon show another row.
        if (holder.itemTypeFolderInfo != null) {
            holder.itemTypeFolderInfo.currentViewHolder = null;
            holder.itemTypeFolderInfo = null;
        }
    }

    @Override
    public int getItemCount() {
        return itemTypeFolderInfos.size();
    }

    /**
     * Implemented by the owner and passed to every holder; the holder decides when to call it.
     */
    public static interface ItemTypeFoldersRecyclerAdapterListener {
        public void onViewAllClicked(ItemTypeFolderInfo itemTypeFolderInfo);
    }
}
