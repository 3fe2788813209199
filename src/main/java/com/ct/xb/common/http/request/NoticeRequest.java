/*
 * A request for getNotice under Request.getUrl's base; startId and type are strings, while count
 * is an int, and each is set through its own setter.
 */
package com.ct.xb.common.http.request;

/**
 * 公告, startId "0" for the newest, then the last noticeId shown
 */
public class NoticeRequest extends Request {
    private String startId;
    private String type;
    private int count;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/home/getNotice";
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
