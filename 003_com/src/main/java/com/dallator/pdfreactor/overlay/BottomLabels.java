/*
 * Draws two white text labels on a page overlay: one on the left side, built from a format string
 * filled with ConversionBase.buildInfo and ConversionBase.evaluationLabel, and one fixed string on
 * the bottom. All three strings are computed once, while the class initializes, by assembling
 * bytes from shifted integer constants and decoding them as UTF-8, so changing the text means
 * changing those constants. The constructor only forwards its arguments to PageOverlay. draw then
 * passes each string with its own StyleBuilder to the inherited add, left label first.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.support.ConversionBase;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.pdfreactor.support.StructTreeBuilder;
import com.dallator.util.font.TextFont;

import java.awt.Graphics2D;

public class BottomLabels extends PageOverlay {

  /**
   * Each anonymous Object's toString fills a fixed-length byte array one byte per step and decodes
   * it as UTF-8. Because toString is called directly in the field initializer, the string is
   * computed once, at class initialization, and the anonymous instance is then dropped. The first
   * twelve steps here use the same constants and shifts as labelPrefix in ConditionalEdgeLabels,
   * so both strings begin with the same twelve bytes.
   */
  private static final String leftFormat = new java.lang.Object() {
    // Scratch value reused by every step. It lives on the throwaway instance, so nothing is shared
    // between fields or calls.
    int t;

    public java.lang.String toString() {
      // The array length fixes the byte count. The decoded string can have fewer characters if
      // some bytes form multi-byte UTF-8 sequences.
      byte[] buf = new byte[58];
      t = 572367958;
      // Each step shifts t right without sign extension, and the byte cast keeps only the low
      // eight bits of the result. For example, t = 0x00012300 shifted by 8 gives 0x123, and the
      // cast keeps 0x23. Only bits k to k+7 of t affect the byte.
      buf[0] = (byte) (t >>> 19);
      t = -1580637998;
      buf[1] = (byte) (t >>> 18);
      t = -1349736648;
      buf[2] = (byte) (t >>> 13);
      t = 11588802;
      buf[3] = (byte) (t >>> 1);
      t = -1240226389;
      buf[4] = (byte) (t >>> 11);
      t = 749771956;
      buf[5] = (byte) (t >>> 21);
      t = -361980982;
      buf[6] = (byte) (t >>> 13);
      t = -2061940730;
      buf[7] = (byte) (t >>> 6);
      t = 270088670;
      buf[8] = (byte) (t >>> 2);
      t = 511087439;
      buf[9] = (byte) (t >>> 12);
      t = -1192516553;
      buf[10] = (byte) (t >>> 11);
      t = -2092541358;
      buf[11] = (byte) (t >>> 19);
      t = -2011801684;
      buf[12] = (byte) (t >>> 22);
      t = 1275475617;
      buf[13] = (byte) (t >>> 1);
      t = -14532218;
      buf[14] = (byte) (t >>> 15);
      t = -934919229;
      buf[15] = (byte) (t >>> 16);
      t = -831347704;
      buf[16] = (byte) (t >>> 16);
      t = -2115511940;
      buf[17] = (byte) (t >>> 6);
      t = -463371757;
      buf[18] = (byte) (t >>> 16);
      t = -1094295057;
      buf[19] = (byte) (t >>> 17);
      t = 1669773779;
      buf[20] = (byte) (t >>> 2);
      t = 52624095;
      buf[21] = (byte) (t >>> 1);
      t = 30811949;
      buf[22] = (byte) (t >>> 4);
      t = 136461982;
      buf[23] = (byte) (t >>> 22);
      t = 630061123;
      buf[24] = (byte) (t >>> 24);
      t = -1871463744;
      buf[25] = (byte) (t >>> 16);
      t = 538556407;
      buf[26] = (byte) (t >>> 24);
      t = -2102310578;
      buf[27] = (byte) (t >>> 6);
      t = 2043641545;
      buf[28] = (byte) (t >>> 18);
      t = 137918554;
      buf[29] = (byte) (t >>> 22);
      t = 726394667;
      buf[30] = (byte) (t >>> 11);
      t = -1715174546;
      buf[31] = (byte) (t >>> 10);
      t = -432576390;
      buf[32] = (byte) (t >>> 8);
      t = 1083658047;
      buf[33] = (byte) (t >>> 12);
      t = -1078320558;
      buf[34] = (byte) (t >>> 15);
      t = -1469484957;
      buf[35] = (byte) (t >>> 8);
      t = 1178629949;
      buf[36] = (byte) (t >>> 4);
      t = 979056576;
      buf[37] = (byte) (t >>> 24);
      t = -1120951315;
      buf[38] = (byte) (t >>> 16);
      t = -973558139;
      buf[39] = (byte) (t >>> 21);
      t = 1788592011;
      buf[40] = (byte) (t >>> 11);
      t = -1898023074;
      buf[41] = (byte) (t >>> 8);
      t = 2123782620;
      buf[42] = (byte) (t >>> 2);
      t = -1857621923;
      buf[43] = (byte) (t >>> 1);
      t = -1538676990;
      buf[44] = (byte) (t >>> 4);
      t = -1307046576;
      buf[45] = (byte) (t >>> 23);
      t = 203006113;
      buf[46] = (byte) (t >>> 14);
      t = 1792838523;
      buf[47] = (byte) (t >>> 14);
      t = 1486795411;
      buf[48] = (byte) (t >>> 7);
      t = 858828930;
      buf[49] = (byte) (t >>> 7);
      t = 745324637;
      buf[50] = (byte) (t >>> 21);
      t = 2089717993;
      buf[51] = (byte) (t >>> 1);
      t = -606622011;
      buf[52] = (byte) (t >>> 22);
      t = -295868272;
      buf[53] = (byte) (t >>> 21);
      t = 1524724948;
      buf[54] = (byte) (t >>> 11);
      t = -1327779421;
      buf[55] = (byte) (t >>> 7);
      t = 122969071;
      buf[56] = (byte) (t >>> 6);
      t = 1970114895;
      buf[57] = (byte) (t >>> 16);
      // Naming UTF-8 explicitly makes the result independent of the platform default charset. This
      // String constructor replaces malformed sequences with replacement characters instead of
      // throwing.
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Built the same way as leftFormat but from 75 bytes. This class uses it directly as the bottom
   * label text, without formatting.
   */
  private static final String bottomText = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[75];
      t = 581280854;
      buf[0] = (byte) (t >>> 19);
      t = -1581424430;
      buf[1] = (byte) (t >>> 18);
      t = -1350301896;
      buf[2] = (byte) (t >>> 13);
      t = 11588808;
      buf[3] = (byte) (t >>> 1);
      t = -1240236629;
      buf[4] = (byte) (t >>> 11);
      t = 787520692;
      buf[5] = (byte) (t >>> 21);
      t = -361899062;
      buf[6] = (byte) (t >>> 13);
      t = -2061935866;
      buf[7] = (byte) (t >>> 6);
      t = 270088638;
      buf[8] = (byte) (t >>> 2);
      t = 511054671;
      buf[9] = (byte) (t >>> 12);
      t = -1192549321;
      buf[10] = (byte) (t >>> 11);
      t = -2130290094;
      buf[11] = (byte) (t >>> 19);
      t = -1739171924;
      buf[12] = (byte) (t >>> 22);
      t = 1275475677;
      buf[13] = (byte) (t >>> 1);
      t = -13483642;
      buf[14] = (byte) (t >>> 15);
      t = -937409597;
      buf[15] = (byte) (t >>> 16);
      t = -831740920;
      buf[16] = (byte) (t >>> 16);
      t = -2115511684;
      buf[17] = (byte) (t >>> 6);
      t = -463240685;
      buf[18] = (byte) (t >>> 16);
      t = -1094032913;
      buf[19] = (byte) (t >>> 17);
      t = 1669773755;
      buf[20] = (byte) (t >>> 2);
      t = 52624103;
      buf[21] = (byte) (t >>> 1);
      t = 30811741;
      buf[22] = (byte) (t >>> 4);
      t = 136461982;
      buf[23] = (byte) (t >>> 22);
      t = 1351481411;
      buf[24] = (byte) (t >>> 24);
      t = -1874543936;
      buf[25] = (byte) (t >>> 16);
      t = 1176090615;
      buf[26] = (byte) (t >>> 24);
      t = -2102305650;
      buf[27] = (byte) (t >>> 6);
      t = 2039971529;
      buf[28] = (byte) (t >>> 18);
      t = 410548314;
      buf[29] = (byte) (t >>> 22);
      t = 726343467;
      buf[30] = (byte) (t >>> 11);
      t = -1715088530;
      buf[31] = (byte) (t >>> 10);
      t = -432574598;
      buf[32] = (byte) (t >>> 8);
      t = 1083649855;
      buf[33] = (byte) (t >>> 12);
      t = -1080679854;
      buf[34] = (byte) (t >>> 15);
      t = -1469505437;
      buf[35] = (byte) (t >>> 8);
      t = 1178629901;
      buf[36] = (byte) (t >>> 4);
      t = 1817917376;
      buf[37] = (byte) (t >>> 24);
      t = -1117412371;
      buf[38] = (byte) (t >>> 16);
      t = -868700539;
      buf[39] = (byte) (t >>> 21);
      t = 1788583819;
      buf[40] = (byte) (t >>> 11);
      t = -1898027682;
      buf[41] = (byte) (t >>> 8);
      t = 2123782272;
      buf[42] = (byte) (t >>> 2);
      t = -1857621779;
      buf[43] = (byte) (t >>> 1);
      t = -1538677102;
      buf[44] = (byte) (t >>> 4);
      t = -1181217456;
      buf[45] = (byte) (t >>> 23);
      t = 203055265;
      buf[46] = (byte) (t >>> 14);
      t = 1792871291;
      buf[47] = (byte) (t >>> 14);
      t = 1486786579;
      buf[48] = (byte) (t >>> 7);
      t = 858829826;
      buf[49] = (byte) (t >>> 7);
      t = 780976221;
      buf[50] = (byte) (t >>> 21);
      t = 2089717993;
      buf[51] = (byte) (t >>> 1);
      t = -602427707;
      buf[52] = (byte) (t >>> 22);
      t = -293771120;
      buf[53] = (byte) (t >>> 21);
      t = 1524749524;
      buf[54] = (byte) (t >>> 11);
      t = -1327786077;
      buf[55] = (byte) (t >>> 7);
      t = 122964975;
      buf[56] = (byte) (t >>> 6);
      t = 1970770255;
      buf[57] = (byte) (t >>> 16);
      t = -1058085080;
      buf[58] = (byte) (t >>> 13);
      t = 821015672;
      buf[59] = (byte) (t >>> 17);
      t = 561583953;
      buf[60] = (byte) (t >>> 7);
      t = -2112313919;
      buf[61] = (byte) (t >>> 2);
      t = -1960422062;
      buf[62] = (byte) (t >>> 19);
      t = -1226021229;
      buf[63] = (byte) (t >>> 8);
      t = 1916673852;
      buf[64] = (byte) (t >>> 24);
      t = -1444104020;
      buf[65] = (byte) (t >>> 13);
      t = 910284893;
      buf[66] = (byte) (t >>> 6);
      t = 1667812536;
      buf[67] = (byte) (t >>> 24);
      t = -1817799275;
      buf[68] = (byte) (t >>> 19);
      t = -1526244365;
      buf[69] = (byte) (t >>> 6);
      t = -1312082903;
      buf[70] = (byte) (t >>> 18);
      t = -1662362592;
      buf[71] = (byte) (t >>> 9);
      t = -657625769;
      buf[72] = (byte) (t >>> 22);
      t = 470505213;
      buf[73] = (byte) (t >>> 4);
      t = -437406871;
      buf[74] = (byte) (t >>> 13);
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Must stay below leftFormat: static fields initialize in textual order, and the compiler
   * rejects a forward reference by simple name. String.format fills the specifiers with buildInfo
   * and then evaluationLabel. Surplus arguments are ignored, and a malformed specifier throws
   * during class initialization, so the class would fail to load. The values are read only once,
   * so later changes to those fields do not change leftText.
   */
  private static final String leftText = String.format(leftFormat, ConversionBase.buildInfo, ConversionBase.evaluationLabel);

  /**
   * Keeps no state of its own; every argument goes unchanged to PageOverlay.
   */
  public BottomLabels(Graphics2D graphics, float factor, Rectangle mediaSize, TextFont font, PdfColorConverter colorConverter, StructTreeBuilder structTreeBuilder) {
    super(graphics, factor, mediaSize, font, colorConverter, structTreeBuilder);
  }

  @Override
  public void draw() {
    // Each label gets a fresh StyleBuilder; the two differ only in side. The left label is added
    // before the bottom one.
    add(new StyleBuilder().side(Side.LEFT).color("white"), leftText);
    add(new StyleBuilder().side(Side.BOTTOM).color("white"), bottomText);
  }
}
