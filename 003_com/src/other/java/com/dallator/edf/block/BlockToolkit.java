/*
 * Provides block-level (paragraph) services for an XML editor kit. It finds block edges by walking
 * the DOM with one shared BoundaryIterator and sorting each element by its computed CSS display,
 * float and position values plus the kit's container, list, table and shape toolkits, then builds
 * BlockElement ranges from those edges. Caret-driven element lists hold the current paragraphs and
 * empty blocks; each is paired with a FormatList and provider that the nested format actions read
 * and change. Two listeners keep the cached styled document and markup root name current. The
 * nested actions and conditions delete block breaks, insert paragraphs or templates and jump to
 * block edges through this toolkit.
 */
package com.dallator.edf.block;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.IteratorFlags;
import com.dallator.edf.LevelType;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.CodedAction;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.FormatValueAction;
import com.dallator.edf.action.ConditionAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.AbstractCaretProperty;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.EmptyBlockFormatProvider;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RangeEdit;
import com.dallator.edf.editop.RestrictionType;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RangeFilter;
import com.dallator.edf.editop.NodeRangeFilter;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.ParagraphFormat;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.IdFormatDescriptor;
import com.dallator.edf.format.IdFormat;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.dom.BoundaryIterator;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.StringUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.util.style.shape.ShapeStyles;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.parser.DocumentParser;
import com.dallator.xml.parser.ParseResult;
import com.dallator.xml.core.model.style.StyledDocument;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Per-kit block state. Everything is wired in the constructor only when a kit is given, so a
 * toolkit built with null has no collectors, no cached document and lists without an editor kit.
 */
public class BlockToolkit extends BaseToolkit {
    /**
     * Property name fired by setConfig when the configuration really changes.
     */
    public static final String CONFIG_PROPERTY = "config";
    /**
     * Property name fired through notifyParagraphsChanged each time the caret-driven paragraph
     * list reports a new content.
     */
    public static final String CURRENT_PARAGRAPHS_PROPERTY = "currentParagraphs";
    private static final int BOUNDARY_NONE = 0;
    /**
     * Classification: the element neither forms nor encloses a block boundary.
     */
    private static final int BOUNDARY_STOP   = 1;
    /**
     * Classification: the element is entered while searching for a block boundary.
     */
    private static final int BOUNDARY_INLINE = 2;
    /**
     * Classification: the element forms a block boundary.
     */
    private static final int BOUNDARY_LINE   = 3;
    /**
     * Values returned by getDefaultParagraphAppearance: none for nodes that are not at container
     * level, paragraph or list-item appearance otherwise.
     */
    public static final int    APPEARANCE_NONE              = 0;
    public static final int    APPEARANCE_PARAGRAPH         = 1;
    public static final int    APPEARANCE_LIST_ITEM         = 2;

    /**
     * The kit this toolkit serves. It is set only when the constructor gets a non-null kit, and
     * most methods use it without a null check.
     */
    XMLEditorKit  editorKit2;
    private BlockConfig config;
    /**
     * The styled document of the editor kit.<br>
     * Synced with the styled document property.
     */
    StyledDocument styledDocument;
    /**
     * The root name of the markup language.<br>
     * Synced with the markup language config property.
     */
    String markupRootName;
    /**
     * Descriptor used by isHeading to look up the heading format of a block; null until
     * setHeadingDescriptor is called.
     */
    private IdFormatDescriptor headingDescriptor;
    /**
     * Single walker shared by getNextBlockBoundary and getPreviousBlockBoundary. Each search
     * restarts it from its own position, so two searches must not interleave.
     */
    private final BoundaryIterator boundaryIterator = new BoundaryIterator();
    /**
     * Scratch point that determineBlock hands to both boundary searches, which fill and return it
     * instead of allocating a new point.
     */
    private final RangePoint boundaryRange  = new RangePoint();
    /**
     * Collects the paragraphs of a range.
     */
    private ParagraphCollector   paragraphCollector;
    /**
     * Collects the paragraph fragments of a range.
     */
    private ParagraphCollector   fragmentCollector;
    /**
     * The collector for empty block elements, created on demand.
     */
    private EmptyBlockCollector  emptyBlockCollector;
    /**
     * Provider that reads paragraph formats from blocks; also returned by getBlockFormatProvider
     * and used by isHeading.
     */
    private ParagraphFormatProvider paragraphFormatProvider = new ParagraphFormatProvider();
    /**
     * Caret-driven list of the paragraphs under the dot or selection, recollected through
     * collectParagraphs; its changes are fired as currentParagraphs events.
     */
    private ParagraphElementList paragraphs = new ParagraphElementList();
    /**
     * Combines the paragraph list with paragraphFormatProvider, so format queries always refer to
     * the paragraphs at the caret.
     */
    private FormatList           paragraphFormatList = new FormatList();
    /**
     * Caret property whose value is the next-element template string for the dot, or null when
     * none applies.
     */
    private NextElementTemplate  nextElementTemplate = new NextElementTemplate();
    /**
     * The {@link FormatProvider} for empty blocks.
     */
    private EmptyBlockFormatProvider emptyBlockFormatProvider    = new EmptyBlockFormatProvider();
    /**
     * Caret-driven list of the empty block elements at the dot or in the selection.
     */
    private EmptyBlockElementList    emptyBlocks                 = new EmptyBlockElementList();
    /**
     * The {@link FormatList} for empty blocks.
     */
    private FormatList               emptyBlockFormatList        = new FormatList();

    /**
     * The styled document and root name are read once here; later changes reach them only through
     * the two listeners registered below.
     */
    public BlockToolkit(XMLEditorKit kit) {
        super(kit);

        if (kit != null) {
            editorKit2 = kit;
            styledDocument = fetchStyledDocument();
            markupRootName = getMarkupRootName();

            // register as a listener for changes:
            kit.addPropertyChangeListener("markupLanguageConfig", new MarkupConfigListener());
            kit.addPropertyChangeListener("styledDocument", new StyledDocumentListener());

            // create collectors:
            paragraphCollector = new ParagraphCollector(kit);
            // The paragraph collector is put in mode 0, while the fragment collector keeps
            // whatever mode it starts with; this is the only setting that tells them apart here.
            paragraphCollector.setMode(0);

            fragmentCollector = new ParagraphCollector(kit);

            // initialize lists:
            paragraphs.setEditorKit(kit);

            // Each format list gets both its element list and its provider before any format is
            // queried through it.
            paragraphFormatList.setElementList(paragraphs);
            paragraphFormatList.setFormatProvider(paragraphFormatProvider);

            nextElementTemplate.setEditorKit(kit);

            emptyBlocks.setEditorKit(kit);

            emptyBlockFormatList.setElementList(emptyBlocks);
            emptyBlockFormatList.setFormatProvider(emptyBlockFormatProvider);
        }
    }

    /**
     * Fires CONFIG_PROPERTY only when ObjectUtils.areEqual reports a difference, so setting the
     * same configuration twice notifies listeners once.
     */
    public void setConfig(BlockConfig config) {
        if (!ObjectUtils.areEqual(config, this.config)) {
            BlockConfig oldConfig = this.config;
            this.config = config;
            firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
        }
    }

    public BlockConfig getConfig() {
        return config;
    }

    public void setHeadingDescriptor(IdFormatDescriptor descriptor) {
        headingDescriptor = descriptor;
    }

    public IdFormatDescriptor getHeadingDescriptor() {
        return headingDescriptor;
    }

    /**
     * Asks the paragraph provider for the block's format under the heading descriptor; the block
     * is a heading only when such a format exists and is active.
     */
    public boolean isHeading(BlockElement block) {
        IdFormat format = paragraphFormatProvider.getFormat(block, headingDescriptor);
        return (format != null) && format.isActive();
    }

    public FormatProvider getParagraphFormatProvider() {
        return paragraphFormatProvider;
    }

    /**
     * Returns the same provider object as getParagraphFormatProvider.
     */
    public FormatProvider getBlockFormatProvider() {
        return paragraphFormatProvider;
    }

    public final ElementList getParagraphs() {
        return paragraphs;
    }

    /**
     * Returns the list's current elements, so the result reflects the last caret update rather
     * than a fresh collection.
     */
    public List getCurrentParagraphs() {
        return paragraphs.getElements();
    }

    public int getCurrentParagraphCount() {
        return paragraphs.getSize();
    }

    /**
     * Casts the list entry to BlockElement, so the paragraph list is expected to hold only blocks.
     */
    public BlockElement getCurrentParagraph(int indx) {
        return (BlockElement) paragraphs.getElementAt(indx);
    }

    public final FormatList getParagraphFormatList() {
        return paragraphFormatList;
    }

    public void addParagraphFormat(IdFormat format) {
        paragraphFormatList.addFormat(format);
    }

    public void removeParagraphFormat(IdFormat format) {
        paragraphFormatList.removeFormat(format);
    }

    public int getParagraphFormatCount() {
        return paragraphFormatList.getFormatCount();
    }

    public IdFormat getParagraphFormat(int indx) {
        return paragraphFormatList.getFormat(indx);
    }

    /**
     * Builds a new format with an empty name on each call.
     */
    public IdFormat getEmptyParagraphFormat() {
        return new ParagraphFormat("");
    }

    /**
     * Both constructor arguments are the markup language's default paragraph name; without a
     * markup language config the result is null.
     */
    public IdFormat getDefaultParagraphFormat() {
        IdFormat format = null;

        MarkupLanguageConfig markupLanguageConfig = editorKit2.getMarkupLanguageConfig();
        if (markupLanguageConfig != null) {
            String n = markupLanguageConfig.getDefaultParagraphName();
            format = new ParagraphFormat(n, n);
        }

        return format;
    }

    public boolean isDefaultParagraph(Range r) {
        return isDefaultParagraph(r, false);
    }

    /**
     * Anonymous blocks have no element of their own and so never count as default paragraphs;
     * ranges that are not BlockElements are always false.
     */
    public boolean isDefaultParagraph(Range r, boolean unattributedOnly){

        if (r instanceof BlockElement){

            final BlockElement block = (BlockElement)r;

            return  !block.isAnonymous() && isDefaultParagraph(block.getElement(), unattributedOnly);

        } else return false;
    }

    /**
     * With unattributedOnly set, a node carrying any attribute is rejected before its name is
     * checked. Otherwise its name is compared with the config's default paragraph name; a null
     * node or missing config gives false.
     */
    public boolean isDefaultParagraph(Node node, boolean unattributedOnly){

        if(node != null && (!unattributedOnly || !node.hasAttributes())){

            MarkupLanguageConfig config = editorKit2.getMarkupLanguageConfig();

            return config != null && StringUtil.isEqual(NodeUtils.getName(node), config.getDefaultParagraphName(), true);

        } else return false;

    }

    public FormatProvider getEmptyBlockFormatProvider() {
        return emptyBlockFormatProvider;
    }

    public final ElementList getEmptyBlocks() {
        return emptyBlocks;
    }

    public void addEmptyBlockFormat(IdFormat format) {
        emptyBlockFormatList.addFormat(format);
    }

    public void removeEmptyBlockFormat(IdFormat format) {
        emptyBlockFormatList.removeFormat(format);
    }

    public int getEmptyBlockFormatCount() {
        return emptyBlockFormatList.getFormatCount();
    }

    public IdFormat getEmptyBlockFormat(int indx) {
        return emptyBlockFormatList.getFormat(indx);
    }

    /**
     * An anonymous block has no element to read, so it gets the descriptor's empty format; a named
     * block gets the kit's format for its element. A null block or descriptor gives null.
     */
    public IdFormat getFormatForBlock(BlockElement block, IdFormatDescriptor descriptor) {
        IdFormat format = null;

        if ((block != null) && (descriptor != null)) {
            if (block.isAnonymous()) {
                format = descriptor.getEmptyFormat();
            } else {
                format = editorKit2.getFormatForNode(block.getElement(), descriptor);
            }
        }

        return format;
    }

    /**
     * Delegates to the paragraph format list, which works out one format for the whole list of
     * blocks.
     */
    public IdFormat getFormatForBlockList(List blocks, IdFormatDescriptor attr) {
        return paragraphFormatList.getFormatForList(blocks, attr);
    }

    public IdFormat getFormatForBlockList(ElementList blocks, IdFormatDescriptor attr) {
        return paragraphFormatList.getFormatForElements(blocks, attr);
    }

    /**
     * Computes the range to delete so the dot's block joins the next block-level element;
     * DeleteBlockForwardAction deletes it and DeleteNextParagraphBreakCondition tests it for null.
     * It gives null without a dot and returns null at once when the dot element and the next block
     * lie in different shapes. Block pairs choose content or outer points by placeholder, empty
     * block elements by dot side; if no case applies, the range runs from the dot element's end to
     * the next editable element at a block boundary.
     */
    final Range getBlockRangeAtDot() {
        Range      result = null;
        Caret      caret  = getCaret();

        if ((caret != null) && caret.hasDot()) {
            RangePoint   dot           = caret.getDot();
            ElementRange dotElement    = caret.getDotElement();

            if (dotElement != null) {
                ElementRange ceil = editorKit2.getBlockLevelIterator().getNext(dotElement, LevelType.BLOCK);

                // Shapes are compared by reference; when neither element lies in a shape both
                // lookups give the same value and the method goes on.
                if(editorKit2.getShapeToolkit().getShapeForElement(dotElement) != editorKit2.getShapeToolkit().getShapeForElement(ceil)){

                    return null;

                } else if (dotElement instanceof BlockElement) {
                    BlockElement dotBlock = (BlockElement) dotElement;
                    if(ceil instanceof BlockElement){
                        BlockElement dotCeil = (BlockElement) ceil;

                        // A placeholder-only dot block is cut from its content start up to the
                        // next block, so the placeholder goes and the next block moves up. A
                        // placeholder in the next block is consumed by cutting through its end.
                        // With no placeholder only the gap between the two blocks is removed.
                        if(dotBlock.hasPlaceholder()){

                            result = new ElementRange(dotBlock.getContentStart(), dotCeil.getStartPoint());

                        } else if(dotCeil.hasPlaceholder()){

                            result = new ElementRange(dotBlock.getEndPoint(), dotCeil.getEndPoint());

                        } else {

                            result = new ElementRange(dotBlock.getEndPoint(), dotCeil.getStartPoint());

                        }
                    } else if(editorKit2.isEmptyBlockElement(ceil)){

                        // Before an empty block element, a placeholder dot block is cut up to that
                        // element's start; otherwise the empty element itself is the range to
                        // remove.
                        if(dotBlock.hasPlaceholder()){

                            result = new ElementRange(dotBlock.getContentStart(), ceil.getStartPoint());

                        } else result = ceil;

                    }

                } else if(editorKit2.isEmptyBlockElement(dotElement)){

                    // When the dot is on an empty block element, a leading dot selects the element
                    // itself. A trailing dot removes the gap to a following block, or gives a
                    // collapsed range at the start of a following empty element.
                    if(dot.isLeading()){

                        result = dotElement;

                    } else if(ceil instanceof BlockElement){

                        result = new ElementRange(dotElement.getEndPoint(), ((BlockElement) ceil).getStartPoint());

                    } else if(editorKit2.isEmptyBlockElement(ceil)){

                        result = new ElementRange(ceil.getStartPoint(), ceil.getStartPoint());

                    }

                }

                // Fallback for every case above that set nothing: cut from the dot element's end
                // to the start of the next editable element that sits at a block boundary, or stay
                // null when there is none.
                if(result == null) {

                    ElementRange floor = editorKit2.getEditableElementIterator().getNextElement(dotElement.getEndPoint(), IteratorFlags.BLOCK_BOUNDARY);
                    if(floor != null) {

                        result = new ElementRange(dotElement.getEndPoint(), floor.getStartPoint());

                    }
                }
            }
        }


        return result;
    }

      /**
       * Backward counterpart of getBlockRangeAtDot, used by DeleteBlockBackwardAction and
       * DeletePreviousParagraphBreakCondition. It finds the previous block-level element, returns
       * null when it lies in a different shape, and otherwise builds the range that joins the
       * dot's block to what precedes it.
       */
      final Range getBlockRangeBeforeDot() {
          Range      result      = null;
          Caret      caret       = getCaret();

          if(caret != null && caret.hasDot()) {

              RangePoint dot = caret.getDot();
              ElementRange dotElement = caret.getDotElement();
              if (dotElement != null) {

                  ElementRange floor = editorKit2.getBlockLevelIterator().getPrevious(dotElement, LevelType.BLOCK);

                  if(editorKit2.getShapeToolkit().getShapeForElement(dotElement) != editorKit2.getShapeToolkit().getShapeForElement(floor)){

                      return null;

                  } else {

                      // fb is the start point of the dot's element. The fallback
                      // range below uses it as its end.
                      RangePoint fb = dotElement.getStartPoint();
                      if(dotElement instanceof BlockElement){
                          BlockElement dotBlock = (BlockElement) dotElement;

                          if(floor instanceof BlockElement){
                              BlockElement floorBlock = (BlockElement) floor;

                              // A placeholder in the previous block is cut from its content start
                              // up to the dot block. A placeholder in the dot block is consumed
                              // from the previous block's end through the dot block's end. With
                              // neither, only the gap between them is removed.
                              if(floorBlock.hasPlaceholder()){

                                  result = new ElementRange(floorBlock.getContentStart(), dotBlock.getStartPoint());

                              } else if(dotBlock.hasPlaceholder()){

                                  result = new ElementRange(floorBlock.getEndPoint(), dotBlock.getEndPoint());

                              } else {
                                  result = new ElementRange(floorBlock.getEndPoint(), dotBlock.getStartPoint());

                              }
                          } else if(editorKit2.isEmptyBlockElement(floor)) {

                              // After an empty block element the range covers that element and the
                              // gap up to the dot block's start.
                              result = new ElementRange(floor.getStartPoint(), dotBlock.getStartPoint());

                          }
                      } else if(editorKit2.isEmptyBlockElement(dotElement)){

                          // A trailing dot on an empty block element removes the element itself; a
                          // leading dot joins it with what comes before.
                          if(!dot.isLeading()){

                              result = dotElement;

                          } else {

                              if(floor instanceof BlockElement) {
                                  BlockElement floorBlock = (BlockElement) floor;
                                  if (floorBlock.hasPlaceholder()) {

                                      result = new ElementRange(floorBlock.getContentStart(), dotElement.getStartPoint());

                                  } else {

                                      result = new ElementRange(floorBlock.getEndPoint(), dotElement.getStartPoint());

                                  }
                              } else if(editorKit2.isEmptyBlockElement(floor)){

                                  // Two adjacent empty block elements: the previous one is the
                                  // range to remove.
                                  result = floor;

                              }

                          }

                      }

                      // Fallback when no case matched: cut from the end of the previous editable
                      // element at a block boundary to the dot element's start, or stay null when
                      // none exists.
                      if(result == null) {

                          ElementRange ceil = editorKit2.getEditableElementIterator().getPreviousElement(dotElement.getStartPoint(), IteratorFlags.BLOCK_BOUNDARY);
                          if(ceil != null) {

                              result = new ElementRange(ceil.getEndPoint(), fb);

                          }
                      }
                  }
              }
          }

          return result;
    }

    /**
     * Null when no template applies at the dot, which NextElementTemplateCondition reads as the
     * cue to do nothing.
     */
    final String getNextElementTemplateValue() {
        return (String) nextElementTemplate.getValue();
    }

    /**
     * Hands out a clone of the configured paragraph collector, so callers get its settings without
     * sharing its state.
     */
    public final ParagraphCollector createParagraphCollector() {
        return (ParagraphCollector) paragraphCollector.clone();
    }

    /**
     * The sorted flag is passed on to the collector unchanged; collected elements are added to the
     * given collection.
     */
    public void collectParagraphs(Range range, Collection collected, boolean isSorted) {
        paragraphCollector.collect(range, collected, isSorted);
    }

    public void collectParagraphs(Range[] ranges, Collection collected, boolean isSorted) {
        paragraphCollector.collectAll(ranges, collected, isSorted);
    }

    /**
     * Same as collectParagraphs but through the fragment collector, whose mode was not set in the
     * constructor.
     */
    public void collectParagraphsFragments(Range range, Collection collected, boolean isSorted) {
        fragmentCollector.collect(range, collected, isSorted);
    }

    public void collectParagraphsFragments(Range[] ranges, Collection collected, boolean isSorted) {
        fragmentCollector.collectAll(ranges, collected, isSorted);
    }

    /**
     * Built on first use and kept afterwards; it needs editorKit2 to be set.
     */
    final EmptyBlockCollector getEmptyBlockCollector() {
        if (emptyBlockCollector == null) {
            emptyBlockCollector = new EmptyBlockCollector(editorKit2);
        }

        return emptyBlockCollector;
    }

    /**
     * Each call returns a new BlockElement. Without a styled document its bounds stay unset and it
     * is not marked resolved.
     */
    public BlockElement determineBlock(RangePoint position) {
        BlockElement block = new BlockElement(editorKit2);
        determineBlock(block, position);

        return block;
    }

    public BlockElement determineBlock(Node node, int offset) {
        BlockElement block = new BlockElement(editorKit2);
        determineBlock(block, node, offset);

        return block;
    }

    /**
     * A collapsed range qualifies when the nodes on each side of its point differ and both are
     * block boundaries, that is, it sits between two blocks: with body children [p1, p2], the
     * point (body, 1) gives true. A non-collapsed range qualifies when its start has a boundary
     * before and a non-boundary after, and its end a non-boundary before and a boundary after, so
     * it spans one block's content. Without a styled document every range is false.
     */
    public boolean isParagraph(Range range){

        Node start;
        int startOffset;
        Node prevBlock,nextBlock;

        if (range == null || styledDocument == null) {

            return false;

        } else if (range.getCollapsed()) {

            start = range.getStartContainer();
            startOffset = range.getStartOffset();

            prevBlock = RangePoint.getNodeBefore(start,startOffset);
            nextBlock = RangePoint.getNodeAfter(start,startOffset);

            return (prevBlock != null && nextBlock != null && prevBlock != nextBlock
                    && isBlockBoundary(prevBlock, styledDocument.getComputedStyle(prevBlock))
                    && isBlockBoundary(nextBlock, styledDocument.getComputedStyle(nextBlock)));

        } else {

            start = range.getStartContainer();
            startOffset = range.getStartOffset();

            prevBlock = RangePoint.getNodeBefore(start,startOffset);
            nextBlock = RangePoint.getNodeAfter(start,startOffset);

            // The end is only examined when the start already looks like the opening of block
            // content.
            if (prevBlock != null && nextBlock != null && prevBlock != nextBlock
                    && isBlockBoundary(prevBlock, styledDocument.getComputedStyle(prevBlock)) && !isBlockBoundary(nextBlock, styledDocument.getComputedStyle(nextBlock))) {

                Node end = range.getEndContainer();
                int endOffset = range.getEndOffset();

                prevBlock = RangePoint.getNodeBefore(end,endOffset);
                nextBlock = RangePoint.getNodeAfter(end,endOffset);

                return (prevBlock != null && nextBlock != null && prevBlock != nextBlock
                        && !isBlockBoundary(prevBlock, styledDocument.getComputedStyle(prevBlock)))
                        && isBlockBoundary(nextBlock, styledDocument.getComputedStyle(nextBlock));

            } else {

                return false;

            }
        }
    }

    /**
     * True for a non-collapsed range that starts where non-boundary content is followed by a block
     * boundary, and that either is a line break according to RangeUtils or ends where a boundary
     * is followed by non-boundary content, so it crosses from one block's content into the next.
     * Collapsed or null ranges, or a missing styled document, give false.
     */
    public boolean isParagraphBreak(Range range) {


        if (range == null || range.getCollapsed() || styledDocument == null) {

            return false;

        } else {

            final Node start = range.getStartContainer();
            final int startOffset = range.getStartOffset();

            final Node prevBlock = RangePoint.getNodeBefore(start,startOffset);
            final Node nextBlock = RangePoint.getNodeAfter(start,startOffset);

            if (prevBlock != null && nextBlock != null && prevBlock != nextBlock
                    && !isBlockBoundary(prevBlock, styledDocument.getComputedStyle(prevBlock))
                    && isBlockBoundary(nextBlock, styledDocument.getComputedStyle(nextBlock))) {

                final Node end = range.getEndContainer();
                final int endOffset = range.getEndOffset();

                final Node prevEnd = RangePoint.getNodeBefore(end,endOffset);
                final Node nextEnd = RangePoint.getNodeAfter(end,endOffset);

                return  RangeUtils.isLineBreak(range)
                        || (
                            prevEnd != null && nextEnd != null && prevEnd != nextEnd
                          && !isBlockBoundary(nextEnd, styledDocument.getComputedStyle(nextEnd))
                          && isBlockBoundary(prevEnd, styledDocument.getComputedStyle(prevEnd))
                    );

            } else {

                return false;

            }
        }
    }

    /**
     * A null position leaves the block untouched.
     */
    public void determineBlock(BlockElement block, RangePoint position) {
        if (position != null) {
            determineBlock(block, position.getContainer(), position.getOffset());
        }
    }

    /**
     * Searches backward for the start and forward for the end, with no stop node. A side with no
     * boundary keeps the block's previous point, yet the block is still marked resolved and clean.
     * Without a styled document nothing changes.
     */
    public void determineBlock(BlockElement block, Node node, int offset) {
        if (styledDocument != null) {
            RangePoint start = getPreviousBlockBoundary(node, offset, null, 0, boundaryRange);
            if (start != null) {
                // The forward search below reuses and overwrites the same scratch point, so the
                // start must be handed to the block first.
                block.setStartPoint(start);
            }

            RangePoint end = getNextBlockBoundary(node, offset, null, 0, boundaryRange);
            if (end != null) {
                block.setEndPoint(end);
            }

            block.setResolved(true);
            block.setDirty(false);
        }
    }

    /**
     * Walks forward from (node, offset), looking only at elements, until it meets a block edge,
     * reaches the node after (stopAt, stopOffset), or runs out of nodes. The iterator state
     * decides where a found edge goes: at the parent's first offset, just before the element, or
     * after the element's own children. Elements classified as entered are stepped into with
     * forward(1). Entering an element that holds the stop node ends the search with null. The
     * result is written into position, or into a new RangePoint when position is null.
     */
    public RangePoint getNextBlockBoundary(Node node, int offset, Node stopAt, int stopOffset, RangePoint position) {
        // reset the iterator:
        boundaryIterator.startForward(node, offset);

        // The loop ends when the walk reaches this node, so the search never crosses the given
        // stop point.
        Node      stopNode = RangePoint.getNodeAfter(stopAt, stopOffset);
        Node      current;
        short      nodeType;
        int         display;

        while (
                ((current = boundaryIterator.current) != null) &&
                (current != stopNode)) {

            nodeType = current.getNodeType();
            if(nodeType == Node.ELEMENT_NODE) {

                ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(current);

                switch(boundaryIterator.getState()) {
                    case 1:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:
                                if (stopAt != null) {
                                    // Stepping into an element that contains the stop node would
                                    // carry the walk past the stop point, so the search gives up
                                    // instead.
                                    if (NodeUtils.isDescendant(stopNode, current, true)) {
                                        return null;
                                    }
                                }

                                boundaryIterator.forward(1);

                                continue;
                            case BOUNDARY_LINE:
                                if(position == null) {
                                    position = new RangePoint();
                                }

                                // In this state a line element yields offset 0 of its parent.
                                position.set(current.getParentNode(), 0);
                                return position;
                        }
                        break;

                    case 2:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:

                                if (stopAt != null) {
                                    if (NodeUtils.isDescendant(stopNode, current, true)) {
                                        return null;
                                    }
                                }

                                boundaryIterator.forward(1);

                                continue;
                            case BOUNDARY_LINE:
                                if(position == null) {
                                    position = new RangePoint();
                                }

                                // Here the edge is placed just before the current element, e.g. a
                                // line element that is the parent's third child (index 2) gives
                                // (parent, 2).
                                position.set(current.getParentNode(), NodeUtils.getIndex(current));

                                return position;
                        }
                        break;

                    case 3:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:
                            case BOUNDARY_LINE:
                                if(position == null) {
                                    position = new RangePoint();
                                }

                                // Here any entered or line element ends the search at the end of
                                // its own children, e.g. an element with 4 children gives
                                // (element, 4).
                                position.set(current, NodeUtils.getChildCount(current));

                                return position;
                        }

                        break;
                }
            }

            // Non-element nodes, and elements whose class does not end the search in the current
            // state, are passed over with forward(0).
            boundaryIterator.forward(0);
        }

        return null;
    }

    /**
     * Backward counterpart of getNextBlockBoundary. It starts the shared iterator backward, stops
     * at the node before (stopAt, stopOffset), and places a found edge at the parent's end, just
     * after the element, or at offset 0 of the element, depending on the iterator state.
     */
    public RangePoint getPreviousBlockBoundary(Node node, int offset, Node stopAt, int stopOffset, RangePoint position) {
        boundaryIterator.startBackward(node, offset);

        Node      stopNode = RangePoint.getNodeBefore(stopAt, stopOffset);
        Node      current;
        short      nodeType;
        int         display;

        while (
                ((current = boundaryIterator.current) != null) &&
                        (current != stopNode)) {

            nodeType = current.getNodeType();
            if(nodeType == Node.ELEMENT_NODE) {

                ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(current);

                switch(boundaryIterator.getState()) {
                    case 4:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:

                                if (stopAt != null) {
                                    if (NodeUtils.isDescendant(stopNode, current, true)) {
                                        return null;
                                    }
                                }

                                boundaryIterator.backward(1);

                                continue;

                            case BOUNDARY_LINE:
                                if (position == null) {
                                    position = new RangePoint();
                                }

                                Node parent = current.getParentNode();
                                // In this state the edge is the end of the parent, e.g. a parent
                                // with 5 children gives (parent, 5).
                                position.set(parent, NodeUtils.getChildCount(parent));

                                return position;
                        }
                        break;

                    case 5:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:

                                if (stopAt != null) {
                                    if (NodeUtils.isDescendant(stopNode, current, true)) {
                                        return null;
                                    }
                                }

                                boundaryIterator.backward(1);

                                continue;

                            case BOUNDARY_LINE:
                                if(position == null) {
                                    position = new RangePoint();
                                }

                                // Here the edge is just after the current element, e.g. the third
                                // child (index 2) gives (parent, 3).
                                position.set(current.getParentNode(), NodeUtils.getIndex(current) + 1);

                                return position;
                        }
                        break;

                    case 6:
                        display = classifyDisplay(current, style);

                        switch(display) {
                            case BOUNDARY_INLINE:
                            case BOUNDARY_LINE:
                                if (position == null) {
                                    position = new RangePoint();
                                }

                                // Here the edge is offset 0 inside the current element.
                                position.set(current, 0);

                                return position;
                        }
                        break;
                }
            }

            // Nodes that did not end the search are passed over with backward(0).
            boundaryIterator.backward(0);
            }

        return null;
    }

    /**
     * Only elements classified as BOUNDARY_LINE count as block boundaries; entered and stop
     * elements do not.
     */
    private boolean isBlockBoundary(Node node, CSSStyleDeclarationImpl style) {
        switch(classifyDisplay(node, style)) {
            case BOUNDARY_LINE:
                return true;
        }

        return false;
    }

    /**
     * Treats both entered and line elements as separating; only stop elements are excluded.
     */
    private boolean isSeparatingBlock(Node node, CSSStyleDeclarationImpl style) {
        switch(classifyDisplay(node, style)) {
            case BOUNDARY_INLINE:
            case BOUNDARY_LINE:
                return true;
        }

        return false;
    }

    /**
     * The order of checks decides the result. One display value enters the element outright; the
     * float and position values listed hand it to classifyContainer; the markup root is a line
     * boundary; subroots are entered; the remaining display values choose container analysis,
     * entering or stop. The numeric codes are compared exactly as the CSS declarations store them.
     */
    private int classifyDisplay(Node node, CSSStyleDeclarationImpl style) {
        // inline boxed elements are always entered:
        short display = style.getPropertyDeclarationSimple("display").getNumericalStringValue();
        if (display == 1) {
            return BOUNDARY_INLINE;
        }

        // floated elements and absolutely or fixed positioned elements require a closer look:
        short flt = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
        // This check runs before the root and subroot checks, so an element with one of these
        // float values is classified only by classifyContainer.
        if ((flt == 166) || (flt == 164)) {
            return classifyContainer(node, style);
        }

        flt = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
        if ((flt == 330) || (flt == 177)) {
            return classifyContainer(node, style);
        }

        // if the node is marked as a document root, it is a line boundary:
        if ((markupRootName != null) && markupRootName.equalsIgnoreCase(NodeUtils.getName(node))) {
            return BOUNDARY_LINE;
        }

        // subroots are always entered:
        if (editorKit2.isSubRoot(node)) {
            return BOUNDARY_INLINE;
        }

        // analyze display property:
        switch(display) {
            case 226:
            case 227:
            case 230:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
                // handling of these display types requires a closer look:
                return classifyContainer(node, style);
            case 229:
            case 231:
                return BOUNDARY_INLINE;
            default:
                return BOUNDARY_STOP;
            }
        }

    /**
     * A container is entered when it is a default inline element or an ins or del element, and is
     * a line boundary otherwise. Among the rest, lists, list items and tables are line boundaries.
     * An element with a shape style is a line boundary only when the shape toolkit accepts it as a
     * shape, and stops the search otherwise. Subroots are entered, and anything left is a line
     * boundary.
     */
    private int classifyContainer(Node node, CSSStyleDeclarationImpl style) {
        if (editorKit2.getContainerToolkit().isContainer(node)) {
            if (editorKit2.getInlineToolkit().isDefaultInlineElement(node, false) ||
                    isChangeElement(node)) {
                return BOUNDARY_INLINE;
            } else {
                return BOUNDARY_LINE;
            }
        } else {
            ListToolkit listToolkit = editorKit2.getListToolkit();
            if (listToolkit.isListItem(node) || listToolkit.isList(node)) {
                return BOUNDARY_LINE;
            } else if (editorKit2.getTableToolkit().isTable(node)) {
                return BOUNDARY_LINE;
            } else {
                if (ShapeStyles.getShape(style, node) != null){
                    if(editorKit2.getShapeToolkit().isShape(node)){
                        return BOUNDARY_LINE;
                    } else {
                        return BOUNDARY_STOP;
                    }
                } else if (editorKit2.isSubRoot(node)) {
                    return BOUNDARY_INLINE;
                } else {
                    return BOUNDARY_LINE;
                }
            }
        }
    }

    /**
     * Matches only the exact names ins and del, since equals is case-sensitive; a null name is
     * false.
     */
    private boolean isChangeElement(Node node) {
        // the html ins and del elements are treated like inline containers:
        String tag = NodeUtils.getName(node);

        return (tag != null) && (tag.equals("ins") || tag.equals("del"));
    }

    /**
     * Chooses the backward or forward search by the flag.
     */
    public ElementRange getSiblingBlockLevelLeaf(Range range, boolean getPrevious) {
        return getPrevious?getPreviousBlockLevelLeaf(range):getNextBlockLevelLeaf(range);
    }

    /**
     * Finds the next editable element after the range's end. An empty block element is returned as
     * found; otherwise the block around that element's end is built and returned only when it is
     * not undetermined. A null range or no next element gives null.
     */
    public ElementRange getNextBlockLevelLeaf(Range range) {
        ElementRange result = null;

        if (range != null) {
            ElementRange next = editorKit2.getEditableElementIterator().getNextElementAt(
                            range.getEndContainer(),
                            range.getEndOffset(),
                            IteratorFlags.EDITABLE);
            if (next != null) {
                if (editorKit2.isEmptyBlockElement(next)) {
                    return next;
                }

                BlockElement block = determineBlock(next.getEndContainer(), next.getEndOffset());
                if (!block.isUndetermined()) {
                    result = block;
                }
            }
        }

        return result;
    }

    /**
     * Mirror of getNextBlockLevelLeaf: searches backward from the range's start and builds the
     * block around the found element's start.
     */
    public ElementRange getPreviousBlockLevelLeaf(Range range) {
        ElementRange result = null;

        if (range != null) {
            ElementRange next = editorKit2.getEditableElementIterator().getPreviousElementAt(
                            range.getStartContainer(),
                            range.getStartOffset(),
                            IteratorFlags.EDITABLE);
            if (next != null) {
                if (editorKit2.isEmptyBlockElement(next)) {
                    return next;
                }
                BlockElement block = determineBlock(next.getStartContainer(), next.getStartOffset());

                if (!block.isUndetermined()) {
                    result = block;
                }
            }
        }

        return result;

    }

    /**
     * testLast selects isLastPosition; otherwise isFirstPosition.
     */
    public final boolean isBorderPosition(Range range, RangePoint position, boolean testLast) {
        return (testLast) ? isLastPosition(range, position) : isFirstPosition(range, position);
    }

    /**
     * For a BlockElement the position is first when it lies between the block's start and the
     * start of its text range, so points in leading markup before the text also count; without a
     * text range the answer is false. For an empty block element a leading position is first. Any
     * other range, or a null argument, gives false.
     */
    public final boolean isFirstPosition(Range range, RangePoint pos) {
        boolean result = false;

        if ((range != null) && (pos != null)) {
            if (range instanceof BlockElement) {
                BlockElement paragraph = (BlockElement) range;
                RangePoint beforeText     = paragraph.getStartPoint();
                ElementRange textRange       = paragraph.getTextRange();

                if ((beforeText != null) && (textRange != null)) {
                    result = RangeUtils.isBetween(paragraph.getStartContainer(), paragraph.getStartOffset(), textRange.getStartContainer(), textRange.getStartOffset(), pos.getContainer(), pos.getOffset());
                }

            } else if (editorKit2.isEmptyBlockElement(range)){
                result = pos.isLeading();
            }
        }

        return result;

    }

    /**
     * For a BlockElement with an after-text range the result is true for any position. Otherwise
     * the position must lie between the next text range's start and the block end, or, when there
     * is none, between the previous text range's end and the block end. For an empty block element
     * a trailing position is last.
     */
    public final boolean isLastPosition(Range range, RangePoint pos) {
        boolean result = false;


        if ((range != null) && (pos != null)) {
            if (range instanceof BlockElement) {
                BlockElement paragraph = (BlockElement) range;
                ElementRange afterText    = paragraph.getAfterText();

                if (afterText != null) {
                    result = true;
                } else {
                    ElementRange nextTextRange = paragraph.getNextTextRange();
                    if (nextTextRange != null) {
                        result = RangeUtils.isBetween(nextTextRange.getStartContainer(), nextTextRange.getStartOffset(), paragraph.getEndContainer(), paragraph.getEndOffset(), pos.getContainer(), pos.getOffset());
                    } else {
                        ElementRange prevTextRange = paragraph.getPreviousTextRange();
                        if (prevTextRange != null) {
                            result = RangeUtils.isBetween(prevTextRange.getEndContainer(), prevTextRange.getEndOffset(), paragraph.getEndContainer(), paragraph.getEndOffset(), pos.getContainer(), pos.getOffset());
                        }
                    }
                }
            } else if (editorKit2.isEmptyBlockElement(range)){
                result = !pos.isLeading();
            }
        }

        return result;
    }

    /**
     * The common ancestor container of the range; null for a null range.
     */
    public Node getParagraphContainer(Range range) {
        Node container = null;

        if (range != null) {
            container = range.getCommonAncestorContainer();
        }

        return container;
    }

    /**
     * Asks the block level iterator for the range's block parent.
     */
    public Node getParagraphParent(Range range) {
        return editorKit2.getBlockLevelIterator().getBlockParent(range);
    }

    /**
     * Returns the element only when the range covers exactly all of its children: for an element
     * with 3 children, (p, 0) to (p, 3) gives p, while (p, 1) to (p, 3) or a range across two
     * containers gives null.
     */
    public Element getParagraphElement(Range range) {
        Element element = null;

        if (range != null) {
            Node start = range.getStartContainer();
            if ((start != null) && (start == range.getEndContainer()) &&
                    (start.getNodeType() == Node.ELEMENT_NODE) &&
                    (range.getStartOffset() == 0) &&
                    (range.getEndOffset() == NodeUtils.getChildCount(start))) {
                element = (Element) start;
            }
        }

        return element;
    }

    /**
     * A block is anonymous when it does not exactly cover one element's children, or when that
     * element is itself the container-level edit root.
     */
    public boolean isAnonymous(Range block) {
        Element paragraphElement = getParagraphElement(block);

        return (paragraphElement == null) || (paragraphElement == getEditRoot(block));
    }

    /**
     * The root of the range at container level, as found by the block level iterator.
     */
    public Node getEditRoot(Range element) {
        return editorKit2.getBlockLevelIterator().getRoot(element, LevelType.CONTAINER);
    }

    /**
     * Only nodes at container level get an appearance. A node with the document root name is a
     * paragraph; list items, table cells and table captions get list-item appearance; other
     * containers are paragraphs.
     */
    public int getDefaultParagraphAppearance(Node blockNode){
        if(editorKit2.getBlockLevelIterator().isLevelNode(blockNode, LevelType.CONTAINER)) {
            if(editorKit2.hasDocumentRootName(blockNode)){
                return BlockToolkit.APPEARANCE_PARAGRAPH;
            }
            if (editorKit2.getListToolkit().isListItem(blockNode) ||
            editorKit2.getTableToolkit().isTableCell(blockNode)  ||
            editorKit2.getTableToolkit().isTableCaption(blockNode)) {
                return BlockToolkit.APPEARANCE_LIST_ITEM;
            }
            return BlockToolkit.APPEARANCE_PARAGRAPH;
        }
        return BlockToolkit.APPEARANCE_NONE;
    }

    /**
     * Starts at the block's start and is bounded by its end, so the search never leaves the block;
     * null block gives null.
     */
    public ElementRange getFirstEditableElement(Range block) {
        return (block != null) ? getNextEditableElement(block, block.getStartContainer(), block.getStartOffset()) : null;
    }

    public ElementRange getLastEditableElement(Range block) {
        return (block != null) ? getPreviousEditableElement(block, block.getEndContainer(), block.getEndOffset()) : null;
    }

    /**
     * Searches forward from (container, offset) for an editable element, bounded by the block's
     * end.
     */
    public ElementRange getNextEditableElement(Range block, Node container, int offset) {
        return (block != null) ? editorKit2.getEditableElementIterator().getNextElementWithin(container, offset, IteratorFlags.EDITABLE, null, block.getEndContainer(), block.getEndOffset()) : null;
    }

    /**
     * Searches backward from (container, offset), bounded by the block's start.
     */
    public ElementRange getPreviousEditableElement(Range block, Node container, int offset) {
        return (block != null) ? editorKit2.getEditableElementIterator().getPreviousElementWithin(container, offset, IteratorFlags.EDITABLE, null, block.getStartContainer(), block.getStartOffset()) : null;
    }

    /**
     * Returns the first editable element when it is an NBSP and nothing editable follows it inside
     * the block, so the block holds that single NBSP and nothing else.
     */
    public ElementRange getSingleNBSP(Range block) {
        ElementRange result  = null;
        ElementRange element = getFirstEditableElement(block);

        if (editorKit2.getInlineToolkit().isNBSP(element, true)) {
            Node           end = element.getEndContainer();
            int            offset  = element.getEndOffset();

            if (getNextEditableElement(block, end, offset) == null) {
                result = element;
            }
        }

        return result;
    }

    public boolean isSingleNBSP(Range block) {
        return getSingleNBSP(block) != null;
    }

    /**
     * A collapsed block is empty. Otherwise it is empty when it has no editable element, except
     * that a block spanning children of a single container is scanned for replaced elements: for
     * (div, 1) to (div, 3), children 1 and 2 and their descendants are checked, and any replaced
     * element makes the block non-empty.
     */
    public boolean isEmpty(Range block) {
        boolean result = false;

        if (block != null) {
            if (block.getCollapsed()) {
                result = true;
            } else {
                ElementRange element = getFirstEditableElement(block);

                result = element == null;
                if (result && RangeUtils.isSingleContainer(block)) {
                    // no editable element, but replaced elements may still be contained:
                    Node start     = block.getStartContainer();
                    int startOffset    = block.getStartOffset();
                    int endOffset      = block.getEndOffset();

                    if (endOffset > startOffset) {
                        Node current  = NodeUtils.getChildAt(start, startOffset);
                        Node endNode  = NodeUtils.getChildAt(start, endOffset);

                        // Stops at the first replaced element found, since result turns false.
                        while ((current != null) && (current != endNode) && result) {
                            if (containsReplacedElement(current)) {
                                result = false;
                            } else {
                                current = current.getNextSibling();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Depth-first search through the node and all descendants for anything the kit reports as a
     * replaced element.
     */
    private boolean containsReplacedElement(Node node) {
        if (editorKit2.isReplacedElement(node)) {
            return true;
        } else {
            for(Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (containsReplacedElement(c)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks the editable elements in order and stops at the first with visible text, a replaced
     * element, an inline object or a line break. Null or collapsed blocks give false.
     */
    public boolean hasInlineContent(Range block) {
        boolean result = false;

        if ((block != null) && !block.getCollapsed()) {
            ElementRange element = getFirstEditableElement(block);

            while ((element != null) && !result) {
                if (hasVisibleText(element)) {
                    result = true;
                } else {
                    Node           end = element.getEndContainer();
                    int            offset  = element.getEndOffset();

                    element = getNextEditableElement(block, end, offset);
                }
            }
        }

        return result;
    }

    /**
     * Scans the text from its end and skips newline, carriage return, form feed, space, tab and
     * character 11; any other character makes it visible. For "a " the space at index 1 is skipped
     * and 'a' at index 0 gives true; for "  \n" every index is skipped and the result is false.
     * Ranges with no text are visible only as replaced elements, inline objects or line breaks.
     */
    private final boolean hasVisibleText(Range x) {
        boolean result = false;
        String  text   = RangeUtils.getText(x);

        if (text != null) {
            int len = text.length() - 1;
            while((len >= 0) && !result) {
                switch(text.charAt(len)) {
                    case '\n':
                    case '\r':
                    case '\f':
                    case ' ':
                    case '\t':
                    case (char)11:
                        len--;
                        continue;
                    default:
                        result = true;
                }
            }
        } else {
            result = RangeUtils.isReplacedElement(x) ||
                     RangeUtils.isInlineObject(x) ||
                     RangeUtils.isLineBreak(x);
        }

        return result;
    }

    /**
     * Returns the last editable element when it is an NBSP directly preceded by a line break
     * element inside the block; otherwise null.
     */
    public ElementRange getLineBreakNBSP(Range block) {
        ElementRange result = null;

        if ((block != null) && !block.getCollapsed()) {
            ElementRange valid = getLastEditableElement(block);

            if(editorKit2.getInlineToolkit().isNBSP(valid, true)) {
                Node           start = valid.getStartContainer();
                int            offset    = valid.getStartOffset();
                ElementRange element = getPreviousEditableElement(block, start, offset);
                if (editorKit2.isLineBreakElement(element)) {
                    result = valid;
                }
            }
        }

        return result;
    }

    public boolean isBlockInsertionAllowed(Range begin, Range end) {
        if((begin != null) && (end != null)) {

            return true;
        } else if(begin != null) {
            return true;
        } else if(end != null){
            return true;
        } else {
            return true;
        }
    }

    /**
     * Anonymous blocks map to their parent container and named blocks to their element; other
     * ranges map to their selected node, or else to their common ancestor.
     */
    private Node getRangeNode(Range range) {
        if(range == null) {
            return null;
        }
        else if (range instanceof BlockElement){
            BlockElement block = (BlockElement)range;
            if(block.isAnonymous()){
                return block.getParentContainer();
            } else {
                return block.getElement();
            }
        } else {
            Node result = RangeUtils.getSelectedNode(range);

            if(result != null){
                return result;
            } else {
                return range.getCommonAncestorContainer();
            }
        }
    }

    /**
     * Finds the next element flagged as paragraph after start's end, bounded by (container,
     * offset), and returns a new block built around that element's end.
     */
    public ElementRange iterateNextParagraph(Range start, Node container, int offset) {
        if(start != null) {
            ElementRange next = editorKit2.getEditableElementIterator().getNextElementWithin(start.getEndContainer(), start.getEndOffset() , IteratorFlags.PARAGRAPH, null, container, offset);
            if(next != null) {
                return determineBlock(next.getEndContainer(), next.getEndOffset());
            }
        }

        return null;
    }

    /**
     * Backward counterpart: finds the previous paragraph element before start's start and builds
     * the block around its start.
     */
    public ElementRange iteratePreviousParagraph(Range start, Node container, int offset) {
        if(start != null) {
            ElementRange previous = editorKit2.getEditableElementIterator().getPreviousElementWithin(start.getStartContainer(), start.getStartOffset() , IteratorFlags.PARAGRAPH, null, container, offset);
            if(previous != null) {
                return determineBlock(previous.getStartContainer(), previous.getStartOffset());
            }
        }

        return null;
    }

    /**
     * Reports the whole new list with null as the old value.
     */
    void notifyParagraphsChanged(List elements) {
        firePropertyChange(CURRENT_PARAGRAPHS_PROPERTY, null, elements);
    }

    /**
     * Null when there is no kit or the kit has no markup language config.
     */
    String getMarkupRootName() {
        String result = null;

        if (editorKit2 != null) {
            MarkupLanguageConfig markupLanguageConfig = editorKit2.getMarkupLanguageConfig();

            if (markupLanguageConfig != null) {
                result = markupLanguageConfig.getRootName();
            }
        }

        return result;
    }

    /**
     * Null when there is no kit.
     */
    StyledDocument fetchStyledDocument() {
        StyledDocument result = null;

        if(editorKit2 != null) {
            result = editorKit2.getStyledDocument();
        }

        return result;
    }

    /**
     * Supervise changes in the selected markup language and reset the root name.
     */
    final class MarkupConfigListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Rereads the root name so classifyDisplay sees the new markup language.
            markupRootName = getMarkupRootName();
        }
    }

    /**
     * Supervise changes of the styled document and reset the cached reference.
     */
    final class StyledDocumentListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Rereads the document so boundary searches and computed-style lookups use the new
            // styled document.
            styledDocument = fetchStyledDocument();
        }
    }

    /**
     * With a selection the paragraphs of every selection range are collected, with only a dot
     * those of the dot element; both ask for unsorted results. Each change is fired as a
     * currentParagraphs event.
     */
    final class ParagraphElementList extends AbstractCaretElementList {

        @Override
        protected void collectForSelection(Caret caret, List elements) {
            BlockToolkit.this.collectParagraphs(caret.getSelectionList(), elements, false);
        }

        @Override
        protected void collectForDot(Caret caret, List elements) {
            BlockToolkit.this.collectParagraphs(caret.getDotElement(), elements, false);
        }

        @Override
        protected void listChanged(List elements) {
            BlockToolkit.this.notifyParagraphsChanged(elements);
        }
    }

    /**
     * Caret property giving the next-element template for the dot; changes of its value trigger
     * nothing here.
     */
    final class NextElementTemplate extends AbstractCaretProperty {

        @Override
        protected void valueChanged(Object previous, Object newValue) {
        }

        /**
         * A template applies only when the dot is at the block's end and the block does not
         * consist of its prefix alone. The value is the inherited -ro-next-element-template
         * property of the block's parent container; an empty value or none means no template.
         */
        @Override
        protected Object getPropertyForDot(Caret caret) {
            Object      result = null;
            RangePoint  dot    = caret.getDot();
            BlockElement block     = caret.getDotBlock();

            if ((dot != null) && (block != null) && (block.isEndPosition(dot)) && !(block.getPrefixRange() != null && block.isPrefixOnly())) {
                Node    container = block.getParentContainer();
                String  prop      = getTemplateProperty(container, "-ro-next-element-template");

                if (StringUtil.isNotEmpty((CharSequence) prop)) {
                    if (!prop.equalsIgnoreCase("none")) {
                        result = prop;
                    }
                }
            }
            return result;
        }

        /**
         * Any missing link, whether container, name, styled document, computed style, declaration
         * or value, gives null.
         */
        private final String getTemplateProperty(Node container, String name) {
            String result = null;

            if ((container != null) && (name != null)) {
                StyledDocument structure = editorKit2.getStyledDocument();

                if (structure != null) {
                    ComputedCSSStyleDeclaration style = structure.getComputedStyle(container);

                    if (style != null) {
                        PropertyInterface property = style.getPropertyDeclarationInherited(name);

                        if (property != null) {
                            CSSValueImpl cssValue = property.getValue();
                            if (cssValue != null) {
                                result = cssValue.getStringValue();
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * With a dot, the dot element is added only when it is an empty block element; with a
     * selection, the lazily built collector gathers them. listChanged does nothing, so empty-block
     * changes fire no event.
     */
    final class EmptyBlockElementList extends AbstractCaretElementList {

        @Override
        protected void collectForDot(Caret caret, List elements) {
            ElementRange dot = caret.getDotElement();

            if (editorKit2.isEmptyBlockElement(dot)) {
                elements.add(dot);
            }
        }

        @Override
        protected void collectForSelection(Caret caret, List elements) {
            BlockToolkit.this.getEmptyBlockCollector().collect(caret.getSelectionList(), false, elements, false, null);
        }

        @Override
        protected void listChanged(List elements) {
        }
    }

    public static class NewParagraphAction extends EditorAction {

        /**
         * The action works with a dot alone; no selection is required.
         */
        public NewParagraphAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand) {
            super(nm, isContextActon, activeKit, actionCommand);

            this.setSelectionRequired(false);
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit   editorKit     = getEditorKit();
            Caret          caret         = getCaret();

            if (editorKit != null && caret != null) {
                ElementRange dotElement = caret.getDotElement();
                // If the dot element forbids insertion or modification, a fresh default paragraph
                // is inserted instead of a clone of the current block.
                boolean restricting = editorKit.isRestrictedElement(dotElement, true, RestrictionType.INSERT)||editorKit.isRestrictedElement(dotElement, false, RestrictionType.MODIFY);

                getEditOperation().setMode(getNewParagraphMode(editorKit, caret, dotElement));
                insertNode(createNewParagraphNode(caret.getDotBlock(), restricting), "New Paragraph");
            }
        }

        /**
         * Picks mode 2 only for a trailing dot on an empty block element and mode 5 for every
         * other dot.
         */
        public int getNewParagraphMode(XMLEditorKit editorKit, Caret caret, ElementRange dotElement) {

            return(editorKit.isEmptyBlockElement(dotElement) && !caret.getDot().isLeading()) ? 2 : 5;

        }

        private Node createNewParagraphNode(BlockElement block, boolean restricting) {
            final XMLEditorKit kit = getEditorKit();
            return(restricting ? kit.createDefaultParagraph() : kit.cloneParagraph(block, null, true, true));
        }
    }

    /**
     * Deletes the range from getBlockRangeAtDot through a RangeEdit in mode 3; when no range is
     * found nothing happens.
     */
    public static class DeleteBlockForwardAction extends CodedAction {

        public DeleteBlockForwardAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand) {
            super(nm, isContextActon, activeKit, actionCommand, 39);
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit      editorKit = getEditorKit();
            if (editorKit != null) {
                Range             block = editorKit.getBlockToolkit().getBlockRangeAtDot();
                if (block != null) {
                    RangeEdit    range = new RangeEdit(editorKit);
                    range.setRange(block);
                    range.setMode(3);
                    // prepare must follow setRange and setMode and come before execute.
                    range.prepare();
                    range.execute();
                }
            }
        }
    }

    /**
     * Deletes the range from getBlockRangeBeforeDot with the RangeEdit in its default mode.
     */
    public static class DeleteBlockBackwardAction extends CodedAction {

        public DeleteBlockBackwardAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand) {
            super(nm, isContextActon, activeKit, actionCommand, 39);
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit      editorKit = getEditorKit();
            if (editorKit != null) {
                Range             block = editorKit.getBlockToolkit().getBlockRangeBeforeDot();
                if (block != null) {
                    RangeEdit range = new RangeEdit(editorKit);
                    range.setRange(block);
                    range.prepare();
                    range.execute();
                }
            }
        }
    }

    /**
     * Deletes every element of the current paragraph list in one RangeEdit.
     */
    public static class ClearParagraphsAction extends CodedAction {

        public ClearParagraphsAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand) {
            super(nm, isContextActon, activeKit, actionCommand, 39);
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit      editorKit = getEditorKit();
            if (editorKit != null) {
                RangeEdit        range = new RangeEdit(editorKit);
                range.setElements(editorKit.getBlockToolkit().getParagraphs());
                range.prepare();
                range.execute();
            }
        }
    }

    /**
     * activate sets up the edit not to select inserted content and to use a TemplateEditHandler;
     * performAction inserts a fragment made of a clone of the dot block followed by the parsed
     * template.
     */
    public static class PasteNextElementTemplateAction extends EditorAction {

        public PasteNextElementTemplateAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand) {
            super(nm, isContextActon, activeKit, actionCommand);
        }

        @Override
        protected void activate() {
            super.activate();

            EditOperation edit = getEditOperation();

            edit.setSelectInserted(false);
            edit.setHandler(new TemplateEditHandler());
        }

        @Override
        protected void performAction(ActionEvent event) {

            XMLEditorKit editorKit = getEditorKit();
            Caret     caret = getCaret();

            if (editorKit != null && caret != null) {
                // The clone is built before the template so it can lead the fragment built in
                // buildFragment.
                Node clone = editorKit.cloneParagraph(caret.getDotBlock(), null, true, true);
                EditOperation edit = getEditOperation();

                edit.setInsertNode(createTemplateNode(editorKit.getBlockToolkit().getNextElementTemplateValue(), clone));
                edit.execute();
            }
        }

        /**
         * Returns null for an empty template, a missing parse result or document, or any
         * exception, which is printed. Before conversion it calls NodeUtils.replaceNamespace on
         * the parsed document with the editor document's root namespace and the parsed root's own
         * namespace.
         */
        private Node createTemplateNode(String xml, Node para){
            try {

                if (!(StringUtil.isNotEmpty((CharSequence) xml))) {

                    return null;

                }

                final XMLSource source = new XMLSource();
                source.setDocument(xml);

                final DocumentParser parser = new DocumentParser();
                parser.setMode(2);

                final ParseResult parseResult = parser.parse(source);
                if (parseResult == null) {

                    return null;

                }

                final Document doc = parseResult.getDocument();
                if (doc == null) {

                    return null;

                }

                final Document d = getEditorKit().getDocument();
                NodeUtils.replaceNamespace(doc, d.getDocumentElement().getNamespaceURI(), doc.getDocumentElement().getNamespaceURI(), true);

                return buildFragment(toFragment(parseResult.getDocument()), d, para);

            } catch (Exception e) {

                e.printStackTrace();

            }

            return null;
        }

        /**
         * A root named html is searched for a body whose contents are extracted; a root named body
         * has its contents extracted; any other root is moved whole into a new fragment. The names
         * are compared ignoring case, and an html root without a body gives null.
         */
        private DocumentFragment toFragment(Document doc) {
            DocumentFragment result = null;

            if (doc != null) {
                Element body = doc.getDocumentElement();

                if (body != null) {
                    String tag = NodeUtils.getName(body);

                    if (!tag.equalsIgnoreCase("html")) {
                        if(tag.equalsIgnoreCase("body")) {
                            ElementRange range = new ElementRange();
                            range.selectNodeContents(body);

                            result = range.extractContents();
                        } else {
                            result = doc.createDocumentFragment();
                            result.appendChild(body);
                        }
                    } else {
                        Node bodyNode = NodeUtils.findDescendant(body, "body", true);

                        if (bodyNode != null) {
                            ElementRange range = new ElementRange();
                            range.selectNodeContents(bodyNode);

                            result = range.extractContents();
                        }
                    }
                }
            }

            return result;
        }

        /**
         * The clone comes first, then a deep import of each source child in order, so the template
         * content follows the cloned paragraph in the editor document. A null source or document
         * gives null.
         */
        private DocumentFragment buildFragment(Node source, Document doc, Node clone) {
            DocumentFragment result = null;

            if ((source != null) && (doc != null)) {
                result = doc.createDocumentFragment();

                result.appendChild(clone);

                Node child = source.getFirstChild();

                while (child != null) {
                    result.appendChild(doc.importNode(child, true));
                    child = child.getNextSibling();
                }

            }

            return result;
        }
    }

    /**
     * Finds the nearest enclosing block at the level chosen by mode that allows insertion, then
     * inserts an empty default paragraph at its content start, or end when fromEnd is set, and
     * selects it. If the starting range is a different block holding a placeholder, that
     * placeholder is deleted first with the caret placed at the boundary position.
     */
    public static class ParagraphBoundaryAction extends EditorAction {
        public static final int MODE_ZERO  = 0;
        public static final int MODE_ONE   = 1;
        public static final int MODE_TWO   = 2;
        public static final int MODE_THREE = 3;
        public static final int MODE_FOUR  = 4;
        private final int        mode;
        private final boolean    fromEnd;

        public ParagraphBoundaryAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand, int blockMode, boolean end) {
            super(nm, isContextActon, activeKit, actionCommand);

            this.mode    = blockMode;
            this.fromEnd = end;
        }

        @Override
        protected void performAction(ActionEvent e) {
            ElementRange range = getSelectionOrDot();
            ElementRange block = findBoundaryBlock(range);

            if (block != null) {
                RangePoint position = getBoundaryPosition(block);
                if((range instanceof BlockElement) && !range.isSame((Range) block)){
                    BlockElement zone = (BlockElement) range;
                    if(zone.hasPlaceholder()){
                        ArrayList list = new ArrayList();
                        list.add(position);

                        RangeEdit edit = new RangeEdit(getEditorKit());
                        edit.setRange(zone.getPlaceholder());

                        edit.prepare();
                        edit.setCaretPositions(list);
                        edit.execute();
                    }
                }

                EditOperation editOperation = getEditOperation();

                editOperation.setPosition(position);
                editOperation.setInsertNode(getEditorKit().createEmptyDefaultParagraph(block.getCommonAncestorContainer()));
                editOperation.setSelectInserted(true);
                editOperation.setMode(2);

                editOperation.prepare();
                editOperation.execute();
            }
        }

        /**
         * A selection counts only when its node is an empty block element; without a selection the
         * dot element is used, and otherwise the result is null.
         */
        private ElementRange getSelectionOrDot() {
            final Caret caret = getCaret();
            ElementRange result = null;

            if (caret != null) {

                if (caret.hasSelection()) {

                    ElementRange selection = caret.getSelection();

                    if (selection != null) {
                        Node selectionStart = selection.getNode();

                        if (getEditorKit().isEmptyBlockElement(selectionStart)) {

                            result = selection;

                        }
                    }

                } else if (caret.hasDot()) {

                    result = caret.getDotElement();

                }

            }

            return result;
        }


        /**
         * Climbs from the start range through parents at the chosen level until one is at that
         * level and allows insertion; null when the climb runs out.
         */
        private ElementRange findBoundaryBlock(ElementRange start) {
            ElementRange		result		= null;
            BlockLevelIterator	iterator	= getEditorKit().getBlockLevelIterator();
            LevelType           mode        = getBlockLevel();

            ElementRange parent = start;
            while ((parent != null) && (result == null)) {
                if (iterator.isAtLevel(parent, mode) && isEditableParagraph(parent)) {
                    result = parent;
                } else {
                    parent = iterator.getParent(parent, mode);
                }
            }

            return result;
        }

        /**
         * Maps each mode constant to a level; any other mode gives a null level.
         */
        private LevelType getBlockLevel() {
            LevelType result;

            switch(mode) {
                case MODE_ZERO:
                    result = LevelType.PARAGRAPH;
                    break;
                case MODE_ONE:
                    result = LevelType.LIST_ITEM;
                    break;
                case MODE_TWO:
                    result = LevelType.LIST;
                    break;
                case MODE_THREE:
                    result = LevelType.TABLE_CELL;
                    break;
                case MODE_FOUR:
                    result = LevelType.TABLE;
                    break;
                default:
                    result = null;
            }

            return result;
        }

        /**
         * Editable when the range has a block parent and that parent is not restricted for
         * insertion.
         */
        private boolean isEditableParagraph(Range block) {
            boolean      result = false;
            XMLEditorKit kit    = getEditorKit();
            Node         block2 = kit.getBlockLevelIterator().getBlockParent(block);

            if (block2 != null) {
                if (!kit.isRestrictedNode(block2, true, RestrictionType.INSERT)) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * For a BlockElement, its content end or start by fromEnd; for another range, a point at
         * the end or start of its node.
         */
        private RangePoint getBoundaryPosition(ElementRange block) {
            RangePoint result = null;

            if (block instanceof BlockElement) {
                BlockElement block2 = (BlockElement) block;

                if (fromEnd) {
                    result = block2.getContentEnd();
                } else {
                    result = block2.getContentStart();
                }
            } else if (block != null) {
                result = RangePoint.fromNode(block.getNode(), fromEnd);
            }

            return result;
        }
    }

    /**
     * Formats the current paragraphs and records the changes through the change toolkit. The
     * editability requirement watches the paragraph list only while the action is active;
     * deactivate detaches it.
     */
    public static class ParagraphFormatAction extends FormatAction {
        private ElementEditabilityRequirement elementRequirement = new ElementEditabilityRequirement();

        public ParagraphFormatAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand, IdFormat formatNodes, IdFormat formatAttributes, boolean forceFormat) {
            super(nm, isContextActon, activeKit, actionCommand, formatNodes, formatAttributes, forceFormat, new ParagraphFormatHandler(), activeKit.getBlockToolkit().getParagraphs());

            getFormatter().setRecorder(activeKit.getChangeToolkit().getRecorder());

            elementRequirement.setEditorKit(activeKit);
            addRequirement(elementRequirement);
        }

        @Override
        public void activate() {
            super.activate();
            elementRequirement.setElementList(getBlockToolkit().getParagraphs());
        }

        @Override
        public void deactivate() {
            super.deactivate();
            elementRequirement.setElementList(null);
        }
    }

    /**
     * Value-based counterpart of ParagraphFormatAction over the same paragraph list, with the same
     * recorder and requirement handling.
     */
    public static class ParagraphFormatValueAction extends FormatValueAction {
        private ElementEditabilityRequirement elementRequirement = new ElementEditabilityRequirement();

        public ParagraphFormatValueAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand, IdFormat formatNodes, FormatValue formatAttributes) {
            super(nm, isContextActon, activeKit, actionCommand, formatNodes, formatAttributes, new ParagraphFormatHandler(), activeKit.getBlockToolkit().getParagraphs());

            getFormatter().setRecorder(activeKit.getChangeToolkit().getRecorder());

            elementRequirement.setEditorKit(activeKit);
            addRequirement(elementRequirement);
        }

        @Override
        public void activate() {
            super.activate();
            elementRequirement.setElementList(getBlockToolkit().getParagraphs());
        }

        @Override
        public void deactivate() {
            super.deactivate();
            elementRequirement.setElementList(null);
        }
    }

    /**
     * Formats the current empty block elements; the requirement watches the empty-block list only
     * while the action is active.
     */
    public static class EmptyBlockFormatAction extends FormatAction {
        private ElementEditabilityRequirement elementRequirement = new ElementEditabilityRequirement();

        public EmptyBlockFormatAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand, IdFormat formatNodes, IdFormat formatAttributes, boolean forceFormat) {
            super(nm, isContextActon, activeKit, actionCommand, formatNodes, formatAttributes, forceFormat, new EmptyBlockFormatHandler(), activeKit.getBlockToolkit().getEmptyBlocks());

            getFormatter().setRecorder(activeKit.getChangeToolkit().getRecorder());

            elementRequirement.setEditorKit(activeKit);
            addRequirement(elementRequirement);
        }

        @Override
        public void activate() {
            super.activate();
            elementRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
        }

        @Override
        public void deactivate() {
            super.deactivate();
            elementRequirement.setElementList(null);
        }
    }

    /**
     * Value-based counterpart of EmptyBlockFormatAction over the empty-block list.
     */
    public static class EmptyBlockFormatValueAction extends FormatValueAction {
        private ElementEditabilityRequirement elementRequirement = new ElementEditabilityRequirement();

        public EmptyBlockFormatValueAction(String nm, boolean isContextActon, XMLEditorKit activeKit, String actionCommand, IdFormat formatNodes, FormatValue formatAttributes) {
            super(nm, isContextActon, activeKit, actionCommand, formatNodes, formatAttributes, new EmptyBlockFormatHandler(), activeKit.getBlockToolkit().getEmptyBlocks());

            getFormatter().setRecorder(activeKit.getChangeToolkit().getRecorder());

            elementRequirement.setEditorKit(activeKit);
            addRequirement(elementRequirement);
        }

        @Override
        public void activate() {
            super.activate();
            elementRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
        }

        @Override
        public void deactivate() {
            super.deactivate();
            elementRequirement.setElementList(null);
        }
    }

    /**
     * Invokes delete-next-paragraph-break only when the caret has a bare dot, no inline element
     * follows it, and a block range to delete exists; returns whether the action was invoked.
     */
    public static final class DeleteNextParagraphBreakCondition extends ConditionAction {
        private XMLEditorKit editorKit;

        public DeleteNextParagraphBreakCondition (XMLEditorKit editorKit2) {
            editorKit = editorKit2;
        }

        @Override
        public boolean perform() {
            if ( editorKit.getCaret().hasDotOnly()
            && ( editorKit.getInlineToolkit().getNextInlineElementByCaret() == null
            && (editorKit.getBlockToolkit().getBlockRangeAtDot() != null))) {
                editorKit.invokeAction("delete-next-paragraph-break");
                return true;
            }
            return false;
        }
    }

    /**
     * Invokes delete-previous-paragraph-break only with a bare dot, no preceding inline element,
     * and a block range before the dot; returns whether it was invoked.
     */
    public static final class DeletePreviousParagraphBreakCondition extends ConditionAction {

        private XMLEditorKit editorKit;

        public DeletePreviousParagraphBreakCondition (XMLEditorKit editorKit2) {
            editorKit = editorKit2;
        }

        @Override
        public boolean perform() {
            if (editorKit.getCaret().hasDotOnly()
            && (editorKit.getInlineToolkit().getPreviousInlineElementByCaret() == null
                    && editorKit.getBlockToolkit().getBlockRangeBeforeDot() != null)) {
                editorKit.invokeAction("delete-previous-paragraph-break");
                return true;
            }
            return false;
        }
    }

    /**
     * Invokes insert-next-element-template whenever a template applies at the dot.
     */
    public static final class NextElementTemplateCondition extends ConditionAction {
        private XMLEditorKit editorKit;

        public NextElementTemplateCondition(XMLEditorKit editorKit2) {
            editorKit = editorKit2;
        }

        @Override
        public boolean perform() {
            if (editorKit.getBlockToolkit().getNextElementTemplateValue() != null) {
                editorKit.invokeAction("insert-next-element-template");
                return true;
            }
            return false;
        }
    }

    /**
     * Invokes insert-paragraph-break whenever the caret has a dot.
     */
    public static final class ParagraphBreakCondition extends ConditionAction {
        private XMLEditorKit editorKit;

        public ParagraphBreakCondition(XMLEditorKit editorKit2) {
            editorKit = editorKit2;
        }

        @Override
        public boolean perform() {
            if (editorKit.getCaret().hasDot()) {
                editorKit.invokeAction("insert-paragraph-break");
                return true;
            }
            return false;
        }
    }

    /**
     * The result starts as invert and flips when a BlockElement matches: an anonymous block when
     * default paragraphs are included, or a block with a placeholder when named ones are included.
     * With invert false and default paragraphs included, an anonymous block gives true and a
     * non-block gives false.
     */
    public static class ParagraphFilter implements RangeFilter, NodeRangeFilter {
        private XMLEditorKit editorKit;
        private boolean          includeDefaultParagraphs;
        private boolean          includeNamedParagraphs;
        private boolean          invert;

        public ParagraphFilter(XMLEditorKit editorKit2, boolean includeDefaultParagraphs2, boolean includeNamedParagraphs2, boolean invert2) {
            editorKit                   = editorKit2;
            includeDefaultParagraphs    = includeDefaultParagraphs2;
            includeNamedParagraphs     = includeNamedParagraphs2;
            invert                      =  invert2;
        }

        @Override
        public boolean accept(Range r) {
            boolean result = invert;

            if (r instanceof BlockElement) {
                BlockElement block = (BlockElement) r;

                if (includeDefaultParagraphs && block.isAnonymous()) {
                    result = !invert;
                } else if (includeNamedParagraphs && block.hasPlaceholder()) {
                    result = !invert;
                }
            }

            return result;
        }

        /**
         * Ignores the node and boundary arguments and judges the range alone.
         */
        @Override
        public boolean acceptAt(Range r, Node node, int flags, Node boundaryAncestor, int boundaryFlags) {
            return accept(r);
        }
    }

    /**
     * The result starts as invert and flips for a BlockElement that the kit's block toolkit
     * reports as a heading.
     */
    public static class HeadingFilter implements RangeFilter, NodeRangeFilter {
        private XMLEditorKit editorKit;
        private boolean          invert;

        public HeadingFilter(XMLEditorKit editorKit2, boolean invert2) {
            editorKit = editorKit2;
            invert    = invert2;
        }

        @Override
        public boolean accept(Range r) {
            boolean result = invert;

            if (r instanceof BlockElement && editorKit.getBlockToolkit().isHeading(((BlockElement) r))) {
                result = !invert;
            }

            return result;
        }

        /**
         * Judges the range alone, like accept.
         */
        @Override
        public boolean acceptAt(Range r, Node node, int flags, Node boundaryAncestor, int boundaryFlags) {
            return accept(r);
        }
    }
}
