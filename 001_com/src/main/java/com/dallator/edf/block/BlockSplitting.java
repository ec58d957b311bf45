package com.dallator.edf.block;

import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.NBSPCleanup;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Splits the structure of a <code>Block</code> at the specified edit point.
 */
public class BlockSplitting extends AbstractSplit {
	/**
	 * Block appearance: the appearance of blocks stays the same.
	 */
	public static final int APPEARANCE_KEEP = 0;
	
	/**
	 * Block appearance: if the block is anonymous, it will be changed into a regular paragraph.
	 */
	public static final int APPEARANCE_DEANONYMIZE = 1;
	/**
	 * Block appearance: if the block is not anonymous, it will be changed into an anonymous block.
	 */
	public static final int APPEARANCE_ANONYMIZE = 2;
	
	/**
	 * The default value of the block appearance.
	 */
	public static final int BLOCK_APPEARANCE_DEFAULT_VALUE = APPEARANCE_KEEP;

	/**
	 * The default value of the new block appearance.
	 */
	public static final int NEW_BLOCK_APPEARANCE_DEFAULT_VALUE = APPEARANCE_KEEP;

	/**
	 * The block to be split.
	 */
	private Block block;
	/**
	 * The block appearance of the fragment to be used in the first block after splitting. 
	 */
	private int blockAppearance;
	/**
	 * The block appearance of the fragment to be used in the new block after splitting. 
	 */
	private int newBlockAppearance;
	/**
	 * The newly created block.
	 */
	private Block newBlock;
	/**
	 * The first block.
	 */
	private Block firstBlock;
	/**
	 * The second block.
	 */
	private Block secondBlock;
	/**
	 * The boundary point of the split.
	 */
	private BoundaryPoint splitBoundary;
	/**
	 * A boundary container that represents the split range. 
	 */
	private BoundaryContainer splitRange;
	/**
	 * The edit kit.
	 */
	private XMLEditorKit currentEditorKit;
	/**
	 * The nested extraction edit operation.
	 */
    private RangeExtraction rangeExtraction;
    /**
     * The nested insertion edit operation.
     */
    private ChildInsertion childInsertion;
	/**
	 * The nested single NBSP cleanup edit operation.
	 */
    private SingleNBSPCleanup singleNBSPCleanup;
    /**
     * Used to re-apply collected inline formats to an empty block.
     */
	private InlineFormatting inlineFormatting;
	/**
	 * The nested line break cleanup edit operation.
	 */
    private LineBreakCleanup lineBreakCleanup;
    /**
     * The nested NBSP cleanup edit operation.
     */
    private NBSPCleanup nbspCleanup;
    /**
     * Used to format the block after the split.
     */
    private BlockFormatting blockFormatting;
    /**
     * Boundary containers and lists adjusted by the nested operations.
     */
    private ArrayList nestedBoundaryContainers;
    
    /**
     * Used to collect inline formats during execution of this operation. 
     */
    private ArrayList formats;
    
	/**
	 * Creates an instance of <code>BlockSplitting</code> without an <code>XMLEditorKit</code>.
	 */
	public BlockSplitting() {
		this(null);
	}

	/**
	 * Creates an instance of <code>BlockSplitting</code> with the specified <code>XMLEditorKit</code>.
	 * @param editorKit the <code>XMLEditorKit</code> to which this operation applies.
	 */
	public BlockSplitting(final XMLEditorKit editorKit) {
		super(editorKit, "Block Splitting");
		this.blockAppearance = BLOCK_APPEARANCE_DEFAULT_VALUE;
		this.newBlockAppearance = NEW_BLOCK_APPEARANCE_DEFAULT_VALUE;
	}

	/**
	 * Sets the block to be split by this operation.
	 * @param block the block to be split by this operation.
	 */
	public void setBlock(final Block block) {
		this.block = block;
	}

	/**
	 * Returns the block specified for splitting.
	 * @return the block specified for splitting.
	 */
	public Block getBlock() {
		return this.block;
	}

	/**
	 * Specifies the appearance the block returned by this operation.
	 * @param blockAppearance the appearance of the returned block.
	 */
	public void setBlockAppearance(final int blockAppearance) {
		this.blockAppearance = blockAppearance;
	}
	
	/**
	 * Returns the appearance the block returned by this operation.
	 * @return the appearance the block returned by this operation.
	 */
	public int getBlockAppearance() {
		return this.blockAppearance;
	}

	/**
	 * Specifies the appearance the new block returned by this operation.
	 */
	public void setNewBlockAppearance(final int value){
		this.newBlockAppearance = value;
	}

	/**
	 * Returns the appearance the new block returned by this operation.
	 * @return the appearance the new block returned by this operation.
	 */
	public int getNewBlockAppearance(){
		return this.newBlockAppearance;
	}

	/**
	 * Overridden to set the editor kit of all child operations
	 * that operate on specified editor kits.
	 * @param editorKit the new Editor Kit
	 */
	public void setEditorKit(final XMLEditorKit editorKit){
		super.setEditorKit(editorKit);
		if (this.rangeExtraction != null){
			this.rangeExtraction.setEditorKit(editorKit);
		}
		if (this.childInsertion != null){
			this.childInsertion.setEditorKit(editorKit);
		}
		if (this.singleNBSPCleanup != null){
			this.singleNBSPCleanup.setEditorKit(editorKit);
		}
		if (this.inlineFormatting != null){
			this.inlineFormatting.setEditorKit(editorKit);
		}
		if (this.lineBreakCleanup != null){
			this.lineBreakCleanup.setEditorKit(editorKit);
		}
		if (this.nbspCleanup != null){
			this.nbspCleanup.setEditorKit(editorKit);
		}
		if (this.blockFormatting != null){
			this.blockFormatting.setEditorKit(editorKit);
		}
	}

	/**
	 * Returns the new block created by this opertion.
	 * @return the new block created by this opertion.
	 */
	public Block getNewBlock() {
		return this.newBlock;
	}

	/**
	 * Returns the first block of this operation.
	 * @return the first block of this operation.
	 */
	public Block getFirstBlock() {
		return this.firstBlock;
	}

	/**
	 * Returns the second block of this operation.
	 * @return the second block of this operation.
	 */
	public Block getSecondBlock() {
		return this.secondBlock;
	}

	/**
	 * Returns the position at which splitting occurred.
	 * @return the position at which splitting occurred.
	 */
	public BoundaryPoint getSplitBoundary(){
		if (this.splitBoundary != null){
			return new BoundaryPoint(this.splitBoundary);
		}
		else{
			return null;
		}
	}

	/**
	 * Returns a boundary container that started collapsed at the split position
	 * and was adjusted during the split.
	 * @return the range of the split.
	 */
	public BoundaryContainer getSplitRange(){
		if (this.splitRange != null){
			return new BoundaryContainer(this.splitRange);
		}
		else{
			return null;
		}
	}

	/**
	 * Performs this operation.
	 */
	public void performEditOperation() {
		this.resetResults();
		try{
			this.currentEditorKit = this.getEditorKit();
			// Without a position nothing happens and all results stay null.
			final BoundaryPoint position = this.getPosition();
			if (position != null){
				Block block = this.getBlock();
				if (block == null){
					// Without an explicit block, the block containing the position is used.
					block = this.currentEditorKit.getBlockToolkit().determineBlock(position);
				}
				if (this.isNormalizePosition()){
					this.currentEditorKit.getInlineToolkit().normalizePosition(position, block, true);
				}
				this.splitBlock(block, position);
			}
		}
		finally{
			// The caller's list and the collected formats are removed from the nested list,
			// because it is added again on every run.
			this.clearState();
		}
	}

	/**
	 * Splits the specified block at the specified position.
	 * @param block2 the block to split.
	 * @param position the position where the split occurs.
	 */
	private void splitBlock(final Block block2, final BoundaryPoint position){
		final Node blockContainer = block2.getBlockContainer();
		final Node positionNode = position.getContainer();
		final boolean blockAnonymous = block2.isAnonymous();
		final boolean insertAfter = this.isInsertAfter();
		// Insertion must be allowed along the path from the position to the block container, and
		// also at the place where the new block will be inserted.
		if (this.getIgnoreReadOnly()
			|| !this.currentEditorKit.isRestrictedPath(positionNode, blockContainer, !blockAnonymous, RestrictionSet.NO_INSERTION)){
			// With insertAfter the new block goes right after this block, otherwise right before
			// it.
			final BoundaryPoint childInsertionPosition = block2.getPosition(!insertAfter);
			if (this.getIgnoreReadOnly()
				|| !this.currentEditorKit.isRestrictedNode(childInsertionPosition.getContainer(), true, RestrictionSet.NO_INSERTION)){
				childInsertionPosition.lock(insertAfter);
				// Formats are collected before extraction, while the edge element that carries
				// them still exists.
				this.addInlineFormats(block2, insertAfter, position);
				this.ensureBoundaryContainerList();
				if (this.splitRange == null){
					this.splitRange = new BoundaryContainer();
				}
				// The split range starts collapsed at the position. Its start sticks backwards and
				// its end sticks forwards, so it grows to cover whatever is inserted at the split.
				this.splitRange.setAll(position, position);
				this.splitRange.setStartForwards(false);
				this.splitRange.setEndForwards(true);
				this.nestedBoundaryContainers.add(this.splitRange);
				final DocumentFragment fragment = this.extractFragment(
						block2, 
						insertAfter ? position : block2.getStartBoundaryPoint(), 
						insertAfter ? block2.getEndBoundaryPoint() : position, 
						insertAfter,
						blockAnonymous);
				// The new block stays an unwrapped node range when it is anonymous, either because
				// it keeps an anonymous source's look or because it is explicitly anonymized.
				final boolean insertNodeRange = this.newBlockAppearance == APPEARANCE_KEEP && blockAnonymous
					|| this.newBlockAppearance == APPEARANCE_ANONYMIZE;
				final Node insertedNode = this.insertFragmentIntoContainer(block2, blockContainer, fragment, insertNodeRange, blockAnonymous);
				if (insertedNode != null){
					// The source block is locked so that its boundaries do not grow over the
					// inserted sibling.
					block2.lock(true);
					this.ensureChildInsertion();
					this.childInsertion.setPosition(childInsertionPosition);
					this.childInsertion.setNode(insertedNode);
					this.childInsertion.performEditOperation();
					block2.unlock();
					this.newBlock = new Block(this.currentEditorKit);
					if (insertNodeRange || insertedNode == fragment){
						this.newBlock.setRange(this.childInsertion.getNodeRange());
					}
					else{
						this.newBlock.selectNodeContents(insertedNode);
					}
					block2.lock(true);
					this.cleanupBlock(this.newBlock, insertAfter);
					block2.unlock();
					this.splitBoundary = block2.getPosition(!insertAfter);
					if (insertAfter){
						this.firstBlock = block2;
						this.secondBlock = this.newBlock;
					}
					else{
						this.firstBlock = this.newBlock;
						this.secondBlock = block2;
					}
				}
			}
		}
	}
	
	/**
	 * Collects inline formatting that needs to be re-applied to the second fragment
	 * after the split.
	 */
	private void addInlineFormats(final Block block, final boolean insertAfter, final BoundaryPoint position) {
		final BoundaryContainer edgeContainer = this.getEdgeContainer(block, position);
		if (edgeContainer != null){
			final InlineToolkit inlineToolkit = this.currentEditorKit.getInlineToolkit();
			final int formatCount = inlineToolkit.getInlineFormatCount();
			for (int i = 0; i < formatCount; i++){
				final Format templateFormat = inlineToolkit.getFormatForBlockFragment(edgeContainer, block,
						inlineToolkit.getInlineFormat(i).getFormatDescriptor());
				if (templateFormat != null && templateFormat.isValid()){
					this.ensureFormats();
					this.formats.add(templateFormat);
				}
			}
		}
	}

	/**
	 * Returns the first or last editable boundary container in the block if
	 * the specified boundary point is at the start or end of the block, respectively.
	 */
	private BoundaryContainer getEdgeContainer(final Block block, final BoundaryPoint position){
		if (block.isLastPosition(position)){
			return block.getLastEditableElement();
		}
		else if (block.isFirstPosition(position)){
			return block.getFirstEditableElement();
		}
		else{
			return null; // No edge
		}
	}
	
	/**
	 * Extracts a document fragment from the block according to the
	 * specified block appearance rules.
	 * @return the fragment that has been extracted from the block.
	 */
	private DocumentFragment extractFragment(
			final Block block, 
			final BoundaryPoint start,
			final BoundaryPoint end,
			final boolean insertAfter,
			final boolean blockAnonymous){
		block.lock(false);
		this.ensureRangeExtraction();
		this.rangeExtraction.setRange(new BoundaryContainer(start, end));
		if (insertAfter){
			// The two transfer codes select how boundaries inside the extracted range collapse,
			// and they depend on which side is extracted.
			this.rangeExtraction.setCollapseTransfer(2);
		}
		else{
			this.rangeExtraction.setCollapseTransfer(3);
		}
		this.rangeExtraction.performEditOperation();
		block.unlock();
		// Cleanup runs on the side that faces the split, which is the opposite of insertAfter.
		this.cleanupBlock(block, !insertAfter);
		if (this.blockAppearance == APPEARANCE_DEANONYMIZE){
			if (blockAnonymous){
				this.ensureBlockFormatting();
				this.blockFormatting.setBlock(block);
				this.blockFormatting.setFormat(this.currentEditorKit.getBlockToolkit().getDefaultParagraphFormat());
				this.blockFormatting.performEditOperation();
			}
		}
		else if (this.blockAppearance == APPEARANCE_ANONYMIZE){
			if (!blockAnonymous){
				this.ensureBlockFormatting();
				this.blockFormatting.setBlock(block);
				this.blockFormatting.setFormat(this.currentEditorKit.getBlockToolkit().getEmptyParagraphFormat());
				this.blockFormatting.performEditOperation();
			}
		}
		return this.rangeExtraction.getExtraction();
	}
	
	/**
	 * Returns the specified fragment inserted into a container node.
	 */
	private Node insertFragmentIntoContainer(
			final Block block,
			final Node blockContainer,
			final DocumentFragment fragment,
			final boolean createContainerNode,
			final boolean blockAnonymous){
		if (createContainerNode){
			// For an anonymous new block the fragment itself is returned without a wrapper, and
			// the node range comes from the child insertion.
			return fragment;
		}
		else if (blockAnonymous){
			final MarkupLanguageConfig markupConfig = this.currentEditorKit.getMarkupLanguageConfig();
			if (markupConfig != null){
				final Element paragraphElement = this.currentEditorKit.createElement(blockContainer, markupConfig.getDefaultParagraphElement());
				if (paragraphElement != null){
					this.ensureChildInsertion();
					this.childInsertion.setPosition(paragraphElement, BoundaryPoint.getMaxOffset(paragraphElement));
					this.childInsertion.setNode(fragment);
					this.childInsertion.performEditOperation();
					return paragraphElement;
				}
			}
		}
		else{
			final Node blockElement = block.getBlockElement();
			if (blockElement != null){
				// A shallow clone copies the tag and attributes without children, and the clone
				// rules then adjust it for the new element.
				final Node clonedElement = blockElement.cloneNode(false);
				this.currentEditorKit.applyCloneRules(clonedElement);
				this.ensureChildInsertion();
				this.childInsertion.setPosition(clonedElement, BoundaryPoint.getMaxOffset(clonedElement));
				this.childInsertion.setNode(fragment);
				this.childInsertion.performEditOperation();
				return clonedElement;
			}
		}
		// Without a container, for example with no markup config, the fragment is returned
		// unwrapped so that its content is put back as an anonymous node range.
		return fragment;
	}

	/**
	 * Cleans the content of the specified block and re-applies collected inline formats
	 * to an empty block.
	 */
	private void cleanupBlock(final Block block, final boolean forwards){
		// An empty block gets a single NBSP so that it stays visible, and the collected formats
		// are applied to that NBSP so the typing style is kept.
		if (block.isEmpty()){
			this.ensureSingleNBSPCleanup();
			this.singleNBSPCleanup.setBlock(block);
			this.singleNBSPCleanup.setForwards(forwards);
			this.singleNBSPCleanup.performEditOperation();
			if (this.formats != null && !this.formats.isEmpty()){
				this.ensureInlineFormatting();
				this.inlineFormatting.setBlock(block);
				this.inlineFormatting.setRange(block.getSingleNBSP());
				for (int i = 0, count = this.formats.size(); i < count; i++) {
					final Format format = (Format)this.formats.get(i);
					this.inlineFormatting.setFormat(format);
					this.inlineFormatting.performEditOperation();
				}
			}
		}
		else{
			// A non-empty block only has its NBSPs at the split edge and its line breaks tidied.
			this.ensureNBSPCleanup();
			this.nbspCleanup.setBlock(block);
			this.nbspCleanup.setPosition(block.getBoundaryPoint(forwards));
			this.nbspCleanup.performEditOperation();
			this.ensureLineBreakCleanup();
			this.lineBreakCleanup.setBlock(block);
			this.lineBreakCleanup.performEditOperation();
		}
	}

	/**
	 * Resets result properties.
	 */
	private void resetResults(){
		this.newBlock = null;
		this.firstBlock = null;
		this.secondBlock = null;
		this.splitBoundary = null;
		this.splitRange = null;
	}

	/**
	 * Clears references to the used Editor Kit.
	 */
	private void clearState(){
		this.currentEditorKit = null;
		if (this.nestedBoundaryContainers != null){
			this.nestedBoundaryContainers.clear();
		}
		if (this.formats != null){
			this.formats.clear();
		}
	}

	/**
	 * Ensures that the private boundary container list is initialized and
	 * updated to include the list that was set by the client. The client list
	 * is only added if it is not null.
	 */
	private void ensureBoundaryContainerList(){
		if (this.nestedBoundaryContainers == null){
			this.nestedBoundaryContainers = new ArrayList();
		}
		final List boundaryContainerList = this.getBoundaryContainerList();
		if (boundaryContainerList != null){
			// The caller's list is added as one element, so the nested operations adjust it along
			// with the split range.
			this.nestedBoundaryContainers.add(boundaryContainerList);
		}
	}

	/**
	 * Ensures that the range extraction used by this class is initialized and configured.
	 */
	private void ensureRangeExtraction(){
		if (this.rangeExtraction == null){
			this.rangeExtraction = new RangeExtraction(this.currentEditorKit);
			this.rangeExtraction.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.rangeExtraction.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the child insertion used by this class is initialized and configured.
	 */
	private void ensureChildInsertion(){
		if (this.childInsertion == null){
			this.childInsertion = new ChildInsertion(this.currentEditorKit);
			this.childInsertion.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.childInsertion.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the singleton NBSP cleanup used by this class is initialized and configured.
	 */
	private void ensureSingleNBSPCleanup(){
		if (this.singleNBSPCleanup == null){
			this.singleNBSPCleanup = new SingleNBSPCleanup(this.currentEditorKit);
			this.singleNBSPCleanup.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.singleNBSPCleanup.setIgnoreReadOnly(true);
		}
	}
		
	/**
	 * Ensures that the inline formatting used by this class is initialized and configured.
	 */
	private void ensureInlineFormatting() {
		if (this.inlineFormatting == null){
			this.inlineFormatting = new InlineFormatting(this.currentEditorKit);
			this.inlineFormatting.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.inlineFormatting.setIgnoreReadOnly(true);
		}
	}
		
	/**
	 * Ensures that the line break cleanup used by this class is initialized and configured.
	 */
	private void ensureLineBreakCleanup(){
		if (this.lineBreakCleanup == null){
			this.lineBreakCleanup = new LineBreakCleanup(this.currentEditorKit);
			this.lineBreakCleanup.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.lineBreakCleanup.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the NBSP cleanup used by this class is initialized and configured.
	 */
	private void ensureNBSPCleanup(){
		if (this.nbspCleanup == null){
			this.nbspCleanup = new NBSPCleanup(this.currentEditorKit);
			this.nbspCleanup.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.nbspCleanup.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the block formatting used by this class is initialized and configured.
	 */
	private void ensureBlockFormatting(){
		if (this.blockFormatting == null){
			this.blockFormatting = new BlockFormatting(this.currentEditorKit);
			this.blockFormatting.setBoundaryContainerList(this.nestedBoundaryContainers);
			this.blockFormatting.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the container used to store important inline format templates
	 * is initialized.
	 */
	private void ensureFormats(){
		if (this.formats == null){
			this.formats = new ArrayList();
		}
	}
}
