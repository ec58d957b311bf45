/*
 * Defines the integer kind codes that the CSS tokenizer and parser use to tell tokens apart,
 * together with two lexical state codes and a table of printable token images. The kind codes run
 * from 0 to 147, and tokenImages is indexed by those same codes, so a kind's constant and its
 * image must stay at the same position. Kinds 2 to 4 have images but no named constant, which is
 * why the numbering jumps from 1 to 5.
 */
package com.dallator.css.parser;

public interface CssTokenKinds {

    /**
     * Kind 0 marks the end of input; its image is "<EOF>".
     */
    int tokenEof = 0;

    int tokenWhitespace = 1;

    /**
     * The gap after tokenWhitespace keeps the codes aligned with tokenImages, whose entries 2 to 4
     * are the two comment delimiters and an unnamed kind.
     */
    int tokenLbrace = 5;

    int tokenRbrace = 6;

    int tokenComma = 7;

    int tokenDot = 8;

    int tokenSemicolon = 9;

    int tokenColon = 10;

    int tokenStar = 11;

    int tokenSlash = 12;

    int tokenPlus = 13;

    int tokenMinus = 14;

    int tokenEquals = 15;

    int tokenGreater = 16;

    int tokenLbracket = 17;

    int tokenRbracket = 18;

    int tokenPipe = 19;

    int tokenHash = 20;

    int tokenHexcolor = 21;

    int tokenIdname = 22;

    int tokenString = 23;

    /**
     * The right parenthesis is numbered 24 while its partner tokenLparen is 126, so the two are
     * not adjacent codes.
     */
    int tokenRparen = 24;

    int tokenUrl = 25;

    int tokenUri = 26;

    int tokenCdo = 27;

    int tokenCdc = 28;

    int tokenIncludes = 29;

    int tokenDashmatch = 30;

    int tokenPrefixmatch = 31;

    int tokenSuffixmatch = 32;

    int tokenSubstringmatch = 33;

    /**
     * Kinds 34 to 42 each match one fixed at-keyword, as their quoted images show; tokenAtKeyword
     * (43) has an angle-bracket image instead, so its text varies.
     */
    int tokenImportSym = 34;

    int tokenPageSym = 35;

    int tokenMediaSym = 36;

    int tokenSupportsSym = 37;

    int tokenNamespaceSym = 38;

    int tokenFontFaceSym = 39;

    int tokenRoPreferencesSym = 40;

    int tokenCharsetSym = 41;

    int tokenCounterStyleSym = 42;

    int tokenAtKeyword = 43;

    int tokenImportantSym = 44;

    /**
     * Kinds 45 to 99 are length tokens, one per unit, and each image names its unit, for example
     * <LENGTH_PX> at 99.
     */
    int tokenLengthEms = 45;

    int tokenLengthExs = 46;

    int tokenLengthCh = 47;

    int tokenLengthRem = 48;

    int tokenLengthVw = 49;

    int tokenLengthVh = 50;

    int tokenLengthVi = 51;

    int tokenLengthVb = 52;

    int tokenLengthVmin = 53;

    int tokenLengthVmax = 54;

    int tokenLengthLvw = 55;

    int tokenLengthLvh = 56;

    int tokenLengthLvi = 57;

    int tokenLengthLvb = 58;

    int tokenLengthLvmin = 59;

    int tokenLengthLvmax = 60;

    int tokenLengthSvw = 61;

    int tokenLengthSvh = 62;

    int tokenLengthSvi = 63;

    int tokenLengthSvb = 64;

    int tokenLengthSvmin = 65;

    int tokenLengthSvmax = 66;

    int tokenLengthDvw = 67;

    int tokenLengthDvh = 68;

    int tokenLengthDvi = 69;

    int tokenLengthDvb = 70;

    int tokenLengthDvmin = 71;

    int tokenLengthDvmax = 72;

    int tokenLengthRoPw = 73;

    int tokenLengthRoPh = 74;

    int tokenLengthRoPi = 75;

    int tokenLengthRoPb = 76;

    int tokenLengthRoPmin = 77;

    int tokenLengthRoPmax = 78;

    int tokenLengthRoBw = 79;

    int tokenLengthRoBh = 80;

    int tokenLengthRoBi = 81;

    int tokenLengthRoBb = 82;

    int tokenLengthRoBmin = 83;

    int tokenLengthRoBmax = 84;

    int tokenLengthRoRlh = 85;

    int tokenLengthRoLh = 86;

    int tokenLengthRoCap = 87;

    int tokenLengthRoIc = 88;

    int tokenLengthRlh = 89;

    int tokenLengthLh = 90;

    int tokenLengthCap = 91;

    int tokenLengthIc = 92;

    int tokenLengthCm = 93;

    int tokenLengthMm = 94;

    int tokenLengthQ = 95;

    int tokenLengthIn = 96;

    int tokenLengthPt = 97;

    int tokenLengthPc = 98;

    int tokenLengthPx = 99;

    /**
     * From 100 to 112 the kinds cover flexible lengths, angles, times, frequencies and
     * resolutions, in that order, each grouped by unit.
     */
    int tokenFlexibleLengthFr = 100;

    int tokenAngleDeg = 101;

    int tokenAngleRad = 102;

    int tokenAngleGrad = 103;

    int tokenAngleTurn = 104;

    int tokenTimeMs = 105;

    int tokenTimeS = 106;

    int tokenFreqHz = 107;

    int tokenFreqKhz = 108;

    int tokenResDpi = 109;

    int tokenResDpcm = 110;

    int tokenResDppx = 111;

    int tokenResX = 112;

    /**
     * Numeric tokens with a unit-specific kind sit at 45 to 112; tokenDimen, tokenPercentage and
     * tokenNumber come after them at 113 to 115.
     */
    int tokenDimen = 113;

    int tokenPercentage = 114;

    int tokenNumber = 115;

    /**
     * Kinds 116 to 121 match fixed words or function openers: "only", "not", "and", "rgb(",
     * "calc(" and "var(".
     */
    int tokenOnly = 116;

    int tokenNot = 117;

    int tokenAnd = 118;

    int tokenRgbOpen = 119;

    int tokenCalcOpen = 120;

    int tokenVarOpen = 121;

    int tokenFunction = 122;

    int tokenIdent = 123;

    int tokenCustomIdent = 124;

    int tokenNum = 125;

    int tokenLparen = 126;

    int tokenTilde = 127;

    /**
     * tokenQuestionMark (136) is the only kind from 128 to 146 whose image is literal text; the
     * others have angle-bracket images.
     */
    int tokenDigit = 128;

    int tokenUnicodeRange = 129;

    int tokenRange = 130;

    int tokenQ16 = 131;

    int tokenQ15 = 132;

    int tokenQ14 = 133;

    int tokenQ13 = 134;

    int tokenQ12 = 135;

    int tokenQuestionMark = 136;

    int tokenNmstart = 137;

    int tokenNmchar = 138;

    int tokenString1 = 139;

    int tokenString2 = 140;

    int tokenNonascii = 141;

    int tokenEscape = 142;

    int tokenNl = 143;

    int tokenUnicode = 144;

    int tokenHnum = 145;

    int tokenH = 146;

    /**
     * tokenUnknown is the highest kind code, and "<UNKNOWN>" is the last entry of tokenImages.
     */
    int tokenUnknown = 147;
        /**
         * Lexical states form a separate numbering from token kinds, so stateDefault and
         * stateSpace reuse 0 and 1 without clashing with tokenEof and tokenWhitespace.
         */
        int stateDefault = 0;
    int stateSpace = 1;

    /**
     * Holds one display string per kind code, so tokenImages[kind] gives the text for that kind:
     * quoted entries are the exact text a token matches, and angle-bracket entries name a token
     * whose text varies. The array has 148 entries, indexes 0 to 147, and a new kind needs its
     * image inserted at the matching index.
     */
    String[] tokenImages = {
    "<EOF>",
    "<S>",
    "\"/*\"",
    "\"*/\"",
    "<token of kind 4>",
    "\"{\"",
    "\"}\"",
    "\",\"",
    "\".\"",
    "\";\"",
    "\":\"",
    "\"*\"",
    "\"/\"",
    "\"+\"",
    "\"-\"",
    "\"=\"",
    "\">\"",
    "\"[\"",
    "\"]\"",
    "\"|\"",
    "\"#\"",
    "<HEXCOLOR>",
    "<IDNAME>",
    "<STRING>",
    "\")\"",
    "<URL>",
    "<URI>",
    "\"<!--\"",
    "\"-->\"",
    "\"~=\"",
    "\"|=\"",
    "\"^=\"",
    "\"$=\"",
    "\"*=\"",
    "\"@import\"",
    "\"@page\"",
    "\"@media\"",
    "\"@supports\"",
    "\"@namespace\"",
    "\"@font-face\"",
    "\"@-ro-preferences\"",
    "\"@charset\"",
    "\"@counter-style\"",
    "<ATKEYWORD>",
    "<IMPORTANT_SYM>",
    "<LENGTH_EMS>",
    "<LENGTH_EXS>",
    "<LENGTH_CH>",
    "<LENGTH_REM>",
    "<LENGTH_VW>",
    "<LENGTH_VH>",
    "<LENGTH_VI>",
    "<LENGTH_VB>",
    "<LENGTH_VMIN>",
    "<LENGTH_VMAX>",
    "<LENGTH_LVW>",
    "<LENGTH_LVH>",
    "<LENGTH_LVI>",
    "<LENGTH_LVB>",
    "<LENGTH_LVMIN>",
    "<LENGTH_LVMAX>",
    "<LENGTH_SVW>",
    "<LENGTH_SVH>",
    "<LENGTH_SVI>",
    "<LENGTH_SVB>",
    "<LENGTH_SVMIN>",
    "<LENGTH_SVMAX>",
    "<LENGTH_DVW>",
    "<LENGTH_DVH>",
    "<LENGTH_DVI>",
    "<LENGTH_DVB>",
    "<LENGTH_DVMIN>",
    "<LENGTH_DVMAX>",
    "<LENGTH_RO_PW>",
    "<LENGTH_RO_PH>",
    "<LENGTH_RO_PI>",
    "<LENGTH_RO_PB>",
    "<LENGTH_RO_PMIN>",
    "<LENGTH_RO_PMAX>",
    "<LENGTH_RO_BW>",
    "<LENGTH_RO_BH>",
    "<LENGTH_RO_BI>",
    "<LENGTH_RO_BB>",
    "<LENGTH_RO_BMIN>",
    "<LENGTH_RO_BMAX>",
    "<LENGTH_RO_RLH>",
    "<LENGTH_RO_LH>",
    "<LENGTH_RO_CAP>",
    "<LENGTH_RO_IC>",
    "<LENGTH_RLH>",
    "<LENGTH_LH>",
    "<LENGTH_CAP>",
    "<LENGTH_IC>",
    "<LENGTH_CM>",
    "<LENGTH_MM>",
    "<LENGTH_Q>",
    "<LENGTH_IN>",
    "<LENGTH_PT>",
    "<LENGTH_PC>",
    "<LENGTH_PX>",
    "<FLEXIBLE_LENGTH_FR>",
    "<ANGLE_DEG>",
    "<ANGLE_RAD>",
    "<ANGLE_GRAD>",
    "<ANGLE_TURN>",
    "<TIME_MS>",
    "<TIME_S>",
    "<FREQ_HZ>",
    "<FREQ_KHZ>",
    "<RES_DPI>",
    "<RES_DPCM>",
    "<RES_DPPX>",
    "<RES_X>",
    "<DIMEN>",
    "<PERCENTAGE>",
    "<NUMBER>",
    "\"only\"",
    "\"not\"",
    "\"and\"",
    "\"rgb(\"",
    "\"calc(\"",
    "\"var(\"",
    "<FUNCTION>",
    "<IDENT>",
    "<CUSTOM_IDENT>",
    "<NUM>",
    "\"(\"",
    "\"~\"",
    "<DIGIT>",
    "<UNICODERANGE>",
    "<RANGE>",
    "<Q16>",
    "<Q15>",
    "<Q14>",
    "<Q13>",
    "<Q12>",
    "\"?\"",
    "<NMSTART>",
    "<NMCHAR>",
    "<STRING1>",
    "<STRING2>",
    "<NONASCII>",
    "<ESCAPE>",
    "<NL>",
    "<UNICODE>",
    "<HNUM>",
    "<H>",
    "<UNKNOWN>",
    };

}
