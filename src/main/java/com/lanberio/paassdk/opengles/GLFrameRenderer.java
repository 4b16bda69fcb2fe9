/*
 * Buffers video frames handed in by a producer and draws them on the GLSurfaceView render thread.
 * update(y,u,v,rgba) copies each frame into a VideoBean, queues it on a concurrent queue and calls
 * requestRender. onDrawFrame polls one bean per draw, keeps it as lastVideoFrame, and draws that
 * bean again whenever the queue is empty. The program object, a YUV or RGB variant fixed at
 * construction, gets the bytes through buildTextures. update(w,h) should run before frames arrive,
 * because queued beans take mVideoWidth/mVideoHeight, which start at zero.
 */
package com.lanberio.paassdk.opengles;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {

    /**
     * rgba limit that rgbBytes was last sized for; a new limit allocates a new array.
     */
    private int olddatalength = 0;

    /**
     * Set only by setWidth_Height; update drops every frame while either is below 1.
     */
    private int width;

    private int height;

    /**
     * From DisplayMetrics; update(w,h) rebuilds the program buffers only when both are positive.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    private GLSurfaceView mTargetSurface;
    /**
     * Most recently polled frame, redrawn when no new frame is queued and replayed by
     * renderLastFrame.
     */
    private VideoBean lastVideoFrame;

    private byte[] yBytes;
    private byte[] uBytes;
    private byte[] vBytes;

    private int olddatalengthY = 0;
    private int olddatalengthU = 0;
    private int olddatalengthV = 0;
    private GLProgramBase prog;
    private boolean useRGB;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Handoff between update and onDrawFrame; it is not bounded, but update clears it once it
     * holds more than MAX_STORE_FRAMES.
     */
    private ConcurrentLinkedQueue<VideoBean> byteBuffersQueue;
    private byte[] rgbBytes;
    /**
     * With 21 frames waiting, the next update discards all 21, not just the oldest.
     */
    private final int MAX_STORE_FRAMES = 20;
    public Context context;
    /**
     * Counts update calls, including frames dropped later, since it is incremented before any
     * check; it wraps to 1 at Integer.MAX_VALUE and is zeroed by releaseFinal.
     */
    private int statisticsFPS = 0;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public GLFrameRenderer(GLSurfaceView surface, DisplayMetrics dm) {
        this(surface, dm, false);
    }

    public void setOpenglSupport(OpenglSupport openglSupport) {
        prog.setOpenglSupport(openglSupport);
    }

    /**
     * useRGB cannot change later: it picks the program type and which VideoBean fields update and
     * onDrawFrame use.
     */
    public GLFrameRenderer(GLSurfaceView surface, DisplayMetrics dm, boolean useRGB) {
        this.mTargetSurface = surface;
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        this.useRGB = useRGB;
        byteBuffersQueue = new ConcurrentLinkedQueue<>();
        if (!useRGB) {
            prog = new GLProgram(0);
        } else {
            prog = new GLprogramRGB(0);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs whenever the EGL context is created; it drops queued frames and the last frame,
        // then releases and rebuilds the program for the new context.
        release();
        prog.release();
        prog.buildProgram();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Feeds the last frame back through update and sets the viewport to the new surface size.
        renderLastFrame(width, height);
    }

    /**
     * glViewport needs a current GL context, so this takes effect only on the render thread.
     */
    public void setWidth_Height(int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    public void setStatisticsFPS(int localStatisticsFPS) {
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (useRGB) {
            VideoBean bean = byteBuffersQueue.poll();
            if (bean != null) {
                lastVideoFrame = bean;
            } else {
                bean = lastVideoFrame;
            }
            if (bean != null && bean.rgbBuffer != null) {
                // The same bean may be drawn again, so its buffer is rewound each time before
                // upload.
                bean.rgbBuffer.position(0);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                prog.buildTextures(bean.rgbBuffer, bean.width, bean.height);
                prog.drawFrame();
            }
        } else {
            VideoBean bean = byteBuffersQueue.poll();
            if (bean != null) {
                lastVideoFrame = bean;
            } else {
                bean = lastVideoFrame;
            }

            // Unlike the RGB path, this clears even with no frame, leaving a black surface.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (bean != null && bean.yBuffer != null) {
                prog.buildTextures(bean.yBuffer, bean.uBuffer, bean.vBuffer, bean.width, bean.height);
                prog.drawFrame();
            }
        }
    }

    /**
     * Acts only on a positive, changed size, e.g. 640x480 to 1280x720: program buffers are
     * recreated and queued frames of the old size are discarded.
     */
    public void update(int w, int h) {
        if (w > 0 && h > 0 && (mVideoWidth != w || mVideoHeight != h)) {
            if (mScreenWidth > 0 && mScreenHeight > 0) {
                prog.createBuffers();
            }
            if (w != mVideoWidth || h != mVideoHeight) {
                mVideoWidth = w;
                mVideoHeight = h;
                byteBuffersQueue.clear();
            }
        }
    }

    public void update(final ByteBuffer y, final ByteBuffer u, final ByteBuffer v, ByteBuffer rgba) {
        if (statisticsFPS < Integer.MAX_VALUE) {
            statisticsFPS += 1;
        } else {
            statisticsFPS = 1;
        }

        if (width < 1 || height < 1)
            return;
        // Frames are also dropped until the program reports a successful build.
        if (!prog.initScuuesss()) return;
        if (byteBuffersQueue.size() > MAX_STORE_FRAMES) {
            byteBuffersQueue.clear();
        }


        if (!useRGB) {

            // The arrays are reused while plane sizes stay the same; each queued bean wraps a copy,
            // so frames still waiting to be drawn keep their own bytes.
            if (yBytes == null || olddatalengthY != y.remaining()) {
                olddatalengthY = y.remaining();
                yBytes = new byte[y.remaining()];
            }
            if (uBytes == null || olddatalengthU != u.remaining()) {
                olddatalengthU = u.remaining();
                uBytes = new byte[u.remaining()];
            }
            if (vBytes == null || olddatalengthV != v.remaining()) {
                olddatalengthV = v.remaining();
                vBytes = new byte[v.remaining()];
            }
            // Each get reads exactly the plane's remaining bytes and leaves the source buffer's
            // position at its limit.
            y.get(yBytes);
            u.get(uBytes);
            v.get(vBytes);
            ByteBuffer frameY = ByteBuffer.wrap(yBytes.clone());
            ByteBuffer frameU = ByteBuffer.wrap(uBytes.clone());
            ByteBuffer frameV = ByteBuffer.wrap(vBytes.clone());
            VideoBean videoBean = new VideoBean();
            videoBean.yBuffer = frameY;
            videoBean.uBuffer = frameU;
            videoBean.vBuffer = frameV;
            // Bean size comes from update(w,h), not from plane lengths; GLProgram skips uploading
            // any plane whose length disagrees with it.
            videoBean.height = mVideoHeight;
            videoBean.width = mVideoWidth;
            boolean result = byteBuffersQueue.offer(videoBean);
            if (!result) {
                return;
            }
            mTargetSurface.requestRender();
        } else {
            // RGB frames are dropped while the view is not VISIBLE.
            if (mTargetSurface.getVisibility() != View.VISIBLE) {
                return;
            }


            // get(rgbBytes) needs limit() bytes remaining, so rgba must be at position 0 or get
            // throws BufferUnderflowException.
            if (rgbBytes == null || olddatalength != rgba.limit()) {
                olddatalength = rgba.limit();
                rgbBytes = new byte[olddatalength];
            }
            rgba.get(rgbBytes);
            ByteBuffer buffer = ByteBuffer.wrap(rgbBytes.clone());
            VideoBean videoBean = new VideoBean();
            videoBean.rgbBuffer = buffer;
            videoBean.height = mVideoHeight;
            videoBean.width = mVideoWidth;
            boolean result = byteBuffersQueue.offer(videoBean);
            if (!result) {
                return;
            }
            mTargetSurface.requestRender();
        }
    }

    public int getStatisticsFPS() {
        return statisticsFPS;
    }

    public boolean isInitSuccess() {
        return prog.initScuuesss();
    }

    /**
     * Drops frames only; the program and reusable arrays stay.
     */
    public void release() {
        if (byteBuffersQueue != null) {
            byteBuffersQueue.clear();
        }

        if (lastVideoFrame != null) {
            lastVideoFrame = null;
        }
    }

    /**
     * Also releases the program and zeroes the frame counter.
     */
    public void releaseFinal() {
        if (rgbBytes != null) {
            rgbBytes = null;
        }
        if (lastVideoFrame != null) {
            lastVideoFrame = null;
        }
        if (prog != null) {
            prog.release();
        }
        if (byteBuffersQueue != null) {
            byteBuffersQueue.clear();
        }

        statisticsFPS = 0;

    }

    /**
     * One queued frame: the three planes in YUV mode or rgbBuffer in RGB mode, with the video size
     * at queue time.
     */
    class VideoBean {
        public ByteBuffer yBuffer;
        public ByteBuffer uBuffer;
        public ByteBuffer vBuffer;
        public ByteBuffer rgbBuffer;
        public int width, height;
    }

    /**
     * Resumes the surface and queues the last frame again so a resized surface shows content
     * without waiting for new video.
     */
    private void renderLastFrame(int width, int height) {
        if (lastVideoFrame != null) {
            if (mTargetSurface != null) {
                mTargetSurface.onResume();
            }
            this.update(lastVideoFrame.yBuffer, lastVideoFrame.uBuffer, lastVideoFrame.vBuffer, lastVideoFrame.rgbBuffer);
        }

        GLES20.glViewport(0, 0, width, height);
    }
}
