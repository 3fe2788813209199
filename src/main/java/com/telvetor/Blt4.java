/*
 * Runs the card-reader link over Bluetooth LE and fills the buffers shared with BluetoothCore. A
 * scan broadcasts each advertising device. When a GATT connection reports connected, service
 * discovery runs, and selectService picks the first of four known UUID sets whose notify
 * characteristic it can subscribe to, then tells the listener the link is up. Each notification is
 * appended to frameBuffer or rxBuffer under the write lock, and a finished or failed frame sets
 * resultCode, which BluetoothCore.waitResult polls. writeData sends outgoing frames to the chosen
 * write characteristic in pieces of at most 20 bytes.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;
import java.util.UUID;

public class Blt4 extends BluetoothCore {

    private BluetoothManager manager = null;
    /**
     * Set only by the connected callback and cleared by closeGatt; while it is null, writeData
     * returns false.
     */
    private BluetoothGatt gatt = null;
    /**
     * These four UUIDs start as set 1 and are replaced by selectService; writeData uses the write
     * pair, and onCharacteristicChanged accepts only notifyUuid.
     */
    private UUID serviceUuid = ServiceUuids.serviceUuid1;
    private UUID notifyUuid = ServiceUuids.notifyUuid1;
    private UUID writeServiceUuid = ServiceUuids.writeServiceUuid1;
    private UUID writeCharUuid = ServiceUuids.writeCharUuid1;
    /**
     * Both callbacks are kept in fields so that stopLeScan gets the same instance that startLeScan
     * registered.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = null;
    private BluetoothGattCallback gattCallback = null;

    public Blt4(Context context) {
        this.context = context;
        initCallbacks();
    }

    /**
     * Releases the GATT client and clears the field, so a later writeData fails fast instead of
     * using a closed object.
     */
    protected void closeGatt() {
        if (gatt == null)
            return;

        gatt.close();
        gatt = null;


    }



    /**
     * The mac and cached card data are cleared right away, but the GATT object is closed later by
     * the disconnected callback, and that callback only does so when a listener is set.
     */
    public void disconnect() {
        resultData = null;
        mac = "";
        if (gatt == null)
            return;

        gatt.disconnect();

    }



    void initCallbacks() {

        // Fires for every advertisement received, so receivers can get the same device more than
        // once; any exception, such as a null context, is dropped.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device,
                                 int rssi, byte[] scanRecord)
            {
                try {
                    DeviceEntry de = new DeviceEntry();
                    de.name = device.getName();
                    de.address = device.getAddress();
                    Intent intent = new Intent();
                    intent.setAction("invs.blt");
                    // cmd 2 on action "invs.blt" is the found-device message; the classic scanner
                    // uses the same format.
                    intent.putExtra("cmd", 2);
                    intent.putExtra("DeviceInfo", de);
                    context.sendBroadcast(intent);
                } catch (Exception ex) {

                }

            }
        };

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState)
            {


                // The connected gatt is stored before discovery so that onServicesDiscovered and
                // writeData can reach it.
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Blt4.this.gatt = gatt;
                    Blt4.this.gatt.discoverServices();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // With no listener set, the disconnect is neither reported nor followed by
                    // closeGatt.
                    if (listener != null) {
                        stopTimer();
                        closeGatt();
                        listener.onConnectionChanged(false);
                    }
                }
            }

            // Only the first service that matches a known UUID and has a notify characteristic
            // with a descriptor leads to the connected report. A known service without one still
            // overwrites the UUID fields, and the loop goes on to later services. If no service
            // qualifies, the listener never hears that the link is up.
            public void selectService(List<BluetoothGattService> services) {
                for (BluetoothGattService srv : services) {
                    String uuid = srv.getUuid().toString();

                    if (uuid.equalsIgnoreCase(ServiceUuids.serviceUuid1.toString()))
                    {
                        serviceUuid = ServiceUuids.serviceUuid1;
                        notifyUuid = ServiceUuids.notifyUuid1;
                        writeServiceUuid = ServiceUuids.writeServiceUuid1;
                        writeCharUuid = ServiceUuids.writeCharUuid1;
                    }
                    else if (uuid.equalsIgnoreCase(ServiceUuids.serviceUuid2
                            .toString()))
                    {
                        serviceUuid = ServiceUuids.serviceUuid2;
                        notifyUuid = ServiceUuids.notifyUuid2;
                        writeServiceUuid = ServiceUuids.writeServiceUuid2;
                        writeCharUuid = ServiceUuids.writeCharUuid2;
                    }
                    else if (uuid.equalsIgnoreCase(ServiceUuids.serviceUuid3
                            .toString()))
                    {
                        serviceUuid = ServiceUuids.serviceUuid3;
                        notifyUuid = ServiceUuids.notifyUuid3;
                        writeServiceUuid = ServiceUuids.writeServiceUuid3;
                        writeCharUuid = ServiceUuids.writeCharUuid3;
                    }
                    else if (uuid.equalsIgnoreCase(ServiceUuids.serviceUuid4
                            .toString()))
                    {
                        serviceUuid = ServiceUuids.serviceUuid4;
                        notifyUuid = ServiceUuids.notifyUuid4;
                        writeServiceUuid = ServiceUuids.writeServiceUuid4;
                        writeCharUuid = ServiceUuids.writeCharUuid4;
                    } else {
                        // Unknown services leave the current UUID set untouched.
                        continue;
                    }

                    List<BluetoothGattCharacteristic> charList = srv
                            .getCharacteristics();

                    // UUIDs are compared as strings ignoring case, the same way as the service
                    // match above.
                    for (BluetoothGattCharacteristic chr : charList) {

                        if (chr.getUuid().toString()
                                .equalsIgnoreCase(notifyUuid.toString()))
                        {
                            // enable notification
                            gatt.setCharacteristicNotification(chr, true);
                            BluetoothGattDescriptor descriptor = chr
                                    .getDescriptor(ServiceUuids.descriptorUuid);
                            // Without the configuration descriptor, the loop moves to the next
                            // characteristic and this service gives no connected report.
                            if (descriptor == null)
                                continue;
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The descriptor write is only queued here. Connected is reported
                            // without waiting for it to complete.
                            gatt.writeDescriptor(descriptor);

                            if (listener != null) {
                                stopTimer();
                                listener.onConnectionChanged(true);
                            }
                            // Returning stops the search, so the first qualifying service wins.
                            return;
                        }
                    }
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {


                // On a failed discovery nothing is reported and the UUID fields keep their
                // previous values.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    List<BluetoothGattService> services = gatt.getServices();

                    selectService(services);
                }

            }

            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic)
            {
                // Notifications from any other characteristic are ignored.
                if (characteristic.getUuid().equals(notifyUuid)) {

                    byte[] response = characteristic.getValue();
                    // The write lock keeps this buffer update from interleaving with reset and
                    // with the waitResult caller's state.
                    lock.writeLock().lock();

                    // Command 7 arrives in chunks: each chunk goes to frameBuffer, and
                    // receiveFrame moves its payload into rxBuffer.
                    if (command == 7) {
                        // A chunk that would overrun frameBuffer's 3000 bytes ends the wait with
                        // resultCode 'A' (65) and is discarded.
                        if (response.length > frameBuffer.length - rxIndex) {
                            resultCode = (byte) 'A';
                        } else {
                            System.arraycopy(response, 0, frameBuffer, rxIndex,
                                    response.length);
                            rxIndex += response.length;

                            // Only a complete last chunk (result 1) leads on to checking the
                            // assembled frame; results 0 and 3 do nothing here.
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
                                        // The status byte at index 9 is sign-extended into the
                                        // int, so the mask is needed: byte 0x90 is read as -112,
                                        // and -112 & 0xff gives 144, which is 0x90.
                                        resultCode = rxBuffer[9];
                                        resultCode &= 0xff;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else if (response.length > rxBuffer.length - rxLength) {
                        // Outside command 7, notifications are appended straight to rxBuffer, and
                        // an overflow also sets 'A'.
                        resultCode = (byte) 'A';
                    } else {
                        System.arraycopy(response, 0, rxBuffer, rxLength,
                                response.length);
                        rxLength += response.length;

                        // A result of 0 leaves resultCode at 0, so waitResult keeps polling.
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

                    // Not in a finally block, so an exception between lock and unlock would leave
                    // the lock held.
                    lock.writeLock().unlock();

                }


            }
        };

    }

    public boolean enableAdapter() {
        // Enabling the adapter first drops any open GATT client, so scanning ends a current
        // connection.
        closeGatt();
        manager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null)
            return false;
        adapter = manager.getAdapter();
        if (adapter == null)
            return false;

        // enable() only asks for the adapter to be switched on; true is returned without waiting
        // for it to come up.
        if (!adapter.isEnabled())
            adapter.enable();
        return true;
    }



    @Override
    protected boolean writeData(byte[] data) {
        if (gatt == null)
            return false;

        // Returns false when the connected device lacks the service or characteristic chosen by
        // selectService.
        BluetoothGattService bgs = gatt.getService(writeServiceUuid);
        if (bgs == null) {

            return false;
        }

        BluetoothGattCharacteristic bgc = bgs.getCharacteristic(writeCharUuid);
        if (bgc == null) {

            return false;
        }
        // send in chunks of at most 20 bytes
        int start = 0;
        // i counts chunks and start is 20*i. For 45 bytes: bytes 0–19, then 20–39, then the final
        // 5 bytes go through the branch below, which returns that write's status.
        for (int i = 0; i < data.length;) {
            byte[] buf;
            if (data.length - start <= 20) {
                buf = new byte[data.length - start];
                System.arraycopy(data, start, buf, 0, buf.length);
                bgc.setValue(buf);

                // Only the last chunk's write status decides the return value; earlier chunks
                // return early only if a write fails.
                boolean status = gatt.writeCharacteristic(bgc);

                if (status == false) {
                    return false;
                } else

                    return true;
            }

            buf = new byte[20];
            System.arraycopy(data, start, buf, 0, buf.length);
            bgc.setValue(buf);
            boolean status = gatt.writeCharacteristic(bgc);
            if (status == false) {
                return false;
            }
            i++;
            start = 20 * i;
            // The 10 ms pause comes after every full 20-byte write, before the next chunk is set.
            SystemClock.sleep(10);
        }

        // Reached only for an empty array, since a non-empty one always ends in the last-chunk
        // branch.
        return false;
    }

    /**
     * true starts an LE scan and false stops it. Both go through enableAdapter, which closes any
     * open GATT client.
     */
    public void scan(boolean mode) {

        try
        {
            if (!enableAdapter()) {

                return;
            }

            // Rebuilds the callbacks if they are missing, so that start and stop share one
            // scanCallback.
            if (scanCallback == null)
                initCallbacks();

            if (mode == true)
                adapter.startLeScan(scanCallback);
            else
                adapter.stopLeScan(scanCallback);
        } catch (Exception ex) {

        }

    }
}
