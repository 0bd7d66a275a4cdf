package edu.bellalia.ict.dialog.model;

import java.util.Map;

/**
 * A text said by a speaker, annotated with tokens keyed by their category IDs.
 */
public interface Utterance {

    Speaker getSpeaker();

    void setSpeaker(Speaker inSpeaker);

    String getText();

    boolean hasAnnotations();

    Map<String, Token> getAnnotations();
}
