/*
 * Tests the audio path from microphone to recognizer server. A recorder reads a generated WAV file
 * and feeds a SonicAudioClient, and the recognizer reports partial, complete and n-best output to
 * its listener. Other tests cover a recording stopped right after it starts, and a recognizer that
 * reconnects. The package-level helpers are also used by AcquireSpeechModuleTest.
 */
package edu.bellalia.ict.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevia.audio.JavaAudioRecorder;
import com.cyvevia.audio.WavFileMicrophone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SonicAudioClientTest {

	/**
	 * 16 kHz, 16-bit, mono, signed, little-endian: two bytes per frame, so 32000 bytes hold one
	 * second.
	 */
	static final AudioFormat kFormat = new AudioFormat(16000, 16, 1, true, false);

	/** Makes the microphone stream one second of samples of value 1. */
	static void useMicrophoneWAV() throws IOException {
		byte[] samples = new byte[32000];
		// In little-endian order the even byte is a sample's low byte, so every sample is 1. That
		// is the peak="1" the n-best line reports.
		for (int i = 0; i < samples.length; i += 2) {
			samples[i] = 1;
		}
		File file = File.createTempFile("microphone", ".wav");
		file.deleteOnExit();
		// The length is given in frames: 16000 frames of two bytes each.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), kFormat, 16000), AudioFileFormat.Type.WAVE, file);
		System.setProperty(WavFileMicrophone.kPropertyFile, file.getPath());
	}

	/** A recognizer configuration for the server at the port. */
	static File asrConfig(final int inPort) throws IOException {
		File file = File.createTempFile("asr", ".plist");
		file.deleteOnExit();
		// The server address is written as host:port in a minimal plist.
		Files.writeString(file.toPath(), "<plist version=\"1.0\"><dict><key>sonic_server</key><string>127.0.0.1:" + inPort + "</string></dict></plist>");
		return file;
	}

	@Test
	public void anUtteranceFromTheMicrophoneReachesTheServerInItsByteOrderAndThePartialAndCompleteTextComeBack() throws Exception {
		useMicrophoneWAV();
		ServerSocket server = SonicServer.start(0, "text", "hello captain");
		JavaSonicSpeechRecognizer recognizer = new JavaSonicSpeechRecognizer(asrConfig(server.getLocalPort()), "male");
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		recognizer.addSpeechListener(new SonicTextDetector.Listener() {
			public void handlePartialOutput(final String inText) {
				results.add("partial " + inText);
			}

			public void handleCompleteOutput(final String inText) {
				results.add("complete " + inText);
			}

			public void handleNBest(final String inLine) {
				results.add(inLine);
			}
		});
		JavaAudioRecorder recorder = new JavaAudioRecorder(kFormat, 0.2f);
		SonicAudioClient client = new SonicAudioClient(recognizer, 16000, 2);
		recorder.start();
		// the utterance starts after the first chunk, which holds the header of the recorder's stream
		while (recorder.getRecordingTimeInMilliseconds() == 0) {
			Thread.sleep(10);
		}
		recorder.startListening("u1", client);
		Thread.sleep(500);
		recorder.stopListening("u1", client);

		List<String> received = new ArrayList<String>();
		String result;
		// Collects every result before the complete one. If nothing arrives for 10 seconds, poll
		// returns null and the test fails with a NullPointerException.
		while (!(result = results.poll(10, TimeUnit.SECONDS)).startsWith("complete")) {
			received.add(result);
		}
		recorder.stop();
		recognizer.disconnect();
		server.close();
		assertEquals("complete hello captain", result);
		assertEquals("partial hello", received.get(0));
		// The last result before complete is the n-best line, with any sample count, peak 1 and
		// the full text.
		assertTrue(received.toString(), received.get(received.size() - 1).matches("<nbest samples=\"\\d+\" peak=\"1\">hello captain</nbest>"));
	}

	@Test
	public void aRecordingStoppedRightAfterItsStartEnds() throws Exception {
		useMicrophoneWAV();
		JavaAudioRecorder recorder = new JavaAudioRecorder(kFormat, 0.2f);
		recorder.start();
		recorder.stop();
		assertFalse(recorder.isRecording());
	}

	@Test
	public void aRecognizerConnectedAgainGetsTheTextOfTheNextUtterance() throws Exception {
		ServerSocket server = SonicServer.start(0, "text", "hello captain");
		JavaSonicSpeechRecognizer recognizer = new JavaSonicSpeechRecognizer(asrConfig(server.getLocalPort()), "male");
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		recognizer.addSpeechListener(new SonicTextDetector.Listener() {
			public void handlePartialOutput(final String inText) {
			}

			public void handleCompleteOutput(final String inText) {
				results.add(inText);
			}

			public void handleNBest(final String inLine) {
			}
		});
		SonicAudioClient client = new SonicAudioClient(recognizer, 16000, 2);
		// The first connection is used once and then dropped.
		client.startProcessing(null);
		recognizer.disconnect();
		// the reader of the first connection ends before the second starts
		Thread.sleep(200);
		// Reconnects to the same address. The next start and stop pair must still deliver the
		// complete text through the same listener.
		recognizer.connect(recognizer.getAddress());
		client.startProcessing(null);
		client.stopProcessing(null);
		assertEquals("hello captain", results.poll(10, TimeUnit.SECONDS));
		recognizer.disconnect();
		server.close();
	}
}
