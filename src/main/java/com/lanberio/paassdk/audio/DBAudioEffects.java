/*
 * Attaches the platform echo canceller and noise suppressor to one audio session and frees them
 * again. enable first releases any effects it holds, then creates and enables each effect on its
 * own, so either, both or none may end up active. release frees whichever effects are held and
 * clears the fields, so calling it twice is harmless.
 */
package com.lanberio.paassdk.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.lanberio.paassdk.utils.log.DBYLog;

/**
 * Hardware echo canceller and noise suppressor for a recording session, where the device has
 * them.
 */
public class DBAudioEffects {
    private static final String TAG = "DBAudioEffects";

    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;

    public void enable(int audioSessionId) {
        // Effects from an earlier session are dropped first.
        release();
        // Each effect has its own try, so a failure with the echo canceller still lets the noise
        // suppressor be tried.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(audioSessionId);
                // create may return null, so the effect is enabled only when one was made.
                if (aec != null) {
                    aec.setEnabled(true);
                }
            }
        } catch (Throwable e) {
            DBYLog.e(TAG, "AcousticEchoCanceler not usable: " + e.getMessage());
            aec = null;
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(audioSessionId);
                if (ns != null) {
                    ns.setEnabled(true);
                }
            }
        } catch (Throwable e) {
            DBYLog.e(TAG, "NoiseSuppressor not usable: " + e.getMessage());
            ns = null;
        }
    }

    public void release() {
        if (aec != null) {
            try {
                aec.release();
            } catch (Throwable e) {
                DBYLog.e(TAG, "aec release failed: " + e.getMessage());
            }
            // Cleared even when release threw, so a later call never touches this effect again.
            aec = null;
        }
        if (ns != null) {
            try {
                ns.release();
            } catch (Throwable e) {
                DBYLog.e(TAG, "ns release failed: " + e.getMessage());
            }
            ns = null;
        }
    }
}
