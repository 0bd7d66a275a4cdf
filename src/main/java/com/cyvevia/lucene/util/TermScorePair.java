/*
 * String-keyed score pair; the Term constructor keeps only the term's text and drops its field.
 */
package com.cyvevia.lucene.util;

import org.apache.lucene.index.Term;

public class TermScorePair extends ObjectScorePair<String>
{

	public TermScorePair(String inObject, float inScore)
	{
		super(inObject, inScore);
	}

	public TermScorePair(Term inTerm, float inScore)
	{
		this(inTerm.text(), inScore);
	}
}
