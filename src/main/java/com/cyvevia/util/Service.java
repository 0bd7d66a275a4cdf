/*
 * Adds string constants naming the endOfFile, message, error and warning properties to the
 * PropertyChangeBroadcaster contract.
 */
package com.cyvevia.util;

import com.cyvevia.util.model.PropertyChangeBroadcaster;

public interface Service extends PropertyChangeBroadcaster {
  public static final String kFieldEndOfFile = "endOfFile";
  public static final String kFieldMessage = "message";
  public static final String kFieldError = "error";
  public static final String kFieldWarning = "warning";
}
