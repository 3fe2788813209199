/*
 * Keeps one TCP connection. connect opens the socket and starts a thread that reads frames and
 * passes each one to the listener. send writes bytes from a short-lived thread while the caller
 * waits for it. disconnect stops reading and closes the streams and socket. The read thread and
 * send both use the stream fields, which connect sets and disconnect clears.
 */
package cn.com.ralvivan.sdkdefault.socket;

import cn.com.ralvivan.sdkdefault.listener.DataListener;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ThreadExceptionHandler;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class SocketConnection {
	/**
	 * Declared volatile because callers set it while the read thread reads it.
	 */
	private volatile DataListener listener = null;
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ReadThread readThread = null;
	private byte[] readBuffer;//读取缓冲区
	private long lastActivity = 0;
	
	public static int counter = 0;
	public void setListener(DataListener listener) {
		this.listener = listener;
	}
	public boolean isConnected() {
		if(socket != null && socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Closes any existing connection first. Connect failures, including the 4-second timeout, are
	 * only logged; the result comes from whether the socket ended up connected, and false means no
	 * read thread was started.
	 */
	public synchronized boolean connect(String ip, int port) throws IOException {
		if(socket != null) {
			disconnect();
		}
		if(socket == null) {
			socket = new Socket();
		}
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.setTcpNoDelay(true);
		if(socket != null) {
			try {
				socket.connect(socketAddress, 4*1000);
			}catch(Exception e) {
				DeviceLog.d("SENTER.DEVICE_LOG", "连接出现异常：" + e.toString());
				e.printStackTrace();
			}
			if(socket.isConnected() && !socket.isClosed()) {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				
				readBuffer = new byte[1024];
				ThreadExceptionHandler exceptionHandler = new ThreadExceptionHandler();
				// disconnect clears readThread, so each connection gets a new thread; a Thread
				// object cannot be started twice.
				if(readThread == null) {
					readThread = new ReadThread();
				}
				readThread.setName("socketreadThread");
				readThread.setUncaughtExceptionHandler(exceptionHandler);
				readThread.start();
				return true;
			}
		}
		return false;
	}
	private boolean sendFailed = false;
	/**
	 * Returns true when the send failed and false when it succeeded. The write runs on a separate
	 * thread that the caller joins, and the join makes that thread's write to sendFailed visible
	 * here. If the caller is interrupted, it returns early with its interrupt flag set again.
	 */
	public boolean send(byte[] data) {
		sendFailed = false;
		ThreadExceptionHandler exceptionHandler = new ThreadExceptionHandler();
		class SendThread extends Thread {
			public void run() {
				try {
					DeviceLog.d("SENTER.DEVICE_LOG", "发送:" + ByteUtils.toHex(data));
					if(data != null && outputStream != null && isConnected()){
						outputStream.write(data);
						outputStream.flush();
					}
					else {
						// When not connected, sendFailed is set from the send thread; if a stream
						// still exists, two 0xFF bytes are written in place of the data.
						sendFailed = true;
						if(outputStream != null) {
							DeviceLog.d("SENTER.DEVICE_LOG", "强制发送出错数据!");
							byte[] bsendData = {(byte)0xFF, (byte)0xFF};
							outputStream.write(bsendData);
							outputStream.flush();
						}
					}	
				} catch (IOException e) {
					DeviceLog.d("SENTER.DEVICE_LOG", "写异常e" + e);
					sendFailed = true;
				}
			}
		}
		SendThread sendThread = new SendThread();
		sendThread.setName("sendthread");
		sendThread.setUncaughtExceptionHandler(exceptionHandler);
		sendThread.start();
		try {
			sendThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sendFailed;
	}
	/**
	 * Interrupting the thread does not unblock a socket read. Closing the input stream and socket
	 * makes the pending read throw, and that ends the read loop.
	 */
	public synchronized void disconnect() throws IOException {
		if(readThread != null) {
			readThread.interrupt();
			readThread = null;
		}
		if(socket != null) {
			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}			
			if(outputStream != null) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
			socket.close();
			socket = null;
		}
		
	}
	/**
	 * Rebuilds frames from the header in their first read. When the read starts with 0x02 0x00,
	 * bytes 4-7 hold a little-endian body length and the frame is that plus 8. Otherwise bytes 2-5
	 * hold the length and the frame is that plus 6. For example, 02 00 xx xx 0C 00 00 00 gives 12
	 * + 8 = 20 bytes.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			int frame_length = 0xFFFFFFFF;
			int buffer_length = 0;
			boolean is_first_buffer = true;
			byte[] res_buffer = null;
			byte[] read_len_buffer = new byte[4];		
			byte[] rcv_total = null;
			// The loop stops at end of stream or on any exception, such as the read failing after
			// disconnect closes the stream.
			while(true) {
				try {					
					buffer_length = inputStream.read(readBuffer);//读到结束返回-1  
					if(-1 == buffer_length) {
						break;
					}
					
					DeviceLog.d("SENTER.DEVICE_LOG", "rcv原始数据***:" + ByteUtils.toHex(readBuffer));
					if(is_first_buffer){
						boolean long_header = buffer_length >= 2 && readBuffer[0] == 0x02 && readBuffer[1] == 0x00;
						// A first read shorter than its header is delivered as one whole frame.
						if(buffer_length < (long_header ? 8 : 6)){
							frame_length = buffer_length;
						}
						else if(long_header){
							read_len_buffer[0] = readBuffer[4];
					        read_len_buffer[1] = readBuffer[5];			
					        read_len_buffer[2] = readBuffer[6];
					        read_len_buffer[3] = readBuffer[7];
					        frame_length = ByteUtils.bytesToInt(read_len_buffer);
					        frame_length += 8;
						}
						else {
							read_len_buffer[0] = readBuffer[2];
					        read_len_buffer[1] = readBuffer[3];			
					        read_len_buffer[2] = readBuffer[4];
					        read_len_buffer[3] = readBuffer[5];
					        frame_length = ByteUtils.bytesToInt(read_len_buffer);
					        frame_length += 6;						
						}
					}
					DeviceLog.d("SENTER.DEVICE_LOG", "rcv原始数据***:" + 
							String.format("frame_length = %d ,buffer_length = %d", frame_length, buffer_length));
					
					if(frame_length == buffer_length){
						rcv_total = ByteUtils.concat(res_buffer, Arrays.copyOfRange(readBuffer, 0, frame_length));
						if(null != listener){
			    			listener.onDataReceived(rcv_total);
			    		}
						res_buffer = null;
						is_first_buffer = true;
					}
					else if(frame_length > buffer_length){
						res_buffer = ByteUtils.concat(res_buffer, 
								Arrays.copyOfRange(readBuffer, 0, buffer_length));		
						frame_length -= buffer_length;
						is_first_buffer = false;
					}
					else if(frame_length < buffer_length){  //异常
						rcv_total = ByteUtils.concat(res_buffer, Arrays.copyOfRange(readBuffer, 0, buffer_length));

						if(null != listener){
			    			listener.onDataReceived(rcv_total);
			    		}
						res_buffer = null;
						is_first_buffer = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					DeviceLog.d("SENTER.DEVICE_LOG", "IOException读异常e" + e.toString());
					break;
				}	
			}
		}
	}
}
