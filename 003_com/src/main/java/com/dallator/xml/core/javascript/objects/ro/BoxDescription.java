package com.dallator.xml.core.javascript.objects.ro;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.CollectionUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.bom.script.annotations.ReturnUndefinedForNull;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.ranges.Range;

/**
 * A description of a layout box.
 * Besides the rectangles of the base description it provides the rectangles of the box relative to
 * the margin area of the page, the column and region indices, the line descriptions and the
 * descriptions of generated content.
 */
@JsToString
public class BoxDescription extends AbstractDescription {

  /**
   * The names accepted as generated content in createGeneratedContent. A pseudo combination with
   * any other name, or with more than one name, is ignored.
   */
  private static final Set<String> PSEUDO_ELEMENT_NAMES = CollectionUtils.setOf(new String[]{"before", "after", "-ro-before", "-ro-after"});
  /**
   * The fields ending in "2" hold rectangles relative to the margin area of the reference
   * container. The base class receives the same rectangles relative to its content area.
   */
  private final HTMLElementImpl.DOMRect marginRect2;
  private final HTMLElementImpl.DOMRect borderRect2;
  private final HTMLElementImpl.DOMRect paddingRect2;
  private final HTMLElementImpl.DOMRect contentRect2;
  private final HTMLElementImpl.DOMRect marginRectFloat2;
  private final HTMLElementImpl.DOMRect borderRectFloat2;
  private final HTMLElementImpl.DOMRect paddingRectFloat2;
  private final HTMLElementImpl.DOMRect contentRectFloat2;
  private final PageDescription pageDescription;
  private final LineDescription[] lineDescriptions;
  private final int columnIndex;
  private final int columnIndexLocal;
  private final int regionIndex;
  private final int regionIndexLocal;
  private final GeneratedContentData generatedContentData;

  /**
   * Builds a description from explicit rectangles; Layout uses it for each fragment of a text box
   * split across lines. Such a description has no line descriptions and an empty
   * GeneratedContentData, so getLineDescriptions and getBoundingLineContentRect return null for
   * it.
   */
  public BoxDescription(LayoutBox layoutBox, FloatRect marginRect, FloatRect borderRect, FloatRect paddingRect, FloatRect contentRect, Container2 referenceContainer, PageDescription pageDescription, Layout layout) {
    // The base class receives the same four rectangles twice, all relative to the content area of
    // the reference container.
    super(referenceContainer,
        toDomRect(marginRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(borderRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(paddingRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(contentRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(marginRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(borderRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(paddingRect, referenceContainer, RectangleType.CONTENT),
        toDomRect(contentRect, referenceContainer, RectangleType.CONTENT));
    this.marginRect2 = toDomRect(marginRect, referenceContainer, RectangleType.MARGIN);
    this.borderRect2 = toDomRect(borderRect, referenceContainer, RectangleType.MARGIN);
    this.paddingRect2 = toDomRect(paddingRect, referenceContainer, RectangleType.MARGIN);
    this.contentRect2 = toDomRect(contentRect, referenceContainer, RectangleType.MARGIN);
    this.marginRectFloat2 = toDomRect(marginRect, referenceContainer, RectangleType.MARGIN);
    this.borderRectFloat2 = toDomRect(borderRect, referenceContainer, RectangleType.MARGIN);
    this.paddingRectFloat2 = toDomRect(paddingRect, referenceContainer, RectangleType.MARGIN);
    this.contentRectFloat2 = toDomRect(contentRect, referenceContainer, RectangleType.MARGIN);
    this.columnIndex = getTrackIndex(layoutBox, false);
    this.columnIndexLocal = getTrackIndex(layoutBox, true);
    this.regionIndex = getRegionIndexOf(layoutBox, false);
    this.regionIndexLocal = getRegionIndexOf(layoutBox, true);
    this.pageDescription = pageDescription;
    this.generatedContentData = new GeneratedContentData();
    this.lineDescriptions = null;
  }

  /**
   * Builds a description from the rectangles of the box itself, including its line descriptions
   * and generated content.
   */
  public BoxDescription(LayoutBox layoutBox, Container2 referenceContainer, PageDescription pageDescription, Layout layout) {
    super(referenceContainer,
        relativeDomRect(layoutBox, RectangleType.MARGIN, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.BORDER, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.PADDING, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.CONTENT, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.MARGIN, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.BORDER, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.PADDING, referenceContainer, RectangleType.CONTENT),
        relativeDomRect(layoutBox, RectangleType.CONTENT, referenceContainer, RectangleType.CONTENT));
    this.marginRect2 = relativeDomRect(layoutBox, RectangleType.MARGIN, referenceContainer, RectangleType.MARGIN);
    this.borderRect2 = relativeDomRect(layoutBox, RectangleType.BORDER, referenceContainer, RectangleType.MARGIN);
    this.paddingRect2 = relativeDomRect(layoutBox, RectangleType.PADDING, referenceContainer, RectangleType.MARGIN);
    this.contentRect2 = relativeDomRect(layoutBox, RectangleType.CONTENT, referenceContainer, RectangleType.MARGIN);
    this.marginRectFloat2 = relativeDomRect(layoutBox, RectangleType.MARGIN, referenceContainer, RectangleType.MARGIN);
    this.borderRectFloat2 = relativeDomRect(layoutBox, RectangleType.BORDER, referenceContainer, RectangleType.MARGIN);
    this.paddingRectFloat2 = relativeDomRect(layoutBox, RectangleType.PADDING, referenceContainer, RectangleType.MARGIN);
    this.contentRectFloat2 = relativeDomRect(layoutBox, RectangleType.CONTENT, referenceContainer, RectangleType.MARGIN);

    this.columnIndex = getTrackIndex(layoutBox, false);
    this.columnIndexLocal = getTrackIndex(layoutBox, true);
    this.regionIndex = getRegionIndexOf(layoutBox, false);
    this.regionIndexLocal = getRegionIndexOf(layoutBox, true);
    this.pageDescription = pageDescription;
    // This goes back through Layout.createBoxDescriptions, and each nested description again
    // builds its own generated content, so the recursion follows the box tree.
    this.generatedContentData = createGeneratedContent(layoutBox, referenceContainer, pageDescription, layout);
    this.lineDescriptions = createLineDescriptions(layoutBox);
  }

  /**
   * Generated content is found in two ways. For a box without content, the GC-scope boxes of its
   * element are used, keeping only those that pass the ancestor test and carry exactly one of the
   * four pseudo names. For a page-margin box, all its direct children are described as "content".
   * Any other box yields an object with every entry null.
   */
  private GeneratedContentData createGeneratedContent(LayoutBox layoutBox, Container2 referenceContainer, PageDescription pageDescription, Layout layout) {
    // collect the boxes of generated content
    GeneratedContentData generatedContentData = new GeneratedContentData();
    if (!layoutBox.hasContent()) {
      HitIndex hitIndex = layoutBox.getLayoutContext().getFormatter();

      // A null or empty result leaves the data empty.
      List<LayoutBox> pseudoContent = hitIndex.collectHits(layoutBox.getElement(), HitIndex.Scope.GC, null);
      if (!CollectionUtils.isNullOrEmpty(pseudoContent)) {
        for (LayoutBox generatedContentBox : pseudoContent) {
          if (layoutBox.isAncestorOf(generatedContentBox)) {
            PseudoClassCombination pseudoClassCombination = generatedContentBox.getPseudoCombination();
            if (pseudoClassCombination != null) {
              String[] pseudoClassNames = pseudoClassCombination.getPseudoClassNames();
              if (pseudoClassNames != null && pseudoClassNames.length == 1 && PSEUDO_ELEMENT_NAMES.contains(pseudoClassNames[0])) {

                // Passing true restricts createBoxDescriptions to boxes whose hasAnyPseudoClass is
                // true, so the array may be empty. If several boxes carry the same name, the last
                // one overwrites the earlier descriptions.
                BoxDescription[] boxDescriptions = layout.createBoxDescriptions(Collections.singletonList(generatedContentBox), pageDescription, true);
                switch (pseudoClassNames[0]) {
                  case "before":
                    generatedContentData.setBefore(boxDescriptions);
                    break;
                  case "after":
                    generatedContentData.setAfter(boxDescriptions);
                    break;
                  case "-ro-before":
                    generatedContentData.setRoBefore(boxDescriptions);
                    break;
                  case "-ro-after":
                    generatedContentData.setRoAfter(boxDescriptions);
                    break;
                }
              }
            }
          }
        }
      }
    }
    else if (layoutBox.isPageMargin()) {
      LayoutBox firstChild = layoutBox.getFirstChild();
      if (firstChild != null) {
        List<LayoutBox> content = null;
        // A single child avoids allocating a list.
        if (firstChild.getNextSibling() == null) {
          // only one child - no need for a list
          content = Collections.singletonList(firstChild);
        } else {
          // use list
          content = new ArrayList<>(layoutBox.getChildCount());
          do {
            content.add(firstChild);
            firstChild = firstChild.getNextSibling();
          }
          while (firstChild != null);
        }
        // Passing false keeps only children without a pseudo class.
        BoxDescription[] boxDescriptions = layout.createBoxDescriptions(content, pageDescription, false);
        generatedContentData.setContent(boxDescriptions);
      }
    }
    return generatedContentData;
  }

  /**
   * Gets the rectangle of the margin area of the described box relative to the margin area of the page.
   * @return the rectangle
   */
  @KeepMethodInJs
  public HTMLElementImpl.DOMRect getMarginRectInPage() {
    return this.marginRect2;
  }

  public HTMLElementImpl.DOMRect getMarginRectInPage(String unitName) {
    // The unit name is parsed by parseLengthUnit, and the stored rectangle is scaled into that
    // unit; the no-argument overload returns the stored rectangle itself.
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, marginRect2);
  }

  /**
   * Gets the rectangle of the border area of the described box relative to the margin area of the page.
   * @return the rectangle
   */
  @KeepMethodInJs
  public HTMLElementImpl.DOMRect getBorderRectInPage() {
    return this.borderRect2;
  }

  public HTMLElementImpl.DOMRect getBorderRectInPage(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, borderRect2);
  }

  /**
   * Gets the rectangle of the padding area of the described box relative to the margin area of the page.
   * @return the rectangle
   */
  @KeepMethodInJs
  public HTMLElementImpl.DOMRect getPaddingRectInPage() {
    return this.paddingRect2;
  }

  public HTMLElementImpl.DOMRect getPaddingRectInPage(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, paddingRect2);
  }

  /**
   * Gets the rectangle of the content area of the described box relative to the margin area of the page.
   * @return the rectangle
   */
  @KeepMethodInJs
  public HTMLElementImpl.DOMRect getContentRectInPage() {
    return this.contentRect2;
  }

  public HTMLElementImpl.DOMRect getContentRectInPage(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, contentRect2);
  }

  /**
   * Gets the rectangle of the margin area of the described box in the given unit.
   * @return the rectangle
   */
  public HTMLElementImpl.DOMRect getMarginRectInPageFloat(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, marginRectFloat2);
  }

  /**
   * Gets the rectangle of the border area of the described box in the given unit.
   * @return the rectangle
   */
  public HTMLElementImpl.DOMRect getBorderRectInPageFloat(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, borderRectFloat2);
  }

  /**
   * Gets the rectangle of the padding area of the described box in the given unit.
   * @return the rectangle
   */
  public HTMLElementImpl.DOMRect getPaddingRectInPageFloat(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, paddingRectFloat2);
  }

  /**
   * Gets the rectangle of the content area of the described box in the given unit.
   * @return the rectangle
   */
  public HTMLElementImpl.DOMRect getContentRectInPageFloat(String unitName) {
    CssUnit unit = AbstractDescription.parseLengthUnit(unitName);
    return scaleRect(unit, contentRectFloat2);
  }

  /**
   * Gets the description of the page containing the described box.
   * @return the page description
   * @see Layout#getPageDescription(int)
   */
  public PageDescription getPageDescription() {
    return pageDescription;
  }

  /**
   * Gets the descriptions of the lines of this box.
   * @return an array of descriptions, or null if the box has no distinct line boxes
   */
  public LineDescription[] getLineDescriptions() {
    return lineDescriptions;
  }

  /**
   * Gets the column index of the described box.
   * @return the index or -1 if not belonging to a column
   * @see #getColumnIndexLocal()
   */
  public int getColumnIndex() {
    return columnIndex;
  }

  /**
   * Gets the local column index of the described box.
   * @return the index or -1 if not belonging to a column
   * @see #getColumnIndex()
   */
  public int getColumnIndexLocal() {
    return columnIndexLocal;
  }

  /**
   * Gets the region index of the described box among all regions in the region flow.
   * @return the index or -1 if not belonging to a region
   * @see #getRegionIndexLocal()
   */
  public int getRegionIndex() {
    return regionIndex;
  }

  /**
   * Gets the region index of the described box among the regions of the flow on the same page.
   * @return the index or -1 if not belonging to a region
   * @see #getRegionIndex()
   */
  public int getRegionIndexLocal() {
    return regionIndexLocal;
  }

  /**
   * Gets the rectangle enclosing the content rectangles of all lines of the described box.
   * @param unitName the unit of the result
   * @return the rectangle, or null, if there are no line descriptions
   */
  public HTMLElementImpl.DOMRect getBoundingLineContentRect(String unitName) {
    // Both null (no distinct line boxes, or a fragment description) and an empty array (no first
    // line) give null.
    if (lineDescriptions == null || lineDescriptions.length == 0) {
      return null;
    }
    else if (lineDescriptions.length == 1) {
      return lineDescriptions[0].getContentRect(unitName);
    }
    else {
      // Top comes from the first line and bottom from the last, following getNextLine order. The
      // horizontal extent is the minimum left and maximum right over all lines. Example: lines
      // spanning left 10 to right 50 and left 5 to right 40, first top 0, last bottom 30, give
      // left 5, top 0, width 45, height 30.
      float top = lineDescriptions[0].getContentRect(unitName).getTop();
      float bottom = lineDescriptions[lineDescriptions.length - 1].getContentRect(unitName).getBottom();
      float height = bottom - top;

      float left = lineDescriptions[0].getContentRect(unitName).getLeft();
      float right = lineDescriptions[0].getContentRect(unitName).getRight();
      for (int i = 1; i < lineDescriptions.length; ++i) {
        if (lineDescriptions[i].getContentRect(unitName).getLeft() < left) {
          left = lineDescriptions[i].getContentRect(unitName).getLeft();
        }
        if (lineDescriptions[i].getContentRect(unitName).getRight() > right) {
          right = lineDescriptions[i].getContentRect(unitName).getRight();
        }
      }
      float width = right - left;
      return new HTMLElementImpl.DOMRect(left, top, width, height);
    }
  }

  /**
   * Gets the descriptions of the generated content of the described box.
   * @return the generated content descriptions
   */
  public GeneratedContentData getGeneratedContentDescriptions() {
    return generatedContentData;
  }

  /**
   * A box as a whole has no range; per-line ranges come from getLineDescriptions.
   */
  @Override
  @HideFromJs
  public Range getRange() {
    // not available
    return null;
  }

  @Override
  @HideFromJs
  public Range getRangeShallow() {
    // not available
    return null;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder()
        .append(getClass().getSimpleName())
        .append("[")
        .append("pageIndex: ").append(getPageIndex())
        .append(", borderRect: ").append(getBorderRectFloat(null))
        .append("]");
    return builder.toString();
  }

  /**
   * Descends through wrappers while exactly one child without a pseudo class exists and that child
   * isRenderedWithoutText, stopping at the first box where isInline2 is true.
   */
  private LineDescription[] createLineDescriptions(LayoutBox layoutBox) {
    // get the line boxes
    while (!layoutBox.isInline2()) {
      // descend while there is exactly one relevant child
      int descendantCount = 0;
      LayoutBox descendantBox = null;
      LayoutBox childBox = layoutBox.getFirstChild();
      // Counting stops at two, since a second counted child already ends the descent.
      while (childBox != null && descendantCount < 2) {
        if (!childBox.hasAnyPseudoClass()) {
          descendantCount++;
          if (childBox.isRenderedWithoutText()) {
            descendantBox = childBox;
          }
        }
        childBox = childBox.getNextSibling();
      }
      // A single counted child that is not isRenderedWithoutText leaves descendantBox null and
      // ends the descent.
      if (descendantCount == 1 && descendantBox != null) {
        layoutBox = descendantBox;
      }
      else {
        break;
      }
    }
    // Returns null rather than an empty array when no inline box is reached.
    if (!layoutBox.isInline2()) {
      // cannot find distinct line boxes
      return null;
    }
    CaretPositioner switcher = layoutBox.getLayoutContext().getColumnManager();
    LinkedList<LineDescription> lineDescriptions = new LinkedList<LineDescription>();
    LineBox line = layoutBox.getInlineFormattingData().getFirstBox();
    while (line != null) {
      // create range
      Range range = null;
      // A line without boxes, or whose start or end position cannot be resolved, gets a null
      // range.
      if (line.getFirstBox() != null) {
        DomPosition rangeStart = switcher.rangeAtStart(line.getFirstBox());
        DomPosition rangeEnd = switcher.rangeAtEnd(line.getLastBox());
        if (rangeStart != null && rangeEnd != null) {
          // The owner document is cast to PSVIDocumentImplExt; any other document type throws
          // ClassCastException.
          range = ((PSVIDocumentImplExt) rangeStart.getContainer().getOwnerDocument()).createRange();
          range.setStart(rangeStart.getContainer(), rangeStart.getOffset());
          range.setEnd(rangeEnd.getContainer(), rangeEnd.getOffset());
        }
      }
      // The baseline is the line's y position plus its baseline offset, converted by toPixels. For
      // example, yPos 100 and baseline 12 give 112 before conversion.
      LineDescription lineDescription = new LineDescription(range, toPixels(line.getBaseline() + line.getYPos(), layoutBox.getLayoutContext()), fromLayoutBox(line));
      lineDescriptions.add(lineDescription);

      line = line.getNextLine();
    }
    return lineDescriptions.toArray(new LineDescription[lineDescriptions.size()]);
  }

  /**
   * Returns -1 without a column ancestor; localIndex selects which index indexAmongSpanning
   * reports.
   */
  private int getTrackIndex(LayoutBox layoutBox, boolean localIndex) {
    // get ColumnBox of enclosing span and index of sibling
    ColumnBox columnBox = layoutBox.getColumnAncestor();
    if (columnBox != null) {
      return columnBox.indexAmongSpanning(localIndex);
    }
    return -1;
  }

  /**
   * Counts previous containers only while they lie on the page of the given region, stopping at
   * the first one on another page. Example: chain A (page 1), B, C, D (page 2) gives 2 for D.
   */
  private int countSiblingsBefore(RegionBox regionBox) {
    int siblingsBefore = 0;
    PageBox currentPage = regionBox.getPageArea();
    while (regionBox.getPreviousContainer() != null && currentPage == regionBox.getPreviousContainer().getPageArea()) {
      ++siblingsBefore;
      currentPage = regionBox.getPreviousContainer().getPageArea();
      regionBox = regionBox.getPreviousContainer();
    }
    return siblingsBefore;
  }

  /**
   * Counts every previous container in the chain, giving a zero-based index over the whole flow.
   * With the chain above, D gives 3.
   */
  private int countAncestors(RegionBox regionBox) {
    int ancestors = 0;
    while (regionBox.getPreviousContainer() != null) {
      ++ancestors;
      regionBox = regionBox.getPreviousContainer();
    }
    return ancestors;
  }

  private int getRegionIndexOf(LayoutBox layoutBox, boolean localIndex) {
    // find ancestor region
    RegionBox containerRegion = layoutBox.getRegionFlowContainer();
    // -1 when the box is not inside a region flow.
    if (containerRegion == null) {
      return -1;
    }
    else {
      return localIndex ? countSiblingsBefore(containerRegion) : countAncestors(containerRegion);
    }
  }

  /**
   * Values are stored in CSS pixels and converted to the requested unit on every read.
   */
  @JsToString
  public static class LineDescription {

    private final Range range;
    private final float baselinePosition;
    private final HTMLElementImpl.DOMRect contentRect;

    /**
     * Creates a new line description.
     * @param range range describing start and end nodes and offsets
     * @param baselinePosition position of the baseline in CSS pixels
     * @param contentRect box of the line in CSS pixels
     */
    public LineDescription(Range range, float baselinePosition, HTMLElementImpl.DOMRect contentRect) {
      this.range = range;
      this.baselinePosition = baselinePosition;
      this.contentRect = contentRect;
    }

    /**
     * Gets the range of the contents of the line.
     * @return the range or null if not available
     */
    public Range getRange() {
      return range;
    }

    /**
     * Gets the baseline position of the line in the given unit.
     * @param unitName the unit of the result
     * @return the position
     */
    public float getBaselinePosition(String unitName) {
      return UnitConverter.convertUnits(baselinePosition, CssUnit.PX, AbstractDescription.parseLengthUnit(unitName));
    }

    /**
     * Gets the content rectangle of the line in the given unit.
     * @param unitName the unit of the result
     * @return the rectangle
     */
    public HTMLElementImpl.DOMRect getContentRect(String unitName) {
      return AbstractDescription.scaleRect(AbstractDescription.parseLengthUnit(unitName), contentRect);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("LineDescription[range: ");
      if (range == null) {
        builder
            .append("null");
      }
      else {
        builder.append("Range[startContainer: ").append(range.getStartContainer())
            .append(", startOffset: ").append(range.getStartOffset())
            .append(", endContainer: ").append(range.getEndContainer())
            .append(", endOffset: ").append(range.getEndOffset())
            .append("]");
      }
      builder.append(", baselinePosition: ").append(baselinePosition);
      builder.append(", contentRectangle: ").append(contentRect);
      builder.append("]");
      // Line breaks are replaced with spaces so the text stays on one line even when the range
      // nodes print them.
      return builder.toString().replace('\r', ' ').replace('\n', ' ');
    }
  }

  /**
   * Describes the generated content boxes of an element.
   * Each description is null if there is no such content.
   */
  @ReturnUndefinedForNull
  public static class GeneratedContentData {

    private BoxDescription[] content = null;

    private BoxDescription[] before = null;

    private BoxDescription[] after = null;

    private BoxDescription[] roBefore = null;

    private BoxDescription[] roAfter = null;

    /**
     * Gets the descriptions of the content boxes.
     * @return the descriptions or null, if not available
     */
    public BoxDescription[] getContent() {
      return content;
    }

    /**
     * Sets the descriptions of the content boxes.
     * @param content the descriptions
     */
    public void setContent(BoxDescription[] content) {
      this.content = content;
    }

    /**
     * Gets the descriptions of the "before" boxes.
     * @return the descriptions or null, if not available
     */
    public BoxDescription[] getBefore() {
      return before;
    }

    /**
     * Sets the descriptions of the "before" boxes.
     * @param before the descriptions
     */
    public void setBefore(BoxDescription[] before) {
      this.before = before;
    }

    /**
     * Gets the descriptions of the "after" boxes.
     * @return the descriptions or null, if not available
     */
    public BoxDescription[] getAfter() {
      return after;
    }

    /**
     * Sets the descriptions of the "after" boxes.
     * @param after the descriptions
     */
    public void setAfter(BoxDescription[] after) {
      this.after = after;
    }

    /**
     * Gets the descriptions of the "-ro-before" boxes.
     * @return the descriptions or null, if not available
     */
    public BoxDescription[] getRoBefore() {
      return roBefore;
    }

    /**
     * Sets the descriptions of the "-ro-before" boxes.
     * @param roBefore the descriptions
     */
    public void setRoBefore(BoxDescription[] roBefore) {
      this.roBefore = roBefore;
    }

    /**
     * Gets the descriptions of the "-ro-after" boxes.
     * @return the descriptions or null, if not available
     */
    public BoxDescription[] getRoAfter() {
      return roAfter;
    }

    /**
     * Sets the descriptions of the "-ro-after" boxes.
     * @param roAfter the descriptions
     */
    public void setRoAfter(BoxDescription[] roAfter) {
      this.roAfter = roAfter;
    }
  }
}
