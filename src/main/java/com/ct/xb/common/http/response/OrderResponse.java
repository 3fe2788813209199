/*
 * An order list reply: the page's orders and an int totalCount.
 */
package com.ct.xb.common.http.response;

import com.ct.xb.common.mode.XiaoBaiOrder;

import java.util.List;

public class OrderResponse {
    public List<XiaoBaiOrder> list;
    public int totalCount;
}
