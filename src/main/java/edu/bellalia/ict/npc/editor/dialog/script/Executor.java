package edu.bellalia.ict.npc.editor.dialog.script;

import java.util.Collection;

/**
 * Runs behaviors: events go to its triggers, scheduled behaviors run in turn, a behavior with a
 * lock runs only while no other holds it. Behaviors a script compiles are pushed on a stack whose
 * bottom is scheduled when the script is done.
 */
public interface Executor {

    void postEvent(Event inEvent);

    void runBehaviors();

    Behavior popBehavior();

    void pushBehavior(Behavior inBehavior);

    Behavior peekBehavior();

    void scheduleBehavior(Runnable inBehavior);

    /**
     * True when the behavior may run now; otherwise it waits for the lock and is run when it gets
     * it.
     */
    boolean acquireLock(Behavior inBehavior);

    boolean canAcquireLock(Object inLockID);

    void pushExecutionState();

    void popExecutionState();

    void reset();

    Collection<Trigger> getTriggers();

    Trigger addTrigger(Trigger inTrigger);
}
