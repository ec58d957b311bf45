package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Finds or creates a twin of the anchor at the requested flow position, copying ancestors up the
 * parent chain where needed.
 */
final class CopyAdoption extends MergeStep {

    private LayoutBox copyTarget;

    private LayoutBox firstWrapper = null;

    private LayoutBox firstCopy = null;

    public CopyAdoption(ViewRoot context) {
        super(context);
    }

    public void setAnchor(LayoutBox anchor) {
        this.current = anchor;
    }

    public LayoutBox getAnchor() {
    	return current;
    }

    public void setCopyTarget(LayoutBox copyTarget) {
        this.copyTarget = copyTarget;
    }

    public LayoutBox getCopyTarget() {
    	return copyTarget;
    }

    @Override
    protected LayoutBox resolveTarget(LayoutBox anchor) {
        // The target comes from adoptElement in mergeInto, so no target is resolved up front.
        return null;
    }

    @Override
    protected LayoutBox mergeInto(LayoutBox anchor, LayoutBox target, boolean layout) {
		return adoptElement(anchor, getPosition(), layout);
	}

    /**
     * The order of checks matters. The view root ends the climb up the parent chain, and
     * multi-column boxes are tested before generated containers and tables.
     */
    private LayoutBox adoptElement(LayoutBox box, FlowType position, boolean layout) {
    	if (box == null) {
	        return null;
	    }
    	if (box.isViewRoot()) {
    		return box;
    	}
    	// The parent of a spanning column from the parent context falls through to the default
    	// handling instead.
    	if (box.isMultiColumn() && !isSpanningFirstChild(box)) {
    		return adoptForPosition(box, position);
    	}
        if (box.isGenerated()) {
	        return adoptContainer((Container2)box, position, layout);
   	    }
        if (box.isTable()) {
	        return adoptOrWrap(box, position, layout);
   	    } else {
   	        return adoptRelative(box, position, layout);
   	    }
	}

	/**
	 * Tests whether the box is the parent of the spanning column box of the parent context.
	 * Such a box is not handled by its flow position but by the default handling.
	 */
	private boolean isSpanningFirstChild(LayoutBox box) {
		return 	getParentContext() != null &&
				getParentContext().getBox().isColumn() &&
				((ColumnBox)getParentContext().getBox()).isSpanning() &&
				box == getParentContext().getBox().getParent();
	}

	private LayoutBox adoptForPosition(LayoutBox box, FlowType position) {
		// For COLUMN and NEXT the multi-column box itself is the adopter. SECOND_NEXT creates its
		// adopter as NEXT.
		if (position != FlowType.COLUMN && position != FlowType.NEXT) {
			if (position == FlowType.SECOND_NEXT) {
				position = FlowType.NEXT;
			}
			return findOrInsertTwin(box, createAdopter(box, position));
		}
		return box;
	}

	private Container2 adoptContainer(Container2 box, FlowType position, boolean layout) {
		Container2 adopted = box.getNextContainer();
	    // A new container is needed when there is no next container, the parent context carries a
	    // flag or name, or the two sides mismatch.
	    if (adopted == null
	    		|| (getParentContext() != null && (getParentContext().hasFlag() || getParentContext().hasName()))
	    		|| getFragmentBreaker().hasSideMismatch(box, adopted)) {
    	    if (box.isRegionFlowContent()) {
    	    	Container2 flow = getRenderContext().getContextBoxTreeBuilder().findFlowContainer((RegionBox)box);
    			if (flow != null) {
                    adopted = flow;
                    if (position == FlowType.PAGE || position == FlowType.COLUMN) {
    					createAdopter(box.getParent(), position);
                    }
                }
    	    } else if (box.isFootnoteArea()) {
    	    	// adopt the parent using the flow type of the region container
    			FlowType type = box.findRegionContainer(false).getBoxKind();
    			// The footnote area's parent is adopted using the region container's kind. The
    			// result then switches to that container's footnote area.
    			LayoutBox containerParent = adoptElement(box.getParent(), type, layout);
    			if (containerParent != null) {
    				adopted = (Container2)containerParent;
    				getRenderContext().getContextFootnoteLayout().getOrCreateArea(adopted, ((FootnoteArea)box).getDisplayType2());
    				adopted = adopted.getFootnoteArea();
    			}
    		} else {
				adopted = getRenderContext().getContextBoxTreeBuilder().createClone(box);
				LayoutBox parent = null;
                // Only column clones need an adopted parent. Other clones stay under the original
                // parent.
                if (box.isColumn()) {
					parent = adoptElement(box.getParent(), position, layout);
				} else {
					parent = box.getParent();
				}
    			if (box.getNextSibling() != null) {
    				if (box.getParent() == parent) {
    					parent.insertChild(adopted, box.getNextSibling());
    				} else {
	    				// When the parent differs, the clone still sits beside the original. The
	    				// pair is kept so onMerged can split it into the wrapper.
	    				box.getParent().insertChild(adopted, box.getNextSibling());
	    				// remember wrapper and copy for later repair
	    				firstWrapper = parent;
	    				firstCopy = adopted;
    				}
	    		} else {
	    			if (box.getParent() == parent) {
	    				parent.appendChild(adopted);
	    			} else {
	    				// With no next sibling and a different parent, the clone goes first in the
	    				// adopted parent.
	    				parent.prependChild(adopted);
	    			}
                }
    			adopted.layout();
    		}
		    if (getParentContext() != null && adopted != null && adopted.isColumn()
		    		&& getParentContext().hasFlag()) {
		    	((ColumnBox)adopted).setSpanning(getParentContext().getFlag());
		    }
   		}
	    if (adopted != null) {
	    	// Every adopted container is invalidated, including one reused from getNextContainer.
	    	adopted.invalidateLayoutRecursive();
	    }
	    return adopted;
	}

	private LayoutBox adoptOrWrap(LayoutBox box, FlowType position, boolean layout) {
		LayoutBox adopter = null;
		// An out-of-flow table's parent gets a twin in the adopted grandparent, and that twin
		// becomes the table's adopter.
		if (getFragmentBreaker().isOutOfFlow(box)) {
			LayoutBox parent = box.getParent();
		    // grab parent
			adopter = findOrInsertTwin(parent, adoptElement(parent.getParent(), position, layout));
		} else {
		    // create adopter for table box
			adopter = createAdopter(box, position);
	    }
		return findOrInsertTwin(box, adopter);
	}

	private LayoutBox adoptRelative(LayoutBox box, FlowType position, boolean layout) {
		LayoutBox adopter = null;
	    // The climb to the parent is always laid out. Table-cell parents are left to the cell
	    // branch of createAdopter.
	    if ((layout || getFragmentBreaker().isOutOfFlow(box))
	            && box.getParent() != null && !box.getParent().isTableCell()) {
	    	// grab parent
	    	adopter = adoptElement(box.getParent(), position, true);
	    } else {
	    	adopter = createAdopter(box, position);
	    }
		return findOrInsertTwin(box, adopter);
	}

	private LayoutBox findOrInsertTwin(LayoutBox box, LayoutBox adopter) {
    	if (box != null && adopter != null) {
	    	LayoutBox twin = box.getNextTwin();
	        // An existing next twin is reused only when sameDocument is false for it.
	        if (twin != null && !sameDocument(box, twin)) {
	            // box already adopted, link with twin
	        	boolean layout = false;
	            // A column clone becomes the new next twin and is laid out after attaching.
	            if (isSplitAcrossColumns(box, adopter, twin)) {
	                // handle column twin
	                box.insertTwin(getRenderContext().getContextBoxTreeBuilder().createClone(box));
	                twin = box.getNextTwin();
	                layout = true;
	            } else {
		            // A twin on a page with a different page name is dropped, and a new twin is
		            // created below.
		            if (adopter.isPage2() && !((PageBox)adopter).getPageName2().equals(twin.getPageArea().getPageName2())) {
		                // Verify that page name is the same
	                    twin = null;
		            }
			    }
	            if (twin != null) {
	                getRenderContext().getContextLayoutUpdater().insertBefore(adopter, twin, false);
	                if (layout) {
	                	twin.layout();
	                }
	            }
	        }
	        if (twin == null) {
	    		// create twin
		    	twin = getFragmentBreaker().insertBoxOf(box, false);
		    	if (twin != null) {
		            getRenderContext().getContextLayoutUpdater().insertBefore(adopter, twin, false);
		            twin.layout();
		            // Tables also need updateLayout after the twin's layout.
		            if (twin.isTable()) {
		            	((TableBox)twin).updateLayout(false);
		            }
		    	}
	    	}
	        return twin;
    	} else {
    		return null;
    	}
	}

	/**
	 * True when container, adopter and twin container chain as next containers and the adopter's
	 * spanning matches the source but differs from the twin's. Also true on a side mismatch.
	 */
	private boolean isSplitAcrossColumns(LayoutBox box, LayoutBox adopter, LayoutBox twin) {
		// Column twin already exists. Verify that we finally do not need a second column
	    if (adopter != null && adopter.isColumn()) {
	        Container2 container = box.getRegionContainer();
	        if (container != null && container.isColumn()) {
	            Container2 twinContainer = twin.getRegionContainer();
	            if (twinContainer != null && twinContainer.isColumn()) {
		            // both sides map to columns
	            	if (((ColumnBox)container).getNextContainer() == adopter &&
	            		((ColumnBox)adopter).getNextContainer() == twinContainer &&
	            		((ColumnBox)container).isSpanning() == ((ColumnBox)adopter).isSpanning() &&
	            		((ColumnBox)adopter).isSpanning() != ((ColumnBox)twinContainer).isSpanning()) {
	            		return true;
	                }
	            	if (getFragmentBreaker().hasSideMismatch(container, twinContainer)) {
						return true;
	            	}
	            }

	        }
	    }
		return false;
	}

	/**
	 * Tried in order: cell, row, parent cell, flex item, flex parent, floated parent, then a copy
	 * of the parent. Each delegates to another step and returns its result.
	 */
	private LayoutBox createAdopter(LayoutBox box, FlowType position) {
		if (box.isTableCell()) {
    		// create cell clone
    		BoxMover boxSplitter = new BoxMover(getRenderContext());
    		boxSplitter.setBox(((TableCell2)box).getBox());
    		boxSplitter.setPosition(position);
    		boxSplitter.setParentContext(getParentContext());
    		boxSplitter.apply();
    		return boxSplitter.getResult();
		}
		if (box.isTableRow2()) {
    		// create row clone
    		TableRow row = (TableRow)box;
    		ContentMergeStep breaker = new ContentMergeStep(getRenderContext());
    		breaker.setCurrent(row.getLayout());
    		breaker.setTargetBox(row.getNextRow());
    		breaker.setPosition(position);
		    breaker.setParentContext(getParentContext());
    		breaker.apply();
    		return breaker.getResult();
		}
		// This assumes the box has a parent. The row and cell cases above do not read it.
		if (box.getParent().isTableCell()) {
    		// create clone of the parent cell and use it as adopter
    		ParentMergeStep parent = new ParentMergeStep(getRenderContext());
    		parent.setCurrent((TableCell2)box.getParent());
    		parent.setMergeTarget(box.getNextSibling());
    		parent.setPosition(position);
    		parent.setParentContext(getParentContext());
    		parent.apply();
    		return parent.getResult();
		}
		if (FlexFormattingContext.isInFlexBlockAxis(box)) {
    		// wrap flex item
    		FloatingBoxLayout layout = new FloatingBoxLayout(getRenderContext());
    		layout.setFloatBox((FlexItem)box);
    		layout.setPosition(position);
    		layout.setParentContext(getParentContext());
    		layout.apply();
    		return layout.getResult();
		}
    	if (FlexFormattingContext.isInFlexBlockAxis(box.getParent())) {
    		// wrap parent flex item
    		FloatingBoxLayout layout = new FloatingBoxLayout(getRenderContext());
    		layout.setFloatBox((FlexItem)box.getParent());
    		layout.setFloatTarget(box.getNextSibling());
    		layout.setPosition(position);
    		layout.setParentContext(getParentContext());
    		layout.apply();
    		return layout.getResult();
    	}
		if (box.getParent().isFloated()) {
    		// wrap the floated parent, not enclosing subsequent elements
	    	WrapAdoption wrapper = new WrapAdoption(getRenderContext());
	    	wrapper.setAnchor(box.getParent());
	    	wrapper.setWrapper(box.getNextSibling());
	    	wrapper.setPosition(position);
		    wrapper.setParentContext(getParentContext());
	    	wrapper.apply();
	    	return wrapper.getResult();
		}
		// finally try copying the parent
    	CopyAdoption copy = new CopyAdoption(getRenderContext());
	    copy.setAnchor(box.getParent());
	    // The next sibling becomes the copy target, so onMerged repairs from it to the parent's
	    // last child.
	    copy.setCopyTarget(box.getNextSibling());
	    copy.setPosition(position);
		copy.setParentContext(getParentContext());
	    copy.apply();
	    return copy.getResult();
	}

	@Override
	protected void onMerged(LayoutBox split, LayoutBox target) {

        if (split == null || target == null || split == target || split.isPage2()) {
            // Nothing to split.
        	return;
        }

        // Set only when a clone was inserted under a parent other than the adopted one.
        if (firstWrapper != null) {
			// repair any copied parent up to the split box
			new BreakSplitter(firstWrapper, firstCopy, firstCopy.getParent().getLastChild()).apply();
        }

		// a table keeps the footer groups at its end (a tfoot after the tbody): its target gets
		// copies of them (mergeWith below), as when the tfoot comes before the tbody
		LayoutBox last = copyTarget != null ? copyTarget.getParent().getLastChild() : null;
		while (last != null && last.isTableRowGroup() && ((RowGroupBox) last).isFooterGroup()) {
			last = last != copyTarget ? last.getPrevSibling() : null;
		}
		if (last != null) {
            // repair any copied parent up to the roots of the existing content
			split.setHasBeenSplit(true);
			// a later part that held only a float's continuation (WrapAdoption) left the boxes
			// after the split box and its ancestors beside the float: they now follow it
			boolean floatsOnly = split.hasNextTwin() && !split.continuesInFlow();
            new BreakSplitter(target, copyTarget, last).apply();
            for (LayoutBox box = split; floatsOnly && !box.getParent().isGenerated(); box = box.getParent()) {
                new BreakSplitter(box.getParent().getNextTwin(), box.getNextSibling(), box.getParent().getLastChild()).apply();
            }
        }

        // This assumes the target is also a TableBox.
        if (split.isTable()) {
        	// merge the split table with its target
        	((TableBox)split).mergeWith((TableBox)target);
        }
	}
}
