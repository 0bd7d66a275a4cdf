package edu.bellalia.ict.npc.editor.dialog.blackwell;

import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;

/**
 * Registers BlackwellDialogSessionManager as the manager class this provider supplies.
 */
public class BlackwellDialogManagerProvider extends DialogManagerProvider {

    public BlackwellDialogManagerProvider() {
        super(BlackwellDialogSessionManager.class);
    }
}
