/*
 * A scored item that carries a replaceable payload object of the given type.
 */
package com.cyvevia.lucene.util;

public interface ScoredObject<ObjectClass> extends Scored
{
	ObjectClass getObject();
	void setObject(ObjectClass inObject);
}
