/*
 * Drives the character editor end to end on copies of a sample character: opening, chatting,
 * adding a speaker, annotating an answer, saving and reading the file back, then recording,
 * offering and logging a chat. The first openSample call creates and runs the application and
 * later ones open files through it, so both tests share one. Every change to Swing components runs
 * through invokeAndWait on the event thread, and the tests read results after it returns.
 */
package edu.bellalia.ict.npc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.af.model.ManagedObjectContext;

import edu.bellalia.ict.npc.editor.dialog.blackwell.BlackwellPerson;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorApplicationTest {

    /**
     * Set by the first openSample call and reused by every later one.
     */
    private static EditorApplication sApplication;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A copy of the sample of the name given, opened in the one application a JVM may hold.
     */
    private EditorDocument openSample(String inName) throws Exception {
        // Each test copies the sample under its own name in the temporary folder, so saving and
        // logging touch only that copy.
        File file = mFolder.newFile(inName);
        try (InputStream in = getClass().getResourceAsStream("/sample-character.plist")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (sApplication == null) {
            sApplication = new EditorApplication(new String[] { file.getPath() });
            sApplication.run();
        } else {
            SwingUtilities.invokeAndWait(() -> sApplication.handleOpenFile(file.getPath()));
        }
        URL url = file.toURI().toURL();
        // The one-element array carries the document found on the event thread out of the lambda.
        EditorDocument[] document = new EditorDocument[1];
        SwingUtilities.invokeAndWait(() -> document[0] = (EditorDocument) sApplication.documentWithURL(url));
        return document[0];
    }

    /**
     * The sample opens with the first dialog manager (Blackwell), whose categories join the
     * model's once; the chat answers; a speaker added in the window is saved with the manager's
     * settings, and an annotation set in the answers table is saved.
     */
    @Test
    public void opensTheSampleAnswersInTheChatAndSavesASpeakerAndAnAnnotation() throws Exception {
        // Held in an array so the event-thread lambdas can use it.
        EditorDocument[] document = { openSample("ada.plist") };
        SwingUtilities.invokeAndWait(() -> {
            document[0].mQuestion.setText("how much is a ticket please");
            // Sends the typed question as the field's action, the way the chat receives it.
            document[0].mQuestion.postActionEvent();
            document[0].mSpeakers.add();
            ((BlackwellPerson) document[0].mSpeakers.getContent().get(3)).setContentRecencyLimit(7);
            JTable answers = document[0].mAnswersTable;
            EditorCategory offtopic = document[0].getModel().getCategoryWithID("offtopic");
            // Puts the prompt token into the Off-topic column of answer row 0.
            answers.setValueAt(offtopic.tokenWithID("prompt"), 0, answers.getColumnModel().getColumnIndex("Off-topic"));
        });
        List<String> categories = new ArrayList<String>();
        for (EditorCategory c : document[0].getModel().getCategories()) {
            categories.add(c.getID());
        }
        // Each category appears once, in this order.
        assertEquals(List.of("train_test", "offtopic", "people"), categories);
        assertEquals("> how much is a ticket please\nTickets cost ten dollars for adults and are free for children.\n",
                     document[0].mTranscript.getText());
        SwingUtilities.invokeAndWait(() -> {
            // The edits must have marked the document as edited before the save action writes its
            // file.
            assertTrue(document[0].isDocumentEdited());
            document[0].getSaveAction().actionPerformed(null);
        });

        // A fresh context and model read the saved file through the plist reader, apart from the
        // open document.
        EditorModel saved = new EditorModel(new ManagedObjectContext());
        try (InputStream in = new FileInputStream(document[0].getFile())) {
            new PlistModelFileType().getReader().readModel(in, saved);
        }
        // The recency limit set on the new speaker survived the save.
        assertEquals(7, ((BlackwellPerson) saved.getSpeakers().get(3)).getContentRecencyLimit());
        assertEquals("prompt", saved.getAnswers().getUtterances().get(0).getAnnotation(saved.getCategoryWithID("offtopic")).getID());
    }

    /**
     * With Record on, Send-best off and Log on, a question the sample does not hold joins its
     * questions with the chat's speaker; the ranked answers are offered, the one picked is the
     * reply, and both lines are logged beside the character.
     */
    @Test
    public void theChatRecordsOffersTheRankedAnswersAndLogs() throws Exception {
        EditorDocument document = openSample("zoo.plist");
        EditorModel model = document.getModel();
        // The count before the chat is the index the recorded question will take.
        int questions = model.getQuestions().getUtterances().size();
        SwingUtilities.invokeAndWait(() -> {
            model.setRecordingQuestions(true);
            model.setSendBestResponseAutomatically(false);
            model.setLoggingConversations(true);
            document.mQuestion.setText("how much is a ticket please");
            document.mQuestion.postActionEvent();
        });
        EditorUtterance recorded = model.getQuestions().getUtterances().get(questions);
        assertEquals("how much is a ticket please", recorded.getText());
        assertEquals(model.getDefaultSpeaker(), recorded.getSpeaker());
        // With send-best off the transcript holds only the question until an answer is picked.
        assertEquals("> how much is a ticket please\n", document.mTranscript.getText());
        String best = "Tickets cost ten dollars for adults and are free for children.";
        // The ranked list offers the best answer first.
        assertEquals(best, document.mRankedAnswers.getModel().getElementAt(0));
        // Picking the first offered answer makes it the reply.
        SwingUtilities.invokeAndWait(() -> document.mRankedAnswers.setSelectedIndex(0));
        assertEquals("> how much is a ticket please\n" + best + "\n", document.mTranscript.getText());
        // The log sits beside the character as zoo.log, one line per turn.
        List<String> log = Files.readAllLines(new File(mFolder.getRoot(), "zoo.log").toPath());
        assertEquals(2, log.size());
        // Each line ends with its text after a space; the question line keeps its > marker.
        assertTrue(log.get(0).endsWith(" > how much is a ticket please") && log.get(1).endsWith(" " + best));
    }
}
