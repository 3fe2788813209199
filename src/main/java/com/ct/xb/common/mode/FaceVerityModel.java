/*
 * A status and data pair. toString serializes it with a new Gson each call, and Gson omits null
 * fields by default.
 */
package com.ct.xb.common.mode;

import com.google.gson.Gson;

/**
 * 活体/证件识别结果, handed to the web page as JSON.
 */
public class FaceVerityModel {
    private String status;
    private String data;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
