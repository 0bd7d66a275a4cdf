/*
 * A table model whose row source is a ListModel that can be read and replaced.
 */
package com.cyvevia.awt.table;

import javax.swing.ListModel;
import javax.swing.table.TableModel;

public interface ListModelTableModel<LM extends ListModel> extends TableModel {
	LM getListModel();
	void setListModel(LM inListModel);
}
