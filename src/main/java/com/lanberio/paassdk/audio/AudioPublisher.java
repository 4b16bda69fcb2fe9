/*
 * Captures microphone PCM at 16 kHz mono 16-bit on a worker thread and passes each frame to
 * DbyEngine.sendAudio. startPublishAudio starts the worker once. The worker probes for recording
 * permission, opens an AudioRecord with DBAudioEffects attached, and reads in a loop while the
 * worker is not interrupted, idling while pushing is disabled. stopPublishAudio interrupts and
 * joins the worker, then releases the microphone. The optional callback gets -5 and the message
 * when the loop ends with an exception, and 0 when it ends normally.
 */
package com.lanberio.paassdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import com.lanberio.paassdk.live.DbyEngine;
import com.lanberio.paassdk.utils.log.DBYLog;

import java.io.File;
import java.util.Arrays;

public class AudioPublisher {
    private static final String TAG = "AudioPublisher";
    /**
     * Set true on start. The loop then ends through interrupting the worker.
     */
    private boolean aloop=false;
    private AudioRecord mic;
    private Thread aworker;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;// CHANNEL_IN_MONO CHANNEL_IN_STEREO
    private static final int AUDIOFORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int SAMPLERATE = 16000;
    /**
     * 640 bytes is 320 samples, or 20 ms at 16 kHz.
     */
    private static final int PUSH_AUDIO_LENGTH = 640;
    private DbyEngine mDbyEngine;
    /**
     * Prevents a second worker until stopPublishAudio resets it.
     */
    private boolean isStart = false;
    private AudioPushOpenCallback mCallback;
    public interface AudioPushOpenCallback{
        void openCallback(int code, String errorMsg);
    }

    DBAudioEffects dbAudioEffects;
    public AudioPublisher(DbyEngine dbyEngine){
        mDbyEngine = dbyEngine;
        dbAudioEffects = new DBAudioEffects();
    }

    public void setAudioPushOpenCallback(AudioPushOpenCallback callback){
        mCallback = callback;
    }

    public void startPublishAudio(){
        DBYLog.i(TAG, "startPublishAudio ");
        if(isStart){
            return;
        }
        isStart = true;
        aworker = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                startAudio();
            }
        });
        aloop=true;
        aworker.start();
    }

    /**
     * Written by callers and read by the worker, hence volatile. It starts false, so nothing is
     * read from the microphone until canPushAudio(true).
     */
    private volatile boolean canPushAudio;

    public void canPushAudio(boolean canPush){
        DBYLog.i(TAG, "canPushAudio "+canPush);
        this.canPushAudio = canPush;
    }

    /**
     * If a microphone is already open or the permission probe fails, the method returns without
     * calling the callback.
     */
    private void startAudio(){
        if(mic!=null){
            return;
        }

        if(!checkAudioPermission()){
            DBYLog.e(TAG, "startAudio  has no audio record permission ");
            return;
        }
        int bufferSize=PUSH_AUDIO_LENGTH;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                bufferSize = PUSH_AUDIO_LENGTH;
            } else {
                // on API 19 and below read the system minimum buffer and split it into 640-byte frames
                bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, CHANNEL, AUDIOFORMAT);
            }
            byte[] pcmBuffer=new byte[bufferSize];
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLERATE,CHANNEL,AUDIOFORMAT,bufferSize);
            if(dbAudioEffects != null){
                dbAudioEffects.enable(mic.getAudioSessionId());
            }
            mic.startRecording();
            // Thread.interrupted clears the flag when it sees it, ending the loop normally with
            // code 0. An interrupt that lands during sleep(16) instead throws and gives -5. A
            // blocking read is not cut short by the interrupt, but the next loop check sees it.
            while(aloop && !Thread.interrupted()){
                if (!canPushAudio) {
                    Thread.sleep(16);
                    continue;
                }
                int size=mic.read(pcmBuffer, 0, pcmBuffer.length);
                // Any read error code releases the mic and ends the loop as a failure.
                if(size < 0) {
                    stopMic();
                    throw new IllegalStateException("mic read error " + size);
                }
                // Without an engine, frames are still read but dropped.
                if (mDbyEngine != null) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        mDbyEngine.sendAudio(pcmBuffer, size);
                    } else {
                        // Only whole 640-byte frames are sent: a 2000-byte read yields frames at
                        // 0, 640 and 1280, and the last 80 bytes are dropped.
                        for (int i = 0; i <= size - PUSH_AUDIO_LENGTH; i = i + PUSH_AUDIO_LENGTH) {
                            byte[] tempData = Arrays.copyOfRange(pcmBuffer, i, i + PUSH_AUDIO_LENGTH);
                            mDbyEngine.sendAudio(tempData, tempData.length);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DBYLog.e("startAudio mic read has Exception ="+e.getMessage());
            e.printStackTrace();
            stopMic();
            if(mCallback != null){
                mCallback.openCallback(-5 ,e.getMessage());
            }
            return;
        }
        // The callback with code 0 is sent when the loop ends without a failure.
        if(mCallback != null){
            mCallback.openCallback(0,"");
        }

    }

    /**
     * join waits until the worker has left startAudio, so the microphone is not released while a
     * read is still using it. stopMic may also have run on the worker after an error, and a second
     * call finds mic null.
     */
    public void stopPublishAudio(){
        isStart = false;
        if(null!=aworker){
            aworker.interrupt();
            try {
                aworker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                aworker.interrupt();
            }finally {
                stopMic();
            }
            aworker = null;
        }
    }

    /**
     * release runs in finally, so the recorder is freed and cleared even if stop throws because
     * recording never started.
     */
    private void stopMic(){
        if(null!=mic) {
            mic.setRecordPositionUpdateListener(null);
            try {
                mic.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                DBYLog.e(TAG, "stopMic has exception="+e.getMessage());
            }finally {
                mic.release();
                mic = null;
            }
        }

        if(dbAudioEffects != null){
            dbAudioEffects.release();
        }
    }

    /**
     * Probes permission by preparing and starting a MediaRecorder that writes to a temporary file.
     * The result is true only if both prepare and start succeed, because a failure in start resets
     * it in the catch. The recorder is always stopped and released with errors ignored, and the
     * temporary file is deleted.
     */
    private boolean checkAudioPermission(){
        boolean haspermission = false;
        MediaRecorder mRecorder = null;
        File temfile = null;
        try {
            temfile = File.createTempFile("audioper", "has");
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(temfile.getAbsolutePath());
            mRecorder.prepare();
            haspermission = true;
            mRecorder.start();
        }catch (Exception e){
            haspermission = false;
        }finally {
            if(mRecorder != null){
                try {
                    mRecorder.stop();
                }catch (Exception e1){};
                try {
                    mRecorder.release();
                }catch (Exception e1){};
            }
            if(temfile != null && temfile.exists()){
                temfile.delete();
            }
        }
        return haspermission;
    }
}
