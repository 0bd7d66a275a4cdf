/*
 * Extends the Swing undo manager so that listeners hear about edits being added, undone and
 * redone, and about the history being cleared. It also supplies menu actions that follow those
 * events. Undo and redo switch undo registration off while they run, so addEdit refuses any edits
 * produced while a change is replayed. The nested UndoRedoAction registers itself as a listener on
 * its manager and, after each notification, recomputes whether it is enabled and what its name is.
 * UndoAction and RedoAction tie it to canUndo/undo and canRedo/redo.
 */
package com.cyvevia.af;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class ObservableUndoManager extends UndoManager {
	
	/**
	 * Created on the first addListener call; null means no listener was ever added, which every
	 * fire method checks first.
	 */
	private List<Listener> mListeners;
	/**
	 * While false, addEdit and replaceEdit refuse every edit and return false.
	 */
	private boolean mUndoRegistrationEnabled = true;

	public void addListener(Listener inListener) {
		if(mListeners == null)
			mListeners = new ArrayList<Listener>();
		mListeners.add(inListener);
	}

	public void removeListener(Listener inListener) {
		if(mListeners != null)
			mListeners.remove(inListener);
	}

	public boolean isUndoRegistrationEnabled() {
		return mUndoRegistrationEnabled;
	}

	public void setUndoRegistrationEnabled(boolean inUndoRegistrationEnabled) {
		mUndoRegistrationEnabled = inUndoRegistrationEnabled;
	}

	/* Discard all UndoableEdits
	 * 
	 * posts UndoManagerCleared notification
	 */
	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		fireUndoManagerCleared();
	}
	/**
	 * An accepted edit is reported through editRedone, the same callback redo uses, so listening
	 * actions also refresh their state after a new edit.
	 */
	@Override
	public boolean addEdit(UndoableEdit anEdit) {
		if (!isUndoRegistrationEnabled() || !super.addEdit(anEdit))
            return false;
		fireEditRedone(anEdit);
		return true;
	}
    
    /* Only replaces while undo registration is enabled; notifies the
     * listeners when the edit was accepted.
     */
    @Override
    public boolean replaceEdit(UndoableEdit anEdit) {
		if (!isUndoRegistrationEnabled() || !super.replaceEdit(anEdit))
            return false;
		fireEditRedone(anEdit);
		return true;
    }
	@Override
	public synchronized void undo() throws CannotUndoException {
		try {
			// Registration is off during the undo so that edits fired by the change being undone
			// are not recorded as new history.
			setUndoRegistrationEnabled(false);

			// The edit is fetched before super.undo moves the history position, so listeners
			// receive the edit that was actually undone; when nothing is left it is null, which
			// fireEditUndone ignores.
			UndoableEdit edit = editToBeUndone();
			super.undo();
			fireEditUndone(edit);
		} finally {
			// Registration is turned back on even when super.undo throws CannotUndoException.
			setUndoRegistrationEnabled(true);
		}
	}
	@Override
	public synchronized void redo() throws CannotRedoException {
		try {
			setUndoRegistrationEnabled(false);

			// Captured before super.redo, as in undo, so listeners get the edit that was replayed
			// rather than the next one.
			UndoableEdit edit = editToBeRedone();
			super.redo();
			fireEditRedone(edit);
		} finally {
			setUndoRegistrationEnabled(true);
		}
	}

	/**
	 * Null and insignificant edits are dropped, so listeners are told only about edits that carry
	 * their own undo step.
	 */
	protected void fireEditRedone(UndoableEdit anEdit) {
		if(mListeners == null || anEdit == null || anEdit.isSignificant() == false)
			return;
		for (Listener l : mListeners)
			l.editRedone(this, anEdit);
	}

	protected void fireEditUndone(UndoableEdit anEdit) {
		if(mListeners == null || anEdit == null || anEdit.isSignificant() == false)
			return;
		for (Listener l : mListeners)
			l.editUndone(this, anEdit);
	}

	protected void fireUndoManagerCleared() {
		if(mListeners == null)
			return;
		for (Listener l : mListeners)
			l.undoManagerCleared(this);
	}

	public static interface Listener {
		
		public void editUndone(ObservableUndoManager inUndoManager, UndoableEdit inEdit);
		
		public void editRedone(ObservableUndoManager inUndoManager, UndoableEdit inEdit);

		public void undoManagerCleared(ObservableUndoManager inUndoManager);
	}
	
	/**
	 * Takes its enabled state and label from its manager; subclasses supply the four
	 * package-private hooks that read or drive that manager.
	 */
	public static abstract class UndoRedoAction extends ActionWithKeystroke implements Listener {
		private ObservableUndoManager mUndoManager;

		protected UndoRedoAction(String inName, Icon inIcon, KeyStroke inShortcut,
				String inTooltip, ObservableUndoManager inUndoManager) {
			super(inName, inIcon, inShortcut, inTooltip);
			setUndoManager(inUndoManager);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The status is refreshed right after acting as well as through the listener
			// callbacks.
			performAction();
			updateActionStatus();
		}

		/**
		 * Moves the listener registration from the previous manager to the new one and refreshes
		 * the action. Passing the same manager does nothing, and passing null leaves the action
		 * disabled under its default name.
		 */
		public void setUndoManager(ObservableUndoManager inUndoManager) {
			if(mUndoManager != inUndoManager) {
				if(mUndoManager != null)
					mUndoManager.removeListener(this);
				mUndoManager = inUndoManager;
				if(mUndoManager != null)
					mUndoManager.addListener(this);
				updateActionStatus();
			}
		}

		public ObservableUndoManager getUndoManager() { return mUndoManager; }

		protected void updateActionStatus() {
			setEnabled(canPerformAction());
			putValue(Action.NAME, getActionPresentationName());
		}

		protected void handleException(Exception inException) {
			Application.sharedInstance().displayErrorMessage(inException);
		}
		
		@Override
		public void editRedone(ObservableUndoManager inUndoManager,
				UndoableEdit inEdit) {
			updateActionStatus();
		}
		
		@Override
		public void editUndone(ObservableUndoManager inUndoManager,
				UndoableEdit inEdit) {
			updateActionStatus();
		}
		
		@Override
		public void undoManagerCleared(ObservableUndoManager inUndoManager) {
			updateActionStatus();
		}



		abstract void undoManagerPerformAction();

		abstract boolean undoManagerCanPerformAction();

		abstract String undoManagerGetActionPresentationName();

		abstract String defaultActionPresentationName();

		/**
		 * Does nothing while the manager cannot act; a CannotUndoException or CannotRedoException
		 * from the manager goes to handleException instead of propagating to the event dispatcher.
		 */
		void performAction() {
			if (canPerformAction() == false)
				return;
			try {
				undoManagerPerformAction();
			} catch (CannotUndoException ex) {
				handleException(ex);
			} catch (CannotRedoException ex) {
				handleException(ex);
			}
		}

		boolean canPerformAction() {
			return getUndoManager() != null && undoManagerCanPerformAction();
		}

		String getActionPresentationName() {
			return getUndoManager() != null ? 
					undoManagerGetActionPresentationName() : defaultActionPresentationName();
		}
	}
	
	public static class UndoAction extends UndoRedoAction {
		
		public UndoAction(String inName, Icon inIcon, KeyStroke inShortcut, String inTooltip,
				ObservableUndoManager inUndoManager) {
			super(inName, inIcon, inShortcut, inTooltip, inUndoManager);
		}

		/**
		 * The name comes from the application's resource bundle key action_undo, and the shortcut
		 * is Z with the platform's menu shortcut modifier.
		 */
		public UndoAction(ObservableUndoManager inUndoManager) {
			super(Application.sharedInstance().getResourceBundle().getString("action_undo"),
					null,
					KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
					null, 
					inUndoManager);
		}

		@Override
		String defaultActionPresentationName() {
			return Application.sharedInstance().getResourceBundle().getString("action_undo");
		}
		@Override
		boolean undoManagerCanPerformAction() {
			return getUndoManager().canUndo();
		}
		@Override
		String undoManagerGetActionPresentationName() {
			return getUndoManager().getUndoPresentationName();
		}
		@Override
		void undoManagerPerformAction() {
			getUndoManager().undo();
		}
	}
	
	public static class RedoAction extends UndoRedoAction {
		
		public RedoAction(String inName, Icon inIcon, KeyStroke inShortcut, String inTooltip,
				ObservableUndoManager inUndoManager) {
			super(inName, inIcon, inShortcut, inTooltip, inUndoManager);
		}
		
		/**
		 * The shortcut is the same as undo's with Shift added.
		 */
		public RedoAction(ObservableUndoManager inUndoManager) {
			super(Application.sharedInstance().getResourceBundle().getString("action_redo"),
					null,
					KeyStroke.getKeyStroke(
							KeyEvent.VK_Z, 
							Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),
					null, 
					inUndoManager);
		}
		@Override
		String defaultActionPresentationName() {
			return Application.sharedInstance().getResourceBundle().getString("action_redo");
		}
		@Override
		boolean undoManagerCanPerformAction() {
			return getUndoManager().canRedo();
		}
		@Override
		String undoManagerGetActionPresentationName() {
			return getUndoManager().getRedoPresentationName();
		}
		@Override
		void undoManagerPerformAction() {
			getUndoManager().redo();
		}
	}

}
