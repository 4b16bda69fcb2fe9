/*
 * Provides an ICamera subclass whose open, close, push and preview methods do nothing (open and
 * close return 0). It also has static Camera2 helpers that check whether a camera reports only
 * legacy hardware support.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.SurfaceView;

public class DBCamera2 extends ICamera {
    public DBCamera2(Context context, int backfront) {
        super(context, backfront);
    }

    @Override
    public int openCamera() {
        return 0;
    }

    @Override
    public int closeCamera() {
        return 0;
    }

    @Override
    public void startPushStream(boolean pushStream) {

    }

    @Override
    public void setPreViewSurface(SurfaceView draw) {

    }

    /**
     * Returns true if the camera's Camera 2 support is of "legacy" level,
     * or if it can't be determined.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static boolean isOldDevice(Context appContext, int cameraId) {
        try {
            CameraCharacteristics characteristics =
                    getCameraCharacteristics(appContext, cameraId);
            // A null characteristics object makes this false. A null hardware level fails when the
            // Integer is unboxed for ==, which is caught below and yields true.
            return characteristics != null
                    && characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (Throwable t) {
            // Assume old device.
            return true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static CameraCharacteristics getCameraCharacteristics(Context appContext, int cameraId) {

        CameraManager cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The int id is passed as its decimal string, so 1 becomes "1"; any exception gives
            // null.
            return cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
        } catch (CameraAccessException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
