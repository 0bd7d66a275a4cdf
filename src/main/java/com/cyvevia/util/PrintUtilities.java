package com.cyvevia.util;

import com.cyvevia.af.Application;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Screen dumps of windows.
 */
public class PrintUtilities {

	private static final String kScreenDumpAction = "screenDump";

	/**
	 * Binds F12 in the window to an action that paints the window into an image and writes it as
	 * a PNG file in the temporary folder; the log names the file.
	 */
	public static void installScreenDumpAction(final JFrame inWindow) {
		JRootPane root = inWindow.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), kScreenDumpAction);
		root.getActionMap().put(kScreenDumpAction, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				BufferedImage image = new BufferedImage(Math.max(1, inWindow.getWidth()),
					Math.max(1, inWindow.getHeight()), BufferedImage.TYPE_INT_RGB);
				inWindow.paint(image.getGraphics());
				try {
					File file = File.createTempFile("screen", ".png");
					ImageIO.write(image, "png", file);
					Application.getLogger().info("Screen dump written to " + file);
				} catch (IOException ex) {
					Application.logThrowable(ex);
				}
			}
		});
	}
}
