package edu.bellalia.ict.vhmsg;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in: the broker connection shared by the stand-ins of the two message bus clients, VHMsg and
 * edu.isi.mre.elvin.ElvinUtility. It hands on to ActiveMQ (see MessageBroker): each scope is one JMS topic and
 * each message is a JMS map message of keys to values; a message with an op and its arguments is {op: args}.
 * The broker's port comes from the setting ELVISH_SESSION_PORT.
 */
public abstract class MessageBus<L> {

	/** Name of the system property, or else the environment variable, that holds the broker's port. */
	public static final String kPropertyPort = "ELVISH_SESSION_PORT";

	/** The broker's port when the setting is absent. */
	public static final int kDefaultPort = 61616;

	private final String mHost;
	private final String mScope;
	private ActiveMQConnection mConnection = null;
	private Session mSession = null;
	private MessageProducer mProducer = null;

	/** The listeners, called on the receiving thread. */
	protected final List<L> mListeners = new CopyOnWriteArrayList<L>();
	/** The keys of the messages delivered to the listeners. */
	protected final Set<String> mSubscriptions = ConcurrentHashMap.newKeySet();

	protected MessageBus(final String inHost, final String inScope) {
		mHost = inHost;
		mScope = inScope;
	}

	/** Returns the system property of this name, or else the environment variable. */
	public static String setting(final String inName) {
		String value = System.getProperty(inName);
		return value == null ? System.getenv(inName) : value;
	}

	/** The broker's port from the setting ELVISH_SESSION_PORT. */
	public static int port() {
		String port = setting(kPropertyPort);
		return port == null ? kDefaultPort : Integer.parseInt(port);
	}

	/** Connects to the broker and joins the topic of the scope; false when no broker answers. */
	protected boolean connect() {
		ActiveMQConnection connection = null;
		try {
			connection = (ActiveMQConnection) new ActiveMQConnectionFactory("tcp://" + mHost + ":" + port()).createConnection();
			mSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = mSession.createTopic(mScope);
			mSession.createConsumer(topic).setMessageListener(this::receive);
			mProducer = mSession.createProducer(topic);
			connection.start();
			mConnection = connection;
			return true;
		} catch (JMSException e) {
			if (connection != null) {
				close(connection);
			}
			return false;
		}
	}

	public boolean isConnected() {
		return mConnection != null && !mConnection.isClosed() && !mConnection.isTransportFailed();
	}

	public void closeConnection() {
		close(mConnection);
		mConnection = null;
	}

	private static void close(final ActiveMQConnection inConnection) {
		try {
			inConnection.close();
		} catch (JMSException e) {
			// the connection is gone already
		}
	}

	public void addMessageListener(final L inListener) {
		mListeners.add(inListener);
	}

	public void subscribeMessage(final String inKey) {
		mSubscriptions.add(inKey);
	}

	/** Sends a message of keys to values to every client in the scope. */
	protected void send(final Map<String, ?> inMessage) throws JMSException {
		MapMessage message = mSession.createMapMessage();
		for (Map.Entry<String, ?> me : inMessage.entrySet()) {
			message.setObject(me.getKey(), me.getValue());
		}
		mProducer.send(message);
	}

	private void receive(final Message inMessage) {
		try {
			MapMessage message = (MapMessage) inMessage;
			Map<String, Object> map = new HashMap<String, Object>();
			for (Enumeration<?> names = message.getMapNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				map.put(name, message.getObject(name));
			}
			deliver(map);
		} catch (JMSException | RuntimeException e) {
			// a message is delivered once: a listener's failure is shown, and the next message follows
			e.printStackTrace();
		}
	}

	/** Passes a received message to the listeners that subscribed to it. Called on the receiving thread. */
	protected abstract void deliver(Map<String, Object> inMessage);
}
