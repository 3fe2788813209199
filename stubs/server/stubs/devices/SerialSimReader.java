// Stand-in device: the SIM card reader module on the POS terminal's serial port (/dev/ttyHSL1)
// that SerialPortCardReader talks to, holding a card.
package stubs.devices;

import android_serialport_api.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * Packets, both ways: a two-byte big-endian length, then that many bytes. Each packet from the
 * host is a command for the card, and the reader sends back the card's reply in a packet. An
 * empty packet is the host's abort: the reader resets the card and sends nothing. This object is
 * the line into the reader; input is the line out of it.
 */
public class SerialSimReader extends OutputStream {
    private final UnaryOperator<byte[]> card;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> replies = new ArrayDeque<>();

    public final InputStream input = new InputStream() {
        @Override
        public int read() {
            synchronized (replies) {
                // Gives -1 whenever no reply byte is queued, though bytes may come later; for an
                // InputStream, -1 normally means the stream has ended.
                return replies.isEmpty() ? -1 : replies.poll() & 0xFF;
            }
        }

        @Override
        public int available() {
            synchronized (replies) {
                return replies.size();
            }
        }
    };

    public SerialSimReader(UnaryOperator<byte[]> card) {
        this.card = card;
    }

    /** Plugs the reader in at a serial device node, e.g. /dev/ttyHSL1. */
    public void plugInto(String path) {
        SerialPort.attach(path, input, this);
    }

    @Override
    public synchronized void write(int b) {
        packet.write(b);
        byte[] p = packet.toByteArray();
        if (p.length < 2 || p.length < 2 + (((p[0] & 0xFF) << 8) | (p[1] & 0xFF))) {
            return;
        }
        packet.reset();
        byte[] reply = card.apply(Arrays.copyOfRange(p, 2, p.length));
        if (p.length > 2) {
            synchronized (replies) {
                replies.add((byte) (reply.length >> 8));
                replies.add((byte) reply.length);
                for (byte r : reply) {
                    replies.add(r);
                }
            }
        }
    }
}
