package edu.bellalia.ict.net;

import com.cyvevia.af.Application;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * An IPCController that maps typed events onto messages. An event is a method of an event interface. Its name is the
 * name given by its IPCEvent annotation, or else the method name. The first word of the name is the message key; the
 * rest of the name and the arguments, joined by spaces, are the message value. For example, acquireSpeech_started("u1",
 * 123) of AcquireSpeechEvent is the message {acquireSpeech: "startedListening u1 123"}.
 */
public class MREIPCController extends IPCController {

	/** Handles the failure to send an event. */
	public interface FireEventExceptionHandler {
		void handleException(String inEvent, String inArguments, IOException inException);
	}

	/** A call for all components to announce themselves. */
	public interface vrAllCall {
		void vrAllCall(String... inArguments);
	}

	/** A command for the named component, or for "all", to exit. */
	public interface vrKillComponent {
		void vrKillComponent(String inName);
	}

	/** Announces a running component. */
	public interface vrComponent {
		void vrComponent(String inComponentID, String inSubcomponent);
	}

	/** Announces that a component exits. */
	public interface vrProcEnd {
		void vrProcEnd(String inComponentID, String inSubcomponent);
	}

	private FireEventExceptionHandler mFireEventExceptionHandler = null;

	public MREIPCController(final String inSessionKey, final String inIPCServerHostName) {
		super(inSessionKey, inIPCServerHostName);
	}

	public FireEventExceptionHandler getFireEventExceptionHandler() {
		return mFireEventExceptionHandler;
	}

	public void setFireEventExceptionHandler(final FireEventExceptionHandler inFireEventExceptionHandler) {
		mFireEventExceptionHandler = inFireEventExceptionHandler;
	}

	/** The words of the event name of the method. */
	private static String[] eventWords(final Method inMethod) {
		IPCEvent event = inMethod.getAnnotation(IPCEvent.class);
		return (event == null || event.name().isEmpty() ? inMethod.getName() : event.name()).trim().split("\\s+");
	}

	/**
	 * Subscribes the methods of the interfaces the listener's class implements. A message whose value starts with the
	 * rest of an event name calls the method with the words that follow, converted to its parameter types; a
	 * variable-argument parameter takes all the words left, and a missing word is the empty string.
	 */
	public void subscribe(final Object inListener) throws IOException {
		for (Class<?> type : inListener.getClass().getInterfaces()) {
			for (final Method method : type.getMethods()) {
				final String[] words = eventWords(method);
				final InvokeOnEventThread onEventThread = methodOf(inListener, method).getAnnotation(InvokeOnEventThread.class);
				subscribe(words[0], new IPCListener() {
					@Override
					protected void handleMessage(final Map<String, String> inMessage) {
						String value = inMessage.get(words[0]);
						String[] arguments = value == null || value.isBlank() ? new String[0] : value.trim().split("\\s+");
						int count = words.length - 1;
						if (arguments.length < count || !Arrays.equals(words, 1, words.length, arguments, 0, count)) {
							return;
						}
						final Object[] parameters;
						try {
							parameters = parameters(method, Arrays.copyOfRange(arguments, count, arguments.length));
						} catch (IllegalArgumentException e) {
							Application.logThrowable(e);
							return;
						}
						Runnable call = new Runnable() {
							public void run() {
								try {
									method.invoke(inListener, parameters);
								} catch (InvocationTargetException e) {
									Application.logThrowable(e.getCause());
								} catch (IllegalAccessException e) {
									Application.logThrowable(e);
								}
							}
						};
						try {
							if (onEventThread == null) {
								call.run();
							} else if (onEventThread.invokeAndWait()) {
								SwingUtilities.invokeAndWait(call);
							} else {
								SwingUtilities.invokeLater(call);
							}
						} catch (Exception e) {
							Application.logThrowable(e);
						}
					}
				});
			}
		}
	}

	/** The method of the listener's class that implements the interface method. */
	private static Method methodOf(final Object inListener, final Method inMethod) {
		try {
			return inListener.getClass().getMethod(inMethod.getName(), inMethod.getParameterTypes());
		} catch (NoSuchMethodException e) {
			return inMethod;
		}
	}

	/** Converts the words to the parameter types of the method. */
	private static Object[] parameters(final Method inMethod, final String[] inWords) {
		Class<?>[] types = inMethod.getParameterTypes();
		Object[] parameters = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (i == types.length - 1 && inMethod.isVarArgs()) {
				parameters[i] = Arrays.copyOfRange(inWords, Math.min(i, inWords.length), inWords.length);
			} else {
				parameters[i] = convert(i < inWords.length ? inWords[i] : "", types[i]);
			}
		}
		return parameters;
	}

	/** Converts the word with the valueOf(String) method of the type, or of its wrapper. */
	private static Object convert(final String inWord, final Class<?> inType) {
		if (inType == String.class) {
			return inWord;
		}
		try {
			return MethodType.methodType(inType).wrap().returnType().getMethod("valueOf", String.class).invoke(null, inWord);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot convert \"" + inWord + "\" to " + inType, e);
		}
	}

	/**
	 * Returns an object of the event interface whose method calls send their events. A failure to send goes to the
	 * FireEventExceptionHandler, or is logged when there is none.
	 */
	public <T> T eventDispatcher(final Class<T> inEventInterface) {
		return inEventInterface.cast(Proxy.newProxyInstance(inEventInterface.getClassLoader(), new Class<?>[] {inEventInterface}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return inEventInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
				}
			}
			String[] words = eventWords(method);
			List<String> value = new ArrayList<String>(Arrays.asList(words).subList(1, words.length));
			for (Object argument : args == null ? new Object[0] : args) {
				if (argument instanceof Object[]) {
					for (Object element : (Object[]) argument) {
						value.add(String.valueOf(element));
					}
				} else {
					value.add(String.valueOf(argument));
				}
			}
			String arguments = String.join(" ", value);
			try {
				fireEvent(words[0], arguments);
			} catch (IOException e) {
				if (getFireEventExceptionHandler() == null) {
					Application.logThrowable(e);
				} else {
					getFireEventExceptionHandler().handleException(String.join(" ", words), arguments, e);
				}
			}
			return null;
		}));
	}
}
