/*
 * A named, persisted value bound to a Category. The constructor routes every field through the
 * setters, so each assignment goes through their change notifications.
 */
package edu.bellalia.ict.dialog.model;

import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * One value of a category. Tokens are compared by identity.
 */
@Entity
public class Token extends NamedObject {

    public static final String kPropertyCategory = "category";

    private Category mCategory;

    public Token() {
    }

    public Token(String inID, String inName, Category inCategory) {
        setID(inID);
        setName(inName);
        setCategory(inCategory);
    }

    @OneToOne
    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category inCategory) {
        // Categories compare by reference, unlike IDs and names, so an equal but distinct Category
        // object still counts as a change and triggers notifications.
        if (inCategory != mCategory) {
            willChangeValueForProperty(kPropertyCategory);
            mCategory = inCategory;
            didChangeValueForProperty(kPropertyCategory);
        }
    }
}
