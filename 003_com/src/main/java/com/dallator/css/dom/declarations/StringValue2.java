package com.dallator.css.dom.declarations;

import com.dallator.util.CssSerializer;
import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

/**
 * A computed string value, written as a quoted CSS string (StringValue is the identifier form).
 */
public class StringValue2 extends ComputedValue
  {
  private final String text;

  StringValue2(String text)
    {
    super(Objects.hash(text));
    this.text = text;
    }

  @Override
  public String getCssText()
    {
    return CssSerializer.appendQuoted(getStringValue(), new StringBuilder()).toString();
    }

  @Override
  public boolean isString()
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
    return Objects.equals(text, ((StringValue2)o).text);
    }

  /**
   * Mutable lookup key for KeyedCache, keyed by the text alone.
   */
  static class Builder implements KeyedCache.CacheKey<StringValue2>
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
      return Objects.equals(text, ((Builder)o).text);
      }

    @Override
    public StringValue2 create()
      {
      final StringValue2 result = new StringValue2(text);
      if (ValueStatistics.enabled)
        ValueStatistics.INSTANCE.recordCreatedValue(result);
      return result;
      }
    }
  }
