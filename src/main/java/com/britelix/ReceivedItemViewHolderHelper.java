/*
 * Builds and drives the RecyclerView holders for received items. newInstance picks a holder class
 * from the ItemType and inflateView picks its layout; several types share the document or
 * application layout and differ only in how their holder fills it. Each holder finds its child
 * views and wires its click callbacks once, in the base constructor; then on every bind
 * initializeUi copies a SharedItemDetails into the views, and each subclass adds its icon and Open
 * button label. loadCustomIcon fetches thumbnails in the background, posts results back through
 * MainActivity.runOnUiThreadV2, and drops any result that arrives after the holder was rebound.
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

public class ReceivedItemViewHolderHelper {
    /**
     * Each case passes the same ItemType to inflateView, so one value picks both the holder class
     * and the layout. A type with no case falls to the default and gets a storage holder on the
     * document layout. Every holder built here gets the same listener argument.
     */
    public static ReceivedItemViewHolder newInstance(Context context, ItemType itemType, LayoutInflater inflater, ViewGroup parent, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
        ReceivedItemViewHolder viewHolder;
        switch (itemType) {
            case IMAGE:
                viewHolder = new ReceivedItemViewHolderImage(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case VIDEO:
                viewHolder = new ReceivedItemViewHolderVideo(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case MUSIC:
                viewHolder = new ReceivedItemViewHolderMusic(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case ARCHIVE:
                viewHolder = new ReceivedItemViewHolderArchive(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case EBOOK:
                viewHolder = new ReceivedItemViewHolderEbook(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case DOCUMENT:
                viewHolder = new ReceivedItemViewHolderDocument(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case STORAGE:
                viewHolder = new ReceivedItemViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            case APPLICATION:
                viewHolder = new ReceivedItemViewHolderApplication(context, inflateView(inflater, parent, itemType), itemType, listener);
                break;
            default:
                viewHolder = new ReceivedItemViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
        }
        return viewHolder;
    }

    /**
     * MUSIC and APPLICATION share the application layout. ARCHIVE, EBOOK, DOCUMENT, STORAGE and
     * the default all share the document layout. The view is not attached to parent (false),
     * because RecyclerView attaches it itself; parent is still passed so the inflated root gets
     * layout params from it.
     */
    public static View inflateView(LayoutInflater inflater, ViewGroup parent, ItemType itemType) {
        View itemView;
        switch (itemType) {
            case IMAGE:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_image, parent, false);
                break;
            case VIDEO:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_video, parent, false);
                break;
            case MUSIC:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_application, parent, false);
                break;
            case ARCHIVE:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_document, parent, false);
                break;
            case EBOOK:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_document, parent, false);
                break;
            case DOCUMENT:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_document, parent, false);
                break;
            case STORAGE:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_document, parent, false);
                break;
            case APPLICATION:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_application, parent, false);
                break;
            default:
                itemView = inflater.inflate(R.layout.rv_received_items_list_item_document, parent, false);
        }
        return itemView;
    }

    /**
     * Fields cover views that any of the layouts may contain; sharedItemDetails and fileToOpen are
     * replaced on each bind. A view missing from a layout stays null, and only tvTypeDisplayName,
     * tvFilePath, imgCustomIcon and imgDefaultIcon are null-checked before use.
     */
    public static abstract class ReceivedItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * One formatter is shared by all holders. It gives a two-digit day, a short month name,
         * then a 12-hour hour and minute with an AM/PM marker, in the default locale.
         */
        public static SimpleDateFormat receivedAtTimeDateFormat = new SimpleDateFormat("dd MMM, hh:mm a");
        protected final Context context;
        public final ItemType itemType;
        private final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener;
        public View rootView;
        public TextView tvFileName, tvFileSize, tvTypeDisplayName, tvReceivedAtTime, tvFilePath;
        public ImageView imgDefaultIcon, imgCustomIcon;
        public View cardViewLoadingOverlay;
        public View imgShowContextMenu, llOpenFile, llDeleteFile;
        public SharedItemDetails sharedItemDetails;
        public File fileToOpen;

        /**
         * Animated dots on the loading overlay; only showLoadingOverlay and hideLoadingOverlay
         * start and stop them.
         */
        DotsTextView cardViewLoadingOverlayDotsTextView;

        /**
         * initializeViews and bindEvents run inside this base constructor, so a subclass override
         * of initializeViews runs before the subclass's own field initializers. Fields it assigns,
         * such as imgPlayButtonOverlay, must be declared without an initializer, or they would be
         * reset afterwards.
         */
        public ReceivedItemViewHolder(final Context context, final View itemView, final ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
            super(itemView);
            this.rootView = itemView;
            this.context = context;
            this.itemType = itemType;
            this.listener = listener;
            // Views must be found first, since bindEvents sets listeners on them.
            initializeViews();
            bindEvents();
        }

        protected void initializeViews() {
            this.tvFileName = (TextView) this.rootView.findViewById(R.id.tvFileName);
            this.tvFileSize = (TextView) this.rootView.findViewById(R.id.tvFileSize);
            this.tvTypeDisplayName = (TextView) this.rootView.findViewById(R.id.tvTypeDisplayName);
            this.tvReceivedAtTime = (TextView) this.rootView.findViewById(R.id.tvReceivedAtTime);
            this.tvFilePath = (TextView) this.rootView.findViewById(R.id.tvFilePath);

            this.imgDefaultIcon = (ImageView) this.rootView.findViewById(R.id.imgDefaultIcon);
            this.imgCustomIcon = (ImageView) this.rootView.findViewById(R.id.imgCustomIcon);

            this.cardViewLoadingOverlay = this.rootView.findViewById(R.id.cardViewLoadingOverlay);
            this.cardViewLoadingOverlayDotsTextView = (DotsTextView) this.rootView.findViewById(R.id.cardViewLoadingOverlayDotsTextView);
            this.imgShowContextMenu = this.rootView.findViewById(R.id.imgShowContextMenu);
            this.llOpenFile = this.rootView.findViewById(R.id.llOpenFile);
            this.llDeleteFile = this.rootView.findViewById(R.id.llDeleteFile);
        }

        /**
         * Listeners are set once per holder, not once per bind. Each one passes the holder itself,
         * so the listener reads the current sharedItemDetails and fileToOpen at click time.
         * Tapping the whole card and tapping the menu icon both go to onContextMenuClicked.
         */
        protected void bindEvents() {
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onContextMenuClicked(ReceivedItemViewHolder.this);
                }
            });
            this.imgShowContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onContextMenuClicked(ReceivedItemViewHolder.this);
                }
            });
            this.llDeleteFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDeleteFileClicked(ReceivedItemViewHolder.this);
                }
            });
            this.llOpenFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onOpenFileClicked(ReceivedItemViewHolder.this);
                }
            });
            // Only one icon gets the click handler: the custom icon when the layout has it,
            // otherwise the default icon. A layout with neither gets none.
            if (this.imgCustomIcon != null) {
                this.imgCustomIcon.setClickable(true);
                this.imgCustomIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onIconClicked(ReceivedItemViewHolder.this);
                    }
                });
            } else if (this.imgDefaultIcon != null) {
                this.imgDefaultIcon.setClickable(true);
                this.imgDefaultIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onIconClicked(ReceivedItemViewHolder.this);
                    }
                });
            }
        }

        /**
         * Hook run at the end of every initializeUi, after the views hold the new item. It is
         * empty here, and the Image holder's override only calls super.
         */
        protected void bindEventsAfterInitializeUi(){
        }

        /**
         * The file is checked with fileToOpen.exists() without a null check, so getDownloadedFile
         * must not return null here. The Open button is shown or hidden on every bind, because
         * holders are recycled.
         */
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            // Stored first, because setTypeDisplayName, setFilePath, setReceivedAtTime and the
            // subclasses' icon loading all read this field.
            this.sharedItemDetails = sharedItemDetails;

            this.tvFileName.setText(sharedItemDetails.getDisplayFileName());
            this.tvFileSize.setText(sharedItemDetails.getFormattedFileSizeString());
            this.fileToOpen = sharedItemDetails.getDownloadedFile();
            setTypeDisplayName();
            setFilePath();
            setReceivedAtTime();
            this.llOpenFile.setVisibility(this.fileToOpen.exists() ? View.VISIBLE : View.INVISIBLE);
            bindEventsAfterInitializeUi();
        }

        /**
         * Reads the bound item, so initializeUi must have run at least once.
         */
        public String getTypeDisplayName() {
            return this.sharedItemDetails.getTypeDisplayName();
        }

        public void setTypeDisplayName() {
            if (this.tvTypeDisplayName != null) {
                this.tvTypeDisplayName.setText(getTypeDisplayName());
            }
        }

        /**
         * With no finish time, the label is not touched and keeps whatever text it had.
         */
        public void setReceivedAtTime() {
            if (sharedItemDetails.downloadFinishedAt != null) {
                this.tvReceivedAtTime.setText(receivedAtTimeDateFormat.format(sharedItemDetails.downloadFinishedAt));
            }
        }

        /**
         * Skipped when the layout has no path label.
         */
        public void setFilePath() {
            if (tvFilePath != null) {
                this.tvFilePath.setText(sharedItemDetails.getDownloadedFilePath(true));
            }
        }

        /**
         * Tries three sources and uses the first that applies. First is the cached thumbnail for
         * this item. Next, if the local file has a cached thumbnail, FileIconLoader works from the
         * file. Otherwise the item's thumbnail URI is loaded through Fresco. A bitmap from either
         * loader is saved to the item's thumbnail cache, so the next bind of the same item takes
         * the first branch. Does nothing when the layout has no custom icon.
         */
        public void loadCustomIcon() {
            if (this.imgCustomIcon != null) {
                final Bitmap bitmap = BriteLixFileSystem.getThumbnailOfSharedItemDetailsFromCache(context, this.sharedItemDetails);
                // Captured so the callbacks can check that the holder still shows the item this
                // load began for.
                final ReceivedItemViewHolder viewHolder = this;
                // A late load is cached and shown for the item it was started for only.
                final SharedItemDetails sharedItemDetails = this.sharedItemDetails;
                if (bitmap != null) {
                    // Even the cache hit is posted, so the image is set through runOnUiThreadV2 in
                    // every branch.
                    MainActivity.runOnUiThreadV2(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.imgCustomIcon.setImageBitmap(bitmap);
                        }
                    });
                } else {
                    // Assigned in both branches and read once below; true means no file-based
                    // thumbnail is to be used.
                    final boolean usePictureUrl;
                    // A null fileToOpen skips the file check and goes straight to the thumbnail
                    // URI.
                    if (fileToOpen != null && BriteLixFileSystem.doesThumbnailExistInCacheForFile(context, fileToOpen)) {
                        usePictureUrl = false;

                        final FileIconLoader.OnFileIconLoaderListener listener = new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(File file, final Bitmap bitmap, int backgroundColor) {
                                // A null bitmap changes neither the cache nor the view.
                                if (bitmap != null) {
                                    BriteLixFileSystem.saveSharedItemThumbnailToCache(context, sharedItemDetails, bitmap);

                                    // load new bitmap
                                    MainActivity.runOnUiThreadV2(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The callback may arrive after the holder has been
                                            // rebound to a different item; the newer icon stays.
                                            if (viewHolder.sharedItemDetails == sharedItemDetails)
                                                viewHolder.imgCustomIcon.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFileIconLoadingError(File file) {
                                MainActivity.runOnUiThreadV2(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On error the extension's default icon is shown but
                                        // nothing is cached, so a later bind of this item tries
                                        // loading again.
                                        if (viewHolder.sharedItemDetails == sharedItemDetails)
                                            viewHolder.imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
                                    }
                                });
                            }
                        };

                        // The bind returns without waiting; the result reaches the view only
                        // through the runnables posted above.
                        new FileIconLoader(this.fileToOpen, context, listener).executeOnDefaultExecutor();
                    } else {
                        usePictureUrl = true;
                    }

                    if (usePictureUrl) {
                        // load image from the thumbnail uri
                        FileIconLoader.AsyncImageLoaderListener listener = new FileIconLoader.AsyncImageLoaderListener() {
                            @Override
                            public void onAsyncImageLoadingCompleted(final Bitmap bitmap) {
                                if (bitmap != null) {
                                    BriteLixFileSystem.saveSharedItemThumbnailToCache(context, sharedItemDetails, bitmap);

                                    // load new bitmap
                                    MainActivity.runOnUiThreadV2(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (viewHolder.sharedItemDetails == sharedItemDetails)
                                                viewHolder.imgCustomIcon.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAsyncImageLoadingFailed() {
                                MainActivity.runOnUiThreadV2(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (viewHolder.sharedItemDetails == sharedItemDetails)
                                            viewHolder.imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
                                    }
                                });
                            }
                        };
                        // Uses the same caching and rebound checks as the file branch, with the
                        // item's thumbnail URI as the source.
                        FileIconLoader.getBitmapUsingFresco(context, sharedItemDetails.getThumbnailUri(), listener);
                    }
                }
            }
        }

        /**
         * Reads the bound item's extension, so it must run after initializeUi has set
         * sharedItemDetails. It does nothing if the layout has no default icon.
         */
        public void loadDefaultIcon() {
            if (this.imgDefaultIcon != null) {
                this.imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(sharedItemDetails.getFileExtension(), context));
            }
        }

        /**
         * Both overlay views must exist in the layout, since neither is null-checked. The dots
         * start after the overlay is shown, and hideLoadingOverlay stops them before hiding it.
         */
        public void showLoadingOverlay() {
            this.cardViewLoadingOverlay.setVisibility(View.VISIBLE);
            this.cardViewLoadingOverlayDotsTextView.start();
        }

        public void hideLoadingOverlay() {
            this.cardViewLoadingOverlayDotsTextView.stop();
            this.cardViewLoadingOverlay.setVisibility(View.GONE);
        }

        /**
         * Finds the label inside llOpenFile on every call, so each layout's Open button needs a
         * child with id cardViewButtonText.
         */
        public void setOpenButtonText(String text) {
            ((TextView) this.llOpenFile.findViewById(R.id.cardViewButtonText)).setText(text);
        }
    }


    /**
     * Image rows: a custom icon from a thumbnail, plus a play overlay and a Play label for local
     * GIFs.
     */
    public static class ReceivedItemViewHolderImage extends ReceivedItemViewHolder {
        View imgPlayButtonOverlay;

        public ReceivedItemViewHolderImage(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        /**
         * Runs from the base constructor, before this class's constructor body.
         */
        @Override
        protected void initializeViews() {
            super.initializeViews();
            this.imgPlayButtonOverlay = this.rootView.findViewById(R.id.imgPlayButtonOverlay);
        }

        @Override
        protected void bindEventsAfterInitializeUi() {
            super.bindEventsAfterInitializeUi();
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            // Runs after super, since loadCustomIcon reads the sharedItemDetails and fileToOpen
            // that super just set.
            loadCustomIcon();

            // Only an existing local .gif file gets the Play label and overlay. Any other image
            // gets the plain button and no overlay, as a recycled holder may have shown a GIF.
            boolean isPlayableGif = this.fileToOpen != null && this.fileToOpen.exists() && sharedItemDetails.getFileExtension().equalsIgnoreCase("gif");
            // The extension test ignores case, so GIF and gif both give Play. A GIF whose file is
            // missing gets Open.
            setOpenButtonText(isPlayableGif ? "Play" : "Open");
            imgPlayButtonOverlay.setVisibility(isPlayableGif ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Video rows always label the button Play; the overlay depends on whether the file exists.
     */
    public static class ReceivedItemViewHolderVideo extends ReceivedItemViewHolder {
        View imgPlayButtonOverlay;

        public ReceivedItemViewHolderVideo(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
            this.imgPlayButtonOverlay = this.rootView.findViewById(R.id.imgPlayButtonOverlay);
        }

        @Override
        public void initializeUi(SharedItemDetails sharedItemDetails) {
            super.initializeUi(sharedItemDetails);
            loadCustomIcon();
            setOpenButtonText("Play");

            // The overlay is hidden when the file is missing, and shown again when a reused holder
            // gets an item whose file exists.
            imgPlayButtonOverlay.setVisibility(this.fileToOpen != null && this.fileToOpen.exists() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Music rows use the application layout (see inflateView), load their icon through
     * loadCustomIcon, and label the button Play.
     */
    public static class ReceivedItemViewHolderMusic extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderMusic(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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
     * The Archive, Ebook and Document holders differ only in class. Each shows the extension's
     * default icon and never sets the button text, so the label stays as the layout defines it.
     */
    public static class ReceivedItemViewHolderArchive extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderArchive(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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

    public static class ReceivedItemViewHolderEbook extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderEbook(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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

    public static class ReceivedItemViewHolderDocument extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderDocument(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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
     * Also the fallback from newInstance's default case; it sets the Open label itself.
     */
    public static class ReceivedItemViewHolderStorage extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderStorage(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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
            setOpenButtonText("Open");
        }
    }

    /**
     * Labels the button Install and loads its icon through loadCustomIcon, so a cached or loaded
     * thumbnail replaces the icon when one is found.
     */
    public static class ReceivedItemViewHolderApplication extends ReceivedItemViewHolder {

        public ReceivedItemViewHolderApplication(Context context, View itemView, ItemType itemType, final ReceivedItemsRecyclerAdapter.ReceivedItemsRecyclerListener listener) {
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
    }
}
