/*
 * Keyed record with untyped get and put, its key set, and typed getters for numbers, booleans and
 * double arrays.
 */
package com.cyvevia.util;

import java.util.Set;

public interface Record {
  public Object get(Object inKey);
  public Object put(Object inKey, Object inObject);
  public Set keySet();

  public int getInteger(Object inKey);
  public double getDouble(Object inKey);
  public float getFloat(Object inKey);
  public boolean getBoolean(Object inKey);

  public double[] getDoubleArray(Object inKey);

}
