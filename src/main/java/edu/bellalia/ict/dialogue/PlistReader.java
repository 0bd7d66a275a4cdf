/*
 * Converts a plist dialogue model into a Framebank. The file is read into an EditorModel, and
 * extractInfoFromPLIST then groups every question-to-answer link by the answer's speaker in the
 * static db map. The two conversion methods walk db and turn each pair into a normalized utterance
 * string and frame string. They differ only in whether the frame comes from the answer's text or
 * its tokenized text. extractInfoFromPLIST must run before db is walked, or db still holds pairs
 * from an earlier file.
 */
package edu.bellalia.ict.dialogue;

import com.cyvevia.af.model.ManagedObjectContext;

import edu.bellalia.ict.npc.editor.io.ModelFileType;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.Link;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlistReader {

	/**
	 * Shared by all calls; extractInfoFromPLIST clears it, so it holds the pairs of the last model
	 * read.
	 */
	static Map<Person, Map<EditorUtterance, List<EditorUtterance>>> db = new HashMap<Person, Map<EditorUtterance, List<EditorUtterance>>>();

	// Person => Q => A

	public static void extractInfoFromPLIST(EditorModel model) {
		db.clear();
		EditorUtteranceList uttList = model.getQuestions();

		List<EditorUtterance> utts = uttList.getUtterances();

		// Each link of each listed question is taken, and its key uses the link's own question and
		// answer rather than u.
		for (EditorUtterance u : utts) {
			for (Link l : u.getLinks()) {
				EditorUtterance a = l.getAnswer();
				EditorUtterance q = l.getQuestion();

				Map<EditorUtterance, List<EditorUtterance>> anwerForDomain = db
						.get(a.getSpeaker());
				// The inner map and list are created on first use, and a duplicate link adds the
				// same answer to the list again.
				if (anwerForDomain == null)
					db.put((Person) a.getSpeaker(),
							anwerForDomain = new HashMap<EditorUtterance, List<EditorUtterance>>());
				List<EditorUtterance> answersForDomainAndQuestion = anwerForDomain
						.get(q);
				if (answersForDomainAndQuestion == null)
					anwerForDomain
							.put(q,
									answersForDomainAndQuestion = new ArrayList<EditorUtterance>());
				answersForDomainAndQuestion.add(a);
			}
		}
	}

	public static Framebank pListToFramebank(String fileName)
			throws IOException {
		Framebank fb = new Framebank();

		final ModelFileType fileType = new PlistModelFileType();
		ModelFileType.ModelReader reader = fileType.getReader();

		EditorModel model = new EditorModel(new ManagedObjectContext());

		FileInputStream in = new FileInputStream(new File(fileName));
		try {
			reader.readModel(in, model);
		} finally {
			in.close();
		}

		extractInfoFromPLIST(model);

		for (Person d : db.keySet()) {

			// Walks from each speaker up through its parents, so an ancestor's pairs are added
			// under its own key and again once for each speaker key below it. The continue jumps
			// to the getParent test, so a parent with no entry is passed over.
			do {
				Map<EditorUtterance, List<EditorUtterance>> qs = db.get(d);

				if (qs == null)
					continue;

				for (EditorUtterance u : qs.keySet()) {
					String currUtterance = u.getText();
					currUtterance = currUtterance.toLowerCase();
					// Utterances keep only letters and digits, with every other run turned into
					// one space; for example, "Who are you?" gives "who are you ".
					currUtterance = currUtterance.replaceAll("[^A-Za-z0-9]+",
							" ");

					for (EditorUtterance a : qs.get(u)) {
						String currFrame = a.getText();
						// Newlines are replaced before the whitespace pass, because \s+ would
						// otherwise fold them into "~"; for example, "greet\nname bob" gives
						// "greet`name~bob".
						currFrame = currFrame.replaceAll("\n", "`");
						currFrame = currFrame.replaceAll("\\s+", "~");

						fb.add(currUtterance, currFrame);
					}
				}
			} while ((d = d.getParent()) != null);

		}

		return fb;
	}

	public static Framebank pListToObjAttrValFramebank(String fileName)
			throws IOException {
		Framebank fb = new Framebank();

		final ModelFileType fileType = new PlistModelFileType();
		ModelFileType.ModelReader reader = fileType.getReader();

		EditorModel model = new EditorModel(new ManagedObjectContext());

		FileInputStream in = new FileInputStream(new File(fileName));
		try {
			reader.readModel(in, model);
		} finally {
			in.close();
		}

		extractInfoFromPLIST(model);

		for (Person d : db.keySet()) {

			do {
				Map<EditorUtterance, List<EditorUtterance>> qs = db.get(d);

				if (qs == null)
					continue;

				for (EditorUtterance u : qs.keySet()) {
					String currUtterance = u.getText();
					currUtterance = currUtterance.toLowerCase();
					currUtterance = currUtterance.replaceAll("[^A-Za-z0-9]+",
							" ");

					for (EditorUtterance a : qs.get(u)) {
						String currFrame = a.getTokenizedText();
						currFrame = currFrame.replaceAll("\n", "`");
						currFrame = currFrame.replaceAll("\\s+", "~");

						fb.add(currUtterance, currFrame);
					}
				}
			} while ((d = d.getParent()) != null);

		}

		return fb;
	}

	public static void main(String[] args) {

		try {
			PlistReader.pListToFramebank(args[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
