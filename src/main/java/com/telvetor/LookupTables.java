package com.telvetor;

/*
* Define basic lookup tables here.
* */

public class LookupTables
{
    public static final String[] codeTable = { "" , "" , "" , "" , "" ,
            "" , "" , "" , "" , "" , "" , "" ,
            "" , "" , ""  ,	"" , "" , "" ,
            "" , "" , "" , "" , "" , "" , "" ,
            "" , "" ,	"" , "" , "" ,	"" ,
            "" ,	"" , "" , "" ,	"" , "" ,
            "" , "" , "" , "" , "" , "" ,	"" ,
            "" ,	"" ,	"" , "" , "" , "" ,
            "" , "" , "" , "" , "" , "" ,
            "" , ""
    };

    public static final String[] codeTableHigh = {
            "",	"",	"",	"" ,
            "",	"",	""
    };
}
