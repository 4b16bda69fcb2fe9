/*
 * Shows one small image above other apps as an overlay window while the service runs, and reopens
 * VideoActivity when the image is tapped. onCreate sets the static isStarted flag and gets the
 * WindowManager. Each start command tries to add the window, which happens at most once per
 * service instance and not at all without overlay permission. onDestroy removes the window and
 * clears the flag.
 */
package com.lanberio.duobeiyunpaasdemo.floatwidow;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanberio.duobeiyunpaasdemo.R;
import com.lanberio.duobeiyunpaasdemo.VideoActivity;

/**
 * Small floating image shown while the call is in the background; tapping it brings the call
 * back.
 */
public class FloatingImageDisplayService extends Service {

    /**
     * Static and public, so other classes can read it without binding to the service. It is true
     * from onCreate until onDestroy.
     */
    public static boolean isStarted = false;

    private WindowManager windowManager;
    private ImageView displayView;

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showFloatingWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow() {
        // Only one window per service.
        if (displayView != null || windowManager == null) {
            return;
        }
        // From Android 6.0 the user must grant overlay permission. Without it, the method returns
        // without adding a window, and a later start command can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // From Android 8.0, TYPE_APPLICATION_OVERLAY is required for app overlays; older releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Not focusable, so key input and the keyboard stay with the app underneath, while the
        // image can still be tapped.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With top-left gravity, x and y are pixel offsets from that corner: flush left and 200 px
        // down.
        layoutParams.x = 0;
        layoutParams.y = 200;

        displayView = new ImageView(this);
        displayView.setImageResource(R.drawable.use_big_image);
        displayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the running call.
                Intent intent = new Intent(FloatingImageDisplayService.this, VideoActivity.class);
                // NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT
                // brings an existing VideoActivity in the task forward instead of creating a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        windowManager.addView(displayView, layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (displayView != null && windowManager != null) {
            // removeView throws if the window is no longer attached, so that failure is only
            // logged.
            try {
                windowManager.removeView(displayView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        displayView = null;
        isStarted = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
