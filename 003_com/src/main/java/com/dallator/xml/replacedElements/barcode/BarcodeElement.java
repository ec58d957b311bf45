/*
 * Turns CSS keyword values into barcode settings: which symbology to draw, which variant of it,
 * and which checksum to add. Each setting is an enum with a static CssKeyword lookup map, filled
 * when the enum is loaded. BarcodeType.forCssValue falls back to QRCODE, while
 * BarcodeVariant.forCssValue and Checksum.forCssValue fall back to NONE. Every BarcodeType except
 * LEGACY builds a new okapibarcode Symbol on request, some with a mode already set. Each type also
 * carries a display name, a text flag and a ScaleMode, and the outer class adds shared rendering
 * constants.
 */
package com.dallator.xml.replacedElements.barcode;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.CssKeyword;
import com.dallator.util.css.CssValues;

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
import uk.org.okapibarcode.backend.DpdCode;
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
import uk.org.okapibarcode.backend.Plessey;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.RoyalMail4State;
import uk.org.okapibarcode.backend.SwissQrCode;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Telepen;
import uk.org.okapibarcode.backend.Upc;
import uk.org.okapibarcode.backend.UpnQr;
import uk.org.okapibarcode.backend.UspsOneCode;
import uk.org.okapibarcode.backend.UspsPackage;

/**
 * Holds only static constants and nested enums, so it has no instance state.
 */
public class BarcodeElement {

  /**
   * Each BarcodeType names exactly one of these modes through its constructor. NONE is used only
   * by LEGACY, MAXICODE only by the MAXICODE type and SWISS_QR only by the SWISS_QR type.
   * HORIZONTAL_EXTEND is used by EAN-8, EAN-13, UPC-A and UPC-E.
   */
  public static enum ScaleMode {
    NONE,
    SCALE,
    SCALE_WITH_LARGER_DEFAULT,
    HORIZONTAL_EXTEND,
    MAXICODE,
    SWISS_QR,
    SCALE_1D_BARCODE;

    /**
     * These step and factor constants are plain values for callers; nothing in this enum reads
     * them.
     */
    public final static int DEFAULT_SCALE_STEP = 1;
    public final static int MAX_SCALE_STEP = 6;
    public final static double LARGE_SCALE_FACTOR = 1.4372419663135136;
    public final static double SMALL_SCALE_FACTOR = 2.674744307692308;
  }

  /**
   * The four scale codes run from 1 to 4 and are all distinct, so one int can tell them apart.
   */
  public final static int DEFAULT_SCALE = 1;

  public final static int LARGE_SCALE = 2;

  public final static int MEDIUM_SCALE = 3;

  public final static int SMALL_SCALE = 4;

  public static final String[] FONT_FAMILIES = new String[]{"DallaTor core sans-serif"};

  /**
   * Default font size, border width and height are whole numbers; what unit they are in is up to
   * the code that reads them.
   */
  public final static int DEFAULT_FONT_SIZE = 11;

  public final static int DEFAULT_BORDER_WIDTH = 1;

  public final static int DEFAULT_HEIGHT = 40;

  /**
   * A fixed text that a caller can show in place of a barcode it could not draw.
   */
  public final static String ERROR_MESSAGE = "Unable to render barcode";

  /**
   * Names of the two element attributes, kept here so readers and writers of the attribute use the
   * same string.
   */
  public static final String HREF_ATTRIBUTE = "href";

  public static final String URL_ATTRIBUTE = "url";

  /**
   * Each constant binds a CSS keyword, or null, to a display name, a linear flag and a ScaleMode,
   * and overrides createSymbol. The linear flag and the scale mode are set independently, so one
   * cannot be inferred from the other.
   */
  public static enum BarcodeType {
    /**
     * createSymbol returns null here, so any caller that might get LEGACY must check for null
     * before using the symbol.
     */
    LEGACY(CssKeyword.RO_LEGACY, "Legacy Barcode", false, ScaleMode.NONE) {
      @Override
      public Symbol createSymbol() {
        return null;
      }
    },
    QRCODE(CssKeyword.QRCODE, "QR-Code", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new QrCode();
      }
    },
    CODE128(CssKeyword.CODE128, "Code 128", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code128();
      }
    },
    CODE11(CssKeyword.CODE11, "Code 11", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code11();
      }
    },
    CODE93(CssKeyword.CODE93, "Code 93", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code93();
      }
    },
    PDF417(CssKeyword.PDF417, "PDF417", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new Pdf417();
      }
    },
    /**
     * The four Australia Post constants share the AustraliaPost class and differ only in the mode
     * set on each new instance before it is returned.
     */
    AUSPOST(CssKeyword.AUSPOST, "Australia Post", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        AustraliaPost s = new AustraliaPost();
        s.setMode(AustraliaPost.Mode.POST);
        return s;
      }
    },
    AUSREPLY(CssKeyword.AUSREPLY, "Australia Post Reply Paid", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        AustraliaPost s = new AustraliaPost();
        s.setMode(AustraliaPost.Mode.REPLY);
        return s;
      }
    },
    AUSROUTE(CssKeyword.AUSROUTE, "Australia Post Routing", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        AustraliaPost s = new AustraliaPost();
        s.setMode(AustraliaPost.Mode.ROUTE);
        return s;
      }
    },
    AUSREDIRECT(CssKeyword.AUSREDIRECT, "Australia Post Redirection", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        AustraliaPost s = new AustraliaPost();
        s.setMode(AustraliaPost.Mode.REDIRECT);
        return s;
      }
    },
    CODE39(CssKeyword.CODE39, "Code 3 of 9", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code3Of9();
      }
    },
    /**
     * A null keyword keeps this type out of the lookup map, so forCssValue can never return it and
     * it is reachable only by naming the constant.
     */
    CODE39_EXTENDED(null, "Code 3 of 9 extended", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code3Of9Extended();
      }
    },
    MSIPLESSEY(CssKeyword.MSIPLESSEY, "MSI Plessey", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new MsiPlessey();
      }
    },
    PLESSEY(CssKeyword.PLESSEY, "UK Plessey", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Plessey();
      }
    },
    CHANNELCODE(CssKeyword.CHANNELCODE, "Channel Code", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new ChannelCode();
      }
    },
    CODABAR(CssKeyword.CODABAR, "Codabar", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Codabar();
      }
    },
    LOGMARS(CssKeyword.LOGMARS, "Logmars", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Logmars();
      }
    },
    /**
     * The EAN and UPC types are the only ones using HORIZONTAL_EXTEND. EAN-8 and EAN-13 share the
     * Ean class, as UPC-A and UPC-E share Upc, and each pair differs only by the mode set.
     */
    EAN8(CssKeyword.EAN_8, "EAN-8", true, ScaleMode.HORIZONTAL_EXTEND) {
      @Override
      public Symbol createSymbol() {
        Ean s = new Ean();
        s.setMode(Ean.Mode.EAN8);
        return s;
      }
    },
    EAN13(CssKeyword.EAN_13, "EAN-13", true, ScaleMode.HORIZONTAL_EXTEND) {
      @Override
      public Symbol createSymbol() {
        Ean s = new Ean();
        s.setMode(Ean.Mode.EAN13);
        return s;
      }
    },
    TELEPEN(CssKeyword.TELEPEN, "Telepen", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Telepen();
      }
    },
    UPCA(CssKeyword.UPC_A, "UPC-A", true, ScaleMode.HORIZONTAL_EXTEND) {
      @Override
      public Symbol createSymbol() {
        Upc s = new Upc();
        s.setMode(Upc.Mode.UPCA);
        return s;
      }
    },
    UPCE(CssKeyword.UPC_E, "UPC-E", true, ScaleMode.HORIZONTAL_EXTEND) {
      @Override
      public Symbol createSymbol() {
        Upc s = new Upc();
        s.setMode(Upc.Mode.UPCE);
        return s;
      }
    },
    DATABAR(CssKeyword.DATABAR, "GS1 Databar", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new DataBar14();
      }
    },
    DATABAR_EXPANDED(CssKeyword.DATABAR_EXPANDED, "GS1 Databar Expanded", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new DataBarExpanded();
      }
    },
    DATABAR_LIMITED(CssKeyword.DATABAR_LIMITED, "GS1 Databar Limited", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new DataBarLimited();
      }
    },
    KIXCODE(CssKeyword.KIXCODE, "Dutch Post Kix Code", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new KixCode();
      }
    },
    JAPAN_POST(CssKeyword.JAPAN_POST, "Japan Post", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new JapanPost();
      }
    },
    KOREA_POST(CssKeyword.KOREA_POST, "Korea Post", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new KoreaPost();
      }
    },
    /**
     * Royal Mail is marked linear, so it reports human-readable text, yet it uses SCALE rather
     * than SCALE_1D_BARCODE.
     */
    ROYAL_MAIL(CssKeyword.ROYAL_MAIL, "Royal Mail", true, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new RoyalMail4State();
      }
    },
    USPS_ONECODE(CssKeyword.USPS_ONECODE, "USPS OneCode (Intelligent Mail)", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new UspsOneCode();
      }
    },
    USPS_PACKAGE(CssKeyword.USPS_PACKAGE, "USPS Package", true, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new UspsPackage();
      }
    },
    POSTNET(CssKeyword.POSTNET, "PostNet", true, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new Postnet();
      }
    },
    CODE32(CssKeyword.CODE32, "Code 32", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code32();
      }
    },
    /**
     * Pharmacode is not linear, so it reports no human-readable text, even though it uses the 1D
     * scale mode.
     */
    PHARMACODE(CssKeyword.PHARMACODE, "Pharmacode", false, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Pharmacode();
      }
    },
    /**
     * Unreachable through forCssValue because its keyword is null.
     */
    PHARMACODE_TWOTRACK(null, "Pharmacode twotrack", false, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Pharmacode2Track();
      }
    },
    PHARMAZENTRALNUMMER(CssKeyword.PZN8, "Pharma-Zentral-Nummer", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Pharmazentralnummer();
      }
    },
    CODABLOCKF(CssKeyword.CODABLOCKF, "Codablock F", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new CodablockF();
      }
    },
    CODE16K(CssKeyword.CODE16K, "Code 16k", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new Code16k();
      }
    },
    CODE49(CssKeyword.CODE49, "Code 49", false, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        return new Code49();
      }
    },
    AZTEC_CODE(CssKeyword.AZTEC_CODE, "Aztec Code", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new AztecCode();
      }
    },
    AZTEC_RUNES(CssKeyword.AZTEC_RUNES, "Aztec Runes", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new AztecRune();
      }
    },
    DATA_MATRIX(CssKeyword.DATA_MATRIX, "Data Matrix", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new DataMatrix();
      }
    },
    CODE_ONE(CssKeyword.CODE_ONE, "Code One", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new CodeOne();
      }
    },
    GRID_MATRIX(CssKeyword.GRID_MATRIX, "Grid Matrix", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new GridMatrix();
      }
    },
    /**
     * Sets mode 4 on each new MaxiCode symbol before returning it, and pairs it with a scale mode
     * used by no other type.
     */
    MAXICODE(CssKeyword.MAXICODE, "MaxiCode", false, ScaleMode.MAXICODE) {
      @Override
      public Symbol createSymbol() {
        MaxiCode symbol = new MaxiCode();
        symbol.setMode(4);
        return symbol;
      }
    },
    MICRO_QR(CssKeyword.MICROQR, "Micro QR Code", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new MicroQrCode();
      }
    },
    CODE2OF5(CssKeyword.CODE2OF5, "Code 2 of 5", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Code2Of5();
      }
    },
    /**
     * ITF14, DP Leitcode and DP Identcode all build Code2Of5 with a different mode. ITF14 alone
     * among them uses SCALE, while the other two use the 1D scale mode.
     */
    ITF14(CssKeyword.ITF14, "ITF14", true, ScaleMode.SCALE) {
      @Override
      public Symbol createSymbol() {
        Code2Of5 s = new Code2Of5();
        s.setMode(Code2Of5.ToFMode.ITF14);
        return s;
      }
    },
    DP_LEITCODE(CssKeyword.DP_LEITCODE, "Deutsche Post Leitcode", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        Code2Of5 s = new Code2Of5();
        s.setMode(Code2Of5.ToFMode.DP_LEITCODE);
        return s;
      }
    },
    DP_IDENTCODE(CssKeyword.DP_IDENTCODE, "Deutsche Post Identcode", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        Code2Of5 s = new Code2Of5();
        s.setMode(Code2Of5.ToFMode.DP_IDENTCODE);
        return s;
      }
    },
    COMPOSITE(CssKeyword.COMPOSITE, "GS1 Composite", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Composite();
      }
    },
    EAN_ADDON(CssKeyword.ADDON, "EAN/UPC addon code", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new EanUpcAddOn();
      }
    },
    /**
     * NVE18 and SSCC18 have distinct keywords and names but build the same Nve18 symbol.
     */
    NVE18(CssKeyword.NVE18, "Nummer der Versandeinheit", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Nve18();
      }
    },
    SSCC18(CssKeyword.SSCC18, "Serial Shipping Container Code", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new Nve18();
      }
    },
    /**
     * Swiss QR and UPN QR have null keywords, so CSS lookup cannot select them.
     */
    SWISS_QR(null, "Swiss QR-Code", false, ScaleMode.SWISS_QR) {
      @Override
      public Symbol createSymbol() {
        return new SwissQrCode();
      }
    },
    UPN_QR(null, "UPN QR", false, ScaleMode.SCALE_WITH_LARGER_DEFAULT) {
      @Override
      public Symbol createSymbol() {
        return new UpnQr();
      }
    },
    DPD(CssKeyword.DPD, "DPD-Code", true, ScaleMode.SCALE_1D_BARCODE) {
      @Override
      public Symbol createSymbol() {
        return new DpdCode();
      }
    };

    /**
     * Only ident is final, but the other three fields are also assigned only in the constructor.
     */
    private final CssKeyword ident;
    private String name;
    private boolean linear;
    private ScaleMode scaleMode;

    private BarcodeType(CssKeyword ident, String name, boolean linear, ScaleMode scaleMode) {
      this.ident = ident;
      this.name = name;
      this.linear = linear;
      this.scaleMode = scaleMode;
    }

    /**
     * Every implementation except LEGACY returns a new instance on each call. A caller can
     * therefore set data and options on it without affecting other barcodes of the same type.
     */
    public abstract Symbol createSymbol();

    /**
     * Reads the keyword of the value's first item. If the value is null, is not an ident, or its
     * keyword belongs to no registered type, QRCODE is returned. For example, a keyword of CODE128
     * gives CODE128, while NONE gives QRCODE because no type registers that keyword.
     */
    public static BarcodeType forCssValue(ComputedValue value) {
      if (value != null && value.isIdent()) {
        CssKeyword ident = value.getItemAt(0).getIdentValue();
        // Looks the keyword up twice: the first lookup tests for a match and the second returns
        // it.
        return byIdent.get(ident) != null ? byIdent.get(ident) : QRCODE;
      }
      return QRCODE;
    }

    /**
     * The map is declared after the constants, so the constants already exist when the static
     * block below calls values(). If two types ever shared a keyword, the one declared later would
     * overwrite the earlier entry.
     */
    private static final HashMap<CssKeyword, BarcodeType> byIdent = new HashMap<>();
    static {
      for (BarcodeType b : values()) {
        // HashMap accepts a null key, so this check is what keeps the null-keyword types out of
        // the map. Without it the last of them would claim the null key.
        if (b.ident != null) {
          byIdent.put(b.ident, b);
        }
      }
    }

    /**
     * Returns the human-readable label passed to the constructor, such as "Code 128", not the CSS
     * keyword.
     */
    public String getDisplayName() {
      return name;
    }

    public ScaleMode getScaleMode() {
      return scaleMode;
    }

    /** Linear (one-dimensional) symbols print their content as text. */
    public boolean hasHumanReadableText() {
      return linear;
    }
  }

  /**
   * Pairs a CSS keyword with a label. Unlike BarcodeType, no constant here has a null keyword, so
   * every variant is registered in the lookup map.
   */
  public static enum BarcodeVariant {
    NONE(CssKeyword.NONE, ""),
    NORMAL(CssKeyword.NORMAL, "normal"),
    TRUNCATED(CssKeyword.TRUNCATED, "truncated"),
    MICRO(CssKeyword.MICRO, "micro"),
    AUSPOST(CssKeyword.AUSPOST, "auspost"),
    EXPANDED(CssKeyword.EXPANDED, "expanded"),
    EXPANDED_STACKED(CssKeyword.EXPANDED_STACKED, "expanded-stacked"),
    EXTENDED(CssKeyword.EXTENDED, "extended"),
    LIMITED(CssKeyword.LIMITED, "limited"),
    EAN_8(CssKeyword.EAN_8, "ean8"),
    EAN_13(CssKeyword.EAN_13, "ean13"),
    NUMERIC(CssKeyword.NUMERIC, "numeric"),
    UPC_A(CssKeyword.UPC_A, "upc-a"),
    UPC_E(CssKeyword.UPC_E, "upc-e"),
    OMNIDIRECTIONAL(CssKeyword.OMNIDIRECTIONAL, "omnidirectional"),
    OMNI_STACKED(CssKeyword.OMNIDIRECTIONAL_STACKED, "omnidirectional stacked"),
    STACKED(CssKeyword.STACKED, "stacked"),
    PLANET(CssKeyword.PLANET, "planet"),
    SQUARE(CssKeyword.SQUARE, "square"),
    RECTANGLE(CssKeyword.RECTANGLE, "rectangle"),
    MAXICODE_2(CssKeyword.MODE_2, "mode-2"),
    MAXICODE_3(CssKeyword.MODE_3, "mode-3"),
    MAXICODE_4(CssKeyword.MODE_4, "mode-4"),
    MAXICODE_5(CssKeyword.MODE_5, "mode-5"),
    MAXICODE_6(CssKeyword.MODE_6, "mode-6"),
    MATRIX(CssKeyword.MATRIX, "matrix"),
    INDUSTRIAL(CssKeyword.INDUSTRIAL, "industrial"),
    IATA(CssKeyword.IATA, "iata"),
    DATA_LOGIC(CssKeyword.DATA_LOGIC, "data logic"),
    INTERLEAVED(CssKeyword.INTERLEAVED, "interleaved"),
    ITF14(CssKeyword.ITF14, "itf14"),
    DP_LEITCODE(CssKeyword.DP_LEITCODE, "Deutsche Post Leitcode"),
    DP_IDENTCODE(CssKeyword.DP_IDENTCODE, "Deutsche Post Identcode"),
    ONETRACK(CssKeyword.ONETRACK, "onetrack"),
    TWOTRACK(CssKeyword.TWOTRACK, "twotrack"),
    CC_A(CssKeyword.CC_A, "cc-a"),
    CC_B(CssKeyword.CC_B, "cc-b"),
    CC_C(CssKeyword.CC_C, "cc-c"),
    SWISS(CssKeyword.SWISS, "swiss"),
    UPN(CssKeyword.UPN, "upn");
    
    private final CssKeyword ident;
    private String name;

    private BarcodeVariant(CssKeyword ident, String name) {
      this.ident = ident;
      this.name = name;
    }

    /**
     * Unlike BarcodeType.forCssValue, reads the ident from the value itself rather than from its
     * first item. A null value, a non-ident value or an unknown keyword gives NONE. For example,
     * MODE_4 gives MAXICODE_4.
     */
    public static BarcodeVariant forCssValue(ComputedValue value) {
      if (value != null && value.isIdent()) {
        CssKeyword ident = value.getIdentValue();
        BarcodeVariant v = byIdent.get(ident);
        if (v != null) {
          return v;
        }
      }
      return NONE;
    }

    /**
     * Kept apart from BarcodeType's map, so a keyword such as AUSPOST or ITF14 can resolve to a
     * type in one map and a variant in the other without conflict.
     */
    private static final HashMap<CssKeyword, BarcodeVariant> byIdent = new HashMap<>();
    static {
      for (BarcodeVariant b : values()) {
        byIdent.put(b.ident, b);
      }
    }
    
    /**
     * NONE returns null rather than its empty label, so callers can tell "no variant" apart from a
     * named one by testing for null.
     */
    public String getDisplayName() {
      return ident == CssKeyword.NONE ? null : name;
    }
  }

  /**
   * Every constant here has a keyword, so each one is registered in the lookup map below.
   */
  public static enum Checksum {
    NONE(CssKeyword.NONE),
    CRC8(CssKeyword.CRC8),
    MOD43(CssKeyword.MOD43),
    MOD10(CssKeyword.MOD10),
    MOD11(CssKeyword.MOD11),
    MOD1010(CssKeyword.MOD1010),
    MOD1110(CssKeyword.MOD1110);

    private final CssKeyword ident;

    private Checksum(CssKeyword ident) {
      this.ident = ident;
    }

    /**
     * The value must pass CssValues.isNotNone and also be an ident. Otherwise, or when its keyword
     * matches no constant, NONE is returned, so the result is never null. For example, MOD43 gives
     * MOD43.
     */
    public static Checksum forCssValue(ComputedValue value) {
      if (CssValues.isNotNone(value) && value.isIdent()) {
        CssKeyword ident = value.getIdentValue();
        Checksum c = byIdent.get(ident);
        if (c != null) {
          return c;
        }
      }
      return NONE;
    }

    /**
     * Keys are the constants' keywords, and every constant is registered, including NONE.
     */
    private static final HashMap<CssKeyword, Checksum> byIdent = new HashMap<>();
    static {
      for (Checksum c : values()) {
        byIdent.put(c.ident, c);
      }
    }

    /**
     * Returns the keyword given at construction, so a Checksum can be written back as the CSS
     * keyword it was read from.
     */
    public CssKeyword getIdent() {
      return ident;
    }

    /**
     * Uses CssKeyword's toString, so the label depends on that enum's text. Unlike BarcodeVariant,
     * NONE yields a string here, not null.
     */
    public String getDisplayName() {
      return ident.toString();
    }
  }
}
