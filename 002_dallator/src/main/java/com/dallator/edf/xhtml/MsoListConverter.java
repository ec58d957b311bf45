package com.dallator.edf.xhtml;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Flattens Word-style lists into plain nested ul/ol markup. State is kept per instance and
 * persists across calls to normalize, so counters and root lists carry over between runs on the
 * same converter.
 */
public class MsoListConverter {
  private Vector levelCounters = new Vector();
  private Vector levelListElements = new Vector();
  private Vector levelFormats = new Vector();
  private Vector levelNumberFormats = new Vector();
  private HashSet emittedListKeys = new HashSet();
  /**
   * Separator used to pack a list tag's name and its attribute name/value pairs into one rolisttag
   * value; it is split again when the list element is rebuilt.
   */
  private static final String ATTRIBUTE_DELIMITER = "ROdelimRO";

  public MsoListConverter() {
  }

  /**
   * The order matters: level formats must be read from the stylesheets before lists are built, and
   * list items must be tagged and their ul/ol parents unwrapped before buildNumberedLists regroups
   * them.
   */
  public void normalize(Node p_node) {
    applyListLevelStyles(p_node);
    tagMsoListItems(p_node);
    buildNumberedLists(p_node);
  }

  private void applyListLevelStyles(Node p_subtree) {
    try {
      Node base = null;
      if (p_subtree instanceof Document) base = ((Document)p_subtree).getDocumentElement();
      else base = p_subtree.getOwnerDocument().getDocumentElement();
      // Look up matching stylesheets from document
      StyleSheetList sss = ((HTMLDocumentImpl)base.getOwnerDocument()).getEmbeddedStyleSheets();
      for (int ii = 0; ii < sss.getLength(); ii++) {
        CSSStyleSheetImpl cssss = (CSSStyleSheetImpl)sss.item(ii);
        // Parse through stylesheets looking for list specific CSS rules,
        // in the form of @list + level
        for (int j = 0; j < cssss.getChildCount(); j++) {
          CSSRuleListImpl cssrl = (CSSRuleListImpl)cssss.getChild(j);
          for (int k = 0; k < cssrl.getChildCount(); k++) {
            AbstractCSSRule csar = (AbstractCSSRule)cssrl.item(k);
            // Only rules that start with "@list" and carry ":level" after the first character are
            // read.
            if (csar.getCssText().toLowerCase().startsWith("@list") && csar.getCssText().toLowerCase().indexOf(":level") > 0) {
              java.util.StringTokenizer tokens = new java.util.StringTokenizer(csar.getCssText(), "{;}");
              String token = tokens.nextToken().trim();
              // Parse list and level numbers from the rule selector
              int listno = 1;
              // The list number starts at index 7, just past "@list l", so "@list l3:level2" gives
              // 3. If it cannot be parsed it stays at 1.
              try { listno = Integer.parseInt(token.substring(7, token.indexOf(":"))); }
              catch (Throwable ignore) { }
              int levelno = 1;
              try {
                // Takes the digits right after "level", so "level2 {" gives 2. If there are no
                // digits the parse fails and the level stays at 1.
                token = token.substring(token.indexOf("level") + 5);
                int nondigitindex = 0;
                while (nondigitindex < token.length() && Character.isDigit(token.charAt(nondigitindex))) nondigitindex++;
                levelno = Integer.parseInt(token.substring(0, nondigitindex));
              }
              catch (Throwable ignore) { }
              // Pad list style vector if necessary
              while (levelNumberFormats.size() < listno + 1) levelNumberFormats.add(new Vector());
              // Slot 0 of levelNumberFormats is padding, because list numbers are used directly as
              // indexes.
              Vector levels = (Vector)levelNumberFormats.get(listno);
              while (levels.size() < levelno) levels.add("");
              // Search the rule's declarations for mso-level-number-format
              while (tokens.hasMoreTokens()) {
                String name = tokens.nextToken().trim();
                // Only the first matching declaration is used. The stored value is everything
                // after its first colon, untrimmed.
                if (name.indexOf("mso-level-number-format") > -1) {
                  // Remove any existing specs at this index
                  levels.removeElementAt(levelno - 1);
                  // and insert the new format
                  levels.add(levelno - 1, name.substring(name.indexOf(":") + 1));
                  // and store it back into levelNumberFormats
                  levelNumberFormats.remove(listno);
                  levelNumberFormats.add(listno, levels);
                  break;
                }
              }
            }
          }
        }
      }
    } catch (Throwable TODO) { TODO.printStackTrace(); }
  }

  /**
   * Works bottom-up. It stamps each MSO list item with rotype and rolisttag so its bullet type and
   * original ul/ol can be rebuilt later, then unwraps the parent list.
   */
  private void tagMsoListItems(Node base) {
    try {
      NodeList children = base.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node childNode = children.item(i);
        tagMsoListItems(childNode);
        // The recursive call may unwrap the child, which detaches it and shifts its siblings.
        // Stepping back by one keeps the next sibling from being skipped.
        if (childNode.getParentNode() == null) i--; // Compensate, if node was removed
      }
      Element lielement;
      if ((base.getNodeType() == Node.ELEMENT_NODE) &&
      (((Element)base).getNodeName().equalsIgnoreCase("ul") || ((Element)base).getNodeName().equalsIgnoreCase("ol"))) {
        // Re-fetch children after the recursion
        children = base.getChildNodes();
        // Determine if list is MSO derived
        String compstr = ((Element)base).getAttribute("style");
        boolean ismsolist = false;
        if (compstr.indexOf("mso-list") > -1 && compstr.indexOf("lfo") > -1 && compstr.indexOf("level") > -1) ismsolist = true;
        for (int i = 0; i < children.getLength(); i++) {
          Node litem = children.item(i);
          if ((litem.getNodeType() == Node.ELEMENT_NODE) &&
          (((Element)litem).getNodeName().equalsIgnoreCase("li"))) {
            lielement = (Element)litem;
            // Verify that the item is an MSO list member
            compstr = ((Element)litem).getAttribute("style");
            if (compstr.indexOf("mso-list") > -1 && compstr.indexOf("lfo") > -1 && compstr.indexOf("level") > -1) {
              ismsolist = true;
              // Items that were already tagged keep their first values, so running this again does
              // not overwrite them.
              if (StringUtils.isEmpty(lielement.getAttribute("rotype")) && StringUtils.isEmpty(lielement.getAttribute("rolisttag"))) {
                // Determine bullet type
                if (((Element)base).getNodeName().equalsIgnoreCase("ol")) {
                  // An ol without a type defaults to "1". A ul gets "." as its bullet marker.
                  lielement.setAttribute("rotype", StringUtils.isEmpty(((Element)base).getAttribute("type")) ? "1" : ((Element)base).getAttribute("type"));
                }
                else {
                  // Preset to bullet
                  lielement.setAttribute("rotype", ".");
                }
                // Save list name
                String tagstr = ((Element)base).getNodeName().toLowerCase();
                // Store list attributes along with the list name
                NamedNodeMap attributes = ((Element)base).getAttributes();
                // Example: <ol type="a"> becomes "ol" + delimiter + "type" + delimiter + "a".
                if (attributes.getLength() > 0) {
                  StringBuffer tagbuffer = new StringBuffer(tagstr);
                  for (int j = 0; j < attributes.getLength(); j++) {
                    tagbuffer.append(ATTRIBUTE_DELIMITER).append(attributes.item(j).getNodeName());
                    tagbuffer.append(ATTRIBUTE_DELIMITER).append(attributes.item(j).getNodeValue());
                  }
                  tagstr = tagbuffer.toString();
                }
                lielement.setAttribute("rolisttag", tagstr);
              }
            }
          }
        }
        // A list is unwrapped if the list itself or any one of its li children carries the
        // mso-list style, and all of its children are lifted out with it.
        if (ismsolist) {
          DomUtil.unwrap(base);
        }
      }
    } catch (Exception TODO) { TODO.printStackTrace(); }
  }

  /**
   * Works bottom-up over the subtree, wrapping each element that has level, lfo and mso-list in
   * its style attribute into nested ul/ol/li elements. Items with the same lfo number share one
   * root list while they stay adjacent.
   */
  private void buildNumberedLists(Node node) {
    try {
      Node child = node.getFirstChild();
      while (child != null) {
        // The next sibling is saved first because the recursive call may move or unwrap the child.
        Node nextNode = child.getNextSibling();
        buildNumberedLists(child);
        child = nextNode;
      }
      // Convert elements carrying an mso-list style
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Node bote = (node.hasAttributes() ? node.getAttributes().getNamedItem("style") : null);
        if (bote == null) return;
        String compstr = bote.toString();
        int levindex = compstr.indexOf("level");
        int lfoindex = compstr.indexOf("lfo");
        int listindex = compstr.indexOf("mso-list");
        if (levindex > -1 && lfoindex > -1 && listindex > -1) {
          removeBookmarks(node);
          String relnamespace = DomUtil.getEffectiveNamespace(node);
          // Parse the level, lfo and list numbers from the style
          String rest = compstr.substring(levindex + 4);
          int index = 0;
          while (!Character.isDigit(rest.charAt(index))) index++;
          int nondigitindex = index;
          while (Character.isDigit(rest.charAt(nondigitindex))) nondigitindex++;
          int level = Integer.parseInt(rest.substring(index, nondigitindex));
          rest = compstr.substring(lfoindex + 2);
          index = 0;
          while (!Character.isDigit(rest.charAt(index))) index++;
          nondigitindex = index;
          while (Character.isDigit(rest.charAt(nondigitindex))) nondigitindex++;
          int lfoid = Integer.parseInt(rest.substring(index, nondigitindex));
          rest = compstr.substring(listindex + 7);
          index = 0;
          while (!Character.isDigit(rest.charAt(index))) index++;
          nondigitindex = index;
          while (Character.isDigit(rest.charAt(nondigitindex))) nondigitindex++;
          int msoid = Integer.parseInt(rest.substring(index, nondigitindex));
          // Pad lfo vector for this object if necessary
          while (levelCounters.size() < lfoid) levelCounters.add(new Vector());
          // Get list count for this level
          Vector levelVec = (Vector)levelCounters.get(lfoid - 1); // lfoId starts from 1, Vector at 0
          // Pad levelCounters vector for this list, if necessary
          while (levelVec.size() < level) levelVec.add(new Integer(0));
          // Increment existing item at level, ie levelId - 1
          int referenceint = ((Integer)levelVec.get(level - 1)).intValue() + 1;
          levelVec.remove(level - 1);
          levelVec.add(level - 1, new Integer(referenceint));
          // Remove higher integers from list
          while (levelVec.size() > level) levelVec.remove(level);
          // Pad listElements vector for this object if necessary
          while (levelListElements.size() < lfoid) levelListElements.add(null);
          // Get the current root list element for this lfo
          Element topListEl = (Element)levelListElements.get(lfoid - 1);
          // Pad list style vector if necessary
          while (levelFormats.size() < lfoid) levelFormats.add(new Vector());
          Vector formatVec = (Vector)levelFormats.get(lfoid - 1);
          String newKey = "MsoList" + msoid + "Lfo" + lfoid + ";";
          // Number formats from the stylesheet are copied into this lfo's format list only the
          // first time a given msoid/lfo pair is seen.
          if (!emittedListKeys.contains(newKey)) {
            emittedListKeys.add(newKey);
            // Pre-load this master list style, since we know it
            if (msoid < levelNumberFormats.size()) {
              Vector leveles = (Vector)levelNumberFormats.get(msoid);
              while (formatVec.size() < leveles.size()) formatVec.add("");
              for (int ii = 0; ii < leveles.size(); ii++) {
                String formatType = (String)leveles.get(ii);
                // Map the mso number format to an HTML list type
                formatVec.remove(ii);
                // Handle vanilla numerical lists
                if (formatType == null || formatType.length() < 1) formatVec.add(ii, "1");
                else if (formatType.equals("upper-roman") || formatType.equals("roman-upper")) formatVec.add(ii, "I");
                else if (formatType.equals("lower-roman") || formatType.equals("roman-lower")) formatVec.add(ii, "i");
                else if (formatType.equals("upper-alpha") || formatType.equals("alpha-upper")) formatVec.add(ii, "A");
                else if (formatType.equals("lower-alpha") || formatType.equals("alpha-lower")) formatVec.add(ii, "a");
                else formatVec.add(ii, "bullet"); // Anything else is treated as a bullet
              }
            }
            while (formatVec.size() < level) formatVec.add("");
            levelFormats.remove(lfoid - 1);
            levelFormats.add(lfoid - 1, formatVec);
          }
          // Pad object vector up to new level, if necessary
          while (formatVec.size() < level) formatVec.add("");
          // Retrieve format data from style object
          String lformat = (String)formatVec.get(level - 1);
          // Check list style if need be
          if (lformat == null || lformat.length() < 1) {
            // First, check for RoTag
            lformat = ((Element)node).getAttribute("rotype");
            formatVec.remove(level - 1);
            formatVec.add(level - 1, lformat);
          }
          // Derive the format from the last letter or digit of the first span text
          if (lformat == null || lformat.length() < 1) {
            String spanText = findFirstSpanText(node.getFirstChild());
            if (spanText != null && spanText.length() > 0) {
              lformat = spanText.substring(0, 1);
              for (int ii = spanText.length() - 1; ii >= 0; ii--) {
                if (Character.isLetterOrDigit(spanText.charAt(ii))) {
                  lformat = "" + spanText.charAt(ii);
                  break;
                }
              }
            }
            formatVec.remove(level - 1);
            formatVec.add(level - 1, lformat);
          }
          // Find the previous sibling element
          Node previousElement = node.getPreviousSibling();
          while (previousElement != null 
          && previousElement.getNodeType() != Node.ELEMENT_NODE) previousElement = previousElement.getPreviousSibling();

          Element currelem = null;
          // A new root list is started unless the previous sibling element is the current root for
          // this lfo. Any other element in between starts a fresh list.
          if (topListEl == null || previousElement == null || !topListEl.equals(previousElement)) {
            // Create initial list with appropriate number of descents
            Element listelem = null; // List element for each level above the new list
            int respawns = 0; // Track how many elements we've created, so we can return to root
            for (int ii = 0; ii < level - 1; ii++) {
              // Determine type of ul/ol as appropriate
              String ilformat = (String)formatVec.get(ii);
              if (ilformat != null) lformat = ilformat;
              // Any single character other than "." means an ordered list of that type. "bullet",
              // an empty value or "." gives a ul.
              if (lformat != null && lformat.length() == 1 && !lformat.equals(".")) {
                listelem = node.getOwnerDocument().createElementNS(relnamespace, "ol");
                Node bone = node.getOwnerDocument().createAttribute("type");
                bone.setNodeValue(lformat);
                listelem.setAttributeNode((Attr)bone);
              }
              else {
                listelem = node.getOwnerDocument().createElementNS(relnamespace, "ul");
              }
              if (currelem != null) currelem.appendChild(listelem);
              currelem = listelem;
              respawns++;

              // Now append a dummy <li> item to hold the next level
              Element dummyLi = node.getOwnerDocument().createElementNS(relnamespace, "li");

              // Mark the dummy <li> element with a class
              Node dummyC = dummyLi.getOwnerDocument().createAttribute("class");
              dummyC.setNodeValue("MsoListParagraphCxSpMiddle");
              dummyLi.setAttributeNode((Attr)dummyC);

              // Each wrapper li for a missing outer level gets a class and filler text so it is
              // not left empty.
              Node dummyC2 = dummyLi.getOwnerDocument().createTextNode(StringUtils.FILLER_TEXT);
              dummyLi.appendChild(dummyC2);

              currelem.appendChild(dummyLi);
              currelem = dummyLi;
              respawns++;
            }
            // Get final format, set details
            String ilformat = (String)formatVec.get(level - 1);
            if (ilformat != null) lformat = ilformat;

            // The new list goes into the innermost dummy <li>, if any
            Element parentLi = currelem;

            // Recreate the original list tag, if one was stored
            String myRoTag = ((Element)node).getAttribute("rolisttag");
            // An item that carries rolisttag gets its original list tag and attributes back, and
            // no start attribute is added. If a name or value was empty, the split drops it and
            // the pairs go out of step.
            if (myRoTag != null && myRoTag.length() > 1) {
              // Convert into list
              String[] tokens = myRoTag.split(ATTRIBUTE_DELIMITER);
              // First value is list type
              currelem = node.getOwnerDocument().createElementNS(relnamespace, tokens[0].toLowerCase());
              for (int ii = 1; ii < tokens.length; ii += 2) {
                Node bone = currelem.getOwnerDocument().createAttribute(tokens[ii]);
                bone.setNodeValue(tokens[ii + 1]);
                currelem.setAttributeNode((Attr)bone);
              }
            }
            else if (lformat != null && lformat.length() == 1 && !lformat.equals(".")) {
              currelem = node.getOwnerDocument().createElementNS(relnamespace, "ol");
              // Add the list type
              Node bone = node.getOwnerDocument().createAttribute("type");
              bone.setNodeValue(lformat);
              currelem.setAttributeNode((Attr)bone);
              // Add start attribute if counter is not 1 for this list
              if (referenceint > 1) {
                Node bone2 = node.getOwnerDocument().createAttribute("start");
                bone2.setNodeValue("" + referenceint);
                currelem.setAttributeNode((Attr)bone2);
              }
            }
            else {
              currelem = node.getOwnerDocument().createElementNS(relnamespace, "ul");
            }
            if (parentLi != null) parentLi.appendChild(currelem);

            // Find root element and place it before the node
            Element rootelem = currelem;
            // Climbs back past every created ul and wrapper li, so the outermost one is inserted
            // in front of the node.
            for (int ii = 0; ii < respawns; ii++) rootelem = (Element)rootelem.getParentNode();
            node.getParentNode().insertBefore(rootelem, node);

            // Save as current root list
            levelListElements.remove(lfoid - 1);
            levelListElements.add(lfoid - 1, rootelem);
          }
          else {
            // Descend the existing root list down to the current level
            Element currchild = topListEl;
            int compaindent = 0;
            while (compaindent < level - 1) {
              // Attach to the last existing <li> child element, or add a dummy one
              Element childElem = null;
              // Goes down through the last li at each level, and reuses its last child when that
              // is a ul or ol.
              if (currchild.getLastChild() != null && currchild.getLastChild().getNodeType() == Node.ELEMENT_NODE
              && currchild.getLastChild().getNodeName().endsWith("li")) {
                childElem = (Element)currchild.getLastChild();
              }
              else {
                childElem = node.getOwnerDocument().createElementNS(relnamespace, "li");
                // Mark the dummy <li> element with a class
                Node dummyC = childElem.getOwnerDocument().createAttribute("class");
                dummyC.setNodeValue("MsoListParagraphCxSpMiddle");
                childElem.setAttributeNode((Attr)dummyC);

                Node dummyC2 = childElem.getOwnerDocument().createTextNode(StringUtils.FILLER_TEXT);
                childElem.appendChild(dummyC2);

                currchild.appendChild(childElem);
              }
              // Follow an existing sublist, or create one
              if (childElem.getLastChild() != null && childElem.getLastChild().getNodeType() == Node.ELEMENT_NODE
              && (childElem.getLastChild().getNodeName().equals("ul")
              || childElem.getLastChild().getNodeName().equals("ol"))) {
                currchild = (Element)childElem.getLastChild();
              }
              else {
                // Determine format of the current level
                String ilformat3 = (String)formatVec.get(level - 1);
                if (ilformat3 != null) lformat = ilformat3;
                if (lformat != null && lformat.length() == 1 && !lformat.equals(".")) {
                  currchild = node.getOwnerDocument().createElementNS(relnamespace, "ol");
                  // Add the list type
                  Node bone = node.getOwnerDocument().createAttribute("type");
                  bone.setNodeValue(lformat);
                  currchild.setAttributeNode((Attr)bone);
                  // Add start attribute if counter is not 1 for this list
                  if (referenceint > 1) {
                    Node bone2 = node.getOwnerDocument().createAttribute("start");
                    bone2.setNodeValue("" + referenceint);
                    currchild.setAttributeNode((Attr)bone2);
                  }
                  childElem.appendChild(currchild);
                }
                else {
                  currchild = node.getOwnerDocument().createElementNS(relnamespace, "ul");
                  // This appends to previous <li> element
                  childElem.appendChild(currchild);
                }
              }
              compaindent++;
            }
            currelem = currchild;
          }
          // For elements that are not li, the first child is removed, which drops the first child
          // (the marker content) before the node's children are moved into the new li.
          if (!node.getNodeName().equalsIgnoreCase("li")) {
            node.removeChild(node.getFirstChild());
          }

          // Get class, so we can copy it to <li> elements
          String className = ((Element)node).getAttribute("class");

          Element rix = currelem.getOwnerDocument().createElementNS(relnamespace, "li");
          // Propagate original tag's class
          if (className != null && className.length() > 0) {
            Node bone = node.getOwnerDocument().createAttribute("class");
            bone.setNodeValue(className);
            rix.setAttributeNode((Attr)bone);
          }
          currelem.appendChild(rix);

          // The node is moved into the new li and then unwrapped, so only its children stay inside
          // the li.
          rix.appendChild(node);

          DomUtil.unwrap(node);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Depth-first search for the first span that has a non-blank direct text child. Non-breaking
   * spaces count as blank. Returns null if no such span exists.
   */
  private String findFirstSpanText(Node myNode) {
    String tempText = null;
    NodeList children = myNode.getChildNodes();
    if (children != null) {
      if (myNode.getNodeType() == Node.ELEMENT_NODE && myNode.getNodeName().equalsIgnoreCase("span")) {
        for (int ii = 0; ii < children.getLength(); ii++) {
          if (DomUtil.isTextNode(children.item(ii))) {
            tempText = children.item(ii).getNodeValue();
            if (tempText != null) {
              tempText = tempText.replace('\u00a0', ' ');
              tempText = tempText.trim();
              if (tempText.length() > 0) return tempText;
            }
          }
        }
      }
      for (int ii = 0; ii < children.getLength(); ii++) {
        tempText = findFirstSpanText(children.item(ii));
        if (tempText != null) return tempText;
      }
    }
    return null;
  }

  /**
   * Repeatedly unwraps children whose style is a single mso-bookmark declaration, or that have a
   * name attribute, until one pass finds none. Only direct children are checked, but unwrapping
   * can bring nested ones up to be checked on the next pass.
   */
  private void removeBookmarks(Node node) {
    String compstr = "";
    boolean nomo = false;
    // Unwrap bookmark and named child elements until none are left
    while (nomo == false) {
      nomo = true;
      NodeList children = node.getChildNodes();
      for (int ii = children.getLength() - 1; ii > -1; ii--) {
        Node theParent = children.item(ii);
        if (theParent instanceof Element) {
          compstr = ((Element)theParent).getAttribute("style");
          if ((compstr.startsWith("mso-bookmark") && compstr.indexOf(";") < 0)
          || ((Element)theParent).getAttribute("name").length() > 0) {
            DomUtil.unwrap(theParent);
            nomo = false;
          }
        }
      }
    }
  }
}
