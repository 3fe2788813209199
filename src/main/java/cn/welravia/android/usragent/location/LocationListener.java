/*
 * LocateTask.onPostExecute calls one of these for each task it finishes.
 */
package cn.welravia.android.usragent.location;

/**
 * 定位结果回调
 */
interface LocationListener {

    /** @param obj 定位结果 AddressInfo，不为 null **/
    void onResult(Object obj);

    void onFail();
}
