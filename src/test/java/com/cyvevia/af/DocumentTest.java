/*
 * Opens a text file through TextApplication and checks its window: the title, the menus, the
 * edited mark and saving from the File menu. It also checks that the open dialog's file filter
 * accepts folders. The Swing checks run on the event thread through invokeAndWait, and the saved
 * file is read only after that call returns.
 */
package com.cyvevia.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Separators come back from getItem as null, so they are listed as "-" to appear in the
	 * expected lists.
	 */
	private static List<String> texts(JMenu inMenu)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < inMenu.getItemCount(); i++)
			texts.add(inMenu.getItem(i) == null ? "-" : inMenu.getItem(i).getText());
		return texts;
	}

	@Test
	public void anOpenedDocumentIsMarkedWhenEditedAndSaved() throws Exception
	{
		final File file = mFolder.newFile("note.txt");
		Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		final TextApplication app = new TextApplication(new String[] { file.getPath() });
		app.run();
		// invokeAndWait waits for the block and rethrows its failures wrapped, so a failed
		// assertion inside still fails the test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				TextApplication.TextDocument document = (TextApplication.TextDocument) app.getDocuments()[0];
				JFrame window = document.getWindow();
				assertEquals(file.getAbsolutePath(), window.getTitle());
				JMenuBar bar = window.getJMenuBar();
				List<String> menus = new ArrayList<String>();
				for (int i = 0; i < bar.getMenuCount(); i++)
					menus.add(bar.getMenu(i).getText());
				assertEquals(Arrays.asList("File", "Edit", "Window", "Help"), menus);
				JMenu fileMenu = bar.getMenu(0);
				assertEquals(Arrays.asList("New", "Open...", "Open Recent", "Save", "Save As...", "-",
					"Page Setup...", "Print...", "-", "Exit"), texts(fileMenu));

				document.mText = "new";
				// kChangeDone marks the document edited, which appends " *" to the window title.
				document.updateChangeCount(Document.kChangeDone);
				assertEquals(file.getAbsolutePath() + " *", window.getTitle());
				// Index 3 is "Save" in the menu list asserted above.
				JMenuItem save = fileMenu.getItem(3);
				save.doClick();
				assertFalse(document.isDocumentEdited());
				assertEquals(file.getAbsolutePath(), window.getTitle());
			}
		});
		// Read after invokeAndWait has returned, so the save triggered by the click has already
		// written the file.
		assertEquals("new", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theOpenDialogFilterShowsFolders()
	{
		// A folder has no .txt ending but must pass the filter, so the dialog can browse into it.
		assertTrue(new FileType.FileTypeFileFilter(TextApplication.kText).accept(mFolder.getRoot()));
	}
}
