// Stand-in device: the SIM card in the POS terminals' card slots and behind the serial SIM reader.
package stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;

/**
 * A GSM SIM (GSM 11.11 commands, class A0) with only the files the readers touch, filled from
 * stubs/data/simcard.properties: EF_ICCID 3F00/2FE2 (10 bytes), EF_IMSI 3F00/7F20/6F07 (9 bytes)
 * and EF_SMSP 3F00/7F10/6F42 (one 40-byte record). It answers SELECT, READ BINARY, UPDATE BINARY,
 * UPDATE RECORD, SLEEP and a blank card's IMSI write (F4: two copies of EF_IMSI, kept when they
 * agree), with no access conditions. An empty command is a reset: back to the MF, answering the ATR.
 */
public class SimCard implements UnaryOperator<byte[]> {
    private static final byte[] ATR = {0x3B, 0x00};
    private static final int MF = 0x3F00, ICCID = 0x2FE2, IMSI = 0x6F07, SMSP = 0x6F42;
    private static final Map<Integer, Integer> PARENT =
            Map.of(ICCID, MF, 0x7F20, MF, 0x7F10, MF, IMSI, 0x7F20, SMSP, 0x7F10);

    private final Map<Integer, byte[]> files = new HashMap<>();
    private int df = MF;
    private Integer ef;

    public static SimCard load() throws IOException {
        Properties p = new Properties();
        try (InputStream in = SimCard.class.getResourceAsStream("/simcard.properties")) {
            p.load(in);
        }
        return new SimCard(p.getProperty("iccid"), p.getProperty("imsi"), p.getProperty("smsc"));
    }

    public SimCard(String iccid, String imsi, String smsc) {
        files.put(ICCID, bcd(iccid, 10));
        byte[] imsiFile = bcd("", 9), record = bcd("", 40);
        if (!imsi.isEmpty()) {
            imsiFile[0] = 8;
            System.arraycopy(bcd((imsi.length() % 2 == 1 ? "9" : "1") + imsi, 8), 0, imsiFile, 1, 8);
        }
        if (!smsc.isEmpty()) {
            String digits = smsc.replace("+", "");
            record[12] = (byte) 0xFD;
            record[25] = (byte) (1 + (digits.length() + 1) / 2);
            record[26] = (byte) (smsc.startsWith("+") ? 0x91 : 0x81);
            System.arraycopy(bcd(digits, 12), 0, record, 27, record[25] - 1);
        }
        files.put(IMSI, imsiFile);
        files.put(SMSP, record);
    }

    public String iccid() {
        return digits(files.get(ICCID), 0, 20);
    }

    /** "" while blank. */
    public String imsi() {
        byte[] f = files.get(IMSI);
        return f[0] == (byte) 0xFF ? "" : digits(f, 3, 2 + 2 * f[0]);
    }

    /** The service centre address of the SMS parameters; "" while blank. */
    public String smsc() {
        byte[] r = files.get(SMSP);
        if (r[25] == (byte) 0xFF) {
            return "";
        }
        return (r[26] == (byte) 0x91 ? "+" : "") + digits(Arrays.copyOfRange(r, 27, 26 + r[25]), 0, 24);
    }

    @Override
    public synchronized byte[] apply(byte[] apdu) {
        if (apdu.length == 0) {
            df = MF;
            ef = null;
            return ATR;
        }
        if (apdu.length < 5) {
            return sw(0x6700);
        }
        if (apdu[0] != (byte) 0xA0) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        if (ins != 0xB0 && data.length != p3) {
            return sw(0x6700);
        }
        switch (ins) {
            case 0xA4:
                return p3 != 2 ? sw(0x6700) : select(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            case 0xB0:
            case 0xD6:
                return binary(ins == 0xD6, (p1 << 8) | p2, p3, data);
            case 0xDC:
                if (ef == null || ef != SMSP) {
                    return sw(ef == null ? 0x9400 : 0x9408);
                }
                if (p2 != 0x04 || p1 != 1 || p3 != 40) {
                    return sw(p3 != 40 ? 0x6700 : 0x9402);
                }
                files.put(SMSP, data);
                return sw(0x9000);
            case 0xF4:
                if (p3 != 18 || !Arrays.equals(data, 0, 9, data, 9, 18)) {
                    return sw(0x6700);
                }
                files.put(IMSI, Arrays.copyOf(data, 9));
                return sw(0x9000);
            case 0xFA:
                return sw(0x9000);
            default:
                return sw(0x6D00);
        }
    }

    /** The MF, a DF, or an EF of the current DF; a found file answers 9F xx (GET RESPONSE is not kept). */
    private byte[] select(int fid) {
        Integer parent = PARENT.get(fid);
        boolean isEf = files.containsKey(fid);
        if (fid != MF && (parent == null || isEf && parent != df)) {
            return sw(0x9404);
        }
        if (isEf) {
            ef = fid;
        } else {
            df = fid;
            ef = null;
        }
        return sw(0x9F0F);
    }

    private byte[] binary(boolean update, int offset, int length, byte[] data) {
        if (ef == null || ef == SMSP) {
            return sw(ef == null ? 0x9400 : 0x9408);
        }
        byte[] file = files.get(ef);
        if (offset + length > file.length) {
            return sw(0x6B00);
        }
        if (update) {
            System.arraycopy(data, 0, file, offset, length);
            return sw(0x9000);
        }
        byte[] reply = Arrays.copyOfRange(file, offset, offset + length + 2);
        reply[length] = (byte) 0x90;
        reply[length + 1] = 0;
        return reply;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** Digits packed two a byte, low nibble first (each hex pair swapped), F-padded to size bytes. */
    private static byte[] bcd(String digits, int size) {
        return HexFormat.of().parseHex(swap((digits + "F".repeat(2 * size)).substring(0, 2 * size)));
    }

    /** The digits in nibbles from..to-1 (low nibble first), pads skipped. */
    private static String digits(byte[] bytes, int from, int to) {
        String nibbles = swap(HexFormat.of().formatHex(bytes));
        return nibbles.substring(from, Math.min(to, nibbles.length())).replaceAll("[^0-9]", "");
    }

    private static String swap(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.append(hex.charAt(i + 1)).append(hex.charAt(i));
        }
        return out.toString();
    }
}
