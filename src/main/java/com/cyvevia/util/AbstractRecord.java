/*
 * Record base that adds typed getters over get(name) and a toString that writes each non-null
 * field as an XML-like property element. Getters return zero or false for missing values and throw
 * ClassCastException when the stored value has another type.
 */
package com.cyvevia.util;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;

public abstract class AbstractRecord implements Record
{

  /**
   * A missing value yields 0; a non-Number value throws ClassCastException. The float and double
   * getters follow the same rule.
   */
  public int getInteger(Object name)
  {
    Number n = (Number) get(name);
    return n == null ? 0 : n.intValue();
  }

  public double getDouble(Object name)
  {
    Number n = (Number) get(name);
    return n == null ? 0.0 : n.doubleValue();
  }

  public float getFloat(Object name)
  {
    Number n = (Number) get(name);
    return n == null ? 0.0f : n.floatValue();
  }

  public boolean getBoolean(Object name)
  {
    Boolean n = (Boolean) get(name);
    return n == null ? false : n;
  }

  /**
   * No conversion is done: returns the stored array, or null when absent.
   */
  public double[] getDoubleArray(Object name)
  {
    return (double[]) get(name);
  }

  /**
   * Closing the PrintWriter flushes it into the StringWriter before the text is read.
   */
  public String toString()
  {
    StringWriter str = new StringWriter();
    PrintWriter out = new PrintWriter(str);

    for (Object key : keySet()) {
      Object val = get(key);
      printField(out, key, val);
    }
    out.close();
    return str.toString();
  }

  /**
   * Classes are matched exactly, so other Number types fall through to the string form. Arrays
   * recurse element by element, and null elements print nothing.
   */
  protected void printObject(PrintWriter out, Object val)
  {
    if (val == null) return;

    Class c = val.getClass();

    if (c == Double.class) {
      out.println("<double>" + ((Number) val).doubleValue() + "</double>");
    }
    else if (c == Integer.class) {
      out.println("<integer>" + ((Number) val).intValue() + "</integer>");
    }
    else if (c == Float.class) {
      out.println("<float>" + ((Number) val).floatValue() + "</float>");
    }
    else if (c == Short.class) {
      out.println("<short>" + ((Number) val).shortValue() + "</short>");
    }
    else if (c == Byte.class) {
      out.println("<byte>" + ((Number) val).byteValue() + "</byte>");
    }
    else if (c == Long.class) {
      out.println("<long>" + ((Number) val).longValue() + "</long>");
    }
    else if (c == Color.class) {
      // Prints ARGB in hex, e.g. opaque red gives ffff0000.
      out.println("<color>" + Integer.toHexString(((Color) val).getRGB()) + "</color>");
    }
    else if (c == Boolean.class) {
      out.println(((Boolean) val).booleanValue() ? "<true/>" : "<false/>");
    }
    else if (c == String.class) {
      out.println("<string>" + val + "</string>");
    }
    else if (c.isArray()) {
      out.println("<array>");
      for (int i = 0; i < Array.getLength(val); i++) {
        printObject(out, Array.get(val, i));
      }
      out.println("</array>");
    }
    else {
      out.println("<string>" + val + "</string>");
    }
  }

  /**
   * Null values produce no element at all.
   */
  protected void printField(PrintWriter out, Object key, Object val)
  {
    if (val == null) return;
    out.println("\t<property id=\"" + key.toString() + "\">");

    out.print("\t\t");
    printObject(out, val);

    out.println("\t</property>");
  }
}
