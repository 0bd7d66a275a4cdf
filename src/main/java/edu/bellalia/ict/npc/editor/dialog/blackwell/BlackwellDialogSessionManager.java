package edu.bellalia.ict.npc.editor.dialog.blackwell;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.dialog.DialogPersonEditor;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.util.Arrays;
import java.util.List;

/**
 * Answers with the best-ranked answer not said lately, and off-topic with an answer annotated
 * offtopic (and, taking the initiative, one annotated prompt). An answer annotated with a person
 * of the people category hands the turn on to that person. The limits are the opponent's, a
 * BlackwellPerson.
 */
public class BlackwellDialogSessionManager extends DialogSessionManager {

    public static final String kPeopleCategoryID = "people";
    public static final String kOfftopicCategoryID = "offtopic";
    public static final String kOfftopicTokenID = "offtopic";
    public static final String kPromptTokenID = "prompt";

    /**
     * The people and the off-topic category, in this order. The model may put its own category of
     * the same ID in their place (EditorModel.setDialogManager).
     */
    private final List<EditorCategory> mCategories = Arrays.asList(
        makeCategory(kPeopleCategoryID, "People"), makeCategory(kOfftopicCategoryID, "Off-topic"));

    public BlackwellDialogSessionManager() {
        getOfftopicCategory().getTokens().add(new Token(kOfftopicTokenID, "Off-topic", getOfftopicCategory()));
        getOfftopicCategory().getTokens().add(new Token(kPromptTokenID, "Prompt", getOfftopicCategory()));
    }

    private static EditorCategory makeCategory(String inID, String inName) {
        EditorCategory category = new EditorCategory();
        category.setID(inID);
        category.setName(inName);
        category.setAnswerCategory(true);
        return category;
    }

    public EditorCategory getPeopleCategory() {
        return mCategories.get(0);
    }

    public EditorCategory getOfftopicCategory() {
        return mCategories.get(1);
    }

    @Override
    public List<EditorCategory> getCategories() {
        return mCategories;
    }

    @Override
    public DialogSession makeDialogManager(SearcherSession inSession, Person inOpponent) {
        return new BlackwellDialogSession<BlackwellDialogSessionManager>(this, inSession, inOpponent);
    }

    @Override
    public Class<? extends Person> getPersonClass() {
        return BlackwellPerson.class;
    }

    @Override
    public DialogPersonEditor makePersonEditor() {
        return new BlackwellPersonEditor(this);
    }
}
