/*
 * Holds a bank of utterance and frame string pairs in two index-aligned vectors. The bank is
 * filled through add, either directly or by readFromFile, which clears it first and then parses a
 * text file. Index lookups past the end return the empty string. In frame strings, "~" replaces
 * each run of whitespace within a line, and "`" ends each line.
 */
package edu.bellalia.ict.dialogue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

public class Framebank {

	/**
	 * Entry i of utterances pairs with entry i of frames; in this class only add appends, keeping
	 * both vectors in step with fbSize.
	 */
	Vector<String> utterances, frames;

	int fbSize = 0;

	public Framebank() {
		utterances = new Vector<String>();
		frames = new Vector<String>();
	}

	/**
	 * Returns the new size, or -1 without storing anything when either string is null.
	 */
	int add(String utterance, String frame) {
		if (utterance == null || frame == null)
			return -1;
		utterances.add(utterance);
		frames.add(frame);
		fbSize++;
		return fbSize;
	}

	String getUtterance(int n) {
		if (n >= fbSize)
			return "";
		return utterances.get(n);
	}

	String getFrame(int n) {
		if (n >= fbSize)
			return "";
		return frames.get(n);
	}

	int size() {
		return fbSize;
	}

	int readFromFile(String fileName) {
		fbSize = 0;
		utterances.clear();
		frames.clear();

		Pattern blankLinePatt = Pattern.compile("^\\s*$"), blankCharsPatt = Pattern
				.compile("\\s+"), closeUttPatt = Pattern
				.compile("<\\s*/\\s*[sS]\\s*>"), emptyUttPatt = Pattern
				.compile("<\\s*[sS]\\s*>\\s*<\\s*/\\s*[sS]\\s*>");

		String strLine;
		DataInputStream in = null;
		try {
			FileInputStream fstream = new FileInputStream(fileName);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String utteranceStr = "";

			while ((strLine = br.readLine()) != null) {
				strLine = strLine.replaceAll("#.*", "");

				if (blankLinePatt.matcher(strLine).find())
					continue;

				// Only a line holding a closing s tag starts an entry, and other non-blank lines
				// outside a frame are skipped. For example, "<s> Hello, there! </s>" is stored as
				// "<s> hello there </s>".
				if (closeUttPatt.matcher(strLine).find()) {
					if (emptyUttPatt.matcher(strLine).find())
						strLine = "<s> *nowords* </s>";

					utteranceStr = strLine.toLowerCase();
					utteranceStr = utteranceStr.replaceAll("[^A-Za-z0-9<>/]+",
							" ");
					String frameStr = "";

					// Go to next non-empty line. break if multiline expr is
					// complete
					while ((strLine = br.readLine()) != null) {
						strLine = strLine.replaceAll("#.*", "");

						// A blank line ends the frame only after some frame text has been read, so
						// blank lines right after the utterance are skipped; the inner loop also
						// consumes the ending line.
						if (!frameStr.equals("")
								&& blankLinePatt.matcher(strLine).find())
							break;
						if (blankLinePatt.matcher(strLine).find())
							continue;

						// Match span of blank characters of each line with
						// string "~" within frames (spaces between chunks)
						// while "`" separates subframes (lines)
						frameStr += blankCharsPatt.matcher(strLine).replaceAll(
								"~")
								+ "`";
					}

					add(utteranceStr, frameStr);
				}
			}
		} catch (Exception e) {// Catch exception if any
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return fbSize;
	}

	public static void main(String[] args) {
		Framebank b = new Framebank();
		int n = b.readFromFile(args[0]);
		System.out.println(n);
	}

}
