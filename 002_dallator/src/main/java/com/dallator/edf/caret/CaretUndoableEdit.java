/*
 * Takes a snapshot of a caret's dot, mark, selected ranges and selection type when it is
 * constructed, storing them as mementos. It puts the caret back to that snapshot on undo, or on
 * redo when applyOnRedo is set. undo and redo must alternate, beginning from the done state. die()
 * drops the snapshot and the caret and makes both calls impossible. Restoring rebuilds every point
 * against the component's current document and replaces the caret's selection in one select call.
 */
package com.dallator.edf.caret;

import com.dallator.editor.XMLDocumentView;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.PointMemento;
import com.dallator.xml.core.view.css.CaretPosition;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

/**
 * This is a tiny implementation of the javax.swing.undo.UndoableEdit
 * interface that is used to support the undo/redo of selections.
 *
 */
public class CaretUndoableEdit implements UndoableEdit {

    /** the current state of this edit. */
    private boolean done = true;

    /** the current edit object state. false if an object {@link #die()} has been called */
    private boolean alive = true;

    /** the cursor holder to work on. */
    private Caret caret = null;

    /**
     * condition flag indicating whether the selection is restored on
     * redo instead of on undo.
     */
    private boolean applyOnRedo = false;

    /** the before dot position */
    private PointMemento dotMemento = null;

    /** the before mark position */
    private PointMemento markMemento = null;

    /** the before selection list */
    private PointMemento[] selectionMementos = null;

    /** the before selection type */
    private int selectionType = 0;

    /** Constructor. */
    public CaretUndoableEdit(Caret caret, boolean applyOnRedo) {
        this.caret = caret;
        this.applyOnRedo = applyOnRedo;
        // The snapshot reflects the caret at construction time, so the edit must be created before
        // the selection it should restore is changed.
        final BoundaryPoint dot = caret.getDot();
        final BoundaryPoint mark = caret.getMark();
        final CaretRange[] selections = caret.getSelectionList();
        if (dot != null) {
           dotMemento = new PointMemento(dot);
        }
        if (mark != null) {
           markMemento = new PointMemento(mark);
        }
        selectionType = caret.getSelectionType(); 
        if (selections != null) {
           final int sz = selections.length;
           if (sz > 0) {
              // Each range takes two slots: its start at 2i and its end at 2i + 1. With 3 ranges
              // there are 6 slots, and range 1 fills slots 2 and 3. A null range leaves both of
              // its slots null, and an empty array leaves selectionMementos null.
              selectionMementos = new PointMemento[sz*2];
              for (int i = 0; i < sz; i++) {
                  final CaretRange range = selections[i];
                  if (range != null) {
                     selectionMementos[(i * 2)] = new PointMemento(range.getStart());
                     selectionMementos[(i * 2) + 1] = new PointMemento(range.getEnd());
                  }
              }
           }
        }
    }

    /**
     * Undo the selections; i.e. restore them to their last state.
     */
    public void undo() throws CannotUndoException {
        // The finally block flips done even when restoring throws, so after a failed undo, redo
        // becomes the allowed call. The failure is rethrown as CannotUndoException with the
        // original as its cause.
        if (alive && done) {
           try {
              // With applyOnRedo set, undo only flips the state, and redo does the restoring.
              if (!applyOnRedo) {
                 restoreCaret();
              }
           } catch (Exception ex) {
               CannotUndoException e = new CannotUndoException();
               e.initCause(ex);
               throw e;
           } finally {
               done = false;
           }
        } else {
            throw new CannotUndoException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean canUndo() {
        return alive && done;
    }

    /**
     * Redo the selections; i.e. invert the last done undo edit.
     */
    public void redo() throws CannotRedoException {
        // Mirrors undo: the state flips in finally, and a failure is wrapped as
        // CannotRedoException.
        if (alive && !done) {
            try {
                if (applyOnRedo) {
                    restoreCaret();
                }
            } catch (Exception ex) {
                CannotRedoException e = new CannotRedoException();
                e.initCause(ex);
                throw e;
            } finally {
                done = true;
            }
        } else {
            throw new CannotRedoException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean canRedo() {
        return alive && !done;
    }

    /**
     * {@inheritDoc}
     */
    public boolean addEdit(UndoableEdit anEdit) {
        // This edit never absorbs or replaces others, so each one stays a separate step on an undo
        // stack.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean replaceEdit(UndoableEdit anEdit) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSignificant() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getPresentationName() {
        // not supported yet
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getRedoPresentationName() {
        // not supported yet
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getUndoPresentationName() {
        // not supported yet
        return null;
    }

    /**
     * After this call, done is true and alive is false, so canUndo and canRedo both return false
     * and undo or redo throw.
     */
    public void die() {
        if (alive) {
           done = true;
           alive = false;
           caret = null;
           dotMemento = null;
           markMemento = null;
           selectionMementos = null;
        }
    }

    private BoundaryPoint restorePosition(PointMemento point, Document doc) {
        BoundaryPoint dotPoint = null;
        if (point != null) {
           dotPoint = point.toPoint(doc);
        }
        return dotPoint;
    }

    /**
     * Builds one range for each pair of slots. An entry stays null when either end had no memento
     * or could not be mapped into the document.
     */
    private CaretRange[] restoreSelections(PointMemento[] memento, Document doc) {
        if (memento != null && doc != null) {
           final int sz = memento.length/2;
           final CaretRange[] selections = new CaretRange[sz];
           for (int i = 0; i < sz; i++) {
               PointMemento startMemento = memento[(i*2)+0];
               PointMemento endMemento = memento[(i*2)+1];
               BoundaryPoint start = restorePosition(startMemento, doc);
               BoundaryPoint end = restorePosition(endMemento, doc);
               if (start != null && end != null) {
                  selections[i] = new CaretRange(start, end);
               }
           }
           return selections;
        } else {
           return null;
        }
    }

    /**
     * Null after die() has cleared the caret, or when the caret has no component.
     */
    private Document getDocument() {
        if (caret != null) {
            XMLDocumentView comp = caret.getComponent();
            if (comp != null) {
                return comp.getDocument();
            }
        }
        return null;
    }

    /**
     * Nothing changes without a document. The caret is also left alone when neither a dot position
     * nor a selection array could be rebuilt. Otherwise it is cleared and then given the restored
     * dot, mark, ranges and selection type.
     */
    private void restoreCaret() {
        final Document doc = getDocument();
        if (doc != null) {
            final BoundaryPoint dotPoint = restorePosition(dotMemento, doc);
            final BoundaryPoint markPoint = restorePosition(markMemento, doc);
            final CaretRange[] selections = restoreSelections(selectionMementos, doc);
            CaretPosition dot = caret.getBoxViewBoundary(dotPoint);
            CaretPosition mark = caret.getBoxViewBoundary(markPoint);
            if (dot != null || selections != null) {
                caret.clear();
                caret.select(dot, mark, selections, true, true, true, true, selectionType);
            }
        }
    }

} // end-of-class CaretUndoableEdit
