package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
*
* Wrapper class
* Determine which connector to use
* Simple interface
* */
public class DeviceScanner implements ConnectionListener {

    private Context context = null;
    private ClassicBluetooth legacyScanner = null;
    private Blt4 bluetoothScanner = null;
    public DeviceRecord lastRecord =null;

    //indicate which connector is currently active
    public boolean useBluetooth = true;
/*
* The listener that inherit from ConnectionListener
* That is set by upper layer
*
* */
    protected ConnectionListener listener = null;
    protected Timer timer = null;
    protected TimerTask timerTask = null;

    protected boolean ready = false;
    protected boolean pendingState = false;
    protected boolean responded = false;
    /*
    * The legacy connector is always created,
    * the BLE connector only if the feature is present
    * */
    public DeviceScanner(Context ctx) {
        //keep the context
        this.context = ctx;
        //register receiver
        this.registerReceiver();
        legacyScanner = new ClassicBluetooth(context);
        //set reporter listener
        legacyScanner.setListener(this);
        useBluetooth = false;

        //check if it supports BLE connections
        if(true == this.context.getPackageManager().hasSystemFeature("")){
            this.bluetoothScanner = new Blt4(context);
            //set listener to handle state change event
            this.bluetoothScanner.setListener(this);
        }

    }

    /*
    * Scan results are read from the active connector
    * */
    public Map getResults(){
        if(useBluetooth == true)
        {
            return this.bluetoothScanner.getResults();
        }
        else
        {
            return this.legacyScanner.getResults();
        }
    }

    public String getDeviceName()
    {
        if(useBluetooth == true)
        {
            return this.bluetoothScanner.getDeviceName();
        }
        else
        {
            return this.legacyScanner.getDeviceName();
        }
    };

    /*
    * Scan with the BLE connector if requested and available,
    * otherwise with the legacy connector
    * */
    public void  startScan(boolean useBle,boolean enable)
    {
        if(useBle && bluetoothScanner!=null){
            bluetoothScanner.scan(enable);
        }else{
            legacyScanner.scan(enable);
        }

    }

    /*
    * This function is implemented for
    * set one listener handler for all kind of state change events
    * */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /*
    * Register broadcast and handle the broadcast message in broadcast receiver
    * declar the receiver instance as private and final type
    * */
    void registerReceiver(){
        //Intent receiver to handle events happened in other classes
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("");
        //register receiver
        context.registerReceiver(stateReceiver, ifilter);
    }

    /*
    * Define handler class in receiver to handle state change events
    *
    * */
    private final BroadcastReceiver stateReceiver =  new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent iintent)
        {
            String aciton = iintent.getAction();
            if("".equals(aciton))
            {
                //read status value from broadcast message
                boolean state = iintent.getBooleanExtra("tag", false);
                if(DeviceScanner.this.listener != null)
                {
                    try
                    {
                        DeviceScanner.this.listener.onConnectionChanged(state);
                    }
                    catch(Exception exp)
                    {
                    }
                }

            }
        }
    };
    /*
    * broadcast message to let all receiver listening to the same action to do something
    * */
    public void broadcastState(boolean state){
        Intent intent = new Intent();
        intent.setAction("");
        intent.putExtra("cmd", 1);
        intent.putExtra("tag", state);
        try
        {
            this.context.sendBroadcast(intent);
        }
        catch(Exception ex){ return; }
    }
    /*
    * Based on type of connector to establish reader
    * */
    public boolean connect(String mac)
    {
        responded = false;
        boolean result = false;
        if(mac != null && mac != "" &&
                BluetoothAdapter.checkBluetoothAddress(mac))
        {
            //to check if it is LE or Classic bluetooth based on header of MAC
            String header = "";
            if(mac.indexOf(header) == 0)
            {
                this.useBluetooth = false;
                result = this.legacyScanner.connect(mac);
            }else if(mac.indexOf("") == 0)
            {
                this.useBluetooth = false;
                result = this.legacyScanner.connect(mac);
            }
        }

        //waiting for connection established and some extra time
        if(ready == true) return true;
        int counter = 0;
        do{
            SystemClock.sleep(150);
            if(responded == true) {
                SystemClock.sleep(80);
                return result;
            }
            if(++counter > 100) break;
        }
        while(true);
        SystemClock.sleep(80);
        return false;
    }
    /*
    * Close the active connection and wait for the state report.
    *
    * */
    public boolean disconnect(){
        responded = false;
        if(this.useBluetooth == true) {
            this.bluetoothScanner.disconnect();
        }else{
            this.legacyScanner.close();
        }
        if(ready == true) return true;
        int counter = 0;
        do{
            SystemClock.sleep(150);
            if(responded == true) {
                SystemClock.sleep(80);
                return true;
            }
            if(++counter > 60) break;
        }
        while(true);
        SystemClock.sleep(80);
        return true;
    }

    // Called by the connectors when the connection state changes
    @Override
    public void onConnectionChanged(boolean state){
        //report status to listener
        if(this.ready == true){
            this.broadcastState(state);
            return ;
        }
        //set state to pending values
        pendingState = state;
        this.responded = true;
        //check if listener is set, and start the timer
        if(this.listener != null)
        {
            //start a timer which will be timeout in 20 miliseconds later
            final Timer timer = new Timer(true);
            this.timer = timer;
            this.timerTask = new TimerTask(){
                @Override
                public void run(){
                    //release this task and its own timer
                    cancel();
                    timer.cancel();
                    //set to null
                    DeviceScanner.this.timer = null;
                    DeviceScanner.this.timerTask = null;
                    //report status to listener
                    if(DeviceScanner.this.listener != null)
                    {
                        DeviceScanner.this.broadcastState(pendingState);
                    }
                }
            };
            //timer schedule
            timer.schedule(this.timerTask, 20);
        }
    }
}
