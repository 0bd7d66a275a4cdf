/*
 * Reads the sample character from a classpath plist and checks its contents. It also checks that
 * writing the model back gives exactly the same bytes, and that the model survives the framework's
 * context encoder and decoder. readSample is the fixture other tests share; write serializes a
 * model with the same file type into a byte array.
 */
package edu.bellalia.ict.npc.editor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.cyvevia.af.model.ContextDecoder;
import com.cyvevia.af.model.ContextEncoder;
import com.cyvevia.af.model.ManagedObjectContext;

import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.EvaluationFrameworkProvider;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;

public class PlistModelFileTypeTest {

    /**
     * One file type serves both reading and writing. Its reader fills a model it is given rather
     * than making one.
     */
    private static final PlistModelFileType kFileType = new PlistModelFileType();

    /**
     * The sample character: 6 answers (the last one off-topic: no links, annotated offtopic), 20
     * questions linked to them, 3 speakers, the train_test and offtopic categories.
     */
    public static EditorModel readSample() throws IOException {
        EditorModel model = new EditorModel(new ManagedObjectContext());
        // The leading slash looks the resource up from the classpath root rather than from this
        // class's package.
        try (InputStream in = PlistModelFileTypeTest.class.getResourceAsStream("/sample-character.plist")) {
            kFileType.getReader().readModel(in, model);
        }
        return model;
    }

    private static byte[] write(EditorModel inModel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        kFileType.getWriter().writeModel(out, inModel);
        return out.toByteArray();
    }

    @Test
    public void readsAndWritesTheSampleCharacter() throws IOException {
        EditorModel model = readSample();
        assertEquals(6, model.getAnswers().getUtterances().size());
        assertEquals(20, model.getQuestions().getUtterances().size());
        assertEquals(20, model.getLinkMap().size());
        EditorUtterance tickets = model.getAnswers().getUtterances().get(2);
        assertEquals("ada", ((Person) tickets.getSpeaker()).getParent().getID());
        // Question 3 is a test question: its train_test annotation is the model's test token
        // itself.
        assertSame(model.getTestQuestionToken(),
                   model.getQuestions().getUtterances().get(3).getAnnotation(model.getCategoryWithID("train_test")));

        byte[] original;
        try (InputStream in = PlistModelFileTypeTest.class.getResourceAsStream("/sample-character.plist")) {
            original = in.readAllBytes();
        }
        // Byte-for-byte equality means the writer reproduces the file exactly, including element
        // order and whitespace.
        assertArrayEquals(original, write(model));
    }

    /**
     * The framework's encoder keeps no ManagedMap entries, so the utterances (whose annotations
     * are one) leave the model and its context first.
     */
    @Test
    public void theModelThroughTheContextEncoderAndDecoder() throws IOException {
        EditorModel model = readSample();
        model.setEvaluationFrameworkProvider(new EvaluationFrameworkProvider.MAP());
        for (EditorUtteranceList list : new EditorUtteranceList[] {model.getAnswers(), model.getQuestions()}) {
            // The loop iterates over a copy because it removes utterances from the list itself.
            for (EditorUtterance u : new ArrayList<>(list.getUtterances())) {
                list.getUtterances().remove(u);
                // Each utterance is deleted from the context as well as the list, so the encoder
                // does not meet its annotations.
                model.getManagedObjectContext().deleteObject(u);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContextEncoder.writeManagedObjectContext(out, model.getManagedObjectContext());
        ManagedObjectContext context = new ManagedObjectContext();
        ContextDecoder.readManagedObjectContext(new ByteArrayInputStream(out.toByteArray()), context);
        EditorModel decoded = null;
        // The model is found by type among all decoded objects. If none is found, decoded stays
        // null and the write below fails.
        for (Object o : context.getAllObjects()) {
            if (o instanceof EditorModel) {
                decoded = (EditorModel) o;
            }
        }
        // Comparing the plist output of both models checks the round trip without relying on model
        // equality.
        assertArrayEquals(write(model), write(decoded));

        EditorUtterance question = new EditorUtterance();
        decoded.getQuestions().getUtterances().add(question);
        decoded.getAnswers().getUtterances().add(new EditorUtterance());
        // The estimation array length follows the answer count: all answers were removed and one
        // was added back, giving 1.
        assertEquals(1, question.getEstimations().length);
    }
}
