package com.sunrise.icardreader.model;

/**
 * Stands in for the SR reader SDK's card object: the decoded fields, the WLT portrait block
 * (avatar) and the card's raw record (originalBytesNotDecode).
 */
public class IdentityCardZ {
    public String name;
    public String birth;
    public String sex;
    public String ethnicity;
    public String address;
    public String cardNo;
    public String authority;
    public String periodStart;
    public String periodEnd;
    public String originalStringNotDecode;
    public String timeTag;
    public byte[] avatar;
    public byte[] originalBytesNotDecode;
}
