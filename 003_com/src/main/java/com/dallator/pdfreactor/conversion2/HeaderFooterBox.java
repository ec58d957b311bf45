/*
 * Paints the same line of text at the top and at the bottom of the box, using
 * TextRenderer.drawText. The text is chosen on each paint call from strings fixed at class load.
 * Several constants are built from byte arrays decoded as UTF-8 and then combined with
 * String.format around the build text from AbstractConverter. With no application, the fixed
 * defaultHeader is used. Otherwise one of two templates is formatted again with the application's
 * product legal name, and the editor application gets its own template.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.context.Application;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.conversion.AbstractConverter;
import com.dallator.pdfreactor.conversion.StructureTagger;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorContext;

import java.awt.Graphics2D;

/**
 * Draws the same text at the top and at the bottom.
 *
 */
public class HeaderFooterBox extends TextRenderer {

  /**
   * Each of these constants is produced at class load by an anonymous object whose toString fills
   * a byte array, taking each byte from a shifted int literal, and decodes the result as UTF-8.
   * They serve only as the String.format templates and arguments below.
   */
  private static final String firstArgument = new Object() {
  int v;public String toString(){byte[] b = new byte[12];v=-1808270974;b[ 0]=(byte)(v>>>20);v=-1816482076;b[ 1]=(byte)(v>>>1);v=1486454592;b[ 2]=(byte)(v>>>14);v=-1405790820;b[ 3]=(byte)(v>>>21);v=-432588238;b[ 4]=(byte)(v>>>7);v=-822945416;b[ 5]=(byte)(v>>>6);v=-1127731080;b[ 6]=(byte)(v>>>17);v=1362658266;b[ 7]=(byte)(v>>>10);v=746294202;b[ 8]=(byte)(v>>>3);v=-484797017;b[ 9]=(byte)(v>>>2);v=211407463;b[10]=(byte)(v>>>10);v=1634216529;b[11]=(byte)(v>>>16);return new String(b, java.nio.charset.Charset.forName("UTF-8"));} }.toString();
  private static final String thirdArgument = new Object() {
  int v;public String toString(){byte[] b = new byte[18];v=-1806173822;b[ 0]=(byte)(v>>>20);v=-1816482068;b[ 1]=(byte)(v>>>1);v=1486389056;b[ 2]=(byte)(v>>>14);v=-1382722148;b[ 3]=(byte)(v>>>21);v=-432588110;b[ 4]=(byte)(v>>>7);v=-822945672;b[ 5]=(byte)(v>>>6);v=-1125633928;b[ 6]=(byte)(v>>>17);v=1362733018;b[ 7]=(byte)(v>>>10);v=746294138;b[ 8]=(byte)(v>>>3);v=-484796997;b[ 9]=(byte)(v>>>2);v=211321447;b[10]=(byte)(v>>>10);v=1633036881;b[11]=(byte)(v>>>16);v=1381642920;b[12]=(byte)(v>>>7);v=988058640;b[13]=(byte)(v>>>17);v=-1117991947;b[14]=(byte)(v>>>14);v=-1925440907;b[15]=(byte)(v>>>6);v=-1178694818;b[16]=(byte)(v>>>18);v=1304552355;b[17]=(byte)(v>>>21);return new String(b, java.nio.charset.Charset.forName("UTF-8"));} }.toString();
  private static final String fourthArgument = new Object() {
  int v;public String toString(){byte[] b = new byte[26];v=-1769473662;b[ 0]=(byte)(v>>>20);v=-1816482072;b[ 1]=(byte)(v>>>1);v=1486700352;b[ 2]=(byte)(v>>>14);v=-1374333540;b[ 3]=(byte)(v>>>21);v=-432588366;b[ 4]=(byte)(v>>>7);v=-822948168;b[ 5]=(byte)(v>>>6);v=-1134677896;b[ 6]=(byte)(v>>>17);v=1362673626;b[ 7]=(byte)(v>>>10);v=746294202;b[ 8]=(byte)(v>>>3);v=-484796961;b[ 9]=(byte)(v>>>2);v=211410535;b[10]=(byte)(v>>>10);v=1630415441;b[11]=(byte)(v>>>16);v=1381644328;b[12]=(byte)(v>>>7);v=986223632;b[13]=(byte)(v>>>17);v=-1118204939;b[14]=(byte)(v>>>14);v=-1925440331;b[15]=(byte)(v>>>6);v=-1181316258;b[16]=(byte)(v>>>18);v=1277289379;b[17]=(byte)(v>>>21);v=1672766445;b[18]=(byte)(v>>>8);v=708466495;b[19]=(byte)(v>>>15);v=73124675;b[20]=(byte)(v>>>14);v=-839443278;b[21]=(byte)(v>>>6);v=1226274432;b[22]=(byte)(v>>>15);v=-1563656275;b[23]=(byte)(v>>>13);v=-902310424;b[24]=(byte)(v>>>15);v=362207853;b[25]=(byte)(v>>>12);return new String(b, java.nio.charset.Charset.forName("UTF-8"));} }.toString();
  /**
   * footerTemplate is formatted with four arguments and editorTemplate with three. These fields
   * must stay above the formatted fields, because Java rejects a static initializer that reads a
   * later static field by its simple name.
   */
  private static final String footerTemplate = new Object() {
  int v;public String toString(){byte[] b = new byte[15];v=-1839728254;b[ 0]=(byte)(v>>>20);v=-1816482074;b[ 1]=(byte)(v>>>1);v=1485324096;b[ 2]=(byte)(v>>>14);v=-1531619940;b[ 3]=(byte)(v>>>21);v=-432588366;b[ 4]=(byte)(v>>>7);v=-822949832;b[ 5]=(byte)(v>>>6);v=-1135988616;b[ 6]=(byte)(v>>>17);v=1362743258;b[ 7]=(byte)(v>>>10);v=746293506;b[ 8]=(byte)(v>>>3);v=-484797309;b[ 9]=(byte)(v>>>2);v=211415655;b[10]=(byte)(v>>>10);v=1629497937;b[11]=(byte)(v>>>16);v=1381634088;b[12]=(byte)(v>>>7);v=977966096;b[13]=(byte)(v>>>17);v=-1117991947;b[14]=(byte)(v>>>14);return new String(b, java.nio.charset.Charset.forName("UTF-8"));} }.toString();
  private static final String editorTemplate = new Object() {
  int v;public String toString(){byte[] b = new byte[ 8];v=-1839728254;b[ 0]=(byte)(v>>>20);v=-1816482074;b[ 1]=(byte)(v>>>1);v=1485324096;b[ 2]=(byte)(v>>>14);v=-1531619940;b[ 3]=(byte)(v>>>21);v=-432588366;b[ 4]=(byte)(v>>>7);v=-822949832;b[ 5]=(byte)(v>>>6);v=-1135988616;b[ 6]=(byte)(v>>>17);v=1362743258;b[ 7]=(byte)(v>>>10);return new String(b, java.nio.charset.Charset.forName("UTF-8"));} }.toString();
  
  /**
   * Formatted once at class load with four arguments, including HEAD_TEXT_WITH_BUILD. It is only used when
   * no application is given, and is never formatted a second time.
   */
  private static final String defaultHeader = String.format(footerTemplate, firstArgument, AbstractConverter.HEAD_TEXT_WITH_BUILD, thirdArgument, fourthArgument);
  /**
   * Uses HEAD_TEXT_FORMAT_WITH_BUILD and has no fourthArgument. Like footerTemplateLegal, it is
   * left for paint to format a second time with the product legal name.
   */
  private static final String editorFooter = String.format(editorTemplate, firstArgument, AbstractConverter.HEAD_TEXT_FORMAT_WITH_BUILD, thirdArgument);
  /**
   * Like defaultHeader but with HEAD_TEXT_FORMAT_WITH_BUILD. paint formats it a second time with the product
   * legal name.
   */
  private static final String footerTemplateLegal = String.format(footerTemplate, firstArgument, AbstractConverter.HEAD_TEXT_FORMAT_WITH_BUILD, thirdArgument, fourthArgument);
  /**
   * A null value makes paint choose defaultHeader and skip the second formatting.
   */
  private final Application application;

  /**
   * Creates a new HeaderFooterBox with the given arguments.
   *
   * @param g2d           The graphics context
   * @param bounds        The bounding box
   * @param colorContext  The color context
   */
  public HeaderFooterBox(Graphics2D g2d, float scale, Rectangle bounds, RenderableFont renderableFont, ColorContext colorContext, StructureTagger structureTagger, Application application) {
    // Scale, bounds, font, color context and tagger all go to TextRenderer; only application is
    // kept in this class.
    super(g2d, scale, bounds, renderableFont, colorContext, structureTagger);
    this.application = application;
  }

  @Override
  public void paint() {
    // For example, a non-editor application has footerTemplateLegal formatted with
    // getProductLegalName() as its only argument, while the editor application constant selects
    // editorFooter instead.
    String text = (application != null) 
      ? String.format((application == Application.NIMBUDOCS_EDITOR) ? editorFooter : footerTemplateLegal, application.getProductLegalName()) 
      : defaultHeader;
    // The same string is drawn twice, first at the top placement and then at the bottom.
    drawText(Placement.TOP, text);
    drawText(Placement.BOTTOM, text);
  }

}
