package com.dallator.xml.core.view.css.block;

import com.ibm.icu.text.BreakIterator;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox.BoxArea;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.flex.FlexFormatter;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.grid.GridFormatter;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableLayouter;

import java.util.StringTokenizer;

/**
 * Helper class to compute the intrinsic sizes of a layout box. 
 */
public class IntrinsicWidthCalculator {

  /** Toolkit. */
  private final ViewRoot toolkit;


  /**
   * Constructor.
   * 
   * @param viewRoot Toolkit interface.
   */
  public IntrinsicWidthCalculator(final ViewRoot viewRoot) {
    toolkit = viewRoot;
  }

  
  /**
   * Computes the min-content width clamped by min-/max-width including the given area, or the max-content width of the box's content. 
   * 
   * @param box                 Box to compute the margin box width.
   * @param containingWidth     Width of containing block.
   * @param minimumWidth        Charakter to compute box's min-/max-content width.
   * @param layoutArea          The Area to use as reference for the interpretation of predefined values.
   * @return                    Box's min-/max-content width.
   */
  public float computeWidth(BlockBox box, float containingWidth, boolean minimumWidth, BoxArea layoutArea) {
    return minimumWidth ? computeBoxWidth(box, containingWidth, true, layoutArea) : computeContentWidth(box, containingWidth, true);
  }

  /**
   * Computes the max-content width, clamped by min-width and max-width value. 
   * 
   * @param box                 Box to compute the margin box width.
   * @param containingWidth     Width of containing block.
   * @param layoutArea          The Area to use as reference for the interpretation of predefined values.
   * @return                    Box's max-content width.
   */
  public float getBoxWidth(BlockBox box, float containingWidth, BoxArea layoutArea) {
    return computeBoxWidth(box, containingWidth, false, layoutArea);
  }

  /**
   * Calculates the width, a block-level box will have if it has definite width.
   * 
   * @param box             Box to compute original margin box width.
   * @param containingWidth Width of containing block.  
   * @return                Box's original margin box width.
   */
  public float getPreferredWidth(BlockBox box, float containingWidth) {
    return computeClampedWidth(box, containingWidth, containingWidth);
  }

  /**
   * Computes the margin box's content width, which fits to containing area. 
   * 
   * @param box             Box to compute the margin box width.
   * @param containingWidth Width of containing block.
   * @param availableWidth  Available width for the box formatted.
   * @return                Box's shrink-to-fit margin box width.
   */
  public float computeClampedWidth(BlockBox box, float containingWidth, float availableWidth) {
    float minContentWidth = computeWidth(box, containingWidth, true, BoxArea.CONTENT_BOX);
    float maxContentWidth = getBoxWidth(box, containingWidth, BoxArea.CONTENT_BOX);
    return Math.max(minContentWidth, Math.min(availableWidth - box.getSurroundingAreaWidth(box.getSurroundingAreaRefWidth(containingWidth, box.hasCBWithDefiniteSize(false, false))), maxContentWidth));
  }
  

  /**
   * Returns the content's width considering specified width and min-/max-width.
   *
   * @param box             Box to compute min-/max-content margin box width.
   * @param containingWidth Width of containing block.
   * @param minimumWidth    Charakter to compute box's min-/max-content width.
   * @param layoutArea      The Area to use as reference for the interpretation of predefined values.
   * @return float Computes the content's widht.
   */
  private float computeBoxWidth(BlockBox box, float containingWidth, boolean minimumWidth, BoxArea layoutArea) {
    boolean hasDefiniteCBSize = box.hasCBWithDefiniteSize(false, false);
    // -1 marks an unresolved length throughout this class; clamp and the override checks treat any
    // negative value as absent.
    float minWidth = -1.0f;
    float maxWidth = -1.0f;
    float specWidth = -1.0f;
    // Text formatting contexts, table parts, tables and replaced elements keep min-width and
    // max-width at -1, so clamp leaves them unchanged here; replaced elements clamp in
    // getReplacedElementWidth instead.
    if (!(box.isTextFormattingContext() || box.isTableInternal() || box.isTable() || box.isReplacedElement())) {  // Ignore min-/max-width if box is in text formatting context or is a table.
      minWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getMinWidthLength(), containingWidth, hasDefiniteCBSize, false, -1.0f);
      maxWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getMaxWidthLength(), containingWidth, hasDefiniteCBSize, false, -1.0f);
      if (minimumWidth) {
        specWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getWidthLength(), containingWidth, hasDefiniteCBSize, false, -1.0f);  // Min-Content
        // For min-content a specified width smaller than min-width is raised to min-width, as
        // min-width wins over width.
        if (minWidth > -1.0f && specWidth > -1.0f && specWidth < minWidth) {  // Does min-width override width?
          specWidth = minWidth;  // Use min-width instead!
        }
      }
      else {
        specWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getWidthLength(), containingWidth, hasDefiniteCBSize, false, -1.0f);
        // A region formatting context without a resolvable width takes its max-width, so it does
        // not fall back to its content width.
        if (maxWidth > -1.0f && (specWidth > maxWidth || specWidth < 0.0f && box.isRegionFormattingContext())) {
          specWidth = maxWidth;  // Use maxWidth instead.
        }
      }
    }

    float contentWidth = computeContentWidth(box, containingWidth, minimumWidth);  // contained children

    if (box.isGridFormattingContext()) {  // Grid?
      // A grid container with auto, min-content, max-content or non-definite width sizes to its
      // content even if a width resolved.
      if (specWidth <= 0.0f || isWidthFlexible(box)) {  // Is container shrink-to-fit?
        specWidth = contentWidth;  // Use the content width.
      }
    }
    else if (box.isTable()) {  // Is a table?
      specWidth = contentWidth;
    }
    else if (specWidth <= 0.0f) {   // No width set?
      specWidth = contentWidth;
    }
    specWidth = clamp(specWidth, minWidth, maxWidth);  // Clamp to min-/max-width.

    // The surrounding area (margin, border, padding up to layoutArea) is added after clamping, so
    // min-/max-width limit only the content box.
    return specWidth + box.getSurroundingAreaWidth(layoutArea, box.getSurroundingAreaRefWidth(containingWidth, hasDefiniteCBSize));
  }

  /**
   * Clamps width to min-/max-width if available.
   * 
   * @param width     Content width to clamp.
   * @param minWidth  Min-width.
   * @param maxWidth  Max-width.
   * @return          Clamped min-width.
   */
  private float clamp(float width, float minWidth, float maxWidth) {
    // A negative width is treated as unresolved and returned unchanged. max-width is applied
    // before min-width, so min-width wins when they conflict: width 300, min 200, max 100 gives
    // 200.
    if (width >= 0f) {
      if (maxWidth >= 0f && width > maxWidth) {
        width = maxWidth;
      }
      if (minWidth >= 0f && width < minWidth) {
        width = minWidth;
      }
    }
    return width;
  }

  /**
   * Returns true, if width is shrink-to-fit.
   * 
   * @param box Tested layout box (block-level) or flex/grid item.
   * @return True, if width is shrink-to-fit.
   */
  private boolean isWidthFlexible(BlockBox box) {
    CssValue widthLength = box.getWidthLength();
    // A width that resolves but depends on an indefinite containing block also counts as
    // shrink-to-fit.
    return widthLength.isAuto() || widthLength.isMinContent() || widthLength.isMaxContent() || !box.isWidthDefinite(false);
  }

  /**
   * Returns the content's width considering specified width and min-/max-width.
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float computeContentWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    switch (box.getFormatterType()) {
      case EMPTY:   
        return 0.0f;
      case TEXT:   
      case GENERATED_TEXT:
        return getTextWidth(box, containingWidth, minimumWidth);
      case BLOCK:   
        if(box.isTableWrapper() || box.isFastTableWrapper()) {
          return getTableWrapperWidth(box, containingWidth, minimumWidth);  // Add table caption.
        }
        return getBlockWidth(box, containingWidth, minimumWidth);
      case MULTI_COLUMN:   
        return getMultiColumnWidth(box, containingWidth, minimumWidth);
      case INLINE:  
        return getInlineWidth(box, containingWidth, minimumWidth);
      case INLINE_DELEGATE:   
        return getInlineContentWidth(box, containingWidth, 0.0f, minimumWidth);
      case TABLE:   
        return getTableWidth((TableBox)box, containingWidth, minimumWidth);
      case FAST_TABLE:   
        return getFastTableWidth(box, containingWidth, minimumWidth);
      case REPLACED_ELEMENT:   
        return getReplacedElementWidth(box, containingWidth, minimumWidth);
      case FLEX:   
        return getFlexWidth(box, containingWidth, minimumWidth);
      case GRID:   
        return getGridWidth(box, containingWidth, minimumWidth);
      default: // Fallback
        return getBlockWidth(box, containingWidth, minimumWidth);
    }
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getBlockWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    float max = 0;  // Maximum width of children.
    float sumWidth = 0;  // Summed width of floats.
    boolean isSplittingBox =  box.isWidthPropagatingToSplittedBoxes();  // Inline like blocks.
    float containingBoxWidth = getSpecifiedWidth(box, containingWidth, box.hasCBWithDefiniteSize(false, false));
    // For boxes split into twins, children of all twins are visited in turn, and only each child's
    // first twin is measured, so a child split across fragments counts once.
    BlockBox twin = isSplittingBox ? box.getFirstTwin() : box;
    BlockBox child = twin.getFirstChild();
  
    while (child != null || twin != null) {
      if (child != null) {
        if (child.isAbsolutelyPositioned()) {
          // Skip
        }
        else if (!isSplittingBox || child.isFirstTwin()) {
          float margnBoxWidth = computeBoxWidth(child, containingBoxWidth, minimumWidth, BoxArea.MARGIN_BOX);
          if (minimumWidth) {
            max = Math.max(max, margnBoxWidth);
          }
          else {
            // A block that clears floats starts a new float row: the floats summed so far are
            // compared with max and the sum restarts at 0.
            if (child.isBlockBoxView()) {
              if (((BlockBoxView)child).isClearing()) {
                max = Math.max(max, sumWidth);
                sumWidth = 0;
              }
            }
            // For max-content, consecutive floats sit side by side, so their widths add up instead
            // of taking the maximum. Example: floats of 100 and 150 then a 200 block give max(250,
            // 200) = 250.
            if (child.isFloatedBox()) {
              sumWidth += margnBoxWidth;
            }
            else {
              max = Math.max(max, margnBoxWidth);
            }
          }
        }
        child = child.getNextSibling();
      }
      else {
        // Advance to the next twin that has children; the loop ends when no twin remains.
        while(twin != null && child == null) {
          twin = twin.getNextTwin();
          if(twin != null) {
            child = twin.getFirstChild();
          }
        }
        if(child == null) {
          break;
        }
      }
    }
  	
    // Floats after the last clearing block are only folded into max for max-content; min-content
    // never uses sumWidth.
    if (!minimumWidth) {
      max = Math.max(max, sumWidth);
    }
  
    return max;
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getMultiColumnWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    float width = getBlockWidth(box, containingWidth, minimumWidth);
    if (!box.isMultiColumnCountAuto()) {
      int count = box.getMultiColumnCount();
      // With a fixed column count the single-column width is repeated with gaps between. Example:
      // 3 columns of 100 with gap 10 give 3*100 + 2*10 = 320.
      width = count * width + (count - 1) * box.getColumnGapSize(containingWidth);
    }
    return width;
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getReplacedElementWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    ReplacedElementManager replacedElementManager = toolkit.getReplacedElementToolkit();
    boolean hasIntrinsicWidth = box.getReplacedElement().hasIntrinsicWidth();
    boolean hasIntrinsicHeight = box.getReplacedElement().hasIntrinsicHeight();
    boolean hasDefiniteCBSize = box.hasCBWithDefiniteSize(false, false);
    CssValue widthDimension = box.getWidthLength();
    float minWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getMinWidthLength(), containingWidth, hasDefiniteCBSize, false, -1f);
    float maxWidth = toolkit.getBoxSizeToolkit().computeWidth(box, box.getMaxWidthLength(), containingWidth, hasDefiniteCBSize, false, -1f);
    float width = hasIntrinsicWidth ? replacedElementManager.getIntrinsicWidthPx(box) : 0;
    if (widthDimension.isAuto()) {
      CssValue heightDimension = box.getHeightLength();
      if (heightDimension.isAuto()) {
        // With auto width and height, an intrinsic size with aspect ratio lets the constraint
        // solver pick a width honouring min/max width and height together.
        if (replacedElementManager.hasIntrinsicSize(box)) {  // Is aspect ratio given?
          float containingHeight = 0;
          boolean hasDefiniteCBSizeV = box.hasCBWithDefiniteSize(false, true);
          if (hasDefiniteCBSizeV) {
            // getContainingWidth actually resolves a containing height here; NaN means no definite
            // height, so percentages of height are then not resolved.
            containingHeight = getContainingWidth(box, Float.NaN);
            if (Float.isNaN(containingHeight)) {
              containingHeight = 0;
              hasDefiniteCBSizeV = false;
            }
          }
          float minHeight = toolkit.getBoxSizeToolkit().resolveWidth(box, box.getMinHeightLength(), containingWidth, hasDefiniteCBSize, containingHeight, hasDefiniteCBSizeV, false, true, -1f);
          float maxHeight = toolkit.getBoxSizeToolkit().resolveWidth(box, box.getMaxHeightLength(), containingWidth, hasDefiniteCBSize, containingHeight, hasDefiniteCBSizeV, false, true, -1f);
          SizeConstraints constraints = new SizeConstraints();
          constraints.width = replacedElementManager.getIntrinsicWidthPx(box);
          constraints.height = replacedElementManager.getIntrinsicHeightPx(box);
          // -1 from resolution means no limit, mapped to 0 minimums and the hasMax flags set to
          // false.
          constraints.minWidth = minWidth != -1f ? minWidth : 0f;
          constraints.minHeight = minHeight != -1f ? minHeight : 0f;
          constraints.hasMaxWidth = maxWidth != -1f;
          constraints.maxWidth = maxWidth != -1f ? maxWidth : 0f;
          constraints.hasMaxHeight = maxHeight != -1f;
          constraints.maxHeight = maxHeight != -1f ? maxHeight : 0f;
          constraints.hasRatio = true;
          constraints.ratio = replacedElementManager.getAspectRatio(box);
          toolkit.getBoxSizeToolkit().applyAspectRatioConstraints(constraints);
          width = constraints.width;
        }
      }
      else if (heightDimension.isLength() || heightDimension.isPercentage()) {   // Derive the width from the height.
        float containingHeight = 0;
        boolean hasDefiniteCBSizeV = box.hasCBWithDefiniteSize(false, true);
        if (hasDefiniteCBSizeV) {
          containingHeight = getContainingWidth(box, Float.NaN);
          if (Float.isNaN(containingHeight)) {
            containingHeight = 0;
            hasDefiniteCBSizeV = false;
          }
        }
        float height = toolkit.getBoxSizeToolkit().resolveWidth(box, heightDimension, containingWidth, hasDefiniteCBSize, containingHeight, hasDefiniteCBSizeV, false, true, Float.NaN);
        // An unresolved height falls back to the intrinsic height, or 0 when none exists.
        if (!Float.isFinite(height)) {
          height = hasIntrinsicHeight ? replacedElementManager.getIntrinsicHeightPx(box) : 0; 
        }
        height = clamp(height, toolkit.getBoxSizeToolkit().resolveWidth(box, box.getMinHeightLength(), containingWidth, hasDefiniteCBSize, containingHeight, hasDefiniteCBSizeV, false, true, -1f), toolkit.getBoxSizeToolkit().resolveWidth(box, box.getMaxHeightLength(), containingWidth, hasDefiniteCBSize, containingHeight, hasDefiniteCBSizeV, false, true, -1f));
        width = toolkit.getReplacedElementToolkit().widthFromHeight(box.getReplacedElement(), height);
      }
    }
    else if (widthDimension.isLength() || widthDimension.isPercentage()) {
      float intrinsicWidth = toolkit.getBoxSizeToolkit().computeWidth(box, widthDimension, containingWidth, hasDefiniteCBSize, false, Float.NaN);
      if (!Float.isNaN(intrinsicWidth)) {
        width = intrinsicWidth;
      }
    }

    // For min-content, a percentage width or max-width against an indefinite containing block
    // contributes 0, since it may shrink to nothing.
    if (minimumWidth) {
      if ((widthDimension.isPercentage() || box.getMaxWidthLength().isPercentage()) && !hasDefiniteCBSize) {
        return 0;
      }
    }
    else if ((widthDimension.isPercentage() || box.getMinWidthLength().isPercentage()) && hasIntrinsicWidth && !hasDefiniteCBSize) {
      return toolkit.getReplacedElementToolkit().getIntrinsicWidthPx(box);
    }
    return clamp(width, minWidth, maxWidth);
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getInlineWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    float indent = 0f;
    // Add list bullet width.
    ListItemMarker marker = box.getLocalListItem();
    if (marker != null && !marker.isOutside()) {
      // The marker is laid out first when needed, because its width is read immediately after.
      if (box.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)) {
        marker.measure();
      }
      indent = marker.getMarkerBoxWidth();
    }
    return getInlineContentWidth(box, containingWidth, indent, minimumWidth);
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param startPos          Start position for floats like list marker.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getInlineContentWidth(BlockBox box, float containingWidth, float startPos, boolean minimumWidth) {
    BlockBox child;
    BlockBox twin;
    // Both the running line width and the widest line start at the marker indent, and each forced
    // line break resets the running width to it.
    float width = startPos;
    float max = startPos;
    float containingBoxWidth = getSpecifiedWidth(box, containingWidth, box.hasCBWithDefiniteSize(false, false));
    twin = box.getFirstTwin();
    child = twin.getFirstChild();
  
    while(child != null || twin != null) {
      if(child != null) {
        boolean endsLine = false;
        if (child.isAbsolutelyPositioned()) {
          // Skip
        }
        else if (child.isFirstTwin()) {
          float childWidth = computeBoxWidth(child, containingBoxWidth, minimumWidth, BoxArea.MARGIN_BOX);
          if (minimumWidth) {
            // For min-content inline children contribute their widest item, not a sum, since a
            // line may break between them.
            width = Math.max(width, childWidth);
          }
          else if (child.isFloatedBox()) {
            width += childWidth;
            endsLine = ((FloatBox)child).isClearing();
          }
          else {
            // Zero-width children are tested for a generated <br>, which ends the current line
            // without adding width.
            if (childWidth != 0) {
              width += childWidth;
            }
            else if (child.isInlineDelegateFormattingContext() && child.getChildCount() == 1 && child.getFirstChild().isInline() && child.getFirstChild().isGeneratedTextFormattingContext()
              && child.getFirstChild().isDOMGeneratedContent() && "\n".equals(child.getFirstChild().getTextData().getRawText())) {  // Generated line break (<br>).
              endsLine = true;
            }
          }
          if (endsLine) {  // Line finished (<br> or float with clear).
            max = Math.max(max, width);
            width = startPos;
          }
        }
        child = child.getNextSibling();
      }
      else {
        while(twin != null && child == null) {
          twin = twin.getNextTwin();
          if (twin != null) {
            child = twin.getFirstChild();
          }
        }
        if (child == null) {
          break;
        }
      }
    }
  
  	// The last, unterminated line is compared with the widest finished line only for max-content.
  	if (!minimumWidth) {
      width = Math.max(width, max);
    }
  
    return width;
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param box               Box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed content's width.
   */
  private float getTextWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    // The names are swapped relative to the results: with minimumWidth the widest unbreakable
    // segment is returned via getTextMaxWidth, otherwise the widest line via getTextMinWidth; the
    // cached field each one fills matches the result, not the method name.
    return minimumWidth ? getTextMaxWidth((InlineBox)box, containingWidth) : getTextMinWidth((InlineBox)box);
  }

  /**
   * Returns the width of the text's widest unbreakable segment (min-content width), measured once and cached in the text data.
   *
   * @param inlineBox                   Box to compute min- and max-content margin box width.
   * @param containedWidth              Width of containing block.
   * @return float                      Computed width of the widest segment.
   */
  private float getTextMaxWidth(InlineBox inlineBox, float containedWidth) {
    TextStyle textStyle = inlineBox.getTextData();
    FontResolver fontResolver = inlineBox.getFontData();
    TextBreaker textFormatter = (TextBreaker)inlineBox.getFormatter();
  	// A negative cached value means not yet measured; the 0 written first keeps the cache
  	// non-negative while layoutText runs, so any nested request during measurement sees a value
  	// instead of re-entering the measurement.
  	if (textStyle.getPrimarySize() < 0) {   // Measure once
  		textStyle.setPrimarySize(0f);
      TextHelper.layoutText(inlineBox);
  		float width = 0;
      float requiredWidth;
  		switch (inlineBox.getWhiteSpaceMode()) {
        case 401: {
          // Widest line
          StringTokenizer tokenizer = new StringTokenizer(textStyle.getLayoutText(), "\n\r\f", false);
          boolean isEnvRTL = textFormatter.usesHybridLayout();
          while (tokenizer.hasMoreElements()) {
          	requiredWidth = textFormatter.measureText(tokenizer.nextToken(), isEnvRTL);
          	if (requiredWidth > width) {
          		width = requiredWidth;
          	}
          }
          break;
        }
        case 402: {
          // Whole string
          width = textFormatter.measureText(textStyle.getLayoutText(), textFormatter.usesHybridLayout());
          break;
        }
        default: {
          // Widest segment between break opportunities
          boolean anywhere = inlineBox.getTextData().getWordBreak() == TextStyle.WordBreak.ANYWHERE;
          BreakIterator wi = anywhere ? toolkit.getCharacterBreakIterator() : inlineBox.createLineBreakIterator();
          String trunc = textStyle.getLayoutText();
          wi.setText(trunc);
          int start = wi.first();
          int end = wi.next();
  
          HyphenationManager hyphenator = toolkit.getHyphenator();
          // BreakIterator.next() returns -1 (DONE) after the last boundary, so every segment
          // between consecutive break opportunities is measured exactly once.
          while (end != -1) {
            // Trimming drops the trailing space that a line break opportunity leaves on a segment,
            // so spaces never widen the min-content result.
            String actWord = trunc.substring(start, end).trim();
            float ww = -1f;
            // With word-break anywhere every character is a break opportunity, so hyphenation
            // cannot shorten a segment further and is skipped.
            if (!anywhere && hyphenator.canHyphenate(inlineBox, actWord)) {
              ww = hyphenator.measureLongestSegment(actWord, inlineBox);
            }
            // -1 marks that no hyphenated measurement was made; the whole segment width is then
            // used.
            if (ww == -1) {
              ww = fontResolver.getStringWidth(actWord);
            }
            if (ww > width) {
              width = ww;
            }
            start = end;
            end = wi.next();
          }
          break;
        }
  		}
  	  // The result is cached in the text data, so later calls with another containing width return
  	  // the first measurement until the cache is reset to a negative value elsewhere.
  	  textStyle.setPrimarySize(width);
  	}
  	return (float) textStyle.getPrimarySize();
  }

  /**
   * Returns the width of the text's widest line (max-content width), cached in the text data.
   *
   * @param inlineBox                   Box to compute min- and max-content margin box width.
   * @return float                      Computed width of the widest line.
   */
  private float getTextMinWidth(InlineBox inlineBox) {
    TextStyle textStyle = inlineBox.getTextData();
    TextBreaker textFormatter = (TextBreaker)inlineBox.getFormatter();
    // The cached max-content width is returned as is when non-negative; otherwise the text is
    // measured and the cache refreshed below.
    float width = (float) textStyle.getSecondarySize();
    if (textStyle.getSecondarySize() < 0) {
      TextHelper.layoutText(inlineBox);
      boolean isEnvRTL = textFormatter.usesHybridLayout();
      BlockBox formattingContext = inlineBox.getInlineFormattingContext();
      InlineFormattingData ifc = formattingContext.getInlineFormattingData();
      float indent = 0f;
      // Text indent applies only when this box is the first descendant of the first twin of its
      // inline formatting context, so continuation fragments and later inline boxes are not
      // indented.
      if(ifc.getTextIndent() != null && formattingContext.getFirstDescendant() == inlineBox && !formattingContext.hasPreviousTwin()) {
        indent = ifc.getTextIndentPx();  // Indent only the first inline box.
      }
      if (inlineBox.isPreserveSpace()) {
        // Widest line of the string
        StringTokenizer tokenizer = new StringTokenizer(textStyle.getLayoutText(), "\n\r\f", false);
        width = 0;
        float requiredWidth;
        boolean first = true;
        while (tokenizer.hasMoreTokens()) {
          String token = tokenizer.nextToken();
          token = TextHelper.trimLine(token, this.toolkit.isVisualiseSoftHyphen(), false);
          requiredWidth = textFormatter.measureText(token, isEnvRTL);
          // Only the first preserved line gets the indent, since text-indent affects the first
          // line alone. Example: lines of 80 and 90 with indent 20 give max(100, 90) = 100.
          if (first) {
            requiredWidth += indent;
          }
          first = false;
          width = Math.max(width, requiredWidth);
        }
      }
      else {
        // Whole string
        width = textFormatter.measureText(textStyle.getHyphenatedText(), isEnvRTL) + indent;
      }
    }
    textStyle.setSecondarySize(width);
    return width;
  }

  /**
   * Returns the width of a table wrapper: the maximum of the first and last twin's caption widths and the captioned content's width.
   *
   * @param box               Table wrapper box.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed width.
   */
  private float getTableWrapperWidth(BlockBox box, float containingWidth, boolean minimumWidth) {
    BlockBox firstTwin = box.getFirstTwin();
    BlockBox lastTwin = box.getLastTwin();
    BlockBox captionedContent = firstTwin.getCaptionedContent();
    // Without captioned content on the first twin, the second twin is tried, as captions may
    // occupy the first fragment alone.
    if (captionedContent == null) {
      BlockBox nextTwin = firstTwin.getNextTwin();
      if (nextTwin != null) {
        captionedContent = nextTwin.getCaptionedContent();
      }
    }
    // Captions are measured against the containing width minus this box's own margins, borders and
    // padding, never below 0.
    float availableWidth = Math.max(containingWidth - box.getSurroundingAreaWidth(box.getSurroundingAreaRefWidth(containingWidth, box.hasCBWithDefiniteSize(false, false))), 0.0f);
    float firstCaptionsWidth = getTableCaptionsWidth(firstTwin, availableWidth);
    float lastCaptionsWidth = getTableCaptionsWidth(lastTwin, availableWidth);
    float contentWidth = 0.0f;
    if (captionedContent != null) {
      contentWidth = computeBoxWidth(captionedContent, containingWidth, minimumWidth, BoxArea.MARGIN_BOX);
    }
    return Math.max(contentWidth, Math.max(firstCaptionsWidth, lastCaptionsWidth));
  }

  /**
   * Returns the maximum table caption width.
   *
   * @param   box           Table to compute caption width.
   * @param   containingWidth       Width of containing block.
   * @return  float         Width of caption.
   */
  public float getTableCaptionsWidth(BlockBox box, float containingWidth) {
    BlockBox child = box.getFirstChild();
    float size = 0;
    float captionWidth;
    while (child != null) {
      if (child.isTableCaption()) {
        // A caption uses its min-content width unless its width is max-content.
        captionWidth = computeBoxWidth(child, containingWidth, !child.getWidthLength().isMaxContent(), BoxArea.MARGIN_BOX);
        size = Math.max(captionWidth, size);
      }
      child = child.getNextSibling();
    }
    return size;
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param table             Table box to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed box's width.
   */
  private float getTableWidth(TableBox table, float containingWidth, boolean minimumWidth) {
  	TableLayouter tableLayouter = table.getSharedTableData();
    // The table layouter computes both widths in one pass for the given containing width.
    tableLayouter.computeWidths(containingWidth);
    return minimumWidth ? tableLayouter.getComputedWidth() : tableLayouter.getMaxComputedWidth();
  }

  private float getFastTableWidth(BlockBox tableBox, float containingWidth, boolean minimumWidth) {
    // This table type reports 0 as min-content and fills the containing width for max-content.
    return minimumWidth ? 0f : containingWidth;
  }

  /**
   * Returns the flex item's width (min- and max-content margin box width.)
   *
   * @param flexContainingBox Containing flex container box. Must be flex box formatter be set!
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Char to indicate allocation of required minimum or maximum space.
   * @return float            Computed flex's items width.
   */
  private float getFlexWidth(BlockBox flexContainingBox, float containingWidth, boolean minimumWidth) {
    FlexFlags flexFlags = flexContainingBox.getFlexData();
    float containingBoxWidth = getSpecifiedWidth(flexContainingBox, containingWidth, flexContainingBox.hasCBWithDefiniteSize(false, false));
    float maxWidth = 0;
    if (!flexFlags.isRow()) {  // is column
      for (FlexItem item = FlexFormatter.getFirstFlexItem(flexContainingBox); item != null; item = item.getNextFlexSibling()) {
        maxWidth = Math.max(maxWidth, getFlexItemWidth(item, containingBoxWidth, minimumWidth));
      }
    }
    else { // is row
      FlexItem item = FlexFormatter.getFirstFlexItem(flexContainingBox);
      float gap = flexContainingBox.getColumnGapSize(0f);
      float maxDelta = 0f;
      float retainedWidth = 0f;
      int count = 0;
      // With wrapping, min-content is just the widest item, since each item can sit on its own
      // line.
      boolean optimiseMinimumSize = minimumWidth && flexFlags.isWrap();
      boolean expand[] = new boolean[flexContainingBox.getChildCount()];
      float contentWidths[] = new float[flexContainingBox.getChildCount()];
      while (item != null) {
        float width = getFlexItemWidth(item, containingBoxWidth, minimumWidth);
        float delta;
        if (optimiseMinimumSize) {
          retainedWidth = Math.max(retainedWidth, width);
        }
        else {
          float contentWidth = ((FlexFormatter)flexContainingBox.getFormatter()).computeFlexBaseSize(item, containingBoxWidth, 0.0f, true, minimumWidth ? FlexFormatter.SizingMode.MIN_CONTENT : FlexFormatter.SizingMode.MAX_CONTENT);
          contentWidths[count] = contentWidth;
          // width becomes the difference between the item's width and its content plus surrounding
          // area; positive means it grows, negative means it shrinks.
          width -= contentWidth + item.getSurroundingAreaWidth();
          if (width >= 0) {
            delta = Math.max(item.getFlexGrow(), 1.0f);
            expand[count] = true;
          }
          else {
            // Shrink is weighted by flex-shrink times content width, and both weights are at least
            // 1 to avoid division by zero.
            delta = Math.max(item.getFlexShrink() * contentWidth, 1.0f);
            expand[count] = false;
          }
          // The largest per-weight delta by magnitude is then applied to all items, so every item
          // reaches its own size. Example: items needing +20 and +60 with grow 1 and 2 give deltas
          // 20 and 30; 30 is kept.
          delta = width / delta;
          if (Math.abs(maxDelta) < Math.abs(delta)) {
            maxDelta = delta;
          }
        }
        item = item.getNextFlexSibling();
        count++;
      }
      if (optimiseMinimumSize) {
        return retainedWidth;
      }
      item = FlexFormatter.getFirstFlexItem(flexContainingBox);
      count = 0;
      while (item != null) {
        // Column gaps lie only between items: n items add n-1 gaps.
        if (count > 0) {
          maxWidth += gap;
        }
        float width;
        if (expand[count]) {
          width = contentWidths[count] + Math.max(item.getFlexGrow(), 1.0f) * maxDelta;
        }
        else {
          width = contentWidths[count] + Math.max(item.getFlexShrink() * contentWidths[count], 1.0f) * maxDelta;
        }
        if (item.hasMaxWidth()) {
          width = Math.min(width, item.getMaxWidth());
        }
        // min-width is applied after max-width, so it wins on conflict.
        width = Math.max(item.getMinWidth(), width);
        maxWidth += width + item.getSurroundingAreaWidth();
        item = item.getNextFlexSibling();
        count++;
      }
    }
    return maxWidth;
  }

  /**
   * Returns the box's width (min- and max-content margin box width.)
   *
   * @param flexItem          Flex item to compute min- and max-content margin box width.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Charakter to compute box's min-/max-content width.
   * @return float            Computed flex item's width.
   */
  private float getFlexItemWidth(FlexItem flexItem, float containingWidth, boolean minimumWidth) {
    float flexItemWidth;
    // Column flex containers as items are measured at content box, then raised to a set width and
    // clamped before the margin box is added.
    if (flexItem.isColumnContainer()) {
      flexItemWidth = computeBoxWidth(flexItem, containingWidth, minimumWidth, BoxArea.CONTENT_BOX);
      if (!flexItem.getWidthLength().isAuto()) {  // Width not auto?
        flexItemWidth = Math.max(flexItemWidth, flexItem.getWidth());
      }
      if (flexItem.hasMaxWidth()) {
        flexItemWidth = Math.min(flexItemWidth, flexItem.getMaxWidth());
      }
      flexItemWidth = Math.max(flexItemWidth, flexItem.getMinWidth());
      float containedWidth = flexItem.getSurroundingAreaRefWidth(containingWidth, flexItem.hasCBWithDefiniteSize(false, false));
      flexItemWidth += flexItem.getSurroundingAreaWidth(BoxArea.MARGIN_BOX, containedWidth);
    }
    else {
      flexItemWidth = computeBoxWidth(flexItem, containingWidth, minimumWidth, BoxArea.MARGIN_BOX);
    }
    return flexItemWidth;
  }

  /**
   * Returns the grid area's width (min- and max-content margin box width.)
   *
   * @param gridContainingBox Grid container box. Its formatter must be a grid formatter.
   * @param containingWidth   Width of containing block.
   * @param minimumWidth      Char to indicate allocation of required minimum or maximum space.
   * @return float            Computed grid's allocated space.
   */
  private float getGridWidth(BlockBox gridContainingBox, float containingWidth, boolean minimumWidth) {
    GridFormatter formatter = (GridFormatter)gridContainingBox.getFormatter();
    // This value is passed to the grid formatter as the column gap; getContainingWidth returns 0
    // here for grid items and otherwise the containing block's resolved height or 0.
    float columnGap = getContainingWidth(gridContainingBox, 0);
    return minimumWidth ? formatter.getMinContentSize(containingWidth, columnGap) : formatter.getMaxContentSize(containingWidth, columnGap);
  }

  /**
   * Computes the specified width, max-widht = width, if specified, else containing width minus margins, borders, padding. 
   * 
   * @param box           Box to compute width.
   * @param containingWidth Width of containing block.
   * @return Computed specified or containing width.
   */
  private float getSpecifiedWidth(BlockBox box, float containingWidth, boolean hasDefiniteCBSize) {
    if (box.isFlexItem()) {
      // Flex items resolve their width with 0 as fallback, so an auto width gives 0 rather than
      // the available width.
      return toolkit.getBoxSizeToolkit().computeWidth(box, box.getWidthLength(), containingWidth, hasDefiniteCBSize, false, 0);
    }
    if (box.isGridItem()) {   // Is grid item.
      CssValue width = box.getWidthLength();
      if (width.isLength()) {  // Is width defined.
        return toolkit.getBoxSizeToolkit().computeWidth(box, width, containingWidth, hasDefiniteCBSize, false, 0);
      }
    }
    else if (box.isBlockLevel()) {
      // NaN as fallback signals an unresolved width, which then falls through to the available
      // width.
      float width = toolkit.getBoxSizeToolkit().computeWidth(box, box.getWidthLength(), containingWidth, hasDefiniteCBSize, false, Float.NaN);  // Must be a specified size.
      if (!Float.isNaN(width)) {
        return width;
      }
    }
    // The available width is the containing width minus this box's surrounding area, never
    // negative.
    return Math.max(containingWidth - box.getSurroundingAreaWidth(box.getSurroundingAreaRefWidth(containingWidth, hasDefiniteCBSize)), 0);
  }

  /**
   * Returns the resolved containing height for percentage values of the given box.
   *
   * @param box			      Content to compute containing height.
   * @param containingHeight 	Available height for this box.
   * @return Resolved containing height, else the given containing height.
   */
  private float getContainingWidth(BlockBox box, float containingHeight) {
    // Grid items do not look up their containing block; the given value is returned as is.
    if(box.isGridItem()) {
      return containingHeight;
    }
    BlockBox containingBox = box.getContainingBlockBox();
    return containingBox != null ? getResolvedHeight(containingBox, containingHeight) : containingHeight;
  }

  /**
   * Returns the resolved height for percentage values of the given box.
   *
   * @param containingBox		  The box to compute the resolved height.
   * @param containingHight 	Available height for this box.
   * @return Resolved height, else the given containing height.
   */
  private float getResolvedHeight(BlockBox containingBox, float containingHight) {
    if (containingBox.isBlockLevel() || containingBox.isFlexItem() || containingBox.isInlineBlock() || containingBox.isInlineFlex()) {
      CssValue height = containingBox.getHeightLength();
      if (height.isLength()) {
        return toolkit.getBoxSizeToolkit().resolveWidth(containingBox, height, 0, false, 0, false, false, true, containingHight);
      }
      // A percentage height resolves only when the containing block's own height chain is
      // definite, recursing upward until a length or an indefinite block is found.
      if (height.isPercentage()) {
        float borderBoxRefHeight = getContainingWidth(containingBox, Float.NaN);
        if (!Float.isNaN(borderBoxRefHeight)) {
          return toolkit.getBoxSizeToolkit().resolveWidth(containingBox, height, 0f, false, borderBoxRefHeight, true, false, true, containingHight);
        }
      }
    }
    else if (containingBox.isGridItem()) {
      CssValue height = containingBox.getHeightLength();
      if (height.isLength()) {
        return toolkit.getBoxSizeToolkit().resolveWidth(containingBox, height, 0, false, 0, false, false, true, containingHight);
      }
    }
    return containingHight;
  }

}
