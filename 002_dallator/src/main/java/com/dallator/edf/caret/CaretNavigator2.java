/*
 * Computes caret positions and selections for an XML document view without changing the caret:
 * callers pass a screen point, node and offset, DOM range, text offset or an existing position and
 * get back a CaretPosition or CaretSelection. Most paths end in positionToCaret, which maps a
 * BoundaryPoint to a caret through the view root's caret toolkit. Selections are built by cutting
 * a DOM range into pieces with the RangeSplitter, taking dot and mark from the first piece. Block,
 * table, list and comment structure comes from the editor kit reached through the Caret, and text
 * offsets come from the view's character sequence, walked with break iterators built on first use.
 * Hit testing asks the registered CaretLocators in order before falling back to the nearest caret.
 */
package com.dallator.edf.caret;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOptions;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretNavigator;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class is responsible for determining caret position in different scenarios. It should not modify caret status.
 */
public class CaretNavigator2
{

    /**
     * Source of the component, the editor kit, the current mark and page boundaries; the methods
     * here only read from it.
     */
    private final Caret caret;

    /**
     * Taken once from the component in the constructor and stays null if the caret had no
     * component then; viewCharSequence() instead reads the view root again on each call.
     */
    private ViewRoot viewRoot;
    /**
     * Hit-test strategies asked in insertion order by selectionAtPoint; the first non-null answer
     * wins. Null is never stored, but the same locator can be added twice.
     */
    private final ArrayList<CaretLocator> listeners = new ArrayList<>();

    /**
     * Built on first use by charBreakIterator() and reused, so every character-step and word
     * lookup shares one iterator.
     */
    private BreakIterator charBreakIterator;

    /**
     * Built on first use by wordBreakIterator() and used only by sentenceSelectionAt.
     */
    private BreakIterator wordBreakIterator;
    /**
     * Receives this navigator so it can call back into it while cutting a range into the pieces a
     * selection is made of.
     */
    private final RangeSplitter rangeSplitter = new RangeSplitter(this);

    public CaretNavigator2(Caret caret) {
        this.caret = caret;
        XMLDocumentView component = caret.getComponent();
        if (component != null) {
            this.viewRoot = component.getViewRoot();
        }

        // Registered before any other locator, so a click on a replaced element selects the whole
        // element before later locators are asked.
        addListener(new ReplacedElementResolver());
    }


    public final Caret getCaret() {
        return caret;
    }

    /**
     * Every caret built from a BoundaryPoint in this class passes through here; viewRoot must be
     * set, because it is dereferenced without a check.
     */
    public CaretPosition positionToCaret(BoundaryPoint position) {
        return viewRoot.getCaretToolkit().getCaretAt(position);
    }

    public CaretPosition caretAt(Node node, int offset) {
        return positionToCaret(new BoundaryPoint(node, offset));
    }

    /**
     * A null range gives null; otherwise the range's two ends go to resolveCaretBetween, where
     * endCaret picks which end the search starts from and the last flag is passed on as level1.
     */
    public CaretPosition caretForRange(Range range, boolean endCaret, boolean ignore) {
        if (range != null) {
            return resolveCaretBetween(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), endCaret, ignore);
        } else {
            return null;
        }
    }

    /**
     * Finds the caret closest to one end of the span that still lies in editable content. With
     * endCaret it searches forward from the start; otherwise it mirrors the search backward from
     * the end. Three tries are made in order: the block's own sub-range, a search bounded by the
     * other end, then an unbounded search. If all three find nothing the caret lands at the end
     * point. Without an editor kit the result is null.
     */
    public CaretPosition resolveCaretBetween(Node startNode, int startOffset, Node endNode, int endOffset, boolean endCaret, boolean level1) {
        CaretPosition result = null;
        XMLEditorKit editorKit = editorKit();

        if (editorKit != null) {
            BlockRangeFinder blockIterator = editorKit.getBlockLevelIterator();
            if (endCaret) {
                // Looks up the block around the start point so the first try can stay inside that
                // block.
                CaretRange block = editorKit.getBlockLevelIterator().findBlockAtPosition(new BoundaryPoint(startNode, startOffset), true, true);
                CaretRange range;
                if (block instanceof BlockRange) {
                    range = ((BlockRange)block).getRangeForward(startNode, startOffset);
                    // Accepted only when the forward sub-range ends at or before the end point,
                    // that is, when it lies fully inside the span; its start then becomes the
                    // caret.
                    if (range != null && BoundaryPoint.compare(endNode, endOffset, range.getEndContainer(), range.getEndOffset()) >= 0) {
                        return caretAt(range.getStartContainer(), range.getStartOffset());
                    }
                }
                // The bounded search is tried when level1 is set or the block passes the
                // LIST_OPTIONS_INVERSE test; it keeps the editable range inside the span.
                if (level1||blockIterator.matchesBlock(block, EditOptions.LIST_OPTIONS_INVERSE)) {
                    range = editorKit.getEditableElementIterator().findForward(startNode, startOffset, ResizeFlags.STANDARD, null, endNode, endOffset);
                    if (range != null) {
                        return caretAt(range.getStartContainer(), range.getStartOffset());
                    }
                }
                // Unbounded fallback: the found range's end is used, not its start, so the caret
                // sits after the nearest editable content ahead.
                range = editorKit.getEditableElementIterator().findForward(startNode, startOffset, ResizeFlags.STANDARD);
                if (range != null) {
                    return caretAt(range.getEndContainer(), range.getEndOffset());
                }
            } else {
                CaretRange block = editorKit.getBlockLevelIterator().findBlockAtPosition(new BoundaryPoint(endNode, endOffset), false, true);
                CaretRange range;
                if (block instanceof BlockRange) {
                    range = ((BlockRange)block).getRangeBackward(endNode, endOffset);
                    // Mirror of the forward case: the backward sub-range must start at or after
                    // the start point, and then its end is the caret.
                    if (range != null && BoundaryPoint.compare(range.getStartContainer(), range.getStartOffset(), startNode, startOffset) >= 0) {
                        return caretAt(range.getEndContainer(), range.getEndOffset());
                    }
                }
                if (level1||blockIterator.matchesBlock(block, EditOptions.LIST_OPTIONS_INVERSE)) {
                    range = editorKit.getEditableElementIterator().findBackward(endNode, endOffset, ResizeFlags.STANDARD, null, startNode, startOffset);
                    if (range != null) {
                        return caretAt(range.getEndContainer(), range.getEndOffset());
                    }
                }
                // Unbounded backward fallback, whose start becomes the caret.
                range = editorKit.getEditableElementIterator().findBackward(endNode, endOffset, ResizeFlags.STANDARD);
                if (range != null) {
                    return caretAt(range.getStartContainer(), range.getStartOffset());
                }

            }
            // Reached only when every search returned null; the caret falls back to the raw end
            // point.
            result = caretAt(endNode, endOffset);
        }
        return result;
    }

    /**
     * Null range gives null; the dot is resolved backward from the range end because endCaret is
     * false.
     */
    public CaretSelection selectionForRange(Range range) {
        if (range != null) {
            return selectionBetweenNodes(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), false);
        }
        return null;
    }

    public CaretSelection selectionBetweenPoints(BoundaryPoint start, BoundaryPoint end) {
        if (start != null && end!=null) {
            return selectionBetweenNodes(start.getNode(), start.getOffset(), end.getNode(), end.getOffset(), false);
        } else {
            return null;
        }
    }

    public CaretSelection selectionBetween(Node startNode, int startOffset, Node endNode, int endOffset) {
        return selectionBetweenNodes(startNode, startOffset, endNode, endOffset, false);
    }

    /**
     * Builds a selection straight from already split ranges, so no splitting is done here. With
     * setStartBoundary the dot is resolved backward over the first range and the mark is put at
     * that range's start; without it only the range list is set. Null or empty input gives null.
     */
    public CaretSelection selectionForRanges(CaretRange [] ranges, boolean setStartBoundary) {
        if (ranges != null && ranges.length > 0) {
            CaretSelection result = new CaretSelection();
            if (setStartBoundary) {
                result.setDot(caretForRange(ranges[0], false, true));
                result.setMark(caretAt(ranges[0].getStartContainer(), ranges[0].getStartOffset()));
            }
            result.setRangeList(ranges);
            return result;
        } else {
            return null;
        }
    }

    /**
     * A collapsed span, meaning same node and same offset, gives a selection holding only a dot
     * and no mark, or null if no caret exists there. Any other span is split, and dot and mark are
     * taken from the first piece only, while the whole piece list is kept as the selection's
     * ranges.
     */
    public CaretSelection selectionBetweenNodes(Node startNode, int startOffset, Node endNode, int endOffset, boolean endCaret) {
        if (startNode==endNode && startOffset==endOffset) {
            CaretPosition caret = caretAt(startNode, startOffset);
            if (caret != null) {
                CaretSelection result = new CaretSelection();
                result.setDot(caret);
                return result;
            } else {
                return null;
            }
        }
        CaretRange[] ranges = rangeSplitter.split(new CaretRange(startNode, startOffset, endNode, endOffset));
        if (ranges != null) {
            CaretRange range = ranges[0];
            if (range != null) {
                CaretSelection result = new CaretSelection();
                XMLEditorKit editorKit = editorKit();
                // The dot is left unset when the first piece's common ancestor is a replaced
                // element, or when there is no editor kit, so such a selection carries a mark and
                // ranges but no dot.
                if (ranges.length>0 && ranges[0]!=null && editorKit!=null && !editorKit.isReplacedElement(ranges[0].getCommonAncestor())) {
                        result.setDot(caretForRange(range, endCaret, true));
                }
                // The mark comes from the first piece's boundary point chosen by !endCaret, which
                // is the flag opposite the one used to resolve the dot.
                result.setMark(positionToCaret(range.getBoundaryPoint(!endCaret)));
                result.setRangeList(ranges);
                return result;
            }
        }
        return null;
    }

    /**
     * Extends the caret's current mark to newPosition, the usual shift-move case. It gives null
     * when there is no mark, or when mark and new position lie in different comment bodies, so a
     * selection never crosses a comment boundary. A caller may pass newRange to override the span
     * built from mark to position.
     */
    CaretSelection selectionFromMark(CaretPosition newPosition, CaretRange newRange) {
        CaretSelection result = null;
        if (newPosition != null) {
            XMLEditorKit editorKit = editorKit();
            CaretPosition oldPosition = caret.getCurrentMark(newPosition);
            if (oldPosition!=null && !isDifferentComment(oldPosition, newPosition, editorKit)) {
                if (newRange == null) {
                    newRange = new CaretRange(oldPosition, newPosition);
                }

                CaretRange[] ranges = rangeSplitter.split(newRange);
                if (ranges != null && ranges.length > 0) {
                    CaretRange range = ranges[0];
                    if (range != null) {
                        // When the whole span splits into one piece inside a replaced element, the
                        // dot is dropped and only mark and ranges remain, matching
                        // selectionBetweenNodes.
                        if (ranges.length==1 && editorKit!=null && editorKit.isReplacedElement(range.getCommonAncestor())) {
                            newPosition = null;
                        }

                        result = new CaretSelection();
                        result.setDot(newPosition);
                        result.setMark(oldPosition);
                        result.setRangeList(ranges);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Comment bodies are compared by reference. Two positions outside any comment both give null
     * and count as the same, so the method returns false for them.
     */
    private boolean isDifferentComment(CaretPosition oldPosition, CaretPosition newPosition, XMLEditorKit editorKit) {
        CommentToolkit commentToolkit = editorKit.getCommentToolkit();
        return commentToolkit.getCommentBodyAt(oldPosition) != commentToolkit.getCommentBodyAt(newPosition);
    }

    public void addListener(CaretLocator caretLocator) {
        if (caretLocator !=null) {
            listeners.add(caretLocator);
        }
    }

    public void removeListener(CaretLocator caretLocator) {
        if (caretLocator !=null) {
            listeners.remove(caretLocator);
        }
    }


    /**
     * The toolkit's nearest point is cast to BoundaryPoint and then turned into a caret. Without a
     * view root the result is null.
     */
    public CaretPosition caretAtPoint(int x, int y) {
        if (viewRoot != null) {
            BoundaryPoint point = (BoundaryPoint)viewRoot.getCaretToolkit().findNearestPoint(viewRoot, x, y);
            return positionToCaret(point);
        } else {
            return null;
        }
    }

    /**
     * Needs an initialized view root and a box under the point. Each locator gets the coordinates
     * and the box, and the first non-null selection is returned. If none answers, a collapsed
     * selection at the nearest caret is built. If no box is hit the result is null.
     */
    public CaretSelection selectionAtPoint(int x, int y) {
        if (viewRoot != null && viewRoot.isInitialized()) {
            Box view = viewRoot.findBoxViewNode(x, y);
            if (view != null) {
                int count = listeners.size();
                CaretSelection result;
                for (int i=0; i< count; i++) {
                    result = listeners.get(i).locate(x, y, view);
                    if (result != null) {
                        return result;
                    }
                }

                CaretPosition position = caretAtPoint(x, y);
                if (position != null) {
                    result = new CaretSelection();
                    result.setDot(position);
                    return result;
                }
            }
        }
        return null;
    }


    /**
     * Negative offsets give null. The caret is taken from the box that ends at offset-1, so offset
     * 3 asks for the box ending at character 2, which puts the caret after that character.
     */
    public CaretPosition caretAtOffset(int offset) {
        if (viewRoot != null && offset>=0) {
            AbstractViewSequence sequence = (AbstractViewSequence)viewRoot.getViewCharSequence();
            if (sequence != null) {
                return sequence.endBoxAt(offset-1);
            }
        }
        return null;
    }

    /**
     * Reversed offsets are swapped, then both are clamped into 0..length. For example (10, 4) on a
     * sequence of length 8 becomes start 4 and end 8, which selects from the start point of
     * character 4 to the end point of character 7. Equal values give a collapsed selection whose
     * mark is a copy of the dot.
     */
    public CaretSelection selectionForOffsets(int startOffset, int endOffset) {
        if (viewRoot != null) {
            ViewCharSequence sequence = viewRoot.getViewCharSequence();
            if (sequence != null) {
                int length = sequence.length();
                if (length>=0) {
                    if (startOffset>endOffset) {
                        int temp = startOffset;
                        startOffset = endOffset;
                        endOffset = temp;
                    }

                    int start = Math.min(Math.max(startOffset, 0), length);
                    int end = Math.min(Math.max(endOffset, 0), length);
                    if (start == end) {
                        CaretSelection result = new CaretSelection();
                        CaretPosition position = caretAtOffset(start);
                        if (position != null) {
                            result.setDot(position);
                            // The mark is a new CaretPosition built from the dot rather than the
                            // same object.
                            result.setMark(new CaretPosition(result.getDot()));
                            return result;
                        } else {
                            return null;
                        }
                    } else {
                        return selectionBetweenPoints(sequence.startPointAt(start), sequence.endPointAt(end-1));
                    }
                }
            }
        }
        return null;
    }

    /**
     * The XOR flips the direction in right-to-left text: moving left in LTR and moving right in
     * RTL both ask for the previous caret, and the other two cases ask for the next one.
     */
    public CaretPosition moveCaretHorizontal(CaretPosition current, boolean moveLeft) {
        if (current != null) {
            if ((moveLeft) ^ (current.getView().isRTLContext())) {
                return viewRoot.getCaretToolkit().getPreviousCaret(current);
            } else {
                return viewRoot.getCaretToolkit().getNextCaret(current);
            }
        }
        return null;
    }

    /**
     * The adjacent caret takes over the original's point value. When there is no neighbour the
     * original caret itself is returned, not null, so callers can't use null to detect the
     * document edge; only a null input gives null.
     */
    public CaretPosition caretBeside(CaretPosition caret, boolean forward) {
        if (caret != null) {
            CaretPosition sibling = viewRoot.getCaretToolkit().getAdjacentCaret(caret, forward);
            if (sibling!=null) {
                sibling.setPoint(caret.getPoint());
                return sibling;
            } else {
                return caret;
            }
        }
        return null;
    }

    /**
     * Selects the whole page holding the caret, from the first caret of the page's first leaf box
     * to the last caret of its last leaf box. It gives null if either leaf or either caret is
     * missing.
     */
    public CaretSelection selectionForCaret(CaretPosition caret) {
        if (caret != null) {
            PageBox page = pageBoxOf(caret);
            InlineBoxView firstLeaf = viewRoot.getCaretToolkit().getEdgePoint(page, true);
            InlineBoxView lastLeaf = viewRoot.getCaretToolkit().getEdgePoint(page, false);
            if (firstLeaf != null && lastLeaf != null) {
                CaretPosition firstCaret = viewRoot.getCaretToolkit().getFirstCaret((BoxView)firstLeaf);
                CaretPosition lastCaret = viewRoot.getCaretToolkit().getLastBoxCaret(lastLeaf);
                if (firstCaret != null && lastCaret != null) {
                    return selectionBetweenNodes(firstCaret.getNode(), firstCaret.getOffset(),
                            lastCaret.getNode(), lastCaret.getOffset(), false);
                }
            }
        }
        return null;
    }

    /**
     * Delegates to the Caret for the boundary of the caret's page; start picks which boundary. A
     * caret with no page gives null.
     */
    public CaretPosition pageEdgeCaret(CaretPosition caret, boolean start) {
        if (caret != null) {
            PageBox page = pageBoxOf(caret);
            if (page != null) {
                return this.caret.getBoundaryForPage(page, start);
            }
        }
        return null;
    }

    /**
     * Unlike pageEdgeCaret this does no null check of its own; adjacentPageBox gives null only
     * when the caret has no page.
     */
    public CaretPosition pageCaretAt(CaretPosition caret, boolean forward) {
        return this.caret.getBoundaryForPage(adjacentPageBox(caret, forward), true);
    }

    /**
     * Needs an editor kit. A caret whose block formatting context is absolutely positioned gets
     * the edge of that context's node, so the move stays inside it. Otherwise the edge comes from
     * the document's character sequence: the start point of offset 0, or the end point of the last
     * character. An empty sequence gives null for the end.
     */
    public CaretPosition documentEdgeCaret(CaretPosition caret, boolean start) {
        if (editorKit() != null) {
            Box context = (caret!=null) ? caret.getView().getBlockFormattingContext() : null;
            if (context != null && context.isAbsolutePositioned()) {
                return positionToCaret(BoundaryPoint.atEdge(context.getNodeOrAnonymousNode(), start, true));
            } else {
                ViewCharSequence sequence = viewCharSequence();
                if (sequence != null) {
                    if (start) {
                        return positionToCaret(sequence.startPointAt(0));
                    } else {
                        int length = sequence.length();
                        if (length>0) {
                            return positionToCaret(sequence.endPointAt(length-1));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same page choice as pageCaretAt, but the boundary is cast to BoundaryPoint and mapped to a
     * fresh caret through positionToCaret.
     */
    public CaretPosition caretOnAdjacentPage(CaretPosition caret, boolean forward) {
       return positionToCaret((BoundaryPoint)this.caret.getBoundaryForPage(adjacentPageBox(caret, forward), true));
    }


    /**
     * The forward flag picks getPreviousSibling and the backward flag picks getNextSibling. When
     * the chosen sibling is missing or is not a PageBox, the current page is returned unchanged.
     * The result is null only when the caret has no page.
     */
    private PageBox adjacentPageBox(CaretPosition caret, boolean forward) {
        PageBox page = pageBoxOf(caret);
        if (page != null) {
            if (forward) {
                Box sibling = page.getPreviousSibling();
                if (sibling instanceof PageBox) {
                    page = (PageBox)sibling;
                }
            } else {
                Box sibling = page.getNextSibling();
                if (sibling instanceof PageBox) {
                    page = (PageBox)sibling;
                }
            }
        }
        return page;
    }

    /**
     * Returns the caret at the start of the adjacent table cell.
     */

    public CaretPosition caretToAdjacentCell(CaretPosition caret, boolean forward){

        // Works only when the caret's editable block lies in a table cell. It walks sibling
        // block-level leaves until one belongs to a different cell. If that block is in another
        // cell the caret goes to that cell's start; if it is in no cell, or the walk runs out, the
        // result is null.
        if (caret != null) {
            XMLEditorKit editorKit = editorKit();
            if (editorKit != null) {
                BlockToolkit blockToolkit = editorKit.getBlockToolkit();
                TableToolkit tableToolkit = editorKit.getTableToolkit();
                Range block = editorKit.getEditableBlockElement(caret);

                if (block != null) {
                    Node cell = tableToolkit.getCellForElement(block, EditOptions.DEFAULT_OPTIONS);

                    if (cell != null) {
                        block = blockToolkit.getSiblingBlockLevelLeaf(block, forward);
                        while(block != null) {
                            Node newCell = tableToolkit.getCellForElement(block, EditOptions.DEFAULT_OPTIONS);
                            if (newCell != cell) {
                                if (newCell!=null) {
                                    return positionToCaret(BoundaryPoint.atStartOf(newCell));
                                }
                                return null;
                            } else {
                                block = blockToolkit.getSiblingBlockLevelLeaf(block, forward);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * With checkEdge, a caret that is not yet at the block's checked position first goes to the
     * block's own edge, so one call can stop inside the current block. Otherwise it moves to the
     * edge of the sibling block-level leaf that atEdge selects with true. When there is no sibling
     * it falls back to the current block's edge in the travel direction, or null if the caret is
     * already there.
     */
    public CaretPosition caretInBlock(CaretPosition caret, boolean checkEdge, boolean forward) {

        if (caret != null) {
            XMLEditorKit editorKit = editorKit();
            if (editorKit != null) {
                BlockToolkit blockToolkit = editorKit.getBlockToolkit();
                Range block = editorKit.getEditableBlockElement(caret);

                if (block != null) {
                    if (checkEdge) {
                        if (forward) {
                            if (!blockToolkit.isFirstPosition(block, caret)) {
                                return positionToCaret(BoundaryPoint.atEdge(block, true));
                            }
                        } else {
                            if (!blockToolkit.isLastPosition(block, caret)) {
                                return positionToCaret(BoundaryPoint.atEdge(block, false));
                            }
                        }
                    }
                    CaretRange sibling = blockToolkit.getSiblingBlockLevelLeaf(block, forward);
                    if (sibling != null) {
                        return positionToCaret(BoundaryPoint.atEdge(sibling, true));
                    } else if (forward) {
                        if (!blockToolkit.isFirstPosition(block, caret)) {
                            return positionToCaret(BoundaryPoint.atEdge(block, forward));
                        }
                    } else {
                        if (!blockToolkit.isLastPosition(block, caret)) {
                            return positionToCaret(BoundaryPoint.atEdge(block, forward));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the caret at the edge of the current or the adjacent block.
     * @param selection
     * @param forward
     */

    CaretPosition caretAtBlockEdge(CaretSelection selection, boolean forward) {
        // Returns null when there is no selection, editor kit or dot, or when no branch finds a
        // block.
        CaretPosition result = null;
        if (selection != null) {
            XMLEditorKit editorKit = editorKit();
            CaretPosition caret = selection.getDot();
            if (editorKit !=null && caret!=null) {
                BlockToolkit blockToolkit = editorKit.getBlockToolkit();
                Range elementBlock = editorKit.getEditableBlockElement(caret);
                Range newBlock = blockToolkit.getSiblingBlockLevelLeaf(elementBlock, forward);
                // The mark, when present, is used as the anchor, so an extended selection is
                // measured from where it began rather than from the dot.
                CaretPosition visited = (selection.getMark() != null) ? selection.getMark() : caret;


                if (forward) {
                    // A forward sibling whose end reaches the anchor or beyond gets the edge
                    // chosen by !forward. Failing that, a caret not at its block's first position
                    // goes to its own block's edge.
                    if (newBlock != null && BoundaryPoint.compare(newBlock.getEndContainer(), newBlock.getEndOffset(), visited.getNode(), visited.getOffset()) >= 0) {
                        return positionToCaret(BoundaryPoint.atEdge(newBlock, !forward));
                    } else if (!blockToolkit.isFirstPosition(elementBlock, caret)) {
                        return positionToCaret(BoundaryPoint.atEdge(elementBlock, forward));
                    }
                } else {
                    // Mirror test for backward travel: the anchor must lie at or after the
                    // sibling's start.
                    if (newBlock != null && BoundaryPoint.compare(visited.getNode(), visited.getOffset(), newBlock.getStartContainer(), newBlock.getStartOffset()) >= 0) {
                        return positionToCaret(BoundaryPoint.atEdge(newBlock, !forward));
                    } else if (!blockToolkit.isLastPosition(elementBlock, caret)) {
                        return positionToCaret(BoundaryPoint.atEdge(elementBlock, forward));
                    }
                }
                // Last resort: the sibling block's edge in the travel direction, or null when
                // there is no sibling.
                if (newBlock!=null) {
                    result = positionToCaret(BoundaryPoint.atEdge(newBlock, forward));
                }
            }
        }
        return result;
    }

    /**
     * Returns the caret at the adjacent character boundary.
     *
     * @param selection
     * @param forward
     * @param inverse
     */

    public CaretPosition caretAtBoundary(CaretSelection selection, boolean forward, boolean inverse) {
        // With inverse set, RTL text reverses the direction. The loop moves offset by offset along
        // character boundaries until findBoundary stops moving, which gives null. Positions the
        // toolkit marks as absolute generated are skipped. Other positions are checked across
        // formatting contexts: a null target gives null, and an unchanged target is returned.
        if (selection != null) {
            CaretPosition caret = selection.getDot();
            if (caret != null) {
                ViewCharSequence sequence = viewCharSequence();
                if (sequence != null && sequence.length()>0) {
                    BreakIterator charIterator = charBreakIterator();
                    CaretNavigator pointLocator = viewRoot.getCaretToolkit();

                    if (inverse && caret.getView().isRTLContext()) {
                        forward = !forward;
                    }

                    // The caret is converted to a flat text offset so boundaries can be found with
                    // the break iterator.
                    int textOffset = sequence.offsetOf(caret);
                    int currentOffset = Strings.findBoundary(sequence, textOffset, charIterator, !forward);
                    int previousOffset = textOffset;

                    while (currentOffset != previousOffset) {
                        previousOffset = currentOffset;
                        CaretPosition blockPosition = sequence.startBoxAt(currentOffset);
                        if (pointLocator.isAbsoluteGenerated(blockPosition)) {
                            currentOffset = Strings.findBoundary(sequence, currentOffset, charIterator, !forward);
                        } else {
                            CaretPosition target = pointLocator.findCaretAcrossContext(caret, blockPosition, !forward);
                            if (target == null) {
                                return null;
                            } else if (target == blockPosition) {
                                return positionToCaret(new BoundaryPoint(target));
                            } else {
                                // A target in another context is accepted only if its adjacent
                                // offset is a real break point and it is not absolute generated;
                                // otherwise the search goes on from that offset.
                                int adjacentOffset = target.getAdjacentOffset();
                                if (!Strings.isBreakPoint(sequence, adjacentOffset, charIterator)) {
                                    currentOffset = Strings.findBoundary(sequence, adjacentOffset, charIterator, !forward);
                                } else if (!pointLocator.isAbsoluteGenerated(target)) {
                                    return positionToCaret(new BoundaryPoint(target));
                                } else {
                                    currentOffset = Strings.findBoundary(sequence, adjacentOffset, charIterator, !forward);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns Selection for the complete line containing the caret.
     * @param caret
     */

    public CaretSelection lineSelectionAt(CaretPosition caret) {
        // In RTL the edge flags are swapped so lineStart and lineEnd still name the line's first
        // and last positions. The whole line is selected, or null if either edge is missing.
        if (caret != null) {
            CaretNavigator caretToolkit = viewRoot.getCaretToolkit();
            CaretPosition lineStart = caret.getView().isRTLContext() ? caretToolkit.getLineEdgeCaret(caret, false) : caretToolkit.getLineEdgeCaret(caret, true);
            if (lineStart != null) {
                CaretPosition lineEnd = caret.getView().isRTLContext() ? caretToolkit.getLineEdgeCaret(caret, true) : caretToolkit.getLineEdgeCaret(caret, false);
                if (lineEnd != null) {
                    return selectionBetweenNodes(lineStart.getNode(), lineStart.getOffset(), lineEnd.getNode(), lineEnd.getOffset(), false);
                }
            }
        }
        return null;
    }

    /**
     * Returns the caret at the edge of the current line.
     * @param currentPosition
     * @param forward
     */

    public CaretPosition caretAcrossLine(CaretPosition currentPosition, boolean forward) {
        // The flag passed is !(forward XOR rtl). Forward in LTR gives false, the flag
        // lineSelectionAt uses for the LTR line end; forward in RTL gives true.
        if (currentPosition != null) {
            return positionToCaret((BoundaryPoint)viewRoot.getCaretToolkit().getLineEdgeCaret(currentPosition, !((forward) ^ (currentPosition.getView().isRTLContext()))));
        } else {
            return null;
        }
    }


    /**
     * Returns Selection for the complete comment surrounding the caret, or for the whole document outside comments.
     * @param blockPosition
     */


    public CaretSelection commentSelection(CaretPosition blockPosition) {
        // Selects the content of the comment body under the position, or the document root when
        // the position is in no comment. Selection type 6 is set only on a non-null result.
        XMLEditorKit editorKit = this.editorKit();
        if (editorKit != null) {
            Node comment = editorKit.getCommentToolkit().getCommentBodyAt(blockPosition);
            if (comment == null) {
                comment = editorKit.getDocumentRoot();
            }
            if (comment != null) {
                CaretSelection selection = selectionBetweenNodes(comment, 0, comment, BoundaryPoint.endOffsetOf(comment), false);
                if (selection != null) {
                    selection.setSelectionType(6);
                    return selection;
                }
            }
        }
        return null;
    }


    /**
     * Returns Selection for complete block surrounding point.
     * @param point
     */


    public CaretSelection blockSelectionAt(BoundaryPoint point) {
        // Three cases in order: a list item whose first and last elements both lie inside the
        // block is selected as a whole node; otherwise a display ancestor is selected whole;
        // otherwise the block's own start and end are used. Only this last case gets selection
        // type 4.
        CaretSelection selection;
        if (point != null) {
            XMLEditorKit editorKit = this.editorKit();
            if (editorKit != null) {
                BlockRange blockRange = editorKit.getBlockToolkit().determineBlock(point);
                Node listItem = blockRange.getListItem();
                if (listItem != null) {
                    ListToolkit listToolkit = editorKit.getListToolkit();
                    if (blockRange.containsRange((Range)listToolkit.getFirstElement(listItem)) && blockRange.containsRange((Range)listToolkit.getLastElement(listItem))) {
                        return selectionForRange(new CaretRange(listItem));
                    }
                }

                Node container = blockRange.getDisplayAncestor();
                if (container != null) {
                    selection = selectionForRange(new CaretRange(container));
                } else {
                    selection = selectionBetweenPoints(blockRange.getStartPosition(), blockRange.getEndPosition());
                    if (selection != null) {
                        selection.setSelectionType(4);
                    }
                }
                return selection;
            }
        }
        return null;
    }


    /**
     * Returns Selection for complete word surrounding point.
     * @param point
     */


    public CaretSelection wordSelectionAt(BoundaryPoint point) {

        // Finds the word forward from the point's offset. The end is then narrowed to the end of
        // the editable range found between the word's first and last character, so the selection
        // stops before trailing content outside editable text. The offsets go to
        // selectionForOffsets, and type 1 is set. Empty text or no word gives null.
        if (point != null) {
            ViewCharSequence viewCharSequence = viewCharSequence();
            if (viewCharSequence != null && viewCharSequence.length() > 0) {
                int offset = viewCharSequence.offsetOf(point);
                TextRange textRange = Strings.findWordInLineForward(viewCharSequence, offset, charBreakIterator());
                if (textRange != null) {
                    int end = textRange.getEnd();
                    BoundaryPoint start = viewCharSequence.startPointAt(textRange.index);
                    BoundaryPoint stop = viewCharSequence.endPointAt(textRange.getLast());
                    CaretRange range = editorKit().getEditableElementIterator().findForward(start.getNode(), start.getOffset(), ResizeFlags.NO_RIGHT, null, stop.getNode(), stop.getOffset());
                    if (range != null) {
                        end = viewCharSequence.offsetOf(range.getEndPoint());
                    }
                    // If no editable range is found, end keeps the word's own end from textRange.
                    CaretSelection result = selectionForOffsets(textRange.index, end);
                    if (result != null) {
                        result.setSelectionType(1);
                        return result;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns Selection for complete sentence surrounding point.
     * @param point
     */

    public CaretSelection sentenceSelectionAt(BoundaryPoint point) {
        // Uses the second iterator and the backward search from the point's offset, then selects
        // the found span by offsets and tags it type 2. Empty text or no match gives null.
        CaretSelection result = null;
        if (point != null) {
            ViewCharSequence viewCharSequence = viewCharSequence();
            if (viewCharSequence != null && viewCharSequence.length() > 0) {
                int offset = viewCharSequence.offsetOf(point);
                TextRange textRange = Strings.findWordInLineBackward(viewCharSequence, offset, wordBreakIterator());
                if (textRange != null) {
                    result = selectionForOffsets(textRange.index, textRange.getEnd());
                    if (result != null) {
                        result.setSelectionType(2);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Null caret or a caret without a view gives null.
     */
    private PageBox pageBoxOf(CaretPosition caret) {
        PageBox page = null;
        if (caret != null) {
            BoxView inlineBox = caret.getView();
            if (inlineBox != null) {
                page = inlineBox.getPageBox();
            }
        }
        return page;
    }

    /**
     * Goes through the caret's component every time rather than the cached viewRoot field, so it
     * follows the component's current view root.
     */
    private ViewCharSequence viewCharSequence() {
        if (caret != null) {
            XMLDocumentView component = caret.getComponent();
            if (component != null) {
                ViewRoot viewRoot = component.getViewRoot();
                return (viewRoot != null) ? viewRoot.getViewCharSequence() : null;
            }
        }
        return null;
    }

    /**
     * Every editor-kit use in this class goes through here; a null caret gives null.
     */
    private XMLEditorKit editorKit() {
        return (caret !=null) ? caret.getEditorKit() : null;
    }

    /**
     * Built once from BreakIteratorFactory.getWordIterator and cached in the field.
     */
    private BreakIterator charBreakIterator() {
        if (charBreakIterator == null) {
            charBreakIterator = BreakIteratorFactory.getWordIterator();
        }
        return charBreakIterator;
    }

    /**
     * Built once from BreakIteratorFactory.getSentenceIterator and cached in the field.
     */
    private BreakIterator wordBreakIterator() {
        if (wordBreakIterator == null) {
            wordBreakIterator = BreakIteratorFactory.getSentenceIterator();
        }
        return wordBreakIterator;
    }

    /**
     * First locator in the list: a hit on a replaced element, such as an embedded object, selects
     * its whole node as one range with no dot or mark, because setStartBoundary is false.
     */
    final class ReplacedElementResolver implements CaretLocator {

        @Override
        public CaretSelection locate(int x, int y, Box view) {
            if (view != null && view.isReplacedElement()) {
                Node node = view.getNode();
                if (node != null) {
                    CaretRange[] ranges = new CaretRange[1];
                    ranges[0] = new CaretRange(node);
                    return selectionForRanges(ranges, false);
                }
            }
            return null;
        }
    }
}
