/*
 * Takes its columns from the TableModelColumn list of ColumnListTableModel and its rows from a
 * ListModel, so each cell is the column's value at that row index. A private listener on the
 * current list relays list add, remove and change events as table row events with the same index
 * range.
 */
package com.cyvevia.awt.table;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

@SuppressWarnings("unchecked")
public class ColumnListAndListModelTableModel<LM extends ListModel> extends ColumnListTableModel implements ListModelTableModel<LM> {

    public static final String kPropertyListModel = "listModel";
    
	public ColumnListAndListModelTableModel(LM inList) {
		super();
		setListModel(inList);
	}

	private LM mListModel;

	public LM getListModel() {
		return mListModel;
	}

    public void setListModel(LM inListModel) {
    	// The same instance returns early, avoiding a duplicate listener and a needless structure
    	// event.
    	if (mListModel == inListModel)
    		return;
    	
    	// The old list is unhooked first, so it can no longer send row events for a list this
    	// model no longer shows.
    	if (getListModel() != null) {
    		getListModel().removeListDataListener(mListDataListener);
    	}

    	mListModel = inListModel;
    	
    	if (getListModel() != null) {
    		getListModel().addListDataListener(mListDataListener);
    	}
    	
    	fireTableStructureChanged();
    }

    private final ListDataListener mListDataListener = new ListDataListener() {
    	@Override
    	public void intervalAdded(ListDataEvent e) {
    		fireTableRowsInserted(e.getIndex0(), e.getIndex1());
    	}
    	@Override
    	public void intervalRemoved(ListDataEvent e) {
    		fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
    	}
    	@Override
    	public void contentsChanged(ListDataEvent e) {
    		fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
    	}
    };

    @Override
    public int getRowCount() {
        // With no list set, the table is empty rather than failing.
        return (getListModel() == null) ? 0 : getListModel().getSize();
    }    
}
