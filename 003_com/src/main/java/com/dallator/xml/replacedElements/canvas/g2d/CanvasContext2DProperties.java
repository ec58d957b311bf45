package com.dallator.xml.replacedElements.canvas.g2d;

/**
 * Properties to be used for instances of ContextCanvas2D.
 */
public interface CanvasContext2DProperties {

  /** Property to specify a ColorParser instance. */
  String COLOR_PARSER = "colorParser";

  /** Property to specify a FontParser instance. */
  String FONT_PARSER = "fontParser";

  /** Property to specify a ImageProvider instance. */
  String IMAGE_PROVIDER = "imageProvider";

}
