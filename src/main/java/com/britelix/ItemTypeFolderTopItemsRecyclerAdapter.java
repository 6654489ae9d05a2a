/*
 * Feeds a RecyclerView with the top files of one folder, using view holders declared in
 * ItemTypeFolderInfo. The item type picks the row layout: video and image rows use the plain
 * layout, and every other type uses the layout with a file name. Each bind stores the file on the
 * holder and starts a FileIconLoader. Its callbacks write the bitmap into that holder only if the
 * holder still holds the same File object, so a late result for a rebound row is dropped.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

public class ItemTypeFolderTopItemsRecyclerAdapter extends RecyclerView.Adapter<ItemTypeFolderInfo.ItemTypeFolderTopItemsViewHolder> {
	private ArrayList<File> files;
	private LayoutInflater inflater;
    private Context context;
	private final ItemType itemType;
	private final ItemTypeFolderInfo.ItemTypeFolderInfoListener listener;
    
	public ItemTypeFolderTopItemsRecyclerAdapter(Context context, ItemType itemType, ArrayList<File> files, ItemTypeFolderInfo.ItemTypeFolderInfoListener listener) {
        this.files = files;
        this.context = context;
        this.itemType = itemType;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }    

    @Override
    public ItemTypeFolderInfo.ItemTypeFolderTopItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        // Because the holder's name field may be absent for some layouts, onBindViewHolder checks
        // tvFileName for null before setting it.
        if (itemType == ItemType.VIDEO || itemType == ItemType.IMAGE) {
            view = inflater.inflate(R.layout.rv_item_type_folder_top_items_list_item, viewGroup, false);
        } else {
            view = inflater.inflate(R.layout.rv_item_type_folder_top_items_list_item_with_file_name, viewGroup, false);
        }
        return new ItemTypeFolderInfo.ItemTypeFolderTopItemsViewHolder(view, itemType, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default, so all rows share one view type and the choice of layout rests on
        // itemType alone.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final ItemTypeFolderInfo.ItemTypeFolderTopItemsViewHolder itemTypeFolderTopItemsViewHolder, int i) {
        // Set before starting the loader so the callbacks can compare against it.
        itemTypeFolderTopItemsViewHolder.file = files.get(i);

        if (itemTypeFolderTopItemsViewHolder.tvFileName != null) {
            itemTypeFolderTopItemsViewHolder.tvFileName.setText(BriteLixGlobals.formatFileName(itemTypeFolderTopItemsViewHolder.file.getName()));
        }

        // The callback writes into the holder captured at bind time, and only while the holder
        // still shows the file it was started for.
        FileIconLoader fileIconLoader = new FileIconLoader(itemTypeFolderTopItemsViewHolder.file, context, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(File file, Bitmap bitmap, int position) {
                // This is a reference comparison. A rebind with a different File object, even for
                // the same path, makes this result be ignored.
                if (itemTypeFolderTopItemsViewHolder.file != file) {
                    return;
                }
                try {
                    itemTypeFolderTopItemsViewHolder.bitmap = bitmap;
                    itemTypeFolderTopItemsViewHolder.imgIcon.setImageBitmap(bitmap);

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void onFileIconLoadingError(File file) {
                if (itemTypeFolderTopItemsViewHolder.file != file) {
                    return;
                }
                // The fallback icon is also kept in holder.bitmap, so the holder's bitmap matches
                // what its image view shows.
                itemTypeFolderTopItemsViewHolder.bitmap = FileIconLoader.getDefaultIconFromExtension(file, context);
                itemTypeFolderTopItemsViewHolder.imgIcon.setImageBitmap(itemTypeFolderTopItemsViewHolder.bitmap);
            }

        });
        // Earlier loaders for this holder are not stopped; the file check in the callbacks is what
        // discards their results.
        fileIconLoader.executeOnPreferredExecutor();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
