package edu.bellalia.ict.speech;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This low-level class communicates with Sonic recognition engine
 * through the socket channel and dispatches the recognized text
 * to the registered listeners.
 * 
 */
public class SonicTextDetector extends SocketSpeechRecognizer {

	/**
	 * This listener interface is called by the SonicTextDetector.
	 */
	public interface Listener extends SpeechRecognizer.SpeechListener {
		public void handleNBest(String inLine);
		public void handleCompleteOutput(String inLine);
		public void handlePartialOutput(String inLine);
	}
	
	/**
	 * Sonic result matching regex patterns
	 */
	private static Pattern kSpeechDone = Pattern.compile("<text>(.*?)</text>");
	private static Pattern kSpeechPogress = Pattern.compile("<partial_hyp>(.*?)</partial_hyp>");

	@Override
	protected void listenForData() throws IOException {
		// data ends with a line feed
		final String line = readLine('\n');
		
		// process argument line
		final Listener listener = getSpeechDispatcher(Listener.class);
		// N-best lines are passed on whole and are checked before the tag patterns.
		if (line.startsWith("<nbest")) {
			listener.handleNBest(line);
			
		} else {
			// matches() needs the whole line to be one tag pair, and group 1 is the text inside
			// it. A line that matches none of the three forms is dropped silently.
			Matcher m = kSpeechDone.matcher(line);
			if (m.matches()) {
				listener.handleCompleteOutput(m.group(1));

			} else {
				m = kSpeechPogress.matcher(line);
				if (m.matches()) {
					listener.handlePartialOutput(m.group(1));
				}
			}
		}
	}
}
