/*
 * Gives items a float score and two shared comparators ordering them by it; each subtracts the
 * scores in float and returns only the sign, -1, 0 or 1.
 */
package com.cyvevia.lucene.util;

import java.util.Comparator;

public interface Scored
{
	float getScore();

	Comparator<Scored> kScoreDescending = new Comparator<Scored>() {
		public int compare(Scored a, Scored b)
		{
			double x = b.getScore() - a.getScore();
			return x < 0 ? -1 : (x > 0 ? 1 : 0);
		}
	};
	Comparator<Scored> kScoreAscending = new Comparator<Scored>() {
		public int compare(Scored a, Scored b)
		{
			double x = a.getScore() - b.getScore();
			return x < 0 ? -1 : (x > 0 ? 1 : 0);
		}
	};
}
