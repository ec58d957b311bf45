/*
 * Answers structural questions about lists in an XML editor document: which nodes are lists or
 * list items, how items, nested lists and their first and last block-level children relate, and
 * how to build default list markup. List roots are recognized by element name from the active
 * ListConfig, while list items are recognized by their computed "display" property, so the two
 * tests can disagree. Three caret-driven element lists collect paragraphs, lists and list items
 * for the current selection or dot, and they feed the format list and the nested editor actions.
 * The nested actions and handlers call back into the toolkit through the editor kit, so they
 * expect a toolkit built with a non-null editor kit.
 */
package com.dallator.edf.lists;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

public class ListToolkit extends BaseToolkit {

  /**
   * Depth selectors for getListItem(BoundaryPoint, int): DEPTH_DOCUMENT_ROOT asks the block for
   * its containing list item, and any other value asks for the block's own list item.
   */
  public static final int DEPTH_DOCUMENT_ROOT = 0;
  public static final int DEPTH_EDIT_ROOT = 1;

  /**
   * Package-visible so the inner element-list classes and the helpers below can reach the editor
   * kit's block iterator, block toolkit and node factory.
   */
  XMLEditorKit editorKit40;
  
  private ListConfig listConfig = new DefaultListConfig();

  /**
   * Both collectors are created only when the constructor gets a non-null editor kit, and the
   * collect and create methods use them directly.
   */
  private BlockLevelCollector listCollector, listItemCollector;

  private ListableElementFormatProvider listableElementFormatProvider = new ListableElementFormatProvider(this);

  /**
   * Lowercase or mixed-case names are fine, since hasListName and hasListItemName compare names
   * case-insensitively; these arrays are never null after applyConfig.
   */
  private String[] listRootElements = StringToolkit.EMPTY_STRING_ARRAY;
  private String[] listItemElements = StringToolkit.EMPTY_STRING_ARRAY;

  private ListableElementList listableElements = new ListableElementList ();
  private ListElementList lists = new ListElementList();

  private NodeFormatProvider listFormatProvider =  new NodeFormatProvider();
  /**
   * Holds the registered list formats; the constructor binds it to the listable elements and their
   * format provider, and getListFormatForElementList resolves formats through it.
   */
  private FormatList listFormats = new FormatList();

  private ListItemElementList listItems = new ListItemElementList();
  private NodeFormatProvider listItemFormatProvider =  new NodeFormatProvider();
  /**
   * Created lazily by getListFormattingRuleList; the count and lookup methods below treat null as
   * an empty rule list and do not create it.
   */
  private ListFormattingRuleList listFormattingRules;

  /**
   * The default config is applied before anything else, so the name arrays are filled even when
   * the editor kit is null and the collectors and element lists stay unbound.
   */
  public ListToolkit(XMLEditorKit editorKit) {
    super(editorKit);
  
    this.editorKit40 = editorKit;
    
    if (editorKit != null) {
      applyConfig(listConfig);

      listCollector = new BlockLevelCollector(editorKit);
      listCollector.setElementConfig(BlockLevelConfig.LISTS);

      listItemCollector = new BlockLevelCollector(editorKit);
      listItemCollector.setElementConfig(BlockLevelConfig.LIST_ITEMS);

      listableElements.setEditorKit(editorKit);

      lists.setEditorKit(editorKit);

      listItems.setEditorKit(editorKit);

      listFormats.setElementList(listableElements);
      listFormats.setFormatProvider(listableElementFormatProvider);
    }
  }

  public void setListConfig(ListConfig value) {
    // A config equal to the current one is ignored, so no property change event fires for it.
    if (!SystemToolkit.objectEquals(value, listConfig)) {
      ListConfig old = this.listConfig;
      this.listConfig = value;

      try {
        applyConfig(listConfig);
      } finally {
        // Firing in finally notifies listeners of the new config even if applyConfig throws part
        // way through.
        firePropertyChange("listConfig", old, this.listConfig);
      }
    }
  }

  public ListConfig getListConfig() {
    return listConfig;
  }

  /**
   * Copies the root and item element names out of the config, replacing a null config or a null
   * array with an empty array so the name-matching loops never see null.
   */
  private void applyConfig(ListConfig config) {
    if (config != null) {
      listRootElements = config.getListRootElements();
      if (listRootElements == null) {
        listRootElements = StringToolkit.EMPTY_STRING_ARRAY;
      }

      listItemElements = config.getListItemElements();
      if (listItemElements == null) {
        listItemElements = StringToolkit.EMPTY_STRING_ARRAY;
      }
    } else {
      listRootElements = StringToolkit.EMPTY_STRING_ARRAY;
      listItemElements = StringToolkit.EMPTY_STRING_ARRAY;
    }
  }

  public ElementList getLists() {
    return lists;
  }

  public FormatProvider getListFormatProvider() {
    return listFormatProvider;
  }

  public void addListFormat(Format format) {
    listFormats.addFormat(format);
  }

  public void removeListFormat(Format format) {
    listFormats.removeFormat(format);
  }

  public int getListFormatCount() {
    return listFormats.getFormatCount();
  }

  public Format getListFormat(int index) {
    return listFormats.getFormat(index);
  }

  /**
   * The local named list holds the list item that contains the element, and parent holds the list
   * that owns it. The list's format is returned only when the element is the item's first
   * block-level child and the descriptor matches the list node; any other element, including one
   * outside a list, gets the descriptor's empty format. A null descriptor yields null.
   */
  public Format getListFormatForElement(Range element, FormatDescriptor descriptor) {
    if (descriptor != null) {
      Node list = getListItemForElement(element);
      Node parent = getListForListItem(list);

      if ((list != null) && (parent != null)) {
        if (element.equals(getFirstElement(list)) && descriptor.isSameFormat(parent)) {
          return descriptor.getFormat(parent);
        }
      }

      return descriptor.getEmptyFormat();
    }

    return null;
  }

  public Format getListFormatForElementList(List list, FormatDescriptor descriptor) {
    return listFormats.getFormat(list, descriptor);
  }

  public Format getListFormatForElementList(ElementList list, FormatDescriptor descriptor) {
    return listFormats.getFormat(list, descriptor);
  }

  /**
   * Lazily creates the rule list on first access, so adding or removing a rule always has a list
   * to work on.
   */
  public final ListFormattingRuleList getListFormattingRuleList() {
    if (listFormattingRules == null) {
      listFormattingRules = new ListFormattingRuleList();
    }
    return listFormattingRules;
  }

  public void addListFormattingRule(ListFormattingRule value) {
    getListFormattingRuleList().addRule(value);
  }

  public void removeListFormattingRule(ListFormattingRule value) {
    getListFormattingRuleList().removeRule(value);
  }

  public int getListFormattingRuleCount() {
    if (listFormattingRules != null) {
      return listFormattingRules.getRuleCount();
    }

    return 0;
  }

  public ListFormattingRule getListFormattingRule(int index) {
    if (listFormattingRules != null) {
      return listFormattingRules.getRule(index);
    }

    return null;
  }

  /**
   * Returns a clone rather than the shared collector, so callers can reconfigure their copy
   * without touching the one used by collectLists.
   */
  public final BlockLevelCollector createListCollector() {
    return (BlockLevelCollector) listCollector.clone();
  }

  public void collectLists(Range source, Collection destination) {
    listCollector.collect(source, destination);
  }

  public void collectLists(Range[] source, Collection destination) {
    listCollector.collect(source, destination);
  }

  /**
   * When clear is true, the collection is emptied before the walk, so it ends up holding only this
   * node's ancestor lists. The handler adds each list range the block-level iterator reports for
   * the node's ancestors (the node itself only if includeNode) and returns false every time. A
   * null collection makes the call a no-op.
   */
  public void collectAncestorLists(Node node, boolean includeNode, final Collection collection, boolean clear) {
    if (collection != null) {
      if (clear) {
        collection.clear();
      }

      editorKit40.getBlockLevelIterator().iterateAncestors(new BoundaryContainer(node), includeNode, null, false, BlockLevelConfig.LISTS, new ElementHandler() {
        public boolean handleElement(Range element) {
          collection.add(element);
          return false;
        }
      }, false);
    }
  }

  public ElementList getListItems() {
    return listItems;
  }

  public FormatProvider getListItemFormatProvider() {
    return listItemFormatProvider;
  }

  /**
   * Same rule as getListFormatForElement, but the format is read from the list item itself, not
   * from its parent list.
   */
  public Format getListItemFormatForElement(Range element, FormatDescriptor descriptor) {
    if (descriptor != null) {
      Node listItem = getListItemForElement(element);

      if (listItem != null) {
        if (element.equals(getFirstElement(listItem)) && descriptor.isSameFormat(listItem)) {
          return descriptor.getFormat(listItem);
        }
      }

      return descriptor.getEmptyFormat();
    }

    return null;
  }

  public final BlockLevelCollector createListItemCollector() {
    return (BlockLevelCollector) listItemCollector.clone();
  }

  public void collectListItems(Range source, Collection destination) {
    listItemCollector.collect(source, destination);
  }

  public void collectListItems(Range[] source, Collection destination) {
    listItemCollector.collect(source, destination);
  }

  public ElementList getListableElements() {
    return listableElements;
  }

  public FormatProvider getListableElementFormatProvider() {
    return listableElementFormatProvider;
  }

  public boolean isList(Node node) {
    return hasListName(node);
  }

  /**
   * Reduces the range to the single node it wraps before matching by name.
   */
  public boolean isList(Range element) {
    return hasListName(RangeToolkit.getSingleNodeFragmentNode(element));
  }

  /**
   * Matches the node's local name case-insensitively against the configured list root names; a
   * node without a local name never matches.
   */
  public boolean hasListName(Node node) {
    boolean result = false;
    String localName = DOMToolkit.getLocalName(node);

    if (localName != null) {
      for (int i = 0; i < listRootElements.length; i++) {
        if (localName.equalsIgnoreCase(listRootElements[i])) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Only nodes that already pass the list-name test are checked, and only the local name "ol"
   * counts as ordered, in any letter case.
   */
  public boolean isOrderedList(Node node) {
    if (isList(node)) {
      return DOMToolkit.getLocalName(node).equalsIgnoreCase("ol");
    }

    return false;
  }

  /**
   * Counts by walking first item then next item, so children that are not list items, such as text
   * nodes, are skipped; a non-list yields 0.
   */
  public int getListItemCount(Node list) {
    int result = 0;
    Node item = getFirstListItem(list);

    while (item != null) {
      result++;
      item = getNextListItem(item);
    }

    return result;
  }

  /**
   * List items are recognized by their computed display value, not by the names in
   * listItemElements.
   */
  public boolean isListItem(Node node) {
    // 205 is the computed numerical value of "display" for list items
    int display = editorKit40.getComputedNumericalPropertyValue(node, "display");
    return display == 232;
  }

  public boolean isListItem(Range element) {
    return isListItem(RangeToolkit.getSingleNodeFragmentNode(element));
  }

  /**
   * Name-based counterpart to isListItem, matching case-insensitively against the configured list
   * item names.
   */
  public boolean hasListItemName(Node node) {
    boolean result = false;
    String localName = DOMToolkit.getLocalName(node);

    if (localName != null) {
      for (int i = 0; i < listItemElements.length; i++) {
        if (localName.equalsIgnoreCase(listItemElements[i])) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  public Node getListItem(Node list, boolean first) {
    return (first) ? getFirstListItem(list) : getLastListItem(list);
  }

  /**
   * Forward search starts at the child at index and walks to later siblings; backward search
   * starts at index - 1 and walks to earlier siblings. For children [text, li, li], index 0
   * forward returns the li at 1, and index 2 backward also returns the li at 1. A parent that is
   * not a list yields null.
   */
  public Node getListItem(Node parent, int index, boolean forward) {
    if (isList(parent)) {
      Node result = null;

      if (forward) {
        result = DOMToolkit.getChild(parent, index);
        while (result != null) {
          if (isListItem(result)) {
            break;
          }

          result = result.getNextSibling();
        }
      } else {
        result = DOMToolkit.getChild(parent, index - 1);
        while (result != null) {
          if (isListItem(result)) {
            break;
          }

          result = result.getPreviousSibling();
        }
      }

      return result;
    }

    return null;
  }

  public Node getFirstListItem(Node list) {
    if (isList(list)) {
      Node child = list.getFirstChild();

      while (child != null) {
        if (isListItem(child)) {
          return child;
        }

        child = child.getNextSibling();
      }
    }

    return null;
  }

  public Node getLastListItem(Node list) {
    if (isList(list)) {
      Node child = list.getLastChild();

      while (child != null) {
        if (isListItem(child)) {
          return child;
        }

        child = child.getPreviousSibling();
      }
    }

    return null;
  }

  /**
   * Skips siblings that are not list items; a node that is not itself a list item yields null
   * without looking at siblings.
   */
  public Node getNextListItem(Node listItem) {
    if (isListItem(listItem)) {
      Node sibling = listItem.getNextSibling();

      while (sibling != null) {
        if (isListItem(sibling)) {
          return sibling;
        }

        sibling = sibling.getNextSibling();
      }
    }

    return null;
  }

  public Node getPreviousListItem(Node listItem) {
    if (isListItem(listItem)) {
      Node sibling = listItem.getPreviousSibling();

      while (sibling != null) {
        if (isListItem(sibling)) {
          return sibling;
        }

        sibling = sibling.getPreviousSibling();
      }
    }

    return null;
  }

  /**
   * Only the direct parent is checked, so an item wrapped in some other element between it and the
   * list gets null.
   */
  public Node getListForListItem(Node listItem) {
    if (isListItem(listItem)) {
      Node parent = listItem.getParentNode();
      if (isList(parent)) {
        return parent;
      }
    }

    return null;
  }

  public boolean isFirstListItemOfList(Node listItem) {
    if (isListItem(listItem)) {
      Node list = getListForListItem(listItem);

      if (list != null) {
        return listItem == getFirstListItem(list);
      }
    }

    return false;
  }

  public boolean isLastListItemOfList(Node listItem) {
    if (isListItem(listItem)) {
      Node list = getListForListItem(listItem);

      if (list != null) {
        return listItem == getLastListItem(list);
      }
    }

    return false;
  }

  /**
   * True only for an item whose direct parent is a list and which has no list-item siblings on
   * either side; other sibling nodes do not count.
   */
  public boolean isOnlyChildListItem(Node listItem) {
    return (getListForListItem(listItem) != null) && (getPreviousListItem(listItem) == null) && (getNextListItem(listItem) == null);
  }

  /**
   * The first block-level child as seen by the editor kit's block iterator, which may be a Block
   * or another boundary container; non-items yield null.
   */
  public BoundaryContainer getFirstElement(Node listItem) {
    return (isListItem(listItem)) ? editorKit40.getBlockLevelIterator().getFirstChild(listItem) : null;
  }

  public Block getFirstBlock(Node listItem) {
    BoundaryContainer element = getFirstElement(listItem);
    return (element instanceof Block) ? (Block)element : null;
  }

  public boolean isFirstBlock(Node listItem, Block block) {
    return (block != null) && block.equals(getFirstBlock(listItem));
  }

  /**
   * With nodeOnly, only the parent's first block-level child is tested and null is returned if it
   * is not a list. Otherwise block-level siblings are scanned forward until a list is found.
   */
  public Node getFirstListElement(Node parent, boolean nodeOnly) {
    BoundaryContainer element = editorKit40.getBlockLevelIterator().getFirstChild(parent);

    if (nodeOnly) {
      if (element != null) {
        Node node = element.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }
      }
    } else {
      while (element != null) {
        Node node = element.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }

        element = editorKit40.getBlockLevelIterator().getNextSibling(element);
      }
    }

    return null;
  }

  public BoundaryContainer getLastElement(Node listItem) {
    return (isListItem(listItem)) ? editorKit40.getBlockLevelIterator().getLastChild(listItem) : null;
  }

  public Block getLastBlock(Node listItem) {
    BoundaryContainer element = getLastElement(listItem);
    return (element instanceof Block) ? (Block)element : null;
  }

  public boolean isLastBlock(Node listItem, Block block) {
    return (block != null) && block.equals(getLastBlock(listItem));
  }

  /**
   * Mirror of getFirstListElement, starting at the last block-level child and scanning backward
   * when nodeOnly is false.
   */
  public Node getLastListElement(Node parent, boolean nodeOnly) {
    BoundaryContainer element = editorKit40.getBlockLevelIterator().getLastChild(parent);

    if (nodeOnly) {
      if (element != null) {
        Node node = element.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }
      }
    } else {
      while (element != null) {
        Node node = element.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }

        element = editorKit40.getBlockLevelIterator().getPreviousSibling(element);
      }
    }

    return null;
  }

  /**
   * Looks at block-level siblings after the element: just the next one when nodeOnly, otherwise
   * every following sibling until a list is found.
   */
  public Node getNextListElement(Range element, boolean nodeOnly) {
    BoundaryContainer sibling = editorKit40.getBlockLevelIterator().getNextSibling(element);

    if (nodeOnly) {
      if (sibling != null) {
        Node node = sibling.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }
      }
    } else {
      while (sibling != null) {
        Node node = sibling.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }

        sibling = editorKit40.getBlockLevelIterator().getNextSibling(sibling);
      }
    }

    return null;
  }

  /**
   * Backward counterpart of getNextListElement over the element's preceding block-level siblings.
   */
  public Node getPreviousListElement(Range element, boolean nodeOnly) {
    BoundaryContainer sibling = editorKit40.getBlockLevelIterator().getPreviousSibling(element);

    if (nodeOnly) {
      if (sibling != null) {
        Node node = sibling.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }
      }
    } else {
      while (sibling != null) {
        Node node = sibling.getSingleNodeFragmentNode();

        if (isList(node)) {
          return node;
        }

        sibling = editorKit40.getBlockLevelIterator().getPreviousSibling(sibling);
      }
    }

    return null;
  }

  /**
   * A Block is first checked against its block parent; if that is not a list item, or the range is
   * not a Block, the parent of the single node the range wraps is tried. Only a direct list-item
   * parent is returned.
   */
  public Node getListItemForElement(Range element) {
    if (element != null) {
      if (element instanceof Block) {
        Node parent = ((Block) element).getBlockParent();

        if (isListItem(parent)) {
          return parent;
        }
      }

      Node node = RangeToolkit.getSingleNodeFragmentNode(element);
      if (node != null) {
        Node parent = node.getParentNode();

        if (isListItem(parent)) {
          return parent;
        }
      }
    }

    return null;
  }

  public Node getListForElement(Range element) {
    Node listItem = getListItemForElement(element);
    return getListForListItem(listItem);
  }

  public BoundaryContainer getFirstElementOfList(Range list) {
    if (list != null) {
      return getFirstElementOfList(RangeToolkit.getSingleNodeFragmentNode(list));
    } else {
      return null;
    }
  }

  public BoundaryContainer getFirstElementOfList(Node list) {
    return getFirstElement(getFirstListItem(list));
  }

  public BoundaryContainer getLastElementOfList(Range list) {
    if (list != null) {
      return getLastElementOfList(RangeToolkit.getSingleNodeFragmentNode(list));
    } else {
      return null;
    }
  }

  public BoundaryContainer getLastElementOfList(Node list) {
    return getLastElement(getLastListItem(list));
  }

  /**
   * Returns the list item that directly contains this list, which is how nested lists are linked;
   * a top-level list yields null.
   */
  public Node getParentListItemForList(Node list) {
    if (isList(list)) {
      Node parent = list.getParentNode();

      if (isListItem(parent)) {
        return parent;
      }
    }

    return null;
  }

  public Node getParentListItemForListItem(Node listItem) {
    Node list = getListForListItem(listItem);
    return getParentListItemForList(list);
  }

  public Node getParentListForList(Node list) {
    Node listItem = getParentListItemForList(list);
    return getListForListItem(listItem);
  }

  /**
   * Climbs two levels: item to its list, list to the item holding that list, then that item to its
   * own list.
   */
  public Node getParentListForListItem(Node listItem) {
    listItem = getParentListItemForListItem(listItem);
    return getListForListItem(listItem);
  }

  /**
   * Counts how many nested-list steps lead from list1 up to list2. If list2 directly holds an item
   * that contains list1, the result is 1; the same list gives 0. Returns -1 when either node is
   * not a list or list2 is not an ancestor along that chain.
   */
  public int getListDistance(Node list1, Node list2) {
    int resultLevel = 0;

    if (isList(list1) && isList(list2)) {
      while (list1 != null) {
        if (list1 == list2) {
          return resultLevel;
        }

        list1 = getParentListForList(list1);
        resultLevel++;
      }
    }

    return -1;
  }

  /**
   * Counts every list ancestor up to the document root, whatever lies in between. For ul > li > ul
   * > li > ul, the innermost list has level 2 and the outer one level 0. Non-lists yield -1.
   */
  public int getListLevel(Node list) {
    if (isList(list)) {
      int level = 0;
      Node parent = list.getParentNode();

      while (parent != null) {
        if (isList(parent)) {
          level++;
        }

        parent = parent.getParentNode();
      }

      return level;
    } else {
      return -1;
    }
  }

  /**
   * Climbs through getParentListForList until no parent list is found, so the walk stops at the
   * first step that is not a direct list-in-item-in-list link.
   */
  public Node getRootList(Node list) {
    if (isList(list)) {
      Node parent = getParentListForList(list);

      while (parent != null) {
        list = parent;
        parent = getParentListForList(list);
      }

      return list;
    } else {
      return null;
    }
  }

  /**
   * Resolves the block at the position through the block toolkit, then picks the containing or own
   * list item according to depth.
   */
  public Node getListItem(BoundaryPoint position, int depth) {
    if (position != null) {
      Block block = editorKit40.getBlockToolkit().determineBlock(position);
      return (depth == DEPTH_DOCUMENT_ROOT) ? block.getContainingListItem() : block.getListItem();
    }

    return null;
  }

  public Node getListItemForCaret(int depth) {
    Caret caret = getCaret();
    if (caret != null) {
      return getListItem(caret.getDot(), depth);
    } else {
      return null;
    }
  }

  /**
   * True when the caret's dot block is the first block-level child of its list item. Only the
   * block is compared, not the dot's offset inside it; InsertListItemBreakDotHandler relies on
   * this check.
   */
  final boolean isDotAtListItemStart() {
    Caret caret = getCaret();

    if ((caret != null) && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();

      if ((dot != null) && (block != null)) {
        Node listItem = block.getListItem();

        if (listItem != null) {
          return block.equals(getFirstElement(listItem));
        }
      }
    }

    return false;
  }

  public Element createDefaultListItem(String textContent) {
    return buildDefaultListItem(textContent, null);
  }

  public Element createDefaultListItem(String textContent, Node parent) {
    return buildDefaultListItem(textContent, parent);
  }

  /**
   * Reads the list config from the editor kit, not from this toolkit's listConfig field. A
   * non-null parent is passed to the factory method that takes a parent node. The item gets a
   * single text node with textContent, and null is returned if the config, element or text node
   * cannot be made.
   */
  private Element buildDefaultListItem(String textContent, Node parent) {
    ListConfig config = editorKit40.getListConfig();

    if (config != null) {
      Element elementListItem;
      if (parent != null) {
        elementListItem = editorKit40.createElement(parent, config.getDefaultListItemElement());
      } else {
        elementListItem = editorKit40.createElement(config.getDefaultListItemElement());
      }

      if (elementListItem != null) {
        Text text = editorKit40.createTextNode(textContent);

        if (text != null) {
          elementListItem.appendChild(text);
          return elementListItem;
        }
      }
    }

    return null;
  }

  public Element createDefaultList(int itemCount, String itemContent) {
    return buildDefaultList(itemCount, itemContent, null);
  }

  public Element createDefaultList(int itemCount, String itemContent, Node parent) {
    return buildDefaultList(itemCount, itemContent, parent);
  }

  /**
   * Creates the configured default list element and appends itemCount default items with the same
   * text. Items that fail to build are skipped, so the list may hold fewer than itemCount
   * children, and itemCount of 0 or less gives an empty list. Returns null without a config,
   * element name or element.
   */
  private Element buildDefaultList(int itemCount, String itemContent, Node parent) {
    ListConfig config = editorKit40.getListConfig();

    if (config != null) {
      String elementName = config.getDefaultListElement();

      if (elementName != null) {
        Element elementList;

        if (parent != null) {
          elementList = editorKit40.createElement(parent, elementName);
        } else {
          elementList = editorKit40.createElement(elementName);
        }

        if (elementList != null) {
          for (int i = 0; i < itemCount; i++) {
            Element li = createDefaultListItem(itemContent, parent);

            if (li != null) {
              elementList.appendChild(li);
            }
          }

          return elementList;
        }
      }
    }

    return null;
  }

  /**
   * Caret-driven list of the paragraphs under the selection or dot; these are the elements list
   * formatting applies to.
   */
  final class ListableElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List destination) {
      editorKit40.getBlockToolkit().collectParagraphs(caret.getSelectionList(), destination, false);
    }

    protected void collectForDot(Caret caret, List destination) {
      editorKit40.getBlockToolkit().collectParagraphs(caret.getDotElement(), destination, false);
    }

    protected void listChanged(List list) {
    }

  }

  /**
   * Caret-driven list of the list elements under the selection or dot, gathered by the shared list
   * collector.
   */
  final class ListElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List destination) {
      collectLists(caret.getSelectionList(), destination);
    }

    protected void collectForDot(Caret caret, List destination) {
      collectLists(caret.getDotElement(), destination);
    }

    protected void listChanged(List list) {
    }

  }

  /**
   * Caret-driven list of the list items under the selection or dot; the level actions take their
   * targets from it.
   */
  final class ListItemElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List destination) {
      collectListItems(caret.getSelectionList(), destination);
    }

    protected void collectForDot(Caret caret, List destination) {
      collectListItems(caret.getDotElement(), destination);
    }

    protected void listChanged(List list) {
    }

  }

  public static class InsertListItemBreakAction extends InsertionAction {

    public InsertListItemBreakAction(String name, boolean enabled, XMLEditorKit editorKit, String valueSource) {
      super(name, enabled, editorKit, valueSource);
    }

    /**
     * Asks the editor kit for a list item break at the caret's dot block and inserts it under the
     * undo name "New List Item".
     */
    protected void actionPerformedImpl(ActionEvent e) {
      insertNode(getEditorKit().createListItemBreak(getCaret().getDotBlock()), "New List Item");
    }

  }

  /**
   * Formats the listable elements through a ListFormattingOperation. The action is enabled only
   * when its editability requirement, scoped to list items, is met.
   */
  public static class ListFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public ListFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String valueSource, Format format, Format emptyFormat, boolean collectUniqueRanges) {
      super(name, enabled, editorKit, valueSource, format, emptyFormat, collectUniqueRanges, new ListFormattingOperation(), editorKit.getListToolkit().getListableElements());
      editabilityRequirement.setParentConfig(BlockLevelConfig.LIST_ITEMS);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    /**
     * Binds the requirement to the current listable elements on init and clears the binding on
     * release, so a released action holds no element list.
     */
    public void init() {
      super.init();
      editabilityRequirement.setElementList(getListToolkit().getListableElements());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * Iterates through list formats supplied by the format iterator, with the same editability
   * gating as ListFormattingAction.
   */
  public static class ListFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public ListFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String valueSource, Format emptyFormat, FormatIterator formatIterator) {
      super(name, enabled, editorKit, valueSource, emptyFormat, formatIterator, new ListFormattingOperation(), editorKit.getListToolkit().getListableElements());
      editabilityRequirement.setParentConfig(BlockLevelConfig.LIST_ITEMS);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getListToolkit().getListableElements());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * Indents the list items under the caret by one level.
   */
  public static class IncreaseListLevelAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public IncreaseListLevelAction(String name, boolean enabled, XMLEditorKit editorKit, String valueSource) {
      super(name, enabled, editorKit, valueSource, KeyEvent.VK_RIGHT);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getListToolkit().getListItems());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

    /**
     * Copies the current list items into a List so the operation works on a fixed snapshot, then
     * runs a ListLevelFormatting that increases the level and records its change through the
     * change toolkit.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();

      if (editorKit != null) {
        ListLevelFormatting listIdenting = new ListLevelFormatting(editorKit);
        listIdenting.setListItemList((List)SystemToolkit.listModelToCollection(editorKit.getListToolkit().getListItems(), null, false));
        listIdenting.setIncrease(true);
        listIdenting.setPresentationName(getName());
        listIdenting.setRecorderByChangeToolkit();
        listIdenting.perform();
      }
    }

  }

  /**
   * Outdents the list items under the caret by one level.
   */
  public static class DecreaseListLevelAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public DecreaseListLevelAction(String name, boolean enabled, XMLEditorKit editorKit, String valueSource) {
      super(name, enabled, editorKit, valueSource, KeyEvent.VK_RIGHT);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getListToolkit().getListItems());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

    /**
     * Same flow as IncreaseListLevelAction, with setIncrease(false) so the items move up one
     * level.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();

      if (editorKit != null) {
        ListLevelFormatting listIdenting = new ListLevelFormatting(editorKit);
        listIdenting.setListItemList((List)SystemToolkit.listModelToCollection(editorKit.getListToolkit().getListItems(), null, false));
        listIdenting.setIncrease(false);
        listIdenting.setPresentationName(getName());
        listIdenting.setRecorderByChangeToolkit();
        listIdenting.perform();
      }
    }

  }

  public static final class InsertListItemBreakDotHandler extends ContextHandler {

    private XMLEditorKit editorKit;

    public InsertListItemBreakDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    /**
     * Reports the event as handled only after invoking the "insert-list-item-break" action. That
     * happens when the caret has a dot whose block starts a list item; otherwise it returns false.
     */
    public boolean handle() {
      if (editorKit.getCaret().hasDot() && editorKit.getListToolkit().isDotAtListItemStart()) {
        editorKit.invokeAction("insert-list-item-break");
        return true;
      }

      return false;
    }

  }

  /**
   * Element filter that accepts lists, or accepts everything except lists when negate is true.
   */
  public static class ListHandler implements ElementHandler {

    private XMLEditorKit editorKit;
    private boolean negate;

    public ListHandler(XMLEditorKit editorKit, boolean negate) {
      this.editorKit = editorKit;
      this.negate = negate;
    }

    /**
     * Returns true for a list and false otherwise, with both results swapped when negate is set.
     */
    public boolean handleElement(Range element) {
      if (editorKit.getListToolkit().isList(element)) {
        return !negate;
      } else {
        return negate;
      }
    }

  }

}
