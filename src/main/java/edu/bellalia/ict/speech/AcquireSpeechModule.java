package edu.bellalia.ict.speech;

import com.cyvevia.af.Application;
import com.cyvevia.audio.IndexedFileAudioListener;
import com.cyvevia.audio.JavaAudioRecorder;
import com.cyvevia.audio.SoundLevelAudioListener;
import com.cyvevia.audio.VolumeLevelProgressBar;
import com.cyvevia.util.UserDefaults;
import edu.bellalia.ict.net.IPCEvent;
import edu.bellalia.ict.net.InvokeOnEventThread;
import edu.bellalia.ict.net.MREModule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.sound.sampled.AudioFormat;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * The speech component: an MRE module that records utterances from the microphone, streams them to the speech
 * recognizer configured by -config, and sends the recognized text on the bus as the NLU reads it. The talk pad, or the
 * acquireSpeech commands, start and stop an utterance.
 */
public class AcquireSpeechModule extends MREModule implements AcquireSpeechEvent {

	/** The section of the recognizer configuration to use. */
	public static final String kPropertyGender = "gender";
	/** The folder that keeps the recorded utterances, one file each; none are kept without it. */
	public static final String kPropertyUtteranceFolder = "utteranceFolder";
	/** The tone detection server, host:port; no tone detection without it. */
	public static final String kPropertyToneServer = "toneServer";
	/** The emotion detection server, host:port; no emotion detection without it. */
	public static final String kPropertyEmotionServer = "emotionServer";

	/** 16 kHz, 16-bit, mono, signed, little-endian samples, as the recognizer reads them. */
	private static final AudioFormat kAudioFormat = new AudioFormat(16000, 16, 1, true, false);

	/**
	 * The recognition results of an utterance. The words of the text follow the utterance ID, the number of the result
	 * and the tone and emotion of the utterance.
	 */
	public interface vrSpeech {
		@IPCEvent(name = "vrSpeech partial")
		void partial(String inID, int inNumber, String inTone, String inEmotion, String inText);

		@IPCEvent(name = "vrSpeech interp")
		void interp(String inID, int inNumber, String inTone, String inEmotion, String inText);

		@IPCEvent(name = "vrSpeech asr-complete")
		void asrComplete(String inID);
	}

	private final JavaAudioRecorder mRecorder = new JavaAudioRecorder(kAudioFormat, SonicAudioClient.kDefaultSonicChunkSizeInSec);
	private final AudioController mAudioController = new AudioController(mRecorder);
	private SpeakButtonPad mPad;
	/** The current or last utterance. */
	private String mUtteranceID = null;
	private int mPartialCount = 0;
	private ToneDetector.Tone mTone = ToneDetector.Tone.FLAT;
	private EmotionDetector.Emotion mEmotion = EmotionDetector.Emotion.NEUTRAL;

	public AcquireSpeechModule(final String[] inArgs) {
		super("Acquire Speech", "acquireSpeech", inArgs);
	}

	public static void main(final String[] inArgs) {
		new AcquireSpeechModule(inArgs).run();
	}

	@Override
	protected UserDefaults makeUserDefaults() {
		UserDefaults ud = super.makeUserDefaults();
		ud.add(kPropertyGender, "Speaker gender: the section of the recognizer configuration to use", "male");
		ud.add(kPropertyUtteranceFolder, "Folder to keep the recorded utterances in", null);
		ud.add(kPropertyToneServer, "Tone detection server, host:port", null);
		ud.add(kPropertyEmotionServer, "Emotion detection server, host:port", null);
		return ud;
	}

	@Override
	protected void initializeIPCListeners() throws IOException {
		super.initializeIPCListeners();
		getIPCController().subscribe(this);
	}

	/** The module window with the talk pad above the Quit button and the level meter below. */
	@Override
	protected JFrame makeWindow() {
		mPad = new SpeakButtonPad();
		mPad.setText(mPad.getIdleText());
		mPad.setPreferredSize(new Dimension(260, 120));
		mPad.addActionListener(e -> setSpeaking(e.getActionCommand().equals(SpeakButtonPad.kStartedSpeaking)));
		final SoundLevelAudioListener level = new SoundLevelAudioListener();
		final VolumeLevelProgressBar meter = new VolumeLevelProgressBar();
		new Timer(1000 / 25, e -> meter.setValue(level.getLevel())).start();
		mAudioController.addSessionListener(level);

		JFrame window = super.makeWindow();
		window.add(mPad, BorderLayout.NORTH);
		window.add(meter, BorderLayout.SOUTH);
		if (!restoreWindowBounds(kPropertyWindow, window)) {
			window.pack();
		}
		return window;
	}

	/** Starts the module, connects the recognizer and the detectors that are configured, and starts recording. */
	@Override
	protected void start() throws Exception {
		super.start();
		if (getPreferences().get(kPropertyConfig) != null) {
			listen(new JavaSonicSpeechRecognizer(new File(getPreferences().get(kPropertyConfig)), getPreferences().get(kPropertyGender)), new SonicTextDetector.Listener() {
				public void handlePartialOutput(final String inText) {
					getIPCController().eventDispatcher(vrSpeech.class).partial(mUtteranceID, ++mPartialCount, mTone.getMessageText(), mEmotion.getMessageText(), inText);
				}

				public void handleCompleteOutput(final String inText) {
					getIPCController().eventDispatcher(vrSpeech.class).interp(mUtteranceID, 1, mTone.getMessageText(), mEmotion.getMessageText(), inText);
					getIPCController().eventDispatcher(vrSpeech.class).asrComplete(mUtteranceID);
				}

				public void handleNBest(final String inLine) {
					Application.getLogger().info(inLine);
				}
			});
		}
		listenToDetector(kPropertyToneServer, new ToneDetector(), (ToneDetector.Listener) inTone -> mTone = inTone);
		listenToDetector(kPropertyEmotionServer, new EmotionDetector(), (EmotionDetector.Listener) inEmotion -> mEmotion = inEmotion);
		if (getPreferences().get(kPropertyUtteranceFolder) != null) {
			mAudioController.addUtteranceListener(new IndexedFileAudioListener(AudioController.rawFileNameFormat(new File(getPreferences().get(kPropertyUtteranceFolder)), getComponentID()), kAudioFormat));
		}
		mAudioController.start();
	}

	/** Streams the utterances to the recognizer, whose results go to the listener. */
	private void listen(final SocketSpeechRecognizer inRecognizer, final SpeechRecognizer.SpeechListener inListener) {
		inRecognizer.addSpeechListener(inListener);
		mAudioController.addUtteranceListener(new SonicAudioClient(inRecognizer, kAudioFormat.getSampleRate(), kAudioFormat.getSampleSizeInBits() / 8));
	}

	/** Connects the detector to the server of the setting, if there is one, and listens to it. */
	private void listenToDetector(final String inKey, final SocketSpeechRecognizer inDetector, final SpeechRecognizer.SpeechListener inListener) throws IOException {
		String address = getPreferences().get(inKey);
		if (address != null) {
			int colon = address.lastIndexOf(':');
			inDetector.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
			listen(inDetector, inListener);
		}
	}

	/** Starts or stops an utterance as the talk pad starts or stops speaking, and announces it. */
	private void setSpeaking(final boolean inSpeaking) {
		AcquireSpeechEvent events = getIPCController().eventDispatcher(AcquireSpeechEvent.class);
		if (inSpeaking) {
			mUtteranceID = String.valueOf(System.currentTimeMillis());
			mPartialCount = 0;
			try {
				mAudioController.startUtterance(mUtteranceID);
			} catch (IOException e) {
				displayErrorMessage(e);
			}
			events.acquireSpeech_started(mUtteranceID, mRecorder.getRecordingTimeInMilliseconds());
		} else {
			mAudioController.stopUtterance();
			events.acquireSpeech_stopped(mUtteranceID, mRecorder.getRecordingTimeInMilliseconds());
		}
	}

	// ----------------------------------------------------------------------
	//
	// AcquireSpeechEvent: the commands received
	//
	// ----------------------------------------------------------------------

	@InvokeOnEventThread
	public void acquireSpeech_start() {
		try {
			mAudioController.start();
		} catch (IOException e) {
			displayErrorMessage(e);
		}
	}

	@InvokeOnEventThread
	public void acquireSpeech_stop() {
		mAudioController.stop();
	}

	@InvokeOnEventThread
	public void acquireSpeech_setupAudio() {
		acquireSpeech_stop();
		mRecorder.showSettingsDialog();
		acquireSpeech_start();
	}

	/** Sent by this module. */
	public void acquireSpeech_started(final String inID, final long inTimestamp) {}

	/** Sent by this module. */
	public void acquireSpeech_stopped(final String inID, final long inTimestamp) {}

	@InvokeOnEventThread
	public void acquireSpeech_startListening() {
		mPad.setSpeaking(true);
	}

	@InvokeOnEventThread
	public void acquireSpeech_stopListening() {
		mPad.setSpeaking(false);
	}

	public void acquireSpeech_mute() {
		mRecorder.setMuted(true);
	}

	public void acquireSpeech_unmute() {
		mRecorder.setMuted(false);
	}

	public void acquireSpeech_next() {}
}
