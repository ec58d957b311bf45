package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
* A NodePropertyTuple is a combination of NodeProperty's that describes a specific Node type
* It consists of the following elements
*    - An optional identifier
*    - A NameProperty that matches a Node's name (or null if no matching is checked)
*    - Optional 0 or more NodeProperties describing attributes and styles
*/
public final class NodePropertyTuple
{

  //~ Instance/static variables ..............................................................................................

  /* Immutable instance variables set by ctor */
  final String         identifier;             // may be null
  final NameProperty   nameProperty;           // may be null
  final NodeProperty[] attrBasedProperties;    // may be null
  private final int    nodePropertyTypes;

  /* Cached instance variables */
  private int hashCached;


  //~ Constructors ...........................................................................................................

  /**
   * Creates a new NodePropertyTuple instance.
   *
   * @param  identifier Optional identifier for this Tuple
   * @param  nodeProperty A node property, name or not
   *
   */
  public NodePropertyTuple(String identifier, NodeProperty nodeProperty)
  {
    // A tuple must hold at least one property; null is rejected here rather than failing later in
    // isFormatted.
    if (nodeProperty == null)
    {
      throw new RuntimeException("nodeProperty must be specified");
    }
    this.identifier = identifier; // may be null!
    // A name property goes into its own slot and everything else into the attribute array, so
    // isFormatted and addFormat can treat the two kinds differently.
    if (nodeProperty.isNameProperty())
    {
      this.nameProperty        = (NameProperty)nodeProperty;
      this.attrBasedProperties = null;
    }
    else
    {
      this.nameProperty        = null;
      this.attrBasedProperties = new NodeProperty[] { nodeProperty };
    }
    // With a single property, the tuple's type bits are just that property's type.
    this.nodePropertyTypes = nodeProperty.getType();
  }


  /**
   * Creates a new NodePropertyTuple instance.
   *
   * @param  identifier Optional identifier for this Tuple
   * @param  nodeProperties list of 1 or more node properties
   *
   */
  public NodePropertyTuple(String identifier, NodeProperty[] nodeProperties)
  {
    // An empty array is rejected like null, so every tuple holds at least one property.
    if (nodeProperties == null || nodeProperties.length == 0)
    {
      throw new RuntimeException("nodeProperties must be specified");
    }
    this.identifier = identifier; // may be null!
    NameProperty nameProp = null;
    ArrayList<NodeProperty> props = null;
    int types = 0;
    // Each property's type bits are ORed together. For example, a type-4 property plus a type-1
    // property gives 5.
    for (NodeProperty np : nodeProperties)
    {
      if (np.isNameProperty())
      {
        // At most one name property is allowed, because a node has only one name to match against.
        if (nameProp != null)
        {
          throw new RuntimeException("Multiple node name properties are not allowed");
        }
        nameProp = (NameProperty)np;
      }
      else
      {
        if (props == null)
        {
          props = new ArrayList<NodeProperty>();
        }
        props.add(np);
      }
      types |= np.getType();
    }
    this.nameProperty = nameProp; // may be null!
    // The array is built only if at least one non-name property was seen. Otherwise it stays null,
    // and getAttrBasedPropertyCount reports 0.
    if (props != null)
    {
      final int size = props.size();
      this.attrBasedProperties = new NodeProperty[size];
      for (int i = 0; i < size; i++)
      {
        attrBasedProperties[i] = props.get(i);
      }
    }
    else
    {
      this.attrBasedProperties = null;
    }
    this.nodePropertyTypes = types;
  }


  //~ Methods ................................................................................................................

  /**
   * Returns optional tuple identifier.
   *
   * @return  The optional identifier.
   *
   */
  public String getIdentifier()
  {
    return identifier;
  }


  /**
   * Returns nameProperty (may be null).
   *
   * @return the nameProperty
   *
   */
  public NameProperty getNameProperty()
  {
    return nameProperty;
  }


  public int getAttrBasedPropertyCount()
  {
    // A null array means there are no attribute-based properties, so the count is 0.
    return attrBasedProperties != null ? attrBasedProperties.length : 0;
  }


  public NodeProperty getAttrBasedProperty(int index)
  {
    return attrBasedProperties != null ? attrBasedProperties[index] : null;
  }


  /**
   * Returns number of nameProperty / attrBasedProperties.
   *
   * @return the number of properties of this Tuple
   *
   */
  public int getPropertyCount()
  {
    return attrBasedProperties != null ? (nameProperty != null ? attrBasedProperties.length + 1 : attrBasedProperties.length) : 1;
  }


  public int getNodePropertyTypes()
  {
    return nodePropertyTypes;
  }


  /**
   * Every property must match, the name first and then each attribute-based one in order. Any
   * single mismatch fails the whole tuple.
   */
  public boolean isFormatted(Node node)
  {
    if (nameProperty != null)
    {
      if (!nameProperty.isFormatted(node))
      {
        return false;
      }
    }
    if (attrBasedProperties != null)
    {
      for (int i = 0, size = attrBasedProperties.length; i < size; i++)
      {
        if (!attrBasedProperties[i].isFormatted(node))
        {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Only attribute-based properties are applied. The name property is used for matching but is
   * never written to the node.
   */
  public void addFormat(Node node)
  {
    if (attrBasedProperties != null)
    {
      for (int i = 0, size = attrBasedProperties.length; i < size; i++)
      {
        attrBasedProperties[i].addFormat(node);
      }
    }
  }


  /**
   * Mirrors addFormat: only attribute-based properties are removed, and the node name is left
   * unchanged.
   */
  public void removeFormat(Node node)
  {
    if (attrBasedProperties != null)
    {
      for (int i = 0, size = attrBasedProperties.length; i < size; i++)
      {
        attrBasedProperties[i].removeFormat(node);
      }
    }
  }


  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof NodePropertyTuple)
    {
      NodePropertyTuple other = (NodePropertyTuple)obj;
      return StringToolkit.objectEquals(this.identifier, other.identifier, true)
          && SystemToolkit.objectEquals(this.nameProperty, other.nameProperty)
          && SystemToolkit.arrayEquals(this.attrBasedProperties, other.attrBasedProperties);
    }
    else
    {
      return false;
    }
  }


  public int hashCode()
  {
    // A hash of 0 means not yet computed, so a tuple whose hash really is 0 recomputes it on every
    // call. This is harmless because all inputs are final.
    if (hashCached == 0)
    {
      int code = 0;
      if (identifier != null)
      {
        code = identifier.hashCode();
      }
      if (nameProperty != null)
      {
        // Each part is folded in with multiplier 2011. For an identifier hash h, name hash n and
        // one attribute hash a, the result is (2011*h + n)*2011 + a.
        code = 2011 * code + nameProperty.hashCode();
      }
      if (attrBasedProperties != null)
      {
        for (int i = 0, size = attrBasedProperties.length; i < size; i++)
        {
          code = 2011 * code + attrBasedProperties[i].hashCode();
        }
      }
      hashCached = code;
    }
    return hashCached;
  }


  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("[");
    result.append(identifier);
    result.append("=");
    if (nameProperty != null)
    {
      result.append(nameProperty);
    }
    if (attrBasedProperties != null)
    {
      if (nameProperty != null)
      {
        result.append(",");
      }
      final int size = attrBasedProperties.length;
      // When the array is non-null it holds at least one entry, so index 0 is always present.
      result.append(attrBasedProperties[0]);
      for (int i = 1; i < size; i++)
      {
        result.append(",");
        result.append(attrBasedProperties[i]);
      }
    }
    result.append("]");
    return result.toString();
  }

}
