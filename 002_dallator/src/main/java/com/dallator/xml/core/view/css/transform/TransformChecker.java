package com.dallator.xml.core.view.css.transform;

import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>
 * Purpose: Class to determine if a box possibly has a transformation to apply to it
 * </p>
 * 
 */
public final class TransformChecker {

    private final ViewRoot viewRoot;

    /**
     * Constructor for TransformChecker.
     * 
     */
    public TransformChecker(final ViewRoot viewRoot) {
        super();
        this.viewRoot = viewRoot;
    }

    /**
     * Return if the box needs a transformation.
     * 
     * @param box BoxView
     * @return true if this box possibly has a transformation to apply
     */
    public final boolean needsTransform(final BoxView box) {
        boolean result = false;
        if (box != null) {
            // Paged generated content is always treated as possibly transformed, whatever its
            // display value.
            if (box.isPagedGeneratedContent()) {
                result = true;
            }
            else if (box.isBlockLevel() || box.isAtomicInlineLevel()) {
                result = true;
            }
            else {
                // display values that always allow a transformation
                switch (box.getDisplayValue()) {
                    case 216:
                    case 217:
                    case 218:
                    case 219:
                    case 222:
                    case 223:
                        result = true;
                        break;
                    default:
                        // Other boxes only qualify when they are SVG elements that carry one of
                        // the SVG transform attributes.
                        final Node node = box.getNode();
                        if (node != null && node.hasAttributes() && Strings.stringsEqual(node.getNamespaceURI(),
                                "http://www.w3.org/2000/svg", false)) {
                            final NamedNodeMap attributes = node.getAttributes();
                            result = attributes.getNamedItem("transform") != null || attributes.getNamedItem("patternTransform") != null
                                    || attributes.getNamedItem("gradientTransform") != null;
                        }
                        break;
                }
            }
        }
        return result;
    }
}
