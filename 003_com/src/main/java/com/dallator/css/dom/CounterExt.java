package com.dallator.css.dom;

import com.dallator.w3c.dom.css.Counter;

/**
 * A {@link com.dallator.w3c.dom.css.Counter} extension for meta data.
 * 
 */
public interface CounterExt extends Counter {

  /**
   * Returns the value describing the counter style of this counter.
   * 
   * @return the value describing how this counter should appear in the rendered view
   */
  public CssValueExt getCounterStyleValue();
}
