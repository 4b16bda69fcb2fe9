/*
 * String constants used as keys, such as the preference key ControlView uses through SharePreUtils
 * to remember which line, 1 or 2, was last chosen.
 */
package com.lanberio.duobeiyunpaasdemo.utils;

public class Constant {

    public static final String CHANNELID = "ChannelId";
    public static final String USERID = "userId";

    public static final String LINE_CHECKED = "line_checked";

    public static final String CHANNEL_START_TIME = "channel_start_time";
    public static final String CHANNEL_END_TIME = "channel_end_time";

    public static final String CHANNEL_RECORD_ID = "channel_record_id";

    public static final String DBBUG_SHOW_PLAYBACK = "dbbug_show_playback";
}
