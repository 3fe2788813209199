package stubs.devices;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Robolectric shadow standing in for the RFCOMM link of a Bluetooth socket: the host's streams are
 * pipes that any thread may use (java.io's pipes fail once a thread that last used an end has ended,
 * and the reader SDKs connect on one thread and read on another). An SppReader holds the other ends;
 * closing the socket ends the link.
 */
@Implements(BluetoothSocket.class)
public class ShadowSppSocket extends ShadowBluetoothSocket {
    /** What the reader sends (the host reads it) and what the host writes (the reader reads it). */
    final Pipe toHost = new Pipe(), fromHost = new Pipe();

    @Implementation
    protected InputStream getInputStream() {
        return toHost.in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return fromHost.out;
    }

    @Implementation
    protected void close() throws IOException {
        super.close();
        toHost.close();
        fromHost.close();
    }

    /** A byte pipe: a read waits for at least one byte and takes what is there; once closed, it fails as a closed socket does. */
    static final class Pipe {
        private byte[] pending = new byte[0];
        private boolean closed;

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                read(b, 0, 1);
                return b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (len > 0 && pending.length == 0 && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (len > 0 && pending.length == 0) throw new IOException("socket closed");
                    int n = Math.min(len, pending.length);
                    System.arraycopy(pending, 0, b, off, n);
                    pending = Arrays.copyOfRange(pending, n, pending.length);
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return pending.length;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) throw new IOException("link closed");
                    pending = SppReader.concat(pending, Arrays.copyOfRange(b, off, off + len));
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }
}
