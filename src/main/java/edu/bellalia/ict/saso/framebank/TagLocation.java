/*
 * Places a tag at a token position; TaggedSentence prints it before the token at that position,
 * and toString gives forms such as <S>(0).
 */
package edu.bellalia.ict.saso.framebank;

public class TagLocation {
    private Tag mTag;
    private int mLocation;
    
    public TagLocation(int inLocation, Tag inTag) {
        mLocation = inLocation;
        mTag = inTag;
    }
    
    public int getLocation() {
        return mLocation;
    }
    
    public Tag getTag() {
        return mTag;
    }
    
    public String toString() {
        return getTag().toString()+"("+getLocation()+")";
    }
}
