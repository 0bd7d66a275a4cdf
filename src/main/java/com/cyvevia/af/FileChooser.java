/*
 * Wraps the Swing file chooser so open, save and custom dialogs start in the directory the shared
 * Application object last remembered, and store the directory the user ended in afterwards. Each
 * show method calls preparePanel before the dialog and panelDone after it, so the directory
 * carries over from one chooser to the next. Save dialogs also ask before overwriting an existing
 * file, and a declined overwrite becomes a cancel.
 */
package com.cyvevia.af;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class FileChooser extends JFileChooser {

	public FileChooser() {
	}

	public FileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	public FileChooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
	}

	public FileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
	}

	public FileChooser(String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
	}

	public FileChooser(FileSystemView fsv) {
		super(fsv);
	}

	/**
	 * A null remembered directory leaves the chooser's own starting directory in place.
	 */
	protected void preparePanel() {
		File dir = Application.sharedInstance().getLastChooserDir();
		if (dir != null) {
			setCurrentDirectory(dir);
		}
	}

	/**
	 * Runs after every dialog whatever its result, so even a cancelled dialog updates the
	 * remembered directory.
	 */
	protected void panelDone() {
		Application.sharedInstance().setLastChooserDir(
				getCurrentDirectory());
	}

	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		preparePanel();
		int res = super.showSaveDialog(parent);
		panelDone();

		// Only an approved choice of a file that already exists asks for confirmation; a new file
		// name passes straight through.
		if (res == JFileChooser.APPROVE_OPTION && getSelectedFile() != null
				&& getSelectedFile().exists()) {
			// The button labels come from one bundle entry split on semicolons, and opts[1] is the
			// default button, so the entry needs at least two labels.
			String[] opts = Application.sharedInstance().getResourceBundle()
					.getString("dialog_overwrite_options").split(";");

			int rv = JOptionPane.showOptionDialog(
					parent,
					Application
							.formatAlertMessage(Application
									.sharedInstance()
									.getResourceBundle()
									.getString("dialog_overwrite_message",
											getSelectedFile().getName())),
					Application.sharedInstance().getResourceBundle()
							.getString("dialog_overwrite_title"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, opts, opts[1]);

			// With an options array the dialog returns the index of the chosen button, and
			// OK_OPTION is 0, so only the first label keeps the approval. The second button, or
			// closing the dialog (-1), turns the result into CANCEL_OPTION.
			if (rv != JOptionPane.OK_OPTION) {
				res = JFileChooser.CANCEL_OPTION;
			}
		}

		return res;
	}

	@Override
	public int showDialog(Component parent, String approveButtonText)
			throws HeadlessException {
		preparePanel();
		int res = super.showDialog(parent, approveButtonText);
		panelDone();

		return res;
	}

	@Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		preparePanel();
		int res = super.showOpenDialog(parent);
		panelDone();

		return res;
	}
}
