package com.britelix;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProgressThumbnailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgressThumbnailFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";

    public static final String IMAGE_URL = "IMAGE_URL";
    private static final String DURATION = "DURATION";

    public int position = -1;
    /**
     * Stays -1 unless set by newInstance or its arguments; -1 keeps the duration label hidden in
     * loadImageIfNotYetLoaded.
     */
    public int duration = -1;
    public Uri imageUri;
    private View rootView;
    private SimpleDraweeView sdvProgressThumbnail;
    private TextView tvProgressThumbnailDuration;

    /**
     * The position, duration and image URI also go into the arguments bundle, so a fragment
     * recreated by the system from its arguments gets them back in onCreate.
     */
    public static ProgressThumbnailFragment newInstance(int sectionNumber, SharedItemDetails.ProgressThumbnail progressThumbnail) {
        ProgressThumbnailFragment fragment = new ProgressThumbnailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(DURATION, progressThumbnail.durationInSeconds);
        args.putString(IMAGE_URL, progressThumbnail.thumbnailUrl);
        fragment.setArguments(args);
        fragment.position = sectionNumber;
        fragment.duration = progressThumbnail.durationInSeconds;
        fragment.imageUri = Uri.parse(progressThumbnail.thumbnailUrl);
        return fragment;
    }


    public ProgressThumbnailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_SECTION_NUMBER);
            duration = getArguments().getInt(DURATION);
            imageUri = Uri.parse(getArguments().getString(IMAGE_URL));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached and handed back on later calls, so the hierarchy is set up
        // and the first load attempted only once per fragment instance.
        if (rootView != null) {
            return rootView;
        } else {

            rootView = inflater.inflate(R.layout.fragment_progress_thumbnail, container, false);
            initializeVariables(rootView);
            initializeProgressThumbnailDraweeView();
            // Only positions 0 and 1 load on creation; any later page has to call
            // loadImageIfNotYetLoaded itself, for example when it is shown.
            if (position < 2) {
                loadImageIfNotYetLoaded();
            }

            return rootView;
        }
    }

    private boolean isImageLoaded = false;

    /**
     * Returns true only on the call that actually starts the request. It returns false before the
     * view exists, and false for every call after the first successful one.
     */
    public boolean loadImageIfNotYetLoaded() {
        if (sdvProgressThumbnail == null)
            return false;
        else if (isImageLoaded) {
            return false;
        } else {
            // The flag is set before the request is built, so a request that later fails is never
            // retried by this method.
            isImageLoaded = true;

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(this.imageUri)
                    .setProgressiveRenderingEnabled(true)
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(sdvProgressThumbnail.getController())
                    .build();
            sdvProgressThumbnail.setController(controller);
            if (this.duration != -1) {
                tvProgressThumbnailDuration.setText(BriteLixGlobals.getFormattedTimeDurationStringForSeconds(this.duration));
                tvProgressThumbnailDuration.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }

    private void initializeVariables(View rootView) {
        this.rootView = rootView;
        this.sdvProgressThumbnail = (SimpleDraweeView) rootView.findViewById(R.id.sdvProgressThumbnail);
        this.tvProgressThumbnailDuration = (TextView) rootView.findViewById(R.id.tvProgressThumbnailDuration);
    }


    /**
     * Must run after initializeVariables, because it needs sdvProgressThumbnail to be non-null.
     */
    private void initializeProgressThumbnailDraweeView() {

        // Building a hierarchy with a fade-in and a progress bar.
        GenericDraweeHierarchy hierarchy =
                new GenericDraweeHierarchyBuilder(getResources())
                        .setFadeDuration(300)
                        .setProgressBarImage(new ProgressBarDrawable())
                        .build();

        // Assigning hierarchy to the view.
        sdvProgressThumbnail.setHierarchy(hierarchy);
    }

}
