/*
 * Runs application main classes in child JVMs and checks their output and exit code: the usage
 * text for --help, and the recent documents list after two runs of TextApplication.
 */
package com.cyvevia.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each run of an application is a JVM of its own.
 */
public class ApplicationTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static String run(String inMainClass, String... inArgs) throws Exception
	{
		// The child gets the same Java, class path and preferences root as the test JVM, so the
		// second run reads the recent documents the first run stored.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
			"-cp", System.getProperty("java.class.path"), inMainClass));
		command.addAll(Arrays.asList(inArgs));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read in full before waitFor, with stderr merged into it; it is then the
		// assertion message, so a nonzero exit shows what the child printed.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void helpPrintsTheUsageAndExits() throws Exception
	{
		String output = run("com.cyvevia.af.Application", "--help");
		assertTrue(output, output.startsWith("Usage: "));
		assertTrue(output, output.contains("\nshowWindows\n\tshow windows"));
	}

	@Test
	public void recentDocumentsAreKeptAcrossRuns() throws Exception
	{
		File first = mFolder.newFile("first.txt"), second = mFolder.newFile("second.txt");
		run(TextApplication.class.getName(), first.getPath());
		String output = run(TextApplication.class.getName(), second.getPath());
		// Most recent first: the second file leads, then the first; only this prefix is checked,
		// so older entries may follow.
		assertTrue(output, output.contains("[" + second.toURI().toURL() + ", " + first.toURI().toURL()));
	}
}
