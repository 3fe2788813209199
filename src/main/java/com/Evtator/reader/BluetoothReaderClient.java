/*
 * Talks to a card reader over a Bluetooth RFCOMM socket. connect opens the socket and its streams,
 * then runs a handshake whose reported version byte must match before the connection is kept.
 * readIdCard then sends a request and returns the Base64 payload in a map. Two framings are used:
 * short command frames for the handshake (0x55 0xAA, a length-led body, and an XOR checksum in a
 * fixed 64-byte write), and packets led by eight 0x55 bytes with a two-byte length for the card
 * read. All socket reads and writes lock on the instance, so they never interleave. The listener
 * hears about ACL broadcasts and every disconnect.
 */
package com.Evtator.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothReaderClient {

	/**
	 * spp服务的uuid
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Prefix that sendPKT puts before each card-read packet, and that recvPKT expects at the start
	 * of each reply.
	 */
	private static final byte[] SYNC_HEADER = {(byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55};
	/**
	 * Leads every handshake command frame and reply frame.
	 */
	private static final byte[] FRAME_HEADER = {(byte)0x55, (byte)0xAA};
	
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Context context;
	/**
	 * One map reused by every readIdCard call and cleared at its start, so a map returned earlier
	 * changes on the next read.
	 */
	private Map<String, Object> resultMap;
	private ConnectionListener listener;
	private byte readerAddress = 0x44;

	/**
	 * 监听蓝牙连接情况
	 */
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		// The device carried in the intent is not checked, so an ACL change for any remote device
		// reaches the listener.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 判断它是否是为ACTION_ACL_CONNECTED事件
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				listener.onConnectionChanged(true);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				listener.onConnectionChanged(false);
			}
		}
	};
	
	public BluetoothReaderClient(Context context) {
		this.context = context;
		resultMap = new HashMap<String, Object>();
	}
	
	/**
	 * Returns true only after the socket, the streams and a handshake reporting version byte 0x18
	 * all succeed. Every failure after the receiver is registered goes through disconnect, which
	 * closes what is open, reports false to the listener and unregisters the receiver. The
	 * listener must be set first, since it is called without a null check.
	 */
	public Boolean connect(String mac) {

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.context.registerReceiver(connectionReceiver, filter);
		
		// Characters 6 and 7 of the address are rewritten from "0B" to "0E", e.g.
		// "AA:BB:0B:CC:DD:EE" becomes "AA:BB:0E:CC:DD:EE".
		if(mac.substring(6, 8).equals("0B")){
			mac = mac.substring(0, 6) + "0E" + mac.substring(8);
		}
		device = bluetoothAdapter.getRemoteDevice(mac);
		if (device == null) {
			Log.e("BtReaderClient", "device is null");
			return false;
		}
		
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e("BtReaderClient", "create failed", e);
			disconnect();
			return false;
		}
		try {
			socket.connect();
		} catch (IOException e) {
			Log.e("BtReaderClient", "connect failed", e);
			disconnect();
			return false;
		}

		try {
		    inputStream = socket.getInputStream();
		    outputStream = socket.getOutputStream();
		} catch (IOException e) {
		    Log.e("BtReaderClient", "get stream failed", e);
		    disconnect();
		    return false;
		}
		
		byte[] ver = new byte[3];
		// Any negative handshake code fails the connection: -1 send, -2 read, -3 header, -4 length
		// or checksum, -5 unexpected reply.
		if (handshake(ver) < 0) {
			disconnect();
			return false;
		}
		if (ver[0] != 0x18) {
			disconnect();
			return false;
		}

		return true;
	}
	
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * If close throws, the fields keep their old references, but the listener is still told false
	 * and the receiver is still unregistered.
	 */
	public Boolean disconnect() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}

			if (socket != null) {
				socket.close();
			}
			
			inputStream = null;
			outputStream = null;
			socket = null;
			this.listener.onConnectionChanged(false);
			this.context.unregisterReceiver(connectionReceiver);
			return true;
		} catch (IOException e) {
			Log.e("BtReaderClient", "close failed", e);
			this.listener.onConnectionChanged(false);
			this.context.unregisterReceiver(connectionReceiver);
			return false;
		}
	}

	/**
	 * Returns the byte count written, -1 without a stream, or -2 on an I/O error.
	 */
	private int writeBytes(byte[] buffer) {
		synchronized (this) {
			if (outputStream == null) {
				return -1;
			}

			try {
				outputStream.write(buffer);
			} catch (IOException e) {
				Log.e("BtReaderClient", "Exception during write", e);
				return -2;
			}

			return buffer.length;
		}
	}

	/**
	 * Polls available() every 10 ms and gives up with -3 on the 402nd empty check, after about 4
	 * seconds. Otherwise it returns whatever one read() gives, which can be part of a frame, so
	 * callers loop.
	 */
	private int readBytes(byte[] buffer) {
		int timeout = 0;

		synchronized (this) {
			if (inputStream == null) {
				return -1;
			}

			while (true) {
				try {
					if (inputStream.available() > 0) {
						break;
					}
				} catch (IOException e) {
					Log.e("BtReaderClient", "Exception during read", e);
					return -2;
				}

				timeout++;
				if (timeout > 401) {
					Log.e("BtReaderClient", "read timeout");
					return -3;
				}
				SystemClock.sleep(10);
			}

			int size = 0;
			try {
				size = inputStream.read(buffer);
			} catch (IOException e) {
				Log.e("BtReaderClient", "Exception during read", e);
				return -2;
			}
			return size;
		}
	}

	/**
	 * XOR of the bytes, so a frame whose last byte is the XOR of all before it sums to zero.
	 */
	private byte Checksum(byte[] buffer, int start, int len) {
		byte check_sum = 0x00;
		int i;
		
		for (i = 0; i < len; i++) {
			check_sum ^= buffer[start + i];
		}
		return check_sum;
	}
	
	/**
	 * A 9-byte request goes out as 17 bytes: the eight sync bytes, then the request.
	 */
	private int sendPKT(byte[] pbuffer) {
		ByteBuffer sendbuf;
		byte[] buff;
		
		sendbuf = ByteBuffer.allocate((SYNC_HEADER.length + pbuffer.length));
		sendbuf.put(SYNC_HEADER, 0, SYNC_HEADER.length);
		sendbuf.put(pbuffer, 0, pbuffer.length);
		buff = sendbuf.array();
		if (writeBytes(buff) < 0) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Returns the payload length, or -1 on a read failure and -2 on a bad header or length. The
	 * payload sits after the 8 sync bytes, one skipped byte and the length field, and is followed
	 * by one trailing byte that is not copied.
	 */
	private int recvPKT(byte[] pbuffer) {

		ByteBuffer recvbuf = ByteBuffer.allocate(pbuffer.length);
		byte[] temp = new byte[64];
		int datalen = 0;
		int rxlen = 0;
		int bytesrx = 0;
		int headerOffset = 0;
		short pcklen;

		do {
			rxlen = readBytes(temp);
			if (rxlen < 0) {
				return -1;
			}

			byte[] dst = recvbuf.array();
			// Clamping to the space left means bytes beyond the buffer are dropped instead of
			// overflowing it.
			rxlen = Math.min(rxlen, dst.length - bytesrx);
			System.arraycopy(temp, 0, dst, bytesrx, rxlen);
			bytesrx += rxlen;
		} while (bytesrx < (SYNC_HEADER.length + 3));

		if (SYNC_HEADER.length > 0) {
			byte[] tempheader = new byte[SYNC_HEADER.length];
			// Little-endian is set before the length is read. For example, length bytes 0x10 0x00
			// give 16, and the loop then waits for 11 + 16 + 1 = 28 bytes.
			recvbuf.order(ByteOrder.LITTLE_ENDIAN);
			recvbuf.get(tempheader, 0, tempheader.length);

			ByteBuffer headerbuf = ByteBuffer.wrap(tempheader);
			ByteBuffer syncbuf = ByteBuffer.wrap(SYNC_HEADER);
			if (headerbuf.compareTo(syncbuf) != 0) {
				return -2;
			}
		}

		// sync header plus one byte and the two-byte length
		headerOffset = SYNC_HEADER.length + 3;
		recvbuf.get();
		pcklen = recvbuf.getShort();
		datalen = pcklen;
		// A length above 0x7FFF reads as a negative short and is rejected. With the 4000-byte
		// buffer in readIdCard, the largest accepted length is 4000 − 12 = 3988.
		if (datalen < 0 || headerOffset + datalen + 1 > recvbuf.capacity()) {
			return -2;
		}

		while (bytesrx < (headerOffset + datalen + 1)) {
			rxlen = readBytes(temp);
			if (rxlen < 0) {
				return -1;
			}
			byte[] dst = recvbuf.array();
			rxlen = Math.min(rxlen, dst.length - bytesrx);
			System.arraycopy(temp, 0, dst, bytesrx, rxlen);
			bytesrx += rxlen;
		}
		recvbuf.get(pbuffer, 0, datalen);

		return datalen;
	}
		
	/**
	 * data[0] is both the first byte sent and the number of bytes copied. For the handshake
	 * request 04 30 FF FF, the frame is 55 AA 04 30 FF FF, then checksum 0xCB, then zeros up to 64
	 * bytes.
	 */
	private int sendCommand(byte[] data) {
		ByteBuffer sendbuf;
		byte [] buff;
		
		sendbuf = ByteBuffer.allocate(64);
		sendbuf.put(FRAME_HEADER);
		
		sendbuf.put(data, 0, data[0]);
		sendbuf.put(Checksum(sendbuf.array(), 0, FRAME_HEADER.length + data[0]));
		
		buff = sendbuf.array();
		// The whole 64-byte buffer is always written, and anything short of that counts as
		// failure.
		if (writeBytes(buff) < 64) {
			return -1;
		}
		
		return 0;
	}

	private int receiveResponse(byte[] data) {
		
		ByteBuffer recvbuf = ByteBuffer.allocate(64);
		int ret;
		byte check_sum = 0x00;

		
		ret = readBytes(recvbuf.array());
		if (ret < 0) {
			return -2;
		}
		// a reply split across reads: read on until the header, the length and the bytes it counts are in
		byte[] more = new byte[64];
		int got;
		// The loop keeps reading until the header and length byte are in, then until that many
		// more bytes are in, capped at 64. The short-circuit keeps the length byte from being read
		// before it has arrived.
		while (ret < FRAME_HEADER.length + 1 || ret < Math.min(more.length, FRAME_HEADER.length + 1 + recvbuf.get(FRAME_HEADER.length))) {
			if ((got = readBytes(more)) < 0) {
				return -2;
			}
			System.arraycopy(more, 0, recvbuf.array(), ret, Math.min(got, more.length - ret));
			ret += got;
		}
		
		byte[] tempheader = new byte[FRAME_HEADER.length];
		recvbuf.get(tempheader, 0, tempheader.length);
		
		ByteBuffer headerbuf = ByteBuffer.wrap(tempheader);
		ByteBuffer syncbuf = ByteBuffer.wrap(FRAME_HEADER);
		if (headerbuf.compareTo(syncbuf) != 0) {
			return -3;
		}
		

		byte dataLen = recvbuf.get();
		// Also rejects a length larger than the caller's buffer. The checksum covers the header,
		// the length byte and the counted bytes, so the last counted byte is the checksum, and it
		// is copied into data with the rest.
		if (dataLen < 0 || FRAME_HEADER.length + 1 + dataLen > recvbuf.capacity() || dataLen > data.length) {
			return -4;
		}
		check_sum = Checksum(recvbuf.array(), 0, FRAME_HEADER.length + 1 + dataLen);
		if (check_sum != 0x00) {
			return -4;
		}

		recvbuf.get(data, 0, dataLen);
		return 0;
	}

	/**
	 * The reply must start with 0x30 and 0xFF, the same values as req[1] and req[2]. Its next
	 * three bytes are copied into ver.
	 */
	private int handshake(byte[] ver) {

		byte[] req = new byte[16];
		byte[] res = new byte[64];
		
		req[0] = 0x04;
		req[1] = 0x30;
		req[2] = (byte) 0xFF;
		req[3] = (byte) 0xFF;
		
		if (sendCommand(req) < 0) {
			return -1;
		}
		
		int result = receiveResponse(res);
		if (result < 0) {
			return result;
		}
		if ((res[0] == 0x30) && (res[1] == (byte) 0xFF)) {
			System.arraycopy(res, 2, ver, 0, 3);
			return 0;
		}
		
		return -5;
	}
	
	/**
	 * resultFlag is 0 on success and -1 on any failure. errorMsg and mac are always set, and
	 * resultContent is empty unless the read succeeded.
	 */
	public Map<String, Object> readIdCard() {

		byte[] cmd_req = new byte[9];
		byte[] recvbuff = new byte[4000];
		int ret = 0;

		resultMap.clear();

		cmd_req[0] = (byte) 0xA5;
		cmd_req[1] = 0x05;

		cmd_req[2] = 0x00;
		cmd_req[3] = 0x00;
		cmd_req[4] = 0x0A;
		cmd_req[5] = readerAddress;
		cmd_req[6] = 0x00;
		cmd_req[7] = 0x00;
		cmd_req[8] = 0x06;

		if (sendPKT(cmd_req) < 0) {
			resultMap.put("resultFlag", -1);
			resultMap.put("errorMsg", "发送命令失败");
			resultMap.put("mac", device.getAddress());
			resultMap.put("resultContent", "");
			return resultMap;
		}

		if ((ret = recvPKT(recvbuff)) < 0) {
			resultMap.put("resultFlag", -1);
			resultMap.put("errorMsg", "接收数据失败");
			resultMap.put("mac", device.getAddress());
			resultMap.put("resultContent", "");
			return resultMap;
		}
		
		ByteBuffer pBuffer = ByteBuffer.wrap(recvbuff);
		pBuffer.get();
		pBuffer.get();
		pBuffer.get();
		// The fourth payload byte is a status, and any nonzero value is reported as a failed card
		// read.
		if (pBuffer.get() != 0) {
			resultMap.put("resultFlag", -1);
			resultMap.put("errorMsg", "读身份证失败");
			resultMap.put("mac", device.getAddress());
			resultMap.put("resultContent", "");
			return resultMap;
		}
		
		// Checked after the status byte, so a short payload whose status byte is nonzero reports
		// the card-read error instead.
		if (ret < 6) {
			resultMap.put("resultFlag", -1);
			resultMap.put("errorMsg", "接收数据失败");
			resultMap.put("mac", device.getAddress());
			resultMap.put("resultContent", "");
			return resultMap;
		}
		
		// Skips the four leading bytes and leaves out the last two. For example, ret 1300 yields
		// 1294 bytes taken from offset 4.
		byte data[] = new byte[ret - 6];
		pBuffer.get(data);

		resultMap.put("resultFlag", 0);
		resultMap.put("errorMsg", "读身份证成功");
		resultMap.put("mac", device.getAddress());
		// NO_WRAP gives a single-line Base64 string with no line breaks.
		resultMap.put("resultContent", Base64.encodeToString(data, Base64.NO_WRAP));
		return resultMap;
	}
}
