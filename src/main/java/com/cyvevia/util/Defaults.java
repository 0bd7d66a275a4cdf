package com.cyvevia.util;

import com.cyvevia.af.Application;
import com.cyvevia.util.model.ModelBroadcaster;
import com.cyvevia.util.model.ModelPropertyChangeSupport;
import com.cyvevia.util.model.ObservableMapSupport;
import com.cyvevia.util.model.PropertyChangeBroadcaster;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.observablecollections.ObservableMap;
import org.jdesktop.observablecollections.ObservableMapListener;

/**
 * Provides set and get methods for convenient retrieval of default values.
 * The Defaults class doesn't implement any mechanism for data
 * persistence. It's up to the subclass to implement the persistence
 * mechanism through {@link #flush()} and {@link #sync()}.
 *
 * <p>All values are stored directly as String values, without any
 * information about the type of the value. For instance if you store a
 * true value using the {@link #putBoolean}, the String value "true" is
 * stored. You may retrieve this value using {@link #get}, which returns
 * the String value "true", or using {@link #getBoolean}, which returns the
 * boolean value true.
 *
 * <p>Byte arrays are stored as Base64 strings. Serialized objects are
 * stored as Base64 encoded byte arrays.
 *
 * <p><strong>Important:</strong> Objects stored with
 * {@link #putSerializableObject} must implement the
 * {@link java.io.Serializable} interface, as must all the objects they
 * reference. Otherwise serialization fails and the object is not stored.
 *
 * @see java.io.NotSerializableException
 * @see java.io.Serializable
 */
public abstract class Defaults extends AbstractMap<String, String>
		implements ObservableMap<String, String>, PropertyChangeBroadcaster {


	/**
	 * Retrieves the int value associated to this key. If the value stored
	 * for this key can't be converted to an int value, then a {@code 0}
	 * value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated int value or its default value of {@code 0}.
	 */
	public int getInt(String inKey) {
		return getInt(inKey, 0);
	}

	/**
	 * Retrieves the long value associated to this key. If the value stored
	 * for this key can't be converted to a long value, then a {@code 0L} 
	 * value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated long value or its default value of
	 *            {@code 0L}.
	 */
	public long getLong(String inKey) {
		return getLong(inKey, 0L);
	}

	/**
	 * Retrieves the float value associated to this key. If the value stored
	 * for this key can't be converted to a float value, then a {@code 0.0F}
	 * value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated float value or its default value of
	 *            {@code 0.0F}.
	 */
	public float getFloat(String inKey) {
		return getFloat(inKey, 0.0F);
	}

	/**
	 * Retrieves the double value associated to this key. If the value
	 * stored for this key can't be converted to a double value, then a
	 * {@code 0.0} value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated double value or its default value of
	 *            {@code 0.0}.
	 */
	public double getDouble(String inKey) {
		return getDouble(inKey, 0.0);
	}

	/**
	 * Retrieves the boolean value associated to this key. The value is
	 * compared to "true" and "false" ignoring case. If the value is
	 * different from "true" or "false" then a {@code false} value is
	 * returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated boolean value or its default value of
	 *            {@code false}.
	 */
	public boolean getBoolean(String inKey) {
		return getBoolean(inKey, false);
	}

	/**
	 * Retrieves the byte[] value associated to this key. If the value is not
	 * decoded properly, then a {@code new byte[0]} value is returned
	 * instead. Byte decoding is handled by the {@link Base64} class. See its
	 * documentation for the format restrictions.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @return The associated byte[] value or its default value of
	 *            {@code new byte[0]}.
	 * @see Base64
	 */
	public byte[] getByteArray(String inKey) {
		// A fresh empty array is built per call, so callers never share the default instance.
		return getByteArray(inKey, new byte[0]);
	}

	/**
	 * Retrieves the Object value associated to this key.
	 *
	 * @param inKey The key as defined in the preferences.
	 * @return The associated Serializable object value or its default value
	 *            of {@code null}.
	 * @see #getSerializableObject
	 */
	public Object getSerializableObject(String inKey) {
		// Returns null when the key is missing or fails to deserialize.
		return getSerializableObject(inKey, null);
	}

	/**
	 * The default constructor. Caches all values internally in a field.
	 */
	protected Defaults() {
		// Starts empty over a new HashMap.
		this(new HashMap<String, String>());
	}

	/**
	 * Creates the defaults with the given initial values. Caches all values
	 * internally in a field.
	 */
	protected Defaults(Map<String, String> inInitialValues) {
		// mSupport must exist before the listener is added, because addObservableMapListener
		// delegates to it. Swapping these two steps throws a NullPointerException.
		mSupport = new DefaultsObservableMapSupport(this, inInitialValues);
		mDefaultsMapListener = new DefaultsMapListener();
		// This listener turns every map change into a PropertyChangeEvent named by the key. It
		// also informs the bound properties made by createProperty.
		addObservableMapListener(mDefaultsMapListener);
	}

	/**
	 * Add a PropertyChangeListener for all properties.
	 *
	 * @param inListener The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener inListener) {
		// The support object is created lazily with the first listener. Until then both
		// firePropertyChange methods do nothing.
		if (mModelPropertyChangeSupport == null)
			mModelPropertyChangeSupport = new ModelPropertyChangeSupport(this);
		mModelPropertyChangeSupport.addPropertyChangeListener(inListener);
	}

	/**
	 * Add a PropertyChangeListener for a specific property.
	 *
	 * @param inPropertyName The name of the property to listen on.
	 * @param inListener The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(String inPropertyName,
			PropertyChangeListener inListener) {
		if (mModelPropertyChangeSupport == null)
			mModelPropertyChangeSupport = new ModelPropertyChangeSupport(this);
		mModelPropertyChangeSupport.addPropertyChangeListener(inPropertyName,
				inListener);
	}

	/**
	 * Fire an existing PropertyChangeEvent to any registered listeners.
	 * 
	 * @param inEvent The PropertyChangeEvent object.
	 */
	public void firePropertyChange(PropertyChangeEvent inEvent) {
		if (mModelPropertyChangeSupport != null)
			mModelPropertyChangeSupport.firePropertyChange(inEvent);
	}

	/**
	 * Report a change to a property to any registered listeners.
	 * 
	 * @param inProperty The programmatic name of the property that was
	 *            changed.
	 * @param inOldValue The old value of the property.
	 * @param inNewValue The new value of the property.
	 */
	public void firePropertyChange(String inProperty, Object inOldValue,
			Object inNewValue) {
		if (mModelPropertyChangeSupport != null)
			mModelPropertyChangeSupport.firePropertyChange(inProperty,
					inOldValue, inNewValue);
	}

	/**
	 * Retrieve the array of PropertyChangeListeners.
	 *
	 * @return all of the <code>PropertyChangeListeners</code> added or an
	 *         empty array if no listeners have been added
	 */
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return mModelPropertyChangeSupport != null ? mModelPropertyChangeSupport
				.getPropertyChangeListeners()
				: new PropertyChangeListener[] {};
	}

	/**
	 * Retrieve the array of PropertyChangeListeners for a specific property
	 *
	 * @param inPropertyName The named property.
	 * @return all of the <code>PropertyChangeListeners</code> added or an
	 *         empty array if no listeners have been added
	 */
	public PropertyChangeListener[] getPropertyChangeListeners(String inPropertyName) {
		return mModelPropertyChangeSupport != null ? mModelPropertyChangeSupport
				.getPropertyChangeListeners(inPropertyName)
				: new PropertyChangeListener[] {};
	}

	/**
	 * Remove a PropertyChangeListener for all properties.
	 * 
	 * @param inListener The PropertyChangeListener to be removed.
	 */
	public void removePropertyChangeListener(PropertyChangeListener inListener) {
		if (mModelPropertyChangeSupport != null)
			mModelPropertyChangeSupport.removePropertyChangeListener(inListener);
	}

	/**
	 * Remove a PropertyChangeListener for a specific property.
	 * 
	 * @param inPropertyName The name of the property that was listened on.
	 * @param inListener The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(String inPropertyName,
			PropertyChangeListener inListener) {
		if (mModelPropertyChangeSupport != null)
			mModelPropertyChangeSupport.removePropertyChangeListener(inPropertyName,
					inListener);
	}

	/**
	 * Retrieves the int value associated to this key. If the value stored
	 * for this key can't be converted to an int value, then the user
	 * provided default value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default int value to be retrieved in case this key
	 *            can't be found or parsed as an int.
	 * @return The associated int value or the provided default value.
	 */
	public int getInt(String inKey, int inValue) {
		// A missing key and an unparsable value both fall back to inValue. For example "12abc" or
		// "1.5" yields inValue, since parseInt accepts only an optional sign and decimal digits.
		String v = get(inKey);
		int i = inValue;
		if (v != null) {
			try {
				i = Integer.parseInt(v);
			}
			catch (NumberFormatException ex) {}
		}
		return i;
	}

	/**
	 * Retrieves the long value associated to this key. If the value stored
	 * for this key can't be converted to a long value, then the user
	 * provided default value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default long value to be retrieved in case this key
	 *            can't be found or parsed as a long.
	 * @return The associated long value or the provided default value.
	 */
	public long getLong(String inKey, long inValue) {
		String v = get(inKey);
		long l = inValue;
		if (v != null) {
			try {
				// Values outside the long range also fall back to inValue, since parseLong rejects
				// them.
				l = Long.parseLong(v);
			}
			catch (NumberFormatException ex) {}
		}
		return l;
	}

	/**
	 * Retrieves the float value associated to this key. If the value stored
	 * for this key can't be converted to a float value, then the user
	 * provided default value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default float value to be retrieved in case this
	 *            key can't be found or parsed as a float.
	 * @return The associated float value or the provided default value.
	 */
	public float getFloat(String inKey, float inValue) {
		String v = get(inKey);
		float f = inValue;
		if (v != null) {
			try {
				// parseFloat trims surrounding whitespace and accepts forms like "1e3", "NaN" or
				// "Infinity", so these parse rather than fall back.
				f = Float.parseFloat(v);
			}
			catch (NumberFormatException ex) {}
		}
		return f;
	}

	/**
	 * Retrieves the double value associated to this key. If the value stored
	 * for this key can't be converted to a double value, then the user
	 * provided default value is returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default double value to be retrieved in case this
	 *            key can't be found or parsed as a double.
	 * @return The associated double value or the provided default value.
	 */
	public double getDouble(String inKey, double inValue) {
		String v = get(inKey);
		double d = inValue;
		if (v != null) {
			try {
				d = Double.parseDouble(v);
			}
			catch (NumberFormatException ex) {}
		}
		return d;
	}

	/**
	 * Retrieves the boolean value associated to this key. A boolean value
	 * "true" is parsed with case insensitivity. If the value is different
	 * from "true" or "false" then the user provided default value is
	 * returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default boolean value to be retrieved in case this
	 *            key can't be found or parsed as a boolean.
	 * @return The associated boolean value or the provided default value.
	 */
	public boolean getBoolean(String inKey, boolean inValue) {
		String v = get(inKey);
		if (v != null) {
			// The match ignores case, so "TRUE" is true, while "yes", "1" or an empty string fall
			// back to inValue.
			if (v.equalsIgnoreCase(Boolean.toString(true)))
				return true;
			if (v.equalsIgnoreCase(Boolean.toString(false)))
				return false;
		}
		return inValue;
	}

	/**
	 * Retrieves the byte[] value associated to this key. If the value is not
	 * decoded properly, then the user provided default value is returned
	 * instead. Byte decoding is handled by the {@link Base64} class. See its
	 * documentation for the format restrictions.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default byte[] value to be retrieved in case this
	 *            key can't be found or parsed as a byte array.
	 * @return The associated byte[] value or the provided default value.
	 * @see Base64
	 */
	public byte[] getByteArray(String inKey, byte[] inValue) {
		String v = get(inKey);
		byte[] b = inValue;
		if (v != null) {
			try {
				// Any exception from decoding is swallowed and inValue returned, so a bad value
				// looks the same as a missing one.
				b = Base64.base64ToByteArray(v);
			}
			catch (Exception ex) {}
		}
		return b;
	}

	/**
	 * Retrieves the Object value associated with inKey. Returns inValue on
	 * any error decoding the serialized object.
	 *
	 * The object is deserialized from the byte array provided by
	 * getByteArray(inKey... In other words, this method assumes
	 * putSerializableObject was used to store the object.
	 *
	 * @param inKey The key as defined in the preferences.
	 * @param inValue An Object value to be retrieved as backup in case of
	 *            an error while deserializing.
	 * @return The associated Object value or the provided default value.
	 */
	public <T extends Object> T getSerializableObject(String inKey, T inValue) {
		// Passing null as the default sends an absent or undecodable key straight to inValue, so
		// no deserialization is attempted.
		byte[] b = getByteArray(inKey, null);
		if (b == null)
			return inValue;

		try {
			ObjectInputStream inp =
					new ObjectInputStream(new ByteArrayInputStream(b));
			// The cast is unchecked because of erasure. An object of another type is returned as
			// is, and the ClassCastException appears at the caller's assignment, not in the catch
			// below.
			@SuppressWarnings("unchecked")
			T o = (T) inp.readObject();
			inp.close();
			return o;
		}
		catch (Exception ex) {}

		return inValue;
	}

	/**
	 * Retrieves the String value associated to this key. If there is no
	 * value stored for this key, then the user provided default value is
	 * returned instead.
	 *
	 * @param inKey The key as defined in the preferences persistent storage.
	 * @param inValue The default String value to be retrieved in case this
	 *            key can't be found.
	 * @return The associated String value or the provided default value.
	 */
	public String get(Object inKey, String inValue) {
		// containsKey is tested first, so a key stored with a null value returns null rather than
		// inValue.
		return containsKey(inKey) ? get(inKey) : inValue;
	}

	/**
	 * Stores the specified String value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The String value to be stored
	 */
	public String put(String inKey, String inValue) {
		// Writes go through mSupport, where the constructor registered the map listener.
		// AbstractMap's own put would throw UnsupportedOperationException.
		return mSupport.put(inKey, inValue);
	}

	/**
	 * Stores the specified int value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The int value to be stored
	 */
	public void putInt(String inKey, int inValue) {
		put(inKey, Integer.toString(inValue));
	}

	/**
	 * Stores the specified long value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The long value to be stored
	 */
	public void putLong(String inKey, long inValue) {
		put(inKey, Long.toString(inValue));
	}

	/**
	 * Stores the specified float value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The float value to be stored
	 */
	public void putFloat(String inKey, float inValue) {
		// Float.toString gives a string that parseFloat turns back into the same float, so
		// getFloat reads back the stored value exactly.
		put(inKey, Float.toString(inValue));
	}

	/**
	 * Stores the specified double value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The double value to be stored
	 */
	public void putDouble(String inKey, double inValue) {
		put(inKey, Double.toString(inValue));
	}

	/**
	 * Stores the specified boolean value.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The boolean value to be stored
	 */
	public void putBoolean(String inKey, boolean inValue) {
		put(inKey, Boolean.toString(inValue));
	}

	/**
	 * Stores the specified byte[] value as a Base64 string.
	 *
	 * @param inKey The key to store the value under
	 * @param inValue The byte[] value to be stored
	 */
	public void putByteArray(String inKey, byte[] inValue) {
		// getByteArray reverses this encoding.
		put(inKey, Base64.byteArrayToBase64(inValue));
	}

	/**
	 * Parses the String into a new Rectangle. To be stored in the
	 * preferences the Rectangle must be turned into a String first. The
	 * format of the stored String is the 4 integer values x, y, w and h,
	 * separated by whitespace:
	 *
	 *   rect.x + " " + rect.y + " " + rect.width + " " + rect.height
	 *
	 * @param inString The String that contains the rectangle values
	 * @param inValue A backup Rectangle value
	 * @return The String turned into a Rectangle, or inValue on parse error
	 * @see #rectangleToString
	 */
	public static Rectangle rectangleFromString(String inString, Rectangle inValue) {
		try {
			// Splitting on runs of whitespace accepts tabs or several spaces between numbers. For
			// example "10 20 300 200" gives x 10, y 20, width 300, height 200. Tokens after the
			// fourth are ignored.
			String[] a = inString.split("\\s+");
			return new Rectangle(Integer.parseInt(a[0]), Integer.parseInt(a[1]),
					Integer.parseInt(a[2]), Integer.parseInt(a[3]));
		}
		catch (Throwable ignore) {}
		return inValue;
	}

	/**
	 * Interprets the specified rectangle into a parse-able String. The
	 * format of the returned String is four integer values: x, y, w,
	 * h. All four values are separated by a single space character:
	 *
	 *   rect.x + " " + rect.y + " " + rect.width + " " + rect.height
	 *
	 * @param inValue The rectangle to be formatted as a String
	 * @return The formated String based on the provided Rectangle.
	 * @see #rectangleFromString
	 */
	public static String rectangleToString(Rectangle inValue) {
		return rectangleToString(inValue.x, inValue.y, inValue.width, inValue.height);
	}

	/**
	 * Interprets the specified rectangle into a parse-able String. The
	 * format of the returned String is four integer values: x, y, w,
	 * h. All four values are separated by a single space character:
	 *
	 *   rect.x + " " + rect.y + " " + rect.width + " " + rect.height
	 *
	 * @param inX The x coordinate of the rectangle.
	 * @param inY The y coordinate of the rectangle.
	 * @param inWidth The width of the rectangle.
	 * @param inHeight The height of the rectangle.
	 * @return The formated String based on the provided values.
	 * @see #rectangleFromString
	 */
	public static String rectangleToString(int inX, int inY,
			int inWidth, int inHeight) {
		// Produces exactly four space-separated tokens that rectangleFromString splits back, e.g.
		// 10, 20, 300, 200 gives "10 20 300 200".
		return String.format("%d %d %d %d", inX, inY, inWidth, inHeight);
	}

    /**
     * Stores an Object value. This Object has to implement the
     * {@link java.io.Serializable} interface.
     *
     * The object is serialized using an {@link java.io.ObjectOutputStream},
     * then encoded with {@link #putByteArray}. See its documentation
     * for details.
     *
     * @param inKey The key to store the value under.
     * @param inObject An object which implements the
     *     {@link java.io.Serializable} interface.
     * @see #putByteArray
     * @see #getSerializableObject
     */
    public void putSerializableObject(String inKey, Object inObject) {
    	try {
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		ObjectOutputStream out = new ObjectOutputStream(os);
    		// The stream is flushed and closed before toByteArray so all buffered serialized data
    		// has reached os.
    		out.writeObject(inObject);
    		out.flush();
    		out.close();
    		putByteArray(inKey, os.toByteArray());
    	}
    	catch (Exception ex) {
    		// On failure, such as a NotSerializableException, the error is logged and nothing is
    		// written, so any earlier value under inKey stays.
    		Application.logThrowable(ex);
    	}
    }

    /**
	 * Writes all changes to the persistent storage.
	 *
	 * @throws BackingStoreException If the underlying storage fails.
	 */
	public abstract void flush() throws BackingStoreException;

	/**
	 * Forces a synchronization of all values with the persistent
	 * storage.
	 *
	 * @throws BackingStoreException If the underlying storage fails.
	 */
	public abstract void sync() throws BackingStoreException;
	
	/**
	 * Supplies the broadcaster used for map listeners. The rest of the map behavior comes from
	 * ObservableMapSupport.
	 */
	private static class DefaultsObservableMapSupport
			extends ObservableMapSupport<String, String> {
		
		private DefaultsObservableMapSupport(ObservableMap<String, String> source, Map<String, String> map){
			super(source, map);
		}
		
		protected ModelBroadcaster<ObservableMapListener> makeModelBroadcaster(){
			return new ModelBroadcaster<ObservableMapListener>(ObservableMapListener.class, true);
		}
	}
	
	/**
	 * Lets the static DefaultsProperty reach the per-key listener registry of a given source.
	 */
	private DefaultsMapListener getDefaultsMapListener(){
		return mDefaultsMapListener;
	}
	private static class DefaultsMapListener implements ObservableMapListener {
		private Map<Object, ModelBroadcaster<DefaultsPropertyListener>> mListeners
				= new HashMap<Object, ModelBroadcaster<DefaultsPropertyListener>>();
		
		/**
		 * Only Defaults sources fire. Bean listeners get key.toString() as the property name and
		 * the value read after the change. The per-key binding listeners are told next. A key with
		 * no bound property stops after the bean event.
		 */
		private void fireMapPropertyChanged(ObservableMap map, Object key, Object oldValue){
			if (!(map instanceof Defaults))
				return;
			
			((Defaults)map).firePropertyChange(key.toString(), oldValue, map.get(key));
			ModelBroadcaster<DefaultsPropertyListener> support = mListeners.get(key);
			if (support == null)
				return;
			support.getDispatcher().mapPropertyChanged((Defaults)map, oldValue);
		}
		
		/**
		 * A new key reports null as its old value.
		 */
		public void mapKeyAdded(ObservableMap map, Object key){
			fireMapPropertyChanged(map, key, null);
		}
		/**
		 * A removed key reports the removed value as old. The new value is read back from the map
		 * after removal.
		 */
		public void mapKeyRemoved(ObservableMap map, Object key, Object value){
			fireMapPropertyChanged(map, key, value);
		}
		public void mapKeyValueChanged(ObservableMap map, Object key, Object lastValue){
			fireMapPropertyChanged(map, key, lastValue);
		}
		/**
		 * One broadcaster per key is created with the first listener and shared by every bound
		 * property on that key.
		 */
		void addDefaultsPropertyListener(Object key, DefaultsPropertyListener l){
			ModelBroadcaster<DefaultsPropertyListener> support = mListeners.get(key);
			if (support == null){
				support = new ModelBroadcaster<DefaultsPropertyListener>(DefaultsPropertyListener.class, true);
				mListeners.put(key, support);
			}
			support.addListener(l);
		}
		/**
		 * Removing from a key that never had listeners does nothing.
		 */
		void removeDefaultsPropertyListener(Object key, DefaultsPropertyListener l){
			ModelBroadcaster<DefaultsPropertyListener> support = mListeners.get(key);
			if (support == null)
				return;
			support.removeListener(l);
		}
	}
	
	private interface DefaultsPropertyListener {
		void mapPropertyChanged(Defaults map, Object oldValue);
	}
	
	/**
	 * A beansbinding property bound to one key. Reads and writes are always allowed, values are
	 * Strings, and writing null removes the key.
	 */
	private static class DefaultsProperty extends PropertyHelper<Defaults, String>
			implements DefaultsPropertyListener {
		private String mKey;
		private DefaultsProperty(String inKey){
			mKey = inKey;
		}
		
		public String getValue(Defaults source){
			return source.get(mKey);
		}
		public Class<? extends String> getWriteType(Defaults source){
			return String.class;
		}
		public boolean isReadable(Defaults source){
			return true;
		}
		public boolean isWriteable(Defaults source){
			return true;
		}
		public void setValue(Defaults source, String value){
			// Null means removal, so a later getValue returns null as well.
			if (value == null)
				source.remove(mKey);
			else
				source.put(mKey, value);
		}
		/**
		 * Key-level notification is attached only while the binding listens and detached when it
		 * stops.
		 */
		protected void listeningStarted(Defaults source){
			source.getDefaultsMapListener().addDefaultsPropertyListener(mKey, this);
		}
		protected void listeningStopped(Defaults source){
			source.getDefaultsMapListener().removeDefaultsPropertyListener(mKey, this);
		}
		
		/**
		 * Reports a value change, with the new value read from the map. Writeability does not
		 * change and stays true.
		 */
		public void mapPropertyChanged(Defaults map, Object oldValue) {
			firePropertyStateChange(new PropertyStateEvent(this, map, true,
					oldValue, map.get(mKey), false, true));
		}
	}
	
	/**
	 * Each call returns a new property whose key is fixed at creation.
	 */
	public static Property<Defaults, String> createProperty(String inKey){
		return new DefaultsProperty(inKey);
	}
	
	private DefaultsMapListener mDefaultsMapListener;
	private ModelPropertyChangeSupport mModelPropertyChangeSupport;
	/**
	 * Holds every stored value. The map methods below all delegate here, so lookups and views see
	 * the same entries.
	 */
	protected final ObservableMapSupport<String, String> mSupport;
	public void addObservableMapListener(ObservableMapListener listener){
		mSupport.addObservableMapListener(listener);
	}
	public boolean containsKey(Object key){
		return mSupport.containsKey(key);
	}
	public boolean containsValue(Object value){
		return mSupport.containsValue(value);
	}
	/**
	 * AbstractMap's derived methods, such as keySet and values, work from this entry set, so they
	 * see mSupport's entries.
	 */
	public Set<java.util.Map.Entry<String, String>> entrySet(){
		return mSupport.entrySet();
	}
	public String get(Object key){
		return mSupport.get(key);
	}
	public void removeObservableMapListener(ObservableMapListener listener){
		mSupport.removeObservableMapListener(listener);
	}
	public String remove(Object key){
		return mSupport.remove(key);
	}
	public int size(){
		return mSupport.size();
	}
}
