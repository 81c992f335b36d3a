/*
 * Gson model of one entry in the device list returned by api/device/list, with its ids, status and
 * stream details.
 */
package com.velbedex.aidatashop.model;

/**
 * 设备列表项：门禁设备（deviceType 为 1）或摄像头
 */
public class DeviceItem {
    private Long deviceId;
    private String deviceSN;
    private String deviceName;
    private Integer status;
    private Integer deviceType;
    private String p2pcode;
    private String streamurl;

    public Long getDeviceId() {
        return deviceId;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getStatus() {
        return status;
    }

    public String getP2pcode() {
        return p2pcode;
    }

    public String getStreamurl() {
        return streamurl;
    }

    /**
     * deviceType is a boxed Integer and is null when the key is missing, so the null check comes
     * first. A missing type, or any value other than 1, counts as not an access-control device.
     */
    public boolean isAccessControlDevice() {
        return deviceType != null && deviceType == 1;
    }
}
