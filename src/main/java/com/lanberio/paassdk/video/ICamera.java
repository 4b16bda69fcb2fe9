/*
 * Base class for camera backends. It stores the application context, the camera id taken from
 * backfront, the CameraConfig and the engine, while subclasses implement open, close, push and
 * preview. CURRENT_WIDTH and CURRENT_HEIGHT are static, so every instance shares the size last
 * written by DBCamera1.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanberio.paassdk.live.impl.DbyEngineImpl;

public abstract class ICamera {
    protected final static int PREVIEWFPS = 15000;
    public static int CURRENT_WIDTH = 320;
    public static int CURRENT_HEIGHT = 240;
    protected int mCameraId = 0;
    protected Context mContext;
    protected CameraConfig cameraConfig;//摄像头配置
    protected DbyEngineImpl mDbyEngine;

    public ICamera(Context context, int backfront) {
        // Holding the application context means an Activity passed in is not retained.
        this.mContext = context.getApplicationContext();
        // backfront is used directly as the id given to Camera.open.
        this.mCameraId = backfront;
    }

    public abstract int openCamera();

    public abstract int closeCamera();

    public abstract void startPushStream(boolean pushStream);

    public abstract void setPreViewSurface(SurfaceView draw);

    public void setCameraConfig(CameraConfig config) {
        this.cameraConfig = config;
    }

    public void setDbyEngine(DbyEngineImpl dbyEngine) {
        this.mDbyEngine = dbyEngine;
    }

    /**
     * Toggles between ids 1 and 0; any id other than front becomes front. It reopens the camera,
     * ignores openCamera's result, and returns the new id.
     */
    public int changeCamera() {
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        openCamera();
        return mCameraId;
    }
}
