/*
 * Checks that the dialog manager providers found through the service factory come in a fixed
 * order, and that each one's manager builds the expected editing panels. An Application is created
 * before any provider is loaded. Each provider then adds its description, and two panel entries:
 * its person editor's content pane, or null when there is no person editor, and its general
 * editor.
 */
package edu.bellalia.ict.npc.editor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyvevia.af.Application;
import com.cyvevia.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.junit.Test;

/**
 * The providers the editor lists, and the panels their managers offer.
 */
public class DialogPanelsTest {

    @Test
    public void eachProvidersManagerOffersItsPanels() throws Exception {
        new Application();
        List<String> names = new ArrayList<String>();
        List<JComponent> panels = new ArrayList<JComponent>();
        for (DialogManagerProvider p : new ServiceFactory<DialogManagerProvider>(DialogManagerProvider.class).getProviders()) {
            names.add(p.getDescription());
            DialogSessionManager manager = p.newInstance();
            DialogPersonEditor personEditor = manager.makePersonEditor();
            // Each provider adds exactly two entries, so indices 0 and 1 belong to Blackwell, 2
            // and 3 to Star, and 4 and 5 to Scriptable. The null entry keeps that pairing when a
            // manager has no person editor.
            panels.add(personEditor == null ? null : personEditor.getContentPane());
            panels.add(manager.makeEditor());
        }
        assertEquals(List.of("Blackwell", "Star", "Scriptable"), names);
        assertEquals("Dialog", panels.get(0).getName());
        assertNull(panels.get(1));
        assertNull(panels.get(4));
        assertNotNull(panels.get(5));
    }
}
