/*
 * Builds and fills the RecyclerView rows that show file uploads. newInstance picks a holder
 * subclass for each ItemType, and inflateView picks the layout, with several types sharing one
 * layout. Each holder finds its views and wires its buttons once, in the base constructor.
 * initializeUi then binds an UploadItem: it sets the name, size, status colors, progress, buttons,
 * path and start time, and each subclass afterwards loads either a custom icon off the UI thread
 * or a default icon chosen by extension. Button clicks hand the holder itself to the
 * UploadItemsRecyclerListener, and progress or overlay changes can be pushed into a bound holder
 * without rebinding.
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
import com.britelix.UploadItemsRecyclerAdapter.UploadItemsRecyclerListener;

import java.io.File;
import java.text.SimpleDateFormat;

import pl.tajchert.sample.DotsTextView;

public class UploadItemViewHolderHelper {

    /**
     * Each ItemType gets its own holder subclass, though the subclasses differ only in which icon
     * they load after binding. A type without a case of its own falls to the Storage holder, which
     * inflateView also gives the document layout.
     */
    public static UploadItemViewHolderHelper.UploadItemViewHolder newInstance(Context context,
                                                                              ItemType type,
                                                                              LayoutInflater inflater,
                                                                              ViewGroup viewGroup,
                                                                              UploadItemsRecyclerAdapter.UploadItemsRecyclerListener listener) {
        UploadItemViewHolder holder = null;
        switch (type) {
            case DOCUMENT:
                holder = new UploadItemViewHolderDocument(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case IMAGE:
                holder = new UploadItemViewHolderImage(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case VIDEO:
                holder = new UploadItemViewHolderVideo(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case APPLICATION:
                holder = new UploadItemViewHolderApplication(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case MUSIC:
                holder = new UploadItemViewHolderMusic(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case ARCHIVE:
                holder = new UploadItemViewHolderArchive(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case EBOOK:
                holder = new UploadItemViewHolderEbook(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            case STORAGE:
                holder = new UploadItemViewHolderStorage(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
            default:
                holder = new UploadItemViewHolderStorage(context, inflateView(inflater, viewGroup, type), type, listener);
                break;
        }

        return holder;
    }

    /**
     * Only three layouts are used. IMAGE and VIDEO share the image layout, APPLICATION and MUSIC
     * share the application layout, and every other type, default included, gets the document
     * layout. A holder must cope with whichever views its layout carries, which is why some views
     * are null-checked before use.
     */
    public static View inflateView(LayoutInflater inflater, ViewGroup viewGroup, ItemType type) {
        int layoutResourceId;
        switch (type) {
            case DOCUMENT:
                layoutResourceId = R.layout.rv_upload_items_list_item_document;
                break;
            case IMAGE:

                layoutResourceId = R.layout.rv_upload_items_list_item_image;
                break;
            case VIDEO:

                layoutResourceId = R.layout.rv_upload_items_list_item_image;
                break;
            case APPLICATION:

                layoutResourceId = R.layout.rv_upload_items_list_item_application;
                break;
            case MUSIC:

                layoutResourceId = R.layout.rv_upload_items_list_item_application;
                break;
            case ARCHIVE:
                layoutResourceId = R.layout.rv_upload_items_list_item_document;
                break;
            case EBOOK:
                layoutResourceId = R.layout.rv_upload_items_list_item_document;
                break;
            case STORAGE:
                layoutResourceId = R.layout.rv_upload_items_list_item_document;
                break;
            default:
                layoutResourceId = R.layout.rv_upload_items_list_item_document;
                break;
        }

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return inflater.inflate(layoutResourceId, viewGroup, false);
    }


    /**
     * Holds one row's views and the item bound to it. RecyclerView reuses a holder for different
     * items, so every bind must reset each view it may have changed for a previous item.
     */
    public static abstract class UploadItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared by every holder; it formats the day, abbreviated month and 12-hour time with an
         * AM/PM marker.
         */
        public static SimpleDateFormat uploadStartedAtDateFormat = new SimpleDateFormat("dd MMM, hh:mm a");
        protected final Context context;
        public final ItemType itemType;
        /**
         * Null until the first initializeUi and replaced on each bind; click callbacks and
         * icon-loading callbacks read whatever item is bound when they run.
         */
        public UploadItem uploadItem;
        public TextView tvUploadingStatus;
        public TextView tvFileName;
        public TextView tvTypeDisplayName;
        public ImageView imgCustomIcon;
        public ImageView imgDefaultIcon;
        public TextView tvUploadStartedAtTime;
        public TextView tvFilePath;
        public TextView tvFileSize;
        public View llCancelUploading;
        public View llPauseUploading;
        public View llResumeUploading;
        public View llShareViaSocialMedia;
        public TextView tvProgressMessage;
        public TextView tvErrorMessage;
        public View rootView;
        public NumberProgressBar npbUploadingProgress;
        public View cardViewLoadingOverlay;
        DotsTextView cardViewLoadingOverlayDotsTextView;
        private final UploadItemsRecyclerListener listener;

        /**
         * initializeViews and bindEvents run here, inside the base constructor, so an override in
         * a subclass runs before that subclass's own field initializers and must not depend on
         * them.
         */
        public UploadItemViewHolder(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(itemView);
            this.rootView = itemView;
            this.context = context;
            this.itemType = itemType;
            this.listener = listener;

            initializeViews();
            bindEvents();
        }

        /**
         * Views that are null-checked elsewhere (tvTypeDisplayName, tvFilePath, imgCustomIcon,
         * imgDefaultIcon) may be missing from a layout. All the others are used without a check,
         * so every row layout must contain them.
         */
        protected void initializeViews() {
            this.tvFileName = (TextView) rootView.findViewById(R.id.tvFileName);
            this.tvTypeDisplayName = (TextView) rootView.findViewById(R.id.tvTypeDisplayName);
            this.tvUploadingStatus = (TextView) rootView.findViewById(R.id.tvUploadingStatus);
            this.imgDefaultIcon = (ImageView) rootView.findViewById(R.id.imgDefaultIcon);
            this.imgCustomIcon = (ImageView) rootView.findViewById(R.id.imgCustomIcon);
            this.tvUploadStartedAtTime = (TextView) rootView.findViewById(R.id.tvUploadStartedAtTime);
            this.tvFilePath = (TextView) rootView.findViewById(R.id.tvFilePath);
            this.tvFileSize = (TextView) rootView.findViewById(R.id.tvFileSize);
            this.tvProgressMessage = (TextView) rootView.findViewById(R.id.tvProgressMessage);
            this.tvErrorMessage = (TextView) rootView.findViewById(R.id.tvErrorMessage);
            this.cardViewLoadingOverlay = rootView.findViewById(R.id.cardViewLoadingOverlay);
            this.cardViewLoadingOverlayDotsTextView = (DotsTextView) rootView.findViewById(R.id.cardViewLoadingOverlayDotsTextView);
            this.llCancelUploading = rootView.findViewById(R.id.llCancelUploading);
            this.llPauseUploading = rootView.findViewById(R.id.llPauseUploading);
            this.llResumeUploading = rootView.findViewById(R.id.llResumeUploading);
            this.llShareViaSocialMedia = rootView.findViewById(R.id.llShareViaSocialMedia);
            this.npbUploadingProgress = (NumberProgressBar) rootView.findViewById(R.id.npbUploadingProgress);
            // With a maximum of 100, the values from getUploadingProgress and
            // uploadItemProgressChanged are read as percentages.
            this.npbUploadingProgress.setMax(100);

        }

        /**
         * Listeners are attached once per holder, not once per bind. Each one reads the holder's
         * current state when clicked, so it stays correct after the holder is recycled.
         */
        protected void bindEvents() {
            tvFileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows a short toast with the file name and the item's string form;
                    // uploadItem is still null here if the row is clicked before any bind.
                    BriteLixGlobals.showShortToast(context, tvFileName.getText() + " : Clicked -- " + uploadItem);
                }
            });

            llResumeUploading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder itself is passed so the listener can read holder.uploadItem or
                    // its adapter position, as the adapter's removeViewHolder does.
                    listener.onResumeUploadingClicked(UploadItemViewHolder.this);
                }
            });
            llCancelUploading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancelUploadingClicked(UploadItemViewHolder.this);
                }
            });
            llPauseUploading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPauseUploadingClicked(UploadItemViewHolder.this);
                }
            });
            llShareViaSocialMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareViaSocialMediaClicked(UploadItemViewHolder.this);
                }
            });

        }

        /**
         * Hook that runs as the last step of initializeUi, after uploadItem is set; the base
         * version only logs the item's extension.
         */
        protected void bindEventsAfterInitializeUi() {
            BriteLixGlobals.log("bindEventsAfterInitializeUi : " + uploadItem.getFileExtension() + " In Super");

        }

        public void initializeUi(UploadItem uploadItem) {
            // Compared by reference. On the first bind the field is null, so this is true;
            // rebinding the same UploadItem object gives false and keeps that item's overlay.
            boolean isReboundToAnotherItem = this.uploadItem != uploadItem;
            // Must be set before the helpers below, which all read the field rather than the
            // parameter.
            this.uploadItem = uploadItem;
            tvFileName.setText(uploadItem.getDisplayFileName());
            this.tvFileSize.setText(uploadItem.getFormattedFileSizeString());
            if (tvTypeDisplayName != null) {
                this.tvTypeDisplayName.setText(getTypeDisplayName());
            }
            setNumberProgressBarUi();

            // Both buttons are hidden first, so any status not matched below shows neither.
            llResumeUploading.setVisibility(View.GONE);
            llPauseUploading.setVisibility(View.GONE);
            // For example, a PAUSED or INTERRUPTED item hides the overlay and shows only Resume,
            // while an item in UPLOADING_TO_CLOUD_STORAGE_SERVICE hides the overlay and shows only
            // Pause.
            switch (uploadItem.uploadingStatus) {
                case INTERRUPTED:
                case PAUSED:
                    hideLoadingOverlay();
                    llResumeUploading.setVisibility(View.VISIBLE);
                    llPauseUploading.setVisibility(View.GONE);
                    break;
                case UPLOADING_TO_CLOUD_STORAGE_SERVICE:
                    hideLoadingOverlay();
                    llResumeUploading.setVisibility(View.GONE);
                    llPauseUploading.setVisibility(View.VISIBLE);
                    break;
                // Other states leave the loading overlay of this item as it was; a recycled holder
                // drops its previous item's overlay.
                default:
                    if (isReboundToAnotherItem) {
                        hideLoadingOverlay();
                    }
                    break;
            }

            setTypeDisplayName();
            setFilePath();

            setSentAtTime();
            bindEventsAfterInitializeUi();
        }

        /**
         * Can be called on a bound holder to refresh just this field. Like setFilePath and
         * setSentAtTime it needs uploadItem to be set, and it does nothing when the layout has no
         * tvTypeDisplayName.
         */
        public void setTypeDisplayName() {
            if (tvTypeDisplayName != null) {
                this.tvTypeDisplayName.setText(getTypeDisplayName());
            }
        }

        /**
         * With no start time, the text is cleared, so a recycled row shows no other item's time.
         */
        public void setSentAtTime() {
            this.tvUploadStartedAtTime.setText(uploadItem.uploadStartedAt != null ? uploadStartedAtDateFormat.format(uploadItem.uploadStartedAt) : "");
        }

        public void setFilePath() {
            if (tvFilePath != null) {
                this.tvFilePath.setText(uploadItem.getFileAbsolutePath(true));
            }
        }

        /**
         * Resets the status text, colors and progress bar for the current status. Both message
         * views are hidden first, so only an INTERRUPTED item shows tvErrorMessage (with
         * uploadingFailedErrorMessage as its text), and a recycled row never keeps an old error.
         */
        private void setNumberProgressBarUi() {
            this.tvProgressMessage.setVisibility(View.GONE);
            this.tvErrorMessage.setVisibility(View.GONE);
            tvUploadingStatus.setText(uploadItem.uploadingStatus.getFriendlyName());
            // getFriendlyName supplies the text for every status; only the colors vary. The status
            // text, reached bar and progress text share one color set per case: interrupted,
            // paused, or normal for every other status.
            switch (uploadItem.uploadingStatus) {
                case INTERRUPTED:
                    tvUploadingStatus.setTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));
                    tvErrorMessage.setVisibility(View.VISIBLE);

                    this.tvErrorMessage.setText(uploadItem.uploadingFailedErrorMessage);
                    npbUploadingProgress.setReachedBarColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_interrupted));
                    npbUploadingProgress.setProgressTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_interrupted));
                    break;
                case PAUSED:
                    tvUploadingStatus.setTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));
                    npbUploadingProgress.setReachedBarColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_paused));
                    npbUploadingProgress.setProgressTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_paused));
                    break;
                default:
                    tvUploadingStatus.setTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));
                    npbUploadingProgress.setReachedBarColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarReachedColor_normal));
                    npbUploadingProgress.setProgressTextColor(context.getResources().getColor(R.color.uploadItemViewHolderProgressBarTextColor_normal));
                    break;
            }
            // Taken from the item on each bind; between binds, uploadItemProgressChanged moves the
            // bar without touching the colors or status text.
            npbUploadingProgress.setProgress(uploadItem.getUploadingProgress());
        }


        /**
         * Delegates to the bound item, so calling it before the first initializeUi throws a
         * NullPointerException.
         */
        public String getTypeDisplayName() {
            return uploadItem.getTypeDisplayName();
        }

        /**
         * Loads the icon off the UI thread. If the holder is rebound before loading finishes, the
         * callback leaves the row to the item it shows now.
         */
        public void loadCustomIcon() {
            // Does nothing when the row's layout has no imgCustomIcon. Each call starts a new
            // FileIconLoader, so every rebind issues another load.
            if (imgCustomIcon != null) {
                FileIconLoader fileIconLoader = new FileIconLoader(uploadItem.getSelectedFile(), context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(File file, Bitmap bitmap, int position) {
                        if (file.equals(uploadItem.getSelectedFile()))
                            imgCustomIcon.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError(File file) {
                        // On error the icon falls back to the default for the file's extension,
                        // under the same check against the currently bound file.
                        if (file.equals(uploadItem.getSelectedFile()))
                            imgCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, context));
                    }
                });
                fileIconLoader.executeOnDefaultExecutor();
            }
        }

        /**
         * Counterpart of loadCustomIcon that picks a bitmap from the item's file extension
         * directly on the calling thread; it does nothing when the layout has no imgDefaultIcon.
         */
        public void loadDefaultIcon() {
            if (imgDefaultIcon != null) {
                imgDefaultIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(uploadItem.getFileExtension(), context));
            }
        }

        /**
         * Both steps are guarded, so repeated calls neither restart the dots animation nor reset
         * visibility. Only a GONE overlay is made visible; an INVISIBLE one stays as it is.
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
         * Mirror of showLoadingOverlay: it stops the animation first, then hides the overlay, and
         * skips each step that is already done, so it can be called on every bind.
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
         * Updates only the bar; the status text, colors and buttons change on the next
         * initializeUi.
         */
        public void uploadItemProgressChanged(int progress) {
            this.npbUploadingProgress.setProgress(progress);
        }
    }


    /**
     * Archive, application, image, music and video holders load a custom icon after binding, while
     * document, ebook and storage holders set a default icon by extension. This one uses the
     * document layout, so it shows a custom icon only if that layout has imgCustomIcon.
     */
    public static class UploadItemViewHolderArchive extends UploadItemViewHolder {
        public UploadItemViewHolderArchive(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            // Icon loading comes after super.initializeUi because loadCustomIcon reads the
            // uploadItem that the super call sets.
            this.loadCustomIcon();
        }
    }


    public static class UploadItemViewHolderApplication extends UploadItemViewHolder {
        public UploadItemViewHolderApplication(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadCustomIcon();
        }
    }

    public static class UploadItemViewHolderDocument extends UploadItemViewHolder {
        public UploadItemViewHolderDocument(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }


        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            // Runs after super.initializeUi for the same reason: loadDefaultIcon reads the
            // extension of the item just bound.
            this.loadDefaultIcon();
        }
    }

    public static class UploadItemViewHolderEbook extends UploadItemViewHolder {
        public UploadItemViewHolderEbook(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadDefaultIcon();
        }
    }

    public static class UploadItemViewHolderImage extends UploadItemViewHolder {

        public UploadItemViewHolderImage(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadCustomIcon();
        }
    }

    /**
     * Uses the application layout (see inflateView) and, like the application holder, loads a
     * custom icon after binding.
     */
    public static class UploadItemViewHolderMusic extends UploadItemViewHolder {
        public UploadItemViewHolderMusic(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadCustomIcon();
        }
    }

    public static class UploadItemViewHolderStorage extends UploadItemViewHolder {
        public UploadItemViewHolderStorage(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadDefaultIcon();
        }
    }

    /**
     * Shares the image layout with UploadItemViewHolderImage and behaves the same after binding.
     */
    public static class UploadItemViewHolderVideo extends UploadItemViewHolder {
        public UploadItemViewHolderVideo(Context context, View itemView, ItemType itemType, UploadItemsRecyclerListener listener) {
            super(context, itemView, itemType, listener);
        }

        @Override
        protected void initializeViews() {
            super.initializeViews();
        }

        @Override
        public void initializeUi(UploadItem uploadItem) {
            super.initializeUi(uploadItem);
            this.loadCustomIcon();
        }
    }


}
