/*
 * Drives dialog sessions built from the sample character and records every reply message, to check
 * which answer each question gets. open registers a reply listener on the manager and makes a
 * session over a new SearcherSession. ask clears the recorded replies, sends a text message, and
 * returns the ID of the first utterance in the first reply. Nothing removes a listener, so each
 * open call adds one more to the manager it is given.
 */
package edu.bellalia.ict.npc.editor.dialog.blackwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.io.PlistModelFileTypeTest;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BlackwellDialogSessionTest {

    /**
     * Shared by the listeners and ask. Each reply is cast to Message.Utterances, so a reply of any
     * other type fails inside the listener.
     */
    private final List<Message.Utterances> mReplies = new ArrayList<Message.Utterances>();

    private DialogSession open(DialogSessionManager inManager, EditorModel inModel) {
        inManager.addReplyListener((s, m) -> mReplies.add((Message.Utterances) m));
        return inManager.makeDialogManager(new SearcherSession(inModel), null);
    }

    /**
     * The ID of the answer the session replies to the text with first.
     */
    private String ask(DialogSession inSession, String inText) throws Exception {
        // Clearing first makes index 0 the reply to this question rather than to an earlier one.
        mReplies.clear();
        Message.Text question = new Message.Text(inText);
        inSession.handleMessage(question);
        // Checked by identity: the reply must point back to this very question object.
        assertSame(question, mReplies.get(0).getInReplyTo());
        return ((EditorUtterance) mReplies.get(0).getUtterances().get(0)).getID();
    }

    @Test
    public void answersOffTopicAndRepeatsNoAnswerLately() throws Exception {
        DialogSession session = open(new BlackwellDialogSessionManager(), PlistModelFileTypeTest.readSample());
        assertEquals("tickets", ask(session, "how much is a ticket please"));
        // The same text asked again straight away must not get tickets a second time.
        assertNotEquals("tickets", ask(session, "how much is a ticket please"));
        // An unrelated question gets the answer with ID offtopic.
        assertEquals("offtopic", ask(session, "who won the football game yesterday"));
    }

    @Test
    public void starTossesToTheNamedPersonOnAnAnswer() throws Exception {
        // The model has its own people category, as one saved with this manager and read again.
        EditorModel model = PlistModelFileTypeTest.readSample();
        EditorCategory people = new EditorCategory();
        people.setID(BlackwellDialogSessionManager.kPeopleCategoryID);
        model.getCategories().add(people);
        Token visitor = new Token("visitor", "Visitor", people);
        people.getTokens().add(visitor);
        // Answer 2 is the tickets answer that the ticket question gets, so the toss that follows
        // it should name this visitor token.
        model.getAnswers().getUtterances().get(2).addAnnotation(visitor);
        StarDialogManagerProvider.StarDialogManager manager = new StarDialogManagerProvider.StarDialogManager();
        model.setDialogManager(manager);

        assertEquals("tickets", ask(open(manager, model), "how much is a ticket please"));
        // Reply 0 is the answer itself and reply 1 is the toss that follows it. The toss's first
        // utterance carries the visitor token under the people key.
        Utterance toss = mReplies.get(1).getUtterances().get(0);
        assertSame(visitor, toss.getAnnotations().get("people"));
    }
}
