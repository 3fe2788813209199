package stubs.devices;

import com.quasavik.HexUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stands in for the SS628 Bluetooth ID-card reader (a box: the module probe, cmd 0x23, gets no
 * answer). Frames 'SDsEs' LH LL CH CL payload XOR (LH LL = payload + 2, XOR from LH). Cmd 0x03
 * reads the card: 90 00 and the Base64 (ASCII) of the card's XML, zero-padded and 3DES-CBC
 * encrypted with the session key it shares with the SDK (hex of key + key[0..16), IV 00..07).
 */
public class Ss628Reader extends SppReader {
    static final byte[] HEADER = "SDsEs".getBytes(StandardCharsets.US_ASCII);
    private final byte[] key;

    public Ss628Reader(String sessionKeyHex) {
        key = HexUtil.hexStringToBytes(sessionKeyHex + sessionKeyHex.substring(0, 16));
    }

    @Override
    protected void answer() throws IOException {
        byte[] head = read(7);
        byte[] frame = concat(head, read(((head[5] & 0xFF) << 8 | head[6] & 0xFF) + 1));
        if (!Arrays.equals(Arrays.copyOf(head, 5), HEADER) || xor(frame, 5, frame.length) != 0) return;
        if (frame.length == 10 && frame[7] == 0x00 && frame[8] == 0x03) {
            byte[] cipher = encrypt(key, new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, xml());
            byte[] data = Base64.getEncoder().encode(cipher);
            int n = data.length + 2;
            byte[] reply = concat(HEADER, new byte[] {(byte) (n >> 8), (byte) n, (byte) 0x90, 0x00}, data, new byte[1]);
            reply[reply.length - 1] = xor(reply, 5, reply.length - 1);
            send(reply);
        }
    }
}
