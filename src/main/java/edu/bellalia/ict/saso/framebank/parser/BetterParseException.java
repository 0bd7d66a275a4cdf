package edu.bellalia.ict.saso.framebank.parser;

import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;
import edu.bellalia.ict.saso.framebank.parser.generated.Token;

public class BetterParseException extends ParseException {

    public BetterParseException(Token inCurrentToken, String inMessage) {
        super(inMessage);
        currentToken = inCurrentToken;
    }

    protected String getLocation() {
        // With no current token the location is empty, so the message starts with a single space.
        return currentToken == null ? "" : "line "+
                currentToken.beginLine+", column "+currentToken.beginColumn;
    }

    @Override
    public String getMessage() {
        return getLocation()+" "+super.getMessage();
    }

}
