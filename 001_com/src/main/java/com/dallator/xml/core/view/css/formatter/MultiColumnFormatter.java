package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.SystemToolkit;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.MultiColumnData;
import com.dallator.xml.core.view.css.multicolumn.ColumnBalancer;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeInternal;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * This Formatter allows to layout its BoxViewNode's children in a specified
 * number of horizontal columns with a specified gap width and column width.
 */
public class MultiColumnFormatter extends Formatter
{
    public static final int RO_COLUMN_COUNT_DEFAULT_VALUE = 1;
    /**
     * The height available for the columns
     */
    private int                    columnHeight = 0;
    /**
     * Flag to indicate we are performing balancing
     */
    private boolean                balancing = false;
    /**
     * Instance of ColumnBalancer to perform balancing of columns
     */
    private ColumnBalancer         columnBalancer = null;
    /**
     * To make balancing easier introduce balancing modification.
     * While balancing it is added to the pending height.
     */
    private int                    balancingModification = 0;
    /**
     * Height of the currently layouted column row.
     */
    private int                    pendingHeight = 0;
    private boolean spannerSplitAllowed = true;


    /**
     * Constructor is chained to the Formatter # Formatter(
     * BoxView ) superconstructor.
     */
    public MultiColumnFormatter( BoxView boxViewNode ) {
    	super( boxViewNode );
    	this.columnBalancer = new ColumnBalancer( this);
    }
    
    /**
     * Updates the column settings from the CSS properties -ro-column-gap
     *                             -ro-column-fill
     *                             -ro-column-rule-color
     *                             -ro-column-rule-style
     *                             -ro-column-rule-width
     */
    @Override
    public void updateFormatterStyle() {
    	super.updateFormatterStyle();
        updateColumnGap();
        updateColumnFill();
        updateColumnRule();
    
    }
    
    /**
     * Computes the positions of the column rules. If there are no children or
     * the column rule is not fully defined the rules are removed.
     * 
     * TODO
     *      currently uses the height from the start of the line up the the bottom of the first box of the next line.
     *      this could break in several cases:
          *      -total height of columns is greater than given height
          *      -row contains dividable boxes of different height --> this gives wrong hrule positions 
     * 
     */
    public void computeHorizontalRulePositions() {
    	
    	BoxView boxView = this.getView();
    	MultiColumnData columnData = boxView.getMultiColumnData();
    	Rectangle contentRect = boxView.getBoxData().getContent();
    	
    	//If no children or no definition, remove old hrules
    	if( !boxView.hasChildren() || !columnData.isColumnRuleFullyDefined()) {
    		// Passing null clears any rules from an earlier layout, so stale rules are never
    		// painted.
    		columnData.setHorizontalRulePositions( null);
    		return;
    	}
    
    	
    	float pixelDensityFactor = boxView.getViewRoot().getPageSizeMultiplier();
    	// Column and gap widths are scaled by the page size multiplier so the rule positions match
    	// the painted size. The rule width itself is used unscaled.
    	int columnWidth = (int) (pixelDensityFactor * columnData.getUsedColWidth());
    	int gapWidth = (int) (pixelDensityFactor * columnData.getUsedGapWidth());
    	int lineXStride = columnWidth + gapWidth;
    	// Centers the rule inside the gap. For example, a 20px gap and a 4px rule leave 8px on
    	// each side of the rule.
    	int leadingSpace = (gapWidth - columnData.getColumnRuleWidth().getPixel()) / 2;  
    	
    	boolean lrDirection = boxView.isLeftToRightDirection();
    	int xPosition = 0; 
    	if( lrDirection ) { 
    		// begin of first rule, add gap off first column
    		xPosition = contentRect.x + columnWidth + leadingSpace;
    	}
    	else {
    		// ( contentRect.x + contentRect.width ) == end of this column  
    		xPosition = contentRect.x + contentRect.width - columnWidth - gapWidth + leadingSpace;
    	}
    	
    	// The rules span the content rectangle of the padding box, not the box data content rect
    	// used for x.
    	ArrayList<ColumnRule> computedRules = computeColumnRules( xPosition, 
    			boxView.getPaddingEdge().getContentRectangle( boxView.getPaddingRectangle()).y, 
    			lineXStride, 
    			boxView.getPaddingEdge().getContentRectangle( boxView.getPaddingRectangle()).height, 
    			lrDirection );
    		
    	columnData.setHorizontalRulePositions( computedRules );
    	
    	return;
    }
    
    /**
     * helper method for computing horizontal rule positions to reduce code duplication 
     * @param xPositionInitial x position of the first rule in a row
     * @param yPosition top of the first row
     * @param lineXStride distance between two rules
     * @param height total height available for the rules
     * @param lrDirection true for left to right direction
     * @return the computed column rules
     */
    private ArrayList<ColumnRule> computeColumnRules( int xPositionInitial, int yPosition, int lineXStride, int height, boolean lrDirection ) {
    	
    	BoxView boxView = this.getView();
    	int xPosition = xPositionInitial;
    	int yPositionInitial = yPosition;
    	ArrayList<ColumnRule> aResult = new ArrayList<ColumnRule>();	    	
    	
    	//neded to determine length of rules later on
    	int aRuleGroupStart = 0;
    	
	    //current column or spanner
	    ColumnBox aCurrentColumn = null;
	    //next column or spanner needed to determine spanners
	    ColumnBox aNextColumn = null;
	    
	    //model the width layouting here, needed to space rules out
	    int columnsConsumedInRow = 0;
	    
	    //is needed to prevent rule computation after spanner in the last row
	    boolean spannerLastInLine = false;
	    
	    int totalColumns =  boxView.getMultiColumnData().getUsedColCount();
	    int totalChildCount = boxView.getChildCount();
	    int processedChildCount = 0;
	    
	    ColumnRule currentRule = null;
	    
	    //get first column or spanner for below
	    aCurrentColumn = (ColumnBox) ( ( ColumnBox ) boxView.getFirstChild());
	    // The caller has already checked hasChildren(), so the first child exists. Every child is
	    // expected to be a ColumnBox.
	    aNextColumn = ( ColumnBox) ( ( ColumnBox ) aCurrentColumn.getNextSibling());
	    
	    // The child count caps the loop even if the sibling chain were longer than the child
	    // count.
	    while( aCurrentColumn != null && processedChildCount < totalChildCount ) {
	    
	    	if( aCurrentColumn.isSpannerBox()) { 
	    		//end current rules before spanner, now y is exactly at top of spanner
	    		
	    		int aRuleHeight = aCurrentColumn.getTop() - ( yPosition - yPositionInitial );
	    		
	    		//set height of rules in row
	    		for( int i = aRuleGroupStart; i < aResult.size(); i++ ) {
	    			aResult.get( i ).setHeight( aRuleHeight );
	    		}
	    		
	    		//reset y, advance y to start of next row
	    		yPosition = yPositionInitial +  aCurrentColumn.getBottom();
	    		
	    		//set currentRule to zero - new rule needs columnBox to advance
	    		currentRule = null;
	    		columnsConsumedInRow = 0;
	    		
	    		//mark spanner
	    		spannerLastInLine = true;
	    	}
	    	else {
	    		//handle normal column 
	    		
	    		columnsConsumedInRow++;
	    		
	    		// This is true for the last column of a row that does not fill all columns. x is
	    		// then advanced, but no rule is drawn after the last column.
	    		boolean ruleAfterLast = ( aNextColumn == null && columnsConsumedInRow < totalColumns);
	             
	            //only add rule at x position if not after the end of a line
	            //aNextColumn is not null --> spanner following or --> not after end of line
	            if( aNextColumn != null && !aNextColumn.isSpannerBox() || ruleAfterLast ) {
	            	
	            	if (currentRule == null) {
	            		aRuleGroupStart = aResult.size();
	            		xPosition = xPositionInitial; 
	            	} 
	            	else {
			            // advance x
			            if (lrDirection) {
			                xPosition += lineXStride;
			            } 
			            else {
			                // rtl
			                xPosition -= lineXStride;
			            }
	            	}
	            	
	                // When ruleAfterLast is true, only the x position moves and the rule list
	                // stays unchanged.
	                if( !ruleAfterLast ) {
	                	//create new rule
	                	currentRule = new ColumnRule();
	                    
	                    //set the rules x position and top position - bottom set at end of row 
	                    currentRule.setX( xPosition );		                    
	                    currentRule.setY( yPosition );
	                    
	                    aResult.add( currentRule );
	                }
	            }
	            
	            spannerLastInLine = false;
	            
	    	}
	    	
	    	aCurrentColumn = aNextColumn;
	    	
	    	if( aCurrentColumn != null) {
		    	aNextColumn = ( ColumnBox) ( ( ColumnBox ) aCurrentColumn.getNextSibling());
	    	}
	    	processedChildCount++;
	    }
	    
	    // If the last child was not a spanner, the open row of rules reaches down to the end of
	    // the available height.
	    if( !spannerLastInLine ) {
			//set current rule height - was not set as no spanner at end follows
			int aRuleHeight = height - ( yPosition - yPositionInitial );
			
			//set height of rules in row
			for( int i = aRuleGroupStart; i < aResult.size(); i++ ) {
				aResult.get( i ).setHeight( aRuleHeight );
			}
	    }
	    
	    return aResult;
    }

    /**
     * Performs layout of BoxViewNode's children.
     */
    @Override
    public void layout(int contentWidth, int contentHeight) {
        // The result isComplete. If it should not isComplete then set 
		// layoutIsComplete to false during subsequent formatting below
        setLayoutComplete(true);
        // Reset the layout result
        setLayoutResult((short) 0);
        BoxView boxView = getView();
        Rectangle boxData = boxView.getBoxData().getContent();
        
        if (!boxView.hasChildren()) {
            boxData.height = 0;
            return;
        }

        //compute the actual column width before layouting...
        computeColumnWidths(contentWidth);
        //based on the above we will now layout the columns
        boxData.height = this.layoutColumns(contentWidth, 
                                                                    contentHeight, 
                                                                    false, //not final pass
                                                                    false ); //do not finish invisible blocks
        
        //store the last gap height
        boxView.getMultiColumnData().setColumnGapHeight( boxData.height);
    }
    
    /**
     * Lays out the column boxes row by row. Rows are balanced before a spanner
     * and at the end.
     * 
     * @return the height of the layouted content
     */
	private int layoutColumns(int contentWidth, 
			int contentHeight, 
			boolean finalPass, 
			boolean finishInvisibleBlocks) {
		
		//State variables
		//save these to work on properly
		BoxView boxView = getView();
		PaginationToolkit pTool = boxView.getViewRoot().getPaginationToolkit();
		// Splitting is off in the final pass, on non-paged media, and for overflow value 302. In
		// those cases the whole content stays in this box.
		boolean splitDisabled = finalPass || !boxView.getViewRoot().isPagedMedia() || boxView.getOverflowValue() == 302;
		ColumnBox layoutedBox = (ColumnBox)boxView.getFirstChild();
		MultiColumnData columnData = boxView.getMultiColumnData();
		int columnWidth = columnData.getUsedColWidth();
		int xPositionStride = columnWidth + columnData.getUsedGapWidth();
		boolean lrDirection = boxView.isLeftToRightDirection();
		// Right-to-left layout starts with the rightmost column, one column width from the right
		// content edge.
		int x = lrDirection ? 0 : contentWidth-columnWidth;
		
		//The height of the layouted columns is returned
		int y = 0;
		int remainingWidth = contentWidth;
		int yPositionStride = 0;
		boolean splitFlag = false; //set when the following box has to be split off
		
		//one split operation is used for all splits of this layout run
		SplitViewTreeBeforeInternal splitOperation = new SplitViewTreeBeforeInternal(boxView.getViewRoot());
		
		boolean rowInProgress = false;
		  
		//save current y position to use as test parameter during paginationcheck
		int currentY = contentHeight;
		
		//Compute available height
		columnHeight = this.getRemainingContentHeight(currentY);
		// The remaining page height is further limited by max-height or a fixed height, if one is
		// set.
		columnHeight = clampToMaxHeight(columnHeight);		
		
		//List of ColumnRows to be able to get last layouted ColumnRow
		List<ColumnBox> rowList = new ArrayList<ColumnBox>();
		
		while(true) {
			// If currently no column (row) is considered
			// Try to fetch the next one 
			if(layoutedBox == null ) {
				// When the local children run out, the next row is pulled from the next twin. A
				// null result ends the layout.
				layoutedBox = fetchNextColumnRow(columnHeight);
				if(layoutedBox == null) {
					break;
				}
			}
			layoutedBox.setColumnSpacesFormContent();
			
			//a ColumnBox without children has nothing to layout and is removed
			if(!layoutedBox.hasChildren()) {
				// The sibling is taken before detaching, because detachSingle breaks the sibling
				// link.
				ColumnBox oldBox = layoutedBox;
				layoutedBox = (ColumnBox)layoutedBox.getNextSibling();
				oldBox.detachSingle();
				continue;
			}
			
			//check if the current layouted box is a spanner box.
			boolean spannerBox = layoutedBox.isSpannerBox();
			
			// A split announced while laying out the previous box is carried out here, before the
			// newly reached box is laid out. That box becomes the first box of the new view tree.
			if(!splitDisabled && splitFlag) {
				//If column was marked as split_point during layout, split it as soon as row fetched
				splitViewTree(splitOperation, boxView, layoutedBox);
				splitFlag = false;
			}
			else {
				//column separation:space control
				spannerSplitAllowed = (rowList.size()+1) <= columnData.getUsedColCount();
		
				//column layout over spanner
				if (spannerBox) {
					//Store height of last column before spanner for Balancing
					pendingHeight = yPositionStride;
				
					//If columns were layouted, they must be balanced prior to layouting over spanner
					if(rowInProgress && !finishInvisibleBlocks) {
				
						//detect the previous sibling
						ColumnBox previousSibling = (ColumnBox) layoutedBox.getPreviousSibling();
				
						// balance the columns. Returns the (balanced) result height. 
						int newYStrideVal = balanceColumns(rowList.get(0), y, contentWidth, currentY, pendingHeight);
						// A changed balanced height means the spanner's vertical position moves,
						// so it is marked for relayout.
						if(pendingHeight != newYStrideVal) {
							//Signal that a relayout has to take place
							layoutedBox.setLayoutState((short) 1);
						}
						//New column height (balanced with potential change due to balancing - e.g. in restricted height case)
						pendingHeight = newYStrideVal;
						
						//!attention:
						//balancing may have changed the siblings of the spanner box,
						//therefore we have to recover the original sibling !
						if( layoutedBox.getPreviousSibling()!=previousSibling && !layoutedBox.isFirstChild()) {
							
							//In that case advance layoutedBox to last item of previous row
							//Get previous row
							List<ColumnBox> prevRow = getColumnRow(rowList.get(0));
							
							if(prevRow!=null && prevRow.size()>0) {
								//Advance
								layoutedBox = prevRow.get(prevRow.size()-1);
								
								//If the box after it is a spanner, advance layoutedBox to spanner
								ColumnBox nextBox = (ColumnBox) layoutedBox.getNextSibling();
								if(nextBox!=null && nextBox.isSpannerBox()) {
									layoutedBox = nextBox;
								}
							}
				        }
						
					}
					//reset for new row and containing new spanner
					rowInProgress = false;
					yPositionStride = 0;
					x = lrDirection ? 0 : contentWidth-columnWidth;
					remainingWidth = contentWidth;            
					rowList.clear();
				
					//advance mainpointers
					y += pendingHeight;
					currentY += pendingHeight;
					
					//Determine the new columnHeight
					this.columnHeight = getRemainingContentHeight(currentY);
					this.columnHeight = clampToMaxHeight(this.columnHeight);
				
					//now we layout the spanner - it takes the whole width
					this.layoutColumnBoxNoSplit(layoutedBox, contentWidth, currentY, 0, y);
				
					boolean annouceSplit = false;
					boolean rowFinished = false;
                
					//Stop if a break is needed before the spanner
					if(shouldBreakBeforeBox( boxView, layoutedBox, contentHeight)){
						break;
					}
					rowFinished = getLayoutResult() == 2;
					y+=layoutedBox.getHeight();
					currentY+=layoutedBox.getHeight();
					columnHeight-=layoutedBox.getHeight();
					
					//Force a new row for next column/spanner:
					//If the spanner was not layouted completely or nothing is left
					//on this page it shall be marked for `pushdown`
					if((rowFinished || columnHeight <= 0)) {
						annouceSplit = true;
					}
					splitFlag = annouceSplit;
				
				}
				
				else {
					//column layout
			
					//The row is in progress if it already was or if this column needs layout
					if(!rowInProgress && !layoutedBox.needsLayout(columnWidth)) {
						rowInProgress = false;
					}
					else {
						rowInProgress = true;
					}
					
					//Layout the box at index positionmarker
					x = this.layoutColumnBox(
						layoutedBox, 
						columnWidth, 
						currentY,
						x, 
						y,
						xPositionStride );
			
					// When invisible blocks are finished, the first column of each row is checked
					// for an unbreakable container that no longer fits.
					if(layoutedBox.isFirstColumnInRow() &&  finishInvisibleBlocks) {
						if(handleOverconsumedHeightBreak(layoutedBox, 
								(short) 0, 
								pTool.isBreakNecessary( boxView, 
														layoutedBox, 
													    contentHeight, 
														(short) 0))) {
							break;
						}
					}
								
					// The gap is subtracted together with each column. When less than a column
					// width is left, the next box is split into a new row. For example, 600 wide
					// with 186 columns and 20 gaps fits three columns: 600 − 3·206 < 186.
					remainingWidth-=xPositionStride;
					ColumnBox next = (ColumnBox) layoutedBox.getNext();

					if(next != null) {
						if(next.isSpannerBox()) {
							//if next is a spanner, split when no height is left
							splitFlag = (this.columnHeight <= 0);
						}
						else{
							//Force a new row when we can't fit in the next column
							splitFlag = remainingWidth < columnWidth;
						}
					}
					// The row height is the tallest column seen so far in this row.
					yPositionStride = Math.max(yPositionStride, layoutedBox.getHeight());
					//add current column(row) to layoutedColumnRow list
					rowList.add(layoutedBox);
				}
					
	
			}
	
			//If the multicolumnformatter needs to split itself here, 
			//break out of the loop now ! 
			if(layoutedBox.getParent()!=boxView) {
				setLayoutResult((short) 2);
				break;
			}
	
			//check if we are leaving an UC
			if(boxView.getUndividableContainer( (short) 0) != null
					&& !boxView.isInsideLayoutedUndividableContainer( (short) 0)) {
				setLayoutResult((short) 1);
				break;
			}
			
			layoutedBox = (ColumnBox)layoutedBox.getNextSibling();
		}
			
		//try to balance any open list
		if(!rowList.isEmpty() && !finishInvisibleBlocks) {
			pendingHeight = yPositionStride;
			yPositionStride = balanceIfNeeded(rowList.get(0),y,contentWidth,currentY, yPositionStride);
			pendingHeight = yPositionStride;
			
			//might have performed a relayout. 
			//Check again if we need to insert UC at the beginning of the last row
			BreakAnalysisResult bar = pTool.isBreakNecessary(boxView, rowList.get(0), contentHeight, (short) 0);
			// Balancing may have changed the row height, so the break check for the row's first
			// box is repeated after it.
			if(handleOverconsumedHeightBreak(rowList.get(0) , (short) 0, bar)) {
				//handleOverconsumedHeightBreak() has done all necessary repagination here -> return
				return y;
			}
			
		}
		//Height after layout is the postition y plus the tallest Column in
		//the last row
		int newHeight = y + yPositionStride;
		return newHeight;
	}
    
    /**
	 * Determine if a UCS has to be inserted before the passed item
	 * 
	 * @param boxView
	 * @param layoutedBox
	 * @param height
	 * @return true if the layout has to stop here
	 */
	private boolean shouldBreakBeforeBox(BoxViewNode boxView, ColumnBox layoutedBox, int height) {

		// Result 1 from a direct child, or from a child outside the currently laid out undividable
		// container, repaginates. Otherwise it falls through and is treated like 2 and 3.
		switch( layoutedBox.getFormatter().getLayoutResult()) {
			case 1:
					if(layoutedBox.getParent() == boxView) {
						this.setLayoutResult((short) 1);
						break;
					}
					//check if contained list is inside an current layouted UC
					UndividableContainerBox ucFirst = boxView.getUndividableContainer( (short) 0);
					if(!boxView.getViewRoot().getCSSLayouter().isCurrentLayoutedUndividableContainer(ucFirst)){
						this.setLayoutResult((short) 1);
						break;
					}
					// If the UC is already layouted, drop through
			case 2:
			case 3:
					setLayoutResult((short) 2);
					break;
			default:
					setLayoutResult((short) 0);
					break;
		}
		//Need to repaginate ?
		if( this.getLayoutResult() == 1) {
			return true;
		}
		
		//Determine if there is an UC currently active and if the current column can be fitted into it
		PaginationToolkit pTool = getViewRoot().getPaginationToolkit();
		BreakAnalysisResult bar = pTool.isBreakNecessary(boxView,layoutedBox,height,(short) 0);
		
		// A null analysis result means no break is needed.
		if(bar != null) {
			if( handleOverconsumedHeightBreak(layoutedBox,(short) 0,bar)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * lays out the column boxes of a row starting at the given box.
	 * It is used if balancing is being done.
	 * 
	 * @param startBox
	 * @param y
	 * @param contextWidth
	 * @param contextHeight
	 * @param finishInvisibleBlocks
	 * @return the maximum height of the layouted columns
	 */
	public int layoutColumnsForBalancing(
			ColumnBox startBox, 
			int y, 
            int contextWidth,
            int contextHeight,
			boolean finishInvisibleBlocks) {
		
		int retVal = 0;
		
		if(startBox !=null) {
			
			ColumnBox layoutedBox = startBox;
			ColumnBox lastLayoutedBow = null;
			BoxView boxView = getView();
	
			boolean lrDirection = boxView.isLeftToRightDirection();
			MultiColumnData columnData = boxView.getMultiColumnData();
			int columnWidth            = columnData.getUsedColWidth();
			int gapWidth               = columnWidth + columnData.getUsedGapWidth();
			boolean splitDisabled =  (!boxView.getViewRoot().isPagedMedia() || 
							boxView.getOverflowValue() == 302 );
	
			// set the x position to 0 if Lr and intialWidht - columnWidth if rTl
			int x            = lrDirection ? 0 : contextWidth - columnWidth;
	
			int       layoutedColumnCount = 0;
			int       maxAllowedColumnCount = columnData.getUsedColCount();
	    
			//Start iteration from the given box
			while(layoutedBox != null ) {
				
				layoutedBox.setColumnSpacesFormContent();
				// Empty boxes are counted first and uncounted again after they are detached, so
				// only boxes with content use up column slots.
				layoutedColumnCount ++;
				
				// A spanner with content ends the row being balanced. An empty spanner is removed
				// like any empty column.
				if(layoutedBox.isSpannerBox() && layoutedBox.hasChildren()) {
					break;
				}
	    
				//check if we are processing the first column of a new column row
				if(layoutedBox.hasChildren() && layoutedColumnCount > maxAllowedColumnCount && finishInvisibleBlocks && !splitDisabled) {
					//split the view tree before this column
					splitViewTree( new SplitViewTreeBeforeInternal(this.getView().getViewRoot()), boxView, layoutedBox);
					break;
				}
	            
				if(!layoutedBox.hasChildren()) { 
					//empty column box, removed below
					lastLayoutedBow = layoutedBox;
				}
				else {
					//Layout the box at index positionmarker
					x = layoutColumnBox(layoutedBox, 
								columnWidth, 
		                        contextHeight,
								x, 
								y, 
								gapWidth 
								);
		                 
					//stop if incomplete or if we built more than one row
					if(!isLayoutComplete() || layoutedColumnCount > maxAllowedColumnCount) {
						break;
					}
					retVal = Math.max(layoutedBox.getHeight(), retVal); 
				}
				layoutedBox = (ColumnBox)layoutedBox.getNextSibling();
				if(lastLayoutedBow != null){
					lastLayoutedBow.detachSingle();
					layoutedColumnCount--;
					lastLayoutedBow = null;
				}
	            
				//check if the sibling stream is interrupted
				if(layoutedBox == null) {
					// Passing 0 refuses a next-twin row that starts with a spanner, so balancing
					// never pulls a spanner in.
					layoutedBox = fetchNextColumnRow(0);
				}
			}
		}
		
		return retVal; //returns the maximum height determined
	}
	
	/**
	 * Marks every box up to the next spanner, or up to the end, so the whole row is relaid out.
	 */
	public void setColumnRowLayoutState(ColumnBox start, short state) {
		while(start!=null && !start.isSpannerBox()) {
			start.setLayoutStateInSubtree(state);
			start = (ColumnBox) start.getNextSibling();
		}
	}

	/**
	 * Returns null, not an empty list, when start is null or is a spanner. Callers check for both.
	 */
	public List<ColumnBox> getColumnRow(ColumnBox start) {
		ArrayList<ColumnBox> alResult = null;
		while(start != null && !start.isSpannerBox()) {
			
			if( alResult == null ) {
				alResult = new ArrayList<ColumnBox>();
			}
			
			alResult.add( start );
			
			start = (ColumnBox) start.getNextSibling();
		}		
		return alResult;
	}

    
    
    /**
	 * helper method for layoutColumn() - removes redundancy in balancing and
	 * laoyouting
	 * @param layoutedBox
	 * @param columnWidth
	 * @param contentHeight
	 * @param x
	 * @param y
	 * @param gapWidth
	 * @return the x position of the next column
	 */
	private int layoutColumnBox(ColumnBox layoutedBox, 
                                int columnWidth, 
                                int contentHeight, 
                                int x, 
                                int y, 
                                int gapWidth ) {
            getLayouter().layout( layoutedBox, x, y, columnWidth, contentHeight);
            
            BoxView boxView = getView();
            // Only an incomplete direct child outside a laid-out undividable container makes this
            // formatter incomplete.
            if (!layoutedBox.getFormatter().isLayoutComplete() && layoutedBox.getParent() == boxView
            		&& !boxView.isInsideLayoutedUndividableContainer( (short) 0)) {
                            setLayoutComplete(false);
            }
            // Here gapWidth is the full stride, column width plus gap, as passed by the callers.
            return boxView.isLeftToRightDirection() ? x + gapWidth : x - gapWidth;
    }

	/**
	 * layout a column expecting the CR to be complete.
	 * @param layoutedBox
	 * @param columnWidth
	 * @param contentHeight
	 * @param x
	 * @param y
	 */
	private void layoutColumnBoxNoSplit( ColumnBox layoutedBox, 
                                int columnWidth, 
                                int contentHeight, 
                                int x, 
                                int y
                                ) {
            getLayouter().layout( layoutedBox, x, y, columnWidth, contentHeight);

            BoxView boxView = getView();
            // Unlike layoutColumnBox, undividable containers are not considered here.
            if ( !layoutedBox.getFormatter().isLayoutComplete() && layoutedBox.getParent() == boxView) {
                            setLayoutComplete( false );
            }
    }

	/**
     * Use layouter to split multicol list from newFirstBox.
     */
    private void splitViewTree(SplitViewTreeBeforeInternal svtb, BoxView boxView, ColumnBox newFirstBox){
        //Set up SplitViewTreeBeforeInternal accordingly
        svtb.setBox( boxView );
        svtb.setFirstChildBoxInNewViewtree( newFirstBox );
        // The container type 5 is passed to the split operation for multi-column splits.
        svtb.setContainerType((short) 5);
        svtb.perform();
        
    }

	/**
	 * helper method that returns the column row starting at the next twin or
	 * null if there is none or it must not be fetched.
	 * If there is a new column row it will be merged into this view.
	 * 
	 * @param ensureHeight
	 * @return
	 */
	private ColumnBox fetchNextColumnRow(int ensureHeight) {
		//	sometimes we need to append some elements from next twin
		BoxViewNode nextTwin = null;
		BoxView boxView = this.getView();
		PaginationToolkit pTool = boxView.getViewRoot().getPaginationToolkit();
		ColumnBox newColumnRow = null;
		if((nextTwin = boxView.getNextTwin()) != null ) {
			newColumnRow = (ColumnBox) nextTwin.getFirstChild();
			if(newColumnRow != null) {
				//check if everything fits in
				if(newColumnRow.isSpannerBox() && ensureHeight <=0 ) {
					//don't try to fetch CR starting with spanner if no space left
					return null;
				}
				
				//Do only check for lastChildCorrect if we already have children
				if(boxView.hasChildren() && boxView.getLastChild().hasChildren()) {
                                        BoxViewNode lastChild = boxView.getLastChild().getLastChild();
                                        while (lastChild != null && lastChild.isBlockBoxView()) {
                                                
                                                BreakAnalysisResult bar = pTool.isBreakRequiredInContext((BlockBoxView) lastChild, false);
                                                
                                                if(bar != null && bar.isAlreadyExisting() && !bar.hasColumnSpaces())
                                                {
                                                        // Don't allow box to be added if the break is present already
                                                        // and is not part of the same column row
                                                        return null;
                                                }
                                                
                                                lastChild = lastChild.getLastChild();
                                        }
				}
                                BoxViewNode firstChild = newColumnRow.getFirstChild();
                                // The same check is made on the first block descendants of the row
                                // being fetched.
                                while (firstChild != null && firstChild.isBlockBoxView()) {
                                        
					BreakAnalysisResult bar = pTool.isBreakRequiredInContext((BlockBoxView) firstChild, true);
					
					if(bar != null && bar.isAlreadyExisting() && !bar.hasColumnSpaces()) {
						// Don't allow box to be added if the break is present already
						// and is not part of the same column row
						return null;
					}

					
					firstChild = firstChild.getFirstChild();
				}
				// Merge the column row of the next twin into this view
				MasterMergeOperation mmo = new MasterMergeOperation(this.getView().getViewRoot());
				mmo.setAnalysisResult(new MergeAnalysisResult(newColumnRow));
				mmo.perform();

			}
			
		}
		return newColumnRow;		
	}
    

	/**
	 * This method determines if the result of the current layout run should be balanced.
	 * If so then it calls balanceColumns() and returns the new height of the layouted result.
	 * Otherwise this is simply maxColumnHeight.
	 * 
	 * @param startBox
	 * @param yPos
	 * @param contentWidth
	 * @param contentHeight
	 * @param maxColumnHeight
	 * @return
	 */
	private int balanceIfNeeded( ColumnBox startBox, int yPos, int contentWidth, int contentHeight, int maxColumnHeight) {
		BoxView boxView = this.getView();
		
		//decide whether to balance
		if(startBox!=null && ((!boxView.getViewRoot().isPagedMedia() && !isColumnFillRegarded()) || boxView
				.getMultiColumnData().getFill()!=2)) {
			maxColumnHeight = balanceColumns(startBox, yPos, contentWidth, contentHeight, maxColumnHeight);
		}
		
		return maxColumnHeight;
	}

	/**
     * Try to balance the height of the columns of the row starting at startBox.
	 * 
	 * @param startBox
	 * @param yPos
	 * @param contentWidth
	 * @param contentHeight
	 * @param maxColumnHeight
	 * @return
	 */
	private int balanceColumns(ColumnBox startBox, int yPos, int contentWidth, int contentHeight, int maxColumnHeight) {
		if(startBox==null) {
			return maxColumnHeight;
		}
		
		//Set variables in the instance
		columnBalancer.setStartColumn(startBox);
		columnBalancer.setYPos(yPos);
		columnBalancer.setWidth(contentWidth);
		columnBalancer.setMaxColumnHeight(maxColumnHeight);
		columnBalancer.setConsumedHeight(contentHeight);
		
		//flag is checked in getLayoutingColumnHeight()
		this.balancing = true;
		columnBalancer.balance( this.getView().getMultiColumnData().getFill());
		this.balancing = false;
		
		// After an aborted trial, the modification is cleared and the row is marked for layout.
		// The row is then laid out normally, with the split enabled.
		if(columnBalancer.isBalancingAborted()) {
			//The trial balancing was aborted.
			//Just start over and return the value we get from normal layouting in this case
			this.setBalancingModification(0);
			setColumnRowLayoutState(startBox, (short) 1);
			return layoutColumnsForBalancing(startBox,yPos, contentWidth, contentHeight, true);
		}
		else {
			//Use the balanced height
			return columnBalancer.getBalancedHeight();
		}
	}
	
	 /**
     * @return true if the Formatter takes care of columnfill attrbibute
     */
    public boolean isColumnFillRegarded() {
    	return true;
    }
    
    /**
     * Clamps the given value to the maximum allowed height.
     * @param ensureHeight
     * @return
     */
    private int clampToMaxHeight(int ensureHeight) {
        BoxView bn = getView();
        LengthProperty mhv = bn.getMaxHeightValue();
        int maxHeightPx;
        // max-height takes precedence. Without it, a non-auto height is used as the limit. If both
        // are auto, the value is returned unchanged.
        if(mhv == null || mhv.isAuto()) {
            if(bn.getHeightComputedValue().isAuto()) {
                return ensureHeight;
            }
            else{            
                maxHeightPx = bn.getHeightComputedValue().getPixel();
            }
        }
        else{
            maxHeightPx = mhv.getPixel();
        }
        if(ensureHeight>maxHeightPx){
            return maxHeightPx;
        }
        else{
            return ensureHeight;
        }
    }
       
	/**
	 * helper method to compute the widths of the columns.
	 * 
	 * @param contentWidth
	 */
	private void computeColumnWidths(int contentWidth) {
		BoxView boxView = this.getView();
		MultiColumnData columnData = boxView.getMultiColumnData();
		
		float absColumnWidth = 0, absColumnGap = 0;
		
		//Set regular values as defaults
		LengthProperty columnWidth = boxView.getMultiColumnWidth();
		if(columnWidth != null) {
			absColumnWidth = columnWidth.resolveAbsolute( contentWidth);
		}
		else {
			// Without a column width, the content width is the width candidate, but the auto-width
			// branch below is used.
			absColumnWidth = contentWidth;
		}
		
		
		LengthProperty columnGap = columnData.getGapWidthProperty();
		if(columnGap!=null) {
			absColumnGap = columnGap.resolveAbsolute(contentWidth);
		}
		
		// The gap is stored before the column count is known, so it is also used when the method
		// returns early.
		columnData.setUsedGapWidth( (int) absColumnGap);
		
		int colCount            = RO_COLUMN_COUNT_DEFAULT_VALUE;
		int colWidth            = 0;

		boolean avoidZeroDiv = false;
		int originalWidth = contentWidth;

		boolean useAutoCount = boxView.isMultiColumnCountAuto();
		boolean useAutoWidth = columnWidth == null ? true : false;
		
		//Use auto-count and width: keep the current values
		if( useAutoWidth && useAutoCount || avoidZeroDiv && useAutoCount) {
			return;
		}
		
		//Use fixed width + count: set the used values and return
		if(avoidZeroDiv && !useAutoCount && !useAutoWidth) { 
			//Set the width and count to the used values
			int usedColumns = boxView.getMultiColumnCount();
			columnData.setUsedColCount( usedColumns);
			
			int usedWidth = (int) absColumnWidth;
			columnData.setUsedColWidth( usedWidth);
			
			return;
		}
		
		if(avoidZeroDiv) {
			contentWidth = originalWidth;
		}
		
		if(useAutoWidth) {
			//needs to adjust width given the count and vice versa
			int colCountCandidate = boxView.getMultiColumnCount();
			
			//Check if enough space for the count and the gap between them
			if( (colCountCandidate - 1) * absColumnGap < contentWidth ) {
				colCount = colCountCandidate;
				
				//Calc new columnwidth
				colWidth = (int)( contentWidth - ( colCount - 1) * absColumnGap ) / colCount;
			}

			//If not even a gap fits, mandatorily create one column
			else if( absColumnGap >= contentWidth ) {
				colCount = 1;
				colWidth = (int) contentWidth;
			}
			
			else {
				// Calculate a new column count
				colCount = (int) Math.floor(contentWidth / absColumnGap);
				
				// Calc new columnwidth
				colWidth = (int)( ( contentWidth - ( colCount - 1) * absColumnGap ) / colCount );
				
			}
		}
		else { //fixed column width
			// One extra gap is added, so n columns need n·(width + gap). For example, 600 wide,
			// 180 wide columns and gap 20 give 620 / 200 = 3 columns of 620 / 3 − 20 = 186.
			float availLineWidth =  contentWidth + absColumnGap;
			
			//does not fit a single column at all
			if(absColumnWidth >= contentWidth) {
				colCount = 1;
				//actually colWidth is the contentWidth..
				colWidth = contentWidth;
			}
			else {
				colCount = (int) Math.floor( availLineWidth / (absColumnWidth + absColumnGap) );
				colWidth = (int) ( availLineWidth / colCount - absColumnGap );
			}
			
		}

		columnData.setUsedColCount(colCount);
		columnData.setUsedColWidth(colWidth);
		return;
	}

	
	/**
	 * @return true for this specific Formatter to process the column-span and
	 * support spanner
	 */
	@Override
	final public boolean isMultiColumnFormatter() {
		return true;
	}


	/**
	 * @return whether another column still fits into the current row
	 */
	public boolean isSpannerSplitAllowed() {
		return spannerSplitAllowed;
	}
	
	
	public int getUsedColumnCount() {
		return getView().getMultiColumnData().getUsedColCount();
	}
	
	public int getUsedColumnWidth() {
		return getView().getMultiColumnData().getUsedColWidth();
	}
	
	public int getUsedGapWidth() {
		return getView().getMultiColumnData().getUsedGapWidth();
	}
        
    /**
     * Retrieves the height currently used for layouting columns. This
     * either brings back just the columnHeight itself (if the BOX is not balancing)
     * or the pendingHeight plus the balancingModification if the BOX
     * is currently balancing.
     *
     * @return the columnHeight to use
     */
    public int getLayoutingColumnHeight() {
            // Balancing trials measure against the pending row height plus the current
            // modification. Normal layout uses the remaining column height.
            if( balancing) {
                    return pendingHeight + balancingModification;
            }
            else {
                    return columnHeight;
            }
    }

	public void setBalancingModification(int modification) {
		this.balancingModification = modification;
	}
	
	public int getBalancingModification() {
		return balancingModification;
	}

	public final int getBalancingGroupSize(ColumnBox referenceBox) {
		// Counts the adjacent siblings on both sides whose column spaces equal those of the
		// reference box, including the reference box itself.
		int nominalColSpace = referenceBox.getColumnSpaces();
		int result = 1;
		for(ColumnBox iter = (ColumnBox) referenceBox.getPreviousSibling();
		iter != null && iter.getColumnSpaces() == nominalColSpace; iter = (ColumnBox) iter.getPreviousSibling()) {
			result++;
		}
		for(ColumnBox iter = (ColumnBox) referenceBox.getNextSibling();
		iter != null && iter.getColumnSpaces()== nominalColSpace; iter = (ColumnBox) iter.getNextSibling()) {
			result++;
		}
		return result;
	}
	/**
	 * Parses the column-gap property. If no value is set the gapWidthProperty
	 * is set to null, otherwise parsed into the gap width property.
	 */
	private void updateColumnGap() {
		//update column gap
		BoxView boxView = getView();
		MultiColumnData columnData = boxView.getMultiColumnData();
		CSSValueImpl cssColumnGap = boxView.getCSSValue("-ro-column-gap");
		// A missing gap value clears the property. A value that is not a length falls back to the
		// font size.
		if(cssColumnGap != null) {
			//If no length is used, fall back to the font size
			if(!cssColumnGap.isLengthOrPercentage()) {
				cssColumnGap = boxView.getCSSValue("font-size");
			}
			//check if gap width already existing
			ViewRoot vr = boxView.getViewRoot();
			LengthProperty gapWidthProperty = columnData.getGapWidthProperty();
			
			// An existing property is reset and refilled in place, instead of being replaced.
			if(gapWidthProperty == null) {
				gapWidthProperty = new LengthProperty(cssColumnGap, 
													  vr.getCssPixelResolution(),
													  vr.getPixelConversionFactor());
				columnData.setGapWidthProperty(gapWidthProperty);
			}
			else{
				//if yes just update it
				gapWidthProperty.reset();
				gapWidthProperty.setFromCSSValue( cssColumnGap, 
						  vr.getCssPixelResolution(),
						  vr.getPixelConversionFactor());
			}
		}
		else{
			columnData.setGapWidthProperty(null);
		}
	}
    
    /**
     * Parses the -ro-column-fill property. Unsupported values fall back to the
     * default fill.
     */
    private void updateColumnFill() {
        BoxView boxView = getView();
        CSSValueImpl cssColumnFill = boxView.getCSSValue("-ro-column-fill");
        short columnFill = 0;
        if( cssColumnFill != null && cssColumnFill.isString()) {
            columnFill = CSSPropertyConstantsUtil.getCSSNumericalValue(cssColumnFill.getStringValue());
        }
        // Only 2, 434 and 435 are kept. Anything else, including a missing value, becomes 433.
        switch (columnFill) {
            case 2:
            case 434:
            case 435:
                boxView.getMultiColumnData().setFill(columnFill);
                break;
            default:
                // unset and not allowed values use the default
                boxView.getMultiColumnData().setFill((short) 433);
                break;
        }
    }

    /**
	 * updates the column rule color, style and width from the
	 * -ro-column-rule-* properties
	 */
	private void updateColumnRule()
	{
		BoxView bn = getView();
		ViewRoot vr = bn.getViewRoot();
		CSSValueImpl cssColumnRuleColor = bn.getCSSValue("-ro-column-rule-color");
	
		try {
			bn.getMultiColumnData().setColumnRuleColor(vr.getColorConverter().parseColor(cssColumnRuleColor, bn));
		} catch( DallaTorException e) {
			// A color that cannot be parsed is reported to the color converter and does not stop
			// the style update.
			vr.getColorConverter().setTerminatingException(bn, e);
		}
		
		//update column rule style
		CSSValueImpl cssColumnRuleStyle = bn.getCSSValue("-ro-column-rule-style");
		// Style 1 is used when the style value is missing or is not a string.
		short columnRuleStyle = 1;
		if( cssColumnRuleStyle != null && cssColumnRuleStyle.isString()) {
			columnRuleStyle = CSSPropertyConstantsUtil.getCSSNumericalValue(cssColumnRuleStyle.getStringValue());
		}
		
		bn.getMultiColumnData().setColumnRuleStyle(columnRuleStyle);
		
		//update column rule width
		CSSValueImpl cssColumnRuleWidth = bn.getCSSValue("-ro-column-rule-width");
		// A missing width, or one that is not a length, falls back to medium.
		if(cssColumnRuleWidth==null || !cssColumnRuleWidth.isLengthOrPercentage()) {
			cssColumnRuleWidth = new CSSValueImpl("medium");
		}
		
		LengthProperty rule = new LengthProperty(cssColumnRuleWidth, 
                                                 vr.getCssPixelResolution(),
                                                 vr.getPixelConversionFactor());
		bn.getMultiColumnData().setColumnRuleWidth(rule);
	}

	/** 
	 * Get the clip rectangle for a column boxview.
	 * 
	 * @param originalClipRect the reference rectangle in relation to which the clipping
	 * rectangle must be sized.
	 * @param cb the column box, a child of this formatter's view
	 * @return a rectangle that may be used to restrict the painting of the visual
	 * area of this boxview to a specific region.
     */
    public Rectangle getColumnClipRectangle(Rectangle originalClipRect, ColumnBox cb) 
                throws IllegalArgumentException {
        BoxView bv = this.getView();
        // check if child
        if( cb.getParent() != bv) {
            throw new IllegalArgumentException("The entered ColumnBox to retreive the clip width for is not a child of this MultiColumnFormatter's BoxViewNode.");
        }
        MultiColumnData cd = bv.getMultiColumnData();
        if( bv.isLeftToRightDirection()) {
            int edgeX = 0, clipWidth = Integer.MAX_VALUE;
            // The last child is never clipped.
            if( cb.isLastChild()) {
                return originalClipRect;
            }
            else {
                Rectangle rect = cb.getContentRectangle();
                if( cb.getColumnSpaces() != 1) {
                    int spans = cb.getColumnSpaces();
                    if( spans == -1) {
                        //spans all columns
                        edgeX = rect.x + rect.width;
                    }
                    else {
                        // A box spanning n columns clips after n columns and n − 1 gaps. A box
                        // spanning all columns, marked by −1, clips at its own right edge.
                        edgeX = rect.x + spans * cd.getUsedColWidth() + (spans - 1 ) * cd.getUsedGapWidth();
                    }
                }
                else {
                    // A single column clips halfway into the following gap. For example, x 0,
                    // width 186 and gap 20 clip at 196.
                    edgeX = rect.x + cd.getUsedColWidth() + (cd.getUsedGapWidth() / 2);
                }
                Rectangle result = new Rectangle(0, 0, edgeX, clipWidth);
                return result.intersection(originalClipRect);
            }
        }
        int edgeX = 0, clipX = 0;
        if( cb.isLastChild()) {
            return originalClipRect;
        }
        else {
            Rectangle rect = cb.getContentRectangle();
            if( cb.getColumnSpaces() != 1) {
                int hiddenSpaces = cb.getColumnSpaces();
                // In right-to-left direction, −1 means all used columns. The clip starts that many
                // columns and gaps left of the box's right edge.
                if( hiddenSpaces == -1) {
                    //spans all columns
                    hiddenSpaces = cd.getUsedColCount();
                }
                edgeX = rect.x + rect.width 
                    - hiddenSpaces * cd.getUsedColWidth()
                    - (hiddenSpaces - 1) * cd.getUsedGapWidth();
            }
            else {
                edgeX = rect.x + rect.width
                    - cd.getUsedColWidth()
                    - cd.getUsedGapWidth() / 2;
            }        
            clipX = edgeX;
            edgeX = Integer.MAX_VALUE;
            // Only the left edge is limited. Width and height stay at Integer.MAX_VALUE before the
            // intersection.
            Rectangle result = new Rectangle( clipX, 0, edgeX, Integer.MAX_VALUE);
            return result.intersection(originalClipRect);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Formatter cloneFormatter( BoxView boxView) {
        // A new formatter is created for the given view. Column state is not carried over, so it
        // is filled again on the next style update and layout.
        return new MultiColumnFormatter( boxView);
    }
    
    /**
     * x and y are the top of a rule. The height is set when its row ends.
     */
    public class ColumnRule {
        private int x;
        private int y;
        private int height;
        
        public int getX() {
            return x;
        }
        public void setX(int x) {
            this.x = x;
        }
        public int getY() {
            return y;
        }
        public void setY(int y) {
            this.y = y;
        }
        public int getHeight() {
            return height;
        }
        public void setHeight(int height) {
            this.height = height;
        }

    }
    
    @Override
    public String toString() {
    	MultiColumnData aColumnData = this.getView().getMultiColumnData();
    	StringBuffer buf = new StringBuffer( );
    	buf.append( SystemToolkit.getSimpleClassName(getClass()) );
    	buf.append(" [");
    	buf.append( hashCode());
    	buf.append("]\n");
    	buf.append("\tBoxView:\t");
    	buf.append( getView().hashCode());
    	buf.append("\n\tcolumn count:\t");
    	buf.append( aColumnData.getUsedColCount());
    	buf.append("\n\tcolumn width:\t");
    	buf.append( aColumnData.getUsedColWidth());
    	buf.append("\n\tcolumn fill:\t");
    	buf.append( aColumnData.getFill());
    	buf.append("\n");
    	return buf.toString();
    }
    
}
