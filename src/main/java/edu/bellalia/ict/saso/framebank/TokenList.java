/*
 * Holds a sequence of string tokens along with a separator that is used to split text into tokens
 * and to join them back in toString. The text constructor splits with String.split, so the
 * separator is read there as a regular expression, while joinString inserts it literally. Equality
 * and ordering compare only the tokens, element by element, and ignore the separator.
 */
package edu.bellalia.ict.saso.framebank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TokenList extends ArrayList<String> implements Comparable<TokenList> {

    /**
     * Separator used by toString and handed on to the lists made by substring; nothing checks it
     * against the tokens.
     */
    private String mDefaultSeparator;

    public TokenList(TokenList c) {
        // Copies the tokens and keeps the source's separator; c must not be null, since its
        // separator is read before anything is copied.
        this(c, c.getDefaultSeparator());
    }

    public TokenList(Collection<String> c, String inDefaultSeparator) {
        super(c);
        mDefaultSeparator = inDefaultSeparator;
    }

    public TokenList(String[] inTokens, String inDefaultSeparator) {
        this(Arrays.asList(inTokens), inDefaultSeparator);
    }

    public TokenList(String[] inTokens) {
        // The separator defaults to a single space.
        this(inTokens, " ");
    }

    public TokenList(final String inText, String inDefaultSeparator) {
        // The separator acts as a regex for split: "a  b" split on " " gives a, an empty token, b,
        // and trailing empty tokens are dropped, so "a b " gives just a and b.
        this(inText.split(inDefaultSeparator), inDefaultSeparator);
    }

    public String getDefaultSeparator() {
        return mDefaultSeparator;
    }

    public void setDefaultSeparator(final String inDefaultSeparator) {
        mDefaultSeparator = inDefaultSeparator;
    }

    /**
     * The array is sized exactly, so toArray fills it and returns it.
     */
    private String[] getTokens() {
        String[] tkns = new String[size()];
        return toArray(tkns);
    }

    public String getToken(final int inIndex) {
        return get(inIndex);
    }

    /**
     * An empty list makes get(-1) fail with an index exception.
     */
    public String getLastToken() {
        return getToken(size() - 1);
    }

    public TokenList substring(final int inFromIndex, final int inToIndex) {
        // The subList view is copied into a new list, so later changes to either list do not reach
        // the other; indexes are half-open, e.g. on [a,b,c] substring(1,3) gives [b,c].
        return new TokenList(subList(inFromIndex, inToIndex),
                getDefaultSeparator());
    }

    public TokenList substring(final int inFromIndex) {
        return substring(inFromIndex, size());
    }

    /**
     * An empty array gives "", a single element gets no separator, and [a,b] with "-" gives "a-b";
     * null elements are appended as "null".
     */
    public static String joinString(Object[] inStrings,
            String inSeparator) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<inStrings.length; i++) {
            if (i>0) {
                sb.append(inSeparator);
            }
            sb.append(inStrings[i]);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return joinString(getTokens(), getDefaultSeparator());
    }

    private static boolean equalStringArrays(String[] a, String[] b) {
        if (a.length != b.length)
            return false;
        for (int i=0; i<a.length; i++)
            if (!a[i].equals(b[i]))
                return false;
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        // Matches a plain String array as well as another TokenList, so two lists with different
        // separators can be equal.
        if (obj instanceof String[])
            return equalStringArrays(getTokens(), (String[]) obj);
        else if (obj instanceof TokenList)
            return equalStringArrays(getTokens(), ((TokenList) obj).getTokens());
        else
            return false;
    }

    @Override
    public int compareTo(TokenList o) {
        // A null argument sorts before this list.
        if (o == null)
            return 1;
        final int n = Math.min(size(), o.size());
        for (int i=0; i<n; i++) {
            int c = get(i).compareTo(o.get(i));
            if (c != 0)
                return c;
        }
        // When one list is a prefix of the other, the shorter sorts first, e.g. [a] against [a,b]
        // gives -1.
        return size() - o.size();
    }
}
