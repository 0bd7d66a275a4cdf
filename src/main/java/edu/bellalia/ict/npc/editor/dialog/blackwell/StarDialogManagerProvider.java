/*
 * Builds a dialog manager whose sessions answer by naming a person. When a Blackwell session sends
 * an answer to a named person, the reply is an ANSWER utterance annotated with that person's token
 * from the manager's people category. The reply is then fired back through the manager as a reply
 * to the original message. The provider hands the manager class to its superclass, and the manager
 * creates the sessions.
 */
package edu.bellalia.ict.npc.editor.dialog.blackwell;

import com.cyvevia.util.Misc;

import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.ReplyUtterance;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.IOException;

public class StarDialogManagerProvider extends DialogManagerProvider {

    public static class StarDialogManager
                    extends
                    BlackwellDialogSessionManager {

        @Override
        public DialogSession makeDialogManager(SearcherSession inSession, Person inOpponent) {
            // Each call makes a new session tied to this manager, so all its sessions share the
            // manager's people category and reply channel.
            return new StarDialogSession(this, inSession, inOpponent);
        }
    }

    public static class StarDialogSession
                    extends
                    BlackwellDialogSession<StarDialogManager> {


        public StarDialogSession(
                        StarDialogManager inSessionManager,
                        SearcherSession inSearcherSession,
                        Person inOpponent) {
            super(inSessionManager, inSearcherSession, inOpponent);
        }

        @Override
        protected void tossToPersonOnAnswer(Message inMessage, String inPersonName) throws IOException {

            ReplyUtterance utterance =
                            new ReplyUtterance(null, Misc.uniqueID(), null,
                                            ReplyUtterance.Role.ANSWER);
            utterance.addAnnotation(getSessionManager().getPeopleCategory()
                            .tokenWithID(inPersonName));

            getSessionManager().fireReplyMessage(this,
                            new Message.Utterances(inMessage, utterance));
        }
    }

    public StarDialogManagerProvider() {
        super(StarDialogManager.class);
    }
}
