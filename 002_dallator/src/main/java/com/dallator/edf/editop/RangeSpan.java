package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * RangeSpan models the space between two selection points.
 * Depending on the blocks at the start and end of the range, the span is
 * described by its start and end blocks with the selected fragments in them,
 * by its start and end elements, or by a mix of both. The type of the span
 * tells which of these fields are set.
 */
public final class RangeSpan {

    /**
     * The type of the range-span remains undefined.<br>
     * This can e.g. be the case, if a select-range does not span any element or text.
     */
    public static final int UNDEFINED = 0;

    /**
     * The type of the range-span is single-partial.<br>
     * The parts in <em>startBlock</em> and <em>endBlock</em> are defined by
     * <em>startFragment</em> and <em>endFragment</em>
     */
    public static final int SINGLE_PARTIAL = 1;

    /**
     * The type of the range-span is single-full.<br>
     * The single element of the range is held by
     * <em>startElement</em> and <em>endElement</em>
     */
    public static final int SINGLE_FULL = 2;


    /**
     * The type of the range-span is multi-partial.<br>
     * The range is described by <em>startBlock</em> and <em>startFragment</em>
     * and by <em>endBlock</em> and <em>endFragment</em>.
     */
    public static final int MULTI_PARTIAL_ONLY = 3;

    /**
     * The type of the range-span is multi-full.<br>
     * The elements of the range that are important
     * are <em>startElement</em> and <em>endElement</em>
     */
    public static final int MULTI_FULL_ONLY = 4;

    /**
     * The start-part of the range-span is partial.<br>
     * The start-part is determined by <em>startBlock</em> and <em>startFragment</em>,
     * the rest by <em>startElement</em> and <em>endElement</em>
     */
    public static final int MULTI_MIXED_START_PARTIAL = 5;

    /**
     * The end-part of the range-span is partial.<br>
     * The end-part is determined by <em>endBlock</em> and <em>endFragment</em>,
     * the rest by <em>startElement</em> and <em>endElement</em>
     */
    public static final int MULTI_MIXED_END_PARTIAL = 6;

    /**
     * Both, the start-part and the end-part of the range-span are partial.<br>
     * <em>startBlock</em>, <em>startFragment</em>, <em>endBlock</em> and <em>endFragment</em>
     * describe the partial parts, <em>startElement</em> and <em>endElement</em>
     * the elements between them.
     */
    public static final int MULTI_MIXED_BOTH_PARTIAL = 7;


    private XMLEditorKit editorKit;


    private int type = UNDEFINED;

    private BlockRange startBlock;
    private CaretRange startFragment;
    private CaretRange startElement;
    private CaretRange endElement;
    private BlockRange endBlock;
    private CaretRange endFragment;


    public RangeSpan() {
        super();
    }

    public RangeSpan(XMLEditorKit editorKit) {
        super();
        this.editorKit = editorKit;
    }

    public RangeSpan(XMLEditorKit editorKit, Range range) {
        super();
        this.editorKit = editorKit;
        updateFromRange(range);
    }


    public void setEditorKit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }


    public int getType() {
        return type;
    }

    public BlockRange getStartBlock(boolean forceSingle) {
        // When start and end block are the same range, the pair is reported once: the start
        // getters return null unless forceSingle is set, so callers see a single block only
        // through the end getters.
        if (forceSingle || (startBlock == null) || !startBlock.sameAs((Range) endBlock)) return startBlock;
        return null;
    }

    /**
     * Same rule as getStartBlock: the fragment is hidden while start and end block are the same
     * range, unless forceSingle is set.
     */
    public CaretRange getStartFragment(boolean forceSingle) {
        if (forceSingle || (startBlock == null) || !startBlock.sameAs((Range) endBlock)) return startFragment;
        return null;
    }

    /**
     * When start and end element are the same range, the start getter returns null unless
     * forceMixed is set; the element is then available through getEndElement alone.
     */
    public CaretRange getStartElement(boolean forceMixed) {
        if (forceMixed || (startElement == null) || !startElement.sameAs((Range) endElement)) return startElement;
        return null;
    }

    /**
     * Also returns null when both elements are the same range, so without forceMixed a single
     * shared element is reported by neither element getter.
     */
    public CaretRange getEndElement(boolean forceMixed) {
        if (forceMixed || (endElement == null) || !endElement.sameAs((Range) startElement)) return endElement;
        return null;
    }

    /**
     * Returns null when the end block is the same range as the start block, so a single shared
     * block is reported by neither block getter unless forceSingle is set.
     */
    public BlockRange getEndBlock(boolean forceSingle) {
        if (forceSingle || (endBlock == null) || !endBlock.sameAs((Range) startBlock)) return endBlock;
        return null;
    }

    /**
     * Hidden together with the end block: a single shared block yields null here unless
     * forceSingle is set.
     */
    public CaretRange getEndFragment(boolean forceSingle) {
        if (forceSingle || (endBlock == null) || !endBlock.sameAs((Range) startBlock)) return endFragment;
        return null;
    }

    /**
     * Invalidates all ranges held by the span.
     */
    public void clear() {
        // Each held range is invalidated in place but the fields keep their references and the
        // type is unchanged; updateFromRange resets them.
        if (startBlock != null) startBlock.invalidate(true);
        if (startFragment != null) startFragment.invalidate(true);
        if (startElement != null) startElement.invalidate(true);
        if (endElement != null) endElement.invalidate(true);
        if (endBlock != null) endBlock.invalidate(true);
        if (endFragment != null) endFragment.invalidate(true);
    }

    /**
     * Verifies, if the multi-partial span starts at the last position of its
     * start block and ends at the first position of its end block.
     *
     * @return <code>true</code> if the multi-partial span is aligned to
     *         block-boundaries, <code>false</code> otherwise.
     */
    public boolean isMultiPartialAligned() {
        // The type test comes first so the fragments and blocks, which are only set for spans with
        // partial parts, are dereferenced only for MULTI_PARTIAL_ONLY.
        return (type == MULTI_PARTIAL_ONLY) &&
               editorKit.getBlockToolkit().isLastPosition(startBlock, startFragment.getStartBoundary()) &&
               editorKit.getBlockToolkit().isFirstPosition(endBlock, endFragment.getEndBoundary());
    }

    /**
     * Sets all fields from the specified range.<br>
     * Depending on the content of the range, different fields will be set.<br>
     * The range is normalized before the updating of the span is performed.
     *
     * @param range the range to determine the span from.
     */
    public void updateFromRange(Range range) {
        // Every field is reset first, so a span reused for another range never keeps parts of the
        // previous classification, and a null or rootless range leaves the span UNDEFINED with all
        // fields null.
        type = UNDEFINED;

        startBlock = null;
        startFragment = null;
        startElement = null;
        endElement = null;
        endFragment = null;
        endBlock = null;


        // Clipping to the document root keeps boundaries outside the editable root from being
        // looked up as blocks.
        range = normalizeRange(range);

        if (range != null) {
            BlockRangeFinder blockFinder = editorKit.getBlockLevelIterator();

            BoundaryPoint bpStart = BoundaryPoint.boundaryOf(range, true);
            BoundaryPoint bpEnd = BoundaryPoint.boundaryOf(range, false);

            // The start boundary is looked up with the opposite flags from the end boundary; the
            // two calls are mirror images and must stay so.
            CaretRange rbStart = blockFinder.findBlockAtPosition(bpStart, false, true);
            CaretRange rbEnd = blockFinder.findBlockAtPosition(bpEnd, true, true);

            // A block only counts as partially selected when the boundary lies inside it;
            // otherwise the boundary sits between blocks and the span has a full element on that
            // side.
            if (coversBlock(rbStart, bpStart, false)) startBlock = (BlockRange) rbStart;
            if (coversBlock(rbEnd, bpEnd, true)) endBlock = (BlockRange) rbEnd;

            if ((startBlock != null) && (endBlock != null)) {
                if (startBlock.sameAs((Range) endBlock)) {
                    // Both fragments are copies of the whole range, since the selection lies
                    // within one block.
                    startFragment = new CaretRange(range);
                    endFragment = new CaretRange(range);

                    type = SINGLE_PARTIAL;
                }
                else {
                    startElement = findStartElement(rbStart);
                    endElement = findEndElement(rbEnd);

                    // If either neighbouring element cannot be found, the span stays UNDEFINED and
                    // no fragments are built.
                    if ((startElement != null) && (endElement != null)) {
                        // Elements are kept only if they lie strictly between the two partial
                        // blocks: the end block must start after the start element and the end
                        // element must end after the start block. Otherwise the blocks are
                        // adjacent and only the two partial parts remain.
                        if ((BoundaryPoint.compare(endBlock.getStartContainer(), endBlock.getStartOffset(),
                                                   startElement.getStartContainer(), startElement.getStartOffset()) > 0) &&
                            (BoundaryPoint.compare(endElement.getEndContainer(), endElement.getEndOffset(),
                                                   startBlock.getEndContainer(), startBlock.getEndOffset()) > 0)) {

                            type = MULTI_MIXED_BOTH_PARTIAL;
                        }
                        else {
                            startElement = null;
                            endElement = null;

                            type = MULTI_PARTIAL_ONLY;
                        }

                        // The start fragment runs from the selection start to the end of the start
                        // block, and the end fragment from the start of the end block to the
                        // selection end.
                        startFragment = new CaretRange(range.getStartContainer(), range.getStartOffset(),
                                                       startBlock.getEndContainer(), startBlock.getEndOffset());
                        endFragment = new CaretRange(endBlock.getStartContainer(), endBlock.getStartOffset(),
                                                     range.getEndContainer(), range.getEndOffset());
                    }
                }
            }
            else if (startBlock != null) {
                if (rbEnd == null) {
                    // The end boundary is not inside any block, so the nearest block before it is
                    // searched and the element preceding it is taken as the last full element.
                    rbEnd = blockFinder.findBlockAtPosition(bpEnd, false, false);
                    rbEnd = findEndElement(blockFinder.getBlockOf(rbEnd));
                }

                if (rbEnd != null) {
                    // A start block that the range covers entirely is treated as a full element
                    // instead of a partial part.
                    if (isBlockWithinRange(startBlock, range)) {
                        startElement = startBlock;
                        startBlock = null;
                        endElement = rbEnd;

                        if (endElement.sameAs((Range) startElement)) type = SINGLE_FULL;
                        else type = MULTI_FULL_ONLY;
                    }
                    else if (rbEnd.sameAs((Range) startBlock)) {
                        // The end block is a separate copy of the start block, so invalidating one
                        // in clear() does not affect the other.
                        endBlock = new BlockRange(startBlock, editorKit);

                        startFragment = new CaretRange(range.getStartContainer(), range.getStartOffset(),
                                                       startBlock.getEndContainer(), startBlock.getEndOffset());
                        // Both fragments span from the selection start to the end of the block, so
                        // the selection is treated as reaching the block end.
                        endFragment = new CaretRange(range.getStartContainer(), range.getStartOffset(),
                                                     endBlock.getEndContainer(), endBlock.getEndOffset());

                        type = SINGLE_PARTIAL;
                    }
                    else {
                        startElement = findStartElement(rbStart);
                        endElement = rbEnd;

                        startFragment = new CaretRange(range.getStartContainer(), range.getStartOffset(),
                                                       startBlock.getEndContainer(), startBlock.getEndOffset());

                        type = MULTI_MIXED_START_PARTIAL;
                    }
                }
            }
            else if (endBlock != null) {
                if (rbStart == null) {
                    // The mirror image of the end-side lookup: the block after the start boundary
                    // is searched and the element following it is taken as the first full element.
                    rbStart = blockFinder.findBlockAtPosition(bpStart, true, false);
                    rbStart = findStartElement(blockFinder.getBlockOf(rbStart));
                }

                if (rbStart != null) {
                    if (rbStart.sameAs((Range) endBlock)) {
                        startBlock = new BlockRange(endBlock, editorKit);

                        // Both fragments span from the block start to the selection end, so the
                        // selection is treated as starting at the block start.
                        startFragment = new CaretRange(startBlock.getStartContainer(), startBlock.getStartOffset(),
                                                       range.getEndContainer(), range.getEndOffset());
                        endFragment = new CaretRange(endBlock.getStartContainer(), endBlock.getStartOffset(),
                                                     range.getEndContainer(), range.getEndOffset());

                        type = SINGLE_PARTIAL;
                    }
                    else {
                        startElement = rbStart;
                        endElement = findEndElement(rbEnd);

                        endFragment = new CaretRange(endBlock.getStartContainer(), endBlock.getStartOffset(),
                                                     range.getEndContainer(), range.getEndOffset());

                        type = MULTI_MIXED_END_PARTIAL;
                    }
                }
            }
            else {
                if (rbStart == null) {
                    // Neither boundary lies inside a block, so both ends are resolved to the
                    // nearest full elements; if either is missing the span stays UNDEFINED.
                    rbStart = blockFinder.findBlockAtPosition(bpStart, true, false);
                    rbStart = findStartElement(blockFinder.getBlockOf(rbStart));
                }
                if (rbEnd == null) {
                    rbEnd = blockFinder.findBlockAtPosition(bpEnd, false, false);
                    rbEnd = findEndElement(blockFinder.getBlockOf(rbEnd));
                }

                if ((rbStart != null) && (rbEnd != null)) {
                    startElement = rbStart;
                    endElement = rbEnd;

                    if (startElement.sameAs((Range) endElement)) type = SINGLE_FULL;
                    else type = MULTI_FULL_ONLY;
                }
            }
        }
    }


    public boolean equals(Object obj) {
        if (obj == this) return true;
        else if (obj instanceof RangeSpan) {
            RangeSpan rs = (RangeSpan)obj;
            return (rs.type == type) &&
                   GeneralUtils.isEqual(rs.startBlock, startBlock) &&
                   GeneralUtils.isEqual(rs.endBlock, endBlock) &&
                   GeneralUtils.isEqual(rs.startFragment, startFragment) &&
                   GeneralUtils.isEqual(rs.endFragment, endFragment) &&
                   GeneralUtils.isEqual(rs.startElement, startElement) &&
                   GeneralUtils.isEqual(rs.endElement, endElement);
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        // The type is multiplied by a fixed odd constant so spans with equal parts but different
        // types hash differently; the parts are combined by XOR, so their order does not matter.
        int h = 613566757 * type;

        if (startBlock != null) h ^= startBlock.hashCode();
        if (startFragment != null) h ^= startFragment.hashCode();
        if (startElement != null) h ^= startElement.hashCode();
        if (endBlock != null) h ^= endBlock.hashCode();
        if (endFragment != null) h ^= endFragment.hashCode();
        if (endElement != null) h ^= endElement.hashCode();

        return h;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append(GeneralUtils.getClassSimpleName(getClass()));
        buff.append("[type=");
        buff.append(typeName(type));
        buff.append(",startBlock=");
        buff.append(startBlock);
        buff.append(",startFragment=");
        buff.append(startFragment);
        buff.append(",startElement=");
        buff.append(startElement);
        buff.append(",endBlock=");
        buff.append(endBlock);
        buff.append(",endFragment=");
        buff.append(endFragment);
        buff.append(",endElement=");
        buff.append(endElement);
        buff.append("]");

        return buff.toString();
    }


    /**
     * Restricts the range to the document root it belongs to.
     *
     * @param range the range to normalize.
     * @return the normalized range, or <code>null</code> if there is no range or document root.
     */
    private Range normalizeRange(Range range) {
        if (range != null) {
            // The document root is looked up from the range's own root node; a range outside any
            // editor document yields null, which leaves the span UNDEFINED.
            Node root = editorKit.getDocumentRoot(DomDisplayUtils.getRootNode(range));

            if (root != null) {
                Range rootRange = CaretRange.ofNode(root);
                Range normalRange = DomDisplayUtils.intersect(rootRange, range);

                return normalRange;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    private boolean coversBlock(Range blockRange, BoundaryPoint bp, boolean start) {
        if (blockRange instanceof BlockRange) {
            BlockRange brange = (BlockRange)blockRange;

            // A block made only of an element boundary and the single-NBSP marker has no inner
            // text position, so the range is checked as covering the boundary with its direction
            // taken from the start flag instead of as containing it.
            if (brange.isElementBoundary() && brange.isSingleNBSP2()) {
                return DomDisplayUtils.coversBoundary(blockRange, bp.getContainer(), bp.getOffset(), start, !start);
            }
            else {
                return DomDisplayUtils.containsBoundary(blockRange, bp);
            }
        }

        return false;
    }

    /**
     * Returns the block after the given one, or, if there is none, the block after the nearest
     * enclosing block that has a following sibling block, climbing no higher than the document
     * root. Returns null when nothing follows.
     */
    private CaretRange findStartElement(Range block) {
        if (block != null) {
            BlockRangeFinder blockFinder = editorKit.getBlockLevelIterator();
            CaretRange br = blockFinder.findNextBlock(block);

            if (br != null) return br;
            else {
                br = blockFinder.getBlockOf(block);

                while ((br != null) && !editorKit.isDocumentRoot(br)) {
                    CaretRange br2 = blockFinder.findNextBlock(br);

                    if (br2 != null) return br2;
                    else br = blockFinder.getBlockOf(br);
                }

                return null;
            }
        }
        else return null;
    }

    /**
     * The mirror of findStartElement: returns the previous block, or the previous block of the
     * nearest enclosing block, stopping at the document root.
     */
    private CaretRange findEndElement(Range block) {
        if (block != null) {
            BlockRangeFinder blockFinder = editorKit.getBlockLevelIterator();
            CaretRange br = blockFinder.findPreviousBlock(block);

            if (br != null) return br;
            else {
                br = blockFinder.getBlockOf(block);

                while ((br != null) && !editorKit.isDocumentRoot(br)) {
                    CaretRange br2 = blockFinder.findPreviousBlock(br);

                    if (br2 != null) return br2;
                    else br = blockFinder.getBlockOf(br);
                }

                return null;
            }
        }
        else return null;
    }

    private boolean isBlockWithinRange(BlockRange block, Range range) {
        // A collapsed range selects no content, so it never covers a block.
        if ((block != null) && (range != null) && !range.getCollapsed()) {
            // A block holding only the single-NBSP marker has no inner content to compare against
            // and counts as covered.
            if (block.isSingleNBSP2()) return true;
            else {
                CaretRange r1 = block.getStartRange();
                CaretRange r2 = block.getEndRange();

                // The block counts as covered when the range starts at or before the block's start
                // range and ends at or after its end range.
                return (r1 != null) && (r2 != null) &&
                       (BoundaryPoint.compare(r1.getStartContainer(), r1.getStartOffset(),
                                              range.getStartContainer(), range.getStartOffset()) >= 0) &&
                       (BoundaryPoint.compare(range.getEndContainer(), range.getEndOffset(),
                                              r2.getEndContainer(), r2.getEndOffset()) >= 0);
            }
        }
        else return false;
    }


    private static String typeName(int type) {
        switch (type) {
            case UNDEFINED:
                return "UNDEFINED";
            case SINGLE_PARTIAL:
                return "SINGLE_PARTIAL";
            case SINGLE_FULL:
                return "SINGLE_FULL";
            case MULTI_PARTIAL_ONLY:
                return "MULTI_PARTIAL_ONLY";
            case MULTI_FULL_ONLY:
                return "MULTI_FULL_ONLY";
            case MULTI_MIXED_START_PARTIAL:
                return "MULTI_MIXED_START_PARTIAL";
            case MULTI_MIXED_END_PARTIAL:
                return "MULTI_MIXED_END_PARTIAL";
            case MULTI_MIXED_BOTH_PARTIAL:
                return "MULTI_MIXED_BOTH_PARTIAL";
            default:
                // Unknown type values appear as "null" in toString.
                return null;
        }
    }

}
