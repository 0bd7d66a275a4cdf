package edu.bellalia.ict.npc.editor.dialog.script;

/**
 * Waits for events posted to the executor.
 */
public interface Trigger {

    /**
     * Returns true when the trigger is done and leaves the executor.
     */
    boolean handle(Event inEvent);
}
