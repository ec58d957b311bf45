/*
 * Groups generated text boxes whose formatter has target counters under the element IDs their
 * content references through target-counter, target-counters or -ro-target-counter-offset
 * functions.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupManager;

public class TargetCounterValueHandler extends ContentValueResolver {

  /**
   * Group key under which this handler is stored, returned by getKey.
   */
  public static final String CLASS_NAME = TargetCounterValueHandler.class.getName();

  public TargetCounterValueHandler(BoxGroupManager manager) {
    super(manager);
  }


  @Override
  protected Object getKey() {
    return CLASS_NAME;
  }


  @Override
  protected Object resolveValue(CSSValueImpl theValue, BlockBox theContentProperty, BlockBox theTargetBox) {
    if (theValue != null && theValue.getPrimitiveType() == 32767) {
      String name = theValue.getStringValue();

      if ("target-counters".equalsIgnoreCase(name) || "target-counter".equalsIgnoreCase(name) || "-ro-target-counter-offset".equalsIgnoreCase(name)) {
        // The first parameter is the href; an empty or missing href yields no key, as does any
        // non-matching value.
        String href = ContentUtils.stringValueOf(theValue.getParameter(0));

        if (href != null && href.length() > 0) {
          return ContentUtils.resolveReference(theTargetBox, href);
        }
      }
    }

    return null;
  }


  @Override
  protected boolean supportsFormatter(GeneratedText theFormatter) {
    return theFormatter.hasTargetCounters();
  }
}
