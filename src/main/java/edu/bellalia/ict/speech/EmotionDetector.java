/*
 * Reads emotion labels from the recognizer's socket and passes each one to Listener.handleEmotion.
 * Each label is the text up to a space, and it is matched against the engine spellings defined in
 * Emotion.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.util.Misc;

import java.io.IOException;

public class EmotionDetector extends SocketSpeechRecognizer {
    static public interface Listener extends SpeechListener {
        void handleEmotion(Emotion inEmotion);
    }
    
    static public enum Emotion {
        /**
         * The first text is the spelling the engine sends and must match exactly; the second is
         * shown to people, and the third is used in messages.
         */
        NEUTRAL("Nuetral", "Neutral", "nuetral"),
        NEGATIVE("Negative", "Negative", "negative");
        
        private final String mEngineText;
        private final String mDisplayText;
        private final String mMessageText;
        
        private Emotion(String inEngineText, String inDisplayText,
                String inMessageText) {
            mEngineText = inEngineText;
            mDisplayText = inDisplayText;
            mMessageText = inMessageText;
        }
        
        @Override
        public String toString() {
            return getDisplayText();
        }

        public String getEngineText() {
            return mEngineText;
        }
        
        public String getDisplayText() {
            return mDisplayText;
        }
        
        public String getMessageText() {
            return mMessageText;
        }
        
        /**
         * Searches the values in order, comparing engine text case-sensitively; unknown or null
         * text throws IllegalArgumentException.
         */
        static public Emotion valueForEngineText(String inEngineText) {
            for (Emotion t : Emotion.values()) {
                if (t.getEngineText().equals(inEngineText))
                    return t;
            }
            throw new IllegalArgumentException("Unknown Emotion \"" + 
                    inEngineText + "\"");
        }
    }
    
    @Override
    protected void listenForData() throws IOException {
        // At end of stream readLine throws EOFException, which ends the read loop in
        // SocketSpeechRecognizer.
        String line = readLine(' ');
        try {
            getSpeechDispatcher(Listener.class).handleEmotion(
                    Emotion.valueForEngineText(line));
        } catch (IllegalArgumentException ex) { 
            // Turns an unknown label into an IOException, so the read loop treats it like a stream
            // error and ends instead of skipping the label.
            throw Misc.makeIOException(ex);
        }

    }

}
