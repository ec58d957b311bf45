/*
 * String names of style properties, each starting with "-ro-". They cover document title, author,
 * subject and keywords, link, table row and column spans, list item value, content scaling,
 * anchor, bubble placement and line styling, counter set, increment and reset, vertical alignment,
 * start padding and border length. As interface fields they are implicitly public, static and
 * final, so implementing classes can use them unqualified.
 */
package com.dallator.xml.core.view;

public interface ReviewPropertyNames
{
	static final String TITLE_PROPERTY = "-ro-title";
	static final String AUTHOR_PROPERTY = "-ro-author";
	static final String SUBJECT_PROPERTY = "-ro-subject";
	static final String KEYWORDS_PROPERTY = "-ro-keywords";

	static final String LINK_PROPERTY = "-ro-link";

	// Tables
	static final String ROWSPAN_PROPERTY = "-ro-rowspan";
	static final String COLUMNSPAN_PROPERTY = "-ro-columnspan";

	// Lists
	static final String LISTITEM_VALUE_PROPERTY = "-ro-listitem-value";

	static final String SCALE_CONTENT_PROPERTY = "-ro-scale-content";

	static final String ANCHOR_PROPERTY = "-ro-anchor";

	// Bubbles
	static final String BUBBLE_PROPERTY = "-ro-bubble";
	/**
	 * Each bubble line property name extends the bubble name, for example "-ro-bubble" plus
	 * "-line-width".
	 */
	static final String BUBBLE_LINE_WIDTH_PROPERTY = "-ro-bubble-line-width";
    static final String BUBBLE_LINE_COLOR_PROPERTY = "-ro-bubble-line-color";
	static final String BUBBLE_LINE_STYLE_PROPERTY = "-ro-bubble-line-style";
	static final String BUBBLE_LINE_END_PROPERTY = "-ro-bubble-line-end";
	static final String BUBBLE_LINE_END_ORIENTATION_PROPERTY = "-ro-bubble-line-end-orientation";
	static final String BUBBLE_POSITION_PROPERTY = "-ro-bubble-position";

	// Counters
	static final String COUNTER_SET_PROPERTY = "-ro-counter-set";
	static final String COUNTER_INCREMENT_PROPERTY = "-ro-counter-increment";
	static final String COUNTER_RESET_PROPERTY = "-ro-counter-reset";

	static final String VERTICAL_ALIGN_PROPERTY = "-ro-vertical-align";

	static final String PADDING_START_PROPERTY = "-ro-padding-start";
	static final String BORDER_LENGTH_PROPERTY = "-ro-border-length";

}
