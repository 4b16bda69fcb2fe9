/*
 * Serves as the SurfaceView that DBCamera1 previews on. Size and aspect updates are posted to the
 * view's thread, passed to RenderUtils, and followed by a layout request. updateVideoSize also
 * fixes the surface buffer to the video size.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.lanberio.paassdk.utils.AspectRatio;
import com.lanberio.paassdk.utils.RenderUtils;

public class DBCameraSurfaceView extends SurfaceView {
    RenderUtils renderUtils;
    private int width;
    private int height;

    public DBCameraSurfaceView(Context context) {
        this(context, null);
    }

    public DBCameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderUtils = new RenderUtils();
    }


    public void updateVideoSize(final int videoWidth, final int videoHeight) {
        if (renderUtils == null) return;
        // post runs the block on the view's thread, so callers on other threads can use it; the
        // arguments are captured as finals.
        post(new Runnable() {
            @Override
            public void run() {
                renderUtils.setVideoSize(videoWidth, videoHeight);
                fixedSize(videoWidth, videoHeight);
                requestLayout();
            }
        });

    }

    /**
     * Unlike updateVideoSize, this does not check renderUtils for null.
     */
    public void setAspectRatio(final AspectRatio aspectRatio) {
        post(new Runnable() {
            @Override
            public void run() {
                renderUtils.setAspectRatio(aspectRatio);
                requestLayout();
            }
        });
    }


    /**
     * Sets the surface buffer to the video size.
     */
    private void fixedSize(int videoWidth, int videoHeight) {
        // If either dimension is 0, the call is skipped and the holder keeps its current size.
        if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
    }
}
