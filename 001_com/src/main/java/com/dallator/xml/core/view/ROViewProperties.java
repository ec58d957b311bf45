package com.dallator.xml.core.view;

/**
 * Convenience definitions for commonly used DallaTor view properties.
 */
public interface ROViewProperties {

  /** Document property: Title. */
  String RO_TITLE_PROPERTY = "-ro-title";

  /** Document property: Author. */
  String RO_AUTHOR_PROPERTY = "-ro-author";

  /** Document property: Subject. */
  String RO_SUBJECT_PROPERTY = "-ro-subject";

  /** Document property: Keywords. */
  String RO_KEYWORDS_PROPERTY = "-ro-keywords";

  /** Throughout property: Link. */
  String RO_LINK_PROPERTY = "-ro-link";

  /** Table cell property: Row span. */
  String RO_ROW_SPAN_PROPERTY = "-ro-rowspan";

  /** Table cell property: Column span. */
  String RO_COLUMN_SPAN_PROPERTY = "-ro-columnspan";

  /** List item property: Value. */
  String RO_LISTITEM_VALUE_PROPERTY = "-ro-listitem-value";

  /** Throughout property: Scale content. */
  String RO_SCALE_CONTENT_PROPERTY = "-ro-scale-content";

  /** Target anchor property: Name. */
  String RO_ANCHOR_PROPERTY = "-ro-anchor";

  /** Comment property: Bubble text. */
  String RO_BUBBLE_PROPERTY = "-ro-bubble";

  /** Comment property: Bubble line width. */
  String RO_BUBBLE_LINE_WIDTH_PROPERTY = "-ro-bubble-line-width";

  /** Comment property: Bubble line color. */
  String RO_BUBBLE_LINE_COLOR_PROPERTY = "-ro-bubble-line-color";

  /** Comment property: Bubble line end coordinates. */
  String RO_BUBBLE_LINE_END_PROPERTY = "-ro-bubble-line-end";

  /** Throughout property: Counter set. */
  String RO_COUNTER_SET_PROPERTY = "-ro-counter-set";

  /** Throughout property: Counter increment. */
  String RO_COUNTER_INCREMENT_PROPERTY = "-ro-counter-increment";

  /** Throughout property: Counter reset. */
  String RO_COUNTER_RESET_PROPERTY = "-ro-counter-reset";

  /** Non-block box property: Vertical alignment. */
  String RO_VERTICAL_ALIGN_PROPERTY = "-ro-vertical-align";

  /** Throughout property: Padding at start. */
  String RO_PADDING_START_PROPERTY = "-ro-padding-start";

  /** Throughout property: Border length. */
  String RO_BORDER_LENGTH_PROPERTY = "-ro-border-length";

}
