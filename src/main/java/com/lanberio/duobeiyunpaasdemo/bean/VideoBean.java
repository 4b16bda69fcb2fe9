package com.lanberio.duobeiyunpaasdemo.bean;

import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * One remote user's video: its surface, spinner, mic icon and display state.
 */
public class VideoBean {
    public String username;
    public SurfaceView surfaceView;
    /**
     * True while shown in the main container rather than the thumbnail strip.
     */
    public boolean isBig;
    /**
     * True while the user's video is on.
     */
    public boolean hasMount;
    public ProgressBar load;
    public ImageView micView;
    public boolean micOpen;

    public VideoBean(String username, SurfaceView surfaceView, boolean isBig, boolean hasMount,
                     ProgressBar load, ImageView micView, boolean micOpen) {
        this.username = username;
        this.surfaceView = surfaceView;
        this.isBig = isBig;
        this.hasMount = hasMount;
        this.load = load;
        this.micView = micView;
        this.micOpen = micOpen;
    }
}
