/*
 * Turns a selection into a list holding one block fragment list to be formatted. A selection with
 * a range list is wrapped unchanged. A bare caret is widened by trying, in a fixed order, an
 * enclosing element matching nodeFilter, the text unit around the caret, a block holding a single
 * NBSP, and a line-break element beside it. The first step that yields a range wins, and the
 * inline toolkit gathers its fragments. The editor kit must be set before transform; the other
 * fields choose which steps run.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.editor.ResizeFlags;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementListTransform;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.util.ElementNames;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.StringUtils;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class InlineRangeExpander implements ElementListTransform {

	/**
	 * Values for expansionMode; any other value makes expandByTextUnit do nothing, like
	 * MODE_DISABLED.
	 */
	public static final int MODE_DISABLED = 0;
	public static final int MODE_WORD = 1;
	public static final int MODE_SENTENCE = 2;

	private XMLEditorKit editorKit;
	/**
	 * When set, a selection whose size it rejects is not transformed, and transform returns null.
	 */
	private ElementNames sizeFilter;
	private FormatBase nodeFilter;
	private int expansionMode = MODE_WORD;
	/**
	 * Fragments in this format are cut from the edges of a text-unit range by trimFragmentRange;
	 * null leaves such ranges whole.
	 */
	private FormatBase fragmentFormat;
	private boolean expandToBlock = true;
	private boolean expandLineBreaks = true;
	/**
	 * When true and no step widens a caret, the source is wrapped unchanged instead of returning
	 * null.
	 */
	private boolean wholeSelectionFallback;

	public InlineRangeExpander() {}

	public InlineRangeExpander( XMLEditorKit editorKit) {
		setEditorKit( editorKit);
	}

	public void setEditorKit( XMLEditorKit editorKit) { this.editorKit = editorKit; }

	public XMLEditorKit getEditorKit() { return editorKit; }

	public void setSizeFilter( ElementNames sizeFilter) { this.sizeFilter = sizeFilter; }

	public ElementNames getSizeFilter() { return sizeFilter; }

	public void setNodeFilter( FormatBase nodeFilter) { this.nodeFilter = nodeFilter; }

	public FormatBase getNodeFilter() { return nodeFilter; }

	public void setExpansionMode( int expansionMode) { this.expansionMode = expansionMode; }

	public int getExpansionMode() { return expansionMode; }

	public void setFragmentFormat( FormatBase fragmentFormat) { this.fragmentFormat = fragmentFormat; }

	public FormatBase getFragmentFormat() { return fragmentFormat; }

	public void setExpandToBlock( boolean expandToBlock) { this.expandToBlock = expandToBlock; }

	public boolean isExpandToBlock() { return expandToBlock; }

	public void setExpandLineBreaks( boolean expandLineBreaks) { this.expandLineBreaks = expandLineBreaks; }

	public boolean isExpandLineBreaks() { return expandLineBreaks; }

	public void setWholeSelectionFallback( boolean wholeSelectionFallback) { this.wholeSelectionFallback = wholeSelectionFallback; }

	public boolean isWholeSelectionFallback() { return wholeSelectionFallback; }

	public SelectionListModel transform( SelectionListModel source) {
		// A null source, a rejected size, a missing descriptor, or a descriptor with neither range
		// list nor dot all give null.
		if (source != null && (sizeFilter == null || sizeFilter.acceptsSize( source.getSize()))) {
			CaretSelection descr = source.getSelectionDescriptor();
			if (descr != null) {
				if (descr.hasRangeList()) {
					return new DefaultElementList( source);
				}
				if (descr.hasDot()) {
					CaretPosition dot = descr.getDot();
					BlockRange block = editorKit.getBlockToolkit().determineBlock( dot);
					Range range;
					// Each step returns null to hand over to the next, so a matching enclosing
					// element beats the word around the caret.
					range = expandToParentElement( dot, block);
					if (range != null) {
						return buildFragmentElementList( block, range, descr);
					}
					range = expandByTextUnit( dot, block);
					if (range != null) {
						return buildFragmentElementList( block, range, descr);
					}
					range = expandToBlock( dot, block);
					if (range != null) {
						return buildFragmentElementList( block, range, descr);
					}
					range = expandToLineBreak( dot, block);
					if (range != null) {
						return buildFragmentElementList( block, range, descr);
					}
					if (wholeSelectionFallback) {
						return new DefaultElementList( source);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks up from the parent of the caret's node, so the node itself is never tested, toward the
	 * block's paragraph container. It takes the whole first ancestor matching nodeFilter. The
	 * search stops at that first match, even when DomUtil.isWithin rejects it and a higher
	 * ancestor would match.
	 */
	private Range expandToParentElement( BoundaryPoint dot, BlockRange block) {
		if (nodeFilter != null) {
			Node dotNode = dot.getNode();
			Node blockNode = block.getParagraphContainer2();
			if (dotNode != null && blockNode != null) {
				for (Node node=dotNode.getParentNode(); node != null && node != blockNode; node=node.getParentNode()) {
					if (nodeFilter.matches( node)) {
						if (DomUtil.isWithin( node, blockNode)) {
							return new CaretRange( node);
						}
						break;
					}
				}
			}
		}
		return null;
	}

	private Range expandByTextUnit( BoundaryPoint dot, BlockRange block) {
		if (dot != null && block != null) {
			switch (expansionMode) {
				case MODE_DISABLED: break;
				case MODE_WORD: {
					ViewCharSequence text = editorKit.getComponent().getViewCharSequence();
					int pos = text.offsetOf( dot);
					TextRange range = StringUtils.findWordAt( text, pos, editorKit.getInlineToolkit().getBreakIterator());
					// A word counts only when the caret lies strictly inside it: for a word at
					// offsets 4 to 9, offsets 5 to 8 expand it, while 4 and 9 do not.
					if (range != null && pos > range.index && pos < range.getEnd()) {
						return trimFragmentRange( block, text.rangeOf( range.index, range.getEnd()), dot);
					}
					break;
				}
				case MODE_SENTENCE: {
					ViewCharSequence text = editorKit.getComponent().getViewCharSequence();
					int pos = text.offsetOf( dot);
					BreakIterator it = editorKit.getInlineToolkit().getBreakIterator();
					// Takes the range found backward within the line from the caret, then prefers
					// the word at its start, next the word at its end, and last the range itself
					// if its count is positive.
					TextRange range = StringUtils.findWordInLineBackward( text, pos, it);
					if (range != null) {
						TextRange word = StringUtils.findWordAt( text, range.index, it);
						if (word != null) {
							return trimFragmentRange( block, text.rangeOf( word.index, word.getEnd()), dot);
						}
						word = StringUtils.findWordAt( text, range.getEnd(), it);
						if (word != null) {
							return trimFragmentRange( block, text.rangeOf( word.index, word.getEnd()), dot);
						}
						if (range.count > 0) {
							return trimFragmentRange( block, text.rangeOf( range.index, range.getEnd()), dot);
						}
					}
					break;
				}
			}
		}
		return null;
	}

	private Range expandToBlock( BoundaryPoint point, BlockRange block) {
		// Only a block that isSingleNBSP2 accepts is taken whole; the caret position plays no
		// part.
		if (expandToBlock && block != null && block.isSingleNBSP2()) {
			return new CaretRange( block);
		}
		return null;
	}

	/**
	 * Uses the ranges just after and just before the caret. A line break after the caret is chosen
	 * when nothing or another line break precedes it. After a line break, an NBSP following the
	 * caret is chosen only when nothing follows it in the block.
	 */
	private Range expandToLineBreak( BoundaryPoint point, BlockRange block) {
		if (expandLineBreaks && block != null) {
			CaretRange after = block.getRangeStartingAt( point);
			CaretRange before = block.getRangeEndingAt( point);
			if (editorKit.isLineBreakElement( after)) {
				if (before == null || editorKit.isLineBreakElement( before)) {
					return after;
				}
			}
			else if (editorKit.isLineBreakElement( before)) {
				if (editorKit.getInlineToolkit().isNBSP( after, true)) {
					CaretRange fw = block.getRangeForward( after.getEndContainer(), after.getEndOffset());
					if (fw == null) {
						return after;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Cuts fragments in fragmentFormat from the ends of a range, using the toolkit's collector.
	 * With the caret inside, a forward search from the caret moves the end to the first match, and
	 * a backward search from the range start moves the start past its match. With the caret at or
	 * past the end, only the start moves; at or before the start, only the end moves. Without a
	 * match, the range returns unchanged.
	 */
	private Range trimFragmentRange( BlockRange block, Range range, BoundaryPoint point) {
		InlineFormatOperation collector;
		if (fragmentFormat != null && block != null && range != null && point != null) {
			collector = editorKit.getInlineToolkit().createInlineFragmentCollector();
			collector.setElementFormat( fragmentFormat);
			if (DomDisplayUtils.containsPoint( range, point)) {
				CaretRange before = (CaretRange)collector.getFirstNode( block, point.getNode(), point.getOffset(), range.getEndContainer(), range.getEndOffset());
				collector.setBackward( true);
				CaretRange after = (CaretRange)collector.getFirstNode( block, range.getStartContainer(), range.getStartOffset(), point.getNode(), point.getOffset());
				if (after != null || before != null) {
					CaretRange r = new CaretRange();
					if (after != null) {
						r.setStart( after.getEndContainer(), after.getEndOffset());
					} else {
						r.setStart( range.getStartContainer(), range.getStartOffset());
					}
					if (before != null) {
						r.setEnd( before.getStartContainer(), before.getStartOffset());
					} else {
						r.setEnd( range.getEndContainer(), range.getEndOffset());
					}
					// A trimmed range with nothing editable in it gives null, not the untrimmed
					// range, so transform goes on to expandToBlock.
					if (editorKit.getEditableElementIterator().findEditable( r.getStartContainer(), r.getStartOffset(), ResizeFlags.NO_LEFT, null, r.getEndContainer(), r.getEndOffset()) != null) {
						return r;
					}
					return null;
				}
			}
			else if (BoundaryPoint.compare( point.getNode(), point.getOffset(), range.getEndContainer(), range.getEndOffset()) >= 0) {
				collector.setBackward( true);
				CaretRange after = (CaretRange)collector.getFirstRange( block, range);
				if (after != null) {
					CaretRange r = new CaretRange();
					r.setStart( after.getEndContainer(), after.getEndOffset());
					r.setEnd( range.getEndContainer(), range.getEndOffset());
					return r;
				}
			}
			else if (BoundaryPoint.compare( range.getStartContainer(), range.getStartOffset(), point.getNode(), point.getOffset()) >= 0) {
				CaretRange before = (CaretRange)collector.getFirstRange( block, range);
				if (before != null) {
					CaretRange r = new CaretRange();
					r.setStart( range.getStartContainer(), range.getStartOffset());
					r.setEnd( before.getStartContainer(), before.getStartOffset());
					return r;
				}
			}
		}
		return range;
	}

	/**
	 * Gathers the block's inline fragments within the range into a new BlockFragmentList, records
	 * block and range on it, and wraps it as the only element beside the original descriptor.
	 */
	private SelectionListModel buildFragmentElementList( BlockRange block, Range range, CaretSelection descr) {
		if (block != null) {
			BlockFragmentList list = new BlockFragmentList( new ArrayList());
			editorKit.getInlineToolkit().collectFragments( block, range, list, false);
			list.setBlock( block);
			list.setRange( range);
			return new DefaultElementList( new Object[] { list}, descr);
		}
		return null;
	}

}
