/*
 * Slot indexes for the per-network upload and download entries of TrafficStatistics' six-element
 * arrays.
 */
package cn.welravia.android.usragent;

final class TrafficIndex {
	
	//混合网用此索引
	public static int MOBILE_UPLOAD = 2;
	public static int MOBILE_DOWNLOAD = 3;
	public static int WIFI_UPLOAD = 4;
	public static int WIFI_DOWNLOAD = 5;
	
}
