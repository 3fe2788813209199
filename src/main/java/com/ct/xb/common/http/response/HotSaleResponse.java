/*
 * One hot sale entry, with a display flag, creator and modifier details, times as long values, and
 * a title, icon, link and description; it has getters only.
 */
package com.ct.xb.common.http.response;

/**
 * Does not extend Response, so it has no code field and no isSuccess check.
 */
public class HotSaleResponse {
    public String configId;
    public String isDisplay;
    public String createUser;
    public long createTime;
    public String modifyUser;
    public long modifyTime;

    public String title;
    public String iconUrl;
    public String url;
    public String desc;

    public String getConfigId() {
        return configId;
    }

    public String getIsDisplay() {
        return isDisplay;
    }

    public String getCreateUser() {
        return createUser;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * getUrl returns the stored link, not a request address as Request.getUrl does.
     */
    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }
}
