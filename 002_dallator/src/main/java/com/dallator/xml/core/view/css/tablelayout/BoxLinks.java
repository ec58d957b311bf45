package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.xml.core.view.css.BoxView;

/**
 * Container for relations between boxes.
 */
public final class BoxLinks {

    //===========================================================================================
    // Members
    //===========================================================================================

    /** The owning box. */
    private final BoxView owner;

    /** The inline box associated with these links. */
    private BoxView inlineBox;

    /** The text box associated with these links. */
    private BoxView textBox;

    /** The label text, or <code>null</code> if none. */
    private String label;

    /** The marker box, or null if none. */
    private BoxView markerBox;

    //===========================================================================================
    // Constructors
    //===========================================================================================

    /**
     * Initializes a new <code>BoxLinks</code> object.
     */
    public BoxLinks(BoxView anOwner) {
        owner = anOwner;
    }

    //===========================================================================================
    // Getter/Setter
    //===========================================================================================

    /** The owner of all the following properties. */
    public BoxView getOwner() {
        return owner;
    }

    /** The inline box associated with these links. */
    public void setInlineBox(BoxView anInlineBox) {
        inlineBox = anInlineBox;
    }

    public BoxView getInlineBox() {
        return inlineBox;
    }

    /** The text box associated with these links. */
    public void setTextBox(BoxView aTextBox) {
        textBox = aTextBox;
    }

    public BoxView getTextBox() {
        return textBox;
    }

    /** The label text, or <code>null</code> if none. */
    public void setLabel(String aText) {
        label = aText;
    }

    public String getLabel() {
        return label;
    }

    /** The marker box, or null if none. */
    public void setMarkerBox(BoxView anInlineBox) {
        markerBox = anInlineBox;
    }

    public BoxView getMarkerBox() {
        return markerBox;
    }

    //===========================================================================================
    // Methods
    //===========================================================================================

    /**
     * Unlinks the inline box, empties the text box, clears the label and detaches the marker box.
     */
    public void clear() {
        if (inlineBox != null) {
            // Removes this object from the inline box's data before dropping the reference, so the
            // inline box no longer points back here.
            inlineBox.getInlineData().setBoxLinks((BoxLinks) null);
            inlineBox = null;
        }
        if (textBox != null) {
            // The text box is emptied by setting its length to 0 rather than being detached. Only
            // the marker box is detached.
            textBox.getTextData().setLength(0);
            textBox = null;
        }
        label = null;
        if (markerBox != null) {
            markerBox.detach();
            markerBox = null;
        }
    }
}
