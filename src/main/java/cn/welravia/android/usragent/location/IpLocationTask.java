/*
 * Looks up the address of an IP in the background. The first parameter, or "" when it is absent or
 * null, is URL-encoded as UTF-8 and appended to the query URL, and UserAgentTracker.requestJson
 * fetches the reply. A null reply or any exception gives null, so the listener gets onFail.
 * optString returns "" for an absent key, which AddressInfo counts as missing.
 */
package cn.welravia.android.usragent.location;

import android.content.Context;

import cn.welravia.android.usragent.UserAgentTracker;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * ip定位：向ip定位服务器查询地址。参数为要查询的ip，空串表示查询本机的出口ip。
 * 应答：{"country":"","province":"","city":""}
 */
final class IpLocationTask extends LocateTask {

    private static final String IP_LOCATE_URL = "http://www.iplocation-server.example:9010/iplocation/locate.do?ip=";

    IpLocationTask(Context context) {
    }

    @Override
    protected AddressInfo doInBackground(String... params) {
        try {
            String ip = params.length > 0 && params[0] != null ? params[0] : "";
            JSONObject json = UserAgentTracker.requestJson(IP_LOCATE_URL + URLEncoder.encode(ip, "UTF-8"));
            if (json == null) {
                return null;
            }
            return new AddressInfo(json.optString("country"), json.optString("province"),
                    json.optString("city"), "ip " + json.optString("ip"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
