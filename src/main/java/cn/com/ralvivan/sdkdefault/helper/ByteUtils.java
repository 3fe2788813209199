/*
 * Converts between little-endian byte arrays and short or int values, joins two byte arrays, and
 * turns bytes into uppercase hex text for the log lines of the serial and socket code.
 */
package cn.com.ralvivan.sdkdefault.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

	/**
	 * Reads bytes[0] as the low byte and bytes[1] as the high byte. The signed short widens to
	 * int, so {0x34,0x12} gives 4660 and {0xFF,0xFF} gives -1.
	 */
	public static int bytesToShort(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(bytes[0]);
		buffer.put(bytes[1]);
		return buffer.getShort(0);
	}
	/**
	 * Keeps only the low 16 bits of num, low byte first.
	 */
	public static byte[] shortToBytes(int num) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)num);
		return buffer.array();
	}
	
	/**
	 * When one input is null or empty, the other input is returned itself rather than a copy, so
	 * the result may be null.
	 */
	public static byte[] concat(byte[] fs, byte[] ss) {
		if(fs == null || fs.length < 1) {
			return ss;
		}
		if(ss == null || ss.length < 1) {
			return fs;
		}
		byte[] retByte = new byte[fs.length + ss.length];
		for(int i = 0; i < fs.length + ss.length; ++i) {
			if(i < fs.length) {
				retByte[i] = fs[i];
			}
			else {
				retByte[i] = ss[i - fs.length];
			}
		}
		return retByte;
	}
	
	
	/**
	 * Needs at least four bytes, read as a little-endian int; ReadThread uses it for frame
	 * lengths.
	 */
	public static int bytesToInt(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(bytes[0]);
		buffer.put(bytes[1]);
		buffer.put(bytes[2]);
		buffer.put(bytes[3]);
		return buffer.getInt(0);
	}
	public static byte[] intToBytes(int num) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(num);
		return buffer.array();
	}	
	
	/**
	 * Writes two uppercase digits per byte with no separator, so {0x0A,0xFF} gives "0AFF". Null or
	 * empty input gives "".
	 */
	public static String toHex(byte buffer[]) {
		if (buffer == null || buffer.length < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			int tmp = buffer[i] & 0xFF;
			if (tmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(buffer[i] & 0xFF));
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Works like toHex, but a space follows each byte, including the last: "0A FF ".
	 */
	public static String toHexSpaced(byte buffer[]) {
		if (buffer == null || buffer.length < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			int tmp = buffer[i] & 0xFF;
			if (tmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(buffer[i] & 0xFF));
			sb.append(" ");
		}
		return sb.toString().toUpperCase();
	}	
}
