/*
 * Splits free text into sentences with a first-order MALLET conditional random field that labels
 * each word token as opening a sentence or continuing one. Text passes through an analyzer
 * pipeline, and makeInstance turns the resulting word tokens into one feature vector per token
 * from a sliding window reaching two tokens either side, plus suffix features. train builds and
 * fits the CRF on such instances and reports per-tag and overall segment scores through
 * MyEvaluator. load and save move the fitted model through Java serialization. findSentences needs
 * a model from train or load first; it then runs Viterbi decoding and cuts the original string at
 * the start offsets of tokens labelled START.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.analysis.AlphaNumTokenFilter;
import com.cyvevia.lucene.analysis.ApostrophFilter;
import com.cyvevia.lucene.analysis.TokenTypes;
import com.cyvevia.lucene.analysis.UniversalTokenizer;
import com.cyvevia.lucene.analysis.XMLSentenceFilter;
import com.cyvevia.util.Misc;

import edu.umass.cs.mallet.base.fst.CRF4;
import edu.umass.cs.mallet.base.fst.MultiSegmentationEvaluator;
import edu.umass.cs.mallet.base.fst.SegmentationEvaluator;
import edu.umass.cs.mallet.base.fst.Transducer;
import edu.umass.cs.mallet.base.types.Alphabet;
import edu.umass.cs.mallet.base.types.FeatureSequence;
import edu.umass.cs.mallet.base.types.FeatureVector;
import edu.umass.cs.mallet.base.types.FeatureVectorSequence;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.InstanceList;
import edu.umass.cs.mallet.base.types.LabelAlphabet;
import edu.umass.cs.mallet.base.types.LabelSequence;
import edu.umass.cs.mallet.base.types.Sequence;
import edu.umass.cs.mallet.base.types.TokenSequence;
import edu.umass.cs.mallet.base.util.MalletLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KStemFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Payload;

/**
 * Type parameter T is the kind of object that makeTrainingInstances, makeTestingInstances,
 * makeInstanceLists and split work on.
 */
public class CRFSegmenter<T>
{
  /**
   * Label for a word that opens a sentence; findSentences cuts the text before each such token,
   * and MyEvaluator counts it as a segment start.
   */
  private static final String kLabelStartSentence = "START";
  /**
   * Label for every other word; MyEvaluator treats it as continuing the current segment.
   */
  private static final String kLabelOther = "OTHER";
  /**
   * Extra feature added only to the vector of the first token of each instance.
   */
  private static final String kSentenceStartToken = "_sentence_start_";
  /**
   * Default state name passed to addOrderNStates; it is registered first in the label alphabet, so
   * it gets index 0.
   */
  private static final String kDefaultState = "O";

  /**
   * Fitted model, null until train or load runs, so findSentences and getSourceAlphabet fail
   * before that.
   */
  private CRF4 mCRF = null;
  private Analyzer mAnalyzer = new SegmenterAnalyzer();
  /**
   * Static and built lazily, so every segmenter and every instance list in the process agrees on
   * the label indices O=0, START=1, OTHER=2.
   */
  private static LabelAlphabet sTargetAlphabet = null;

  private static LabelAlphabet getTargetAlphabet()
  {
    if (sTargetAlphabet == null) {
      sTargetAlphabet = new LabelAlphabet();
      sTargetAlphabet.lookupIndex(kDefaultState);
      sTargetAlphabet.lookupIndex(kLabelStartSentence);
      sTargetAlphabet.lookupIndex(kLabelOther);
    }
    return sTargetAlphabet;
  }

  /**
   * Opens the file buffered, reads a model, and closes the stream even when reading fails.
   */
  public void load(File inFile)
    throws IOException
  {
    InputStream inp = new BufferedInputStream(new FileInputStream(inFile));
    try{
      load(inp);
    } finally {
      inp.close();
    }
  }

  /**
   * Writes the model to the file, replacing its content, and closes the stream even on failure.
   */
  public void save(File inFile)
    throws IOException
  {
    OutputStream out = new BufferedOutputStream(new FileOutputStream(inFile));
    try{
      save(out);
    }
    finally{
      out.close();
    }
  }

  /**
   * Reads one serialized CRF4 and replaces the current model; the caller owns the stream and must
   * close it. A missing class during deserialization is rethrown through Misc.makeIOException.
   */
  public void load(InputStream is)
    throws IOException
  {
    try {
      ObjectInputStream s = new ObjectInputStream (is);
      mCRF = (CRF4)s.readObject();
    } catch(ClassNotFoundException e){
      throw Misc.makeIOException(e);
    }
  }

  /**
   * Serializes the current model and flushes without closing the caller's stream.
   */
  public void save(OutputStream os)
    throws IOException
  {
    ObjectOutputStream s = new ObjectOutputStream(os);
    s.writeObject(mCRF);
    s.flush();
  }

  /**
   * Passed to addOrderNStates together with the allowed pattern and the fully-connected flag to
   * control which state transitions the CRF gets.
   */
  private static final Pattern kForbiddenPattern = Pattern.compile("\\s");
  private static final Pattern kAllowedPattern = Pattern.compile(".*");
  private static final boolean kFullyConnected = true;
  /**
   * Placed between sentences when makeInstance joins a list of sentences into one text for
   * labelling.
   */
  public static final String kSegmentSeparator = " <s> ";

  /**
   * The feature window spans two tokens before and two after the token being described, five
   * tokens in all.
   */
  private static final int kLowWindowLimit = -2;
  private static final int kHighWindowLimit = +2;
  /**
   * Suffix features use the last 2, 3 and 4 characters of words longer than four characters.
   */
  private static final int kShortestSuffix = 2;
  private static final int kLongestSuffix = 4;

  /**
   * Expects data[0] as training data and data[1] as test data, the shape makeInstanceLists
   * returns.
   */
  public PerformanceRecord[] train(InstanceList data[])
  {
    return train(data[0], data[1]);
  }

  /**
   * Fits a new model, keeps it as mCRF, and returns one record for START followed by an overall
   * record, both scored on testData.
   */
  public PerformanceRecord[] train (InstanceList trainingData, InstanceList testData)
  {
    MyEvaluator eval = new MyEvaluator();

    // CRF parameters
    int[] orders = new int[]{1};
    // Upper bound on optimizer iterations; train reports through its return value whether it
    // converged.
    int numOfIteration = 500;
    // Variance of the Gaussian prior on the weights, handed to setGaussianPriorVariance below.
    double gaussianVariance = 10.0;

    // train Segmenter
    CRF4 crf = new CRF4 (trainingData.getDataAlphabet(), trainingData.getTargetAlphabet());
    // Creates order-1 states from the label sequences in the training data and returns the name of
    // the start state.
    String startName = crf.addOrderNStates (trainingData, orders, null, kDefaultState,
                                            kForbiddenPattern, kAllowedPattern, kFullyConnected);

    crf.setGaussianPriorVariance(gaussianVariance);
    // Infinite initial cost on every state, then zero on the start state, forces every Viterbi
    // path to begin in that state.
    for (int i = 0; i < crf.numStates(); i++)
      crf.getState (i).setInitialCost (Double.POSITIVE_INFINITY);
    crf.getState (startName).setInitialCost (0);
    System.out.println ("Training on "+trainingData.size()+" instances");
    // testData may be null; performance then scores nothing, and its token accuracy comes out as
    // NaN from 0/0.
    if (testData != null)
      System.out.println ("Testing on "+testData.size()+" instances");
    boolean converged = crf.train(trainingData, null, null, eval, numOfIteration);
    eval.evaluate (crf, true, 0, converged, 0, null, null, testData);
    // The model is stored only after training and evaluation finish, so a failure leaves the
    // previous mCRF in place.
    mCRF = crf;

    return eval.performance(crf, testData, "description", null);
  }

  public Analyzer getAnalyzer()
  {
    return mAnalyzer;
  }

  public void setAnalyzer(Analyzer inAnalyzer)
  {
    mAnalyzer = inAnalyzer;
  }

  /**
   * Feature alphabet of the current model; findSentences builds its instances against it so
   * features get the indices the model was trained with.
   */
  public Alphabet getSourceAlphabet()
  {
    return mCRF.getInputAlphabet();
  }

  protected Instance makeInstance(String[] inSentences, Alphabet inAlphabet)
    throws IOException
  {
    return makeInstance(Arrays.asList(inSentences), inAlphabet);
  }

  /**
   * Builds a labelled instance: the sentences are joined with kSegmentSeparator, and the fresh
   * LabelSequence is filled with START or OTHER as word tokens are read. Tokens are not kept, so
   * the instance has no source.
   */
  protected Instance makeInstance(List<String> inSentences, Alphabet inAlphabet)
    throws IOException
  {
    return makeInstance(getAnalyzer().tokenStream("", new StringReader(Misc.joinString(inSentences, kSegmentSeparator))), inAlphabet, false, new LabelSequence(getTargetAlphabet()));
  }

  /**
   * Builds an unlabelled instance from raw text and keeps the word tokens as the instance source,
   * which findSentences needs for their character offsets.
   */
  protected Instance makeInstance(String inSentence, Alphabet inAlphabet)
    throws IOException
  {
    return makeInstance(getAnalyzer().tokenStream("", new StringReader(inSentence)), inAlphabet, true, null);
  }

  /**
   * Pulls word tokens from a stream one at a time, keeping the latest few in a window, optionally
   * every token read, and optionally one label per word token.
   */
  private class TokenWindowIterator
  {
    TokenStream mTokenStream;
    // if the list of saved tokens exists, we will save all tokens to this
    List<Token> mSavedTokens;
    // the most recently read word tokens
    Queue<Token> mWindowTokens = new LinkedList<Token>();
    // the maximum number of tokens to track
    int mWindowSize = 5;
    /**
     * Null for unlabelled input; otherwise it gets exactly one label per word token returned.
     */
    LabelSequence mLabelSequence;
    /**
     * Starts true, so the first word of any input is labelled START.
     */
    boolean mSeenSentenceBreak = true;

    private TokenWindowIterator(TokenStream inTokenStream, boolean inSaveTokens, LabelSequence inLabelSequence)
    {
      mTokenStream = inTokenStream;
      mSavedTokens = inSaveTokens ? new ArrayList<Token>() : null;
      mLabelSequence = inLabelSequence;
    }

    /**
     * Skips non-word tokens and returns the next word token, or null at the end of the stream.
     */
    public Token next() throws IOException
    {
      Token tk;
      while ((tk = mTokenStream.next()) != null) {
        if (tk.type() == TokenTypes.kWordToken) {
          if (mLabelSequence != null) {
            // A word gets START if it is the first word or a beginningOfSentence token came after
            // the previous word, and OTHER otherwise.
            mLabelSequence.add(mSeenSentenceBreak ? kLabelStartSentence : kLabelOther);
            mSeenSentenceBreak = false;
          }
          if (mSavedTokens != null) {
            mSavedTokens.add(tk);
          }
          mWindowTokens.add(tk);
          // Keeps only the last mWindowSize word tokens by dropping the oldest.
          if (mWindowTokens.size() > mWindowSize) {
            mWindowTokens.poll();
          }
          return tk;
        }
        else if (tk.type() == "beginningOfSentence") {
          // Sentence-break markers are remembered but never returned, so they get neither a label
          // nor a feature vector.
          mSeenSentenceBreak = true;
        }
      }
      return null;
    }

    public Queue<Token> getWindowTokens()
    {
      return mWindowTokens;
    }

    public List<Token> getSavedTokens()
    {
      return mSavedTokens;
    }
    
    public LabelSequence getLabelSequence()
    {
      return mLabelSequence;
    }
  }

  /**
   * Emits exactly one feature vector per word token, in order, so the vector sequence lines up
   * with the label sequence. Each token is described once its two successors have been read or the
   * stream has ended.
   */
  protected Instance makeInstance(final TokenStream inTokenStream, Alphabet inAlphabet, boolean inSaveTokens, LabelSequence inTarget)
    throws IOException
  {
    List<FeatureVector> fvs = new ArrayList<FeatureVector>();

    // we will walk along the token stream and remember the last [-2,+2] tokens

    int currentTokenIndex = 0;
    // read in the tokens to kHighWindowLimit
    TokenWindowIterator iterator = new TokenWindowIterator(inTokenStream, inSaveTokens, inTarget);
    // Fills the window with the first three word tokens, or fewer if the stream ends first, so
    // token 0 has its +1 and +2 neighbours available.
    while (iterator.next() != null && iterator.getWindowTokens().size() <= kHighWindowLimit) {
    }
    // An input with no word tokens skips this and every later step, yielding an empty instance.
    if (iterator.getWindowTokens().size() > 0) {
      FeatureSequence fs = makeFeatureSequence(iterator.getWindowTokens(), currentTokenIndex, inAlphabet);
      // Marks the first vector as the beginning of the text.
      fs.add(kSentenceStartToken);
      fvs.add(new FeatureVector(fs));
    }

    // Each further token makes the token two places back the centre: at window sizes 4 and 5 the
    // index is 1 and then 2, and once the window stays at 5 the index stays 2, so reading token t
    // produces the features for token t-2.
    while (iterator.next() != null) {
      currentTokenIndex = iterator.getWindowTokens().size()+kLowWindowLimit-1;
      FeatureSequence fs = makeFeatureSequence(iterator.getWindowTokens(), currentTokenIndex, inAlphabet);
      fvs.add(new FeatureVector(fs));
    }

    // Describes the up to two tokens still pending after the stream ends. With five tokens in the
    // window at index 2: step to 3, drop the oldest and return to 2 (window 4), repeat (window 3),
    // then index 3 reaches the size and the loop stops.
    while (true) {
      // advance token
      currentTokenIndex++;
      if (currentTokenIndex >= iterator.getWindowTokens().size()) {
        break;
      }
      // Drops a token only while more than two precede the current one; with two tokens in total
      // the index just advances from 0 to 1 over an unchanged window.
      if (currentTokenIndex+kLowWindowLimit > 0) {
        currentTokenIndex--;
        iterator.getWindowTokens().poll();
      }
      FeatureSequence fs = makeFeatureSequence(iterator.getWindowTokens(), currentTokenIndex, inAlphabet);
      fvs.add(new FeatureVector(fs));
    }

    // The label sequence is null for unlabelled input, and the saved token list is null when
    // tokens were not kept.
    return new Instance(
      new FeatureVectorSequence(
        fvs.toArray(new FeatureVector[fvs.size()])),
        iterator.getLabelSequence(),
        null,
        iterator.getSavedTokens()
    );
  }

  /**
   * Each token in the window becomes its term text tagged with its offset from inTokenIndex, for
   * example cat-1, sat for the centre, on+2. Tokens whose payload has more than four characters
   * also add suffix features tagged the same way, so running at +1 gives suffix-ng+1, suffix-ing+1
   * and suffix-ning+1.
   */
  protected FeatureSequence makeFeatureSequence(Collection<Token> inTokens, int inTokenIndex, Alphabet inAlphabet)
  {
    FeatureSequence fs = new FeatureSequence(inAlphabet, inTokens.size()*5);
		int i = 0;
		for (Token token : inTokens) {
			int j = i - inTokenIndex;
      i++;
      // %+d always prints a sign, so offsets read -2, -1, +1 and +2; the centre gets no tag.
      String suffix = j == 0 ? "" : String.format("%+d", j);
      String tokText = token.termText() + suffix;
      fs.add(tokText);
			
      if (token.getPayload() != null) {
        // The payload holds the term text as it stood when PayloadTokenTextFilter ran, which comes
        // before KStemFilter in the pipeline.
        String term = token.getPayload().toString();
        int termLength = term.length();
        if (termLength > kLongestSuffix) {
          for (int l = kShortestSuffix; l <= kLongestSuffix; l++) {
            fs.add("suffix-" + term.substring(termLength - l, termLength) + suffix);
          }
        }
      }
    }
    return fs;
  }

  /**
   * Returns the sentences of the input in order, each trimmed. Text with no word tokens comes back
   * whole, and an empty string gives an empty array. Requires a model from train or load.
   */
  public String[]  findSentences(String inText)
    throws IOException
  {
    // make an instance out of the input text
    Instance instance = makeInstance(inText, mCRF.getInputAlphabet());

    // apply CRF to the instance
    Sequence input = (Sequence) instance.getData();
    Sequence output = mCRF.viterbiPath(input).output();
    // sanity check
    if (output.size() != input.size()) {
      // Labels are mapped back to tokens by position below, so decoding must give exactly one
      // label per token.
      throw new IllegalStateException(
        "Something wrong: the number of tokens is "+input.size()+" and the number of labels is "+output.size()+". That cannot be.");
    }
    
    // find how it broke up the text into sentences
    List<String> result = new ArrayList<String>();
    // Character offset in inText where the current sentence begins.
    int offset = 0;
    // The word tokens saved by makeInstance(String), aligned by index with output.
    List<Token> source = (List<Token>) instance.getSource();
    // Starts at 1 because the first word already begins the first sentence; a cut before it would
    // only produce an empty prefix.
    for (int i = 1; i < output.size(); i++) {
      if (output.get(i).toString().equals(kLabelStartSentence)) {
        final Token token = source.get(i);
        // Each sentence runs up to the start offset of the next START token: in "Hi there. Bye."
        // with START on bye at offset 10, the text splits into "Hi there." and "Bye.".
        final int lastIndex = token.startOffset();
        result.add(inText.substring(offset, lastIndex).trim());
        offset = lastIndex;
      }
    }
    // and the last part
    if (offset < inText.length())
      result.add(inText.substring(offset).trim());
    
    return result.toArray(new String[result.size()]);
  }

  /**
   * Writes each token as its feature names followed by its label, one token per line, with a blank
   * line after each instance. The data must be labelled, with a LabelSequence target as long as
   * the feature sequence.
   */
  public static void printInstanceList(InstanceList inInstanceList, PrintWriter inOutput)
    throws IOException
  {
    for (int i = 0; i < inInstanceList.size(); i++) {
      Instance in = inInstanceList.getInstance(i);
      FeatureVectorSequence fvs = (FeatureVectorSequence) in.getData();
      LabelSequence ls = (LabelSequence) in.getTarget();
      for (int j = 0; j < fvs.size(); j++) {
        FeatureVector fv = (FeatureVector) fvs.get(j);
        int[] idc = fv.getIndices();
        for (int anIdc : idc) {
          inOutput.print(fv.getAlphabet().lookupObject(anIdc) + " ");
        }
        inOutput.println(ls.get(j));
      }
      inOutput.println();
    }
    inOutput.flush();
  }
  /**
   * Returns {train, test}. With seed 0 the split is fixed: the last inTestSize items in iteration
   * order form the test set, so 10 items and size 3 give 7 train and 3 test, and a size above the
   * count puts everything in test. Any other seed draws test items at random without replacement,
   * where the same seed gives the same split, and stops early if items run out.
   */
  public static <T> List<T>[]  split(Collection<T> inFrames, int inTestSize, int inRandomSeed)
  {
    List<T> testData = new ArrayList<T>();
    List<T> trainData = new ArrayList<T>();
    if (inRandomSeed == 0) {
      // Counts down the items that still go to training.
      int i = inFrames.size() - inTestSize;
      for (T v : inFrames) {
        if (i > 0)
          trainData.add(v);
        else
          testData.add(v);
        i--;
      }
    }
    else {
      trainData = new ArrayList<T>(inFrames);
      Random rand = new Random(inRandomSeed);
      while (trainData.size() > 0 && testData.size() < inTestSize) {
        int index = rand.nextInt(trainData.size());
        testData.add(trainData.get(index));
        trainData.remove(index);
      }
    }

    // Java cannot create a generic array directly, so a raw List array is cast.
    return (List<T>[]) new List[]{trainData, testData};
  }

  /**
   * Returns an empty instance list with a fresh data alphabet and the shared label alphabet.
   */
  public InstanceList makeTrainingInstances(Iterable<T> inObjects) throws IOException
  {
    return new InstanceList(new Alphabet(), getTargetAlphabet());
  }

  /**
   * Returns an empty list that uses inDataAlphabet, so test features are indexed the same way as
   * training features.
   */
  public InstanceList makeTestingInstances(Iterable<T> inObjects, Alphabet inDataAlphabet) throws IOException
  {
    return new InstanceList(inDataAlphabet, getTargetAlphabet());
  }

  /**
   * The testing list reuses the training list's data alphabet, so the training list must be built
   * first.
   */
  public InstanceList[] makeInstanceLists(Collection<T> inTrainingObjects, Collection<T> inTestingObjects) throws IOException
  {
    InstanceList training = makeTrainingInstances(inTrainingObjects);
    InstanceList testing = makeTestingInstances(inTestingObjects, training.getDataAlphabet());
    return new InstanceList[]{training, testing};
  }

  /**
   * Default analyzer: tokenizes with SegmenterTokenizer and then runs the filter chain below.
   */
  private static class SegmenterAnalyzer extends AbstractAnalyzer {
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
      // The Reader constructor can throw IOException, which this tokenStream cannot declare, so
      // the exception is wrapped in an unchecked one.
      try {
        return makeFilterPipeline(new SegmenterTokenizer(reader));
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }

    @Override
    public TokenStream tokenStream(String fieldName, String source) {
      return makeFilterPipeline(new SegmenterTokenizer(source));
    }

    /**
     * Order matters: the payload copy sits after lowercasing and the other filters but before
     * stemming, so payloads hold the lowercase text as it stood before KStemFilter.
     */
    private TokenStream makeFilterPipeline(TokenStream inp) {
      inp = new LowerCaseFilter(inp);
      inp = new ApostrophFilter(inp);
      inp = new XMLSentenceFilter(inp);
      inp = new AlphaNumTokenFilter(inp);
      inp = new PayloadTokenTextFilter(inp);
      inp = new KStemFilter(inp);
      return inp;
    }
  }

  /**
   * Payload whose toString yields the stored text, which makeFeatureSequence reads back for suffix
   * features.
   */
  private static class PayloadString extends Payload {
    String mString;

    private PayloadString(String inString) {
      mString = inString;
    }

    @Override
    public String toString() {
      return mString;
    }
  }

  /**
   * Copies each token's current term text into its payload and passes the token on.
   */
  private static class PayloadTokenTextFilter extends TokenFilter {

    /**
     * Constructs a filter with input stream
     *
     * @param input
     */
    private PayloadTokenTextFilter(TokenStream input) {
      super(input);
    }

    @Override
    public Token next() throws IOException {
      Token t = input.next();
      if (t != null) {
        t.setPayload(new PayloadString(t.termText()));
      }
      return t;
    }

  }

  /**
   * Subclass of UniversalTokenizer whose next() only delegates.
   */
  private static class SegmenterTokenizer extends UniversalTokenizer {

    public SegmenterTokenizer(Reader r) throws IOException {
      super(r);
    }

    public SegmenterTokenizer(String s) {
      super(s);
    }

    @Override
    public Token next() throws IOException {
      return super.next();
    }

  }

  /**
   * Scores for one segment tag, or OVERALL, filled in by MyEvaluator.performance; misses and
   * alarms are the true and predicted segments that were not correct.
   */
  public static class PerformanceRecord
  {
    String name;
    float tokenAccuracy;
    float precision;
    float recall;
    float f1;
    int trueSegments;
    int predSegments;
    int correctSegments;
    int misses;
    int alarms;

    @Override
    public String toString()
    {
      // Formats rates with at most four decimals.
      DecimalFormat f = new DecimalFormat("0.####");
      return "tokenaccuracy=" + f.format(tokenAccuracy) + "\n" +
              name + "\n" + "segments true=" + trueSegments + " pred=" + predSegments +
              " correct=" + correctSegments + " misses=" + misses + " alarms=" + alarms + "\n" +
              "precision=" + f.format(precision) + " recall=" + f.format(recall) +  " f1=" + f.format(f1);
    }
  }

  // segmentation evaluator that also returns the per-tag performance records
  private static class MyEvaluator extends MultiSegmentationEvaluator
  {
    /**
     * Parallel arrays: the continue tag at index n extends the segments opened by the start tag at
     * index n.
     */
    private static final Object[] segmentStartTags = new Object[] {kLabelStartSentence};
    private static final Object[] segmentContinueTags = new Object[] {kLabelOther};

    private MyEvaluator()
    {
      super(segmentStartTags, segmentContinueTags, false);
    }

    /**
     * Decodes each instance with Viterbi and counts true, predicted and correct segments per start
     * tag and overall. The result has one record per start tag plus a final OVERALL one; a null
     * data list counts nothing.
     */
    public PerformanceRecord[] performance(Transducer model, InstanceList data, String description, PrintStream viterbiOutputStream)
    {
      // Index of the OVERALL slot, just past the per-tag slots.
      int allIndex = segmentStartTags.length;
      int[] numTrueSegments = new int[allIndex+1];
      int[] numPredictedSegments = new int[allIndex+1];
      int[] numCorrectSegments = new int[allIndex+1];
      TokenSequence sourceTokenSequence = null;

      int i, j, k, n;
      int numCorrectTokens, totalTokens;

      numCorrectTokens = totalTokens = 0;

      for (n = 0; n < numTrueSegments.length; n++) {
        numCorrectSegments[n] = 0;
        numPredictedSegments[n] = 0;
        numTrueSegments[n] = 0;
      }

      for (i = 0; data != null && i < data.size(); i++) {
        if (viterbiOutputStream != null) {
          viterbiOutputStream.println("Viterbi path for " + description + " instance #" + i);
        }

        Instance instance = data.getInstance(i);
        Sequence input = (Sequence)instance.getData();
        Sequence trueOutput = (Sequence)instance.getTarget();
        assert (input.size() == trueOutput.size());
        Sequence predOutput = model.viterbiPath(input).output();
        assert (predOutput.size() == trueOutput.size());
        for (j = 0; j < trueOutput.size(); j++) {
          totalTokens++;
          if (trueOutput.get(j).equals(predOutput.get(j))) {
            numCorrectTokens++;
          }

          int predStart = -1;
          int trueStart = -1;
          // A token opens a true segment when its true label is a start tag.
          for (n = 0; n < segmentStartTags.length; n++) {
            if (segmentStartTags[n].equals(trueOutput.get(j))) {
              numTrueSegments[n] += 1;
              numTrueSegments[allIndex] += 1;
              trueStart = n;
              break;
            }
          }
          for (n = 0; n < segmentStartTags.length; n++) {
            if (segmentStartTags[n].equals(predOutput.get(j))) {
              numPredictedSegments[n] += 1;
              numPredictedSegments[allIndex] += 1;
              predStart = n;
            }
          }
          // A predicted segment is correct only if it starts on the same token with the same tag
          // as a true one and ends at the same place.
          if (trueStart != -1 && trueStart == predStart) {
            boolean trueContinue = false;
            boolean predContinue = false;
            // Walks forward while both sequences continue the segment. If only one continues, the
            // ends differ; if neither does, both segments end together and the match counts. With
            // START OTHER START in both sequences, the segment at token 0 counts as correct.
            for (k = j+1; k < trueOutput.size(); k++) {
              trueContinue = segmentContinueTags[predStart].equals(trueOutput.get(k));
              predContinue = segmentContinueTags[predStart].equals(predOutput.get(k));
              if (trueContinue && predContinue) {
                continue;
              }
              else if (trueContinue != predContinue) {
                break;
              }
              else {
                numCorrectSegments[predStart]++;
                numCorrectSegments[allIndex]++;
                break;
              }
            }
            // Reaching the end with both sequences still continuing, or starting on the last
            // token, also counts as correct; a divergence at the last token leaves k below the
            // size and is not counted.
            if (k == trueOutput.size() && trueContinue == predContinue) {
              numCorrectSegments[predStart]++;
              numCorrectSegments[allIndex]++;
            }
          }
          // Optional trace of true and predicted labels and the features of each token.
          if (viterbiOutputStream != null) {
            FeatureVector fv = (FeatureVector)input.get(j);
            if (sourceTokenSequence != null) {
              viterbiOutputStream.print(sourceTokenSequence.getToken(j).getText() + ": ");
            }
            viterbiOutputStream.println
              (
                trueOutput.get(j).toString() +
                  '/' + predOutput.get(j).toString() +
                  "  " + fv.toString(true)
              );
          }
        }
      }

      DecimalFormat f = new DecimalFormat("0.####");
      // Token accuracy is correct tokens over all tokens, and NaN when there are no tokens.
      logger.info(description + " tokenaccuracy="+f.format(((double)numCorrectTokens)/totalTokens));
      PerformanceRecord[] result = new PerformanceRecord[numCorrectSegments.length];
      for (n = 0; n < result.length; n++) {
        result[n] = new PerformanceRecord();
        result[n].name = n < allIndex ? segmentStartTags[n].toString() : "OVERALL";
        result[n].tokenAccuracy = (float)(((double)numCorrectTokens)/totalTokens);
        // Precision is 1.0 when nothing was predicted, and recall is 1.0 when there are no true
        // segments. For example, 8 correct of 10 predicted with 16 true gives precision 0.8,
        // recall 0.5 and f1 about 0.615.
        result[n].precision = (float)(numPredictedSegments[n] == 0 ? 1.0 : (double)numCorrectSegments[n] / numPredictedSegments[n]);
        result[n].recall = (float)(numTrueSegments[n] == 0 ? 1.0 : (double)numCorrectSegments[n] / numTrueSegments[n]);
        result[n].f1 = (float)(result[n].recall + result[n].precision == 0.0 ? 0.0 : 2.0 * result[n].recall * result[n].precision / (result[n].recall + result[n].precision));
        result[n].trueSegments = numTrueSegments[n];
        result[n].predSegments = numPredictedSegments[n];
        result[n].correctSegments = numCorrectSegments[n];
        result[n].misses = numTrueSegments[n] - numCorrectSegments[n];
        result[n].alarms = numPredictedSegments[n] - numCorrectSegments[n];
      }
      return result;
    }

    private static Logger logger =
      MalletLogger.getLogger(SegmentationEvaluator.class.getName());

    /**
     * Logs the records from performance, using the first record's token accuracy because every
     * record shares it; viterbiOutputStream is not passed on, so no trace is printed.
     */
    public void test(Transducer model, InstanceList data, String description, PrintStream viterbiOutputStream) {
      PerformanceRecord[] result = performance(model, data, description, null);
      DecimalFormat f = new DecimalFormat("0.####");
      logger.info(description + " tokenaccuracy="+f.format(result[0].tokenAccuracy));
      for (PerformanceRecord aResult : result) {
        logger.info(aResult.name + ' ');
        logger.info(" segments true=" + aResult.trueSegments + " pred=" + aResult.predSegments +
          " correct=" + aResult.correctSegments + " misses=" + aResult.misses + " alarms=" + aResult.alarms);
        logger.info(" precision=" + f.format(aResult.precision) + " recall=" + f.format(aResult.recall) + " f1=" + f.format(aResult.f1));
      }
    }
  }
}
