package stubs.devices;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the INVS300 Bluetooth ID-card reader. Host frame AA AA AA 96 69 LH LL data XOR
 * (LH LL = data + 1, XOR from LH). 'C' hands out the 3DES key (readers.properties invs300.key);
 * A0 03 reads the card: 01 00 04 00 (text and WLT lengths) and the card record. Reply frame
 * AA AA AA 96 69 LH LL 00 00 90 payload XOR (LH LL = payload + 4, XOR from LH to the end is 0).
 */
public class Invs300Reader extends SppReader {
    static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    @Override
    protected void answer() throws IOException {
        byte[] head = read(7);
        byte[] frame = concat(head, read((head[5] & 0xFF) << 8 | head[6] & 0xFF));
        if (!Arrays.equals(Arrays.copyOf(head, 5), HEADER) || xor(frame, 5, frame.length) != 0) return;
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 1);
        if (Arrays.equals(data, new byte[] {'C'})) {
            reply(key("invs300.key"));
        } else if (Arrays.equals(data, new byte[] {(byte) 0xA0, 0x03})) {
            reply(card.record());
        }
    }

    private void reply(byte[] payload) throws IOException {
        int n = payload.length + 4;
        byte[] frame = concat(HEADER, new byte[] {(byte) (n >> 8), (byte) n, 0x00, 0x00, (byte) 0x90}, payload, new byte[1]);
        frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
        send(frame);
    }
}
