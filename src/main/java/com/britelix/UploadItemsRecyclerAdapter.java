/*
 * Feeds a list of uploads into a RecyclerView and keeps it in step with upload status changes.
 * Each item's ItemType integer serves as the view type: onCreateViewHolder rebuilds the ItemType
 * and gets a matching holder from UploadItemViewHolderHelper, and onBindViewHolder hands the item
 * to initializeUi. uploadItemChanged maps a status to an insert at the top, a removal by unique
 * id, or a change notice that rebinds the row. Each change this class makes to uploadItems is
 * followed by the matching notify call.
 */
package com.britelix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public class UploadItemsRecyclerAdapter extends RecyclerView.Adapter<UploadItemViewHolderHelper.UploadItemViewHolder> {
    /**
     * The caller's list itself, not a copy; changes made to it outside this adapter need their own
     * notify calls.
     */
    ArrayList<UploadItem> uploadItems;
    Context context;
    UploadItemsRecyclerListener listener;
    private final LayoutInflater inflater;

    public UploadItemsRecyclerAdapter(Context context, ArrayList<UploadItem> uploadItems, UploadItemsRecyclerListener listener) {
        this.uploadItems = uploadItems;

        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public UploadItemViewHolderHelper.UploadItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemType type = ItemType.fromInteger(viewType);
        return UploadItemViewHolderHelper.newInstance(context, type, inflater, parent, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned integer must round-trip through ItemType.fromInteger in onCreateViewHolder,
        // or rows get the holder and layout for the wrong type.
        return position > uploadItems.size() ? 0 : uploadItems.get(position).getItemType().getIntegerValue();
    }

    @Override
    public void onBindViewHolder(final UploadItemViewHolderHelper.UploadItemViewHolder holder, int position) {
        UploadItem uploadItem = getValueAt(position);
        holder.initializeUi(uploadItem);
    }

    @Override
    public int getItemCount() {
        return uploadItems.size();
    }

    public UploadItem getValueAt(int position) {
        return position >= getItemCount() ? null : uploadItems.get(position);
    }

    public void showLoadingOverlay(String uniqueId) {

    }


    /**
     * Statuses arrive with the item's unique id; for NEW and the default case, the item object is
     * fetched from BriteLixGlobals by that id.
     */
    public void uploadItemChanged(String uniqueIdForUploadItem, UploadItem.UploadItemStatus uploadItemStatus) {
        switch (uploadItemStatus) {
            case NEW:
                // New uploads go to index 0, so they appear first and push every existing row down
                // by one.
                uploadItemAdded(BriteLixGlobals.getOnGoingUpload(uniqueIdForUploadItem));
                break;
            case CANCELLED:

                break;

            case COMPLETED:
                uploadItemRemoved(uniqueIdForUploadItem);
                break;
            default:
                uploadItemModified(BriteLixGlobals.getOnGoingUpload(uniqueIdForUploadItem), uploadItemStatus);
                break;

        }
    }

    /**
     * Uses the holder's adapter position, which is NO_POSITION while the row is pending layout or
     * already removed. The size check stops a stale position from removing out of range.
     */
    public void removeViewHolder(UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        int removePosition = holder.getAdapterPosition();
        if (removePosition != RecyclerView.NO_POSITION) {
            if (removePosition < uploadItems.size()) {
                uploadItems.remove(removePosition);

                notifyItemRemoved(removePosition);
            }
        }
    }

    /**
     * Linear scan that returns the first match, or -1 when the id is null or absent.
     */
    public int indexOfUploadItem(String uniqueIdForUploadItem) {
        int i = 0, size = uploadItems.size();
        while (i < size) {

            if (uniqueIdForUploadItem != null && uniqueIdForUploadItem.equals(uploadItems.get(i).getUniqueId())) {
                return i;
            }
            i++;
        }

        return -1;
    }

    public int indexOfUploadItem(UploadItem uploadItem) {
        String uniqueIdForUploadItem = uploadItem.getUniqueId();
        return indexOfUploadItem(uniqueIdForUploadItem);

    }


    private void uploadItemAdded(UploadItem uploadItem) {
        uploadItems.add(0, uploadItem);
        notifyItemInserted(0);
    }


    private void uploadItemRemoved(String uniqueIdForUploadItem) {
        int removingPosition = indexOfUploadItem(uniqueIdForUploadItem);
        if (removingPosition != -1) {
            uploadItems.remove(removingPosition);

            notifyItemRemoved(removingPosition);
        }
    }


    private void uploadItemModified(UploadItem uploadItem, UploadItem.UploadItemStatus status) {
        // Nothing in the list is replaced: notifyItemChanged makes RecyclerView call
        // onBindViewHolder again for that position, and the item stored there is what gets
        // rebound.
        int index = indexOfUploadItem(uploadItem);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }


    public interface UploadItemsRecyclerListener {
        public void onPauseUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder);

        public void onResumeUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder);

        public void onCancelUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder);

        public void onShareViaSocialMediaClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder);

    }


}
