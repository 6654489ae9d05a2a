/*
 * Feeds the caller's list of SharedItemDetails into a RecyclerView. Each row's view type is its
 * ItemType's integer. onCreateViewHolder turns that integer back into an ItemType so
 * ReceivedItemViewHolderHelper can build the matching holder, and onBindViewHolder passes the
 * row's item to initializeUi. A single listener receives clicks from every holder.
 */
package com.britelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Provide views to RecyclerView with data from receivedItems.
 */
public class ReceivedItemsRecyclerAdapter extends RecyclerView.Adapter<ReceivedItemViewHolderHelper.ReceivedItemViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so the caller's later additions and removals are what
     * getItemCount and binding read.
     */
    ArrayList<SharedItemDetails> receivedItems;
    Context context;
    ReceivedItemsRecyclerListener listener;

    public ReceivedItemsRecyclerAdapter(Context context, ArrayList<SharedItemDetails> receivedItems, ReceivedItemsRecyclerListener listener) {
        this.receivedItems = receivedItems;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(this.context);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReceivedItemViewHolderHelper.ReceivedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemType itemType = ItemType.fromInteger(viewType);
        return ReceivedItemViewHolderHelper.newInstance(this.context, itemType, this.inflater, viewGroup, this.listener);
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end gives view type 0 instead of throwing.
        return position >= receivedItems.size() ? 0 : receivedItems.get(position).getItemType().getIntegerValue();
    }

    @Override
    public void onBindViewHolder(ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder, final int position) {
        SharedItemDetails sharedItemDetails = getValueAt(position);
        viewHolder.initializeUi(sharedItemDetails);
    }

    public void uploadItemProgressChanged(String uniqueId, int progressPercentage) {

    }

    public void showLoadingOverlay(String uniqueId) {
    }

    public SharedItemDetails getValueAt(int position) {
        // Returns null for any position at or beyond the item count.
        return (position >= getItemCount()) ? null : receivedItems.get(position);
    }

    @Override
    public int getItemCount() {
        return receivedItems.size();
    }

    /**
     * Each callback gets the holder, whose sharedItemDetails and fileToOpen describe the clicked
     * row.
     */
    public interface ReceivedItemsRecyclerListener {
        void onIconClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder holder);

        void onContextMenuClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder holder);

        void onOpenFileClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder holder);

        void onDeleteFileClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder holder);
    }
}
