/*
 * Backs a RecyclerView of downloads. It keeps the caller's list itself rather than a copy, so both
 * sides see the same items, but rows are notified only for changes the adapter makes. Each row's
 * view type is the integer value of its item's ItemType, and onCreateViewHolder turns that back
 * into an ItemType to build the matching holder; onBindViewHolder then fills the holder through
 * initializeUi. Status changes, looked up by unique id, either remove a row or mark it changed so
 * that it is rebound.
 */
package com.britelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DownloadItemsRecyclerAdapter extends RecyclerView.Adapter<DownloadItemViewHolderHelper.DownloadItemViewHolder> {
    ArrayList<DownloadItem> downloadItems;
    Context context;
    private final LayoutInflater inflater;
    DownloadItemsRecyclerListener listener;

    public DownloadItemsRecyclerAdapter(Context context, ArrayList<DownloadItem> downloadItems, DownloadItemsRecyclerListener listener) {
        this.downloadItems = downloadItems;
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public DownloadItemViewHolderHelper.DownloadItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This reverses the mapping in getItemViewType, so every holder matches the item type of
        // the row it was created for.
        ItemType itemType = ItemType.fromInteger(viewType);
        return DownloadItemViewHolderHelper.newInstance(context, itemType, inflater, parent, listener);
    }

    @Override
    public int getItemViewType(int position) {
        return position > downloadItems.size() ? 0 : downloadItems.get(position).getItemType().getIntegerValue();
    }

    @Override
    public void onBindViewHolder(DownloadItemViewHolderHelper.DownloadItemViewHolder holder, int position) {
        DownloadItem downloadItem = getValueAt(position);
        holder.initializeUi(downloadItem);
    }

    @Override
    public int getItemCount() {
        return downloadItems.size();
    }

    public DownloadItem getValueAt(int position) {
        // Returns null for any position at or past the end of the list.
        return position >= getItemCount() ? null : downloadItems.get(position);
    }

    public void showLoadingOverlay(String fileId) {
    }

    /**
     * CANCELLED and DOWNLOADED both remove the row. Any other status fetches the ongoing download
     * from DownloaderService and marks its row changed, so RecyclerView rebinds it through
     * initializeUi.
     */
    public void downloadItemChanged(String uniqueId, DownloadItem.DownloadItemStatus downloadItemStatus) {
        BriteLixGlobals.log("downloadItemChanged : " + uniqueId + "-" + downloadItemStatus);
        switch (downloadItemStatus) {
            case CANCELLED://Remove downloadItem on cancelled
                downloadItemRemoved(uniqueId);
                break;
            case DOWNLOADED:
                downloadItemRemoved(uniqueId);
                break;
            default:
                downloadItemModified(DownloaderService.getOnGoingDownload(uniqueId), downloadItemStatus);
                break;
        }
    }

    public void removeViewHolder(DownloadItemViewHolderHelper.DownloadItemViewHolder viewHolder) {
        downloadItems.remove(viewHolder.getAdapterPosition());
        notifyItemRemoved(viewHolder.getAdapterPosition());
    }

    /**
     * A linear scan that returns the first position whose element's equals returns true for the
     * key string, or -1 if none does.
     */
    public int indexOfDownloadItem(String key) {
        int index = -1;
        int size = downloadItems.size();
        for (int i = 0; i < size; i++) {
            if (downloadItems.get(i).equals(key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Writes a log line with the list's own indexOf result, then searches by the item's unique id.
     */
    public int indexOfDownloadItem(DownloadItem downloadItem) {
        BriteLixGlobals.log("Found Index For : " + downloadItem.getUniqueId() + " -- " + downloadItems.indexOf(downloadItem));
        return indexOfDownloadItem(downloadItem.getUniqueId());
    }

    /**
     * New items go to position 0, so the newest download appears at the top.
     */
    private void downloadItemAdded(DownloadItem downloadItem) {
        downloadItems.add(0, downloadItem);
        notifyItemInserted(0);
    }

    /**
     * If no row matches the key, the list is left unchanged and nothing is notified.
     */
    private void downloadItemRemoved(String key) {
        int location = indexOfDownloadItem(key);
        if (location != -1) {
            downloadItems.remove(location);
            notifyItemRemoved(location);
        }
    }

    /**
     * Only notifies the change. The stored list element is not replaced, so the rebind reads
     * whatever object already sits at that position.
     */
    private void downloadItemModified(DownloadItem downloadItem, DownloadItem.DownloadItemStatus downloadItemStatus) {
        int location = indexOfDownloadItem(downloadItem);
        if (location != -1) {
            notifyItemChanged(location);
        }
    }

    /**
     * Holders call these methods with themselves when the resume, cancel or pause controls are
     * tapped.
     */
    public interface DownloadItemsRecyclerListener {
        void onResumeDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder);

        void onCancelDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder);

        void onPauseDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder);
    }

}
