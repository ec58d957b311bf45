/*
 * Resolves a border shorthand in two stages. The whole value is first duplicated onto each
 * requested side shorthand, and each copy is then resolved by the shared per-side processor. The
 * side results are packed into one array with three slots per side, in the order the side
 * longhands were given.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.NonOMProperty;

import java.util.EnumMap;

/**
 * Expands a border shorthand into the side shorthands and resolves each
 * of them into its width, style and color longhands.
 */
class BorderShortHandProcessor extends ShortHandProcessor {
  
  private static final CssProperty[] sideProperties = new CssProperty[] {
                                                                          CssProperty.BORDER_TOP,
                                                                          CssProperty.BORDER_RIGHT,
                                                                          CssProperty.BORDER_BOTTOM,
                                                                          CssProperty.BORDER_LEFT
                                                                        };
  
  /**
   * Shared by every instance and keyed by side shorthand, with each entry naming that side's
   * width, style and color longhands. Any longhand passed to the constructor must have an entry
   * here, or the lookup in resolveShortHandProperty finds no processor.
   */
  final static EnumMap<CssProperty, BorderStyleShortHandProcessor> sideProcessors = new EnumMap<CssProperty, BorderStyleShortHandProcessor>(CssProperty.class);
  
  static {
    sideProcessors.put(CssProperty.BORDER_TOP, new BorderStyleShortHandProcessor(CssProperty.BORDER_TOP, new CssProperty[] { CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_TOP_COLOR }));
    sideProcessors.put(CssProperty.BORDER_RIGHT, new BorderStyleShortHandProcessor(CssProperty.BORDER_RIGHT, new CssProperty[] { CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_RIGHT_COLOR }));
    sideProcessors.put(CssProperty.BORDER_BOTTOM, new BorderStyleShortHandProcessor(CssProperty.BORDER_BOTTOM, new CssProperty[] { CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_BOTTOM_STYLE, CssProperty.BORDER_BOTTOM_COLOR }));
    sideProcessors.put(CssProperty.BORDER_LEFT, new BorderStyleShortHandProcessor(CssProperty.BORDER_LEFT, new CssProperty[] { CssProperty.BORDER_LEFT_WIDTH, CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_LEFT_COLOR }));
  };
  
  private final CssProperty[] longhandProperties;
  
  BorderShortHandProcessor() {
    this(CssProperty.BORDER, sideProperties);
  }
  
  /**
   * Lets a caller choose which sides are expanded. The result array is sized as three slots per
   * given side.
   */
  BorderShortHandProcessor(CssProperty shortHandProperty, CssProperty... longhandProperties) {
    super(shortHandProperty);
    this.longhandProperties = longhandProperties;
  }
  
  /**
   * A side whose resolution returns null leaves its three slots null. The array is only created
   * once some side succeeds, so null is returned when every side fails. Each side's first three
   * entries are copied to offset i times 3, so the third side fills slots 6 to 8.
   */
  @Override
  public NonOMProperty[] resolveShortHandProperty(NonOMProperty shortHandProperty) {
    final NonOMProperty[] sideShorthandProperties = DuplicatingShortHandProcessor.duplicateValue(shortHandProperty, longhandProperties);
    NonOMProperty[] result = null;
    for (int i = sideShorthandProperties.length - 1; i >= 0; i--) {
      final NonOMProperty[] sideResult = sideProcessors.get(longhandProperties[i]).resolveShortHandProperty(sideShorthandProperties[i]);
      if (sideResult != null) {
        if (result == null) {
          result = new NonOMProperty[longhandProperties.length * 3];
        }
        System.arraycopy(sideResult, 0, result, i * 3, 3);
      }
    }
    return result;
  }

}
