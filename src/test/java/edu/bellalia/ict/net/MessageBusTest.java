/*
 * Starts one message broker for the class on a free port and checks that a message fired by an
 * IPCController reaches a VHMsg subscriber whose reply returns to the controller. startBroker and
 * stopBroker are also used by MREIPCControllerTest, so the property set here governs its
 * connections too.
 */
package edu.bellalia.ict.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.bellalia.ict.vhmsg.MessageBroker;
import edu.bellalia.ict.vhmsg.MessageBus;
import edu.bellalia.ict.vhmsg.VHMsg;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageBusTest {

	/**
	 * Shared broker, started before and stopped after all tests of a class.
	 */
	private static BrokerService sBroker;

	@BeforeClass
	public static void startBroker() throws Exception {
		sBroker = MessageBroker.start(0);
		// Port 0 lets the broker choose; the bound port is read back and published as the bus port
		// property for clients connecting afterward.
		System.setProperty(MessageBus.kPropertyPort, String.valueOf(sBroker.getTransportConnectors().get(0).getConnectUri().getPort()));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		sBroker.stop();
	}

	@Test
	public void anIPCControllerMessageReachesAVHMsgSubscriberAndBack() throws Exception {
		IPCController controller = new IPCController("round", "localhost");
		controller.connect();
		BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<Map<String, String>>();
		controller.subscribe("vrPong", new IPCController.IPCListener() {
			@Override
			protected void handleMessage(final Map<String, String> inMessage) {
				received.add(inMessage);
			}
		});
		// Built with the same host and name as the controller.
		VHMsg echo = new VHMsg("localhost", "round");
		assertTrue(echo.openConnection());
		echo.subscribeMessage("vrPing");
		// Echoes each vrPing as a vrPong whose text is the whole received message.
		echo.addMessageListener(e -> echo.sendMessage("vrPong", e.toString()));
		controller.fireEvent("vrPing two words");
		// The listener gets a map from message name to text, and the text keeps vrPing and both
		// words.
		assertEquals(Collections.singletonMap("vrPong", "vrPing two words"), received.poll(10, TimeUnit.SECONDS));
	}
}
