package com.cyvevia.af;

import com.cyvevia.util.Misc;
import com.cyvevia.util.PrintUtilities;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.beans.beancontext.BeanContextServicesSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.undo.UndoableEdit;

/**
 * Generic document class.
 * Can be used for document-based applications on the
 * Mac or PC/Java/Unix platforms.
 */
public class Document extends BeanContextServicesSupport
                        implements ObservableUndoManager.Listener {
                            
    /** Quaqua Look and Feel document destructive option property */
    protected static final String QUAQUA_OPTION_PANE_DESTRUCTIVE_OPTION =
        "Quaqua.OptionPane.destructiveOption";    
    /** Quaqua Look and Feel window modified property */
    protected static final String QUAQUA_WINDOW_MODIFIED_OPTION =
        "windowModified";
    /** Mac OS X Look and Feel window modified property */
    protected static final String MAC_WINDOW_MODIFIED_OPTION =
        "Window.documentModified";
    /** non-Mac modified document indicator mark */
    protected static final String NON_MAC_MODIFIED_DOCUMENT_TITLE_MARK = " *";

    /** Temporary file extension */
    protected static final String TMP_EXTENSION = "tmp"; 
   /** Backup file extension */
    protected static final String BAK_EXTENSION = "bak"; 

    /** Mac OS X Look and Feel document file property */
    protected static final String MAC_WINDOW_DOCUMENT_FILE =
        "Window.documentFile";    
    
    /**
     * Save operations
     */
    public enum SaveOperation {
        /** save the current document */
        kSave,
        /** save as a new file and switch to the new file */
        kSaveAs,
        /** save to a new file, but don't switch to the new file */
        kSaveTo,
        /** autosave to a temporary location */
        kAutosave
    }    

    protected JMenu recentDocumentsMenu = null;
    protected JMenu windowMenu = null;
    protected JMenu fileMenu;
    protected JMenu editMenu;
    protected JMenu helpMenu;
    protected PrinterJob mPrinterJob = null;
    protected PageFormat mPageFormat = null;

    /** constant indicating the document was edited */
    public static final int kChangeDone = 1;
    /** constant indicating the document was undone */
    public static final int kChangeUndone = -1;
    /** constant indicating the document was untouched, e.g. saved */
    public static final int kChangeCleared = 0;

    /** property for changeCount: Integer */
    public static final String kPropertyChangeCount = "changeCount";
        
    /** Undo manager */
    private ObservableUndoManager mUndoManager = null;
    /** Document location URL */
    private URL mURL = null;
    /** the document type */
    private FileType mFileType = null;
    /** int representing the modified state */    
    private int mChangeCount = 0;
    /** the window controllers */
    private List<JFrame> mWindowControllers = new ArrayList<JFrame>();
    
    /** listener for window closing events */
    private WindowListener mWindowClosingListener = new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            /*
             * the document is closed only when the closing window is the
             * last visible one; otherwise the window is just hidden
             */
            JFrame[] windows = windowControllers();
            // Only visible windows other than the closing one are counted. While one exists, the
            // closing window is just hidden, and hidden windows never keep the document open.
            for (int i = 0; i < windows.length; ++i) {
                if (windows[i] != e.getWindow() && windows[i].isVisible()) {
                    e.getWindow().setVisible(false);
                    return;
                }
            }
            
            // The window is not hidden here. With DO_NOTHING_ON_CLOSE, a cancelled confirmation
            // leaves it on screen, and a confirmed one disposes every window through close.
            canCloseDocument(kDoClose);	
        }
    };
    
    /**
     * default protocol handler that closes the document
     * once the closing is confirmed
     */
    private static final ClosingHandle kDoClose = new ClosingHandle() {
        public void documentShouldClose(Document inDocument,
                                        boolean inDoClose)
        {
            // kDoClose is shared by all documents. It closes only on confirmation and does nothing
            // otherwise.
            if (inDoClose) {
                inDocument.close();                
            }
        }
    };

    /**
     * @see #getCloseAction
     * @see #setCloseAction
     */
    public static final String kPropertyCloseAction = "closeAction";
    /** see propertyChange */
     private Action mCloseAction;
    /**
     * @see #getSaveAction
     * @see #setSaveAction
     */
    public final static String kPropertySaveAction = "saveAction";
     /** see propertyChange */
    private Action mSaveAction;
    /**
     * @see #getSaveAsAction
     * @see #setSaveAsAction
     */
    public final static String kPropertySaveAsAction = "saveAsAction";    
    /** see propertyChange */
    private Action mSaveAsAction;
    /**
     * @see #getPrintAction
     * @see #setPrintAction
     */
    public final static String kPropertyPrintAction = "printAction";
    /** see propertyChange */
    private Action mPrintAction;
    /**
     * @see #getPageSetupAction
     * @see #setPageSetupAction
     */
    public final static String kPropertyPageSetupAction = "pageSetupAction";
     /** see propertyChange */
   private Action mPageSetupAction;
    /**
     * @see #getUndoAction
     * @see #setUndoAction
     */
    public static final String kPropertyUndoAction = "undoAction";
   /** see propertyChange */
    private ObservableUndoManager.UndoRedoAction mUndoAction;
    /**
     * @see #getRedoAction
     * @see #setRedoAction
     */
    public static final String kPropertyRedoAction = "redoAction";
    /** see propertyChange */
    private ObservableUndoManager.UndoRedoAction mRedoAction;
    /** the main document window */
    private JFrame mWindow;
    
    /**
     * Default constructor
     */
    public Document() {
        
        // close / save / save as
        setCloseAction(defaultCloseAction());
        // The default action factories are overridable and run during construction, before any
        // subclass fields are initialized, so overrides must not rely on those fields.
        setSaveAction(defaultSaveAction());
        setSaveAsAction(defaultSaveAsAction());

        // print / page setup
        setPrintAction(defaultPrintAction());
        setPageSetupAction(defaultPageSetupAction());
        
        // undo / redo
        setUndoAction(defaultUndoAction());
        // The undo and redo actions are created while mUndoManager is still null. They get a
        // manager only through setUndoManager.
        setRedoAction(defaultRedoAction());
    }

    /**
     * @see java.beans.PropertyDescriptor
     * @return mCloseAction
     */
    public Action getCloseAction() {
        return mCloseAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setCloseAction(Action inCloseAction) {
        // No property change event is fired when the value is unchanged.
        if (Misc.equals(mCloseAction, inCloseAction)) {
            return;
        }
        
        Action oldValue = mCloseAction;
        mCloseAction = inCloseAction;
        
        firePropertyChange(kPropertyCloseAction, oldValue, mCloseAction);
    }

    /**
     * @see java.beans.PropertyDescriptor
     * @return mSaveAction
     */    
    public Action getSaveAction() {
        return mSaveAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setSaveAction(Action inSaveAction) {
        if (Misc.equals(mSaveAction, inSaveAction)) {
            return;
        }
        
        Action oldValue = mSaveAction;
        mSaveAction = inSaveAction;
        
        firePropertyChange(kPropertySaveAction, oldValue, mSaveAction);
    }

    /**
     * @see java.beans.PropertyDescriptor
     * @return mSaveAsAction
     */    
    public Action getSaveAsAction() {
        return mSaveAsAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setSaveAsAction(Action inSaveAsAction) {
        if (Misc.equals(mSaveAsAction, inSaveAsAction)) {
            return;
        }
        
        Action oldValue = mSaveAsAction;
        mSaveAsAction = inSaveAsAction;
        
        firePropertyChange(kPropertySaveAsAction, oldValue, mSaveAsAction);
    }

   /**
     * @see java.beans.PropertyDescriptor
     * @return mPrintAction
     */    
    public Action getPrintAction() {
        return mPrintAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setPrintAction(Action inPrintAction) {
        if (Misc.equals(mPrintAction, inPrintAction)) {
            return;
        }
        
        Action oldValue = mPrintAction;
        mPrintAction = inPrintAction;
        
        firePropertyChange(kPropertyPrintAction, oldValue, mPrintAction);
    }

   /**
     * @see java.beans.PropertyDescriptor
     * @return mPageSetupAction
     */    
    public Action getPageSetupAction() {
        return mPageSetupAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setPageSetupAction(Action inPageSetupAction) {
        if (Misc.equals(mPageSetupAction, inPageSetupAction)) {
            return;
        }
        
        Action oldValue = mPageSetupAction;
        mPageSetupAction = inPageSetupAction;
        
        firePropertyChange(kPropertyPageSetupAction, oldValue, mPageSetupAction);
    }

    /**
     * @see java.beans.PropertyDescriptor
     * @return mUndoAction
     */    
    public ObservableUndoManager.UndoRedoAction getUndoAction() {
        return mUndoAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setUndoAction(ObservableUndoManager.UndoRedoAction inUndoAction) {
        if (Misc.equals(mUndoAction, inUndoAction)) {
            return;
        }
        
        Action oldValue = mUndoAction;
        mUndoAction = inUndoAction;
        
        firePropertyChange(kPropertyUndoAction, oldValue, mUndoAction);
    }

    /**
     * @see java.beans.PropertyDescriptor
     * @return mRedoAction
     */    
    public ObservableUndoManager.UndoRedoAction getRedoAction() {
        return mRedoAction;
    }
    
    /**
     * @see java.beans.PropertyDescriptor
     */
    public void setRedoAction(ObservableUndoManager.UndoRedoAction inRedoAction) {
        if (Misc.equals(mRedoAction, inRedoAction)) {
            return;
        }
        
        Action oldValue = mRedoAction;
        mRedoAction = inRedoAction;
        
        firePropertyChange(kPropertyRedoAction, oldValue, mRedoAction);
    }


    /**
     * Creates a default Close action
     * @return an AbstractAction preconfigured 
     */
    protected Action defaultCloseAction() {
        Action action = Application.makeResourceAction("action_close",
                KeyEvent.VK_W,
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handleClose();
                    }
            });
        // Close and Save As start enabled. Save's enabled state is driven by updateChangeCount.
        action.setEnabled(true);
        return action;
    }             

    /**
     * Creates a default Save action
     * @return an AbstractAction preconfigured 
     */
    protected Action defaultSaveAction() {
        return Application.makeResourceAction("action_save",
                KeyEvent.VK_S,
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handleSave();
                    }
            });
    }             

    /**
     * Creates a default Save As action
     * @return an AbstractAction preconfigured 
     */
    protected Action defaultSaveAsAction() {
        Action action = Application.makeResourceAction("action_saveAs",
                KeyEvent.VK_UNDEFINED,
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handleSaveAs();
                    }
            });
        action.setEnabled(true);
        return action;
    }             

    /**
     * Creates a default Print action
     * @return an AbstractAction preconfigured 
     */
    protected Action defaultPrintAction() {
        return Application.makeResourceAction("action_print",
                KeyEvent.VK_P,
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handlePrint();
                    }
            });
    }             

    /**
     * Creates a default Page Setup action
     * @return an AbstractAction preconfigured 
     */
    protected Action defaultPageSetupAction() {
        // On Mac the shortcut is Shift plus the menu shortcut key plus P. Elsewhere both key and
        // modifiers are VK_UNDEFINED, which is 0, so there is no shortcut. The conditional binds
        // looser than '|', so SHIFT_MASK is combined with the toolkit mask.
        return Application.makeResourceAction("action_pageSetup",
                (Application.getOSType() == Application.OSType.kMacOS
                        ? KeyEvent.VK_P : KeyEvent.VK_UNDEFINED),
                (Application.getOSType() == Application.OSType.kMacOS
                    ? KeyEvent.SHIFT_MASK
                | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() 
                    : KeyEvent.VK_UNDEFINED),
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handlePageSetup();
                    }
            });
    }             

    /**
     * Creates a default Undo action
     * @return an UndoAction preconfigured 
     */
    protected ObservableUndoManager.UndoRedoAction defaultUndoAction() {
        return
        new ObservableUndoManager.UndoAction(getUndoManager());
    }

    /**
     * Creates a default Redo action
     * @return a RedoAction preconfigured 
     */
    protected ObservableUndoManager.UndoRedoAction defaultRedoAction() {
        return
        new ObservableUndoManager.RedoAction(getUndoManager());
    }

    /**
     * Returns the application object
     * @return the document's application
     */
    public Application getApplication() {
        return Application.sharedInstance();
    }
    
    /**
     * Returns the document undo manager
     * @see ObservableUndoManager
     * @return undo manager
     */
    public ObservableUndoManager getUndoManager() {
        return mUndoManager;
    }

    /**
     * Sets the document's undo manager and attaches the undo and redo
     * actions to it
     * @param inUndoManager new undo manager. May be null.
     */
     public void setUndoManager(ObservableUndoManager inUndoManager) {
         if (mUndoManager == inUndoManager) {
             return;
         }

         // Detaching from the old manager stops its edits from changing this document's count.
         if (mUndoManager != null) {
            mUndoManager.removeListener(this);
        }

         mUndoManager = inUndoManager;

         if (mUndoManager != null) {
             mUndoManager.addListener(this);
         }
         
         // The actions follow the new manager, including when it is null.
         if (getUndoAction() != null) {
             getUndoAction().setUndoManager(getUndoManager());
         }

         if (getRedoAction() != null) {
             getRedoAction().setUndoManager(getUndoManager());
         }
    }

     /**
      * Returns a reference to the recent documents menu. The menu is
      * created on first request and reused afterwards.
      * @return a reference to the recent documents menu.
      */
     public JMenu getRecentDocumentsMenu() {
         // Created once and reused by every File menu this document builds.
         if (recentDocumentsMenu == null) {
             recentDocumentsMenu = getApplication().makeRecentDocumentsMenu();
         }
         return recentDocumentsMenu;
     }

     /**
     * Returns the reference to a window menu. The menu is created on first
     * request and reused afterwards.
     * @return the window menu
     */
    public JMenu getStandardWindowMenu() {
        if (windowMenu == null) {
           windowMenu = getApplication().makeWindowMenu();
        }
        return windowMenu;
    }

    /**
    * Add a property change listener.
    */
    public void addPropertyChangeListener(
            PropertyChangeListener inPropertyChangeListener)
    {
            // Listeners are registered on pcSupport, the same support that firePropertyChange
            // notifies.
            pcSupport.addPropertyChangeListener(inPropertyChangeListener);
    }

    /**
     * Remove a property change listener.
     */
    public void removePropertyChangeListener(
            PropertyChangeListener inPropertyChangeListener)
    {
        pcSupport.removePropertyChangeListener(inPropertyChangeListener);
    }

   /**
     * Adds necessary menus and sub-menus to the given menu
     * @param ioFileMenu a menu to which the items will be added
     */
    protected void addFileMenuActions(JMenu ioFileMenu) {
    }

    /**
     * Builds a standard File menu.
     * A new menu is created on every call. The reference returned from this
     * method is requested by the different document windows when they
     * assemble their menu bars. The returned menu is ready to be used.
     * This relies on the addFileMenuActions() method to add supplemental
     * actions.
     * @return a reference to a File menu for this document 
     */
    public JMenu getStandardFileMenu() {

        // A new menu is built on every call, and fileMenu keeps only the latest.
        fileMenu = getApplication().makeFileMenu();

        // On Mac no Quit handling is done here, and the recent documents menu comes first.
        if (Application.getOSType() == Application.OSType.kMacOS) {

            // The recent documents menu is cached per document. A Swing component has only one
            // parent, so adding it to a newer File menu moves it out of the previous one.
            fileMenu.add(getRecentDocumentsMenu());

            fileMenu.addSeparator();
            
            Application.addActionToMenu(getCloseAction(), fileMenu);

            Application.addActionToMenu(getSaveAction(), fileMenu);
            Application.addActionToMenu(getSaveAsAction(), fileMenu);
        
            fileMenu.addSeparator();
            
            addFileMenuActions(fileMenu);

            Application.addActionToMenu(getPageSetupAction(), fileMenu);
            Application.addActionToMenu(getPrintAction(), fileMenu);            
       
        } else {
            
            Component[] savedItem = null;
            // Assumes makeFileMenu returns a non-empty menu whose last entry is a menu item. When
            // that entry holds the Quit action, the last two entries (the separator and Quit) are
            // taken out so the document items go above them and Quit stays last.
            if (fileMenu.getItem(fileMenu.getItemCount() - 1).getAction()
                    == getApplication().getQuitAction()
            ) {
                // store the last two items and remove them from the menu
                savedItem = new Component[2];
                savedItem[0] = fileMenu.getMenuComponent(fileMenu.getMenuComponentCount() - 2);
                savedItem[1] = fileMenu.getMenuComponent(fileMenu.getMenuComponentCount() - 1);
                for (Component mi : savedItem) fileMenu.remove(mi);
            }

            fileMenu.add(getRecentDocumentsMenu());

            Application.addActionToMenu(getSaveAction(), fileMenu);
            Application.addActionToMenu(getSaveAsAction(), fileMenu);
        
            fileMenu.addSeparator();
            
            addFileMenuActions(fileMenu);
    
            Application.addActionToMenu(getPageSetupAction(), fileMenu);
            Application.addActionToMenu(getPrintAction(), fileMenu);

            if (savedItem != null) {
                // return the last two items and add back to the fileMenu
                for (Component mi : savedItem) fileMenu.add(mi);
            }
        }
        
        return fileMenu;
    }

    /**
     * deals with standard Edit menu items - namely the Redo/Undo items
     * @return a menu already populated with menu items
     */
    public JMenu getStandardEditMenu() {
        editMenu = getApplication().makeEditMenu();

		// Both items are inserted at index 0, Redo first, so Undo ends up on top with Redo below
		// it.
		Application.addActionToMenu(0, getRedoAction(), editMenu);
        Application.addActionToMenu(0, getUndoAction(), editMenu);

        return editMenu;
    }

    /**
     * Loads and returns the standard Help menu
     * @return a menu already populated with menu items
     */
    public JMenu getStandardHelpMenu() {
        helpMenu = getApplication().makeHelpMenu();
        return helpMenu;
    }

    /**
     * Adds standard menus to a menu bar
     * @param mainMenuBar where to add the menus
     */
    public void addStandardMenus(JMenuBar mainMenuBar) {

        // Adds a File menu
        mainMenuBar.add(getStandardFileMenu());

        // Adds an Edit menu (Redo Undo etc.)
        mainMenuBar.add(getStandardEditMenu());

        // Adds a Window menu
        mainMenuBar.add(getStandardWindowMenu());

        // Load the menubar with a standard help menu
        mainMenuBar.add(getStandardHelpMenu());
    }

    /**
     * Default implementation of the method creates a new window
     * and populates it with standard menus. A class can override this
     * to create custom windows and assign them as the main document window.
     */
    public void makeWindowControllers() {
        mWindow = new JFrame();
        JMenuBar mb = new JMenuBar();
        addStandardMenus(mb);
        mWindow.setJMenuBar(mb);
        addWindowController(mWindow);
    }

    /**
     * Adds a window to the list of the document windows. The window is
     * disposed of whenever the document is closed or the window is
     * explicitly removed from the list of the document windows.
     * The document handles the window closing events and keeps the window's
     * modified state in sync with the document's state
     * @param inWindow a new window
     */
    public void addWindowController(JFrame inWindow) {
        // Adding the same window twice is ignored, so the listener and the screen dump action are
        // installed once per window.
        if (!mWindowControllers.contains(inWindow)) {
            PrintUtilities.installScreenDumpAction(inWindow);
            mWindowControllers.add(inWindow);
            // Swing must not hide or dispose the window on its own, so closing always goes through
            // mWindowClosingListener, which can ask the user to save first.
            inWindow.setDefaultCloseOperation(
                    WindowConstants.DO_NOTHING_ON_CLOSE);
            inWindow.addWindowListener(mWindowClosingListener);

            // A new window picks up the current modified flag for Mac and Quaqua. The non-Mac
            // title mark is set only by updateChangeCount.
            inWindow.getRootPane().putClientProperty(
                    QUAQUA_WINDOW_MODIFIED_OPTION, mChangeCount != 0);
            inWindow.getRootPane().putClientProperty(
                    MAC_WINDOW_MODIFIED_OPTION, mChangeCount != 0);
        }
    }

    /**
     * Returns an array with the current window controllers (windows).
     * The array contains all the windows assigned to this document
     * Overriding this method, along with the makeWindowControllers() can be
     * useful in some specific cases, for example document with multiple views
     * @return an array with the document windows
     */
    public JFrame[] windowControllers() {
        // Returns a fresh array, so callers can remove windows while looping over it.
        return mWindowControllers.toArray(new JFrame[mWindowControllers.size()]);
    }

     /**
      * Removes a window from the document
      * This is not the same as hiding a window, as the window is disposed
      * and its resources are released
      * @param inWindow a window to remove
      */
     public void removeWindowController(JFrame inWindow) {
        // The window is hidden before it leaves the list and is disposed. Removing the listener
        // keeps later events from the disposed window away from the document.
        inWindow.setVisible(false);
        mWindowControllers.remove(inWindow);
        inWindow.removeWindowListener(mWindowClosingListener);
        inWindow.dispose();
    }

    /**
     * Makes all of the document windows visible but does not change the
     * order of the windows. This is done by the Application object
     */
    public void showWindows() {
        JFrame[] ws = windowControllers();
        for (int i = 0; i < ws.length; ++i) {
            showWindow(ws[i]);
        }
    }

     /**
      * Shows a single window by handing it to the Application object.
      * @param inWindow a window to show
      */
    public void showWindow(JFrame inWindow) {
        getApplication().openWindow(inWindow);
    }

   /**
    * Initialize the document reading data from the file at the URL.
    * Errors should be reported by throwing an IOException.
    * @param inURL the file the document was opened from
    * @param inDocType the name of the document type
    * @throws IOException if the opening fails
    */
    public void initWithContentsOfURLOfType(URL inURL, FileType inDocType)
        throws IOException
    {
        // The URL is set before reading so readFromURL can use getURL. If reading throws, the URL
        // has changed but the type and change state have not.
        setURL(inURL);
        readFromURL(inURL, inDocType);
        setFileType(inDocType);
        // Clearing last discards any undo edits and change count the reading produced.
        clearDocumentChangedStatus();
    }

    /**
    * Initialize the document reading data from the file at the source URL
    * and set it to the target URL with the given data type.
    * If inTargetURL is equal to inSourceURL, the
    * edited state is cleared. Errors should be reported by throwing
    * an IOException.
    * @param inTargetURL the file which is being written as a result of
    *                      saving the document with a different
    *                      name/location/type
    * @param inSourceURL the file the document came from
    * @param inDocType the name of the new document type
    * @throws IOException if the opening fails
    */
    public void initForURLWithContentsOfURLOfType(URL inTargetURL,
            URL inSourceURL, FileType inDocType)
        throws IOException
    {
        // The source is read before the URL changes.
        readFromURL(inSourceURL, inDocType);
        setURL(inTargetURL);
        setFileType(inDocType);
        // Equality here handles null, so two null URLs also clear the edited state. For a
        // different target the document stays edited, since the new location has not been written
        // yet.
        if (inSourceURL == null
                ? inTargetURL == inSourceURL 
                : inSourceURL.equals(inTargetURL))
        {
            clearDocumentChangedStatus();
        }
    }

   /**
     * Reads the document's data from the indicated URL
     * Default implementation does nothing.
     * Override to do custom document opening. Errors should be reported by
     * throwing an IOException.
     * @param inURL the URL to read from
     * @param docType the document type
     * @throws IOException if the method fails
     */
    public void readFromURL(URL inURL, FileType docType) throws IOException {
    }

    /**
    * Writes the document's data to the indicated URL as the indicated type.
    * Default implementation does nothing.
    * Override to do custom document saving.
    * Errors should be reported by throwing an IOException.
    * @param inURL the URL to write to
    * @param docType the document type
    * @throws IOException if the method fails
    */
    public void writeToURL(URL inURL, FileType docType) throws IOException {
    }

    /**
     * File corresponding to the current document's URL
     * @param inURL a document URL
     * @return this document's file
     */
    protected static File fileForURL(URL inURL) {
        // A null URL gives null. new File(URI) rejects a URI that is not an absolute file URI with
        // IllegalArgumentException, which is not caught here.
        try {
            return
                inURL == null
                    ? null : new File(inURL.toURI());
        } catch (URISyntaxException e) {
            Application.logThrowable(e);
            // The syntax error is logged, then rethrown unchecked with only its message.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Renames a file using a temporary file
     * @param tmp new (temporal) file to substitute inFile
     * @param inFile the file to be replaced by the temporal file
     * @return the result file which may differ from inFile if the
     *         rename fails
     */
    protected static File atomicRenameTo(File tmp, File inFile) {
        
        // if renaming succeeds, we are done
        if (tmp.renameTo(inFile)) return inFile;
        
        // File.renameTo is platform dependent and may fail when the target already exists. In that
        // case the original is first moved to a free backup name to make room. Backup names run
        // "name.bak", then "name.0.bak", "name.1.bak" and so on. For example, if report.txt.bak is
        // taken, report.txt goes to report.txt.0.bak.
        File bakFile = new File(inFile.getParentFile(), inFile.getName() + "."
                + BAK_EXTENSION);
        // first, find a non-existent backup file name
        int i = 0;
        while (bakFile.exists()) {
            bakFile = new File(inFile.getParentFile(), inFile.getName() + "."
                    + i++ + "." + BAK_EXTENSION);
        }
        
        // move the original into the non-existing file so the name is available
        if (!inFile.renameTo(bakFile) && !inFile.delete()) {
            // if we can't rename the old onto backup and we can't delete the 
            // old, then the case is lost
            return tmp;
        }

        // try to rename again
        if (tmp.renameTo(inFile)) {
            // if success, remove the backup and return
            bakFile.delete();
            // Reached only after the second rename succeeded. If the original had been deleted
            // rather than moved, the backup delete has nothing to remove.
            return inFile;
        }
        
        // rename again failed, so leave the temporary file there
        return tmp;
    }
    
     /**
      * Returns the document's current URL.
      * @return URL of this document
      */
    public URL getURL() {
        return mURL;
    }

    /**
     * Sets a new URL for the document and updates the window title.
     * This method is used as a result of saving a previously untitled
     * document or copying a document to a new file.
     * This is not thread safe.
     * @param inURL updated URL 
     */
    public void setURL(URL inURL) {
        mURL = inURL;
        setWindowTitleFromFile();
    }

    /**
     * File version of the getURL method
     * @return the File for this document. Null for unsaved documents
     */
    public File getFile() {
        if (getURL() == null) return null;
        return fileForURL(getURL());
    }
    
    /**
     * Read Only property of the document
     * @return true if this document is read only
     */
    public boolean isReadOnly() {
        URL url = getURL();
        if (url == null) return false;
        // URLs with protocols other than file are treated as writable.
        if (!url.getProtocol().startsWith("file")) return false;
        File file = fileForURL(url);
        // canWrite is false for a missing file, so a document whose file no longer exists reads as
        // read-only.
        return !file.canWrite();
    }
    
    /**
     * Sets the window title according the current file URL.
     * Under Mac OS X, it just sets the title as the file name without a path.
     * The path is explicitly defined by setting
     * Window.documentFile client property of the main window root pane.
     * The full path on other platforms (Windows / Unix / Linux)
     */
    public void setWindowTitleFromFile() {
        // Nothing is done without a main window.
        if (getWindow() == null) return;
        String title;
        
        if (getURL() == null) {
            title = getApplication().getResourceBundle().getString("Untitled");
        } else {
            File file = fileForURL(getURL());
            // Mac shows only the file name and relies on the document file client property for the
            // path. Other platforms show the absolute path.
            boolean notMac = (Application.getOSType() != Application.OSType.kMacOS);
            if (notMac) {
                title = file.getAbsolutePath();
            } else {
                title = file.getName();
            }

            if (isReadOnly()) {
                title += " "
                    + getApplication().getResourceBundle().getString("ReadOnly");
            }
            // Set only when there is a URL, so an untitled document keeps the previous value.
            getWindow().getRootPane().putClientProperty(MAC_WINDOW_DOCUMENT_FILE, file);
        }
        getWindow().setTitle(title);
    }

    /**
     * Sets a new URL for the document.
     * If the supplied file is null, the URL is set to null as well.
     * @param inFile new file for the document
     */
    public void setFile(File inFile) {
        if (inFile != null) {
            try {
                setURL(inFile.toURI().toURL());
                return;
            } catch (MalformedURLException e) {
                // A malformed URL is logged, and the document falls through to having no URL.
                Application.logThrowable(e);
            }
        }
        setURL(null);
    }
            
    /**
     * Return the document type
     * @return the document type
     */
    public FileType getFileType() {
        return mFileType;
    }
    
    /**
     * Set the document type
     * @param inFileType the document type
     */
    public void setFileType(FileType inFileType) {
        mFileType = inFileType;
    }

    /**
     * is the current document modified ?
     * @return the document's change state
     */
    public boolean isDocumentEdited() {
        // Any nonzero count, negative included, counts as edited. After a save the count is 0. An
        // edit makes it 1, and an undo brings it back to 0, so the document reads as clean. An
        // undo at 0 makes it -1, which reads as edited.
        return mChangeCount != 0;
    }

    /**
     * Updates the number of changes for the document if the status had
     * changed. Also updates the modified state of the document windows.
     * This method also enables and disables the SAVE menu item - this maps 
     * exactly to the isDocumentEdited method.
     * @param inType either kChangeCleared or kChangeDone, or kChangeUndone
     */
    public void updateChangeCount(int inType) {
        // An inType other than the three constants leaves the value unchanged, so the method
        // returns at the next check with no side effects.
        int newValue = mChangeCount;
        if (inType == kChangeCleared) {
            newValue = 0;
        } else if (inType == kChangeDone) {
            newValue++;
        } else if (inType == kChangeUndone) {
            newValue--;
        }
            
        // quit if no value was changed
        if (newValue == mChangeCount) return;
        
        int oldValue = mChangeCount;
        mChangeCount = newValue;
        if (mSaveAction != null) {
        	// Save stays disabled for a read-only file even when edited. Read-only status is
        	// rechecked here only when the count changes.
        	mSaveAction.setEnabled(mChangeCount != 0 && !isReadOnly());
        }
        
        boolean notMac = (Application.getOSType() != Application.OSType.kMacOS);
        
        for (JFrame w : windowControllers()) {
            // Both the Quaqua and Mac modified flags are set on every platform. The title mark is
            // used only off Mac.
            w.getRootPane().putClientProperty(QUAQUA_WINDOW_MODIFIED_OPTION, 
                    mChangeCount != 0);
            w.getRootPane().putClientProperty(MAC_WINDOW_MODIFIED_OPTION,
                    mChangeCount != 0);
            if (notMac) {
                if (mChangeCount != 0) {
                    // The check keeps repeated edits from stacking the mark. The literal " *"
                    // appended below is the same text as NON_MAC_MODIFIED_DOCUMENT_TITLE_MARK.
                    if (!w.getTitle().endsWith(NON_MAC_MODIFIED_DOCUMENT_TITLE_MARK)) {
                        w.setTitle(w.getTitle() + " *");
                    }
                } else {
                    if (w.getTitle().endsWith(NON_MAC_MODIFIED_DOCUMENT_TITLE_MARK)) {
                        // The mark is stripped by its length. For example, "C:\notes.txt *" loses
                        // its last two characters.
                        w.setTitle(w.getTitle().substring(0,
                                w.getTitle().length()
                                - NON_MAC_MODIFIED_DOCUMENT_TITLE_MARK.length()));
                    }
                }
            }
        }

        // Fired only on a real change, with the old and new counts boxed as Integer.
        firePropertyChange(kPropertyChangeCount, oldValue, newValue);
    }    

    /**
     * Discards all undoable edits and marks the document as unchanged
     */
    protected void clearDocumentChangedStatus() {
        if (getUndoManager() != null) {
            getUndoManager().discardAllEdits();
        }
        updateChangeCount(kChangeCleared);
    }
     
    /**
     * The document acts as an ObservableUndoManager.Listener and
     * dispatches undo manager's changes as document changes
     * @see ObservableUndoManager
     */
    public void editRedone(ObservableUndoManager inUndoManager,
            UndoableEdit inEdit)
   {
       // A redo counts as a new change and an undo as one taken back.
       updateChangeCount(kChangeDone);
   }
   
   /**
    * The document acts as an ObservableUndoManager.Listener and
    * dispatches undo manager's changes as document changes
    * @see ObservableUndoManager
    */
   public void editUndone(ObservableUndoManager inUndoManager,
           UndoableEdit inEdit)
   {
       updateChangeCount(kChangeUndone);
   }
   
  /**
    * The document acts as an ObservableUndoManager.Listener and
    * dispatches undo manager's changes as document changes
    * @see ObservableUndoManager
    */
   public void undoManagerCleared(ObservableUndoManager inUndoManager) {
       // don't do anything
   }
   
  /**
     * Close button was pressed. Ask for the confirmation to close if the
     * document is edited. Don't close if the close is not confirmed,
     * or the file cannot be saved
     */
    public void handleClose() {
        canCloseDocument(kDoClose);
    }

    /**
     * Save button was pressed
     */
    public void handleSave() {
        doSave();
    }

    /**
     * Saves the document to the current URL.
     * If the document does not have a writable url yet, calls doSaveAs instead
     * @return true if the document was saved
     */
    private boolean doSave() {
        // canWrite is false for a file that does not exist, so a document whose file was deleted
        // or moved goes through Save As.
        if (getURL() == null || !fileForURL(getURL()).canWrite()) {
            return doSaveAs();
        }
        try {
            saveToURLOfTypeForSaveOperation(
                    getURL(), getFileType(), SaveOperation.kSave);
            return true;
        } catch (Throwable t) {
            getApplication().displayErrorMessage(t);
            return false;
        }
    }

    /**
     * Custom save dialog factory method. Clients can override it to provide
     * their own file filters and other properties and controls for the
     * save dialog.
     * @return a JFileChooser that can be used to get the file name
     */
    public JFileChooser makeSaveFileDialog() {
        JFileChooser chooser = 
            getApplication().makeSaveFileDialog();

        // pre-select current name
        File f = fileForURL(getURL());
        
        // An untitled document gets a default name in the chooser's current directory.
        if (f == null) {
            f = new File(
                    chooser.getCurrentDirectory(),
                    getApplication().getResourceBundle().getString("Untitled"));        
        }
        chooser.setSelectedFile(f);
        
        return chooser;
    }
    
    /**
     * Runs a save dialog and returns the result as a JFileChooser instance.
     * @return a file chooser instance with the user's choice if it has
     *         been submitted. If canceled, returns null.
     */
    public JFileChooser runSaveDialog() {
        JFileChooser chooser = makeSaveFileDialog();

        // With a null parent the dialog is not attached to any document window.
        int returnVal = chooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            return chooser;
        }
        return null;
    }    

    /**
     * Asks for a new file and saves the document into it
     * @return true if the document was saved
     */
    private boolean doSaveAs() {
        JFileChooser chooser = runSaveDialog();
        // A cancelled dialog returns false without an error message.
        if (chooser != null) {                
            URL url;
            try {
                url = chooser.getSelectedFile().toURI().toURL();
                // The type comes from the chosen file, so Save As can change the document type.
                FileType fileType = getApplication().fileTypeForURL(url);
                saveToURLOfTypeForSaveOperation(
                        url, fileType,
                        SaveOperation.kSaveAs);
		        // Reached only after a successful save, which has already switched the document to
		        // the new URL.
		        Application.sharedInstance().noteNewRecentDocument(this);
                return true;
            } catch (Throwable t) {
               getApplication().displayErrorMessage(t);
            }
        }
        return false;
    }
    
    /**
     * Save As button was pressed
     */
    public void handleSaveAs() {
        doSaveAs();
    }

    /**
     * Saves document to URL with the specified type
     * @param inURL saved document file URL
     * @param inDocType saved document type
     * @param inSaveOperation the kind of save
     * @throws IOException
     */
    protected void saveToURLOfTypeForSaveOperation(URL inURL,
            FileType inDocType, SaveOperation inSaveOperation)
        throws IOException
    {
        // the real file name is used twice:
        // first, its directory holds the temporary file
        // second, it'll be the new name of the edited file
        File theFile = fileForURL(inURL);
        
         // create a temporary file and write new content to the temporary file
        File tmp = File.createTempFile(
                String.valueOf(System.currentTimeMillis()),
                ".tmp", theFile.getParentFile());
        
        // last, write to the file                     
        try {
            writeToURL(tmp.toURI().toURL(), inDocType);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }

        // move the written file into the old file name
        theFile = atomicRenameTo(tmp, theFile);
        
        // set this filename to the document
        setURL(theFile.toURI().toURL());
        // The URL now names whatever file atomicRenameTo returned, which is the temporary file if
        // the rename failed.
        setFileType(inDocType);
        // Saving discards the undo history as well as the change count, so edits made before a
        // save cannot be undone afterwards.
        clearDocumentChangedStatus();
    }

    /**
     * Returns a reference to a current printer object for this
     * document. There is only one PrinterJob per document
     * @return PrinterJob instance
     */
    protected PrinterJob getPrinterJob() {
        // One PrinterJob per document is created on first use, and print and page setup share it.
        if (mPrinterJob == null) {
            mPrinterJob = PrinterJob.getPrinterJob();
        }
        return mPrinterJob;
    }
    
    /**
     * Returns the current page format settings for this
     * document printing
     * @return a PageFormat instance with the current settings
     */
    protected PageFormat getPageFormat() {
        if (mPageFormat == null) {
            mPageFormat = getPrinterJob().defaultPage();
        }
        return mPageFormat;
    }
    
    /**
     * Print button was pressed.
     * Prints the document
     */
    public void handlePrint() {

        try {
                    // Returns quietly when the print dialog is cancelled.
                    if (!getPrinterJob().printDialog()) return;
                    getPrinterJob().print();
        } catch (Throwable t) {
            getApplication().displayErrorMessage(t);
        }        
    }
    
    /**
     * Page Setup button was pressed
     */
    public void handlePageSetup() {
        try {
            // pageDialog returns the passed format unchanged on cancel, so the stored format
            // survives a cancelled dialog.
            mPageFormat = getPrinterJob().pageDialog(getPageFormat());
        } catch (Throwable t) {
            getApplication().displayErrorMessage(t);
        }
    }

    /**
     * Quit button was pressed
     */
    public void handleQuit() {
        getApplication().handleQuit();
    }

    /**
     * Undo button was pressed. Default implementation does nothing.
     */
    public void handleUndo() {
    }
    
    /**
     * Protocol used by the {@link #canCloseDocument} method to inform the
     * client on the document's closing confirmation
     */
    public static interface ClosingHandle {
        public void documentShouldClose(Document inDocument, boolean inDoClose);
    }

    /**
     * Asks a user to confirm the closing of the document.
     * Controls the user interaction. At the time when this method is called
     * the document must be fully operational and must not take any
     * state transition after that to its successful closing.
     * @param inHandle the protocol handler. it's its responsibility to
     *                 do all cleanup and actual closing
     */
    public void canCloseDocument(final ClosingHandle inHandle) {

        // An unedited document goes to the handle at once with true. For an edited one the handle
        // runs later from the alert listener, so callers must not assume it has run when this
        // method returns.
        if (!isDocumentEdited()) {
            inHandle.documentShouldClose(this, true);
            return;
        }
        
        // getFile gives the URL's path part, not only the file name.
        String fn = getURL() == null ?
                getApplication().getResourceBundle().getString("Untitled")
                : getURL().getFile();
        // The resource string must hold at least three options separated by ';', since the
        // listener reads options[2]. The first entry is both the save choice and the default
        // button.
        final String[] options = getApplication().getResourceBundle()
            .getString("dialog_save_options").split(";");
        JOptionPane pane = new JOptionPane(
                Application.formatAlertMessage(
                        getApplication().getResourceBundle()
                        .getString("dialog_save_message", fn)),
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        null,
                        options,
                        options[0]);

          // Marks index 2 as the destructive choice for Quaqua. This must stay the same index as
          // the discard branch in the listener below.
          pane.putClientProperty(QUAQUA_OPTION_PANE_DESTRUCTIVE_OPTION, 2);
          getApplication().displayAlertSheet(
                  pane, getWindow(), new Application.AlertListener() {
              public void alertClosed(JOptionPane inPane, Component inParent) {
                  Object value = inPane.getValue();
                  // The option pane returns the chosen option object itself, so comparing by
                  // identity against the array entries is enough. The first option closes only if
                  // doSave reports success. The third option discards the changes. Anything else,
                  // including the second option or a dismissed dialog, keeps the document open.
                  if (value == options[0]) {
                      inHandle.documentShouldClose(Document.this, doSave());
                  } else if (value == options[2]) {
                      inHandle.documentShouldClose(Document.this, true );
                  } else {
                      inHandle.documentShouldClose(Document.this, false);
                  }
              }
          });
    }

    /**
     * Closes the document instance. Removes all document windows and
     * unregisters the document from the application.
     */
    public void close() {
        // Looping over the snapshot lets removeWindowController shrink the list during the loop.
        JFrame[] ws = windowControllers();
        for (int i = 0; i < ws.length; ++i) {
            removeWindowController(ws[i]);
        }
        // The application is told only after all windows are disposed.
        getApplication().removeDocument(this);
    }
    
    /**
     * Return the main window for this document
     * @return the main window
     */
    public JFrame getWindow() {
        return mWindow;
    }
    
    /**
     * Document-specific action class implements accelerator on the menu shortcut
     */
    public static abstract class DocumentActionWithKeystroke
            extends ActionWithKeystroke
    {
        
        public DocumentActionWithKeystroke(String text, int shortcut) {
            // The one-shortcut form uses the platform's menu shortcut key, which is Command on Mac
            // and Control elsewhere.
            this(text, shortcut,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
        
        public DocumentActionWithKeystroke(String text,
                int shortcut, int modifiers)
        {
            // A shortcut of 0 gives no accelerator.
            super(Application.sharedInstance()
                    .getResourceBundle().getString(text),
                null,
                (shortcut == 0
                    ? null : KeyStroke.getKeyStroke(shortcut, modifiers)),
                null);
            // Actions of this kind start disabled until a document enables them.
            setEnabled(false);
        }        
    };
}
