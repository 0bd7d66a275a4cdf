/*
 * Action that mirrors another "source" Action. bind copies chosen properties from the source,
 * listens for its changes to stay in sync, and forwards actionPerformed to it. bind saves this
 * action's prior values for those keys, and unbind writes them back and disables the action. A
 * source can also be looked up by ID in a JComponent's ActionMap.
 */
package com.cyvevia.af;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class BindableAction extends AbstractAction
{
	/**
	 * This set omits NAME and ACCELERATOR_KEY, so a normal bind keeps this action's own text and
	 * shortcut. kAllActionKeys, used by the copy constructor, includes them.
	 */
	private static final String[] kActionKeys = { 
		Action.SHORT_DESCRIPTION,
		Action.LONG_DESCRIPTION,
		Action.SMALL_ICON,
		Action.ACTION_COMMAND_KEY,
		Action.MNEMONIC_KEY,
		Action.SELECTED_KEY,
		Action.DISPLAYED_MNEMONIC_INDEX_KEY,
		Action.LARGE_ICON_KEY
		};

	private static final String[] kAllActionKeys = { 
		Action.NAME,
		Action.SHORT_DESCRIPTION,
		Action.LONG_DESCRIPTION,
		Action.SMALL_ICON,
		Action.ACTION_COMMAND_KEY,
		Action.ACCELERATOR_KEY,
		Action.MNEMONIC_KEY,
		Action.SELECTED_KEY,
		Action.DISPLAYED_MNEMONIC_INDEX_KEY,
		Action.LARGE_ICON_KEY
		};

	/**
	 * Only non-null values are put into the map, so keys the action lacks are absent rather than
	 * mapped to null.
	 */
	public static Map<String,Object> getActionProperties(Action inAction,
														 String[] inKeys)
	{
		Map<String,Object> properties = new HashMap<String,Object>();
		for (String k : inKeys)
		{
			Object v = inAction.getValue(k);
			if (v != null)
				properties.put(k, v);
		}
		return properties;
	}

	public static void setActionProperties(Action inAction,
										   Map<String,Object> inProperties)
	{
		for (Map.Entry<String,Object> me : inProperties.entrySet())
			inAction.putValue(me.getKey(), me.getValue());
	}

	public BindableAction()
	{}

	/**
	 * Starts disabled and stays so until bound to a source.
	 */
	public BindableAction(String text, int shortcut)
	{
		super(text);
		setEnabled(false);
		if (shortcut != 0)
		{
			putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(shortcut,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
	}

	public BindableAction(Action inSourceAction)
	{
		bind(inSourceAction, kAllActionKeys);
	}

	public void bind(Action inAction)
	{
		bind(inAction, kActionKeys);
	}

	public void bind(Action inAction, String[] inKeys)
	{
		// Detaches from the previous source first. Otherwise the old source would keep pushing its
		// changes into this action.
		if (mSourceAction != null)
			mSourceAction.removePropertyChangeListener(mPropertyChangeListener);
		mSourceAction = inAction;

		// Binding to null leaves the current property values and enabled state untouched.
		if (inAction == null) return;

		// put current in saved
		mSavedProps = new HashMap<String,Object>();
		// The saved values may be null, and restoring them writes null back for keys this action
		// did not have.
		for (String k : inKeys)
			mSavedProps.put(k, getValue(k));
		// copy source
		setActionProperties(this, getActionProperties(inAction, inKeys));

		inAction.addPropertyChangeListener(mPropertyChangeListener);
		// The enabled state is not a property key, so it is copied separately.
		setEnabled(inAction.isEnabled());
	}
	
	public final void bind(Component inComponent, String inID)
	{
		bind(inComponent, inID, kActionKeys);
	}

	protected void bind(Component inComponent, String inID, String[] inKeys)
	{
		// The component is recorded even when it is not a JComponent, and in that case the source
		// is left unchanged. An ID missing from the ActionMap yields a null source.
		mComponent = inComponent;
		if (!(inComponent instanceof JComponent))
			return;

		JComponent jc = (JComponent)inComponent;
		bind(jc.getActionMap().get(inID), inKeys);
	}

	public void unbind()
	{
		unbind(getSourceAction());
		mComponent = null;
	}

	public void unbind(Action inAction)
	{
		if (inAction != null)
		{
			// Restoring the saved properties fires this action's own property change events.
			inAction.removePropertyChangeListener(mPropertyChangeListener);
			// put saved
			setActionProperties(this, mSavedProps);
		}
		// Disables the action even when there was no source.
		setEnabled(false);
	}

	private class MyPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// "enabled" goes through setEnabled. Every other change is copied by name, including
			// keys outside the bound key list.
			if ("enabled".equals(evt.getPropertyName()))
				setEnabled((Boolean)evt.getNewValue());
			else
				putValue(evt.getPropertyName(), evt.getNewValue());
		}
	}

	/**
	 * The same listener instance is added and removed, so removal matches the object that was
	 * registered.
	 */
	private final MyPropertyChangeListener mPropertyChangeListener =
		new MyPropertyChangeListener();

	private Component mComponent;
	
	public Component getComponent()
	{ return mComponent; }
	
	public void actionPerformed(ActionEvent inEvent)
	{
		// Does nothing while there is no source. Otherwise it passes on a new event whose source
		// is the bound component when set, or else the original event's source, keeping the ID,
		// command, timestamp and modifiers.
		if (getSourceAction() == null) return;

		getSourceAction().actionPerformed(
			new ActionEvent(getComponent() != null ? getComponent() : inEvent.getSource(),
				inEvent.getID(),
				inEvent.getActionCommand(),
				inEvent.getWhen(),
				inEvent.getModifiers()));
	}

	private Action mSourceAction;
	public Action getSourceAction()
	{ return mSourceAction; }

	private Map<String,Object> mSavedProps;
}
