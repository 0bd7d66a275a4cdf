package edu.bellalia.ict.npc.editor.dialog.script;

import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.model.Message;

/**
 * The message a behavior works on, and the dialog session it replies in.
 */
public class Context {

    private final Message.Text mOriginalMessage;
    private final DialogSession mDialogSession;

    public Context(Message.Text inOriginalMessage, DialogSession inDialogSession) {
        mOriginalMessage = inOriginalMessage;
        mDialogSession = inDialogSession;
    }

    public Message.Text getOriginalMessage() {
        return mOriginalMessage;
    }

    public DialogSession getDialogSession() {
        return mDialogSession;
    }
}
