/*
 * Expands a background shorthand value into its eight longhands, with one list entry per
 * comma-separated layer. expandProperty walks the components in order and asks getLonghandFor
 * which longhand each one belongs to, given the box-keyword and slash state. It then writes the
 * component into that longhand's list at the current layer index through setLayerValue.
 * fillDefaults runs before the first component of every layer, so each list already holds a
 * default slot for setLayerValue to overwrite. An unclassifiable component, or a color followed by
 * a comma, aborts with null, and an inherit value is copied unchanged to every longhand.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.ArrayList;
import java.util.EnumMap;

class BackgroundShortHandProcessor extends AbstractShortHandProcessor {
  
  /**
   * Order matters: fillDefaults pairs each entry with defaultProperties by index, and the final
   * result is emitted in this order.
   */
  private static final CssProperty[] longhandProperties = new CssProperty[] {
                                                                             CssProperty.BACKGROUND_COLOR,
                                                                             CssProperty.BACKGROUND_IMAGE,
                                                                             CssProperty.BACKGROUND_POSITION,
                                                                             CssProperty.BACKGROUND_SIZE,
                                                                             CssProperty.BACKGROUND_REPEAT,
                                                                             CssProperty.BACKGROUND_ORIGIN,
                                                                             CssProperty.BACKGROUND_CLIP,
                                                                             CssProperty.BACKGROUND_ATTACHMENT,
                                                                             };
  
  /**
   * Default longhand values, parallel to longhandProperties by index.
   */
  private static final NonOMProperty[] defaultProperties = ComputedCSSStyleDeclarationStatics.getDefaultProperties(longhandProperties);
  
  BackgroundShortHandProcessor() {
    super(CssProperty.BACKGROUND, longhandProperties);
  }
  
  /**
   * Classifies one component. After a slash only a size is accepted, and anything else returns
   * null. Otherwise the checks run in the order color, image, repeat, attachment, position, box
   * area, and the first match wins. The first box keyword in a layer maps to origin and a later
   * one to clip, so padding-box content-box gives origin padding-box and clip content-box.
   */
  private final CssProperty getLonghandFor(CSSValueImpl component, boolean originSeen, boolean afterSlash) {
    if (afterSlash) {
      if (isSizeValue(component)) {
        return CssProperty.BACKGROUND_SIZE;
      }
    } else {
      if (component.isColor()) {
        return CssProperty.BACKGROUND_COLOR;
      }
      if (component.isImage()) {
        return CssProperty.BACKGROUND_IMAGE;
      }
      if (component.isBackgroundRepeat()) {
        return CssProperty.BACKGROUND_REPEAT;
      }
      if (component.isBackgroundAttachment()) {
        return CssProperty.BACKGROUND_ATTACHMENT;
      }
      if (component.isBackgroundSinglePosition()) {
        return CssProperty.BACKGROUND_POSITION;
      }
      if (component.isBoxArea()) {
        if (!originSeen) {
          return CssProperty.BACKGROUND_ORIGIN;
        }
        return CssProperty.BACKGROUND_CLIP;
      }
    }
    return null;
  }
  
  /**
   * Opens a new layer slot in every longhand list. On the first call the map is empty, so each
   * longhand gets a one-element list holding its default. On later calls the default is appended
   * to each existing list, except background-color, whose list keeps a single entry.
   */
  private void fillDefaults(EnumMap<CssProperty, ArrayList<CSSValueImpl>> propertiesMap) {
    for (int i = 0; i < longhandProperties.length; i++) {
      final CssProperty longhand = longhandProperties[i];
      if (propertiesMap.containsKey(longhand)) {
        if (longhand != CssProperty.BACKGROUND_COLOR) { // default background-color is not appended
          propertiesMap.get(longhand).add(defaultProperties[i].getValue());
        }
      } else {
        final ArrayList<CSSValueImpl> values = new ArrayList<CSSValueImpl>();
        values.add(defaultProperties[i].getValue());
        propertiesMap.put(longhand, values);
      }
    }
  }
  
  /**
   * Stores a value at the given layer. Because fillDefaults has already appended a default for the
   * layer, the index normally exists and the default is replaced. The append branch covers a
   * shorter list, and a longhand absent from the map is ignored.
   */
  private void setLayerValue(EnumMap<CssProperty, ArrayList<CSSValueImpl>> propertiesMap, CssProperty longhand, int layerIndex, CSSValueImpl value) {
    if (propertiesMap.containsKey(longhand)) {
      final ArrayList<CSSValueImpl> layerValues = propertiesMap.get(longhand);
      if (layerIndex < layerValues.size()) {
        layerValues.set(layerIndex, value);
      } else {
        layerValues.add(value);
      }
    }
  }
  
  /**
   * Returns the longhands, or null when the value cannot be parsed. Worked example for url(a),
   * red: layer 0 gets defaults and image slot 0 becomes url(a). The comma moves to layer 1, whose
   * first component appends defaults again, and red replaces the color list. Image then holds
   * [url(a), default] and is joined into one value, while color holds only red.
   */
  @Override
  NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
    NonOMProperty[] result = null;
    final CSSValueImpl shortHandValue = shortHandProperty.getValue();
    if (shortHandValue.isInherit()) {
      result = DuplicatingShortHandProcessor.duplicateValue(shortHandProperty, longhandProperties);
    } else {
      final EnumMap<CssProperty, ArrayList<CSSValueImpl>> propertiesMap = new EnumMap<CssProperty, ArrayList<CSSValueImpl>>(CssProperty.class);
      int layerIndex = 0;
      boolean originSeen = false;
      boolean backgroundColorSeen = false;
      boolean afterSlash = false;
      boolean startsNewLayer = true; // defaults are filled in at the start of each layer
      boolean isValueList = shortHandValue.isValueList();
      // A single non-list value is treated as a one-component list so the same loop handles it.
      int length = isValueList ? shortHandValue.getLength() : 1;
      for (int i = 0; i < length; i++) {
        final CSSValueImpl component = isValueList ? (CSSValueImpl) shortHandValue.item(i) : shortHandValue;
        // Defaults are filled on the first component of a layer rather than at the comma, so a
        // comma after the last component adds no extra slot.
        if (startsNewLayer) {
          startsNewLayer = false;
          fillDefaults(propertiesMap);
        }
        final CssProperty longhandProperty = getLonghandFor(component, originSeen, afterSlash);
        // Paired cases below advance i and re-read the delimiter, so the layer and slash handling
        // sees the separator stored for the last consumed component.
        DelimiterType delimiter = shortHandValue.getDelimiter(i);
        // Returning here yields null, since result is still unassigned in this branch.
        if (longhandProperty == null) {
          return result; // fail
        }
        switch (longhandProperty) {
          // Color replaces the whole list rather than a layer slot, so the color list never grows
          // beyond one entry.
          case BACKGROUND_COLOR: 
            backgroundColorSeen = true;
            final ArrayList<CSSValueImpl> colorValues = new ArrayList<CSSValueImpl>();
            colorValues.add(component);
            propertiesMap.put(CssProperty.BACKGROUND_COLOR, colorValues);
            break;
          case BACKGROUND_REPEAT:
            // Two space-separated repeat keywords are joined into one value with the false flag.
            // If the next component is not a repeat keyword, control falls through to the
            // single-value store below.
            if (i < length - 1 && delimiter == DelimiterType.SPACE) { // could be a repeat-style expression
              final CSSValueImpl nextComponent = (CSSValueImpl) shortHandValue.item(i + 1);
              if (getLonghandFor(nextComponent, originSeen, afterSlash) == CssProperty.BACKGROUND_REPEAT) {
                final CSSValueImpl repeatStyleExpression = new CSSValueImpl(new CSSValueImpl[] {component, nextComponent}, false);
                setLayerValue(propertiesMap, longhandProperty, layerIndex, repeatStyleExpression);
                i++;
                delimiter = shortHandValue.getDelimiter(i);
                break;
              }
            }
          // Image, attachment and clip, as well as a lone repeat keyword, each take one component
          // for the current layer.
          case BACKGROUND_IMAGE:
          case BACKGROUND_ATTACHMENT:
          case BACKGROUND_CLIP:
            setLayerValue(propertiesMap, longhandProperty, layerIndex, component);
            break;
          case BACKGROUND_POSITION:
            CSSValueImpl bgPosition = component;
            // Two adjacent single-position components, such as left top, merge into one position
            // value. Only pairs are merged here, so a further position component is handled as a
            // new component on the next iteration.
            if (delimiter == DelimiterType.SPACE && i + 1 < shortHandValue.getLength()) { // could be a two-value position expression
              final CSSValueImpl nextComponent = (CSSValueImpl) shortHandValue.item(i + 1);
              if (bgPosition.isBackgroundSinglePosition() && nextComponent.isBackgroundSinglePosition()) {
                bgPosition = new CSSValueImpl(bgPosition, nextComponent);
                i++;
                delimiter = shortHandValue.getDelimiter(i);
              }
            }
            setLayerValue(propertiesMap, longhandProperty, layerIndex, bgPosition);
            break;
          case BACKGROUND_SIZE:
            CSSValueImpl bgSize = component;
            if (delimiter == DelimiterType.SPACE && i + 1 < shortHandValue.getLength()) { // could be two size values
              final CSSValueImpl nextComponent = (CSSValueImpl) shortHandValue.item(i + 1);
              // cover and contain are excluded from pairing, so only two plain sizes such as 50%
              // auto become one two-value size.
              if (!bgSize.isCoverOrContain() && !nextComponent.isCoverOrContain() &&
                  isSizeValue(bgSize) && isSizeValue(nextComponent)) {
                bgSize = new CSSValueImpl(bgSize, nextComponent);
                i++;
                delimiter = shortHandValue.getDelimiter(i);
              }
            }
            setLayerValue(propertiesMap, longhandProperty, layerIndex, bgSize);
            break;
          case BACKGROUND_ORIGIN:
            originSeen = true;
            setLayerValue(propertiesMap, longhandProperty, layerIndex, component);
            // Clip receives the same box as origin when only one box keyword appears. A second box
            // keyword, classified as clip once originSeen is true, overwrites it.
            setLayerValue(propertiesMap, CssProperty.BACKGROUND_CLIP, layerIndex, component); // only one box- value sets background-origin and background-clip
          default:
            break;
        }
        // A comma starts the next layer and resets the per-layer box and slash state. A slash lets
        // only a size follow, and any other delimiter clears the slash state. A null delimiter
        // changes nothing.
        if (delimiter != null) {
          switch (delimiter) {
            case COMMA:
              layerIndex++;
              startsNewLayer = true;
              originSeen = false;
              afterSlash = false;
              if (backgroundColorSeen) { // color is only valid on the last layer
                return result; // fail
              }
              break;
            case SLASH:
              afterSlash = true;
              break;
            default:
              afterSlash = false;
              break;
          }
        }
      }
      // The array is sized from the map. A list value with no components leaves the map empty and
      // yields an empty array.
      result = new NonOMProperty[propertiesMap.size()];
      int index = 0;
      for (CssProperty longhandProperty : longhandProperties) {
        final ArrayList<CSSValueImpl> values = propertiesMap.get(longhandProperty);
        if (values != null) { // only add valid properties
          final CSSValueImpl value;
          // Several layers are joined into one list value built with the true flag, and a single
          // entry is used as is.
          if (values.size() > 1) {
            value = new CSSValueImpl(values.toArray(new CSSValueImpl[values.size()]), true);
          } else {
            value = values.get(0);
          }
          result[index++] = shortHandProperty.copy(longhandProperty, value);
        }
      }
    }
    return result;
  }
  
  /**
   * Tests, whether the given value is valid as a single size component
   * of background-size.
   * Allowed are background-sizes (<length> | <percentage> | auto), plus
   * calc expressions.
   */
  private boolean isSizeValue(CSSValueImpl value) {
    return value.isBackgroundSingleSize() || value.isCalcFunction();
  }
  
}
