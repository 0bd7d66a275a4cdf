/*
 * Tests a relevance-model searcher on a small question-and-answer set read from qa.txt: plain
 * ranking of indexed answers, a classifier trained on question-answer links, splitting the data,
 * and evaluation on a held-out split. Every searcher comes from searcher(), which registers one
 * Jelinek-Mercer document weighting and one query weighting on the text field before wrapping the
 * reader. mProcessor both indexes texts into that field and parses queries, so documents and
 * queries pass through the same analyzer.
 */
package com.cyvevia.lucene.retrieval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.lucene.evaluation.ClassifierTrainer;
import com.cyvevia.lucene.evaluation.CrosslingualData;
import com.cyvevia.lucene.evaluation.DataSetEntry;
import com.cyvevia.lucene.evaluation.EValue;
import com.cyvevia.lucene.evaluation.EvaluationFramework;
import com.cyvevia.lucene.index.Processor;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.index.rm.ClassifierIndexReader;
import com.cyvevia.lucene.index.rm.DWQueryLikelihoodFullJelinekMercer;
import com.cyvevia.lucene.index.rm.QWJelinekMercer;
import com.cyvevia.lucene.index.rm.RMIndexReader;
import com.cyvevia.lucene.util.ScoredFloat;
import com.cyvevia.lucene.util.ScoredObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.Before;
import org.junit.Test;

public class RMSearcherTest {
	private List<String> mAnswers = new ArrayList<String>();
	private List<String> mQuestions = new ArrayList<String>();
	/**
	 * One link per question, pairing its index in mQuestions with its answer's index in mAnswers,
	 * in question order.
	 */
	private List<QueryDocumentLink> mLinks = new ArrayList<QueryDocumentLink>();
	/**
	 * Supplies data splitting, data-set building and both evaluators used below.
	 */
	private EvaluationFramework<Integer> mFramework = 
		new EvaluationFramework.FScoreEvaluationFramework<Integer>();
	/**
	 * Puts each text into one tokenized, unstored field named text, the field both weightings
	 * read.
	 */
	private Processor<String> mProcessor = new Processor<String>(new StandardAnalyzer()) {
		@Override
		protected void addFields(Document inDocument, String inText) {
			inDocument.add(new Field("text", inText, Field.Store.NO, Field.Index.TOKENIZED));
		}
	};

	/**
	 * Answers are "A text" lines, questions "Q answer-index text" lines.
	 */
	@Before
	public void readData() throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("qa.txt"), "UTF-8"));
		for (String line; (line = r.readLine()) != null;) {
			// Fields are tab-separated; for a question line the second field is the answer's index
			// and the third the question text.
			String[] f = line.split("\t");
			if (f[0].equals("A")) {
				mAnswers.add(f[1]);
			} else {
				// The question's index is taken before it is added, so it equals its position in
				// mQuestions.
				mLinks.add(new QueryDocumentLink(mQuestions.size(), Integer.parseInt(f[1])));
				mQuestions.add(f[2]);
			}
		}
		r.close();
	}

	/**
	 * Adds the document and query weightings on the text field to the reader's caches and returns
	 * a searcher over it.
	 */
	private <R extends RMIndexReader> RMSearcher<R> searcher(R inReader) {
		inReader.getDocumentAffinityCache().addWeighting(new DWQueryLikelihoodFullJelinekMercer("text"));
		inReader.getQueryModelCache().addWeighting(new QWJelinekMercer("text"));
		return new RMSearcher<R>(inReader);
	}

	/**
	 * Indexes answers as documents and questions as queries, hands the reader the links between
	 * them, then trains on data sets the framework builds from the same data; the searcher
	 * returned is the one trained.
	 */
	private RMSearcher<ClassifierIndexReader> trainedClassifier(
			CrosslingualData<String, String, QueryDocumentLink> inData) throws Exception {
		RMSearcher<ClassifierIndexReader> searcher = searcher(new ClassifierIndexReader(
				mProcessor.index(inData.getDocumentObjects()),
				inData.getQueryDocumentMap().toArray(new QueryDocumentLink[0]),
				new XIndexReader(mProcessor.index(inData.getQueryObjects()))));
		new ClassifierTrainer<Integer>(searcher, mFramework.makeDataSets(inData, mProcessor),
				mFramework.getClassifierEvaluator()).train();
		return searcher;
	}

	@Test
	public void ranksIndexedObjectsForAQuery() throws Exception {
		// Only the answers are indexed here, with no classifier, so the result is a ranking of
		// answer indexes.
		RMSearcher<RMIndexReader> searcher = searcher(new RMIndexReader(mProcessor.index(mAnswers)));
		List<ScoredObject<Integer>> ranked = searcher.search(
				mProcessor.parse("which village did you grow up in"));
		assertEquals(4, ranked.size());
		assertEquals(1, (int)ranked.get(0).getObject());
	}

	@Test
	public void trainedClassifierRanksTheLinkedAnswerAndRejectsAnOffTopicQuestion() throws Exception {
		RMSearcher<ClassifierIndexReader> searcher = trainedClassifier(
				new CrosslingualData<String, String, QueryDocumentLink>(mQuestions, mAnswers, mLinks));
		// A question close to a trained one gets answer 0 first.
		assertEquals(0, (int)searcher.search(mProcessor.parse("please tell me your name")).get(0).getObject());
		// An empty result means the trained classifier rejects a question far from every answer.
		assertTrue(searcher.search(mProcessor.parse("how is the weather on mars")).isEmpty());
	}

	/**
	 * The timeout makes a split that never returns fail the test instead of hanging it.
	 */
	@Test(timeout = 10000)
	public void splitAskingForMoreThanTheLinkedQuestionsTestsThemAll() throws Exception {
		List<String> questions = new ArrayList<String>(mQuestions);
		// The added question has no link, so asking for questions.size() test questions asks for
		// one more than are linked.
		questions.add("how is the weather on mars");
		CrosslingualData<String, String, QueryDocumentLink>[] split = mFramework.split(
				new CrosslingualData<String, String, QueryDocumentLink>(questions, mAnswers, mLinks), questions.size(), 1);
		// The test split holds exactly the linked questions, in order; the unlinked one is left
		// out.
		assertEquals(mQuestions, split[1].getQueryObjects());
	}

	@Test
	public void evaluatesOnAHeldOutSplit() throws Exception {
		// Split 0 trains the classifier and split 1 is held out for testing.
		CrosslingualData<String, String, QueryDocumentLink>[] split = mFramework.split(
				new CrosslingualData<String, String, QueryDocumentLink>(mQuestions, mAnswers, mLinks), 4, 1);
		RMSearcher<ClassifierIndexReader> searcher = trainedClassifier(split[0]);
		List<DataSetEntry<Integer>> testing = mFramework.makeDataSets(split[1], mProcessor);

		// The F-score framework's searcher evaluator yields micro and macro accumulations
		// together, which the cast relies on.
		EValue.MicroMacroAccumulator values = (EValue.MicroMacroAccumulator)
				mFramework.getSearcherEvaluator().apply(searcher, testing);
		EValue micro = (EValue)values.getMicroAccumulator().getValue();
		EValue macro = (EValue)values.getMacroAccumulator().getValue();
		// Only finiteness is checked since the scores depend on the data; macro accuracy must
		// still be above zero.
		assertTrue(Double.isFinite(micro.getFScore()) && Double.isFinite(macro.getFScore()));
		assertTrue(macro.getAccuracy() > 0);

		// The classifier evaluator gives a ScoredFloat whose score and value must both be finite.
		ScoredFloat best = mFramework.getClassifierEvaluator().apply(searcher, testing);
		assertTrue(Float.isFinite(best.getScore()) && Float.isFinite(best.getValue()));
	}
}
