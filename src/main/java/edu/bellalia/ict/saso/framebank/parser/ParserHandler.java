/*
 * Callbacks a Framebank parser makes as it meets frames, slot heads, slot names and values,
 * comments and the tags and words of sentences. Each callback receives the token where the item
 * was found, so a handler can report positions. Every method may throw ParseException, which lets
 * a handler stop parsing.
 */
package edu.bellalia.ict.saso.framebank.parser;

import edu.bellalia.ict.saso.framebank.Tag;
import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;
import edu.bellalia.ict.saso.framebank.parser.generated.Token;

public interface ParserHandler {
   
    void handleSlotHead(Token inToken, String inName, String inType)
            throws ParseException;

    void handleSlotName(Token inToken, String[] inNames)
            throws ParseException;
    
    void handleSlotValue(Token inToken, String[] inValues,
            Tag inTag) throws ParseException;

    void handleSlotValue(Token inToken, String[] inValues,
            String inText) throws ParseException;

    void handleComment(Token inToken) throws ParseException;

    /**
     * Declared to throw ParseException, so a handler can rethrow the error it is given instead of
     * recording it.
     */
    void handleParseException(ParseException inException)
            throws ParseException;

    /**
     * inID is the frame name taken from the head token, e.g. "S" for a head of "<S>".
     */
    void beginFrame(Token inToken, String inID) throws ParseException;

    void endFrame(Token inToken, String inID) throws ParseException;

    void beginSentence(Token inToken) throws ParseException;

    void endSentence(Token inToken) throws ParseException;
    void handleSentenceTag(Token inToken, Tag inTag) throws ParseException;
    
    void handleSentenceWord(Token inToken, String inWord) throws ParseException;
}
