/*
 * Declares callbacks that paint layout boxes, named content sequences and whole pages onto a
 * Graphics2D, plus a test of whether a box should be painted.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Graphics2D;

public interface PaintHandler {

  boolean tryPaintElement(String elementId, LayoutBox box, boolean fixedRoot, boolean nested, Graphics2D g);
  
  void paintElement(LayoutBox box, Graphics2D g);
  
  void paintContent(String sequenceName, LayoutBox nextStart, Graphics2D g);
  
  void paintPage(Graphics2D g);

  boolean shouldPaint(LayoutBox box, Graphics2D g);
}
