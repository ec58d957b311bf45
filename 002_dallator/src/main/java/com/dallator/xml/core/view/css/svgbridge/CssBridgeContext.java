package com.dallator.xml.core.view.css.svgbridge;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.css.engine.CSSEngine;
import com.dallator.apache.batik.css.engine.StyleDeclaration;
import com.dallator.apache.batik.css.engine.StyleRule;
import com.dallator.apache.batik.css.engine.StyleSheet;
import com.dallator.apache.batik.css.engine.sac.ExtendedSelector;
import com.dallator.apache.batik.dom.svg.SVGOMDocument;

import java.util.Arrays;
import java.util.Set;

import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;

/**
 * Bridge context for use with static CSS.
 */
public class CssBridgeContext extends BridgeContext {

    /**
     * Top of the computed-style tree whose element paths are matched against the SVG document.
     */
    private final Node rootNode;
    private final ViewCSS computedStyleView;

    public CssBridgeContext(UserAgent userAgent, DocumentLoader documentLoader, Node rootNode, ViewCSS computedStyleView) {
        super(userAgent, documentLoader);
        this.rootNode = rootNode;
        this.computedStyleView = computedStyleView;
    }

    @Override
    protected void initializeDocument(Document doc) {
        super.initializeDocument(doc);
        // Here, we turn the XML tree that we're trying to render into a user-stylesheet,
        // using the computed CSS styles of each element (along with the element name and depth of
        // the element in the tree). During Batik's CSS style computation, this same logic will be
        // reapplied to the SVGDocument to see which elements should be selected via the rules
        // contained in the user stylesheet, and therefore be styled accordingly.
        CSSEngine cssEngine = ((SVGOMDocument) doc).getCSSEngine();
        // Caches every property name the engine knows, so each element's computed style is read
        // for all of them.
        String[] propertyNames = new String[cssEngine.getNumberOfProperties()];
        for (int i = 0; i < cssEngine.getNumberOfProperties(); i++) {
            propertyNames[i] = cssEngine.getPropertyName(i);
        }
        // path holds the sibling index at each depth and elements the node name; both start at 16
        // and double whenever depth reaches their length.
        int[] path = new int[16];
        String[] elements = new String[16];
        int depth = 0;
        StyleSheet stylesheet = new StyleSheet();
        // Media "all" makes the generated rules apply whatever medium Batik renders for.
        stylesheet.setMedia(new AllMediaList());
        Node e = rootNode;
        while (e != null) {
            elements[depth] = e.getNodeName();
            StyleRule styleRule = new StyleRule();
            // Offset 1 skips the root entry, so the root gets an empty path and nodes one level
            // down get one step.
            styleRule.setSelectorList(new PathSelector(path, elements, 1, depth));
            StyleDeclaration dec = new StyleDeclaration();
            CSSStyleDeclaration cs = computedStyleView.getComputedStyle((Element) e, null);
            int index = 0;
            for (String property : propertyNames) {
                String value = cs.getPropertyValue(property);
                // Empty computed values are skipped; index still advances so each declaration
                // keeps its engine property index.
                if (value.length() > 0) {
                    dec.append(cssEngine.parsePropertyValue(null, property, value), index, false);
                }
                index++;
            }
            styleRule.setStyleDeclaration(dec);
            stylesheet.append(styleRule);
            // The following is a depth-first DOM walk, starting at rootNode.
            Node n = nextElement(e.getFirstChild());
            if (n != null) {
                // Replace e with n, by traveling deeper
                e = n;
                depth++;
                if (depth == path.length) {
                    int[] extraPath = new int[path.length * 2];
                    System.arraycopy(path, 0, extraPath, 0, path.length);
                    path = extraPath;
                    String[] extraElements = new String[elements.length * 2];
                    System.arraycopy(elements, 0, extraElements, 0, elements.length);
                    elements = extraElements;
                }
                // A newly entered level always starts at sibling index 0.
                path[depth] = 0;
            } else {
                // There are no more child elements in this path. Move sideways.
                n = nextElement(e.getNextSibling());
                if (n != null) {
                    // Replace e with n, by traveling sideways
                    e = n;
                    // Counts element siblings only, since nextElement skips text and other nodes.
                    path[depth]++;
                } else {
                    // There are no more sibling elements in this path. Move up.
                    do {
                        e = e.getParentNode();
                        depth--;
                        // Stops climbing at rootNode so the walk never leaves its subtree; e ends
                        // up null there and the loop finishes.
                        n = e == rootNode ? null : nextElement(e.getNextSibling());
                    } while (n == null && depth > 0);
                    // Replace e with n, by traveling sideways
                    e = n;
                    // When the climb reached the root, e is null and this increment has no effect
                    // on the walk.
                    path[depth]++;
                }
            }
        }
        // Installed as the user stylesheet so Batik's own style computation applies these rules.
        cssEngine.setUserStyleSheet(stylesheet);
    }

    private Node nextElement(Node start) {
        Node node = start;
        // Skips text, comments and other non-element nodes, returning null if no element follows.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return node;
    }

    private static final class AllMediaList implements SACMediaList {
        @Override
        public String item(int i) {
            if (i == 0) {
                return "all";
            } else {
                return null;
            }
        }

        @Override
        public int getLength() {
            return 1;
        }
    }

    /**
     * A css {@link Selector} that works by examining the DOM tree element path and ensures it conforms to
     * the correct element name and sibling index at a given depth.
     */
    private static class PathSelector implements ExtendedSelector, SelectorList {

        private final int[] siblingIndices;
        private final String[] ancestorNames;

        /**
         * Copies depth entries starting at offset, so later changes to the shared walk arrays
         * cannot alter this selector.
         */
        public PathSelector(int[] siblingIndices, String[] ancestorNames, int offset, int depth) {
            int[] truncatedIndices = new int[depth];
            System.arraycopy(siblingIndices, offset, truncatedIndices, 0, depth);
            this.siblingIndices = truncatedIndices;
            String[] truncatedNames = new String[depth];
            System.arraycopy(ancestorNames, offset, truncatedNames, 0, depth);
            this.ancestorNames = truncatedNames;
        }

        @Override
        public boolean match(Element e, String s) {
            Element ownerElement = e.getOwnerDocument().getDocumentElement();
            // An empty path matches only the document element, mirroring the root of the walked
            // tree.
            if (siblingIndices.length < 1 && e == ownerElement) {
                return true;
            }
            if (siblingIndices.length < 1 || e == ownerElement) {
                return false;
            }
            int index = siblingIndices.length - 1;
            do {
                // Names compare case-insensitively.
                if (!e.getNodeName().equalsIgnoreCase(ancestorNames[index])) {
                    return false;
                }
                int siblingIndex = siblingIndices[index];
                int actualIndex = 0;
                // Counts preceding element siblings to get this element's position among element
                // siblings only.
                Node pe = e.getPreviousSibling();
                while (pe != null) {
                    if (pe.getNodeType() == Node.ELEMENT_NODE) {
                        actualIndex++;
                        if (actualIndex > siblingIndex) {
                            // Already overshot the index for premature end of traversal.
                            return false;
                        }
                    }
                    pe = pe.getPreviousSibling();
                }
                if (actualIndex != siblingIndex) {
                    return false;
                }
                e = (Element) e.getParentNode();
                if (e == ownerElement) {
                    // Depth mismatch -- if we followed the path correctly it should run out of steps at the same
                    // time it runs out of ancestors.
                    return index == 0;
                }
                // Look another step higher up the tree
            } while (--index > -1);

            return false;
        }

        @Override
        public int getSpecificity() {
            // Zero specificity for every rule; selection relies entirely on the path match.
            return 0;
        }

        @Override
        public short getSelectorType() {
            return 0;
        }

        @Override
        public void fillAttributeSet(Set set) {
        }

        @Override
        public String toString() {
            return "PathSelector"+ Arrays.toString(siblingIndices);
        }

        /**
         * Always used as the only item in a list.
         */
        @Override
        public int getLength() {
            return 1;
        }

        @Override
        public Selector item(int index) {
            return index==0 ? this : null;
        }
    }

}
