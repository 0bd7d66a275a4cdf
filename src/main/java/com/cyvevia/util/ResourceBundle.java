/*
 * Wraps an existing java.util.ResourceBundle and delegates key lookup to it, while letting callers
 * attach a parent bundle that answers keys the wrapped bundle lacks. It adds helpers that split a
 * value into tokens and apply MessageFormat substitution.
 */
package com.cyvevia.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

public class ResourceBundle extends java.util.ResourceBundle {
  private final java.util.ResourceBundle mSourceBundle;

  protected ResourceBundle(java.util.ResourceBundle inBundle) {
    mSourceBundle = inBundle;
  }

  public static ResourceBundle getBundle(Class inClass) {
    return getBundle(inClass, null);
  }

  public static ResourceBundle getBundle(Class inClass, java.util.ResourceBundle inParent) {
    // The bundle sits beside the class, e.g. com.cyvevia.util.Foo is looked up as
    // com/cyvevia/util/Foo.
    ResourceBundle b = new ResourceBundle(java.util.ResourceBundle.getBundle
        (inClass.getName().replace('.', '/'), // assume that classes are in their packages
            Locale.getDefault())); // just in case someone else has set it
    if (inParent != null)
      b.setParent(inParent);
    return b;
  }

  public static ResourceBundle getBundle(String baseName,
    Locale locale, java.util.ResourceBundle inParent) {
    ResourceBundle b = new ResourceBundle(java.util.ResourceBundle.getBundle
        (baseName, locale));
    if (inParent != null)
      b.setParent(inParent);
    return b;
  }

  @Override
  public Enumeration<String> getKeys() {
    return mSourceBundle.getKeys();
  }

  @Override
  public Locale getLocale() {
    return mSourceBundle.getLocale();
  }

  @Override
  protected Object handleGetObject(String key) {
    // Returning null on any failure, including a missing key, makes the inherited lookup try the
    // parent bundle next.
    try {
      return mSourceBundle.getObject(key);
    } catch (Exception ex) {
      return null;
    }
  }

  public String[] getStringArray(String key, String delim) {
    String s = getString(key);
    // Each character of delim is a separator and empty tokens are dropped, so "a,,b" with ","
    // gives {"a", "b"}.
    StringTokenizer st = new StringTokenizer(s, delim);
    String[] sz = new String[st.countTokens()];
    for (int i = 0; i < sz.length; i++)
      sz[i] = st.nextToken();
    return sz;
  }

  public String getString(String key, Object... args) {
    String s = getString(key);
    // Example: a stored value "{0} files" with argument 3 yields "3 files".
    return MessageFormat.format(s, args);
  }

  @Override
  public void setParent(java.util.ResourceBundle inParent) {
    // Widens the inherited protected setParent to public so bundles can be chained from outside.
    super.setParent(inParent);
  }

}
