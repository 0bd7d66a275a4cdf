package edu.bellalia.ict.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.bellalia.ict.vhmsg.MessageBroker;
import edu.bellalia.ict.vhmsg.MessageBus;
import edu.bellalia.ict.vhmsg.VHMsg;

import java.net.ServerSocket;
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

	private static BrokerService sBroker;

	@BeforeClass
	public static void startBroker() throws Exception {
		sBroker = MessageBroker.start(0);
		System.setProperty(MessageBus.kPropertyPort, String.valueOf(sBroker.getTransportConnectors().get(0).getConnectUri().getPort()));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		sBroker.stop();
	}

	private static VHMsg client(final String inScope, final BlockingQueue<String> inReceived) {
		VHMsg client = new VHMsg("localhost", inScope);
		assertTrue(client.openConnection());
		client.addMessageListener(e -> inReceived.add(e.toString()));
		client.subscribeMessage("vrSpeech");
		return client;
	}

	@Test
	public void clientsInOneScopeExchangeAMessageOfTwoLinesAndOtherScopesDoNotSeeIt() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		BlockingQueue<String> elsewhere = new LinkedBlockingQueue<String>();
		VHMsg sender = client("one", new LinkedBlockingQueue<String>());
		client("one", received);
		client("two", elsewhere);
		sender.sendMessage("vrSpeech", "interp 1\nsecond line");
		assertEquals("vrSpeech interp 1\nsecond line", received.poll(10, TimeUnit.SECONDS));
		assertNull(elsewhere.poll(500, TimeUnit.MILLISECONDS));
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
		VHMsg echo = new VHMsg("localhost", "round");
		assertTrue(echo.openConnection());
		echo.subscribeMessage("vrPing");
		echo.addMessageListener(e -> echo.sendMessage("vrPong", e.toString()));
		controller.fireEvent("vrPing two words");
		assertEquals(Collections.singletonMap("vrPong", "vrPing two words"), received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void openConnectionIsFalseWithNoBroker() throws Exception {
		String port = System.getProperty(MessageBus.kPropertyPort);
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(MessageBus.kPropertyPort, String.valueOf(socket.getLocalPort()));
		}
		try {
			assertFalse(new VHMsg("localhost", "none").openConnection());
		} finally {
			System.setProperty(MessageBus.kPropertyPort, port);
		}
	}
}
