package com.cyvevia.util;

import com.cyvevia.af.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.jdesktop.observablecollections.ObservableMap;
import org.jdesktop.observablecollections.ObservableMapListener;

/**
 * Layered string settings. A key's effective value comes from the first layer in mDomains that has
 * it, and effective values are mirrored into mSupport.
 */
public class UserDefaults extends Defaults {

	private static UserDefaults sUserDefaults = null;

	/**
	 * A constructor call also sets sUserDefaults, so after that this returns that instance.
	 */
	public static UserDefaults sharedInstance() {
		if (sUserDefaults == null) {
			sUserDefaults = new UserDefaults();
		}
		return sUserDefaults;
	}
		
	/*
	 * construction section
	 */
	
	public UserDefaults() {
		this((Preferences) null);
	}

	public UserDefaults(Preferences inPersistentValues) {
		this(inPersistentValues, Collections.<String, String>emptyMap());
	}
	
	public UserDefaults(Preferences inPersistentValues, Map<String, String> inDefaultValues) {
		// A second instance throws, whether or not it was made through sharedInstance.
		if (sUserDefaults != null) {
			throw new IllegalStateException("Only one UserDefaults instance is allowed");
		}
		sUserDefaults = this;

		// Each addDefaults inserts at the front. The lookup order ends up as parameters,
		// persistent values, system properties, environment, defaults.
		addDefaults(mDefaultValues = new TransientUserDefaults(new HashMap<String, String>(inDefaultValues)));
		try {
			// Failures reading the environment or system properties are logged and skipped, so the
			// other layers still load.
			addDefaults(new TransientUserDefaults(System.getenv()));
		} catch (Throwable t) {
			Application.logThrowable(t);
		}
		try {
			addDefaults(new TransientUserDefaults(propertiesMap(System.getProperties())));
		} catch (Throwable t) {
			Application.logThrowable(t);
		}

		// Without a Preferences node, persistent values live only in memory.
		addDefaults(mPersistentValues 
				= inPersistentValues == null ? new TransientUserDefaults() : new PersistentUserDefaults(inPersistentValues));
		addDefaults(mParameterValues = new TransientUserDefaults());

		// Seeds mSupport with the effective value of every key known to any layer.
		Set<String> keys = new HashSet<String>();
		for (Defaults def : mDomains) {
			keys.addAll(def.keySet());
		}
		for (String key : keys) {
			updateKeyValue(key);
		}
	}

	/*
	 * domain section
	 */
	
	private List<Defaults> mDomains = new ArrayList<Defaults>(3);
	private Defaults mDefaultValues;
	private Defaults mParameterValues;
	private Defaults mPersistentValues;
	
	private void addDefaults(Defaults inDefaults) {
		addDefaults(0, inDefaults);
	}

	private void addDefaults(int inIndex, Defaults inDefaults) {
		// Every layer reports its changes back, so the effective value of the key is recomputed.
		inDefaults.addObservableMapListener(mDefaultsListener);
		mDomains.add(inIndex, inDefaults);
	}
	
	/*
	 * parameter section
	 */
	public static final String kParamHelp = "help";

	private boolean mIgnoreNotification = false;
	
	private Map<String, String> mDescriptions = new HashMap<String, String>();

	/**
	 * Adds a parameter to the list of known parameters.
	 * 
	 * @param inKey
	 *            Parameter name
	 * @param inDesc
	 *            Parameter description
	 * @param inDefaultValue
	 *            Parameter default value, or null for none
	 */
	public void add(String inKey, String inDesc, String inDefaultValue) {
		if (inKey == null) {
			throw new NullPointerException("Key must not be null");
		}
		if (inDesc == null) {
			throw new NullPointerException("Description must not be null");
		}
		// Only keys added here are accepted by parseCommandLine. A default goes into the
		// lowest-priority layer.
		mDescriptions.put(inKey, inDesc);
		if (inDefaultValue != null) {
			mDefaultValues.put(inKey, inDefaultValue);
		}
	}

	public void add(String inKey, String inDesc, boolean inDefaultValue) {
		add(inKey, inDesc, String.valueOf(inDefaultValue));
	}

	public void add(String inKey, String inDesc, int inDefaultValue) {
		add(inKey, inDesc, String.valueOf(inDefaultValue));
	}

	/*
	 * Returns the part of args starting at startIndex (empty if there is none).
	 */
	private static String[] subarray(String[] args, int startIndex) {
		// A startIndex past the end gives an empty array.
		int len = args.length - startIndex;
		if (len < 0) {
			len = 0;
		}
		String[] a = new String[len];
		if (a.length == 0) {
			return a;
		}
		System.arraycopy(args, startIndex, a, 0, a.length);
		return a;
	}

	//TODO reuse whatever we can from FBFacs
	protected void warning(Exception inException) {
		System.out.println(inException.getMessage());
	}
	
	/*
	 * Processes the command line parameters. A parameter starts with "--" or "-"
	 * or is a known parameter name; processing stops at a bare "--" or at the
	 * first argument that is none of these, and the remaining arguments are returned.
	 */
	public String[] parseCommandLine(String[] args) {
		
		String[] newArgs = new String[0];
		
		for (int i = 0; i < args.length; i++) {
			String key = args[i];
			if (key.equals("--")) {
				// finish the processing and return the rest
				newArgs = subarray(args, i + 1);
				break;
			}
			if (key.startsWith("--")) {
				key = key.substring(2);
			} else if (key.startsWith("-")) {
				key = key.substring(1);
			} else if (mDescriptions.containsKey(key)) {
				// a known parameter name without a leading dash
			} else {
				// we finish the processing and return the rest
				newArgs = subarray(args, i);
				break;
			}
			String value;
			// "key=value" splits at the first '='. Otherwise the next argument is taken as the
			// value, even if it starts with '-', so "-a -b" sets a to "-b". With no next argument,
			// or a following "--", the value is "true".
			int pos = key.indexOf('=');
			if (pos >= 0) {
				value = key.substring(pos + 1);
				key = key.substring(0, pos);
			} else if (i + 1 < args.length && !args[i + 1].equals("--")) {
				// we have spare parameters, so we use the next one if present
				value = args[++i];
			} else {
				value = Boolean.TRUE.toString();
			}

			// Unknown keys are reported and skipped, together with any value already taken from
			// the next argument.
			if (!mDescriptions.containsKey(key)) {
				warning(new IllegalArgumentException("Unknown parameter: " + key + " ignoring."));
				continue;
			}
			// TODO check for type / quiding if necessary
			mParameterValues.put(key, value);
		}
		return newArgs;
	}

	public String getUsageString() {
		StringBuffer sb = new StringBuffer();
		for (String key : mDescriptions.keySet()) {
			sb.append(key).append("\n\t");
			sb.append(mDescriptions.get(key));
			sb.append("\n\t[default value: ");
			sb.append(get(key));
			sb.append("]\n");
		}
		return sb.toString();
	}

	public boolean isUsageRequested() {
		// "h" is accepted as a short form of help.
		return getBoolean(kParamHelp) || getBoolean("h");
	}

	/*
	 * reading section
	 */
	@Override
	public String get(Object inKey, String inValue) {
		// Parameters override persistent values, which override system properties, the environment
		// and defaults.
		for (Defaults def : mDomains) {
			if (def.containsKey(inKey)) {
				return def.get(inKey);
			}
		}
		return inValue;
	}

	@Override
	public void flush() throws BackingStoreException {
		mPersistentValues.flush();
	}
	
	@Override
	public void sync() throws BackingStoreException {
		mPersistentValues.sync();
	}

	/*
	 * writing to user defaults section
	 */
	
	/**
	 * Assign a value to the key in the persistent values. The previously
	 * effective value of the key is returned.
	 * 
	 * @param key
	 *            Key to be changed
	 * @param value
	 *            New value of the key
	 */
	@Override
	public String put(String key, String value) {
		// The old effective value is read before any layer changes.
		String oldValue = get(key);
		// TODO unify two try-fainally blocks, so that 
		// parameters are generally ignored while the notifications are directed to the right places
		boolean wasIgnoringNotification = mIgnoreNotification;
		try {
			// Notifications are muted while two layers change, so no intermediate value is
			// published. The command-line value is dropped so the new persistent value becomes
			// effective.
			mIgnoreNotification = true;
			mParameterValues.remove(key);
			mPersistentValues.put(key, value);
		} finally {
			mIgnoreNotification = wasIgnoringNotification;
		}
		// This does nothing while an outer put or remove is still muting, because the saved flag
		// was restored.
		updateKeyValue(key);
		return oldValue;
	}

	@Override
	public String remove(Object key) {
		String oldValue = get(key);
		boolean wasIgnoringNotification = mIgnoreNotification;
		try {
			mIgnoreNotification = true;
			mParameterValues.remove(key);
			mPersistentValues.remove(key);
		} finally {
			mIgnoreNotification = wasIgnoringNotification;
		}
		// The key must be a String.
		updateKeyValue((String) key);
		return oldValue;
	}

	/*
	 * syncing with outside section
	 */

	private void updateKeyValue(String key) {
		if (mIgnoreNotification) {
			return;
		}

		// Unchanged values produce no update, and a key that no layer has is removed from
		// mSupport.
		String oldValue = mSupport.get(key);
		String newValue = null;
		for (Defaults def : mDomains) {
			if (def.containsKey(key)) {
				newValue = def.get(key);
				break;
			}
		}

		if (Misc.equals(oldValue, newValue)) {
			return;
		}

		if (newValue == null) {
			mSupport.remove(key);
		} else {
			mSupport.put(key, newValue);
		}
	}
	
	/**
	 * A change in any layer recomputes only that key.
	 */
	private ObservableMapListener mDefaultsListener =
		new ObservableMapListener() {

			public void mapKeyAdded(ObservableMap map, Object key) {
				updateKeyValue((String) key);
			}

			public void mapKeyRemoved(ObservableMap map, Object key,
					Object oldValue) {
				updateKeyValue((String) key);
			}
		
			public void mapKeyValueChanged(ObservableMap map, Object key,
					Object lastValue) {
				updateKeyValue((String) key);
			}

		};

	public Defaults getDefaultValues() {
		return mDefaultValues;
	}
	
	public Defaults getParameterValues() {
		return mParameterValues;
	}
	
	public Defaults getPersistentValues() {
		return mPersistentValues;
	}
	
	/*
	 * utility subclasses and utility methods section
	 */
	
	private static class TransientUserDefaults extends Defaults {
		
		private TransientUserDefaults () {
			super(new HashMap<String, String>());
		}
		
		private TransientUserDefaults (Map<String, String> inValues) {
			super(inValues);
		}
		
		public void flush() throws BackingStoreException {}
		public void sync() throws BackingStoreException {}
	}
	

	
	/**
	 * Writes go to Preferences and to the map. Changes to the Preferences node are mirrored back
	 * through Handler.
	 */
	private static class PersistentUserDefaults extends Defaults {
		
		private Preferences mPreferences;
		
		private PersistentUserDefaults(Preferences inPreferences) {
			super(preferencesMap(inPreferences));
			mPreferences = inPreferences;
			mPreferences.addPreferenceChangeListener(new Handler());
		}
		
		@Override
		public void flush() throws BackingStoreException {
			mPreferences.flush();
		}
		
		@Override
		public void sync() throws BackingStoreException {
			mPreferences.sync();
		}
		/*
		 * syncing with preferences section  
		 */
		
		@Override
		public String put(String key, String value) {
			// Null is refused and the current value returned, since Preferences.put rejects null.
			if (value == null) {
				Application.getLogger().severe("trying to put null into persistent preferences for key " + key);
				return get(key);
			} 
			mPreferences.put(key, value);
			return super.put(key, value); 
		}
		
		@Override
		public String remove(Object key) {
			mPreferences.remove((String) key);
			return super.remove(key); 
		}

	
		private void syncKeyValue(String inKey) {
			// Writes mSupport directly rather than calling put, so the value is not written back
			// to Preferences.
			String storedValue = mPreferences.get(inKey, null);
			String cachedValue = get(inKey);

			if (Misc.equals(storedValue, cachedValue)) {
				return;
			}
			if (storedValue == null) {
				mSupport.remove(inKey);
			} else {
				mSupport.put(inKey, storedValue);
			}
		}
		
		/**
		 *  This class is necessary for delayed sync
		 *
		 */
		private class SyncHandler implements Runnable {
			private String mKey;
			private SyncHandler(String inKey) {
				mKey = inKey;
			}
			public void run() {
				syncKeyValue(mKey);
			}
		}

		
		private class Handler implements PreferenceChangeListener {
			public void preferenceChange(final PreferenceChangeEvent evt) {
				// The handler rereads the stored value rather than using the event's value, so a
				// late-running handler applies the latest state.
				Runnable handler = new SyncHandler(evt.getKey());
				if (SwingUtilities.isEventDispatchThread()) {
					// some internal changes invoked from GUI events
					// we cannot allow recursive GUI calls  
					handler.run();
				} else {
					// external changes happen in other threads 
					SwingUtilities.invokeLater(handler);
				}
			}

		}
		
	}

	private static Map<String, String> preferencesMap(Preferences inPreferences) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// If reading keys fails, the error is logged and the keys read so far are returned,
			// possibly none.
			for (String key : inPreferences.keys()) {
				String value = inPreferences.get(key, null);
				if (value != null) {
					map.put(key, value);
				}
			}
		} catch (BackingStoreException ex) {
			Application.logThrowable(ex);
		}
		return map;
	}
	
	private static Map<String, String> propertiesMap(Map<?, ?> inValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<?, ?> me : inValues.entrySet()) {
			// Entries with a null key or value, or a null string form, are left out.
			if (me.getKey() != null 
					&& me.getKey().toString() != null 
					&& me.getValue() != null 
					&& me.getValue().toString() != null) {
				
				map.put(me.getKey().toString(), me.getValue().toString());
			}
		}
		return map;
	}
	
}
