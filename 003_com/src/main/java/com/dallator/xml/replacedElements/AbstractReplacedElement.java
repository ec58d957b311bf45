/*
 * Gives replaced elements their default behaviour: a 16 by 16 intrinsic size, an origin of 0, no
 * preview, no default background, and a placeholder border as content. It stores the view box and
 * context that layout hands in. From the view box it derives the block box, view root, font, text
 * color and origin box. paintContent, getComputedStyle2, getCssValue, getColor and getOriginBox
 * use the view without a null check, so setReplacedElementView must have been called first.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementBoxAdapter;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementAdapter;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * <code>ReplacedElement</code>, the common base class for my
 * <code>ReplacedElement</code> implementations
 * 
 */

public class AbstractReplacedElement implements ReplacedElement {

  /**
   * Set through setReplacedElementView. It stays null until then, and every box lookup goes
   * through it.
   */
  private ReplacedElementBox replacedElementView;

  /**
   * The layout-side context. getPageContext uses it only when it is a ReplacedElementAdapter.
   */
  private ReplacedElementContext context;

  @Override
  public void init() {
  }

  @Override
  public void release() {
  }
  
  @Override
  public void setReplacedElementView(ReplacedElementBox replacedElementView) {
    this.replacedElementView = replacedElementView;
    
  }
  public ReplacedElementBox getReplacedElementView() {
    return replacedElementView;
  }

  @Override
  public void updateStyle() {
  }

  @Override
  public void computeAbsolute() {
  }

  @Override
  public void layout(float xOrigin, float yOrigin) {
  }

  @Override
  public boolean hasIntrinsicWidth() {
    return true;
  }

  @Override
  public boolean hasIntrinsicHeight() {
    return true;
  }

  @Override
  public float getIntrinsicHeight() {
    return 16;
  }

  @Override
  public float getIntrinsicWidth() {
    return 16;
  }

  @Override
  public int getOrigin() {
    return 0;
  }

  @Override
  public Color getDefaultBackgroundColor() {
    return null;
  }

  @Override
  public float getDescent() {
    return 0;
  }

  @Override
  public void paintContent(Graphics2D g) {
    // The placeholder border is sized from the view's current box size, in whole pixels, and drawn
    // with the block box's settings.
    Dimension boxSize = replacedElementView.getBoxSize();
    ReplacedElementManager.paintPlaceholderBorder(g, boxSize.width, boxSize.height, getBoxView());
  }

  @Override
  public boolean supportsPreview() {
    return false;
  }

  @Override
  public void paintPreview(Graphics2D g, float imageWidth, float imageHeight, float scaleFactorWidth, float scaleFactorHeight, float position) {
  }

  protected ComputedCSSStyleDeclaration getComputedStyle2() {
    return replacedElementView.getComputedStyle();
  }

  protected CSSValueImpl getCssValue(CssProperty cssProperty) {
    // Returns null when the computed style has no declaration for the property.
    PropertyInterface prop = getComputedStyle2().getPropertyDeclarationSimple(cssProperty);
    return prop != null ? prop.getValue() : null;
  }
  
  public BlockBox getBoxView() {
    if (replacedElementView != null) {
      // The stored view is cast to ReplacedElementBoxAdapter, so any other ReplacedElementBox
      // implementation makes this throw ClassCastException.
      return ((ReplacedElementBoxAdapter) replacedElementView).getBox();
    }
    return null;
  }
  
  protected ViewRoot getViewRoot() {
    // This helper and getFont3 return null while no view is set, instead of failing.
    BlockBox boxView = getBoxView();
    if (boxView != null) {
      return boxView.getViewRoot();
    }
    return null;
  }

  protected TextFont getFont3() {
    BlockBox boxView = getBoxView();
    if (boxView != null) {
      return boxView.getFont();
    }
    return null;
  }
  
  public Color getColor() {
    BlockBox boxView = getBoxView();
    // An override color on the view root takes precedence over the box's own text color. Unlike
    // the helpers above, this needs a view and a view root.
    Color overrideColor = boxView.getViewRoot().getOverrideColor();
    return overrideColor != null ? overrideColor : boxView.getTextData().getColor();
  }

  // origin 1 = padding box, 2 = border box, anything else = content box
  protected BoxRect getOriginBox() {
    switch (getOrigin()) {
    case 1:
      return getBoxView().getPaddingBox();
    case 2:
      return getBoxView().getBorderBox();
    default:
      return getBoxView().getContentBox();
    }
  }
  
  public String getLinkTarget() {
    return null;
  }
  
  public String getAltText() {
    return null;
  }

  // The members of ReplacedElement under the names that the view.layout design calls; they answer
  // through the members above, which the subclasses override.

  @Override
  public void layout() {
    // The default init does nothing, so layout has no effect unless a subclass overrides init.
    init();
  }

  @Override
  public void reset() {
  }

  @Override
  public void setContext(ReplacedElementContext context) {
    this.context = context;
  }

  public ReplacedElementContext getContext() {
    return context;
  }

  public LayoutBox getPageContext() {
    // Only an adapter context exposes a layout box. Any other context, or none, gives null.
    return context instanceof ReplacedElementAdapter ? ((ReplacedElementAdapter) context).getBox() : null;
  }

  @Override
  public void resize(float width, float height) {
    layout(width, height);
  }

  @Override
  public int getBaseline() {
    // With the default origin of 0, the baseline is 0.
    return getOrigin();
  }

  @Override
  public Color getBackgroundColor() {
    return getDefaultBackgroundColor();
  }

  @Override
  public boolean isReplaced() {
    return hasIntrinsicWidth();
  }

  @Override
  public boolean isInline() {
    return hasIntrinsicHeight();
  }

  @Override
  public boolean isVisible() {
    // With the default intrinsic sizes this is true, because both dimensions are reported as
    // present.
    return hasIntrinsicWidth() && hasIntrinsicHeight();
  }

  @Override
  public float getAscent() {
    // The ascent is the intrinsic width divided by the intrinsic height through safeDivide. With
    // the default 16 by 16 size the quotient is 1.
    return ReplacedElementFactory.safeDivide(getIntrinsicWidth(), getIntrinsicHeight());
  }

  @Override
  public float getWidth() {
    return getIntrinsicWidth();
  }

  @Override
  public float getHeight() {
    return getIntrinsicHeight();
  }

  @Override
  public void paint(Graphics2D g) {
    paintContent(g);
  }

  @Override
  public boolean hasContent() {
    // Content is reported only for elements that support a preview, which the default does not.
    return supportsPreview();
  }

  @Override
  public void paint(Graphics2D g, float x, float y, float width, float height, float opacity) {
    // The positioned paint goes to paintScaled, which draws nothing here. Without a subclass
    // override, this call paints nothing, unlike paint(Graphics2D), which draws the placeholder
    // border.
    paintScaled(g, x, y, width, height, opacity);
  }

  public void paintScaled(Graphics2D g, float x, float y, float width, float height, float opacity) {
  }
}
