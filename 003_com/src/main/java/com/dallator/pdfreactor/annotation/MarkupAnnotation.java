/*
 * Reads a comment box's annotation settings from CSS on its view. The style keyword picks both an
 * order code and the property used for the style color, while position and open state come from
 * their own properties and fall back to a base style's values when absent. isInvisible and
 * isMarkup test the value from getOrder against the index constants that resolveOrder returns. The
 * color getters resolve a color on demand, switching to the highlight property when neither an
 * explicit color nor a style has been chosen.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;

/**
 * Represents PDF markup annotation.
 */
public class MarkupAnnotation extends CommentStyle{

    public static final String POSITION_PROPERTY = "-ro-comment-position";
    public static final String STATE_PROPERTY = "-ro-comment-state";
    public static final String NOTE_TYPE = "note";

    public static final String INVISIBLE_STYLE = "invisible";
    public static final String HIGHLIGHT_STYLE = "highlight";
    public static final String UNDERLINE_STYLE = "underline";
    public static final String STRIKEOUT_STYLE = "strikeout";
    public static final String SQUIGGLY_STYLE = "squiggly";

    public static final String OPEN_STATE = "open";
    
    public static final String AUTO_POSITION = "auto";
    public static final String PAGE_LEFT = "page-left";
    public static final String PAGE_RIGHT = "page-right";
    public static final String LEFT_POSITION = "left";
    public static final String RIGHT_POSITION = "right";

    public static final String HIGHLIGHT_PROPERTY2 = "-ro-comment-highlight";
    public static final String UNDERLINE_PROPERTY = "-ro-comment-underline";
    public static final String STRIKEOUT_PROPERTY = "-ro-comment-strikeout";

    public static final String UNDERLINE_PROPERTY_ALIAS = UNDERLINE_PROPERTY;
    public static final String HIGHLIGHT_PROPERTY_ALIAS = HIGHLIGHT_PROPERTY2;

    /**
     * Order codes returned by resolveOrder: only 0 to 3 count as markup in isMarkup, 100 marks an
     * unrecognised style keyword and 300 an invisible one.
     */
    public static final int HIGHLIGHT_INDEX = 0;
    public static final int UNDERLINE_INDEX = 1;
    public static final int STRIKEOUT_INDEX = 2;
    public static final int SQUIGGLY_INDEX = 3;
    public static final int DEFAULT_STYLE_INDEX = 100;
    public static final int INVISIBLE_INDEX = 300;

    private String position;
    private boolean open;
    private CssColorConverter context2;
    
    protected MarkupAnnotation(BlockBox ownerView, CssColorConverter context){
        // Delegates with a null base, so position and open state come from CSS alone.
        this(ownerView, context, null);
    }
    
    protected MarkupAnnotation(BlockBox ownerView, CssColorConverter context, CommentStyle base) {
        super(ownerView, context, base);
    }

    @Override
    protected void applyBase(CommentStyle base) {
        // The parent's base handling runs first; afterwards a base that is not a MarkupAnnotation
        // is treated as null, so it contributes no position or open state.
        super.applyBase(base);
        
        MarkupAnnotation base2 = null;
        if(base instanceof MarkupAnnotation){
            base2 = (MarkupAnnotation)base;
        }
        
        position = readPosition(base2);
        open = readOpenState(base2);
    }
    
    @Override
    protected int resolveOrder(CommentStyle base){
         // The keyword is compared case-insensitively, and each recognised visible style also
         // selects the property used for its color. Example: 'Squiggly' sets the underline
         // property and returns 3, while an unknown word such as 'dotted' falls through to the
         // highlight property with 100.
         String cssStyle = getCssProperty(getView(), "-ro-comment-style");
         if (cssStyle == null) {
             // With no style keyword the base's order is inherited, or -1 when there is no base.
             return base == null ? -1 : base.getOrder();
         }
         if (cssStyle.equalsIgnoreCase(HIGHLIGHT_STYLE)) {
             setStyle(HIGHLIGHT_PROPERTY2);
             return HIGHLIGHT_INDEX;
         }
         if (cssStyle.equalsIgnoreCase(UNDERLINE_STYLE)) {
             setStyle(UNDERLINE_PROPERTY);
             return UNDERLINE_INDEX;
         }
         if (cssStyle.equalsIgnoreCase(STRIKEOUT_STYLE)) {
             setStyle(STRIKEOUT_PROPERTY);
             return STRIKEOUT_INDEX;
         }
         if (cssStyle.equalsIgnoreCase(SQUIGGLY_STYLE)) {
             setStyle(UNDERLINE_PROPERTY);
             return SQUIGGLY_INDEX;
         }
         if (cssStyle.equalsIgnoreCase(INVISIBLE_STYLE)) {
             // Invisible sets no style property, which leaves resolveColor to choose highlight
             // later if a color is needed.
             return INVISIBLE_INDEX;
         }
         setStyle(HIGHLIGHT_PROPERTY2);
         return DEFAULT_STYLE_INDEX;
    }

    protected boolean readOpenState(MarkupAnnotation base){
        String cssState = getCssProperty(getView(), STATE_PROPERTY);
        if (cssState == null) {
            // An absent state inherits from the base and defaults to closed; any present value
            // other than 'open' (in any case) means closed, even when the base was open.
            return base != null ? base.isOpen() : false;
        } else{
            return cssState.equalsIgnoreCase(OPEN_STATE);
        }
    }
    
    protected String readPosition(MarkupAnnotation base) {
        String cssPosition = getCssProperty(getView(), POSITION_PROPERTY);
        if (cssPosition == null) {
            // The CSS value is returned unchanged, without being checked against the position
            // constants.
            return base != null ? base.getPosition() : null;
        }
        return cssPosition;
    }

    public static MarkupAnnotation create(BlockBox v, CssColorConverter ctx) {
       // A null view yields null instead of an annotation.
       if (v == null) {
           return null;
       }
       return new MarkupAnnotation(v, ctx);
    }

    public String getPosition() {
        return position;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isInvisible() {
        return getOrder() == INVISIBLE_INDEX;
    }

    public boolean isMarkup() {
        return getOrder() == HIGHLIGHT_INDEX ||
               getOrder() == UNDERLINE_INDEX ||
               getOrder() == STRIKEOUT_INDEX ||
               getOrder() == SQUIGGLY_INDEX;
    }

    public MarkupAnnotation asHighlight(){
        // Replaces whatever style property resolveOrder chose; returning this lets calls chain.
        setStyle(HIGHLIGHT_PROPERTY2);
        return this;
    }
    

    @Override
    public float[] getRgbComponents() {
        // The color is resolved on every call, but the components are computed only while the
        // inherited rgbComponents field is null, so the first result is kept.
        final Color color = resolveColor();

        if (rgbComponents == null) {
            if (color instanceof CMYKColor) {
                final CMYKColor c = (CMYKColor)color;
                // A CMYK color yields four entries in cyan, magenta, yellow, black order; any
                // other color yields its three RGB components.
                rgbComponents = new float[] { c.getCyan(), c.getMagenta(), c.getYellow(), c.getBlack() };
            } else{
                rgbComponents = color.getRGBColorComponents(null);
            }
        }
        return rgbComponents;        
    }

    @Override
    public int getTransparencyCode() {
        // Java's transparency constants are OPAQUE 1, BITMASK 2 and TRANSLUCENT 3, so this returns
        // 1, 0 or -1 respectively.
        return 2 - resolveColor().getTransparency();
    }

    private Color resolveColor(){
        // An explicit color wins; otherwise the style color is used, after the style is defaulted
        // to the highlight property if none was chosen.
        Color c = getColor();
        if(c == null){
            if(style == null){
                setStyle(HIGHLIGHT_PROPERTY2);
            }
            c = getStyleColor();
        }
        return c;
    }
}
