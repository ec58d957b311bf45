/*
 * Holds two parallel groups of state: a Node, a flag and a CSS value, then a wrapper Node, a
 * second flag and a second CSS value. The accessors store and return values without checks, and
 * reset() restores all six fields so one instance can be reused.
 */
package com.dallator.edf.editop;

import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.Node;

/**
 * Simple support class holding two sets of a Node, a flag and a CSS value.
 */
public class FormatState2
{
  private Node         node;
  private boolean         flag;
  private CSSValueImpl  cssValue;
  private Node         wrapper;
  private boolean         flag2;
  private CSSValueImpl  cssValue2;

  public FormatState2()
  {
    super();
  }

  public void setNode(Node node)
  {
    this.node = node;
  }

  public Node getNode()
  {
    return node;
  }

  public void setFlag(boolean b)
  {
    this.flag = b;
  }

  public boolean isFlag()
  {
    return flag;
  }

  public void setCssValue(CSSValueImpl value)
  {
    this.cssValue = value;
  }

  public CSSValueImpl getCssValue()
  {
    return cssValue;
  }

  public void setWrapper(Node wrapper)
  {
    this.wrapper = wrapper;
  }

  public Node getWrapper()
  {
    return wrapper;
  }

  public void setFlag2(boolean b)
  {
    this.flag2 = b;
  }

  public boolean isFlag2()
  {
    return flag2;
  }

  public void setCssValue2(CSSValueImpl value)
  {
    this.cssValue2 = value;
  }

  public CSSValueImpl getCssValue2()
  {
    return cssValue2;
  }

  /**
   * Sets object fields back to null and both flags to false, matching a newly constructed
   * instance.
   */
  public void reset()
  {
    node = null;
    flag = false;
    cssValue = null;
    wrapper = null;
    flag2 = false;
    cssValue2 = null;
  }
}
