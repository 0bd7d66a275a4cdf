/*
 * Formats non-negative numbers as fixed-width, zero-padded strings, so equal-width results compare
 * as text in the same order as the numbers. The integer and fraction lengths drive makeFormat,
 * which each setter reruns, keeping the DecimalFormat and the min and max strings in step with the
 * current lengths. The format methods clamp negatives to 0 and replace any result wider than the
 * max string with the max; the String overload parses first and sends Long results down the long
 * path.
 */
package com.cyvevia.lucene.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumberPadder {

  /**
   * Defaults only; both constructors overwrite them through the setters.
   */
  private int mIntegerLength = 1;
  private int mFractionLength = 0;
  private DecimalFormat mFormat;
  private String mMinValue;
  private String mMaxValue;

  public NumberPadder(int inFieldLength) {
    this(inFieldLength, 0);
  }

  public NumberPadder(int inFieldLength, int inFractionLength) {
    setIntegerLength(inFieldLength);
    setFractionLength(inFractionLength);
  }

  public int getIntegerLength() {
    return mIntegerLength;
  }

  public void setIntegerLength(int inIntegerLength) {
    if(inIntegerLength < 1) {
      throw new IllegalArgumentException("NumberPadder field length has to be greater than 0");
    }
    mIntegerLength = inIntegerLength;
    makeFormat();
  }

  public int getFractionLength() {
    return mFractionLength;
  }

  public void setFractionLength(int inFractionLength) {
    if(inFractionLength < 0) {
      throw new IllegalArgumentException("NumberPadder fraction length has to be greater than or equal to 0");
    }
    mFractionLength = inFractionLength;
    makeFormat();
  }

  protected void makeFormat() {
    StringBuffer sb1 = new StringBuffer();
    StringBuffer sb2 = new StringBuffer();

			int fl = getIntegerLength() + getFractionLength();
			int dt = getFractionLength() > 0 ? getIntegerLength() : -1;

      // The point is appended after digit dt. Example: integer length 3 and fraction 2 give min
      // "000.00" and max "999.99". With fraction 0 there is no point.
      for (int i = 0; i < fl; ++i) {
        sb1.append("0");
        sb2.append("9");
  			if(i + 1 == dt) {
    			sb1.append(".");
    			sb2.append(".");
  			}
      };

      mMinValue = sb1.toString();
      mMaxValue = sb2.toString();

    // The min string doubles as the pattern: each 0 forces a digit, so 5 with integer length 3
    // prints as 005.
    mFormat = new DecimalFormat(mMinValue);
  }

  public String getMinValue() {
    return mMinValue;
  }

  public String getMaxValue() {
    return mMaxValue;
  }
  
  public String format(long inValue) {
		if(inValue < 0) inValue = 0;
    String r = mFormat.format(inValue);
		// A value needing more integer digits than the width is capped. Example: integer length 3
		// formats 1234 as 1234, longer than 999, so 999 is returned.
		if(r.length() > getMaxValue().length()) {
			r = getMaxValue();
		}
  	return(r);
  }

  public String format(double inValue) {
		if(inValue < 0) inValue = 0;
			String r = mFormat.format(inValue);
					if(r.length() > getMaxValue().length()) {
						r = getMaxValue();
					}
    return(r);
  }

  public String format(String inValue) {
		try {
			// Parses with the default-locale NumberFormat; a Long result takes the long path,
			// anything else the double path, and unparseable input becomes a
			// NumberFormatException.
			Number v = NumberFormat.getInstance().parse(inValue);
			if(v instanceof Long) {
				return format(v.longValue());
			} else {
				return format(v.doubleValue());
			}
		}catch(ParseException e) {
			throw new NumberFormatException(
				"Failed to parse a number from string " + inValue);
		}
  }
}
