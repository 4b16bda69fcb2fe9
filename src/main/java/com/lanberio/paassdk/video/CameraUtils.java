/*
 * Computes the clockwise angle for a camera preview from the sensor's mounting orientation and the
 * current display rotation. Front cameras get the mirrored angle.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class CameraUtils {

    public static int getDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Without a default display it returns 90 and skips the computation.
        if (display == null) {
            return 90;
        }
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;

        // Example: a front sensor at 270 with the display at 0 gives 270, and then (360 - 270) %
        // 360 = 90. The same sensor with the display at 90 gives (270 + 90) % 360 = 0, and then 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // compensate the mirror
            result = (360 - result) % 360;
        } else { // back-facing
            // Adding 360 keeps the result non-negative: orientation 0 with degrees 270 gives (0 -
            // 270 + 360) % 360 = 90.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }
}
