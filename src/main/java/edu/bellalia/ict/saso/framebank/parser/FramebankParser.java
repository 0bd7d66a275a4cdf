package edu.bellalia.ict.saso.framebank.parser;

import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;
import edu.bellalia.ict.saso.framebank.parser.generated.Token;

import java.util.List;

/**
 * Holds the handler that receives parse callbacks. toStringArray converts collected tokens into
 * the String[] the handler methods take.
 */
public abstract class FramebankParser {
    
    protected static String[] toStringArray(List<String> inList) {
        return inList.toArray(new String[inList.size()]);
    }

    private ParserHandler mHandler;

    public ParserHandler getHandler() {
        return mHandler;
    }

    public void setHandler(ParserHandler inHandler) {
        mHandler = inHandler;
    }

    public abstract void parse() throws ParseException;

    public abstract Token getToken(int inIndex);

    public abstract Token getNextToken();

    /**
     * The id of the frame whose sentence line came last, null before the first.
     */
    private String mFrameID;

    /**
     * "<S>" and "<S>." give "S".
     */
    protected static String headName(Token inHead) {
        return inHead.image.substring(1, inHead.image.lastIndexOf('>'));
    }

    /**
     * Ends the frame that is open and begins the one whose sentence line starts with inHead.
     */
    protected void beginFrame(Token inHead) throws ParseException {
        endFrame(inHead);
        mFrameID = headName(inHead);
        getHandler().beginFrame(inHead, mFrameID);
    }

    protected void endFrame(Token inToken) throws ParseException {
        if (mFrameID != null)
            getHandler().endFrame(inToken, mFrameID);
        mFrameID = null;
    }

    /**
     * Skips what is left of the line that holds the next token, so parsing goes on with the next
     * line. Kind 0 is the end of the input in both generated parsers.
     */
    protected void skipLine() {
        int line = getToken(1).beginLine;
        while (getToken(1).kind != 0 && getToken(1).beginLine == line)
            getNextToken();
    }
}
