/*
 * Runs script behaviors in response to events. postEvent first offers the event to each registered
 * trigger, dropping those that report completion or throw. It then drains a FIFO queue of
 * scheduled runnables, unless a drain is already running further up the call stack. Behaviors
 * built on the push/pop stack are moved into the scheduler by making the bottom entry a child and
 * scheduling it. Children, locks, queued work and triggers all live in one ExecutionState, which
 * can be pushed and popped so a nested run gets fresh state while the outer children are paused.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import com.cyvevia.af.Application;

import edu.bellalia.ict.npc.editor.model.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractExecutor
                extends
                    ComplexBehavior
                implements Executor {
    /**
     * Guards against re-entrant draining: an event posted from inside a running behavior is
     * dispatched at once, but its scheduled work is left to the outer loop in runBehaviors.
     */
    private boolean                              mRunning            = false;
    /**
     * Build stack used by push, peek and popBehavior; only its bottom element is ever scheduled.
     */
    private Stack<Behavior>                      mBehaviors          =
                                                                             new Stack<Behavior>();

    /**
     * States saved by pushExecutionState; reset drops them without resuming any.
     */
    private Stack<ExecutionState>                mExecutionStates    =
                                                                             new Stack<ExecutionState>();
    private ExecutionState                       mExecutionState     =
                                                                             new ExecutionState();


    /**
     * Keyed by trigger class and dispatch hint, including entries that fell back to handle, so
     * each pair is looked up by name only once.
     */
    private Map<ClassHintPair, Method> mMethodCache =
                    new HashMap<ClassHintPair, Method>();

    public AbstractExecutor(String inId,
                    Behavior inParent,
                    Context inContext) {
        super(inId, inParent, inContext);
    }

    @Override
    public void postEvent(Event inEvent) {

        // Dispatch failures are logged and swallowed so that scheduled behaviors still run after a
        // bad trigger.
        try {
            dispatchEvent(inEvent);
        } catch (Throwable ex) {
            Application.logThrowable(ex);
        }

        if (mRunning) {
            return;
        }

        try {
            mRunning = true;
            runBehaviors();
        } finally {
            mRunning = false;
        }
    }

    private void dispatchEvent(Event inEvent) {

        setContext(getContextForEvent(inEvent));

        // Removal waits until the loop ends; the trigger collection is copy-on-write, so triggers
        // added by handlers during this pass are not offered this event.
        Collection<Trigger> triggersToRemove = new ArrayList<Trigger>();

        for (Trigger t : getTriggers()) {
            try {
                boolean dispatchResult;
                // The $dispatch$ entry names a trigger method to call instead of handle, e.g. hint
                // "user-said hello" maps to user_said_hello(Event). A true result means the
                // trigger is finished and is removed. If even handle(Event) cannot be found, the
                // exception reaches the outer catch and the trigger is removed.
                Object dispatchHint = inEvent.get("$dispatch$");
                if (dispatchHint != null) {
                    try {
                        Method theMethod = methodForDispatchHint(t, dispatchHint);
                        dispatchResult = Boolean.class.cast(theMethod.invoke(t, inEvent));
                    } catch (SecurityException ex) {
                        Application.logThrowable(ex);
                        dispatchResult = t.handle(inEvent);
                    }
                } else {
                    dispatchResult = t.handle(inEvent);
                }
                if (dispatchResult) {
                    triggersToRemove.add(t);
                }
            } catch (Throwable ex) {
                Application.logThrowable(ex);
                triggersToRemove.add(t);
            }
        }

        removeTriggers(triggersToRemove);
    }

    private Method methodForDispatchHint(Trigger inTrigger,
                                         Object inDispatchHint) throws NoSuchMethodException {
        ClassHintPair key = new ClassHintPair(inTrigger.getClass(), inDispatchHint);
        Method theMethod = mMethodCache.get(key);

        // Any failure to find the hinted name falls back to handle(Event). The fallback is cached
        // too, so a missing hinted method is not searched for again for that class.
        if (theMethod == null) {
            if (inDispatchHint != null) {
                String methodName = inDispatchHint.toString().replaceAll("[ -]", "_");
                try {
                    theMethod = inTrigger.getClass().getMethod(methodName, Event.class);
                } catch (SecurityException ex) {
                    Application.logThrowable(ex);
                } catch (Throwable ex) {
                    // method wasn't found, use default
                }
            }
            if (theMethod == null) {
                theMethod = inTrigger.getClass().getMethod("handle", Event.class);
            }
            mMethodCache.put(key, theMethod);
        }

        return theMethod;
    }

    private Context getContextForEvent(Event inEvent) {

        // Sets the context of the again event to be the context of the behavior
        // that created the event
        Behavior behavior = (Behavior) inEvent.get("behavior");
        if (behavior != null) {
            return behavior.getContext();
        }

        // Sets the context correctly so that extractors work... if we're
        // postEvented a message then we need to set the context correctly for
        // all extractions to take place in the right context.
        Message.Text message = (Message.Text) inEvent.get("$message$");
        // A new Context is made only when the message differs by identity from the current
        // original message; it keeps the current dialog session. Reposting the same message keeps
        // the existing context.
        if (message != null && (getContext() == null || (message != getContext().getOriginalMessage()))) {
            return new Context(message, getContext() == null ? null : getContext().getDialogSession());
        }

        return getContext();
    }

    @Override
    public void run() {
        runBehaviors();
    }

    /**
     * Only the first behavior pushed becomes a child and is scheduled; anything above it on the
     * stack is discarded by the clear.
     */
    private void scheduleCompiledBehaviors() {
        // If any behaviors have been scheduled then we need to move them
        // into the real scheduler.
        if (!getBehaviorStack().isEmpty()) {
            final Behavior root = getBehaviorStack().get(0);
            getBehaviorStack().clear();
            addChild(root);
            scheduleBehavior(root);
        }
    }

    @Override
    public void runBehaviors() {

        scheduleCompiledBehaviors();

        // Checking the build stack after each runnable picks up behaviors compiled while it ran.
        // The loop continues while any queued work remains, including runnables added by those
        // behaviors.
        while (!getExecutionState().getScheduledBehaviors().isEmpty()) {
            Runnable r = getExecutionState().getScheduledBehaviors().remove();
            r.run();
            scheduleCompiledBehaviors();
        }
    }

    @Override
    protected void childIsDone(Behavior inChild) {
        // Children belong to the current execution state, so a child finishing after a state
        // switch is removed only from the state now in effect.
        getChildren().remove(inChild);
    }

    @Override
    public Behavior popBehavior() {
        return getBehaviorStack().pop();
    }

    @Override
    public void pushBehavior(Behavior inBehavior) {
        getBehaviorStack().push(inBehavior);
    }

    @Override
    public Behavior peekBehavior() {
        // An empty stack is seeded with an unnamed ComplexBehavior parented to this executor, so
        // callers always get a container.
        if (getBehaviorStack().isEmpty()) {
            pushBehavior(new ComplexBehavior(null, this, null));
        }
        return getBehaviorStack().peek();
    }

    @Override
    public void scheduleBehavior(Runnable inBehavior) {
        getExecutionState().getScheduledBehaviors().add(inBehavior);
    }

    private Stack<Behavior> getBehaviorStack() {
        return mBehaviors;
    }

    @Override
    public boolean acquireLock(Behavior inBehavior) {
        // Behaviors without a lock id never wait. Otherwise the lock for that id is created on
        // first use, inside the current execution state.
        Object lockID = inBehavior.getLock();
        if (lockID == null) {
            return true;
        }

        QueueLock lock = getExecutionState().getLocks().get(lockID);

        if (lock == null) {
            getExecutionState().getLocks().put(lockID, lock = new QueueLock(lockID));
        }

        return lock.acquire(inBehavior);
    }

    @Override
    public boolean canAcquireLock(Object inLockID) {
        if (inLockID == null) {
            return true;
        }
        // A lock id that was never created counts as free.
        QueueLock lock = getExecutionState().getLocks().get(inLockID);
        return ((lock == null) || lock.canAcquire());
    }

    @Override
    public void pause() {
        for (Behavior c : getChildren()) {
            c.pause();
        }
    }

    @Override
    public void resume() {
        for (Behavior c : getChildren()) {
            c.resume();
        }
    }

    @Override
    public void pushExecutionState() {
        // Current children are paused before the state is saved. The new state starts with no
        // children, triggers, locks or queued work, so outer triggers see no events until
        // popExecutionState restores them and resumes their children.
        pause();
        mExecutionStates.push(getExecutionState());
        setExecutionState(new ExecutionState());
    }

    @Override
    public void popExecutionState() {
        // This pause hits the nested state's children, which are discarded along with that state.
        pause();
        setExecutionState(mExecutionStates.pop());
        resume();
    }

    @Override
    public void reset() {
        // Queues of locks in the current state are cleared and post released events, then this
        // state and every saved state are dropped.
        pause();
        getExecutionState().releaseLocks();
        setExecutionState(new ExecutionState());
        mExecutionStates.clear();
    }

    private ExecutionState getExecutionState() {
        return mExecutionState;
    }

    public void setExecutionState(ExecutionState inExecutionState) {
        mExecutionState = inExecutionState;
    }

    @Override
    protected List<Behavior> getChildren() {
        return getExecutionState().getChildren();
    }

    @Override
    public Collection<Trigger> getTriggers() {
        return getExecutionState().getTriggers();
    }

    @Override
    public Trigger addTrigger(Trigger inTrigger) {
        // A trigger already present, by equals, is not added twice.
        if (!getTriggers().contains(inTrigger)) {
            getTriggers().add(inTrigger);
        }
        return inTrigger;
    }

    private static class ExecutionState {
        private List<Behavior>           mChildren            =
                                                                      new ArrayList<Behavior>();
        private Map<Object, QueueLock> mLocks               =
                                                                      new HashMap<Object, QueueLock>();
        private Queue<Runnable>              mScheduledBehaviors  =
                                                                      new LinkedList<Runnable>();
        private Collection<Trigger>          mTriggers            =
                                                                      new CopyOnWriteArrayList<Trigger>();

        public List<Behavior> getChildren() {
            return mChildren;
        }

        public Map<Object, QueueLock> getLocks() {
            return mLocks;
        }

        public Queue<Runnable> getScheduledBehaviors() {
            return mScheduledBehaviors;
        }

        public Collection<Trigger> getTriggers() {
            return mTriggers;
        }

        public void releaseLocks() {
            for (QueueLock ql : mLocks.values()) {
                ql.release();
            }
        }

    }

    /**
     * FIFO of behaviors for one lock id, whose head holds the lock. The constructor registers a
     * trigger in the execution state current at that moment. That trigger releases the head when
     * the head's done event arrives, and it never asks to be removed.
     */
    private class QueueLock {
        private Queue<Behavior> mBehaviors = new LinkedList<Behavior>();
        private Trigger         mTrigger;
        private Object          mID;

        private QueueLock(Object inID) {
            mID = inID;
            mTrigger = new Trigger() {
                @Override
                public boolean handle(Event inEvent) {
                    Behavior b = QueueLock.this.mBehaviors.peek();
                    if (b != null && b.getDone().equals(inEvent)) {
                        QueueLock.this.release(b);
                    }
                    return false;
                }
            };
            addTrigger(mTrigger);
        }

        public Object getID() {
            return mID;
        }

        public Trigger getTrigger() {
            return mTrigger;
        }

        private Queue<Behavior> getQueue() {
            return mBehaviors;
        }

        public boolean canAcquire() {
            return getQueue().isEmpty();
        }

        private Event event(String inCommand) {
            // Lock events carry the action (acquired or released) and the lock id, so triggers can
            // wait on a specific lock.
            return new Event("event", "lock", "action", inCommand, "id",
                            getID());
        }

        public boolean acquire(Behavior inBehavior) {

            Queue<Behavior> queue = getQueue();

            // Example: A asks for an empty lock and gets true, and an acquired event is posted. B
            // then gets false and is queued. A child of A gets true as a descendant of the head. B
            // asking again gets false without being queued twice.
            if (queue.isEmpty()) {
                queue.add(inBehavior);
                postEvent(event("acquired"));
                return true;
            }

            if (inBehavior == queue.peek() || inBehavior.isDescendantOf(queue.peek())) {
                return true;
            }

            for (Behavior b : queue) {
                if (inBehavior == b || inBehavior.isDescendantOf(b)) {
                    return false;
                }
            }

            queue.add(inBehavior);
            return false;
        }

        /**
         * After the holder leaves, the next waiter is started directly if it is not already
         * running. A released event is posted only when no one is waiting.
         */
        private void release(Behavior inBehavior) {
            Queue<Behavior> queue = getQueue();
            queue.remove(inBehavior);
            Behavior head = queue.peek();
            if (head != null && !head.isRunning()) {
                head.runSafely();
            } else if (head == null) {
                postEvent(event("released"));
            }
        }

        public void release() {
            // Clears all waiters at once without running any; an already empty lock posts nothing.
            if (getQueue().isEmpty()) {
                return;
            }
            getQueue().clear();
            postEvent(event("released"));
        }
    }


    /**
     * Cache key: equal only for the same trigger class and an equal hint, with null hints equal to
     * each other.
     */
    private static class ClassHintPair {
        private Class mClass;
        private Object mHint;

        private ClassHintPair(Class inClass, Object inHint) {
            mClass = inClass;
            mHint = inHint;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ClassHintPair that = (ClassHintPair) o;

            return mClass.equals(that.mClass) &&
                            ((mHint != null) ? mHint.equals(that.mHint) :
                            (that.mHint == null));
        }

        @Override
        public int hashCode() {
            int result = mClass.hashCode();
            // Uses the usual 31-multiplier combination, with a null hint adding 0, which keeps it
            // consistent with equals.
            result = 31 * result + (mHint != null ? mHint.hashCode() : 0);
            return result;
        }
    }
}
