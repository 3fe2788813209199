/*
 * Runs command exchanges over a powered serial port. Each step builds a packet with CardCommands,
 * writes it to the port's output stream, reads the reply with CardCommands.readResponse and checks
 * it. A caller opens the port with OpenPort, then calls readIccid or writeCardData. Each return
 * path of those two methods calls ClosePort, which also disables and powers off the port, so
 * OpenPort is needed before the next exchange. The port and stream fields are shared by all these
 * methods: OpenPort sets them and ClosePort clears them.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.power.PortPowerManager;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread {

    /**
     * Static, so one value is shared by all instances and overwritten by each new instance's
     * thread. It is assigned in onLooperPrepared.
     */
    private static Handler looperHandler;
  
    protected SerialPort serialPort = null;
    /**
     * When this is null, the write paths skip the write, but replies are still read from
     * serialPort.
     */
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    private Handler handler;
    private Context context;
    final public String TAG = "SerialPortCardReader";
    public SerialPortCardReader(Handler handler, Context context) {
        super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.handler = handler;
        this.context = context;
        // The looper thread starts as soon as the object is built, before OpenPort is called.
        start();
    }
    /**
     * Returns 0 when the finish reply is not an error. Returns -1 after a failed write or an error
     * reply, having first tried the abort command and closed the port.
     */
    private int sendFinishCommand() {
    	byte[] tempbuffer = null;
    	byte[] bsendData = CardCommands.buildPacket(CardCommands.FINISH_COMMAND);
    	try {
			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
				mOutputStream.write(bsendData);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mOutputStream.write(CardCommands.ABORT_COMMAND);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			ClosePort();
			return -1;
		}

		tempbuffer = CardCommands.readResponse(serialPort);

		if (CardCommands.isErrorResponse(tempbuffer)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(CardCommands.ABORT_COMMAND);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ClosePort();
			return -1;
		}
    	
    	return 0;
    }
    
    /**
     * Closes and clears the port and its streams only when one is open. The port is disabled and
     * powered off on every call, and the result is always true.
     */
    public boolean ClosePort()
    {
    	if(serialPort != null){
    	    Log.d(TAG, "ClosePort");

    	    serialPort.close();
    	    Log.d(TAG, "ClosePort ok");
    		serialPort = null;
    		mOutputStream = null;
    		mInputStream = null;
    		
    	}
    	// These run in the reverse order of OpenPort, which powers on before it enables.
    	PortPowerManager.getInstance().disablePort();
    	PortPowerManager.getInstance().powerOff();
    	return true;
    }
    /**
     * Returns false if opening fails; the streams then stay null, and every later write is
     * skipped by the null checks.
     */
    public boolean OpenPort(String device)
    {
    	Log.d(TAG, "OpenPort*****");
    	PortPowerManager.getInstance().powerOn();
    	PortPowerManager.getInstance().enablePort();
    	try {
    		
    		// Waits one second after power-on before the device file is opened; the wait happens
    		// even when a port object already exists.
    		SystemClock.sleep(1000);
    		// An existing port and its streams are reused, so a second OpenPort without ClosePort
    		// keeps the first port. The port opens at 115200 baud with flags 0.
    		if(serialPort == null){
                serialPort = new SerialPort(new File(device),
                        115200, 0);
    			Log.d(TAG, ""+serialPort);
    		}
    		
    		if(mOutputStream == null){
    			mOutputStream = serialPort.getOutputStream();
    			Log.d(TAG, ""+mOutputStream);
    		}
    		
    		if (mInputStream == null) {
				mInputStream = serialPort.getInputStream();
				Log.d(TAG, ""+mInputStream);
			}
        	
        	
        } catch (SecurityException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return serialPort != null;
    	
    }
    /**
     * Stores the ICCID in the caller's array as ASCII, then runs the check commands and, if their
     * reply matches, the verify commands. Returns 0 when the verify reply matches, 1 when the
     * check reply does not, and -1 on a write failure or a mismatched verify reply. The port is
     * closed on each of these returns. iccid must be large enough for the parsed string, or
     * arraycopy throws.
     */
    public int readIccid(byte[] iccid)
    {
    	byte[] bsendData = null;
    	byte[] tempbuffer = null;
    	
    	//发送命令并读取ICCID
		for (int i = 0; i < CardCommands.ICCID_COMMANDS.length; i++) {
			String asendstr = CardCommands.ICCID_COMMANDS[i];
			bsendData = CardCommands.buildPacket(asendstr);
			try {
				if (mOutputStream != null) {
					DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
					mOutputStream.write(bsendData);
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mOutputStream.write(CardCommands.ABORT_COMMAND);
				} catch (IOException e2) {
					e2.printStackTrace();
					ClosePort();
					return -1;
					
				}
			}
			tempbuffer = CardCommands.readResponse(serialPort);

			if (CardCommands.isErrorResponse(tempbuffer)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(CardCommands.ABORT_COMMAND);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
						
					}
				}

			}
		}
		
        // Only the reply to the last ICCID command is parsed; earlier replies are only tested for
        // errors.
        byte[] packet = tempbuffer;

        String strtemphead = CardCommands.parseIccid(packet);
		if(strtemphead.indexOf("00000000") >= 0 || strtemphead.length() == 0){
			if (mOutputStream != null) {
				try {
					mOutputStream.write(CardCommands.ABORT_COMMAND);
		        } catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			
			
		}
		byte[] asciidata = strtemphead.getBytes();
		
		System.arraycopy(asciidata, 0, iccid, 0, asciidata.length);
		
		DeviceLog.d("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils.toHex(asciidata));
		//发送检查命令，应答应为全FF加9000
		for (int i = 0; i < CardCommands.CHECK_COMMANDS.length; i++) {
			String asendstr = CardCommands.CHECK_COMMANDS[i];
			bsendData = CardCommands.buildPacket(asendstr);
			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
				try {
					mOutputStream.write(bsendData);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			tempbuffer = CardCommands.readResponse(serialPort);

			if (CardCommands.isErrorResponse(tempbuffer)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(CardCommands.ABORT_COMMAND);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}

			}
		}
		
		strtemphead = "";
        packet = tempbuffer;

		// Skips the first two reply bytes and writes two lowercase hex digits per byte; the tests
		// below use equalsIgnoreCase against the uppercase constants.
		for(int i = 2 ; i < packet.length; i++)
		{
			strtemphead += String.format("%02x", packet[i]);
		}


        //发送校验命令
        if(strtemphead.length() == 22
                && "FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(strtemphead.substring(0, 18))
                &&"9000".equalsIgnoreCase(strtemphead.substring(18, 22)))
        {
            // Runs only when the check reply has exactly 11 bytes after its first two: nine 0xFF
            // bytes then 0x90 0x00, which is 22 hex characters. Any other reply goes to the else
            // branch, which sends the finish command and returns 1.
            for (int i = 0; i < CardCommands.VERIFY_COMMANDS.length; i++) {
                String asendstr = CardCommands.VERIFY_COMMANDS[i];
                bsendData = CardCommands.buildPacket(asendstr);
                if (mOutputStream != null) {
                    DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
                    try {
                        mOutputStream.write(bsendData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ClosePort();
                        return -1;
                    }
                }
                tempbuffer = CardCommands.readResponse(serialPort);

                if (CardCommands.isErrorResponse(tempbuffer)) {
                    if (mOutputStream != null) {
                        try {
                            mOutputStream.write(CardCommands.ABORT_COMMAND);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ClosePort();
                            return -1;
                        }
                    }

                }
            }
            // sendFinishCommand already closes the port when it fails, so -1 is returned directly.
            if (sendFinishCommand() != 0)
                return -1;

	        // This parses the last VERIFY reply still held in tempbuffer; the FINISH reply is only
	        // checked for an error, in sendFinishCommand.
	        strtemphead = "";
	        
			for(int i = 2 ; i < tempbuffer.length; i++)
			{
				strtemphead += String.format("%02x", tempbuffer[i]);
			}
			
			// The verify reply must match the same 22-character pattern as the check reply. Each
			// failed test closes the port and returns -1.
			if(strtemphead.length() != 22)
			{
				ClosePort();
				return -1;

			}
			if("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(strtemphead.substring(0, 18))){
				
			}
			else
			{
				ClosePort();
				return -1;

			}
			if("9000".equalsIgnoreCase(strtemphead.substring(18, 22))){
				
			}
			else
			{
				ClosePort();
				return -1;
			}
			ClosePort();
			
			return 0;
        }
        else
        {
            if (sendFinishCommand() != 0)
                return -1;
            ClosePort();
            return 1;
        }
	}
    /**
     * Sends a fixed command script that includes the number, then one command built from the
     * ICCID. Returns true only when every reply comparison passes, and closes the port on every
     * return.
     */
    public boolean writeCardData(String iccid, String msidn)
    {
    	byte[] bsendData = null;
    	byte[] tempbuffer = null;
        // Removes "+86", then adds a fixed prefix in front and an F pad at the end, before the
        // pairs are swapped.
        String strnewmsisdn = msidn.replace("+86", "");

        String strwritedata = "801986"+strnewmsisdn+"F";

        int datalen = strwritedata.length();

        String strtempmsisn = "";
        // Swaps the two characters of each pair, so "12345F" becomes "2143F5". With an odd length
        // the last character is dropped, because datalen / 2 rounds down.
        for(int i = 0; i < (datalen / 2); i++)
        {
        	strtempmsisn += strwritedata.substring(1, 2);
        	strtempmsisn += strwritedata.substring(0, 1);
        	strwritedata = strwritedata.substring(2);

        }

        // The script holds steps separated by '!'. Each step is the command hex, a flag, then the
        // expected reply after ",,". The swapped number is added to the end of the last command.
        String strtest = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
        strtest += strtempmsisn;
        strtest += "FFFFFFFFFFFF,S,,9000";

        String[] strarray = strtest.split("!");//拆分得到子字符串数组
        String strfreex = "";
        // Index 0 is the empty text before the first '!', so parsing starts at 1.
        for (int n = 1; n < strarray.length; n++) {
            String resultstr = strarray[n];

            int index = resultstr.indexOf(",,");
            if (-1 == index) {
                Log.d("", "写卡脚本格式解析返回字符错误！");
                ClosePort();
                return false;
            }
            // The expected reply is everything after ",,"; the command is the text before the
            // first single comma.
            strfreex = resultstr.substring(index + 2);
            strfreex = strfreex.trim();
            resultstr = resultstr.substring(0, index);


            index = resultstr.indexOf(",");
            if (-1 == index) {
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                ClosePort();
                return false;
            }
            resultstr = resultstr.substring(0, index);

            // Turns each two hex digits into one byte; a command with an odd length would make
            // substring throw.
            byte[] bytes = new byte[resultstr.length() / 2];
            int i = 0;
            int j = 0;
            while (i < resultstr.length()) {
                String tempstr = resultstr.substring(i, i + 2);
                bytes[j++] = (byte) Integer.parseInt(tempstr, 16);
                i += 2;

            }
            DeviceLog.d("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtils.toHex(bytes));
            bsendData = CardCommands.buildPacket(bytes);
            if (mOutputStream != null) {
                DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
                try {
                    mOutputStream.write(bsendData);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return false;
                }
            }
            tempbuffer = CardCommands.readResponse(serialPort);

            if (CardCommands.isErrorResponse(tempbuffer)) {
                if (mOutputStream != null) {
                	try {
                        mOutputStream.write(CardCommands.ABORT_COMMAND);
                    } catch (IOException e3) {
                        e3.printStackTrace();
                		ClosePort();
                        return false;
                    }
                }

            }
            strtempmsisn = "";
			for(int i1 = 2 ; i1 < tempbuffer.length; i1++)
			{
				strtempmsisn += String.format("%02x", tempbuffer[i1]);
			}

            // "9FXX" accepts any reply whose first byte after the skipped two is 0x9F. Otherwise
            // the whole reply hex must equal the expected text.
            if("9FXX".equals(strfreex))
            {

                String firstByte = strtempmsisn.length() < 2 ? "" : strtempmsisn.substring(0, 2);
                firstByte = firstByte.toUpperCase();
                if (!("9F".equals(firstByte))) {
                    ClosePort();
                    return false;
                }
            }
            else
            {
                // The hex has no spaces, so split yields one part and replyHex becomes the whole
                // reply. The equals test is case-sensitive, which works for "9000" because it has
                // no letters.
                String[] replyParts = strtempmsisn.split(" ");//拆分得到子字符串数组

                String replyHex = "";
                for (int k = 0; k < replyParts.length; k++) {
                    String part = replyParts[k];
                    replyHex += part;
                    replyHex = replyHex.trim();
                }
                if(replyHex.equals(strfreex) )
                {

                }
                else
                {
                	ClosePort();
                    return false;

                }
            }

        }//end for
        // Applies the same pair swap, so "809" + "12345" = "80912345" becomes "08193254". The loop
        // steps by two with no length check, so "809" + iccid must have an even length, meaning
        // iccid must have an odd length; otherwise substring throws.
        strwritedata = "809"+iccid;
        int iccidlen = strwritedata.length();
        String strtempdata = "";

        for(int i = 0; i < iccidlen;)
    	{
    		String strchar = strwritedata.substring(i, i+2);
    		String strfreex1 = strchar.substring(0, 1);
    		strtempdata = strtempdata + strchar.substring(1, 2);
    		strtempdata = strtempdata + strfreex1;
    		i += 2;
    	}
        strwritedata = strtempdata;
    	// The swapped data appears twice after the fixed header.
    	String strs2 = "A0F4000012"+strwritedata+strwritedata;
    	DeviceLog.d("SENTER.DEVICE_LOG", "IMSI String:"+strs2);
        
        byte[] bytes = new byte[strs2.length() / 2];
        int i = 0;
        int j = 0;
        while (i < strs2.length()) {
            String tempstr = strs2.substring(i, i + 2);
            bytes[j++] = (byte) Integer.parseInt(tempstr, 16);
            i += 2;
        }
        
        DeviceLog.d("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtils.toHex(bytes));
        
        bsendData = CardCommands.buildPacket(bytes);
        if (mOutputStream != null) {
            DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHex(bsendData));
            try {
                mOutputStream.write(bsendData);
            } catch (IOException e) {
                e.printStackTrace();
                ClosePort();
                return false;
            }
        }

        tempbuffer = CardCommands.readResponse(serialPort);

        if (CardCommands.isErrorResponse(tempbuffer)) {
            if (mOutputStream != null) {
            	try {
                    mOutputStream.write(CardCommands.ABORT_COMMAND);
                } catch (IOException e3) {
                    e3.printStackTrace();
            		ClosePort();
                    return false;
                }
            }

        }
        
        strtempmsisn = "";
		for(int i1 = 2 ; i1 < tempbuffer.length; i1++)
		{
			strtempmsisn += String.format("%02x", tempbuffer[i1]);
		}
        
        // After its first two bytes, the reply must be exactly 0x90 0x00.
        if (strtempmsisn.equals("9000")) {

        } else {
        	ClosePort();
            return false;
        }
        
        ClosePort();
    	return true;
    } 


    
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Runs on this thread once its looper is ready; messages sent to this handler are consumed
        // with no action.
        looperHandler = new Handler(getLooper()){

            @Override
            public void handleMessage(Message msg) {
            }
        };
    }
}
