package edu.bellalia.ict.npc.editor.dialog.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its children in turn, each once the one before it is done; it is done after the last.
 * While paused it starts no further child.
 */
public class ComplexBehavior extends Behavior {

    private final List<Behavior> mChildren = new ArrayList<Behavior>();
    private boolean mPaused;
    private boolean mStalled;

    public ComplexBehavior(String inId, Behavior inParent, Context inContext) {
        super(inId, inParent, inContext);
    }

    public void addChild(Behavior inChild) {
        getChildren().add(inChild);
    }

    protected List<Behavior> getChildren() {
        return mChildren;
    }

    @Override
    public void run() {
        if (getChildren().isEmpty()) {
            done();
        } else {
            getChildren().get(0).runSafely();
        }
    }

    /**
     * Done when its last child is.
     */
    @Override
    protected boolean isDone() {
        return false;
    }

    protected void childIsDone(Behavior inChild) {
        getChildren().remove(inChild);
        if (mPaused) {
            mStalled = true;
        } else {
            run();
        }
    }

    @Override
    public void pause() {
        mPaused = true;
        for (Behavior c : getChildren()) {
            c.pause();
        }
    }

    @Override
    public void resume() {
        mPaused = false;
        for (Behavior c : getChildren()) {
            c.resume();
        }
        if (mStalled) {
            mStalled = false;
            run();
        }
    }
}
