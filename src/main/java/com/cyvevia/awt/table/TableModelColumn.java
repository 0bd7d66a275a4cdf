/*
 * The data side of one table column: its class, title, and per-row value access and editability.
 */
package com.cyvevia.awt.table;

public interface TableModelColumn {
    
    Class getDataClass();
    
    Object getObjectAt(int inIndex);

    void setObjectAt(int inIndex, Object inValue);

    boolean isEditable(int inIndex);
    
    String getTitle();
}
