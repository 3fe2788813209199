/*
 * Application that receives BluetoothChatService's connect-success callback, records it in a flag
 * and rebroadcasts the result as a CONNECT_RESULT intent with a "result" extra. The callback comes
 * from a connection thread, so it posts to resultHandler. A Handler built without a Looper runs
 * handleMessage on the thread that created it, here the main thread where the Application is
 * constructed.
 */
package com.daltavia.idcardreader;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class MyApplication extends Application implements BluetoothChatService.ConnectionListener
{
    /**
     * 保存全局的聊天服务类的实例化对象
     */
    private BluetoothChatService chatService = null;

    /**
     * 是否连接成功的标记
     */
    private boolean connected;

    private HandlerThread handlerThread;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.start();
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
        Log.i("dev", "isConnect="+connected);
    }

    @Override
    public void onConnectSuccess()
    {
        // The flag is set on the connection thread before the message is posted, so it is already
        // true when the broadcast goes out.
        setConnected(true);
        Log.i("dev", "onConnectSuccess");
        resultHandler.sendEmptyMessage(BluetoothChatService.CONNECT_SUCCESS);
    }
    /**
     * 将连接结果信息以广播发出
     */
    private Handler resultHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(BluetoothChatService.CONNECT_RESULT);
            // Each known result code is copied into the extra and broadcast, and unknown codes are
            // dropped.
            switch (msg.what){
                case BluetoothChatService.CONNECT_SUCCESS:
                    Log.i("dev", "CONNECT_SUCCESS连接成功");
                    intent.putExtra("result", BluetoothChatService.CONNECT_SUCCESS);

                    sendBroadcast(intent);
                    break;
                case BluetoothChatService.CONNECT_FAIL:
                    Log.i("dev", "CONNECT_FAIL连接失败");
                    intent.putExtra("result", BluetoothChatService.CONNECT_FAIL);

                    sendBroadcast(intent);
                    break;
                case BluetoothChatService.CONNECT_LOST:
                    Log.i("dev", "CONNECT_Lost连接丢失");
                    intent.putExtra("result", BluetoothChatService.CONNECT_LOST);

                    sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    };

}
