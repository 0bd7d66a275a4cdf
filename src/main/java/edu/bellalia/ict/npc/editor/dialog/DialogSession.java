package edu.bellalia.ict.npc.editor.dialog;

import com.cyvevia.lucene.retrieval.ParseException;
import com.cyvevia.lucene.util.ScoredObject;
import com.cyvevia.util.Misc;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.IOException;
import java.util.List;

/**
 * One conversation of the character with an opponent: it takes the user's messages and replies
 * through its manager's reply listeners.
 */
public abstract class DialogSession<M extends DialogSessionManager> {

    private final M mSessionManager;
    private final SearcherSession mSearcherSession;
    private final Person mOpponent;

    public DialogSession(M inSessionManager, SearcherSession inSearcherSession, Person inOpponent) {
        mSessionManager = inSessionManager;
        mSearcherSession = inSearcherSession;
        mOpponent = inOpponent;
    }

    public M getSessionManager() {
        return mSessionManager;
    }

    public SearcherSession getSearcherSession() {
        return mSearcherSession;
    }

    public Person getOpponent() {
        return mOpponent;
    }

    /**
     * Answers the user's text.
     */
    public abstract void handleMessage(Message.Text inMessage) throws IOException;

    /**
     * The character's answers to the text, best first; none when it is off-topic.
     */
    public List<ScoredObject<EditorUtterance>> rankAnswers(Message.Text inMessage) throws IOException {
        try {
            return getSearcherSession().rankAnswers(inMessage.getText());
        } catch (ParseException ex) {
            throw Misc.makeIOException(ex);
        }
    }

    public void reply(Message inInReplyTo, Utterance... inUtterances) throws IOException {
        getSessionManager().fireReplyMessage(this, new Message.Utterances(inInReplyTo, inUtterances));
    }
}
