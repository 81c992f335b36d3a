/*
 * Gson model of a face photo record. The field faceimge keeps the JSON key's spelling and may hold
 * a relative path rather than a full URL.
 */
package com.velbedex.aidatashop.model;

/**
 * 人脸照片：faceimge 可以是相对路径
 */
public class FaceImage {
    private String name;
    private String update_at;
    private String faceimge;

    public String getName() {
        return name;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public String getFaceimge() {
        return faceimge;
    }
}
