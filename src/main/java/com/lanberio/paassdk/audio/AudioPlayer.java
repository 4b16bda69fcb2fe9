/*
 * Plays 16 kHz mono 16-bit PCM through an AudioTrack on the voice-call stream, fed by a bounded
 * queue of byte frames. The constructor creates and starts a DBAudioManager that logs device
 * changes. startPlayer builds the track and starts a PlayAudioThread, which drains the queue and
 * waits on a lock when it is empty. addAudioData enqueues frames and wakes that thread, and
 * stopPlayer signals the thread, clears the queue, releases the track, and stops and drops the
 * audio manager.
 */
package com.lanberio.paassdk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanberio.paassdk.utils.log.DBYLog;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Audio Player
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private int defaultStreamType = AudioManager.STREAM_VOICE_CALL;
    private static final int DEFAULT_PLAY_MODE = AudioTrack.MODE_STREAM;
    private static final int DEFAULT_MODE_TYPE = AudioManager.MODE_IN_COMMUNICATION;
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack;
    private boolean mIsPlayStarted = false;
    /**
     * 640 bytes is 20 ms of 16 kHz mono 16-bit audio (16000 × 2 × 0.02). startPlayer replaces it
     * with the platform minimum.
     */
    private int mMinBufferSize = 640;

    /**
     * With 640-byte frames, 20 entries hold about 400 ms of audio.
     */
    private int audioLength = 20;// audioQueue max num 20
    private ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(audioLength);

    private PlayAudioThread mPlayAudioThread;
    /**
     * Volatile so the play thread sees stopPlayer's write without taking a lock.
     */
    private volatile boolean mPlayThreadExitFlag = false;

    DBAudioManager dbAudioManager;

    public AudioPlayer(Context context) {
        dbAudioManager = DBAudioManager.create(context);
        dbAudioManager.start(new DBAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(DBAudioManager.AudioDevice selectedAudioDevice, Set<DBAudioManager.AudioDevice> availableAudioDevices) {
                DBYLog.i( "dbaudioManager selectAudioDevices=" + selectedAudioDevice);
            }
        });

    }

    class PlayAudioThread extends Thread{
        private final Object SYNC = new Object();

        public void notifyNewDataArrive(){
            synchronized (SYNC) {
                SYNC.notify();
            }
        }
        /**
         * Returns at once if startPlayer has not built a track. A failed play() is only logged and
         * the loop still runs. In stream mode, write() blocks until the track accepts the data,
         * which paces the loop. Any exception, including an interrupt during wait(), ends the
         * thread.
         */
        @Override
        public void run() {
            if (mAudioTrack == null){
                return;
            }
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
                DBYLog.e(TAG, "Set PlayAudioThread thread priority failed: " + e.getMessage());
            }
            try {
                mAudioTrack.play();
            }catch (Exception e){
                DBYLog.e(TAG, "mAudioTrack play hasExecption: "+e.getMessage());
                e.printStackTrace();
            }
            while (!mPlayThreadExitFlag){
                try{
                    byte[] audioData = audioQueue.poll();
                    if(audioData != null){
                        mAudioTrack.write(audioData, 0, audioData.length);
                    }else {
                        // Checked again under the lock, so a notify sent since the poll is not
                        // missed.
                        synchronized (SYNC) {
                            if (audioQueue.isEmpty() && !mPlayThreadExitFlag) {
                                SYNC.wait();
                            }
                        }
                    }
                }catch (Exception e){
                    break;
                }
            }
        }
    }


    public boolean startPlayer() {
        DBYLog.i("startPlayer parameter ");
        return startPlayer(defaultStreamType, DEFAULT_SAMPLE_RATE,
            DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_FORMAT);
    }

    /**
     * Returns false on a second start, a bad format, or a track that fails to initialize. Only an
     * unset mIsPlayStarted allows a new track to be built.
     */
    private boolean startPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat){
        if (mIsPlayStarted) {
            // Duplicate start
            return false;
        }

        mMinBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if (mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            // Parameter error
            return false;
        }

        // Volume is set to half of the maximum with integer division, so a maximum of 7 gives 3.
        // This is skipped when the device reports fixed volume.
        int maxVolume = dbAudioManager.getStreamMaxVolume(streamType);
        if(!isVolumeFixed()){
            dbAudioManager.setStreamVolume(streamType, maxVolume / 2);
        }

        // Twice the minimum buffer gives the track some slack against scheduling gaps in the play
        // thread.
        mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig,
                audioFormat, mMinBufferSize * 2, DEFAULT_PLAY_MODE);

        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            // Not initialized
            mAudioTrack.release();
            mAudioTrack = null;
            return false;
        }
        try {
            // A new thread is created only if none exists, and the exit flag is reset first so the
            // new thread's loop runs.
            if(mPlayAudioThread == null){
                mPlayThreadExitFlag = false;
                mPlayAudioThread = new PlayAudioThread();
                mPlayAudioThread.start();
            }
        }catch (Exception e){
            DBYLog.e(TAG, "startPlayer hasException"+e.getMessage());
            return false;
        }
        mIsPlayStarted = true;
        return true;
    }

    /**
     * @return true,unsupport modify all streams volume to max; false support
     */
    private boolean isVolumeFixed(){
        return dbAudioManager.isVolumeFixed();
    }

    /**
     * Returns 640 until startPlayer has run, and then the value from getMinBufferSize.
     */
    public int getMinBufferSize(){
        return mMinBufferSize;
    }

    /**
     * The exit flag is set before the wake-up so the woken thread sees it and leaves its loop.
     * Clearing mPlayAudioThread stops addAudioData from notifying it. mIsPlayStarted is reset only
     * when an initialized track was present.
     */
    public void stopPlayer() {
        if (!mIsPlayStarted) {
            // Didn't start
            return;
        }

        if(mPlayAudioThread != null){
            mPlayThreadExitFlag = true;
            // wake the thread if it is waiting for data so it can exit
            mPlayAudioThread.notifyNewDataArrive();
            mPlayAudioThread = null;
        }
        audioQueue.clear();
        if (mAudioTrack != null && mAudioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
                try {
                    mAudioTrack.stop();
                }catch (IllegalStateException e){
                    mAudioTrack.release();
                    e.printStackTrace();
                }
            }
            mAudioTrack.release();
            mAudioTrack = null;
            mIsPlayStarted = false;
        }
        if(dbAudioManager != null){
            dbAudioManager.stop();
            dbAudioManager = null;
        }
    }

    /**
     *
     * @param isSpeakerphone: true: speaker; false: earpiece(headphone)
     */
    public void setDefaultAudioRoutetoSpeakerphone(boolean isSpeakerphone){
        if(dbAudioManager != null){
            dbAudioManager.setDefaultAudioDevice(isSpeakerphone ?
                    DBAudioManager.AudioDevice.SPEAKER_PHONE : DBAudioManager.AudioDevice.EARPIECE);
        }
    }

    /**
     * When 20 frames are already queued, the whole backlog is dropped before adding, which keeps
     * playback latency bounded at the cost of a gap. For example, 20 queued frames are cleared and
     * the call returns 1. Frames added before startPlayer queue up, but no thread is woken.
     */
    public int addAudioData(byte[] buffer){
        if(audioQueue.size() >= audioLength){
            audioQueue.clear();
        }
        audioQueue.add(buffer);
        if(mPlayAudioThread != null){
            mPlayAudioThread.notifyNewDataArrive();
        }
        return audioQueue.size();
    }

    public void clearAudioqueue(){
        if(audioQueue != null){
            audioQueue.clear();
        }
    }
}
