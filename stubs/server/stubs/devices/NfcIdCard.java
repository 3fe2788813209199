// Stand-in device: the ID card laid on the phone's NFC antenna, and the antenna's link to it.
package stubs.devices;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import stubs.card.StandInCard;

/**
 * An ISO 14443-4 (IsoDep) card holding one record file (EF 0101): the card's raw record as the
 * readers give it. It answers ISO 7816-4 commands of class 00: SELECT by file id, and READ BINARY
 * (offset in P1-P2, Le bytes asked; fewer, with 6282, at the end of the file). tap() lays the card
 * on the phone and gives the Intent the system hands the screen that dispatches NFC to itself;
 * the Antenna shadow carries the screen's IsoDep commands to the card.
 */
public class NfcIdCard implements UnaryOperator<byte[]> {
    /** The chip's serial number (the Tag's id). */
    public static final byte[] UID = {0x5A, 0x11, 0x0C, 0x7E, 0x20, 0x15, 0x01, 0x01};
    private static final int RECORD_FILE = 0x0101;
    private static volatile NfcIdCard onAntenna;

    private final byte[] record;
    private boolean selected;

    public NfcIdCard(byte[] record) {
        this.record = record;
    }

    /** The stand-in ID card. */
    public static NfcIdCard standIn() {
        return new NfcIdCard(StandInCard.read().record());
    }

    public Intent tap() {
        onAntenna = this;
        selected = false;
        Tag tag = Tag.createMockTag(UID, new int[] {TagTechnology.NFC_B, TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle(), new Bundle()}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, UID);
    }

    @Override
    public synchronized byte[] apply(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        switch (ins) {
            case 0xA4:
                // P1 and P2 are not read, so any two-byte body selects by file id; ISO 7816-4
                // takes the selection method from P1.
                if (apdu.length != 7 || apdu[4] != 2) {
                    return sw(0x6700);
                }
                selected = (((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF)) == RECORD_FILE;
                return sw(selected ? 0x9000 : 0x6A82);
            case 0xB0:
                // A P1 with its top bit set, which ISO 7816-4 uses to give a short file id, is
                // refused with 6A86.
                if (apdu.length != 5 || p1 > 0x7F) {
                    return sw(apdu.length != 5 ? 0x6700 : 0x6A86);
                }
                if (!selected) {
                    return sw(0x6986);
                }
                int offset = (p1 << 8) | p2, le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
                if (offset > record.length) {
                    return sw(0x6B00);
                }
                int end = Math.min(offset + le, record.length);
                byte[] reply = Arrays.copyOfRange(record, offset, end + 2);
                int status = end - offset < le ? 0x6282 : 0x9000;
                reply[end - offset] = (byte) (status >> 8);
                reply[end - offset + 1] = (byte) status;
                return reply;
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int status) {
        return new byte[] {(byte) (status >> 8), (byte) status};
    }

    /** Robolectric shadow: IsoDep commands reach the card on the antenna; none there, the tag is lost. */
    @Implements(IsoDep.class)
    public static class Antenna extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws java.io.IOException {
            // No connect() is needed first here, unlike Android's IsoDep, which throws
            // IllegalStateException until connected.
            NfcIdCard card = onAntenna;
            if (card == null) {
                throw new TagLostException();
            }
            return card.apply(data);
        }
    }
}
