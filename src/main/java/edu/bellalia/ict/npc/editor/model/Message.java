package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.Utterance;

import java.util.Arrays;
import java.util.List;

/**
 * What passes in a conversation with the character: the user's text, and the utterances a dialog
 * session replies with.
 */
public abstract class Message {

    /**
     * The user's text.
     */
    public static class Text extends Message {
        private final String mText;

        public Text(String inText) {
            mText = inText;
        }

        public String getText() {
            return mText;
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /**
     * The utterances a session says in reply to a message.
     */
    public static class Utterances extends Message {
        private final Message mInReplyTo;
        private final List<Utterance> mUtterances;

        public Utterances(Message inInReplyTo, Utterance... inUtterances) {
            mInReplyTo = inInReplyTo;
            mUtterances = Arrays.asList(inUtterances);
        }

        public Message getInReplyTo() {
            return mInReplyTo;
        }

        public List<Utterance> getUtterances() {
            return mUtterances;
        }

        @Override
        public String toString() {
            return getUtterances().toString();
        }
    }
}
