/*
 * Switches traffic sampling between Wi-Fi and mobile when the device's connectivity changes. It
 * compares the active network type with the stored previous type and stops or starts the matching
 * sample on UsrActionAgent.mTrafficAmount. It does nothing until that tracker exists.
 */
package cn.welravia.android.usragent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver
{

	/**
	 * Only read here and never written, so with its initial -123, which matches neither type, a
	 * Wi-Fi event starts the Wi-Fi sample and a mobile event starts the mobile sample.
	 */
	public static int OLDCONNTYPE = -123;
	public static int DEFAULTTYPE = -123;

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Broadcasts that arrive before the traffic tracker exists are dropped.
		if ( UsrActionAgent.mTrafficAmount == null )
		{
			return;
		}
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo nInfo = connMgr.getActiveNetworkInfo( );

		if ( nInfo != null
				&& nInfo.getType( ) == ConnectivityManager.TYPE_WIFI )
		{
			// WIFI
			if ( OLDCONNTYPE == ConnectivityManager.TYPE_MOBILE )
			{
				UsrActionAgent.mTrafficAmount.stopMobileSample( );
				UsrActionAgent.mTrafficAmount.startWifiSample( );
			}
			else if ( OLDCONNTYPE != ConnectivityManager.TYPE_WIFI )
			{
				UsrActionAgent.mTrafficAmount.startWifiSample( );
			}
		}
		else if ( nInfo != null
				&& nInfo.getType( ) == ConnectivityManager.TYPE_MOBILE )
		{
			// MOBILE
			if ( OLDCONNTYPE != ConnectivityManager.TYPE_MOBILE )
			{
				if ( OLDCONNTYPE == ConnectivityManager.TYPE_WIFI )
					UsrActionAgent.mTrafficAmount.stopWifiSample( );
				UsrActionAgent.mTrafficAmount.startMobileSample( );
			}
		}
		else
		{
			// 网络不可用
			if ( OLDCONNTYPE == ConnectivityManager.TYPE_WIFI )
			{
				UsrActionAgent.mTrafficAmount.stopWifiSample( );
			}
			else if ( OLDCONNTYPE == ConnectivityManager.TYPE_MOBILE )
			{
				UsrActionAgent.mTrafficAmount.stopMobileSample( );
			}

		}

	}

}
