package com.dallator.pdfreactor.conversion.output;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.conversion.AbstractConverter;
import com.dallator.pdfreactor.conversion.StructureTagger;
import com.dallator.pdfreactor.conversion2.TextRenderer;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorContext;

import java.awt.Graphics2D;

/**
 * The evaluation mark in text: the product's head text with its build, along the left edge and
 * along the bottom edge of the page's trim box, white on a dark label so that it shows on any
 * page colour.
 */
public class TextPageMark extends TextRenderer {

  public TextPageMark(Graphics2D g2d, float scale, Rectangle bounds, RenderableFont renderableFont, ColorContext colorContext, StructureTagger structureTagger) {
    super(g2d, scale, bounds, renderableFont, colorContext, structureTagger);
  }

  @Override
  public void paint() {
    drawBlock(new TextOptions().setPlacement(Placement.LEFT).setColor("white").setBackground("black"), AbstractConverter.HEAD_TEXT_WITH_BUILD);
    drawBlock(new TextOptions().setPlacement(Placement.BOTTOM).setColor("white").setBackground("black"), AbstractConverter.HEAD_TEXT_WITH_BUILD);
  }

}
