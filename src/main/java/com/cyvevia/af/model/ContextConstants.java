/*
 * Shared element and attribute names, the object id scheme and the string conversions of the
 * context file format, all inherited by the decoder.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.bb.BindingUtilities;
import com.cyvevia.io.plist.PlistConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdesktop.beansbinding.Converter;

public class ContextConstants
{
	public static final String kDatabase = "database";
	public static final String kDatabaseInfo = "databaseInfo";
	public static final String kEntity = "entity";
	public static final String kClass = "class";
	public static final String kName = "name";
	public static final String kVersion = "version";
	public static final String kUUID = "UUID";
	public static final String kNextObjectID = "nextObjectID";
	public static final String kId = "id";
	public static final String kIdrefs = "idrefs";
	public static final String kMetadata = "metadata";
	static final int kObjectIDBase = 101;
	private static final String kObjectIDPrefix = "z";
	static final String kNullValue = "null";
	static final String kNullElementName = "null";

	/**
	 * Ids are the prefix followed by the index plus 101, so makeID(0) gives z101 and makeID(5)
	 * gives z106.
	 */
	protected static String makeID(int inIndex)
	{
		return kObjectIDPrefix + (kObjectIDBase + inIndex);
	}

	/**
	 * The plist date format: dates are UTC, and the trailing Z is a quoted literal, written and
	 * expected verbatim.
	 */
	public static final DateFormat kDateFormat = PlistConstants.kDateFormat;

	private static Map<Class, Converter<String,?>> sStringConverters;
	/**
	 * The map is built on the first call from a copy of the binding converters, with a Date
	 * converter added or replacing any existing one. Later calls return the same map, so changes
	 * made by callers persist.
	 */
	public static Map<Class, Converter<String,?>> getStringConverters()
	{
		if (sStringConverters == null) {
			sStringConverters = new HashMap<Class, Converter<String,?>>(
				BindingUtilities.getStringConverters());
			sStringConverters.put(Date.class,
				new Converter<String, Date>() {
					@Override
					public Date convertForward(String value) {
						try {
							return kDateFormat.parse(value);
						} catch (ParseException ex) {
							// A malformed date surfaces as an unchecked exception, because the
							// converter's methods declare no checked ones.
							throw new RuntimeException("failed to parse " + value, ex);
						}
					}

					@Override
					public String convertReverse(Date value) {
						return kDateFormat.format(value);
					}
				});
		}
		return sStringConverters;
	}
}
