/*
 * Holds one content object for binding and announces each replacement with will and did change
 * calls. setContent fires only for a different instance, and the constructor goes through it, so
 * subclass overrides apply.
 */
package com.cyvevia.af;

import com.cyvevia.af.model.ModeledObject;

import javax.persistence.Basic;

public class ObjectController<C> extends ModeledObject {

	public static final String kPropertyContent = "content";

	protected C mObject;

	public ObjectController() {
		this(null);
	}

	public ObjectController(C inObject) {
		super();
		setContent(inObject);
	}

	@Basic
	public C getContent() {
		return mObject;
	}

	public void setContent(C inObject) {
		if (mObject != inObject) {
			willChangeValueForProperty(kPropertyContent);
			mObject = inObject;
			didChangeValueForProperty(kPropertyContent);
		}
	}

}
