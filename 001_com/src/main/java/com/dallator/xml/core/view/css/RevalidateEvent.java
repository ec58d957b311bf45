/*
 * Carries one flag, fixed at construction with no setter, telling whether the document size
 * changed.
 */
package com.dallator.xml.core.view.css;

public class RevalidateEvent {

    private boolean docSizeHasChanged;

    public RevalidateEvent(boolean sizeChanged) {
        this.docSizeHasChanged = sizeChanged;
    }

    public boolean getDocSizeHasChanged() {
        return docSizeHasChanged;
    }
}
