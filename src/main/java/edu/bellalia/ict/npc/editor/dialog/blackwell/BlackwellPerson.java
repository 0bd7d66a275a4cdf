package edu.bellalia.ict.npc.editor.dialog.blackwell;

import edu.bellalia.ict.npc.editor.model.Person;

import javax.persistence.Basic;
import javax.persistence.Entity;

@Entity
public class BlackwellPerson extends Person {
    public static final String kPropertyRandomChoiceRecencyLimit = "randomChoiceRecencyLimit";
    public static final String kPropertyOfftopicInitiativeThreshold = "offtopicInitiativeThreshold";
    public static final String kPropertyContentRecencyLimit = "contentRecencyLimit";

    // How far back to check the dialog history when selecting a unique content
    // response. 0 means ignore the history.
    private int mContentRecencyLimit;
    
    // After how many offtopic responses we get an offtopic + prompt response
    private int mOfftopicInitiativeThreshold;

    // How far back to check dialog history when selecting a unique offtopic
    // response. 0 means to ignore the history.
    private int mRandomChoiceRecencyLimit;

    /**
     * The fields start at 0, so each default differs from it and goes through the setter's change
     * notification.
     */
    public BlackwellPerson() {
        setOfftopicInitiativeThreshold(2);
        setContentRecencyLimit(4);
        setRandomChoiceRecencyLimit(10);
    }

    @Basic
    public int getContentRecencyLimit() {
        return mContentRecencyLimit;
    }

    public void setContentRecencyLimit(int inContentRecencyLimit) {
        // Notifications fire only on a real change. will/did must bracket the assignment so
        // observers see the old value and then the new one.
        if (mContentRecencyLimit != inContentRecencyLimit) {
            willChangeValueForProperty(kPropertyContentRecencyLimit);
            mContentRecencyLimit = inContentRecencyLimit;
            didChangeValueForProperty(kPropertyContentRecencyLimit);
        }
    }

    @Basic
    public int getOfftopicInitiativeThreshold() {
        return mOfftopicInitiativeThreshold;
    }

    public void setOfftopicInitiativeThreshold(
                    int inOfftopicInitiativeThreshold) {
        if (mOfftopicInitiativeThreshold != inOfftopicInitiativeThreshold) {
            willChangeValueForProperty(kPropertyOfftopicInitiativeThreshold);
            mOfftopicInitiativeThreshold = inOfftopicInitiativeThreshold;
            didChangeValueForProperty(kPropertyOfftopicInitiativeThreshold);
        }
    }

    @Basic
    public int getRandomChoiceRecencyLimit() {
        return mRandomChoiceRecencyLimit;
    }

    public void setRandomChoiceRecencyLimit(int inRandomChoiceRecencyLimit) {
        if (mRandomChoiceRecencyLimit != inRandomChoiceRecencyLimit) {
            willChangeValueForProperty(kPropertyRandomChoiceRecencyLimit);
            mRandomChoiceRecencyLimit = inRandomChoiceRecencyLimit;
            didChangeValueForProperty(kPropertyRandomChoiceRecencyLimit);
        }
    }
}
