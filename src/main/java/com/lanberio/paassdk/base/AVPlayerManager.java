/*
 * Plays a call's audio and remote video: one PCM audio player built from the context, and an
 * OpenGL renderer plus a surface view per user id. setRemoteVideo registers a view and its
 * renderer under the VideoDraw's uid, replacing any earlier pair. playVideoData looks that
 * renderer up, resizes it when the frame size changes and passes it the Y, U and V planes.
 * releasePlayer stops audio and empties both maps.
 */
package com.lanberio.paassdk.base;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanberio.paassdk.audio.AudioPlayer;
import com.lanberio.paassdk.opengles.GLFrameRenderer;
import com.lanberio.paassdk.opengles.GLFrameSurfaceView;
import com.lanberio.paassdk.opengles.VideoDraw;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 音视频播放管理类
 * */
public class AVPlayerManager {

    /**
     * Null before initAudioPcm succeeds and again after releasePlayer; the audio methods then do
     * nothing.
     */
    private AudioPlayer mAudioPlayer;
    private volatile Map<String,GLFrameRenderer> videoplayerMap = new ConcurrentHashMap<>();
    private volatile Map<String, GLFrameSurfaceView> videoSurplayerMap =new ConcurrentHashMap<>();
    private Context mContext;

    public AVPlayerManager(Context context) {
        this.mContext = context;
        initAudioPcm();
    }

    /**
     * Does nothing while a player exists; with a null context no player is made.
     */
    public void initAudioPcm() {
        if (mAudioPlayer == null) {
            Context context = mContext;
            if (context != null) {
                mAudioPlayer = new AudioPlayer(context);
                mAudioPlayer.startPlayer();
            }
        }
    }

    public void setAudioRoute(boolean isSpeaker) {
        if (mAudioPlayer != null) {
            Log.e("AudioPlayer", "setAudioRoute: ");
            mAudioPlayer.setDefaultAudioRoutetoSpeakerphone(isSpeaker);
        }
    }

    /**
     * len is not used; returns the player's result, or 0 when there is no player.
     */
    public int playPcmData(byte[] audiodata, int len) {
        // Read once so the check and the call see the same player even if releasePlayer clears the
        // field meanwhile.
        AudioPlayer audioPlayer = mAudioPlayer;
        if (audioPlayer != null) {
            return audioPlayer.addAudioData(audiodata);
        }
        return 0;
    }

    /**
     * Always returns 0; the surface view must be a GLFrameSurfaceView or the cast throws.
     */
    public int setRemoteVideo(VideoDraw videoDraw) {
        if (videoSurplayerMap.containsKey(videoDraw.getUid())){
            videoSurplayerMap.remove(videoDraw.getUid());
        }
        if (videoplayerMap.containsKey(videoDraw.getUid())) {
            videoplayerMap.remove(videoDraw.getUid());
        }
        GLFrameSurfaceView surfaceView = ((GLFrameSurfaceView) videoDraw.getSurfaceView());
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
       videoplayerMap.put(videoDraw.getUid(), surfaceView.getOpenGLRender());
       videoSurplayerMap.put(videoDraw.getUid(),surfaceView);
        return 0;
    }

    //更新视频数据
    public void playVideoData(String userId, ByteBuffer buffersY, ByteBuffer buffersU, ByteBuffer buffersV, int len, int w,
            int h) {
        if (videoplayerMap == null) {
            return ;

        }
        // Frames for an unregistered or uninitialized renderer are dropped.
        GLFrameRenderer glFrameRenderer = videoplayerMap.get(userId);
        if (glFrameRenderer == null) {
            return ;
        }
        if (!glFrameRenderer.isInitSuccess()) {
            return;
        }

        int renderWidth = glFrameRenderer.getWidth();
        int renderHeight = glFrameRenderer.getHeight();

        // Example: a stream going from 640x360 to 1280x720 resizes the renderer and the view
        // before this frame is drawn.
        if (renderWidth != w || renderHeight != h) {
            glFrameRenderer.setWidth_Height(w, h);
            glFrameRenderer.update(w,h);
            GLFrameSurfaceView video = videoSurplayerMap.get(userId);
            if (video != null){
                video.updateVideoSize(w,h);
            }
        }
        glFrameRenderer.update(buffersY, buffersU, buffersV, null);
    }

    //关闭视频
    public void closeVideoById(String userId) {
        // Keeps the registration but resets the size to 0x0, so the next real frame takes
        // playVideoData's resize path.
        if (videoplayerMap != null){
           GLFrameRenderer glFrameRenderer =  videoplayerMap.get(userId);
            if (glFrameRenderer != null) {
                glFrameRenderer.setWidth_Height(0, 0);
                glFrameRenderer.setStatisticsFPS(0);
            }
        }

    }

    //移除某个音视频的播放
    public void removeRemoteVideoPlayer(String identity) {
        if ( videoplayerMap != null) {
            GLFrameRenderer glFrameRenderer = videoplayerMap
                    .get(identity);
            // The surface view entry below is removed even when no renderer was registered.
            if (glFrameRenderer != null) {
                glFrameRenderer.releaseFinal();
                videoplayerMap.remove(identity);
            }
        }
        if (videoSurplayerMap != null){
            videoSurplayerMap.remove(identity);
        }
    }

    //释放数据
    public void releasePlayer(){
        AudioPlayer audioPlayer = mAudioPlayer;
        if (audioPlayer != null) {
            audioPlayer.stopPlayer();
            mAudioPlayer = null;
        }
        if (videoSurplayerMap != null){
           // ConcurrentHashMap's key set allows removal during iteration, so these loops do not
           // throw ConcurrentModificationException.
           Set<String> uids =  videoSurplayerMap.keySet();
           for (String uid: uids){
               GLFrameSurfaceView glFrameSurfaceView = videoSurplayerMap.get(uid);
               if (glFrameSurfaceView != null){
                   videoSurplayerMap.remove(uid);
               }
           }
        }
        if (videoplayerMap != null){
          Set<String> uids =  videoplayerMap.keySet();
          for (String uid :uids){
              // Renderers get releaseFinal before removal; surface views above are only dropped
              // from the map.
              GLFrameRenderer videoPlayer = videoplayerMap.get(uid);
              if (videoPlayer != null){
                  videoPlayer.releaseFinal();
                  videoplayerMap.remove(uid);
              }
          }
        }
    }

    public void clearAudioQueue() {
        AudioPlayer audioPlayer = mAudioPlayer;
        if (audioPlayer != null) {
            audioPlayer.clearAudioqueue();
        }
    }
}
