/*
 * Holds one level of canvas drawing state: the transform, the composite rule and global alpha,
 * stroke and fill styles with their resolved paints, line, dash, shadow and text settings, and the
 * clip area. Most setters check their input and keep the old value when it is rejected. Colors and
 * fonts are parsed through the owning CanvasContext2D, which also supplies the canvas size the
 * clip starts from. The copy constructor gives a state whose transform and clip are independent,
 * so an earlier copy is not changed by later edits. The BasicStroke is built lazily by buildStroke
 * and cached until a line setting changes.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class DrawingState {

    /**
     * Map canvas composite names to AlphaComposite rule constants and back; the ten rules are
     * distinct, so the reverse map is one-to-one and every held rule has a name.
     */
    private static final Map<String, Integer> ruleByName;
    private static final Map<Integer, String> nameByRule;

    private static final AlphaComposite defaultComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER);
    private static final String defaultStrokeStyle = "black";
    private static final String defaultFillStyle = "black";
    private static final double defaultLineWidth = 1.0;
    private static final String defaultLineCap = "butt";
    private static final String defaultLineJoin = "miter";
    private static final double defaultMiterLimit = 10.0;
    /**
     * A null dash array gives BasicStroke a solid line.
     */
    private static final float[] defaultDash = null;
    private static final float defaultDashOffset = 0f;
    private static final String defaultFont = "10px sans-serif";
    private static final String defaultTextAlign = "start";
    private static final String defaultTextBaseline = "alphabetic";
    private static final Font defaultFontInstance = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    private final CanvasContext2D context;
    /**
     * Maps user coordinates to canvas pixels; scale, rotate, translate and transform change this
     * object in place.
     */
    private AffineTransform transform;
    /**
     * Carries both the composite rule and the global alpha, so setting one derives a new instance
     * that keeps the other.
     */
    private AlphaComposite composite;
    /**
     * The style fields keep the value the caller passed, which the getters return, while the paint
     * fields keep what resolveStyle made of it: a Color, a BaseGradient or a CanvasPatternImpl.
     */
    private Object strokeStyle;
    private Object strokePaint;
    private Object fillStyle;
    private Object fillPaint;
    private double lineWidth;
    private String lineCap;
    private String lineJoin;
    private double miterLimit;
    /**
     * Cached stroke built from the line fields; null means buildStroke must rebuild it, and each
     * setter of width, cap, join, miter limit, dash or offset clears it.
     */
    private BasicStroke stroke;
    private float[] dash;
    private float dashOffset;
    private double shadowOffsetX;
    private double shadowOffsetY;
    private double shadowBlur;
    private String shadowColor;
    /**
     * Stays null until setShadowColor accepts a color, since the initial string is never parsed;
     * until then isShadowEnabled is false.
     */
    private Color shadowColorValue;
    private String font;
    private String textAlign;
    private String textBaseline;
    private Font fontValue;
    /**
     * Kept in canvas pixel coordinates, not user space; getClipShape maps it back through the
     * inverse transform.
     */
    private Area clipArea;

    static {

        // The reverse table is built from this one so that the two always hold the same pairs.
        final Map<String, Integer> rules = new HashMap<String, Integer>();
        rules.put("source-atop", AlphaComposite.SRC_ATOP);
        rules.put("source-in", AlphaComposite.SRC_IN);
        rules.put("source-out", AlphaComposite.SRC_OUT);
        rules.put("source-over", AlphaComposite.SRC_OVER);
        rules.put("destination-atop", AlphaComposite.DST_ATOP);
        rules.put("destination-in", AlphaComposite.DST_IN);
        rules.put("destination-out", AlphaComposite.DST_OUT);
        rules.put("destination-over", AlphaComposite.DST_OVER);
        rules.put("copy", AlphaComposite.SRC);
        rules.put("xor", AlphaComposite.XOR);

        final Map<Integer, String> names = new HashMap<Integer, String>();
        for (Map.Entry<String, Integer> rule : rules.entrySet()) {
            names.put(rule.getValue(), rule.getKey());
        }

        ruleByName = Collections.unmodifiableMap(rules);
        nameByRule = Collections.unmodifiableMap(names);

    }

    /**
     * Starts at the canvas defaults: identity transform, opaque source-over, black styles, 1px
     * butt and miter lines, no dash, a transparent shadow and a 10px sans-serif font.
     */
    public DrawingState(CanvasContext2D context) {
        this.context = context;
        this.transform = new AffineTransform();
        this.composite = defaultComposite;
        this.strokeStyle = defaultStrokeStyle;
        this.strokePaint = Color.BLACK;
        this.fillStyle = defaultFillStyle;
        this.fillPaint = Color.BLACK;
        this.lineWidth = defaultLineWidth;
        this.lineCap = defaultLineCap;
        this.lineJoin = defaultLineJoin;
        this.dash = defaultDash;
        this.dashOffset = defaultDashOffset;
        this.miterLimit = defaultMiterLimit;
        this.stroke = null;
        this.shadowOffsetX = 0.0;
        this.shadowOffsetY = 0.0;
        this.shadowBlur = 0.0;
        this.shadowColor = "rgba(0,0,0,0)";
        this.shadowColorValue = null;
        this.font = defaultFont;
        this.textAlign = defaultTextAlign;
        this.textBaseline = defaultTextBaseline;
        this.fontValue = defaultFontInstance;
        // Must run after context is assigned, because it reads the canvas size through it.
        resetClip();
    }

    /**
     * Duplicates the transform and the clip, the two fields changed in place, so later edits to
     * one state don't reach the other; every other field is only ever replaced by its setter, so
     * sharing its value is enough.
     */
    public DrawingState(DrawingState state) {
        this.context = state.context;
        this.transform = new AffineTransform(state.transform);
        this.composite = state.composite;
        this.strokeStyle = state.strokeStyle;
        this.strokePaint = state.strokePaint;
        this.fillStyle = state.fillStyle;
        this.fillPaint = state.fillPaint;
        this.lineWidth = state.lineWidth;
        this.lineCap = state.lineCap;
        this.lineJoin = state.lineJoin;
        this.dash = state.dash;
        this.dashOffset = state.dashOffset;
        this.miterLimit = state.miterLimit;
        this.stroke = state.stroke;
        this.shadowOffsetX = state.shadowOffsetX;
        this.shadowOffsetY = state.shadowOffsetY;
        this.shadowBlur = state.shadowBlur;
        this.shadowColor = state.shadowColor;
        this.shadowColorValue = state.shadowColorValue;
        this.font = state.font;
        this.textAlign = state.textAlign;
        this.textBaseline = state.textBaseline;
        this.fontValue = state.fontValue;
        if (state.clipArea != null) {
            this.clipArea = new Area(state.clipArea);
        } else {
            resetClip();
        }
    }

    public void scale(double x, double y) {
        transform.scale(x, y);
    }

    public void rotate(double angle) {
        transform.rotate(angle);
    }

    public void translate(double x, double y) {
        transform.translate(x, y);
    }

    /**
     * concatenate applies the new matrix before the current one: after translate(10, 0),
     * transform(2, 0, 0, 2, 0, 0) maps (1, 1) to (12, 2).
     */
    public void transform(double a, double b, double c, double d, double e, double f) {
        AffineTransform other = new AffineTransform(a, b, c, d, e, f);
        transform.concatenate(other);
    }

    /**
     * Replaces the whole matrix; the parameters take canvas order a, b, c, d, e, f, which
     * AffineTransform names m00, m10, m01, m11, m02, m12.
     */
    public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        transform.setTransform(m00, m10, m01, m11, m02, m12);
    }

    public void resetTransform() {
        transform.setToIdentity();
    }

    /**
     * Returns the live transform, not a copy.
     */
    AffineTransform getTransform() {
        return transform;
    }

    /**
     * Maps a user-space point to canvas pixels; for example, (1, 1) becomes (11, 21) after
     * translate(10, 20).
     */
    Point2D.Double transformPoint(double x, double y) {
        Point2D.Double result = new Point2D.Double(x, y);
        transform.transform(result, result);
        return result;
    }

    /**
     * Only finite values from 0 to 1 are taken; 1.5 or NaN leave the alpha unchanged, and derive
     * keeps the current rule.
     */
    public void setGlobalAlpha(double alpha) {
        if (alpha >= -0.0 && alpha <= 1.0 && !Double.isNaN(alpha) && !Double.isInfinite(alpha)) {
            composite = composite.derive((float) alpha);
        }
    }

    /**
     * The alpha is stored as a float, so 0.1 reads back as about 0.10000000149.
     */
    public double getGlobalAlpha() {
        return composite.getAlpha();
    }

    /**
     * Unlike the other setters, an unknown name, null included, does not keep the old value but
     * falls back to source-over; derive keeps the current alpha.
     */
    public void setGlobalCompositeOperation(String op) {
        Integer rule = ruleByName.get(op);
        if (rule == null) {
            rule = defaultComposite.getRule();
        }
        composite = composite.derive(rule);
    }

    /**
     * The lookup always finds a name, because the rule can only come from the table or the
     * default; hasNonSourceOverGlobalComposite relies on that.
     */
    public String getGlobalCompositeOperation() {
        return nameByRule.get(composite.getRule());
    }

    public boolean hasNonSourceOverGlobalComposite() {
        return !getGlobalCompositeOperation().equals("source-over");
    }

    Composite getComposite() {
        return composite;
    }

    /**
     * The style is resolved first and both fields change only when that succeeds, so an
     * unparseable color or an unsupported object leaves the stroke style as it was.
     */
    public void setStrokeStyle(Object style) {
        Object styleInstance = resolveStyle(style);
        if (styleInstance != null) {
            strokeStyle = style;
            strokePaint = styleInstance;
        }
    }

    public Object getStrokeStyle() {
        return strokeStyle;
    }

    /**
     * Gradients and patterns are asked for their paint on each call rather than cached here.
     */
    Paint getStrokePaint() {
        if (strokePaint instanceof Color) {
            return (Color) strokePaint;
        } else if (strokePaint instanceof BaseGradient) {
            return ((BaseGradient) strokePaint).getPaint();
        } else if (strokePaint instanceof CanvasPatternImpl) {
            return ((CanvasPatternImpl) strokePaint).getPaint();
        } else {
            return null;
        }
    }

    public void setFillStyle(Object style) {
        Object styleInstance = resolveStyle(style);
        if (styleInstance != null) {
            fillStyle = style;
            fillPaint = styleInstance;
        }
    }

    public Object getFillStyle() {
        return fillStyle;
    }

    Paint getFillPaint() {
        if (fillPaint instanceof Color) {
            return (Color) fillPaint;
        } else if (fillPaint instanceof BaseGradient) {
            return ((BaseGradient) fillPaint).getPaint();
        } else if (fillPaint instanceof CanvasPatternImpl) {
            return ((CanvasPatternImpl) fillPaint).getPaint();
        } else {
            return null;
        }
    }

    /**
     * Returns null for any type other than a string, BaseGradient or CanvasPatternImpl, which the
     * style setters treat as rejection; strings go through the context's color parser.
     */
    private Object resolveStyle(Object style) {
        if (style instanceof String) {
            return context.parseColor((String) style);
        } else if (style instanceof BaseGradient) {
            return style;
        } else if (style instanceof CanvasPatternImpl) {
            return style;
        } else {
            return null;
        }
    }

    /**
     * Zero, negative, infinite and NaN widths are ignored; an accepted width clears the cached
     * stroke.
     */
    public void setLineWidth(double width) {
        if (isValidLineWidth(width)) {
            lineWidth = width;
            stroke = null;
        }
    }

    public double getLineWidth() {
        return lineWidth;
    }

    private boolean isValidLineWidth(double width) {
        return width > 0 && !Double.isInfinite(width) && !Double.isNaN(width);
    }

    public void setLineCap(String cap) {
        if (isValidLineCap(cap)) {
            lineCap = cap;
            stroke = null;
        }
    }

    public String getLineCap() {
        return lineCap;
    }

    private boolean isValidLineCap(String lineCap) {
        return lineCap != null && (lineCap.equals("butt") || lineCap.equals("round") || lineCap.equals("square"));
    }

    /**
     * The else branch covers butt, since the setter only lets through butt, round and square.
     */
    private int getCapStyle() {
        if (lineCap.equals("round")) {
            return BasicStroke.CAP_ROUND;
        } else if (lineCap.equals("square")) {
            return BasicStroke.CAP_SQUARE;
        } else {
            return BasicStroke.CAP_BUTT;
        }
    }

    public void setLineJoin(String join) {
        if (isValidLineJoin(join)) {
            lineJoin = join;
            stroke = null;
        }
    }

    public String getLineJoin() {
        return lineJoin;
    }

    private boolean isValidLineJoin(String lineJoin) {
        return lineJoin != null && (lineJoin.equals("bevel") || lineJoin.equals("round") || lineJoin.equals("miter"));
    }

    private int getJoinStyle() {
        if (lineJoin.equals("bevel")) {
            return BasicStroke.JOIN_BEVEL;
        } else if (lineJoin.equals("round")) {
            return BasicStroke.JOIN_ROUND;
        } else {
            return BasicStroke.JOIN_MITER;
        }
    }

    /**
     * The limit only needs to be positive here; buildStroke raises it to at least 1, the smallest
     * value BasicStroke accepts for miter joins.
     */
    public void setMiterLimit(double limit) {
        if (isValidMiterLimit(limit)) {
            miterLimit = limit;
            stroke = null;
        }
    }

    public double getMiterLimit() {
        return miterLimit;
    }

    private boolean isValidMiterLimit(double limit) {
        return limit > 0.0f && !Double.isInfinite(limit) && !Double.isNaN(limit);
    }

    /**
     * An empty array turns dashing off. Otherwise the whole array is rejected if any entry is
     * zero, negative, NaN or infinite, and an accepted odd-length array is doubled.
     */
    public void setLineDash(float[] segments) {
        if (segments.length < 1) {
            dash = defaultDash;
            stroke = null;
        } else {
            if (isValidDash(segments)) {
                this.dash = normalizeDash(segments);
                this.stroke = null;
            }
        }
    }

    public float[] getLineDash() {
        return dash;
    }

    /**
     * Finite offsets are stored as given, negatives included.
     */
    public void setDashPhase(float dashPhase) {
        if (isValidDashOffset(dashPhase)) {
            // BasicStroke rejects a negative phase, so buildStroke moves negative offsets up by the
            // dash pattern length. For example, -3 with pattern [5, 5] gives 7.
            dashOffset = dashPhase;
            stroke = null;
        }
    }

    public float getLineDashOffset() {
        return dashOffset;
    }

    /**
     * Repeats an odd-length pattern so that entries keep alternating dash and gap: [5, 3, 2]
     * becomes [5, 3, 2, 5, 3, 2]. An even-length pattern is kept without copying.
     */
    private float[] normalizeDash(float[] dash) {
        if (dash.length % 2 == 0) {
            return dash;
        } else {
            float[] normalized = Arrays.copyOf(dash, dash.length * 2);
            System.arraycopy(dash, 0, normalized, dash.length, dash.length);
            return normalized;
        }
    }

    private boolean isValidDash(float[] segments) {
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] <= 0.0f || !Float.isFinite(segments[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean isValidDashOffset(float dashOffset) {
        return !Float.isInfinite(dashOffset) && !Float.isNaN(dashOffset);
    }

    /**
     * The remainder also brings large negatives into range: -23 with [5, 5] gives -3 + 10 = 7.
     * With no dash the offset is returned unchanged.
     */
    private float normalizeDashOffset(float dashOffset) {
        if (dashOffset >= 0 || dash == null) {
            return dashOffset;
        } else {
            float patternLength = 0f;
            for (float segment : dash) {
                patternLength += segment;
            }
            return (dashOffset % patternLength) + patternLength;
        }
    }

    /**
     * Built on first use and reused until a line setter clears it; the offset is wrapped here, so
     * a later setLineDash changes how a stored negative offset is wrapped.
     */
    BasicStroke buildStroke() {
        if (stroke == null) {
            stroke = new BasicStroke((float) lineWidth, getCapStyle(), getJoinStyle(),
                    Math.max(1.0f, (float) miterLimit), dash, normalizeDashOffset(dashOffset));
        }
        return stroke;
    }

    /**
     * A color the context cannot parse leaves both the string and the parsed value unchanged.
     */
    public void setShadowColor(String color) {
        Color colorInstance = context.parseColor(color);
        if (colorInstance != null) {
            shadowColor = color;
            shadowColorValue = colorInstance;
        }
    }

    public String getShadowColor() {
        return shadowColor;
    }

    Color getShadowColorValue() {
        return shadowColorValue;
    }

    public void setShadowOffsetX(double offsetX) {
        if (isValidShadowOffset(offsetX)) {
            shadowOffsetX = offsetX;
        }
    }

    public double getShadowOffsetX() {
        return shadowOffsetX;
    }

    public void setShadowOffsetY(double offsetY) {
        if (isValidShadowOffset(offsetY)) {
            shadowOffsetY = offsetY;
        }
    }

    public double getShadowOffsetY() {
        return shadowOffsetY;
    }

    private boolean isValidShadowOffset(double offset) {
        return !Double.isInfinite(offset) && !Double.isNaN(offset);
    }

    public void setShadowBlur(double blur) {
        if (isValidShadowBlur(blur)) {
            shadowBlur = blur;
        }
    }

    public double getShadowBlur() {
        return shadowBlur;
    }

    /**
     * Blur must be zero or more and finite, while offsets only need to be finite.
     */
    private boolean isValidShadowBlur(double blur) {
        return blur >= 0.0 && !Double.isInfinite(blur) && !Double.isNaN(blur);
    }

    /**
     * A shadow needs a visible color and some blur or offset: an opaque color with zero blur and
     * zero offsets still gives false.
     */
    public boolean isShadowEnabled() {
        return shadowColorValue != null && shadowColorValue.getAlpha() > 0
                && (shadowBlur > 0.0 || shadowOffsetX != 0.0 || shadowOffsetY != 0.0);
    }

    /**
     * Each call intersects, so the clip only shrinks until resetClip; a null path is ignored.
     */
    public void clip(Shape path) {
        if (path != null) {
            if (clipArea == null) {
                clipArea = new Area(path);
            } else {
                clipArea.intersect(new Area(path));
            }
        }
    }

    /**
     * The full canvas rectangle in pixels, independent of the current transform.
     */
    public void resetClip() {
        clipArea = new Area(new Rectangle(0, 0, context.getCanvasInternal().getWidth(),
                context.getCanvasInternal().getHeight()));
    }

    /**
     * If the transform cannot be inverted, as after scale(0, 1), the area is returned in canvas
     * coordinates unchanged.
     */
    Shape getClipShape() {
        try {
            return clipArea.createTransformedArea(getTransform().createInverse());
        } catch (NoninvertibleTransformException e) {
            return clipArea;
        }
    }

    /**
     * The string is kept for getFont only when the context can parse it into a Font.
     */
    public void setFont(String font) {
        Font font2 = context.parseFont(font);
        if (font2 != null) {
            this.font = font;
            this.fontValue = font2;
        }
    }

    public String getFont() {
        return font;
    }

    Font getFontValue() {
        return fontValue;
    }

    public void setTextAlign(String textAlign) {
        if (isValidTextAlign(textAlign)) {
            this.textAlign = textAlign;
        }
    }

    public String getTextAlign() {
        return textAlign;
    }

    /**
     * Only these five names are accepted; any other value, null included, keeps the previous
     * alignment.
     */
    private boolean isValidTextAlign(String textAlign) {
        return (textAlign != null && (textAlign.equals("start") || textAlign.equals("end") || textAlign.equals("left")
                || textAlign.equals("right") || textAlign.equals("center")));
    }

    public void setTextBaseline(String textBaseline) {
        if (isValidTextBaseline(textBaseline)) {
            this.textBaseline = textBaseline;
        }
    }

    public String getTextBaseline() {
        return textBaseline;
    }

    /**
     * Six baseline names are accepted; anything else keeps the previous baseline.
     */
    private boolean isValidTextBaseline(String textBaseline) {
        return (textBaseline != null && (textBaseline.equals("top") || textBaseline.equals("hanging")
                || textBaseline.equals("middle") || textBaseline.equals("alphabetic")
                || textBaseline.equals("ideographic") || textBaseline.equals("bottom")));
    }


}
