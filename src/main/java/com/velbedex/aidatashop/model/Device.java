/*
 * Gson model of a device with a video address. The field names are the JSON keys exactly, which is
 * why they keep underscores.
 */
package com.velbedex.aidatashop.model;

/**
 * 带视频地址的设备
 */
public class Device {
    private String device_name;
    private String update_at;
    private String device_video;

    public String getDevice_name() {
        return device_name;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public String getDevice_video() {
        return device_video;
    }
}
