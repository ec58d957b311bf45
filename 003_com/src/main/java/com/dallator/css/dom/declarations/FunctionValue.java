/*
 * Represents a CSS function call as a name plus one optional parameter value, serialised as
 * name(params). Instances are produced through the nested Builder, which serves as a KeyedCache
 * key. Builders with equal name and params are equal, and create() builds the value and records it
 * in ValueStatistics when that is enabled.
 */
package com.dallator.css.dom.declarations;

import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

/**
 * A ComputedValue of a function.
 */
public class FunctionValue extends ComputedValue
  {

  private final String name;
  private final ComputedValue params;

  FunctionValue(String name, ComputedValue params)
    {
    // The hash passed up is Objects.hash(name, params), the same formula Builder.hashCode uses, so
    // a builder and the value it creates produce the same number.
    super(Objects.hash(name, params));
    this.name = name;
    this.params = params;
    }

  @Override
  public String getCssText() throws DOMException
    {
    final StringBuilder sb = new StringBuilder();
    sb.append(name).append("(");
    // Null params serialise as an empty argument list, giving name().
    if (params != null)
      sb.append(params.getCssText());
    sb.append(")");
    return sb.toString();
    }

  @Override
  public boolean isFunction()
    {
    return true;
    }

  @Override
  public boolean isFunction(String name)
    {
    // Exact, case-sensitive comparison against this function's name.
    return this.name.equals(name);
    }

  @Override
  public String getFunctionName()
    {
    return name;
    }

  @Override
  public ComputedValue getFunctionParams()
    {
    return params;
    }

  @Override
  public boolean equals(Object o)
    {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    FunctionValue value = (FunctionValue)o;
    return Objects.equals(name, value.name) && Objects.equals(params, value.params);
    }

  /**
   * The public mutable fields are filled in before a lookup. Changing them while the builder is
   * held as a key would change its hash.
   */
  static class Builder implements KeyedCache.CacheKey<FunctionValue>
    {
    public String name;
    public ComputedValue params;

    @Override
    public int hashCode()
      {
      return Objects.hash(name, params);
      }

    @Override
    public boolean equals(Object o)
      {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Builder builder = (Builder)o;
      return Objects.equals(name, builder.name) && Objects.equals(params, builder.params);
      }

    @Override
    public FunctionValue create()
      {
      final FunctionValue result = new FunctionValue(name, params);
      if (ValueStatistics.enabled)
        ValueStatistics.INSTANCE.recordCreatedValue(result);
      return result;
      }
    }
  }
