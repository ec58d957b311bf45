package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;

/**
 * TriggerEvent for the word finished trigger
 * 
 * 
 */
public class WordFinishedEvent extends TriggerEvent {

	private Span span = null;
	private Span spanWithTriggerSign;
	private BoundaryPoint start;
	private BoundaryPoint initialCaretDot;
	/**
	 * Caret dot and selection captured when the event is fired, so listeners can compare against
	 * the caret after earlier listeners changed it.
	 */
	private BoundaryContainer[] initialSelection;

	/**
	 * Constructs the event
	 * 
	 * @param editorKit
	 * @param start
	 * @param span
	 * @param spanWithTriggerSign
	 */
	public WordFinishedEvent(XMLEditorKit editorKit, BoundaryPoint start,
			Span span, Span spanWithTriggerSign) {
		super(editorKit);
		this.start = start;
		// Spans are kept as given, not copied; callers may pass the same Span for both word and
		// word-with-trigger.
		this.span = span;
		this.spanWithTriggerSign = spanWithTriggerSign;
	}

	/**
	 * Sets the caret dot when the event has been triggered. Package scoped
	 * since it is called by the fire event method.
	 * 
	 * @param initialCaretDot
	 */
	void setInitialCaretDot(BoundaryPoint initialCaretDot) {
		this.initialCaretDot = initialCaretDot;
	}

	/**
	 * Sets the selection from the caret when the event has been triggered.
	 * Package scoped since it is called by the fire event method.
	 * 
	 * @param initialSelection
	 */
	void setInitialSelection(BoundaryContainer[] initialSelection) {
		this.initialSelection = initialSelection;
	}

	/**
	 * Returns the initial caret's dot
	 * 
	 * @return
	 */
	public BoundaryPoint getInitialCaretDot() {
		return initialCaretDot;
	}

	/**
	 * Returns the initial caret's selection
	 * 
	 * @return
	 */
	public BoundaryContainer[] getInitialSelection() {
		return initialSelection;
	}

	/**
	 * Returns the word's span without the word trigger signs
	 * 
	 * @return
	 */
	public Span getSpan() {
		return span;
	}

	/**
	 * Returns the word's span with the word trigger signs
	 * 
	 * @return
	 */
	public Span getSpanWithTriggerSign() {
		return spanWithTriggerSign;
	}

	/**
	 * Returns the word's start
	 * 
	 * @return
	 */
	public BoundaryPoint getStart() {
		return start;
	}

	/**
	 * Reads both spans and the start point without null checks, so it must only be called on a
	 * fully built event.
	 */
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(SystemToolkit.getSimpleClassName(getClass()));
		strBuffer.append('@'); 
		strBuffer.append(hashCode());
		if (isConsumed()) {
			strBuffer.append(" [consumed]");
		} else {
			// Note the unconsumed tag is appended with no leading space, unlike the consumed one.
			strBuffer.append("[unconsumed]");
		}
		strBuffer.append(" : ");
		strBuffer.append("word range [container=");
		strBuffer.append(getStart().getContainer());
		strBuffer.append(", offset=");
		strBuffer.append(getStart().getOffset());
		strBuffer.append("], ");
		Span span2 = getSpan();
		strBuffer.append("word span [index=");
		strBuffer.append(span2.index);
		strBuffer.append(", count=");
		strBuffer.append(span2.count);
		strBuffer.append("], ");
		Span span3 = getSpanWithTriggerSign();
		strBuffer.append("word with trigger characters span [index=");
		strBuffer.append(span3.index);
		strBuffer.append(", count=");
		strBuffer.append(span3.count);
		strBuffer.append("]");
		return strBuffer.toString();

	}
}
