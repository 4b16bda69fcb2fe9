package com.lanberio.duobeiyunpaasdemo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.utils.SharePreUtils;
import com.lanberio.testing.TestServer;
import com.lanberio.testing.Wait;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Device setup and screen readers shared by the app's tests. */
final class Ui {
    static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharePreUtils prefs() {
        return SharePreUtils.getInstance(app());
    }

    /** A phone as the call needs it: back and front cameras, a real pid for /proc, overlay allowed. */
    static void device(boolean grant) throws Exception {
        TestServer.url();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        ShadowSettings.setCanDrawOverlays(true);
        if (grant) {
            shadowOf(app()).grantPermissions(PERMS);
        }
    }

    /** A channel id no other test uses (letters and digits). */
    static String channel(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    static void save(String channel, String uid) {
        prefs().setValue("ChannelId", channel);
        prefs().setValue("userId", uid);
    }

    /** Opens the call screen for the saved channel and user and waits until it has joined. */
    static ActivityController<VideoActivity> call(String channel, String uid) throws Exception {
        save(channel, uid);
        final ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
        Wait.until("join " + channel, 15000, () -> c.get().findViewById(R.id.load).getVisibility() == View.GONE);
        return c;
    }

    /** The text of every item of a list, each bound into a fresh holder as the list would. */
    @SuppressWarnings("unchecked")
    static List<String> lines(RecyclerView rv) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView).getText().toString());
        }
        return out;
    }

    static boolean hasLine(RecyclerView rv, String text) {
        for (String s : lines(rv)) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static int res(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static TipsDialog tips() {
        return ShadowDialog.getLatestDialog() instanceof TipsDialog ? (TipsDialog) ShadowDialog.getLatestDialog() : null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every window the app has on screen (activities, dialogs and overlays). */
    static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The local preview in the floating window, if that window is up. */
    static View windowPreview(String uid) {
        for (View w : windows()) {
            View box = w.findViewById(R.id.fl_container);
            for (int i = 0; box instanceof ViewGroup && i < ((ViewGroup) box).getChildCount(); i++) {
                if (uid.equals(((ViewGroup) box).getChildAt(i).getTag())) {
                    return ((ViewGroup) box).getChildAt(i);
                }
            }
        }
        return null;
    }
}
