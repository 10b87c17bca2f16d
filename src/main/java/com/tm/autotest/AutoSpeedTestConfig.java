package com.tm.autotest;

import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedTestConfig;

import org.json.JSONObject;

/**
 *  自动速度测试配置信息
 *  the Configuration of the automatic speed test.
 *
 */
public final class AutoSpeedTestConfig extends SpeedTestConfig {
    /**
     * 构造方法，将json类型的配置数据转换为本地变量
     * @param json 服务器传来的json类型的配置数据
     */
    public AutoSpeedTestConfig(JSONObject json) {
        this.loadFromJson(json);
    }

    /**
     * 构造方法，
     */
    public AutoSpeedTestConfig(){}

    /**
     * 获取类型为自动速度测试的类型名
     * @return 测试类型名
     */
    @Override
    public final String getTypeName() {
        return "automatic";
    }

    /**
     * 将json格式的数据转换成本地变量
     * @param jObject 服务器返回的json串
     */
    @Override
    public final void loadFromJson(JSONObject jObject) {
        // Superclass settings load first. The two extra keys are set only when present, so absent
        // ones keep the getter defaults -1 and "". A null jObject throws at the has() call.
        super.loadFromJson(jObject);
        if (jObject.has(TM_CORE_ST_AUTO_BATTLIMIT)) {
            this.put(TM_CORE_ST_AUTO_BATTLIMIT, jObject.optInt(TM_CORE_ST_AUTO_BATTLIMIT, -1));
        }

        if (jObject.has(STRING_VIDEO_URL)) {
            this.put(STRING_VIDEO_URL, jObject.optString(STRING_VIDEO_URL, ""));
        }
    }

    /**
     * 覆盖父类方法，返回此实例的JSONObject表示形式。
     */
    @Override
    public final JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        // When the superclass gives null, null is returned without the extra keys. A failed put is
        // logged and the partly filled object is returned.
        if (jsonObject != null) {
            try {
                jsonObject.put(TM_CORE_ST_AUTO_BATTLIMIT, this.getInt(TM_CORE_ST_AUTO_BATTLIMIT, -1));
                jsonObject.put(STRING_VIDEO_URL, getVideoUrl());
            } catch (Exception ex) {
                Monitor.logException(ex);
            }
        }
        return jsonObject;
    }

    public final String getVideoUrl() {
        return this.getString(STRING_VIDEO_URL, "");
    }


    private static final String STRING_VIDEO_URL = "core.st.video.utl";
    /**
     * 即自动速度测试的电量阈值配置名
     */
    private static final String TM_CORE_ST_AUTO_BATTLIMIT = "tm.core.st.auto.battlimit";
}
