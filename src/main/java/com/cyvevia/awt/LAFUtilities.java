/*
 * Registers optional extra look-and-feels with Swing's UIManager and wraps every installed
 * look-and-feel in a LookAndFeelInfo that can apply itself to all open frames. install runs the
 * Quaqua step, which acts only when the mrj.version property exists, and then the Substance step.
 * Each step loads its class by name and swallows any failure, so a missing library just leaves
 * that entry unregistered. getInstalledLookAndFeels turns UIManager's list into LookAndFeelInfo
 * objects and expands Substance into one entry per theme. getDefaultLookAndFeelClassName reads the
 * static sQuaquaInstalled flag, so it prefers Quaqua only after installQuaquaLookAndFeel has
 * succeeded.
 */
package com.cyvevia.awt;

import com.cyvevia.af.Application;
import com.cyvevia.awt.table.TableSorter;
import com.cyvevia.util.Misc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.TableModel;

public class LAFUtilities
{
    ///////////////////// constants

    public static final String kSubstanceLookAndFeelClassName =
        "org.jvnet.substance.SubstanceLookAndFeel";
    public static final String kQuaquaLookAndFeelClassName =
        "ch.randelshofer.quaqua.QuaquaLookAndFeel";

    ///////////////////// fields
    
    private static boolean sQuaquaInstalled = false;

    ///////////////////// installation

    public static void install () {
        // UIManager.installLookAndFeel appends to its list, so Quaqua, when present, is listed
        // before Substance.
        installQuaquaLookAndFeel ();
        installSubstanceLookAndFeel ();
    }

    public static void installSubstanceLookAndFeel () {
            try {
                // Loading by name keeps the library optional; a missing class or any other
                // Throwable lands in the empty catch and nothing is registered.
                Class<?> lafClass =
                        Class.forName (kSubstanceLookAndFeelClassName);
                // The instance is created only to read its display name for the UIManager entry.
                String name =
                        ((LookAndFeel) lafClass.newInstance ()).getName ();
                UIManager.installLookAndFeel (name,
                        kSubstanceLookAndFeelClassName);
            }
            catch (Throwable t) {
            }
    }

    /**
     * Treats the mere presence of the mrj.version system property as Mac OS X; a security
     * exception while reading it counts as not Mac.
     */
    private static boolean isMacOSX () {
        try {
            if (System.getProperty ("mrj.version") == null)
                return false;
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public static void installQuaquaLookAndFeel () {
        if (!isMacOSX ())
            return;

        try {
            Class<?> lafClass = Class
                    .forName (kQuaquaLookAndFeelClassName);
            // The package resource resolves inside the jar, e.g.
            // "file:/x/lib/quaqua.jar!/ch/randelshofer/quaqua"; cutting the fixed suffix leaves
            // "file:/x/lib/", and stripping "file:" gives "/x/lib/". If the jar has another name
            // the cut lands elsewhere.
            String libDir = lafClass.getResource ("/ch/randelshofer/quaqua")
                    .getPath ();
            libDir = libDir.substring (0,
                    libDir.length ()
                            - "quaqua.jar!/ch/randelshofer/quaqua"
                                    .length ());
            if (libDir.startsWith ("file:"))
                libDir = libDir.substring (("file:").length ());
            // The jar's directory goes on the native library path before the look-and-feel is
            // instantiated, so its native code can be found there.
            addLibraryDir (libDir);

            String name = ((LookAndFeel) lafClass.newInstance ()).getName ();

            UIManager.installLookAndFeel (name,
                    kQuaquaLookAndFeelClassName);

            // Reached only if every step above succeeded; any failure leaves the flag false and
            // getDefaultLookAndFeelClassName falls back to the system look-and-feel.
            sQuaquaInstalled = true;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Appends a directory to the native library search path by rewriting ClassLoader's private
     * static usr_paths array through reflection.
     */
    private static void addLibraryDir (String path) throws IOException {
        try {
            Field field = ClassLoader.class.getDeclaredField ("usr_paths");
            field.setAccessible (true);
            String[] paths = (String[]) field.get (null);
            // A path already in the array is left alone, so repeated installs do not grow the
            // array.
            for (String p : paths) {
                if (path.equals (p)) {
                    return;
                }
            }
            // The array is replaced with a copy one element longer rather than changed in place;
            // its length is fixed.
            String[] tmp = new String[paths.length + 1];
            System.arraycopy (paths, 0, tmp, 0, paths.length);
            tmp[paths.length] = path;
            field.set (null, tmp);
        }
        catch (IllegalAccessException e) {
            throw Misc.makeIOException (
                    "Failed to get permissions to set library path", e);
        }
        catch (NoSuchFieldException e) {
            throw Misc.makeIOException (
                    "Failed to get field handle to set library path", e);
        }

    }

    /**
     * Adds a directory to the system class loader's search path by calling URLClassLoader's
     * protected addURL reflectively. This works only if the system loader is a URLClassLoader;
     * otherwise the cast fails and, like every other error here, is rethrown as an IOException.
     */
    private static void addClassPathDir (String path) throws IOException {
        try {
            // Get the System Classloader
            URLClassLoader sysloader =
                (URLClassLoader)ClassLoader.getSystemClassLoader ();

            // Get the URLClassLoader class
            Class<?> sysclass = URLClassLoader.class;

            // Get the protected mathod invoker
            Method method = sysclass.getDeclaredMethod ("addURL",
                    URL.class);
            method.setAccessible (true);

            method.invoke (
                    sysloader,
                    new Object[] { new File (path).toURI ().toURL () });

        }
        catch (Throwable t) {
            throw Misc.makeIOException (
                    "Error, could not add URL to system classloader", t);
        }
    }

    ///////////////////// look and feel info

    public static LookAndFeelInfo[] getInstalledLookAndFeels () {
        // Each UIManager entry yields one wrapper, except Substance, which yields one entry per
        // theme, or none if the theme lookup failed.
        UIManager.LookAndFeelInfo[] lafs = UIManager
                .getInstalledLookAndFeels ();

        List<LookAndFeelInfo> objs = new ArrayList<LookAndFeelInfo> ();
        for (UIManager.LookAndFeelInfo laf : lafs) {
            if (laf.getClassName ().equals (kSubstanceLookAndFeelClassName))
                objs.addAll (getSubstanceLookAndFeels (laf.getName ()));
            else if (laf.getClassName ().equals (kQuaquaLookAndFeelClassName))
                objs.add (new QuaQuaLookAndFeelInfo (laf
                        .getName (), laf.getClassName ()));
            else
                objs.add (new LAFUtilities.LookAndFeelInfo (laf));
        }

        return objs.toArray (new LAFUtilities.LookAndFeelInfo[objs.size ()]);
    }

    /**
     * Returns null when nothing matches. Substance entries carry "lafClass;themeClass" as their
     * class name, so the bare Substance class name matches none of them.
     */
    public static LookAndFeelInfo getLookAndFeelForClassName (
            String inClassName) {
        for (LookAndFeelInfo laf : getInstalledLookAndFeels ())
        {
            if (laf.getClassName ().equals (inClassName)) return laf;
        }

        return null;
    }

    /**
     * Every Substance call goes through reflection, so this compiles without the library. Errors
     * are logged, and the entries built before the failure are still returned.
     */
    private static Collection<LookAndFeelInfo>
            getSubstanceLookAndFeels (String inLAFName) {
        Collection<LookAndFeelInfo> res = new ArrayList<LookAndFeelInfo> ();
        try {
            Class<?> themeInfoClass = Class
                    .forName ("org.jvnet.substance.theme.ThemeInfo");
            Method getThemeDisplayName = themeInfoClass
                    .getMethod ("getThemeDisplayName");
            Method getThemeClassName = themeInfoClass
                    .getMethod ("getThemeClassName");

            // getAllThemes is invoked as a static method; only the map's values are used, each a
            // ThemeInfo read through the two looked-up getters.
            Map<?, ?> m = (Map<?, ?>) Class
                    .forName (kSubstanceLookAndFeelClassName)
                    .getMethod ("getAllThemes")
                    .invoke (null);

            for (Object o : m.values ()) {
                res.add (new SubstanceLookAndFeelInfo (inLAFName,
                        (String) getThemeDisplayName.invoke (o),
                        (String) getThemeClassName.invoke (o)));
            }
        }
        catch (Throwable t) {
            Application.logThrowable (t);
        }

        return res;
    }

    public static String getDefaultLookAndFeelClassName () {
        // Both tests are needed: sQuaquaInstalled is true only when installQuaquaLookAndFeel ran
        // to the end on a Mac.
        return (isMacOSX () && sQuaquaInstalled) ?
                kQuaquaLookAndFeelClassName :
                    UIManager.getSystemLookAndFeelClassName ();
    }

    /**
     * Base wrapper that switches look-and-feel across every frame and tells TableSorter models on
     * tables before and after the switch. Subclasses override set to add theme or icon handling.
     */
    public static class LookAndFeelInfo
        extends UIManager.LookAndFeelInfo
    {
        private LookAndFeelInfo (UIManager.LookAndFeelInfo inLafi) {
            this (inLafi.getName (), inLafi.getClassName ());
        }

        protected LookAndFeelInfo (String inName, String inClassName) {
            super (inName, inClassName);
        }

        protected Component[] childrenComponent (Component c) {
            // A JMenu's items sit in its popup, not among its own children, so getMenuComponents
            // is used to reach them; non-containers end the walk with null.
            if (c instanceof JMenu) { return ((JMenu) c).getMenuComponents (); }
            if (c instanceof Container) { return ((Container) c)
                    .getComponents (); }
            return null;
        }

        /**
         * Only tables whose model is a TableSorter are notified; every other component passes
         * through unchanged.
         */
        protected void willUpdateLookAndFeel (JComponent c) {
            if (c instanceof JTable) {
                TableModel tableModel = ((JTable) c).getModel ();
                if (tableModel instanceof TableSorter) {
                    ((TableSorter) tableModel).willUpdateUI ();
                }
            }
        }

        protected void didUpdateLookAndFeel (JComponent c) {
            if (c instanceof JTable) {
                TableModel tableModel = ((JTable) c).getModel ();
                if (tableModel instanceof TableSorter) {
                    ((TableSorter) tableModel).didUpdateUI ();
                }
            }
        }

        /**
         * Visits c and then its whole subtree depth-first, using childrenComponent so menu items
         * are included.
         */
        protected void willUpdateLookAndFeel0 (Component c) {
            if (c instanceof JComponent) {
                willUpdateLookAndFeel ((JComponent) c);
            }

            Component[] children = childrenComponent (c);
            if (children != null) {
                for (Component child : children)
                    willUpdateLookAndFeel0 (child);
            }
        }

        protected void didUpdateLookAndFeel0 (Component c) {
            if (c instanceof JComponent) {
                didUpdateLookAndFeel ((JComponent) c);
            }

            Component[] children = childrenComponent (c);
            if (children != null) {
                for (Component child : children)
                    didUpdateLookAndFeel0 (child);
            }
        }

        /**
         * The steps must run in this order: sorter models get willUpdateUI before any UI is
         * replaced, every frame's tree is updated to the new look-and-feel, and only then do they
         * get didUpdateUI. If setLookAndFeel throws, the did-notifications are never sent.
         */
        protected void setLAF (String inClassName)
                throws ClassNotFoundException, InstantiationException,
                IllegalAccessException, UnsupportedLookAndFeelException {
            for (Frame f : Frame.getFrames ())
                willUpdateLookAndFeel0 (f);

            UIManager.setLookAndFeel (inClassName);
            for (Frame f : Frame.getFrames ())
                SwingUtilities.updateComponentTreeUI (f);

            for (Frame f : Frame.getFrames ())
                didUpdateLookAndFeel0 (f);

        }

        public void set () throws ClassNotFoundException,
                InstantiationException, IllegalAccessException,
                UnsupportedLookAndFeelException {
            setLAF (getClassName ());
        }

        public String toString () {
            return getName ();
        }

        /**
         * Equality compares only class names, so two entries with different display names but the
         * same class are equal.
         */
        public boolean equals (Object o) {
            if (o == null)
                return false;

            if (o == this)
                return true;

            if (!(o instanceof LookAndFeelInfo))
                return false;

            LookAndFeelInfo that = (LookAndFeelInfo)o;

            return that.getClassName ().equals (getClassName ());
        }
    }

    static class QuaQuaLookAndFeelInfo
            extends LookAndFeelInfo {
        public QuaQuaLookAndFeelInfo (String inName, String inClassName) {
            super (inName, inClassName);
        }

        public void set () throws ClassNotFoundException,
                InstantiationException, IllegalAccessException,
                UnsupportedLookAndFeelException {
            super.set ();

            // substitute program logo in place of Duke coffee cup
            ImageIcon appIcon = Application.sharedInstance
                    ().applicationIconImage ();
            // Without an application icon the option-pane icons keep the look-and-feel's defaults.
            if (appIcon != null) {
                // Scaled to 64x64 and put under all four option-pane message-icon keys so every
                // dialog type shows it.
                appIcon = new ImageIcon (appIcon
                        .getImage ()
                        .getScaledInstance (64, 64, Image.SCALE_SMOOTH));
                UIManager.put ("OptionPane.errorIcon", appIcon);
                UIManager.put ("OptionPane.informationIcon", appIcon);
                UIManager.put ("OptionPane.questionIcon", appIcon);
                UIManager.put ("OptionPane.warningIcon", appIcon);
            }
        }
    }

    static class SubstanceLookAndFeelInfo
            extends LookAndFeelInfo {

        public SubstanceLookAndFeelInfo (String inLAFName,
                String inThemeDisplayName, String inThemeClassName) {
            // Packs two values into the base fields: name "Substance/ThemeName" and class name
            // "lafClass;themeClass". set splits the class name back apart on ";".
            super (inLAFName + "/" + inThemeDisplayName,
                    kSubstanceLookAndFeelClassName + ";" +
                            inThemeClassName);
        }

        public void set () throws ClassNotFoundException,
                InstantiationException, IllegalAccessException,
                UnsupportedLookAndFeelException {
            String[] className = getClassName ().split (";");
            try {
                // setCurrentTheme is called as a static method with the theme class name before
                // the look-and-feel is applied; if it fails, the error is only logged and the
                // look-and-feel is still set.
                Class
                        .forName (kSubstanceLookAndFeelClassName)
                        .getMethod ("setCurrentTheme", new Class<?>[] { String.class })
                        .invoke (null, new Object[] { className[1] });
            }
            catch (Throwable t) {
                Application.logThrowable (t);
            }
            // Only the part before ";" is a real look-and-feel class name that UIManager can load.
            setLAF (className[0]);
        }
    }

}
