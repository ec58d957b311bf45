package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.formatter.Formatter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.css.CSSValue;

/**
 * ReplacedElement for media elements
 */
public abstract class MediaReplacedElement extends AbstractReplacedElement {

  /**
   * Abstract painter of media overlay
   */
  abstract class MediaPainter {
    
    /**
     * Outer element that supplies the sizes, source and controls flag to paint.
     */
    protected MediaReplacedElement mre;

    public MediaPainter(MediaReplacedElement mre) {
      super();
      this.mre = mre;
    }

    /**
     * Paint the place holder rectangle
     * 
     * @param g Graphics
     */
    public final void paintPlaceholder(Graphics2D g) {
      CSSColorConverter colorConverter = mre.getBoxView().getViewRoot().getColorConverter();
      int width = mre.getIntrinsicWidth();
      int height = mre.getIntrinsicHeight();
      g.setColor(colorConverter.getColorFromString("black"));
      g.fill(new Rectangle2D.Float(0, 0, width, height));
    }

    /**
     * Paint media overlay including controls and labels
     * 
     * @param g Graphics to draw to
     */
    public final void paintMediaOVerlay(Graphics2D g) {
      int width = mre.getIntrinsicWidth();
      int height = mre.getIntrinsicHeight();

      paintSrcString(g, width, height, mre.getSourceFile());

      if (mre.showControls) {
        paintControls(g, width, height);
      }
    }

    /**
     * Paint string with media source URL centered on top of place holder
     * 
     * @param g Graphics to draw to
     * @param width Width of place holder
     * @param height Height of place holder
     * @param currentSrc String containing the media source URL
     */
    protected abstract void paintSrcString(Graphics2D g, int width, int height, String currentSrc);

    /**
     * Paint the control panel
     * 
     * @param g Graphics to draw on
     * @param width Width of place holder
     * @param height Height of place holder
     */
    protected abstract void paintControls(Graphics2D g, int width, int height);

  }

  public static final String SOURCE_PROPERTY = "-ro-source";

  public static final String RO_CONTROLS_PROPERTY = "-ro-controls";

  protected LengthProperty widthProperty;

  protected LengthProperty heightProperty;

  protected String sourceFile = null;

  protected boolean showControls = false;

  @Override
  public void updateStyle() {
    // A missing source value leaves the last source file in place.
    CSSValueImpl sourcePropertyValue = getSourcePropertyValue();
    if (sourcePropertyValue != null) {
      this.sourceFile = sourcePropertyValue.getStringValue();
    }
    // Controls are shown whenever the -ro-controls value has any string value, whatever that value
    // is.
    this.showControls = isShowControls(getControlsPropertyValue());
  }

  protected CSSValueImpl getSourcePropertyValue() {
    // A value list is merged into one url() value; a single value is returned as it is.
    CSSValueImpl cssValue = (CSSValueImpl)getCSSValue(SOURCE_PROPERTY);
    if (cssValue.isValueList()) {
      return buildUrlValue(cssValue);
    }
    else {
      return cssValue;
    }
  }

  protected CSSValueImpl getControlsPropertyValue() {
    return (CSSValueImpl)getCSSValue(RO_CONTROLS_PROPERTY);
  }

  protected boolean isShowControls(CSSValueImpl cssValueImpl) {
    return cssValueImpl != null && cssValueImpl.getStringValue() != null;
  }

  @Override
  public int getIntrinsicWidth() {
    // Width is chosen in this order: empty-source width, CSS width, media source width, laid-out
    // box width, then the default. A negative result from a step means "unknown" and passes on to
    // the next step.
    int width;
    if (StringToolkit.isEmpty(sourceFile)) {
      width = getEmptySourceWidth();
      if (width >= 0) {
        return width;
      }
    }
    width = getDefinedWidth();
    if (width >= 0) {
      return width;
    }
    width = getSourceWidth();
    if (width >= 0) {
      return width;
    }
    else {
      // The laid-out box width is in core units and is turned into CSS pixels; a width of 0 counts
      // as unknown.
      BoxView view = ((Formatter)getReplacedElementView()).getView();
      int viewWidth = view.getBoxData().getWidth();
      if (viewWidth > 0) {
        return Math.round(view.getViewRoot().getCssPixel(viewWidth));
      }
      else {
        return getDefaultWidth();
      }
    }
  }

  @Override
  public int getIntrinsicHeight() {
    // Height uses the same fallback order as getIntrinsicWidth.
    int height;
    if (StringToolkit.isEmpty(sourceFile)) {
      height = getEmptySourceHeight();
      if (height >= 0) {
        return height;
      }
    }
    height = getDefinedHeight();
    if (height >= 0) {
      return height;
    }
    height = getSourceHeight();
    if (height >= 0) {
      return height;
    }
    else {
      BoxView view = ((Formatter)getReplacedElementView()).getView();
      int viewHeight = view.getBoxData().getHeight();
      if (viewHeight > 0) {
        return Math.round(view.getViewRoot().getCssPixel(viewHeight));
      }
      else {
        return getDefaultHeight();
      }
    }
  }

  /**
   * Get width in pixels of an empty source
   * 
   * @return Width in pixels of an empty source
   */
  protected abstract int getEmptySourceWidth();

  /**
   * Get height in pixels of an empty source
   * 
   * @return Height in pixels of an empty source
   */
  protected abstract int getEmptySourceHeight();

  /**
   * Get width in pixels of defined width in CSS
   * 
   * @return Width in pixels of defined width in CSS
   */
  protected int getDefinedWidth() {
    if (widthProperty != null) {
      return widthProperty.getPixel();
    }
    // -1 means no CSS width was set, and getIntrinsicWidth then moves to the next step.
    return -1;
  }

  /**
   * Get height in pixels of defined height in CSS
   * 
   * @return Height in pixels of defined height in CSS
   */
  protected int getDefinedHeight() {
    if (heightProperty != null) {
      return heightProperty.getPixel();
    }
    return -1;
  }

  /**
   * Get width in pixels of source
   * 
   * @return Width in pixels of source
   */
  protected abstract int getSourceWidth();

  /**
   * Get height in pixels of source
   * 
   * @return Height in pixels of source
   */
  protected abstract int getSourceHeight();

  /**
   * Get default width in pixels. Used as last resort
   * 
   * @return Default width in pixels. Used as last resort
   */
  protected int getDefaultWidth() {
    return super.getIntrinsicWidth();
  }

  /**
   * Get default height in pixels. Used as last resort
   * 
   * @return Default height in pixels. Used as last resort
   */
  protected int getDefaultHeight() {
    return super.getIntrinsicHeight();
  }

  /**
   * Build a single url() value from the loadable parts of a value list
   * 
   * @param cssValueImpl Value list that may contain loadable destinations
   * @return Artificial url() value with the loadable parts concatenated
   */
  private CSSValueImpl buildUrlValue(CSSValueImpl cssValueImpl) {
    int length = cssValueImpl.getLength();
    if (length > 0) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < length; i++) {
        CSSValue item = cssValueImpl.item(i);
        if (item instanceof CSSValueImpl) {
          CSSValueImpl value = (CSSValueImpl)item;
          if (value.isLoadableDestination()) {
            buf.append(value.getStringValue());
          }
        }
      }
      // If no item is loadable the result is "url()".
      return new CSSValueImpl("url("+buf.toString()+")");
    }
    else {
      return cssValueImpl;
    }
  }

  @Override
  public boolean supportsPreview() {
    return true;
  }

  public String getSourceFile() {
    return this.sourceFile;
  }

}
