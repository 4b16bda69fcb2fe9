/*
 * Holds a user's login id and user id together with the state of their video stream (init, stopped
 * or first frame).
 */
package com.lanberio.paassdk.bean;

public class VideoInfoBean {
    private String apiUid;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    VideoState videoState;

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApiUid() {
        return apiUid;
    }

    public void setApiUid(String apiUid) {
        this.apiUid = apiUid;
    }

    public VideoState getVideoState() {
        return videoState;
    }

    public void setVideoState(VideoState videoState) {
        this.videoState = videoState;
    }

    @Override
    public String toString() {
        return "VideoInfoBean{" +
                "apiUid='" + apiUid + '\'' +
                ", videoState=" + videoState +
                '}';
    }
}
