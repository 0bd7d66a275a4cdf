/*
 * Coordinates a document-based Swing application from one shared object that the constructor
 * creates and registers. It reads the resource bundles, the command-line preferences and the jar
 * manifest, and builds the standard menu actions. It then opens documents through a chain of
 * factory and open calls and keeps a persisted list of recently opened documents. The same object
 * feeds the Window menu, shows error alerts and bridges to the macOS application menu by
 * reflection. The constructor must run exactly once before sharedInstance or run() are used. run()
 * then opens the command-line documents, on the Swing event thread when windows are shown.
 */
package com.cyvevia.af;

import com.cyvevia.af.bb.ObservableReferenceList;
import com.cyvevia.awt.EditActionsManager;
import com.cyvevia.awt.GridBagHelper;
import com.cyvevia.awt.JListMenu;
import com.cyvevia.awt.LAFUtilities;
import com.cyvevia.util.Misc;
import com.cyvevia.util.ResourceBundle;
import com.cyvevia.util.UserDefaults;
import com.cyvevia.util.model.PropertyChangeBroadcasterAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.observablecollections.ObservableCollections;

/**
 * Broadcasts a property change whenever one of the standard action slots is replaced.
 * newDocumentInstanceOfType and getFileTypes return null and an empty array here, so every
 * document path yields null until they are overridden.
 */
public class Application
    extends PropertyChangeBroadcasterAdapter {

	/**
	 * Preference key for the look-and-feel class name. The constructor seeds its default value
	 * from LAFUtilities before reading it back.
	 */
	public static final String kPropertyLookAndFeel =
		"swing.defaultlaf";

    /**
     * Used only when the constructor received no name and the bundle's "app_name" lookup returned
     * null.
     */
    private static final String kDefaultApplicationName = "MyApp";

	/**
	 * kUnknownOS exists only until the first getOSType call. After that call the cached value is
	 * one of the other three constants.
	 */
	public enum OSType {
		kUnknownOS, kMacOS, kWindowsOS, kOtherOS
	};

	/**
	 * Called by displayAlert after the modal dialog has closed, so the pane's value already holds
	 * the user's choice.
	 */
	public interface AlertListener {
		public void alertClosed(JOptionPane inSelection, Component inParent);
	}

	/**
	 * Set once by the constructor and never cleared, so constructing a second Application throws
	 * an Error.
	 */
	private static Application sApplication = null;

	/**
	 * Cache used by getApplicationResourceBundle only while no Application exists. After
	 * construction the instance's own chain is used instead.
	 */
	private static ResourceBundle sResourceBundle = null;

	/**
	 * Cached result of the os.name check performed in getOSType.
	 */
	private static OSType sOSType = OSType.kUnknownOS;

	/**
	 * Lookup chain for the whole application; addResourceBundle replaces it with a longer chain.
	 */
	protected ResourceBundle mResourceBundle = null;

	protected AboutBox mAboutBox = null;

	private String mName = null;

	/**
	 * Open documents in the order they were added. addDocument skips duplicates, and
	 * removeDocument quits the application when the last one goes.
	 */
	private java.util.List<Document> mDocuments = new ArrayList<Document>();

	/**
	 * Lazily loaded from preferences, newest first, and capped at maximumRecentDocumentCount
	 * entries.
	 */
	private java.util.List<OpenURLAction> mRecentDocuments = null;

	/**
	 * Built once by makeRecentDocumentsMenu and shared by every Open Recent menu it creates.
	 */
	private ObservableReferenceList<Action> mRecentDocumentsMenuModel = null;

	private UserDefaults mUserDefaults = null;

	/**
	 * Holds the "clear recent" action. fireRecentDocumentsChanged puts a null entry ahead of it
	 * while recent documents exist and removes that entry when the list becomes empty. It stays
	 * null until makeRecentDocumentsMenu first runs.
	 */
	private java.util.List<Action> mClearOptionList = null;

	private ObservableReferenceList<Action> mWindowMenuModel = null;

	/**
	 * Observable, so menus built on mWindowMenuModel follow every add and remove made by
	 * openWindow and registerToggableWindow.
	 */
	private java.util.List<Action> mWindowList = ObservableCollections
	    .observableList(new ArrayList<Action>());

	/**
	 * Created lazily by getLogger and kept for the rest of the run.
	 */
	private static Logger sLogger = null;

	/**
	 * The thread that ran the constructor. isMainThread treats a null value, before construction,
	 * as the main thread.
	 */
	private static Thread mMainThread = null;

	/**
	 * Continuation of the quit sequence. Each approved close closes that document and restarts
	 * closeAllDocumentsAndQuit on the documents that remain. A refusal returns without further
	 * action, which cancels the quit. With three open documents this runs up to three times before
	 * doQuit is reached.
	 */
	private Document.ClosingHandle mCloseOnQuitHandle =
	    new Document.ClosingHandle() {
		    public void documentShouldClose(Document inDocument, boolean inDoClose) {
			    if (!inDoClose) {
				    return;
			    }
			    inDocument.close();
			    closeAllDocumentsAndQuit();
		    }
	    };

	private static final String HTML = "<html>";

	private static final String HTML_CLOSE = "</html>";

	/**
	 * UIManager key under which setupAlertStyle stores a style header. formatAlertMessage reads
	 * the header back from that key.
	 */
	private static final String OPTION_PANE_CSS = "OptionPane.css";

	/**
	 * Compared by prefix in isFileURL and used to rebuild a file URL in getExecutableURI.
	 */
	private static final String kFileURLScheme = "file";

	public static final String kPropertyShowWindows = "showWindows";

	public static final String kPropertyLogLevel = "logLevel";

	private static final String kPropertyTitle = "title";

	/**
	 * Holds an absolute directory path. getPreferences defaults it to the working directory.
	 */
	public static final String kPropertyLastChooserDir = "lastOpenDir";

	/**
	 * Stores the recent-document URLs as one serialized URL array.
	 */
	public static final String kPropertyRecentFiles = "recentFiles";

	/**
	 * A null action adds nothing, so an empty action slot produces no menu item.
	 */
	public static void addActionToMenu(Action inAction, JMenu inMenu) {
		if (inAction != null) {
			inMenu.add(new JMenuItem(inAction));
		}
	}

	/**
	 * Inserts at the given position. A null action is skipped, so later indices do not shift.
	 */
	public static void addActionToMenu(int inIndex, Action inAction, JMenu inMenu) {
		if (inAction != null) {
			inMenu.insert(new JMenuItem(inAction), inIndex);
		}
	}

	/**
	 * Throws instead of returning null when called before any Application has been constructed.
	 */
	public static Application sharedInstance() {
		if (sApplication == null) {
			throw new RuntimeException(
			    "Attempting to access application object without creaing one");
		}
		return sApplication;
	}

	/**
	 * Before construction this falls back to the bundle for the Application class. After
	 * construction it returns the instance's chain, so bundles added through addResourceBundle
	 * become visible to static helpers.
	 */
	public static ResourceBundle getApplicationResourceBundle() {
		if (sApplication == null) {
			if (sResourceBundle == null) {
				sResourceBundle = ResourceBundle.getBundle(Application.class);
			}
			return sResourceBundle;
		} else {
			return sharedInstance().getResourceBundle();
		}
	}

	public Application() {
		this(new String[] {});
	}

	public Application(String[] inArgv) {
		this(null, inArgv);
	}

	/**
	 * The order matters. The instance is registered first so that getLogger and the static bundle
	 * lookup see it. The bundle is built before the name is read from it. The preferences parse
	 * argv before the log level and manifest values are applied.
	 */
	public Application(String inName, String[] inArgv) {
		if (sApplication != null) {
			throw new Error("Only one instance of Application object is allowed");
		}
		sApplication = this;
		mMainThread = Thread.currentThread();
		// makeResourceBundle is overridable and runs inside this constructor, so a subclass
		// override sees its own fields still uninitialised.
		mResourceBundle = makeResourceBundle();
		mName = inName != null ? inName : getResourceBundle().getString("app_name");
		if (mName == null) {
			mName = kDefaultApplicationName;
		}
		// The returned strings are kept and later opened as file paths by run() through
		// processCommandLineArgs.
		mCommandLineDocuments = getPreferences().parseCommandLine(inArgv);
		// Exits before any window, action or look and feel is set up.
		if (getPreferences().isUsageRequested()) {
			System.out.println(getUsageString());
			System.exit(0);
		}

		try {
			// Level.parse accepts a name such as "WARNING", the default from makeUserDefaults, or
			// an integer value. An unparsable value is logged and the logger level is left as it
			// was.
			getLogger().setLevel(Level.parse(getPreferences().get(kPropertyLogLevel)));
		} catch (Throwable ex) {
			logThrowable(ex);
		}

		// Copies the manifest's main attributes into the preferences, where the version and vendor
		// getters look first.
		loadManifestProperties();

		final boolean shouldPresentWindows = shouldPresentWindows();
		// Without windows every action slot stays null, so the menu builders add only their
		// separators.
		if (shouldPresentWindows) {
			// Runs before the action setters because it removes the About and Preferences items.
			// setAboutAction and setPreferencesAction then add them back for the non-null actions.
			registerMacApplication(mName);
			setAboutAction(defaultAboutAction());
			setPreferencesAction(defaultPreferencesAction());
			setHelpAction(defaultHelpAction());
			setQuitAction(defaultQuitAction());
			setOpenAction(defaultOpenAction());
			setNewAction(defaultNewAction());
			setCutAction(defaultCutAction());
			setCopyAction(defaultCopyAction());
			setPasteAction(defaultPasteAction());
			setClearAction(defaultClearAction());
			setSelectAllAction(defaultSelectAllAction());

			setupAlertStyle();
		}

		if (shouldPresentWindows) {
			// LAFUtilities is installed and its default recorded before the stored preference is
			// read. A saved value overrides the default, and an unknown class name yields null and
			// changes nothing.
			LAFUtilities.install();
			getPreferences().getDefaultValues().put(kPropertyLookAndFeel,
			    LAFUtilities.getDefaultLookAndFeelClassName());
			try {
				String className = getPreferences().get(kPropertyLookAndFeel);
				LAFUtilities.LookAndFeelInfo laf =
			    LAFUtilities.getLookAndFeelForClassName(className);
				if (laf != null) {
					laf.set();
				}
			} catch (Exception ex) {
				logThrowable(ex);
			}
		}
	}

	public final static String kPropertyAboutAction = "aboutAction";

	private Action mAboutAction;

	/**
	 * One static listener shared by every About action. It copies each "enabled" change onto the
	 * macOS application menu, and the proxy ignores the call where that menu is unavailable.
	 */
	private final static PropertyChangeListener kAboutActionPCL =
	    new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent evt) {
			    if ("enabled".equals(evt.getPropertyName())) {
				    getMacApplication().setEnabledAboutMenu(((Boolean) evt.getNewValue()));
			    }
		    }
	    };

	public Action getAboutAction() {
		return mAboutAction;
	}

	/**
	 * The listener is moved from the old action to the new one, so only the current action drives
	 * the application menu. A null action removes the menu item entirely.
	 */
	public void setAboutAction(Action inAboutAction) {
		if (Misc.equals(mAboutAction, inAboutAction)) {
			return;
		}

		if (mAboutAction != null) {
			mAboutAction.removePropertyChangeListener(kAboutActionPCL);
		}

		Action oldValue = mAboutAction;

		mAboutAction = inAboutAction;

		if (mAboutAction != null) {
			mAboutAction.addPropertyChangeListener(kAboutActionPCL);
			getMacApplication().addAboutMenuItem();
			getMacApplication().setEnabledAboutMenu(mAboutAction.isEnabled());
		} else {
			getMacApplication().removeAboutMenuItem();
		}

		firePropertyChange(kPropertyAboutAction, oldValue, mAboutAction);
	}

	public final static String kPropertyHelpAction = "helpAction";

	private Action mHelpAction;

	public Action getHelpAction() {
		return mHelpAction;
	}

	/**
	 * Only stores the action and notifies listeners. The Help menu picks it up when makeHelpMenu
	 * builds the menu.
	 */
	public void setHelpAction(Action inHelpAction) {
		if (Misc.equals(mHelpAction, inHelpAction)) {
			return;
		}

		Action oldValue = mHelpAction;

		mHelpAction = inHelpAction;

		firePropertyChange(kPropertyHelpAction, oldValue, mHelpAction);
	}

	public final static String kPropertyPreferencesAction =
	    "preferencesAction";

	private Action mPreferencesAction;

	/**
	 * Same role as kAboutActionPCL, but applied to the Preferences item of the macOS application
	 * menu.
	 */
	private final static PropertyChangeListener kPreferencesActionPCL =
	    new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent evt) {
			    if ("enabled".equals(evt.getPropertyName())) {
				    getMacApplication().setEnabledPreferencesMenu(
				        ((Boolean) evt.getNewValue()));
			    }
		    }
	    };

	public Action getPreferencesAction() {
		return mPreferencesAction;
	}

	/**
	 * Mirrors setAboutAction: the shared listener moves to the new action, and a null action
	 * removes the menu item.
	 */
	public void setPreferencesAction(Action inPreferencesAction) {
		if (Misc.equals(mPreferencesAction, inPreferencesAction)) {
			return;
		}

		if (mPreferencesAction != null) {
			mPreferencesAction.removePropertyChangeListener(kPreferencesActionPCL);
		}

		Action oldValue = mPreferencesAction;

		mPreferencesAction = inPreferencesAction;

		if (mPreferencesAction != null) {
			mPreferencesAction.addPropertyChangeListener(kPreferencesActionPCL);
			getMacApplication().addPreferencesMenuItem();
			getMacApplication().setEnabledPreferencesMenu(mPreferencesAction.isEnabled());
		} else {
			getMacApplication().removePreferencesMenuItem();
		}

		firePropertyChange(kPropertyPreferencesAction, oldValue,
		    mPreferencesAction);
	}

	public final static String kPropertyQuitAction = "quitAction";

	private Action mQuitAction;

	public Action getQuitAction() {
		return mQuitAction;
	}

	/**
	 * Only stores and broadcasts the action. makeFileMenu places it in the File menu except on
	 * macOS.
	 */
	public void setQuitAction(Action inQuitAction) {
		if (Misc.equals(mQuitAction, inQuitAction)) {
			return;
		}

		Action oldValue = mQuitAction;

		mQuitAction = inQuitAction;

		firePropertyChange(kPropertyQuitAction, oldValue, mQuitAction);
	}

	public final static String kPropertyNewAction = "newAction";

	private Action mNewAction;

	public Action getNewAction() {
		return mNewAction;
	}

	public void setNewAction(Action inNewAction) {
		if (Misc.equals(mNewAction, inNewAction)) {
			return;
		}

		Action oldValue = mNewAction;

		mNewAction = inNewAction;

		firePropertyChange(kPropertyNewAction, oldValue, mNewAction);
	}

	public final static String kPropertyOpenAction = "openAction";

	private Action mOpenAction;

	public Action getOpenAction() {
		return mOpenAction;
	}

	public void setOpenAction(Action inOpenAction) {
		if (Misc.equals(mOpenAction, inOpenAction)) {
			return;
		}

		Action oldValue = mOpenAction;

		mOpenAction = inOpenAction;

		firePropertyChange(kPropertyOpenAction, oldValue, mOpenAction);
	}

	public final static String kPropertyCutAction = "cutAction";

	private Action mCutAction;

	public Action getCutAction() {
		return mCutAction;
	}

	/**
	 * Passes both the old and the new action to EditActionsManager under the key "cut" before
	 * broadcasting the change. The copy, paste, clear and select-all setters follow the same
	 * pattern with their own keys.
	 */
	public void setCutAction(Action inCutAction) {
		if (Misc.equals(mCutAction, inCutAction)) {
			return;
		}

		Action oldValue = mCutAction;

		mCutAction = inCutAction;

		EditActionsManager.sharedInstance().replaceAction(oldValue, mCutAction,
		    "cut");

		firePropertyChange(kPropertyCutAction, oldValue, mCutAction);
	}

	public final static String kPropertyCopyAction = "copyAction";

	private Action mCopyAction;

	public Action getCopyAction() {
		return mCopyAction;
	}

	public void setCopyAction(Action inCopyAction) {
		if (Misc.equals(mCopyAction, inCopyAction)) {
			return;
		}

		Action oldValue = mCopyAction;

		mCopyAction = inCopyAction;

		EditActionsManager.sharedInstance().replaceAction(oldValue, mCopyAction,
		    "copy");

		firePropertyChange(kPropertyCopyAction, oldValue, mCopyAction);
	}

	public final static String kPropertyPasteAction = "pasteAction";

	private Action mPasteAction;

	public Action getPasteAction() {
		return mPasteAction;
	}

	public void setPasteAction(Action inPasteAction) {
		if (Misc.equals(mPasteAction, inPasteAction)) {
			return;
		}

		Action oldValue = mPasteAction;

		mPasteAction = inPasteAction;

		EditActionsManager.sharedInstance().replaceAction(oldValue, mPasteAction,
		    "paste");

		firePropertyChange(kPropertyPasteAction, oldValue, mPasteAction);
	}

	public final static String kPropertyClearAction = "clearAction";

	private Action mClearAction;

	public Action getClearAction() {
		return mClearAction;
	}

	public void setClearAction(Action inClearAction) {
		if (Misc.equals(mClearAction, inClearAction)) {
			return;
		}

		Action oldValue = mClearAction;

		mClearAction = inClearAction;

		EditActionsManager.sharedInstance().replaceAction(oldValue, mClearAction,
		    "clear");

		firePropertyChange(kPropertyClearAction, oldValue, mClearAction);
	}

	public final static String kPropertySelectAllAction =
	    "selectAllAction";

	private Action mSelectAllAction;

	public Action getSelectAllAction() {
		return mSelectAllAction;
	}

	public void setSelectAllAction(Action inSelectAllAction) {
		if (Misc.equals(mSelectAllAction, inSelectAllAction)) {
			return;
		}

		Action oldValue = mSelectAllAction;

		mSelectAllAction = inSelectAllAction;

		EditActionsManager.sharedInstance().replaceAction(oldValue,
		    mSelectAllAction, "selectAll");

		firePropertyChange(kPropertySelectAllAction, oldValue,
		    mSelectAllAction);
	}

	/**
	 * Shortcut is Shift plus the platform menu key plus the slash key. The action starts disabled,
	 * and handleHelp does nothing beyond returning true.
	 */
	protected Action defaultHelpAction() {
		Action action =
		    makeAction(getResourceBundle().getString("action_help", getName()),
		        null,
		        KeyStroke.getKeyStroke(
		            KeyEvent.VK_SLASH,
		            InputEvent.SHIFT_MASK
		                | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), null,
		        new AbstractAction() {
			        public void actionPerformed(ActionEvent e) {
				        handleHelp();
			        }
		        });
		action.setEnabled(false);
		return action;
	}

	/**
	 * The label is formatted with the application name, and the action has no shortcut.
	 */
	protected Action defaultAboutAction() {
		return makeAction(getResourceBundle().getString("action_about",
		    getName()), null, null, null, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				handleAbout();
			}
		});
	}

	/**
	 * Bound to the platform menu key plus comma.
	 */
	protected Action defaultPreferencesAction() {
		return makeResourceAction("action_preferences", KeyEvent.VK_COMMA,
		    new AbstractAction() {
			    public void actionPerformed(ActionEvent e) {
				    handlePreferences();
			    }
		    });
	}

	/**
	 * On macOS this uses "action_quit" and the menu key plus Q. Elsewhere it uses
	 * "action_quit_notmac" and Alt+F4.
	 */
	protected Action defaultQuitAction() {
		String actionKey =
		    getOSType() == OSType.kMacOS ? "action_quit" : "action_quit_notmac";
		return makeAction(getResourceBundle().getString(actionKey, getName()),
		    null,
		    getOSType() == OSType.kMacOS ? KeyStroke.getKeyStroke(
		        KeyEvent.VK_Q, Toolkit.getDefaultToolkit()
		            .getMenuShortcutKeyMask())
		        : KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK),
		    null, new AbstractAction() {
			    public void actionPerformed(ActionEvent e) {
				    handleQuit();
			    }
		    });
	}

	/**
	 * The label key differs on macOS, but every platform uses the menu key plus N. The action is
	 * enabled explicitly.
	 */
	protected Action defaultNewAction() {
		String actionKey =
		    getOSType() == OSType.kMacOS ? "action_new" : "action_new_notmac";
		Action action =
		    makeResourceAction(actionKey, KeyEvent.VK_N, new AbstractAction() {
			    public void actionPerformed(ActionEvent e) {
				    handleNewDocument();
			    }
		    });
		action.setEnabled(true);
		return action;
	}

	protected Action defaultOpenAction() {
		Action action = makeResourceAction("action_open", KeyEvent.VK_O,
		    new AbstractAction() {
			    public void actionPerformed(ActionEvent e) {
				    handleOpenDocument();
			    }
		    });
		action.setEnabled(true);
		return action;
	}

	/**
	 * Each edit action starts as an unbound BindableAction carrying only its label and menu-key
	 * shortcut. The setters then hand these actions to EditActionsManager.
	 */
	protected Action defaultCutAction() {
		return makeResourceAction("action_cut", KeyEvent.VK_X,
		    new BindableAction());
	}

	protected Action defaultCopyAction() {
		return makeResourceAction("action_copy", KeyEvent.VK_C,
		    new BindableAction());
	}

	protected Action defaultPasteAction() {
		return makeResourceAction("action_paste", KeyEvent.VK_V,
		    new BindableAction());
	}

	protected Action defaultClearAction() {
		return makeResourceAction("action_delete", KeyEvent.VK_DELETE,
		    new BindableAction());
	}

	protected Action defaultSelectAllAction() {
		return makeResourceAction("action_selectAll", KeyEvent.VK_A,
		    new BindableAction());
	}

	/**
	 * Mutates and returns the same action object, and skips every null argument. The icon path is
	 * resolved through the system class loader.
	 */
	public static Action makeAction(String inName, String inIconPath,
	    KeyStroke inKeyStroke, String inTooltip, Action inAction) {
		if (inName != null) {
			inAction.putValue(Action.NAME, inName);
		}

		if (inIconPath != null) {
			inAction.putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader
			    .getSystemClassLoader().getResource(inIconPath)));
		}

		if (inKeyStroke != null) {
			inAction.putValue(Action.ACCELERATOR_KEY, inKeyStroke);
		}

		if (inTooltip != null) {
			inAction.putValue(Action.SHORT_DESCRIPTION, inTooltip);
		}
		return inAction;
	}

	/**
	 * Looks both keys up in the application bundle. A null key leaves that property unset instead
	 * of looking it up.
	 */
	public static Action makeResourceAction(String inNameResourceKey,
	    String inIconPath, KeyStroke inKeyStroke, String inTooltipResourceKey,
	    Action inAction) {
		return makeAction(
		    inNameResourceKey == null ? null : getApplicationResourceBundle()
		        .getString(inNameResourceKey), inIconPath, inKeyStroke,
		    inTooltipResourceKey == null ? null : getApplicationResourceBundle()
		        .getString(inTooltipResourceKey), inAction);
	}

	public static Action makeResourceAction(String inNameResourceKey,
	    int inKey, int inModifiers, Action inAction) {
		return makeResourceAction(inNameResourceKey, null, KeyStroke.getKeyStroke(
		    inKey, inModifiers), null, inAction);
	}

	/**
	 * Uses the platform's menu shortcut modifier, so VK_C becomes Command+C on macOS and Ctrl+C on
	 * other platforms.
	 */
	public static Action makeResourceAction(String inNameResourceKey,
	    int inKey, Action inAction) {
		return makeResourceAction(inNameResourceKey, inKey,
		    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), inAction);
	}

	/**
	 * Quit is added only outside macOS, where the application menu already provides it.
	 */
	public JMenu makeFileMenu() {
		JMenu fileMenu =
		    new JMenu(getResourceBundle().getString("menu_file"));

		addActionToMenu(getNewAction(), fileMenu);
		addActionToMenu(getOpenAction(), fileMenu);
		if (getOSType() != OSType.kMacOS) {
			fileMenu.addSeparator();
			addActionToMenu(getQuitAction(), fileMenu);
		}
		return fileMenu;
	}

	/**
	 * Outside macOS the Preferences action is appended after a separator and forced enabled.
	 */
	public JMenu makeEditMenu() {
		JMenu editMenu =
		    new JMenu(getResourceBundle().getString("menu_edit"));

		addActionToMenu(getCutAction(), editMenu);
		addActionToMenu(getCopyAction(), editMenu);
		addActionToMenu(getPasteAction(), editMenu);
		addActionToMenu(getClearAction(), editMenu);
		editMenu.addSeparator();
		addActionToMenu(getSelectAllAction(), editMenu);
		if (getOSType() != OSType.kMacOS) {
			editMenu.addSeparator();
			addActionToMenu(getPreferencesAction(), editMenu);
			getPreferencesAction().setEnabled(true);
		}
		return editMenu;
	}

	/**
	 * About is added only outside macOS, with the same reasoning as Quit in makeFileMenu.
	 */
	public JMenu makeHelpMenu() {
		JMenu helpMenu =
		    new JMenu(getResourceBundle().getString("menu_help"));

		addActionToMenu(getHelpAction(), helpMenu);
		if (getOSType() != OSType.kMacOS) {
			helpMenu.addSeparator();
			addActionToMenu(getAboutAction(), helpMenu);
		}
		return helpMenu;
	}

	public Map<String, BindableAction> getBindableActions() {
		return EditActionsManager.sharedInstance().getActions();
	}

	private String[] mCommandLineDocuments = new String[0];

	/**
	 * With windows, the command line is processed later on the Swing event thread via invokeLater.
	 * Headless runs process it on the calling thread before returning.
	 */
	public void run() {
		final boolean shouldPresentWindows = shouldPresentWindows();
		Runnable processCommandLine = new Runnable() {
			public void run() {
				processCommandLineArgs(mCommandLineDocuments, shouldPresentWindows);
			}
		};

		if (shouldPresentWindows) {
			SwingUtilities.invokeLater(processCommandLine);
		} else {
			processCommandLine.run();
		}
	}

	/**
	 * Derives a folder from the URL of the runtime class's package directory. For a jar path
	 * "file:/x/app.jar!/com/example/", the suffix "!/com/example/" is stripped and the jar's
	 * parent "/x/" is returned. For a directory path "/x/classes/com/example/" it returns
	 * "/x/classes". A path that does not end in the expected suffix, or any exception, yields
	 * null.
	 */
	public java.net.URI getExecutableURI() {
		try {
			URL mainClassURL = getClass().getResource("");

			String classPackageAsPath =
			    getClass().getPackage().getName().replace('.', '/');

			if (mainClassURL.getProtocol().equals("jar")) {
				String suffix = "!/" + classPackageAsPath + "/";

				if (mainClassURL.getPath().endsWith(suffix)) {
					URL jarFileURL =
					    new URL(mainClassURL.getPath().substring(0,
					        mainClassURL.getPath().length() - suffix.length()));

					return new java.io.File(jarFileURL.toURI()).getParentFile().toURI();
				}

				return null;
			} else {
				String suffix = "/" + classPackageAsPath + "/";

				if (!mainClassURL.getPath().endsWith(suffix)) {
					return null;
				}

				URL rootURL =
				    new URL(kFileURLScheme, null, -1, mainClassURL.getPath()
				        .substring(0, mainClassURL.getPath().length() - suffix.length()));

				return new java.io.File(rootURL.toURI()).toURI();
			}
		} catch (Exception ex) {
			logThrowable(ex);
		}
		return null;
	}

	/**
	 * Defaults to true through makeUserDefaults, so windows are shown unless the preferences say
	 * otherwise.
	 */
	public boolean shouldPresentWindows() {
		return getPreferences().getBoolean(kPropertyShowWindows);
	}

	public String getUsageString() {
		return getResourceBundle()
		    .getString("app_usage", getPreferences().getUsageString());
	}

	/**
	 * Named after the Application subclass if one exists at the first call. Parent handlers are
	 * disabled and a console handler plus an appending rotating file handler are attached, each at
	 * ALL, so only the logger's own level filters records. On macOS the pattern becomes
	 * "%h/Library/Logs/<name>.%g.log"; elsewhere "%t" puts the file in the temp directory.
	 */
	public static Logger getLogger() {
		if (sLogger == null) {
			sLogger =
			    Logger.getLogger(sApplication == null ? Application.class
			        .getName() : sApplication.getClass().getName());
			sLogger.setUseParentHandlers(false);
			Handler handler;
			sLogger.addHandler(handler = new ConsoleHandler());
			handler.setLevel(Level.ALL);
			try {
				String pattern = sLogger.getName() + ".%g.log";
				if (getOSType() == OSType.kMacOS) {
					pattern = "%h/Library/Logs/" + pattern;
				} else {
					pattern = "%t/" + pattern;
				}
				// If the file handler cannot be created, the error is printed and logging
				// continues with the console handler only.
				sLogger.addHandler(handler = new FileHandler(pattern, true));
				handler.setLevel(Level.ALL);
			} catch (IOException ex) {
				System.err.println("Failed to initialize logging:");
				ex.printStackTrace();
			}
		}
		return sLogger;
	}

	/**
	 * Returns true before any Application exists, and afterwards only on the thread that
	 * constructed it.
	 */
	public static boolean isMainThread() {
		return mMainThread == null || Thread.currentThread() == mMainThread;
	}

	/**
	 * Stores a small style header that formatAlertMessage prepends to alert HTML. The bold and
	 * paragraph sizes are the same on both branches; only the font family differs.
	 */
	protected void setupAlertStyle() {
		if (getOSType() == OSType.kMacOS) {
			String css =
			    "<head><style type=\"text/css\">b { font: 13pt \"Lucida Grande\" }p { font: 11pt \"Lucida Grande\"; margin-top: 8px }</style></head>";
			UIManager.put(OPTION_PANE_CSS, css);
		} else {
			String css =
			    "<head><style type=\"text/css\">b { font: 13pt \"Arial\" }p { font: 11pt \"Arial\"; margin-top: 8px }</style></head>";
			UIManager.put(OPTION_PANE_CSS, css);
		}
	}

	public FileType[] getFileTypes() {
		return new FileType[0];
	}

	/**
	 * Returns the first entry of getFileTypes, or null when that array is null or empty.
	 */
	public FileType getDefaultFileType() {
		FileType[] types = getFileTypes();
		return types == null || types.length == 0 ? null : types[0];
	}

	/**
	 * Takes the extension of the URL path and returns the first file type that lists it. A null
	 * URL or no match falls back to getDefaultFileType, which may be null.
	 */
	public FileType fileTypeForURL(URL inURL) {
		if (inURL != null) {
			String extension = Misc.pathExtension(inURL.getPath());
			for (FileType ft : getFileTypes()) {
				if (ft.getExtensions().contains(extension)) {
					return ft;
				}
			}
		}
		return getDefaultFileType();
	}

	/**
	 * The current chain is passed as the third argument, and the result replaces it. Any failure
	 * is shown as an error dialog and leaves the chain unchanged.
	 */
	public final void addResourceBundle(String inResourceBundleName) {
		if (inResourceBundleName != null) {
			try {
				mResourceBundle =
				    ResourceBundle.getBundle(inResourceBundleName, Locale.getDefault(),
				        mResourceBundle);
			} catch (Throwable t) {
				displayErrorMessage(t);
			}
		}
	}

	public int maximumRecentDocumentCount() {
		return 7;
	}

	/**
	 * Starts from the Application class bundle and passes it along when loading the bundle for the
	 * runtime class. If that second load throws, the base bundle alone is used.
	 */
	protected ResourceBundle makeResourceBundle() {
		ResourceBundle bundle = ResourceBundle.getBundle(Application.class);
		try {
			bundle = ResourceBundle.getBundle(getClass(), bundle);
		} catch (Throwable t) {
		}
		return bundle;
	}

	/**
	 * The preference node path follows the class name, so "com.example.MyApp" maps to
	 * "/com/example/MyApp". Three options are registered: help (false), showWindows (true) and
	 * logLevel (WARNING), each described by the bundle entry of the same key.
	 */
	protected UserDefaults makeUserDefaults() {
		UserDefaults ud =
		    new UserDefaults(Preferences.userRoot().node(
		        "/" + getClass().getName().replace('.', '/')));
		ud.add("help", getResourceBundle().getString("help"), Boolean.FALSE
		    .toString());
		ud.add(kPropertyShowWindows, getResourceBundle()
		    .getString(kPropertyShowWindows), Boolean.TRUE.toString());
		ud.add(kPropertyLogLevel, getResourceBundle().getString(kPropertyLogLevel),
		    Level.WARNING.toString());
		return ud;
	}

	/**
	 * Created on first use, which happens inside the constructor's command-line parsing. The
	 * last-chooser default is the working directory at that moment.
	 */
	public UserDefaults getPreferences() {
		if (mUserDefaults == null) {
			mUserDefaults = makeUserDefaults();
			mUserDefaults.getDefaultValues().put(kPropertyLastChooserDir,
			    System.getProperty("user.dir"));
		}
		return mUserDefaults;
	}

	/**
	 * Reads the stored URL array, or an empty one, and wraps each URL in an action. The result is
	 * trimmed to the cap by repeatedly removing the entry at the cap index. Nine stored URLs with
	 * a cap of 7 lose indices 7 and 8.
	 */
	private java.util.List<OpenURLAction> getRecentDocuments() {
		if (mRecentDocuments == null) {
			URL[] recentURLs =
			    getPreferences().getSerializableObject(kPropertyRecentFiles,
			        new URL[] {});
			mRecentDocuments =
			    ObservableCollections.observableList(new ArrayList<OpenURLAction>());
			for (URL recentURL : recentURLs) {
				mRecentDocuments.add(new OpenURLAction(recentURL));
			}
			// Recursion is safe here because mRecentDocuments is already assigned at this point.
			while (getRecentDocuments().size() > maximumRecentDocumentCount()) {
				getRecentDocuments().remove(maximumRecentDocumentCount());
			}
		}
		return mRecentDocuments;
	}

	private void saveRecentDocumentURLs() {
		getPreferences().putSerializableObject(kPropertyRecentFiles,
		    recentDocumentURLs());
	}

	public void clearRecentDocuments() {
		getRecentDocuments().clear();
		fireRecentDocumentsChanged();
	}

	/**
	 * Returns a snapshot array in list order, so index 0 is the most recently noted document.
	 */
	public URL[] recentDocumentURLs() {
		java.util.List<URL> list =
		    new ArrayList<URL>(getRecentDocuments().size());
		for (OpenURLAction action : getRecentDocuments()) {
			list.add(action.getURL());
		}
		return list.toArray(new URL[list.size()]);
	}

	public void noteNewRecentDocument(Document inDocument) {
		noteNewRecentDocumentURL(inDocument.getURL());
	}

	/**
	 * Removes only the first entry whose URL equals the argument, and reports whether anything was
	 * removed.
	 */
	private boolean tryRemovingRecentDocument(URL inURL) {
		for (Iterator i = getRecentDocuments().iterator(); i.hasNext();) {
			if (((OpenURLAction) i.next()).getURL().equals(inURL)) {
				i.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the URL to the front. With [A..G] at the cap of 7, noting B gives [B,A,C..G], and
	 * noting a new H gives eight entries and drops G.
	 */
	public void noteNewRecentDocumentURL(URL inURL) {
		tryRemovingRecentDocument(inURL);
		getRecentDocuments().add(0, new OpenURLAction(inURL));
		while (getRecentDocuments().size() > maximumRecentDocumentCount()) {
			getRecentDocuments().remove(maximumRecentDocumentCount());
		}
		fireRecentDocumentsChanged();
	}

	/**
	 * A File that cannot be turned into a URL is silently ignored.
	 */
	protected void removeRecentDocument(File inFile) {
		if (inFile != null) {
			try {
				removeRecentDocument(inFile.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
	}

	protected void removeRecentDocument(URL inURL) {
		if (tryRemovingRecentDocument(inURL)) {
			fireRecentDocumentsChanged();
		}
	}

	/**
	 * Keeps the null entry in mClearOptionList in step with whether any recent documents exist,
	 * then always persists the current URLs.
	 */
	protected void fireRecentDocumentsChanged() {
		if (getRecentDocuments() != null && mClearOptionList != null) {
			if (getRecentDocuments().size() > 0 && mClearOptionList.size() <= 1) {
				mClearOptionList.add(0, null);
			} else if (getRecentDocuments().size() == 0 && mClearOptionList.size() > 1) {
				mClearOptionList.remove(0);
			}
		}
		saveRecentDocumentURLs();
	}

	/**
	 * A URL counts as a local file only when its protocol starts with "file" and its host,
	 * fragment and query are all empty. Such URLs are labelled by their path instead of the full
	 * URL string.
	 */
	private static boolean isFileURL(URL inURL) {
		return inURL.getProtocol().startsWith(kFileURLScheme)
		    && (inURL.getHost() == null || inURL.getHost().length() == 0)
		    && (inURL.getRef() == null || inURL.getRef().length() == 0)
		    && (inURL.getQuery() == null || inURL.getQuery().length() == 0);
	}

	private class OpenURLAction extends AbstractAction {
		private URL mURL = null;

		public OpenURLAction(String name, URL inURL) {
			super(name);
			mURL = inURL;
		}

		/**
		 * For "file:/home/u/a.txt" the menu label becomes "/home/u/a.txt". Other URLs keep their
		 * full string form.
		 */
		public OpenURLAction(URL inURL) {
			super(inURL.toString());
			mURL = inURL;
			if (isFileURL(inURL)) {
				putValue(NAME, inURL.getPath());
			}
		}

		public URL getURL() {
			return mURL;
		}

		/**
		 * Opens and displays the document. On an IOException the open path has already dropped
		 * this URL from the recent list before the error is shown.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				openDocumentWithContentsOfURL(mURL, true);
			} catch (IOException t) {
				displayErrorMessage(t);
			}
		}

	}

	/**
	 * The model is built once and shared, while each call returns a new menu bound to it. Every
	 * Open Recent menu therefore shows the same entries.
	 */
	JMenu makeRecentDocumentsMenu() {
		if (mRecentDocumentsMenuModel == null) {
			ObservableReferenceList<Action> rl =
			    new ObservableReferenceList<Action>(true);
			rl.getLists().add(getRecentDocuments());
			mClearOptionList =
			    ObservableCollections.observableList(new ArrayList<Action>());
			mClearOptionList.add(new AbstractAction(getResourceBundle().getString(
			    "action_clearRecent")) {
				public void actionPerformed(ActionEvent e) {
					clearRecentDocuments();
				}
			});
			rl.getLists().add(mClearOptionList);
			mRecentDocumentsMenuModel = rl;
		}
		JListMenu.MenuWithObservableList menu =
		    new JListMenu.MenuWithObservableList(getResourceBundle().getString(
		        "action_openRecent"));
		menu.setMenuModel(mRecentDocumentsMenuModel);
		return menu;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Matches the os.name prefix and treats a missing property as "Linux", which becomes kOtherOS.
	 * An exception during detection also leaves kOtherOS cached.
	 */
	public static OSType getOSType() {
		if (sOSType == OSType.kUnknownOS) {
			sOSType = OSType.kOtherOS;
			try {
				String osname = System.getProperty("os.name", "Linux");
				if (osname.startsWith("Windows")) {
					sOSType = OSType.kWindowsOS;
				} else if (osname.startsWith("Mac OS")) {
					sOSType = OSType.kMacOS;
				}
			} catch (Throwable t) {
			}
		}
		return sOSType;
	}

	/**
	 * Only builds a path and never creates the folder. For "MyApp" the results are
	 * "~/Library/Application Support/MyApp" on macOS, "~/Application Data/MyApp" on Windows and
	 * "~/.MyApp" elsewhere.
	 */
	public static File getApplicationSupportFolder(String inName) {
		File appSupportFolder;
		String home = System.getProperty("user.home");
		switch (getOSType()) {
		case kMacOS:
			appSupportFolder =
			    new File(new File(new File(home, "Library"), "Application Support"),
			        inName);
			break;
		case kWindowsOS:
			appSupportFolder = new File(new File(home, "Application Data"), inName);
			break;
		default:
			appSupportFolder = new File(home, "." + inName);
			break;
		}
		return appSupportFolder;
	}

	public File getApplicationSupportFolder() {
		return getApplicationSupportFolder(getName());
	}

	/**
	 * Returns null when the key is unset or the stored path is not an existing directory.
	 */
	public File getLastChooserDir() {
		String path = getPreferences().get(kPropertyLastChooserDir);
		if (path != null) {
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				return dir;
			}
		}
		return null;
	}

	/**
	 * A null argument removes the key, so getPreferences' working-directory default applies again.
	 */
	public void setLastChooserDir(File inDir) {
		if (inDir == null) {
			getPreferences().remove(kPropertyLastChooserDir);
		} else {
			getPreferences().put(kPropertyLastChooserDir, inDir.getAbsolutePath());
		}
	}

	/**
	 * Passes a null file type, which reaches newDocumentInstanceOfType unchanged.
	 */
	public void handleNewDocument() {
		openUntitledDocumentOfType(null, true);
	}

	public JFileChooser makeOpenFileDialog() {
		return new FileChooser();
	}

	public JFileChooser makeSaveFileDialog() {
		return new FileChooser();
	}

	/**
	 * Only the default file type gets a filter, and the chooser has no parent window. A cancelled
	 * dialog does nothing, and a failed open is reported through displayErrorMessage.
	 */
	public void handleOpenDocument() {
		JFileChooser chooser = makeOpenFileDialog();
		FileType fileType = getDefaultFileType();
		if (fileType != null) {
			chooser.addChoosableFileFilter(new FileType.FileTypeFileFilter(fileType));
		}
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				openDocumentWithContentsOfURL(chooser.getSelectedFile().toURI()
				    .toURL(), fileType, true);
			} catch (IOException e) {
				displayErrorMessage(e);
			}
		}
	}

	/**
	 * The dialog from createDialog is modal, so setVisible blocks until it closes. The listener,
	 * which must not be null, is called only afterwards.
	 */
	public void displayAlert(JOptionPane inPane, Component inParent,
	    AlertListener inListener) {
		JDialog dlg = inPane.createDialog(inParent, null);
		dlg.setVisible(true);
		inListener.alertClosed(inPane, inParent);
	}

	/**
	 * Only checks whether the active look-and-feel class has one specific fully qualified name.
	 */
	public static boolean hasSheets() {
		return UIManager.getLookAndFeel() != null
		    && UIManager.getLookAndFeel().getClass().getName().equals(
		        "ch.randelshofer.quaqua.QuaquaLookAndFeel");
	}

	/**
	 * Presents the same blocking dialog as displayAlert.
	 */
	public void displayAlertSheet(JOptionPane inPane, Component inParent,
	    AlertListener inListener) {
		displayAlert(inPane, inParent, inListener);
	}

	/**
	 * Returns false to the macOS listener, which forwards it to setHandled. When no document
	 * refuses, doQuit exits before this return is reached.
	 */
	public boolean handleQuit() {
		closeAllDocumentsAndQuit();
		return false;
	}

	protected Iterator documentIterator() {
		return mDocuments.iterator();
	}

	public Document[] getDocuments() {
		return mDocuments.toArray(new Document[mDocuments.size()]);
	}

	/**
	 * Works on a snapshot and asks only the first document. mCloseOnQuitHandle continues the chain
	 * one document at a time.
	 */
	protected void closeAllDocumentsAndQuit() {
		Document[] docs = getDocuments();
		if (docs.length > 0) {
			docs[0].canCloseDocument(mCloseOnQuitHandle);
		} else {
			doQuit();
		}
	}

	/**
	 * Ends the VM immediately with status 0, with no further cleanup in this class.
	 */
	public void doQuit() {
		System.exit(0);
	}

	/**
	 * One AboutBox is created on first use and shown again on later calls.
	 */
	public boolean handleAbout() {
		if (mAboutBox == null) {
			mAboutBox = new AboutBox();
		}
		mAboutBox.setVisible(true);
		return true;
	}

	public boolean handleHelp() {
		return true;
	}

	public ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	public void displayErrorMessage(String inDescription) {
		displayErrorMessage(inDescription, null);
	}

	public void displayErrorMessage(String inDescription,
	    String inFailureReason) {
		displayErrorMessage(inDescription, inFailureReason, null);
	}

	public void displayErrorMessage(Throwable inThrowable) {
		displayErrorMessage(null, null, inThrowable);
	}

	public void displayErrorMessage(String inDescription,
	    String inFailureReasonAndRecoverySuggestions, Throwable inThrowable) {
		displayDefaultErrorMessage(inDescription,
		    inFailureReasonAndRecoverySuggestions, inThrowable);
	}

	/**
	 * The description is the caller's text, otherwise the throwable's non-empty localized message,
	 * otherwise "alert_info_unknownError". That message fills the failure reason only when the
	 * caller supplied its own description, so it never appears twice. A bare IOException("disk
	 * full") shows "disk full" with its stack trace. Passing "Could not save" as the description
	 * instead adds "disk full" as the reason.
	 */
	public static void displayDefaultErrorMessage(String inDescription,
	    String inFailureReasonAndRecoverySuggestions, Throwable inThrowable) {
		ResourceBundle rb = getApplicationResourceBundle();

		String description = inDescription;
		String failureReason = inFailureReasonAndRecoverySuggestions;
		String throwableMessage =
		    inThrowable != null
		        && inThrowable.getLocalizedMessage() != null
		        && inThrowable.getLocalizedMessage().length() != 0 ? inThrowable
		        .getLocalizedMessage() : null;
		if (description == null) {
			if (throwableMessage == null) {
				description = rb.getString("alert_info_unknownError");
			} else {
				description = throwableMessage;
			}
		}

		String throwableContent =
		    inThrowable == null ? null : messageFromThrowable(inThrowable);
		String[] options = new String[] { rb.getString("button_ok") };

		// Every throwable shown here is also logged at SEVERE, whether or not the alert is
		// dismissed.
		if (inThrowable != null) {
			logThrowable(inThrowable);
			if (failureReason == null && throwableMessage != null
			    && inDescription != null) {
				failureReason = throwableMessage;
			}
		}
		showAlertDialog(null, JOptionPane.ERROR_MESSAGE, description,
		    failureReason, throwableContent, options, options[0], null, null);
	}

	/**
	 * Returns the full printed stack trace, which the alert treats as a possibly long text.
	 */
	private static String messageFromThrowable(Throwable inThrowable) {
		java.io.StringWriter sb = new java.io.StringWriter();
		inThrowable.printStackTrace(new java.io.PrintWriter(sb));
		return sb.toString();
	}

	public static void logThrowable(Throwable inThrowable) {
		getLogger().log(Level.SEVERE, "an exception:", inThrowable);
	}

	/**
	 * Walks the parent chain to the nearest enclosing Window, and returns null when the component
	 * is not inside one.
	 */
	private static Window getWindowForComponent(Component component) {
		for (; component != null && !(component instanceof Window);) {
			component = component.getParent();
		}
		return (Window) component;
	}

	/**
	 * Text longer than 256 characters goes into a hidden, scrollable text area behind a disclosure
	 * checkbox. Shorter text becomes a single label formatted through "alert_format_info". The
	 * return value tells which form was used.
	 */
	private static boolean fillMessageObjectListForPossiblyLongString(
	    final GridBagHelper gbc, final String inText,
	    final String inAlternativeText) {
		if (inText.length() > 256) {
			JTextArea textArea = new JTextArea(inText, 10, 80);
			textArea.setLineWrap(false);
			textArea.setTabSize(2);
			int width = 360;

			final JScrollPane scrollPane =
			    new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			scrollPane.setPreferredSize(new Dimension(360, 200));
			scrollPane.setSize(new Dimension(width, 200));
			scrollPane.setVisible(false);

			final JCheckBox moreInfoCheckBox =
			    new JCheckBox(inAlternativeText, scrollPane.isVisible());
			// Each toggle shows or hides the text, repacks the enclosing dialog and inverts its
			// resizable flag. Because showOptionDialog starts non-resizable, the dialog is
			// resizable only while expanded.
			moreInfoCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					scrollPane.setVisible(e.getStateChange() == ItemEvent.SELECTED);
					Window frame = getWindowForComponent(scrollPane);
					if (frame != null) {
						frame.pack();
						((JDialog) frame).setResizable(!((JDialog) frame).isResizable());
					}
				}
			});
			moreInfoCheckBox.setIcon(UIManager.getDefaults().getIcon(
			    "Tree.collapsedIcon"));
			moreInfoCheckBox.setSelectedIcon(UIManager.getDefaults().getIcon(
			    "Tree.expandedIcon"));

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.addToContainer(moreInfoCheckBox);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.weighty = 1;
			gbc.addToContainer(scrollPane);
			gbc.weighty = 0;
			return true;
		}
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.addToContainer(new JLabel(getApplicationResourceBundle().getString(
		    "alert_format_info", inText)));
		return false;
	}

	/**
	 * Returns the index of the chosen option or JOptionPane.CLOSED_OPTION. If the disable key is
	 * already true, nothing is shown and 0 is returned as if the first option were picked. The
	 * rows are description, cause, suggestion and the optional "do not show" checkbox.
	 */
	public static int showAlertDialog(Frame inParentFrame, int inMessageType,
	    String inDescription, String inCause, String inRecoverySuggestion,
	    String[] inRecoveryOptions, String inDefaultOption,
	    final UserDefaults inPreferences,
	    final String inPreferencesKeyToDisableDialog) {
		if (inPreferences != null
		    && inPreferences.getBoolean(inPreferencesKeyToDisableDialog, false)) {
			return 0;
		}

		JPanel messagePanel = new JPanel();
		GridBagHelper gbc = new GridBagHelper(messagePanel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		if (inDescription != null) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.addToContainer(new JLabel(getApplicationResourceBundle().getString(
			    "alert_format_message", inDescription)));
		}

		if (inCause != null) {
			fillMessageObjectListForPossiblyLongString(gbc, inCause,
			    getApplicationResourceBundle().getString("alert_info_moreInfoMessage"));
		}

		if (inRecoverySuggestion != null) {
			fillMessageObjectListForPossiblyLongString(gbc, inRecoverySuggestion,
			    getApplicationResourceBundle().getString("alert_info_moreInfoMessage"));
		}

		if (inPreferences != null) {
			final JCheckBox disableDialogCheckBox =
			    new JCheckBox(
			        getApplicationResourceBundle().getString("rsrcWarningDonotShow"));
			disableDialogCheckBox.setSelected(inPreferences.getBoolean(
			    inPreferencesKeyToDisableDialog, false));
			// The checkbox writes true or removes the key as soon as it is clicked, so the choice
			// sticks even if the dialog is then closed.
			disableDialogCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (disableDialogCheckBox.isSelected()) {
						inPreferences.putBoolean(inPreferencesKeyToDisableDialog, true);
					} else {
						inPreferences.remove(inPreferencesKeyToDisableDialog);
					}
				}
			});
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.addToContainer(disableDialogCheckBox);
		}

		String dialogTitle = "";
		return showOptionDialog(inParentFrame, messagePanel, dialogTitle,
		    JOptionPane.DEFAULT_OPTION, inMessageType, null, inRecoveryOptions,
		    inDefaultOption, false);
	}

	/**
	 * Builds and shows a modal option pane whose resizability is fixed by the caller and whose
	 * width never falls below 430 pixels. The selected value is mapped back to an index by equals.
	 * A null value, or no match, gives CLOSED_OPTION.
	 */
	private static int showOptionDialog(Component parentComponent,
	    Object message, String title, int optionType, int messageType, Icon icon,
	    Object[] options, Object initialValue, boolean resizable)
	    throws HeadlessException {
		JOptionPane pane =
		    new JOptionPane(message, messageType, optionType, icon, options,
		        initialValue);

		pane.setInitialValue(initialValue);
		pane.setComponentOrientation(((parentComponent == null)
		    ? JOptionPane.getRootFrame() : parentComponent)
		    .getComponentOrientation());

		JDialog dialog = pane.createDialog(parentComponent, title);

		// selectInitialValue runs after createDialog so that the default button receives focus
		// when the dialog appears.
		pane.selectInitialValue();

		dialog.setResizable(resizable);
		dialog.pack();
		dialog.setSize(new Dimension(Math.max(430, dialog.getSize().width), dialog
		    .getSize().height));
		dialog.setVisible(true);
		// The dialog is modal, so this runs only after it has closed and its value is final.
		dialog.dispose();
		Object selectedValue = pane.getValue();
		if (selectedValue == null) {
			return JOptionPane.CLOSED_OPTION;
		}

		// Without an options array, the pane's value is expected to be an Integer and is returned
		// directly.
		if (options == null) {
			if (selectedValue instanceof Integer) {
				return ((Integer) selectedValue).intValue();
			}
			return JOptionPane.CLOSED_OPTION;
		}

		int counter = 0, maxCounter = options.length;
		for (; counter < maxCounter; counter++) {
			if (options[counter].equals(selectedValue)) {
				return counter;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Returns the live observable list, so changes made by the caller appear in every Window menu.
	 */
	public java.util.List<Action> getWindowList() {
		return mWindowList;
	}

	/**
	 * Like makeRecentDocumentsMenu, one shared model backs every Window menu this returns.
	 */
	JMenu makeWindowMenu() {
		if (mWindowMenuModel == null) {
			mWindowMenuModel = new ObservableReferenceList<Action>(true);
			mWindowMenuModel.getLists().add(getWindowList());
		}
		JListMenu.MenuWithObservableList menu =
		    new JListMenu.MenuWithObservableList(getResourceBundle().getString(
		        "menu_window"));
		menu.setMenuModel(mWindowMenuModel);
		return menu;
	}

	public void openWindow(JFrame ioWindow) {
		openWindow(ioWindow, true);
	}

	/**
	 * The entry is labelled from "action_show" and "action_hide" and is added without any listener
	 * that removes it.
	 */
	public void registerToggableWindow(JFrame ioWindow) {
		getWindowList().add(
		    makeToggleableWindowMenuAction(ioWindow, getResourceBundle().getString(
		        "action_show"), getResourceBundle().getString("action_hide")));
	}

	/**
	 * Listeners are attached only while the window is hidden, so calling this on an already
	 * visible window just brings it to front. A look-and-feel listener refreshes the window's
	 * component tree and is removed once the window is closed.
	 */
	public void openWindow(final JFrame inWindow, boolean inAddToWindowMenu) {
		if (!inWindow.isVisible()) {
			final PropertyChangeListener uiChange = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("lookAndFeel")) {
						SwingUtilities.updateComponentTreeUI(inWindow);
					}
				}
			};
			UIManager.addPropertyChangeListener(uiChange);
			inWindow.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					UIManager.removePropertyChangeListener(uiChange);
					inWindow.removeWindowListener(this);
				}
			});

			if (inAddToWindowMenu) {
				final Action fAction =
				    new AbstractAction(inWindow.getTitle()) {
					    public void actionPerformed(ActionEvent e) {
						    inWindow.toFront();
					    }
				    };
				// Registered before setVisible so the first show adds the menu entry. The entry is
				// removed on hide or close. Because the hide listener removes itself, a later show
				// adds no entry unless openWindow is called again.
				inWindow.addComponentListener(new ComponentAdapter() {
					public void componentShown(ComponentEvent e) {
						getWindowList().add(fAction);
					}

					public void componentHidden(ComponentEvent e) {
						getWindowList().remove(fAction);
						inWindow.removeComponentListener(this);
					}

				});
				inWindow.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						getWindowList().remove(fAction);
						inWindow.removeWindowListener(this);
					}

				});
				// Keeps the Window-menu label equal to the window title whenever the title
				// property changes.
				inWindow.addPropertyChangeListener(kPropertyTitle,
				    new PropertyChangeListener() {
					    public void propertyChange(PropertyChangeEvent evt) {
						    fAction.putValue(Action.NAME, evt.getNewValue().toString());
					    }
				    });
			}
			inWindow.setVisible(true);
		}
		inWindow.toFront();
	}

	/**
	 * Both titles are MessageFormat patterns with the window title as {0}. With "Show {0}" and a
	 * window titled "Inspector", the label reads "Show Inspector" while hidden. Show, hide and
	 * title changes keep the label current.
	 */
	public static Action makeToggleableWindowMenuAction(JFrame ioWindow,
	    String inShowTitle, String inHideTitle) {
		final JFrame fWindow = ioWindow;
		final String fShowString = inShowTitle;
		final String fHideString = inHideTitle;
		String itemTitle =
		    MessageFormat.format((fWindow.isVisible()
		        ? fHideString : fShowString), fWindow.getTitle());
		final Action fAction =
		    new AbstractAction(itemTitle) {
			    public void actionPerformed(ActionEvent e) {
				    fWindow.setVisible(!fWindow.isVisible());
			    }
		    };
		fWindow.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				fAction.putValue(Action.NAME, MessageFormat.format(fHideString,
				    fWindow.getTitle()));
				super.componentShown(e);
			}

			public void componentHidden(ComponentEvent e) {
				fAction.putValue(Action.NAME, MessageFormat.format(fShowString,
				    fWindow.getTitle()));
				super.componentHidden(e);
			}

		});
		fWindow.addPropertyChangeListener(kPropertyTitle,
		    new PropertyChangeListener() {
			    public void propertyChange(PropertyChangeEvent evt) {
				    fAction.putValue(Action.NAME, MessageFormat.format(
				        (fWindow.isVisible() ? fHideString : fShowString), evt.getNewValue()
				            .toString()));
			    }
		    });
		return fAction;
	}

	/**
	 * A null URL matches a document whose own URL is null, so an untitled document can be found
	 * this way.
	 */
	public Document documentWithURL(URL inURL) {
		for (Document d : mDocuments) {
			URL u = d.getURL();
			if (u == null ? u == inURL : u.equals(inURL)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Removing the last document calls handleQuit, which reaches doQuit immediately because no
	 * documents remain.
	 */
	public void removeDocument(Document inDocument) {
		mDocuments.remove(inDocument);
		if (mDocuments.isEmpty()) {
			handleQuit();
		}
	}

	/**
	 * Adding a document that is already present has no effect.
	 */
	public void addDocument(Document inDocument) {
		if (!mDocuments.contains(inDocument)) {
			mDocuments.add(inDocument);
		}
	}

	protected Document newDocumentInstanceOfType(FileType docType) {
		return null;
	}

	public Document makeUntitledDocumentOfType(FileType docType) {
		return newDocumentInstanceOfType(docType);
	}

	/**
	 * A null document is returned untouched. Otherwise controllers are made before the title is
	 * set, and the document is registered before its windows are shown.
	 */
	protected Document openDocument(Document inDocument, boolean display) {
		if (inDocument == null) {
			return inDocument;
		}

		inDocument.makeWindowControllers();
		inDocument.setWindowTitleFromFile();
		addDocument(inDocument);
		if (display) {
			inDocument.showWindows();
		}
		return inDocument;
	}

	/**
	 * A MalformedURLException is rethrown as an IOException through Misc.makeIOException, so
	 * callers catch a single exception type.
	 */
	public final Document makeDocumentWithContentsOfFile(File inFile,
	    FileType docType) throws IOException {
		try {
			return makeDocumentWithContentsOfURL(inFile.toURI().toURL(), docType);
		} catch (MalformedURLException e) {
			throw Misc.makeIOException(e);
		}
	}

	public final Document openDocumentWithContentsOfFile(File inFile,
	    boolean display) throws IOException {
		try {
			return openDocumentWithContentsOfURL(inFile.toURI().toURL(), display);
		} catch (MalformedURLException e) {
			throw Misc.makeIOException(e);
		}
	}

	public Document openUntitledDocumentOfType(FileType inType, boolean display) {
		return openDocument(makeUntitledDocumentOfType(inType), display);
	}

	/**
	 * Returns null, without reading the URL, when no document instance could be created.
	 */
	public Document makeDocumentWithContentsOfURL(URL inURL, FileType docType)
	    throws IOException {
		Document doc = newDocumentInstanceOfType(docType);
		if (doc != null) {
			doc.initWithContentsOfURLOfType(inURL, docType);
		}
		return doc;
	}

	public Document openDocumentWithContentsOfURL(URL inURL, boolean display)
	    throws IOException {
		return openDocumentWithContentsOfURL(inURL, fileTypeForURL(inURL), display);
	}

	/**
	 * An already open document for the URL is reused and only brought forward. The URL is noted as
	 * recent even when no document was created. If loading throws an IOException, the URL is
	 * removed from the recent list and the exception is rethrown.
	 */
	public Document openDocumentWithContentsOfURL(URL inURL,
	    FileType inDocType, boolean display) throws IOException {
		try {
			Document doc = documentWithURL(inURL);
			if (doc == null) {
				doc =
				    openDocument(makeDocumentWithContentsOfURL(inURL, inDocType), display);
			} else if (display) {
				doc.showWindows();
			}
			noteNewRecentDocumentURL(inURL);
			return doc;
		} catch (IOException e) {
			removeRecentDocument(inURL);
			throw e;
		}
	}

	/**
	 * Creates the document for one URL while passing a second URL as its content source. Like the
	 * other factories, it returns null when no instance exists.
	 */
	public Document makeDocumentForURLWithContentsOfURL(URL inTargetURL,
	    URL inSourceURL, FileType docType) throws IOException {
		Document doc = newDocumentInstanceOfType(docType);
		if (doc != null) {
			doc.initForURLWithContentsOfURLOfType(inTargetURL, inSourceURL, docType);
		}
		return doc;
	}

	public boolean isOpenLastDocumentOnStartup() {
		return false;
	}

	/**
	 * With no arguments, the most recent document may be reopened when isOpenLastDocumentOnStartup
	 * allows it. A failure there is shown and then falls through to an untitled document. Each
	 * argument is opened as a file path relative to the working directory, and one failure is
	 * reported without stopping the rest.
	 */
	public void processCommandLineArgs(String[] args, boolean inShowWindows) {
		if (args.length == 0) {
			if (isOpenLastDocumentOnStartup()) {
				URL[] rdus = recentDocumentURLs();
				if (rdus.length > 0) {
					try {
						openDocumentWithContentsOfURL(rdus[0], inShowWindows);
						return;
					} catch (Exception e) {
						displayErrorMessage(e);
					}
				}
			}
			openUntitledDocumentOfType(getDefaultFileType(), inShowWindows);
		} else {
			for (String arg : args) {
				try {
					openDocumentWithContentsOfFile(new File(arg), inShowWindows);
				} catch (IOException e) {
					displayErrorMessage(e);
				}
			}
		}
	}

	public boolean handleOpenApplication() {
		return false;
	}

	/**
	 * Called for macOS open-file events. It returns true only when the open did not throw.
	 */
	public boolean handleOpenFile(String inFileName) {
		try {
			openDocumentWithContentsOfFile(new File(inFileName), true);
			return true;
		} catch (IOException e) {
			displayErrorMessage(e);
		}
		return false;
	}

	public boolean handlePrintFile(String inFileName) {
		return false;
	}

	public boolean handlePreferences() {
		return false;
	}

	/**
	 * Strips the class file's resource name from its resource path to get the containing root. A
	 * class loaded from "file:/x/app.jar!/com/example/MyApp.class" gives the base
	 * "file:/x/app.jar!/", so only that jar's manifest matches. Returns null if none matches or
	 * anything fails.
	 */
	private URL getManifestURL() {
		try {
			String name = getClass().getName().replaceAll("\\.", "/") + ".class";
			String base = getClass().getClassLoader().getResource(name).getPath();
			base = base.substring(0, base.length() - name.length());
			for (Enumeration<URL> e =
			    getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"); e
			    .hasMoreElements();) {
				URL u = e.nextElement();
				if (u.getPath().startsWith(base)) {
					return u;
				}
			}
		} catch (Throwable t) {
			logThrowable(t);
		}
		return null;
	}

	/**
	 * Main attributes are copied as strings under their attribute names, such as
	 * "Implementation-Version". Any failure is silently ignored, leaving the bundle fallbacks in
	 * effect.
	 */
	private void loadManifestProperties() {
		try {
			URL manifest = getManifestURL();
			if (manifest == null) {
				return;
			}
			java.io.InputStream in = manifest.openStream();
			Manifest m;
			try {
				m = new Manifest(in);
			} finally {
				in.close();
			}
			Attributes attr = m.getMainAttributes();
			UserDefaults pref = getPreferences();
			for (Object k : attr.keySet()) {
				pref.getParameterValues().put(k.toString(), attr.get(k).toString());
			}
		} catch (Throwable t) {
		}
	}

	private static final String kPropertySplashImage =
	    "SplashScreen-Image";

	/**
	 * Prefers the manifest's splash image path, then "app_iconURL". The path is resolved through
	 * the class loader, and any failure returns null.
	 */
	public ImageIcon applicationIconImage() {
		String iconURLString = getPreferences().get(kPropertySplashImage);
		if (iconURLString == null) {
			iconURLString = getResourceBundle().getString("app_iconURL");
		}
		try {
			return new ImageIcon(getClass().getClassLoader().getResource(
			    iconURLString));
		} catch (Throwable t) {
		}
		return null;
	}

	private static final String kPropertySpecVer =
	    "Specification-Version";

	/**
	 * Reads the manifest's Specification-Version first, then falls back to "app_version".
	 */
	public String getSpecificationVersion() {
		String version = getPreferences().get(kPropertySpecVer);
		if (version == null) {
			version = getResourceBundle().getString("app_version");
		}
		return version;
	}

	private static final String kPropertyImplVer =
	    "Implementation-Version";

	/**
	 * Reads the manifest's Implementation-Version first, then falls back to the same "app_version"
	 * entry.
	 */
	public String getImplementationVersion() {
		String version = getPreferences().get(kPropertyImplVer);
		if (version == null) {
			version = getResourceBundle().getString("app_version");
		}
		return version;
	}

	/**
	 * Falls back to the current calendar year when "app_year" is missing or not an integer.
	 */
	public int getApplicationCreationYear() {
		try {
			return Integer.parseInt(getResourceBundle().getString("app_year"));
		} catch (Throwable t) {
		}
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private static final String kPropertyImplVendor =
	    "Implementation-Vendor";

	private static final String kPropertySpecVendor =
	    "Specification-Vendor";

	/**
	 * Checks Implementation-Vendor, then Specification-Vendor, then the "app_vendor" bundle entry.
	 */
	public String getVendorName() {
		String name = getPreferences().get(kPropertyImplVendor);
		if (name == null) {
			name = getPreferences().get(kPropertySpecVendor);
			if (name == null) {
				name = getResourceBundle().getString("app_vendor");
			}
		}
		return name;
	}

	/**
	 * Wraps the text in html tags with the style header from setupAlertStyle placed in front of
	 * it.
	 */
	public static String formatAlertMessage(String inText) {
		return HTML + UIManager.getString(OPTION_PANE_CSS) + inText + HTML_CLOSE;
	}

	// forwards MacApplication calls to com.apple.eawt.Application when it is available
	private static class MacApplicationInvocationHandler
	    implements
	        InvocationHandler {
		/**
		 * Null when the com.apple.eawt class cannot be loaded or its getApplication call fails. In
		 * that case every proxied call returns null.
		 */
		private Object mMacApplication;

		private MacApplicationInvocationHandler() {
			try {
				mMacApplication =
				    (Class.forName("com.apple.eawt.Application")).getMethod(
				        "getApplication").invoke(null);
			} catch (Throwable t) {
				mMacApplication = null;
			}
		}

		/**
		 * Finds the method with the same name and parameter types on the real object's class on
		 * every call, and invokes it with the original arguments.
		 */
		public Object invoke(Object inProxy, Method inMethod, Object[] inArgs)
		    throws Throwable {
			if (mMacApplication == null) {
				return null;
			}
			return mMacApplication.getClass().getMethod(inMethod.getName(),
			    inMethod.getParameterTypes()).invoke(mMacApplication, inArgs);
		}
	}

	/**
	 * Each method name matches one that the invocation handler looks up by name on the real macOS
	 * application object.
	 */
	private static interface MacApplication {

		public void setEnabledPreferencesMenu(boolean inEnabled);

		public void setEnabledAboutMenu(boolean inEnabled);

		public boolean getEnabledPreferencesMenu();

		public boolean getEnabledAboutMenu();

		public boolean isAboutMenuItemPresent();

		public void addAboutMenuItem();

		public void removeAboutMenuItem();

		public boolean isPreferencesMenuItemPresent();

		public void addPreferencesMenuItem();

		public void removePreferencesMenuItem();

		public void openHelpViewer();

		public void setDockMenu(java.awt.PopupMenu inMenu);

		public java.awt.PopupMenu getDockMenu();

		public void setDockIconImage(java.awt.Image inImage);

		public java.awt.Image getDockIconImage();

		public void setDockIconBadge(String inBadge);

	}

	private static MacApplication sMacApplication;

	/**
	 * The proxy is created once and reused by all callers.
	 */
	private static MacApplication getMacApplication() {
		if (sMacApplication == null) {
			sMacApplication =
			    (MacApplication) Proxy.newProxyInstance(Application.class
			        .getClassLoader(), new Class[] { MacApplication.class },
			        new MacApplicationInvocationHandler());
		}
		return sMacApplication;
	}

	/**
	 * Sets the property only when it is unset, so a value given on the command line takes
	 * precedence.
	 */
	private static void setSystemProperty(String inProperty, String inValue) {
		if (System.getProperty(inProperty) == null) {
			System.setProperty(inProperty, inValue);
		}
	}

	/**
	 * Sets the screen menu bar and About name properties, then clears the About and Preferences
	 * items for the setters to restore. Through reflection it registers a proxy listener that
	 * routes each event by method name to the matching handle method and reports the result
	 * through setHandled. Returns false when any com.apple.eawt class or method is unavailable.
	 */
	private boolean registerMacApplication(String inName) {
		setSystemProperty("apple.laf.useScreenMenuBar", "true");
		setSystemProperty("com.apple.mrj.application.apple.menu.about.name",
		    inName);
		getMacApplication().removeAboutMenuItem();
		getMacApplication().removePreferencesMenuItem();
		try {
			final Class appleApplicationClass =
			    Class.forName("com.apple.eawt.Application");
			final Class appleApplicationListenerClass =
			    Class.forName("com.apple.eawt.ApplicationListener");
			final Class appleApplicationEventClass =
			    Class.forName("com.apple.eawt.ApplicationEvent");

			Object fApplication =
			    appleApplicationClass.getMethod("getApplication").invoke(null);

			final Method setHandled =
			    appleApplicationEventClass.getMethod("setHandled", boolean.class);
			final Method getFilename =
			    appleApplicationEventClass.getMethod("getFilename");
			final InvocationHandler theListener = new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args)
				    throws Throwable {
					String methodName = method.getName();
					if (methodName.equals("handleAbout")) {
						setHandled.invoke(args[0], handleAbout());
					} else if (methodName.equals("handleOpenApplication")) {
						setHandled.invoke(args[0], handleOpenApplication());
					} else if (methodName.equals("handleOpenFile")) {
						// Open and print events carry the file name, which is read from the event
						// before the handler is called.
						String fileName = (String) getFilename.invoke(args[0], (Object[]) null);
						setHandled.invoke(args[0], handleOpenFile(fileName));
					} else if (methodName.equals("handlePreferences")) {
						setHandled.invoke(args[0], handlePreferences());
					} else if (methodName.equals("handlePrintFile")) {
						String fileName = (String) getFilename.invoke(args[0], (Object[]) null);
						setHandled.invoke(args[0], handlePrintFile(fileName));
					} else if (methodName.equals("handleQuit")) {
						setHandled.invoke(args[0], handleQuit());
					} else if (methodName.equals("handleReOpenApplication")) {
						// re-open requests are ignored
					} else {
						getLogger()
						    .severe(
						        "Someone called an unsupported "
						            + "com.apple.eawt.ApplicationListener method: "
						            + methodName);
					}
					return null;
				}
			};

			final Method addApplicationListener =
			    appleApplicationClass.getMethod("addApplicationListener",
			        appleApplicationListenerClass);
			addApplicationListener.invoke(fApplication, Proxy.newProxyInstance(
			    appleApplicationListenerClass.getClassLoader(),
			    new Class[] { appleApplicationListenerClass }, theListener));

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Runs a plain Application. An exception from construction or run is logged instead of
	 * propagating.
	 */
	public static void main(String[] args) {
		try {
			new Application(args).run();
		} catch (Exception e) {
			logThrowable(e);
		}
	}
}
