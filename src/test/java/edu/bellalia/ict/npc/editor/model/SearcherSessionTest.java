/*
 * Trains a searcher session on the sample character with link-estimate updating on, then checks
 * the test score, the estimates and the ranking of answers. train runs before test and
 * rankAnswers.
 */
package edu.bellalia.ict.npc.editor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.lucene.util.ScoredFloat;

import edu.bellalia.ict.npc.editor.io.PlistModelFileTypeTest;

import org.junit.Test;

public class SearcherSessionTest {

    @Test
    public void trainsTestsAndRanksTheSampleCharactersAnswers() throws Exception {
        EditorModel model = PlistModelFileTypeTest.readSample();
        // With updating on, train and test leave a finite estimate for every question and answer
        // pair, as the loop below checks.
        model.setUpdatingLinkEstimates(true);
        SearcherSession session = new SearcherSession(model);
        session.train();

        ScoredFloat figure = session.test();
        assertTrue(figure.getValue() > 0 && figure.getValue() <= 1);
        for (EditorUtterance q : model.getQuestions().getUtterances()) {
            for (EditorUtterance a : model.getAnswers().getUtterances()) {
                assertTrue(Float.isFinite(model.getLinkValueEstimation(q, a)));
            }
        }

        assertEquals("tickets", session.rankAnswers("how much is a ticket please").get(0).getObject().getID());
        // The off-topic question gets an empty ranking, not a low-scored one.
        assertTrue(session.rankAnswers("who won the football game yesterday").isEmpty());
    }
}
