/*
 * Objects whose numeric features can be written to and read back from a data stream, and whose
 * feature domains can be written out.
 */
package com.cyvevia.math;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;

public interface Featurable
{
	void readFeatures(DataInput inInput)
		throws IOException;

	void writeFeatures(DataOutput inOutput)
		throws IOException;

	void writeFeatureDomains(ObjectOutput inOutput) throws IOException;
}
