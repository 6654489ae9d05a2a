/*
 * Drives a one-shot share flow. Once a Google Drive connection is confirmed, it gets one selected
 * item, either from a key passed by the file manager or by launching SelectItemActivity for a
 * result. It then reuses a matching already-shared item, or starts an upload through UploadItem,
 * which reports back through onInitiateUploadingToServerTaskDone or
 * onInitiateUploadingToServerTaskError. The shared flag continueWithOpeningWhatsAppContactsToShare
 * picks between a bottom-sheet share menu and handing the message to the accessibility service.
 * That flag is forced true when no service instance exists or the activity is stopped, and it is
 * saved across recreation. Most exit paths call finish(), so the activity ends once a link is
 * delivered, the upload is abandoned or the Drive connection is declined.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;

import org.json.JSONObject;

public class SelectItemFromFloatingButtonActivity extends Activity implements
        UploadItem.UploadItemInteractionListener {

    /**
     * Set in onStart and cleared... rather, set true in onStop and false in onStart, so the upload
     * callbacks can tell whether the activity is visible. While stopped, an error becomes a toast
     * instead of a dialog and a success goes to the share menu.
     */
    private boolean isStopped = false;
    private ProgressDialog progressDialog;
    /**
     * Created in selectedItemReceived and then reused by retries, by the progress dialog icon and
     * by the success callback, so none of those may run before an item has been received.
     */
    private UploadItem uploadItem = null;

    public static final String SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY = "SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY";
    public static final String HAS_USER_EDIT_TEXT_IN_HAND = "HAS_USER_EDIT_TEXT_IN_HAND";

    public static final String CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE = "CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE";

    /**
     * True means the link is offered through the bottom-sheet share menu. False means the message
     * is passed to the accessibility service and the activity finishes.
     */
    private boolean continueWithOpeningWhatsAppContactsToShare;

    /**
     * Request code for the picker launched in openSelectItemActivity, and matched again in
     * onActivityResult.
     */
    public static final int SELECT_SINGLE_ITEM = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_from_floating_button);

        // Without a Drive connection no item is requested at all, and both buttons of the dialog
        // finish the activity.
        boolean isConnectedToGoogleDrive = ShareItemManager.isConnectedToGoogleDrive(this);
        if (isConnectedToGoogleDrive == false) {
            showConnectToGoogleDriveDialog();

        } else {
            try {
                continueWithOpeningWhatsAppContactsToShare = false;
                // The file manager passes a key into the BriteLixGlobals item store instead of
                // the item itself. This path always uses the share sheet.
                if (getIntent().hasExtra(SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY)) {
                    continueWithOpeningWhatsAppContactsToShare = true;

                    String selectedFileKey = getIntent().getStringExtra(SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY);
                    SelectedItemInfo selectedItemInfo = BriteLixGlobals.getSelectedItem(selectedFileKey);

                    log("SelectedItemInfo Received from file manager : " + selectedItemInfo);
                    selectedItemReceived(selectedItemInfo);
                } else if (savedInstanceState == null) {
                    openSelectItemActivity();

                } else {
                    continueWithOpeningWhatsAppContactsToShare = savedInstanceState.getBoolean(CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE);

                    log("savedInstanceState is Not Null : " + savedInstanceState);
                }

            } catch (Exception e) {
                // Any failure logs the intent and whether it carried the file-manager key, shows a
                // toast and closes the activity.
                ExceptionManager.processCaughtException(this, e, "No Idea " + getIntent() + ". " + getIntent().hasExtra(SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY));
                BriteLixGlobals.showShortToast(this, "Sorry. Unexpected error. Thank you for your patience.");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE, continueWithOpeningWhatsAppContactsToShare);
    }



    /**
     * Item type defaults to STORAGE unless the launching intent carries a non-null ITEM_TYPE
     * string, which is parsed with ItemType.fromString and forwarded to the picker under the same
     * key. A true CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE extra turns the flag on; a
     * false or absent extra leaves the value set in onCreate.
     */
    private void openSelectItemActivity() {
        Intent i = new Intent(this, SelectItemActivity.class);
        ItemType itemType = ItemType.STORAGE;
        if (getIntent().hasExtra("ITEM_TYPE") && getIntent().getStringExtra("ITEM_TYPE") != null) {
            itemType = ItemType.fromString(getIntent().getStringExtra("ITEM_TYPE"));
        }
        if (getIntent().getBooleanExtra(CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE, false)) {
            continueWithOpeningWhatsAppContactsToShare = true;
        }

        log(" ========== Starting openSelectItemActivity : " + itemType + "-" + SELECT_SINGLE_ITEM);
        // setFlags replaces the intent's flags rather than adding to them, so only the
        // no-animation flag is set.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("ITEM_TYPE", itemType.toString());
        startActivityForResult(i, SELECT_SINGLE_ITEM);
    }

    /**
     * Any result other than RESULT_OK, including backing out of the picker, cancels and finishes
     * this activity. An OK result with a request code other than SELECT_SINGLE_ITEM matches no
     * case and does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            SelectedItemInfo selectedItemInfo;
            switch (requestCode) {

                case SELECT_SINGLE_ITEM:
                    // The picker returns a key into the BriteLixGlobals store, not the item. The
                    // data intent is assumed to be non-null whenever the result is OK.
                    String selectedFileKey = data.getStringExtra("selectedItemInfoKey");
                    selectedItemInfo = BriteLixGlobals.getSelectedItem(selectedFileKey);
                    selectedItemReceived(selectedItemInfo);
                    break;

            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Wraps the item in a new UploadItem, then asks BriteLixGlobals for an existing shared item
     * that matches it. A match skips the upload and goes to returnRecentlySentItem; no match
     * starts the upload and its progress dialog.
     */
    public void selectedItemReceived(SelectedItemInfo selectedItemInfo) {
        log("selectedItemReceived ========= " + selectedItemInfo);
        log("====================================");
        uploadItem = new UploadItem(selectedItemInfo, getApplicationContext(), this);
        BriteLixSharedItem briteLixSharedItem = BriteLixGlobals.getBriteLixSharedItemIfAlreadyExists(this, uploadItem);
        log("Is Null : " + briteLixSharedItem);
        if (briteLixSharedItem == null) {
            startInitiateUploadingTask();
        } else {
            returnRecentlySentItem(briteLixSharedItem);
        }
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread, then makes the delivery choice on
     * the UI thread. If the accessibility service has no shared instance, the share menu is
     * forced, because the service path needs that instance. Exceptions are reported and not
     * rethrown.
     */
    public void returnRecentlySentItem(final BriteLixSharedItem briteLixSharedItem) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (BriteLixAccessibilityService.getSharedInstance() == null) {
                                continueWithOpeningWhatsAppContactsToShare = true;
                            }
                            if (continueWithOpeningWhatsAppContactsToShare) {
                                showSimpleShareMenu(briteLixSharedItem);
                            } else {
                                passWhatsAppMessageStringToAccessibilityService(briteLixSharedItem);
                                finish();
                            }
                        } catch (Exception e) {
                            ExceptionManager.processCaughtException(getApplicationContext(), e, "SelectItem FromFloating.. onInitiateUploadingToServerTaskDone ");
                        }
                    }
                });
            }
        }, 1000);
    }


    /**
     * Builds the sheet from an empty menu resource and fills it through
     * SimpleShareMenuFactory.populateMenuObject between build() and show(), so the entries exist
     * when it appears. A click looks up the entry by item id. Entries not handled within BriteLix
     * get only the sharing message text, and the others receive the whole shared item. Unknown ids
     * are ignored, and dismissing the sheet finishes the activity.
     */
    public void showSimpleShareMenu(final BriteLixSharedItem briteLixSharedItem) {
        BottomSheet.Builder builder = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (briteLixSharedItem != null) {

                    log(" ===  === onMenuItemClick : " + item.getItemId() + ",," + item.getTitle()
                            + " --- " + briteLixSharedItem.getDisplayFileName());

                    SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
                    if (shareMenuEntry != null) {
                        if (shareMenuEntry.isHandledWithinBriteLix == false) {
                            shareMenuEntry.shareText(SelectItemFromFloatingButtonActivity.this, briteLixSharedItem.getSharingMessageWithUrl(), true);
                        } else {
                            shareMenuEntry.handleShareClick(SelectItemFromFloatingButtonActivity.this, briteLixSharedItem);
                        }
                    }
                }

                // Returning true marks the click as consumed.
                return true;
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                log(" === onDismiss ===");
                finish();
            }
        }).title("Share " + briteLixSharedItem.getDisplayFileName());

        BottomSheet bottomSheet = builder.build();

        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(this, menu);
        bottomSheet.show();
    }


    /**
     * Starts the server request before showing the dialog; the result arrives later through the
     * listener callbacks, which dismiss it. The retry button in the error dialog comes back here
     * with the same uploadItem.
     */
    private void startInitiateUploadingTask() {
        uploadItem.initiateUploadingToServerTask();
        showProgressDialog();
    }


    /**
     * Dismisses any earlier dialog first so a retry never stacks a second one. The new dialog is
     * not cancelable, so it stays up until a callback or onDestroy dismisses it.
     */
    private void showProgressDialog() {
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setTitle("Generating Unique Link");
        progressDialog.setProgressDrawable(new BitmapDrawable(this.getResources(),uploadItem.selectedItemInfo.icon));
        progressDialog.setMessage("Connecting to server. Please wait. It might take up to a minute.");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * Clears the field even when the dialog is not showing, so repeated calls do nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity window.
        dismissProgressDialog();
    }


    /**
     * Also reached from the error callback when the server reports
     * E_FAILED_TO_AUTHENTICATE_WITH_GOOGLE_DRIVE. Both buttons finish the activity, and the
     * positive one first opens the Drive connect screen.
     */
    public void showConnectToGoogleDriveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setIcon(R.drawable.cloud_storage_service_google_drive);
        builder.setTitle("Connect With Google Drive");
        builder.setMessage("Failed to authenticate with Google Drive. Please connect with Google Drive to for sending files. \n\n Note - The App will have access only to BriteLix folder in your Google Drive. The App can't access any other files in your Google Drive.");
        builder.setCancelable(false);

        builder.setPositiveButton("Ok, Continue",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        ShareItemManager.openGoogleDriveConnectRequestActivity(getApplicationContext(), true, true);
                        finish();

                    }
                }
        );

        builder.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();

                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Takes the message from the response's errorMessage field, falling back to Internal Server
     * Error. While stopped, the user is not looking at this activity, so it shows a long toast and
     * finishes. Otherwise a Drive authentication failure marks the device as not connected and
     * asks the user to reconnect, and any other error offers a retry or a cancel that finishes.
     */
    @Override
    public void onInitiateUploadingToServerTaskError(JSONObject responseJSONObject) {
        try {
            log("onInitiateUploadingToServerTaskError : " + responseJSONObject);
            dismissProgressDialog();
            String errorMessage = "Internal Server Error";
            if (responseJSONObject.has("errorMessage")) {
                errorMessage = responseJSONObject.getString("errorMessage");
            }
            if (isStopped) {
                BriteLixGlobals.showLongToast(getApplicationContext(), errorMessage);
                finish();
            } else {
                if (errorMessage.equalsIgnoreCase("E_FAILED_TO_AUTHENTICATE_WITH_GOOGLE_DRIVE")) {
                    DeviceRegistrar.setDeviceAsNotConnectedWithGoogleDrive(getApplicationContext());
                    showConnectToGoogleDriveDialog();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setIcon(android.R.drawable.ic_menu_upload);
                    builder.setTitle("Upload Failed - " + uploadItem.getDisplayFileName());
                    builder.setMessage("Would you like to try again?  \nError :-  " + errorMessage + "\n. ");
                    builder.setCancelable(false);

                    builder.setPositiveButton("Yes, Try again",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startInitiateUploadingTask();

                                }
                            }
                    );

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();

                                }
                            }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(getApplicationContext(), e, "SelectItem FromFloating.. onInitiateUploadingToServerTaskError ");
        }

    }

    /**
     * Cleared on every start, so returning to the activity restores dialog-based error handling
     * and the chosen delivery path.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }


    /**
     * Calls uploadItem.startUploading before choosing a delivery path, then passes uploadItem
     * itself as the BriteLixSharedItem. Being stopped, or having no accessibility service
     * instance, forces the share menu. Example: the activity is visible, the service is running
     * and the flag is false, so the service gets the message and finish() runs.
     */
    @Override
    public void onInitiateUploadingToServerTaskDone(JSONObject responseJSONObject) {
        Context context = getApplicationContext();
        try {
            uploadItem.startUploading();

            dismissProgressDialog();
            if (isStopped) {
                continueWithOpeningWhatsAppContactsToShare = true;
            }
            if (BriteLixAccessibilityService.getSharedInstance() == null) {
                continueWithOpeningWhatsAppContactsToShare = true;
            }
            if (continueWithOpeningWhatsAppContactsToShare) {
                showSimpleShareMenu(uploadItem);
            } else {
                passWhatsAppMessageStringToAccessibilityService(uploadItem);
                finish();
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "SelectItem FromFloating.. onInitiateUploadingToServerTaskDone ");
        }
    }


    /**
     * Sets the message with its URL, then shows the callout. Any exception is reported and
     * swallowed, and callers still finish afterwards.
     */
    private void passWhatsAppMessageStringToAccessibilityService(BriteLixSharedItem briteLixSharedItem) {
        try {
            BriteLixAccessibilityService.getSharedInstance().setSharingMessage(briteLixSharedItem.getSharingMessageWithUrl());
            BriteLixAccessibilityService.getSharedInstance().showCalloutWithoutAutoPasteToast();
        } catch (Exception exp) {
            ExceptionManager.processCaughtException(getApplicationContext(), exp, "SelectItem FromFloating.. passWhatsAppMessageStringToAccessibilityService ");
        }
    }


    /**
     * Tags each message with the runtime class's simple name.
     */
    private void log(String data) {
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }


}
