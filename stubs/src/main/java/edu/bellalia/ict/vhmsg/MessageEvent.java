package edu.bellalia.ict.vhmsg;

/**
 * Stand-in for the VHMsg client's message: an op and its arguments.
 */
public class MessageEvent {

	private final String mOp;
	private final Object mArgs;

	MessageEvent(final String inOp, final Object inArgs) {
		mOp = inOp;
		mArgs = inArgs;
	}

	/** The whole message, "op args", or "op" without arguments. */
	@Override
	public String toString() {
		return mArgs == null || mArgs.toString().isEmpty() ? mOp : mOp + " " + mArgs;
	}
}
