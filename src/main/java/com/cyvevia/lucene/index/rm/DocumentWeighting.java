/*
 * Contract for computing a matrix of document weights from an index reader.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.math.Featurable;

import java.io.IOException;

public interface DocumentWeighting extends Featurable
{
    public double[][] compute(XIndexReader inReader)
        throws IOException;
}
