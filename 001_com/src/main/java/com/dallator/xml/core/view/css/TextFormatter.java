package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.util.Interval;
import com.dallator.util.IntervalContainer;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.awt.StringPainter;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MultiAnnotator;
import com.dallator.xml.core.view.css.annotate.TextOverlayAnnotator;
import com.dallator.xml.core.view.css.annotate.TextOverlayInvisibleAnnotator;
import com.dallator.xml.core.view.css.annotate.UnAnnotator;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeAfterOperation;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeOperation;
import com.dallator.xml.core.view.css.pagination.TextSplitOperation;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import com.ibm.icu.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Formatter for the text content of an inline box: measuring, line breaking,
 * hyphenation, annotation and painting.
 */
public class TextFormatter extends Formatter implements FragmentFormatter {

  private static final String invisibleSpaceChars = "\u00A0\u202F\u2007\u180E";
  private static final String lineBreakChars = "\n\r\u000C";

  /**
   * The soft hyphen character
   */
  public static final char SOFTHYPHEN_SYMBOL = '\u00AD';

  private static final String softHyphenString = StringToolkit.createString(SOFTHYPHEN_SYMBOL).intern();
  private static final char notSignChar = (char) 0x00AC;
  private static final String notSignString = StringToolkit.createString(notSignChar).intern();

  public static final char SPACE_VISUALIZATION_CHAR = (char) 0x00b7;
  private static final String spaceVisualString = StringToolkit.createString(SPACE_VISUALIZATION_CHAR).intern();

  public static final char NON_BREAKING_SPACE_VISUALIZATION_CHAR = (char) 0x00ba;
  private static final String nbspVisualString = StringToolkit.createString(NON_BREAKING_SPACE_VISUALIZATION_CHAR).intern();

  public static final char NON_BREAKING_HYPHEN_SYMBOL = (char) 0x2011;
  private static final String nonBreakingHyphenString = StringToolkit.createString(NON_BREAKING_HYPHEN_SYMBOL).intern();

  private static final char enDashChar = '\u2013';
  private static final String enDashString = StringToolkit.createString(enDashChar).intern();

  private static final Annotator decorationAnnotator = new MultiAnnotator(new Annotator[] {
    new UnAnnotator(TextAttribute.UNDERLINE), new UnAnnotator(TextAttribute.STRIKETHROUGH)
  });
  private static final Annotator spaceAnnotator = new TextOverlayAnnotator(spaceVisualString, " ");
  private static final Annotator nbspAnnotator = new TextOverlayAnnotator(nbspVisualString, invisibleSpaceChars);
  private static final Annotator softHyphenAnnotator = new TextOverlayInvisibleAnnotator(notSignString, softHyphenString);
  private static final Annotator nonBreakingHyphenAnnotator = new TextOverlayInvisibleAnnotator(softHyphenString, nonBreakingHyphenString);
  private static final Annotator enDashAnnotator = new TextOverlayInvisibleAnnotator(enDashString, nonBreakingHyphenString);


  private static final boolean debugEnabled = false;

  private static final Color highlightColor = new Color(100, 200, 100, 100);


  private String rawText;
  private String shapedText = "";
  private String remainingText;
  private int remainingOffset;
  private CharacterData textNode;
  private boolean endsWithNewline;
  private boolean hyphenatedFlag;
  private double spaceWidth = -1;
  private double tabWidth = -1;
  private Font fallbackFont = null;
  private int fallbackPos = -1;

  /**
   * TextFormatter constructor
   */
  public TextFormatter(BoxView box) {
    super(box);
    if (box.isInline()) {
      ((InlineBoxView) box).fragmentFormatter = this;
    }
  }

  /**
   * Returns whether this Formatter represents the formatting context of a text
   * node
   *
   */
  public final boolean isTextFormatter() {
    return true;
  }

  public final boolean supportsLineSplitting() {
    return true;
  }

  private final int computeMinWrappedWidth() {
    TextData td = getView().getTextData();
    if (td.getMinWrappedWidth() < 0) {
      ensureTextPrepared();

      td.setMinWrappedWidth(0);
      assert ((InlineBoxView)getView()).getWrapContent();
      for (int i = td.getFormatterTextContent().length() - 1; i >= 0; i--) {
        td.setMinWrappedWidth(Math.max(td.getMinWrappedWidth(), getStringWidth(td.getFormatterTextContent().substring(i, i + 1))));
      }//end for
    }
    return td.getMinWrappedWidth();
  }

  final int getMaxWidth(int availableMaxWidth) {
    InlineBoxView thisIBV = (InlineBoxView)getView();
    TextData td = thisIBV.getTextData();
    if (td.getMinWidth() < 0) {
      ensureTextPrepared();
      td.setMinWidth(0);
      switch (thisIBV.whiteSpaceBehaviour) {
        case 358:
          StringTokenizer st = new StringTokenizer(td.getFormatterTextContent(), lineBreakChars, false);
          boolean textAlignCustom = findInlineFormatter().isTextAlignCustom();
          while (st.hasMoreElements()) {
            td.setMinWidth(Math.max(td.getMinWidth(), measureStringWidth(st.nextToken(), textAlignCustom)));
          }
          break;

        case 359:
          td.setMinWidth(measureStringWidth(td.getFormatterTextContent(), findInlineFormatter().isTextAlignCustom()));
          break;

        default:
          BreakIterator bi = getView().viewRoot.getLineBreakIterator();
          bi.setText(td.getFormatterTextContent());

          int start = bi.first();

          for (int end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next()) {
            td.setMinWidth(Math.max(td.getMinWidth(), getStringWidth(td.getFormatterTextContent().substring(start, end).trim())));
          }//end for
          break;
      }
    }//end if
    return td.getMinWidth();
  }


  private final int computeMaxWidth() {
    InlineBoxView thisIBV = (InlineBoxView)getView();
    TextData td = thisIBV.getTextData();
    int max = td.getMaxWidth();
    if (td.getMaxWidth() < 0) {
      ensureTextPrepared();

      boolean textAlignCustom = findInlineFormatter().isTextAlignCustom();

      if (thisIBV.getPreserveLineBreaks()) {
        StringTokenizer stringTokenizer = new StringTokenizer(td.getFormatterTextContent(), lineBreakChars, false);
        max = 0;
        while (stringTokenizer.hasMoreTokens()) {
          max = Math.max(max, measureStringWidth(cleanText(stringTokenizer.nextToken(), false), textAlignCustom));
        }//end while
      }
      else {
        max = measureStringWidth(td.getFormatterCleanedTextContent(), textAlignCustom);
      }//end if
    }
    td.setMaxWidth(max);
    return max;
  }


  @Override
  void computeMinMaxWidth(int[] result, int availableMaxWidth, int flags) {

    boolean wasSet = ((flags & 1) > 0);

    if ((flags & 2) > 0 || (wasSet && !getView().getTextData().isPermitBreakInsideFirstWordInLine())) {
      result[0] = result[1] = getMaxWidth(availableMaxWidth);
    }
    if (wasSet && getView().getTextData().isPermitBreakInsideFirstWordInLine()) {
      result[0] = computeMinWrappedWidth();
    }
    if ((flags & 4) > 0) {
      result[2] = computeMaxWidth();
    }
  }

  /**
   * @param haveWSMatters pass true if whitespace matters. Example: a String
   *          for preformatted content.
   *
   */
  private int measureStringWidth(String t, boolean haveWSMatters) {
    if (haveWSMatters) {
      BreakIterator bi = getView().viewRoot.getLineBreakIterator();
      bi.setText(t);

      int start = bi.first();
      int end = bi.next();

      int total = 0;
      for (; end != BreakIterator.DONE; start = end, end = bi.next()) {
        total += getStringWidth(t.substring(start, end));
      }//end for

      return total;
    }
    else {
      return getStringWidth(t);
    }
  }


  final void handleLayoutResult(short result) {
    resetTextState();
  }

  void computeStyle() {
    InlineBoxView ibv = (InlineBoxView)getView();
    TextData td = ibv.getTextData();
    Rectangle contentBounds = getContentBounds();

    resetTextState();

    super.computeStyle();


    td.setTextColor(ibv.findColorProperty("color"));

    td.setTextTransform(ibv.getCSSNumericalStringValue("text-transform"));

    contentBounds.height = Math.round(getFontSize() * ibv.viewRoot.getLineHeightNormalValue());

    applyHyphenationStyle(ibv, ibv.getComputedStyle());

    td.setPermitBreakInsideFirstWordInLine(ibv.getWrapContent() && ibv.getCSSNumericalStringValue("word-wrap") == 371);

    spaceWidth = getStringWidthDouble(" ");
    tabWidth = getStringWidthDouble("\t");
  }

  private void applyHyphenationStyle(BoxView bv, ComputedCSSStyleDeclaration style) {
    Hyphenator hyph = getHyphenator();
    TextData td = bv.getTextData();

    short hyphensOption = bv.getCSSNumericalStringValue("hyphens");

    boolean menuChoice = hyph.isHyphenationPermittedByCSS(hyphensOption);

    td.setHyphenationPermitted(menuChoice);
    td.setSoftHyphenationPermitted(hyphensOption != 1);

    if (menuChoice) {
      td.setHyphenateBefore(Hyphenator.computeBeforeAfterValue(style, true));
      td.setHyphenateAfter(Hyphenator.computeBeforeAfterValue(style, false));

      CSSValueImpl hChar = style.getPropertyDeclarationSimple("hyphenate-character").getValue();

      String foundHyphenateCharacter = null;
      if (hChar != null && hChar.isString() && !hChar.isNumericalStringValue((short) 2)) {
        foundHyphenateCharacter = hChar.getStringValue();
      }//end if
      if (foundHyphenateCharacter == null || foundHyphenateCharacter.length() == 0) {
        foundHyphenateCharacter = String.valueOf(SOFTHYPHEN_SYMBOL);
      }

      td.setHyphenateCharacter(foundHyphenateCharacter);


      CSSValueImpl hres = style.getPropertyDeclarationSimple("hyphenate-resource").getValue();
      if (hres != null && hres.isLoadableDestination()) {
        td.setHyphenateResource(hres);
      }
      else {
        td.setHyphenateResource(null);
      }//end if and else
    }
    else {
      td.setHyphenateBefore(Hyphenator.DEFAULT_HYPHENATE_BEFORE);
      td.setHyphenateAfter(Hyphenator.DEFAULT_HYPHENATE_AFTER);

      td.setHyphenateCharacter(String.valueOf(SOFTHYPHEN_SYMBOL));
      td.setHyphenateResource(null);
    }//end if and else
  }

  public final void splitPageViewTreeInside(int domSplitOffset) {
    if (domSplitOffset < 0) {
      assert false;//should never happen
      domSplitOffset = 0;
    }//end if
    BoxView thisBV = getView();
    if (domSplitOffset < thisBV.getTextData().getFormatterTextStartOffset()) {
      SplitViewTreeBeforeOperation splitOp = new SplitViewTreeBeforeOperation(thisBV.getViewRoot());
      splitOp.setBox(thisBV);
      splitOp.setContainerType((short) 0);
      splitOp.perform();

    }
    else if (domSplitOffset >= shapedText.length()) {
      SplitViewTreeAfterOperation splitOp = new SplitViewTreeAfterOperation(thisBV.getViewRoot());
      splitOp.setBox(thisBV);
      splitOp.setContainerType((short) 0);
      splitOp.perform();

    }
    else if (thisBV.hasNextTwin()) {
      splitTwinAt(domSplitOffset);
    }
    else {
      TextSplitOperation textSplitOp = new TextSplitOperation(thisBV.getViewRoot());
      textSplitOp.setBox(thisBV);
      textSplitOp.setSplitOffset(domSplitOffset);
      textSplitOp.perform();
    }//end if
  }

  private void splitTwinAt(int domIndex) {
    BoxView thisBV = getView();
    if (domIndex < 0) {
      assert false;//should never happen
      domIndex = 0;
    }//end if

    if (domIndex != thisBV.getTextData().getFormatterTextEndOffset() && thisBV.hasNextTwin()) {

      InlineBoxView nextTwin = (InlineBoxView) thisBV.getNextTwin();

      if (domIndex < nextTwin.getTextData().getFormatterTextEndOffset() && domIndex < shapedText.length()) {
        nextTwin.getTextData().setFormatterTextStartOffset(domIndex);
        nextTwin.invalidate((short) 1);
      }
      else {
        if (domIndex > nextTwin.getTextData().getFormatterTextEndOffset()) {
          // clamped to the twin's end below
        }
        domIndex = nextTwin.getTextData().getFormatterTextEndOffset();//set up for merge
        MasterMergeOperation mergeOp = new MasterMergeOperation(thisBV.getViewRoot());
        mergeOp.setAnalysisResult(new MergeAnalysisResult(thisBV));

        mergeOp.perform();
      }

      thisBV.getTextData().setFormatterTextEndOffset(domIndex);

    }//end if
  }

  private final InlineFormatter findInlineFormatter() {
    BoxViewNode current = (BoxViewNode) getView();
    while (!current.isViewRoot() && !current.getFormatter().isInlineFormatter()) {
      current = current.getParent();
    }//end while
    assert current.getFormatter() != null && current.getFormatter().isInlineFormatter();
    return (InlineFormatter) (current.getFormatter());
  }

  public CharacterData computeTextNode() {
    InlineBoxView ibv = (InlineBoxView)getView();
    Node result = ibv.getNodeOrAnonymousNode();

    if (result != null) {
      if (DOMToolkit.isTextOrCDATANode(result)) {
        return (CharacterData) result;
      }//end if
      Node n = result.getFirstChild();
      while (n != null) {
        if (DOMToolkit.isTextOrCDATANode(n)
                && !getView().getViewRoot().getWhiteSpaceManager().isWhitespaceCollapsed((CharacterData) n, ibv.whiteSpaceBehaviour, CssProperty.RO_DISPLAY)) {
          return (CharacterData) n;
        }//end if
        n = n.getNextSibling();
      }//end while
    }//end if
    return null;
  }

  public CharacterData getTextNode() {
    if (textNode == null) {
      textNode = computeTextNode();
    }
    return textNode;
  }

  public final BoundaryContainer getTextRange() {
    if (!getView().isGeneratedContent()) {
      BoundaryContainer result = new BoundaryContainer();
      result.selectNodeContents(getTextNode());
      return result;
    }
    else {
      return null;
    }
  }

  private boolean isWhiteSpaceOrNbsp(char c) {
    return WhiteSpaceManager.isWS(c) || invisibleSpaceChars.indexOf(c) >= 0;
  }

  String readTextNodeData() {
    textNode = computeTextNode();
    if (textNode != null) {
      return textNode.getData();
    }
    else {
      return "";
    }//end if and else
  }

  public final boolean isZeroWidthNbsp() {
    String viewTextContent = getViewTextContent();

    int len = viewTextContent.length();
    if (len == 0 || len == 1 && (getView().viewRoot.getEditModeManager() != null) && invisibleSpaceChars.indexOf(viewTextContent.charAt(0)) >= 0) {
      InlineBoxView ibv = (InlineBoxView)getView();
      return ibv.isFirstInLine() && ibv.isLastInLine();
    }
    else {
      return false;
    }//end if
  }

  private String sliceFormatterText(String text, boolean fromLastSplitOnly) {
    int eol = text.length();


    TextData td = getView().getTextData();

    String formatterTextContent;
    if (td.getFormatterTextStartOffset() == 0 && td.getFormatterTextEndOffset() >= eol) {
      formatterTextContent = text;
    }
    else {
      if (fromLastSplitOnly && td.getFormatterTextEndOffset() < eol) {
        eol = td.getFormatterTextEndOffset();
      }//end if
      int textStart = Math.min(td.getFormatterTextStartOffset(), eol);
      formatterTextContent = text.substring(textStart, eol);
    }//end if and else

    td.setViewTextStartOffset(td.getFormatterTextStartOffset() - countSoftHyphensBefore(td.getFormatterTextStartOffset(), false));
    return formatterTextContent;
  }

  final void ensureTextPrepared() {
    TextData td = getView().getTextData();

    if (rawText == null) {
      rawText = readTextNodeData();

      String transformedText = applyWhiteSpaceProcessing(rawText);

      updateOffsetCache(td, rawText, transformedText);
      shapedText = applyBidiShaping(transformCase(td.getTextTransform(), transformedText));

      td.setFormatterTextContent(null);
    }//end if
    if (td.getFormatterTextContent() == null) {
      td.setFormatterTextContent(sliceFormatterText(shapedText, true));
      td.setFormatterCleanedTextContent(cleanText(td.getFormatterTextContent(), true));
    }//end if

    assert rawText != null;
    assert shapedText != null;
    assert td.getFormatterTextContent() != null;
    assert td.getFormatterCleanedTextContent() != null;
    assert td.getOffsetCache() != null;
  }

  private void updateOffsetCache(TextData td, String raw, String transformed) {
    if (td.getOffsetCache() == null) {
      td.setOffsetCache(new OffsetCache());
    }//end if
    td.getOffsetCache().setTexts(raw, cleanText(transformed, true));
  }

  private String transformCase(short fontTransform, String input) {
    String result = input;
    switch (fontTransform) {
    case 348:
      result = result.toUpperCase();
      break;

    case 349:
      result = result.toLowerCase();
      break;

    case 347:
      int pos = 0;
      StringBuffer strBuf = null;
      char c;
      while (pos < result.length()) {
        while (pos < result.length() && isWhiteSpaceOrNbsp(result.charAt(pos))) {
          pos++;
        }
        if (pos < result.length() && result.charAt(pos) != (c = Character.toTitleCase(result.charAt(pos)))) {
          if (strBuf == null) {
            strBuf = new StringBuffer(result);
          }

          strBuf.setCharAt(pos, c);

          pos++;
        }
        while (pos < result.length() && !isWhiteSpaceOrNbsp(result.charAt(pos))) {
          pos++;
        }
      }//end while
      if (strBuf != null) {
        result = strBuf.toString();
      }
    }//end switch

    return result;
  }

  private String applyBidiShaping(String result) {
    BidiProcessor bidiProcessor = getView().getViewRoot().getBidiProcessor();
    if (bidiProcessor != null && bidiProcessor.isReorderText()) {
      return bidiProcessor.arabicShape(result);
    }
    else {
      return result;
    }
  }

  void resetTextState() {
    TextData td = getView().getTextData();

    td.setMinWrappedWidth(-1);
    td.setMinWidth(-1);
    td.setMaxWidth(-1);

    rawText = null;

    getView().invalidateViewCharSequence();
  }

  public final String getViewTextContentWithLineBreaks() {
    ensureTextPrepared();
    return getView().getTextData().getFormatterTextContent();
  }

  public final String getViewTextContent() {
    ensureTextPrepared();
    return getView().getTextData().getFormatterCleanedTextContent();
  }

  public final java.awt.Color determineTextColor() {
    Color result = getView().viewRoot.getOverrideColor();
    if (result != null) {
      return result;
    }
    else {
      return getView().getTextData().getTextColor();
    }//end if
  }

  final String applyWhiteSpaceProcessing(CharSequence input) {
    Node current = getTextNode();
    InlineBoxView ibv = (InlineBoxView) getView();
    if (current == null) {
      current = ibv.getNodeOrAnonymousNode();
    }//end if

    int generatedPosition = 0;
    if (ibv.isDOMGeneratedContent()) {
      if (ibv.isDOMBeforeGeneratedContent()) {
        generatedPosition = -1;
      }
      else {
        generatedPosition = 1;
      }//end if and else
    }//end if
    return ibv.viewRoot.getWhiteSpaceManager().getTrimmedText(current, (short) generatedPosition, input, ibv.whiteSpaceBehaviour, CssProperty.RO_DISPLAY);
  }

  public final int convertDomToViewTextOffset(int domOffset) {
    ensureTextPrepared();
    return getView().getTextData().getOffsetCache().getViewTextOffset(domOffset);
  }

  public final int convertViewToDomTextOffset(int offset) {
    ensureTextPrepared();
    return getView().getTextData().getOffsetCache().getDomTextOffset(offset);
  }

  public void resetForLayout() {
    ensureTextPrepared();
    InlineBoxView thisIBV = (InlineBoxView)getView();
    thisIBV.getTextData();

    remainingText = sliceFormatterText(shapedText, !thisIBV.getViewRoot().getPaginationToolkit().isBoxPullAllowed(thisIBV));

    fontFallbackEnabled = getView().getViewRoot().isFontFallbackEnabled();
    if (fontFallbackEnabled) {
      fallbackPos = -1;
      fallbackFont = null;
    }

    remainingOffset = 0;
    thisIBV.laidOut = false;
    thisIBV.lastFragment = null;
  }

  public final InlineBoxViewFragment createInlineBoxViewFragment() {
    return new InlineTextFragment((InlineBoxView) getView());
  }

  public final boolean allowsLineBreakBefore() {
    ensureTextPrepared();
    if (!((InlineBoxView) getView()).getWrapContent()) {
      return false;
    }

    String viewTextContent = getView().getTextData().getFormatterTextContent();
    if (viewTextContent == null || viewTextContent.length() < 1) {
      return false;
    }
    return canBreakBetween(viewTextContent.subSequence(0, 1), viewTextContent.substring(1));
  }

  public final boolean allowsLineBreakAfter() {
    ensureTextPrepared();

    if (!((InlineBoxView) getView()).getWrapContent()) {
      return false;
    }

    final String viewTextContent = getView().getTextData().getFormatterTextContent();

    if (viewTextContent == null || viewTextContent.length() < 1) {
      return false;
    }
    return canBreakBetween(viewTextContent, getFollowingText());
  }

  private String getFollowingText() {
    BoxViewNode thisBV = getView();

    if (getView().getTextData().getFormatterTextEndOffset() < shapedText.length() - 1) {
      return shapedText.substring(thisBV.getTextData().getFormatterTextEndOffset());
    }
    else if (thisBV.hasNextTwin()) {
      return null;
    }
    else {
      BoxViewNode next = thisBV.getNextNormalFlowSibling();
      if (next != null && next.getFormatter().isTextFormatter() && next.getContainingBlockBox() == thisBV.getContainingBlockBox()) {
        return next.getTextData().getFormatterTextContent();
      }
      else {
        return null;
      }//end if and else
    }//end if and else
  }

  private boolean canBreakBetween(CharSequence preceding, CharSequence following) {
    if (preceding == null || preceding.length() <= 0) {
      preceding = "a";
    }
    if (following == null || following.length() <= 0) {
      following = "a";
    }

    BreakIterator bi = getView().viewRoot.getLineBreakIterator();
    StringBuffer buffy = new StringBuffer();
    buffy.append(preceding.charAt(preceding.length() - 1));
    buffy.append(following.charAt(0));
    bi.setText(buffy.toString());
    return bi.isBoundary(1);
  }

  public int firstFragmentMinSize() {
    ensureTextPrepared();
    InlineBoxView thisIBV = (InlineBoxView)getView();
    int result = measureFragmentMinSize(thisIBV.getTextData().getFormatterTextContent());
    if (result < 0) {
      result = 0;
    }//end if
    return result;
  }

  public int nextFragmentMinSize() {
    return measureFragmentMinSize(remainingText);
  }

  private int measureFragmentMinSize(String text) {
    if (text == null) {
      return -1;
    }
    int textlen = text.length();
    if (textlen == 0) {
      return -1;
    }
    InlineBoxView thisIBV = (InlineBoxView) getView();

    int result;
    if (thisIBV.getWrapContent()) {
      String prefix = firstBreakPrefix(text);
      if (prefix == null) {
        return -1;
      }
      if (prefix.length() < textlen) {
        return getStringWidth(prefix);
      }//end if
    }//end if

    if (thisIBV.getPreserveLineBreaks()) {
      int newlineIndex = indexOfNewline(text);
      if (newlineIndex >= 0) {
        return getStringWidth(text.substring(0, newlineIndex));
      }//end if
    }//end if
    result = getStringWidth(text);
    result += thisIBV.getSurroundingStart(false);

    if (!allowsLineBreakAfter() && !thisIBV.nextFragmentAllowsLineBreakBefore()) {
      result += thisIBV.getFollowingNoBreakWidth();
    }//end if

    return result;

  }

  /**
   * Computes an inline box based on the specified parameters. At this point in
   * processing, this box is of type InlineText. If layouting requires that we
   * break the content, then this function should return an InlineBoxView
   * fragment instead if InlineText.
   *
   * @param maxWidth maximum number of pixels to include in this inline box. This
   *          measurement does not include padding, border, or margin.
   * @param lineStart boolean value indicating whether this inline is at the
   *          start of a line
   * @param maxCharCount maximum number of characters to include in this inline
   *          box. A negative value means no maximum.
   * @param resolvedEmbeddingLevel the bidi embedding level of the fragment; text
   *          of odd levels is written reversed
   */
  public LineFragment computeNextLineFragment(int maxWidth, boolean lineStart, int maxCharCount, byte resolvedEmbeddingLevel) {
    InlineBoxView result = (InlineBoxView) getView();
    if (maxWidth < 0) {
      maxWidth = 0;
    }

    TextData td = result.getTextData();

    if (remainingOffset >= shapedText.length() || remainingText.length() == 0) {
      if (result != null) {
        result.invalidateComputedPosition();
        result.setLayoutState((short) 0);

        annotateView();
      }//end if
      return null;
    }//end if

    if (maxCharCount < 0) {
      maxCharCount = Integer.MAX_VALUE;
    }//end if
    if (fontFallbackEnabled) {
      if (fallbackPos < 1) {
        fallbackFont = null;
        fallbackPos = getFallbackPos(remainingText, getFont(), 0, false);
        if (fallbackPos == 0) {
          fallbackFont = getFallbackFont(remainingText.charAt(0), null);
          fallbackPos = getFallbackPos(remainingText, fallbackFont, 1, true);
        }
        else {
          if (fallbackPos == remainingText.length()) {
            fontFallbackEnabled = false;
          }
        }
      }
      maxCharCount = Math.min(maxCharCount, fallbackPos);
    }
    int trimIndex = findBreakOffset(remainingText, maxWidth, lineStart, maxCharCount, fallbackFont);


    PaginationToolkit ptk = result.getViewRoot().getPaginationToolkit();
    if (td.getFormatterTextStartOffset() + remainingOffset + trimIndex != td.getFormatterTextEndOffset() && result.hasNextTwin() && ptk.isBoxPullAllowed(result)) {
      splitTwinAt(td.getFormatterTextStartOffset() + remainingOffset + trimIndex);
    }//end if
    LineFragment bestFragment;
    if (remainingOffset == 0 && trimIndex == remainingText.length()) {
      assert !result.isLineSplitted();

      bestFragment = result;
      bestFragment.setOverrideFont(fallbackFont);

      if (result != null) {

        detachNextTwins();

        result.layoutCache = null;
        result.laidOut = false;
        result.relayout(maxWidth);
        assert result.getLayoutState() < 1;
        result.invalidateComputedPosition();
        if (trimIndex > 0 && td.getFormatterTextContent().matches("[\r\n]{1,2}")) {
          endsWithNewline = true;
        }//end if
        setFragmentTextOf(result, td.getFormatterTextStartOffset(), td.getFormatterTextContent(), resolvedEmbeddingLevel);
        annotateView();
      }//end if
    }
    else {
      if (trimIndex == 0) {
        String prefix = firstBreakPrefix(remainingText);
        assert prefix != null;
        if (prefix == null) {
          return null;
        }//end if
        trimIndex = prefix.length();

        if (trimIndex == 0) {
          return null;
        }//end if
      }//end if

      bestFragment = result.initializeNextFragment();
      bestFragment.setOverrideFont(fallbackFont);
      assert bestFragment instanceof InlineTextFragment;

      if (trimIndex == remainingText.length()) {
        detachNextTwins();

        ((InlineBoxViewFragment) bestFragment).setLastInView();

        assert result.getLayoutState() != 2;
        result.invalidateComputedPosition();
        result.setLayoutState((short) 0);

        annotateView();
      }//end if

      String str_tmp = remainingText.substring(0, trimIndex);
      if (str_tmp.matches("[\r\n]{1,2}")) {
        if (trimIndex > 0) {
          endsWithNewline = true;
        }//end if
        setFragmentTextOf(bestFragment, td.getFormatterTextStartOffset() + remainingOffset, "", resolvedEmbeddingLevel);
      }
      else {
        assert trimIndex <= this.remainingText.length();
        setFragmentTextOf(bestFragment, td.getFormatterTextStartOffset() + remainingOffset, str_tmp, resolvedEmbeddingLevel);
      }//end if and else
    }//end if and else
    assert trimIndex > 0;
    remainingOffset += trimIndex;
    remainingText = remainingText.substring(trimIndex);
    if (fontFallbackEnabled) {
      fallbackPos -= trimIndex;
    }
    assert !ptk.isBoxPullAllowed(getView()) || td.getFormatterTextStartOffset() + remainingOffset + remainingText.length() == shapedText.length();

    assert bestFragment.isInlineBoxView() != ((InlineBoxView)getView()).isLineSplitted();
    return bestFragment;
  }

  private void detachNextTwins() {
    BoxView thisBV = getView();

    if (thisBV.hasNextTwin() && thisBV.getViewRoot().getPaginationToolkit().isBoxPullAllowed(thisBV)) {
      do {
        BoxViewNode offendingParent = thisBV.getNextTwin().getParent();

        thisBV.getNextTwin().detachSingle();

        offendingParent.invalidate((short) 1);
      } while (thisBV.hasNextTwin());
    }//end if
  }

  /**
   * Returns the number of characters of <tt>forTrim</tt> that fit on the
   * current line.
   */
  private int findBreakOffset(String forTrim, int maxWidth, boolean lineStart, int maxCharCount, Font fallbackFont) {
    InlineBoxView thisIBV = (InlineBoxView) getView();
    TextData td = thisIBV.getTextData();

    boolean preserveLineBreaks = thisIBV.getPreserveLineBreaks();
    boolean wrapContent = thisIBV.getWrapContent();

    BreakIterator bi = getView().viewRoot.getLineBreakIterator();
    if (!td.isSoftHyphenationPermitted()) {
    }//end if
    bi.setText(forTrim);

    int start = bi.first();
    int end = bi.next();

    String wordBreak = null;
    int trimIndex = 0;
    int wordLength = 0;
    double actMaxWidth = 0;
    double tailEatOffWidth = 0;
    boolean nextMightBecomeFirst = true;
    boolean endsWithSoftHyphen = false;
    boolean lastWasHyphenated = false;

    endsWithNewline = false;
    hyphenatedFlag = false;

    if (remainingOffset == 0) {
      actMaxWidth += thisIBV.getSurroundingStart(true);
    }//end if

    while (end != BreakIterator.DONE) {
      lastWasHyphenated = hyphenatedFlag;
      wordBreak = forTrim.substring(start, end);
      start = end;
      end = bi.next();

      // leading spaces at the start of a line are taken together with the following word
      if (nextMightBecomeFirst && lineStart && end >= 0 && WhiteSpaceManager.containsSpaceOnly(wordBreak)) {
        wordBreak = forTrim.substring(0, end);
        start = end;
        end = bi.next();
      }//end if

      wordLength = wordBreak.length();
      double wordWidth = getStringWidthDouble(wordBreak, fallbackFont, fontFallbackEnabled);
      tailEatOffWidth = 0;

      if (end == BreakIterator.DONE) {
        wordWidth += thisIBV.getSurroundingStart(false);
      }//end if

      int lastIndex = wordLength - 1;
      boolean softHyphenSeen = endsWithSoftHyphen;
      endsWithSoftHyphen = false;
      if (wordBreak.charAt(wordLength - 1) == SOFTHYPHEN_SYMBOL) {
        softHyphenSeen = true;
        endsWithSoftHyphen = true;
        while (--lastIndex >= 0 && wordBreak.charAt(lastIndex) == SOFTHYPHEN_SYMBOL) {
        }
        tailEatOffWidth = getStringWidthDouble(wordBreak.substring(lastIndex + 1), fallbackFont, fontFallbackEnabled);
        wordWidth -= tailEatOffWidth;
      }//end if

      if (wrapContent) {
        // trailing spaces and tabs do not count against the available width
        int scan = lastIndex;
        while (scan > 0) {
          switch (wordBreak.charAt(scan--)) {
            case '\t':
              tailEatOffWidth -= tabWidth;
              lastIndex--;
              break;
            case ' ':
              tailEatOffWidth -= spaceWidth;
              lastIndex--;
              break;
            default:
              scan = 0;
              break;
          }
        }//end while

        if (Math.round(actMaxWidth + wordWidth + tailEatOffWidth) > maxWidth) {
          int fittingLength = 0;
          if (!softHyphenSeen && isHyphenAddable2(wordBreak)) {
            fittingLength = determineHyphenOffset(wordBreak, actMaxWidth, maxWidth);
          }//end if
          assert fittingLength >= 0;
          if (fittingLength <= 0 && nextMightBecomeFirst) {
            if (td.isPermitBreakInsideFirstWordInLine()) {
              for (fittingLength = lastIndex; fittingLength > 1
                      && Math.round(actMaxWidth + getStringWidthDouble(wordBreak.substring(0, fittingLength), fallbackFont, fontFallbackEnabled)) > maxWidth; fittingLength--) {
              }
            }
            else {
              fittingLength = wordLength;
            }//end if and else
          }//end if
          trimIndex += fittingLength;
          break;
        }//end if
      }//end if

      actMaxWidth += wordWidth;
      trimIndex += wordLength;
      if (trimIndex > maxCharCount) {
        trimIndex = maxCharCount;
        break;
      }//end if
      if (preserveLineBreaks && WhiteSpaceManager.containsCarriageReturn(wordBreak)) {
        endsWithNewline = true;
        break;
      }//end if
      if (lineStart && (wordLength == 0 || wordBreak.charAt(wordLength - 1) != SOFTHYPHEN_SYMBOL)) {
        break;
      }//end if
      nextMightBecomeFirst = false;
    }//end while

    // move the last word to the next line if it cannot be separated from the following content
    if (wrapContent && !endsWithNewline && tailEatOffWidth == 0.0 && trimIndex == forTrim.length() && wordBreak != null
            && trimIndex > wordLength && !allowsLineBreakAfter() && !thisIBV.nextFragmentAllowsLineBreakBefore()
            && maxWidth - actMaxWidth < thisIBV.getFollowingNoBreakWidth()) {
      endsWithNewline = true;
      hyphenatedFlag = lastWasHyphenated;
      trimIndex -= wordLength;
    }//end if

    return trimIndex;
  }

  private Hyphenator getHyphenator() {
    return getView().viewRoot.getHyphenator();
  }

  private boolean isHyphenAddable2(String t) {
    return getHyphenator().isHyphenAddable(getView(), t);
  }

  private String firstHyphenationPrefix(String s) {
    assert isHyphenAddable2(s);

    String result;
    try {
      result = getHyphenator().determineFirstHyphenationPrefix(getView(), s);
    }
    catch (Throwable t) {
      result = s;
    }//end try

    assert result != null;
    assert result.length() <= s.length();

    return result;
  }

  private int determineHyphenOffset(String s, double textStartOffset, int availableWidth) {
    assert isHyphenAddable2(s);

    int result;
    try {
      result = getHyphenator().determineHyphenationOffset(getView(), s, textStartOffset, availableWidth);
    }
    catch (Throwable t) {
      result = 0;
    }//end try

    assert result >= 0;
    assert result <= s.length();

    hyphenatedFlag = result > 0;
    return result;
  }

  final String getHyphenateCharacter2() {
    return getView().getTextData().getHyphenateCharacter();
  }

  private boolean isOverlayTextEnabled() {
    return getView().viewRoot.isEnableOverlayText();
  }

  final String cleanText(String input, boolean keepLastSOftHyphen) {
    int l = input.length();
    String result = input;
    if (l > 0) {
      if (input.charAt(l - 1) == '\n') {
        result = input.substring(0, l - 1);
      }//end if


      if (!isOverlayTextEnabled()) {
        result = removeSoftHyphens(result, keepLastSOftHyphen);
      }//end if
    }//end if
    return result;
  }

  private final String removeSoftHyphens(String in, boolean keepLastSOftHyphen) {
    String result = in;
    if (result.length() > 0) {
      int crIndex = result.lastIndexOf(SOFTHYPHEN_SYMBOL, (keepLastSOftHyphen) ? Integer.MAX_VALUE : result.length() - 2);
      if (crIndex >= 0) {
        StringBuffer buffy = new StringBuffer(result);
        do {
          buffy.deleteCharAt(crIndex);
          crIndex = result.lastIndexOf(SOFTHYPHEN_SYMBOL, crIndex - 1);
        }
        while (crIndex >= 0);
        result = buffy.toString();
      }
    }//end if
    return result;
  }

  private int countSoftHyphensBefore(int formatterTextOffset, boolean scanForwardNumberFromFormatterTextOffset) {
    int result = 0;
    if (!isOverlayTextEnabled()) {
      int crIndex = shapedText.lastIndexOf(SOFTHYPHEN_SYMBOL, formatterTextOffset - 1);
      while (crIndex >= 0) {
        result++;
        crIndex = shapedText.lastIndexOf(SOFTHYPHEN_SYMBOL, crIndex - 1);
      }//end while
      if (scanForwardNumberFromFormatterTextOffset && result > 0) {
        final int l = shapedText.length();
        if (formatterTextOffset < l) {
          int sfIndex = 0;
          do {
            if (shapedText.charAt(formatterTextOffset + sfIndex) == SOFTHYPHEN_SYMBOL) {
              result++;
            }//end if
            sfIndex++;
          }
          while (sfIndex < result - 1 && formatterTextOffset + sfIndex < l);
        }//end if
      }//end if
    }//end if
    return result;
  }

  private void setFragmentTextOf(LineFragment lineFragment, int formatterTextOffset, String rawContent, byte resolvedEmbeddingLevel) {
    lineFragment.setRawFragmentText(rawContent);
    final int l = rawContent.length();
    boolean addHyphen = false;
    if (!isOverlayTextEnabled()) {
      addHyphen = l > 0 && rawContent.charAt(l - 1) == SOFTHYPHEN_SYMBOL;
    }//end if

    String latestTextVal = cleanText(rawContent, false);
    if (latestTextVal.length() > 0) {
      BidiProcessor bidiProcessor = getView().getViewRoot().getBidiProcessor();
      if (bidiProcessor != null && bidiProcessor.isReorderText() && resolvedEmbeddingLevel % 2 != 0) {
        latestTextVal = bidiProcessor.writeReverse(latestTextVal);
      }//end if
    }//end if

    getView().getTextData();

    int checkScreenTextStartOffset = formatterTextOffset - countSoftHyphensBefore(formatterTextOffset, false);
    lineFragment.setFragmentText(checkScreenTextStartOffset, latestTextVal, endsWithNewline, false, addHyphen, hyphenatedFlag, resolvedEmbeddingLevel);
  }


  private String firstBreakPrefix(String text) {
    String result;

    if (text == null || text.length() == 0) {
      result = "";
    }
    else {
      if (!getView().getTextData().isSoftHyphenationPermitted()) {
        text = removeSoftHyphens(text, true);
      }//end if
      String current = " ";
      BreakIterator bi = getView().viewRoot.getLineBreakIterator();
      bi.setText(text);
      int end = bi.next();
      int found = 0;
      while (end != BreakIterator.DONE && WhiteSpaceManager.containsWhiteSpaceOnly(current)) {
        current = text.substring(0, end);
        found = end;
        end = bi.next();
      }//end while
      if ((found > 1) && WhiteSpaceManager.isWS(current.charAt(found - 1))) {
        do {
          found--;
        } while (found > 1 && WhiteSpaceManager.isWS(current.charAt(found - 1)));


        current = text.substring(0, found);
      }//end if

      if (isHyphenAddable2(current)) {
        String hyphenationPrefix = firstHyphenationPrefix(current);
        if (hyphenationPrefix != null) {
          current = hyphenationPrefix;
        }//end if
      }//end if

      result = current;
    }
    return result;
  }

  private int indexOfNewline(String existInIt) {
    if (existInIt == null || existInIt.length() == 0) {
      return -1;
    }//end if
    int result = 0;
    while (true) {
      if (lineBreakChars.indexOf(existInIt.charAt(result)) >= 0) {
        return result;
      }//end if
      result++;
      if (result >= existInIt.length()) {
        return -1;
      }//end if
    }//end while
  }


  public void layout(int availWidth, int availHeight) {
    BoxView thisBV = getView();

    assert !(((InlineBoxView) thisBV).isLineSplitted());

    resetForLayout();
    Rectangle contentBounds = getContentBounds();
    contentBounds.height = Math.round(getFontSize() * thisBV.viewRoot.getLineHeightNormalValue());
  }

  protected Point getCaretPosition(Node node, int charOffset) {
    if (node != null && !getView().isGeneratedContent() && node == getTextNode()) {
      if (charOffset == 0) {
        return ((InlineBoxView) getView()).getStartCaretPosition();
      }
      else {
        if (this.textNode.getData() == null) {
          return null;
        }
        if (charOffset == this.textNode.getData().length() + 1) {
          return ((InlineBoxView) getView()).getEndCaretPosition();
        }//end if

        return getCaretPosition(convertDomToViewTextOffset(charOffset));
      }//end if and else
    }//end if
    return null;
  }


  public Point getCaretPosition(int domOffset) {
    InlineBoxView thisIBV = ((InlineBoxView) getView());
    return thisIBV.getCaretPositionFromFragmentText(domOffset - thisIBV.getFragmentTextOffset());
  }

  protected BoxViewBoundary getBoxViewBoundary(int x, int y) {
    InlineBoxView thisIBV = (InlineBoxView) getView();


    LineFragment bestFragment = !thisIBV.isLineSplitted() ? thisIBV : thisIBV.firstFragment;

    if (bestFragment == null) {
      return null;
    }//end if

    BoxViewBoundary best = bestFragment.getCaretFromFragment(x, y);

    if (thisIBV.isLineSplitted()) {
      InlineBoxViewFragment candidate = (InlineBoxViewFragment) bestFragment;

      while ((candidate = candidate.nextInlineBoxViewFragment) != null) {
        best = BoxViewBoundary.chooseCloser(best, candidate.getCaretFromFragment(x, y), x, y);
      }//end while
    }//end if
    return best;
  }

  public void addAttribute(AbstractViewCharSequence.CharSequenceAttribute attribute, Object value, int start, int end) {
    if (value instanceof Annotator) {
      addMarker((Annotator) value, start, end);
    }//end if
  }

  public void removeAttribute(AbstractViewCharSequence.CharSequenceAttribute attribute, Object value, int start, int end) {
    if (value instanceof Annotator) {
      removeMarker((Annotator) value, start, end);
    }//end if
  }

  public void clearMarker() {
    if (hasMarkers()) {
      getView().getTextData().getMarkerMap().clear();
      annotateView();
    }//end if
  }

  private void addMarker(Annotator key, int start, int end) {

    HashMap markerMap = getView().getTextData().getMarkerMap();
    IntervalContainer list;

    if (markerMap == null) {
      markerMap = new HashMap();
      getView().getTextData().setMarkerMap(markerMap);
      list = new IntervalContainer();
      markerMap.put(key, list);
    }
    else {
      list = (IntervalContainer) markerMap.get(key);
      if (list == null) {
        list = new IntervalContainer();
        markerMap.put(key, list);
      }//end if
    }//end if and else

    list.add(new Interval(start, end));
    annotateView();
  }

  private void removeMarker(Annotator key, int start, int end) {

    HashMap markerMap = getView().getTextData().getMarkerMap();

    if (markerMap != null) {
      IntervalContainer list = (IntervalContainer) markerMap.get(key);
      if (list != null) {
        list.remove(new Interval(start, end));
        annotateView();
      }//end if
    }
  }

  private boolean hasMarkers() {
    HashMap markerMap = getView().getTextData().getMarkerMap();
    if (markerMap != null) {
      return !markerMap.isEmpty();
    }//end if
    return false;
  }

  public void paint(Graphics2D g2) {
    Rectangle r = getContentBounds();

    InlineBoxView thisIBV = (InlineBoxView) getView();
    TextData td = thisIBV.getTextData();

    if (!thisIBV.isLineSplitted() && td.getFormatterTextContent() != null && td.getFormatterTextContent().length() > 0) {
      boolean visible = thisIBV.paintContent(r);

      if (visible) {
        paintFragment(g2, thisIBV, r.x, r.y);
      }
    }
  }


  void paintFragment(Graphics2D g2, LineFragment fragment, int x, int y) {
    AttributedText at = fragment.getAttributedText();
    if (at != null) {
      AttributedString as = at.getPaintAttributedString();

      LineFragment latestRightFragment = nextNonDelegateFragment(fragment);
      LineFragment latestLeftFragment = previousNonDelegateFragment(fragment);

      as.addAttribute(StringPainter.X_START, new Float(computeStartX(fragment, latestRightFragment)));
      as.addAttribute(StringPainter.X_END, new Float(computeEndX(fragment, latestRightFragment)));
      as.addAttribute(StringPainter.Y_START, new Float(fragment.getLineBox().getContentY()));
      as.addAttribute(StringPainter.Y_END, new Float(fragment.getLineBox().getBottomY()));

      as.addAttribute(StringPainter.BACKGROUND_EXTEND_START, StringPainter.BACKGROUND_EXTEND_START_ON);
      if (latestRightFragment != null || !fragment.getRemoveLastWS()) {
        as.addAttribute(StringPainter.BACKGROUND_EXTEND_END, StringPainter.BACKGROUND_EXTEND_END_ON);
      }//end if
      if (isUnderlinedAcross(latestLeftFragment, fragment)) {
        as.addAttribute(StringPainter.UNDERLINE_EXTEND_START, StringPainter.UNDERLINE_EXTEND_START_ON);
      }//end if
      if (isUnderlinedAcross(fragment, latestRightFragment)) {
        as.addAttribute(StringPainter.UNDERLINE_EXTEND_END, StringPainter.UNDERLINE_EXTEND_END_ON);
      }//end if
      if (isStruckThroughAcross(latestLeftFragment, fragment)) {
        as.addAttribute(StringPainter.STRIKETHROUGH_EXTEND_START, StringPainter.STRIKETHROUGH_EXTEND_START_ON);
      }//end if
      if (isStruckThroughAcross(fragment, latestRightFragment)) {
        as.addAttribute(StringPainter.STRIKETHROUGH_EXTEND_END, StringPainter.STRIKETHROUGH_EXTEND_END_ON);
      }//end if


      at.paint(g2, x + fragment.getXOffset(), y + fragment.getBaseline());
    }//end if

    if (debugEnabled) {
      paintHighlight(g2, fragment);
    }//end if
  }

  private LineFragment nextNonDelegateFragment(LineFragment fragment) {
    LineFragment nextFragment = fragment.getNextLineFragment();
    if (nextFragment == null) {
      return null;
    }
    while (nextFragment instanceof InlineDelegateFragment) {
      nextFragment = ((InlineDelegateFragment) nextFragment).getSubFragment();
    }
    return nextFragment;
  }

  private LineFragment previousNonDelegateFragment(LineFragment fragment) {
    LineFragment previousFragment = fragment.getLineBox().getPreviousLineFragment(fragment);
    if (previousFragment == null) {
      return null;
    }
    while (previousFragment instanceof InlineDelegateFragment) {
      previousFragment = ((InlineDelegateFragment) previousFragment).getSubFragment();
    }
    return previousFragment;
  }

  private float computeStartX(LineFragment thisFragment, LineFragment latestRightFragment) {
    if (latestRightFragment == null || thisFragment.isLeftToRightTextDirection() || latestRightFragment.isLeftToRightTextDirection()) {
      return leftEdgeOf(thisFragment);
    }
    else {
      return rightEdgeOf(latestRightFragment);
    }
  }

  private float computeEndX(LineFragment thisFragment, LineFragment latestRightFragment) {
    if (latestRightFragment == null || !thisFragment.isLeftToRightTextDirection() || !latestRightFragment.isLeftToRightTextDirection()) {
      return rightEdgeOf(thisFragment);
    }
    else {
      return leftEdgeOf(latestRightFragment);
    }
  }

  private float leftEdgeOf(LineFragment fragment) {
    LineBox lineBox = fragment.getLineBox();
    return lineBox != null ?
            lineBox.getContentX() + fragment.getXPos() :
            Float.NaN;
  }

  private float rightEdgeOf(LineFragment fragment) {
    LineBox lineBox = fragment.getLineBox();
    return lineBox != null ?
            lineBox.getContentX() + fragment.getXPos() + fragment.getWidth() :
            Float.NaN;
  }

  private boolean isUnderlinedAcross(LineFragment latestLeftFragment, LineFragment thisFragment) {
    return latestLeftFragment != null && thisFragment != null &&
            latestLeftFragment.getInlineBoxView().getBoxData().isUnderline() &&
            thisFragment.getInlineBoxView().getBoxData().isUnderline();
  }

  private boolean isStruckThroughAcross(LineFragment latestLeftFragment, LineFragment thisFragment) {
    return latestLeftFragment != null && thisFragment != null &&
            latestLeftFragment.getInlineBoxView().getBoxData().isStrikethrough() &&
            thisFragment.getInlineBoxView().getBoxData().isStrikethrough();
  }


  private void paintHighlight(Graphics2D g2, LineFragment fragment) {
    Color oldColor = g2.getColor();

    Stroke oldStroke = g2.getStroke();

    Painter p = Painter.getPainter();
    int cpImagePixels = (int) Math.ceil(getView().getViewRoot().getCorePixel(1.0F));
    p.drawRectangle(g2, (int) (fragment.getLineBox().getContentX() + fragment.getXPos()), (int) fragment.getLineBox().getContentY(), fragment.getWidth(), (int) fragment.getLineBox().getHeight(), cpImagePixels, highlightColor);
    g2.setColor(oldColor);

    g2.setStroke(oldStroke);
  }

  public void annotateView() {
    InlineBoxView thisBV = (InlineBoxView) getView();
    if (thisBV.isLineSplitted()) {
      InlineBoxViewFragment fragment = thisBV.firstFragment;
      while (fragment != null) {
        annotateFragment(fragment);
        fragment = fragment.nextInlineBoxViewFragment;
      }
    }
    else {
      annotateFragment(thisBV);
    }//end if
    thisBV.repaint();
  }

  private void annotateFragment(LineFragment fragmentBox) {
    AttributedText fragmentText = fragmentBox.getAttributedText();
    if (fragmentText != null) {
      fragmentText.invalidateAnnotatedString();

      if (fragmentBox.getRemoveLastWS()) {
        fragmentText.annotateRange(decorationAnnotator, fragmentBox.getEndCaretPositionOffset(), Integer.MAX_VALUE);
      }//end if
      annotateOverlays(fragmentBox, fragmentText);
      annotateMarkers(fragmentBox, fragmentText);
      // trigger style range annotator
      BoxView thisBV = getView();
      thisBV.getViewRoot().getStyleRangeManager().annotate(fragmentText, thisBV);
    }//end if
  }

  private void annotateOverlays(LineFragment fragmentBox, AttributedText fText) {
    String s = fragmentBox.getFragmentText();
    if (s == null) {
      return;
    }//end if
    if (getView().viewRoot.isEnableOverlayText()) {
      fText.annotate(spaceAnnotator);
      if (!isZeroWidthNbsp()) {
        fText.annotate(nbspAnnotator);
      }//end if

      if (s.lastIndexOf(SOFTHYPHEN_SYMBOL) >= 0) {
        if (fragmentBox.getAddHyphen()) {
          fText.annotateRange(softHyphenAnnotator, 0, s.length());
        }
        else {
          fText.annotate(softHyphenAnnotator);
        }
      }//end if

      if (s.lastIndexOf(NON_BREAKING_HYPHEN_SYMBOL) >= 0) {
        fText.annotate(enDashAnnotator);
      }//end if
    }
    else {
      if (s.lastIndexOf(NON_BREAKING_HYPHEN_SYMBOL) >= 0) {
        fText.annotate(nonBreakingHyphenAnnotator);
      }//end if
    }//end if and else
  }

  @SuppressWarnings("unchecked")
  private void annotateMarkers(LineFragment fragmentBox, AttributedText fText) {
    BoxView thisBV = getView();
    if (hasMarkers() && thisBV.viewRoot.getMisspelledMarkerHandler() != null) {
      int offset = fragmentBox.getFragmentTextOffset() - thisBV.getTextData().getViewTextStartOffset();
      Map.Entry item;
      Iterator<Map.Entry> markerIterator = thisBV.getTextData().getMarkerMap().entrySet().iterator();
      do {
        item = markerIterator.next();
        applyMarkers(fText, (IntervalContainer) item.getValue(), offset, (Annotator) item.getKey());
      } while (markerIterator.hasNext());
    }
  }

  private void applyMarkers(AttributedText fText, IntervalContainer markerContainer, int offset, Annotator annotator) {
    if (markerContainer != null && !markerContainer.isEmpty()) {
      Interval oneMarker;
      for (int currentMarker = markerContainer.size() - 1; currentMarker >= 0; currentMarker--) {
        oneMarker = (Interval) markerContainer.get(currentMarker);
        fText.annotateRange(annotator, oneMarker.getLeft() - offset, oneMarker.getRight() - offset);
      }
    }//end if
  }

  /**
   * Creates a new TextFormatter for the specified view and assigns it as that
   * view's formatter.
   *
   * @param newView the view that receives the new Formatter.
   */
  public Formatter cloneFormatter(BoxView newView) {
    newView.formatter = (new TextFormatter(newView));
    return newView.formatter;
  }

  @SuppressWarnings("unchecked")
  public final HashMap getMarker(LineFragment fragmentBox) {
    if (hasMarkers()) {
      Set markers = getView().getTextData().getMarkerMap().keySet();
      ArrayList list;
      HashMap answer = null;
      for (Annotator oneAnnotator : (Set<Annotator>) markers) {
        list = getMarker(fragmentBox, oneAnnotator);
        if (list != null) {
          if (answer == null) {
            answer = new HashMap();
          }
          answer.put(oneAnnotator, list);
        }//end if
      }
      return answer;
    }//end if
    return null;
  }

  public final ArrayList getMarker(LineFragment fragmentBox, Annotator target) {
    if (hasMarkers()) {
      TextData td = getView().getTextData();
      int offset = fragmentBox.getFragmentTextOffset() - td.getViewTextStartOffset();
      IntervalContainer list = (IntervalContainer) td.getMarkerMap().get(target);
      if (list != null && !list.isEmpty()) {
        ArrayList answer = new ArrayList();
        for (int cur = 0; cur < list.size(); cur++) {
          int[] markerPositions = new int[2];
          Interval oneMarker = list.get(cur);
          markerPositions[0] = oneMarker.getLeft() - offset;
          markerPositions[1] = oneMarker.getRight() - offset;
          answer.add(markerPositions);
        }
        return answer;
      }
    }//end if
    return null;
  }
}
