// Stand-in for com.sunrise.simcard.CardTransceiver of the POS terminals' SIM SDK (vendor, no Maven artifact).
package com.sunrise.simcard;

/** What SimCardHelper sends its commands through: a powered card in a reader. */
public interface CardTransceiver {
    /** The card's reply (data, then SW1 SW2) to one command APDU; null when none came. */
    byte[] transmitCard(byte[] apdu);

    void cardPowerOff();
}
