/*
 * Decides which formatter lays out a box in two steps: resolveBoxType inspects the box, its DOM
 * node and computed styles and returns one of the KIND codes, and createFormatter turns that code
 * into a new formatter bound to the box. resolveBoxType tests the box view type first, then
 * replaced, named-flow, region and multi-column boxes, and then generated, anonymous and ordinary
 * DOM boxes, in that order. The block-detection helpers read computed styles through the view
 * root's styled document, mostly by -ro-display, while running elements in page margin boxes are
 * judged by plain display. The view root set at construction is the only state.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.styles.properties.DisplayProperty;
import com.dallator.util.styles.properties.FloatProperty;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxTreeBuilder;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FirstLetterStyles;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class FormatterFactory {

  /**
   * Kind codes shared by resolveBoxType and createFormatter; NONE, MARKER and ROOT have no case in
   * createFormatter and so yield null there.
   */
  public static final short KIND_NONE = 0;
  public static final short KIND_MARKER = 1;
  public static final short KIND_BLOCK = 2;
  public static final short KIND_INLINE = 3;
  public static final short KIND_NAMED_FLOW = 4;
  public static final short KIND_CAPTION = 5;
  public static final short KIND_ANON_INLINE = 6;
  public static final short KIND_TABLE = 7;
  public static final short KIND_FLOAT = 8;
  public static final short KIND_INLINE_BLOCK = 9;
  public static final short KIND_TABLE_ROW = 10;
  public static final short KIND_MULTI_COLUMN = 11;
  public static final short KIND_REGION = 12;
  public static final short KIND_SKIPPED = 13;
  public static final short KIND_ROOT = 14;
  public static final short KIND_GENERATED_INLINE = 15;
  public static final short KIND_REPLACED = 16;

  private final ViewRoot viewRoot;

  public FormatterFactory(ViewRoot viewRoot) {
    super();
    this.viewRoot = viewRoot;
  }

  /**
   * Builds a fresh formatter on each call without installing it on the box, unlike
   * Formatter2.createFormatter; unmatched kinds return null.
   */
  public BoxLayouter2 createFormatter(BoxView box, short kind) {
    switch (kind) {
      case KIND_ANON_INLINE: {
        return new InlineTextFormatter(box);
      }
      case KIND_NAMED_FLOW: {
        return new ListItemFormatter(box);
      }
      case KIND_INLINE:{
        return new InlineFormatter2(box);
      }
      case KIND_BLOCK:{
        return new InlineFormatter(box);
      }
      case KIND_TABLE: {
        return new Formatter2(box);
      }
      case KIND_FLOAT: {
        return new TableLayouter(box);
      }
      case KIND_TABLE_ROW: {
        return new PageFormatter(box);
      }
      case KIND_MULTI_COLUMN: {
        return new MultiColumnFormatter(box);
      }
      case KIND_CAPTION: {
        return new  BlockFlowLayouter(box);
      }
      case KIND_REGION: {
        return new RegionFormatter(box);
      }
      case KIND_INLINE_BLOCK: {
        return new  TableRowGroupFormatter(box);
      }
      case KIND_REPLACED: {
        return new ReplacedFormatter(box);
      }
      case KIND_GENERATED_INLINE: {
        return new GeneratedContentFormatter(box);
      }
      case KIND_SKIPPED: {
        return new PageSpreadFormatter(box);
      }
      default: {
        return null;
      }
    }
  }

  /**
   * The first match wins, so the box-view-type switch overrides every later test. Example: a
   * replaced element whose view type is 5 resolves to KIND_FLOAT, not KIND_REPLACED.
   */
  public short resolveBoxType(BoxView box) {

    int boxViewType = box.getBoxViewType();
    switch (boxViewType) {
      case 0: {
        return KIND_SKIPPED;
      }
      case 4: {
        return KIND_INLINE_BLOCK;
      }
      case 5: {
        return KIND_FLOAT;
      }
      case 7: {
        return KIND_TABLE_ROW;
      }
      case 11:
      case 12: {
        return KIND_CAPTION;
      }
    }
    if (box.isReplacedElement()) {
      return KIND_REPLACED;
    } else if (box.isNamedFlowElement() && box.getFlowIntoDefinition()[1].equals("content")) {
      return KIND_NAMED_FLOW;
    } else if (box.isRegionElement()) {
      return KIND_REGION;
    } else if (box.isMultiColumnElement()) {
      return KIND_MULTI_COLUMN;
    } else {
      // Running names are non-null only for a page margin box or a direct child of one, and their
      // presence sends the box past the generated and anonymous branches.
      String[] runningNames = getRunningNames(box);
      // Generated content that is not an outside pseudo-element: inline with children gives
      // INLINE, childless inline gives GENERATED_INLINE, anything else BLOCK.
      if (box.isGeneratedContent() && runningNames == null && !box.isDOMGeneratedOutsidePseudoElement()) {
        if (box.isInline()) {
          if (box.getChildCount() > 0) {
            return KIND_INLINE;
          } else {
            return KIND_GENERATED_INLINE;
          }
        } else {
          return KIND_BLOCK;
        }
      } else if (box.isAnonymous() && runningNames == null) {
        // anonymous node without named flow
        if (box.isInline() && (DomUtil.isCharacterData(box.getNode()))) {
          return KIND_ANON_INLINE;
        } else if (box.isAnonymousCaptionContainer() && (DisplayProperty.isTable(box.getDisplayValue()) || hasBlockDescendant(box.getNode()))) {
          return KIND_CAPTION;
        }
        // check whether we need a new block around the line
        Box childBox = box.getFirstChild();
        // The scan stops at the first normal-flow child that is a block, giving KIND_CAPTION, or
        // requires a table, giving KIND_TABLE; with neither, the box's own inline flag picks
        // INLINE or BLOCK.
        while (childBox != null) {
          if (childBox.isBlock()) {
            return KIND_CAPTION;
          } else if (childBox.requiresTable()) {
            return KIND_TABLE;
          }
          childBox = childBox.getNextNormalFlowSibling();
        }
        if (box.isInline()) {
          return KIND_INLINE;
        }
        return KIND_BLOCK;
      } else {
        Node n;
        // For a margin box with running names, the node examined is the running element the
        // manager selects for those names instead of the box's own node.
        if (runningNames != null && box.isPageMarginBox()){
          n = viewRoot.getRunningElementManager().getRunningElement((MarginTypeBox)box, runningNames);
        } else {
          n = box.getNodeOrAnonymousNode();
        }

        // we have a 'normal' DOM node
        short displayVal = getDisplayValue2(box, runningNames != null);
        // With running names the plain display value is used, otherwise -ro-display; codes without
        // a case here fall through to the block and inline tests below.
        switch (displayVal) {
          case 209: {
            if (DomUtil.isCharacterData(n)) {
              return KIND_ANON_INLINE;
            }
            // Captioned content takes the table kind only when its parent's display is a table
            // display; otherwise it falls through.
            if (box.isCaptionedContent() && DisplayProperty.isTable(((BoxView)box.getParent()).getDisplayValue())) {
              return KIND_TABLE;
            }
            break;
          }
          case 213:
          case 222: {
            return KIND_CAPTION;
          }
          case 214:
          case 215: {
            // Codes 214 and 215 yield a table unless some direct child has -ro-display 223, which
            // gives KIND_CAPTION instead.
            if (hasSpecialChild(n)) {
              return KIND_CAPTION;
            }
            return KIND_TABLE;
          }
        }
        // special check whether we need a block for the regular flow
        if ((box.isBlock() && (hasBlockDescendant(n) || hasOutsideBlockChild(box))) ||
            isPageMarginContent(box, runningNames, n) ||
            (box.isDOMGeneratedOutsidePseudoElement() && hasBlockContent(box))) {
          // Reached by a block whose node has block descendants or that has a block-like outside
          // pseudo-element child, by block-level running content of a margin box, or by an outside
          // pseudo-element with block content.
          return KIND_CAPTION;
        }
        if (box.isInline()) {
          ComputedStyleView css = viewRoot.getCSSStyledDocument();

          // A first-letter rule, or any outside pseudo rule, that defines -ro-display on the node
          // forces the full inline kind.
          if (FirstLetterStyles.definesProperty(css, n, "-ro-display") ||
              FirstLetterStyles.anyDefinesProperty(FirstLetterStyles.outsidePseudoRules, css, n, "-ro-display")) {
            return KIND_INLINE;
          }

          // The children decide: any child needing its own inline box gives INLINE; otherwise two
          // or more rendered, non-ignorable text children give INLINE, exactly one gives
          // ANON_INLINE, and none falls through to NAMED_FLOW. Example: a single text child yields
          // ANON_INLINE.
          if (n.hasChildNodes()) {
            BoxTreeBuilder viewFactory = viewRoot.getViewFactory();
            Node child = n.getFirstChild();
            while (child != null) {
              if (viewFactory.needsInlineBox(child, css)) {
                return KIND_INLINE; // regular inline
              }
              child = child.getNextSibling();
            }
            child = n.getFirstChild();
            boolean foundNode = false;
            while (child != null) {
              if (isRenderedNode(css, child) &&
                  (!viewRoot.getWhiteSpaceManager().isIgnorable(child, "-ro-display"))) {
                // The first rendered text child only sets foundNode; a second one settles the kind
                // as INLINE.
                if (foundNode) {
                  return KIND_INLINE;
                } else {
                  foundNode = true;
                }
              }
              child = child.getNextSibling();
            }
            if (foundNode) { // only text content
              return KIND_ANON_INLINE;
            }
          }
          return KIND_NAMED_FLOW; // whitespace only, make named flow
        } else {
          return KIND_BLOCK;
        }
      }
    }
  }

  /**
   * Only character data can count as rendered, and only when its computed -ro-display code is not
   * 1; elements always give false, which keeps findTextNode's cast to CharacterData valid.
   */
  private boolean isRenderedNode(ComputedStyleView css, Node n) {
    if (DomUtil.isCharacterData(n)) {
      return css.getStyle(n, (PseudoClassCombination) null).getPropertyDeclarationSimple("-ro-display").getNumericalStringValue() != 1;
    } else {
      return false;
    }
  }

  /**
   * Non-elements return false at once. An element qualifies through its pseudo rules, then through
   * any direct element child with block-level -ro-display, and only then through a recursive
   * search of its in-flow children.
   */
  public boolean hasBlockDescendant(Node n) {
    if (DomUtil.isElement(n)) {
      if (hasBlockDisplayChild(n)) {
        return true;
      }

      if (n.hasChildNodes()) {
        Node childNode = n.getFirstChild();
        while (childNode != null) {
          if (childNode.getNodeType() == Node.ELEMENT_NODE &&
              isBlockLevel(viewRoot.getCSSStyledDocument().getComputedStyle(childNode))) {
            return true;
          }
          childNode = childNode.getNextSibling();
        }
        childNode = n.getFirstChild();
        while (childNode != null) {
          if (isInFlow(childNode) && hasBlockDescendant(childNode)) {
            return true;
          }
          childNode = childNode.getNextSibling();
        }
      }
    }
    return false;
  }

  /**
   * Out of flow means a display code of 1 or a position code of 310; a missing declaration counts
   * as in flow.
   */
  private boolean isInFlow(Node n) {
    ComputedCSSStyleDeclaration styleDecl = viewRoot.getCSSStyledDocument().getComputedStyle(n);
    CSSValueImpl display = (CSSValueImpl) styleDecl.getPropertyCSSValueSimple("display");
    if (display != null && display.getNumericalStringValue() == 1) {
      return false;
    }
    CSSValueImpl position = (CSSValueImpl) styleDecl.getPropertyCSSValueSimple("position");
    if (position != null && position.getNumericalStringValue() == 310) {
      return false;
    }
    return true;
  }

  /**
   * True when some child box is an outside pseudo-element that is either a block box view or has a
   * node with a block descendant.
   */
  private boolean hasOutsideBlockChild(BoxView parentBox) {
    BoxView childBox = (BoxView) parentBox.getFirstChild();
    while (childBox != null) {
      if (childBox.isDOMGeneratedOutsidePseudoElement() && 
          (childBox.isBlockBoxView() || 
              (childBox.getNode() != null && hasBlockDescendant(childBox.getNode())))) {
        return true;
      } else {
        childBox = (BoxView) childBox.getNextSibling();
      }
    }
    return false;
  }

  /**
   * Applies only to outside pseudo-element boxes: a block-level outside pseudo style, a
   * non-floated block child box on an element node, or any content-block child qualifies.
   */
  private boolean hasBlockContent(BoxView box) {
    if (box.isDOMGeneratedOutsidePseudoElement()) {
      if (hasBlockLevelStyle(box.getNode())) {
        return true;
      }
      if (box.hasChildren()) {
        BoxView childBox = (BoxView) box.getFirstChild();
        while (childBox != null) {
          if (childBox.isBlockBoxView() &&
              childBox.getNode() != null &&
              childBox.getNode().getNodeType() == Node.ELEMENT_NODE &&
              !childBox.isFloatedBoxView()) {
            return true;
          }
          childBox = (BoxView) childBox.getNextSibling();
        }
        childBox = (BoxView) box.getFirstChild();
        while (childBox != null) {
          if (childBox.isContentBlock()) {
            return true;
          }
          childBox = (BoxView) childBox.getNextSibling();
        }
      }
    }
    return false;
  }

  /**
   * One rule in FirstLetterStyles.pseudoRules that defines -ro-display with a block-level value on
   * the node is enough.
   */
  private boolean hasBlockDisplayChild(Node n) {
    int len = FirstLetterStyles.pseudoRules.length;
    for (int i = 0; i < len; i++) {
      FirstLetterStyles.PseudoRule rule = FirstLetterStyles.pseudoRules[i];
      ComputedCSSStyleDeclaration styleDecl = rule.getStyle(viewRoot.getCSSStyledDocument(), n);
      if (rule.isDefined(styleDecl, "-ro-display") &&
          isBlockLevel(styleDecl)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same test as hasBlockDisplayChild, but over the outside pseudo rules.
   */
  private boolean hasBlockLevelStyle(Node n) {
    int len = FirstLetterStyles.outsidePseudoRules.length;
    for (int i = 0; i < len; i++) {
      FirstLetterStyles.PseudoRule rule = FirstLetterStyles.outsidePseudoRules[i];
      ComputedCSSStyleDeclaration styleDecl = rule.getStyle(viewRoot.getCSSStyledDocument(), n);
      if (rule.isDefined(styleDecl, "-ro-display") &&
          isBlockLevel(styleDecl)) {
        return true;
      }
    }
    return false;
  }

  private boolean isBlockLevel(ComputedCSSStyleDeclaration styleDecl) {
    return isBlockLevelDisplay(styleDecl, false);
  }

  /**
   * The flag picks plain display over -ro-display. Six codes are always block-level; codes 210,
   * 211 and 214 count only when not floated and not positioned with code 165 or 310; every other
   * code is not block-level.
   */
  private boolean isBlockLevelDisplay(ComputedCSSStyleDeclaration styleDecl, boolean idDefaultDisplay) {
    short v = getDisplayType(styleDecl, idDefaultDisplay);
    switch (v) {
      case 216:
      case 217:
      case 218:
      case 219:
      case 222:
      case 223: {
        return true;
      }
      case 210:
      case 211:
      case 214: {
        short floatV = styleDecl.getPropertyDeclarationSimple("float").getNumericalStringValue();
        if (!FloatProperty.isFloated(floatV)) {
          short posV = styleDecl.getPropertyDeclarationSimple("position").getNumericalStringValue();
          return !(posV == 165 || posV == 310);
        }
        break;
      }
    }

    return false;
  }

  /**
   * Looks at direct children only; 223 is also one of the codes isBlockLevelDisplay treats as
   * block-level.
   */
  public boolean hasSpecialChild(Node n) {
    Node l = n.getFirstChild();
    while (l != null) {
      ComputedCSSStyleDeclaration styleDecl = viewRoot.getCSSStyledDocument().getComputedStyle(l);
      if (styleDecl.getPropertyDeclarationSimple("-ro-display").isNumericalStringValue((short) 223)) {
        return true;
      }
      l = l.getNextSibling();
    }
    return false;
  }

  /**
   * Returns null for generated text; a character-data node is returned as is, and for an element
   * its first rendered, non-ignorable text child, or null.
   */
  public CharacterData findTextNode(InlineBoxView box) {
    if (box.isContentGeneratedText()) {
      return null;
    } else {
    Node n = box.getNodeOrAnonymousNode();
      if (n != null) {
        if (DomUtil.isCharacterData(n)) {
          return (CharacterData)n;
        } else {
          ComputedStyleView css = viewRoot.getCSSStyledDocument();
          n = n.getFirstChild();
          while (n != null) {
            if (isRenderedNode(css, n) &&
                !viewRoot.getWhiteSpaceManager().isIgnorableText((CharacterData)n, box.getDisplayKind(), "-ro-display")) {
              return (CharacterData)n;
            }
            n = n.getNextSibling();
          }
        }
      }
      return null;
    }
  }

  /**
   * Takes the box itself when it is a margin box, else its parent when that is one; any other box
   * has no running names.
   */
  private String[] getRunningNames(BoxView box) {
    MarginTypeBox marginBox = null;
    if (box.isPageMarginBox()) {
      marginBox = (MarginTypeBox)box;
    } else if (box.getParent().isPageMarginBox()) {
      marginBox = (MarginTypeBox)box.getParent();
    }
    if (marginBox != null) {
      return viewRoot.getRunningElementManager().getRunningElementNames(marginBox);
    } else {
      return null;
    }
  }

  /**
   * Reads from a supplied declaration, while getDisplayValue2 reads the box's own computed style;
   * both choose display or -ro-display by the flag.
   */
  private short getDisplayType(ComputedCSSStyleDeclaration styleDecl, boolean idDefaultDisplay) {
    short v;
    if (idDefaultDisplay) { // no need to check for -ro-display
      v = styleDecl.getPropertyDeclarationSimple("display").getNumericalStringValue();
    } else {
      v = styleDecl.getPropertyDeclarationSimple("-ro-display").getNumericalStringValue();
    }
    return v;
  }

  private short getDisplayValue2(BoxView boxView, boolean idDefaultDisplay) {
    short v;
    if (idDefaultDisplay) { // no need to check for -ro-display
      v = boxView.getComputedStyle().getPropertyDeclarationSimple("display").getNumericalStringValue();
    } else {
      v = boxView.getComputedStyle().getPropertyDeclarationSimple("-ro-display").getNumericalStringValue();
    }
    return v;
  }

  /**
   * True only for a margin box with running names whose running element's plain display value is
   * block-level.
   */
  private boolean isPageMarginContent(BoxView boxView, String[] runningNames, Node n) {
    return (boxView.isPageMarginBox() && (runningNames != null) &&
        (isBlockLevelDisplay(viewRoot.getCSSStyledDocument().getComputedStyle(n), true)));
  }

}
