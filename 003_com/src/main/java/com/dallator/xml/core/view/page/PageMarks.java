/*
 * Builds and paints the printer marks of one page: crop marks, bleed marks, a registration mark
 * and color bars. buildMarks first clears every mark, stops if the layout context has color
 * disabled, then reads the mark width and color and creates one mark per keyword in the marks
 * list; the color bars are then built one per side property, independent of the mark width and
 * color. The four fields are null while a mark is absent, and the has methods test only that. The
 * hasDrawable methods ask each built mark whether it can paint, and drawMarks paints only those,
 * so buildMarks must run before drawMarks and each rebuild replaces all earlier marks.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Maintains and renders all the page marks of a page.
 * <p>
 * This class builds the marks from the mark's sources provided by a page box,
 * i.e. the position and length of the crop and bleed marks. The colors of
 * the marks are obtained from the print options of the layout context.
 *
 */
public final class PageMarks {

    /**
     * Fixed length of each color bar. createColorBar resolves it through the length factory
     * against the page size before checking that it is greater than zero.
     */
    private static final ComputedValue colorBarWidth = ValueFactoryImpl.plainFactory.createDimension(0.5f, CssUnit.CM);
    /**
     * Fixed thickness of each color bar, passed to the bar as its height.
     */
    private static final ComputedValue colorBarThickness = ValueFactoryImpl.plainFactory.createDimension(0.75f, CssUnit.PT);

    /**
     * The eight side properties tried by buildMarks. Their order sets the order of the colorBars
     * list and so the order in which bars are painted; getColorBarSide maps each one to a corner
     * position.
     */
    private static final CssProperty [] colorBarSides = {
            CssProperty.RO_COLORBAR_TOP_LEFT,
            CssProperty.RO_COLORBAR_TOP_RIGHT,
            CssProperty.RO_COLORBAR_BOTTOM_LEFT,
            CssProperty.RO_COLORBAR_BOTTOM_RIGHT,
            CssProperty.RO_COLORBAR_LEFT_TOP,
            CssProperty.RO_COLORBAR_LEFT_BOTTOM,
            CssProperty.RO_COLORBAR_RIGHT_TOP,
            CssProperty.RO_COLORBAR_RIGHT_BOTTOM,
        };

    /**
     * The page box that supplies the CSS values, the inherited marks color and color computation,
     * and that each mark is built for.
     */
    private final PageBox layout;
    /**
     * The page's layout context, which supplies the color swatch painter, the length factory and
     * the paint handler.
     */
    private final ViewRoot pageBox;

    /**
     * Each mark field stays null until buildMarks creates that kind of mark, and a create method
     * returning null leaves it null.
     */
    private DoubleBorderRenderer cropMarks;
    private DoubleBorderRenderer bleedMarks;
    private RegistrationMarks registrationMark;
    /**
     * Created only when the first bar is built, so it is null rather than empty when the page has
     * no bars, which hasColorBars relies on.
     */
    private ArrayList<CornerGlyphs> colorBars;

    /**
     * Creates a mark object for the given page layout.
     *
     * @param layout the page layout
     */
    public PageMarks(PageBox layout) {
        // Both references are required, so a page without a layout context fails here with a
        // NullPointerException rather than later during building.
        this.layout = Objects.requireNonNull(layout);
        this.pageBox = Objects.requireNonNull(layout.getLayoutContext());
    }

    /**
     * Checks if this page has any marks.
     *
     * @return true if this page has marks
     */
    public boolean hasMarks() {
        // Tests presence only: a mark can exist and still not be drawable, which hasDrawableMarks
        // checks.
        return hasRegistrationMark() || hasCropMarks() || hasBleedMarks() || hasColorBars();
    }

    /**
     * Checks if this page has a registration mark.
     *
     * @return true if this page has a registration mark
     * @see #hasDrawableRegistrationMark()
     */
    public boolean hasRegistrationMark() {
        return this.registrationMark != null;
    }

    /**
     * Tests if this page has crop marks.
     *
     * @return true if this page has crop marks
     * @see #hasDrawableCropMarks()
     */
    public boolean hasCropMarks() {
        return this.cropMarks != null;
    }

    /**
     * Tests if this page has bleed marks.
     *
     * @return true if this page has bleed marks
     * @see #hasDrawableBleedMarks()
     */
    public boolean hasBleedMarks() {
        return this.bleedMarks != null;
    }

    /**
     * Tests if this page has color bar marks.
     *
     * @return true if this page has color bars
     * @see #hasDrawableColorBars()
     */
    public boolean hasColorBars() {
        return this.colorBars != null;
    }

    /**
     * Run at the start of every build, so marks from an earlier build never survive a build whose
     * CSS no longer asks for them.
     */
    private void clearMarks() {

        this.cropMarks = null;
        this.bleedMarks = null;
        this.registrationMark = null;
        this.colorBars = null;
    }

    /**
     * Builds the marks of this page.
     * <p>
     * No marks are built if color is not enabled in the print options of the layout
     * context.
     * </p>
     *
     * @param pageWidth the page width
     * @param pageHeight the page height
     */
    public void buildMarks(float pageWidth, float pageHeight) {

        // Clearing comes before the color check, so a page whose context has color disabled ends
        // up with no marks at all.
        this.clearMarks();

        if( !this.pageBox.getColorSwatchPainter().isColorEnabled() ) {
            return;
        }

        ComputedValue cssVal = this.layout.getCssValue(CssProperty.RO_MARKS_WIDTH);
        // Stays 0 when the width property is missing or not a length; the greater-than-zero check
        // below then skips crop, bleed and registration marks, but not the color bars.
        float thickness = 0;

        if( cssVal != null && cssVal.isLength() ) {
            thickness = this.resolveLength(cssVal, pageWidth, pageHeight);
        }

        Color color = this.layout.getInheritedColor(CssProperty.RO_MARKS_COLOR);

        if( ColorUtils.isVisible(color) && FloatTolerance.isGreaterThan(thickness, 0) ) {

            cssVal = this.layout.getCssValue(CssProperty.MARKS);

            // The none keyword turns off every corner mark. Items are applied in order, and a
            // repeated keyword rebuilds that mark, so the last occurrence wins.
            if( cssVal != null && !cssVal.isIdentValue(CssKeyword.NONE) ) {

                int itemCount = cssVal.getItemCount();

                for( int i = 0; i < itemCount; i += 1 ) {
                    ComputedValue item = cssVal.getItemAt(i);
                    this.applyCornerMark(item, pageWidth, pageHeight, thickness, color);
                }
            }
        }

        // process color bar marks

        for( CssProperty side : PageMarks.colorBarSides ) {

            // A side whose property is missing or invalid yields null and is skipped, so a page
            // can carry bars on only some of its eight sides.
            CornerGlyphs colorBar = this.createColorBar(side, pageWidth, pageHeight);

            if( colorBar != null ) {
                if( this.colorBars == null ) {
                    this.colorBars = new ArrayList<>();
                }
                this.colorBars.add(colorBar);
            }
        }
    }

    private void applyCornerMark(ComputedValue item, float pageWidth, float pageHeight, float thickness, Color color) {

        // Items that are not identifiers, and identifiers other than the three mark keywords, are
        // ignored.
        if( item != null && item.isIdent() ) {

            CssKeyword keyword = item.getIdentValue();

            if( keyword == null ) {
                return;
            }

            if( keyword == CssKeyword.CROP ) {
                this.cropMarks = this.createCropMarks(thickness, color, pageWidth, pageHeight);
            }
            else if( keyword == CssKeyword.RO_BLEED ) {
                this.bleedMarks = this.createBleedMarks(thickness, color, pageWidth, pageHeight);
            }
            else if( keyword == CssKeyword.CROSS ) {
                this.registrationMark = this.createRegistrationMark(pageWidth, pageHeight, thickness);
            }
        }
    }

    private DoubleBorderRenderer createCropMarks(float thickness, Color color, float pageWidth, float pageHeight) {

        // Crop offsets accept percentages (last argument true), while bleed offsets do not; a
        // rejected offset arrives at the renderer as null.
        LengthValue offset = this.getMarkOffset(CssProperty.RO_CROP_MARK_OFFSET, pageWidth, pageHeight, true);
        LengthValue length = this.getMarkLength(CssProperty.RO_CROP_MARK_LENGTH, pageWidth, pageHeight);
        // Without a white color from the swatch painter no crop marks are built.
        Color innerColor = this.pageBox.getColorSwatchPainter().getWhiteColor();

        // The boolean passed to the renderer is true here and false for the bleed marks, the only
        // argument that tells the two kinds apart.
        return innerColor == null ? null : new DoubleBorderRenderer(this.layout, true, color, innerColor, thickness, offset, length);
    }

    private DoubleBorderRenderer createBleedMarks(float thickness, Color color, float pageWidth, float pageHeight) {

        LengthValue offset = this.getMarkOffset(CssProperty.RO_BLEED_MARK_OFFSET, pageWidth, pageHeight, false);
        LengthValue length = this.getMarkLength(CssProperty.RO_BLEED_MARK_LENGTH, pageWidth, pageHeight);
        Color innerColor = this.pageBox.getColorSwatchPainter().getWhiteColor();

        return innerColor == null ? null : new DoubleBorderRenderer(this.layout, false, color, innerColor, thickness, offset, length);
    }

    private RegistrationMarks createRegistrationMark(float pageWidth, float pageHeight, float thickness) {

        ComputedValue cssVal = this.layout.getCssValue(CssProperty.RO_REGISTRATION_MARK_SIZE);

        if( cssVal == null || !cssVal.isLength() ) {
            return null;
        }

        // resolveLength clamps negatives to 0, so a negative or zero size and a missing size all
        // yield no registration mark.
        float radius = this.resolveLength(cssVal, pageWidth, pageHeight);

        if( !FloatTolerance.isGreaterThan(radius, 0) ) {
            return null;
        }

        LengthValue offset = this.getMarkOffset(CssProperty.RO_REGISTRATION_MARK_OFFSET, pageWidth, pageHeight, true);

        // Both black and white must be available from the swatch painter, otherwise no
        // registration mark is built.
        Color color0 = this.pageBox.getColorSwatchPainter().getBlackColor();
        Color color1 = this.pageBox.getColorSwatchPainter().getWhiteColor();

        return color0 == null || color1 == null ? null : new RegistrationMarks(this.layout, radius, thickness, color0, color1, offset);
    }

    private LengthValue getMarkOffset(CssProperty prop, float pageWidth, float pageHeight, boolean validatePerct) {

        ComputedValue offsetVal = this.layout.getCssValue(prop);

        // Accepts a length, a calc expression, or a percentage only when validatePerct is true; &&
        // binds tighter than ||, so the percentage test alone depends on the flag.
        if( offsetVal == null || !(offsetVal.isLength() || validatePerct && offsetVal.isPercentage() || offsetVal.isCalcFunction()) ) {
            return null;
        }

        // resolve the offset without the page width and height

        LengthValue offset = this.pageBox.getLengthFactory().resolveValue(offsetVal);

        // Rejects negative offsets and percent-like offsets unless allowed. Example: 3mm is kept,
        // -1mm gives null, and a calc mixing a percentage is kept only when validatePerct is true.
        return offset.value >= 0 && (!offset.isPercentLike() || validatePerct) ? offset : null;
    }

    private LengthValue getMarkLength(CssProperty prop, float pageWidth, float pageHeight) {

        ComputedValue markVal = this.layout.getCssValue(prop);

        // Lengths and calc expressions only; a plain percentage never passes, and a percent-like
        // calc result is dropped at the return.
        if( markVal == null || !(markVal.isLength() || markVal.isCalcFunction()) ) {
            return null;
        }

        // resolve the length without the page width and height

        LengthValue length = this.pageBox.getLengthFactory().resolveValue(markVal);

        return length.value >= 0 && !length.isPercentLike() ? length : null;
    }

    /**
     * Returns null when the property is absent, gives no colors, maps to no corner, resolves to a
     * non-positive size, or no dark gray is available.
     */
    private CornerGlyphs createColorBar(CssProperty prop, float pageWidth, float pageHeight) {

        ComputedValue cssVal = this.layout.getCssValue(prop);

        if( cssVal == null ) {
            return null;
        }

        Color [] colors = this.getColorBarColors(cssVal);

        if( colors == null || colors.length == 0 ) {
            return null;
        }

        CornerGlyphs.CornerPosition side = this.getColorBarSide(prop);

        if( side == null ) {
            return null;
        }

        float len = this.resolveLength(colorBarWidth, pageWidth, pageHeight);
        float h = this.resolveLength(PageMarks.colorBarThickness, pageWidth, pageHeight);

        if( !FloatTolerance.isGreaterThan(len, 0) || !FloatTolerance.isGreaterThan(h, 0) ) {
            return null;
        }

        Color innerColor = this.pageBox.getColorSwatchPainter().getDarkGrayColor();

        if( innerColor == null ) {
            return null;
        }

        LengthValue offset = this.getMarkOffset(CssProperty.RO_COLORBAR_OFFSET, pageWidth, pageHeight, true);

        return new CornerGlyphs(this.layout, side, len, h, innerColor, colors, offset);
    }

    private Color [] getColorBarColors(ComputedValue cssVal) {

        // An identifier selects a whole swatch set: gradient-tint gives the grey scale,
        // progressive-color the palette, and any other identifier gives no bar.
        if( cssVal.isIdent() ) {
            CssKeyword ident = cssVal.getIdentValue();

            if( ident != null ) {
                switch( ident ) {
                case GRADIENT_TINT:
                    return this.pageBox.getColorSwatchPainter().getGreyScaleColors();
                case PROGRESSIVE_COLOR:
                    return this.pageBox.getColorSwatchPainter().getPaletteColors();
                default:
                    break;
                }
            }
        }
        else {
            int itemCount = cssVal.getItemCount();

            // A list of colors is used item by item; an empty list yields null. Example: three
            // items whose second cannot be computed return null, so that side gets no bar at all.
            if( itemCount >= 1 ) {

                Color [] colors = new Color[itemCount];

                for( int i = 0; i < itemCount; i += 1 ) {

                    Color color = this.layout.computeColor(cssVal.getItemAt(i));

                    if( color == null ) {
                        return null;
                    }

                    colors[i] = color;
                }
                return colors;
            }
        }
        return null;
    }

    private CornerGlyphs.CornerPosition getColorBarSide(CssProperty prop) {

        if( prop != null ) {
            switch( prop ) {
            case RO_COLORBAR_BOTTOM_LEFT:
                return CornerGlyphs.CornerPosition.BOTTOM_LEFT;
            case RO_COLORBAR_BOTTOM_RIGHT:
                return CornerGlyphs.CornerPosition.BOTTOM_RIGHT;
            case RO_COLORBAR_LEFT_BOTTOM:
                return CornerGlyphs.CornerPosition.LEFT_BOTTOM;
            case RO_COLORBAR_LEFT_TOP:
                return CornerGlyphs.CornerPosition.LEFT_TOP;
            case RO_COLORBAR_RIGHT_BOTTOM:
                return CornerGlyphs.CornerPosition.RIGHT_BOTTOM;
            case RO_COLORBAR_RIGHT_TOP:
                return CornerGlyphs.CornerPosition.RIGHT_TOP;
            case RO_COLORBAR_TOP_LEFT:
                return CornerGlyphs.CornerPosition.TOP_LEFT;
            case RO_COLORBAR_TOP_RIGHT:
                return CornerGlyphs.CornerPosition.TOP_RIGHT;

            default:
                return null;
            }
        }

        return null;
    }

    /**
     * Resolves against the given page width and height; a null result becomes 0 and negatives are
     * clamped to 0, so callers need only one greater-than-zero test.
     */
    private float resolveLength(ComputedValue lengthVal, float width, float height) {

        LengthValue length = this.pageBox.getLengthFactory().resolveValueWith(lengthVal, width, height);
        return length != null ? Math.max(length.value, 0) : 0;
    }

    public boolean hasDrawableMarks() {
        return this.hasDrawableCropMarks() || this.hasDrawableBleedMarks() || this.hasDrawableRegistrationMark() || this.hasDrawableColorBars();
    }

    public boolean hasDrawableCropMarks() {
        return this.cropMarks != null && this.cropMarks.isDrawable();
    }

    public boolean hasDrawableBleedMarks() {
        return this.bleedMarks != null && this.bleedMarks.isDrawable();
    }

    public boolean hasDrawableRegistrationMark() {
        return this.registrationMark != null && this.registrationMark.isVisible();
    }

    /**
     * True as soon as one bar in the list reports itself visible.
     */
    public boolean hasDrawableColorBars() {

        if( this.colorBars != null ) {
            for( CornerGlyphs marks : this.colorBars ) {
                if( marks.isVisible() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the marks objects.
     *
     * @param g the graphics to draw on
     */
    public void drawMarks(Graphics2D g) {

        // Nothing, not even the paint handler, is called unless at least one mark is drawable.
        if( this.hasDrawableMarks() ) {
            PaintHandler paintHandler = this.pageBox.getPaintHandler();

            if( paintHandler != null ) {
                // The handler calls bracket the mark painting: paintContent before the marks and
                // paintPage after; both are skipped when the context has no handler.
                paintHandler.paintContent("Page", this.layout, g);
            }

            // Each helper checks its own mark again, so a missing or undrawable mark is skipped
            // while the others still paint.
            this.drawBorder(g, this.cropMarks);
            this.drawBorder(g, this.bleedMarks);
            this.drawRegistrationMark(g);
            this.drawColorBars(g);

            if( paintHandler != null ) {
                paintHandler.paintPage(g);
            }
        }
    }

    private void drawBorder(Graphics2D g, DoubleBorderRenderer border) {
        if( border != null && border.isDrawable() ) {
            border.paint(g);
        }
    }

    private void drawRegistrationMark(Graphics2D g) {
        if( this.hasDrawableRegistrationMark() ) {
            this.registrationMark.paint(g);
        }
    }

    private void drawColorBars(Graphics2D g) {
        if( this.hasDrawableColorBars() ) {
            // Bars paint in the order of colorBarSides, minus the sides that produced no bar.
            for( CornerGlyphs marks : this.colorBars ) {
                marks.paint(g);
            }
        }
    }
}
