/*
 * Applies or removes list formatting for one text element of an XML document by running smaller
 * edit operations in sequence. performEditOperation checks its preconditions and records the list
 * and list item formats the element already has. With a valid list format it either reformats the
 * list item the element begins, after splitting the list around it, or wraps the element's nodes
 * in a new list item and list. With an empty list format it can first step the element down
 * through list levels, then takes it out of its list. Helper operations are built on first use and
 * share one list of boundary-container lists, and the per-call fields are reset in a finally block
 * after every run.
 */
package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatTransition;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.NodeMatcher;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation to apply list and list item formats to elements.
 */
public class ListFormatting extends EditOperation {
    //++ Properties
	private BoundaryContainer element;
	/**
	 * Required: a valid format adds the element to a list and an empty one removes it; a format
	 * that is neither leaves the document unchanged.
	 */
	private Format listFormat;
	/**
	 * Optional; when null, no existing list item format is looked up, and rules that test list
	 * item formats cannot match.
	 */
	private Format listItemFormat;
    /**
     * Read only on the removal path, where it makes the element step down through list levels
     * before it leaves its list.
     */
    private boolean decreaseLevels;

    //++ State
    private boolean performed;
    /**
     * These fields are set during performEditOperation and reset by clearState, so they hold
     * values only while a run is in progress.
     */
    private XMLEditorKit currentKit;
    private ListToolkit listToolkit;
    /**
     * The current list node; it is re-read from the formatter after each formatting step, so later
     * steps act on the element the formatter reports.
     */
    private Node list;
    /**
     * The element's format for the requested list descriptor before the change; list format
     * transitions in the rules compare it with the new format.
     */
    private Format existingListFormat;
    private Node listItem;
    private Format existingListItemFormat;

    //++ Edit operation helpers
    private ArrayList boundaryContainerLists;
    /**
     * Helpers are created lazily by the get methods at the end of the class and kept across runs.
     */
    private ListSplit listSplitter;
	private ListItemSplit listItemSplitter;
	private ElementFormatting elementFormatter;
	private ListRootCleanup rootCleanup;
	private BlockFormatting blockFormatter;
	private NodeInjection nodeInjector;
	private NodeCutting nodeCutter;
	private ListLevelFormatting levelFormatter;
	

    /**
     * Create new list formatting edit operation.
     */
    public ListFormatting() {
    	this(null);
    }
    
    /**
     * Create new list formatting edit operation for the given 
     * <code>XMLEditorKit</code>.
     * 
     * @param editorKit an XML editor kit
     */
    public ListFormatting(XMLEditorKit editorKit) {
    	super(editorKit, "List Formatting");
    }

    /**
     * Set the element to format.
     * 
     * @param element an XML text element
     */
    public void setElement(BoundaryContainer element) {
    	this.element = element;
    }

    /**
     * Return the element to format.
     * 
     * @return an XML text element
     */
    public BoundaryContainer getElement() {
    	return element;
    }

    /**
     * Set the list format to be applied to the list containing the element.
     * If the list format is empty, the element is removed from the list.
     * 
     * @param format a list format
     */
    public void setListFormat(Format format) {
    	this.listFormat = format;
    }

    /**
     * Return the list format to be applied to the element.
     * 
     * @return the list format
     */
    public Format getListFormat() {
    	return listFormat;
    }

    /**
     * Set the format to be applied to the list item containing the element.
     * 
     * @param format a list item format
     */
    public void setListItemFormat(Format format) {
    	this.listItemFormat = format;
    }

    /**
     * Return the format to be applied to the list item containing the element.
     * 
     * @return the list item format
     */
    public Format getListItemFormat() {
    	return listItemFormat;
    }

    public void setDecreaseLevels(boolean decreaseLevels) {
		this.decreaseLevels = decreaseLevels;
	}

	public boolean getDecreaseLevels() {
		return decreaseLevels;
	}

	/**
     * Set the active editor kit for this edit operation.
     * 
     * @param editorKit the XML editor kit
     */
	public void setEditorKit(XMLEditorKit editorKit) {
		// Passes the new kit to helpers that already exist; helpers built later take the kit of
		// the running call when they are constructed.
		super.setEditorKit(editorKit);
		if (listSplitter != null) {
			listSplitter.setEditorKit(editorKit);
		}
		if (listItemSplitter != null) {
			listItemSplitter.setEditorKit(editorKit);
		}
		if (elementFormatter != null) {
			elementFormatter.setEditorKit(editorKit);
		}
		if (rootCleanup != null) {
			rootCleanup.setEditorKit(editorKit);
		}
		if (blockFormatter != null) {
			blockFormatter.setEditorKit(editorKit);
		}
		if (nodeInjector != null) {
			nodeInjector.setEditorKit(editorKit);
		}
		if (nodeCutter != null) {
			nodeCutter.setEditorKit(editorKit);
		}
        if (levelFormatter != null) {
            levelFormatter.setEditorKit(editorKit);
        }
	}

    /**
     * True only when the last run added the element to a list or removed it; skipped or failed
     * runs leave it false.
     */
    public boolean hasBeenPerformed() {
        return performed;
    }

    public void performEditOperation() {
        // Clearing first means a run that exits early, or throws, reports that nothing was
        // performed.
        resetPerformed();
        try {
            currentKit = getEditorKit();
            listToolkit = getListToolkit();
            // Any of the four missing makes the run a no-op.
            if (currentKit != null && listToolkit != null && element != null && listFormat != null) {
                // No list formatting inside a table caption
                if (!getTableToolkit().isTableCaption(currentKit.getBlockLevelIterator().getParent(element))) {
                    // The read-only restriction is skipped when ignoring read-only content was
                    // requested.
                    if (getIgnoreReadOnly() || !currentKit.isRestrictedElement(element, false, RestrictionSet.NO_FORMATTING)) {
                        updateExistingListFormat();
                        updateExistingListItemFormat();
                        // Continues only when the toolkit reports a current list or list item
                        // format for the requested descriptors.
                        if (existingListFormat != null
                            || existingListItemFormat != null) {
                            // The lock keeps the element's boundaries tracked while the DOM is
                            // rebuilt around it.
                            element.lock(true);
                            if (listFormat.isValid()) {
                                // Add to list
                                collectBoundaryContainers();
                                // An element that begins a list item inside a list reuses that
                                // item; any other element gets a new item and list.
                                if (isFirstElementInListItem(element)) {
                                    // Split the list around the list item
                                    //   and reformat it
                                    splitAndFormatListItem();
                                } else {
                                    // Wrap the element in a new list item
                                    //   and list
                                    wrapInList();
                                }
                                performed = true;
                            } else if (listFormat.isEmpty()) {
                                collectBoundaryContainers();
                                // Remove from list
                                if (decreaseLevels) {
                                    decreaseListLevels();
                                }
                                // The level decrease may have moved the element into another list,
                                // so the recorded formats are read again before removal.
                                updateExistingListFormat();
                                updateExistingListItemFormat();
                                removeFromList();
                                performed = true;
                            }
                            element.unlock();
                        }
                    }
                }
            }
        } finally {
			// Runs even when a helper throws, so no document node stays referenced after the call.
			clearState();
        }
    }

    /**
     * Chooses the nodes to wrap: for an anonymous block, the nodes between its start and end
     * boundary points; for a named block, its block element; for any other element, its single
     * fragment node.
     */
    private void wrapInList() {
        Block block = element instanceof Block ? (Block) element : null;
        Node firstNode;
        Node lastNode;
        if (block != null) {
            block.lock(true);
            if (block.isAnonymous()) {
                // An anonymous block has no element of its own, so the first and last nodes inside
                // its boundaries mark the run to wrap.
                firstNode = BoundaryPoint.getFirstNodeAfter(block.getStartContainer(), block.getStartOffset());
                lastNode = BoundaryPoint.getFirstNodeBefore(block.getEndContainer(), block.getEndOffset());
            } else {
                firstNode = block.getBlockElement();
                lastNode = firstNode;
            }
            wrapNodes(firstNode, lastNode);
            block.unlock();
        } else {
            Node parent = RangeToolkit.getSingleNodeFragmentNode(element);
            wrapNodes(parent, parent);
        }
        // Both stay null when wrapNodes could not wrap, for instance because the first and last
        // nodes have different parents, and then nothing more is done.
        if (list != null && listItem != null) {
            applyListFormattingRules();
            applyRootBlockFormats();
            if (block != null && !block.isAnonymous()) {
                BlockToolkit blockToolkit = currentKit.getBlockToolkit();
                // A default paragraph that now sits in a list item is given the block toolkit's
                // empty paragraph format.
                if (blockToolkit.isDefaultParagraph(block, true)) {
                    // Give a default paragraph the empty paragraph format
                    getBlockFormatter();
                    blockFormatter.setBlock(block);
                    blockFormatter.setFormat(blockToolkit.getEmptyParagraphFormat());
                    blockFormatter.setIgnoreReadOnly(true);
                    blockFormatter.performEditOperation();
                }
            }
            // Unlike splitAndFormatListItem, root cleanup here follows this operation's own
            // read-only setting.
            getRootCleanup();
            rootCleanup.setList(list);
            rootCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
            rootCleanup.performEditOperation();
        }
    }

    /**
     * Works in two injections: a new list item first takes the children from firstNode to lastNode
     * of their common parent, then a new list takes that single list item. The second step reads
     * listItem's parent only after the first injection, when it is the original parent. Nodes with
     * different parents, or a null node, leave list and listItem untouched.
     */
    private void wrapNodes(Node firstNode, Node lastNode) {
        if (firstNode != null && lastNode != null) {
            Node parent = firstNode.getParentNode();
            Node lastParent = lastNode.getParentNode();
            if (parent != null && parent == lastParent) {
                getNodeInjector();
                nodeInjector.setIgnoreReadOnly(true);
                listItem = currentKit.createElement(parent, getListItemNodeName());
                if (listItemFormat != null) {
                    listItemFormat.addFormat(listItem);
                }
                nodeInjector.setNewParent(listItem);
                nodeInjector.setParent(parent);
                nodeInjector.setStartChild(firstNode);
                nodeInjector.setEndChild(lastNode);
                nodeInjector.performEditOperation();
                // The new list element is created with the list item as its context node.
                list = currentKit.createElement(listItem, getListNodeName());
                if (listFormat != null) {
                    listFormat.addFormat(list);
                }
                nodeInjector.setNewParent(list);
                nodeInjector.setParent(listItem.getParentNode());
                nodeInjector.setStartChild(listItem);
                nodeInjector.setEndChild(listItem);
                nodeInjector.performEditOperation();
            }
        }
    }

    /**
     * Moves root block formats from the element to the new list: for each root block format with a
     * valid value on the element, the element gets the empty form of that format and the list gets
     * the format itself. Example: with two root block formats where only the second is valid on
     * the element, only the second is moved.
     */
    private void applyRootBlockFormats() {
        int count = currentKit.getRootBlockFormatCount();
        for (int i = 0; i < count; i++) {
            Format rootBlockFormat = currentKit.getRootBlockFormat(i);
            Format elementFormat = currentKit.getFormatForElement(element, rootBlockFormat);
            if (elementFormat != null && elementFormat.isValid()) {
                getElementFormatter();
                elementFormatter.setIgnoreReadOnly(true);
                elementFormatter.setElement(element);
                elementFormatter.setFormat(elementFormat.getEmptyFormat());
                elementFormatter.performEditOperation();
                elementFormatter.setElement((Element) list);
                elementFormatter.setFormat(elementFormat);
                elementFormatter.performEditOperation();
                list = elementFormatter.getElement();
            }
        }
    }

    /**
     * Splits the list before and after the element's list item, then applies the requested list
     * item and list formats, the formatting rules and root cleanup. Nothing happens when the
     * element has no list item.
     */
    private void splitAndFormatListItem() {
        listItem = listToolkit.getListItemForElement(element);
        if (listItem != null) {
            getListSplitter();
            listSplitter.setPosition(listItem, true);
            listSplitter.performEditOperation();
            listSplitter.setPosition(listItem, false);
            listSplitter.performEditOperation();
            if (listItemFormat != null) {
                getElementFormatter();
                elementFormatter.setElement((Element) listItem);
                elementFormatter.setFormat(listItemFormat);
                elementFormatter.performEditOperation();
                listItem = elementFormatter.getElement();
            }
            // The list is looked up again after the splits, since the item may now belong to a new
            // list node.
            list = listToolkit.getListForListItem(listItem);
            if (listFormat != null) {
                getElementFormatter();
                elementFormatter.setElement((Element) list);
                elementFormatter.setFormat(listFormat);
                elementFormatter.performEditOperation();
                list = elementFormatter.getElement();
            }
            applyListFormattingRules();
            getRootCleanup();
            rootCleanup.setList(list);
            // Root cleanup here always ignores read-only content.
            rootCleanup.setIgnoreReadOnly(true);
            rootCleanup.performEditOperation();
        }
    }

    /**
     * Runs one-level decreases until the element's list is the root list. Each step must reduce
     * the distance to the root by exactly one; otherwise the loop stops, so a step that changes
     * nothing cannot repeat forever. Example: depth 2 becomes 1 after the first step and 0 after
     * the second, and the loop ends; if a step leaves depth 2 or returns -1, it stops at once.
     */
    private void decreaseListLevels() {
        Node listItem1 = listToolkit.getListItemForElement(element);
        Node list1 = listToolkit.getListForListItem(listItem1);
        Node parentList = listToolkit.getParentListForList(list1);
        Node rootList = listToolkit.getRootList(list1);
        // A parent list is required, so an element in a top-level list is not changed here.
        if (listItem1 != null && list1 != null && parentList != null && rootList != null) {
            int depth = listToolkit.getListDistance(list1, rootList);
            if (depth > 0) {
                getLevelFormatter();
                levelFormatter.setElement(element);
                levelFormatter.setIncrease(false);
                levelFormatter.setIgnoreReadOnly(getIgnoreReadOnly());
                while (depth > 0) {
                    levelFormatter.performEditOperation();
                    int newDepth = listToolkit.getListDistance(listToolkit.getListForElement(element), rootList);
                    if (newDepth != -1 && depth - newDepth == 1) {
                        depth = newDepth;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Splits the list item at both ends of the element, splits the list around the resulting item,
     * applies the rules, moves root block formats from the list to the element, turns an anonymous
     * block into a default paragraph, and finally cuts the list item and then the list.
     */
    private void removeFromList() {
        listItem = listToolkit.getListItemForElement(element);
        if (listItem != null) {
            // Split the list item at both ends of the locked element
            element.lock(true);
            getListItemSplitter();
            listItemSplitter.setIgnoreReadOnly(true);
            listItemSplitter.setPosition(currentKit.getStartBoundaryPoint(element));
            listItemSplitter.performEditOperation();
            listItemSplitter.setPosition(currentKit.getEndBoundaryPoint(element));
            listItemSplitter.performEditOperation();
            element.unlock();
            // The splits can place the element in a new list item, so it is looked up again before
            // the list is split.
            listItem = listToolkit.getListItemForElement(element);

            getListSplitter();
            listSplitter.setIgnoreReadOnly(true);
            listSplitter.setPosition(listItem, true);
            listSplitter.performEditOperation();
            listSplitter.setPosition(listItem, false);
            listSplitter.performEditOperation();
            list = listToolkit.getListForListItem(listItem);
            if (list != null) {
                applyListFormattingRules();
                // Root block formats are moved onto the element before the list is cut, so they
                // are not lost with it.
                applyRootFormatsToListNode();
                // Turn an anonymous block into a default paragraph.
                applyDefaultParagraphFormat(element);
                getNodeCutter();
                nodeCutter.setNode(listItem);
                nodeCutter.performEditOperation();
                nodeCutter.setNode(list);
                nodeCutter.performEditOperation();
            }
        }
    }

    /**
     * Only anonymous blocks are reformatted; named blocks and other elements keep their current
     * format.
     */
    private void applyDefaultParagraphFormat(BoundaryContainer element) {
        if (element instanceof Block) {
            Block block = (Block) element;
            if (block.isAnonymous()) {
                getBlockFormatter();
                blockFormatter.setBlock(block);
                blockFormatter.setFormat(getBlockToolkit().getDefaultParagraphFormat());
                blockFormatter.setIgnoreReadOnly(true);
                blockFormatter.performEditOperation();
            }
        }
    }

    /**
     * Reverse of applyRootBlockFormats: each valid root block format of the list is applied to the
     * element, and the list then gets the empty form of that format.
     */
    private void applyRootFormatsToListNode() {
        int count = currentKit.getRootBlockFormatCount();
        for (int i = 0; i < count; i++) {
            Format rootBlockFormat = currentKit.getRootBlockFormat(i);
            Format elementFormat = currentKit.getFormatForNode(list, rootBlockFormat);
            if (elementFormat != null && elementFormat.isValid()) {
                getElementFormatter();
                elementFormatter.setIgnoreReadOnly(true);
                elementFormatter.setFormat(elementFormat);
                elementFormatter.setElement(element);
                elementFormatter.performEditOperation();
                elementFormatter.setElement((Element) list);
                elementFormatter.setFormat(elementFormat.getEmptyFormat());
                elementFormatter.performEditOperation();
                list = elementFormatter.getElement();
            }
        }
    }

    /**
     * Every matching rule is applied, in the list's order; because list and listItem are refreshed
     * after each one, a later rule is tested against the result of the earlier ones.
     */
    private void applyListFormattingRules() {
        ListFormattingRuleList ruleList = listToolkit.getListFormattingRuleList();
        int count = ruleList.getRuleCount();
        for (int i = 0; i < count; i++) {
            ListFormattingRule rule = ruleList.getRule(i);
            if (matchesRule(rule)) {
                applyRule(rule);
            }
        }
    }

    /**
     * Each criterion the rule sets must hold, criteria left null are skipped, and a rule with no
     * criterion at all never matches. Example: a rule that sets only a list format descriptor
     * equal to the requested format's descriptor matches, while a rule with every criterion null
     * returns false at the end.
     */
    private boolean matchesRule(ListFormattingRule rule) {
        FormatDescriptor listFormatDescriptor = rule.getListFormatDescriptor();
        if (listFormatDescriptor != null
            && !listFormat.getFormatDescriptor().equals(listFormatDescriptor)) {
            return false;
        }
        FormatTransition listFormatTransition = rule.getListFormatTransition();
        if (listFormatTransition != null
            && !listFormatTransition.accept(existingListFormat, listFormat)) {
            return false;
        }
        NodeMatcher listCondition = rule.getListCondition();
        if (listCondition != null
            && !listCondition.matches(list)) {
            return false;
        }
        FormatDescriptor listItemFormatDescriptor = rule.getListItemFormatDescriptor();
        if (listItemFormatDescriptor != null
            && (listItemFormat == null
                || !listItemFormatDescriptor.equals(listItemFormat.getFormatDescriptor()))) {
            return false;
        }
        FormatTransition listItemFormatTransition = rule.getListItemFormatTransition();
        if (listItemFormatTransition != null
            && (listItemFormat == null
                || !listItemFormatTransition.accept(existingListItemFormat, listItemFormat))) {
            return false;
        }
        FormatSet elementFormatSet = rule.getElementFormatSet();
        // Looks up the element's current format for the set's descriptor and requires that value
        // to be in the set.
        if (elementFormatSet != null
            && !elementFormatSet.contains(currentKit.getFormatForElement(element, elementFormatSet.getFormatDescriptor()))) {
            return false;
        }
        return listFormatDescriptor != null
               || listFormatTransition != null
               || listCondition != null
               || listItemFormatDescriptor != null
               || listItemFormatTransition != null
               || elementFormatSet != null;
    }

    /**
     * Applies the rule's list formats, then its list item formats, then its element formats, each
     * group in rule order and ignoring read-only content; list and listItem are re-read from the
     * formatter after their groups.
     */
    private void applyRule(ListFormattingRule rule) {
        if (rule != null) {
            int count = rule.getListFormatCount();
            if (count > 0) {
                getElementFormatter();
                elementFormatter.setElement((Element) list);
                elementFormatter.setIgnoreReadOnly(true);
                for (int i = 0; i < count; i++) {
                    elementFormatter.setFormat(rule.getListFormat(i));
                    elementFormatter.performEditOperation();
                }
                list = elementFormatter.getElement();
            }
            count = rule.getListItemFormatCount();
            if (count > 0) {
                getElementFormatter();
                elementFormatter.setElement((Element) listItem);
                elementFormatter.setIgnoreReadOnly(true);
                for (int i = 0; i < count; i++) {
                    elementFormatter.setFormat(rule.getListItemFormat(i));
                    elementFormatter.performEditOperation();
                }
                listItem = elementFormatter.getElement();
            }
            count = rule.getElementFormatCount();
            if (count > 0) {
                getElementFormatter();
                elementFormatter.setElement(element);
                elementFormatter.setIgnoreReadOnly(true);
                for (int i = 0; i < count; i++) {
                    elementFormatter.setFormat(rule.getElementFormat(i));
                    elementFormatter.performEditOperation();
                }
            }
        }
    }

    /**
     * Needs a non-null listFormat, which performEditOperation checks before calling it.
     */
    private void updateExistingListFormat() {
        existingListFormat = listToolkit.getListFormatForElement(element, listFormat.getFormatDescriptor());
    }

    /**
     * Null when no list item format was requested.
     */
    private void updateExistingListItemFormat() {
        existingListItemFormat = listItemFormat != null
                                 ? listToolkit.getListItemFormatForElement(element, listItemFormat.getFormatDescriptor())
                                 : null;
    }

    /**
     * True only when the element lies in a list item that belongs to a list and is the first
     * element of that item.
     */
    private boolean isFirstElementInListItem(Range element) {
        Node listItem = listToolkit.getListItemForElement(element);
        if (listItem != null && listToolkit.getListForListItem(listItem) != null
            && element.equals(listToolkit.getFirstElement(listItem))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The format's own node name comes first, then the configured default list element; null when
     * neither is available.
     */
    private String getListNodeName() {
        if (listFormat != null) {
            String nodeName = listFormat.getNodeName();
            if (nodeName != null) {
                return nodeName;
            }
        }
        ListConfig listConfig = currentKit.getListConfig();
        if (listConfig != null) {
            return listConfig.getDefaultListElement();
        }
        return null;
    }

    /**
     * Same order as getListNodeName: the list item format's node name, then the configured default
     * list item element.
     */
    private String getListItemNodeName() {
        if (listItemFormat != null) {
            String nodeName = listItemFormat.getNodeName();
            if (nodeName != null) {
                return nodeName;
            }
        }
        ListConfig listConfig = currentKit.getListConfig();
        if (listConfig != null) {
            return listConfig.getDefaultListItemElement();
        }
        return null;
    }

    private final void resetPerformed() {
        performed = false;
    }

    /**
     * The helpers and the performed flag survive, so hasBeenPerformed still reports on the run
     * after it returns.
     */
    private final void clearState() {
        currentKit = null;
        listToolkit = null;
        list = null;
        existingListFormat = null;
        listItem = null;
        existingListItemFormat = null;
        if (boundaryContainerLists != null) {
            boundaryContainerLists.clear();
        }
    }

	/**
	 * Called at most once per run, and the list is cleared after each run, so it holds at most one
	 * entry while helpers are working.
	 */
	private final void collectBoundaryContainers() {
		if (boundaryContainerLists == null) {
			boundaryContainerLists = new ArrayList();
		}
		List boundaryContainerList = getBoundaryContainerList();
		if (boundaryContainerList != null) {
			boundaryContainerLists.add(boundaryContainerList);
		}
   }

	/**
	 * Each get method builds its helper on first use with the kit of the running call and hands it
	 * the shared boundaryContainerLists; it stores the helper in its field instead of returning
	 * it.
	 */
	private final void getListSplitter() {
		if (listSplitter == null) {
			listSplitter = new ListSplit(currentKit);
			listSplitter.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getListItemSplitter() {
		if (listItemSplitter == null) {
			listItemSplitter = new ListItemSplit(currentKit);
			listItemSplitter.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getElementFormatter() {
		if (elementFormatter == null) {
			elementFormatter = new ElementFormatting(currentKit);
			elementFormatter.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getRootCleanup() {
		if (rootCleanup == null) {
			rootCleanup = new ListRootCleanup(currentKit);
			rootCleanup.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getBlockFormatter() {
		if (blockFormatter == null) {
			blockFormatter = new BlockFormatting(currentKit);
			blockFormatter.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getNodeInjector() {
		if (nodeInjector == null) {
			nodeInjector = new NodeInjection(currentKit);
			nodeInjector.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getNodeCutter() {
		if (nodeCutter == null) {
			nodeCutter = new NodeCutting(currentKit);
			nodeCutter.setBoundaryContainerList(boundaryContainerLists);
		}
	}

	private final void getLevelFormatter() {
		if (levelFormatter == null) {
			levelFormatter = new ListLevelFormatting(currentKit);
			levelFormatter.setBoundaryContainerList(boundaryContainerLists);
		}
	}
}
