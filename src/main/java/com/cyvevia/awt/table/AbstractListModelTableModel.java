/*
 * Presents a ListModel as table rows, leaving columns and cell values to subclasses. setListModel
 * moves one private listener from the old list to the new one. That listener turns each list add,
 * remove or change event into the table row event for the same index range, so views follow the
 * list.
 */
package com.cyvevia.awt.table;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractListModelTableModel<LM extends ListModel> extends AbstractTableModel implements ListModelTableModel<LM> {
	public AbstractListModelTableModel(LM inList) {
		super();
		setListModel(inList);
	}

	private LM mListModel;

	public LM getListModel() {
		return mListModel;
	}

    public void setListModel(LM inListModel) {
    	// Passing the list already held returns at once, so no second listener is added and no
    	// structure event is fired.
    	if (mListModel == inListModel)
    		return;
    	
    	if (getListModel() != null) {
    		getListModel().removeListDataListener(mListDataListener);
    	}

    	mListModel = inListModel;
    	
    	if (getListModel() != null) {
    		getListModel().addListDataListener(mListDataListener);
    	}
    	
    	// Fired after every real swap, including to or from null, because the whole row set may
    	// differ.
    	fireTableStructureChanged();
    }

    @SuppressWarnings("unchecked")
    private final ListDataListener mListDataListener = new ListDataListener() {
    	public void intervalAdded(ListDataEvent e) {
    		fireTableRowsInserted(e.getIndex0(), e.getIndex1());
    	}
    	public void intervalRemoved(ListDataEvent e) {
    		fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
    	}
    	public void contentsChanged(ListDataEvent e) {
    		fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
    	}
    };

    @Override
    public int getRowCount() {
        // A null list counts as zero rows.
        return (getListModel() == null) ? 0 : getListModel().getSize();
    }
    
}
