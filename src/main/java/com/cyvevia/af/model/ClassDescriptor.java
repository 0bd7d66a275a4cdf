/*
 * Names a class and holds its property descriptors by name in insertion order; callers fill the
 * returned live map directly.
 */
package com.cyvevia.af.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClassDescriptor
{
	private String mName;
	private Map<String, PropertyDescriptor> mProperties =
		new LinkedHashMap<String, PropertyDescriptor>();
	
	public ClassDescriptor(String inName)
	{
		mName = inName;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public Map<String, PropertyDescriptor> getProperties()
	{
		return mProperties;
	}
	
}
