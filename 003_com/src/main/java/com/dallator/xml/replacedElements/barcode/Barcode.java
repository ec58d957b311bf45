/*
 * Maps CSS identifier tokens to barcode settings and builds the matching Okapi Barcode symbols.
 * Three nested enums each carry a short code and resolve a CSSValueImpl by looking up its
 * numerical value in a static map. Each map is filled on first use, and each lookup falls back to
 * a default constant when nothing matches: NONE for variants and check digits, QRCODE for
 * symbologies. Each BarcodeType also records whether it is linear, which RenderMode
 * BarcodeRenderer applies to it, and a createSymbol factory that returns a freshly configured
 * symbol. The class-level constants hold mode numbers, attribute names, a default font value and a
 * text length limit for use by other classes.
 */
package com.dallator.xml.replacedElements.barcode;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSValue;

import java.util.HashMap;

import uk.org.okapibarcode.backend.AustraliaPost;
import uk.org.okapibarcode.backend.AztecCode;
import uk.org.okapibarcode.backend.AztecRune;
import uk.org.okapibarcode.backend.ChannelCode;
import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.CodablockF;
import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code16k;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code32;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code3Of9Extended;
import uk.org.okapibarcode.backend.Code49;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.CodeOne;
import uk.org.okapibarcode.backend.Composite;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.DataBarExpanded;
import uk.org.okapibarcode.backend.DataBarLimited;
import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.EanUpcAddOn;
import uk.org.okapibarcode.backend.GridMatrix;
import uk.org.okapibarcode.backend.JapanPost;
import uk.org.okapibarcode.backend.KixCode;
import uk.org.okapibarcode.backend.KoreaPost;
import uk.org.okapibarcode.backend.Logmars;
import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.backend.MsiPlessey;
import uk.org.okapibarcode.backend.Nve18;
import uk.org.okapibarcode.backend.Pdf417;
import uk.org.okapibarcode.backend.Pharmacode;
import uk.org.okapibarcode.backend.Pharmacode2Track;
import uk.org.okapibarcode.backend.Pharmazentralnummer;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.RoyalMail4State;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Telepen;
import uk.org.okapibarcode.backend.Upc;
import uk.org.okapibarcode.backend.UspsOneCode;
import uk.org.okapibarcode.backend.UspsPackage;

/**
 * Declares no instance fields or methods, only public constants and nested enums.
 */
public class Barcode {

    /**
     * Refers to MODE_1 before its declaration; this compiles because both are compile-time
     * constants reached by qualified name, so the value is 1.
     */
    public static final int DEFAULT_MODE = Barcode.MODE_1;
    public static final String ERROR_MESSAGE = "Unable to render barcode";

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_8 = 8;
    public static final String URL_ATTRIBUTE = "url";
    public static final String HREF_ATTRIBUTE = "href";
    /**
     * One static CSSValueImpl holding the default font family name, shared by every user of this
     * constant.
     */
    public static final CSSValueImpl DEFAULT_FONT = new CSSValueImpl("DallaTor core sans-serif");

    public static final int MAX_TEXT_LENGTH = 40;

    /**
     * Tells BarcodeRenderer how to place a symbol. SCALE, SCALE_WITH_LARGER_DEFAULT and MAXICODE
     * scale the whole Graphics2D uniformly, and NONE draws in raw symbol units. HORIZONTAL_EXTEND
     * and SCALE_1D_BARCODE translate by the renderer's offsetX and stretch only the bar rectangles
     * horizontally. The renderer treats the modes within each group identically.
     */
    public enum RenderMode {
        NONE, SCALE, SCALE_WITH_LARGER_DEFAULT, HORIZONTAL_EXTEND, MAXICODE, SCALE_1D_BARCODE;
        public static final int DEFAULT_LEVEL = 1;
        public static final int MAX_LEVEL = 6;
        public static final double SCALE_FACTOR = 1.4372419663135136;
    }

    /**
     * Qualifier keyword for a symbology, identified by the code its CSS identifier carries and by
     * a label text. parse falls back to NONE for anything it does not recognise, so callers never
     * receive null from it.
     */
    public enum BarcodeVariant {
        // not set
        NONE((short) 1, ""), NORMAL((short) 6, "normal"), TRUNCATED((short) 633, "truncated"), MICRO((short) 634, "micro"), AUSPOST((short) 587, "auspost"), EXTENDED((short) 635, "extended"),
        /**
         * EAN_8, EAN_13, UPC_A, UPC_E, AUSPOST, ITF14, DP_LEITCODE and DP_IDENTCODE use the same
         * codes as the BarcodeType constants of those symbologies (596, 597, 599, 600, 587, 625,
         * 626, 627), so one identifier code resolves in both enums.
         */
        EAN_8((short) 596, "ean8"),
        EAN_13((short) 597, "ean13"),
        NUMERIC((short) 636, "numeric"),
        UPC_A((short) 599, "upc-a"), UPC_E((short) 600, "upc-e"),
        OMNIDIRECTIONAL((short) 637, "omnidirectional"),
        OMNI_STACKED((short) 639, "omnidirectional stacked"),
        STACKED((short) 638, "stacked"),
        PLANET((short) 640, "planet"), SQUARE((short) 274, "square"), RECTANGLE((short) 641, "rectangle"),
        MAXICODE_2((short) 642, "mode-2"), MAXICODE_3((short) 643, "mode-3"), MAXICODE_4((short) 644, "mode-4"), MAXICODE_5((short) 645, "mode-5"), MAXICODE_6((short) 646, "mode-6"),
        MATRIX((short) 647, "matrix"),
        INDUSTRIAL((short) 648, "industrial"),
        IATA((short) 649, "iata"), DATA_LOGIC((short) 650, "data logic"), INTERLEAVED((short) 651, "interleaved"),
        ITF14((short) 625, "itf14"), DP_LEITCODE((short) 626, "Deutsche Post Leitcode"), DP_IDENTCODE((short) 627, "Deutsche Post Identcode"),
        ONETRACK((short) 652, "onetrack"), TWOTRACK((short) 653, "twotrack"),
        CC_A((short) 654, "cc-a"), CC_B((short) 655, "cc-b"), CC_C((short) 656, "cc-c");

        /**
         * Key under which initMap stores the constant; no two variants share a code, so each
         * constant gets its own map entry.
         */
        private short code;
        private String label;

        /**
         * Starts empty and is filled by the first parse call that finds it empty; keys are boxed
         * Short, so a short lookup value autoboxes to match.
         */
        private static HashMap<Short, BarcodeVariant> BY_CODE = new HashMap<Short, BarcodeVariant>();

        BarcodeVariant(short code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Returns the variant whose code equals the token's numerical value; for example, an
         * identifier with value 634 gives MICRO. A null token, a non-identifier or an unknown
         * value such as 5 all give NONE.
         */
        public static BarcodeVariant parse(CSSValueImpl token) {

            if (BY_CODE.isEmpty())
                initMap();

            if (token != null && token.isIdentifier()) {
                final BarcodeVariant barcodeVariant = BY_CODE.get(token.getNumericalStringValue());
                if (barcodeVariant != null)
                    return barcodeVariant;
            }

            return NONE;
        }

        /**
         * Only NONE has code 1, so NONE alone reports its empty label as null and every other
         * constant returns its label unchanged; a null result therefore means no variant was set.
         */
        public String getLabel() {
            if (code == NONE.code)
                return null;
            else
                return this.label;
        }

        private static void initMap() {

            for (final BarcodeVariant barcodevariant : values()) {
                BY_CODE.put(barcodevariant.code, barcodevariant);
            }
        }
    }

    /**
     * Check digit algorithm chosen by a CSS identifier, resolved through its own lazily filled map
     * like BarcodeVariant, with NONE as the fallback; getCode exposes the short code.
     */
    public enum CheckDigitMode {
        NONE((short) 1), MOD43((short) 660), MOD10((short) 661), MOD11((short) 662), MOD1010((short) 663), MOD1110((short) 664);

        private short code;

        private static HashMap<Short, CheckDigitMode> BY_CODE = new HashMap<Short, CheckDigitMode>();

        CheckDigitMode(short code) {
            this.code = code;
        }

        public static CheckDigitMode parse(CSSValueImpl token) {

            if (BY_CODE.isEmpty())
                initMap();

            // Unlike the other parse methods, there is no explicit null test here. The token must
            // pass CssValueUtil.isNotNumber and be an identifier before its value is looked up;
            // for example, 661 gives MOD10, and any unmatched value gives NONE.
            if (CssValueUtil.isNotNumber((CSSValue) token) && token.isIdentifier()) {
                final CheckDigitMode mode = BY_CODE.get(token.getNumericalStringValue());
                if (mode != null)
                    return mode;
            }

            return NONE;
        }

        public short getCode() {
            return code;
        }

        private static void initMap() {

            for (final CheckDigitMode symbology : values()) {
                BY_CODE.put(symbology.code, symbology);
            }
        }
    }

    /**
     * Supported symbologies, each carrying a CSS code, a display label, a linear flag and the
     * RenderMode that BarcodeRenderer applies. Every constant overrides createSymbol to build and
     * preconfigure a new Okapi symbol on each call, so no symbol instance is shared between
     * barcodes.
     */
    public enum BarcodeType {
        /**
         * Has no Okapi symbol: createSymbol returns null and the render mode is NONE, so code that
         * calls createSymbol must cope with a null result for this type.
         */
        LEGACY((short) 536, "Legacy Barcode", false, RenderMode.NONE) {
            public Symbol createSymbol() {
                return null;
            }
        },
        QRCODE((short) 582, "QR-Code", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new QrCode();
            }
        },
        CODE128((short) 583, "Code 128", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code128();
            }
        },
        CODE11((short) 584, "Code 11", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code11();
            }
        },
        CODE93((short) 585, "Code 93", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code93();
            }
        },
        PDF417((short) 586, "PDF417", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new Pdf417();
            }
        },
        /**
         * The four Australia Post types share one class and differ only in which mode setter runs
         * before the symbol is returned.
         */
        AUSPOST((short) 587, "Australia Post", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                AustraliaPost barcode = new AustraliaPost();
                barcode.setPostMode();
                return barcode;
            }
        },
        AUSREPLY((short) 588, "Australia Post Reply Paid", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                AustraliaPost barcode = new AustraliaPost();
                barcode.setReplyMode();
                return barcode;
            }
        },
        AUSROUTE((short) 589, "Australia Post Routing", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                AustraliaPost barcode = new AustraliaPost();
                barcode.setRouteMode();
                return barcode;
            }
        },
        AUSREDIRECT((short) 590, "Australia Post Redirection", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                AustraliaPost barcode = new AustraliaPost();
                barcode.setRedirectMode();
                return barcode;
            }
        },
        CODE39((short) 591, "Code 3 of 9", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code3Of9();
            }
        },
        CODE39_EXTENDED((short) 632, "Code 3 of 9 extended", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code3Of9Extended();
            }
        },
        MSIPLESSEY((short) 592, "MSI Plessey", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new MsiPlessey();
            }
        },
        CHANNELCODE((short) 593, "Channel Code", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new ChannelCode();
            }
        },
        CODABAR((short) 594, "Codabar", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Codabar();
            }
        },
        LOGMARS((short) 595, "Logmars", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Logmars();
            }
        },
        /**
         * The EAN and UPC types use HORIZONTAL_EXTEND rather than SCALE_1D_BARCODE; the renderer
         * handles both the same way, translating by offsetX and stretching the bars on x only.
         */
        EAN8((short) 596, "EAN-8", true, RenderMode.HORIZONTAL_EXTEND) {
            public Symbol createSymbol() {
                Ean barCode = new Ean();
                barCode.setMode(Ean.Mode.EAN8);
                return barCode;
            }
        },
        EAN13((short) 597, "EAN-13", true, RenderMode.HORIZONTAL_EXTEND) {
            public Symbol createSymbol() {
                Ean barCode = new Ean();
                barCode.setMode(Ean.Mode.EAN13);
                return barCode;
            }
        },
        TELEPEN((short) 598, "Telepen", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Telepen();
            }
        },
        UPCA((short) 599, "UPC-A", true, RenderMode.HORIZONTAL_EXTEND) {
            public Symbol createSymbol() {
                Upc barCode = new Upc();
                barCode.setMode(Upc.Mode.UPCA);
                return barCode;
            }
        },
        UPCE((short) 600, "UPC-E", true, RenderMode.HORIZONTAL_EXTEND) {
            public Symbol createSymbol() {
                Upc barCode = new Upc();
                barCode.setMode(Upc.Mode.UPCE);
                return barCode;
            }
        },
        DATABAR((short) 601, "GS1 Databar", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new DataBar14();
            }
        },
        DATABAR_EXPANDED((short) 602, "GS1 Databar Expanded", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new DataBarExpanded();
            }
        },
        DATABAR_LIMITED((short) 603, "GS1 Databar Limited", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new DataBarLimited();
            }
        },
        KIXCODE((short) 604, "Dutch Post Kix Code", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new KixCode();
            }
        },
        JAPAN_POST((short) 605, "Japan Post", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new JapanPost();
            }
        },
        KOREA_POST((short) 606, "Korea Post", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new KoreaPost();
            }
        },
        /**
         * Marked linear yet scaled as a whole with SCALE, like USPS_PACKAGE, POSTNET, ITF14 and
         * COMPOSITE; the linear flag and the render mode are chosen independently.
         */
        ROYAL_MAIL((short) 607, "Royal Mail", true, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new RoyalMail4State();
            }
        },
        USPS_ONECODE((short) 608, "USPS OneCode (Intelligent Mail)", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new UspsOneCode();
            }
        },
        USPS_PACKAGE((short) 609, "USPS Package", true, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new UspsPackage();
            }
        },
        POSTNET((short) 610, "PostNet", true, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new Postnet();
            }
        },
        CODE32((short) 611, "Code 32", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code32();
            }
        },
        PHARMACODE((short) 612, "Pharmacode", false, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Pharmacode();
            }
        },
        /**
         * Shares code 632 with CODE39_EXTENDED, which puts both outside parse's reach (see initMap
         * and the range check in parse).
         */
        PHARMACODE_TWOTRACK((short) 632, "Pharmacode twotrack", false, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Pharmacode2Track();
            }
        },
        PHARMAZENTRALNUMMER((short) 613, "Pharma-Zentral-Nummer", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Pharmazentralnummer();
            }
        },
        CODABLOCKF((short) 614, "Codablock F", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new CodablockF();
            }
        },
        CODE16K((short) 615, "Code 16k", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new Code16k();
            }
        },
        CODE49((short) 616, "Code 49", false, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new Code49();
            }
        },
        AZTEC_CODE((short) 617, "Aztec Code", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new AztecCode();
            }
        },
        AZTEC_RUNES((short) 618, "Aztec Runes", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new AztecRune();
            }
        },
        DATA_MATRIX((short) 619, "Data Matrix", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new DataMatrix();
            }
        },
        CODE_ONE((short) 620, "Code One", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new CodeOne();
            }
        },
        GRID_MATRIX((short) 621, "Grid Matrix", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new GridMatrix();
            }
        },
        /**
         * Every new symbol starts in MaxiCode mode 4 and uses the MAXICODE render mode, which the
         * renderer scales uniformly just like SCALE.
         */
        MAXICODE((short) 622, "MaxiCode", false, RenderMode.MAXICODE) {
            public Symbol createSymbol() {
                MaxiCode barcode = new MaxiCode();
                barcode.setMode(4);
                return barcode;
            }
        },
        MICRO_QR((short) 623, "Micro QR Code", false, RenderMode.SCALE_WITH_LARGER_DEFAULT) {
            public Symbol createSymbol() {
                return new MicroQrCode();
            }
        },
        CODE2OF5((short) 624, "Code 2 of 5", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Code2Of5();
            }
        },
        /**
         * ITF14 and the two Deutsche Post types reuse Code2Of5 with a different ToFMode; of the
         * three, only ITF14 is scaled as a whole rather than stretched horizontally.
         */
        ITF14((short) 625, "ITF14", true, RenderMode.SCALE) {
            public Symbol createSymbol() {
                Code2Of5 symbol = new Code2Of5();
                symbol.setMode(Code2Of5.ToFMode.ITF14);
                return symbol;
            }
        },
        DP_LEITCODE((short) 626, "Deutsche Post Leitcode", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                Code2Of5 symbol = new Code2Of5();
                symbol.setMode(Code2Of5.ToFMode.DP_LEITCODE);
                return symbol;
            }
        },
        DP_IDENTCODE((short) 627, "Deutsche Post Identcode", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                Code2Of5 symbol = new Code2Of5();
                symbol.setMode(Code2Of5.ToFMode.DP_IDENTCODE);
                return symbol;
            }
        },
        COMPOSITE((short) 628, "GS1 Composite", true, RenderMode.SCALE) {
            public Symbol createSymbol() {
                return new Composite();
            }
        },
        EAN_ADDON((short) 629, "EAN/UPC addon code", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new EanUpcAddOn();
            }
        },
        NVE18((short) 630, "Nummer der Versandeinheit", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Nve18();
            }
        },
        /**
         * Builds the same Nve18 symbol as NVE18; only the code and the label differ. Its code 631
         * is also the upper bound of the range that parse accepts.
         */
        SSCC18((short) 631, "Serial Shipping Container Code", true, RenderMode.SCALE_1D_BARCODE) {
            public Symbol createSymbol() {
                return new Nve18();
            }
        };

        /**
         * Boxed Short, so comparisons such as those in parse and initMap unbox it to a short
         * value.
         */
        private Short code;
        private String label;
        private boolean linear;
        private RenderMode renderMode;

        private static HashMap<Short, BarcodeType> BY_CODE = new HashMap<Short, BarcodeType>();

        BarcodeType(Short code, String label, boolean linear, RenderMode renderMode) {
            this.code = code;
            this.label = label;
            this.linear = linear;
            this.renderMode = renderMode;
        }

        /**
         * Called once per barcode to obtain a new symbol; all constants except LEGACY return a
         * non-null object.
         */
        public abstract Symbol createSymbol();

        /**
         * Reads the first value of the token through CssValueUtil.getValueAt and accepts it only
         * between LEGACY's 536 and SSCC18's 631 before looking it up; for example, 583 gives
         * CODE128. A null token, a non-identifier, an out-of-range value (1 or 632) or an unmapped
         * code all give QRCODE, so the result is never null.
         */
        public static BarcodeType parse(CSSValueImpl token) {

            if (BY_CODE.isEmpty())
                initMap();

            if (token != null && token.isIdentifier()) {
                short numberValue = CssValueUtil.getValueAt(token, 0).getNumericalStringValue();
                if (numberValue >= LEGACY.code && numberValue <= SSCC18.code) {
                    final BarcodeType barcodeType = BY_CODE.get(numberValue);
                    if (barcodeType != null)
                        return barcodeType;
                }

            }
            return QRCODE; // default symbology
        }

        public String getLabel() {
            return this.label;
        }

        public RenderMode getRenderMode() {
            return this.renderMode;
        }

        public boolean isLinear() {
            return this.linear;
        }

        /**
         * Leaves out every constant whose code equals CODE39_EXTENDED's 632, so both
         * CODE39_EXTENDED and PHARMACODE_TWOTRACK are missing from the map. All other codes are
         * distinct and get one entry each.
         */
        private static void initMap() {

            for (BarcodeType symbology : values()) {
                if (symbology.code.shortValue() != CODE39_EXTENDED.code)
                    BY_CODE.put(symbology.code, symbology);
            }
        }
    }
}
