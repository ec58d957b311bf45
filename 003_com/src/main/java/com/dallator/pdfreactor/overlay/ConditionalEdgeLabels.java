/*
 * Draws one label text on both the top and bottom sides of a page overlay, choosing between two
 * strings that are prepared once at class initialization. Each source string is assembled byte by
 * byte from shifted integer constants and decoded as UTF-8. The formatted labels combine these
 * strings with ConversionBase.productVersion or ConversionBase.productEdition. useAlternate fixes
 * the choice for each instance, while all instances share the strings.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.support.ConversionBase;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.pdfreactor.support.StructTreeBuilder;
import com.dallator.util.font.TextFont;

import java.awt.Graphics2D;

public class ConditionalEdgeLabels extends PageOverlay {

  /**
   * Shares its constants and shifts with the first twelve steps of BottomLabels.leftFormat, so
   * both strings start with the same bytes. Here it is only an argument to String.format.
   */
  private static final String labelPrefix = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[12];
      t = 572367958;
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
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Passed as a format argument to both labels.
   */
  private static final String labelPart = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[18];
      t = 706926847;
      buf[0] = (byte) (t >>> 15);
      t = -1899292408;
      buf[1] = (byte) (t >>> 21);
      t = -900173601;
      buf[2] = (byte) (t >>> 14);
      t = -1359909735;
      buf[3] = (byte) (t >>> 8);
      t = -1567140101;
      buf[4] = (byte) (t >>> 12);
      t = -779692091;
      buf[5] = (byte) (t >>> 18);
      t = 949434089;
      buf[6] = (byte) (t >>> 1);
      t = 1587817761;
      buf[7] = (byte) (t >>> 5);
      t = 722321385;
      buf[8] = (byte) (t >>> 10);
      t = 192102160;
      buf[9] = (byte) (t >>> 19);
      t = -188727040;
      buf[10] = (byte) (t >>> 3);
      t = -1493477968;
      buf[11] = (byte) (t >>> 6);
      t = 1730516835;
      buf[12] = (byte) (t >>> 10);
      t = 1994740726;
      buf[13] = (byte) (t >>> 17);
      t = 1441985997;
      buf[14] = (byte) (t >>> 2);
      t = 1114183543;
      buf[15] = (byte) (t >>> 16);
      t = 1862829829;
      buf[16] = (byte) (t >>> 24);
      t = 373386794;
      buf[17] = (byte) (t >>> 8);
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Not used as a format in this class: it only fills one argument slot of shortLabelFormat.
   */
  private static final String longLabelFormat = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[26];
      t = 708073727;
      buf[0] = (byte) (t >>> 15);
      t = -1903486712;
      buf[1] = (byte) (t >>> 21);
      t = -899862305;
      buf[2] = (byte) (t >>> 14);
      t = -1359908711;
      buf[3] = (byte) (t >>> 8);
      t = -1567148293;
      buf[4] = (byte) (t >>> 12);
      t = -789915707;
      buf[5] = (byte) (t >>> 18);
      t = 949433951;
      buf[6] = (byte) (t >>> 1);
      t = 1587815905;
      buf[7] = (byte) (t >>> 5);
      t = 722329577;
      buf[8] = (byte) (t >>> 10);
      t = 196820752;
      buf[9] = (byte) (t >>> 19);
      t = -188726344;
      buf[10] = (byte) (t >>> 3);
      t = -1493480528;
      buf[11] = (byte) (t >>> 6);
      t = 1730528099;
      buf[12] = (byte) (t >>> 10);
      t = 1992905718;
      buf[13] = (byte) (t >>> 17);
      t = 1441985945;
      buf[14] = (byte) (t >>> 2);
      t = 1114773367;
      buf[15] = (byte) (t >>> 16);
      t = 1695057669;
      buf[16] = (byte) (t >>> 24);
      t = 373383466;
      buf[17] = (byte) (t >>> 8);
      t = 131660299;
      buf[18] = (byte) (t >>> 14);
      t = 646491787;
      buf[19] = (byte) (t >>> 5);
      t = 702136049;
      buf[20] = (byte) (t >>> 10);
      t = 1594996993;
      buf[21] = (byte) (t >>> 7);
      t = 1432487096;
      buf[22] = (byte) (t >>> 2);
      t = -3841086;
      buf[23] = (byte) (t >>> 8);
      t = -1329554484;
      buf[24] = (byte) (t >>> 6);
      t = 651279478;
      buf[25] = (byte) (t >>> 20);
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Serves as the format string for defaultLabel, so its specifiers decide how the four arguments
   * are placed.
   */
  private static final String shortLabelFormat = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[15];
      t = 705878271;
      buf[0] = (byte) (t >>> 15);
      t = -1905583864;
      buf[1] = (byte) (t >>> 21);
      t = -901238561;
      buf[2] = (byte) (t >>> 14);
      t = -1359927911;
      buf[3] = (byte) (t >>> 8);
      t = -1567148293;
      buf[4] = (byte) (t >>> 12);
      t = -796731451;
      buf[5] = (byte) (t >>> 18);
      t = 949433931;
      buf[6] = (byte) (t >>> 1);
      t = 1587818081;
      buf[7] = (byte) (t >>> 5);
      t = 722240489;
      buf[8] = (byte) (t >>> 10);
      t = 151207696;
      buf[9] = (byte) (t >>> 19);
      t = -188726304;
      buf[10] = (byte) (t >>> 3);
      t = -1493481424;
      buf[11] = (byte) (t >>> 6);
      t = 1730446179;
      buf[12] = (byte) (t >>> 10);
      t = 1984648182;
      buf[13] = (byte) (t >>> 17);
      t = 1441985997;
      buf[14] = (byte) (t >>> 2);
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Its eight steps repeat the first eight steps of shortLabelFormat, so this format equals the
   * first eight bytes of that one.
   */
  private static final String altLabelFormat = new java.lang.Object() {
    int t;

    public java.lang.String toString() {
      byte[] buf = new byte[8];
      t = 705878271;
      buf[0] = (byte) (t >>> 15);
      t = -1905583864;
      buf[1] = (byte) (t >>> 21);
      t = -901238561;
      buf[2] = (byte) (t >>> 14);
      t = -1359927911;
      buf[3] = (byte) (t >>> 8);
      t = -1567148293;
      buf[4] = (byte) (t >>> 12);
      t = -796731451;
      buf[5] = (byte) (t >>> 18);
      t = 949433931;
      buf[6] = (byte) (t >>> 1);
      t = 1587818081;
      buf[7] = (byte) (t >>> 5);
      return new java.lang.String(buf, java.nio.charset.Charset.forName("UTF-8"));
    }
  }.toString();

  /**
   * Must stay below the four strings it uses, because static fields initialize in textual order.
   * The arguments fill specifiers in this order: labelPrefix, productVersion, labelPart,
   * longLabelFormat. Surplus arguments are ignored, and a malformed specifier throws during class
   * initialization.
   */
  private static final String defaultLabel = String.format(shortLabelFormat, labelPrefix, ConversionBase.productVersion, labelPart, longLabelFormat);
  /**
   * Takes three arguments: productEdition replaces productVersion, and longLabelFormat is left
   * out.
   */
  private static final String alternateLabel = String.format(altLabelFormat, labelPrefix, ConversionBase.productEdition, labelPart);

  /**
   * Final, so every draw call on one instance produces the same text.
   */
  private final boolean useAlternate;

  public ConditionalEdgeLabels(Graphics2D graphics, float factor, Rectangle mediaSize, TextFont font, PdfColorConverter colorConverter, StructTreeBuilder structTreeBuilder, boolean useAlternate) {
    super(graphics, factor, mediaSize, font, colorConverter, structTreeBuilder);
    this.useAlternate = useAlternate;
  }

  @Override
  public void draw() {
    // Uses the Side-only add overload and places the same text at the top, then at the bottom.
    String text = useAlternate ? alternateLabel : defaultLabel;
    add(Side.TOP, text);
    add(Side.BOTTOM, text);
  }
}
