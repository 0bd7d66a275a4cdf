/*
 * Shows an undecorated window centred on the screen with an optional image, progress bar and
 * message. The setters hand their updates to the event dispatch thread through invokeLater.
 */
package com.cyvevia.af;

import com.cyvevia.awt.GridBagHelper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SplashScreen extends JWindow {

	private JLabel mMessage = null;
	private JProgressBar mProgress = null;

	public SplashScreen(ImageIcon inImage,
			int inMimimumValue, int inMaximumValue,
			String inMessage) {

		GridBagHelper helper = new GridBagHelper(getContentPane());
		helper.insets = new Insets(5, 5, 10, 5);
		helper.weightx = 1.0;
		helper.gridwidth = GridBagConstraints.REMAINDER;
		helper.anchor = GridBagConstraints.CENTER;
		helper.fill = GridBagConstraints.BOTH;

		if (inImage != null)
			helper.addToContainer(getContentPane(), new JLabel(inImage));

		// The bar is created only when minimum <= maximum and is indeterminate when they are
		// equal: (0, 100) gives a normal bar, (0, 0) an indeterminate one, and (1, 0) none.
		if (inMimimumValue <= inMaximumValue) {
			helper.addToContainer(getContentPane(), mProgress = new JProgressBar(inMimimumValue, inMaximumValue));
			mProgress.setIndeterminate(inMimimumValue == inMaximumValue);
		}

		if (inMessage != null) {
			helper.addToContainer(getContentPane(), mMessage = new JLabel(inMessage));
			mMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
			mMessage.setHorizontalAlignment(SwingConstants.CENTER);
		}

		// Packing first fixes the window size, and the centring below offsets the centre point by
		// half of it.
		pack();

		Point cp = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getCenterPoint();
		setLocation((int) cp.getX() - getWidth() / 2,
				(int) cp.getY() - getHeight() / 2);
	}

	public int getValue() {
		return mProgress.getValue();
	}

	public String getMessage() {
		return mMessage.getText();
	}

	/**
	 * Ignored when the constructor made no progress bar; the update runs later on the event
	 * dispatch thread, so it may not be visible yet when this returns.
	 */
	public void setValue(final int inValue) {
		if (mProgress == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mProgress.setValue(inValue);
			}
		});
	}

	public void setMessage(final String inMessage) {
		if (mMessage == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mMessage.setText(inMessage);
			}
		});
	}

}
