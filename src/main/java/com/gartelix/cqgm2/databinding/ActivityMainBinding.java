/*
 * Holds the views of the activity_main layout. inflate builds the layout with no parent and looks
 * up the WebView and the splash TextView by id once, so callers reach them as plain fields.
 */
package com.gartelix.cqgm2.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gartelix.cqgm2.R;

/** What view binding generates from res/layout/activity_main.xml. */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final FrameLayout activityMain;
    public final WebView mainWebview;
    public final TextView mainSplashScreenView;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // The layout's root is itself the activity_main view, so both fields hold the same
        // FrameLayout.
        this.activityMain = rootView;
        this.mainWebview = rootView.findViewById(R.id.main_webview);
        this.mainSplashScreenView = rootView.findViewById(R.id.main_splash_screen_view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
