/*
 * Sizes and paints a media-style element whose source may be empty. An empty string source is
 * replaced by the src of a child source element. Controls count only when the source text is
 * non-empty. Without controls the element measures 0 by 0 and paints nothing. With controls it
 * uses the style size or else 300 by 32, and the nested painter fills the content box black, then
 * draws the source text and a triangle icon in light gray.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.decoration.DecorationLayout;

import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;

/**
 * Replaced element that paints a placeholder (background, source text and a
 * triangle icon) when controls are enabled, and takes no space otherwise.
 */
public class EmptySourceReplacedElement extends SourcedReplacedElement {

    /** The width used when no other width is available. */
    public static final float placeholderWidth = 300;

    /** The height used when no other height is available. */
    public static final float placeholderHeight = 32;

    /**
     * Inner-class instance bound to this element; it reads the box size and source on each paint,
     * so it can be created once.
     */
    private PlaceholderPainter painter = new PlaceholderPainter(this);

    @Override
    protected ComputedValue getSourceValue() {
        ComputedValue result = super.getSourceValue();
        // Only a string or identifier whose text is empty triggers the fallback; a null result, or
        // any other value type, is returned as it is.
        if (result != null && result.isStringOrIdent() && TextUtils.isEmpty(result.getStringValue())) {
            return getFallbackSource();
        }
        return result;
    }

    @Override
    public String getAltText() {
        return TextUtils.isEmpty(source) ? null : source;
    }

    @Override
    protected boolean isControlsValid(ComputedValue controls) {
        // Needs a non-empty source, so whenever hasControls is true, the intrinsic step of the
        // inherited size lookup is skipped.
        return !TextUtils.isEmpty(source) && super.isControlsValid(controls);
    }

    @Override
    protected float getResourceWidth() {
        return 0;
    }

    @Override
    protected float getResourceHeight() {
        return 0;
    }

    @Override
    protected float getDefaultWidth() {
        // A negative value means no default is available, so sizing moves on to the fallback
        // values.
        return -1;
    }

    @Override
    protected float getDefaultHeight() {
        return -1;
    }

    @Override
    protected float getFallbackWidth() {
        return placeholderWidth;
    }

    @Override
    protected float getFallbackHeight() {
        return placeholderHeight;
    }

    @Override
    public float getWidth() {
        // Without controls the size is the resource size of 0, so the element takes no space in
        // the layout.
        if (!hasControls) {
            return getResourceWidth();
        }
        // The inherited lookup uses the style width when one is set; otherwise it uses the
        // fallback of 300, because the default is -1.
        return super.getWidth();
    }

    @Override
    public float getHeight() {
        if (!hasControls) {
            return getResourceHeight();
        }
        return super.getHeight();
    }

    @Override
    public void paint(Graphics2D g) {
        if (!this.hasControls) {
            // return immediately if no controls are desired.
            return;
        }

        // the replaced element has to paint the content background, but
        // the inner box can still paint the surrounding background (if any).
        painter.paintBackground(g);
        painter.paint(g);
    }

    /**
     * Inner (non-static) class, so calls such as getFontMetrics() resolve to the enclosing
     * element.
     */
    class PlaceholderPainter extends AltContentPainter {
        public PlaceholderPainter(EmptySourceReplacedElement owner) {
            super(owner);
        }

        @Override
        protected void paintIcon(Graphics2D g, float contentWidth, float contentHeight) {
            LayoutBox box = owner.getPageContext();
            ColorFactory cf = box.getLayoutContext().getColorContext().getColorFactory();
            ColorConverter converter = box.getLayoutContext().getColorContext().getColorConverter();
            // The icon sits in a square of side contentHeight at the left edge; for a height of 32
            // the triangle points are (12,8), (24,16) and (12,24), pointing right.
            float cx = contentHeight/2;
            float cy = contentHeight/2;
            float d = contentHeight;
            GeneralPath path = new GeneralPath();
            path.moveTo(cx - (d/8), cy - (d/4));
            path.lineTo(cx + (d/4), cy);
            path.lineTo(cx - (d/8), cy + (d/4));
            path.closePath();
            g.setColor(converter.cachedColor(cf.parseString("lightgray")));
            g.fill(path);
        }

        @Override
        protected void paintText(Graphics2D g, float contentWidth, float contentHeight, String text) {
            LayoutBox box = owner.getPageContext();
            // From here on, owner refers to the view root and no longer to the painter's element
            // field.
            ViewRoot owner = box.getLayoutContext();
            RenderableFont font = getFontMetrics();
            // The font size is capped at 15: a size of 12 stays 12 and gives a baseline y of 17,
            // while a size of 20 becomes 15 and gives a baseline y of 20.
            float size = Math.min(font.getSize(), 15);
            font = font.deriveSize(size);
            ColorFactory cf = box.getLayoutContext().getColorContext().getColorFactory();
            ColorConverter converter = box.getLayoutContext().getColorContext().getColorConverter();
            int indent = 5;
            AttributedString content = new AttributedString(text);
            SpotColor2 foreground = cf.parseString("lightgray");
            content.addAttribute(TextAttribute.FOREGROUND, converter
                    .cachedColor(foreground));
            content.addAttribute(TextAttribute.FONT, font);
            DecorationLayout layout = owner.getContextDecoratedTextLayout()
                    .createLayoutState();
            layout.setText(content);
            layout.setRenderContext(owner.getFontRenderContext(), owner
                    .getViewTransform());
            // The text starts right of the icon's square.
            layout.setX(contentHeight);
            layout.setY(size + indent);
            layout.paint(g);
        }

    }
}
