package edu.bellalia.ict.net;

import com.cyvevia.af.Application;
import com.cyvevia.util.UserDefaults;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * An Application run as an MRE component. It connects to the IPC server, answers calls and kill
 * commands, and exits when its window closes.
 */
public class MREModule extends Application {

	/** This parameter allows specifying a configuration file on the command line. */
	public static final String kPropertyConfig = "config";
	/** This parameter allows specifying a size and position of the module window when the module launches. */
	public static final String kPropertyWindow = "window";

	/** The network proxy object, or <code>null</code>. */
	private MREIPCController mIPCController = null;

	/** The name of the MRE component running the module. */
	private String mComponentID;

	private JFrame mWindow = null;

	// ----------------------------------------------------------------------
	//
	// Constructor and Application Protocol
	//
	// ----------------------------------------------------------------------

	/** Create the application. */
	public MREModule(final String inName, final String inComponentID, final String[] inArgs) {
		super(inName, inArgs);
		mComponentID = inComponentID;
	}

	@Override
	public void doQuit() {
		killModule();
	}

	// ----------------------------------------------------------------------
	//
	// Network
	//
	// ----------------------------------------------------------------------

	/** Allows access to the proxy object after the network has been started */
	public MREIPCController getIPCController() {
		return mIPCController;
	}

	public void setIPCController(final MREIPCController inIPCController) {
		mIPCController = inIPCController;
	}

	public String getComponentID() {
		return mComponentID;
	}

	// ----------------------------------------------------------------------
	//
	// Window
	//
	// ----------------------------------------------------------------------

	public JFrame getWindow() {
		return mWindow;
	}

	protected void setWindow(final JFrame inWindow) {
		mWindow = inWindow;
	}

	// ----------------------------------------------------------------------
	//
	// Defaults
	//
	// ----------------------------------------------------------------------

	@Override
	protected UserDefaults makeUserDefaults() {
		UserDefaults ud = super.makeUserDefaults();
		ud.add("help", "Print parameter usage and exit", null);
		ud.add(MREModule.kPropertyWindow, "Module window position and size", null);
		ud.add(MREModule.kPropertyConfig, "Module configuration file", null);
		// The session key defaults to the login name, or "mrelite" if none is set. The host
		// defaults to 127.0.0.1.
		ud.add(IPCController.kPropertyMREIPCScope, "MRE session key. The default value should be the login name.", System.getProperty("user.name", "mrelite"));
		ud.add(IPCController.kPropertyMREIPCHost, "IPC server host name or address. The default value is the local host", "127.0.0.1");
		return ud;
	}

	// ----------------------------------------------------------------------
	//
	// Application Window
	//
	// ----------------------------------------------------------------------

	/**
	 * Restores the bounds of the frame from the preference stored under <i>inKey</i>.
	 * 
	 * @return <code>true</code> iff the bounds were set from the stored values.
	 */
	public boolean restoreWindowBounds(final String inKey, final JFrame inWindow) {
		// With no usable stored bounds, the window is left as it is and false is returned.
		Rectangle bounds = UserDefaults.rectangleFromString(getPreferences().get(inKey), null);
		if (bounds != null) {
			inWindow.setBounds(bounds);
		}
		return bounds != null;
	}

	/**
	 * Saves the current frame bounds in the preferences under <i>inKey</i>.
	 */
	protected void saveWindowBounds(final String inKey, final JFrame inWindow) {
		if (inWindow == null) return;
		try {
			getPreferences().put(inKey, UserDefaults.rectangleToString(inWindow.getBounds()));
		} catch (Throwable t) {
			Application.logThrowable(t);
		}
	}

	protected JFrame makeWindow() {
		JFrame window = new JFrame(getName());
		window.getContentPane().add(new JButton(new AbstractAction("Quit " + getName()) {
			public void actionPerformed(final ActionEvent evt) {
				killModule();
			}
		}));
		// Without stored bounds, the packed size is raised to at least 260 x 60.
		if (!restoreWindowBounds(kPropertyWindow, window)) {
			window.pack();
			window.setSize(Math.max(window.getWidth(), 260), Math.max(window.getHeight(), 60));
		}
		return window;
	}

	/**
	 * This method is called by <tt>start()</tt>. It creates the module window, which kills the module when closed.
	 */
	protected void initializeWindow() {
		getPreferencesAction().setEnabled(false);
		mWindow = makeWindow();
		// Closing does nothing by itself, so the window closes only through the listener below,
		// which saves bounds and exits.
		getWindow().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getWindow().addWindowListener(mWindowClosingListener);
	}

	private WindowListener mWindowClosingListener = new WindowAdapter() {

		@Override
		public void windowClosing(final WindowEvent e) {
			killModule();
		}

	};

	// ----------------------------------------------------------------------
	//
	// Network
	//
	// ----------------------------------------------------------------------

	/**
	 * This method is called by <tt>start()</tt>. It outputs an error message if it cannot connect to the IPC
	 * server.
	 * 
	 * @throws IOException
	 */
	public void initializeNetwork() throws IOException {
		// A failed connect shows an error but does not throw, so listeners are still registered on
		// the unconnected controller.
		setIPCController(makeIPCController());
		try {
			getIPCController().connect();
		} catch (IOException ex) {
			displayErrorMessage("Failed to connect to IPC server", "Make sure the IPC (ActiveMQ) server is running at \"" + getPreferences().get(IPCController.kPropertyMREIPCHost) + "\"", ex);
		}
		initializeIPCListeners();
	}

	/** Stop and restart the network. */
	public void restartNetwork() throws IOException {
		// The end notice goes out and the old controller is dropped before a new one is made, then
		// the start is announced again.
		killNetwork();
		initializeNetwork();
		notifyModuleDidStart();
	}

	protected MREIPCController makeIPCController() {
		MREIPCController c = new MREIPCController(getPreferences().get(IPCController.kPropertyMREIPCScope), getPreferences().get(IPCController.kPropertyMREIPCHost));
		c.setFireEventExceptionHandler(new MREIPCController.FireEventExceptionHandler() {
			
			@Override
			public void handleException(String inEvent, String inArguments, IOException inException) {
				displayErrorMessage("Failed to send \"" + inEvent + "\" message with " + inArguments, null, inException);
			}
		});
		return c;
	}

	protected void initializeIPCListeners() throws IOException {

		getIPCController().subscribe(new MREIPCController.vrAllCall() {
			@Override
			public void vrAllCall(final String... m) {
				acknowledgeModule();
			}
		});

		// respond to kill commands
		getIPCController().subscribe(new MREIPCController.vrKillComponent() {
			@Override
			public void vrKillComponent(final String name) {
				// kill if specifically meant for me or if meant for everybody
				if (name.equals("all") || name.equals(getComponentID())) {
					killModule();
				}
			}
		});
	}

	/**
	 * Acknowledge receiving a test or a start message. The default implementation sends an acknowledgment to the server.
	 */
	public void acknowledgeModule() {
		// Sends the component ID with an empty second argument.
		getIPCController().eventDispatcher(MREIPCController.vrComponent.class).vrComponent(getComponentID(), "");
	}

	public void killNetwork() {
		// The end notice is sent before disconnecting, so it still has a connection to go out on.
		notifyModuleWillTerminate();
		if (getIPCController() != null) {
			getIPCController().disconnect();
		}
	}

	/**
	 * Save window bounds, notify the server, destroy the controller.
	 */
	public void killModule() {
		// Bounds must be saved first, because doKillModule exits the process.
		saveWindowBounds(kPropertyWindow, getWindow());
		doKillModule();
	}

	public void notifyModuleDidStart() {
		// notify the server that the module has started.
		acknowledgeModule();
	}

	public void notifyModuleWillTerminate() {
		// notify the server that the module has been killed.
		if (getIPCController() != null) {
			getIPCController().eventDispatcher(MREIPCController.vrProcEnd.class).vrProcEnd(getComponentID(), "");
		}
	}

	/**
	 * Notify the server, disconnect and exit the process. Subclasses can perform more specialized tear down.
	 */
	protected void doKillModule() {
		killNetwork();
		// Never returns; nothing after a kill runs.
		System.exit(0);
	}

	// ----------------------------------------------------------------------
	//
	// Runner
	//
	// ----------------------------------------------------------------------

	/**
	 * Initializes the network and the window
	 */
	@Override public void processCommandLineArgs(final String[] args, final boolean inShowWindows) {
		// The arguments and inShowWindows are not used. Any failure in start is shown as an error
		// instead of thrown.
		try {
			start();
		} catch (Exception ex) {
			displayErrorMessage(null, null, ex);
		}
	}

	/** Starts the network, shows the window and notifies the server. */
	protected void start() throws Exception {
		// The network and its listeners come first, so the module can answer calls before it
		// announces that it has started.
		initializeNetwork();
		initializeWindow();
		if (getWindow() != null) {
			getWindow().setVisible(true);
		}
		notifyModuleDidStart();
	}

	/**
	 * Display a pop-up alert containing the string representation of the <tt>Throwable</tt> value, as well as the given
	 * description and reason. The alert is shown on the Swing event thread; if that fails, the throwable is logged.
	 * 
	 * @see #displayDefaultErrorMessage
	 */
	@Override
	public void displayErrorMessage(final String inDescription, final String inReason, final Throwable inThrowable) {
		try {
			// invokeAndWait throws an Error when called on the event thread, so on that thread the
			// alert is shown directly.
			if (SwingUtilities.isEventDispatchThread()) {
				Application.displayDefaultErrorMessage(inDescription, inReason, inThrowable);
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Application.displayDefaultErrorMessage(inDescription, inReason, inThrowable);
					}
				});
			}
		} catch (Throwable e) {
			// If the alert cannot be shown, both the original throwable and the failure are
			// logged.
			Application.logThrowable(inThrowable);
			Application.logThrowable(e);
		}
	}

}
