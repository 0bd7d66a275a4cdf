package com.cyvevia.io.plist;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Element names of the XML property list format, shared by encoder and decoder.
 */
public interface PlistConstants {
   
    static String kArray = "array";
    static String kData = "data";
    static String kDate = "date";
    static String kFalse = "false";
    static String kInteger = "integer";
    static String kKey = "key";
    static String kMap = "dict";
    static String kPlist = "plist";
    static String kReal = "real";
    static String kString = "string";
    static String kTrue = "true";

    /**
     * The 'Z' is quoted, so it is matched as a literal character rather than parsed as a time
     * zone.
     */
    public static DateFormat kDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static String kNull = "null";
}
