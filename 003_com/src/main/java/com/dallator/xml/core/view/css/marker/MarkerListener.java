package com.dallator.xml.core.view.css.marker;

/**
 * The interface clients and classes can use to receive the requests
 * that define ranges to publish/unpublish markers on document
 * content.
 * 
 */
public interface MarkerListener {

  /**
   * A callback for dispatched MarkerRequest instances
   * @see MarkerRequest
   */
  void dispatch(MarkerRequest _request);
  
}
