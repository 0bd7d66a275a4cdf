/*
 * Builds SentenceFrames from parser callbacks. A frame's sentence line collects words and tags,
 * endSentence turns them into the frame, and the slot lines that follow add slots to it until
 * endFrame stores it. State is shared across calls: mHead comes from beginFrame, mWords and
 * mTagLocations from beginSentence, and mSlotPath from the latest slot name. So the parser must
 * call beginFrame, then the sentence calls, then for each slot its name before its value. Parse
 * errors are logged and collected rather than ending the run.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.af.Application;

import edu.bellalia.ict.saso.framebank.parser.BetterParseException;
import edu.bellalia.ict.saso.framebank.parser.ParserHandler;
import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;
import edu.bellalia.ict.saso.framebank.parser.generated.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a SentenceFrame of each sentence line and adds to it the slot lines that follow. A slot
 * whose value is a tag gets the subframe of that tag. Parse errors are logged and kept, not
 * thrown.
 */
public class BasicParserHandler implements ParserHandler {

    /**
     * Completed frames in the order of their endFrame calls; a frame whose sentence line never
     * ended is not added.
     */
    private List<SentenceFrame> mFrames = new ArrayList<SentenceFrame>();
    private List<ParseException> mErrors = new ArrayList<ParseException>();

    private String mHead;
    private List<String> mWords;
    private List<TagLocation> mTagLocations;
    /**
     * The frame that slot lines go to; null before its sentence line has been read.
     */
    private SentenceFrame mFrame;
    /**
     * The path of the latest slot name; each following slot value, text or tag, is stored under
     * it.
     */
    private String[] mSlotPath;

    public boolean hasErrors() {
        return !mErrors.isEmpty();
    }

    public List<SentenceFrame> getFrames() {
        return mFrames;
    }

    /**
     * Clearing mFrame keeps the slot lines of this frame from reaching the previous frame's
     * SentenceFrame; handleSlotHead rejects slots until this frame's sentence ends.
     */
    public void beginFrame(Token inToken, String inID) {
        mHead = inID;
        mFrame = null;
    }

    public void endFrame(Token inToken, String inID) {
        if (mFrame != null)
            mFrames.add(mFrame);
        mFrame = null;
    }

    public void beginSentence(Token inToken) {
        mWords = new ArrayList<String>();
        mTagLocations = new ArrayList<TagLocation>();
    }

    /**
     * The tag goes before the next word.
     */
    public void handleSentenceTag(Token inToken, Tag inTag) {
        // The index is the number of words read so far, so in "a <t> b" the tag gets 1 (mWords
        // holds only "a"), placing it before "b".
        mTagLocations.add(new TagLocation(mWords.size(), inTag));
    }

    public void handleSentenceWord(Token inToken, String inWord) {
        mWords.add(inWord);
    }

    public void endSentence(Token inToken) {
        mFrame = new SentenceFrame(mHead, 
            mTagLocations.toArray(new TagLocation[mTagLocations.size()]), 
            mWords.toArray(new String[mWords.size()]));
    }

    public void handleSlotHead(Token inToken, String inName, String inType)
            throws ParseException {
        // This is the only null check on mFrame; both handleSlotValue methods dereference it
        // directly and rely on this head having passed.
        if (mFrame == null)
            throw new BetterParseException(inToken, "slot without a sentence");
    }

    public void handleSlotName(Token inToken, String[] inNames) {
        mSlotPath = inNames;
    }

    public void handleSlotValue(Token inToken, String[] inValues, String inText) {
        mFrame.add(new Slot(mSlotPath, inText));
    }

    public void handleSlotValue(Token inToken, String[] inValues, Tag inTag)
            throws ParseException {
        // The tag must name a tag in this frame's sentence; names are compared and the first match
        // adds one slot, so repeated tags still give a single slot.
        for (TagLocation tl : mFrame.getSentence().getTagLocations()) {
            if (tl.getTag().getName().equals(inTag.getName())) {
                mFrame.add(new Slot(mSlotPath, mFrame.subframe(inTag.getName())));
                return;
            }
        }
        // Reached only when no sentence tag has that name.
        throw new BetterParseException(inToken, "no tag "+inTag+" in the sentence");
    }

    public void handleComment(Token inToken) {
    }

    /**
     * After this, hasErrors reports true; the frames built so far remain in getFrames.
     */
    public void handleParseException(ParseException inException) {
        Application.getLogger().warning(inException.getMessage());
        mErrors.add(inException);
    }
}
