/*
 * Ties a modeled object to at most one ManagedObjectContext. Setting the context moves this
 * object's property-change registration from the old context to the new one. While a context is
 * set, the object model is taken from it.
 */
package com.cyvevia.af.model;

public class ManagedObject extends ModeledObject
{

    protected void setManagedObjectContext(
            ManagedObjectContext inManagedObjectContext) {
        // Returning early on the same context keeps that context from being added twice as a
        // listener.
        if (mManagedObjectContext == inManagedObjectContext) { return; }

        if (mManagedObjectContext != null) {
            removePropertyChangeListener(mManagedObjectContext);
        }

        mManagedObjectContext = inManagedObjectContext;

        if (mManagedObjectContext != null) {
            addPropertyChangeListener(mManagedObjectContext);
        }
    }

    public ManagedObjectContext getManagedObjectContext() {
        return mManagedObjectContext;
    }

    @Override
    public ManagedObjectModel getManagedObjectModel() {
        // A detached object falls back to ModeledObject's own model.
        return getManagedObjectContext() == null ? super
                .getManagedObjectModel() : getManagedObjectContext()
                .getManagedObjectModel();
    }

    /**
     * Marked transient, so Java serialization leaves the context out.
     */
    private transient ManagedObjectContext mManagedObjectContext;
}
