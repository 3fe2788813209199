/*
 * Loads the order status table from a bundled JSON asset, then uses it to fill in display fields
 * on each order of a parsed order reply; callers load the table first and pass it into
 * parseOrders.
 */
package com.ct.xb.common.util;

import android.content.Context;

import com.ct.xb.common.http.response.OrderResponse;
import com.ct.xb.common.mode.OrderStatus;
import com.ct.xb.common.mode.XiaoBaiOrder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 订单状态: the status list from the asset orderStatus.txt gives each order its description and
 * colour (type 1 green, type 2 red, others gray).
 */
public class OrderStatusHelper {

    private static final String STATUS_FILE = "orderStatus.txt";

    /**
     * null if the asset cannot be read.
     */
    public List<OrderStatus> loadOrderStatuses(Context context) {
        // Any failure, whether an unreadable asset or bad JSON, gives null, and parseOrders then
        // returns its orders without descriptions.
        try {
            String json = new AssetReader().readAsset(context, STATUS_FILE);
            return new Gson().fromJson(json, new TypeToken<List<OrderStatus>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * null if the json cannot be parsed.
     */
    public OrderResponse parseOrders(Context context, List<OrderStatus> statuses, String json) {
        OrderResponse response;
        try {
            response = new Gson().fromJson(json, OrderResponse.class);
        } catch (Exception e) {
            return null;
        }
        // With no order list or no status table, the reply is returned as parsed and no order
        // fields are touched.
        if (response == null || response.list == null || statuses == null) {
            return response;
        }
        for (XiaoBaiOrder order : response.list) {
            // There is no break, so when two entries share a key the last one in the table
            // decides; an order whose code matches no key keeps its fields.
            for (OrderStatus status : statuses) {
                if (status.key != null && status.key.equals(order.getOrder_status_code())) {
                    // The colour is stored as a name string, such as color_green, not as a colour
                    // value.
                    order.order_status_description = status.value;
                    order.order_status_color = status.type == 1 ? "color_green"
                            : status.type == 2 ? "color_red" : "color_gray";
                }
            }
        }
        return response;
    }
}
