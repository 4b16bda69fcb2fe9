package com.lanberio.paassdk.bean;

/**
 * Gson shape of the playback auth info: {"data":{"playback":{"convertStatus":"SUCCESS"}}}.
 */
public class RecordIdAuthInfo {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private PlaybackBean playback;

        public PlaybackBean getPlayback() {
            return playback;
        }

        public static class PlaybackBean {

            private String convertStatus;

            public String getConvertStatus() {
                return convertStatus;
            }
        }
    }

    /**
     * Constant names equal the convertStatus strings; code is the error reported for a status
     * that is not SUCCESS.
     */
    public enum ConvertStatus {
        SUCCESS(0),
        WAITING(8803),
        CONVERTING(8804),
        FAILED(8805);

        public final int code;

        ConvertStatus(int code) {
            this.code = code;
        }

        public String value() {
            return name();
        }
    }
}
