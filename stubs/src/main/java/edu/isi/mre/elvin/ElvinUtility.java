package edu.isi.mre.elvin;

import edu.bellalia.ict.vhmsg.MessageBus;
import jakarta.jms.JMSException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Elvin message bus client, on ActiveMQ (see edu.bellalia.ict.vhmsg.MessageBus). A message is a
 * map of keys to values; listeners get the messages holding a key they subscribed to, or all with "*".
 */
public class ElvinUtility extends MessageBus<MessageListener> {

	public ElvinUtility(final String inHost, final String inScope) {
		super(inHost, inScope);
	}

	/** Connects to the broker; false when no broker answers. */
	public boolean getConnection() {
		return connect();
	}

	public void unsubscribeMessage(final String inKey) {
		mSubscriptions.remove(inKey);
	}

	/** Sends "op args" as {op: args}; the op is the first word. */
	public void sendMessage(final String inMessage) throws IOException {
		String[] parts = inMessage.split("\\s", 2);
		sendMessage(parts[0], parts.length > 1 ? parts[1] : "");
	}

	public void sendMessage(final String inOp, final String inArgs) throws IOException {
		sendMessage(Collections.singletonMap(inOp, inArgs));
	}

	public void sendMessage(final Map<String, ?> inMessage) throws IOException {
		try {
			send(inMessage);
		} catch (JMSException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void deliver(final Map<String, Object> inMessage) {
		if (mSubscriptions.contains("*") || !Collections.disjoint(mSubscriptions, inMessage.keySet())) {
			MessageEvent event = new MessageEvent(inMessage);
			for (MessageListener l : mListeners) {
				l.messageAction(event);
			}
		}
	}
}
