/*
 * Produces one UUID per install and keeps it both in a static field and in private preferences, so
 * later processes read back the same value.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.welravia.android.usragent.http.LogUtil;

import java.util.UUID;

/**
 * 获取设备Id(UUID)
 * 
 */
public class DeviceUuid {
	private static UUID deviceUuid;

	public DeviceUuid(Context mContext) {

		final SharedPreferences prefs = mContext.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
		// Only the first construction in a process computes the UUID; later ones return at once.
		if (deviceUuid == null) {
			synchronized (DeviceUuid.class) {
				try {
					final String id = prefs.getString("device_uuid", null);
					if (id != null) {
						deviceUuid = UUID.fromString(id);
					} else {
						final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						// A name-based UUID from ANDROID_ID is preferred unless that id is null or
						// one fixed excluded value; next comes the telephony device id, and last a
						// random UUID.
						if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
							deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
						} else {
							final String deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
							if (deviceId != null && !deviceId.equals("")) {
								deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));

							} else {
								deviceUuid = UUID.randomUUID();
							}
						}
						prefs.edit().putString("device_uuid", deviceUuid.toString()).commit();
					}

				} catch (Exception e) {
					LogUtil.e("UUID Exception:" + e.toString());
					e.printStackTrace();
					// On any failure a random UUID is used and stored, so the field is still set
					// after an error.
					deviceUuid = UUID.randomUUID();
					prefs.edit().putString("device_uuid", deviceUuid.toString()).commit();
				}
			}
		}
	}

	/**
	 * 获取设备ID
	 * 
	 * @return
	 */
	public static String getDeviceUuid() {
		// Requires a prior constructor call; before that the field is null.
		return deviceUuid.toString();
	}
}
