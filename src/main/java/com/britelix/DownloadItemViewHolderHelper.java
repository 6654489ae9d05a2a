/*
 * Builds and fills the RecyclerView rows of a download list. newInstance picks a holder subclass
 * for each ItemType and hands it a view that inflateView inflated for that same type. The abstract
 * holder finds its child views and wires the pause, resume and cancel buttons to the adapter's
 * listener while it is constructed. After that, initializeUi, which runs on every bind, resets and
 * redraws the row from one DownloadItem. The subclasses differ only in the icon step after
 * binding: some request a thumbnail asynchronously, and others show an icon chosen from the file
 * extension. Progress updates between binds go straight to the progress bar.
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

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.SimpleDateFormat;

import pl.tajchert.sample.DotsTextView;

public class DownloadItemViewHolderHelper {
    /**
     * The holder class and the layout are both chosen from the same itemType, so a holder always
     * gets the view that inflateView picks for that type. Any enum value not listed here gets a
     * Storage holder, as STORAGE does.
     */
    public static DownloadItemViewHolder newInstance(
            Context context,
            ItemType itemType,
            LayoutInflater inflater,
            ViewGroup parent
            , DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener
                    listener) {
        // IMAGE, MUSIC, VIDEO, APPLICATION and ARCHIVE holders load a custom icon after binding.
        // DOCUMENT, EBOOK and STORAGE holders show the icon chosen from the extension.
        switch (itemType) {
            case IMAGE:
                return new DownloadItemViewHolderImage(context, inflateView(inflater, parent, itemType), itemType, listener);
            case DOCUMENT:
                return new DownloadItemViewHolderDocument(context, inflateView(inflater, parent, itemType), itemType, listener);
            case MUSIC:
                return new DownloadItemViewHolderMusic(context, inflateView(inflater, parent, itemType), itemType, listener);
            case VIDEO:
                return new DownloadItemViewHolderVideo(context, inflateView(inflater, parent, itemType), itemType, listener);
            case APPLICATION:
                return new DownloadItemViewHolderApplication(context, inflateView(inflater, parent, itemType), itemType, listener);
            case ARCHIVE:
                return new DownloadItemViewHolderArchive(context, inflateView(inflater, parent, itemType), itemType, listener);
            case EBOOK:
                return new DownloadItemViewHolderEbook(context, inflateView(inflater, parent, itemType), itemType, listener);
            case STORAGE:
                return new DownloadItemViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
            default:
                return new DownloadItemViewHolderStorage(context, inflateView(inflater, parent, itemType), itemType, listener);
        }
    }

    /**
     * Several types share a layout: VIDEO uses the image layout, MUSIC uses the application
     * layout, and ARCHIVE uses the document layout. attachToRoot is false because RecyclerView
     * adds the row to the parent itself. The parent is still passed so the layout root's size
     * parameters are resolved against it.
     */
    public static View inflateView(LayoutInflater inflater, ViewGroup parent, ItemType itemType) {
        int layoutId;
        switch (itemType) {
            case IMAGE:
                layoutId = R.layout.rv_download_items_list_item_image;
                break;
            case VIDEO:
                layoutId = R.layout.rv_download_items_list_item_image;
                break;
            case APPLICATION:
                layoutId = R.layout.rv_download_items_list_item_application;
                break;
            case ARCHIVE:
                layoutId = R.layout.rv_download_items_list_item_document;
                break;
            case MUSIC:
                layoutId = R.layout.rv_download_items_list_item_application;
                break;
            case DOCUMENT:
            case STORAGE:
            case EBOOK:
            default:
                layoutId = R.layout.rv_download_items_list_item_document;
                break;
        }
        return inflater.inflate(layoutId, parent, false);
    }


    /**
     * The listener receives the holder itself, so it can read downloadItem, the public views and
     * the adapter position from what it is given.
     */
    public static abstract class DownloadItemViewHolder extends RecyclerView.ViewHolder {
        public final ItemType itemType;
        public View rootView;
        protected final Context context;
        public TextView tvFileName;
        public TextView tvTypeDisplayName;
        public ImageView imgCustomIcon;
        public ImageView imgDefaultIcon;
        public TextView tvDownloadStartedAtTime;
        public TextView tvFilePath;
        public TextView tvFileSize;
        public TextView tvDownloadingStatus;
        public TextView tvProgressMessage;
        public TextView tvErrorMessage;
        /**
         * A single formatter is shared by every holder. It writes a two-digit day, a short month
         * name, and 12-hour time with an AM/PM marker.
         */
        public static SimpleDateFormat downloadStartedAtDateFormat = new SimpleDateFormat("dd MMM, hh:mm a");
        public NumberProgressBar npbDownloadingProgress;

        public View llCancelDownloading;
        public View llPauseDownloading;
        public View llResumeDownloading;

        /**
         * This is null until initializeUi first runs. Click handlers and icon callbacks read it
         * when they run, not when they were registered, so they see whichever item is bound at
         * that moment.
         */
        public DownloadItem downloadItem;
        private final DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener;

        public View cardViewLoadingOverlay;
        /**
         * The animated dots inside the loading overlay. showLoadingOverlay starts them and
         * hideLoadingOverlay stops them.
         */
        DotsTextView cardViewLoadingOverlayDotsTextView;

        /**
         * initializeViews and bindEvents run inside this superclass constructor, so any subclass
         * override runs before the subclass's own field initializers. Overrides may rely only on
         * the fields set above. bindEvents needs the views that initializeViews has found, which
         * is why it is called second.
         */
        public DownloadItemViewHolder(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(itemView);
            rootView = itemView;
            this.context = context;
            this.itemType = itemType;
            this.listener = listener;
            initializeViews();
            bindEvents();
        }

        /**
         * Some views are null-checked later: the type name, the file path and both icons. Those
         * may be missing from some layouts. The others, including the progress bar configured
         * below, are used without checks, so they must exist in every layout inflateView chooses.
         */
        protected void initializeViews() {
            tvFileName = (TextView) rootView.findViewById(R.id.tvFileName);
            tvTypeDisplayName = (TextView) rootView.findViewById(R.id.tvTypeDisplayName);
            tvDownloadingStatus = (TextView) rootView.findViewById(R.id.tvDownloadingStatus);
            imgDefaultIcon = (ImageView) rootView.findViewById(R.id.imgDefaultIcon);
            imgCustomIcon = (ImageView) rootView.findViewById(R.id.imgCustomIcon);
            tvDownloadStartedAtTime = (TextView) rootView.findViewById(R.id.tvDownloadStartedAtTime);
            tvFilePath = (TextView) rootView.findViewById(R.id.tvFilePath);
            tvFileSize = (TextView) rootView.findViewById(R.id.tvFileSize);
            tvProgressMessage = (TextView) rootView.findViewById(R.id.tvProgressMessage);
            tvErrorMessage = (TextView) rootView.findViewById(R.id.tvErrorMessage);

            cardViewLoadingOverlay = rootView.findViewById(R.id.cardViewLoadingOverlay);
            cardViewLoadingOverlayDotsTextView = (DotsTextView) rootView.findViewById(R.id.cardViewLoadingOverlayDotsTextView);

            llCancelDownloading = rootView.findViewById(R.id.llCancelDownloading);
            llPauseDownloading = rootView.findViewById(R.id.llPauseDownloading);
            llResumeDownloading = rootView.findViewById(R.id.llResumeDownloading);

            npbDownloadingProgress = (NumberProgressBar) rootView.findViewById(R.id.npbDownloadingProgress);
            npbDownloadingProgress.setMax(100);//Progress is given as a percentage (0-100)
        }

        /**
         * Listeners are attached once per holder, not once per bind, so each tap acts on whatever
         * item the holder shows at the time. The file name tap shows a toast. The three button
         * taps pass this holder to the adapter's listener, which decides what to do.
         */
        protected void bindEvents() {
            tvFileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BriteLixGlobals.showShortToast(context, tvFileName.getText() + " : Clicked -- " + downloadItem);
                }
            });

            llResumeDownloading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResumeDownloadingClicked(DownloadItemViewHolder.this);
                }
            });
            llCancelDownloading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancelDownloadingClicked(DownloadItemViewHolder.this);
                }
            });
            llPauseDownloading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPauseDownloadingClicked(DownloadItemViewHolder.this);
                }
            });

        }

        /**
         * This hook runs last in initializeUi, when downloadItem is already set. The base version
         * only writes a log line.
         */
        protected void bindEventsAfterInitializeUi() {
            BriteLixGlobals.log("bindEventsAfterInitializeUi : " + downloadItem.getFileExtension() + " In Super");
        }

        /**
         * This runs on every bind, including for recycled holders, so each step must overwrite or
         * hide whatever the previous item left behind. downloadItem is assigned first because
         * every later step reads it.
         */
        public void initializeUi(DownloadItem downloadItem) {
            this.downloadItem = downloadItem;
            tvFileName.setText(downloadItem.getDisplayFileName());
            tvFileSize.setText(downloadItem.getFormattedFileSizeString());
            if (tvTypeDisplayName != null) {
                tvTypeDisplayName.setText(getTypeDisplayName());
            }
            setNumberProgressBarUi();

            //reset selected button
            llResumeDownloading.setVisibility(View.GONE);
            llPauseDownloading.setVisibility(View.GONE);

            // Only these three statuses show a button and clear the loading overlay. Any other
            // status keeps both buttons hidden and leaves the overlay as it was. The cancel button
            // is never changed here.
            switch (downloadItem.downloadItemStatus) {
                case DOWNLOADING:
                    hideLoadingOverlay();
                    llResumeDownloading.setVisibility(View.GONE);
                    llPauseDownloading.setVisibility(View.VISIBLE);
                    break;
                case PAUSED:
                case INTERRUPTED:
                    hideLoadingOverlay();
                    llResumeDownloading.setVisibility(View.VISIBLE);
                    llPauseDownloading.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            setTypeDisplayName();
            setFilePath();
            setSentAtTime();

            bindEventsAfterInitializeUi();
        }

        public void setTypeDisplayName() {
            if (tvTypeDisplayName != null) {
                tvTypeDisplayName.setText(getTypeDisplayName());
            }
        }

        /**
         * When there is no start time, the text is cleared, so a recycled row shows no other
         * item's time.
         */
        public void setSentAtTime() {
            // The formatter is applied only to a non-null start time.
            tvDownloadStartedAtTime.setText(downloadItem.downloadStartedAt != null ? downloadStartedAtDateFormat.format(downloadItem.downloadStartedAt) : "");
        }

        public void setFilePath() {
            if (tvFilePath != null) {
                tvFilePath.setText(downloadItem.getFileAbsolutePath(true));
            }
        }

        /**
         * Both messages are hidden and the colours are reset in the default case, so a recycled
         * row never keeps another item's error text or paused colours. For
         * WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD, the value set on the first line is replaced by the
         * owner's upload percentage. For example, with currentWaitingForDownloadProgress at 40,
         * the bar reads 40 and the message says the owner is uploading at 40%.
         */
        private void setNumberProgressBarUi() {
            npbDownloadingProgress.setProgress(downloadItem.getDownloadingProgress());
            tvProgressMessage.setVisibility(View.GONE);
            tvErrorMessage.setVisibility(View.GONE);

            tvDownloadingStatus.setText(downloadItem.downloadItemStatus.getFriendlyName());
            switch (downloadItem.downloadItemStatus) {
                case WAITING_FOR_OWNER_TO_COMPLETE_UPLOAD:
                    tvProgressMessage.setVisibility(View.VISIBLE);
                    tvDownloadingStatus.setTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                    npbDownloadingProgress.setReachedBarColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_normal));
                    npbDownloadingProgress.setProgressTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));

                    //setting progress
                    npbDownloadingProgress.setProgress(downloadItem.currentWaitingForDownloadProgress);
                    //setting message under the progress
                    tvProgressMessage.setText("The owner is still uploading the file @ " + downloadItem.currentWaitingForDownloadProgress + "%. Download will start automatically when the upload finishes.");
                    break;
                // Only the interrupted state shows the error text, and it takes that text from the
                // item's stored failure message.
                case INTERRUPTED:
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(downloadItem.downloadingFailedErrorMessage);
                    tvDownloadingStatus.setTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_interrupted));
                    npbDownloadingProgress.setReachedBarColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_interrupted));
                    npbDownloadingProgress.setProgressTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_interrupted));
                    break;
                case PAUSED:
                    tvDownloadingStatus.setTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_paused));
                    npbDownloadingProgress.setReachedBarColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_paused));
                    npbDownloadingProgress.setProgressTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_paused));
                    break;
                default:
                    tvDownloadingStatus.setTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                    npbDownloadingProgress.setReachedBarColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarReachedColor_normal));
                    npbDownloadingProgress.setProgressTextColor(context.getResources().getColor(R.color.downloadItemViewHolderProgressBarTextColor_normal));
                    break;
            }
        }

        /**
         * Reads from the item, so it must not be called before initializeUi has set downloadItem.
         */
        public String getTypeDisplayName() {
            return downloadItem.getTypeDisplayName();
        }

        /**
         * The loader answers through callbacks, and both are posted to the UI thread before they
         * touch the ImageView, which they leave alone once the holder shows another item.
         */
        public void loadCustomIcon() {
            if (imgCustomIcon != null) {
                // The item is captured when the request is made. The callbacks compare references,
                // so if the holder is rebound to the same DownloadItem instance, the result is
                // still applied.
                final DownloadItem boundDownloadItem = downloadItem;
                FileIconLoader.getBitmapUsingFresco(context, downloadItem.getThumbnailUri(), new FileIconLoader.AsyncImageLoaderListener() {
                    @Override
                    public void onAsyncImageLoadingCompleted(final Bitmap bitmap) {
                        MainActivity.runOnUiThreadV2(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadItem == boundDownloadItem)
                                    imgCustomIcon.setImageBitmap(bitmap);
                            }
                        });

                    }

                    @Override
                    public void onAsyncImageLoadingFailed() {
                        MainActivity.runOnUiThreadV2(new Runnable() {
                            @Override
                            public void run() {
                                // If loading fails, the icon falls back to one chosen from the
                                // file extension.
                                if (downloadItem == boundDownloadItem)
                                    imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(downloadItem.getFileExtension(), context));
                            }
                        });
                    }
                });
            }
        }

        /**
         * The icon is set at once on the calling thread, with no callback and no check of which
         * item is bound.
         */
        public void loadDefaultIcon() {
            if (imgDefaultIcon != null) {
                imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(downloadItem.getFileExtension(), context));
            }
        }

        /**
         * The guards make repeated calls change nothing, so the dot animation is not restarted
         * while it is already running.
         */
        public void showLoadingOverlay() {
            if (cardViewLoadingOverlay.getVisibility() == View.GONE) {
                cardViewLoadingOverlay.setVisibility(View.VISIBLE);
            }
            if (!cardViewLoadingOverlayDotsTextView.isPlaying()) {
                cardViewLoadingOverlayDotsTextView.start();
            }
        }

        /**
         * The dots are stopped before the overlay is hidden. Calling this when the overlay is
         * already hidden and the dots are stopped changes nothing.
         */
        public void hideLoadingOverlay() {
            if (cardViewLoadingOverlayDotsTextView.isPlaying()) {
                cardViewLoadingOverlayDotsTextView.stop();
            }
            if (cardViewLoadingOverlay.getVisibility() == View.VISIBLE) {
                cardViewLoadingOverlay.setVisibility(View.GONE);
            }
        }

        /**
         * Updates only the bar, without rebinding the row. The value is read as a percentage
         * because initializeViews sets the bar's max to 100.
         */
        public void downloadItemProgressChanged(int currentDownloadedPercent) {
            npbDownloadingProgress.setProgress(currentDownloadedPercent);
        }

        /**
         * Also updates only the bar, with the owner's upload percentage. The message text written
         * at bind time is left unchanged.
         */
        public void downloadItemWaitingForOwnerToCompleteUploadProgressChanged(int currentDownloadedPercent) {
            npbDownloadingProgress.setProgress(currentDownloadedPercent);
        }
    }

    /**
     * Uses the image layout and requests a thumbnail after the common binding.
     */
    public static class DownloadItemViewHolderImage extends DownloadItemViewHolder {
        public DownloadItemViewHolderImage(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadCustomIcon();
        }
    }

    /**
     * Uses the application layout and requests a thumbnail after the common binding.
     */
    public static class DownloadItemViewHolderMusic extends DownloadItemViewHolder {
        public DownloadItemViewHolderMusic(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadCustomIcon();
        }
    }

    /**
     * Shares the image layout and requests a thumbnail after the common binding.
     */
    public static class DownloadItemViewHolderVideo extends DownloadItemViewHolder {
        public DownloadItemViewHolderVideo(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadCustomIcon();
        }
    }

    /**
     * Uses the document layout and shows the icon chosen from the extension.
     */
    public static class DownloadItemViewHolderDocument extends DownloadItemViewHolder {
        public DownloadItemViewHolderDocument(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadDefaultIcon();
        }
    }

    /**
     * Uses the document layout but requests a thumbnail, so it relies on loadCustomIcon's null
     * check if that layout has no custom icon view.
     */
    public static class DownloadItemViewHolderArchive extends DownloadItemViewHolder {
        public DownloadItemViewHolderArchive(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadCustomIcon();
        }
    }

    /**
     * Uses the application layout and requests a thumbnail after the common binding.
     */
    public static class DownloadItemViewHolderApplication extends DownloadItemViewHolder {
        public DownloadItemViewHolderApplication(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadCustomIcon();
        }
    }

    /**
     * Uses the document layout and shows the icon chosen from the extension.
     */
    public static class DownloadItemViewHolderEbook extends DownloadItemViewHolder {
        public DownloadItemViewHolderEbook(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadDefaultIcon();
        }
    }

    /**
     * Also serves as the holder for any item type that newInstance does not list.
     */
    public static class DownloadItemViewHolderStorage extends DownloadItemViewHolder {
        public DownloadItemViewHolderStorage(Context context, View itemView, ItemType itemType, DownloadItemsRecyclerAdapter.DownloadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(DownloadItem downloadItem) {
            super.initializeUi(downloadItem);
            loadDefaultIcon();
        }
    }

}
