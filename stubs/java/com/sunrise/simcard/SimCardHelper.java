// Stand-in for com.sunrise.simcard.SimCardHelper of the POS terminals' SIM SDK (vendor, no Maven
// artifact), written from the readers that call it.
package com.sunrise.simcard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * SIM application logic over CardTransceiver.transmitCard, in GSM 11.11 commands (class A0) on
 * the standard files EF_ICCID (3F00/2FE2), EF_IMSI (3F00/7F20/6F07) and EF_SMSP (3F00/7F10/6F42,
 * 40-byte records). A failure gives "-1", or 0 where the result is a number (1 is success).
 */
public class SimCardHelper {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String SELECT = "A0A4000002";
    private final CardTransceiver card;

    public SimCardHelper(CardTransceiver card) {
        this.card = card;
    }

    public String readIccid() {
        byte[] iccid = read(SELECT, "A0B00000", 10, "3F00", "2FE2");
        return iccid == null ? "-1" : digits(iccid, 0);
    }

    /** The ICCID. */
    public String readMobileCardInfo() {
        return readIccid();
    }

    /** ICCID and IMSI ("" on a blank card), joined by "||". */
    public String readMobileCardAllInfo() {
        String iccid = readIccid();
        byte[] imsi = readImsi();
        if (iccid.equals("-1") || imsi == null) {
            return "-1";
        }
        return iccid + "||" + (imsi[0] == (byte) 0xFF ? "" : digits(Arrays.copyOf(imsi, 1 + imsi[0]), 3));
    }

    /** "0" for a blank card (EF_IMSI all FF), ready for its number; "-1" for any other. */
    public String detectCardType() {
        byte[] imsi = readImsi();
        return imsi != null && HEX.formatHex(imsi).equals("FF".repeat(9)) ? "0" : "-1";
    }

    /** The card's serial number, its ICCID, read with UICC commands (ETSI TS 102 221, class 00). */
    public String readCardSn() {
        byte[] iccid = read("00A4000C02", "00B00000", 10, "3F00", "2FE2");
        return iccid == null ? "-1" : digits(iccid, 0);
    }

    /** The serial number for cards that know only GSM 11.11 commands. */
    public String readCardSnFallback() {
        return readIccid();
    }

    /**
     * The PAN (tag 5A) of a bank card: the payment system directory names the application (tag
     * 4F), whose first record holds it. "-1" for a card without one.
     */
    public String readBankCardNum() {
        byte[] aid = tag(recordOf("1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)), 0x4F);
        byte[] pan = aid == null ? null : tag(recordOf(aid), 0x5A);
        return pan == null ? "-1" : HEX.formatHex(pan).replace("F", "");
    }

    public int writeImsi(String imsi) {
        byte[] file = new byte[9];
        file[0] = 8;
        System.arraycopy(bcd((imsi.length() % 2 == 1 ? "9" : "1") + imsi, 8), 0, file, 1, 8);
        return update(file, "3F00", "7F20", "6F07") ? 1 : 0;
    }

    /**
     * Writes the SMS-centre number into record type+1 of EF_SMSP: no name, no destination, and the
     * centre's address ("+" makes it international).
     */
    public int writeMsgNumber(String number, byte type) {
        boolean international = number.startsWith("+");
        String plain = international ? number.substring(1) : number;
        byte[] digits = bcd(plain, (plain.length() + 1) / 2);
        byte[] record = new byte[40];
        Arrays.fill(record, (byte) 0xFF);
        record[12] = (byte) 0xFD;
        record[25] = (byte) (digits.length + 1);
        record[26] = (byte) (international ? 0x91 : 0x81);
        System.arraycopy(digits, 0, record, 27, digits.length);
        boolean done = select(SELECT, "3F00", "7F10", "6F42")
                && data(send("A0DC" + HEX.toHexDigits((byte) (type + 1)) + "0428" + HEX.formatHex(record))) != null;
        return done ? 1 : 0;
    }

    /** Writes the ICCID: "0", or "-1" when the card refuses. */
    public String writeMobileCard(String iccid) {
        return update(bcd(iccid, 10), "3F00", "2FE2") ? "0" : "-1";
    }

    /**
     * Writes the IMSI and then the SMS-centre number: "0", or "imsi||-1" / "smsc||-1" for the
     * write that failed. A SIM card has no file for time1 and time2, so nothing keeps them.
     */
    public String writeScaleCard(String imsi, String time1, String time2, String smsNo) {
        if (writeImsi(imsi) != 1) {
            return "imsi||-1";
        }
        return writeMsgNumber(smsNo, (byte) 0) == 1 ? "0" : "smsc||-1";
    }

    private byte[] readImsi() {
        return read(SELECT, "A0B00000", 9, "3F00", "7F20", "6F07");
    }

    private byte[] send(String hex) {
        return card.transmitCard(HEX.parseHex(hex));
    }

    /** The reply's data when it ends in 9000, else null. */
    private static byte[] data(byte[] reply) {
        int n = reply == null ? 0 : reply.length;
        return n >= 2 && reply[n - 2] == (byte) 0x90 && reply[n - 1] == 0 ? Arrays.copyOf(reply, n - 2) : null;
    }

    /** Selects each file of the path in turn; a found file answers 9F xx (GSM), 61 xx or 9000. */
    private boolean select(String head, String... path) {
        for (String fid : path) {
            byte[] reply = send(head + fid);
            int sw1 = reply == null || reply.length < 2 ? 0 : reply[reply.length - 2] & 0xFF;
            if (sw1 != 0x9F && sw1 != 0x61 && sw1 != 0x90) {
                return false;
            }
        }
        return true;
    }

    private byte[] read(String select, String readBinary, int length, String... path) {
        return select(select, path) ? data(send(readBinary + HEX.toHexDigits((byte) length))) : null;
    }

    private boolean update(byte[] content, String... path) {
        return select(SELECT, path)
                && data(send("A0D60000" + HEX.toHexDigits((byte) content.length) + HEX.formatHex(content))) != null;
    }

    /** Selects an application by name and gives its first record (SFI 1), or null. */
    private byte[] recordOf(byte[] name) {
        if (name == null || data(send("00A40400" + HEX.toHexDigits((byte) name.length) + HEX.formatHex(name))) == null) {
            return null;
        }
        return data(send("00B2010C00"));
    }

    /** The value of the first one-byte tag found in a BER-TLV record, or null. */
    private static byte[] tag(byte[] record, int tag) {
        for (int i = 0; record != null && i + 1 < record.length; i++) {
            int length = record[i + 1] & 0xFF;
            if ((record[i] & 0xFF) == tag && i + 2 + length <= record.length) {
                return Arrays.copyOfRange(record, i + 2, i + 2 + length);
            }
        }
        return null;
    }

    /** Digits packed two a byte, low nibble first, F-padded to size bytes (GSM 11.11 BCD). */
    private static byte[] bcd(String digits, int size) {
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            out[i / 2] = (byte) (i % 2 == 0 ? (out[i / 2] & 0xF0) | d : (out[i / 2] & 0x0F) | d << 4);
        }
        return out;
    }

    /** The decimal digits of BCD bytes from nibble index from on (low nibble first); pads skipped. */
    private static String digits(byte[] bytes, int from) {
        StringBuilder out = new StringBuilder();
        for (int n = from; n < 2 * bytes.length; n++) {
            int nibble = n % 2 == 0 ? bytes[n / 2] & 0x0F : (bytes[n / 2] >> 4) & 0x0F;
            if (nibble < 10) {
                out.append(nibble);
            }
        }
        return out.toString();
    }
}
