/*
 * Builds one photo page. newInstance packs the photo, title and caption into the arguments and
 * hands over the shared caption state. onCreate restores that state when the platform rebuilt the
 * fragment without it, and onCreateView loads the photo and shows or hides the caption panel.
 * setCaptionVisible keeps the field, the store and the live panel in step, so a later view or a
 * rebuilt page picks up the last choice.
 */
package com.obvotra.warsaw;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the photo pager: the photo, loaded with Glide from the app's assets, and a caption
 * panel with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "caption_visible";

    /**
     * Null on a page that the pager made again from saved state, until onCreate.
     */
    private CaptionStateStore captionStateStore;
    private boolean captionVisible;
    private View captionPanel;

    /**
     * The two fields set here live only on this object; a fragment that the platform rebuilds gets
     * back only its arguments, which is why onCreate checks the store.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, CaptionStateStore captionStateStore) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.captionVisible = captionVisible;
        fragment.captionStateStore = captionStateStore;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (captionStateStore == null) {
            // Made again from saved state: the arguments hold the state the page was first made
            // with, and the store the one last applied.
            captionStateStore = CaptionStateStore.getInstance(getActivity());
            Boolean stored = captionStateStore.getCaptionVisible();
            // Example: a page first made with captions shown and later hidden reads false from the
            // store, not the true held in its arguments.
            captionVisible = stored != null ? stored : getArguments().getBoolean(ARG_CAPTION_VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        ImageView photo = view.findViewById(R.id.photo);
        Glide.with(this).load("file:///android_asset/" + args.getString(ARG_ASSET_PATH)).into(photo);
        // A long press on the photo opens the screen's context menu.
        registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // Uses the field, not the argument, so a change made before the view existed shows here.
        captionPanel.setVisibility(captionVisible ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the panel dropped, setCaptionVisible only records the state while there is no view.
        captionPanel = null;
    }

    /**
     * Shows or hides the caption panel, fading when animate is set. A page without a view shows
     * the state once its view is made.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        captionVisible = visible;
        // A page made with a null store writes nothing shared.
        if (captionStateStore != null) {
            captionStateStore.setCaptionVisible(visible);
        }
        if (captionPanel != null) {
            if (animate) {
                captionPanel.startAnimation(AnimationUtils.loadAnimation(captionPanel.getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
            captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
