/*
 * Shows the details of one shared item and keeps them current while it is uploaded from or
 * downloaded to this device. parseReceivedDownloadUrl reads the intent extras, picks a mode and
 * loads the first details from local storage. initializeUiBasedOnStatus then resets the panels and
 * hands off to a setAs… method. That method fills the text fields, picks a preview (local
 * video/music player, GIF player, zoomable image or network thumbnail) and registers broadcast
 * receivers. Those receivers switch the mode and redraw as upload or download events arrive. The
 * static sharedInstance lets runOnUiThreadV2 post work from background callbacks, and onDestroy
 * unregisters the receivers, cancels the timer and releases the zoom attachers.
 */
package com.britelix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import java.io.File;
import java.util.Timer;

import pl.tajchert.sample.DotsTextView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewSharedItemDetailsActivity_Trimmed extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys: parseReceivedDownloadUrl reads the unique id, the live-share flag and the
     * autoplay flag from the launching intent under these names.
     */
    public static final String SHARED_ITEM_UNIQUE_ID = "SHARED_ITEM_UNIQUE_ID";
    public static final String IS_LIVE_SHARED_ITEM = "IS_LIVE_SHARED_ITEM";
    public static final String IS_DOWNLOADED_SHARED_ITEM = "IS_DOWNLOADED_SHARED_ITEM";
    public static final String AUTOPLAY = "AUTOPLAY";
    CoordinatorLayout clMain;
    View llHeader;
    View imgBackButton;
    /**
     * Details of the item being shown. It is assigned only on the first call of
     * setAsUploadedFromThisDevice or setAsDownloadedToThisDevice. While it is null those methods
     * take their first-load branch, and once set, later calls only refresh the text. The open-file
     * and download-when-ready buttons read it.
     */
    SharedItemDetails selectedSharedItemDetails;
    DownloadItem selectedDownloadItem;
    UploadItem selectedUploadItem;
    String selectedSharedItemUniqueId;
    ImageView imgDefaultIcon;
    View basicDetailsPanel;
    SimpleDraweeView sdvLocalPreviewGifPlayer;
    TextView tvDisplayName;
    TextView tvNoOfDownloads;
    TextView tvFileSize;
    TextView tvTypeDisplayName;
    View progressAndStatusMessagesPanel;
    NumberProgressBar npbHorizontalProgress;
    TextView tvProgressMessage;
    TextView tvErrorMessage;
    TextureVideoView vidLocalPreviewPlayer;
    ImageView imgLocalPreviewPlayerThumbnail;
    View frLocalPreviewPlayerContainer;
    View frLocalPreviewGifPlayerContainer;
    ImageView imgLocalPreviewCustomIcon;
    View frLocalPreviewZoomableImageViewPlayButtonContainer;
    ImageView imgLocalPreviewGifPlayerViewPlayButton;
    ImageView imgLocalZoomablePreviewCustomIcon;
    View networkPreviewPanel;
    ImageView imgNetworkPreviewKenBurnsViewPlayButton, imgLocalPreviewKenBurnsViewPlayButton;
    View frNetworkPreviewKenBurnsViewPlayButtonContainer;
    KenBurnsView kbvNetworkPreviewCustomIcon;
    View buttonPanel;
    View llStartDownloadButton;
    View llStartDownloadingWhenReadyButton;
    View llOpenFileButton;
    View llViewOptionsButton;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    PhotoViewAttacher sdvNetworkPreviewCustomIconPhotoViewAttacher;
    View frLocalPreviewPlayerPlayAndPreviewButtonContainer;
    ViewPager vpProgressThumbnail;
    CircularIndicator ciProgressThumbnail;
    View progressThumbnailsPanel;
    Timer checkUploadingStatusTimer;
    /**
     * Current display mode, set before each redraw by parseReceivedDownloadUrl, the receivers and
     * the download listener. The SharedItemDetails overload of initializeUiBasedOnStatus draws
     * only for DOWNLOADED and UPLOADED_FROM_THIS_DEVICE, and viewOptionsButtonClicked maps it to a
     * list tab of the main screen.
     */
    ViewSharedItemDetailsActivityMode viewSharedItemDetailsActivityMode;
    MediaController mediaController;
    View buttonPanelLoadingOverlay;
    DotsTextView buttonPanelLoadingOverlayDotsTextView;
    View localPreviewPanel;
    /**
     * Handle to the server refresh started after a cached load, kept so closeButtonClicked can
     * cancel it when it has not finished.
     */
    ShareItemManager.GetSharedItemDetailsFromUniqueId getSharedItemDetailsFromUniqueIdTask = null;
    /**
     * Read from the AUTOPLAY extra; when true, setUpLocalVideoPlayer hands the file to the video
     * view at once instead of waiting for a tap on the play overlay.
     */
    boolean autoPlayOnReady = false;
    SimpleDraweeView sdvNetworkPreviewCustomIcon;
    SimpleDraweeView sdvProgressThumbnail;
    /**
     * The receiver fields double as registration flags: a non-null field means the receiver is
     * registered. removeAllBroadcastReceivers unregisters and nulls each one, and the setAs…
     * methods register a set only while its field is null.
     */
    BroadcastReceiver sentBroadcastReceiver;
    BroadcastReceiver sentProgressBroadcastReceiver;
    BroadcastReceiver downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver;
    BroadcastReceiver downloadBroadcastReceiver;
    BroadcastReceiver downloadProgressBroadcastReceiver;
    /**
     * File to hand to another app, taken from the upload or download location on first load; its
     * existence is checked again at click time.
     */
    File fileToOpen;
    /**
     * True when the first details came from local storage. It makes the setAs… methods fetch fresh
     * details once from the server. The success callback clears it before calling the same method
     * again, so the second pass does not fetch again.
     */
    private boolean isLoadedFromCache;
    /**
     * Set once a preview has been chosen, so that the second pass after the server refresh keeps
     * the preview instead of rebuilding it. The no-custom-icon branch does not set it, so that
     * case is checked again on the refresh.
     */
    private boolean isCustomIconLoadedOnceDuringCache = false;
    /**
     * Last created instance, set in onCreate and cleared in onDestroy; runOnUiThreadV2 posts to it
     * from code that has no reference to the activity.
     */
    private static Activity sharedInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before initialize, because background callbacks started there post through
        // runOnUiThreadV2, which needs this instance.
        sharedInstance = this;
        setContentView(R.layout.activity_view_shared_item_details);

        // Runs after setContentView because every view lookup in initializeVariables needs the
        // inflated layout.
        initialize();

    }


    /**
     * Returns true without inflating a menu resource, so the options menu holds no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tears down in a fixed order: video and controller first, then receivers, the polling timer
     * and the zoom attachers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedInstance = null;
        // A failure while hiding the controller or stopping playback is only logged, so the
        // receiver and timer cleanup below still runs.
        try {
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            }
            mediaController = null;
            if (vidLocalPreviewPlayer != null && vidLocalPreviewPlayer.isPlaying()) {
                vidLocalPreviewPlayer.stopPlayback();
            }
        } catch (Exception e) {
            log("Error in hiding Video and Media Controller " + e.getMessage());
            e.printStackTrace();
        }
        // Without this the registered receivers would keep firing after destruction and write into
        // the views of a dead activity.
        removeAllBroadcastReceivers();
        removeCheckUploadingStatusTimer();

        // cleanup detaches each PhotoViewAttacher from its image view, and nulling the field lets
        // a later setup create a fresh one instead of calling update on a released one.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
        if (sdvNetworkPreviewCustomIconPhotoViewAttacher != null) {
            sdvNetworkPreviewCustomIconPhotoViewAttacher.cleanup();
            sdvNetworkPreviewCustomIconPhotoViewAttacher = null;
        }
    }

    /**
     * cancel discards scheduled runs, and purge drops cancelled tasks from the queue. Nulling the
     * field lets this be called from onDestroy, setAsDownloadingToThisDevice and the status task's
     * own listener without acting twice.
     */
    private void removeCheckUploadingStatusTimer() {
        if (checkUploadingStatusTimer != null) {
            checkUploadingStatusTimer.cancel();
            checkUploadingStatusTimer.purge();
            checkUploadingStatusTimer = null;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * The null check plus nulling after each call means repeated calls, or a receiver that was
     * never created, do nothing.
     */
    private void removeAllBroadcastReceivers() {
        if (sentBroadcastReceiver != null) {
            unregisterReceiver(sentBroadcastReceiver);
            sentBroadcastReceiver = null;
        }
        if (sentProgressBroadcastReceiver != null) {
            unregisterReceiver(sentProgressBroadcastReceiver);
            sentProgressBroadcastReceiver = null;
        }
        if (downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver != null) {
            unregisterReceiver(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver);
            downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver = null;
        }
        if (downloadBroadcastReceiver != null) {
            unregisterReceiver(downloadBroadcastReceiver);
            downloadBroadcastReceiver = null;
        }
        if (downloadProgressBroadcastReceiver != null) {
            unregisterReceiver(downloadProgressBroadcastReceiver);
            downloadProgressBroadcastReceiver = null;
        }
    }

    /**
     * Back goes through closeButtonClicked, so a pending server refresh is cancelled and the exit
     * animation is skipped just as for the header button.
     */
    @Override
    public void onBackPressed() {
        closeButtonClicked();
    }


    /**
     * Views are looked up first because every later step uses them. resetUi hides all panels, and
     * the loading overlay runs until a status method stops it. Parsing comes last because it may
     * draw the screen or close it.
     */
    private void initialize() {

        initializeVariables();
        resetUi();
        bindEvents();
        startButtonPanelLoadingAnimation();
        parseReceivedDownloadUrl();

    }


    private void initializeVariables() {

        getSharedItemDetailsFromUniqueIdTask = null;
        clMain = (CoordinatorLayout) findViewById(R.id.clMain);
        llHeader = findViewById(R.id.llHeader);

        imgBackButton = llHeader.findViewById(R.id.imgBackButton);

        buttonPanel = findViewById(R.id.buttonPanel);

        buttonPanelLoadingOverlay = buttonPanel.findViewById(R.id.cardViewLoadingOverlay);
        buttonPanelLoadingOverlayDotsTextView = (DotsTextView) buttonPanel.findViewById(R.id.cardViewLoadingOverlayDotsTextView);

        llStartDownloadButton = buttonPanel.findViewById(R.id.llStartDownloadButton);
        llOpenFileButton = buttonPanel.findViewById(R.id.llOpenFileButton);
        llViewOptionsButton = buttonPanel.findViewById(R.id.llViewOptionsButton);

        llStartDownloadingWhenReadyButton = buttonPanel.findViewById(R.id.llStartDownloadingWhenReadyButton);

        basicDetailsPanel = findViewById(R.id.basicDetailsPanel);
        imgDefaultIcon = (ImageView) basicDetailsPanel.findViewById(R.id.imgDefaultIcon);
        tvDisplayName = (TextView) basicDetailsPanel.findViewById(R.id.tvDisplayName);
        tvNoOfDownloads = (TextView) basicDetailsPanel.findViewById(R.id.tvNoOfDownloads);
        tvFileSize = (TextView) basicDetailsPanel.findViewById(R.id.tvFileSize);
        tvTypeDisplayName = (TextView) basicDetailsPanel.findViewById(R.id.tvTypeDisplayName);

        progressAndStatusMessagesPanel = basicDetailsPanel.findViewById(R.id.progressAndStatusMessagesPanel);
        tvProgressMessage = (TextView) progressAndStatusMessagesPanel.findViewById(R.id.tvProgressMessage);
        tvErrorMessage = (TextView) progressAndStatusMessagesPanel.findViewById(R.id.tvErrorMessage);
        npbHorizontalProgress = (NumberProgressBar) progressAndStatusMessagesPanel.findViewById(R.id.npbHorizontalProgress);
        // Progress values throughout are percentages, so the bar runs from 0 to 100.
        npbHorizontalProgress.setProgress(0);
        npbHorizontalProgress.setMax(100);


        progressThumbnailsPanel = findViewById(R.id.progressThumbnailsPanel);
        ciProgressThumbnail = (CircularIndicator) progressThumbnailsPanel.findViewById(R.id.ciProgressThumbnail);
        vpProgressThumbnail = (ViewPager) progressThumbnailsPanel.findViewById(R.id.vpProgressThumbnail);


        networkPreviewPanel = findViewById(R.id.networkPreviewPanel);
        kbvNetworkPreviewCustomIcon = (KenBurnsView) networkPreviewPanel.findViewById(R.id.kbvNetworkPreviewCustomIcon);
        sdvNetworkPreviewCustomIcon = (SimpleDraweeView) networkPreviewPanel.findViewById(R.id.sdvNetworkPreviewCustomIcon);
        imgNetworkPreviewKenBurnsViewPlayButton = (ImageView) networkPreviewPanel.findViewById(R.id.imgNetworkPreviewKenBurnsViewPlayButton);
        // The Ken Burns view's parent serves as the container whose visibility shows or hides the
        // whole network preview block; the other fr…Container fields are found the same way.
        frNetworkPreviewKenBurnsViewPlayButtonContainer = (View) kbvNetworkPreviewCustomIcon.getParent();

        localPreviewPanel = findViewById(R.id.localPreviewPanel);

        imgLocalPreviewPlayerThumbnail = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewPlayerThumbnail);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer = localPreviewPanel.findViewById(R.id.frLocalPreviewPlayerPlayAndPreviewButtonContainer);
        vidLocalPreviewPlayer = (TextureVideoView) localPreviewPanel.findViewById(R.id.vidLocalPreviewPlayer);
        frLocalPreviewPlayerContainer = (View) vidLocalPreviewPlayer.getParent();

        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        imgLocalPreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewCustomIcon);

        imgLocalPreviewKenBurnsViewPlayButton = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewKenBurnsViewPlayButton);

        frLocalPreviewZoomableImageViewPlayButtonContainer = (View) imgLocalZoomablePreviewCustomIcon.getParent();

        sdvLocalPreviewGifPlayer = (SimpleDraweeView) localPreviewPanel.findViewById(R.id.sdvLocalPreviewGifPlayer);
        frLocalPreviewGifPlayerContainer = (View) sdvLocalPreviewGifPlayer.getParent();
        imgLocalPreviewGifPlayerViewPlayButton = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewGifPlayerViewPlayButton);


        // The controller is anchored to the video view so its control bar appears over it;
        // onPrepared later shows it after playback starts.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(vidLocalPreviewPlayer);
        vidLocalPreviewPlayer.setMediaController(mediaController);


    }

    private void bindEvents() {

        imgBackButton.setOnClickListener(this);
        llOpenFileButton.setOnClickListener(this);
        llStartDownloadButton.setOnClickListener(this);
        llViewOptionsButton.setOnClickListener(this);
        llStartDownloadingWhenReadyButton.setOnClickListener(this);

    }

    /**
     * Chooses the starting mode. With IS_LIVE_SHARED_ITEM set, details come from the live shares
     * store and the mode is UPLOADED_FROM_THIS_DEVICE. Otherwise the downloader is asked for an
     * already downloaded copy and the mode is DOWNLOADED. If neither applies, nothing is drawn and
     * the loading overlay keeps spinning.
     */
    private void parseReceivedDownloadUrl() {
        try {

            selectedSharedItemUniqueId = getIntent().getStringExtra(SHARED_ITEM_UNIQUE_ID);
            autoPlayOnReady = getIntent().getBooleanExtra(AUTOPLAY, false);

            // A null result from the live store reaches initializeUiBasedOnStatus, which closes
            // the screen.
            if (getIntent().getBooleanExtra(IS_LIVE_SHARED_ITEM, false)) {

                SharedItemDetails sharedItemDetailsFromSentItems = BriteLixGlobals.getLiveSharedItemDetails(selectedSharedItemUniqueId, this);
                viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE;
                isLoadedFromCache = true;
                initializeUiBasedOnStatus(sharedItemDetailsFromSentItems);

            } else {

                // Returns null when the item is not stored as downloaded; only a non-null result
                // is drawn.
                SharedItemDetails sharedItemDetailsIfAlreadyDownloaded = DownloaderService.getSharedItemDetailsIfAlreadyDownloaded(this, selectedSharedItemUniqueId);
                if (sharedItemDetailsIfAlreadyDownloaded != null) {
                    viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.DOWNLOADED;
                    isLoadedFromCache = true;
                    initializeUiBasedOnStatus(sharedItemDetailsIfAlreadyDownloaded);

                }
            }

            showInAnimation();

        } catch (Exception e) {
            // Any exception during setup is reported with the item id and the screen is closed, so
            // the user never sees a half-built page.
            ExceptionManager.processCaughtException(getApplicationContext(), e, "initialize DownloadSharedItemActivity : " + selectedSharedItemUniqueId);
            closeButtonClicked();
        }
    }

    /**
     * Opens the main screen on the list matching the current mode: live shares, upload items or
     * download items. For DOWNLOADED or any other mode no list is opened, but this screen still
     * closes.
     */
    private void viewOptionsButtonClicked() {
        if (viewSharedItemDetailsActivityMode == ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE) {
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
        } else if (viewSharedItemDetailsActivityMode == ViewSharedItemDetailsActivityMode.UPLOADING_FROM_THIS_DEVICE) {
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_UPLOAD_ITEMS);
        } else if (viewSharedItemDetailsActivityMode == ViewSharedItemDetailsActivityMode.DOWNLOADING) {
            BriteLixGlobals.openMainActivity(this, MainActivity.INDEX_FRAGMENT_LIST_DOWNLOAD_ITEMS);
        }
        closeButtonClicked();
    }

    /**
     * Hands the item to the downloader. Only the waiting-for-owner callback changes the screen: it
     * switches to DOWNLOADING and redraws from the returned DownloadItem, which also registers the
     * download receivers. The isFinishing check stops a late callback from drawing into a closing
     * activity.
     */
    private void startDownloadingWhenReady() {
        DownloaderService.getSharedInstance().startDownloadingSharedItem(selectedSharedItemDetails, new DownloaderService.OnDownloadStartedListener() {
            @Override
            public void onDownloadStarted(DownloadItem downloadItem) {
            }

            @Override
            public void onWaitingForOwnerToCompleteUploadStarted(DownloadItem downloadItem) {
                if (!isFinishing()) {
                    viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.DOWNLOADING;
                    initializeUiBasedOnStatus(downloadItem);
                }
            }
        });
    }

    /**
     * Existence is checked again at click time because the file can be deleted after the open
     * button was shown; in that case a snackbar names the recorded path instead.
     */
    private void openFileViaAnotherApplication(SharedItemDetails sharedItemDetails) {
        if (fileToOpen != null && fileToOpen.exists()) {
            BriteLixGlobals.openFileViaAnotherApplication(this, fileToOpen);
        } else {
            BriteLixGlobals.showLongSnackbar(this, clMain, "Sorry. File has been removed :  " + sharedItemDetails.fileAbsolutePath, true);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view stays unclickable after this, so each button acts only once per screen.
        view.setClickable(false);
        switch (view.getId()) {
            case R.id.imgBackButton:
                closeButtonClicked();
                break;

            case R.id.llOpenFileButton:
                openFileViaAnotherApplication(selectedSharedItemDetails);
                break;

            case R.id.llStartDownloadingWhenReadyButton:
                startDownloadingWhenReady();
                break;

            case R.id.llViewOptionsButton:
                viewOptionsButtonClicked();
                break;
        }
    }

    /**
     * The three overloads share one contract: a null item closes the screen. Otherwise all panels
     * are reset before the matching setAs… method shows what applies, and the loading overlay is
     * stopped afterwards.
     */
    private void initializeUiBasedOnStatus(UploadItem uploadItem) {

        if (uploadItem == null) {
            closeButtonClicked();
        } else {
            resetUi();
            setAsUploadingFromThisDevice(uploadItem);
            stopButtonPanelLoadingAnimation();
        }

    }

    private void initializeUiBasedOnStatus(DownloadItem downloadItem) {

        if (downloadItem == null) {
            closeButtonClicked();
        } else {
            resetUi();
            setAsDownloadingToThisDevice(downloadItem);
            stopButtonPanelLoadingAnimation();

        }

    }

    /**
     * The mode must be set before this call, because the switch picks the drawing method from it.
     * For any mode other than DOWNLOADED or UPLOADED_FROM_THIS_DEVICE, the panels are only reset
     * and the overlay keeps running.
     */
    private void initializeUiBasedOnStatus(final SharedItemDetails sharedItemDetails) {
        if (sharedItemDetails == null) {
            closeButtonClicked();
        } else {
            resetUi();

            switch (viewSharedItemDetailsActivityMode) {
                case DOWNLOADED:
                    setAsDownloadedToThisDevice(sharedItemDetails);
                    stopButtonPanelLoadingAnimation();
                    break;

                case UPLOADED_FROM_THIS_DEVICE:
                    setAsUploadedFromThisDevice(sharedItemDetails);
                    stopButtonPanelLoadingAnimation();
                    break;
            }

        }
    }

    /**
     * All four action buttons start hidden; each setAs… method shows only the ones that fit its
     * state.
     */
    private void resetButtonsInPanel() {
        llStartDownloadButton.setVisibility(View.GONE);
        llStartDownloadingWhenReadyButton.setVisibility(View.GONE);
        llOpenFileButton.setVisibility(View.GONE);
        llViewOptionsButton.setVisibility(View.GONE);
    }

    /**
     * Hides every optional panel but leaves the basic details panel, so a redraw starts from the
     * name and size area only; the status panel sits inside that panel and is hidden separately.
     */
    private void resetUi() {
        resetButtonsInPanel();
        progressThumbnailsPanel.setVisibility(View.GONE);
        localPreviewPanel.setVisibility(View.GONE);
        networkPreviewPanel.setVisibility(View.GONE);
        progressAndStatusMessagesPanel.setVisibility(View.GONE);
    }


    /**
     * Shows an in-progress download: details, bar and status, and the view-options button. A
     * custom icon is fetched from the server only when the item has one. The upload-status timer
     * is removed because the downloader now reports progress by broadcast.
     */
    private void setAsDownloadingToThisDevice(final DownloadItem downloadItem) {
        selectedDownloadItem = downloadItem;
        setDownloadItemDetails(downloadItem);
        hideLoadingOverlayInButtonsPanel();
        setUpProgressBarAndStatus(downloadItem);
        llViewOptionsButton.setVisibility(View.VISIBLE);

        if (!downloadItem.hasCustomIcon()) {
            localPreviewPanel.setVisibility(View.GONE);
        } else {
            loadCustomIconFromServerAndShow(downloadItem);
        }

        removeCheckUploadingStatusTimer();
        // Receivers are registered once and keep the DownloadItem they were created with; later
        // redraws from broadcasts reuse them and keep matching that item's unique id.
        if (downloadBroadcastReceiver == null) {
            initializeDownloadingBroadcastReceivers(downloadItem);
        }

    }

    /**
     * Upload counterpart of setAsDownloadingToThisDevice. The sent receivers are registered once
     * and keep the first UploadItem for id matching.
     */
    private void setAsUploadingFromThisDevice(final UploadItem uploadItem) {
        selectedUploadItem = uploadItem;
        setUploadItemDetails(uploadItem);
        hideLoadingOverlayInButtonsPanel();
        setUpProgressBarAndStatus(uploadItem);
        llViewOptionsButton.setVisibility(View.VISIBLE);

        if (!uploadItem.hasCustomIcon()) {
            localPreviewPanel.setVisibility(View.GONE);
        } else {
            loadCustomIconFromServerAndShow(uploadItem);
        }

        if (sentBroadcastReceiver == null) {
            initializeSentBroadcastReceivers(uploadItem);
        }

    }

    /**
     * PAUSED and INTERRUPTED show the item's failure message, and each status picks its own colour
     * set for the text and the reached part of the bar. The bar value comes from
     * getUploadingProgress, so an item at 42% starts the bar at 42 before any broadcast arrives.
     */
    private void setUpProgressBarAndStatus(final UploadItem uploadItem) {
        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);
        if (uploadItem.uploadingStatus == UploadItem.UploadItemStatus.INTERRUPTED || uploadItem.uploadingStatus == UploadItem.UploadItemStatus.PAUSED) {
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(uploadItem.uploadingFailedErrorMessage);
        } else {
            tvErrorMessage.setVisibility(View.GONE);
        }
        tvProgressMessage.setText("Uploading In Progress");

        switch (uploadItem.uploadingStatus) {
            case PAUSED:

                tvProgressMessage.setTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_paused));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));

                break;

            case INTERRUPTED:

                tvProgressMessage.setTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));
                npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_interrupted));
                npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));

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
     * The bar first takes the downloading progress. In WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD it is
     * overwritten with the owner's upload percentage. For example, with
     * currentWaitingForDownloadProgress 40 the bar shows 40 and the message reads "...uploading
     * the file @ 40%...".
     */
    private void setUpProgressBarAndStatus(final DownloadItem downloadItem) {

        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);
        if (downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.INTERRUPTED || downloadItem.downloadItemStatus == DownloadItem.DownloadItemStatus.PAUSED) {
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(downloadItem.downloadingFailedErrorMessage);
        } else {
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
     * The first call records the item and its file and shows the open button only if the file
     * exists. The download count comes from the cache when it has an entry. Later calls, made by
     * the server refresh, only rewrite the text fields with the fresh details.
     */
    private void setAsUploadedFromThisDevice(final SharedItemDetails sharedItemDetails) {
        if (selectedSharedItemDetails == null) {
            //on first time loading the content
            selectedSharedItemDetails = sharedItemDetails;
            fileToOpen = sharedItemDetails.getUploadedFile();
            SharedItemDetails cachedSharedItemDetails = ShareItemManager.getSharedItemDetailsFromCache(sharedItemDetails.getUniqueId());
            setSharedItemDetails(sharedItemDetails, cachedSharedItemDetails);
            if (fileToOpen.exists()) {
                hideLoadingOverlayInButtonsPanel();
                llOpenFileButton.setVisibility(View.VISIBLE);
            }
        } else {
            setSharedItemDetails(sharedItemDetails, null);
        }

        // Picks the preview once. A local file with a custom icon is previewed on the device:
        // applications get their file icon in the default icon slot, music and video files get the
        // player, GIFs get the GIF player, and any other file gets the zoomable image. All other
        // custom icons are fetched from the server.
        if (!isCustomIconLoadedOnceDuringCache) {
            if (!sharedItemDetails.hasCustomIcon()) {
                localPreviewPanel.setVisibility(View.GONE);
            } else if (sharedItemDetails.hasCustomIconForLocalFile() && sharedItemDetails.fileExistInUploadLocation()) {

                isCustomIconLoadedOnceDuringCache = true;
                localPreviewPanel.setVisibility(View.VISIBLE);
                final File file = sharedItemDetails.getUploadedFile();
                // Applications have no preview panel; the icon loaded from the installed file
                // replaces the extension-based default icon once loading completes.
                if (sharedItemDetails.getItemType() == ItemType.APPLICATION) {
                    localPreviewPanel.setVisibility(View.GONE);
                    new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap, int position) {
                            imgDefaultIcon.setImageBitmap(iconBitmap);
                        }

                        @Override
                        public void onFileIconLoadingError(File selectedFile) {

                        }
                    }).executeOnPreferredExecutor();
                } else {
                    if (sharedItemDetails.itemType == ItemType.MUSIC || FileIconLoader.isSupportedByVideoView(file)) {
                        setUpLocalVideoPlayer(sharedItemDetails, file);
                    } else if (FileIconLoader.isGifFile(file)) {
                        setUpLocalGIfPlayer(sharedItemDetails, file);
                    } else {
                        setUpLocalZoomableImageView(sharedItemDetails, file);
                    }
                }
            } else {
                isCustomIconLoadedOnceDuringCache = true;
                loadCustomIconFromServerAndShow(sharedItemDetails);
            }
        }

        // After a cached first load, the latest details are fetched once. Success clears
        // isLoadedFromCache, hides the overlay and re-enters this method, which then takes the
        // refresh branch. An error leaves the cached data on screen and shows a snackbar.
        if (isLoadedFromCache) {
            getSharedItemDetailsFromUniqueIdTask = ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                @Override
                public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                    isLoadedFromCache = false;
                    hideLoadingOverlayInButtonsPanel();
                    setAsUploadedFromThisDevice(sharedItemDetails);
                }

                @Override
                public void onSharedItemDetailsError(String errorMessage) {
                    hideLoadingOverlayInButtonsPanel();
                    BriteLixGlobals.showLongSnackbar(ViewSharedItemDetailsActivity_Trimmed.this, clMain, "Error getting latest details from server : " + errorMessage, true);
                }
            });
        }

    }

    /**
     * Download counterpart of setAsUploadedFromThisDevice, with the same first-load, preview-once
     * and one-time server refresh sequence. It reads the downloaded file and checks the download
     * location instead of the upload location.
     */
    private void setAsDownloadedToThisDevice(final SharedItemDetails sharedItemDetails) {
        if (selectedSharedItemDetails == null) {
            //on first time loading the content
            selectedSharedItemDetails = sharedItemDetails;
            fileToOpen = sharedItemDetails.getDownloadedFile();
            SharedItemDetails latestDetailsFromCache = ShareItemManager.getSharedItemDetailsFromCache(sharedItemDetails.getUniqueId());

            setSharedItemDetails(sharedItemDetails, latestDetailsFromCache);
            if (fileToOpen.exists()) {
                hideLoadingOverlayInButtonsPanel();
                llOpenFileButton.setVisibility(View.VISIBLE);
            }
        } else {
            setSharedItemDetails(sharedItemDetails, null);
        }

        if (!isCustomIconLoadedOnceDuringCache) {
            if (!sharedItemDetails.hasCustomIcon()) {
                localPreviewPanel.setVisibility(View.GONE);
            } else if (sharedItemDetails.hasCustomIconForLocalFile() && sharedItemDetails.fileExistInDownloadLocation()) {

                isCustomIconLoadedOnceDuringCache = true;
                localPreviewPanel.setVisibility(View.VISIBLE);
                final File file = sharedItemDetails.getDownloadedFile();
                if (sharedItemDetails.getItemType() == ItemType.APPLICATION) {
                    localPreviewPanel.setVisibility(View.GONE);

                    new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap, int position) {
                            imgDefaultIcon.setImageBitmap(iconBitmap);
                        }

                        @Override
                        public void onFileIconLoadingError(File selectedFile) {

                        }
                    }).executeOnPreferredExecutor();
                } else {
                    if (sharedItemDetails.itemType == ItemType.MUSIC || FileIconLoader.isSupportedByVideoView(file)) {
                        setUpLocalVideoPlayer(sharedItemDetails, file);
                    } else if (FileIconLoader.isGifFile(file)) {
                        setUpLocalGIfPlayer(sharedItemDetails, file);
                    } else {
                        setUpLocalZoomableImageView(sharedItemDetails, file);
                    }
                }
            } else {
                isCustomIconLoadedOnceDuringCache = true;
                loadCustomIconFromServerAndShow(sharedItemDetails);
            }
        }
        // Same single refresh as in the upload case; the callback clears the flag before
        // recursing, so the refresh happens once.
        if (isLoadedFromCache) {
            getSharedItemDetailsFromUniqueIdTask = ShareItemManager.getSharedItemDetailsFromUniqueId(getApplicationContext(), selectedSharedItemUniqueId, new ShareItemManager.OnSharedItemDetailsListener() {
                @Override
                public void onSharedItemDetailsReceived(SharedItemDetails sharedItemDetails) {
                    isLoadedFromCache = false;
                    hideLoadingOverlayInButtonsPanel();
                    setAsDownloadedToThisDevice(sharedItemDetails);
                }

                @Override
                public void onSharedItemDetailsError(String errorMessage) {
                    hideLoadingOverlayInButtonsPanel();
                    BriteLixGlobals.showLongSnackbar(ViewSharedItemDetailsActivity_Trimmed.this, clMain, "Error getting latest details from server : " + errorMessage, true);
                }
            });
        }

    }

    /**
     * Shows the owner's upload progress for an item that is not yet complete, always in the normal
     * upload colours with no error line. For example, uploadPercentage 65 gives a bar at 65 and
     * the text "...@ 65%. Click download when ready...".
     */
    private void setUpProgressBarAndStatus(SharedItemDetails sharedItemDetails) {

        progressAndStatusMessagesPanel.setVisibility(View.VISIBLE);

        tvErrorMessage.setVisibility(View.GONE);

        npbHorizontalProgress.setReachedBarColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_normal));
        npbHorizontalProgress.setProgressTextColor(getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));

        npbHorizontalProgress.setProgress(sharedItemDetails.uploadPercentage);

        npbHorizontalProgress.setVisibility(View.VISIBLE);
        tvProgressMessage.setVisibility(View.VISIBLE);
        tvProgressMessage.setText("The owner is still uploading the file @ " + sharedItemDetails.uploadPercentage + "%. Click download when ready to automatically download when the upload finishes.");

    }


    /**
     * The download count is read from the nested shared item details. Applications skip the
     * extension-based icon because their icon comes from the thumbnail path in
     * loadCustomIconFromServerAndShow.
     */
    private void setDownloadItemDetails(final DownloadItem downloadItem) {

        tvDisplayName.setText(downloadItem.getDisplayFileName());
        tvFileSize.setText(downloadItem.getFormattedFileSizeString());
        tvNoOfDownloads.setText(downloadItem.sharedItemDetails.getNoOfDownloads());
        tvTypeDisplayName.setText(downloadItem.getTypeDisplayName());

        if (downloadItem.getItemType() != ItemType.APPLICATION) {
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(downloadItem.getFileExtension(), this));
        }
    }

    private void setUploadItemDetails(final UploadItem uploadItem) {

        tvDisplayName.setText(uploadItem.getDisplayFileName());
        tvFileSize.setText(uploadItem.getFormattedFileSizeString());
        tvTypeDisplayName.setText(uploadItem.getTypeDisplayName());
        // The count is shown as "..." because an upload item carries no download count.
        tvNoOfDownloads.setText("...");
        if (uploadItem.getItemType() != ItemType.APPLICATION) {
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(uploadItem.getFileExtension(), this));
        }
    }

    /**
     * When a cached copy is given, its download count replaces the one in sharedItemDetails; every
     * other field comes from sharedItemDetails.
     */
    private void setSharedItemDetails(final SharedItemDetails sharedItemDetails, @Nullable SharedItemDetails latestDetailsFromCache) {

        tvDisplayName.setText(sharedItemDetails.getDisplayFileName());
        tvFileSize.setText(sharedItemDetails.getFormattedFileSizeString());

        if (latestDetailsFromCache != null) {
            tvNoOfDownloads.setText(latestDetailsFromCache.getNoOfDownloads());
        } else {
            tvNoOfDownloads.setText(sharedItemDetails.getNoOfDownloads());
        }
        tvTypeDisplayName.setText(sharedItemDetails.getTypeDisplayName());

        if (sharedItemDetails.getItemType() != ItemType.APPLICATION) {
            imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.fileExtension, this));
        }
    }

    /**
     * Fetches or reuses a server thumbnail. A SharedItemDetails that has progress thumbnails
     * returns early with no preview shown. Applications get their thumbnail in the default icon
     * slot, taken from the disk cache when present or else loaded through Fresco and then cached.
     * Other types go to the network preview: animated for shared item details, a static zoomable
     * image for upload and download items.
     */
    private void loadCustomIconFromServerAndShow(final BriteLixSharedItem briteLixSharedItem) {

        localPreviewPanel.setVisibility(View.GONE);
        if (briteLixSharedItem instanceof SharedItemDetails) {
            if (((SharedItemDetails) briteLixSharedItem).hasThumbnails()) {

                return;
            }
        }
        if (briteLixSharedItem.getItemType() == ItemType.APPLICATION) {
            Bitmap thumbnail = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(this, briteLixSharedItem);
            if (thumbnail != null) {

                imgDefaultIcon.setImageBitmap(thumbnail);

            } else {

                // The view update goes through runOnUiThread, which runs at once when already on
                // the UI thread. The bitmap is then written to the thumbnail cache, so the next
                // visit takes the cached branch above.
                FileIconLoader.getBitmapUsingFresco(this, briteLixSharedItem.getThumbnailUri(), new FileIconLoader.AsyncImageLoaderListener() {
                    @Override
                    public void onAsyncImageLoadingCompleted(final Bitmap bitmap) {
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
        } else {
            // Only a SharedItemDetails asks for the animated view; setUpNetworkKenBurnsView may
            // still turn the animation off by item type.
            if (briteLixSharedItem instanceof DownloadItem || briteLixSharedItem instanceof UploadItem) {

                setUpNetworkKenBurnsView(briteLixSharedItem, false);

            } else {
                setUpNetworkKenBurnsView(briteLixSharedItem, true);
            }
        }
    }

    /**
     * Stops the dots only when they are running, so it can be called repeatedly, for example once
     * by setAs… and again by stopButtonPanelLoadingAnimation.
     */
    private void hideLoadingOverlayInButtonsPanel() {
        if (buttonPanelLoadingOverlayDotsTextView.isPlaying()) {
            buttonPanelLoadingOverlayDotsTextView.stop();
        }
        buttonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    /**
     * For non-GIF files a GOOD-size bitmap is decoded in the background and put in the zoomable
     * view. A PhotoViewAttacher is created on the first load and update is called on later ones,
     * so the zoom matrix fits the new drawable. The other players are hidden and the play button
     * over the still image is removed.
     */
    private void setUpLocalZoomableImageView(SharedItemDetails sharedItemDetails, File file) {
        if (FileIconLoader.isGifFile(file)) {
            imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);
        } else {
            new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap, int position) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(iconBitmap);
                    if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    } else {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                    }
                }

                @Override
                public void onFileIconLoadingError(File selectedFile) {

                }

            }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();

            imgLocalPreviewCustomIcon.setVisibility(View.GONE);

            frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
            frLocalPreviewPlayerContainer.setVisibility(View.GONE);

            imgLocalZoomablePreviewCustomIcon.setVisibility(View.VISIBLE);

            frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.VISIBLE);
            imgLocalPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * The play button's tag holds the state as the string "Playing" or "Paused". The Animatable is
     * null until Fresco has decoded the animation, so taps before that do nothing.
     */
    private void toggleLocalGifPlayerState() {
        Animatable animatable = sdvLocalPreviewGifPlayer.getController().getAnimatable();
        if (animatable != null) {
            if (imgLocalPreviewGifPlayerViewPlayButton.getTag().toString().equalsIgnoreCase("Playing")) {
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.ic_play);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Paused");
                animatable.stop();
            } else {
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.pause);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
                animatable.start();
            }
        }
    }

    private void setUpLocalGIfPlayer(final SharedItemDetails sharedItemDetails, final File file) {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);


        // Fresco decodes the GIF from the local file URI and starts animating on its own; the
        // "Playing" tag set next matches that, so the first tap pauses.
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(file)).setAutoPlayAnimations(true).build();
        sdvLocalPreviewGifPlayer.setController(controller);
        imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
        imgLocalPreviewGifPlayerViewPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLocalGifPlayerState();
            }
        });
    }

    /**
     * Shows the player container with the play overlay and loads a thumbnail behind it. Tapping
     * the overlay gives the file path to the video view, and the overlay is made unclickable so
     * the path is not set twice. The prepared listener starts playback and shows the controller.
     */
    private void setUpLocalVideoPlayer(final SharedItemDetails sharedItemDetails, final File file) {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);

        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frLocalPreviewPlayerPlayAndPreviewButtonContainer.setClickable(false);
                vidLocalPreviewPlayer.setVideoPath(file.getAbsolutePath());
            }
        });


        vidLocalPreviewPlayer.setBackgroundColor(Color.WHITE);

        vidLocalPreviewPlayer.setVisibility(View.VISIBLE);

        new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(File selectedFile, Bitmap iconBitmap, int position) {
                imgLocalPreviewPlayerThumbnail.setImageBitmap(iconBitmap);
            }

            @Override
            public void onFileIconLoadingError(File selectedFile) {

            }

        }, true).executeOnPreferredExecutor();

        // Registered before the autoplay branch below sets the path, so the listener is in place
        // when preparation completes. The overlay is hidden on prepare except for MUSIC items,
        // where it stays visible.
        vidLocalPreviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!isFinishing()) {
                    if (sharedItemDetails.itemType != ItemType.MUSIC) {
                        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.GONE);
                    }
                    // Playback begins 1000 ms after preparation. isFinishing is checked again
                    // inside the delayed runnable because the activity may close during the wait;
                    // failures are only logged.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                try {
                                    vidLocalPreviewPlayer.start();
                                    mediaController.show();
                                } catch (Exception e) {
                                    log("Error in showing mediaController");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });

        // With autoplay the path is set right away and the overlay is disabled, as if the user had
        // tapped it.
        if (autoPlayOnReady) {
            frLocalPreviewPlayerPlayAndPreviewButtonContainer.setClickable(false);
            vidLocalPreviewPlayer.setVideoPath(file.getAbsolutePath());
        }

    }

    /**
     * Flips between the running Ken Burns animation and the static drawee. Pausing marks the view
     * INVISIBLE so it keeps its layout space while the drawee shows, and resuming hides the drawee
     * and continues the same animation.
     */
    private void toggleNetworkKenBurnsViewState() {
        if (imgNetworkPreviewKenBurnsViewPlayButton.getTag().toString().equalsIgnoreCase("Playing")) {
            imgNetworkPreviewKenBurnsViewPlayButton.setImageResource(R.drawable.ic_play);
            imgNetworkPreviewKenBurnsViewPlayButton.setTag("Paused");
            kbvNetworkPreviewCustomIcon.pause();
            kbvNetworkPreviewCustomIcon.setVisibility(View.INVISIBLE);
            sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
        } else {
            sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
            kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgNetworkPreviewKenBurnsViewPlayButton.setImageResource(R.drawable.pause);
            imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
            kbvNetworkPreviewCustomIcon.resume();
        }
    }


    /**
     * Does nothing when the item has no thumbnail URI. Otherwise it shows the network panel with
     * the static drawee first, uses the cached thumbnail when there is one, and else fetches
     * through the Fresco pipeline.
     */
    private void setUpNetworkKenBurnsView(final BriteLixSharedItem briteLixSharedItem, boolean showAnimation) {
        Uri imageUri = briteLixSharedItem.getThumbnailUri();
        if (imageUri != null) {
            networkPreviewPanel.setVisibility(View.VISIBLE);
            kbvNetworkPreviewCustomIcon.setVisibility(View.GONE);
            // Example: showAnimation true for an IMAGE keeps true; true for a document-like type
            // becomes !true, that is false; showAnimation false stays false in every case.
            final boolean showAnimationFinal;
            // the animation is only kept for images, videos and music
            if (!showAnimation || briteLixSharedItem.getItemType() == ItemType.IMAGE || briteLixSharedItem.getItemType() == ItemType.VIDEO || briteLixSharedItem.getItemType() == ItemType.MUSIC) {
                showAnimationFinal = showAnimation;
            } else {
                showAnimationFinal = !showAnimation;
            }

            sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
            // Each Ken Burns transition lasts 5000 ms with accelerate-decelerate easing.
            final RandomTransitionGenerator generator = new RandomTransitionGenerator(5000, SimpleAnimator.INTERPOLATES.ACCELERATE_DECELERATE_INTERPOLATOR);
            kbvNetworkPreviewCustomIcon.setTransitionGenerator(generator);
            frNetworkPreviewKenBurnsViewPlayButtonContainer.setVisibility(View.VISIBLE);

            // The tag is set only once a bitmap has been placed, so taps before any image arrives
            // are ignored.
            imgNetworkPreviewKenBurnsViewPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imgNetworkPreviewKenBurnsViewPlayButton.getTag() != null) {
                        toggleNetworkKenBurnsViewState();
                    }
                }
            });

            Bitmap thumbnail = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(this, briteLixSharedItem);
            if (thumbnail != null) {

                imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
                // Animated mode puts the thumbnail in the Ken Burns view and hides the drawee.
                // Static mode shows it in the drawee with pinch zoom and hides the play button,
                // since there is nothing to pause.
                if (showAnimationFinal) {
                    kbvNetworkPreviewCustomIcon.setImageBitmap(thumbnail);

                    sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
                    kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
                } else {
                    sdvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);
                    sdvNetworkPreviewCustomIcon.setImageBitmap(thumbnail);
                    imgNetworkPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);

                    // A second setup reuses the existing attacher and only recomputes its matrix
                    // for the new bitmap.
                    if (sdvNetworkPreviewCustomIconPhotoViewAttacher != null) {
                        sdvNetworkPreviewCustomIconPhotoViewAttacher.update();
                    } else {
                        sdvNetworkPreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(sdvNetworkPreviewCustomIcon);
                    }
                }

            } else {

                // This hierarchy gives the drawee a progress bar and a 300 ms fade while the
                // controller set below loads the same request into it.
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                GenericDraweeHierarchy hierarchy = builder.setFadeDuration(300).setProgressBarImage(new ProgressBarDrawable()).build();
                sdvNetworkPreviewCustomIcon.setHierarchy(hierarchy);

                // Progressive rendering lets partial JPEG scans appear while the download
                // continues.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).setProgressiveRenderingEnabled(true).build();
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);
                dataSource.subscribe(new BaseBitmapDataSubscriber() {

                    @Override
                    public void onNewResultImpl(@Nullable Bitmap result) {
                        // On CallerThreadExecutor this callback runs on the pipeline's thread, so
                        // every view change is sent to the UI thread. The pipeline's bitmap is
                        // valid only during this call, so the views get a copy.
                        final Bitmap bitmap = result == null ? null : result.copy(result.getConfig(), false);
                        log("=======Received : " + bitmap);

                        // Nothing happens when the activity is finishing or the copy is null;
                        // otherwise views are updated on the UI thread and the bitmap is cached
                        // from the pipeline thread.
                        if (!isFinishing() && bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgNetworkPreviewKenBurnsViewPlayButton.setTag("Playing");
                                    if (showAnimationFinal) {
                                        kbvNetworkPreviewCustomIcon.setImageBitmap(bitmap);

                                        sdvNetworkPreviewCustomIcon.setVisibility(View.GONE);
                                        kbvNetworkPreviewCustomIcon.setVisibility(View.VISIBLE);

                                    } else {

                                        // In static mode the bitmap and zoom attacher are applied
                                        // 100 ms later, inside isFinishing and exception guards,
                                        // after the play button has been hidden.
                                        imgNetworkPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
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
                                                    } catch (Exception ignored) {

                                                    }
                                                }
                                            }
                                        }, 100);

                                    }
                                }
                            });
                            // Caching here makes the next visit take the cached-thumbnail branch
                            // instead of the network.
                            BriteLixFileSystem.saveSharedItemThumbnailToCache(getApplicationContext(), briteLixSharedItem, bitmap);


                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        // Only logged; the drawee's own controller still shows its failure state.
                        log("=======onFailureImpl : ");
                    }

                }, CallerThreadExecutor.getInstance());

                // The controller makes the drawee render the same request with the progress
                // hierarchy; the old controller is passed in so Fresco can reuse it.
                PipelineDraweeController controller = (PipelineDraweeController)
                        Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(sdvNetworkPreviewCustomIcon.getController()).build();
                sdvNetworkPreviewCustomIcon.setController(controller);

            }


        }
    }

    /**
     * Registers two receivers bound to the given UploadItem. The progress receiver updates only
     * the bar. The sent receiver decides, from two flags in the broadcast, whether the upload has
     * become a live share or is still running, and redraws in the matching mode.
     */
    private void initializeSentBroadcastReceivers(final UploadItem uploadItem) {

        sentProgressBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Broadcasts for other items share this action, so only a matching unique id,
                // compared case-insensitively, updates the bar.
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                int currentUploadProgress = bundle.getInt("com.britelix.PROGRESS");
                log("sentProgressBroadcastReceiver onReceive: " + sharedItemUniqueId + " -- " + currentUploadProgress);


                if (uploadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
                    // getInt yields 0 when the extra is missing. A value of 0 or less keeps the
                    // previous bar value and shows a "---" prefix, while 37 sets the bar to 37 and
                    // clears the prefix.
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
                boolean isSuccessFullyAddedToOnGoingUploadsAndLiveShares = false;
                Bundle bundle = intent.getExtras();
                String uniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                if (uploadItem.uniqueId.equalsIgnoreCase(uniqueId)) {
                    // Both flags must be true for the item to count as added to the ongoing
                    // uploads and the live shares; a missing flag reads as false.
                    if (bundle.getBoolean("com.britelix.SENT_BROADCAST_TAG.ON_GOING_UPLOADS_UPDATED", false) && bundle.getBoolean("com.britelix.SENT_BROADCAST_TAG.LIVE_SHARES_UPDATED", false)) {
                        isSuccessFullyAddedToOnGoingUploadsAndLiveShares = true;
                    }
                    if (isSuccessFullyAddedToOnGoingUploadsAndLiveShares) {

                        viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.UPLOADED_FROM_THIS_DEVICE;
                        // The live-store details are read again and drawn through the
                        // SharedItemDetails overload, whose DOWNLOADED/UPLOADED switch relies on
                        // the mode set just above.
                        SharedItemDetails sharedItemDetails = BriteLixGlobals.getLiveSharedItemDetails(uniqueId, getApplicationContext());

                        initializeUiBasedOnStatus(sharedItemDetails);
                    } else {

                        // The upload is still running, so the ongoing copy is redrawn. If it is no
                        // longer listed, getOnGoingUpload's null makes the screen close.
                        viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.UPLOADING_FROM_THIS_DEVICE;
                        UploadItem onGoingUpload = BriteLixGlobals.getOnGoingUpload(uniqueId);
                        initializeUiBasedOnStatus(onGoingUpload);
                    }
                }

            }
        };
        registerReceiver(sentBroadcastReceiver, new IntentFilter("com.britelix.SENT_BROADCAST_TAG"));


    }

    /**
     * Registers three receivers bound to the given DownloadItem. One tracks download progress, one
     * tracks the owner's upload while the download waits, and one moves the screen to DOWNLOADED
     * or redraws the ongoing download.
     */
    private void initializeDownloadingBroadcastReceivers(final DownloadItem downloadItem) {

        downloadProgressBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                int currentDownloadProgress = bundle.getInt("com.britelix.PROGRESS");

                log("downloadProgressBroadcastReceiver  onReceive: " + sharedItemUniqueId + " -- " + currentDownloadProgress);


                // Same id filter and "---" handling as the upload progress receiver; the status
                // text is reset to the downloading message either way.
                if (downloadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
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
                log("downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver  onReceive: " + uniqueId + " ,, " + progress);
                // The bar takes the broadcast's PROGRESS value; the message text is built from the
                // currentWaitingForDownloadProgress field of the DownloadItem held by this
                // receiver.
                tvProgressMessage.setText("The owner is still uploading the file @ " + downloadItem.currentWaitingForDownloadProgress + "%. Download will start automatically when the upload finishes.");
                npbHorizontalProgress.setProgress(progress);
            }
        };
        registerReceiver(downloadWaitingForOwnerToCompleteUploadProgressBroadcastReceiver, new IntentFilter("com.britelix.WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD_PROGRESS_BROADCAST_TAG"));


        downloadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccessFullyAddedToOnGoingDownloadsAndDownloadedShares = false;
                Bundle bundle = intent.getExtras();
                String sharedItemUniqueId = bundle.getString("com.britelix.UNIQUE_ID");
                if (downloadItem.getUniqueId().equalsIgnoreCase(sharedItemUniqueId)) {
                    // Both flags must be true for the download to count as finished and stored
                    // among downloaded shares; a missing flag reads as false.
                    if (bundle.getBoolean("com.britelix.DOWNLOAD_BROADCAST_TAG.ON_GOING_DOWNLOADS_UPDATED", false) && bundle.getBoolean("com.britelix.DOWNLOAD_BROADCAST_TAG.DOWNLOADED_SHARES_UPDATED", false)) {
                        isSuccessFullyAddedToOnGoingDownloadsAndDownloadedShares = true;
                    }
                    if (isSuccessFullyAddedToOnGoingDownloadsAndDownloadedShares) {
                        viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.DOWNLOADED;
                        SharedItemDetails sharedItemDetails = BriteLixGlobals.getDownloadedSharedItemDetails(sharedItemUniqueId, getApplicationContext());

                        initializeUiBasedOnStatus(sharedItemDetails);
                    } else {

                        // Still downloading: the ongoing copy is looked up by the held item's id,
                        // and a null result closes the screen through initializeUiBasedOnStatus.
                        viewSharedItemDetailsActivityMode = ViewSharedItemDetailsActivityMode.DOWNLOADING;
                        DownloadItem onGoingDownload = DownloaderService.getOnGoingDownload(downloadItem.getUniqueId());
                        initializeUiBasedOnStatus(onGoingDownload);
                    }
                }


            }
        };
        registerReceiver(downloadBroadcastReceiver, new IntentFilter("com.britelix.DOWNLOAD_BROADCAST_TAG"));


    }

    /**
     * Polls the owner's upload status on a Timer thread. Progress rewrites the message and bar.
     * The other three outcomes each stop the timer: availability redraws the screen, and repeated
     * errors or an owner cancellation show a toast and close. All view work is posted with
     * runOnUiThreadV2 because these callbacks run off the UI thread.
     */
    private void initializeCheckForSharedItemUploadingStatusTask(final SharedItemDetails sharedItemDetails) {
        checkUploadingStatusTimer = new Timer();
        CheckForSharedItemUploadingStatusTask checkForSharedItemUploadingStatusTask = new CheckForSharedItemUploadingStatusTask(sharedItemDetails, new CheckForSharedItemUploadingStatusTask.CheckForSharedItemUploadingStatusListener() {
            // Called from inside the timer task, where Timer.cancel lets the running execution
            // finish and schedules no more.
            public void cancelTimerTask() {
                BriteLixGlobals.log("cancelTimerTask In Download Activity ", sharedItemDetails.getDisplayFileName());
                removeCheckUploadingStatusTimer();
            }

            @Override
            public void onSharedItemUploadingDetailsProgress(final SharedItemDetails updatedSharedItemDetails) {
                BriteLixGlobals.log("onSharedItemUploadingDetailsProgress ", updatedSharedItemDetails.getDisplayFileName() + " -- " + updatedSharedItemDetails.uploadPercentage);
                // Only the message and bar change here; the mode and the other panels stay as they
                // were.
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
                // The timer is cancelled before the redraw so no later poll can overwrite the new
                // screen.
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
                // When no live instance exists, runOnUiThreadV2 posts nothing and returns false,
                // so the toast and close are skipped.
                try {
                    runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity_Trimmed.this, "Error Getting Details From Server");
                            closeButtonClicked();
                        }
                    });

                } catch (Exception ignored) {

                }
            }

            @Override
            public void onOwnerCancelledUploading() {
                BriteLixGlobals.log("onOwnerCancelledUploading  DownloadActivity ", "");
                cancelTimerTask();
                try {
                    BriteLixGlobals.log("setAsDownloadFailed : " + selectedSharedItemUniqueId);
                    runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            BriteLixGlobals.showLongToast(ViewSharedItemDetailsActivity_Trimmed.this, "Owner Cancelled Uploading the file");
                            closeButtonClicked();
                        }
                    });

                } catch (Exception ignored) {

                }
            }
        });
        // The first check runs after 100 ms.
        // Timer.schedule throws IllegalArgumentException when the period is zero or negative.
        checkUploadingStatusTimer.schedule(checkForSharedItemUploadingStatusTask, 100, sharedItemDetails.getCheckForUploadingStatusTimerInterval());
    }

    /**
     * Shows the overlay over the button panel with animated dots; it stays until a status method
     * hides it.
     */
    private void startButtonPanelLoadingAnimation() {
        buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        buttonPanelLoadingOverlayDotsTextView.start();
    }

    /**
     * Stops the dots only when they are running, then hides the overlay.
     */
    private void stopButtonPanelLoadingAnimation() {
        if (buttonPanelLoadingOverlayDotsTextView.isPlaying()) {
            buttonPanelLoadingOverlayDotsTextView.stop();
        }
        buttonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    private void showInAnimation() {
    }


    // Posts the runnable to the live instance of this activity, if any; returns whether it was posted.
    public static boolean runOnUiThreadV2(Runnable runnable) {
        boolean posted = false;
        // A finishing activity is skipped, so late timer callbacks never post into a closing
        // screen.
        if (sharedInstance != null && !sharedInstance.isFinishing()) {
            sharedInstance.runOnUiThread(runnable);
            posted = true;
        }
        return posted;
    }

    /**
     * Modes drive which setAs… method draws the screen and which list the view-options button
     * opens.
     */
    public enum ViewSharedItemDetailsActivityMode {
        NEW, DOWNLOADING, DOWNLOADED, UPLOADED_FROM_THIS_DEVICE, UPLOADING_FROM_THIS_DEVICE
    }

    /**
     * Cancels the server refresh through cancelAsyncTask when it has not finished, so its callback
     * does not redraw a closing screen.
     */
    private void closeButtonClicked() {
        if (getSharedItemDetailsFromUniqueIdTask != null && getSharedItemDetailsFromUniqueIdTask.getStatus() != AsyncTask.Status.FINISHED) {
            log("Cancelling getSharedItemDetailsFromUniqueIdTask asyncTask cancelAsyncTask");
            getSharedItemDetailsFromUniqueIdTask.cancelAsyncTask(true);
        }
        finish();
        // Called after finish with both animations 0, so the screen closes with no transition.
        overridePendingTransition(0, 0);
    }


    /**
     * Log lines are tagged with this class's runtime simple name.
     */
    private void log(String data) {
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }


}
