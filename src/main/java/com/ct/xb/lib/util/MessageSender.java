/*
 * Thin helpers that send messages to a Handler. They fill what, obj, arg1, arg2 and an optional
 * Bundle on a Message obtained from that handler. The handler must be non-null, because every
 * method calls it directly.
 */
package com.ct.xb.lib.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageSender {

    public static void sendEmpty(Handler handler, int msgId) {
        handler.sendEmptyMessage(msgId);
    }

    public static void send(Handler handler, int msgId, Object obj) {
        sendWithData(handler, msgId, obj, 0, 0, null);
    }

    public static void sendWithData(Handler handler, int msgId, Object obj, int arg1, int arg2, Bundle bundle) {
        Message message = buildMessage(handler, msgId, obj, arg1, arg2, bundle);
        handler.sendMessage(message);
    }

    public static void sendDelayed(Handler handler, int msgId, long delay) {
        // The delay is in milliseconds, measured from the time of this call.
        handler.sendEmptyMessageDelayed(msgId, delay);
    }

    public static Message buildMessage(Handler handler, int msgId, Object obj, int arg1, int arg2, Bundle bundle) {

        // obtainMessage takes a pooled Message and sets its target to this handler, so sendMessage
        // delivers it back here.
        Message message = handler.obtainMessage();

        message.what = msgId;
        message.obj = obj;
        message.arg1 = arg1;
        message.arg2 = arg2;
        // A null bundle leaves the message's data unset.
        if (bundle != null) {
            message.setData(bundle);
        }

        return message;
    }
}
