/*
 * Base type for a single format value whose three-state type (undefined, empty or valid) decides
 * what applyTo does to a node. Operations that depend on the kind of format, such as default and
 * null values, parsing text, matching and removal, are forwarded to a FormatBase descriptor;
 * without one they give null, false or nothing. Listeners are kept in an ObserverList that must
 * not change while a notification is running.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;

import org.w3c.dom.Node;

public abstract class FormatValue
{
  /**
   * Type codes returned by getType; applyTo acts only on EMPTY and VALID.
   */
  public static final int UNDEFINED = 0;
  public static final int EMPTY = 1;
  public static final int VALID = 2;

  public static final String DEFAULT_TEXT = "[Default]";

  private ObserverList listeners;
  private boolean notifying;

  public abstract String getName();

  public abstract int getType();

  public boolean isUndefined()
  {
    return getType() == UNDEFINED;
  }

  public boolean isEmpty()
  {
    return getType() == EMPTY;
  }

  public boolean isValid()
  {
    return getType() == VALID;
  }

  /**
   * The default null turns every descriptor-based helper below into a no-op or a null or false
   * result.
   */
  public FormatBase getDescriptor()
  {
    return null;
  }

  public abstract void setValueText(String valueText);

  public abstract String getValueText();

  public abstract boolean matchesValue(Node node);

  public abstract void applyValue(Node node);

  /**
   * EMPTY removes the format from the node through the descriptor, VALID writes the value, and
   * UNDEFINED leaves the node untouched.
   */
  public void applyTo(Node node)
  {
    switch (getType())
    {
      case EMPTY:
        removeFrom(node);
        break;
      case VALID:
        applyValue(node);
        break;
    }
  }

  /**
   * The descriptor's default format; ParentFormatResolver asks for it only for valid values.
   */
  public final FormatValue getParentFormat()
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      return descriptor.createDefaultFormat();
    }
    return null;
  }

  /**
   * The descriptor's null format, for ClassSelector a NameFormat created with a null name.
   */
  public final FormatValue getNextFormat()
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      return descriptor.createNullFormat();
    }
    return null;
  }

  public final FormatValue fromNode(Node node)
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      return descriptor.fromNode(node);
    }
    return null;
  }

  public final FormatValue fromValue(String valueText)
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      return descriptor.fromValue(valueText);
    }
    return null;
  }

  public final boolean matches(Node node)
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      return descriptor.matches(node);
    }
    return false;
  }

  public final void removeFrom(Node node)
  {
    FormatBase descriptor = getDescriptor();
    if (descriptor != null)
    {
      descriptor.removeFrom(node);
    }
  }

  /**
   * Listeners are created lazily. Adding or removing one while notifyListeners is running throws
   * RuntimeException.
   */
  public final void addFormatListener(FormatVisitor listener)
  {
    if (!notifying)
    {
      if (listeners == null)
      {
        listeners = new ObserverList();
      }
      listeners.add(listener);
    }
    else
    {
      throw new RuntimeException("Adding a listener during event notification is not supported");
    }
  }

  public final void removeFormatListener(FormatVisitor listener)
  {
    if (!notifying)
    {
      if (listeners != null)
      {
        listeners.remove(listener);
      }
    }
    else
    {
      throw new RuntimeException("Removing a listener during event notification is not supported");
    }
  }

  /**
   * A nested notification throws. A listener that throws is printed and the loop moves on to the
   * next one, so the notifying flag is still cleared at the end.
   */
  protected final void notifyListeners(EmptyEvent event)
  {
    if (!notifying)
    {
      notifying = true;
      if (listeners != null)
      {
        // The size is read once before the loop; the add and remove guards keep it valid while the
        // loop runs.
        int size = listeners.size();
        if (size > 0)
        {
          for (int i1 = 0; i1 < size; i1++)
          {
            try
            {
              ((FormatVisitor) listeners.get(i1)).visit(event);
            }
            catch (Throwable e1)
            {
              e1.printStackTrace();
            }
          }
        }
      }
      notifying = false;
    }
    else
    {
      throw new RuntimeException("Nested event notifications are not supported");
    }
  }

  /**
   * Chooses the text from the type: "Added Format" for valid, "Removed Format" for empty,
   * "Undefined" otherwise.
   */
  public String getAddedDescription()
  {
    if (isValid())
    {
      // !!! String not localized
      return "Added Format";
    }
    else if (isEmpty())
    {
      // !!! String not localized
      return "Removed Format";
    }
    else
    {
      // !!! String not localized
      return "Undefined";
    }
  }

  public String getChangeDescription()
  {
    return getAddedDescription();
  }

  public String getDescription()
  {
    return getAddedDescription();
  }

  /**
   * Builds an equivalent value by passing the value text back through the descriptor. It calls the
   * descriptor without a null check, so it needs a non-null getDescriptor.
   */
  public Object clone()
  {
    return getDescriptor().fromValue(getValueText());
  }

  /**
   * Prints the simple class name, descriptor, quoted value text and type name; an unknown type
   * code prints as its number.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(GeneralUtils.getClassSimpleName(getClass()));
    buffer.append("[descriptor=");
    buffer.append(getDescriptor());
    buffer.append(",valueText=\"");
    buffer.append(getValueText());
    buffer.append("\",type=");
    int type = getType();
    switch (type)
    {
      case UNDEFINED:
        buffer.append("undefined");
        break;
      case EMPTY:
        buffer.append("empty");
        break;
      case VALID:
        buffer.append("valid");
        break;
      default:
        buffer.append(type);
        break;
    }
    buffer.append("]");
    return buffer.toString();
  }
}
