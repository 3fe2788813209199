/*
 * Finds the device's location and stores country, province and city in UserAgentTracker. A
 * CdmaLocateTask runs first; if it fails or reports an incomplete address, an IpLocationTask runs
 * with an IpLocateListener, which does the same store-and-signal work. Both tasks are
 * asynchronous, so locate returns before any result is known. The context and handler fields are
 * shared with IpLocateListener. The handler, if present, gets message 0 when an address was stored
 * and 1 when the fields were reset to the placeholder.
 */
package cn.welravia.android.usragent.location;

import android.content.Context;
import android.os.Handler;
import cn.welravia.android.usragent.UserAgentTracker;
import cn.welravia.android.usragent.http.LogUtil;

/**
 * 地址信息采集核心类
 * 首先执行基站定位
 * 无结果或失败时执行ip定位
 * 最后设置到统计SDK中
 *
 */
public final class AddressUpdater{
	/**
	 * Package-private so that IpLocateListener can read it through its AddressUpdater reference.
	 */
	Context context;
	/**
	 * May be null; every send is guarded, so with no handler the results are only stored and
	 * logged.
	 */
	Handler handler;

    public AddressUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Runs asynchronously: the call only starts the first task, and all tracker writes happen
     * later in the listener callbacks.
     */
    public final void locate() {
        LocationListener locationlistener = new LocationListener()
        {
            public final void onResult(Object obj) {
                AddressInfo addressinfo = (AddressInfo)obj;
                // An incomplete result hands over to the IP lookup and returns early, so no
                // handler message is sent and nothing is logged here; the IP listener does both
                // later.
                if(addressinfo.isIncomplete())
                {
                    IpLocateListener iplocatelistener = new IpLocateListener(AddressUpdater.this);
                    IpLocationTask iplocationtask = new IpLocationTask(context);
                    iplocationtask.setListener(iplocatelistener);
                    iplocationtask.execute(new String[] {
                        ""
                    });
                    LogUtil.log("locate", "mCdmaLocation noresult");
                    return;
                } else
                if(addressinfo != null && !addressinfo.isUnknown())
                {
                    UserAgentTracker.setCountry(context, addressinfo.getCountry());
                    UserAgentTracker.setProvince(context, addressinfo.getProvince());
                    UserAgentTracker.setCity(context, addressinfo.getCity());
                    // Region is set to the same placeholder on every path, even when a real
                    // address is stored.
                    UserAgentTracker.setRegion(context, "\u672A\u77E5");
                    if(handler != null)
                        handler.sendEmptyMessage(0);
                } else
                {
                    // The four fields are rewritten only if at least one of the three read back
                    // differs from the placeholder. For example, a stored country with province
                    // and city already at the placeholder still resets all four.
                    if(!"\u672A\u77E5".equals(UserAgentTracker.getCountry(context)) || !"\u672A\u77E5".equals(UserAgentTracker.getProvince(context)) || !"\u672A\u77E5".equals(UserAgentTracker.getCity(context)))
                    {
                        UserAgentTracker.setCountry(context, "\u672A\u77E5");
                        UserAgentTracker.setProvince(context, "\u672A\u77E5");
                        UserAgentTracker.setCity(context, "\u672A\u77E5");
                        UserAgentTracker.setRegion(context, "\u672A\u77E5");
                    }
                    if(handler != null)
                        handler.sendEmptyMessage(1);
                }
                LogUtil.log("locate", "\u5B9A\u4F4D\u7ED3\u679C\uFF1A cdma : " + addressinfo.toString());
            }

            // A failed first lookup takes the same IP fallback as an incomplete result.
            public final void onFail()
            {
                IpLocateListener iplocatelistener = new IpLocateListener(AddressUpdater.this);
                IpLocationTask iplocationtask = new IpLocationTask(context);
                iplocationtask.setListener(iplocatelistener);
                iplocationtask.execute(new String[] {
                    ""
                });
                LogUtil.log("locate", "mCdmaLocation fail");
            }
        };
        CdmaLocateTask cdmalocatetask = new CdmaLocateTask(context);
        cdmalocatetask.setListener(locationlistener);
        cdmalocatetask.execute(new String[] {
            ""
        });
    }

}
