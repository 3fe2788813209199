package stubs.card;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ct.xb.idcardscan.IdCardCodes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the ID card that every stand-in reader holds (the card itself is a device):
 * its fields come from stubs/data/idcard.properties on the class path. Gives what the stand-in
 * readers and SDKs hand on: the raw card record (256 bytes of UTF-16LE text and the 1024-byte
 * WLT portrait block, a fixed placeholder pattern) and a plain placeholder portrait.
 */
public final class StandInCard {
    public static final int WLT_SIZE = 1024;
    public static final int TEXT_SIZE = 256;
    /**
     * The text fields' widths in bytes (UTF-16LE), in card order: name, sex, nation, birth, address,
     * ID number, authority, valid from, valid to, reserved.
     */
    public static final int[] FIELD_WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};
    /** A 102x126 24-bit BMP, the size the readers' WLT decoders give. */
    public static final int BMP_SIZE = 38862;
    /** How long a read of the card takes (the chip read over Bluetooth): the SDK stand-ins that read it wait as long. */
    public static final long READ_MS = 300;

    public final String name, sex, nation, birth, address, idNumber, authority, validFrom, validTo;

    private StandInCard(Properties p) {
        name = p.getProperty("name");
        sex = p.getProperty("sex");
        nation = p.getProperty("nation");
        birth = p.getProperty("birth");
        address = p.getProperty("address");
        idNumber = p.getProperty("idNumber");
        authority = p.getProperty("authority");
        validFrom = p.getProperty("validFrom");
        validTo = p.getProperty("validTo");
    }

    /** The card on the reader, or null when no card file is on the class path. */
    public static StandInCard read() {
        try (InputStream in = StandInCard.class.getClassLoader().getResourceAsStream("idcard.properties")) {
            if (in == null) return null;
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return new StandInCard(p);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public String sexName() {
        return IdCardCodes.GENDER_NAMES.get(sex);
    }

    public String nationName() {
        return IdCardCodes.ETHNIC_NAMES.get(nation);
    }

    public static byte[] wlt() {
        byte[] wlt = new byte[WLT_SIZE];
        for (int i = 0; i < wlt.length; i++) wlt[i] = (byte) i;
        return wlt;
    }

    /**
     * The card's raw record: the text and WLT lengths (2 bytes each, big-endian), the text fields at
     * their fixed widths in UTF-16LE, space-padded, then the WLT block.
     */
    public byte[] record() {
        byte[] rec = new byte[4 + TEXT_SIZE + WLT_SIZE];
        rec[0] = 0x01;
        rec[2] = 0x04;
        String[] fields = {name, sex, nation, birth, address, idNumber, authority, validFrom, validTo, ""};
        int at = 4;
        for (int i = 0; i < fields.length; i++) {
            StringBuilder text = new StringBuilder(fields[i]);
            while (text.length() < FIELD_WIDTHS[i] / 2) text.append(' ');
            System.arraycopy(text.toString().getBytes(StandardCharsets.UTF_16LE), 0, rec, at, FIELD_WIDTHS[i]);
            at += FIELD_WIDTHS[i];
        }
        System.arraycopy(wlt(), 0, rec, 4 + TEXT_SIZE, WLT_SIZE);
        return rec;
    }

    /** A plain grey 102x126 24-bit BMP of BMP_SIZE bytes. */
    public static byte[] portraitBmp() {
        int w = 102, h = 126, row = (w * 3 + 3) & ~3;
        byte[] bmp = new byte[BMP_SIZE];
        bmp[0] = 'B';
        bmp[1] = 'M';
        int[][] header = {{2, BMP_SIZE}, {10, 54}, {14, 40}, {18, w}, {22, h}, {34, row * h}};
        for (int[] f : header) for (int b = 0; b < 4; b++) bmp[f[0] + b] = (byte) (f[1] >> (8 * b));
        bmp[26] = 1;
        bmp[28] = 24;
        for (int y = 0; y < h; y++) for (int x = 0; x < w * 3; x++) bmp[54 + y * row + x] = (byte) 0xA0;
        return bmp;
    }

    public static Bitmap portrait() {
        byte[] bmp = portraitBmp();
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    /** What the WLT decoders do: 0 with the portrait BMP at the start of out, or -1 without a block or room. */
    public static int portraitInto(byte[] wlt, byte[] out) {
        byte[] bmp = portraitBmp();
        if (wlt == null || out == null || out.length < bmp.length) return -1;
        System.arraycopy(bmp, 0, out, 0, bmp.length);
        return 0;
    }
}
