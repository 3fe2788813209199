// Stand-in for com.sunrise.icardreader.model.IDReadCardInfo of the POS terminals' SIM SDK (vendor, no Maven artifact).
package com.sunrise.icardreader.model;

/** A SIM card read: result code, card type and ICCID. */
public class IDReadCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_FAILED = "-1";

    public String retCode;
    public String CARDTYPE;
    public String ICCID;
}
