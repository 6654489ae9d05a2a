/*
 * Shows the downloads held in DownloaderService.onGoingDownloads as a RecyclerView list and turns
 * row button presses into download actions. The RecyclerView is built in code once and kept when
 * the view is recreated. loadDownloadItemsRecyclerAdapter sets up the list, adapter and layout
 * manager on its first call and refills the same list on later calls. Progress and status updates
 * arrive from outside through the public downloadItem* methods, which find the row by the item's
 * unique id. Pause and cancel are confirmed in a dialog and recheck the item's status when the
 * user agrees, while resume starts at once.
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

import java.util.ArrayList;

public class ListDownloadItemsFragment extends Fragment implements DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener {

    private ListDownloadItemsEventsListener listDownloadItemsEventsListener;

    /**
     * Filled from the values of DownloaderService.onGoingDownloads. It is null until the first
     * call of loadDownloadItemsRecyclerAdapter; later loads clear and refill this same object
     * instead of replacing it.
     */
    ArrayList<DownloadItem> downloadItems;

    private RecyclerView rvDownloadItems;

    LinearLayoutManager linearLayoutManager;

    DownloadItemsRecyclerAdapter downloadItemsRecyclerAdapter;
    DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener downloadItemsRecyclerListener;

    public static ListDownloadItemsFragment newInstance(int sectionNumber) {
        ListDownloadItemsFragment fragment = new ListDownloadItemsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ListDownloadItemsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is created only when none exists yet, so a recreated fragment view returns the
        // same RecyclerView. It is given an id so the framework can save and restore its state.
        if (this.rvDownloadItems == null) {
            this.rvDownloadItems = new RecyclerView(getActivity());
            this.rvDownloadItems.setId(R.id.rvDownloadItems);
        }

        // Runs on every view creation, so the list is reloaded from the service each time the view
        // is shown again.
        initializeRecyclerView();

        return rvDownloadItems;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ListDownloadItemsEventsListener. Otherwise the
            // failed cast is printed and rethrown as a ClassCastException naming the activity,
            // which aborts the attach.
            listDownloadItemsEventsListener = (ListDownloadItemsEventsListener) activity;
        }
        catch (Exception e){
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement ListDownloadItemsEventsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it is no longer attached to.
        listDownloadItemsEventsListener = null;
    }

    public void initializeRecyclerView(){
        loadDownloadItemsRecyclerAdapter();
    }

    /**
     * Finds the row by unique id and passes the percentage straight to its view holder, without
     * notifying the adapter. An unknown id gives -1 and nothing happens.
     * findViewHolderForAdapterPosition returns null for a row that is not currently laid out, so
     * only rows on screen receive the update.
     */
    public void downloadItemWaitingForOwnerToCompleteUploadProgressChanged(String downloadItemUniqueId, int percentage){
        int positionToUpdate = downloadItemsRecyclerAdapter.indexOfDownloadItem(downloadItemUniqueId);
        log("downloadItemProgressChanged : " + downloadItemUniqueId + " -- " + positionToUpdate);
        if(positionToUpdate != -1) {
            DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder = (DownloadItemViewHolderHelper.DownloadItemViewHolder) rvDownloadItems.findViewHolderForAdapterPosition(positionToUpdate);
            if(downloadItemViewHolder != null){
                downloadItemViewHolder.downloadItemWaitingForOwnerToCompleteUploadProgressChanged(percentage);
            }
        }
    }

    /**
     * Same lookup and null checks as above, but for the item's own download progress.
     */
    public void downloadItemProgressChanged(String downloadItemUniqueId, int percentage){
        int positionToUpdate = downloadItemsRecyclerAdapter.indexOfDownloadItem(downloadItemUniqueId);
        log("downloadItemProgressChanged : " + downloadItemUniqueId + " -- " + positionToUpdate);
        if(positionToUpdate != -1) {
            DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder = (DownloadItemViewHolderHelper.DownloadItemViewHolder) rvDownloadItems.findViewHolderForAdapterPosition(positionToUpdate);
            if(downloadItemViewHolder != null){
                downloadItemViewHolder.downloadItemProgressChanged(percentage);
            }
        }
    }

    /**
     * Status changes are passed to the adapter by unique id rather than handled through a view
     * holder here.
     */
    public void downloadItemChanged(String downloadItemUniqueId, DownloadItem.DownloadItemStatus downloadItemStatus){
        downloadItemsRecyclerAdapter.downloadItemChanged(downloadItemUniqueId, downloadItemStatus);
    }

    /**
     * The branch depends on whether the adapter exists. On the first call it builds the list, the
     * adapter with this fragment as its click listener, and the layout manager, and attaches them;
     * rvDownloadItems must already exist, which onCreateView ensures. Later calls only refill the
     * existing list and notify a full data change. Order follows the iteration order of
     * onGoingDownloads.values().
     */
    public void loadDownloadItemsRecyclerAdapter(){
        if(downloadItemsRecyclerAdapter != null) {
            downloadItems.clear();
            downloadItems.addAll(DownloaderService.onGoingDownloads.values());
            downloadItemsRecyclerAdapter.notifyDataSetChanged();
        }
        else {
            downloadItems = new ArrayList<DownloadItem>();
            downloadItems.addAll(DownloaderService.onGoingDownloads.values());

            downloadItemsRecyclerAdapter = new DownloadItemsRecyclerAdapter(getActivity(), downloadItems, this);

            linearLayoutManager = new LinearLayoutManager(getActivity());

            // Up to 100 off-screen row views are kept, so scrolling back can reuse them without
            // rebinding.
            rvDownloadItems.setItemViewCacheSize(100);
            rvDownloadItems.setLayoutManager(linearLayoutManager);
            rvDownloadItems.setAdapter(downloadItemsRecyclerAdapter);
        }
    }

    @Override
    public void onCancelDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        verifyWithUserAndCancelDownloading(downloadItemViewHolder);
    }

    @Override
    public void onPauseDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        verifyWithUserAndPauseDownloading(downloadItemViewHolder);
    }

    @Override
    public void onResumeDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        // Resuming needs no confirmation: the overlay is shown and the item starts downloading
        // again straight away.
        downloadItemViewHolder.showLoadingOverlay();
        downloadItemViewHolder.downloadItem.startDownloading();
    }

    private void verifyWithUserAndPauseDownloading(final DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder){
        final DownloadItem downloadItem = downloadItemViewHolder.downloadItem;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        alertDialogBuilder.setMessage("Are you sure you want to pause downloading " + downloadItem.getDisplayFileName() + "?\nNote :- Please complete the download 4 hours to retain the current download progress or the download will start from the beginning.");
        alertDialogBuilder.setTitle("Pause Downloading");

        alertDialogBuilder.setCancelable(true);

        // The positive button only closes the dialog; the pause itself sits on the negative
        // button, labelled "Yes, Pause".
        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Pause", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    // Status is checked when the user confirms, not when the dialog opened. An
                    // item that finished or stopped in the meantime is left alone, and no overlay
                    // is shown.
                    if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.DOWNLOADING){
                        downloadItemViewHolder.showLoadingOverlay();
                        downloadItem.pauseDownloading();
                    }
                }catch (Exception exception){
                    // A failure while pausing is reported through ExceptionManager and goes no
                    // further.
                    ExceptionManager.processCaughtException(getActivity(), exception, "Exception in Alert Dialog verifyWithUserAndPauseDownloading");
                }
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void verifyWithUserAndCancelDownloading(final DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder){
        final DownloadItem downloadItem = downloadItemViewHolder.downloadItem;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        alertDialogBuilder.setMessage("Are you sure you want to stop downloading " + downloadItem.getDisplayFileName() + "?");
        alertDialogBuilder.setTitle("Remove Downloading");

        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finished or already cancelled items are skipped. Paused or interrupted items go
                // through setAsDownloadCancelled, while any other status, such as DOWNLOADING,
                // goes through cancelDownloading.
                if(downloadItem.downloadItemStatus != DownloadItem.DownloadItemStatus.DOWNLOADED && downloadItem.downloadItemStatus != DownloadItem.DownloadItemStatus.CANCELLED){
                    downloadItemViewHolder.showLoadingOverlay();
                    if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.INTERRUPTED || downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.PAUSED) {
                        downloadItem.setAsDownloadCancelled();
                    }
                    else
                        downloadItem.cancelDownloading();
                }
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void log(String data){
        // Tags each log line with the runtime class's simple name.
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }

    public interface ListDownloadItemsEventsListener {
    }
}
