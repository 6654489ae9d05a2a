/*
 * Shows one RecyclerView listing either the ongoing uploads or the ongoing downloads, chosen by
 * the fragment's mode. The host calls setModeAndInit to pick a mode, which copies the current
 * items from BriteLixGlobals.onGoingUploads or DownloaderService.onGoingDownloads into a list and
 * gives it to a matching adapter. Later progress and status updates come in through the public
 * *Changed methods, which find the row by unique id and update only that row. Row buttons call
 * back into this fragment, which asks the user to confirm pause or cancel in a dialog before
 * acting on the item. Cancelling an upload also asks the server to delete the shared item.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ListOnGoingItemsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListOnGoingItemsFragment extends Fragment
                                        implements UploadItemsRecyclerAdapter.UploadItemsRecyclerListener,
                                                    DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener{

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private ListOnGoingItemsEventsListener listOnGoingItemsEventsListener;
    /**
     * The fragment's whole view. It is created only once and then returned again by later
     * onCreateView calls, so its adapter and layout manager survive view recreation.
     */
    private RecyclerView rvOnGoingItems;

    /**
     * Stays -1 unless newInstance sets it; it is stored on the instance, not in the arguments
     * Bundle.
     */
    public int positionInViewPager = -1;
    /**
     * Chooses which adapter loadRecyclerView installs; NONE loads nothing. newInstance sets it to
     * NONE and onDetach resets it to NONE, so after a re-attach any real mode passed to
     * setModeAndInit counts as a change and reloads.
     */
    public ListOnGoingItemsFragmentMode listOnGoingItemsFragmentMode;

    /**
     * Built for UPLOAD_ITEMS mode. The upload update methods below read it without a null check,
     * so they expect upload mode to have been loaded first.
     */
    UploadItemsRecyclerAdapter uploadItemsRecyclerAdapter;
    /**
     * A snapshot of BriteLixGlobals.onGoingUploads taken at load time; later changes reach the
     * adapter through uploadItemChanged rather than by copying the list again.
     */
    ArrayList<UploadItem> uploadItems;
    /**
     * Created only once; being non-null also marks that the one-time RecyclerView setup has run.
     */
    LinearLayoutManager linearLayoutManager;

    /**
     * Built for DOWNLOAD_ITEMS mode; the download update methods expect it to be loaded.
     */
    DownloadItemsRecyclerAdapter downloadItemsRecyclerAdapter;
    /**
     * A snapshot of DownloaderService.onGoingDownloads taken at load time.
     */
    ArrayList<DownloadItem> downloadItems;

    /**
     * Mode and position are set directly on the new instance, and the Bundle stays empty. A
     * fragment rebuilt through the empty constructor therefore has position 0 and a null mode.
     * Null passes the != NONE check in onCreateView but matches no branch in loadRecyclerView, so
     * only the layout manager gets set.
     */
    public static ListOnGoingItemsFragment newInstance(int positionInViewPager) {
        ListOnGoingItemsFragment fragment = new ListOnGoingItemsFragment();

        fragment.listOnGoingItemsFragmentMode = ListOnGoingItemsFragmentMode.NONE;
        fragment.positionInViewPager = positionInViewPager;

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public ListOnGoingItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Creating the view once keeps the scroll position and adapter when the fragment's view is
        // destroyed and created again.
        if(rvOnGoingItems == null) {
            rvOnGoingItems = new RecyclerView(getActivity());
        }

        // setModeAndInit may run before the view exists; then loadRecyclerView returns false but
        // the mode is kept, and this call loads the list once the RecyclerView is available.
        if(listOnGoingItemsFragmentMode != ListOnGoingItemsFragmentMode.NONE) {
            loadRecyclerView();
        }

        return rvOnGoingItems;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ListOnGoingItemsEventsListener; any other activity
            // gets a ClassCastException here.
            listOnGoingItemsEventsListener = (ListOnGoingItemsEventsListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClassCastException(activity.toString()
                    + " must implement ListUploadItemsEventsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listOnGoingItemsEventsListener = null;
        // Resetting to NONE means a call to setModeAndInit after re-attaching is never skipped as
        // "same mode".
        listOnGoingItemsFragmentMode = ListOnGoingItemsFragmentMode.NONE;
    }


    /**
     * Returns false without reloading when the mode has not changed. Otherwise it stores the mode
     * and returns whether an adapter was installed. Example: from NONE, UPLOAD_ITEMS loads and
     * returns true; a second UPLOAD_ITEMS call returns false and does not refresh the list. If the
     * view does not exist yet it returns false, and onCreateView loads the list later.
     */
    public boolean setModeAndInit(ListOnGoingItemsFragmentMode listOnGoingItemsFragmentMode) {
        if(this.listOnGoingItemsFragmentMode == listOnGoingItemsFragmentMode) {
            return false;
        }

        this.listOnGoingItemsFragmentMode = listOnGoingItemsFragmentMode;
        return loadRecyclerView();
    }

    /**
     * Returns true only if the RecyclerView exists and the mode is UPLOAD_ITEMS or DOWNLOAD_ITEMS.
     * Each call builds a new adapter over a fresh snapshot.
     */
    public boolean loadRecyclerView() {
        boolean loadedFragment = false;

        if(rvOnGoingItems != null) {

            if (linearLayoutManager == null) {
                linearLayoutManager = new LinearLayoutManager(getActivity());
                // Caches up to 100 off-screen rows, so scrolling back keeps the same view holders
                // and the overlay or progress state they show.
                rvOnGoingItems.setItemViewCacheSize(100);
                rvOnGoingItems.setLayoutManager(linearLayoutManager);
            }

            if (listOnGoingItemsFragmentMode == ListOnGoingItemsFragmentMode.UPLOAD_ITEMS) {
                loadUploadItemsRecyclerAdapter();
                loadedFragment = true;
            } else if (listOnGoingItemsFragmentMode == ListOnGoingItemsFragmentMode.DOWNLOAD_ITEMS) {
                loadDownloadItemsRecyclerAdapter();
                loadedFragment = true;
            }
        }
        return loadedFragment;
    }


    //Upload Items Part Begins

    public void loadUploadItemsRecyclerAdapter() {
        // Each call replaces both the list and the adapter, so earlier view holders and their
        // overlays are dropped.
        if(rvOnGoingItems != null) {
            uploadItems = new ArrayList<>();
            uploadItems.addAll(BriteLixGlobals.onGoingUploads.values());

            uploadItemsRecyclerAdapter = new UploadItemsRecyclerAdapter(getActivity(), uploadItems, this);
            rvOnGoingItems.setAdapter(uploadItemsRecyclerAdapter);
        }
    }

    /**
     * Finds the row by unique id; -1 means the item was not in the snapshot, so the update is
     * ignored. findViewHolderForAdapterPosition returns null for rows not currently bound, and
     * those updates are skipped.
     */
    public void uploadItemProgressChanged(String uploadItemUniqueId, int percentUploaded) {
        int uploadItemIndex = uploadItemsRecyclerAdapter.indexOfUploadItem(uploadItemUniqueId);
        log("uploadItemProgressChanged : " + uploadItemUniqueId + " -- " + uploadItemIndex);
        if(uploadItemIndex == -1) {
            return;
        }

        UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder
                = (UploadItemViewHolderHelper.UploadItemViewHolder) rvOnGoingItems.findViewHolderForAdapterPosition(uploadItemIndex);
        if(uploadItemViewHolder != null)
            uploadItemViewHolder.uploadItemProgressChanged(percentUploaded);
    }


    /**
     * Status changes go through the adapter, which owns the list and decides how the row is
     * redrawn.
     */
    public void uploadItemChanged(String uploadItemUniqueId, UploadItem.UploadItemStatus uploadItemNewStatus) {
        uploadItemsRecyclerAdapter.uploadItemChanged(uploadItemUniqueId, uploadItemNewStatus);
    }



    /**
     * Builds a bottom sheet from an empty menu resource and fills it afterwards. A tapped item's
     * id is mapped to a ShareMenuEntry. Entries not handled within BriteLix share the item's
     * message-with-URL text; the others get the whole UploadItem. The listener always returns
     * true, so the click counts as consumed even when no entry matches.
     */
    public void showSimpleShareMenu(final UploadItem uploadItem) {
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(uploadItem != null) {
                            log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + uploadItem.getDisplayFileName());

                            SimpleShareMenuFactory.ShareMenuEntry menuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                            if(menuEntry != null) {

                                if(!menuEntry.isHandledWithinBriteLix) {
                                    menuEntry.shareText(getActivity(), uploadItem.getSharingMessageWithUrl(), true);
                                }
                                else {
                                    menuEntry.handleShareClick(getActivity(), uploadItem);
                                }
                            }
                        }
                        return true;
                    }
                }).title("Share " + uploadItem.getDisplayFileName());

        BottomSheet mBottomSheet = builder.build();
        Menu mSimpleShareMenu = mBottomSheet.getMenu();

        // Items are added only after build(), because the menu is taken from the built sheet.
        SimpleShareMenuFactory.populateMenuObject(getActivity(), mSimpleShareMenu);

        mBottomSheet.show();
    }

    private void showShareMenuForSharedItem(UploadItem uploadItem) {
        showSimpleShareMenu(uploadItem);
    }


    @Override
    public void onCancelUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        // Cancel always goes through a confirmation dialog first.
        verifyWithUserAndCancelUploading(uploadItemViewHolder);
    }

    @Override
    public void onPauseUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        verifyWithUserAndPauseUploading(uploadItemViewHolder);
    }

    @Override
    public void onShareViaSocialMediaClicked(UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        showShareMenuForSharedItem(uploadItemViewHolder.uploadItem);
    }

    @Override
    public void onResumeUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        // Resuming starts the upload at once, with no dialog and no loading overlay, unlike
        // resuming a download.
        uploadItemViewHolder.uploadItem.startUploading();
    }

    /**
     * The "No. Go Back" button only dismisses the dialog; the negative "Yes, Pause" button does
     * the work.
     */
    private void verifyWithUserAndPauseUploading(final UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        final UploadItem uploadItem = uploadItemViewHolder.uploadItem;

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage("Are you sure you want to pause uploading " + uploadItem.getDisplayFileName() + "?\nNote :- Please complete the upload 4 hours to retain the current upload progress or the upload will start from the beginning.");
        alertDialogBuilder.setTitle("Pause Uploading");
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Pause", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The status is checked again when the user confirms, since the upload may
                    // have finished or stopped while the dialog was open. Only an active cloud
                    // upload is paused.
                    if(uploadItem.uploadingStatus == UploadItem.UploadItemStatus.UPLOADING_TO_CLOUD_STORAGE_SERVICE) {
                        uploadItemViewHolder.showLoadingOverlay();
                        uploadItem.pauseUploading();
                    }

                } catch (Exception ex) {
                    // Any exception from pausing is sent to ExceptionManager and does not reach
                    // the dialog's click handling.
                    ExceptionManager.processCaughtException(getActivity(), ex, "Exception in Alert Dialog verifyWithUserAndPauseUploading");
                }
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The same dialog layout as pause, with "Yes, Stop" as the confirming button.
     */
    private void verifyWithUserAndCancelUploading(final UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        final UploadItem uploadItem = uploadItemViewHolder.uploadItem;

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage("Are you sure you want to stop uploading " + uploadItem.getDisplayFileName() + "?");
        alertDialogBuilder.setTitle("Remove Uploading");
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Completed or already-cancelled uploads are left alone, and no overlay is shown.
                if(uploadItem.uploadingStatus == UploadItem.UploadItemStatus.COMPLETED || uploadItem.uploadingStatus == UploadItem.UploadItemStatus.CANCELLED) {
                   return;
                }

                // The overlay shown here is hidden only by the delete callbacks in
                // deleteSharedItemFromServer.
                uploadItemViewHolder.showLoadingOverlay();

                // Interrupted or paused uploads are only marked cancelled; an active upload is
                // cancelled through cancelUploading.
                if(uploadItem.uploadingStatus == UploadItem.UploadItemStatus.INTERRUPTED || uploadItem.uploadingStatus == UploadItem.UploadItemStatus.PAUSED) {
                    uploadItem.setAsUploadCancelled();
                }
                else {
                    uploadItem.cancelUploading();
                }

                //Reset the stored interrupted uploads as the user cancelled this one
                BriteLixGlobals.clearInterruptedOnGoingUploadsDueToServiceDisconnectFromSharedPrefs(getActivity());

                //Delete the SharedItem from the server
                deleteSharedItemFromServer(uploadItemViewHolder);
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * On success the item leaves the live shared items and its row is removed. On a
     * network-failure error it is queued to be deleted when the connection returns and is removed
     * locally anyway. Any other exception only shows a toast, and the row stays. Every error path
     * hides the overlay, and a null exception gives a plain toast.
     */
    private void deleteSharedItemFromServer(final UploadItemViewHolderHelper.UploadItemViewHolder uploadItemViewHolder) {
        UploadItem uploadItem = uploadItemViewHolder.uploadItem;
        DeleteSharedItemTask deleteSharedItemTask = new DeleteSharedItemTask(uploadItem, new DeleteSharedItemTask.DeleteSharedItemTaskListener() {
            @Override
            public void onDeleteSharedItemTaskSuccess(BriteLixSharedItem deletedSharedItem) {
                BriteLixGlobals.removeLiveSharedItem(deletedSharedItem.getUniqueId(), getActivity());

                uploadItemViewHolder.hideLoadingOverlay();
                uploadItemsRecyclerAdapter.removeViewHolder(uploadItemViewHolder);
            }

            @Override
            public void onDeleteSharedItemTaskError(BriteLixSharedItem deletedSharedItem, JSONObject jsonObjResponse, Exception ex) {
                uploadItemViewHolder.hideLoadingOverlay();
                if(ex != null) {
                    if(ExceptionManager.isExceptionBasedOnNetworkFailure(ex)) {
                        BriteLixGlobals.addBriteLixSharedItemsToCancelOnNetworkRestore(deletedSharedItem);
                        BriteLixGlobals.removeLiveSharedItem(deletedSharedItem.getUniqueId(), getActivity());

                        uploadItemsRecyclerAdapter.removeViewHolder(uploadItemViewHolder);
                        BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + deletedSharedItem.getDisplayFileName() + " - " + ExceptionManager.getFriendlyErrorMessageFromException(ex) + ". Will be deleted automatically once the internet connection is available.");
                    }
                    else
                        BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + deletedSharedItem.getDisplayFileName() + " \nError :- " + ExceptionManager.getFriendlyErrorMessageFromException(ex));

                    // Every exception is also sent to ExceptionManager, whether or not it came
                    // from a network failure.
                    ExceptionManager.processCaughtException(getActivity(), ex, "onDeleteSharedItemTaskError : " + deletedSharedItem.getUniqueId() + " -- " + deletedSharedItem.getDisplayFileName());
                }
                else {
                    BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + deletedSharedItem.getDisplayFileName());
                }
            }
        });

        // The task takes its input from the UploadItem given to its constructor, so the varargs
        // array is empty.
        deleteSharedItemTask.executeOnPreferredExecutor(new SharedItemDetails[0]);
    }

    //Upload Items Part Ends


    //Download Items Part Begins

    public void loadDownloadItemsRecyclerAdapter() {
        // Same as the upload loader, but takes its snapshot from
        // DownloaderService.onGoingDownloads.
        if(rvOnGoingItems != null) {
            downloadItems = new ArrayList<>();
            downloadItems.addAll(DownloaderService.onGoingDownloads.values());

            downloadItemsRecyclerAdapter = new DownloadItemsRecyclerAdapter(getActivity(), downloadItems, this);
            rvOnGoingItems.setAdapter(downloadItemsRecyclerAdapter);
        }
    }

    /**
     * Updates the row showing the owner's upload progress for a download that is waiting for it;
     * rows that are missing or not bound are skipped, as in downloadItemProgressChanged.
     */
    public void downloadItemWaitingForOwnerToCompleteUploadProgressChanged(String downloadItemUniqueId, int percentCompletedUploadedByOwner) {
        int downloadItemIndex = downloadItemsRecyclerAdapter.indexOfDownloadItem(downloadItemUniqueId);
        log("downloadItemProgressChanged : " + downloadItemUniqueId + " -- " + downloadItemIndex);
        if(downloadItemIndex == -1) {
            return;
        }

        DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder
                = (DownloadItemViewHolderHelper.DownloadItemViewHolder) rvOnGoingItems.findViewHolderForAdapterPosition(downloadItemIndex);
        if(downloadItemViewHolder != null)
            downloadItemViewHolder.downloadItemWaitingForOwnerToCompleteUploadProgressChanged(percentCompletedUploadedByOwner);
    }

    /**
     * Finds the row by unique id and forwards the percentage only when its view holder is bound;
     * -1 or a null holder ends the call.
     */
    public void downloadItemProgressChanged(String downloadItemUniqueId, int percentCompletedDownloaded) {
        int downloadItemIndex = downloadItemsRecyclerAdapter.indexOfDownloadItem(downloadItemUniqueId);
        log("downloadItemProgressChanged : " + downloadItemUniqueId + " -- " + downloadItemIndex);
        if(downloadItemIndex == -1) {
            return;
        }

        DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder
                = (DownloadItemViewHolderHelper.DownloadItemViewHolder) rvOnGoingItems.findViewHolderForAdapterPosition(downloadItemIndex);
        if(downloadItemViewHolder != null)
            downloadItemViewHolder.downloadItemProgressChanged(percentCompletedDownloaded);

    }


    /**
     * Status changes are handled by the adapter, as for uploads.
     */
    public void downloadItemChanged(String downloadItemUniqueId, DownloadItem.DownloadItemStatus downloadItemStatus) {
        downloadItemsRecyclerAdapter.downloadItemChanged(downloadItemUniqueId, downloadItemStatus);
    }

    @Override
    public void onCancelDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        verifyWithUserAndCancelDownloading(downloadItemViewHolder);
    }

    @Override
    public void onResumeDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        // Unlike upload resume, the overlay shows before startDownloading.
        downloadItemViewHolder.showLoadingOverlay();
        downloadItemViewHolder.downloadItem.startDownloading();
    }

    @Override
    public void onPauseDownloadingClicked(DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        verifyWithUserAndPauseDownloading(downloadItemViewHolder);
    }


    /**
     * Only confirming with "Yes, Pause" acts; "No. Go Back" just closes the dialog.
     */
    private void verifyWithUserAndPauseDownloading(final DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        final DownloadItem downloadItem = downloadItemViewHolder.downloadItem;

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage("Are you sure you want to pause downloading " + downloadItem.getDisplayFileName() + "?\nNote :- Please complete the download 4 hours to retain the current download progress or the download will start from the beginning.");
        alertDialogBuilder.setTitle("Pause Downloading");
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Pause", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Pauses only while the item is still DOWNLOADING when the user confirms.
                    if (downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.DOWNLOADING) {
                        downloadItemViewHolder.showLoadingOverlay();
                        downloadItem.pauseDownloading();
                    }

                } catch (Exception ex) {
                    ExceptionManager.processCaughtException(getActivity(), ex, "Exception in Alert Dialog verifyWithUserAndPauseDownloading");
                }
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void verifyWithUserAndCancelDownloading(final DownloadItemViewHolderHelper.DownloadItemViewHolder downloadItemViewHolder) {
        final DownloadItem downloadItem = downloadItemViewHolder.downloadItem;

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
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

                // Downloaded or already-cancelled items are left as they are.
                if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.DOWNLOADED || downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.CANCELLED) {
                    return;
                }

                downloadItemViewHolder.showLoadingOverlay();

                // Interrupted or paused downloads are only marked cancelled, while active ones go
                // through cancelDownloading. Unlike upload cancel, nothing is deleted on the
                // server and no stored state is cleared.
                if(downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.INTERRUPTED || downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.PAUSED) {
                    downloadItem.setAsDownloadCancelled();
                }
                else {
                    downloadItem.cancelDownloading();
                }
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    //Download Items Part Ends

    private void log(String message) {
        // Tags each message with this class's simple name.
        BriteLixGlobals.log(getClass().getSimpleName(), message);
    }

    /**
     * Declares no methods; onAttach only requires the host activity to implement it.
     */
    public interface ListOnGoingItemsEventsListener {

    }


    /**
     * NONE is the state before any list has been chosen and after detach.
     */
    public enum ListOnGoingItemsFragmentMode {
        UPLOAD_ITEMS, DOWNLOAD_ITEMS, NONE
    }
}
