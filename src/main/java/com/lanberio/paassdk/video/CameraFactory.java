/*
 * Builds camera objects. createCamera returns a DBCamera1 for every API level and passes backfront
 * through as the camera id. isNewApi is true from API 20 up.
 */
package com.lanberio.paassdk.video;

import android.content.Context;
import android.os.Build;

public class CameraFactory {
    public static ICamera createCamera(Context context, int backfront) {
        return new DBCamera1(context, backfront);
    }

    private static boolean isNewApi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            return false;
        }
    }

}
