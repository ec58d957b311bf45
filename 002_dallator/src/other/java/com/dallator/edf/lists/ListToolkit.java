/*
 * Gives an XML editor kit list support: it recognises list nodes by element names taken from a
 * style configuration and list items by a computed display value, then navigates between items,
 * enclosing lists, nested lists and block-level elements. Three caret-driven element lists
 * (paragraphs, lists, list items) are filled through the collectors and the block toolkit whenever
 * the caret changes. The format manager reads the paragraph list through a format adapter. Nested
 * action classes bind editability requirements to those lists only between beginUpdate and
 * endUpdate, then run list edits on a snapshot of the current list items. Construction wires
 * everything only when an editor kit is given.
 */
package com.dallator.edf.lists;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.EditOpRangeCollector;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * Adds functionality to the basic XMLEditorKit for dealing with
 * nested elements from the lists package.
 *
 */
public class ListToolkit extends BaseToolkit {

   /**
    * Mode for getListItem(BoundaryPoint, int) that asks the dot's block for its list item or
    * ancestor; any other value, including MODE_LAST, takes the plain list item instead.
    */
   public static final int MODE_FIRST = 0;

   public static final int MODE_LAST = 1;

   /**
    * Kit that all navigation and creation calls go through; it may be null, in which case the
    * constructor skips all wiring.
    */
   XMLEditorKit editorKit;

   /**
    * Starts as an empty configuration, so listNames and listItemNames stay empty until
    * setListConfig supplies names.
    */
   private ListStyleProvider listConfig = new EmptyListConfig();

   /**
    * Gathers list ranges for a selection; bounded by STYLE_OPTIONS and created only when an editor
    * kit is present.
    */
   private EditOpRangeCollector listCollector;

   /**
    * Gathers list-item ranges; bounded by IMAGE_OPTIONS, the same option set used for physical
    * parent lookups and editability parents below.
    */
   private EditOpRangeCollector listItemCollector;

   private ListFormatAdapter listableElementFormatProvider = new ListFormatAdapter(this);

   /**
    * Names, compared case-insensitively, that make a node a list; never null after
    * applyListConfig.
    */
   private String[] listNames = StringUtils.EMPTY_STRINGS;

   /**
    * Names used by hasListItemName; isListItem itself does not read them.
    */
   private String[] listItemNames = StringUtils.EMPTY_STRINGS;

   private ListableElementList listableElements = new ListableElementList();

   private ListElementList lists = new ListElementList();

   private ObjectFormatResolver listFormatProvider = new ObjectFormatResolver();

   private ListItemElementList listItems = new ListItemElementList();

   private ObjectFormatResolver listItemFormatProvider = new ObjectFormatResolver();

   /**
    * Resolves format values for the paragraphs around the caret, because the constructor sets
    * listableElements as its selection and the adapter as its resolver.
    */
   private FormatManager listFormatList = new FormatManager();

   /**
    * Created lazily by getListFormattingRuleList; the count and lookup methods read it without
    * creating it.
    */
   private ListFormatRuleList listFormattingRuleList;

   public ListToolkit(XMLEditorKit editorKit) {
      super(editorKit);

      this.editorKit = editorKit;

      // With a null kit the collectors stay null and the three element lists get no kit, so
      // collecting and format resolution need a real kit.
      if (editorKit != null) {
         // Loads the names from the initial empty configuration so both name arrays are set before
         // first use.
         applyListConfig(listConfig);

         listCollector = new EditOpRangeCollector(editorKit);
         listCollector.setBounds(EditOptions.STYLE_OPTIONS);
         listItemCollector = new EditOpRangeCollector(editorKit);
         listItemCollector.setBounds(EditOptions.IMAGE_OPTIONS);

         listableElements.setEditorKit(editorKit);
         lists.setEditorKit(editorKit);
         listItems.setEditorKit(editorKit);

         // Ties format resolution to the paragraph list, so list formats reflect the paragraphs at
         // the caret or in the selection.
         listFormatList.setSelection(listableElements);
         listFormatList.setResolver(listableElementFormatProvider);
      }
   }

   // ==========================================================================

   public void setListConfig(ListStyleProvider value) {
      // Ignores equal values, so setting the same configuration twice neither reapplies it nor
      // fires an event.
      if (!GeneralUtils.isEqual(value, listConfig)) {
         ListStyleProvider oldValue = listConfig;
         listConfig = value;
         try {
            applyListConfig(listConfig);
         } finally {
            // Fired from finally so listeners learn about the new value even if reading its names
            // throws.
            firePropertyChange("listConfig", oldValue, listConfig);
         }
      }
   }

   public ListStyleProvider getListConfig() {
      return listConfig;
   }

   /**
    * Replaces any null result, or a null configuration, with an empty array, so hasListName and
    * hasListItemName can loop without null checks.
    */
   private void applyListConfig(ListStyleProvider config) {
      if (config != null) {
         // obtain name of list and list element as defined in configuration
         listNames = config.getStyleNames();
         if (listNames == null) {
            listNames = StringUtils.EMPTY_STRINGS;
         }

         listItemNames = config.getLabelNames();
         if (listItemNames == null) {
            listItemNames = StringUtils.EMPTY_STRINGS;
         }
      } else {
         listNames = StringUtils.EMPTY_STRINGS;
         listItemNames = StringUtils.EMPTY_STRINGS;
      }
   }

   public SelectionListModel getLists() {
      return lists;
   }

   public FormatFactory getListFormatProvider() {
      return listFormatProvider;
   }

   public final FormatManager getListFormatList() {
      return listFormatList;
   }

   public final void addListFormat(FormatValue format) {
      listFormatList.addFormat(format);
   }

   public final void removeListFormat(FormatValue format) {
      listFormatList.removeFormat(format);
   }

   public final int getListFormatCount() {
      return listFormatList.getFormatCount();
   }

   public final FormatValue getListFormat(int index) {
      return listFormatList.getFormat(index);
   }

   /**
    * Returns a value representing the format of the given elements for the given
    * format type. Invokes {@link FormatManager#resolveFromSelection(SelectionListModel, FormatBase)}
    * on the list format list.
    * @param elementList
    *           a list containing elements.
    * @param formatType
    *           the type of format to obtain.
    * @return a value holding the format of the given elements for the given format
    *         type.
    */
   public FormatValue getListFormatForElementList(SelectionListModel elementList, FormatBase formatType) {
      // Delegates to the format manager, which resolves the format over the elements of the given
      // selection model.
      return listFormatList.resolveFromSelection(elementList, formatType);
   }

   public FormatValue getListFormatForElementList(List elementList, FormatBase formatType) {
      // Same as the selection-model form, but resolves over a plain list of elements.
      return listFormatList.resolveFromList(elementList, formatType);
   }

   /**
    * Reads the format from the enclosing list only when the range is the first element of its list
    * item and the format type matches the list; otherwise a default format is returned, and null
    * only when the range or the type is null.
    */
   public FormatValue getListFormatForElement(Range r, FormatBase formatType) {
      if ((r != null) && (formatType != null)) {
         Node listItem = getListItemForElement(r);
         Node list = getListForListItem(listItem);
         if ((listItem != null) && (list != null)) {
            CaretRange first = getFirstElement(listItem);
            // Relies on equals between the given range and the first CaretRange of the item, so a
            // range inside a later paragraph of the same item yields the default format.
            if (r.equals(first) && formatType.matches(list)) {
               return formatType.fromNode(list);
            }
         }
         return formatType.createDefaultFormat();
      }
      return null;
   }

   // format manager properties ================================================

   public final ListFormatRuleList getListFormattingRuleList() {
      // Lazy creation means a caller only reading counts or rules never allocates the list.
      if (listFormattingRuleList == null) {
         listFormattingRuleList = new ListFormatRuleList();
      }
      return listFormattingRuleList;
   }

   public void addListFormattingRule(ListFormatRule rule) {
      getListFormattingRuleList().addRule(rule);
   }

   public void removeListFormattingRule(ListFormatRule rule) {
      getListFormattingRuleList().removeRule(rule);
   }

   /**
    * Returns 0 before any rule has been added, because the list has not been created yet.
    */
   public int getListFormattingRuleCount() {
      if (listFormattingRuleList != null) {
         return listFormattingRuleList.getRuleCount();
      }
      return 0;
   }

   public ListFormatRule getListFormattingRule(int index) {
      if (listFormattingRuleList != null) {
         return listFormattingRuleList.getRule(index);
      }
      // Returns null when no rule list exists yet, whatever the index.
      return null;
   }

   // collector ================================================================

   /**
    * Returns a copy of the list collector.
    */
   public final EditOpRangeCollector createListCollector() {
      // Returns a clone so a caller can change its bounds without touching the shared collector
      // used by the lists model.
      return (EditOpRangeCollector) listCollector.clone();
   }

   /**
    * Collects the list elements for the given Range and places them in the
    * given Collection.
    */
   public void collectLists(Range r, Collection target) {
      // Uses the STYLE_OPTIONS-bounded collector; with no editor kit given at construction this
      // field is null.
      listCollector.collect(r, target);
   }

   /**
    * Collects the list elements for the given Ranges and places them in the
    * given Collection.
    */
   public void collectLists(Range[] items, Collection target) {
      listCollector.collect(items, target);
   }

   /**
    * Gathers the block ranges that the block iterator offers from start within STYLE_OPTIONS into
    * target; a null target does nothing, and clear empties it first so earlier contents are
    * dropped.
    */
   public void collectAncestorLists(Node start, final boolean retainNode, final Collection target, boolean clear) {
      if (target != null) {
         if (clear) {
            target.clear();
         }
         EditFilter filter = new EditFilter() {

            // Records each offered range and returns false, so every range is kept in target and
            // none is accepted by the iterator.
            @Override
            public boolean accept(Range r) {
               target.add(r);
               return false;
            }
         };
         // Iteration starts from a range built around the start node, and retainNode is passed on
         // to the iterator unchanged.
         CaretRange range = new CaretRange(start);
         editorKit.getBlockLevelIterator().iterateBlocks(range, retainNode, null, false, EditOptions.STYLE_OPTIONS, filter, false);
      }
   }

   // ==========================================================================

   public SelectionListModel getListItems() {
      return listItems;
   }

   public FormatFactory getListItemFormatProvider() {
      return listItemFormatProvider;
   }

   /**
    * Like getListFormatForElement, but reads the format from the list item itself; null only when
    * formatType is null, and a null range falls through to the default format.
    */
   public FormatValue getListItemFormatForElement(Range r, FormatBase formatType) {
      if (formatType != null) {
         Node listItem = getListItemForElement(r);
         if (listItem != null) {
            CaretRange first = getFirstElement(listItem);
            if (r.equals(first) && formatType.matches(listItem)) {
               return formatType.fromNode(listItem);
            }
         }
         return formatType.createDefaultFormat();
      }
      return null;
   }

   // collector ================================================================

   public final EditOpRangeCollector createListItemCollector() {
      // Clone of the IMAGE_OPTIONS-bounded collector, independent of the shared one.
      return (EditOpRangeCollector) listItemCollector.clone();
   }

   public void collectListItems(Range r, Collection target) {
      listItemCollector.collect(r, target);
   }

   public void collectListItems(Range[] items, Collection target) {
      listItemCollector.collect(items, target);
   }

   // ==========================================================================

   public SelectionListModel getListableElements() {
      return listableElements;
   }

   public FormatFactory getListableElementFormatProvider() {
      return listableElementFormatProvider;
   }

   // list elements ============================================================

   public boolean isList(Node element) {
      // A node is a list purely by its name, with no check of its children or display value.
      return hasListName(element);
   }

   public boolean isList(Range element) {
      // Tests the node that the range covers, so a range around a list element counts as a list.
      return hasListName(DomDisplayUtils.getRangeNode(element));
   }

   /**
    * Case-insensitive match against the configured names; for example with names {"ul","ol"} a
    * node named "UL" matches, while a node whose name is null never does.
    */
   public boolean hasListName(Node element) {
      String nodeName = DomUtil.getNodeName(element);
      if (nodeName != null) {
         for (int i = 0; i < listNames.length; i++) {
            if (nodeName.equalsIgnoreCase(listNames[i])) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Only a configured list whose name is "ol" in any case counts; if "ol" is not among listNames
    * this always returns false.
    */
   public boolean isOrderedList(Node element) {
      if (isList(element)) {
         return DomUtil.getNodeName(element).equalsIgnoreCase("ol");
      }
      return false;
   }

   /**
    * Counts only children that pass isListItem, walking first to next; a non-list gives 0 because
    * getFirstListItem returns null.
    */
   public int getListItemCount(Node element) {
      int count = 0;
      for (Node cur = getFirstListItem(element); cur != null; cur = getNextListItem(cur)) {
         count++;
      }
      return count;
   }

   // list item elements =======================================================

   public boolean isListItem(Node element) {
      // List-item status comes from the kit's computed numeric display property being 211, not
      // from the element name, so styling can turn any element into a list item.
      return (editorKit.getComputedNumericalPropertyValue(element, "display") == 211);
   }

   public boolean isListItem(Range element) {
      return isListItem(DomDisplayUtils.getRangeNode(element));
   }

   public boolean hasListItemName(Node element) {
      String nodeName = DomUtil.getNodeName(element);
      if (nodeName != null) {
         for (int i = 0; i < listItemNames.length; i++) {
            if (nodeName.equalsIgnoreCase(listItemNames[i])) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Boolean shortcut over getFirstListItem and getLastListItem.
    */
   public Node getListItem(Node list, boolean first) {
      return (first ? getFirstListItem(list) : getLastListItem(list));
   }

   /**
    * The offset is a boundary position inside the list: with contents true the scan runs forward
    * from the child at offset, otherwise backward from the child before it; for offset 2 that is
    * children 2, 3, ... or 1, 0.
    */
   public Node getListItem(Node list, int offset, boolean contents) {
      if (isList(list)) {
         if (contents) {
            for (Node cur = DomUtil.getChildAt(list, offset); cur != null; cur = cur.getNextSibling()) {
               if (isListItem(cur)) {
                  return cur;
               }
            }
         } else {
            // Using offset - 1 picks the child just before the boundary, so offset 0 starts from
            // whatever getChildAt returns for -1.
            for (Node cur = DomUtil.getChildAt(list, offset - 1); cur != null; cur = cur.getPreviousSibling()) {
               if (isListItem(cur)) {
                  return cur;
               }
            }
         }
      }
      return null;
   }

   /**
    * Skips non-item children such as text nodes; returns null for a non-list or a list with no
    * items.
    */
   public Node getFirstListItem(Node element) {
      if (isList(element)) {
         for (Node cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
            if (isListItem(cur)) {
               return cur;
            }
         }
      }
      return null;
   }

   public Node getLastListItem(Node element) {
      if (isList(element)) {
         for (Node cur = element.getLastChild(); cur != null; cur = cur.getPreviousSibling()) {
            if (isListItem(cur)) {
               return cur;
            }
         }
      }
      return null;
   }

   /**
    * Looks only at siblings, so an item inside a nested list is never returned; the start node
    * must itself be a list item.
    */
   public Node getNextListItem(Node listItem) {
      if (isListItem(listItem)) {
         for (Node cur = listItem.getNextSibling(); cur != null; cur = cur.getNextSibling()) {
            if (isListItem(cur)) {
               return cur;
            }
         }
      }
      return null;
   }

   public Node getPreviousListItem(Node listItem) {
      if (isListItem(listItem)) {
         for (Node cur = listItem.getPreviousSibling(); cur != null; cur = cur.getPreviousSibling()) {
            if (isListItem(cur)) {
               return cur;
            }
         }
      }
      return null;
   }

   /**
    * Only the direct parent is checked; an item whose parent is not a configured list gives null.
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

   /**
    * Identity comparison with the first item found in its own list; false for non-items and for
    * items outside any list.
    */
   public boolean isFirstListItemOfList(Node listItem) {
      if (isListItem(listItem)) {
         Node list = getListForListItem(listItem);
         if (list != null) {
            return (listItem == getFirstListItem(list));
         }
      }
      return false;
   }

   public boolean isLastListItemOfList(Node listItem) {
      if (isListItem(listItem)) {
         Node list = getListForListItem(listItem);
         if (list != null) {
            return (listItem == getLastListItem(list));
         }
      }
      return false;
   }

   /**
    * Unlike the first and last checks, this does not test isListItem itself, but
    * getListForListItem already returns null for non-items.
    */
   public boolean isOnlyChildListItem(Node listItem) {
      Node list = getListForListItem(listItem);
      return ((list != null) && (getPreviousListItem(listItem) == null) && (getNextListItem(listItem) == null));
   }

   // first / last elements ====================================================

   public CaretRange getFirstElement(Node listItem) {
      // Delegates to the block iterator to find the first element inside the item; null for
      // non-items.
      if (isListItem(listItem)) {
         return editorKit.getBlockLevelIterator().findFirstElement(listItem);
      }
      return null;
   }

   public BlockRange getFirstBlock(Node listItem) {
      CaretRange r = getFirstElement(listItem);
      // Narrows to a BlockRange; other range types, or no element, give null.
      return ((r instanceof BlockRange) ? (BlockRange) r : null);
   }

   public boolean isFirstBlock(Node listItem, BlockRange b) {
      // True when b includes the first block of the item; a null b is false.
      return (b != null) && b.includesRange((Range) getFirstBlock(listItem));
   }

   /**
    * With nestedLists false the scan walks block-level elements forward from node's first element
    * until one is a list; with true it checks only that first element and returns null if it is
    * not a list.
    */
   public Node getFirstListElement(Node node, boolean nestedLists) {
      CaretRange r;
      Node list;
      if (!nestedLists) {
         r = editorKit.getBlockLevelIterator().findFirstElement(node);
         while (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
            r = editorKit.getBlockLevelIterator().getNextElement(r);
         }
      } else {
         r = editorKit.getBlockLevelIterator().findFirstElement(node);
         if (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
         }
      }
      return null;
   }

   /**
    * Mirror of getFirstElement, asking the iterator for the last element inside the item.
    */
   public CaretRange getLastElement(Node listItem) {
      if (isListItem(listItem)) {
         return editorKit.getBlockLevelIterator().findLastElement(listItem);
      }
      return null;
   }

   public BlockRange getLastBlock(Node listItem) {
      CaretRange r = getLastElement(listItem);
      return ((r instanceof BlockRange) ? (BlockRange) r : null);
   }

   public boolean isLastBlock(Node listItem, BlockRange b) {
      return (b != null) && b.includesRange((Range) getLastBlock(listItem));
   }

   /**
    * Mirror of getFirstListElement that starts at the last element and walks backward.
    */
   public Node getLastListElement(Node node, boolean nestedLists) {
      CaretRange r;
      Node list;
      if (!nestedLists) {
         r = editorKit.getBlockLevelIterator().findLastElement(node);
         while (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
            r = editorKit.getBlockLevelIterator().getPreviousElement(r);
         }
      } else {
         r = editorKit.getBlockLevelIterator().findLastElement(node);
         if (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
         }
      }
      return null;
   }

   /**
    * Starts after the given range rather than inside a node; nestedLists limits the check to the
    * very next element.
    */
   public Node getNextListElement(Range node, boolean nestedLists) {
      CaretRange r;
      Node list;
      if (!nestedLists) {
         r = editorKit.getBlockLevelIterator().getNextElement(node);
         while (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
            r = editorKit.getBlockLevelIterator().getNextElement(r);
         }
      } else {
         r = editorKit.getBlockLevelIterator().getNextElement(node);
         if (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
         }
      }
      return null;
   }

   /**
    * Backward counterpart of getNextListElement, starting from the element before the range.
    */
   public Node getPreviousListElement(Range node, boolean nestedLists) {
      CaretRange r;
      Node list;
      if (!nestedLists) {
         r = editorKit.getBlockLevelIterator().getPreviousElement(node);
         while (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
            r = editorKit.getBlockLevelIterator().getPreviousElement(r);
         }
      } else {
         r = editorKit.getBlockLevelIterator().getPreviousElement(node);
         if (r != null) {
            list = r.getNode();
            if (isList(list)) {
               return list;
            }
         }
      }
      return null;
   }

   /**
    * Tries the enclosing block of a BlockRange first, then the parent of the range's node; either
    * must pass isListItem, otherwise null.
    */
   public Node getListItemForElement(Range elementRange) {
      if (elementRange != null) {
         if (elementRange instanceof BlockRange) {
            Node parent = ((BlockRange) elementRange).getEnclosingBlock();
            if (isListItem(parent)) {
               return parent;
            }
         }
         Node node = DomDisplayUtils.getRangeNode(elementRange);
         if (node != null) {
            Node parent = node.getParentNode();
            if (isListItem(parent)) {
               return parent;
            }
         }
      }
      return null;
   }

   /**
    * Null-tolerant chain: a range not inside a list item gives null.
    */
   public Node getListForElement(Range listItem) {
      return getListForListItem(getListItemForElement(listItem));
   }

   public CaretRange getFirstElementOfList(Range listElement) {
      if (listElement != null) {
         return getFirstElementOfList(DomDisplayUtils.getRangeNode(listElement));
      }
      return null;
   }

   /**
    * First element of the first item; null if the node is not a list or has no items.
    */
   public CaretRange getFirstElementOfList(Node list) {
      return getFirstElement(getFirstListItem(list));
   }

   public CaretRange getLastElementOfList(Range listElement) {
      if (listElement != null) {
         return getLastElementOfList(DomDisplayUtils.getRangeNode(listElement));
      }
      return null;
   }

   /**
    * Last element of the last item, with the same null cases as the first-element form.
    */
   public CaretRange getLastElementOfList(Node list) {
      return getLastElement(getLastListItem(list));
   }

   /**
    * Uses the DOM parent rather than the block iterator.
    */
   public Node getParentListItemForList(Node list) {
      return getParentListItemForList(list, false);
   }

   /**
    * With physicalHierarchy true the block iterator searches for a parent block within
    * IMAGE_OPTIONS; otherwise only the direct DOM parent counts, and only if it is a list item.
    */
   public Node getParentListItemForList(Node list, boolean physicalHierarchy) {
      if (isList(list)) {
         if (physicalHierarchy) {
            return editorKit.getBlockLevelIterator().findParentBlock(list, EditOptions.IMAGE_OPTIONS);
         } else {
            Node parent = list.getParentNode();
            if (isListItem(parent)) {
               return parent;
            }
         }
      }
      return null;
   }

   public Node getParentListItemForListItem(Node listItem) {
      return getParentListItemForList(getListForListItem(listItem), false);
   }

   public Node getParentListItemForListItem(Node listItem, boolean physicalHierarchy) {
      return getParentListItemForList(getListForListItem(listItem), physicalHierarchy);
   }

   /**
    * Steps up one nesting level: list, then the item containing it, then that item's list.
    */
   public Node getParentListForList(Node list) {
      return getListForListItem(getParentListItemForList(list, false));
   }

   public Node getParentListForList(Node list, boolean physicalHierarchy) {
      return getListForListItem(getParentListItemForList(list, physicalHierarchy));
   }

   public Node getParentListForListItem(Node listItem) {
      return getListForListItem(getParentListItemForListItem(listItem));
   }

   public Node getParentListForListItem(Node listItem, boolean physicalHierarchy) {
      return getListForListItem(getParentListItemForListItem(listItem, physicalHierarchy));
   }

   public int getListDistance(Node list1, Node list2) {
      return getListDistance(list1, list2, false);
   }

   /**
    * Counts parent-list steps from list1 up to list2: if list2 is two lists above list1 the result
    * is 2, the same list gives 0, and -1 means either is not a list or list2 is not an ancestor.
    */
   public int getListDistance(Node list1, Node list2, boolean physicalHierarchy) {
      if (isList(list1) && isList(list2)) {
         int distance = 0;
         Node list = list1;
         while (list != null) {
            if (list == list2) {
               return distance;
            }
            list = getParentListForList(list, physicalHierarchy);
            distance++;
         }
      }
      return -1;
   }

   /**
    * Counts every list among all DOM ancestors, whatever lies between them; for ul > li > ol the
    * inner ol has level 1, the outer ul 0, and a non-list gives -1.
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
      }
      return -1;
   }

   public Node getRootList(Node list) {
      return getRootList(list, false);
   }

   /**
    * Climbs parent lists until none remains; a top-level list returns itself and a non-list
    * returns null.
    */
   public Node getRootList(Node list, boolean physicalHierarchy) {
      if (isList(list)) {
         Node cur = list;
         Node parent = getParentListForList(list, physicalHierarchy);
         while (parent != null) {
            cur = parent;
            parent = getParentListForList(cur, physicalHierarchy);
         }
         return cur;
      }
      return null;
   }

   /**
    * Determines the block at the boundary point and asks it for the list item; MODE_FIRST takes
    * the list-item-or-ancestor lookup and any other mode the plain one, while a null dot gives
    * null.
    */
   public Node getListItem(BoundaryPoint dot, int mode) {
      if (dot != null) {
         BlockRange dotBlock = editorKit.getBlockToolkit().determineBlock(dot);
         if (mode == MODE_FIRST) {
            return dotBlock.getListItemOrAncestor();
         }
         return dotBlock.getListItem();
      }
      return null;
   }

   /**
    * Same lookup at the caret's dot; null when there is no caret.
    */
   public Node getListItemForCaret(int mode) {
      Caret caret = getCaret();
      if (caret != null) {
         return getListItem(caret.getDot(), mode);
      }
      return null;
   }

   /**
    * True when the caret's dot block includes the first element of its list item, so the caret
    * sits in the item's first block; used by ListItemBreakHandler.
    */
   final boolean isDotAtListItemStart() {
      Caret caret = getCaret();
      if ((caret != null) && caret.hasDot()) {
         BoundaryPoint dot = caret.getDot();
         BlockRange dotBlock = caret.getDotBlock();
         if ((dot != null) && (dotBlock != null)) {
            Node listItem = dotBlock.getListItem();
            if (listItem != null) {
               Range first = (Range) getFirstElement(listItem);
               if (dotBlock.includesRange(first)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public Element createDefaultListItem(String content) {
      return createListItemElement(content, null);
   }

   public Element createDefaultListItem(String content, Node after) {
      return createListItemElement(content, after);
   }

   /**
    * Reads the configuration from the editor kit, not the listConfig field of this toolkit, and
    * builds an element named by the default label with one text child; null when there is no
    * configuration, no element or no text node.
    */
   private Element createListItemElement(String content, Node after) {
      Element listItem = null;
      ListStyleProvider listConfig = editorKit.getListConfig();
      if (listConfig != null) {
         // When after is given the element is created through the overload that takes that node;
         // otherwise only the name is used.
         if (after != null) {
            listItem = editorKit.createElement(after, listConfig.getDefaultLabel());
         } else {
            listItem = editorKit.createElement(listConfig.getDefaultLabel());
         }
         if (listItem != null) {
            Text text = editorKit.createTextNode(content);
            if (text != null) {
               listItem.appendChild(text);
               return listItem;
            }
         }
      }
      return null;
   }

   /**
    * Creates a new list element of the type configured as default in the
    * list configuration.
    * @param amountItems the number of list items to create, each containing
    *           the given text
    * @return the list element
    */
   public Element createDefaultList(int amountItems, String listItemContent) {
      return createListElement(amountItems, listItemContent, null);
   }

   public Element createDefaultList(int amountItems, String listItemContent, Node after) {
      return createListElement(amountItems, listItemContent, after);
   }

   /**
    * Creates the default-style list element, then appends amountItems items each holding the same
    * text; zero or a negative count gives an empty list, and items that fail to build are skipped.
    */
   private Element createListElement(int amountItems, String listItemContent, Node after) {
      Element list = null;
      Element listItem = null;
      String defaultNodeName = null;
      ListStyleProvider listConfig = editorKit.getListConfig();
      if (listConfig != null) {
         defaultNodeName = listConfig.getDefaultStyle();
         if (defaultNodeName != null) {
            if (after != null) {
               list = editorKit.createElement(after, defaultNodeName);
            } else {
               list = editorKit.createElement(defaultNodeName);
            }
            if (list != null) {
               for (int i = 0; i < amountItems; i++) {
                  // Each item is created with the same after node that was passed for the list.
                  listItem = createDefaultListItem(listItemContent, after);
                  if (listItem != null) {
                     list.appendChild(listItem);
                  }
               }
               // Returns the list even when none of the items could be created.
               return list;
            }
         }
      }
      return null;
   }

   // ListableElementList ======================================================

   final class ListableElementList extends AbstractCaretElementList {

      @Override
      protected void collectForSelection(Caret caret, List target) {
         // The false flag is passed to the block toolkit unchanged for both selection and dot
         // collection.
         editorKit.getBlockToolkit().collectParagraphs(caret.getSelectionList(), target, false);
      }

      @Override
      protected void collectForDot(Caret caret, List target) {
         editorKit.getBlockToolkit().collectParagraphs(caret.getDotElement(), target, false);
      }

      @Override
      protected void listChanged(List newList) {
         // do nothing
      }
   }

   // ListElementList ==========================================================

   final class ListElementList extends AbstractCaretElementList {

      @Override
      protected void collectForSelection(Caret caret, List target) {
         collectLists(caret.getSelectionList(), target);
      }

      @Override
      protected void collectForDot(Caret caret, List target) {
         collectLists(caret.getDotElement(), target);
      }

      @Override
      protected void listChanged(List newList) {
         // do nothing
      }
   }

   // ListItemElementList ======================================================

   final class ListItemElementList extends AbstractCaretElementList {

      @Override
      protected void collectForSelection(Caret caret, List target) {
         collectListItems(caret.getSelectionList(), target);
      }

      @Override
      protected void collectForDot(Caret caret, List target) {
         collectListItems(caret.getDotElement(), target);
      }

      @Override
      protected void listChanged(List newList) {
         // do nothing
      }
   }

   // NewListItemAction ========================================================

   public static class NewListItemAction extends InsertionAction {

      public NewListItemAction(String name, boolean enable, XMLEditorKit editorKit, String menuHint) {
         super(name, enable, editorKit, menuHint);
      }

      @Override
      protected void performAction(ActionEvent evt) {
         insertNodeNamed(getEditorKit2().createListItemBreak(getCaret2().getDotBlock()), "New List Item");
      }
   }

   // ListableFormatToggleAction ===============================================

   public static class ListableFormatToggleAction extends ListBackedAction {

      private ElementEditabilityRequirement listableEditability = new ElementEditabilityRequirement();

      public ListableFormatToggleAction(String name, boolean enabled, XMLEditorKit editorKit, String context, FormatValue fv,
         FormatValue toggleFV, boolean ignoreHierarchy) {
         super(name, enabled, editorKit, context, fv, toggleFV, ignoreHierarchy, new ListableElementFilter(), editorKit.getListToolkit()
            .getListableElements());
         // Editability is checked against parents within IMAGE_OPTIONS.
         listableEditability.setParentConfig(EditOptions.IMAGE_OPTIONS);
         listableEditability.setEditorKit(editorKit);
         addRequirement(listableEditability);
      }

      @Override
      public void beginUpdate() {
         super.beginUpdate();
         // Binds the requirement to the paragraph list only for the update window; endUpdate
         // clears it, so the requirement holds no list outside that window.
         listableEditability.setElementList(getListToolkit2().getListableElements());
      }

      @Override
      public void endUpdate() {
         super.endUpdate();
         listableEditability.setElementList(null);
      }
   }

   // ListableFormatAction =====================================================

   public static class ListableFormatAction extends FormatAction {

      private ElementEditabilityRequirement listableEditability = new ElementEditabilityRequirement();

      public ListableFormatAction(String name, boolean enabled, XMLEditorKit editorKit, String context, FormatValue fv,
                                  FormatMapper formatMapper) {
         super(name, enabled, editorKit, context, fv, formatMapper, new ListableElementFilter(), editorKit.getListToolkit().getListableElements());
         listableEditability.setParentConfig(EditOptions.IMAGE_OPTIONS);
         listableEditability.setEditorKit(editorKit);
         addRequirement(listableEditability);
      }

      @Override
      public void beginUpdate() {
         super.beginUpdate();
         listableEditability.setElementList(getListToolkit2().getListableElements());
      }

      @Override
      public void endUpdate() {
         super.endUpdate();
         listableEditability.setElementList(null);
      }
   }

   // IncreaseListItemIndentAction =============================================

   public static class IncreaseListItemIndentAction extends EditorAction {

      private ElementEditabilityRequirement listItemEditability = new ElementEditabilityRequirement();

      public IncreaseListItemIndentAction(String name, boolean enabled, XMLEditorKit editorKit, String context) {
         super(name, enabled, editorKit, context, 39);
         listItemEditability.setEditorKit(editorKit);
         addRequirement(listItemEditability);
      }

      @Override
      public void beginUpdate() {
         super.beginUpdate();
         // Requirement looks at list items, not paragraphs, so the action depends on those items
         // being editable.
         listItemEditability.setElementList(getListToolkit2().getListItems());
      }

      @Override
      public void endUpdate() {
         super.endUpdate();
         listItemEditability.setElementList(null);
      }

      @Override
      protected void performAction(ActionEvent evt) {
         XMLEditorKit editorKit = getEditorKit2();
         if (editorKit != null) {
            ListLevelFormatOp op = new ListLevelFormatOp(editorKit);
            // Copies the live list-item model into a List before the edit, so the op's nodes stay
            // fixed while the edit changes the document and the model refills.
            op.setNodes((List) GeneralUtils.copyToCollection(editorKit.getListToolkit().getListItems(), null, false));
            op.setIncrease(true);
            op.setPresentationName(getName());
            // The recorder is attached before execute so the change is captured under the action's
            // name.
            op.attachRecorder();
            op.execute();
         }
      }
   }

   // DecreaseListItemIndentAction =============================================

   public static class DecreaseListItemIndentAction extends EditorAction {

      private ElementEditabilityRequirement listItemEditability = new ElementEditabilityRequirement();

      public DecreaseListItemIndentAction(String name, boolean enabled, XMLEditorKit editorKit, String context) {
         super(name, enabled, editorKit, context, 39);
         listItemEditability.setEditorKit(editorKit);
         addRequirement(listItemEditability);
      }

      @Override
      public void beginUpdate() {
         super.beginUpdate();
         listItemEditability.setElementList(getListToolkit2().getListItems());
      }

      @Override
      public void endUpdate() {
         super.endUpdate();
         listItemEditability.setElementList(null);
      }

      @Override
      protected void performAction(ActionEvent evt) {
         XMLEditorKit editorKit = getEditorKit2();
         if (editorKit != null) {
            ListLevelFormatOp op = new ListLevelFormatOp(editorKit);
            op.setNodes((List) GeneralUtils.copyToCollection(editorKit.getListToolkit().getListItems(), null, false));
            op.setIncrease(false);
            op.setPresentationName(getName());
            op.attachRecorder();
            op.execute();
         }
      }
   }

   // CreateListAction =========================================================

   public static class CreateListAction extends EditorAction {

      private ElementListRequirement listEditability = new ElementListRequirement();

      public CreateListAction(String name, XMLEditorKit editorKit, String context) {
         super(name, false, editorKit, context, 39);
         addRequirement(listEditability);
      }

      @Override
      public void beginUpdate() {
         super.beginUpdate();
         listEditability.setElementList(getListToolkit2().getLists());
      }

      @Override
      public void endUpdate() {
         super.endUpdate();
         listEditability.setElementList(null);
      }

      @Override
      protected void performAction(ActionEvent evt) {
         XMLEditorKit editorKit = getEditorKit2();
         if (editorKit != null) {
            // Fed with the block toolkit's paragraphs rather than the lists model that the
            // requirement checks.
            ListRemovalEdit op = new ListRemovalEdit(editorKit);
            op.setSelectedItems(editorKit.getBlockToolkit().getParagraphs());
            op.setPresentationName(getName());
            op.execute();
         }
      }
   }

   // ListItemBreakHandler =====================================================

   public static final class ListItemBreakHandler extends BooleanCondition {

      private XMLEditorKit editorKit;

      public ListItemBreakHandler(XMLEditorKit editorKit) {
         this.editorKit = editorKit;
      }

      @Override
      public boolean evaluate() {
         // Checks hasDot before the toolkit's own check; true reports that the action was invoked,
         // false lets other handling proceed.
         if (editorKit.getCaret().hasDot() && editorKit.getListToolkit().isDotAtListItemStart()) {
            editorKit.invokeAction("insert-list-item-break");
            return true;
         }
         return false;
      }
   }

   // ListMembershipFilter =====================================================

   public static class ListMembershipFilter implements EditFilter {

      private XMLEditorKit editorKit;

      private boolean negated;

      public ListMembershipFilter(XMLEditorKit editorKit, boolean negate) {
         this.editorKit = editorKit;
         this.negated = negate;
      }

      @Override
      public boolean accept(Range r) {
         if (editorKit.getListToolkit().isList(r)) {
            return !negated;
         }
         return negated;
      }
   }
}
