/*
 * Builds and evaluates a CRF model that splits text into sentences, where each data item is a
 * group of sentence lines. Data files are read into groups of consecutive lines, split into
 * training and testing sets, and turned into MALLET instance lists through the CRFSegmenter
 * overrides. The main method trains repeatedly on a training set that shrinks each round. Each
 * round it writes the performance records and the predicted sentences for every test group to a
 * results file.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.util.Misc;

import edu.umass.cs.mallet.base.types.Alphabet;
import edu.umass.cs.mallet.base.types.InstanceList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CRFSentenceChunker extends CRFSegmenter<List<String>> {
	
	private static final String kFileName = "complex-sentences-trs.txt";

	/**
	 * Reads the file into groups of trimmed lines, where a blank line or a line starting with "#"
	 * ends the current group. For example, the lines "a", "b", "", "#x", "c" give [[a, b], [c]].
	 * Several separators in a row never produce an empty group because the group is created only
	 * when a content line arrives.
	 */
	public static Collection<List<String>> loadData(File inFile) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(inFile));


		List<List<String>> data = new ArrayList<List<String>>();
		try {
			List<String> lines = null;
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				// The group is reset to null here so that the next content line starts a new
				// group.
				if (line.length() == 0  || line.startsWith("#")) {
					if (lines != null) {
						data.add(lines);
					}
					lines = null;
					continue;
				}

				if (lines == null) {
					lines = new ArrayList<String>();
				}
				
				lines.add(line);
			}
			if (lines != null) {
				data.add(lines);
			}
		} finally {
			reader.close();
		}

		return data;
	}

	/**
	 * Unlike loadData, this ignores group boundaries. Every content line in the file is joined
	 * into one string, which is returned as the only element of a single one-element list.
	 */
	public Collection<List<String>> loadDataAsOneLine(File inFile) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(inFile));


		List<List<String>> data = new ArrayList<List<String>>();
		List<String> lines = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.length() == 0  || line.startsWith("#")) {
					continue;
				}

				// The " <s> " marker goes between lines and never before the first, so "a" and "b"
				// become "a <s> b".
				if (sb.length() > 0) sb.append(" <s> ");
				
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		
		lines.add(sb.toString());
		data.add(lines);

		return data;
	}
	
	@Override
	public InstanceList makeTestingInstances(
			final Iterable<List<String>> inObjects, final Alphabet inDataAlphabet)
	throws IOException {
		InstanceList list = super.makeTestingInstances(inObjects, inDataAlphabet);

		// For testing, each group becomes its own instance, and each instance is added to the list
		// the superclass returned.
		for (List<String> l : inObjects) {
			list.add(makeInstance(l, list.getDataAlphabet()));
		}

		return list;
	}
	
	@Override
	public InstanceList makeTrainingInstances(
			final Iterable<List<String>> inObjects)
	throws IOException {
		InstanceList list = super.makeTrainingInstances(inObjects);

		// For training, all groups are flattened into a single line list, which becomes one
		// instance.
		List<String> result = new ArrayList<String>();
		for (List<String> l : inObjects) {
			result.addAll(l);
		}
		System.out.println("begin making instance");
		list.add(makeInstance(result, list.getDataAlphabet()));
		System.out.println("done making instance");

		return list;
	}

	public static void main(String[] args) {
		try {
			Collection<List<String>> data = loadData(new File(kFileName));
			// The call passes 32 and 0; the first two lists it returns are used as the training
			// and testing sets.
			List<List<String>>[] sets = split(data, 32, 0);
			List<List<String>> training = sets[0];
			Collection<List<String>> testing = sets[1];

			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("results.txt")));
			
			try {
			// Training is repeated until the training list is empty. A fresh chunker is built each
			// round, so no model carries over between rounds.
			while (training.size() > 0) {
				final CRFSentenceChunker chunker = new CRFSentenceChunker();
				final InstanceList[] lists = chunker.makeInstanceLists(training, testing);
	
				PerformanceRecord[] result = chunker.train(lists);
	
				out.println();
				out.println(new Date() + " " + training.size() + " trainning instances");
				out.println();
				for (PerformanceRecord pr : result) {
					out.println(pr);
					out.println();
				}

				for (List<String> s : testing) {
					out.println(Arrays.toString(s.toArray()));
					out.println(Arrays.toString(chunker.findSentences(Misc.joinString(s, " "))));
				}

				out.flush();
	
				// This drops up to the first 100 training groups per round. Starting from 250
				// groups, the rounds train on 250, 150 and then 50 groups.
				for (int i = 0; i < 100 && !training.isEmpty(); i++) training.remove(0);
			}

			} finally {
				out.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
