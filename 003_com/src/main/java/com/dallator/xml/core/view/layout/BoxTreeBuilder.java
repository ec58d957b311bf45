package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.MarginRule;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.page.TypedContainer;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.SectionType;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the boxes of the layout tree from the document: one box per displayed element or text
 * node, of the class its display asks for, with anonymous boxes where a parent's formatter does
 * not take a child as it is. Creates the pages, columns, regions and the areas of a page
 * (margin boxes, footnote, side-note and page float areas) when the paging code asks for them.
 */
public final class BoxTreeBuilder extends BoxContextHolder {

  /** Puts a newly built box into its parent. */
  public interface Linker {
    void link(LayoutBox parent, LayoutBox box);
  }

  /** Appends the box to its parent; containers place it among their children by kind. */
  public static final Linker appendLinker = (parent, box) -> {
    if (parent instanceof Container2) {
      ((Container2) parent).addChild(box);
    } else {
      parent.appendChild(box);
    }
  };

  public BoxTreeBuilder(ViewRoot context) {
    super(context);
  }

  // ---- rules

  /** @return whether the display value makes an inline-level box */
  public static boolean isInlineDisplay(CssKeyword display) {
    return display == CssKeyword.INLINE || display == CssKeyword.INLINE_BLOCK || display == CssKeyword.INLINE_TABLE
        || display == CssKeyword.INLINE_FLEX || display == CssKeyword.INLINE_GRID;
  }

  /**
   * @return whether a box of the parent type can hold a box of the child type: one of the
   *         formatters the parent type supports accepts the child type
   */
  public static boolean canContain(BoxType2 parent, BoxType2 child) {
    for (BoxType formatter : BoxType.values()) {
      if (FormatterFactory.supportsFormatter(parent, formatter) && FormatterFactory.acceptsBox(formatter, child)) {
        return true;
      }
    }
    return false;
  }

  // ---- boxes of the document

  /**
   * Builds the box of the node (and of its descendants) for the given pseudo-element, or none
   * when the node is not displayed.
   *
   * @return the box, linked into the parent by the linker, or null
   */
  public LayoutBox buildBoxes(Node node, LayoutBox parent, PseudoClassCombination pseudo, Linker linker) {
    LayoutBox box = createBoxOf(node, parent, pseudo, false);
    return box != null ? attach(box, parent, linker) : null;
  }

  /**
   * Builds the box of the element as a block-level box whatever its float (the body of a
   * footnote in its area).
   */
  public LayoutBox createBox(Element element, LayoutBox parent, Linker linker) {
    LayoutBox box = createBoxOf(element, parent, null, true);
    return box != null ? attach(box, parent, linker) : null;
  }

  private LayoutBox attach(LayoutBox box, LayoutBox parent, Linker linker) {
    linker.link(parent, box);
    initBox(box);
    if (!box.isDetached()) {
      buildContent(box);
    }
    return box;
  }

  /**
   * Builds a box for each item of generated content that its box does not show itself (the
   * content of a margin box): an anonymous inline that shows the item, of the pseudo-element of
   * its box.
   */
  private void buildContentItems(LayoutBox box) {
    ContentWrapper wrapped = box.getContentValue();
    if (wrapped == null || wrapped.getKind() == ContentWrapper.WrapKind.INLINE_SELF) {
      return;
    }
    ComputedValue[] items = wrapped.getItems();
    for (int i = 0; i < items.length; i++) {
      LayoutBox item = new InlineTextBox(getContext(), null, box.getPseudoCombination());
      box.appendChild(item);
      item.setFlag(BoxFlag.IS_CONTENT_ITEM);
      item.setFlagValue(BoxFlag.IS_MARKER_ITEM, box.isMarkerRoot());
      item.setProperty(LayoutDataKey.CONTENT_GROUP, wrapped);
      item.setProperty(LayoutDataKey.CONTENT_ITEM_INDEX, i);
      item.setContent(items[i]);
      initBox(item);
    }
    box.updateAlignment();
  }

  private LayoutBox createBoxOf(Node node, LayoutBox parent, PseudoClassCombination pseudo, boolean footnoteBody) {
    ViewRoot root = getContext();
    if (NodeUtils.isTextOrCDATA(node)) {
      if (pseudo != null || isCollapsibleWhitespace((CharacterData) node, parent)) {
        return null;
      }
      return new InlineTextBox(root, node, null);
    }
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return null;
    }
    Element element = (Element) node;
    CascadedStyle style = getLayoutContext().getComputedStyleFor(element, pseudo);
    if (style == null) {
      return null;
    }
    CssKeyword display = displayOf(style);
    if (display == CssKeyword.NONE && pseudo == null && parent.isPageMargin()
        && getRunningElementResolver().runningName(style) != null) {
      // a running element, out of the flow (-ro-display: none), shows in its margin box as it is declared
      display = style.getValue(CssProperty.DISPLAY).getIdentValue(CssKeyword.INLINE);
    }
    if (display == CssKeyword.NONE || display == CssKeyword.TABLE_COLUMN || display == CssKeyword.TABLE_COLUMN_GROUP) {
      return null;
    }
    BoxType parentType = parent.getDisplayType();
    if (parentType == BoxType.FLEX) {
      return new FlexItem(root, element, pseudo);
    }
    if (parentType == BoxType.GRID) {
      return new GridItem(root, element, pseudo);
    }
    if (!footnoteBody && pseudo == null) {
      ComputedValue floatValue = style.getValue(CssProperty.FLOAT);
      if (floatValue.isIdentValue(CssKeyword.FOOTNOTE)) {
        // the call stays in the flow, the body is built in a footnote area (createBox)
        LayoutBox call = new InlineTextBox(root, element, null);
        call.markFootnoteCall();
        return call;
      }
      if (floatValue.getIdentValue() != CssKeyword.NONE) {
        return new FloatBox(root, element, pseudo);
      }
    }
    switch (display) {
      case TABLE_HEADER_GROUP:
        return new RowGroupBox(root, element, pseudo, SectionType.HEADER);
      case TABLE_FOOTER_GROUP:
        return new RowGroupBox(root, element, pseudo, SectionType.FOOTER);
      case TABLE_ROW_GROUP:
        return new RowGroupBox(root, element, pseudo, SectionType.BODY);
      case TABLE_ROW:
        return new TableRow(root, element, pseudo);
      case TABLE_CELL:
        return new TableCell2(root, element, pseudo);
      case TABLE:
        return tableWrapper(new BlockBox(root, element, pseudo));
      case INLINE_TABLE:
        return tableWrapper(new InlineTextBox(root, element, pseudo));
      default:
        break;
    }
    CssKeyword position = style.getValue(CssProperty.POSITION).getIdentValue();
    if (footnoteBody || !isInlineDisplay(display) || position == CssKeyword.ABSOLUTE || position == CssKeyword.FIXED
        || display == CssKeyword.INLINE && pseudo == null && holdsBlock(element)) {
      // an inline that holds a block is broken around it: its runs of inline content go in anonymous blocks
      return new BlockBox(root, element, pseudo);
    }
    return new InlineTextBox(root, element, pseudo);
  }

  /** @return whether the node is an element that makes a box of its own (its display is not none) */
  public boolean isGenerated(Node node) {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }
    CascadedStyle style = getLayoutContext().getComputedStyleFor((Element) node, null);
    return style != null && displayOf(style) != CssKeyword.NONE;
  }

  private static LayoutBox tableWrapper(LayoutBox wrapper) {
    wrapper.setFlag(BoxFlag.IS_TABLE_WRAPPER);
    return wrapper;
  }

  /** -ro-display, or display where it is auto. */
  private static CssKeyword displayOf(CascadedStyle style) {
    CssKeyword display = style.getValue(CssProperty.RO_DISPLAY).getIdentValue();
    if (display == null || display == CssKeyword.AUTO) {
      display = style.getValue(CssProperty.DISPLAY).getIdentValue();
    }
    return display != null ? display : CssKeyword.INLINE;
  }

  /**
   * White space between block-level siblings of a parent that takes no inline boxes makes no
   * box, unless white space is preserved.
   */
  private boolean isCollapsibleWhitespace(CharacterData text, LayoutBox parent) {
    if (!isWhitespace(text.getData()) || FormatterFactory.acceptsBox(parent.getDisplayType(), BoxType2.INLINE)) {
      return false;
    }
    CascadedStyle style = getLayoutContext().getComputedStyleOfText(text);
    if (style != null) {
      CssKeyword whiteSpace = style.getValue(CssProperty.WHITE_SPACE).getIdentValue();
      if (whiteSpace == CssKeyword.PRE || whiteSpace == CssKeyword.PRE_WRAP || whiteSpace == CssKeyword.PRE_LINE) {
        return false;
      }
    }
    return !isInlineSibling(text.getPreviousSibling()) && !isInlineSibling(text.getNextSibling());
  }

  private boolean isInlineSibling(Node node) {
    if (node == null) {
      return false;
    }
    if (NodeUtils.isTextOrCDATA(node)) {
      return !isWhitespace(((CharacterData) node).getData());
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }
    CascadedStyle style = getLayoutContext().getComputedStyleFor((Element) node, null);
    return style != null && isInlineDisplay(displayOf(style))
        && style.getValue(CssProperty.FLOAT).isIdentValue(CssKeyword.NONE);
  }

  /** @return whether a child of the element, or of its inline children, is an in-flow block */
  private boolean holdsBlock(Element element) {
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      CascadedStyle style = node.getNodeType() == Node.ELEMENT_NODE ? getLayoutContext().getComputedStyleFor((Element) node, null) : null;
      if (style == null || !style.getValue(CssProperty.FLOAT).isIdentValue(CssKeyword.NONE)) {
        continue;
      }
      CssKeyword display = displayOf(style);
      CssKeyword position = style.getValue(CssProperty.POSITION).getIdentValue();
      if (display != CssKeyword.NONE && position != CssKeyword.ABSOLUTE && position != CssKeyword.FIXED
          && (!isInlineDisplay(display) || display == CssKeyword.INLINE && holdsBlock((Element) node))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isWhitespace(String data) {
    for (int i = 0, n = data == null ? 0 : data.length(); i < n; i++) {
      if (!Character.isWhitespace(data.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Computes the box's style, installs the formatter its style asks for and registers it.
   */
  private void initBox(LayoutBox box) {
    box.computeStyle();
    box.updateAlignment();
    register(box);
  }

  /**
   * Brings the registrations of a box up to date with its style: a box that flows into a named
   * flow leaves the normal flow (it is detached; its content is built in the regions), a list
   * item is marked.
   */
  public void register(LayoutBox box) {
    if (box.isDetached() || box.isViewRoot()) {
      return;
    }
    if (box.isFlowIntoTarget() && box.findAncestor(b -> b.isRegionFlowContent()) == null) {
      box.detachChain();
      return;
    }
    if (box.getElement() != null && !box.hasAnyPseudoClass()) {
      box.setFlagValue(BoxFlag.IS_LIST_ITEM, box.hasIdentValue(CssProperty.RO_DISPLAY, CssKeyword.LIST_ITEM));
    }
  }

  /** Builds the boxes of the content of an element's box: pseudo-elements and children. */
  private void buildContent(LayoutBox box) {
    Element element = box.getElement();
    if (element == null || FormatterFactory.isLeaf(box.getDisplayType())) {
      return;
    }
    if (box.hasAnyPseudoClass()) {
      // a pseudo-element shows the items of its content, wrapped where its formatter takes blocks
      buildContentItems(box);
      wrapChildren(box);
      return;
    }
    if (box.isFootnoteCall()) {
      // the call shows its ::footnote-call; the element's content is the body's, built in a footnote area
      if (GeneratedContent.FOOTNOTE_CALL_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
        buildBoxes(element, box, GeneratedContent.FOOTNOTE_CALL, appendLinker);
      }
      return;
    }
    LayoutBox content = box;
    if (box.isTableWrapper()) {
      content = new TableBox(getContext(), element, null);
      box.appendChild(content);
      initBox(content);
    } else if (box.isMultiColumn()) {
      // the content flows in the columns, starting in the first one
      content = createColumn(box).getContentRoot();
    }
    if (GeneratedContent.LIST_ITEM_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
      buildMarker(element, content);
    }
    if (GeneratedContent.FOOTNOTE_MARKER_GENERATED_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
      buildBoxes(element, content, GeneratedContent.FOOTNOTE_MARKER, appendLinker);
    }
    if (GeneratedContent.BEFORE_GENERATED_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
      buildBoxes(element, content, GeneratedContent.BEFORE, appendLinker);
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      buildBoxes(child, content, null, appendLinker);
    }
    if (GeneratedContent.AFTER_GENERATED_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
      buildBoxes(element, content, GeneratedContent.AFTER, appendLinker);
    }
    if (box.isTableWrapper()) {
      moveCaptions((TableBox) content, box);
    }
    wrapChildren(content);
  }

  /**
   * Builds the ::marker box of a list item as its first child: the marker root, a block beside
   * the item when the marker stands outside, else an inline; its content is the list style's
   * counter text (ContentWrapper) unless ::marker sets its own.
   */
  private void buildMarker(Element element, LayoutBox listItem) {
    CascadedStyle style = getLayoutContext().getComputedStyleFor(element, GeneratedContent.MARKER);
    if (style == null) {
      return;
    }
    LayoutBox marker = GeneratedContent.isMarkerOutside(GeneratedContent.MARKER, style)
        ? new BlockBox(getContext(), element, GeneratedContent.MARKER)
        : new InlineTextBox(getContext(), element, GeneratedContent.MARKER);
    marker.setFlag(BoxFlag.IS_MARKER_ROOT);
    listItem.setFlag(BoxFlag.HAS_MARKER_BOX);
    attach(marker, listItem, appendLinker);
    marker.setProperty(LayoutDataKey.LIST_ITEM_MARKER_TYPE, getListItemLayout().markerKindOf(marker, element));
  }

  /** Captions go beside the table in its wrapper, above or below it by their caption side. */
  private static void moveCaptions(TableBox table, LayoutBox wrapper) {
    LayoutBox child = table.getFirstChild();
    while (child != null) {
      LayoutBox next = child.getNextSibling();
      if (child.isTableCaption()) {
        if (child.isCaptionSideMismatch(true)) {
          wrapper.insertChild(child, table);
        } else {
          wrapper.appendChild(child);
        }
      }
      child = next;
    }
  }

  /**
   * Wraps each run of children that the parent's formatter does not take in an anonymous box
   * that it does take (an anonymous block, row group, row, cell or item).
   */
  private void wrapChildren(LayoutBox parent) {
    BoxType type = parent.getDisplayType();
    LayoutBox child = parent.getFirstChild();
    while (child != null) {
      if (FormatterFactory.acceptsBox(type, child.getBoxType())) {
        child = child.getNextSibling();
        continue;
      }
      LayoutBox last = child;
      while (last.getNextSibling() != null && !FormatterFactory.acceptsBox(type, last.getNextSibling().getBoxType())) {
        last = last.getNextSibling();
      }
      LayoutBox wrapper = createAnonymousBox(type);
      if (wrapper == null) {
        child = last.getNextSibling();
        continue;
      }
      parent.insertChild(wrapper, child);
      wrapper.appendRange(child, last);
      initBox(wrapper);
      wrapChildren(wrapper);
      child = wrapper.getNextSibling();
    }
  }

  private LayoutBox createAnonymousBox(BoxType parentFormatter) {
    ViewRoot root = getContext();
    switch (parentFormatter) {
      case TABLE:
        return new RowGroupBox(root, null, null, SectionType.BODY);
      case TABLE_ROW_GROUP:
        return new TableRow(root, null, null);
      case TABLE_ROW:
        return new TableCell2(root, null, null);
      case FLEX:
        return new FlexItem(root, null, null);
      case GRID:
        return new GridItem(root, null, null);
      default:
        return FormatterFactory.acceptsBox(parentFormatter, BoxType2.BLOCK) ? new BlockBox(root, null, null) : null;
    }
  }

  /**
   * Makes the formatter of a container follow the content added to it and marks it for layout.
   */
  private void refreshContainer(LayoutBox container) {
    if (container != null && !container.isDetached()) {
      wrapChildren(container);
      container.refreshSubtree(false);
      container.invalidateLayout();
    }
  }

  /** Brings the footnote container up to date after a footnote body was added to it. */
  public void relayoutFootnoteBody(LayoutBox container) {
    refreshContainer(container);
  }

  /** Brings the content container of a column up to date after content was added to it. */
  public void layoutColumnContent(LayoutBox contentRoot) {
    refreshContainer(contentRoot);
  }

  // ---- copies

  /**
   * Creates an empty box of the same kind, node and pseudo-element as the given one, with its
   * computed style and formatter, to continue it in another container. It is not linked.
   */
  @SuppressWarnings("unchecked")
  public <B extends LayoutBox> B createClone(B box) {
    ViewRoot root = getContext();
    Element element = box.getElement();
    PseudoClassCombination pseudo = box.getPseudoCombination();
    LayoutBox clone;
    switch (box.getBoxType()) {
      case CONTINUOUS:
        clone = new ContinuousContainer(root);
        break;
      case PAGE:
        clone = new PageBox(root);
        break;
      case COLUMN:
        clone = new ColumnBox(root, pseudo);
        // a column that continues another one has the height of its run
        ((ColumnBox) clone).setBoxHeight(((ColumnBox) box).getBoxHeight());
        break;
      case REGION_FLOW_CONTENT:
        clone = new RegionBox(root, pseudo);
        break;
      case CONTENT_CONTAINER:
        clone = new TypedContainer(root, ((TypedContainer) box).getContainerType2());
        break;
      case INLINE:
        clone = new InlineTextBox(root, box.getNode(), pseudo);
        break;
      case BLOCK:
        clone = new BlockBox(root, element, pseudo);
        break;
      case FLOATED:
        clone = new FloatBox(root, element, pseudo);
        break;
      case TABLE:
        clone = new TableBox(root, element, pseudo);
        break;
      case TABLE_ROW_GROUP:
        clone = new RowGroupBox(root, element, pseudo, ((RowGroupBox) box).getGroupType());
        break;
      case TABLE_ROW:
        clone = new TableRow(root, element, pseudo);
        break;
      case TABLE_CELL:
        clone = new TableCell2(root, element, pseudo);
        break;
      case FAST_TABLE:
        clone = new FastTableBox(root, element, pseudo);
        break;
      case FLEX_ITEM:
        clone = new FlexItem(root, element, pseudo);
        break;
      case GRID_ITEM:
        clone = new GridItem(root, element, pseudo);
        break;
      case PAGE_MARGIN:
        clone = new PageMarginBox(root, ((PageMarginBox) box).getPageMarginType());
        break;
      case FOOTNOTE_AREA:
        clone = new FootnoteArea(root, ((FootnoteArea) box).getDisplayType2());
        break;
      case PAGE_FLOAT:
        clone = new PageFloat(root, element, pseudo);
        break;
      case PAGE_FLOAT_ANCHOR:
        clone = new PageFloatAnchor(root, element, pseudo);
        break;
      case PAGE_FLOAT_AREA:
        clone = new PageFloatArea(root);
        break;
      case SIDENOTE_AREA:
        clone = new SidenoteArea(root, ((SidenoteArea) box).isLeft(), ((SidenoteArea) box).isReversed());
        break;
      default:
        throw new IllegalArgumentException("\"" + box.getBoxType() + "\" box can not be cloned");
    }
    clone.copyComputedStyle(box);
    clone.setFlagValue(BoxFlag.IS_TABLE_WRAPPER, box.isTableWrapper());
    clone.setFlagValue(BoxFlag.IS_FAST_TABLE_WRAPPER, box.isFastTableWrapper());
    clone.setFlagValue(BoxFlag.IS_LIST_ITEM, box.isListItem());
    clone.setLayoutNode(getFormatterFactory().createFormatter(clone, box.getDisplayType()));
    return (B) clone;
  }

  /**
   * Creates the box of the ::first-letter of the block whose first-letter context the fragment
   * lies in, just before the text fragment the letter is taken from (which then starts after it;
   * a list item's marker stays before the letter): an inline that shows the text as its content,
   * or, when the style floats, a float that holds that inline.
   *
   * @return the inline, or its float; null when the parent lies in no block with a first-letter context
   */
  public LayoutBox createFirstLetterBox(LayoutBox fragment, String text, boolean floated) {
    LayoutBox parent = fragment.getParent();
    LayoutBox generating = parent.findAncestorOrSelf(b -> b.getFirstLetterContext() != null, true);
    if (generating == null || generating.getElement() == null || text == null) {
      return null;
    }
    ViewRoot root = getContext();
    LayoutBox label = new InlineTextBox(root, floated ? null : generating.getElement(), GeneratedContent.FIRST_LETTER);
    label.setContent(getCssEngine().createString(text));
    LayoutBox box = label;
    if (floated) {
      box = new FloatBox(root, generating.getElement(), GeneratedContent.FIRST_LETTER);
      parent.insertChild(box, fragment);
      initBox(box);
      box.appendChild(label);
    } else {
      parent.insertChild(label, fragment);
    }
    initBox(label);
    // the block was styled before the letter was made: the letter takes its style here
    box.layout();
    return box;
  }

  /**
   * Creates the box of the -ro-before-break (at the start) or -ro-after-break (at the end)
   * pseudo-element of a block that continues from or in another container.
   *
   * @return the box, linked as the first or last child, or null when the element's style
   *         generates no such content
   */
  public LayoutBox createBreakPseudoBox(LayoutBox box, boolean after) {
    Element element = box.getElement();
    GeneratedContent.GeneratedRule rule = after ? GeneratedContent.RO_AFTER_BREAK_RULE : GeneratedContent.RO_BEFORE_BREAK_RULE;
    if (element == null || !rule.matches(getLayoutContext(), element, CssProperty.CONTENT)) {
      return null;
    }
    LayoutBox pseudoBox = createBoxOf(element, box, rule.getCombination(), false);
    if (pseudoBox == null) {
      return null;
    }
    return attach(pseudoBox, box, after ? appendLinker : (parent, child) -> parent.insertChild(child, parent.getFirstChild()));
  }

  /**
   * Gives an inline box a placeholder for a change that has a boundary at the node (the change
   * display of EditDisplayFormatter): an inline box of the node flagged as a generated nbsp,
   * appended to the box, so the change still takes a place in the line; it is detached again once
   * the box has other content.
   */
  public LayoutBox createChangeBlock(LayoutBox box, Node node) {
    LayoutBox nbsp = new InlineTextBox(getContext(), node, null);
    nbsp.setFlag(BoxFlag.IS_GENERATED_NBSP);
    box.appendChild(nbsp);
    initBox(nbsp);
    return nbsp;
  }

  /**
   * Creates a continuation of the box (see {@link #createClone}) linked into its twin chain,
   * before or after it; the caller puts it into the tree.
   */
  public LayoutBox createTwin(LayoutBox box, boolean before) {
    LayoutBox twin = createClone(box);
    if (!before) {
      box.insertTwin(twin);
    } else {
      box.addTwinBefore(twin);
    }
    return twin;
  }

  /** Creates an unlinked continuation of the box; the caller links it as a twin and places it. */
  public LayoutBox createBoxFor(LayoutBox box) {
    return createClone(box);
  }

  /**
   * Wraps the siblings from first to last in an anonymous block box (of the pseudo-element, when
   * one is given) that takes their place.
   */
  public LayoutBox createWrapperBox(LayoutBox first, LayoutBox last, PseudoClassCombination pseudo) {
    LayoutBox parent = first.getParent();
    LayoutBox wrapper = new BlockBox(getContext(), null, pseudo);
    parent.insertChild(wrapper, first);
    wrapper.appendRange(first, last);
    initBox(wrapper);
    return wrapper;
  }

  // ---- pages, columns, regions and the areas of a page

  /**
   * Builds the boxes of the document: the first container of the root (the first page when the
   * view is paged, else the continuous container) and the boxes of the document element in it.
   *
   * @return the first container, or null when the root has no document
   */
  public Container2 buildDocument(boolean paged) {
    ViewRoot root = getContext();
    Element documentElement = root.getDocumentElement3();
    if (documentElement == null) {
      return null;
    }
    root.updateAlignment();
    Container2 first = paged ? new PageBox(root) : new ContinuousContainer(root);
    root.appendChild(first);
    initBox(first);
    LayoutBox content = first;
    if (first.isPage2()) {
      preparePage((PageBox) first, false);
    } else {
      // the continuous container holds the content in its content container
      content = addContentContainer(first, TypedContainer.ContainerType.CONTINUOUS);
    }
    buildBoxes(documentElement, content, null, appendLinker);
    if (content != first) {
      // the paging pass styles each page; the continuous container's boxes take their styles here
      first.layout();
    }
    return first;
  }

  /** Creates a page that continues the given one; the caller inserts it. */
  public PageBox createPage(PageBox page) {
    return createClone(page);
  }

  /** Creates a column with its content container at the end of a multi-column box. */
  public ColumnBox createColumn(LayoutBox multiColumnBox) {
    ColumnBox column = new ColumnBox(getContext(), null);
    multiColumnBox.appendChild(column);
    initBox(column);
    addContentContainer(column, TypedContainer.ContainerType.MULTI_COL_COLUMN);
    return column;
  }

  private TypedContainer addContentContainer(Container2 container, TypedContainer.ContainerType type) {
    TypedContainer content = new TypedContainer(getContext(), type);
    if (container.isFootnoteArea()) {
      // a footnote area takes no children through addChild
      container.appendChild(content);
    } else {
      container.addChild(content);
    }
    initBox(content);
    return content;
  }

  /** @return the container after the given one in its chain (page, column, region), or null */
  public Container2 findNextContainer(Container2 container) {
    Container2 next = container.getNextContainer();
    while (next != null && next.isDetached()) {
      next = next.getNextContainer();
    }
    return next;
  }

  /** Creates a container that continues the given one; the caller inserts it. */
  public Container2 createNextContainer(Container2 container) {
    return container.isPage2() ? createPage((PageBox) container) : createClone(container);
  }

  /**
   * @return the flow content box of the region that follows the given one in its named flow,
   *         created in that region when it has none yet; null when the flow has no further region
   */
  public Container2 findFlowContainer(RegionBox region) {
    LayoutBox next = getFlowRegionResolver().getNextRegion(region);
    if (next == null) {
      return null;
    }
    RegionBox flow = getFlowRegionResolver().getFlowOwner(next);
    if (flow == null) {
      flow = new RegionBox(getContext(), region.getPseudoCombination());
      next.appendChild(flow);
      initBox(flow);
      addContentContainer(flow, TypedContainer.ContainerType.REGION_FLOW_CONTENT);
    }
    return flow;
  }

  /** @return the flow content box of the next region of the flow (see {@link #findFlowContainer}) */
  public Container2 createNextRegion(RegionBox region) {
    return findFlowContainer(region);
  }

  /**
   * Creates the footnote area of a container with its content container; without a display type
   * the one of the container's footnote style is taken.
   */
  public FootnoteArea createArea(Container2 container, FootnoteArea.DisplayType displayType) {
    if (displayType == null) {
      displayType = getFootnoteLayout().getDisplayType(container);
    }
    FootnoteArea area = new FootnoteArea(getContext(), displayType);
    container.addChild(area);
    initBox(area);
    addContentContainer(area, area.getContainerType());
    // the page was styled before the area was made: the area and its container take their styles here
    area.layout();
    return area;
  }

  /** @return the page float area of the container, created when it has none */
  public PageFloatArea getPageFloatArea(Container2 container) {
    PageFloatArea area = container.findFirstChild(child -> child.isPageFloatArea());
    if (area == null) {
      area = new PageFloatArea(getContext());
      container.addChild(area);
      initBox(area);
    }
    return area;
  }

  /**
   * Creates the page's margin boxes for the margin rules of its page style that have content and
   * no box on the page yet (those of running elements are dropped and made again for each
   * layout of the page); the bubble area only when asked for.
   */
  public void preparePage(PageBox page, boolean bubbleArea) {
    CascadedStyle pageStyle = page.getBoxInfo();
    if (!(pageStyle instanceof PageDeclarations)) {
      return;
    }
    for (CSSMarginRuleImpl.PageMarginType type : CSSMarginRuleImpl.PageMarginType.values()) {
      if (type == CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE
          || (type == CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA && !bubbleArea)) {
        continue;
      }
      MarginRule rule = ((PageDeclarations) pageStyle).getRule(type.toString());
      if (rule == null || hasMarginBox(page, type)) {
        continue;
      }
      ComputedValue content = rule.getValue(CssProperty.CONTENT);
      if (type != CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA
          && (content.isIdentValue(CssKeyword.NONE) || content.isIdentValue(CssKeyword.NORMAL))) {
        continue;
      }
      PageMarginBox marginBox = new PageMarginBox(getContext(), type);
      page.addChild(marginBox);
      initBox(marginBox);
      Element running = getRunningElementResolver().resolveRunning(marginBox);
      if (running != null) {
        marginBox.setFlag(BoxFlag.IS_RUNNING_ELEMENT_CONTAINER);
        marginBox.updateAlignment();
        buildBoxes(running, marginBox, null, appendLinker);
        wrapChildren(marginBox);
      } else {
        buildContentItems(marginBox);
      }
    }
  }

  private static boolean hasMarginBox(PageBox page, CSSMarginRuleImpl.PageMarginType type) {
    for (LayoutBox child = page.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPageMargin() && ((PageMarginBox) child).getPageMarginType() == type) {
        return true;
      }
    }
    return false;
  }

  /** @return whether the page style has a side-note margin rule for the side */
  public boolean needsSideNoteArea(PageBox page, boolean left) {
    CascadedStyle pageStyle = page.getBoxInfo();
    if (!(pageStyle instanceof PageDeclarations)) {
      return false;
    }
    MarginRule rule = ((PageDeclarations) pageStyle).getRule(left ? SidenoteArea.LEFT_RULE : SidenoteArea.RIGHT_RULE);
    return rule != null && rule.getSides() != null;
  }

  /** Creates the side-note area of the page on the given side, with its content container. */
  public SidenoteArea createSideNoteArea(PageBox page, boolean left) {
    SidenoteArea area = new SidenoteArea(getContext(), left, page.isRightPage());
    page.addChild(area);
    page.setSideNote(area, left);
    initBox(area);
    addContentContainer(area, TypedContainer.ContainerType.SIDENOTE);
    return area;
  }
}
