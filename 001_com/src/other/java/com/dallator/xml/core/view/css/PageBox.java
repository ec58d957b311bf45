/*
 * Models one layout page: from the page's computed CSS it derives five PDF page rectangles (media,
 * trim, crop, bleed, art), printer-mark painters and colour bars, then positions and paints them.
 * updateBoxStyle picks the page name from the first name-giving content box, rebuilds margin
 * boxes, and loads marks and box sizes. computeUsedValues then sizes the bounds from the media
 * box, layoutMarks positions boxes and marks, and paintPageBoxes and paintPrinterMarks draw them.
 * The five PDFPageBox fields are the shared state, and the bleed box is positioned against the
 * trim box. The class also reports available content heights for pagination and tests forced
 * left/right page breaks.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.xml.core.util.AngledMarkPainter;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.util.ColorBarPainter;
import com.dallator.xml.core.util.ColorBarPainterData;
import com.dallator.xml.core.util.RegistrationMarkPainter;
import com.dallator.xml.core.util.TagCreator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Box representing one page, holding its PDF page boxes (media, crop, trim,
 * bleed, art), printer marks, margin boxes and note areas.
 */

public class PageBox extends UndividableContainerBox {


    /**
     * One core unit; paintPageBoxes converts it with getCorePixel and rounds it to get the outline
     * stroke width.
     */
    private static final int unitValue = 1;

    /**
     * Full 8-bit channel value; the outline colours below use it for opaque alpha and for their
     * saturated channels.
     */
    private static final int maxColorValue = 255;

    /**
     * Opaque outline colours passed to Color(r, g, b, a): media black, bleed blue, crop cyan, trim
     * green, art red, used only by paintPageBoxes.
     */
    private static final Color mediaBoxColor = new Color(0, 0, 0, maxColorValue);
    private static final Color bleedBoxColor = new Color(0, 0, maxColorValue, maxColorValue);
    private static final Color cropBoxColor = new Color(0, maxColorValue, maxColorValue, maxColorValue);
    private static final Color trimBoxColor = new Color(0, maxColorValue, 0, maxColorValue);
    private static final Color artBoxColor = new Color(maxColorValue, 0, 0, maxColorValue);

    /**
     * Page name automatically assigned to pages.
     */
    public static final String DEFAULT_PAGE_NAME = "auto";

    /**
     * Page name being used by this page.
     */
    private String usedPageName = DEFAULT_PAGE_NAME;

    /**
     * Media height minus verticalSurrounding, refreshed by updateAvailableHeight;
     * getContainerContentHeight subtracts contentDelta from it.
     */
    private int availableHeight;
    /**
     * The page boxes hold CSS lengths and pixel sizes; loadBoxSizes fills them, positionAllBoxes
     * places them and the compute methods fix their used rectangles.
     */
    private PDFPageBox mediaBox = new PDFPageBox();
    private PDFPageBox cropBox = new PDFPageBox();
    private PDFPageBox trimBox = new PDFPageBox();
    private PDFPageBox bleedBox = new PDFPageBox(trimBox); // the base box of the bleed is the trim box
    private PDFPageBox artBox = new PDFPageBox();
    /**
     * Stays null unless -ro-marks-width is a length or percentage; marksStroke is built from its
     * pixel value and shared by all angled and registration marks.
     */
    private LengthProperty marksWidth = null;
    private BasicStroke marksStroke = null;
    private Color marksColor = null;
    /**
     * Four painters each, in the order top-left, top-right, bottom-right, bottom-left (see the
     * index use in positionCornerMarks); null when those marks are not requested.
     */
    private AngledMarkPainter[] cornerMarkPainters = null;
    private AngledMarkPainter[] sideMarkPainters = null;
    /**
     * Reused across style updates; only its height is reset in loadMarkPainter.
     */
    private RegistrationMarkPainter registrationMark = null;
    /**
     * Paint origins for the four registration marks, computed in positionRegistrationMarks and
     * read by paintRegistrationMarks.
     */
    private float registrationLeftX;
    private float registrationRightX;
    private float registrationCenterX;
    private float registrationTopY;
    private float registrationBottomY;
    private float registrationCenterY;
    /**
     * Eight slots, one per colour bar property; a slot is null when its property yields no
     * colours, and positioning and painting skip null slots.
     */
    private ColorBarPainter[] colorBars = null;

    /**
     * Created lazily by their getters, so refreshMarginBoxes can call removeContentBox on them
     * before any note was placed.
     */
    private PageNoteBoxManager footnoteArea;
    private PageNoteBoxManager sidenoteArea;

    /**
     * Amount subtracted from the available and maximal content heights; it is set only from
     * outside through setContentDelta.
     */
    private int contentDelta;

    /**
     * Creates a new PageBox.
     */

    public PageBox(ViewRoot root) {
        // A page has no DOM node, so null is passed as the node.
        super((Node) null, root, null);
    }

    /**
     * Linear scan of the children; returns the first margin box of the given type, or null when
     * the page has none of that type.
     */
    public final PageMarginBox getPageMarginBox(short marginBoxType) {
        for (BoxViewNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.isPageMarginBox()) {
                PageMarginBox marginBox = (PageMarginBox) child;
                if (marginBox.getMarginBoxType() == marginBoxType) {
                    return marginBox;
                }
            }
        }
        return null;
    }

    /**
     * Builds the footnote manager on first use and returns the same instance afterwards.
     */
    public final PageNoteBoxManager getFootnoteArea() {
        if (footnoteArea == null) {
            footnoteArea = new PageNoteBoxManager(this, "footnote");
        }
        return footnoteArea;
    }

    public final PageNoteBoxManager getSidenoteArea() {
        if (sidenoteArea == null) {
            sidenoteArea = new PageNoteBoxManager(this, "sidenote");
        }
        return sidenoteArea;
    }

    /**
     * Fixed type code identifying this view class.
     */
    public short getBoxViewType() {
        return 7;
    }

    public boolean isNormalFlow() {
        return false;
    }

    public boolean isAnonymous() {
        return false;
    }

    /**
     * Pages generate no pseudo-element boxes, so there is no list to return.
     */
    protected List getGeneratedBoxesBoxes(short pseudo) {
        return null;
    }

    /**
     * Page numbers are 1-based: the first child of the root (index 0) is page 1.
     */
    public int getPageNumber() {
        return getIndex() + 1;
    }

    /**
     * Left or right is decided by the styled document from the page number, so it changes if pages
     * are inserted or removed before this one.
     */
    public boolean isLeftPage() {
        return viewRoot.getCSSStyledDocument()
                .isLeftPageNumber(getPageNumber());
    }

    public boolean isRightPage() {
        return !isLeftPage();
    }

    /**
     * Value 157 maps to isRightPage and 159 to isLeftPage; any other value gives false.
     */
    public boolean isPageSide(short side) {
        switch (side) {

            case 157:
                return isRightPage();

            case 159:
                return isLeftPage();

            default:
                return false;
        }
    }

    public boolean isLastNormalFlowChildOnSplitContainer() {
        return true;
    }

    public final String getUsedPageName() {
        return usedPageName;
    }

    /**
     * Rebuilds margin boxes for the current page style: old margin boxes are detached, note
     * content boxes removed, then the view factory adds fresh margin boxes.
     */
    private final void refreshMarginBoxes() {
        BoxViewNode nextChild;
        // The next sibling is read before detaching, so the walk still continues if detaching
        // unlinks the current child.
        for (BoxViewNode child = getFirstChild(); child != null; child = nextChild) {
            nextChild = child.getNextSibling();
            if (child.isPageMarginBox()) {
                child.detachAllTwins();
            }
        }
        // The getters create the managers if needed, so these calls also work on a page that never
        // held notes.
        getFootnoteArea().removeContentBox();
        getSidenoteArea().removeContentBox();

        getViewRoot().getViewFactory().addPageMarginBoxes(this);
    }

    /**
     * The page style depends on both page number and usedPageName, so updateBoxStyle sets the name
     * before the style is read.
     */
    protected ComputedCSSStyleDeclaration determineComputedStyle() {
        return viewRoot.getCSSStyledDocument()
                .getPageStyle(getPageNumber(), getUsedPageName());
    }

    /**
     * Returns the live bounds object, not a copy; callers that change it move the page.
     */
    Rectangle getBoxRectangle() {
        return bounds;
    }

    /**
     * Fallback page size from the document at the output device resolution; loadBoxSizes scales it
     * by the page zoom.
     */
    private Dimension getDefaultPageSize() {
        return viewRoot.getCSSStyledDocument()
                .getPageDefaultSize(viewRoot.getOutputDeviceResolution());
    }

    public Rectangle getMediaRectangle() {
        return mediaBox.getRectangle();
    }

    /**
     * Chooses which rectangle serves as the crop box according to the crop box's "use other size"
     * code: 0 means its own size; 409 trim; 410 bleed; 412 and 414 give null, so no crop outline
     * is painted; 413 defers to the art box; anything else, or 413 with an art code of 412, gives
     * the media rectangle.
     */
    public Rectangle getCropRectangle() {
        short crop = cropBox.getUseOthersSize();
        switch (crop) {
            case 0:
                return cropBox.getRectangle();
            case 409:
                return getTrimRectangle();
            case 410:
                return getBleedRectangle();
            case 412:
            case 414:
                return null;
            case 413:
                // Falls through to default when the art code is 412; getArtRectangle's default
                // branch checks for crop code 413, so the two methods never call each other back
                // and forth.
                if (artBox.getUseOthersSize() != 412) {
                    // special case, resolved by getArtRectangle
                    return getArtRectangle();
                } // else: use default
            default:
                return getMediaRectangle();
        }
    }

    public Rectangle getBleedRectangle() {
        return bleedBox.getRectangle();
    }

    public Rectangle getTrimRectangle() {
        return trimBox.getRectangle();
    }

    /**
     * Same scheme for the art box: 0 own size, 409 trim, 410 bleed, 411 media, 413 and 414 give
     * null; otherwise media when the crop box defers to art, else the crop rectangle.
     */
    public Rectangle getArtRectangle() {
        short art = artBox.getUseOthersSize();
        switch (art) {
            case 0:
                return artBox.getRectangle();
            case 409:
                return getTrimRectangle();
            case 410:
                return getBleedRectangle();
            case 411:
                return getMediaRectangle();
            case 413:
            case 414:
                return null;
            default:
                // Avoids recursion: getCropRectangle with code 413 would call back into this
                // method.
                if (cropBox.getUseOthersSize() == 413) {
                    return getMediaRectangle();
                } else {
                    return getCropRectangle();
                }
        }
    }

    /**
     * Returns the media box's length objects themselves, so changes through them alter the media
     * size.
     */
    public LengthProperty getSizeHeightValue() {
        return mediaBox.getHeight();
    }

    public LengthProperty getSizeWidthValue() {
        return mediaBox.getWidth();
    }

    public int getMediaWidth() {
        return mediaBox.getWidthPixel();
    }

    public int getMediaHeight() {
        return mediaBox.getHeightPixel();
    }

    public int getTrimWidth() {
        return trimBox.getWidthPixel();
    }

    public int getTrimHeight() {
        return trimBox.getHeightPixel();
    }

    /*
     * The pageBox returns the trim box
     */
    public Rectangle getMarginBounds() {
        return getTrimRectangle();
    }

    public short getContainerType() {
        return 2;
    }

    /**
     * Order matters: the page name must be known before the style is computed, margin boxes must
     * exist before the superclass update, and marks and box sizes are loaded from the resulting
     * computed style.
     */
    void updateBoxStyle() {
        usedPageName = findPageName();
        refreshMarginBoxes();
        super.updateBoxStyle();
        float pageZoom = viewRoot.getPageSizeMultiplier();

        // Mark lengths use the page zoom times the pixel conversion factor, matching the scale
        // used for the box sizes.
        loadPrinterMarks(viewRoot.getCssPixelResolution(), pageZoom * viewRoot.getPixelConversionFactor());
        loadBoxSizes(pageZoom);

        // The page's own width and height are auto; computeUsedValues later sets them in pixels
        // from the media box.
        widthProperty.setFromCSSValue(CSSStyleDeclarationImplStatics.VALUE_AUTO, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
        heightProperty.setFromCSSValue(CSSStyleDeclarationImplStatics.VALUE_AUTO, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());

        // Margins are scaled by the page zoom as well, so they stay proportional to the zoomed
        // page boxes.
        margin.setFromStyle(getComputedStyle(), viewRoot.getCssPixelResolution(), pageZoom * viewRoot.getPixelConversionFactor());
    }

    /**
     * Loads the media, trim, bleed, crop and art sizes from their CSS properties, reconciles them,
     * centres trim, crop and art in the media box, and positions all boxes.
     */
    private void loadBoxSizes(float pageZoom) {

        CSSValueImpl cssValue = getCSSValue("-ro-media-size");
        boolean mediaSet = mediaBox.loadPropertyValue(cssValue, viewRoot, pageZoom);

        cssValue = getCSSValue("size");
        boolean trimSet = trimBox.loadPropertyValue(cssValue, viewRoot, pageZoom);
        // Without a size property the trim box takes the document's default size scaled by the
        // zoom, e.g. 800 px at zoom 1.5 gives 1200 px; trimSet is true after this step.
        if (!trimSet) {
            Dimension defaultsize = getDefaultPageSize();
            trimBox.getWidth()
                    .setPixel(Math.round(defaultsize.width * pageZoom));
            trimBox.getHeight()
                    .setPixel(Math.round(defaultsize.height * pageZoom));
            trimSet = true;
        }

        cssValue = getCSSValue("-ro-bleed-width");
        boolean bleedSet = bleedBox.loadPropertyValue(cssValue, viewRoot, pageZoom);

        cssValue = getCSSValue("-ro-crop-size");
        boolean cropSet = cropBox.loadPropertyValue(cssValue, viewRoot, pageZoom);

        // An explicit media size wins and the other boxes are fitted into it; otherwise the media
        // size is derived from trim (or crop) plus bleed.
        if (mediaSet) {
            resolveBoxSizes(cropSet, trimSet, bleedSet);
        } else if (trimSet) {
            sizeMediaFromBoxes(cropSet, bleedSet);
        } else if (cropSet) {
            sizeTrimFromCrop(bleedSet);
        }

        cssValue = getCSSValue("-ro-art-size");
        boolean artSet = artBox.loadPropertyValue(cssValue, viewRoot, pageZoom);
        // Without an art size the art box copies the trim size.
        if (!artSet) {
            artBox.getWidth()
                    .setPixel(trimBox.getWidthPixel());
            artBox.getHeight()
                    .setPixel(trimBox.getHeightPixel());
        }

        // Centring uses integer division; media 601 and trim 560 give offset 20, leaving the odd
        // pixel on the far side.
        trimBox.setOffsetX((mediaBox.getWidthPixel() - trimBox.getWidthPixel()) / 2);
        trimBox.setOffsetY((mediaBox.getHeightPixel() - trimBox.getHeightPixel()) / 2);

        cropBox.setOffsetX((mediaBox.getWidthPixel() - cropBox.getWidthPixel()) / 2);
        cropBox.setOffsetY((mediaBox.getHeightPixel() - cropBox.getHeightPixel()) / 2);

        artBox.setOffsetX((mediaBox.getWidthPixel() - artBox.getWidthPixel()) / 2);
        artBox.setOffsetY((mediaBox.getHeightPixel() - artBox.getHeightPixel()) / 2);

        // The bleed box is offset back by its left and top bleed, so its rectangle begins before
        // the trim box it is based on.
        bleedBox.setOffsetX(-bleedBox.getLeftPixel());
        bleedBox.setOffsetY(-bleedBox.getTopPixel());

        // Runs after the offsets are set so the rectangles reflect the new sizes.
        positionAllBoxes();
    }

    /**
     * Fits crop, trim and bleed sizes to an explicitly set media size.
     */
    private void resolveBoxSizes(boolean cropSet, boolean trimSet, boolean bleedSet) {
        int newWidth;
        int newHeight;

        // An explicit crop size is clamped to the media size in each direction; without one, crop
        // equals media.
        if (cropSet) {
            newWidth = cropBox.getWidthPixel();
            if (newWidth > mediaBox.getWidthPixel()) {
                cropBox.getWidth()
                        .setPixel(mediaBox.getWidthPixel());
                newWidth = cropBox.getWidthPixel();
            }

            newHeight = cropBox.getHeightPixel();
            if (newHeight > mediaBox.getHeightPixel()) {
                cropBox.getHeight()
                        .setPixel(mediaBox.getHeightPixel());
                newHeight = cropBox.getHeightPixel();
            }

        } else {
            cropBox.getWidth()
                    .setPixel(mediaBox.getWidthPixel());
            cropBox.getHeight()
                    .setPixel(mediaBox.getHeightPixel());
            newWidth = cropBox.getWidthPixel();
            newHeight = cropBox.getHeightPixel();
        }

        // A trim size larger than the media is clamped, and the bleed on that axis is zeroed since
        // no room is left for it.
        if (trimSet) {
            int maxWidth = mediaBox.getWidthPixel();
            if (trimBox.getWidthPixel() > maxWidth) {
                trimBox.getWidth()
                        .setPixel(maxWidth);
                bleedBox.getLeft()
                        .setPixel(0.0F);
                bleedBox.getRight()
                        .setPixel(0.0F);
            }

            int maxHeight = mediaBox.getHeightPixel();
            if (trimBox.getHeightPixel() > maxHeight) {
                trimBox.getHeight()
                        .setPixel(maxHeight);
                bleedBox.getTop()
                        .setPixel(0.0F);
                bleedBox.getBottom()
                        .setPixel(0.0F);
            }

            // If trim plus bleed exceeds the media, the excess is removed from both bleeds; e.g.
            // media 100, trim 90, bleeds 8 and 5: total 103, delta -1, start 7, end 5 + (-2) = 3,
            // sum 100.
            if (bleedSet) {
                int bLeft = bleedBox.getLeft()
                        .getPixel();
                int bRight = bleedBox.getRight()
                        .getPixel();
                // newSize is trim plus the two bleeds on the horizontal axis; the same steps
                // repeat below for the vertical axis.
                int newSize = bLeft + bRight + trimBox.getWidthPixel();
                if (newSize > maxWidth) {
                    int deltaPix = (maxWidth - newSize) / 2;
                    // Adding the non-positive delta shrinks each side; the end side also takes the
                    // rounding remainder, so the sum fits the media width exactly.
                    int bLeftPix = bLeft + deltaPix;
                    int bRightPix = bRight + (maxWidth - newSize - deltaPix);
                    // A negative start bleed is moved onto the end side; e.g. bleeds 0 and 20,
                    // trim 90, media 100: delta -5 gives -5 and 15, then 0 and 10.
                    if (bLeftPix < 0) {
                        bRightPix = bRightPix + bLeftPix;
                        bLeftPix = 0;
                    }
                    if (bRightPix < 0) {
                        // A negative end bleed is taken from the start side in the same way.
                        int adjustedStart, adjustedEnd;
                        // E.g. start 15 and end -5 become 10 and 0; if the start cannot cover the
                        // deficit, both bleeds become 0.
                        if (bLeftPix >= -bRightPix) {
                            adjustedStart = bLeftPix + bRightPix;
                            adjustedEnd = 0;
                        } else {
                            adjustedStart = 0;
                            adjustedEnd = 0;
                        }
                        bLeftPix = adjustedStart;
                        bRightPix = adjustedEnd;
                    }
                    // The reduced left and right bleeds are written back.
                    bleedBox.getLeft()
                            .setPixel(bLeftPix);
                    bleedBox.getRight()
                            .setPixel(bRightPix);
                }

                // The vertical axis reuses the start/end names for top and bottom bleed.
                bLeft = bleedBox.getTop()
                        .getPixel();
                bRight = bleedBox.getBottom()
                        .getPixel();
                newSize = bLeft + bRight + trimBox.getHeightPixel();
                // Same reduction as for width: the top takes half of the negative excess and the
                // bottom the rest plus the rounding remainder.
                if (newSize > maxHeight) {
                    int deltaPix = (maxHeight - newSize) / 2;
                    int bLeftPix = bLeft + deltaPix;
                    int bRightPix = bRight + (maxHeight - newSize - deltaPix);
                    if (bLeftPix < 0) {
                        bRightPix = bRightPix + bLeftPix;
                        bLeftPix = 0;
                    }
                    if (bRightPix < 0) {
                        int adjustedStart, adjustedEnd;
                        if (bLeftPix >= -bRightPix) {
                            adjustedStart = bLeftPix + bRightPix;
                            adjustedEnd = 0;
                        } else {
                            adjustedStart = 0;
                            adjustedEnd = 0;
                        }
                        bLeftPix = adjustedStart;
                        bRightPix = adjustedEnd;
                    }
                    // Writes back the reduced top and bottom bleeds.
                    bleedBox.getTop()
                            .setPixel(bLeftPix);
                    bleedBox.getBottom()
                            .setPixel(bRightPix);
                }

            } else {

                // Without an explicit bleed, all four bleeds are zero.
                bleedBox.getLeft()
                        .setPixel(0.0F);
                bleedBox.getRight()
                        .setPixel(0.0F);
                bleedBox.getTop()
                        .setPixel(0.0F);
                bleedBox.getBottom()
                        .setPixel(0.0F);
            }

        } else {
            // Without an explicit trim size the trim box takes the crop size computed above, and
            // all bleeds are zero.
            trimBox.getWidth()
                    .setPixel(newWidth);
            trimBox.getHeight()
                    .setPixel(newHeight);
            bleedBox.getLeft()
                    .setPixel(0.0F);
            bleedBox.getRight()
                    .setPixel(0.0F);
            bleedBox.getTop()
                    .setPixel(0.0F);
            bleedBox.getBottom()
                    .setPixel(0.0F);
        }

    }

    /**
     * Derives the media size from the trim size plus any bleed; an explicit larger crop size
     * widens the media per axis, e.g. trim 500 + bleeds 10 + 10 = 520, crop 600 gives media width
     * 600.
     */
    private void sizeMediaFromBoxes(boolean cropSet, boolean bleedSet) {
        int newWidth = trimBox.getWidthPixel();
        int newHeight = trimBox.getHeightPixel();

        if (bleedSet) {
            newWidth = newWidth + bleedBox.getLeftPixel() + bleedBox.getRightPixel();
            newHeight = newHeight + bleedBox.getTopPixel() + bleedBox.getBottomPixel();
        }

        // The crop box keeps its own size here; only the media grows to contain it.
        if (cropSet) {

            int cropSize = cropBox.getWidthPixel();
            if (cropSize > newWidth) {
                mediaBox.getWidth()
                        .setPixel(cropSize);
            } else {
                mediaBox.getWidth()
                        .setPixel(newWidth);
            }

            cropSize = cropBox.getHeight()
                    .getPixel();
            if (cropSize > newHeight) {
                mediaBox.getHeight()
                        .setPixel(cropSize);
            } else {
                mediaBox.getHeight()
                        .setPixel(newHeight);
            }

        } else {
            // Without a crop size, crop and media both equal trim plus bleed.
            mediaBox.getWidth()
                    .setPixel(newWidth);
            mediaBox.getHeight()
                    .setPixel(newHeight);
            cropBox.getWidth()
                    .setPixel(newWidth);
            cropBox.getHeight()
                    .setPixel(newHeight);
        }

    }

    /**
     * Makes trim equal to crop and the media equal to crop plus bleed, or to crop alone without
     * bleed.
     */
    private void sizeTrimFromCrop(boolean bleedSet) {
        int newWidth;
        int newHeight;
        trimBox.getWidth()
                .setPixel(cropBox.getWidthPixel());
        trimBox.getHeight()
                .setPixel(cropBox.getHeightPixel());

        if (bleedSet) {
            newWidth = cropBox.getWidthPixel() + bleedBox.getLeftPixel() + bleedBox.getRightPixel();
            newHeight = cropBox.getHeightPixel() + bleedBox.getTopPixel() + bleedBox.getBottomPixel();

        } else {
            newWidth = cropBox.getWidthPixel();
            newHeight = cropBox.getHeightPixel();
        }

        mediaBox.getWidth()
                .setPixel(newWidth);
        mediaBox.getHeight()
                .setPixel(newHeight);
    }

    /**
     * Rebuilds printer-mark painters, stroke, colour and colour bars from the -ro-marks* and
     * colour bar properties; lengths use the given resolution and scale.
     */
    private final void loadPrinterMarks(int cssResolution, float lengthScale) {
        CSSColorConverter CSSColorConverter = viewRoot.getColorConverter();
        // When a colour space other than CMYK is enforced, the mark painters, width, stroke and
        // colour are all cleared and the method returns before colour bars are loaded.
        if (CSSColorConverter.isEnforceColorSpace() && (CSSColorConverter.getPreferredColorSpace() != CSSColorConverter.COLOR_SPACE_CMYK)) {
            // no CMYK color space: don't paint any marks
            cornerMarkPainters = null;
            sideMarkPainters = null;
            registrationMark = null;
            marksWidth = null;
            marksStroke = null;
            marksColor = null;
            return;
        }

        // -ro-marks may be a single keyword or a list; each item adds its own painter kind through
        // loadMarkPainter.
        CSSValueImpl value = getCSSValue("-ro-marks");

        if (value != null) {

            if (value.isValueList()) {
                int length = value.getLength();
                for (int i = 0; i < length; i++) {
                    loadMarkPainter((CSSValueImpl) value.item(i), cssResolution, lengthScale);
                }
            } else if (value.isString()) {
                loadMarkPainter(value, cssResolution, lengthScale);
            }
        } else {
            // Without the property no mark painter is kept from a previous update.
            cornerMarkPainters = null;
            sideMarkPainters = null;
            registrationMark = null;
        }

        // The stroke exists only with a length or percentage width; positionRegistrationMarks is
        // skipped in updateMarkPositions when it is null.
        value = getCSSValue("-ro-marks-width");
        if ((value != null) && value.isLengthOrPercentage()) {
            if (marksWidth == null) {
                marksWidth = new LengthProperty();
            }
            marksWidth.setFromCSSValue(value, cssResolution, lengthScale);
            marksStroke = new BasicStroke(marksWidth.pixel);
        } else {
            marksWidth = null;
            marksStroke = null;
        }

        // May be null; it is passed to every painter as is.
        marksColor = getColorValue("-ro-marks-color");

        // One slot per name in COLORBAR_PROPERTY_NAMES, which the loop indexes for the first eight
        // entries.
        colorBars = new ColorBarPainter[8];
        String[] colorBarPropNames = ColorBarPainter.COLORBAR_PROPERTY_NAMES;
        for (int i = 0; i < colorBars.length; i++) {
            colorBars[i] = loadColorBar(colorBarPropNames[i], cssResolution, lengthScale);
        }

    }

    /**
     * Value 409 creates four corner painters and 410 four side painters, replacing earlier arrays;
     * 414 creates the registration painter once and resets its height; other values and null do
     * nothing.
     */
    private void loadMarkPainter(CSSValueImpl value, int cssResolution, float lengthScale) {
        if (value == null) {
            return;
        }
        // The mark keyword is compared by its numeric code, not by its text.
        short printerMark = value.getNumericalStringValue();
        switch (printerMark) {
            case 409:
                cornerMarkPainters = new AngledMarkPainter[4];
                for (int i = 0; i < cornerMarkPainters.length; i++) {
                    cornerMarkPainters[i] = new AngledMarkPainter();
                }
                break;
            case 410:
                sideMarkPainters = new AngledMarkPainter[4];
                for (int i = 0; i < sideMarkPainters.length; i++) {
                    sideMarkPainters[i] = new AngledMarkPainter();
                }
                break;
            case 414:
                // An existing registration painter is kept and only gets its height recomputed for
                // the new resolution and scale.
                if (registrationMark == null) {
                    registrationMark = new RegistrationMarkPainter();
                }
                registrationMark.setHeight(cssResolution, lengthScale);
                break;
        }
    }

    /**
     * Returns a configured colour bar for one property, or null when the property gives no
     * colours.
     */
    private final ColorBarPainter loadColorBar(String propname, int cssResolution, float lengthScale) {
        CSSValueImpl value = getCSSValue(propname);
        Color[] colorBarColors = parseColors(value);

        // An empty or missing colour list yields null, so that slot is skipped when positioning
        // and painting.
        if ((colorBarColors != null) && (colorBarColors.length > 0)) {
            ColorBarPainter bar = new ColorBarPainter(viewRoot.getColorBarPainterData());
            bar.setColors(colorBarColors);
            // Property names map to positions 0 to 7 in the order top-left, top-right,
            // bottom-left, bottom-right, left-top, left-bottom, right-top, right-bottom; names are
            // compared case-insensitively.
            if (propname.equalsIgnoreCase("-ro-colorbar-top-left")) {
                bar.setPosition((short) 0);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-top-right")) {
                bar.setPosition((short) 1);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-bottom-left")) {
                bar.setPosition((short) 2);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-bottom-right")) {
                bar.setPosition((short) 3);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-left-top")) {
                bar.setPosition((short) 4);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-left-bottom")) {
                bar.setPosition((short) 5);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-right-top")) {
                bar.setPosition((short) 6);
            } else if (propname.equalsIgnoreCase("-ro-colorbar-right-bottom")) {
                bar.setPosition((short) 7);
            }
            // Resolution data is set before preCalculate, which works from it.
            bar.setResolutionData(cssResolution, lengthScale);
            bar.preCalculate();

            return bar;
        }

        return null;
    }

    /**
     * Turns a colour bar value into colours: a list converts item by item, a single colour gives a
     * one-element array, and a keyword selects a predefined set.
     */
    private final Color[] parseColors(CSSValueImpl value) {
        if (value != null) {
            if (value.isValueList()) {
                int length = value.getLength();
                Color[] colors = new Color[length];
                for (int i = 0; i < length; i++) {
                    colors[i] = toColor((CSSValueImpl) value.item(i));
                }

                return colors;
            } else if (value.isColor()) {
                Color color = toColor(value);
                if (color != null) {

                    return new Color[]{color};
                }
            } else if (value.isString()) {

                // Keyword 415 returns the gradient tint set and 416 the progressive set, but only
                // when the shared colour bar data exists and has colours; otherwise null.
                ColorBarPainterData colorbarData = viewRoot.getColorBarPainterData();
                if ((colorbarData != null) && colorbarData.isColorsAvailable()) {

                    int type = value.getNumericalStringValue();
                    switch (type) {
                        case 415:
                            return colorbarData.getGradientTint();
                        case 416:
                            return colorbarData.getProgressiveColor();
                        default:
                            break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Bounds take the media size before the superclass computes surroundings; the content width is
     * then media width minus horizontalSurrounding and the content height the available height.
     */
    public void computeUsedValues() {
        // Set first because the superclass computation reads the bounds.
        bounds.width = mediaBox.getWidthPixel();
        bounds.height = mediaBox.getHeightPixel();

        super.computeUsedValues();

        // Also refreshes the style, so verticalSurrounding is current when the height is derived.
        updateAvailableHeight();
        int pageWidth = mediaBox.getWidth().pixel - horizontalSurrounding;
        widthProperty.setPixel(pageWidth);
        heightProperty.setPixel(availableHeight);
        Rectangle rect = getContentBounds();
        // The content rectangle is widened again to the full media size after the superclass
        // computation.
        rect.width = mediaBox.getWidthPixel();
        rect.height = mediaBox.getHeightPixel();

        // Trim is computed before crop and art, whose rectangle choice can refer to it.
        computeMediaRectangle();
        computeTrimRectangle();
        computeCropRectangle();
        computeBleedRectangle();
        computeArtRectangle();
    }

    /**
     * Available height is the media height minus all vertical surroundings; e.g. media 1000,
     * surroundings 120 gives 880.
     */
    private void updateAvailableHeight() {

        updateStyle();
        availableHeight = mediaBox.getHeight().pixel - verticalSurrounding;
    }

    private void computeMediaRectangle() {
        mediaBox.computeUsedRectangle();
    }

    private void computeCropRectangle() {
        cropBox.computeUsedRectangle();
    }

    private void computeBleedRectangle() {
        bleedBox.computeUsedRectangle();
    }

    private void computeTrimRectangle() {
        trimBox.computeUsedRectangle();
    }

    private void computeArtRectangle() {
        artBox.computeUsedRectangle();
    }

    /**
     * Marks are placed relative to the currently chosen trim, bleed and media rectangles.
     */
    private void updateMarkPositions() {
        Rectangle trimBox = getTrimRectangle();
        Rectangle bleedBox = getBleedRectangle();
        Rectangle mediaBox = getMediaRectangle();

        // Corner marks need room outside the trim box in both directions, otherwise they are not
        // repositioned.
        if ((mediaBox.width > trimBox.width) && (mediaBox.height > trimBox.height)) {
            positionCornerMarks(trimBox, bleedBox, mediaBox);
        }

        // Side marks, registration marks and colour bars need space outside the bleed box in both
        // directions.
        if ((mediaBox.width > bleedBox.width) && (mediaBox.height > bleedBox.height)) {
            positionSideMarks(bleedBox, mediaBox);
            // Registration marks use the stroke width, so they are positioned only when
            // -ro-marks-width was set.
            if (marksStroke != null) {
                positionRegistrationMarks(bleedBox, marksStroke.getLineWidth());
            }

            positionColorBars(trimBox, bleedBox);
        }
    }

    /**
     * Each corner mark runs from a trim corner to the matching media corner, offset by 0.66 of the
     * bleed-to-trim distance.
     */
    private void positionCornerMarks(Rectangle trimBox, Rectangle bleedBox, Rectangle mediaBox) {
        if (cornerMarkPainters != null) {
            // E.g. bleed x 10 and trim x 30 give offsetX0 = -20 * 0.66 = -13.2; the far-side
            // offsets use the right and bottom edges.
            float offsetShape = 0.66F;
            float offsetX0 = (bleedBox.x - trimBox.x) * offsetShape;
            float offsetX1 = (bleedBox.x + bleedBox.width - trimBox.x - trimBox.width) * offsetShape;
            float offsetY0 = (bleedBox.y - trimBox.y) * offsetShape;
            float offsetY1 = (bleedBox.y + bleedBox.height - trimBox.y - trimBox.height) * offsetShape;

            // Indexes 0 and 1 are the top corners.
            AngledMarkPainter painter = cornerMarkPainters[0];
            configureAngledMark(painter, trimBox.x, trimBox.y, mediaBox.x, mediaBox.y, offsetX0, offsetY0);
            painter = cornerMarkPainters[1];
            configureAngledMark(painter, trimBox.x + trimBox.width, trimBox.y, mediaBox.x + mediaBox.width, mediaBox.y, offsetX1, offsetY0);

            // Index 3 is the bottom-left and index 2 the bottom-right corner.
            painter = cornerMarkPainters[3];
            configureAngledMark(painter, trimBox.x, trimBox.y + trimBox.height, mediaBox.x, mediaBox.y + mediaBox.height, offsetX0, offsetY1);

            painter = cornerMarkPainters[2];
            configureAngledMark(painter,
                    trimBox.x + trimBox.width,
                    trimBox.y + trimBox.height,
                    mediaBox.x + mediaBox.width,
                    mediaBox.y + mediaBox.height,
                    offsetX1,
                    offsetY1);
        }

    }

    /**
     * Side marks use the bleed corners instead of trim corners and have no offset; the index order
     * matches the corner marks.
     */
    private void positionSideMarks(Rectangle bleedBox, Rectangle mediaBox) {
        if (sideMarkPainters != null) {
            AngledMarkPainter painter = sideMarkPainters[0];
            configureAngledMark(painter, bleedBox.x, bleedBox.y, mediaBox.x, mediaBox.y, 0f, 0f);

            painter = sideMarkPainters[1];
            configureAngledMark(painter, bleedBox.x + bleedBox.width, bleedBox.y, mediaBox.x + mediaBox.width, mediaBox.y, 0f, 0f);

            painter = sideMarkPainters[3];
            configureAngledMark(painter, bleedBox.x, bleedBox.y + bleedBox.height, mediaBox.x, mediaBox.y + mediaBox.height, 0f, 0f);

            painter = sideMarkPainters[2];
            configureAngledMark(painter,
                    bleedBox.x + bleedBox.width,
                    bleedBox.y + bleedBox.height,
                    mediaBox.x + mediaBox.width,
                    mediaBox.y + mediaBox.height,
                    0f,
                    0f);
        }
    }

    /**
     * Every angled mark gets the same shared colour and stroke; either may be null.
     */
    private void configureAngledMark(
            AngledMarkPainter cornerMark,
            int markX0,
            int markY0,
            int markX1,
            int markY1,
            float offsetX,
            float offsetY) {

        cornerMark.setMark(markX0, markY0, markX1, markY1);
        cornerMark.setHorizontalOffset(offsetX);
        cornerMark.setVerticalOffset(offsetY);
        cornerMark.setColor(marksColor);
        cornerMark.setStroke(marksStroke);

    }

    /**
     * Places the four registration marks just outside the bleed box: left and top shifted out by
     * the mark thickness, right and bottom starting at the bleed edge, and the centred ones half a
     * thickness before the midpoint.
     */
    private void positionRegistrationMarks(Rectangle bleedBox, float strokeWidth) {
        if (registrationMark != null) {
            float thickness = registrationMark.getHeight();

            // The thickness is the painter height set in loadMarkPainter.
            registrationLeftX = bleedBox.x - thickness;
            registrationRightX = bleedBox.x + bleedBox.width;
            // E.g. bleed x 20, width 500, thickness 10: 20 + 250 - 5 = 265; the width is halved
            // with integer division.
            registrationCenterX = bleedBox.x + (bleedBox.width / 2) - (thickness / 2f);

            registrationTopY = bleedBox.y - thickness;
            registrationBottomY = bleedBox.y + bleedBox.height;
            registrationCenterY = bleedBox.y + (bleedBox.height / 2) - (thickness / 2f);

            registrationMark.setMark(thickness, strokeWidth);
            registrationMark.setColor(marksColor);
            registrationMark.computeShape();
        }
    }

    private void positionColorBars(Rectangle trimBox, Rectangle bleedBox) {
        if (colorBars != null) {
            for (int i = 0; i < colorBars.length; i++) {
                if (colorBars[i] != null) {
                    colorBars[i].determinePosition(trimBox, bleedBox);
                }
            }
        }
    }

    /**
     * Content height left for the page flow after contentDelta; it uses the stored availableHeight
     * without recomputing it.
     */
    public final int getContainerContentHeight() {
        return availableHeight - contentDelta;
    }

    /**
     * Recomputes the height from the current style before returning it, unlike
     * getContainerContentHeight.
     */
    public int getContentAvailableHeight() {
        updateAvailableHeight();
        return availableHeight;
    }

    /**
     * Height available on the following page; an existing next page answers itself, otherwise the
     * value is computed from the page style the next number would get with this page's name.
     */
    public int getNextContainerContentHeight() {
        // The cast assumes every sibling of a page is a PageBox.
        if (!isLastChild()) {
            return ((PageBox) nextSibling).getContentAvailableHeight();
        }

        int availableHeight;
        // The next page is assumed to use the same page name as this one.
        int nextPage = getPageNumber() + 1;
        CSSStyleDeclarationImpl style = viewRoot.getCSSStyledDocument()
                .getPageStyle(nextPage, getUsedPageName());
        CSSValueImpl size = (CSSValueImpl) style.getPropertyCSSValueSimple("size");
        int cssResolution = viewRoot.getCssPixelResolution();
        float pixelConversionFactor = viewRoot.getPixelConversionFactor();
        LengthProperty paddingTop = new LengthProperty(style, "padding-top", cssResolution, pixelConversionFactor);
        LengthProperty paddingBottom = new LengthProperty(style, "padding-bottom", cssResolution, pixelConversionFactor);
        LengthProperty borderTop = new LengthProperty(style, "border-top-width", cssResolution, pixelConversionFactor);
        LengthProperty borderBottom = new LengthProperty(
                style,
                "border-bottom-width",
                cssResolution,
                pixelConversionFactor);

        LengthProperty marginTop = new LengthProperty(style, "margin-top", cssResolution, pixelConversionFactor);
        LengthProperty marginBottom = new LengthProperty(style, "margin-bottom", cssResolution, pixelConversionFactor);
        // A value list is treated as width and height, with item 1 as the height; any other size
        // value falls back to the default page height.
        if (size.getCssValueType() == 2) {
            // value list: second item is the page height
            LengthProperty pageHeight = new LengthProperty((CSSValueImpl) size.item(1), cssResolution, pixelConversionFactor);
            availableHeight = pageHeight.pixel;
        } else {
            availableHeight = getDefaultPageSize().height;
        }

        // Each surrounding length gets the page height through computeAbsolute before its pixel
        // value is used.
        paddingTop.computeAbsolute(availableHeight);
        paddingBottom.computeAbsolute(availableHeight);
        borderTop.computeAbsolute(availableHeight);
        marginBottom.computeAbsolute(availableHeight);
        borderBottom.computeAbsolute(availableHeight);
        marginTop.computeAbsolute(availableHeight);
        // E.g. height 1000 minus padding 20 + 20, border 0 + 0 and margin 50 + 50 gives 860.
        availableHeight = availableHeight - paddingTop.pixel - paddingBottom.pixel - borderTop.pixel - borderBottom.pixel - marginTop.pixel - marginBottom.pixel;
        return availableHeight;
    }

    /**
     * Reports layout progress while the root is still initialising; the total is the page number
     * itself on the last page, otherwise an estimate.
     */
    public void updateProgressIndicator() {
        if ((viewRoot.progressMonitor != null) && !viewRoot.isInitialized()) {

            int pageNumber = getPageNumber();
            int totalPages;
            if (isLastChild()) {
                totalPages = pageNumber;
            } else {
                BoxViewNode last;
                // Walks back from this page's last descendant until it reaches a node whose id
                // does not exceed the root's first child id.
                for (last = getLastDescendant(); last.getId() > viewRoot.getFirstChild().getId(); last = last.iteratePreviousBoxViewNode()) {
                    //do nothing!
                }

                // Linear estimate: root first child id times page number, divided by that node's
                // id plus tree depth minus one; e.g. 1000 * 3 / (299 + 2 - 1) = 10.
                int linearTotal = Math.round(
                        (float) (viewRoot.getFirstChild().getId() * pageNumber) / (last.getId() + last.getTreeDepth() - 1));
                // The estimate is raised to at least one more than the current page, since this
                // page is not the last.
                if (linearTotal <= pageNumber) {
                    linearTotal = pageNumber + 1;
                }
                // Never reports fewer pages than the root already knows of.
                totalPages = Math.max(linearTotal, viewRoot.getTotalPages());
            }
            viewRoot.progressMonitor.pageLayouted(pageNumber, totalPages);
        }
    }

    /**
     * Based on the full media height, without surroundings.
     */
    public int getMaxAvailableContentHeight() {
        return mediaBox.getHeightPixel() - contentDelta;
    }

    public void setContentDelta(int delta) {
        contentDelta = delta;
    }

    public int getContentDelta() {
        return contentDelta;
    }

    /**
     * The given width and height are ignored: the page is laid out at its media width with zero
     * remaining height, after refreshing its style.
     */
    void relayoutBounds(int x, int y, int width, int remainingHeight) {
        updateStyle();
        super.relayoutBounds(x, y, mediaBox.getWidthPixel(), 0);
        updateProgressIndicator();
    }

    /**
     * Scans from the last child backwards and returns the first one that is neither a margin nor a
     * note box, or null.
     */
    public BoxViewNode getPageContentChild() {
        BoxViewNode child = getLastChild();
        while ((child != null) && (child.isPageMarginBox() || child.isPageNoteBox())) {
            child = child.getPreviousSibling();
        }

        return child;
    }

    /**
     * Walks back through earlier pages until one has a content child; null if none has.
     */
    public BoxViewNode getLatestPageContentChild() {
        BoxViewNode ret = null;
        PageBox page = this;
        while (page != null) {
            ret = page.getPageContentChild();
            if (ret == null) {
                page = (PageBox) page.getPreviousSibling();
            } else {
                page = null;
            }
        }
        return ret;
    }

    /**
     * Searches from the last child backwards; the type is matched case-insensitively.
     */
    public PageNoteBox getNoteBox(String type) {
        for (BoxViewNode child = getLastChild(); child != null; child = child.getPreviousSibling()) {
            if (child.isPageNoteBox()) {
                PageNoteBox noteBox = (PageNoteBox) child;
                if (noteBox.getType()
                        .equalsIgnoreCase(type)) {
                    return noteBox;
                }
            }
        }
        return null;
    }

    /**
     * Prefers the first box with a non-auto page name; otherwise the first name-giving box found;
     * null if the content has none.
     */
    public final BoxView findNameGivingChild() {
        PageNameSearchResult result = findPageNameBox(getPageContentChild(), null);
        if (result != null) {
            if (result.firstNonAutoBox != null) {
                return result.firstNonAutoBox;
            }
            return result.firstBox;
        }
        return null;
    }

    /**
     * Follows the first-child chain from the given node, recording the first name-giving box and
     * stopping at the first non-auto name; table rows search each cell and end the descent.
     */
    private PageNameSearchResult findPageNameBox(BoxViewNode child, PageNameSearchResult result) {
        while (child != null) {
            if (child.isPageNameGiving()) {
                if (result == null) {
                    result = new PageNameSearchResult();
                }
                String pageName = ((BlockBoxView) child).getPageName();
                if ((pageName != null) && !pageName.equalsIgnoreCase(DEFAULT_PAGE_NAME)) {
                    result.firstNonAutoBox = (BoxView) child;
                    return result;
                }
                if (result.firstBox == null) {
                    result.firstBox = (BoxView) child;
                }
            }

            // After the cells are searched the loop stops, so a table row's own first child is not
            // followed separately.
            if (child.isTableRow()) {
                for (BoxViewNode cell = child.getFirstChild(); cell != null; cell = cell.getNextSibling()){
                    result = findPageNameBox(cell, result);
                    if ((result != null) && (result.firstNonAutoBox != null)) {
                        return result;
                    }
                }
                break;
            }
            // Only the first child at each level is checked, so name-giving boxes later in the
            // content are not found.
            child = child.getFirstChild();
        }
        return result;
    }

    /**
     * Search state shared across the recursive calls; null fields mean nothing was found yet.
     */
    final class PageNameSearchResult {

        public BoxView firstBox;
        public BoxView firstNonAutoBox;
    }

    /**
     * Falls back to the auto name when no content box gives a page name.
     */
    private final String findPageName() {
        BoxView child = findNameGivingChild();
        if (child != null) {
            return child.getPageName();
        }

        return DEFAULT_PAGE_NAME;
    }

    /**
     * Hit testing goes only to the content child; margin and note boxes are not searched.
     */
    BoxViewNode getBoxViewNodeAt(int x, int y) {

        BoxViewNode child = getPageContentChild();

        return child != null
                ? ((BoxView) child).getBoxViewNodeAt(x, y)
                : null;
    }

    /**
     * The clone shares the view root and starts with fresh page boxes and marks; prepareClone
     * handles the rest.
     */
    public BoxViewNode cloneBoxViewNode() {
        PageBox clone = new PageBox(viewRoot);
        clone.prepareClone();
        return clone;
    }

    /**
     * The page name appears only when it is not auto, e.g. "PageBox (cover) [id: 5]" against
     * "PageBox [id: 5]".
     */
    public String toString() {
        return new StringBuffer().append("PageBox ")
                .append(
                        (usedPageName == null) || usedPageName.equals(PageBox.DEFAULT_PAGE_NAME)
                                ? ""
                                : new StringBuffer().append("(")
                                .append(usedPageName)
                                .append(") ")
                                .toString())
                .append("[id: ")
                .append(getId())
                .append(']')
                .toString();
    }

    /**
     * The trim offset, the space between media and trim edge, is added on both sides because trim
     * is centred; e.g. trim offset 20, margin 50, no border or padding gives leftSurrounding 70.
     */
    protected void computeSurroundingAreas() {
        int trimX = trimBox.getOffsetX();

        // left/right: trim offset plus margin, border and padding
        leftSurrounding = trimX + margin.left.pixel + border.left.pixel + padding.left.pixel;
        rightSurrounding = trimX + margin.right.pixel + border.right.pixel + padding.right.pixel;
        horizontalSurrounding = leftSurrounding + rightSurrounding;

        int trimY = trimBox.getOffsetY();
        // top/bottom: trim offset plus margin, border and padding
        topSurrounding = trimY + margin.top.pixel + border.top.pixel + padding.top.pixel;
        bottomSurrounding = trimY + margin.bottom.pixel + border.bottom.pixel + padding.bottom.pixel;
        verticalSurrounding = topSurrounding + bottomSurrounding;

    }

    public UndividableContainerBox getNext() {
        return (UndividableContainerBox) getNextSibling();
    }

    public UndividableContainerBox getPrevious() {
        return (UndividableContainerBox) getPreviousSibling();
    }

    /**
     * The bleed rectangle itself serves as the shape.
     */
    Shape getBleedShape() {
        return getBleedRectangle();

    }

    /**
     * Outlines the page boxes only when the root enables it, wrapped as a page artifact when
     * tagging is active; colour and stroke are restored afterwards.
     */
    void paintPageBoxes(Graphics2D graphics, TagCreator tagCreator) {
        if ((viewRoot != null) && viewRoot.getShowPDFPageBoxes()) {

            if (tagCreator != null) {
                tagCreator.beginArtifact("Page", this, graphics);
            }

            Color oldColor = graphics.getColor();
            Stroke oldStroke = graphics.getStroke();

            // The stroke width is one core unit in pixels, rounded.
            int strokeWidth = Math.round(viewRoot.getCorePixel(unitValue));
            graphics.setStroke(new BasicStroke(strokeWidth));
            graphics.setColor(mediaBoxColor);

            // The media outline is drawn inset by half a stroke so the full line lies inside the
            // media rectangle; e.g. stroke 3 gives delta 1 and size reduced by 3.
            int delta = strokeWidth / 2;
            Rectangle mediaBox = getMediaRectangle();
            graphics.drawRect(mediaBox.x + delta, mediaBox.y + delta, mediaBox.width - strokeWidth, mediaBox.height - strokeWidth);

            Rectangle bBox = getBleedRectangle();
            graphics.setColor(bleedBoxColor);
            graphics.drawRect(bBox.x, bBox.y, bBox.width, bBox.height);

            Rectangle trimBox = getTrimRectangle();
            graphics.setColor(trimBoxColor);
            graphics.drawRect(trimBox.x, trimBox.y, trimBox.width, trimBox.height);

            // Art and crop may be null depending on their use codes, and are then not drawn.
            Rectangle aBox = getArtRectangle();
            if (aBox != null) {
                graphics.setColor(artBoxColor);
                graphics.drawRect(aBox.x, aBox.y, aBox.width, aBox.height);
            }

            // The crop box is drawn with a dashed stroke to tell it apart from the other outlines.
            Rectangle cBox = getCropRectangle();
            if (cBox != null) {
                int dashLength = Math.round(viewRoot.getCorePixel(20f));
                int spaceLength = Math.round(viewRoot.getCorePixel(10f));
                float[] dashPattern = new float[]{dashLength};
                graphics.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dashPattern, spaceLength));
                graphics.setColor(cropBoxColor);
                graphics.drawRect(cBox.x, cBox.y, cBox.width, cBox.height);
            }

            // Restoring the graphics state keeps later painting unaffected by these strokes and
            // colours.
            graphics.setStroke(oldStroke);
            graphics.setColor(oldColor);

            if (tagCreator != null) {
                tagCreator.endContentOrArtifact(graphics);
            }
        }
    }

    /**
     * Paints corner marks, side marks, registration marks and colour bars in that order; each part
     * is skipped when it was not loaded.
     */
    public void paintPrinterMarks(Graphics2D graphics2D, TagCreator tagCreator) {
        paintAngledMarks(graphics2D, tagCreator, cornerMarkPainters);

        paintAngledMarks(graphics2D, tagCreator, sideMarkPainters);

        paintRegistrationMarks(graphics2D, tagCreator);

        if (colorBars != null) {
            for (int i = 0; i < colorBars.length; i++) {
                paintColorBar(graphics2D, colorBars[i], tagCreator);
            }
        }
    }

    /**
     * All painters of one group share a single artifact section when tagging is active.
     */
    private void paintAngledMarks(Graphics2D graphics2D,
            TagCreator tagCreator,
            AngledMarkPainter[] painters){
        if (painters != null) {
            if (tagCreator != null){
                tagCreator.beginArtifact("Page", this, graphics2D);
            }

            for (int i = 0; i < painters.length; i++) {
                painters[i].paint(graphics2D);
            }

            if (tagCreator != null){
                tagCreator.endContentOrArtifact(graphics2D);
            }
        }
    }

    /**
     * The same painter is drawn four times at the positions computed in positionRegistrationMarks.
     */
    private void paintRegistrationMarks(Graphics2D graphics2D, TagCreator tagCreator) {
        if (registrationMark != null) {
            if (tagCreator != null){
                tagCreator.beginArtifact("Page", this, graphics2D);
            }

            // Top and bottom marks use the centred X, left and right marks the centred Y.
            registrationMark.paint(graphics2D, registrationCenterX, registrationTopY);
            registrationMark.paint(graphics2D, registrationCenterX, registrationBottomY);
            registrationMark.paint(graphics2D, registrationLeftX, registrationCenterY);
            registrationMark.paint(graphics2D, registrationRightX, registrationCenterY);

            if (tagCreator != null){
                tagCreator.endContentOrArtifact(graphics2D);
            }
        }

    }

    /**
     * Each colour bar gets its own artifact section.
     */
    private void paintColorBar(Graphics2D graphics2D,
            ColorBarPainter colorBar,
            TagCreator tagCreator){
        if (colorBar != null) {

            if (tagCreator != null){
                tagCreator.beginArtifact("Page", this, graphics2D);
            }
            colorBar.paint(graphics2D);

            if (tagCreator != null){
                tagCreator.endContentOrArtifact(graphics2D);
            }
        }
    }

    /**
     * Must run after the box sizes are loaded: boxes are positioned, the content rectangle is
     * derived from the trim box through the margins, then marks are placed.
     */
    void layoutMarks() {
        positionAllBoxes();
        margin.getContentRectangle(getTrimRectangle(), contentBounds);
        updateMarkPositions();
    }

    /**
     * Trim is positioned before bleed because the bleed box takes its position from the trim
     * rectangle.
     */
    private void positionAllBoxes() {
        positionBox(mediaBox);
        positionBox(trimBox);
        positionBox(cropBox);
        positionBox(bleedBox);
        positionBox(artBox);
    }

    /**
     * Boxes without a base box start at the page origin; a based box starts at its base box's
     * rectangle origin.
     */
    private void positionBox(PDFPageBox box) {
        PDFPageBox baseBox = box.getBaseBox();
        if (baseBox == null) {
            box.setPosition(bounds.x, bounds.y);
        } else {
            Rectangle bRect = baseBox.getRectangle();
            box.setPosition(bRect.x, bRect.y);
        }
    }

    /**
     * True when this page only exists to satisfy a side-forcing break: the next page's first
     * content, or the previous page's last content, has an ancestor block with a break code of 157
     * on a left page or 159 on a right page.
     */
    public final boolean isDummyBreakPage() {
        PageBox previousPageBox = (PageBox) getPreviousSibling();
        PageBox nextPageBox = (PageBox) getNextSibling();

        if (nextPageBox != null) {
            boolean leftPage = isLeftPage();
            BoxViewNode actFirst = nextPageBox.getFirstNormalFlowChild();
            BoxViewNode preLast;
            if (previousPageBox == null) {
                preLast = null;
            } else {
                preLast = previousPageBox.getLastNormalFlowChild();
            }

            // The break before the next page's content is checked first; then the break after the
            // previous page's content.
            if (leftPage) {
                if ((actFirst != null) && hasPageBreak(actFirst.getFirstDescendant(), (short) 157, true)) {
                    return true;
                }
                // Equivalent to preLast being non-null and having the matching break after it.
                return !((preLast == null) || !hasPageBreak(preLast.getLastDescendant(), (short) 157, false));
            } else {
                if ((actFirst != null) && hasPageBreak(actFirst.getFirstDescendant(), (short) 159, true)) {
                    return true;
                }
                return !((preLast == null) || !hasPageBreak(preLast.getLastDescendant(), (short) 159, false));
            }
        }
        return false;
    }

    /**
     * Walks from the node up to its page box, checking page-break-before (start) or
     * page-break-after on each block, and stops at the first match; the node must be non-null and
     * lie inside a page box.
     */
    private static final boolean hasPageBreak(BoxViewNode node, short pageBreakValue, boolean start) {
        short pageBreak;
        boolean found = false;
        // Non-block nodes are passed over, but their parents are still checked.
        while (!node.isPageBox() && !found) {
            if (node.isBlock()) {
                if (start) {
                    pageBreak = ((BlockBoxView) node).getPageBreakBefore();
                } else {
                    pageBreak = ((BlockBoxView) node).getPageBreakAfter();
                }
                found = (pageBreak == pageBreakValue);
            }
            node = node.getParent();
        }
        return found;
    }

}
