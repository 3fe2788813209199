/*
 * The base for the locating tasks: subclasses compute an AddressInfo in doInBackground, and
 * onPostExecute hands it on, on the main thread.
 */
package cn.welravia.android.usragent.location;

import android.os.AsyncTask;

/**
 * 定位任务：后台定位，结果交给监听器（没有结果时为 onFail）
 */
abstract class LocateTask extends AsyncTask<String, Void, AddressInfo> {

    private LocationListener listener;

    void setListener(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AddressInfo result) {
        // Without a listener, the result is dropped.
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.onFail();
        } else {
            listener.onResult(result);
        }
    }
}
