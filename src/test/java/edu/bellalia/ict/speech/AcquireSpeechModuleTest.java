/*
 * Runs the speech module end to end against a local message broker and a local recognizer server,
 * with the microphone reading a generated WAV file. A bus client subscribes to the module's
 * messages and queues each one as text. next drains that queue up to the first message with a
 * given prefix. The steps must run in order: announce, answer the all-call, listen, stop, then
 * kill.
 */
package edu.bellalia.ict.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.util.UserDefaults;
import edu.bellalia.ict.net.MessageBusTest;
import edu.bellalia.ict.vhmsg.VHMsg;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AcquireSpeechModuleTest {

	/** The module, with the exit taken out. */
	public static class Module extends AcquireSpeechModule implements AcquireSpeechEvent {
		public Module(final String[] inArgs) {
			super(inArgs);
		}

		@Override
		protected void doKillModule() {
			killNetwork();
		}
	}

	private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();
	/** The messages received so far, one a line. */
	private final StringBuilder mSeen = new StringBuilder();

	/** The next message received that starts with the prefix. */
	private String next(final String inPrefix) throws InterruptedException {
		// Each poll waits up to 10 seconds. Skipped messages are still kept in mSeen, so later
		// assertions can find lines that next passed over.
		for (String message; (message = mReceived.poll(10, TimeUnit.SECONDS)) != null;) {
			mSeen.append(message).append('\n');
			if (message.startsWith(inPrefix)) {
				return message;
			}
		}
		throw new AssertionError("No message " + inPrefix);
	}

	@Test
	public void theModuleAnswersTheCallListensOnCommandSendsTheTextAndEndsOnItsKill() throws Exception {
		MessageBusTest.startBroker();
		SonicAudioClientTest.useMicrophoneWAV();
		ServerSocket server = SonicServer.start(0, "text", "hello captain");
		VHMsg bus = new VHMsg("127.0.0.1", "speech");
		assertTrue(bus.openConnection());
		bus.addMessageListener(e -> mReceived.add(e.toString()));
		for (String op : new String[] {"vrComponent", "vrProcEnd", "acquireSpeech", "vrSpeech"}) {
			bus.subscribeMessage(op);
		}
		Module module = new Module(new String[] {"-ELVISH_SCOPE", "speech", "-config", SonicAudioClientTest.asrConfig(server.getLocalPort()).getPath()});
		module.run();
		next("vrComponent acquireSpeech");
		bus.sendMessage("vrAllCall", "");
		// The all-call makes the module announce itself a second time.
		next("vrComponent acquireSpeech");

		bus.sendMessage("acquireSpeech", "startListening");
		// The third word of the startedListening message is the utterance ID, which the later
		// messages must carry.
		String id = next("acquireSpeech startedListening").split(" ")[2];
		// Leaves half a second of audio between the start and stop commands.
		Thread.sleep(500);
		bus.sendMessage("acquireSpeech", "stopListening");
		assertEquals("vrSpeech asr-complete " + id, next("vrSpeech asr-complete"));
		String seen = mSeen.toString();
		assertTrue(seen, seen.contains("\nacquireSpeech stoppedListening " + id + " "));
		assertTrue(seen, seen.contains("\nvrSpeech partial " + id + " 1 flat nuetral hello\n"));
		assertTrue(seen, seen.contains("\nvrSpeech interp " + id + " 1 flat nuetral hello captain\n"));

		bus.sendMessage("vrKillComponent", "acquireSpeech");
		next("vrProcEnd acquireSpeech");
		// On kill, the window's bounds are saved in the preferences under kPropertyWindow.
		assertEquals(UserDefaults.rectangleToString(module.getWindow().getBounds()), module.getPreferences().get(AcquireSpeechModule.kPropertyWindow));
		server.close();
		MessageBusTest.stopBroker();
	}
}
