/*
 * Keeps a managed object's raw property values in a map keyed by name; a property that was never
 * set reads as null.
 */
package com.cyvevia.af.model;

import java.util.HashMap;
import java.util.Map;

public class AbstractManagedObject
	extends ManagedObject
{
	private Map<String, Object> properties = new HashMap<String, Object>(1);
	
	protected AbstractManagedObject()
	{
	}
	
	protected Object getPrimitiveValueForProperty(String inProperty)
	{
		return properties.get(inProperty);
	}
	
	protected void setPrimitiveValueForProperty(String inProperty,
			Object inObject)
	{
		properties.put(inProperty, inObject);
	}
	
}
