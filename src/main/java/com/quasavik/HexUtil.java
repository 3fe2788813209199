/*
 * Converts between byte arrays and uppercase hex text, and copies byte ranges one element at a
 * time.
 */
package com.quasavik;

public class  HexUtil
{
    /**
     * Does no bounds checking of its own, so an out-of-range offset or length throws
     * ArrayIndexOutOfBoundsException part way through the copy.
     */
    public static void ArrayCopy(byte[] dstarray, int dst_offset, byte[] srcarray, int src_offset, int len)
    {
        for (int i = 0; i < len; i++)
        {
            dstarray[ dst_offset + i ] = srcarray[ src_offset + i ];
        }
    }

    static String byteToHex(byte b)
    {
        // Masking with 0x0F after the shift drops sign-extended bits, so byte -1 gives "ff" rather
        // than a negative digit.
        char[] hexDigit =
                {
                        Character.forDigit((b >> 4) & 0x0F, 16), Character.forDigit(b & 0x0F, 16)
                };
        return new String(hexDigit);
    }

    public static String BytesToHex(byte[] b, int nSize)
    {
        String temp;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < nSize; i++)
        {
            temp = byteToHex(b[i]);
            sb.append(temp);
        }

        // Only the first nSize bytes are converted, two digits each, so an nSize of 3 yields six
        // characters.
        return sb.toString().toUpperCase();
    }

    public static byte[] hexStringToBytes(String hexString)
    {
        byte[] bytes;

        // Null or empty input returns null, not an empty array.
        if (hexString == null || hexString.equals(""))
        {
            return null;
        }

        hexString = hexString.toUpperCase();
        // With odd-length input the last digit is ignored, so "ABC" gives the single byte 0xAB.
        int length = hexString.length() / 2;

        char[] hexChars = hexString.toCharArray();
        bytes = new byte[length];

        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }

        return bytes;
    }

    private static byte hexCharToByte(char c)
    {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
