package com.cyvevia.util;

/**
 * Key-value access by name. The plain methods handle a single key, and the path methods follow a
 * chain of keys.
 */
public interface PropertyValueCoding
{
	/**
	 * returns a value for the given key, doesn't do KVCPath operations
	 * @param inKey Key to get a value for.
	 * @return value of the key in KVC terms
	 */
	public Object getValueForProperty(String inKey);
	
	/**
	 * sets a value for this particular key
	 * @param inKey Key to set a value for.
	 * @param inObject Value to set into key in KVC terms
	 */
	public void setValueForProperty(String inKey, Object inObject);

	/**
	 * deep semantic coding as in KVC
	 * @param inPropertyPath
	 */
	public Object getValueForPropertyPath(String inPropertyPath);

	/**
	 * deep semantic KVC setter
	 * @param inPropertyPath
	 * @param inObject
	 */
	public void setValueForPropertyPath(String inPropertyPath, Object inObject);
}
