/*
 * Receives the result of the IP lookup that AddressUpdater starts as its fallback, and ends the
 * chain. It stores the address through the updater's context, or resets the tracker fields to the
 * placeholder. It then signals the updater's handler with 0 or 1, as the first-stage listener
 * does.
 */
package cn.welravia.android.usragent.location;

import cn.welravia.android.usragent.UserAgentTracker;
import cn.welravia.android.usragent.http.LogUtil;

/**
 * <p>
 * ip定位结果回调函数<br>
 *
 */
final class IpLocateListener implements LocationListener
{
	/**
	 * Only its context and handler fields are read; they supply the tracker's context and the
	 * optional message target.
	 */
	private AddressUpdater locator;

    IpLocateListener(AddressUpdater addressupdater)
    {
        locator = addressupdater;
    }

    /**
     * A result that is null or unknown gets the same treatment as a failure. The only difference
     * is the log line, which dereferences the result.
     */
    public final void onResult(Object obj)
    {
        AddressInfo addressinfo = (AddressInfo)obj;
        // A usable address overwrites country, province and city, sets region to the placeholder,
        // and sends message 0.
        if(addressinfo != null && !addressinfo.isUnknown())
        {
            UserAgentTracker.setCountry(locator.context, addressinfo.getCountry());
            UserAgentTracker.setProvince(locator.context, addressinfo.getProvince());
            UserAgentTracker.setCity(locator.context, addressinfo.getCity());
            UserAgentTracker.setRegion(locator.context, "\u672A\u77E5");
            if(locator.handler != null)
                locator.handler.sendEmptyMessage(0);
        } else
        {
            // The reset runs only when at least one of country, province or city differs from the
            // placeholder, which avoids writing values already stored.
            if(!"\u672A\u77E5".equals(UserAgentTracker.getCountry(locator.context)) || !"\u672A\u77E5".equals(UserAgentTracker.getProvince(locator.context)) || !"\u672A\u77E5".equals(UserAgentTracker.getCity(locator.context)))
            {
                UserAgentTracker.setCountry(locator.context, "\u672A\u77E5");
                UserAgentTracker.setProvince(locator.context, "\u672A\u77E5");
                UserAgentTracker.setCity(locator.context, "\u672A\u77E5");
                UserAgentTracker.setRegion(locator.context, "\u672A\u77E5");
            }
            if(locator.handler != null)
                locator.handler.sendEmptyMessage(1);
        }
        LogUtil.log("locate", "\u5B9A\u4F4D\u7ED3\u679C\uFF1A ip : " + addressinfo.toString());
    }

    /**
     * Called when the IP lookup itself fails. With no further fallback, the tracker ends at the
     * placeholder values and the handler gets message 1.
     */
    public final void onFail()
    {
        if(!"\u672A\u77E5".equals(UserAgentTracker.getCountry(locator.context)) || !"\u672A\u77E5".equals(UserAgentTracker.getProvince(locator.context)) || !"\u672A\u77E5".equals(UserAgentTracker.getCity(locator.context)))
        {
            UserAgentTracker.setCountry(locator.context, "\u672A\u77E5");
            UserAgentTracker.setProvince(locator.context, "\u672A\u77E5");
            UserAgentTracker.setCity(locator.context, "\u672A\u77E5");
            UserAgentTracker.setRegion(locator.context, "\u672A\u77E5");
        }
        if(locator.handler != null)
            locator.handler.sendEmptyMessage(1);
        // Logged on every failure, including when the fields were already at the placeholder and
        // left alone.
        LogUtil.log("locate", "\u5B9A\u4F4D\u7ED3\u679C\uFF1A \u5931\u8D25 \u3002 ");
    }
}
