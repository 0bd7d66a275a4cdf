package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.ManagedObject;

import javax.persistence.Entity;

/**
 * Ranks the character's answers for a question.
 */
@Entity
public class SearcherSession extends ManagedObject {

    public SearcherSession() {
    }
}
