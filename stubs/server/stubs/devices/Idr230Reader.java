package stubs.devices;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the iDR230 Bluetooth ID-card reader (no encryption). Handshake: host 55 AA 04 30
 * FF FF CB (zero-padded to 64 bytes), reply 55 AA 06 30 FF 18 00 00 + XOR (version 0x18). Read:
 * host 55x8 A5 05 00 00 0A 44 00 00 06, reply 55x8 00, a little-endian length, the payload
 * 00 00 90 00 | 01 00 04 00 (text and WLT lengths) | the card record | two trailing bytes, and
 * the payload's XOR.
 */
public class Idr230Reader extends SppReader {
    static final byte[] READ = {(byte) 0xA5, 0x05, 0x00, 0x00, 0x0A, 0x44, 0x00, 0x00, 0x06};
    static final byte[] SYNC = {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};

    @Override
    protected void answer() throws IOException {
        byte[] head = read(2);
        if (head[0] == 0x55 && head[1] == (byte) 0xAA) {
            byte[] cmd = concat(head, read(62));
            if (xor(cmd, 0, 3 + cmd[2]) == 0 && cmd[3] == 0x30 && cmd[4] == (byte) 0xFF) {
                byte[] reply = {0x55, (byte) 0xAA, 0x06, 0x30, (byte) 0xFF, 0x18, 0x00, 0x00, 0};
                reply[8] = xor(reply, 0, 8);
                send(reply);
            }
        } else if (head[0] == 0x55 && head[1] == 0x55 && Arrays.equals(read(15), concat(Arrays.copyOf(SYNC, 6), READ))) {
            byte[] payload = concat(new byte[] {0x00, 0x00, (byte) 0x90, 0x00}, card.record(), new byte[2]);
            int n = payload.length;
            send(concat(SYNC, new byte[] {0x00, (byte) n, (byte) (n >> 8)}, payload, new byte[] {xor(payload, 0, n)}));
        }
    }
}
