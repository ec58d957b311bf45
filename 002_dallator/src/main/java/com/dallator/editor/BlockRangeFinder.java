package com.dallator.editor;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.RangeMatcher;
import com.dallator.edf.editop.RangeSpan;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.changes.ChangeCollector;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.ChangeQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 *	BlockRangeFinder is a special utility to retrieve the block ranges as described by the XML document.
 *	It also offers a variety of utility methods that can be used by a variety of editing methods.
 */
public final class BlockRangeFinder {

	private XMLEditorKit editorKit;
	private StyledDocumentListener styledDocListener;
	
	private ContainerToolkit containerToolkit;
	private ListToolkit listToolkit;
	private TableToolkit tableToolkit;
	
	ComputedStyleView styledDocument;	// the styled document with all styling information
	
	private RangeFinder editableIterator;
	
	private final CaretRange startBoundary = new CaretRange();
	private final CaretRange endBoundary = new CaretRange();
	
	private final RangeSpan blockWalker = new RangeSpan();

	void setEditorKit(XMLEditorKit newKit) {
		// The listeners and toolkits are rebound only when the kit actually changes, so setting
		// the same kit twice does not register the listener again.
		if (!GeneralUtils.isEqual(newKit, editorKit)) {
			if (editorKit != null) {
				// The listener is removed from the old kit before switching, so a discarded kit no
				// longer updates this finder.
				editorKit.removePropertyChangeListener("styledDocument", styledDocListener);
			}
			editorKit = newKit;
			if (editorKit != null) {
				if (styledDocListener == null) {
					styledDocListener = new StyledDocumentListener();
				}
				editorKit.addPropertyChangeListener("styledDocument", styledDocListener);
				containerToolkit = editorKit.getContainerToolkit();
				listToolkit = editorKit.getListToolkit();
				tableToolkit = editorKit.getTableToolkit();
				// The styled document is read immediately because the listener only catches later
				// changes.
				styledDocument = currentStyledDocument();
				editableIterator = editorKit.getEditableElementIterator();
				blockWalker.setEditorKit(editorKit);
			} else {
				// Clearing the kit releases every cached toolkit. Most methods then fail on the
				// null editorKit, so they must not be called until a new kit is set.
				styledDocListener = null;
				containerToolkit = null;
				listToolkit = null;
				tableToolkit = null;
				styledDocument = null;
				editableIterator = null;
				blockWalker.setEditorKit(null);
			}
		}
	}
	
	/**
	 *	Returns the previous/next block before/after the given position or range, 
	 *	or <code>null</code> if no such block can be found.
	 */
	public CaretRange findBlock(Range range, boolean before) {
		return findBlockFrom(range, before, EditOptions.NO_OPTIONS);
	}

	/**
	 *	Returns the previous/next block before/after the given position or range,
	 *	using the given options, or <code>null</code> if no such block can be found.
	 */
	public CaretRange findBlockFrom(Range range, boolean before, EditOptions options) {
		return before
			? findPreviousBlockInRange(range, options)
			: findNextBlockInRange(range, options);
	}
	
	/**
	 *	Returns the previous/next block before/after the given node, or <code>null</code>
	 *	if no such block can be found.
	 */
	public CaretRange findBlock(Node node, boolean before) {
		return findBlockFromNode(node, before, EditOptions.NO_OPTIONS);
	}

	/**
	 *	Returns the previous/next block before/after the given node, using
	 *	the given options, or <code>null</code> if no such block can be found.
	 */
	public CaretRange findBlockFromNode(Node node, boolean before, EditOptions options) {
		return before
			? findPreviousBlockBefore(node, options)
			: findNextBlockAfter(node, options);
	}
	
	/**
	 *	Returns the next block after the given range, 
	 *	or <code>null</code> if no next block can be found.
	 */
	public CaretRange findNextBlock(Range range) {
		return findNextBlockInRange(range, EditOptions.NO_OPTIONS);
	}
	
	/**
	 *	Returns the next block after the given range, using the given options,
	 *	or <code>null</code> if no next block can be found.
	 */
	public CaretRange findNextBlockInRange(Range range, EditOptions options) {
		if (range != null) {
			if (!(range instanceof BlockRange)) {
				return findNextBlockAfter(DomDisplayUtils.getSelectedNode(range), options);
			} else {
				BlockRange blockRange = (BlockRange) range;
				// A block that does not end on an element boundary is bound to a single element,
				// so the search continues from that element's siblings.
				if (!blockRange.isElementBoundary()) {
					return findNextBlockAfter(blockRange.getSingleElement(), options);					
				} else {
					// The offset is reduced by 1 to take the last node inside the block. The
					// search then starts after it.
					CaretRange nextBlock = findNextBlockAfter(DomUtil.getNodeAt(blockRange.getEndContainer(), blockRange.getEndOffset() - 1), options);
					// Any result that starts before the range end would overlap the range, so it
					// is dropped and null is returned instead.
					if (nextBlock != null && 
							BoundaryPoint.comparePositions(nextBlock.getStartContainer(), nextBlock.getStartOffset(), range.getEndContainer(), range.getEndOffset()) >= 0) {
						return nextBlock;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 *	Returns the next block after the given node, 
	 *	or <code>null</code> if no next block can be found.
	 */
	public CaretRange findNextBlock(Node node) {
		return findNextBlockAfter(node, EditOptions.NO_OPTIONS);
	}

	/**
	 *	Returns the next block after the given node, using the given options,
	 *	or <code>null</code> if no next block can be found.
	 */
	public CaretRange findNextBlockAfter(Node node, EditOptions options) {
		if (node != null) {
			// start with the sibling so the node itself is skipped
			for (Node walker = node.getNextSibling(); walker != null; walker = walker.getNextSibling()) {
				CaretRange block = findBlockForNode(walker, false, false, options);
				if (block != null) {
					return block;
				}
			}
		}
		return null;
	}

	/**
	 *	Returns the previous block before the given range, 
	 *	or <code>null</code> if no previous block can be found.
	 */
	public CaretRange findPreviousBlock(Range range) {
		return findPreviousBlockInRange(range, EditOptions.NO_OPTIONS);
	}

	/**
	 *	Returns the previous block before the given range, using the given options,
	 *	or <code>null</code> if no previous block can be found.
	 */
	public CaretRange findPreviousBlockInRange(Range range, EditOptions options) {
		if (range != null) {
			if (!(range instanceof BlockRange)) {
				return findPreviousBlockBefore(DomDisplayUtils.getSelectedNode(range), options);
			} else {
				BlockRange blockRange = (BlockRange) range;
				if (!blockRange.isElementBoundary()) {
					return findPreviousBlockBefore(blockRange.getSingleElement(), options);					
				} else {
					// Here the node at the start offset is the first one inside the block, and the
					// search runs backward from it.
					CaretRange previousBlock = findPreviousBlockBefore(DomUtil.getNodeAt(blockRange.getStartContainer(), blockRange.getStartOffset()), options);
					// A result that ends after the range start overlaps the range, so it is
					// discarded.
					if (previousBlock != null && 
								BoundaryPoint.comparePositions(range.getStartContainer(), range.getStartOffset(), 
										previousBlock.getEndContainer(), previousBlock.getEndOffset()) >= 0) {
						return previousBlock;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 *	Returns the previous block before the given node, 
	 *	or <code>null</code> if no previous block can be found.
	 */
	public CaretRange findPreviousBlock(Node node) {
		return findPreviousBlockBefore(node, EditOptions.NO_OPTIONS);
	}

	/**
	 *	Returns the previous block before the given node, using the given options,
	 *	or <code>null</code> if no previous block can be found.
	 */
	public CaretRange findPreviousBlockBefore(Node node, EditOptions options) {
		if (node != null) {
			// start with the sibling so the node itself is skipped
			for (Node walker = node.getPreviousSibling(); walker != null; walker = walker.getPreviousSibling()) {
				CaretRange block = findBlockForNode(walker, true, false, options);
				if (block != null) {
					return block;
				}
			}
		}
		return null;
	}
	
	/**
	 *	Returns <code>true</code> if some of the blocks within the given range are contained
	 *	by blocks matching the search options, and the applier accepts one of them. 
	 */
	public boolean canApplyToRange(
			Range range, 
			EditOptions searchOptions,
			EditOptions editOptions,
			EditFilter applier,
			boolean backward) {
				
		if (range != null && applier != null) {
			// The start edge takes the block starting at the position and the end edge takes the
			// block ending there. This keeps both edges inside the range.
			CaretRange startBlock = findBlockAtPosition(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()), false, false);
			CaretRange endBlock = findBlockAtPosition(new BoundaryPoint(range.getEndContainer(), range.getEndOffset()), true, false);
			
			return searchEditRange(
				startBlock, 
				getBlockContainer(startBlock), 
				endBlock, 
				getBlockContainer(endBlock), 
				searchOptions,
				editOptions,				
				applier,
				backward);
		} else {
			return false;
		}		
	}
	
	/**
	 * Checks if some blocks within a range can be edited. Ascends from both
	 * edges of the range until both reach the same container that matches
	 * the search options, and then tries to apply the edit in that container.
	 */
	private boolean searchEditRange(
			Range findStart,
			Node startContainer,
			Range findEnd,
			Node endContainer,
			EditOptions searchOptions,
			EditOptions editOptions,
			EditFilter applier,
			boolean backward) {
		
		/*
		 *	A) if both edges reside in the same container that matches the
		 *		search options, try to apply the change in that container.
		 *	B) otherwise ascend the deeper edge (or both if equally deep)
		 *		to its ancestor block and repeat.
		 */		
		while (findStart != null && startContainer != null &&
				   findEnd != null && endContainer != null) {
			// Both edges have to reach one shared container, and that container has to match the
			// search options. A shared container that does not match is ascended past.
			if (startContainer == endContainer && matchesNode(startContainer, searchOptions)) {
				return tryApplyInRange(findStart, findEnd, editOptions, applier, backward);
			} else {
				int startIndex = DomUtil.getDepth(startContainer);
				int endIndex = DomUtil.getDepth(endContainer);
				// Only the deeper side ascends, so the two sides converge on their common
				// ancestor. When both are equally deep, both ascend at once. The loop ends when
				// either side runs out of ancestors.
				if (startIndex > endIndex) {
					findStart = findAncestorBlock(findStart, EditOptions.LOOSE_OPTIONS_INVERSE);
					startContainer = getBlockContainer(findStart);
				} else if (endIndex > startIndex) {
					findEnd = findAncestorBlock(findEnd, EditOptions.LOOSE_OPTIONS_INVERSE);
					endContainer = getBlockContainer(findEnd);
				} else {
					findStart = findAncestorBlock(findStart, EditOptions.LOOSE_OPTIONS_INVERSE);
					startContainer = getBlockContainer(findStart);					
					findEnd = findAncestorBlock(findEnd, EditOptions.LOOSE_OPTIONS_INVERSE);
					endContainer = getBlockContainer(findEnd);					
				}
			}
		}
		return false;
	}
	
	/**
	 *	Checks if the given range matches the edit options and may be edited
	 *	with the given applier. Returns <code>true</code> if it is found
	 *	to be edited, or <code>false</code> if not the range or no range 
	 *	inside it could be found to apply edits.
	 */
	private boolean tryApplyInRange(
			Range findStart, 
			Range findEnd,
			EditOptions editOptions,
			EditFilter applier,
			boolean backward) {
			
		if (findStart != null && findEnd != null) {
			CaretRange startBlock = getBlockOf(findStart);
			CaretRange endBlock = getBlockOf(findEnd);
			// Applying is attempted only when both edges sit in the same parent block and start
			// comes before end. Otherwise the walk between them could not reach the limit.
			if (startBlock != null && startBlock.equals(endBlock) && editorKit.isEarlierElement(findStart, findEnd, true)) {
				// the range is within one parent. Limits are either end or start
				Range backLimit = backward ? findStart : findEnd;
				Range backWalk = backward ? findEnd : findStart;
				while (backWalk != null) {
					if (matchesBlock(backWalk, editOptions) && applier.apply(backWalk)) {
						return true;
					}
					// The limit is tested after trying the block itself, so the limit block gets a
					// chance to be applied before the walk stops.
					if (backWalk.equals(backLimit)) {
						return false;
					}
					// If the sibling walk ends before reaching the limit, findBlock returns null
					// and the loop ends with false.
					backWalk = findBlock(backWalk, backward);
				}
			}
		}
		return false;
	}
	
	/**
	 *	Returns <code>true</code> if the given range is within the one single block
	 *	matching the block options inside the container matching the container options.
	 */
	public boolean isSingleMatchingBlock(Range range, EditOptions containerOptions, EditOptions blockOptions) {
		if (range != null) {
			Node container = findMatchingContainer(range, containerOptions);
			if (container != null) {
				// The whole container is scanned rather than stopping at the first match. A second
				// matching block means the range is not in a single block.
				CaretRange match = null;
				CaretRange walker = findFirstChildBlock(container);
				while (walker != null) {
					if (matchesBlock(walker, blockOptions)) {
						if (match != null) {
							// already a second match
							return false;
						} else {
							match = walker;
						}
					}
					walker = findNextBlock(walker);
				}
				// Being the only match is not enough: the range must also lie inside that match.
				return (match != null) ? match.contains(range) : false;
			}
		}
		return false;
	}
	
	/**
	 *	Returns <code>true</code> if the given range is within one single block.
	 */
	public boolean isWithinOneBlock(Range range) {
		return isSingleMatchingBlock(range, EditOptions.NO_OPTIONS, EditOptions.NO_OPTIONS);
	}
	
	/**
	 *	Returns <code>true</code> if the given range is within one single block
	 *	whose container matches the given options.
	 */
	public boolean isWithinBlock(Range range, EditOptions options) {
		return isSingleMatchingBlock(range, options, EditOptions.NO_OPTIONS);
	}
	
	/**
	 *	Returns the first or last child block of the given node, depending on the flag
	 *	<code>last</code>.
	 */
	public CaretRange findBoundaryBlock(Node node, boolean last) {
		return last
			? findLastChildBlock(node)
			: findFirstChildBlock(node);
	}
	
	/**
	 *	Returns the first or last child block of the given range, depending on the flag
	 *	<code>last</code>.
	 */
	public CaretRange findEdgeBlock(Range range, boolean last) {
		return (last
				? findLastChildBlock(range)
				: findFirstChildBlock(range));
	}

	public CaretRange findFirstChildBlock(Range range) {
		// A BlockRange is text inside a block and has no child blocks, so it yields null.
		if (range != null && !(range instanceof BlockRange)) {
			// Empty block elements have no child blocks, so they yield null without being
			// searched.
			if (!editorKit.isEmptyBlockElement(range)) {
				return findFirstChildBlock(DomDisplayUtils.getSelectedNode(range));
			}
		}
		return null;
	}
	
	public CaretRange findFirstChildBlock(Node node) {
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				CaretRange block = findBlockForNode(child, false, false, EditOptions.NO_OPTIONS);
				if (block != null) {
					// A child block is returned only when it matches TEXT_OPTIONS_INVERSE.
					// Non-matching children are skipped and the scan goes on to the next sibling.
					if(matchesBlock(block, EditOptions.TEXT_OPTIONS_INVERSE)) {
						// do not return unexpected sub-block types
						return block;
					}
				}
			}
		}
		return null;
	}

	public CaretRange findLastChildBlock(Range range) {
		if (range != null && !(range instanceof BlockRange)) {
			if (!editorKit.isEmptyBlockElement(range)) {
				return findLastChildBlock(DomDisplayUtils.getSelectedNode(range));
			}
		}
		return null;
	}
	
	public CaretRange findLastChildBlock(Node node) {
		if (node != null) {
			for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
				CaretRange block = findBlockForNode(child, true, false, EditOptions.NO_OPTIONS);
				if (block != null) {
					if(matchesBlock(block, EditOptions.TEXT_OPTIONS_INVERSE)) {
						// do not return unexpected sub-block types
						return block;
					}
				}
			}
		}
		return null;
	}
	
	public boolean isInBlockAt(Range range, boolean last) {
		Node block = getBlockContainer(range);
		if (block != null) {
			CaretRange boundaryBlock = findBoundaryBlock(block, last);
			return (boundaryBlock != null)
				? boundaryBlock.contains(range)
				: false;
		} else {
			return false;
		}
	}

	public boolean isInBlockOf(Range range, Node node, boolean last) {
		Node block = getBlockContainer(range);
		if (block != null && block == node) {
			CaretRange boundaryBlock = findBoundaryBlock(block, last);
			return (boundaryBlock != null)
				? boundaryBlock.contains(range)
				: false;
		} else {
			return false;
		}
	}
		
	public Node getBlockContainer(Range range) {
		// The document root has no enclosing container, so it yields null.
		if (range != null && !editorKit.isDocumentRoot(range)) {
			BlockToolkit blockToolkit = editorKit.getBlockToolkit();
			// For a paragraph, the container is the paragraph's parent, unless the paragraph
			// element itself matches ATTRIBUTE_OPTIONS_INVERSE. In that case the common ancestor
			// is used instead.
			if (blockToolkit.isParagraph(range)) {
				Element parent = blockToolkit.getParagraphElement(range);
				if (parent != null && !matchesNode(parent, EditOptions.ATTRIBUTE_OPTIONS_INVERSE)) {
					return parent.getParentNode();
				}
			}
			return range.getCommonAncestorContainer();
		} else {
			return null;
		}
	}

	public Node findMatchingContainer(Range range, EditOptions options) {
		Node block = getBlockContainer(range);
		if (matchesNode(block, options)) {
			return block;
		} else {
			return null;
		}
	}

	public Node getParentContainer(Node node) {
		// The walk stops at the document root, so no node above it is ever returned.
		if (node != null && !editorKit.hasDocumentRootName(node)) {
			return node.getParentNode();
		} else {
			return null;
		}
	}
	
	public Node findParentMatching(Node container, EditOptions options) {
		Node parent = getParentContainer(container);
		if (matchesNode(parent, options)) {
			return parent;
		} else {
			return null;
		}
	}
	
	public CaretRange getBlockOf(Range range) {
		return toBlockRange(getBlockContainer(range));
	}
	
	public CaretRange findBlockMatching(Range range, EditOptions options) {
		return toBlockRange(findMatchingContainer(range, options));
	}
	
	public CaretRange findOutermostBlock(Range range, boolean last) {
		CaretRange block = findEdgeBlock(range, last);
		// The loop descends through first or last child blocks until no deeper one exists. The
		// result is the innermost edge block, or null when the range has no edge block.
		while (block != null) {
			CaretRange nextBlock = findEdgeBlock(block, last);
			if (nextBlock != null) {
				block = nextBlock;
			} else {
				break;
			}
		}
		return block;
	}
	
	public boolean containsRangeInBlock(Range firstRange, Range secondRange, boolean last) {
		CaretRange outermost = findOutermostBlock(secondRange, last);
		return (outermost != null && outermost.contains(firstRange));
	}
	
	public Node findAncestorMatching(Range range, EditOptions options) {
		if (options != null) {
			Node container = getBlockContainer(range);
			while (container != null) {
				if (matchesNode(container, options)) {
					return container;
				} else if (editorKit.hasDocumentRootName(container)) {
					return null;
				} else {
					container = container.getParentNode();
				}
			}
		}
		return null;
	}
	
	public Node findAncestorMatchingFrom(Node node, EditOptions options) {
		if (options != null) {
			Node container = getParentContainer(node);
			while (container != null) {
				if (matchesNode(container, options)) {
					return container;
				} else if (editorKit.hasDocumentRootName(container)) {
					return null;
				} else {
					container = container.getParentNode();
				}
			}
		}
		return null;
	}
	
	public CaretRange findAncestorBlock(Range range, EditOptions options) {
		return toBlockRange(findAncestorMatching(range, options));
	}
	
	public CaretRange findAncestorBlockFrom(Node node, EditOptions options) {
		return toBlockRange(findAncestorMatchingFrom(node, options));
	}
	
	/**
	 *	Ascends from the block of the original range and returns the block whose
	 *	parent block contains <code>ascendRoot</code>. If the block of the original
	 *	range already contains it, the original range is returned when
	 *	<code>outermost</code> is set, otherwise <code>null</code>.
	 */
	public CaretRange findCommonBlock(CaretRange originalRange, CaretRange ascendRoot, boolean outermost) {
		// Nothing is returned when the original range already contains ascendRoot, because there
		// is nothing to ascend past.
		if (originalRange != null && ascendRoot != null && !originalRange.contains(ascendRoot)) {
			CaretRange firstBlock = getBlockOf(originalRange);
			if (firstBlock != null) {
				if (firstBlock.contains(ascendRoot)) {
					return (outermost) ? originalRange : null;
				} else {
					CaretRange nextBlock;
					while (firstBlock != null) {
						// Each step moves to the enclosing block. The block returned is the one
						// directly below the first ancestor that contains ascendRoot. If no
						// ancestor contains it, the result is null.
						nextBlock = getBlockOf(firstBlock);
						if (nextBlock != null && nextBlock.contains(ascendRoot)) {
							return firstBlock;
						} else {
							firstBlock = nextBlock;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 *	Ascends from the block of the original range and returns the block whose
	 *	parent block matches the given options. If the block of the original range
	 *	already matches, the original range is returned when <code>leastParent</code>
	 *	is set, otherwise <code>null</code>.
	 */
	public CaretRange findBlockMatchingAncestor(CaretRange originalRange, EditOptions ascension, boolean leastParent) {
		if (originalRange != null && ascension != null) {
			CaretRange firstBlock = getBlockOf(originalRange);
			if (firstBlock != null) {
				// A first block that already matches yields the original range only when
				// leastParent is set. Otherwise it yields null, not the block.
				if (matchesBlock(firstBlock, ascension)) {
					return (leastParent) ? originalRange : null;
				} else {
					CaretRange nextBlock;
					while (firstBlock != null) {
						nextBlock = getBlockOf(firstBlock);
						if (nextBlock != null && matchesBlock(nextBlock, ascension)) {
							return firstBlock;
						} else {
							firstBlock = nextBlock;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries to apply a change in the given container(s), and returns if the 
	 * change could be applied. Traverses upwards from <code>startRange</code>
	 * through the containers matching the given options and tries the edit
	 * on each of them. It can only go up to the container the range should
	 * not leave.
	 */
	public boolean tryEditInContainer(
				Range startRange, 
				boolean tryOnStartRange, 
				Node leaveContainer,
				boolean leaveContainerAllowed,
				EditOptions ascension, 
				EditFilter applier,
				boolean leastParent) {
		
		if (startRange != null) {
			// first check if the original range itself can be edited
			if (tryOnStartRange && matchesBlock(startRange, ascension) && applier.apply(startRange)) {
				return true;
			}
			Node parent = findAncestorMatching(startRange, ascension);
			if (parent != null) {
				// The ascent never passes leaveContainer. That container may be edited only when
				// leaveContainerAllowed is set, and reaching it ends the search either way.
				if (parent == leaveContainer) {
					// do not leave
					if (leaveContainerAllowed && applier.apply(new CaretRange(parent))) {
						return true;
					} else {
						return false;
					}
				} else if (applier.apply(new CaretRange(parent))) {
					return true;
				} else {
					// walk up
					Node rootParent = findAncestorMatchingFrom(parent, ascension);
					while (rootParent != null) {
						if (rootParent == leaveContainer) {
							// do not leave
							if (leaveContainerAllowed && applier.apply(new CaretRange(rootParent))) {
								return true;
							} else {
								return false;
							}
						} else if (applier.apply(new CaretRange(rootParent))) {
							return true;
						} else {
							rootParent = findAncestorMatchingFrom(rootParent, ascension);
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 *	Returns the block range at the given position.
	 *	If <code>last</code> is true, then the block ending at the given position
	 *	is returned, otherwise the block starting from the given position is returned.
	 * 
	 * @return the block at the given position using <code>determineBlock</code>.
	 * 		If that block does not fit the given position, the nearest block
	 * 		before or after it is returned.
	 */
	public CaretRange findBlockAtPosition(BoundaryPoint point, boolean last, final boolean allowEmptySpan) {
		if (point != null) {
			BlockRange blockRange = editorKit.getBlockToolkit().determineBlock(point);
			if (last) {
				// When the block at the point does not really end there, the search steps to the
				// node just before the block's start and looks backward for a block, skipping
				// empty ones.
				if (isOpenBefore(blockRange, point, allowEmptySpan)) {
					return blockRange;
				} else {
					BoundaryPoint oldBoundary = blockRange.getStartPosition();
					return findBlockForNode(DomUtil.getNodeAt(oldBoundary.getContainer(), oldBoundary.getOffset() - 1), true, true, EditOptions.NO_OPTIONS);
				}
			} else {
				// When the block at the point does not really start there, the search looks
				// forward from the node at the block's end.
				if (isOpenAfter(blockRange, point, allowEmptySpan)) {
					return blockRange;
				} else {
					BoundaryPoint oldBoundary = blockRange.getEndPosition();
					return findBlockForNode(DomUtil.getNodeAt(oldBoundary.getContainer(), oldBoundary.getOffset()), false, true, EditOptions.NO_OPTIONS);
				}
			}
		} else {
			return null;
		}
	}

	public CaretRange findMatchingBlockAtPosition(BoundaryPoint point, boolean last, final boolean allowEmptySpan, EditOptions options) {
		CaretRange block = findBlockAtPosition(point, last, allowEmptySpan);
		if (matchesBlock(block, options)) {
			return block;
		} else {		
			// Neighbouring blocks are walked in the same direction until one matches the options
			// or none is left.
			while (block != null) {
				block = findBlock(block, last);
				if (matchesBlock(block, options)) {
					return block;
				}
			}
		}
		return null;
	}
	
	private boolean isOpenBefore(BlockRange blockRange, BoundaryPoint point, boolean allowEmptySpan) {
		// An empty block is never open, so callers always step to a neighbour instead.
		if (blockRange.isEmptyBlock()) {
			return false;
		} else if (!blockRange.isElementBoundary()) {
			return true;
		} else if (!point.equals(blockRange.getInnerStart())) {
			return true;
		} else if (allowEmptySpan) {
			// On the inner start with allowEmptySpan, the block counts as open when the point is
			// an empty span, or when the previous block is missing or not an empty block element.
			if (point.isEmptySpan()) {
				return true;
			} else {
				CaretRange previousBlock = findPreviousBlock(blockRange);
				return (previousBlock == null || !editorKit.isEmptyBlockElement(previousBlock));
			}
		}
		return false;
	}
	
	private boolean isOpenAfter(BlockRange blockRange, BoundaryPoint point, boolean allowEmptySpan) {
		if (blockRange.isEmptyBlock()) {
			return false;
		} else if (!blockRange.isElementBoundary()) {
			return true;
		} else if (!point.equals(blockRange.getInnerEnd())) {
			return true;
		} else if (allowEmptySpan) {
			// Unlike isOpenBefore, a point that is not an empty span counts as open here. An empty
			// span defers to whether the next block is an empty block element.
			if (!point.isEmptySpan()) {
				return true;
			} else {
				CaretRange nextBlock = findNextBlock(blockRange);
				return (nextBlock == null) || (!editorKit.isEmptyBlockElement(nextBlock));
			}
		}
		return false;
	}
	
	/**
	 * Applies the edit on the given range, block by block from either side,
	 * depending on the flag <code>last</code>. Returns whether the edit
	 * was applied to a range.
	 */    
	public boolean applyEditOnRange(Range originalRange, RangeMatcher greed, boolean last) {
		if (originalRange != null && !originalRange.getCollapsed() && editorKit != null) {
			// Both edges are first moved to editable positions, each bounded by the opposite edge
			// of the range. If either edge has no editable position, nothing is applied. The
			// results are written into the shared boundary fields, so this method is not
			// reentrant.
			if (editableIterator.findPrevious(originalRange.getStartContainer(), originalRange.getStartOffset(), ResizeFlags.NO_LEFT, startBoundary, originalRange.getEndContainer(), originalRange.getEndOffset()) != null
				&& editableIterator.findNext(originalRange.getEndContainer(), originalRange.getEndOffset(), ResizeFlags.NO_LEFT, endBoundary, originalRange.getStartContainer(), originalRange.getStartOffset()) != null) {
				
				BlockRange start = editorKit.getBlockToolkit().determineBlock(startBoundary.getStartContainer(), startBoundary.getStartOffset());
				BlockRange end = editorKit.getBlockToolkit().determineBlock(endBoundary.getEndContainer(), endBoundary.getEndOffset());
				// When the end block lies within the start block, a single apply covers the whole
				// trimmed range.
				if (start.contains(end)) {
					return greed.apply(start, startBoundary.getStartContainer(), startBoundary.getStartOffset(), endBoundary.getEndContainer(), endBoundary.getEndOffset());
				} else {
					if (last) {
						// end block part, whole blocks walking backwards, start block part
						if (greed.apply(end, end.getStartContainer(), end.getStartOffset(), endBoundary.getEndContainer(), endBoundary.getEndOffset())) {
							return true;
						}
						BlockRange walkEnd = end.getPreviousBlock();
						// The walk stops at the block containing start, and start is applied only
						// if that block was reached. If walkEnd runs out to null, the start part
						// is skipped.
						while (walkEnd != null && !walkEnd.contains(start)) {
							if (greed.apply(walkEnd, walkEnd.getStartContainer(), walkEnd.getStartOffset(), walkEnd.getEndContainer(), walkEnd.getEndOffset())) {
								return true;
							} else {
								walkEnd = walkEnd.getPreviousBlock();
							}
						}
						if (walkEnd != null && greed.apply(start, startBoundary.getStartContainer(), startBoundary.getStartOffset(), start.getEndContainer(), start.getEndOffset())) {
							return true;
						}
					} else {
						// start block part, whole blocks walking forwards, end block part
						if (greed.apply(start, startBoundary.getStartContainer(), startBoundary.getStartOffset(), start.getEndContainer(), start.getEndOffset())) {
							return true;
						}
						BlockRange walkStart = start.getNextBlock();
						while (walkStart != null && !walkStart.contains(end)) {
							if (greed.apply(walkStart, walkStart.getStartContainer(), walkStart.getStartOffset(), walkStart.getEndContainer(), walkStart.getEndOffset())) {
								return true;
							} else {
								walkStart = walkStart.getNextBlock();
							}
						}
						// As in the backward walk, the end part is applied only if the forward
						// walk reached the block containing end.
						if (walkStart != null && greed.apply(end, end.getStartContainer(), end.getStartOffset(), endBoundary.getEndContainer(), endBoundary.getEndOffset())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Applies the edit on the ranges in array from either side,
	 * depending on the flag <code>last</code>. Returns whether the
	 * edit was applied to a range.
	 */    
	public boolean applyEditOnRanges(Range[] ranges, RangeMatcher greed, boolean last) {
		if (ranges != null) {
			int max = ranges.length;
			if (last) {
				// With last set, the ranges are tried from the final one backward. The first range
				// that applies ends the search.
				for (int i = max - 1; i >= 0; i--) {
					if (applyEditOnRange(ranges[i], greed, last)) {
						return true;
					}
				}
			} else {
				for (int i = 0; i < max; i++) {
					if (applyEditOnRange(ranges[i], greed, last)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Tries to find one or more blocks in the given range that match the
	 * edit options and can have the specified greed applied upon.
	 * 
	 * @param range the selected range
	 * @param options options all blocks should match
	 * @param greed the range matcher that determines if the edit
	 * 		should be applied (eg by matching attributes or spans).
	 * @param last if set to true, the range is walked from its end,
	 * 		otherwise from its start.
	 * @return <code>true</code> if a edit was applied within a specified block range, 
	 * 		and <code>false</code> otherwise. The return value does not tell anything
	 * 		about the success of the edit, since different areas of the range may have 
	 * 		different properties.
	 */    
	public boolean applyBlockEdit(
			Range range,
			EditOptions options, 
			RangeMatcher greed,
			boolean last) {
			
		if (range != null && greed != null) {
			// The shared walker is refilled from the range on every call, so its start and end
			// results are valid only until the next call.
			blockWalker.updateFromRange(range);
			if (!last) {
				CaretRange firstFragment;
				BlockRange firstBlockRange = blockWalker.getStartBlock(true);
				if (firstBlockRange != null && matchesBlock(firstBlockRange, options)) {
					firstFragment = blockWalker.getStartFragment(true);
					if (firstFragment != null && greed.apply(firstBlockRange, firstFragment.getStartContainer(), firstFragment.getStartOffset(), firstFragment.getEndContainer(), firstFragment.getEndOffset())) {
						return true;
					}
				}
				// Blocks between the edges are tried after the start fragment when walking
				// forward. When walking backward the order is reversed, ending with the start
				// fragment.
				if (applyEditBetween(blockWalker.getStartElement(true), blockWalker.getEndElement(true), options, greed, last)) {
					return true;
				}
				firstBlockRange = blockWalker.getEndBlock(false);
				if (firstBlockRange != null && matchesBlock(firstBlockRange, options)) {
					firstFragment = blockWalker.getEndFragment(false);
					if (firstFragment != null && greed.apply(firstBlockRange, firstFragment.getStartContainer(), firstFragment.getStartOffset(), firstFragment.getEndContainer(), firstFragment.getEndOffset())) {
						return true;
					}
				}
			} else {
				CaretRange firstFragment;
				BlockRange firstBlockRange = blockWalker.getEndBlock(false);
				if (firstBlockRange != null && matchesBlock(firstBlockRange, options)) {
					firstFragment = blockWalker.getEndFragment(false);
					if (firstFragment != null && greed.apply(firstBlockRange, firstFragment.getStartContainer(), firstFragment.getStartOffset(), firstFragment.getEndContainer(), firstFragment.getEndOffset())) {
						return true;
					}
				}				
				if (applyEditBetween(blockWalker.getStartElement(true), blockWalker.getEndElement(true), options, greed, last)) {
					return true;
				}
				firstBlockRange = blockWalker.getStartBlock(true);
				if (firstBlockRange != null && matchesBlock(firstBlockRange, options)) {
					firstFragment = blockWalker.getStartFragment(true);
					if (firstFragment != null && greed.apply(firstBlockRange, firstFragment.getStartContainer(), firstFragment.getStartOffset(), firstFragment.getEndContainer(), firstFragment.getEndOffset())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks the relation between two block range boundaries.
	 * Depending on the position of the ranges, this method tries
	 * <ul>
	 * 	 <li>to apply the format and walk from start to end if the blocks have
	 *       the same container
	 *   <li>to find a common block in the range, and apply before and after
	 *   <li>to find the blocks below the common ancestor element, and apply
	 *       before, between and after them
	 * </ul>
	 */
	private boolean applyEditBetween(
			CaretRange startEdgeElement, 
			CaretRange endEdgeElement,
			EditOptions options,
			RangeMatcher greed,
			boolean last) {
		
		if (startEdgeElement != null && endEdgeElement != null) {
			CaretRange startBlock = getBlockOf(startEdgeElement);
			CaretRange endBlock = getBlockOf(endEdgeElement);
			if (startBlock != null && endBlock != null) {
				// When both edges lie in the same block, the edges share a parent and can
				// be walked directly.
				if (startBlock.equals(endBlock)) {
					return applyEditInRange(startEdgeElement, endEdgeElement, options, greed, last); 
				} else {
					// When the end edge sits under the start block, the edit splits into the part
					// before the common block and the part from it to the end edge. The order
					// depends on last.
					CaretRange common = findCommonBlock(endEdgeElement, startBlock, false);
					if (common != null) {
						if (last) {
							if (applyEditAfter(common, endEdgeElement, options, greed, last)) {
								return true;
							} else {
								return applyEditInRange(startEdgeElement, findPreviousBlock(common), options, greed, last);
							}
						} else {
							if (applyEditInRange(startEdgeElement, findPreviousBlock(common), options, greed, last)) {
								return true;
							} else {
								return applyEditAfter(common, endEdgeElement, options, greed, last);
							}						}
					} else {
						// When the start edge sits under the end block, the split mirrors the case
						// above.
						common = findCommonBlock(startEdgeElement, endBlock, false);
						if (common != null) {
							if (last) {
								if (applyEditInRange(findNextBlock(common), endEdgeElement, options, greed, last)) {
									return true;
								} else {
									return applyEditBefore(common, startEdgeElement, options, greed, last);
								}
							} else {
								if (applyEditBefore(common, startEdgeElement, options, greed, last)) {
									return true;
								} else {
									return applyEditInRange(findNextBlock(common), endEdgeElement, options, greed, last);
								}						}
						} else {
							// Otherwise both edges ascend to just below their common ancestor
							// element, and the edit runs in three parts: before, between and
							// after.
							CaretRange caBlock = editorKit.getCAElement(startEdgeElement, endEdgeElement);
							if (caBlock != null) {
								CaretRange startCommon = findCommonBlock(startEdgeElement, caBlock, false);
								CaretRange endCommon = findCommonBlock(endEdgeElement, caBlock, false);
								if (startCommon != null && endCommon != null) {
									if (last) {
										if (applyEditAfter(endCommon, endEdgeElement, options, greed, last)) {
											return true;	
										} else  if (applyEditInRange(findNextBlock(startCommon), findPreviousBlock(endCommon), options, greed, last)) {
											return true;	
										} else {
											return applyEditBefore(startCommon, startEdgeElement, options, greed, last);
										}
									} else {
										if (applyEditBefore(startCommon, startEdgeElement, options, greed, last)) {
											return true;	
										} else  if (applyEditInRange(findNextBlock(startCommon), findPreviousBlock(endCommon), options, greed, last)) {
											return true;	
										} else {
											return applyEditAfter(endCommon, endEdgeElement, options, greed, last);
										}
									}
								}
							}
						}
					}
				}
			}					
		}
		return false;
	}
	
	/**
	 * Tries to apply a change on the blocks from <code>endEdgeElement</code>
	 * to the end of its block, ascending until <code>skipUpTo</code> is reached.
	 */ 
	private boolean applyEditBefore(
			CaretRange skipUpTo,
			CaretRange endEdgeElement,
			EditOptions options,
			RangeMatcher greed,
			boolean last) {

		if (skipUpTo != null && endEdgeElement != null) {
			CaretRange endBlock = getBlockOf(endEdgeElement);
			if (endBlock != null) {
				// The nested part is tried before ascending when walking forward, and after
				// ascending when walking backward. This keeps the overall application order
				// monotonic.
				if (!last && applyEditInRange(endEdgeElement, findLastChildBlock(endBlock), options, greed, last)) {
					return true;
				}
				// The recursion moves to the next block after this one and stops once the block
				// contains skipUpTo.
				if (!endBlock.contains(skipUpTo) && applyEditBefore(skipUpTo, findNextBlock(endBlock), options, greed, last)) {
					return true;
				}
				if (last && applyEditInRange(endEdgeElement, findLastChildBlock(endBlock), options, greed, last)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries to apply a change on the blocks from the start of its block
	 * to <code>startEdgeElement</code>, ascending until <code>skipDownTo</code>
	 * is reached.
	 */    
	private boolean applyEditAfter(
			CaretRange skipDownTo,
			CaretRange startEdgeElement, 
			EditOptions options,
			RangeMatcher greed,
			boolean last) {

		if (skipDownTo != null && startEdgeElement != null) {
			CaretRange startBlock = getBlockOf(startEdgeElement);
			if (startBlock != null) {
				// When walking backward, the part from the first child to the edge is tried before
				// ascending to earlier blocks.
				if (last && applyEditInRange(findFirstChildBlock(startBlock), startEdgeElement, options, greed, last)) {
					return true;
				}
				if (!startBlock.contains(skipDownTo) && applyEditAfter(skipDownTo, findPreviousBlock(startBlock), options, greed, last)) {
					return true;
				}
				if (!last && applyEditInRange(findFirstChildBlock(startBlock), startEdgeElement, options, greed, last)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tries to apply the given edit on all blocks that are 
	 * between the start and end edge fragments.
	 */    
	private boolean applyEditInRange(
			CaretRange startEdgeElement, 
			CaretRange endEdgeElement,
			EditOptions options,
			RangeMatcher greed,
			boolean last) {
		
		// Blocks are walked only when the start element comes before the end element. Reversed or
		// unrelated edges apply nothing.
		if (editorKit.isEarlierElement(startEdgeElement, endEdgeElement, true)) {
			// the range is within one parent. Limits are either end or start
			CaretRange backLimit = last ? startEdgeElement : endEdgeElement;
			CaretRange backWalk = last ? endEdgeElement : startEdgeElement;
			while (backWalk != null) {
				// Whole blocks are passed with null containers and zero offsets, so the matcher
				// has no sub-range inside them.
				if (matchesBlock(backWalk, options) && greed.apply(backWalk, null, 0, null, 0)) {
					return true;
				}
				if (backWalk.equals(backLimit)) {
					return false;			// could not find any in range
				}
				backWalk = findBlock(backWalk, last);
			}
		}
		return false;
	}
	
	/**
	 * Do the block options match the given block range?
	 */
	public boolean matchesBlock(Range block, EditOptions options) {
		if (block instanceof BlockRange) {
			// A BlockRange (a text block, not an element) matches only through the paragraphs
			// option. Every other option is ignored for it.
			return options.paragraphs;
		} else {
			return matchesNode(DomDisplayUtils.getSelectedNode(block), options);
		}
	}

	/**
	 * Does the node match the block options?
	 */
	public boolean matchesNode(Node node, EditOptions options) {
		// The document root is judged only by the documentRoot option and never by its style.
		if (editorKit.hasDocumentRootName(node)) {			// toplevel element
			return options.documentRoot;
		} else if (styledDocument != null) {
			CSSStyleDeclarationImpl computedStyle = styledDocument.getComputedStyle(node);
			short display = computedStyle.getPropertyDeclarationSimple("display").getNumericalStringValue();
			// The numeric display codes come from the style engine's value table and are compared
			// as they stand.
			if (options.tables && display == 211) {
				return true;
			} else if (options.lists && listToolkit.isList(node)) {
				return true;
			} else if (options.tableGroups && display == 222) {
				return true;
			} else if (options.tableCells && display == 218) {
				return true;
			} else if (options.tableRows && display == 219) {
				return true;
			} else if (options.listItems && display == 214) {
				return true;
			} else if (options.tableCaptions && display == 223) {
				return true;
			} else if (display == 210) {
				if (options.paragraphs && editorKit.isParagraphElement(node)) {
					return true;
				} else if (options.containers && containerToolkit.isContainer(node)){
					return true;
				}
			}

			if (options.emptyBlocks && editorKit.isEmptyBlockElement(node)) {
				// include empty block elements
				return true;
			}
			// The float and position checks run after the display checks, so a float or positioned
			// element can match even when its display branch did not.
			if (options.floats) {
				// floating elements
				short floatValue = computedStyle.getPropertyDeclarationSimple("float").getNumericalStringValue();
				// These float and position codes are also engine value codes, and either of the
				// two listed values counts as a match.
				if (floatValue == 162 || floatValue == 160) {
					return true;
				}				
			}
			if (options.positioned) {
				short positioning = computedStyle.getPropertyDeclarationSimple("position").getNumericalStringValue();
				if (positioning == 310 || positioning == 165) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the block of the given node, looking before or after it
	 * depending on <code>before</code>. Block nodes are returned as their
	 * own range, other nodes as the block in which they are rendered.
	 */
	private CaretRange findBlockForNode(Node node, boolean before, boolean includeNode, EditOptions options) {
		if (node != null) {
			short nodeType = node.getNodeType();
			if (nodeType == Node.ELEMENT_NODE || nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
				ComputedCSSStyleDeclaration computedStyle = (ComputedCSSStyleDeclaration) editorKit.getComputedStyle(node);
				// The property read depends on the option level: level 2 always reads
				// "-ro-display", and levels 3 and 4 read it only when the node lies inside a
				// tracked change of the matching kind. Any other node uses "display".
				short display = computedStyle.getPropertyDeclarationSimple(displayPropertyName(node, options)).getNumericalStringValue();
				// A display value of 1 makes the node contribute no block at all, so the sibling
				// walk in the callers moves on to the next node.
				if (display == 1) {
					return null;
				} else if (isBlockNode(node)) {
					return toBlockRange(node);
				} else if (before) {
					if (display == 210) {
						// When looking backward, the block is found at the node's maximum offset,
						// so the last block inside the node is the candidate. If that block only
						// touches an element boundary, the node itself stands as the block.
						BlockRange block = editorKit.getBlockToolkit().determineBlock(node, BoundaryPoint.getMaxOffset(node));
						if (!block.isElementBoundary()) {
							return block;
						} else {
							return toBlockRange(node);
						}
					} else if (display == 209
								|| display == 213
								|| display == 215) {
						// For these display values the block is found in the parent, just after
						// the node (index plus 1), because the node does not hold its own block.
						BlockRange block = editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DomUtil.getIndex(node) + 1);
						if (includeNode) {
							// sort out empty blocks
							while (block != null && block.isEmptyBlock()) {
								block = block.getPreviousBlock();
							}
							return block;
						} else {
							return (block != null && !block.isEmptyBlock()) ? block : null;
						}
					}
				} else {
					if (display == 210) {
						// When looking forward, the block is found at offset 0 inside the node, so
						// the first block inside the node is the candidate.
						BlockRange block = editorKit.getBlockToolkit().determineBlock(node, 0);
						if (block.isElementBoundary()) {
							return toBlockRange(node);
						} else {
							return block;
						}
					} else if (display == 209
								|| display == 213
								|| display == 215) {
						// The block is found in the parent at the node's own index, which is the
						// position just before the node.
						BlockRange block = editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DomUtil.getIndex(node));
						if (includeNode) {
							// sort out empty blocks
							while (block != null && block.isEmptyBlock()) {
								block = block.getNextBlock();
							}
							return block;
						} else {
							return (block != null && !block.isEmptyBlock()) ? block : null;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Does this node start a new block?
	 * Returns true for containers, lists, list items, table parts,
	 * empty block elements and the document root.
	 */
	private boolean isBlockNode(Node node) {
		if (editorKit.isContainer(node)) {
			return true;
		} else if (listToolkit.isList(node)) {
			return true;
		} else if (listToolkit.isListItem(node)) {
			return true;
		} else if (tableToolkit.isTable(node)) {
			return true;
		} else if (tableToolkit.isTableCell(node)) {
			return true;
		} else if (tableToolkit.isTableRow(node)) {
			return true;
		} else if (tableToolkit.isTableGroup(node)) {
			return true;
		} else if (tableToolkit.isTableCaption(node)) {
			return true;
		} else if (editorKit.isEmptyBlockElement(node)) {
			return true;
		} else if (editorKit.hasDocumentRootName(node)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every call creates a new range around the node, so results must be compared with equals and
	 * not by identity.
	 */
	private CaretRange toBlockRange(Node node) {
		if (node != null) {
			return new CaretRange(node);
		} else {
			return null;
		}
	}
	
	ComputedStyleView currentStyledDocument() {
		if (editorKit != null) {
			return editorKit.getStyledDocument();
		} else {
			return null;
		}
	}

	/**
	 *	Returns the name of the css property to use depending on the level of display desired.
	 */
	private String displayPropertyName(Node node, EditOptions options) {
		switch (options.level) {
			case 2:
				return "-ro-display";
			case 3:
			case 4: {
				final ChangeQuery query = new ChangeQuery();
				// Level 3 looks for insertion changes and level 4 for deletion changes.
				query.addChangeFilter(new ChangeConfig.TypeFilter(editorKit.getChangeToolkit().getChangeConfig(),
						options.level == 3 ? "ro-edf-insertion" : "ro-edf-deletion", true));
				final ChangeCollector collector = editorKit.getChangeToolkit().getChangeCollector();
				// Without a change collector, or when no change of that type covers the node, the
				// plain "display" property is used.
				if (collector != null && collector.findChange(new CaretRange(node), false, query) != null) {
					return "-ro-display";
				}
				break;
			}
			default:
				break;
		}
		return "display";
	}

	//------------------------------------------------------------------------------------
	
	final class StyledDocumentListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// This keeps the cached styled document in sync whenever the kit replaces it, which
			// matchesNode depends on.
			styledDocument = currentStyledDocument();
		}
	}

}
