/*
 * Keeps a table's columns as a list of TableModelColumn objects and hands each cell read, write
 * and edit check to the column at that model index, along with the row index. addColumnToTable and
 * removeColumnFromTable change this list and a JTable's view columns together. This keeps each
 * TableColumn's model index equal to its column's position in the list. Subclasses supply the row
 * count.
 */
package com.cyvevia.awt.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class ColumnListTableModel extends AbstractTableModel {
    
    /**
     * The position in this list is the model column index used by getValueAt, setValueAt and
     * isCellEditable.
     */
    private List<TableModelColumn> mColumns = new ArrayList<TableModelColumn>();

    @Override
	public int getColumnCount() {
		return mColumns.size();
	}

    @Override
	public Class getColumnClass(int columnIndex) {
		// With no columns it returns null instead of failing on get(0); once columns exist, an
		// index out of range still throws.
		return getColumnCount() == 0 ? null : mColumns.get(columnIndex).getDataClass();
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return getColumnCount() == 0 ? null : mColumns.get(columnIndex).getTitle();
	}
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
    	return mColumns.get(columnIndex).getObjectAt(rowIndex);
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	mColumns.get(columnIndex).setObjectAt(rowIndex, aValue);
    }
    
    protected List<TableModelColumn> getColumns() {
    	return mColumns;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	return mColumns.get(columnIndex).isEditable(rowIndex);
    }
    

    /**
     * Auto-creation is switched off so the table does not rebuild its columns from the model and
     * discard this TableColumn. The new model index is the current count, where add places the
     * column: with three columns it gets index 3.
     */
    public void addColumnToTable(JTable inTable, TableColumn inTableColumn, TableModelColumn inModelColumn) {
    	inTable.setAutoCreateColumnsFromModel(false);
    	inTableColumn.setModelIndex(getColumnCount());
    	getColumns().add(inModelColumn);
    	inTable.addColumn(inTableColumn);
    }

    public void removeColumnFromTable(JTable inTable, TableColumn inTableColumn) {
    	// Removes the model column by its index, then shifts every view column with a higher model
    	// index down by one to match the list. Removing index 1 from 0,1,2,3 turns 2 and 3 into 1
    	// and 2.
    	getColumns().remove(inTableColumn.getModelIndex());
    	

		for (int i=0; i<inTable.getColumnCount(); i++) {
			TableColumn tc = inTable.getColumnModel().getColumn(i);
			if (tc.getModelIndex() > inTableColumn.getModelIndex()) {
				tc.setModelIndex(tc.getModelIndex()-1);
			}
		}
    	
    	// The view column is dropped last; the loop left its own index unchanged, since it is not
    	// above itself.
    	inTable.removeColumn(inTableColumn);
    }
    

    /**
     * A column with only a data class and a title: every cell reads as null, writes are ignored,
     * and no cell is editable.
     */
    public static class ModelColumn implements TableModelColumn {
        private Class mDataClass;
        private String mTitle;

        public ModelColumn() {
            // The defaults are an empty title and Object as the data class.
            this("");
        }

        public ModelColumn(String inTitle) {
            this(Object.class, inTitle);
        }

        public  ModelColumn(Class inDataClass) {
            this(inDataClass, "");
        }
        
        public  ModelColumn(Class inDataClass, String inTitle) {
            mDataClass = inDataClass;
            mTitle = inTitle;
        }
        
        @Override
        public Class getDataClass() {
            return mDataClass;
        }

        @Override
        public Object getObjectAt(int inIndex) {
            return null;
        }

        @Override
        public void setObjectAt(int inIndex, Object inValue) {
        }

        @Override
        public boolean isEditable(int inIndex) {
            return false;
        }

        @Override
        public String getTitle() {
            return mTitle;
            
        }

        public void setDataClass(Class inDataClass) {
            mDataClass = inDataClass;
        }

        public void setTitle(String inTitle) {
            mTitle = inTitle;
            
        }
    }
}
