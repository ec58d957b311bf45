/*
 * Renders a MathML element as a replaced box by laying it out with JEuclid. updateStyle reads the
 * box's colour and font size, builds a JEuclid layout context, installs a per-thread font factory
 * that resolves fonts through the page's font context, builds the view and caches its width,
 * height, ascent and descent. paint then draws that cached view. Layout runs again only when the
 * colour or font size changes, so the getters return the last computed metrics, or the 16 by 16
 * defaults if no layout has succeeded yet.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.sourceforge.jeuclid.context.Display;
import com.dallator.sourceforge.jeuclid.context.LayoutContextImpl;
import com.dallator.sourceforge.jeuclid.context.Parameter;
import com.dallator.sourceforge.jeuclid.font.FontFactory;
import com.dallator.sourceforge.jeuclid.layout.JEuclidView;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MathMLReplacedElement
        extends BaseReplacedElement
{
    /**
     * Shared by all instances as the graphics JEuclid builds views with; nothing that is shown on
     * screen is drawn into it.
     */
    private static final Graphics2D scratchGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /**
     * Cached layout; it stays null until updateStyle succeeds, and while it is null paint falls
     * back to the base class.
     */
    private JEuclidView view = null;
    private Color color = null;
    private ComputedValue fontSize = null;

    /**
     * Metrics of the cached view, with placeholder 16 by 16 values and zero descent until the
     * first successful layout; height is always set to ascent plus descent.
     */
    float width = 16f;
    float height = 16f;
    float descent = 0;
    float ascent = 16f;

    @Override
    public void updateStyle()
    {
        try {
            LayoutBox box = getPageContext();
            Color color = box.getBackgroundColor();
            ComputedValue fontSize = box.getCssValue(CssProperty.FONT_SIZE);

            // A new layout is built only when there is no view yet or when the colour or font size
            // differs from the cached value; equal values keep the existing view and metrics.
            if (view == null || this.color == null || !this.color.equals(color) ||
                    this.fontSize == null || !this.fontSize.equals(fontSize)) {
                this.color = color;
                this.fontSize = fontSize;

                ViewRoot layoutContext = box.getLayoutContext();
                // The new context copies the defaults, so the parameters below change only this
                // element's layout. Example for MATHSIZE: if scaleLength returns 12 and the dpi is
                // 192, the size is 12 / 96 * 192 = 24.
                LayoutContextImpl layout = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());

                // Convert the CSS font size to JEuclid's unit, based on a reference resolution of 96 dpi.
                layout.setParameter(Parameter.MATHSIZE,
                        layoutContext.scaleLength(fontSize.getFloatValue(CssUnit.PX, layoutContext.getDpi())) / 96f * layoutContext.getDpi());
                layout.setParameter(Parameter.MATHCOLOR, color);
                layout.setParameter(Parameter.DISPLAY, box.isInline() ? Display.INLINE : Display.BLOCK);

                // Each call puts the listed names ahead of the families already in the default
                // context, so they are tried first.
                addFontFamilies(layout, Parameter.FONTS_SANSSERIF,
                        "Arial", "DallaTor core sans-serif");
                addFontFamilies(layout, Parameter.FONTS_SERIF,
                        "Times New Roman", "DallaTor core serif");
                addFontFamilies(layout, Parameter.FONTS_MONOSPACED,
                        "Courier New", "DallaTor core monospace");

                // JEuclid takes the font factory per thread while it lays out the formula.
                FontFactory.setThreadFontFactory(new MathFontFactory(box));
                try {
                view = new JEuclidView(box.findElementAncestor(), layout, scratchGraphics);
                ascent = view.getAscentHeight();
                width = view.getWidth();
                height = ascent + view.getDescentHeight();
                // The descent is kept in the same units as the ascent and height.
                descent = view.getDescentHeight(); // see above
                } finally {
                    // Cleared in finally so a later layout on this thread does not pick up this
                    // box's factory, even when the view constructor throws.
                    FontFactory.clearThreadFontFactory();
                }
            }
        }
        catch (Exception | LinkageError e) {
            // Failures, including linkage errors from the math library, are logged instead of
            // thrown, and the view and metrics keep their previous values.
            Log.throwable(getOwnerPage(), e, "Unable to update MathML replaced element style");
        }
    }

    @Override
    public void paint(Graphics2D graphics)
    {
        if (view != null) {
            try {
                // The clip reaches one element width and height beyond each side, so glyphs that
                // overhang the measured bounds are still drawn.
                graphics.setClip(new FloatRect(-getWidth(), -getHeight(), getWidth() * 3, getHeight() * 3));
                // Passing the ascent as y puts the formula's baseline ascent units below the
                // element's top edge; the return skips the fallback painting.
                view.draw(graphics, 0f, ascent);
                return;
            }
            catch (Exception | LinkageError e) {
                Log.throwable(getOwnerPage(), e, "Unable to paint MathML replaced element content");
            }
        }

        // Reached when there is no view or drawing threw.
        super.paint(graphics);
    }

    @Override
    public float getWidth()
    {
        return width;
    }

    @Override
    public float getHeight()
    {
        return height;
    }

    @Override
    public float getDescent()
    {
        return descent;
    }

    /**
     * Builds a new list with the given families first, then whatever the parameter already held; a
     * null on either side adds nothing. Example: with existing [A] and arguments B, C the
     * parameter becomes [B, C, A].
     */
    private void addFontFamilies(LayoutContextImpl layout, Parameter parameter, String ... families)
    {
        List<String> families1 = (List<String>)layout.getParameter(parameter);
        List<String> families2 = new ArrayList<>((families1 == null ? 0 : families1.size()) +
                (families == null ? 0 : families.length));
        if (families != null) {
            for (String family : families) {
                families2.add(family);
            }
        }
        if (families1 != null) {
            families2.addAll(families1);
        }
        layout.setParameter(parameter, families2);
    }

    /**
     * Font factory that JEuclid uses while this box's view is built; it looks fonts up in the
     * element's layout font context, and its registration and listing methods return null.
     */
    private static final class MathFontFactory
            extends FontFactory
    {
        private final LayoutBox element;

        private MathFontFactory(LayoutBox element)
        {
            this.element = element;
        }

        @Override
        public Font getFont(String family, int style, float size)
        {
            // The bold bit of the AWT style is turned into a CSS weight for the lookup; the
            // stretch is always normal.
            float weight = CssFontUtil.getWeightForBold(isBold(style));
            Font result = toAwtFont(getFontContext().findFontForFamilies(family, size, weight, isItalic(style), FontFace2.FontStretch.NORMAL));
            // When the named family resolves to nothing, the lookup is tried once more with the
            // generic family derived from the name, if there is one.
            if (result == null) {
                // Try to normalize family.
                family = normalizeFamily(family);
                if (family != null) {
                    result = toAwtFont(getFontContext().findFontForFamilies(family, size, weight, isItalic(style), FontFace2.FontStretch.NORMAL));
                }
            }
            return result;
        }

        @Override
        public Font getFont(List<String> families, int c, int style, float size)
        {
            // A null or empty list skips normalisation and goes straight to the lookup.
            if (!CollectionUtils.isNullOrEmpty(families)) {
                // Try to normalize last family - we append the normalized family at the end to keep with the
                // preference of families that are explicitly declared.
                String lastFamily = normalizeFamily(families.get(families.size() - 1));
                if (lastFamily != null) {
                    List<String> newFamilies = new ArrayList<>(families.size() + 1);
                    newFamilies.addAll(families);
                    newFamilies.add(lastFamily);
                    families = newFamilies;
                }
            }
            // The joined list selects a styled base font; the element's text metrics are then
            // asked for a font for character c, given that font and the same family names.
            RenderableFont rendererFont = getFontContext().findFontStyled(
                    CollectionUtils.join(families, ","), size, isBold(style), isItalic(style), FontFace2.FontStretch.NORMAL);
            RenderableFont result = element.getTextMetricsOrCreate().findFontForCodePointIn(
                    (char)c, rendererFont, CollectionUtils.toTypedArray(families, String.class));
            return toAwtFont(result);
        }

        /**
         * Maps a name to the generic family its lower-cased text contains, testing mono, then
         * sans, then serif, since sans-serif also contains serif. Example: "My Sans" gives
         * sans-serif, "Courier New" gives null, and a name that is already generic, such as
         * "serif", gives null so the caller does not add it twice.
         */
        private static String normalizeFamily(String family)
        {
            if (TextUtils.isEmpty(family)) {
                return null;
            }
            family = family.toLowerCase();
            String result = null;
            if (family.contains("mono")) {
                result = "monospace";
            }
            else if (family.contains("sans")) {
                result = "sans-serif";
            }
            else if (family.contains("serif")) {
                result = "serif";
            }
            return (family.equals(result) ? null : result);
        }

        private static boolean isBold(int style)
        {
            return (style & Font.BOLD) != 0;
        }

        private static boolean isItalic(int style)
        {
            return (style & Font.ITALIC) != 0;
        }

        private FontContext getFontContext()
        {
            return element.getLayoutContext().getContextFontContext();
        }

        private static Font toAwtFont(RenderableFont font)
        {
            return ((font == null) ? null : font.getFont());
        }

        @Override
        public Font registerFont(int mathVariant, InputStream stream)
        {
            return null;
        }

        @Override
        public Font registerFont(int mathVariant, File file)
        {
            return null;
        }

        @Override
        public Set<String> listFontNames()
        {
            return null;
        }
    }
}
