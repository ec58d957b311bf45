/*
 * Turns a CSS selector string into a node list of the element descendants of a root node that
 * match it. The constructor parses the selector once. In eager mode it then forces a full walk so
 * that getLength and item are served from the filled cache. In lazy mode matches are found on
 * demand by the inherited deep-node-list logic, which calls nextMatchingElementAfter. That method
 * walks the subtree in document order and tests each element with a selector evaluator taken from
 * the owning HTML document. Parse failures of any kind surface as a DOMException with code
 * SYNTAX_ERR.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectorNodeListImpl extends DeepNodeListImpl implements NodeList {
    
    /**
     * Matches '!' or '^' only when not followed by '='. For example, "a^b" is rejected, while the
     * attribute prefix test "[href^=x]" passes.
     */
    private static final Pattern UNSUPPORTED_PATTERN = Pattern.compile("[\\!\\^](?!\\=)");


    private final SelectorListImpl selector;
    /**
     * When false, every match is gathered in the constructor and the list is a fixed snapshot.
     * When true, matching is deferred to the inherited code.
     */
    private final boolean lazy;

    public SelectorNodeListImpl(NodeImpl rootNode, String tagname) {
        this(rootNode, tagname, false);
    }

    public SelectorNodeListImpl(NodeImpl rootNode, String tagname, boolean lazy) {
        super(rootNode, tagname);
        // The selector is parsed before any traversal, so a bad selector throws from the
        // constructor. A non-element root, such as a document, gives the parser no context
        // element.
        selector = parse(tagname, rootNode instanceof Element ? (Element)rootNode : null);
        this.lazy = lazy;
        if (!lazy) {
            // Asking for an index that can never be reached makes the inherited item walk the
            // whole subtree, storing every match in nodes.
            super.item(Integer.MAX_VALUE);
        }
    }
    
    @Override
    public int getLength() {
        if (!lazy) {
            // In eager mode the list stays at its constructor-time contents, regardless of later
            // changes to the tree.
            return nodes.size();
        } else {
            return super.getLength();
        }
    }

    @Override
    public Node item(int index) {
        if (!lazy) {
            // Out-of-range or negative indexes yield null rather than throwing. For example, with
            // 3 matches, item(3) returns null.
            return (index >= 0 && index < nodes.size()) ? (Node)nodes.get(index) : null;
        } else {
            return super.item(index);
        }
    }
    
    @Override
    protected Node nextMatchingElementAfter(Node current) {
        SelectorEvaluator selectorEvaluator = null;
        while (current != null) {
            // Descend into the first child, if any
            if (current.hasChildNodes()) {
                current = current.getFirstChild();
            // Move along to the next sibling, or an ancestor's sibling    
            } else {
                Node next;
                // The root's own sibling lies outside the subtree, so it is never taken.
                if (current != rootNode && null != (next = current.getNextSibling())) {
                    current = next;
                } else {
                    next = null;
                    // The climb stops on reaching rootNode. If no ancestor below the root has a
                    // next sibling, next stays null and the walk ends.
                    for (; current != rootNode; current = current.getParentNode()) {
                        next = current.getNextSibling();
                        if (next != null) {
                            break;
                        }
                    } 
                    current = next;
                }
            }
            // The root itself and non-element nodes, such as text or comments, are stepped over
            // without being tested.
            if (current != null && current != rootNode && current.getNodeType() == Node.ELEMENT_NODE) {
                // Elements of a non-HTML owner document are never matched.
                if (current.getOwnerDocument() instanceof HTMLDocumentImpl) {
                    if (selectorEvaluator == null) {
                        CSSStyledDocument cssStyledDocument = ((HTMLDocumentImpl)current.getOwnerDocument()).getCSSStyledDocument();
                        // The evaluator is built once per call, on the first candidate element. It
                        // comes from the styled document when one exists, otherwise from a new
                        // evaluator over the document's CSS configuration, using "en" in both
                        // cases.
                        selectorEvaluator  = (cssStyledDocument != null) ? cssStyledDocument.getSelectorEvaluatorFor("en") : new SelectorEvaluator(((HTMLDocumentImpl)current.getOwnerDocument()).getCSSConfiguration(), "en");
                    }
                    if (selectorEvaluator.matches(selector, (Element)current, null, null)) {
                        return current;
                    }
                }
            }
        }
        return null;    
    }
    
    @HideFromJs
    public static SelectorListImpl parse(String selectorString, Element contextElement) {
        try {
            Matcher matcher = UNSUPPORTED_PATTERN.matcher(selectorString);
            // A selector containing these characters is rejected up front, before the parser sees
            // it.
            if (matcher.find()) {
                throw new CSSException("Selector \"" + matcher.group().trim() + "\" is not supported");
            }
          
            CssParser cssParser = new CssParser(true);
            cssParser.setContextElement(contextElement);
            // Warnings are dropped, while errors and fatal errors are rethrown so that parsing
            // stops at the first problem.
            cssParser.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(CSSParseException arg0) throws CSSException {
                }
                
                @Override
                public void fatalError(CSSParseException arg0) throws CSSException {
                    throw arg0;
                }
                
                @Override
                public void error(CSSParseException arg0) throws CSSException {
                    throw arg0;
                }
            });
            return (SelectorListImpl)cssParser.parseSelectorList(new InputSource(new StringReader(selectorString)));
        } catch (Exception e) {
            // Every failure, including the CSSException thrown above, is turned into a
            // DOMException with SYNTAX_ERR. For CSS parse errors the formatted parser message is
            // preferred.
            String message = null;
            if (e instanceof CSSParseException) {
                message = Log.getCssParserMessage((CSSParseException) e);
            }
            // Falls back to the exception's own message when no parser message was produced or it
            // is empty.
            if (TextUtils.isEmpty((CharSequence) message)) {
                message = e.getMessage();
            }
            throw new DOMException(DOMException.SYNTAX_ERR, message);
        }
    }

    
}
