package com.dallator.xml.core.view.layout;


/**
 *
 * @param <T> the type of the wrapped {@link LayoutBox}.
 */
public class TwinBox<T extends LayoutBox> {
    
    T box; 
    
    /**
     * 
     * @param box should be the first twin
     */
    public TwinBox(T box) {
        // Construction fails unless the box reports isFirstTwin().
        if (!box.isFirstTwin()) throw new IllegalArgumentException("specified box is not a first twin");
        this.box=box;
    }

    public final ViewRoot getDocumentContext() {
        return this.box.getLayoutContext();
    }

    public final T getBox() {
        return this.box;
    }

    /**
     * Height of the box over all its fragments: the sum of the heights of its twins (from the
     * head, which has no previous twin, along the next twins).
     */
    public float getHeight() {
        float height = 0;
        for (LayoutBox twin = box.getTwinHead(); twin != null; twin = twin.getNextTwin()) {
            height += twin.getHeight();
        }
        return height;
    }

    public final T getTwin() {
        // Unchecked cast: the box's twin tail is returned as T.
        return (T) this.box.getTwinTail();
    }
}
