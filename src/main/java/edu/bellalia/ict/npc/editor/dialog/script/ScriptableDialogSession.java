package edu.bellalia.ict.npc.editor.dialog.script;

import com.cyvevia.af.Application;

import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptEngine;

/**
 * Runs the manager's script in an executor. The script sees the executor as "executor" and this
 * session as "session"; it adds triggers and behaviors when it is compiled. Each message is
 * posted to the executor as an event "message" with the message under "$message$", so a trigger
 * can start the behaviors that answer it in its context.
 */
public class ScriptableDialogSession extends DialogSession<ScriptableDialogManager> {

    private final AbstractExecutor mExecutor = new AbstractExecutor(null, null, new Context(null, this));
    private Exception mScriptException;
    private long mLastCompilationTime;

    public ScriptableDialogSession(ScriptableDialogManager inSessionManager, SearcherSession inSearcherSession,
                                   Person inOpponent) {
        super(inSessionManager, inSearcherSession, inOpponent);
    }

    public AbstractExecutor getExecutor() {
        return mExecutor;
    }

    /**
     * Runs the script afresh in the manager's language, and tells the manager its exception (null
     * when it compiled) and the time.
     */
    public void compile() {
        ScriptableDialogManager manager = getSessionManager();
        getExecutor().reset();
        try (Reader script = manager.isUseScriptFile()
                             ? new InputStreamReader(getScriptURI().toURL().openStream(), StandardCharsets.UTF_8)
                             : new StringReader(manager.getScriptText())) {
            ScriptEngine engine = manager.getScriptEngineFactory().getScriptEngine();
            engine.put("executor", getExecutor());
            engine.put("session", this);
            engine.eval(script);
            getExecutor().runBehaviors();
            mScriptException = null;
        } catch (Exception ex) {
            mScriptException = ex;
        }
        mLastCompilationTime = System.currentTimeMillis();
        manager.setScriptException(getScriptException());
        manager.setLastCompilationTime(getLastCompilationTime());
    }

    /**
     * The script file's location, resolved against the root the manager names. The file field
     * makes a typed name absolute against the working folder, so a location there is taken
     * relative to the root.
     */
    public URI getScriptURI() {
        URI location = getSessionManager().getScriptFileLocation();
        URI root = null;
        if (getSessionManager().getScriptFileNameRoot() == ScriptableDialogManager.kScriptFileNameRootExecutable) {
            root = Application.sharedInstance().getExecutableURI();
        } else if (getSessionManager().getScriptFileNameRoot() == ScriptableDialogManager.kScriptFileNameRootModel) {
            root = getSearcherSession().getModel().getURI();
        }
        return root == null ? location : root.resolve(new File("").getAbsoluteFile().toURI().relativize(location));
    }

    public Exception getScriptException() {
        return mScriptException;
    }

    public long getLastCompilationTime() {
        return mLastCompilationTime;
    }

    /**
     * A session not compiled since the manager's last compilation compiles first.
     */
    @Override
    public void handleMessage(Message.Text inMessage) {
        if (getLastCompilationTime() == 0 || getLastCompilationTime() < getSessionManager().getLastCompilationTime()) {
            compile();
        }
        getExecutor().postEvent(new Event("event", "message", "$message$", inMessage));
    }
}
