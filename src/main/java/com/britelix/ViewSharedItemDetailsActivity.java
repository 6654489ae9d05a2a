/*
 * Shows the details of one shared item named by a link. It chooses one of five display modes from
 * local caches, ongoing transfers or a server lookup, then draws the screen to match.
 * parseReceivedDownloadUrl extracts the item id, sets the mode and calls one of three
 * initializeUiBasedOnStatus overloads. Each overload resets the panels and calls a setAs… method,
 * which fills the text, picks a preview, shows the right buttons and starts broadcast receivers or
 * a polling timer; these call back into initializeUiBasedOnStatus when progress changes or a
 * transfer ends. The mode, the selected item, the cache flags and the pending lookup task are
 * shared fields; onDestroy tears down receivers, the timer, handlers and zoom attachers, and
 * closeButtonClicked cancels a lookup that is still running.
 */
package com.britelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.sprylab.android.widget.TextureVideoView;
import com.britelix.circularindicator.CircularIndicator;
import com.britelix.viewpagertransformers.FixedSpeedScroller;
import com.britelix.viewpagertransformers.ZoomOutPageTransformer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;

import pl.tajchert.sample.DotsTextView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements View.OnClickListener so the back button and the four action views in the button panel
 * share one onClick, which dispatches on the view id.
 */
public class ViewSharedItemDetailsActivity extends AppCompatActivity implements View.OnClickListener{
    CoordinatorLayout clMain;

    View llHeader;
    View imgBackButton;
    View buttonPanel;
    View buttonPanelLoadingOverlay;
    DotsTextView buttonPanelLoadingOverlayDotsTextView;
    View llStartDownloadButton;
    View llOpenFileButton;
    View llViewOptionsButton;
    View llStartDownloadingWhenReadyButton;
    View basicDetailsPanel;
    ImageView imgDefaultIcon;
    TextView tvDisplayName;
    TextView tvNoOfDownloads;
    TextView tvFileSize;
    TextView tvTypeDisplayName;
    View progressAndStatusMessagesPanel;

    TextView tvErrorMessage;
    TextView tvProgressMessage;
    NumberProgressBar npbHorizontalProgress;

    View progressThumbnailsPanel;
    CircularIndicator ciProgressThumbnail;
    ViewPager vpProgressThumbnail;
    SimpleDraweeView sdvProgressThumbnail;
    View networkPreviewPanel;
    KenBurnsView kbvNetworkPreviewCustomIcon;
    /**
     * Pinch-zoom helper for the static network preview. It is created on the first bitmap shown in
     * that view and only updated afterwards, so repeated loads reuse one attacher; onDestroy
     * cleans it up and clears it.
     */
    PhotoViewAttacher sdvNetworkPreviewCustomIconPhotoViewAttacher;
    SimpleDraweeView sdvNetworkPreviewCustomIcon;
    ImageView imgNetworkPreviewKenBurnsViewPlayButton;
    View frNetworkPreviewKenBurnsViewPlayButtonContainer;
    View localPreviewPanel;
    ImageView imgLocalPreviewPlayerThumbnail;
    View frLocalPreviewPlayerPlayAndPreviewButtonContainer;
    TextureVideoView vidLocalPreviewPlayer;
    View frLocalPreviewPlayerContainer;
    ImageView imgLocalZoomablePreviewCustomIcon;
    ImageView imgLocalPreviewCustomIcon;
    ImageView imgLocalPreviewKenBurnsViewPlayButton;
    View frLocalPreviewZoomableImageViewPlayButtonContainer;
    View frLocalPreviewGifPlayerContainer;
    SimpleDraweeView sdvLocalPreviewGifPlayer;
    ImageView imgLocalPreviewGifPlayerViewPlayButton;
    /**
     * Pinch-zoom helper for the local zoomable image. Like the network one, it is created by the
     * first finished icon load, updated on later loads, and cleaned up and cleared in onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Built in initializeVariables and anchored to the local video view. setUpLocalVideoPlayer
     * shows it once playback starts, and onDestroy hides it and drops the reference.
     */
    MediaController mediaController;

    /**
     * Full link for the item, taken from the SHARED_ITEM_DOWNLOAD_URL extra or else from the
     * intent data; the item id is whatever follows "/d/".
     */
    String downloadUrl;
    /**
     * Item id used for every cache lookup and server refresh. When it begins with this device's
     * id, the item is treated as shared from this device (the uploaded or uploading modes);
     * otherwise the download-side modes apply.
     */
    String selectedSharedItemUniqueId;
    /**
     * Set only while null by setAsUploadedFromThisDevice and setAsDownloadedToThisDevice, so later
     * refreshes update text only and leave fileToOpen alone. The completion receivers clear it so
     * the next call binds the finished file. The download and open buttons act on this value.
     */
    SharedItemDetails selectedSharedItemDetails;
    UploadItem selectedUploadItem;
    DownloadItem selectedDownloadItem;
    /**
     * Local file the open button hands to another app: the uploaded file for items shared from
     * here, the downloaded file otherwise.
     */
    File fileToOpen;
    /**
     * True when the current drawing came from cached details. The setAs… methods then start one
     * server refresh, and its callback clears the flag before it calls them again, so that second
     * call does not start yet another refresh.
     */
    boolean isLoadedFromCache;

    /**
     * Current display mode. initializeUiBasedOnStatus(SharedItemDetails) switches on it, so any
     * caller must set it before passing new details.
     */
    ViewSharedItemDetailsActivityMode viewSharedItemDetailsActivityMode;
    /**
     * Most recent server lookup. It is kept so closeButtonClicked can cancel it if it has not
     * finished; each new lookup replaces the reference.
     */
    ShareItemManager.GetSharedItemDetailsFromUniqueId getSharedItemDetailsFromUniqueIdTask=null;
    /**
     * Set once a preview has been chosen during the first (cached) pass, so the second pass after
     * the server refresh does not build the preview or fetch the icon again.
     */
    private boolean isCustomIconLoadedOnceDuringCache=false;

    /**
     * Auto-advance for the thumbnail pager. The runnable moves one page forward, and the handler
     * holds at most one pending post because each reschedule first removes earlier ones.
     */
    Runnable progressThumbnailAutoPlayRunnable = null;
    Handler progressThumbnailAutoPlayHandler=null;
    ProgressThumbnailPagerAdapter progressThumbnailPagerAdapter = null;
    /**
     * Milliseconds each progress thumbnail stays before auto-advance; the same value is the
     * transition duration for the network Ken Burns view.
     */
    final int PROGRESS_THUMBNAIL_AUTO_PLAY_DURATION=5000;

    /**
     * The receiver fields are non-null exactly while registered. removeAllBroadcastReceivers
     * unregisters and clears them, and the setAs… methods register a set only when its field is
     * null.
     */
    BroadcastReceiver sentProgressBroadcastReceiver;
    BroadcastReceiver sentBroadcastReceiver;
    /**
     * Polls the owner's upload status while a new item is still being uploaded elsewhere; it is
     * created only when the field is null and cleared by removeCheckUploadingStatusTimer.
     */
    Timer checkUploadingStatusTimer;
    BroadcastReceiver downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver;
    BroadcastReceiver downloadProgressBroadcastReceiver;
    BroadcastReceiver downloadBroadcastReceiver;

    /**
     * Dialog asking the user to turn on the accessibility service; dismissed and cleared in
     * onDestroy.
     */
    AlertDialog turnOnServiceAlertDialog=null;

    /**
     * Intent extra key for the item link; when it is absent the link is read from the intent data
     * instead.
     */
    public static final String SHARED_ITEM_DOWNLOAD_URL="SHARED_ITEM_DOWNLOAD_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so runOnUiThreadV2 can post to this screen from timer threads;
        // onDestroy clears it.
        sharedInstance=this;
        BriteLixAccessibilityService briteLixAccessibilityService=BriteLixAccessibilityService.getSharedInstance();
        // When the service is not running, no layout is set and initialize never runs, so every
        // view field stays null; the dialog's dismiss listener finishes the activity, and the null
        // checks in onDestroy let teardown pass.
        if(briteLixAccessibilityService==null){
            showEnableAccessibilityServiceDialog();
        }else{
            // The layout must exist before initialize, since initializeVariables looks up every
            // view by id.
            setContentView(R.layout.activity_view_shared_item_details);
            initialize();
            BriteLixGlobals.startDownloaderServicesIfStopped(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedInstance=null;

        // Stopping the media controller and player sits inside a try so a failing media call is
        // only logged and the rest of the teardown below still runs.
        try {
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            }
            mediaController = null;
            if (vidLocalPreviewPlayer != null && vidLocalPreviewPlayer.isPlaying()) {
                vidLocalPreviewPlayer.stopPlayback();
            }
        }catch(Exception e){
            log("Error in hiding Video and Media Controller "+e.getMessage());
            e.printStackTrace();
        }
        // Receivers are registered on this activity and must be unregistered before it is gone;
        // the timer is cancelled so no further status polls call back into a dead screen.
        removeAllBroadcastReceivers();
        removeCheckUploadingStatusTimer();
        // Drops any pending auto-advance post so the runnable never touches a pager that has been
        // destroyed.
        if(progressThumbnailAutoPlayHandler!=null){
            progressThumbnailAutoPlayHandler.removeCallbacksAndMessages(null);
            progressThumbnailAutoPlayHandler=null;
        }
        // Each zoom attacher is cleaned up and cleared so it releases the image view it wraps.
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null)
        { imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher=null;
        }
        if(sdvNetworkPreviewCustomIconPhotoViewAttacher!=null)
        { sdvNetworkPreviewCustomIconPhotoViewAttacher.cleanup();
            sdvNetworkPreviewCustomIconPhotoViewAttacher=null;
        }
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before the reference is dropped.
        if(turnOnServiceAlertDialog!=null){
            if(turnOnServiceAlertDialog.isShowing()){
                turnOnServiceAlertDialog.dismiss();
            }
            turnOnServiceAlertDialog=null;
        }
    }

    /**
     * cancel stops future runs, purge removes the cancelled task from the queue, and clearing the
     * field lets setAsNewToThisDevice create a new timer later; with no timer this does nothing.
     */
    private void removeCheckUploadingStatusTimer(){
        if(checkUploadingStatusTimer!=null){
            checkUploadingStatusTimer.cancel();
            checkUploadingStatusTimer.purge();
            checkUploadingStatusTimer=null;
        }
    }

    /**
     * Each receiver is unregistered only when non-null and then cleared, so calling this twice is
     * harmless and the null checks in setAsDownloadingToThisDevice and
     * setAsUploadingFromThisDevice can register fresh receivers afterwards.
     */
    private void removeAllBroadcastReceivers(){
        if(sentBroadcastReceiver!=null){
            unregisterReceiver(sentBroadcastReceiver);
            sentBroadcastReceiver=null;
        }
        if(sentProgressBroadcastReceiver!=null){
            unregisterReceiver(sentProgressBroadcastReceiver);
            sentProgressBroadcastReceiver=null;
        }

        if(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver!=null){
            unregisterReceiver(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver);
            downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver=null;
        }
        if(downloadBroadcastReceiver!=null){
            unregisterReceiver(downloadBroadcastReceiver);
            downloadBroadcastReceiver=null;
        }
        if(downloadProgressBroadcastReceiver!=null){
            unregisterReceiver(downloadProgressBroadcastReceiver);
            downloadProgressBroadcastReceiver=null;
        }
    }

    @Override
    public void onBackPressed() {
        closeButtonClicked();
    }

    /**
     * Order matters: views must be found before resetUi and bindEvents touch them, and the loading
     * overlay starts before parseReceivedDownloadUrl because that call may draw from a cache at
     * once and stop the overlay again.
     */
    private void initialize(){
        initializeVariables();
        resetUi();
        bindEvents();

        startButtonPanelLoadingAnimation();

        parseReceivedDownloadUrl();
    }

    /**
     * Clears any previous lookup reference, then finds every view, most of them inside their
     * panel. The progress bar runs from 0 to 100 so transfer percentages can be passed straight
     * through.
     */
    private void initializeVariables(){
        getSharedItemDetailsFromUniqueIdTask=null;
        clMain=(CoordinatorLayout)this.findViewById(R.id.clMain);
        llHeader=findViewById(R.id.llHeader);
        imgBackButton=llHeader.findViewById(R.id.imgBackButton);
        buttonPanel=findViewById(R.id.buttonPanel);
        buttonPanelLoadingOverlay=buttonPanel.findViewById(R.id.cardViewLoadingOverlay);
        buttonPanelLoadingOverlayDotsTextView=(DotsTextView)buttonPanel.findViewById(R.id.cardViewLoadingOverlayDotsTextView);
        llStartDownloadButton=buttonPanel.findViewById(R.id.llStartDownloadButton);
        llOpenFileButton=buttonPanel.findViewById(R.id.llOpenFileButton);
        llViewOptionsButton=buttonPanel.findViewById(R.id.llViewOptionsButton);
        llStartDownloadingWhenReadyButton=buttonPanel.findViewById(R.id.llStartDownloadingWhenReadyButton);
        basicDetailsPanel=findViewById(R.id.basicDetailsPanel);
        imgDefaultIcon=(ImageView)basicDetailsPanel.findViewById(R.id.imgDefaultIcon);
        tvDisplayName=(TextView)basicDetailsPanel.findViewById(R.id.tvDisplayName);
        tvNoOfDownloads=(TextView)basicDetailsPanel.findViewById(R.id.tvNoOfDownloads);
        tvFileSize=(TextView)basicDetailsPanel.findViewById(R.id.tvFileSize);
        tvTypeDisplayName=(TextView)basicDetailsPanel.findViewById(R.id.tvTypeDisplayName);
        progressAndStatusMessagesPanel=basicDetailsPanel.findViewById(R.id.progressAndStatusMessagesPanel);
        tvProgressMessage=(TextView)progressAndStatusMessagesPanel.findViewById(R.id.tvProgressMessage);
        tvErrorMessage=(TextView)progressAndStatusMessagesPanel.findViewById(R.id.tvErrorMessage);
        npbHorizontalProgress=(NumberProgressBar)progressAndStatusMessagesPanel.findViewById(R.id.npbHorizontalProgress);
        npbHorizontalProgress.setProgress(0);
        npbHorizontalProgress.setMax(100);
        progressThumbnailsPanel=findViewById(R.id.progressThumbnailsPanel);
        ciProgressThumbnail=(CircularIndicator)progressThumbnailsPanel.findViewById(R.id.ciProgressThumbnail);
        vpProgressThumbnail=(ViewPager)progressThumbnailsPanel.findViewById(R.id.vpProgressThumbnail);
        networkPreviewPanel=findViewById(R.id.networkPreviewPanel);
        kbvNetworkPreviewCustomIcon=(KenBurnsView)networkPreviewPanel.findViewById(R.id.kbvNetworkPreviewCustomIcon);
        sdvNetworkPreviewCustomIcon=(SimpleDraweeView)networkPreviewPanel.findViewById(R.id.sdvNetworkPreviewCustomIcon);
        imgNetworkPreviewKenBurnsViewPlayButton=(ImageView)networkPreviewPanel.findViewById(R.id.imgNetworkPreviewKenBurnsViewPlayButton);
        // The play-button container is the KenBurnsView's parent rather than a view found by id,
        // so it must stay the direct parent in the layout.
        frNetworkPreviewKenBurnsViewPlayButtonContainer=(View)kbvNetworkPreviewCustomIcon.getParent();
        localPreviewPanel=findViewById(R.id.localPreviewPanel);
        imgLocalPreviewPlayerThumbnail=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewPlayerThumbnail);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer=localPreviewPanel.findViewById(R.id.frLocalPreviewPlayerPlayAndPreviewButtonContainer);
        vidLocalPreviewPlayer=(TextureVideoView)localPreviewPanel.findViewById(R.id.vidLocalPreviewPlayer);
        // The same parent lookup is used for the video, zoomable-image and GIF containers, which
        // the preview setup methods show and hide as whole units.
        frLocalPreviewPlayerContainer=(View)vidLocalPreviewPlayer.getParent();
        imgLocalZoomablePreviewCustomIcon=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        imgLocalPreviewCustomIcon=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewCustomIcon);
        imgLocalPreviewKenBurnsViewPlayButton=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewKenBurnsViewPlayButton);
        frLocalPreviewZoomableImageViewPlayButtonContainer=(View)imgLocalZoomablePreviewCustomIcon.getParent();
        sdvLocalPreviewGifPlayer=(SimpleDraweeView)localPreviewPanel.findViewById(R.id.sdvLocalPreviewGifPlayer);
        frLocalPreviewGifPlayerContainer=(View)sdvLocalPreviewGifPlayer.getParent();
        imgLocalPreviewGifPlayerViewPlayButton=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewGifPlayerViewPlayButton);
        // A single media controller is anchored to the video view here; setUpLocalVideoPlayer only
        // starts and shows it.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(vidLocalPreviewPlayer);
        vidLocalPreviewPlayer.setMediaController(mediaController);
    }
    private void bindEvents(){
        imgBackButton.setOnClickListener(this);
        llOpenFileButton.setOnClickListener(this);
        llStartDownloadButton.setOnClickListener(this);
        llViewOptionsButton.setOnClickListener(this);
        llStartDownloadingWhenReadyButton.setOnClickListener(this);
    }

    /**
     * Reads the link and decides the mode from local state first, falling back to a server lookup.
     * Any exception, including a link without "/d/" or an intent with neither the extra nor data,
     * is reported and closes the screen.
     */
    private void parseReceivedDownloadUrl() {
        try {
            if(getIntent().hasExtra(SHARED_ITEM_DOWNLOAD_URL)) {
                downloadUrl = getIntent().getStringExtra(SHARED_ITEM_DOWNLOAD_URL);
            }else {
                Uri uri = getIntent().getData();
                downloadUrl = uri.toString();
            }
            // Splitting on "/d/" and taking index 1 keeps only the part after the first marker, up
            // to any second one. For example "…/d/42abc" gives "42abc"; a link with no marker has
            // no index 1 and throws into the catch below.
            selectedSharedItemUniqueId = downloadUrl.split("/d/")[1];
            // Concatenating with "" turns the device id into text for a prefix test. With device
            // id 42, the id "42abc" takes this branch for items shared from this device.
            if (selectedSharedItemUniqueId.startsWith(DeviceRegistrar.getDeviceUniqueId(this) + "")) {
                //  initialize In UPLOADED/UPLOADING Mode
                SharedItemDetails cachedSharedItemDetails= BriteLixGlobals.getLiveSharedItemDetails(selectedSharedItemUniqueId,this);
                // For an item shared from here, the live-share cache gives UPLOADED mode. Failing
                // that, an ongoing upload gives UPLOADING mode, and with neither the item is
                // looked up on the server as NEW.
                if(cachedSharedItemDetails==null){
                    UploadItem cachedLiveUploadItem=BriteLixGlobals.getOnGoingUpload(selectedSharedItemUniqueId);
                    if(cachedLiveUploadItem!=null) {
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.UPLOADING_FROM_THIS_DEVICE;
                        initializeUiBasedOnStatus(cachedLiveUploadItem);
                    }else{
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.NEW;
                        getSharedItemDetailsFromUniqueIdTask=ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                            @Override
                            public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                                // Fresh server details: clearing the flag makes
                                // setAsNewToThisDevice take its non-cache path, which stops the
                                // loading overlay itself.
                                isLoadedFromCache=false;
                                initializeUiBasedOnStatus(sharedItemDetails);
                            }

                            @Override
                            public void onSharedItemDetailsError(String error) {
                                log("onSharedItemDetailsError : "+error);
                                BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity.this,error);
                                // A failed lookup leaves nothing to show, so the error is toasted
                                // and the screen closes.
                                closeButtonClicked();
                            }
                        });
                    }
                }else{
                    viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE;
                    isLoadedFromCache=true;
                    initializeUiBasedOnStatus(cachedSharedItemDetails);
                }
            } else {
                //  initialize In DOWNLOADED/DOWNLOADING MODE
                SharedItemDetails cachedDownloadedSharedItemDetails=DownloaderService.getSharedItemDetailsIfAlreadyDownloaded(this,selectedSharedItemUniqueId);
                if(cachedDownloadedSharedItemDetails!=null){
                    viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADED;
                    isLoadedFromCache=true;
                    initializeUiBasedOnStatus(cachedDownloadedSharedItemDetails);
                }else{
                    DownloadItem cachedLiveDownloadItem=DownloaderService.getOnGoingDownload(selectedSharedItemUniqueId);
                    if(cachedLiveDownloadItem!=null){
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADING;
                        initializeUiBasedOnStatus(cachedLiveDownloadItem);
                    }else{
                        // Cached details for an item that is neither downloaded nor downloading
                        // are drawn at once in NEW mode; setAsNewToThisDevice then refreshes them
                        // from the server.
                        SharedItemDetails cachedSharedItemDetails=ShareItemManager.getSharedItemDetailsFromCache(selectedSharedItemUniqueId);
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.NEW;

                        if(cachedSharedItemDetails!=null){
                            isLoadedFromCache=true;
                            initializeUiBasedOnStatus(cachedSharedItemDetails);
                        }else{
                            getSharedItemDetailsFromUniqueIdTask=ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                                @Override
                                public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                                    // Stopped here as well as in setAsNewToThisDevice; stopping
                                    // twice is harmless because the stop checks whether the dots
                                    // are playing.
                                    stopButtonPanelLoadingAnimation();
                                    isLoadedFromCache=false;
                                    initializeUiBasedOnStatus(sharedItemDetails);
                                }

                                @Override
                                public void onSharedItemDetailsError(String error) {
                                    log("onSharedItemDetailsError : "+error);
                                    BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity.this,error);
                                    closeButtonClicked();
                                }
                            });
                        }
                    }
                }

            }
            showInAnimation();
        } catch (Exception e) {
            ExceptionManager.processCaughtException(getApplicationContext(),e, "initialize DownloadSharedItemActivity : " + selectedSharedItemUniqueId);
            closeButtonClicked();
        }
    }

    /**
     * Opens the main screen on the tab that lists this item's transfer; in NEW or DOWNLOADED mode
     * no tab is opened. In every case this screen then closes.
     */
    private void viewOptionsButtonClicked(){
        if(viewSharedItemDetailsActivityMode==ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE){
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
        }else if(viewSharedItemDetailsActivityMode==ViewSharedItemDetailsActivityMode.UPLOADING_FROM_THIS_DEVICE){
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);
        }else if(viewSharedItemDetailsActivityMode==ViewSharedItemDetailsActivityMode.DOWNLOADING){
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);
        }
        closeButtonClicked();
    }

    /**
     * Asks the download service to queue the item while the owner is still uploading. Only the
     * waiting callback switches this screen to DOWNLOADING and redraws; the plain started callback
     * does nothing here.
     */
    private void startDownloadingWhenReady(){
        DownloaderService.getSharedInstance().startDownloadingSharedItem(selectedSharedItemDetails, new DownloaderService.OnDownloadStartedListener() {
            @Override
            public void onDownloadStarted(DownloadItem downloadItem) {

            }

            @Override
            public void onWaitingForOwnerToCompleteUploadStarted(DownloadItem downloadItem) {
                // The callback may arrive after the user left; redrawing a finishing activity is
                // skipped.
                if(!isFinishing()) {
                    //  download Started For Waiting For Owner to complete
                    viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADING;
                    initializeUiBasedOnStatus(downloadItem);
                }
            }
        });
    }

    /**
     * closeButtonClicked only calls finish, which takes effect after this method returns, so the
     * activity can still serve as the Context for opening the file or showing the toast. A missing
     * or deleted file gives a toast with the path recorded in the details.
     */
    private void openFileViaAnotherApplication(SharedItemDetails sharedItemDetails){
        closeButtonClicked();
        if(fileToOpen!=null&&fileToOpen.exists()){
            BriteLixGlobals.openFileViaAnotherApplication(ViewSharedItemDetailsActivity.this,fileToOpen);
        }else{
            BriteLixGlobals.showShortToast(ViewSharedItemDetailsActivity.this, "Sorry. File not found :  "+sharedItemDetails.fileAbsolutePath);
        }
    }

    /**
     * Items within the size limit checked by isBiggerThanGoogleDriveVirusScanningLimit start at
     * once. Larger ones first ask for confirmation. On a successful start the screen switches to
     * DOWNLOADING and redraws, which hides the download button through resetUi.
     */
    private void startDownloading(final SharedItemDetails sharedItemDetails){
        if(!sharedItemDetails.isBiggerThanGoogleDriveVirusScanningLimit()){
            DownloaderService.getSharedInstance().startDownloadingSharedItem(sharedItemDetails, new DownloaderService.OnDownloadStartedListener() {
                @Override
                public void onDownloadStarted(DownloadItem downloadItem) {
                    //  download Started Successfully
                    if(!isFinishing()) {
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADING;
                        initializeUiBasedOnStatus(downloadItem);
                    }
                }

                @Override
                public void onWaitingForOwnerToCompleteUploadStarted(DownloadItem downloadItem) {

                }
            });
        }else{
            final AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialogBuilder.setTitle("Can't Scan File for viruses");
            alertDialogBuilder.setMessage(sharedItemDetails.getDisplayFileName()+" exceeds the maximum size that Google Drive can scan. Download this file ?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("Download Anyway", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloaderService.getSharedInstance().startDownloadingSharedItem(sharedItemDetails, new DownloaderService.OnDownloadStartedListener() {
                        @Override
                        public void onDownloadStarted(DownloadItem downloadItem) {
                            //  download Started Successfully
                            if(!isFinishing()) {
                                viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADING;
                                initializeUiBasedOnStatus(downloadItem);
                            }
                        }

                        @Override
                        public void onWaitingForOwnerToCompleteUploadStarted(DownloadItem downloadItem) {

                        }
                    });
                }
            });
            alertDialogBuilder.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // onClick disabled the button on the first tap, so declining must make it
                    // tappable again or the user could not retry.
                    llStartDownloadButton.setClickable(true);
                }
            });
            // Back or a tap outside closes the dialog the same way.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    llStartDownloadButton.setClickable(true);
                }
            });

            AlertDialog alertDialog=alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Each button disables itself on the first tap so a double tap cannot start two downloads
        // or two closes. Only "Go Back" or cancelling the size dialog re-enables the download
        // button; every other path either leaves the screen or swaps the button out.
        view.setClickable(false);
        // Other view ids fall through without action, but the tapped view still stays unclickable
        // from the line above.
        switch (view.getId()){
            case R.id.imgBackButton:
                closeButtonClicked();
                break;
            case R.id.llStartDownloadButton:
                startDownloading(selectedSharedItemDetails);
                break;
            case R.id.llStartDownloadingWhenReadyButton:
                startDownloadingWhenReady();
                break;
            case R.id.llOpenFileButton:
                openFileViaAnotherApplication(selectedSharedItemDetails);
                break;
            case R.id.llViewOptionsButton:
                viewOptionsButtonClicked();
                break;
        }
    }

    /**
     * Sets up the thumbnail pager, its indicator and the timed auto-advance. Reflection swaps the
     * pager's private scroller for a FixedSpeedScroller so page changes use its decelerate timing;
     * if the field is missing or cannot be set, the exception is ignored and the default scroller
     * stays.
     */
    private void initializeProgressThumbnailViewPager(final SharedItemDetails sharedItemDetails){
        try {
            Field mScroller = null;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(vpProgressThumbnail.getContext(), SimpleAnimator.INTERPOLATES.DECELERATE_INTERPOLATOR);
            mScroller.set(vpProgressThumbnail, scroller);
        }catch(NoSuchFieldException e){

        }
        catch (IllegalArgumentException e){

        }
        catch (IllegalAccessException e){

        }
        progressThumbnailAutoPlayHandler=new Handler();

        progressThumbnailAutoPlayRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable moves one page forward and stops at the last page; it does not loop
                // back to the first.
                if (!isFinishing()) {
                    int currentThumbnailPagerIndex = vpProgressThumbnail.getCurrentItem();
                    int nextThumbnailIndex = currentThumbnailPagerIndex + 1;
                    if (nextThumbnailIndex < progressThumbnailPagerAdapter.getCount()) {
                        vpProgressThumbnail.setCurrentItem(nextThumbnailIndex, true);
                    }
                }
            }
        };
        progressThumbnailPagerAdapter = new ProgressThumbnailPagerAdapter(getSupportFragmentManager(), sharedItemDetails);
        // Up to three pages on each side of the current one stay alive, so their fragments keep
        // loaded images while the user swipes nearby.
        vpProgressThumbnail.setOffscreenPageLimit(3);
        vpProgressThumbnail.setAdapter(progressThumbnailPagerAdapter);
        vpProgressThumbnail.setPageTransformer(true, new ZoomOutPageTransformer());
        vpProgressThumbnail.setCurrentItem(0);
        ciProgressThumbnail.setViewPager(vpProgressThumbnail);
        vpProgressThumbnail.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int nextPos = position + 1;
                int previousPos = position - 1;
                // getItem returns the adapter's stored fragment instances, not new ones, so
                // loading through them reaches the fragments the pager shows.
                ProgressThumbnailFragment progressThumbnailFragment = (ProgressThumbnailFragment) progressThumbnailPagerAdapter.getItem(position);
                progressThumbnailFragment.loadImageIfNotYetLoaded();

                // Every selection, swipes included, restarts the five-second timer, but only while
                // a next page exists. With four thumbnails: page 0 shows, then pages 1, 2 and 3
                // follow at 5, 10 and 15 s; on page 3 the next index 4 is not below 4, so
                // auto-play stops.
                if (nextPos < progressThumbnailPagerAdapter.getCount()) {
                    ProgressThumbnailFragment progressThumbnailFragment2 = (ProgressThumbnailFragment) progressThumbnailPagerAdapter.getItem(nextPos);
                    progressThumbnailFragment2.loadImageIfNotYetLoaded();

                    progressThumbnailAutoPlayHandler.removeCallbacksAndMessages(null);
                    progressThumbnailAutoPlayHandler.postDelayed(progressThumbnailAutoPlayRunnable, PROGRESS_THUMBNAIL_AUTO_PLAY_DURATION);
                }
                // Also preloads the page before the current one when its index is above zero.
                if(previousPos>0){
                    ProgressThumbnailFragment progressThumbnailFragment3 = (ProgressThumbnailFragment) progressThumbnailPagerAdapter.getItem(previousPos);
                    progressThumbnailFragment3.loadImageIfNotYetLoaded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A single thumbnail needs no auto-advance, so the first post is made only when there are
        // two or more.
        if(progressThumbnailPagerAdapter.getCount()>1) {
            progressThumbnailAutoPlayHandler.postDelayed(progressThumbnailAutoPlayRunnable, PROGRESS_THUMBNAIL_AUTO_PLAY_DURATION);
        }
    }

    private void progressPreviewSelectorChanged(final SharedItemDetails sharedItemDetails, final int currentSelectedIndex) {
        try {
            sdvProgressThumbnail.setImageURI(sharedItemDetails.getProgressThumbnailUri(currentSelectedIndex));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thumbnails take over from the network preview: with any thumbnails the network panel is
     * hidden and the pager is built, otherwise the thumbnail panel stays hidden.
     */
    private void enableProgressThumbnailPreviewPanel(SharedItemDetails sharedItemDetails){
        if(!sharedItemDetails.hasThumbnails()){
            progressThumbnailsPanel.setVisibility(View.GONE);
        }else{
            networkPreviewPanel.setVisibility(View.GONE);
            progressThumbnailsPanel.setVisibility(View.VISIBLE);
            initializeProgressThumbnailViewPager(sharedItemDetails);
        }
    }

    /**
     * A missing ongoing upload means there is nothing to show, so the screen closes. Otherwise the
     * panels are reset before drawing so buttons from an earlier mode do not stay visible.
     */
    private void initializeUiBasedOnStatus(UploadItem cachedLiveUploadItem){
        if(cachedLiveUploadItem==null){
            closeButtonClicked();
        }else{
            //  Uploading From This Device
            resetUi();
            setAsUploadingFromThisDevice(cachedLiveUploadItem);
            stopButtonPanelLoadingAnimation();
        }
    }

    /**
     * Same pattern for an ongoing download: null closes the screen, otherwise reset, draw the
     * downloading state, and stop the loading overlay.
     */
    private void initializeUiBasedOnStatus(DownloadItem cachedLiveDownloadItem){
        if(cachedLiveDownloadItem==null){
            closeButtonClicked();
        }else{
            //  Downloading To This Device
            resetUi();
            setAsDownloadingToThisDevice(cachedLiveDownloadItem);
            stopButtonPanelLoadingAnimation();
        }
    }

    /**
     * Dispatches on the mode field, so callers set the mode first. NEW leaves the overlay running
     * here because setAsNewToThisDevice stops it only once fresh server details arrive; in
     * DOWNLOADING or UPLOADING mode this overload draws nothing after the reset.
     */
    private void initializeUiBasedOnStatus(SharedItemDetails sharedItemDetails) {
        if (sharedItemDetails == null) {
            closeButtonClicked();
        } else {
            resetUi();
            switch (viewSharedItemDetailsActivityMode){
                case UPLOADED_FROM_THIS_DEVICE:
                    //  Already Uploaded From This Device
                    setAsUploadedFromThisDevice(sharedItemDetails);
                    stopButtonPanelLoadingAnimation();
                    break;
                case DOWNLOADED:
                    //  Already Downloaded To This Device
                    setAsDownloadedToThisDevice(sharedItemDetails);
                    stopButtonPanelLoadingAnimation();
                    break;
                case NEW:
                    //  New To This Device
                    setAsNewToThisDevice(sharedItemDetails);
                    break;
            }
        }
    }

    private void resetButtonsInPanel() {
        llStartDownloadButton.setVisibility(View.GONE);
        llStartDownloadingWhenReadyButton.setVisibility(View.GONE);
        llOpenFileButton.setVisibility(View.GONE);
        llViewOptionsButton.setVisibility(View.GONE);
    }
    /**
     * Hides all four buttons and every optional panel; the details panel and loading overlay are
     * left as they are.
     */
    private void resetUi(){
        resetButtonsInPanel();
        progressThumbnailsPanel.setVisibility(View.GONE);
        localPreviewPanel.setVisibility(View.GONE);
        networkPreviewPanel.setVisibility(View.GONE);
        progressAndStatusMessagesPanel.setVisibility(View.GONE);
    }

    /**
     * Records the item, fills the text and progress, and shows the options button. Any
     * uploading-status poll from an earlier NEW state is stopped. Receivers are registered only on
     * the first call, so later redraws from the receivers reuse the set bound to the first item's
     * id.
     */
    private void setAsDownloadingToThisDevice(DownloadItem downloadItem){

        selectedDownloadItem=downloadItem;
        setDownloadItemDetails(downloadItem);
        hideLoadingOverlayInButtonsPanel();
        setUpProgressBarAndStatus(downloadItem);
        llViewOptionsButton.setVisibility(View.VISIBLE);

        if(!downloadItem.hasCustomIcon()){
            localPreviewPanel.setVisibility(View.GONE);
        }else{
            loadCustomIconFromServerAndShow(downloadItem);
        }
        // The item is now downloading, so polling the owner's upload from the NEW state is no
        // longer needed.
        removeCheckUploadingStatusTimer();
        if(downloadBroadcastReceiver==null){
            initializeDownloadingBroadcastReceivers(downloadItem);
        }
    }
    /**
     * Draws an upload in progress from this device. An application's icon comes from its local
     * file and replaces the default icon; other custom icons come from the server preview. Upload
     * receivers are registered once and reused by later redraws.
     */
    private void setAsUploadingFromThisDevice(UploadItem uploadItem){

        selectedUploadItem=uploadItem;
        setUploadItemDetails(uploadItem);
        hideLoadingOverlayInButtonsPanel();
        setUpProgressBarAndStatus(uploadItem);
        llViewOptionsButton.setVisibility(View.VISIBLE);

        if(!uploadItem.hasCustomIcon()){
            localPreviewPanel.setVisibility(View.GONE);
        }else{
            if(uploadItem.getItemType()==ItemType.APPLICATION){
                localPreviewPanel.setVisibility(View.GONE);
                File file=uploadItem.getSelectedFile();
                FileIconLoader fileIconLoader=new FileIconLoader(file, ViewSharedItemDetailsActivity.this, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap,int position) {
                        // The loader result goes into the default icon slot instead of a preview
                        // panel, which stays hidden for applications.
                        imgDefaultIcon.setImageBitmap(iconBitmap);
                    }

                    @Override
                    public void onFileIconLoadingError(File selectedFile) {

                    }
                });
                fileIconLoader.executeOnPreferredExecutor();

            }else {
                loadCustomIconFromServerAndShow(uploadItem);
            }
        }
        if(sentBroadcastReceiver==null){
            initializeSentBroadcastReceivers(uploadItem);
        }
    }

    /**
     * An error line appears only for INTERRUPTED or PAUSED uploads. The text and bar colours
     * follow the status, with every other status using the normal colours.
     */
    private void setUpProgressBarAndStatus(UploadItem uploadItem){
        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);
        if(uploadItem.uploadingStatus== UploadItem.UploadItemStatus.INTERRUPTED||uploadItem.uploadingStatus==UploadItem.UploadItemStatus.PAUSED){
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(uploadItem.uploadingFailedErrorMessage);
        }else{
            tvErrorMessage.setVisibility(View.GONE);
        }
        tvProgressMessage.setText("Uploading In Progress");
        switch (uploadItem.uploadingStatus){
            case INTERRUPTED:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_interrupted));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));
                break;
            case PAUSED:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_paused));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));
                break;
            default:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_normal));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));
                break;
        }
        npbHorizontalProgress.setProgress(uploadItem.getUploadingProgress());
        npbHorizontalProgress.setVisibility(View.VISIBLE);
        tvProgressMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The bar first takes the download percentage. In the waiting state it is then replaced by the
     * owner's upload percentage, so with a download at 0 and the owner at 37, the bar reads 37 and
     * the message says "@ 37%".
     */
    private void setUpProgressBarAndStatus(DownloadItem downloadItem){
        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);
        if(downloadItem.downloadItemStatus== DownloadItem.DownloadItemStatus.INTERRUPTED||downloadItem.downloadItemStatus==DownloadItem.DownloadItemStatus.PAUSED){
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(downloadItem.downloadingFailedErrorMessage);
        }else{
            tvErrorMessage.setVisibility(View.GONE);
        }
        npbHorizontalProgress.setProgress(downloadItem.getDownloadingProgress());
        tvProgressMessage.setText("Downloading In Progress");
        switch (downloadItem.downloadItemStatus) {
            case WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_normal));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                npbHorizontalProgress.setProgress(downloadItem.currentWaitingForDownloadProgress);
                tvProgressMessage.setText("The owner is still uploading the file @ " + downloadItem.currentWaitingForDownloadProgress + "%. Download will start automatically when the upload finishes.");
                break;
            case PAUSED:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_paused));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_paused));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_paused));
                break;
            case INTERRUPTED:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_interrupted));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_interrupted));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_interrupted));
                break;
            default:
                tvProgressMessage.setTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_normal));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                break;
        }
        npbHorizontalProgress.setVisibility(View.VISIBLE);
        tvProgressMessage.setVisibility(View.VISIBLE);
    }


    /**
     * The first call (selected details still null) binds the item and fileToOpen, prefers the
     * cached download count, and shows the open button when the uploaded file exists. Later calls
     * only refresh the text. The preview is chosen once, from the local file when possible or else
     * from the server. When drawn from cache, one server refresh follows.
     */
    private void setAsUploadedFromThisDevice(SharedItemDetails sharedItemDetails) {
        if(selectedSharedItemDetails==null) {
            selectedSharedItemDetails = sharedItemDetails;
            fileToOpen = sharedItemDetails.getUploadedFile();
            SharedItemDetails latestDetailsFromCache=ShareItemManager.getSharedItemDetailsFromCache(sharedItemDetails.getUniqueId());
            setSharedItemDetails(sharedItemDetails,latestDetailsFromCache);
            if(fileToOpen.exists()){
                hideLoadingOverlayInButtonsPanel();
                llOpenFileButton.setVisibility(View.VISIBLE);
            }
        }else{
            setSharedItemDetails(sharedItemDetails,null);
        }
        if(!isCustomIconLoadedOnceDuringCache){
            if(!sharedItemDetails.hasCustomIcon()){
                localPreviewPanel.setVisibility(View.GONE);
            }else{
                // A local preview needs both a custom icon for a local file and the file still in
                // its upload location; otherwise the server icon is used.
                if(sharedItemDetails.hasCustomIconForLocalFile()&&sharedItemDetails.fileExistInUploadLocation()){
                    isCustomIconLoadedOnceDuringCache=true;
                    localPreviewPanel.setVisibility(View.VISIBLE);
                    File file=sharedItemDetails.getUploadedFile();
                    // Applications show their icon in the default icon slot and hide the preview
                    // panel; music and video the video view supports get the player, GIFs get the
                    // GIF player, and everything else gets a zoomable image.
                    if(sharedItemDetails.getItemType()==ItemType.APPLICATION){
                        localPreviewPanel.setVisibility(View.GONE);

                        FileIconLoader fileIconLoader=new FileIconLoader(file, ViewSharedItemDetailsActivity.this, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap,int position) {
                                imgDefaultIcon.setImageBitmap(iconBitmap);
                            }

                            @Override
                            public void onFileIconLoadingError(File selectedFile) {

                            }
                        });
                        fileIconLoader.executeOnPreferredExecutor();

                    }else if(sharedItemDetails.itemType==ItemType.MUSIC||FileIconLoader.isSupportedByVideoView(file)){
                        setUpLocalVideoPlayer(sharedItemDetails,file);
                    }else if(FileIconLoader.isGifFile(file)){
                        setUpLocalGIfPlayer(sharedItemDetails,file);
                    }else{
                        setUpLocalZoomableImageView(sharedItemDetails,file);
                    }

                }else{
                    isCustomIconLoadedOnceDuringCache=true;
                    loadCustomIconFromServerAndShow(sharedItemDetails);
                }
            }
        }

        if(isLoadedFromCache) {
            getSharedItemDetailsFromUniqueIdTask=ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                @Override
                public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                    isLoadedFromCache=false;
                    hideLoadingOverlayInButtonsPanel();
                    // After the refresh, a missing local file gets a download button. The re-entry
                    // below finds the details already bound and the flag cleared, so it only
                    // updates the text and starts no further refresh.
                    if(!fileToOpen.exists()){
                        llStartDownloadButton.setVisibility(View.VISIBLE);
                    }
                    setAsUploadedFromThisDevice(sharedItemDetails);
                }

                @Override
                public void onSharedItemDetailsError(String error) {
                    // On failure the cached view stays and a snackbar reports the error; the
                    // screen is not closed.
                    hideLoadingOverlayInButtonsPanel();
                    log("onSharedItemDetailsError : " + error);
                    BriteLixGlobals.showLongSnackbar(ViewSharedItemDetailsActivity.this, clMain, "Error getting latest details from server : " + error,true);
                }
            });
        }
    }
    /**
     * Mirrors setAsUploadedFromThisDevice for a finished download: the file and local preview come
     * from the download location, and one server refresh follows a cached draw.
     */
    private void setAsDownloadedToThisDevice(SharedItemDetails sharedItemDetails) {
        if(selectedSharedItemDetails==null) {
            selectedSharedItemDetails = sharedItemDetails;
            fileToOpen = sharedItemDetails.getDownloadedFile();
            SharedItemDetails latestDetailsFromCache=ShareItemManager.getSharedItemDetailsFromCache(sharedItemDetails.getUniqueId());
            setSharedItemDetails(sharedItemDetails,latestDetailsFromCache);
            if(fileToOpen.exists()){
                hideLoadingOverlayInButtonsPanel();
                llOpenFileButton.setVisibility(View.VISIBLE);
            }
        }else{
            setSharedItemDetails(sharedItemDetails,null);
        }
        if(!isCustomIconLoadedOnceDuringCache){
            if(!sharedItemDetails.hasCustomIcon()){
                localPreviewPanel.setVisibility(View.GONE);
            }else{
                if(sharedItemDetails.hasCustomIconForLocalFile()&&sharedItemDetails.fileExistInDownloadLocation()){
                    isCustomIconLoadedOnceDuringCache=true;
                    localPreviewPanel.setVisibility(View.VISIBLE);
                    File file=sharedItemDetails.getDownloadedFile();
                    if(sharedItemDetails.getItemType()==ItemType.APPLICATION){
                        localPreviewPanel.setVisibility(View.GONE);

                        FileIconLoader fileIconLoader=new FileIconLoader(file, ViewSharedItemDetailsActivity.this, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap,int position) {
                                imgDefaultIcon.setImageBitmap(iconBitmap);
                            }

                            @Override
                            public void onFileIconLoadingError(File selectedFile) {

                            }
                        });
                        fileIconLoader.executeOnPreferredExecutor();

                    }else if(sharedItemDetails.itemType==ItemType.MUSIC||FileIconLoader.isSupportedByVideoView(file)){
                        setUpLocalVideoPlayer(sharedItemDetails,file);
                    }else if(FileIconLoader.isGifFile(file)){
                        setUpLocalGIfPlayer(sharedItemDetails,file);
                    }else{
                        setUpLocalZoomableImageView(sharedItemDetails,file);
                    }
                }else{
                    isCustomIconLoadedOnceDuringCache=true;
                    loadCustomIconFromServerAndShow(sharedItemDetails);
                }
            }
        }

        if(isLoadedFromCache) {
            getSharedItemDetailsFromUniqueIdTask=ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                @Override
                public void onSharedItemDetailsReceived( SharedItemDetails sharedItemDetails) {
                    isLoadedFromCache=false;
                    hideLoadingOverlayInButtonsPanel();
                    if(!fileToOpen.exists()){
                        llStartDownloadButton.setVisibility(View.VISIBLE);
                    }
                    setAsDownloadedToThisDevice(sharedItemDetails);
                }

                @Override
                public void onSharedItemDetailsError(String error) {
                    hideLoadingOverlayInButtonsPanel();
                    log("onSharedItemDetailsError : " + error);
                    BriteLixGlobals.showLongSnackbar(ViewSharedItemDetailsActivity.this, clMain, "Error getting latest details : " + error,true);
                }
            });
        }
    }

    /**
     * From cache: starts a refresh, draws the cached text and server icon, and leaves the overlay
     * covering the buttons. Without cache (or when the refresh returns): stops the overlay, binds
     * the details, and shows either the wait button with the owner's progress and a status poll,
     * or the plain download button.
     */
    private void setAsNewToThisDevice(SharedItemDetails sharedItemDetails) {
        if(isLoadedFromCache){
            getSharedItemDetailsFromUniqueIdTask=ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                @Override
                public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                    isLoadedFromCache=false;
                    setAsNewToThisDevice(sharedItemDetails);
                }

                @Override
                public void onSharedItemDetailsError(String error) {
                    log("onSharedItemDetailsError : "+error);
                    // The mode may have changed before the refresh fails; only while still NEW is
                    // there nothing else to show, so only then does the error close the screen.
                    if(viewSharedItemDetailsActivityMode!=ViewSharedItemDetailsActivityMode.NEW){
                        BriteLixGlobals.showShortToast(ViewSharedItemDetailsActivity.this,"Error getting latest details : "+error);
                    }else{
                        BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity.this,error);
                        closeButtonClicked();
                    }
                }
            });
            setSharedItemDetails(sharedItemDetails, null);
            if (sharedItemDetails.hasCustomIcon()) {
                // Marking the icon as loaded keeps the second pass, after the refresh, from
                // fetching it again.
                isCustomIconLoadedOnceDuringCache = true;
                loadCustomIconFromServerAndShow(sharedItemDetails);
            }
        }else {
            stopButtonPanelLoadingAnimation();
            selectedSharedItemDetails = sharedItemDetails;
            hideLoadingOverlayInButtonsPanel();

            setSharedItemDetails(sharedItemDetails, null);
            if (!isCustomIconLoadedOnceDuringCache) {
                if (sharedItemDetails.hasCustomIcon()) {
                    loadCustomIconFromServerAndShow(sharedItemDetails);
                }
            }

            // While the owner is still uploading, the item cannot be fetched yet, so the wait
            // button and owner progress are shown and a poll starts unless one is already running.
            if (sharedItemDetails.status == SharedItemDetails.SharedItemDetailsStatus.UPLOADING) {
                llStartDownloadingWhenReadyButton.setVisibility(View.VISIBLE);
                setUpProgressBarAndStatus(sharedItemDetails);
                if(checkUploadingStatusTimer==null){
                    initializeCheckForSharedItemUploadingStatusTask(sharedItemDetails);
                }
            } else {
                llStartDownloadButton.setVisibility(View.VISIBLE);
            }
            // Runs last so the thumbnail pager, when present, replaces the network preview that
            // the icon load above may have shown.
            enableProgressThumbnailPreviewPanel(sharedItemDetails);
        }
    }

    /**
     * Shows the owner's upload percentage, always with the normal upload colours and no error
     * line.
     */
    private void setUpProgressBarAndStatus(SharedItemDetails sharedItemDetails){
        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);
        tvErrorMessage.setVisibility(View.GONE);

        npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_normal));
        npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));
        npbHorizontalProgress.setProgress(sharedItemDetails.uploadPercentage);
        npbHorizontalProgress.setVisibility(View.VISIBLE);
        tvProgressMessage.setVisibility(View.VISIBLE);
        tvProgressMessage.setText("The owner is still uploading the file @ "+sharedItemDetails.uploadPercentage+"%. Click download when ready to automatically download when the upload finishes.");
    }

    /**
     * Application items keep whatever icon is already shown, because their real icon is loaded
     * separately from the file or the server.
     */
    private void setDownloadItemDetails(DownloadItem downloadItem){
        tvDisplayName.setText(downloadItem.getDisplayFileName());
        tvFileSize.setText(downloadItem.getFormattedFileSizeString());
        tvNoOfDownloads.setText(downloadItem.sharedItemDetails.getNoOfDownloads());
        tvTypeDisplayName.setText(downloadItem.getTypeDisplayName());
        if(downloadItem.getItemType()!=ItemType.APPLICATION){
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(downloadItem.getFileExtension(), this));
        }
    }

    private void setUploadItemDetails(UploadItem uploadItem){
        tvDisplayName.setText(uploadItem.getDisplayFileName());
        tvFileSize.setText(uploadItem.getFormattedFileSizeString());
        tvTypeDisplayName.setText(uploadItem.getTypeDisplayName());
        // No download count exists while the upload is still running, so a placeholder is shown.
        tvNoOfDownloads.setText("...");
        if(uploadItem.getItemType()!= ItemType.APPLICATION){
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(uploadItem.getFileExtension(), this));
        }
    }

    /**
     * The download count comes from the newer cached details when they are given; name, size and
     * type always come from the first argument.
     */
    private void setSharedItemDetails(SharedItemDetails sharedItemDetails,@Nullable SharedItemDetails latestDetailsFromCache){
        tvDisplayName.setText(sharedItemDetails.getDisplayFileName());
        tvFileSize.setText(sharedItemDetails.getFormattedFileSizeString());
        if(latestDetailsFromCache!=null){
            tvNoOfDownloads.setText(latestDetailsFromCache.getNoOfDownloads());
        }else {
            tvNoOfDownloads.setText(sharedItemDetails.getNoOfDownloads());
        }
        tvTypeDisplayName.setText(sharedItemDetails.getTypeDisplayName());
        if(sharedItemDetails.getItemType()!=ItemType.APPLICATION){
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.fileExtension, this));
        }
    }

    private void log(String log){
        BriteLixGlobals.log(this.getClass().getSimpleName(), log);
    }

    /**
     * Hides the local preview, then picks a source. Details with thumbnails are left to the pager.
     * Applications use a cached thumbnail or fetch one and cache it. Transfer items get a static
     * network preview, and other details may animate.
     */
    private void loadCustomIconFromServerAndShow(final BriteLixSharedItem briteLixSharedItem) {
        localPreviewPanel.setVisibility(View.GONE);
        if((briteLixSharedItem instanceof SharedItemDetails)&&((SharedItemDetails)briteLixSharedItem).hasThumbnails()){
            //  Shown in the progress thumbnails panel instead
        }else if(briteLixSharedItem.getItemType() == ItemType.APPLICATION) {
            Bitmap bitmap =BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(this,briteLixSharedItem);
            if(bitmap!=null){
                imgDefaultIcon.setImageBitmap(bitmap);
            }else {
                FileIconLoader.getBitmapUsingFresco(this, briteLixSharedItem.getThumbnailUri(), new FileIconLoader.AsyncImageLoaderListener() {
                    @Override
                    public void onAsyncImageLoadingCompleted(final Bitmap bitmap) {
                        // The fetch callback thread is not fixed here, so the view update is
                        // posted to the UI thread; the result is cached only while the screen is
                        // alive.
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgDefaultIcon.setImageBitmap(bitmap);
                                }
                            });
                            BriteLixFileSystem.saveSharedItemThumbnailToCache(getApplicationContext(), briteLixSharedItem, bitmap);
                        }

                    }

                    @Override
                    public void onAsyncImageLoadingFailed() {
                    }
                });
            }
        }else if((briteLixSharedItem instanceof DownloadItem) || (briteLixSharedItem instanceof UploadItem)){
            // Upload and download items get a static zoomable preview; only details may use the
            // Ken Burns animation, and even then only for the types allowed in
            // setUpNetworkKenBurnsView.
            setUpNetworkKenBurnsView(briteLixSharedItem,false);
        } else {
            log("load Custom Icon For : "+briteLixSharedItem.getDisplayFileName() +" - setUpNetworkKenBurnsView");
            setUpNetworkKenBurnsView( briteLixSharedItem,true);
        }
    }


    /**
     * Stops the dots only when they are playing, then hides the overlay so the buttons underneath
     * can be tapped.
     */
    private void hideLoadingOverlayInButtonsPanel() {
        if(buttonPanelLoadingOverlayDotsTextView.isPlaying()){
            buttonPanelLoadingOverlayDotsTextView.stop();
        }
        buttonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    /**
     * For a GIF only the plain image view is shown. Any other image is loaded in the background at
     * the GOOD thumbnail size into the zoomable view, and the other preview containers are hidden
     * so only this one shows.
     */
    private void setUpLocalZoomableImageView(SharedItemDetails sharedItemDetails, File file) {
        if(FileIconLoader.isGifFile(file)){
            imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);
        }else{
            FileIconLoader fileIconLoader=new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap,int position) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(iconBitmap);
                    // Icon loads can finish more than once; the attacher is created on the first
                    // result and then only updated, so one zoom handler stays on the view.
                    if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    } else {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                    }
                }

                @Override
                public void onFileIconLoadingError(File selectedFile) {

                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
            fileIconLoader.executeOnPreferredExecutor();
            imgLocalPreviewCustomIcon.setVisibility(View.GONE);
            frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
            frLocalPreviewPlayerContainer.setVisibility(View.GONE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.VISIBLE);
            frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.VISIBLE);
            imgLocalPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * The button's tag holds the state, "Playing" or "Paused". The animatable is null until the
     * GIF has decoded, so taps before that change nothing.
     */
    private void toggleLocalGifPlayerState(){
        final Animatable animatable = sdvLocalPreviewGifPlayer.getController().getAnimatable();
        if(animatable != null){
            if(imgLocalPreviewGifPlayerViewPlayButton.getTag().toString().equalsIgnoreCase("Playing")){
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.ic_play);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Paused");
                animatable.stop();
            }else{
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.pause);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
                animatable.start();
            }
        }
    }

    /**
     * Shows only the GIF container and lets the drawee load the local file with animations
     * starting automatically; the tag is therefore set to "Playing" to match.
     */
    private void setUpLocalGIfPlayer(SharedItemDetails sharedItemDetails, File imageFile) {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.fromFile(imageFile))
                .setAutoPlayAnimations(true)
                .build();
        sdvLocalPreviewGifPlayer.setController(controller);
        imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
        imgLocalPreviewGifPlayerViewPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLocalGifPlayerState();
            }
        });
    }

    /**
     * The video is not loaded until the overlay is tapped; that tap sets the path and makes the
     * overlay unclickable so it cannot load twice. A background thumbnail fills the overlay
     * meanwhile, and preparation starts playback after one second.
     */
    private void setUpLocalVideoPlayer(final SharedItemDetails sharedItemDetails,final File videoFile) {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.VISIBLE);

        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frLocalPreviewPlayerPlayAndPreviewButtonContainer.setClickable(false);
                vidLocalPreviewPlayer.setVideoPath(videoFile.getAbsolutePath());
            }
        });
        vidLocalPreviewPlayer.setBackgroundColor(Color.WHITE);
        vidLocalPreviewPlayer.setVisibility(View.VISIBLE);



        FileIconLoader fileIconLoader=new FileIconLoader(videoFile, this, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap,int position) {
                imgLocalPreviewPlayerThumbnail.setImageBitmap(iconBitmap);
            }

            @Override
            public void onFileIconLoadingError(File selectedFile) {

            }
        }, true);
        fileIconLoader.executeOnPreferredExecutor();

        vidLocalPreviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(!isFinishing()) {
                    // For music the overlay with its thumbnail stays visible, since only video
                    // frames replace it.
                    if(sharedItemDetails.itemType!=ItemType.MUSIC) {
                        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.GONE);
                    }
                    // Playback and the controller start one second after preparation, and only
                    // while the screen is alive; a failure is logged rather than thrown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                try {
                                    vidLocalPreviewPlayer.start();
                                    mediaController.show();
                                }catch (Exception e){
                                    log("Error in showing mediaController");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Pausing hides the animated view as INVISIBLE, keeping its layout space, and shows the static
     * drawee; resuming does the reverse and continues the animation.
     */
    private void toggleNetworkKenBurnsViewState(){
        if(imgNetworkPreviewKenBurnsViewPlayButton.getTag().toString().equalsIgnoreCase("Playing")){
            imgNetworkPreviewKenBurnsViewPlayButton.setImageResource(R.drawable.ic_play);
            imgNetworkPreviewKenBurnsViewPlayButton.setTag("Paused");
            kbvNetworkPreviewCustomIcon.pause();
            kbvNetworkPreviewCustomIcon.setVisibility(View.INVISIBLE);
            sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
        }else{
            sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
            kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgNetworkPreviewKenBurnsViewPlayButton.setImageResource(R.drawable.pause);
            imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
            kbvNetworkPreviewCustomIcon.resume();
        }
    }

    /**
     * Shows a network thumbnail either as an animated Ken Burns view or as a static zoomable
     * image; a null thumbnail URI shows nothing. A cached bitmap is used straight away, otherwise
     * the image is fetched and then cached for next time.
     */
    private void setUpNetworkKenBurnsView(final BriteLixSharedItem briteLixSharedItem, boolean allowAnimation) {
        final Uri thumbnailUri=briteLixSharedItem.getThumbnailUri();
        log("setUpNetworkKenBurnsView For : " + briteLixSharedItem.getDisplayFileName() +" - "+thumbnailUri);
        if(thumbnailUri!=null) {

            // Animation survives only for image, video and music. A SharedItemDetails of type
            // IMAGE called with true animates; a DownloadItem, always passed false, shows the
            // static zoomable image.
            allowAnimation = allowAnimation && (briteLixSharedItem.getItemType() == ItemType.IMAGE||briteLixSharedItem.getItemType() == ItemType.VIDEO||briteLixSharedItem.getItemType() == ItemType.MUSIC);
            final boolean showAnimationFinal = allowAnimation;
            networkPreviewPanel.setVisibility(View.VISIBLE);
            kbvNetworkPreviewCustomIcon.setVisibility(View.GONE);
            sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);

            RandomTransitionGenerator generator = new RandomTransitionGenerator(PROGRESS_THUMBNAIL_AUTO_PLAY_DURATION, SimpleAnimator.INTERPOLATES.ACCELERATE_DECELERATE_INTERPOLATOR);
            kbvNetworkPreviewCustomIcon.setTransitionGenerator(generator);
            frNetworkPreviewKenBurnsViewPlayButtonContainer.setVisibility(View.VISIBLE);
            imgNetworkPreviewKenBurnsViewPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set only once a bitmap is available, so taps before that do
                    // nothing.
                    if (imgNetworkPreviewKenBurnsViewPlayButton.getTag() != null) {
                        toggleNetworkKenBurnsViewState();
                    }
                }
            });
            Bitmap alreadyExistBitmap= BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(this,briteLixSharedItem);
            if(alreadyExistBitmap!=null){
                imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
                if(allowAnimation) {
                    kbvNetworkPreviewCustomIcon.setImageBitmap(alreadyExistBitmap);
                    sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
                    kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
                }else{
                    imgNetworkPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
                    sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
                    sdvNetworkPreviewCustomIcon.setImageBitmap(alreadyExistBitmap);

                    if (sdvNetworkPreviewCustomIconPhotoViewAttacher != null) {
                        sdvNetworkPreviewCustomIconPhotoViewAttacher.update();
                    } else {
                        sdvNetworkPreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(sdvNetworkPreviewCustomIcon);
                    }
                }
            }else {
                // Fade and progress bar are shown in the drawee while the fetch is pending.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                        .setFadeDuration(300)
                        .setProgressBarImage(new ProgressBarDrawable())
                        .build();
                sdvNetworkPreviewCustomIcon.setHierarchy(hierarchy);

                log("setUpNetworkKenBurnsView For : " + briteLixSharedItem.getDisplayFileName() +" - "+thumbnailUri);
                final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(thumbnailUri)
                        .setProgressiveRenderingEnabled(true)
                        .build();

                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                // The subscriber runs on the calling executor, meaning whatever thread delivers
                // the result, so all view changes inside it are posted to the UI thread.
                DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);
                dataSource.subscribe(new BaseBitmapDataSubscriber() {

                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap result) {
                        // The pipeline's bitmap is valid only during this call, so the views get a
                        // copy.
                        final Bitmap bitmap = result == null ? null : result.copy(result.getConfig(), false);
                        log("=======Received : " + bitmap);
                        if (!isFinishing() && bitmap != null) {
                            ViewSharedItemDetailsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
                                    if (showAnimationFinal) {
                                        kbvNetworkPreviewCustomIcon.setImageBitmap(bitmap);
                                        sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
                                        kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        imgNetworkPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);

                                        // The static image and its attacher are set after a 100 ms
                                        // delay; any exception there is ignored, leaving the
                                        // drawee as it is.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    try {
                                                        sdvNetworkPreviewCustomIcon.setImageBitmap(bitmap);
                                                        if (sdvNetworkPreviewCustomIconPhotoViewAttacher != null) {
                                                            log("sdvNetworkPreviewCustomIconPhotoViewAttacher not null : update ");
                                                            sdvNetworkPreviewCustomIconPhotoViewAttacher.update();
                                                        } else {
                                                            log("sdvNetworkPreviewCustomIconPhotoViewAttacher  null : new  ");
                                                            sdvNetworkPreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(sdvNetworkPreviewCustomIcon);
                                                        }
                                                    }catch (Exception e){

                                                    }
                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            });
                            BriteLixFileSystem.saveSharedItemThumbnailToCache(getApplicationContext(), briteLixSharedItem, bitmap);
                        }


                    }

                    @Override
                    protected void onFailureImpl(DataSource dataSource) {
                        log("=======onFailureImpl : ");
                    }
                }, CallerThreadExecutor.getInstance());

                // The drawee also gets a controller for the same request, reusing the old one, so
                // it shows the progress bar and fades in on its own while the subscriber above
                // prepares the bitmap.
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(sdvNetworkPreviewCustomIcon.getController())
                        .build();
                sdvNetworkPreviewCustomIcon.setController(controller);
            }
        }
    }

    /**
     * Registers two receivers for one upload. The progress receiver updates the bar for this
     * item's id, showing a "---" prefix when the progress is zero or below. The result receiver
     * redraws as uploaded or still uploading.
     */
    private void initializeSentBroadcastReceivers(final UploadItem uploadItem){
        sentProgressBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                int currentUploadProgress = bundle.getInt("com.britelix.PROGRESS");
                log("sentProgressBroadcastReceiver onReceive: " + sharedItemUniqueId + " -- " + currentUploadProgress);
                if (uploadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
                    if (currentUploadProgress > 0) {
                        npbHorizontalProgress.setProgress(currentUploadProgress);
                        npbHorizontalProgress.setPrefix("");
                    } else {
                        npbHorizontalProgress.setPrefix("---");
                    }
                }
            }
        };
        registerReceiver(sentProgressBroadcastReceiver, new IntentFilter("com.britelix.UPLOAD_PROGRESS_BROADCAST_TAG"));
        sentBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String uploadItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                if(uploadItem.uniqueId.equalsIgnoreCase(uploadItemUniqueId)) {
                    boolean uploadSuccessful=false;
                    // Success requires both the ongoing-uploads flag and the live-shares flag;
                    // anything else is treated as still uploading.
                    if (bundle.getBoolean("com.britelix.SENT_BROADCAST_TAG.ON_GOING_UPLOADS_UPDATED", false)) {
                        if (bundle.getBoolean("com.britelix.SENT_BROADCAST_TAG.LIVE_SHARES_UPDATED", false)) {
                            uploadSuccessful=true;
                        }
                    }
                    if(uploadSuccessful){
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE;
                        // Clearing the bound details makes setAsUploadedFromThisDevice bind the
                        // uploaded file again; a null cache result closes the screen.
                        selectedSharedItemDetails=null;
                        SharedItemDetails sharedItemDetails=BriteLixGlobals.getLiveSharedItemDetails(uploadItemUniqueId,ViewSharedItemDetailsActivity.this.getApplicationContext());
                        initializeUiBasedOnStatus(sharedItemDetails);
                    }else {
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.UPLOADING_FROM_THIS_DEVICE;
                        UploadItem onGoingUploadItem= BriteLixGlobals.getOnGoingUpload(uploadItemUniqueId);
                        // A null ongoing upload, for example one that was removed, closes the
                        // screen through the UploadItem overload.
                        initializeUiBasedOnStatus(onGoingUploadItem);
                    }
                }
            }
        };

        registerReceiver(sentBroadcastReceiver, new IntentFilter("com.britelix.SENT_BROADCAST_TAG"));
    }

    /**
     * Registers three receivers for one download: progress for this item, the owner's upload
     * progress while waiting, and the final result, which redraws as downloaded or still
     * downloading.
     */
    private void initializeDownloadingBroadcastReceivers(final DownloadItem downloadItem) {

        downloadProgressBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                int currentDownloadProgress = bundle.getInt("com.britelix.PROGRESS");
                log("downloadProgressBroadcastReceiver  " + "onReceive: " + sharedItemUniqueId + " -- " + currentDownloadProgress);

                if(downloadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
                    // Zero or negative progress keeps the bar value and shows a "---" prefix
                    // instead.
                    if (currentDownloadProgress > 0) {
                        npbHorizontalProgress.setProgress(currentDownloadProgress);
                        npbHorizontalProgress.setPrefix("");
                        tvProgressMessage.setText("Downloading in progress ");
                    } else {
                        npbHorizontalProgress.setPrefix("---");
                        tvProgressMessage.setText("Downloading in progress ");
                    }
                }
            }
        };
        registerReceiver(downloadProgressBroadcastReceiver, new IntentFilter("com.britelix.DOWNLOAD_PROGRESS_BROADCAST_TAG"));

        downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String uniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                int progress = bundle.getInt("com.britelix.PROGRESS");
                log("downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver  " + "onReceive: " + uniqueId + " ,, " + progress);
                tvProgressMessage.setText("The owner is still uploading the file @ " + downloadItem.currentWaitingForDownloadProgress + "%. Download will start automatically when the upload finishes.");
                npbHorizontalProgress.setProgress(progress);
            }
        };
        registerReceiver(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver, new IntentFilter("com.britelix.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG"));

        downloadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                if(downloadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
                    boolean downloadSuccessful=false;
                    // Success requires both the ongoing-downloads flag and the downloaded-shares
                    // flag; the mode switches to DOWNLOADED and the bound details are cleared so
                    // the downloaded file is bound on the redraw.
                    if (bundle.getBoolean("com.britelix.DOWNLOAD_BROADCAST_TAG.ON_GOING_DOWNLOADS_UPDATED", false)) {
                        if (bundle.getBoolean("com.britelix.DOWNLOAD_BROADCAST_TAG.DOWNLOADED_SHARES_UPDATED", false)) {
                            downloadSuccessful=true;
                        }
                    }
                    if(downloadSuccessful){
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADED;
                        selectedSharedItemDetails=null;
                        SharedItemDetails sharedItemDetails=BriteLixGlobals.getDownloadedSharedItemDetails(sharedItemUniqueId,ViewSharedItemDetailsActivity.this.getApplicationContext());
                        initializeUiBasedOnStatus(sharedItemDetails);
                    }else {
                        viewSharedItemDetailsActivityMode=ViewSharedItemDetailsActivityMode.DOWNLOADING;
                        // Any other result re-reads the ongoing download; a null result closes the
                        // screen.
                        DownloadItem onGoingDownloadItem= DownloaderService.getOnGoingDownload(downloadItem.getUniqueId());
                        initializeUiBasedOnStatus(onGoingDownloadItem);
                    }
                }
            }
        };
        registerReceiver(downloadBroadcastReceiver, new IntentFilter("com.britelix.DOWNLOAD_BROADCAST_TAG"));

    }

    /**
     * Starts polling the owner's upload with the interval the details supply. Callbacks arrive on
     * the timer thread, so UI work goes through runOnUiThreadV2, which drops it once the screen is
     * finishing. Each final outcome cancels the timer first.
     */
    private void initializeCheckForSharedItemUploadingStatusTask(final SharedItemDetails sharedItemDetails){
        checkUploadingStatusTimer = new Timer();
        CheckForSharedItemUploadingStatusTask checkForSharedItemUploadingStatusTask=new CheckForSharedItemUploadingStatusTask(sharedItemDetails, new CheckForSharedItemUploadingStatusTask.CheckForSharedItemUploadingStatusListener() {
            public void cancelTimerTask() {
                BriteLixGlobals.log("cancelTimerTask In Download Activity ", sharedItemDetails.getDisplayFileName());
                removeCheckUploadingStatusTimer();
            }

            @Override
            public void onSharedItemUploadingDetailsProgress(final SharedItemDetails updatedSharedItemDetails) {
                BriteLixGlobals.log("onSharedItemUploadingDetailsProgress ", updatedSharedItemDetails.getDisplayFileName() + " -- " + updatedSharedItemDetails.uploadPercentage);
                runOnUiThreadV2(new Runnable() {
                    @Override
                    public void run() {
                        tvProgressMessage.setText("The owner is still uploading the file @ " + updatedSharedItemDetails.uploadPercentage + "%. Click download when ready to automatically download when the upload finishes.");
                        npbHorizontalProgress.setProgress(updatedSharedItemDetails.uploadPercentage);
                    }
                });
            }

            @Override
            public void onSharedItemAvailableForDownload(final SharedItemDetails updatedSharedItemDetails) {
                BriteLixGlobals.log("onSharedItemAvailableForDownload  DownloadActivity ", updatedSharedItemDetails.getDisplayFileName());
                cancelTimerTask();
                runOnUiThreadV2(new Runnable() {
                    @Override
                    public void run() {
                        initializeUiBasedOnStatus(updatedSharedItemDetails);
                    }
                });
            }

            @Override
            public void onErrorGettingSharedItemMultipleTimes() {
                BriteLixGlobals.log("onErrorGettingSharedItemMultipleTimes  DownloadActivity ", "");
                cancelTimerTask();
                try{
                    runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity.this,"Error Getting Details From Server");
                            closeButtonClicked();
                        }
                    });
                }catch (Exception e){}
            }

            @Override
            public void onOwnerCancelledUploading() {
                BriteLixGlobals.log("onOwnerCancelledUploading  DownloadActivity ", "");
                cancelTimerTask();
                try{
                    BriteLixGlobals.log("setAsDownloadFailed : " + selectedSharedItemUniqueId);
                    runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity.this,"Owner Cancelled Uploading the file");
                            closeButtonClicked();
                        }
                    });
                }catch (Exception e){}
            }
        });
        // The first check runs after 100 ms.
        checkUploadingStatusTimer.schedule(checkForSharedItemUploadingStatusTask, 100, sharedItemDetails.getCheckForUploadingStatusTimerInterval());
    }

    /**
     * A dialog already showing is dismissed and no new one is built; a stale one that is not
     * showing is dropped and replaced. Any dismissal of the new dialog finishes the activity,
     * which has no layout in this case.
     */
    private void showEnableAccessibilityServiceDialog(){
        if(turnOnServiceAlertDialog!=null){
            if(turnOnServiceAlertDialog.isShowing()){
                turnOnServiceAlertDialog.dismiss();
                return;
            }else{
                turnOnServiceAlertDialog=null;
            }
        }
        turnOnServiceAlertDialog= BriteLixGlobals.createEnableAccessibilityServiceHelperAlertDialog(ViewSharedItemDetailsActivity.this);
        turnOnServiceAlertDialog.show();
        turnOnServiceAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ViewSharedItemDetailsActivity.this.finish();
            }
        });
    }

    /**
     * One fragment per thumbnail is created up front and kept, so getItem returns the same
     * instances that onPageSelected asks to load.
     */
    class ProgressThumbnailPagerAdapter extends FragmentPagerAdapter {
        ArrayList<ProgressThumbnailFragment> fragments = new ArrayList<ProgressThumbnailFragment>();
        SharedItemDetails sharedItemDetails;

        public ProgressThumbnailPagerAdapter(FragmentManager fm, final SharedItemDetails sharedItemDetails) {
            super(fm);
            this.sharedItemDetails = sharedItemDetails;
            for (int i = 0; i < sharedItemDetails.thumbnails.size(); i++) {
                fragments.add(i, ProgressThumbnailFragment.newInstance(i, sharedItemDetails.getProgressThumbnail(i)));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count is read from the details' thumbnail list each time rather than from the
            // stored fragments.
            return sharedItemDetails.thumbnails.size();
        }
    }


    private void startButtonPanelLoadingAnimation(){
        buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        buttonPanelLoadingOverlayDotsTextView.start();
    }

    /**
     * Same stop-and-hide steps as hideLoadingOverlayInButtonsPanel.
     */
    private void stopButtonPanelLoadingAnimation(){
        if(buttonPanelLoadingOverlayDotsTextView.isPlaying()){
            buttonPanelLoadingOverlayDotsTextView.stop();
        }
        buttonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    private void showInAnimation(){
    }
    /**
     * Returns whether the runnable was posted; with no live instance, or one that is finishing,
     * nothing runs and false is returned.
     */
    public static boolean runOnUiThreadV2(Runnable runnable){
        boolean posted=false;
        if(sharedInstance!=null&&!sharedInstance.isFinishing()){
            posted=true;
            sharedInstance.runOnUiThread(runnable);
        }
        return posted;
    }

    /**
     * NEW means neither shared from nor saved to this device; the two transfer modes cover
     * transfers in progress, and DOWNLOADED and UPLOADED_FROM_THIS_DEVICE cover finished ones.
     */
    public enum ViewSharedItemDetailsActivityMode {
        NEW,
        DOWNLOADING,
        DOWNLOADED,
        UPLOADED_FROM_THIS_DEVICE,
        UPLOADING_FROM_THIS_DEVICE
    }

    /**
     * The most recently created instance, set in onCreate and cleared in onDestroy;
     * runOnUiThreadV2 reads it.
     */
    private static Activity sharedInstance;


    /**
     * A lookup that has not reached FINISHED is cancelled so its callbacks do not redraw a closing
     * screen; finish is followed by a zero transition so the screen leaves without animation.
     */
    private void closeButtonClicked(){
       if(getSharedItemDetailsFromUniqueIdTask!=null&&getSharedItemDetailsFromUniqueIdTask.getStatus()!= AsyncTask.Status.FINISHED){
            log("Cancelling getSharedItemDetailsFromUniqueIdTask asyncTask cancelAsyncTask");
            getSharedItemDetailsFromUniqueIdTask.cancelAsyncTask(true);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
