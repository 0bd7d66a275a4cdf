package com.cyvevia.io.plist;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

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
     * Dates are UTC: the 'Z' is quoted and written as a literal, and the format's time zone is
     * UTC.
     */
    public static DateFormat kDateFormat = utcDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static DateFormat utcDateFormat(String inPattern) {
        DateFormat format = new SimpleDateFormat(inPattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String kNull = "null";
}
