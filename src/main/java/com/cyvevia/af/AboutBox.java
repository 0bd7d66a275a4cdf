package com.cyvevia.af;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class AboutBox extends JFrame
{
	public AboutBox()
	{
		super("");
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent inE)
			{
				// Hiding instead of disposing keeps the frame and its contents, so it can be shown
				// again.
				setVisible(false);
			}
		});
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent inEvent)
			{
				setVisible(false);
			}
		});

		getContentPane().setLayout(new BorderLayout(15, 15));

		Application app = Application.sharedInstance();
		Icon icon = app.applicationIconImage();
		String version = app.getImplementationVersion();
		String versDate = app.getPreferences().get("Built-Date");
		// Falls back to the current year when there is no build date or when the date fails to
		// parse.
		int buildYear = Calendar.getInstance().get(Calendar.YEAR);
		if (versDate != null)
		{
			version += " (" + versDate + ")";
			// A parse failure is swallowed, so buildYear stays at the current year, but the raw
			// date string is still appended to the version.
			try { buildYear = yearForDate(
				new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(versDate)); }
			catch (Throwable t) { }
		}
		int firstYear = app.getApplicationCreationYear();
		// When the creation year is before the build year the label shows a range such as
		// "first-build". Otherwise it shows the build year alone.
		String years = firstYear < buildYear
			? (firstYear + "-" + buildYear) : ("" + buildYear);

		// The UIManager stylesheet goes just after the opening html tag, and the "about_format"
		// resource gets its five arguments in this order.
		JLabel label =
			new JLabel("<html>" + UIManager.getString("OptionPane.css") +
				app.getResourceBundle().getString("about_format",
					app.getName(),
					version,
					System.getProperty("java.version"),
					years,
					app.getVendorName())
				, icon, JLabel.CENTER);
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setVerticalTextPosition(JLabel.BOTTOM);
		label.setBorder(new EmptyBorder(20,20,20,20));

		getContentPane().add("Center", label);

		// Packing first gives the frame its preferred size, so the centring below uses real
		// dimensions.
		pack();

		Dimension pc = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((pc.width - getWidth())/2, (pc.height - getHeight())/2);

		setResizable(false);
	}

	static private int yearForDate(Date inDate)
	{
		Calendar calenadr = Calendar.getInstance();
		calenadr.setTime(inDate);
		return calenadr.get(Calendar.YEAR);
	}
}
