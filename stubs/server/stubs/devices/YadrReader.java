package stubs.devices;

import java.io.IOException;

/**
 * Stands in for the YADR-001LY Bluetooth ID-card reader. Frames 02 LH LL body XOR(body) 03.
 * 55 01 hands out 55 00 key IV (readers.properties yadr.key, yadr.iv); 11 08 reads the card:
 * 11 00 and the card's XML, zero-padded and 3DES-CBC encrypted with that key and IV.
 */
public class YadrReader extends SppReader {

    @Override
    protected void answer() throws IOException {
        byte[] head = read(3);
        int size = (head[1] & 0xFF) << 8 | head[2] & 0xFF;
        byte[] rest = read(size + 2);
        if (head[0] != 0x02 || rest[size + 1] != 0x03 || rest[size] != xor(rest, 0, size) || size != 2) return;
        if (rest[0] == 0x55 && rest[1] == 0x01) {
            reply(concat(new byte[] {0x55, 0x00}, key("yadr.key"), key("yadr.iv")));
        } else if (rest[0] == 0x11 && rest[1] == 0x08) {
            reply(concat(new byte[] {0x11, 0x00}, encrypt(key("yadr.key"), key("yadr.iv"), xml())));
        }
    }

    private void reply(byte[] body) throws IOException {
        int n = body.length;
        send(concat(new byte[] {0x02, (byte) (n >> 8), (byte) n}, body, new byte[] {xor(body, 0, n), 0x03}));
    }
}
