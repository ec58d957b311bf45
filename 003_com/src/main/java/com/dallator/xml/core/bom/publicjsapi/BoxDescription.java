/*
 * Builds the script-facing description of one layout box. In addition to the base class's
 * rectangles relative to the container's content area, it stores the same rectangles relative to
 * the container's margin rectangle (the "InPage" values), column and region indexes, the page
 * description, a script object describing generated pseudo-element or content boxes, and one
 * LineDescription per line box when the box resolves to inline content. One constructor takes
 * precomputed FloatRects and leaves lines and generated content empty; the other reads every
 * rectangle from the LayoutBox and asks the LayoutDataProvider to describe related boxes
 * recursively. The inherited ranges are hidden and return null; ranges are available per line
 * instead.
 */
package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.util.CollectionUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRect;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.ranges.Range;

/**
 * A <code>BoxDescription</code> describes the position of a single
 * <em>layout box</em> in the rendered document.
 */
@JsToString
public class BoxDescription extends AbstractDescription {

   /**
    * The pseudo-element names whose boxes are reported as generated content; a candidate matches
    * only when its pseudo-class combination holds exactly one name and that name is in this set.
    */
   private static final Set<String> GENERATED_PSEUDO_ELEMENTS =
           CollectionUtils.setOf(new String[]{"before", "after", "-ro-before", "-ro-after"});

   /**
    * Describes one line box: its DOM range, which is null for an empty line or when a caret
    * position cannot be resolved, its baseline in pixels, and its content rectangle in pixels.
    */
   @JsToString
   public static class LineDescription {

      private final Range range;
      private final float baselinePosition;
      private final DOMRect contentRect;

      public LineDescription(Range range, float baselinePosition, DOMRect contentRect) {
         this.range = range;
         this.baselinePosition = baselinePosition;
         this.contentRect = contentRect;
      }

      public Range getRange() {
         return range;
      }

      /**
       * The stored baseline is in pixels; a null pixelFormat returns it unchanged, and a
       * non-absolute unit raises a DOMException through toLengthUnit.
       */
      public float getBaselinePosition(String pixelFormat) {
         return UnitConverter.convertUnits(baselinePosition, CssUnit.PX, BoxDescription.toLengthUnit(pixelFormat));
      }

      public DOMRect getContentRect(String pixelFormat) {
         return scaleRect(BoxDescription.toLengthUnit(pixelFormat), contentRect);
      }

      @Override
      public String toString() {
         String rangeDesc = "LineDescription[range: ";
         if (range == null) {
            rangeDesc += "null";
         } else {
            rangeDesc += "Range[" +
                    "startContainer: " + range.getStartContainer() + ", " +
                    "startOffset: " + range.getStartOffset() + ", " +
                    "endContainer: " + range.getEndContainer() + ", " +
                    "endOffset: " + range.getEndOffset() + "]";
         }
         rangeDesc += ", baselinePosition: " + baselinePosition + ", " +
                 "contentRectangle: " + contentRect + "]";
         // Carriage returns and line feeds, for example from a node's string form, are replaced
         // with spaces so the description stays on one line.
         return rangeDesc.replace('\r', ' ').replace('\n', ' ');
      }
   }

   /**
    * The "InPage" rectangles are measured against the container's MARGIN rectangle, which for a
    * page box is its margin area; the base class's rectangles are measured against the container's
    * content rectangle.
    */
   private final PageDescription pageDescription;
   private final DOMRect marginRectInPage;
   private final DOMRect borderRectInPage;
   private final DOMRect paddingRectInPage;
   private final DOMRect contentRectInPage;
   private final DOMRect marginRectInPageFloat;
   private final DOMRect borderRectInPageFloat;
   private final DOMRect paddingRectInPageFloat;
   private final DOMRect contentRectInPageFloat;
   /**
    * Null when the box does not resolve to an inline formatting context and for descriptions made
    * from precomputed rectangles; lineDescriptionsArray is the script array built from it and is
    * what scripts see.
    */
   private final LineDescription[] lineDescriptions;
   private final NativeArray lineDescriptionsArray;
   /**
    * Column and region indexes are -1 when the box has no column ancestor or no region flow
    * container; the Local variants count only within the page (regions) or within the scope passed
    * as local to indexAmongSpanning (columns).
    */
   private final int columnIndex;
   private final int columnIndexLocal;
   private final int regionIndex;
   private final int regionIndexLocal;
   private final Scriptable generatedContent;

   /**
    * Creates a description from precomputed rectangles. Such a description
    * has no line descriptions and no generated content.
    */
   public BoxDescription(LayoutBox layoutBox, FloatRect marginRect, FloatRect borderRect, FloatRect paddingRect, FloatRect contentRect,
         Container2 container, PageDescription pageDescription, LayoutDataProvider provider) {
      // Every base rectangle is measured against the container's content rectangle; the Float set
      // is computed by the same calls, so both sets hold the same values. A null input rectangle
      // becomes a null DOMRect.
      super(container,
         toDomRelative(marginRect, container, RectangleType.CONTENT),
         toDomRelative(borderRect, container, RectangleType.CONTENT),
         toDomRelative(paddingRect, container, RectangleType.CONTENT),
         toDomRelative(contentRect, container, RectangleType.CONTENT),
         toDomRelative(marginRect, container, RectangleType.CONTENT),
         toDomRelative(borderRect, container, RectangleType.CONTENT),
         toDomRelative(paddingRect, container, RectangleType.CONTENT),
         toDomRelative(contentRect, container, RectangleType.CONTENT));
      // The same input rectangles, measured this time against the container's margin rectangle.
      marginRectInPage = toDomRelative(marginRect, container, RectangleType.MARGIN);
      borderRectInPage = toDomRelative(borderRect, container, RectangleType.MARGIN);
      paddingRectInPage = toDomRelative(paddingRect, container, RectangleType.MARGIN);
      contentRectInPage = toDomRelative(contentRect, container, RectangleType.MARGIN);
      marginRectInPageFloat = toDomRelative(marginRect, container, RectangleType.MARGIN);
      borderRectInPageFloat = toDomRelative(borderRect, container, RectangleType.MARGIN);
      paddingRectInPageFloat = toDomRelative(paddingRect, container, RectangleType.MARGIN);
      contentRectInPageFloat = toDomRelative(contentRect, container, RectangleType.MARGIN);
      columnIndex = computeColumnIndex(layoutBox, false);
      columnIndexLocal = computeColumnIndex(layoutBox, true);
      regionIndex = computeRegionIndex(layoutBox, false);
      regionIndexLocal = computeRegionIndex(layoutBox, true);
      this.pageDescription = pageDescription;
      // The provider's script context supplies an empty object, so script code reading generated
      // content finds no properties instead of getting null.
      generatedContent = provider.getScriptContext().newObject(); // empty object, no generated content
      // Both stay null, so getLineDescriptions returns null and getBoundingLineContentRect returns
      // null for this kind of description.
      lineDescriptions = null;
      lineDescriptionsArray = null;
   }

   /**
    * Reads all four edges from the layout box itself through RectangleType and fills line and
    * generated-content data, which can recurse into the provider for related boxes.
    */
   public BoxDescription(LayoutBox layoutBox, JavaScriptContext context, Container2 container, PageDescription pageDescription, LayoutDataProvider provider) {
      super(container,
         domRectRelativeTo(layoutBox, RectangleType.MARGIN, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.BORDER, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.PADDING, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.CONTENT, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.MARGIN, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.BORDER, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.PADDING, container, RectangleType.CONTENT),
         domRectRelativeTo(layoutBox, RectangleType.CONTENT, container, RectangleType.CONTENT)
      );
      marginRectInPage = domRectRelativeTo(layoutBox, RectangleType.MARGIN, container, RectangleType.MARGIN);
      borderRectInPage = domRectRelativeTo(layoutBox, RectangleType.BORDER, container, RectangleType.MARGIN);
      paddingRectInPage = domRectRelativeTo(layoutBox, RectangleType.PADDING, container, RectangleType.MARGIN);
      contentRectInPage = domRectRelativeTo(layoutBox, RectangleType.CONTENT, container, RectangleType.MARGIN);
      marginRectInPageFloat = domRectRelativeTo(layoutBox, RectangleType.MARGIN, container, RectangleType.MARGIN);
      borderRectInPageFloat = domRectRelativeTo(layoutBox, RectangleType.BORDER, container, RectangleType.MARGIN);
      paddingRectInPageFloat = domRectRelativeTo(layoutBox, RectangleType.PADDING, container, RectangleType.MARGIN);
      contentRectInPageFloat = domRectRelativeTo(layoutBox, RectangleType.CONTENT, container, RectangleType.MARGIN);
      columnIndex = computeColumnIndex(layoutBox, false);
      columnIndexLocal = computeColumnIndex(layoutBox, true);
      regionIndex = computeRegionIndex(layoutBox, false);
      regionIndexLocal = computeRegionIndex(layoutBox, true);
      this.pageDescription = pageDescription;
      generatedContent = buildGeneratedContent(layoutBox, context, container, pageDescription, provider);
      lineDescriptions = buildLineDescriptions(layoutBox);
      // The Java array is wrapped into a script array once, so each call to getLineDescriptions
      // hands out the same array instance.
      lineDescriptionsArray = context.newArray(lineDescriptions);
   }

   /**
    * For a box that is not generated content, the hit index is searched for generated-content
    * boxes of the same node. Only descendants of this box are kept, and each one becomes a
    * property named after its pseudo-element; a later candidate with the same name replaces an
    * earlier one. For a generated box that is a content container, all of its children, in order,
    * go under "content". Any other generated box gives an empty object.
    */
   private Scriptable buildGeneratedContent(LayoutBox layoutBox, JavaScriptContext context, Container2 container,
         PageDescription pageDescription, LayoutDataProvider provider) {
      Scriptable result = context.newObject();
      if (!layoutBox.isGeneratedContent()) {
         List<LayoutBox> candidates = layoutBox.getLayoutContext().getHitIndex().collectHits(
                 layoutBox.getNode(), HitIndex.Scope.GC, null);
         if (!CollectionUtils.isNullOrEmpty(candidates)) {
            for (LayoutBox candidate : candidates) {
               if (layoutBox.isAncestorOf(candidate)) {
                  PseudoClassCombination pseudo = candidate.getPseudoCombination();
                  if (pseudo != null) {
                     String[] pseudoClassNames = pseudo.getPseudoClassNames();
                     if (pseudoClassNames != null && pseudoClassNames.length == 1
                             && GENERATED_PSEUDO_ELEMENTS.contains(pseudoClassNames[0])) {
                        // The flag passed here is true, while the "content" case below passes
                        // false.
                        ScriptableObject.putProperty(result, pseudoClassNames[0],
                                context.wrapIntoScriptable(provider.buildBoxDescriptions(Collections.singletonList(candidate), pageDescription, true)));
                     }
                  }
               }
            }
         }
      } else if (layoutBox.isContentContainer()) {
         LayoutBox child = layoutBox.getFirstChild();
         if (child != null) {
            List<LayoutBox> childBoxes;
            // A lone child is wrapped in a singleton list; several children are copied in sibling
            // order into a list sized from getChildCount.
            if (child.getNextSibling() == null) {
               childBoxes = Collections.singletonList(child);
            } else {
               childBoxes = new ArrayList<LayoutBox>(layoutBox.getChildCount());
               do {
                  childBoxes.add(child);
                  child = child.getNextSibling();
               } while (child != null);
            }
            ScriptableObject.putProperty(result, "content",
                    context.wrapIntoScriptable(provider.buildBoxDescriptions(childBoxes, pageDescription, false)));
         }
      }
      return result;
   }

   /**
    * First descends through single-child wrappers to find the box that actually holds line boxes,
    * then describes each line. Returns null when no inline box is reached, for example when a box
    * has two in-flow children.
    */
   private LineDescription[] buildLineDescriptions(LayoutBox layoutBox) {
      LayoutBox possibleGeneratedBox;
      // descend while the box has exactly one counted child that can hold lines
      while (!layoutBox.isInline2()) {
         int nonGeneratedCount = 0;
         possibleGeneratedBox = null;
         LayoutBox child = layoutBox.getFirstChild();
         // Counting stops at two because a second in-flow child already ends the descent.
         // Out-of-flow children are skipped, so a block next to an absolutely positioned sibling
         // still counts as the only child.
         while (child != null && nonGeneratedCount < 2) {
            if (!child.isOutOfFlow(false)) {
               nonGeneratedCount++;
               if (child.isBlock()) {
                  possibleGeneratedBox = child;
               }
            }
            child = child.getNextSibling();
         }
         // When exactly one child is in flow, possibleGeneratedBox is non-null only if that child
         // is a block, so the descent continues only into block children.
         if (nonGeneratedCount == 1 && possibleGeneratedBox != null) {
            layoutBox = possibleGeneratedBox;
         } else {
            break;
         }
      }
      if (!layoutBox.isInline2()) {
         return null;
      }
      CaretPositioner caretPositioner = layoutBox.getLayoutContext().getCaretPositioner();
      List<LineDescription> lines = new LinkedList<LineDescription>();
      LineBox line = layoutBox.getInlineFormattingData().getFirstBox();
      while (line != null) {
         Range range = null;
         // The range spans from the caret position at the start of the first box to the caret
         // position at the end of the last box. Lines without boxes, or positions that cannot be
         // resolved, keep a null range.
         if (line.getFirstBox() != null) {
            DomPosition start = caretPositioner.rangeAtStart(line.getFirstBox());
            DomPosition end = caretPositioner.rangeAtEnd(line.getLastBox());
            if (start != null && end != null) {
               range = ((PSVIDocumentImplExt) start.getContainer().getOwnerDocument()).createRange();
               range.setStart(start.getContainer(), start.getOffset());
               range.setEnd(end.getContainer(), end.getOffset());
            }
         }
         // The baseline is offset by the line's Y position, so it is measured like the line
         // rectangle; with yPos 20 and baseline 12 it is 32 layout units before conversion to
         // pixels.
         lines.add(new LineDescription(range,
            toPixels(line.getBaseline() + line.getYPos(), layoutBox.getLayoutContext()),
            lineBoxRect(line)));
         line = line.getNextLine();
      }
      return lines.toArray(new LineDescription[lines.size()]);
   }

   /**
    * The local flag is handed to the column box, which decides which columns count toward the
    * index.
    */
   private int computeColumnIndex(LayoutBox box, boolean local) {
      ColumnBox column = box.getColumnAncestor();
      if (column != null) {
         return column.indexAmongSpanning(local);
      } else {
         return -1;
      }
   }

   /**
    * Walks back through the previous containers as long as each one is on the same page as the
    * current one. With regions A on page 1 and B and C on page 2, starting from C gives 1, because
    * B is on page 2 and A is not.
    */
   private int countLocalDepth(RegionBox regionBox) {
      int depth = 0;
      PageBox pageBox = regionBox.getPage();
      while (regionBox.getPreviousContainer() != null && pageBox == regionBox.getPreviousContainer().getPage()) {
         depth++;
         pageBox = regionBox.getPreviousContainer().getPage();
         regionBox = regionBox.getPreviousContainer();
      }
      return depth;
   }

   /**
    * Counts every previous container regardless of page; for the same A, B, C chain, C gives 2.
    */
   private int countDepth(RegionBox regionBox) {
      int depth = 0;
      while (regionBox.getPreviousContainer() != null) {
         depth++;
         regionBox = regionBox.getPreviousContainer();
      }
      return depth;
   }

   /**
    * Returns -1 outside any region flow, otherwise the page-local or the overall count of
    * preceding regions.
    */
   private int computeRegionIndex(LayoutBox box, boolean local) {
      RegionBox regionBox = box.getRegionFlowContainer();
      if (regionBox == null) {
         return -1;
      }
      return local ? countLocalDepth(regionBox) : countDepth(regionBox);
   }

   @KeepMethodInJs
   public DOMRect getMarginRectInPage() {
      return marginRectInPage;
   }

   /**
    * A null pixelFormat returns the stored pixel rectangle; the other unit-taking getters below
    * follow the same rule.
    */
   public DOMRect getMarginRectInPage(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), marginRectInPage);
   }

   @KeepMethodInJs
   public DOMRect getBorderRectInPage() {
      return borderRectInPage;
   }

   public DOMRect getBorderRectInPage(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), borderRectInPage);
   }

   @KeepMethodInJs
   public DOMRect getPaddingRectInPage() {
      return paddingRectInPage;
   }

   public DOMRect getPaddingRectInPage(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), paddingRectInPage);
   }

   @KeepMethodInJs
   public DOMRect getContentRectInPage() {
      return contentRectInPage;
   }

   public DOMRect getContentRectInPage(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), contentRectInPage);
   }

   public DOMRect getMarginRectInPageFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), marginRectInPageFloat);
   }

   public DOMRect getBorderRectInPageFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), borderRectInPageFloat);
   }

   public DOMRect getPaddingRectInPageFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), paddingRectInPageFloat);
   }

   public DOMRect getContentRectInPageFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), contentRectInPageFloat);
   }

   /**
    * Returns the {@link PageDescription} of the page this box is located on.
    *
    * @return The page.
    */
   public PageDescription getPageDescription() {
      return pageDescription;
   }

   /**
    * @return A representation of the line boxes generated from this layout box.
    */
   public NativeArray getLineDescriptions() {
      return lineDescriptionsArray;
   }

   /**
    * @return The index of the column that contains the box, or <code>-1</code>
    *         if the box is not inside a column.
    * @see #getColumnIndexLocal()
    */
   public int getColumnIndex() {
      return columnIndex;
   }

   /**
    * @return The local index of the column that contains the box, or
    *         <code>-1</code> if the box is not inside a column.
    * @see #getColumnIndex()
    */
   public int getColumnIndexLocal() {
      return columnIndexLocal;
   }

   /**
    * Computes the index of the region that contains the given layout box. The
    * index counts all preceding regions, and a <code>-1</code> indicates
    * that the given box is not inside any region.
    * @return The 0-based index of the region.
    * @see #getRegionIndexLocal()
    */
   public int getRegionIndex() {
      return regionIndex;
   }

   /**
    * Computes the index of the region that contains the given layout box. The
    * index is relative to the page, and a <code>-1</code> indicates that
    * the given box is not inside any region.
    * @return The 0-based index of the region. This value is always less or
    *         equal than the value retured by {@link #getRegionIndex}.
    * @see #getRegionIndex()
    */
   public int getRegionIndexLocal() {
      return regionIndexLocal;
   }

   /**
    * Computes the bounding rectangle of all line contents in this box.
    * @return The computed bounding rectangle. <code>null</code> if this
    *         box has no line descriptions.
    */
   public DOMRect getBoundingLineContentRect(String pixelFormat) {
      if (lineDescriptions == null || lineDescriptions.length == 0) {
         return null;
      } else if (lineDescriptions.length == 1) {
         return lineDescriptions[0].getContentRect(pixelFormat);
      } else {
         // The top is taken from the first line and the bottom from the last, in stored order,
         // while left and right are the minimum and maximum over all lines. For example, lines
         // spanning 10 to 110 and 0 to 90 give left 0, right 110 and width 110.
         float top = lineDescriptions[0].getContentRect(pixelFormat).getTop();
         float bottom = lineDescriptions[lineDescriptions.length - 1].getContentRect(pixelFormat).getBottom();
         float height = bottom - top;
         float right = lineDescriptions[0].getContentRect(pixelFormat).getRight();
         float left = lineDescriptions[0].getContentRect(pixelFormat).getLeft();

         for (int i = 1; i < lineDescriptions.length; i++) {
            if (lineDescriptions[i].getContentRect(pixelFormat).getLeft() < left) {
               left = lineDescriptions[i].getContentRect(pixelFormat).getLeft();
            }
            if (lineDescriptions[i].getContentRect(pixelFormat).getRight() > right) {
               right = lineDescriptions[i].getContentRect(pixelFormat).getRight();
            }
         }
         float width = right - left;
         return new DOMRect(left, top, width, height);
      }
   }

   /**
    * @return An instance of <code>Scriptable</code> that contains properties
    *         named after the generated pseudo-elements (<code>"before"</code>,
    *         <code>"after"</code>, <code>"-ro-before"</code>,
    *         <code>"-ro-after"</code>) or a <code>"content"</code> property
    *         describing the respective generated boxes.
    */
   public Scriptable getGeneratedContentDescriptions() {
      return generatedContent;
   }

   /**
    * Always returns <code>null</code>; line ranges are available from
    * {@link LineDescription#getRange()}.
    */
   @Override
   @HideFromJs
   public Range getRange() {
      return null;
   }

   /**
    * Always returns <code>null</code>.
    */
   @Override
   @HideFromJs
   public Range getRangeShallow() {
      return null;
   }

   @Override
    public String toString() {
        // Passing null to getBorderRectFloat keeps the border rectangle in pixels.
        return getClass().getSimpleName() + "[" +
                "pageIndex: " + getPageIndex() + ", " +
                "borderRect: " + getBorderRectFloat(null) + "]";
    }

}
