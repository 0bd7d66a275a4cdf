/*
 * Abstract Swing action base that stores a name, icon, accelerator and tooltip, setting only those
 * given, and leaves actionPerformed to subclasses. The two constructors differ only in the
 * accelerator: one takes a ready KeyStroke, and the other builds one from a key code.
 */
package com.cyvevia.af;

import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class ActionWithKeystroke extends AbstractAction
{
	public ActionWithKeystroke(String inName,
							   Icon inIcon,
							   KeyStroke inShortcut,
							   String inTooltip)
	{
		if (inName != null)
		{
			putValue(javax.swing.Action.NAME, inName);
		}

		if (inIcon != null)
		{
			putValue(Action.SMALL_ICON, inIcon);
		}

		if (inShortcut != null)
		{
			putValue(Action.ACCELERATOR_KEY, inShortcut);
		}

		if (inTooltip != null)
		{
			putValue(Action.SHORT_DESCRIPTION, inTooltip);
		}
	}

	public ActionWithKeystroke(String inName,
							   Icon inIcon,
							   int inShortcut,
							   String inTooltip)
	{
		if (inName != null)
		{
			putValue(javax.swing.Action.NAME, inName);
		}

		if (inIcon != null)
		{
			putValue(Action.SMALL_ICON, inIcon);
		}

		// A key code of 0 means no accelerator. Any other code is combined with the platform's
		// menu shortcut modifier, for example Ctrl on Windows or Command on macOS.
		if (inShortcut != 0)
		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				inShortcut,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ));
		}

		if (inTooltip != null)
		{
			putValue(Action.SHORT_DESCRIPTION, inTooltip);
		}
	}
}
