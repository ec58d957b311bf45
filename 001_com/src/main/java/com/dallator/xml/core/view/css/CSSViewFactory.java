package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.css.properties.DisplayProperty;
import com.dallator.util.css.properties.FloatProperty;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.PseudoElementToolkit;

import java.util.ArrayList;
import java.util.List;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is a factory for creating CSS view boxes. Additionally some specialized view boxes for support of
 * CSS GCPM are provided.
 */
public class CSSViewFactory {

// ------------------------------ FIELDS ------------------------------

  /**
   * Types of page margin boxes at the top side of a page box.
   */
  private static final short[] topMarginBoxTypes = {373, 374, 375, 376, 377};

  /**
   * Types of page margin boxes at the left side of a page box.
   */
  private static final short[] leftMarginBoxTypes = {378, 379, 380};

  /**
   * Types of page margin boxes at the right side of a page box.
   */
  private static final short[] rightMarginBoxTypes = {381, 382, 383};

  /**
   * Types of page margin boxes at the bottom side of a page box.
   */
  private static final short[] bottomMarginBoxTypes = {385, 386, 387, 388, 389};

  /**
   * The <code>ViewRoot</code> containing the view hierarchy constructed.
   */
  private final ViewRoot viewRoot;

// --------------------------- CONSTRUCTORS ---------------------------

  /**
   * Creates a new instance of <code>CSSViewFactory</code>.
   *
   * @param viewRoot the <code>ViewRoot</code> containing the view hierarchy constructed.
   */
  public CSSViewFactory(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * Entry point for a child node: a node floated as a footnote call gets a call box, any other
   * renderable node gets its normal box tree. Returns null for comments, processing instructions
   * and other non-renderable nodes, and when there is no parent.
   */
  public BoxView createBoxViewForNodeDeep(final Node node,
                                          final BoxView parent) {
    if (!isRenderableNode(node) || parent == null) {
      return null;
    }
    final BoxView result = createFootnoteCallBox(node, parent);
    if (result != null) {
      return result;
    }
    return createBoxViewForNode(node, parent);
  }

  /**
   * Unlike createBoxViewForNodeDeep this skips the footnote call check, so the node's own box and
   * subtree are built even when it is floated as a footnote.
   */
  public BoxView createFootnoteForNodeDeep(final Node node,
                                           final BoxView parent) {
    if (!isRenderableNode(node) || parent == null) {
      return null;
    }

    return createBoxViewForNode(node, parent);
  }

  /**
   * Order matters: a replaced element is tried first and gets no child views from the document; a
   * table with a caption is wrapped next; only then is a plain box built. The boxView argument is
   * the parent, not the result.
   */
  private BoxView createBoxViewForNode(final Node node,
                                       final BoxView boxView) {
    final BoxView replacedElementBox = createReplacedElementBox(node, boxView);
    if (replacedElementBox != null) {
      return replacedElementBox;
    }
    final BoxView tableCaptionBox = createTableCaptionBox(node, boxView);
    if (tableCaptionBox != null) {
      appendChildViews(node, tableCaptionBox);
      return tableCaptionBox;
    }
    final BoxView result = createBoxView(boxView, node, null, null, (short) 0, true);
    if (result != null) {
      appendChildViews(node, result);
      return result;
    }
    return null;
  }


  private BoxView createFootnoteCallBox(final Node node, final BoxView parent) {
    if (node != null && parent != null) {
      final ComputedCSSStyleDeclaration computedStyle = viewRoot.getCSSStyledDocument().getComputedStyle(node);
      // Only a node floated with float value 369 produces a call box; every other node returns
      // null so the caller falls back to the normal box.
      if (FloatProperty.isFloated(computedStyle, (short) 369)) {
        final BoxView result = createBoxView(parent, node, PseudoElementToolkit.FOOTNOTE_CALL_PSEUDO_CLASS, null,
                                             (short) 0, false);
        if (result != null) {
          createChildViewsByContentProperty(result);
          result.finishCreation();
          return result;
        }
      }
    }
    return null;
  }

  private BoxView createReplacedElementBox(final Node node,
                                           final BoxView parent) {
    if (node != null && parent != null) {
      final ComputedCSSStyleDeclaration computedStyle = viewRoot.getCSSStyledDocument().getComputedStyle(node);
      // A non-null class string marks the node as a replaced element, so its document children are
      // never walked.
      if (ReplacedElementProperty.getClassString(computedStyle) != null) {
        // a replaced element box.
        if (PseudoElementToolkit.containsGeneratedContent(viewRoot.getCSSStyledDocument(), node)) {
          // a replaced element box with pseudo element generated content is wrapped in a caption container.
          final BoxView captionBox = createBoxView(parent, node, null,
                                                    parent.getComputedStyle().getAnonymousCaptionContainerStyle(
                                                                                               computedStyle,
                                                                                    "-ro-replacedelement"),
                                                    (short) 1, true);
          // The caption container is attached to the parent before its children are built, so that
          // lookups through the parent chain already see it. The caller also receives it and may
          // append it again.
          if (captionBox != null) {
            parent.appendChild(captionBox);
            createGeneratedContentViews(node, PseudoElementToolkit.BEFORE_GENERATED_CONTENT_DEFINITIONS, captionBox);
            // Box type 2 marks the captioned content inside the container; box type 1, used above,
            // marks the container itself.
            final BoxView replacedElementBox =
                  createBoxView(captionBox, node, null, captionBox.getCaptionContainerStyle().getCaptionedContentStyle(), (short) 2, true);
            if (replacedElementBox != null) {
              captionBox.appendChild(replacedElementBox);
            }
            createGeneratedContentViews(node, PseudoElementToolkit.AFTER_GENERATED_CONTENT_DEFINITIONS, captionBox);
            captionBox.getFormatter().normalizeChildren();
          }
          return captionBox;
        }
        else {
          return createBoxView(parent, node, null, null, (short) 0, true);
        }
      }
    }
    return null;
  }

  private BoxView createTableCaptionBox(final Node node,
                                        final BoxView parent) {
    if (node != null && parent != null) {
      final ComputedCSSStyleDeclaration computedStyle = viewRoot.getCSSStyledDocument().getComputedStyle(node);
      // The caption check is only reached for display values in the table family. The container is
      // returned empty, and the caller fills it through appendChildViews.
      if (DisplayProperty.isAnyTable(computedStyle.getPropertyDeclarationSimple(
          "display").getNumericalStringValue())
          && viewRoot.getFormatterFactory().hasCaption(node)) {
        final BoxView captionBox = createBoxView(parent, node, null,
                                                  parent.getComputedStyle().getAnonymousCaptionContainerStyle(
                                                                             computedStyle,
                                                                             "-ro-replacedelement"),
                                                  (short) 1, true);
        return captionBox;
      }
    }
    return null;
  }

  private void appendChildViews(final Node node,
                                final BoxView parent) {
    if (node != null && parent != null) {
      final Formatter formatter = parent.getFormatter();

      createGeneratedContentViews(node, PseudoElementToolkit.BEFORE_GENERATED_CONTENT_DEFINITIONS, parent);
      // Text and empty formatters take no child boxes, but the before and after generated content
      // is still added around them.
      if (!formatter.isTextFormatter() && !formatter.isEmptyFormatter()) {
        Node child = node.getFirstChild();
        while (child != null) {
          final BoxView childView = createBoxViewForNodeDeep(child, parent);
          if (childView != null) {
            parent.appendChild(childView);
          }
          child = child.getNextSibling();
        }
        // Check for additional stuff only if we have children...
        if (formatter.isMultiColumnFormatter() && parent.hasChildren()) {
          // A multi column box wraps all its children in one anonymous box.
          parent.appendChild(AnonymousBoxToolkit.wrapSiblings(parent, parent.getFirstChild(),
                                                              parent.getLastChild()));
        }
      }
      createGeneratedContentViews(node, PseudoElementToolkit.AFTER_GENERATED_CONTENT_DEFINITIONS, parent);
      // Runs after the after content is added, so normalization also covers the generated boxes.
      formatter.normalizeChildren();
    }
  }

  private void createGeneratedContentViews(final Node node, final PseudoElementToolkit.GeneratedContentDefinition[] definitions, final BoxView parent) {
    for (int i = 0; i < definitions.length; i++) {
      final PseudoElementToolkit.GeneratedContentDefinition definition = definitions[i];
      if (definition.containsGeneratedContent(viewRoot.getCSSStyledDocument(), node)) {
        final ComputedCSSStyleDeclaration computedStyleDeclaration =
            definition.determineComputedStyle(viewRoot.getCSSStyledDocument(), node);
        // Generated content floated with value 369 is not built here; footnote calls are built by
        // createFootnoteCallBox instead.
        if (!FloatProperty.isFloated(computedStyleDeclaration, (short) 369)) {
          // finish is false because finishCreation must run only after the content children have
          // been added.
          BoxView view = createBoxView(parent, node, definition.getPseudoClass(), null, (short) 0, false);
          if (view != null) {
            parent.appendChild(view);
            createChildViewsByContentProperty(view);
            view.finishCreation();
          }
        }
      }
    }
  }

  public void createChildViewsByContentProperty(final BoxView result) {
    if (result != null) {
      final ComputedCSSStyleDeclaration computedStyle = result.getComputedStyle();
      // Identifier value 1 of content means there is no content to generate, so no children are
      // added.
      if (computedStyle != null
          && !computedStyle.hasPropertyIdentifierValue("content", (short) 1)) {
        final CSSValueImpl contentProperty = computedStyle.getPropertyDeclarationSimple("content")
            .getValue();
        final CSSValueImpl[] values = splitContentValues(contentProperty);
        // A single value on an inline box is stored on the box itself and no child box is created.
        // Otherwise each piece becomes its own inline child box.
        if (values.length == 1 && result.isInline()) {
          result.setContentValue(contentProperty);
          result.applyStyle();
        }
        else {
          for (int i = 0; i < values.length; i++) {
            final CSSValueImpl value = values[i];
            appendContentValueBox(result, value);
          }
        }
      }
    }
  }

  private void appendContentValueBox(final BoxView result, final CSSValueImpl value) {
    // The child box has no node and inherits the parent's pseudo element, so it styles as part of
    // the same generated content.
    final InlineBoxView contentValueView = new InlineBoxView(null, viewRoot, result.getPseudoElement());
    contentValueView.setContentValue(value);
    result.appendChild(contentValueView);
    contentValueView.applyStyle();
    contentValueView.finishCreation();
  }

  private CSSValueImpl[] splitContentValues(final CSSValueImpl contentProperty) {
    // Value type 2 is a list of lexical units. Any other type is returned whole as a one-element
    // array.
    if (contentProperty.getCssValueType() == 2) {
      // The property value is a complex value (i.e., a sequence of simple values).
      List splitValues = null;

      final StringBuffer textCache = new StringBuffer();
      LexicalUnit contentLexicalUnit = contentProperty.getFirstLexicalUnit();
      while (contentLexicalUnit != null) {
        // Units of type 24 and leader() functions each become a separate value. The text gathered
        // before them is flushed first, so the order is kept. Example: "a" leader(".") "b" gives
        // three values.
        if (contentLexicalUnit.getLexicalUnitType() == 24 ||
            contentLexicalUnit.getLexicalUnitType() == 41 &&
            contentLexicalUnit.getFunctionName().equalsIgnoreCase("leader")) {
          // We must start a new value here. So ...
          if (splitValues == null) {
            splitValues = new ArrayList();
          }
          if (textCache.length() > 0) {
            // if there was any text pushed before encountering this unit - which means the cache
            // is not empty at this point - we must first create and apply a value representation for it.
            splitValues.add(new CSSValueImpl(textCache.toString()));
            textCache.setLength(0);
          }
          // ... compose a value representation for this unit and put that as the next
          // element in the list of values computed so far...
          splitValues.add(new CSSValueImpl(contentLexicalUnit, true));
        }
        else {
          ((LexicalUnitImpl) contentLexicalUnit).appendString(textCache);
        }
        // The previous unit is remembered because the space rule below depends on both neighbours
        // of the gap.
        final LexicalUnit lastContentLexicalUnit = contentLexicalUnit;
        contentLexicalUnit = contentLexicalUnit.getNextLexicalUnit();
        // separate further textual values by spaces, but not next to 'leader' functions
        // and the units split off above or before and after operators...
        if (contentLexicalUnit != null && contentLexicalUnit.getLexicalUnitType() != 0 &&
            contentLexicalUnit.getLexicalUnitType() != 4 &&
            contentLexicalUnit.getLexicalUnitType() != 24 &&
            !(contentLexicalUnit.getLexicalUnitType() == 41 &&
              contentLexicalUnit.getFunctionName().equalsIgnoreCase("leader")) &&
            !(lastContentLexicalUnit.getLexicalUnitType() == 24) &&
            !(lastContentLexicalUnit.getLexicalUnitType() == 41 &&
              lastContentLexicalUnit.getFunctionName().equalsIgnoreCase("leader")) &&
            !(lastContentLexicalUnit.getLexicalUnitType() == 4)) {
          textCache.append(" ");
        }
      }
      // When nothing needed splitting, splitValues stays null and the original value is returned
      // unchanged, not a copy of its text.
      if (splitValues != null) {
        if (textCache.length() > 0) {
          splitValues.add(new CSSValueImpl(textCache.toString()));
        }
        return (CSSValueImpl[]) splitValues.toArray(new CSSValueImpl[splitValues.size()]);
      }
    }
    return new CSSValueImpl[]{contentProperty};
  }

  /**
   * Creates a <code>BoxView</code> for this node. For GCPM support alternatively a pseudo class name identifying
   * a view box associated to pseudo element creation may be supplied, as well as an existing computed style.
   *
   * @param parent        the parent of the new box.
   * @param node          the node represented by the new box.
   * @param pseudoClass   the pseudo class, if any, used to retrieve the style of the node.
   * @param computedStyle the style of the new box, or null to retrieve the style of the node.
   * @param boxType       the caption role of the new box.
   * @param finish        whether the creation of the new box is finished here.
   * @return the new <code>BoxView</code> that represents the view of this node, or null if no box is generated.
   */
  private BoxView createBoxView(final BoxView parent,
                                final Node node,
                                final PseudoClassCombination pseudoClass,
                                final ComputedCSSStyleDeclaration computedStyle,
                                final short boxType, final boolean finish) {
    BoxView result = null;
    if (node != null) {
      final ComputedCSSStyleDeclaration effectiveComputedStyle =
          computedStyle != null ? computedStyle : viewRoot.getCSSStyledDocument().getClassedStyle(node, pseudoClass);
      // A box type of -1, and any other value not listed, leaves result null, so no box is
      // created.
      switch (determineBoxType(node, pseudoClass, effectiveComputedStyle, boxType)) {
        case 1:
          // create a representation of an inline element...
          result = new InlineBoxView(node, viewRoot, pseudoClass);
          break;
        case 2:
          // create a representation of a block level element
          result = new BlockBoxView(node, viewRoot, pseudoClass);
          break;
        case 3:
          result = new FloatedBoxView(node, viewRoot, pseudoClass);
          break;
        case 4:
          result = new TableRowGroupBoxView(node, viewRoot, pseudoClass);
          break;
        case 5:
          result = new TableRowBoxView(node, viewRoot, pseudoClass);
          break;
        case 6:
          result = new TableCellBoxView(node, viewRoot, pseudoClass);
          break;
      }
      if (result != null) {
        // The parent, caption role and style are set before applyStyle, which may read them.
        result.parent = parent;
        result.captionRole = boxType;
        result.computedStyle = effectiveComputedStyle;
        result.applyStyle();
        if (finish) {
          result.finishCreation();
        }
      }
    }
    return result;
  }

  /**
   * Creates an anonymous <code>BoxView</code>.
   *
   * @param container the parent view node
   * @param start     the first child view of the anonymous box
   * @param end       the last child view of the anonymous box
   * @param pseudoClass the pseudo class identifying that this anonymous box is generated by GCPM support for pseudo elements.
   *
   * @return the <code>BoxView</code> for the anonymous box instance created.
   */
  public BoxView createAnonymousBox(final BoxViewNode container, final BoxViewNode start, final BoxViewNode end, final PseudoClassCombination pseudoClass) {
    final BoxView result;
    final Formatter formatter = container.getFormatter();
    // With no formatter, or with a block formatter, a block box is created. Otherwise the
    // anonymous box takes the child kind that the container's formatter expects.
    if (formatter == null || formatter.isBlockFormatter()) {
      result = new BlockBoxView(null, viewRoot, pseudoClass);
    }
    else if (formatter.isTableFormatter()) {
      result = new TableRowGroupBoxView(null, viewRoot, pseudoClass);
    }
    else if (formatter.isTableRowGroupFormatter()) {
      result = new TableRowBoxView(null, viewRoot, pseudoClass);
    }
    else if (formatter.isTableRowFormatter()) {
      result = new TableCellBoxView(null, viewRoot, pseudoClass);
    }
    else if (formatter.isMultiColumnFormatter()) {
      result = new ColumnBox(null, viewRoot, pseudoClass);
    }
    else {
      result = new InlineBoxView(null, viewRoot, pseudoClass);
    }
    // The box is inserted before start, then start through end are moved into it, so it takes the
    // place of that run of siblings.
    container.insertBefore(result, start);
    result.appendChildren(start, end);
    // Inside an anonymous caption container the new box holds the captioned content.
    if (((BoxView) container).isAnonymousCaptionContainer()) {
      result.captionRole = 2;
    }
    result.applyStyle();
    result.finishCreation();
    result.getFormatter().normalizeChildren();
    return result;
  }

  /**
   * Checks, if the node should be rendered at all or not.
   *
   * @param node the node to be checked
   *
   * @return <code>true</code>, if &quot;node&quot; must be rendered or not.
   */
  private boolean isRenderableNode(final Node node) {
    if (node != null) {
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          return true;
      }
    }
    return false;
  }

  private short determineBoxType(final Node node, final PseudoClassCombination pseudoClass,
                                 final ComputedCSSStyleDeclaration computedStyle,
                                 final short boxType) {

    final short display = computedStyle.getPropertyDeclarationSimple("display").getNumericalStringValue();
    // Boxes that are not displayed or skipped get no box view.
    if (display == 1 ||
        isSkippedBox(node, pseudoClass, computedStyle)) {
      return -1;
    }

    // Floats are handled before all display values.
    else if (computedStyle.getPropertyDeclarationSimple("float").getValue().isFloated()) {
      return 3;
    }
    else {
      switch (display) {
        case 204:
        case 205:
        case 208:
        case 217:
          return 2;
        case 206:
          return 1;
        case 210:
        case 211:
        case 213:
          return 4;
        case 212:
          return 5;
        case 214:
        case 215:
          // Display values 214 and 215 never get a box of their own.
          return -1;
        case 216:
          return 6;
        default:
          // Captioned content may require a block box, all other boxes are inline.
          if (boxType == 2
              && viewRoot.getFormatterFactory().requiresBlockBox(node)) {
            return 2;
          }
          else {
            return 1;
          }
      }
    }
  }

  private boolean isSkippedBox(final Node node, final PseudoClassCombination pseudoClass, final ComputedCSSStyleDeclaration computedStyle) {
    if (pseudoClass != null) {
      if (pseudoClass.equals(PseudoElementToolkit.FOOTNOTE_CALL_PSEUDO_CLASS) ||
        pseudoClass.equals(PseudoElementToolkit.FOOTNOTE_MARKER_PSEUDO_CLASS)) {
        if (!PseudoElementToolkit.containsGeneratedContent(computedStyle)) {
          // If no generated content is defined, even a float property definition does not help, as the resulting
          // box view is useless.
          return true;
        }
        else if (!FloatProperty.isFloated(viewRoot.getCSSStyledDocument().getComputedStyle(node), (short) 369)) {
          // A non floated footnote-call or footnote-marker pseudo box view is meaningless.
          return true;
        }
        else {
          // In all other cases we must *not* skip this box view.
          return false;
        }
      }
      else {
        // Any other pseudo element is skipped exactly when it defines no generated content.
        return !PseudoElementToolkit.containsGeneratedContent(computedStyle);
      }
    }
    else {
      // Ignore this node's generation of a box view in the view hierarchy, if it contains only ignored white space.
      return viewRoot.getWhiteSpaceManager().containsIgnorableWSOnly(node);
    }
  }

  /**
   * Creates the root box view and all box views required for the view hierarchy,
   * to display the document represented by this view's root DocumentViewNode.
   */
  public void createChildViewsForViewRoot() {
    final BoxView rootBox = createRootBox();
    if (rootBox != null) {
      viewRoot.appendChild(rootBox);

      final Node documentElementNode = getDocumentElement();
      if (documentElementNode != null) {
        final BoxView boxView = createBoxViewForNodeDeep(documentElementNode, rootBox);
        if (boxView != null) {
          rootBox.appendChild(boxView);
        }
      }

      // Runs after the whole tree is built, because pending block views are only moved once every
      // box exists.
      viewRoot.relocatePendingBlockViews();
      viewRoot.invalidateViewCharSequence();
    }
  }

  private BoxView createRootBox() {
    if (viewRoot.isPagedMedia()) {
      final PageBox pageBox = new PageBox(viewRoot);
      pageBox.finishCreation();
      return pageBox;
    }
    else {
      final ContinuousBox continuousBox = new ContinuousBox(viewRoot);
      continuousBox.finishCreation();
      return continuousBox;
    }
  }

  /**
   * Retrieves the document element of the document represented by the view root.
   *
   * @return the document element, or null if the view root has no document.
   */
  private Node getDocumentElement() {
    final Document xmlDocument = (Document) viewRoot.getNode();
    if (xmlDocument != null) {
      return xmlDocument.getDocumentElement();
    }
    return null;
  }


  /**
   * Adds all page margin boxes whose margin rules define content or a size.
   *
   * @param container the page box containing all the automatically inserted page margin boxes.
   */
  public void addPageMarginBoxes(final PageBox container) {
    final ComputedCSSStyleDeclaration computedStyle = container.getComputedStyle();
    // The default initial style has no margin rules, so no margin boxes are added for it. Any
    // other style is cast to the margin-aware type.
    if (computedStyle != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE) {
      final ComputedCSSMarginOrDeclarationImpl marginStyle = (ComputedCSSMarginOrDeclarationImpl) computedStyle;
      final BoxViewNode pageContentAreaNode = container.getFirstChild();
      // Page margin boxes at the top edge.
      if (!addMarginBoxGroup(container, marginStyle, CSSViewFactory.topMarginBoxTypes, pageContentAreaNode)) {
        // If no margin box has been created at the top, add the box for the whole top margin.
        addMarginBox(container, marginStyle, (short) 372, pageContentAreaNode);
      }
      // Page margin boxes at the left edge.
      addMarginBoxGroup(container, marginStyle, CSSViewFactory.leftMarginBoxTypes, pageContentAreaNode);
      // Page margin boxes at the right edge.
      addMarginBoxGroup(container, marginStyle, CSSViewFactory.rightMarginBoxTypes, pageContentAreaNode);
      // Page margin boxes at the bottom edge.
      if (!addMarginBoxGroup(container, marginStyle, bottomMarginBoxTypes, pageContentAreaNode)) {
        // If no margin box has been created at the bottom, add the box for the whole bottom margin.
        addMarginBox(container, marginStyle, (short) 384, pageContentAreaNode);
      }

      container.getFootnoteArea().addContentBox(marginStyle);
      container.getSidenoteArea().addContentBox(marginStyle);
    }
  }


  private boolean addMarginBoxGroup(final PageBox pb,
                                    final ComputedCSSMarginOrDeclarationImpl marginStyle,
                                    final short[] boxTypes,
                                    final BoxViewNode beforeNode) {
    boolean containsGeneratedContent = false;
    for (int i = 0; i < boxTypes.length; i++) {
      final short boxType = boxTypes[i];
      // The |= operator keeps the loop going after the first match, so every box in the group is
      // still created.
      containsGeneratedContent |= addMarginBox(pb, marginStyle, boxType, beforeNode);
    }
    return containsGeneratedContent;
  }

  private boolean addMarginBox(final PageBox pb,
                               final ComputedCSSMarginOrDeclarationImpl marginStyle,
                               final short boxType,
                               final BoxViewNode beforeNode) {
    final ComputedCSSMarginRuleImpl marginRule =
        (ComputedCSSMarginRuleImpl) marginStyle.getMarginRule(CSSMarginRuleImpl.getMarginTypeString(boxType));
    if (hasMarginContent(marginRule)) {
      final PageMarginBox pageMarginBox = new PageMarginBox(viewRoot, boxType);
      // Some boxes are inserted before the content area node; the rest, given null, are appended
      // at the end.
      pb.insertBefore(pageMarginBox, pageMarginBox.isPageMarginBeforeContentBox() ? beforeNode : null);
      pageMarginBox.applyStyle();
      createChildViewsByContentProperty(pageMarginBox);
      pageMarginBox.finishCreation();
      return true;
    }
    else {
      return false;
    }
  }

  private boolean hasMarginContent(final ComputedCSSMarginRuleImpl marginRule) {
    if (marginRule != null) {
      final CSSStyleDeclarationImpl computedStyle = marginRule.getComputedStyle();
      // A margin box is created when content is not identifier 1, or when both width and height
      // are a length or a percentage, even with no content.
      return computedStyle != null
             && (!computedStyle.hasPropertyIdentifierValue("content", (short) 1)
                 || computedStyle.getPropertyDeclarationSimple("width").getValue().isLengthOrPercentage()
                    && computedStyle.getPropertyDeclarationSimple("height").getValue().isLengthOrPercentage());
    }
    return false;
  }
}
