/*
 * Runs SocketConnection against a real loopback server socket. It connects, sends three bytes the
 * peer must receive, then receives two frames with different header forms. The listener must get
 * each frame whole, header included. send returns false on success and true when there is no
 * connection.
 */
package cn.com.ralvivan.sdkdefault.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SocketConnection against a plain TCP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    @Test
    public void connectsSendsAndHandsOnWholeFrames() throws Exception {
        // Port 0 takes any free port and backlog 1 covers the single client. try-with-resources
        // closes the server even when an assertion fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketConnection connection = new SocketConnection();
            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            // The listener only queues frames, so the test thread can wait for each one with a
            // timeout.
            connection.setListener(frames::add);
            assertTrue(connection.connect("127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                assertFalse("send reports no failure", connection.send(new byte[] {1, 2, 3}));
                assertArrayEquals(new byte[] {1, 2, 3}, peer.getInputStream().readNBytes(3));

                // long header (02 00), length 70000 at [4..7]: more than 16 bits, over many reads
                byte[] longFrame = new byte[8 + 70000];
                longFrame[0] = 0x02;
                // Bytes 70 11 01 00 read little-endian give 0x00011170 = 70000, the payload length
                // after the 8-byte header. The 0x55 in the last byte shows the full length
                // arrived.
                System.arraycopy(new byte[] {0x70, 0x11, 0x01, 0x00}, 0, longFrame, 4, 4);
                longFrame[longFrame.length - 1] = 0x55;
                // short header, length 3 at [2..5]
                byte[] shortFrame = {0x01, 0x00, 0x03, 0x00, 0x00, 0x00, 7, 8, 9};
                OutputStream out = peer.getOutputStream();
                // Each frame is written and awaited before the next goes out. poll returns null
                // after 10 s, which then fails the array comparison.
                for (byte[] frame : new byte[][] {longFrame, shortFrame}) {
                    out.write(frame);
                    out.flush();
                    assertArrayEquals(frame, frames.poll(10, TimeUnit.SECONDS));
                }
            }
            connection.disconnect();
        }
    }

    @Test
    public void sendWithoutAConnectionReportsFailure() {
        // A connection that never connected reports failure as true.
        assertTrue(new SocketConnection().send(new byte[] {1, 2, 3}));
    }
}
