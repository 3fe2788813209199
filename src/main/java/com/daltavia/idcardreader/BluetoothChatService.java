/*
 * Manages one Bluetooth RFCOMM link to a serial device. connect opens a socket for the SPP UUID
 * and hands it to connectWithSocket, which replaces any earlier threads and starts a
 * ConnectedThread; that thread keeps appending incoming bytes to a shared 51200-byte buffer.
 * Callers then alternate write, which clears that buffer and sends a request, with read, which
 * waits for the reply to arrive and stop growing before copying it out. The state field gates
 * write and read, and stop or a lost connection tears everything down.
 */
package com.daltavia.idcardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 此类完成与远程设备连接的所有工作的蓝牙连接。
 */
public class BluetoothChatService
{
    private static final String TAG = "BluetoothChatService";

    // 常见的UUID，通用于很多设备，其中也包括我们这款蓝牙模块
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Threads are replaced and never reused: each new connection cancels and clears both
     * references before a fresh ConnectedThread is started.
     */
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public final static int STATE_CONNECTED = 3; // now connected to a remote
    public final static int STATE_LISTEN = 1; // connection failed or lost
    /**
     * While this is non-zero, ConnectedThread's loop stops reading the input stream. IdCardReader
     * sets it back to 0 before each serial-number request.
     */
    public static int pendingBytes = 0;


    public static boolean readEnabled = true;
    // 标识是否连接成功
    public static boolean connected = false;

    public static final String CONNECT_RESULT = "connect_result";// 连接操作结果
    public static final int CONNECT_SUCCESS = 1;// 连接成功
    public static final int CONNECT_FAIL = 2;// 连接失败
    public static final int CONNECT_LOST = 3;// 连接后的传输动作中丢失

    /**
     * Only STATE_CONNECTED lets write and read reach the socket. Any other value makes them return
     * at once.
     */
    private int state = STATE_NONE;
    public static final int STATE_NONE = 0; // we're doing nothing

    public static StringBuffer logBuffer = new StringBuffer();

    /**
     * 自己定义的连接监听者类对象
     */
    private ConnectionListener listener;

    /**
     * Constructor. Prepares a new BluetoothChat session.
     *
     * @param listener
     *            Notified when a connection is established, may be null
     */
    public BluetoothChatService(ConnectionListener listener)
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
    }

    private synchronized void setState(int state)
    {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * 被线程调用，在发起连接后，设备连接
     */
    public synchronized void onConnected(BluetoothSocket socket,
                                       BluetoothDevice device)
    {
        Log.d(TAG, "connected");

        // Cancel the thread that completed the connection
        if (connectThread != null)
        {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // The state becomes connected only after the new thread is running, so a read issued in
        // between returns 0 instead of using the old thread.
        setState(STATE_CONNECTED);
    }

    /**
     * Runs the same steps as onConnected but without the service lock, on the thread that called
     * connect. Cancelling the old ConnectedThread sets its cancelled flag first, so that thread's
     * failing read doesn't call connectionLost and stop the new link.
     */
    public void connectWithSocket(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        setState(STATE_CONNECTED);
    }

    /**
     * Blocks the caller until the socket connects or fails. It tries an insecure RFCOMM socket
     * first and falls back to a secure one only if creating the insecure socket throws. On a
     * connect failure the socket is closed and false is returned, and state is left unchanged.
     */
    public boolean connect(BluetoothDevice device) {
        BluetoothSocket sk = null;
        try {
            sk = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                sk = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e1) {
                e1.printStackTrace();
                sk = null;
            }

        }
        if (sk == null)
            return false;


        bluetoothAdapter.cancelDiscovery();
        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            sk.connect();
            connectWithSocket(sk, device);
            return true;
        } catch (IOException e) {

            try {
                sk.close();
            } catch (IOException e2) {
                Log.e(TAG, "unable to close() socket during connection failure", e2);
            }
            return false;
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop()
    {
        Log.d(TAG, "stop");

        if (connectThread != null)
        {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }
        // After this, write and read do nothing until a new connection is made.
        setState(STATE_NONE);
    }

    /**
     * 从ConnectedThread类中调用完成写入操作。
     *
     * @param out
     *            The bytes to write
     */
    public synchronized void write(byte[] out)
    {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this)
        {
            // write is already synchronized on this, so the inner block only snapshots state and
            // the thread reference. A write made before any connection is dropped.
            if (state != STATE_CONNECTED)
                return;
            r = connectedThread;
        }
        // ConnectedThread.write resets the receive length before sending, so bytes from an earlier
        // reply never prefix the next one.
        r.write(out);
    }

    /**
     * Not synchronized on the service, so a wait here doesn't block write or stop. times and gap
     * are milliseconds passed through to ConnectedThread.read. Returns 0 when not connected.
     */
    public int read(byte[] bytes, int times, int gap)
    {
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this)
        {
            if (state != STATE_CONNECTED)
                return 0;
            r = connectedThread;
        }
        // Perform the read unsynchronized
        return r.read(bytes, times, gap);
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void connectionFailed()
    {
        // stop cancels both threads and leaves state at STATE_NONE. The static connected flag is
        // cleared last.
        setState(STATE_LISTEN);
        stop();
        connected=false;
    }

    /**
     * Indicate that the connection was lost.
     */
    private void connectionLost()
    {
        // Called from the ConnectedThread's own loop, so the stop it triggers closes that thread's
        // socket from inside its run method.
        setState(STATE_LISTEN);
        stop();
        connected=false;
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;
        BluetoothChatService service;

        /**
         * On success it notifies the listener, sets the static connected flag and clears
         * service.connectThread under the service lock. It then hands the socket to onConnected,
         * which starts the transfer thread.
         */
        public void run()
        {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // Always cancel discovery because it will slow down a connection
            service.bluetoothAdapter.cancelDiscovery();
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
                if(service.listener != null)
                {
                    service.listener.onConnectSuccess();
                }
                connected=true;
            } catch (IOException e) {
                // 连接失败
                service.connectionFailed();
                // Close the socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() socket during connection failure", e2);
                }
                service.stop();
                return;
            }

            // Cleared before onConnected so that onConnected doesn't cancel this running thread
            // and close the socket it has just opened.
            synchronized (service) {
                service.connectThread = null;
            }
            // 和联机线程进行关联，开始新分支线程ConnectedThread
            service.onConnected(socket, device);
        }



        public void cancel()
        {
            try
            {
                Log.i("dev", "ConnectThread cancel");

                socket.close();
            } catch (IOException e)
            {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * 该主题在连接上运行期间执行传输。
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;
        /**
         * Reply accumulator written by run and read by read; bufferLength is volatile so that read
         * sees each step of growth. A chunk that would pass 51200 bytes makes arraycopy throw an
         * IndexOutOfBoundsException, which run handles like a disconnect.
         */
        byte[] buffer = new byte[51200];
        volatile int bufferLength = 0;
        volatile boolean cancelled = false;

        /**
         * If either stream can't be obtained, the failure is logged and that field stays null.
         */
        public ConnectedThread(BluetoothSocket socket)
        {
            Log.d(TAG, "create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e)
            {
                Log.e(TAG, "没有创建临时sockets", e);
            }

            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void run()
        {
            Log.i(TAG, "BEGIN mConnectedThread");
            // Keep listening to the InputStream while connected
            byte[] tmpbuffer = new byte[1024 * 4];
            while (true)
            {
                try
                {

                    // While pendingBytes is non-zero, the loop neither reads nor sleeps; it keeps
                    // cycling until the value returns to 0.
                    if (pendingBytes == 0)
                    {

                        // Blocks until data arrives. At end of stream this returns -1, the
                        // arraycopy throws, and the catch below ends the loop.
                        int numRead = inStream.read(tmpbuffer);
                        // 连续读取
                        System.arraycopy(tmpbuffer, 0, buffer, bufferLength, numRead);
                        bufferLength += numRead;
                        Log.i("dev", "input stream mmbytes=" + bufferLength + "     current read=" + numRead);
                    }
                } catch (IOException | IndexOutOfBoundsException e)
                {
                    Log.e(TAG, "disconnected", e);
                    Log.i("dev", "exception=" + e.getMessage());
                    // a thread cancelled for a newer connection leaves that one alone
                    if (!cancelled)
                        connectionLost();
                    break;

                }
            }
        }

        /**
         * Synchronized with read on this thread object, so a new request can't reset bufferLength
         * while read is still waiting on an earlier reply. Write failures are only logged.
         */
        public synchronized void write(byte[] buffer)
        {
            bufferLength = 0;
            try
            {
                outStream.write(buffer);

            } catch (IOException e)
            {
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * First waits for data with times/10 polls of 10 ms each; 3000 gives 300 polls, about 3 s.
         * It then samples bufferLength every gap/3 ms and stops once a sample equals the one taken
         * two steps earlier. Because lastLengths starts at zeros, at least three samples are
         * taken, which is about 300 ms when gap is 300.
         */
        public synchronized int read(byte[] bytes, int times, int gap)
        {
            // 设置接收超时
            int timeOut = times / 10;
            int[] lastLengths = new int[3];
            while ((timeOut--) > 0)
            {
                if (bufferLength == 0)
                    SystemClock.sleep(10);
                else
                    break;
            }

            if (bufferLength > 0)
            {
                boolean settled = false;
                // 等待直到缓冲区长度不再增长
                while (!settled)
                {
                    SystemClock.sleep(gap / 3);

                    lastLengths[0] = lastLengths[1];
                    lastLengths[1] = lastLengths[2];
                    lastLengths[2] = bufferLength;

                    Log.i("dev", "read2    mmbytes=" + bufferLength);
                    if ((lastLengths[0] == lastLengths[2]))

                    {
                        settled = true;
                    }

                }
                // Copies only when the reply fits. An oversized reply still returns its full
                // length and leaves bytes unchanged, so callers must compare the count with their
                // buffer size.
                if (bufferLength <= bytes.length)
                    System.arraycopy(buffer, 0, bytes, 0, bufferLength);
            }
            return bufferLength;
        }

        public void cancel()
        {
            try
            {
                Log.i("dev", "mConnectedThread cancel");

                // Set before the close, so the read failure this close causes in run is treated as
                // a cancel and not as a lost connection.
                cancelled = true;
                socket.close();
            } catch (IOException e)
            {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }


    /**
     * 蓝牙连接监听者类
     */
    public interface ConnectionListener
    {
        /**
         * 回调提示连接建立成功
         */
        public void onConnectSuccess();
    }

    /**
     * 连接状态handler
     */
    private Handler stateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(CONNECT_RESULT);
            switch (msg.what){
                case CONNECT_SUCCESS:
                    intent.putExtra("result", CONNECT_SUCCESS);
                    break;
                case CONNECT_FAIL:
                    intent.putExtra("result", CONNECT_FAIL);
                    break;
                case CONNECT_LOST:
                    // Uses the static IdCardReader.resultListener, which has to be set with
                    // setResultListener before this message arrives.
                    IdCardReader.resultListener.onStateChanged(false);
                    break;
                default:
                    break;
            }

        }
    };
}
