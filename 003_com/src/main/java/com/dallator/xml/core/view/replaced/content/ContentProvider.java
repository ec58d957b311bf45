package com.dallator.xml.core.view.replaced.content;

/**
 * An interface for getting a content factory to draw/measure a replaced element.
 */
public interface ContentProvider {

  /**
   * Implementations shall return the appropriate ContentFactory.
   *
   * @return contentFactory.
   */
  ContentFactory getContentFactory();
}
