/*
 * Adds hyperlink behaviour to the editor's input handling. While a document is present, a mouse
 * listener hit-tests the box view under the pointer. On movement it chooses a cursor; on a left
 * click it resolves a link target and passes it to hyperlinkActivated. Targets come first from the
 * reference toolkit's anchor lookup, then from the nearest computed -ro-link string on the node or
 * its ancestors. A property listener on "document" swaps the mouse listener, so mouseListener
 * holds the instance this handler attached.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

/**
 * The <code>BrowseInputHandler</code> extends the default {@link InputHandler}
 * implementation with mouse hyperlink handling.
 */
public class BrowseInputHandler extends InputHandler {
    /**
     * Cursor assigned in mouseMoved when the box under the pointer is inline, is not a replaced
     * element, and no element cursor applies.
     */
    public static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    
    /**
     * Listener currently registered on the component, or null while no document is set;
     * updateMouseListeners needs this same instance to unregister it.
     */
    private HyperlinkMouseListener mouseListener;
    /**
     * Last cursor chosen by mouseMoved; it is not left null after a move, because a null choice
     * becomes the default cursor.
     */
    Cursor currentCursor = Cursor.getDefaultCursor();   // cursor used by mouse listener
    
    // Determines whether mouse listener uses the box views cursor style (if it is set)
    private boolean useElementCursor = true;


    public BrowseInputHandler() {
        this(null);
    }

    public BrowseInputHandler(EditorComponent component) {
        super(component);
        // Attaches the listener for a document that is already present, since the "document"
        // listener registered below only reacts to later changes.
        updateMouseListeners(null, getDocument());
        addPropertyChangeListener("document", new DocumentChangeListener());
    }


    /**
     * Removes the old listener before adding a new one, so switching between two documents leaves
     * one listener instead of two; a null newDocument only detaches.
     */
    private void updateMouseListeners(Document oldDocument, Document newDocument) {
        if (oldDocument != null) {
            EditorComponent component = getComponent();
            component.removeMouseListener(this.mouseListener);
            component.removeMouseMotionListener(this.mouseListener);
            this.mouseListener = null;
        }
        if (newDocument != null) {
            this.mouseListener = new HyperlinkMouseListener();
            EditorComponent component = getComponent();
            component.addMouseListener(this.mouseListener);
            component.addMouseMotionListener(this.mouseListener);
        }
    }

    /**
     * Returns the first non-empty target found, or null when there is no reference toolkit, the
     * box has no node, or neither lookup yields text; an empty anchor id falls through to the
     * -ro-link search.
     */
    final String findLinkTarget(BlockBox boxView) {
        ReferenceToolkit referenceToolkit = getReferenceToolkit();
        if (referenceToolkit != null) {
            Node anchor = boxView.getNodeOrAnonymousNode();
            if (anchor != null) {
                // first: try to find simple anchor tag
                String target = referenceToolkit.findHyperlinkAnchorIdValue(anchor);
                if (StringUtil.isNotEmpty(target)) {
                    return target;
                }
                else {
                    // second: try to find ro-link property
                    target = findRoLinkValue(anchor, referenceToolkit.getEditorKit());
                    if (StringUtil.isNotEmpty(target)) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    private String findRoLinkValue(Node anchor, XMLEditorKit editorKit) {
        // Climbs through getParentNode until the chain ends and returns the nearest non-empty
        // string value. A text node inside a span inside an element styled with -ro-link "x"
        // returns "x".
        while (anchor != null) {
            CSSStyleDeclaration style =
                    editorKit.getComputedStyle(anchor);
            // A missing, non-string or empty value moves the search on to the parent node.
            CSSValueImpl cssValue = (CSSValueImpl) style.getPropertyCSSValue("-ro-link");
            if (cssValue != null && cssValue.isString()) {
                String value = cssValue.getStringValue();
                if (StringUtil.isNotEmpty(value)) {
                    return value;
                }
            }
            anchor = anchor.getParentNode();
        }
        return null;
    }

    /**
     * Returns null when either the component or its editor kit is missing, which findLinkTarget
     * treats as no link.
     */
    private ReferenceToolkit getReferenceToolkit() {
        EditorComponent component = getComponent();
        if (component != null) {
            XMLEditorKit editorKit = component.getEditorKit();
            if (editorKit != null) {
                return editorKit.getReferenceToolkit();
            }
        }
        return null;
    }


    /** Template method called when a hyperlink was activated. */
    public void hyperlinkActivated(String href) {
        // Do nothing by default.
    }


    /**
     * Re-binds the mouse listener each time the "document" property fires, using the event's old
     * and new values as the documents to detach from and attach to.
     */
    final class DocumentChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            updateMouseListeners(
                    (Document) event.getOldValue(),
                    (Document) event.getNewValue());
        }
    }


    final class HyperlinkMouseListener implements MouseListener, MouseMotionListener {

        public void mouseMoved(MouseEvent e) {
            try {
                int mousePositionX = getComponent().normalize(e.getX());
                int mousePositionY = getComponent().normalize(e.getY());

                // Hit testing uses normalized coordinates. A miss, or a hit on the root itself,
                // falls back to the root's first child, so empty margins behave as if over the
                // first block.
                BlockBox boxView =
                    getComponent().getViewRoot().findBoxView(mousePositionX, mousePositionY);
                if (boxView == null || boxView.isViewRoot()) {
                    boxView = getComponent().getViewRoot().getFirstChild();
                }
                if(boxView == null) {
                    return;
                }

                if(!(boxView instanceof BlockBox)) return;

                if (boxView.isViewRoot()) return;

                // Precedence: the box's own cursor when set and useElementCursor is true, then
                // handCursor for inline non-replaced boxes, then the default cursor.
                Cursor c = boxView.getCursor();
                if (c != null && useElementCursor) {
                    currentCursor = c;
                }
                else {
                    if(boxView.isInline() && !boxView.isReplacedElement()) {
                        currentCursor = handCursor;
                    }
                    else {
                        currentCursor = null;
                    }
                }

                if(currentCursor == null) {
                    currentCursor = Cursor.getDefaultCursor();
                }

                setCursorLater(currentCursor);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }


        public void mouseClicked(MouseEvent e) {
            try {
                // Only the primary button activates links; the same hit test and first-child
                // fallback as in mouseMoved pick the box.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int mousePositionX = getComponent().normalize(e.getX());
                    int mousePositionY = getComponent().normalize(e.getY());

                    BlockBox boxView =
                        getComponent().getViewRoot().findBoxView(mousePositionX, mousePositionY);
                    if (boxView == null || boxView.isViewRoot()) {
                        boxView = getComponent().getViewRoot().getFirstChild();
                    }
                    if(boxView == null) {
                        return;
                    }

                    String linkTarget = findLinkTarget(boxView);
                    if(linkTarget != null) {
                        // hyperlinkActivated does nothing in this class, so a subclass must
                        // override it to act on the target.
                        hyperlinkActivated(linkTarget);
                    }
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Press, release, drag, enter and exit are left empty; only move and click drive link
         * handling.
         */
        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }
}
