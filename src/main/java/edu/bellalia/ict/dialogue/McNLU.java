/*
 * Runs a text classifier over utterances in one of three modes chosen on the command line:
 * training a Multitron model from a framebank, measuring its accuracy on one, or serving
 * classifications live over the VHMsg message bus behind a small Swing window. Each utterance is
 * normalized, turned into n-gram and word-pair features tagged with a partial length by
 * featuresFromUtterance, and scored by the model. The winning class is then rewritten into an
 * output frame, with unknown, garbage and SASO rewriting applied when those flags are set. In
 * compositional mode each frame is split into five parts, and each part is learned and predicted
 * on features tagged with that part's prefix. Live mode pairs a vrSpeech interp message with the
 * later asr-complete of the same id, and can also answer partial messages. The mode flags are
 * plain fields that parseCmdLine sets before any work starts.
 */
package edu.bellalia.ict.dialogue;

import edu.bellalia.ict.nlp.ml.Multitron;
import edu.bellalia.ict.vhmsg.MessageEvent;
import edu.bellalia.ict.vhmsg.MessageListener;
import edu.bellalia.ict.vhmsg.VHMsg;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;

public class McNLU extends JFrame implements MessageListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by createGUIandStart when messages are enabled; sendMessage checks
	 * vhMessagesEnabled first, so this is never touched while it is unset.
	 */
	private VHMsg vhmsgConnection;

	Multitron model = new Multitron();

	/**
	 * Number of examples taken from the end of the training framebank and scored after training
	 * instead of being trained on.
	 */
	int numHeldout = 0;

	/**
	 * Passed as is to batchTrain.
	 */
	int numIterations = 15;

	boolean trainMode = false;

	boolean usePList = true;

	boolean evalMode = false;

	/**
	 * On by default; parseCmdLine keeps it and sasoGarbage mutually exclusive, but the setters
	 * allow both, and then garbage wins in classifyUtterance.
	 */
	boolean tacqUnknown = true;

	boolean sasoGarbage = false;

	boolean sasoMode = false;

	boolean partialMode = false;

	boolean compositionalMode = false;

	/**
	 * Longest partial utterance, in tokens, that is trained on and answered; partials of at least
	 * 2 tokens up to this bound are used.
	 */
	int maxPartialLength = 10;

	boolean vhMessagesEnabled = true;

	String modelName = null;

	String inputFileName = "";

	String tacqUnkString = "<speech_act external_id=\"unknown\" speaker=\"player\">\n"
			+ "<primitive_speech_act>\n"
			+ "<unknown/>\n"
			+ "</primitive_speech_act>\n" + "</speech_act>";

	String sasoGarbageString = "s.sem.garbage true";

	String currentUtterance;

	String currentID;

	/**
	 * Class names in the model's order; classifyUtteranceNBest reads it by score index, so it must
	 * come from the same loaded model that produces the scores.
	 */
	String allFrames[] = null;

	public McNLU() {

	}

	/**
	 * Load the model and place all its classes in allFrames.
	 * 
	 * @param modelFN
	 */
	public Multitron loadModel(String modelFN) {
		// A null name leaves the model and allFrames as they are and returns the current model;
		// the local model is the same object as the field, so loading it updates the field.
		if (modelFN != null) {
			setModelName(modelFN);
			Multitron model = getModel();
			model.loadModel(getModelName());
			allFrames = model.getClassNames();
		}
		return model;
	}

	public void createGUIandStart() {

		// The model is loaded before the bus connection opens, so requests arriving right after
		// subscription can already be classified.
		loadModel(getModelName());
		setTitle("McNLU");

		if (vhMessagesEnabled) {

			// Closing the window and pressing Exit both announce vrProcEnd before the process
			// exits, so other bus components see this one leave either way.
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent winEvt) {
					sendMessage("vrProcEnd nlu");
					System.exit(0);
				}
			});

			JButton exitButton = new JButton();
			exitButton.setText("Exit");
			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					sendMessage("vrProcEnd nlu");
					System.exit(0);
				}
			});
			add(exitButton);

			setBounds(100, 100, 200, 70);

			// Host lookup order: system property, then environment variable, then COMPUTERNAME,
			// then "localhost".
			String host = System.getProperty("ELVISH_SESSION_HOST");
			if (host == null){
				host = System.getenv("ELVISH_SESSION_HOST");
				if (host == null){
					host = System.getenv("COMPUTERNAME");
					if (host == null){
						host = "localhost";
					}
				}
			}

			String scope = System.getProperty("ELVISH_SCOPE");
			if (scope == null) {
				scope = System.getenv("ELVISH_SCOPE");
			}

			// Without a scope the default VHMsg constructor is used and the resolved host is
			// ignored.
			if (scope == null) {
				vhmsgConnection = new VHMsg();
			} else {
				vhmsgConnection = new VHMsg(host, scope);
			}

			boolean connectionOk = vhmsgConnection.openConnection();

			// With no bus there is nothing to serve, so the process exits with status -1.
			if (!connectionOk) {
				System.err.println("Connection failed.");
				System.exit(-1);
			}

			vhmsgConnection.addMessageListener(this);
			vhmsgConnection.subscribeMessage("vrSpeech");
			vhmsgConnection.subscribeMessage("vrAllCall");
			vhmsgConnection.subscribeMessage("vrKillComponent");
			// Announces this component once at start; messageAction sends the same reply to every
			// vrAllCall.
			sendMessage("vrComponent nlu all");
		}
	}

	// #########################################
	// ########## ACCESSOR FUNCTIONS ###########
	// #########################################

	public Multitron getModel() {
		return model;
	}

	public void setNumHeldout(int ho) {
		numHeldout = ho;
	}

	public int getNumHeldout() {
		return numHeldout;
	}

	public void setNumIterations(int n) {
		numIterations = n;
	}

	public int getNumIterations() {
		return numIterations;
	}

	public boolean getTrainMode() {
		return trainMode;
	}

	public void setTrainMode(boolean tm) {
		trainMode = tm;
	}

	public boolean getEvalMode() {
		return evalMode;
	}

	public void setEvalMode(boolean em) {
		evalMode = em;
	}

	public boolean getUsePList() {
		return usePList;
	}

	public void setUsePList(boolean upl) {
		usePList = upl;
	}

	public boolean getTacqUnknownEnabled() {
		return tacqUnknown;
	}

	public void setTacqUnkownEnabled(boolean s) {
		tacqUnknown = s;
	}

	public boolean getSasoGarbageEnabled() {
		return sasoGarbage;
	}

	public void setSasoGarbageEnabled(boolean s) {
		sasoGarbage = s;
	}

	public boolean getIsSasoMode() {
		return sasoMode;
	}

	public void setIsSasoMode(boolean s) {
		sasoMode = s;
	}

	public boolean getIsPartialMode() {
		return partialMode;
	}

	public void setIsPartialMode(boolean s) {
		partialMode = s;
	}

	public boolean getCompositionalMode() {
		return compositionalMode;
	}

	public void setCompositionalMode(boolean m) {
		compositionalMode = m;
	}
	
	public int getMaxPartialLength(){
		return(maxPartialLength);
	}
	
	public void setMaxPartialLength(int mpl){
		maxPartialLength = mpl;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String mn) {
		modelName = mn;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public void setInputFileName(String ifn) {
		inputFileName = ifn;
	}

	public boolean getVhMessagesEnabled() {
		return vhMessagesEnabled;
	}

	public void setVhMessagesEnabled(boolean e) {
		vhMessagesEnabled = e;
	}

	/**
	 * Gets all possible output frames from the model and converts them to
	 * simplified form
	 * 
	 * @return (HashSet) The set of all possible simplified frames
	 */
	public HashSet<String> getAllSimplifiedPossibleOutputs() {
		// Returns null, not an empty set, when the model has no class map or the map has no keys,
		// since the set is only made on the first key.
		Multitron m = getModel();
		HashMap<String, Integer> cls = m.getClasses();
		HashSet<String> rs = null;
		if (cls != null) {
			for (String c : cls.keySet()) {
				if (rs == null) {
					rs = new HashSet<String>();
				}
				rs.add(convertClass(c));
			}
			return (rs);
		}
		return (rs);
	}

	// #########################################
	// ############ CLASSIFY FUNCTIONS #########
	// #########################################

	/**
	 * Removes sentence markers and non-alphanumeric characters from the
	 * utterance.
	 * 
	 * @param utterance
	 *            (String)
	 * @return The normalized utterance
	 */
	public static String normalizeUtterance(String utterance) {
		// Example: "<s> Hi, there! </s>" loses its tags and extra spaces to give "Hi, there!", and
		// the last step gives "Hi there " with a trailing space, because trimming comes before the
		// punctuation is replaced.
		utterance = utterance.replaceAll("<s>", " ");
		utterance = utterance.replaceAll("<S>", " ");
		utterance = utterance.replaceAll("</s>", " ");
		utterance = utterance.replaceAll("</S>", " ");
		utterance = utterance.replaceAll("\\s+", " ");
		utterance = utterance.trim();
		utterance = utterance.replaceAll("[^A-Za-z0-9]+", " ");
		return utterance;
	}

	/**
	 * Takes an utterance and returns a *simplified* NLU frame in compositional
	 * mode
	 * 
	 * @param currentUtterance
	 *            Current utterance
	 * @param partialNum
	 *            Partial length (if partialNum = 0, it's the end of the
	 *            utterance)
	 * @return Simplified & compositional NLU output frame
	 */
	public String classifyUtteranceCompositional(String currentUtterance,
			int partialNum) {
		String nluOutput = "NULL";

		Vector<String> features = featuresFromUtterance(currentUtterance,
				partialNum);
		Vector<String> psaFeats = prefixFeatures("PSA:", features);
		Vector<String> oFeats = prefixFeatures("OBJ:", features);
		Vector<String> aFeats = prefixFeatures("ATTR:", features);
		Vector<String> vFeats = prefixFeatures("VAL:", features);
		Vector<String> onFeats = prefixFeatures("OFF_N:", features);

		// Each part's result is read from getLastResult straight after that part's own scoring
		// call, before the next part is scored.
		Multitron model = getModel();

		// PRIMITIVE SPEECH ACT
		model.multiClassScores(psaFeats);
		String primSpeechAct = model.getLastResult();
		// OBJECT

		model.multiClassScores(oFeats);
		String object = model.getLastResult();

		// ATTRIBUTE

		model.multiClassScores(aFeats);
		String attribute = model.getLastResult();

		// VALUE

		model.multiClassScores(vFeats);
		String value = model.getLastResult();

		// OFFER

		model.multiClassScores(onFeats);
		String offerName = model.getLastResult();

		// WRITE ALL OUTPUTS TO THE NLUOUTPUT
		nluOutput = "primitive_speech_act " + primSpeechAct + "\n";
		if (!object.equals("NULL"))
			nluOutput += "object " + object + "\n";
		if (!attribute.equals("NULL"))
			nluOutput += "attribute " + attribute + "\n";
		if (!value.equals("NULL"))
			nluOutput += "value " + value + "\n";
		if (!offerName.equals("NULL"))
			nluOutput += "offer_name " + offerName + "\n";

		return (nluOutput);

	}

	/**
	 * Transform items in the framebank to the simplified format: '~' becomes
	 * a space and '`' a newline.
	 * 
	 * @param c
	 *            The raw class name from the framebank or model.
	 * @return The transformed class name
	 */
	private String convertClass(String c) {
		c = c.replaceAll("~", " ");
		c = c.replaceAll("`", "\n");
		return c;
	}

	/**
	 * Classify the input utterance. Checks to see if the appropriate output can
	 * be classified as SASO garbage or TacQ unknown
	 * 
	 * @param currentUtterance
	 *            Current utterance as a string
	 * @param partialNum
	 *            Partial length (if partialNum = 0, it's the end of the
	 *            utterance)
	 * @return String containing the NLU output frame.
	 */

	public String classifyUtterance(String currentUtterance, int partialNum) {
		String nluOutput = "NULL";
		if (getCompositionalMode()) {
			return classifyUtteranceCompositional(currentUtterance, partialNum);
		} else {
			Multitron model = getModel();

			Vector<String> features = featuresFromUtterance(currentUtterance,
					partialNum);
			// The same score array drives the unknown check and the maxf test below.
			float[] scores = model.multiClassScores(features);

			nluOutput = convertClass(model.getLastResult());

			if ((getTacqUnknownEnabled()) || (getSasoGarbageEnabled())) {
				// Check to see if all the scores are 0 or less

				boolean unk = true;
				for (float s : scores) {
					if (s > 0) {
						unk = false;
						break;
					}
				}
				// When both flags are set the garbage string is assigned last, so it replaces the
				// unknown frame.
				if (unk) {
					if (getTacqUnknownEnabled()) {
						nluOutput = tacqUnkString;
					}
					if (getSasoGarbageEnabled()) {
						nluOutput = sasoGarbageString;
					}
				}
			}

			// maxf: the two highest scores differ by more than 20% of their sum. At least two
			// classes are needed, or the index throws ArrayIndexOutOfBoundsException.
			boolean maxf = false;
			float[] sorted = scores.clone();
			Arrays.sort(sorted);
			// Example: top scores 3.0 and 1.0 give 2/4 = 0.5, so maxf is true; 3.0 and 2.0 give
			// 1/5 = 0.2, which is not above 0.2, so it stays false.
			if (((sorted[sorted.length - 1] - sorted[sorted.length - 2]) / (sorted[sorted.length - 1] + sorted[sorted.length - 2])) > 0.2)
			{
				maxf = true;
			}

			if (getIsSasoMode()) {
				// The marker is only added for partials longer than 3 tokens; complete utterances
				// pass partialNum 0 and never get it.
				if ((getIsPartialMode()) && (maxf) && partialNum > 3){
					nluOutput = nluOutput + "<S>.meta.maxf true\n";
				}
			}

			// Convert <S> in output
			if (getIsSasoMode()) {
				// "<S>" is first folded into "<s>" so that a single replace turns both spellings
				// into "s"; newlines become spaces, so the frame travels as one line, e.g.
				// "<S>.meta.maxf true\n" becomes "s.meta.maxf true ".
				nluOutput = nluOutput.replace("<S>", "<s>");
				nluOutput = nluOutput.replace("<s>", "s");
				nluOutput = nluOutput.replace("\n", " ");
			}

			return (nluOutput);
		}
	}

	
	
	/**
	 * Returns the n best frames sorted by descending score (all frames if n is
	 * out of range).
	 */
	public ScoredFrame[] classifyUtteranceNBest(String currentUtterance, int partialNum, int n) {
		
		Vector<String> features = featuresFromUtterance(currentUtterance, partialNum);
		
		float[] scores;
		Multitron m = getModel();
		scores = m.multiClassScores(features);
		
		// get indices sorted by scores
		final float[] tmpscores = scores;
		Integer[] scoresIndex = new Integer[scores.length];
		for (int i=0; i<scoresIndex.length; i++) { scoresIndex[i]=i; }
		// Sorts indices, not scores, so each position still points at its class in allFrames; the
		// comparator orders by descending score, and equal scores keep their index order because
		// object sorting is stable.
		Arrays.sort(scoresIndex, new Comparator<Integer>() {
			@Override
			public int compare(final Integer o0, final Integer o1) {
				if (tmpscores[o0]==tmpscores[o1]) {
					return 0;
				} else if (tmpscores[o0]<tmpscores[o1]) {
					return 1;
				} else {
					return -1;
				}
			}
		}); 
		
		// if n is invalid, return all
		if (n<=0 | n>scores.length) {
			n = scores.length;
		}
		
		ScoredFrame[] frames = new ScoredFrame[n];
		
		// n-best frames
		for (int i=0; i<n; i++) {
			frames[i] = new ScoredFrame();
			frames[i].setScore(scores[scoresIndex[i]]);
			// Relies on allFrames being filled by loadModel in the same class order as the score
			// array.
			String nluOutput = convertClass(allFrames[scoresIndex[i]]);
			frames[i].setFrame(nluOutput);
		}
		
		return(frames);
	}
	
	
	
	// #########################################
	// VOICE AND INPUT/OUTPUT MESSAGE FUNCTIONS
	// #########################################

	public void messageAction(MessageEvent e) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		sdf.format(cal.getTime());
		String msg = e.toString();
		// Quotes are stripped and newlines indented before splitting, so the split below sees
		// plain space-separated words.
		msg = msg.replaceAll("\"", "");
		msg = msg.replaceAll("\n", "\n                      ");
		// Only a message that is exactly "vrAllCall" gets the reply; a vrAllCall carrying
		// arguments falls through to the other checks.
		if (msg.equals("vrAllCall")) {
			sendMessage("vrComponent nlu all");
		} else {
			String[] msg2 = msg.split("\\s+");
			// Handle NLU messages
			if (msg2.length > 6) {
				if (msg2[0].equals("vrSpeech") && msg2[1].equals("interp")) {
					// Only the id and utterance are stored here; classification waits for the
					// matching asr-complete, and a newer interp replaces an older one still
					// waiting.
					currentID = msg2[2];
					currentUtterance = "";

					// Normalize the incoming utterance
					for (int i = 6; i < msg2.length; i++) {
						currentUtterance += msg2[i] + " ";
					}
					currentUtterance = normalizeUtterance(currentUtterance);
				}
				// Handle Partial Messages
				if (msg2[0].equals("vrSpeech") && msg2[1].equals("partial")
						&& getIsPartialMode()) {
					String partialID = msg2[2];
					String partialNum = msg2[3];
					String partialUtt = "";
					for (int i = 6; i < msg2.length; i++) {
						partialUtt += msg2[i] + " ";
					}
					partialUtt = normalizeUtterance(partialUtt);
					String[] tokens = partialUtt.split("\\s");
					if ((tokens.length >= 2) && (tokens.length <= getMaxPartialLength())) {
						// The token count is passed as partialNum so the features carry the same
						// "PRT<length>" tag that trainFromFile gave partial examples of that
						// length.
						String nluOutput = classifyUtterance(partialUtt, tokens.length);
						sendMessage("vrNLU partial " + partialID + " "
									+ partialNum + " " + nluOutput);
					}
				}
			}
			// Handle asr-complete
			if (msg2.length == 3 && currentID != null
					&& currentUtterance != null) {
				if (msg2[0].equals("vrSpeech") && msg2[1].equals("asr-complete")) {
					if (msg2[2].equals(currentID)) {
						String nluOutput = classifyUtterance(currentUtterance, 0);
						if (nluOutput == null) {
							return;
						}
						// The three replies go out in this order: the frame, then interp-complete,
						// then nlu-finished; the literal 1 is sent in both the interp and
						// interp-complete replies.
						sendMessage("vrNLU interp " + currentID + " " + 1 + " "
								+ nluOutput);
						sendMessage("vrNLU interp-complete " + currentID + " "
								+ 1);
						sendMessage("vrNLU nlu-finished " + currentID);
					}
				}
			}
			// Handle command to kill NLU
			if ((msg2.length) == 2 && (msg2[0].equals("vrKillComponent"))
					&& (msg2[1].equals("nlu") || (msg2[1].equals("all")))) {
				sendMessage("vrProcEnd nlu");
				System.exit(0);
			}
		}
	}

	/**
	 *  Separates a string into tokens and sends them to the message bus
	 *  
	 * @param message A string to be sent out
	 */
	private void sendMessage(String message) {
		if (vhMessagesEnabled) {
			if (message.equals("")) {
				return;
			}
			// The first token becomes the message name and the rest are joined with a space after
			// each, e.g. "vrComponent nlu all" sends "vrComponent" with "nlu all "; runs of spaces
			// collapse because the tokenizer skips empty tokens.
			StringTokenizer tokenizer = new StringTokenizer(message, " ");

			String args = new String();

			String op = tokenizer.nextToken();
			while (tokenizer.hasMoreTokens()) {
				String arg = new String(tokenizer.nextToken() + " ");
				args += arg;
			}
			vhmsgConnection.sendMessage(op, args);
		}
	}

	// #########################################
	// ## EVALUATE A CLASSIFIER ON A FRAMEBANK
	// #########################################
	/**
	 * Takes a model and some data and returns the accuracy
	 * 
	 * @param fileName
	 *            The input file name
	 * @param usePList
	 *            Uses Plist if true, textFB if false
	 * @return The fraction of correct answers, or -1 if the PList could not be
	 *         read
	 */
	float evalFromFile(String fileName, boolean usePList) {
		System.out.println("Reading " + fileName);
		Framebank fb = null;
		if (usePList) {
			try {
				fb = PlistReader.pListToFramebank(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			fb = new Framebank();
			fb.readFromFile(fileName);
		}
		System.out.println("Read " + fb.fbSize + " examples.");

		System.out.println("Reading model " + getModelName());

		// The model is loaded here rather than at startup, after the framebank has been read.
		Multitron model = loadModel(getModelName());

		System.out.println("Evaluating...");
		int corr = 0;
		int tot = 0;
		for (int i = 0; i < fb.size(); i++) {
			// Features use partialNum 0, the same tag full utterances get in training.
			Vector<String> features = featuresFromUtterance(normalizeUtterance(fb
					.getUtterance(i)));

			String pFrame = model.multiClassClassify(features);
			// A hit needs the predicted class to equal the stored frame string exactly;
			// concatenating with "" turns a null prediction into the text "null" instead of
			// throwing.
			if ((pFrame + "").equals(fb.getFrame(i))) {
				corr++;
			}
			tot++;
		}
		// An empty framebank gives 0/0, which is NaN in float arithmetic.
		float acc = (float) corr / (float) tot;
		System.out.print(acc);
		return(acc);
	}

	// #########################################
	// ## TRAIN A CLASSIFIER ON A FRAMEBANK
	// #########################################

	/**
	 * Trains and saves a model from the data in the datafile
	 * 
	 * @param fileName
	 * @param usePList
	 * @return Returns 0 if normal, -1 if problem with PList reading
	 */
	public int trainFromFile(String fileName, boolean usePList) {
		System.out.println("Reading " + fileName);
		Multitron model = getModel();
		int numHeldout = getNumHeldout();
		int numIterations = getNumIterations();
		Framebank fb = null;
		if (usePList) {
			try {
				// Compositional training reads the framebank with a different PlistReader method
				// so the frames can be split into parts below.
				if (getCompositionalMode()) {
					fb = PlistReader.pListToObjAttrValFramebank(fileName);
				} else {
					fb = PlistReader.pListToFramebank(fileName);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			fb = new Framebank();
			fb.readFromFile(fileName);
		}
		System.out.println("Read " + fb.fbSize + " examples.");
		System.out.println("Using " + (fb.fbSize - numHeldout)
				+ " for training and " + numHeldout + " as heldout data.");
		System.out.println("Training (" + numIterations + " iterations)...");
		// A held-out count that would use up the whole framebank is dropped to 0, so every example
		// is trained on and no accuracy is printed.
		if (numHeldout >= fb.fbSize) {
			numHeldout = 0;
		}
		// Held-out examples are the last numHeldout entries, so the file's order decides which
		// ones are held out.
		for (int i = 0; i < fb.size() - numHeldout; i++) {
			String utterance = normalizeUtterance(fb.getUtterance(i));
			String frame = fb.getFrame(i);
			Vector<String> features = featuresFromUtterance(utterance);
			// Parts absent from a frame keep the "NULL" label, which the compositional classifier
			// learns as its "no part" answer.
			String object = "NULL";
			String attribute = "NULL";
			String value = "NULL";
			String primSpeechAct = "NULL";
			String offerName = "NULL";
			if (getCompositionalMode()) {
				// get the individual components
				String frameElements[] = frame.split(",");
				for (String e : frameElements) {
					// The first character of each comma-separated element is dropped before
					// matching; e.g. an element whose remaining text is "content:object@name~X"
					// sets object to "X".
					e = e.substring(1);

					// set PSA
					if (e.startsWith("content:primitive_speech_act:~")) {
						primSpeechAct = e.substring("content:primitive_speech_act:~"
								.length(), e.length());
					}

					// set object
					if (e.startsWith("content:object@name~")) {
						object = e.substring("content:object@name~".length(), e
								.length());
					}
					// set attribute
					if (e.startsWith("content:attribute@name~")) {
						attribute = e.substring("content:attribute@name~"
								.length(), e.length());
					}

					// set value
					if (e.startsWith("content:value.#text~")) {
						value = e.substring("content:value.#text~".length(), e
								.length());
					}

					// set offer_name
					if (e.startsWith("content:offer@name~")) {
						offerName = e.substring("content:offer@name~".length(),
								e.length());
					}
				}
			}
			// The full utterance is trained with partialNum 0 features.
			addTrainExample(model, frame, features, primSpeechAct, object, attribute, value,
					offerName);
			// Break the utterance into partial components and add them to the
			// training set
			// Partial utterances start at a length of 2.
			if (getIsPartialMode()) {
				// Example: a 5-token utterance with the default limit of 10 adds partials of 2, 3,
				// 4 and 5 tokens, each labelled with the full utterance's frame and tagged with
				// its own length.
				String[] uttTokens = utterance.split("\\s");
				int maxLen = getMaxPartialLength();
				if (uttTokens.length < maxLen){
					maxLen = uttTokens.length;
				}
				for (int currLen = 2; currLen <= maxLen; currLen++) {
					String partialUtterance = "";
					for (int partialIdx = 0; partialIdx < currLen; partialIdx++) {
						partialUtterance += uttTokens[partialIdx] + " ";
					}
					Vector<String> partialFeatures = featuresFromUtterance(
							partialUtterance, currLen);
					addTrainExample(model, frame, partialFeatures, primSpeechAct, object, attribute,
							value, offerName);
				}
			}
		}
		// Training runs once, after every example, full and partial, has been added.
		model.batchTrain(numIterations);
		if (numHeldout > 0) {
			int corr = 0;
			int tot = 0;
			for (int i = fb.size() - numHeldout; i < fb.size(); i++) {
				Vector<String> features = featuresFromUtterance(normalizeUtterance(fb
						.getUtterance(i)));
				String pFrame = model.multiClassClassify(features);
				if ((pFrame + "").equals(fb.getFrame(i))) {
					corr++;
				}
				tot++;
			}
			float acc = (float) corr / (float) tot;
			System.out.print(acc);
		}
		System.out.println("");
		// now, save the model
		model.saveModel(getModelName());
		System.out.println("Done.");
		return 0;
	}

	/**
	 * In compositional mode, adds one example for each of the frame's five parts, with the
	 * features prefixed by the part; else one example of the whole frame.
	 */
	private void addTrainExample(Multitron model, String frame, Vector<String> features,
			String primSpeechAct, String object, String attribute, String value, String offerName) {
		// The five prefixes keep the parts' features apart inside the one shared model, so a
		// word's weight for one part does not mix with its weight for another; the whole frame is
		// not used in this branch.
		if (getCompositionalMode()) {
			Vector<String> psaFeats = prefixFeatures("PSA:", features);
			Vector<String> oFeats = prefixFeatures("OBJ:", features);
			Vector<String> aFeats = prefixFeatures("ATTR:", features);
			Vector<String> vFeats = prefixFeatures("VAL:", features);
			Vector<String> onFeats = prefixFeatures("OFF_N:", features);

			// ADD ALL TRAIN EXAMPLES TO THE CLASS MODELS
			model.addMultiClassTrainExample(primSpeechAct, psaFeats);
			model.addMultiClassTrainExample(object, oFeats);
			model.addMultiClassTrainExample(attribute, aFeats);
			model.addMultiClassTrainExample(value, vFeats);
			model.addMultiClassTrainExample(offerName, onFeats);
		} else {
			model.addMultiClassTrainExample(frame, features);
		}
	}

	/**
	 * The features with the given prefix before each, the form that the compositional models of
	 * the frame's parts train and classify on.
	 */
	private static Vector<String> prefixFeatures(String inPrefix, Vector<String> inFeatures) {
		Vector<String> prefixed = new Vector<String>();
		for (String f : inFeatures)
			prefixed.add(inPrefix + f);
		return prefixed;
	}

	// #########################################
	// ## FUNCTIONS FOR FEATURE EXTRACTION
	// #########################################

	public static Vector<String> featuresFromUtterance(String utterance) {
		return (featuresFromUtterance(utterance, 0));
	}

	/**
	 * Example: "hi there" with partialNum 0 becomes "<S> HI THERE </S>", 4 tokens, giving
	 * "PRT0len=4", three n-gram features per token (such as "PRT0<S>:HI:THERE", or "PRT0</S>::" at
	 * the end, where missing neighbours are empty), and one "cb=" feature for each ordered pair of
	 * tokens: 1 + 12 + 6 = 19 features.
	 */
	public static Vector<String> featuresFromUtterance(String utterance,
			int partialNum) {
		utterance = "<s> " + utterance + " </s>";
		utterance = utterance.replaceAll("\\s+", " ");
		// Upper-casing here makes features ignore case, although normalizeUtterance keeps it.
		utterance = utterance.toUpperCase();

		Vector<String> features = new Vector<String>();
		if (utterance == null) {
			return (features);
		}
		String[] tokens = utterance.split("\\s");
		features.add("PRT" + Integer.toString(partialNum) + "len="
				+ Integer.toString(tokens.length));
		for (int i = 0; i < tokens.length; i++) {
			String s0 = tokens[i];
			String s1 = "";
			String s2 = "";
			if (i + 1 < tokens.length) {
				s1 = tokens[i + 1];
			}
			if (i + 2 < tokens.length) {
				s2 = tokens[i + 2];
			}
			// Every feature carries the partialNum prefix, so full utterances and each partial
			// length share no features.
			features.add("PRT" + Integer.toString(partialNum) + s0);
			features.add("PRT" + Integer.toString(partialNum) + s0 + ":" + s1);
			features.add("PRT" + Integer.toString(partialNum) + s0 + ":" + s1
					+ ":" + s2);

			for (int j = i + 1; j < tokens.length; j++) {
				features.add("PRT" + Integer.toString(partialNum) + "cb="
						+ s0 + ":" + tokens[j]);
			}
		}
		return features;
	}

	static void printUsage() {
		System.err.println("Usage: McNLU [-train trainingFile] [-fb] [-partial] model_name\n");
		System.err.println("Running McNLU without the -train flag runs the NLU.\n");
		System.err.println("Running McNLU with the -train flag trains a new model (a training file is required).\n");
		System.err
				.println("McNLU uses PLists by default in training mode.  To train from a text framebank, use the -fb option.");
		System.err
				.println("To train a model that classifies partial utterances in addition to complete utterances, use the -partial flag.");
		System.err.println("To classify partial utterances in addition to complete utterances, use the -partial flag (only works properly if the model was also trained using the -partial flag).");
	}

	void parseCmdLine(String[] args) {
		if (args.length < 1) {
			printUsage();
			System.exit(-1);
		}
		// The last argument is always the model name, and the loop stops before it, so it is never
		// read as a flag.
		setModelName(args[args.length - 1]);
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-t") || args[i].equals("-train")) {
				setTrainMode(true);
				setEvalMode(false);
				evalMode = false;
				// The flag's file name is consumed here; if the next argument would be the model
				// name, the usage text is printed and the process exits. E.g. "-train data m" is
				// accepted, while "-train m" is not.
				i++;
				if (i > args.length - 2) {
					printUsage();
					System.exit(-1);
				}
				setInputFileName(args[i]);
			}
			// Flags are handled in order, so a later -eval overrides an earlier -train and the
			// reverse.
			if (args[i].equals("-e") || args[i].equals("-eval")) {
				setEvalMode(true);
				setTrainMode(false);
				i++;
				if (i > args.length - 2) {
					printUsage();
					System.exit(-1);
				}
				setInputFileName(args[i]);
			}
			if (args[i].equals("-p") || args[i].equals("-plist")) {
				setUsePList(true);
			}
			// The text framebank format and SASO output rewriting are switched on together by one
			// flag.
			if (args[i].equals("-fb") || args[i].equals("-saso")) {
				setIsSasoMode(true);
				setUsePList(false);
			}
			if (args[i].equals("-garbage") || args[i].equals("-sasogarbage")) {
				setSasoGarbageEnabled(true);
				setTacqUnkownEnabled(false);
			}
			if (args[i].equals("-unknown") || args[i].equals("-tacqunknown")) {
				setTacqUnkownEnabled(true);
				setSasoGarbageEnabled(false);
			}
			if (args[i].equals("-nogarbage") || args[i].equals("-nounknown")) {
				setTacqUnkownEnabled(false);
				setSasoGarbageEnabled(false);
			}
			if (args[i].equals("-partial")) {
				setIsPartialMode(true);
			}
			if (args[i].equals("-comp")) {
				setCompositionalMode(true);
			}

		}
	}

	/**
	 * Training and evaluation run and return without opening a window; otherwise the bus
	 * connection is set up first and the window is shown on the Swing event thread.
	 */
	public static void main(String[] args) {
		final McNLU mcNLU = new McNLU();
		mcNLU.parseCmdLine(args);
		if (mcNLU.getTrainMode()) {
			mcNLU.trainFromFile(mcNLU.getInputFileName(), mcNLU.getUsePList());
		} else {
			if (mcNLU.getEvalMode()) {
				mcNLU.evalFromFile(mcNLU.getInputFileName(), mcNLU
						.getUsePList());
			} else {
				mcNLU.createGUIandStart();

				EventQueue.invokeLater(new Runnable() {
					public void run() {
						mcNLU.setVisible(true);
					}
				});
			}
		}

	}
}
