/*
 * Runs the card-reader link over a classic Bluetooth RFCOMM socket. Scanning reports bonded
 * devices first, then devices found by discovery, through the same "invs.blt" broadcast that the
 * LE scanner uses. connect maps an aliased address, creates an insecure socket, with a reflective
 * fallback on channel 1, and connects it on a helper thread while polling for the outcome. It then
 * starts ReadThread, which feeds received bytes into BluetoothCore's buffers under the write lock
 * just as Blt4's notification handler does. close and the read failure path both tear down the
 * streams and socket while holding that lock.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassicBluetooth extends BluetoothCore {

    /**
     * 0 while connecting, 1 when connected, -1 when failed; the helper thread writes it and
     * waitForConnect polls it.
     */
    private int connectState = 0;
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    ReadThread readThread = null;

    /**
     * Reports each classic device found by discovery, and skips those whose address starts with
     * the prefix that connect treats as an alias.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
                    return;
                }

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // BluetoothDevice.getType exists only from API 18, so older versions report every
                // device found.
                if (Integer.parseInt(Build.VERSION.SDK) >= 18 && device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    return;
                }

                DeviceEntry de = new DeviceEntry();
                de.name = device.getName();
                de.address = device.getAddress();
                if (de.address.indexOf("00:0E:0B") == 0) {
                    return;
                }
                Intent i = new Intent();
                i.setAction("invs.blt");
                i.putExtra("cmd", 2);
                i.putExtra("DeviceInfo", de);
                ClassicBluetooth.this.context.sendBroadcast(i);

            } catch (Exception e) {

            }

        }
    };

    
    public ClassicBluetooth(Context context) {
        this.context = context;
    }

    
    /**
     * Returns true after asking for the adapter to be enabled, without waiting for it to come up.
     */
    public boolean openAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {

            return false;
        }

        if (!adapter.isEnabled())
            adapter.enable();
        return true;
    }

    /**
     * Looks up a public createRfcommSocket(int) method on the device and opens channel 1. Any
     * reflection failure returns false and leaves socket unchanged.
     */
    private boolean createSocketReflectively(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("createRfcommSocket",
                    new Class[] {int.class});

            try {
                socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
                return true;
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        } catch (NoSuchMethodException e) {

        }

        return false;
    }

    private boolean connectInsecure(String address) {
        // Stops a discovery started by scan before the socket is created.
        adapter.cancelDiscovery();

        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            socket = device
                    .createInsecureRfcommSocketToServiceRecord(ServiceUuids.rfcommUuid);
            return true;

        }

        catch (IOException e) {
        }
        // Reached only when the UUID-based socket could not be created.
        return createSocketReflectively(device);

    }



    private boolean waitForConnect() {
        // wait about 15 s for connect process finish.
        connectState = 0;
        // socket.connect() blocks, so it runs on its own thread, letting this method time out.
        new Thread() {
            @Override
            public void run() {
                try {
                    socket.connect();
                    connectState = 1;
                } catch (IOException e) {
                    connectState = -1;
                }
            }
        }.start();

        // 101 polls of 150 ms each, so about 15.15 s pass before giving up.
        for (int i = 0; i <= 100; ++i) {
            SystemClock.sleep(150);
            if (connectState != 0) {
                if (connectState == -1)
                    return false;
                try {
                    // The streams are taken only after a successful connect; the caller closes the
                    // socket on any false result.
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Closes the streams and socket under the write lock, so it cannot interleave with the read
     * failure path, which also calls it while holding the lock.
     */
    public void close() {
        resultData = null;
        lock.writeLock().lock();
        if (socket != null) {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                socket.close();

            } catch (Exception e) {

            }
            outputStream = null;
            inputStream = null;
            socket = null;
        }
        lock.writeLock().unlock();
    }

    public boolean connect(String address) {
        resultData = null;

        // An empty, null or malformed address is reported as a failed connection before the
        // adapter is touched.
        if (address == null || address == ""
                || !BluetoothAdapter.checkBluetoothAddress(address))
        {

            notifyListener(false);
            return false;
        } else if (address.indexOf("00:0E:0B") == 0) {
            // The original address is kept for reports and the prefix is replaced:
            // "00:0E:0B:12:34:56" becomes "00:0E:0E" + ":12:34:56".
            aliasMac = address;
            address = "00:0E:0E" + aliasMac.substring(8);
        } else {
            aliasMac = null;
        }

        // mac holds the mapped address, the one actually connected to.
        mac = address;

        if (!openAdapter()) {

            notifyListener(false);

            return false;
        }

        if (!connectInsecure(address)) {

            notifyListener(false);

            return false;
        }

        if (!waitForConnect()) {
            close();

            notifyListener(false);

            return false;
        }

        // Returns true at once; the listener hears connected only when ReadThread starts running.
        readThread = new ReadThread();
        readThread.start();
        return true;

    }



    /**
     * Writes the whole frame in one call. Requires the streams that waitForConnect sets up; only
     * an IOException is turned into false.
     */
    @Override
    protected boolean writeData(byte[] data) {

        try {
            outputStream.write(data, 0, data.length);
            return true;
        }

        catch (IOException e) {

            return false;
        }
    }

    /**
     * true reports bonded devices and starts discovery; false cancels discovery and removes the
     * receiver.
     */
    public void scan(boolean mode) {

        if (!openAdapter()) {

            return;
        }

        if (mode == true) {
            // Bonded devices are reported right away, before discovery finds anything.
            Object[] devices = adapter.getBondedDevices().toArray();
            for (int i = 0; i < devices.length; ++i) {
                try {
                    BluetoothDevice device = (BluetoothDevice) devices[i];
                    DeviceEntry de = new DeviceEntry();
                    de.name = device.getName();
                    de.address = device.getAddress();
                    if (de.address.indexOf("00:0E:0B") == 0)
                        continue;
                    Intent intent = new Intent();
                    intent.setAction("invs.blt");
                    intent.putExtra("cmd", 2);
                    intent.putExtra("DeviceInfo", de);
                    context.sendBroadcast(intent);

                } catch (Exception ex) {

                }

            }

            // The receiver is registered each time a scan starts; failures in registering or
            // starting discovery are dropped.
            IntentFilter discoveryFilter = new IntentFilter();
            discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
            try {
                context.registerReceiver(discoveryReceiver, discoveryFilter);
                adapter.startDiscovery();
            } catch (Exception ex) {

            }

        }

        else {
            adapter.cancelDiscovery();
            try {
                // Unregistering a receiver that is not registered throws, and that exception is
                // dropped.
                context.unregisterReceiver(discoveryReceiver);
            } catch (Exception ex) {

            }

        }

    }

    /**
     * Reports connected when it starts and disconnected when it ends; in between it loops on
     * blocking reads until it is asked to stop or a read fails.
     */
    public class ReadThread extends StoppableThread {
        int bufferSize = 4096;

        @Override
        public void run() {

            notifyListener(true);

            while (!isStopRequested()) {
                readChunk();
            }

            notifyListener(false);

        }

        public void readChunk() {
            try {
                int nRead;
                byte[] buffer = null;

                buffer = new byte[bufferSize];
                // Blocks until data arrives. Closing the socket elsewhere makes the read throw,
                // which ends the thread.
                nRead = inputStream.read(buffer, 0, bufferSize);
                // End of stream is turned into an exception so that it goes through the same
                // teardown as a read error.
                if (nRead < 0)
                    throw new IOException("end of stream");

                lock.writeLock().lock();

                // Same routing as the LE notification handler: chunked command 7 goes to
                // frameBuffer, everything else to rxBuffer.
                if (command == 7) {
                    if (nRead > frameBuffer.length - rxIndex) {
                        resultCode = (byte) 'A';
                    } else {
                        System.arraycopy(buffer, 0, frameBuffer, rxIndex, nRead);
                        rxIndex += nRead;

                        if (receiveFrame() != 1)
                            ;
                        else {
                            switch (checkFrameLength()) {
                                case 0:
                                    break;
                                case 3: // error resultCode
                                    resultCode = (byte) 'A';
                                    break;
                                case 1:
                                    resultCode = rxBuffer[9];
                                    resultCode &= 0xff;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                } else if (nRead > rxBuffer.length - rxLength) {
                    resultCode = (byte) 'A';
                } else {
                    // A zero-byte read clears rxBuffer's fill count, so any partial reply is
                    // dropped.
                    if (nRead > 0) {
                        System.arraycopy(buffer, 0, rxBuffer, rxLength, nRead);
                        rxLength += nRead;
                    } else {
                        rxLength = 0;
                    }

                    switch (checkFrameLength()) {
                        case 0:
                            break;
                        case 3: // error resultCode
                            resultCode = (byte) 'A';
                            break;
                        case 1:
                            resultCode = rxBuffer[9];
                            resultCode &= 0xff;
                            break;
                        default:
                            break;
                    }
                }
                lock.writeLock().unlock();

            } catch (Exception e) {
                // The exception may come before or after the lock is taken. Checking first avoids
                // holding it twice, so the single unlock below releases it.
                if (!lock.isWriteLockedByCurrentThread())
                    lock.writeLock().lock();
                // -1 is nonzero, so a waiting waitResult returns at once with a failure.
                resultCode = -1;

                readThread = null;
                close();
                outputStream = null;
                inputStream = null;
                socket = null;
                lock.writeLock().unlock();
                // Sets the stop flag, so run leaves its loop and reports disconnected.
                requestStop();

            }

        }
    }

}
