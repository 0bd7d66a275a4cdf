/*
 * Tracks a list of ManagedObjects and records their undoable property changes. A list listener
 * attaches this context to each inserted object and detaches it from each removed one. The context
 * then hears each object's property changes through propertyChange. All changes until the next
 * flush are gathered in one compound edit. mUndoUpdater calls processPendingChanges, which ends
 * that edit and hands it to the undo manager. UndoListener moves the change count as edits are
 * undone, redone or cleared. Registered Listeners learn of objects added, removed or replaced.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.Application;
import com.cyvevia.af.ObservableUndoManager;
import com.cyvevia.util.EventLoopEndTask;
import com.cyvevia.util.model.ListEvent;
import com.cyvevia.util.model.ListListener;
import com.cyvevia.util.model.ObservableList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class ManagedObjectContext implements PropertyChangeListener
{

    public interface Listener
    {
        void objectsReplaced(Object[] oldObjects, Object[] newObjects);
        void objectsAdded(Object[] newObjects);
        void objectsRemoved(Object[] oldObjects);        
    }
    
    /**
     * A copy-on-write list, so a listener may add or remove listeners during a notification loop
     * without disturbing the iteration.
     */
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener inListener)
    {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!mListeners.contains(inListener)) {
            mListeners.add(inListener);
        }
    }

    public void removeListener(Listener inListener)
    {
        mListeners.remove(inListener);
    }
    
    public ManagedObjectContext() {
        // The list listener is attached before any object can be inserted, so every inserted
        // object gets this context.
        mObjects.addListListener(kObjectsListListener);
        // The default manager is installed through setUndoManager, so mUndoListener is attached
        // and the change count follows its undo and redo.
        setUndoManager(new ObservableUndoManager());
    }

    public ObservableUndoManager getUndoManager() {
        return mUndoManager;
    }

    /**
     * Replacing the manager moves mUndoListener from the old one to the new one. With a null
     * manager, propertyChange ignores every change.
     */
    public void setUndoManager(ObservableUndoManager inUndoManager) {
        if (mUndoManager != null) {
            mUndoManager.removeListener(mUndoListener);
        }
        mUndoManager = inUndoManager;
        if (mUndoManager != null) {
            mUndoManager.addListener(mUndoListener);
        }
    }

    public ManagedObjectModel getManagedObjectModel() {
        return mManagedObjectModel;
    }

    public CompoundEdit getCurrentEdit() {
        return mCurrentEdit;
    }

    List<ManagedObject> getObjects() {
        return mObjects;
    }

    /**
     * The count can go negative. Example: undoing twice from 0 gives -2, and hasChanges still
     * returns true.
     */
    public boolean hasChanges() {
        return getChangeCount() != 0;
    }

    public int getChangeCount() {
        return mChangeCount;
    }

    public void setChangeCount(int inChangeCount) {
        mChangeCount = inChangeCount;
    }

    /**
     * A compound edit that remembers the context it was recorded in.
     */
    private static class MOCCompoundEdit extends CompoundEdit {
        private MOCCompoundEdit(ManagedObjectContext inManagedObjectContext) {
            super();
            mManagedObjectContext = inManagedObjectContext;
        }

        private ManagedObjectContext mManagedObjectContext;

        public ManagedObjectContext getManagedObjectContext() {
            return mManagedObjectContext;
        }
    }

    /**
     * Changes made off the event thread and off the application main thread are logged but still
     * recorded. The change is dropped if there is no undo manager, the source is not a
     * ManagedObject, the property is not undoable, or undo registration is disabled.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        if (!SwingUtilities.isEventDispatchThread()
                && !Application.isMainThread()) {
            Application.getLogger().warning(
                    "Model is being modified outside of event dispatch thread.");
        }

        if (getUndoManager() == null
                || !(evt.getSource() instanceof ManagedObject)) { return; }

        ModeledObject object = (ModeledObject) evt.getSource();

        if (!object.isUndoableProperty(evt.getPropertyName())) { return; }

        if (!getUndoManager().isUndoRegistrationEnabled()) { return; }

        Application.getLogger().fine(
                "property=\"" + evt.getPropertyName() + "\", old=\""
                        + evt.getOldValue() + "\", new=\"" + evt.getNewValue()
                        + "\", source=\"" + evt.getSource() + "\"");

        // Uses the same lock as processPendingChanges, so a change cannot be added to an edit
        // while it is being ended. The first change opens a new compound edit, and later changes
        // join it until the flush.
        synchronized (mUndoUpdater) {
            if (getCurrentEdit() == null) {
                mCurrentEdit = new MOCCompoundEdit(this);
            }
            getCurrentEdit().addEdit(new UndoableModelEdit(evt));

            // Each recorded change asks mUndoUpdater to run processPendingChanges, whose
            // performTask is defined below.
            mUndoUpdater.schedule();
        }
    }

    /**
     * Objects enter and leave only through mObjects, so kObjectsListListener can set or clear
     * their context.
     */
    public void insertObject(ManagedObject inObject) {
        mObjects.add(inObject);
    }

    public void deleteObject(ManagedObject inObject) {
        // TODO make sure object is in this model
        mObjects.remove(inObject);
    }

    /**
     * Numbering starts at the map's current size. Example: with an empty map, three objects are
     * stored as 0, 1 and 2 in list order. makeObjectIndex builds the reverse mapping in the same
     * way.
     */
    void makeInvertedObjectIndex(Map<Integer, Object> ioMap) {
        for (ManagedObject o : mObjects) {
            ioMap.put(ioMap.size(), o);
        }
    }

    void makeObjectIndex(Map<Object, Integer> ioMap) {
        for (ManagedObject o : mObjects) {
            ioMap.put(o, ioMap.size());
        }
    }

    public Iterator objectIterator() {
        return mObjects.iterator();
    }

    /**
     * Returns a new array, so callers can hold it while the list changes.
     */
    public Object[] getAllObjects() {
        List<Object> objects = new ArrayList<Object>(mObjects.size());
        Iterator iter = objectIterator();
        while (iter.hasNext()) {
            objects.add(iter.next());
        }
        return objects.toArray(new Object[objects.size()]);
    }

    /**
     * The current edit is ended and cleared under the lock, so the next change starts a fresh
     * edit. It is then added to the undo manager outside the lock. With no pending edit this does
     * nothing.
     */
    public void processPendingChanges() {
        UndoableEdit edit;
        synchronized (mUndoUpdater) {
            if (getCurrentEdit() == null) { return; }

            edit = getCurrentEdit();

            getCurrentEdit().end();
            mCurrentEdit = null;

            Application.getLogger().fine("stop recording edit");
        }

        getUndoManager().addEdit(edit);
    }

    /**
     * On replacement, old objects are detached before new ones are attached. An object that
     * appears in both ends up attached to this context.
     */
    private final ListListener kObjectsListListener = new ListListener() {

        public void contentsChanged(ListEvent e) {
            for (Object object : e.getOldValues()) {
                ((ManagedObject) object).setManagedObjectContext(null);
            }
            for (Object object : e.getNewValues()) {
                ((ManagedObject) object)
                        .setManagedObjectContext(ManagedObjectContext.this);
            }
            for (Listener l : mListeners)
            {
                l.objectsReplaced(e.getOldValues(), e.getNewValues());
            }
        }

        public void intervalAdded(ListEvent e) {
            for (Object object : e.getNewValues()) {
                ((ManagedObject) object)
                        .setManagedObjectContext(ManagedObjectContext.this);
            }
            for (Listener l : mListeners)
            {
                l.objectsAdded(e.getNewValues());
            }
        }

        public void intervalRemoved(ListEvent e) {
            for (Object object : e.getOldValues()) {
                ((ManagedObject) object).setManagedObjectContext(null);
            }
            for (Listener l : mListeners)
            {
                l.objectsRemoved(e.getOldValues());
            }
        }
    };

    private ManagedObjectModel mManagedObjectModel = new ManagedObjectModel();
    private ObservableUndoManager mUndoManager;
    private CompoundEdit mCurrentEdit = null;
    private int mChangeCount = 0;
    /**
     * Installed on each undo manager by setUndoManager.
     */
    private ObservableUndoManager.Listener mUndoListener = new UndoListener();
    private ObservableList<ManagedObject> mObjects = new ObservableList<ManagedObject>();

    /**
     * Its task flushes the pending compound edit through processPendingChanges.
     */
    private final EventLoopEndTask mUndoUpdater = new EventLoopEndTask() {
        @Override
        public void performTask() {
            processPendingChanges();
        }
    };

    /**
     * Moves the change count up by one per redo and down by one per undo, and resets it to 0 when
     * the manager is cleared.
     */
    private class UndoListener implements ObservableUndoManager.Listener {

        public void editRedone(ObservableUndoManager inUndoManager,
                UndoableEdit inEdit) {
            setChangeCount(getChangeCount() + 1);
        }

        public void editUndone(ObservableUndoManager inUndoManager,
                UndoableEdit inEdit) {
            setChangeCount(getChangeCount() - 1);
        }

        public void undoManagerCleared(ObservableUndoManager inUndoManager) {
            setChangeCount(0);
        }
    }

}
