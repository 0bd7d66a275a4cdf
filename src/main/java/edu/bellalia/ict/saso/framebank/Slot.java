/*
 * Pairs a dot-separated TokenList path with a value that is a String or a nested Frame. The two
 * comparators order slots by path, and equals and hashCode both use path and value, so equal slots
 * hash alike.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.util.Misc;

import java.util.Comparator;

public class Slot {
    
    public static final Comparator<Slot> kOrderPathAscending = new Comparator<Slot>() {
        public int compare(Slot o1, Slot o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    };
    public static final Comparator<Slot> kOrderPathDescending = new Comparator<Slot>() {
        public int compare(Slot o1, Slot o2) {
            return kOrderPathAscending.compare(o2, o1);
        }
    };
    
    public static TokenList newPath(String[] inPath) {
        return new TokenList(inPath, ".");
    }
    
    /**
     * String.split drops trailing empty parts, so "a.b." yields the same tokens as "a.b".
     */
    public static TokenList newPath(String inPath) {
        return new TokenList(inPath.split("\\."), 
            ".");
    }
    
    private TokenList mPath;
    private Object mValue;
    
    public Slot(TokenList inPath, Object inValue) {
        mPath = inPath;
        mValue = inValue;
    }
    
    public Slot(String[] inPath, Object inValue) {
        mPath = newPath(inPath);
        mValue = inValue;
    }
    
    public Slot(String inPath, Object inValue) {
        mPath = newPath(inPath);
        mValue = inValue;
    }
    
    /**
     * Splits at the first space: "a.b hello world" gives path a.b and value "hello world". Text
     * without a space makes substring(-1) throw StringIndexOutOfBoundsException.
     */
    public Slot(String inPathValueText) {
        int i = inPathValueText.indexOf(" ");
        mValue = inPathValueText.substring(i).trim();
        mPath = newPath(inPathValueText.substring(0, i).trim());
    }
    
    public TokenList getPath() {
        return mPath;
    }
    
    public Object getValue() {
        return mValue;
    }
    
    public void setValue(Object inValue) {
        mValue = inValue;
    }
    
    /**
     * A Frame value prints as its head in angle brackets; any other non-String value makes the
     * cast throw ClassCastException, and a null value prints as "null".
     */
    public String toString() {
        Object val = getValue();
        String vs;
        if (val instanceof Frame)
            vs = "<"+((Frame)val).getHead()+">";
        else
            vs = (String)val;
        return getPath() + " " + vs;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Slot that = (Slot) o;

        return (Misc.equals(mPath, that.mPath) &&
            Misc.equals(mValue, that.mValue));
    }

    public int hashCode() {
        int result;
        result = (mPath != null ? mPath.hashCode() : 0);
        result = 29 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }
}
