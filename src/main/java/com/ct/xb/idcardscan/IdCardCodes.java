/*
 * Lookup tables and hex formatting for card fields. Two static maps are filled once when the class
 * loads. They turn ethnic codes and gender codes into Chinese display names, and Map.get returns
 * null for any code not listed. toHex renders bytes as uppercase hex, two characters per byte.
 */
package com.ct.xb.idcardscan;

import java.util.HashMap;
import java.util.Map;

public class IdCardCodes {


    /**
     * Indexed by a nibble value from 0 to 15, so the digits must stay in this order.
     */
    private static final char[] HEX_DIGITS ={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Public and non-final, so any caller can replace or change these shared maps after class
     * loading.
     */
    public static Map<String,String> ETHNIC_NAMES;
    public static Map<String,String> GENDER_NAMES;

    static {
        // Keys are two-digit, zero-padded strings. "01" finds an entry but "1" does not. Codes run
        // without gaps from 01 to 57, then jump to 98.
        ETHNIC_NAMES = new HashMap<String, String>();
        ETHNIC_NAMES.put("01","汉族");
        ETHNIC_NAMES.put("02","蒙古族");
        ETHNIC_NAMES.put("03","回族");
        ETHNIC_NAMES.put("04","藏族");
        ETHNIC_NAMES.put("05","维吾尔族");
        ETHNIC_NAMES.put("06","苗族");
        ETHNIC_NAMES.put("07","彝族");
        ETHNIC_NAMES.put("08","壮族");
        ETHNIC_NAMES.put("09","布依族");
        ETHNIC_NAMES.put("10","朝鲜族");
        ETHNIC_NAMES.put("11","满族");
        ETHNIC_NAMES.put("12","侗族");
        ETHNIC_NAMES.put("13","瑶族");
        ETHNIC_NAMES.put("14","白族");
        ETHNIC_NAMES.put("15","土家族");
        ETHNIC_NAMES.put("16","哈尼族");
        ETHNIC_NAMES.put("17","哈萨克族");
        ETHNIC_NAMES.put("18","傣族");
        ETHNIC_NAMES.put("19","黎族");
        ETHNIC_NAMES.put("20","傈僳族");
        ETHNIC_NAMES.put("21","佤族");
        ETHNIC_NAMES.put("22","畲族");
        ETHNIC_NAMES.put("23","高山族");
        ETHNIC_NAMES.put("24","拉祜族");
        ETHNIC_NAMES.put("25","水族");
        ETHNIC_NAMES.put("26","东乡族");
        ETHNIC_NAMES.put("27","纳西族");
        ETHNIC_NAMES.put("28","景颇族");
        ETHNIC_NAMES.put("29","柯尔克孜族");
        ETHNIC_NAMES.put("30","土族");
        ETHNIC_NAMES.put("31","达翰尔族");
        ETHNIC_NAMES.put("32","仫佬族");
        ETHNIC_NAMES.put("33","羌族");
        ETHNIC_NAMES.put("34","布朗族");
        ETHNIC_NAMES.put("35","撒拉族");
        ETHNIC_NAMES.put("36","毛南族");
        ETHNIC_NAMES.put("37","仡佬族");
        ETHNIC_NAMES.put("38","锡伯族");
        ETHNIC_NAMES.put("39","阿昌族");
        ETHNIC_NAMES.put("40","普米族");
        ETHNIC_NAMES.put("41","塔吉克族");
        ETHNIC_NAMES.put("42","怒族");
        ETHNIC_NAMES.put("43","乌孜别克族");
        ETHNIC_NAMES.put("44","俄罗斯族");
        ETHNIC_NAMES.put("45","鄂温克族");
        ETHNIC_NAMES.put("46","德昂族");
        ETHNIC_NAMES.put("47","保安族");
        ETHNIC_NAMES.put("48","裕固族");
        ETHNIC_NAMES.put("49","京族");
        ETHNIC_NAMES.put("50","塔塔尔族");
        ETHNIC_NAMES.put("51","独龙族");
        ETHNIC_NAMES.put("52","鄂伦春族");
        ETHNIC_NAMES.put("53","赫哲族");
        ETHNIC_NAMES.put("54","门巴族");
        ETHNIC_NAMES.put("55","珞巴族");
        ETHNIC_NAMES.put("56","基诺族");
        ETHNIC_NAMES.put("57","其它");
        ETHNIC_NAMES.put("98","外国人入籍");

        // Gender keys are single characters: "0", "1", "2" and "9". Any other code returns null.
        GENDER_NAMES = new HashMap<String, String>();
        GENDER_NAMES.put("0","未知");
        GENDER_NAMES.put("1","男");
        GENDER_NAMES.put("2","女");
        GENDER_NAMES.put("9","未说明");
    }

    public static String toHex(byte[] data){
        // Converts the whole array. Passing a null array throws NullPointerException when
        // data.length is read.
        return toHex(data,0,data.length);
    }
    public static String toHex(byte[] data, int offset, int length) {
        // The result is exactly length*2 characters, and a length of 0 gives "". The range from
        // offset to offset+length-1 must lie inside data, or an ArrayIndexOutOfBoundsException is
        // thrown.
        char[]out=new char[length*2];
        for (int i=offset,j=0;i<(offset+length);++i){
            // A byte is sign-extended to int before the shift, so the 0x0F mask is what keeps the
            // index between 0 and 15. For the byte 0xAB (-85), (0xFFFFFFAB>>>4)&0x0F is 0xA,
            // giving 'A', and the next line gives 'B', so the output is "AB".
            out[j++]=HEX_DIGITS[(data[i]>>>4)&0x0F];
            out[j++]=HEX_DIGITS[data[i]&0x0F];
        }
        return new String(out);
    }

}
