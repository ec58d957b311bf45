package com.dallator.xml.core.view.layout;
import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.BoxLink;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.layout.model.FootnoteContainer;
import com.dallator.xml.core.view.page.FootnoteHolder;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.page.TypedContainer;
import com.dallator.xml.core.view.sidenote.Sidenote;
import com.dallator.xml.core.view.sidenote.SidenoteBox;
import com.dallator.xml.core.view.sidenote.SidenoteSpec;

// Node of the layout box tree: sibling and twin links, insertion and removal in the tree,
// ordering queries, footnote and sidenote helpers, and page-margin content handling.
public abstract class LayoutBox implements Comparable<LayoutBox> {

    private enum Edge {
        TOP,
        BOTTOM,
        CLASS_A
    }

    private LayoutBox parent;
    private LayoutBox nextSibling;
    private LayoutBox previousSibling;
    private LayoutBox firstChild;
    private LayoutBox lastChild;
    private int childCount;
    // cached position among the siblings, -1 while unknown
    private int siblingIndex = -1;
    private LayoutBox previousInChain;
    private LayoutBox nextInChain;
    private LayoutBox prevTwin;
    private LayoutBox nextTwin;
    private BoxRange twinRange;

    /**
     * Links twin on this box's nextTwin side. The range's "first" is always the end with no
     * nextTwin and "last" the end with no prevTwin, so adding after the current first end makes
     * the new twin the first.
     */
    public final void addTwinAfter( LayoutBox twin ) {
        if( twin == null || !twin.isLastTwin() || !isLastTwin() )
            throw new IllegalArgumentException( "invalid fraternal twin box" );
        if( twin.prevTwin != null || twin.nextTwin != null )
            throw new IllegalArgumentException( "box has already fraternal twins" );

        if( twinRange == null ) {
            twinRange = new BoxRange();
            twinRange.first = twin;
            twinRange.last = this;
            twinRange.count = 2;
        } else if( nextTwin == null ) {
            twinRange.first = twin;
            twinRange.count++;
        } else
            twinRange.count++;

        twin.twinRange = twinRange;
        if( nextTwin != null ) {
            nextTwin.prevTwin = twin;
            twin.nextTwin = nextTwin;
        }
        twin.prevTwin = this;
        nextTwin = twin;
    }

    /**
     * Mirror of addTwinAfter: the new twin goes on the prevTwin side and becomes "last" when this
     * box was the last end. Both boxes must pass isLastTwin and the new one must have no twin
     * links.
     */
    public final void addTwinBefore( LayoutBox twin ) {
        if( twin == null || !twin.isLastTwin() || !isLastTwin() )
            throw new IllegalArgumentException( "invalid fraternal twin box" );
        if( twin.prevTwin != null || twin.nextTwin != null )
            throw new IllegalArgumentException( "box has already fraternal twins" );

        if( twinRange == null ) {
            twinRange = new BoxRange();
            twinRange.first = this;
            twinRange.last = twin;
            twinRange.count = 2;
        } else if( prevTwin == null ) {
            twinRange.last = twin;
            twinRange.count++;
        } else
            twinRange.count++;

        twin.twinRange = twinRange;
        if( prevTwin != null ) {
            prevTwin.nextTwin = twin;
            twin.prevTwin = prevTwin;
        }
        twin.nextTwin = this;
        prevTwin = twin;
    }

    /**
     * The range object is shared by all twins. When only two remain, it is emptied and also taken
     * from the survivor, so a single box never keeps a range.
     */
    private void detachTwin() {
        if( nextTwin == null && prevTwin == null )
            return;

        if( twinRange.first == this ) {
            if( prevTwin.prevTwin != null ) {
                twinRange.first = prevTwin;
                twinRange.count--;
            } else {
                twinRange.first = null;
                twinRange.last = null;
                twinRange.count = 0;
                prevTwin.twinRange = null;
            }
        } else if( twinRange.last == this ) {
            if( nextTwin.nextTwin != null ) {
                twinRange.last = nextTwin;
                twinRange.count--;
            } else {
                twinRange.first = null;
                twinRange.last = null;
                twinRange.count = 0;
                nextTwin.twinRange = null;
            }
        } else
            twinRange.count--;
        twinRange = null;

        if( nextTwin != null )
            nextTwin.prevTwin = prevTwin;
        if( prevTwin != null )
            prevTwin.nextTwin = nextTwin;

        nextTwin = null;
        prevTwin = null;
    }

    /**
     * Hands from's place in the twin list and range to a box with no twin state; from must have at
     * least one twin.
     */
    private void transferTwin( LayoutBox from, LayoutBox to ) {
        if( from.twinRange == null
                || (from.prevTwin == null && from.nextTwin == null)
                || (to.twinRange != null || to.prevTwin != null || to.nextTwin != null) )
            throw new IllegalArgumentException( "invalid transfer boxes" );

        to.prevTwin = from.prevTwin;
        to.nextTwin = from.nextTwin;
        to.twinRange = from.twinRange;
        from.prevTwin = null;
        from.nextTwin = null;
        from.twinRange = null;

        if( to.twinRange.first == from )
            to.twinRange.first = to;
        if( to.twinRange.last == from )
            to.twinRange.last = to;
    }

    /**
     * Twin links are followed to the tail of the twin's chain.
     */
    public final <B extends LayoutBox> B getNextTwin() {
        return nextTwin != null ? nextTwin.getChainTail() : null;
    }

    /**
     * Only the first twin has a previous twin; the link is read from its chain head.
     */
    public final <B extends LayoutBox> B getPrevTwin() {
        return isFirstTwin() ? (B)((LayoutBox)getChainHead()).prevTwin : null;
    }

    /**
     * Boxes in the same chain are not twins; twins share one range object on their chain heads.
     */
    public final boolean isTwinWith( LayoutBox twin ) {
        if( twin == null || twin == this || isInSameChain( twin ) )
            return false;
        BoxRange range = ((LayoutBox)getChainHead()).twinRange;
        return range != null && range == ((LayoutBox)twin.getChainHead()).twinRange;
    }

    public final <B extends LayoutBox> B getNextBox() {
        return nextInChain != null ? (B)nextInChain : getNextTwin();
    }

    public final <B extends LayoutBox> B getPreviousBox() {
        return previousInChain != null ? (B)previousInChain : getPrevTwin();
    }

    public final <B extends LayoutBox> B getTwinHead() {
        LayoutBox head = getChainHead();
        return head.twinRange != null ? (B)head.twinRange.first : (B)head;
    }

    public final <B extends LayoutBox> B getTwinTail() {
        final LayoutBox head = getChainHead();
        if( head.twinRange != null )
            return head.twinRange.last.getChainTail();
        return getChainTail();
    }

    /**
     * Pre-order successor: first child if any, otherwise the next box after this subtree.
     */
    public final LayoutBox findNextInFlow() {
        if( hasChildren() )
            return getFirstChild();

        return findNextOutsideSubtree();
    }

    public final LayoutBox findNextOutsideSubtree() {
        if( getNextSibling() != null )
            return getNextSibling();

        LayoutBox ancestor = getParent();
        while( ancestor != null ) {
            if( ancestor.getNextSibling() != null )
                return ancestor.getNextSibling();

            ancestor = ancestor.getParent();
        }

        return null;
    }

    /**
     * Reverse pre-order: the deepest last leaf of the previous sibling, otherwise the parent.
     */
    public final LayoutBox getPrecedingInOrder() {
        if( getPrevSibling() != null )
            return getPrevSibling().getLastLeaf();

        return getParent();
    }

    public final boolean isFootnoteFragmentationNone() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_FRAGMENTATION_NONE );
    }

    private void resetFootnoteFragmentation() {
        setFlagValue( BoxFlag.IS_FOOTNOTE_FRAGMENTATION_NONE, getLayoutContext().getFootnoteLayout().isFragmentationOffFor( this ) );
    }

    /**
     * The context counter grows only when the flag is first set, so each call box is counted once.
     */
    public final void markFootnoteCall() {
        if( !hasFlag( BoxFlag.IS_FOOTNOTE_CALL ) ) {
            setFlag( BoxFlag.IS_FOOTNOTE_CALL );
            getLayoutContext().footnoteCallCount++;
        }
    }

    public final boolean isFootnoteCall() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_CALL );
    }

    public final boolean isBodylessFootnoteCall() {
        return hasFlag( BoxFlag.IS_BODYLESS_FOOTNOTE_CALL );
    }

    public final CssKeyword getFootnoteReference() {
        return (CssKeyword)getPropertyOrDefault( LayoutDataKey.FOOTNOTE_REFERENCE );
    }

    public final void markFootnoteBody() {
        if( !hasFlag( BoxFlag.IS_FOOTNOTE_BODY ) )
            setFlag( BoxFlag.IS_FOOTNOTE_BODY );
    }

    /**
     * Only the last twin of a marked box counts as the body.
     */
    public final boolean isFootnoteBody() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_BODY ) && isLastTwin();
    }

    public final boolean isBodyOfFootnote() {
        return hasNextTwin() && ((LayoutBox)getChainHead()).isFootnoteBody();
    }

    public final LayoutBox getFootnoteCallBox() {
        FootnoteHolder holder = (FootnoteHolder)getProperty( LayoutDataKey.FOOTNOTE_CALL_DATA );
        return holder != null ? holder.getOwnerBox() : null;
    }

    public final InlineTextBox getFootnoteBodyContent() {
        BoxLink link = (BoxLink)getProperty( LayoutDataKey.FOOTNOTE_BODY_DATA );
        return link != null ? link.getLayoutGroup() : null;
    }

    /**
     * Created on first use and keyed to the chain head, which must be an InlineTextBox.
     */
    public final FootnoteHolder getOrCreateFootnoteCallData() {
        FootnoteHolder footnoteData = (FootnoteHolder)getProperty( LayoutDataKey.FOOTNOTE_CALL_DATA );
        return footnoteData != null ? footnoteData : setProperty( LayoutDataKey.FOOTNOTE_CALL_DATA, new FootnoteHolder( (InlineTextBox)getChainHead() ) );
    }

    public final BoxLink getOrCreateFootnoteBodyData() {
        BoxLink footnoteData = (BoxLink)getProperty( LayoutDataKey.FOOTNOTE_BODY_DATA );
        return footnoteData != null ? footnoteData : setProperty( LayoutDataKey.FOOTNOTE_BODY_DATA, new BoxLink( getChainHead() ) );
    }

    public final boolean isFootnoteAreaFixed( boolean fixed ) {
        return isFootnoteArea() && ((FootnoteArea)this).isFixedHeight() == fixed;
    }

    public final boolean isFootnoteBlock() {
        if( isContentContainer() ) {
            TypedContainer.ContainerType type = ((TypedContainer)this).getContainerType();
            return type == TypedContainer.ContainerType.FOOTNOTE_BLOCK
                    || type == TypedContainer.ContainerType.FOOTNOTE_FLEX
                    || type == TypedContainer.ContainerType.FOOTNOTE_GRID;
        }
        return false;
    }

    public final LayoutBox getOwnerBox() {
        return getFootnoteLayout().findFootnoteAnchor( this );
    }

    public final InlineTextBox getOwnerContent() {
        LayoutBox owner = getOwnerBox();
        return owner != null ? owner.getFootnoteBodyContent() : null;
    }

    public final FootnoteArea getFootnoteArea() {
        return findFootnoteArea( false );
    }

    public final FootnoteContainer getFootnoteContainer() {
        FootnoteArea area = getFootnoteArea();
        return area != null ? area.getContainer() : null;
    }

    public final FootnoteContainer getCallFootnoteContainer() {
        return isFootnoteCall() ? getFootnoteLayout().getContainerForCall( (InlineTextBox)this ) : null;
    }

    public final boolean hasSidenoteCallPseudoElement() {
        return hasFlag( BoxFlag.HAS_RO_SIDENOTE_CALL_PSEUDO_ELEMENT );
    }

    public final boolean isSidenoteOwner() {
        return getSidenoteOwnerData() != null && getSidenoteOwnerData().getParent() == this;
    }

    public final SidenoteBox getSidenoteOwnerData() {
        Sidenote value = (Sidenote)getChainHead().getProperty( LayoutDataKey.SIDENOTE_DATA );
        if( value instanceof SidenoteBox )
            return (SidenoteBox)value;
        return null;
    }

    public final SidenoteSpec getSidenoteContentData() {
        Sidenote value = (Sidenote)getProperty( LayoutDataKey.SIDENOTE_DATA );
        if( value instanceof SidenoteSpec )
            return (SidenoteSpec)value;
        return null;
    }

    /**
     * Owner data of type SidenoteBox lives on the chain head, any other data on this box; the two
     * getters read from the matching place.
     */
    public final void setSidenoteData( Sidenote data ) {
        if( data instanceof SidenoteBox )
            getChainHead().setProperty( LayoutDataKey.SIDENOTE_DATA, data );
        else
            setProperty( LayoutDataKey.SIDENOTE_DATA, data );
    }

    public final LayoutBox getParent() {
        return parent;
    }

    /**
     * Indices are cached lazily and the cached ones always form a run starting at the first child;
     * the last sibling is answered from the parent's child count without caching.
     */
    public final int getSiblingIndex() {
        if( siblingIndex != -1 )
            return siblingIndex;

        LayoutBox prev = getPrevSibling();
        if( prev == null ) {
            siblingIndex = 0;
            return 0;
        }
        LayoutBox stop = getNextSibling();
        if( stop == null )
            return getParent().getChildCount() - 1;

        // start numbering after the nearest preceding sibling with a known index
        int order;
        LayoutBox box;
        while( true )
            if( prev.siblingIndex != -1 ) {
                order = prev.siblingIndex;
                box = prev.getNextSibling();
                break;
            } else if( (prev = prev.getPrevSibling()) == null ) {
                order = -1;
                box = getParent().getFirstChild();
                break;
            }
        do {
            box.siblingIndex = ++order;
        } while( (box = box.getNextSibling()) != stop );
        return siblingIndex;
    }

    /**
     * Clears this box and the cached siblings after it. Stopping at the first unknown index is
     * enough because known indices never follow an unknown one.
     */
    private void resetSiblingIndex() {
        siblingIndex = -1;
        LayoutBox box = getNextSibling();
        while( box != null && box.siblingIndex != -1 ) {
            box.siblingIndex = -1;
            box = box.getNextSibling();
        }
    }

    /**
     * Assumes both boxes share a parent; neighbour and first/last checks answer without computing
     * indices. Only the sign of the result is meaningful.
     */
    public final int compareOrder( LayoutBox currentBox ) {
        if( currentBox == this )
            return 0;

        LayoutBox next = getNextSibling();
        if( next == currentBox )
            return -1;

        LayoutBox prev = getPrevSibling();
        if( prev == currentBox || next == null || currentBox.isFirstSibling() )
            return 1;
        if( prev == null || currentBox.isLastSibling() )
            return -1;

        return getSiblingIndex() - currentBox.getSiblingIndex();
    }

    /**
     * Same shortcuts as compareOrder but with the sign reversed: a following box gives a positive
     * result.
     */
    public final int compareTreeOrder( LayoutBox currentBox ) {
        if( currentBox == this )
            return 0;

        if( getNextSibling() == currentBox )
            return 1;

        if( getPrevSibling() == currentBox )
            return -1;

        return currentBox.getSiblingIndex() - getSiblingIndex();
    }

    /**
     * Example: a box with two children, one of which has three children, gives 2 + 3 + 1 = 6.
     */
    public final int countDescendantsInclusive() {
        return countSubtree( this ) + 1;
    }

    private static int countSubtree( LayoutBox currentBox ) {
        int count = currentBox.getChildCount();
        LayoutBox kid = currentBox.getFirstChild();
        while( kid != null ) {
            count += countSubtree( kid );
            kid = kid.getNextSibling();
        }
        return count;
    }

    public final void appendRange( LayoutBox first, LayoutBox last ) {
        moveRange( first, last, null );
    }

    /**
     * topBox moves the siblings from the first one through this box to the end of deepest;
     * otherwise this box through the last sibling go in front of deepest's first child.
     */
    public final void insertAdjacent( boolean topBox, LayoutBox deepest ) {
        if( topBox )
            deepest.moveRange( getParent().getFirstChild(), this, null );
        else
            deepest.moveRange( this, getParent().getLastChild(), deepest.getFirstChild() );
    }

    /**
     * Moves the same sibling runs out of the parent into the grandparent, just before the parent
     * or just after it.
     */
    public final void insertAdjacentToGrandparent( boolean topBox ) {
        if( topBox )
            getParent().getParent().moveRange( getParent().getFirstChild(), this, getParent() );
        else
            getParent().getParent().moveRange( this, getParent().getLastChild(), getParent().getNextSibling() );
    }

    /**
     * first and last must share a parent, and last must be reachable from first through next
     * siblings. If it is not, the boxes already moved stay moved when the exception is thrown.
     */
    public final void moveRange( LayoutBox first, LayoutBox last, LayoutBox ref ) {
        if( first == null )
            throw new IllegalArgumentException( "start box may not be null" );
        else if( last == null )
            throw new IllegalArgumentException( "end box may not be null" );
        else if( first.getParent() == null )
            throw new IllegalArgumentException( "start box not inside the tree" );
        else if( last.getParent() == null )
            throw new IllegalArgumentException( "end box not inside the tree" );
        else if( first.getParent() != last.getParent() )
            throw new IllegalArgumentException( "start and end box are no siblings" );

        LayoutBox node = first;
        do {
            // Read before insertChild relinks node into this box.
            LayoutBox next = node.getNextSibling();
            insertChild( node, ref );
            if( node == last )
                return;
            node = next;
        } while( node != null );
        throw new IllegalArgumentException( "invalid end node" );
    }

    public final void appendChild( LayoutBox child ) {
        insertChild( child, null );
    }

    public final void insertBetween( LayoutBox child, LayoutBox ref, boolean before ) {
        if( before )
            insertChild( child, ref );
        else
            insertAfter( child, ref );
    }

    /**
     * Does nothing when either argument is null; a ref without next sibling turns this into an
     * append.
     */
    public final void insertAfter( LayoutBox child, LayoutBox ref ) {
        if( child != null && ref != null )
            insertChild( child, ref.getNextSibling() );
    }

    public final void prependChild( LayoutBox child ) {
        insertChild( child, getFirstChild() );
    }

    /**
     * Parent and outermost box are captured before detaching, since detaching clears the parent
     * link.
     */
    public final void relayoutAncestors( boolean relayout ) {
        LayoutBox basePoint = getParent();
        LayoutBox outer = getOutermostBox();
        if( relayout )
            detachFromParent();
        else
            detachChain();

        // Falls back to the outermost box when the direct parent is itself detached.
        if( basePoint.isDetached() )
            basePoint = outer;

        if( !basePoint.isViewRoot() && !basePoint.isMultiColumn() ) {
            // Positioned boxes invalidate every ancestor up to the root instead of refreshing one
            // subtree.
            if( basePoint.isPositioned() ) {
                while( basePoint != null ) {
                    basePoint.invalidateLayoutSelf();
                    basePoint = basePoint.getParent();
                }
                return;
            }
            basePoint.refreshSubtree( false );
        }
    }

    /**
     * Climbs from the parent while each ancestor may be skipped with respect to this box; returns
     * null for a box without a parent.
     */
    public final LayoutBox getOutermostBox() {
        if( getParent() != null ) {
            LayoutBox outermost = getParent();
            while( outermost.canSkipAncestor( this ) )
                outermost = outermost.getParent();
            return outermost;
        }
        return null;
    }

    /**
     * A rendered box or pseudo wrapper with at most one child can be skipped. A pseudo wrapper
     * with more children can still be skipped when every other child has a pseudo class.
     */
    private boolean canSkipAncestor( LayoutBox box ) {
        boolean pseudoWrap = isPseudoWrapper();
        if( isRendered() || pseudoWrap ) {
            if( getChildCount() <= 1 )
                return true;
            if( pseudoWrap ) {
                LayoutBox kid = getFirstChild();
                while( kid != null ) {
                    if( kid.hasAnyPseudoClass() || kid == box )
                        kid = kid.getNextSibling();
                    else
                        return false;
                }
                return true;
            }
        }
        if( !hasTwin() && getPrevTwin() != null && getNextTwin() != null && getChildCount() <= 1 ) {
            LayoutBox parent1 = getParent();
            if( parent1 != null && parent1.isStackingContext() ) {
                LayoutBox next1 = parent1.getNextSibling();
                if( next1 != null && next1.isBreakable() && !next1.isStackingContext() ) {
                    LayoutBox prev1 = parent1.getPrevSibling();
                    return prev1 != null && prev1.isBreakable() && !prev1.isStackingContext();
                }
            }
        }
        return false;
    }

    /**
     * A child that still has a parent is unlinked there first, so a box is never in two child
     * lists. ref, if given, must be a child of this box.
     */
    public final void insertChild( LayoutBox child, LayoutBox ref ) {
        if( child == null )
            throw new IllegalArgumentException( "child box may not be null" );
        if( isDetached() || child.isDetached() )
            throw new IllegalStateException( "box is already detached" );
        if( child == this || isAncestorOf( child ) )
            throw new IllegalArgumentException( "child box may not be an ancestor" );

        if( child.getParent() != null )
            child.removeFromParent( false );

        getLayoutContext().treeChanges.modCount++;

        if( ref != null ) {
            if( ref.getParent() != this )
                throw new RuntimeException( "invalid reference child box" );

            if( ref == firstChild )
                firstChild = child;
            else
                ref.previousSibling.nextSibling = child;

            child.previousSibling = ref.previousSibling;
            child.nextSibling = ref;
            ref.previousSibling = child;
        } else if( firstChild == null ) {
            firstChild = child;
            lastChild = child;
        } else {
            lastChild.nextSibling = child;
            child.previousSibling = lastChild;
            lastChild = child;
        }

        childCount++;
        child.parent = this;
        // Runs after linking so the new child and every cached index after it are recomputed on
        // the next query.
        child.resetSiblingIndex();
        // The page-margin flag is copied onto the whole inserted subtree and cleared again on
        // removal.
        if( isPageMarginContent() )
            markPageMarginContent( child );
        // Called last, so the hook sees a fully linked tree.
        onChildAdded( child );
    }

    public final void removeFromParent( boolean fullDetach ) {
        if( parent == null )
            return;

        getLayoutContext().treeChanges.modCount++;
        // Must run while nextSibling is still linked, so the following siblings' cached indices
        // are dropped before the chain changes.
        resetSiblingIndex();

        if( nextSibling != null )
            nextSibling.previousSibling = previousSibling;
        else
            parent.lastChild = previousSibling;

        if( previousSibling != null ) {
            previousSibling.nextSibling = nextSibling;
            previousSibling = null;
        } else
            parent.firstChild = nextSibling;

        nextSibling = null;
        parent.childCount--;

        // Kept so the removal hook can still be told which parent lost the child after parent is
        // nulled.
        LayoutBox oldParent = parent;
        parent = null;

        if( oldParent.isPageMarginContent() )
            clearPageMarginContent( this );

        // Only a full detach also drops the twin links; a plain removal, as done when moving a
        // box, keeps them.
        if( fullDetach ) {
            removeTwin();
            detachTwin();
        }
        oldParent.onChildRemoved( this );
    }

    protected void onChildAdded( final LayoutBox child ) {
        //sub-class hook
    }

    protected void onChildRemoved( final LayoutBox child ) {
        //sub-class hook
    }

    public boolean isPageMarginContent() {
        return hasFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
    }

    /**
     * Null unless this box carries the page-margin flag.
     */
    public final PageMarginBox getPageMarginContent( boolean parents ) {
        return isPageMarginContent() ? (PageMarginBox)findAncestorOrSelf( box -> box.isPageMargin(), parents ) : null;
    }

    private void markPageMarginContent( LayoutBox box ) {
        box.setFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
        LayoutBox child = box.getFirstChild();
        while( child != null ) {
            markPageMarginContent( child );
            child = child.getNextSibling();
        }
    }

    private void clearPageMarginContent( LayoutBox box ) {
        box.clearFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
        LayoutBox child = box.getFirstChild();
        while( child != null ) {
            clearPageMarginContent( child );
            child = child.getNextSibling();
        }
    }

    public final boolean isAtSide( FlowType target, boolean top ) {
        return breaksAt( target, top ? Edge.TOP : Edge.BOTTOM );
    }

    public final boolean isAtSideClassA( FlowType target ) {
        return breaksAt( target, Edge.CLASS_A );
    }

}
