/*
 * One page of notices, plus how many remain after it.
 */
package com.ct.xb.common.http.response;

import com.ct.xb.common.mode.NoticeInfo;

import java.util.List;

public class NoticeResponse {
    public List<NoticeInfo> list;
    /** 剩余公告数, 0 on the last page */
    public int surplusCount;
}
