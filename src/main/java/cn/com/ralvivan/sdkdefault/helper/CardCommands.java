/*
 * Frames SIM commands for the reader and reads and judges its replies. buildPacket turns a hex
 * command into a length-prefixed packet for the caller to write. readResponse then polls the port
 * through read for one whole reply packet, and isErrorResponse and parseIccid check and decode
 * that reply. readResponse takes the first complete packet on the stream, so each command's reply
 * must be read before the next command is sent.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.os.SystemClock;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SIM commands SerialPortCardReader sends to the card reader on the serial port, their
 * packet framing and the checks made on the replies.
 *
 * A packet, either way, is a two-byte big-endian length followed by that many bytes. The host
 * sends one SIM command (GSM 11.11, class A0) a packet; the reader answers each with the card's
 * reply: any data, then SW1 SW2. An empty packet (ABORT_COMMAND) drops the exchange: the reader
 * resets the card and answers nothing.
 */
public class CardCommands {

	/** SELECT MF, SELECT EF_ICCID (2FE2), READ BINARY of its 10 bytes. */
	public static final String[] ICCID_COMMANDS = {"A0A40000023F00", "A0A40000022FE2", "A0B000000A"};

	/**
	 * SELECT MF, DF_GSM (7F20), EF_IMSI (6F07), READ BINARY of its 9 bytes: a blank card answers
	 * nine FF bytes and 9000.
	 */
	public static final String[] CHECK_COMMANDS = {"A0A40000023F00", "A0A40000027F20", "A0A40000026F07", "A0B0000009"};

	/** The same reads again after the check: the card must still be blank. */
	public static final String[] VERIFY_COMMANDS = CHECK_COMMANDS;

	/** SLEEP (GSM 11.11): ends the session with the card. */
	public static final String FINISH_COMMAND = "A0FA000000";

	/**
	 * The same bytes as buildPacket(new byte[0]): a zero length and no body.
	 */
	public static final byte[] ABORT_COMMAND = {0x00, 0x00};

	/** How long a reply may take to come in whole. */
	private static final long TIMEOUT_MS = 3000;

	/**
	 * The integer division drops an odd last digit, and a non-hex pair makes Integer.parseInt
	 * throw NumberFormatException. Example: "A0B000000A" gives five bytes, framed as 00 05 A0 B0
	 * 00 00 0A.
	 */
	public static byte[] buildPacket(String hex) {
		byte[] command = new byte[hex.length() / 2];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buildPacket(command);
	}

	public static byte[] buildPacket(byte[] command) {
		byte[] packet = new byte[command.length + 2];
		packet[0] = (byte) (command.length >> 8);
		packet[1] = (byte) command.length;
		System.arraycopy(command, 0, packet, 2, command.length);
		return packet;
	}

	/**
	 * One reply packet, its two length bytes included. Empty when the port is not open or no
	 * whole packet comes in time.
	 */
	public static byte[] readResponse(SerialPort port) {
		if (port == null) {
			return new byte[0];
		}
		try {
			InputStream in = port.getInputStream();
			byte[] head = read(in, 2);
			// A header of 00 0C asks for twelve more bytes. A zero length makes read return an
			// empty body at once, so the reply is just the two header bytes.
			byte[] body = head == null ? null : read(in, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
			return body == null ? new byte[0] : ByteUtils.concat(head, body);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Polls every 10 ms instead of blocking. The 3 s deadline starts at each call, so the header
	 * and the body get one each, and it is checked only while no byte is waiting. Returns null on
	 * end of stream or timeout.
	 */
	private static byte[] read(InputStream in, int count) throws IOException {
		byte[] buffer = new byte[count];
		int got = 0;
		long deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
		while (got < count) {
			if (in.available() > 0) {
				int n = in.read(buffer, got, count - got);
				if (n < 0) {
					return null;
				}
				got += n;
			} else if (SystemClock.uptimeMillis() > deadline) {
				return null;
			} else {
				SystemClock.sleep(10);
			}
		}
		return buffer;
	}

	/** True unless the reply ends with SW1 90 or 9F, GSM 11.11's two normal endings. */
	public static boolean isErrorResponse(byte[] response) {
		// Four bytes is the shortest reply that holds SW1 SW2; for example, 00 02 90 00 passes.
		if (response == null || response.length < 4) {
			return true;
		}
		int sw1 = response[response.length - 2] & 0xFF;
		return sw1 != 0x90 && sw1 != 0x9F;
	}

	/**
	 * The digits of an EF_ICCID read: each data byte holds two, low nibble first, and F pads.
	 * "" for an error reply.
	 */
	public static String parseIccid(byte[] response) {
		if (isErrorResponse(response)) {
			return "";
		}
		StringBuilder digits = new StringBuilder();
		// Skips the length header and the two status words. A byte 0x98 gives "89" and 0xF1 gives
		// only "1", since any nibble of 10 or more is dropped.
		for (int i = 2; i < response.length - 2; i++) {
			int low = response[i] & 0x0F, high = (response[i] >> 4) & 0x0F;
			if (low < 10) {
				digits.append(low);
			}
			if (high < 10) {
				digits.append(high);
			}
		}
		return digits.toString();
	}
}
