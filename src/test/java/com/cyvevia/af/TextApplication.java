/*
 * A minimal Application for tests, with a single .txt editor type whose documents hold the file's
 * text as UTF-8. main opens the files given, then prints the recent document URLs and exits;
 * ApplicationTest reads that line from the child JVM's output.
 */
package com.cyvevia.af;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * A small document program for the tests: a document is the text of a .txt file.
 */
public class TextApplication extends Application
{
	public static final FileType kText = new FileType(FileType.Role.EDITOR, "txt");

	public TextApplication(String[] inArgs)
	{
		super(inArgs);
	}

	@Override
	public FileType[] getFileTypes()
	{
		return new FileType[] { kText };
	}

	@Override
	protected Document newDocumentInstanceOfType(FileType inType)
	{
		return new TextDocument();
	}

	/**
	 * Opens the files given, prints the recent documents and quits.
	 */
	public static void main(String[] inArgs)
	{
		final TextApplication app = new TextApplication(inArgs);
		app.run();
		// Queued on the event thread after run; the exit status 0 is what ApplicationTest's run
		// helper asserts.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				System.out.println(Arrays.toString(app.recentDocumentURLs()));
				System.exit(0);
			}
		});
	}

	public static class TextDocument extends Document
	{
		/**
		 * Package-private so DocumentTest can set it directly; writeToURL saves whatever it holds.
		 */
		String mText;

		@Override
		public void readFromURL(URL inURL, FileType inType) throws IOException
		{
			mText = new String(Files.readAllBytes(fileForURL(inURL).toPath()), StandardCharsets.UTF_8);
		}

		@Override
		public void writeToURL(URL inURL, FileType inType) throws IOException
		{
			Files.write(fileForURL(inURL).toPath(), mText.getBytes(StandardCharsets.UTF_8));
		}
	}
}
