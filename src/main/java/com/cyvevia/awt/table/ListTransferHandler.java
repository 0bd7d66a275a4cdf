/*
 * Handles drag-and-drop and clipboard transfer for lists and tables; subclasses read the selection
 * and add, remove or move objects. createTransferable records the selected objects and the source,
 * then offers the list flavor, plain text, or both. importData adds received objects at the
 * target's first selected index; for a drop back onto the source it only records that index.
 * exportDone then does the recorded move or copy inside the source, or removes the objects after a
 * move elsewhere, and clears the shared drag state.
 */
package com.cyvevia.awt.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

public abstract class ListTransferHandler extends TransferHandler {
	@SuppressWarnings("unchecked")
	public static DataFlavor getListDataFlavor(Class inListElementClass) {
		try {
			return new DataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType+
					";class="+List.class.getName()+
					";element="+inListElementClass.getName());
		} catch (ClassNotFoundException ex) {
			// Rethrown unchecked so callers need no checked handling.
			throw new RuntimeException(ex);
		}
	}
	
    /**
     * A negative marker meaning no drop onto the source was recorded; exportDone tests for it and
     * restores it after every export.
     */
    private static final int kNoDrop = -2;

    /**
     * Flavor to use for exporting and importing the objects.
     */
    private DataFlavor mDataFlavor = null;
    
    /**
     * Index where to drop dragged objects in the table.
     */
    private int mDropIndex = kNoDrop;
    
    private boolean mAllowsLocalCopy = true;
    public boolean isAllowsLocalCopy() {
		return mAllowsLocalCopy;
	}
	public void setAllowsLocalCopy(boolean inAllowsLocalCopy) {
		mAllowsLocalCopy = inAllowsLocalCopy;
	}

	public boolean isAllowsLocalMove() {
		return mAllowsLocalMove;
	}
	public void setAllowsLocalMove(boolean inAllowsLocalMove) {
		mAllowsLocalMove = inAllowsLocalMove;
	}

	public boolean isAllowsTextExport() {
		return mAllowsTextExport;
	}
	public void setAllowsTextExport(boolean inAllowsTextExport) {
		mAllowsTextExport = inAllowsTextExport;
	}

	private boolean mAllowsLocalMove = true;
    private boolean mAllowsTextExport = true;
    
	/**
     * Set of objects that we drag
     */
    private Collection mSelectedObjects = null;

    /**
     * Component where objects are dragged from
     */
    private JComponent mSource;

    /**
     * Leaves the flavor null and turns off local copy and move, so text export is the only
     * possible transfer, offered as COPY.
     */
    protected ListTransferHandler() {
    	setAllowsLocalCopy(false);
    	setAllowsLocalMove(false);
    }
    

    public ListTransferHandler(Class inListElementClass) {
    	this(getListDataFlavor(inListElementClass));
    }

    public ListTransferHandler(DataFlavor inDataFlavor) {
        mDataFlavor = inDataFlavor;
    }
    
    public DataFlavor getDataFlavor() {
        return mDataFlavor;
    }
    
    public void setDataFlavor(DataFlavor inDataFlavor) {
        mDataFlavor = inDataFlavor;
    }
    
    @Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        // Accepts only when an offered flavor equals this handler's flavor. With a null flavor,
        // equals(null) is false and nothing is accepted.
        for (DataFlavor df: transferFlavors) {
            if (df.equals(getDataFlavor()))
                return true;
        }
        return false;
    }
    
    @Override
	protected Transferable createTransferable(JComponent c) {
        // The selection and source are kept for importData and exportDone. The list flavor is
        // offered only when a flavor is set and local copy or move is allowed.
        mSelectedObjects = getSelectedObjects(c);
        mSource = c;

        List<DataFlavor> dfs = new ArrayList<DataFlavor>(2);
        
        if (getDataFlavor() != null && (isAllowsLocalCopy() || isAllowsLocalMove()))
            dfs.add(getDataFlavor());
        if (isAllowsTextExport())
            dfs.add(DataFlavor.stringFlavor);
        return new ListTransferable(c, dfs.toArray(new DataFlavor[0]));
    }

    @Override
	protected void exportDone(JComponent source, Transferable data, int action) {

        // A recorded drop index means importData saw a drop onto the source itself and deferred
        // the work, so the move or copy happens here within one component.
        if (mDropIndex != kNoDrop) {
            if (mSelectedObjects != null) {
                if (action == MOVE) {
                    moveObjects(source, mSelectedObjects, mDropIndex);
                } else if (getDataFlavor() != null && action == COPY) {
                    addObjects(source, mDropIndex, mSelectedObjects);
                }
            }
        } else {
            // For a drop elsewhere, the source loses the objects only on MOVE when the receiver
            // asked for this handler's list flavor. A move taken as text leaves the source
            // untouched.
            boolean internalTransfer = data instanceof ListTransferable && getDataFlavor() != null && getDataFlavor().equals(((ListTransferable)data).getRequestedFlavor());
            if (action == MOVE && mSelectedObjects != null && internalTransfer)
                removeObjects(source, mSelectedObjects);
        }

        // Cleared so the next drag does not see a stale selection, source or drop index.
        mSelectedObjects = null;
        mDropIndex = kNoDrop;
        mSource = null;
    }

    @Override
	public int getSourceActions(JComponent c) {
    	// COPY is offered for list copy or text export; MOVE is offered only with a flavor and
    	// local move allowed.
    	int action = NONE;
        if ((getDataFlavor() != null && isAllowsLocalCopy()) || isAllowsTextExport())
            action |= COPY;
        if (getDataFlavor() != null && isAllowsLocalMove())
            action |= MOVE;
        return action;
    }

    @Override
	public boolean importData(JComponent inTarget, Transferable inTransferable) {
        if (!canImport(inTarget, inTransferable.getTransferDataFlavors()))
            return false;

		// The target's selection gives the drop position, using the first index: selected rows 4
		// and 7 mean an insert at 4. With no selection the import is refused.
		int[] dropIndices = getSelectedIndices(inTarget);
        if (dropIndices.length == 0)
            return false;

        int dropIndex = dropIndices[0];
        // For a drop onto the drag's own source, nothing is read; the index is stored and
        // exportDone performs the move or copy.
        if (inTarget.equals(mSource) && mSelectedObjects != null) {
            mDropIndex = dropIndex;
            return true;
        }

        List data;
        try {
            // Other targets read the list in this handler's flavor and add it; read failures are
            // rethrown unchecked.
            data = (List)inTransferable.getTransferData(getDataFlavor());
        } catch (UnsupportedFlavorException ex) {
        	throw new RuntimeException(ex);
        } catch (IOException ex) {
        	throw new RuntimeException(ex);
        }
        
        addObjects(inTarget, dropIndex, data);
        
        return true;
    }
    
    protected abstract Collection getSelectedObjects(JComponent inComponent);

	protected abstract int[] getSelectedIndices(JComponent inComponent);

	protected abstract void addObjects(JComponent inComponent, int inIndex, Collection inObjects);

	protected abstract void removeObjects(JComponent inComponent, Collection inObjects);

    protected abstract void moveObjects(JComponent inComponent, Collection inObjects, int inIndex);

    
    
    /**
     * Characters that would break tab-separated text: double quote, tab, newline and carriage
     * return.
     */
    private static final Pattern kBadTextForTabExport = Pattern.compile("[\"\t\n\r]");

    /**
     * Reads the source's selection when data is requested, not when created. It also remembers the
     * last requested flavor, which exportDone checks.
     */
    public class ListTransferable implements Transferable {
        private JComponent mSource;
        private DataFlavor mRequestedFlavor;
        private DataFlavor[] mTransferFlavors;

        public ListTransferable(JComponent inSource, DataFlavor[] inTransferFlavors) {
            mSource = inSource;
            mTransferFlavors = inTransferFlavors;
        }

        public DataFlavor getRequestedFlavor() {
            return mRequestedFlavor;
        }

        private String normalizeStringForTextExport(Object inObject) {
        	if (inObject == null) {
                return "";
            }
        	String text = inObject.toString();
            if (kBadTextForTabExport.matcher(text).find()) {
                // Wraps the text in quotes and doubles inner quotes, so 5" pipe becomes "5""
                // pipe".
                text = '"' + text.replace("\"", "\"\"") + '"';
            }
            return text;
        }
        
        @Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            mRequestedFlavor = flavor;
            // The list flavor returns the subclass's current selection for the source.
            if (getDataFlavor() != null && getDataFlavor().equals(flavor)) {
                return getSelectedObjects(mSource);
            } else if (DataFlavor.stringFlavor.equals(flavor)) {
                StringBuffer sb = new StringBuffer();

                // A table yields one line per selected row and tab-separated cells in view column
                // order. Indexes are converted to the model so sorted or reordered tables export
                // what is shown.
                if (mSource instanceof JTable) {
                    JTable tbl = (JTable)mSource;
                    
                    int colCount = tbl.getColumnCount();
                    
                    TableModel model = tbl.getModel();

                    for (int r: tbl.getSelectedRows()) {
                        for (int c = 0; c < colCount; ++c) {
                            Object o = model.getValueAt(tbl.convertRowIndexToModel(r), tbl.convertColumnIndexToModel(c));
                            if (c > 0) 
                                sb.append("\t");
                            sb.append(normalizeStringForTextExport(o));
                        }
                        sb.append("\n");
                    }
                } else if (mSource instanceof JList) {
                    JList list = (JList)mSource;
                    // A JList yields one selected value per line; any other component uses the
                    // subclass selection the same way.
                    for (Object o: list.getSelectedValues()) {
                        sb.append(normalizeStringForTextExport(o)).append("\n");
                    }
                } else {
                    for (Object o: getSelectedObjects(mSource)) {
                    	sb.append(normalizeStringForTextExport(o)).append("\n");
                    }
                }
                return sb.toString();
            }
            // Reached for any flavor other than these two.
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
		public DataFlavor[] getTransferDataFlavors() {
            return mTransferFlavors;
        }

        @Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor df: getTransferDataFlavors()) {
                if (df.equals(flavor))
                    return true;
            }
            return false;
        }
    }

}
