package com.cyvevia.lucene.evaluation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EValueTest
{
	/** Lists of 2 and 4 items give a macro total count of 3, the mean of the two counts. */
	@Test
	public void theMacroTotalCountIsTheMeanCount()
	{
		EValue.MacroAccumulatorProvider.MacroAccumulator<EValue> macro =
			new EValue.MacroAccumulatorProvider.MacroAccumulator<EValue>();
		macro.add(ranking(true, false));
		macro.add(ranking(true, true, false, false));
		assertEquals(1.5, macro.getRelevantCount(), 0);
		assertEquals(3, macro.getTotalCount(), 0);
	}

	private static EValue ranking(boolean... inRelevant)
	{
		EValue value = new EValue();
		for (boolean r : inRelevant) {
			value.add(r);
		}
		return value;
	}
}
