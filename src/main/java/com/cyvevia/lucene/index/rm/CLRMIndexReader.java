/*
 * Specialises the relevance-model reader so that document affinities and query models are computed
 * through a ParallelCorpus of query-document links and a separate query-side reader. The two
 * factory methods give the superclass the nested CLDocumentAffinity and CLQueryModel. Their
 * compute methods call getParallelCorpus, so the corpus must be set before either one runs.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public class CLRMIndexReader
		extends RMIndexReader {
	
	public static class CLDocumentAffinity
			extends DocumentAffinity<CLRMIndexReader> {
		
		private static final long serialVersionUID = 8394220227528930320L;
		
		/**
		 * Takes the weights from computeAffinity, sizes both per-document arrays to maxDoc, and
		 * fills each multiplier by normalizing that document's weights against the corpus links.
		 */
		@Override
		protected void compute(CLRMIndexReader inIndexReader)
				throws IOException {
			mDocumentWeight = computeAffinity(inIndexReader);
			
			int n = inIndexReader.maxDoc();
			mDocumentMultiplier = new double[n];
			mInitialWeight = new double[n];

			for (int i = 0; i < mDocumentMultiplier.length; i++) {
				mDocumentMultiplier[i] =
						normalizeWeights(
								inIndexReader.getParallelCorpus()
										.getQueryDocumentLinks(),
								mDocumentWeight[i]);
			}
		}
	}
	
	private ParallelCorpus mParallelCorpus;
	
	public CLRMIndexReader(final IndexReader inIndexReader,
						   final ParallelCorpus inParallelCorpus) {
		super(inIndexReader);
		mParallelCorpus = inParallelCorpus;
	}
	
	public CLRMIndexReader(final IndexReader inIndexReader,
						   final QueryDocumentLink[] inMap,
						   final XIndexReader inQueryReader) {
		super(inIndexReader);
		// This reader is handed to the new ParallelCorpus before the field is assigned, so
		// getParallelCorpus still returns null during that constructor call.
		mParallelCorpus =
				new ParallelCorpus(this, inMap, inQueryReader);
	}
	
	public ParallelCorpus getParallelCorpus() {
		return mParallelCorpus;
	}
	
	protected DocumentAffinity makeDocumentAffinity() {
		return new CLDocumentAffinity();
	}
	
	public static class CLQueryModel
			extends QueryModel<CLRMIndexReader> {
		
		private static final long serialVersionUID = 1365558661541812800L;
		
		/**
		 * Builds the model from the corpus's query-side reader rather than from this reader. The
		 * result of normalizeWeights is dropped, so only changes made to the array itself reach
		 * the caller.
		 */
		protected double[] compute(CLRMIndexReader inReader, final Query inQuery)
				throws IOException {
			double[] weights = computeModel(inReader
					.getParallelCorpus().getQueryIndexReader(), inQuery);
			normalizeWeights(inReader
					.getParallelCorpus().getQueryDocumentLinks(), weights);
			return weights;
		}
	}
	
	protected QueryModel makeQueryModel() {
		return new CLQueryModel();
	}
}
