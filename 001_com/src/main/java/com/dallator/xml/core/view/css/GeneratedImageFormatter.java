/*
 * Lays out a generated image as a replaced element whose image source is read from the CSS content
 * value of the inline box view that its formatter belongs to.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import com.dallator.w3c.dom.css.CSSValue;

public class GeneratedImageFormatter extends ReplacedElementObjectFormatter {

  public GeneratedImageFormatter(BoxView generatedImage) {
    super(generatedImage);
  }

  protected ReplacedElement createReplacedElement() {
    return new GeneratedImageReplacedElement();
  }

  static class GeneratedImageReplacedElement extends ImageReplacedElement {

    /**
     * Reads the image from the content value of the box view tied to this element's formatter.
     */
    protected CSSValue getImageCSSSource() {
      return ((InlineBoxView) ((ReplacedElementObjectFormatter) getReplacedElementView())
          .getBoxView()).getCSSContent();
    }

  }

}
