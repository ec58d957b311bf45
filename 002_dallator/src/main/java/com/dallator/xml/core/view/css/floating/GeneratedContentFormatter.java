/*
 * Builds the text of a generated-content box from its CSS content value, and lays out the leader
 * fill for that box. computeText walks the content value, recursing into value lists, and sends
 * each primitive to an append helper. The helpers handle strings, identifiers, counters, leaders,
 * target counters, target text and named strings. They share one StringBuffer that is created
 * lazily, so a null buffer means nothing was produced. The helpers also record flags and the
 * leader prefix in the box's GeneratedContentStyle, which hasLeadingSpace, hasTrailingSpace,
 * getTextWidth and fillLeader read back. refreshText precomputes the text, and the next
 * consumeText hands it out instead of computing again, saving the result as the style's suffix.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeHelper;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.core.view.css.tablelayout.GeneratedContentStyle;
import com.dallator.xml.core.view.css.targets.TargetUtils;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class GeneratedContentFormatter extends InlineTextFormatter {

  /**
   * Returned whenever no text can be produced; also the starting value of the partial leader
   * pieces in fillLeader.
   */
  public static final String EMPTY = ""; //$NON-NLS-1$

  /**
   * Text computed by refreshText and handed out once by the next consumeText; null means
   * consumeText must compute the text afresh.
   */
  private String pendingText = null;

  public GeneratedContentFormatter(BoxView box) {
    super(box);
  }

  /**
   * True after target-text content was handled in the last computeText, because appendTargetText
   * sets the suppressed flag and computeText clears it first.
   */
  public boolean hasLeadingSpace() {
    return getBox().getGeneratedTextData().isSuppressed();
  }

  /**
   * True after target-counter or target-counters content was handled, through the required flag
   * those helpers set.
   */
  public boolean hasTrailingSpace() {
    return getBox().getGeneratedTextData().isRequired();
  }

  /**
   * Width of the leader prefix alone in the box's font; 0 when the content had no leader or its
   * leader string resolved empty.
   */
  public double getTextWidth() {
    String text = getBox().getGeneratedTextData().getPrefix();
    return text != null ? getBox().getFontData().getStringWidth(text) : 0;
  }

  public String getGeneratedText() {
    return getBox().getGeneratedTextData().getPrefix();
  }

  /**
   * Reads the parameter at index as a short code; a missing parameter yields 0.
   */
  private final short getShortParameter(CSSValueImpl cssValue, int index) {
    LexicalUnitImpl param = (LexicalUnitImpl) cssValue.getParameter(index);
    return (param != null ? param.getStringNumericalValue() : (short) 0);
  }

  /**
   * Every append helper goes through this, so a buffer is allocated only once something is
   * appended; callers must keep the returned reference.
   */
  private static final StringBuffer ensureBuffer(StringBuffer buffer) {
    return (buffer == null ? new StringBuffer() : buffer);
  }

  private StringBuffer appendStringValue(CSSValueImpl primitiveValue, StringBuffer buffer) {
    buffer = ensureBuffer(buffer);
    buffer.append(primitiveValue.getStringValue());
    return buffer;
  }

  /**
   * Identifier codes 188 and 189 add nothing, and 186 and 187 add a double quote character. Any
   * other identifier adds its own string, unless it matches numerical string value 4.
   */
  private StringBuffer appendStringOrQuote(CSSValueImpl primitiveValue, StringBuffer buffer) {
    switch (primitiveValue.getNumericalStringValue()) {
    case 188:
    case 189:
      break;
    case 186:
    case 187:
      buffer = ensureBuffer(buffer);
      buffer.append('"');
      break;
    default:
      if (!primitiveValue.isNumericalStringValue((short) 4)) {
        buffer = ensureBuffer(buffer);
        appendStringValue(primitiveValue, buffer);
      }
      break;
    }
    return buffer;
  }

  /**
   * Maps the keywords dotted, solid and space to one character each, and uses any other resolved
   * string as given. For example, dotted becomes '.', which is appended once here and stored as
   * the prefix that fillLeader later repeats. An empty string appends nothing and stores a null
   * prefix.
   */
  private StringBuffer appendLeader(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    String prefix = TargetUtils.resolveUnitValue(primitiveValue.getParameter(0), box);
    if (prefix.equals("dotted")) { //$NON-NLS-1$
      prefix = "."; //$NON-NLS-1$
    } else if (prefix.equals("solid")) { //$NON-NLS-1$
      prefix = "_"; //$NON-NLS-1$
    } else if (prefix.equals("space")) { //$NON-NLS-1$
      prefix = " "; //$NON-NLS-1$
    }
    if (prefix.length() != 0) {

      // prefix with leader string
      buffer = ensureBuffer(buffer);
      buffer.append(prefix);
    } else {
      prefix = null;
    }

    // We will keep the prefix separately as well
    getBox().getGeneratedTextData().setPrefix(prefix);
    return buffer;
  }

  /**
   * Sets the required flag first, so hasTrailingSpace reports true even when nothing is appended.
   * Parameters are read as anchor, counter name, separator and style code. When the anchor
   * resolves to null or empty, the view root's error string is appended if it is not empty.
   * Without a counter manager nothing is appended.
   */
  private StringBuffer appendTargetCounters(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    getBox().getGeneratedTextData().setRequired(true);
    BoxView dbox = getBox();
    CounterManager cm = dbox.getViewRoot().getCounterManager();
    if (cm != null) {
      String anchor = TargetUtils.resolveUnitValue(primitiveValue.getParameter(0), box);
      anchor = TargetUtils.resolveFragmentTarget(dbox, anchor);
      if (anchor != null && anchor.length() > 0) {

        String name = TargetUtils.resolveUnitValue(primitiveValue.getParameter(1), box);
        String separator = TargetUtils.resolveUnitValue(primitiveValue.getParameter(2), box);
        short style = getShortParameter(primitiveValue, 3);
        String counter = cm.getValuesStyled(TargetUtils.findBoxByName(dbox.getViewRoot(), anchor), name, separator,
                style);
        buffer = ensureBuffer(buffer);
        buffer.append(counter);
      } else {
        String errorStr = getBox().getViewRoot().getTargetTextErrorString();
        if (!StringUtils.isEmpty(errorStr)) {
          buffer = (buffer == null ? new StringBuffer() : buffer);
          buffer.append(errorStr);
        }
      }
    }
    return buffer;
  }

  /**
   * Starts from style code 263 and value 0, then reads anchor, counter name and style from
   * parameters 0 to 2. If the anchor resolves but no box has that name, a styled 0 is still
   * appended. If the anchor is empty and an error string exists, only that string is appended and
   * the method returns early; otherwise 0 is appended in style 263.
   */
  private StringBuffer appendTargetCounter(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    getBox().getGeneratedTextData().setRequired(true);
    BoxView dbox = getBox();
    CounterManager cm = dbox.getViewRoot().getCounterManager();
    if (cm != null) {
      short style = 263;
      int counterValue = 0;
      String anchor = TargetUtils.resolveUnitValue(primitiveValue.getParameter(0), box);
      anchor = TargetUtils.resolveFragmentTarget(dbox, anchor);
      if (anchor != null && anchor.length() > 0) {

        String name = TargetUtils.resolveUnitValue(primitiveValue.getParameter(1), box);
        style = getShortParameter(primitiveValue, 2);
        BoxView target = TargetUtils.findBoxByName(getBox().getViewRoot(), anchor);
        if (target != null) {
          counterValue = cm.getValueRaw(target, name);
        }
      } else {
        String errorStr = getBox().getViewRoot().getTargetTextErrorString();
        if (!StringUtils.isEmpty(errorStr)) {
          buffer = (buffer == null ? new StringBuffer() : buffer);
          buffer.append(errorStr);
          return buffer;
        }
      }
      buffer = ensureBuffer(buffer);
      buffer.append(cm.styleCounter(counterValue, style));
    }
    return buffer;
  }

  /**
   * The separator selects the mode: a non-empty separator joins the nested values of the named
   * counter, while a missing or empty one formats a single value. The name pages is skipped in
   * joined mode and gives the total page count in single mode. The buffer is created whenever a
   * counter manager exists, even if nothing is then appended.
   */
  private StringBuffer appendCounter(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    CounterImpl counter = (CounterImpl) primitiveValue.getCounterValue();
    String ident = ScopeHelper.resolveStringValue(counter.getIdentifier(), counter, box);
    String separator = counter.getSeparator();
    short numberingStyle = counter.getListStyleType();
    int counterValue = 0;

    if (ident != null) {
      CounterManager cm = getBox().getViewRoot().getCounterManager();
      if (cm != null) {
        buffer = ensureBuffer(buffer);
        if (separator != null && separator.length() != 0) {
          // counters() -> list of all nested counters joined by the separator
          if (!ident.equals("pages")) {
            buffer.append(cm.getValuesStyled(box, ident, separator, numberingStyle));
          }
        } else {
          // counter() -> single counter
          if (ident.equals("pages")) {
            counterValue = cm.getTotalPagesCounter();
          } else {
            // In case the parent box of the generated counter() is a
            // floated footnote, take the counter value of its owner
            if (box.isDOMGeneratedFootnoteMarkerPseudoElement()) {
              // Find the float footnote parent
              Box parent = box.getParent();
              // Stops at the nearest floated ancestor; meeting a page note box ends the search
              // with no owner, so the counter value stays 0.
              while (parent != null && !parent.isFloatedBoxView()) {
                parent = parent.getParent();
                if (parent != null && parent.isPageNoteBox()) { // make sure we don't go too far
                  parent = null;
                }
              }
              FloatBox floatedBox = (FloatBox) parent;
              if (floatedBox != null) {
                // Get the original DOM counter owner
                Box pageNoteOwner = floatedBox.getPageNoteOwner();
                if (pageNoteOwner != null) {
                  counterValue = cm.getValueRaw(pageNoteOwner, ident);
                }
              }
            } else {
              counterValue = cm.getValueRaw(box, ident);
            }
          }
          // Reached in every single-value case, so an unresolved footnote owner still prints 0 in
          // the counter's style.
          buffer.append(cm.styleCounter(counterValue, numberingStyle));
        }
      }
    }
    return buffer;
  }

  /**
   * Sets the suppressed flag before resolving, so hasLeadingSpace reports true whatever the
   * outcome. Parameter 1 selects which text of the target to use, and a null result appends
   * nothing.
   */
  private StringBuffer appendTargetText(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    getBox().getGeneratedTextData().setSuppressed(true);
    String anchor = TargetUtils.resolveFragmentTarget(getBox(),
            TargetUtils.resolveUnitValue(primitiveValue.getParameter(0), box));
    if (anchor != null && anchor.length() > 0) {
      String name = TargetUtils.resolveUnitValue(primitiveValue.getParameter(1), box);
      String targetText = resolveTargetText(TargetUtils.findBoxByName(getBox().getViewRoot(), anchor), anchor, name);
      if (targetText != null) {
        buffer = ensureBuffer(buffer);
        buffer.append(targetText);
      }
    } else {
      String errorStr = getBox().getViewRoot().getTargetTextErrorString();
      if (!StringUtils.isEmpty(errorStr)) {
        buffer = ensureBuffer(buffer);
        buffer.append(errorStr);
      }
    }
    return buffer;
  }

  /**
   * Parameter 0 is the string's name, and the optional parameter 1 is a keyword passed as null
   * when absent. The manager's value for this box is appended whenever a manager exists.
   */
  private StringBuffer appendNamedString(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    String name = primitiveValue.getParameter(0).getStringValue();
    NamedStringManager manager = getBox().getViewRoot().getNamedStringManager();
    if (manager != null) {
      LexicalUnit param = primitiveValue.getParameter(1);
      String keyword = null;
      if (param != null) {
        keyword = param.getStringValue();
      }
      buffer = ensureBuffer(buffer);
      buffer.append(manager.getValue(box, name, keyword));
    }
    return buffer;
  }

  /**
   * Dispatches by primitive type. For type 32767 the value's string names the form, compared
   * ignoring case, and an unrecognised name appends nothing.
   */
  private StringBuffer appendPrimitiveValue(BoxView box, CSSValueImpl primitiveValue, StringBuffer buffer) {
    switch (primitiveValue.getPrimitiveType()) {
    case CSSPrimitiveValue.CSS_STRING:
      buffer = appendStringValue(primitiveValue, buffer);
      break;
    case CSSPrimitiveValue.CSS_IDENT:
      buffer = appendStringOrQuote(primitiveValue, buffer);
      break;
    case CSSPrimitiveValue.CSS_COUNTER:
      buffer = appendCounter(box, primitiveValue, buffer);
      break;
    case 32767:
      String functionStr = primitiveValue.getStringValue();

      if ("leader".equalsIgnoreCase(functionStr)) {
        buffer = appendLeader(box, primitiveValue, buffer);
        return buffer;
      }
      if ("target-counters".equalsIgnoreCase(functionStr)) {
        buffer = appendTargetCounters(box, primitiveValue, buffer);
        break;
      }
      if ("target-counter".equalsIgnoreCase(functionStr)) {
        buffer = appendTargetCounter(box, primitiveValue, buffer);
        break;
      }
      if ("target-text".equalsIgnoreCase(functionStr)) {
        buffer = appendTargetText(box, primitiveValue, buffer);
        break;
      }
      if ("string".equalsIgnoreCase(functionStr)) {
        buffer = appendNamedString(box, primitiveValue, buffer);
        break;
      }
    }
    return buffer;
  }

  /**
   * Fills leaderWidth, measured from leaderPos, with the prefix stored by appendLeader. The text
   * is a tail piece of the prefix, then whole copies, then a head piece. Example with prefix width
   * w = 6, leaderPos 14 and leaderWidth 30: the gap before the next repeat is 6 - 14 % 6 = 4, and
   * endWidth starts at 26.
   */
  public void fillLeader(BoxModel rowModel, int leaderPos, int leaderWidth) {

    StringBuffer leaderText = new StringBuffer();
    String pref = getBox().getGeneratedTextData().getPrefix();
    double w = getBox().getFontData().getStringWidth(pref);
    double width = w - (leaderPos % w);
    double endWidth = leaderWidth - width;

    int i = pref.length();
    String partPref = EMPTY;
    String nextPref = EMPTY;
    double nextWidth = 0;
    double partPrefWidth = 0;
    // longest suffix of the prefix that fits into the leading gap
    while (i > 0) {
      i--;
      // partPref lags one step behind nextPref, so on break it holds the last suffix that still
      // fit the gap, and partPrefWidth holds its measured width.
      partPref = nextPref;
      nextPref = pref.substring(i);
      partPrefWidth = nextWidth;
      nextWidth = getBox().getFontData().getStringWidth(nextPref);
      if (nextWidth > width) {
        break;
      }
    }
    if (partPref.length() > 0) {
      leaderText.append(partPref);
      width -= partPrefWidth;
    }

    // The width left unfilled after the tail piece goes to the row model as its scale; in the
    // example, a tail of width 3 in the gap of 4 gives a scale of 1.
    rowModel.setScale((float) width);
    leaderText.append(pref);
    endWidth -= w;

    // Whole copies are added while at least one full prefix width remains; in the example endWidth
    // goes 20, 14, 8, 2, adding three copies after the first.
    for (;;) {
      if (endWidth < w) {
        break;
      }
      leaderText.append(pref);
      endWidth -= w;
    }

    i = 0;
    String endPref = EMPTY;
    nextPref = EMPTY;
    // longest beginning of the prefix that fits into the remaining width
    while (i < pref.length()) {
      i++;
      // Uses the same lagging scheme as the suffix loop, growing from the start of the prefix; in
      // the example, only a head no wider than 2 can be added.
      endPref = nextPref;
      nextPref = pref.substring(0, i);
      if (getBox().getFontData().getStringWidth(nextPref) > endWidth) {
        break;
      }
    }
    if (endPref.length() > 0) {
      leaderText.append(endPref);
    }

    // The finished text replaces the row model's entry at its current depth.
    rowModel.setTextAt(rowModel.getDepth(), leaderText.toString());
  }

  /**
   * Returns the view root's error string, or EMPTY without a view root, when the target box or its
   * node is missing. first-letter gives the first character of the text content, falling back to
   * the whole content when that is empty. before and after give that pseudo element's generated
   * text or the error string. Any other type, including null, gives the whole text content.
   */
  private String resolveTargetText(BoxView targetBox, String anchor, String targetType) {
    String invalidString = EMPTY;
    ViewRoot vr = getBox().getViewRoot();
    if (vr != null) {
      // Get the string to use if the value cannot be found
      invalidString = vr.getTargetTextErrorString();
    }
    if (targetBox == null || targetBox.getNodeOrAnonymousNode() == null) {
      return invalidString;
    }
    if (targetType != null) {
      if (targetType.equals("first-letter")) {
        String textContent = targetBox.getTextContent();
        if (!StringUtils.isEmpty(textContent)) {
          return StringUtils.charToString(textContent.charAt(0));
        }
      }
      if (targetType.equals("before")) {
        String textContentBefore = targetBox.getTextContentDOMGeneratedBeforeElement();
        return textContentBefore != null ? textContentBefore : invalidString;
      }
      if (targetType.equals("after")) {
        String textContentAfter = targetBox.getTextContentDOMGeneratedAfterElement();
        return textContentAfter != null ? textContentAfter : invalidString;
      }
    }
    return targetBox.getTextContent();
  }

  /**
   * Value lists are walked in order with the same buffer threaded through, so their items are
   * concatenated; other value types add nothing.
   */
  private StringBuffer appendContent(BoxView box, CSSValueImpl cssValue, StringBuffer buffer) {
    if (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
      buffer = appendPrimitiveValue(box, cssValue, buffer);
    } else if (cssValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      int length = cssValue.getLength();
      for (int i = 0; i < length; i++) {
        buffer = appendContent(box, (CSSValueImpl) cssValue.item(i), buffer);
      }
    }
    return buffer;
  }

  /**
   * The returned text is also saved as the style's suffix, which refreshText compares against.
   */
  String consumeText() {
    String text;
    if (pendingText == null) {
      text = computeText();
    } else {
      text = pendingText;
      pendingText = null;
    }
    getBox().getGeneratedTextData().setSuffix(text);
    return text;
  }

  /**
   * Content comes from the box's own CSS content value when set, otherwise from the content
   * property of its non-anonymous box.
   */
  String computeText() {
    InlineBoxView db = (InlineBoxView) getBox();
    assert db.isGeneratedContent();
    BoxView box2 = (BoxView) db.getNonAnonymousBox();
    CSSValueImpl cssValue = (db.getCSSContent() != null ? db.getCSSContent() : box2.getCSSValue("content")); //$NON-NLS-1$
    GeneratedContentStyle data = getBox().getGeneratedTextData();
    // Erase adjustments from previously computed text
    data.setRequired(false);
    data.setSuppressed(false);
    data.setPrefix(null);
    // Margin and note boxes resolve their content against their page box, so counters and named
    // strings are looked up there; without a page box the text is empty.
    if (box2.isPageMarginBox() || box2.isPageNoteBox()) {
      box2 = box2.getPageBox();
      if (box2 == null) {
        return EMPTY;
      }
    }
    // Starting from a null buffer means content that produces nothing yields EMPTY.
    StringBuffer buffer = appendContent(box2, cssValue, null);
    return (buffer == null ? EMPTY : buffer.toString());
  }

  /**
   * Creates a new formatter for the given view and registers it on that view before returning it.
   */
  @Override
  public BoxLayouter2 createFormatter(BoxView view) {
    GeneratedContentFormatter formatter = new GeneratedContentFormatter(view);
    view.setFormatter(formatter);
    return formatter;
  }

  /**
   * Footnote call pseudo elements are always invalidated, and no text is cached for them. Other
   * boxes compute their text now and are invalidated only if it differs from the stored suffix.
   * The cached text is then reused by the next consumeText.
   */
  public void refreshText() {
    if (getBox().isDOMGeneratedFootnoteCallPseudoElement()) {
      getBox().invalidate((short) 1);
    } else {
      GeneratedContentStyle data = getBox().getGeneratedTextData();
      pendingText = computeText();
      if (!GeneralUtils.isEqual(pendingText, data.getSuffix())) {
        getBox().invalidate((short) 1);
      }
    }
  }
}
