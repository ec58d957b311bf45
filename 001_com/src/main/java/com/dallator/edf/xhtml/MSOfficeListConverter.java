/*
 * Rebuilds nested HTML lists from Word-exported HTML, where list items appear as elements whose
 * style attribute carries mso-list, level and lfo markers. convert runs three passes in a fixed
 * order. readListStyles records each list level's number format from embedded @list rules.
 * tagListItems marks items inside existing ul/ol wrappers with rotype and rolisttag attributes and
 * unwraps those wrappers. buildListTree reads the markers, formats and tags to build ol/ul/li
 * trees around the marked elements. The vectors and the key set are instance state filled across
 * the passes, so they persist if the same instance converts more than once.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * Converts lists generated from MS Office into regular HTML elements
 */
public class MSOfficeListConverter {

    /**
     * list level counter for each unique lfo id
     */
    private Vector            listCounters  = new Vector();

    /**
     * main list element for each unique lfo id
     */
    private Vector            listElements  = new Vector();

    /**
     * label format for each level in each unique lfo id
     */
    private Vector            listLabels    = new Vector();

    /**
     * label format for each level in each unique list
     */
    private Vector            levelFormats  = new Vector();

    /**
     * lfo/list keys seen so far
     */
    private HashSet           seenListKeys  = new HashSet();

    /**
     * list tag attribute delimiter
     */
    private static final String LIST_ATTR_DELIMITER = "ROdelimRO";

    /**
     * Processes list information from MS Office
     * 
     * @param node DOM Node
     */
    public void convert(Node node) {
        // buildListTree depends on levelFormats from readListStyles and on the rotype and
        // rolisttag attributes set by tagListItems, so the three calls must stay in this order.
        readListStyles(node);
        tagListItems(node);
        buildListTree(node);
    }

    /**
     * Read any list style rules contained in document stylesheets
     * 
     * @param node DOM node
     */
    private void readListStyles(Node node) {
        // Any exception, including a failing cast to HTMLDocumentImpl or to the CSS classes, is
        // printed and stops reading the remaining rules; formats stored before it are kept.
        try {
            CSSStyleSheetImpl styleSheet = null;
            Node rootNode;
            if (node instanceof Document) {
                // reference node is the Document
                rootNode = ((Document)node).getDocumentElement();
            } else {
                // reference node is some element contained within the Document
                rootNode = node.getOwnerDocument().getDocumentElement();
            }
            
            // fetch embedded stylesheets only
            StyleSheetList sheets = ((HTMLDocumentImpl)rootNode.getOwnerDocument()).getEmbeddedStyleSheets();
            for (int i = 0; i < sheets.getLength(); i++) {
                styleSheet = (CSSStyleSheetImpl)sheets.item(i);
                for (int n = 0; n < styleSheet.getChildCount(); n++) {
                    CSSRuleListImpl rules = (CSSRuleListImpl)styleSheet.getChild(n);
                    for (int r = 0; r < rules.getChildCount(); r++) {
                        AbstractCSSRule rule = (AbstractCSSRule)rules.item(r);
                        String ruleText = rule.getCssText().toLowerCase();
                        // Only rules such as "@list l3:level2 { ... }" are parsed; after a leading
                        // "@list" the ":level" index can only be above 0, so the test holds
                        // whenever it is present.
                        if (ruleText.startsWith("@list") && ruleText.indexOf(":level") > 0) {
                            // parse ruletext for list/level values
                            String css = rule.getCssText();
                            // The first token is the selector before '{'; later tokens are the
                            // declarations split at ';' and '}'.
                            StringTokenizer st = new StringTokenizer(css, "{;}");
                            String selector = st.nextToken().trim();
                            // Both ids default to 1 and keep that value when parsing fails, as the
                            // catches below swallow the error.
                            int listId = 1;
                            int levelIndex = 1;
                            try {
                                // The id starts after the seven characters "@list l", so "@list
                                // l3:level2" gives 3.
                                listId = Integer.parseInt(selector.substring(7, selector.indexOf(":")));
                            } catch (Throwable t) {
                            }
                            try {
                                // Digits right after the first "level" are read: "l3:level2" gives
                                // "2" and levelIndex 2; with no digit, parseInt of "" throws and
                                // the default stays.
                                String tmp = selector.substring(selector.indexOf("level") + 5);
                                int ii = 0;
                                for (; ii < tmp.length(); ii++) {
                                    if (!Character.isDigit(tmp.charAt(ii))) {
                                        break;
                                    }
                                }
                                levelIndex = Integer.parseInt(tmp.substring(0, ii));
                            } catch (Throwable t) {
                            }
                            // levelFormats is indexed by the list id itself, not the id minus one,
                            // so slot 0 exists for list l0; buildListTree reads it with the
                            // mso-list number the same way.
                            while (levelFormats.size() < (listId + 1)) {
                                levelFormats.add(new Vector());
                            }
                            Vector formats = (Vector)levelFormats.get(listId);
                            // Levels are one-based; missing lower levels are padded with "" so the
                            // format lands at index levelIndex - 1, and a padded "" later maps to
                            // label "1".
                            while (formats.size() < levelIndex) {
                                formats.add("");
                            }
                            String format = null;
                            String token = "";
                            // The first declaration containing mso-level-number-format is taken;
                            // declarations after it are not read.
                            while (st.hasMoreTokens()) {
                                token = st.nextToken().trim();
                                if (token.indexOf("mso-level-number-format") > -1) {
                                    format = token;
                                    break;
                                }
                            }
                            if (format == null) {
                                // no number format declared for this level
                                continue;
                            }
                            formats.removeElementAt(levelIndex - 1);
                            // Only the trimmed value after the colon is kept, for example "lower-roman"
                            // from "mso-level-number-format: lower-roman".
                            formats.add(levelIndex - 1, format.substring(format.indexOf(":") + 1).trim());
                            levelFormats.remove(listId);
                            levelFormats.add(listId, formats);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Tags any Word-styled list items found anywhere in the sub-tree of the
     * given parent node with their list type and the original list tag, and
     * removes the wrapping UL/OL elements of such lists while keeping their
     * children.
     * 
     * @param node parent Node
     */
    private void tagListItems(Node node) {
        // Failures are printed and end the tagging of this node only; the caller's loop still
        // handles the sibling subtrees.
        try {
            NodeList children = node.getChildNodes();
            // recurse into the child nodes first
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                tagListItems(childNode);
                // A child with no parent after the recursive call was taken out of this node.
                // Stepping the index back makes the loop look again at the position it held, now
                // filled by a lifted child or the next sibling, so nothing is skipped.
                if (childNode.getParentNode() == null) {
                    // decrement list node index if empty list node was removed
                    // from DOM in recursion call above
                    i--;
                }
            }
            // Only ul and ol elements, compared without regard to case, go further.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                return;
            } else if (!(node.getNodeName().equalsIgnoreCase("ul") || node.getNodeName().equalsIgnoreCase("ol"))) {
                return;
            }

            NodeList listChildren = node.getChildNodes();
            boolean markedListItemFound = false;
            String style = ((Element)node).getAttribute("style");
            // A wrapper whose own style has all three Word markers is unwrapped even if none of
            // its items are marked.
            if (style.indexOf("mso-list") > -1 && style.indexOf("lfo") > -1 && style.indexOf("level") > -1) {
                // list that should be converted
                markedListItemFound = true;
            }
            for (int i = 0; i < listChildren.getLength(); i++) {
                // Only element children are examined. Text and comment children are skipped.
                if (listChildren.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element childElement = (Element)listChildren.item(i);
                style = childElement.getAttribute("style");
                if (childElement.getNodeName().equalsIgnoreCase("li") && style.indexOf("mso-list") > -1 && style.indexOf("lfo") > -1 && style.indexOf("level") > -1) {
                    // list item that should be converted
                    markedListItemFound = true;
                    // Items already tagged keep their first tags, for example items of an inner
                    // list nested directly in this one, lifted here when that list was unwrapped.
                    if (StringToolkit.isEmpty(childElement.getAttribute("rotype")) && StringToolkit.isEmpty(childElement.getAttribute("rolisttag"))) {
                        // rotype records the label kind: an ol's type attribute, or "1" when it
                        // has none, and "." for a ul, which buildListTree turns into an unordered
                        // list.
                        if (node.getNodeName().equalsIgnoreCase("ol")) {
                            childElement.setAttribute("rotype", !StringToolkit.isEmpty(((Element)node).getAttribute("type")) ? ((Element)node).getAttribute("type") : "1");
                        } else {
                            childElement.setAttribute("rotype", ".");
                        }
                        // rolisttag serializes the wrapper as the lowercase tag name followed by
                        // delimiter-separated name/value pairs, e.g. <ol type="a"> gives
                        // "olROdelimROtypeROdelimROa"; buildListTree splits it back to recreate
                        // the tag.
                        String nodeString = node.getNodeName().toLowerCase();
                        NamedNodeMap attributes = node.getAttributes();
                        if (attributes.getLength() > 0) {
                            StringBuffer b = new StringBuffer(nodeString);
                            for (int t = 0; t < attributes.getLength(); t++) {
                                b.append(LIST_ATTR_DELIMITER).append(attributes.item(t).getNodeName());
                                b.append(LIST_ATTR_DELIMITER).append(attributes.item(t).getNodeValue());
                            }
                            nodeString = b.toString();
                        }
                        childElement.setAttribute("rolisttag", nodeString);
                    }
                }
            }
            
            // Unwrapping moves the items up to the wrapper's position; their tags keep what the
            // removed wrapper said.
            if (markedListItemFound) {
                // remove the list wrapper
                DOMToolkit.removeNodeWithoutChildren(node);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds nested UL/OL list structures from elements carrying
     * Word list style information (mso-list, lfo, level).
     * 
     * @param node DOM Node
     */
    private void buildListTree(Node node) {
        // Errors are printed and stop the work for this node only; nodes already moved stay where
        // they are.
        try {
            // Children are converted first. The next sibling is saved before recursing, because
            // converting a child moves it into a new li, after which its own getNextSibling no
            // longer leads to the rest of this node's children.
            for (Node currentNode = node.getFirstChild(), nextSibling; currentNode != null; currentNode = nextSibling) {
                nextSibling = currentNode.getNextSibling();
                buildListTree(currentNode);
            }
            org.w3c.dom.Node processed = null;
            String s = null;
            if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                // s is the string form of the style attribute node; all three markers must appear
                // in it.
                processed = node.hasAttributes() ? node.getAttributes().getNamedItem("style") : null;
                if (processed != null && (s = processed.toString()).indexOf("level") > -1 && s.indexOf("lfo") > -1 && s.indexOf("mso-list") > -1) {
                    removeBookmarks(node);
                    String namespaceURI = DOMToolkit.lookupNamespaceURI(node);
                    // get level index
                    String tmp = s.substring(s.indexOf("level") + 4);
                    int ii = 0;
                    for (; !Character.isDigit(tmp.charAt(ii)); ii++) {
                    }
                    int jj = ii;
                    for (; Character.isDigit(tmp.charAt(jj)); jj++) {
                    }
                    int levelIndex = Integer.parseInt(tmp.substring(ii, jj));
                    // get list index
                    tmp = s.substring(s.indexOf("lfo") + 2);
                    ii = 0;
                    for (; !Character.isDigit(tmp.charAt(ii)); ii++) {
                    }
                    jj = ii;
                    for (; Character.isDigit(tmp.charAt(jj)); jj++) {
                    }
                    int lfo = Integer.parseInt(tmp.substring(ii, jj));
                    // get list id
                    tmp = s.substring(s.indexOf("mso-list") + 7);
                    ii = 0;
                    for (; !Character.isDigit(tmp.charAt(ii)); ii++) {
                    }
                    jj = ii;
                    for (; Character.isDigit(tmp.charAt(jj)); jj++) {
                    }
                    int lst = Integer.parseInt(tmp.substring(ii, jj));
                    Vector nsv = null;
                    // update list numbering counters
                    while (listCounters.size() < lfo) {
                        listCounters.add(new Vector());
                    }
                    nsv = (Vector)listCounters.get(lfo - 1);
                    while (nsv.size() < levelIndex) {
                        nsv.add(new Integer(0));
                    }
                    int tnsv = ((Integer)nsv.get(levelIndex - 1)).intValue() + 1;
                    nsv.remove(levelIndex - 1);
                    nsv.add(levelIndex - 1, new Integer(tnsv));
                    while (nsv.size() > levelIndex) {
                        nsv.remove(levelIndex);
                    }
                    // check if the parent list for the current list item has already been created
                    while (listElements.size() < lfo) {
                        listElements.add(null);
                    }
                    Element listElement = (Element)listElements.get(lfo - 1);
                    while (listLabels.size() < lfo) {
                        listLabels.add(new Vector());
                    }
                    Vector lcsv = (Vector)listLabels.get(lfo - 1);
                    // update list label counters
                    String seenListKey = new StringBuffer().append("MsoList").append(lst).append("Lfo").append(lfo).append(";").toString();
                    if (!seenListKeys.contains(seenListKey)) {
                        seenListKeys.add(seenListKey);
                        // Each stored format becomes a one-letter ol type: empty gives "1", the
                        // roman and alpha formats give I, i, A or a, and any other value gives
                        // "bullet", whose length above one later selects ul. If no @list rule
                        // covered this list id, no labels are filled here.
                        if (lst < levelFormats.size()) {
                            Vector lfv = (Vector)levelFormats.get(lst);
                            while (lcsv.size() < lfv.size()) {
                                lcsv.add("");
                            }
                            for (ii = 0; ii < lfv.size(); ii++) {
                                String lstChar = (String)lfv.get(ii);
                                lcsv.remove(ii);
                                if (lstChar == null || lstChar.length() < 1) {
                                    lcsv.add(ii, "1");
                                } else if (lstChar.equals("upper-roman") || lstChar.equals("roman-upper")) {
                                    lcsv.add(ii, "I");
                                } else if (lstChar.equals("lower-roman") || lstChar.equals("roman-lower")) {
                                    lcsv.add(ii, "i");
                                } else if (lstChar.equals("upper-alpha") || lstChar.equals("alpha-upper")) {
                                    lcsv.add(ii, "A");
                                } else if (lstChar.equals("lower-alpha") || lstChar.equals("alpha-lower")) {
                                    lcsv.add(ii, "a");
                                } else {
                                    lcsv.add(ii, "bullet");
                                }
                            }
                        }
                        // The labels vector is padded so that index levelIndex - 1 exists even
                        // when the stylesheet declared fewer levels or none.
                        while (lcsv.size() < levelIndex) {
                            lcsv.add("");
                        }
                        listLabels.remove(lfo - 1);
                        listLabels.add(lfo - 1, lcsv);
                    }
                    // Padding again covers items of an already seen pair at a level deeper than
                    // any seen before.
                    while (lcsv.size() < levelIndex) {
                        lcsv.add("");
                    }
                    String lstChar = (String)lcsv.get(levelIndex - 1);
                    // An empty label falls back to the item's rotype from tagListItems; the choice
                    // is stored so later items of this lfo and level reuse it.
                    if (lstChar == null || lstChar.length() < 1) {
                        lstChar = ((Element)node).getAttribute("rotype");
                        lcsv.remove(levelIndex - 1);
                        lcsv.add(levelIndex - 1, lstChar);
                    }
                    // getAttribute gives "" when rotype is absent, so items that were not inside a
                    // tagged wrapper get here. Label text "b)" gives "b", "12." gives "2", and a
                    // glyph with no letter or digit keeps its first character; with no label text
                    // lstChar stays empty, which later gives a ul.
                    if (lstChar == null || lstChar.length() < 1) {
                        // derive the label from the last letter or digit of the first text label
                        String label = findListLabel(node.getFirstChild());
                        if (label != null && label.length() > 0) {
                            lstChar = label.substring(0, 1);
                            for (ii = label.length() - 1; ii >= 0; ii--) {
                                if (Character.isLetterOrDigit(label.charAt(ii))) {
                                    lstChar = new StringBuffer().append("").append(label.charAt(ii)).toString();
                                    break;
                                }
                            }
                        }
                        lcsv.remove(levelIndex - 1);
                        lcsv.add(levelIndex - 1, lstChar);
                    }
                    // find first sibling that is an Element and use it to compare to the list container
                    org.w3c.dom.Node n = node.getPreviousSibling();
                    while (n != null && n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                        n = n.getPreviousSibling();
                    }
                    if (listElement != null && n != null && listElement.equals(n)) {
                        // find the lowest list container to attach the current list item
                        for (ii = 0; ii < (levelIndex - 1); ii++) {
                            Element listItem;
                            if (listElement.getLastChild() == null || !listElement.getLastChild().getNodeName().endsWith("li")) {
                                // create new list item with a blank nbsp where the label would go
                                listItem = node.getOwnerDocument().createElementNS(namespaceURI, "li");
                                org.w3c.dom.Attr attr = listItem.getOwnerDocument().createAttribute("class");
                                attr.setNodeValue("MsoListParagraphCxSpMiddle");
                                listItem.setAttributeNode(attr);
                                listItem.appendChild(listItem.getOwnerDocument().createTextNode(StringToolkit.STRING_NBSP));
                                listElement.appendChild(listItem);
                            } else {
                                listItem = (Element)listElement.getLastChild();
                            }
                            if (listItem.getLastChild() != null && (listItem.getLastChild().getNodeName().equals("ul") || listItem.getLastChild().getNodeName().equals("ol"))) {
                                listElement = (Element)listItem.getLastChild();
                            } else {
                                // create new list if we have a pre-defined list style label
                                String S = (String)((Vector)listLabels.get(lfo - 1)).get(levelIndex - 1);
                                if (S != null) {
                                    lstChar = S;
                                }
                                if (lstChar != null && lstChar.length() == 1 && !lstChar.equals(".")) {
                                    Element previousListItem = listItem;
                                    listElement = node.getOwnerDocument().createElementNS(namespaceURI, "ol");
                                    org.w3c.dom.Attr attr = node.getOwnerDocument().createAttribute("type");
                                    attr.setNodeValue(lstChar);
                                    listElement.setAttributeNode(attr);
                                    if (tnsv > 1) {
                                        attr = node.getOwnerDocument().createAttribute("start");
                                        attr.setNodeValue(new StringBuffer().append("").append(tnsv).toString());
                                        listElement.setAttributeNode(attr);
                                    }
                                    previousListItem.appendChild(listElement);
                                } else {
                                    Element previousListItem = listItem;
                                    listElement = node.getOwnerDocument().createElementNS(namespaceURI, "ul");
                                    previousListItem.appendChild(listElement);
                                }
                            }
                        }
                    } else {
                        // create the root list container
                        Element listItem = null;
                        int counter = 0;
                        for (ii = 0; ii < (levelIndex - 1); ii++) {
                            // Each wrapper level uses the stored label of that level; a padded ""
                            // there yields a ul.
                            String S = (String)((Vector)listLabels.get(lfo - 1)).get(ii);
                            if (S != null) {
                                lstChar = S;
                            }
                            if (lstChar != null && lstChar.length() == 1 && !lstChar.equals(".")) {
                                listElement = node.getOwnerDocument().createElementNS(namespaceURI, "ol");
                                org.w3c.dom.Attr attr = node.getOwnerDocument().createAttribute("type");
                                attr.setNodeValue(lstChar);
                                listElement.setAttributeNode(attr);
                            } else {
                                listElement = node.getOwnerDocument().createElementNS(namespaceURI, "ul");
                            }
                            if (listItem != null) {
                                listItem.appendChild(listElement);
                            }
                            counter++;
                            
                            // create new list item with a blank nbsp where the label would go
                            listItem = node.getOwnerDocument().createElementNS(namespaceURI, "li");
                            org.w3c.dom.Attr attr = listItem.getOwnerDocument().createAttribute("class");
                            attr.setNodeValue("MsoListParagraphCxSpMiddle");
                            listItem.setAttributeNode(attr);
                            listItem.appendChild(listItem.getOwnerDocument().createTextNode(StringToolkit.STRING_NBSP));
                            counter++;
                            
                            // reassign new list item to list element
                            listElement.appendChild(listItem);
                        }
                        // create list container for current list item
                        Element currentList;
                        String S = (String)((Vector)listLabels.get(lfo - 1)).get(levelIndex - 1);
                        if (S != null) {
                            lstChar = S;
                        }
                        // A rolisttag longer than one character recreates the item's original
                        // wrapper tag and attributes: splitting on the delimiter gives the tag
                        // name at index 0 and name/value pairs after it, e.g. ["ol", "type", "a"].
                        String rsoListTag = ((Element)node).getAttribute("rolisttag");
                        if (rsoListTag != null && rsoListTag.length() > 1) {
                            String[] attributes = rsoListTag.split(LIST_ATTR_DELIMITER);
                            currentList = node.getOwnerDocument().createElementNS(namespaceURI, attributes[0].toLowerCase());
                            for (int t = 1; t < attributes.length; t+=2) {
                                org.w3c.dom.Attr attr = currentList.getOwnerDocument().createAttribute(attributes[t]);
                                attr.setNodeValue(attributes[t+1]);
                                currentList.setAttributeNode(attr);
                            }
                        } else if (lstChar != null && lstChar.length() == 1 && !lstChar.equals(".")) {
                            currentList = node.getOwnerDocument().createElementNS(namespaceURI, "ol");
                            org.w3c.dom.Attr attr = node.getOwnerDocument().createAttribute("type");
                            attr.setNodeValue(lstChar);
                            currentList.setAttributeNode(attr);
                            if (tnsv > 1) {
                                attr = node.getOwnerDocument().createAttribute("start");
                                attr.setNodeValue(new StringBuffer().append("").append(tnsv).toString());
                                currentList.setAttributeNode(attr);
                            }
                        } else {
                            currentList = node.getOwnerDocument().createElementNS(namespaceURI, "ul");
                        }
                        if (listItem != null) {
                            listItem.appendChild(currentList);
                        }
                        // insert the root of the new node tree before the current node
                        Element rootList = currentList;
                        // Climbing counter parents from currentList reaches the outermost list:
                        // for levelIndex 3, counter is 4, and the climb passes li, list and li,
                        // then stops at the root list.
                        for (ii = 0; ii < counter; ii++) {
                            rootList = (Element)rootList.getParentNode();
                        }
                        // The root takes the item's place in the document; the item itself is
                        // moved into it below.
                        node.getParentNode().insertBefore(rootList, node);
                        
                        // add to array of document list elements
                        listElements.remove(lfo - 1);
                        listElements.add(lfo - 1, rootList);
                        listElement = currentList;
                    }
                    // add list item and its labels to list and arrays
                    if (!node.getNodeName().equalsIgnoreCase("li")) {
                        node.removeChild(node.getFirstChild());
                    }
                    String cname = ((Element)node).getAttribute("class");
                    // The item's class is copied to a new li, and the item is moved into it and
                    // then unwrapped, so the li holds the item's former children directly.
                    Element li = listElement.getOwnerDocument().createElementNS(namespaceURI, "li");
                    if (cname != null && cname.length() > 0) {
                        org.w3c.dom.Attr attr = node.getOwnerDocument().createAttribute("class");
                        attr.setNodeValue(cname);
                        li.setAttributeNode(attr);
                    }
                    listElement.appendChild(li);
                    li.appendChild(node);
                    DOMToolkit.removeNodeWithoutChildren(node);
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first non-empty trimmed text found directly inside a span
     * element in the sub-tree of the given node, or null if there is none.
     */
    private String findListLabel(Node node) {
        // A span's own direct text is checked before any descendant; otherwise children are
        // searched depth first in document order, and text outside spans is never returned.
        String str = null;
        NodeList nl = node.getChildNodes();
        if (nl != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("span")) {
                for (int i = 0; i < nl.getLength(); i++) {
                    if (DOMToolkit.isTextOrCDATANode(nl.item(i))) {
                        str = nl.item(i).getNodeValue();
                        if (str != null) {
                            str = str.trim();
                            if (str.length() > 0) {
                                return str;
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < nl.getLength(); i++) {
                if ((str = findListLabel(nl.item(i))) != null) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Removes bookmark information found in child nodes and stray bookmark anchors.
     * 
     * @param node DOM Node
     */
    private void removeBookmarks(Node node) {
        // Passes repeat until one removes nothing, because unwrapping an element lifts its
        // children into node, where they may themselves be bookmarks. Each pass looks only at
        // direct children, from last to first. It removes elements whose style is a single
        // mso-bookmark declaration with no ';', and elements that have any name attribute.
        boolean bookmarksRemoved = false;
        while (!bookmarksRemoved) {
            bookmarksRemoved = true;
            NodeList childNodes = node.getChildNodes();
            for (int c = childNodes.getLength() - 1; c > -1; c--) {
                Node childNode = childNodes.item(c);
                if (childNode instanceof Element) {
                    String mso = ((Element)childNode).getAttribute("style");
                    if ((mso.startsWith("mso-bookmark") && (mso.indexOf(";") < 0)) || (((Element)childNode).getAttribute("name").length() > 0)) {
                        // remove the current node from the DOM
                        DOMToolkit.removeNodeWithoutChildren(childNode);
                        bookmarksRemoved = false;
                    }
                }
            }
        }
    }
}
