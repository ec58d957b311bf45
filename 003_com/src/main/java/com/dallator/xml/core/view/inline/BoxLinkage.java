package com.dallator.xml.core.view.inline;

import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Links an owner box to a linked box, a text fragment, a text and a trailing box.
 *
 */
public final class BoxLinkage {

  /**
   * The owner is fixed; reset clears every other link.
   */
  private final LayoutBox owner;
  private LayoutBox linkedBox;
  private InlineTextBox fragment;
  private String text;
  private LayoutBox trailingBox;
  
  /**
   * Creates a new instance.
   *
   *@param owner the owner box
   */
  public BoxLinkage(LayoutBox owner) {
    this.owner = owner;
  }

  /**
   * Returns the owner box of this instance.
   * 
   * @return the owner box
   */
  public LayoutBox getOwner() {
    return owner;
  }

  /**
   * Sets the linked box of the owner.
   * 
   * @param linkedBox the linked box; may be <code>null</code>
   */
  public void setLinkedBox(LayoutBox linkedBox) {
    this.linkedBox = linkedBox;
  }

  /**
   * Returns the linked box of the owner.
   * 
   * @return the linked box, may be <code>null</code>
   */
  public LayoutBox getLinkedBox() {
    return linkedBox;
  }

  /**
   * Sets the text fragment.
   * 
   * @param fragment the text fragment
   */
  public void setFragment(InlineTextBox fragment) {
    this.fragment = fragment;
  }

  /**
   * Returns the text fragment.
   * 
   * @return the text fragment
   */
  public InlineTextBox getFragment() {
    return fragment;
  }

  /**
   * Sets the text content.
   *  
   * @param text the text content
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Returns the text content.
   * 
   * @return the text content; may be <code>null</code>
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the trailing box.
   * 
   * @param trailingBox the trailing box; may be <code>null</code>
   */
  public void setTrailingBox(LayoutBox trailingBox) {
    this.trailingBox = trailingBox;
  }

  /**
   * Returns the trailing box.
   * 
   * @return the trailing box; may be <code>null</code>
   */
  public LayoutBox getTrailingBox() {
    return trailingBox;
  }

  /**
   * Resets the linkage between the owner and the linked objects.
   */
  public void reset() {
    // The linked box's back-reference is cleared before the box is dropped, so it no longer points
    // at this linkage.
    if (linkedBox != null) {
      linkedBox.getInlineFormattingData().setStrut((BoxLinkage)null);
      linkedBox = null;
    }
    if (fragment != null) {
      // The fragment's text start goes back to 0 before the fragment is dropped.
      fragment.getPseudoContent().setIndentStart(0);
      fragment = null;
    }
    text = null;
    if (trailingBox != null) {
      // The trailing box's chain is detached, not only forgotten.
      trailingBox.detachChain();
      trailingBox = null;
    }
  }
}
