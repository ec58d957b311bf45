package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.css.decoration.LineStyle;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * Builds the {@link AttributedString} of an inline fragment's text.
 *
 */
public final class AttributedTextBuilder {
  /**
   * The bidi embedding override for right-to-left text.
   */
  private static final Integer rtlEmbedding = -1;
  /**
   * The bidi embedding override for left-to-right text.
   */
  private static final Integer ltrEmbedding = -2;
  
  private final com.dallator.xml.core.view.inline.LayoutBox context;
  private String text;
  private AttributedString attributed;
  /**
   * Separate copy that styles are applied to. setText does not drop it; it stays until clearCopy
   * is called, while attributed is rebuilt.
   */
  private AttributedString copy;
  
  /**
   * Creates a new instance.
   * 
   * @param context the fragment whose text is attributed
   */
  public AttributedTextBuilder(com.dallator.xml.core.view.inline.LayoutBox context) {
    this.context = context;
  }
  
  /**
   * Returns the fragment of this instance.
   * 
   * @return the fragment
   */
  public com.dallator.xml.core.view.inline.LayoutBox getContext() {
    return context;
  }
  
  /**
   * Sets the text to be attributed.
   * 
   * @param text the text; may be <code>null</code>
   */
  public void setText(String text) {
    this.text = text;
    // Only the built string is dropped. An existing copy stays and getAttributedString keeps
    // returning it until clearCopy.
    attributed = null;
  }
  
  /**
   * Returns the attributed copy of this instance. The copy is created from the
   * built attributed string on first access.
   * 
   * @return the attributed copy
   */
  public AttributedString getAttributedCopy() {
    if (copy == null) {
      // Made from an iterator so that styles applied to the copy never change the cached built
      // string.
      copy = new AttributedString(buildAttributedString().getIterator());
    }
    return copy;
  }
  
  /**
   * Returns the attributed copy if one exists, otherwise the built attributed string.
   * The built string is cached until the next {@link #setText(String) text change}.
   * 
   * @return the attributed string
   */
  public AttributedString getAttributedString() {
    return copy != null ? copy : buildAttributedString();
  }
  
  
  private AttributedString buildAttributedString() {
    // The whole-string attributes are built once per text. A null text leaves attributed null.
    if (attributed == null && text != null) {
      InlineTextBox owner = context.getOwner();
      FontResolver resolver = owner.getTextMetricsOrCreate();
      RenderableFont smallCaps = resolver.getSmallCapsFont(context.getLocale());
      // Without a small-caps font, a non-null context.getLocale() sets FAMILY and FONT for the
      // whole string, and the resolver's font is recorded as the intended font beside it.
      if (smallCaps == null) {
        attributed = new AttributedString(text, resolver.getFontAttributes());        
        if (context.getLocale() != null) {
          attributed.addAttribute(TextAttribute.FAMILY, context.getLocale().getFamilyName());
          attributed.addAttribute(TextAttribute.FONT, context.getLocale());
          attributed.addAttribute(DecoratedTextLayout.intendedFont, resolver.getFont());
        }
      }
      else {
        // Small caps: the text is shown upper-cased character by character, so it keeps its
        // length, and only the characters that upper-casing changed get the small-caps font. For
        // example "aBc" becomes "ABC" with the small-caps font on offsets 0 and 2.
        char[] upper = text.toCharArray();
        for (int i = 0; i < upper.length; i++) {
          upper[i] = Character.toUpperCase(upper[i]);
        }
        String smallCapsText = new String(upper);
        attributed = new AttributedString(smallCapsText, resolver.getFontAttributes());
        addFontRuns(attributed, text, smallCapsText, smallCaps);
      }
      // Attributes added without a range cover the full string length.
      attributed.addAttribute(TextAttribute.FOREGROUND, owner.getBackgroundColor());
      // Each branch sets a bidi override together with the matching run direction, both for the
      // whole string.
      if (context.isLtrDirection()) {
        attributed.addAttribute(TextAttribute.BIDI_EMBEDDING, ltrEmbedding);
        attributed.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
      }
      else {
        attributed.addAttribute(TextAttribute.BIDI_EMBEDDING, rtlEmbedding);
        attributed.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
      }
      if (resolver.hasUnderlineElement()) {
        LayoutBox underlineElement = resolver.getUnderlineElement();
        attributed.addAttribute(DecoratedTextLayout.underlineFont, underlineElement.getTextMetricsOrCreate().getFont());
        attributed.addAttribute(DecoratedTextLayout.underlineColor, underlineElement.getTextDecorationColor());
        addLineStyle(underlineElement, DecoratedTextLayout.underlineStyle);
        float thickness = underlineElement.getTextDecorationThickness();
        // A negative thickness adds no attribute, so the layout keeps its default thickness.
        if (thickness >= 0) {
          attributed.addAttribute(DecoratedTextLayout.underlineThickness, Float.valueOf(thickness));
        }
      }
      if (resolver.hasLineThroughElement()) {
        LayoutBox lineThroughElement = resolver.getLineThroughElement();
        attributed.addAttribute(DecoratedTextLayout.strikethroughFont, lineThroughElement.getTextMetricsOrCreate().getFont());
        attributed.addAttribute(DecoratedTextLayout.strikethroughColor, lineThroughElement.getTextDecorationColor());
        addLineStyle(lineThroughElement, DecoratedTextLayout.strikethroughStyle);
        float thickness = lineThroughElement.getTextDecorationThickness();
        if (thickness >= 0) {
          attributed.addAttribute(DecoratedTextLayout.strikethroughThickness, Float.valueOf(thickness));
        }
      }
      if (resolver.hasOverlineElement()) {
        LayoutBox overlineElement = resolver.getOverlineElement();
        attributed.addAttribute(DecoratedTextLayout.overlineFont, overlineElement.getTextMetricsOrCreate().getFont());
        attributed.addAttribute(DecoratedTextLayout.overlineColor, overlineElement.getTextDecorationColor());
        addLineStyle(overlineElement, DecoratedTextLayout.overlineStyle);
        float thickness = overlineElement.getTextDecorationThickness();
        if (thickness >= 0) {
          attributed.addAttribute(DecoratedTextLayout.overlineThickness, Float.valueOf(thickness));
        }
      }
      if (owner.hasPseudoContent()) {
        TextProperties props = owner.getPseudoContent();
        float offset = props.getUnderlineOffset();
        // A zero offset adds nothing. Any underline position other than UNDER also adds nothing.
        if (offset != 0) {
          attributed.addAttribute(DecoratedTextLayout.underlineOffset, Float.valueOf(offset));
        }
        if (props.getUnderlinePosition() == CssKeyword.UNDER) {
          attributed.addAttribute(DecoratedTextLayout.underlineBelow, Boolean.valueOf(true));
        }
      }
    }
    // This block runs on every call, including when the string is cached. It overrides the last
    // fragmentIndex characters with the nearest scroll box's font, color and decoration
    // attributes. For example, length 10 and index 3 give the range [7, 10).
    if (context.getFragmentIndex() > 0) {
      LayoutBox scrollBox = context.getOwner().findNearestScrollBox();
      FontResolver resolver = scrollBox.getTextMetricsOrCreate();
      int start = text.length();
      start -= context.getFragmentIndex();
      int end = text.length();
      attributed.addAttributes(resolver.getFontAttributes(), start, end);
      scrollBox.getPseudoContent().loadColor();
      attributed.addAttribute(TextAttribute.FOREGROUND, scrollBox.getBackgroundColor(), start, end);
      if (resolver.hasUnderlineElement()) {
        LayoutBox underlineElement = resolver.getUnderlineElement();
        attributed.addAttribute(DecoratedTextLayout.underlineFont, underlineElement.getTextMetricsOrCreate().getFont(), start, end);
        attributed.addAttribute(DecoratedTextLayout.underlineColor, underlineElement.getBackgroundColor(), start, end);
      }
      if (resolver.hasLineThroughElement()) {
        LayoutBox lineThroughElement = resolver.getLineThroughElement();
        attributed.addAttribute(DecoratedTextLayout.strikethroughFont, lineThroughElement.getTextMetricsOrCreate().getFont(), start, end);
        attributed.addAttribute(DecoratedTextLayout.strikethroughColor, lineThroughElement.getBackgroundColor(), start, end);
      }
      if (resolver.hasOverlineElement()) {
        LayoutBox overlineElement = resolver.getOverlineElement();
        attributed.addAttribute(DecoratedTextLayout.overlineFont, overlineElement.getTextMetricsOrCreate().getFont(), start, end);
        attributed.addAttribute(DecoratedTextLayout.overlineColor, overlineElement.getBackgroundColor(), start, end);
      }
    }
    return attributed;
  }
  
  /**
   * Sets the small caps font on every run where the upper-cased text differs from the original text.
   */
  private void addFontRuns(AttributedString attributed, String text, String smallCapsText, RenderableFont smallCaps) {
    // Walks the text once and toggles at each change of the differs-after-upper-casing state; the
    // pass at i == length flushes the last run. The text must be non-empty, and smallCapsText must
    // be at least as long.
    int run = 0;
    int length = text.length();
    boolean smallCapRun = smallCapsText.charAt(0) != text.charAt(0);
    for (int i = 0; i <= length; i++) {
      if (i >= length || smallCapRun != (smallCapsText.charAt(i) != text.charAt(i))) {
        // Only runs of changed characters get the font; runs of unchanged characters are skipped.
        if (smallCapRun && run < i) {
          attributed.addAttribute(TextAttribute.FONT, smallCaps, run, i);
        }
        smallCapRun = !smallCapRun;
        run = i;
      }
    }
  }
  
  private void addLineStyle(LayoutBox decoratingElement, AttributedCharacterIterator.Attribute attribute) {
    LineStyle lineStyle = lineStyleOf(decoratingElement);
    if (lineStyle != null) {
      attributed.addAttribute(attribute, lineStyle);
    }
  }

  /**
   * Only DOUBLE, DOTTED and DASHED map to a line style. Any other keyword yields null, and
   * addLineStyle then adds no attribute.
   */
  private LineStyle lineStyleOf(LayoutBox lineBox) {
    LineStyle lineStyle = null;
    switch(lineBox.getTextDecorationStyle()) {
    case DOUBLE:
      lineStyle = LineStyle.DOUBLE;
      break;
    case DOTTED:
      lineStyle = LineStyle.DOTTED;
      break;
    case DASHED:
      lineStyle = LineStyle.DASHED;
      break;
    }
    return lineStyle;
  }

  /**
   * Applies the given style to the whole text.
   * 
   * @param style the style, may be <code>null</code>
   */
  public void applyTo(TextStyle style) {
    if (style != null) {
      style.apply(getAttributedCopy());
    }
  }
  
  /**
   * Applies the given style to the given text range. If the start offset is lower
   * than zero or the end offset is higher than the text's length, they are clamped
   * accordingly. 
   * <p>
   * If the start offset is equal or larger than the end offset, no style is applied.
   * 
   * @param style the style
   * @param start the start offset
   * @param end the end offset
   */
  public void applyToRange(TextStyle style, int start, int end) {
    if (start < 0) {
      start = 0;
    }
    // The text must have been set. Offsets are clamped to [0, length].
    int length = text.length();
    if (end > length) {
      end = length;
    }
    if (start < end) {
      style.apply(getAttributedCopy(), start, end);
    }
  }
  
  /**
   * Adds the given attribute of a value in the given text range. If the start offset is lower
   * than zero or the end offset is higher than the text's length, they are clamped
   * accordingly. 
   * <p>
   * If the start offset is equal or larger than the end offset, no attribute is applied.
   * If the new value is <code>null</code>, it is only set if the attribute has a value
   * at the start of the given text range.
   * 
   * @param start the start offset
   * @param end the end offset
   * @param attribute the attribute
   * @param value the value, may be <code>null</code>
   */
  public void addAttributeRange(int start, int end, AttributedCharacterIterator.Attribute attribute, Object value) {
    if (start < 0) {
      start = 0;
    }
    int length = text.length();
    if (end > length) {
      end = length;
    }
    // A null value is written only when the attribute already has a value at start.
    if (start < end && (value != null || getAttributedCopy().getIterator(new AttributedCharacterIterator.Attribute[] { attribute }, start, end).getAttribute(attribute) != null)) {
      getAttributedCopy().addAttribute(attribute, value, start, end);
    }
  }
  
  /**
   * Clears the copy of the attributed string and thus forces a creation of a new copy.
   */
  public void clearCopy() {
    // The next getAttributedCopy call copies the built string again, dropping styles applied to
    // the old copy.
    copy = null;
  }
}
