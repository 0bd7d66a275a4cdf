package edu.bellalia.ict.npc.editor.dialog.script;

import com.cyvevia.af.Application;

import java.util.Collection;

/**
 * A step of a script, run by the executor at the root of its parents. A behavior with a lock runs
 * only while it holds the lock: otherwise it waits, and the lock runs it once the behaviors ahead
 * of it are done. When it is done it posts getDone() and its parent goes on.
 */
public abstract class Behavior implements Runnable {

    private final String mId;
    private final Behavior mParent;
    private Context mContext;
    private Object mLock;
    private boolean mRunning;

    public Behavior(String inId, Behavior inParent, Context inContext) {
        mId = inId;
        mParent = inParent;
        mContext = inContext;
    }

    public String getId() {
        return mId;
    }

    public Behavior getParent() {
        return mParent;
    }

    /**
     * Without a context of its own, a behavior works in its parent's.
     */
    public Context getContext() {
        return mContext != null || getParent() == null ? mContext : getParent().getContext();
    }

    public void setContext(Context inContext) {
        mContext = inContext;
    }

    /**
     * The ID of the lock the behavior runs under; null for none.
     */
    public Object getLock() {
        return mLock;
    }

    public void setLock(Object inLock) {
        mLock = inLock;
    }

    public boolean isDescendantOf(Behavior inBehavior) {
        for (Behavior p = getParent(); p != null; p = p.getParent()) {
            if (p == inBehavior) {
                return true;
            }
        }
        return false;
    }

    public Event getDone() {
        return new Event("event", "done", "behavior", this);
    }

    public boolean isRunning() {
        return mRunning;
    }

    public Executor getExecutor() {
        return this instanceof Executor ? (Executor) this : getParent().getExecutor();
    }

    /**
     * Runs the behavior unless it is running or waits for its lock. A behavior that throws is
     * done.
     */
    public void runSafely() {
        if (isRunning() || !getExecutor().acquireLock(this)) {
            return;
        }
        mRunning = true;
        boolean done;
        try {
            run();
            done = isDone();
        } catch (Throwable ex) {
            Application.logThrowable(ex);
            done = true;
        }
        if (done) {
            done();
        }
    }

    /**
     * Whether the behavior is done when run() returns.
     */
    protected boolean isDone() {
        return true;
    }

    /**
     * The parent goes on before getDone() frees the lock, so that it starts no child twice.
     */
    protected void done() {
        mRunning = false;
        if (getParent() instanceof ComplexBehavior) {
            ((ComplexBehavior) getParent()).childIsDone(this);
        }
        postEvent(getDone());
    }

    /**
     * A plain behavior runs to its end at once: there is nothing to pause.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void postEvent(Event inEvent) {
        getExecutor().postEvent(inEvent);
    }

    public Collection<Trigger> getTriggers() {
        return getExecutor().getTriggers();
    }

    public Trigger addTrigger(Trigger inTrigger) {
        return getExecutor().addTrigger(inTrigger);
    }

    public void removeTriggers(Collection<Trigger> inTriggers) {
        getTriggers().removeAll(inTriggers);
    }
}
