package edu.bellalia.ict.npc.editor.dialog.blackwell;

import com.cyvevia.lucene.util.ScoredObject;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Chooses each reply by the opponent's limits (a plain Person gets a BlackwellPerson's defaults):
 * the best-ranked answer not among the last contentRecencyLimit replies; else an off-topic answer
 * at random, avoiding the last randomChoiceRecencyLimit replies while others are left; and once
 * more than offtopicInitiativeThreshold off-topic replies came in a row, a prompt after it.
 */
public class BlackwellDialogSession<M extends BlackwellDialogSessionManager> extends DialogSession<M> {

    private static final BlackwellPerson kDefaultLimits = new BlackwellPerson();
    private static final Random sRandom = new Random();

    /**
     * The replies said, the last first.
     */
    private final LinkedList<EditorUtterance> mHistory = new LinkedList<EditorUtterance>();
    private int mOfftopicCount;

    public BlackwellDialogSession(M inSessionManager, SearcherSession inSearcherSession, Person inOpponent) {
        super(inSessionManager, inSearcherSession, inOpponent);
    }

    private BlackwellPerson getLimits() {
        return getOpponent() instanceof BlackwellPerson ? (BlackwellPerson) getOpponent() : kDefaultLimits;
    }

    @Override
    public void handleMessage(Message.Text inMessage) throws IOException {
        BlackwellPerson limits = getLimits();
        List<EditorUtterance> replies = new ArrayList<EditorUtterance>();
        for (ScoredObject<EditorUtterance> s : rankAnswers(inMessage)) {
            if (!saidLately(s.getObject(), limits.getContentRecencyLimit())) {
                replies.add(s.getObject());
                break;
            }
        }
        if (!replies.isEmpty()) {
            mOfftopicCount = 0;
        } else {
            replies.add(choose(BlackwellDialogSessionManager.kOfftopicTokenID, limits.getRandomChoiceRecencyLimit()));
            if (++mOfftopicCount > limits.getOfftopicInitiativeThreshold()) {
                replies.add(choose(BlackwellDialogSessionManager.kPromptTokenID, limits.getRandomChoiceRecencyLimit()));
                mOfftopicCount = 0;
            }
            replies.removeAll(Collections.singleton(null));
        }

        for (EditorUtterance u : replies) {
            mHistory.addFirst(u);
        }
        while (mHistory.size() > Math.max(limits.getContentRecencyLimit(), limits.getRandomChoiceRecencyLimit())) {
            mHistory.removeLast();
        }
        reply(inMessage, replies.toArray(new EditorUtterance[0]));

        for (EditorUtterance u : replies) {
            Token person = u.getAnnotation(getSessionManager().getPeopleCategory());
            if (person != null) {
                tossToPersonOnAnswer(inMessage, person.getID());
            }
        }
    }

    private boolean saidLately(EditorUtterance inAnswer, int inRecencyLimit) {
        return mHistory.subList(0, Math.min(inRecencyLimit, mHistory.size())).contains(inAnswer);
    }

    /**
     * One of the character's answers annotated with the off-topic category's token, at random;
     * null when there is none.
     */
    private EditorUtterance choose(String inTokenID, int inRecencyLimit) {
        List<EditorUtterance> candidates = new ArrayList<EditorUtterance>();
        List<EditorUtterance> fresh = new ArrayList<EditorUtterance>();
        for (EditorUtterance a : getSearcherSession().getModel().getAnswers().getUtterances()) {
            Token t = a.getAnnotation(getSessionManager().getOfftopicCategory());
            if (t != null && t.getID().equals(inTokenID)) {
                candidates.add(a);
                if (!saidLately(a, inRecencyLimit)) {
                    fresh.add(a);
                }
            }
        }
        if (!fresh.isEmpty()) {
            candidates = fresh;
        }
        return candidates.isEmpty() ? null : candidates.get(sRandom.nextInt(candidates.size()));
    }

    /**
     * Hands the turn on to the named person after an answer annotated with them. The plain manager
     * keeps the turn.
     */
    protected void tossToPersonOnAnswer(Message inMessage, String inPersonName) throws IOException {
    }
}
