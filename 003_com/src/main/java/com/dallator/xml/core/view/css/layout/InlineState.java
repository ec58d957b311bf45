package com.dallator.xml.core.view.css.layout;

import com.dallator.xml.core.view.css.BlockBox;

/**
 * Provides state information for inline formatting.
 */
public final class InlineState {

	private final BlockBox element;

	private BlockBox formatting;
	private BlockBox text;
	private String label;
	private BlockBox node;

	public InlineState(BlockBox element) {
		this.element = element;
	}

	public BlockBox getElement() { return element; }

	public void setFormatting(BlockBox formatting) { this.formatting = formatting; }
	public BlockBox getFormatting() { return formatting; }

	public void setText(BlockBox text) { this.text = text; }
	public BlockBox getText() { return text; }

	public void setLabel(String label) { this.label = label; }
	public String getLabel() { return label; }

	public void setNode(BlockBox node) { this.node = node; }
	public BlockBox getNode() { return node; }

	/**
	 * Clears the formatting, text, label and node references, detaching the node.
	 * The element itself is kept.
	 */
	public void reset() {
		if (formatting != null) {
			// Unregisters this state from the formatting box so the box no longer refers to a
			// detached state.
			formatting.getInlineFormattingData().setLineLayout((InlineState) null);
			formatting = null;
		}
		if (text != null) {
			// Rewinds the text box's start offset (past the label while this state was on it) so a
			// later use begins from the first character.
			text.getTextData().setStartOffset(0);
			text = null;
		}
		label = null;
		if (node != null) {
			// The node is detached before the reference is dropped, so it does not stay attached
			// once this state is cleared.
			node.detach();
			node = null;
		}
	}
}
