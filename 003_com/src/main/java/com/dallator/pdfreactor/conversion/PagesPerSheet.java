package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.RelativeValueResolver;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.view.page.PageBox;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;

/**
 * Handles resolving more than one page into a sheet.
 */
public class PagesPerSheet {

    private static final String PREFIX = "[Pages Per Sheet]";
    /**
     * Example: "[Pages Per Sheet] Invalid property 'cols': Value must be greater than 0."
     */
    private static final String INVALID_PROPERTY_FORMAT = PREFIX + " Invalid property '%s': %s.";
    private static final String MUST_BE_POSITIVE_MSG = "Value must be greater than 0";
    private static final String MUST_BE_LENGTHS_MSG = "Value must be CSS length(s)";
    private static final String MUST_BE_LENGTHS_OR_SIZE_MSG = "Value must be CSS lengths or CSS page size constant";
    private static final String PARSE_ERROR_MSG = "Could not parse CSS value";

    private static final String COLS_NAME = "cols";
    private static final String ROWS_NAME = "rows";
    private static final String SHEET_SIZE_NAME = "sheetSize";
    private static final String SHEET_MARGIN_NAME = "sheetMargin";
    private static final String SPACING_NAME = "spacing";

    /**
     * One mm in points.
     */
    private static final float ONE_MM = 2.8346457F;

    /**
     * One cm in points.
     */
    private static final float ONE_CM = 28.346457F;

    /**
     * The default page size.
     */
    private static final String DEFAULT_PAGE_SIZE = "A4";

    /**
     * create() rejects non-positive values, so columns and rows are always at least 1 and the
     * divisions by them never divide by zero.
     */
    private final int columns;
    private final int rows;
    /**
     * All sheet, margin, spacing and cell dimensions are in points. They are only valid after
     * resolveDimensions().
     */
    private float sheetWidth;
    private float sheetHeight;
    private float verticalSpacing;
    private float horizontalSpacing;
    private float topMargin;
    private float rightMargin;
    private float bottomMargin;
    private float leftMargin;
    private float cellWidth;
    private float cellHeight;
    /**
     * Selects the fill order used by getRowIndex() and getColumnIndex(). Values 1 to 7 have
     * special handling, and any other value uses row-by-row, left-to-right order.
     */
    private int layoutOrder = 0;
    private String sheetSpec;
    private String marginSpec;
    private String spacingSpec;

    private final Log log;


    /**
     * Private so that every instance passes the column and row check in create().
     */
    private PagesPerSheet(int cols, int rows, String sheetSpec, String marginSpec, String spacingSpec, int layoutOrder, Log logger) {
        this.log = logger;
        columns = cols;
        this.rows = rows;
        this.layoutOrder = layoutOrder;
        this.sheetSpec = sheetSpec;
        this.marginSpec = marginSpec;
        this.spacingSpec = spacingSpec;
    }

    /**
     * Try to resolve dimensions of this page layout using all of the properties.
     *
     * @param page page which is representing the "sheet"
     */
    public void resolveDimensions(PageBox page) {
        // All three parsers must run before the cell sizes below, which read their fields.
        // Percentages refer to the page trim size, not the sheet, so the three do not depend on
        // each other.
        parseSheetSize(sheetSpec, page);
        parseSpacing(spacingSpec, page);
        parseMargin(marginSpec, page);

        // calculate individual cell dimension
        cellWidth = (sheetWidth - leftMargin - rightMargin - verticalSpacing
                * (columns - 1))
                / columns;
        // Example: A4 height 841.89 pt, 1 cm top and bottom margins (28.35 pt each), 2 rows, 1 mm
        // spacing: (841.89 - 56.69 - 2.83) / 2 = 391.19 pt. Nothing keeps the result positive when
        // margins and spacing exceed the sheet.
        cellHeight = (sheetHeight - topMargin - bottomMargin - horizontalSpacing
                * (rows - 1))
                / rows;
    }

    /**
     * Create an instance of this class from the specified properties.
     * Most of the time, this won't actually validate them but just do a plain retrieval.
     * If the basic layout (columns & rows) doesn't validate, warnings will be logged
     * and a <code>null</code> value will be returned.
     *
     * @param cols                number of columns
     * @param rows                number of rows
     * @param sheetSpec           sheet size &#x2013; a CSS value of which at least two components are length or percentages or uses a page size keyword
     * @param marginSpec          sheet margins &#x2013; a CSS value of which at least one component is a length or percentage
     * @param spacingSpec         spacing &#x2013; a CSS value of which at least two components are lengths or percentages
     * @param pdfLayoutOrder layout order of pages in scaled sheet
     * @param logger logger logging into this instances' context
     * @return the new instance, or <code>null</code> if columns or rows are not positive
     */
    public static PagesPerSheet create(int cols, int rows, String sheetSpec, String marginSpec, String spacingSpec, int pdfLayoutOrder, Log logger) {
        // Both values are checked so that each non-positive one gets its own warning before null
        // is returned.
        if (cols <= 0 || rows <= 0) {
            if (cols <= 0) {
                warnInvalidProperty(logger, COLS_NAME, MUST_BE_POSITIVE_MSG);
            }
            if (rows <= 0) {
                warnInvalidProperty(logger, ROWS_NAME, MUST_BE_POSITIVE_MSG);
            }
            return null;
        } else {
            return new PagesPerSheet(cols, rows, sheetSpec, marginSpec, spacingSpec, pdfLayoutOrder, logger);
        }
    }

    /**
     * Parse the user-specified sheet size.
     *
     * @param sheetSizeSpec CSS/CSS-like definition of a sheet size. Can also be <code>null</code> or empty, which uses the default size of {@value #DEFAULT_PAGE_SIZE}
     * @param pdfPageBox    the PDF page box to use for calculating dimension relative to a page
     */
    private void parseSheetSize(String sheetSizeSpec, PageBox pdfPageBox) {
        // A null or empty spec re-enters with "A4". That spec is non-empty, so the recursion ends
        // there.
        if (!TextUtils.isEmpty((CharSequence) sheetSizeSpec)) {
            boolean fallback = false;
            ComputedValue sheetSizeValue;
            try {
                // Parsed as the CSS size property, so page size keywords are accepted as well as
                // lengths.
                sheetSizeValue = pdfPageBox.getLayoutContext().getModel().getValueContext().parseValue(sheetSizeSpec, CssProperty.SIZE);
            } catch (DOMException e) {
                // Falls back to A4. fallbackToDefaultSize() skips this when the spec already was
                // A4, so the recursion cannot loop.
                warnProperty(SHEET_SIZE_NAME, PARSE_ERROR_MSG);
                fallbackToDefaultSize(sheetSizeSpec, pdfPageBox);
                return;
            }
            // Only the first item is checked. A keyword has to be resolved to lengths through the
            // style relations first.
            if (!sheetSizeValue.getItemAt(0).isLengthOrPercentage()) {
                // the parsed value might just be an ident of a page size constant (e.g. "A4") -
                // need to translate that so that below we can access the width/height as lengths or percentages
                CSSStyledDocument doc = pdfPageBox.getLayoutContext().getModel();
                // A throwaway page declaration lets the style relations expand the keyword into
                // width and height lengths.
                PageDeclarations dummy = new PageDeclarations(SpecificityImpl.SPECIFICITY_NULL, false, false, doc.getValueContext());
                dummy.putValue(CssProperty.SIZE, sheetSizeValue);

                // resolve value
                doc.getStyleRelations().applyPageStyle(dummy, null, null, null);
                sheetSizeValue = dummy.getValue(CssProperty.SIZE);
            }
            ComputedValue width = null;
            ComputedValue height = null;
            // With two or more items, the first is the width and the second the height; further
            // items are ignored.
            if (sheetSizeValue.isValueList() && sheetSizeValue.getItemCount() > 1) {
                width = sheetSizeValue.getItemAt(0);
                height = sheetSizeValue.getItemAt(1);
            } else {
                // a single value applies to both dimensions
                width = sheetSizeValue;
                height = width;
            }

            if (width != null && width.isLengthOrPercentage()) {
                // Percentages are relative to the page trim width here and to the trim height
                // below.
                sheetWidth = toPoints(width, pdfPageBox, false);
            } else {
                fallback = true;
            }
            if (height != null && height.isLengthOrPercentage()) {
                sheetHeight = toPoints(height, pdfPageBox, true);
            } else {
                fallback = true;
            }
            // Zero or negative sizes count as invalid, the same as non-length items.
            boolean useDefault = (fallback || sheetWidth <= 0 || sheetHeight <= 0);
            if (useDefault) {
                warnProperty(SHEET_SIZE_NAME, MUST_BE_LENGTHS_OR_SIZE_MSG);
                fallbackToDefaultSize(sheetSizeSpec, pdfPageBox);
            }

        } else {
            parseSheetSize(DEFAULT_PAGE_SIZE, pdfPageBox);
        }
    }

    /**
     * Parse sheet spacing for this page layout.
     * If a parse error occurs, the spacing will be set to one millimetre.
     *
     * @param spacingSpec spacing specification
     * @param page        page which is representing the "sheet"
     */
    private void parseSpacing(String spacingSpec, PageBox page) {
        ComputedValue spacingValue = null;
        if (!TextUtils.isEmpty((CharSequence) spacingSpec)) {
            boolean fallback = false;
            try {
                // Parsed without a property, so any CSS value passes here and each item is checked
                // below.
                spacingValue = page.getLayoutContext().getModel().getValueContext()
                        .parseValue(spacingSpec, null);
            } catch (DOMException e) {
                warnProperty(SPACING_NAME, PARSE_ERROR_MSG);
                // A null spec takes the default branch, so this recursion is only one level deep.
                parseSpacing(null, page); // retry with default
                return; // don't continue
            }

            ComputedValue vSpacing = null, hSpacing = null;
            if (spacingValue.isValueList() && spacingValue.getItemCount() > 1) {
                // 2 or more items
                vSpacing = spacingValue.getItemAt(0);
                hSpacing = spacingValue.getItemAt(1);
            } else {
                // only one item
                vSpacing = spacingValue;
                hSpacing = vSpacing;
            }
            if (vSpacing != null && vSpacing.isLengthOrPercentage()) {
                verticalSpacing = toPoints(vSpacing, page, false);
            } else {
                // Each invalid item falls back to 1 mm on its own, and a valid other item keeps
                // its value.
                verticalSpacing = ONE_MM;
                fallback = true;
            }
            if (hSpacing != null && hSpacing.isLengthOrPercentage()) {
                horizontalSpacing = toPoints(hSpacing, page, true);
            } else {
                horizontalSpacing = ONE_MM;
                fallback = true;
            }
            if (fallback) {
                warnProperty(SPACING_NAME, MUST_BE_LENGTHS_MSG);
            }
        } else {
            // use default
            verticalSpacing = ONE_MM;
            horizontalSpacing = ONE_MM;
        }
    }

    /**
     * Parse sheet margin for this page layout.
     * If a parse error occurs, the margin will be set to one centimetre.
     *
     * @param marginSpec margin specification
     * @param page       page which is representing the "sheet"
     */
    private void parseMargin(String marginSpec, PageBox page) {
        boolean useDefault = false;
        ComputedValue marginValue;
        if (!TextUtils.isEmpty((CharSequence) marginSpec)) {
            boolean fallback = false;
            try {
                String property = "margin";
                String valueSpec = marginSpec;
                // Parsed as a full "margin" declaration so the shorthand's one to four value forms
                // apply. For example, "1cm 2cm" gives 1 cm top and bottom and 2 cm left and right.
                String styleSpecification = property + ": " + valueSpec;
                CssParser parser = new CssParser();
                parser.setValidationMode(CssPropertyValidator.ValidationMode.ALL);
                CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) parser.parseStyleDeclaration(new InputSource(new StringReader(styleSpecification)));
                PropertyInterface declaration = style.getPropertyDeclaration(property);
                if (declaration != null) {
                    ValueFactoryImpl layoutContext = page.getLayoutContext()
                            .getModel().getValueContext();
                    marginValue = layoutContext.createValue(declaration.getValue(), CssProperty.MARGIN);
                    if (marginValue != null) {
                        // expand the shorthand into top, right, bottom and left
                        ComputedValue[] acs = ShorthandRegistry
                                .expandValues(CssProperty.MARGIN, marginValue, layoutContext,
                                        DefaultStyleTables::resolve);
                        // The expanded values follow CSS margin order: top, right, bottom, left.
                        ComputedValue m1 = acs[0];
                        ComputedValue m2 = acs[1];
                        ComputedValue m3 = acs[2];
                        ComputedValue m4 = acs[3];

                        if (m1.isLengthOrPercentage()) {
                            // Unlike CSS margins, top and bottom percentages here refer to the
                            // trim height, and left and right to the trim width.
                            topMargin = toPoints(m1, page, true);
                        } else {
                            // Each side falls back to 1 cm independently of the others.
                            topMargin = ONE_CM;
                            fallback = true;
                        }
                        if (m3.isLengthOrPercentage()) {
                            bottomMargin = toPoints(m3, page, true);
                        } else {
                            bottomMargin = ONE_CM;
                            fallback = true;
                        }
                        if (m4.isLengthOrPercentage()) {
                            leftMargin = toPoints(m4, page, false);
                        } else {
                            leftMargin = ONE_CM;
                            fallback = true;
                        }
                        if (m2.isLengthOrPercentage()) {
                            rightMargin = toPoints(m2, page, false);
                        } else {
                            rightMargin = ONE_CM;
                            fallback = true;
                        }

                    } else {
                        fallback = true;
                    }
                } else {
                    fallback = true;
                }
                useDefault = fallback;
                if (useDefault) {
                    warnProperty(SHEET_MARGIN_NAME, MUST_BE_LENGTHS_MSG);
                }
            } catch (DOMException | IOException e) {
                warnProperty(SHEET_MARGIN_NAME, PARSE_ERROR_MSG);
                // A null spec assigns 1 cm to all four sides; the recursion is only one level
                // deep.
                parseMargin(null, page); // retry with default
            }
        } else {
            // use default
            topMargin = ONE_CM;
            bottomMargin = ONE_CM;
            leftMargin = ONE_CM;
            rightMargin = ONE_CM;
        }
    }

    private float toPoints(ComputedValue compValue, PageBox page, boolean vertical) {
        ComputedValue value = compValue;
        // The trim size is converted from CSS px (96 per inch) to pt (72 per inch). For example, a
        // 794 px width gives 595.5 pt, so 50% gives 297.75 pt.
        if (value.isPercentage()) {
            // no absolute dimensions for sheet size.
            // instead, use page dimensions
            float pageDimension = vertical ? page.getTrimHeight()
                    : page.getTrimWidth();
            // in pt
            pageDimension = (pageDimension * 72 / 96);
            // calculate % of page dimension and return in pt
            return pageDimension * value.getRawFloatValue() / 100f;
        }
        if (value.isRelativeLength()) {
            // Relative lengths such as em are resolved against the page box and the root style
            // before converting to points.
            value = value.resolveRelative(new RelativeValueResolver(page
                    .getBoxInfo(), page.getLayoutContext().getModel()
                    .getStyleRelations().getRelativeContext()));
        }
        return value.getFloatValue(CssUnit.PT);
    }

    /**
     * In case the sheet size is invalid, fall back to the default size, unless the invalid size already was the default.
     *
     * @param invalidSpec the invalid sheet size
     * @param page        page which is representing the "sheet"
     */
    private void fallbackToDefaultSize(String invalidSpec, PageBox page) {
        // Stops the recursion when the default size itself is what failed.
        if (!DEFAULT_PAGE_SIZE.equals(invalidSpec)) {
            parseSheetSize(DEFAULT_PAGE_SIZE, page);
        }
    }

    public float getSheetWidth() {
        return sheetWidth;
    }

    public float getSheetHeight() {
        return sheetHeight;
    }

    /**
     * Determine new scale for this page. To fit within the cell, the
     * content must be scaled again.
     *
     * @param contentWidth contents width in points
     * @param contentHeight contents height in points
     * @param scale contents scale
     * @return new scale for the page
     */
    public float fitScale(float contentWidth, float contentHeight, float scale) {
        // The result fits content that is already multiplied by scale, so it applies on top of
        // scale. Example: 595 x 842 at scale 1 in a 280 x 390 cell: 280 / 595 = 0.4706, 842 *
        // 0.4706 = 396.2 > 390, so 390 / 842 = 0.4632 is returned. Zero content sizes give an
        // infinite or NaN factor.
        float scaledContentWidth = contentWidth * scale;
        float scaledContentHeight = contentHeight * scale;

        float scaledX = cellWidth / scaledContentWidth;
        if (scaledContentHeight * scaledX > cellHeight) {
            // too tall, scale to the cell height
            return cellHeight / scaledContentHeight;
        }
        return scaledX;
    }

    /**
     * Calculate the X position of the PDF content in the cell.
     *
     * @param page page index
     * @param width width of page in points
     * @param height height of page in points
     * @param scaleWidth scale of page
     * @return future X coordinate of page in the cell
     */
    public float getCellX(int page, float width, float height, double scaleWidth) {
        // Column indexes are 1-based, so content in the first column starts at leftMargin plus the
        // centering offset.
        int colIndex = getColumnIndex(page);
        double contentWidth = width * height * scaleWidth;
        float xIncrement = (cellWidth + verticalSpacing)
                * (colIndex - 1);
        xIncrement += (float) ((cellWidth - contentWidth) / 2.0);
        xIncrement += leftMargin;
        return xIncrement;
    }

    /**
     * Calculate the Y position of the PDF content in the cell.
     *
     * @param page page index
     * @param width width of page in points
     * @param height height of page in points
     * @param scaleHeight scale of page
     * @return future Y coordinate of page in the cell
     */
    public float getCellY(int page, float width, float height, double scaleHeight) {
        // Row indexes are 1-based, so content in the first row starts at topMargin plus the
        // centering offset.
        int rowIndex = getRowIndex(page);
        double contentHeight = width * height * scaleHeight;
        float yIncrement = (cellHeight + horizontalSpacing)
                * (rowIndex - 1);
        yIncrement += (float) ((cellHeight - contentHeight) / 2.0);
        yIncrement += topMargin;
        return yIncrement;
    }

    /**
     * Get the row index (1-based) for the specified page.
     */
    private int getRowIndex(int page) {
        // page is a 0-based position on the sheet. Example with the default order, 3 columns and 2
        // rows: page 4 gives row (4 / 3) % 2 + 1 = 2, and column 4 % 3 + 1 = 2.
        int rowIndex = 0;
        if (layoutOrder == 3
                || layoutOrder == 2) {
            // Orders 2 and 3 count rows from the bottom: with 2 rows, page 0 lands in row 2.
            rowIndex = rows - ((page / columns) % rows);
        } else {
            if (layoutOrder == 5
                    || layoutOrder == 4) {
                // Orders 4 to 7 fill down a column before moving to the next column.
                rowIndex = (page % rows) + 1;
            } else {
                if (layoutOrder == 7
                        || layoutOrder == 6) {
                    rowIndex = rows - page % rows;
                } else {
                    rowIndex = (page / columns) % rows + 1;
                }
            }
        }
        return rowIndex;

    }

    /**
     * Get the column index (1-based) for the specified page.
     */
    private int getColumnIndex(int page) {
        int colIndex = 0;
        if (layoutOrder == 1
                || layoutOrder == 3) {
            // Orders 1 and 3 count columns from the right: with 3 columns, page 0 lands in column
            // 3.
            colIndex = columns - page % columns;
        } else {
            if (layoutOrder == 4
                    || layoutOrder == 6) {
                colIndex = (page / rows) % columns + 1;
            } else {
                if (layoutOrder == 5
                        || layoutOrder == 7) {
                    colIndex = columns - ((page / rows) % columns);
                } else {
                    colIndex = page % columns + 1;
                }
            }
        }
        return colIndex;
    }

    /**
     * Returns the total number of pages per sheet, by multiplying columns with rows.
     *
     * @return total number of pages per sheet
     */
    public int getPagesPerSheet() {
        return rows * columns;
    }

    private static void warnInvalidProperty(Log logger, String propName, String reason) {
        // The logger must not be null.
        logger.warn(String.format(INVALID_PROPERTY_FORMAT, propName, reason));
    }

    private void warnProperty(String propName, String reason) {
        warnInvalidProperty(log, propName, reason);
    }

}
