/*
 * Collects analytics for a live session and posts them as JSON to a tracking service through an
 * InvokingPipeline named "Live_Analysis". The constructor fixes the session id and start time, and
 * init stores the room and system ids, reads the host app's version and starts two repeating
 * actions: a resource sample every 5 seconds and a collect report that re-posts itself 3 seconds
 * after each upload. Each public send method queues an action that rebuilds the shared mJsonObject
 * with the common fields, adds a type and an info object, then uploads. The ids are static, so all
 * instances report under whatever was set last.
 */
package com.lanberio.paassdk.analysis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanberio.paassdk.queue.impl.InvokingPipeline;
import com.lanberio.paassdk.utils.OkhttpUtils;
import com.lanberio.paassdk.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveAnalysis {
    public static final String SDK_NAME = "dby-pass-android-sdk";
    private static final String SDK_VERSION = "1.0";

    public static final String COLLECT = "/collect";
    public static final String COLLECT_EVENT = "/collect-event";
    public static final String COLLECT_SEQUENCE = "/collect-sequence";

    private static final String courseType = "channel";
    private static final String os = "Android";
    private static final String platform = "native";
    private JSONObject mJsonObject;
    private Context mContext;

    /**
     * Static and so shared by every instance: each new LiveAnalysis replaces sessionId, and each
     * init replaces roomId and systemId.
     */
    private static String roomId, sessionId, systemId;
    /**
     * Filled by init with codes 1 to 4. Any other code gives null from get, and putting a null
     * value into a JSONObject removes the key, so that report carries no "action" or "direction".
     */
    private static Map<Integer, String> mediaswitchMap = new HashMap<>();
    private long mAppVersionCode;
    /**
     * Set by sendCollect when it queues, not when collectAction runs, so a report queued with a
     * 3000 ms delay has a "from" about 3 seconds before it is built.
     */
    private long collectStartTime = 0;
    private String packagename = "";
    private String mAppVersionName = "";
    private String CPP_SDK_VERSION = "";
    private long sessionStarttime = 0;
    /**
     * Filled only by init. It is a ConcurrentHashMap, so other threads can read it while init
     * writes it.
     */
    public Map<String, String> devInfo = new ConcurrentHashMap<>();

    private InvokingPipeline invokingPipeline;



    public LiveAnalysis(){
        sessionStarttime = System.currentTimeMillis();
        sessionId = UUIDUtils.getSissionId();
        mJsonObject = new JSONObject();
        invokingPipeline = new InvokingPipeline("Live_Analysis");
    }
    /**
     * A null context returns before anything is stored or scheduled. The ids are set before
     * systemtop and sendCollect queue their actions, so those reports carry them. The first sample
     * runs after 5000 ms, and the first collect report is queued with no delay.
     */
    public void init(String mroomId, String msystemId, Context context, String version){
        if(context==null) return;
        this.CPP_SDK_VERSION = version;
        mContext = context;
        roomId = mroomId;
        systemId = msystemId;
        initmediaswitchMap();
        getApplicationInfo(mContext);

        systemtop();
        sendCollect(0);
        devInfo.put("os", os);//环境信息
        devInfo.put("client", SDK_NAME);
        devInfo.put("clientVer", SDK_VERSION);
        devInfo.put("sessionId", sessionId);
        devInfo.put("startTime", String.valueOf(sessionStarttime));
    }

    /**
     * Quitting the pipeline is what ends the repeating actions, since they only continue by
     * posting themselves back to it.
     */
    public void destroy(){
        if (invokingPipeline != null) {
            invokingPipeline.quit();
        }
        if (mSystemTop != null) {
            mSystemTop = null;
        }
    }

    public void postAsyn(InvokingPipeline.Action action){
        if (invokingPipeline != null) {
            invokingPipeline.queueEvent(action);
        }
    }

    public void postAsyn(InvokingPipeline.Action action, int delay){
        if (invokingPipeline != null) {
            invokingPipeline.queueEvent(action, delay);
        }
    }

     /**
      * Replaces the shared object rather than clearing it, so keys from the previous report, such
      * as "info", "range" or "step", never leak into the next one.
      */
     private void initJSONOBJ() {
         mJsonObject = new JSONObject();
         try {
             mJsonObject.put("sessionId", sessionId);
             mJsonObject.put("systemId", systemId);
             mJsonObject.put("roomId", roomId);
             mJsonObject.put("role", 2);
             mJsonObject.put("live", 1);
             mJsonObject.put("courseType", courseType);
             mJsonObject.put("os", os);
             mJsonObject.put("platform", platform);
             mJsonObject.put("client", SDK_NAME);
             mJsonObject.put("clientVer", SDK_VERSION);
             mJsonObject.put("startTime", sessionStarttime);
         } catch (Exception e) {
         }
     }
     private static void initmediaswitchMap(){
         mediaswitchMap.put(1, "publish");
         mediaswitchMap.put(2, "unpublish");
         mediaswitchMap.put(3, "subscribe");
         mediaswitchMap.put(4, "unsubscribe");
     }

    public void sendInit() {
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "init");
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * appVer joins name and code with a dash: versionName "2.3" and versionCode 45 give "2.3-45".
     * If the package lookup failed, the fields keep their defaults and the value is "-0".
     */
    public void sendEnvInfo(final String authinfoStr){
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "envinfo");
                    JSONObject info = new JSONObject();
                    info.put("enterRoomUrl", authinfoStr);
                    info.put("appPack", packagename);
                    info.put("appVer", mAppVersionName+"-"+mAppVersionCode);
                    info.put("sdkVer", CPP_SDK_VERSION);
                    info.put("device", android.os.Build.BRAND);
                    info.put("model", android.os.Build.MODEL);
                    info.put("osRelease", android.os.Build.VERSION.RELEASE);
                    mJsonObject.put("info", info);
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Stream type 0 reports "audio" and any other value reports "video". Success is true only when
     * failReason is exactly the empty string. A null failReason gives false, and its key is
     * dropped from info.
     */
    public void sendMediaswitch(final int streamType, final int action, final String streamId, final String failReason){
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "mediaswitch");
                    JSONObject info = new JSONObject();
                    info.put("streamType", streamType == 0 ? "audio":"video");
                    info.put("action", mediaswitchMap.get(action));
                    info.put("streamUid", streamId);
                    info.put("success", "".equals(failReason));
                    info.put("failReason", failReason);
                    info.put("deviceName", android.os.Build.DEVICE);
                    mJsonObject.put("info", info);
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The resolution is reported as text, so 720 becomes "720p". The direction uses the same
     * code-to-name map as sendMediaswitch.
     */
    public void sendVideoresolution(final int resolution, final int action, final String streamId){
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "videoresolution");
                    JSONObject info = new JSONObject();
                    info.put("value", resolution+"p");
                    info.put("direction", mediaswitchMap.get(action));
                    info.put("streamUid", streamId);
                    mJsonObject.put("info", info);
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }
    public void clientOnLine(){
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "online");
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }

    public void clientOffLine(){
        postAsyn(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    initJSONOBJ();
                    mJsonObject.put("type", "offline");
                    upload("https://tracking.example/collect-event", mJsonObject.toString());
                } catch (Exception e) {
                }
            }
        });
    }

    private List<Float> appCpuUsage = new ArrayList<>();
    private List<Float> appMem = new ArrayList<>();
    /**
     * Takes a sample and then posts itself again with a 5000 ms delay, so the period is 5 seconds
     * plus the time the sample and any upload take.
     */
    InvokingPipeline.Action mSystemTop = new InvokingPipeline.Action() {
        @Override
        public void run() {
            realupdateSystemTop();
            systemtop();
        }
    };

    public void systemtop(){
        postAsyn(mSystemTop, 5000);
    }

    /**
     * Adds one CPU and one memory sample per call and reports only on every third call.
     * fromTimestamp goes back three 5000 ms steps: a report built at 100000 gets 85000. The same
     * two arrays are written under both the system and the app keys. Both lists are cleared
     * whether or not the upload throws, so the next batch always starts from zero samples.
     */
    private void realupdateSystemTop(){
        appCpuUsage.add(SystemUtils.getCpuDataForO());
        appMem.add(SystemUtils.getMemoryData(mContext));
        if(appCpuUsage.size() == 3){
            try {
                initJSONOBJ();
                mJsonObject.put("type", "systemtop");
                mJsonObject.put("step", 5000);
                mJsonObject.put("fromTimestamp", System.currentTimeMillis()-15000);
                JSONObject info = new JSONObject();
                JSONArray cpuarr_temp = new JSONArray();
                for (Float cpuuse : appCpuUsage) {
                    cpuarr_temp.put(cpuuse);
                }
                JSONArray memarr_temp = new JSONArray();
                for (Float mem : appMem) {
                    memarr_temp.put(mem);
                }
                info.put("systemCpuUsage", cpuarr_temp);
                info.put("appCpuUsage", cpuarr_temp);
                info.put("systemMemUsage", memarr_temp);
                info.put("appMemUsage", memarr_temp);
                mJsonObject.put("range", info);
                upload("https://tracking.example/collect-sequence", mJsonObject.toString());
                appCpuUsage.clear();
                appMem.clear();
            } catch (Exception e) {
                appCpuUsage.clear();
                appMem.clear();
            }
        }
    }

    /**
     * Reports a 30 second range starting at collectStartTime: a start of 1000000 gives from
     * 1000000 and to 1030000. It then calls sendCollect(3000), which resets the start time and
     * posts this same action again, so the reports continue until the pipeline stops running them.
     */
    InvokingPipeline.Action collectAction = new InvokingPipeline.Action() {
        @Override
        public void run(){
            try {
                 initJSONOBJ();
                 JSONArray jsonArray = new JSONArray();
                 JSONObject range_json = new JSONObject();
                 range_json.put("from", collectStartTime);
                 range_json.put("to", collectStartTime+30000);
                 range_json.put("type", "continue");
                 jsonArray.put(range_json);
                 mJsonObject.put("range", jsonArray);
                 upload("https://tracking.example/collect", mJsonObject.toString());
                 sendCollect(3000);
             }catch (Exception e){
             }
         }
     };

    /**
     * The start time is taken before posting so the range begins when the report is requested.
     */
    public void sendCollect(int delay){
        collectStartTime = System.currentTimeMillis();
        postAsyn(collectAction, delay);
    }

    public void sendVideorender(){

    }

    /**
     * The post's result is not checked, so a failed upload is neither retried nor reported.
     */
    private void upload(String uploadUrl, String json_str){
        OkhttpUtils.getInstance().postSynJson(uploadUrl, json_str);
    }

    /**
     * An unknown package throws NameNotFoundException and leaves the version fields at their
     * defaults. A null PackageManager returns after only the package name is set. The
     * getApplicationInfo result is discarded, so the call acts only as an existence check. The int
     * versionCode is widened into the long field.
     */
    public void getApplicationInfo(Context mContext) {
        try {
            packagename = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            if (pm == null)
                return;
            pm.getApplicationInfo(packagename, 0);
            PackageInfo p = pm.getPackageInfo(packagename, 0);
            mAppVersionName = p.versionName;
            mAppVersionCode = p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
    }
}
