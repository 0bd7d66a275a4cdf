package com.cyvevia.awt;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * InputVerifier Class.
 *
 */
public abstract class BetterInputVerifier extends InputVerifier
{
    @SuppressWarnings("unused")
	private boolean	mDidCallVerify = false;

	/**
	 * Creates a new instance of InputVerifier
	 */
	public BetterInputVerifier()
	{
	}

	/**
	 * processVerifierResult may show a dialog or move focus, which calls this again; the flag
	 * makes those nested calls yield. Focus then returns to the input if it lost it.
	 */
	public final boolean shouldYieldFocus(JComponent input)
	{
		if (!mDidCallVerify) 
		{
			boolean ok = verify(input);
			mDidCallVerify = true;
			ok = processVerifierResult(ok, input);
			mDidCallVerify = false;

			if (input != null && !input.hasFocus()) 
			{
				input.requestFocus();
			}

			return ok;
		}

		return true;
	}

	/**
	 * Implements logic to decide what to do if user-entered data is bad
	 *
	 * @return			true if we should let focus leave, false otherwise.
	 * @param inOk		true for good user-entered data, false otherwise.
	 * @param inInput	the component entered by the user.
	 */	
	public abstract boolean processVerifierResult(boolean inOk, JComponent inInput);
}
