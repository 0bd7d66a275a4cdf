/*
 * Holds the settings a scripted dialog manager answers by, and broadcasts each change as a
 * property change under its kProperty name, so an editor panel can follow them. makeDialogManager
 * builds a ScriptableDialogSession for each conversation and records it as the chat session,
 * replacing any earlier one. All instances share one lazily made ScriptEngineManager, which also
 * supplies the default engine factory when a manager is built. The manager adds no annotation
 * categories to the model.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.swing.JComponent;

/**
 * Answers by a script, given as text or as a file, in a JSR-223 language (JavaScript by default).
 * A relative script file location is resolved against the root scriptFileNameRoot names: none,
 * the executable's folder or the model file. The last session made is the chat's, which the
 * editor compiles.
 */
public class ScriptableDialogManager extends DialogSessionManager {

    /**
     * Names the setters below pass to firePropertyChange; a listener tells the changed property
     * apart by them.
     */
    public static final String kPropertyScriptText = "scriptText";
    public static final String kPropertyScriptEngineFactory = "scriptEngineFactory";
    public static final String kPropertyScriptFileLocation = "scriptFileLocation";
    public static final String kPropertyUseScriptFile = "useScriptFile";
    public static final String kPropertyScriptFileNameRoot = "scriptFileNameRoot";
    public static final String kPropertyScriptException = "scriptException";
    public static final String kPropertyChatDialogSession = "chatDialogSession";
    public static final String kPropertyLastCompilationTime = "lastCompilationTime";

    /**
     * Values of scriptFileNameRoot; a new manager starts at 0, the absolute root, until
     * setScriptFileNameRoot picks another.
     */
    public static final int kScriptFileNameRootAbsolute = 0;
    public static final int kScriptFileNameRootExecutable = 1;
    public static final int kScriptFileNameRootModel = 2;

    /**
     * Made on first use by getScriptEngineManager and then shared by every manager.
     */
    private static ScriptEngineManager sScriptEngineManager;

    private String mScriptText = "";
    /**
     * Runs while each manager is built, through the shared engine manager; getEngineByName returns
     * null when no engine answers to JavaScript, and then getFactory throws, so construction needs
     * such an engine installed.
     */
    private ScriptEngineFactory mScriptEngineFactory =
        getScriptEngineManager().getEngineByName("JavaScript").getFactory();
    private URI mScriptFileLocation;
    private boolean mUseScriptFile;
    private int mScriptFileNameRoot;
    /**
     * Null until setScriptException stores one; listeners hear of it through
     * kPropertyScriptException.
     */
    private Exception mScriptException;
    private ScriptableDialogSession mChatDialogSession;
    private long mLastCompilationTime;

    /**
     * Synchronized so that two threads calling first at the same time cannot each make a manager;
     * every instance's field initializer comes through here.
     */
    public static synchronized ScriptEngineManager getScriptEngineManager() {
        if (sScriptEngineManager == null) {
            sScriptEngineManager = new ScriptEngineManager();
        }
        return sScriptEngineManager;
    }

    @Override
    public List<EditorCategory> getCategories() {
        // An immutable empty list, so the model gains no categories from this manager.
        return Collections.emptyList();
    }

    @Override
    public DialogSession makeDialogManager(SearcherSession inSession, Person inOpponent) {
        // Each call replaces the chat session, so only the newest conversation is held here; an
        // earlier session is no longer referenced by the manager.
        ScriptableDialogSession session = new ScriptableDialogSession(this, inSession, inOpponent);
        setChatDialogSession(session);
        return session;
    }

    @Override
    public JComponent makeEditor() {
        // A new editor is built on every call and only its content pane is handed back.
        return new ScriptableDialogManagerEditor(this).getContentPane();
    }

    public String getScriptText() {
        return mScriptText;
    }

    /**
     * Each setter keeps the old value before storing the new one, so the event carries both; the
     * same order holds for every property below.
     */
    public void setScriptText(String inScriptText) {
        String old = mScriptText;
        mScriptText = inScriptText;
        firePropertyChange(kPropertyScriptText, old, inScriptText);
    }

    public ScriptEngineFactory getScriptEngineFactory() {
        return mScriptEngineFactory;
    }

    public void setScriptEngineFactory(ScriptEngineFactory inScriptEngineFactory) {
        ScriptEngineFactory old = mScriptEngineFactory;
        mScriptEngineFactory = inScriptEngineFactory;
        firePropertyChange(kPropertyScriptEngineFactory, old, inScriptEngineFactory);
    }

    public URI getScriptFileLocation() {
        return mScriptFileLocation;
    }

    public void setScriptFileLocation(URI inScriptFileLocation) {
        URI old = mScriptFileLocation;
        mScriptFileLocation = inScriptFileLocation;
        firePropertyChange(kPropertyScriptFileLocation, old, inScriptFileLocation);
    }

    public boolean isUseScriptFile() {
        return mUseScriptFile;
    }

    public void setUseScriptFile(boolean inUseScriptFile) {
        boolean old = mUseScriptFile;
        mUseScriptFile = inUseScriptFile;
        firePropertyChange(kPropertyUseScriptFile, old, inUseScriptFile);
    }

    public int getScriptFileNameRoot() {
        return mScriptFileNameRoot;
    }

    public void setScriptFileNameRoot(int inScriptFileNameRoot) {
        int old = mScriptFileNameRoot;
        mScriptFileNameRoot = inScriptFileNameRoot;
        firePropertyChange(kPropertyScriptFileNameRoot, old, inScriptFileNameRoot);
    }

    public Exception getScriptException() {
        return mScriptException;
    }

    public void setScriptException(Exception inScriptException) {
        Exception old = mScriptException;
        mScriptException = inScriptException;
        firePropertyChange(kPropertyScriptException, old, inScriptException);
    }

    public ScriptableDialogSession getChatDialogSession() {
        return mChatDialogSession;
    }

    /**
     * Called by makeDialogManager, so listeners of kPropertyChatDialogSession learn of every new
     * conversation.
     */
    public void setChatDialogSession(ScriptableDialogSession inChatDialogSession) {
        ScriptableDialogSession old = mChatDialogSession;
        mChatDialogSession = inChatDialogSession;
        firePropertyChange(kPropertyChatDialogSession, old, inChatDialogSession);
    }

    /**
     * When the script was last compiled; a session compiled before recompiles on its next
     * message.
     */
    public long getLastCompilationTime() {
        return mLastCompilationTime;
    }

    /**
     * Fires with the old and new stamps; a session compiled at 100 that then sees 250 here
     * recompiles on its next message.
     */
    public void setLastCompilationTime(long inLastCompilationTime) {
        long old = mLastCompilationTime;
        mLastCompilationTime = inLastCompilationTime;
        firePropertyChange(kPropertyLastCompilationTime, old, inLastCompilationTime);
    }
}
