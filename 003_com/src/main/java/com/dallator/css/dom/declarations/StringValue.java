/*
 * Holds a plain string as a computed value that still reports itself as an ident. Its CSS text is
 * the string written as an identifier through CssSerializer, and it counts as a color when
 * CommonValues recognises it as a system color. Instances come from the nested Builder, a
 * KeyedCache key that hashes text with the same formula the constructor passes to ComputedValue.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.dom.support.CommonValues;
import com.dallator.util.CssSerializer;
import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

public class StringValue extends ComputedValue
  {
  private final String text;

  StringValue(String text)
    {
    super(Objects.hash(text));
    this.text = text;
    }

  @Override
  public String getCssText()
    {
    StringBuilder sb = new StringBuilder();
    // The text goes through appendIdentifier rather than being appended as it stands, so the
    // output follows identifier syntax.
    CssSerializer.appendIdentifier(getStringValue(), sb);
    return sb.toString();
    }

  @Override
  public boolean isColor()
    {
    return CommonValues.isSystemColor(getStringValue());
    }

  @Override
  public boolean isIdent()
    {
    return true;
    }

  @Override
  public boolean isStringOrIdent()
    {
    return true;
    }

  @Override
  public String getStringValue() throws DOMException
    {
    return text;
    }

  @Override
  public boolean equals(Object o)
    {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    StringValue that = (StringValue)o;
    // Null-safe comparison, so two values both holding null text are equal.
    return Objects.equals(text, that.text);
    }

  static class Builder implements KeyedCache.CacheKey<StringValue>
    {
    public String text;

    @Override
    public int hashCode()
      {
      return Objects.hash(text);
      }

    @Override
    public boolean equals(Object o)
      {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Builder builder = (Builder)o;
      return Objects.equals(text, builder.text);
      }

    @Override
    public StringValue create()
      {
      final StringValue result = new StringValue(text);
      // Recording happens once per created instance, and only while ValueStatistics.enabled is
      // set.
      if (ValueStatistics.enabled)
        ValueStatistics.INSTANCE.recordCreatedValue(result);
      return result;
      }
    }
  }
