/*
 * One named tag in a TaggedSentence, either a start or an end tag, printed as <name> or </name>.
 */
package edu.bellalia.ict.saso.framebank;

public class Tag {
    private String mName;
    private boolean mStartTag;
    
    public Tag(String inName, boolean inStartTag) {
        mName = inName;
        mStartTag = inStartTag;
    }
    
    public String getName() {
        return mName;
    }
    
    public boolean isStartTag() {
        return mStartTag;
    }
    
    public String toString() {
        return "<"+(isStartTag() ? "" : "/")+getName()+">";
    }
}
