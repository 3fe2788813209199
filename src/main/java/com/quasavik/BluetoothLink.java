/*
 * Opens an RFCOMM socket to a remote device by address and offers blocking, time-limited byte
 * reads and writes over it. The constructor does the whole connect and, on success, moves the
 * connection state to 3 by creating a ReaderThread. receive, drainInput and send check that state
 * under the object lock, then call the current ReaderThread, whose methods work directly on this
 * object's socket streams. disconnect resets the state to 0 and closes the streams and socket,
 * after which the I/O methods return early without touching the socket.
 */
package com.quasavik;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothLink {
    private BluetoothDevice _device;
    public boolean connected = false;
    public BluetoothSocket _socket;
    private InputStream inStream;
    private OutputStream outStream;
    public static boolean isReady = false;
    /**
     * Passed to createRfcommSocketToServiceRecord, so the remote device must offer a service
     * record with this UUID for connect to succeed.
     */
    public static UUID spp_sdp_uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	ReaderThread currReader;
	
	BluetoothAdapter btda = null;
	private ReaderThread mReaderThread;
	// 0 = not connected, 3 = connected
	private int mState;
	
	@SuppressLint("NewApi")
	public BluetoothLink(String address) throws IOException {
		
		btda = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, or one that is not on, the constructor returns with a null socket,
		// connected false and state 0, so receive returns an empty map and send does nothing.
		if (btda == null)
			return;
		if (btda.getState() != BluetoothAdapter.STATE_ON)
			return;
		_device = btda.getRemoteDevice(address);
		mState = 0;
		
		if (_device != null) {
			_socket = _device.createRfcommSocketToServiceRecord(spp_sdp_uuid);
			
			try {
				// connect blocks until the link is up or fails; on failure the socket is closed
				// before the exception is rethrown, so the caller gets only the IOException and no
				// open socket.
				_socket.connect();
			} catch (IOException e) {
				_socket.close();
				throw e;
			}

			inStream = _socket.getInputStream();
			outStream = _socket.getOutputStream();
			
			// connected depends only on whether an output stream was obtained; the input stream is
			// not checked here.
			if (outStream != null) {
				connected = true;
				Log.w("QuasaVik", "In Connect outStream != null");
			} else {
				connected = false;
				Log.w("QuasaVik", "In Connect outStream == null");
			}
			
			if (mReaderThread != null) {
				mReaderThread.cancel();
				mReaderThread = null;
			}
            
            // Constructing the ReaderThread is what sets mState to 3 and enables send and receive.
            // ReaderThread does not override run, so start ends at once and every read happens on
            // the caller's thread.
            mReaderThread = new ReaderThread(_socket);
            mReaderThread.start();
		}
	}

	public void disconnect(){
		connected = false;
		closeStreams();
	}

	/**
	 * The map holds recvBuffLen and recvData only when exactly nLen bytes arrived within nWaitTime
	 * ms. A null socket, negative nLen, state other than 3 or a short read gives an empty map, so
	 * callers test its size. Example: nLen 7 with 5 bytes received after the wait returns an empty
	 * map.
	 */
	public HashMap<String, Object> receive(int nLen,int nWaitTime) throws IOException {
		HashMap<String, Object> imap = new HashMap<String, Object>(); 		
		if ( _socket == null ) {
			Log.w("test", "a");
			return imap;
		}
		
		// Read data from the remote device.
		if(nLen <  0) {			
			Log.w("QuasaVik", "ReceiveMessage nLen < 0");
			return imap;
		} 
		
		byte  data[];
		data = new byte[nLen];

		int bytesRead;
        // Only the state check and the copy of the reader reference are locked; the timed read
        // then runs without holding the lock.
        synchronized (this) {
            if (mState != 3) return imap;
            currReader = mReaderThread;
        }        
        bytesRead = currReader.readFully(data, nLen, nWaitTime);
        
		if( bytesRead == nLen)
		{
			imap.put("recvBuffLen", nLen);
			imap.put("recvData", data);
		}	
		return imap;
	}
	
	/**
	 * Discards bytes already buffered, at most 1024 in one read, so leftovers from an earlier
	 * reply are not taken as the next one; any error is only logged.
	 */
	public void drainInput() {
			byte []data = new byte[1024];		
			try {
                synchronized (this) {
                    if (mState != 3) return;
                    currReader = mReaderThread;
                }				
				currReader.readAvailable(data);
			} catch(Exception e) {
	        	Log.w("QuasaVik", "zz Socket read data failed!");
			}
		}
	
	public void send(byte[] data, int nSendBufLen) throws IOException{	
		synchronized (this) {
            if (mState != 3) return;
            currReader = mReaderThread;
        }        
        currReader.write(data, nSendBufLen);
	}

    private void closeStreams() {
        
        if (mReaderThread != null) {
            mReaderThread.cancel();
            mReaderThread = null;
        }
        // State drops to 0 before anything closes, so later send and receive calls return early.
        // Each close has its own try, so one failure does not skip the rest.
        mState = 0;
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	private class ReaderThread extends Thread
    {
        
        public ReaderThread(BluetoothSocket socket) {
            mState = 3;
        }

        /**
         * Never waits: returns -1 with no input stream, 0 when nothing is buffered, otherwise the
         * count from a single read into buffer.
         */
        public int readAvailable(byte[] buffer) throws IOException
        {
        	int bytesRead = 0, bytesAvailable;
        	int offset = 0;
        	
        	if (inStream == null) return -1;

        	bytesAvailable = inStream.available();
        	if (bytesAvailable <= 0) {return bytesRead; }
			Log.w("QuasaVik", "in read 0");
			bytesRead = inStream.read(buffer);
        	offset += bytesRead;
        	
        	return bytesRead;
        }
        
        /**
         * Polls available() every 10 ms until length bytes are gathered or nWaitTime ms have
         * passed since entry. Each read asks only for the remaining count, so buffer never
         * overruns. Example: length 7, wait 500: 4 bytes at 20 ms and 3 at 40 ms return 7; silence
         * for 500 ms returns 0.
         */
        public int readFully(byte[] buffer, int length, int nWaitTime) throws IOException
        {
        	long dw_start_time = System.currentTimeMillis();
        	int offset = 0, totalRead = 0, bytesRead = 0, bytesAvailable = 0;
        	
        	if (inStream == null) return -1;

        	while(totalRead != length )
        	{
        		if((System.currentTimeMillis() - dw_start_time < nWaitTime))
        		{
					bytesAvailable = inStream.available();
					if(bytesAvailable > 0) {
						bytesRead = inStream.read(buffer, offset, length - totalRead);
						offset += bytesRead;
						totalRead += bytesRead;
					}
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					break;
				}
        	}
        	
        	return totalRead;
        }

        /**
         * Writes the first byteCount bytes and flushes so the frame leaves at once; does nothing
         * without an output stream.
         */
        public void write(byte[] buffer, int byteCount) throws IOException
        {
            if (outStream == null) return;
            
            outStream.write(buffer, 0, byteCount); 
            outStream.flush();
        }

        public void cancel() {
        }
    }
}
