/*
 * Holds the state and helpers that formatters share for one BoxView: it reads and writes that
 * view's BoxData (content bounds, content offset, font, baseline, list item marker) and walks its
 * child boxes. Subclasses supply layout and cloneFormatter and override the is...Formatter type
 * tests, and normalizeChildren uses those tests to decide how children are wrapped into or
 * unwrapped from anonymous boxes. The font is resolved from CSS on first request and cached in
 * BoxData until unregister clears it. Width measurement builds on that font, splitting text into
 * small-caps runs and, for content with fallback enabled, into runs per fallback font.
 * setLayoutResult drives the layout-complete and split flags.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.view.css.boxData.BoxData;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public abstract class Formatter {

  public static final float SMALL_CAPS_FONT_FACTOR = 0.8f;

  private BoxView boxView;

  /**
   * Backs isLayoutComplete and setLayoutComplete, and starts as true.
   */
  private boolean fileStatusReadable = true;

  private boolean splitLayout;

  protected boolean fontFallbackEnabled;

  /**
   * Last value passed to setLayoutResult; 0 until the first call.
   */
  private short layoutResult = 0;

  public Formatter(BoxView fileNotFound) {
    boxView = fileNotFound;
    // The fallback setting is copied once here, so later changes on the view root do not reach
    // this formatter.
    fontFallbackEnabled = boxView.getViewRoot().isFontFallbackEnabled();
  }

  public final BoxView getView() {
    return boxView;
  }

  /**
   * Clearing the font and its attributes makes the next getFont call run ensureFont again against
   * the current CSS.
   */
  public void unregister() {
    ListItemMarker listItemMarker = boxView.getBoxData().getListItemMarker();
    if (listItemMarker != null) {
      listItemMarker.dispose();
    }
    boxView.getBoxData().setFont(null);
    boxView.getBoxData().setFontAttributes(null);
  }

  public ListItemMarker getListItemMarker() {
    return boxView.getBoxData().getListItemMarker();
  }

  int getContentX() {
    return boxView.getBoxData().getContent().x;
  }

  int getContentY() {
    return boxView.getBoxData().getContent().y;
  }

  public int getHeight() {
    return boxView.getBoxData().getContent().height;
  }

  public int getWidth() {
    return boxView.getBoxData().getContent().width;
  }

  public Rectangle getContentBounds() {
    return boxView.getBoxData().getContent();
  }

  /**
   * Only the max entry is requested, so entries 0 and 2 of the scratch array stay 0 and are
   * ignored.
   */
  int getMaxWidth(int availableWidth) {
    int[] min = new int[3];
    // flag 2: compute the maximum size only
    computeMinMaxWidth(min, availableWidth, 2);
    return min[1];
  }

  /**
   * sizes is both scratch and result: each child call overwrites it, so running values are kept in
   * locals and written back at the end. Bit 1 asks for the min width, bit 2 for the max width and
   * bit 4 for the preferred width, and an entry whose bit is not set comes back as 0.
   */
  void computeMinMaxWidth(int[] sizes, int availableWidth, int flags) {
    boolean computeMin = (flags & 1) > 0;
    boolean computeMax = (flags & 2) > 0;
    boolean computePreferred = (flags & 4) > 0;
    int nonFloatedSiblingsMinSize = 0;
    int nonFloatedSiblingsMaxSize = 0;
    int maxFloatedWidth = 0;
    int nonFloatedSiblingsPreferredSize = 0;

    // if set, the children of all twin boxes are taken into account
    boolean checkSiblings = boxView.spansTwins();
    BoxViewNode node = checkSiblings ? boxView.getFirstTwin() : boxView;
    BoxView child = (BoxView) node.getFirstChild();
    for (;;) {
      // A box whose twin was already visited is skipped so that content split across twins is
      // counted once.
      while (child != null) {
        // don't include absolutely positioned elements
        // don't include boxes that continue a previous twin
        if (!child.isAbsolutePositioned() && !(child.hasPreviousTwin() && checkSiblings)) {
          // compute this boxes min and max width
          // and compare it with the sibling values
          child.computeMinMaxWidthInternal(sizes, availableWidth, flags);
          if (computeMin) {
            nonFloatedSiblingsMinSize = Math.max(nonFloatedSiblingsMinSize, sizes[0]);
          }
          if (computeMax) {
            nonFloatedSiblingsMaxSize = Math.max(nonFloatedSiblingsMaxSize, sizes[1]);
          }
          // Preferred width adds up the sizes of consecutive floated children, because they sit
          // side by side, and takes the max of the others. For example, floats of 100 and 50
          // followed by a non-floated child of 120 give max(120, 150) = 150.
          if (computePreferred) {
            if (child.isBlockBoxView() && ((BlockBoxView) child).isCleared()) {
              // cleared boxes reset the float width
              maxFloatedWidth = Math.max(maxFloatedWidth, nonFloatedSiblingsPreferredSize);
              nonFloatedSiblingsPreferredSize = 0;
            }
            if (child.isFloatedBoxView()) {
              nonFloatedSiblingsPreferredSize += sizes[2];
            }
            else {
              maxFloatedWidth = Math.max(maxFloatedWidth, sizes[2]);
            }
          }
        }
        child = (BoxView) child.getNextSibling();
      }

      // continue with the children of the next twin box
      if (checkSiblings) {
        node = node.getNextTwin();
        if (node != null) {
          child = (BoxView) node.getFirstChild();
        }
      }
      if (child == null) {
        break;
      }
    }
    sizes[0] = nonFloatedSiblingsMinSize;
    sizes[1] = nonFloatedSiblingsMaxSize;
    sizes[2] = Math.max(maxFloatedWidth, nonFloatedSiblingsPreferredSize);
  }

  Point getContentOffset() {
    return boxView.getBoxData().getContentOffset();
  }

  /**
   * Returns true only when the offset actually moved, so callers can skip further work when
   * nothing changed.
   */
  final boolean setContentOffset(int x, int y) {
    Point contentOffset = boxView.getBoxData().getContentOffset();
    if (x != contentOffset.x || y != contentOffset.y) {
      contentOffset.x = x;
      contentOffset.y = y;
      return true;
    }
    return false;
  }

  /**
   * Computes the absolute content bounds from the relative content offset.
   */
  void computeAbsolutePosition() {
    Point contentOffset = boxView.getBoxData().getContentOffset();
    // The absolute position is the box rectangle origin plus the relative offset. For example, a
    // box at (10, 20) with offset (5, 3) puts the content at (15, 23).
    int absx = boxView.boxRectangle.x + contentOffset.x;
    int absy = boxView.boxRectangle.y + contentOffset.y;
    Rectangle bounds = boxView.getBoxData().getContent();
    if (absx != bounds.x || absy != bounds.y) {
      bounds.x = absx;
      bounds.y = absy;
      // Listeners are told only on a real change, but line boxes and the marker below are
      // repositioned on every call.
      boxView.contentPositionChanged();
    }
    if (isInlineFormatter()) {
      LineBox lineBox = ((InlineFormatter) this).getFirstLineBox();
      while (lineBox != null) {
        lineBox.updatePosition();
        lineBox = lineBox.getNextLine();
      }
    }
    ListItemMarker listItemMarker = boxView.getBoxData().getListItemMarker();
    if (listItemMarker != null) {
      listItemMarker.layout();
    }
  }

  void handleLayoutResult(short result) {}

  void updateListItemMarker() {
    ListItemMarker listItemMarker = boxView.getBoxData().getListItemMarker();

    // the display value must not have changed since the box view was created
    if (boxView.getDisplayValue() != boxView.getCSSNumericalStringValue("display")) {
      boxView.logException(new RuntimeException("Expected display value changed in box "
        + boxView));
    }

    // 205: display value list-item
    if (boxView.getDisplayValue() != 205
      || boxView.node == null) {
      // this BoxView is not a list-item
      boxView.getBoxData().setListItemMarker(null);
    }
    else {
      // An existing marker is reused and refreshed, so repeated calls do not create a new one.
      if (listItemMarker == null) {
        listItemMarker = new ListItemMarker(boxView);
        boxView.getBoxData().setListItemMarker(listItemMarker);
      }
      listItemMarker.refresh();
    }

  }

  /**
   * @param usedContentHeight the content height already used
   * @return the height still available for content.
   */
  public int getRemainingContentHeight(int usedContentHeight) {
    // The walk starts at this view itself and uses the nearest undividable container. For example,
    // a limit of 500 with 120 already used returns 380; the result can be negative. With no such
    // ancestor the height is unlimited.
    BoxViewNode boxNode = boxView;
    while (boxNode != null) {
      if (boxNode.isUndividableContainerBox()) {
        int maxHeight = ((UndividableContainerBox) boxNode).getMaxAvailableContentHeight();
        return maxHeight - usedContentHeight;
      }
      boxNode = boxNode.getParent();
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Lays out the element.
   * @param availableWidth the available width
   * @param expandableWidth the width this element could expand to if necessary
   */
  public abstract void layout(int availableWidth, int expandableWidth);

  public void paint(Graphics2D g) {
    ListItemMarker listItemMarker = boxView.getBoxData().getListItemMarker();
    TagCreator tagCreator = boxView.viewRoot.getTagCreator();
    // Only the first twin paints the marker, so a list item split across twins shows one marker.
    // With a tag creator, the marker is tagged as "Lbl" and the rest of the box is opened as
    // "LBody".
    if (listItemMarker != null && boxView == boxView.getFirstTwin()) {
      if (tagCreator != null) {
        tagCreator.addStructureElement("Lbl", boxView, false, true, g);
      }
      listItemMarker.paint(g);
      if (tagCreator != null) {
        tagCreator.endContentOrArtifact(g);
        tagCreator.addStructureElement("LBody", boxView, true, false, g);
      }
    }
    BoxViewNode child = boxView.getFirstChild();
    while (child != null) {
      // Children with float type 1 are queued on the view root instead of painted here; other
      // children are painted unless marked as skipped.
      if (child.getFloatType(true) != 1) {
        if (!((BoxView) child).isPaintSkipped()) {
          child.paint(g);
        }
      }
      else {
        // these boxes are painted later by the view root
        boxView.viewRoot.paintBoxes.add(child);
      }
      child = child.getNextSibling();
    }
  }

  public abstract Formatter cloneFormatter(BoxView container);

  public boolean isBlockFormatter() {
    return false;
  }

  public boolean isInlineFormatter() {
    return false;
  }

  public boolean isTextFormatter() {
    return false;
  }

  public boolean isGeneratedTextFormatter() {
    return false;
  }

  public boolean isReplacedElementFormatter() {
    return false;
  }

  public boolean isTableRowGroupFormatter() {
    return false;
  }

  public boolean isTableRowFormatter() {
    return false;
  }

  public boolean isTableFormatter() {
    return false;
  }

  public boolean isInlineDelegateFormatter() {
    return false;
  }

  public boolean isPageFormatter() {
    return false;
  }

  public boolean isEmptyFormatter() {
    return false;
  }

  public boolean isMultiColumnFormatter() {
    return false;
  }

  public boolean isViewRootFormatter() {
    return false;
  }

  public boolean supportsLineSplitting() {
    return false;
  }

  public int getBaseline() {
    ensureFont();
    return boxView.getBoxData().getBaseline();
  }

  public final Font getFont() {
    ensureFont();
    return boxView.getBoxData().getFont();
  }

  public final boolean isFontVariantSmallCaps() {
    return getSmallCapsFont() != null;
  }

  public final Font getSmallCapsFont() {
    ensureFont();
    return boxView.getBoxData().getSmallCapsFont();
  }

  private void ensureFont() {
    // The font is built only once per view and only after the view root is known; until then
    // getFont returns whatever BoxData holds.
    if (boxView.getBoxData().getFont() == null && boxView.viewRoot != null) {
      BoxData boxData = boxView.getBoxData();
      FontMatcher fontMatcher = boxView.viewRoot.getFontMatcher();

      // font-family
      String fontFamily = boxView.getPropertyValue("font-family");

      // font-size (unit 5: pixels)
      float size;
      try {
        size = boxView.getCSSValue("font-size").getFloatValue((short) 5, boxView.viewRoot
          .getCssPixelResolution());
        // The pixel value is converted with the view root's core pixel mapping before the
        // multiplier is applied.
        size = boxView.viewRoot.getCorePixel(size);
      }
      catch (DOMException ex) {
        // invalid font-size values should be ignored
        size = -1.0f;
      }
      // Negative sizes, including the -1 set on a parse error, fall back to the font-size of the
      // default initial style.
      if (size < 0) {
        float defaultSize = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE
          .getPropertyDeclarationRaw("font-size").getValue().getFloatValue((short) 5, boxView.viewRoot
          .getCssPixelResolution());
        size = boxView.viewRoot.getCorePixel(defaultSize);
      }

      size *= boxView.viewRoot.getFontSizeMultiplier();
      boolean bold = FontMatcher.isBold(boxView.getCSSValue("font-weight"));
      boolean italic = FontMatcher.isItalic(boxView.getCSSValue("font-style"));

      // Of the flags returned, bit 1 means underline and bit 4 means strikethrough.
      short fontStyleProperties = boxView.getTextDecorationFlags((short) 0x5, (short) 0);
      boolean underline = (fontStyleProperties & 1) != 0;
      boolean strikethrough = (fontStyleProperties & 4) != 0;
      boxData.setFontAttributes(fontMatcher.getFontAttributes(fontFamily, size, bold, italic,
        underline, strikethrough));
      // The font must be stored before the baseline line below, because getFontAscent calls
      // getFont, which would otherwise enter ensureFont again.
      boxData.setFont((Font) boxData.getFontAttributes().get(TextAttribute.FONT));
      boxData.setBaseline(getFontAscent());

      boxData.setSmallCapsFont(null);
      // 230: font-variant small-caps
      if (boxView.getCSSNumericalStringValue("font-variant") == 230) {
        // The small-caps font repeats the same family, style and decorations at 0.8 of the size.
        // For example, 20 px text gives a 16 px small-caps font.
        boxData.setSmallCapsFont((Font) fontMatcher.getFontAttributes(fontFamily, size
          * SMALL_CAPS_FONT_FACTOR, bold, italic, underline, strikethrough).get(TextAttribute.FONT));
      }
    }
  }

  /**
   * This method returns the line metrics of the given font for the text.
   * @return The line metrics for the font.
   */
  private LineMetrics getLineMetrics(String text, Font font) {
    return font.getLineMetrics(text, boxView.viewRoot.getFontRenderContext());
  }

  public final int getFontHeight() {
    // Metrics of the empty string give the font's line height, rounded up so a line is never
    // shorter than the font.
    return (int) Math.ceil(getLineMetrics("", getFont()).getHeight());
  }

  /**
   * Returns the font size.
   * @return The font size.
   */
  final float getFontSize() {
    return getFont().getSize2D();
  }

  /**
   * This method returns the ascent of the font
   * @return The ascent.
   * @see #getFont()
   * @see LineMetrics#getAscent()
   */
  public final int getFontAscent() {
    return getFontAscent(getFont());
  }

  public final int getFontAscent(Font font) {
    return Math.round(getLineMetrics("", font).getAscent());
  }

  /**
   * This method returns the descent for the font metrics
   * @return The descent.
   * @see #getFont()
   * @see LineMetrics#getDescent()
   */
  public final int getFontDescent() {
    return Math.round(getLineMetrics("", getFont()).getDescent());
  }

  private double measureStringWidth(String text, Font unicodeFont, boolean isContent) {
    // Widths are measured in one piece unless the text is content and fallback is enabled.
    if (!isContent || !fontFallbackEnabled) {
      return measurePlainWidth(text, unicodeFont);
    }

    double width = 0.0;
    int start = 0;
    int end = 0;
    // Each pass measures one run: either the stretch the given font can show, or a stretch that
    // starts with an unsupported character and is measured with its fallback font. For example, if
    // only the third character is unsupported, the runs are [0,2) in the given font and then
    // [2,end) in the fallback font.
    while (end < text.length()) {
      end = getFallbackPos(text, unicodeFont, end, false);
      Font fallbackFont = null;
      if (end == start) {
        // The character at start is not supported, so a fallback font is used
        // for it and all following characters up to the next supported one
        fallbackFont = getFallbackFont(text.charAt(start), unicodeFont);
        end = start + 1;
        end = getFallbackPos(text, fallbackFont, end, true);
      }
      else {
        fallbackFont = unicodeFont;
      }
      width += measureSubstringWidth(text, fallbackFont, start, end);
      start = end;
    }
    return width;
  }

  private double measurePlainWidth(String text, Font unicodeFont) {
    return unicodeFont.getStringBounds(text, boxView.viewRoot.getFontRenderContext()).getWidth();
  }

  private double measureSubstringWidth(String text, Font unicodeFont, int start, int end) {
    return unicodeFont.getStringBounds(text, start, end, boxView.viewRoot.getFontRenderContext())
      .getWidth();
  }

  public final double getStringWidthDouble(String text) {
    return getStringWidthDouble(text, null, fontFallbackEnabled);
  }

  /**
   * Empty text returns 0 without resolving any font. A null font means the formatter's own font.
   */
  public final double getStringWidthDouble(String text, Font font, boolean content) {
    int textLength = text.length();
    if (textLength == 0) {
      return 0;
    }

    double width = 0D;

    Font mainFont = null;
    if (font != null) {
      mainFont = font;
    }
    else {
      mainFont = getFont();
    }
    Font smallFont = getSmallCapsFont();
    if (smallFont == null) {
      width = measureStringWidth(text, mainFont, content);
    }
    else {
      if (font != null) {
        // With an explicit font, the small-caps font is matched again in that font's family,
        // keeping the small-caps size and style.
        smallFont = getView().getViewRoot().getFontMatcher().getFont(font.getFamily(),
          smallFont.getSize2D(), smallFont.isBold(), smallFont.isItalic());
      }
      int start = 0;
      int i = 0;
      boolean isLower = Character.isLowerCase(text.charAt(i));
      // measure runs of lower case characters with the small caps font
      do {
        if (i >= textLength || isLower != Character.isLowerCase(text.charAt(i))) {
          if (start < i) {
            String subStr = text.substring(start, i);
            if (isLower) {
              width += measureStringWidth(subStr.toUpperCase(), smallFont, content);
            }
            else {
              width += measureStringWidth(subStr, mainFont, content);
            }
          }
          isLower = !isLower;
          start = i;
        }
      }
      while (++i <= textLength);
    }

    return width;
  }

  public final int getStringWidth(String text) {
    return getStringWidth(text, null, fontFallbackEnabled);
  }

  public final int getStringWidth(String text, Font font, boolean content) {
    // Null or empty text gives 0; otherwise the double width is rounded to the nearest pixel.
    return (text != null) && (text.length() > 0) ? (int) Math.round(getStringWidthDouble(text, font,
      content)) : 0;
  }

  /**
   * Get the next fallback position for a given font.
   * @param text The text.
   * @param unicodeFont The given font.
   * @param currentPos The current character index in the text.
   * @param getNextSupported Defines if next supported or unsupported character
   * @return The next fallback position.
   */
  protected final int getFallbackPos(String text, Font unicodeFont, int currentPos,
    boolean getNextSupported) {
    // In the mode that looks for a supported character, a null current font makes getFallbackFont
    // test the formatter's font and return null when that font can show the character, which
    // differs from the font passed in and ends the run.
    Font currentFont = getNextSupported ? null : unicodeFont;
    int newPos = currentPos;
    char currentChar;

    while (currentPos < text.length()) {
      currentChar = text.charAt(currentPos);
      if (StringToolkit.isWhitespaceOrNBSP(currentChar) && isCharSupported(currentChar,
        unicodeFont)) {
        // supported whitespace does not end the current run
        currentPos++;
        continue;
      }

      switch (Character.getType(currentChar)) {
        case Character.NON_SPACING_MARK:
        case Character.ENCLOSING_MARK:
        case Character.COMBINING_SPACING_MARK:
          // supported marks stay in the current run
          if (isCharSupported(currentChar, unicodeFont)) {
            break;
          }
          // Fall through
        default:
          Font nextFont = getFallbackFont(currentChar, currentFont);
          if (unicodeFont != nextFont) {
            // The search for a supported character returns the position after the last character
            // that stayed in the run; otherwise it returns the index of the first character that
            // left it.
            return getNextSupported ? newPos : currentPos;
          }
      }
      currentPos++;
      newPos = currentPos;
    }
    return getNextSupported ? newPos : currentPos;
  }

  /**
   * Get a fallback font for currentChar and currentFont if unicode support is not given in
   * currentFont.
   * @param currentChar The current character.
   * @param currentFont The current font, or <code>null</code> to use the formatter's font.
   * @return Returns the fallback font, or currentFont if none is needed or found.
   */
  protected final Font getFallbackFont(char currentChar, Font currentFont) {
    Font font = currentFont;
    if (font == null) {
      font = getFont();
    }
    // Lookup order is the CSS font-family list, then the view root's custom fallback families,
    // then the default fallback families, then every available family. The first family that can
    // show the character wins, at the same size, weight and style.
    if (!isCharSupported(currentChar, font)) {
      float fontSize = font.getSize2D();
      boolean bold = font.isBold();
      boolean italic = font.isItalic();
      FontMatcher fontMatcher = getView().getViewRoot().getFontMatcher();
      // The font-family value is split on commas; findFontFor trims each name.
      String[] fontFamily = boxView.getPropertyValue("font-family").split("\\,");
      // 1. Could the specified font family supports the character?
      Font fallbackFont = findFontFor(fontFamily, currentChar, fontSize, bold, italic, fontMatcher);
      if (fallbackFont != null) {
        return fallbackFont;
      }
      // 2. Could the custom fallback font supports the character?
      fallbackFont = findFontFor(boxView.getViewRoot().getCustomFontFallbackFamilies(),
        currentChar, fontSize, bold, italic, fontMatcher);
      if (fallbackFont != null) {
        return fallbackFont;
      }
      // 3. Could the default fallback font supports the character?
      fallbackFont = findFontFor(ViewRoot.DEFAULT_FONT_FALLBACK_FAMILIES, currentChar, fontSize,
        bold, italic, fontMatcher);
      if (fallbackFont != null) {
        return fallbackFont;
      }
      // 4. Could any available fonts family supports the character?
      fallbackFont = findFontFor(boxView.getViewRoot().getFontMatcher()
        .getAvailableFontFamilyNames(), currentChar, fontSize, bold, italic, fontMatcher);
      if (fallbackFont != null) {
        return fallbackFont;
      }
    }
    // When the character is supported or no family has it, the font passed in is returned, which
    // may be null.
    return currentFont;
  }

  /**
   * Find an available font for a given character from a list of font family names.
   * @param fontFamilyNames The list of font family names.
   * @param c The character.
   * @param fontSize The size of the font.
   * @param bold The boldValue of the font.
   * @param italic The italic value of the font.
   * @param fontMatcher The {@link FontMatcher} to use.
   * @return The font of the first family which has the character or <code>null</code> if no such
   *         family could be found.
   */
  private Font findFontFor(String[] fontFamilyNames, char c, float fontSize, boolean bold,
    boolean italic, FontMatcher fontMatcher) {
    // A null list simply yields no font, so the lookup moves on to the next source.
    if (fontFamilyNames == null) {
      return null;
    }
    for (int i = 0; i < fontFamilyNames.length; i++) {
      String familyName = fontFamilyNames[i].trim();
      // Each name goes through the font mapper before matching, so the name tried can differ from
      // the CSS name.
      familyName = fontMatcher.getFontMapper().getFontName(familyName);
      Font font = fontMatcher.getFont(familyName, fontSize, bold, italic);
      if ((font != null) && isCharSupported(c, font)) {
        return font;
      }
    }
    return null;
  }

  private boolean isCharSupported(char currentChar, Font unicodeFont) {
    // Control characters, undefined code points and private-use characters always count as
    // supported, so they never start a fallback run.
    return (canDisplayGlyph(currentChar, unicodeFont)) || Character.isISOControl(currentChar)
      || (!Character.isDefined(currentChar)) || (Character.getType(currentChar) == Character.PRIVATE_USE);
  }

  private boolean canDisplayGlyph(char c, Font font) {
    // on Mac the glyph vector is checked for a real glyph instead of using canDisplay
    if (SystemToolkit.isMac()) {
      GlyphVector v = font.createGlyphVector(boxView.getViewRoot().getFontRenderContext(),
        new char[] { c });
      // A glyph code of 0 counts as no glyph.
      return (v.getNumGlyphs() > 0) && (v.getGlyphCode(0) > 0);
    } else {
      return font.canDisplay(c);
    }
  }

  /**
   * The first child that reports a point wins; null means no child holds that node and index.
   */
  Point getCaretPosition(Node node, int index) {
    BoxView childBoxView = (BoxView) boxView.firstChild;
    while (childBoxView != null) {
      Point point = childBoxView.findCaretPosition(node, index);
      if (point != null) {
        return point;
      }
      childBoxView = (BoxView) childBoxView.nextSibling;
    }
    return null;
  }

  BoxViewBoundary getBoxViewBoundary(int x, int y) {
    BoxViewBoundary result = null;
    // Inline-level content is first resolved from its carets or from the line box at y. Only when
    // that gives nothing are the boundaries of all children combined.
    if (boxView.isInlineLevelContent()) {
      if (boxView.isInlineFormattedBlock()) {
        result = BoxViewBoundary.fromCarets(boxView.getStartCaret(),
          boxView.getEndCaret(), x, y);
      }
      else {
        LineBox lineBox = ((InlineFormatter) this).getLineBoxAt(y);
        if (lineBox != null) {
          result = lineBox.getBoxViewBoundary(x, y);
        }
      }
    }
    if (result == null) {
      BoxView childBoxView = (BoxView) getView().getFirstChild();
      while (childBoxView != null) {
        BoxViewBoundary otherResult = childBoxView.getBoxViewBoundary(x, y);
        result = BoxViewBoundary.combine(result, otherResult, x, y);
        childBoxView = (BoxView) childBoxView.nextSibling;
      }
    }
    return result;
  }

  public void setLayoutComplete(boolean flag) {
    fileStatusReadable = flag;
  }

  public boolean isLayoutComplete() {
    return fileStatusReadable;
  }

  protected void setSplitLayout(boolean isSplitLayout) {
    splitLayout = isSplitLayout;
  }

  public boolean isSplitLayout() {
    return splitLayout;
  }

  public short getLayoutResult() {
    return layoutResult;
  }

  /**
   * Result 2 marks layout complete and the box as split, 1 marks it incomplete and not split, and
   * 3 marks it complete and not split. Any other value is only stored.
   */
  public void setLayoutResult(short result) {
    layoutResult = result;
    switch (result) {
      case 2:
        setLayoutComplete(true);
        boxView.setHasBeenSplitted(true);
        break;

      case 1:
        setLayoutComplete(false);
        boxView.setHasBeenSplitted(false);
        break;

      case 3:
        setLayoutComplete(true);
        boxView.setHasBeenSplitted(false);
        break;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(SystemToolkit.getSimpleClassName(getClass()));
    sb.append(boxView == null ? "null" : " [" + boxView.toString() + "]");
    return sb.toString();
  }

  final void normalizeChildren() {
    // Generated content is left as it is.
    if (boxView.isGeneratedContent()) {
      return;
    }

    PaginationToolkit paginationToolkit = boxView.getViewRoot().getPaginationToolkit();

    // A box with no children and no node, or a twin the pagination toolkit marks as superfluous,
    // is removed and its parent formatter adjusted. Nothing else runs after that.
    if (!boxView.hasChildren() && boxView.getNode() == null
      || paginationToolkit.isSuperfluousTwinBox(boxView, false)) {
      boxView.removeAndAdjustParentFormatter(true);
      return;
    }

    if (isTextFormatter()) {
      if (boxView.hasChildren()) {
        // a text formatter has no child boxes: detach them and reset the formatter
        BoxViewNode child = boxView.getFirstChild();
        while (child != null) {
          BoxViewNode nextSibling = child.getNextSibling();
          child.detachAllTwins();
          child = nextSibling;
        }
        // Passing null resets the formatter after the children are detached.
        boxView.changeFormatter(null);
      }
    }

    wrapAnonymousTableChildren(boxView);
    // Root boxes of these kinds get table-child wrapping only, not the per-kind pass below.
    if (boxView.getParent() == null
      && (isBlockFormatter() || isInlineFormatter() || isInlineDelegateFormatter()
        || isTableFormatter() || isTableRowFormatter() || isTableRowGroupFormatter())) {
      return;
    }

    if (isBlockFormatter() || isTableFormatter() || isTableRowFormatter()
      || isTableRowGroupFormatter()) {
      wrapAnonymousChildren();
    } else if (isInlineFormatter()) {
      unwrapAnonymousBlocks();
    } else if (isInlineDelegateFormatter()) {
      updateBlockChildren();
    } else if (isPageFormatter()) {
      PageBox pageBox = boxView.getPageBox();
      // A page box is dropped when it has no page box at all, or when it is the last child and its
      // page box has no content child.
      if (pageBox == null
        || pageBox.getPageContentChild() == null && boxView.isLastChild()) {
        boxView.detachAllTwins();
      }
    }
  }

  private void wrapAnonymousTableChildren(BoxView iBoxView) {
    // Nothing is wrapped inside a box that itself requires a table or that is a table.
    if (iBoxView.requiresTable() || isTableFormatter()) {
      return;
    }
    BoxViewNode child = iBoxView.getFirstChild();
    while (child != null) {
      if (child.requiresTable()) {
        BoxViewNode childToCheck = child;
        // Consecutive siblings that need a table are grouped into one anonymous wrapper, and
        // scanning goes on from the node that wrapSiblings returns.
        while (child.nextSibling != null && child.nextSibling.requiresTable()) {
          child = child.getNextSibling();
        }
        child = AnonymousBoxToolkit.wrapSiblings(iBoxView, childToCheck, child);
        continue;
      }
      child = child.getNextSibling();
    }
  }

  private void wrapAnonymousChildren() {
    BoxViewNode child = boxView.getFirstChild();
    while (child != null) {
      if (isBlockFormatter() && child.isCaptionedContent()
        && !boxView.isAnonymousCaptionContainer()) {
        // Captioned content is flattened: its children are moved into this box before it and it is
        // removed. The loop then stops, so later children are not wrapped or merged in this pass.
        boxView.insertChildren(child.getFirstChild(), child.getLastChild(), child);
        ((BoxView) child).removeAndAdjustParentFormatter(true);
        break;
      }
      else {
        if (requiresAnonymousWrapper(child)) {
          BoxViewNode childToCheck = child;
          // A whole run of consecutive children that need a wrapper shares one anonymous box, so
          // "text, span, text" in a block becomes one anonymous block, not three.
          while (child.getNextSibling() != null
            && requiresAnonymousWrapper(child.getNextSibling())) {
            child = child.getNextSibling();
          }
          child = AnonymousBoxToolkit.wrapSiblings(boxView, childToCheck, child);
        }
      }

      if (isBlockFormatter() || isTableFormatter()) {
        child = AnonymousBoxToolkit.mergeWithPrevious(this, child);
      }

      child = child.getNextSibling();
    }
  }

  private void unwrapAnonymousBlocks() {
    boolean hasUnwrapped = false;
    BoxViewNode child = boxView.getFirstNormalFlowChild();
    while (child != null) {
      if (child.isAnonymous() && !child.isAnonymousCaptionContainer() && child.isBlock()) {
        BoxViewNode lastChild = child.getLastChild();
        // The anonymous block's children move up in its place, and scanning resumes after the last
        // one moved, so the moved children are not checked again.
        boxView.insertChildren(child.getFirstChild(), lastChild, child);
        ((BoxView) child).detachAllTwins();
        child = lastChild;
        hasUnwrapped = true;
      }
      child = child.getNextNormalFlowSibling();
    }

    updateBlockChildren();
    if (hasUnwrapped) {
      // The formatter is reset only when the child structure actually changed.
      boxView.changeFormatter(null);
    }
  }

  private void updateBlockChildren() {
    if (boxView.getParent() == null || isPageFormatter()) {
      return;
    }

    BoxViewNode child = boxView.getFirstChild();
    while (child != null) {
      // The next sibling is read before the child is handled.
      BoxViewNode nextSibling = child.getNextSibling();
      if (child.isBlock() && child.isNormalFlow()) {
        ((BlockBoxView) child).registerDomRemovalListener();
      }
      child = nextSibling;
    }
  }

  private boolean requiresAnonymousWrapper(BoxViewNode child) {
    // Each container kind accepts one child kind: blocks take block children, tables take row
    // groups, row groups take rows and rows take cells. Any other child needs an anonymous
    // wrapper.
    return isBlockFormatter() && !child.isBlock() || isTableFormatter() && !child.isTableRowGroup()
      || isTableRowGroupFormatter() && !child.isTableRow() || isTableRowFormatter()
      && !child.isTableCell();
  }
}
