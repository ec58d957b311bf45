/*
 * Computes accessible names and descriptions for DOM nodes of a laid-out HTML document by walking
 * the tree recursively. computeName and computeDescription start computeTextAlternative, which
 * tries these sources in order: hidden state, then aria-labelledby or aria-describedby references,
 * then aria-label, then native alternatives (CSS alt text, table caption or summary, title,
 * associated label), and finally control values or child content with pseudo-element text. The
 * ViewRoot passed through every call supplies computed styles for the hidden and alt-text checks
 * and layout boxes for child content. The package-private resolve methods wrap this with a default
 * value and pick the order in which the description and the name are tried.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.w3c.dom.html.HTMLLabelElement;
import com.dallator.w3c.dom.html.HTMLTableCaptionElement;
import com.dallator.w3c.dom.html.HTMLTableElement;
import com.dallator.xml.core.model.dom.accessibility.AccessibleNameCalculation;
import com.dallator.xml.core.model.dom.accessibility.Role;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Static-only holder of attribute names and text-alternative helpers; the private constructor
 * keeps it from being instantiated.
 */
public class AccessibleNames {
    private AccessibleNames() {

    }
    
    public static final String ROLE_ATTR = "role";

    public static final String ID_ATTR = "id";

    public static final String TITLE_ATTR = "title";
    public static final String FOR_ATTR = "for";
    public static final String SUMMARY_ATTR = "summary";

    public static final String TRUE_VALUE = "true";

    public static final String ID_ALIAS = FormFieldBuilder.PDF_FORMAT_VALUE;
    public static final String PDF_NONUNIQUE_ATTR = "pdf-nonunique";

    /**
     * These role sets are computed once at class load and used by allowsNameFromContent, the range
     * branch and isControlInScope respectively.
     */
    public static final Role[] ROLES_WITH_CONTENT_NAME = Role.findWithNameFrom(AccessibleNameCalculation.CONTENT);
    public static final Role[] RANGE_SUBROLES = Role.findSubclassesOf(Role.RANGE);
    public static final Role[] CONTROL_ROLES = Role.getControls();

    public static final String ARIA_ATOMIC = "aria-atomic";
    public static final String ARIA_BUSY = "aria-busy";
    public static final String ARIA_CONTROLS = "aria-controls";
    public static final String ARIA_CURRENT = "aria-current";
    public static final String ARIA_DESCRIBEDBY = "aria-describedby";
    public static final String ARIA_DETAILS = "aria-details";
    public static final String ARIA_DISABLED = "aria-disabled";
    public static final String ARIA_DROPEFFECT = "aria-dropeffect";
    public static final String ARIA_ERRORMESSAGE = "aria-errormessage";
    public static final String ARIA_FLOWTO = "aria-flowto";
    public static final String ARIA_GRABBED = "aria-grabbed";
    public static final String ARIA_HASPOPUP = "aria-haspopup";
    public static final String ARIA_HIDDEN = "aria-hidden";
    public static final String ARIA_INVALID = "aria-invalid";
    public static final String ARIA_KEYSHORTCUTS = "aria-keyshortcuts";
    public static final String ARIA_LABEL = "aria-label";
    public static final String ARIA_LABELLEDBY = "aria-labelledby";
    public static final String ARIA_LIVE = "aria-live";
    public static final String ARIA_OWNS = "aria-owns";
    public static final String ARIA_RELEVANT = "aria-relevant";
    public static final String ARIA_ROLEDESCRIPTION = "aria-roledescription";

    public static final String ARIA_AUTOCOMPLETE = "aria-autocomplete";
    public static final String ARIA_CHECKED = "aria-checked";
    public static final String ARIA_EXPANDED = "aria-expanded";
    public static final String ARIA_LEVEL = "aria-level";
    public static final String ARIA_MODAL = "aria-modal";
    public static final String ARIA_MULTILINE = "aria-multiline";
    public static final String ARIA_MULTISELECTABLE = "aria-multiselectable";
    public static final String ARIA_ORIENTATION = "aria-orientation";
    public static final String ARIA_PLACEHOLDER = "aria-placeholder";
    public static final String ARIA_PRESSED = "aria-pressed";
    public static final String ARIA_READONLY = "aria-readonly";
    public static final String ARIA_REQUIRED = "aria-required";
    public static final String ARIA_SELECTED = "aria-selected";
    public static final String ARIA_SORT = "aria-sort";
    public static final String ARIA_VALUEMAX = "aria-valuemax";
    public static final String ARIA_VALUEMIN = "aria-valuemin";
    public static final String ARIA_VALUENOW = "aria-valuenow";
    public static final String ARIA_VALUETEXT = "aria-valuetext";

    public static final String ARIA_ACTIVEDESCENDANT = "aria-activedescendant";
    public static final String ARIA_COLCOUNT = "aria-colcount";
    public static final String ARIA_COLINDEX = "aria-colindex";
    public static final String ARIA_COLSPAN = "aria-colspan";
    public static final String ARIA_POSINSET = "aria-posinset";
    public static final String ARIA_ROWCOUNT = "aria-rowcount";
    public static final String ARIA_ROWINDEX = "aria-rowindex";
    public static final String ARIA_ROWSPAN = "aria-rowspan";
    public static final String ARIA_SETSIZE = "aria-setsize";

    /**
     * A null node yields null; otherwise the walk starts with the node as its own label node and
     * no naming node, so the result is never null.
     */
    public static String computeDescription(Node node, ViewRoot context) {
        return node == null ? null : computeTextAlternative(node, node, context, NameMode.DESCRIPTION, null);
    }

    /**
     * Same entry as computeDescription but in NAME mode, which follows aria-labelledby and
     * aria-label and lets tables use their caption.
     */
    public static String computeName(Node node, ViewRoot context) {
        return node == null ? null : computeTextAlternative(node, node, context, NameMode.NAME, null);
    }

    /**
     * node is the node being visited, labelNode is the node whose text is being computed at the
     * top of the walk, and labelRootNode is the node currently being expanded: a reference target
     * during aria-labelledby expansion, the parent during the child walk, or null at the top.
     */
    private static String computeTextAlternative(Node node, Node labelNode, ViewRoot context, NameMode mode, Node labelRootNode) {
        boolean isLabelRoot = node == labelNode;
        boolean isNamingNode = labelRootNode == node;
        boolean isWebCompatibilityMode = false;
        StringBuilder result = new StringBuilder();
        // Hidden nodes contribute nothing unless they are themselves the target of a reference, so
        // a hidden element named in aria-labelledby still supplies its text.
        if (isHidden(node, context) && !isNamingNode) {
            result.append("");
        } else if ((mode == NameMode.NAME && hasAnyAttribute(node, ARIA_LABELLEDBY) || (mode == NameMode.DESCRIPTION && hasAnyAttribute(node, ARIA_DESCRIBEDBY))) && !isNamingNode && !(isLabelRoot && labelRootNode != null)) {
            StringBuilder innerResult = new StringBuilder();
            String attributeName = getAttributeNameFor(mode);
            String ids = getAttributeText(node, attributeName);
            if (ids != null) {
                final String trimmedIds = ids.trim();
                if (trimmedIds.length() > 0) {
                    @SuppressWarnings("SpellCheckingInspection")
                    String[] allIds = trimmedIds.split(" ");
                    List<String> filteredIds = new ArrayList<>(allIds.length);
                    for (String id : allIds) {
                        if (TextUtils.isNotEmpty(id)) {
                            String trimmedId = id.trim();
                            if (trimmedId.length() > 0) {
                                filteredIds.add(trimmedId);
                            }
                        }
                    }
                    String[] targetIds = filteredIds.toArray(new String[filteredIds.size()]);
                    // Ids are looked up in the owner document of labelNode; unknown ids are
                    // dropped, and duplicate ids resolve to the same element twice, so its text is
                    // added twice.
                    List<Node> referenceNodes = getElementsById(labelNode, targetIds);
                    if (referenceNodes != null) {
                        for (Node nodeToAccumulate : referenceNodes) {
                            // Each target is passed as its own labelRootNode, which marks it as a
                            // naming node: it counts even when hidden, and its references are not
                            // followed.
                            String content = computeTextAlternative(nodeToAccumulate, labelNode, context, mode, nodeToAccumulate);
                            if (content != null) {
                                //add whitespace to avoid joining text
                                innerResult.append(" ").append(content);
                            }
                        }
                    }
                }
            }

            // The leading space added before the first reference is removed by the final
            // whitespace normalization, so " First Last" becomes "First Last".
            if (innerResult.length() > 0) {
                result.append(innerResult);
            }
        } else if (mode == NameMode.NAME && hasAnyAttribute(node, ARIA_LABEL)) {
            // aria-label is used on the node being named, or on a node that is not a control
            // inside the node being expanded; when neither holds, the node adds nothing in this
            // branch.
            if (isLabelRoot || !isControlInScope(node, labelRootNode, mode)) {
                if (hasAnyAttribute(node, ARIA_LABEL)) {
                    result.append(getAttributeText(node, ARIA_LABEL));
                }
            } //else: process control in scope
        } else { //native text alternatives
            String nativeText = null;
            // The compatibility flag is fixed false, so native text is skipped only for
            // presentational roles or when none is found; short-circuiting means nativeText stays
            // null for presentational nodes.
            if (isWebCompatibilityMode || isPresentational(node) || !TextUtils.isNotEmpty(nativeText = getNativeTextAlternative(node, context, mode))) {
                //native text not present
                if (isControlInScope(node, labelRootNode, mode)) {
                    if (hasRole(node, Role.TEXTBOX)) {
                        //textbox holds the content
                        result.append(normalizeWhitespace(node.getTextContent()));
                    } else if (hasRole(node, Role.BUTTON)) {
                        // Re-running with no naming node makes isControlInScope false, so the
                        // second pass goes to the content fallback instead of back into this
                        // branch.
                        result.append(computeTextAlternative(node, labelNode, context, mode, null));
                    } else if (hasRole(node, Role.COMBOBOX, Role.LISTBOX)) {
                        // Only descendants with role option and aria-selected true count; options
                        // "Red" and "Blue" give "Red Blue".
                        List<Node> selectedOptionNodes = getSelectedOptions(node);
                        if (selectedOptionNodes != null) {
                            StringBuilder selectedOptions = new StringBuilder();
                            for (Node option : selectedOptionNodes) {
                                //space separator between options
                                selectedOptions.append(" ").append(computeTextAlternative(option, labelNode, context, mode, null));
                            }
                            result.append(selectedOptions.toString().trim());
                        }
                    } else if (hasRole(node, RANGE_SUBROLES)) {
                        // aria-valuetext wins over aria-valuenow; with neither present the range
                        // control adds nothing.
                        String value = null;
                        if (hasAnyAttribute(node, ARIA_VALUETEXT)) {
                            value = getAttributeText(node, ARIA_VALUETEXT);
                        }
                        if (value == null && hasAnyAttribute(node, ARIA_VALUENOW)) {
                            value = getAttributeText(node, ARIA_VALUENOW);
                        }
                        if (value != null) {
                            result.append(value);
                        }
                    }
                } else {
                    //apply fallback mechanism for controls not allowing content names and presentational elements
                    if (allowsNameFromContent(node) || isNamingNode || isWithinLabel(node)) {
                        result.append(computeChildrenText(node, labelNode, context, mode));
                    } else if (isTextNode(node)) {
                        result.append(normalizeWhitespace(node.getTextContent()));
                    } else if (isAncestor(labelNode, node) && node.hasChildNodes()) {
                        //first pass children, then title as a sort of fallback
                        result.append(computeChildrenText(node, labelNode, context, mode));
                    } else if (hasTitleAttribute(node)) {
                        result.append(getTitleAttribute(node));
                    } /*else: there is no alternative */
                }
            } else {
                //native text present
                result.append(nativeText);
            }
        }
        // Every path ends here, so the result is never null and is an empty string when no
        // alternative was found.
        return normalizeWhitespace(result.toString());
    }
    
    /**
     * Runs of space, CR, LF or tab collapse to one space before trimming, so "  a\n\tb " becomes
     * "a b"; null becomes "".
     */
    private static String normalizeWhitespace(String target) {
        if (target != null) {
            return target.replaceAll("(\\ |\\r|\\n|\\t)+", " ").trim();
        } else {
            return "";
        }
    }

    /**
     * Hidden means computed visibility hidden or collapse, aria-hidden equal to "true" ignoring
     * case, or role none or presentation. context must not be null because the style lookup
     * dereferences it.
     */
    private static boolean isHidden(Node node, ViewRoot context) {
        boolean visiblityHidden = false;
        ComputedValue visibility = CssValues.computedStyleOf(node, context.getStyledDocument(), CssProperty.VISIBILITY);
        if (visibility != null) {
            CssKeyword visibilityValue = visibility.getIdentValue();
            if (visibilityValue == CssKeyword.HIDDEN || visibilityValue == CssKeyword.COLLAPSE) {
                visiblityHidden = true;
            }
        }
        boolean ariaHidden = false;
        if (hasAnyAttribute(node, ARIA_HIDDEN)) {
            ariaHidden = (TRUE_VALUE.equalsIgnoreCase(getAttributeText(node, ARIA_HIDDEN)));
        }
        boolean ariaCheckOk = ariaHidden;
        return visiblityHidden || ariaCheckOk || hasRole(node, Role.NONE, Role.PRESENTATION);
    }

    /**
     * A null labelNode here means no node is being expanded, as at the top of the walk, so nothing
     * counts as an embedded control.
     */
    private static boolean isControlInScope(Node node, Node labelNode, NameMode mode) {
        if (labelNode == null) {
            //there is no host control
            return false;
        }
        //isLabeled && inScope
        return hasRole(node, CONTROL_ROLES)
                && (node == labelNode || isAncestor(labelNode, node));
    }

    /**
     * True for a label element itself or for any node with a label element among its ancestors.
     */
    private static boolean isWithinLabel(Node node) {
        return isLabelElement(node) || hasAncestorInstanceOf(HTMLLabelElement.class, node);
    }

    /**
     * Roles come only from the explicit role attribute, so elements without one are never
     * presentational here.
     */
    private static boolean isPresentational(Node node) {
        return hasRole(node, Role.PRESENTATION, Role.NONE);
    }

    /**
     * Returns null when nothing is found. Sources in order: the RO_ALT_TEXT computed string,
     * caption then summary for tables in NAME mode, title, associated label text, and the table
     * block again.
     */
    private static String getNativeTextAlternative(Node node, ViewRoot context, NameMode mode) {
        String result = null;
        ComputedValue valueHolder = CssValues.computedStyleOf(node, context.getStyledDocument(), CssProperty.RO_ALT_TEXT);
        if (valueHolder != null && valueHolder.isString()) {
            result = valueHolder.getStringValue();
        }

        if (result == null && mode == NameMode.NAME && isTableElement(node)) {
            //use name only for the host table, don't use description
            //prefer caption text first
            result = getCaptionText(node);
            if ((result == null) && hasAnyAttribute(node, SUMMARY_ATTR)) {
                result = normalizeWhitespace(getAttributeText(node, SUMMARY_ATTR));
            }
        }

        // The title is tried before the associated label, so an element with both takes its name
        // from the title.
        if ((result == null) && hasAnyAttribute(node, TITLE_ATTR)) {
            result = normalizeWhitespace(getAttributeText(node, TITLE_ATTR));
        }
        
        if (result == null) {
            String labelText = getLabelText(node);
            if (TextUtils.isNotEmpty(labelText)) {
                result = normalizeWhitespace(labelText);
            }
        }

        // In DESCRIPTION mode this is the only table step that runs, so a table's description
        // comes from its summary and never from its caption.
        if (result == null && isTableElement(node)) {
            if (mode == NameMode.NAME) {
                //prefer caption text first
                result = getCaptionText(node);
            }
            if ((result == null) && hasAnyAttribute(node, SUMMARY_ATTR)) {
                result = normalizeWhitespace(getAttributeText(node, SUMMARY_ATTR));
            }
        }

        return result;
    }

    /**
     * Matches only the explicit role attribute against roles that take their name from content.
     */
    private static boolean allowsNameFromContent(Node node) {
        return hasRole(node, ROLES_WITH_CONTENT_NAME);
    }

    private static boolean isTextNode(Node node) {
        return node instanceof Text;
    }

    private static boolean hasTitleAttribute(Node node) {
        return hasAnyAttribute(node, TITLE_ATTR);
    }

    private static String getTitleAttribute(Node node) {
        if (hasAnyAttribute(node, TITLE_ATTR)) {
            return getAttributeText(node, TITLE_ATTR);
        } else {
            return "";
        }
    }

    /**
     * Walks up from the parent, so a node is never its own ancestor.
     */
    private static boolean isAncestor(Node possibleAncestor, Node endNode) {
        for (Node node = endNode.getParentNode(); node != null; node = node.getParentNode()) {
            if (node == possibleAncestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isAncestor but matches by type; it is used to find an enclosing label element.
     */
    private static boolean hasAncestorInstanceOf(Class<? extends Node> instanceOf, Node endNode) {
        for (Node node = endNode.getParentNode(); node != null; node = node.getParentNode()) {
            if (instanceOf.isInstance(node)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLabelElement(Node node) {
        return node instanceof HTMLLabelElement;
    }

    private static boolean isTableElement(Node node) {
        return node instanceof HTMLTableElement;
    }

    /**
     * Nodes without a layout box yield "", so unrendered elements add no content. The text from
     * pseudoElementText with true is placed before the children and with false after, with no
     * separating space, so a "*" before child "Name" gives "*Name".
     */
    private static String computeChildrenText(Node node, Node labelNode, ViewRoot context, NameMode mode) {
        StringBuilder innerResult = new StringBuilder();
        LayoutBox box = context.getBox(node);
        if (box != null) {
            String lhs = normalizeWhitespace(CssValues.pseudoElementText(box, true));
            if (TextUtils.isNotEmpty(lhs)) {
                innerResult.append(lhs);
            }
            if (node.hasChildNodes()) {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    // The parent is passed as labelRootNode, which puts controls among the
                    // children in scope so they add their values rather than their labels.
                    String content = computeTextAlternative(node.getChildNodes().item(i), labelNode, context, mode, node);
                    if (content != null) {
                        // A space goes before every child after the first, even when an earlier
                        // child returned ""; the caller's normalization collapses the extra
                        // spaces.
                        if (i > 0) { //don't add leading space
                            innerResult.append(" ");
                        }
                        innerResult.append(content);
                    }
                }
            }
            String rhs = normalizeWhitespace(CssValues.pseudoElementText(box, false));
            if (TextUtils.isNotEmpty(rhs)) {
                innerResult.append(rhs);
            }
        }
        return innerResult.toString();
    }

    /**
     * The whole role attribute value is compared, ignoring case, with each role name, so a value
     * listing several roles such as "button link" matches none. Nodes without attributes,
     * including text nodes, never match.
     */
    private static boolean hasRole(Node node, Role... roles) {
        if (node.hasAttributes()) {
            Node role = node.getAttributes().getNamedItem(ROLE_ATTR);
            if (role != null) {
                String roleStr = role.getNodeValue();
                for (Role roleMatcher : roles) {
                    if (roleMatcher.getName().equalsIgnoreCase(roleStr)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An attribute counts only if its value is not blank after trimming; the first such attribute
     * ends the search.
     */
    private static boolean hasAnyAttribute(Node node, String... attributes) {
        boolean result = false;
        if (node.hasAttributes()) {
            for (String alternative : attributes) {
                Node attribute = node.getAttributes().getNamedItem(alternative);
                if (attribute != null) {
                    String attributeValue = attribute.getNodeValue();
                    boolean notEmpty = (attributeValue != null) && TextUtils.isNotEmpty(attributeValue.trim());
                    if (notEmpty) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Precondition: the attribute exists, which callers ensure with hasAnyAttribute first; the
     * value comes back with whitespace collapsed.
     */
    private static String getAttributeText(Node node, String attribute) {
        return normalizeWhitespace(node.getAttributes().getNamedItem(attribute).getNodeValue());
    }
    
    /**
     * DESCRIPTION follows aria-describedby; NAME and any other value follow aria-labelledby.
     */
    private static String getAttributeNameFor(NameMode mode) {
        switch (mode) {
            case DESCRIPTION:
                return AccessibleNames.ARIA_DESCRIBEDBY;
            case NAME:
            default:
                return AccessibleNames.ARIA_LABELLEDBY;
        }
    }

    /**
     * The node's own subtree is skipped inside the label, so the control's text does not feed into
     * its own name; blank label text gives null.
     */
    private static String getLabelText(Node node) {
        String result = null;
        Node labelNode = findLabelFor(node);
        if (labelNode != null) {
            String labelText = collectTextExcluding(labelNode, node);
            if (!TextUtils.isEmpty(labelText)) {
                labelText = labelText.replaceAll("(\\ |\\r|\\n|\\t)+", " ").trim();
                if (!TextUtils.isEmpty(labelText)) {
                    result = labelText;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null rather than an empty list when the document is not an HTMLDocumentImpl or no id
     * resolves; otherwise the order follows targetIds.
     */
    private static List<Node> getElementsById(Node context, String... targetIds) {
        List<Node> result = null;
         Document document = null;
         if (context != null) {
             document = context.getOwnerDocument();
         }
        if (document instanceof HTMLDocumentImpl) {
            for (String id : targetIds) {
                Element resolved = ((HTMLDocumentImpl)document).getElementById(id);
                if (resolved != null) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(resolved);
                }
            }
        }
        return result;
    }

    /**
     * A label whose for attribute equals the node's id is preferred; otherwise the nearest label
     * among the node and its element ancestors is used. Non-element nodes and non-HTML documents
     * give null.
     */
    private static Node findLabelFor(Node node) {
        Node foundLabel = null;
        if (node != null && node instanceof Element) {
            /* Shortcut for <label><input type=""/></label> */
            Document document = node.getOwnerDocument();
            if (document instanceof HTMLDocumentImpl) {
                String id = ((Element) node).getAttribute(ID_ATTR);
                if (!TextUtils.isEmpty(id)) {
                    // The characters '!' and '^' are replaced with CSS hex escapes before the id
                    // is placed in the attribute selector.
                    final String safeId = id.replace("!", "\\000021").replace("^", "\\00005e");
                    Element element = ((HTMLDocumentImpl)document).querySelector("label" + CssValues.attributeSelector(FOR_ATTR, safeId));
                    if (element != null) {
                        foundLabel = element;
                    }
                }
                if (foundLabel == null) {
                    while (node instanceof Element) {
                        if (isLabelElement(node)) {
                            return node; //look for ancestor label
                        }
                        node = node.getParentNode();
                    }
                }
            }
        }
        return foundLabel;
    }

    /**
     * The built selector is [role='option'][aria-selected='true'], matched under the element; the
     * returned list keeps the order of querySelectorAll.
     */
    private static List<Node> getSelectedOptions(Node node) {
        if (node == null || !(node instanceof HTMLElementImpl)) {
            return null;
        }
        
        List<Node> result = new ArrayList<>();
        final StringBuilder query = new StringBuilder();
        query
            .append("[")
            .append(ROLE_ATTR)
            .append("='")
            .append(Role.OPTION.getName())
            .append("']")
            .append("[")
            .append(ARIA_SELECTED)
            .append("='")
            .append(TRUE_VALUE)
            .append("']")
        ;

        NodeList selectedOptions = ((HTMLElementImpl)node).querySelectorAll(query.toString());
        for (int i = 0; i < selectedOptions.getLength(); i++) {
            result.add(selectedOptions.item(i));
        }
        return result;
    }

    /**
     * Only direct children are searched, and the first caption found wins.
     */
    private static Node findCaptionElement(Node node) {
        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof HTMLTableCaptionElement) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The caption's raw text content is used with whitespace collapsed, without running the name
     * computation on it.
     */
    private static String getCaptionText(Node tableNode) {
        Node captionElement = findCaptionElement(tableNode);
        if (captionElement != null) {
            return normalizeWhitespace(captionElement.getTextContent());
        } else {
            return null;
        }
    }

    //support for label text extraction
    private static String collectTextExcluding(Node node, Node excluded) {
        StringBuilder builder = new StringBuilder();
        collectTextExcluding(node, excluded, builder);
        return builder.toString();
    }

    /**
     * Element children are walked recursively and text children are appended; comments and other
     * node types are ignored. The excluded node becomes one space and its subtree is skipped, so
     * <label>Name<input/>here</label> gives "Name here".
     */
    private static void collectTextExcluding(Node node, Node excluded, StringBuilder builder) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child == excluded) {
                //keep the words around the excluded node apart
                builder.append(" ");
            } else if (child instanceof Element) {
                collectTextExcluding(child, excluded, builder);
            } else if (child instanceof Text) {
                builder.append(child.getNodeValue());
            }
        }
    }

    /**
     * The mode decides which reference attribute is followed, whether aria-label applies and
     * whether table captions are used.
     */
    private enum NameMode {NAME, DESCRIPTION};

    /**
     * A null box yields the default; otherwise the box's element is named using the box's layout
     * context, with the name first and the description as a fallback.
     */
    static String resolveNameOrDefault(LayoutBox box, String defaultValue) {
        return box == null ? defaultValue : resolveValue(box.getElement(), defaultValue, box.getLayoutContext());
    }
    
    /**
     * Same null-box rule as resolveNameOrDefault, but the caller chooses which of description,
     * name and description fallback are tried.
     */
    static String resolveValueOf(LayoutBox box, String defaultValue, boolean considerDescription, boolean considerName, boolean descriptionFallback) {
        return box == null ? defaultValue : resolveValueWithFallbacks(box.getElement(), defaultValue, box.getLayoutContext(), considerDescription, considerName, descriptionFallback);
    }
    
    /**
     * Tries the name first, then falls back to the description.
     */
    static String resolveValue(Node node, String defaultValue, ViewRoot context) {
        return resolveValueWithFallbacks(node, defaultValue, context, false, true, true);
    }
    
    /**
     * Only an empty default is replaced: a null node or null default is returned as is, and a
     * non-empty default is returned unchanged. Each enabled step runs only while the result is
     * still empty. For example, with the description disabled and an empty name, the fallback
     * description is used. The result then has its spaces collapsed and is trimmed.
     */
    static String resolveValueWithFallbacks(Node node, String defaultValue, ViewRoot context, boolean considerDescription, boolean considerName, boolean descriptionFallback) {
        String result = defaultValue;
        if (node != null && defaultValue != null) {
            if (defaultValue.isEmpty()) {
                if (considerDescription && TextUtils.isEmpty(result)) {
                    //do not override accumulated result if it had been obtained
                    result = TextUtils.toStringOrEmpty(AccessibleNames.computeDescription(node, context)).trim();
                }
                if (considerName && TextUtils.isEmpty(result)) {
                    result = TextUtils.toStringOrEmpty(AccessibleNames.computeName(node, context)).trim();
                }
                if (descriptionFallback && TextUtils.isEmpty(result)) {
                    result = TextUtils.toStringOrEmpty(AccessibleNames.computeDescription(node, context)).trim();
                }
                result = TextUtils.collapseSpaces(result).trim();
            }
        }
        return result;
    }
}
