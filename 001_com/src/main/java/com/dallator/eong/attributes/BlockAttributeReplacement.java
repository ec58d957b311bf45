/*
 * Replaces the attribute set of one element with the name/value pairs of a JSON object when the
 * operation runs. The target comes from setTargetNode and the pairs from setReplacementAttributes,
 * and both must be set before perform. Existing attributes are indexed by name. Each JSON entry
 * then updates or adds its attribute, and any attribute the JSON did not name is removed at the
 * end.
 */
package com.dallator.eong.attributes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BlockAttributeReplacement extends EditOperation {
  private Element targetElement;

  private JSONObject replacementAttributes;

  public BlockAttributeReplacement() {
    this(null);
  }

  public BlockAttributeReplacement(XMLEditorKit editorKit) {
    super(editorKit, "Block Element Attribute Replacement");
  }

  public void setReplacementAttributes(JSONObject replacementAttributes) {
    this.replacementAttributes = replacementAttributes;
  }

  /**
   * The node must not be null. A non-element node clears the target, so perform then does nothing.
   */
  public void setTargetNode(Node targetNode) {
    if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
      targetElement = (Element) targetNode;
    } else {
      targetElement =null;
    }
  }
  
  @Override
  public void performEditOperation() {
    if (targetElement != null) {
      // Update boundary container list.
      
      setBoundaryContainerList(getBoundaryContainerList());

      NamedNodeMap attributes = targetElement.getAttributes();
      Map oldAttributes = null;
      Attr attrNode;
      String name;

      // Build hash table of old attributes. 

      if (attributes != null) {
        // Entries are taken out of this map as the JSON names them, so what remains afterwards is
        // exactly the set of attributes to drop.
        oldAttributes = new HashMap(attributes.getLength());
  
        for (int a = 0, max = attributes.getLength(); a < max; a++) {
          attrNode = (Attr) attributes.item(a);
          oldAttributes.put(attrNode.getName(), attrNode);
        }
      }

      if (replacementAttributes != null) {
        JSONArray attributeNames = replacementAttributes.names();
        String value;
        if (attributeNames != null) {
          int count = attributeNames.length();

          for (int i = 0; i < count; i++) {
            name = null;
            value = null;

            try {
              name = (String) attributeNames.get(i);
              value = replacementAttributes.getString(name);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // An entry whose name was read but whose value could not be read is skipped and left
            // in the map, so an old attribute of that name is still removed below.
            if (name != null && value != null && name.length() > 0) {

              attrNode = oldAttributes != null ? (Attr) oldAttributes.remove(name) : null;
              
              // The string value "null" means delete. Example: with a="1" b="2" and JSON
              // {"a":"x","c":"null"}, a becomes x, c is removed if present, and b is dropped in
              // the final loop.
              if (!value.equals("null")) {
                if (attrNode != null) {
                  attrNode.setNodeValue(value);
                } else {
                  targetElement.setAttribute(name, value);
                }
              } else {
                targetElement.removeAttribute(name);
              }
            }
          }
        }
      }

      // Remove old attributes that are not in the list. 
      
      Iterator iterator;
      // With a null or empty JSON object, every old attribute stays in the map and is removed
      // here.
      if (oldAttributes != null && oldAttributes.size() > 0) {
        for (iterator = oldAttributes.values().iterator();
               targetElement != null && iterator.hasNext();) {
          targetElement.removeAttributeNode((Attr) iterator.next());
        }
      }
    }
  }
}
