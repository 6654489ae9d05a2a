/*
 * Takes a file shared into the app through Intent.EXTRA_STREAM, resolves it to an existing local
 * file and shows a confirm panel with its type, an editable display name, its size and a preview
 * chosen by file kind: default icon, video or music player, animated GIF or pinch-zoomable image.
 * On confirm the trimmed name must have at least 3 characters; the file's own extension is put
 * back on, and the item is handed to SelectItemFromFloatingButtonActivity before this activity
 * finishes. Closing the panel clears currentSelectedItem, stops playback and finishes. Background
 * icon loads and the delayed video start check currentSelectedItem for null to tell that the panel
 * was closed meanwhile. View fields are bound once, by initializeConfirmShareDialog, before any
 * preview setup reads them.
 */
package com.britelix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sprylab.android.widget.TextureVideoView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShareFileFromFileManager extends AppCompatActivity {
    EditText etSelectedItemToShareDisplayName;

    TextInputLayout tilSelectedItemToShareDisplayName;

    TextView tvItemTypeName;

    TextView tvFileSize;

    View localPreviewPanel;

    TextureVideoView vidLocalPreviewPlayer;

    ImageView imgLocalPreviewPlayerThumbnail;

    View frLocalPreviewPlayerContainer;

    View frLocalPreviewZoomableImageViewPlayButtonContainer;

    View frLocalPreviewGifPlayerContainer;


    ImageView imgLocalPreviewGifPlayerViewPlayButton;

    View frLocalPreviewPlayerPlayAndPreviewButtonContainer;

    /**
     * Built anew by each video preview setup. hideOnItemSelectedWindow hides it and sets it back
     * to null.
     */
    MediaController mediaController;

    ImageView imgLocalZoomablePreviewCustomIcon;

    //PhotoViewAttacher is used for pinching and zooming the image
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    ImageView imgLocalPreviewCustomIcon;

    ImageView imgLocalPreviewKenBurnsViewPlayButton;

    SimpleDraweeView sdvLocalPreviewGifPlayer;

    View llConfirmShareContainer;

    View btnConfirm;

    View btnBack;

    /**
     * The item shown in the panel. Null means no item or a closed panel, and the asynchronous
     * callbacks test for that before touching the views.
     */
    private SelectedItemInfo currentSelectedItem = null;

    /**
     * Guards initializeConfirmShareDialog so views are looked up and listeners attached only once,
     * even if the panel is shown again.
     */
    boolean isConfirmShareDialogInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_file_from_file_manager);

        // Any exception while resolving the file or building the panel is reported and ends the
        // activity, so a bad share never leaves an empty screen open.
        try {
            currentSelectedItem = createSelectedItemInfoFromIntent();
            log("passSelectedItemInfoToSelectItemFromFloatingButtonActivity : " + currentSelectedItem);

            // Null comes back when there is no stream extra, the path can't be resolved, or the
            // file doesn't exist. With nothing to show, the activity closes at once.
            if (currentSelectedItem == null)
                finish();
            else
                showOnItemSelectedWindow(currentSelectedItem);
        }
        catch (Exception e) {
            ExceptionManager.processCaughtException(this, e, "ShareFileFromFileManager onCreate " +currentSelectedItem);
            finish();

        }
    }

    public void passSelectedItemInfoToSelectItemFromFloatingButtonActivity(SelectedItemInfo selectedItemInfoToShareInWhatsApp) {

        // The expiry is set on currentSelectedItem. The confirm button passes in that same object,
        // so the parameter carries the default expiry too.
        currentSelectedItem.expiryType = SharedItemExpiryType.getDefaultExpiryType();

        Intent showSelectItemToShareDialogIntent = new Intent(getApplicationContext(),SelectItemFromFloatingButtonActivity.class);
        // A new-task flag is needed because the activity is started from the application context
        // rather than from this activity.
        showSelectItemToShareDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The item goes through BriteLixGlobals.setSelectedItem, and whatever that call returns
        // travels as the extra, not the item itself.
        showSelectItemToShareDialogIntent.putExtra("SHARE_FROM_FILE_MANAGER_DIRECTLY_SELECTED_ITEM_KEY", BriteLixGlobals.setSelectedItem(selectedItemInfoToShareInWhatsApp));
        showSelectItemToShareDialogIntent.putExtra("ITEM_TYPE", selectedItemInfoToShareInWhatsApp.selectedItemType.toString());
        showSelectItemToShareDialogIntent.putExtra("CONTINUE_WITH_OPENING_WHATS_APP_CONTACTS_TO_SHARE", true);

        startActivity(showSelectItemToShareDialogIntent);
        // This activity finishes right after handing off, so back navigation does not return to
        // the confirm panel.
        finish();
    }


    /**
     * Each step can fail (no stream, no path, missing file), and any failure falls through to the
     * null at the end.
     */
    private SelectedItemInfo createSelectedItemInfoFromIntent()
    {
        Uri uriFromFileManager = null;
        Intent intentFromFileManager = getIntent();

        uriFromFileManager = intentFromFileManager.getParcelableExtra(Intent.EXTRA_STREAM);

        if(uriFromFileManager != null) {


            String filePath = BriteLixGlobals.getFilePathFromUri(this, uriFromFileManager);

            if(filePath != null) {
                File file = new File(filePath);

                if(file.exists()) {
                    log("createSelectedItemInfoFromIntent filePath : " + filePath);

                    // The item type comes only from the file's extension, not from the MIME type
                    // of the incoming intent.
                    ItemType itemType = ItemType.fromExtension(BriteLixGlobals.getFileExtension(file));
                    return new SelectedItemInfo(file, itemType, getApplicationContext());
                }
            }
        }

        return null;
    }

    public void showOnItemSelectedWindow(SelectedItemInfo selectedItemInfo) {
        // Views are bound lazily on the first show, so every setUp method below can assume the
        // fields are set.
        if(!isConfirmShareDialogInitialized) {
            initializeConfirmShareDialog();
            isConfirmShareDialogInitialized = true;
        }

        // The type is derived again from the file's extension. The label joins that type's
        // friendly name, a slash, and the extension of the display name.
        ItemType selectedItemToShareType = ItemType.fromExtension(BriteLixGlobals.getFileExtension(selectedItemInfo.selectedFile));
        tvItemTypeName.setText(selectedItemToShareType.getFriendlyName() + "/" + BriteLixGlobals.getFileExtension(selectedItemInfo.getDisplayFileName()));
        // Only the bare name is editable. The confirm handler appends the original extension
        // again, so the user can't change it.
        etSelectedItemToShareDisplayName.setText(BriteLixGlobals.getFileNameWithoutExtension(selectedItemInfo.getName()));
        tvFileSize.setText(selectedItemInfo.getFormattedFileSizeString());
        File selectedFile = selectedItemInfo.selectedFile;
        // Preview choice: files with no custom icon get a static default icon. Music, or a file
        // the video view supports, gets the player. GIFs get the animated view, and everything
        // else gets the zoomable image.
        if (!FileIconLoader.hasCustomIconForLocalFile(selectedFile)) {
            setUpLocalImageViewWithoutCustomIcon(selectedFile);
        }
        else {
            // Music is tested on its own so that audio files go to the player even when
            // isSupportedByVideoView rejects them.
            if ((selectedItemInfo.selectedItemType == ItemType.MUSIC) || FileIconLoader.isSupportedByVideoView(selectedFile)) {
                setUpLocalVideoPlayer(selectedItemInfo, selectedFile);
            } else {
                if (FileIconLoader.isGifFile(selectedFile)) {
                    setUpLocalGIfPlayer(selectedFile);
                } else {
                    setUpLocalZoomableImageView(selectedFile);
                }
            }
        }

        llConfirmShareContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Several containers are reached through getParent instead of by id. Their place in the layout
     * is therefore part of this code's contract.
     */
    private void initializeConfirmShareDialog() {
        llConfirmShareContainer = findViewById(R.id.llConfirmShareContainer);

        tvItemTypeName = (TextView) llConfirmShareContainer.findViewById(R.id.tvSelectedItemToShareItemTypeName);

        etSelectedItemToShareDisplayName = (EditText) llConfirmShareContainer.findViewById(R.id.etSelectedItemToShareDisplayName);

        tvFileSize = (TextView) llConfirmShareContainer.findViewById(R.id.tvSelectedItemToShareFileSize);

        // The cast needs the EditText's direct parent to be the TextInputLayout. Any other parent
        // throws ClassCastException here.
        tilSelectedItemToShareDisplayName = (TextInputLayout) etSelectedItemToShareDisplayName.getParent();

        btnConfirm = llConfirmShareContainer.findViewById(R.id.llConfirmShareSelectedItemButton);

        btnBack = llConfirmShareContainer.findViewById(R.id.imgSelectedItemToShareItemBackButton);

        localPreviewPanel = findViewById(R.id.localPreviewPanel);

        imgLocalPreviewPlayerThumbnail = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewPlayerThumbnail);

        frLocalPreviewPlayerPlayAndPreviewButtonContainer = localPreviewPanel.findViewById(R.id.frLocalPreviewPlayerPlayAndPreviewButtonContainer);

        vidLocalPreviewPlayer = (TextureVideoView) localPreviewPanel.findViewById(R.id.vidLocalPreviewPlayer);

        frLocalPreviewPlayerContainer = (View) vidLocalPreviewPlayer.getParent();

        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        imgLocalPreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewCustomIcon);

        imgLocalPreviewKenBurnsViewPlayButton = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewKenBurnsViewPlayButton);

        frLocalPreviewZoomableImageViewPlayButtonContainer = (View) imgLocalZoomablePreviewCustomIcon.getParent();

        //Removing the background of the container one level up
        View bgContainer = (View) frLocalPreviewZoomableImageViewPlayButtonContainer.getParent();
        bgContainer.setBackground(null);

        sdvLocalPreviewGifPlayer = (SimpleDraweeView) localPreviewPanel.findViewById(R.id.sdvLocalPreviewGifPlayer);

        frLocalPreviewGifPlayerContainer = (View) sdvLocalPreviewGifPlayer.getParent();

        imgLocalPreviewGifPlayerViewPlayButton = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalPreviewGifPlayerViewPlayButton);

        // An ACTION_UP that reaches the container closes the panel and finishes the activity.
        // Returning false leaves the event unconsumed for the view's own handling.
        llConfirmShareContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        {

                            hideOnItemSelectedWindow();

                    }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOnItemSelectedWindow();
            }
        });

        // Only afterTextChanged does anything. It gives live feedback, and the confirm button
        // repeats the same check because an error label does not block the click.
        etSelectedItemToShareDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Prefixing with an empty string turns the Editable into a String. Trimming here
                // means that, for example, "  ab " counts as 2 characters and shows the error.
                String newDisplayFileName = "" + etSelectedItemToShareDisplayName.getText();
                if(newDisplayFileName.trim().length() < 3 ) {
                    tilSelectedItemToShareDisplayName.setErrorEnabled(true);
                    tilSelectedItemToShareDisplayName.setError("Display Name must be at least 3 Characters long");
                }
                else
                {
                    tilSelectedItemToShareDisplayName.setErrorEnabled(false);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked again on click, because the watcher only shows an error and
                // does not stop confirming.
                String newDisplayFileName = "" + etSelectedItemToShareDisplayName.getText();
                newDisplayFileName = newDisplayFileName.trim();
                if(newDisplayFileName.length() < 3) {
                    BriteLixGlobals.showShortToast(ShareFileFromFileManager.this, "Display Name must be at least 3 Characters long");
                }
                else {
                    // A typed name "holiday" for a selected "trip.jpg" becomes "holiday", a dot,
                    // then the extension taken from the selected file.
                    currentSelectedItem.setDisplayFileName(newDisplayFileName + "." + BriteLixGlobals.getFileExtension(currentSelectedItem.selectedFile));
                    passSelectedItemInfoToSelectItemFromFloatingButtonActivity(currentSelectedItem);
                }
            }
        });
    }



    /**
     * currentSelectedItem is cleared first so that icon loads still pending and the delayed video
     * start see null and do nothing.
     */
    public void hideOnItemSelectedWindow() {
        currentSelectedItem = null;

        // Player cleanup is wrapped so that a failure there still lets the panel hide and the
        // activity finish below.
        try {
            if(mediaController != null)
            {
                if(mediaController.isShowing())
                    mediaController.hide();
                mediaController = null;
            }

            vidLocalPreviewPlayer.setVisibility(View.GONE);

            // stopPlayback runs only while something is playing. A video that was never started is
            // simply hidden.
            if(vidLocalPreviewPlayer.isPlaying())
                vidLocalPreviewPlayer.stopPlayback();

        } catch (Exception e) {
            log("Error in hideOnItemSelectedWindow " + e.getMessage());
            e.printStackTrace();
        }

        llConfirmShareContainer.setVisibility(View.GONE);
        finish();
    }

    /**
     * The play/pause state lives in the button's tag, "Playing" or "Paused", and the icon shows
     * the action a tap will do next.
     */
    private void toggleLocalGifPlayerState() {
        Animatable imagePreviewAnim = sdvLocalPreviewGifPlayer.getController().getAnimatable();

        // The Animatable stays null until Fresco has decoded an animated image, and tapping before
        // then does nothing.
        if(imagePreviewAnim != null)
        {
            // setUpLocalGIfPlayer sets the tag before it attaches this click handler, so the tag
            // is never null when this runs.
            if(imgLocalPreviewGifPlayerViewPlayButton.getTag().toString().equalsIgnoreCase("Playing"))
            {
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.ic_play);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Paused");
                imagePreviewAnim.stop();
            }
            else
            {
                imgLocalPreviewGifPlayerViewPlayButton.setImageResource(R.drawable.pause);
                imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
                imagePreviewAnim.start();
            }
        }
    }

    private void setUpLocalZoomableImageView(File selectedFile) {
        // The GIF branch only shows the plain icon view. The GIF itself is handled by
        // setUpLocalGIfPlayer when showOnItemSelectedWindow chooses it.
        if(FileIconLoader.isGifFile(selectedFile))
        {
            imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);
        }
        else {
            // The thumbnail loads in the background at GOOD size. The visibility changes after
            // this call apply at once, without waiting for the bitmap.
            new FileIconLoader(selectedFile, ShareFileFromFileManager.this, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(File file, Bitmap icon, int iconPosition) {
                    // The loaded bitmap is kept on the item so it can be shown again if a later
                    // load fails. A panel closed in the meantime has no item, and nothing is shown.
                    if (currentSelectedItem == null)
                        return;
                    currentSelectedItem.icon = icon;
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(icon);
                    // The attacher is created on the first bitmap. Later bitmaps only call
                    // update() so zoom and pan are worked out again for the new drawable.
                    if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null)
                    {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    }
                    else
                    {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                    }
                }

                @Override
                public void onFileIconLoadingError(File file) {
                    if (currentSelectedItem == null)
                        return;
                    // On failure the view shows whatever bitmap the item already holds from an
                    // earlier load, so a failed reload keeps the last good image.
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(currentSelectedItem.icon);
                    if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null)
                    {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    }
                    else
                    {
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                    }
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

    private void setUpLocalImageViewWithoutCustomIcon(File file) {
        // The default icon is computed once and kept on the item, so showing the same item again
        // reuses it.
        if(currentSelectedItem.icon == null)
            currentSelectedItem.icon = FileIconLoader.getDefaultIconFromExtension(file, this);

        imgLocalPreviewCustomIcon.setImageBitmap(currentSelectedItem.icon);
        imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
        imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.VISIBLE);
        imgLocalPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
    }

    private void setUpLocalGIfPlayer(File selectedFile) {
        // The preview panel is made visible here and in the video setup. The static-icon and
        // zoomable setups don't set it themselves.
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);
        // Animations play automatically, which is why the tag below starts as "Playing" and the
        // first tap pauses.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.fromFile(selectedFile))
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
     * Nothing loads until the user taps play. Setting the video URI starts preparation, and
     * onPrepared then starts playback after a one-second delay.
     */
    private void setUpLocalVideoPlayer(final SelectedItemInfo selectedItemInfo, final File selectedFile) {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container is made unclickable first, so repeated taps can't call setVideoURI
                // again on a video already preparing.
                frLocalPreviewPlayerPlayAndPreviewButtonContainer.setClickable(false);
                vidLocalPreviewPlayer.setVideoURI(Uri.fromFile(selectedFile));
            }
        });
        vidLocalPreviewPlayer.setBackgroundColor(Color.WHITE);
        vidLocalPreviewPlayer.setVisibility(View.VISIBLE);
        mediaController = new MediaController(this);
        mediaController.setForegroundGravity(Gravity.CENTER);
        vidLocalPreviewPlayer.setMediaController(mediaController);
        mediaController.setMediaPlayer(vidLocalPreviewPlayer);
        // The controller anchors to the player's container, which is the same view the fields call
        // frLocalPreviewPlayerContainer.
        mediaController.setAnchorView((View) vidLocalPreviewPlayer.getParent());
        // A default icon shows at once. It is replaced if the background load succeeds while the
        // panel is still open, and it stays if the load fails.
        imgLocalPreviewPlayerThumbnail.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(selectedFile, this));

        new FileIconLoader(selectedFile, ShareFileFromFileManager.this, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(File file, Bitmap icon, int iconPosition) {
                if(currentSelectedItem != null) {
                    imgLocalPreviewPlayerThumbnail.setImageBitmap(icon);
                    currentSelectedItem.icon = icon;
                }
            }

            @Override
            public void onFileIconLoadingError(File file) {

            }
        }, true).executeOnPreferredExecutor();

        vidLocalPreviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepare that finishes after the activity started finishing is ignored.
                if(!isFinishing()) {
                    log("setOnClickListener setOnPreparedListener : " + selectedFile.getAbsolutePath());

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again after the delay, because during that second the panel
                            // may have been closed and currentSelectedItem cleared.
                            if(!isFinishing() && (currentSelectedItem != null)) {
                                try {
                                    // The play overlay is hidden only for video. For music it
                                    // stays visible over the player.
                                    if (selectedItemInfo.selectedItemType != ItemType.MUSIC)
                                        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.GONE);
                                    vidLocalPreviewPlayer.start();
                                    // A timeout of 0 keeps the controller on screen until hide()
                                    // is called, which hideOnItemSelectedWindow does.
                                    mediaController.show(0);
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


    }


    /**
     * Log lines are tagged with this class's simple name.
     */
    private void log(String log) {
        BriteLixGlobals.log(getClass().getSimpleName(), log);
    }
}
