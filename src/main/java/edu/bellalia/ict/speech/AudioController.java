/*
 * Runs two kinds of listening on one AudioRecorder: a session, which runs from start to stop, and
 * an utterance, which runs from startUtterance to stopUtterance. Each kind has its own set of
 * registered listeners. When recording begins, the registered set is copied into an active set,
 * and that same copy is handed to stopListening, so listeners added or removed mid-recording only
 * take part in the next recording. stop ends any open utterance first, then the session, then the
 * recorder. With a null recorder the calls still track the utterance id but reach no recorder.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.audio.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class AudioController {
    public final static String kRecordingFormatExtension = ".raw";
    /**
     * rawFileNameFormat returns a pattern ending in this suffix, e.g. prefix "rec" gives
     * "rec_{0}.raw", with {0} left for whoever formats it.
     */
    private final static String kUtteranceRecordingSuffix =
        "_{0}"+kRecordingFormatExtension;

    private AudioRecorder mAudioRecorder = null;
    /**
     * Id of the utterance now being recorded; null means none, which is what isRecordingUtterance
     * tests.
     */
    private String mUtteranceID;

    private Collection<AudioRecorder.AudioListener> mSessionListeners =
        new HashSet<AudioRecorder.AudioListener>();
    /**
     * Copy of the session listeners taken when the session began; the same set is passed when the
     * session stops.
     */
    private Collection<AudioRecorder.AudioListener> mActiveSessionListeners =
        new HashSet<AudioRecorder.AudioListener>();

    private Collection<AudioRecorder.AudioListener> mUtteranceListeners =
        new HashSet<AudioRecorder.AudioListener>();
    private Collection<AudioRecorder.AudioListener> mActiveUtteranceListeners =
        new HashSet<AudioRecorder.AudioListener>();

    public AudioController(AudioRecorder inAudioRecorder) {
        mAudioRecorder = inAudioRecorder;
    }

    public void addSessionListener(AudioRecorder.AudioListener inListener) {
        // Null listeners are ignored rather than stored.
        if (inListener == null) return;
        mSessionListeners.add(inListener);
    }

    public void removeSessionListener(AudioRecorder.AudioListener inListener) {
        if (inListener == null) return;
        mSessionListeners.remove(inListener);
    }

    public void addUtteranceListener(AudioRecorder.AudioListener inListener) {
        if (inListener == null) return;
        mUtteranceListeners.add(inListener);
    }

    public void removeUtteranceListener(AudioRecorder.AudioListener inListener) {
        if (inListener == null) return;
        mUtteranceListeners.remove(inListener);
    }

    public boolean hasSessionListeners() {
        return !mSessionListeners.isEmpty();
    }

    public boolean hasUtteranceListeners() {
        return !mUtteranceListeners.isEmpty();
    }

    public AudioRecorder getAudioRecorder() {
        return mAudioRecorder;
    }

    public String getUtteranceID() {
        return mUtteranceID;
    }

    public boolean isRecordingUtterance() {
        return getUtteranceID() != null;
    }

    private void setUtteranceID(String inUtteranceID) {
        mUtteranceID = inUtteranceID;
    }

    private void startRecordingSession() {
        mActiveSessionListeners =
            new HashSet<AudioRecorder.AudioListener>(mSessionListeners);
        // Passes a null id, whereas utterance recording passes its own id.
        if (getAudioRecorder() != null) getAudioRecorder().startListening(null,  mActiveSessionListeners);
    }

    private void stopRecordingSession() {
        if (getAudioRecorder() != null) getAudioRecorder().stopListening(null, mActiveSessionListeners);
        // Replaced after stopping, so a stopped session holds no listeners.
        mActiveSessionListeners =
            new HashSet<AudioRecorder.AudioListener>();
    }

    private void startRecordingUtterance(String inID) {
        mActiveUtteranceListeners =
            new HashSet<AudioRecorder.AudioListener>(mUtteranceListeners);
        if (getAudioRecorder() != null) getAudioRecorder().startListening(inID, mActiveUtteranceListeners);
    }

    private void stopRecordingUtterance(String inID) {
        if (getAudioRecorder() != null) getAudioRecorder().stopListening(inID, mActiveUtteranceListeners);
        mActiveUtteranceListeners =
            new HashSet<AudioRecorder.AudioListener>();
    }


    public void start() throws IOException {
        if (getAudioRecorder() != null) getAudioRecorder().start();
        startRecordingSession();
    }

    public void stop() {
        // The utterance is stopped first, so its listeners are detached before the session and the
        // recorder stop.
        stopUtterance();
        stopRecordingSession();
        if (getAudioRecorder() != null) getAudioRecorder().stop();
    }

    public void startUtterance(String newID) throws IOException {
        // A second start while an utterance is open is ignored and keeps the first id:
        // startUtterance("a") followed by startUtterance("b") leaves "a".
        if (isRecordingUtterance()) return;
        // The id is stored before listening starts; a null newID leaves isRecordingUtterance
        // false, so stopUtterance will not stop that listening.
        setUtteranceID(newID);
        startRecordingUtterance(newID);
    }

    public void stopUtterance() {
        if (!isRecordingUtterance()) return;
        stopRecordingUtterance(getUtteranceID());
        // Cleared only after stopListening, so the recorder receives the same id it was started
        // with.
        setUtteranceID(null);
    }

    public static String rawFileNameFormat(File inDir, String inPrefix) {
        // With a null directory the prefix is used as given; otherwise it becomes an absolute path
        // under inDir, e.g. directory d with prefix rec gives the absolute path of d/rec followed
        // by _{0}.raw.
        return (inDir == null ? inPrefix :
                new File(inDir, inPrefix).getAbsolutePath()) +
            kUtteranceRecordingSuffix;
    }
}
