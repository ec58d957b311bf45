package com.dallator.xml.core.view.css.selection;

import com.dallator.util.awt.Painter;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.AttributedText;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.TextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.Annotator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * A <code>StyleRange</code> adapts specified <code>Range</code>s to boxes
 * and allows to drive repainting as well as element specific annotation of
 * formatting elements.
 *
 * The relation of each affected <code>BoxViewNode</code> to the style ranges
 * is cached at the node and decides how the node is painted and how
 * <code>AttributedString</code>s and <code>AttributedText</code>s are annotated.
 */
public class StyleRange {
    /**
     * Shared result for a matched relation with no intersecting range; one instance serves every
     * call, so callers must not write into it.
     */
    private static final Range[] emptyRanges = new Range[0];
    
    /**
     * Default overlay relations: a node is overlaid only when its cached relation is 1 or 2.
     */
    private static final short[] emptyBlockRelations = { 1, 2 };

    /**
     * The <code>ViewRoot</code> this <code>StyleRange</code> is a member of.
     */
    private ViewRoot viewRoot;

    /**
     * This <code>StyleRange</code>'s index within its <code>ViewRoot</code>.
     */
    private int index = -1;

    /**
     * This <code>StyleRange</code>'s style <code>Range</code>s.
     */
    private Range[] styleRanges;

    /** 
     * A list to temporarily hold style <code>Range</code>s which overlap
     * with a BoxView.
     */
    private final ArrayList matchedRanges = new ArrayList();

    /**
     * Associates this <code>StyleRange</code> with a <code>ViewRoot</code> 
     * (<code>StyleRangeManager</code>) at a specified index. <b>Not to be
     * called by applications!</b>
     *
     * @param viewRoot
     *            the <code>ViewRoot</code> to associate this <code>StyleRange</code> with
     * @param index
     *            this <code>StyleRange</code>'s index within the specified <code>ViewRoot</code>
     */
    final void attach(ViewRoot viewRoot, int index) {
        // Reattaching with the same root and index is skipped, so no tree walk or repaint happens
        // when nothing changed.
        if (this.viewRoot != viewRoot || this.index != index) {
            this.viewRoot = viewRoot;
            this.index = index;
            refresh(); ///< update boxes
        }
    }

    public final ViewRoot getViewRoot() {
        return viewRoot;
    }

    final int getIndex() {
        return index;
    }

    // properties
    /**
     * Selects the style <code>Range</code>s this <code>StyleRange</code> 
     * draws attention to and decorates or annotates content within
     * the style <code>Range</code>s.
     *
     * @param styleRanges
     *            either <code>null</code> or an array of style <code>Range</code>s
     */
    public final void setStyleRanges(final Range[] styleRanges) {
        // Compared by identity, so changing elements inside the same array does not refresh; a new
        // array must be passed.
        if (styleRanges != this.styleRanges) {
            this.styleRanges = styleRanges;
            refresh(); ///< update boxes
        }
    }

    public final Range[] getStyleRanges() {
        return styleRanges;
    }
    
    /**
     * Updates all affected boxes.
     */
    private void refresh() {
    	// A detached StyleRange has no tree to update; relations are computed once it is attached.
    	if (viewRoot != null) {
    		updateSubtree(viewRoot);
    	}
    }

    private void updateSubtree(BoxViewNode node) {
    	// A node in layout state 1 is skipped together with its whole subtree.
    	if (node.getLayoutState() != 1) {
	        updateNode(node);
	        BoxViewNode child = node.getFirstChild();
	        while (child != null) {
	            updateSubtree(child);
	            child = child.getNextSibling();
	        }
    	}
    }

    /**
     * Computes the containment relation between a <code>BoxViewNode</code> and
     * the <code>StyleRange</code>'s style ranges.
     * <br>
     * <br>If a <code>BoxViewNode</code>'s parent has relation 0 or 1, the
     * <code>BoxViewNode</code> gets the same relation, without
     * actually comparing the style ranges and <code>BoxViewNode</code>.
     */
    private short computeRelation(BoxViewNode node) {

        // With no style ranges every node gets relation 0, which clears its cached entry.
        if (styleRanges == null) {
            return 0;
        }
        int childCount = styleRanges.length;
        if (childCount == 0) {
            return 0;
        }

        // Relations 0 and 1 are inherited from an applicable parent without comparing ranges; this
        // relies on updateSubtree visiting parents before children.
        final BoxViewNode parent = node.getParent();
        if (appliesTo(parent)) {
            final short parentRelation = getRangeRelation(parent);

            if (parentRelation == 0 || parentRelation == 1) {
                return parentRelation;
            }
        }

        BoundaryContainer boxViewRange = ((BoxView)node).getBoxViewRange();
        if (boxViewRange == null) {
            return 0;
        }

        short styleRangeRelation = 0;

        // Each style range's relation is combined; 1 wins at once, 3 is kept only while nothing
        // stronger is seen, and 2 with 4 or 5, or 4 with 5, mixed across ranges, combine into 1 or
        // 4.
        for (int j = 0; j < childCount; j++) {
            final short relation = RangeToolkit.compareRanges(styleRanges[j], boxViewRange);

            switch (relation) {
            case 1:
                return 1;
            case 2:
                if (styleRangeRelation == 0 || styleRangeRelation == 3) {
                    styleRangeRelation = relation;
                } else if (styleRangeRelation == 4 || styleRangeRelation == 5) {
                    return 1;
                }
                break;
            case 3:
                if (styleRangeRelation == 0) {
                    styleRangeRelation = relation;
                }
                break;
            case 4:
            case 5:
                if (styleRangeRelation == 0 || styleRangeRelation == 3) {
                    styleRangeRelation = relation;
                } else if (styleRangeRelation != relation) {
                    if (styleRangeRelation == 2) {
                        return 1;
                    }
                    // Different values 4 and 5 from separate ranges collapse into 4.
                    styleRangeRelation = 4;
                }
                break;
            default :
                break;
            }
        }

        return styleRangeRelation;
    }

    /**
     * Returns <code>true</code> if a <code>BoxViewNode</code>'s style ranges are compared
     * with the argument's box ranges.
     *
     * Returns <code>false</code> for some box view types and for paged generated content.
     */
    private boolean appliesTo(BoxViewNode node) {
        // Box view types 0, 7, 10, 11 and 12 never receive a relation, and their children never
        // inherit from them.
        switch (node.getBoxViewType()) {
        case 0:
        case 7:
        case 10:
        case 11:
        case 12:
            return false;
        default :
        	return !node.isPagedGeneratedContent();
        }
    }

    /**
     * Computes and caches the containment relation for a style affecting node
     */
    void updateNode(BoxViewNode node) {
        // Only applicable nodes get a cached relation and an annotation update; others keep
        // whatever was there.
        if (appliesTo(node)) {
            setRelation(node, computeRelation(node));
            updateFormatter(node.getFormatter());
        }
    }

    /**
     * Allow performing update code overwritten by subclasses
     * 
     * @param formatter
     *            the formatter to update, may be <code>null</code>
     */
    void updateFormatter(Formatter formatter) {
    	if (formatter != null && formatter.isTextFormatter()) {
    		((TextFormatter) formatter).annotateView();
    	}
    }

    /**
     * Associates a node to the given style range, identified by
     * the range's internal index, with a range containment relation.
     *
     */
    private void setRelation(BoxViewNode node, short relation) { 
    	if (node != null) {
	        final short CONTAIN_UNKNOWN = 0; ///< no containment known
	
	        short oldStyleRange = CONTAIN_UNKNOWN;
	        short[] styleRangeRelations = node.getStyleRangeRelations();
	
	        // first clean existing entry
	        if (relation == CONTAIN_UNKNOWN) {
	            if (styleRangeRelations != null && styleRangeRelations.length > index) {
	                oldStyleRange = styleRangeRelations[index];
	                styleRangeRelations[index] = relation;
	            }
	
	        // then set cache entry
	        } else {
	            if (styleRangeRelations != null) { // check array length
	                final int length = styleRangeRelations.length;
	                // The per-node array is grown to index + 1 when shorter; existing entries for
	                // lower indexes are kept and the new slots start at 0.
	                if (length <= index) { // inflate
	                    short[] inflated = new short[index + 1];
	                    for (int i = 0; i < length; i++) {
	                        inflated[i] = styleRangeRelations[i]; // copy entries
	                    }
	                    styleRangeRelations = inflated;
	                    node.setStyleRangeRelations(styleRangeRelations);
	                } else {
	                    oldStyleRange = styleRangeRelations[index];
	                }
	            } else { // create new array
	                styleRangeRelations = new short[index + 1];
	                node.setStyleRangeRelations(styleRangeRelations);
	            }
	
	            // set new style range relation
	            styleRangeRelations[index] = relation;
	        }
	
	        // Repaint only when the cached relation actually changed, so refreshing unchanged
	        // ranges costs no painting.
	        if (relation != oldStyleRange) {
	            node.repaint();
	        }
    	}
    }

    /**
     * Gets the style range relation for a range with index of style affecting node.
     *
     * The result is cached at a style affecting node.
     *
     */
    public final short getRangeRelation(BoxViewNode node) {
    	
        if (node != null) {
            // first try to read cached values
            final short[] styleRangeRelations = node.getStyleRangeRelations();
            // A node whose array is absent or shorter than this index reads as relation 0.
            if (styleRangeRelations != null && styleRangeRelations.length > index) {
                return styleRangeRelations[index];
            }
        }

        return 0;
    }
    

    /**
     * Returns <code>true</code> if the <code>BoxViewNode</code>'s style range relation is included in the
     * argument array (i.e. is identical to one of the elements of <code>relations</code>).
     *
     * @param relations
     *            the relation values to compare the <code>BoxViewNode</code>'s relation to
     */
    private boolean matchesRelations(BoxViewNode node, short[] relations) {
        final short relation = getRangeRelation(node);

        // Relation 0 never matches, even when relations is null.
        if (relation != 0) {
            if (relations == null) { // matches all relations
                return true;
            }

            for (int j = relations.length - 1; j >= 0; j--) {
                if (relation == relations[j]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For a given <code>BoxViewNode</code> this returns the style ranges
     * which intersect the node's box view range.
     * 
     * Returns <code>null</code> if the node's relation is 0 and an empty
     * array if no style range matches.
     * 
     * The result is cached in the <code>BoxViewNode</code>'s
     * <code>styleRangeRanges</code> at this style range's index.
     */
    public final Range[] getStyleRangeRanges(BoxViewNode node) {
        // Relations 1 to 5 gather every style range intersecting the node's box range; any other
        // value leaves the list empty.
        switch (getRangeRelation(node)) {
        case 0:
            return null;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            if (styleRanges != null) { // find every matching style range
                final int count = styleRanges.length;

                if (count > 0) {
                    final BoxView style = (BoxView)node;
                    final BoundaryContainer styleRange = style.getBoxViewRange();

                    if (styleRange != null) {
                        for (int j = 0; j < count; j++) {
                            if (RangeToolkit.intersects(styleRange, styleRanges[j])) {
                            	matchedRanges.add(styleRanges[j]);
                            }
                        }
                    }
                }
            }
            break;

        default:
            break;
        }

        final int count = matchedRanges.size();

        // The shared empty array is returned without touching the node's cache.
        if (count == 0) {
            return emptyRanges;
        } else {
            Range[][] inflated = null; ///< enlarged cache
            Range[][] styles = node.getStyleRangeRanges();

            if (styles == null || styles.length <= index) { // inflate
                inflated = new Range[index + 1][];
                if (styles != null) {
                    final int length = styles.length;
                    for (int i = 0; i < length; i++) { ///< copy existing entries
                        inflated[i] = styles[i];
                    }
                }
                styles = inflated;
                node.setStyleRangeRanges(styles);
            }

            // A cached array for this index is reused when its length matches the count; a new
            // one is allocated otherwise.
            Range[] matchingRanges = styles[index];
            if (matchingRanges == null || matchingRanges.length != count) { // set style runs
            	matchingRanges = new Range[count];
            }
            
            // Get the resulting list
            matchingRanges = (Range[])matchedRanges.toArray(matchingRanges);
            // The list is a scratch buffer shared across calls, so it must be emptied before
            // returning; calls are not reentrant.
            matchedRanges.clear();
            
            // Cache results
            styles[index] = matchingRanges;
            
            return matchingRanges;
        }
    }

    // overwrite with specific implementation
    public Color getColor(BoxViewNode node) {
        return null;
    }
    public Color getBackgroundColor(BoxViewNode node) {
        return null;
    }

    /**
     * Return a color <code>null</code> if the <code>BoxViewNode</code> is not in a
     * containment situations as expressed in the argument relations.
     */
    final Color resolveBackgroundColor(BoxView boxView, short[] relations) {
        // Null when the color is invisible or the node's relation is not in relations; null
        // relations accept any non-zero relation.
        final Color color = getBackgroundColor(boxView);
        return Painter.isVisibleColor(color) && matchesRelations(boxView, relations) ? color : null;
    }

    // overwrite with specific implementation
    protected short[] getOverlayRelations(BoxView boxView) {
        return emptyBlockRelations;
    }
    protected Color getOverlayColor(BoxView boxView) {
        return null;
    }
    
    // overwrite with specific implementation
    public Annotator getAnnotator(BoxViewNode node) {
        return null;
    }

    void annotateString(AttributedString styleString, BoxView boxView) {
        // Whole-string annotation only for relations 1, 2 and 5; other relations annotate nothing
        // here.
        switch (getRangeRelation(boxView)) {
            case 1:
            case 2:
        	case 5:
        	{
        		final Annotator annotator = getAnnotator(boxView);
        		if (annotator != null) {
        			annotator.annotate(styleString);
        		}
        	}
        	break;
        }
    }

    void annotateText(AttributedText styleText, BoxView boxView) {
        // Relations 1 and 2 annotate the whole text; any other non-zero relation annotates only
        // the intersecting style ranges.
        switch (getRangeRelation(boxView)) {
        	case 0:
        		break;
	        case 1:
	        case 2:
	            styleText.annotate(getAnnotator(boxView));
	            break;
            default :
            	final Annotator annotator = getAnnotator(boxView);
                if (annotator != null) {
            		styleText.annotate(annotator, getStyleRangeRanges(boxView));
                }
             	break;
        }
    }

    public final void paintReplacedElement(Graphics2D graphics2D, BoxView node) {
        if (matchesRelations(node, getOverlayRelations(node))) {
            final Color overlayColor = getOverlayColor(node);
            if (overlayColor != null) {
                // Adding 0x7f000000 gives the half-transparent overlay alpha 0x7f, assuming the
                // color is opaque (alpha 0xff wraps to 0x7f); other alphas give a different value.
                graphics2D.setColor(new Color(overlayColor.getRGB() + 0x7f000000, true));
                final Rectangle borderBounds = node.getBorderBounds();
                graphics2D.fillRect(borderBounds.x, borderBounds.y, borderBounds.width, borderBounds.height); ///< fill overlay
            }
        }
    }

    public final void paintEmptyBlock(Graphics2D graphics2D, BoxView node) {
        if (matchesRelations(node, emptyBlockRelations)) {
            final Color overlayColor = getOverlayColor(node);
            if (Painter.isVisibleColor(overlayColor)) {
                Rectangle borderBounds = node.getBorderBounds();
                final Rectangle marginBounds = node.getMarginBounds();
                // Bounds are stretched vertically to also cover the margin box, e.g. border y
                // 10..30 with margin y 5..35 gives y 5..35, keeping border x and width.
                if (marginBounds.y < borderBounds.y || (marginBounds.y + marginBounds.height) > (borderBounds.y + borderBounds.height)) {
                    final int minY = Math.min(marginBounds.y, borderBounds.y);
                    final int maxY = Math.max(marginBounds.y + marginBounds.height, borderBounds.y + borderBounds.height);
                    borderBounds = new Rectangle(borderBounds.x, minY, borderBounds.width, maxY - minY);
                }

                if (node.paintContent(borderBounds)) {
                    node.paintBackgroundColor(graphics2D, borderBounds, new Color(overlayColor.getRGB() + 0x7F000000, true));
                }
            }
        }
    }
}
