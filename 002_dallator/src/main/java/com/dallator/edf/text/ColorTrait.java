package com.dallator.edf.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.ColorFormatter;

import java.awt.Color;

/**
 * This trait returns a color as trait value.
 * Note that this trait might need to format the color name as it is parsed out of the
 * CSS value.
 */
public class ColorTrait extends Trait {

  /**
   * The color formatter for creating display strings from "CSSValue"s
   */
  private ColorFormatter colorFormatter = new ColorFormatter();

  /**
   * Creates a new color trait with the given format and the given value
   * source.
   * @param format the format or null if no master format should be used (i.e.
   * only local formatting will be applied)
   * @param textFormat the text format or null if only format should be used
   * @param valueKey the value key for this color; the composed trait has this
   * key in this value source
   */
  public ColorTrait(XMLEditorKit editorKit, AttributeFormat format, PropertyFormat textFormat, short valueKey) {
    super(editorKit, format, textFormat, valueKey);
  }


  /**
   * Creates a new color trait with the given format and the given value
   * source.
   * @param formatKey the format key for this color; this key defines in the format source
   * where this color is searched for
   * @param textFormat the text format or null if only format should be used
   * @param valueKey the value key for this color; the composed trait has this
   * key in this value source
   */
  public ColorTrait(XMLEditorKit editorKit, String formatKey, String textFormat, short valueKey) {
    super(editorKit, formatKey, textFormat, valueKey);
  }

  /** @inheritDoc */
  @Override
  protected Trait.Value createValue(CSSValueImpl tokenValue) {

    // The undefined marker is compared by identity and maps to a value with no name, which
    // isUndefined reports as undefined.
    if (tokenValue == UNDEFINED_VALUE) {
      return new ColorValue((String) null);

    } else if (tokenValue.isColorOrTransparent()) {
      try {
        // A color that cannot be converted gives no value, the same as a token that is not a
        // color.
        Color color = colorFormatter.toColor(tokenValue, null);
        if (color == null) {
          return null;
        } else {
          return new ColorValue(color);
        }
      } catch (DallaTorException ex) {
        // The checked formatter exception is rethrown unchecked because createValue declares none.
        throw new RuntimeException(ex);
      }
    }

    // Tokens that are neither undefined nor a color produce no trait value.
    return null;
  }

  /** @inheritDoc */
  @Override
  public void setValue(Trait.Value value) {
    // A null value clears both the local text value and the master format value.
    if (value == null) {
      applyTextValue();
      applyFormatValue();
    } else if (! value.isUndefined() && value instanceof ColorValue) {
      applyColorString(((ColorValue) value).getColorName());
    }
  }

  public void setColorName(String colorName) {

    // A name the formatter cannot parse is ignored; null passes through and clears the trait.
    if (colorName != null) {
      if (colorFormatter.parseColor(colorName) == null) {
        return;
      }
    }

    applyColorString(colorName);
  }

  /**
   * Sets the color for this trait. A non-null color is formatted first; if it
   * cannot be formatted, nothing is set. A null color clears the trait.
   * @param color the color to set or null
   */
  public void setColor(Color color) {
    if (color != null) {
      String colorName = colorFormatter.formatColor(color);
      if (colorName == null) {
        return;
      }
      applyColorString(colorName);
      return;
    }
    applyColorString(null);
  }

  /**
   * Sets the color string for this (composite) trait.
   * @param colorStr
   */
  private void applyColorString(String colorStr) {

    // A null color clears both layers, whatever the enabled state.
    if (colorStr == null) {
      // Applies null values anyway
      applyTextValue();
      applyFormatValue();

    } else if (textFormat != null && (enabled || format == null)) {
      applyLocalColor(colorStr);
      applyFormatValue();

    } else if (format != null && (! enabled || textFormat == null)) {
      applyMasterColor(colorStr);
      applyTextValue();
    }
  }

  protected void applyMasterColor(String color) {
    target.reinsertNodes(format.fromValue(color));
    refreshTarget();
  }

  /**
   * Applies the color to the underlying text layer.
   */
  protected void applyLocalColor(String color) {
    target.reinsertNodes(textFormat.fromValue(color));
    refreshTarget();
  }


  /**
   * This encapsulates the value for a color trait which
   * might have a color as trait value.
   */
  public class ColorValue extends Trait.Value {

    /** The underlying color name */
    private String colorName = null;

    /** The underlying color or null if the color name could not be parsed */
    private Color color = null;

    /**
     * Creates a new color trait value with the given color. The color name
     * is set as the string representation for this color (using the
     * color formatter).
     * @param color the color for this trait value
     */
    public ColorValue(Color color) {
      super();
      // The name is derived from the color so that getColorName always matches a color built from
      // it.
      this.colorName = colorFormatter.formatColor(color);
      this.color = color;
    }

    /**
     * Creates a new color trait value with the given color name. If the name
     * can be parsed, then the color value is constructed,
     * otherwise, the color is null and <code>isUndefined()</code> returns
     * <code>true</code>.
     * @param colorName the color name for this trait value instance or null
     *   for a color with no value
     */
    public ColorValue(String colorName) {
      super();
      this.colorName = colorName;
      // An unparseable name keeps the name but has no color, so the value counts as undefined.
      this.color = colorFormatter.parseColor(colorName);
    }

    /** @inheritDoc */
    @Override
    public boolean isUndefined() {
      return color == null;
    }

    /**
     * Gets the color of this trait value.
     * @return the color of this trait value or null if no color is specified
     */
    public Color getColor() {
      return color;
    }

    /**
     * Gets the color name of this trait value.
     * @return the color value of this trait as a color name or null if no
     * color name is specified
     */
    public String getColorName() {
      return colorName;
    }

  }

}
