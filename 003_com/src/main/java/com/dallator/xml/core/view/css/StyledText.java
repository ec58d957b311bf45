/*
 * Builds the AttributedString used to lay out and paint one text run, with fonts, color, bidi
 * direction and decoration attributes taken from the owner's inline box and font resolver. The
 * base string is built lazily and cached until setText. Callers that add attributes work on a
 * separate copy made from it, so invalidateCopy returns to the base state. When the owner's level
 * is above zero, the last characters of the text are restyled with the font, color and decorations
 * of the owner's float layout box.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.font.FontResolver;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public final class StyledText
{
  /**
   * Negative BIDI_EMBEDDING values are override levels in java.awt.font.TextAttribute; level 1 is
   * right-to-left and level 2 left-to-right.
   */
  private static final Integer RTL_EMBEDDING = -1;
  private static final Integer LTR_EMBEDDING = -2;

  private final BoxLayoutInfo owner;
  private String text;
  private AttributedString styledText;
  /**
   * Receives the attributes added by applyTo, applyRangeTo and addAttributeRange; the base string
   * never gets them.
   */
  private AttributedString textCopy;

  public StyledText(BoxLayoutInfo owner)
  {
    this.owner = owner;
  }

  public BoxLayoutInfo getOwner()
  {
    return owner;
  }

  void setText(String text)
  {
    this.text = text;
    // Only the base is dropped here; a copy made earlier stays until invalidateCopy is called.
    styledText = null;
  }

  public AttributedString getTextCopy()
  {
    if (textCopy == null)
    {
      // The copy is built from the base iterator, so edits to it leave styledText untouched.
      textCopy = new AttributedString(buildStyledText().getIterator());
    }
    return textCopy;
  }

  public AttributedString getCurrentText()
  {
    // Returns the edited copy when one exists, so readers see the added attributes.
    return textCopy != null ? textCopy : buildStyledText();
  }

  private AttributedString buildStyledText()
  {
    // This body runs only when no base exists yet; the level block below still runs on every call.
    if (styledText == null && text != null)
    {
      final InlineBox inlineOwner = owner.getInlineInfo();

      final FontResolver fontData = inlineOwner.getFontData();
      final TextFont smallCapsFont = fontData.getSmallCapsFont(owner.getTextStyle());
      if (smallCapsFont == null)
      {
        // Without small caps, the owner's text style, if any, overrides family and font and
        // records the resolver's font as the intended font.
        styledText = new AttributedString(text, fontData.getFontAttributes());
        if (owner.getTextStyle() != null)
        {
          styledText.addAttribute(TextAttribute.FAMILY, owner.getTextStyle().getFamily());
          styledText.addAttribute(TextAttribute.FONT, owner.getTextStyle());
          styledText.addAttribute(CssTextKeys.intendedFont, fontData.getFont());
        }
      }
      else
      {
        // Small caps: the text is uppercased character by character, so it keeps its length, and
        // only characters that changed get the small caps font.
        final char[] caps = text.toCharArray();
        for (int i = 0; i < caps.length; i++)
        {
          caps[i] = Character.toUpperCase(caps[i]);
        }
        final String capsText = new String(caps);
        styledText = new AttributedString(capsText, fontData.getFontAttributes());
        applyFontRuns(styledText, text, capsText, smallCapsFont);
      }

      // Color and direction apply to the whole string after either font branch.
      styledText.addAttribute(TextAttribute.FOREGROUND, inlineOwner.getTextData().getEffectiveColor());

      if (owner.isLeftToRightTextDirection())
      {
        styledText.addAttribute(TextAttribute.BIDI_EMBEDDING, LTR_EMBEDDING);
        styledText.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
      }
      else
      {
        styledText.addAttribute(TextAttribute.BIDI_EMBEDDING, RTL_EMBEDDING);
        styledText.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
      }

      if (fontData.hasUnderline())
      {
        final BlockBox underlineAncestor = fontData.getUnderlineAncestor();
        // Decoration font and color come from the ancestor box that carries the decoration, not
        // from this run's own box.
        styledText.addAttribute(CssTextKeys.underlineFont, underlineAncestor.getFontData().getFont());
        styledText.addAttribute(CssTextKeys.underlineColor, underlineAncestor.getColor());
      }
      if (fontData.hasLineThrough())
      {
        final BlockBox lineThroughAncestor = fontData.getLineThroughAncestor();
        styledText.addAttribute(CssTextKeys.strikethroughFont, lineThroughAncestor.getFontData().getFont());
        styledText.addAttribute(CssTextKeys.strikethroughColor, lineThroughAncestor.getColor());
      }
      if (fontData.hasOverline())
      {
        final BlockBox overlineAncestor = fontData.getOverlineAncestor();
        // the font attributes carry underline and line-through only; the overline is turned on here
        styledText.addAttribute(CssTextKeys.overline, CssTextKeys.overlineOn);
        styledText.addAttribute(CssTextKeys.overlineFont, overlineAncestor.getFontData().getFont());
        styledText.addAttribute(CssTextKeys.overlineColor, overlineAncestor.getColor());
      }
    }

    // For example, a text of length 10 with level 3 restyles characters 7 to 10 with the float
    // layout box's attributes, over whatever the base set there.
    if (owner.getLevel() > 0)
    {
      final BlockBox float3Owner = owner.getFloatInfo().getLayoutBox();
      final FontResolver fontData = float3Owner.getFontData();
      final int end = text.length();
      final int start = end - owner.getLevel();
      styledText.addAttributes(fontData.getFontAttributes(), start, end);
      // loadColor runs before the effective color is read, so the float box's color is current.
      float3Owner.getTextData().loadColor();
      styledText.addAttribute(TextAttribute.FOREGROUND, float3Owner.getTextData().getEffectiveColor(), start, end);

      if (fontData.hasUnderline())
      {
        final BlockBox underlineAncestor = fontData.getUnderlineAncestor();
        styledText.addAttribute(CssTextKeys.underlineFont, underlineAncestor.getFontData().getFont(), start, end);
        styledText.addAttribute(CssTextKeys.underlineColor, underlineAncestor.getColor(), start, end);
      }
      if (fontData.hasLineThrough())
      {
        final BlockBox lineThroughAncestor = fontData.getLineThroughAncestor();
        styledText.addAttribute(CssTextKeys.strikethroughFont, lineThroughAncestor.getFontData().getFont(), start, end);
        styledText.addAttribute(CssTextKeys.strikethroughColor, lineThroughAncestor.getColor(), start, end);
      }
      if (fontData.hasOverline())
      {
        final BlockBox overlineAncestor = fontData.getOverlineAncestor();
        styledText.addAttribute(CssTextKeys.overline, CssTextKeys.overlineOn, start, end);
        styledText.addAttribute(CssTextKeys.overlineFont, overlineAncestor.getFontData().getFont(), start, end);
        styledText.addAttribute(CssTextKeys.overlineColor, overlineAncestor.getColor(), start, end);
      }
    }

    return styledText;
  }

  private void applyFontRuns(AttributedString styledText, String originalText, String capsText, TextFont capsFont)
  {
    final int length = originalText.length();
    // Runs are stretches whose uppercased form differs from the original; isCaps tracks the kind
    // of the current run and start holds its first index.
    boolean isCaps = capsText.charAt(0) != originalText.charAt(0);
    int start = 0;

    for (int i = 0; i < length; i++)
    {
      final boolean isC = capsText.charAt(i) != originalText.charAt(i);
      if (isCaps != isC)
      {
        // Trace with "aBc": the caps text "ABC" changes indexes 0 and 2. So [0,1) gets the caps
        // font here at i = 1, index 1 keeps the base font, and [2,3) is added after the loop.
        if (isCaps && start < i)
        {
          styledText.addAttribute(TextAttribute.FONT, capsFont, start, i);
        }
        isCaps = !isCaps;
        start = i;
      }
    }
    // Closes a caps run that reaches the end of the text.
    if (isCaps && start < length)
    {
      styledText.addAttribute(TextAttribute.FONT, capsFont, start, length);
    }
  }

  public void applyTo(TextStyle textStyle)
  {
    if (textStyle != null)
    {
      textStyle.apply(getTextCopy());
    }
  }

  public void applyRangeTo(TextStyle textStyle, int start, int end)
  {
    // Clamps the range to the text; a range that is empty after clamping does nothing.
    if (start < 0) start = 0;
    final int length = text.length();
    if (end > length) end = length;
    if (start < end)
    {
      textStyle.apply(getTextCopy(), start, end);
    }
  }

  public void addAttributeRange(int start, int end, AttributedCharacterIterator.Attribute attribute, Object value)
  {
    if (start < 0) start = 0;
    final int length = text.length();
    if (end > length) end = length;
    // A null value is written only when the first character of the range already has this
    // attribute, so null clears an existing value but is not added where none was set.
    if (start < end && // Atleast one char
        (value != null || getTextCopy().getIterator(new AttributedCharacterIterator.Attribute[]{attribute}, start, end)
                                                                  .getAttribute(attribute) != null)
       )
    {
      getTextCopy().addAttribute(attribute, value, start, end);
    }
  }

  /**
   * The next getTextCopy rebuilds the copy from the base, dropping every attribute added to the
   * old copy.
   */
  public void invalidateCopy()
  {
    textCopy = null;
  }
}
