package edu.bellalia.ict.npc.editor.dialog;

import com.cyvevia.util.model.PropertyChangeBroadcasterAdapter;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * A dialog manager of the character: it answers in conversations. The model adds the annotation
 * categories the manager works with to its own. Each conversation is a DialogSession made by
 * makeDialogManager; the sessions' replies go to the manager's reply listeners.
 */
public abstract class DialogSessionManager extends PropertyChangeBroadcasterAdapter {

    /**
     * Receives the messages the manager's sessions reply with.
     */
    public interface ReplyListener {
        void replyMessage(DialogSession inSession, Message inMessage) throws IOException;
    }

    private final List<ReplyListener> mReplyListeners = new CopyOnWriteArrayList<ReplyListener>();

    public abstract List<EditorCategory> getCategories();

    /**
     * A new conversation of the character with the opponent, ranking answers through the
     * searcher session.
     */
    public abstract DialogSession makeDialogManager(SearcherSession inSession, Person inOpponent);

    /**
     * The class of the people the manager keeps its per-person settings in.
     */
    public Class<? extends Person> getPersonClass() {
        return Person.class;
    }

    /**
     * An editor tab for the settings of the selected people, or null when the manager has none.
     */
    public DialogPersonEditor makePersonEditor() {
        return null;
    }

    /**
     * An editor panel for the manager's own settings, or null when the manager has none.
     */
    public JComponent makeEditor() {
        return null;
    }

    public void addReplyListener(ReplyListener inListener) {
        mReplyListeners.add(inListener);
    }

    public void removeReplyListener(ReplyListener inListener) {
        mReplyListeners.remove(inListener);
    }

    public void fireReplyMessage(DialogSession inSession, Message inMessage) throws IOException {
        for (ReplyListener l : mReplyListeners) {
            l.replyMessage(inSession, inMessage);
        }
    }
}
