package com.cyvevia.util.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * <CODE>ReferenceListModel</CODE> creates a new ListModel, which consists
 * of the elements of other list models, in the order the models were added.
 * It provides a unified interface for adding and removing elements in the
 * underlying models and forwards their change notifications with the
 * indices translated to this model.
 * 
 * @see javax.swing.DefaultListModel
 * @see javax.swing.ListModel
 * @see java.util.List
 */
public class ReferenceListModel extends AbstractListModel {

	/**
	 * Index order follows this list: the elements of a model come after those of every earlier
	 * model.
	 */
	private List<ListModel> mModels = new ArrayList<ListModel>();
	
	public ReferenceListModel() {
	}

	public ReferenceListModel(ListModel inModel) {
		addListModel(inModel);
	}
	
	/**
	 * This returns the live list. A model added directly to it gets no listener registered.
	 */
	public List<ListModel> getModels() {
		return mModels;
	}
	
	/**
	 * Existing elements of the added model produce no intervalAdded event.
	 */
	public void addListModel(ListModel inModel) {
		getModels().add(inModel);
		inModel.addListDataListener(mListDataListener);
	}
	
	public int getSize() {
		int size=0;
		for (ListModel listModel : getModels()) {
			size += listModel.getSize();
		}
		return size;
	}

	/**
	 * The index is reduced by each earlier model's size. With sizes 3 and 4, index 5 maps to index
	 * 2 of the second model. An index past the end returns null.
	 */
	public Object getElementAt(int index) {
		Object element=null;
		for (ListModel lm : getModels()) {
			int size = lm.getSize();
			if (index < size) {
				 element = lm.getElementAt(index);
				 break;
			}
			index -= size;
		}
		return element;
	}

	/**
	 * A model's offset is the sum of the sizes of the models before it, or -1 if it is absent.
	 * Models are compared by identity, so a model added twice always gets its first offset.
	 */
	private int firstIndexOfModel(Object inModel) {
		int size=0;
		for (ListModel lm : getModels()) {
			if (lm == inModel) return size;
			size += lm.getSize();
		}
		return -1;
	}
    
    public void addElement(Object obj) { // appends to the last model
		// Throws when no model has been added. A last model of any other type is left unchanged.
		ListModel lm = getModels().get(getModels().size()-1);
		if (lm instanceof List)
			((List)lm).add(obj);
		else if (lm instanceof DefaultListModel)
			((DefaultListModel)lm).addElement(obj);
		else if (lm instanceof MutableComboBoxModel)
			((MutableComboBoxModel)lm).addElement(obj);
    }

    public void insertElementAt(Object obj, int index) {
    	for (ListModel lm : getModels()) {
			// An index equal to a model's size goes to the start of the next model. With sizes 3
			// and 4, index 3 inserts at index 0 of the second model. An index equal to the total
			// size inserts nothing.
			if (index < lm.getSize()) {
				if (lm instanceof List)
					((List)lm).add(index, obj);
				else if (lm instanceof DefaultListModel)
					((DefaultListModel)lm).add(index, obj);
				else if (lm instanceof MutableComboBoxModel)
					((MutableComboBoxModel)lm).insertElementAt(obj, index);
				break;
			}
			index -= lm.getSize();
		}
    }

    public void removeElement(Object obj) {
    	for (ListModel lm : getModels()) {
    		// Only the first model that holds obj loses it, and only one occurrence is removed.
    		if (lm instanceof List) {
    			if (((List<?>)lm).contains(obj)) {
    				((List)lm).remove(obj);
    				break;
    			}
    		}
    		else if (lm instanceof DefaultListModel) {
    			if (((DefaultListModel)lm).contains(obj)) {
    				((DefaultListModel)lm).removeElement(obj);
    				break;
    			}
    		}
    		else if (lm instanceof MutableComboBoxModel) {
    			int idx=-1;
    			for (int i=0; i<lm.getSize(); i++) {
    				// For combo box models, obj must be non-null, since equals is called on it.
    				if (obj.equals(lm.getElementAt(i))) {
    					idx=i;
    					break;
    				}
    			}
    			if (idx >= 0) {
    				((MutableComboBoxModel)lm).removeElementAt(idx);
    				break;
    			}
    		}
		}
    }

    public void removeElementAt(int index) {
    	for (ListModel lm : getModels()) {
			if (index < lm.getSize()) {
				if (lm instanceof List)
					((List)lm).remove(index);
				else if (lm instanceof DefaultListModel)
					((DefaultListModel)lm).removeElementAt(index);
				else if (lm instanceof MutableComboBoxModel)
					((MutableComboBoxModel)lm).removeElementAt(index);
				break;
			}
			index -= lm.getSize();
		}
    }

    
	/**
	 * Listens to the ListDataEvents fired by the contained models. If the
	 * source model is part of this model, the indices are shifted by the
	 * model's offset and the event is fired again by this model.
	 */
	private ListDataListener mListDataListener = new ListDataListener() {
		// The offset depends only on the sizes of earlier models, so it stays correct after the
		// source model has already changed.
		public void intervalAdded(ListDataEvent e) {
			handleIntervalAdded(e.getSource(), e.getIndex0(), e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			handleIntervalRemoved(e.getSource(), e.getIndex0(), e.getIndex1());
		}

		public void contentsChanged(ListDataEvent e) {
			handleContentsChanged(e.getSource(), e.getIndex0(), e.getIndex1());
		}
	};

	protected void handleIntervalAdded(Object inSource, int inFirstIndex, int inLastIndex) {
        int idx = firstIndexOfModel( inSource );
        if (idx >= 0)
        		fireIntervalAdded(this, inFirstIndex+idx, inLastIndex+idx );
	}
	
	protected void handleIntervalRemoved(Object inSource, int inFirstIndex, int inLastIndex) {
        int idx = firstIndexOfModel( inSource );
        if (idx >= 0)
        		fireIntervalRemoved(this, inFirstIndex+idx, inLastIndex+idx );
	}

	protected void handleContentsChanged(Object inSource, int inFirstIndex, int inLastIndex) {
        int idx = firstIndexOfModel( inSource );
        if (idx >= 0)
        		fireContentsChanged(this, inFirstIndex+idx, inLastIndex+idx );
	}

 }
