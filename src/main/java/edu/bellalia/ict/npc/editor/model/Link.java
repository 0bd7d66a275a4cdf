package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.ManagedObject;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * A link from a question to an answer that it leads to, with a strength. Both utterances hold the
 * same link in their link lists. Links are equal when they join the same two utterances, whatever
 * their values.
 */
@Entity
public class Link extends ManagedObject {

    private EditorUtterance mQuestion;
    private EditorUtterance mAnswer;
    private byte mValue;

    public Link() {
    }

    public Link(EditorUtterance inQuestion, EditorUtterance inAnswer, byte inValue) {
        mQuestion = inQuestion;
        mAnswer = inAnswer;
        mValue = inValue;
    }

    @OneToOne
    public EditorUtterance getQuestion() {
        return mQuestion;
    }

    public void setQuestion(EditorUtterance inQuestion) {
        mQuestion = inQuestion;
    }

    @OneToOne
    public EditorUtterance getAnswer() {
        return mAnswer;
    }

    public void setAnswer(EditorUtterance inAnswer) {
        mAnswer = inAnswer;
    }

    @Basic
    public byte getValue() {
        return mValue;
    }

    public void setValue(byte inValue) {
        mValue = inValue;
    }

    @Override
    public boolean equals(Object inObject) {
        if (!(inObject instanceof Link)) {
            return false;
        }
        Link that = (Link) inObject;
        return mQuestion == that.mQuestion && mAnswer == that.mAnswer;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(mQuestion) + System.identityHashCode(mAnswer);
    }
}
