package edu.bellalia.ict.saso.framebank.parser;

import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;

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
}
