/*
 * Holds the framing, command and result logic that is shared by the classic and LE transports.
 * Subclasses provide writeData and feed received bytes into rxBuffer, or into frameBuffer for
 * chunked command 7, under the write lock, then call receiveFrame and checkFrameLength. Those set
 * resultCode from the assembled reply. execute resets this state, sends a command, and polls
 * resultCode in waitResult. readParam fetches the key bytes, readCard parses the card record from
 * rxBuffer, and getResults turns the record into encrypted XML. Calls are blocking and expect one
 * command at a time, because all of them share these buffers and counters.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BluetoothCore {

    protected BluetoothAdapter adapter;
    protected String aliasMac = null; // device's alias mac
    /**
     * Address of the current device, set by a subclass on connect and cleared to "" on disconnect;
     * getDeviceName needs a valid one.
     */
    protected String mac = "";
    protected Timer timer = null;
    protected TimerTask timerTask = null;

    public Context context = null;

    /**
     * Stays 0 while a reply is pending. The receivers set it to the status byte, to 'A' on
     * overflow or bad checksum, or to -1 when the classic read fails.
     */
    protected int resultCode = 0;
    /**
     * Number of valid bytes in rxBuffer, the assembled reply that the frame checks and parsers
     * read.
     */
    protected int rxLength = 0;
    /**
     * Payload length taken from reply bytes 5–6; readParam reads it after a successful command.
     */
    protected int frameLength = 0;


    protected byte[] rxBuffer = new byte[3000];

    public DeviceRecord idCard = null;
    protected ConnectionListener listener = null;
    /**
     * Reentrant, so reset can take the write lock again while a receive callback already holds it.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected int sendIndex = 0;
    /**
     * value and param are sent as extras by broadcast for cmd 8 and 21; param also goes into each
     * non-7 command and serves as the getResults key.
     */
    protected int value = 0;
    protected byte[] param = null;

    /**
     * Fill count of frameBuffer for the current chunk; sendCommand sets it back to 0 before each
     * chunk request.
     */
    protected int rxIndex = 0;
    /**
     * Number of the last chunk requested during a command 7 transfer.
     */
    protected int sequence = 0;
    protected byte[] frameBuffer = new byte[3000];
    protected byte[] resultData = null;
    /**
     * Set to 7 for a chunked transfer and back to 0 by waitResult; the receivers use it to choose
     * their buffer.
     */
    protected int command = 0;



    /**
     * The stop flag stays set after interrupted() has cleared the thread's interrupt status, so
     * the stop request is not lost.
     */
    public class StoppableThread extends Thread {
        public boolean stopped = false;

        public boolean isStopRequested() {
            // Thread.interrupted() clears the interrupt status, so only the first check sees the
            // interrupt itself.
            return (interrupted() || stopped);
        }

        public void requestStop() {
            interrupt();
            stopped = true;
        }
    }

    protected void notifyListener(boolean status) {
        if (listener != null) {
            listener.onConnectionChanged(status);
        }

    }

    /**
     * Cancels the task and the timer, then clears both; this expects timerTask to be set whenever
     * timer is.
     */
    protected void stopTimer() {
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Clears the receive and result state under the write lock, so it can run before a command or
     * from inside a locked receive path.
     */
    protected void reset() {
        lock.writeLock().lock();
        rxLength = 0;
        frameLength = 0;
        sendIndex = 0;
        resultCode = 0;
        lock.writeLock().unlock();
    }

    // return 0: need more data; 1: OK ; 3: error.
    int checkFrameLength() {
        // Fewer than 5 bytes also drops any earlier parsed length, so the length is read again
        // from a fresh header.
        if (rxLength < 5) {
            frameLength = 0;
            return 0;
        }

        // The length is parsed once per frame, as soon as the 7 header bytes are present. If the
        // header check fails, everything received so far is thrown away.
        if (frameLength == 0 && rxLength >= 7) {
            if (!DeviceProtocol.matchesEmpty(rxBuffer)) {
                reset();
                return 0;
            }

            // Big-endian 16-bit length: byte 5 = 0x00 and byte 6 = 0x0A give 10, so the whole
            // frame needs 7 + 10 = 17 bytes.
            frameLength = rxBuffer[6] & 0xff;
            frameLength = ((rxBuffer[5] & 0xff) << 8) + frameLength;
        }

        // A declared length that could never fit the 3000-byte buffer is an error right away,
        // rather than a wait that never ends.
        if (7 + frameLength > rxBuffer.length) {
            return 3;
        }

        if (rxLength - 7 < frameLength) {
            return 0;
        }

        // The XOR spans from byte 5 to the frame's end, 2 + frameLength bytes (12 in the example
        // above), and a whole frame must XOR to 0.
        int l = DeviceProtocol.xorChecksum(rxBuffer, 5, 7 + frameLength - 5);

        if (l != 0) {
            return 3;
        } else {
            // received a frame.
            return 1;
        }
    }

    private void resetRxIndex() {
        rxIndex = 0;
    }

    /**
     * Asks for chunk seq of a command 7 transfer. seq 0 also clears all receive state and the
     * chunk counter. Returns writeData's result.
     */
    protected boolean sendCommand(int seq) {
        if (seq == 0) {
            reset();
            sequence = 0;
        }

        // The next chunk is written from frameBuffer[0], so receiveFrame always parses a single
        // chunk.
        resetRxIndex();
        byte[] output = DeviceProtocol.frame(new byte[] { (byte) 0xE1,
                (byte) seq, (byte) 0x32 });
        if (!writeData(output))
            return false;

        return true;
    }

    // return 0: need more data; 1: OK ; 3: error.
    int receiveFrame() {
        // A chunk has marker 0xcc, a flag byte (255 for the last), a payload count nOut, the
        // payload and a checksum byte: 4 + nOut bytes. With any other first byte, reset drops the
        // whole transfer.
        if ((frameBuffer[0] & 0xff) == 0xcc) {
            if (rxIndex < 3) { // need more data.
                return 0;
            }
        } else {
            reset();
            return 0;
        }

        int len = frameBuffer[1] & 0xff;
        int nOut = frameBuffer[2] & 0xff;

        // With nOut = 10, 14 bytes are needed; until then this returns 0 and the receiver keeps
        // appending.
        if (rxIndex < 4 + nOut) { // need more data.
            return 0;
        }

        // If the payload does not fit in what is left of rxBuffer, the result is an error.
        if (nOut > rxBuffer.length - rxLength)
            return 3;

        // The XOR covers all 4 + nOut bytes, checksum included, so an intact chunk gives 0.
        int l = DeviceProtocol.xorChecksum(frameBuffer, 0, 4 + nOut);

        if (l != 0)
            return 3;

        // Only the payload is appended; the chunk header and checksum do not enter rxBuffer.
        System.arraycopy(frameBuffer, 3, rxBuffer, rxLength, nOut);
        rxLength += nOut;

        // 255 marks the last chunk; otherwise request the next one
        if (len != 255) {
            // The request for the next chunk goes out from inside the receive path, while the
            // write lock is held; a failed write is reported as an error.
            if (!sendCommand(++sequence))
                return 3;
            return 0;
        }

        // Only now does rxBuffer hold the whole reply, ready for checkFrameLength.
        return 1;
    }

    protected abstract boolean writeData(byte[] data);

    /**
     * Sends "tag" as the success flag. The payload extras are added only on success, and cmd 1
     * goes out under a different action.
     */
    protected void broadcast(int cmd, boolean state) {
        Intent intent = new Intent();
        intent.setAction("invs.blt");
        intent.putExtra("cmd", cmd);
        intent.putExtra("tag", state);
        if (state == true && cmd == 6)
            intent.putExtra("InvsIdCard", idCard);
        if (state == true && cmd == 8)
            intent.putExtra("value", value);
        if (state == true && cmd == 21)
            intent.putExtra("param", param);
        if (cmd == 1)
            intent.setAction("invs.blt1");
        // the card record and the key go to this app's own receivers only
        intent.setPackage(context.getPackageName());

        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Polls every 100 ms, so millis 2500 gives about 25 checks. A timeout returns 0. The loop ends
     * at the first nonzero result, even when that result is an error.
     */
    private int waitResult(int millis) {
        long t = SystemClock.uptimeMillis();

        while (SystemClock.uptimeMillis() - t < millis) {
            SystemClock.sleep(100);

            if (resultCode != 0)
                break;

        }
        // Clearing command sends later bytes down the direct rxBuffer path.
        command = 0;
        return resultCode;
    }

    /**
     * Returns the status from waitResult, or -1 when a non-7 command cannot be written.
     */
    protected int execute(int cmd, int millis) {
        reset();

        // command 7 is transferred in acknowledged chunks
        if (cmd == 7) {
            // command must be set before the first chunk request, so that the reply is routed to
            // frameBuffer.
            command = cmd;

            sendCommand(0);
        } else {

            // Every command except 7 carries the current param.
            byte[] command1 = DeviceProtocol.buildCommand(cmd, param);

            if (!writeData(command1))
                return -1;

        }

        // For command 7 the result of sendCommand is ignored, so a failed write shows up only as a
        // 0 timeout.
        return waitResult(millis);
    }

    /**
     * Reads the card only when nothing is cached, and returns "" when that read does not give
     * 0x90.
     */
    public String getResultBase64() {
        if (resultData == null) {

            if (readCard() != 0x90)
                return "";
        }

        return Base64.encodeToString(resultData, Base64.DEFAULT);
    }

    /**
     * read card info
     * 
     * @return 0x90 on success, otherwise the result code
     */
    public int readCard() {
        // The cache is cleared first, so a failed read leaves resultData null.
        resultData = null;
        int r = execute(6, 2500);
        if (r != 0x90)
            return r;
        // Parses rxBuffer only after status 0x90, and caches the raw record bytes for
        // getResultBase64.
        idCard = DeviceProtocol.parseRecord(rxBuffer);
        resultData = idCard.rawData;

        return r;
    }

    /**
     * read the card and build the encrypted certificate
     * 
     * @return result infomation
     */
    public Map getResults() {
        // Runs readParam and then readCard. Returns a map with resultFlag 0 or -1, errorMsg, mac,
        // and resultContent, which holds Base64 of the encrypted XML, or null on failure.
        resultData = null;
        Map<String, Object> returnValue = new HashMap<String, Object>();
        // the parameters are the encryption key
        if (readParam() == null) {
            broadcast(6, false);
            returnValue.put("resultFlag", -1);
            returnValue.put("errorMsg", "失败");
            // The reported mac is the address the caller gave, so an aliased address is reported
            // instead of the mapped one.
            if (aliasMac == null)
                returnValue.put("mac", mac);
            else
                returnValue.put("mac", aliasMac);

            returnValue.put("resultContent", null);

            return returnValue;
        }

        if (readCard() == 0x90) {
            returnValue.put("resultFlag", 0);
            returnValue.put("errorMsg", "成功");
            if (aliasMac == null)
                returnValue.put("mac", mac);
            else
                returnValue.put("mac", aliasMac);

            // Field values are joined into the XML as they are, each element followed by CRLF.
            String strXml = "<certificate>\r\n";

            strXml += "<partyName>" + idCard.name + "</partyName>\r\n";

            String cha = idCard.gender;
            String strSex;
            // gender is 1 when the record matches the literal here, ignoring case, and 0 for
            // anything else.
            if (cha.equalsIgnoreCase("男"))
                strSex = "1";
            else
                strSex = "0";

            strXml += "<gender>" + strSex + "</gender>\r\n";
            strXml += "<nation>" + idCard.nation + "</nation>\r\n";
            strXml += "<bornDay>" + idCard.birthday + "</bornDay>\r\n";
            strXml += "<certAddress>" + idCard.address + "</certAddress>\r\n";
            strXml += "<certNumber>" + idCard.idNumber + "</certNumber>\r\n";
            strXml += "<certOrg>" + idCard.issuer + "</certOrg>\r\n";
            strXml += "<effDate>" + idCard.validFrom + "</effDate>\r\n";
            strXml += "<expDate>" + idCard.validTo + "</expDate>\r\n";
            strXml += "</certificate>\r\n";

            byte[] encryptedData;

            try {
                TripleDes desEncrypt = new TripleDes();
                // param from readParam is the key argument; the XML is encoded as UTF-8 first.
                encryptedData = TripleDes.encryptDesEde(param, null,
                        strXml.getBytes("utf8"));
                String strEIdCard = "";
                strEIdCard = Base64.encodeToString(encryptedData, 0);
                returnValue.put("resultContent", strEIdCard);
            } catch (Exception e) {
                // An encryption failure overwrites the success flags already put into the map.
                returnValue.put("resultFlag", -1);
                returnValue.put("errorMsg", "fail");
                if (aliasMac == null)
                    returnValue.put("mac", mac);
                else
                    returnValue.put("mac", aliasMac);
                returnValue.put("resultContent", null);

                return returnValue;
            }

            return returnValue;
        } else {
            returnValue.put("resultFlag", -1);
            returnValue.put("errorMsg", "失败");
            returnValue.put("mac", mac);
            if (aliasMac == null)
                returnValue.put("mac", mac);
            else
                returnValue.put("mac", aliasMac);

            returnValue.put("resultContent", null);
        }

        return returnValue;
    }


    
    /**
     * mac must hold a valid address, which connect sets; after disconnect it is "".
     */
    public String getDeviceName() {
        return adapter.getRemoteDevice(mac).getName();
    }

    /**
     * Stores the reply payload in param and returns it, or null on failure, leaving param
     * unchanged.
     */
    public byte[] readParam() {
        int r = execute(21, 1500);

        // The payload starts at byte 10 and excludes 4 of the counted bytes: frameLength 20 copies
        // 16 bytes from 10 to 25. The bound keeps the copy inside rxBuffer.
        if (r == 0x90 && frameLength >= 4
                && 10 + frameLength - 4 <= rxBuffer.length) {
            param = new byte[frameLength - 4];
            System.arraycopy(rxBuffer, 10, param, 0, param.length);
        } else {
            return null;
        }

        return param;
    }

    /**
     * set the call back object
     * 
     * @param listener
     *            ConnectionListener object
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;

    }

}
