// Stand-in for com.sunrise.buffer.ResponseBuffer of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.buffer;

/** Holds what the card answered to the last power-on or command. */
public class ResponseBuffer {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
