/*
 * Turns a Swing label into a talk pad that sets a speaking state from mouse presses and from two
 * key strokes, and reports each change to action listeners as a "start" or "stop" command. Press
 * and release input from the mouse and the key bindings goes through talkButtonPressed and
 * talkButtonReleased. Those pass it to the one installed MouseHandler: push-to-talk,
 * click-to-toggle, or one that ignores everything. A one-shot Swing timer can hold back each
 * release by a set delay. Each change of enabled, active or speaking state repaints the pad's
 * colour and text through updateState.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.af.Application;
import com.cyvevia.util.Misc;

import java.awt.AWTEventMulticaster;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SpeakButtonPad extends JLabel implements MouseListener, MouseMotionListener {
	public static final String kPropertyLockMouse = "lockMouse";
	public static final String kPropertyPushToTalk = "pushToTalk";
	public static final String kPropertyButtonReleaseDelay = "buttonReleaseDelay";

	public static final String kStartedSpeaking = "start";
	public static final String kStoppedSpeaking = "stop";

	private static final String kPressedToTalkActionKey = "kKeyPressedToTalk";
	private static final String kReleasedToTalkActionKey = "kKeyReleasedToTalk";

	private Robot mRobot = null;

	private boolean mPushToTalk = true;
	private boolean mLockMouse = false;
	private boolean mSpeaking = false;
	private boolean mActive = false;
	private boolean mMouseDown = false;

	private Color mActiveBackground = Color.gray;
	private Color mSpeakingBackground = Color.green;
	private Color mDisabledBackground  = Color.yellow;
	private Color mIdleBackground = null;

	private String mDisabledText  = "disabled";
	private String mIdleText  = "idle";
	private String mSpeakingText  = "speaking";

	private KeyStroke mFocusedWindowKeyStroke = null;
	private KeyStroke mFocusedKeyStroke = null;

	private MouseHandler mMouseHandler;

	private Timer mDelayReleaseTimer = null;

	/**
	 * Multicaster chain built by AWTEventMulticaster; null while no listener is registered.
	 */
	ActionListener actionListener = null;

	public synchronized void addActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public void fireAction(String inCommand) {
		// Reads the field once into a local, so a removal that runs at the same time cannot turn
		// it null between the check and the call.
		ActionListener listener = actionListener;
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, inCommand));
		}
	}

	/**
	 * Creates a new <code>SpeakButtonPad</code> instance, displaying
	 * both an image and a text, using the specified text, image, and
	 * horizontal aligmnet.  The text is positioned vertically in the center
	 * of the display area.
	 *
	 * @param text The text to be displayed by the label.
	 * @param icon The image to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 * defined in <code>SwingConstants</code>: <code>LEFT</code>,
	 * <code>CENTER</code>, <code>RIGHT</code>, <code>LEADING</code>
	 * or <code>TRAILING</code>.
	 * @param inReleaseDelayInMillisec The delay before a button release is handled.
	 */
	public SpeakButtonPad(String text, Icon icon, int horizontalAlignment, int inReleaseDelayInMillisec) {
		super(text, icon, horizontalAlignment);
		setFont(new Font("Default", Font.PLAIN, 18));

		// The timer's listener is the only code that performs a delayed release; it asks for the
		// handler when it fires, so a handler swapped in meanwhile receives it.
		mDelayReleaseTimer = new Timer(inReleaseDelayInMillisec, new ActionListener() {
			public void actionPerformed(ActionEvent e) { getMouseHandler().mouseReleased(); } });
		mDelayReleaseTimer.setRepeats(false);

		// Installed before the key strokes are set below, because their setters call stop and
		// start on the current handler.
		setMouseHandler(new PushToTalkHandler());

		addMouseListener(this);
		addMouseMotionListener(this);

		// Key bindings in the input maps resolve to these two action keys; the handlers only add
		// or remove the input-map entries, while the actions stay fixed.
		getActionMap().put(kPressedToTalkActionKey, new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				talkButtonPressed();
			}
		});
		getActionMap().put(kReleasedToTalkActionKey, new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				talkButtonReleased();
			}
		});

		setFocusable(true);
		setRequestFocusEnabled(true);

		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
				setBorder(BorderFactory.createLineBorder(Color.black, 2));
			}
			public void focusLost(FocusEvent event) {
				setBorder(null);
			}
		});

		setFocusedWindowKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusedKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
	}

	public float getButtonReleaseDelay() {
		// Converts the timer's millisecond delay to seconds, e.g. 250 ms gives 0.25.
		return (float) mDelayReleaseTimer.getInitialDelay() / 1000.f;
	}

	public void setButtonReleaseDelay(float inButtonReleaseDelay) {
		// Seconds are truncated to whole milliseconds, e.g. 0.25 gives 250 and 0.0015 gives 1.
		mDelayReleaseTimer.setInitialDelay((int) (inButtonReleaseDelay * 1000.f));
	}

	private void flushDelayReleaseTimer() {
		// Nothing is pending unless a delayed release is waiting.
		if (!mDelayReleaseTimer.isRunning()) { return; }

		// Stops the timer and runs its listeners at once, so the held-back release is delivered
		// now instead of being lost or arriving after a newer press.
		mDelayReleaseTimer.stop();
		ActionEvent e = new ActionEvent(this, 0, null);
		for (ActionListener al : mDelayReleaseTimer.getActionListeners()) {
			al.actionPerformed(e);
		}
	}

	private void talkButtonPressed() {
		// Flushing first keeps press and release in order: when a press comes while a release is
		// pending, the handler sees the old release and then the new press.
		flushDelayReleaseTimer();
		getMouseHandler().mousePressed();
	}

	private void talkButtonReleased() {
		// With a positive delay, each new release restarts the countdown, so only one delayed
		// release is pending at a time; with a zero delay, as the shorter constructors set, the
		// release goes to the handler at once.
		if (mDelayReleaseTimer.getInitialDelay() > 0) {
			if (mDelayReleaseTimer.isRunning()) { mDelayReleaseTimer.stop(); }
			mDelayReleaseTimer.start();
		} else {
			getMouseHandler().mouseReleased();
		}
	}

	/**
	 * Creates a <code>SpeakButtonPad</code> instance with the specified
	 * text and horizontal alignment. The label is centered vertically
	 * in its display area.
	 *
	 * @param text The text to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 * defined in <code>SwingConstants</code>: <code>LEFT</code>,
	 * <code>CENTER</code>, <code>RIGHT</code>, <code>LEADING</code>
	 * or <code>TRAILING</code>.
	 */
	public SpeakButtonPad(String text, int horizontalAlignment) {
		this(text, null, horizontalAlignment, 0);
	}

	/**
	 * Creates a <code>SpeakButtonPad</code> instance with the specified
	 * text.  The label is centered vertically and horizontally
	 * in its display area.
	 *
	 * @param text  The text to be displayed by the label.
	 */
	public SpeakButtonPad(String text) {
		this(text, null, CENTER, 0);
	}

	/**
	 * Creates a <code>SpeakButtonPad</code> instance with the specified
	 * image and horizontal alignment. The label is centered vertically
	 * in its display area.
	 *
	 * @param image  The image to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 * defined in <code>SwingConstants</code>: <code>LEFT</code>,
	 * <code>CENTER</code>, <code>RIGHT</code>, <code>LEADING</code>
	 * or <code>TRAILING</code>.
	 */
	public SpeakButtonPad(Icon image, int horizontalAlignment) {
		this(null, image, horizontalAlignment, 0);
	}

	/**
	 * Creates a <code>SpeakButtonPad</code> instance with the specified
	 * image.  The label is centered vertically and horizontally
	 * in its display area.
	 *
	 * @param image The image to be displayed by the label.
	 */
	public SpeakButtonPad(Icon image) {
		this(null, image, CENTER, 0);
	}

	/**
	 * Creates a <code>SpeakButtonPad</code> instance with no image and with
	 * placeholder text.  The label is centered vertically and horizontally
	 * in its display area.
	 */
	public SpeakButtonPad() {
		// Uses the display text "foo" and no release delay.
		this("foo", (Icon) null, CENTER, 0);
	}

	public SpeakButtonPad(int inDelayInMillisec) {
		this("foo", (Icon) null, CENTER, inDelayInMillisec);
	}

	public MouseHandler getMouseHandler()
	{
		return mMouseHandler;
	}

	public void setMouseHandler(MouseHandler inMouseHandler)
	{
		// Delivers any pending release to the outgoing handler before it is stopped, so it cannot
		// reach the new one later.
		flushDelayReleaseTimer();
		if (mMouseHandler != null) { getMouseHandler().stop(); }
		mMouseHandler = inMouseHandler;
		if (mMouseHandler != null) { getMouseHandler().start(); }
	}

	private void setMouseHandler()
	{
		// A disabled pad always gets the handler that ignores input; when enabled, the
		// push-to-talk flag picks between the other two.
		setMouseHandler(isEnabled() ?
				isPushToTalk() ? new PushToTalkHandler() : new ClickToTalkHandler() :
					new DisabledHandler()	);
	}

	public boolean isPushToTalk()
	{
		return mPushToTalk;
	}

	public void setPushToTalk(boolean inPushToTalk)
	{
		if (mPushToTalk != inPushToTalk) {
			mPushToTalk = inPushToTalk;
			setMouseHandler();
			// The old value is the negation of the new one, since the property only fires on a
			// real change.
			firePropertyChange(kPropertyPushToTalk, !mPushToTalk, mPushToTalk);
		}
	}

	public boolean isLockMouse()
	{
		return mLockMouse;
	}

	private void updateState() {
		// Precedence is disabled, then active, then speaking, then idle; the active state keeps
		// whatever text was shown before.
		if (!isEnabled()) {
			setBackground(getDisabledBackground());
			setOpaque(true);
			setText(getDisabledText());
		} else if (isActive()) {
			setBackground(getActiveBackground());
			setOpaque(true);
		} else if (isSpeaking()) {
			setBackground(getSpeakingBackground());
			setOpaque(true);
			setText(getSpeakingText());
		} else {
			setBackground(getIdleBackground());
			// A null idle background leaves the label transparent, so the parent shows through.
			setOpaque(getIdleBackground() != null);
			setText(getIdleText());
		}
		repaint();
	}

	public KeyStroke getFocusedWindowKeyStroke()
	{
		return mFocusedWindowKeyStroke;
	}

	public void setFocusedWindowKeyStroke(KeyStroke inFocusedWindowKeyStroke)
	{
		// An equal key stroke returns early and does not restart the handler.
		if (Misc.equals(mFocusedWindowKeyStroke, inFocusedWindowKeyStroke)) { return; }
		// The old binding must be removed while the field still holds it, and the new one is added
		// after the field changes.
		getMouseHandler().stop();
		mFocusedWindowKeyStroke = inFocusedWindowKeyStroke;
		getMouseHandler().start();
	}

	public KeyStroke getFocusedKeyStroke()
	{
		return mFocusedKeyStroke;
	}

	public void setFocusedKeyStroke(KeyStroke inFocusedKeyStroke)
	{
		if (Misc.equals(mFocusedKeyStroke, inFocusedKeyStroke)) { return; }
		getMouseHandler().stop();
		mFocusedKeyStroke = inFocusedKeyStroke;
		getMouseHandler().start();
	}

	public boolean isSpeaking()
	{
		return mSpeaking;
	}

	public void setSpeaking(boolean inSpeaking)
	{
		if (mSpeaking != inSpeaking) {
			mSpeaking = inSpeaking;
			updateState();
			// Fires only on a real change, so listeners get alternating start and stop commands.
			fireAction(mSpeaking ? kStartedSpeaking : kStoppedSpeaking);
		}
	}

	public void setLockMouse(boolean inLockMouse)
	{
		if (mLockMouse != inLockMouse) {
			mLockMouse = inLockMouse;
			// Turning the lock on moves the pointer to the pad's centre at once, without waiting
			// for mouse motion.
			if (mLockMouse) { placeMouse(); }
			firePropertyChange(kPropertyLockMouse, !mLockMouse, mLockMouse);
		}
	}

	public boolean isActive()
	{
		return mActive;
	}

	public void setActive(boolean inActive)
	{
		if (mActive != inActive) {
			mActive = inActive;
			updateState();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Without this early return, a repeated call would build a new handler and reset the
		// speaking state.
		if (enabled == isEnabled()) { return; }
		// The superclass call comes first, so isEnabled already gives the new value when
		// setMouseHandler picks a handler.
		super.setEnabled(enabled);
		setMouseHandler();
		updateState();
	}

	public Color getActiveBackground()
	{
		return mActiveBackground;
	}

	public void setActiveBackground(Color inActiveBackground)
	{
		mActiveBackground = inActiveBackground;
		updateState();
	}

	public Color getSpeakingBackground()
	{
		return mSpeakingBackground;
	}

	public void setSpeakingBackground(Color inSpeakingBackground)
	{
		mSpeakingBackground = inSpeakingBackground;
		updateState();
	}

	public Color getDisabledBackground()
	{
		return mDisabledBackground;
	}

	public void setDisabledBackground(Color inDisabledBackground)
	{
		mDisabledBackground = inDisabledBackground;
		updateState();
	}

	public Color getIdleBackground()
	{
		return mIdleBackground;
	}

	public void setIdleBackground(Color inIdleBackground)
	{
		mIdleBackground = inIdleBackground;
		updateState();
	}

	public String getDisabledText()
	{
		return mDisabledText;
	}

	public void setDisabledText(String inDisabledText)
	{
		mDisabledText = inDisabledText;
		updateState();
	}

	public String getIdleText()
	{
		return mIdleText;
	}

	public void setIdleText(String inIdleText)
	{
		mIdleText = inIdleText;
		updateState();
	}

	public String getSpeakingText()
	{
		return mSpeakingText;
	}

	public void setSpeakingText(String inSpeakingText)
	{
		mSpeakingText = inSpeakingText;
		updateState();
	}

	public boolean isMouseDown() {
		return mMouseDown;
	}

	public void setMouseDown(boolean inMouseDown) {
		// Tracks whether the primary button is held, so a handler installed during a press can
		// resume it in start.
		mMouseDown = inMouseDown;
	}

	private void placeMouse(MouseEvent e) {
		// Holding Shift lets the pointer move freely while the lock is on.
		if (isLockMouse() && !e.isShiftDown()) { placeMouse(); }
	}

	private void placeMouse() {
		final Robot r = getRobot();
		if (r != null) {
			// The pad's centre in its own coordinates, e.g. a 100 by 40 pad gives (50, 20),
			// converted to screen coordinates for the Robot.
			Point p = new Point(getWidth() / 2, getHeight() / 2);
			SwingUtilities.convertPointToScreen(p, this);
			r.mouseMove(p.x, p.y);
		}
	}

	private Robot getRobot() {
		if (mRobot == null) {
			try {
				// If creating the Robot fails, the error is logged and mRobot stays null, so the
				// next call tries again and the pointer is not moved this time.
				mRobot = new Robot();
			} catch (AWTException e) {
				Application.logThrowable(e);
			}
		}
		return mRobot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent e) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		placeMouse(e);
		getMouseHandler().mouseEntered();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		placeMouse(e);
		getMouseHandler().mouseExited();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// Only the primary button talks; other buttons are ignored for both press and release.
		if (e.getButton() != MouseEvent.BUTTON1) { return; }
		setMouseDown(true);
		talkButtonPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) { return; }
		setMouseDown(false);
		talkButtonReleased();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		placeMouse(e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		placeMouse(e);
	}

	/**
	 * Strategy that setMouseHandler installs; start binds key strokes and stop unbinds them and
	 * clears the state the handler set.
	 */
	private interface MouseHandler {
		void start();
		void stop();

		void mouseEntered();
		void mouseExited();
		void mousePressed();
		void mouseReleased();
	}

	/**
	 * Installed while the pad is disabled; it neither binds keys nor changes state.
	 */
	private final class DisabledHandler implements MouseHandler {
		@Override
		public void start() {}
		@Override
		public void stop() {}

		@Override
		public void mouseEntered() {}
		@Override
		public void mouseExited() {}
		@Override
		public void mousePressed() {}
		@Override
		public void mouseReleased() {}
	}

	/**
	 * Speaking lasts exactly as long as the button or key is held, with any release delay added.
	 */
	private final class PushToTalkHandler implements MouseHandler {
		@Override
		public void mouseEntered() {}
		@Override
		public void mouseExited() {}
		
		public void putKeyStroke(int inCondition, KeyStroke inKeyStroke) {
			if (inKeyStroke == null) { return; }
			// Binds both the key-up and the key-down forms of the configured key code and
			// modifiers, so the press and release actions each get their own entry.
			getInputMap(inCondition).put(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), true), kReleasedToTalkActionKey);
			getInputMap(inCondition).put(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), false), kPressedToTalkActionKey);
		}
		
		public void removeKeyStroke(int inCondition, KeyStroke inKeyStroke) {
			if (inKeyStroke == null) { return; }
			getInputMap(inCondition).remove(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), true));
			getInputMap(inCondition).remove(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), false));
		}
		
		@Override
		public void start() {
			putKeyStroke(JComponent.WHEN_IN_FOCUSED_WINDOW, mFocusedWindowKeyStroke);
			putKeyStroke(JComponent.WHEN_FOCUSED, mFocusedKeyStroke);
			
			// Resumes a press that was in progress when this handler was installed, e.g. when
			// push-to-talk is switched on while the button is held.
			if (isMouseDown()) { talkButtonPressed(); }
		}

		@Override
		public void stop() {
			removeKeyStroke(JComponent.WHEN_IN_FOCUSED_WINDOW, mFocusedWindowKeyStroke);
			removeKeyStroke(JComponent.WHEN_FOCUSED, mFocusedKeyStroke);

			// Ends any speech this handler started, which fires "stop" if speaking was on.
			setSpeaking(false);
		}

		@Override
		public void mousePressed() {
			setSpeaking(true);
		}
		@Override
		public void mouseReleased() {
			setSpeaking(false);
		}
	}

	/**
	 * A full click toggles speaking: the press arms the pad and the release flips speaking, so two
	 * clicks start and then stop it.
	 */
	private final class ClickToTalkHandler implements MouseHandler {
		/**
		 * A separate flag from the outer mMouseDown that only this handler sets; it lets
		 * mouseEntered and mouseExited tell whether a press is in progress.
		 */
		private boolean mMouseDown = false;

		@Override
		public void mouseEntered() {
			if (mMouseDown) { setActive(true); }
		}

		@Override
		public void mouseExited() {
			// Leaving while held disarms the pad, so releasing outside does not toggle; coming
			// back in while still held arms it again.
			if (mMouseDown) { setActive(false); }
		}

		public void putKeyStroke(int inCondition, KeyStroke inKeyStroke) {
			if (inKeyStroke == null) { return; }
			// Key down arms the pad and key up toggles speaking, as with a mouse click.
			getInputMap(inCondition).put(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), true), kReleasedToTalkActionKey);
			getInputMap(inCondition).put(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), false), kPressedToTalkActionKey);
		}
		
		public void removeKeyStroke(int inCondition, KeyStroke inKeyStroke) {
			if (inKeyStroke == null) { return; }
			getInputMap(inCondition).remove(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), true));
			getInputMap(inCondition).remove(KeyStroke.getKeyStroke(inKeyStroke.getKeyCode(), inKeyStroke.getModifiers(), false));
		}
		
		@Override
		public void start() {
			putKeyStroke(JComponent.WHEN_IN_FOCUSED_WINDOW, mFocusedWindowKeyStroke);
			putKeyStroke(JComponent.WHEN_FOCUSED, mFocusedKeyStroke);
			
			if (isMouseDown()) { talkButtonPressed(); }
		}

		@Override
		public void stop() {
			removeKeyStroke(JComponent.WHEN_IN_FOCUSED_WINDOW, mFocusedWindowKeyStroke);
			removeKeyStroke(JComponent.WHEN_FOCUSED, mFocusedKeyStroke);

			// Clears both the armed state and any toggled-on speech, so the pad does not stay in
			// those states after a switch of handler.
			setActive(false);
			setSpeaking(false);
		}

		@Override
		public void mousePressed() {
			mMouseDown = true;
			setActive(true);
		}
		@Override
		public void mouseReleased() {
			mMouseDown = false;
			if (isActive()) {
				setActive(false);
				// Flips the state, e.g. idle goes to speaking and fires "start"; the next full
				// click fires "stop".
				setSpeaking(!isSpeaking());
			}
		}
	}
}
