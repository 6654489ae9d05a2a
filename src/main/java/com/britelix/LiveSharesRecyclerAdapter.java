/*
 * Adapter that shows a list of SharedItemDetails through the helper's holders. An item's ItemType
 * integer serves as the view type; onCreateViewHolder turns it back into an ItemType for the
 * helper's factory, and onBindViewHolder hands the item at a position to the holder's
 * initializeUi. The list is stored as given, and the listener is passed to every holder to receive
 * its clicks.
 */
package com.britelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public class LiveSharesRecyclerAdapter extends RecyclerView.Adapter<LiveShareViewHolderHelper.LiveShareViewHolder> {
    ArrayList<SharedItemDetails> liveShares;

    /**
     * Each callback gets the holder that was clicked, so the implementer reads the item from its
     * sharedItemDetails.
     */
    public interface LiveSharesRecyclerListener {
        public void onOpenFileClicked(LiveShareViewHolderHelper.LiveShareViewHolder viewHolder);

        public void onDeleteFileClicked(LiveShareViewHolderHelper.LiveShareViewHolder viewHolder);

        public void onContextMenuClicked(LiveShareViewHolderHelper.LiveShareViewHolder viewHolder);

        public void onShareViaSocialMediaClicked(LiveShareViewHolderHelper.LiveShareViewHolder viewHolder);
        public void onIconClicked(LiveShareViewHolderHelper.LiveShareViewHolder viewHolder);

    }

    Context context;
    LiveSharesRecyclerListener listener;

    /**
     * The inflater is created once from the context and reused for every row.
     */
    public LiveSharesRecyclerAdapter(Context context, ArrayList<SharedItemDetails> liveShares, LiveSharesRecyclerListener listener) {
        this.liveShares = liveShares;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    private final LayoutInflater inflater;

    @Override
    public LiveShareViewHolderHelper.LiveShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ItemType.fromInteger must reverse getIntegerValue, or rows would get the wrong holder
        // and layout.
        ItemType itemType = ItemType.fromInteger(viewType);
        return LiveShareViewHolderHelper.newInstance(context, itemType, inflater, parent, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's ItemType integer, so rows of the same type share recycled
        // holders.
        return position > liveShares.size() ? 0 : liveShares.get(position).getItemType().getIntegerValue();
    }

    public void uploadItemProgressChanged(String uniqueId, int progressForReUseOrShowing) {

    }

    public void showLoadingOverlay(String uniqueId) {

    }

    @Override
    public void onBindViewHolder(LiveShareViewHolderHelper.LiveShareViewHolder holder, int position) {
        SharedItemDetails sharedItemDetails = getValueAt(position);
        holder.initializeUi(sharedItemDetails);
    }

    /**
     * Returns null when the position is at or past the end; with three items, position 3 gives
     * null.
     */
    public SharedItemDetails getValueAt(int position) {
        return position >= getItemCount() ? null : liveShares.get(position);
    }

    @Override

    public int getItemCount() {
        return liveShares.size();
    }
}
