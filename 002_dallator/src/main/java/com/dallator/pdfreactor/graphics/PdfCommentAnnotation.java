package com.dallator.pdfreactor.graphics;

import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.xml.core.util.StyleInfo;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.view.css.BoxView;

/**
 * Styling information for comment annotations. 
 * <p>These values can be styled with the {@code -ro-comment-style}, {@code -ro-comment-state}
 * and {@code -ro-comment-position} properties.
 */
public class PdfCommentAnnotation extends CommentStyle {
  
  /** Position of the pop-up note */
  public static final String POSITION_PROPERTY = "-ro-comment-position";

  /** State of the pop-up note */
  public static final String STATE_PROPERTY = "-ro-comment-state";

  /** Sub type of the note annotation */
  public static final String NOTE_SUBTYPE = "note";

  /** Style of the annotation is invisible */
  public static final String INVISIBLE_STYLE = "invisible";

  /** Style of the annotation is highlight */
  public static final String HIGHLIGHT_STYLE = "highlight";

  /** Style of the annotation is underline */
  public static final String UNDERLINE_STYLE = "underline";

  /** Style of the annotation is strike out */
  public static final String STRIKEOUT_STYLE = "strikeout";

  /** Style of the annotation is squiggly */
  public static final String SQUIGGLY_STYLE = "squiggly";

  /** State of the annotation is open */
  public static final String OPEN_STATE = "open";

  /** Position of the note is auto */
  public static final String AUTO_POSITION = "auto";

  /** Position of the note is left of the page */
  public static final String PAGE_LEFT = "page-left";

  /** Position of the note is right of the page */ 
  public static final String PAGE_RIGHT = "page-right";

  /** Position of the note is left of the annotation area */
  public static final String LEFT = "left";

  /** Position of the note is right of the annotation area */
  public static final String RIGHT = "right";

  /** Default highlight class */
  public static final String HIGHLIGHT_CLASS2 = "ro-comment-highlight";

  /** Default underline class */
  public static final String UNDERLINE_CLASS = "ro-comment-underline";
  
  /** Default strikeout class */
  public static final String STRIKEOUT_CLASS = "ro-comment-strikeout";
  
  /** Default underline class alternative */
  public static final String UNDERLINE_CLASS_ALT = "ro-comment-underline";

  /** Default highlight class alternative */
  public static final String HIGHLIGHT_CLASS_ALT = "ro-comment-highlight";
  
  /** Highlight type is an highlight style annotation */
  public static final int HIGHLIGHT_TYPE = 0;

  /** Highlight type is an underline style annotation */
  public static final int UNDERLINE_TYPE = 1;

  /** Highlight type is a strikeout style annotation */
  public static final int STRIKEOUT_TYPE = 2;

  /** Highlight type is an squiggly style annotation */
  public static final int SQUIGGLY_TYPE = 3;

  /** Highlight type is a default annotation */
  public static final int DEFAULT_TYPE = 100;

  /** Highlight type is a invisible annotation */
  public static final int INVISIBLE_TYPE = 300;

  /** The position of the pop-up note. */
  private String position;

  /** Is the pop-up note initially open. Default is false. */
  private boolean open;

  /**
   * Styling information kept by this subclass.
   */
  private StyleInfo style;


  protected PdfCommentAnnotation(BoxView view, StyleInfo style) {
    this(view, style, null);
  }
  
  protected PdfCommentAnnotation(BoxView view, StyleInfo style, CommentStyle parentStyle) {
    super(view, style, parentStyle);
  }

  @Override
  protected void resolveFrom(CommentStyle parentStyle) {
    super.resolveFrom(parentStyle);

    PdfCommentAnnotation pdfParentStyle = null;
    if (parentStyle instanceof PdfCommentAnnotation) {
      pdfParentStyle = (PdfCommentAnnotation) parentStyle;
    }

    
    // The position and the open state inherit from the parent only when that parent is also a
    // PdfCommentAnnotation; otherwise the top-level defaults apply.
    this.position = resolvePosition(pdfParentStyle);
    this.open = resolveOpenState(pdfParentStyle);

  }
  
  @Override
  protected int computeLayer(CommentStyle parentStyle) {
    // With no style of its own, the layer comes from the parent, or is -1 at the top level.
    // Setting a layer also sets the color key, except for invisible, which leaves it unset.
    String styleValue = getPropertyText(getView(), "-ro-comment-style");
    if (styleValue == null) {
      if (parentStyle == null) {
        return -1;
      } else {
        return parentStyle.getLayer();
      }
    }else if (styleValue.equalsIgnoreCase(HIGHLIGHT_STYLE)) {
      setColorKey(HIGHLIGHT_CLASS2);
      return HIGHLIGHT_TYPE;
    } else if (styleValue.equalsIgnoreCase(UNDERLINE_STYLE)) {
      setColorKey(UNDERLINE_CLASS);
      return UNDERLINE_TYPE;
    } else if (styleValue.equalsIgnoreCase(STRIKEOUT_STYLE)) {
      setColorKey(STRIKEOUT_CLASS);
      return STRIKEOUT_TYPE;
    } else if (styleValue.equalsIgnoreCase(SQUIGGLY_STYLE)) {
      // Squiggly shares the underline color class.
      setColorKey(UNDERLINE_CLASS_ALT);
      return SQUIGGLY_TYPE;
    } else if (styleValue.equalsIgnoreCase(INVISIBLE_STYLE)) {
      return INVISIBLE_TYPE;
    } else {
      // An unknown style value is treated as a default annotation with the highlight color.
      setColorKey(HIGHLIGHT_CLASS2);
      return DEFAULT_TYPE;
    }
  }

  /**
   * Gets the open state of the note
   * 
   * @param parentStyle
   *          The style of the parent
   * @return true if the note is open, false otherwise
   */
  protected boolean resolveOpenState(PdfCommentAnnotation parentStyle) {
    String stateValue = getPropertyText(getView(), STATE_PROPERTY);
    if (stateValue == null) {
      if (parentStyle != null) {
        return parentStyle.isOpen();
      } else {
        return false;
      }
    } else {
      // Any value other than "open", in any letter case, means closed.
      return stateValue.equalsIgnoreCase(OPEN_STATE);
    }
  }

  /**
   * Gets the position of the note
   * 
   * @param parentStyle
   *          The style of the parent
   * @return the position
   */
  protected String resolvePosition(PdfCommentAnnotation parentStyle) {
    String positionValue = getPropertyText(getView(), POSITION_PROPERTY);
    if (positionValue == null) {
      if (parentStyle != null) {
        return parentStyle.getPosition();
      } else {
        return null;
      }
    } else {
      return positionValue;
    }

  }

  /**
   * Creates an {@link PdfCommentAnnotation}.
   * 
   * @param view
   *          the associated view
   * @param style
   *          the related styling information
   * @return an {@link PdfCommentAnnotation} or <code>null</code>, if there is no
   *         {@link BoxView} associated to the annotation
   */
  public static PdfCommentAnnotation create(BoxView view, StyleInfo style) {
    if (view == null) {
      return null;
    }
    return new PdfCommentAnnotation(view, style);
  }

 
  /**
   * @return the The position of the pop-up note.
   */
  public String getPosition() {
    return position;
  }

  /**
   * @return true if the annotation is initally opened
   */
  public boolean isOpen() {
    return open;
  }

 

  /**
   * Determines if the annotation is not visible.
   * 
   * @return true, if the annotation is not visible
   */
  public boolean isInvisible() {
    return getLayer() == INVISIBLE_TYPE;
  }
  
  public boolean isMarkup(){
    return getLayer() == HIGHLIGHT_TYPE || getLayer() == UNDERLINE_TYPE || getLayer() == STRIKEOUT_TYPE || getLayer() == SQUIGGLY_TYPE;
  }

  public PdfCommentAnnotation applyHighlight() {
    setColorKey(HIGHLIGHT_CLASS2);
    return this;
  }
  
  @Override
  public float[] getRgbComponents() {
    java.awt.Color color = resolveColor();
    // Computed only once. A CMYK color gives four components (cyan, magenta, yellow, black) under
    // this name, not three RGB values.
    if (rgbComponents == null) {

      if (color instanceof CMYKColor) {
        CMYKColor cmyk = (CMYKColor) color;
        rgbComponents = new float[]{cmyk.getCyan(), cmyk.getMagenta(), cmyk.getYellow(), cmyk.getBlack()};
      } else {
        rgbComponents = color.getRGBColorComponents(null);
      }
    }

    return rgbComponents;
  }

  @Override
  public int getOpacity() {
    // Maps Transparency.OPAQUE (1) to 1 and BITMASK (2) to 0; TRANSLUCENT (3) gives -1.
    return 2 - resolveColor().getTransparency();
  }

  private java.awt.Color resolveColor() {
    java.awt.Color color = getColor();
    if (color == null) {
      // Falls back to the highlight class only when no color key has been chosen, which is the
      // case for the invisible layer or a layer not computed yet.
      if(colorKey == null) {
        setColorKey(HIGHLIGHT_CLASS2);
      }
      color = getDefaultColor();
    }
    return color;
  }

}
