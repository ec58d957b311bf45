/*
 * Keeps text markers in the layout in step with marker events fired on the view's DOM document.
 * The constructor registers this listener for the event type on the document, and detach removes
 * it again. handleEvent takes only events meant for this view's model, then asks for a relayout.
 * For each span in the event, processEvent applies markers, removes them, or does both, through
 * the view's marker painter. It then clears the painter's child state once for the whole event.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * Listener for {@code MarkerEvent} DOM events.
 * 
 * @see MarkerEvent
 */
final class MarkerEventListener implements EventListener {

	private final ViewRoot view;

	private final Document document;

	public MarkerEventListener(ViewRoot view) {
		this.view = Objects.requireNonNull(view);
		document = view.getDocument();
		((EventTarget) document).addEventListener("MarkerEvent", this, false);
	}

	/**
	 * Removal only matches the registration if it uses the same type string and capture flag
	 * (false).
	 */
	void detach() {
		((EventTarget) document).removeEventListener("MarkerEvent", this, false);
	}

	@Override
	public void handleEvent(Event evt) {
		try {
			// Other views may share the same document, so events are filtered by model. A failed
			// cast or painter error is caught and logged instead of reaching the dispatching code.
			if (((UIEvent) evt).getView() == view.getModel()) {
				processEvent((Node) evt.getTarget(), (MarkerEvent) evt);
				view.requestRelayout();
			}
		} catch (Exception e) {
			view.getLogger().throwable(e, "Unable to handle box DOM event");
		}
	}

	private void processEvent(Node targetNode, MarkerEvent evt) {
		LayoutBox targetBox = view.findBox(targetNode);
		if (targetBox == null) {
			return;
		}
		// Every span in the event is resolved against this one box: the twin head of the scroll
		// box that encloses the target's box.
		final LayoutBox rangeBox = targetBox.findScrollBoxWithin(false).getTwinHead();
		TextStyle style = evt.getRange();
		short type = evt.getKind();
		if (!evt.isMultiple()) {
			dispatchEntry(targetNode, rangeBox, style, type, evt.getMarker());
		} else {
			for (Span m : evt.getMarkers()) {
				dispatchEntry(targetNode, rangeBox, style, type, m);
			}
		}
		// Runs once per event, after all spans are dispatched, not once per span.
		view.getMarkerPainter().clearChildren(rangeBox);
	}

	// type 0 applies, 1 removes, 2 replaces a range
	private void dispatchEntry(Node targetNode, LayoutBox rangeBox, TextStyle style, short type, Span m) {
		// Kinds other than 0, 1 or 2 are silently ignored.
		if (type == 0) {
			applyMarkers(rangeBox, targetNode, m.getStart(), m.getEnd(), style);
		} else if (type == 1) {
			removeMarkers(rangeBox, targetNode, m.getStart(), m.getEnd(), style);
		} else if (type == 2) {
			applyRange(rangeBox, targetNode, m, style);
		}
	}

	private void applyRange(LayoutBox rangeBox, Node targetNode, Span m, TextStyle style) {
		// The end pass runs before the begin pass, so markers just begun over start..end are not
		// ended again.
		removeMarkers(rangeBox, targetNode, m.getLevel(), m.getType(), style);
		applyMarkers(rangeBox, targetNode, m.getStart(), m.getEnd(), style);
	}

	private void applyMarkers(LayoutBox rangeBox, Node targetNode, int begin, int end, TextStyle style) {
		MarkerPainter markerPainter = view.getMarkerPainter();
		// Both this method and removeMarkers look up ranges with the same call and differ only in
		// whether begin or end is applied.
		Map<?, MarkerSpanInfo> ranges = markerPainter.findRanges(rangeBox, targetNode, begin, end);
		for (Map.Entry<?, MarkerSpanInfo> entry : ranges.entrySet()) {
			markerPainter.applyRangeBegin(targetNode, entry.getValue(), style);
		}
	}

	private void removeMarkers(LayoutBox rangeBox, Node targetNode, int begin, int end, TextStyle style) {
		MarkerPainter markerPainter = view.getMarkerPainter();
		Map<?, MarkerSpanInfo> ranges = markerPainter.findRanges(rangeBox, targetNode, begin, end);
		for (Map.Entry<?, MarkerSpanInfo> entry : ranges.entrySet()) {
			markerPainter.applyRangeEnd(targetNode, entry.getValue(), style);
		}
	}

}
