/*
 * Renders a barcode as a replaced element in the layout. updateStyle reads the element's barcode
 * CSS properties into fields and drops any built symbol. layout then builds an Okapi Symbol from
 * those fields, applying the type-specific mode, size, ECC, check-digit and option settings, and
 * retries once with automatic size and ECC when encoding reports a too-large or too-small error.
 * From the symbol it derives the intrinsic width and height using the type's scale mode, the
 * human-readable text layout and the rotation. paint hands the symbol to Graphics2DSymbolRenderer,
 * and getWidth and getHeight rebuild the symbol on demand while it is null.
 */
package com.dallator.xml.replacedElements.barcode;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.css.CssValues;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontStyle;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.BaseReplacedElement;
import com.dallator.xml.replacedElements.barcode.BarcodeElement.BarcodeType;
import com.dallator.xml.replacedElements.barcode.BarcodeElement.BarcodeVariant;
import com.dallator.xml.replacedElements.barcode.BarcodeElement.Checksum;
import com.dallator.xml.replacedElements.barcode.BarcodeElement.ScaleMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.net.MalformedURLException;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import uk.org.okapibarcode.backend.AztecCode;
import uk.org.okapibarcode.backend.ChannelCode;
import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code3Of9Extended;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.CodeOne;
import uk.org.okapibarcode.backend.Composite;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.DataBarExpanded;
import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.GridMatrix;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.backend.MsiPlessey;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.backend.Pdf417;
import uk.org.okapibarcode.backend.Plessey;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Telepen;
import uk.org.okapibarcode.backend.Upc;
import uk.org.okapibarcode.graphics.TextAlignment;
import uk.org.okapibarcode.graphics.TextBox;

/**
 * Implementation of a barcode <code>ReplacedElement</code>.
 */
public class BarcodeReplacedElement extends BaseReplacedElement {

  /**
   * The built symbol. Null means it is not built yet or the last build failed. getWidth and
   * getHeight retry layout while it is null, and paint then falls back to the superclass.
   */
  private Symbol barcode = null;
  /**
   * Text to encode. resolveContent sets it and normalizeContent then trims type-specific prefixes
   * and check digits. It also feeds the link, the title and the log messages.
   */
  private String content = null;
  private Color color = null;
  private RenderableFont font = null;
  /**
   * The default is ECI. readDataType switches DATABAR_EXPANDED and COMPOSITE to GS1 unless an
   * encoding keyword overrides it.
   */
  private Symbol.DataType dataType = Symbol.DataType.ECI;
  private BarcodeType barcodeType = null;
  /**
   * Variant from the second item of the type value. readType is the only method that assigns it,
   * and only when that value has more than one item. It may also rewrite it while folding DataBar
   * variants into their own types.
   */
  private BarcodeVariant barcodeMode = BarcodeVariant.NONE;
  private boolean readerInit = false;
  private TextAlignment humanReadableAlignment = TextAlignment.CENTER;
  private HumanReadableLocation humanReadableLocation = HumanReadableLocation.BOTTOM;
  /**
   * Only the first character of each affix string is kept. A single affix sets both delimiters to
   * the same character.
   */
  private Character startDelimiter = null;
  private Character stopDelimiter = null;
  /**
   * Built only for types with human-readable text. computeOverhang and computeWidth read its minX
   * and width, so it must exist before they run for those types.
   */
  private TextLayout2 textLayout = null;
  /**
   * Attribute map from the page's font context. buildSymbol reads TextAttribute.SIZE from it as
   * the symbol font size, and loadFont reads TextAttribute.FONT to get the rendering font.
   */
  private Map<AttributedCharacterIterator.Attribute, Object> fontAttributes = null;

  /**
   * CSS text of the font family, size and letter spacing used when the font was last loaded. They
   * start empty, so the first styled pass always loads a font.
   */
  private String cachedFontFamily = "";
  private String cachedFontSize = "";
  private String cachedLetterSpacing = "";
  /**
   * Letter spacing in scaled page units. loadFont divides it by the font size to get relative
   * tracking, and TextLine subtracts it from each line's glyph width.
   */
  private float letterSpacing = 0;
  /**
   * -1 means automatic. A numeric value from 0 to 9 is kept as given, and the keywords L, M, Q and
   * H map to 1 to 4.
   */
  private int eccLevel = -1;
  /**
   * -1 means automatic. Its meaning depends on the type: a QR version from 1 to 40, PDF417 data
   * columns, a Code One version index from 1 to 10, or a Micro QR version that is passed on one
   * lower.
   */
  private int preferredSize = -1;
  /**
   * PDF417 row count, taken from the second size item. Only the automatic-fallback retry and
   * readSize change it.
   */
  private int rows = -1;
  private Checksum checkDigitMode = Checksum.NONE;

  /**
   * Structured-append settings. -1 or an empty file id means "not set", and buildSymbol then skips
   * the matching setter.
   */
  private int structuredAppendTotal = -1;
  private int structuredAppendPosition = -1;
  private String structuredAppendFileId = "";

  /**
   * Linear part of a composite symbol. When no composite content is set, buildSymbol reuses the
   * main content as the linear content.
   */
  private String compositeContent = "";
  private BarcodeType compositeType = BarcodeType.CODE128;
  private BarcodeVariant compositeMode = BarcodeVariant.NONE;

  /**
   * Per-type extra parameter read from the last item of the type value. Its runtime class varies:
   * Integer, Boolean, String or Code128.CodeSet. applyOption and computeTextHeight check it with
   * instanceof before using it.
   */
  private Object option;
  private String link = null;
  /**
   * Distance by which the human-readable text reaches left of zero after scaling, stored as a
   * positive number. It is added to the width in computeWidth.
   */
  private double overhang = 0;
  /**
   * Multiplier applied to the symbol's module geometry. It is either an absolute symbol width in
   * px or a default that depends on the scale mode.
   */
  private double scale = 1;
  /**
   * Intrinsic size from computeSize, with width and height already swapped for a rotation of 90 or
   * 270.
   */
  private float width = 0;
  private float height = 0;
  /**
   * -1 keeps the library's own bar height. Otherwise it holds a pixel height taken from the size
   * property.
   */
  private int barHeight = -1;
  /**
   * Rotation rounded to a multiple of 90. The normalisation in readOrientation can give 0, 90,
   * 180, 270 or 360.
   */
  private int rotation = 0;


  /**
   * Re-reads all barcode CSS into fields. readType must run first, because readOption,
   * normalizeContent, readDataType, readSize and computeScale all switch on barcodeType.
   */
  @Override
  public void updateStyle() {
    LayoutBox pageContext = getPageContext();

    // Dropping the symbol and link forces a rebuild and a new link lookup on the next size query,
    // layout or alt-text request.
    barcode = null;
    link = null;

    ComputedValue type = pageContext.getCssValue(CssProperty.RO_BARCODE_TYPE);
    readType(type);

    // The option is the last item of a two- or three-item type value. With three items, item 1 is
    // the variant and item 2 the option. With two items, item 1 is read both as a variant by
    // readType and as an option here, and each reader keeps what it recognises.
    switch (type.getItemCount()) {
      case 2:
        readOption(type.getItemAt(1));
        break;
      case 3:
        readOption(type.getItemAt(2));
        break;
      default:
        break;
    }

    resolveContent(pageContext.getCssValue(CssProperty.RO_BARCODE_CONTENT));
    // Runs after the content is resolved, because it edits the resolved text according to the
    // type.
    normalizeContent();
    readColor(pageContext.getCssValue(CssProperty.RO_BARCODE_COLOR));
    readDataType(pageContext.getCssValue(CssProperty.RO_BARCODE_ENCODING));
    readerInit = isReaderInitEnabled(pageContext.getCssValue(CssProperty.RO_BARCODE_READER_INITIALIZATION));
    readEccLevel(pageContext.getCssValue(CssProperty.RO_BARCODE_ECC_LEVEL));
    readSize(pageContext.getCssValue(CssProperty.RO_BARCODE_SIZE));


    readCompositeType(pageContext.getCssValue(CssProperty.RO_BARCODE_COMPOSITE_TYPE));
    ComputedValue compositeContent = pageContext.getCssValue(CssProperty.RO_BARCODE_COMPOSITE_CONTENT);
    // The local variable shadows the field, hence this. Auto or a non-string value leaves the
    // field as it is.
    if (compositeContent != null && compositeContent.isStringOrIdent() && !compositeContent.isIdentValue(CssKeyword.AUTO)) {
      this.compositeContent = compositeContent.getStringValue();
    }

    checkDigitMode = Checksum.forCssValue(pageContext.getCssValue(CssProperty.RO_BARCODE_CHECKDIGIT_MODE));

    readStructuredAppend(pageContext.getCssValue(CssProperty.RO_BARCODE_STRUCTURED_APPEND), pageContext.getCssValue(CssProperty.RO_BARCODE_STRUCTURED_APPEND_POSITION));

    // Human-readable position, affixes and font are read only for types that print text, so
    // textLayout stays untouched for the other types.
    if (barcodeType != null && barcodeType.hasHumanReadableText()) {
      ComputedValue loc = pageContext.getCssValue(CssProperty.RO_BARCODE_HUMAN_READABLE_POSITION);
      ComputedValue delim = pageContext.getCssValue(CssProperty.RO_BARCODE_HUMAN_READABLE_AFFIX);
      readHumanReadable(loc);
      readDelimiters(delim);
      ComputedValue fontFamily = pageContext.getCssValue(CssProperty.RO_BARCODE_FONT_FAMILY);
      ComputedValue fontSize = pageContext.getCssValue(CssProperty.RO_BARCODE_FONT_SIZE);
      ComputedValue tracking = pageContext.getCssValue(CssProperty.RO_BARCODE_LETTER_SPACING);
      String fFamily = "";
      String fSize = "";
      String fSpacing = "";
      if (fontFamily != null) {
        fFamily = fontFamily.getCssText();
      }
      if (fontSize != null) {
        fSize = fontSize.getCssText();
      }
      if (tracking != null) {
        fSpacing = tracking.getCssText();
      }
      //if font properties changes, reset
      if (cachedFontFamily.isEmpty() || cachedFontSize.isEmpty() || cachedLetterSpacing.isEmpty() || fontAttributes == null
          || !fFamily.matches(cachedFontFamily)
          || !fSize.matches(cachedFontSize)
          || !fSpacing.matches(cachedLetterSpacing)) {
        cachedFontFamily = fFamily;
        cachedFontSize = fSize;
        cachedLetterSpacing = fSpacing;

        // Letter spacing is computed before loadFont, because loadFont divides it by the font size
        // to derive tracking.
        font = null;
        letterSpacing = computeLetterSpacing(tracking);
        loadFont(fontFamily, fontSize);
      }
    }

    // Scale and rotation come last. computeScale dereferences barcodeType, which readType has
    // already set.
    computeScale(pageContext.getCssValue(CssProperty.RO_BARCODE_SYMBOL_WIDTH));
    readOrientation(pageContext.getCssValue(CssProperty.RO_IMAGE_ORIENTATION));
  }


  /**
   * Builds and configures the symbol, then sets its content and derives the text layout, overhang
   * and size. exception is null on the first attempt and holds the first failure on the retry,
   * which blocks a second retry. The content is set only after every setting has been applied, so
   * the encoding sees the final configuration.
   */
  private void buildSymbol(final Exception exception) {
    try {
      //Create and setup symbol
      if (barcodeType != null) {
        barcode = barcodeType.createSymbol();
      }
      // Stays null when barcodeType is null or the type creates no symbol. Nothing is then
      // configured or sized.
      if (barcode != null) {
        barcode.setDataType(dataType);
        barcode.setReaderInit(readerInit);
        barcode.setHumanReadableAlignment(humanReadableAlignment);
        barcode.setHumanReadableLocation(humanReadableLocation);

        // An explicit bar height is set before the per-type cases. This lets applyMode override
        // it, as the DataBar TRUNCATED variant does with 13.
        if (barHeight != -1) {
          barcode.setBarHeight(barHeight);
        }

        //special cases
        switch (barcodeType) {
          case QRCODE:
          case SWISS_QR:
          case UPN_QR:
            applyEccLevel();
            // Only versions 1 to 40 are passed on. For example, 41 logs a warning and leaves the
            // version automatic, while -1 stays silent.
            if (preferredSize >= 1 && preferredSize <= 40) {
              ((QrCode) barcode).setPreferredVersion(preferredSize);
            } else if (preferredSize != -1) {
              logRenderWarning("Invalid QR-Code size: " + preferredSize + " Size has to be between 1 and 40");
            }
            break;

          case CODE11:
            ((Code11) barcode).setStartDelimiter(startDelimiter);
            ((Code11) barcode).setStopDelimiter(stopDelimiter);
            break;

          case CODE93:
            ((Code93) barcode).setStartStopDelimiter(startDelimiter);
            break;

          case PDF417:
            if (eccLevel != -1) {
              ((Pdf417) barcode).setPreferredEccLevel(eccLevel);
            }
            applyMode();
            if (preferredSize != -1) {
              ((Pdf417) barcode).setDataColumns(preferredSize);
            }
            if (rows != -1) {
              ((Pdf417) barcode).setRows(rows);
            }
            if (structuredAppendPosition != -1) {
              ((Pdf417) barcode).setStructuredAppendPosition(structuredAppendPosition);
            }
            if (structuredAppendTotal != -1) {
              ((Pdf417) barcode).setStructuredAppendTotal(structuredAppendTotal);
            }
            if (!structuredAppendFileId.isEmpty()) {
              ((Pdf417) barcode).setStructuredAppendFileId(structuredAppendFileId);
            }
            break;

          // USPS OneCode gets a fixed module width of 2 and a bar height of 16 unless the size
          // property gave one.
          case USPS_ONECODE:
            barcode.setModuleWidth(2);
            if (barHeight == -1) {
              barcode.setBarHeight(16);
            }
            break;

          case TELEPEN:
          case CODE2OF5:
          case POSTNET:
          case DATABAR:
            applyMode();
            break;

          // Size 1 to 8 selects versions A to H, 9 selects S and 10 selects T. Any other value
          // logs a warning and leaves the version automatic.
          case CODE_ONE:
            if (preferredSize != -1) {
              switch (preferredSize) {
                case 1:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.A);
                  break;
                case 2:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.B);
                  break;
                case 3:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.C);
                  break;
                case 4:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.D);
                  break;
                case 5:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.E);
                  break;
                case 6:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.F);
                  break;
                case 7:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.G);
                  break;
                case 8:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.H);
                  break;
                case 9:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.S);
                  break;
                case 10:
                  ((CodeOne) barcode).setPreferredVersion(CodeOne.Version.T);
                  break;
                default:
                  logRenderWarning("Invalid barcode size: " + preferredSize);
              }
            }
            break;

          case CODE39:
          case CODE39_EXTENDED:
          case MSIPLESSEY:
          case PLESSEY:
            applyCheckDigit();
            break;

          case DATABAR_EXPANDED:
            applyMode();
            if (preferredSize != -1) {
              ((DataBarExpanded) barcode).setPreferredColumns(preferredSize);
            }
            break;

          case AZTEC_CODE:
            if (eccLevel != -1) {
              ((AztecCode) barcode).setPreferredEccLevel(eccLevel);
            }
            if (preferredSize != -1) {
              ((AztecCode) barcode).setPreferredSize(preferredSize);
            }
            if (structuredAppendPosition != -1) {
              ((AztecCode) barcode).setStructuredAppendPosition(structuredAppendPosition);
            }
            if (structuredAppendTotal != -1) {
              ((AztecCode) barcode).setStructuredAppendTotal(structuredAppendTotal);
            }
            if (!structuredAppendFileId.isEmpty()) {
              ((AztecCode) barcode).setStructuredAppendMessageId(structuredAppendFileId);
            }
            break;

          case DATA_MATRIX:
            applyMode();
            if (preferredSize != -1) {
              ((DataMatrix) barcode).setPreferredSize(preferredSize);
            }
            if (structuredAppendPosition != -1) {
              ((DataMatrix) barcode).setStructuredAppendPosition(structuredAppendPosition);
            }
            if (structuredAppendTotal != -1) {
              ((DataMatrix) barcode).setStructuredAppendTotal(structuredAppendTotal);
            }
            // The file id must be all digits. For example, "12" gives 12 and "ab" gives -1, which
            // skips the setter.
            int fileId = parseSize(structuredAppendFileId);
            if (fileId != -1) {
              ((DataMatrix) barcode).setStructuredAppendFileId(fileId);
            }
            break;

          case GRID_MATRIX:
            if (eccLevel != -1) {
              ((GridMatrix) barcode).setPreferredEccLevel(eccLevel);
            }
            if (preferredSize != -1) {
              ((GridMatrix) barcode).setPreferredVersion(preferredSize);
            }
            break;

          case MAXICODE:
            applyMode();
            if (structuredAppendPosition != -1) {
              ((MaxiCode) barcode).setStructuredAppendPosition(structuredAppendPosition);
            }
            if (structuredAppendTotal != -1) {
              ((MaxiCode) barcode).setStructuredAppendTotal(structuredAppendTotal);
            }

            break;

          case MICRO_QR:
            applyEccLevel();
            // The version is passed one lower. For example, size 1 is passed as 0.
            if (preferredSize != -1) {
              ((MicroQrCode) barcode).setPreferredVersion(preferredSize - 1);
            }
            break;

          case COMPOSITE:
            applyMode();
            applyCompositeSymbology();
            // An explicit composite content fills the linear part. Otherwise the main content is
            // used for both the linear part and the symbol content set below.
            if (!compositeContent.isEmpty()) {
              ((Composite) barcode).setLinearContent(compositeContent);
            } else {
              ((Composite) barcode).setLinearContent(content);
            }
            break;

          default:
            break;
        }


        // Runs after the per-type block, because the PDF417 option reads the mode that applyMode
        // has just set.
        applyOption();

        // The float size is truncated, so 11.6 becomes 11. Without font attributes the size is 11.
        if (fontAttributes != null) {
          barcode.setFontSize((int) (float) (Float) fontAttributes.get(TextAttribute.SIZE));
        } else {
          barcode.setFontSize(11);
        }

        barcode.setContent(content);

        // Built after setContent, because it lays out the text boxes that the encoded symbol
        // reports.
        if (barcodeType.hasHumanReadableText()) {
          textLayout = new TextLayout2(barcode.getTexts(), font, (float) scale, letterSpacing);
        }
        // Order matters here: computeOverhang reads textLayout, and computeSize uses the overhang
        // through computeWidth.
        computeOverhang();
        computeSize();
      }
    } catch (OkapiException e) {
      // Retries only on the first attempt, only when a size or ECC level was requested, only for
      // types other than Grid Matrix and Code One, and only when the message contains "too" in any
      // case. The retry resets size, rows and ECC to automatic and rebuilds. The warning is logged
      // after the rebuild succeeds. If the rebuild fails, the first exception is rethrown.
      if (exception == null && (preferredSize != -1 || eccLevel != -1) && barcodeType != BarcodeType.GRID_MATRIX && barcodeType != BarcodeType.CODE_ONE) {
        if (e.getMessage().toLowerCase().contains("too")) {
          try {
            // Preallocates room for the fixed wording plus the content. The content in the message
            // is itself cut to 100 characters.
            StringBuilder builder = new StringBuilder(160 + content.length()).append("[Barcode] Set ");
            if (preferredSize != -1) {
              builder.append("\"-ro-barcode-size\"");
            }
            if (preferredSize != -1 && eccLevel != -1) {
              builder.append(" and ");
            }
            if (eccLevel != -1) {
              builder.append("\"-ro-barcode-ecc-level\"");
            }
            builder.append(" to \"auto\": Barcode ");
            if (barcodeType != null) {
              builder.append("of type \"").append(barcodeType.getDisplayName()).append("\" ");
            }
            if (!content.isEmpty()) {
              builder.append("with content \"").append(truncatedContent(100)).append("\" ");
            }
            builder.append("could not be rendered in it's original state.");
            builder.append(ViewUtils.describeView(getPageContext()));
            preferredSize = -1;
            rows = -1;
            eccLevel = -1;
            // Passing e marks the rebuild as a retry, so a failure inside it cannot start another
            // retry.
            buildSymbol(e);
            getOwnerPage().getLog().warnNonRepeating(builder.toString(), this);
          } catch (OkapiException e2) {
            throw e;
          }
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    }
  }

  /**
   * Starts a build with no earlier failure, so the one automatic-fallback retry is still
   * available.
   */
  private void buildSymbolSafely() {
    buildSymbol(null);
  }

  /**
   * The width and height arguments are ignored. Any exception clears the symbol and is logged, so
   * size queries then fall back to the superclass.
   */
  @Override
  public void layout(float width, float height) {
    try {
      buildSymbolSafely();
    } catch (Exception e) {
      barcode = null;
      logRenderWarning(e.getMessage());
    }
  }

  /**
   * Picks the intrinsic size by scale mode. HORIZONTAL_EXTEND uses the text-adjusted height and
   * the scaled, text-widened width. The SCALE family scales both dimensions. SCALE_1D_BARCODE
   * scales only the width, and other modes use the raw size. For example, a 100×50 symbol at scale
   * 2 in SCALE mode, rotated 90, gives width 100 and height 200.
   */
  private void computeSize() {
    float h = 0;
    float w = 0;

    if (barcode != null) {
      ScaleMode scaleMode = barcodeType.getScaleMode();
      switch (scaleMode) {
        case HORIZONTAL_EXTEND:
          h = computeTextHeight();
          w = computeWidth();
          break;
        case SCALE:
        case SCALE_WITH_LARGER_DEFAULT:
        case MAXICODE:
        case SWISS_QR:
          h = (float) (barcode.getHeight() * scale);
          w = (float) (barcode.getWidth() * scale);
          break;
        case SCALE_1D_BARCODE:
          h = barcode.getHeight();
          w = computeWidth();
          break;
        default:
          h = barcode.getHeight();
          w = barcode.getWidth();
      }

      // A negative dimension is logged and both dimensions become 0. The element then takes no
      // space instead of a negative size.
      if (h >= 0 && w >= 0) {
        this.height = h;
        this.width = w;
      } else {
        logInvalidSize(h, w);
        this.height = 0;
        this.width = 0;
      }
      if (rotation == 90 || rotation == 270) {
        float temp = width;
        width = height;
        height = temp;
      }
    }
  }


  /**
   * Uses the content as the link when it parses as a URL. Other non-empty content gives "", which
   * marks the link as resolved with no URL. Empty content leaves the link null, so it is checked
   * again on the next call.
   */
  public void resolveLink() {
    if (link == null) {
      if (isUrl(content)) {
        link = content;
      } else if (!content.isEmpty()) {
        link = "";
      }
    }
  }


  /**
   * Saves the transform before rendering and restores it afterwards, so the renderer's rotation
   * and scaling do not leak into later painting.
   */
  @Override
  public void paint(Graphics2D graphics2D) {
    if (barcode != null) {
      AffineTransform transform = graphics2D.getTransform();

      new Graphics2DSymbolRenderer(graphics2D, color, textLayout, barcodeType.getScaleMode(), overhang, scale, rotation, getWidth(), getHeight()).render(barcode);

      graphics2D.setTransform(transform);
    } else {
      super.paint(graphics2D);
    }
  }


  /**
   * Builds the symbol on first use. If it is still null after layout, the superclass height is
   * returned.
   */
  @Override
  public float getHeight() {
    if (barcode == null) {
      layout(0, 0);
    }
    return barcode != null ? height : super.getHeight();
  }


  /**
   * Same lazy build as getHeight, returning the width, which is already swapped for a quarter-turn
   * rotation.
   */
  @Override
  public float getWidth() {
    if (barcode == null) {
      layout(0, 0);
    }
    return barcode != null ? width : super.getWidth();
  }

  /**
   * Both null and "" from resolveLink come back as null, so only URL content becomes alt text.
   */
  @Override
  public String getAltText() {
    if (link == null) {
      resolveLink();
    }
    return link == null || link.isEmpty() ? null : link;
  }


  /**
   * Joins the type's display name, the variant's display name and, for text-bearing types, the
   * content. The variant is skipped for PHARMACODE_TWOTRACK and CODE39_EXTENDED, whose variant
   * readType has already folded into the type.
   */
  @Override
  public String getTitle() {
    String title = null;
    if (barcodeType != null) {
      title = barcodeType.getDisplayName();
      if (barcodeMode != null && barcodeType != BarcodeType.PHARMACODE_TWOTRACK && barcodeType != BarcodeType.CODE39_EXTENDED) {
        String m = barcodeMode.getDisplayName();
        if (m != null) {
          title += " " + m;
        }
      }
      if (barcodeType.hasHumanReadableText()) {
        title += " " + content;
      }
    }
    return title;
  }


  /**
   * Maps the variant to the library mode for each type. PDF417, Postnet, DataBar and DataBar
   * Expanded fall back to a default mode. Variants that Telepen, Code 2 of 5, Data Matrix,
   * MaxiCode or Composite do not list leave the library default. For DataBar, TRUNCATED sets a bar
   * height of 13 instead of a mode.
   */
  private void applyMode() {
    if (barcodeMode != null) {
      switch (barcodeType) {
        case PDF417:
          switch (barcodeMode) {
            case TRUNCATED:
              ((Pdf417) barcode).setMode(Pdf417.Mode.TRUNCATED);
              break;
            case MICRO:
              ((Pdf417) barcode).setMode(Pdf417.Mode.MICRO);
              break;
            default:
              ((Pdf417) barcode).setMode(Pdf417.Mode.NORMAL);
          }
          break;

        case TELEPEN:
          switch (barcodeMode) {
            case NORMAL:
              ((Telepen) barcode).setMode(Telepen.Mode.NORMAL);
              break;
            case NUMERIC:
              ((Telepen) barcode).setMode(Telepen.Mode.NUMERIC);
              break;
          }

          break;

        case CODE2OF5:
          switch (barcodeMode) {
            case MATRIX:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.MATRIX);
              break;
            case INDUSTRIAL:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.INDUSTRIAL);
              break;
            case IATA:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.IATA);
              break;
            case DATA_LOGIC:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.DATA_LOGIC);
              break;
            case INTERLEAVED:
              // Interleaved 2 of 5 adds a check digit only when readOption stored Boolean true,
              // that is, when the option was the ENABLED keyword.
              if (option != null && option instanceof Boolean && (boolean) option) {
                ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.INTERLEAVED_WITH_CHECK_DIGIT);
              } else {
                ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.INTERLEAVED);
              }
              break;
            case ITF14:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.ITF14);
              break;
            case DP_LEITCODE:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.DP_LEITCODE);
              break;
            case DP_IDENTCODE:
              ((Code2Of5) barcode).setMode(Code2Of5.ToFMode.DP_IDENTCODE);
              break;
          }
          break;

        case POSTNET:

          switch (barcodeMode) {
            case PLANET:
              ((Postnet) barcode).setMode(Postnet.Mode.PLANET);
              break;
            default:
              ((Postnet) barcode).setMode(Postnet.Mode.POSTNET);
              break;
          }

          break;
        case DATABAR:
          switch (barcodeMode) {
            case TRUNCATED:
              ((DataBar14) barcode).setBarHeight(13);
              break;
            case OMNIDIRECTIONAL:
              ((DataBar14) barcode).setMode(DataBar14.Mode.LINEAR);
              break;
            case OMNI_STACKED:
              ((DataBar14) barcode).setMode(DataBar14.Mode.OMNI);
              break;
            case STACKED:
              ((DataBar14) barcode).setMode(DataBar14.Mode.STACKED);
              break;
            default:
              ((DataBar14) barcode).setMode(DataBar14.Mode.LINEAR);
          }
          break;
        case DATABAR_EXPANDED:
          switch (barcodeMode) {
            case STACKED:
              ((DataBarExpanded) barcode).setStacked(true);
              break;
            default:
              ((DataBarExpanded) barcode).setStacked(false);
          }
          break;
        case DATA_MATRIX:
          switch (barcodeMode) {
            case SQUARE:
              ((DataMatrix) barcode).setForceMode(DataMatrix.ForceMode.SQUARE);
              break;
            case RECTANGLE:
              ((DataMatrix) barcode).setForceMode(DataMatrix.ForceMode.RECTANGULAR);
              break;
          }
          break;
        case MAXICODE:
          switch (barcodeMode) {
            case MAXICODE_2:
              ((MaxiCode) barcode).setMode(2);
              break;
            case MAXICODE_3:
              ((MaxiCode) barcode).setMode(3);
              break;
            case MAXICODE_4:
              ((MaxiCode) barcode).setMode(4);
              break;
            case MAXICODE_5:
              ((MaxiCode) barcode).setMode(5);
              break;
            case MAXICODE_6:
              ((MaxiCode) barcode).setMode(6);
              break;
          }
          break;
        case COMPOSITE:
          switch (barcodeMode) {
            case CC_A:
              ((Composite) barcode).setPreferredMode(Composite.CompositeMode.CC_A);
              break;
            case CC_B:
              ((Composite) barcode).setPreferredMode(Composite.CompositeMode.CC_B);
              break;
            case CC_C:
              ((Composite) barcode).setPreferredMode(Composite.CompositeMode.CC_C);
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  /**
   * Chooses the linear encoding of a composite from compositeType and compositeMode. DataBar
   * variants other than those listed, and types not listed, set no encoding and keep the library's
   * choice. EAN8 selects the library's EAN encoding.
   */
  private void applyCompositeSymbology() {
    switch (compositeType) {
      case DATABAR:
        switch (compositeMode) {
          case OMNI_STACKED:
            ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_14_STACK_OMNI);
            break;
          case STACKED:
            ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_14_STACK);
            break;
          case NONE:
            ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_14);
            break;
          default:
            break;
        }
        break;
      case DATABAR_EXPANDED:
        switch (compositeMode) {
          case STACKED:
            ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_EXPANDED_STACK);
            break;
          case NONE:
            ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_EXPANDED);
            break;
        }
        break;
      case CODE128:
        ((Composite) barcode).setSymbology(Composite.LinearEncoding.CODE_128);
        break;
      case DATABAR_LIMITED:
        ((Composite) barcode).setSymbology(Composite.LinearEncoding.DATABAR_LIMITED);
        break;

      case EAN8:
        ((Composite) barcode).setSymbology(Composite.LinearEncoding.EAN);
        break;

      case UPCA:
        ((Composite) barcode).setSymbology(Composite.LinearEncoding.UPCA);
        break;

      case UPCE:
        ((Composite) barcode).setSymbology(Composite.LinearEncoding.UPCE);
        break;
      default:
        break;
    }
  }


  /**
   * Applies the check-digit mode where the type supports it. NONE keeps the library default,
   * except for Plessey, where it hides the check digit from the text. A mode the type does not
   * accept only logs a warning, and the build goes on.
   */
  private void applyCheckDigit() {
    switch (barcodeType) {
      case CODE39:
        switch (checkDigitMode) {
          case NONE:
            break;
          case MOD43:
            ((Code3Of9) barcode).setCheckDigit(Code3Of9.CheckDigit.MOD43);
            break;
          default:
            logRenderWarning("Invalid check digit mode: " + checkDigitMode.getDisplayName());
        }
        break;
      case CODE39_EXTENDED:
        switch (checkDigitMode) {
          case NONE:
            break;
          case MOD43:
            ((Code3Of9Extended) barcode).setCheckDigit(Code3Of9Extended.CheckDigit.MOD43);
            break;
          default:
            logRenderWarning("Invalid check digit mode: " + checkDigitMode.getDisplayName());
        }
        break;
      case MSIPLESSEY:
        switch (checkDigitMode) {
          case NONE:
            break;
          case MOD10:
            ((MsiPlessey) barcode).setCheckDigit(MsiPlessey.CheckDigit.MOD10);
            break;
          case MOD11:
            ((MsiPlessey) barcode).setCheckDigit(MsiPlessey.CheckDigit.MOD11);
            break;
          case MOD1010:
            ((MsiPlessey) barcode).setCheckDigit(MsiPlessey.CheckDigit.MOD10_MOD10);
            break;
          case MOD1110:
            ((MsiPlessey) barcode).setCheckDigit(MsiPlessey.CheckDigit.MOD11_MOD10);
            break;
          default:
            logRenderWarning("Invalid check digit mode: " + checkDigitMode.getDisplayName());
        }
        break;
      case PLESSEY:
        switch (checkDigitMode) {
          case NONE:
            ((Plessey) barcode).setCheckDigitInHumanReadableText(false);
            break;
          case CRC8:
            ((Plessey) barcode).setCheckDigitInHumanReadableText(true);
            break;
          default:
            logRenderWarning("Invalid check digit mode: " + checkDigitMode.getDisplayName());
        }
        break;
    }


  }

  /**
   * Applies the per-type option after checking its class. CODE128 casts without a check, because
   * readOption always stores a CodeSet for that type. A PDF417 variant applies only in Micro mode,
   * and 0 is ignored, which covers non-numeric input. A zero channel count is ignored, and a
   * DataBar separator height applies only to stacked variants.
   */
  private void applyOption() {
    if (option != null) {
      switch (barcodeType) {
        case CODE11:
          if (option instanceof Integer) {
            ((Code11) barcode).setCheckDigitCount((Integer) option);
          }
          break;
        case CODE93:
          if (option instanceof Boolean) {
            ((Code93) barcode).setShowCheckDigits((Boolean) option);
          }
          break;

        case PDF417:
          if (option instanceof Integer && ((Pdf417) barcode).getMode() == Pdf417.Mode.MICRO) {
            int value = (Integer) option;
            if (value != 0) {
              ((Pdf417) barcode).setVariant(value);
            }
          }
          break;
        case DATABAR:
          if (option instanceof Integer && (barcodeMode == BarcodeVariant.OMNI_STACKED || barcodeMode == BarcodeVariant.STACKED)) {
            ((DataBar14) barcode).setSeparatorHeight((Integer) option);
          }
          break;
        case MAXICODE:
          if (option instanceof String) {
            ((MaxiCode) barcode).setPrimary((String) option);
          }
          break;
        case COMPOSITE:
          if (option instanceof Integer) {
            ((Composite) barcode).setSeparatorHeight((Integer) option);
          }
          break;
        case CODE128:
          ((Code128) barcode).setCodeSet((Code128.CodeSet) option);
          break;
        case EAN8:
        case EAN13:
          if (option instanceof Integer) {
            ((Ean) barcode).setGuardPatternExtraHeight((Integer) option);
          }
          break;
        case UPCA:
        case UPCE:
          if (option instanceof Integer) {
            ((Upc) barcode).setGuardPatternExtraHeight((Integer) option);
          }
          break;
        case CHANNELCODE:
          if (option instanceof Integer) {
            int value = (Integer) option;
            if (value != 0) {
              ((ChannelCode) barcode).setPreferredNumberOfChannels((Integer) option);
            }
          }
        default:
          break;
      }
    }
  }

  /**
   * Acts only when barcodeType is QRCODE or MICRO_QR. QR maps 1 to 4 onto L, M, Q and H, and Micro
   * QR maps 1 to 3 onto L, M and Q. Other levels, such as 0 or 5 to 9, leave the library default.
   */
  private void applyEccLevel() {
    if (eccLevel != -1) {

      if (barcodeType == BarcodeType.QRCODE) {
        switch (eccLevel) {
          case 1:
            ((QrCode) barcode).setPreferredEccLevel(QrCode.EccLevel.L);
            break;
          case 2:
            ((QrCode) barcode).setPreferredEccLevel(QrCode.EccLevel.M);
            break;
          case 3:
            ((QrCode) barcode).setPreferredEccLevel(QrCode.EccLevel.Q);
            break;
          case 4:
            ((QrCode) barcode).setPreferredEccLevel(QrCode.EccLevel.H);
            break;
        }
      } else if (barcodeType == BarcodeType.MICRO_QR) {
        switch (eccLevel) {
          case 1:
            ((MicroQrCode) barcode).setEccMode(MicroQrCode.EccMode.L);
            break;
          case 2:
            ((MicroQrCode) barcode).setEccMode(MicroQrCode.EccMode.M);
            break;
          case 3:
            ((MicroQrCode) barcode).setEccMode(MicroQrCode.EccMode.Q);
            break;
        }
      }
    }
  }

  /**
   * An absolute symbol width in px becomes the scale directly, except in MAXICODE mode. For
   * example, 3px gives a scale of 3. Otherwise a fixed default per mode is used: 1 for the 1D,
   * horizontal-extend and plain SCALE modes, 6 for SCALE_WITH_LARGER_DEFAULT, and fixed constants
   * for MaxiCode and Swiss QR.
   */
  private void computeScale(ComputedValue symbolWidthValue) {

    if (barcodeType.getScaleMode() != ScaleMode.MAXICODE && symbolWidthValue.isAbsoluteLength()) {
      scale = symbolWidthValue.getFloatValue(CssUnit.PX);
    } else {
      switch (barcodeType.getScaleMode()) {

        case SCALE_1D_BARCODE:
        case HORIZONTAL_EXTEND:
        case SCALE:
          scale = 1.0;
          break;
        case SCALE_WITH_LARGER_DEFAULT:
          scale = 6.0;
          break;
        case MAXICODE:
          scale = 1.4372419663135136;
          break;
        case SWISS_QR:
          scale = 33d / 33d * 2.674744307692308;
          break;
      }
    }

  }

  /**
   * Records how far the leftmost text line starts before zero. For example, a minX of -4 gives an
   * overhang of 4, and a positive minX gives 0.
   */
  private void computeOverhang() {
    if (barcodeType.hasHumanReadableText()) {
      double oh = textLayout.minX;
      if (oh < 0) {
        overhang = Math.abs(oh);
      } else {
        overhang = 0;
      }
    }

  }

  /**
   * A string value is trimmed, a URI is resolved against the element's base URI, and auto or a
   * missing value takes the content from the element. A MalformedURLException from the element
   * path clears the symbol and logs a warning.
   */
  private void resolveContent(final ComputedValue assignedContent) {
    Element contextElement = getElement();
    try {
      if (assignedContent != null) {
        if (assignedContent.isString()) {
          content = assignedContent.getStringValue().trim();
        } else if (assignedContent.isURI()) {
          content = resolveUrl(contextElement, assignedContent.getStringValue());
        } else if (assignedContent.isIdentValue(CssKeyword.AUTO)) {
          content = resolveContentFromElement(contextElement);
        }
      } else {
        content = resolveContentFromElement(contextElement);
      }
      content = TextUtils.toStringOrEmpty((Object) content);
    } catch (MalformedURLException e) {
      barcode = null;
      logRenderWarning("Unable to resolve URL");
    }
  }

  /**
   * Trims the content so the library receives the form it encodes. For EAN-8, UPC-E, UPC-A and
   * EAN-13, a full-length value loses its last digit. For example, 13 EAN-13 digits become 12.
   * USPS content longer than 20 characters without a dash gets one after character 20. One leading
   * and one trailing asterisk are removed for Code 39, a leading "A" for CODE32 and "PZN-" for
   * Pharmazentralnummer.
   */
  private void normalizeContent() {

    switch (barcodeType) {
      case USPS_ONECODE:
        if (content.length() > 20 && !content.contains("-")) {
          content = content.substring(0, 20) + "-" + content.substring(20);
        }
        break;
      case CODE39:
        content = content.startsWith("*") ? content.substring(1) : content;
        content = content.endsWith("*") ? content.substring(0, content.length() - 1) : content;
        break;
      case EAN8:
        if (content.length() == 8) {
          content = content.substring(0, content.length() - 1);
        }
        break;
      case UPCA:
        if (content.length() == 12) {
          content = content.substring(0, content.length() - 1);
        }
        break;
      case UPCE:
        if (content.length() == 8) {
          content = content.substring(0, content.length() - 1);
        }
        break;
      case EAN13:
        if (content.length() == 13) {
          content = content.substring(0, content.length() - 1);
        }
        break;
      case CODE32:
        content = content.startsWith("A") ? content.substring(1) : content;
        break;
      case PHARMAZENTRALNUMMER:
        content = content.startsWith("PZN-") ? content.substring(4) : content;
        break;
      default:
        break;
    }
  }

  /**
   * Reads the option into the class that applyOption expects for the type. CODE93 and interleaved
   * Code 2 of 5 store whether the value is the ENABLED keyword. Absolute lengths are rounded to
   * whole px. A non-numeric PDF417 value stores 0, and an unrecognised Code 128 value selects
   * CodeSet.ABC.
   */
  private void readOption(ComputedValue cssType) {
    option = null;
    if (barcodeType != null && cssType != null) {
      switch (barcodeType) {
        case CODE11:
          option = readCode11Count(cssType);
          break;
        case CODE93:
          option = isReaderInitEnabled(cssType);
          break;
        case PDF417:
          if (cssType.isNumber()) {
            option = cssType.getIntegerValue(-1);
          } else {
            option = 0;
          }
          break;
        case CHANNELCODE:
          if (cssType.isNumber()) {
            option = cssType.getIntegerValue(-1);
          }
          break;
        case CODE2OF5:
          if (barcodeMode == BarcodeVariant.INTERLEAVED) {
            option = isReaderInitEnabled(cssType);
          }
          break;
        case EAN8:
        case EAN13:
        case UPCA:
        case UPCE:
        case DATABAR:
        case COMPOSITE:
          if (cssType.isAbsoluteLength()) {
            option = Math.round(cssType.getFloatValue(CssUnit.PX));
          }
          break;
        case MAXICODE:
          if (cssType.isStringOrIdent()) {
            option = cssType.getStringValue();
          }
          break;
        case CODE128:
          if (cssType.isIdentValue(CssKeyword.SUPRESS_MODE_C) || cssType.isIdentValue(CssKeyword.CODE_SET_AB)) {
            option = Code128.CodeSet.AB;
          } else if (cssType.isIdentValue(CssKeyword.CODE_SET_A)) {
            option = Code128.CodeSet.A;
          } else if (cssType.isIdentValue(CssKeyword.CODE_SET_B)) {
            option = Code128.CodeSet.B;
          } else if (cssType.isIdentValue(CssKeyword.CODE_SET_C)) {
            option = Code128.CodeSet.C;
          } else {
            option = Code128.CodeSet.ABC;
          }
          break;
      }
    }
  }

  /**
   * The size comes from computeWidthOf: 11 by default and never below 1. The family comes from CSS
   * or BarcodeElement.FONT_FAMILIES, at weight 400 in normal style. Tracking is passed as
   * letterSpacing divided by size. For example, 2.2 at size 11 gives 0.2.
   */
  private void loadFont(ComputedValue fontFamily, ComputedValue fontSize) {
    float s = computeWidthOf(fontSize);
    if (fontFamily != null) {
      fontAttributes = getOwnerPage().getFontContext().buildAttributes(CssFontUtil.getFamilyNames(fontFamily, null),
          null, s, 400f, FontStyle.NORMAL, FontStretch.NORMAL, false, false, false, letterSpacing / s);
    } else {
      fontAttributes = getOwnerPage().getFontContext().buildAttributes(BarcodeElement.FONT_FAMILIES,
          null, s, 400f, FontStyle.NORMAL, FontStretch.NORMAL, false, false, false, letterSpacing / s);
    }

    font = (RenderableFont) fontAttributes.get(TextAttribute.FONT);
  }

  /**
   * Starts from ECI, or from GS1 for DataBar Expanded and Composite. A GS1, HIBC or ECI keyword
   * then overrides that choice. Other keywords keep the default.
   */
  private void readDataType(ComputedValue encoding) {
    dataType = Symbol.DataType.ECI;
    if (barcodeType == BarcodeType.DATABAR_EXPANDED || barcodeType == BarcodeType.COMPOSITE) {
      dataType = Symbol.DataType.GS1;
    }
    if (encoding != null && encoding.isIdent()) {
      CssKeyword keyword = encoding.getIdentValue();

      if (keyword == null) {
        return;
      }

      switch (keyword) {
        case GS1:
          dataType = Symbol.DataType.GS1;
          break;
        case HIBC:
          dataType = Symbol.DataType.HIBC;
          break;
        case ECI:
          dataType = Symbol.DataType.ECI;
          break;
      }
    }
  }


  /**
   * Defaults to QRCODE when there is no value. Otherwise item 0 gives the type and item 1 the
   * variant. Some type and variant pairs fold into a dedicated type: PHARMACODE with TWOTRACK,
   * CODE39 with EXTENDED, QRCODE with SWISS or UPN, and DATABAR with EXPANDED, EXPANDED_STACKED or
   * LIMITED. The DataBar cases also rewrite the variant, for example to DATABAR_EXPANDED with
   * STACKED.
   */
  private void readType(ComputedValue type) {
    barcodeType = BarcodeType.QRCODE;

    if (type != null) {
      barcodeType = BarcodeType.forCssValue(type.getItemAt(0));

      if (type.getItemCount() > 1) {
        barcodeMode = BarcodeVariant.forCssValue(type.getItemAt(1));
      }
    }
    if (barcodeType == BarcodeType.PHARMACODE && barcodeMode == BarcodeVariant.TWOTRACK) {
      barcodeType = BarcodeType.PHARMACODE_TWOTRACK;
    }
    if (barcodeType == BarcodeType.CODE39 && barcodeMode == BarcodeVariant.EXTENDED) {
      barcodeType = BarcodeType.CODE39_EXTENDED;
    }
    if (barcodeType == BarcodeType.QRCODE && barcodeMode == BarcodeVariant.SWISS) {
      barcodeType = BarcodeType.SWISS_QR;
    }
    if (barcodeType == BarcodeType.QRCODE && barcodeMode == BarcodeVariant.UPN) {
      barcodeType = BarcodeType.UPN_QR;
    }
    if (barcodeType == BarcodeType.DATABAR) {
      switch (barcodeMode) {
        case EXPANDED:
          barcodeType = BarcodeType.DATABAR_EXPANDED;
          barcodeMode = BarcodeVariant.NONE;
          break;
        case EXPANDED_STACKED:
          barcodeType = BarcodeType.DATABAR_EXPANDED;
          barcodeMode = BarcodeVariant.STACKED;
          break;
        case LIMITED:
          barcodeType = BarcodeType.DATABAR_LIMITED;
          barcodeMode = BarcodeVariant.NONE;
          break;
        default:
          break;
      }
    }

  }

  /**
   * For PDF417, item 0 gives the data columns and item 1 the rows. For other types, each of up to
   * two items sets preferredSize when it is an integer, a bar height of 40 times the percentage
   * when it is a percentage, or a rounded px bar height when it is an absolute length. For
   * example, 50% gives 20, and a second item overrides a first item of the same kind.
   */
  private void readSize(ComputedValue size) {
    preferredSize = -1;
    barHeight = -1;
    if (size != null) {
      int count = size.getItemCount();
      ComputedValue firstItem = null;
      ComputedValue secondItem = null;
      if (count > 0) {
        firstItem = size.getItemAt(0);
      }
      if (count > 1) {
        secondItem = size.getItemAt(1);
      }

      if (barcodeType == BarcodeType.PDF417 && firstItem != null) {
        preferredSize = firstItem.getIntegerValue(-1);
        if (secondItem != null) {
          rows = secondItem.getIntegerValue(-1);
        }
      } else {

        if (firstItem != null) {
          if (firstItem.isInteger()) {
            preferredSize = firstItem.getIntegerValue(-1);
          } else if (firstItem.isPercentage()) {
            barHeight = Math.round(40 * firstItem.getRawFloatValue() / 100);
          } else if (firstItem.isAbsoluteLength()) {
            barHeight = Math.round(firstItem.getFloatValue(CssUnit.PX));
          }

          if (secondItem != null) {
            if (secondItem.isInteger()) {
              preferredSize = secondItem.getIntegerValue(-1);
            } else if (secondItem.isPercentage()) {
              barHeight = Math.round(40 * secondItem.getRawFloatValue() / 100);
            } else if (secondItem.isAbsoluteLength()) {
              barHeight = Math.round(secondItem.getFloatValue(CssUnit.PX));
            }
          }
        }
      }
    }
  }

  /**
   * With two items, an integer first item gives the total, and a string, ident or integer second
   * item gives the file id. A single integer item sets only the total. The position comes from its
   * own property, and none leaves each value unset.
   */
  private void readStructuredAppend(ComputedValue structuredAppendValue, ComputedValue positionValue) {
    structuredAppendTotal = -1;
    structuredAppendFileId = "";
    structuredAppendPosition = -1;

    if (CssValues.isNotNone(structuredAppendValue)) {
      int itemCount = structuredAppendValue.getItemCount();
      if (itemCount == 2) {
        ComputedValue first = structuredAppendValue.getItemAt(0);
        ComputedValue second = structuredAppendValue.getItemAt(1);

        if (first.isInteger()) {
          structuredAppendTotal = first.getIntegerValue(-1);
        }
        if (second.isStringOrIdent()) {
          structuredAppendFileId = second.getStringValue();
        } else if (second.isInteger()) {
          structuredAppendFileId = String.valueOf(second.getIntegerValue(-1));
        }
      } else if (itemCount == 1 && structuredAppendValue.isInteger()) {
        structuredAppendTotal = structuredAppendValue.getIntegerValue(-1);
      }
    }
    if (CssValues.isNotNone(positionValue)) {
      structuredAppendPosition = positionValue.getIntegerValue(-1);
    }
  }

  /**
   * Defaults to CODE128. A single item sets only the type and keeps the current compositeMode,
   * while two items set both. DataBar variants fold into DataBar Expanded or Limited, as they do
   * in readType.
   */
  private void readCompositeType(ComputedValue compositeValue) {
    compositeType = BarcodeType.CODE128;
    if (compositeValue != null) {
      int itemCount = compositeValue.getItemCount();
      if (itemCount == 1) {
        compositeType = BarcodeType.forCssValue(compositeValue);
      } else if (itemCount == 2) {
        compositeType = BarcodeType.forCssValue(compositeValue.getItemAt(0));
        compositeMode = BarcodeVariant.forCssValue(compositeValue.getItemAt(1));
      }
      if (compositeType == BarcodeType.DATABAR) {
        switch (compositeMode) {
          case EXPANDED:
            compositeType = BarcodeType.DATABAR_EXPANDED;
            compositeMode = BarcodeVariant.NONE;
            break;
          case EXPANDED_STACKED:
            compositeType = BarcodeType.DATABAR_EXPANDED;
            compositeMode = BarcodeVariant.STACKED;
            break;
          case LIMITED:
            compositeType = BarcodeType.DATABAR_LIMITED;
            compositeMode = BarcodeVariant.NONE;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A non-ident value keeps an integer first item from 0 to 9, and anything else stays -1. The
   * idents L, M, Q and H become 1 to 4, and other idents such as auto stay -1.
   */
  private void readEccLevel(ComputedValue eccCssLevel) {
    eccLevel = -1;
    if (eccCssLevel != null) {
      if (!eccCssLevel.isIdent()) {
        int value = eccCssLevel.getItemAt(0).getIntegerValue(-1);
        if (value >= 0 && value <= 9) {
          eccLevel = value;
        }
      } else {
        CssKeyword keyword = eccCssLevel.getIdentValue();
        if (keyword == CssKeyword.L) {
          eccLevel = 1;
        } else if (keyword == CssKeyword.M) {
          eccLevel = 2;
        } else if (keyword == CssKeyword.Q) {
          eccLevel = 3;
        } else if (keyword == CssKeyword.H) {
          eccLevel = 4;
        }
      }
    }
  }

  /**
   * Parses the CSS color in the page context and converts it through the page's cached-color
   * converter. A missing or unconvertible value becomes black. A parse failure is handed to the
   * owner page as its terminating exception.
   */
  private void readColor(ComputedValue cssColor) {
    color = null;
    try {
      if (cssColor != null) {
        LayoutBox pageContext = getPageContext();
        SpotColor2 spotColor = pageContext.getLayoutContext().getColorContext().getColorFactory().parseValueInContext(cssColor, pageContext);
        color = pageContext.getLayoutContext().getColorContext().getColorConverter().cachedColor(spotColor);
      }
      if (color == null) {
        color = defaultColor();
      }
    } catch (DallaTorException e) {
      getOwnerPage().setTerminatingException(e);
    }
  }


  /**
   * Returns 1 only when the first item is the integer 1. Every other value gives 2, for example 3
   * gives 2.
   */
  private int readCode11Count(ComputedValue count) {
    int result = 2;
    if (count != null) {
      int value = count.getItemAt(0).getIntegerValue(-1);
      if (value == 1) {
        return value;
      }
    }
    return result;
  }

  /**
   * Resets to bottom and centred, then applies each ident in order, so later items win. NONE hides
   * the text, TOP moves it above except for Composite, and LEFT or RIGHT changes the alignment.
   * Other items are ignored.
   */
  private void readHumanReadable(ComputedValue humanReadableValue) {
    humanReadableLocation = HumanReadableLocation.BOTTOM;
    humanReadableAlignment = TextAlignment.CENTER;

    if (humanReadableValue != null) {
      int count = humanReadableValue.getItemCount();
      for (int i = 0; i < count; i++) {
        ComputedValue item = humanReadableValue.getItemAt(i);
        if (item.isIdent()) {
          CssKeyword keyword = item.getIdentValue();
          if (keyword == CssKeyword.NONE) {
            humanReadableLocation = HumanReadableLocation.NONE;
          } else if (keyword == CssKeyword.TOP && barcodeType != BarcodeType.COMPOSITE) {
            humanReadableLocation = HumanReadableLocation.TOP;
          } else if (keyword == CssKeyword.LEFT) {
            humanReadableAlignment = TextAlignment.LEFT;
          } else if (keyword == CssKeyword.RIGHT) {
            humanReadableAlignment = TextAlignment.RIGHT;
          }
        }
      }
    }
  }

  /**
   * A single string uses its first character at both ends. For example, "*" gives '*' and '*'. Two
   * strings give one first character each. An empty string leaves both delimiters null.
   */
  private void readDelimiters(ComputedValue delimiters) {
    startDelimiter = null;
    stopDelimiter = null;

    if (CssValues.isNotNone(delimiters)) {
      int c = delimiters.getItemCount();

      if (c == 1 && delimiters.isStringOrIdent()) {
        String item = null;
        item = delimiters.getStringValue();
        if (item.length() != 0) {
          startDelimiter = item.charAt(0);
          stopDelimiter = startDelimiter;
        }
      } else if (c == 2) {
        ComputedValue firstItem = delimiters.getItemAt(0);
        ComputedValue secondItem = delimiters.getItemAt(1);

        if (firstItem.isStringOrIdent() && secondItem.isStringOrIdent()) {
          String first = null;
          String second;

          first = firstItem.getStringValue();
          second = secondItem.getStringValue();

          if (first.length() != 0 && second.length() != 0) {
            startDelimiter = first.charAt(0);
            stopDelimiter = second.charAt(0);
          }
        }
      }
    }
  }

  /**
   * Used for the font size. An absolute length in px is clamped to at least 1, and a percentage is
   * taken of 11 and clamped to at least 1. For example, 150% gives 16.5. Any other value gives 11.
   */
  private float computeWidthOf(ComputedValue widthValue) {
    if (widthValue != null) {
      if (widthValue.isAbsoluteLength()) {
        float w = widthValue.getFloatValue(CssUnit.PX);
        if (w < 1) {
          return 1;
        } else {
          return w;
        }
      } else if (widthValue.isPercentage()) {
        float w = 11 * (widthValue.getRawFloatValue() / 100);
        if (w < 1) {
          return 1;
        } else {
          return w;
        }
      }
    }
    return 11;
  }

  /**
   * Only absolute lengths count: they are converted to px at the page's dpi, then scaled by the
   * page. Anything else gives 0.
   */
  private float computeLetterSpacing(ComputedValue spacingValue) {
    float dpi;
    ViewRoot pageContext;

    if (spacingValue != null) {
      if (spacingValue.isAbsoluteLength()) {
        pageContext = getOwnerPage();
        dpi = pageContext.getDpi();
        return pageContext.scaleLength(spacingValue.getFloatValue(CssUnit.PX, dpi));
      }
    }
    return 0f;
  }


  /**
   * FROM_IMAGE or NONE gives 0. For the first angle item, the raw number and unit of the whole
   * value are converted to degrees, wrapped into 0 to 360 and rounded to the nearest quarter-turn.
   * For example, -100deg becomes 260 and then 270, and 1rad (about 57.3) becomes 90. With no angle
   * item, the rotation is 0.
   */
  private void readOrientation(ComputedValue cssOrientation) {
    float angle = 0;
    float value = cssOrientation.getRawFloatValue();
    for (int i = 0; i < cssOrientation.getItemCount(); i++) {
      ComputedValue item = cssOrientation.getItemAt(i);
      if (item.getIdentValue() == CssKeyword.FROM_IMAGE || item.getIdentValue() == CssKeyword.NONE) {
        rotation = 0;
        return;
      } else if (item.isAngle()) {
        switch (cssOrientation.getUnit()) {
          case DEG:
            angle = value;
            break;
          case GRAD:
            angle = value / (400) * 360;
            break;
          case RAD:
            angle = value / (float) (2 * Math.PI) * 360;
            break;
          case TURN:
            angle = value * 360;
            break;
          case PERCENTAGE:
            angle = value / 100 * 360;
            break;
        }
        angle %= 360;
        if (angle < 0) {
          angle += 360;
        }
        break;
      }
    }
    rotation = Math.round(angle / 90) * 90;
  }


  /**
   * An HTML element with a non-empty href yields that href resolved against the base URI.
   * Otherwise the trimmed text content is used, with spaces collapsed when the element's
   * white-space mode collapses them. Blank text yields null.
   */
  private String resolveContentFromElement(final Element contextElement) throws MalformedURLException {
    String result;
    if (contextElement instanceof HTMLElement) {
      String href = contextElement.getAttribute("href");
      if (!href.isEmpty()) {
        result = resolveUrl(contextElement, href);
        return result;
      }
    }
    result = contextElement.getTextContent().trim();
    if (result.isEmpty()) {
      return null;
    }
    if (InlineWhiteSpaceCollapser.collapsesWhiteSpace(InlineWhiteSpaceCollapser.getWhiteSpaceMode(getStyleDeclaration()))) {
      result = TextUtils.collapseSpaces(result);
    }
    return result;
  }

  /**
   * Resolves the URL against the element's base URI. If the URL is malformed, the input string
   * comes back unchanged, so the caller still gets content.
   */
  private String resolveUrl(final Element contextElement, final String url) {
    try {
      String baseUrl = contextElement.getBaseURI();
      return SecurityContext.inert().newURL(baseUrl, url).toString();
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /**
   * Black, converted through the same page color converter as readColor, so the default matches
   * parsed colors.
   */
  private Color defaultColor() {
    ColorFactory colorFactory = getPageContext().getLayoutContext().getColorContext().getColorFactory();
    return getPageContext().getLayoutContext().getColorContext().getColorConverter().cachedColor(colorFactory.parseString(CssKeyword.BLACK.toString()));
  }

  /**
   * True only for the ident ENABLED. readOption reuses it as a general on/off test for option
   * items.
   */
  private boolean isReaderInitEnabled(ComputedValue value) {
    return value != null && value.isStringOrIdent() && value.isIdentValue(CssKeyword.ENABLED);
  }

  /**
   * Accepts only ASCII digit strings, and -1 means "not a number". A digit string beyond the int
   * range makes parseInt throw NumberFormatException, which layout catches and logs.
   */
  private int parseSize(String value) {
    if (value.matches("\\d+")) {
      return Integer.parseInt(value);
    } else {
      return -1;
    }
  }

  /**
   * True when newURL accepts the string without throwing. Any exception counts as "not a URL".
   */
  private boolean isUrl(String link) {
    try {
      SecurityContext.inert().newURL(link);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Builds a single message from the type, up to 100 characters of collapsed content, the detail
   * and a description of the view. warnNonRepeating receives it together with this element.
   */
  private void logRenderWarning(final String warning) {
    Log log = getOwnerPage().getLog();
    String message = "[Barcode] Unable to render barcode";
    if (barcodeType != null) {
      message += " of type \"" + barcodeType.getDisplayName() + "\"";
    }
    if (!content.isEmpty()) {
      message += " with content \"" + truncatedContent(100) + "\"";
    }

    if (warning != null) {
      message += " - " + warning;
    }
    log.warnNonRepeating(message + "." + ViewUtils.describeView(getPageContext()), this);
  }

  /**
   * Lists only the negative dimensions, then the title, and passes the result to logRenderWarning.
   */
  private void logInvalidSize(float h, float w) {
    String message = "Invalid intrinsic size:";
    if (h < 0) {
      message += " height: " + h;
    }
    if (w < 0) {
      message += " width: " + w;
    }
    logRenderWarning(message + " in \"" + getTitle() + "\"");
  }

  /**
   * Starts from the unscaled symbol height. When text sits below the bars and an Integer option
   * above 5 is set, the option is added and the part of font size plus height beyond the first
   * text box's y is subtracted. For example, height 60, option 10, font 11 and y 70 give 60 + 10 -
   * 1 = 69.
   */
  private float computeTextHeight() {
    float h = barcode.getHeight();
    if (barcodeType.hasHumanReadableText()) {
      if (barcode.getHumanReadableLocation() != HumanReadableLocation.NONE && barcode.getHumanReadableLocation() != HumanReadableLocation.TOP) {
        if (option != null && (option instanceof Integer) && (Integer) option > 5) {
          h += (Integer) option;
          TextBox hrt = barcode.getTexts().get(0);
          double d = hrt.y;
          h -= barcode.getFontSize() + barcode.getHeight() - d;
        }
      }
    }
    return h;
  }

  /**
   * Takes the scaled symbol width plus any overhang, but never less than the text layout's width.
   * For example, 95 at scale 2 plus an overhang of 3 gives 193, while text 200 wide gives 200.
   */
  private float computeWidth() {
    float w = (float) (this.barcode.getWidth() * scale);
    if (overhang > 0) {
      w += overhang;
    }
    if (barcodeType.hasHumanReadableText()) {
      if (textLayout.width > w) {
        return textLayout.width;
      }
    }
    return w;
  }


  /**
   * Finds a line's left edge from its text box and the scale. A one-character JUSTIFY box is
   * treated as CENTER. RIGHT subtracts the text width from the scaled right edge, and CENTER
   * subtracts half of it from the scaled centre. For example, x 10, width 40, scale 2 and text
   * width 30 give 20 + 40 - 15 = 45.
   */
  protected static float computeTextX(TextLine l, float scale) {
    float x = -1;
    TextAlignment alignment;
    alignment = l.textBox.alignment == TextAlignment.JUSTIFY && l.textBox.text.length() == 1 ? TextAlignment.CENTER : l.textBox.alignment;
    switch (alignment) {
      case LEFT:
      case JUSTIFY:
        x = (float) (l.textBox.x * scale);
        break;
      case RIGHT:
        x = (float) ((l.textBox.x + l.textBox.width)) * scale - l.extraWidth;
        break;
      case CENTER:
        x = (float) (l.textBox.x * scale + (l.textBox.width) * scale / 2d - l.extraWidth / 2f);
        break;
      default:
        throw new IllegalStateException("Unknown alignment: " + alignment);
    }
    return x;
  }

  /**
   * Collapses spaces first, so the limit counts visible characters. It then cuts to maxLength and
   * appends "...".
   */
  private String truncatedContent(int maxLength) {
    String contentValue = TextUtils.collapseSpaces(content);
    if (contentValue.length() > maxLength) {
      contentValue = contentValue.substring(0, maxLength) + "...";
    }
    return contentValue;
  }


  /**
   * Lays out every text box the symbol reports, and records the leftmost x and the total
   * horizontal extent at the given scale.
   */
  protected class TextLayout2 {
    List<TextLine> parts = new LinkedList<>();
    float width = 0, minX = 0;
    float scale = 1;

    TextLayout2(List<TextBox> boxes, RenderableFont font, float scale, float letterSpacing) {
      for (TextBox box : boxes) {
        parts.add(new TextLine(box, font, letterSpacing));
      }
      this.scale = scale;
      computeBounds();
    }

    /**
     * xMax starts at 0, so the extent always reaches back to zero. With no boxes, minX stays
     * Float.MAX_VALUE and the width is negative, so computeOverhang yields 0 and computeWidth
     * ignores the text.
     */
    private void computeBounds() {
      float xMin = Float.MAX_VALUE, xMax = 0, tmp;
      for (TextLine part : parts) {
        tmp = computeTextX(part, scale);
        float tmp2 = tmp + part.extraWidth;
        if (tmp < xMin) {
          xMin = tmp;
        }
        if (tmp2 > xMax) {
          xMax = tmp2;
        }
      }
      minX = xMin;
      width = xMax - minX;
    }

  }


  /**
   * One text box with its glyph layout. A JUSTIFY box gets a tracked font that spreads its text
   * across the box width. extraWidth is the glyph advance minus the letter spacing.
   */
  protected class TextLine {
    GlyphVector glyphs;
    float extraWidth;
    TextBox textBox;
    RenderableFont font;

    TextLine(TextBox box, RenderableFont font, float letterSpacing) {
      this.font = box.alignment != TextAlignment.JUSTIFY ? font : applyTracking(font, box.width, box.text);
      glyphs = this.font.layoutString(getOwnerPage().getFontRenderContext(), box.text);
      textBox = box;
      this.extraWidth = glyphWidth(glyphs) - letterSpacing;
    }

    /**
     * Measures from the first glyph's position to the position after the last glyph, which
     * GlyphVector reports at index getNumGlyphs().
     */
    private float glyphWidth(GlyphVector g) {
      return (float) (g.getGlyphPosition(g.getNumGlyphs()).getX() - g.getGlyphPosition(0).getX());
    }

    /**
     * Spreads the missing width evenly over the gaps between characters and expresses it in ems,
     * as TextAttribute.TRACKING expects. For example, a target of 60 with text 50 wide and 6
     * characters gives 2 per gap, and at size 10 that is a tracking of 0.2.
     */
    private RenderableFont applyTracking(RenderableFont font, double targetWidth, String text) {
      double requiredExtraWidth = targetWidth - font.getLineBounds(text, getOwnerPage().getFontRenderContext()).getWidth();
      double additionalSpacing = requiredExtraWidth / (text.length() - 1);
      double scaleX = font.getFont().isTransformed() ? font.getFont().getTransform().getScaleX() : 1;
      double tracking = additionalSpacing / (font.getSize() * scaleX);
      return font.deriveWithAttributes(Collections.singletonMap(TextAttribute.TRACKING, Double.valueOf(tracking)));
    }
  }

}
