package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.CssColorConverter;

import java.awt.Color;

public class ColorTraitHandler extends AbstractTraitHandler {

  /**
   * Used to perform color conversions.
   */
  private CssColorConverter colorConverter = new CssColorConverter();

  /**
   * Creates a ColorTraitHandler instance with the specified editor kit
   * and an AttributeFormatDescriptor
   * and a StyleFormatDescriptor.
   */
  public ColorTraitHandler(final XMLEditorKit editorKit,
                      final AttributeFormatDescriptor attributeDescriptor,
                      final StyleFormatDescriptor styleDescriptor,
                      final short elementType) {
  	super(editorKit, attributeDescriptor, styleDescriptor, elementType);
  }

  public ColorTraitHandler(final XMLEditorKit editorKit, final String attributeName,
                  final String styleName, final short elementType) {
  	super(editorKit, attributeName, styleName, elementType);
  }

  /**
   * @see com.dallator.edf.util.AbstractTraitHandler#createTraitValue(CSSValueImpl)
   */
  protected com.dallator.edf.util.AbstractTraitHandler.TraitValue createTraitValue(final CSSValueImpl value) {
    // Compared by identity: only the shared marker means undefined, and it becomes a value with a
    // null string and a null color.
    if (value == CSSVALUE_UNDEFINED) {
      return new ColorTraitValue((String)null);
    } else {
      if (value.isColor()) {
        try {
          Color color = this.colorConverter.parseCssValueInContext(value, null);
          if (color == null) {
            return null;
          }
          return new ColorTraitValue(color);
        }
        catch (DallaTorException e) {
            // The checked converter exception is wrapped, so getValue can throw an unchecked
            // exception for a color it cannot parse.
            throw new RuntimeException(e);
        }
      } else {
        return null;
      }
    }
  }

  /**
   * @see com.dallator.edf.util.AbstractTraitHandler#setValue(com.dallator.edf.util.AbstractTraitHandler.TraitValue)
   */
  public void setValue(final com.dallator.edf.util.AbstractTraitHandler.TraitValue value) {
    //remove any previous values
    if (value == null) {
      removeStyleValue();
      removeAttributeValue();
    } else if (!value.isUndefined()) {
      if (value instanceof ColorTraitValue) {
        String stringValue = ((ColorTraitValue) value).getValue();
        applyColorString(stringValue);
      }
    }
  }

  public void setValue(final String colorStringValue) {
    // Strings the converter cannot read are ignored; null clears both sides.
    if ((colorStringValue == null) || (this.colorConverter.parseColor(colorStringValue) != null)) {
      applyColorString(colorStringValue);
    }
  }

  public void setValue(final Color colorValue) {
    String colorString = null;
    if (colorValue != null) {
      colorString = this.colorConverter.toCssString(colorValue);
      if (colorString == null) {
        return;
      }
      applyColorString(colorString);
      return;
    }
    applyColorString(null);
  }

  private void applyColorString(final String colorString) {
    //remove any previous values
    if(colorString == null) {
      removeStyleValue();
      removeAttributeValue();
    } else {
      // Writes the preferred side and clears the other, so the element keeps a single source for
      // the color; the branch choice mirrors resolveValue.
      if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
        setStyleValue(colorString);
        removeAttributeValue();
      } else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
        setAttributeValue(colorString);
        removeStyleValue();
      }
    }
  }

  /**
   * Sets the CSSValue the property this trait represents has been set to to
   * the new value specified as argument. The new value can be the undefined
   * value, if this trait implements the concept of an undefined value. If the
   * new value is a property value and this trait class supports attributes,
   * this method sets the attribute.
   * @param stringValue a String representing the value of the property this
   * this trait deals with.
   */
  protected void setAttributeValue(String stringValue) {
    // Assumes attributeDescriptor is not null; applyColorString calls this only when it is set.
    this.formatting.setFormat(this.attributeDescriptor.getFormat(stringValue));
    performOperation();
  }

  /**
   * Sets the CSSValue the property this trait represents has been set to to
   * the new value specified as argument. The new value can be the undefined
   * value, if this trait implements the concept of an undefined value. If the
   * new value is a property value and this trait class supports style
   * properties, this method sets the style property.
   * @param stringValue a String representing the value of the property this
   * this trait deals with.
   */
  protected void setStyleValue(String stringValue) {
    this.formatting.setFormat(this.styleDescriptor.getFormat(stringValue));
    performOperation();
  }

  /**
   * This trait value is used to pass color values between an edf trait handler
   * which handles a trait as they are stored in attributes or style
   * properties, while this class represents the same value using compatible
   * objects (either a string or a Color object instance, and depending on what
   * constructor was used).
   */
  public class ColorTraitValue extends TraitValue {

    private String stringValue = null;
    private Color colorValue = null;

    public ColorTraitValue(Color color) {
      super();
      // The string comes from the converter and the color is kept as given; a null color makes the
      // value undefined.
      this.stringValue = colorConverter.toCssString(color);
      this.colorValue = color;
    }

    public ColorTraitValue(String colorString) {
      super();
      this.stringValue = colorString;
      this.colorValue = colorConverter.parseColor(colorString);
    }

    public boolean isUndefined() {
      return this.colorValue == null;
    }

    public Color getColorValue() {
      return this.colorValue;
    }

    public String getValue() {
      return this.stringValue;
    }

  }

}
