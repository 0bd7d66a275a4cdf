package com.cyvevia.util;

import com.cyvevia.util.model.ModelPropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * Runs doInBackground once on its own thread and reports state and progress as property changes. A
 * cleared thread reference marks the task as finished.
 */
public abstract class SwingWorker extends ModelPropertyChangeSupport implements Runnable {

    public static class StateValue {
        public static final StateValue PENDING = new StateValue();
        public static final StateValue STARTED = new StateValue();
        public static final StateValue DONE = new StateValue();
    }

    public static final String kPropertyState = "state";
    public static final String kPropertyProgress = "progress";

    private Object mValue;
    private ThreadVar mMyThread;
    private int mProgress;
    private StateValue mState = StateValue.PENDING;

    public SwingWorker() {
        /*
         * make the observable
         */
        super(null, false, true, true);
        /*
         * set the actual thread and this wrapper together
         */
        Thread t = new Thread(this);
        // The thread is kept only inside ThreadVar. Once cleared, execute() does nothing and get()
        // returns the stored value without waiting.
        mMyThread = new ThreadVar(t);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Progress of the background task
     * 
     * @param inProgress
     */
    public void setProgress(int inProgress) {
        if (mProgress != inProgress) {
            int oldProgress = mProgress;
            mProgress = inProgress;
            firePropertyChange(kPropertyProgress, oldProgress, inProgress);
        }
    }

    public StateValue getState() {
        return mState;
    }

    /**
     * 
     * @param inState
     *            The state to be set.
     */
    public void setState(StateValue inState) {
        if (inState != mState) {
            StateValue oldState = mState;
            mState = inState;
            firePropertyChange(kPropertyState, oldState, inState);
        }
    }
    
    synchronized protected Object getValue(){ 
        return mValue; 
    }
    
    synchronized private void setValue(Object x){ 
        mValue = x; 
    }

    /**
     * Schedules this {@code SwingWorker} for execution on a worker thread.
     */
    public void execute() {
        // Call once. A second call while the thread is still set reaches Thread.start again, which
        // throws IllegalThreadStateException.
        Thread t = mMyThread.get();
        if (t != null) {
            t.start();
        }
    }

    /**
     * Computes a result in the background.
     * 
     * @see #done
     */
    protected abstract Object doInBackground();

    /**
     * Executed on the <i>Event Dispatch Thread</i> after the {@code
     * doInBackground} method is finished. The
     * default implementation does nothing. Subclasses may override this method to
     * perform completion actions on the <i>Event Dispatch Thread</i>.
     * 
     * @see #doInBackground
     */
    protected void done() {
    }

    /**
     * Runs the given runnable on the Event Dispatch Thread, immediately if
     * already on it, otherwise later.
     * 
     * @param inRunnable
     */
    protected static void runOnEventDispatchThread(Runnable inRunnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            inRunnable.run();
        } else {
            SwingUtilities.invokeLater(inRunnable);
        }
    }
    
    /**
     * Logical action of done
     * 
     */
    private void doneEDT() {
        runOnEventDispatchThread(new Runnable() {
            public void run() {
                done();
            }
        });
    }

    /**
     * Cancels this task.
     * 
     * @see #get()
     */
    public void interrupt() {
        Thread t = mMyThread.get();
        if (t != null) {
            t.interrupt();
        }
        // Clearing lets get() return the current value at once. A still-running run() will later
        // call done() and set DONE again, which fires nothing the second time.
        mMyThread.clear();
        setState(StateValue.DONE);
    }

    /**
     * Waits if necessary for this task to complete, and then returns its result.
     * 
     * @return the computed result, or null if the current thread was
     *         interrupted while waiting
     */
    public Object get() {
        // The thread is read afresh on each pass. After join returns, run() has already stored the
        // value and cleared the thread, so the next pass returns it.
        while (true) {
            Thread t = mMyThread.get();
            if (t == null)
                return getValue();
            try {
                t.join();
            } catch (InterruptedException e) {
                // Null here means the wait was interrupted, not that the result was null.
                Thread.currentThread().interrupt(); // propagate
                return null;
            }
        }
    }

    public void run() {
        try {
            // State and progress changes fire on the worker thread, not on the Event Dispatch
            // Thread.
            synchronized (mMyThread) {
                // Interrupted before starting: keep the DONE state and skip done().
                if (mMyThread.get() == null) {
                    return;
                }
                setState(StateValue.STARTED);
            }
            setValue(doInBackground());
        } finally {
            // Cleared in finally so get() stops waiting even if doInBackground throws. In that
            // case done() and the DONE state are skipped.
            mMyThread.clear();
        }
        // From the worker thread, done() is only queued, so DONE may be fired before done() runs.
        doneEDT();
        setState(StateValue.DONE);
    }

    /*
     * we need to keep Thread as a private variable to prevent any direct external calls like interrupt on it.
     * for that we need identify thread and the active worker as one object
     */
    private static class ThreadVar {

        private Thread thread;

        ThreadVar(Thread t) {
            thread = t;
        }

        /**
         * Synchronized so that a clear() on one thread is seen by get() on another.
         */
        synchronized Thread get() {
            return thread;
        }

        synchronized void clear() {
            thread = null;
        }

    }
}
