package com.Evtator.reader;

/**
 * The default does nothing. One disconnect may report false twice, once from the broadcast and
 * once from disconnect().
 */
public abstract class ConnectionListener {
	
	/**
	 * 链接状态改变
	 *
	 * @param isConnected 是否连接
	 */
	public void onConnectionChanged(boolean isConnected) {
		
	}
}
