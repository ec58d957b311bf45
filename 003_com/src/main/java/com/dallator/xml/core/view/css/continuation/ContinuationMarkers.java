/*
 * Provides the marker boxes for a block formatting context split across a break: a start marker,
 * made only for a box that continues a previous twin, and an end marker that is also stored on the
 * box. Both are created by the view factory as pseudo boxes from the after-break and before-break
 * rules. markerCreated records whether any marker has been made since the last reset; until then,
 * lookups skip scanning children and removeMarkers does nothing.
 */
package com.dallator.xml.core.view.css.continuation;

import com.dallator.xml.core.view.css.BoxKind;
import com.dallator.xml.core.view.css.FirstLetterSupport;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class ContinuationMarkers {

	private final ViewRoot context;

	private boolean markerCreated = false;

	public ContinuationMarkers(final ViewRoot context) {
		this.context = context;
	}

	/**
	 * Get the start marker box for selected box. May return Null.
	 */
	public BlockBox getStartMarker(BlockBox box) {
		final BlockBox result;
		if (box.isBlockFormattingContext() && box.hasContinuationMarkerStyles() && !box.isContinuationMarkerGeneratedContent()) {
			// Children are searched only once a marker has been made; otherwise the null result
			// leads straight to creation.
			result = markerCreated ? box.getFirstChildWithCondition(b -> b.isContinuationMarkerGeneratedContent(true)) : null;
			if (result == null) {
				if (box.hasPreviousTwin()) {
					final BlockBox newStartMarker = context.getViewFactory().createPseudoBoxes(box.getNodeOrAnonymousNode(), box, true, BoxKind.DEFAULT_OPTIONS, new FirstLetterSupport.PseudoElementRule[] { FirstLetterSupport.roAfterBreakRule });
					if (newStartMarker != null) {
						markerCreated = true;
						return newStartMarker;
					}
				}
			} else {
				// An existing start marker is detached and dropped when the search for non-marker
				// content beside it finds none, or when the box no longer has a previous twin.
				if (result.getSiblingWithCondition(b -> !b.isContinuationMarkerGeneratedContent(false), false, false) == null || !box.hasPreviousTwin()) {
					result.detachSingle();
					return null;
				}
				else {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Get the end marker box for selected box. May return Null.
	 */
	public BlockBox getEndMarker(BlockBox box) {
		final BlockBox result;
		if (box.isBlockFormattingContext() && box.hasContinuationMarkerStyles() && !box.isContinuationMarkerGeneratedContent()) {
			result = markerCreated ? box.getLastChildWithCondition(b -> b.isContinuationMarkerGeneratedContent(false)) : null;
			if (result == null) {
				// With no marker among the children, the before-break box stored on the box is
				// reused, and a new one is created and stored only when none is stored.
				final BlockBox endMarker = box.getContinuationMarkerBeforeBreakBox();
				if (endMarker == null) {
					final BlockBox newEndMarker = context.getViewFactory().createPseudoBoxes(box.getNodeOrAnonymousNode(), box, true, BoxKind.DEFAULT_OPTIONS, new FirstLetterSupport.PseudoElementRule[] { FirstLetterSupport.roBeforeBreakRule });
					if (newEndMarker != null) {
						box.setContinuationMarkerBeforeBreakBox(newEndMarker);
						markerCreated = true;
						return newEndMarker;
					}
				} else {
					return endMarker;
				}
			} else {
				// An end marker with no non-marker content found beside it is detached, and the
				// stored reference is cleared so a later call can create a new one.
				if (result.getSiblingWithCondition(b -> !b.isContinuationMarkerGeneratedContent(true), true, false) == null) {
					result.detachSingle();
					box.setContinuationMarkerBeforeBreakBox(null);
					return null;
				}
				return result;
			}
		}
		return null;
	}

	public void removeMarkers(BlockBox box) {
		if (markerCreated && box.hasContinuationMarkerStyles()) {
			BlockBox child = box.getFirstChild();
			while (child != null) {
				// The next sibling is read before detaching so the walk can continue after this
				// child leaves the list.
				final BlockBox next = child.getNextSibling();
				if (child.isContinuationMarkerGeneratedContent()) {
					child.detachSingle();
				}
				child = next;
			}
		}
	}

	/**
	 * After a reset, lookups stop reusing existing marker children and removeMarkers does nothing
	 * until a new marker is created.
	 */
	public void reset() {
		markerCreated = false;
	}

}
