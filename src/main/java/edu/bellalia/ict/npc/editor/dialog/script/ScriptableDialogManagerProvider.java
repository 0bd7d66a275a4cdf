package edu.bellalia.ict.npc.editor.dialog.script;

import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;

/**
 * Registers ScriptableDialogManager as the manager class this provider supplies.
 */
public class ScriptableDialogManagerProvider extends DialogManagerProvider {

    public ScriptableDialogManagerProvider() {
        super(ScriptableDialogManager.class);
    }
}
