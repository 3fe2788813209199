/*
 * Drives a card reader over a BluetoothLink with a framed command protocol and turns its replies
 * into result maps. connect builds the link. readCard first sends command 35 through
 * readRecvBuffer to tell a module from a box, then sends read command 14 or 3 and wraps the reply
 * text with buildResult. Both command senders build the frame "SDsEs", a two-byte length, a
 * two-byte command, the payload and an XOR checksum. They drain stale input, send, wait 100 ms,
 * read the reply at a fixed length or as a 7-byte header plus body, check it with verifyFrame and
 * store the outcome in the static hashData.
 */
package com.quasavik;

import ToBmp.Wlt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CardReader {
	private static int bufferSize = 6144;

	/**
	 * Each row reorders the indexes 0 to 7. scrambleWithTime picks a row by the current second mod
	 * 7 and reads tempSid through it.
	 */
	private static byte p_of_switch[][] = { { 1, 2, 4, 3, 6, 5, 0, 7 }, { 4, 2, 1, 6, 5, 0, 3, 7 }, { 2, 5, 4, 6, 0, 3, 1, 7 }, { 5, 1, 0, 4, 2, 6, 3, 7 },
			{ 3, 5, 1, 0, 6, 2, 4, 7 }, { 5, 0, 2, 3, 4, 6, 1, 7 }, { 6, 3, 5, 2, 1, 4, 0, 7 } };
	public static String m_CardInfo = "";

	/**
	 * Static, so every CardReader instance shares the latest command's returnFlag, recvBuffLen and
	 * recvData; callers read it right after a sender returns 0.
	 */
	private static HashMap<String, Object> hashData = new HashMap<String, Object>();

	private static ContextHolder ch_holder;

	private BluetoothLink m_bluetooth;
	public boolean linked = false;
	private boolean initOK = false;

	private Context context;
	private Activity activity;
	private BoolCallback listener;

	/**
	 * Read only by decodeImage, as the two inputs to buildSid; nothing in this class assigns them.
	 */
	public long nRtnRequestValue;
	public long nRtnNextValue;
	public byte[] frame = new byte[256];
	private static byte[] readBuffer = new byte[1024];
	private byte[] macBytes = new byte[6];
	private byte[] nKeyBuf = new byte[32];
	public byte[] SessionBytes = new byte[8];
	private byte[] SessionKeyBytes = new byte[16];
	private String macStr = "";
	public String SessionKyHexStr = "SESSION_KEY_HEX_PLACEHOLDER";
	private boolean isOldDevice = false;
	private HashMap<String, Object> receiveData = new HashMap<String, Object>();

	private String psamInfo = "111111111111111111111111";

	/**
	 * Forwards every ACL connect or disconnect broadcast to listener as true or false. No device
	 * filter is applied, so any device's link change triggers it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            	Log.w("QuasaVik", "BroadcastReceiver ACTION_ACL_CONNECTED ");
            	if (listener != null) {
            		listener.onResult(true);
            	}
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            	Log.w("QuasaVik", "BroadcastReceiver ACTION_ACL_DISCONNECTED ");
            	if (listener != null) {
            		listener.onResult(false);
            	}
            }
        }
    };
    /**
     * Set true only once registerReceiver has returned without throwing.
     */
    public boolean isIntentFilterRegister = false;

	/**
	 * ch_holder is static, so each new CardReader replaces the holder used by all instances. An
	 * exception during setup is only logged and leaves the receiver unregistered.
	 */
	public CardReader(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();

		try {

			ch_holder = new ContextHolder(context);
			initOK = true;
			listener = null;

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			this.activity.registerReceiver(mReceiver, filter);
            isIntentFilterRegister = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the link's connected flag. With Bluetooth off the link constructor returns early,
	 * giving false without an exception. On IOException m_bluetooth still points at any earlier
	 * link, which disconnect then closes.
	 */
	public boolean connect(String address) {
		try {
			m_bluetooth = new BluetoothLink(address);
			linked = m_bluetooth.connected;
		} catch (IOException e) {
			linked = false;
			disconnect();
			e.printStackTrace();
		}

		return linked;
	}

	public void setListener(BoolCallback listener) {
		this.listener = listener;
	}

	public boolean disconnect() {
		if (m_bluetooth != null) {
			m_bluetooth.disconnect(); // close socket in BluetoothLink
		}
		// Always true, whether or not a link existed.
		return true;
	}

	/**
	 * Sender used by readCard. Returns -1 on an I/O failure (after disconnecting) and -2 when a
	 * reply is missing. Otherwise the result depends on the status branch below.
	 */
	private int sendCmdChinaUnicom(int nCmdType, byte[] pucSrcBuf, int unSrcBufLen, int timeOut, int nRecvBufLen) {
		int nSendBufLen;
		int num = 0;
		int nRecvBuffLen;
		int nRtnFlag = 0;
		byte[] buf = new byte[256];
		byte[] tmp2 = new byte[6144];
		byte[] tmp3 = new byte[6144];
		byte[] pucDestBuffer = new byte[bufferSize];

		buf[num++] = 'S';
		buf[num++] = 'D';
		buf[num++] = 's';
		buf[num++] = 'E';
		buf[num++] = 's';
		// The length field counts the payload plus the two command bytes; with no payload it is 2,
		// sent as 0x00 0x02.
		int nFrameLen = unSrcBufLen + 2;
		buf[num++] = (byte) (nFrameLen / 256);
		buf[num++] = (byte) (nFrameLen % 256);
		buf[num++] = (byte) ((nCmdType >> 8) & 0xFF);
		buf[num++] = (byte) (nCmdType & 0xFF);

		if (unSrcBufLen > 0) {
			System.arraycopy(pucSrcBuf, 0, buf, num, unSrcBufLen);
			num += unSrcBufLen;
		}

		byte ucCheckSum = 0;
		// XOR runs from index 5 over the length bytes, command bytes and payload; with no payload
		// it is buf[5]^buf[6]^buf[7]^buf[8]. The frame sent is 9 + payload + 1 bytes, and the
		// trailing zero at buf[num] is not sent.
		for (int temp = 0; temp < (unSrcBufLen + 4); ++temp) {
			ucCheckSum ^= buf[5 + temp];
		}
		buf[num++] = ucCheckSum;
		buf[num] = 0;
		nSendBufLen = num;
		// keeps the frame length unless a reply length is read below
		nRecvBuffLen = num;

		m_bluetooth.drainInput();
		try {
			m_bluetooth.send(buf, nSendBufLen);
		} catch (IOException e) {
			linked = false;
			disconnect();
			e.printStackTrace();
			return -1;
		}

		try {
			// Gives the device time to start replying before the timed read begins.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		byte[] byteResult = null;

		receiveData.clear();

		if (nRecvBufLen > 0) {
			try {
				// Below 1000 the caller's expected size is read in one go. Otherwise a 7-byte
				// header is read first and the rest of the size comes from the reply itself.
				if (nRecvBufLen < 1000) {
					receiveData = m_bluetooth.receive(nRecvBufLen, timeOut);
					byteResult = extractRecvData(receiveData);
					nRecvBuffLen = getRecvBuffLen(receiveData);
					if (nRecvBuffLen == nRecvBufLen) {
						System.arraycopy(byteResult, 0, tmp2, 0, nRecvBufLen);
					}
				} else {
					receiveData = m_bluetooth.receive(7, timeOut);
					if (receiveData.size() == 0) {
						Log.w("QuasaVik", "ReceiveMessage(7,timeOut) hashData.size() == 0");
						return -2;
					}

					byteResult = extractRecvData(receiveData);
					int len1 = getRecvBuffLen(receiveData);
					if (len1 == 7) {
						System.arraycopy(byteResult, 0, tmp2, 0, 7);
						// Bytes 5 and 6 form an unsigned big-endian length, and the +1 adds the
						// trailing checksum. Example: 0x05 0x10 gives 1296 + 1 = 1297 body bytes,
						// 1304 in total, which matches verifyFrame's length + 8 rule.
						int nLen = tmp2[5];
						if (nLen < 0) {
							nLen += 256;
						}
						int nLen2 = tmp2[6];
						if (nLen2 < 0) {
							nLen2 += 256;
						}
						nLen = nLen * 256 + nLen2 + 1;

						receiveData = m_bluetooth.receive(nLen, timeOut);
						if (receiveData.size() == 0) {
							return -2;
						}
						byteResult = extractRecvData(receiveData);
						int len2 = getRecvBuffLen(receiveData);
						Log.w("QuasaVik", "In (len1 == 7) len2 =" + len2);

						if (len2 == nLen) {
							System.arraycopy(byteResult, 0, tmp2, 7, nLen);
						}

						nRecvBuffLen = len1 + len2;
					}
				}
			} catch (IOException e) {
				linked = false;
				disconnect();
				e.printStackTrace();
				return -1;
			}

			// Also catches a short fixed-length read, which receive reports as an empty map.
			if (receiveData.size() == 0) {
				Log.w("QuasaVik", "In sendCmdChinaUnicom ReceiveMessage timeout");
				return -2;
			}
			Log.w("QuasaVik", "In sendCmdChinaUnicom nLen is:" + nRecvBuffLen);
			if (nRecvBuffLen >= 10) {
				try {
					// For read commands whose byte 7 is not 0x90, the body after the 9-byte header
					// starts with 6 address bytes followed by the data. recvBuffLen drops the
					// header, the checksum and those 6 bytes (n - 16). This branch returns 0
					// whatever verifyFrame reported, which is kept only in returnFlag.
					if ((nCmdType == 3 && tmp2[7] != (byte) 0x90) || (nCmdType == 14 && tmp2[7] != (byte) 0x90) || (nCmdType == 17 && tmp2[7] != (byte) 0x90)) {
						System.arraycopy(tmp2, 9, tmp3, 0, nRecvBuffLen - 10);
						nRtnFlag = verifyFrame(tmp2, nRecvBuffLen);
						System.arraycopy(tmp3, 0, macBytes, 0, 6);
						// A colon goes before each pair of hex digits, so bytes 0A 1B … become
						// ":0A:1B:…".
						char[] tmpch = HexUtil.BytesToHex(macBytes, 6).toCharArray();

						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < tmpch.length; i++) {
							if (i % 2 == 0) {
								sb.append(":");
							}
							sb.append(tmpch[i]);
						}
						macStr = sb.toString();
						macStr = macStr.toUpperCase();

						hashData.put("returnFlag", nRtnFlag);
						nRecvBuffLen = nRecvBuffLen - 16;
						hashData.put("recvBuffLen", nRecvBuffLen);
						System.arraycopy(tmp3, 6, tmp2, 0, nRecvBuffLen);
						hashData.put("recvData", tmp2);
						return 0;
					} else {
						// Payload is bytes 9 to n-2, n - 10 bytes, and the return is verifyFrame's
						// code, so the result is 0 only for a well-formed 90 00 frame.
						nRtnFlag = verifyFrame(tmp2, nRecvBuffLen);
						hashData.put("returnFlag", nRtnFlag);
						nRecvBuffLen = nRecvBuffLen - 10;
						hashData.put("recvBuffLen", nRecvBuffLen);
						System.arraycopy(tmp2, 9, byteResult, 0, nRecvBuffLen);
						hashData.put("recvData", byteResult);
						return nRtnFlag;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return nRtnFlag;
	}

	public HashMap<String, Object> readCard() {
		byte[] src = new byte[128];
		byte[] tmp1 = new byte[4196];
		HashMap<String, Object> ret = new HashMap<String, Object>();
		// Only whether the probe succeeds matters; its reply bytes are discarded.
		int icFlag = readRecvBuffer(new byte[256]);
		if (icFlag == 0) {
			// 若返回结果为0，则表示该设备为模块；
			isOldDevice = false;
			Log.w("QuasaVik", "oldDevice = false");
		} else {
			// 若返回结果不为0，则表示该设备为盒子；
			isOldDevice = true;
			Log.w("QuasaVik", "oldDevice = true");
		}
		int nCmdType;

		if (isOldDevice) {
			// 旧盒子读卡命令
			nCmdType = 3;
		} else {
			// 新模块读卡命令
			nCmdType = 14;
		}
		HashMap<String, Object> jObject2 = buildResult("", macStr);
		// Empty payload, 4000 ms per read, and 1330 is at least 1000, so the header-driven read is
		// used. Success needs more than 200 data bytes, which are decoded as UTF-8.
		if (sendCmdChinaUnicom(nCmdType, src, 0, 4000, 1330) == 0) {
			int buflen = Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
			if (buflen > 200) {
				byte[] id1 = extractRecvData(hashData);
				String tmp = "";
				try {
					tmp = new String(id1, "UTF-8");
					jObject2 = buildResult(tmp, macStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					String tmp = "";
					// nothing is copied into tmp1: its NULs trim to "", which builds the failure result
					tmp = new String(tmp1, "UTF-8").trim();
					jObject2 = buildResult(tmp, macStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}

		return jObject2;
	}

	/**
	 * Same framing and reading as readCard's sender. A reply is accepted only when byte 7 is 0x90,
	 * and the data offset then depends on the command.
	 */
	private int sendCmdChinaTelecom2(int unCmdType, byte[] pucSendBuffer, int unSendBufferLen, int nWaitTime, int nRecvBufLen) {
		int unSendLen;
		int num = 0;
		int tmpnRecvBuffLen;
		int nRtnFlag = 0;
		byte[] pusPtr = new byte[256];
		byte[] tmp2 = new byte[4196];
		byte[] tmpbuf3 = new byte[4196];
		byte[] pucDestBuffer = new byte[bufferSize];

		pusPtr[num++] = 'S';
		pusPtr[num++] = 'D';
		pusPtr[num++] = 's';
		pusPtr[num++] = 'E';
		pusPtr[num++] = 's';

		int nFrameLen = unSendBufferLen + 2;
		pusPtr[num++] = (byte) (nFrameLen / 256);
		pusPtr[num++] = (byte) (nFrameLen % 256);
		pusPtr[num++] = (byte) ((unCmdType >> 8) & 0xff);
		pusPtr[num++] = (byte) (unCmdType & 0xff);

		if (unSendBufferLen > 0) {
			System.arraycopy(pucSendBuffer, 0, pusPtr, 9, unSendBufferLen);
			num += unSendBufferLen;
		}

		byte ucCheckSum = 0;
		for (int nTemp = 0; nTemp < (unSendBufferLen + 4); ++nTemp) {
			ucCheckSum ^= pusPtr[5 + nTemp];
		}

		pusPtr[num++] = ucCheckSum;
		pusPtr[num] = 0;
		unSendLen = num;
		// keeps the frame length unless a reply length is read below
		tmpnRecvBuffLen = num;

		m_bluetooth.drainInput();

		try {
			m_bluetooth.send(pusPtr, unSendLen);
		} catch (IOException e) {
			linked = false;
			disconnect();
			e.printStackTrace();
			return -1;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		byte[] hashDataResult = null;

		receiveData.clear();

		if (nRecvBufLen > 0) {
			try {

				if (nRecvBufLen < 1000) {
					receiveData = m_bluetooth.receive(nRecvBufLen, nWaitTime);
					hashDataResult = extractRecvData(receiveData);
					tmpnRecvBuffLen = getRecvBuffLen(receiveData);
					if (tmpnRecvBuffLen == nRecvBufLen) {
						System.arraycopy(hashDataResult, 0, tmp2, 0, nRecvBufLen);
					}
				} else {
					receiveData = m_bluetooth.receive(7, nWaitTime);
					if (receiveData.size() == 0) {
						Log.w("QuasaVik", "ReceiveMessage(7,timeOut) hashData.size() == 0");
						return -2;
					}

					hashDataResult = extractRecvData(receiveData);
					int len1 = getRecvBuffLen(receiveData);

					if (len1 == 7) {
						System.arraycopy(hashDataResult, 0, tmp2, 0, 7);
						int nLen = tmp2[5];
						if (nLen < 0) {
							nLen += 256;
						}
						int nLen2 = tmp2[6];
						if (nLen2 < 0) {
							nLen2 += 256;
						}
						nLen = nLen * 256 + nLen2 + 1;

						receiveData = m_bluetooth.receive(nLen, nWaitTime);
						if (receiveData.size() == 0) {
							return -2;
						}
						hashDataResult = extractRecvData(receiveData);
						int len2 = getRecvBuffLen(receiveData);
						Log.w("QuasaVik", "In (len1 == 7) len2 =" + len2);

						if (len2 == nLen) {
							System.arraycopy(hashDataResult, 0, tmp2, 7, nLen);
						}

						tmpnRecvBuffLen = len1 + len2;
					}
				}
			} catch (IOException e) {
				linked = false;
				disconnect();
				e.printStackTrace();
				return -1;
			}

			if (receiveData.size() == 0) {
				Log.w("QuasaVik", "In sendCmdChinaUnicom ReceiveMessage timeout");
				return -2;
			}
			Log.w("QuasaVik", "In sendCmdChinaUnicom2 nLen is:" + tmpnRecvBuffLen);
			if (tmpnRecvBuffLen >= 10) {
				try {
					// tmpbuf3 holds the reply from byte 9 on. Command 0x0F skips 16 bytes (n - 26
					// kept), 0x10 skips 10 bytes and keeps n - 21, and any other command outside
					// 0x20–0x24 skips 14 bytes and keeps n - 24. The return is 0 regardless of
					// verifyFrame.
					if (tmp2[7] == (byte) 0x90) {
						System.arraycopy(tmp2, 9, tmpbuf3, 0, tmpnRecvBuffLen - 9);
						nRtnFlag = verifyFrame(tmp2, tmpnRecvBuffLen);
						hashData.put("returnFlag", nRtnFlag);
						if (unCmdType == 0x0F) {
							int nIn = tmpnRecvBuffLen - 10 - 16;
							System.arraycopy(tmpbuf3, 16, tmp2, 0, nIn);
							hashData.put("recvBuffLen", nIn);
						} else if (unCmdType == 0x24 || unCmdType == 0x20 || unCmdType == 0x21 || unCmdType == 0x22 || unCmdType == 0x23) {
							// The length field also counts the two status bytes at 7 and 8, so
							// subtracting 2 leaves the data; for example 0x00 0x12 gives 16 data
							// bytes.
							int dataLenn = (tmp2[5] & 0xFF) * 256 + (tmp2[6] & 0xFF) - 2;
							Log.w("QuasaVik", "In sendCmdChinaUnicom2 dataLenn is:" + dataLenn);
							if (dataLenn > 0) {
								System.arraycopy(tmpbuf3, 0, tmp2, 0, dataLenn);
								hashData.put("recvBuffLen", dataLenn);
							} else {
								hashData.put("recvBuffLen", 0);
							}
						} else if (unCmdType == 0x10) {
							int nIn = tmpnRecvBuffLen - 10 - 11;
							System.arraycopy(tmpbuf3, 10, tmp2, 0, nIn);
							hashData.put("recvBuffLen", nIn);
						} else {
							int nIn = tmpnRecvBuffLen - 10 - 14;
							System.arraycopy(tmpbuf3, 14, tmp2, 0, nIn);
							hashData.put("recvBuffLen", nIn);
						}
						hashData.put("recvData", tmp2);
						return 0;
					} else {
						Log.w("QuasaVik", "In sendCmdChinaUnicom 2 not 90");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return nRtnFlag;
	}

	/**
	 * Sends command 35 (0x23) with no payload and a 500 ms wait. On success it copies recvBuffLen
	 * bytes into recByte, which must be at least that long. Returns 0 only when some data came
	 * back.
	 */
	public int readRecvBuffer(byte[] recByte) {
		byte[] temp = new byte[128];
		byte[] tmpbuf = null;
		int recLen;
		Log.w("QuasaVik", "before sendCmdChinaTelecom2 ");
		if (sendCmdChinaTelecom2(35, temp, 0, 500, 1295) == 0) {
			recLen = Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
			if (recLen > 0) {
				tmpbuf = extractRecvData(hashData);
				System.arraycopy(tmpbuf, 0, recByte, 0, recLen);
				return 0;
			}
		}
		return -1;
	}

	/**
	 * An empty id2Str marks failure: resultFlag "-1" with a fixed error message; anything else
	 * gives "0". The mac entry comes from the field this.macStr, not from the parameter.
	 */
	public HashMap<String, Object> buildResult(String id2Str, String macStr) {
		HashMap<String, Object> tiXML = new HashMap<String, Object>();

		int len = id2Str.length();
		if (len == 0) {
			Log.w("QuasaVik", "In createTotalinfoXML id2Str len = 0");
			tiXML.put("resultFlag", "-1");
			tiXML.put("errorMsg", "读卡失败");
			tiXML.put("mac", this.macStr);
			tiXML.put("resultContent", id2Str);
		} else {
			Log.w("QuasaVik", "In createTotalinfoXML id2Str len > 0");
			tiXML.put("resultFlag", "0");
			tiXML.put("errorMsg", "0");
			tiXML.put("mac", this.macStr);
			tiXML.put("resultContent", id2Str);
		}
		return tiXML;
	}

	/**
	 * Returns -1 for a wrong magic, -2 when len is not the declared length + 8 (5 magic, 2 length,
	 * 1 checksum), -3 for a checksum mismatch and -4 when bytes 7–8 are not 90 00. The checksum
	 * XORs nLen + 2 bytes from index 5 and sits in the last byte.
	 */
	private static int verifyFrame(byte[] frame, int len) {
		int ret = -1;

		if (frame[0] != 'S' || frame[1] != 'D' || frame[2] != 's' || frame[3] != 'E' || frame[4] != 's') {
			return ret;
		}

		int nLen = (frame[5] & 0xFF) * 256 + (frame[6] & 0xFF);
		if (len != nLen + 8) {
			return -2;
		}

		byte ucCheckSum = 0;
		for (int nTemp = 0; nTemp < (nLen + 2); ++nTemp) {
			ucCheckSum ^= frame[5 + nTemp];
		}

		if (frame[len - 1] != ucCheckSum) {
			return -3;
		}

		if (frame[7] != (byte) 0x90 || frame[8] != 0) {
			return -4;
		}

		ret = 0;
		return ret;
	}

	static String byteToHex(byte b) {
		// Two lowercase hex digits, high nibble first; (byte) 0xAB gives "ab". Masking the shifted
		// value keeps the sign bits of negative bytes out.
		char[] hexDigit = { Character.forDigit((b >> 4) & 0x0F, 16), Character.forDigit(b & 0x0F, 16) };
		return new String(hexDigit);
	}

	/**
	 * 
	 * 字节转换成16进制
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < len; i++) {
			buff.append(byteToHex(bytes[i]));
		}
		return buff.toString().toUpperCase();
	}

	/**
	 * Takes the low 4 bytes of each value, little-endian: sid[0..3] from rq and sid[4..7] from bh.
	 */
	public static byte[] buildSid(long rq, long bh) {
		byte[] sid = new byte[8];
		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);
		byte[] intA = longToBytes(rq);
		byte[] intB = longToBytes(bh);

		System.arraycopy(intA, 0, sid, 0, 4);
		System.arraycopy(intB, 0, sid, 4, 4);
		return sid;
	}

	/**
	 * Changes sid in place and returns it as 16 uppercase hex characters.
	 */
	public static String scrambleWithTime(byte[] sid) throws IOException {
		byte[] tempSid = new byte[8];
		int nRtnDate = 0;
		int nRtnTime = 0;
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		int year = t.year;
		int month = t.month + 1; // 不晓得为什么这个月份会从0开始
		int date = t.monthDay;
		int hour = t.hour; // 0-23
		int minute = t.minute;
		int second = t.second;

		nRtnDate = (year * 100 + month) * 100 + date;
		// Date is packed as year*10000 + month*100 + day in bytes 0–3, and time as hhmmss in bytes
		// 4–6, both little-endian. Example: 12:34:56 gives 123456 = 0x01E240, stored as 40 E2 01.
		nRtnTime = (hour * 100 + minute) * 100 + second;

		tempSid[0] = (byte) (nRtnDate & 0xFF);
		tempSid[1] = (byte) ((nRtnDate >> 8) & 0xFF);
		tempSid[2] = (byte) ((nRtnDate >> 16) & 0xFF);
		tempSid[3] = (byte) ((nRtnDate >> 24) & 0xFF);
		tempSid[4] = (byte) (nRtnTime & 0xFF);
		tempSid[5] = (byte) ((nRtnTime >> 8) & 0xFF);
		tempSid[6] = (byte) ((nRtnTime >> 16) & 0xFF);
		tempSid[7] = 0;

		// sid[3] gets the full second added before it is reduced mod 7. The loop XORs only sid 0,
		// 1, 2, 4, 5, 6 and 7, so sid[3] changes only through this addition. Example: second 56
		// adds 56 to sid[3] and uses row 0.
		sid[3] = (byte) (sid[3] + second);
		second %= 7;
		for (byte i = 0; i < 7; i++) {
			if (i < 3)
				sid[i] = (byte) (sid[i] ^ tempSid[p_of_switch[second][i]]);
			else
				sid[i + 1] = (byte) (sid[i + 1] ^ tempSid[p_of_switch[second][i]]);
		}
		String tempSidStr = bytesToHex(sid, 8);
		return tempSidStr;
	}

	/**
	 * nRtnRequestValue and nRtnNextValue must be set first. If scrambleWithTime throws, SIDStr
	 * stays empty. The licence path is filepath plus "Termb.Lic", so filepath needs its own
	 * trailing separator. Returns whatever GetBmpByBuff returns.
	 */
	public int decodeImage(byte[] imageBase64, String filepath, byte[] bmpByte) {
		Wlt wltUtils = new Wlt();
		String SIDStr = "";
		String bmpPid = filepath + "Termb.Lic";
		byte[] sid;

		try {
			sid = buildSid(nRtnRequestValue, nRtnNextValue);
			SIDStr = scrambleWithTime(sid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wltUtils.GetBmpByBuff(imageBase64, SIDStr, bmpPid, bmpByte);
	}

	/**
	 * Copies recvBuffLen bytes of recvData into a new array of that size; a copy error is only
	 * logged, leaving zeros.
	 */
	private byte[] extractRecvData(HashMap<String, Object> hashData) {
		byte[] tempData;

		tempData = new byte[getRecvBuffLen(hashData)];
		try {
			HexUtil.ArrayCopy(tempData, 0, (byte[]) (hashData.get("recvData")), 0, getRecvBuffLen(hashData));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempData;
	}

	private int getRecvBuffLen(HashMap<String, Object> hashData) {
		// A map without the key yields the string "null", which parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
	}

	private static byte[] longToBytes(long value) {
		byte[] wBuffer = new byte[4];
		// Keeps the low 32 bits little-endian and drops higher bits; 0x12345678 gives 78 56 34 12.
		wBuffer[0] = (byte) (value & 0x0ff);
		wBuffer[1] = (byte) ((value & 0x0ff00) >> 8);
		wBuffer[2] = (byte) ((value & 0x0ff0000) >> 16);
		wBuffer[3] = (byte) ((value & 0x0ff000000L) >> 24);

		return wBuffer;
	}
}
