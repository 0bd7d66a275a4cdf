package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.NamedObject;
import edu.bellalia.ict.dialog.model.Speaker;

import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * A speaker of the character's utterances. A person may have a parent whose utterances it shares.
 */
@Entity
public class Person extends NamedObject implements Speaker {

    public static final String kPropertyParent = "parent";

    private Person mParent;

    public Person() {
    }

    @OneToOne
    public Person getParent() {
        return mParent;
    }

    public void setParent(Person inParent) {
        if (inParent != mParent) {
            willChangeValueForProperty(kPropertyParent);
            mParent = inParent;
            didChangeValueForProperty(kPropertyParent);
        }
    }
}
