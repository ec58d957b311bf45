/*
 * Repairs HTML into XHTML. NekoHTML parses the content stored by configure into a DOM, lowercasing
 * element and attribute names and passing start tags through InvalidCharFilter, which strips
 * characters XML forbids from attribute values. The DOM is then walked for element prefixes with
 * no declaration in scope: depending on namespaceMode they are unwrapped or given a placeholder
 * declaration, and a map created for each call counts the bindings in scope. A second walk
 * restores camelCase on SVG attribute names, the root is bound to the XHTML namespace, and
 * XhtmlSerializer writes the result. configure must run before clean, since both the content and
 * the log come from it.
 */
package com.dallator.xml.tidy;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.filters.BaseHtmlFilter;
import com.dallator.cyberneko.html.parsers.DOMParser;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.htmlmodel.ParseState;
import com.dallator.xml.htmlmodel.XhtmlDocuments;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CybernekoCleaner extends Cleaner {

    /**
     * Maps lowercased SVG attribute names back to their camelCase forms; this is needed because
     * the parser is set to lowercase attribute names, so viewBox arrives as viewbox.
     */
    static final class SvgAttributeFixes {

        /**
         * Keys are the all-lowercase names the parser delivers and values are the names written
         * back; lookup is by exact key, so a name that is not all lowercase never matches.
         */
        static final HashMap<String, String> fixes = new HashMap<String, String>(); // must not be modified at runtime

        static {
            fixes.put("attributename", "attributeName");
            fixes.put("attributetype", "attributeType");
            fixes.put("basefrequency", "baseFrequency");
            fixes.put("baseprofile", "baseProfile");
            fixes.put("calcmode", "calcMode");
            fixes.put("clippathunits", "clipPathUnits");
            fixes.put("contentscripttype", "contentScriptType");
            fixes.put("contentstyletype", "contentStyleType");
            fixes.put("diffuseconstant", "diffuseConstant");
            fixes.put("edgemode", "edgeMode");
            fixes.put("externalresourcesrequired", "externalResourcesRequired");
            fixes.put("filterres", "filterRes");
            fixes.put("filterunits", "filterUnits");
            fixes.put("glyphref", "glyphRef");
            fixes.put("gradienttransform", "gradientTransform");
            fixes.put("gradientunits", "gradientUnits");
            fixes.put("kernelmatrix", "kernelMatrix");
            fixes.put("kernelunitlength", "kernelUnitLength");
            fixes.put("keypoints", "keyPoints");
            fixes.put("keysplines", "keySplines");
            fixes.put("keytimes", "keyTimes");
            fixes.put("lengthadjust", "lengthAdjust");
            fixes.put("limitingconeangle", "limitingConeAngle");
            fixes.put("markerheight", "markerHeight");
            fixes.put("markerunits", "markerUnits");
            fixes.put("markerwidth", "markerWidth");
            fixes.put("maskcontentunits", "maskContentUnits");
            fixes.put("maskunits", "maskUnits");
            fixes.put("numoctaves", "numOctaves");
            fixes.put("pathlength", "pathLength");
            fixes.put("patterncontentunits", "patternContentUnits");
            fixes.put("patterntransform", "patternTransform");
            fixes.put("patternunits", "patternUnits");
            fixes.put("pointsatx", "pointsAtX");
            fixes.put("pointsaty", "pointsAtY");
            fixes.put("pointsatz", "pointsAtZ");
            fixes.put("preservealpha", "preserveAlpha");
            fixes.put("preserveaspectratio", "preserveAspectRatio");
            fixes.put("primitiveunits", "primitiveUnits");
            fixes.put("refx", "refX");
            fixes.put("refy", "refY");
            fixes.put("repeatcount", "repeatCount");
            fixes.put("repeatdur", "repeatDur");
            fixes.put("requiredfeatures", "requiredFeatures");
            fixes.put("requiredextensions", "requiredExtensions");
            fixes.put("snapshottime", "snapshotTime");
            fixes.put("specularconstant", "specularConstant");
            fixes.put("specularexponent", "specularExponent");
            fixes.put("spreadmethod", "spreadMethod");
            fixes.put("startoffset", "startOffset");
            fixes.put("stddeviation", "stdDeviation");
            fixes.put("stitchtiles", "stitchTiles");
            fixes.put("surfacescale", "surfaceScale");
            fixes.put("systemlanguage", "systemLanguage");
            fixes.put("tablevalues", "tableValues");
            fixes.put("targetx", "targetX");
            fixes.put("targety", "targetY");
            fixes.put("textlength", "textLength");
            fixes.put("viewbox", "viewBox");
            fixes.put("viewtarget", "viewTarget");
            fixes.put("xchannelselector", "xChannelSelector");
            fixes.put("xheight", "xHeight");
            fixes.put("ychannelselector", "yChannelSelector");
            fixes.put("zoomandpan", "zoomAndPan");
        }

    }

    // ------------------------------------------------------------------
    // ------------------------------- XML Namespace Processing ---------
    //  0: no namespace processing, 1: unwrap elements with undeclared
    //  prefixes, 2: declare undeclared prefixes
    // ------------------------------------------------------------------


    private int namespaceMode = 2;

    /**
     * Accepts any int: clean treats 0 as off, 1 as unwrap, and every other value, like the default
     * 2, as declare.
     */
    public void setNamespaceMode(int mode) {
        this.namespaceMode = mode;
    }

    public int getNamespaceMode() {
        return namespaceMode;
    }

    @Override
    public String clean(ParseState parseState, XMLSource xmlSource) throws IOException, SAXException {
        // A null parseState returns null before the log is touched; otherwise configure must
        // already have set log and content.
        if (parseState != null) {
            log.debug("Cleanup with Cyberneko.");
            DOMParser parser = new DOMParser();
            // The feature is registered as recognized first so that the setFeature call after it
            // is accepted by the parser configuration.
            parser.getXMLParserConfiguration().addRecognizedFeatures(new String[]{"http://apache.org/xml/features/nonvalidating/load-external-dtd"});
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);  //avoid loading the external DTD
            // NekoHTML expands entity references in text by itself; the feature only has to be known.
            parser.getXMLParserConfiguration().addRecognizedFeatures(new String[]{"http://cyberneko.dallator.com/html/features/expandPlainTextEntities"});
            parser.setFeature("http://cyberneko.dallator.com/html/features/expandPlainTextEntities", true);
            parser.setFeature("http://cyberneko.org/html/features/scanner/cdata-sections", true);
            parser.setProperty("http://cyberneko.org/html/properties/doctype/pubid", XhtmlDocuments.transitionalPublicId);
            parser.setProperty("http://cyberneko.org/html/properties/doctype/sysid",
                    "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            // Element and attribute names come out lowercase, which is why SVG attribute case is
            // repaired after parsing.
            parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
            parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
            parser.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[]{new InvalidCharFilter()});
            // The source reads the stored content and is non-null here because parseState was
            // already checked.
            parser.parse(createInputSource(parseState, xmlSource));
            XhtmlSerializer xhtmlSerializer = new XhtmlSerializer();
            xhtmlSerializer.setIndent(false);
            xhtmlSerializer.setEncoding(xmlSource.getEncoding());
            xhtmlSerializer.setProlog(true);
            xhtmlSerializer.setMode(2);
            Document document = parser.getDocument();
            // A parse that yields no document gives null, the same result as a missing parse
            // state.
            if (document == null) return null;
            // Namespace repair runs for every mode except 0; the counter starts empty, so only
            // declarations met on the way down from the root count as in scope.
            if (namespaceMode != 0) {
                Element documentElement = document.getDocumentElement();
                if (documentElement != null) {
                    HashMap<String, Integer> nspfxCounter = new HashMap<String, Integer>();
                    processElement(documentElement, nspfxCounter);
                }
            }
            // Special handling for SVG
            Element documentElement = document.getDocumentElement();
            // The root is read again after namespace processing, which in mode 1 can remove the
            // element it was called on.
            if (documentElement != null) {
                fixSvgElements(documentElement);
                // declare the XHTML namespace on the root element
                documentElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/1999/xhtml");
            }
            return xhtmlSerializer.serialize(document);
        }
        return null;
    }

    /*
     * Processes elements with undeclared prefixes and counts the prefix bindings in scope.
     *
     * @param elem Element to process
     * @param nspfxCounter Map for prefix binding counting
     */
    private void processElement(Element elem, Map<String, Integer> nspfxCounter) {
        // the elem could have attributes declaring namespaces
        countNamespaces(elem, nspfxCounter);
        // check prefix of elem
        String prefix = elem.getPrefix();
        // Children are captured before any change: in mode 1 they are moved into the parent, and
        // the loop below must still walk exactly this run of nodes.
        Node firstChild = elem.getFirstChild();
        Node lastChild = elem.getLastChild();
        boolean uncountOnLeavingScope = true; // element may be promoted
        // A prefix with no map entry is declared neither on this element nor on any ancestor on
        // the current path. Example: an a:x element with no xmlns:a in scope is, in mode 1,
        // replaced by its children, and in mode 2 gets xmlns:a="urn:x-prefix:a".
        if (prefix != null && nspfxCounter.get(prefix) == null) {
            if (namespaceMode == 1) {
                // the prefix is undeclared: move the children before the element and remove the element
                uncountOnLeavingScope = false;
                Node parent = elem.getParentNode();
                // Bindings declared on the removed element are dropped before its children are
                // visited, so the children are checked against the parent's scope only; the
                // uncount at the end of the method is skipped so they are not removed twice.
                uncountNamespaces(elem, nspfxCounter);
                Node curChild = firstChild;
                Node promotionNode;
                while (curChild != null) {
                    promotionNode = curChild;
                    curChild = curChild.getNextSibling();
                    // insertBefore moves the node out of elem, so its next sibling is read first;
                    // the children keep their order ahead of the place where elem stood.
                    parent.insertBefore(promotionNode, elem);
                }
                parent.removeChild(elem);
            } else { // create binding of prefix, declare the prefix on this element
                declarePrefix(elem, prefix);
                // The new xmlns attribute counts as a declaration like any parsed one, so the
                // uncount at the end of this method removes this count again.
                incrementCount(nspfxCounter, prefix);
            }
        }
        Node child = firstChild;
        Node nextChild; // always the one after the processed child node
        while (child != null) {
            // This is read before recursing because a mode-1 call on child removes it, after which
            // its own next sibling would be null.
            nextChild = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                processElement((Element) child, nspfxCounter);
            }
            // In mode 1 the children now sit before elem's old place in the parent, so going past
            // lastChild would enter the parent's remaining children, which the parent's own loop
            // already handles.
            if (child == lastChild) { // stop at the original last child
                break;
            }
            child = nextChild;
        }
        if (uncountOnLeavingScope) { // any bindings declared on this element must be uncounted
            uncountNamespaces(elem, nspfxCounter);
        }
    }

    /**
     * Returns the prefix bound by an explicit xmlns:p attribute with a non-empty value, otherwise
     * null. A default xmlns attribute has no prefix and an empty value binds nothing, so neither
     * is counted. Example: xmlns:svg with a URI yields svg.
     */
    private String getDeclaredPrefix(Attr attr) {
        String attrPrefix;
        String attrURI;
        if (attr.getSpecified() && ((attrPrefix = attr.getPrefix()) != null) && attrPrefix.equals("xmlns")) {
            if ((attrURI = attr.getNodeValue()) != null && !attrURI.isEmpty()) {
                return attr.getLocalName();
            }
        }
        return null;
    }

    /**
     * Called on entry to an element; each prefix it declares gains one count, so nested
     * redeclarations stack.
     */
    private void countNamespaces(Node elem, Map<String, Integer> nspfxCounter) {
        NamedNodeMap attrMap = elem.getAttributes();
        for (int i = 0; i < attrMap.getLength(); i++) {
            String localName = getDeclaredPrefix((Attr) attrMap.item(i));
            if (localName != null) {
                incrementCount(nspfxCounter, localName);
            }
        }
    }

    /**
     * Mirror of countNamespaces, called on leaving an element's scope. Example: if the outer and
     * inner elements both declare p, the count reaches 2; leaving the inner one leaves 1, so p
     * stays declared for the rest of the outer one.
     */
    private void uncountNamespaces(Node elem, Map<String, Integer> nspfxCounter) {
        NamedNodeMap attrMap = elem.getAttributes();
        for (int i = 0; i < attrMap.getLength(); i++) {
            String localName = getDeclaredPrefix((Attr) attrMap.item(i));
            if (localName != null) {
                decrementCount(nspfxCounter, localName);
            }
        }
    }

    private void incrementCount(Map<String, Integer> nspfxCounter, String localName) {
        Integer bindingCount = nspfxCounter.get(localName);
        nspfxCounter.put(localName, bindingCount != null ? bindingCount + 1 : 1);
    }

    /**
     * The entry is removed instead of storing 0, because processElement treats a missing entry,
     * not a zero, as undeclared.
     */
    private void decrementCount(Map<String, Integer> nspfxCounter, String localName) {
        Integer bindingCount = nspfxCounter.get(localName);
        if (bindingCount > 1) {
            nspfxCounter.put(localName, bindingCount - 1);
        } else {
            nspfxCounter.remove(localName);
        }
    }

    /**
     * The URI is a placeholder built from the prefix, so foo gives urn:x-prefix:foo and the
     * serialized prefix has a binding.
     */
    private void declarePrefix(Element elem, String prefix) {
        elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, "urn:x-prefix:" + prefix);
    }


    /**
     * Only elements in the SVG namespace that have attributes are fixed, but the descent goes
     * through every element, so SVG nested inside HTML is reached.
     */
    private void fixSvgElements(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.hasAttributes()) {
            String nodeNamespaceURI = node.getNamespaceURI();
            if (nodeNamespaceURI != null && nodeNamespaceURI.equals("http://www.w3.org/2000/svg")) {
                fixSvgAttributeCase((Element) node);
            }
        }
        Node child = node.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                fixSvgElements(child);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Renames are collected first and applied after the loop, since renaming an attribute while
     * indexing into the live NamedNodeMap could shift the positions of the remaining items.
     * Example: viewbox becomes viewBox, and names not in the table are left alone.
     */
    private void fixSvgAttributeCase(Element element) {
        HashMap<Node, String> changes = null; // do not instantiate when not needed
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0, l = attributes.getLength(); i < l; i++) {
            Node attr = attributes.item(i);
            String localName = NodeUtils.getNodeLocalNameOrName(attr);
            String newName = SvgAttributeFixes.fixes.get(localName);
            if (newName != null) {
                if (changes == null) {
                    changes = new HashMap<Node, String>();
                }
                changes.put(attr, newName);
            }
        }
        if (changes != null) {
            for (Map.Entry<Node, String> change : changes.entrySet()) {
                NodeUtils.renameNodeKeepNamespace(change.getKey(), change.getValue());
            }
        }
    }




    /**
     * Parser filter that rewrites the attribute values of each start element it handles.
     */
    static final class InvalidCharFilter extends BaseHtmlFilter {

        // ------------------------------------------------------------------
        //                 removes invalid characters from attribute values
        // ------------------------------------------------------------------

        private final StringBuilder buffer = new StringBuilder(); //not synchronized, not suitable for class level use

        @Override
        protected void handleStartElement(QName element, XMLAttributes attributes) {
            super.handleStartElement(element, attributes);
            // remove invalid chars
            if (attributes != null) {
                int attrSize = attributes.getLength();
                for (int i = 0; i < attrSize; i++) {
                    String attValue = attributes.getValue(i);
                    // Each value is replaced, even when nothing was removed.
                    attributes.setValue(i, removeInvalidChars(attValue));
                }
            }
        }

        /**
         * Returns a String with all illegal xml Characters removed.
         *
         * @param text String to replace Chars in
         * @return String as specified by above
         */
        protected String removeInvalidChars(String text) {
            // The buffer is shared by all calls on this instance, so it is emptied first.
            buffer.setLength(0);
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                if (XMLChar.isValid(c)) {
                    buffer.append(c);
                } else if (XMLChar.isHighSurrogate(c)) { // keep only complete surrogate pairs
                    if (i + 1 < text.length()) {
                        char c2 = text.charAt(i + 1);
                        if (XMLChar.isLowSurrogate(c2)) {
                            buffer.append(c);
                            buffer.append(c2);
                            i++; // jump behind surrogate pair
                        }
                    }
                }
            }
            return buffer.toString();
        }
    }
}
