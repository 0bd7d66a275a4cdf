/*
 * Builds a fixed-width preferences window in which each added pane gets a toggle button on a top
 * toolbar and a card in a card-layout panel, so one pane is shown at a time. Selection goes
 * through selectPane(int, boolean), which asks the current pane whether it may be left unless
 * forced, runs the will/did select and unselect callbacks in order, and repacks so the window
 * height follows the shown pane. addPane and removePane keep mPanes, the toolbar, the button group
 * and the card panel in step. mSelected indexes mPanes, or is -1 when nothing is shown.
 */
package com.cyvevia.af;

import com.cyvevia.af.bb.BindingUtilities;
import com.cyvevia.awt.LAFUtilities;
import com.cyvevia.util.UserDefaults;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;

public class PreferenceFrame extends JFrame {
	
	private JToolBar mToolbar;
	private PPContainer mMainPanel;
	private List<PPRecord> mPanes;
	/**
	 * Index into mPanes of the shown pane; -1 before the first pane is added and after the only
	 * selected pane is removed.
	 */
	private int mSelected = -1;
	private ButtonGroup mButtonGroup = new ButtonGroup();
	private static final int kWidth = 600;
	private static final int kHeight = 200;
	/**
	 * Panes are held at exactly 600 pixels wide and between 20 and 2000 high; kHeight is only the
	 * initial height before the first pack.
	 */
	private static final Dimension kMinSize = new Dimension(kWidth, 20);
	private static final Dimension kMaxSize = new Dimension(kWidth, 2000);
	
	public PreferenceFrame() throws HeadlessException { init(); }
	public PreferenceFrame(GraphicsConfiguration gc) {
		super(gc);
		init();
	}
	
	public PreferenceFrame(String title) throws HeadlessException {
		super(title);
		init();
	}
	public PreferenceFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		init();
	}

	private JToolBar initToolbar() {
		JToolBar tb = new JToolBar(JToolBar.HORIZONTAL);
		tb.setFloatable(false);
		tb.setRollover(true);
		// Only the bottom edge is painted, as a one-pixel gray line between the toolbar and the
		// panes.
		tb.setBorder(new LineBorder(Color.gray, 1) {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		        Color oldColor = g.getColor();
		        g.setColor(lineColor);
		        g.drawLine(x, y+height-1, x+width, y+height-1);
		        g.setColor(oldColor);
			}
		});
		return tb;
	}
	
	private void init() {
		mPanes = new ArrayList<PPRecord>();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mToolbar = initToolbar(), BorderLayout.NORTH);
		mMainPanel = new PPContainer(kWidth);
		getContentPane().add(mMainPanel, BorderLayout.CENTER);
		setSize(kWidth, kHeight);
		setResizable(false);
		int w = getToolkit().getScreenSize().width;
		// Centres the window horizontally, 50 pixels from the top; a 1440-wide screen gives x =
		// (1440 - 600) / 2 = 420.
		setLocation((w-kWidth)/2, 50);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing only hides the window, so panes and their state remain for the next time
				// it is shown.
				setVisible(false);
			}
		});
	}
	
	private PPContainer getMainPanel() {
		return mMainPanel;
	}

	
	/**
	 * A title that is already present replaces the older pane and its button, so titles stay
	 * unique and can serve as card names.
	 */
	public void addPane(final PreferencePane inPane, final String inTitle, Icon inIcon) {
		final Action action = new AbstractAction(inTitle, inIcon) {
			public void actionPerformed(ActionEvent e) {
				// The button of the pane now shown is marked selected explicitly. It belongs to a
				// ButtonGroup, so the other buttons are cleared.
				selectPane(inTitle);
				if(mSelected >= 0)
					mPanes.get(mSelected).button.setSelected(true);
			}
		};
		final AbstractButton button = new JToggleButton(action);
		mButtonGroup.add(button);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.putClientProperty("Quaqua.Button.style", "toolBarTab");
		mToolbar.add(button);
		
		inPane.asJComponent().setMinimumSize(kMinSize);
		inPane.asJComponent().setMaximumSize(kMaxSize);
		PPRecord ppr = new PPRecord(button, inTitle, inPane);

		// Example: when the only pane, which is selected, is re-added, removePane(0) finds no
		// other pane and forces the selection to -1. The new record is then appended and selected
		// as index 0.
		int idx = indexOfRecord(ppr.name);
		if(idx >= 0)
			removePane(idx);
		getMainPanel().add(ppr);
		mPanes.add(ppr);
		// The first pane to arrive is shown at once, forced, because there is no previous pane to
		// ask.
		if(mSelected < 0)
			selectPane(0, true);
	}
	
	public void removePane(String inTitle) {
		int idx = indexOfRecord(inTitle);
		if(idx >= 0)
			removePane(idx);
	}
	
	/**
	 * When the selected pane is removed, the next one is chosen, or index 0 if it was last, or
	 * none if it was alone; the switch is forced, so shouldUnselect is not asked. Example with
	 * three panes and index 1 selected: removing 1 selects 2, then mSelected drops to 1 when the
	 * list shifts.
	 */
	public void removePane(int inIndex) {
		int newIndex = -1;
		if(inIndex == mSelected) {
			if(inIndex < mPanes.size()-1)
				newIndex = inIndex+1;
			else if(inIndex > 0)
				newIndex = 0;
			selectPane(newIndex, true);
		}
		PPRecord p = mPanes.get(inIndex);
		getMainPanel().remove(p);
		mToolbar.remove(p.button);
		mButtonGroup.remove(p.button);
		mPanes.remove(inIndex);
		// keep the selection pointing at the same pane after the list shifts
		if(mSelected > inIndex)
			mSelected--;
	}
	
	/**
	 * Exact, case-sensitive title match; the first match wins, and -1 is returned if there is
	 * none.
	 */
	private int indexOfRecord(String inTitle) {
		for(int i = 0; i < mPanes.size(); i++)
			if(inTitle.equals(mPanes.get(i).name))
				return i;
		return -1;
	}
	
	/**
	 * Not forced, so the current pane can refuse through shouldUnselect, and then nothing changes.
	 */
	public void selectPane(String inTitle) {
		int idx = indexOfRecord(inTitle);
		if(idx >= 0)
			selectPane(idx, false);
	}
	
	/**
	 * Reselecting the shown index does nothing, and an index of -1 hides the current pane without
	 * showing another.
	 */
	private void selectPane(int inIndex, boolean inForce) {
		if(mSelected == inIndex)
			return;
		
		PPRecord oldRecord = (mSelected >= 0) ? mPanes.get(mSelected) : null;

		if(oldRecord != null) {
			if(inForce == false) {
				int unselectResult = oldRecord.pane.shouldUnselect();
				// kUnselectCancel, kUnselectLater and any other value all keep the current pane;
				// only kUnselectNow lets the switch go on.
				if(unselectResult != PreferencePane.kUnselectNow)
					return;
			}
			// Callback order is old willUnselect, new willSelect, mSelected updated, then old
			// didUnselect and new didSelect, so the did callbacks see the frame already switched.
			oldRecord.pane.willUnselect();
			oldRecord.pane.asJComponent().setVisible(false);
		}

		PPRecord newRecord = (inIndex >= 0) ? mPanes.get(inIndex) : null;
		
		if(newRecord != null) {
			newRecord.pane.willSelect();
			getMainPanel().showComponent(newRecord);
			newRecord.button.setSelected(true);
			// The window title follows the button text, which is the title given to addPane.
			setTitle(newRecord.button.getText());
		}
		mSelected = inIndex;
		
		if(oldRecord != null)
			oldRecord.pane.didUnselect();
		if(newRecord != null)
			newRecord.pane.didSelect();
		
		// Repacking resizes the frame to the new pane through PPContainer and MyCardLayout.
		pack();
	}
	
	/**
	 * Holds the card panel, tied by SpringLayout to the container's west, east and north edges,
	 * and reports a preferred size taken from the laid-out cards at the fixed width.
	 */
	private static class PPContainer extends JPanel {
		private int mTheWidth;
		private JComponent mCards;
		
		public PPContainer(int inTheWidth) {
			super(new SpringLayout());
			mTheWidth = inTheWidth;
			
			mCards = new JPanel(new MyCardLayout());

			((SpringLayout)getLayout()).putConstraint("West", this, inTheWidth, "East", this);

			add(mCards);
			
			((SpringLayout)getLayout()).putConstraint("West", this, 0, "West", mCards);
			((SpringLayout)getLayout()).putConstraint("East", this, 0, "East", mCards);
			((SpringLayout)getLayout()).putConstraint("North", this, 0, "North", mCards);
		}
		
		@Override
		public Dimension getPreferredSize() {
			// When the spring-derived width differs from the fixed width, the panel is laid out at
			// that width with a height of 500 and the cards panel's resulting size is returned
			// instead.
			Dimension preferred = super.getPreferredSize();
			if(preferred.width != mTheWidth) {
				setSize(mTheWidth, 500);
				validate();
				preferred = mCards.getSize();
			}
			return preferred;
		}

		public void showComponent(PPRecord inRecord) {
			((CardLayout)mCards.getLayout()).show(mCards, inRecord.name);
		}

		public void add(PPRecord inRecord) {
			mCards.add(inRecord.pane.asJComponent(), inRecord.name);
		}
		public void remove(PPRecord inRecord) {
			mCards.remove(inRecord.pane.asJComponent());
		}
	}
	
	/**
	 * The stock CardLayout sizes to the largest card; this one uses only the first visible card,
	 * so the frame follows the shown pane. With no visible card, the size is the insets plus twice
	 * the gaps.
	 */
	private static class MyCardLayout extends CardLayout {
			@Override
			public Dimension preferredLayoutSize(Container parent) {
				synchronized (parent.getTreeLock()) {
					Insets insets = parent.getInsets();
					int ncomponents = parent.getComponentCount();
					int w = 0;
					int h = 0;

					for(int i = 0; i < ncomponents; i++) {
						Component comp = parent.getComponent(i);
						if(comp.isVisible()) {
							Dimension d = comp.getPreferredSize();
							w = d.width;
							h = d.height;
							break; // we need only the size of the first visible component
						}
					}
					return new Dimension(insets.left + insets.right + w + getHgap()*2,
							insets.top + insets.bottom + h + getVgap()*2);
				}
			}
		}

	/**
	 * A default pane with no-op callbacks that always agrees to be unselected and serves as its
	 * own component.
	 */
	public static class PreferencePaneAdaptor extends JPanel implements PreferencePane {
		
		public UserDefaults getPreferences() {
			return Application.sharedInstance().getPreferences();
		}

		public void didSelect() { }
		public void didUnselect() { }
		public int shouldUnselect() { return kUnselectNow; }
		public void willSelect() { }
		public void willUnselect() { }
		public JComponent asJComponent() { return this; }
		
		/**
		 * Two-way binding: the field's text and the named preference key update each other.
		 */
		public static void bind(JTextField inTextField, String inPropertyName) {
			Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, 
					Application.sharedInstance().getPreferences(), UserDefaults.createProperty(inPropertyName), 
					inTextField, BeanProperty.create("text")).bind();
		}
		public static void bind(JFormattedTextField inTextField, String inPropertyName) {
			Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, 
					Application.sharedInstance().getPreferences(), UserDefaults.createProperty(inPropertyName), 
					inTextField, BeanProperty.create("text")).bind();
		}
		public static void bind(JCheckBox inCheckBox, String inPropertyName) {
			Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, 
					Application.sharedInstance().getPreferences(), UserDefaults.createProperty(inPropertyName), 
					inCheckBox, BeanProperty.create("selected")).bind();
		}

		/**
		 * The combo box lists the installed looks and feels through a read-only binding, and its
		 * selection is bound both ways to the swing.defaultlaf preference through a converter.
		 */
		public static void bindToLookAndFeel(final JComboBox inComboBox) {
			BindingGroup bindingGroup = new BindingGroup();
			bindingGroup.addBinding(
					BindingUtilities.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ, 
							Arrays.asList(LAFUtilities.getInstalledLookAndFeels()),
							inComboBox));
			Binding binding;
			bindingGroup.addBinding(
				binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE,
				Application.sharedInstance().getPreferences(), UserDefaults.createProperty("swing.defaultlaf"), 
				inComboBox, BeanProperty.create("selectedItem")));
			binding.setConverter(new Converter<String, LAFUtilities.LookAndFeelInfo>() {
				@Override
				public LAFUtilities.LookAndFeelInfo convertForward(String value) {
					LAFUtilities.LookAndFeelInfo laf = LAFUtilities.getLookAndFeelForClassName(value);
					// A class name in the preferences that matches no installed look and feel
					// falls back to the system one.
					if(laf == null) laf = LAFUtilities.getLookAndFeelForClassName(UIManager.getSystemLookAndFeelClassName());
					return laf;
				}
				@Override
				public String convertReverse(LAFUtilities.LookAndFeelInfo value) {
					return value.getClassName();
				}
			});
			// Choosing an entry applies that look and feel at once; failures are logged rather
			// than shown.
			inComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						LAFUtilities.LookAndFeelInfo lafi = (LAFUtilities.LookAndFeelInfo)inComboBox.getSelectedItem();
						if(lafi != null)
							lafi.set();
					} catch (Exception e) {
						Application.logThrowable(e);
					}
				}
			});
			// Both bindings take effect only here, after the converter and listener are in place.
			bindingGroup.bind();
		}
	}
	
	/**
	 * Ties a pane to its toolbar button and title; the title is also the pane's card name.
	 */
	private static class PPRecord {
		public String name;
		public PreferencePane pane;
		public AbstractButton button;
		public PPRecord(AbstractButton inButton, String inName, PreferencePane inPane) {
			button = inButton;
			name = inName;
			pane = inPane;
		}
	}
	
	public static interface PreferencePane {
		/**
		 * Possible answers from shouldUnselect; the frame checks only for kUnselectNow and treats
		 * any other value as staying on the current pane.
		 */
		public static final int kUnselectNow = 0;
		public static final int kUnselectCancel = 1;
		public static final int kUnselectLater = 2;

		public void didSelect();
		public void willSelect();
		
		public void didUnselect();
		public void willUnselect();

		public int shouldUnselect();
		
		public JComponent asJComponent();
	}
}
