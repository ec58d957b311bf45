package com.dallator.eong.javascript.api;

import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.attributes.BlockAttributeReplacement;
import com.dallator.eong.attributes.ColumnCellAttributeDeletion;
import com.dallator.eong.attributes.ElementAttributeDeletion;
import com.dallator.eong.attributes.RowCellAttributeDeletion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

/**
 * <h1>Eong API DocumentApi </h1>
 * <p/>
 * Access to the current document/selection or document parts.<br/><br/> The
 * DocumentApi provides document and selection API methods. <br/><br/>
 * NOTE: The functions serialize xml nodes to strings and return them. If you want to
 * modify those nodes, retrieve the markup with methods like
 * <i>document.getSelectedText()</i> and replace it with methods like
 * <i>document.replaceAncestorContents(...)</i> or
 * <i>document.replaceSelectionContents(...)</i>.
 */
public class DocumentApi {
    JXMLComponentExt xmlComponent = null;
    /**
     * One serializer is shared by all methods. Its encoding is set from the document manager
     * before every serialize call, because the document encoding can change.
     */
    XMLSerializer serializer = new XMLSerializer();
    XMLEditorKit editorKit = null;
    EditableElementIterator elementIterator = null;
    Editor editor = null;
    /**
     * Filled by collectContent during getSelectedText. Because it is an instance field, concurrent
     * calls would mix their output.
     */
    private String textBuffer = "";


    public DocumentApi(Editor editor) {

        this.editor = editor;
        this.xmlComponent = editor.getXMLComponent();
        this.editorKit = xmlComponent.getEditorKit();
        this.elementIterator = editorKit.getEditableElementIterator();

        // Output is compact and has no XML declaration, so results can be embedded directly or
        // passed to stripOuterTags.
        serializer.setPrettyPrint(false);
        serializer.setXMLDeclaration(false);
        // Entity references are written unless the editor configuration disables them.
        serializer.setEntityReferences(!editor.getEditorConfiguration().isNumericCharacterReferences());

    }

    /**
     * After release, the methods guarded by xmlComponent or editorKit return null, an empty string
     * or do nothing. The methods without such a guard are not covered by this.
     */
    public void release() {
        xmlComponent = null;
        serializer = null;
        editorKit = null;
        elementIterator = null;
        editor = null;
    }

    /**
     * Retrieves the current selection as a serialized HTML fragment.
     * The returned XML fragment will be serialized as:<br>
     * <pre>&lt;img href="google.de" class="handicap" /&gt;&lt;b&gt;Long text &amp;nbsp; with &lt; entities&lt;/b&gt;</pre>
     * <p/>
     *
     * @return A String containing the HTML as XML serialization or EMPTY String.
     */
    public String getSelectedXml() {
        String returnString = "";
        if (xmlComponent != null) {
            serializer.setEncoding(editor.getDocumentManager().getEncoding());
            // getSelectedNode may return null. Any null serialization falls back to the empty
            // string.
            String serialized = serializer.serialize(getSelectedNode());
            if (serialized != null) {
                return serialized;
            }
        }
        return returnString;
    }

    /**
     * Retrieves the current selection as a serialized HTML fragment without
     * enclosing tags (innerXml).
     * The returned XML fragment will be serialized as:<br>
     * <pre>&lt;b&gt;Long text &amp;nbsp; with &lt; entities&lt;/b&gt;</pre>
     *
     * @return A String containing the HTML as XML serialization without enclosing tags or EMPTY String.
     */
    public String getSelectedInnerXml() {
        String returnString = "";
        String xml = getSelectedXml();
        // getSelectedXml never returns null, so an empty selection reaches stripOuterTags as ""
        // and comes back unchanged.
        if (xml != null) {
            xml = stripOuterTags(xml);
            if (xml != null) {
                return xml;
            }
        }
        return returnString;
    }

    /**
     * Retrieves the attributes of the selected element.
     * <br>For example if the following element is selected:<br><br>
     * <pre>
     * &lt;img href="google.de" class="handicap" /&gt;
     * </pre>
     * <br><br>
     * The attribute array will be:<br>
     * <b>[[href,google.de],[class,handicap]]<br></b>
     *
     * @return a 2D JSONArray containing arrays with the key and values as elements or null if nothing
     *         is selected or the selected node has no attributes.
     */
    public JSONArray getSelectedAttributes() {
        if (xmlComponent != null) {
            // This gives null both when nothing is selected and when the selected node has no
            // attributes, so callers cannot tell the two apart.
            return getNodeAttributes(getSelectedNode());
        }
        return null;
    }

    /**
     * Retrieves the attributes of the td and th cells in the row of the first selected cell.
     * Each cell contributes an array of [name, value] pairs, or null if it has no attributes.
     * <br>For example for the following row:
     * <br><br>
     * <pre>
     * &lt;tr&gt;
     * &lt;td class="cell_blue" style="border:1px blue black;"/&gt;
     * &lt;td class="cell_white"&gt;&lt;/td&gt;
     * &lt;td/&gt;
     * &lt;/tr&gt;
     * </pre><br>
     * The cell attributes will be:<br>
     * <b>[[[class,cell_blue],[style,border:1px blue black;]],[[class,cell_white]],null]<br></b>
     *
     * @return JSONArray containing all the row attributes or null.
     */
    public JSONArray getFirstRowAttributes() {
        if (editorKit != null) {
            TableToolkit toolkit = editorKit.getTableToolkit();
            ElementList cellList = toolkit.getCells();
            // Only the first cell of a multi-cell selection decides which row is reported.
            if (cellList != null && cellList.getSize() > 0) {
                NodeList nodes = toolkit.getRowForCell((Node) cellList.getElementAt(0)).getChildNodes();
                JSONArray attributes = new JSONArray();
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Only td and th children are reported. Text and whitespace nodes in the row
                    // are skipped, so the array index counts cells, not child nodes.
                    if (nodes.item(i) != null) {
                        Node node = nodes.item(i);
                        if (node.getNodeName().equals("td") || node.getNodeName().equals("th")) {
                            JSONArray attributeArray = getNodeAttributes(node);
                            // A cell without attributes adds a JSON null, which keeps the
                            // positions aligned with the cells.
                            attributes.put(attributeArray);
                        }
                    }

                }
                return attributes;
            }
        }
        return null;
    }

    /**
     * Retrieves the attributes of the cells in the column of the first selected cell.
     * Each cell contributes an array of [name, value] pairs, or null if it has no attributes.
     *
     * @return JSONArray containing all the column attributes or null.
     */
    public JSONArray getFirstColumnAttributes() {
        if (editorKit != null) {
            TableToolkit toolkit = editorKit.getTableToolkit();
            ElementList cellList = toolkit.getCells();
            if (cellList != null && cellList.getSize() > 0) {
                Node first = (Node) cellList.getElementAt(0);
                if (first != null) {
                    List columnNodes = toolkit.getColumnForCell(first);
                    JSONArray attributes = new JSONArray();
                    for (int i = 0; i < columnNodes.size(); i++) {
                        // Null entries are skipped, so positions in the result can shift relative
                        // to the column list.
                        if (columnNodes.get(i) != null) {
                            JSONArray attributeArray = getNodeAttributes((Node) columnNodes.get(i));
                            attributes.put(attributeArray);
                        }
                    }
                    return attributes;
                }
            }
        }
        return null;
    }

    /**
     * Sets the attributes for the row of the first selected cell. The array must match the number of child
     * nodes of the row, otherwise nothing is set. Each entry is taken as a JSONObject of replacement
     * attributes for the child node at the same position. <br>An example array:
     * <br><br>
     * <pre>
     * [{"class":"cell_blue", "style":"border:1px blue black;"},
     * { "class":"cell_white", "style":""},
     * { "class":"cell_white", "style":""}]
     * </pre>
     *
     * @param rowAttributes The replacement attributes for each child node of the row.
     */
    public void setRowAttributes(JSONArray rowAttributes) {
        if (editorKit != null) {
            TableToolkit toolkit = editorKit.getTableToolkit();
            ElementList cellList = toolkit.getCells();
            if (cellList != null && rowAttributes != null && cellList.getSize() > 0) {
                NodeList nodes = toolkit.getRowForCell((Node) cellList.getElementAt(0)).getChildNodes();
                // Lengths are compared against all child nodes, including whitespace text nodes. A
                // cells-only array like the one from getFirstRowAttributes does not match when the
                // row contains such nodes.
                if (nodes.getLength() == rowAttributes.length()) {
                    for (int i = 0; i < rowAttributes.length(); i++) {
                        // optJSONObject gives null for an entry that is not an object, and the
                        // replacement is still performed with null attributes.
                        JSONObject attributes = rowAttributes.optJSONObject(i);
                        Node node = nodes.item(i);
                        BlockAttributeReplacement attReplace = new BlockAttributeReplacement(editorKit);
                        attReplace.setTargetNode(node);
                        attReplace.setReplacementAttributes(attributes);
                        // Each cell is a separate replacement operation, performed in row order.
                        attReplace.perform();
                    }
                }
            }
        }

    }

    /**
     * Sets the attributes for the column of the first selected cell. The array must match the number of cells
     * of the column, otherwise nothing is set. Each entry is taken as a JSONObject of replacement attributes
     * for the cell at the same position. <br>An example array:
     * <br><br>
     * <pre>
     * [{"class":"cell_blue", "style":"border:1px blue black;"},
     * { "class":"cell_white", "style":""},
     * { "class":"cell_white", "style":""}]
     * </pre>
     *
     * @param rowAttributes The replacement attributes for each cell of the column.
     */
    public void setColumnAttributes(JSONArray rowAttributes) {
        // This method checks xmlComponent, while the row variant checks editorKit. After release
        // both are null, so either check stops it.
        if (xmlComponent != null) {
            TableToolkit toolkit = editorKit.getTableToolkit();
            ElementList cellList = toolkit.getCells();
            if (cellList != null && rowAttributes != null && cellList.getSize() > 0) {
                List nodeList = toolkit.getColumnForCell((Node) cellList.getElementAt(0));
                // The array must have exactly one entry per cell in the column, otherwise nothing
                // changes.
                if (nodeList.size() == rowAttributes.length()) {
                    for (int i = 0; i < rowAttributes.length(); i++) {
                        JSONObject attributes = rowAttributes.optJSONObject(i);
                        BlockAttributeReplacement attReplace = new BlockAttributeReplacement(editorKit);
                        attReplace.setTargetNode((Node) nodeList.get(i));
                        attReplace.setReplacementAttributes(attributes);
                        attReplace.perform();
                    }
                }
            }
        }
    }

    /**
     * Sets the attributes of the given JSONObject for the given node.
     *
     * @param params The replacement attributes.
     * @param node   The target node.
     */
    private void applyAttributes(JSONObject params, Node node) {
        if (xmlComponent != null) {
            BlockAttributeReplacement attReplace = new BlockAttributeReplacement(editorKit);
            attReplace.setTargetNode(node);
            attReplace.setReplacementAttributes(params);
            attReplace.perform();
        }
    }

    /**
     * Sets the attributes of the given JSONObject for the currently selected element.
     *
     * @param params The replacement attributes.
     */
    public void applyAttributesToSelection(JSONObject params) {
        // When nothing is selected, the target node is null and is passed on unchecked.
        applyAttributes(params, getSelectedNode());
    }

    /**
     * Sets the attributes of the given JSONObject for the given node.
     *
     * @param params The replacement attributes.
     * @param node   The target node.
     */
    public void applyAttributesToNode(JSONObject params, Node node) {
        applyAttributes(params, node);
    }

    /**
     * Retrieves the markup inside the head tag of the document.
     * For example consider the following head tag: <br><br>
     * <pre>&lt;head><br>&lt;meta content=&quot;text/html; charset=utf-8&quot; http-equiv=&quot;Content-Type&quot; /&gt;<br>&lt;script type=&quot;text/javascript&quot; &gt;<br>customProperties = {} /&gt;<br>customProperties.whitelist = [&quot;http://google.de&quot;];<br> &lt;/script&gt;<br>&lt;/head&gt;</pre>
     * <br><br> The returned markup will be:
     * <br><br> <pre>&lt;meta content=&quot;text/html; charset=utf-8&quot; http-equiv=&quot;Content-Type&quot; /&gt;<br>&lt;script type=&quot;text/javascript&quot; &gt;<br>customProperties = {} /&gt;<br>customProperties.whitelist = [&quot;http://google.de&quot;];<br> &lt;/script&gt;</pre>
     *
     * @return A String containing the XML content of the head node or null if not found.
     */
    public String getHeadMarkup() {
        if (xmlComponent != null) {
            // Only the first head element is used. A document without one is left unchanged and
            // gives null.
            NodeList headList = xmlComponent.getDocument().getElementsByTagName("head");
            if (headList != null) {
                Node head = headList.item(0);
                if (head != null) {
                    serializer.setEncoding(editor.getDocumentManager().getEncoding());
                    String serialized = serializer.serialize(head);
                    // Serializing head and stripping its tags yields only the inner markup.
                    return stripOuterTags(serialized);
                }
            }
        }
        return null;
    }

    /**
     * Sets the markup inside the head tag of the document.
     * For example consider the following head tag: <br><br>
     * <pre>&lt;head><br>&lt;meta content=&quot;text/html; charset=utf-8&quot; http-equiv=&quot;Content-Type&quot; /&gt;<br>&lt;script type=&quot;text/javascript&quot; &gt;<br>customProperties = {} /&gt;<br>customProperties.whitelist = [&quot;http://google.de&quot;];<br> &lt;/script&gt;<br>&lt;/head&gt;</pre>
     * <br><br> The markup inside the head tag is:
     * <br><br> <pre>&lt;meta content=&quot;text/html; charset=utf-8&quot; http-equiv=&quot;Content-Type&quot; /&gt;<br>&lt;script type=&quot;text/javascript&quot; &gt;<br>customProperties = {} /&gt;<br>customProperties.whitelist = [&quot;http://google.de&quot;];<br> &lt;/script&gt;</pre>
     * <br><br> This method replaces this markup by the given markup. The xml must not contain a head tag.
     *
     * @param markup The markup to form as actual markup for the head tag.
     */
    public void setHeadMarkup(String markup) {
        if (xmlComponent != null) {
            NodeList headList = xmlComponent.getDocument().getElementsByTagName("head");
            if (headList != null) {
                Node head = headList.item(0);
                if (head != null) {
                    // Selecting the head's contents first makes replaceSelection replace the inner
                    // markup while keeping the head element itself.
                    xmlComponent.getCaret().selectNodeContents(head);
                    editor.getDocumentManager().insertHtml(markup);
                }
            }
        }
    }

    /**
     * Retrieves the ancestor markup starting on the current selection.
     * For example, consider the following selection:<br>
     *
     * <pre>
     * &lt;table&gt;
     * &lt;tr&gt;
     * &lt;td&gt;&lt;b&gt;Asd [SELECTION] sdf &lt;i&gt;ghjkl&lt;/i&gt;&lt;/b&gt;&lt;/td&gt;
     * &lt;/tr&gt;
     * &lt;/table&gt;
     * </pre>
     * <br><br>
     * If this method is called with "tr" the markup will be:<br><br>
     * <pre>
     * &lt;tr&gt;
     * &lt;td&gt;&lt;b&gt;Asd [SELECTION] sdf &lt;i&gt;ghjkl&lt;/i&gt;&lt;/b&gt;&lt;/td&gt;
     * &lt;/tr&gt;
     * </pre>
     *
     * @param elementName The name of the ancestor element [p|div|td|li|ul|ol] etc.
     * @return A String containing the markup of the ancestor element or null.
     */
    public String getAncestorMarkup(String elementName) {
        if (xmlComponent != null) {
            Node sel = getSelectedNode();
            if (sel != null) {
                // The selected node itself counts when it has the requested name, before any
                // ancestor is searched.
                if (sel.getNodeName().equals(elementName)) {
                    serializer.setEncoding(editor.getDocumentManager().getEncoding());
                    return serializer.serialize(sel);
                } else {
                    // Searches the ancestors for the first element with this name. If none is
                    // found, the result is null.
                    Node parent = DOMToolkit.getAncestorByName(sel, new String[]{elementName}, true, true);
                    if (parent != null) {
                        serializer.setEncoding(editor.getDocumentManager().getEncoding());
                        return serializer.serialize(parent);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the ancestor's or selection's contents starting on the current selection.
     * For example, consider the following selection:<br>
     *
     * <pre>
     * &lt;table&gt;
     * &lt;tr&gt;
     * &lt;td&gt;&lt;b&gt;Asd [SELECTION] sdf &lt;i&gt;ghjkl&lt;/i&gt;&lt;/b&gt;&lt;/td&gt;
     * &lt;/tr&gt;
     * &lt;/table&gt;
     * </pre>
     * <br><br>
     * If this method is called with "td" the markup will be:<br><br>
     * <pre>
     * &lt;b&gt;Asd [SELECTION] sdf &lt;i&gt;ghjkl&lt;/i&gt;&lt;/b&gt;
     * </pre>
     *
     * @param elementName The name of the ancestor element [p|div|td|li|ul|ol] etc.
     * @return A String containing the markup of the ancestor's contents or null.
     */
    public String getAncestorContent(String elementName) {
        String content = getAncestorMarkup(elementName);
        if (content != null) {
            // The ancestor's own start and end tags are removed, so only its contents remain.
            return stripOuterTags(content);
        }
        return null;
    }

    /**
     * Retrieves the attributes from the selection or the ancestor element to the current selection.
     * The attribute array will be:<br>
     * <b>[[href,google.de],[class,handicap]]<br></b>
     *
     * @param elementName The name of the ancestor element [p|div|td|li|ul|ol] etc.
     * @return a 2D JSONArray containing arrays with the key and values as elements or null.
     */
    public JSONArray getAncestorAttributes(String elementName) {
        if (xmlComponent != null) {
            Node sel = getSelectedNode();
            if (sel != null) {
                if (sel.getNodeName().equals(elementName)) {
                    return getNodeAttributes(sel);
                } else {
                    Node parent = DOMToolkit.getAncestorByName(sel, new String[]{elementName}, true, true);
                    if (parent != null) {
                        return getNodeAttributes(parent);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the contents of the current selection. Text nodes inside a body element
     * are taken as text, other children of a body element are serialized.
     *
     * @return A String containing the selected contents or EMPTY String if editor has no selection.
     */
    public String getSelectedText() {
        String returnString = "";
        DocumentFragment fragment = getSelectionFragment();
        if (fragment != null) {
            // The buffer is reset before each collection, so results do not accumulate across
            // calls.
            textBuffer = "";
            collectContent(fragment);
            return textBuffer;
        }
        return returnString;
    }

    /**
     * Retrieves a copy of the selection as a DocumentFragment.
     */
    public DocumentFragment getSelectionFragment() {
        if (xmlComponent != null) {
            Caret caret = xmlComponent.getCaret();
            if (caret.hasSelection()) {
                RangeExtractor extractor = new RangeExtractor();
                // The contents are cloned, so the returned fragment can be changed without
                // touching the document.
                return extractor.cloneContents(caret.getSelectionList());
            }
        }
        return null;
    }

    /**
     * Searches the given node for body elements and appends their children to the
     * text buffer, text nodes as text and other nodes serialized.
     *
     * @param node The node to collect from.
     */
    private void collectContent(Node node) {
        if (node.hasChildNodes()) {
            NodeList children = node.getChildNodes();
            // Nodes outside body are only descended into. Text directly under non-body nodes is
            // never collected.
            if (!node.getNodeName().equals("body")) {
                for (int i = 0, len = children.getLength(); i < len; i++) {
                    collectContent(children.item(i));
                }
            } else {
                for (int i = 0, len = children.getLength(); i < len; i++) {
                    // Text children of body are added raw, while element children are serialized
                    // with markup.
                    if (children.item(i).getNodeType() == Node.TEXT_NODE) {
                        textBuffer += children.item(i).getTextContent();
                    } else {
                        serializer.setEncoding(editor.getDocumentManager().getEncoding());
                        textBuffer += serializer.serialize(children.item(i));
                    }
                }
            }
        }
    }

    /**
     * Performs a {@link ColumnCellAttributeDeletion} on the editor kit.
     */
    public void splitBlock() {
        // The name splitBlock does not match the action: it performs a column cell attribute
        // deletion.
        new ColumnCellAttributeDeletion(editorKit).perform();
    }

    /**
     * Performs a {@link RowCellAttributeDeletion} on the editor kit.
     */
    public void joinBlock() {
        // Likewise, joinBlock performs a row cell attribute deletion.
        new RowCellAttributeDeletion(editorKit).perform();
    }

    /**
     * Performs an {@link ElementAttributeDeletion} on the ancestor of the current selection
     * with the given name.
     *
     * @param elementName The name of the element [p|div|td|li]
     */
    public void wrapInElement(String elementName) {
        if (xmlComponent != null) {
            Node root = getSelectedNode();
            // The target can be null, either when nothing is selected or when no ancestor has this
            // name. It is passed to the deletion without a check.
            Node parent = DOMToolkit.getAncestorByName(root, new String[]{elementName}, true, true);
            ElementAttributeDeletion attDel = new ElementAttributeDeletion(editorKit);
            attDel.setTargetNode(parent);
            attDel.perform();
        }
    }

    /**
     * Retrieves the attributes from the current block element. For
     * example if the caret is inside the following paragraph:
     * <pre>
     * &lt;p id="newDivAlso" &gt;Das is ein richtig schöner neuer Absatz&lt;/p&gt;
     * </pre>
     * <br><br>
     * The resulting array will be <b>[[id,newDivAlso]]</b>.
     *
     * @return JSONArray containing arrays of attribute key and value for the current block or null
     */
    public JSONArray getBlockAttributes() {
        if (xmlComponent != null) {
            Caret caret = xmlComponent.getCaret();
            BoundaryPoint caretStart = null;
            // With a selection, the block is taken from the selection's start point; otherwise it
            // is taken from the caret position.
            if (caret.hasSelection()) {
                caretStart = caret.getMinBoundaryPoint();
            } else {
                caretStart = caret.getDot();
            }
            Block currentBlock = new Block(caretStart, xmlComponent.getEditorKit());
            Node blockNode = currentBlock.getBlockContainer();

            // A block without attributes gives null, the same as when there is no block.
            return getNodeAttributes(blockNode);
        }
        return null;
    }

    /**
     * Sets the attributes for the current paragraph or cell. For example if two attributes are to be set
     * they must be added like this:
     * <pre>
     * var attributes = new Object();
     * attributes['id'] = 'divBeban';
     * attributes['style'] = 'border-color:red';
     * document.applyAttributesToBlock(attributes);
     * </pre>
     *
     * @param attributes The attributePairs to be set or deleted.
     */
    public void applyAttributesToBlock(JSONObject attributes) {
        if (xmlComponent != null) {
            Caret caret = xmlComponent.getCaret();
            BoundaryPoint caretStart = null;
            // This uses the same start-point rule as getBlockAttributes, so reading and writing
            // address the same block.
            if (caret.hasSelection()) {
                caretStart = caret.getMinBoundaryPoint();
            } else {
                caretStart = caret.getDot();
            }
            Block currentBlock = new Block(caretStart, xmlComponent.getEditorKit());
            Node blockNode = currentBlock.getBlockContainer();
            if (blockNode != null) {
                BlockAttributeReplacement attReplace = new BlockAttributeReplacement(editorKit);
                attReplace.setTargetNode(blockNode);
                attReplace.setReplacementAttributes(attributes);
                attReplace.perform();
            }
        }
    }

    /**
     * Sets the attributes for an ancestor element of the current selection.
     * For example a paragraph, table cell or list element.
     *
     * @param elementName The name of the ancestor element [p|div|td|li|ul|ol|img] etc.
     * @param attributes  JSONObjects with provided attributes.
     */
    public void applyAttributesToAncestor(String elementName, JSONObject attributes) {
        if (xmlComponent != null) {
            Node node = getSelectedNode();
            // The selected node itself counts when it has this name. Otherwise its nearest
            // ancestor with this name is used.
            node = DOMToolkit.getAncestorByName(node, new String[]{elementName}, true, true);
            if (node != null) {
                BlockAttributeReplacement attReplace = new BlockAttributeReplacement(editorKit);
                attReplace.setTargetNode(node);
                attReplace.setReplacementAttributes(attributes);
                attReplace.perform();
            }
        }
    }

    /**
     * Replaces the contents of the selected node with HTML markup.
     *
     * @param content The new element content (typed markup) without enclosing tags.
     */
    public void replaceSelectionContents(String content) {
        if (xmlComponent != null) {
            Node selection = getSelectedNode();
            if (selection != null) {
                // The node's contents are selected first, so replaceSelection replaces its
                // children and keeps the node itself.
                xmlComponent.getCaret().selectNodeContents(selection);
                editor.getDocumentManager().insertHtml(content);
            }
        }
    }

    /**
     * Adds param elements to the selected object element. For each key of the given
     * object a param element is appended that carries the key as attribute name and
     * the value as attribute value.
     *
     * @param keyValue The parameters as key value pairs.
     */
    public void addParameters(JSONObject keyValue) {
        if (xmlComponent != null) {
            Node selection = getSelectedNode();
            // Only a selected object element is changed. Other selections are ignored.
            if (selection != null && selection.getNodeName().equals("object")) {
                JSONArray keys = keyValue.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    try {
                        // A key that fails is skipped, and the remaining keys are still added.
                        String curKey = (String) keys.get(i);
                        Element insertElement = xmlComponent.getDocument().createElement("param");
                        DOMToolkit.setAttribute(insertElement, curKey, keyValue.getString(curKey), false);
                        // Params are appended directly to the DOM, without going through the
                        // editor's replace operations.
                        selection.appendChild(insertElement);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces the contents of an ancestor element (p, div, td, table, body, etc.) with HTML markup.
     * This method can be used to replace specific markup outside the selection.
     *
     * @param elementName The name of the element [p|div|td|li] etc.
     * @param content     The new element content (typed markup) without the enclosing element tag.
     */
    public void replaceAncestorContents(String elementName, String content) {
        if (xmlComponent != null) {
            Node selection = getSelectedNode();
            // The selected node itself counts when it matches the name. If no such element is
            // found, nothing changes.
            selection = DOMToolkit.getAncestorByName(selection, new String[]{elementName}, true, true);
            if (selection != null) {
                xmlComponent.getCaret().selectNodeContents(selection);
                editor.getDocumentManager().insertHtml(content);
            }
        }
    }

    //
    // Inner helpers
    ///

    private JSONArray getNodeAttributes(Node node) {
        if (node != null) {
            // The result is null when the node has no attributes, never an empty array.
            JSONArray returnArray = null;
            if (node.hasAttributes()) {
                returnArray = new JSONArray();
                NamedNodeMap attMap = node.getAttributes();
                for (int i = 0; i < attMap.getLength(); i++) {
                    Node item = attMap.item(i);
                    JSONArray tempArray = new JSONArray();
                    // Each entry is a [name, value] pair, e.g.
                    // [["href","google.de"],["class","handicap"]].
                    tempArray.put(item.getNodeName());
                    tempArray.put(item.getNodeValue());
                    returnArray.put(tempArray);
                }
            }
            return returnArray;
        }
        return null;
    }

    /**
     * Retrieves the node selected or nodes covered by a caret insertion point.
     *
     * @return the current selection node.
     */
    public Node getSelectedNode() {
        Node node = null;
        Caret caret = xmlComponent.getCaret();
        if (caret.hasSelection()) {
            BoundaryContainer boundaryContainer = caret.getSelection();
            if (boundaryContainer != null) {
                node = boundaryContainer.getSingleNodeFragmentNode();
                // A selection covering exactly one replaced element, such as an image, is returned
                // as that element.
                if (node != null && editorKit.isReplacedElement(node)) {
                    return node;
                }
            }
            //? Find target node of insertion point
            BoundaryPoint dot = caret.getMinBoundaryPoint();
            BoundaryPoint mark = caret.getMaxBoundaryPoint();
            boundaryContainer = new BoundaryContainer(dot, mark);
            // The editable block is taken from the selection's start point.
            Range dotElement = editorKit.getEditableBlockElement(dot);
            if (dotElement instanceof Block) {
                BoundaryContainer editableElement = findEditableContainer(((Block) dotElement), dot, true, true);
                if (editableElement != null) {
                    node = editableElement.determineFragmentNode();
                    // A text or CDATA result is replaced by its parent element.
                    return toElementNode(node);
                }
            } else if (editorKit.isEmptyBlockElement(dotElement)) {
                node = RangeToolkit.getSingleNodeFragmentNode(dotElement);
                return node;
            } else if (boundaryContainer.isSingleNodeFragment()) {
                return toElementNode(boundaryContainer.getSingleNodeFragmentNode());
            } else {
                // A selection spanning several nodes resolves to their common ancestor.
                return toElementNode(boundaryContainer.getCommonAncestorContainer());
            }
        } else if (caret.hasDot()) {
            BoundaryContainer caretElement = caret.getDotElement();
            //? Find target node of insertion point
            if (caretElement instanceof Block) {
                // At a plain caret, head and tail fragments are skipped. The backward direction is
                // tried first, then the forward one.
                BoundaryContainer editableElement = findEditableContainer(((Block) caretElement), caret.getDot(), false, false);
                if (editableElement != null) {
                    node = editableElement.determineFragmentNode();
                    return toElementNode(node);
                }
            } else if (editorKit.isEmptyBlockElement(caretElement)) {
                node = RangeToolkit.getSingleNodeFragmentNode(caretElement);
                return node;
            }
        }
        // The result is null when there is neither a selection nor a caret, or when no branch
        // matches.
        return null;
    }

    private BoundaryContainer findEditableContainer(Block block, BoundaryPoint position, boolean considerHeadAndTail, boolean forward) {
        if (block == null || position == null) {
            return null;
        }
        // Try the given direction, then the opposite one, then fall back to a collapsed container
        BoundaryContainer editableElementBack = block.getEditableElement(position, forward);
        // With considerHeadAndTail false, a head or tail fragment counts as not found, just like
        // null.
        if (editableElementBack == null || !considerHeadAndTail && RangeToolkit.isNodeHeadOrTailFragment(editableElementBack)) {
            editableElementBack = block.getEditableElement(position, !forward);
            if (editableElementBack == null || !considerHeadAndTail && RangeToolkit.isNodeHeadOrTailFragment(editableElementBack)) {
                // This is the last fallback: a collapsed container at the position itself, so the
                // result is never null here.
                editableElementBack = new BoundaryContainer(position, position);
            }
        }
        return editableElementBack;
    }

    private Node toElementNode(Node dotNode) {
        // Text and CDATA nodes are lifted to their parent so callers always work on elements.
        if (DOMToolkit.isTextOrCDATANode(dotNode)) {
            return dotNode.getParentNode();
        }
        return dotNode;
    }

    /**
     * Removes an enclosing html element, i.e. everything up to and including the first
     * '&gt;' and everything from the last '&lt;' on. For example:
     * <pre>
     * &lt;tr&gt;&lt;td&gt;testerino&lt;/td&gt;&lt;/tr&gt;
     * </pre>
     * becomes
     * <pre>
     * &lt;td&gt;testerino&lt;/td&gt;
     * </pre>
     *
     * @param serialized The serialized String.
     * @return the string without its surrounding html tags or the unchanged string if it contains none.
     */
    public String stripOuterTags(String serialized) {
        // The search takes text up to the first '>' and from the last '<'. For example,
        // "<p>a<b>c</b></p>" gives "a<b>c</b>".
        int startSub = serialized.indexOf(">");
        int endSub = serialized.lastIndexOf("<");
        // A string without either character, including the empty string, is returned unchanged.
        if (startSub != -1 && endSub != -1) {
            serialized = startSub < endSub ? serialized.substring(startSub + 1, endSub) : "";
        }
        return serialized;
    }
}
