package com.dallator.xml.core.view.css.content;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupManager;
import com.dallator.xml.core.view.css.boxgroup.MappedBoxGroup;

/**
 * A box group keyed by the element identifiers that generated content references, one key per
 * value of the content property.
 */
abstract class ContentValueResolver extends MappedBoxGroup {

  public ContentValueResolver(BoxGroupManager manager) {
    super(manager);
  }

  @Override
  public boolean matches(BlockBox box) {
    // Only generated text-formatting boxes qualify; the cast relies on
    // isGeneratedTextFormattingContext implying a GeneratedText.
    return box.isTextFormattingContext() && box.isGeneratedContent() && box.isGeneratedTextFormattingContext() &&
        supportsFormatter((GeneratedText) box.getFormatter());
  }

  @Override
  public Object[] computeKeys(BlockBox contentBox) {
    // The content property is declared on the nearest non-anonymous box, not on the anonymous
    // generated box itself.
    BlockBox contentDeclaringParent = contentBox.getNonAnonymousBox();

    if (contentDeclaringParent != null) {
      CSSValueImpl contentValue = contentDeclaringParent.getCSSValue(CssProperty.CONTENT);

      // Resolve one key for each value of the content property
      if (CssValueUtil.isNotNumber((CSSValue) contentValue)) {
        Object[] keySet = null;

        // A single value yields a one-element key array.
        if (contentValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
          keySet = new Object[1];
          keySet[0] = resolveValue(contentValue, contentDeclaringParent, contentBox);
        }

        // A list yields one key per item in order; items that resolve to nothing leave a null at
        // their index.
        if (contentValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
          int length = contentValue.getLength();
          keySet = new Object[length];

          for (int i = 0; i < length; i++) {
            keySet[i] = resolveValue((CSSValueImpl) contentValue.item(i), contentDeclaringParent, contentBox);
          }
        }

        // Stays null for value types that are neither primitive nor list.
        return keySet;
      }
    }

    return null;
  }


  /**
   * @param value           The content value to resolve.
   * @param contentProperty The box declaring the "content"
   *                        property.
   * @param targetBox       The generated content box
   *                        (text-formatting context) that the
   *                        generated value will be applied to.
   * @return The generated value or null.
   */
  protected abstract Object resolveValue(CSSValueImpl value, BlockBox contentProperty, BlockBox targetBox);

  protected abstract boolean supportsFormatter(GeneratedText formatter);

}
