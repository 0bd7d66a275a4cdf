/*
 * Wraps another table model and passes every query and write to it unchanged. Each change event
 * from the source is relayed to this model's own listeners. setSourceTableModel moves the listener
 * registration from the old source to the new one and fires no event for the swap itself.
 */
package com.cyvevia.awt.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableModelFilter extends AbstractTableModel implements TableModelListener {

    public TableModelFilter(TableModel inSourceTableModel) {
        super();
        setSourceTableModel(inSourceTableModel);
    }

    private TableModel mSourceTableModel;

    public TableModel getSourceTableModel() {
        return mSourceTableModel;
    }
    
    public void setSourceTableModel(TableModel inSourceTableModel) {
        // The old source is unregistered first, so its events stop reaching this model's listeners
        // once it is replaced.
        if (mSourceTableModel != null)
            mSourceTableModel.removeTableModelListener(this);
        mSourceTableModel = inSourceTableModel;
        if (mSourceTableModel != null)
            mSourceTableModel.addTableModelListener(this);
    }

	@Override
	public String getColumnName(int column) {
        return getSourceTableModel().getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
        return getSourceTableModel().getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return getSourceTableModel().isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		getSourceTableModel().setValueAt(aValue, rowIndex, columnIndex);
	}

	@Override
	public int getRowCount() {
		// Like every delegating method here, it needs a non-null source, or the call throws
		// NullPointerException.
		return getSourceTableModel().getRowCount();
	}

	@Override
	public int getColumnCount() {
		return getSourceTableModel().getColumnCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getSourceTableModel().getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// The source's event is re-fired as it is, with the same rows, columns and type; its
		// source field still names the wrapped model.
		fireTableChanged(e);
	}

}
