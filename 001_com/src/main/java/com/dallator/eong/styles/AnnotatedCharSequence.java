/*
 * Text sequence that can be edited and searched, and that also reports the spans in a position
 * range and sets attributes on a span.
 */
package com.dallator.eong.styles;

import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.Span;

import java.util.Collection;
import java.util.Map;

public interface AnnotatedCharSequence extends FindPanel.EditableCharSequence {
	
	public Collection getSpansInRange(int posStart, int posEnd);
	
	public void setSpanAttributes(Span span, Map attributes);
}
