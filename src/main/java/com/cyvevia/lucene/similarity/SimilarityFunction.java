/*
 * Base for document similarity measures: subclasses supply the pairwise score, and the other
 * methods build a vector or a lower-triangular matrix by calling it for each needed pair.
 */
package com.cyvevia.lucene.similarity;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.DiagonalMatrix;
import com.cyvevia.util.IndexSet;

import java.io.IOException;

public abstract class SimilarityFunction
{
	public abstract float similarity(
		XIndexReader	inReader,
		String			inField,
		int				inA,
		int				inB) throws IOException;
		
	public float[] similarity(
		XIndexReader	inReader,
		String			inField,
		IndexSet inA,
		int				inB) throws IOException
	{
		float[] result = new float[inA.size()];
		for (IndexSet.Entry e : inA.entries())
			result[e.index()] = similarity(inReader, inField, e.value(), inB);
		return result;
	}

	public DiagonalMatrix.Float similarity(
		XIndexReader	inReader,
		String			inField,
		IndexSet inA) throws IOException
	{
		DiagonalMatrix.Float result = new DiagonalMatrix.Float(inA.size());
		for (IndexSet.Entry i : inA.entries()) {
			for (IndexSet.Entry j : inA.entries()) {
				// Fills only cells with j <= i; the break assumes entries come in ascending index
				// order.
				if (j.index() > i.index())
					break;
				result.setValueAt(i.index(), j.index(), similarity(inReader, inField, i.value(), j.value()));
			}
		}
		return result;
	}

	public DiagonalMatrix.Float similarity(
		XIndexReader	inReader,
		String			inField) throws IOException
	{
		return similarity(inReader, inField, new BitIndexSet(0, inReader.numDocs()));
	}
}
