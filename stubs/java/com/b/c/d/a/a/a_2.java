// Stand-in for com.b.c.d.a.a.a_2, the IC card reader module, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
// The test harness or the start command puts a card (a stand-in device) in its slot with insertCard().
package com.b.c.d.a.a;

import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * The card takes a command APDU and gives back its reply. Power-on sends it an empty command,
 * which a card takes as a reset and answers with its ATR. The stand-in has one slot.
 */
public class a_2 {
    private static UnaryOperator<byte[]> card;

    /** Puts a card in the slot (null takes it out). */
    public static void insertCard(UnaryOperator<byte[]> inserted) {
        card = inserted;
    }

    /** Powers the card on: its ATR, or null with no card in the slot. */
    public byte[] a(b slot, c type) {
        return card == null ? null : card.apply(new byte[0]);
    }

    /** Powers the card off; the next power-on resets it. */
    public void b(b slot, c type) {
    }

    /** One command: the card's reply. */
    public byte[] a(b slot, c type, byte[] apdu, long timeout, TimeUnit unit) {
        if (card == null) {
            throw new IllegalStateException("no card in the slot");
        }
        return card.apply(apdu);
    }
}
