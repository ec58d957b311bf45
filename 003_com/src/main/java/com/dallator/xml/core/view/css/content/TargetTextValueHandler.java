/*
 * Groups generated text boxes whose formatter has target text under the element ID referenced by
 * the first parameter of each target-text value in their content. ContentRelationManager looks
 * this group up by CLASS_NAME.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupManager;

public class TargetTextValueHandler extends ContentValueResolver {

  public static final String CLASS_NAME = TargetTextValueHandler.class.getName();


  public TargetTextValueHandler(BoxGroupManager manager) {
    super(manager);
  }


  @Override
  protected Object getKey() {
    return CLASS_NAME;
  }


  @Override
  protected Object resolveValue(CSSValueImpl theValue, BlockBox theContentProperty, BlockBox theTargetBox) {
    // Any other value, an empty href, or an href outside this document yields a null key for that
    // position.
    if (theValue != null && theValue.getPrimitiveType() == 32767 && "target-text".equalsIgnoreCase(theValue.getStringValue())) {
      String href = ContentUtils.stringValueOf(theValue.getParameter(0));

      if (href != null && href.length() > 0) {
        return ContentUtils.resolveReference(theTargetBox, href);
      }
    }

    return null;
  }


  @Override
  protected boolean supportsFormatter(GeneratedText theFormatter) {
    return theFormatter.hasTargetText();
  }

}
