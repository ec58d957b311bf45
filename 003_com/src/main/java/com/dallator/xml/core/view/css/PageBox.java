/*
 * Represents one page of the paginated view. It resolves the page's CSS style and name, derives
 * nested sheet, trim, margin, bleed, crop and art rectangles from the size-related properties,
 * builds printer marks and color bars against those rectangles, and paints outlines and marks.
 * updateBoxStyle drives the sequence: page name, margin-box detachment, counter scope, inherited
 * styling, marks, then sizes, ending in positionAllBoxes; buildMarks and the painters read the
 * resulting bounds, so they depend on a completed size pass. Page naming searches the last content
 * child's subtree for the first non-auto name. The nested PageState caches that name together with
 * lazily computed page-group lengths.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.exposer.PageDataExposer;
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.BoxPainter;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.ColorBarPainter;
import com.dallator.xml.core.util.ColorPalette;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.util.LineBorderPainter;
import com.dallator.xml.core.util.ShapeMarker;
import com.dallator.xml.core.view.css.block.MarginUtil;
import com.dallator.xml.core.view.css.block.ViewRootFormatter;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupMember;
import com.dallator.xml.core.view.css.scope.ScopeBoxListener;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.core.view.css.scope.counter.CounterDeclarations;
import com.dallator.xml.core.view.css.table2.RowGroupBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A <code>PageBox</code> is the container for a <em>page</em>.
 * Besides its content it holds the page margin boxes and the sheet, trim, margin, bleed, crop and art areas of the page.
 */

public class PageBox extends PageContainerBox
{
  /**
   * Name used whenever no explicit page name applies; it is compared with equals everywhere, so
   * any other string counts as a named page.
   */
  public static final String AUTO_PAGE_NAME = "auto";

  /**
   * Minimum distance, in bounds units, that crop and bleed marks keep from the edge they mark;
   * buildCropMarks and buildBleedMarks enforce it before capping against the sheet.
   */
  private static final float MARK_LENGTH = 6f;
  private static final int DEFAULT_COPIES = 1;
  private static final int MAX_COLOR_CHANNEL = 255;

  /**
   * Fully opaque outline colors used only by paintPageBox: black sheet, blue bleed, orange margin
   * box, green trim, red art and cyan dashed visible area.
   */
  private static final Color BLACK_OUTLINE = new Color(0, 0, 0, MAX_COLOR_CHANNEL);
  private static final Color BLUE_OUTLINE = new Color(0, 0, MAX_COLOR_CHANNEL, MAX_COLOR_CHANNEL);
  private static final Color CYAN_OUTLINE = new Color(0, MAX_COLOR_CHANNEL, MAX_COLOR_CHANNEL, MAX_COLOR_CHANNEL);
  private static final Color GREEN_OUTLINE = new Color(0, MAX_COLOR_CHANNEL, 0, MAX_COLOR_CHANNEL);
  private static final Color ORANGE_OUTLINE = new Color(MAX_COLOR_CHANNEL, 128, 0, MAX_COLOR_CHANNEL);
  private static final Color RED_OUTLINE = new Color(MAX_COLOR_CHANNEL, 0, 0, MAX_COLOR_CHANNEL);

  /**
   * Holds the resolved page name, the last-page flag and cached page-group data; resolveStyle
   * passes it to computePageStyle, so style matching sees whatever name was set last.
   */
  private PageState pageState = new PageState(this);

  /**
   * Cache for getHorizontalBorderWidth; a negative value means it has not been computed yet.
   */
  private float cachedBorderWidth = -1;

  /**
   * The number of descendant boxes of this page, plus one for the page itself
   */
  private int descendantCount;

  /**
   * Sheet, crop, trim and art boxes have no base and are moved to the page's margin-box origin;
   * the margin box is based on the trim box and the bleed box on the margin box, a chain
   * positionAllBoxes and resetBoxes follow in order.
   */
  private CssBox sheetBox = new CssBox();
  private CssBox cropBox = new CssBox();
  private CssBox trimBox = new CssBox();
  private CssBox marginBox = new CssBox(trimBox);
  private CssBox bleedBox = new CssBox(marginBox);
  private CssBox artBox = new CssBox();
  /**
   * Stroke and color shared by every crop, bleed and cross mark; both are cleared when the color
   * converter disables marks.
   */
  private BasicStroke marksStroke;
  private Color marksColor;
  /**
   * Four corner painters each, with index 0 top-left, 1 top-right, 2 bottom-right and 3
   * bottom-left as assigned in buildCropMarks and buildBleedMarks; null when the marks property
   * does not request that kind.
   */
  private LineBorderPainter[] cropMarks;
  private LineBorderPainter[] bleedMarks;
  /**
   * Created when marks include cross and kept across restyles; only its length is refreshed by
   * applyMarkValue.
   */
  private ShapeMarker crossMarks;
  /**
   * Cross mark anchor coordinates computed from the bleed rectangle in updateCrossMarks and read
   * only by paintCrossMarks.
   */
  private float crossLeftX;
  private float crossRightX;
  private float crossCenterX;
  private float crossTopY;
  private float crossBottomY;
  private float crossCenterY;
  // The eight color bars
  private ColorBarPainter[] colorBars;
  // indicates that the page name of this page is suppressed, i.e. always "auto"
  private boolean nameSuppressed;
  private BlockBox breakSource;

  /**
   * Only the view root is supplied; the two other constructor arguments are null.
   */
  public PageBox( final ViewRoot viewRoot )
  {
    super(null, viewRoot, null);
  }

  // PAGE MARGIN BOXES

  public final MarginBox findPageMarginBox( final short placement )
  {
    // Scans only direct children in order and returns the first margin box whose code equals
    // placement, or null; placement 578 is the one getHorizontalBorderWidth and
    // hasMarginBoxContent ask for.
    for (BlockBox currentBox = getFirstChild(); currentBox != null; currentBox = currentBox.getNextSibling())
    {
      if (currentBox.isPageMarginBox())
      {
        final MarginBox pageMarginBox = (MarginBox)currentBox;
        if (pageMarginBox.getMarginCode() == placement)
        {
          return pageMarginBox;
        }
      }
    }
    return null;
  }

  /**
   * Records the type of this format data.
   */

  @Override
  public BoxType getBoxViewType()
  {
    return BlockBox.BoxType.PAGE;
  }

  // PAGE BASICS

  /**
   * Any page is necessarily <em>absolute</em>.
   * This in fact implies <code>!isAnonymous()</code>.
   */

  @Override
  public boolean isAnonymous()
  {
    return false;
  }

  /**
   * Provides the 1-based page counter.
   */

  public int getPageNumber()
  {
    // getIndex counts from zero among the page's siblings, so index 0 is page 1, and renumbering
    // follows any reordering of pages.
    return getIndex() + 1;
  }

  public boolean isRightPage()
  {
    // The styled document decides sidedness from the page number alone, so the same page flips
    // sides if its index changes.
    return getViewRoot().getCSSStyledDocument().isRightPageNumber(getPageNumber());
  }

  public boolean isLeftPage()
  {
    return !isRightPage();
  }

  /**
   * Side value 164 is tested against right pages and 166 against left pages; every other value
   * returns false.
   */
  public boolean matchesPageSide( final short sideValue )
  {
    switch (sideValue)
    {
      case 164:
        return isRightPage();
      case 166:
        return isLeftPage();
      default:
        return false;
    }
  }

  /**
   * By default any page is considered to be visible.
   */

  public boolean isVisiblePage()
  {
    return true;
  }

  /**
   * Returns the name of this page.
   * The default page name is "auto".
   */

  public final String getPageName2()
  {
    return pageState.getPageName();
  }

  public final Set<String> getPageGroupNames()
  {
    // The group map is computed on demand and may stay null, for example on a page with a
    // suppressed name, in which case this method returns null rather than an empty set.
    if (pageState.getPageGroupData() != null)
    {
      return pageState.getPageGroupData().keySet();
    }
    return null;
  }

  /**
   * Detaches all PAGE MARGIN BOXES from this PAGE.
   */

  private final void detachMarginBoxes()
  {
    // The next sibling is read before detaching so the walk continues after detach unlinks the
    // current box.
    BlockBox currentBox = getFirstChild();
    while (currentBox != null)
    {
      final BlockBox nextSibling = currentBox.getNextSibling();
      if (currentBox.isPageMarginBox())
      {
        currentBox.detach();
      }
      currentBox = nextSibling;
    }
    // Unregistering from the view factory follows the detach loop; updateBoxStyle calls this
    // before restyling so the new style is computed without old margin boxes.
    getViewRoot().getViewFactory().unregisterPage(this);
  }

  // MATCHING

  @Override
  protected ComputedCSSStyleDeclaration resolveStyle()
  {
    // Matching uses the page number, the page state with its current name, and whether the page
    // has any content child, so an empty page can match different rules than a filled one.
    return getViewRoot().getCSSStyledDocument().computePageStyle(getPageNumber(), pageState, getLastContentChild() == null, false);
  }

  public boolean isRoLastPage2()
  {
    return pageState.isRoLastPageFlag;
  }

  /**
   * Sets the roLastPage flag to the given value.
   */

  public void setRoLastPage( final boolean value )
  {
    pageState.isRoLastPageFlag = value;
  }

  /**
   * Indicates whether the name of this page is suppressed.
   */

  public boolean isNameSuppressed()
  {
    return nameSuppressed;
  }

  /**
   * The box whose break produced this page, when one was recorded; no step records one yet, so
   * this stays null.
   */
  public BlockBox getBreakSource()
  {
    return breakSource;
  }

  /**
   * The page's specified size as CSS text; "auto" when no size is given.
   */
  public String getSizeValue()
  {
    final CSSValueImpl sizeValue = getCSSValue(CssProperty.SIZE);
    // getCssText gives the specified text, for example a list of two lengths; an absent property
    // yields the literal auto.
    return sizeValue != null ? sizeValue.getCssText() : "auto";
  }

  /**
   * Computes the page's boxes and sizes again from its size properties.
   */
  public void resetSize()
  {
    // Runs only the size pass, without restyling or rebuilding marks, using the view root's
    // current page size multiplier.
    applySizeProperties(getViewRoot().getPageSizeMultiplier());
  }

  /**
   * Suppresses the name of this page.
   */

  public void suppressName()
  {
    nameSuppressed = true;
  }

  /**
   * Determines whether the given BlockBox lies on a page whose name is suppressed.
   * This is only checked if initial layout pages are enabled.
   */

  public static boolean isInNamedPage( final BlockBox box )
  {
    // False whenever initial layout pages are disabled or the box is null; otherwise true only
    // when the box lies on a page whose name is suppressed.
    if (ViewRootFormatter.initialLayoutPageEnabled && box != null)
    {
      final PageBox pageBox = box.getPageBox();
      return pageBox != null && pageBox.isNameSuppressed();
    }
    return false;
  }

  /**
   * Decides whether the given box requires a page name different from the name of the given page.
   *
   * @param currentPage    the page from which the search should start
   * @param nextContentBox the box of which the name should be matched
   * @return a boolean indicating a name change
   */
  public static boolean isPageNameChange( final PageBox currentPage, final BlockBox nextContentBox )
  {
    // Starts with the next box's own name, which the loop below may replace with a nested child's
    // name.
    String followingName = nextContentBox.getPageName();
    // Only a block formatting context named auto that follows a named page is searched, because a
    // nested child may carry the real name.
    if (nextContentBox.isBlockFormattingContext() && AUTO_PAGE_NAME.equals(followingName) && !currentPage.getPageName2().equals(AUTO_PAGE_NAME))
    {
      // Descends through first children that continue a preceding break, as judged by
      // PageBreakResolver, for as long as they give page names.
      BlockBox firstChild = nextContentBox
              .getFirstChildWithCondition(blockBox -> com.dallator.xml.core.view.css.pagination.PageBreakResolver.hasPrecedingBreakContinuation(blockBox, true));
      while (firstChild != null && firstChild.isPageNameGiving())
      {
        followingName = firstChild.getPageName();
        // A child that is itself a formatting context or still auto is descended into; the first
        // other child's name is final.
        if (firstChild.isBlockFormattingContext() || AUTO_PAGE_NAME.equals(followingName))
        {
          firstChild = firstChild
                  .getFirstChildWithCondition(blockBox -> com.dallator.xml.core.view.css.pagination.PageBreakResolver.hasPrecedingBreakContinuation(blockBox, true));
        }
        else
        {
          break;
        }
      }
    }
    // A null name means no name applies, which never counts as a change.
    if (followingName == null)
    {
      return false;
    }
    // Example: a current page named chapter followed by an auto box with no named descendant gives
    // true; two auto names give false.
    return !currentPage.getPageName2().equals(followingName);
  }

  // BOXES

  private Dimension getPageSize()
  {
    // Fallback dimensions from the styled document, used when no size property applies and as the
    // height in getPageAreaHeight.
    return getViewRoot().getCSSStyledDocument().getDefaultPageSize();
  }

  /**
   * @return the bound of the underlying sheet to which this page will be applied
   */
  public BoxRect getSheetBounds()
  {
    return sheetBox.getBounds();
  }

  /**
   * Provides the visible area of this page.
   * This is the area described by the <em>crop-box</em> property.
   */
  public BoxRect getVisibleBounds()
  {
    // The crop box's numerical value selects the visible rectangle: 0 uses its own bounds, 561 the
    // trim, 562 the bleed, 564 and 566 give null, and 565 gives the art bounds unless the art
    // value is 564, in which case control falls through to the sheet bounds like every other
    // value.
    switch (cropBox.getNumericalValue())
    {
      case 0:
        return cropBox.getBounds();
      case 561:
        return getTrimBounds();
      case 562:
        return getBleedBounds();
      case 564:
      case 566:
        return null;
      case 565:
        if (artBox.getNumericalValue() != 564)
        {
          return getArtBounds();
        }
      default:
        return getSheetBounds();
    }
  }

  /**
   * Provides the visible area of this page as a clip area.
   * This is the area described by the <em>crop-box</em> property.
   */
  public Rectangle2D.Float getClipBounds()
  {
    // Same selection as getVisibleBounds, except that value 565 delegates to getArtClipBounds; the
    // two switches must stay consistent with each other.
    switch (cropBox.getNumericalValue())
    {
      case 0:
        return cropBox.getBounds();
      case 561:
        return getTrimBounds();
      case 562:
        return getBleedBounds();
      case 564:
      case 566:
        return null;
      case 565:
        if (artBox.getNumericalValue() != 564)
        {
          return getArtClipBounds();
        }
      default:
        return getSheetBounds();
    }
  }

  /**
   * Provides the page box area (the trim area with the page margin box border): the
   * <em>-ro-page-box</em> area of backgrounds.
   */
  public BoxRect getPageAreaShape()
  {
    // The margin box spans the trim plus any right edge added for the bottom-center margin box
    // border strip.
    return marginBox.getBounds();
  }

  /**
   * Provides the area of this page where contents will be bled.
   */
  public BoxRect getBleedBounds()
  {
    return bleedBox.getBounds();
  }

  /**
   * Provides the trimming area of this page.
   *
   * @return the trim bounds
   */
  public BoxRect getTrimBounds()
  {
    return trimBox.getBounds();
  }

  /**
   * Provides the area of this page which has meaningful contents.
   */
  public BoxRect getArtBounds()
  {
    // Mirrors getVisibleBounds keyed on the art value: 0 own bounds, 561 trim, 562 bleed, 563
    // sheet, 565 and 566 null; otherwise the sheet when the crop value is 565, else the visible
    // bounds, which is what keeps this method and getVisibleBounds from calling each other
    // endlessly.
    switch (artBox.getNumericalValue())
    {
      case 0:
        return artBox.getBounds();
      case 561:
        return getTrimBounds();
      case 562:
        return getBleedBounds();
      case 563:
        return getSheetBounds();
      case 565:
      case 566:
        return null;
      default:
        if (cropBox.getNumericalValue() == 565)
        {
          return getSheetBounds();
        }
        else
        {
          return getVisibleBounds();
        }
    }
  }

  /**
   * Provides the area of this page which has meaningful contents.
   */
  public Rectangle2D.Float getArtClipBounds()
  {
    // Same selection as getArtBounds, ending in getClipBounds instead of getVisibleBounds.
    switch (artBox.getNumericalValue())
    {
      case 0:
        return artBox.getBounds();
      case 561:
        return getTrimBounds();
      case 562:
        return getBleedBounds();
      case 563:
        return getSheetBounds();
      case 565:
      case 566:
        return null;
      default:
        if (cropBox.getNumericalValue() == 565)
        {
          return getSheetBounds();
        }
        else
        {
          return getClipBounds();
        }
    }
  }

  /**
   * @return the width of the sheet
   */
  public float getSheetWidth()
  {
    return sheetBox.getWidth();
  }

  /**
   * @return the width of the margin box area
   */
  public float getMarginBoxWidth()
  {
    return marginBox.getWidth();
  }

  /**
   * Width of the bottom center page margin box including its left and right border, or 0 if there is none.
   */
  private float getHorizontalBorderWidth()
  {
    // Without a margin box for placement 578 the width contributes nothing, so the trim stays
    // centred on the full sheet width.
    if (!hasMarginBoxContent())
    {
      return 0f;
    }

    // Computed on first use and stored in cachedBorderWidth; later calls return the stored value.
    if (cachedBorderWidth < 0)
    {
      final CssLengthResolver lengthFactory = getViewRoot().getLengthFactory();
      final MarginBox pageBox = findPageMarginBox((short)578);
      // Sum of the margin box's resolved width and its left and right border widths; width 100
      // with borders 2 and 3 gives 105.
      cachedBorderWidth = lengthFactory.resolveProperty(findPageMarginBox((short)578).getComputedStyle(), CssProperty.WIDTH).number +
              lengthFactory.resolveValue(new CSSValueImpl(pageBox.getComputedStyle().getBorderLeftWidth())).number +
              lengthFactory.resolveValue(new CSSValueImpl(pageBox.getComputedStyle().getBorderRightWidth())).number;
    }

    return cachedBorderWidth;
  }

  public float getSheetHeight()
  {
    return sheetBox.getHeight();
  }

  public float getTrimWidth()
  {
    return trimBox.getWidth();
  }

  public float getTrimHeight()
  {
    return trimBox.getHeight();
  }

  public CssBox getTrimBox()
  {
    return trimBox;
  }

  @Override
  public BreakType getBreakType()
  {
    return BreakType.PAGE;
  }

  // SPECIFIC STYLING

  @Override
  protected void updateBoxStyle()
  {
    // The name is settled first because resolveStyle passes pageState, whose name affects which
    // page rules match.
    updatePageName();

    detachMarginBoxes();
    updateCounterScope();
    super.updateBoxStyle();

    // determine marks and sizes
    final float pageSizeMultiplier = getViewRoot().getPageSizeMultiplier();
    // Marks are applied before sizes because applySizeProperties reads cropMarks to choose a
    // default bleed.
    applyMarkProperties(getViewRoot().getCssPixelResolution(), getViewRoot().getPixelConversionFactor() * pageSizeMultiplier);
    applySizeProperties(pageSizeMultiplier);

    // adjust box size
    setWidthLength(CssValue.KEYWORD_TWO);
    // Width and height are set to KEYWORD_TWO; the actual geometry of the page comes from the CSS
    // boxes computed by applySizeProperties.
    setHeightLength(CssValue.KEYWORD_TWO);

    // adjust margins
    final ComputedCSSStyleDeclaration contentStyle = getComputedStyle();
    // Margins use the same pixel resolution and multiplied conversion factor as marks, so they
    // scale with the page size multiplier.
    final float cssPixelResolution = getViewRoot().getCssPixelResolution();
    final float pixelFactor = getViewRoot().getPixelConversionFactor() * pageSizeMultiplier;
    final CssLengthResolver lengthFactory = getViewRoot().getLengthFactory();
    setMarginTopLength(lengthFactory.resolveProperty(contentStyle, CssProperty.MARGIN_TOP, cssPixelResolution, pixelFactor));
    setMarginBottomLength(lengthFactory.resolveProperty(contentStyle, CssProperty.MARGIN_BOTTOM, cssPixelResolution, pixelFactor));
    setMarginLeftLength(lengthFactory.resolveProperty(contentStyle, CssProperty.MARGIN_LEFT, cssPixelResolution, pixelFactor));
    setMarginRightLength(lengthFactory.resolveProperty(contentStyle, CssProperty.MARGIN_RIGHT, cssPixelResolution, pixelFactor));
  }

  private void updateCounterScope()
  {
    // Pages without counter data skip the comparison entirely.
    final ScopeRegistry scopeData = getScopeData();
    if (!scopeData.hasData("Counter"))
    {
      return;
    }

    // The existing declarations are read, removed and obtained again from the registry so the
    // previous and fresh counter scopes can be compared.
    final CounterDeclarations oldCounterScope =(CounterDeclarations)scopeData.getOrCreateData("Counter");
    scopeData.removeData("Counter");
    final CounterDeclarations newCounterScope =(CounterDeclarations)scopeData.getOrCreateData("Counter");

    // Only when the declarations differ are scope listener memberships dropped, both from the box
    // list manager and, through the iterator, from this page's own group collection.
    if (!oldCounterScope.equals(newCounterScope))
    {
      if (!CollectionUtils.isEmpty(getGroups()))
      {
        final Iterator iterator = getGroups().iterator();
        while (iterator.hasNext())
        {
          final BoxGroupMember groupMember =(BoxGroupMember)iterator.next();
          if (groupMember instanceof ScopeBoxListener)
          {
            getViewRoot().getBoxListManager().removeFromGroup(this, groupMember);
            iterator.remove();
          }
        }
      }
    }
  }

  private void applySizeProperties( final float pageSizeMultiplier )
  {
    // Each property is applied to its own box, and applyCssValue reports whether it set a size;
    // these flags pick the layout strategy below.
    final CSSValueImpl mediaSizeValue = getCSSValue(CssProperty.RO_MEDIA_SIZE);
    boolean mediaSized = sheetBox.applyCssValue(mediaSizeValue, getViewRoot(), pageSizeMultiplier);

    final CSSValueImpl sizeValue = getCSSValue(CssProperty.SIZE);
    boolean sized = trimBox.applyCssValue(sizeValue, getViewRoot(), pageSizeMultiplier);
    // Without a size the trim takes the document's default page size times the multiplier, e.g.
    // 600 by 800 pixels at 1.5 becomes 900 by 1200 before conversion, and sized becomes true.
    if (!sized)
    {
      // No specified size: use the page size of the document
      final Dimension pageSize = getPageSize();
      trimBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(pageSize.width * pageSizeMultiplier));
      trimBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(pageSize.height * pageSizeMultiplier));
      sized = true;
    }

    boolean bleedSet;
    CSSValueImpl bleedProp = getCSSValue(CssProperty.BLEED);
    if (bleedProp != null)
    {
      // A bleed whose numerical string value is 2 becomes 6pt when at least one crop mark exists;
      // a raw bleed of 1e-07 or less is treated as none.
      if (bleedProp.getNumericalStringValue() == 2 && CollectionUtils.hasNonNull(cropMarks))
      {
        bleedProp = new CSSValueImpl("6pt");
      }
      else if (bleedProp.getRawFloatValue() <= 1e-07f)
      {
        bleedProp = new CSSValueImpl("none");
      }
    }
    bleedSet = bleedBox.applyCssValue(bleedProp, getViewRoot(), pageSizeMultiplier);

    final CSSValueImpl cropSizeValue = getCSSValue(CssProperty.RO_CROP_SIZE);
    boolean cropSet = cropBox.applyCssValue(cropSizeValue, getViewRoot(), pageSizeMultiplier);
    // With a bottom-center margin box present, the margin box gets a right edge equal to that
    // box's width plus borders.
    if (hasMarginBoxContent())
    {
      applyBorderMargin();
    }

    // Priority: a media size makes the sheet authoritative and fits the other boxes into it;
    // otherwise the trim size determines the sheet; otherwise the crop size does.
    if (mediaSized)
    {
      layoutFromSize(cropSet, sized, bleedSet);
    }
    else if (sized)
    {
      marginBox.computeBounds();
      layoutFromCrop(cropSet, bleedSet);
    }
    else if (cropSet)
    {
      layoutFromArt(bleedSet);
    }

    final CSSValueImpl cropSizeValueFirstTime = getCSSValue(CssProperty.RO_ART_SIZE);
    final boolean artSet = artBox.applyCssValue(cropSizeValueFirstTime, getViewRoot(), pageSizeMultiplier);
    // Without an art size the art box copies the trim width and height.
    if (!artSet)
    {
      artBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(trimBox.getWidth()));
      artBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(trimBox.getHeight()));
    }
    // Trim, crop and art are centred on the sheet, the trim also leaving room for the border
    // strip; sheet 600, trim 500 and border 20 give trim x = 40.
    final float totalWidth = sheetBox.getWidth() - trimBox.getWidth() - getHorizontalBorderWidth();
    trimBox.setX(totalWidth / 2);
    final float totalHeight = sheetBox.getHeight() - trimBox.getHeight();
    trimBox.setY(totalHeight / 2);

    cropBox.setX((sheetBox.getWidth() - cropBox.getWidth()) / 2);
    cropBox.setY((sheetBox.getHeight() - cropBox.getHeight()) / 2);

    artBox.setX((sheetBox.getWidth() - artBox.getWidth()) / 2);
    artBox.setY((sheetBox.getHeight() - artBox.getHeight()) / 2);

    // The bleed box reaches outward from its base by its left and top edge amounts, hence the
    // negated offsets.
    bleedBox.setX(-bleedBox.getLeft());
    bleedBox.setY(-bleedBox.getTop());

    // Last step: moves each box relative to its base, or the margin-box origin, using the offsets
    // set above.
    positionAllBoxes();
  }

  private void applyBorderMargin()
  {
    marginBox.setRightEdge(getViewRoot().getLengthFactory().fromPixels(getHorizontalBorderWidth()));
  }

  private boolean hasMarginBoxContent()
  {
    // Only the presence of a placement 578 margin box matters here; its size is read by
    // getHorizontalBorderWidth.
    return findPageMarginBox((short)578) != null;
  }

  private void layoutFromSize( final boolean cropSet, final boolean sized, final boolean bleedSet )
  {
    // The sheet is widened by the border width so the margin box strip fits beside the trim, and
    // the margin box's right edge reserves that strip.
    final float sheetWidth = sheetBox.getWidth() + getHorizontalBorderWidth();
    sheetBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(sheetWidth));
    marginBox.setRightEdge(getViewRoot().getLengthFactory().fromPixels(getHorizontalBorderWidth()));
    float cropWidth;
    float cropHeight;
    // A specified crop size is clamped to the sheet on each axis; without one the crop equals the
    // sheet.
    if (cropSet)
    {
      cropWidth = cropBox.getWidth();
      if (cropWidth > sheetWidth)
      {
        cropBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(sheetWidth));
        cropWidth = cropBox.getWidth();
      }
      cropHeight = cropBox.getHeight();
      if (cropHeight > sheetBox.getHeight())
      {
        cropBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(sheetBox.getHeight()));
        cropHeight = cropBox.getHeight();
      }
    }
    else
    {
      cropBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(sheetWidth));
      cropBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(sheetBox.getHeight()));
      cropWidth = cropBox.getWidth();
      cropHeight = cropBox.getHeight();
    }
    // A trim larger than the sheet is clamped, and the bleed and margin edges on that axis are
    // zeroed, since the sheet leaves no room around it.
    if (sized)
    {
      if (trimBox.getWidth() > sheetWidth)
      {
        trimBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(sheetWidth));
        bleedBox.setLeftEdgeInBase(CssValue.ZERO_PIXELS);
        bleedBox.setRightEdge(CssValue.ZERO_PIXELS);
        marginBox.setLeftEdgeInBase(CssValue.ZERO_PIXELS);
        marginBox.setRightEdge(CssValue.ZERO_PIXELS);
      }
      final float sheetHeight = sheetBox.getHeight();
      if (trimBox.getHeight() > sheetHeight)
      {
        trimBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(sheetHeight));
        bleedBox.setTopEdgeInBase(CssValue.ZERO_PIXELS);
        bleedBox.setBottomEdge(CssValue.ZERO_PIXELS);
      }
      // If trim plus both bleeds plus border exceed the sheet, each bleed edge loses half the
      // excess; e.g. sheet 200, trim 190, bleeds 2 and 18 give excess 5, start -3 and end 13, then
      // start 0 and end 10, exactly the 10 spare units.
      if (bleedSet)
      {
        final float bleedLeft = bleedBox.getLeft();
        final float bleedRight = bleedBox.getRight();
        final float amountX = bleedLeft + bleedRight + trimBox.getWidth() + getHorizontalBorderWidth();
        if (amountX > sheetWidth)
        {
          // shrink both bleed edges evenly so that everything fits onto the sheet
          final float excessX = (amountX - sheetWidth) / 2;
          float startX = bleedLeft - excessX;
          float endX = bleedRight - excessX;
          if (startX < 0f)
          {
            endX += startX;
            startX = 0f;
          }
          // A negative far edge is taken from the near edge when that is large enough, else both
          // become zero; start 20 and end -5 become 15 and 0.
          if (endX < 0f)
          {
            if (startX >= -endX)
            {
              startX += endX;
              endX = 0f;
            }
            else
            {
              startX = 0f;
              endX = 0f;
            }
          }
          bleedBox.setLeftEdgeInBase(getViewRoot().getLengthFactory().fromPixels(startX));
          bleedBox.setRightEdge(getViewRoot().getLengthFactory().fromPixels(endX));
        }
        else
        {
          bleedBox.setRightEdge(getViewRoot().getLengthFactory().fromPixels(bleedRight));
        }
        final float bleedTop = bleedBox.getTop();
        final float bleedBottom = bleedBox.getBottom();
        // The vertical pass repeats the horizontal logic without the border width, which only
        // widens the horizontal axis.
        final float amountY = bleedTop + bleedBottom + trimBox.getHeight();
        if (amountY > sheetHeight)
        {
          final float excessY = (amountY - sheetHeight) / 2;
          float startY = bleedTop - excessY;
          float endY = bleedBottom - excessY;
          if (startY < 0f)
          {
            endY += startY;
            startY = 0f;
          }
          if (endY < 0f)
          {
            if (startY >= -endY)
            {
              startY += endY;
              endY = 0f;
            }
            else
            {
              startY = 0f;
              endY = 0f;
            }
          }
          bleedBox.setTopEdgeInBase(getViewRoot().getLengthFactory().fromPixels(startY));
          bleedBox.setBottomEdge(getViewRoot().getLengthFactory().fromPixels(endY));
        }
      }
      else
      {
        // Without a bleed all four edges are zero, so the bleed box coincides with its margin
        // base.
        bleedBox.setLeftEdgeInBase(CssValue.ZERO_PIXELS);
        bleedBox.setRightEdge(CssValue.ZERO_PIXELS);
        bleedBox.setTopEdgeInBase(CssValue.ZERO_PIXELS);
        bleedBox.setBottomEdge(CssValue.ZERO_PIXELS);
      }
    }
    else
    {
      // Without a trim size the trim takes the crop dimensions and the bleed is dropped.
      trimBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(cropWidth));
      trimBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(cropHeight));
      bleedBox.setLeftEdgeInBase(CssValue.ZERO_PIXELS);
      bleedBox.setRightEdge(CssValue.ZERO_PIXELS);
      bleedBox.setTopEdgeInBase(CssValue.ZERO_PIXELS);
      bleedBox.setBottomEdge(CssValue.ZERO_PIXELS);
    }
  }

  private void layoutFromCrop( final boolean cropSet, final boolean bleedSet )
  {
    float endX, endY;
    // The sheet is the margin box size plus both bleeds when set, and a larger crop size wins per
    // axis; margin width 500 with bleeds 10 and 10 gives 520, while a crop of 540 makes the sheet
    // 540.
    endX = marginBox.getWidth();
    endY = marginBox.getHeight();
    if (bleedSet)
    {
      endX = bleedBox.getLeft() + bleedBox.getRight() + endX;
      endY = bleedBox.getTop() + bleedBox.getBottom() + endY;
    }
    if (cropSet)
    {
      float startX = cropBox.getWidth();
      if (startX > endX)
      {
        sheetBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(startX));
      }
      else
      {
        sheetBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(endX));
      }
      float startY = cropBox.getHeight();
      if (startY > endY)
      {
        sheetBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(startY));
      }
      else
      {
        sheetBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(endY));
      }
    }
    else
    {
      // Without a crop size the sheet and the crop both take the computed extent.
      sheetBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(endX));
      sheetBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(endY));
      cropBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(endX));
      cropBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(endY));
    }
  }

  private void layoutFromArt( final boolean bleedSet )
  {
    float endX, endY;
    // The trim copies the crop size, and the sheet adds both bleeds, plus the border width
    // horizontally, when a bleed is set.
    trimBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(cropBox.getWidth()));
    trimBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(cropBox.getHeight()));
    endX = cropBox.getWidth();
    endY = cropBox.getHeight();
    if (bleedSet)
    {
      endX = endX + bleedBox.getLeft() + bleedBox.getRight() + getHorizontalBorderWidth();
      endY = endY + bleedBox.getTop() + bleedBox.getBottom();
    }
    sheetBox.setLeftEdge(getViewRoot().getLengthFactory().fromPixels(endX));
    sheetBox.setTopEdge(getViewRoot().getLengthFactory().fromPixels(endY));
  }

  // page marks

  private final void applyMarkProperties( final float cssPixelResolution, final float pixelFactor )
  {
    final CssColorConverter colorConverter = getViewRoot().getColorConverter();
    // With alpha enabled and a color mode other than 1, all marks, stroke and color are cleared
    // and the method returns before the color bars are rebuilt.
    if (colorConverter.getAlphaEnabled() && colorConverter.getColorMode() != 1)
    {
      cropMarks = null;
      bleedMarks = null;
      crossMarks = null;
      marksStroke = null;
      marksColor = null;
      return;
    }

    // determine mark types
    final CSSValueImpl marksValue = getCSSValue(CssProperty.MARKS);
    // A non-numeric marks value is a list or a single string, each item handled by applyMarkValue;
    // crop and bleed marks are reset first so only requested ones remain, while an existing cross
    // marker is kept.
    if (CssValueUtil.isNotNumber((CSSValue)marksValue))
    {
      cropMarks = null;
      bleedMarks = null;
      if (marksValue.isValueList())
      {
        final int count = marksValue.getLength();
        for (int i = 0; i < count; i++)
        {
          applyMarkValue((CSSValueImpl)marksValue.item(i), cssPixelResolution, pixelFactor);
        }
      }
      else if (marksValue.isString())
      {
        applyMarkValue(marksValue, cssPixelResolution, pixelFactor);
      }
    }
    else
    {
      cropMarks = null;
      bleedMarks = null;
      crossMarks = null;
    }
    // determine mark width
    final CSSValueImpl widthValue = getCSSValue(CssProperty.RO_MARKS_WIDTH);
    // Only a length, percentage or calc width produces a stroke; anything else leaves marksStroke
    // null, which also skips cross mark geometry in buildMarks.
    if (widthValue != null && (widthValue.isLengthOrPercentage() || widthValue.isCalcFunction()))
    {
      final float width = getViewRoot().getLengthFactory().resolveValue(widthValue, cssPixelResolution, pixelFactor).number;
      marksStroke = new BasicStroke(width);
    }
    else
    {
      marksStroke = null;
    }
    // determine mark color
    marksColor = parseColor(CssProperty.RO_MARKS_COLOR);
    // create color bars
    colorBars = new ColorBarPainter[8];
    // Eight slots filled in the order of ColorBarPainter.colorBarProperties; a slot stays null
    // when its property yields no colors.
    final CssProperty[] colorbarProperties = ColorBarPainter.colorBarProperties;
    for (int i = 0; i < colorBars.length; i++)
    {
      colorBars[i] = createColorBar(colorbarProperties[i], cssPixelResolution, pixelFactor);
    }
  }

  private void applyMarkValue( final CSSValueImpl markValue, final float cssPixelResolution, final float pixelFactor )
  {
    if (markValue != null)
    {
      final String markName = markValue.getCssText();
      // Unknown names are ignored; crop and bleed arrays are recreated on each call, while the
      // cross marker is created once and only re-lengthed.
      switch (markName)
      {
        case "cross":
          if (crossMarks == null)
          {
            crossMarks = new ShapeMarker();
          }
          crossMarks.setLength(getViewRoot(), cssPixelResolution, pixelFactor);
          break;

        case "crop":
          cropMarks = new LineBorderPainter[4];
          for (int i = 0; i < cropMarks.length; i++)
          {
            cropMarks[i] = new LineBorderPainter();
          }
          break;

        case "-ro-bleed":
          bleedMarks = new LineBorderPainter[4];
          for (int i = 0; i < bleedMarks.length; i++)
          {
            bleedMarks[i] = new LineBorderPainter();
          }
          break;
      }
    }
  }

  private final ColorBarPainter createColorBar( final CssProperty property, final float cssPixelResolution, final float pixelFactor )
  {
    final CSSValueImpl value = getCSSValue(property);
    final Color[] colors = parseColors(value);
    // A color bar is made only when at least one color was parsed; positions 0 to 7 follow the
    // property from top-left through right-bottom.
    if (colors != null && colors.length > 0)
    {
      final ColorBarPainter colorBar = new ColorBarPainter(getViewRoot().getColorBarPainterData());
      colorBar.setColors(colors);
      switch (property)
      {
        case RO_COLORBAR_TOP_LEFT:
          colorBar.setPosition((short)0);
          break;
        case RO_COLORBAR_TOP_RIGHT:
          colorBar.setPosition((short)1);
          break;
        case RO_COLORBAR_BOTTOM_LEFT:
          colorBar.setPosition((short)2);
          break;
        case RO_COLORBAR_BOTTOM_RIGHT:
          colorBar.setPosition((short)3);
          break;
        case RO_COLORBAR_LEFT_TOP:
          colorBar.setPosition((short)4);
          break;
        case RO_COLORBAR_LEFT_BOTTOM:
          colorBar.setPosition((short)5);
          break;
        case RO_COLORBAR_RIGHT_TOP:
          colorBar.setPosition((short)6);
          break;
        case RO_COLORBAR_RIGHT_BOTTOM:
          colorBar.setPosition((short)7);
          break;
        default:
          break;
      }
      colorBar.setContainerSize(cssPixelResolution, pixelFactor);
      colorBar.layout();
      return colorBar;
    }
    return null;
  }

  private final Color[] parseColors( final CSSValueImpl value )
  {
    // Lists give one entry per item, null where an item yields no color; a single color gives a
    // one-element array; strings with numerical value 567 or 568 select the gray or palette colors
    // of an initialized palette; anything else gives null.
    if (CssValueUtil.isNotNumber((CSSValue)value))
    {
      if (value.isValueList())
      {
        final int count = value.getLength();
        final Color[] colors = new Color[count];
        for (int i = 0; i < count; i++)
        {
          colors[i] = parseColor((CSSValueImpl)value.item(i));
        }
        return colors;
      }
      else if (value.isColor())
      {
        final Color color = parseColor(value);
        if (color != null)
        {
          return new Color[] {color};
        }
      }
      else if (value.isString())
      {
        final ColorPalette colorData = getViewRoot().getColorBarPainterData();
        if (colorData != null && colorData.isInitialized())
        {
          switch (value.getNumericalStringValue())
          {
            case 567:
              return colorData.getGrayColors();
            case 568:
              return colorData.getPaletteColors();
            default:
              break;
          }
        }
      }
    }
    return null;
  }

  public void resetBoxes()
  {
    // Trim is recomputed before margin and margin before bleed, following the base chain set up in
    // the field declarations.
    sheetBox.computeBounds();
    trimBox.computeBounds();
    marginBox.computeBounds();
    cropBox.computeBounds();
    bleedBox.computeBounds();
    artBox.computeBounds();
  }

  final void buildMarks()
  {
    // Crop marks need a sheet strictly larger than the trim on both axes; bleed marks, cross marks
    // and color bars need it strictly larger than the bleed.
    final BoxRect trimRect = getTrimBounds();
    final BoxRect bleedRect = getBleedBounds();
    final BoxRect sheetRect = getSheetBounds();

    if (sheetRect.width > trimRect.width && sheetRect.height > trimRect.height)
    {
      buildCropMarks(trimRect, bleedRect, sheetRect);
    }
    if (sheetRect.width > bleedRect.width && sheetRect.height > bleedRect.height)
    {
      buildBleedMarks(trimRect, bleedRect, sheetRect);
      if (marksStroke != null)
      {
        updateCrossMarks(bleedRect, marksStroke.getLineWidth());
      }
      drawColorBars(trimRect, bleedRect);
    }
  }

  private void buildCropMarks( final BoxRect trim, final BoxRect bleed, final BoxRect sheet )
  {
    if (cropMarks != null)
    {
      // Offsets sit at two-thirds of the bleed distance, at least MARK_LENGTH out, capped by
      // two-thirds of the sheet distance; trim x 20, bleed x 10 and sheet x 0 give min(-6.67, -6)
      // = -6.67, then max(-6.67, -13.33) = -6.67.
      final float factor = 2.0f / 3.0f;
      float leftOffset = leftOffset(bleed, trim) * factor;
      float rightOffset = rightOffset(bleed, trim) * factor;
      float topOffset = topOffset(bleed, trim) * factor;
      float bottomOffset = bottomOffset(bleed, trim) * factor;
      leftOffset = Math.min(leftOffset, -MARK_LENGTH);
      rightOffset = Math.max(rightOffset, MARK_LENGTH);
      topOffset = Math.min(topOffset, -MARK_LENGTH);
      bottomOffset = Math.max(bottomOffset, MARK_LENGTH);
      final float innerLeft = Math.max(leftOffset, leftOffset(sheet, trim) * factor);
      final float innerRight = Math.min(rightOffset, rightOffset(sheet, trim) * factor);
      final float innerTop = Math.max(topOffset, topOffset(sheet, trim) * factor);
      final float innerBottom = Math.min(bottomOffset, bottomOffset(sheet, trim) * factor);
      setCropMarkGeometry(cropMarks[0], trim.x, trim.y, sheet.x, sheet.y, innerLeft, innerTop);
      setCropMarkGeometry(cropMarks[1], trim.x + trim.width, trim.y, sheet.x + sheet.width, sheet.y, innerRight, innerTop);
      setCropMarkGeometry(cropMarks[3], trim.x, trim.y + trim.height, sheet.x, sheet.y + sheet.height, innerLeft, innerBottom);
      setCropMarkGeometry(cropMarks[2], trim.x + trim.width, trim.y + trim.height, sheet.x + sheet.width, sheet.y + sheet.height, innerRight, innerBottom);
    }
  }

  private void buildBleedMarks( final BoxRect trim, final BoxRect bleed, final BoxRect sheet )
  {
    if (bleedMarks != null)
    {
      final float factor = 2.0f / 3.0f;
      // Each offset starts at 0 and moves outward only when the bleed is closer than MARK_LENGTH;
      // a bleed 10 outside the trim gives min(0, -6 + 10) = 0, a bleed 3 outside gives -3, later
      // capped at two-thirds of the sheet margin beyond the bleed.
      float leftOffset = 0f;
      leftOffset = Math.min(leftOffset, -MARK_LENGTH - leftOffset(bleed, trim));
      float rightOffset = 0f;
      rightOffset = Math.max(rightOffset, MARK_LENGTH - rightOffset(bleed, trim));
      float topOffset = 0f;
      topOffset = Math.min(topOffset, -MARK_LENGTH - topOffset(bleed, trim));
      float bottomOffset = 0f;
      bottomOffset = Math.max(bottomOffset, MARK_LENGTH - bottomOffset(bleed, trim));
      final float innerLeft = Math.max(leftOffset, leftOffset(sheet, bleed) * factor);
      final float innerRight = Math.min(rightOffset, rightOffset(sheet, bleed) * factor);
      final float innerTop = Math.max(topOffset, topOffset(sheet, bleed) * factor);
      final float innerBottom = Math.min(bottomOffset, bottomOffset(sheet, bleed) * factor);
      setCropMarkGeometry(bleedMarks[0], bleed.x, bleed.y, sheet.x, sheet.y, innerLeft, innerTop);
      setCropMarkGeometry(bleedMarks[1], bleed.x + bleed.width, bleed.y, sheet.x + sheet.width, sheet.y, innerRight, innerTop);
      setCropMarkGeometry(bleedMarks[3], bleed.x, bleed.y + bleed.height, sheet.x, sheet.y + sheet.height, innerLeft, innerBottom);
      setCropMarkGeometry(bleedMarks[2], bleed.x + bleed.width, bleed.y + bleed.height, sheet.x + sheet.width, sheet.y + sheet.height, innerRight, innerBottom);
    }
  }

  /**
   * Signed edge differences: negative left and top results or positive right and bottom results
   * mean inner extends beyond outer.
   */
  private static final float leftOffset( final BoxRect inner, final BoxRect outer )
  {
    return inner.x - outer.x;
  }

  private static final float rightOffset( final BoxRect inner, final BoxRect outer )
  {
    return inner.x + inner.width - (outer.x + outer.width);
  }

  private static final float topOffset( final BoxRect inner, final BoxRect outer )
  {
    return inner.y - outer.y;
  }

  private static final float bottomOffset( final BoxRect inner, final BoxRect outer )
  {
    return inner.y + inner.height - (outer.y + outer.height);
  }

  private void setCropMarkGeometry( final LineBorderPainter cropMark, final float outerLeft, final float outerTop, final float outerRight, final float outerBottom, final float innerLeft, final float innerTop )
  {
    // Bounds get the marked corner and the matching sheet corner, the offsets the computed gap;
    // color and stroke come from the shared fields and may be null.
    cropMark.setBounds(outerLeft, outerTop, outerRight, outerBottom);
    cropMark.setOffsetX(innerLeft);
    cropMark.setOffsetY(innerTop);
    cropMark.setColor(marksColor);
    cropMark.setStrokes(marksStroke);
  }

  private void updateCrossMarks( final BoxRect bleed, final float strokeWidth )
  {
    if (crossMarks != null)
    {
      // Crosses are centred along each bleed edge and placed outside it; bleed x 10, width 200 and
      // length 20 give left -10, right 210 and centre x 100.
      final float length = crossMarks.getLength();
      crossLeftX = bleed.x - length;
      crossRightX = bleed.x + bleed.width;
      crossCenterX = bleed.x + bleed.width / 2 - length / 2;
      crossTopY = bleed.y - length;
      crossBottomY = bleed.y + bleed.height;
      crossCenterY = bleed.y + bleed.height / 2 - length / 2;
      crossMarks.setDimensions(length, strokeWidth);
      crossMarks.setColor(marksColor);
      crossMarks.buildShape();
    }
  }

  private void drawColorBars( final BoxRect trim, final BoxRect bleed )
  {
    if (colorBars != null)
    {
      for (int i = 0; i < colorBars.length; i++)
      {
        if (colorBars[i] != null)
        {
          // Each bar positions itself against trim and bleed; null slots are skipped.
          colorBars[i].placeAgainst(trim, bleed);
        }
      }
    }
  }

  // PUBLIC AREA

  /**
   * Determines, if the given point is contained in the margin box area of this page.
   */

  @Override
  public boolean contains( final float x, final float y )
  {
    // Hit testing uses the margin box area, not the sheet.
    return AwtUtils.rectangleContainsPoint(marginBox.getBounds(), x, y);
  }

  @Override
  public final float getAvailableHeight()
  {
    // Content height minus the space footnotes already occupy.
    return getSheetContentHeight() - getTotalFootnoteOffset();
  }

  /**
   * Provides the sheet width without the surrounding area.
   */

  public float getContentWidth()
  {
    // getSurroundingAreaLeft and Right include the trim offset and the border strip, so this is
    // the width left inside them.
    return sheetBox.getWidth() - getSurroundingAreaWidth();
  }

  /**
   * Provides the sheet height without the surrounding area.
   */

  public float getSheetContentHeight()
  {
    return sheetBox.getHeight() - getSurroundingAreaHeight();
  }

  @Override
  public float getPageAreaHeight()
  {
    // For the last page, or when the next page's name is suppressed, the height comes from the
    // style the next page number would get; otherwise the next page is restyled and its content
    // height is used.
    if (isLastChild() || ((PageBox)getNextSibling()).nameSuppressed)
    {
      // compute from the style of the following page number
      final CSSStyleDeclarationImpl computedStyle = getViewRoot().getCSSStyledDocument().computePageStyle(getPageNumber() + 1, pageState, false, false);
      final CSSValueImpl sizeValue =computedStyle.getPropertyCSSValueSimple(CssProperty.SIZE);
      final CssLengthResolver lengthFactory = getViewRoot().getLengthFactory();
      final CssValue paddingTop = lengthFactory.resolveProperty(computedStyle, CssProperty.PADDING_TOP);
      final CssValue paddingBottom = lengthFactory.resolveProperty(computedStyle, CssProperty.PADDING_BOTTOM);
      final CssValue borderTop = lengthFactory.resolveProperty(computedStyle, CssProperty.BORDER_TOP_WIDTH);
      final CssValue borderBottom = lengthFactory.resolveProperty(computedStyle, CssProperty.BORDER_BOTTOM_WIDTH);
      final CssValue marginTop = lengthFactory.resolveProperty(computedStyle, CssProperty.MARGIN_TOP);
      final CssValue marginBottom = lengthFactory.resolveProperty(computedStyle, CssProperty.MARGIN_BOTTOM);
      float height;
      // A size list supplies the height as its second item; height 800, margins 50 each, padding
      // 10 each and zero borders give 680, each length resolved against that height.
      if (sizeValue.getCssValueType() == CSSValue.CSS_VALUE_LIST)
      {
        height = lengthFactory.resolveValue((CSSValueImpl)sizeValue.item(1)).number;
      }
      else
      {
        // Without a size list the document's default page height is used.
        height = getPageSize().height;
      }
      return height - paddingTop.resolve(height) - paddingBottom.resolve(height) - borderTop.resolve(height) - borderBottom.resolve(height) - marginTop.resolve(height) -
              marginBottom.resolve(height);
    }
    else
    {
      final PageBox nextPage =(PageBox)getNextSibling();
      // Restyling first sizes the next page's sheet so its content height is current.
      nextPage.updateStyle();
      return nextPage.getSheetContentHeight();
    }
  }

  @Override
  public float getFootnoteFreeHeight()
  {
    return sheetBox.getHeight() - getTotalFootnoteOffset();
  }

  /**
   * Provides the last child which is not a page margin box, footnote area or page float area.
   */

  public BlockBox getLastContentChild()
  {
    // Walks backward from the last child, skipping page margin, footnote and page float areas;
    // null when only those exist.
    BlockBox result = getLastChild();
    while (result != null)
    {
      switch (result.getBoxViewType())
      {
        case PAGE_MARGIN:
        case FOOTNOTE_AREA:
        case PAGE_FLOAT_AREA:
          result = result.getPreviousSibling();
          break;
        default:
          return result;
      }
    }
    return null;
  }

  @Override
  public BlockBox getFirstNonAnonymousChild()
  {
    return getLastContentChild();
  }

  /**
   * Returns the last content child of this page or, if there is none, of the closest preceding page having one.
   * If no such child can be found, <code>null</code> is returned.
   */

  public BlockBox getDeepestLastChild()
  {
    BlockBox child = null;
    PageBox currentPage = this;
    // Walks back through preceding pages until one has a content child; setting currentPage to
    // null ends the loop.
    while (currentPage != null)
    {
      child = currentPage.getLastContentChild();
      if (child == null)
      {
        currentPage =(PageBox)currentPage.getPreviousSibling();
      }
      else
      {
        currentPage = null;
      }
    }
    return child;
  }

  /**
   * Determines the page name.
   */

  public final void updatePageName()
  {
    // Group data depends on the name, so it is cleared for lazy recomputation.
    pageState.pageName = resolvePageName();
    pageState.clearPageGroupData();
  }

  private final String resolvePageName()
  {
    // A suppressed name is always auto, and a page without content children also stays auto.
    if (nameSuppressed)
    {
      return AUTO_PAGE_NAME;
    }
    String result = AUTO_PAGE_NAME;
    final BlockBox lastContentChild = getLastContentChild();
    if (lastContentChild != null)
    {
      final PageNameResult pageNameResult = collectPageName(lastContentChild, new PageNameResult());
      result = pageNameResult.name;
    }
    return result;
  }

  private final PageNameResult collectPageName( final BlockBox pageName, final PageNameResult continuation )
  {
    // A box without a page name sets the result to auto.
    final String pageNameString = pageName.getPageName();
    if (pageNameString == null)
    {
      continuation.name = AUTO_PAGE_NAME;
      return continuation;
    }

    boolean stillContinuing = true;
    // A name-giving child with a non-auto name wins at once; an auto child that ends continuation
    // or is not visually empty stops the scan; a forced break after it or before its next
    // normal-flow sibling stops the scan while keeping continuation; a non-empty child that gives
    // no names ends continuation.
    for (BlockBox child = pageName.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.isPageNameGiving())
      {
        collectPageName(child, continuation);
        if (!continuation.name.equals(AUTO_PAGE_NAME))
        {
          return continuation;
        }
        else if (!continuation.continuable || !MarginUtil.isVisuallyEmpty(child))
        {
          stillContinuing = false;
          break;
        }
        else if (child.getNextNormalFlowSibling() != null && (isBreakValue(child.getPropagatedBreakAfter()) || isBreakValue(child.getNextNormalFlowSibling().getPropagatedBreakBefore())))
        {
          break;
        }
      }
      else if (continuation.continuable && !MarginUtil.isEmptySubtree(child))
      {
        stillContinuing = false;
      }
    }
    // When no child supplied a name, this box's own name is the result, and continuable tells the
    // caller whether later siblings may still contribute.
    continuation.name = pageNameString;
    continuation.continuable = stillContinuing;
    return continuation;
  }

  /**
   * Six codes count as breaks, including the two side values used by matchesPageSide.
   */
  private boolean isBreakValue( short breakValue )
  {
    switch (breakValue)
    {
      case 164:
      case 166:
      case 333:
      case 409:
      case 444:
      case 445:
      {
        return true;
      }
    }
    return false;
  }

  // TREE STRUCTURE

  @Override
  public String toString()
  {
    // Output looks like PageBox (chapter) [id: 7]; the parenthesised name is omitted for auto.
    final StringBuffer buffer = new StringBuffer("PageBox ");
    if (pageState.getPageName() != null && !pageState.getPageName().equals(AUTO_PAGE_NAME))
    {
      buffer.append("(").append(pageState.getPageName()).append(") ");
    }
    buffer.append("[id: ").append(getId()).append(']');
    return buffer.toString();
  }

  // box related

  /**
   * The surrounding area for the sheet-box includes distance from sheet to trim.
   */
  @Override
  public float getSurroundingAreaTop()
  {
    // trimBox.getY is the sheet-to-trim distance set in applySizeProperties, so the page content
    // starts inside the trim.
    return super.getSurroundingAreaTop() + trimBox.getY();
  }

  /**
   * Provides the surrounding area above the content box without the distance from sheet to trim.
   */
  public float getBaseSurroundingTop()
  {
    return super.getSurroundingAreaTop();
  }

  /**
   * The surrounding area for the sheet-box includes distance from sheet to trim.
   */
  @Override
  public float getSurroundingAreaBottom()
  {
    return super.getSurroundingAreaBottom() + trimBox.getY();
  }

  public float getBaseSurroundingLeft()
  {
    return super.getSurroundingAreaLeft();
  }

  @Override
  public float getSurroundingAreaLeft()
  {
    return super.getSurroundingAreaLeft() + trimBox.getX();
  }

  @Override
  public float getSurroundingAreaRight()
  {
    // The right side also adds marginBox.getRight, the border strip reserved for the bottom-center
    // margin box.
    return super.getSurroundingAreaRight() + trimBox.getX() + marginBox.getRight();
  }

  @Override
  public PageContainerBox getNextPage()
  {
    // Siblings are cast to page containers; a missing sibling gives null.
    return(PageContainerBox)getNextSibling();
  }

  @Override
  public PageContainerBox getPreviousPage()
  {
    return(PageContainerBox)getPreviousSibling();
  }

  public int getDescendantCount()
  {
    return descendantCount;
  }

  public void countDescendants()
  {
    // Counts every box below this page, then one for the page itself.
    descendantCount = countChildrenOf(this) + 1;
  }

  private int countChildrenOf( final BlockBox parent )
  {
    // Each level adds its direct child count and recurses into each child, so every descendant is
    // counted once; a leaf contributes 0.
    int count = parent.getChildCount();
    BlockBox currentBox = parent.getFirstChild();
    while (currentBox != null)
    {
      count += countChildrenOf(currentBox);
      currentBox = currentBox.getNextSibling();
    }
    return count;
  }

  // PAINTING

  /**
   * Paints the outlines of the page areas
   */

  public void paintPageBox( final Graphics2D g, final BoxPainter surroundingPainter )
  {
    // Outlines are drawn only when the view root asks for PDF page boxes; the graphics color and
    // stroke are saved and restored around them.
    if (getViewRoot() != null && getViewRoot().getShowPDFPageBoxes())
    {
      if (surroundingPainter != null)
      {
        surroundingPainter.drawMarker("Page", this, g);
      }
      final Color c = g.getColor();
      final Stroke stroke = g.getStroke();
      final float strokeWidth = getViewRoot().getCorePixel(1f);
      g.setStroke(new BasicStroke(strokeWidth));
      g.setColor(BLACK_OUTLINE);
      // The sheet outline is inset by half the stroke so it stays inside the sheet; stroke 2
      // shifts it by 1 and shrinks it by 2.
      final float correction = strokeWidth / 2;
      final float borderWidth = strokeWidth;
      final BoxRect sheetBounds = new BoxRect(getSheetBounds());
      sheetBounds.setRect(sheetBounds.x + correction, sheetBounds.y + correction, sheetBounds.width - borderWidth, sheetBounds.height - borderWidth);
      g.draw(sheetBounds);
      g.setColor(BLUE_OUTLINE);
      g.draw(getBleedBounds());
      g.setColor(ORANGE_OUTLINE);
      g.draw(marginBox.getBounds());
      g.setColor(GREEN_OUTLINE);
      g.draw(getTrimBounds());

      final BoxRect artBounds = getArtBounds();
      if (artBounds != null)
      {
        g.setColor(RED_OUTLINE);
        g.draw(artBounds);
      }

      // the visible area is drawn dashed
      final BoxRect visibleBounds = getVisibleBounds();
      if (visibleBounds != null)
      {
        // Dash length is 20 core pixels; a single-entry dash array gives equal on and off lengths.
        final int dashLength = Math.round(getViewRoot().getCorePixel(20f));
        final int pausing = Math.round(getViewRoot().getCorePixel(10f));
        final float[] dashes = new float[] {dashLength};
        g.setStroke(new BasicStroke(strokeWidth,// line width
                BasicStroke.CAP_SQUARE,// line end shape
                BasicStroke.JOIN_MITER,// pattern link shape
                1f, dashes, pausing));
        g.setColor(CYAN_OUTLINE);
        g.draw(visibleBounds);
      }
      g.setStroke(stroke);
      g.setColor(c);
      if (surroundingPainter != null)
      {
        surroundingPainter.drawPage(g);
      }
    }
  }

  public void paintMarks( final Graphics2D g, final BoxPainter surroundingPainter )
  {
    // Each mark kind checks for null itself, and each non-null group is bracketed by the painter's
    // marker and drawPage calls.
    paintCropMarks(g, surroundingPainter, cropMarks);
    paintCropMarks(g, surroundingPainter, bleedMarks);
    paintCrossMarks(g, surroundingPainter);
    if (colorBars != null)
    {
      for (int i = 0; i < colorBars.length; i++)
      {
        paintColorBar(g, colorBars[i], surroundingPainter);
      }
    }
  }

  public boolean hasMarks()
  {
    // True when any mark kind is present; arrays count only when at least one slot is non-null.
    return crossMarks != null || CollectionUtils.hasNonNull(cropMarks) || CollectionUtils.hasNonNull(bleedMarks) || CollectionUtils.hasNonNull(colorBars);
  }

  /**
   * Paints the given corner marks.
   */

  private void paintCropMarks( final Graphics2D g, final BoxPainter surroundingPainter, final LineBorderPainter[] marks )
  {
    if (marks != null)
    {
      if (surroundingPainter != null)
      {
        surroundingPainter.drawMarker("Page", this, g);
      }
      for (int i = 0; i < marks.length; i++)
      {
        marks[i].paint(g);
      }
      if (surroundingPainter != null)
      {
        surroundingPainter.drawPage(g);
      }
    }
  }

  /**
   * Paints the cross marks surrounding the bleed box.
   */

  private void paintCrossMarks( final Graphics2D g, final BoxPainter surroundingPainter )
  {
    if (crossMarks != null)
    {
      if (surroundingPainter != null)
      {
        surroundingPainter.drawMarker("Page", this, g);
      }

      // Top, bottom, left and right crosses use the coordinates from updateCrossMarks, so
      // buildMarks must have run first.
      crossMarks.paint(g, crossCenterX, crossTopY);
      crossMarks.paint(g, crossCenterX, crossBottomY);
      crossMarks.paint(g, crossLeftX, crossCenterY);
      crossMarks.paint(g, crossRightX, crossCenterY);

      if (surroundingPainter != null)
      {
        surroundingPainter.drawPage(g);
      }
    }
  }

  private void paintColorBar( final Graphics2D g, final ColorBarPainter colorBar, final BoxPainter surroundingPainter )
  {
    if (colorBar != null)
    {
      if (surroundingPainter != null)
      {
        surroundingPainter.drawMarker("Page", this, g);
      }
      colorBar.paint(g);
      if (surroundingPainter != null)
      {
        surroundingPainter.drawPage(g);
      }
    }
  }

  final void positionAllBoxes()
  {
    // Trim precedes margin and margin precedes bleed, so each base already holds its new position.
    positionBox(sheetBox);
    positionBox(trimBox);
    positionBox(marginBox);
    positionBox(cropBox);
    positionBox(bleedBox);
    positionBox(artBox);
  }

  private void positionBox( final CssBox box )
  {
    // Boxes without a base move to the page's margin-box origin; others to their base's current
    // origin.
    final CssBox baseBox = box.getBase();
    if (baseBox == null)
    {
      box.move(getMarginBoxX(), getMarginBoxY());
    }
    else
    {
      final Rectangle2D.Float baseBounds = baseBox.getBounds();
      box.move(baseBounds.x, baseBounds.y);
    }
  }

  // BREAKS

  /**
   * Determines whether the content next to this page requests a break to the opposite page side.
   */

  public final boolean hasForcedBreak()
  {
    // The last page never reports a forced break; only the next page's first and the previous
    // page's last normal-flow child are inspected.
    final PageBox previous =(PageBox)getPreviousSibling();
    final PageBox next =(PageBox)getNextSibling();
    if (next != null)
    {
      final boolean rightPage = isRightPage();
      // The next page's first normal-flow child is tested for a break before and the previous
      // page's last one for a break after. Right pages look for 166 (left) and left pages for 164
      // (right).
      final BlockBox first = next.getFirstNormalFlowChild();
      final BlockBox last = previous == null ? null : previous.getLastNormalFlowChild();
      if (rightPage)
      {
        if (first != null && hasBreakOf(first, (short)166, true, false))
        {
          return true;
        }
        return last != null && hasBreakOf(last, (short)166, false, true);
      }
      else
      {
        if (first != null && hasBreakOf(first, (short)164, true, false))
        {
          return true;
        }
        return last != null && hasBreakOf(last, (short)164, false, true);
      }
    }
    else
    {
      return false;
    }
  }

  private final static boolean hasBreakOf( final BlockBox box, final short breakType, final boolean onBefore, final boolean deep )
  {
    // A box without children never reports a break.
    boolean result = false;
    if (!box.hasChildren())
    {
      return false;
    }

    // Starts at the last descendant for breaks after or the first for breaks before, and climbs
    // through parents until a page box or a match.
    BlockBox currentDescendant = deep ? box.getLastDescendant() : box.getFirstDescendant();
    while (!currentDescendant.isPageBox() && !result)
    {
      if (currentDescendant.isBlock())
      {
        final short value;
        if (onBefore)
        {
          value = currentDescendant.getBreakBefore();
        }
        else
        {
          value = currentDescendant.getBreakAfter();
        }
        result = value == breakType;
      }
      else if (currentDescendant.isTableCell())
      {
        // A table cell defers to its neighbouring cell in the search direction.
        final BlockBox nextBox = deep ? currentDescendant.getPreviousSibling() : currentDescendant.getNextSibling();
        if (nextBox != null)
        {
          result = hasBreakOf(nextBox, breakType, onBefore, deep);
        }
      }
      else if (currentDescendant.isTableRowGroup() && !((RowGroupBox)currentDescendant).isBodyGroup())
      {
        // look for the nearest body row group
        BlockBox nextRowGroup = currentDescendant;
        // Sibling row groups are scanned in the search direction; if none is a body group the
        // result stays unchanged.
        while (nextRowGroup != null && !((RowGroupBox)nextRowGroup).isBodyGroup())
        {
          nextRowGroup = deep ? nextRowGroup.getPreviousSibling() : nextRowGroup.getNextSibling();
        }
        if (nextRowGroup != null)
        {
          result = hasBreakOf(nextRowGroup, breakType, onBefore, deep);
        }
      }
      currentDescendant = currentDescendant.getParent();
    }
    return result;
  }

  @Override
  public void remove( final boolean canCompact )
  {
    // Footnote areas are detached before the generic removal runs.
    BlockBox nextBox = getFirstChild();
    while (nextBox != null)
    {
      if (nextBox.isFootnoteArea())
      {
        nextBox.detach2();
      }
      nextBox = nextBox.getNextSibling();
    }
    super.remove(canCompact);
  }

  /**
   * Provides the name data of this page as {@link PageDataExposer}.
   */

  public PageState getPageState()
  {
    return pageState;
  }

  public static class PageState implements PageDataExposer
  {
    /**
     * The owner may be null, in which case group data is never computed.
     */
    private final PageBox owner;
    private String pageName = AUTO_PAGE_NAME;
    public boolean isRoLastPageFlag = false;
    private Map<String, Integer> pageGroupData = null;
    private boolean groupDataReady = false;

    public PageState( PageBox ownerPageBox )
    {
      owner = ownerPageBox;
    }

    @Override
    public Map<String, Integer> getPageGroupData()
    {
      // Computed once per name; clearPageGroupData resets readiness.
      if (!groupDataReady)
      {
        computePageGroupData();
      }
      return pageGroupData;
    }

    /**
     * Clears the page group data so that it is computed again on the next request.
     */
    public void clearPageGroupData()
    {
      pageGroupData = null;
      groupDataReady = false;
    }

    private void computePageGroupData()
    {
      // A suppressed owner gets no group data, and groupDataReady stays false so each call
      // retries.
      if (owner != null && !owner.nameSuppressed)
      {
        pageGroupData = null;
        BlockBox lastContentChild = owner.getLastContentChild();
        final HashSet<String> observedNames = new HashSet<>();
        // Walks down from the last content child through first name-giving children, recording
        // each new non-auto name once, outer names first thanks to LinkedHashMap.
        while (lastContentChild != null && !lastContentChild.isPageMarginBox() && !lastContentChild.isPageBox())
        {
          final String groupName = lastContentChild.getPageName();
          if (groupName != null && !groupName.equals(PageBox.AUTO_PAGE_NAME) && !observedNames.contains(groupName))
          {
            observedNames.add(groupName);
            final PageBox firstPageOfGroup = findPageBoxForName(lastContentChild, owner);
            // Group length in pages: owner page 5 with group start page 3 gives 1 + 5 - 3 = 3; it
            // stays 1 when the group starts here or no start page is found.
            int size = 1;
            if (firstPageOfGroup != null && firstPageOfGroup != owner)
            {
              size += owner.getPageNumber() - firstPageOfGroup.getPageNumber();
            }
            if (pageGroupData == null)
            {
              pageGroupData = new LinkedHashMap<>();
            }
            pageGroupData.put(groupName, size);
          }
          lastContentChild = lastContentChild.getFirstChildWithCondition(blockBox -> blockBox.isPageNameGiving());
        }
        groupDataReady = true;
      }
    }

    private PageBox findPageBoxForName( BlockBox start, PageBox startPage )
    {
      // Null for unnamed boxes and for boxes without an earlier twin when the previous page has a
      // different name.
      final String pageName = start.getPageName();
      if (pageName == null || pageName.equals(PageBox.AUTO_PAGE_NAME))
      {
        return null;
      }

      final PageBox previousPage =(PageBox)startPage.getPreviousPage();
      final boolean previouslyNamed = previousPage != null && pageName.equals(previousPage.getPageName2());
      if (!start.hasPreviousTwin() && !previouslyNamed)
      {
        return null;
      }

      // The first twin's page is the first candidate; it is rejected when it is this page and the
      // previous page is named differently.
      final BlockBox firstTwin = start.getFirstTwin();
      PageBox candidate = firstTwin.getPageBox();
      if (startPage == candidate && !previouslyNamed)
      {
        return null;
      }

      // When the first twin is not outermost on its page, the candidate's first-child chain is
      // searched for an earlier same-named box, recursing from there to reach the group's start.
      if (!firstTwin.isOutMostBox(BreakType.PAGE, true) && candidate.getIndex() > 0)
      {
        if (previouslyNamed && startPage == candidate)
        {
          candidate = previousPage;
        }
        BlockBox startBoxPage = candidate.getLastContentChild();
        while (startBoxPage != null && start != startBoxPage)
        {
          if (pageName.equals(startBoxPage.getPageName()))
          {
            final PageBox pageBox = findPageBoxForName(startBoxPage, candidate);
            if (pageBox != null)
            {
              candidate = pageBox;
            }
            return candidate;
          }
          startBoxPage = startBoxPage.getFirstChild();
        }
      }
      return candidate;
    }

    @Override
    public boolean isRoLastPage()
    {
      return isRoLastPageFlag;
    }

    @Override
    public String getPageName()
    {
      return pageName;
    }
  }

  private static class PageNameResult
  {
    /**
     * Default result: auto and continuable.
     */
    public String name = AUTO_PAGE_NAME;
    public boolean continuable = true;
  }

  public float getBleedToTrimDistance( final boolean horizontal, final boolean leadingEdge )
  {
    if (horizontal)
    {
      // Absolute gap between the bleed and trim edges on the chosen side of the horizontal axis.
      return Math.abs(getBleedBounds().getHorizontalEdge(leadingEdge) - getTrimBounds().getHorizontalEdge(leadingEdge));
    }
    else
    {
      return Math.abs(getBleedBounds().getVerticalEdge(leadingEdge) - getTrimBounds().getVerticalEdge(leadingEdge));
    }
  }

  public float getSheetToBleedDistance( final boolean horizontal, final boolean leadingEdge )
  {
    if (horizontal)
    {
      // Absolute gap between the sheet and bleed edges on the chosen side of the horizontal axis.
      return Math.abs(getSheetBounds().getHorizontalEdge(leadingEdge) - getBleedBounds().getHorizontalEdge(leadingEdge));
    }
    else
    {
      return Math.abs(getSheetBounds().getVerticalEdge(leadingEdge) - getBleedBounds().getVerticalEdge(leadingEdge));
    }
  }
}
