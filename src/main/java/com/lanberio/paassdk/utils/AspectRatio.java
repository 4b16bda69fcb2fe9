package com.lanberio.paassdk.utils;

/**
 * How a video view sizes itself against its layout spec.
 */
public enum AspectRatio {
    // video shape, inside the spec box
    ASPECT_FIT,
    // video shape, covering the spec box
    ASPECT_FILL,
    // the spec size
    MATCH_PARENT
}
