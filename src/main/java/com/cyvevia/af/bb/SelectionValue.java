/*
 * Immutable summary of a property's value over a selection: nothing selected, one item, several
 * items sharing a value, or several items that differ. The static factories choose the state. The
 * query methods group the states, so hasSingleValue covers both one item and several equal values.
 */
package com.cyvevia.af.bb;

import com.cyvevia.util.Misc;

public class SelectionValue<V>
{
	public static interface SelectionValueProperty<V>
	{
		public Class<? extends V> getValueType();
	}

	enum Type {
		NO_SELECTION,
		SINGLE_VALUE,
		SAME_VALUES,
		DIFFERENT_VALUES
	}
	
	public SelectionValue()
	{
		this(Type.NO_SELECTION, null);
	}

	private SelectionValue(Type inType, V inValue)
	{
		mType = inType;
		mValue = inValue;
	}

	public static <V> SelectionValue<V> noSelection()
	{
		return new SelectionValue<V>(Type.NO_SELECTION, null);
	}

	public static <V> SelectionValue<V> singleValue(V inValue)
	{
		return new SelectionValue<V>(Type.SINGLE_VALUE, inValue);
	}
	
	public static <V> SelectionValue<V> multipleValues()
	{
		// The differing state carries no value, so getValue returns null.
		return new SelectionValue<V>(Type.DIFFERENT_VALUES, null);
	}

	public static <V> SelectionValue<V> multipleValues(V inValue)
	{
		return new SelectionValue<V>(Type.SAME_VALUES, inValue);
	}

	private final V mValue;
	private final Type mType;
	
	public V getValue()
	{
		return mValue;
	}
	
	public boolean differentValues()
	{
		return mType == Type.DIFFERENT_VALUES;
	}
	
	public boolean multipleSelection()
	{
		return mType == Type.DIFFERENT_VALUES || mType == Type.SAME_VALUES;
	}

	public boolean hasSingleValue()
	{
		return mType == Type.SINGLE_VALUE || mType == Type.SAME_VALUES;
	}
	
	public boolean hasValues()
	{
		return mType != Type.NO_SELECTION;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SelectionValue that = (SelectionValue) o;

		// The single-value and same-value states match each other, so singleValue(5) equals
		// multipleValues(5). noSelection() and multipleValues() both hold null but are unequal
		// because their types differ.
		return (mType == that.mType || hasSingleValue() && that.hasSingleValue()) &&
			Misc.equals(mValue, that.mValue);

	}

	@Override
	public int hashCode() {
		int result = mValue != null ? mValue.hashCode() : 0;
		// single and same values compare equal, so they must hash alike
		result = 31 * result + (hasSingleValue() ? Type.SINGLE_VALUE : mType).hashCode();
		return result;
	}
}
