/*
 * Exercises EditorModel directly. It covers a new model's defaults, and how the answer and
 * question lists keep links, indices and estimation arrays in step. It also covers how categories
 * turn annotations into tokenized text, and how speakers are matched. Every test gets a fresh
 * context and model. add inserts each utterance into the context before putting it in a list.
 */
package edu.bellalia.ict.npc.editor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvevia.af.model.ManagedObjectContext;
import com.cyvevia.lucene.evaluation.EvaluationFramework;

import edu.bellalia.ict.dialog.model.Token;

import java.util.Arrays;

import org.junit.Test;

public class EditorModelTest {

    private final ManagedObjectContext mContext = new ManagedObjectContext();
    private final EditorModel mModel = new EditorModel(mContext);

    private EditorUtterance add(EditorUtteranceList inList, String inText) {
        EditorUtterance u = new EditorUtterance(inText, inText, null, null);
        mContext.insertObject(u);
        inList.getUtterances().add(u);
        return u;
    }

    private Person person(String inName) {
        Person p = new Person();
        p.setName(inName);
        return p;
    }

    @Test
    public void newModel() {
        assertEquals(3, mModel.getVersion());
        assertEquals("person.anybody", mModel.getDefaultSpeaker().getID());
        assertTrue(mModel.getAnswers().getUtterances().isEmpty() && mModel.getQuestions().getUtterances().isEmpty());
        assertTrue(mModel.getSpeakers().isEmpty() && mModel.getCategories().isEmpty());
        assertTrue(mModel.getEvaluationFramework() instanceof EvaluationFramework.FScoreEvaluationFramework);
        assertNull(mModel.getTestQuestionToken());
    }

    @Test
    public void answersQuestionsLinksAndEstimates() {
        EditorUtterance a1 = add(mModel.getAnswers(), "a1");
        EditorUtterance a2 = add(mModel.getAnswers(), "a2");
        EditorUtterance q1 = add(mModel.getQuestions(), "q1");
        EditorUtterance q2 = add(mModel.getQuestions(), "q2");
        EditorUtterance a3 = add(mModel.getAnswers(), "a3");
        // q1 was added when there was one answer, yet it holds 3 estimations after a3. Its array
        // grows with the answer list.
        assertEquals(3, q1.getEstimations().length);
        // Indices count from 1 within their own list: a3 is the third answer. Later, once a1 is
        // removed, a2 moves from 2 to 1.
        assertEquals(3, a3.getIndex());

        mModel.setLinkValue(q1, a1, 6);
        mModel.setLinkValue(q1, a2, 3);
        mModel.setLinkValue(q2, a3, 8);
        assertEquals(2, mModel.getLinkMap().size());
        assertEquals(8, mModel.getLinkValue(q2, a3));
        // A pair that was never linked reads 0.
        assertEquals(0, mModel.getLinkValue(q2, a1));

        // Sets question 0's (q1's) estimations to 1, 2 and 3 for a1, a2 and a3. Removing a1 drops
        // its column, so q1 to a2 reads 2. q2's array shrinks to two slots, both negative infinity
        // because they were never set.
        mModel.setQuestionLinkValueEstimations(0, new float[] {1, 2, 3}, null);
        mModel.getAnswers().getUtterances().remove(a1);
        // q1's link to the removed a1 is gone, leaving only the link to a2.
        assertEquals(Arrays.asList(new Link(q1, a2, (byte) 0)), q1.getLinks());
        assertEquals(1, a2.getIndex());
        assertEquals(2, mModel.getLinkValueEstimation(q1, a2), 0);
        assertArrayEquals(new float[] {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY}, q2.getEstimations(), 0);

        // Removing a question also removes its links from the answers' side and from the link map.
        mModel.getQuestions().getUtterances().remove(q2);
        assertTrue(a3.getLinks().isEmpty());
        assertTrue(mModel.getLinkMap().isEmpty());
        EditorUtterance q3 = new EditorUtterance();
        // Replacing q1 through set drops its links from a2. The new question gets an array sized
        // to the two remaining answers.
        mModel.getQuestions().getUtterances().set(0, q3);
        assertTrue(a2.getLinks().isEmpty());
        assertEquals(2, q3.getEstimations().length);
    }

    @Test
    public void categoriesAndAnnotations() {
        EditorUtterance q = add(mModel.getQuestions(), "Hello");
        EditorCategory mood = new EditorCategory();
        mood.setID("mood");
        mood.setQuestionCategory(true);
        Token calm = new Token("calm", "Calm", mood);
        mood.getTokens().add(calm);
        mModel.getCategories().add(mood);
        q.addAnnotation(calm);

        // With mood a classifier category, the annotation is appended to the tokenized text as
        // npc_, the category ID, _ and the token ID: npc_mood_calm.
        mood.setClassifierCategory(true);
        assertEquals("Hello npc_mood_calm", q.getTokenizedText());
        // Removing the token from its category also takes it off the utterance, and out of the
        // tokenized text.
        mood.getTokens().remove(calm);
        assertFalse(q.hasAnnotations());
        assertEquals("Hello", q.getTokenizedText());

        EditorCategory trainTest = new EditorCategory();
        trainTest.setID("train_test");
        trainTest.getTokens().add(new Token("test", "Test", trainTest));
        mModel.getCategories().add(trainTest);
        // The test token comes from the category with ID train_test. A category added after the
        // model was made is picked up, and newModel shows null before one exists.
        assertSame(trainTest.getTokens().get(0), mModel.getTestQuestionToken());
    }

    @Test
    public void clearingAnUtterancesAnnotations() {
        EditorUtterance q = add(mModel.getQuestions(), "Hello");
        for (String id : new String[] {"mood", "topic"}) {
            EditorCategory c = new EditorCategory();
            c.setID(id);
            q.addAnnotation(new Token(id + "1", id, c));
        }
        // The categories are never added to the model, yet clearing the annotation map still
        // leaves the utterance with none.
        q.getAnnotations().clear();
        assertFalse(q.hasAnnotations());
    }

    @Test
    public void speakers() {
        Person bob = person("Bob");
        assertSame(bob, mModel.addSpeaker(bob));
        // Names match regardless of case, so BOB returns the existing Bob. Adding the default
        // speaker returns it without storing it, so the count stays 1.
        assertSame(bob, mModel.addSpeaker(person("BOB")));
        assertSame(mModel.getDefaultSpeaker(), mModel.addSpeaker(mModel.getDefaultSpeaker()));
        assertEquals(1, mModel.getSpeakers().size());

        Person eve = person("Eve");
        // A remote speaker also matches local speakers regardless of case: bob returns the local
        // Bob and is not added to the remote list.
        assertSame(eve, mModel.addRemoteSpeaker(eve));
        assertSame(eve, mModel.addRemoteSpeaker(person("eve")));
        assertSame(bob, mModel.addRemoteSpeaker(person("bob")));
        assertEquals(Arrays.asList(eve), mModel.getRemoteSpeakers());
    }
}
