/*
 * Stores an ID and a name as persistent string properties. Each setter returns at once when the
 * new value equals the stored one. Otherwise it brackets the assignment with will-change and
 * did-change calls for the property's key, so observers hear only real changes.
 */
package edu.bellalia.ict.dialog.model;

import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.util.Misc;

import javax.persistence.Basic;

/**
 * A managed object with an ID and a name, shown by its name or, without one, by its ID.
 */
public abstract class NamedObject extends ManagedObject {

    public static final String kPropertyID = "ID";
    public static final String kPropertyName = "name";

    private String mID;
    private String mName;

    @Basic
    public String getID() {
        return mID;
    }

    public void setID(String inID) {
        if (!Misc.equals(inID, mID)) {
            willChangeValueForProperty(kPropertyID);
            mID = inID;
            didChangeValueForProperty(kPropertyID);
        }
    }

    @Basic
    public String getName() {
        return mName;
    }

    public void setName(String inName) {
        if (!Misc.equals(inName, mName)) {
            willChangeValueForProperty(kPropertyName);
            mName = inName;
            didChangeValueForProperty(kPropertyName);
        }
    }

    @Override
    public String toString() {
        // When neither a name nor an ID is set, this returns null.
        return getName() == null ? getID() : getName();
    }
}
