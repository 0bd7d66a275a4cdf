/*
 * Stacks Monitor panels vertically, each with a message, a progress bar and a stop button that
 * calls a listener supplied by the caller. newMonitor builds and adds a panel. Monitor setters
 * pass their changes through execute, so they run on the event dispatch thread, either at once or
 * queued. removeFromViewer ends in remove(int), which detaches the stop button's listeners and
 * then relays out. InterruptThreadStopAction is a ready-made stop listener that interrupts one
 * thread.
 */
package com.cyvevia.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A vertical list of activity monitors, each with a message, a progress bar and a stop button.
 *
 */
public class ActivityList extends Box 
{
    
    /**
     * Icon given to each Monitor's stop button; it is read when a Monitor is constructed.
     */
    Icon mStopIcon = null;

    /** Creates a new instance */
    public ActivityList(Icon inStopIcon)
    {
        super(BoxLayout.Y_AXIS);
        mStopIcon = inStopIcon;
    }
    
    /**
     * Container.remove(Component) finds the index and calls this method, so removeFromViewer also
     * detaches the stop listeners here before the panel leaves the list.
     */
    @Override public void remove(int i)
    {
        Component c = getComponent(i);
        if(c instanceof Monitor)
        {
            JButton b = ((Monitor)c).mStopButton;
            ActionListener[] als = b.getActionListeners();
            for(int j = 0; j < als.length; j++)
            {
                b.removeActionListener(als[j]);
            }
        }
        
        super.remove(i);
        invalidate();
        getRootPane().revalidate();
        repaint();
    }
    
    /**
     * The list must already sit inside a root pane, since getRootPane() is dereferenced to relay
     * out.
     */
    public Monitor newMonitor(String inMessage, int inMinimum, int inMaximum, boolean inCanBeStopped, ActionListener inActionListener)
    {
        Monitor m = new Monitor(inMessage, inMinimum, inMaximum, inCanBeStopped, inActionListener);
        add(m);
        getRootPane().revalidate();
        return m;
    }
    
    public Monitor newMonitor(String inMessage, boolean inCanBeStopped, ActionListener inActionListener)
    {
        // Passing 0 for both bounds makes the progress bar indeterminate, because the constructor
        // treats minimum >= maximum that way.
        return newMonitor(inMessage, 0, 0, inCanBeStopped, inActionListener);
    }

    public static class InterruptThreadStopAction implements ActionListener
    {
        Thread mThread;
        
        public InterruptThreadStopAction(Thread inThread)
        {
            mThread = inThread;
        }
        
        /**
         * Anything thrown by interrupt, such as a SecurityException, is printed rather than passed
         * on to the button's event handling.
         */
        @Override public void actionPerformed(ActionEvent ae)
        {
            try
            {
		mThread.interrupt();
            }
            catch(Throwable t)
            {
            	t.printStackTrace();
            }
        }
    }
    
    public class Monitor extends JPanel
    {
        
        JLabel          mMessage        = null;
        JProgressBar    mProgress       = null;
        JButton         mStopButton     = null;
        ActionListener  mStopListener   = null;
        
        protected Monitor(String inMessage, int inMinimum, int inMaximum, boolean inCanBeStopped, ActionListener inListener)
        {
            // Column 0 holds the message in row 0 and the progress bar in row 1, both stretching
            // horizontally. Column 1 holds the stop button, which spans both rows.
            GridBagHelper c = new GridBagHelper(this);
            c.insets = new Insets(2, 5, 2, 5);
            
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.addToContainer(this, mMessage = new JLabel(inMessage));
            mMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
            
            c.gridy = 1;
            c.addToContainer(this, mProgress = new JProgressBar(inMinimum, inMaximum));
            mProgress.setIndeterminate(inMinimum >= inMaximum);
            
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 0.0;
            c.gridx = 1;
            c.gridy = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.gridheight = 2;
            c.addToContainer(this, this.mStopButton = new JButton());
            this.mStopButton.setIcon(mStopIcon);
            this.mStopButton.setEnabled(inCanBeStopped);
            this.mStopButton.addActionListener(this.mStopListener = inListener);
            this.mStopButton.setContentAreaFilled(true);
            this.mStopButton.setBorderPainted(true);
            this.mStopButton.setText(null);
            this.mStopButton.setMargin(new Insets(2, 2, 2, 2));
            Dimension d = new Dimension(36, 36);
            this.mStopButton.setMinimumSize(d);
            this.mStopButton.setPreferredSize(d);
            
            // Preferred and maximum height are pinned to the minimum height so the vertical box
            // does not stretch monitors; the width stays free.
            d = getMinimumSize();
            setPreferredSize(new Dimension(getPreferredSize().width, d.height));
            setMaximumSize(new Dimension(getMaximumSize().width, d.height));
        }
        
        public int getMinimum()
        {
            return mProgress.getMinimum();
        }
        
        public int getMaximum()
        {
            return mProgress.getMaximum();
        }
        
        public int getValue()
        {
            return mProgress.getValue();
        }
        
        public String getMessage()
        {
            return mMessage.getText();
        }
        
        public boolean isIndeterminate()
        {
            return mProgress.isIndeterminate();
        }
        
        /**
         * A monitor counts as stoppable exactly when its stop button is enabled.
         */
        public boolean getCanBeStopped()
        {
            return mStopButton.isEnabled();
        }
        
        /**
         * The setters can be called from any thread; the argument is copied into a final local so
         * the Runnable can capture it.
         */
        public void setMinimum(int inValue)
        {
            final int fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mProgress.setMinimum(fValue);
                }
            });
        }
        
        public void setMaximum(int inValue)
        {
            final int fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mProgress.setMaximum(fValue);
                }
            });
        }
        
        public void setValue(int inValue)
        {
            final int fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mProgress.setValue(fValue);
                }
            });
        }
        
        public void setMessage(String inValue)
        {
            final String fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mMessage.setText(fValue);
                }
            });
        }
        
        public void setIndeterminate(boolean inValue)
        {
            final boolean fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mProgress.setIndeterminate(fValue);
                }
            });
        }
        
        /**
         * Unlike the other setters, this one runs on the caller's thread and is guarded by the
         * button's lock. Passing the current listener does nothing, and a null listener is ignored
         * by the button's add and remove calls.
         */
        public void setStopActionListener(ActionListener inListener)
        {
            if(inListener == mStopListener) return;
            
            synchronized(mStopButton)
            {
                ActionListener oldValue = mStopListener;
                mStopListener = inListener;
                mStopButton.removeActionListener(oldValue);
                mStopButton.addActionListener(mStopListener);
            }
        }
        
        public void setCanBeStopped(boolean inValue)
        {
            final boolean fValue = inValue;
            execute(new Runnable() {
                public void run()
                {
                    mStopButton.setEnabled(fValue);
                }
            });
        }
        
        /**
         * On the event dispatch thread the change happens before returning; from other threads it
         * is queued, in call order.
         */
        private void execute(Runnable r)
        {
            if(SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeLater(r);
        }
        
        public void removeFromViewer()
        {
            final Monitor fMonitor = this;
            execute(new Runnable() {
                public void run()
                {
                    ActivityList.this.remove(fMonitor);
                }
            });
        }
    }
    
}
