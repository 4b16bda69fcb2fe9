/*
 * Carries the parsed contents of a playback file as four collections handed in through the
 * constructor and returned as given by the getters. Nothing is copied or checked, so a null
 * collection passes through unchanged. OnlineUserBean holds one user's online event: the internal
 * uid, the apiUid and its recordTime.
 */
package com.lanberio.paassdk.bean;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * What a playback dat file holds: users, online events, custom events and all events.
 */
public class PlaybackPlayInfo {

    // internal uid -> business id
    private Map<String, String> userMap;
    // internal uid -> its clientOnline event
    private Map<String, OnlineUserBean> clientOnlineMap;
    private List<JSONObject> customEvent;
    private List<JSONObject> eventList;

    /**
     * The maps and lists are kept by reference, so changes the caller makes to them afterwards
     * show through the getters.
     */
    public PlaybackPlayInfo(Map<String, String> userMap, Map<String, OnlineUserBean> clientOnlineMap, List<JSONObject> customEvent, List<JSONObject> eventList) {
        this.userMap = userMap;
        this.clientOnlineMap = clientOnlineMap;
        this.customEvent = customEvent;
        this.eventList = eventList;
    }

    public Map<String, String> getUserMap() {
        return userMap;
    }

    public Map<String, OnlineUserBean> getClientOnlineMap() {
        return clientOnlineMap;
    }

    public List<JSONObject> getCustomEvent() {
        return customEvent;
    }

    public List<JSONObject> getEventList() {
        return eventList;
    }

    /**
     * One clientOnline event.
     */
    public static class OnlineUserBean {
        private String uid;
        private String apiUid;
        private long recordTime;

        public OnlineUserBean(String uid, String apiUid, long recordTime) {
            this.uid = uid;
            this.apiUid = apiUid;
            this.recordTime = recordTime;
        }

        public String getUid() {
            return uid;
        }

        public String getApiUid() {
            return apiUid;
        }

        public long getRecordTime() {
            return recordTime;
        }
    }
}
