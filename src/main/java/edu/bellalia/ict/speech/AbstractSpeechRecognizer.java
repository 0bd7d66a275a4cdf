/*
 * Base speech recognizer with two parts: a recognizing flag, whose changes are announced to
 * property listeners under kRecognizing, and a broadcaster holding SpeechListener objects.
 * Subclasses call listener methods through a dispatcher obtained from getSpeechDispatcher.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.util.model.ModelBroadcaster;
import com.cyvevia.util.model.ModelPropertyChangeSupport;

public class AbstractSpeechRecognizer
    extends ModelPropertyChangeSupport
    implements SpeechRecognizer {

    public final static String kRecognizing = "recognizing";
    private ModelBroadcaster<SpeechListener> mListeners;
    private boolean mRecognizing = false;

    public AbstractSpeechRecognizer() {
        super(false, true, true);
        mListeners = new ModelBroadcaster<SpeechListener>(
            SpeechListener.class, false, true, true);
    }

    @Override
    public void setRecognizing(final boolean inRecognizing) {
        boolean oldValue = mRecognizing;
        mRecognizing = inRecognizing;
        // Fires with both the old and the new value, so observers can tell whether the flag
        // actually changed.
        firePropertyChange(kRecognizing, oldValue, mRecognizing);
    }

    @Override
    public boolean isRecognizing() {
        return mRecognizing;
    }

    @Override
    public synchronized void addSpeechListener(SpeechListener l) {
        mListeners.addListener(l);
    }

    @Override
    public synchronized void removeSpeechListener(SpeechListener l) {
        mListeners.removeListener(l);
    }

    /**
     * inClass names the listener interface whose methods the dispatcher exposes; EmotionDetector,
     * for example, passes its Listener so it can call handleEmotion.
     */
    protected <T> T getSpeechDispatcher(Class<T> inClass) {
        return mListeners.getDispatcher(inClass);
    }
}
