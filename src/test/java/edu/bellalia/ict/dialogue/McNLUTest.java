/*
 * Trains the utterance classifier from a text framebank into a temporary model file, then checks
 * that a reloaded model behaves as trained, that partial utterances are tagged, and that a live
 * run answers speech on a message bus. Each run goes through parseCmdLine and then trainFromFile
 * or evalFromFile with the parsed input name, and the model path is always the last argument. The
 * live test starts a broker on a free port and sets the bus port property before main connects.
 */
package edu.bellalia.ict.dialogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.bellalia.ict.vhmsg.MessageBroker;
import edu.bellalia.ict.vhmsg.MessageBus;
import edu.bellalia.ict.vhmsg.VHMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class McNLUTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Training framebank resource, used to train and to evaluate.
	 */
	private final String mFrames = getClass().getResource("frames.txt").getPath();

	/** Trains from the text framebank as McNLU's main does with "-t frames.txt -fb model.txt". */
	private McNLU train(final String inModel) {
		McNLU nlu = new McNLU();
		nlu.parseCmdLine(new String[] {"-t", mFrames, "-fb", inModel});
		// Training is taken to succeed only when it returns 0.
		assertEquals(0, nlu.trainFromFile(nlu.getInputFileName(), nlu.getUsePList()));
		return nlu;
	}

	@Test
	public void aReloadedModelScoresItsTrainingUtterancesAsTrainedAndEvaluatesToOne() throws Exception {
		String model = new File(mFolder.getRoot(), "model.txt").getPath();
		McNLU trained = train(model);
		McNLU loaded = new McNLU();
		// -e evaluates the same framebank with the saved model; 1.0 means every training utterance
		// is classified as trained.
		loaded.parseCmdLine(new String[] {"-e", mFrames, "-fb", model});
		assertEquals(1.0f, loaded.evalFromFile(loaded.getInputFileName(), loaded.getUsePList()), 0f);
		// Equal features and equal scores for every normalized utterance show the saved file keeps
		// all the trained state.
		assertEquals(trained.getModel().getFeatures(), loaded.getModel().getFeatures());
		Framebank fb = new Framebank();
		fb.readFromFile(mFrames);
		// Normalizing the first utterance gives hello there.
		assertEquals("hello there", McNLU.normalizeUtterance(fb.getUtterance(0)));
		for (int i = 0; i < fb.size(); i++) {
			String utterance = McNLU.normalizeUtterance(fb.getUtterance(i));
			assertArrayEquals(trained.getModel().multiClassScores(McNLU.featuresFromUtterance(utterance)),
					loaded.getModel().multiClassScores(McNLU.featuresFromUtterance(utterance)), 0f);
		}
	}

	/** A character read a second time gives the same framebank, not its pairs twice. */
	@Test
	public void aCharacterReadTwiceGivesItsPairsOnce() throws Exception
	{
		String plist = getClass().getResource("/sample-character.plist").getPath();
		// Equal sizes from two reads of one file show pairs are not carried over from the first
		// read.
		assertEquals(PlistReader.pListToFramebank(plist).size(), PlistReader.pListToFramebank(plist).size());
	}

	/** A partial of four words whose best class leads the next by far is tagged maxf, whatever the class's place. */
	@Test
	public void aConfidentPartialIsTaggedMaxf() {
		McNLU nlu = new McNLU();
		// -partial turns on tagging of partials, which classifyUtterance receives with their word
		// count.
		nlu.parseCmdLine(new String[] {"-t", mFrames, "-fb", "-partial", new File(mFolder.getRoot(), "model.txt").getPath()});
		assertEquals(0, nlu.trainFromFile(nlu.getInputFileName(), nlu.getUsePList()));
		assertEquals("s.mood imperative s.sem.speechact.type closing s.meta.maxf true ",
				nlu.classifyUtterance("goodbye see you later", 4));
	}

	/** With -comp -partial, a partial is answered with the component its utterance was trained with. */
	@Test
	public void aCompositionalPartialGetsItsComponent() throws Exception {
		File frames = mFolder.newFile("comp.txt");
		Files.write(frames.toPath(), ("<s> hello there doctor </s>\nxcontent:primitive_speech_act: greeting,\n\n"
				+ "<s> goodbye see you later </s>\nxcontent:primitive_speech_act: closing,\n\n").getBytes("UTF-8"));
		McNLU nlu = new McNLU();
		nlu.parseCmdLine(new String[] {"-t", frames.getPath(), "-fb", "-comp", "-partial", new File(mFolder.getRoot(), "model.txt").getPath()});
		assertEquals(0, nlu.trainFromFile(nlu.getInputFileName(), nlu.getUsePList()));
		// The 3-word partial gets the component trained with goodbye see you later.
		assertEquals("primitive_speech_act closing\n", nlu.classifyUtterance("goodbye see you", 3));
	}

	@Test
	public void theLiveRunAnswersRecognizedSpeechOnTheBus() throws Exception {
		String model = new File(mFolder.getRoot(), "model.txt").getPath();
		train(model);
		// Port 0 lets the broker pick a free port, read back from its first transport connector.
		BrokerService broker = MessageBroker.start(0);
		try {
			System.setProperty(MessageBus.kPropertyPort, String.valueOf(broker.getTransportConnectors().get(0).getConnectUri().getPort()));
			System.setProperty("ELVISH_SESSION_HOST", "localhost");
			BlockingQueue<String> received = new LinkedBlockingQueue<String>();
			VHMsg speech = new VHMsg();
			assertEquals(true, speech.openConnection());
			// Subscribing before main starts keeps its first vrComponent announcement from being
			// missed.
			speech.subscribeMessage("vrComponent");
			speech.subscribeMessage("vrNLU");
			speech.addMessageListener(e -> received.add(e.toString()));
			McNLU.main(new String[] {"-fb", model});
			// main announces itself once on start, then again in answer to vrAllCall.
			assertEquals("vrComponent nlu all ", received.poll(10, TimeUnit.SECONDS));
			speech.sendMessage("vrAllCall", "");
			assertEquals("vrComponent nlu all ", received.poll(10, TimeUnit.SECONDS));
			// An interp for u7 followed by asr-complete yields the interpretation, interp-complete
			// and nlu-finished, in that order.
			speech.sendMessage("vrSpeech", "interp u7 1 1.0 normal Goodbye, captain!");
			speech.sendMessage("vrSpeech", "asr-complete u7");
			assertEquals("vrNLU interp u7 1 s.mood imperative s.sem.speechact.type closing ", received.poll(10, TimeUnit.SECONDS));
			assertEquals("vrNLU interp-complete u7 1 ", received.poll(10, TimeUnit.SECONDS));
			assertEquals("vrNLU nlu-finished u7 ", received.poll(10, TimeUnit.SECONDS));
		} finally {
			broker.stop();
		}
	}
}
