/*
 * Front end for a Bluetooth ID-card reader. connect registers for ACL broadcasts and opens the
 * link through BluetoothChatService. readSerialNumber fetches the reader's key material and stores
 * it as a 24-byte Triple DES key plus an IV, and readCardInfo then requests card data and decrypts
 * it with that key. Each request is a write followed by a blocking read into a fixed buffer, so
 * readSerialNumber must run before readCardInfo. Results come back as maps of string fields, and
 * link changes go through the static resultListener.
 */
package com.daltavia.idcardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sam.sdticreader.WltDec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IdCardReader {

    private Context context;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothChatService chatService;
    public static StateCallback resultListener;
    private boolean isConnecting = false;
    private String wltDir = Environment.getExternalStorageDirectory() + File.separator + "wltlib";
    private boolean busy, stopped;

    /**
     * Leaves context and chatService null; connect and the read methods need the Context
     * constructor.
     */
    public IdCardReader()
    {
        busy = false;
        stopped = false;
        linked = false;
    }

    public IdCardReader(Context context) {

        this.context = context;
        busy=false;
        stopped = false;
        linked = false;
        chatService = new BluetoothChatService(null);

    }

    /**
     * Writes a static field, so the callback set last on any instance receives every state change,
     * including CONNECT_LOST from BluetoothChatService.
     */
    public void setResultListener(StateCallback callback) {
        this.resultListener = callback;
    }

    String macAddress = "";
    boolean linked;
    int retryCount = 0;
    byte[] key = new byte[24];
    byte[] iv = new byte[8];
    boolean initialized;
    boolean connectOk = true;
    private byte[] recvBuffer = new byte[3000];
    Placeholder holder = null;
    public static class Placeholder
    {

    }

    /**
     * Always returns true. chatService.stop runs first, and an exception from unregistering a
     * receiver that is not registered is caught and ignored.
     */
    public boolean disconnect() {
        try {
            retryCount = 0;
            chatService.stop();
            context.unregisterReceiver(stateReceiver);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 蓝牙状态广播接收器
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                // Only ACL disconnects change anything here. linked is cleared for any device's
                // disconnect, because the intent's device is not checked.
                linked = false;
                System.out.println("==========此时蓝牙的状态是====33====");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
            }
        }
    };

    /**
     * Registers the receiver on every call, then blocks in chatService.connect. On success it
     * reports true to resultListener and waits 500 ms before returning. A plain failure returns
     * false with no callback; only an exception, such as an invalid MAC rejected by
     * getRemoteDevice, reports false. resultListener has to be set before this is called.
     */
    public boolean connect(String macAddr) {
        try {
            connectOk = true;
            macAddress = macAddr;
            linked = false;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice sk = bluetoothAdapter.getRemoteDevice(macAddress);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            context.registerReceiver(stateReceiver, filter);

            if (chatService.connect(sk)) {
                resultListener.onStateChanged(true);
                Thread.sleep(500) ;
                return true;
            } else
                return false;
        }
        catch (Exception e)
        {
            resultListener.onStateChanged(false);
            return false;
        }

    }

    /**
     * Reads two hex digits per byte, in either case; for example, "0aFF" gives 0x0A and (byte)
     * 0xFF. An odd trailing digit is dropped, and null or "" gives null.
     */
    public static byte[] hexToBytes(String numstr) {
        if (numstr == null || numstr.equals(""))
            return null;
        numstr = numstr.toUpperCase();
        // 创建一个字节数组，用于存放结果
        byte[] b = new byte[numstr.length() / 2];
        char[] hex2char = numstr.toCharArray();
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (toByte(hex2char[i * 2]) << 4 | toByte(hex2char[i * 2 + 1]));
        }
        return b;
    }

    private static int toByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    // 将字节数组转换为十六进制字符串

    public final static String bytesToHex(byte[] abyte0) {

        StringBuffer stringbuffer = new StringBuffer(abyte0.length);

        for (int i = 0; i < abyte0.length; i++) {
            // Masking with 0xff keeps negative bytes positive, so (byte) 0xA5 becomes "a5" and not
            // a sign-extended value. Single digits get a leading 0.
            String s1 = Integer.toHexString(0xff & abyte0[i]);
            if (s1.length() < 2)
                stringbuffer.append(0);
            stringbuffer.append(s1);
        }
        return stringbuffer.toString().toUpperCase();

    }

    /**
     * 设置key
     */
    public void setKey(String hexString) {
        // The hex must encode at least 16 bytes. Bytes 0-15 become the key and bytes 0-7 are
        // repeated at 16-23; a shorter string makes arraycopy throw.
        byte[] bTemp = hexToBytes(hexString);
        System.arraycopy(bTemp, 0, key, 0, 16);
        System.arraycopy(bTemp, 0, key, 16, 8);
    }

    /**
     * Sends a fixed seven-byte request and waits up to 3 s, with a 300 ms settle gap. A reply
     * whose byte 4 is 0 carries the key at offsets 5-20 and the IV at 21-28. Otherwise "" is
     * returned and the key and IV keep their earlier values.
     */
    public String readSerialNumber() {

        String serialNumber = "";
        // Reset so that the ConnectedThread goes on reading the input stream.
        BluetoothChatService.pendingBytes = 0;

        byte[] buffer = new byte[31];

        byte[] message = new byte[7];
        message[0] = 2;
        message[2] = 2;
        message[3] = 'U';
        message[4] = 1;

        message[5] = 'T';
        message[6] = 3;

        chatService.write(message);
        int numRead = chatService.read(buffer, 3000, 300);

        if (numRead > 0 && buffer[4] == 0) {
            System.arraycopy(buffer, 5, key, 0, 16);
            System.arraycopy(buffer, 5, key, 16, 8);
            System.arraycopy(buffer, 21, iv, 0, 8);
            // bytesToHex(key) gives 48 characters; the first 32 are the hex of the 16 distinct key
            // bytes.
            serialNumber = bytesToHex(key).substring(0, 32);
            initialized = true;
        }
        return serialNumber;
    }

    /**
     * Big-endian. For example, 0x01 and 0x2C give 300, and a first byte of 0x80 or more gives a
     * negative short.
     */
    private short bytesToShort(byte firstByte, byte secondByte) {
        return (short) ((0xFF & firstByte) << 8 | (0xFF & secondByte));
    }

    public Map<String, String> readCardInfo() {

        byte[] send = new byte[7];
        send[0] = 2;
        send[2] = 2;
        send[3] = 0x11;
        send[4] = 8;
        send[5] = 0x19;
        send[6] = 3;
        Map<String, String> retMap = new HashMap<String, String>();
        chatService.write(send);
        // A count of 0 means the link is not connected or no reply came within the timeout.
        if (chatService.read(recvBuffer, 3000, 300) == 0) {
            retMap.put("resultFlag", "-1");
            retMap.put("errorMsg", "读卡失败");
            retMap.put("mac", macAddress);
            retMap.put("resultContent", "");
        } else if (recvBuffer[4] == 0x00) {
            // Bytes 1-2 give the frame length, and the payload is size - 2 bytes starting at
            // offset 5. The check rejects negatives and anything that would overrun the 3000-byte
            // buffer; for example, size 602 copies 600 bytes from offsets 5-604.
            int size = bytesToShort(recvBuffer[1], recvBuffer[2]);
            if (size < 2 || size - 2 > recvBuffer.length - 5) {
                retMap.put("resultFlag", "-1");
                retMap.put("errorMsg", "读卡失败");
                retMap.put("mac", macAddress);
                retMap.put("resultContent", "");
                return retMap;
            }
            byte[] data = new byte[size - 2];
            System.arraycopy(recvBuffer, 5, data, 0, size - 2);
            String cardInfo = DesDecryptor.decrypt(data, key, iv);
            // When decryption yields "", nothing is put, and the map comes back empty.
            if (!"".equals(cardInfo)) {
                retMap.put("resultFlag", "0");
                retMap.put("errorMsg", "");
                retMap.put("mac", macAddress);
                retMap.put("resultContent", cardInfo);
            }
        } else {
            retMap.put("resultFlag", "-1");
            retMap.put("errorMsg", "未找到卡片");
            retMap.put("mac", macAddress);
            retMap.put("resultContent", "");
        }

        return retMap;

    }

    /**
     * Returns PNG bytes at quality 100, or null if any step throws. The Bitmap is recycled once it
     * has been compressed.
     */
    public byte[] decodePhotoToPng(byte[] data) {
        try {
            Bitmap bmp = WltDec.a(data);

            ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, photoStream);
            bmp.recycle();
            byte[] photoByte = photoStream.toByteArray();
            try {
                photoStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return photoByte;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
