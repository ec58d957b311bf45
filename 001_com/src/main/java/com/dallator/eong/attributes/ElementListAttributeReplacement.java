/*
 * Applies JSON attribute sets to the nodes of a list by running one BlockAttributeReplacement per
 * element, so each element ends up with exactly the attributes named for it. A JSON array pairs
 * node i with object i; when no array is set, one JSON object is applied to every node. Text nodes
 * are redirected to their parent and attribute nodes to their owner, and anything that is still
 * not an element is skipped.
 */
package com.dallator.eong.attributes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This edit operation replaces the old attributes from a list of selected
 * node elements with a new list of attributes.
 */

public class ElementListAttributeReplacement extends EditOperation {
  /**
   * Kit handed to each nested BlockAttributeReplacement built during perform.
   */
  private XMLEditorKit editorKit;
  private NodeList nodeList = null;

  private JSONArray jsonArray = null;
  private JSONObject jsonObject = null;

  public ElementListAttributeReplacement(XMLEditorKit editorKit) {
    super(editorKit, "Element List Attribute Replacement");
    this.editorKit = editorKit;
  }

  public void setNodeList(NodeList list) {
    nodeList = list;
  }
  
  public void setJsonArray(JSONArray jsonArray) {
    this.jsonArray = jsonArray;
  }  
  
  public void setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }
  
  @Override
  public void performEditOperation() {
    if (nodeList != null) {
      int attributeSetCount;
      int nodeCount = nodeList.getLength();
      Node node;
      int count;
      BlockAttributeReplacement blockAttributeReplacement;
      JSONObject replacementAttributes;

      // The array takes precedence: when both setters were used, the single JSON object is
      // ignored, even if the array is empty.
      if (jsonArray != null) {
        attributeSetCount = jsonArray.length();
        // Only the shorter of the two lists is walked. With 5 nodes and 2 objects, just the first
        // 2 nodes change; with 2 nodes and 5 objects, the extra 3 objects are unused.
        count = attributeSetCount > nodeCount ? nodeCount : attributeSetCount;

        if (attributeSetCount > 0) {
          for (int i = 0; i < count; i++) {
            node = nodeList.item(i);
            // Text nodes are changed to their parent and attribute nodes to their owner element,
            // so the attributes go on the element that holds them.
            if (node.getNodeType() == Node.TEXT_NODE 
                  || node.getNodeType() == Node.ATTRIBUTE_NODE) {
              node = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
              
            }
            // optJSONObject yields null for an entry that is not an object, and a null set makes
            // the nested replacement remove all of that element's attributes.
            replacementAttributes = jsonArray.optJSONObject(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) { 
              blockAttributeReplacement = new BlockAttributeReplacement(editorKit);
              blockAttributeReplacement.setTargetNode(node);
              blockAttributeReplacement.setReplacementAttributes(replacementAttributes);
              blockAttributeReplacement.performEditOperation();
            }
          }    
        }
      }else{
        if(jsonObject != null){
          for (int i = 0; i < nodeCount; i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.TEXT_NODE 
                    || node.getNodeType() == Node.ATTRIBUTE_NODE) {
                node = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
                
              }
              replacementAttributes = jsonObject;
              if (node.getNodeType() == Node.ELEMENT_NODE) { 
                blockAttributeReplacement = new BlockAttributeReplacement(editorKit);
                blockAttributeReplacement.setTargetNode(node);
                blockAttributeReplacement.setReplacementAttributes(replacementAttributes);
                blockAttributeReplacement.performEditOperation();
              }            
            }
        }
      }
    }
  }  
}
