package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.css.BlockBox;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Base class for text sequences owned by a box of the view tree.
 * Holds a weak reference to the box.
 */
public abstract class Segment extends Fragment {

    private final Reference boxRef;

    public Segment(BlockBox liveBox) {
        // The box is held weakly, so this sequence never keeps a discarded box alive. Every access
        // goes through liveBox() and must handle null.
        this.boxRef = new WeakReference(liveBox);
    }

    /**
     * Returns the owning BlockBox, or null if it is gone or no longer attached to a view root.
     */
    final BlockBox liveBox() {
        BlockBox box = (BlockBox) boxRef.get();
        if (box == null) {
            return null;
        }
        // A box detached from its view root is treated the same as a collected one.
        return box.getViewRoot() != null ? box : null;
    }

    /**
     * Returns the owning BlockBox, or null if there is no live box or the box is the view root.
     */
    public final BlockBox contentBox() {
        BlockBox box = liveBox();
        return box != null && !box.isViewRoot() ? box : null;
    }

    /**
     * Returns the caret toolkit's start or end point for the content box,
     * or null if there is no content box.
     */
    final DomPosition caretPoint(boolean start, boolean reference) {
        BlockBox box = contentBox();
        return box != null ? box.getViewRoot().getCaretToolkit().getBoundaryOfBox(box, start, reference) : null;
    }

    /**
     * Resets this segment and invalidates the parent box's view char sequence.
     */
    @Override
    public void reset() {
        BlockBox box = liveBox();
        // The parent is looked up before resetting. Invalidating its sequence afterwards makes the
        // parent recompose this child's text.
        BlockBox parentBox = box != null ? box.getParent() : null;
        super.reset();
        if (parentBox != null) {
            parentBox.invalidateViewCharSequence();
        }
    }

    /**
     * A change of the text in the given range drops the cached state (see invalidate()).
     */
    @Override
    public void replaceRange(Object ref, int start, int end) {
        invalidate();
    }

    @Override
    public void insertRange(Object ref, int start, int end) {
        invalidate();
    }

    /**
     * Drops the cached state; as with reset(), the parent box's sequence is invalidated too.
     */
    @Override
    public void invalidate() {
        reset();
    }

    /**
     * Returns true if the owning BlockBox is a block box view.
     */
    @Override
    boolean isBlockBox() {
        return liveBox() != null && liveBox().isBlockBoxView();
    }
}
