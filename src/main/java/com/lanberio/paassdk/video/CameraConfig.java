/*
 * Describes a camera capture request as a VideoSize plus a frame-rate value, with preset sizes and
 * FrameFps constants to choose from. The no-argument constructor gives 640x480 at FrameFps_15.
 * frameRate holds the FrameFps value, not the enum itself.
 */
package com.lanberio.paassdk.video;

public class CameraConfig {

    /** 视频尺寸 160 * 120 */
    public static final VideoSize VD_160x120 = new VideoSize(160, 120);
    /** 视频尺寸 320 * 240 */
    public static final VideoSize VD_320x240 = new VideoSize(320, 240);
    /** 视频尺寸 480 * 360 */
    public static final VideoSize VD_480x360 = new VideoSize(480, 360);
    /** 视频尺寸 640 * 480 */
    public static final VideoSize VD_640x480 = new VideoSize(640, 480);
    /** 视频尺寸 640 * 360 */
    public static final VideoSize VD_640x360 = new VideoSize(640, 360);
    /** 视频尺寸 960 * 720 */
    public static final VideoSize VD_960x720 = new VideoSize(960, 720);
    /** 视频尺寸 1280 * 720 */
    public static final VideoSize VD_1280x720 = new VideoSize(1280, 720);


    /**
     * 视频大小
     */
    public static class VideoSize {

        /** 宽度 */
        public int width;
        /** 高度 */
        public int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Gives the same 640x480 as VD_640x480, but as a separate object.
         */
        public VideoSize() {
            this.width = 640;
            this.height = 480;
        }

        @Override
        public String toString() {
            return "VideoSize{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * 采集频率
     */
    public enum FrameFps {
        /**
         * Each value is frames per second times 1000, so FrameFps_7 stores 7000 and FrameFps_30
         * stores 30000.
         */
        FrameFps_7(7 * 1000),
        FrameFps_10(10 * 1000),
        FrameFps_15(15 * 1000),
        FrameFps_24(24 * 1000),
        FrameFps_30(30 * 1000);

        private int value;

        private FrameFps(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "FrameFps{" +
                    "value=" + value +
                    '}';
        }
    }

    /** 摄像头 视频采集尺寸 */
    public VideoSize videosize;
    /** 摄像头 采集频率 */
    public int frameRate;

    public CameraConfig() {
        this.videosize = new VideoSize(640, 480);
        // FrameFps_15 gives 15000.
        this.frameRate = FrameFps.FrameFps_15.getValue();
    }

    /**
     * A null frameRate throws NullPointerException at getValue.
     */
    public CameraConfig(VideoSize videosize, FrameFps frameRate) {
        // Keeps the passed object, not a copy. Changing a shared preset's public fields, for
        // example VD_640x480.width, changes every config that holds that preset.
        this.videosize = videosize;
        this.frameRate = frameRate.getValue();
    }

    @Override
    public String toString() {
        return "CameraConfig{" +
                "videosize=" + videosize +
                ", frameRate=" + frameRate +
                '}';
    }
}
