/*
 * Tests script-driven dialog sessions and the behavior executor they run on. The first test
 * compiles broken inline script text and checks that the error is kept on the manager. It then
 * points the manager at a script file found next to the model's URI, and checks that the compiled
 * script answers two messages. The second test builds behaviors by hand on an AbstractExecutor,
 * with a trigger that reacts to posted events, and checks how a shared lock orders their runs.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import edu.bellalia.ict.npc.editor.io.PlistModelFileTypeTest;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptableDialogSessionTest {

    /**
     * On a message, a behavior replies with the best answer, or the off-topic one when there is
     * none.
     */
    private static final String kScript =
        "var Answer = Java.extend(Java.type('edu.bellalia.ict.npc.editor.dialog.script.Behavior'), {\n"
        + "  run: function() {\n"
        + "    var c = executor.getContext(), s = c.getDialogSession(), ranked = s.rankAnswers(c.getOriginalMessage());\n"
        + "    var answers = s.getSearcherSession().getModel().getAnswers().getUtterances();\n"
        + "    s.reply(c.getOriginalMessage(), ranked.isEmpty() ? answers.get(answers.size() - 1) : ranked.get(0).getObject());\n"
        + "  }\n"
        + "});\n"
        + "executor.addTrigger(function(e) {\n"
        + "  if (e.get('event') == 'message') executor.peekBehavior().addChild(new Answer('answer', executor.peekBehavior(), null));\n"
        + "  return false;\n"
        + "});\n";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aBadScriptShowsItsExceptionAGoodOneAnswers() throws Exception {
        EditorModel model = PlistModelFileTypeTest.readSample();
        ScriptableDialogManager manager = new ScriptableDialogManager();
        List<String> replies = new ArrayList<String>();
        // Records the ID of the first utterance of each reply, so replies lists the answers in
        // message order.
        manager.addReplyListener((s, m) -> replies.add(((EditorUtterance) ((Message.Utterances) m).getUtterances().get(0)).getID()));
        ScriptableDialogSession session = (ScriptableDialogSession) manager.makeDialogManager(new SearcherSession(model), null);

        manager.setScriptText("executor.addTrigger(");
        // compile does not throw on the broken text; the failure is kept on the manager, as the
        // next assertion checks.
        session.compile();
        assertNotNull(manager.getScriptException());

        File script = mFolder.newFile("answer.js");
        Files.write(script.toPath(), kScript.getBytes("UTF-8"));
        // The model's URI places it in the temporary folder, so with the model file-name root the
        // relative location answer.js finds the script written there. The plist file itself is
        // never created.
        model.setURI(new File(mFolder.getRoot(), "ada.plist").toURI());
        manager.setUseScriptFile(true);
        manager.setScriptFileNameRoot(ScriptableDialogManager.kScriptFileNameRootModel);
        manager.setScriptFileLocation(new URI("answer.js"));
        session.compile();
        // A null exception after the second compile shows that a successful compile clears the
        // earlier failure.
        assertNull(manager.getScriptException());

        session.handleMessage(new Message.Text("how much is a ticket please"));
        // Ranking finds nothing for this text, so the script falls back to the last answer,
        // offtopic.
        session.handleMessage(new Message.Text("who won the football game yesterday"));
        assertEquals(List.of("tickets", "offtopic"), replies);
    }

    /**
     * A behavior whose lock is held is run once the holder is done.
     */
    @Test
    public void aLockedBehaviorWaitsUntilTheLockHolderIsDone() {
        final List<String> log = new ArrayList<String>();
        // peekBehavior on a fresh executor gives its root, which is a ComplexBehavior that accepts
        // children.
        final AbstractExecutor executor = new AbstractExecutor(null, null, null);
        ComplexBehavior root = (ComplexBehavior) executor.peekBehavior();
        // waiting is never added to root, so the only thing that runs it is the trigger below.
        final Behavior waiting = new Behavior("waiting", executor, null) {
            public void run() {
                log.add("waiting");
            }
        };
        Behavior holder = new Behavior("holder", root, null) {
            public void run() {
                log.add("holder");
                // Posting mid-run fires the trigger while holder still holds lock L.
                postEvent(new Event("event", "ping"));
                log.add("holder done");
            }
        };
        waiting.setLock("L");
        holder.setLock("L");
        root.addChild(holder);
        executor.addTrigger(e -> {
            if ("ping".equals(e.get("event"))) {
                waiting.runSafely();
            }
            return false;
        });
        // Trace: holder logs and posts ping, the trigger asks waiting to run while L is still
        // held, holder logs done, and only then does waiting run.
        executor.runBehaviors();
        assertEquals(List.of("holder", "holder done", "waiting"), log);
    }
}
