/*
 * Extends the editable char sequence with fetching a range's content and marking a span with
 * attributes.
 */
package com.dallator.eong.dialog.search;

import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.Span;

import java.util.Collection;
import java.util.Map;

public interface SearchableText extends FindPanel.EditableCharSequence {

	Collection substring2(int index, int count);
	void markSpan(Span span, Map attributeSet);

}
