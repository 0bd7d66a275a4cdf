package edu.bellalia.ict.vhmsg;

import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the message router that the VHMsg and Elvin clients meet on: an ActiveMQ broker on 127.0.0.1 at the
 * port of the setting ELVISH_SESSION_PORT, not persistent, without JMX.
 */
public class MessageBroker {

	/** Starts a broker on 127.0.0.1 at the given port; port 0 takes a free one. */
	public static BrokerService start(final int inPort) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + inPort);
		broker.start();
		return broker;
	}

	public static void main(final String[] inArgs) throws Exception {
		start(MessageBus.port()).waitUntilStopped();
	}
}
