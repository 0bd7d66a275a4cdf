/*
 * Checks that a typed controller delivers bus events to a listener of two event interfaces by
 * calling the method each event names, with its words turned into the parameter types. The broker
 * is MessageBusTest's, started once before and stopped after the class.
 */
package edu.bellalia.ict.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.bellalia.ict.speech.AcquireSpeechEvent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MREIPCControllerTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		MessageBusTest.startBroker();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		MessageBusTest.stopBroker();
	}

	@Test
	public void aTypedListenerOfTwoEventInterfacesGetsTheEventsSentAsItsArgumentTypes() throws Exception {
		MREIPCController controller = new MREIPCController("typed", "localhost");
		controller.connect();
		BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();
		// A dynamic proxy serves as the listener, recording each call's method name and arguments.
		controller.subscribe(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AcquireSpeechEvent.class, MREIPCController.vrKillComponent.class}, (proxy, method, args) -> {
			calls.add(Arrays.asList(method.getName(), Arrays.asList(args)));
			return null;
		}));
		// The dispatcher turns this interface call into a bus message; 123 returns as a Long.
		controller.eventDispatcher(AcquireSpeechEvent.class).acquireSpeech_started("u1", 123);
		// A raw event string reaches vrKillComponent with its one word as argument.
		controller.fireEvent("vrKillComponent all");
		assertEquals(Arrays.asList("acquireSpeech_started", Arrays.asList("u1", 123L)), calls.poll(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("vrKillComponent", Arrays.asList("all")), calls.poll(10, TimeUnit.SECONDS));
		// No third call within half a second shows each event arrived once.
		assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
	}
}
