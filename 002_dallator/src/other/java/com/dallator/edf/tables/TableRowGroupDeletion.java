/*
 * Deletes table rows, with the action code picking the path: a span from a first to a last row
 * inside one row group, or a single node. For a span, rows are walked backward from the end row. A
 * reused RowDeleteOperation checks or deletes each row, and the highest deletability code seen is
 * kept. A single node goes through a silent ContentOperation when the kit does not mark it as
 * restricted from deletion. kit, toolkit and pending rows are held only during doEdit and released
 * afterwards.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This class is responsible for deleting table rows. Depending on the action
 * it handles a range of rows within one row group, a single node, or a
 * physical deletion of rows; the outcome is available from getResult().<BR>
 * Note: row groups are rows which share a common grouping element.
 */
public class TableRowGroupDeletion extends EditOperation {
    /**
     * The span is given either by group or by the firstRow/lastRow pair. setGroup clears both
     * rows, and each row setter clears group.
     */
    private Node group, firstRow, lastRow;
    /**
     * result is reset to 3 on every doEdit run, and only action 1 overwrites it.
     */
    private int mode, action, result;
    private List rows;
    private XMLEditorKit kit;
    private TableToolkit toolkit;
    /**
     * Rows found deletable while a whole-span trial is still possible. They are deleted only if
     * the trial is abandoned.
     */
    private ArrayList pendingRows;
    private RowDeleteOperation deleteChecker;
    private ContentOperation rowRemover;

    public TableRowGroupDeletion() {
        this(null);
    }

    public TableRowGroupDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Group Deletion");
    }

    public void setGroup(Node group) {
        this.group = group;
        firstRow = null;
        lastRow = null;
    }

    public Node getGroup() {
        return group;
    }

    public void setFirstRow(Node node) {
        firstRow = node;
        group = null;
    }

    public Node getFirstRow() {
        return firstRow;
    }

    public void setLastRow(Node node) {
        lastRow = node;
        group = null;
    }

    public Node getLastRow() {
        return lastRow;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setRows(List rows) {
        this.rows = rows;
    }

    public List getRows() {
        return rows;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);
        if (deleteChecker != null) deleteChecker.setEditorKit(kit);
        if (rowRemover != null) rowRemover.setEditorKit(kit);

    }

    public int getResult() {
        return result;
    }

    @Override
    public void doEdit() {
        resetResult();
        try {
            kit = getEditorKit();
            toolkit = getTableToolkit();
            // Because && binds tighter than ||, the work runs when a kit exists and either both
            // boundary rows or a group is set.
            if ((kit != null) && ((firstRow != null) &&
                    (lastRow != null) || (group != null))) {
                Node start;
                Node end;
                switch (action) {
                case 1:
                    deleteRowGroup(startRow(), endRow());
                    break;
                case 2:
                    // Action 2 uses group directly, so it does nothing when only row boundaries
                    // were set, because the row setters null group.
                    deleteRow(group);
                    break;
                case 3:
                    start = startRow();
                    end = endRow();
                    // Action 3 runs deletion pass 2 over the span only when the toolkit finds a
                    // table for the row group found for start and end. Its outcome code is
                    // discarded, so result stays 3.
                    Node issuer = findRowGroup(start, end);
                    if (toolkit.getTableForGroup(issuer) != null) {
                        resolveRange(start, end, 2);
                    }
                    break;
                default:
                    break;
                }
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Runs check pass 1 over the span and maps its outcome to result. For outcome 1, deletability
     * is 3 in mode 1 or else asked from the kit, and any value other than 1 triggers the real pass
     * 2. For outcome 2, result is 1 for a restriction container and 2 otherwise. For outcome 3,
     * result is 3. If start and end share no group, nothing changes.
     */
    private void deleteRowGroup(Node start, Node end) {
        Node issuer = findRowGroup(start, end);
        if (issuer != null) {
            switch (resolveRange(start, end, 1)) {
            case 1:
                int deletability = ((mode == 1) ?
                        3 :
                        kit.determineDeletability(
                                issuer, isSilent()));
                if (deletability != 1) {
                    resolveRange(start, end, 2);
                }
                result = deletability;
                break;
            case 2:
                if (kit.isRestrictionContainer(issuer)) {
                    result = 1;
                } else {
                    result = 2;
                }
                break;
            case 3:
                result = 3;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Walks from end back to start, calls checkRow on each row and keeps the highest code,
     * starting from 1 under trial and 3 otherwise. trial holds when mode is not 1 and the toolkit
     * finds no row before start and none after end. Under trial, rows returning 1 are queued; the
     * first other code flushes the queue with pass 2 and ends the trial. Example: three rows all
     * returning 1 under trial are queued, never flushed, dropped at the end, and the result is 1.
     */
    private int resolveRange(Node start, Node end, int deletion) {
        boolean trial = (mode != 1) &&
                (toolkit.lastRowFrom(start.getPreviousSibling()) == null) &&
                (toolkit.firstRowFrom(end.getNextSibling()) == null);
        boolean done = false;
        int result = (trial) ? 1 : 3;
        Node current = end;
        while (current != null) {
            // previous is read before the row is checked, so the walk does not depend on current
            // after checkRow runs.
            Node previous = toolkit.lastRowFrom(current.getPreviousSibling());
            done = (current == start);
            int tmp = checkRow(current, deletion);
            if (tmp > result) result = tmp;
            if (tmp == 1) {
                if (trial) addPending(current);
                else checkRow(current, 2);
            } else if (trial) {
                flushPending();
                trial = false;
            }
            // The loop stops at start, or earlier when no previous row exists.
            if (done) break;
            else current = previous;
        }
        if (pendingRows != null) pendingRows.clear();
        return result;
    }

    /**
     * The parameter mode is the deletion pass and goes to setOperation. The field this.mode is
     * passed separately as the checker's mode.
     */
    private int checkRow(Node row, int mode) {
        ensureChecker();
        deleteChecker.setRow(row);
        deleteChecker.setItems(getItems());
        deleteChecker.setSilent(isSilent());
        deleteChecker.setSelection(rows);
        deleteChecker.setMode(this.mode);
        deleteChecker.setOperation(adjustMode(row, mode));
        deleteChecker.doEdit();
        return deleteChecker.getDeletability();
    }

    private void addPending(Node row) {
        if (row != null) {
            if (pendingRows == null) pendingRows = new ArrayList();
            pendingRows.add(row);
        }
    }

    private void flushPending() {
        if ((pendingRows != null) && (!pendingRows.isEmpty())) {
            int pendingCount = pendingRows.size();
            for (int i = 0; i < pendingCount; i++) {
                checkRow((Node) pendingRows.get(i), 2);
            }
            pendingRows.clear();
        }
    }

    /**
     * Removes the node when the operation is silent, or when the kit does not report it as
     * restricted under the DELETABLE flag.
     */
    private void deleteRow(Node row) {
        if (row != null) {
            if (isSilent() || !kit.isRestrictedNode(
                    row, false, CssFlagMatcher.DELETABLE)) {
                ensureRemover();
                rowRemover.setTarget(row);
                rowRemover.setItems(getItems());
                rowRemover.doEdit();
            }
        }
    }

    private Node startRow() {
        return (firstRow != null) ? firstRow :
                toolkit.getFirstRowOfGroup(group);
    }

    private Node endRow() {
        return (lastRow != null) ? lastRow : toolkit.getLastRowOfGroup(group);
    }

    /**
     * Returns the shared group only when both rows have the same non-null row group and
     * DomUtil.compareOrder(end, start) is not negative; otherwise it returns null.
     */
    private Node findRowGroup(Node start, Node end) {
        Node group1 = toolkit.getRowGroupForRow(start);
        Node group2 = toolkit.getRowGroupForRow(end);
        if ((group1 != null) && (group2 == group1) &&
                (DomUtil.compareOrder(end, start) >= 0)) {
            return group1;
        }
        return null;
    }

    private int adjustMode(Node row, int mode) {
        // the only row of its group is escalated from mode 2 to mode 3
        if ((mode == 2) &&
                toolkit.isOnlyChildTableItem(row)) return 3;
        else return mode;
    }

    private void resetResult() {
        result = 3;
    }

    private void releaseState() {
        kit = null;
        toolkit = null;
        if (pendingRows != null) pendingRows.clear();
    }

    private void ensureChecker() {
        if (deleteChecker == null) deleteChecker =
                new RowDeleteOperation(kit);
    }

    private void ensureRemover() {
        if (rowRemover == null) {
            rowRemover = new ContentOperation(kit);
            // Set silent once at creation; deleteRow makes its own restriction check before using
            // it.
            rowRemover.setSilent(true);
        }
    }

}
