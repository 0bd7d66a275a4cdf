package edu.bellalia.ict.dialog.model;

import java.util.List;

/**
 * A named set of tokens that annotate utterances. An utterance carries at most one token of each
 * category.
 */
public interface Category {

    String getID();

    String getName();

    /**
     * Returns the token with this ID, or null if the category has none.
     */
    Token tokenWithID(String inID);

    List<Token> getTokens();
}
