/*
 * Callback with one success result and one failure message.
 */
package cn.welravia.android.usragent;

public interface TaskCallBack {
	public void Succ(Object ret);
	public void Fail(String stateMessage);
}
