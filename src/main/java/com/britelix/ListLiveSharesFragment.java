/*
 * Lists the user's live shared items, in the reverse of the order
 * BriteLixGlobals.getLiveSharedItemsAsList returns, and routes row actions to opening, sharing or
 * deleting. The host must be a MainActivity implementing ListLiveSharesEventsListener. On attach
 * the fragment registers itself on that activity, and later asks it to open items and to show or
 * hide the empty-list image. Deleting is confirmed in a dialog; a DeleteSharedItemTask then
 * removes the item on the server, and its callbacks update both the global live-share store and
 * the shown list. Reloads rebuild the list only when the item count has changed.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import java.util.Collections;

import org.json.JSONObject;

public class ListLiveSharesFragment extends Fragment implements LiveSharesRecyclerAdapter.LiveSharesRecyclerListener {

    private ListLiveSharesEventsListener listLiveSharesEventsListener;

    /**
     * Kept in the reverse of the order returned by getLiveSharedItemsAsList. It is null until the
     * first load; later loads change this same object in place.
     */
    ArrayList<SharedItemDetails> liveShares;

    private RecyclerView rvLiveShares;

    LinearLayoutManager linearLayoutManager;

    LiveSharesRecyclerAdapter liveSharesRecyclerAdapter;
    LiveSharesRecyclerAdapter.LiveSharesRecyclerListener liveSharesRecyclerListener;

    public static ListLiveSharesFragment newInstance(int sectionNumber) {
        ListLiveSharesFragment fragment = new ListLiveSharesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ListLiveSharesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created only once, so a recreated fragment view returns the same RecyclerView with its
        // state id.
        if (this.rvLiveShares == null) {
            this.rvLiveShares = new RecyclerView(getActivity());
            this.rvLiveShares.setId(R.id.rvLiveShares);
        }

        initializeRecyclerView();

        return rvLiveShares;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onOpenFileClicked(LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder) {
        // Images and music go to the activity with openInApp true. Any other type is opened in
        // another application from its uploaded file.
        if(liveShareViewHolder.sharedItemDetails.getItemType() == ItemType.IMAGE)
            listLiveSharesEventsListener.onViewLiveSharedItemClicked(liveShareViewHolder.sharedItemDetails, true);
        else if(liveShareViewHolder.sharedItemDetails.getItemType() == ItemType.MUSIC)
            listLiveSharesEventsListener.onViewLiveSharedItemClicked(liveShareViewHolder.sharedItemDetails, true);
        else
            openSharedItemUploadedFile(liveShareViewHolder.sharedItemDetails);
    }

    @Override
    public void onDeleteFileClicked(LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder) {
        verifyWithUserAndDeleteLiveSharedItem(liveShareViewHolder);
    }

    @Override
    public void onShareViaSocialMediaClicked(LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder) {
        showShareMenuForSharedItem(liveShareViewHolder.sharedItemDetails);
    }

    @Override
    public void onContextMenuClicked(LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder) {
        // The context menu also goes to the activity, but with openInApp false.
        listLiveSharesEventsListener.onViewLiveSharedItemClicked(liveShareViewHolder.sharedItemDetails, false);
    }

    @Override
    public void onIconClicked(LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder) {
        // Same choice as onOpenFileClicked, written as one condition.
        if(liveShareViewHolder.sharedItemDetails.getItemType() == ItemType.IMAGE || liveShareViewHolder.sharedItemDetails.getItemType() == ItemType.MUSIC)
            listLiveSharesEventsListener.onViewLiveSharedItemClicked(liveShareViewHolder.sharedItemDetails, true);
        else
            openSharedItemUploadedFile(liveShareViewHolder.sharedItemDetails);
    }

    public void initializeRecyclerView(){
        loadLiveSharesRecyclerAdapter();
    }

    /**
     * Returns whether the shown list was replaced. Before the adapter exists, it always builds and
     * attaches everything and returns true. After that only the item count is compared. With 5
     * shown and 5 loaded, nothing changes and false is returned, whatever the items are. With 5
     * shown and 6 loaded, the new list is reversed, copied into liveShares, and a full change is
     * notified.
     */
    public boolean loadLiveSharesRecyclerAdapter(){
        boolean loadingNewData = true;
        if(liveSharesRecyclerAdapter != null) {
            // getActivity() is dereferenced, so this may only run while the fragment is attached.
            ArrayList<SharedItemDetails> newLiveShares = BriteLixGlobals.getLiveSharedItemsAsList(getActivity().getApplicationContext(), true);
            if(newLiveShares.size() == liveShares.size()){
                loadingNewData = false;
            }
            else{
                Collections.reverse(newLiveShares);

                liveShares.clear();
                liveShares.addAll(newLiveShares);
                liveSharesRecyclerAdapter.notifyDataSetChanged();
            }
        }
        else {
            // This local list shadows the field until it is assigned to it below.
            ArrayList<SharedItemDetails> liveShares = BriteLixGlobals.getLiveSharedItemsAsList(getActivity().getApplicationContext(), true);
            Collections.reverse(liveShares);
            this.liveShares = liveShares;

            liveSharesRecyclerAdapter = new LiveSharesRecyclerAdapter(getActivity(), this.liveShares, this);

            linearLayoutManager = new LinearLayoutManager(getActivity());

            // Up to 100 off-screen rows stay cached before being recycled.
            rvLiveShares.setItemViewCacheSize(100);
            rvLiveShares.setLayoutManager(linearLayoutManager);
            rvLiveShares.setAdapter(liveSharesRecyclerAdapter);
        }

        return loadingNewData;
    }

    /**
     * Does nothing until the list has been loaded or while no listener is attached. Otherwise it
     * asks the activity to show the empty-list image when there are no items and to hide it when
     * there is at least one.
     */
    public void setNoItemsBackgroundIfNecessary(){
        if(liveShares != null && listLiveSharesEventsListener != null) {
            if (liveShares.size() > 0) {
                listLiveSharesEventsListener.toggleNoLiveSharesYetImage(false);
            }
            else {
                listLiveSharesEventsListener.toggleNoLiveSharesYetImage(true);
            }
        }
    }

    /**
     * Static, so it uses a fixed tag rather than the runtime class name.
     */
    private static void log(String data){
        BriteLixGlobals.log("ListLiveSharesFragment", data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Two casts: the activity must implement the listener and be a MainActivity, and this
            // fragment registers itself in its listLiveSharesFragment field. Either failure is
            // printed and rethrown as a ClassCastException.
            listLiveSharesEventsListener = (ListLiveSharesEventsListener) activity;
            ((MainActivity) activity).listLiveSharesFragment = this;
        }
        catch (Exception e){
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement ListUploadItemsEventsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listLiveSharesEventsListener = null;
    }

    /**
     * Builds a bottom sheet from an empty menu resource, titles it with the file name, and lets
     * SimpleShareMenuFactory fill in the entries before showing it.
     */
    public void showSimpleShareMenu(final SharedItemDetails sharedItemDetails) {

        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if(sharedItemDetails != null){

                    log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + sharedItemDetails.getDisplayFileName());

                    // Entries not handled within BriteLix just share the sharing message text
                    SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());

                    // Ids with no matching entry are ignored. Entries handled within the app
                    // receive the whole SharedItemDetails rather than text. Every click returns
                    // true, marking it as consumed.
                    if(shareMenuEntry != null){
                        if(!shareMenuEntry.isHandledWithinBriteLix){
                            shareMenuEntry.shareText(getActivity(), sharedItemDetails.getSharingMessageWithUrl(), true);
                        }
                        else{
                            shareMenuEntry.handleShareClick(getActivity(), sharedItemDetails);
                        }
                    }
                }
                return true;
            }
        }).title("Share " + sharedItemDetails.getDisplayFileName());

        BottomSheet bottomSheet = builder.build();

        Menu menu = bottomSheet.getMenu();

        SimpleShareMenuFactory.populateMenuObject(getActivity(), menu);

        bottomSheet.show();
    }

    private void showShareMenuForSharedItem(final SharedItemDetails sharedItemDetails){
        showSimpleShareMenu(sharedItemDetails);
    }

    /**
     * Runs the server-side delete and settles the row in one of four ways. Success removes the
     * item from the global store and from the list. A network failure queues it for deletion when
     * the connection returns, removes it from the store, and removes the row unless it is still an
     * ongoing upload. Any other exception only shows the error, and a missing exception shows a
     * generic error. The overlay is hidden in every case.
     */
    private void deleteSharedItemFromServer(final LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder){
        final SharedItemDetails sharedItemDetails = liveShareViewHolder.sharedItemDetails;
        // The answer can come after the user has left the screen, when the fragment has no
        // activity any more, so the application context is used.
        final Context context = getActivity().getApplicationContext();

        new DeleteSharedItemTask(sharedItemDetails, new DeleteSharedItemTask.DeleteSharedItemTaskListener() {
            @Override
            public void onDeleteSharedItemTaskSuccess(BriteLixSharedItem briteLixSharedItem) {
                BriteLixGlobals.removeLiveSharedItem(briteLixSharedItem.getUniqueId(), context);

                liveShareViewHolder.hideLoadingOverlay();

                // The item is looked up in the list, as the holder may have been rebound to another
                // item or detached in the meantime.
                int position = liveShares.indexOf(sharedItemDetails);
                // indexOf matches by equals; -1 means the item is no longer in the shown list, so
                // nothing is removed.
                if(position != -1) {
                    liveShares.remove(position);
                    // Only the single removed row is notified, instead of a full data change.
                    liveSharesRecyclerAdapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onDeleteSharedItemTaskError(BriteLixSharedItem briteLixSharedItem, JSONObject processedReturnedData, Exception exception) {
                liveShareViewHolder.hideLoadingOverlay();

                if (exception != null) {
                    if (ExceptionManager.isExceptionBasedOnNetworkFailure(exception)) {
                        // Network error: queue this item to be deleted once the connection is restored
                        BriteLixGlobals.addBriteLixSharedItemsToCancelOnNetworkRestore(briteLixSharedItem);

                        BriteLixGlobals.removeLiveSharedItem(briteLixSharedItem.getUniqueId(), context);

                        int position = liveShares.indexOf(sharedItemDetails);
                        // A row whose item is still uploading stays visible even though the item
                        // was dropped from the global store.
                        if(!briteLixSharedItem.isOnGoingUpload() && position != -1) {
                            liveShares.remove(position);
                            liveSharesRecyclerAdapter.notifyItemRemoved(position);
                        }

                        BriteLixGlobals.showShortToast(context, "Error deleting " + briteLixSharedItem.getDisplayFileName() + " - " + ExceptionManager.getFriendlyErrorMessageFromException(exception) + ". Will be deleted automatically once the internet connection is available.");
                    }
                    else {
                        BriteLixGlobals.showShortToast(context, "Error deleting " + briteLixSharedItem.getDisplayFileName() + " \nError :- " + ExceptionManager.getFriendlyErrorMessageFromException(exception));
                    }

                    String description = "onDeleteSharedItemTaskError : " + briteLixSharedItem.getUniqueId() + " -- " + briteLixSharedItem.getDisplayFileName();
                    // Both exception branches are reported to ExceptionManager with the item's id
                    // and name.
                    ExceptionManager.processCaughtException(context, exception, description);
                }
                else{
                    BriteLixGlobals.showShortToast(context, "Error deleting " + briteLixSharedItem.getDisplayFileName());
                }
            }
        }).executeOnPreferredExecutor();
    }

    private void verifyWithUserAndDeleteLiveSharedItem(final LiveShareViewHolderHelper.LiveShareViewHolder liveShareViewHolder){
        final SharedItemDetails sharedItemDetails = liveShareViewHolder.sharedItemDetails;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        alertDialogBuilder.setMessage("Delete " + sharedItemDetails.getDisplayFileName() + " from server ?");
        alertDialogBuilder.setTitle("Delete Shared File");

        alertDialogBuilder.setCancelable(true);

        // As in the other dialogs, the confirming action sits on the negative button and the
        // positive one only closes the dialog.
        alertDialogBuilder.setPositiveButton("No. Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setNegativeButton("Yes, Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The overlay stays until one of the task callbacks hides it. Stored interrupted
                // ongoing uploads are cleared from shared preferences before every delete request.
                liveShareViewHolder.showLoadingOverlay();
                BriteLixGlobals.clearInterruptedOnGoingUploadsDueToServiceDisconnectFromSharedPrefs(getActivity());
                deleteSharedItemFromServer(liveShareViewHolder);
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void openSharedItemUploadedFile(SharedItemDetails sharedItemDetails){
        // Nothing happens when the uploaded file no longer exists on the device.
        if(sharedItemDetails.getUploadedFile().exists()) {
            BriteLixGlobals.openFileViaAnotherApplication(getActivity(), sharedItemDetails.getUploadedFile());
        }
    }

    /**
     * Implemented by the host activity. onViewLiveSharedItemClicked gets openInApp true from open
     * and icon clicks on images and music, and false from the context menu.
     * toggleNoLiveSharesYetImage shows or hides the empty-list image.
     */
    public interface ListLiveSharesEventsListener {
        void onViewLiveSharedItemClicked(SharedItemDetails liveShare, boolean openInApp);

        void toggleNoLiveSharesYetImage(boolean show);
    }
}
