/*
 * Sets up a JTable's columns on a ColumnListTableModel. The constructor installs the model with
 * automatic column creation off. Each add call builds or takes a TableColumn, appends its model
 * column through the model and sets its visibility through XTable. close then binds column
 * visibility and widths to user defaults, and adds a sorter, when the constructor flags ask for
 * them.
 */
package com.cyvevia.awt.table;

import com.cyvevia.af.Application;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableBuilder {
    
    private JTable mTable;
    private ColumnListTableModel mModel;
    private boolean mSorting;
    private boolean mBindedToUserDefaults;
    private TableCellRenderer mTableCellRenderer;
    private TableCellEditor mTableCellEditor;
    
    public TableBuilder(JTable inTable, ColumnListTableModel inModel, boolean inSorting, boolean inBindedToUserDefaults) {
        mTable = inTable;
        mModel = inModel;
        mSorting = inSorting;
        mBindedToUserDefaults = inBindedToUserDefaults;
        // Turned off before setModel so installing the model does not create default columns from
        // it.
        mTable.setAutoCreateColumnsFromModel(false);
        mTable.setModel(inModel);
    }

    public void setTableCellEditor(TableCellEditor inTableCellEditor) {
        mTableCellEditor = inTableCellEditor;
    }

    public void setTableCellRenderer(TableCellRenderer inTableCellRenderer) {
        mTableCellRenderer = inTableCellRenderer;
    }

    public void add(TableColumn inTableColumn, TableModelColumn inModelColumn, boolean inVisible) {
        mModel.addColumnToTable(mTable, inTableColumn, inModelColumn);
        // Visibility is set only after the column is in both the model and the table.
        XTable.xtableForTable(mTable).setColumnVisible(inTableColumn, inVisible);
    }

    public void add(String inID, boolean inVisible, int inWidth, int inMinWidth, int inMaxWidth, TableCellRenderer inCellRenderer, TableCellEditor inCellEditor, TableModelColumn inModelColumn) {
        TableColumn tc = new TableColumn();
        tc.setWidth(inWidth);
        tc.setMinWidth(inMinWidth);
        tc.setMaxWidth(inMaxWidth);
        // The preferred width gets the same value, so the column starts at the given width.
        tc.setPreferredWidth(inWidth);
        tc.setCellRenderer(inCellRenderer);
        tc.setCellEditor(inCellEditor);
        tc.setIdentifier(inID);
        // The header text is looked up in the application resource bundle, using the column
        // identifier as the key.
        tc.setHeaderValue(Application.sharedInstance().getResourceBundle().getString(inID));
        add(tc, inModelColumn, inVisible);
    }

    public void add(String inID, int inWidth, int inMinWidth, int inMaxWidth, TableCellRenderer inCellRenderer, TableModelColumn inModelColumn) {
        // Visible by default and uses the builder's editor as it is at this call, so
        // setTableCellEditor must come first to apply.
        add(inID, true, inWidth, inMinWidth, inMaxWidth, inCellRenderer, mTableCellEditor, inModelColumn);
    }

    public void add(String inID, int inWidth, TableCellRenderer inCellRenderer, TableModelColumn inModelColumn) {
        // Minimum, maximum and width are equal, so the column keeps a fixed width.
        add(inID, inWidth, inWidth, inWidth, inCellRenderer, inModelColumn);
    }

    public void add(String inID, int inWidth, TableModelColumn inModelColumn) {
        // Uses the renderer from setTableCellRenderer, which is null if it was never set.
        add(inID, inWidth, inWidth, inWidth, mTableCellRenderer, inModelColumn);
    }
    
    public void close() {
        if (mBindedToUserDefaults) {
            XTable.xtableForTable(mTable).bindColumnVisibilityToUserDefaults();
            XTable.xtableForTable(mTable).bindColumnWidthToUserDefaults();
        }
        
        // The sorter is added last, after any binding to user defaults.
        if (mSorting)
            TableSorter.addSorterToTable(mTable);
    }

}
