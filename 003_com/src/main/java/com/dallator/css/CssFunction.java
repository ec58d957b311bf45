/*
 * Lists the CSS function names the program recognizes, each constant holding the exact text used
 * in a style sheet. Constant names cannot hold hyphens or a leading hyphen, so the text can differ
 * from the name: it may be hyphenated, mixed-case ("scaleX", "AttrByUnit") or carry the "-ro-"
 * prefix. toString returns that text, so printing or string-comparing a constant yields the
 * style-sheet spelling rather than the Java name.
 */
package com.dallator.css;

public enum CssFunction {
    APPLICATIONVALUE("applicationValue"),
    ATTR("attr"),
    /**
     * The stored text keeps its capitals, so any comparison that does not fold case must use this
     * exact spelling.
     */
    ATTRBYUNIT("AttrByUnit"),
    ATTRVALUE("AttrValue"),
    BLUR("blur"),
    BRIGHTNESS("brightness"),
    CALC("calc"),
    CIRCLE("circle"),
    CMYK("cmyk"),
    CONTENT("content"),
    CONTRAST("contrast"),
    COUNTER("counter"),
    COUNTERS("counters"),
    DROP_SHADOW("drop-shadow"),
    ELEMENT("element"),
    ELLIPSE("ellipse"),
    FIT_CONTENT("fit-content"),
    FORMAT("format"),
    GRAY("gray"),
    GRAYSCALE("grayscale"),
    GREY("grey"),
    HSL("hsl"),
    HSLA("hsla"),
    HUE_ROTATE("hue-rotate"),
    HWB("hwb"),
    INSET("inset"),
    INVERT("invert"),
    JPEG("jpeg"),
    LAB("lab"),
    LCH("lch"),
    LEADER("leader"),
    LINEAR_GRADIENT("linear-gradient"),
    LOCAL("local"),
    LOSSLESS("lossless"),
    MATRIX("matrix"),
    MINMAX("minmax"),
    OKLAB("oklab"),
    OKLCH("oklch"),
    OPACITY("opacity"),
    POLYGON("polygon"),
    RADIAL_GRADIENT("radial-gradient"),
    RECT("rect"),
    REPEAT("repeat"),
    REPEATING_LINEAR_GRADIENT("repeating-linear-gradient"),
    REPEATING_RADIAL_GRADIENT("repeating-radial-gradient"),
    REVERSED("reversed"),
    RGB("rgb"),
    RGBA("rgba"),
    ROTATE("rotate"),
    RUNNING("running"),
    SATURATE("saturate"),
    SCALE("scale"),
    SCALEX("scaleX"),
    SCALEY("scaleY"),
    SEPIA("sepia"),
    SKEW("skew"),
    SKEWX("skewX"),
    SKEWY("skewY"),
    STRING("string"),
    SYMBOLS("symbols"),
    TARGET_COUNTER("target-counter"),
    TARGET_COUNTERS("target-counters"),
    TARGET_TEXT("target-text"),
    TRANSLATE("translate"),
    TRANSLATEX("translateX"),
    TRANSLATEY("translateY"),
    URL("url"),
    VAR("var"),
    XHTML("xhtml"),
    XHTMLURL("xhtmlurl"),
    /**
     * From here on every keyword begins with "-ro-", hyphen included, so code comparing against
     * toString must supply the leading hyphen itself.
     */
    RO_ATTR("-ro-attr"),
    RO_ATTR_ANCESTOR("-ro-attr-ancestor"),
    RO_ATTR_DATE("-ro-attr-date"),
    RO_CONTEXTCOLOR("-ro-contextColor"),
    RO_COUNTER_OFFSET("-ro-counter-offset"),
    RO_EQUAL("-ro-equal"),
    RO_GREATER("-ro-greater"),
    RO_LESS("-ro-less"),
    RO_LINEAR_GRADIENT("-ro-linear-gradient"),
    RO_RADIAL_GRADIENT("-ro-radial-gradient"),
    RO_REPEATING_LINEAR_GRADIENT("-ro-repeating-linear-gradient"),
    RO_REPEATING_RADIAL_GRADIENT("-ro-repeating-radial-gradient"),
    RO_SECTION_DESCRIPTION("-ro-section-description"),
    RO_SEPARATION("-ro-separation"),
    RO_SIDENOTE("-ro-sidenote"),
    RO_SPOT("-ro-spot"),
    RO_TARGET_COUNTER_OFFSET("-ro-target-counter-offset");

    /**
     * Set once by the constructor and never changed; it is the only state a constant carries.
     */
    private final String keyword;

    CssFunction(final String keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns the style-sheet spelling, for example "drop-shadow" for DROP_SHADOW, instead of the
     * constant name that Enum.toString would give.
     */
    @Override
     public final String toString() {
        return keyword;
    }

}
