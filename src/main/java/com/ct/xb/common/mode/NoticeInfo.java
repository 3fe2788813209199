/*
 * Holds one notice: id, title, content, start and end times, a visibility flag, and creation and
 * modification times, with a setter and a getter for each field.
 */
package com.ct.xb.common.mode;

/**
 * 公告
 */
public class NoticeInfo {
    private String noticeId;// id

    private String noticeTitle;// 标题

    private String noticeContent;

    /**
     * noticeStdate and noticeEddate are long values; nothing here checks that the end is not
     * before the start.
     */
    private long noticeStdate;

    private long noticeEddate;

    /**
     * isVisual is a String, not a boolean, and is stored as given.
     */
    private String isVisual;

    /**
     * The time fields are primitive long, so an unset one reads as 0 rather than null.
     */
    private long createTime;

    private long modifyTime;

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public void setNoticeStdate(long noticeStdate) {
        this.noticeStdate = noticeStdate;
    }

    public void setNoticeEddate(long noticeEddate) {
        this.noticeEddate = noticeEddate;
    }

    public void setIsVisual(String isVisual) {
        this.isVisual = isVisual;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }


    public String getNoticeId() {
        return noticeId;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public long getNoticeStdate() {
        return noticeStdate;
    }

    public long getNoticeEddate() {
        return noticeEddate;
    }

    public String getIsVisual() {
        return isVisual;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }


    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }
    public String getNoticeContent() {
        return noticeContent;
    }
}
