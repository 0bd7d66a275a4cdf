package com.cyvevia.lucene.retrieval;

/**
 * Turns objects of class C into queries.
 */
public interface QueryParser<C> {
	Query parse(C inObject) throws ParseException;
}
