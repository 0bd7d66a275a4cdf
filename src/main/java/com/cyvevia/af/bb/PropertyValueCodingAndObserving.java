/*
 * Joins two key-based value interfaces into the single source type that PVCProperty binds.
 */
package com.cyvevia.af.bb;

import com.cyvevia.util.PropertyValueCoding;
import com.cyvevia.util.PropertyValueObserving;

public interface PropertyValueCodingAndObserving
	extends PropertyValueCoding, PropertyValueObserving
{

}
