package edu.bellalia.ict.npc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.af.model.ManagedObjectContext;

import edu.bellalia.ict.npc.editor.dialog.blackwell.BlackwellPerson;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The sample opens with the first dialog manager (Blackwell), whose categories join the
     * model's once; the chat answers; a speaker added in the window is saved with the manager's
     * settings, and an annotation set in the answers table is saved.
     */
    @Test
    public void opensTheSampleAnswersInTheChatAndSavesASpeakerAndAnAnnotation() throws Exception {
        File file = mFolder.newFile("ada.plist");
        try (InputStream in = getClass().getResourceAsStream("/sample-character.plist")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        EditorApplication app = new EditorApplication(new String[] { file.getPath() });
        app.run();
        EditorDocument[] document = new EditorDocument[1];
        SwingUtilities.invokeAndWait(() -> {
            document[0] = (EditorDocument) app.getDocuments()[0];
            document[0].mQuestion.setText("how much is a ticket please");
            document[0].mQuestion.postActionEvent();
            document[0].mSpeakers.add();
            ((BlackwellPerson) document[0].mSpeakers.getContent().get(3)).setContentRecencyLimit(7);
            JTable answers = document[0].mAnswersTable;
            EditorCategory offtopic = document[0].getModel().getCategoryWithID("offtopic");
            answers.setValueAt(offtopic.tokenWithID("prompt"), 0, answers.getColumnModel().getColumnIndex("Off-topic"));
        });
        List<String> categories = new ArrayList<String>();
        for (EditorCategory c : document[0].getModel().getCategories()) {
            categories.add(c.getID());
        }
        assertEquals(List.of("train_test", "offtopic", "people"), categories);
        assertEquals("> how much is a ticket please\nTickets cost ten dollars for adults and are free for children.\n",
                     document[0].mTranscript.getText());
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(document[0].isDocumentEdited());
            document[0].getSaveAction().actionPerformed(null);
        });

        EditorModel saved = new EditorModel(new ManagedObjectContext());
        try (InputStream in = new FileInputStream(file)) {
            new PlistModelFileType().getReader().readModel(in, saved);
        }
        assertEquals(7, ((BlackwellPerson) saved.getSpeakers().get(3)).getContentRecencyLimit());
        assertEquals("prompt", saved.getAnswers().getUtterances().get(0).getAnnotation(saved.getCategoryWithID("offtopic")).getID());
    }
}
