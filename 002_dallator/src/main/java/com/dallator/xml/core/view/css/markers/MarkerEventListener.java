/*
 * Applies marker styles to the boxes that a marker event names. handleEvent unpacks a MarkerEvent
 * into one span or a list of spans and routes each through dispatchMarker by its kind. The start
 * and end helpers ask the box's MarkerProcessor which twin boxes a range covers, then apply the
 * start or end style to every cursor found. Once all spans are handled, the cached text markers of
 * the box's twins are cleared.
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.events.BoxEventListener;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

/**
 * An instance of this class is called from a BlockBox to manage marker events.
 * 
 */
class MarkerEventListener extends BoxEventListener {

	public MarkerEventListener(BlockBox box) {
		super(box, "MarkerEvent");
	}

	@Override
	public void handleEvent(BoxView node, Node domNode, Event evt) {
		// The exact class is compared, so subclasses of MarkerEvent and all other events pass
		// through with no effect.
		if (evt.getClass() == MarkerEvent.class) {
			MarkerEvent event = (MarkerEvent) evt;
			BlockBox box = (BlockBox) node;

			StyleApplier styleProvider = event.getStyle();
			short kind = event.getKind();
			if (event.hasSpanList() == false) {
				dispatchMarker(domNode, box, styleProvider, kind, event.getSpan());
			} else {
				for (Span span : event.getSpans()) {
					dispatchMarker(domNode, box, styleProvider, kind, span);
				}
			}
			// Runs once per event, after every span, so text boxes of each twin drop markers
			// cached before these changes.
			box.getMarkerProcessor().clearTwinMarkers(box);
		}
	}

	// kind 0 starts, 1 ends and 2 both ends and starts a marker range
	private void dispatchMarker(Node node, BlockBox box, StyleApplier styleProvider, short kind, Span span) {
		if (kind == 0) {
			applyStartRange(box, node, span.getStart(), span.getEnd(), styleProvider);
		} else if (kind == 1) {
			applyEndRange(box, node, span.getStart(), span.getEnd(), styleProvider);
		} else if (kind == 2) {
			applyBothRanges(box, node, span, styleProvider);
		}
	}

	private void applyStartRange(BlockBox box, Node node, int value, int offset, StyleApplier styleProvider) {
		MarkerProcessor proc = box.getMarkerProcessor();
		Map<BlockBox, Cursor2> cursors = proc.findMarkerRangesInRange(box, node, value, offset);
		Iterator<Map.Entry<BlockBox, Cursor2>> it = cursors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BlockBox, Cursor2> entry = it.next();
			proc.applyStartMarker(node, entry.getValue(), styleProvider);
		}
	}

	private void applyEndRange(BlockBox box, Node node, int value, int offset, StyleApplier styleProvider) {
		MarkerProcessor proc = box.getMarkerProcessor();
		Map<BlockBox, Cursor2> cursors = proc.findMarkerRangesInRange(box, node, value, offset);
		Iterator<Map.Entry<BlockBox, Cursor2>> it = cursors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BlockBox, Cursor2> entry = it.next();
			proc.applyEndMarker(node, entry.getValue(), styleProvider);
		}
	}

	private void applyBothRanges(BlockBox box, Node node, Span span, StyleApplier styleProvider) {
		// The end range is applied first, from the span's value and offset, then the start range
		// from its start and end.
		applyEndRange(box, node, span.getValue(), span.getOffset(), styleProvider);
		applyStartRange(box, node, span.getStart(), span.getEnd(), styleProvider);
	}
}
