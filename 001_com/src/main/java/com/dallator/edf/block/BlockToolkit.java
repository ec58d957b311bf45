package com.dallator.edf.block;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.AbstractCaretProperty;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormatProvider;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The class <code>BlockToolkit</code> provides coordinator services for <code>Block</code> objects.
 */
public class BlockToolkit extends BaseToolkit {

  /**
   * The name of the bound property for the configuration.
   */
  public static final String BLOCK_CONFIG_PROPERTY_NAME = "config";
  /**
   * The name of the constraint property for the list of current paragraphs.
   */
  public static final String CURRENT_PARAGRAPHS_PROPERTY_NAME = "currentParagraphs";

  /**
   * These are the block types returned by getBlockType. RETURN_DEFAULT is used only as a collector
   * return type.
   */
  private static final int RETURN_DEFAULT = 0;
  private static final int RETURN_BLOCK = 1;
  private static final int RETURN_FRAGMENT = 2;
  private static final int RETURN_EMPTY_BLOCK = 3;

  /**
   * This constant defines that the paragraph has no representation in the DOM.
   */
  public final static int APPEARANCE_UNDEFINED = 0;
  /**
   * This constant defines that the paragraph is an actual DOM element.
   */
  public final static int APPEARANCE_ELEMENT = 1;
  /**
   * This constant defines that the paragraph is an anonymous DOM element.
   */
  public final static int APPEARANCE_ANONYMOUS = 2;

  // main components

  private XMLEditorKit editorKit;
  private BlockConfig config;
  /**
   * The styled document that is fetched from the editor kit.
   */
  StyleResolver styledDocument;
  /**
   * The name of the main root element that is fetched from the configuration.
   */
  String rootElementName;
  /**
   * The format descriptor that identifies headings.
   */
  private FormatDescriptor headingDescriptor;

  // utility objects for block processing

  private final TreeWalker treeWalker = new TreeWalker();
  private final BoundaryPoint scratchBoundary = new BoundaryPoint();

  // collectors

  private BlockFragmentCollector paragraphCollector;
  private BlockFragmentCollector fragmentCollector;


  // paragraph-related objects

  private BlockFormatProvider blockFormatProvider = new BlockFormatProvider();
  private ParagraphElementList paragraphList = new ParagraphElementList();
  private FormatList paragraphFormats = new FormatList();
  private NextElementTemplate nextElementTemplate = new NextElementTemplate();

  // empty-block objects

  private EmptyBlockCollector emptyBlockCollector;
  private ElementFormatProvider emptyBlockFormatProvider = new ElementFormatProvider();
  private EmptyBlockElementList emptyBlockList = new EmptyBlockElementList();
  private FormatList emptyBlockFormats = new FormatList();


  //--- Constructors ---

  /**
   * Creates a new instance of BlockToolkit.
   * @param editorKit the current editor kit
   */
  public BlockToolkit(XMLEditorKit editorKit) {
    // When editorKit is null, the kit, document, collectors and lists are left unset, and most
    // methods would then fail on use.
    super(editorKit);
    if (editorKit != null) {
      this.editorKit = editorKit;
      this.styledDocument = fetchStyledDocument();
      this.rootElementName = computeRootElementName();

      // The root name and styled document are cached. These listeners refresh the caches when the
      // kit changes its markup language configuration or its document.
      editorKit.addPropertyChangeListener("markupLanguageConfig", new EditorKitListener());
      editorKit.addPropertyChangeListener("styledDocument", new StyledDocumentListener());

      this.paragraphCollector = new BlockFragmentCollector(editorKit);
      this.paragraphCollector.setReturnType(RETURN_DEFAULT);
      this.fragmentCollector = new BlockFragmentCollector(editorKit);

      this.paragraphList.setEditorKit(editorKit);
      this.paragraphFormats.setElementList(paragraphList);
      this.paragraphFormats.setFormatProvider(blockFormatProvider);
      this.nextElementTemplate.setEditorKit(editorKit);

      this.emptyBlockList.setEditorKit(editorKit);
      this.emptyBlockFormats.setElementList(emptyBlockList);
      this.emptyBlockFormats.setFormatProvider(emptyBlockFormatProvider);
    }
  }

  //--- Accessing ---

  /**
   * Sets the block configuration.
   * @param config the new configuration
   */
  public void setConfig(BlockConfig config) {
    // Nothing is fired when the new value equals the current one, as decided by objectEquals.
    if (!SystemToolkit.objectEquals(config, this.config)) {
      BlockConfig previousConfig = this.config;
      this.config = config;
      firePropertyChange(BLOCK_CONFIG_PROPERTY_NAME, previousConfig, config);
    }
  }

  /**
   * Returns the block configuration.
   * @return the block configuration
   */
  public BlockConfig getConfig() {
    return config;
  }

  /**
   * Sets the format descriptor that identifies headings.
   * @param headingDescriptor the format descriptor
   */
  public void setHeadingDescriptor(FormatDescriptor headingDescriptor) {
    this.headingDescriptor = headingDescriptor;
  }

  /**
   * Returns the format descriptor that identifies headings.
   * @return the format descriptor
   */
  public FormatDescriptor getHeadingDescriptor() {
    return headingDescriptor;
  }

  /**
   * Indicates whether the given paragraph represents a heading.
   * @param paragraph the paragraph
   * @return <code>true</code> the paragraph represents a heading
   */
  public boolean isHeading(Block paragraph) {
    // A heading needs a valid format for headingDescriptor. If the descriptor is not set, the
    // result depends on what the provider returns.
    Format format = blockFormatProvider.getFormat(paragraph, headingDescriptor);
    return format != null && format.isValid();
  }

  /**
   * Returns the paragraph format provider.
   * @return the paragraph format provider
   */
  public FormatProvider getParagraphFormatProvider() {
    return blockFormatProvider;
  }

  /**
   * Returns the paragraph format provider.
   * @return the paragraph format provider
   */
  public FormatProvider getBlockFormatProvider() {
    return blockFormatProvider;
  }

  /**
   * Returns the paragraph list activator used for the current caret position.
   * @return the paragraph list activator
   */
  public final ElementList getParagraphs() {
    return paragraphList;
  }

  /**
   * Returns the list of paragraphs for the current caret position.
   * @return the list of current paragraphs
   */
  public List getCurrentParagraphs() {
    return paragraphList.getElements();
  }

  /**
   * Returns the number of current paragraphs.
   * @return the number of current paragraphs
   */
  public int getCurrentParagraphCount() {
    return paragraphList.getSize();
  }

  /**
   * Returns a current paragraph.
   * @param paragraphIndex the paragraph index
   * @return the paragraph
   */
  public Block getCurrentParagraph(int paragraphIndex) {
    return (Block) paragraphList.getElementAt(paragraphIndex);
  }

  /**
   * Adds a paragraph format.
   * @param format the paragraph format
   */
  public void addParagraphFormat(Format format) {
    paragraphFormats.addFormat(format);
  }

  /**
   * Removes a paragraph format.
   * @param format the paragraph format
   */
  public void removeParagraphFormat(Format format) {
    paragraphFormats.removeFormat(format);
  }

  /**
   * Returns the number of paragraph formats.
   * @return the number of paragraph formats
   */
  public int getParagraphFormatCount() {
    return paragraphFormats.getFormatCount();
  }

  /**
   * Returns a paragraph format.
   * @param index the format index
   * @return the paragraph format
   */
  public Format getParagraphFormat(int index) {
    return paragraphFormats.getFormat(index);
  }

  /**
   * Creates and returns an empty paragraph format.
   * @return an empty paragraph format
   */
  public Format getEmptyParagraphFormat() {
    return new NameFormat("");
  }

  /**
   * Creates and returns the default paragraph format.
   * @return the default paragraph format, or <code>null</code> if there is no markup language configuration
   */
  public Format getDefaultParagraphFormat() {
    MarkupLanguageConfig config = editorKit.getMarkupLanguageConfig();
    if (config != null) {
      String defaultElementName = config.getDefaultParagraphElement();
      return new NameFormat(defaultElementName, defaultElementName);
    }
    return null;
  }

  /**
   * Indicates whether a paragraph is a default paragraph
   * @param paragraph the paragraph being checked
   * @return <code>true</code> if the paragraph is a default paragraph
   */
  public boolean isDefaultParagraph(Range paragraph) {
    return isDefaultParagraph(paragraph, false);
  }

  /**
   * Indicates whether a paragraph is a default paragraph
   * @param paragraph the paragraph being checked
   * @param ignoreAttributes indicator whether paragraphs with attributes should be ignored
   * @return <code>true</code> if the paragraph is a default paragraph
   */
  public boolean isDefaultParagraph(Range paragraph, boolean ignoreAttributes) {
    if (paragraph instanceof Block) {
      Block block = (Block) paragraph;
      // Anonymous paragraphs are never default paragraphs.
      return !block.isAnonymous() && isDefaultParagraph(block.getBlockElement(), ignoreAttributes);
    }
    return false;
  }

  /**
   * Indicates whether a paragraph element is a default paragraph
   * @param paragraphElement the paragraph element being checked
   * @param ignoreAttributes indicator whether elements with attributes should be ignored
   * @return <code>true</code> if the paragraph is a default paragraph
   */
  public boolean isDefaultParagraph(Node paragraphElement, boolean ignoreAttributes) {
    if (paragraphElement != null) {
      // With ignoreAttributes set, an element that has any attribute is not default.
      if (ignoreAttributes && paragraphElement.hasAttributes()) return false;
      MarkupLanguageConfig config = editorKit.getMarkupLanguageConfig();
      // The element's local name is compared, ignoring case, with the configured default paragraph
      // element.
      return config != null && StringToolkit.stringEquals(DOMToolkit.getLocalName(paragraphElement), config.getDefaultParagraphElement(), true);
    }
    return false;
  }

  /**
   * Returns the empty block format provider.
   * @return the empty block format provider
   */
  public FormatProvider getEmptyBlockFormatProvider() {
    return emptyBlockFormatProvider;
  }

  /**
   * Returns the empty block list activator.
   * @return the empty block list activator
   */
  public final ElementList getEmptyBlocks() {
    return emptyBlockList;
  }

  /**
   * Adds an empty block format.
   * @param format the empty block format
   */
  public void addEmptyBlockFormat(Format format) {
    emptyBlockFormats.addFormat(format);
  }

  /**
   * Removes an empty block format.
   * @param format the empty block format
   */
  public void removeEmptyBlockFormat(Format format) {
    emptyBlockFormats.removeFormat(format);
  }

  /**
   * Returns the number of empty block formats.
   * @return the number of empty block formats
   */
  public int getEmptyBlockFormatCount() {
    return emptyBlockFormats.getFormatCount();
  }

  /**
   * Returns an empty block format.
   * @param index the format index
   * @return the empty block format
   */
  public Format getEmptyBlockFormat(int index) {
    return emptyBlockFormats.getFormat(index);
  }

  /**
   * Returns the specified format of a paragraph.
   * @param paragraph the paragraph where the format is applied
   * @param descriptor the format descriptor
   * @return the format
   */
  public Format getFormatForBlock(Block paragraph, FormatDescriptor descriptor) {
    if (paragraph != null && descriptor != null) {
      // Anonymous paragraphs have no element, so they get the descriptor's empty format.
      if (paragraph.isAnonymous()) return descriptor.getEmptyFormat();
      return editorKit.getFormatForNode(paragraph.getBlockElement(), descriptor);
    }
    return null;
  }

  /**
   * Returns the specified format of a list of paragraphs.
   * @param paragraphs the list of paragraphs where the format is applied
   * @param descriptor the format descriptor
   * @return the format
   */
  public Format getFormatForBlockList(List paragraphs, FormatDescriptor descriptor) {
    return paragraphFormats.getFormat(paragraphs, descriptor);
  }

  /**
   * Returns the specified format of a list of paragraphs.
   * @param paragraphs the list of paragraphs where the format is applied
   * @param descriptor the format descriptor
   * @return the format
   */
  public Format getFormatForBlockList(ElementList paragraphs, FormatDescriptor descriptor) {
    return paragraphFormats.getFormat(paragraphs, descriptor);
  }

  /**
   * Returns the range of the next paragraph break.
   * @return the range of the paragraph break
   */
  final Range findNextParagraphBreak() {
    // The range returned here is deleted as the next paragraph break. Its shape depends on what
    // lies at the dot and what follows it.
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      // search at current dot
      BoundaryPoint dot = caret.getDot();
      BoundaryContainer dotContainer = caret.getDotElement();
      if (dotContainer != null) {
        BoundaryPoint end = null;
        if (dotContainer instanceof Block) {
          // dot is a text paragraph
          Block paragraph = (Block) dotContainer;
          end = paragraph.getEndBoundaryPoint();
          BoundaryContainer siblingContainer = editorKit.getBlockLevelIterator().getNextSibling(dotContainer);
          if (siblingContainer instanceof Block) {
            // combine paragraphs
            Block siblingParagraph = (Block) siblingContainer;
            // The range runs from the end of this paragraph to the start of the next one, so
            // deleting it merges the two paragraphs.
            return new BoundaryContainer(end, siblingParagraph.getStartBoundaryPoint());
          } else if (editorKit.isEmptyBlockElement(siblingContainer)) {
            // A paragraph holding only whitespace is removed entirely, from its start up to the
            // empty block, instead of the empty block being removed.
            if (paragraph.isSpaceOnly()) {
              // combine paragraphs
              return new BoundaryContainer(editorKit.getStartBoundaryPoint(dotContainer), editorKit.getStartBoundaryPoint(siblingContainer));
            } else {
              // combine with empty block
              return new BoundaryContainer(end, siblingContainer.getEndBoundaryPoint());
            }
          }
        } else if (editorKit.isEmptyBlockElement(dotContainer)) {
          // A forward-facing dot on an empty block deletes that block itself.
          if (dot.isForwards()) {
            // delete empty block
            return dotContainer;
          } else {
            BoundaryContainer siblingContainer = editorKit.getBlockLevelIterator().getNextSibling(dotContainer);
            if (siblingContainer instanceof Block) {
              // combine with paragraph
              Block siblingParagraph = (Block) siblingContainer;
              return new BoundaryContainer(dotContainer.getEndBoundaryPoint(), siblingParagraph.getStartBoundaryPoint());
            } else if (editorKit.isEmptyBlockElement(siblingContainer)) {
              // combine with empty block
              return new BoundaryContainer(siblingContainer.getStartBoundaryPoint(), siblingContainer.getEndBoundaryPoint());
            }
          }
        }

        // default handling
        BoundaryContainer nextContainer = editorKit.getEditableElementIterator().next(dotContainer.getEndBoundaryPoint(), EditableElementConfig.ALL);
        if (nextContainer != null) return new BoundaryContainer(dotContainer.getEndBoundaryPoint(), nextContainer.getStartBoundaryPoint());
      }
    }
    return null;
  }

  /**
   * Returns the range of the previous paragraph break.
   * @return the range of the paragraph break
   */
  final Range findPreviousParagraphBreak() {
    // This mirrors findNextParagraphBreak. The break lies before the dot, and the facing test on
    // empty blocks is reversed.
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      // search at current dot
      BoundaryPoint dot = caret.getDot();
      BoundaryContainer dotContainer = caret.getDotElement();
      if (dotContainer != null) {
        // start stays null unless the dot is in a Block. The default branch uses the start of the
        // dot container as the end of the range.
        BoundaryPoint start = null;
        if (dotContainer instanceof Block) {
          // dot is a text paragraph
          Block paragraph = (Block) dotContainer;
          start = paragraph.getStartBoundaryPoint();
          BoundaryContainer siblingContainer = editorKit.getBlockLevelIterator().getPreviousSibling(dotContainer);
          if (siblingContainer instanceof Block) {
            // combine paragraphs
            Block siblingParagraph = (Block) siblingContainer;
            return new BoundaryContainer(siblingParagraph.getEndBoundaryPoint(), start);
          } else if (editorKit.isEmptyBlockElement(siblingContainer)) {
            // combine with empty block
            return new BoundaryContainer(siblingContainer.getStartBoundaryPoint(), start);
          }
        } else if (editorKit.isEmptyBlockElement(dotContainer)) {
          // A backward-facing dot on an empty block deletes that block itself.
          if (!dot.isForwards()) {
            // delete empty block
            return dotContainer;
          } else {
            BoundaryContainer siblingContainer = editorKit.getBlockLevelIterator().getPreviousSibling(dotContainer);
            if (siblingContainer instanceof Block) {
              // combine with paragraph
              Block siblingParagraph = (Block) siblingContainer;
              return new BoundaryContainer(siblingParagraph.getEndBoundaryPoint(), dotContainer.getStartBoundaryPoint());
            } else if (editorKit.isEmptyBlockElement(siblingContainer)) {
              // delete the previous empty block
              return siblingContainer;
            }
          }
        }

        // default handling
        BoundaryContainer previousContainer = editorKit.getEditableElementIterator().previous(dotContainer.getStartBoundaryPoint(), EditableElementConfig.ALL);
        if (previousContainer != null) return new BoundaryContainer(previousContainer.getEndBoundaryPoint(), dotContainer.getStartBoundaryPoint());
      }
    }
    return null;
  }

  final String getNextElementTemplate() {
    return (String) nextElementTemplate.getValue();
  }

  /**
   * Creates a copy of the internal paragraph collector of this block toolkit.
   * @return a new paragraph collector
   */
  public final BlockFragmentCollector createParagraphCollector() {
    // This returns a clone so that callers can change the collector's settings without affecting
    // the shared one.
    return (BlockFragmentCollector) paragraphCollector.clone();
  }

  /**
   * Collects the paragraphs that are included in the specified range.
   * @param range the range within which the paragraphs are located
   * @param collection the collection where the paragraphs are added
   * @param ignoreSpaces indicator whether spaces should be ignored to determine emptiness of paragraphs
   */
  public void collectParagraphs(Range range, Collection collection, boolean ignoreSpaces) {
    paragraphCollector.collect(range, collection, ignoreSpaces);
  }

  /**
   * Collects the paragraphs that are included in the specified range list.
   * @param rangeList the ranges within which the paragraphs are located
   * @param collection the collection where the paragraphs are added
   * @param ignoreSpaces indicator whether spaces should be ignored to determine emptiness of paragraphs
   */
  public void collectParagraphs(Range[] rangeList, Collection collection, boolean ignoreSpaces) {
    paragraphCollector.collect(rangeList, collection, ignoreSpaces);
  }

  /**
   * Collects the paragraph fragments that are included in the specified range.
   * @param range the range within which the paragraph fragments are located
   * @param collection the collection where the paragraph fragments are added
   * @param ignoreSpaces indicator whether spaces should be ignored to determine emptiness of paragraphs
   */
  public void collectParagraphsFragments(Range range, Collection collection, boolean ignoreSpaces) {
    fragmentCollector.collect(range, collection, ignoreSpaces);
  }

  /**
   * Collects the paragraph fragments that are included in the specified range list.
   * @param rangeList the ranges within which the paragraph fragments are located
   * @param collection the collection where the paragraph fragments are added
   * @param ignoreSpaces indicator whether spaces should be ignored to determine emptiness of paragraphs
   */
  public void collectParagraphsFragments(Range[] rangeList, Collection collection, boolean ignoreSpaces) {
    fragmentCollector.collect(rangeList, collection, ignoreSpaces);
  }

  final EmptyBlockCollector getEmptyBlockCollector() {
    // The empty-block collector is created on first use.
    if (emptyBlockCollector == null) emptyBlockCollector = new EmptyBlockCollector(editorKit);
    return emptyBlockCollector;
  }

  /**
   * Creates the block that surrounds a boundary point.
   * @param boundaryPoint the boundary point
   * @return the paragraph that surrounds the boundary point
   */
  public Block determineBlock(BoundaryPoint boundaryPoint) {
    Block paragraph = new Block(editorKit);
    determineBlock(paragraph, boundaryPoint);
    return paragraph;
  }

  /**
   * Determines the paragraph that surrounds a specific boundary point.
   * @param container the container of the boundary point
   * @param offset the offset of the boundary point
   * @return the paragraph that surrounds the boundary point
   */
  public Block determineBlock(Node container, int offset) {
    Block paragraph = new Block(editorKit);
    determineBlock(paragraph, container, offset);
    return paragraph;
  }

  /**
   * Indicates whether the specified range is a paragraph.
   * A collapsed range is a paragraph if it lies between two block nodes. Otherwise the
   * start boundary must be block-first and the end boundary must be block-last.
   * @param range the boundary container or range
   * @return <code>true</code> if the range is a paragraph
   */
  public boolean isParagraph(Range range) {
    if (range != null && styledDocument != null) {
      // A collapsed range counts as a paragraph only when it sits between two distinct block
      // nodes, which is an empty paragraph slot.
      if (range.getCollapsed()) {
        Node rangeContainer = range.getStartContainer();
        int rangeOffset = range.getStartOffset();
        Node beforeChild = BoundaryPoint.getFirstNodeBefore(rangeContainer, rangeOffset);
        Node afterChild = BoundaryPoint.getFirstNodeAfter(rangeContainer, rangeOffset);
        return beforeChild != null && afterChild != null && beforeChild != afterChild // they must not be the same
            && isBlockNode(beforeChild, styledDocument.getComputedStyle(beforeChild))
            && isBlockNode(afterChild, styledDocument.getComputedStyle(afterChild));
      } else {
        // check start boundary
        Node startContainer = range.getStartContainer();
        int startOffset = range.getStartOffset();
        Node startBeforeChild = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
        Node startAfterChild = BoundaryPoint.getFirstNodeAfter(startContainer, startOffset);
        // The start of a non-collapsed range must have a block node before it and inline content
        // after it.
        if (!(startBeforeChild != null && startAfterChild != null && startBeforeChild != startAfterChild
            && isBlockNode(startBeforeChild, styledDocument.getComputedStyle(startBeforeChild))
            && !isBlockNode(startAfterChild, styledDocument.getComputedStyle(startAfterChild)))) return false;

        // check end boundary
        Node endContainer = range.getEndContainer();
        int endOffset = range.getEndOffset();
        Node endBeforeChild = BoundaryPoint.getFirstNodeBefore(endContainer, endOffset);
        Node endAfterChild = BoundaryPoint.getFirstNodeAfter(endContainer, endOffset);
        // The end must have inline content before it and a block node after it.
        return endBeforeChild != null && endAfterChild != null && endBeforeChild != endAfterChild // they must not be the same
            && !isBlockNode(endBeforeChild, styledDocument.getComputedStyle(endBeforeChild))
            && isBlockNode(endAfterChild, styledDocument.getComputedStyle(endAfterChild));
      }
    }
    return false;
  }

  /**
   * Indicates whether the specified range is a paragraph break.
   * This method returns <code>true</code> if the range is not collapsed and its
   * start boundary is block-last and its end boundary is block-first.
   * @param range the boundary container or range
   * @return <code>true</code> if the range is a paragraph break
   */
  public boolean isParagraphBreak(Range range) {
    if (range != null && !range.getCollapsed() && styledDocument != null) {
      // check start boundary
      Node startContainer = range.getStartContainer();
      int startOffset = range.getStartOffset();
      Node startBeforeChild = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
      Node startAfterChild = BoundaryPoint.getFirstNodeAfter(startContainer, startOffset);
      // For a paragraph break the pattern is the reverse of isParagraph. The start has inline
      // content before it and a block after it, and the end has a block before it and inline
      // content after it.
      if (!(startBeforeChild != null && startAfterChild != null && startBeforeChild != startAfterChild
          && !isBlockNode(startBeforeChild, styledDocument.getComputedStyle(startBeforeChild))
          && isBlockNode(startAfterChild, styledDocument.getComputedStyle(startAfterChild)))) return false;

      // check end boundary
      Node endContainer = range.getEndContainer();
      int endOffset = range.getEndOffset();
      Node endBeforeChild = BoundaryPoint.getFirstNodeBefore(endContainer, endOffset);
      Node endAfterChild = BoundaryPoint.getFirstNodeAfter(endContainer, endOffset);
      return endBeforeChild != null && endAfterChild != null && endBeforeChild != endAfterChild // they must not be the same
          && isBlockNode(endBeforeChild, styledDocument.getComputedStyle(endBeforeChild))
          && !isBlockNode(endAfterChild, styledDocument.getComputedStyle(endAfterChild));
    }
    return false;
  }

  /**
   * Determines the paragraph that surrounds the specified boundary point.
   * @param paragraph the paragraph whose parameters should be set
   * @param boundaryPoint the boundary point
   */
  public void determineBlock(Block paragraph, BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) determineBlock(paragraph, boundaryPoint.getContainer(), boundaryPoint.getOffset());
  }

  /**
   * Determines the paragraph that surrounds a specific boundary point.
   * @param paragraph the paragraph whose parameters should be set
   * @param container the container of the boundary point
   * @param offset the offset of the boundary point
   */
  public void determineBlock(Block paragraph, Node container, int offset) {
    // Without a styled document, computed styles cannot be read and the paragraph is left
    // unchanged.
    if (styledDocument != null) {
      // determine start boundary
      BoundaryPoint startPoint = getPreviousBlockBoundary(container, offset, null, 0, scratchBoundary);
      // When no boundary is found, the paragraph keeps whatever start it already had.
      if (startPoint != null) paragraph.setStartBoundaryPoint(startPoint);

      // determine end boundary
      BoundaryPoint endPoint = getNextBlockBoundary(container, offset, null, 0, scratchBoundary);
      if (endPoint != null) paragraph.setEndBoundaryPoint(endPoint);

      // set default directions
      paragraph.setStartForwards(true);
      paragraph.setEndForwards(false);
    }
  }

  // utility methods for block processing

  /**
   * Returns the boundary point of the next block-level end structure
   * as seen from a specific boundary point.
   * @param container the container of the caret position
   * @param offset the offset of the caret position
   * @param endContainer the container of the end position
   * @param endOffset the offset of the end position
   * @param scratchPoint an optional scratch point that is reused
   * @return the boundary point of the next block-level end structure
   */
  public BoundaryPoint getNextBlockBoundary(Node container, int offset, Node endContainer, int endOffset, BoundaryPoint scratchPoint) {
    // The walk moves forward until the first block-level structure is reached, which ends the
    // paragraph. It also stops when it reaches endNode, the first node after
    // endContainer/endOffset. The shared treeWalker field makes this method non-reentrant.
    treeWalker.initForwards(container, offset);
    // When endContainer is null, endNode is whatever getFirstNodeAfter yields for it, and the
    // hasAncestorNode checks below are skipped.
    Node endNode = BoundaryPoint.getFirstNodeAfter(endContainer, endOffset);
    while (treeWalker.node != null && treeWalker.node != endNode) {
      if (treeWalker.node.getNodeType() == Node.ELEMENT_NODE) {
        ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(treeWalker.node);
        // the last direction in which the tree walker moved
        switch (treeWalker.getLastDirection()) {
          // The outer switch keys on the walker's last move direction. The same element type gives
          // a different boundary depending on how the walker arrived at it.
          case 1:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT: {
                // stop if the end node lies inside this block
                if (endContainer != null && DOMToolkit.hasAncestorNode(endNode, treeWalker.node, true)) return null;
                // The walker steps with mode 1 and continues without falling through to next(0),
                // so the fragment's subtree is handled differently from a plain step.
                treeWalker.next(1);
                continue;
              }
              case RETURN_EMPTY_BLOCK: {
                // scratchPoint is reused when one is passed in. Callers such as determineBlock
                // pass a shared instance, so the returned point is overwritten by the next call.
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                // The boundary is placed at offset 0 of the parent, in front of all of the
                // parent's children.
                scratchPoint.setBoundaryPoint(treeWalker.node.getParentNode(), 0);
                return scratchPoint;
              }
            }
            break;
          case 2:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT: {
                // stop if the end node lies inside this block
                if (endContainer != null && DOMToolkit.hasAncestorNode(endNode, treeWalker.node, true)) return null;
                treeWalker.next(1);
                continue;
              }
              case RETURN_EMPTY_BLOCK: {
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                // The boundary is placed in the parent directly before the block. For example, a
                // block at child index 3 gives (parent, 3).
                scratchPoint.setBoundaryPoint(treeWalker.node.getParentNode(), DOMToolkit.indexOf(treeWalker.node));
                return scratchPoint;
              }
            }
            break;
          case 3:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT:
              case RETURN_EMPTY_BLOCK: {
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                // The boundary is placed at the end of the block's own content, after its last
                // child. For example, a block with 4 children gives (block, 4).
                scratchPoint.setBoundaryPoint(treeWalker.node, DOMToolkit.getChildCount(treeWalker.node));
                return scratchPoint;
              }
            }
        }
      }
      treeWalker.next(0);
    }
    return null;
  }

  /**
   * Returns the boundary point of the previous block-level start structure as
   * seen from a specific boundary point.
   * @param container the container of the caret position
   * @param offset the offset of the caret position
   * @param startContainer the container of the start position
   * @param startOffset the offset of the start position
   * @param scratchPoint an optional scratch point that is reused
   * @return the boundary point of the previous block-level start structure
   */
  public BoundaryPoint getPreviousBlockBoundary(Node container, int offset, Node startContainer, int startOffset, BoundaryPoint scratchPoint) {
    // This mirrors getNextBlockBoundary but walks backwards and uses startNode, the first node
    // before the start position, as the limit.
    treeWalker.initBackwards(container, offset);
    Node startNode = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
    while (treeWalker.node != null && treeWalker.node != startNode) {
      if (treeWalker.node.getNodeType() == Node.ELEMENT_NODE) {
        ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(treeWalker.node);
        // the last direction in which the tree walker moved
        switch (treeWalker.getLastDirection()) {
          case 4:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT: {
                // stop if the start node lies inside this block
                if (startContainer != null && DOMToolkit.hasAncestorNode(startNode, treeWalker.node, true)) return null;
                treeWalker.previous(1);
                continue;
              }
              case RETURN_EMPTY_BLOCK: {
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                Node parent = treeWalker.node.getParentNode();
                // The boundary is placed after the parent's last child. For example, a parent with
                // 5 children gives (parent, 5).
                scratchPoint.setBoundaryPoint(parent, DOMToolkit.getChildCount(parent));
                return scratchPoint;
              }
            }
            break;
          case 5:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT: {
                // stop if the start node lies inside this block
                if (startContainer != null && DOMToolkit.hasAncestorNode(startNode, treeWalker.node, true)) return null;
                treeWalker.previous(1);
                continue;
              }
              case RETURN_EMPTY_BLOCK: {
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                // The boundary is placed in the parent directly after the block. For example, a
                // block at index 3 gives (parent, 4).
                scratchPoint.setBoundaryPoint(treeWalker.node.getParentNode(), DOMToolkit.indexOf(treeWalker.node) + 1);
                return scratchPoint;
              }
            }
            break;
          case 6:
            switch (getBlockType(treeWalker.node, style)) {
              case RETURN_FRAGMENT:
              case RETURN_EMPTY_BLOCK: {
                if (scratchPoint == null) scratchPoint = new BoundaryPoint();
                // The boundary is placed at the start of the block's own content.
                scratchPoint.setBoundaryPoint(treeWalker.node, 0);
                return scratchPoint;
              }
            }
        }
      }
      treeWalker.previous(0);
    }
    return null;
  }

  /**
   * Both RETURN_FRAGMENT and RETURN_EMPTY_BLOCK count as block-level here. Only RETURN_BLOCK, the
   * default, is treated as inline.
   */
  private final boolean isBlockNode(Node node, CSSStyleDeclarationImpl style) {
    switch (getBlockType(node, style)) {
      case RETURN_FRAGMENT:
      case RETURN_EMPTY_BLOCK:
        return true;
      default:
        return false;
    }
  }

  /**
   * Classifies a node as RETURN_FRAGMENT, RETURN_EMPTY_BLOCK or RETURN_BLOCK from its computed
   * style. The checks run in a fixed order: float, then position, then display, then the root
   * name. The first match wins, so a floating element is classified before its display value is
   * looked at.
   */
  private final int getBlockType(Node node, CSSStyleDeclarationImpl style) {
    // check for floating elements
    short clientFloatValue = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
    // A float or position match yields RETURN_EMPTY_BLOCK for container nodes and RETURN_FRAGMENT
    // for replaced elements. The numeric codes are compared exactly as they come from
    // getNumericalStringValue.
    if (clientFloatValue == 166 || clientFloatValue == 164) return isContainerNode(node, style) ? RETURN_EMPTY_BLOCK : RETURN_FRAGMENT;

    // check for positioned elements
    short positionValue = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
    if (positionValue == 337 || positionValue == 179) return isContainerNode(node, style) ? RETURN_EMPTY_BLOCK : RETURN_FRAGMENT;

    // check the display type
    short displayValue = style.getPropertyDeclarationSimple("display").getNumericalStringValue();
    // Display codes in the first group depend on isContainerNode, like float and position. Codes
    // 234 and 236 are always RETURN_FRAGMENT, even for containers.
    switch (displayValue) {
      case 231:
      case 232:
      case 235:
      case 237:
      case 238:
      case 239:
      case 240:
      case 241:
      case 242:
      case 243:
      case 244:
        return isContainerNode(node, style) ? RETURN_EMPTY_BLOCK : RETURN_FRAGMENT;
      case 234:
      case 236:
        return RETURN_FRAGMENT;
    }

    // check for root
    if (rootElementName != null && rootElementName.equalsIgnoreCase(DOMToolkit.getLocalName(node))) return RETURN_EMPTY_BLOCK;
    // Everything not matched above is inline content (RETURN_BLOCK), which isBlockNode reports as
    // false.
    return RETURN_BLOCK;
  }

  /**
   * Containers, lists, list items and tables are always containers, even when replaced. Any other
   * element is a container only if it has no replaced-element class string.
   */
  private final boolean isContainerNode(Node node, CSSStyleDeclarationImpl style) {
    if (editorKit.getContainerToolkit().isContainer(node)) return true; // containers
    ListToolkit listToolkit = editorKit.getListToolkit();
    if (listToolkit.isListItem(node) || listToolkit.isList(node)) return true; // lists
    if (editorKit.getTableToolkit().isTable(node)) return true; // tables

    // replaced elements are no containers
    if (ReplacedElementProperty.getClassString(style) != null) return false;

    // some other element
    return true;
  }

  /**
   * Returns a sibling block-level leaf element that is previous or next to the specified range.
   * @param range the range for which the sibling element is determined
   * @param previous indicates whether the element should be previous to the range
   * @return a sibling block-level leaf element
   */
  public BoundaryContainer getSiblingBlockLevelLeaf(Range range, boolean previous) {
    return previous ? getPreviousBlockLevelLeaf(range) : getNextBlockLevelLeaf(range);
  }

  /**
   * Returns a next block-level leaf element that is next to the specified range.
   * @param range the range for which the sibling element is determined
   * @return a sibling block-level leaf element
   */
  public BoundaryContainer getNextBlockLevelLeaf(Range range) {
    if (range != null) {
      BoundaryContainer leaf = editorKit.getEditableElementIterator().next(range.getEndContainer(), range.getEndOffset(), EditableElementConfig.ALL);
      if (leaf != null) {
        // it's either an empty block or it's the beginning of a block
        if (editorKit.isEmptyBlockElement(leaf)) return leaf;

        // The block is determined at the end of the found element, so it is the block that
        // contains that element.
        Block block = determineBlock(leaf.getEndContainer(), leaf.getEndOffset());
        // An empty block is reported as no leaf, so the result is null.
        if (!block.isEmpty()) return block;
      }
    }
    return null;
  }

  /**
   * Returns a previous block-level leaf element that is previous to the specified range.
   * @param range the range for which the sibling element is determined
   * @return a sibling block-level leaf element
   */
  public BoundaryContainer getPreviousBlockLevelLeaf(Range range) {
    if (range != null) {
      BoundaryContainer leaf = editorKit.getEditableElementIterator().previous(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.ALL);
      if (leaf != null) {
        // it's either an empty block or it's the end of a block
        if (editorKit.isEmptyBlockElement(leaf)) return leaf;

        Block block = determineBlock(leaf.getStartContainer(), leaf.getStartOffset());
        if (!block.isEmpty()) return block;
      }
    }
    return null;
  }

  /**
   * Indicates whether the boundary point is at the border of the paragraph container.
   * @param range the range container
   * @param at the position being checked
   * @param end indicates whether the end (last) position must be checked
   * @return <code>true</code> if the boundary point is a border point
   */
  public final boolean isBorderPosition(Range range, BoundaryPoint at, boolean end) {
    return end ? isLastPosition(range, at) : isFirstPosition(range, at);
  }

  /**
   * Indicates whether a point is at the first position of the paragraph.
   * @param paragraphRange the paragraph range
   * @param at the position being checked
   * @return <code>true</code> if the point is at the first position
   */
  public final boolean isFirstPosition(Range paragraphRange, BoundaryPoint at) {
    if (paragraphRange != null && at != null) {
      if (paragraphRange instanceof Block) {
        Block paragraph = (Block) paragraphRange;
        BoundaryPoint start = paragraph.getStartBoundaryPoint();
        BoundaryContainer firstElement = paragraph.getFirstEditableElement();
        // Any position from the paragraph start up to the start of its first editable element
        // counts as first. There is no first position if there are no editable elements.
        return start != null && firstElement != null && RangeToolkit.contains(paragraph.getStartContainer(), paragraph.getStartOffset(), firstElement.getStartContainer(), firstElement.getStartOffset(), at.getContainer(), at.getOffset());
      } else if (editorKit.isEmptyBlockElement(paragraphRange)) {
        // the start is always the beginning of an empty block
        return at.isForwards();
      }
    }
    return false;
  }

  /**
   * Indicates whether a point is at the last position of the paragraph.
   * @param paragraphRange the paragraph range
   * @param at the position being checked
   * @return <code>true</code> if the point is at the last position
   */
  public final boolean isLastPosition(Range paragraphRange, BoundaryPoint at) {
    if (paragraphRange != null && at != null) {
      if (paragraphRange instanceof Block) {
        Block paragraph = (Block) paragraphRange;

        // a single non-breaking space is the last, too
        if (paragraph.getSingleNBSP() != null) return true;

        // check for line break NBSP
        BoundaryContainer pre = paragraph.getLineBreakNBSP();
        if (pre != null) {
          // With a trailing line-break NBSP, any position from the NBSP's start to the paragraph
          // end counts as last.
          return RangeToolkit.contains(pre.getStartContainer(), pre.getStartOffset(), paragraph.getEndContainer(), paragraph.getEndOffset(), at.getContainer(), at.getOffset());
        } else {
          BoundaryContainer lastElement = paragraph.getLastEditableElement();
          if (lastElement != null) {
            return RangeToolkit.contains(lastElement.getEndContainer(), lastElement.getEndOffset(), paragraph.getEndContainer(), paragraph.getEndOffset(), at.getContainer(), at.getOffset());
          }
        }
      } else if (editorKit.isEmptyBlockElement(paragraphRange)) {
        // the end is always the end of an empty block
        return !at.isForwards();
      }
    }
    return false;
  }

  /**
   * Returns the paragraph container node for a range.
   * @param paragraphRange the paragraph range
   * @return the paragraph container node
   */
  public Node getParagraphContainer(Range paragraphRange) {
    if (paragraphRange != null) {
      return paragraphRange.getCommonAncestorContainer();
    } else {
      return null;
    }
  }

  /**
   * Returns the node that is the direct parent of the specified paragraph.
   * @param paragraph the paragraph
   * @return the parent node
   */
  public Node getParagraphParent(Range paragraph) {
    return editorKit.getBlockLevelIterator().getParentNode(paragraph);
  }

  /**
   * Returns the paragraph element if specified, otherwise <code>null</code>.
   * This method recognizes block paragraphs by checking whether its start and end
   * containers identify a node that surrounds exactly the paragraph.
   * @param paragraphRange the paragraph range
   * @return the paragraph element
   */
  public Element getParagraphElement(Range paragraphRange) {
    if (paragraphRange != null) {
      // the range must span exactly the content of a single element
      Node elementTest = paragraphRange.getStartContainer();
      // The range counts as an element only when it covers exactly all of that element's children,
      // from offset 0 to the child count.
      if (elementTest != null && elementTest == paragraphRange.getEndContainer() && elementTest.getNodeType() == Node.ELEMENT_NODE && paragraphRange.getStartOffset() == 0 && paragraphRange.getEndOffset() == DOMToolkit.getChildCount(elementTest)) {
        return (Element) elementTest;
      }
    }
    return null;
  }

  /**
   * Indicates whether a paragraph is anonymous.
   * @param paragraphRange the paragraph range
   * @return <code>true</code> if the paragraph is anonymous
   */
  public boolean isAnonymous(Range paragraphRange) {
    Element element = getParagraphElement(paragraphRange);
    // A paragraph whose element is its own edit root is also treated as anonymous.
    return element == null || element == getEditRoot(paragraphRange);
  }

  /**
   * Returns the first container element surrounding the specified range that is an edit root.
   * @param paragraphRange the paragraph range
   * @return the first ancestor edit root node or <code>null</code>
   */
  public Node getEditRoot(Range paragraphRange) {
    return editorKit.getBlockLevelIterator().getAncestorNode(paragraphRange, BlockLevelConfig.EDIT_ROOTS);
  }

  /**
   * Returns the paragraph appearance type for the specified node that acts as an edit root.
   * If the node does not act as an edit root then {@link #APPEARANCE_UNDEFINED} is returned
   * as the appearance.
   * @param editRoot the edit root node
   * @return the appearance of the paragraph between the text breaks
   */
  public int getDefaultParagraphAppearance(Node editRoot) {
    if (editorKit.getBlockLevelIterator().isSpecifiedNode(editRoot, BlockLevelConfig.EDIT_ROOTS)) {
      // Document roots and edit roots other than list items, table cells and captions give real
      // paragraph elements. Only those three give anonymous paragraphs.
      if (editorKit.hasDocumentRootName(editRoot)) return APPEARANCE_ELEMENT;
      if (!editorKit.getListToolkit().isListItem(editRoot) && !editorKit.getTableToolkit().isTableCell(editRoot) && !editorKit.getTableToolkit().isTableCaption(editRoot)) return APPEARANCE_ELEMENT;
      return APPEARANCE_ANONYMOUS;
    } else {
      return APPEARANCE_UNDEFINED;
    }
  }

  /**
   * Returns the first editable element of the specified paragraph range.
   * @param paragraphRange the paragraph range
   * @return the first editable element
   */
  public BoundaryContainer getFirstEditableElement(Range paragraphRange) {
    return paragraphRange != null ? getNextEditableElement(paragraphRange, paragraphRange.getStartContainer(), paragraphRange.getStartOffset()) : null;
  }

  /**
   * Returns the last editable element of the specified paragraph range.
   * @param paragraphRange the paragraph range
   * @return the last editable element
   */
  public BoundaryContainer getLastEditableElement(Range paragraphRange) {
    return paragraphRange != null ? getPreviousEditableElement(paragraphRange, paragraphRange.getEndContainer(), paragraphRange.getEndOffset()) : null;
  }

  /**
   * Returns the next editable element after the specified position within the paragraph range.
   * @param paragraphRange the paragraph range
   * @param startContainer the start container
   * @param startOffset the start offset
   * @return the next editable element
   */
  public BoundaryContainer getNextEditableElement(Range paragraphRange, Node startContainer, int startOffset) {
    return paragraphRange != null ? editorKit.getEditableElementIterator().next(startContainer, startOffset, EditableElementConfig.ALL, null, paragraphRange.getEndContainer(), paragraphRange.getEndOffset()) : null;
  }

  /**
   * Returns the previous editable element before the specified position within the paragraph range.
   * @param paragraphRange the paragraph range
   * @param endContainer the end container
   * @param endOffset the end offset
   * @return the previous editable element
   */
  public BoundaryContainer getPreviousEditableElement(Range paragraphRange, Node endContainer, int endOffset) {
    return paragraphRange != null ? editorKit.getEditableElementIterator().previous(endContainer, endOffset, EditableElementConfig.ALL, null, paragraphRange.getStartContainer(), paragraphRange.getStartOffset()) : null;
  }

  /**
   * Returns a single non-breaking-space (NBSP) within the specified paragraph range,
   * or <code>null</code> if the paragraph does not contain a single NBSP.
   * @param paragraphRange the paragraph range
   * @return the single NBSP element or <code>null</code>
   */
  public BoundaryContainer getSingleNBSP(Range paragraphRange) {
    BoundaryContainer firstElement = getFirstEditableElement(paragraphRange);
    // isNBSP is passed the first element without a null check. The result is non-null only when
    // that NBSP is the sole editable element.
    if (editorKit.getInlineToolkit().isNBSP(firstElement)) {
      BoundaryContainer nextElement = getNextEditableElement(paragraphRange, firstElement.getEndContainer(), firstElement.getEndOffset());
      if (nextElement == null) {
        return firstElement;
      }
    }
    return null;
  }

  /**
   * Returns <code>true</code> if the paragraph consists of a single non-breaking-space (NBSP) character.
   * @param paragraphRange the paragraph range
   * @return <code>true</code> if the paragraph range contains a single NBSP
   */
  public boolean isSingleNBSP(Range paragraphRange) {
    return getSingleNBSP(paragraphRange) != null;
  }

  /**
   * Returns <code>true</code> if the specified paragraph is empty.
   * A paragraph is empty if either it is has no content at all, or if it has content but no individual
   * editable element and no replaced element.
   * @param paragraphRange the paragraph range
   * @return <code>true</code> if the paragraph is empty
   */
  public boolean isEmpty(Range paragraphRange) {
    if (paragraphRange != null) {
      // A collapsed range is empty whatever its surroundings.
      if (paragraphRange.getCollapsed()) {
        // a collapsed range is always empty
        return true;
      } else if (getFirstEditableElement(paragraphRange) == null) {
        // no editable elements -> empty
        if (RangeToolkit.isFragment(paragraphRange)) {
          // make sure there is no replaced node
          Node container = paragraphRange.getStartContainer();
          int startOffset = paragraphRange.getStartOffset();
          int endOffset = paragraphRange.getEndOffset();
          if (endOffset > startOffset) {
            Node child = DOMToolkit.getChild(container, startOffset);
            // endChild may be null when endOffset equals the child count. The loop then runs to
            // the last sibling.
            Node endChild = DOMToolkit.getChild(container, endOffset);
            while (child != null && child != endChild) {
              if (containsReplacedElement(child)) return false;
              child = child.getNextSibling();
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The search is depth-first over the whole subtree and stops at the first replaced element.
   */
  private boolean containsReplacedElement(Node node) {
    if (editorKit.isReplacedElement(node)) return true;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (containsReplacedElement(child)) return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if the specified paragraphs contains inline content.
   * A paragraph has content if all of the following conditions are given:<ul>
   * <li>the paragraph is not collapsed</li>
   * <li>the paragraph contains an editable element that is not whitespace</li>
   * </ul>
   * @param paragraphRange the paragraph range
   * @return <code>true</code> if the paragraph contains content
   */
  public boolean hasInlineContent(Range paragraphRange) {
    if (paragraphRange != null && !paragraphRange.getCollapsed()) {
      for (BoundaryContainer container = getFirstEditableElement(paragraphRange); container != null; container = getNextEditableElement(paragraphRange, container.getEndContainer(), container.getEndOffset())) {
        if (hasVisibleText(container)) return true;
      }
    }
    return false;
  }

  /**
   * Text is visible when it contains any character other than space, tab, LF, CR, FF or VT. For
   * example, " \t\n" gives false and " a" gives true. The scan runs from the end of the text.
   */
  private final boolean hasVisibleText(Range paragraphRange) {
    String textContent = RangeToolkit.getTextOrCDATAFragmentContent(paragraphRange);
    if (textContent != null) {
      for (int i = textContent.length() - 1; i >= 0; i--) {
        switch (textContent.charAt(i)) {
          case ' ':
          case '\t':
          case '\n':
          case '\r':
          case '\f':
          case 0x0b:
            break;
          default:
            return true;
        }
      }
      return false;
    } else {
      // A non-text element counts as visible when the range is a single node, head or tail
      // fragment.
      return RangeToolkit.isSingleNodeFragment(paragraphRange) || RangeToolkit.isNodeHeadFragment(paragraphRange) || RangeToolkit.isNodeTailFragment(paragraphRange);
    }
  }

  /**
   * Returns the last visible editable element of paragraph if it is a non-breaking-space (NBSP)
   * that is preceded by a line break element.
   * @param paragraphRange the paragraph range
   * @return the last element if it is a line-break NBSP, or <code>null</code>
   */
  public BoundaryContainer getLineBreakNBSP(Range paragraphRange) {
    if (paragraphRange != null && !paragraphRange.getCollapsed()) {
      // check last editable element
      BoundaryContainer lastElement = getLastEditableElement(paragraphRange);
      if (editorKit.getInlineToolkit().isNBSP(lastElement)) {
        BoundaryContainer prevElement = getPreviousEditableElement(paragraphRange, lastElement.getStartContainer(), lastElement.getStartOffset());
        // The result is non-null only for a trailing NBSP directly preceded by a line break
        // element.
        if (editorKit.isLineBreakElement(prevElement)) return lastElement;
      }
    }
    return null;
  }

  /**
   * Returns the next paragraph after the specified range.
   * If there is no inline content after the range, there is no next paragraph
   * and the method returns <code>null</code>.
   * @param paragraph the paragraph
   * @param maxContainer the maximum container for the iteration or <code>null</code> if the container is
   *                     the document and should not be used as a limit.
   * @param maxOffset the maximum offset in the container
   * @return the next paragraph
   */
  public BoundaryContainer iterateNextParagraph(Range paragraph, Node maxContainer, int maxOffset) {
    if (paragraph != null) {
      BoundaryContainer paragraphElement = editorKit.getEditableElementIterator().next(paragraph.getEndContainer(), paragraph.getEndOffset(), EditableElementConfig.INLINE_ONLY, null, maxContainer, maxOffset);
      if (paragraphElement != null) {
        // The next paragraph is the block around the first inline element after the range, within
        // the optional limit.
        return determineBlock(paragraphElement.getEndContainer(), paragraphElement.getEndOffset());
      }
    }
    return null;
  }

  /**
   * Returns the previous paragraph in front of the start of the specified range.
   * If there is no inline content before the range, there is no previous paragraph
   * and the method returns <code>null</code>.
   * @param paragraph the paragraph
   * @param minContainer the minimum container for the iteration or <code>null</code> if the container is
   *                     the document and should not be used as a limit.
   * @param minOffset the minimum offset in the container
   * @return the previous paragraph
   */
  public BoundaryContainer iteratePreviousParagraph(Range paragraph, Node minContainer, int minOffset) {
    if (paragraph != null) {
      BoundaryContainer paragraphElement = editorKit.getEditableElementIterator().previous(paragraph.getStartContainer(), paragraph.getStartOffset(), EditableElementConfig.INLINE_ONLY, null, minContainer, minOffset);
      if (paragraphElement != null) {
        return determineBlock(paragraphElement.getStartContainer(), paragraphElement.getStartOffset());
      }
    }
    return null;
  }

  /**
   * Fires the current paragraphs property change.
   * @param paragraphs the current paragraphs
   */
  void fireCurrentParagraphsChanged(List paragraphs) {
    // The old value is null, so the change is fired even when the list is unchanged.
    firePropertyChange(CURRENT_PARAGRAPHS_PROPERTY_NAME, null, paragraphs);
  }

  /**
   * Computes the name of the fixed root element.
   * @return the name of the root element
   */
  String computeRootElementName() {
    if (editorKit != null) {
      MarkupLanguageConfig markupLanguageConfig = editorKit.getMarkupLanguageConfig();
      if (markupLanguageConfig != null) return markupLanguageConfig.getRootElement();
    }
    return null;
  }

  /**
   * Fetches the styled document from the editor kit.
   * @see com.dallator.edf.XMLEditorKit#getStyledDocument()
   */
  StyleResolver fetchStyledDocument() {
    return editorKit != null ? editorKit.getStyledDocument() : null;
  }

  //--- Named classes ---

  final class EditorKitListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      rootElementName = computeRootElementName();
    }
  }

  final class StyledDocumentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      styledDocument = fetchStyledDocument();
    }
  }

  final class ParagraphElementList extends AbstractCaretElementList {
    protected void collectForSelection(Caret caret, List dest) {
      collectParagraphs(caret.getSelectionList(), dest, false);
    }

    protected void collectForDot(Caret caret, List dest) {
      collectParagraphs(caret.getDotElement(), dest, false);
    }

    protected void listChanged(List source) {
      fireCurrentParagraphsChanged(source);
    }
  }

  final class NextElementTemplate extends AbstractCaretProperty {
    protected void valueChanged(Object oldValue, Object newValue) {
    }

    protected Object getPropertyForDot(Caret caret) {
      BoundaryPoint dot = caret.getDot();
      Block paragraph = caret.getDotBlock();
      if (dot != null && paragraph != null && paragraph.isLastPosition(dot)) {
        // no template for the first paragraph of an edit root inside a list item
        if (paragraph.getListItem() == null || !paragraph.isFirstInEditRoot()) {
          // The template is offered only when the dot is at the last position of its paragraph. It
          // is read from the inherited -ro-next-element-template property.
          String value = getComputedPropertyValue(paragraph.getBlockContainer(), "-ro-next-element-template");
          // An empty value or "none", in any case, means there is no template.
          if (StringToolkit.hasContent(value) && !value.equalsIgnoreCase("none")) return value;
        }
      }
      return null;
    }

    private final String getComputedPropertyValue(Node node, String cssPropertyName) {
      if (node != null && cssPropertyName != null) {
        StyleResolver styledDocument = editorKit.getStyledDocument();
        if (styledDocument != null) {
          ComputedCSSStyleDeclaration computedStyle = styledDocument.getComputedStyle(node);
          if (computedStyle != null) {
            PropertyInterface property = computedStyle.getPropertyDeclarationInherited(cssPropertyName);
            if (property != null) {
              CSSValueImpl cssValue = property.getValue();
              if (cssValue != null) return cssValue.getStringValue();
            }
          }
        }
      }
      return null;
    }

  }

  final class EmptyBlockElementList extends AbstractCaretElementList {
    protected void collectForSelection(Caret caret, List dest) {
      getEmptyBlockCollector().collect(caret.getSelectionList(), false, dest, false, null);
    }

    protected void collectForDot(Caret caret, List dest) {
      getEmptyBlockCollector().collect(caret.getDotElement(), false, dest, false, null);
    }

    protected void listChanged(List source) {
      // changes are not propagated
    }
  }

  /**
   * The action class <code>InsertParagraphBreakAction</code> inserts a paragraph break at the caret
   * by inserting a new paragraph.
   * <p/>
   * Usage notes:<ul>
   * <li>This action does not update the formats.</li>
   * </ul>
   */

  public static class InsertParagraphBreakAction extends InsertionAction {

    /**
     * Creates an instance of InsertParagraphBreakAction.
     * @param name the name of the action
     * @param enabled the enabled state of the action
     * @param editorKit the editor kit associated with the action
     * @param menuText the menu text
     */
    public InsertParagraphBreakAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText) {
      super(name, enabled, editorKit, menuText);
      setFormatUpdateEnabled(false);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        BoundaryContainer paragraph = caret.getDotElement();
        // Where insertion or deletion is restricted, a default paragraph is inserted instead of a
        // clone of the current one.
        boolean restricted = editorKit.isRestrictedElement(paragraph, true, RestrictionSet.NO_INSERTION) || editorKit.isRestrictedElement(paragraph, false, RestrictionSet.NO_DELETION);
        getInsertion().setCaretUpdate(getCaretUpdate(editorKit, caret, paragraph));
        insertNode(createParagraphNode(caret.getDotBlock(), restricted), "New Paragraph");
      }
    }

    public int getCaretUpdate(XMLEditorKit editorKit, Caret caret, BoundaryContainer paragraph) {
      int caretUpdate;
      // The caret update depends on the dot facing backwards on an empty block. Every other case
      // uses the other value.
      if (editorKit.isEmptyBlockElement(paragraph) && !caret.getDot().isForwards()) {
        caretUpdate = 2;
      } else {
        caretUpdate = 5;
      }
      return caretUpdate;
    }

    /**
     * Creates a new paragraph node.
     * @param paragraph the current paragraph (may be <code>null</code>)
     * @param defaultOnly indicator whether a default paragraph is created instead of a clone
     * @return the new paragraph node
     */
    private Node createParagraphNode(Block paragraph, boolean defaultOnly) {
      XMLEditorKit editorKit = getEditorKit();
      Node node = null;
      if (defaultOnly) {
        node = editorKit.createDefaultParagraph();
      } else {
        node = editorKit.cloneParagraph(paragraph, null, true, true);
      }
      return node;
    }

  }

  /**
   * The action class <code>DeleteNextParagraphBreakAction</code> deletes the next paragraph break
   * at the current caret position.
   */

  public static class DeleteNextParagraphBreakAction extends DefaultXMLAction {

    /**
     * Creates an instance of DeleteNextParagraphBreakAction.
     * @param name the name of the action
     * @param enabled the enabled state of the action
     * @param editorKit the editor kit associated with the action
     * @param menuText the menu text
     */
    public DeleteNextParagraphBreakAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText) {
      super(name, enabled, editorKit, menuText, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        Range range = editorKit.getBlockToolkit().findNextParagraphBreak();
        if (range != null) {
          Deletion deletion = new Deletion(editorKit);
          deletion.setRange(range);
          deletion.setCaretUpdate(3);
          deletion.setRecorderByChangeToolkit();
          deletion.perform();
        }
      }
    }

  }

  /**
   * The action class <code>DeletePreviousParagraphBreakAction</code> deletes the previous paragraph break
   * at the current caret position.
   */

  public static class DeletePreviousParagraphBreakAction extends DefaultXMLAction {

    /**
     * Creates an instance of DeletePreviousParagraphBreakAction.
     * @param name the name of the action
     * @param enabled the enabled state of the action
     * @param editorKit the editor kit associated with the action
     * @param menuText the menu text
     */
    public DeletePreviousParagraphBreakAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText) {
      super(name, enabled, editorKit, menuText, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        Range range = editorKit.getBlockToolkit().findPreviousParagraphBreak();
        if (range != null) {
          Deletion deletion = new Deletion(editorKit);
          deletion.setRange(range);
          deletion.setRecorderByChangeToolkit();
          deletion.perform();
        }
      }
    }

  }

  /**
   * The action class <code>DeleteParagraphAction</code> deletes all current paragraphs.
   */

  public static class DeleteParagraphAction extends DefaultXMLAction {

    /**
     * Creates an instance of DeleteParagraphAction.
     * @param name the name of the action
     * @param enabled the enabled state of the action
     * @param editorKit the editor kit associated with the action
     * @param menuText the menu text
     */
    public DeleteParagraphAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText) {
      super(name, enabled, editorKit, menuText, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        Deletion deletion = new Deletion(editorKit);
        deletion.setRangeListByElementList(editorKit.getBlockToolkit().getParagraphs());
        deletion.setRecorderByChangeToolkit();
        deletion.perform();
      }
    }

  }

  /**
   * The class <code>InsertNextElementTemplateAction</code> inserts a copy of the current paragraph
   * followed by the content of the next element template at the current dot location.
   */

  public static class InsertNextElementTemplateAction extends InsertionAction {

    public InsertNextElementTemplateAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText) {
      super(name, enabled, editorKit, menuText);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        Node newParagraph = editorKit.cloneParagraph(caret.getDotBlock(), null, true, true);
        Insertion insertion = new Insertion(editorKit);
        insertion.setNode(buildTemplateFragment(editorKit.getBlockToolkit().getNextElementTemplate(), newParagraph));
        insertion.setApplyInlineFormats(true);
        insertion.setCaretUpdate(new TemplateCaretUpdate());
        insertion.setRecorderByChangeToolkit();
        insertion.perform();
      }
    }

    /**
     * Parses the template markup and copies the result into a document fragment.
     * @param templateHTML the template markup
     * @param newParagraph the new paragraph that starts the document fragment
     * @return a document fragment containing the new paragraph and the template content,<br>
     *         or <em>null</em> if the template could not be processed
     */
    private Node buildTemplateFragment(String templateHTML, Node newParagraph) {
      try {
        // An empty template yields null, and nothing from the template is parsed.
        if (!StringToolkit.hasContent(templateHTML)) return null;

        XMLSource source = new XMLSource();
        source.setDocument(templateHTML);
        XMLProcessor processor = new XMLProcessor();
        processor.setDocumentType(2);
        XMLContainer doc = processor.process(source);
        if (doc == null) return null;
        Document dom = doc.getDocument();
        if (dom == null) return null;
        Document editorDOM = getEditorKit().getDocument();
        // The parsed template's namespace is changed to that of the editor document, so the
        // imported nodes match the document they join.
        DOMToolkit.changeNamespace(dom, editorDOM.getDocumentElement().getNamespaceURI(), dom.getDocumentElement().getNamespaceURI(), true);
        return parseTemplate(getBodyOrRoot(doc.getDocument()), editorDOM, newParagraph);
      } catch (Throwable ignoreLogItLateInNextRelease) {
        ignoreLogItLateInNextRelease.printStackTrace();
        return null;
      }
    }

    private Node getBodyOrRoot(Document dom) {
      if (dom != null) {
        // The template content comes from the body if there is one, otherwise from the document
        // element.
        Node node = XHTMLToolkit.getBody(dom);
        if (node != null) return node;
        return dom.getDocumentElement();
      }
      return null;
    }

    private DocumentFragment parseTemplate(Node from, Document editDOM, Node newParagraph) {
      if (from != null && editDOM != null) {
        DocumentFragment frag = editDOM.createDocumentFragment();
        // The new paragraph comes first, followed by deep imports of each top-level template node,
        // in order.
        frag.appendChild(newParagraph);
        Node child = from.getFirstChild();
        while (child != null) {
          frag.appendChild(editDOM.importNode(child, true));
          child = child.getNextSibling();
        }
        return frag;
      }
      return null;
    }
  }

  /**
   * The action class <code>InsertParagraphAction</code> inserts an empty default paragraph
   * before or after the element determined by the context type.
   */

  public static class InsertParagraphAction extends InsertionAction {

    public static final int CONTEXT_BLOCK = 0;
    public static final int CONTEXT_CONTAINER = 1;
    public static final int CONTEXT_LIST = 2;
    public static final int CONTEXT_TABLE = 3;

    private int contextType = CONTEXT_BLOCK;
    private boolean atEnd = false;

    /**
     * Creates an instance of InsertParagraphAction.
     * @param name the name of the action
     * @param enabled the enabled state of the action
     * @param editorKit the editor kit associated with the action
     * @param menuText the menu text
     * @param contextType the type of context this action creates a paragraph in
     * @param atEnd indicates whether the insert position should be at the end of the element
     */
    public InsertParagraphAction(String name, boolean enabled, XMLEditorKit editorKit, String menuText, int contextType, boolean atEnd) {
      super(name, enabled, editorKit, menuText);
      this.contextType = contextType;
      this.atEnd = atEnd;
    }

    protected void actionPerformedImpl(ActionEvent event) {
      BoundaryContainer obj = getCaretContainer();
      BoundaryContainer container = determineElement(obj);
      if (container != null) {
        if (obj instanceof Block) {
          Block paragraph = (Block) obj;
          // A whitespace-only paragraph at the caret is deleted before the new paragraph is
          // inserted.
          if (paragraph.isSpaceOnly()) {
            Deletion deletion = new Deletion(getEditorKit());
            deletion.setRange(paragraph.getBlockRange());
            deletion.setRecorderByChangeToolkit();
            deletion.perform();
          }
        }
        Insertion insertion = getInsertion();
        insertion.setPosition(determinePosition(container));
        insertion.setNode(getEditorKit().createEmptyDefaultParagraph(container.getCommonAncestorContainer()));
        insertion.setApplyInlineFormats(true);
        insertion.setCaretUpdate(2);
        insertion.setRecorderByChangeToolkit();
        insertion.perform();
      }
    }

    private BoundaryContainer getCaretContainer() {
      Caret caret = getCaret();
      if (caret != null) {
        if (caret.hasSelection()) {
          BoundaryContainer selection = caret.getSelection();
          if (selection != null) {
            Node node = selection.getSingleNodeFragmentNode();
            // A selection is used only when it covers exactly one empty block element. Otherwise
            // the result is null.
            if (getEditorKit().isEmptyBlockElement(node)) {
              return selection;
            }
          }
        } else if (caret.hasDot()) {
          return caret.getDotElement();
        }
      }
      return null;
    }

    protected BoundaryContainer determineElement(BoundaryContainer pos) {
      XMLEditorKit editorKit = getEditorKit();
      ListToolkit listToolkit = getListToolkit();
      TableToolkit tableToolkit = getTableToolkit();
      BoundaryContainer containerElement = editorKit.getBlockLevelIterator().getAncestor(pos, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
      BoundaryContainer element = null;
      // Only CONTEXT_BLOCK uses the caret container itself. The other contexts use the nearest
      // ancestor with no structure children, and return null when that ancestor is of the wrong
      // kind.
      switch (contextType) {
        case CONTEXT_BLOCK:
          element = pos;
          break;
        case CONTEXT_CONTAINER:
          if (editorKit.isContainer(containerElement)) {
            element = containerElement;
          }
          break;
        case CONTEXT_LIST:
          if (listToolkit.isList(containerElement)) {
            element = containerElement;
          }
          break;
        case CONTEXT_TABLE:
          if (tableToolkit.isTable(containerElement)) {
            element = containerElement;
          }
          break;
      }
      return element;
    }

    protected BoundaryPoint determinePosition(BoundaryContainer container) {
      BoundaryPoint position = null;
      if (container instanceof Block) {
        Block block = (Block) container;
        if (atEnd) {
          position = block.getEndPosition();
        } else {
          position = block.getStartPosition();
        }
      } else if (container != null) {
        // For non-Block containers, atEnd decides whether the position lies before or after the
        // element's node.
        position = BoundaryPoint.create(container.getSingleNodeFragmentNode(), atEnd);
      }
      return position;
    }

  }

  /**
   * The class <code>BlockFormattingAction</code> provides structure-aware formatting
   * depending on the current position of the caret.
   * This formatting operates on text paragraphs only.
   */

  public static class BlockFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * Creates an instance of BlockFormattingAction.
     * @param name the formatting action name
     * @param enabled the initial enabled state
     * @param kit the editor kit
     * @param menuText the menu item text
     * @param old the old format value
     * @param neu the new format value
     * @param dominant indicator whether the format is dominant
     */
    public BlockFormattingAction(String name, boolean enabled, XMLEditorKit kit, String menuText, Format old, Format neu, boolean dominant) {
      super(name, enabled, kit, menuText, old, neu, dominant, new BlockFormattingOperation(), kit.getBlockToolkit().getParagraphs());
      getFormatting().setRecorder(kit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(kit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      // The element list is attached in init and detached in release, so the requirement follows
      // the paragraphs only while the action is active.
      editabilityRequirement.setElementList(getBlockToolkit().getParagraphs());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * The class <code>BlockFormatIterationAction</code> provides structure-aware formatting with a
   * format iterator depending on the current position of the caret.
   * This formatting operates on text paragraphs only.
   */

  public static class BlockFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * Creates an instance of BlockFormatIterationAction.
     * @param name the formatting action name
     * @param enabled the initial enabled state
     * @param kit the editor kit
     * @param menuText the menu item text
     * @param old the old format value
     * @param iterator the format iterator
     */
    public BlockFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String menuText, Format old, FormatIterator iterator) {
      super(name, enabled, kit, menuText, old, iterator, new BlockFormattingOperation(), kit.getBlockToolkit().getParagraphs());
      getFormatting().setRecorder(kit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(kit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getBlockToolkit().getParagraphs());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * The class <code>EmptyBlockFormattingAction</code> provides structure-aware formatting
   * depending on the current position of the caret.
   * This formatting operates on empty block elements only.
   */

  public static class EmptyBlockFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * Creates an instance of EmptyBlockFormattingAction.
     * @param name the formatting action name
     * @param enabled the initial enabled state
     * @param kit the editor kit
     * @param menuText the menu item text
     * @param old the old format value
     * @param neu the new format value
     * @param dominant indicator whether the format is dominant
     */
    public EmptyBlockFormattingAction(String name, boolean enabled, XMLEditorKit kit, String menuText, Format old, Format neu, boolean dominant) {
      super(name, enabled, kit, menuText, old, neu, dominant, new EmptyBlockFormatting(), kit.getBlockToolkit().getEmptyBlocks());
      getFormatting().setRecorder(kit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(kit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * The class <code>EmptyBlockFormatIterationAction</code> provides structure-aware formatting with a
   * format iterator depending on the current position of the caret.
   * This formatting operates on empty block elements only.
   */

  public static class EmptyBlockFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * Creates an instance of EmptyBlockFormatIterationAction.
     * @param name the formatting action name
     * @param enabled the initial enabled state
     * @param kit the editor kit
     * @param menuText the menu item text
     * @param old the old format value
     * @param iterator the format iterator
     */
    public EmptyBlockFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String menuText, Format old, FormatIterator iterator) {
      super(name, enabled, kit, menuText, old, iterator, new EmptyBlockFormatting(), kit.getBlockToolkit().getEmptyBlocks());
      getFormatting().setRecorder(kit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(kit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * The class <code>InsertParagraphBreakDotHandler</code> invokes the paragraph break insertion
   * if there is a dot.
   */

  public static final class InsertParagraphBreakDotHandler extends ContextHandler {

    private com.dallator.edf.XMLEditorKit editorKit;

    public InsertParagraphBreakDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      Caret caret = editorKit.getCaret();
      if (caret.hasDot()) {
        // if we have a dot...
        editorKit.invokeAction("insert-paragraph-break");
        return true;
      }
      return false;
    }
  }

  /**
   * The class <code>DeleteNextParagraphBreakDotHandler</code> invokes the deletion of the next
   * paragraph break.
   */

  public static final class DeleteNextParagraphBreakDotHandler extends ContextHandler {

    private com.dallator.edf.XMLEditorKit editorKit;

    public DeleteNextParagraphBreakDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      Caret caret = editorKit.getCaret();
      // Only a bare dot at a block end, or an element dot, triggers the action, and only when a
      // break exists.
      if (caret.hasDotOnly() && (caret.isDotAtBlockEnd() || caret.isElementDot())) {
        // if we have a dot at the end of a block or in a block...
        if (editorKit.getBlockToolkit().findNextParagraphBreak() != null) {
          // there may be no next paragraph break
          editorKit.invokeAction("delete-next-paragraph-break");
          return true;
        }
      }
      return false;
    }
  }

  /**
   * The class <code>DeletePreviousParagraphBreakDotHandler</code> invokes the deletion of the previous
   * paragraph break.
   */

  public static final class DeletePreviousParagraphBreakDotHandler extends ContextHandler {

    private com.dallator.edf.XMLEditorKit editorKit;

    public DeletePreviousParagraphBreakDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      Caret caret = editorKit.getCaret();
      if (caret.hasDotOnly() && (caret.isDotAtBlockStart() || caret.isElementDot())) {
        // if we have a dot at the beginning of a block or in a block...
        if (editorKit.getBlockToolkit().findPreviousParagraphBreak() != null) {
          // there may be no previous paragraph break
          editorKit.invokeAction("delete-previous-paragraph-break");
          return true;
        }
      }
      return false;
    }
  }

  /**
   * The class <code>InsertNextElementTemplateDotHandler</code> invokes the next element template insertion
   * if a template is set.
   */

  public static final class InsertNextElementTemplateDotHandler extends ContextHandler {

    private com.dallator.edf.XMLEditorKit editorKit;

    public InsertNextElementTemplateDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      // Returns true only when a template is available for the current dot.
      if (editorKit.getBlockToolkit().getNextElementTemplate() != null) {
        editorKit.invokeAction("insert-next-element-template");
        return true;
      }
      return false;
    }
  }

  /**
   * Element handler for element list iteration.
   * An instance represents a certain type of paragraph (anonymous or whitespace-only) which is
   * to be either skipped or specifically iterated over.
   */
  public static class ParagraphHandler implements ElementHandler, ElementFragmentHandler {

    private XMLEditorKit editorKit;
    private boolean skipAnonymous, skipSpaceOnly, expected;

    /**
     * Creates an instance of this class.
     * @param editorKit the editor kit
     * @param skipAnonymous indicator whether to ignore anonymous paragraphs
     * @param skipSpaceOnly indicator whether to ignore whitespace-only paragraphs
     * @param expected the result to return for the test case if it is expected
     */
    public ParagraphHandler(XMLEditorKit editorKit, boolean skipAnonymous, boolean skipSpaceOnly, boolean expected) {
      this.editorKit = editorKit;
      this.skipAnonymous = skipAnonymous;
      this.skipSpaceOnly = skipSpaceOnly;
      this.expected = expected;
    }

    /**
     * Checks the specified object and returns the expected value on success.
     * @param element the object being iterated through
     * @return the expected return value
     */
    public boolean handleElement(Range element) {
      if (element instanceof Block) {
        Block paragraph = (Block) element;
        // A skipped paragraph returns the opposite of expected. Every other element, including
        // non-Blocks, returns expected.
        if (skipAnonymous && paragraph.isAnonymous()) return !expected;
        if (skipSpaceOnly && paragraph.isSpaceOnly()) return !expected;
      }
      return expected;
    }

    public boolean handleElementFragment(Range container, Node fragmentStartContainer, int fragmentStartOffset, Node fragmentEndContainer, int fragmentEndOffset) {
      return handleElement(container);
    }
  }

  /**
   * Element handler for element list iteration.
   * An instance distinguishes headings from other paragraphs.
   */
  public static class HeadingHandler implements ElementHandler, ElementFragmentHandler {

    private XMLEditorKit editorKit;
    private boolean negate;

    /**
     * Creates an instance of this class.
     * @param editorKit the editor kit
     * @param negate the result returned for elements that are not headings
     */
    public HeadingHandler(XMLEditorKit editorKit, boolean negate) {
      this.editorKit = editorKit;
      this.negate = negate;
    }

    /**
     * Checks the specified object and returns the expected value on success.
     * @param element the object being iterated through
     * @return the expected return value
     */
    public boolean handleElement(Range element) {
      // Headings return !negate. Everything else, including non-Blocks, returns negate.
      return element instanceof Block && editorKit.getBlockToolkit().isHeading((Block) element) ? !negate : negate;
    }

    public boolean handleElementFragment(Range container, Node fragmentStartContainer, int fragmentStartOffset, Node fragmentEndContainer, int fragmentEndOffset) {
      return handleElement(container);
    }
  }

}
