package com.kaer.sdk;

import android.graphics.Bitmap;

/**
 * Stands in for the Kaer reader SDK's read result: retCode 1 means a card was read.
 */
public class IDCardItem {
    public int retCode;
    public String partyName;
    public String gender;
    public String certAddress;
    public String bornDay;
    public String certNumber;
    public String certOrg;
    public String nation;
    public String uuid;
    public String effDate;
    public String expDate;
    public Bitmap picBitmap;
}
