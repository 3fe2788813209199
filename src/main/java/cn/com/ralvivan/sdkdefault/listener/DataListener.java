/*
 * A callback interface: one call per frame, carrying that frame's bytes.
 */
package cn.com.ralvivan.sdkdefault.listener;

/**
 * Receives each whole frame that SocketConnection reads from its peer.
 */
public interface DataListener {
	void onDataReceived(byte[] data);
}
