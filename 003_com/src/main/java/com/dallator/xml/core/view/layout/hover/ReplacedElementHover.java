/*
 * Hover target for replaced-element boxes whose image is an embedded inner XHTML element. attach
 * and detach add or remove a painter as a bubble on the section manager of each hovered box's
 * inner view root. With visibleOnly set, only boxes whose inner element has bookmarks enabled are
 * affected.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.util.Collection;

public final class ReplacedElementHover extends AbstractHoverTarget {

	private boolean visibleOnly = false;

	@Override
	public boolean matches(LayoutBox box) {
		// The casts in the helpers below rely on the stored boxes having passed this test.
		return box.isReplacedElement() && box.getReplacedElementImage() instanceof InnerXhtmlElement;
	}

	private static ViewRoot replacedIdOf(LayoutBox box) {
		return ((InnerXhtmlElement) box.getReplacedElementImage()).getInnerContext();
	}
	
	private static boolean isFlagged(LayoutBox box) {
		return ((InnerXhtmlElement) box.getReplacedElementImage()).bookmarksEnabled();
	}

	public void attach(Painter painter) {
		Collection<LayoutBox> boxes = getBoxes();
		if (boxes != null && !boxes.isEmpty()) {
			for (LayoutBox box : boxes) {
				ViewRoot xxid = replacedIdOf(box);
				// Boxes without an inner view root are skipped. When visibleOnly is false, the
				// bookmark flag is not checked at all.
				if (xxid != null && (!visibleOnly || isFlagged(box))) {
					xxid.getSectionManager().addBubble(painter);
				}
			}
		}
	}

	public void detach(Painter painter) {
		Collection<LayoutBox> boxes = getBoxes();
		if (boxes != null && !boxes.isEmpty()) {
			for (LayoutBox box : boxes) {
				ViewRoot xxid = replacedIdOf(box);
				if (xxid != null && (!visibleOnly || isFlagged(box))) {
					// This uses the same filter as attach, so a painter is removed from the same
					// sections it was added to, as long as the hovered set and the flag have not
					// changed in between.
					xxid.getSectionManager().removeBubble(painter);
				}
			}
		}
	}
	
	public void setVisibleOnly(boolean visibleOnly) {
		// The new value only affects later attach and detach calls, not bubbles already added.
		this.visibleOnly = visibleOnly;
	}

}
