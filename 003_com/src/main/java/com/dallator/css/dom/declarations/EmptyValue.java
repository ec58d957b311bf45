package com.dallator.css.dom.declarations;

/**
 * A computed value without content. Each instance equals only itself, so markers built from it
 * (such as the substituter's results) can be told apart by identity.
 */
public class EmptyValue extends ComputedValue
  {
  EmptyValue()
    {
    super(0);
    }

  @Override
  public String getCssText()
    {
    return "";
    }

  @Override
  public boolean isEmpty()
    {
    return true;
    }

  @Override
  public boolean equals(Object o)
    {
    return this == o;
    }
  }
