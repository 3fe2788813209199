/*
 * Frames commands for a serial device and parses its replies. buildCommand chooses a payload by
 * command number, and frame wraps it in a header, a length and a checksum from xorChecksum.
 * parseRecord slices a received record at fixed byte offsets, decodes the fields with readUtf16
 * and replaces the gender and nation codes with names.
 */
package com.telvetor;

import com.ct.xb.idcardscan.IdCardCodes;

import java.io.UnsupportedEncodingException;

/**
 * Protocol helpers for framing commands and parsing records
 *
 */
public class DeviceProtocol
{

    public static boolean matchesEmpty(byte[] data){
        boolean ret = true;
        byte[] pat = new byte[]{};
        for(int ii = 0; ii < pat.length; ii ++)
            if(data[ii] != pat[ii]) return false;
        return ret;
    }

    /**
     * Offsets and lengths are in bytes, two per character, and surrounding whitespace is trimmed
     * from the result.
     */
    private static String readUtf16(byte[] data, int begin, int len)
    {
        try
        {
            String sub = new String(data, begin, len, "UTF-16LE");
            return sub.trim();
        }
        catch(UnsupportedEncodingException exp){ return "";}
    }

    /**
     * Needs at least 1294 bytes, since the final copy reads 1024 bytes from offset 270; shorter
     * input makes arraycopy throw. A 30-byte field such as name holds 15 characters.
     */
    public static DeviceRecord parseRecord(byte[] data)
    {
        DeviceRecord dv = new DeviceRecord();
        //read readable information from it
        dv.name = readUtf16(data, 14, 30);
        dv.gender = readUtf16(data, 44, 2);

        // A non-digit gender character makes parseInt throw out of this method. Codes 0, 1, 2 and
        // 9 are replaced by names, and any other number keeps its digit text.
        int type = Integer.parseInt(dv.gender);

        switch (type)
        {
            case 0: dv.gender = IdCardCodes.GENDER_NAMES.get("0");break;
            case 1: dv.gender = IdCardCodes.GENDER_NAMES.get("1");break;
            case 2: dv.gender = IdCardCodes.GENDER_NAMES.get("2");break;
            case 9: dv.gender = IdCardCodes.GENDER_NAMES.get("9");break;

            default: break;
        }
        dv.nation = readUtf16(data, 46, 4);
        // The nation field is a two-character code, so "05" reads codeTable[5]. Codes 94 to 98
        // index codeTableHigh from 0, so 97 reads entry 3.
        int code = Integer.parseInt(dv.nation);
        switch(code)
        {
            case 94:case 95:case 96:
            case 97: case 98:{
                dv.nation = LookupTables.codeTableHigh[code - 94];break;
            }

            default:{
                // Any code outside 1..56 maps to codeTable[0].
                if(code < 1 || code > 56) code = 0;
                dv.nation = LookupTables.codeTable[code]; break;
            }
        }

        dv.birthday = readUtf16(data, 50, 16);
        dv.address = readUtf16(data, 66, 70);
        dv.issuer = readUtf16(data, 172, 30);
        dv.validFrom = readUtf16(data, 202, 16);
        dv.validTo = readUtf16(data, 218, 16);
        byte[] label = new byte[18];
        if(dv.idNumber != null)
            System.arraycopy(dv.idNumber.getBytes(), 0, label, 0, 18);

        dv.idNumber = readUtf16(data, 136, 36);

        System.arraycopy(data, 270, dv.rawData, 0, 1024);
        return dv;
    }

    /**
     * XORs count bytes starting at start, and a count of 0 yields 0. For example, the bytes 00 03
     * a0 03 give a0.
     */
    public static byte xorChecksum(byte[] data, int start, int count)
    {
        //no data
        if(count == 0) return 0;

        //prepare first byte
        byte chk = data[start];
        for(int i = 1; i < count; i ++) chk ^= data[start + i];
        return chk;
    }
    /**
     * Wrap data in a frame
     * {0..4} : header 0xaa 0xaa 0xaa 0x96 0x69
     * {5,6} : length of data plus one (high byte, low byte)
     * {7 ....} : data
     * [last]: xor check over length and data
     *
     */
    public static byte[] frame(byte[] data)
    {
        byte[] frm = new byte[8 + data.length];
        frm[0] = (byte)0xaa;
        frm[1] = (byte)0xaa;
        frm[2] = (byte)0xaa;
        frm[3] = (byte)0x96;
        frm[4] = (byte)'i';
        // The length counts the data plus the checksum byte and is written high byte first, so 2
        // data bytes give 00 03.
        frm[5] = (byte)(((data.length + 1) >> 8) & 0xff);
        frm[6] = (byte)((data.length + 1) & 0xff);
        System.arraycopy(data, 0, frm, 7, data.length);
        // The checksum covers the length bytes and the data but not the header. Data a0 03 yields
        // the frame aa aa aa 96 69 00 03 a0 03 a0.
        frm[7 + data.length] = xorChecksum(frm, 5, data.length + 2);
        return frm;
    }
    /**
     * Unknown command numbers return null. Only command 20 reads payload, so the other commands
     * accept null. An empty message still yields an 8-byte frame ending 00 01 01.
     */
    public static byte[] buildCommand(int cmd, byte[] payload)
    {
        byte[] msg = null;
        switch (cmd)
        {
            case 4: { msg = new byte[]{};break; }
            case 5: { msg = new byte[]{};break; }
            case 6: { msg = new byte[]{(byte)0xa0, 0x03};break; }
            case 8:
            {
                byte[] buff = new byte[2];
                buff[0] = (byte)0x50;
                msg = buff;
                break;
            }
            case 9:
            {
                byte[] buff = new byte[2];
                buff[0] = (byte)'A';
                msg = buff;
                break;
            }
            case 11: { msg = new byte[]{};break; }
            case 12: { msg = new byte[]{};break; }
            case 13: { msg = new byte[]{};break; }
            case 15: { msg = new byte[]{};break; }
            case 16: { msg = new byte[]{(byte)0x81, 0x01};break; }
            case 20:
            {
                // Command 20 sends 'B' followed by the caller's bytes, so the framed length is
                // payload.length + 2.
                byte[] buff = new byte[payload.length + 1];
                buff[0] = 'B';
                System.arraycopy(payload, 0, buff, 1, payload.length);
                msg = buff;
                break;
            }
            case 21:
            {
                msg = new byte[]{(byte)'C'};
                break;
            }
            case 22: { msg = new byte[]{(byte)0xb0, 0x01};break; }
            case 23: { msg = new byte[]{(byte)0x80, 0x01}; break; }



            default: return null;
        }

        byte[] lengthPreffix = frame(msg);
        return lengthPreffix;
    }
}
