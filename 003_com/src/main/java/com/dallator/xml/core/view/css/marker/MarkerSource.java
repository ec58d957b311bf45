package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.textstyle.TextStyle;

import org.w3c.dom.Node;

/**
 * The interface Markers implement in order to provide the view with 
 * ranges of document text to be styled.
 * 
 */
public interface MarkerSource {
	
	
  /**
   * Inactive markers are skipped when boxes are formatted.
   */
  boolean isActive();

  /**
   * May return null or an empty array when the node has no ranges.
   */
  MarkerSpan[] getRangesFor(Node _node);

  TextStyle getStyle();

  void addListener(MarkerListener _listener);

  void removeListener(MarkerListener _listener);

}
