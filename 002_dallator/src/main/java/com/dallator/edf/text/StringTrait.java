package com.dallator.edf.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.PropertyFormat;

/**
 * This trait returns a string value (or derivate of such) as trait value.
 */
public class StringTrait extends Trait {

  /**
   * If true, trait values are created even if the token is no CSS String
   * token. If false, no trait values are created for those tokens.
   */
  private boolean rawValues = false;

  /**
   * Creates a new string trait with the given format and the given value source.
   * @param format the format or null if no master format should be used (i.e.
   * only local formatting will be applied)
   * @param textFormat the text format or null if only format should be used
   * @param valueKey the value key for this trait; the composed trait has this
   * key in this value source
   */
  public StringTrait(XMLEditorKit editorKit, AttributeFormat format,
    PropertyFormat textFormat, short valueKey) {

    super(editorKit, format, textFormat, valueKey);
  }

  /**
   * Creates a new string trait with the given format and the given value source.
   * @param formatKey the format key for this trait; this key defines in the format
   * source where this string is searched for
   * @param textFormat the text format or null if only format should be used
   * @param valueKey the value key for this trait; the composed trait has this
   * key in this value source
   */
  public StringTrait(XMLEditorKit editorKit, String formatKey,
    String textFormat, short valueKey) {

    super(editorKit, formatKey, textFormat, valueKey);
  }

  /**
   * Sets whether this trait is raw or not, i.e. whether this trait returns also
   * non-String values in its value.
   * @param rawValues if true, the value strings are also derived from the
   * values which are no strings, otherwise no values are created for them
   */
  public void setRawValues(boolean rawValues) {
    this.rawValues = rawValues;
  }

  /**
   * Returns whether this trait is raw, i.e. returns not only string values but
   * all kind of values, derived from their string representative.
   * @return true if this trait returns non-String values as trait values
   */
  public boolean isRawValues() {
    return rawValues;
  }

  /** @inheritDoc */
  @Override
  protected CSSValueImpl parseValue(String valueString) {
    // The raw string is wrapped in double quotes so the parser reads it as a CSS string token.
    String escaped = String.valueOf(valueString).replace("\\", "\\\\").replace("\"", "\\\"");
    return super.parseValue("\"" + escaped + "\"");
  }

  /** @inheritDoc */
  @Override
  protected Trait.Value createValue(CSSValueImpl tokenValue) {

    // The undefined marker is compared by identity and maps to a value whose string is null.
    if (tokenValue == UNDEFINED_VALUE) {
      return new StringValue();

    } else if (tokenValue.isString()) {
      return new StringValue(tokenValue.getStringValue());

    } else if (rawValues) {
      // With raw values on, any other token is kept as its CSS text and flagged not raw.
      return new StringValue(tokenValue.getCssText(), false);

    } else {
      // With raw values off, non-string tokens produce no value.
      return null;
    }
  }

  /** @inheritDoc */
  @Override
  public void setValue(Trait.Value value) {
    if (value == null) {
      applyTextValue();
      applyFormatValue();
    } else if (! value.isUndefined() && value instanceof StringValue) {
      setStringValue(((StringValue) value).getStringValue());
    }
  }

  public void setStringValue(String value) {

    if (value == null) {
      // Applies null values anyway
      applyTextValue();
      applyFormatValue();

    } else if (textFormat != null && (enabled || format == null)) {
      applyLocalString(value);
      applyFormatValue();

    } else if (format != null && (! enabled || textFormat == null)) {
      applyMasterString(value);
      applyTextValue();
    }
  }

  protected void applyMasterString(String value) {
    target.reinsertNodes(format.fromValue(value));
    refreshTarget();
  }

  /**
   * Applies the string to the underlying text layer.
   */
  protected void applyLocalString(String value) {
    target.reinsertNodes(textFormat.fromValue(value));
    refreshTarget();
  }


  /**
   * Gets the range for this trait as a list of values, i.e. this list contains
   * the string representation of such values, preceded by an empty string.
   * @return the options; only the empty string if no attribute or property
   * format is specified for this trait
   */
  public String[] getOptions() {

    String[] result = null;

    // The local property values are offered only while the trait is enabled; otherwise the master
    // attribute values are used.
    if (isEnabled() && textFormat != null) {
      String[] propertyValues = textFormat.getPropertyValues();
      result = new String[propertyValues.length + 1];
      // The leading empty string stands for no value, so options always have at least one entry;
      // three property values give four options.
      result[0] = "";
      for (int i = 1; i < result.length; i++) {
        result[i] = propertyValues[i - 1];
      }

    } else if (format != null) {
      String[] attributeValues = format.getAttributeValues();
      result = new String[attributeValues.length + 1];
      result[0] = "";
      for (int i = 1; i < result.length; i++) {
        result[i] = attributeValues[i - 1];
      }
    } else {
      result = new String[] {""};
    }

    return result;
  }

  /**
   * This represents a trait value which wraps a string. If the undefined value
   * is set, then the string is null, otherwise it is the wrapped string.
   */
  public class StringValue extends Trait.Value {

    private String stringValue = null;

    /**
     * The one-argument constructor flags the value raw, while createValue flags CSS-text values
     * from non-string tokens as not raw.
     */
    private boolean raw = true;

    /** Creates a new undefined string trait value */
    public StringValue() {
      this(null);
    }

    /** Creates a new string trait value with the given string value */
    public StringValue(String stringValue) {
      this(stringValue, true);
    }

    /** Creates a new string trait value with the given string value */
    public StringValue(String stringValue, boolean raw) {
      super();
      this.stringValue = stringValue;
      this.raw = raw;
    }

    /** See {@link com.dallator.edf.text.Trait.Value#isUndefined}. */
    @Override
    public boolean isUndefined() {
      // A null string is the only undefined state; an empty string is defined.
      return stringValue == null;
    }

    public boolean isRaw() {
      return raw;
    }

    public String getStringValue() {
      return stringValue;
    }

    @Override
    public String toString() {
      final StringBuffer result = new StringBuffer();
      result.append("StringTraitValue[");
      result.append(hashCode());
      result.append("] ");
      if (isUndefined()) {
        result.append("undefined");
      } else {
        result.append(getStringValue());
      }
      return result.toString();
    }

  }

}
