/*
 * Holds a rectangular area whose size either comes straight from two stored lengths, for a box
 * with no parent, or is the parent's size widened by four insets. A parentless box reuses its
 * right and top inset fields as its width and height, so the root setters and the child setters
 * check which kind of box may store them. applyCssValue fills these lengths from one computed CSS
 * value. updateSize then writes the resulting size into the shared rect, and setPosition places
 * that rect with the stored offsets added. A child's parent must be sized first, since a non-root
 * parent reports its rect.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

public final class AreaBox {
    /**
     * Null marks the root box; it is fixed at construction, so a box never changes from root to
     * child or back.
     */
    private final AreaBox parent;
    private LengthValue rightInset = LengthValue.autoValue;
    private LengthValue topInset = LengthValue.autoValue;
    private LengthValue leftInset = LengthValue.autoValue;
    private LengthValue bottomInset = LengthValue.autoValue;
    /**
     * getRect returns this same instance, so callers share it and can change it.
     */
    private final FloatRect rect = new FloatRect();
    /**
     * Keyword found by the last applyCssValue call with an ident value; every call with a non-null
     * value resets it to null first.
     */
    private CssKeyword cssValue = null;
    private float offsetX;
    private float offsetY;

    public AreaBox() {
        this(null);
    }

    public AreaBox(AreaBox parent) {
        this.parent = parent;
    }

    public AreaBox getParent() {
        return parent;
    }

    /**
     * The stored offsets are added at call time, so set them first; later offset changes do not
     * move the rect until this runs again. Example: offsets (5, 10) and position (100, 200) give
     * location (105, 210).
     */
    public void setPosition(float x, float y) {
        rect.setLocation(x + offsetX, y + offsetY);
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getWidth() {
        // For the root the width is the right inset's value itself, not rect.width, so it is valid
        // before updateSize runs.
        return (parent == null) ? rightInset.value : rect.width;
    }

    public void setRootRightInset(LengthValue length) {
        if (parent != null) {
            throw new IllegalStateException("box has a base box");
        }
        this.rightInset = length;
    }

    public float getHeight() {
        return (parent == null) ? topInset.value : rect.height;
    }

    public void setRootTopInset(LengthValue length) {
        if (parent != null) {
            throw new IllegalStateException("box has a base box");
        }
        this.topInset = length;
    }

    public float getTopInset() {
        // A root keeps its height in this field, so read as an inset it gives 0 there;
        // getRightInset does the same for the width.
        return (parent != null) ? topInset.value : 0f;
    }

    public void setChildTopInset(LengthValue length) {
        if (parent == null) {
            throw new IllegalStateException("box has no base box");
        }
        this.topInset = length;
    }

    public float getBottomInset() {
        return bottomInset.value;
    }

    public void setBottomInset(LengthValue bottomInset) {
        this.bottomInset = bottomInset;
    }

    public float getRightInset() {
        return (parent != null) ? rightInset.value : 0;
    }

    public void setChildRightInset(LengthValue length) {
        if (parent == null) {
            throw new IllegalStateException("box has no base box");
        }
        this.rightInset = length;
    }

    public float getLeftInset() {
        return leftInset.value;
    }

    public void setLeftInset(LengthValue leftInset) {
        this.leftInset = leftInset;
    }

    public FloatRect getRect() {
        return rect;
    }

    public CssKeyword getCssValue() {
        return cssValue;
    }

    /**
     * Example: root right and top values 500 and 700 give its rect 500 by 700; a child with left
     * and right insets 10 and top and bottom 5 then measures 520 by 710. In a deeper chain,
     * parents must be updated first, top down, because a non-root parent answers with its rect.
     */
    public void updateSize() {
        if (parent == null) {
            rect.width = rightInset.value;
            rect.height = topInset.value;
        } else {
            rect.width = parent.getWidth() + leftInset.value + rightInset.value;
            rect.height = parent.getHeight() + bottomInset.value + topInset.value;
        }
    }

    /**
     * Returns true only when lengths were stored; a null value, a keyword or an unmatched form
     * returns false. Every length is resolved with the engine's dpi and percentRef.
     */
    public boolean applyCssValue(ComputedValue value, ViewRoot engine, float containerSize) {
        if (value != null) {
            // The pixel scale is the view's scale factor times containerSize (the window dpi).
            final float percentRef = engine.getScaleFactor() * containerSize;
            cssValue = null;
            // A root takes a two-item list as width, then height; an ident is only looked up as a
            // keyword and changes no length.
            if (parent == null) {
                if (value.isValueList()) {
                    rightInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(0), engine.getDpi(), percentRef);
                    topInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef);
                    return true;
                } else if (value.isStringOrIdent()) {
                    cssValue = CssKeywords.findKeyword(value.getStringValue(), false);
                    return false;
                }
            } else {
                // For a child, two items give top and bottom from the first and left and right
                // from the second; three give top, then left and right, then bottom; four give
                // each side its own item. Other counts fall through to the single-length check.
                switch (value.getItemCount()) {
                    case 2: {
                        topInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(0), engine.getDpi(), percentRef);
                        setBottomInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(0), engine.getDpi(), percentRef));
                        setLeftInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef));
                        rightInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef);
                        return true;
                    }
                    case 3: {
                        topInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(0), engine.getDpi(), percentRef);
                        setLeftInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef));
                        rightInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef);
                        setBottomInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(2), engine.getDpi(), percentRef));
                        return true;
                    }
                    case 4: {
                        topInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(0), engine.getDpi(), percentRef);
                        setLeftInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(1), engine.getDpi(), percentRef));
                        setBottomInset(engine.getLengthFactory().resolveValueWith(value.getItemAt(2), engine.getDpi(), percentRef));
                        rightInset = engine.getLengthFactory().resolveValueWith(value.getItemAt(3), engine.getDpi(), percentRef);
                        return true;
                    }
                }
            }

            // A single absolute length sets all four insets; on a root that makes the width and
            // the height both equal to it.
            if (value.isAbsoluteLength()) {
                topInset = engine.getLengthFactory().resolveValueWith(value, engine.getDpi(), percentRef);
                rightInset = engine.getLengthFactory().resolveValueWith(value, engine.getDpi(), percentRef);
                setBottomInset(engine.getLengthFactory().resolveValueWith(value, engine.getDpi(), percentRef));
                setLeftInset(engine.getLengthFactory().resolveValueWith(value, engine.getDpi(), percentRef));
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[width=");
        builder.append(getWidth());
        builder.append(", height=");
        builder.append(getHeight());
        builder.append(", rect=");
        builder.append(getRect());
        builder.append("]");
        return builder.toString();
    }
}
