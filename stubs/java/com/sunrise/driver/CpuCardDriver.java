// Stand-in for com.sunrise.driver.CpuCardDriver of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.driver;

import com.sunrise.buffer.ResponseBuffer;
import com.sunrise.buffer.StatusBuffer;
import com.sunrise.exception.DeviceException;

import java.util.function.UnaryOperator;

/**
 * Talks to the CPU card in the slot: the card takes a command APDU and gives back its reply.
 * Power-on sends it an empty command, which a card takes as a reset and answers with its ATR.
 */
public class CpuCardDriver extends CardDriver {
    private final UnaryOperator<byte[]> card;

    public CpuCardDriver(UnaryOperator<byte[]> card) {
        this.card = card;
    }

    /** The stand-in terminal has one slot, so slot and slot type choose nothing. */
    public void setSlot(int slot) {
    }

    public void setSlotType(int slotType) {
    }

    public void powerOn(ResponseBuffer response, StatusBuffer status) throws DeviceException {
        response.setData(card.apply(new byte[0]));
    }

    /** The next power-on resets the card. */
    public void powerOff() throws DeviceException {
    }

    public void exchangeApdu(byte[] apdu, ResponseBuffer response) throws DeviceException {
        response.setData(card.apply(apdu));
    }
}
