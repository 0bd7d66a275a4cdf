/*
 * Keeps one shared manager that follows keyboard focus and wires cut, copy, paste, clear and
 * select-all to whichever component gains focus. Its listener hears "focusOwner" from the
 * KeyboardFocusManager and "lookAndFeel" from UIManager. On each new focus owner it unbinds every
 * registered BindableAction, installs an adapter the first time it sees a text, list, table or
 * tree component, then binds each action under its map key. Adapters replace ActionMap edit
 * entries with wrappers whose enabled state they recompute on selection, caret, "enabled" or
 * "editable" changes.
 */
package com.cyvevia.awt;

import com.cyvevia.af.BindableAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeSelectionModel;

public class EditActionsManager
{
	/**
	 * Bit patterns tested in canExport: MOVE is refused when the source actions masked with both
	 * constants (14) equal exactly INTERNAL_MOVE.
	 */
	public static final int INTERNAL_MOVE = 6;
	public static final int EXTERNAL_MOVE = 10;
	
	public static final String kCutActionID = "cut";
	public static final String kCopyActionID = "copy";
	public static final String kPasteActionID = "paste";
	public static final String kClearActionID = "clear";
	public static final String kSelectAllActionID = "selectAll";
	/**
	 * Client property that installActions sets to true; bindActions builds an adapter only while
	 * it is absent, so each component is wrapped once.
	 */
	public static final String kDidSetActionAdapters = "didSetActionAdapters";
	
	private static final String FOCUS_OWNER = "focusOwner";
	/**
	 * Created lazily by sharedInstance and stays null until that first call.
	 */
	public static EditActionsManager sEditActionsManager = null;

	/**
	 * Actions bound to the focused component, keyed by the name passed to bind; filled through
	 * replaceAction or the live map from getActions.
	 */
	private final Map < String, BindableAction > mActions;
	private final MyListener mListener = new MyListener();

	private static final String kSelectionModel = "selectionModel";

	protected EditActionsManager()
	{
		mActions = new HashMap < String, BindableAction >();
		// Lets the listener hear "lookAndFeel" so the focus listener is registered again after a
		// look-and-feel switch.
		UIManager.addPropertyChangeListener( mListener );
		register();
	}
	
	/**
	 * Returns the one manager, creating it on first use; the constructor is protected, so other
	 * code reaches it through here or a subclass.
	 */
	public static EditActionsManager sharedInstance()
	{
		if( null == sEditActionsManager )
		{
			sEditActionsManager = new EditActionsManager();
		}
		return sEditActionsManager;
	}
	
	public void register()
	{
		// Removing before adding means repeated calls, such as the one after each look-and-feel
		// change, leave a single registration rather than duplicates that would bind twice per
		// focus change.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener( FOCUS_OWNER, mListener );
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener( FOCUS_OWNER, mListener );
	}

	/**
	 * Returns the live map, not a copy, so changes through it affect the next bindActions.
	 */
	public Map < String, BindableAction > getActions()
	{
		return mActions;
	}
	
	/**
	 * Removes inKey only when the old action is a BindableAction and stores the new one only when
	 * it is; if just the new one is bindable, put overwrites. Example: plain old Action,
	 * BindableAction new, key "copy" → the map holds the new action under "copy".
	 */
	public void replaceAction( Action inOldAction, Action inNewAction, String inKey )
	{
		if( null != inOldAction && inOldAction instanceof BindableAction )
		{
			mActions.remove( inKey );
		}
		if( null != inNewAction && inNewAction instanceof BindableAction )
		{
			mActions.put( inKey, (BindableAction) inNewAction );
		}
	}
	
	/**
	 * Called for each new focus owner; non-JComponents and other JComponent kinds get no adapter
	 * but still have every registered action bound to them.
	 */
	public void bindActions( Component inComponent )
	{
		if( inComponent instanceof JComponent )
		{
			JComponent c = (JComponent) inComponent;
			if( null == c.getClientProperty( kDidSetActionAdapters ) )
			{
				if( c instanceof JTextComponent )
				{
					// The adapter isn't stored; the listeners it adds to the component keep it
					// reachable.
					new JTextComponentAdapter( (JTextComponent) c );
				} else if( c instanceof JList ) 
				{
					new JListAdapter( (JList) c );
				} else if( c instanceof JTable )
				{
					new JTableAdapter( (JTable) c );
				} else if( c instanceof JTree )
				{
					new JTreeAdapter( (JTree) c );
				}
			}
		}
		
		// Runs on every call, including for already adapted components, because the focus listener
		// unbinds everything before each new owner.
		for( Map.Entry < String, BindableAction > me : mActions.entrySet() )
		{
			me.getValue().bind(
					 inComponent,
					 me.getKey()
			);
		}
	}
	
	/**
	 * Called before binding to a new owner so no action stays bound to the component that lost
	 * focus.
	 */
	public void unbindActions()
	{
		for( BindableAction action : mActions.values() )
		{
			action.unbind();
		}
	}
	
	/**
	 * Wraps the standard edit actions of a component so that their enabled state
	 * follows the component's state. Subclasses override the can* methods to
	 * refine when each action is enabled.
	 */

	public static abstract class JComponentAdapter < C extends JComponent >
	{
		private static final String ENABLED = "enabled";
		private static final String EDITABLE = "editable";
		/**
		 * Names visited by updateActionEnabledStatus; they match the five k*ActionID values.
		 */
		private static final String[] kAllActions = new String[]
		                                                   	         {
			"cut", "copy", "paste", "clear", "selectAll"							
			                                                   	         };

		private C mComponent;

		/**
		 * Listeners are added before installActions, which then marks the component so bindActions
		 * never builds a second adapter for it.
		 */
		protected JComponentAdapter( C inComponent )
		{
			super();
			mComponent = inComponent;
			mComponent.addPropertyChangeListener( EDITABLE, mPCListener );
			mComponent.addPropertyChangeListener( ENABLED, mPCListener );
			installActions();
		}

		public C getComponent()
		{
			return mComponent;
		}

		public void updateActionEnabledStatus()
		{
			// Enable or disable each wrapped action according to its checkEnabled().
			ActionMap am = getComponent().getActionMap();
			for( String id : kAllActions )
			{
				Action action = am.get( id );
				// Entries that are not EditAction wrappers, such as ones a look-and-feel supplied,
				// are left as they are.
				if( null != action && action instanceof JComponentAdapter<?>.EditAction )
				{
					action.setEnabled( ((EditAction)action).checkEnabled() );
				}
			}
		}

		public boolean canImport()
		{
			// Returns true if the component is enabled--has a valid Transferhandler & the transferhandler can import the contents currently on the system clipboard.
			return
			getComponent().isEnabled() &&
			null != getComponent().getTransferHandler() &&
			getComponent().getTransferHandler().canImport( getComponent(), getComponent().getToolkit().getSystemClipboard().getAvailableDataFlavors() );
		}

		/**
		 * Needs an enabled component with a TransferHandler whose source actions contain every bit
		 * of inOperation. Example: ops 6 → 6 & 14 = 6, so MOVE is false; ops 3 → 3 & 14 = 2 and 3
		 * & 2 = 2, so MOVE is true; COPY with ops 2 → 2 & 1 = 0, false.
		 */
		public boolean canExport( int inOperation ) 
		{ 
			if( getComponent().isEnabled() && null != getComponent().getTransferHandler() )
			{
				int ops = getComponent().getTransferHandler().getSourceActions( getComponent() );
				return 
				(
						!( TransferHandler.MOVE ==  inOperation &&
								EditActionsManager.INTERNAL_MOVE == (ops & ( EditActionsManager.INTERNAL_MOVE | EditActionsManager.EXTERNAL_MOVE ) ) ) &&
						inOperation == ( ops & inOperation )
				);
			}
			return false; 
		}
		
		public boolean canCut()
		{
			return canExport( TransferHandler.MOVE );
		}

		public boolean canCopy()
		{
			return canExport( TransferHandler.COPY );
		}

		public boolean canPaste()
		{
			return canImport();
		}

		/**
		 * Clearing removes the selection like a cut, so it asks for the same MOVE permission.
		 */
		public boolean canClear()
		{
			return canExport( TransferHandler.MOVE );
		}

		public boolean canSelectAll()
		{
			return getComponent().isEnabled();
		}

		/**
		 * Cut, copy and paste are wrapped only while the map holds the shared TransferHandler
		 * action, compared by identity, so component-specific actions stay unwrapped.
		 */
		public void installActions()
		{
			ActionMap am = getComponent().getActionMap();
			if( am.get( kCutActionID ) == TransferHandler.getCutAction() )
			{
				am.put( kCutActionID, new Cut( am.get( kCutActionID ) ) );
			}
			
			if( am.get( kCopyActionID ) == TransferHandler.getCopyAction() )
			{
				am.put( kCopyActionID, new Copy( am.get( kCopyActionID ) ) );
			}
			
			if( am.get( kPasteActionID ) == TransferHandler.getPasteAction() )
			{
				am.put( kPasteActionID, new Paste( am.get( kPasteActionID ) ) );
			}

			// Installed only when absent, so the Clear wrapper's source is null; Clear therefore
			// skips the source check and acts through the event source's TransferHandler.
			if( null == am.get( kClearActionID ) )
			{
				am.put( kClearActionID, new Clear( am.get( kClearActionID ) ) );
			}
			
			// Any present select-all entry is wrapped, wrapper or not, so a second installActions
			// would nest wrappers; the flag set below keeps bindActions from causing that.
			if( am.get( kSelectAllActionID ) != null )
			{
				am.put( kSelectAllActionID, new SelectAll( am.get( kSelectAllActionID ) ) );
			}
			
			getComponent().putClientProperty( kDidSetActionAdapters, true );				
		}

		// called when component's "enabled" or "editable" property is toggled
		private final PropertyChangeListener mPCListener = 
			new PropertyChangeListener()
			{
				@Override
				public void propertyChange( PropertyChangeEvent evt )
				{
					if( evt.getPropertyName().equals( ENABLED ) || evt.getPropertyName().equals( EDITABLE ) )
					{
						updateActionEnabledStatus();
					}
				}			
			};
		
		/**
		 * Forwards to the replaced action only while enabled, so a key binding does nothing when
		 * the adapter last judged the action unavailable.
		 */
		public class EditAction extends AbstractAction
		{
			private Action mSourceAction;
			protected EditAction( Action inSourceAction )
			{
				mSourceAction = inSourceAction;
			}
			
			/**
			 * A wrapper with no source action is never enabled; subclasses add their own can* test
			 * on top.
			 */
			protected boolean checkEnabled()
			{
				return null != mSourceAction;
			}
		
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( isEnabled() )
				{
					mSourceAction.actionPerformed( e );
				}
			}
		}
		
		public class Cut extends EditAction
		{
			public Cut( Action inSourceAction )
			{
				super( inSourceAction );
			}

			@Override
			protected boolean checkEnabled()
			{
				return super.checkEnabled() && canCut();
			}
		}
		 
		public class Copy extends EditAction
		{
			public Copy( Action inSourceAction )
			{
				super( inSourceAction );
			}

			@Override
			protected boolean checkEnabled()
			{
				return super.checkEnabled() && canCopy();
			}
		}

		public class Paste extends EditAction
		{
			public Paste( Action inSourceAction )
			{
				super( inSourceAction );
			}

			@Override
			protected boolean checkEnabled()
			{
				return super.checkEnabled() && canPaste();
			}
		}

		public class Clear extends EditAction
		{
			public Clear( Action inSourceAction )
			{
				super( inSourceAction );
			}

			@Override
			protected boolean checkEnabled()
			{
				// Ignores the null source and relies on canClear alone.
				return canClear();
			}
			
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( !isEnabled() ) return;
			
				// The target comes from the event, not the adapter, so the action works on
				// whatever JComponent fired it.
				if( !( e.getSource() instanceof JComponent ) ) return;
				
				JComponent c = (JComponent) e.getSource();
				
				if( null == c.getTransferHandler() ) return;
				
				// a move into a throw-away clipboard removes the selection
				c.getTransferHandler().exportToClipboard( c, new Clipboard( "" ), TransferHandler.MOVE );
			}
		}

		public class SelectAll extends EditAction
		{
			public SelectAll( Action inSourceAction )
			{
				super( inSourceAction );
			}

			@Override
			protected boolean checkEnabled()
			{
				return super.checkEnabled() && canSelectAll();
			}
		}
	}
	
	/**
	 * Judges edit actions by the text selection instead of TransferHandler source actions: cut and
	 * clear need an editable, enabled component with a non-empty selection, copy only an enabled
	 * one with a selection.
	 */
	public static class JTextComponentAdapter
	extends JComponentAdapter < JTextComponent >
	{
		private final MyCaretListener mCaretListener = new MyCaretListener();

		public JTextComponentAdapter( JTextComponent inComponent )
		{
			super( inComponent );
			// Every caret or selection move refreshes the enabled state, e.g. selecting text
			// enables copy.
			getComponent().addCaretListener( mCaretListener );
		}
				
		@Override
		public boolean canClear()
		{
			return
			getComponent().isEditable() &&
			getComponent().isEnabled() &&
			!( getComponent().getSelectionStart() == getComponent().getSelectionEnd() );
		}
		
		@Override
		public boolean canCopy()
		{
			return
			!( getComponent().getSelectionStart() == getComponent().getSelectionEnd() ) && getComponent().isEnabled();
		}
		
		@Override
		public boolean canCut()
		{
			return
			getComponent().isEditable() &&
			getComponent().isEnabled() &&
			!( getComponent().getSelectionStart() == getComponent().getSelectionEnd() );
		}
		
		/**
		 * True only when the selection doesn't already span the text. Example: "abc" with
		 * selection 0..3 → false; 1..3 → true; empty text, caret 0 → false.
		 */
		@Override
		public boolean canSelectAll()
		{
			return
			getComponent().isEnabled() &&
			( getComponent().getSelectionStart() != 0 || 
			getComponent().getSelectionEnd() != getComponent().getText().length() );
		}
		
		private class MyCaretListener implements CaretListener
		{
			public void caretUpdate( CaretEvent e )
			{
				updateActionEnabledStatus();
			}
		}
	}
	
	/**
	 * Refreshes enabled state on each list selection change and follows the component when it
	 * swaps selection models.
	 */
	public static class ListSelectableComponentAdapter < C extends JComponent >
	extends JComponentAdapter< C >
	{
		private final MyListener mListener = new MyListener();

		protected ListSelectableComponentAdapter( C inComponent, ListSelectionModel inListSelectionModel )
		{
			super( inComponent );
			// Without this, a replaced selection model would keep the listener and actions would
			// stop tracking the selection.
			getComponent().addPropertyChangeListener( kSelectionModel, mListener );
			// A null model is skipped here; a later "selectionModel" change still attaches the
			// listener.
			if( null != inListSelectionModel )
			{
				inListSelectionModel.addListSelectionListener( mListener );
			}
		}

		private class MyListener
		implements PropertyChangeListener, ListSelectionListener
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				// Moves the selection listener from the old model to the new; values that aren't
				// ListSelectionModel are ignored.
				if( kSelectionModel.equals( evt.getPropertyName() ) )
				{
					if( null != evt.getOldValue() && evt.getOldValue() instanceof ListSelectionModel )
					{
						((ListSelectionModel) evt.getOldValue()).removeListSelectionListener( mListener );
					}
					if( null != evt.getNewValue() && evt.getNewValue() instanceof ListSelectionModel )
					{
						((ListSelectionModel) evt.getNewValue()).addListSelectionListener( mListener );
					}
				}
			}
			
			public void valueChanged( ListSelectionEvent e )
			{
				updateActionEnabledStatus();
			}
		}
	}
	
	public static class JListAdapter
	extends ListSelectableComponentAdapter< JList >
	{
		protected JListAdapter( JList inComponent )
		{
			super( inComponent, inComponent.getSelectionModel() );
		}	
		
		/**
		 * getMinSelectionIndex is -1 for an empty selection, so cut, copy and clear need a
		 * selected item before the TransferHandler checks run.
		 */
		@Override
		public boolean canExport( int inOperation )
		{
			return
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getMinSelectionIndex() != -1 &&
			super.canExport( inOperation );
		}
		
		/**
		 * Needs at least one item and a mode other than single selection.
		 */
		@Override
		public boolean canSelectAll()
		{
			return
			getComponent().isEnabled() &&
			null != getComponent().getModel() &&
			getComponent().getModel().getSize() > 0 &&
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
		}
	}

	public static class JTableAdapter
	extends ListSelectableComponentAdapter< JTable >
	{
		/**
		 * Passes the row selection model, so only row selection changes refresh the actions.
		 */
		protected JTableAdapter( JTable inComponent )
		{
			super( inComponent, inComponent.getSelectionModel() );
		}
		
		@Override
		public boolean canExport( int inOperation )
		{
			return 
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getMinSelectionIndex() != -1 &&
			super.canExport( inOperation );
		}
		
		@Override
		public boolean canSelectAll()
		{
			return
			getComponent().isEnabled() &&
			null != getComponent().getModel() &&
			getComponent().getModel().getRowCount() > 0 &&
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
		}
	}

	public static class JTreeAdapter
	extends JComponentAdapter< JTree >
	{
		private final MyListener mListener = new MyListener();

		protected JTreeAdapter( JTree inComponent )
		{
			super( inComponent );
			getComponent().addPropertyChangeListener( kSelectionModel, mListener );
			if( null != inComponent.getSelectionModel() )
			{
				inComponent.getSelectionModel().addTreeSelectionListener( mListener );
			}
		}
		
		@Override
		public boolean canExport( int inOperation )
		{
			// Cut, copy and clear need at least one selected path before the TransferHandler
			// checks.
			return 
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getSelectionCount() > 0 &&
			super.canExport( inOperation );
		}

		private class MyListener
		implements PropertyChangeListener, TreeSelectionListener
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				if( kSelectionModel.equals( evt.getPropertyName() ) )
				{
					if( null != evt.getOldValue() && evt.getOldValue() instanceof TreeSelectionModel )
					{
						((TreeSelectionModel) evt.getOldValue()).removeTreeSelectionListener( mListener );
					}
					if( null != evt.getNewValue() && evt.getNewValue() instanceof TreeSelectionModel )
					{
						((TreeSelectionModel) evt.getNewValue()).addTreeSelectionListener( mListener );
					}
				}
			}
			public void valueChanged( TreeSelectionEvent e )
			{
				updateActionEnabledStatus();
			}
		}

		@Override
		public boolean canSelectAll()
		{
			// Needs a model with a root and a mode other than single-tree selection.
			return
			getComponent().isEnabled() &&
			null != getComponent().getModel() &&
			null != getComponent().getModel().getRoot() &&
			null != getComponent().getSelectionModel() &&
			getComponent().getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION;
		}
	}
	
	private class MyListener
	implements PropertyChangeListener
	{
		private static final String LOOK_AND_FEEL = "lookAndFeel";
		public void propertyChange( PropertyChangeEvent evt )
		{
			// Unbinds when the old owner is a Component, and again before binding to a new owner;
			// losing focus to null only unbinds.
			if( FOCUS_OWNER.equals( evt.getPropertyName() ) )
			{
				if( null != evt.getOldValue() && evt.getOldValue() instanceof Component )
				{
					unbindActions();
				}
				if( null != evt.getNewValue() && evt.getNewValue() instanceof Component )
				{
					unbindActions();
					bindActions((Component) evt.getNewValue());
				}
			} else if( LOOK_AND_FEEL.equals( evt.getPropertyName() ) )
			{
				register();
			}
		}
	}
}
