/*
 * Shows the received (downloaded) shared items in a RecyclerView that the fragment builds in code,
 * loading them from BriteLixGlobals and reversing their order for display. The adapter reports
 * taps back through the listener interface this class implements. Image and music items go to the
 * host activity in preview mode, and other item types are opened by another application. Deleting
 * an item asks for confirmation, deletes the file in the background, drops the item from the
 * global store and removes its row. The host must implement ListReceivedItemsEventsListener and be
 * a MainActivity, since onAttach casts it to both.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The adapter is built with this fragment as its listener, so every row action arrives in one of
 * the four callbacks below.
 */
public class ListReceivedItemsFragment extends Fragment implements ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener {

    private RecyclerView rvReceivedItems;
    ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener receivedItemsRecyclerListener;
    LinearLayoutManager linearLayoutManager;
    /**
     * This is the same list object the adapter was given, so a refresh must change it in place
     * rather than assign a new list.
     */
    ArrayList<SharedItemDetails> receivedItems;
    ReceivedItemsRecyclerAdapter receivedItemsRecyclerAdapter;

    //region ReceivedItemsRecyclerListener Implementation

    @Override
    public void onOpenFileClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        // IMAGE and MUSIC items go to the host with filePreviewMode true, and any other type is
        // opened as a file; onIconClicked branches the same way.
        if (viewHolder.sharedItemDetails.getItemType() == ItemType.IMAGE || viewHolder.sharedItemDetails.getItemType() == ItemType.MUSIC)
            listReceivedItemsEventsListener.onViewReceivedItemClicked(viewHolder.sharedItemDetails, true);
        else {
            openSharedItemDownloadedFile(viewHolder.sharedItemDetails);
        }
    }

    @Override
    public void onIconClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        if (viewHolder.sharedItemDetails.getItemType() == ItemType.IMAGE || viewHolder.sharedItemDetails.getItemType() == ItemType.MUSIC)
            listReceivedItemsEventsListener.onViewReceivedItemClicked(viewHolder.sharedItemDetails, true);
        else {
            openSharedItemDownloadedFile(viewHolder.sharedItemDetails);
        }
    }

    @Override
    public void onDeleteFileClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        verifyWithUserAndDeleteReceivedItemFile(viewHolder);
    }

    @Override
    public void onContextMenuClicked(ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        // Unlike a tap on the file or the icon, the context menu always asks the host for the
        // non-preview view, whatever the item type.
        listReceivedItemsEventsListener.onViewReceivedItemClicked(viewHolder.sharedItemDetails, false);
    }

    //endregion

    public ListReceivedItemsFragment() {
    }

    public static ListReceivedItemsFragment newInstance(int sectionNumber) {
        ListReceivedItemsFragment fragment = new ListReceivedItemsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is created only once, so a later onCreateView returns the same view and
        // keeps its adapter and layout manager.
        if (rvReceivedItems == null) {
            rvReceivedItems = new RecyclerView(getActivity());
            rvReceivedItems.setId(R.id.rvReceivedItems);
        }

        // This runs on every view creation: the first call builds the adapter, and later calls
        // only refresh the existing list.
        initializeRecyclerView();
        return rvReceivedItems;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initializeRecyclerView() {
        loadReceivedItemsRecyclerAdapter();
    }

    //region Handle Received Items

    //region Received Items Helper Methods

    public boolean loadReceivedItemsRecyclerAdapter() {
        // Returns false only when an adapter exists and the stored item count equals the shown
        // count; building the adapter or replacing the list both count as an update.
        boolean receivedItemsRecyclerUpdateOperationPerformed = true;
        if (receivedItemsRecyclerAdapter != null) {
            ArrayList<SharedItemDetails> receivedItemsFromMemory = BriteLixGlobals.getDownloadedSharedItemsAsList(getActivity().getApplicationContext(), true);
            // Only the counts are compared, so with 5 items stored and 5 shown nothing is
            // reloaded, even if the items themselves differ.
            if (receivedItemsFromMemory.size() == receivedItems.size()) {
                receivedItemsRecyclerUpdateOperationPerformed = false;
            } else {
                // The same reversal is applied when the adapter is first built, so a refresh shows
                // the same order as the first load.
                Collections.reverse(receivedItemsFromMemory);
                receivedItems.clear();
                receivedItems.addAll(receivedItemsFromMemory);
                receivedItemsRecyclerAdapter.notifyDataSetChanged();
            }
        } else {
            ArrayList<SharedItemDetails> fileDetailsArrayList = BriteLixGlobals.getDownloadedSharedItemsAsList(getActivity().getApplicationContext(), true);

            Collections.reverse(fileDetailsArrayList);
            receivedItems = fileDetailsArrayList;
            receivedItemsRecyclerAdapter = new ReceivedItemsRecyclerAdapter(getActivity(), receivedItems, this);
            linearLayoutManager = new LinearLayoutManager(getActivity());
            // Keeps up to 100 off-screen row views cached rather than rebinding them.
            rvReceivedItems.setItemViewCacheSize(100);
            rvReceivedItems.setLayoutManager(linearLayoutManager);
            rvReceivedItems.setAdapter(receivedItemsRecyclerAdapter);

        }
        return receivedItemsRecyclerUpdateOperationPerformed;
    }

    private static void log(String data) {
        BriteLixGlobals.log("ListReceivedItemsFragment", data);
    }

    /**
     * Does nothing until the list is loaded and while no host is attached; otherwise the host
     * shows its placeholder image only for an empty list.
     */
    public void setNoItemsBackgroundIfNecessary() {
        if (receivedItems != null && listReceivedItemsEventsListener != null) {
            if (receivedItems.size() > 0) {
                listReceivedItemsEventsListener.toggleNoReceivedItemsYetImage(false);
            } else {
                listReceivedItemsEventsListener.toggleNoReceivedItemsYetImage(true);
            }
        }
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();
    }

    // endregion

    //region ListReceivedItemsEventsListener

    public interface ListReceivedItemsEventsListener {
        void onViewReceivedItemClicked(SharedItemDetails sharedItemDetails, boolean filePreviewMode);

        void toggleNoReceivedItemsYetImage(boolean show);
    }

    private ListReceivedItemsEventsListener listReceivedItemsEventsListener;

    //endregion

    //region onAttach/onDetach

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host of the wrong type makes either cast throw; the error is printed and rethrown
            // as a ClassCastException. The second cast also registers this fragment with
            // MainActivity.
            listReceivedItemsEventsListener = (ListReceivedItemsEventsListener) activity;
            ((MainActivity) activity).listReceivedItemsFragment = this;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement ListUploadItemsEventsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it is no longer attached to.
        listReceivedItemsEventsListener = null;

    }

    //endregion

    private void deleteReceivedFile(final ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        final SharedItemDetails sharedItemDetails = viewHolder.sharedItemDetails;

        // The overlay stays up until onPostExecute's UI runnable hides it.
        viewHolder.showLoadingOverlay();
        try {
            final AsyncTaskV2<File, Integer, String> deleteFileTask = new AsyncTaskV2<File, Integer, String>() {
                @Override
                protected String doInBackground(File... fileToDelete) {
                    try {
                        // The result of delete is ignored and exceptions are swallowed, so the
                        // item is still removed from the store and the list afterwards.
                        fileToDelete[0].delete();
                    } catch (Exception ex) {

                    }
                    return null;
                }

                @Override
                public void cancelAsyncTask(boolean mayInterruptIfRunning) {

                }

                @Override
                protected void onPostExecute(String result) {
                    // The item is removed from the global store by unique id before the UI work
                    // runs. The UI work is posted through MainActivity.runOnUiThreadV2.
                    BriteLixGlobals.removeDownloadedSharedItem(sharedItemDetails.getUniqueId(), getActivity());
                    MainActivity.runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            BriteLixGlobals.showShortToast(getActivity(), sharedItemDetails.getDisplayFileName() + " has been deleted.");
                            viewHolder.hideLoadingOverlay();
                            // Both calls read the same adapter position, because the adapter is
                            // not notified until after the list entry is removed.
                            receivedItems.remove(viewHolder.getAdapterPosition());
                            receivedItemsRecyclerAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                        }
                    });
                }
            };

            // The downloaded file is passed as the single varargs element that doInBackground
            // reads as fileToDelete[0].
            deleteFileTask.executeOnPreferredExecutor(sharedItemDetails.getDownloadedFile());
        } catch (Exception ex) {
            BriteLixGlobals.showShortToast(getActivity(), "Error deleting file. " + ExceptionManager.getFriendlyErrorMessageFromException(ex));
            ex.printStackTrace();
        }
    }

    private void verifyWithUserAndDeleteReceivedItemFile(final ReceivedItemViewHolderHelper.ReceivedItemViewHolder viewHolder) {
        final SharedItemDetails sharedItemDetails = viewHolder.sharedItemDetails;
        // ask user for confirmation about discarding this file
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage("Delete " + sharedItemDetails.getDisplayFileName() + " ?");
        alertDialogBuilder.setTitle("Delete File");
        alertDialogBuilder.setCancelable(true);
        // The positive button is the "No" choice and does nothing; deletion is wired to the
        // negative "Yes, Delete" button.
        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // declined, so do nothing.
            }
        });
        alertDialogBuilder.setNegativeButton("Yes, Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // delete the file.
                deleteReceivedFile(viewHolder);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void openSharedItemDownloadedFile(SharedItemDetails sharedItemDetails) {
        // If the downloaded file is missing, the tap does nothing and shows no message.
        if (sharedItemDetails.getDownloadedFile().exists()) {
            BriteLixGlobals.openFileViaAnotherApplication(getActivity(), sharedItemDetails.getDownloadedFile());
        }
    }

    //endregion
}
