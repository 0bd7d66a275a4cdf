/*
 * Measures retrieval quality over a data set of queries and scores the best classification
 * threshold. An Evaluator walks the DataSetEntry items and asks a DataSetEntryEvaluatorProvider
 * for one evaluator per entry. That evaluator runs the Searcher on the entry's query and hands the
 * ranked list to a RankedListEvaluator, and an Accumulator combines the per-entry results. For
 * classifier scoring, each entry yields one (EValue, entry ID, score) record per ranked-list
 * prefix, and MultiDataValueOperation sweeps the pooled records by descending score to find the
 * best threshold. Static metric helpers, ROC plotting, seeded random partitioning and
 * training/testing splits of CrosslingualData with remapped query IDs complete the file.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.ParseException;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;
import com.cyvevia.lucene.retrieval.QueryParser;
import com.cyvevia.lucene.retrieval.Searcher;
import com.cyvevia.lucene.util.Scored;
import com.cyvevia.lucene.util.ScoredFloat;
import com.cyvevia.lucene.util.ScoredObject;
import com.cyvevia.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.index.IndexReader;

/**
 * Subclasses pick the classifier metric by overriding getClassifierEvaluator; the search
 * evaluator, shared executor and data-splitting helpers are the same for all of them.
 */
public abstract class EvaluationFramework<DocumentClass> {
	
	public EvaluationFramework() {
	}
	
	/**
	 * Read only through getDescription, so toString yields null until setDescription is called.
	 */
	private String mDescription;
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String inDescription) {
		mDescription = inDescription;
	}
	
	public String toString() {
		return getDescription();
	}

	/**
	 * This and the next three subclasses differ only in the EValue function given to a
	 * macro-averaging EValueClassifierEvaluator; the sweep and aggregation are otherwise
	 * identical.
	 */
	public static class AccuracyEvaluationFramework<DC> 
	extends EvaluationFramework<DC> {
		public Evaluator<ScoredFloat, DC, ?> getClassifierEvaluator() {
			return new EValueClassifierEvaluator<DC>(
					new EValue.MacroAccumulatorProvider(), 
					EValue.kAccuracy);
		}
	}
	
	public static class MAPEvaluationFramework<DC> 
	extends EvaluationFramework<DC> {
		public Evaluator<ScoredFloat, DC, ?> getClassifierEvaluator() {
			return new EValueClassifierEvaluator<DC>(
					new EValue.MacroAccumulatorProvider(), 
					EValue.kAveragePrecision);
		}
	}

	public static class PrecisionEvaluationFramework<DC> 
	extends EvaluationFramework<DC> {
		public Evaluator<ScoredFloat, DC, ?> getClassifierEvaluator() {
			return new EValueClassifierEvaluator<DC>(
					new EValue.MacroAccumulatorProvider(), 
					EValue.kPrecision);
		}
	}

	public static class FScoreEvaluationFramework<DC> 
	extends EvaluationFramework<DC> {
		public Evaluator<ScoredFloat, DC, ?> getClassifierEvaluator() {
			return new EValueClassifierEvaluator<DC>(
					new EValue.MacroAccumulatorProvider(), 
					EValue.kFScore);
		}
	}

	/**
	 * inRelCount is relevant documents retrieved and inTotCount is all documents retrieved; for
	 * example 3 of 4 gives 0.75, and zero retrieved gives 0 instead of NaN.
	 */
	public static 
	double precision(int inRelCount, int inTotCount, int inRelSize) {
		return inTotCount == 0 ? 0 : ((double)inRelCount) / inTotCount;
	}

	/**
	 * Divides relevant retrieved by the size of the relevant set, for example 3 of 6 gives 0.5; an
	 * empty relevant set gives 0.
	 */
	public static 
	double recall(int inRelCount, int inTotCount, int inRelSize) {
		return inRelSize == 0 ? 0 : ((double)inRelCount) / inRelSize;
	}

	public static 
	double fmeasure(int inRelCount, int inTotCount, int inRelSize) {
		double p = precision(inRelCount, inTotCount, inRelSize);
		double r = recall(inRelCount, inTotCount, inRelSize);
		return fmeasure(p, r);
	}
	
	/**
	 * Harmonic mean of the two rates: p=0.75 and r=0.5 give 2*0.375/1.25 = 0.6. The zero test
	 * keeps both-zero input from dividing by zero.
	 */
	public static 
	double fmeasure(double inPrecision, double inRecall) {
		return (inRecall + inPrecision == 0) 
				? 0 
				: (2 * inRecall * inPrecision / (inRecall + inPrecision));
	}

	/**
	 * Share of relevant documents not retrieved: with 6 relevant and 3 found the result is 0.5,
	 * which is 1 minus recall whenever inRelSize is positive.
	 */
	public static 
	double pmiss(int inRelCount, int inTotCount, int inRelSize) {
		return inRelSize == 0 ? 0 : ((double)(inRelSize - inRelCount)) / inRelSize;
	}

	/**
	 * Non-relevant retrieved over non-relevant documents in the collection: 100 documents, 6
	 * relevant, 4 retrieved of which 3 relevant give 1/94. A collection made only of relevant
	 * documents gives 0.
	 */
	public static 
	double pfalsealarm(int inRelCount, int inTotCount, int inRelSize, int inTotSize) {
		return inTotSize - inRelSize == 0 
				? 0
				: ((double)(inTotCount - inRelCount)) / (inTotSize - inRelSize);
	}

	/**
	 * The retrieved count is rebuilt as relevant plus non-relevant counts; holding the sum as a
	 * double makes the division floating point.
	 */
	public static 
	double precision(RelevantCounts inCounts) {
		double sum = inCounts.getRelevantCount() + inCounts.getNonRelevantCount();
		return sum == 0 ? 0 : inCounts.getRelevantCount() / sum;
	}

	public static 
	double recall(RelevantCounts inCounts) {
		double sum = inCounts.getRelevantSize();
		return sum == 0 ? 0 : inCounts.getRelevantCount() / sum;
	}

	public static 
	double fmeasure(RelevantCounts inCounts) {
		return fmeasure(precision(inCounts), recall(inCounts));
	}

	/**
	 * Same rule as the integer pmiss, with the relevant-set size taken from the counts object.
	 */
	public static 
	double pmiss(RelevantCounts inCounts) {
		double sum = inCounts.getRelevantSize();
		return sum == 0 
				? 0 
				: (inCounts.getRelevantSize() - inCounts.getRelevantCount()) / sum;
	}

	/**
	 * The denominator is collection size minus relevant-set size, so counts built with a total
	 * size of 0, as the static helpers below do, make this yield 0 or a negative ratio.
	 */
	public static 
	double pfalsealarm(RelevantCounts inCounts) {
		double sum = inCounts.getTotalSize() - inCounts.getRelevantSize();
		return sum == 0 
				? 0 
				: inCounts.getNonRelevantCount() / sum;
	}

	/**
	 * Passes every call straight to the wrapped accumulator without changing values.
	 */
	public static class FilteredAccumulator<VC, RC> 
	implements Accumulator<VC, RC> {
		private Accumulator<VC, RC> mSource;
		
		public FilteredAccumulator(Accumulator<VC, RC> inSource) {
			mSource = inSource;
		}
		
		public void add(VC inValue) {
			mSource.add(inValue);
		}

		public RC getValue() {
			return mSource.getValue();
		}

		public void substract(VC inValue) {
			mSource.substract(inValue);
		}
		 
	}
	
	/**
	 * Consumes a ranked list one document at a time: next takes one more entry and returns false
	 * once the list is exhausted, and getValue reports the metric over the entries taken so far.
	 * ClassifierDataSetEntryEvaluator reads getValue between next calls to get a value for each
	 * prefix.
	 */
	public interface RankedListEvaluator<RC> 
	extends Callable<RC> {
		public RC getValue();
		public RC call();
		public boolean next();
		
		/**
		 * Called once per data-set entry, so each query gets its own evaluator with fresh state.
		 */
		public interface Provider<DC, RC> {
			public RankedListEvaluator<RC> newRankedListEvaluator(
					IndexReader inIndexReader,
					Set<DC> inRelevantSet,
					List<ScoredObject<DC>> inRankedList);
		}
	}
	
	public abstract static class AbstractRankedListEvaluator<DC, RC> 
	implements RankedListEvaluator<RC> {
		private IndexReader mIndexReader;
		private Set<DC> mRelevantSet;
		private List<ScoredObject<DC>> mRankedList;

		protected AbstractRankedListEvaluator(
				IndexReader inIndexReader,
				Set<DC> inRelevantSet,
				List<ScoredObject<DC>> inRankedList) {					
			mIndexReader = inIndexReader;
			mRelevantSet = inRelevantSet;
			mRankedList = inRankedList;
		}
		
		/**
		 * Continues from wherever the evaluator already stands, so after some next calls it only
		 * consumes the rest of the list.
		 */
		public RC call() {
			while (next()) {
			}
			return getValue();
		}

		public IndexReader getIndexReader() {
			return mIndexReader;
		}

		public List<ScoredObject<DC>> getRankedList() {
			return mRankedList;
		}

		public Set<DC> getRelevantSet() {
			return mRelevantSet;
		}
	}
	
	/**
	 * Its evaluators accumulate relevant and non-relevant hits in an EValue and map that EValue
	 * through mFunction only when getValue is called.
	 */
	public static class EValueRankedListEvaluatorProvider<DC, RC> 
	implements RankedListEvaluator.Provider<DC, RC> {

		private DefaultRelevantCounts.Function<? super EValue, RC> mFunction;
		
		public EValueRankedListEvaluatorProvider(
				DefaultRelevantCounts.Function<? super EValue, RC> inFunction) {
			mFunction = inFunction;
		}

		public DefaultRelevantCounts.Function<? super EValue, RC> getFunction() {
			return mFunction;
		}
		
		public RankedListEvaluator<RC> newRankedListEvaluator(
				IndexReader inIndexReader,
				Set<DC> inRelevantSet,
				List<ScoredObject<DC>> inRankedList) {
			return new EValueRankedListEvaluator(
					inIndexReader,
					inRelevantSet,
					inRankedList);
		}

		/**
		 * A non-static inner class, so getValue reaches the enclosing provider's function.
		 */
		public class EValueRankedListEvaluator extends AbstractRankedListEvaluator<DC, RC> {

			private EValue mEValue;
			
			public EValueRankedListEvaluator(
					IndexReader inIndexReader,
					Set<DC> inRelevantSet,
					List<ScoredObject<DC>> inRankedList) {
				// With a null reader the collection size is 0, which is how the static helpers
				// below build it; a null relevant set gives a relevant size of 0.
				this(inIndexReader,
						inRelevantSet,
						inRankedList,
						inIndexReader == null ? 0 : inIndexReader.numDocs(),
						inRelevantSet == null ? 0 : inRelevantSet.size());
			}
			
			public EValueRankedListEvaluator(
					IndexReader inIndexReader,
					Set<DC> inRelevantSet,
					List<ScoredObject<DC>> inRankedList,
					int inDocCount,
					int inRelSetSize) {
				super(inIndexReader, inRelevantSet, inRankedList);
				mEValue = new EValue(inDocCount, inRelSetSize);
			}
			
			public EValue getEValue() {
				return mEValue;
			}
			
			public RC getValue() {
				return getFunction().apply(getEValue());
			}
			
			/**
			 * The list position is the EValue's total count, so each add advances it by one: after
			 * two calls the count is 2 and rl.get(2) is read next. The relevant set must not be
			 * null here, because contains is called on it.
			 */
			public boolean next() {
				EValue ev = getEValue();
				List<ScoredObject<DC>> rl = getRankedList();
				int count = (int)ev.getTotalCount();
				if (count >= rl.size()) {
					return false;
				}
				DC doc = rl.get(count).getObject();
				ev.add(getRelevantSet().contains(doc));
				return true;
			}
	
		}

	}

	/**
	 * Passes no index reader, so the collection size is 0; the cast needs the kAveragePrecision
	 * function to return a Double.
	 */
	public static <DC> 
	double averagePrecision(
			List<ScoredObject<DC>> inRankedList,
			Set<DC> inRelevantSet) {
		return ((Double)new EValueRankedListEvaluatorProvider(
				EValue.kAveragePrecision).newRankedListEvaluator(
						null,
						inRelevantSet,
						inRankedList).
						call()).doubleValue();
	}

	/**
	 * Same path as averagePrecision with the kROCArea function, whose result must also be a
	 * Double.
	 */
	public static <DC> 
	double rocArea(
			List<ScoredObject<DC>> inRankedList,
			Set<DC> inRelevantSet) {
		return ((Double)new EValueRankedListEvaluatorProvider(
				EValue.kROCArea).newRankedListEvaluator(
						null,
						inRelevantSet,
						inRankedList).call()).doubleValue();
	}

	/**
	 * The count comes back as a Double from the kRelevantCount function and is truncated with
	 * intValue.
	 */
	public static <DC> 
	int countRelevant(
			List<ScoredObject<DC>> inRankedList,
			Set<DC> inRelevantSet) {
		return ((Double)new EValueRankedListEvaluatorProvider(
				EValue.kRelevantCount).newRankedListEvaluator(
						null,
						inRelevantSet,
						inRankedList).call()).intValue();
	}

	/**
	 * Each plot point keeps the non-relevant count in the ScoredFloat score and the relevant count
	 * in its value; getValue turns both into rates.
	 */
	public static class ROCPlotAccumulator<DC> 
	extends AbstractRankedListEvaluator<DC, List<ScoredFloat>> {
		/**
		 * Field initializers run after the super constructor returns, so getRankedList already
		 * holds the list here; the extra slot is for the starting point.
		 */
		private List<ScoredFloat> mList = new ArrayList<ScoredFloat>(getRankedList().size() + 1);
		private DefaultRelevantCounts mCounts;
		
		public ROCPlotAccumulator(
				Set<DC> inRelevantSet, 
				List<ScoredObject<DC>> inRankedList) {
			super(null, inRelevantSet, inRankedList);
			getList().add(new ScoredFloat(0, 0));
			// The collection size is 0; only the relevant and non-relevant counts are used for the
			// plot.
			mCounts = new DefaultRelevantCounts(0, getRelevantSet().size());
		}
		
		/**
		 * Only relevant documents create points, so a run of non-relevant documents shows up as a
		 * sideways step at the next relevant one. When the non-relevant count has not changed
		 * since the last point, that point is replaced instead of appended. For R,N,R the list
		 * goes [(0,0)] → [(0,1)] → unchanged → [(0,1),(1,2)].
		 */
		public boolean next() {
			int count = (int)mCounts.getTotalCount();
			List<ScoredObject<DC>> rl = getRankedList();
			if (count >= rl.size()) {
				return false;
			}
			DC doc = rl.get(count).getObject();
			boolean isrel = getRelevantSet().contains(doc);
			mCounts.add(isrel);
			
			if (isrel) { 
				List<ScoredFloat> list = getList();
				ScoredFloat sd = list.get(list.size() - 1);
				ScoredFloat newValue = new ScoredFloat(
						(float)mCounts.getNonRelevantCount(), 
						(float)mCounts.getRelevantCount());
				if (sd.getScore() == newValue.getScore()) {
					list.set(list.size() - 1, newValue);
				} else {
					list.add(newValue);
				}
			}
			
			return true;
		}
		
		/**
		 * Builds a new list that divides x by the final non-relevant count and y by the final
		 * relevant count, so (0,1),(1,2) become (0,0.5),(1,1). Non-relevant documents after the
		 * last relevant one raise nc without adding a point, so the last x can stay below 1. Zero
		 * counts give 0 coordinates.
		 */
		public List<ScoredFloat> getValue() {
			List<ScoredFloat> finalList = new ArrayList<ScoredFloat>(getList().size());		
			float rc = (float)mCounts.getRelevantCount();
			float nc = (float)mCounts.getNonRelevantCount();
			for (ScoredFloat sd : getList()) {
				finalList.add(new ScoredFloat(
						(nc == 0 ? 0 : sd.getScore() / nc), 
						(rc == 0 ? rc : sd.getValue() / rc)));
			}
			return finalList;
		}
		
		public List<ScoredFloat> getList() {
			return mList;
		}
	}
	
	/**
	 * Builds one sweep record from a per-prefix value, the entry ID used as series index, and a
	 * threshold score.
	 */
	public interface ScoredIDProvider<VC, RC extends ScoredID> {
		public RC newScoredID(VC inValue, int inID, float inScore);
	}
			
	/**
	 * Sweeps records from several data series in descending score order. mValues keeps each
	 * series' latest record, and the accumulator holds exactly those records, so at each step it
	 * reflects every series cut at the current threshold.
	 */
	public static abstract class MultiDataValueOperation<
	C extends ScoredID,
	PC extends Scored,
	AVC> {
		
		/**
		 * Index of the next record in mList.
		 */
		private int mListIndex = 0;
		private List<C> mList;
		private float mCurrentScore;
		/**
		 * One slot per series, null until that series has a record.
		 */
		private List<C> mValues;
		
		private Accumulator<C, AVC> mAccumulator;
		/**
		 * Number of series whose slot has been filled.
		 */
		private int mUsedValues = 0;
		
		protected MultiDataValueOperation(
				List<C> inList, 
				int inDataCount,
				Accumulator<C, AVC> inAccumulator) {
			// Record IDs index mValues, so every ID must lie in [0, inDataCount).
			if (inDataCount <= 0) {
				throw new IllegalArgumentException(
						"Number of data series must be greater then 0");
			}
			
			mList = inList;
			// Sorts the caller's list in place, so the list passed in must be mutable and is
			// reordered.
			Collections.sort(mList, Scored.kScoreDescending);
			
			// nCopies is immutable; wrapping it in an ArrayList lets updateValues call set.
			mValues = new ArrayList(Collections.nCopies(inDataCount, null));
			mAccumulator = inAccumulator;
		}
		
		/**
		 * Each advance gives one threshold. The strict comparison keeps the first, highest-scoring
		 * threshold among equal values. An empty list returns null. The sweep is used up
		 * afterwards, so a second call also returns null.
		 */
		public PC findBestScorePoint() {
			PC bestPoint = null;
			double bestValue = -Double.MAX_VALUE;
			while (advance()) {
				double currentValue = getCurrentValue();
				if (bestPoint == null || (currentValue > bestValue)) {
					bestValue = currentValue;
					bestPoint = getCurrentPoint();
				}
			}
			
			return bestPoint;
		}
		
		/**
		 * Records sharing a score are normally consumed as one step, so values are read only
		 * between distinct scores. Once every series has a record, ties are taken one per step:
		 * with 2 series and scores 0.9(id0), 0.9(id1), 0.9(id0), the first step takes two records
		 * and the second takes the last.
		 */
		public boolean advance() {
			
			if (mListIndex >= mList.size()) {
				return false;
			}
			
			do {
				C sr = mList.get(mListIndex++);
				mCurrentScore = sr.getScore();
				updateValues(sr);			
			} while (mListIndex < mList.size() && 
					mList.get(mListIndex).getScore() == mCurrentScore &&
							mUsedValues < mValues.size());

			return true;
		}
		
		public float getCurrentScore() {
			return mCurrentScore;
		}
		
		/**
		 * Subtracting a series' previous record before adding its new one keeps the accumulator
		 * equal to the current records alone, so the accumulator must support substract.
		 */
		protected void updateValues(C inRecord) {
			C oldValue = mValues.get(inRecord.getID());
			if (oldValue == null) {
				++mUsedValues;
			} else {
				mAccumulator.substract(oldValue);
			}
			mAccumulator.add(inRecord);
			mValues.set(inRecord.getID(), inRecord);
		}
		
		public Accumulator<C, AVC> getAccumulator() {
			return mAccumulator;
		}
		
		protected abstract double getCurrentValue();
		protected abstract PC getCurrentPoint();
	}
	
	/**
	 * The value at each threshold is mFunction applied to the accumulator's combined EValue.
	 */
	public static class EValueAverageValueOperation 
	extends MultiDataValueOperation<
			ValueIDScoreTriple<EValue>, 
			ScoredFloat, 
			EValue> {

		private DefaultRelevantCounts.Function<? super EValue, Double> mFunction;
		
		/**
		 * Lets an accumulator of plain values take sweep records by unwrapping each record to its
		 * value.
		 */
		public static class ValueIDScoreTripleAccumulator<
		VC, RC extends Object> 
		implements Accumulator<ValueIDScoreTriple<VC>, RC> {

			private Accumulator<VC, RC> mSource;
			public ValueIDScoreTripleAccumulator(
					Accumulator<VC, RC> inSource) {
				mSource = inSource;
			}
			
			public void add(ValueIDScoreTriple<VC> inValue) {
				mSource.add(inValue.getValue());
			}

			public RC getValue() {
				return mSource.getValue();
			}

			public void substract(ValueIDScoreTriple<VC> inValue) {
				mSource.substract(inValue.getValue());
			}
			
			public String toString() {
				return "ValueIDScoreTripleAccumulator: " + mSource;
			}

		}
		
		public EValueAverageValueOperation(
				List<ValueIDScoreTriple<EValue>> inValueIDScoreTriples,
				int inDataCount,
				Accumulator<EValue, EValue> inValueIDScoreTripleEValueAccumulator,
				DefaultRelevantCounts.Function<? super EValue, Double> inFunction) {
			super(inValueIDScoreTriples, inDataCount, 
					new ValueIDScoreTripleAccumulator<EValue, EValue>(inValueIDScoreTripleEValueAccumulator));
			mFunction = inFunction;
		}
		
		/**
		 * The point's score is the threshold and its value is the metric at that threshold.
		 */
		protected ScoredFloat getCurrentPoint() {
			return new ScoredFloat(
					getCurrentScore(),
					(float)getCurrentValue());
		}
		
		protected double getCurrentValue() {
			return mFunction.apply(getAccumulator().getValue());
		}	
		
		public String toString() {
			return "accumulator: " + getAccumulator() + ", function: " + mFunction;
		}
	}

	/**
	 * Stores a new EValue built from the given one rather than that object itself, which the
	 * ranked-list evaluator keeps changing on every next call.
	 */
	public static class ScoredEValueProvider 
	implements ScoredIDProvider<EValue, ValueIDScoreTriple<EValue>> {

		public ValueIDScoreTriple<EValue> newScoredID(
				EValue inValue,
				int inID, 
				float inScore) {
			return new ValueIDScoreTriple<EValue>(
					new EValue(inValue),
					inID, 
					inScore);
		}
		
	}
	
	public interface DataSetEntryEvaluator<C> 
	extends Callable<C> {
		public C call() throws IOException;
	}

	/**
	 * RC is the per-entry result passed to the data-set accumulator, and RLR is the ranked-list
	 * evaluator's own result type.
	 */
	public abstract static class DataSetEntryEvaluatorProvider<DC, RC, RLR> {
		
		private RankedListEvaluator.Provider<DC, RLR> mRankedListEvaluatorProvider;
		
		protected DataSetEntryEvaluatorProvider(
				RankedListEvaluator.Provider<DC, RLR> inRankedListEvaluatorProvider) {
			mRankedListEvaluatorProvider = inRankedListEvaluatorProvider;
		}

		public RankedListEvaluator.Provider<DC, RLR> getRankedListEvaluatorProvider() {
			return mRankedListEvaluatorProvider;
		}
		
		public abstract DataSetEntryEvaluator<RC> newDataSetEntryEvaluator(
				Searcher<?, DC> inSearcher,
				DataSetEntry<DC> inDataSetEntry);
		
		public abstract class AbstractDataSetEntryEvaluator
		implements DataSetEntryEvaluator<RC> {

			private Searcher<?, DC> mSearcher;
			private DataSetEntry<DC> mDataSetEntry;
			
			public AbstractDataSetEntryEvaluator(
					Searcher<?, DC> inSearcher,
					DataSetEntry<DC> inDataSetEntry) {
				mSearcher = inSearcher;
				mDataSetEntry = inDataSetEntry;
			}
			
			public DataSetEntry<DC> getDataSetEntry() {
				return mDataSetEntry;
			}
			
			public Searcher<?, DC> getSearcher() {
				return mSearcher;
			}

			/**
			 * Searches first, then builds a ranked-list evaluator over the same searcher's index
			 * reader and the entry's relevant set; the subclass's apply decides how far to consume
			 * it.
			 */
			public RC call() throws IOException {
				
				// perform search
				List<ScoredObject<DC>> rl = getSearcher().search(getDataSetEntry().getQuery());
				
				// evaluate ranked list
				
				RankedListEvaluator<RLR> rlev = getRankedListEvaluatorProvider().newRankedListEvaluator(
						getSearcher().getIndexReader(),
						getDataSetEntry().getRelevantSet(),
						rl);
				
				return apply(rl, rlev);
			}
			
			protected abstract RC apply(
					List<ScoredObject<DC>> inRankedList,
					RankedListEvaluator<RLR> inRankedListEvaluator);
		}
		
	}

	/**
	 * The per-entry result is the ranked-list evaluator's value after the whole list, so RC and
	 * RLR are the same type.
	 */
	public static class SearcherDataSetEntryEvaluatorProvider<DC, RC>
	extends DataSetEntryEvaluatorProvider<DC, RC, RC> {

		public SearcherDataSetEntryEvaluatorProvider(
				RankedListEvaluator.Provider<DC, RC> inRankedListEvaluatorProvider) {
			super(inRankedListEvaluatorProvider);
		}

		@Override
		public DataSetEntryEvaluator<RC> newDataSetEntryEvaluator(
				Searcher<?, DC> inDCSearcher, DataSetEntry<DC> inDataSetEntry) {
			return new SearcherDataSetEntryEvaluator(
					inDCSearcher, 
					inDataSetEntry);
		}
		
		public class SearcherDataSetEntryEvaluator 
		extends AbstractDataSetEntryEvaluator {

			public SearcherDataSetEntryEvaluator(
					Searcher<?, DC> inDCSearcher,
					DataSetEntry<DC> inDataSetEntry) {
				super(inDCSearcher, inDataSetEntry);
			}

			protected RC apply(
					List<ScoredObject<DC>> inRankedList,
					RankedListEvaluator<RC> inRankedListEvaluator) {
				return inRankedListEvaluator.call();
			}
			
		}
	}
	
	/**
	 * Instead of one value per entry, it produces a record for every prefix of the ranked list for
	 * the threshold sweep.
	 */
	public static class ClassifierDataSetEntryEvaluatorProvider<DC, RLR, VISC extends ScoredID>
	extends DataSetEntryEvaluatorProvider<DC, Collection<VISC>, RLR> {
		
		private ScoredIDProvider<RLR, VISC> mScoredIDProvider;

		public ClassifierDataSetEntryEvaluatorProvider(
				RankedListEvaluator.Provider<DC, RLR> inRankedListEvaluatorProvider,
				ScoredIDProvider<RLR, VISC> inScoredIDProvider) {
			super(inRankedListEvaluatorProvider);
			mScoredIDProvider = inScoredIDProvider;
		}

		@Override
		public DataSetEntryEvaluator<Collection<VISC>> newDataSetEntryEvaluator(
				Searcher<?, DC> inDCSearcher, DataSetEntry<DC> inDataSetEntry) {
			return new ClassifierDataSetEntryEvaluator(
					inDCSearcher, 
					inDataSetEntry);
		}
		
		public ScoredIDProvider<RLR, VISC> getScoredIDProvider() {
			return mScoredIDProvider;
		}

		public class ClassifierDataSetEntryEvaluator 
		extends AbstractDataSetEntryEvaluator {

			public ClassifierDataSetEntryEvaluator(
					Searcher<?, DC> inDCSearcher,
					DataSetEntry<DC> inDataSetEntry) {
				super(inDCSearcher, inDataSetEntry);
			}
			
			/**
			 * The first record covers no documents and gets score 1. Each next then consumes
			 * document i and records the prefix value with that document's score, so scores
			 * 0.8,0.5 give records (none,1), (top 1,0.8), (top 2,0.5). All records carry the entry
			 * ID, which must lie in [0, entry count) for the sweep.
			 */
			protected Collection<VISC> apply(
					List<ScoredObject<DC>> inRankedList,
					RankedListEvaluator<RLR> inRankedListEvaluator) {
				
				Collection<VISC> data = new ArrayList<VISC>(inRankedList.size() + 1);
				
				int index = getDataSetEntry().getID();
				ScoredIDProvider<RLR, VISC> sip = getScoredIDProvider();
				data.add(sip.newScoredID(inRankedListEvaluator.getValue(), index, 1));

				int i = 0;
				while (inRankedListEvaluator.next()) {
					data.add(sip.newScoredID(
							inRankedListEvaluator.getValue(), 
							index,
							inRankedList.get(i).getScore()));
					++i;
				}
				return data;
			}
		}
	}

	/**
	 * Runs the entries one after another in iteration order and feeds each result to a fresh
	 * accumulator from newAccumulator.
	 */
	public static abstract class Evaluator<RC, DC, DSRC>
	implements Accumulator.Provider<DSRC, RC> {

		public RC apply(
				Searcher<?, DC> inSearcher,
				Iterable<DataSetEntry<DC>> inDataSet) 
		throws IOException {
			Accumulator<DSRC, RC> dsacc = newAccumulator();
			DataSetEntryEvaluatorProvider<DC, DSRC, ?> dsep = getDataSetEntryEvaluatorProvider();
			
			for (DataSetEntry<DC> dse : inDataSet) {
				dsacc.add(dsep.newDataSetEntryEvaluator(inSearcher, dse).call());
			}
			
			return dsacc.getValue();			
		}
		
		public abstract DataSetEntryEvaluatorProvider<DC, DSRC, ?> getDataSetEntryEvaluatorProvider();
	}

	public static abstract class AbstractEvaluator<RC, DC, DSRC> 
	extends Evaluator<RC, DC, DSRC> {
		
		private DataSetEntryEvaluatorProvider<DC, DSRC, ?> mDataSetEntryEvaluatorProvider;
		
		public AbstractEvaluator(DataSetEntryEvaluatorProvider<DC, DSRC, ?> inDataSetEntryEvaluatorProvider) {
			mDataSetEntryEvaluatorProvider = inDataSetEntryEvaluatorProvider;
		}
		
		public DataSetEntryEvaluatorProvider<DC, DSRC, ?> getDataSetEntryEvaluatorProvider() {
			return mDataSetEntryEvaluatorProvider;
		}

	}

	/**
	 * Uses the wrapped evaluator's provider and accumulator but runs all entries concurrently.
	 */
	public static class MultithreadedEvaluator<RC, DC, DSRC> 
	extends Evaluator<RC, DC, DSRC> {
		
		private ExecutorService mExecutor;
		private Evaluator<RC, DC, DSRC> mSourceEvaluator;
		
		public MultithreadedEvaluator(
				Evaluator<RC, DC, DSRC> inSourceEvaluator,
				ExecutorService inExecutor) {
			mSourceEvaluator = inSourceEvaluator;
			// A null executor falls back to the shared pool from getGlobalExecutor.
			mExecutor = (inExecutor == null) 
					? getGlobalExecutor()
					: inExecutor;
		}
		
		public MultithreadedEvaluator(
				Evaluator<RC, DC, DSRC> inSourceEvaluator) {
			this(inSourceEvaluator, null);
		}
		
		public DataSetEntryEvaluatorProvider<DC, DSRC, ?> getDataSetEntryEvaluatorProvider() {
			return mSourceEvaluator.getDataSetEntryEvaluatorProvider();
		}
		
		public Accumulator<DSRC, RC> newAccumulator() {
			return mSourceEvaluator.newAccumulator();
		}
		
		public RC apply(
				Searcher<?, DC> inSearcher,
				Iterable<DataSetEntry<DC>> inDataSet) 
		throws IOException {
			Accumulator<DSRC, RC> dsacc = newAccumulator();
			DataSetEntryEvaluatorProvider<DC, DSRC, ?> dsep = getDataSetEntryEvaluatorProvider();
			
			CompletionService<DSRC> ecs
			= new ExecutorCompletionService<DSRC>(mExecutor);

			// presearch runs once, before any entry is submitted.
			IndexReader ir = inSearcher.getIndexReader();
			if (ir instanceof XIndexReader) {
				((XIndexReader)ir).presearch();
			}
			
			// The data set is iterated twice, once to submit and once to collect, so both passes
			// must yield the same number of entries. Results arrive in completion order, so the
			// accumulator must not depend on input order.
			for (DataSetEntry<DC> dse : inDataSet) {
				ecs.submit(dsep.newDataSetEntryEvaluator(inSearcher, dse));
			}

			try {
				
				// one result is collected per submitted entry
				for (DataSetEntry<DC> dse : inDataSet) {
					DSRC r = ecs.take().get();
					// A null entry result is left out of the accumulator.
					if (r != null) {
						dsacc.add(r);
					}
				}
			}
			catch (InterruptedException ex) {
				throw Misc.makeIOException(ex);
			}
			catch (ExecutionException ex) {
				// An IOException from an entry is rethrown as is; any other failure is wrapped by
				// Misc.makeIOException.
				if (ex.getCause() instanceof IOException) {
					throw (IOException) ex.getCause();
				}
				throw Misc.makeIOException(ex);
			}
			
			return dsacc.getValue();	
		}
	}

	/**
	 * Each entry gives its final EValue through the identity function, and a MicroMacroAccumulator
	 * combines them.
	 */
	public static class SearcherEvaluator<DC> 
	extends AbstractEvaluator<EValue.MicroMacroAccumulator, DC, EValue> {
		
		public SearcherEvaluator(
				RankedListEvaluator.Provider<DC, EValue> inRankedListEvaluatorProvider) {
			super(new SearcherDataSetEntryEvaluatorProvider<DC, EValue>(
					inRankedListEvaluatorProvider));
		}

		public SearcherEvaluator() {
			this(new EValueRankedListEvaluatorProvider<DC, EValue>(EValue.kIdentity));
		}
		
		public Accumulator<EValue, EValue.MicroMacroAccumulator> newAccumulator() {
			return new EValue.MicroMacroAccumulator();
		}
		
		@Override
		public String toString() {
			// Builds a throwaway accumulator only to describe it.
			return "SearcherEvaluator with " + newAccumulator();
		}
	}

	/**
	 * Pools every entry's prefix records and picks the best threshold only when the accumulator's
	 * value is requested.
	 */
	public static abstract class ClassifierEvaluator<DC, RLR, VISC extends ScoredID>
	extends AbstractEvaluator<ScoredFloat, DC, Collection<VISC>> {
		
		protected ClassifierEvaluator(
				RankedListEvaluator.Provider<DC, RLR> inRankedListEvaluatorProvider,
				ScoredIDProvider<RLR, VISC> inScoredIDProvider) {
			super(new ClassifierDataSetEntryEvaluatorProvider<DC, RLR, VISC>(
					inRankedListEvaluatorProvider, 
					inScoredIDProvider));
		}
		
		public Accumulator<Collection<VISC>, ScoredFloat> newAccumulator() {
			return new DSAccumulator();
		}

		public abstract MultiDataValueOperation<VISC, ScoredFloat, ?> 
		newMultiDataValueOperation(List<VISC> inList,
				int inDataCount);
		
		@Override
		public String toString() {
			
			// the data count only has to be positive here
			return "ClassifierEvaluator with " + newMultiDataValueOperation(
					Collections.<VISC>emptyList(), 
					1);
		}

		/**
		 * mCount counts the entries added and becomes the series count for the sweep; substract
		 * removes equal records from the pool and lowers the count.
		 */
		public class DSAccumulator implements 
		Accumulator<Collection<VISC>, ScoredFloat> {	
			
			private List<VISC> mRecords = new ArrayList<VISC>();
			private int mCount = 0;
			
			public void add(Collection<VISC> inValue) {
				mRecords.addAll(inValue);
				mCount++;
			}
			
			public void substract(Collection<VISC> inValue) {
				mRecords.removeAll(inValue);
				mCount--;
			}

			/**
			 * Each call builds a new operation, which sorts mRecords in place and sweeps them from
			 * the start, so repeated calls give the same best point.
			 */
			public ScoredFloat getValue() {
				return newMultiDataValueOperation(
						mRecords, 
						mCount).findBestScorePoint();
			}
		}
	}
	

	/**
	 * Pairs EValue prefix records with a per-sweep EValue accumulator and a Double-valued metric.
	 */
	public static class EValueClassifierEvaluator<DC> 
	extends ClassifierEvaluator<DC, EValue, ValueIDScoreTriple<EValue>> {

		private Accumulator.Provider<EValue, EValue> mValueIDScoreTripleEValueAccumulatorProvider;
		private DefaultRelevantCounts.Function<? super EValue, Double> mFunction;
		
		public EValueClassifierEvaluator(
				RankedListEvaluator.Provider<DC, EValue> inRankedListEvaluatorProvider,
				ScoredIDProvider<EValue, ValueIDScoreTriple<EValue>> inEValueValueIDScoreTripleScoredIDProvider,
				Accumulator.Provider<EValue, EValue> inValueIDScoreTripleEValueAccumulatorProvider,
				DefaultRelevantCounts.Function<? super EValue, Double> inFunction) {			
			super(inRankedListEvaluatorProvider, inEValueValueIDScoreTripleScoredIDProvider);
			mValueIDScoreTripleEValueAccumulatorProvider = inValueIDScoreTripleEValueAccumulatorProvider;
			mFunction = inFunction;
		}

		public EValueClassifierEvaluator(
				Accumulator.Provider<EValue, EValue> inValueIDScoreTripleEValueAccumulatorProvider,
				DefaultRelevantCounts.Function<? super EValue, Double> inFunction) {			
			// Default wiring: ranked-list evaluators that return their EValue unchanged, and
			// records that hold their own EValue objects.
			this(new EValueRankedListEvaluatorProvider(EValue.kIdentity),
					new ScoredEValueProvider(),
					inValueIDScoreTripleEValueAccumulatorProvider,
					inFunction);
		}
		
		@Override
		public MultiDataValueOperation<ValueIDScoreTriple<EValue>, ScoredFloat, ?> 
		newMultiDataValueOperation(
				List<ValueIDScoreTriple<EValue>> inValueIDScoreTriples,
				int inDataCount) {
			// A new accumulator per operation keeps sweeps from sharing running totals.
			return new EValueAverageValueOperation(
					inValueIDScoreTriples,
					inDataCount,
					mValueIDScoreTripleEValueAccumulatorProvider.newAccumulator(),
					mFunction);
		}

	}
	
	public Evaluator<?, DocumentClass, ?> getSearcherEvaluator() {
		return new SearcherEvaluator<DocumentClass>();
	}

	/**
	 * The default framework scores thresholds by macro-averaged F-score.
	 */
	public Evaluator<ScoredFloat, DocumentClass, ?> getClassifierEvaluator() {
		return new EValueClassifierEvaluator<DocumentClass>(
				new EValue.MacroAccumulatorProvider(),
				EValue.kFScore);
	}
	
	private static ExecutorService sExecutor;
	
	/**
	 * The pool is created on the first call and reused after that; Math.max keeps at least one
	 * thread.
	 */
	public static ExecutorService getGlobalExecutor() {
		if (sExecutor == null) {
			sExecutor = Executors.newFixedThreadPool(Math.max(1, 
					Runtime.getRuntime().availableProcessors()));
		}
		return sExecutor;
	}
	
	public ExecutorService getExecutor() {
		return getGlobalExecutor();
	}
	
	/**
	 * Duplicates in the array collapse into one set element.
	 */
	public static <C> Set<C> array2Set(C[] inArray) {
		Set<C> s = new HashSet<C>();
		s.addAll(Arrays.asList(inArray));
		return s;
	}

	/**
	 * Shuffles a copy three times with a seeded Random, so equal seeds give equal partitions. It
	 * then cuts the copy into contiguous chunks whose sizes differ by at most one, with the first
	 * p chunks one larger: 10 items in 3 give [0,4), [4,7), [7,10). A count of 0 throws
	 * ArithmeticException.
	 */
	public static <C> List<List<C>> makeRandomPartitions(Collection<C> inData,
			int inNumberOfcrosses, int inRandomSeed) {		
		Random r = new Random(inRandomSeed);
		
		int n = 3;
		
		List<C> tmp = new ArrayList<C>(inData);
		for (int i = 0; i < n; ++i) {
			Collections.shuffle(tmp, r);
		}
		
		int m = tmp.size() / inNumberOfcrosses;
		int p = tmp.size() % inNumberOfcrosses;
		List<List<C>> l = new ArrayList<List<C>>();
		for (int i = 0; i < inNumberOfcrosses; ++i) {

			int start;
			int end;
			if (i < p) {
				start = (m + 1) * i;
				end = start + m + 1;
			} else {
				start = (m + 1) * p + (i - p) * m;
				end = start + m;
			}
			l.add(new ArrayList<C>(tmp.subList(start, end)));
		}
		
		return l;
	}
	
	public <Q, D, L extends QueryDocumentLink> CrosslingualData<Q, D, L>[] split(
			CrosslingualData<Q, D, L> inData,
			int inTestingCount,
			int inRandomSeed) {
		
		// A negative count, or one above the number of linked queries, returns the data unchanged
		// as the first set, with a testing set made only of the linked queries.
		if (inTestingCount > inData.getIndexesOfLinkedQueries().length 
				|| inTestingCount < 0) {
			
			// create the testing data set from all linked queries
			
			CrosslingualData<Q, D, L> testing = new CrosslingualData<Q, D, L>(
					new ArrayList<Q>(),
					inData.getDocumentObjects(),
					new ArrayList<L>());

			// Old query index to new testing index; queries that are not linked stay -1.
			int[] map = new int[inData.getQueryObjects().size()];
			Arrays.fill(map, -1);
			
			for (int i : inData.getIndexesOfLinkedQueries()) {
				map[i] = testing.getQueryObjects().size();
				testing.getQueryObjects().add(inData.getQueryObjects().get(i));
			}
			for (L me : inData.getQueryDocumentMap()) {
				// Links are cloned so the input keeps its original query IDs.
				L qdl = (L)me.clone();
				qdl.setQueryID(map[me.getQueryID()]);
				testing.getQueryDocumentMap().add(qdl);
			}
			
			return new CrosslingualData[] {inData, testing};
		}
		
		// Picks distinct linked queries at random, skipping any already chosen, until
		// inTestingCount are marked; the seed makes the choice repeatable.
		Random rand = new Random(inRandomSeed);
		int size = inData.getQueryObjects().size();
		int[] idxs = inData.getIndexesOfLinkedQueries();
		BitSet testingBS = new BitSet(size);
		for (int i = 0; i < inTestingCount ;) {
			int r = idxs[rand.nextInt(idxs.length)];
			if (!testingBS.get(r)) {
				++i;
				testingBS.set(r);
			}
		}
		
		return split(inData, testingBS);
	}
	
	/**
	 * Queries whose bit is set go to testing and the rest to training. Both sets share the
	 * document objects, and each link is cloned and renumbered into its side.
	 */
	public <Q, D, L extends QueryDocumentLink> CrosslingualData<Q, D, L>[] split(
			CrosslingualData<Q, D, L> inData,
			BitSet testingBS) {
		
		// numbers for remapping the indexes in query-document link list.
		int size = inData.getQueryObjects().size();
		int[] map = new int[size];
		int count = 0;
		// count is the number of testing queries seen so far, so testing queries get count and
		// training queries get i - count. For size 5 with bits {1,3} the map is [0,0,1,1,2].
		for (int i = 0; i < size; ++i) {
			if (testingBS.get(i)) {
				map[i] = count;
				count++;
			} else {
				map[i] = i - count;
			}
		}
		
		// create the two data sets
		
		CrosslingualData<Q, D, L> training = new CrosslingualData<Q, D, L>(
				new ArrayList<Q>(),
				inData.getDocumentObjects(),
				new ArrayList<L>());
		
		CrosslingualData<Q, D, L> testing = new CrosslingualData<Q, D, L>(
				new ArrayList<Q>(),
				inData.getDocumentObjects(),
				new ArrayList<L>());
		
		for (int i = 0; i < size; ++i) {
			if (testingBS.get(i)) {
				testing.getQueryObjects().add(inData.getQueryObjects().get(i));
			} else {
				training.getQueryObjects().add(inData.getQueryObjects().get(i));
			}
		}
		for (L me : inData.getQueryDocumentMap()) {
			L qdl = (L)me.clone();
			qdl.setQueryID(map[me.getQueryID()]);
			if (testingBS.get(me.getQueryID())) {
				testing.getQueryDocumentMap().add(qdl);
			} else {
				training.getQueryDocumentMap().add(qdl);
			}
		}
		
		return new CrosslingualData[] {training, testing};
	}
	
	/**
	 * Entry IDs equal query indexes, which the classifier sweep uses as series indexes. Relevant
	 * sets are then filled from the links, whose query IDs must lie within the query list.
	 */
	public <Q, D, L extends QueryDocumentLink, QP extends QueryParser> 
	List<DataSetEntry<Integer>> makeDataSets(
			CrosslingualData<Q, D, L> inData,
			QP inQueryParser)
	throws ParseException {

		List<DataSetEntry<Integer>> list = new ArrayList<DataSetEntry<Integer>>();
		
		int size = inData.getQueryObjects().size();
		for (int i = 0; i < size; ++i) {
			list.add(new DefaultDataSetEntry(
					i, 
					inQueryParser.parse(inData.getQueryObjects().get(i)),
					new HashSet<Integer>()));
		}
		
		for (QueryDocumentLink me : inData.getQueryDocumentMap()) {
			DataSetEntry<Integer> dse = list.get(me.getQueryID());
			dse.getRelevantSet().add(me.getDocumentID());
		}

		return list;
	}
	
	/**
	 * Runs the accumulator over the whole list and returns the normalized points.
	 */
	public <DC> List<ScoredFloat> rocPlot(
			List<ScoredObject<DC>> inRankedList,
			Set<DC> inRelevantSet) {
		return new ROCPlotAccumulator<DC>(
				inRelevantSet, 
				inRankedList).call();
	}
}
