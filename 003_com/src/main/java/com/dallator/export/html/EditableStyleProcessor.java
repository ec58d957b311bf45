/*
 * Renders layout boxes to HTML with extra markup for an editing view: bounds and table column
 * layouts go into data-ro-* attributes. Element class lists are filled with allowed source
 * classes, form markers, caret-side, navigation and editable classes read from -ro-* computed
 * style properties. The protected methods override hooks of BoxToHtmlRenderer, each filling one
 * class list or annotating one element. State kept across calls is the allowed-class whitelist,
 * the enabled-feature list and a weak node-key map, all supplied from outside through accessors.
 * Order matters in one place: the ignore-place class must already be in a list before
 * generated-content classes are added to it.
 */
package com.dallator.export.html;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.viewer.constants.ClassNames;
import com.dallator.css.style.BoxStyleBuilder;
import com.dallator.css.style.BoxToHtmlRenderer;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for editable css classes
 */
public class EditableStyleProcessor extends BoxToHtmlRenderer {

    public static final String CHANGE_ATTRIBUTE = "data-ro-change";
    public static final String ANNOTATION_ATTRIBUTE = "data-ro-annotation";
    /**
     * Whitelist for addSourceClasses: a source class is copied only if it appears here, so with
     * the initial empty list no source classes are copied. It is replaced wholesale by
     * setAllowedClasses and must not be null once a node carries classes, because contains is
     * called on it.
     */
    private ArrayList<String> allowedClasses = new ArrayList<>();
    /**
     * Feature names such as "forms" that addFormClasses checks. It stays null until
     * getEnabledFeatures or setEnabledFeatures runs, and while it is null no form classes are
     * added.
     */
    private ArrayList<String> enabledFeatures;
    /**
     * Keys are held weakly, so an entry disappears once its Node is otherwise unreachable and
     * collected; here the map is only exposed through its accessors.
     */
    private WeakHashMap<Node, String> nodeKeys = new WeakHashMap<Node, String>();

    public EditableStyleProcessor(final Logger logger) {
        super(logger);
        // Installs a NimbuFontProcessor as the layout style builder and hands it this renderer as
        // its context, so the builder can call back into this instance.
        layout = new NimbuFontProcessor(logger, this);
    }

    @Override
    protected void applyBounds(final HTMLElementImpl paragraphElement, final Rectangle outerBounds) {
        // Width and height go out as whole numbers from BoxStyleBuilder.roundToInt in data
        // attributes rather than as inline CSS.
        paragraphElement.setAttribute("data-ro-width", String.valueOf(BoxStyleBuilder.roundToInt(outerBounds.getWidth())));
        paragraphElement.setAttribute("data-ro-height", String.valueOf(BoxStyleBuilder.roundToInt(outerBounds.getHeight())));
    }

    @Override
    protected void addColumnClass(final ClassList classList, final int c) {
        // One class per column index; for example, c = 2 gives TABLE_COLUMN followed by "_2".
        classList.add(ClassNames.TABLE_COLUMN + "_" + c);
    }

    @Override
    protected void applyColumnLayout(final HTMLElementImpl tableElement, final ArrayList<Integer> columnWidths, final ArrayList<Integer> columnOffsets) {
        // ArrayList.toString renders each list as bracketed, comma-separated text; for example,
        // widths 40 and 60 become "[40, 60]", so a reader of the attribute must parse that form.
        tableElement.setAttribute("data-ro-table-column-widths", columnWidths.toString());
        tableElement.setAttribute("data-ro-table-column-offsets", columnOffsets.toString());
    }

    /**
     * The empty body means nothing is recorded per source node in this output.
     */
    @Override
    protected void registerSourceNode(final Node sourceNode, final BlockBox paragraph) {

    }

    /**
     * Adds those classes of the source node's class attribute that are allowed to the box class list.
     * {@inheritDoc}
     *
     * @param box       the box to get the source node from
     * @param classList the class list to fill
     */
    @Override
    protected void addSourceClasses(final BlockBox box, final ClassList classList) {
        // Boxes without a source node, and nodes whose class lookup gives null, add nothing. Each
        // element of the raw Collection is cast to String, so a non-String entry would throw
        // ClassCastException.
        final Node node = box.getNode();
        if (node != null) {
            final Collection classes = NodeUtils.getClasses2(node);
            if (classes != null) {
                for (final Object element : classes) {
                    final String className = (String) element;
                    // Linear lookup in the whitelist; a class listed twice on the source node
                    // reaches classList.add twice.
                    if (allowedClasses.contains(className)) {
                        classList.add(className);
                    }
                }
            }
        }

    }

    /**
     * Adds form element classes for nodes that carry a roform attribute, if the forms feature is enabled.
     *
     * @param info      the layout info to get the source node from
     * @param classList the classlist to fill
     */
    @Override
    protected void addFormClasses(final BoxLayoutInfo info, final ClassList classList) {
        // The null check on enabledFeatures comes first, so an unset list never throws. Then
        // "forms" must be enabled and the box must carry inline info.
        if (enabledFeatures != null && enabledFeatures.contains("forms") && info.getInlineInfo() != null) {
            Node n = info.getInlineInfo().getNode();
            if (n != null) {
                // A text node has no attributes, so the roform marker is read from its parent
                // element instead.
                if (n.getNodeType() == Node.TEXT_NODE) {
                    n = n.getParentNode();
                }
                // A parent that is not an Element adds no classes.
                if (n instanceof Element) {
                    final Element e = (Element) n;
                    final String idx = e.getAttribute("roform");
                    if (!StringUtils.isEmpty(idx)) {
                        // For roform="3" this adds "formelement" and "formelement3". Per DOM,
                        // getAttribute gives an empty string for a missing attribute, so the
                        // isEmpty check skips both cases.
                        classList.add("formelement");
                        classList.add("formelement" + idx);
                        BlockBox box = info.getInlineInfo();

                        // For generated content the parent box's computed style supplies the
                        // listener property.
                        if (box.isGeneratedContent()) {
                            box = box.getParent();
                        }

                        final String css = box.getComputedStyle().getPropertyValueSimple("-ro-nde-form-listener");
                        if (!StringUtils.isEmpty(css)) {
                            // Runs of non-word characters are removed so the value forms one class
                            // token; for example, "on-change" gives "formlisteneronchange".
                            classList.add("formlistener" + css.replaceAll("\\W+", ""));
                        }
                    }
                }
            }
        }
    }

    static class ElementState {
        private String value = "";
        private boolean applied = false;

        public String getValue() {
            return value;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public boolean isApplied() {
            return applied;
        }

        public void setApplied(final boolean applied) {
            this.applied = applied;
        }
    }

    @Override
    protected void addLeadingClasses(final BoxToHtmlRenderer.RenderFlags html, final ClassList classList) {
        // Of the render flags, only leadingEdge affects classes here.
        addLeadingEdgeClass(html.leadingEdge, classList);
    }

    @Override
    protected void addLeadingEdgeClass(final boolean leadingEdge, final ClassList classList) {
        // A leading edge marks the element with the ignore-place class, which
        // addGeneratedContentClasses later looks for.
        if (leadingEdge) {
            addIgnorePlaceClass(classList);
        }
    }

    @Override
    protected void addIgnorePlaceClass(final ClassList classList) {
        classList.add(ClassNames.IGNOREPLACE.toString());
    }

    @Override
    protected void addGeneratedContentClasses(final InlineBox inline, final ClassList classList) {
        // Only generated content is marked as not navigable
        if (inline.isGeneratedContent()) {
            // IGNOREPLACE is only seen if the leading-edge hooks already ran on this class list;
            // otherwise generated content is marked not navigable even on a leading edge.
            boolean ignorePlace = classList.contains(ClassNames.IGNOREPLACE.toString());
            if (!ignorePlace) {
                classList.add(ClassNames.NONAV.toString());
                // add before or after class information to block-level pseudo
                // elements
                if (!inline.getParent().isInline()) {
                    // Before pseudo-elements get NONAVLEFT and after pseudo-elements get
                    // NONAVRIGHT; block-level generated content that is neither keeps only NONAV.
                    if (inline.isDOMGeneratedBeforePseudoElement()) {
                        classList.add(ClassNames.NONAVLEFT.toString());
                    } else if (inline.isDOMGeneratedAfterPseudoElement()) {
                        classList.add(ClassNames.NONAVRIGHT.toString());
                    }
                }
            }
        }
    }

    private boolean resolveEditable(final BlockBox box, final boolean editableInside) {
        return false;
    }

    @Override
    protected boolean addEditableClass(final boolean editable, final ClassList classList) {
        // Exactly one of the two editable classes is added, and the flag is returned unchanged so
        // callers can use it as their own result.
        if (editable) {
            classList.add(ClassNames.EDITABLE_TRUE.toString());
        } else {
            classList.add(ClassNames.EDITABLE_FALSE.toString());
        }
        return editable;
    }

    private boolean isEditable(final ComputedCSSStyleDeclaration computedStyle) {
        // Any css text other than the literal false counts as editable, such as "true" or "auto".
        // The property value must not be null, which applyEditableStyle checks before calling.
        return !computedStyle.getPropertyCSSValue("-ro-editable").getCssText().equals("false");
    }

    private boolean isEditableInside(final ComputedCSSStyleDeclaration computedStyle) {
        // Same rule as isEditable, applied to -ro-editable-inside.
        return !computedStyle.getPropertyCSSValue("-ro-editable-inside").getCssText().equals("false");
    }

    @Override
    protected void applyEditableStyle(final BlockBox box, final BoxToHtmlRenderer.RenderFlags html, final ClassList classList) {
        ComputedCSSStyleDeclaration computedStyle = box.getComputedStyle();
        // -ro-editable-inside takes precedence, so when both are set -ro-editable is ignored.
        // Either branch sets trailingEdge on the caller's flags object; with neither property set,
        // nothing changes.
        if (computedStyle.getPropertyCSSValue("-ro-editable-inside") != null) {
            addEditableClass(isEditableInside(computedStyle), classList);
            html.trailingEdge = true;
        } else if (computedStyle.getPropertyCSSValue("-ro-editable") != null) {
            addEditableClass(isEditable(computedStyle), classList);
            html.trailingEdge = true;
        }
    }

    @Override
    protected boolean resolveEditableClasses(final BlockBox box, final BoxToHtmlRenderer.RenderFlags html, final ClassList classList) {
        BlockBox startBox = box;
        // For generated content the parent box's computed style decides, as in addFormClasses.
        if (box.isGeneratedContent()) {
            startBox = box.getParent();
        }
        ComputedCSSStyleDeclaration computedStyle = startBox.getComputedStyle();
        boolean editableInside = computedStyle.getPropertyCSSValue("-ro-editable-inside") != null;
        // Either property forces trailingEdge on; a flag already set by an earlier hook stays set
        // even when neither property is present.
        if (editableInside || computedStyle.getPropertyCSSValue("-ro-editable") != null) {
            html.trailingEdge = true;
        }
        if (html.trailingEdge) {
            // resolveEditable returns false for every box, so this adds EDITABLE_TRUE and returns
            // true whenever trailingEdge is set. Otherwise no class is added and false is
            // returned.
            return addEditableClass(!resolveEditable(startBox, editableInside), classList);
        }

        return false;
    }

    @Override
    protected void addCaretClasses(final BoxLayoutInfo info, final ClassList classList) {
        // Unlike addFormClasses, this does not check getInlineInfo for null, so inline info is
        // required here. Only the exact values left and right add a class.
        String preferedCaretSide = info.getInlineInfo().getComputedStyle().getPropertyValueSimple("-ro-nimbu-prefered-caret-side");
        if (preferedCaretSide != null && preferedCaretSide.length() > 0) {
            if ("left".equals(preferedCaretSide)) {
                classList.add(ClassNames.CARET_PREFER_LEFT.toString());
            } else if ("right".equals(preferedCaretSide)) {
                classList.add(ClassNames.CARET_PREFER_RIGHT.toString());
            }
        }
    }

    /**
     * The empty body means no shading is applied by this processor.
     */
    @Override
    protected void applyShading(final BlockBox area, final String areaShading, final HTMLElementImpl linkedDiv) {

    }

    public ArrayList<String> getAllowedClasses() {
        // Returns the live list, so adding to it changes which classes addSourceClasses copies.
        return allowedClasses;
    }

    public void setAllowedClasses(final ArrayList<String> allowedClasses) {
        this.allowedClasses = allowedClasses;
    }

    public WeakHashMap<Node, String> getNodeKeys() {
        return nodeKeys;
    }

    public void setNodeKeys(final WeakHashMap<Node, String> nodeKeys) {
        this.nodeKeys = nodeKeys;
    }

    public ArrayList<String> getEnabledFeatures() {
        // Lazily creates an empty list so callers can add features such as "forms" directly; after
        // that addFormClasses sees a non-null list.
        if (enabledFeatures == null) {
            enabledFeatures = new ArrayList<String>();
        }
        return enabledFeatures;
    }

    public void setEnabledFeatures(final ArrayList<String> enabledFeatures) {
        // Accepts null, which turns form classes off again until the getter creates a new list.
        this.enabledFeatures = enabledFeatures;
    }
}
