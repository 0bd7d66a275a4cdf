/*
 * Holds the metadata for one model property: its name, type, relationship kind, transient flag,
 * dependent properties, and the beans-binding Property used to read and write its value.
 */
package com.cyvevia.af.model;

import java.util.Arrays;

import org.jdesktop.beansbinding.Property;

public class PropertyDescriptor {

	public PropertyDescriptor(String inName) {
		mName = inName;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Dependent names stay package-private; the public resolved descriptors are what ModeledObject
	 * snapshots alongside a changing property.
	 */
	String[] getDependentPropertyNames() {
		return mDependentPropertyNames;
	}

	void setDependentPropertyNames(String[] inDependentPropertyNames) {
		mDependentPropertyNames = inDependentPropertyNames;
	}

	public PropertyDescriptor[] getDependentProperties() {
		return mDependentProperties;
	}

	public void setDependentProperties(
		PropertyDescriptor[] inDependentProperties) {
		mDependentProperties = inDependentProperties;
	}

	public Relationship getRelationship() {
		return mRelationship;
	}

	public void setRelationship(Relationship inRelationship) {
		mRelationship = inRelationship;
	}

	public boolean isTransient() {
		return mTransient;
	}

	public void setTransient(boolean inTransient) {
		mTransient = inTransient;
	}

	public Class<?> getType() {
		return mType;
	}

	public void setType(Class<?> inType) {
		mType = inType;
	}

	public Property getProperty() {
		return mProperty;
	}

	public void setProperty(Property inProperty) {
		mProperty = inProperty;
	}

	/**
	 * Prints the dependent names, not the resolved descriptors.
	 */
	public String toString() {
		return getName() + "," + getType() + ", " + getRelationship() + ", " +
			   isTransient() + ", " + Arrays.toString(getDependentPropertyNames());
	}

	private String mName;
	/**
	 * Defaults: transient, no dependents, an ATTRIBUTE relationship and void.class type;
	 * getProperty() returns null until setProperty is called.
	 */
	private boolean mTransient = true;
	private String mDependentPropertyNames[] = new String[0];
	private PropertyDescriptor mDependentProperties[] = new PropertyDescriptor[0];
	private Relationship mRelationship = Relationship.ATTRIBUTE;
	private Class<?> mType = void.class;
	private Property mProperty = null;

}
