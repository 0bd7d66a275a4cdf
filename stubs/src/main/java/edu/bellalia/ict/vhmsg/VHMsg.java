package edu.bellalia.ict.vhmsg;

import jakarta.jms.JMSException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the VHMsg message bus client, on ActiveMQ (see MessageBus). A message is an op, its first word,
 * and its arguments; listeners get the messages whose op they subscribed to.
 */
public class VHMsg extends MessageBus<MessageListener> {

	/** The scope of a client made without one. */
	public static final String kDefaultScope = "default";

	/** Connects to the host of the setting ELVISH_SESSION_HOST (else localhost) in the default scope. */
	public VHMsg() {
		this(Objects.requireNonNullElse(setting("ELVISH_SESSION_HOST"), "localhost"), kDefaultScope);
	}

	public VHMsg(final String inHost, final String inScope) {
		super(inHost, inScope);
	}

	/** Connects to the broker; false when no broker answers. */
	public boolean openConnection() {
		return connect();
	}

	/** Sends op + args; false when it was not sent. */
	public boolean sendMessage(final String inOp, final String inArgs) {
		try {
			send(Collections.singletonMap(inOp, inArgs));
			return true;
		} catch (JMSException e) {
			return false;
		}
	}

	@Override
	protected void deliver(final Map<String, Object> inMessage) {
		for (Map.Entry<String, Object> me : inMessage.entrySet()) {
			if (mSubscriptions.contains(me.getKey())) {
				MessageEvent event = new MessageEvent(me.getKey(), me.getValue());
				for (MessageListener l : mListeners) {
					l.messageAction(event);
				}
			}
		}
	}
}
