/*
 * Builds and fills the RecyclerView rows for shared items. newInstance picks a layout through
 * inflateView and a holder subclass for each ItemType, and the base holder's constructor finds the
 * views and wires their clicks to the adapter's listener. On every bind, initializeUi stores the
 * item, fills in the text fields and shows the open button only when the uploaded file exists;
 * each subclass then sets an icon and an open-button label. loadCustomIcon uses a cached thumbnail
 * or starts an async load, and its callbacks check that the holder still shows the same item
 * before drawing.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import pl.tajchert.sample.DotsTextView;

/**
 * Only a namespace for the holder types and the two factory methods; it keeps no state of its own.
 */
public class LiveShareViewHolderHelper {
    /**
     * Holder for STORAGE items and for any ItemType newInstance does not list; it shows the
     * extension icon and labels the open button "Open".
     */
    public static class LiveShareViewHolderStorage extends LiveShareViewHolder {
        public LiveShareViewHolderStorage(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            // Draws the extension icon synchronously; it does nothing when the layout has no
            // imgDefaultIcon.
            loadDefaultIcon();
            setOpenButtonText("Open");
        }
    }

    /**
     * Holder for MUSIC items: a custom thumbnail icon and a "Play" label; inflateView gives it the
     * application layout.
     */
    public static class LiveShareViewHolderMusic extends LiveShareViewHolder {
        public LiveShareViewHolderMusic(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadCustomIcon();
            setOpenButtonText("Play");
        }
    }

    /**
     * The ebook, document and archive holders only draw the extension icon and never set a label.
     * Each holder is built for a single view type, so the label stays as the layout defines it.
     */
    public static class LiveShareViewHolderEbook extends LiveShareViewHolder {
        public LiveShareViewHolderEbook(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadDefaultIcon();
        }
    }

    public static class LiveShareViewHolderDocument extends LiveShareViewHolder {
        public LiveShareViewHolderDocument(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadDefaultIcon();
        }
    }

    public static class LiveShareViewHolderArchive extends LiveShareViewHolder {
        public LiveShareViewHolderArchive(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadDefaultIcon();
        }
    }

    /**
     * Holder for APPLICATION items: a custom icon, the "Install" label, and a file path that is
     * hidden for some locations.
     */
    public static class LiveShareViewHolderApplication extends LiveShareViewHolder {
        public LiveShareViewHolderApplication(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadCustomIcon();
            setOpenButtonText("Install");
        }

        @Override
        public void setFilePath() {
            // A path such as "/data/app/pkg/base.apk" hides the path view. Any other path, for
            // example one under external storage, goes to the base method, which shows
            // getFileAbsolutePath(true) instead.
            if (sharedItemDetails.getFileAbsolutePath(false).startsWith("/data/app")) {
                tvFilePath.setVisibility(View.GONE);
            } else {
                super.setFilePath();
            }
        }
    }

    /**
     * Holder for IMAGE items: a custom thumbnail, plus a play overlay and a "Play" label only for
     * GIFs that exist on disk.
     */
    public static class LiveShareViewHolderImage extends LiveShareViewHolder {
        public LiveShareViewHolderImage(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        /**
         * Assigned by initializeViews, which runs inside the super constructor before this class's
         * field initializers. Giving this field an initializer, even "= null", would overwrite the
         * view found there.
         */
        View imgPlayButtonOverlay;

        @Override
        protected void initializeViews() {
            super.initializeViews();
            imgPlayButtonOverlay = rootView.findViewById(R.id.imgPlayButtonOverlay);
        }

        /**
         * Only delegates to the empty base hook; it is the place for image-specific binding after
         * each bind.
         */
        @Override
        protected void bindEventsAfterInitializeUi() {
            super.bindEventsAfterInitializeUi();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadCustomIcon();

            // Checked before the extension test so the GIF treatment only applies when the file is
            // on disk. Any other image gets the plain button and no overlay, as the holder may have
            // shown a GIF before.
            setOpenButtonText("Open");
            imgPlayButtonOverlay.setVisibility(View.GONE);
            if (fileToOpen != null && fileToOpen.exists()) {

                String fileExtension = sharedItemDetails.getFileExtension();
                // The match ignores case, so "GIF" and "gif" both give "Play" and the overlay.
                // "png" keeps the "Open" label set above.
                if (fileExtension.equalsIgnoreCase("gif")) {
                    setOpenButtonText("Play");
                    imgPlayButtonOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holder for VIDEO items; the play overlay shows unless the local file is missing.
     */
    public static class LiveShareViewHolderVideo extends LiveShareViewHolder {
        /**
         * Holder for VIDEO items, inflated with the video layout, which provides
         * imgPlayButtonOverlay.
         */
        public LiveShareViewHolderVideo(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        /**
         * Set from the super constructor through initializeViews, so it must keep having no
         * initializer of its own.
         */
        View imgPlayButtonOverlay;

        @Override
        protected void initializeViews() {
            super.initializeViews();
            imgPlayButtonOverlay = rootView.findViewById(R.id.imgPlayButtonOverlay);
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadCustomIcon();
            setOpenButtonText("Play");

            // Set on every bind in both directions, so a recycled holder never keeps the overlay
            // from its previous item.
            imgPlayButtonOverlay.setVisibility(fileToOpen == null || !fileToOpen.exists() ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Base of every row holder. Subclasses override initializeViews to find extra views and
     * initializeUi to choose the icon and label, calling super first in both.
     */
    public static abstract class LiveShareViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shared by all holders; the pattern gives day, short month name, and 12-hour time with an
         * AM/PM marker in the default locale.
         */
        public static SimpleDateFormat sentAtDateFormat = new SimpleDateFormat("dd MMM, hh:mm a");

        /**
         * initializeViews must run before bindEvents, because bindEvents attaches listeners to the
         * views it finds. Both are overridable calls made during construction, so subclass
         * overrides run before the subclass's own fields are initialized.
         */
        public LiveShareViewHolder(Context context, View itemView, ItemType itemType, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
            super(itemView);
            this.rootView = itemView;
            this.context = context;
            this.itemType = itemType;
            this.listener = listener;

            initializeViews();
            bindEvents();
        }

        /**
         * The inflated row view; every view lookup in this class starts from it.
         */
        public View rootView;

        protected final Context context;
        public final ItemType itemType;
        private final LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener;

        /**
         * tvTypeDisplayName, tvFilePath and the two icons may be missing from a layout and are
         * null-checked where used. Every layout must contain the other ids, since they are used
         * without checks.
         */
        protected void initializeViews() {
            tvFileName = (TextView) rootView.findViewById(R.id.tvFileName);
            tvFileSize = (TextView) rootView.findViewById(R.id.tvFileSize);
            tvTypeDisplayName = (TextView) rootView.findViewById(R.id.tvTypeDisplayName);
            tvSentAtTime = (TextView) rootView.findViewById(R.id.tvSentAtTime);
            tvFilePath = (TextView) rootView.findViewById(R.id.tvFilePath);

            imgDefaultIcon = (ImageView) rootView.findViewById(R.id.imgDefaultIcon);
            imgCustomIcon = (ImageView) rootView.findViewById(R.id.imgCustomIcon);
            cardViewLoadingOverlay = rootView.findViewById(R.id.cardViewLoadingOverlay);
            cardViewLoadingOverlayDotsTextView = (DotsTextView) rootView.findViewById(R.id.cardViewLoadingOverlayDotsTextView);

            imgShowContextMenu = rootView.findViewById(R.id.imgShowContextMenu);
            llOpenFile = rootView.findViewById(R.id.llOpenFile);
            llDeleteFile = rootView.findViewById(R.id.llDeleteFile);
            llShareViaSocialMedia = rootView.findViewById(R.id.llShareViaSocialMedia);
        }

        /**
         * Every callback passes the holder itself, so the listener reads the item from its
         * sharedItemDetails. A click on the whole row and a click on the menu icon both open the
         * context menu.
         */
        protected void bindEvents() {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContextMenuClicked(LiveShareViewHolder.this);
                }
            });

            imgShowContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContextMenuClicked(LiveShareViewHolder.this);
                }
            });

            llDeleteFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteFileClicked(LiveShareViewHolder.this);
                }
            });
            llOpenFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenFileClicked(LiveShareViewHolder.this);
                }
            });

            llShareViaSocialMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareViaSocialMediaClicked(LiveShareViewHolder.this);
                }
            });

            // Only one icon gets a click listener: the custom icon when the layout has one,
            // otherwise the default icon.
            if (imgCustomIcon != null) {
                imgCustomIcon.setClickable(true);
                imgCustomIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onIconClicked(LiveShareViewHolder.this);
                    }
                });
            } else if (imgDefaultIcon != null) {
                imgDefaultIcon.setClickable(true);
                imgDefaultIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onIconClicked(LiveShareViewHolder.this);
                    }
                });
            }
        }

        /**
         * Hook that runs at the end of every initializeUi, after the item's fields and the open
         * button are set; it is empty here.
         */
        protected void bindEventsAfterInitializeUi() {
        }

        /**
         * Called on every bind; the open button is shown or hidden for each item, because holders
         * are recycled.
         */
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            // Stored first, because setTypeDisplayName, setFilePath, setSentAtTime and the icon
            // loaders all read this field rather than the argument.
            this.sharedItemDetails = sharedItemDetails;

            tvFileName.setText(sharedItemDetails.getDisplayFileName());
            tvFileSize.setText(sharedItemDetails.getFormattedFileSizeString());

            // Subclasses read fileToOpen after super.initializeUi returns, to decide on overlays
            // and labels, and loadCustomIcon uses it to choose its loading path.
            fileToOpen = sharedItemDetails.getUploadedFile();

            setTypeDisplayName();
            setFilePath();

            setSentAtTime();

            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift between items.
            llOpenFile.setVisibility(fileToOpen.exists() ? View.VISIBLE : View.INVISIBLE);

            bindEventsAfterInitializeUi();
        }

        /**
         * The item currently bound; async icon callbacks compare it by identity with the item they
         * captured.
         */
        public SharedItemDetails sharedItemDetails;
        public View cardViewLoadingOverlay;
        DotsTextView cardViewLoadingOverlayDotsTextView;

        public View llOpenFile;
        public View llDeleteFile;
        public View llShareViaSocialMedia;

        public View imgShowContextMenu;

        public ImageView imgDefaultIcon;
        public ImageView imgCustomIcon;

        public TextView tvFileName;
        public TextView tvFileSize;
        public TextView tvTypeDisplayName;
        public TextView tvSentAtTime;
        public TextView tvFilePath;

        public String getTypeDisplayName() {
            return sharedItemDetails.getTypeDisplayName();
        }

        public void setTypeDisplayName() {
            if (tvTypeDisplayName != null) {
                tvTypeDisplayName.setText(getTypeDisplayName());
            }
        }

        public void setSentAtTime() {

            // The time is written only when uploadFinishedAt is non-null.
            if (sharedItemDetails.uploadFinishedAt != null) {
                tvSentAtTime.setText(sentAtDateFormat.format(sharedItemDetails.uploadFinishedAt));
            }
        }

        /**
         * Overridden by the application holder; the argument true selects the path text that is
         * displayed.
         */
        public void setFilePath() {
            if (tvFilePath != null) {

                tvFilePath.setText(sharedItemDetails.getFileAbsolutePath(true));

            }
        }

        /**
         * The local uploaded file of the current item, replaced on every bind.
         */
        public File fileToOpen;

        /**
         * Tries three sources in order: the thumbnail cached for this item, then a FileIconLoader
         * on the local file, then Fresco on the item's thumbnail URI. A loaded bitmap is saved to
         * the item cache, so the next bind of the same item is served by the first step.
         */
        public void loadCustomIcon() {
            if (imgCustomIcon != null) {
                // A late load is cached and shown for the item it was started for only.
                final SharedItemDetails sharedItemDetails = this.sharedItemDetails;

                // On a cache hit, the bitmap is posted to the UI thread and the method returns
                // without starting any load.
                final Bitmap bitmap = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(context, sharedItemDetails);
                if (bitmap != null) {
                    MainActivity.runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            imgCustomIcon.setImageBitmap(bitmap);
                        }
                    });

                    return;
                }

                // Without a cached thumbnail for the local file, the thumbnail URI is loaded through Fresco
                boolean tryUsingFresco = false;
                // Fresco is chosen when fileToOpen is null or no thumbnail is cached for that
                // file; FileIconLoader runs only when the file already has a cached thumbnail.
                if (!(fileToOpen != null && BriteLixFileSystem.doesThumbnailExistInCacheForFile(context, fileToOpen))) {
                    tryUsingFresco = true;

                } else {
                    // Loads asynchronously, so the callback may arrive after the holder has been
                    // rebound to another item; the image is then left to that item.
                    new FileIconLoader(fileToOpen, context, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(File file, final Bitmap bitmap, int position) {
                            if (bitmap != null) {
                                // Saved before the UI post and whether or not the holder still
                                // shows this item, so the work is not lost.
                                BriteLixFileSystem.saveSharedItemThumbnailToCache(context, sharedItemDetails, bitmap);
                                MainActivity.runOnUiThreadV2(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LiveShareViewHolder.this.sharedItemDetails == sharedItemDetails)
                                            imgCustomIcon.setImageBitmap(bitmap);
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFileIconLoadingError(File file) {
                            MainActivity.runOnUiThreadV2(new Runnable() {
                                @Override
                                public void run() {
                                    if (LiveShareViewHolder.this.sharedItemDetails == sharedItemDetails)
                                        imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
                                }
                            });
                        }
                    }).executeOnDefaultExecutor();
                }

                // Same flow as the file loader: cache and draw on success, and draw the extension
                // icon on failure, each only while the holder still shows the captured item.
                if (tryUsingFresco) {
                    FileIconLoader.getBitmapUsingFresco(context, sharedItemDetails.getThumbnailUri(), new FileIconLoader.AsyncImageLoaderListener() {
                        @Override
                        public void onAsyncImageLoadingCompleted(final Bitmap bitmap) {
                            if (bitmap != null) {
                                BriteLixFileSystem.saveSharedItemThumbnailToCache(context, sharedItemDetails, bitmap);
                                MainActivity.runOnUiThreadV2(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LiveShareViewHolder.this.sharedItemDetails == sharedItemDetails)
                                            imgCustomIcon.setImageBitmap(bitmap);
                                    }
                                });

                            }
                        }

                        @Override
                        public void onAsyncImageLoadingFailed() {
                            MainActivity.runOnUiThreadV2(new Runnable() {
                                @Override
                                public void run() {
                                    if (LiveShareViewHolder.this.sharedItemDetails == sharedItemDetails)
                                        imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
                                }
                            });
                        }
                    });
                }
            }
        }

        /**
         * Synchronous, so it needs no same-item check; the icon depends only on the file
         * extension.
         */
        public void loadDefaultIcon() {
            if (imgDefaultIcon != null) {
                imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
            }
        }

        /**
         * Show and hide come in pairs, starting and stopping the dots animation together with the
         * overlay's visibility.
         */
        public void showLoadingOverlay() {
            cardViewLoadingOverlay.setVisibility(View.VISIBLE);
            cardViewLoadingOverlayDotsTextView.start();
        }

        public void hideLoadingOverlay() {
            cardViewLoadingOverlayDotsTextView.stop();
            cardViewLoadingOverlay.setVisibility(View.GONE);
        }

        /**
         * The label is the child of llOpenFile with id cardViewButtonText, so every layout needs
         * that child.
         */
        public void setOpenButtonText(String text) {
            ((TextView) llOpenFile.findViewById(R.id.cardViewButtonText)).setText(text);
        }
    }

    /**
     * Maps a type to a layout. ARCHIVE, DOCUMENT, EBOOK, STORAGE and any unlisted type share the
     * document layout, and MUSIC shares the application layout.
     */
    public static View inflateView(LayoutInflater inflater, ViewGroup parent, ItemType itemType) {
        int resourceId;
        switch (itemType) {
            case APPLICATION:
                resourceId = R.layout.rv_live_shares_list_item_application;
                break;
            case ARCHIVE:
                resourceId = R.layout.rv_live_shares_list_item_document;
                break;
            case DOCUMENT:
                resourceId = R.layout.rv_live_shares_list_item_document;
                break;
            case EBOOK:
                resourceId = R.layout.rv_live_shares_list_item_document;
                break;

            case IMAGE:
                resourceId = R.layout.rv_live_shares_list_item_image;
                break;
            case MUSIC:
                resourceId = R.layout.rv_live_shares_list_item_application;
                break;
            case VIDEO:
                resourceId = R.layout.rv_live_shares_list_item_video;
                break;

            case STORAGE:
                resourceId = R.layout.rv_live_shares_list_item_document;
                break;
            default:
                resourceId = R.layout.rv_live_shares_list_item_document;
        }

        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        return inflater.inflate(resourceId, parent, false);
    }

    /**
     * Inflates the layout for the type and wraps it in the matching holder, whose constructor
     * finds the views and binds the clicks at once.
     */
    public static LiveShareViewHolder newInstance(Context context, ItemType itemType, LayoutInflater inflater, ViewGroup parent, LiveSharesRecyclerAdapter.LiveSharesRecyclerListener listener) {
        LiveShareViewHolder liveShareViewHolder;
        switch (itemType) {
            case APPLICATION:
                liveShareViewHolder = new LiveShareViewHolderApplication(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case ARCHIVE:
                liveShareViewHolder = new LiveShareViewHolderArchive(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case DOCUMENT:
                liveShareViewHolder = new LiveShareViewHolderDocument(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case EBOOK:
                liveShareViewHolder = new LiveShareViewHolderEbook(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;

            case IMAGE:
                liveShareViewHolder = new LiveShareViewHolderImage(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case MUSIC:
                liveShareViewHolder = new LiveShareViewHolderMusic(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case VIDEO:
                liveShareViewHolder = new LiveShareViewHolderVideo(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;

            case STORAGE:
                liveShareViewHolder = new LiveShareViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            // Unlisted types fall back to the storage holder, matching inflateView's fallback to
            // the document layout.
            default:
                liveShareViewHolder = new LiveShareViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
        }

        return liveShareViewHolder;
    }

}
