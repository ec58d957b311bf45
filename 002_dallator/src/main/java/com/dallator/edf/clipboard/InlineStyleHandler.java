package com.dallator.edf.clipboard;

import com.dallator.edf.format.ConditionalMapper;
import com.dallator.edf.format.ElementRegistry;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.NodeAccessor;
import com.dallator.edf.format.NodeNameMatcher;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.StringUtils;

/**
 * This {@link Action2} converts character level formatting to semantic elements
 * and/or style attributes. The numerous variants to express formatting can be
 * reduced to two options for most cases: Converting either to semantic elements
 * or converting to inline style attributes.
 */
public class InlineStyleHandler extends FormatHandler {

  private final static String PROP_COLOR = "color";
  private final static String PROP_FONT_FAMILY = "font-family";
  private final static String PROP_FONT_SIZE = "font-size";
  private final static String PROP_FONT_STYLE = "font-style";
  private final static String PROP_FONT_WEIGHT = "font-weight";
  private final static String PROP_TEXT_DECORATION = "text-decoration";

  private final static String WEIGHT_700 = "700";
  private final static String WEIGHT_800 = "800";
  private final static String WEIGHT_900 = "900";
  private final static String VALUE_BOLD = "bold";
  private final static String VALUE_BOLDER = "bolder";
  private final static String VALUE_ITALIC = "italic";
  private final static String VALUE_UNDERLINE = "underline";
  private final static String VALUE_LINE_THROUGH = "line-through";

  private final static String TAG_B = "b";
  private final static String TAG_I = "i";
  private final static String TAG_U = "u";
  private final static String TAG_STRIKE = "strike";

  private final static String TAG_STRONG = "strong";
  private final static String TAG_EM = "em";

  /**
   * The shapes character formatting can take after conversion.
   */
  public enum ElementStyle {
    /**
     * Uses styled elements such as <code>b</code> or <code>i</code>.
     */
    STYLED_ELEMENT,
    /**
     * Uses semantic elements such as <code>strong</code> or <code>em</code>.
     */
    SEMANTIC_ELEMENT,
    /**
     * Expresses the formatting as an inline style property.
     */
    NEUTRAL_ELEMENT_WITH_INLINE_STYLE
  }

  private NodeAccessor styledFormatter;
  private NodeAccessor semanticFormatter;

  private ElementStyle boldMode;
  private ElementStyle italicMode;
  private ElementStyle decorationMode;

  public InlineStyleHandler() {
    // By default bold and italic become semantic elements, and decorations become styled elements.
    this(ElementStyle.SEMANTIC_ELEMENT, ElementStyle.SEMANTIC_ELEMENT, ElementStyle.STYLED_ELEMENT);
  }

  /**
   * Constructs a new inline style filter. The properties
   * <code>font-weight</code>, <code>font-style</code> and
   * <code>text-decoration</code> are handled as requested, font size, font
   * family and text color are always kept as inline style.
   * @param boldMode Defines how to resolve bold <code>font-weight</code>
   *      values.
   * @param italicMode Defines how to handle the css property
   *      <code>font-style</code> with value <code>italic</code>.
   * @param decorationMode Defines how to resolve <code>underline</code> as well
   *      as <code>line-through</code>.
   * @throws IllegalArgumentException If {@link ElementStyle#SEMANTIC_ELEMENT}
   *      is used for <code>decorationMode</code>
   */
  public InlineStyleHandler(ElementStyle boldMode, ElementStyle italicMode,
                            ElementStyle decorationMode) throws IllegalArgumentException {
    styledFormatter = new NodeAccessor.CssNodeAccessor();
    semanticFormatter = new NodeAccessor.DomNodeAccessor();
    this.boldMode = boldMode;
    this.italicMode = italicMode;
    // There is no semantic element for text-decoration, so that mode is rejected.
    if (decorationMode == ElementStyle.SEMANTIC_ELEMENT) {
      throw new IllegalArgumentException("The CSS property text-decoration cannot be represented as semantic element.");
    }
    this.decorationMode = decorationMode;
  }

  /**
   * Applies the format filter for a paste operation.
   * @param request The command holding the target editor.
   * @param context The paste context holding the document.
   * @return This method will always return <code>false</code>.
   */
  @Override
  public boolean apply(ImportRequest request, PasteContext context) {
    // The rules are rebuilt on every paste, so the modes set at construction always apply.
    setFormat(buildStyleRules());
    return super.apply(request, context);
  }

  private ElementRegistry buildStyleRules() {
    // Construct the registry to be used.
    ElementRegistry registry = new ElementRegistry();
    // The value 2 is passed to the registry as its default; its meaning is defined in
    // ElementRegistry.
    registry.setDefault(2);
    // Bold matches the keywords bold and bolder and the numeric weights 700 to 900.
    addRule(registry, boldMode, TAG_B, TAG_STRONG, PROP_FONT_WEIGHT, VALUE_BOLD, VALUE_BOLDER, WEIGHT_700, WEIGHT_800, WEIGHT_900);
    addRule(registry, italicMode, TAG_I, TAG_EM, PROP_FONT_STYLE, VALUE_ITALIC);
    // Underline and line-through share one property, so they get separate rules with their own
    // tags.
    addRule(registry, decorationMode, TAG_U, null, PROP_TEXT_DECORATION, VALUE_UNDERLINE);
    addRule(registry, decorationMode, TAG_STRIKE, null, PROP_TEXT_DECORATION, VALUE_LINE_THROUGH);
    // A null value list keeps font family, size and colour as inline style whatever their value.
    addRule(registry, ElementStyle.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, PROP_FONT_FAMILY, (String[]) null);
    addRule(registry, ElementStyle.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, PROP_FONT_SIZE, (String[]) null);
    addRule(registry, ElementStyle.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, PROP_COLOR, (String[]) null);

    return registry;
  }

  private void addRule(ElementRegistry registry, ElementStyle style, String tag, String tag2, String property, String... values) {
    PropertyFormat source = createElementRule(property, values);
    ConditionalMapper inline = null;
    boolean ruleForInlineStyle = false;
    switch (style) {
      case NEUTRAL_ELEMENT_WITH_INLINE_STYLE:
        inline = createInlineRule(property, values);
        break;
      case STYLED_ELEMENT:
        inline = createStyleRule(tag);
        ruleForInlineStyle = true;
        break;
      default:
        // The default case is SEMANTIC_ELEMENT, which maps to the second tag. For decorations that
        // tag is null, which the constructor prevents.
        inline = createStyleRule(tag2);
        ruleForInlineStyle = true;
        break;
    }
    registry.add(new FormatRule(source, inline));
    // For element output, a second rule with no mapping is registered for the same property, read
    // through the DOM accessor.
    if (ruleForInlineStyle) {
      // Also register the property without a mapping.
      source = new PropertyFormat(null, property, values, isDecoration(property), semanticFormatter);
      registry.add(new FormatRule(source, null));
    }
  }

  private PropertyFormat createElementRule(String property, String... values) {
    return new PropertyFormat(null, property, values, isDecoration(property), styledFormatter);
  }

  private ConditionalMapper createInlineRule(String property, String... values) {
    PropertyFormat source = new PropertyFormat(null, property, values, isDecoration(property), semanticFormatter);
    // For weight, style and decoration, only the first matched value is carried into the inline
    // mapping.
    if (isStyleProperty(property)) {
      return new ConditionalMapper(source.firstValueFormat());
    }
    return new ConditionalMapper(source);
  }

  private ConditionalMapper createStyleRule(String tag) {
    return new ConditionalMapper(new NodeNameMatcher(tag).selectFirst());
  }

  private boolean isDecoration(String property) {
    return StringUtils.stringsEqual(property, PROP_TEXT_DECORATION, true);
  }

  private boolean isStyleProperty(String property) {
    return StringUtils.stringsEqual(property, PROP_FONT_WEIGHT, true) ||
            StringUtils.stringsEqual(property, PROP_FONT_STYLE, true) ||
            StringUtils.stringsEqual(property, PROP_TEXT_DECORATION, true);
  }
}
