/*
 * An utterance built at reply time, with fixed text, ID and role and a speaker that can be
 * reassigned. Its annotations are held in a map keyed by category ID.
 */
package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.Speaker;
import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.dialog.model.Utterance;

import java.util.HashMap;
import java.util.Map;

/**
 * An utterance a dialog session makes up for its reply, rather than one of the character's
 * answers. Its annotations are keyed by their category IDs, like an EditorUtterance's.
 */
public class ReplyUtterance implements Utterance {

    public enum Role {
        ANSWER
    }

    private final String mText;
    private final String mID;
    private Speaker mSpeaker;
    private final Role mRole;
    private final Map<String, Token> mAnnotations = new HashMap<String, Token>();

    public ReplyUtterance(String inText, String inID, Speaker inSpeaker, Role inRole) {
        mText = inText;
        mID = inID;
        mSpeaker = inSpeaker;
        mRole = inRole;
    }

    @Override
    public String getText() {
        return mText;
    }

    public String getID() {
        return mID;
    }

    @Override
    public Speaker getSpeaker() {
        return mSpeaker;
    }

    @Override
    public void setSpeaker(Speaker inSpeaker) {
        mSpeaker = inSpeaker;
    }

    public Role getRole() {
        return mRole;
    }

    @Override
    public boolean hasAnnotations() {
        return !mAnnotations.isEmpty();
    }

    @Override
    public Map<String, Token> getAnnotations() {
        // Returns the map field itself, so changes made through the result change this utterance.
        return mAnnotations;
    }

    /**
     * A null token is ignored. A second token of the same category replaces the first, since both
     * share the category's ID as key.
     */
    public void addAnnotation(Token inToken) {
        if (inToken != null) {
            mAnnotations.put(inToken.getCategory().getID(), inToken);
        }
    }

    @Override
    public String toString() {
        // Prints the role followed by the collection of annotation tokens, for example ANSWER and
        // then a bracketed list.
        return getRole() + " " + getAnnotations().values();
    }
}
