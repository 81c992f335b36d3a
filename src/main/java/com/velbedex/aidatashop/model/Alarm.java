/*
 * Gson model of an alarm record. It keeps both the newer fields (algorithm name, event time, image
 * URL) and the older ones (type, time, image), so a record in either shape can be read. Any field
 * whose key is absent from the JSON stays null.
 */
package com.velbedex.aidatashop.model;

import com.google.gson.annotations.SerializedName;

/**
 * 告警记录：algorithm_name、event_time、image_url 是新字段，type、time、image 是旧字段
 */
public class Alarm {
    /**
     * The annotations map snake_case JSON keys onto camelCase fields; the unannotated fields use
     * their own names as keys.
     */
    @SerializedName("algorithm_name")
    private String algorithmName;
    private String type;
    @SerializedName("device_sn")
    private String deviceSn;
    @SerializedName("event_time")
    private String eventTime;
    private String time;
    @SerializedName("image_url")
    private String imageUrl;
    private String image;

    public String getAlgorithmName() {
        return algorithmName;
    }

    public String getType() {
        return type;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImage() {
        return image;
    }
}
