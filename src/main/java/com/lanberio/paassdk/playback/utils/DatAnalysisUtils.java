/*
 * Parses a playback JSON document into a PlaybackPlayInfo and answers queries on it. getPlayInfo
 * must run first, because every other public method except the two generic map helpers reads the
 * user map, online map, event list or custom event list that it builds. The user map inverts
 * "userList" so that each value maps back to its key. The online map keeps one clientOnline event
 * per uid. Later queries combine these with recordTime values to decide which users count as
 * present at a given playback time.
 */
package com.lanberio.paassdk.playback.utils;

import android.util.Log;

import com.lanberio.paassdk.bean.PlaybackPlayInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatAnalysisUtils {

    private static final String EVENT_CLIENT_ONLINE = "clientOnline";

    private static final String EVENT_CLIENT_OFFLINE = "clientOffline";

    private static final String CUSTOM_EVENT_CLIENTBROADCAST = "clientBroadcast";

    /**
     * Throws JSONException if the text is not JSON or if "userList" or "events" is missing. A
     * missing "customEvents" only yields an empty list.
     */
    public static PlaybackPlayInfo getPlayInfo(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> userMap = getUserMap(object);
        List<JSONObject> eventList = getEventList(object);
        Map<String, PlaybackPlayInfo.OnlineUserBean> eventClientOnlineEventMap = getEventClientOnlineEvent(eventList);
        List<JSONObject> customEvents = getCustomEvents(object);
        return new PlaybackPlayInfo(userMap, eventClientOnlineEventMap, customEvents, eventList);
    }

    /**
     * Inverts the object: {"a":"1","b":"2"} becomes {"1":"a","2":"b"}. If two keys share a value,
     * whichever key the iterator yields later overwrites the earlier one.
     */
    private static Map<String, String> getUserMap(JSONObject obj) throws JSONException {
        JSONObject userObj = obj.getJSONObject("userList");
        Iterator<String> keys = userObj.keys();
        Map<String, String> userMap = new ConcurrentHashMap<>();
        while (keys.hasNext()) {
            String next = keys.next();
            userMap.put(userObj.getString(next), next);
        }
        return userMap;
    }

    private static List<JSONObject> getEventList(JSONObject jsonObject) throws JSONException {
        List<JSONObject> eventList = new ArrayList<>();
        // getJSONArray throws when "events" is absent or is not an array. An empty array yields an
        // empty list.
        JSONArray jsonList = jsonObject.getJSONArray("events");
        if (jsonList != null && jsonList.length() > 0) {
            int length = jsonList.length();
            for (int i = 0; i < length; i++) {
                eventList.add(jsonList.getJSONObject(i));
            }
        }
        return eventList;
    }

    /**
     * Only clientOnline events count, and the first element of their "arguments" must be an object
     * holding both "uid" and "apiUid", or a JSONException is thrown. For a repeated uid, the later
     * event in list order replaces the earlier one, so the map keeps the last online event. A
     * missing recordTime becomes 0.
     */
    private static Map<String, PlaybackPlayInfo.OnlineUserBean> getEventClientOnlineEvent(List<JSONObject> eventList) throws JSONException {
        int size = eventList.size();
        Map<String, PlaybackPlayInfo.OnlineUserBean> clientOnlineUserMap = new ConcurrentHashMap<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject jsonType = eventList.get(i);
                String type = jsonType.optString("type", "");
                if (EVENT_CLIENT_ONLINE.equals(type)) {
                    JSONObject jsonClient = jsonType.getJSONArray("arguments").getJSONObject(0);
                    String uid = jsonClient.getString("uid");
                    String apiUid = jsonClient.getString("apiUid");
                    long recordTime = jsonType.optLong("recordTime");
                    PlaybackPlayInfo.OnlineUserBean userBean = new PlaybackPlayInfo.OnlineUserBean(uid, apiUid, recordTime);
                    clientOnlineUserMap.put(uid, userBean);
                }
            }
        }
        return clientOnlineUserMap;
    }


    /**
     * Returns the user map entries whose key has no clientOnline event. For example, with user map
     * {"1":"a","2":"b"} and an online event only for "2", the result is {"1":"a"}.
     */
    public static Map<String, String> getBeforeUserList(PlaybackPlayInfo playbackPlayInfo) {
        Map<String, String> userMap = new ConcurrentHashMap<>();
        if (playbackPlayInfo != null) {
            Map<String, String> allUserMap = playbackPlayInfo.getUserMap();
            if (allUserMap == null) {
                return userMap;
            }
            Set<String> bigMapKey = allUserMap.keySet();
            Set<String> smallMapKey = playbackPlayInfo.getClientOnlineMap().keySet();
            Set<String> differenceSet = new HashSet<String>(bigMapKey);
            differenceSet.removeAll(smallMapKey);
            for (String key : differenceSet) {
                userMap.put(key, allUserMap.get(key));
            }
        }
        return userMap;
    }

    /**
     * A user is included only when the earliest of their online and offline events, in list order,
     * is an offline event recorded after targetTime. For example, if a user's first event is
     * offline at 5000, targetTime 3000 includes them, while 6000 excludes them. A user whose first
     * event is online is never included. Every event is rescanned for each user.
     */
    public static Map<String, String> getBeforeUserListHaveOffline(PlaybackPlayInfo playbackPlayInfo, long targetTime) throws JSONException {
        Map<String, String> userMap = new ConcurrentHashMap<>();
        if (playbackPlayInfo == null) {
            return userMap;
        }
        if (playbackPlayInfo.getUserMap() == null || playbackPlayInfo.getUserMap().isEmpty()) {
            return userMap;
        }
        //获取所有事件列表
        if (playbackPlayInfo.getEventList() == null || playbackPlayInfo.getEventList().isEmpty()) {
            return userMap;
        }
        List<JSONObject> eventList = playbackPlayInfo.getEventList();
        int size = playbackPlayInfo.getEventList().size();
        Map<String, String> allUserMap = playbackPlayInfo.getUserMap();

        for (String uid : allUserMap.keySet()) {
            List<JSONObject> onlineOfflineList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                JSONObject jsonType = eventList.get(i);
                String type = jsonType.optString("type", "");
                //筛选出上线事件和下线事件
                if (EVENT_CLIENT_ONLINE.equals(type) || EVENT_CLIENT_OFFLINE.equals(type)) {
                    //判断两个uid是否是同一个人
                    if (EVENT_CLIENT_ONLINE.equals(type)) {
                        // Online events carry the uid inside an object at arguments[0], while
                        // offline events carry it as a plain string at arguments[0].
                        String oUid = jsonType.getJSONArray("arguments").getJSONObject(0).getString("uid");
                        if (uid.equals(oUid)) {
                            onlineOfflineList.add(jsonType);
                        }
                    } else if (EVENT_CLIENT_OFFLINE.equals(type)) {
                        String offUid = jsonType.getJSONArray("arguments").getString(0);
                        if (uid.equals(offUid)) {
                            onlineOfflineList.add(jsonType);
                        }
                    }
                }
            }

            //判断是否存在上线下线事件
            if (onlineOfflineList.size() > 0) {
                JSONObject jsonObject = onlineOfflineList.get(0);
                if (jsonObject != null && EVENT_CLIENT_OFFLINE.equals(jsonObject.optString("type", ""))) {  //判断是不是下线
                    String offUid = jsonObject.getJSONArray("arguments").getString(0);
                    long recordTime = jsonObject.optLong("recordTime");
                    //判断时间戳
                    if (targetTime < recordTime) {
                        userMap.put(offUid, allUserMap.get(offUid));
                    }
                }
            }
        }

        return userMap;
    }

    /**
     * Any JSONException is swallowed. A missing "customEvents" gives an empty list, and a
     * non-object entry stops the loop, keeping the entries collected before it.
     */
    private static List<JSONObject> getCustomEvents(JSONObject object) {
        List<JSONObject> eventList = new ArrayList<>();
        try {
            JSONArray jsonList = object.getJSONArray("customEvents");
            if (jsonList != null && jsonList.length() > 0) {
                int length = jsonList.length();
                for (int i = 0; i < length; i++) {
                    eventList.add(jsonList.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
        }
        return eventList;
    }


    /**
     * Each clientBroadcast event becomes {"uid", "content", "recordTime"}. The uid comes from
     * looking up arguments[0] in the user map. The content is the "d" field of the object at
     * arguments[1].
     */
    public static JSONArray getBusinessCustomEvents(PlaybackPlayInfo info) throws JSONException {
        JSONArray arr = new JSONArray();
        if (info == null) {
            return arr;
        }
        List<JSONObject> customEvent = info.getCustomEvent();
        if (customEvent == null) {
            return arr;
        }
        int size = customEvent.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject jsonType = customEvent.get(i);
                String type = jsonType.optString("type", "");
                if (CUSTOM_EVENT_CLIENTBROADCAST.equals(type)) {
                    String internalUserId = jsonType.getJSONArray("arguments").getString(0);
                    // If arguments[0] is not a key in the user map, this is null, and org.json's
                    // put with a null value leaves "uid" out of the output object.
                    String bussessId = info.getUserMap().get(internalUserId);
                    Object content = jsonType.getJSONArray("arguments").getJSONObject(1).get("d");
                    // Unlike the optLong calls elsewhere, getLong throws when "recordTime" is
                    // missing, which aborts the whole conversion.
                    long recordTime = jsonType.getLong("recordTime");

                    JSONObject jsonBussObj = new JSONObject();
                    jsonBussObj.put("uid", bussessId);
                    jsonBussObj.put("content", content);
                    jsonBussObj.put("recordTime", recordTime);
                    arr.put(jsonBussObj);
                }
            }
        }
        return arr;
    }


    /**
     * Maps uid to apiUid for users whose stored online event was recorded strictly before
     * seekTime. For example, recordTime 1000 with seekTime 1500 is included, but recordTime 1500
     * is not. A seekTime of 0 always returns an empty map.
     */
    public static Map<String, String> getSeekIntervalOnlineEvents(PlaybackPlayInfo info, long seekTime) {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (info == null) {
            return map;
        }
        if (seekTime == 0) {
            return map;
        }
        Map<String, PlaybackPlayInfo.OnlineUserBean> clientOnlineMap = info.getClientOnlineMap();
        if (clientOnlineMap == null) {
            return map;
        }
        if (clientOnlineMap.isEmpty()) {
            return map;
        }
        for (String key : info.getClientOnlineMap().keySet()) {
            if (clientOnlineMap.get(key) == null) {
                continue;
            }
            // Logs at error level once per online user on every call.
            Log.e("getSeekIntervalOts", "getSeekIntervalOnlineEvents: " + clientOnlineMap.get(key).getRecordTime() + "  ,seektime=" + seekTime + "  cha=" + (seekTime - clientOnlineMap.get(key).getRecordTime()));
            if (clientOnlineMap.get(key).getRecordTime() < seekTime) {
                map.put(key, clientOnlineMap.get(key).getApiUid());
            }
        }
        return map;
    }


    /**
     * Returns the entries of bigMap whose keys are not in smallMap. ConcurrentHashMap rejects null
     * values, so a null value in bigMap makes put throw NullPointerException.
     */
    public static <T, K> Map<T, K> getDifferenceSetMap(Map<T, K> bigMap, Map<T, K> smallMap) {
        Map<T, K> userMap = new ConcurrentHashMap<>();
        Set<T> bigMapKey = bigMap.keySet();
        Set<T> smallMapKey = smallMap.keySet();
        Set<T> differenceSet = new HashSet<T>(bigMapKey);
        differenceSet.removeAll(smallMapKey);
        for (T key : differenceSet) {
            userMap.put(key, bigMap.get(key));
        }
        return userMap;
    }


    /**
     * Returns the intersection of the two key sets, with values always taken from bigMap. For
     * example, {1:a,2:b} and {2:x} give {2:b}.
     */
    public static <T, K> Map<T, K> getSameMap(Map<T, K> bigMap, Map<T, K> smallMap) {
        Map<T, K> userMap = new ConcurrentHashMap<>();
        Set<T> bigMapKey = bigMap.keySet();
        Set<T> smallMapKey = smallMap.keySet();
        Set<T> sameSet = new HashSet<T>(bigMapKey);
        sameSet.retainAll(smallMapKey);
        for (T key : sameSet) {
            userMap.put(key, bigMap.get(key));
        }
        return userMap;
    }


}
