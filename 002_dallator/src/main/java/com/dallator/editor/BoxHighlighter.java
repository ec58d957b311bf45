/*
 * Draws thin black outlines around a box's content, padding, border and margin rectangles, each
 * switched on by its own flag, then paints a list of interactive overlay regions on top of them.
 * The setters repaint the host component only when a flag actually changes. Overlays are painted
 * in the order they were added and hit-tested in reverse. Nothing is drawn while the box is null
 * or not attached to a view root.
 */
package com.dallator.editor;

import com.dallator.util.awt.ArrowPainter;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

public class BoxHighlighter {

  private BoxView box;
  private InputHandler inputHandler;
  private boolean showContent;
  private boolean showPadding;
  private boolean showBorder;
  private boolean showMargin;
  private boolean paintOverlays=true;
  /**
   * Holds InteractiveRegion entries, cast on read; addOverlay rejects null but accepts the same
   * region more than once.
   */
  private ArrayList overlays = new ArrayList(0);
  
  public BoxHighlighter(BoxView box, InputHandler inputHandler) {
    this.inputHandler = inputHandler;
    this.box = box;
  }
  
  /**
   * The repaint goes through getInputHandler() with no null check, so these setters need a
   * non-null input handler, unlike getComponent().
   */
  public void setShowContent(boolean showContent) {
    if(showContent != this.showContent) {
      this.showContent = showContent;
      getInputHandler().getComponent().repaint();
    }
  }

  public boolean isContentVisible() {
    return showContent;
  }

  public void setShowBorder(boolean showBorder) {
    if(showBorder != this.showBorder) {
      this.showBorder = showBorder;
      getInputHandler().getComponent().repaint();
    }
  }

  public boolean isBorderVisible() {
    return showBorder;
  }

  public void setShowPadding(boolean showPadding) {
    if(showPadding != this.showPadding) {
      this.showPadding = showPadding;
      getInputHandler().getComponent().repaint();
    }
  }

  public boolean isPaddingVisible() {
    return showPadding;
  }
  
  public void setShowMargin(boolean showMargin) {
    if(showMargin != this.showMargin) {
      this.showMargin = showMargin;
      getInputHandler().getComponent().repaint();
    }
  }

  public boolean getContentVisible() {
    return showContent;
  }
  
  public void addOverlay(InteractiveRegion overlay) {
    if(overlay!=null) {
      overlays.add(overlay);
    }
  }

  /**
   * ArrayList.remove drops only the first equal entry, so a region added twice stays listed once.
   */
  public void removeOverlay(InteractiveRegion overlay) {
    if(overlay!=null) {
      overlays.remove(overlay);
    }
  }

  public void clearOverlays() {
    overlays.clear();
  }

  public InputHandler getInputHandler() {
    return inputHandler;
  }
  
  public ComponentHost getComponent() {
    if(inputHandler!=null) {
      return inputHandler.getComponent();
    }
    return null;
  }
  
  public BoxView getBox() {
    return box;
  }

  public void onInstall() {
  }

  public void onUninstall() {
  }

  public void dispose() {
    clearOverlays();
  }

  /**
   * Outlines go from inner to outer: content, padding, border, then margin. Overlays come last so
   * they sit above the outlines, and a null rectangle just skips its outline.
   */
  public void paint(Graphics2D gfx) {
    if(box!=null && box.getViewRoot()!=null) {
      if(showContent) {
        Rectangle r = box.getContentBounds();
        if(r!=null) {
          paintContent(gfx, r);
        }
      }
      if(showPadding) {
        Rectangle r = box.getPaddingRectangle();
        if(r!=null) {
          paintPadding(gfx, r);
        }
      }
      if(showBorder) {
        Rectangle r = box.getBorderRectangle();
        if(r!=null) {
          paintBorder(gfx, r);
        }
      }
      if(showMargin) {
        Rectangle r = box.getMarginRectangle();
        if(r!=null) {
          paintMargin(gfx, r);
        }
      }
      if(paintOverlays) {
        // The size is read once, so the overlay list must not change while painting.
        for(int i=0,sz=overlays.size(); i<sz; i++) {
          InteractiveRegion region = (InteractiveRegion)overlays.get(i);
          region.paint(gfx);
        }
      }
    }
  }
  
  /**
   * All four hooks draw the same black rectangle with a line one core pixel wide, taken from the
   * view root. Subclasses can override them to style each area differently, and they need
   * getComponent() to be non-null.
   */
  protected void paintContent(Graphics2D gfx, Rectangle r) {
    ArrowPainter.getInstance().drawRectangle(gfx, r.x, r.y, r.width, r.height, getComponent().getViewRoot().getCorePixel(1.0F), Color.black);    
  }

  protected void paintPadding(Graphics2D gfx, Rectangle r) {
    ArrowPainter.getInstance().drawRectangle(gfx, r.x, r.y, r.width, r.height, getComponent().getViewRoot().getCorePixel(1.0F), Color.black);
  }

  protected void paintBorder(Graphics2D gfx, Rectangle r) {
    ArrowPainter.getInstance().drawRectangle(gfx, r.x, r.y, r.width, r.height, getComponent().getViewRoot().getCorePixel(1.0F), Color.black);    
  }

  protected void paintMargin(Graphics2D gfx, Rectangle r) {
    ArrowPainter.getInstance().drawRectangle(gfx, r.x, r.y, r.width, r.height, getComponent().getViewRoot().getCorePixel(1.0F), Color.black);
  }

  /**
   * Scans from the end, so where regions overlap the last-added overlay, which is painted topmost,
   * wins. Returns null when no region contains the point.
   */
  public InteractiveRegion findOverlayAt(int x, int y) {
    for(int i=overlays.size()-1; i>=0; i--) {
      InteractiveRegion region = (InteractiveRegion)overlays.get(i);
      if(region.contains(x,y)) {
        return region;
      }
    }
    return null;
  }
}
