package com.dallator.xml.core.view.svg.bridge;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.RelativeValueResolver;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import org.w3c.dom.Element;

/**
 * Viewport size. Varies, depending on SVG image size.
 */
public class ViewportSize
{

  private final Element element;
  private final LayoutBox context;

  /**
   * A value of -1 means unresolved. Sizes are recomputed while either one is negative.
   */
  private float width   = -1;
  private float height  = -1;
  private boolean ratioFixed = false;
  private float aspectRatio = 0;
  private boolean widthSpecified  = true;
  private boolean heightSpecified = true;
  private boolean isRootElement = false;

  // at the time the {@link ViewportSize} is applied to the SVG the size
  // will be fixed
  public ViewportSize( Element element, LayoutBox context )
  {
    this.element = element;
    this.context = context;
  }

  private void resolveSize()
  {
    // The result is cached once both are non-negative, until reset clears them.
    if( (width >= 0) && (height >= 0) )
    {
      return;
    }

    ComputedValue wValue = null;
    ComputedValue hValue = null;

    ValueFactoryImpl settings = null;
    // With a styled element, computed CSS is used. Otherwise only the element's inline style
    // attribute is parsed, with the plain value factory.
    if( context != null )
    {
      wValue = context.getCssValue( CssProperty.WIDTH );
      hValue = context.getCssValue( CssProperty.HEIGHT );
      settings = context.getLayoutContext().getSettings();
    }
    else
    {
      settings = ValueFactoryImpl.plainFactory;
      String style = element.getAttribute( "style" );
      if( !TextUtils.isEmpty( (CharSequence)style ) )
      {
        // extract style for width and height properties if present
        CSSStyleDeclarationImpl styles = new CSSStyleDeclarationImpl();
        styles.setCssText( style );
        wValue = settings.createValue( styles.getPropertyCSSValueSimple( CssProperty.WIDTH ) );
        hValue = settings.createValue( styles.getPropertyCSSValueSimple( CssProperty.HEIGHT ) );
      }
    }

    // The attribute is consulted only when CSS gave no length or percentage.
    if( (wValue == null) || !wValue.isLengthOrPercentage() )
    {
      // no value in CSS; we prefer the attribute value if it is present
      String w = element.getAttribute( "width" );
      if( !TextUtils.isEmpty( (CharSequence)w ) )
      {
        wValue = settings.parseValue( w, CssProperty.WIDTH );
      }
    }

    if( (hValue == null) || !hValue.isLengthOrPercentage() )
    {
      // no value in CSS; we prefer the attribute value if it is present
      String h = element.getAttribute( "height" );
      if( !TextUtils.isEmpty( (CharSequence)h ) )
      {
        hValue = settings.parseValue( h, CssProperty.HEIGHT );
      }
    }

    // did we get sizes from either CSS or HTML?
    if( wValue != null )
    {
      // A percentage is resolved only against a definite context size. Otherwise the width stays
      // -1 and falls through to the viewBox or the default.
      if( wValue.isPercentage() )
      {
        if( (context != null) && context.isSizeDefinite( isRootElement, false ) )
        {
          width = (wValue.getRawFloatValue() * context.getBounds2().width) / 100.0f;
        }
      }
      else if( wValue.isNumber() )
      {
        // A unitless number is taken as the pixel value.
        width = wValue.getRawFloatValue();
      }
      else 
      {
        // Relative lengths such as em are resolved against this box and the root box. Without a
        // context they stay relative, are not absolute, and leave the width unresolved.
        if( (context != null) && wValue.isRelativeLength() )
        {
          wValue = wValue.resolveRelative( new RelativeValueResolver( context.getBoxInfo(), context.getLayoutContext().getModel().getStyleRelations().getRelativeContext() ) );
        }
        if( wValue.isAbsoluteLength() )
        {
          width = wValue.getFloatValue( CssUnit.PX );
        }
      }
    }
    if( hValue != null )
    {
      if( hValue.isPercentage() )
      {
        if( (context != null) && context.isSizeDefinite( isRootElement, true ) )
        {
          height = (hValue.getRawFloatValue() * context.getBounds2().height) / 100.0f;
        }
      }
      else if( hValue.isNumber() )
      {
        height = hValue.getRawFloatValue();
      }
      else
      {
        if( (context != null) && hValue.isRelativeLength() )
        {
          hValue = hValue.resolveRelative( new RelativeValueResolver( context.getBoxInfo(), context.getLayoutContext().getModel().getStyleRelations().getRelativeContext() ) );
        }
        if( hValue.isAbsoluteLength() )
        {
          height = hValue.getFloatValue( CssUnit.PX );
        }
      }
    }

    // do we now have sizes?
    if( (width >= 0) && (height >= 0) )
    {
      // Both sizes are known, so the ratio is fixed from them.
      ratioFixed = true;
      aspectRatio = ReplacedElementFactory.safeDivide( width, height );
    }
    else
    {
      // no sizes so far
      String viewBox = element.getAttribute( "viewBox" );
      if( !TextUtils.isEmpty( (CharSequence)viewBox ) )
      {
        try
        {
          // Splits on commas or whitespace and takes the last two entries as the width and height.
          // For example, "0 0 100 50" gives 100 and 50. Fewer entries or unparsable numbers end in
          // the catch below.
          String[] parts = viewBox.trim().split( "(\\s*,\\s*|\\s+)" );
          float w_ = Float.parseFloat( parts[parts.length - 2] );
          float h_ = Float.parseFloat( parts[parts.length - 1] );
          // A viewBox with a zero or negative size is ignored.
          if( (w_ > 0.f) && (h_ > 0) )
          {
            // bracket sized - if only one is specified, derive other; otherwise
            // use plain inner sizes
            if( width >= 0 )
            {
              // For example, a width of 200 with a 100x50 viewBox gives a height of 100.
              height = (width * h_) / w_;
            }
            else if( height >= 0 )
            {
              width = (height * w_) / h_;
            }
            else
            {
              // Both sizes come from the viewBox and count as unspecified.
              width = w_;
              height = h_;
              widthSpecified = false;
              heightSpecified = false;
            }
            ratioFixed = true;
            aspectRatio = ReplacedElementFactory.safeDivide( w_, h_ );
            // Skips the 300x150 defaults below.
            return;
          }
        }
        catch( Exception e )
        {
          // fall through to plain default values
        }
      }

      // Missing sizes default to 300x150, for example a ratio of 2. The ratio is not fixed.
      if( width < 0 )
      {
        widthSpecified = false;
        width = 300;
      }
      if( height < 0 )
      {
        heightSpecified = false;
        height = 150;
      }
      ratioFixed = false;
      aspectRatio = ReplacedElementFactory.safeDivide( width, height );
    }
  }

  /**
   * Reset sizes; they will be (re)set with the next document query (see
   * {@link #resolveSize()}).
   */
  public void reset( boolean isRootElement )
  {
    width  = -1;
    height = -1;
    ratioFixed  = false;
    aspectRatio = 0;
    widthSpecified  = true;
    heightSpecified = true;
    // Affects the percentage definiteness check in the next resolve.
    this.isRootElement = isRootElement;
  }

  /**
   * Returns width of document.
   * 
   * @return Returns the width.
   */
  public float getWidth()
  {
    resolveSize();
    return width;
  }

  /**
   * Returns height of document.
   * 
   * @return Returns the height.
   */
  public float getHeight()
  {
    resolveSize();
    return height;
  }

  /**
   * Check if ratio of height and width is a fixed value.
   * 
   * @return Returns if the aspect ratio is fixed.
   * @see #getAspectRatio()
   */
  public boolean isRatioFixed()
  {
    resolveSize();
    return ratioFixed;
  }

  /**
   * Returns width/height ratio of document.
   * 
   * @return Returns the aspectRatio.
   */
  public float getAspectRatio()
  {
    resolveSize();
    return aspectRatio;
  }

  /**
   * Check if width of document is specified or a derived default.
   * 
   * @return Returns {@code true} if the width was specified, {@code false} if
   *         it was defaulted.
   */
  public boolean isWidthSpecified()
  {
    resolveSize();
    return widthSpecified;
  }

  /**
   * Check if height of document is specified or a derived default.
   * 
   * @return Returns {@code true} if the height was specified, {@code false} if
   *         it was defaulted.
   */
  public boolean isHeightSpecified()
  {
    resolveSize();
    return heightSpecified;
  }

  /**
   * Apply determined size settings to the SVG document.
   * 
   * @param svgElement
   *          SVG viewport instance to apply size to.
   */
  public void applySizeTo( Element svgElement )
  {
    resolveSize();

    // fix viewport to absolute size
    setAttributeIfChanged( svgElement, "width", width + "px" );
    setAttributeIfChanged( svgElement, "height", height + "px" );

    String styles = svgElement.getAttribute( "style" ).trim();
    final String cssWidth = "width: " + width + "px";
    final String cssHeight = "height: " + height + "px";
    // This is a plain substring test. A style with a different width still gets the new
    // declaration appended after it, and the later declaration takes precedence in CSS.
    final boolean hasWidth = styles.contains( cssWidth );
    final boolean hasHeight = styles.contains( cssHeight );
    if( !hasWidth || !hasHeight )
    {
      // For example, "fill: red" becomes "fill: red; width: 300.0px; height: 150.0px".
      StringBuilder constraintStyle = new StringBuilder( styles.length() + 32 );
      if( !styles.isEmpty() )
      {
        constraintStyle.append( styles );
        if( !styles.endsWith( ";" ) )
        {
          constraintStyle.append( ";" );
        }
        constraintStyle.append( " " );
      }
      if( !hasWidth )
      {
        constraintStyle.append( cssWidth ).append( "; " );
      }
      if( !hasHeight )
      {
        constraintStyle.append( cssHeight );
      }
      setAttributeIfChanged( svgElement, "style", constraintStyle.toString() );
    }

    // fix view box if not set
    String viewBox = svgElement.getAttribute( "viewBox" );
    // A viewBox such as "0 0 300.0 150.0" is added only when none exists. An existing one is kept
    // as is.
    if( TextUtils.isEmpty( (CharSequence)viewBox ) )
    {
      setAttributeIfChanged( svgElement, "viewBox", "0 0 " + width + " " + height );
    }
  }

  /**
   * Set an SVG viewport attribute, but only if its value changed.
   */
  private void setAttributeIfChanged( Element svgElement, String name, String value )
  {
    // In DOM, getAttribute returns an empty string for an absent attribute, so the comparison
    // never sees null. Unchanged values cause no DOM mutation.
    if( !svgElement.getAttribute( name ).equals( value ) )
    {
      svgElement.setAttribute( name, value );
    }
  }
  
}
