/*
 * Stores the video size, rotation and AspectRatio through setters; doMeasure then turns the width
 * and height MeasureSpecs into measureWidth and measureHeight, which the getters return. The
 * setters must run before doMeasure, because it reads their values only at that moment, and
 * results stay until the next doMeasure. The mode defaults to ASPECT_FIT, and a null mode is
 * ignored.
 */
package com.lanberio.paassdk.utils;

import android.view.View;

/**
 * Works out a video view's measured size from the layout spec, the video size and rotation, and
 * the AspectRatio.
 */
public class RenderUtils {

    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;

    private int measureWidth;
    private int measureHeight;

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setVideoRotation(int degrees) {
        videoRotation = degrees;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        if (aspectRatio != null) {
            this.aspectRatio = aspectRatio;
        }
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // A quarter turn shows the video on its side.
        int rotation = ((videoRotation % 360) + 360) % 360;
        // -90 normalizes to ((-90 % 360) + 360) % 360 = 270, so a negative quarter turn swaps the
        // sides too.
        boolean swap = rotation == 90 || rotation == 270;
        int vw = swap ? videoHeight : videoWidth;
        int vh = swap ? videoWidth : videoHeight;

        // With no video size yet, the view takes the spec size, or 0 on a side whose mode is
        // UNSPECIFIED.
        if (vw <= 0 || vh <= 0) {
            measureWidth = widthMode == View.MeasureSpec.UNSPECIFIED ? 0 : widthSize;
            measureHeight = heightMode == View.MeasureSpec.UNSPECIFIED ? 0 : heightSize;
            return;
        }

        if (aspectRatio == AspectRatio.MATCH_PARENT) {
            // MATCH_PARENT takes the spec sizes as given, even for an UNSPECIFIED side.
            measureWidth = widthSize;
            measureHeight = heightSize;
            return;
        }

        // An unspecified side is bounded by the video itself.
        long boxWidth = widthMode == View.MeasureSpec.UNSPECIFIED ? vw : widthSize;
        // The box sides are long, so vw * boxHeight and the scaled sizes are computed in long and
        // do not overflow int.
        long boxHeight = heightMode == View.MeasureSpec.UNSPECIFIED ? vh : heightSize;
        // Video wider than the box, compared as vw/vh > boxWidth/boxHeight.
        boolean videoWider = vw * boxHeight > vh * boxWidth;

        // Fill keeps the video shape and overflows the box: 1920x1080 in 1000x1000 is wider
        // (1920000 > 1080000), so height is 1000 and width is 1000 * 1920 / 1080 = 1777.
        if (aspectRatio == AspectRatio.ASPECT_FILL) {
            if (videoWider) {
                measureHeight = (int) boxHeight;
                measureWidth = (int) (boxHeight * vw / vh);
            } else {
                measureWidth = (int) boxWidth;
                measureHeight = (int) (boxWidth * vh / vw);
            }
        } else {
            // Fit keeps the video shape inside the box: the same 1920x1080 in 1000x1000 gives
            // width 1000 and height 1000 * 1080 / 1920 = 562.
            if (videoWider) {
                measureWidth = (int) boxWidth;
                measureHeight = (int) (boxWidth * vh / vw);
            } else {
                measureHeight = (int) boxHeight;
                measureWidth = (int) (boxHeight * vw / vh);
            }
        }
    }

    public int getMeasureWidth() {
        return measureWidth;
    }

    public int getMeasureHeight() {
        return measureHeight;
    }
}
