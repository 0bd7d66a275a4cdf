package edu.bellalia.ict.npc.editor.dialog;

import edu.bellalia.ict.npc.editor.model.EditorCategory;

import java.util.List;

/**
 * A dialog manager of the character: it answers in conversations. The model adds the annotation
 * categories the manager works with to its own.
 */
public abstract class DialogSessionManager {

    public abstract List<EditorCategory> getCategories();
}
