package edu.bellalia.ict.npc.editor.dialog;

import com.cyvevia.af.bb.BindingUtilities;

import javax.swing.JPanel;

/**
 * An editor tab for a dialog manager's settings of the people selected in a table.
 */
public interface DialogPersonEditor {

    void bind(BindingUtilities.JTableSelectionBindingHelper inSelectionBindingHelper);

    JPanel getContentPane();
}
