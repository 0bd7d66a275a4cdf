package edu.bellalia.ict.speech;

import java.util.EventListener;

/**
 * This is a general purpose speech recognizer interface
 * 
 */
public interface SpeechRecognizer {

	/**
	 * Marker type. Each recognizer extends it with its own callbacks, for example
	 * SonicTextDetector.Listener and ToneDetector.Listener.
	 */
	public interface SpeechListener extends EventListener {}

	/**
	 * When being set to <code>true</code> the recognizer
	 * becomes activated for voice acceptance and recognition.
	 * @param inRecognizing whether the recognizer should be active
	 */
	public void setRecognizing(boolean inRecognizing);
	
	/**
	 * @return <code>true</code> if the recognizer is in its
	 * recognition mode and can accept voice input.
	 */
	public boolean isRecognizing();

	/**
	 * Add the application-specific speech listener
	 * @param inListener the listener to add
	 */
	public void addSpeechListener(SpeechListener inListener);
	
	/**
	 * Remove the application-specific speech listener.
	 * @param inListener the listener to remove
	 */
	public void removeSpeechListener(SpeechListener inListener);
}
