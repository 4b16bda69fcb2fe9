/*
 * GLSurfaceView that shows video through a GLFrameRenderer in YUV mode and sizes itself with
 * RenderUtils. setAspectRatio and updateVideoSize post their changes to the UI thread and then
 * call requestLayout, so onMeasure picks them up. RenderInfo carries a per-stream handle, uid and
 * role.
 */
package com.lanberio.paassdk.opengles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.lanberio.paassdk.utils.AspectRatio;
import com.lanberio.paassdk.utils.RenderUtils;

public class GLFrameSurfaceView extends GLSurfaceView {
    private GLFrameRenderer mRender = null;
    private RenderInfo renderInfo = null;
    /**
     * Last video size posted; repeated calls with the same size return early.
     */
    private int width;
    private int height;
    RenderUtils renderUtils = new RenderUtils();

    public GLFrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLFrameSurfaceView(Context context) {
        this(context, null);
    }

    private void init() {
        // GLSurfaceView requires the client version to be set before setRenderer; the preserve
        // flag keeps the GL context across pause where the device allows it.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        GLFrameRenderer renderer = new GLFrameRenderer(this, getResources().getDisplayMetrics());
        setOpenGLRender(renderer);

    }


    public GLFrameRenderer getOpenGLRender() {
        return mRender;
    }

    /**
     * GLSurfaceView.setRenderer can be called only once per view, and init already calls it, so
     * another call throws IllegalStateException.
     */
    public void setOpenGLRender(GLFrameRenderer render) {
        super.setRenderer(render);
        mRender = render;
    }

    public RenderInfo getRenderInfo() {
        return renderInfo;
    }

    public void setRenderInfo(RenderInfo renderInfo) {
        this.renderInfo = renderInfo;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        renderUtils.doMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size super.onMeasure computed with the one RenderUtils derives.
        setMeasuredDimension(renderUtils.getMeasureWidth(), renderUtils.getMeasureHeight());
    }

    public void setAspectRatio(final AspectRatio aspectRatio) {
        post(new Runnable() {
            @Override
            public void run() {
                renderUtils.setAspectRatio(aspectRatio);
                requestLayout();
            }
        });
    }

    public void updateVideoSize(final int videoWidth, final int videoHeight) {
        if (width == videoWidth && height == videoHeight) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                width = videoWidth;
                height = videoHeight;
                renderUtils.setVideoSize(videoWidth, videoHeight);
                fixedSize(videoWidth, videoHeight);
                requestLayout();
            }
        });
    }

    public void setDisplayOrientation(int orientation) {
        // Applied at the next measure; no layout is requested here.
        renderUtils.setVideoRotation(orientation);
    }

    private void fixedSize(int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // Makes the surface buffer match the video resolution, which is then scaled to the view; a
        // zero dimension skips it.
        getHolder().setFixedSize(videoWidth, videoHeight);
    }

    public static class RenderInfo {

        public int renderHandle;
        public String uid;
        /**
         * -1 means not yet set.
         */
        public int width = -1;
        public int height = -1;
        public int roleType;

        public RenderInfo(int renderHandle, String uid, int roleType) {
            this.renderHandle = renderHandle;
            this.uid = uid;
            this.roleType = roleType;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
