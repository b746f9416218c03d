package com.mivorio.dev468896.app479696;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the gallery: a photo from the assets, loaded through Glide, with its title over it,
 * and its caption too while captions are visible. The caption state lives in the arguments,
 * so it survives the page being saved and rebuilt.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    AppSettings appSettings;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, AppSettings appSettings) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // appSettings is not kept in the arguments, so a page the system rebuilds has it null.
        fragment.appSettings = appSettings;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View page = inflater.inflate(R.layout.photo_page, container, false);
        ((TextView) page.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) page.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = page.findViewById(R.id.photo_caption_panel);
        // Applies the stored caption state to the freshly inflated views.
        showCaption();

        ImageView imageView = (ImageView) page.findViewById(R.id.photo_image);
        // Tying the load to the activity lets Glide stop it with the activity's lifecycle.
        Glide.with((Activity) getActivity())
                .load("file:///android_asset/" + args.getString(ARG_ASSET_PATH))
                .into(imageView);
        return page;
    }

    /**
     * Shows or hides the title and caption. An unchanged state is applied again only when forced.
     */
    public void setCaptionVisibility(boolean visible, boolean force) {
        Bundle args = getArguments();
        // The state is stored even with no view; onCreateView applies it when the page is built.
        if (visible != args.getBoolean(ARG_CAPTIONS_VISIBLE) || force) {
            args.putBoolean(ARG_CAPTIONS_VISIBLE, visible);
            showCaption();
        }
    }

    private void showCaption() {
        // Null until onCreateView has run.
        if (captionPanel != null) {
            captionPanel.setVisibility(getArguments().getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        }
    }
}
