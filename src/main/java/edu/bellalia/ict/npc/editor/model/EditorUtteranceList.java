package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.ManagedObject;

import edu.bellalia.ict.dialog.model.Token;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * The character's answers or its questions. Every change to the list renumbers the utterances
 * from 1 and recomputes their tokenized text.
 */
@Entity
public class EditorUtteranceList extends ManagedObject {

    public static final String kPropertyUtterances = "utterances";

    private List<EditorUtterance> mUtterances =
        createObservableList(new ArrayList<EditorUtterance>(), kPropertyUtterances);

    private EditorModel mOwner;

    public EditorUtteranceList() {
        addPropertyChangeListener(kPropertyUtterances, new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent inEvent) {
                reindex();
            }
        });
    }

    @OneToMany
    public List<EditorUtterance> getUtterances() {
        return mUtterances;
    }

    public EditorModel getOwner() {
        return mOwner;
    }

    public void setOwner(EditorModel inOwner) {
        mOwner = inOwner;
    }

    /**
     * Sets each utterance's index to its 1-based position and its tokenized text to its text
     * followed by one term per token of the classifier categories that apply to this list, e.g.
     * "Who are you? npc_mood_calm".
     */
    public void reindex() {
        List<EditorCategory> categories = new ArrayList<>();
        if (getOwner() != null) {
            boolean answers = getOwner().getAnswers() == this;
            for (EditorCategory c : getOwner().getCategories()) {
                if (c.isClassifierCategory() && (answers ? c.isAnswerCategory() : c.isQuestionCategory())) {
                    categories.add(c);
                }
            }
        }
        int index = 0;
        for (EditorUtterance u : getUtterances()) {
            u.setIndex(++index);
            StringBuilder text = new StringBuilder(u.getText());
            for (EditorCategory c : categories) {
                Token t = u.getAnnotation(c);
                if (t != null) {
                    text.append(' ').append(EditorUtterance.kClassifierTag).append('_')
                    .append(c.getID()).append('_').append(t.getID());
                }
            }
            u.setTokenizedText(text.toString());
        }
    }
}
