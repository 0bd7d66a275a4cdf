/*
 * Contract for turning an index reader and a query into an array of per-document weights.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.math.Featurable;

import java.io.IOException;

public interface QueryWeighting extends Featurable
{
    public double[] compute(
        XIndexReader inReader, Query inQuery)
        throws IOException;
}
