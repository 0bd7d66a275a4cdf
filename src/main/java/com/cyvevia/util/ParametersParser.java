/*
 * Collects named string parameters from command-line arguments and properties files, accepting
 * only keys registered beforehand through add or addPropertiesFile. Registration keeps a
 * description per key and a default value. Every parsed value goes through setValue, which records
 * it and, for a key registered as a parameter file, loads that file and feeds each entry back
 * through setValue. Problems are passed to warning rather than thrown.
 */
package com.cyvevia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ParametersParser {

	public static class Record
	{
		public Record(String inDescription)
		{
			if (inDescription == null)
				throw new NullPointerException("Description must not be null");
			mDescription = inDescription;
		}

		public String toString() { return mDescription; }
		
		private String mDescription;
	}
	
	public static abstract class ParamFileRecord extends Record
	{
		public ParamFileRecord(String inDescription)				{ super(inDescription); }
		abstract Map<Object, Object> loadFrom(File inFile) throws IOException;
	}
	
	private static class PropertiesParamFileRecord extends ParamFileRecord
	{
		public PropertiesParamFileRecord(String inDescription)		{ super(inDescription); }
		Map<Object, Object> loadFrom(File inFile) throws IOException
		{
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(inFile);
			try
			{
				p.load(in);
			}
			finally
			{
				in.close();
			}
			return p;
		}
	}
	
	/**
	 * add writes into this map, so it must be mutable and not null whenever a non-null default is
	 * registered.
	 */
	public ParametersParser(Map<String, String> inDefaultValues) { mDefaultValues = inDefaultValues; }
	
	public Map<String, String> getDefaultValues() { return mDefaultValues; }
	
	public Map<String, String> getValues() { return mValues; }
	
	/**
	 * Returns the elements from inFrom onward, or an empty array when inFrom is at or past the
	 * end.
	 */
	private static String[] subarray(String[] inArray, int inFrom)
	{
		int len = inArray.length - inFrom;
		if (len < 0) len = 0;
		String[] a = new String[len];
		if (a.length == 0)	return a;
		System.arraycopy(inArray, inFrom, a, 0, a.length);
		return a;
	}
	
	public void reset()
	{
		mValues = new HashMap<String, String>();
	}
	
	/**
	 * parses -key value, --key value and -key=value options; stops at "--" or at the first unknown non-option argument
	 * @param inArguments command line arguments
	 * @return command line arguments with handled options removed
	 */
	public String[] parse(String[] inArguments)
	{
		for (int i = 0; i < inArguments.length; i++)
		{
			String key = inArguments[i];
			// Example: -a=3 -- f sets a to "3" and returns {"f"}.
			if (key.equals("--"))
				return subarray(inArguments, i+1);
			if (key.startsWith("--"))
				key = key.substring(2);
			else if (key.startsWith("-"))
				key = key.substring(1);
			else if (!mDescriptions.containsKey(key))
					return subarray(inArguments, i);
			
			String value = null;
			int pos = key.indexOf('=');
			if (pos >= 0) // a key=value construct
			{
				value = key.substring(pos+1);
				key = key.substring(0, pos);
			}
			else if ((i+1) < inArguments.length && !inArguments[i+1].equals("--"))
			{
				value = inArguments[i+1];
				i++;
			}
			else
			{
				value = Boolean.TRUE.toString(); // interpreted as boolean
			}
			setValue(key, value);
		}
			
		return new String[0];
	}
	
	/**
	 * Entries with a null key or value are skipped; the rest are set in the map's iteration order.
	 */
	private void parse(Map<Object, Object> inSrcMap)
	{
		Iterator i = inSrcMap.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry me = (Map.Entry)i.next();
			if (me.getKey() == null || me.getValue() == null || me.getKey().toString() == null || me.getValue().toString() == null)
				continue;
			setValue(me.getKey().toString(), me.getValue().toString());
		}
	}

	public void setValue(String inKey, String inValue)
	{
		if (!mDescriptions.containsKey(inKey)) // unadvertised options are rejected
		{
			warning(new IllegalArgumentException("Unknown parameter: " + inKey));
			return;
		}
				
		Record r = mDescriptions.get(inKey);
		// The value is stored before any file is read, so it stays recorded even if loading fails.
		mValues.put(inKey, inValue);

		if (r instanceof ParamFileRecord)
		{
			try
			{
				// File entries pass through setValue too, so unknown keys in the file are warned
				// about and a file key may name another parameter file.
				parse(((ParamFileRecord)r).loadFrom(new File(inValue)));
			}
			catch (IOException ex)
			{
				warning(ex);
			}
		}
		return;
	}
	
	/**
	 * Prints only the exception message to standard output; subclasses can override this to report
	 * differently.
	 */
	protected void warning(Exception inException)
	{
		System.out.println(inException.getMessage());
	}
	
	public void add(String inKey, String inDesc, String inDefaultValue)
	{
		add(inKey, new Record(inDesc), inDefaultValue);
	}
	
	public void addPropertiesFile(String inKey, String inDesc, String inDefaultValue)
	{
		add(inKey, new PropertiesParamFileRecord(inDesc), inDefaultValue);
	}
	
	public void add(String inKey, Record inDesc, String inDefaultValue)
	{
		if (inKey == null)				throw new NullPointerException("Key must not be null");
		mDescriptions.put(inKey, inDesc);
		
		try
		{
			// A system property with the same name as the key overrides the given default; any
			// exception here, such as a SecurityException, is ignored and the given default is
			// kept.
			inDefaultValue = System.getProperty(inKey, inDefaultValue);
		}
		catch (Throwable ex) // security happens
		{
		}
		
		if (inDefaultValue != null)
			mDefaultValues.put(inKey, inDefaultValue);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator i = mDescriptions.keySet().iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			sb.append(key).append("\n\t").append(mDescriptions.get(key)).append("\n\t[default value: ").append(mDefaultValues.get(key)).append("]\n");
		}

		return sb.toString();
	}

	private Map<String, String>		mValues = new HashMap<String, String>();			// defined for keys with defined descriptions
	private Map<String, Record>	mDescriptions = new LinkedHashMap<String, Record>();		// known parameter key names
	private Map<String, String>		mDefaultValues;		// have to be set by hand 
}
