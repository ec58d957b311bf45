/*
 * Maps keyword strings used as property values to short codes and back. propertyCodeTable pairs
 * each keyword with its code, and during class initialization it is turned into a String-to-Short
 * hash map for name lookups and into a 672-slot array indexed by code for reverse lookups.
 * getNumericalPropertyValue lowercases and normalizes its input before the map lookup and returns
 * 0 for an unknown keyword, while getStringPropertyValue returns the keyword for a code, or null.
 * Constants that are not listed in the table have no code and look up as 0. The generic makeMap
 * overload and makeSet are builders that use none of this class's tables.
 */
package com.dallator.css;

import com.dallator.css.dom.util.CSSParserToolkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class, containing constants for various other things.
 * 
 */
public class ROCSSPropertiesUtil implements ROCSSProperties {
    /**
     * Only the dashed form below is in propertyCodeTable, so lookupNumericalValue on this undashed
     * string yields 0; through getNumericalPropertyValue the result depends on how
     * CSSParserToolkit.dashRoVendorPrefixCase rewrites it.
     */
    @Deprecated
    public final static String CSS_RO_DEFAULT_STR = "ro-default";
    /**
     * Code 531, the lowest code in propertyCodeTable; getStringPropertyValue((short) 531) returns
     * this string.
     */
    public final static String CSS_RO_DASHED_DEFAULT_STR = "-ro-default";
    /**
     * Code 533. Codes do not follow declaration order: rodefault below is 532 and -ro-legacy is
     * 536.
     */
    public final static String CSS_RO_DOCUMENT_STR = "document";

    public final static String RO_SAME_STR = "same";

    public final static String RO_CONFINED_STR = "confined";

    public final static String RO_ALL_BLOCK = "all-block";

    public final static String RO_CONTENT_BLOCK = "content-block";

    public final static String RO_LEGACY_STR = "-ro-legacy";

    /**
     * Code 537. The row sits near the end of propertyCodeTable, but only the code, not the row
     * position, matters to either lookup.
     */
    public final static String RO_ENABLED_STR = "enabled";

    public final static String CSS_RODEFAULT_STR = "rodefault";

    public final static String RO_FAST_TABLE_STR = "-ro-fast-table";

    // Deprecated: Use dashed RoVendorPrefix:
    @Deprecated
    public final static String CSS_RO_NO_UNDERLINE_STR = "ro-no-underline";
    @Deprecated
    public final static String CSS_RO_NO_LINE_THROUGH_STR = "ro-no-line-through";
    @Deprecated
    public final static String CSS_RO_NO_OVERLINE_STR = "ro-no-overline";
    /**
     * Codes 540, 541 and 542 in order; the deprecated undashed spellings above have no rows of
     * their own in propertyCodeTable.
     */
    public final static String CSS_RO_DASHED_NO_UNDERLINE_STR = "-ro-no-underline";
    public final static String CSS_RO_DASHED_NO_LINE_THROUGH_STR = "-ro-no-line-through";
    public final static String CSS_RO_DASHED_NO_OVERLINE_STR = "-ro-no-overline";

    /**
     * The raN keywords count down while their codes count up, so raN maps to 551 - n: ra8 is 543,
     * ra3 is 551 - 3 = 548, ra0 is 551.
     */
    public final static String RO_RA8_STR = "ra8";

    public final static String RO_RA7_STR = "ra7";

    public final static String RO_RA6_STR = "ra6";

    public final static String RO_RA5_STR = "ra5";

    public final static String RO_RA4_STR = "ra4";

    public final static String RO_RA3_STR = "ra3";

    public final static String RO_RA2_STR = "ra2";

    public final static String RO_RA1_STR = "ra1";

    public final static String RO_RA0_STR = "ra0";

    /**
     * Same pattern shifted by nine: sraN maps to 560 - n, so sra8 is 552 and sra0 is 560.
     */
    public final static String RO_SRA8_STR = "sra8";

    public final static String RO_SRA7_STR = "sra7";

    public final static String RO_SRA6_STR = "sra6";

    public final static String RO_SRA5_STR = "sra5";

    public final static String RO_SRA4_STR = "sra4";

    public final static String RO_SRA3_STR = "sra3";

    public final static String RO_SRA2_STR = "sra2";

    public final static String RO_SRA1_STR = "sra1";

    public final static String RO_SRA0_STR = "sra0";

    /**
     * Codes are trim 561, bleed 562, media 563, crop 564 and art 565; the codes, not the order of
     * the table rows, decide these values.
     */
    public final static String RO_TRIM_STR = "trim";

    public final static String RO_MEDIA_STR = "media";

    public final static String RO_BLEED_STR = "bleed";

    public final static String RO_CROP_STR = "crop";

    public final static String RO_ART_STR = "art";

    public final static String RO_NONE_STR = "none";

    public final static String RO_REGISTRATION_STR = "registration";

    /**
     * gradient-tint is 567 and progressive-color is 568, although the table lists
     * progressive-color first.
     */
    public final static String RO_COLORBAR_GRADIENT_TINT_STR = "gradient-tint";

    public final static String RO_COLORBAR_PROGRESSIVE_COLOR_STR = "progressive-color";

    /**
     * balance, balance-prototype and balance-multilayout take 569, 570 and 571.
     */
    public final static String RO_BALANCE_STR = "balance";

    public final static String RO_BALANCE_PROTOTYPE_STR = "balance-prototype";

    public final static String RO_BALANCE_MULTILAYOUT_STR = "balance-multilayout";

    /**
     * Code 572; element (573) and content (574) follow it.
     */
    public final static String RO_ALL_STR = "all";

    /**
     * Code 577, after the box keywords 575 and 576; no keyword has 578, so
     * getStringPropertyValue((short) 578) returns null.
     */
    public final static String RO_PASSDOWN_STYLESHEETS_STR = "stylesheets-only";

    public final static String RO_ELEMENT_STR = "element";

    public final static String RO_CONTENT_STR = "content";

    /**
     * -ro-page-box is 575 and -ro-bleed-box below is 576.
     */
    public final static String RO_PAGE_BOX_STR = "-ro-page-box";

    public final static String RO_BLEED_BOX_STR = "-ro-bleed-box";

    /**
     * glyph has no row in propertyCodeTable, so lookupNumericalValue("glyph") returns 0 and this
     * keyword cannot round-trip through the code tables.
     */
    public final static String RO_GLYPH = "glyph";

    /**
     * distribute-column is 580 and -ro-scale-down is 581.
     */
    public final static String RO_DISTRIBUTE_COLUMN_STR = "distribute-column";

    public final static String RO_SCALE_DOWN_STR = "-ro-scale-down";

    /**
     * -ro-top is 538 and -ro-bottom 539; their rows come last in propertyCodeTable, but the codes
     * fall between enabled (537) and the no-decoration keywords (540).
     */
    public final static String CSS_RO_TOP_STR = "-ro-top";

    public final static String CSS_RO_BOTTOM_STR = "-ro-bottom";

    /**
     * None of the six fit keywords appears in propertyCodeTable; they are plain string constants
     * and look up as 0.
     */
    public final static String RO_FIT_PAGE = "fit-page";

    public final static String RO_FIT_PAGE_WIDTH = "fit-page-width";

    public final static String RO_FIT_PAGE_HEIGHT = "fit-page-height";

    public final static String RO_FIT_CONTENT = "fit-content";

    public final static String RO_FIT_CONTENT_WIDTH = "fit-content-width";

    public final static String RO_FIT_CONTENT_HEIGHT = "fit-content-height";

    // PDF-Scripts:
    public final static String RO_PDF_SCRIPT_ACTION_OPEN = "open";

    /**
     * The script action names have no codes either, so lookups of open, close and the print and
     * save actions return 0.
     */
    public final static String RO_PDF_SCRIPT_ACTION_CLOSE = "close";

    public final static String RO_PDF_SCRIPT_ACTION_BEFORE_PRINT = "before-print";

    public final static String RO_PDF_SCRIPT_ACTION_AFTER_PRINT = "after-print";

    public final static String RO_PDF_SCRIPT_ACTION_BEFORE_SAVE = "before-save";

    public final static String RO_PDF_SCRIPT_ACTION_AFTER_SAVE = "after-save";

    // Barcode types:
    public final static String RO_BARCODE_TYPE_QRCODE_STR = "qrcode";

    /**
     * Barcode type keywords take one code each in declaration order, from qrcode at 582 to sscc18
     * at 631; for example code128 is 583 and ean-13 is 597.
     */
    public final static String RO_BARCODE_TYPE_CODE128_STR = "code128";

    public final static String RO_BARCODE_TYPE_CODE11_STR = "code11";

    public final static String RO_BARCODE_TYPE_CODE93_STR = "code93";

    public final static String RO_BARCODE_TYPE_PDF417_STR = "pdf417";

    public final static String RO_BARCODE_TYPE_AUSPOST_STR = "auspost";

    public final static String RO_BARCODE_TYPE_AUSREPLY_STR = "ausreply";

    public final static String RO_BARCODE_TYPE_AUSROUTE_STR = "ausroute";

    public final static String RO_BARCODE_TYPE_AUSREDIRECT_STR = "ausredirect";

    public final static String RO_BARCODE_TYPE_CODE39_STR = "code39";

    public final static String RO_BARCODE_TYPE_MSIPLESSEY_STR = "msiplessey";

    public final static String RO_BARCODE_TYPE_CHANNELCODE_STR = "channelcode";

    public final static String RO_BARCODE_TYPE_CODABAR_STR = "codabar";

    public final static String RO_BARCODE_TYPE_LOGMARS_STR = "logmars";

    public final static String RO_BARCODE_TYPE_EAN8_STR = "ean-8";

    public final static String RO_BARCODE_TYPE_EAN13_STR = "ean-13";

    public final static String RO_BARCODE_TYPE_TELEPEN_STR = "telepen";

    public final static String RO_BARCODE_TYPE_UPCA_STR = "upc-a";

    public final static String RO_BARCODE_TYPE_UPCE_STR = "upc-e";

    public final static String RO_BARCODE_TYPE_DATABAR_STR = "databar";

    public final static String RO_BARCODE_TYPE_DATABAR_EXPANDED_STR = "databar-expanded";

    public final static String RO_BARCODE_TYPE_DATABAR_LIMITED_STR = "databar-limited";

    public final static String RO_BARCODE_TYPE_KIXCODE_STR = "kixcode";

    public final static String RO_BARCODE_TYPE_JAPAN_POST_STR = "japan-post";

    public final static String RO_BARCODE_TYPE_KOREA_POST_STR = "korea-post";

    public final static String RO_BARCODE_TYPE_ROYAL_MAIL_STR = "royal-mail";

    public final static String RO_BARCODE_TYPE_USPS_ONECODE_STR = "usps-onecode";

    public final static String RO_BARCODE_TYPE_USPS_PACKAGE_STR = "usps-package";

    public final static String RO_BARCODE_TYPE_POSTNET_STR = "postnet";

    public final static String RO_BARCODE_TYPE_CODE32_STR = "code32";

    public final static String RO_BARCODE_TYPE_PHARMACODE_STR = "pharmacode";

    public final static String RO_BARCODE_TYPE_PHARMAZENTRALNUMMER_STR = "pzn8";

    public final static String RO_BARCODE_TYPE_CODABLOCKF_STR = "codablockf";

    public final static String RO_BARCODE_TYPE_CODE16K_STR = "code16k";

    public final static String RO_BARCODE_TYPE_CODE49_STR = "code49";

    public final static String RO_BARCODE_TYPE_AZTEC_CODE_STR = "aztec-code";

    public final static String RO_BARCODE_TYPE_AZTEC_RUNES_STR = "aztec-runes";

    public final static String RO_BARCODE_TYPE_DATA_MATRIX_STR = "data-matrix";

    public final static String RO_BARCODE_TYPE_CODE_ONE_STR = "code-one";

    public final static String RO_BARCODE_TYPE_GRID_MATRIX_STR = "grid-matrix";

    public final static String RO_BARCODE_TYPE_MAXICODE_STR = "maxicode";

    public final static String RO_BARCODE_TYPE_MICRO_QR_STR = "microqr";

    public final static String RO_BARCODE_TYPE_CODE2OF5_STR = "code2of5";

    public final static String RO_BARCODE_TYPE_ITF14_STR = "itf14";

    public final static String RO_BARCODE_TYPE_DP_LEITCODE_STR = "dp-leitcode";

    public final static String RO_BARCODE_TYPE_DP_IDENTCODE_STR = "dp-identcode";

    public final static String RO_BARCODE_TYPE_COMPOSITE_STR = "composite";

    public final static String RO_BARCODE_TYPE_EAN_ADDON_STR = "addon";

    public final static String RO_BARCODE_TYPE_NVE18_STR = "nve18";

    public final static String RO_BARCODE_TYPE_SSCC18_STR = "sscc18";

    // Barcode subtypes
    public final static String RO_BARCODE_SUBTYPE_TRUNCATED_STR = "truncated";

    /**
     * Subtypes run from truncated at 633 to cc-c at 656, and 632 is unassigned. stacked is 638 and
     * omnidirectional-stacked is 639, even though the table lists them the other way round. The
     * mode-N values map to 640 + N, so mode-4 is 644.
     */
    public final static String RO_BARCODE_SUBTYPE_MICRO_STR = "micro";

    public final static String RO_BARCODE_SUBTYPE_EXTENDED_STR = "extended";

    public final static String RO_BARCODE_SUBTYPE_NUMERIC_STR = "numeric";

    public final static String RO_BARCODE_SUBTYPE_OMNIDIRECTIONAL_STR = "omnidirectional";

    public final static String RO_BARCODE_SUBTYPE_STACKED_STR = "stacked";

    public final static String RO_BARCODE_SUBTYPE_OMNI_STACKED_STR = "omnidirectional-stacked";

    public final static String RO_BARCODE_SUBTYPE_PLANET_STR = "planet";

    public final static String RO_BARCODE_SUBTYPE_RECTANGLE_STR = "rectangle";

    public final static String RO_BARCODE_SUBTYPE_MAXICODE_2_STR = "mode-2";

    public final static String RO_BARCODE_SUBTYPE_MAXICODE_3_STR = "mode-3";

    public final static String RO_BARCODE_SUBTYPE_MAXICODE_4_STR = "mode-4";

    public final static String RO_BARCODE_SUBTYPE_MAXICODE_5_STR = "mode-5";

    public final static String RO_BARCODE_SUBTYPE_MAXICODE_6_STR = "mode-6";

    public final static String RO_BARCODE_SUBTYPE_MATRIX_STR = "matrix";

    public final static String RO_BARCODE_SUBTYPE_INDUSTRIAL_STR = "industrial";

    public final static String RO_BARCODE_SUBTYPE_IATA_STR = "iata";

    public final static String RO_BARCODE_SUBTYPE_DATA_LOGIC_STR = "data-logic";

    public final static String RO_BARCODE_SUBTYPE_INTERLEAVED_STR = "interleaved";

    public final static String RO_BARCODE_SUBTYPE_ONETRACK_STR = "onetrack";

    public final static String RO_BARCODE_SUBTYPE_TWOTRACK_STR = "twotrack";

    public final static String RO_BARCODE_SUBTYPE_CC_A_STR = "cc-a";

    public final static String RO_BARCODE_SUBTYPE_CC_B_STR = "cc-b";

    public final static String RO_BARCODE_SUBTYPE_CC_C_STR = "cc-c";

    // Barcode encodings:
    public final static String RO_BARCODE_ENCODING_ECI_STR = "eci";

    /**
     * eci is 657, gs1 658 and hibc 659.
     */
    public final static String RO_BARCODE_ENCODING_GS1_STR = "gs1";

    public final static String RO_BARCODE_ENCODING_HIBC_STR = "hibc";

    // Barcode checkdigit modes:
    public final static String RO_BARCODE_CHECKDIGITMODE_MOD43_STR = "mod43";

    /**
     * Check-digit modes take 660 (mod43) through 664 (mod1110) in declaration order.
     */
    public final static String RO_BARCODE_CHECKDIGITMODE_MOD10_STR = "mod10";

    public final static String RO_BARCODE_CHECKDIGITMODE_MOD11_STR = "mod11";

    public final static String RO_BARCODE_CHECKDIGITMODE_MOD1010_STR = "mod1010";

    public final static String RO_BARCODE_CHECKDIGITMODE_MOD1110_STR = "mod1110";

    // Barcode Error Correction Levels:
    public final static String RO_BARCODE_ECC_LEVEL_L_STR = "l";

    /**
     * The error-correction levels l, m, q and h are 665 to 668. The map holds only lower-case
     * spellings, and getNumericalPropertyValue lowercases its argument before normalizing it.
     */
    public final static String RO_BARCODE_ECC_LEVEL_M_STR = "m";

    public final static String RO_BARCODE_ECC_LEVEL_Q_STR = "q";

    public final static String RO_BARCODE_ECC_LEVEL_H_STR = "h";

    public final static String RO_BARCODE_SUPRESS_MODE_C_STR = "supress-mode-c";

    /**
     * Code 670, the highest in propertyCodeTable (supress-mode-c is 669). stringValueTable has 672
     * slots for indexes 0 to 671, so a new code of 672 or more would throw
     * ArrayIndexOutOfBoundsException while the class initializes.
     */
    public final static String RO_BARCODE_SHOW_CHECKDIGITS_STR = "show-checkdigits";

    /**
     * Each row is {keyword, Short code}. makeMap and buildStringValueTable cast column 0 to String
     * and column 1 to Short, so a row of any other shape throws ClassCastException during class
     * initialization. A keyword listed twice keeps its last code in numericalValueMap, and a code
     * listed twice keeps its last keyword in stringValueTable.
     */
    private final static Object[][] propertyCodeTable = { // Table must only contain non-String values (other than the first column obviously)
    {CSS_RO_DASHED_DEFAULT_STR, new Short ((short) 531)}, {CSS_RODEFAULT_STR, new Short ((short) 532)}, {RO_LEGACY_STR, new Short ((short) 536)}, {CSS_RO_DOCUMENT_STR, new Short ((short) 533)}, {RO_ALL_BLOCK, new Short ((short) 534)}, {RO_CONTENT_BLOCK, new Short ((short) 535)}, {CSS_RO_DASHED_NO_UNDERLINE_STR, new Short ((short) 540)}, {CSS_RO_DASHED_NO_LINE_THROUGH_STR, new Short ((short) 541)}, {CSS_RO_DASHED_NO_OVERLINE_STR, new Short ((short) 542)}, {RO_RA8_STR, new Short ((short) 543)}, {RO_RA7_STR, new Short ((short) 544)}, {RO_RA6_STR, new Short ((short) 545)}, {RO_RA5_STR, new Short ((short) 546)}, {RO_RA4_STR, new Short ((short) 547)}, {RO_RA3_STR, new Short ((short) 548)}, {RO_RA2_STR, new Short ((short) 549)}, {
            RO_RA1_STR, new Short ((short) 550)
    }, {RO_RA0_STR, new Short ((short) 551)}, {RO_SRA8_STR, new Short ((short) 552)}, {RO_SRA7_STR, new Short ((short) 553)}, {RO_SRA6_STR, new Short ((short) 554)}, {RO_SRA5_STR, new Short ((short) 555)}, {RO_SRA4_STR, new Short ((short) 556)}, {RO_SRA3_STR, new Short ((short) 557)}, {RO_SRA2_STR, new Short ((short) 558)}, {RO_SRA1_STR, new Short ((short) 559)}, {RO_SRA0_STR, new Short ((short) 560)}, {RO_TRIM_STR, new Short ((short) 561)}, {RO_MEDIA_STR, new Short ((short) 563)}, {
                    RO_CROP_STR, new Short ((short) 564)
    }, {RO_BLEED_STR, new Short ((short) 562)}, {RO_ART_STR, new Short ((short) 565)}, {RO_NONE_STR, new Short ((short) 566)}, {RO_REGISTRATION_STR, new Short ((short) 566)},

            {RO_COLORBAR_PROGRESSIVE_COLOR_STR, new Short ((short) 568)},

            {RO_COLORBAR_GRADIENT_TINT_STR, new Short ((short) 567)}, {RO_BALANCE_STR, new Short ((short) 569)}, {RO_BALANCE_PROTOTYPE_STR, new Short ((short) 570)}, {RO_BALANCE_MULTILAYOUT_STR, new Short ((short) 571)}, {RO_ALL_STR, new Short ((short) 572)},

            {RO_ELEMENT_STR, new Short ((short) 573)}, {RO_CONTENT_STR, new Short ((short) 574)}, {RO_PAGE_BOX_STR, new Short ((short) 575)}, {RO_BLEED_BOX_STR, new Short ((short) 576)}, {RO_DISTRIBUTE_COLUMN_STR, new Short ((short) 580)}, {RO_SCALE_DOWN_STR, new Short ((short) 581)},

            {RO_PASSDOWN_STYLESHEETS_STR, new Short ((short) 577)}, {RO_FAST_TABLE_STR, new Short ((short) 579)},

            // Barcode values:
            {RO_BARCODE_TYPE_QRCODE_STR, new Short ((short) 582)}, {RO_BARCODE_TYPE_CODE128_STR, new Short ((short) 583)}, {RO_BARCODE_TYPE_CODE11_STR, new Short ((short) 584)}, {RO_BARCODE_TYPE_CODE93_STR, new Short ((short) 585)}, {RO_BARCODE_TYPE_PDF417_STR, new Short ((short) 586)}, {RO_BARCODE_TYPE_AUSPOST_STR, new Short ((short) 587)}, {RO_BARCODE_TYPE_AUSREPLY_STR, new Short ((short) 588)}, {RO_BARCODE_TYPE_AUSROUTE_STR, new Short ((short) 589)}, {
                    RO_BARCODE_TYPE_AUSREDIRECT_STR, new Short ((short) 590)
            }, {RO_BARCODE_TYPE_CODE39_STR, new Short ((short) 591)}, {RO_BARCODE_TYPE_MSIPLESSEY_STR, new Short ((short) 592)}, {RO_BARCODE_TYPE_CHANNELCODE_STR, new Short ((short) 593)}, {RO_BARCODE_TYPE_CODABAR_STR, new Short ((short) 594)}, {RO_BARCODE_TYPE_LOGMARS_STR, new Short ((short) 595)}, {RO_BARCODE_TYPE_EAN8_STR, new Short ((short) 596)}, {RO_BARCODE_TYPE_EAN13_STR, new Short ((short) 597)}, {
                    RO_BARCODE_TYPE_TELEPEN_STR, new Short ((short) 598)
            }, {RO_BARCODE_TYPE_UPCA_STR, new Short ((short) 599)}, {RO_BARCODE_TYPE_UPCE_STR, new Short ((short) 600)}, {RO_BARCODE_TYPE_DATABAR_STR, new Short ((short) 601)},

            {RO_BARCODE_TYPE_DATABAR_EXPANDED_STR, new Short ((short) 602)}, {RO_BARCODE_TYPE_DATABAR_LIMITED_STR, new Short ((short) 603)},

            {RO_BARCODE_TYPE_KIXCODE_STR, new Short ((short) 604)}, {RO_BARCODE_TYPE_JAPAN_POST_STR, new Short ((short) 605)}, {RO_BARCODE_TYPE_KOREA_POST_STR, new Short ((short) 606)}, {RO_BARCODE_TYPE_ROYAL_MAIL_STR, new Short ((short) 607)}, {RO_BARCODE_TYPE_USPS_ONECODE_STR, new Short ((short) 608)}, {RO_BARCODE_TYPE_USPS_PACKAGE_STR, new Short ((short) 609)},

            {RO_BARCODE_TYPE_POSTNET_STR, new Short ((short) 610)}, {RO_BARCODE_TYPE_CODE32_STR, new Short ((short) 611)}, {RO_BARCODE_TYPE_PHARMACODE_STR, new Short ((short) 612)}, {RO_BARCODE_TYPE_PHARMAZENTRALNUMMER_STR, new Short ((short) 613)}, {RO_BARCODE_TYPE_CODABLOCKF_STR, new Short ((short) 614)}, {RO_BARCODE_TYPE_CODE16K_STR, new Short ((short) 615)}, {RO_BARCODE_TYPE_CODE49_STR, new Short ((short) 616)}, {RO_BARCODE_TYPE_AZTEC_CODE_STR, new Short ((short) 617)}, {RO_BARCODE_TYPE_AZTEC_RUNES_STR, new Short ((short) 618)}, {RO_BARCODE_TYPE_DATA_MATRIX_STR, new Short (
                    (short) 619)
            }, {RO_BARCODE_TYPE_CODE_ONE_STR, new Short ((short) 620)}, {RO_BARCODE_TYPE_GRID_MATRIX_STR, new Short ((short) 621)}, {RO_BARCODE_TYPE_MAXICODE_STR, new Short ((short) 622)}, {RO_BARCODE_TYPE_MICRO_QR_STR, new Short ((short) 623)},

            {RO_BARCODE_TYPE_CODE2OF5_STR, new Short ((short) 624)}, {RO_BARCODE_TYPE_ITF14_STR, new Short ((short) 625)}, {RO_BARCODE_TYPE_DP_LEITCODE_STR, new Short ((short) 626)}, {RO_BARCODE_TYPE_DP_IDENTCODE_STR, new Short ((short) 627)}, {RO_BARCODE_TYPE_COMPOSITE_STR, new Short ((short) 628)}, {RO_BARCODE_TYPE_EAN_ADDON_STR, new Short ((short) 629)}, {RO_BARCODE_TYPE_NVE18_STR, new Short ((short) 630)}, {RO_BARCODE_TYPE_SSCC18_STR, new Short ((short) 631)},


            {RO_BARCODE_SUBTYPE_TRUNCATED_STR, new Short ((short) 633)}, {RO_BARCODE_SUBTYPE_MICRO_STR, new Short ((short) 634)}, {RO_BARCODE_SUBTYPE_EXTENDED_STR, new Short ((short) 635)}, {RO_BARCODE_SUBTYPE_NUMERIC_STR, new Short ((short) 636)}, {RO_BARCODE_SUBTYPE_OMNIDIRECTIONAL_STR, new Short ((short) 637)}, {RO_BARCODE_SUBTYPE_OMNI_STACKED_STR, new Short ((short) 639)}, {RO_BARCODE_SUBTYPE_STACKED_STR, new Short ((short) 638)}, {
                    RO_BARCODE_SUBTYPE_PLANET_STR, new Short ((short) 640)
            }, {RO_BARCODE_SUBTYPE_RECTANGLE_STR, new Short ((short) 641)}, {RO_BARCODE_SUBTYPE_MAXICODE_2_STR, new Short ((short) 642)}, {RO_BARCODE_SUBTYPE_MAXICODE_3_STR, new Short ((short) 643)}, {RO_BARCODE_SUBTYPE_MAXICODE_4_STR, new Short ((short) 644)}, {RO_BARCODE_SUBTYPE_MAXICODE_5_STR, new Short ((short) 645)}, {RO_BARCODE_SUBTYPE_MAXICODE_6_STR, new Short ((short) 646)}, {RO_BARCODE_SUBTYPE_MATRIX_STR, new Short ((short) 647)},

            {RO_BARCODE_SUBTYPE_INDUSTRIAL_STR, new Short ((short) 648)}, {RO_BARCODE_SUBTYPE_IATA_STR, new Short ((short) 649)}, {RO_BARCODE_SUBTYPE_DATA_LOGIC_STR, new Short ((short) 650)}, {RO_BARCODE_SUBTYPE_INTERLEAVED_STR, new Short ((short) 651)}, {RO_BARCODE_SUBTYPE_ONETRACK_STR, new Short ((short) 652)}, {RO_BARCODE_SUBTYPE_TWOTRACK_STR, new Short ((short) 653)}, {RO_BARCODE_SUBTYPE_CC_A_STR, new Short ((short) 654)}, {RO_BARCODE_SUBTYPE_CC_B_STR, new Short (
                    (short) 655)
            }, {RO_BARCODE_SUBTYPE_CC_C_STR, new Short ((short) 656)},

            {RO_BARCODE_ENCODING_ECI_STR, new Short ((short) 657)}, {RO_BARCODE_ENCODING_GS1_STR, new Short ((short) 658)}, {RO_BARCODE_ENCODING_HIBC_STR, new Short ((short) 659)},

            {RO_BARCODE_CHECKDIGITMODE_MOD43_STR, new Short ((short) 660)}, {RO_BARCODE_CHECKDIGITMODE_MOD10_STR, new Short ((short) 661)}, {RO_BARCODE_CHECKDIGITMODE_MOD11_STR, new Short ((short) 662)}, {RO_BARCODE_CHECKDIGITMODE_MOD1010_STR, new Short ((short) 663)},

            {RO_BARCODE_CHECKDIGITMODE_MOD1110_STR, new Short ((short) 664)},

            {RO_BARCODE_ECC_LEVEL_L_STR, new Short ((short) 665)}, {RO_BARCODE_ECC_LEVEL_M_STR, new Short ((short) 666)}, {RO_BARCODE_ECC_LEVEL_Q_STR, new Short ((short) 667)}, {RO_BARCODE_ECC_LEVEL_H_STR, new Short ((short) 668)},


            {RO_ENABLED_STR, new Short ((short) 537)}, {RO_BARCODE_SUPRESS_MODE_C_STR, new Short ((short) 669)}, {RO_BARCODE_SHOW_CHECKDIGITS_STR, new Short ((short) 670)}, {CSS_RO_TOP_STR, new Short ((short) 538)}, {CSS_RO_BOTTOM_STR, new Short ((short) 539)}

    };

    /**
     * Built from propertyCodeTable during static initialization, which runs in textual order, so
     * propertyCodeTable must stay declared above this field; otherwise makeMap would receive null
     * and throw NullPointerException.
     */
    private final static Map<String, Short> numericalValueMap = makeMap (propertyCodeTable);

    /**
     * The same ordering rule holds here because buildStringValueTable reads propertyCodeTable
     * directly. Codes without a row, including 0, leave null slots.
     */
    private final static String[] stringValueTable = buildStringValueTable ();

    /**
     * Lowercases pProp, passes it through CSSParserToolkit.dashRoVendorPrefixCase and looks up the
     * result, so an unknown keyword yields 0. A null pProp throws NullPointerException at
     * toLowerCase.
     */
    public static short getNumericalPropertyValue (final String pProp) {
        final String mProp = CSSParserToolkit.dashRoVendorPrefixCase(pProp.toLowerCase());
        return lookupNumericalValue (mProp);
    }

    /**
     * A direct map lookup with no normalization, so the caller must supply the exact key: "qrcode"
     * gives 582 while "QRCODE" gives 0.
     */
    protected static short lookupNumericalValue (final String mProp) {
        final Short value = numericalValueMap.get (mProp);
        // 0 means no code. No row in propertyCodeTable uses 0, and getStringPropertyValue returns
        // null for it.
        if (value == null) return (short) 0;
        return value.shortValue();
    }

    /**
     * Get the String representation of the given property-value.
     */
    public static String getStringPropertyValue (final short pOut) {
        // Codes outside 1 to 671 return null without touching the array, so a negative short never
        // reaches it as an index. In-range codes that no keyword uses, such as 1 or 578, also give
        // null because their slots were never filled; 582 gives "qrcode".
        return pOut >= 1 && pOut < 672 ? stringValueTable[pOut] : null;
    }

    /* ------------------------------------------------ Utilities for constructing the above tables: ------------------------------------------------ */
    public static Map<String, Short> makeMap (final Object[][] pKeysAndValues) {
        // Capacity is one above the row count, since the map holds at most one entry per row.
        final Map<String, Short> map = new HashMap<String, Short> (pKeysAndValues.length + 1);
        for (int mAln = 0; mAln < pKeysAndValues.length; mAln++) {
            map.put ((String) pKeysAndValues[mAln][0], (Short) pKeysAndValues[mAln][1]); // CAUTION: Casting of the values-array pKeysAndValues to these generic type-arguments, according to the ones of this method!!
        }
        return map;
    }

    /**
     * Map-Makers
     */
    public static <K, V> Map<K, V> makeMap (final K[] pKeys, final V[] pValues) {
        // Loops up to the longer of the two array lengths and pairs pKeys[i] with pValues[i]; if a
        // key repeats, the later value wins.
        final int max = Math.max (pKeys.length, pValues.length);
        final Map<K, V> map = new HashMap<K, V> (max + 1);
        for (int mAln = 0; mAln < max; mAln++) {
            map.put (pKeys[mAln], pValues[mAln]);
        }
        return map;
    }

    /**
     * Duplicate strings collapse into one set element. A null array throws NullPointerException
     * from Arrays.asList.
     */
    public static Set<String> makeSet (final String[] pElements) {
        return new HashSet<String> (Arrays.asList (pElements));
    }

    /**
     * Inverts propertyCodeTable by storing each keyword at the index equal to its code. Rows are
     * processed in table order, so a later row overwrites an earlier one with the same code.
     */
    static String[] buildStringValueTable () {
        // 672 slots cover indexes 0 to 671, matching the range check in getStringPropertyValue.
        final String[] table = new String[672];
        for (int mCode = 0; mCode < propertyCodeTable.length; mCode++) {
            table[((Short) propertyCodeTable[mCode][1]).shortValue()] = (String) propertyCodeTable[mCode][0];
        }
        return table;
    }
}
