package edu.bellalia.ict.speech;

import com.cyvevia.util.Misc;

import java.io.IOException;

/**
 * This low-level class communicates with a tone detection
 * recognition engine through the socket channel.
 * 
 */
public class ToneDetector extends SocketSpeechRecognizer {

	/**
	 * This listener interface is called by the ToneDetector.
	 */
	public interface Listener extends SpeechRecognizer.SpeechListener {
		public void handleTone(Tone inTone);
	}

	/**
	 * This enumeration provides mapping between the engine
	 * textual representation and the speaker facing text
	 * and the textual representation used in messages to
	 * other components.
	 */
	public enum Tone {
		/**
		 * Engine text must match the token sent by the engine exactly; the lookup is
		 * case-sensitive.
		 */
		DOWN("down", "Down", "down"),
		FLAT("flat", "Flat", "flat"),
		UP("up", "Up", "up");

		private final String mEngineText;
		private final String mDisplayText;
		private final String mMessageText;

		private Tone(String inEngineText, String inDisplayText, String inMessageText) {
			mEngineText = inEngineText;
			mDisplayText = inDisplayText;
			mMessageText = inMessageText;
		}

		@Override
		public String toString() { return getDisplayText(); }

		public String getEngineText() { return mEngineText; }
		public String getDisplayText() { return mDisplayText; }
		public String getMessageText() { return mMessageText; }

		/**
		 * Linear scan over the constants. Unknown or null-mismatched text throws
		 * IllegalArgumentException and never returns null.
		 */
		public static Tone valueForEngineText(String inEngineText) {
			for (Tone t : Tone.values()) {
				if (t.getEngineText().equals(inEngineText)) return t;
			}
			throw new IllegalArgumentException("Unknown Tone \"" + inEngineText + "\"");
		}
	}

	@Override
	protected void listenForData() throws IOException {
		// the line read will end with a space char
		final String line = readLine(' ');
		
		// process the line	
		try {		
			getSpeechDispatcher(Listener.class).handleTone(Tone.valueForEngineText(line));
		} catch (final IllegalArgumentException ex) {
			// An unknown tone token is turned into an IOException, so callers of listenForData see
			// it as a read failure.
			throw Misc.makeIOException(ex);
		}
	}
}
