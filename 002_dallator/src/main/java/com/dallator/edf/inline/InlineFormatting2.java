/*
 * Applies or removes one inline format value, or each of a list of them, over the selection that a
 * block and a DOM range describe. It does this by reshaping the inline element tree: text is split
 * at the selection edges, nodes are isolated out of formatted ancestors, nodes are wrapped in new
 * elements or unwrapped, and boundaries are then cleaned up. doEdit is the entry point, and block
 * and range must be set before it runs. It copies the range into span, builds a tracked-object
 * list, picks per-fragment or whole-range handling by mode, and records changes through a
 * change-insertion edit. Helper edits are created lazily, kept across runs, and each is handed the
 * same tracked-object list.
 */
package com.dallator.edf.inline;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.editor.DefaultProvider;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.changes.FormatPair;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.FormattingEditOp;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.edf.nodeedit.NodeInjection;
import com.dallator.edf.nodeedit.NodeStrip;
import com.dallator.edf.nodeedit.PathIsolation;
import com.dallator.edf.nodeedit.PathSearch;
import com.dallator.edf.nodeedit.TextSplit2;
import com.dallator.edf.nodeedit.WrapInserter;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.ranges.Range;

/**
 * Edit that defines inline formatting functionality for selections in the XML editor
 */
public class InlineFormatting2 extends FormattingEditOp {

	/** Formatting Mode: Format each selected fragment individually */
	public final static int MODE_FRAGMENTS = 0;
	/** Formatting Mode: Format the entire selection as a single unit */
	public final static int MODE_RANGE = 1;
	/** Default Formatting Mode */
	public final static int MODE_DEFAULT = MODE_FRAGMENTS;

	/**
	 * Editor kit for the current run only; doEdit sets it and releaseResources nulls it. The lazy
	 * helper constructors read it, so helpers must only be created during doEdit.
	 */
	private XMLEditorKit editorKit31;

	private InlineToolkit toolkit;

	private BlockRange block;
	private Range range;
	/**
	 * Working copy of the range, which toolkit.adjustRange widens or narrows; fragment collection
	 * and the boundary search use this copy, not range.
	 */
	private CaretRange span = new CaretRange();
	/**
	 * When true, recordChange drops the change options for formatting changes and records no
	 * miscellaneous change.
	 */
	private boolean hasCommentBody;
	/**
	 * Paragraph container of the block; ancestor searches stop below it and only accept matches
	 * that are descendants of it.
	 */
	private Node root;

	/**
	 * When true, removal leaves the outermost of two nested formatted ancestors in place.
	 */
	private boolean exclusive;
	private int mode = MODE_DEFAULT;

	/**
	 * Accumulates over every format applied in one doEdit and survives releaseResources, so
	 * isChanged still works after the run.
	 */
	private boolean changed;

	/**
	 * Tracked-object list built by initContext and handed to every helper edit through
	 * setTrackedObjects; it is cleared and refilled, never replaced.
	 */
	private ArrayList contextList;
	/**
	 * Fragments collected for the current format; the same list instance is reused for each format
	 * and emptied at the end of the run.
	 */
	private ArrayList fragments = new ArrayList();
	/**
	 * Text fragments picked out by prepareFragments; this list is itself an entry of contextList.
	 */
	private ArrayList selectedFragments = new ArrayList();
	/**
	 * Cohesive ancestors found by collectCohesiveNodes, innermost first; created on first need and
	 * then reused.
	 */
	private ArrayList cohesiveNodes;

	private InlineElementCleanup elementBoundaryEditor;
	private TextCleanup textBoundaryEditor;

	private PathIsolation nodeWrapper;
	private NodeCutting nodeEditor;
	private TextSplit2 textSplitter;
	private PathSearch positionFinder;
	private WrapInserter wrapInserter;
	private NodeInjection nodeMover;
	private NodeStrip positionSeeker;
	private com.dallator.edf.changes.ChangeInsertion changeRecorder;

	/**
	 * Constructs a new InlineFormatting.
	 */
	public InlineFormatting2() {
		// Delegates with a null kit; a kit has to be supplied through setEditorKit before doEdit
		// can create any helper.
		this(null);
	}

	/**
	 * Constructs a new InlineFormatting.
	 * @param editorKit The associated XMLEditorKit
	 */
	public InlineFormatting2(final XMLEditorKit editorKit) {
		super(editorKit, "Inline Formatting");
	}

	/**
	 * Sets the affected block.
	 * @param block The affected BlockRange
	 */
	public void setBlock(final BlockRange block) {
		this.block = block;
	}

	/**
	 * Returns the affected block.
	 * @return The affected BlockRange
	 */
	public BlockRange getBlock() {
		return block;
	}

	/**
	 * Sets the affected Range.
	 * @param range The affected Range
	 */
	public void setRange(final Range range) {
		this.range = range;
	}

	/**
	 * Returns the affected Range.
	 * @return The affected Range
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Sets the affected BlockFragment.
	 * @param position The affected BlockFragment
	 */
	public void setPosition(final BlockFragment position) {
		if (position != null) {
			// A null position is ignored, so block and range keep whatever values they had.
			setBlock(position.getBlock());
			setRange(position.getFragment());
		}
	}

	/**
	 * Sets the format application mode.
	 * @param mode The mode, one of {@link #MODE_FRAGMENTS} or {@link #MODE_RANGE}
	 */
	public void setMode(final int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the format application mode.
	 * @return The mode, one of {@link #MODE_FRAGMENTS} or {@link #MODE_RANGE}
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Specify format exclusivity. If set to <b>true</b>, formatting is removed
	 * from an enclosing element only if it is also present in a further
	 * enclosing element.
	 * @param exclusive <b>true</b> for exclusive formatting.
	 */
	public void setExclusive(final boolean exclusive) {
		this.exclusive = exclusive;
	}

	/**
	 * Returns whether formatting is specified as exclusive.
	 * @see #setExclusive(boolean)
	 * @return <b>true</b> if formatting is specified as exclusive.
	 */
	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Specifies the associated XMLEditorKit.
	 * @param kit The XMLEditorKit to use
	 */
	@Override
	public void setEditorKit(final XMLEditorKit kit) {
		super.setEditorKit(kit);
		// Only helpers created so far are updated; any helper created later takes editorKit31 at
		// construction.
		if (elementBoundaryEditor != null) {
			elementBoundaryEditor.setEditorKit(kit);
		}
		if (textBoundaryEditor != null) {
			textBoundaryEditor.setEditorKit(kit);
		}
		if (nodeWrapper != null) {
			nodeWrapper.setEditorKit(kit);
		}
		if (nodeEditor != null) {
			nodeEditor.setEditorKit(kit);
		}
		if (textSplitter != null) {
			textSplitter.setEditorKit(kit);
		}
		if (positionFinder != null) {
			positionFinder.setEditorKit(kit);
		}
		if (wrapInserter != null) {
			wrapInserter.setEditorKit(kit);
		}
		if (nodeMover != null) {
			nodeMover.setEditorKit(kit);
		}
		if (positionSeeker != null) {
			positionSeeker.setEditorKit(kit);
		}
		if (changeRecorder != null) {
			changeRecorder.setEditorKit(kit);
		}
	}

	/**
	 * Returns whether the edit operation changed the document.
	 * @return <b>true</b> if the edit operation changed the document
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Performs the edit operation.
	 */
	@Override
	public void doEdit() {
		// Reset before the early-return check, so a run that does nothing reports false.
		resetChanged();
		try {
			// The finally block still releases resources on this early return.
			if (block == null || range == null || !block.hasInlineContent2()) {
				return;
			}
			editorKit31 = getEditorKit();
			toolkit = getInlineToolkit3();
			root = block.getParagraphContainer2();
			span.setRange(range);

			// Evaluated once per run and consulted for every recorded change.
			hasCommentBody = this.getCommentToolkit().getCommentBodyForElement(block) != null;
			// The span copy is adjusted first; the original range is then minimized separately and
			// is later used for the whole-range change record.
			toolkit.adjustRange(block, span, true);

			toolkit.minimizeRange(range, block, true, true);

			// The context list must exist before any helper is created, because each ensure method
			// passes it to its helper once only.
			initContext();

			// The block is marked invalid around the DOM edits and revalidated only when no
			// exception escapes; an exception skips revalidate but still reaches the finally
			// block.
			block.setValid(false);

			// A single format takes priority; the formats array is applied in order only when
			// getFormat returns null.
			FormatValue format = getFormat();
			if (format != null) {
				applyFormat(format);
			} else {
				FormatValue[] formats = getFormats();
				if (formats != null) {
					for (int i = 0; i < formats.length; i++) {
						applyFormat(formats[i]);
					}
				}
			}

			block.revalidate();
		} finally {
			releaseResources();
		}
	}

	/**
	 * Applies (or removes) the specified item to the associated selection.
	 * @param format The FormatValue to apply.
	 */
	private void applyFormat(final FormatValue format) {
		// A valid format is applied according to mode, and any mode value other than the two
		// constants does nothing. An invalid format is removed only when it is empty and not
		// marked ignorable. The block is passed as the parent range, so boundary cleanup for
		// removals covers the whole block.
		if (format.isValid()) {
			if (mode == MODE_FRAGMENTS) {
				applyToFragments(format);
			} else if (mode == MODE_RANGE) {
				applyAcrossRange(format);
			}
		} else if (format.isEmpty() && canApply(format)) {
			removeFormat(format, block);
		}
	}

	/**
	 * Returns <b>false</b> for a property format whose value matcher marks
	 * it as ignorable.
	 * @return <b>true</b> if this FormatValue is not intended to be ignored
	 */
	private boolean canApply(final FormatValue format) {
		FormatBase formatBase = format.getFormat();
		// Short-circuit: any non-property format passes at once, and a property format passes only
		// if its value matcher is not ignorable.
		return !(formatBase instanceof PropertyFormat)
			|| !((PropertyFormat) formatBase).getValueMatcher().isIgnorable();
	}

	private void applyToFragments(final FormatValue format) {
		// Restricted fragments are dropped before prepareFragments, so they are neither pinned nor
		// formatted.
		toolkit.collectFragments(block, span, fragments, true);
		if (!isIgnoreRestrictions()) {
			toolkit.removeRestrictedFragments(fragments, CssFlagMatcher.RESTRICTED);
		}
		prepareFragments();
		formatEachFragment(format);
		releaseFragments();
	}

	private void formatEachFragment(final FormatValue format) {
		// Fragments that are neither text nor node fragments are skipped silently.
		int nFragments = fragments.size();
		for (int i = 0; i < nFragments; i++) {
			CaretRange fragment = (CaretRange) fragments.get(i);
			if (fragment.isTextFragment()) {
				formatTextFragment(fragment, format);
			} else if (fragment.isNodeFragment()) {
				formatNodeFragment(fragment, format);
			}
		}
	}

	private void formatTextFragment(final CaretRange fragment, final FormatValue format) {
		CharacterData node = fragment.getCharacterData();
		if (node != null) {
			int length = node.getData().length();
			int startOffset = fragment.getStartOffset();
			int endOffset = fragment.getEndOffset();
			// The fragment must be non-empty and must overlap the text. For example, with data
			// "Hello" (length 5), offsets 1..3 pass, while 5..5 and 0..0 fail.
			if (startOffset < endOffset && startOffset < length && endOffset > 0) {
				if (!matchesFormat(node, format)) {
					// The old format is read before splitting so that the recorded change reflects
					// the state before the edit.
					FormatValue old = toolkit.getFormatForBlockFragment(fragment, block, format.getFormat());
					node = splitText(node, startOffset, endOffset, length);
					// After the split, the fragment covers the whole of the new piece, so later
					// code sees offsets 0..length.
					fragment.selectNodeContents(node);
					formatNode(node, format);
					changed = true;
					recordChange(fragment, old, format);
				}
			}
		}
	}

	private void formatNodeFragment(final CaretRange fragment, final FormatValue format) {
		Node node = fragment.getSelectedNode();
		if (node != null && !matchesFormat(node, format)) {
			FormatValue old = toolkit.getFormatForBlockFragment(fragment, block, format.getFormat());
			formatNode(node, format);
			changed = true;
			// A fresh range around the node is recorded, not the fragment itself.
			recordChange(new CaretRange(node), old, format);
		}
	}

	private void formatNode(final Node node, final FormatValue format) {
		// Looks for the nearest enclosing element, starting at the parent, that carries the format
		// or has the format's element name.
		Node ancestor = findFormattedAncestor(node, format, true, true);
		if (ancestor != null) {
			// The node is cut out of the formatted ancestor so that the new value touches only the
			// selected content.
			Node isolated = wrapSiblings(node, ancestor, format);

			// If the isolated copy still carries this format and the format needs its own element,
			// a new element is wrapped around it and that element receives the value instead.
			if (format.getFormat().requiresOwnElement()
				&& format.hasFormat(isolated)
			) {
				// Wrap the isolated node in a new element carrying the format
				ensureWrapInserter();
				wrapInserter.setNode(isolated);
				wrapInserter.setElementName(getElementName(format));
				wrapInserter.doEdit();
				isolated = wrapInserter.getResult();
			}

			format.applyTo(isolated);

			// The original node is passed so that text cleanup can also run when the node is
			// character data.
			cleanupBoundary(isolated, node, block);
		} else {
			String elementName = getElementName(format);
			// With no formatted ancestor, an existing ancestor of the target element name is
			// reused when the format allows it and when findAncestorNamed accepts the path to it;
			// otherwise a new wrapper is created.
			if (format.getFormat().allowsParentReuse()) {
				Node wrapper = findAncestorNamed(node, elementName);
				if (wrapper != null) {
					format.applyTo(wrapper);
					cleanupBoundary(wrapper, node, block);
				} else {
					wrapInElement(node, format, elementName);
				}
			} else {
				wrapInElement(node, format, elementName);
			}
		}
	}

	private void applyAcrossRange(final FormatValue format) {
		toolkit.collectFragments(block, span, fragments, true);
		if (!fragments.isEmpty()) {
			// One restricted fragment blocks the whole-range edit unless restrictions are ignored;
			// whole-range mode does not drop fragments one by one.
			if (isIgnoreRestrictions()
				|| !toolkit.containsRestrictedFragment(block, fragments, CssFlagMatcher.RESTRICTED)
			) {
				prepareFragments();
				Node formattedAncestor = findCommonParent(format);
				// If every fragment shares one formatted ancestor, the format goes on that
				// ancestor. This happens when the ancestor lacks the format, or when
				// reachesPosition finds nothing in the ancestor before the span start or after the
				// span end.
				if (formattedAncestor != null
					&& (
						!format.hasFormat(formattedAncestor)
						|| (
							!reachesPosition(formattedAncestor, span.getStartPoint(), true)
							&& !reachesPosition(formattedAncestor, span.getEndPoint(), false)
						)
					)
				) {
					format.applyTo(formattedAncestor);

					cleanupBoundary(formattedAncestor, null, block);
					changed = true;
				} else {
					// Otherwise the format is first stripped from each fragment with exact
					// element-type matching. Then the span ends are lifted to the common ancestor,
					// and the nodes between them are wrapped in one new formatted element.
					removeFromFragments(format, true, span);
					Node common = getCommonAncestor();
					BoundaryPoint bp1 = findBoundary(span.getStartPoint(), true, common);
					BoundaryPoint bp2 = findBoundary(span.getEndPoint(), false, common);
					if (bp1 != null && bp2 != null) {
						Node container1 = bp1.getContainer();
						Node container2 = bp2.getContainer();
						// The wrap happens only when both boundaries land in the common container
						// with the start before the end. For example, offsets 1 and 3 wrap the
						// children at indexes 1 and 2.
						if (container1 == common
							&& container1 == container2
							&& bp1.getOffset() < bp2.getOffset()
						) {
							ensureNodeMover();
							nodeMover.setContainer(common);
							nodeMover.setFirstNode(BoundaryPoint.getNodeAfter(bp1));
							nodeMover.setLastNode(BoundaryPoint.getNodeBefore(bp2));
							Element e = common.getOwnerDocument().createElement(getElementName(format));
							format.applyTo(e);
							nodeMover.setWrapper(e);
							nodeMover.doEdit();
						}
					}
					// This branch sets changed even when no wrapper was inserted.
					changed = true;
				}
				// The flag accumulates across formats, so an earlier format's change also triggers
				// this record.
				if (changed) {
					// Both formats are null, so recordChange takes the miscellaneous-change path.
					recordChange(range, null, null);
				}
				releaseFragments();
			}
		}
	}

	private Node findCommonParent(final FormatValue format) {
		Node parent = null;
		for (int i = 0, n = fragments.size(); i < n; i++) {
			CaretRange fragment = (CaretRange) fragments.get(i);
			Node node = toolkit.getNodeForRange(fragment);
			// requireInBlock is false here, so a fragment node that itself carries the format
			// counts as its own ancestor.
			Node ancestor = findFormattedAncestor(node, format, true, false);
			if (ancestor == null) {
				// Returns null at the first fragment with no formatted ancestor, or at the first
				// one whose ancestor differs from the first found. An empty fragment list also
				// yields null.
				return null;
			} else if (parent == null) {
				parent = ancestor;
			} else if (ancestor != parent) {
				return null;
			}
		}
		return parent;
	}

	private boolean reachesPosition(final Node container, final BoundaryPoint bp, final boolean start) {
		if (container != null && bp != null) {
			if (start) {
				// For the start point, the editable-element iterator searches backward from the
				// point to offset 0 of the container. For the end point, it searches forward to
				// the container's maximum offset. A non-null hit returns true.
				return editorKit31.getEditableElementIterator().findBackward(
					bp.getContainer(), bp.getOffset(), ResizeFlags.NO_LEFT, null, container, 0) != null;
			} else {
				return editorKit31.getEditableElementIterator().findForward(
					bp.getContainer(), bp.getOffset(), ResizeFlags.NO_LEFT, null, container, BoundaryPoint.getMaxOffset(container)) != null;
			}
		}
		return false;
	}

	private Node getCommonAncestor() {
		Node commonAncestor = span.getCommonAncestorContainer();
		// A text container is replaced by its parent, so the result can hold child-offset boundary
		// points.
		if (com.dallator.util.dom.DomUtil.isCharacterData(commonAncestor)) {
			commonAncestor = commonAncestor.getParentNode();
		}
		return commonAncestor;
	}

	private BoundaryPoint findBoundary(BoundaryPoint bp, final boolean start, final Node common) {
		// Cohesive nodes are collected from the boundary's container upward, innermost first,
		// stopping below common.
		collectCohesiveNodes(bp.getContainer(), common);
		if (cohesiveNodes != null && !cohesiveNodes.isEmpty()) {
			for (int i = 0, n = cohesiveNodes.size(); i < n; i++) {
				Node cohesiveNode = (Node) cohesiveNodes.get(i);
				ensurePositionFinder();
				// For each cohesive node in turn, the point is located in that node and then moved
				// on by the NodeStrip helper. A null result at any stage abandons the boundary.
				positionFinder.setContainer(cohesiveNode);
				positionFinder.setPosition(bp);
				positionFinder.setStart(start);
				positionFinder.doEdit();
				BoundaryPoint pos = positionFinder.getResult();
				if (pos != null) {
					ensurePositionSeeker();
					positionSeeker.setPosition(pos);
					positionSeeker.setStart(start);
					positionSeeker.doEdit();
					bp = positionSeeker.getResult();
					if (bp == null) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		ensurePositionFinder();
		// The final lookup places the point in the common ancestor itself; whole-range wrapping
		// needs both results to be non-null.
		positionFinder.setContainer(common);
		positionFinder.setPosition(bp);
		positionFinder.setStart(start);
		positionFinder.doEdit();
		return positionFinder.getResult();
	}

	private void removeFormat(final FormatValue format, final CaretRange fragment) {
		// Mirrors applyToFragments, but removes the format; the given range is handed down as the
		// parent range for boundary cleanup.
		toolkit.collectFragments(block, span, fragments, true);
		if (!isIgnoreRestrictions()) {
			toolkit.removeRestrictedFragments(fragments, CssFlagMatcher.RESTRICTED);
		}
		prepareFragments();
		removeFromFragments(format, false, fragment);
		releaseFragments();
	}

	private void removeFromFragments(final FormatValue format, final boolean exactType, final CaretRange parentRange) {
		for (int i = 0, n = fragments.size(); i < n; i++) {
			CaretRange fragment = (CaretRange) fragments.get(i);
			// The old format is read before removal, both for the formatting rules and for the
			// change record.
			FormatValue old = toolkit.getFormatForBlockFragment(fragment, block, format.getFormat());
			if (removeFromFragment(fragment, format, exactType, parentRange)) {
				changed = true;
				// Rules run only on fragments that actually changed and may strip further formats
				// from the same fragment.
				applyFormattingRules(fragment, old, format, exactType, parentRange);
				recordChange(fragment, old, format);
			}
		}
	}

	private boolean removeFromFragment(final CaretRange fragment, final FormatValue format, final boolean exactType, final CaretRange parentRange) {
		if (fragment.isTextFragment()) {
			return removeFromTextFragment(fragment, format, exactType, parentRange);
		} else if (fragment.isNodeFragment()) {
			return removeFromNodeFragment(fragment, format, exactType, parentRange);
		}
		return false;
	}

	private boolean removeFromTextFragment(final CaretRange fragment, final FormatValue format, final boolean exactType, final CaretRange parentRange) {
        // This local flag shadows the field; the caller copies the result into the field.
        boolean changed = false;
        Node lastAncestor = null;
        // Computed once from the starting text. When true, an ancestor is only stripped if it has
        // a further formatted ancestor, so the outermost formatted level stays. For example, for
        // text in b inside b, the inner b is removed and the loop then stops at the outer one.
        boolean avoidSplitting = exclusive && hasFormattedAncestor(fragment.getCharacterData(), format, exactType, true);
		// Peels formatted ancestors off one at a time. Each pass reselects the whole text piece,
		// so later passes split nothing. lastAncestor stops the loop if the same ancestor is found
		// again.
		while (true) {
            CharacterData node = fragment.getCharacterData();
			if (node != null) {
                int length = node.getData().length();
                int startOffset = fragment.getStartOffset();
                int endOffset = fragment.getEndOffset();
                if (startOffset < endOffset && startOffset < length && endOffset > 0) {
                    Node ancestor = findFormattedAncestor(node, format, exactType, true);
                    if (ancestor != null && ancestor != lastAncestor) {
                        if (!avoidSplitting || findFormattedAncestor(ancestor, format, exactType, true) != null) {
                            changed = true;
                            node = splitText(node, startOffset, endOffset, length);
                            fragment.selectNodeContents(node);
                            applyNodeFormat(node, ancestor, format, exactType, parentRange);
                            lastAncestor = ancestor;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
			} else {
				break;
			}
        }
        return changed;
    }

	private boolean removeFromNodeFragment(final CaretRange fragment, final FormatValue format, final boolean exactType, final CaretRange parentRange) {
        boolean changed = false;
        Node lastAncestor = null;
        // Same nested-ancestor rule as in removeFromTextFragment, applied to the selected node.
        boolean avoidSplitting = exclusive && hasFormattedAncestor(fragment.getSelectedNode(), format, exactType, true);
		while (true) {
            Node node = fragment.getSelectedNode();
            if (node != null) {
                Node ancestor = findFormattedAncestor(node, format, exactType, true);
                if (ancestor != null && ancestor != lastAncestor) {
                    if (!avoidSplitting || findFormattedAncestor(ancestor, format, exactType, true) != null) {
                        changed = true;
                        applyNodeFormat(node, ancestor, format, exactType, parentRange);
                        lastAncestor = ancestor;
                        // The fragment is reselected on the node so that the next pass starts from
                        // its new position in the tree.
                        fragment.selectNode(node);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
			} else {
				break;
			}
        }
        return changed;
    }

	private void applyNodeFormat(Node node, final Node ancestor, final FormatValue format, final boolean exactType, final CaretRange parentRange) {
		// The node is isolated out of the ancestor, and the format is removed from the isolated
		// copy.
		Node cutNode = wrapSiblings(node, ancestor, format);
		format.removeFrom(cutNode);
		// The copy is unwrapped when matching is by exact element type, when no attributes remain,
		// or when the format's removal drops the element. Otherwise the element is kept with its
		// reduced formatting.
		if (exactType
			|| !cutNode.hasAttributes()
			|| format.getFormat().removesElement()
		) {
			// The sibling is taken before the cut, so cleanup has a node next to where cutNode
			// stood.
			Node nextSibling = getAdjacentSibling(cutNode);
			ensureNodeEditor();
			nodeEditor.setCutNode(cutNode);
			nodeEditor.doEdit();
			cleanupBoundary(nextSibling, node, parentRange);
		} else {
			cleanupBoundary(cutNode, node, parentRange);
		}
	}

	private CharacterData splitText(CharacterData node, final int startOffset, final int endOffset, final int length) {
		// When both ends fall inside the text, it is split at the end first so that the start
		// offset stays valid, then at the start. For example, "abcdef" with 2..4 becomes
		// "abcd"|"ef" and then "ab"|"cd". getNewText is taken as the piece after the split point,
		// here "cd".
		if (startOffset > 0 && endOffset < length) {
            ensureTextSplitter();
            textSplitter.setSplit(node, endOffset);
            textSplitter.doEdit();
            textSplitter.setSplit(node, startOffset);
            textSplitter.doEdit();
            node = textSplitter.getNewText();
		} else if (startOffset > 0) {
            ensureTextSplitter();
            textSplitter.setSplit(node, startOffset);
            textSplitter.doEdit();
            node = textSplitter.getNewText();
		} else if (endOffset < length) {
            ensureTextSplitter();
            textSplitter.setSplit(node, endOffset);
            textSplitter.doEdit();
		}
		return node;
	}

	private boolean matchesFormat(final Node node, final FormatValue format) {
		// The controller registered for this format is used, falling back to the default
		// controller; with neither, the node counts as not matching.
		InlineControllers controllers = getInlineToolkit3().getInlineFormattingManager();
		StyleMatcherBase controller = controllers.getController(format.getFormat());
		if (controller != null) {
			return controller.matches(root, node, format);
		} else {
			controller = controllers.getDefaultController();
			if (controller != null) {
				return controller.matches(root, node, format);
			}
		}
		return false;
	}

	private Node findFormattedAncestor(Node node, final FormatValue format, final boolean exactType, final boolean requireInBlock) {
        if (node != null) {
            if (requireInBlock) {
                // With requireInBlock, the search starts at the parent, so the node itself never
                // matches.
                node = node.getParentNode();
            }
            String elementName = null;
            if (exactType) {
                elementName = format.getElementName();
            }
    		while (true) {
    			if (node != null && node != root) {
                    // && binds tighter than ||, so the element-name test only applies when
                    // exactType supplied a name. Names are compared case-insensitively.
                    if (format.hasFormat(node)
                        || elementName != null
                        && com.dallator.util.dom.DomUtil.getName(node).equalsIgnoreCase(elementName)
                    ) {
                        // The first match ends the search; if it lies outside root, the result is
                        // null rather than a higher match.
                        if (com.dallator.util.dom.DomUtil.isDescendant(node, root)) {
                            return node;
                        } else {
                            break;
                        }
                    } else {
                        node = node.getParentNode();
                    }
    			} else {
    				break;
    			}
    		}
        }
		return null;
	}

	private boolean hasFormattedAncestor(final Node node, final FormatValue format, final boolean exactType, final boolean requireInBlock) {
		Node ancestor = findFormattedAncestor(node, format, exactType, requireInBlock);
		// True only when the format appears at two nesting levels above the node.
		return ancestor != null
			&& findFormattedAncestor(ancestor, format, exactType, true) != null;
	}

	private void cleanupBoundary(final Node node, final Node lastAncestor, final CaretRange parentRange) {
		// Element cleanup runs on the given node, and text cleanup runs on the second argument
		// when it is character data. Each cleanup gets its own copy of the parent range.
		if (com.dallator.util.dom.DomUtil.isElement(node)) {
			ensureElementBoundaryEditor();
			elementBoundaryEditor.setBlock(block);
			elementBoundaryEditor.setElement((Element) node);
			elementBoundaryEditor.setRange(new CaretRange(parentRange));
			elementBoundaryEditor.setIgnoreRestrictions(isIgnoreRestrictions());

			elementBoundaryEditor.doEdit();
		}
		if (com.dallator.util.dom.DomUtil.isCharacterData(lastAncestor)) {
			ensureTextBoundaryEditor();
			textBoundaryEditor.setBlock(block);
			textBoundaryEditor.setText((CharacterData) lastAncestor);
			textBoundaryEditor.setRange(new CaretRange(parentRange));
			textBoundaryEditor.setIgnoreRestrictions(isIgnoreRestrictions());

			textBoundaryEditor.doEdit();
		}
	}

	private Node getAdjacentSibling(final Node node) {
		if (node != null) {
			// The next sibling is preferred, then the previous; null when the node has no
			// siblings.
			Node nextSibling = node.getNextSibling();
			if (nextSibling != null) {
				return nextSibling;
			} else {
				return node.getPreviousSibling();
			}
		}
		return null;
	}

	private Node findAncestorNamed(Node ancestor, final String elementName) {
		Node parent;
		while (true) {
			// Climbs until root, returning the first ancestor whose name matches. In fragment mode
			// the climb stops as soon as the current node has a sibling. In range mode siblings
			// are allowed only while DomDisplayUtils.compareNode of span against the parent gives
			// 1 or 2.
			if (ancestor != root) {
				parent = ancestor.getParentNode();
				if (mode == MODE_RANGE) {
					if (parent == null) {
						return null;
					} else if (ancestor.getPreviousSibling() != null
						|| ancestor.getNextSibling() != null
					) {
						short action = DomDisplayUtils.compareNode(span, parent);
						if (action == 1
							|| action == 2
						) {
							if (com.dallator.util.dom.DomUtil.getName(parent).equalsIgnoreCase(elementName)) {
								return parent;
							}
						} else {
							return null;
						}
					} else if (com.dallator.util.dom.DomUtil.getName(parent).equalsIgnoreCase(elementName)) {
						return parent;
					}
				} else if (ancestor.getPreviousSibling() != null
					|| ancestor.getNextSibling() != null
				) {
					return null;
				} else if (parent != null) {
					if (com.dallator.util.dom.DomUtil.getName(parent).equalsIgnoreCase(elementName)) {
						return parent;
					}
				} else {
					return null;
				}
			} else {
				break;
			}
			ancestor = parent;
		}
		return null;
	}

	private void wrapInElement(final Node node, final FormatValue format, final String elementName) {
		// The format is applied to the new element before it is inserted.
		Element wrapper = node.getOwnerDocument().createElement(elementName);
		format.applyTo(wrapper);
		// The wrap point is widened upward from the node as far as findBoundaryNode allows, so one
		// wrapper can enclose an existing single-child chain.
		Node revisedNode = findBoundaryNode(node, root, format);
		Node parent = revisedNode.getParentNode();
		ensureNodeMover();
		nodeMover.setContainer(parent);
		nodeMover.setFirstNode(revisedNode);
		nodeMover.setLastNode(revisedNode);
		nodeMover.setWrapper(wrapper);
		nodeMover.doEdit();
		cleanupBoundary(wrapper, node, block);
	}

	private Node findBoundaryNode(final Node node, final Node root, final FormatValue format) {
		if (node != null && root != null) {
			Node lastNode = node;
			// Stops below root. The climb ends at the first level where the current node has a
			// significant sibling, and that node is returned.
			for (Node topNode = node; topNode != null && topNode != root; ) {
				Node prev = topNode.getPreviousSibling();
				if (prev != null
					&& format.isSignificantSibling(prev)
				) {
					return topNode;
				} else {
					Node next = topNode.getNextSibling();
					if (next != null
						&& format.isSignificantSibling(next)
					) {
						return topNode;
					}
				}

				lastNode = topNode;

				// In range mode, the climb continues while compareNode of span against the parent
				// gives 1 or 2; on any other value, the node before the parent is returned.
				if (mode == MODE_RANGE) {
					topNode = topNode.getParentNode();
					short action = DomDisplayUtils.compareNode(span, topNode);
					if (action != 1
						&& action != 2
					) {
						break;
					}
				} else if (toolkit.hasNoContentSiblings(topNode)) {
					topNode = topNode.getParentNode();
				} else {
					break;
				}
			}
			return lastNode;
		}
		return node;
	}

	private Node wrapSiblings(Node node, Node first, final FormatValue format) {
		Node parent = node.getParentNode();
		// Cohesive nodes between the node's parent and the formatted ancestor are collected,
		// innermost first.
		collectCohesiveNodes(parent, first);

		if (cohesiveNodes != null
			&& !cohesiveNodes.isEmpty()
		) {
			// Handled outermost first. Each cohesive node is isolated along the current path, the
			// isolation result is cut, and the cohesive node's content is rewrapped with it; the
			// result becomes the new start for the next level.
			for (int i = cohesiveNodes.size() - 1; i >= 0; i--) {
				parent = (Node) cohesiveNodes.get(i);
				ensureNodeWrapper();
				nodeWrapper.setNode(first);
				nodeWrapper.setContainer(parent);
				nodeWrapper.setMode(1);
				nodeWrapper.doEdit();
				first = nodeWrapper.getResult();

				ensureNodeEditor();
				nodeEditor.setCutNode(first);
				nodeEditor.doEdit();

				ensureNodeMover();
				nodeMover.setContainer(parent);
				nodeMover.setFirstNode(null);
				nodeMover.setLastNode(null);
				nodeMover.setWrapper(first);
				nodeMover.doEdit();
			}
		}

		// The final isolation splits the path from the current start down to the node, and its
		// result is the isolated node the callers format.
		ensureNodeWrapper();
		nodeWrapper.setNode(first);
		nodeWrapper.setContainer(node);
		nodeWrapper.setMode(1);
		nodeWrapper.doEdit();
		return nodeWrapper.getResult();
	}

	private void collectCohesiveNodes(Node node, final Node ancestor) {
		// The list is cleared before any check, so a failed descendant test leaves it empty rather
		// than stale.
		if (cohesiveNodes != null) {
			cohesiveNodes.clear();
		}
		if (com.dallator.util.dom.DomUtil.isDescendant(node, ancestor)) {
			while (node != null
				&& node != ancestor
			) {
				// The starting node itself is tested, and ancestor is excluded.
				if (isCohesive(node)) {
					ensureCohesiveList();
					cohesiveNodes.add(node);
				}
				node = node.getParentNode();
			}
		}
	}

	private boolean isCohesive(final Node node) {
		CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) editorKit31.getComputedStyle(node);
		if (style != null) {
			CSSValue value = style.getPropertyCSSValueSimple("-ro-formatting-cohesion");
			if (value != null) {
				String cssText = value.getCssText();
				if (cssText != null) {
					// Only the exact CSS text "high" counts, and the comparison is case-sensitive.
					return cssText.equals("high");
				}
			}
		}
		return false;
	}

	private String getElementName(final FormatValue format) {
		String elementName = format.getElementName();
		// The format's own element name wins, then the id of the markup-language configuration;
		// null if neither exists.
		if (elementName != null) {
			return elementName;
		} else {
			DefaultProvider config = editorKit31.getMarkupLanguageConfig();
			if (config != null) {
				return config.getId();
			}
		}
		return null;
	}

	private void prepareFragments() {
		selectedFragments.clear();
		for (int i = 0; i < fragments.size(); i++) {
			CaretRange fragment = (CaretRange) fragments.get(i);
			// Only text fragments are kept in the tracked selected list; every other fragment is
			// pinned instead.
			if (fragment.isTextFragment()) {
				selectedFragments.add(fragment);
			} else {
				fragment.setPinned(true);
			}
		}
	}

	private void releaseFragments() {
		// The selected list is emptied so that the next format starts from a fresh selection.
		com.dallator.util.GeneralUtils.removeByIdentity(contextList, selectedFragments);
		selectedFragments.clear();
	}

	private void applyFormattingRules(final CaretRange fragment, final FormatValue old, final FormatValue format, final boolean exactType, final CaretRange parentRange) {
		InlineControllers manager = toolkit.getInlineFormattingManager();
		for (int i = 0, n = manager.getFilterCount(); i < n; i++) {
			// Every filter is checked in order against the same fragment, and several may apply.
			InlineFormatSet filter = manager.getFilter(i);
			if (matchesRule(filter, fragment, old, format)) {
				applyRule(filter, fragment, exactType, parentRange);
			}
		}
	}

	private boolean matchesRule(final InlineFormatSet filter, final CaretRange fragment, final FormatValue old, final FormatValue format) {
		FormatBase fmt = filter.getFormat();
		// Each of the three filter parts is optional, but every part that is present must accept.
		// A filter with all three parts null never matches.
		if (fmt == null
			|| fmt.equals(format.getFormat())
		) {
			FormatTransition fmtSpec = filter.getFormatSpec();
			if (fmtSpec == null
				|| fmtSpec.accepts(old, format)
			) {
				InlineFragmentFilter flt = filter.getFragments();
				if (flt == null
					|| flt.accepts(block, fragment)
				) {
					return fmt != null
						|| fmtSpec != null
						|| flt != null;
				}
			}
		}
		return false;
	}

	private void applyRule(final InlineFormatSet filter, final CaretRange fragment, final boolean exactType, final CaretRange parentRange) {
		// Removes each format listed by the filter from the fragment, using the same matching mode
		// and parent range.
		for (int j = 0, m = filter.formatCount(); j < m; j++) {
			FormatValue fmt = filter.getFormatAt(j);
			removeFromFragment(fragment, fmt, exactType, parentRange);
		}
	}

	private void recordChange(final Range range, final FormatValue oldFormat, final FormatValue newFormat) {
		ChangeOptions options = getRecorder();
		// With both formats, a formatting change is recorded. Its options are dropped when
		// formatting changes are disabled or the block has a comment body, but the record is still
		// made.
		if (oldFormat != null
			&& newFormat != null
		) {
			if (options != null
				&& (
					!options.getFormattingChangesEnabled()
					|| hasCommentBody
				)
			) {
				options = null;
			}

			ensureChangeRecorder();
			changeRecorder.setRange(new CaretRange(range));
			changeRecorder.setOptions(options);
			changeRecorder.setChangeType("ro-edf-inline-formatting");
			changeRecorder.setFormatProperties(new FormatPair(oldFormat, newFormat));
			changeRecorder.doEdit();
		} else if (options != null
			&& options.getMiscellaneousChangesEnabled()
			&& !hasCommentBody
		) {
			ensureChangeRecorder();
			changeRecorder.setRange(new CaretRange(range));
			changeRecorder.setOptions(options);
			changeRecorder.setChangeType("ro-edf-change");

			changeRecorder.doEdit();
		}
	}

	private void resetChanged() {
		changed = false;
	}

	private void releaseResources() {
		// Helper edits, block, range, mode, exclusivity and changed are kept; only per-run
		// references and list contents are released.
		editorKit31 = null;
		toolkit = null;
		root = null;

		if (contextList != null) {
			contextList.clear();
		}
		if (cohesiveNodes != null) {
			cohesiveNodes.clear();
		}
		if (fragments != null) {
			fragments.clear();
		}
		if (selectedFragments != null) {
			selectedFragments.clear();
		}
	}

	private void initContext() {
		if (contextList == null) {
			contextList = new ArrayList();
		} else {
			contextList.clear();
		}
		// The order is fixed: the items list (when present), then range, span and the
		// selected-fragment list.
		List items = getItems();
		if (items != null) {
			contextList.add(items);
		}
		contextList.add(range);
		contextList.add(span);
		contextList.add(selectedFragments);
	}

	private void ensureCohesiveList() {
		if (cohesiveNodes == null) {
			cohesiveNodes = new ArrayList();
		}
	}

	private void ensureElementBoundaryEditor() {
		if (elementBoundaryEditor == null) {
			// The helper takes the run's kit and the shared context list at creation only; the
			// other ensure methods below follow the same pattern, with restrictions switched off.
			elementBoundaryEditor = new InlineElementCleanup(editorKit31);
			elementBoundaryEditor.setTrackedObjects(contextList);
		}
	}

	private void ensureTextBoundaryEditor() {
		if (textBoundaryEditor == null) {
			textBoundaryEditor = new TextCleanup(editorKit31);
			textBoundaryEditor.setTrackedObjects(contextList);
		}
	}

	private void ensureNodeWrapper() {
		if (nodeWrapper == null) {
			nodeWrapper = new PathIsolation(editorKit31);
			nodeWrapper.setTrackedObjects(contextList);
			// Restrictions are switched off for this helper; restriction checks happen earlier, on
			// fragments.
			nodeWrapper.setIgnoreRestrictions(true);
		}
	}

	private void ensureNodeEditor() {
		if (nodeEditor == null) {
			nodeEditor = new NodeCutting(editorKit31);
			nodeEditor.setTrackedObjects(contextList);
			nodeEditor.setIgnoreRestrictions(true);
		}
	}

	private void ensureTextSplitter() {
		if (textSplitter == null) {
			textSplitter = new TextSplit2(editorKit31);
			textSplitter.setTrackedObjects(contextList);
			textSplitter.setIgnoreRestrictions(true);
		}
	}

	private void ensurePositionFinder() {
		if (positionFinder == null) {
			positionFinder = new PathSearch(editorKit31);
			positionFinder.setTrackedObjects(contextList);
			positionFinder.setIgnoreRestrictions(true);
		}
	}

	private void ensureWrapInserter() {
		if (wrapInserter == null) {
			wrapInserter = new WrapInserter(editorKit31);
			wrapInserter.setTrackedObjects(contextList);
			wrapInserter.setIgnoreRestrictions(true);
		}
	}

	private void ensureNodeMover() {
		if (nodeMover == null) {
			nodeMover = new NodeInjection(editorKit31);
			nodeMover.setTrackedObjects(contextList);
			nodeMover.setIgnoreRestrictions(true);
		}
	}

	private void ensurePositionSeeker() {
		if (positionSeeker == null) {
			positionSeeker = new NodeStrip(editorKit31);
			positionSeeker.setTrackedObjects(contextList);
			positionSeeker.setIgnoreRestrictions(true);
		}
	}

	private void ensureChangeRecorder() {
		if (changeRecorder == null) {
			changeRecorder = new com.dallator.edf.changes.ChangeInsertion(editorKit31);
			changeRecorder.setTrackedObjects(contextList);
			changeRecorder.setIgnoreRestrictions(true);
		}
	}

}
