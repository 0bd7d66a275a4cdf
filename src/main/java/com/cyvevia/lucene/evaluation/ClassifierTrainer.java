/*
 * Tunes the feature weights held by the index reader with Powell minimization. The function being
 * minimized is the negated evaluator value over the data sets. The last feature is kept out of the
 * search: train zeroes it, optimizes the rest within their domains, and then stores the best
 * point's score there. Each apply call first writes the candidate point into the reader, so the
 * searcher scores with that point. A cache keyed by the reader's feature string skips repeat
 * evaluations. noteTrainingProgress is an empty hook that a subclass can override to see each new
 * evaluation.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.index.rm.RMIndexReader;
import com.cyvevia.lucene.retrieval.Searcher;
import com.cyvevia.lucene.util.ScoredFloat;
import com.cyvevia.math.FeatureDomain;
import com.cyvevia.math.MaxIterationCountExceeded;
import com.cyvevia.math.MultidimensionalFunction;
import com.cyvevia.math.PowellMinimization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ClassifierTrainer<DocumentClass> implements MultidimensionalFunction {
	/**
	 * Array read from the reader at construction; setCurrentPoint overwrites its leading entries
	 * and pushes it back to the reader.
	 */
	private	float[]													mFeatures;
	private EvaluationFramework.Evaluator<ScoredFloat, DocumentClass, ?>
																	mEvaluator;
	private Iterable<DataSetEntry<DocumentClass>>									mDataSets;
	private	Searcher<? extends RMIndexReader, DocumentClass>		mSearcher;
	/**
	 * Maps a feature string to its negated evaluator value; it is created by train, so apply
	 * relies on train having set it up.
	 */
	Map<String, Float>												mCache;
	
	public ClassifierTrainer(
			Searcher<? extends RMIndexReader, DocumentClass> inSearcher,
			Iterable<DataSetEntry<DocumentClass>> inDataSets,
			EvaluationFramework.Evaluator<ScoredFloat, DocumentClass, ?> inEvaluator) throws IOException {
		mSearcher = inSearcher;
		mDataSets = inDataSets;
		mEvaluator = inEvaluator;
		mFeatures = getSearcher().getIndexReader().getFeatures();
	}
	
	public Iterable<DataSetEntry<DocumentClass>> getDataSets() { return mDataSets; }
	
	public ScoredFloat applyEvaluator(Searcher<?, DocumentClass> inSearcher,
			Iterable<DataSetEntry<DocumentClass>> inDataSet) throws IOException {
		return mEvaluator.apply(inSearcher, inDataSet);
	}
	         
	public Searcher<? extends RMIndexReader, DocumentClass> getSearcher() { return mSearcher; }
	
	public float[] getFeatures() { return mFeatures; }
	
	protected void noteTrainingProgress(
			ClassifierTrainer<DocumentClass> inTrainer,
			ScoredFloat inBestPoint) {
	}
	

	public void train() throws IOException {
		
		FeatureDomain.FloatRange[] alldomains = getSearcher().getIndexReader().getFeatureDomainsAsFloatRanges();
		
		// One domain shorter than the features, because the last feature is not searched.
		FeatureDomain.FloatRange[] domains = new FeatureDomain.FloatRange[alldomains.length - 1];
		System.arraycopy(alldomains, 0, domains, 0, domains.length);
		
		float[] features = getFeatures();
		for (int i = 0; i < features.length; ++i)
			features[i] = alldomains[i].constrain(features[i]);
		// The last feature is held at zero during the search and receives the final score at the
		// end.
		features[features.length-1] = 0;
		
		
		getSearcher().getIndexReader().setFeatures(features);
		
		mCache = new HashMap<String, Float>();
		PowellMinimization minimizer = new PowellMinimization(this, getCurrentPoint(), 0.001f, domains, 100);
		
		try {
			minimizer.minimize();
		} catch (MaxIterationCountExceeded ex) {
			System.err.println("number of iterations exceeded");
		}
		
		System.out.println(minimizer.getCurrentPoint());
		
		// The minimizer probes many points, so the reader may hold the last probe rather than the
		// best one; the best point is put back first.
		setCurrentPoint(minimizer.getCurrentPoint().getLocation());

		// Scored again at the best point to get the score that goes into the last feature.
		ScoredFloat bestPoint = applyEvaluator(getSearcher(), getDataSets());
		
		features = getSearcher().getIndexReader().getFeatures();
		features[features.length-1] = bestPoint.getScore();
		getSearcher().getIndexReader().setFeatures(features);
	}
	
	/**
	 * Drops the last feature; for example, 5 features give a 4-element point.
	 */
	public float[] getCurrentPoint() throws IOException {
		float[] features = getSearcher().getIndexReader().getFeatures();
		float[] point = new float[features.length - 1];
		System.arraycopy(features, 0, point, 0, point.length);
		return point;
	}
	
	public void setCurrentPoint(float[] args) throws IOException {
		// Copies only args.length entries, so a point one shorter than the features leaves the
		// last feature unchanged.
		System.arraycopy(args, 0, getFeatures(), 0, args.length);
		getSearcher().getIndexReader().setFeatures(getFeatures());
	}
	
	@Override
	public double apply(float[] args) {
		try {
			setCurrentPoint(args);
			// The reader's feature string serves as the cache key, so a point that was already
			// evaluated returns its stored value.
			String c = getSearcher().getIndexReader().getFeaturesString();
			Float v = mCache.get(c);
			if (v != null) return v.floatValue();
			ScoredFloat bestPoint = applyEvaluator(getSearcher(), getDataSets());
			// Negated so that minimizing finds the largest evaluator value.
			float value = -bestPoint.getValue();
			mCache.put(c, value);
			noteTrainingProgress(this, bestPoint);
			return value;
		} catch (IOException ex) {
			// apply declares no checked exceptions, so the IOException is wrapped.
			throw new RuntimeException(ex);
		}
	}
}
