package edu.bellalia.ict.net;

import edu.isi.mre.elvin.ElvinUtility;
import edu.isi.mre.elvin.MessageEvent;
import edu.isi.mre.elvin.MessageListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a single ElvinUtility and maps subscription strings to listener sets.
 */
public class IPCController {

	/** Special subscription string to receive all events */
	public static final String kAnyCommand = "*";

	/**
	 * The server associated with this server object. There can be only one. It acts as a proxy, passing on incoming
	 * messages and accepting requests to send messages.
	 */
	private ElvinUtility mProxy = null;
	/** A map of listeners for different events. */
	private Map<String, Set<IPCListener>> mSubscribtions = new HashMap<String, Set<IPCListener>>();

	private MessageListener mMessageListener = new MessageListener() {
		@Override
		public void messageAction(MessageEvent e) {
			passMessageAlong(e.getMap());
		}
	};

	// Runtime configuration
	//

	/**
	 * Name of the system property defining the IPC server host name.
	 */
	public static final String kPropertyMREIPCHost = "ELVISH_SESSION_HOST";

	/**
	 * Name of the system property defining the MRE session key.
	 */
	public static final String kPropertyMREIPCScope = "ELVISH_SCOPE";

	public static final String kPropertyMultikey = "multikey";

	/**
	 * The message listener is attached here, but no connection is made until connect() is called.
	 */
	public IPCController(final String inSessionKey, final String inIPCServerHostName) {
		mProxy = new ElvinUtility(inIPCServerHostName, inSessionKey);
		mProxy.addMessageListener(mMessageListener);
	}

	/** returns true when the MRE jars are included in the classpath */
	public static boolean hasTransportLayer() {
		try {
			Class.forName("edu.isi.mre.elvin.ElvinUtility");
			return true;
		} catch (ClassNotFoundException e) {
			// else return false
		}
		return false;
	}

	/**
	 * Receives the messages for a subscription as a map of string keys to string values.
	 */
	public static abstract class IPCListener {
		protected abstract void handleMessage(Map<String, String> inMessage);
	}

	private void dispatchMessage(final String inKey, final Map<String, String> inMessage) {
		Set<IPCListener> listeners = mSubscribtions.get(inKey);
		if (listeners != null) {
			for (IPCListener l : listeners) {
				l.handleMessage(inMessage);
			}
		}
	}

	/**
	 * Passes a message along to the listeners subscribed to any of its keys and to the listeners subscribed to all
	 * messages. The message values are converted to strings.
	 */
	protected void passMessageAlong(Map<String, ?> inEvent) {
		// Null values stay null. All listeners share this one map, so a change made by one
		// listener is seen by the listeners after it.
		Map<String, String> message = new HashMap<String, String>();
		for (Map.Entry<String, ?> me : inEvent.entrySet()) {
			message.put(me.getKey(), me.getValue() == null ? null : me.getValue().toString());
		}

		// A listener subscribed to several keys of one message is called once per key. Listeners
		// on "*" get the message once more.
		for (String key : message.keySet()) {
			dispatchMessage(key, message);
		}

		dispatchMessage(kAnyCommand, message);
	}

	// ----------------------------------------------------------------------
	//
	// Network
	//
	// ----------------------------------------------------------------------

	/** Connect the network. */
	public void connect() throws IOException {
		// Throws an IOException with no message when the connection cannot be made.
		if (!mProxy.getConnection()) {
			throw new IOException();
		}
	}

	/** Close the connection. */
	public void close() {
		if (mProxy.isConnected()) {
			mProxy.closeConnection();
		}
	}

	/** Whether the transport layer is connected to the server. */
	public boolean isConnected() {
		return mProxy.isConnected();
	}

	/** Disconnects the client. */
	public void disconnect() {
		if (mProxy.isConnected()) {
			mProxy.closeConnection();
		}
	}

	// ----------------------------------------------------------------------
	//
	// Subscriptions
	//
	// ----------------------------------------------------------------------

	/**
	 * Add an interest in messages with particular subscription string. When a message with this string occurs, the
	 * listener's <code>handleMessage</code> will be called, passing the message body to it.
	 */
	public void subscribe(final String inSub, final IPCListener inListener) throws IOException {
		Set<IPCListener> listeners = mSubscribtions.get(inSub);
		if (listeners == null) {
			if (inSub.equals(kAnyCommand) && !mSubscribtions.isEmpty()) {
				System.err.println("WARNING: sbscribing to any message with other subscriptions in place -- you will get duplicate messages");
			}
			// The server subscription is sent only for the first listener on a key, only while
			// connected, and never once "*" is subscribed, since "*" already receives everything.
			// Subscriptions made before connecting are not sent here.
			if (mSubscribtions.get(kAnyCommand) == null && mProxy.isConnected()) {
				mProxy.subscribeMessage(inSub);
			}
			listeners = new HashSet<IPCListener>();
			mSubscribtions.put(inSub, listeners);
		}
		// The set keeps a listener added twice for the same key only once.
		listeners.add(inListener);
	}

	/**
	 * Remove a subscription string and associated listener.
	 * 
	 * @throws IOException
	 *             if the command was not sent to the server.
	 */
	public void unsubscribe(final String inSub, final IPCListener inListener) throws IOException {
		// An unknown key or listener returns quietly. The server is unsubscribed only when the
		// last listener leaves and the proxy is connected.
		Set<IPCListener> listeners = mSubscribtions.get(inSub);
		if (listeners == null) {
			return;
		}
		listeners.remove(inListener);
		if (listeners.size() == 0) {
			mSubscribtions.remove(inSub);
			if (mProxy.isConnected()) {
				mProxy.unsubscribeMessage(inSub);
			}
		}
	}

	// ----------------------------------------------------------------------
	//
	//
	//
	// ----------------------------------------------------------------------

	/**
	 * Issue a request to the server if connected.
	 */
	public void fireEvent(final String inEvent) throws IOException {
		// While not connected, events are dropped without any error.
		if (mProxy.isConnected()) {
			mProxy.sendMessage(inEvent);
		}
	}

	/**
	 * Issue a request to the server if connected.
	 */
	public void fireEvent(final String inEvent, final String inParameter) throws IOException {
		if (mProxy.isConnected()) {
			mProxy.sendMessage(inEvent, inParameter);
		}
	}
	
	/**
	 * Issue a request to the server if connected.
	 */
	public void fireEvent(final Map<String, ?> inParameters) throws IOException {
		if (mProxy.isConnected()) {
			mProxy.sendMessage(inParameters);
		}
	}

	// ----------------------------------------------------------------------
	//
	// Object properties
	//
	// ----------------------------------------------------------------------

	@Override
	public boolean equals(final Object o) {
		// Two controllers are equal when their proxies are equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IPCController that = (IPCController) o;

		return mProxy.equals(that.mProxy);
	}

	@Override
	public int hashCode() {
		return mProxy.hashCode();
	}

}
