/*
 * Converts a laid-out line box into HTML. renderInline creates a div for the line and fills it
 * with one element per fragment in the line's chain, starting at getFirstInLine and following
 * getContainingInfo; it then styles the div using the largest font size found among those
 * fragments. Each fragment is handled by kind: text fragments and text or replaced inline boxes
 * become span or a elements with computed CSS and classes, and delegate fragments become wrapper
 * elements around their subfragment. Text is written plainly, trimmed of trailing whitespace, or
 * split into marker spans where highlight ranges fall. A marker given to setMarker is drawn into
 * the next line rendered and then cleared, and most styling and class work goes through the
 * BoxToHtmlRenderer passed to the constructor.
 */
package com.dallator.css.style;

import com.dallator.viewer.constants.ClassNames;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.export.html.EditableStyleProcessor;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.FirstLetterSupport;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.textstyle.RedHighlightStyle;
import com.dallator.xml.core.view.css.marker.MarkerRenderer;
import com.dallator.xml.core.view.css.marker.RangeSet;

import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InlineBoxBuilder {


  /**
   * A one-character string holding U+00A0; addEmptyClass compares a fragment's whole text against
   * it.
   */
  static final String NBSP = new String(new char[]{'\u00A0'}, 0, 1);
  private BoxToHtmlRenderer helper;

  /**
   * Result of classifyContent; only IMAGE and TEXT make renderInlineChildren emit a span.
   */
  enum ContentKind {
    UNKNOWN,
    IMAGE,
    TEXT
  }

  /**
   * Pending marker: renderInline draws it into the next line and then sets it back to null, so it
   * appears on one line only.
   */
  private ListItemMarker marker = null;

  public InlineBoxBuilder(BoxToHtmlRenderer renderer) {
    super();
    this.helper = renderer;
  }


  public void setMarker(ListItemMarker marker) {
    this.marker = marker;
  }

  public ListItemMarker getMarker() {
    return marker;
  }



  /**
   * Order matters here. The children are laid out before the container is styled, because
   * applyContainerStyle needs the largest child font size. The container is attached to htmlParent
   * only at the end. leadingEdge and trailingEdge reach every fragment through RenderFlags.
   */
  void renderInline(LineBox lineBox, int logicalIndex, int nodeDepth, int subtreeStart, int subtreeEnd, FontRenderContext frc, HTMLElementImpl htmlParent, boolean leadingEdge, boolean trailingEdge) {

    // The div is created from htmlParent's own document so it can be appended to htmlParent
    // afterwards.
    HTMLElementImpl container = (HTMLElementImpl) htmlParent.getOwnerDocument().createElement("div");

    if (marker != null) {
      renderListMarker(lineBox, logicalIndex, nodeDepth, container);
      // Cleared here so the marker is not repeated on the following lines rendered by this
      // instance.
      marker = null;
    }

    BoxToHtmlRenderer.RenderFlags rf = new BoxToHtmlRenderer.RenderFlags(leadingEdge, trailingEdge);

    double fontSize = layoutChildren(lineBox, container, subtreeStart, subtreeEnd, rf);

    applyContainerStyle(lineBox, logicalIndex, nodeDepth, subtreeStart, subtreeEnd, frc, container, rf, fontSize);

    htmlParent.appendChild(container);
  }

  private void applyContainerStyle(LineBox lineBox, int logicalIndex, int nodeDepth, int subtreeStart, int subtreeEnd, FontRenderContext frc, HTMLElementImpl container, BoxToHtmlRenderer.RenderFlags rf, double fontSize) {
    // fontSize is the maximum returned by layoutChildren, or 0 when the line has no fragments.
    CssStyleBuilder cssb = helper.getLayoutContext().buildLineBoxStyle(lineBox, logicalIndex, nodeDepth, fontSize);
    // Index -1 differs from the 0, 1, 2 ... indices that layoutChildren passes for the line's
    // fragments.
    BoxIdGenerator boxId = helper.createIdGenerator(subtreeStart, subtreeEnd, -1);

    // The id attribute is set only when a generator exists and yields a non-empty id.
    if (boxId != null && !StringUtils.isEmpty(boxId.getId())) {
      container.setId(boxId.getId());
    }

    container.setAttribute("style", cssb.build());

    ClassList classList = container.getClassList();
    if (!lineBox.getLayoutBox().isLeftToRightDirection())
      helper.addRtlDirectionClass(classList);

    if (lineBox.getLayoutBox().getUnicodeBidi() == 391)
      helper.addBidiOverrideClass(classList);

    helper.addLineClasses(classList);
    helper.addLeadingClasses(rf, classList);
    // The justify class follows the text align of the built style, while layoutChildren compares
    // the line's own align with the same constant 380.
    if (cssb.getTextAlign() == 380)
      classList.add(ClassNames.JUSTIFY.toString());

    // The continuation class needs both a previous line and a next twin of the layout box, so the
    // first line never gets it.
    if (lineBox.getPrevLine() != null) {
      if (lineBox.getLayoutBox().hasNextTwin())
        helper.addLineContinuationClass(classList);
    }
  }

  /**
   * The marker div first receives spans for the line's fragment chain via renderInlineChildren,
   * then a final span with the escaped marker text, so the text span is its last child.
   */
  private void renderListMarker(LineBox lineBox, int logicalIndex, int nodeDepth, HTMLElementImpl container) {
    CssStyleBuilder cssb = helper.getLayoutContext().buildFloatStyle(lineBox, marker, logicalIndex, nodeDepth);

    HTMLElementImpl spanMarker = helper.appendDivWithIdClassStyle(container, null, ClassNames.VIEW_LIST_ITEM_MARKER.toString(), cssb.build());
    helper.addLeadingEdgeClass(true, spanMarker.getClassList());

    ComputedCSSStyleDeclaration contentStyle = null;
    // The first fragment's computed style is handed to buildMarkerStyle; it stays null when the
    // line is empty.
    BoxLayoutInfo listContent = lineBox.getFirstInLine();
    if (listContent != null) {
      contentStyle = listContent.getInlineInfo().getComputedStyle();
      renderInlineChildren(spanMarker, lineBox, listContent);
    }

    HTMLElementImpl spanText = helper.appendTaggedElement(spanMarker, "span", null);
    helper.addFragmentClass(spanText.getClassList());
    helper.addLeadingEdgeClass(true, spanText.getClassList());
    spanText.setAttribute("style", helper.getLayoutContext().buildMarkerStyle(lineBox, marker, contentStyle).build());
    spanText.setInnerHTML(BoxToHtmlRenderer.escapeXml(marker.getText()));
  }

  /**
   * Emits one placeholder span per text or image fragment, carrying the fragment's style but not
   * its text.
   */
  private void renderInlineChildren(HTMLElementImpl parentElem, LineBox lineBox, BoxLayoutInfo head) {

    for (BoxLayoutInfo current = head; current != null; current = current.getContainingInfo()) {
      // Recomputed on each pass as the rounded line height, so it is the same for every fragment.
      int nodeDepth = Math.round(lineBox.getHeight());
      BoxLayoutInfo unwrapped = current;

      // current becomes its innermost non-delegate subfragment, so the loop's getContainingInfo
      // step continues from that subfragment rather than from the wrapper; unwrapped keeps the
      // original for computeStyle's head argument.
      current = unwrapWrapper(current);

      String replacedSourceRef = null;
      // A failure to resolve the image source is printed, and the fragment is then classified as
      // if it had no source, falling back to TEXT or UNKNOWN.
      try {
        replacedSourceRef = getReplacedContent(current);
      } catch (URISyntaxException | IOException e) {
        e.printStackTrace();
      }
      ContentKind contentKind = classifyContent(current, replacedSourceRef);

      InlineBox ib = current.getInlineInfo();
      ComputedCSSStyleDeclaration computedStyle = ib.getComputedStyle();

      // When there is no generated content text and the inline box is a generated text formatting
      // context, the parent's computed style is used instead.
      boolean isContent = !StringUtils.isEmpty(FirstLetterSupport.generatedContentText(computedStyle));
      if (!isContent) {
        if (ib.isGeneratedTextFormattingContext()) {
          computedStyle = ib.getParent().getComputedStyle();
        }
      }

      if (contentKind == ContentKind.IMAGE || contentKind == ContentKind.TEXT) {
        HTMLElementImpl span = helper.appendTaggedElement(parentElem,"span", null);
        helper.addFragmentClass(span.getClassList());
        helper.addLeadingEdgeClass(true, span.getClassList());
        helper.addEditableClass(true, span.getClassList());

        // Unlike layoutElement, no running font size is passed here (0).
        CssStyleBuilder style = computeStyle(current, nodeDepth, computedStyle, 0, unwrapped);
        if (contentKind == ContentKind.IMAGE) {
          style.setVerticalAlign((short) 400);
        }
        zeroBoxSpacing(style);

        span.setAttribute("style", style.build());
        // The span holds only this character reference, not the fragment's text, so it carries the
        // fragment's styling without duplicating its content.
        span.setInnerHTML("&#65279;");
      }
    }
  }

    /**
     * Clears a non-negative width to -1 and zeroes entries 1 and 3 of the padding, margin and
     * border arrays by writing into the arrays the getters return; null arrays are left alone.
     */
    private void zeroBoxSpacing(CssStyleBuilder style) {
        int[] padding = style.getPadding();
        int[] margin = style.getMargin();
        int[] borders = style.getBorderWidths();
        if (style.getWidth() >= 0) {
            style.setWidth(-1);
        }
        if (padding != null) {
          padding[1] = 0;
          padding[3] = 0;
        }
        if (margin != null) {
          margin[1] = 0;
          margin[3] = 0;
        }
        if (borders != null) {
            borders[1] = 0;
            borders[3] = 0;
        }
    }

    /**
     * Follows getSubFragment through any depth of InlineDelegateFragment wrappers; a fragment that
     * is not a delegate is returned as is.
     */
    private BoxLayoutInfo unwrapWrapper(BoxLayoutInfo boxLayoutInfo) {
    while (boxLayoutInfo instanceof InlineDelegateFragment)
      boxLayoutInfo = ((InlineDelegateFragment) boxLayoutInfo).getSubFragment();
    return boxLayoutInfo;
  }

  /**
   * An image source takes priority over text. A replaced element that resolves to a source is
   * IMAGE even if it also has text. A fragment with neither is UNKNOWN.
   */
  private ContentKind classifyContent(BoxLayoutInfo fragment, String resolvedSource) {
    if (!StringUtils.isEmpty(resolvedSource)) {
      return ContentKind.IMAGE;
    } else if (!StringUtils.isEmpty(fragment.getText())) {
      return ContentKind.TEXT;
    } else {
      return ContentKind.UNKNOWN;
    }
  }


  /**
   * Gives each fragment in the chain its own id index (0, 1, 2, ...). Returns the largest font
   * size reported by any fragment's style, or 0 for an empty line.
   */
  private double layoutChildren(LineBox lineBox, HTMLElementImpl htmlParent, int subtreeStart, int subtreeEnd, BoxToHtmlRenderer.RenderFlags rf) {



    int layoutIndex = 0;
    int previousBottom = 0;

    BoxLayoutInfo head = lineBox.getFirstInLine();
    // previousBottom tracks where the previous fragment ended horizontally: its x position plus
    // getLeading(), rounded.
    if (head != null)
      previousBottom = Math.round(head.getXPos());

    double maxFontSize = 0d;

    for (BoxLayoutInfo current = head; current != null; current = current.getContainingInfo()) {

      BoxIdGenerator id = helper.createIdGenerator(subtreeStart, subtreeEnd, layoutIndex++);

      // With line align 380, a fragment is flagged when it does not start where the previous one
      // ended. A previous fragment at x 10 with leading 25 gives 35, so a fragment at x 40 is
      // flagged and one at x 35 is not. The first fragment is compared with its own rounded x, so
      // it is flagged only if that x is fractional.
      boolean justifyBefore = lineBox.getLineAlign() == 380 && current.getXPos() != previousBottom;

      // The justify flag travels in the parameter named lastInLine. layoutChildNode makes fresh
      // RenderFlags per fragment, so layoutWrapper's change to lastInLine does not carry over to
      // later fragments.
      maxFontSize = layoutChildNode(current, current, id, Math.round(lineBox.getHeight()), maxFontSize, htmlParent, rf.leadingEdge, rf.trailingEdge, justifyBefore);

      previousBottom = Math.round(current.getXPos() + current.getLeading());
    }

    return maxFontSize;
  }

  /**
   * Only wraps the edge flags in a new RenderFlags before delegating to layoutNode.
   */
  private double layoutChildNode(BoxLayoutInfo current, BoxLayoutInfo head, BoxIdGenerator id, int nodeDepth, double fontSize, HTMLElementImpl htmlParent, boolean leadingEdge, boolean trailingEdge, boolean lastInLine) {
    return layoutNode(current, head, id, nodeDepth, fontSize, htmlParent, new BoxToHtmlRenderer.RenderFlags(leadingEdge, trailingEdge), lastInLine);
  }

  /**
   * Dispatch order matters: InlineTextFragment is tested before delegates and before the inline
   * box's context, so text fragments always reach layoutInlineBox. Boxes with a block or table
   * formatting context, and any other kind, add no element and return fontSize unchanged.
   */
  private double layoutNode(BoxLayoutInfo current, BoxLayoutInfo head, BoxIdGenerator id, int nodeDepth, double fontSize, HTMLElementImpl htmlParent, BoxToHtmlRenderer.RenderFlags rf, boolean lastInLine) {
    if (current instanceof InlineTextFragment) {
      return layoutInlineBox(current, head, id, nodeDepth, fontSize, rf, lastInLine, htmlParent);
    }
    else if (current instanceof InlineDelegateFragment) {
      return layoutWrapper((InlineDelegateFragment) current, head, id, nodeDepth, fontSize, htmlParent, rf, lastInLine);
    }
    else {
      InlineBox ib = current.getInlineInfo();
      if (ib.isTextFormattingContext()) {
        return layoutInlineBox(current, head, id, nodeDepth, fontSize, rf, lastInLine, htmlParent);
      }
      else if (ib.isReplacedElement()) {
        return layoutInlineBox(current, head, id, nodeDepth, fontSize, rf, lastInLine, htmlParent);
      }
      if (ib.isBlockFormattingContext()) {

      }
      else if (ib.isTableFormattingContext()) {

      }
    }
    return fontSize;
  }

  /**
   * An a element is used when the box has either an element id or a hyperlink, otherwise a span.
   * The element is appended and styled before its content is added.
   */
  private double layoutInlineBox(BoxLayoutInfo current, BoxLayoutInfo head, BoxIdGenerator id, int nodeDepth, double fontSize, BoxToHtmlRenderer.RenderFlags rf, boolean lastInLine, HTMLElementImpl htmlParent) {
    InlineBox ib = current.getInlineInfo();
    String anchor = helper.getElementId(ib);
    String uri = helper.computeHyperlink(ib);

    double result;
    String name = StringUtils.isEmpty(anchor) && StringUtils.isEmpty(uri) ? "span" : "a";

    HTMLElementImpl elem = helper.appendTaggedElement(htmlParent, name, null);
    result = layoutElement(current, name, nodeDepth, head, fontSize, lastInLine, rf, null, null, uri, id, anchor, elem);
    // True only when continuationOf returns non-null and isLeadingWrapper holds. It is passed as
    // appendText's lastInLine, which turns on trailing-whitespace trimming.
    boolean prependedElem = continuationOf(current) != null && isLeadingWrapper(current);

    // Text fragments and text formatting inline boxes get their text, and replaced inline boxes
    // are drawn by the helper. Anything else stays an empty styled element.
    if (current instanceof InlineTextFragment) {
      appendText(current, elem, prependedElem);
    }
    else if (current.isInlineBox() && ib.isReplacedElement()) {
      helper.renderReplacedBox(ib, rf, elem);
    }
    else if (current.isInlineBox() && ib.isTextFormattingContext()) {
      appendText(current, elem, prependedElem);
    }
    return result;
  }

  // afirmacion: current no es una instancia de inlineWrapper
  private double layoutElement(BoxLayoutInfo current, String nodeType, int nodeDepth, BoxLayoutInfo head, double fontSize, boolean lastInLine, BoxToHtmlRenderer.RenderFlags rf, List<String[]> annotations, List<String[]> changes, String uri, BoxIdGenerator id, String anchor, HTMLElementImpl elem) {
    InlineBox ib = current.getInlineInfo();
    CSSStyleDeclarationImpl computedStyle = ib.getComputedStyle();
    CssStyleBuilder css = computeStyle(current, nodeDepth, computedStyle, fontSize, head);

    // The larger of the incoming and the style's font size is returned, which is how
    // layoutChildren accumulates the line maximum.
    fontSize = Math.max(css.getFontSize(), fontSize);
    elem.setAttribute("style", css.build());

    ClassList classList = elem.getClassList();

    helper.addFragmentClass(classList);
    addInlineClass(classList);
    // Here lastInLine carries layoutChildren's justify-before flag.
    addJustifyBeforeClass(lastInLine, classList);
    helper.addLeadingClasses(rf, classList);
    helper.resolveEditableClasses(ib, rf, classList);
    helper.addTransformClass(ib, classList);
    addEmptyClass(current, id, classList);

    helper.addHyperlinkClass(uri, classList);
    // The trailing-edge class is decided by isLeadingWrapper(current), not by rf.
    helper.addTrailingEdgeClass(isLeadingWrapper(current), classList);

    if (ib.isReplacedElement()) {
      helper.addImageClasses(classList);
    }

    helper.addFormClasses(current, classList);
    helper.addInlineClasses(current, classList);
    helper.addCaretClasses(current, classList);

    // When a hyperlink wrapper is needed, the URI goes into the tooltip and setLinkTarget is
    // skipped. Otherwise setLinkTarget receives the URI, and a null tooltip is set only if
    // annotation or change lists were given.
    boolean embeddedLink = helper.needsHyperlinkWrapper(nodeType, uri);

    if (embeddedLink)
      helper.setTooltip(uri, elem);
    else if (annotations != null || changes != null)
      helper.setTooltip(null, elem);

    // Line-shift attributes are written only when the renderer is an EditableStyleProcessor.
    if (helper instanceof EditableStyleProcessor) {
      helper.applyLineShifts("data-ro-annotation", annotations, elem);
      helper.applyLineShifts("data-ro-change", changes, elem);
    }

    if (!embeddedLink)
      helper.setLinkTarget(elem, uri);

    helper.setName(elem, anchor);
    return fontSize;
  }

  /**
   * Starts at the fragment getFirstOrLastFragment(false) returns and follows getSubFragment down
   * through delegates. Returns true if current is that fragment or is reached through delegates
   * only; meeting a non-delegate first, including null, gives false. Example: F delegates to G,
   * which delegates to current, gives true, while a text fragment F other than current gives
   * false.
   */
  static boolean isLeadingWrapper(BoxLayoutInfo current) {
    for (BoxLayoutInfo fragment = current.getInlineInfo().getFirstOrLastFragment(false); current != fragment; fragment = ((InlineDelegateFragment) fragment).getSubFragment()) {
      if (!(fragment instanceof InlineDelegateFragment)) {
        return false;
      }
    }

    return true;
  }

  /**
   * With highlighting on, text goes through appendTextRuns; otherwise it is trimmed when
   * lastInLine is set, or buffered. A page-end fragment gets a hyphen in the buffer, so untrimmed
   * text foo yields one node foo-, while trimmed or highlighted text gets the hyphen as a separate
   * node after it.
   */
  private void appendText(BoxLayoutInfo current, HTMLElementImpl htmlParent, boolean lastInLine) {

    StringBuilder buff = new StringBuilder();
    if (helper.getUriResolver().isHighlightingEnabled()) {
      appendTextRuns(current, htmlParent, lastInLine);
    }
    else {
      String text = current.getText();

      if (lastInLine) {
        appendTrimmedText(text, htmlParent);
      }
      else {
        buff.append(text);
      }
    }
    if (current.isPageEnd())
      buff.append("-");

    // An empty buffer adds no node, as for trimmed or highlighted text without a page end.
    if (buff.length() > 0)
      htmlParent.appendChild(htmlParent.getOwnerDocument().createTextNode(buff.toString()));
  }

  /**
   * The fragment's own text style takes precedence over the inline box font. Inherited style from
   * head is applied to text formatting inline boxes and to text fragments that are not inline
   * boxes. Replaced inline boxes only get markRenderMode.
   */
  private CssStyleBuilder computeStyle(BoxLayoutInfo current, int nodeDepth, CSSStyleDeclarationImpl declaration, double fontSize, BoxLayoutInfo head) {
    InlineBox ib = current.getInlineInfo();

    com.dallator.util.font.TextFont textFont = current.getTextStyle() == null ? ib.getFont()  : current.getTextStyle();
    CssStyleBuilder cssb = helper.getLayoutContext().buildBlockLevelStyle(current, nodeDepth, textFont, declaration, fontSize);

    if (current.isInlineBox()) {
      if (ib.isReplacedElement()) {
        helper.getLayoutContext().markRenderMode(cssb);
      }
      else if (ib.isTextFormattingContext()) {
        helper.getLayoutContext().applyInheritedStyle(current, head, declaration, cssb);
      }
    } else if (current instanceof InlineTextFragment)
      helper.getLayoutContext().applyInheritedStyle(current, head, declaration, cssb);

    return cssb;
  }



  /**
   * Builds an element for the delegate via buildBoxElement, appends it to htmlParent, then lays
   * out the subfragment inside it, so nested delegates yield nested elements with the content
   * innermost. The wrapper itself leaves the font size to its subfragment.
   */
  private double layoutWrapper(InlineDelegateFragment fragment, BoxLayoutInfo head, BoxIdGenerator id, int nodeDepth, double fontSize, HTMLElementImpl htmlParent, BoxToHtmlRenderer.RenderFlags rf, boolean lastInLine) {
    BoxLayoutInfo delegatee = fragment;
    InlineBox ib = delegatee.getInlineInfo();

    // uri holds the result of tagNameFor and is passed to buildBoxElement.
    String uri = helper.tagNameFor(ib);

    CssStyleBuilder cssb = helper.getLayoutContext().buildFragmentStyle(fragment, nodeDepth);


    // This mutates the shared flags, so the subfragment and any deeper wrappers see it too.
    // Because the flags are made per top-level fragment, siblings are unaffected.
    if (isLeadingWrapper(fragment))
      rf.lastInLine = true;

    HTMLElementImpl spanChange = helper.buildBoxElement(ib, uri, cssb, rf, 0, id, htmlParent);

    htmlParent.appendChild(spanChange);

    return layoutNode(fragment.getSubFragment(), head, id, nodeDepth, fontSize, spanChange, rf, lastInLine);
  }


  private void appendTextRuns(BoxLayoutInfo current, HTMLElementImpl htmlParent, boolean lastInLine) {
    com.dallator.xml.core.view.css.layout.TextStyle textData = current.getInlineInfo().getTextData();
    RangeSet ranges = findLineLayout(textData);
    String content = current.getText();

    if (ranges != null && ranges.size() > 0) {
      // Offsets are made relative to the fragment. With text data starting at 0, a fragment at
      // offset 100 with 10 characters gives 100 and 110, and after the later subtraction
      // subtreeEnd becomes the length 10.
      int subtreeStart = current.getTextOffset() - textData.getStartOffset();
      int subtreeEnd = subtreeStart + current.getText().length();

      int floorIndex = ranges.floorIndex(subtreeStart);
      int ceilingIndex = ranges.ceilIndex(subtreeEnd);

      if (floorIndex < ranges.size() && ceilingIndex >= 0) {
        int runIndex = floorIndex;
        // Range bounds are shifted by subtreeStart too, so a range that began before the fragment
        // has a negative start and is emitted as a marker span from index 0.
        int rangeStart = ranges.getStart(floorIndex) - subtreeStart;
        int rangeEnd = ranges.getEnd(floorIndex) - subtreeStart;

        subtreeEnd = subtreeEnd - subtreeStart;

        // Each pass emits one piece and advances index. It writes plain text up to the next range,
        // or a marker span for the range followed by loading the next range (-1 once runIndex
        // passes ceilingIndex), or the rest as plain text, which ends the loop. Example: range 103
        // to 106 in the fragment above becomes 3 to 6, giving text 0-3, span 3-6 and text 6-10.
        for (int index = 0; index < subtreeEnd; ) {
          // A range starting at or after the fragment end is dropped by setting both bounds to -1,
          // so the remaining text is written plainly.
          if (rangeStart >= subtreeEnd) {
            rangeStart = -1;
            rangeEnd = -1;
          }

          if (rangeEnd > subtreeEnd)
            rangeEnd = subtreeEnd;

          int startIndex = index;
          if (index < rangeStart) {
            String substring = content.substring(index, rangeStart);
            startIndex = rangeStart;
            htmlParent.appendChild(htmlParent.getOwnerDocument().createTextNode(substring));
          }
          else {
            if (index < rangeEnd) {
              HTMLElementImpl span = helper.appendTaggedElement(htmlParent, "span", null);
              helper.addViewMarkerClasses(span.getClassList());
              String substring = content.substring(index, rangeEnd);
              startIndex = rangeEnd;
              runIndex++;

              // Only a span that reaches the fragment end is trimmed.
              if (lastInLine && startIndex == subtreeEnd) {
                appendTrimmedText(substring, span);
              } else {
                span.appendChild(span.getOwnerDocument().createTextNode(substring));
              }

              if (runIndex <= ceilingIndex) {
                rangeStart = ranges.getStart(runIndex) - subtreeStart;
                rangeEnd = ranges.getEnd(runIndex) - subtreeStart;
              } else {
                rangeStart = -1;
                rangeEnd = -1;
              }
            } else {
              String substring = content.substring(index, subtreeEnd);
              if (lastInLine) {
                appendTrimmedText(substring, htmlParent);
              } else {
                htmlParent.appendChild(htmlParent.getOwnerDocument().createTextNode(substring));
              }
              startIndex = subtreeEnd;
            }
          }

          index = startIndex;
        }
        return;
      }
    }

    // Without usable ranges, the whole text is either trimmed into a text node or set as escaped
    // inner HTML.
    if (lastInLine) {
      appendTrimmedText(content, htmlParent);
    }
    else
      htmlParent.setInnerHTML(BoxToHtmlRenderer.escapeXml(content));
  }

  /**
   * Trims only when the string ends with a space character, then removes every trailing character
   * Character.isWhitespace accepts, which excludes U+00A0. Example: a string of ab, space, tab,
   * space has offset 3 and writes ab. The removed whitespace is kept in a processed span on
   * htmlParent's parent element only for an EditableStyleProcessor; otherwise it is dropped. A
   * string ending in a tab alone is written unchanged.
   */
  private void appendTrimmedText(String substring, HTMLElementImpl htmlParent) {
    if (substring != null && substring.endsWith(" ")) {
      int offset = 0;
      for (int i = substring.length() - 1; i >= 0; i--) {
        if ( Character.isWhitespace(substring.charAt(i)))
          offset++;
        else
          break;
      }
      String trim = substring.substring(0, substring.length() - offset);
      htmlParent.appendChild(htmlParent.getOwnerDocument().createTextNode(trim));
      if (helper instanceof EditableStyleProcessor) {
        Element spaceElem = helper.appendTaggedElement(htmlParent.getParentElement(), "span", null);
        helper.processElement(spaceElem);
        spaceElem.setTextContent(substring.substring(substring.length() - offset));
      }
    }
    else {
      htmlParent.appendChild(htmlParent.getOwnerDocument().createTextNode(substring));
    }
  }

  /**
   * Returns the ranges of the first RedHighlightStyle key met while iterating the range map.
   * Returns null when the renderer has no ranges or no such key. With several such keys, the pick
   * follows the map's iteration order.
   */
  private RangeSet findLineLayout(com.dallator.xml.core.view.css.layout.TextStyle textData) {
    MarkerRenderer markers = textData.getMarkerRenderer();
    if (markers.hasRanges()) {
      Map<TextStyle, RangeSet> rangeMap = markers.getRangeMap();
      for (Map.Entry<TextStyle, RangeSet> entry : rangeMap.entrySet()) {
        if (entry.getKey() != null && entry.getKey() instanceof RedHighlightStyle) {
          return entry.getValue();
        }
      }
    }
    return null;
  }


  /**
   * Resolves a source only for replaced elements. Other boxes give null, which classifyContent
   * treats like an empty source.
   */
  private String getReplacedContent(BoxLayoutInfo boxLayoutInfo) throws URISyntaxException, IOException {
    InlineBox inlineBox = boxLayoutInfo.getInlineInfo();
    if (inlineBox.isReplacedElement()) {
      return helper.resolveImageSource(inlineBox.getReplacedElement());

    } else {
      return null;
    }
  }


  /**
   * Text classes are delegated entirely to the helper.
   */
  private void addInlineClass(ClassList classList) {
    helper.addTextClasses(classList);
  }

  /**
   * The fragment that follows this one in its box's fragment chain, or null for the last one and
   * for an unsplit box.
   */
  private static BoxLayoutInfo continuationOf(BoxLayoutInfo fragment) {
    // Any fragment that is not a BaseFragment yields null, and a BaseFragment yields whatever
    // getParentBox returns.
    return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getParentBox() : null;
  }

  private void addJustifyBeforeClass(boolean justifyBefore, ClassList classList) {
    if (justifyBefore) {
      classList.add(ClassNames.JUSTIFY_BEFORE.toString());
    }
  }

  private void addEmptyClass(BoxLayoutInfo fragment, BoxIdGenerator boxId, ClassList classList) {
    // EMPTY needs all of these: a text fragment, an id generator, no containing info, no
    // continuationOf, and whole text of exactly one U+00A0. Two no-break spaces or a plain space
    // do not qualify.
    if (fragment instanceof InlineTextFragment && boxId != null
        && fragment.getContainingInfo() == null
        && (continuationOf(fragment) == null)
        && fragment.getText().equals(NBSP))
      classList.add(ClassNames.EMPTY.toString());
  }


}
