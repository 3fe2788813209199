package com.telvetor;

import com.ct.xb.idcardscan.IdCardCodes;

/*
* Define basic lookup tables here: the nation names by code (codeTable: 1..56, 0 for any other;
* codeTableHigh: 94..), as IdCardCodes holds them.
* */

public class LookupTables
{
    public static final String[] codeTable = new String[58];

    public static final String[] codeTableHigh = new String[7];

    static
    {
        for (int i = 0; i < codeTable.length; i++) codeTable[i] = nation(i);
        for (int i = 0; i < codeTableHigh.length; i++) codeTableHigh[i] = nation(94 + i);
    }

    private static String nation(int code)
    {
        String name = IdCardCodes.ETHNIC_NAMES.get(String.format("%02d", code));
        return name == null ? "" : name;
    }
}
