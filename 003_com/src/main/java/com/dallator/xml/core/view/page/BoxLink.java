package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.TwinBox;

/**
 * Links a box to a {@link FootnoteHolder}, which provides an {@link InlineTextBox}.
 */
public final class BoxLink extends TwinBox<LayoutBox> {

    /**
     * This stays null until setBoxLink is called, and getLayoutGroup returns null until then.
     */
    private FootnoteHolder boxLink;

    /**
     * Creates a new {@link BoxLink} instance.
     * @param box the linked box
     */
    public BoxLink(LayoutBox box) {
    	super(box);
    }
    
    /**
     * Sets the link for this {@link BoxLink} instance.
     * @param boxLink represents the link object to set
     */
    public void setBoxLink(FootnoteHolder boxLink) {
    	this.boxLink = boxLink;
    }

    /**
     * Gets the link associated with this {@link BoxLink} instance.
     * 
     * @return link object
     */
    public FootnoteHolder getBoxLink() {
        return boxLink;
    }

    /**
     * Gets the inline text box of the link of this {@link BoxLink} instance.
     * 
     * @return the inline text box, or null if no link is set
     */
    public InlineTextBox getLayoutGroup() {
    	// Without a link there is no text box to return, so null is returned instead of
    	// dereferencing the link.
    	return this.boxLink != null ? boxLink.getSource() : null;
    }
}
