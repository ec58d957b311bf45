/*
 * Describes a selector made of an optional element local name and an optional list of class names,
 * and turns DOM elements or plain value text into NameFormat values tied to this selector.
 * selectorFor and matches run the same tests on an element: it must be an ElementDOMClass, have
 * the required local name if one is set, and carry at least one class. fromNode and fromValue
 * route the FormatBase entry points to selectorFor and selectorForValue. A null name list means
 * any class is accepted. Equality and the cached hash both depend on the node name and the class
 * names, so the list must stay unchanged once the hash has been read.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;

import org.w3c.dom.Node;

public class ClassSelector extends FormatBase
{
  /**
   * Local name an element must have to match; null lets any element name through.
   */
  final String nodeName;
  final boolean ignoreCase = true;
  /**
   * Private copy of the accepted class names, in priority order; null means any class is accepted,
   * otherwise it holds at least one non-empty entry.
   */
  final String classNames[];
  final boolean classNamesIgnoreCase = true;
  /**
   * Fixed at construction: 9 with a node name and 8 without, so an element-qualified selector
   * reports one more than a class-only one through getFlags.
   */
  final int specificity;

  /**
   * Zero means the hash has not been computed yet; hashCode never stores zero.
   */
  private int cachedHashCode;

  public ClassSelector(String classNames[])
  {
    this(null, classNames);
  }

  public ClassSelector(String classNameList)
  {
    // A list that splits to null throws in splitClassNames; an empty split array is rejected later
    // by checkClassNames.
    this(null, splitClassNames(classNameList));
  }

  public ClassSelector(String nodeName, String classNameList)
  {
    this(nodeName, splitClassNames(classNameList));
  }

  /**
   * Every other constructor ends here. A non-null list is validated and then cloned, so later
   * changes to the caller's array do not reach this selector; a null list stays null and accepts
   * any class.
   */
  public ClassSelector(String nodeName, String classNames[])
  {
    this.nodeName = nodeName;
    if (classNames != null)
    {
      checkClassNames(classNames);
      this.classNames = (String[]) classNames.clone();
    }
    else
    {
      this.classNames = null;
    }

    if (nodeName != null)
    {
      specificity = 9;
    }
    else
    {
      specificity = 8;
    }
  }

  public String getNodeName()
  {
    return nodeName;
  }

  /**
   * Returns the stored array itself, not a fresh copy; it is null for a selector that accepts any
   * class.
   */
  public String[] getClassNames()
  {
    return classNames;
  }

  public int getClassNameCount()
  {
    if (classNames != null)
    {
      return classNames.length;
    }
    return 0;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an index outside the list; returns null when the
   * selector accepts any class.
   */
  public String getClassName(int index)
  {
    if (classNames != null)
    {
      return classNames[index];
    }
    return null;
  }

  public String getFirstClassName()
  {
    if (classNames != null)
    {
      return classNames[0];
    }
    return null;
  }

  public String getLastClassName()
  {
    if (classNames != null)
    {
      return classNames[classNames.length -1];
    }
    return null;
  }

  /**
   * Case-insensitive linear search that returns the first matching position; it returns -1 for a
   * null argument, for a selector without a list, or when nothing matches.
   */
  public int indexOfClassName(String className)
  {
    if (classNames != null
        && className != null)
    {
      int length = classNames.length;
      for (int i1 = 0; i1 < length; i1++)
      {
        if (className.equalsIgnoreCase(classNames[i1]))
        {
          return i1;
        }
      }
    }
    return -1;
  }

  /**
   * Resolves the node through fromNode and reports the index that the resulting NameFormat holds.
   */
  public int indexOfNode(Node node)
  {
    FormatValue value = fromNode(node);
    if (value != null)
    {
      return ((NameFormat) value).getIndex();
    }
    return -1;
  }

  /**
   * Picks the class that decides the element's format. With a list, the selector's own order wins,
   * not the element's: the selector {"b","a"} on an element with classes "a b" yields "b". Without
   * a list, the element's first class is taken. Every failed test, such as a non-ElementDOMClass
   * node, the wrong name or no classes, falls through to the default format rather than null.
   */
  public NameFormat selectorFor(Node node)
  {
    if (node instanceof ElementDOMClass)
    {
      if (nodeName == null
          || StringUtils.stringsEqual(DomUtil.getLocalName(node), nodeName, true))
      {
        ClassList classList = ((ElementDOMClass) node).getClassList();
        if (classList.getSize() > 0)
        {
          if (classNames == null)
          {
              // Without a list the first entry of the element's class list is used, and
              // selectorForValue then accepts it because no list restricts it.
              String[] objects = classList.toArray();
              if (objects != null
                  && objects.length > 0)
              {
                return selectorForValue(objects[0]);
              }
          }
          else
          {
            int length0 = classNames.length;
            for (int i1 = 0; i1 < length0; i1++)
            {
              if (classList.hasClass(classNames[i1]))
              {
                // The format carries the selector's spelling of the name, not the element's.
                return new NameFormat(this, classNames[i1]);
              }
            }
          }
        }
      }
    }
    return (NameFormat) createDefaultFormat();
  }

  /**
   * Null text gives the null format. With a list, the text must equal one of its entries or the
   * default format is returned. Without a list, any text is accepted. The caller's spelling is
   * kept in the result.
   */
  public NameFormat selectorForValue(String className)
  {
    if (className == null)
    {
      return (NameFormat) createNullFormat();
    }
    if (classNames != null)
    {
      int length = classNames.length;
      for (int i1 = 0; i1 < length; i1++)
      {
        if (StringUtils.stringsEqual(className, classNames[i1], true))
        {
          return new NameFormat(this, className);
        }
      }
      return (NameFormat) createDefaultFormat();
    }
    else
    {
      return new NameFormat(this, className);
    }
  }

  /**
   * Same index rules as getClassName, but wraps the name in a NameFormat for this selector.
   */
  public NameFormat selectorAt(int index)
  {
    if (classNames != null)
    {
      return new NameFormat(this, classNames[index]);
    }
    return null;
  }

  public NameFormat getFirstClassSelector()
  {
    if (classNames != null)
    {
      return new NameFormat(this, classNames[0]);
    }
    return null;
  }

  public NameFormat getLastClassSelector()
  {
    if (classNames != null)
    {
      return new NameFormat(this, classNames[classNames.length - 1]);
    }
    return null;
  }

  public int getFlags()
  {
    return specificity;
  }

  /**
   * The default format (created without a name) is what failed lookups return and what
   * FormatValue.getParentFormat hands out.
   */
  public FormatValue createDefaultFormat()
  {
    return new NameFormat(this);
  }

  /**
   * Unlike the default format, this one is created with an explicit null name; selectorForValue
   * returns it for null text.
   */
  public FormatValue createNullFormat()
  {
    return new NameFormat(this, null);
  }

  public FormatValue fromNode(Node node)
  {
    return selectorFor(node);
  }

  public FormatValue fromValue(String valueText)
  {
    return selectorForValue(valueText);
  }

  /**
   * Applies the same tests as selectorFor, but only reports whether they pass. Without a list, any
   * element of the right name that has at least one class matches.
   */
  public boolean matches(Node node)
  {
    if (node instanceof ElementDOMClass)
    {
      if (nodeName == null
          || StringUtils.stringsEqual(DomUtil.getLocalName(node), nodeName, true))
      {
        ClassList classList = ((ElementDOMClass) node).getClassList();
        if (classList.getSize() > 0)
        {
          if (classNames == null)
          {
            return true;
          }
          else
          {
            int length0 = classNames.length;
            for (int i1 = 0; i1 < length0; i1++)
            {
              if (classList.hasClass(classNames[i1]))
              {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * With a list, only the listed names are removed from the node; without a list, the whole class
   * attribute is dropped.
   */
  public void removeFrom(Node node)
  {
    if (classNames != null)
    {
      DomUtil.removeClassNames(node, classNames);
    }
    else
    {
      DomUtil.removeClassAttribute(node);
    }
  }

  /**
   * Rejects a list with no entries and any null or empty entry, throwing RuntimeException before
   * the array is copied.
   */
  private void checkClassNames(String classNames[])
  {
    int length = classNames.length;
    if (length == 0)
    {
      // !!! String not localized
      throw new RuntimeException("class name list may not be empty");
    }
    for (int i1 = 0; i1 < length; i1++)
    {
      if (StringUtils.isEmpty((CharSequence) classNames[i1]))
      {
        // !!! String not localized
        throw new RuntimeException("class name list may not have empty entries");
      }
    }
  }

  /**
   * Turns a null split result into an exception, so a selector never keeps a null list when it was
   * built from text.
   */
  private static String[] splitClassNames(String classNameList)
  {
    String[] split = StringUtils.split(classNameList, StringUtils.SPACE);
    if (split == null)
    {
      // !!! String not localized
      throw new RuntimeException("space separated class name list may not be empty");
    }
    return split;
  }

  /**
   * Specificity is not compared because it follows from the node name alone.
   */
  public boolean equals(Object object)
  {
    if (object == this)
    {
      return true;
    }
    if (object instanceof ClassSelector)
    {
      ClassSelector other = (ClassSelector) object;
      other.getClass();
      if (1 == 1)
      {
        other.getClass();
        if (1 == 1
            && StringUtils.stringsEqualOrSame(nodeName, other.nodeName, true)
            && StringUtils.arraysEqual(classNames, other.classNames, true))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each class name is lowercased and folded in with the usual 31 multiplier, and then the
   * lowercased node name is XORed in. The result is computed once and cached.
   */
  public int hashCode()
  {
    if (cachedHashCode == 0)
    {
      int result = 0;
      if (classNames != null)
      {
        for (int i = 0; i < classNames.length; i++)
        {
          result = result * 31 + (classNames[i].toLowerCase().hashCode());
        }
      }
      if (nodeName != null)
      {
        result = result ^ (nodeName.toLowerCase().hashCode());
      }
      // Mixes in two fixed constants. A zero result is then bumped to 1 so that zero can keep
      // meaning "not computed".
      result = (result ^ 0xf0f0f0f ^ 0xf0f0f0f0);
      if (result == 0)
      {
        result++;
      }
      cachedHashCode = result;
    }
    return cachedHashCode;
  }

  /**
   * A selector with node name "p" and names {"a","b"} prints its simple class name followed by
   * [nodeName=p,classNameList=[a,b]]; without a node name that part is left out, and a null list
   * prints as classNameList=[null].
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(GeneralUtils.getClassSimpleName(getClass()));
    buffer.append("[");
    if (nodeName != null)
    {
      buffer.append("nodeName=");
      buffer.append(nodeName);
      buffer.append(",");
    }
    buffer.append("classNameList=[");
    if (classNames != null)
    {
      int length = classNames.length;
      if (length > 0)
      {
        buffer.append(classNames[0]);
        for (int i1 = 1; i1 < length; i1++)
        {
          buffer.append(",");
          buffer.append(classNames[i1]);
        }
      }
    }
    else
    {
      buffer.append("null");
    }
    buffer.append("]]");
    return buffer.toString();
  }
}
