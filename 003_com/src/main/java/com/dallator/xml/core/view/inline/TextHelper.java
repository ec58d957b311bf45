package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class with methods to support text handling for inline layout.
 */
public final class TextHelper extends BoxContextHolder {

  /** Maximum number of spaces returned by {@link #spaces(int)}. */
  public static final int MAX_INDENT = 1000;

  public TextHelper(ViewRoot viewContext) {
    super(viewContext);
  }

  /**
   * Unwraps a given {@link com.dallator.xml.core.view.inline.LayoutBox}, i.e. follows delegate fragments
   * until a fragment is reached that is no {@link InlineDelegateFragment}.
   *
   * @param box the fragment to unwrap.
   * @return an unwrapped {@link com.dallator.xml.core.view.inline.LayoutBox}.
   */
  public static com.dallator.xml.core.view.inline.LayoutBox unwrap(com.dallator.xml.core.view.inline.LayoutBox box) {
    // A null sub-fragment ends the loop as well, so null can be returned when a delegate has no
    // sub-fragment.
    while (box instanceof InlineDelegateFragment) {
      box = box.getSubFragment();
    }
    return box;
  }

  /** Class storing common space lengths used for indents. */
  static final class Indents {

    /** Value array that caches common indents. */
    private static final String[] INDENTS = buildIndents();
  }

  /** Creates an array with space strings with increasing length starting with an empty string. */
  private static String[] buildIndents() {
    // 33 entries cover 0 to 32 spaces; longer runs are built on demand by spaces(int).
    final String[] ret = new String[33];
    ret[0] = "";
    final StringBuilder b = new StringBuilder();
    for (int i = 1; i < ret.length; i++) {
      b.append(' ');
      ret[i] = b.toString();
    }
    return ret;
  }

  /**
   * Gets a string of spaces of given length.
   *
   * @param count the number of spaces. If count is larger than {@link #MAX_INDENT}, no more spaces are added.
   * @return a string constructed from spaces. Short results are cached, hence the returned value should not be modified.
   */
  private static CharSequence spaces(int count) {
    // Zero and negative counts give an empty string and never touch the cache.
    if (count <= 0) {
      return "";
    }
    if (count > MAX_INDENT) {
      count = MAX_INDENT;  // Never add more than MAX_INDENT spaces
    }
    // The first access here initializes the Indents holder, which builds the table. Counts 1 to 32
    // share the cached strings, so spaces(8) returns the same 8-space instance every time.
    if (count < Indents.INDENTS.length) {
      return Indents.INDENTS[count];
    }
    // Counts 33 to MAX_INDENT get a fresh builder on every call.
    final StringBuilder b = new StringBuilder(count);
    for (int i = 0; i < count; i++) {
      b.append(' ');
    }
    return b;
  }

  /**
   * Gets the line height used for a given {@link LayoutBox}.
   *
   * @param box the box to get the line height from.
   * @return the height used for a line of text.
   */
  public static float lineHeight(LayoutBox box) {
    final ComputedValue styleLineHeight = box.getCssValue(CssProperty.LINE_HEIGHT);
    final CssUnit unit = styleLineHeight.getUnit();
    // Any other value, including negative ones, falls back to the font's normal line height.
    if ((styleLineHeight.isNumber() || styleLineHeight.isAbsoluteLength()) && styleLineHeight.getFloatValue(unit) >= 0) {
      // Convert line-height if it is defined as an absolute length or as a number.
      final LengthValue lengthValue = box.getContextLengthFactory().resolveValue(styleLineHeight);
      if (styleLineHeight.isNumber()) {
        // A unitless number scales the font size, e.g. 1.5 with a 12 font size gives 18.
        return lengthValue.value * box.getTextMetricsOrCreate().getFontSize();
      } else {
        return lengthValue.value * box.getLayoutContext().getFontScale();
      }
    } else {
      return box.getTextMetricsOrCreate().getLineHeight();
    }
  }

  /**
   * Shapes the text of a given {@link LayoutBox}. This method never changes the original text,
   * that is stored in the {@link TextProperties#setSourceText(String) source text} property.
   * If no shaped text is defined yet, the text is read, transformed and shaped.
   * The trailing text is put in a separate field (see {@link TextProperties#setHyphenCharacter(String)}, which indent and line limit changes clear),
   * and the display text is derived from it without a trailing line break.
   *
   * @param box the box to shape the text for.
   */
  public static void shapeText(LayoutBox box) {
    final TextProperties properties = box.getPseudoContent();
    final ViewRoot viewRoot = box.getLayoutContext();
    // The whole shaping block is skipped while an override is set; only the trailing and display
    // text below may still be computed.
    if (properties.getTextOverride() == null) {
      // Shape only if not already shaped and not an override.
      final String content = readText(box);  // read original text
      // Each replace scope runs right after the step it is named for: SOURCE on the raw text,
      // WHITE_SPACE after collapsing, TEXT_TRANSFORM after the transform. Reordering changes which
      // rules see which text.
      String transformedText =  // and transform text
        properties.applyReplaceRules(
          properties.applyTextTransform(
            properties.applyReplaceRules(
              applyTextTransform(box,
                properties.applyReplaceRules(content, TextProperties.ReplaceScope.SOURCE)),
                TextProperties.ReplaceScope.WHITE_SPACE)),
                TextProperties.ReplaceScope.TEXT_TRANSFORM);
      if (viewRoot.getTextProcessor() != null && box.getTextMetricsOrCreate().isTextProcessingEnabled()) {
        transformedText = viewRoot.getTextProcessor().process(transformedText);
      }
      final String shapedText = properties.applyReplaceRules(transformedText, TextProperties.ReplaceScope.SHAPED);
      // Cached under the untouched content, so the key must be read before any of the properties
      // below change.
      storeShapedText(box, content, shapedText);
      properties.setSourceText(content);  // store original text
      properties.setShapedText(shapedText);  // store transformed text
      properties.setHyphenCharacter(null);  // Trailing text and display must be (re-)computed (next section!)
    }
    // The display text keeps soft hyphens when bidi is enabled; otherwise every soft hyphen is
    // removed, since keepEnd is true.
    if (properties.getHyphenCharacter() == null) {
      // Compute trailing text first if null.
      properties.setHyphenCharacter(consumeText(box, true));
      // From the trailing text, derive the display text without a trailing line break.
      properties.setDisplayText(trimLineEnd(properties.getHyphenCharacter(), viewRoot.isBidiEnabled(), true));
    }
  }

  /**
   * Reads the text data for a given {@link LayoutBox} and returns it as a string.
   * For {@link LayoutBox#isGeneratedText() generated text}, the text of the {@link ContentGenerator} is returned.
   * Otherwise the associated character data is fetched from the viewport and stored as a
   * {@link TextProperties#setCharacterData(CharacterData) property}.
   *
   * @param box the box to read the text for.
   * @return the original text.
   */
  private static String readText(LayoutBox box) {
    // Non-generated boxes are cast to InlineTextBox, so this requires one.
    if (box.isGeneratedText()) {
      return ((ContentGenerator) box.getLayoutNode()).getOrComputeText();
    } else {
      final TextProperties props = box.getPseudoContent();
      final InlineTextBox textBox = (InlineTextBox) box;
      final CharacterData characterData = box.getContextFormatterFactory().findCharacterData(textBox);
      // Stored even when null; applyTextTransform then falls back to the box's node as the
      // collapse anchor.
      props.setCharacterData(characterData);
      // Missing character data reads as an empty string.
      return characterData != null ? characterData.getData() : "";
    }
  }

  /**
   * Collapses the white space of the given text according to the box's white-space style
   * and replaces tabs by spaces if white space is preserved.
   * Text of an inline box that already has a paint result is returned unchanged.
   *
   * @param box the box to read the text for.
   * @param text the text to process.
   * @return the processed text.
   */
  private static String applyTextTransform(LayoutBox box, String text) {
    // Inline boxes are cast to InlineTextBox here and below.
    if (box.isInline() &&
        ((InlineTextBox) box).hasPaintResult()) {
      return text;
    }
    // Generated text has no character data, so the box's node serves as the collapse anchor.
    Node textNode = box.getPseudoContent().getCharacterData();
    if (textNode == null) {
      textNode = box.findNode();
    }
    InlineWhiteSpaceCollapser.Anchor anchor = InlineWhiteSpaceCollapser.Anchor.NODE;
    if (box.hasAnyPseudoClass()) {
      // Collapse relative to the side of the generated content.
      if (box.hasLeadingContent()) {
        anchor = InlineWhiteSpaceCollapser.Anchor.BEFORE;
      } else {
        anchor = InlineWhiteSpaceCollapser.Anchor.AFTER;
      }
    }
    text = box.getContextInlineWhiteSpaceCollapser().trimBoundarySpaces(textNode,
      anchor,
      text,
      ((InlineTextBox) box).getWhiteSpace(),
      CssProperty.RO_DISPLAY,
      box.isNormalFlow() ? box.findScrollBoxWithin(true) : null);

    // Tabs are expanded only when white space is preserved.
    if (!InlineWhiteSpaceCollapser.collapsesWhiteSpace(((InlineTextBox) box).getWhiteSpace()) &&
        text.indexOf("\t") > -1) {
      // White space is preserved: Replace tab by spaces
      final int tabSize = box.findScrollBoxWithin(true).getCssValue(CssProperty.RO_TAB_SIZE).getIntegerValue(8);
      // A negative size leaves tabs untouched, and a size of 0 removes them. Each tab becomes
      // exactly s spaces, whatever its column; tab-size 4 turns each tab into 4 spaces.
      if (tabSize >= 0) {
        final int s = Math.min(tabSize, MAX_INDENT);
        text = TextUtils.replaceMatching(text, new TextUtils.CharMatcher('\t'), spaces(s)).toString();
      }
    }
    return text;
  }

  /**
   * Stores the shaped text in a lazy cache stored with the {@link TextProperties},
   * with the original text as a key.
   *
   * @param box the box to read the text for.
   * @param original the original text used as key.
   * @param shapedText the shaped text used as value.
   */
  private static void storeShapedText(LayoutBox box, String original, String shapedText) {
    final ViewRoot viewRoot = box.getLayoutContext();
    // Trimmed with the same flags as the display text in shapeText, so cached and displayed values
    // agree.
    shapedText = trimLineEnd(shapedText, viewRoot.isBidiEnabled(), true);
    box.getPseudoContent().getLazyCache().setTexts(shapedText, original);
  }

  /**
   * Gets the text of the box from its {@link TextProperties#getTotalIndent() start index} on
   * and updates the {@link TextProperties#setCharacterIndex(int) character index} by the number of
   * soft hyphens before the start index.
   *
   * @param box            the box to read the text for.
   * @param preserveBreaks if {@code true}, the text is limited to {@link TextProperties#getMaxLines()}.
   * @return the text from the start index on, or {@code null} if the box has no text.
   */
  public static String consumeText(LayoutBox box, boolean preserveBreaks) {
    final TextProperties properties = box.getPseudoContent();
    String text = properties.getTextAlignment();
    // Null text counts as length 0.
    final int length = text != null ? text.length() : 0;
    if (properties.getTotalIndent() != 0 || properties.getMaxLines() < length) {
      int efficientLength = preserveBreaks ? Math.min(properties.getMaxLines(), length) : length;
      text = text.substring(Math.min(properties.getTotalIndent(), efficientLength), efficientLength);
    }
    // Adjust character index by soft hyphen count.
    properties.setCharacterIndex(properties.getTotalIndent() -
      countSoftHyphens(box, properties.getTotalIndent(), false));
    return text;
  }

  /**
   * Removes a trailing line break and optionally removes soft hyphen characters from a string.
   *
   * @param text            The text to process.
   * @param keepSoftHyphens If {@code false} soft hyphens are removed, if {@code true} they are kept.
   * @param keepEnd         if {@code true}, soft hyphens are removed up to the end of the text,
   *                        else the last character is left unchanged.
   * @return the trimmed version of the text.
   */
  public static String trimLineEnd(String text, boolean keepSoftHyphens, boolean keepEnd) {
    return trimLineEnd(text, text, keepSoftHyphens, keepEnd);
  }
  
  /**
   * Removes a trailing line break and optionally removes soft hyphen characters from a string.
   * Line breaks and soft hyphens are determined in {@code textForLineBreak}, but the changes
   * are applied to {@code text}.
   *
   * @param textForLineBreak the text that is evaluated for line breaks and soft hyphens.
   * @param text the text that is to be returned.
   * @param keepSoftHyphens If {@code false} soft hyphens are removed, if {@code true} they are kept.
   * @param keepEnd         if {@code true}, soft hyphens are removed up to the end of the text,
   *                        else the last character is left unchanged.
   * @return the trimmed version of the text.
   */
  public static String trimLineEnd(String textForLineBreak, String text, boolean keepSoftHyphens, boolean keepEnd) {
    // 1. Remove line end.
    final int len = textForLineBreak.length();
    // Empty input is returned as is, with no soft hyphen removal.
    if (len > 0) {
      // Only one trailing '\n' is removed.
      if (textForLineBreak.charAt(len - 1) == '\n') {
        // text is cut at the same position, so it needs at least len - 1 characters.
        textForLineBreak = textForLineBreak.substring(0, len - 1);
        // Apply changes to `text` and assign.
        text = text.substring(0, len - 1);
      }
      // 2. Remove soft hyphens.
      if (!keepSoftHyphens) {
        // Uses the already trimmed textForLineBreak, so the removed line break plays no part.
        text = removeSoftHyphens(textForLineBreak, text, keepEnd);
      }
    }
    return text;
  }

  /**
   * Removes soft hyphens from a string.
   *
   * @param text    The text to process.
   * @param keepEnd if {@code true}, soft hyphens are removed up to the end of the text,
   *                else the last character is left unchanged.
   * @return the trimmed version of the text.
   */
  public static String removeSoftHyphens(String text, boolean keepEnd) {
    return removeSoftHyphens(text, text, keepEnd);
  }
  
  /**
   * Removes soft hyphens from a string.
   * Soft hyphens are determined in {@code textForSoftHyphens}, but the characters at their
   * positions are removed from {@code text}, which is returned.
   *
   * @param textForSoftHyphens The text for which soft hyphens are evaluated.
   * @param text            The text to process.
   * @param keepEnd if {@code true}, soft hyphens are removed up to the end of the text,
   *                else the last character is left unchanged.
   * @return the trimmed version of the text.
   */
  public static String removeSoftHyphens(String textForSoftHyphens, String text, boolean keepEnd) {
    if (textForSoftHyphens.length() > 0) {
      // Without keepEnd the search starts before the last character. If no soft hyphen is found,
      // the same text instance is returned; "ab" followed by a soft hyphen stays unchanged.
      final int softHyphen = textForSoftHyphens.lastIndexOf('\u00ad', keepEnd ? Integer.MAX_VALUE : textForSoftHyphens.length() - 2);
      if (softHyphen >= 0) {
        final StringBuilder b = new StringBuilder();
        // If `keepEnd` is true, soft hyphens are removed at any position.
        // Otherwise, the last character is excluded.
        int consumeLimit = keepEnd ? textForSoftHyphens.length() : textForSoftHyphens.length() - 1;
        final int length = text.length();
        // Iterates over text, so characters of text beyond the limit are copied as they are.
        for (int i = 0; i < length; i++) {
          if (i < consumeLimit) {
            if (textForSoftHyphens.charAt(i) != '\u00ad') {
              b.append(text.charAt(i));
            }
          } else {
            // Beyond consumed characters, soft hyphens are kept.
            b.append(text.charAt(i));
          }
        }
        return b.toString();
      }
    }
    return text;
  }

  /**
   * Counts soft hyphens in a given text, identified by the hex value {@code 0xAD}.
   * If the <tt>offset</tt> is larger than the current length, the offset shortens to
   * the text length.
   * Remembers the offset up to which no soft hyphen was found, such that subsequent
   * calls need not search that part again.
   *
   * @param box                the text box to analyze.
   * @param offset             the offset up to where to check for characters.
   * @param hasSubsequentChars if {@code true}, characters following <tt>offset</tt> are evaluated
   *                           for further soft hyphens.
   * @return the number of soft hyphens up to an index <tt>offset</tt>, exclusive.
   */
  public static int countSoftHyphens(LayoutBox box, int offset, boolean hasSubsequentChars) {
    // Bidi mode always reports 0, in line with shapeText keeping soft hyphens when bidi is
    // enabled.
    if (offset <= 0 ||
        box.getLayoutContext().isBidiEnabled()) {
      return 0;
    }
    // The cache version is the offset below which no soft hyphen was found, so scanning resumes
    // there.
    int cacheVersion = box.getPseudoContent().getCacheVersion();
    if (offset <= cacheVersion) {
      // No soft hyphen has been found up to this offset before.
      return 0;
    }
    int softHyphenCount = 0;
    String text = box.getPseudoContent().getTextAlignment();
    if (text == null) {
      // Shape first
      shapeText(box);
      text = box.getPseudoContent().getTextAlignment();
    }
    final int length = text.length();
    if (offset > length) {
      box.getLog().debug("[ViewTextHelper.countSoftHyphens] The text offset is larger than the available text." + ViewUtils.describeView(box));
      offset = length;  // safety measure to avoid AIOOBE.
    }
    // Counting only from the cache version is complete, because the earlier part is known to be
    // free of soft hyphens.
    for (int i = cacheVersion; i < offset; i++) {
      if (text.charAt(i) == '\u00ad') {
        softHyphenCount++;
      }
    }
    if (softHyphenCount == 0) {
      // If no soft hyphens are found, remember this up to where we searched for further calls.
      box.getPseudoContent().setCacheVersion(offset);
    } else {
      // Once soft hyphens are found, the cache is reset and later calls scan from 0.
      box.getPseudoContent().setCacheVersion(0);
      // Looks ahead at least one character, and at most one fewer than the running count; each
      // soft hyphen found widens the window. With 3 before the offset and none after, offset and
      // offset + 1 are checked.
      if (hasSubsequentChars && offset < length) {
        // Read on behind the offset for further soft hyphens.
        int i = 0;
        do {
          if (text.charAt(offset + i) == '\u00ad') {
            softHyphenCount++;
          }
          i++;
        } while (i < softHyphenCount - 1 && offset + i < length);
      }
    }
    return softHyphenCount;
  }

  /**
   * Gets the text content of a pseudo element content box.
   * For {@link CssKeyword#BEFORE} and {@link CssKeyword#AFTER}
   * boxes, returns the concatenated text content of all siblings that are
   * generated text, and recursively collects text of all leading or trailing
   * children.
   *
   * @param box        the flow root box of a text element.
   * @param pseudoType the pseudo type of the box.
   * @return the concatenated string of the text contents of the pseudo element,
   * or <tt>null</tt> if there is no text associated with the pseudo element.
   */
  public static String getPseudoContent(LayoutBox box, CssKeyword pseudoType) {
    // A null box gives null.
    if (box == null) {
      return null;
    }
    // Only BEFORE, AFTER and FIRST_LETTER are handled here; any other type or null returns the
    // element's full text, or "" without an element.
    if (pseudoType != null) {
      if (pseudoType == CssKeyword.BEFORE) {
        return collectGeneratedText(box, true);
      } else if (pseudoType == CssKeyword.AFTER) {
        return collectGeneratedText(box, false);
      } else if (pseudoType == CssKeyword.FIRST_LETTER) {
        Element element = box.getElement();
        String text = element != null ? element.getTextContent() : "";
        // Takes the first UTF-16 code unit. No text, including a missing element, gives null here,
        // unlike the "" returned below.
        return !text.isEmpty() ? TextUtils.charToString(text.charAt(0)) : null;
      }
    }
    final Element element = box.getElement();
    return element != null ? element.getTextContent() : "";
  }

  /**
   * Collects and create a string from the content of all siblings of the box that
   * are generated text, and recursively processes the children of each child.
   *
   * @param box    the child of the root box of a pseudo element to start from.
   * @param before if {@code true}, returns leading text of each sibling,
   *               else returns trailing text.
   * @return the text content of all siblings and their descendents as a single
   * string.
   */
  private static String collectGeneratedText(LayoutBox box, boolean before) {
    // Stays null when no sibling contributes, so the caller gets null rather than "".
    StringBuilder buf = null;
    Object s = null;
    List siblings;
    if (before) {
      siblings = box.getLeadingSiblings();
    } else {
      siblings = box.getTrailingSiblings();
    }
    if (siblings != null) {
      for (int i = 0; i < siblings.size(); i++) {
        LayoutBox child = (LayoutBox) siblings.get(i);
        // Text boxes contribute text directly; others are only searched through their
        // children.
        if (child.isTextBox()) {
          if (buf == null) {
            buf = new StringBuilder();
          }
          buf.append(child.getPseudoContent().getLeadingTextWithLoad());
        } else if (child.hasChildren()) {
          buf = collectGeneratedText(child.getFirstChild(), before, buf);
        }
      }
    }
    return buf == null ? null : buf.toString();
  }

  /**
   * Collects and create a string from the content of all siblings of the box that
   * are generated text, and recursively processes the children of each child.
   *
   * @param box    the first child of the root box of a pseudo element to start from.
   * @param before if {@code true}, returns leading text, else returns trailing text.
   * @param buf    the existing buffer. If {@code null}, a new buffer is created.
   * @return the text content of all siblings and their descendents as a single string.
   */
  private static StringBuilder collectGeneratedText(LayoutBox box, boolean before, StringBuilder buf) {
    // The first box decides the branch: if it is a text box, the sibling chain is read directly;
    // otherwise each sibling's children are searched.
    if (box == null) {
      return buf;
    }
    if (box.isTextBox()) {
      if (buf == null) {
        buf = new StringBuilder();
      }
      while (box != null) {
        if ((before && box.hasLeadingContent()) ||
            (!before && box.hasTrailingContent())) {
          // Rechecked because only the first box of the chain was tested above.
          if (box.isTextBox()) {
            buf.append(box.getPseudoContent().getLeadingTextWithLoad());
          }
        }
        box = box.getNextSibling();
      }
    } else {
      for (; box != null; box = box.getNextSibling()) {
        if (box.hasChildren()) {
          buf = collectGeneratedText(box.getFirstChild(), before, buf);
        }
      }
    }
    return buf;
  }
}
