/*
 * A Frame that also carries a TaggedSentence: constructors build it from tokens and tag positions,
 * from raw text tokenized under the head tag, or take it from another frame, whose sentence object
 * is shared rather than copied. subframe narrows to the span of a named tag, and toString prints
 * the sentence, a blank line, then the frame.
 */
package edu.bellalia.ict.saso.framebank;

public class SentenceFrame extends Frame {

    private TaggedSentence mSentence;
    
    public SentenceFrame(String inHead, TagLocation[] inTagLocations, String[] inTokenizedSentence)
    {
        super(inHead);
        mSentence = new TaggedSentence(inTokenizedSentence, inTagLocations);
    }

    public SentenceFrame(String inHead, TaggedSentence inSentence)
    {
        super(inHead);
        mSentence = inSentence;
    }

    public SentenceFrame(String inHead, String inSentence)
    {
        super(inHead);
        mSentence = new TaggedSentence(inHead, inSentence);
    }

    public SentenceFrame(String inSentence)
    {
        this("S", inSentence);
    }

    public SentenceFrame(SentenceFrame anotherFrame, Iterable<Slot> slots)
    {
        super(anotherFrame, slots);
        mSentence = anotherFrame.mSentence;
    }

    public SentenceFrame(String inHead, String[] inSlotValuePairs) {
        super(inHead, inSlotValuePairs);
        mSentence = new TaggedSentence(inHead, "");
    }

    public TaggedSentence getSentence() {
        return mSentence;
    }
    
    public SentenceFrame subframe(String inTagName) {
        return new SentenceFrame(inTagName, getSentence().subsentence(inTagName));
    }

    @Override
    public String toString() {
        return getSentence().toString() + "\n\n"+super.toString();
    }

}
