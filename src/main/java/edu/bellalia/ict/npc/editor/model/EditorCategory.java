/*
 * Holds one annotation category: three boolean flags and an observable list of its tokens,
 * persisted as an entity. Each setter sends will-change and did-change notifications only when the
 * new value differs, so setting the current value fires no event.
 */
package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.NamedObject;
import edu.bellalia.ict.dialog.model.Token;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * A category of the character's annotation scheme. The flags say whether its tokens annotate
 * answers, questions, and whether the classifier sees them as terms of the utterances.
 */
@Entity
public class EditorCategory extends NamedObject implements Category {

    public static final String kPropertyAnswerCategory = "answerCategory";
    public static final String kPropertyQuestionCategory = "questionCategory";
    public static final String kPropertyClassifierCategory = "classifierCategory";
    public static final String kPropertyTokens = "tokens";

    private boolean mAnswerCategory;
    private boolean mQuestionCategory;
    private boolean mClassifierCategory;
    /**
     * The token list is observable, and its changes are reported under the "tokens" property.
     */
    private List<Token> mTokens = createObservableList(new ArrayList<Token>(), kPropertyTokens);

    public EditorCategory() {
    }

    @Basic
    public boolean isAnswerCategory() {
        return mAnswerCategory;
    }

    public void setAnswerCategory(boolean inAnswerCategory) {
        if (inAnswerCategory != mAnswerCategory) {
            willChangeValueForProperty(kPropertyAnswerCategory);
            mAnswerCategory = inAnswerCategory;
            didChangeValueForProperty(kPropertyAnswerCategory);
        }
    }

    @Basic
    public boolean isQuestionCategory() {
        return mQuestionCategory;
    }

    public void setQuestionCategory(boolean inQuestionCategory) {
        if (inQuestionCategory != mQuestionCategory) {
            willChangeValueForProperty(kPropertyQuestionCategory);
            mQuestionCategory = inQuestionCategory;
            didChangeValueForProperty(kPropertyQuestionCategory);
        }
    }

    @Basic
    public boolean isClassifierCategory() {
        return mClassifierCategory;
    }

    public void setClassifierCategory(boolean inClassifierCategory) {
        if (inClassifierCategory != mClassifierCategory) {
            willChangeValueForProperty(kPropertyClassifierCategory);
            mClassifierCategory = inClassifierCategory;
            didChangeValueForProperty(kPropertyClassifierCategory);
        }
    }

    /**
     * The tokens whose category is this one.
     */
    @OneToMany
    public List<Token> getTokens() {
        return mTokens;
    }

    /**
     * Scans the tokens in order and returns the first one whose ID equals the given ID, or null
     * when none matches. PlistModelFileType resolves stored annotations through this method.
     */
    public Token tokenWithID(String inID) {
        for (Token t : getTokens()) {
            if (t.getID().equals(inID)) {
                return t;
            }
        }
        return null;
    }
}
