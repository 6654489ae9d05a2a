/*
 * Adapter for the grid of files inside one folder: it inflates one item layout per folder, binds
 * file name, size and default icon from the folder's ItemTypeFolderInfo, and turns item clicks
 * into listener calls. Real icons are not loaded during binding. loadRealImagesForItems, which
 * ItemTypeFolderInfo calls after scrolling pauses, starts one FileIconLoader per visible position
 * and writes each finished bitmap into whatever holder then shows that position.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ItemTypeFolderInfo.ItemTypeFilesInFolderViewHolder;

import java.io.File;

public class ItemTypeFilesInFolderRecyclerAdapter extends RecyclerView.Adapter<ItemTypeFilesInFolderViewHolder> {

    private Context context;
    public ItemType itemType;
    private LayoutInflater inflater;
    public ItemTypeFolderInfo itemTypeFolderInfo;
    private ItemTypeFilesInFolderRecyclerAdapterListener listener;
    private boolean forceUseThumbnailUtils;
    /**
     * Array whose length gives the item count; the file for a position is read through
     * itemTypeFolderInfo.getChildFile, which indexes the folder info's own array.
     */
    public String[] fileNames;

    public ItemTypeFilesInFolderRecyclerAdapter(Context context, String[] fileNames, ItemType itemType, ItemTypeFolderInfo itemTypeFolderInfo, ItemTypeFilesInFolderRecyclerAdapterListener listener) {
        this.context = context;
        this.itemType = itemType;
        this.fileNames = fileNames;
        this.inflater = LayoutInflater.from(context);
        this.itemTypeFolderInfo = itemTypeFolderInfo;
        this.listener = listener;
    }

    @Override
    public ItemTypeFilesInFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if ( itemTypeFolderInfo.isUsingBiggerView) {
            view = inflater.inflate(R.layout.rv_item_type_files_in_folder_list_item_big, parent, false);
        } else {
            view = inflater.inflate(R.layout.rv_item_type_files_in_folder_list_item, parent, false);
        }

        return new ItemTypeFilesInFolderViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(final ItemTypeFilesInFolderViewHolder holder, final int position) {
        File file = itemTypeFolderInfo.getChildFile(position);
        holder.file = file;


        // Name and size text are set only for the small layout; with the big layout those text
        // views are left untouched here.
        if ( itemTypeFolderInfo.isUsingBiggerView == false) {
            holder.tvFileName.setText(BriteLixGlobals.formatFileNameToDisplayInGridView(file.getName()));
            holder.tvFileSize.setText(BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(BriteLixGlobals.getFileSizeInBytes(file)));
        }

        // With a custom icon the image view keeps whatever bitmap it held until
        // loadRealImagesForItems replaces it; otherwise the extension-based default icon is set on
        // every bind.
        if(itemTypeFolderInfo.hasCustomIcon == false) {
            holder.imgIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, context));
        }
    }

    @Override
    public void onViewRecycled(ItemTypeFilesInFolderViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface ItemTypeFilesInFolderRecyclerAdapterListener {
        void onItemClicked(File file, Drawable icon);
    }

    @Override
    public int getItemCount() {
        // Equals fileNames.length as given to the constructor; when built by
        // ItemTypeFolderInfo.loadFilesGridView this is the same array the folder info held at that
        // moment.
        return fileNames.length;
    }

    /**
     * Must run after the grid has laid out, since it asks the layout manager for the visible
     * range; each call starts new loaders, so the caller debounces it.
     */
    public void loadRealImagesForItems(final GridLayoutManager gridLayoutManager, final RecyclerView recyclerView) {
        try {
        int first = gridLayoutManager.findFirstVisibleItemPosition();
        int last = gridLayoutManager.findLastVisibleItemPosition();
        BriteLixGlobals.log("@@@@ loadRealImagesForItems : " + first + "," + last);
        // Caps last at the item count, so the loop can still reach index getItemCount();
        // getChildFile then throws and the catch below ends the loop, leaving loaders already
        // started running. With nothing visible both positions are RecyclerView.NO_POSITION (-1)
        // and the first index throws the same way.
        if(last > getItemCount()) last = getItemCount();
        for(int i=first; i <= last ; i++) {
            File file = itemTypeFolderInfo.getChildFile(i);
            final int finalPosition = i;
            // One loader per visible position, started by executeOnPreferredExecutor; the
            // callbacks report back after the loop has moved on.
            FileIconLoader fileIconLoader = new FileIconLoader(file, i, context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(File file, Bitmap bitmap, int position) {

                    try {
                        // The view is looked up when the bitmap arrives, not when the load starts,
                        // because the row may have scrolled away or been reused; a null view means
                        // the bitmap is dropped.
                        View v = gridLayoutManager.findViewByPosition(position);
                        if(v != null) {
                            ItemTypeFilesInFolderViewHolder holder = (ItemTypeFilesInFolderViewHolder) recyclerView.getChildViewHolder(v);
                            holder.imgIcon.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFileIconLoadingError(File file) {
                    if(itemType == ItemType.MUSIC) {
                    }
                    // The error path uses the position captured in the loop rather than one passed
                    // by the loader, and falls back to the extension-based default icon.
                    View v = gridLayoutManager.findViewByPosition(finalPosition);
                    if(v != null) {
                        ItemTypeFilesInFolderViewHolder holder = (ItemTypeFilesInFolderViewHolder) recyclerView.getChildViewHolder(v);
                        holder.imgIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, context));
                    }
                }
            });
            fileIconLoader.executeOnPreferredExecutor();
        }
        } catch (Exception e) {
            // IndexOutOfBoundsException is ignored without logging
            if(e instanceof IndexOutOfBoundsException) {

            } else {
                BriteLixGlobals.log("Error in loadRealImagesForItems");
                e.printStackTrace();
            }

        }
    }
}
