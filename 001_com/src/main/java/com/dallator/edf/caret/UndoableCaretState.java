/*
 * Takes a snapshot of the caret's dot, mark, selection ranges and selection type as tree paths
 * when built, and fits into Swing's undo framework as an UndoableEdit that puts the caret back
 * after a document change. The redoApplies flag picks the direction in which the snapshot is
 * restored: undo restores it when the flag is false, redo when it is true. This lets one snapshot
 * taken before an edit and one taken after it bracket that edit. executed and alive follow the
 * UndoableEdit life cycle: the edit starts as done, undo and redo alternate, and die releases the
 * caret and paths.
 */
package com.dallator.edf.caret;

import com.dallator.edf.EditorComponent;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.TreePath;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

public class UndoableCaretState implements UndoableEdit {

    /**
     * Starts as true because the edit this snapshot goes with has already happened, so undo must
     * come first.
     */
    private boolean executed = true;
    private boolean alive = true;
    private Caret caret = null;

    private boolean redoApplies = false;

    // saving the state of the last edit for restoring
    private TreePath dotPath = null;
    private TreePath markPath = null;
    /**
     * Holds two paths per range, the start at index 2i and the end at 2i+1; for example, three
     * ranges give six entries. A null range leaves both slots null.
     */
    private TreePath[] selectionPaths = null;
    private int selectionType = 0;

    /**
     * Positions are stored as tree paths and turned back into boundary points against the
     * component's document only when restored.
     */
    public UndoableCaretState(Caret caret, boolean redoApplies) {
        this.caret = caret;
        this.redoApplies = redoApplies;
        // save present selection
        BoundaryPoint dot = caret.getDot();
        BoundaryPoint mark = caret.getMark();
        BoundaryContainer[] selection = caret.getSelectionList();

        if (dot != null) {
            dotPath = new TreePath(dot);
        }
        if (mark != null) {
            markPath = new TreePath(mark);
        }
        selectionType = caret.getSelectionType();

        if (selection != null) {
            int selectionCount = selection.length;
            if (selectionCount>0) {
	            // An empty selection list leaves selectionPaths null, so a later restore passes a
	            // null selection.
	            selectionPaths = new TreePath[selectionCount*2];
	            for (int i=0; i<selectionCount; i++) {
	                BoundaryContainer selectionContainer = selection[i];
	                if (selectionContainer != null) {
	                    selectionPaths[i*2] = new TreePath(selectionContainer.getStartBoundaryPoint());
	                    selectionPaths[i*2+1] = new TreePath(selectionContainer.getEndBoundaryPoint());
	                }
	            }
            }
        }
    }

    /**
     * executed is cleared in the finally block even when restoring fails, so a failed undo still
     * allows redo. The failure is printed and reported as CannotUndoException.
     */
    public void undo() throws CannotUndoException {
        if (!alive || !executed) {
            throw new CannotUndoException();
        } else {
            try {
                if (!redoApplies) {
                    restoreSelection();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                throw new CannotUndoException();
            } finally {
                executed = false;
            }
        }
    }

    public boolean canUndo() {
        return alive && executed;
    }

    /**
     * Mirrors undo: executed is set again even if restoring throws.
     */
    public void redo() throws CannotRedoException {
        if (!alive || executed) {
            throw new CannotUndoException();
        } else {
            try {
                if (redoApplies) {
                    restoreSelection();
                }
            } catch (Throwable e) {
                throw new CannotRedoException();
            } finally {
                executed = true;
            }
        }
    }

    public boolean canRedo() {
        return alive && !executed;
    }

    /**
     * After die, canUndo and canRedo both return false, and the cleared caret makes getDocument
     * return null.
     */
    public void die() {
        if (alive) {
            executed = true;
            alive = false;
            caret = null;
            dotPath = null;
            markPath = null;
            selectionPaths = null;
        }
    }

    /**
     * Returning false keeps every snapshot a separate entry that never absorbs or replaces another
     * edit.
     */
    public boolean addEdit(UndoableEdit anotherEdit) {
        return false;
    }

    public boolean replaceEdit(UndoableEdit anotherEdit) {
        return false;
    }

    public boolean isSignificant() {
        return true;
    }

    public String getPresentationName() {
        return null;
    }

    public String getRedoPresentationName() {
        return null;
    }

    public String getUndoPresentationName() {
        return null;
    }

    private BoundaryPoint toBoundaryPoint(TreePath treePath, Document document) {
        if (treePath != null) {
            return treePath.getBoundaryPoint(document);
        } else {
            return null;
        }
    }

    /**
     * Pairs paths back into ranges; six paths give three containers. A pair with a missing end
     * leaves a null entry in the array.
     */
    private BoundaryContainer[] toBoundaryContainers(TreePath[] treePaths, Document document) {
        if (treePaths != null && document != null) {
            int pathCount = treePaths.length/2;
            BoundaryContainer[] containers = new BoundaryContainer[pathCount];
            for (int i=0; i<pathCount; i++) {
                BoundaryPoint start = toBoundaryPoint(treePaths[i*2], document);
                BoundaryPoint end = toBoundaryPoint(treePaths[i*2+1], document);
                if (start != null && end != null) {
                    containers[i] = new BoundaryContainer(start, end);
                }
            }
            return containers;
        } else {
            return null;
        }
    }

    private Document getDocument() {
        if (caret != null) {
            EditorComponent component = caret.getComponent();
            if (component != null) {
                return component.getDocument();
            }
        }
        return null;
    }

    /**
     * Nothing changes when the document is gone or when neither a dot view nor a selection could
     * be rebuilt. Otherwise the caret is cleared before select, so no old ranges remain, and the
     * saved selection type is applied.
     */
    private void restoreSelection() {
        Document document = getDocument();
        if (document != null) {
            BoundaryPoint dot = toBoundaryPoint(dotPath, document);
            BoundaryPoint mark = toBoundaryPoint(markPath, document);
            BoundaryContainer[] selection = toBoundaryContainers(selectionPaths, document);

            BoxViewBoundary dotView = caret.getBoxViewBoundary(dot);
            BoxViewBoundary markView = caret.getBoxViewBoundary(mark);

            if (dotView != null || selection != null) {
                caret.clear();
                caret.select(dotView, markView, selection,
                        true, true, true, true,
                        selectionType);
            }
        }
    }

}
