/*
 * Shows the uploads held in BriteLixGlobals.onGoingUploads as a list and lets the user pause,
 * resume, cancel or share each one, while the host pushes progress and status updates into it.
 * onCreateView builds a RecyclerView once and fills it through loadUploadItemsRecyclerAdapter,
 * which either wires a new adapter or refreshes the shared list in place. Row buttons reach this
 * fragment through the adapter's listener callbacks. Pause and cancel ask for confirmation first,
 * and a confirmed cancel then deletes the shared item on the server. Progress updates touch only
 * the row's bound view holder, while status changes go through the adapter.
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
 * The fragment is passed to the adapter as its listener, so every row button press arrives in the
 * overridden on...Clicked methods below.
 */
public class ListUploadItemsFragment extends Fragment implements UploadItemsRecyclerAdapter.UploadItemsRecyclerListener {
    UploadItemsRecyclerAdapter.UploadItemsRecyclerListener uploadItemsRecyclerListener;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; the interface declares no
     * methods, so the cast only checks the host's type.
     */
    private ListUploadItemsEventsListener listUploadItemsEventsListener;
    /**
     * Kept across view recreations, so a later onCreateView returns the same RecyclerView with its
     * adapter already attached.
     */
    private RecyclerView rvUploadItems;

    LinearLayoutManager linearLayoutManager;
    UploadItemsRecyclerAdapter uploadItemsRecyclerAdapter;
    /**
     * The adapter is given this same list, which is why later refreshes clear and refill it rather
     * than assign a new list.
     */
    ArrayList<UploadItem> uploadItems;

    public ListUploadItemsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ListUploadItemsFragment.
     */
    public static ListUploadItemsFragment newInstance(int sectionNumber) {
        ListUploadItemsFragment fragment = new ListUploadItemsFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The RecyclerView is built only on the first call; giving it an id lets the framework
        // save and restore its view state, which it does only for views that have ids.
        if (rvUploadItems == null) {
            rvUploadItems = new RecyclerView(getActivity());
            rvUploadItems.setId(R.id.rvUploadItems);
        }

        // Needs rvUploadItems to be set first, because the first adapter load attaches the layout
        // manager and adapter to it.
        initializeRecyclerView();

        return rvUploadItems;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface makes this cast fail; the catch prints
            // the trace and rethrows a ClassCastException naming the activity, so a wrong host
            // fails at attach time.
            listUploadItemsEventsListener = (ListUploadItemsEventsListener) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement ListUploadItemsEventsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held through this field.
        listUploadItemsEventsListener = null;
    }

    public void initializeRecyclerView() {
        loadUploadItemsRecyclerAdapter();
    }

    /**
     * Finds the row by unique id and updates its view holder directly, with no adapter notify; for
     * example an id at position 3 that is on screen gets its holder updated, an unknown id gives
     * -1 and nothing happens, and a position with no bound holder returns null and is skipped.
     */
    public void uploadItemProgressChanged(String uniqueId, int percentProgress) {
        int adapterPosition = uploadItemsRecyclerAdapter.indexOfUploadItem(uniqueId);
        log("uploadItemProgressChanged : " + uniqueId +" -- " + adapterPosition);

        if (adapterPosition != -1) {
            UploadItemViewHolderHelper.UploadItemViewHolder holder = (UploadItemViewHolderHelper.UploadItemViewHolder) rvUploadItems.findViewHolderForAdapterPosition(adapterPosition);

            if (holder != null) {
                holder.uploadItemProgressChanged(percentProgress);
            }
        }
    }

    /**
     * The adapter looks the row up by id and applies the new status itself.
     */
    public void uploadItemChanged(String uploadItemId, UploadItem.UploadItemStatus uploadItemStatus) {
        uploadItemsRecyclerAdapter.uploadItemChanged(uploadItemId, uploadItemStatus);
    }

    /**
     * On a repeat call the shared list is emptied, refilled from onGoingUploads and the adapter is
     * told the whole data set changed; on the first call the list, adapter and layout manager are
     * created and attached. Row order follows the iteration order of onGoingUploads.values().
     */
    public void loadUploadItemsRecyclerAdapter() {
        if (uploadItemsRecyclerAdapter != null) {
            uploadItems.clear();
            uploadItems.addAll(BriteLixGlobals.onGoingUploads.values());
            uploadItemsRecyclerAdapter.notifyDataSetChanged();
        } else {
            uploadItems = new ArrayList<>();
            uploadItems.addAll(BriteLixGlobals.onGoingUploads.values());
            uploadItemsRecyclerAdapter = new UploadItemsRecyclerAdapter(getActivity(), uploadItems, ListUploadItemsFragment.this);

            linearLayoutManager = new LinearLayoutManager(getActivity());

            // Up to 100 off-screen rows are kept in the view cache, so scrolling back to them
            // reuses their views without binding them again.
            rvUploadItems.setItemViewCacheSize(100);
            rvUploadItems.setLayoutManager(linearLayoutManager);

            rvUploadItems.setAdapter(uploadItemsRecyclerAdapter);
        }
    }

    public void showSimpleShareMenu(final UploadItem uploadItem) {
        // The sheet is built from an empty menu resource, and its menu is filled by
        // SimpleShareMenuFactory after build(), so the clicked item ids are those the factory maps
        // back in getShareMenuEntry.
        BottomSheet.Builder shareSheetBuilder = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (uploadItem != null) {
                    log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + uploadItem.getDisplayFileName());

                    // Ids the factory does not know give null and are ignored; the click is
                    // reported as handled in every case.
                    SimpleShareMenuFactory.ShareMenuEntry menuItemEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                    if (menuItemEntry != null) {
                        // Entries not handled within BriteLix share the item's message with its
                        // URL as text, while the others receive the whole UploadItem.
                        if (!menuItemEntry.isHandledWithinBriteLix) {
                            menuItemEntry.shareText(getActivity(), uploadItem.getSharingMessageWithUrl(), true);
                        } else {
                            menuItemEntry.handleShareClick(getActivity(), uploadItem);
                        }
                    }

                }

                return true;
            }
        }).title("Share " + uploadItem.getDisplayFileName());

        BottomSheet shareSheet = shareSheetBuilder.build();
        Menu shareMenuObject = shareSheet.getMenu();
        // Must run after build(), because the menu being filled belongs to the built sheet.
        SimpleShareMenuFactory.populateMenuObject(getActivity(), shareMenuObject);

        shareSheet.show();
    }

    private void showShareMenuForSharedItem(UploadItem uploadItem) {
        showSimpleShareMenu(uploadItem);
    }

    @Override
    public void onCancelUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        verifyWithUserAndCancelUploading(holder);
    }

    @Override
    public void onPauseUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        verifyWithUserAndPauseUploading(holder);
    }

    @Override
    public void onShareViaSocialMediaClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        showShareMenuForSharedItem(holder.uploadItem);
    }

    @Override
    public void onResumeUploadingClicked(UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        // Resuming skips confirmation and restarts the upload directly on the row's item.
        holder.uploadItem.startUploading();
    }

    /**
     * The dismiss action sits on the positive button and the real action on the negative one.
     * Choosing pause acts only while the status is UPLOADING_TO_CLOUD_STORAGE_SERVICE: the loading
     * overlay is shown, then pauseUploading is called. Any other status closes the dialog with no
     * change, and an exception is passed to ExceptionManager.
     */
    private void verifyWithUserAndPauseUploading(final UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        final UploadItem uploadItem = holder.uploadItem;
        final AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        cancelDialogBuilder.setMessage("Are you sure you want to pause uploading " +  uploadItem.getDisplayFileName() + "?\nNote :- Please complete the upload 4 hours to retain the current upload progress or the upload will start from the beginning.");
        cancelDialogBuilder.setTitle("Pause Uploading");
        cancelDialogBuilder.setCancelable(true);

        cancelDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore, just dismiss
            }
        });

        cancelDialogBuilder.setNegativeButton("Yes, Pause", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if(uploadItem.uploadingStatus == UploadItem.UploadItemStatus.UPLOADING_TO_CLOUD_STORAGE_SERVICE) {
                        holder.showLoadingOverlay();

                        uploadItem.pauseUploading();
                    }
                } catch(Exception e) {
                    ExceptionManager.processCaughtException(getActivity(), e, "Exception in Alert Dialog verifyWithUserAndPauseUploading");
                }
            }
        });

        AlertDialog alertDialog = cancelDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation with the same button layout as the pause dialog; only "Yes, Stop"
     * stops the upload, via the status check below.
     */
    private void verifyWithUserAndCancelUploading(final UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        final UploadItem uploadItem = holder.uploadItem;
        final AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        cancelDialogBuilder.setMessage("Are you sure you want to stop uploading " +  uploadItem.getDisplayFileName() + "?");
        cancelDialogBuilder.setTitle("Remove Uploading");
        cancelDialogBuilder.setCancelable(true);

        cancelDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore, just dismiss
            }
        });

        cancelDialogBuilder.setNegativeButton("Yes, Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // COMPLETED and CANCELLED items are left alone. INTERRUPTED or PAUSED items are
               // marked cancelled with setAsUploadCancelled, and other statuses go through
               // cancelUploading. After that the interrupted uploads stored in shared prefs are
               // cleared and deletion on the server starts, with the overlay left up until the
               // task reports back.
               if(uploadItem.uploadingStatus != UploadItem.UploadItemStatus.COMPLETED
                       && uploadItem.uploadingStatus != UploadItem.UploadItemStatus.CANCELLED){
                   holder.showLoadingOverlay();

                   if(uploadItem.uploadingStatus == UploadItem.UploadItemStatus.INTERRUPTED
                           || uploadItem.uploadingStatus == UploadItem.UploadItemStatus.PAUSED){
                       uploadItem.setAsUploadCancelled();
                   } else {
                       uploadItem.cancelUploading();
                   }

                   BriteLixGlobals.clearInterruptedOnGoingUploadsDueToServiceDisconnectFromSharedPrefs(getActivity());
                   deleteSharedItemFromServer(holder);
               }
            }
        });

        AlertDialog alertDialog  = cancelDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs DeleteSharedItemTask on the preferred executor. On success the live shared item and its
     * row are removed. On a network failure the item is queued for cancelling once the network is
     * back, and it is removed from the live items and the list as if deleted. Any other exception
     * keeps the row and shows the friendly error. A null exception shows a plain error toast.
     */
    private void deleteSharedItemFromServer(final UploadItemViewHolderHelper.UploadItemViewHolder holder) {
        UploadItem uploadItem = holder.uploadItem;

        new DeleteSharedItemTask(uploadItem, new DeleteSharedItemTask.DeleteSharedItemTaskListener() {
            @Override
            public void onDeleteSharedItemTaskSuccess(BriteLixSharedItem sharedItem) {
                BriteLixGlobals.removeLiveSharedItem(sharedItem.getUniqueId(), getActivity());
                holder.hideLoadingOverlay();
                uploadItemsRecyclerAdapter.removeViewHolder(holder);
            }

            @Override
            public void onDeleteSharedItemTaskError(BriteLixSharedItem sharedItem, JSONObject errorJson, Exception ex) {
                holder.hideLoadingOverlay();

                if (ex != null) {
                    if (ExceptionManager.isExceptionBasedOnNetworkFailure(ex)) {
                        BriteLixGlobals.addBriteLixSharedItemsToCancelOnNetworkRestore(sharedItem);
                        BriteLixGlobals.removeLiveSharedItem(sharedItem.getUniqueId(), getActivity());
                        uploadItemsRecyclerAdapter.removeViewHolder(holder);

                        BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + sharedItem.getDisplayFileName() + " - " + ExceptionManager.getFriendlyErrorMessageFromException(ex) + ". Will be deleted automatically once the internet connection is available.");
                    } else {
                        BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + sharedItem.getDisplayFileName() + " \nError :- " + ExceptionManager.getFriendlyErrorMessageFromException(ex));
                    }

                    // Both exception branches report the exception with the item's id and display
                    // name.
                    ExceptionManager.processCaughtException(getActivity(), ex, "onDeleteSharedItemTaskError : " + sharedItem.getUniqueId() + " -- " + sharedItem.getDisplayFileName());
                } else {
                    BriteLixGlobals.showShortToast(getActivity(), "Error deleting " + sharedItem.getDisplayFileName());
                }
            }
        }).executeOnPreferredExecutor();
    }

    private void log(String message) {
        // Tags entries with the runtime class's simple name, so a subclass logs under its own
        // name.
        BriteLixGlobals.log(getClass().getSimpleName(), message);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface ListUploadItemsEventsListener {
    }
}
