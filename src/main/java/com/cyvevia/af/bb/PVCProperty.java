/*
 * Turns an object that exposes its values by key into a Beans Binding property for one fixed key.
 * Reads and writes go through the source's key-based accessors. While the binding is listening,
 * the source's change events for that key are re-fired as property state events.
 */
package com.cyvevia.af.bb;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;

public class PVCProperty<S extends PropertyValueCodingAndObserving>
	extends PropertyHelper<S, Object>
{
	public static <S extends PropertyValueCodingAndObserving>
		PVCProperty<S> create(String inKey)
	{
		return new PVCProperty<S>(inKey);
	}

	private String mKey;
	
	private PVCProperty(String inKey)
	{
		mKey = inKey;
	}

	@Override
	public Object getValue(S source)
	{
		return source.getValueForProperty(getKey());
	}

	@Override
	public Class<? extends Object> getWriteType(S source)
	{
		return Object.class;
	}

	@Override
	public boolean isReadable(S source)
	{
		return true;
	}

	@Override
	public boolean isWriteable(S source)
	{
		return true;
	}

	@Override
	public void setValue(S source, Object value)
	{
		source.setValueForProperty(getKey(), value);
	}

	private PropertyChangeListener mPropertyChangeListener =
		new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The state event marks the value as changed and carries the old and new values.
				// It reports readability as unchanged and readable, since isReadable always
				// returns true.
				PropertyStateEvent pse =
					new PropertyStateEvent(PVCProperty.this,
							evt.getSource(),
							true,
							evt.getOldValue(),
							evt.getNewValue(),
							false,
							true);
				firePropertyStateChange(pse);
			}
		};

	@Override
	protected void listeningStarted(S source) {
		super.listeningStarted(source);
		source.addPropertyChangeListener(getKey(), mPropertyChangeListener);
	}
	
	@Override
	protected void listeningStopped(S source) {
		source.removePropertyChangeListener(getKey(), mPropertyChangeListener);
		super.listeningStopped(source);
	}
	
	private String getKey()
	{
		return mKey;
	}
}
