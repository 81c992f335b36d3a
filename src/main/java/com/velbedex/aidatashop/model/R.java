package com.velbedex.aidatashop.model;

/**
 * 接口统一返回：code 为 0 表示成功
 */
public class R<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
