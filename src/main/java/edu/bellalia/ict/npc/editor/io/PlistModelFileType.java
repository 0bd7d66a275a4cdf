/*
 * Stores a character as one property-list dictionary and rebuilds it from one, so the class serves
 * as its own reader and writer. writeModel gathers the settings, speakers, categories with their
 * tokens, answers, questions and links into insertion-ordered maps and hands them to PlistEncoder.
 * readModel decodes that dictionary and creates the objects in the model's managed object context
 * in dependency order: people before the utterances that name them, categories and tokens before
 * annotations, and both utterance lists before the links that point into them. Speakers,
 * categories and tokens are referred to by ID; link ends are referred to by position in the
 * utterance lists.
 */
package edu.bellalia.ict.npc.editor.io;

import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.af.model.ManagedObjectContext;
import com.cyvevia.io.plist.PlistDecoder;
import com.cyvevia.io.plist.PlistEncoder;
import com.cyvevia.util.Misc;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EvaluationFrameworkFactory;
import edu.bellalia.ict.npc.editor.model.Link;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A character as a property list: one dictionary with the model's settings, its default speaker
 * (its ID; a dialog manager's person as a speaker), its speakers (a parent by ID; a dialog
 * manager's person also with its class and settings), its categories with their tokens, its
 * answers and questions (a speaker by ID, annotations as category ID to token ID) and its links
 * (question and answer by position).
 */
public class PlistModelFileType extends ModelFileType
    implements ModelFileType.ModelReader, ModelFileType.ModelWriter {

    /**
     * Model properties copied as plain settings in both directions; a name added here is both
     * written by writeModel and read back by readModel.
     */
    private static final String kSettings[] = {
        EditorModel.kPropertyRecordingQuestions, EditorModel.kPropertyUpdatingLinkEstimates,
        EditorModel.kPropertyTrainingOnTestQuestions, EditorModel.kPropertySendBestResponseAutomatically,
        EditorModel.kPropertyLoggingConversations
    };
    /**
     * Key that marks a speaker dictionary as a Person subclass; readPerson creates that class
     * reflectively through its no-argument constructor.
     */
    private static final String kClass = "class";
    /**
     * Utterance properties copied one by one. writeUtterances skips null values and drops
     * shortText when it equals text, so any of these keys may be absent from a written utterance.
     */
    private static final String kUtteranceAttributes[] = {
        "ID", "text", "shortText", "URL", "script", "modified"
    };

    /**
     * Registers the type under the "plist" extension, in the editor role that ModelFileType sets.
     */
    public PlistModelFileType() {
        super("plist");
    }

    @Override
    public ModelReader getReader() {
        // The same object is both reader and writer; its only fields are static constants, so no
        // state is carried between calls.
        return this;
    }

    @Override
    public ModelWriter getWriter() {
        return this;
    }

    @Override
    public String getDescription() {
        return "Character";
    }

    public void writeModel(OutputStream inStream, EditorModel inModel) throws IOException {
        Map<String, Object> plist = new LinkedHashMap<>();
        plist.put(EditorModel.kPropertyVersion, inModel.getVersion());
        plist.putAll(inModel.getValuesForProperties(Arrays.asList(kSettings)));
        // Only the provider's class name is stored. readModel resolves it through
        // EvaluationFrameworkFactory, and a ClassNotFoundException there fails the whole read as
        // an IOException.
        if (inModel.getEvaluationFrameworkProvider() != null) {
            plist.put(EditorModel.kPropertyEvaluationFrameworkProvider,
                      inModel.getEvaluationFrameworkProvider().getClass().getName());
        }
        // A plain Person default speaker is written as just its ID, and readModel then renames the
        // model's existing default speaker. A subclass is written as a full dictionary, and
        // readModel deletes the existing default speaker and builds a new one of that class.
        Person defaultSpeaker = inModel.getDefaultSpeaker();
        plist.put(EditorModel.kPropertyDefaultSpeaker,
                  defaultSpeaker.getClass() == Person.class ? defaultSpeaker.getID() : writePerson(defaultSpeaker));

        // Each speaker is written in full, with its parent as an ID only; readModel resolves
        // parents after it has created every person.
        List<Object> speakers = new ArrayList<>();
        for (Person p : inModel.getSpeakers()) {
            speakers.add(writePerson(p));
        }
        plist.put(EditorModel.kPropertySpeakers, speakers);

        List<Object> categories = new ArrayList<>();
        for (EditorCategory c : inModel.getCategories()) {
            // A category keeps its persistent attributes plus a token list. readModel rebuilds
            // each token from its ID and name alone.
            Map<String, Object> category = new LinkedHashMap<>(c.getValuesForProperties(c.getPersistentAttributes()));
            List<Object> tokens = new ArrayList<>();
            for (Token t : c.getTokens()) {
                tokens.add(t.getValuesForProperties(t.getPersistentAttributes()));
            }
            category.put(EditorCategory.kPropertyTokens, tokens);
            categories.add(category);
        }
        plist.put(EditorModel.kPropertyCategories, categories);

        plist.put(EditorModel.kPropertyAnswers, writeUtterances(inModel.getAnswers().getUtterances()));
        plist.put(EditorModel.kPropertyQuestions, writeUtterances(inModel.getQuestions().getUtterances()));
        // Identity-based maps, not equals-based ones, from each utterance to its position in its
        // list. Link ends are written as these positions, and readModel resolves them with
        // List.get on the lists it rebuilds in the same order.
        Map<EditorUtterance, Integer> answers = Misc.identityIndexMap(inModel.getAnswers().getUtterances());
        Map<EditorUtterance, Integer> questions = Misc.identityIndexMap(inModel.getQuestions().getUtterances());

        List<Object> links = new ArrayList<>();
        // Links are gathered only from the questions' link lists. Each Link is held by both of its
        // utterances, so walking one side is enough to reach every link.
        for (EditorUtterance q : inModel.getQuestions().getUtterances()) {
            for (Link l : q.getLinks()) {
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("question", questions.get(l.getQuestion()));
                link.put("answer", answers.get(l.getAnswer()));
                // The byte value is widened to an int for the property list, and readModel reads
                // it back as an Integer. For example, a byte of -3 is written as -3.
                link.put("value", (int) l.getValue());
                links.add(link);
            }
        }
        plist.put(EditorUtterance.kPropertyLinks, links);

        PlistEncoder.writePlist(inStream, plist);
    }

    /**
     * Writes ID, name and parent ID, omitting each one that is null, so a root person has no
     * parent key at all.
     */
    private static Map<String, Object> writePerson(Person inPerson) {
        Map<String, Object> speaker = new LinkedHashMap<>();
        putUnlessNull(speaker, Person.kPropertyID, inPerson.getID());
        putUnlessNull(speaker, Person.kPropertyName, inPerson.getName());
        putUnlessNull(speaker, Person.kPropertyParent, inPerson.getParent() == null ? null : inPerson.getParent().getID());
        // Only an exact Person counts as plain. Any subclass gets its class name and its
        // persistent attributes, and it needs a no-argument constructor for readPerson to rebuild
        // it.
        if (inPerson.getClass() != Person.class) {
            // a dialog manager's person keeps its class and its settings
            speaker.put(kClass, inPerson.getClass().getName());
            speaker.putAll(inPerson.getValuesForProperties(inPerson.getPersistentAttributes()));
        }
        return speaker;
    }

    private static List<Object> writeUtterances(List<EditorUtterance> inUtterances) {
        List<Object> list = new ArrayList<>();
        for (EditorUtterance u : inUtterances) {
            Map<String, Object> utterance = new LinkedHashMap<>();
            for (String p : kUtteranceAttributes) {
                // Each attribute is fetched separately through the property interface, so a null
                // value is simply left out rather than stored.
                putUnlessNull(utterance, p, u.getValuesForProperties(Collections.singleton(p)).get(p));
            }
            // A short text equal to the full text is not stored. For example, text "Hello" with
            // short text "Hello" keeps only the text key.
            if (u.getShortText().equals(u.getText())) {
                utterance.remove(EditorUtterance.kPropertyShortText);
            }
            // The speaker is stored by ID. readUtterances looks it up among the default speaker
            // and the listed speakers.
            if (u.getSpeaker() != null) {
                utterance.put("speaker", u.getSpeaker().getID());
            }
            // Annotations are keyed by category ID, so at most one token per category is written;
            // if two tokens share a category, the later one in getAllAnnotations wins.
            Map<String, Object> annotations = new LinkedHashMap<>();
            for (Token t : u.getAllAnnotations()) {
                annotations.put(t.getCategory().getID(), t.getID());
            }
            utterance.put("annotations", annotations);
            list.add(utterance);
        }
        return list;
    }

    private static void putUnlessNull(Map<String, Object> ioMap, String inKey, Object inValue) {
        if (inValue != null) {
            ioMap.put(inKey, inValue);
        }
    }

    @SuppressWarnings("unchecked")
    public void readModel(InputStream inStream, EditorModel ioModel) throws IOException {
        // The top level must be a dictionary; the cast makes any other root type fail here.
        Map<String, Object> plist = (Map<String, Object>) PlistDecoder.readPlist(inStream);
        ManagedObjectContext context = ioModel.getManagedObjectContext();

        ioModel.setVersion((Integer) plist.get(EditorModel.kPropertyVersion));
        ioModel.setValuesForProperties(plist, Arrays.asList(kSettings));
        String provider = (String) plist.get(EditorModel.kPropertyEvaluationFrameworkProvider);
        if (provider != null) {
            try {
                ioModel.setEvaluationFrameworkProvider(
                    EvaluationFrameworkFactory.defaultFactory().providerForClass(provider));
            } catch (ClassNotFoundException ex) {
                throw Misc.makeIOException(ex);
            }
        }

        // People are indexed by ID, with the default speaker entered first. A listed speaker with
        // the same ID replaces it in this map.
        Map<String, Person> people = new HashMap<>();
        Object defaultSpeaker = plist.get(EditorModel.kPropertyDefaultSpeaker);
        // A dictionary means a subclass. The current default speaker is deleted from the context
        // before the replacement is inserted. A bare string only renames the existing default
        // speaker.
        if (defaultSpeaker instanceof Map) {
            context.deleteObject(ioModel.getDefaultSpeaker());
            ioModel.setDefaultSpeaker(readPerson((Map<String, Object>) defaultSpeaker, context));
        } else if (defaultSpeaker != null) {
            ioModel.getDefaultSpeaker().setID((String) defaultSpeaker);
        }
        people.put(ioModel.getDefaultSpeaker().getID(), ioModel.getDefaultSpeaker());
        // This runs in three passes over the same list: create every person, then set parents,
        // then add the speakers to the model. Because of this, a parent listed after its child is
        // still found. An absent or unknown parent ID yields a null parent.
        List<Map<String, Object>> speakers = list(plist, EditorModel.kPropertySpeakers);
        for (Map<String, Object> s : speakers) {
            Person p = readPerson(s, context);
            people.put(p.getID(), p);
        }
        for (Map<String, Object> s : speakers) {
            people.get(s.get(Person.kPropertyID)).setParent(people.get(s.get(Person.kPropertyParent)));
        }
        for (Map<String, Object> s : speakers) {
            ioModel.addSpeaker(people.get(s.get(Person.kPropertyID)));
        }

        // Categories are keyed by ID in file order. If an ID repeats, the later category replaces
        // the earlier in this map, so only the later one is added to the model, although both were
        // inserted into the context.
        Map<String, EditorCategory> categories = new LinkedHashMap<>();
        for (Map<String, Object> c : list(plist, EditorModel.kPropertyCategories)) {
            EditorCategory category = insert(context, new EditorCategory());
            category.setValuesForProperties(c, category.getPersistentAttributes());
            // A token is built from its ID and name with this category as owner; any other token
            // attributes in the dictionary are not read.
            for (Map<String, Object> t : list(c, EditorCategory.kPropertyTokens)) {
                category.getTokens().add(insert(context,
                    new Token((String) t.get(Token.kPropertyID), (String) t.get(Token.kPropertyName), category)));
            }
            categories.put(category.getID(), category);
        }
        ioModel.getCategories().addAll(categories.values());

        // Answers and questions are kept as local lists, so link positions index exactly what was
        // read from the file.
        List<EditorUtterance> answers = readUtterances(list(plist, EditorModel.kPropertyAnswers), context, people, categories);
        ioModel.getAnswers().getUtterances().addAll(answers);
        List<EditorUtterance> questions = readUtterances(list(plist, EditorModel.kPropertyQuestions), context, people, categories);
        ioModel.getQuestions().getUtterances().addAll(questions);

        // Each link dictionary holds positions into the lists just read. For example, question 2
        // and answer 0 link the third question read to the first answer read, with the stored int
        // value.
        for (Map<String, Object> l : list(plist, EditorUtterance.kPropertyLinks)) {
            ioModel.setLinkValue(questions.get((Integer) l.get("question")),
                                 answers.get((Integer) l.get("answer")), (Integer) l.get("value"));
        }
        // Renumbers both lists from 1 and rebuilds their tokenized text now that categories,
        // annotations and links are all in place.
        ioModel.getAnswers().reindex();
        ioModel.getQuestions().reindex();
    }

    /**
     * A person of the class the dictionary names (a plain Person without one), with its settings.
     */
    private static Person readPerson(Map<String, Object> inSpeaker, ManagedObjectContext inContext) throws IOException {
        // Any reflective failure, such as an unknown class or a missing no-argument constructor,
        // is rethrown as an IOException.
        Person p;
        try {
            p = inSpeaker.containsKey(kClass)
                ? (Person) Class.forName((String) inSpeaker.get(kClass)).getDeclaredConstructor().newInstance()
                : new Person();
        } catch (ReflectiveOperationException ex) {
            throw Misc.makeIOException(ex);
        }
        // The person is inserted into the context before its values are set. Only keys named by
        // its persistent attributes are applied.
        insert(inContext, p).setValuesForProperties(inSpeaker, p.getPersistentAttributes());
        return p;
    }

    /**
     * Builds each utterance in list order. A missing or unknown speaker ID leaves the speaker
     * null. Each annotation finds its category by ID and then the token within it through
     * tokenWithID.
     */
    @SuppressWarnings("unchecked")
    private static List<EditorUtterance> readUtterances(List<Map<String, Object>> inList,
            ManagedObjectContext inContext, Map<String, Person> inPeople, Map<String, EditorCategory> inCategories) {
        List<EditorUtterance> utterances = new ArrayList<>();
        for (Map<String, Object> u : inList) {
            EditorUtterance utterance = insert(inContext, new EditorUtterance());
            utterance.setValuesForProperties(u, Arrays.asList(kUtteranceAttributes));
            utterance.setSpeaker(inPeople.get(u.get("speaker")));
            for (Map.Entry<String, Object> a : ((Map<String, Object>) u.get("annotations")).entrySet()) {
                utterance.addAnnotation(inCategories.get(a.getKey()).tokenWithID((String) a.getValue()));
            }
            utterances.add(utterance);
        }
        return utterances;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> inMap, String inKey) {
        Object value = inMap.get(inKey);
        return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
    }

    /**
     * Registers the object with the context and returns that same object, so creation and
     * insertion fit in one expression.
     */
    private static <O extends ManagedObject> O insert(ManagedObjectContext inContext, O inObject) {
        inContext.insertObject(inObject);
        return inObject;
    }
}
