/*
 * Classifies a property as a plain attribute or one of three relationship kinds.
 */
package com.cyvevia.af.model;

public enum Relationship {

	ATTRIBUTE,
	ONE2ONE,
	ONE2MANY,
	MANY2ONE;

}
