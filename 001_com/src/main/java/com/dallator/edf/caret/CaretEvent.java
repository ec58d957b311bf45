/*
 * Carries the caret that changed, plus two flags telling listeners whether its dot, its selection
 * or both were modified. The single-argument constructor leaves both flags false.
 */
package com.dallator.edf.caret;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

/**
 * CaretEvent
 *
 */
public class CaretEvent {

    // fields

    private Caret caret;
    private boolean dotModified;
    private boolean selectionModified;


    // constructor(s)

    public CaretEvent(Caret pCaret) {
        caret = pCaret;
    }

    public CaretEvent(Caret pCaret, boolean pDotModified, boolean pSelectionModified) {
        caret = pCaret;
        dotModified = pDotModified;
        selectionModified = pSelectionModified;
    }


    // properties

    public Caret getCaret() {
        return caret;
    }

    public boolean dotChanged() {
        return dotModified;
    }

    public boolean selectionChanged() {
        return selectionModified;
    }


    // object conventions

    public String toString() {
        // Reads the caret's current dot and selection when called, not the state at the time the
        // event was created.
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        if (dotModified) {
            buffer.append("newDot=");
            buffer.append(caret.getDot());
        }
        if (selectionModified) {
            // The comma separates the two parts only when both flags are set, giving
            // newDot=...,newSelection=....
            if (dotModified) {
                buffer.append(",");
            }
            buffer.append("newSelection=");
            // A selection list is printed as its ranges joined by commas; otherwise the single
            // selection is printed.
            if (caret.hasSelectionList()) {
                BoundaryContainer[] selectionList = caret.getSelectionList();
                if (selectionList != null) {
                    int size = selectionList.length;
                    if (size > 0) {
                        buffer.append(selectionList[0]);
                        for (int index = 1; index < size; index++) {
                            buffer.append(",");
                            buffer.append(selectionList[index]);
                        }
                    }
                }
            }
            else {
                buffer.append(caret.getSelection());
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

}
