/*
 * Chooses and builds the layout Formatter for a BoxView. create asks getFormatterType for one of
 * the short type codes below and maps it to a concrete formatter class, and it builds replaced
 * elements through reflection. getFormatterType runs its tests in a fixed order: box view type,
 * replaced element, multi-column, generated content, anonymous box, display code, then the DOM
 * children. The first test that matches decides. The helpers read computed and base styles from
 * the ViewRoot's CSS-styled document, which is the only state the factory holds.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.css.properties.DisplayProperty;
import com.dallator.util.css.properties.FloatProperty;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.formatters.InnerXHTMLFormatter;
import com.dallator.xml.formatters.InnerXHTMLURLFormatter;

import java.lang.reflect.Constructor;

import org.w3c.dom.Node;

public class CSSFormatterFactory {

    /**
     * Type codes that getFormatterType returns and create switches on. UNKNOWN_FORMATTER has no
     * case in create, so create returns null for it.
     */
    public static final short UNKNOWN_FORMATTER = 0;

    public static final short INLINE_FORMATTER = 1;

    public static final short INLINE_DELEGATE_FORMATTER = 2;

    public static final short EMPTY_FORMATTER = 3;

    public static final short BLOCK_FORMATTER = 4;

    public static final short TEXT_FORMATTER = 5;

    public static final short TABLE_FORMATTER = 6;

    public static final short TABLE_ROW_FORMATTER = 7;

    public static final short TABLE_ROW_GROUP_FORMATTER = 8;

    public static final short PAGE_FORMATTER = 9;

    public static final short MULTI_COLUMN_FORMATTER = 10;

    public static final short VIEW_ROOT_FORMATTER = 11;

    public static final short GENERATED_IMAGE_FORMATTER = 12;

    public static final short INNER_XHTML_FORMATTER = 13;

    public static final short INNER_XHTML_URL_FORMATTER = 14;

    public static final short GENERATED_TEXT_FORMATTER = 15;

    public static final short REPPLACED_ELEMENT_FORMATTER = 16;

    /**
     * Supplies the log, the CSS-styled document and the white-space manager that the
     * classification helpers use.
     */
    private final ViewRoot viewRoot;



    public CSSFormatterFactory(ViewRoot viewRoot) {

        this.viewRoot = viewRoot;

    }



    /**
     * Returns a new formatter bound to boxView, or null when the type code has no case below. Each
     * call builds a fresh instance and nothing is cached.
     */
    public Formatter create(BoxView boxView) {

        switch (getFormatterType(boxView)) {
         case INLINE_FORMATTER : return new InlineFormatter(boxView);
         case INLINE_DELEGATE_FORMATTER : return new InlineDelegateFormatter(boxView);
         case EMPTY_FORMATTER : return new EmptyFormatter(boxView);
         case BLOCK_FORMATTER : return new BlockFormatter(boxView);
         case TEXT_FORMATTER : return new TextFormatter(boxView);
         case TABLE_FORMATTER : return new TableFormatter(boxView);
         case TABLE_ROW_FORMATTER : return new TableRowFormatter(boxView);
         case TABLE_ROW_GROUP_FORMATTER : return new TableRowGroupFormatter(boxView);
         case PAGE_FORMATTER : return new PageFormatter(boxView);
         case MULTI_COLUMN_FORMATTER : return new MultiColumnFormatter(boxView);
         case VIEW_ROOT_FORMATTER : return new ViewRootFormatter(boxView);
         case GENERATED_IMAGE_FORMATTER : return new GeneratedImageFormatter(boxView);
         case INNER_XHTML_FORMATTER : return new InnerXHTMLFormatter(boxView);
         case INNER_XHTML_URL_FORMATTER : return new InnerXHTMLURLFormatter(boxView);
         case GENERATED_TEXT_FORMATTER : return new GeneratedTextFormatter(boxView);
         case REPPLACED_ELEMENT_FORMATTER: return createReplacedElementFormatter(boxView);

        }

        return null;
    }

    /**
     * Instantiates the box's replaced-element class through its public constructor that takes a
     * BoxView. Several cases end in a finer log entry followed by the generic
     * ReplacedElementFormatter: a null class, no such constructor, a constructor that throws, or a
     * class that is not a Formatter (the cast's ClassCastException is caught as a Throwable).
     */
    private Formatter createReplacedElementFormatter(BoxView boxView) {
        Class replacedElementClass = boxView.getReplacedElementClass();
        if (replacedElementClass != null) {
            try {
                Constructor constructor = replacedElementClass.getConstructor(BoxView.class);
                if (constructor != null) {
                    return (Formatter) constructor.newInstance(boxView);
                }
            } catch (Throwable e) {
                // Replaced element not supported, fall back to the generic formatter
                viewRoot.getLog().finer("Unsupported Replaced Element: " + replacedElementClass + ", Throwable: " + e);
            }
        }
        return new ReplacedElementFormatter(boxView);
    }


    /**
     * Returns the matching formatter Type according to the specified BoxView.
     */
    private short getFormatterType(BoxView boxView) {
        Node node;

        // Box view type codes are checked first, so these boxes get fixed formatters whatever
        // their style or content. Any other code falls through to the tests below.
        switch (boxView.getBoxViewType()) {

         case 0:
             return VIEW_ROOT_FORMATTER;

         case 4:
             return TABLE_ROW_GROUP_FORMATTER;

         case 5:
             return TABLE_ROW_FORMATTER;

         case 7:
             return PAGE_FORMATTER;
             
         case 10:
         case 11:
             return BLOCK_FORMATTER;
        }

        // Because the tests run in order, a replaced element wins over the multi-column and
        // generated-content checks.
        if (boxView.isReplacedElement()) {
            return REPPLACED_ELEMENT_FORMATTER;
        }

        if (isMultiColumn(boxView)) {
            return MULTI_COLUMN_FORMATTER;
        }

        // For generated content, a non-inline box gets INLINE_FORMATTER. An inline box with child
        // boxes delegates to them, and an inline box without children renders its own generated
        // text.
        if (boxView.isGeneratedContent()) {
            if (!boxView.isInline()) {
                return INLINE_FORMATTER;
            }
            else if (boxView.getChildCount() > 0) {
                return INLINE_DELEGATE_FORMATTER;
            }
            else {
                return GENERATED_TEXT_FORMATTER;
            }
        }

        // Anonymous boxes never reach the display-code switch below. Every path inside this block
        // returns.
        if (boxView.isAnonymous()) {
            if (boxView.isInline() && DOMToolkit.isTextOrCDATANode(boxView.getNode())) {
                return TEXT_FORMATTER;
            }
            // A caption container becomes a block when its own display is any table form, or when
            // its node holds block-like generated content or block-like descendants.
            if (boxView.isAnonymousCaptionContainer()
                    && (DisplayProperty.isAnyTable(boxView.getDisplayValue())
                    || containsGeneratedContent(boxView.node))) {
                return BLOCK_FORMATTER;
            }

            // The first child that is a block or requires a table decides. For example, children
            // [inline, table-requiring, block] yield TABLE_FORMATTER because the loop stops at the
            // second child.
            for(BoxViewNode child = boxView.getFirstChild(); child != null; child = child.getNextSibling()){
                if (child.isBlock()) {
                    return BLOCK_FORMATTER;
                }
                if (child.requiresTable()) {
                    return TABLE_FORMATTER;
                }
            }



            if (boxView.isInline()) {
                return INLINE_DELEGATE_FORMATTER;
            }

            return INLINE_FORMATTER;
        }

        // Non-anonymous boxes are classified by display code. Codes without a case here, and code
        // 203 when neither of its tests holds, fall through to the content checks below.
        node = boxView.getNodeOrAnonymousNode();
        switch (boxView.getDisplayValue()) {

            case 203:
                if (DOMToolkit.isTextOrCDATANode(node)) {
                    return TEXT_FORMATTER;
                }
                if (boxView.isCaptionedContent()
                        && DisplayProperty.isAnyTable(((BoxView) boxView.getParent()).getDisplayValue())) {
                    return TABLE_FORMATTER;
                }
                break;

            case 208:
            case 209:
                // If any direct child has base display code 217, these display codes give a block
                // instead of a table.
                if (hasTableCellChild(node)) {
                    return BLOCK_FORMATTER;
                }
                return TABLE_FORMATTER;

            case 207:
            case 216:
                return BLOCK_FORMATTER;

        }

        // A block whose node holds block-like generated content or block-like descendants still
        // needs a block formatter.
        if (boxView.isBlock() && containsGeneratedContent(node)) {
            return BLOCK_FORMATTER;
        }


        // Every non-inline box that reaches this point gets INLINE_FORMATTER.
        if (!boxView.isInline()) {
            return INLINE_FORMATTER;
        }

        if (PseudoElementToolkit.containsGeneratedContent(viewRoot.getCSSStyledDocument(), node)) {
            return INLINE_DELEGATE_FORMATTER;
        }

        // Any element child means the content has to be split across child formatters. After that
        // loop, only non-element children are left to look at.
        if (node.hasChildNodes()) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    return INLINE_DELEGATE_FORMATTER;
                }
            }
            // met records one text or CDATA child whose content the WhiteSpaceManager does not
            // report as ignorable. A second such child means delegation, and exactly one gives
            // TEXT_FORMATTER. For example, two non-ignorable text children "a" and "b" give
            // INLINE_DELEGATE_FORMATTER.
            boolean met = false;
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (DOMToolkit.isTextOrCDATANode(child) && !viewRoot.getWhiteSpaceManager().containsIgnorableWSOnly(child)) {
                    if (met) {
                        return INLINE_DELEGATE_FORMATTER;
                    }
                    else {
                        met = true;
                    }
                }
            }
            if (met) {
                return TEXT_FORMATTER;
            }
        }

        // Reached when the node has no children, or when only ignorable text was found.
        return EMPTY_FORMATTER;
    }

     /**
      * Returns true when the element or any element below it has block-like generated content, or
      * when any element below it has a block-like base style. Non-element nodes return false.
      * Direct children are scanned for style before recursing, so a shallow match returns without
      * descending. The recursion depth follows the DOM depth.
      */
     boolean containsGeneratedContent(Node node) {
        if (DOMToolkit.isElementNode(node)) {
            if (hasBlockGeneratedContent(node)) {
                return true;
            }

            if (node.hasChildNodes()) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        if (isBlockLikeDisplay(viewRoot.getCSSStyledDocument().getBaseStyle(child))) {
                            return true;
                        }
                    }
                }
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (containsGeneratedContent(child)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Tries each generated-content definition in turn on the element. It returns true at the first
     * definition whose computed style both has generated content and is block-like.
     */
    private boolean hasBlockGeneratedContent(Node element) {
        for (int i = 0, length = PseudoElementToolkit.GENERATED_CONTENT_DEFINITIONS.length; i < length; i++) {
            PseudoElementToolkit.GeneratedContentDefinition definition =
                    PseudoElementToolkit.GENERATED_CONTENT_DEFINITIONS[i];
            ComputedCSSStyleDeclaration style =
                    definition.determineComputedStyle(viewRoot.getCSSStyledDocument(), element);
            if (definition.containsGeneratedContent(style) && isBlockLikeDisplay(style)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Six display codes count as block-like outright. Otherwise only codes 204, 208 and 205 can
     * qualify, and only when the style has no float and a position code other than 162 or 300. For
     * example, display 204 with no float and position 162 returns false.
     */
    private boolean isBlockLikeDisplay(ComputedCSSStyleDeclaration computedStyle) {
        short display = computedStyle.getPropertyDeclarationSimple("display").getNumericalStringValue();
        switch (display) {
            case 210:
            case 211:
            case 212:
            case 213:
            case 216:
            case 217:
                return true;
        }

        if (display != 204 && display != 208 && display != 205
                || FloatProperty.isAnyFloat(
                computedStyle.getPropertyDeclarationSimple("float").getNumericalStringValue())) {
            return false;
        }
        short position = computedStyle.getPropertyDeclarationSimple("position").getNumericalStringValue();
        return position != 162 && position != 300;
    }

    /**
     * Checks only direct children, comparing each child's base display against code 217. The loop
     * does not filter by node type, so non-element children are looked up too.
     */
    boolean hasTableCellChild(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (viewRoot.getCSSStyledDocument().getBaseStyle(child).getPropertyDeclarationSimple("display")
                    .isNumericalStringValue((short) 217)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A column count value is looked for first, with the column width value as the fallback. The
     * box then counts as multi-column only if its node has children and the box is one of three
     * things: a block whose display is not 208, a table cell, or a box with display 207. A null
     * boxView or a null node returns false.
     */
    private boolean isMultiColumn(BoxView boxView) {
        if (boxView != null) {
            ComputedCSSStyleDeclaration computedStyle = boxView.getComputedStyle();
            CSSValueImpl columnCount =
                    (CSSValueImpl) computedStyle.getPropertyCSSValue("-ro-column-count");
            if (columnCount == null) {
                columnCount = (CSSValueImpl) computedStyle.getPropertyCSSValue("-ro-column-width");
            }
            if (columnCount != null) {
                Node node = boxView.getNode();
                if (node != null && node.hasChildNodes()) {
                    return boxView.isBlock() && boxView.getDisplayValue() != 208
                            || boxView.isTableCell()
                            || boxView.getDisplayValue() == 207;
                }
            }
        }
        return false;
    }

}
