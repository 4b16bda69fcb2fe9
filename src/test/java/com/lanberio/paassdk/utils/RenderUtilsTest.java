package com.lanberio.paassdk.utils;

import android.view.View.MeasureSpec;

import com.lanberio.testing.Reset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RenderUtilsTest {

    @After
    public void tearDown() throws Exception {
        Reset.all();
    }

    private static String measure(int videoW, int videoH, int rotation, AspectRatio ratio, int specW, int modeW, int specH, int modeH) {
        RenderUtils r = new RenderUtils();
        r.setVideoSize(videoW, videoH);
        r.setVideoRotation(rotation);
        r.setAspectRatio(ratio);
        r.doMeasure(MeasureSpec.makeMeasureSpec(specW, modeW), MeasureSpec.makeMeasureSpec(specH, modeH));
        return r.getMeasureWidth() + "x" + r.getMeasureHeight();
    }

    @Test
    public void measureRules() {
        int exactly = MeasureSpec.EXACTLY;
        int unspecified = MeasureSpec.UNSPECIFIED;
        // fit: inside the box, video shape (wider and taller videos)
        assertEquals("320x240", measure(640, 480, 0, AspectRatio.ASPECT_FIT, 320, exactly, 320, exactly));
        assertEquals("180x320", measure(360, 640, 0, AspectRatio.ASPECT_FIT, 320, exactly, 320, exactly));
        // fill: covers the box
        assertEquals("426x320", measure(640, 480, 0, AspectRatio.ASPECT_FILL, 320, exactly, 320, exactly));
        assertEquals("320x568", measure(360, 640, 0, AspectRatio.ASPECT_FILL, 320, exactly, 320, exactly));
        // a quarter turn (either way) swaps the video sides
        assertEquals("240x320", measure(640, 480, 90, AspectRatio.ASPECT_FIT, 320, exactly, 320, exactly));
        assertEquals("240x320", measure(640, 480, -90, AspectRatio.ASPECT_FIT, 320, exactly, 320, exactly));
        // match parent: the spec
        assertEquals("320x100", measure(640, 480, 0, AspectRatio.MATCH_PARENT, 320, exactly, 100, exactly));
        // an unspecified side is bounded by the video
        assertEquals("320x240", measure(640, 480, 0, AspectRatio.ASPECT_FIT, 320, exactly, 0, unspecified));
        // no video size: the spec, 0 where unspecified
        assertEquals("320x0", measure(0, 0, 0, AspectRatio.ASPECT_FIT, 320, exactly, 500, unspecified));
    }
}
