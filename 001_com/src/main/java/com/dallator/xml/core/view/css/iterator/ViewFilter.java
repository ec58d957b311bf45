/*
 * Lets a caller sort each box view node into accept, skip or reject, returned as one of three
 * short codes.
 */
package com.dallator.xml.core.view.css.iterator;

import com.dallator.xml.core.view.css.BoxViewNode;

public interface ViewFilter {
  public static final short FILTER_ACCEPT = 0;
  public static final short FILTER_SKIP = 1;
  public static final short FILTER_REJECT = 2;

  public short accept(BoxViewNode node);
}
