/*
 * Drives a camera through android.hardware.Camera. It shows the preview on a DBCameraSurfaceView
 * and, while pushing is on, passes each NV21 frame to mDbyEngine. The camera opens when the
 * surface is created (surfaceCreated, then openCamera, then startcamera), so setPreViewSurface
 * must come first. cameraConfig must be set before that, because startcamera reads it. A single
 * buffer cycles between the camera and onPreviewFrame.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanberio.paassdk.utils.log.DBYLog;

import java.io.IOException;
import java.util.List;

public class DBCamera1 extends ICamera implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "DBCamera1";
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    private Camera.Parameters parameters;
    private DBCameraSurfaceView cameraSurfaceView;
    /**
     * Holds one NV21 frame at CURRENT_WIDTH by CURRENT_HEIGHT, and is handed back to the camera
     * after each frame.
     */
    private byte[] mBuffer;

    /**
     * When false, frames are still received and recycled but not passed to the engine.
     */
    private boolean ispush = false;

    public DBCamera1(Context context, int backfront) {
        super(context, backfront);
    }

    @Override
    public void setPreViewSurface(SurfaceView draw) {
        // Throws ClassCastException for any SurfaceView that is not a DBCameraSurfaceView.
        this.cameraSurfaceView = (DBCameraSurfaceView) draw;
        surfaceHolder = this.cameraSurfaceView.getHolder();
        // Registering here makes surfaceCreated open the camera.
        surfaceHolder.addCallback(this);
    }

    public int openCamera() {
        // getCameraById releases any camera held before opening the new one.
        camera = getCameraById(mCameraId);
        return startcamera(camera);
    }

    /**
     * Returns -1 with no surface holder, -5 when the camera could not be opened or attaching the
     * preview throws (the camera is then closed), and 0 otherwise.
     */
    private int startcamera(Camera mCamera) {
        if (surfaceHolder == null) {
            return -1;
        }
        if (mCamera == null) {
            return -5;
        }
        try {
            if (mCamera != null) {
                if (parameters == null) {
                    parameters = mCamera.getParameters();
                }
                parameters = mCamera.getParameters();
                // 取支持列表中最后一个帧率范围
                List<int[]> frameRateSizes = parameters.getSupportedPreviewFpsRange();

                // The last supported range is used as both the low and high preview fps.
                int frameLow = frameRateSizes.get(frameRateSizes.size() - 1)[0];
                int frameHigh = frameRateSizes.get(frameRateSizes.size() - 1)[1];
                parameters.setPreviewFpsRange(frameLow, frameHigh);
                // setPreviewSize sets 1280x720 whatever these arguments are; the integer division
                // gives 1 for 640/480.
                setPreviewSize(mCamera, cameraConfig.videosize.width, cameraConfig.videosize.height, cameraConfig.videosize.width / cameraConfig.videosize.height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(parameters);

                // 1280 * 720 * 3 / 2 = 1,382,400 bytes: the full-size Y plane plus a half-size
                // interleaved VU plane.
                mBuffer = new byte[CURRENT_WIDTH * CURRENT_HEIGHT * 3 / 2];

                setCameraOrientation(mCamera);

                surfaceHolder.addCallback(this);
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.addCallbackBuffer(mBuffer);

                // With the with-buffer callback, frames arrive only while a buffer is queued, so
                // onPreviewFrame has to requeue one.
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.startPreview();
            }

        } catch (IOException e) {
            e.printStackTrace();
            DBYLog.e("startcamera has a exception=" + e.getMessage());
            closeCamera();
            return -5;
        }
        return 0;
    }

    /**
     * Maps 90 and 270 to 90 (360 - 270), 180 to 180, and 0 to 0. For example, a computed angle of
     * 270 is set as 90.
     */
    private void setCameraOrientation(Camera mCamera) {
        int rotation = CameraUtils.getDisplayOrientation(mContext, mCameraId);
        if (rotation > 0 && rotation < 180) {
            mCamera.setDisplayOrientation(90);
        } else {
            mCamera.setDisplayOrientation(rotation == 0 ? 0 : 360 - rotation);
        }
    }

    /**
     * Writes the static CURRENT_WIDTH and CURRENT_HEIGHT shared by all ICamera instances, which
     * onPreviewFrame reports as the frame size. It needs parameters to be set already.
     */
    private void setPreviewSize(Camera camera, int width, int height, float aspect) {

        CURRENT_WIDTH = 1280;
        CURRENT_HEIGHT = 720;

        parameters.setPreviewSize(CURRENT_WIDTH, CURRENT_HEIGHT);
        camera.setParameters(parameters);
    }

    @Override
    public int closeCamera() {
        // Callbacks and the display are detached before release; finally releases the camera even
        // if setPreviewDisplay throws.
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewDisplay(null);
                camera.stopPreview();
            } catch (IOException e) {
                e.printStackTrace();
                DBYLog.e("closeCamera has a exception=" + e.getMessage());
            } finally {
                camera.release();
                camera = null;
            }
        }
        return 0;
    }

    @Override
    public void startPushStream(boolean ispush) {
        this.ispush = ispush;
    }

    private Camera getCameraById(int id) {
        if (camera != null) {
            camera.release();
        }
        Camera c = null;
        try {
            // Camera.open throws when the camera is in use or not allowed; c then stays null, and
            // startcamera turns that into -5.
            c = Camera.open(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mBuffer = data;
        // The buffer is requeued before the ispush check, so the preview keeps running when
        // nothing is pushed.
        camera.addCallbackBuffer(mBuffer);
        if (!ispush) {
            return;
        }
        int rotation = CameraUtils.getDisplayOrientation(mContext, mCameraId);
        if (mDbyEngine != null) {
            // Treats id 1 (CAMERA_FACING_FRONT) as the front camera and passes 360 minus its
            // angle, so 90 becomes 270. It also sends the 1280x720 capture size and the configured
            // output size.
            mDbyEngine.recordVideoData(data, data.length, CURRENT_WIDTH, CURRENT_HEIGHT, mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? (rotation == 0 ? 0 : 360 - rotation) : rotation,
                    cameraConfig.videosize.width, cameraConfig.videosize.height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Failures are only logged; the return code of openCamera is discarded.
            openCamera();
        } catch (Exception e) {
            e.printStackTrace();
            DBYLog.e(TAG, "surfaceCreated has exception=" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reapplies the display orientation when the surface changes, for example after a
        // rotation.
        if (cameraSurfaceView != null && camera != null) {
            setCameraOrientation(camera);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
