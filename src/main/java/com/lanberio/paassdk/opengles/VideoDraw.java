/*
 * Holds a SurfaceView with a uid string, both set once in the constructor with no setters;
 * toString prints them as VideoDraw{surfaceView=..., uid='...'}.
 */
package com.lanberio.paassdk.opengles;

import android.view.SurfaceView;

public class VideoDraw {
    private SurfaceView surfaceView;
    private String uid;

    public VideoDraw(SurfaceView surfaceView, String uid) {
        this.surfaceView = surfaceView;
        this.uid = uid;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }


    public String getUid() {
        return uid;
    }


    @Override
    public String toString() {
        return "VideoDraw{" +
                "surfaceView=" + surfaceView +
                ", uid='" + uid + '\'' +
                '}';
    }
}
