/*
 * Base for a property that can be tested on, applied to and removed from a DOM node, tagged with a
 * type code fixed at construction. The constructor accepts a type only if
 * GeneralUtils.isPowerOfTwoWithin passes it against the mask FormatValue.EMPTY | FormatValue.VALID
 * (3), and throws RuntimeException otherwise. Each type check compares against one of the type
 * constants.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;

import org.w3c.dom.Node;

public abstract class NodeProperty
{
  public static final int UNDEFINED_TYPE = 0;
  public static final int EMPTY_TYPE = 1;
  public static final int VALID_TYPE = 2;
  public static final int TYPE_FOUR = 4;
  public static final int TYPE_EIGHT = 8;

  final int type;

  public NodeProperty(int type)
  {
    if (!GeneralUtils.isPowerOfTwoWithin(type, FormatValue.EMPTY | FormatValue.VALID))
    {
      // !!! String not localized
      throw new RuntimeException("Invalid node property type");
    }
    this.type = type;
  }

  public final int getType()
  {
    return type;
  }

  public final boolean isEmptyType()
  {
    return type == EMPTY_TYPE;
  }

  public final boolean isValidType()
  {
    return type == VALID_TYPE;
  }

  public final boolean isTypeFour()
  {
    return type == TYPE_FOUR;
  }

  public final boolean isTypeEight()
  {
    return type == TYPE_EIGHT;
  }

  public abstract boolean matches(Node node);

  public abstract void applyTo(Node node);

  public abstract void removeFrom(Node node);
}
