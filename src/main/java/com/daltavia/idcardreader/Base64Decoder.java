/*
 * Decodes standard Base64 text into bytes. decode collects the output in an in-memory stream,
 * decodeTo walks the text four characters at a time, and charToValue turns each character into its
 * 6-bit value.
 */
package com.daltavia.idcardreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Decoder {
    private final static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Values run 'A'-'Z' 0-25, 'a'-'z' 26-51 and '0'-'9' 52-61. '=' counts as 0 so that a padded
     * group still combines, and any other character throws.
     */
    private static int charToValue(char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 26;
        if (ch >= '0' && ch <= '9')
            return ch - '0' + 26 + 26;
        switch (ch) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + ch);
        }
    }

    /**
     * Decodes the given Base64 string
     *
     * @param s the Base64 text
     * @return The decoded data.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            decodeTo(s, out);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] result = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            System.err.println("Error while decoding BASE64: " + e.toString());
        }

        return result;
    }

    private static void decodeTo(String s, OutputStream out) throws IOException {
        int pos = 0;
        int end = s.length();

        while (true) {
            // skip whitespace
            while (pos < end && s.charAt(pos) <= ' ')
                pos++;
            if (pos == end)
                break;

            // Packs four 6-bit values into one 24-bit int. For example, "TWFu" gives 19, 22, 5,
            // 46, which is 0x4D616E and is written out as 0x4D, 0x61, 0x6E.
            int value = (charToValue(s.charAt(pos++)) << 18)
                    + (charToValue(s.charAt(pos++)) << 12)
                    + (charToValue(s.charAt(pos++)) << 6)
                    + charToValue(s.charAt(pos++));

            out.write((value >> 16) & 0xFF);
            // '=' in the third slot means one byte was encoded, and '=' in the fourth slot means
            // two. Either one ends the loop, so any text after a padded group is ignored.
            if (s.charAt(pos - 2) == '=')
                break;
            out.write((value >> 8) & 0xFF);
            if (s.charAt(pos - 1) == '=')
                break;
            out.write(value & 0xFF);
        }
    }
}
