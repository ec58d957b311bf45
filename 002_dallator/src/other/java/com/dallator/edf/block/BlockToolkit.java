package com.dallator.edf.block;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.editor.BaseToolkit;
import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.DefaultProvider;
import com.dallator.editor.EditOptions;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.AbstractCaretProperty;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.FormatResolver;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.RangeMatcher;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.ListFormat;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;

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
 * Foundation for block-level operations
 */
public class BlockToolkit extends BaseToolkit {

	public static final String CONFIG_PROPERTY = "config";
	public static final String CURRENT_PARAGRAPHS_PROPERTY = "currentParagraphs";

	// boundary detection modes
	private static final int BOUNDARY_NONE = 0;
	private static final int BOUNDARY_INLINE = 1;
	private static final int BOUNDARY_BLOCK = 2;
	private static final int BOUNDARY_CONTAINER = 3;

	public static final int APPEARANCE_NONE = 0;
	public static final int APPEARANCE_PARAGRAPH = 1;
	public static final int APPEARANCE_LIST_ITEM = 2;
	
	/**
	 * The editor kit to which this toolkit applies
	 */
	XMLEditorKit editorKit2;

	/**
	 * The toolkit configuration
	 */
	private NodeLabeler config;

	/**
	 * Holds a reference to the styled document containing the document which
	 * this toolkit operates on
	 */
	ComputedStyleView styledDocument;

	/**
	 * The default element tag name
	 */
	String defaultTagName;

	/**
	 * The paragraph format descriptor used as marker for headings.
	 */
	private FormatBase headingDescriptor;

	private final NodeWalker boundaryWalker = new NodeWalker();
	private final BoundaryPoint boundaryPosition = new BoundaryPoint();

	// paragraph providers
	private BlockCollector paragraphCollector;
	private BlockCollector paragraphFragmentCollector;

	private BlockRangeCollector emptyBlockCollector;

	// block format provider
	private BlockFormatResolver paragraphFormatProvider = new BlockFormatResolver();

	// current paragraphs
	private ParagraphElementList paragraphs = new ParagraphElementList();

	// paragraph requested formats
	private FormatManager paragraphFormatList = new FormatManager();

	// template creation for next elements
	private NextElementTemplate nextElementTemplate = new NextElementTemplate();

	// format provider for empty block elements
	private FormatResolver emptyBlockFormatProvider = new FormatResolver();

	// empty block elements
	private EmptyBlockElementList emptyBlocks = new EmptyBlockElementList();

	// requested empty block formats
	private FormatManager emptyBlockFormatList = new FormatManager();

	/**
	 * Creates a new instance with the given editor kit to operate on
	 * 
	 * @param kit
	 *            the editor kit reference
	 */
	public BlockToolkit(XMLEditorKit kit) {
		super(kit);

		// With a null kit, all kit-dependent fields stay null and most methods will fail when
		// called.
		if(kit != null) {
			this.editorKit2 = kit;

			// create initial style document reference
			styledDocument = fetchStyledDocument();

			// create initial default tag name
			defaultTagName = getDefaultTagName();

			// register property change listener for default tag name
			kit.addPropertyChangeListener("markupLanguageConfig",
					new DefaultTagNameListener());

			// register property change listener for styled document reference
			kit.addPropertyChangeListener("styledDocument",
					new StyledDocumentListener());

			paragraphCollector = new BlockCollector(kit);
			// Only the paragraph collector gets this mode; the fragment collector keeps its
			// default.
			paragraphCollector.setMode(0);

			paragraphFragmentCollector = new BlockCollector(kit);

			paragraphs.setEditorKit(kit);

			paragraphFormatList.setSelection(paragraphs);
			paragraphFormatList.setResolver(paragraphFormatProvider);

			nextElementTemplate.setEditorKit(kit);

			emptyBlocks.setEditorKit(kit);

			emptyBlockFormatList.setSelection(emptyBlocks);
			emptyBlockFormatList.setResolver(emptyBlockFormatProvider);
		}
	}

	/**
	 * Sets the toolkit configuration
	 * 
	 * @param config
	 *            the configuration
	 */
	public void setConfig(NodeLabeler config) {
		if(!GeneralUtils.isEqual(config, this.config)) {
			NodeLabeler oldConfig = this.config;
			this.config = config;
			firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
		}
	}

	/**
	 * Returns the toolkit configuration
	 * 
	 * @return the configuration
	 */
	public NodeLabeler getConfig() {
		return config;
	}

	/**
	 * Sets this toolkit's paragraph format descriptor for marking headings.
	 * 
	 * @param value
	 *            The heading descriptor.
	 */
	public void setHeadingDescriptor(FormatBase value) {
		headingDescriptor = value;
	}

	/**
	 * Returns this toolkit's paragraph format descriptor for marking headings.
	 * 
	 * @return The heading descriptor, or {@code null} if no such descriptor is
	 *         assigned.
	 */
	public FormatBase getHeadingDescriptor() {
		return headingDescriptor;
	}

	/**
	 * Tests the given block's heading status.
	 * 
	 * @param block
	 *            The block to analyse.
	 * @return {@code true} if the given block can be considered a heading,
	 *         {@code false} if not.
	 */
	public boolean isHeading(BlockRange block) {
		// With no heading descriptor set, the result depends on how the resolver treats a null
		// descriptor.
		FormatValue formatValue = paragraphFormatProvider.resolveFormat(block, headingDescriptor);
		return (formatValue != null) && formatValue.isValid();
	}

	/**
	 * Returns the default paragraph format resolver in place
	 * 
	 * @return the default paragraph format resolver in place
	 */
	public FormatFactory getParagraphFormatProvider() {
		return paragraphFormatProvider;
	}

	/**
	 * Returns the block-level format provider
	 * 
	 * @return the format provider
	 */
	public FormatFactory getBlockFormatProvider() {
		return paragraphFormatProvider;
	}

	/**
	 * Returns the paragraph list model reporting selected paragraphs to list
	 * listeners
	 * 
	 * @return the paragraph list model
	 */
	public final SelectionListModel getParagraphs() {
		return paragraphs;
	}

	/**
	 * Returns a list of all formatted paragraphs in the current selection or in
	 * the current dot position
	 * 
	 * @return the current paragraph list
	 */
	public List getCurrentParagraphs() {
		return paragraphs.getElements();
	}

	public int getCurrentParagraphCount() {
		return paragraphs.getSize();
	}

	public BlockRange getCurrentParagraph(int index) {
		return (BlockRange) paragraphs.getElementAt(index);
	}

	/**
	 * Returns the paragraph format list references
	 * 
	 * @return the paragraph format list
	 */
	public final FormatManager getParagraphFormatList() {
		return paragraphFormatList;
	}

	/**
	 * Appends a paragraph format to the format list
	 * 
	 * @param format
	 *            the format to append
	 */
	public void addParagraphFormat(FormatValue format) {
		paragraphFormatList.addFormat(format);
	}

	/**
	 * Removes a paragraph format from the format list
	 * 
	 * @param format
	 *            the format to remove
	 */
	public void removeParagraphFormat(FormatValue format) {
		paragraphFormatList.removeFormat(format);
	}

	/**
	 * Returns the number of paragraph formats in the format list
	 * 
	 * @return number of formats
	 */
	public int getParagraphFormatCount() {
		return paragraphFormatList.getFormatCount();
	}

	/**
	 * Returns a paragraph format from the format list
	 * 
	 * @param index
	 *            the index of the requested format
	 * @return the paragraph format
	 */
	public FormatValue getParagraphFormat(int index) {
		return paragraphFormatList.getFormat(index);
	}

	/**
	 * Creates an empty paragraph format.
	 * 
	 * @return The empty paragraph format
	 * @see #getDefaultParagraphFormat()
	 */
	public FormatValue getEmptyParagraphFormat() {
		return new ListFormat("");
	}

	/**
	 * Retrieves the default paragraph format for this tool kit.
	 * 
	 * @return The default paragraph type, or {@code null} if the editor kit
	 *         has no markup language configuration.
	 * @see #getEmptyParagraphFormat()
	 */
	public FormatValue getDefaultParagraphFormat() {
		DefaultProvider provider = editorKit2.getMarkupLanguageConfig();
		if(provider != null) {
			String tagName = provider.getType();
			return new ListFormat(tagName, tagName);
		}
		return null;
	}

	/**
	 * Tests whether the given range is a default paragraph.
	 * 
	 * @param range -
	 *            the range to test
	 * @return true, if the range is a default paragraph
	 */
	public boolean isDefaultParagraph(Range range) {
		return isDefaultParagraph(range, false);
	}
	
	public boolean isDefaultParagraph(Range range, boolean strict) {
		if (range instanceof BlockRange) {
			BlockRange block = (BlockRange) range;
			// Only blocks enclosed by a single element can be default paragraphs; element-boundary
			// blocks are always false.
			if (!block.isElementBoundary()) {
				return isDefaultParagraph(block.getSingleElement(), strict);
			}
		}
		return false;
	}
	
	public boolean isDefaultParagraph(Node node, boolean strict) {
		if (node != null) {
			// In strict mode, any attribute stops the element from counting as a default
			// paragraph.
			if (strict && node.hasAttributes()) {
				return false;
			}
			DefaultProvider provider = editorKit2.getMarkupLanguageConfig();
			// The tag name is compared case-insensitively with the configured type.
			return ((provider != null) && StringUtils.stringsEqual(DomUtil.getLocalName(node), provider.getType(), true));
		}
		return false;
	}

	/**
	 * Returns the default format provider for empty block elements
	 * 
	 * @return the empty block format provider
	 */
	public FormatFactory getEmptyBlockFormatProvider() {
		return emptyBlockFormatProvider;
	}

	/**
	 * Returns the empty block list model managing selected block elements and
	 * their formats
	 * 
	 * @return the empty block list model
	 */
	public final SelectionListModel getEmptyBlocks() {
		return emptyBlocks;
	}

	/**
	 * Appends a empty block element format to the format list
	 * 
	 * @param format
	 *            the format to append
	 */
	public void addEmptyBlockFormat(FormatValue format) {
		emptyBlockFormatList.addFormat(format);
	}

	/**
	 * Removes a empty block element format from the format list
	 * 
	 * @param format
	 *            the format to remove
	 */
	public void removeEmptyBlockFormat(FormatValue format) {
		emptyBlockFormatList.removeFormat(format);
	}

	/**
	 * Returns the number of referenced empty block format objects
	 * 
	 * @return format count
	 */
	public int getEmptyBlockFormatCount() {
		return emptyBlockFormatList.getFormatCount();
	}

	/**
	 * Returns a empty block element format from the format list
	 * 
	 * @param index
	 *            the index of the requested format
	 * @return the empty block element format
	 */
	public FormatValue getEmptyBlockFormat(int index) {
		return emptyBlockFormatList.getFormat(index);
	}

	/**
	 * Returns the reconciled format value for a specific block (either a
	 * textblock or an empty block element) and a given format descriptor
	 * 
	 * @param block
	 *            the input block
	 * @param descriptor
	 *            the queried format
	 * @return reconciled format value or <b>null</b> for an invalid block
	 */
	public FormatValue getFormatForBlock(BlockRange block, FormatBase descriptor) {
		FormatValue value = null;
		if((block != null) && (descriptor != null)) {
			// An element-boundary block has no single element to read from, so it reports the
			// descriptor's default format.
			if(block.isElementBoundary()) {
				value = descriptor.createDefaultFormat();
			} else {
				value = editorKit2.getFormatForNode(block.getSingleElement(),
						descriptor);
			}
		}
		return value;
	}
	
	public FormatValue getFormatForBlockList(List list, FormatBase descriptor) {
		return paragraphFormatList.resolveFromList(list, descriptor);
	}
	
	public FormatValue getFormatForBlockList(SelectionListModel selection, 
			FormatBase descriptor) {
		return paragraphFormatList.resolveFromSelection(
				selection, descriptor);
	}

	/**
	 * Returns the range to delete when the paragraph break following the
	 * current dot is removed.
	 * 
	 * @return the range to delete, or <b>null</b> if no handling is
	 *         applicable
	 */
	final Range getForwardParagraphRange() {
		Range paragraph = null;

		// paragraphs can only be derived from current dot, not from a selection
		Caret caret = getCaret();
		if((caret != null) && (caret.hasDot())) {
			BoundaryPoint dot = caret.getDot();
			CaretRange dotElement = caret.getDotElement();
			if(dotElement != null) {
				if(dotElement instanceof BlockRange) {
					BlockRange dotParagraph = (BlockRange)dotElement;

					// check for neighbouring paragraph
					CaretRange lastElement = editorKit2.getBlockLevelIterator()
							.findNextBlockInRange(dotElement,
									EditOptions.LEVEL_FOUR_OPTIONS);
					if((lastElement instanceof BlockRange)) {
						BlockRange lastParagraph = (BlockRange)lastElement;
						// if either paragraph consists of a single nbsp,
						// treat
						// it (instead of its start or end position,
						// resp.) as
						// start/end point
						if(dotParagraph.isSingleNBSP2()) {
							// The current paragraph is only an nbsp placeholder, so the deletion
							// runs from its start and the placeholder goes as well.
							paragraph = new CaretRange(dotParagraph
									.getStartPosition(), lastParagraph.getStartPoint());
						} else if(lastParagraph.isSingleNBSP2()) {
							// The next paragraph is only an nbsp placeholder, so the deletion runs
							// to its end and swallows it.
							paragraph = new CaretRange(dotParagraph.getEndPoint(),
									lastParagraph.getEndPoint());
						} else {
							paragraph = new CaretRange(dotParagraph.getEndPoint(),
									lastParagraph.getStartPoint());
						}
					} else if(editorKit2.isEmptyBlockElement(lastElement)) {
						// if the current paragraph consists of a single nbsp,
						// treat it (instead of its end position) as start
						// point
						if(dotParagraph.isSingleNBSP2()) {
							paragraph = new CaretRange(dotParagraph
									.getStartPosition(), lastElement.getStartPoint());
						} else {
							// An empty block element after a normal paragraph is deleted as a
							// whole.
							paragraph = lastElement;
						}
					}
				} else if(editorKit2.isEmptyBlockElement(dotElement)) {
					// a dot at the start of the empty block element deletes it
					if(dot.isAtStart()) {
						paragraph = dotElement;
					} else {
						// test for neighbouring blocks
						CaretRange lastElement = editorKit2
								.getBlockLevelIterator().findNextBlockInRange(
										dotElement,
										EditOptions.LEVEL_FOUR_OPTIONS);
						if(lastElement instanceof BlockRange) {
							paragraph = new CaretRange(dotElement.getEndPoint(),
									((BlockRange)lastElement).getStartPoint());
						} else if(editorKit2
								.isEmptyBlockElement(lastElement)) {
							// A collapsed range at the start of the next empty block element is
							// returned, so the caller gets a non-null result while nothing between
							// the two empty blocks is removed.
							paragraph = new CaretRange(lastElement.getStartPoint(),
									lastElement.getStartPoint());
						}
					}
				}

				// if the current block is empty or doesn't have a right
				// neighbouring block, find next editable element in the
				// document
				if(paragraph == null) {
					CaretRange lastElement = editorKit2
							.getEditableElementIterator()
							.findNextElement(dotElement.getEndPoint(), ResizeFlags.TABLE_KIND4);
					if(lastElement != null) {
						paragraph = new CaretRange(dotElement.getEndPoint(),
								lastElement.getStartPoint());
					}
				}
			}
		}

		return paragraph;
	}

	/**
	 * Returns the range to delete when the paragraph break preceding the
	 * current dot is removed.
	 * 
	 * @return the range to delete, or <b>null</b> if no handling is
	 *         applicable
	 */
	final Range getBackwardParagraphRange() {
		Range paragraph = null;

		// paragraphs can only be derived from current dot, not from a selection
		Caret caret = getCaret();
		if((caret != null) && (caret.hasDot())) {
			BoundaryPoint dot = caret.getDot();
			CaretRange dotElement = caret.getDotElement();
			if(dotElement != null) {
				BoundaryPoint end = dotElement.getStartPoint();

				if(dotElement instanceof BlockRange) {
					BlockRange dotParagraph = (BlockRange)dotElement;
					// This is kept for the fallback below; for an empty block element the
					// fallback range ends at that element's start.
					end = dotParagraph.getStartPoint();

					// check for neighbouring paragraph
					CaretRange firstElement = editorKit2
							.getBlockLevelIterator().findPreviousBlockInRange(
									dotElement, EditOptions.LEVEL_FOUR_OPTIONS);
					if((firstElement instanceof BlockRange)) {
						BlockRange firstParagraph = (BlockRange)firstElement;
						// if either paragraph consists of a single nbsp,
						// treat
						// it (instead of its start or end position,
						// resp.) as
						// start/end point
						if(firstParagraph.isSingleNBSP2()) {
							paragraph = new CaretRange(firstParagraph
									.getStartPosition(), dotParagraph.getStartPoint());
						} else if(dotParagraph.isSingleNBSP2()) {
							paragraph = new CaretRange(firstParagraph.getEndPoint(),
									dotParagraph.getEndPoint());
						} else {
							paragraph = new CaretRange(firstParagraph.getEndPoint(),
									dotParagraph.getStartPoint());
						}
					} else if(editorKit2.isEmptyBlockElement(firstElement)) {
						paragraph = new CaretRange(firstElement.getStartPoint(),
								dotParagraph.getStartPoint());
					}
				} else if(editorKit2.isEmptyBlockElement(dotElement)) {
					// a dot at the end of the empty block element deletes it
					if(!dot.isAtStart()) {
						paragraph = dotElement;
					} else {
						// test for neighbouring blocks
						CaretRange firstElement = editorKit2
								.getBlockLevelIterator()
								.findPreviousBlockInRange(dotElement,
										EditOptions.LEVEL_FOUR_OPTIONS);
						if(firstElement instanceof BlockRange) {
							// if the paragraph consists of a single nbsp,
							// treat it (instead of its end position) as
							// start point
							BlockRange firstParagraph = (BlockRange)firstElement;
							if(firstParagraph.isSingleNBSP2()) {
								paragraph = new CaretRange(firstParagraph
										.getStartPosition(), dotElement.getStartPoint());
							} else {
								paragraph = new CaretRange(firstParagraph.getEndPoint(),
										dotElement.getStartPoint());
							}
						} else if(editorKit2
								.isEmptyBlockElement(firstElement)) {
							paragraph = firstElement;
						}
					}
				}

				// if the current block is empty or doesn't have a left
				// neighbouring block, find previous editable element in the
				// document
				if(paragraph == null) {
					CaretRange firstElement = editorKit2
							.getEditableElementIterator().findPreviousElement(dotElement.getStartPoint(),
									ResizeFlags.TABLE_KIND4);
					if(firstElement != null) {
						paragraph = new CaretRange(firstElement.getEndPoint(), end);
					}
				}
			}
		}

		return paragraph;
	}

	/**
	 * Returns a snapshot of the template string to insert an empty paragraph
	 * 
	 * @return the contextual template string
	 */
	final String getElementTemplate() {
		return (String)nextElementTemplate.getValue();
	}

	/**
	 * Returns a copy of the paragraph collector
	 * 
	 * @return a collector instance
	 */
	public final BlockCollector createParagraphCollector() {
		// Callers get a clone so they can change its settings without affecting the shared
		// collector.
		return (BlockCollector)paragraphCollector.clone();
	}

	/**
	 * Collects the paragraphs in a given range and adds it to a given list
	 * 
	 * @param range
	 *            the range in which paragraphs will be collected
	 * @param toList
	 *            the list receiving the collected paragraphs
	 * @param selection
	 *            set to <b>true</b> if collected paragraphs should be
	 *            highlighted
	 */
	public void collectParagraphs(Range range, Collection toList,
			boolean selection) {
		paragraphCollector.collect(range, toList, selection);
	}

	/**
	 * Collects the paragraphs in a given list of ranges and adds it to a given
	 * list
	 * 
	 * @param ranges
	 *            the ranges in which paragraphs will be collected
	 * @param toList
	 *            the list receiving the collected paragraphs
	 * @param selection
	 *            set to <b>true</b> if collected paragraphs should be
	 *            highlighted
	 */
	public void collectParagraphs(Range[] ranges, Collection toList,
			boolean selection) {
		paragraphCollector.collectAll(ranges, toList, selection);
	}

	/**
	 * Collects the paragraphs in a given range and adds it to a given list
	 * 
	 * @param range
	 *            the range in which paragraphs will be collected
	 * @param toList
	 *            the list receiving the collected paragraphs
	 * @param selection
	 *            set to <b>true</b> if collected paragraphs should be
	 *            highlighted
	 */
	public void collectParagraphsFragments(Range range, Collection toList,
			boolean selection) {
		paragraphFragmentCollector.collect(range, toList, selection);
	}

	/**
	 * Collects the paragraphs in a given list of ranges and adds it to a given
	 * list
	 * 
	 * @param ranges
	 *            the ranges in which paragraphs will be collected
	 * @param toList
	 *            the list receiving the collected paragraphs
	 * @param selection
	 *            set to <b>true</b> if collected paragraphs should be
	 *            highlighted
	 */
	public void collectParagraphsFragments(Range[] ranges, Collection toList,
			boolean selection) {
		paragraphFragmentCollector.collectAll(ranges, toList, selection);
	}
	
	/**
	 * This is created lazily on first use; it is not synchronised.
	 */
	final BlockRangeCollector getEmptyBlockCollector() {
		if (emptyBlockCollector == null) {
			emptyBlockCollector = new BlockRangeCollector(editorKit2);
		}
		return emptyBlockCollector;
	}

	/**
	 * Determines the block in which a given point lies
	 * 
	 * @return a block object reflecting the containing paragraph
	 * @see BlockRange#isEmptyBlock()
	 */
	public BlockRange determineBlock(BoundaryPoint where) {
		BlockRange result = new BlockRange(editorKit2);
		determineBlock(result, where);
		return result;
	}
	
	public BlockRange determineBlock(Node node, int offset) {
		BlockRange result = new BlockRange(editorKit2);
		determineBlock(result, node, offset);
		return result;
	}
	
	/**
	 * For a collapsed range this is true only between two distinct container blocks. For a
	 * non-collapsed range, the start must lie after a container and before inline content, and the
	 * end after inline content and before a container, so the range covers exactly one inline run.
	 */
	public boolean isParagraph(Range range) {
		if ((range != null) && (styledDocument != null)) {
			final Node start = range.getStartContainer();
			final int startOffset = range.getStartOffset();
			if (range.getCollapsed()) {
				Node prev = BoundaryPoint.getNodeBefore(start, startOffset);
				Node next = BoundaryPoint.getNodeAfter(start, startOffset);
				return ((prev != null) && (next != null) && (prev != next)
						&& (isBlockLevelElement(prev, styledDocument
								.getComputedStyle(prev))) && (isBlockLevelElement(next,
								styledDocument.getComputedStyle(next))));
			} else {
				Node prev = BoundaryPoint.getNodeBefore(start, startOffset);
				Node next = BoundaryPoint.getNodeAfter(start, startOffset);
				if ((prev != null) && (next != null) && (prev != next)
						&& (isBlockLevelElement(prev, styledDocument.getComputedStyle(prev)))
						&& (!isBlockLevelElement(next, styledDocument.getComputedStyle(next)))) {
					final Node end = range.getEndContainer();
					final int endOffset = range.getEndOffset();
					Node prev2 = BoundaryPoint.getNodeBefore(end, endOffset);
					Node next2 = BoundaryPoint.getNodeAfter(end, endOffset);
					return ((prev2 != null) && (next2 != null)
							&& (prev2 != next2) && (!isBlockLevelElement(prev2,
							styledDocument.getComputedStyle(prev2))) && (isBlockLevelElement(
							next2, styledDocument.getComputedStyle(next2))));
				}
			}
		}
		return false;
	}
	
	/**
	 * This is the mirror of isParagraph: the range must start after inline content and before a
	 * container, and end after a container and before inline content, so it spans the break
	 * between two paragraphs.
	 */
	public boolean isParagraphBreak(Range range) {
		if ((range != null) && (!range.getCollapsed()) && (styledDocument != null)) {
			final Node start = range.getStartContainer();
			final int startOffset = range.getStartOffset();
			final Node prev = BoundaryPoint.getNodeBefore(start, startOffset);
			final Node next = BoundaryPoint.getNodeAfter(start, startOffset);
			if ((prev != null) && (next != null) && (prev != next)
					&& (!isBlockLevelElement(prev, styledDocument.getComputedStyle(prev)))
					&& (isBlockLevelElement(next, styledDocument.getComputedStyle(next)))) {
				final Node end = range.getEndContainer();
				final int endOffset = range.getEndOffset();
				final Node prev2 = BoundaryPoint.getNodeBefore(end, endOffset);
				final Node next2 = BoundaryPoint.getNodeAfter(end, endOffset);
				return ((prev2 != null) && 
						(next2 != null) && 
						(prev2 != next2) && 
						(isBlockLevelElement(prev2, styledDocument.getComputedStyle(prev2))) && 
						(!isBlockLevelElement(next2, styledDocument.getComputedStyle(next2))));
			}
		}
		return false;
	}
	
	/**
	 * Determines the block in which a given point lies and stores it into the
	 * given block
	 *
	 * @param result
	 *            the block receiving the boundaries
	 * @param where
	 *            the point to examine
	 * @see BlockRange#isEmptyBlock()
	 */
	public void determineBlock(BlockRange result, BoundaryPoint where) {
		if (where != null) {
			determineBlock(result, where.getContainer(), where.getOffset());
		}
	}

	/**
	 * The start and end are found by separate walks from the same point; if either walk finds no
	 * boundary, the result keeps its previous value for that end.
	 */
	public void determineBlock(BlockRange result, Node where, int offset) {
		if (styledDocument != null) {
			// BOUNDARY_NONE is passed as a limit offset with a null limit node, so the walks have
			// no stop point.
			BoundaryPoint position = getPreviousBlockBoundary(where, offset,
					null, BOUNDARY_NONE, boundaryPosition);
			if (position != null) {
				result.setStartPoint(position);
			}
			position = getNextBlockBoundary(where, offset, null, BOUNDARY_NONE,
					boundaryPosition);
			if (position != null) {
				result.setEndPoint(position);
			}
			// The block is marked determined and unmodified even when a boundary was not found.
			// Without a styled document nothing is changed at all.
			result.setDetermined(true);
			result.setModified(false);
		}
	}

	/**
	 * Returns the next block boundary following a given position
	 * 
	 * @param containerNode
	 *            the container of the starting position
	 * @param offset
	 *            the offset of the starting position
	 * @param stopBefore
	 *            the limit node where the iteration stops (<b>null</b> for
	 *            no-limit boundaries)
	 * @param stopBeforeOffset
	 *            the offset of the limit boundary
	 * @param reportInto
	 *            existing BoundaryPoint to report into
	 * @return <b>null</b> if no block boundary can be found
	 */
	public BoundaryPoint getNextBlockBoundary(Node containerNode, int offset,
			Node stopBefore, int stopBeforeOffset, BoundaryPoint reportInto) {
		BoundaryPoint result = null;

		// The walker starts just before the given offset and moves forward; every element it meets
		// is classified by its computed style, so styledDocument must be non-null before this is
		// called.
		boundaryWalker.setBeforeOffset(containerNode, offset);
		// The stop node is the node after the limit point; with a null limit the loop runs until
		// the walker leaves the document.
		Node stopatPoint = BoundaryPoint.getNodeAfter(stopBefore, stopBeforeOffset);

		while ((boundaryWalker.currentNode != null)
				&& (boundaryWalker.currentNode != stopatPoint)) {
			if (boundaryWalker.currentNode.getNodeType() == Node.ELEMENT_NODE) {
				ComputedCSSStyleDeclaration style = styledDocument
						.getComputedStyle(boundaryWalker.currentNode);
				// The walker state tells where the current element was met (entered, passed as a
				// sibling, or left), and each state reports a different boundary position for the
				// same display type.
				switch (boundaryWalker.getState()) {
				case 1: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					// A plain block is stepped over as a whole, unless the stop node lies inside
					// it; then no boundary exists before the limit and null is returned.
					case BOUNDARY_BLOCK: {
						if ((stopBefore != null)
								&& DomUtil
										.isDescendant(stopatPoint,
												boundaryWalker.currentNode, true)) {
							return null;
						}
						// This moves past the block's subtree; continue skips the nextNode(0) call
						// at the bottom, so the walker never steps twice.
						boundaryWalker.nextNode(1);
					}
						continue;
					case BOUNDARY_CONTAINER: {
						// Callers may pass a shared BoundaryPoint to avoid allocation; the
						// returned object is then that same instance, and later calls overwrite
						// it.
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						// Reports offset 0 in the container's parent, which is the start of that
						// parent, not the container's own position.
						reportInto.setPosition(boundaryWalker.currentNode
								.getParentNode(), 0);
						return result;
					}
					}
					break;
				}
				case 2: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					case BOUNDARY_BLOCK: {
						if ((stopBefore != null)
								&& DomUtil
										.isDescendant(stopatPoint,
												boundaryWalker.currentNode, true)) {
							return null;
						}
						boundaryWalker.nextNode(1);
					}
						continue;
					case BOUNDARY_CONTAINER: {
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						// Reports the position just before the container element, so the block
						// ends where the container begins.
						reportInto.setPosition(boundaryWalker.currentNode
								.getParentNode(), DomUtil
								.getChildIndex(boundaryWalker.currentNode));
						return result;
					}
					}
					break;
				}
				case 3: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					case BOUNDARY_BLOCK:
					case BOUNDARY_CONTAINER: {
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						// In this state the walk has reached the end of an enclosing block or
						// container, so the boundary is at the end of that element's content.
						reportInto.setPosition(boundaryWalker.currentNode, DomUtil
								.getNodeLength(boundaryWalker.currentNode));
						return result;
					}
					}
					break;
				}
				}
			}
			boundaryWalker.nextNode(0);
		}

		return null;
	}

	/**
	 * Returns the previous block boundary preceding a given position
	 * 
	 * @param containerNode
	 *            the container of the starting position
	 * @param offset
	 *            the offset of the starting position
	 * @param sLimit
	 *            the limit node where the iteration stops (<b>null</b> for
	 *            no-limit boundaries)
	 * @param nLimitOffset
	 *            the offset of the limit boundary
	 * @param reportInto
	 *            existing BoundaryPoint to report into
	 * @return <b>null</b> if no block boundary can be found
	 */
	public BoundaryPoint getPreviousBlockBoundary(Node containerNode,
			int offset, Node sLimit, int nLimitOffset, BoundaryPoint reportInto) {
		BoundaryPoint result = null;

		// This mirrors getNextBlockBoundary: the walker starts after the offset and moves
		// backwards, and the states are the reverse counterparts.
		boundaryWalker.setAfterOffset(containerNode, offset);

		Node stopatPoint = BoundaryPoint.getNodeBefore(sLimit, nLimitOffset);

		while ((boundaryWalker.currentNode != null)
				&& (boundaryWalker.currentNode != stopatPoint)) {
			if (boundaryWalker.currentNode.getNodeType() == Node.ELEMENT_NODE) {
				ComputedCSSStyleDeclaration style = styledDocument
						.getComputedStyle(boundaryWalker.currentNode);
				switch (boundaryWalker.getState()) {
				case 4: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					case BOUNDARY_BLOCK: {
						if ((sLimit != null)
								&& DomUtil
										.isDescendant(stopatPoint,
												boundaryWalker.currentNode, true)) {
							return null;
						}
						boundaryWalker.previousNode(1);
					}
						continue;
					case BOUNDARY_CONTAINER: {
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						Node nParent = boundaryWalker.currentNode
								.getParentNode();
						// Reports the end of the container's parent, the mirror of offset 0 in the
						// forward walk.
						reportInto.setPosition(nParent, DomUtil.getNodeLength(nParent));
						return result;
					}
					}
					break;
				}
				case 5: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					case BOUNDARY_BLOCK: {
						if ((sLimit != null)
								&& DomUtil
										.isDescendant(stopatPoint,
												boundaryWalker.currentNode, true)) {
							return null;
						}
						boundaryWalker.previousNode(1);
					}
						continue;
					case BOUNDARY_CONTAINER: {
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						reportInto.setPosition(boundaryWalker.currentNode
								.getParentNode(), DomUtil
								.getChildIndex(boundaryWalker.currentNode) + 1);
						return result;
					}
					}
					break;
				}
				case 6: {
					switch (getBlockDisplayType(boundaryWalker.currentNode,
							style)) {
					case BOUNDARY_BLOCK:
					case BOUNDARY_CONTAINER: {
						if (reportInto == null) {
							result = reportInto = new BoundaryPoint();
						} else {
							result = reportInto;
						}
						// The walk has reached the start of an enclosing block, so the boundary is
						// at offset 0 inside that element.
						reportInto.setPosition(boundaryWalker.currentNode, 0);
						return result;
					}
					}
					break;
				}
				}
			}
			boundaryWalker.previousNode(0);
		}

		return null;
	}

	/**
	 * Only the container type counts here; plain blocks are excluded, unlike in isBlockDisplay.
	 */
	private boolean isBlockLevelElement(Node element,
			CSSStyleDeclarationImpl style) {
		switch (getBlockDisplayType(element, style)) {
		case BOUNDARY_CONTAINER:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns <b>true</b> if the given element is styled as a block boundary
	 * 
	 * @param element
	 *            the element to test
	 * @return <b>true</b> in case of a block-styled element
	 */
	private boolean isBlockDisplay(Node element, CSSStyleDeclarationImpl style) {
		switch (getBlockDisplayType(element, style)) {
		case BOUNDARY_BLOCK:
		case BOUNDARY_CONTAINER:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Order matters: display is tested first, then float, position, the default tag name and sub
	 * roots, and only then the remaining display values. An element that matches an earlier test
	 * never reaches the later ones.
	 */
	private int getBlockDisplayType(Node element, CSSStyleDeclarationImpl style) {
		// the display value is checked first
		short display = style
				.getPropertyDeclarationSimple("display")
				.getNumericalStringValue();

		if(display == 1) {
			return BOUNDARY_BLOCK;
		}

		// check for possible float types
		short fl = style
				.getPropertyDeclarationSimple("float")
				.getNumericalStringValue();

		if((fl == 162)
				|| (fl == 160)) {
			return classifyBlockContainer(element, style);
		}

		// check for the position type field
		short pos = style
				.getPropertyDeclarationSimple("position")
				.getNumericalStringValue();

		if((pos == 310)
				|| (pos == 165)) {
			return classifyBlockContainer(element, style);
		}

		// see if we have a default tag name match for the given element
		if((defaultTagName != null)
				&& defaultTagName.equalsIgnoreCase(DomUtil.getLocalName(element))) {
			// Elements named like the default paragraph tag are always containers, whatever their
			// display value, once the float and position tests have not already decided.
			return BOUNDARY_CONTAINER;
		}

		// sub root elements are block boundaries
		if (editorKit2.isSubRoot(element)) {
			return BOUNDARY_BLOCK;
		}
		
		// classify the remaining display values
		switch(display) {
		case 210:
		case 211:
		case 214:
		case 216:
		case 217:
		case 218:
		case 219:
		case 220:
		case 221:
		case 222:
		case 223: {
			return classifyBlockContainer(element, style);
		}
		case 213:
		case 215:
			return BOUNDARY_BLOCK;
		// Every display value not listed, including all unknown ones, is treated as inline.
		default:
			return BOUNDARY_INLINE;
		}
	}

	private int classifyBlockContainer(Node element,
			CSSStyleDeclarationImpl style) {
		// A container that is also a default inline element, or an ins/del element, only counts as
		// a block to step over. It never delimits a paragraph by itself.
		if (editorKit2.getContainerToolkit().isContainer(element)) {
			return (editorKit2.getInlineToolkit().isDefaultInlineElement(
					element, false) || isInsOrDel(element)) ? BOUNDARY_BLOCK
					: BOUNDARY_CONTAINER;
		} else {
			ListToolkit listToolkit = editorKit2.getListToolkit();
			if (listToolkit.isListItem(element) || listToolkit.isList(element)) {
				return BOUNDARY_CONTAINER;
			} else {
				if (editorKit2.getTableToolkit().isTable(element)) {
					return BOUNDARY_CONTAINER;
				} else {
					// Replaced elements such as images stay inline even when styled as blocks, so
					// they remain part of the surrounding paragraph.
					if (ReplacedElementProperty
							.getReplacedElementType(style) != null) {
						return BOUNDARY_INLINE;
					} else {
						// sub root elements are block boundaries
						if (editorKit2.isSubRoot(element)) {
							return BOUNDARY_BLOCK;
						} else {
							return BOUNDARY_CONTAINER;
						}
					}
				}
			}
		}
	}

	private boolean isInsOrDel(Node node) {
		String tagName = DomUtil.getLocalName(node);
		return ((tagName != null) && (tagName.equals("ins") || tagName
				.equals("del")));
	}

	/**
	 * Returns the next block level leaf or the previous block level leaf of a
	 * given range
	 * 
	 * @param range
	 *            the range
	 * @param previous
	 *            <b>true</b> for the previous leaf; <b>false</b> for the next
	 *            leaf
	 * @return next or previous leaf
	 */
	public CaretRange getSiblingBlockLevelLeaf(Range range, boolean previous) {
		if(previous) {
			return getPreviousBlockLevelLeaf(range);
		} else {
			return getNextBlockLevelLeaf(range);
		}
	}

	/**
	 * Returns the next block level leaf of a given range
	 * 
	 * @param range
	 *            the range
	 * @return next block level leaf
	 */
	public CaretRange getNextBlockLevelLeaf(Range range) {
		CaretRange result = null;

		if(range != null) {
			// get first valid element following the range's end
			CaretRange positionRange = editorKit2.getEditableElementIterator()
					.findFollowingElement(range.getEndContainer(), range.getEndOffset(),
							ResizeFlags.STANDARD);

			if(positionRange != null) {
				// if position is inside empty block element, accept this
				if(editorKit2.isEmptyBlockElement(positionRange)) {
					result = positionRange;
				} else {
					// position is within a paragraph. get first paragraph on
					// the right of the range's end
					BlockRange endParagraph = determineBlock(positionRange
							.getEndContainer(), positionRange.getEndOffset());
					if(!endParagraph.isEmptyBlock()) {
						result = endParagraph;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the previous block level leaf of a given range
	 * 
	 * @param range
	 *            the range
	 * @return previous block level leaf
	 */
	public CaretRange getPreviousBlockLevelLeaf(Range range) {
		CaretRange result = null;

		if(range != null) {
			// get first valid element preceding the range's start
			CaretRange positionRange = editorKit2.getEditableElementIterator()
					.findPrecedingElement(range.getStartContainer(), range.getStartOffset(),
							ResizeFlags.STANDARD);

			if(positionRange != null) {
				// if position is inside empty block element, accept this
				if(editorKit2.isEmptyBlockElement(positionRange)) {
					result = positionRange;
				} else {
					// position is within a paragraph. get first paragraph on
					// the left of the range's start
					BlockRange startParagraph = determineBlock(positionRange
							.getStartContainer(), positionRange
							.getStartOffset());
					if(!startParagraph.isEmptyBlock()) {
						result = startParagraph;
					}
				}
			}
		}

		return result;
	}
	
	
	public final boolean isBorderPosition(Range block, BoundaryPoint selection, boolean forward) {
		if (forward) {
			return isLastPosition(block, selection);
		} else {
			return isFirstPosition(block, selection);
		}
	}

	
	/**
	 * Tests whether the selection start position is inside the first block
	 * position.
	 * 
	 * @return <b>true</b> if selection is at the first position of the
	 *         selection block.
	 */
	public final boolean isFirstPosition(Range block, BoundaryPoint selection) {
		if((block != null) && (selection != null)) {
			if (block instanceof BlockRange) {
				BlockRange blockRange = (BlockRange) block;
				BoundaryPoint first = blockRange.getStartPoint();
				// The position counts as first when it lies between the block start and the start
				// of the block's first content range.
				CaretRange commonRange = blockRange.getStartRange();
				return (first != null)
						&& (commonRange != null)
						&& DomDisplayUtils.isBetween(blockRange.getStartContainer(),
								blockRange.getStartOffset(), commonRange
										.getStartContainer(), commonRange
										.getStartOffset(), selection.getContainer(),
								selection.getOffset());
			} else if (editorKit2.isEmptyBlockElement(block)) {
				// For an empty block element, the only first position is the one at its start.
				return selection.isAtStart();
			}
		}
		return false;
	}

	/**
	 * Tests whether the selection end position is inside the last block
	 * position.
	 * 
	 * @return <b>true</b> if selection is at the last position of the
	 *         selection block.
	 */
	public final boolean isLastPosition(Range block, BoundaryPoint selection) {
		if((block != null) && (selection != null)) {
			if (block instanceof BlockRange) {
				BlockRange blockRange = (BlockRange) block;
				// A paragraph made only of an nbsp placeholder has no real content, so every
				// position in it counts as last.
				if(blockRange.getSingleNBSP2() != null) {
					return true;
				} else {
					// A trailing nbsp after a line break is a placeholder, so any position from
					// that nbsp to the block end counts as last.
					CaretRange lineBreak = blockRange.getLineBreakNBSP2();
					if(lineBreak != null) {
						return DomDisplayUtils.isBetween(lineBreak
								.getStartContainer(), lineBreak
								.getStartOffset(), blockRange
								.getEndContainer(), blockRange
								.getEndOffset(), selection.getContainer(), selection
								.getOffset());
					} else {
						CaretRange commonRange = blockRange.getEndRange();
						if (commonRange != null) {
							return DomDisplayUtils.isBetween(commonRange
									.getEndContainer(), commonRange
									.getEndOffset(), blockRange
									.getEndContainer(), blockRange
									.getEndOffset(), selection.getContainer(), selection
									.getOffset());
						}
					}
				} 
			} else if (editorKit2.isEmptyBlockElement(block)){
				return !selection.isAtStart();
			}
		}
		return false;
	}

	/**
	 * Returns the container node for a given range. Consider this node as the
	 * block level container holding and delimiting a paragraph
	 * 
	 * @param paragraph
	 *            the paragraph
	 * @return common ancestor container
	 */
	public Node getParagraphContainer(Range paragraph) {
		return (paragraph != null) ? paragraph.getCommonAncestorContainer()
				: null;
	}

	/**
	 * Returns the parent node of the paragraph container
	 * 
	 * @param paragraph
	 *            the paragraph
	 * @return parent node
	 */
	public Node getParagraphParent(Range paragraph) {
		return editorKit2.getBlockLevelIterator().getBlockContainer(paragraph);
	}

	/**
	 * Returns the limiting element of a paragraph range if it's enclosed within
	 * a single element
	 * 
	 * @param paragraph
	 *            the paragraph
	 * @return limiting element if the paragraph is strictly enclosed within a
	 *         single element, <b>null</b> otherwise
	 */
	public Element getParagraphElement(Range paragraph) {
		// This returns an element only when the range covers exactly the whole content of that
		// element: same start and end container, from offset 0 to the node length.
		Element result = null;

		if(paragraph != null) {
			Node commonContainer = paragraph.getStartContainer();

			if((commonContainer != null)
					&& (commonContainer == paragraph.getEndContainer())
					&& (commonContainer.getNodeType() == Node.ELEMENT_NODE)
					&& (paragraph.getStartOffset() == 0)
					&& (paragraph.getEndOffset() == DomUtil
							.getNodeLength(commonContainer))) {
				result = (Element) commonContainer;
			}
		}

		return result;
	}

	/**
	 * Returns <b>true</b> if a paragraph is not enclosed within an own element
	 * or its element is the edit root
	 * 
	 * @param paragraph
	 *            the paragraph to test
	 * @return <b>true</b> if the paragraph is anonymous
	 */
	public boolean isAnonymous(Range paragraph) {
		Element element = getParagraphElement(paragraph);
		// A paragraph inside the edit root itself has no element of its own.
		return ((element == null) || (element == getEditRoot(paragraph)));
	}

	public Node getEditRoot(Range start) {
		return editorKit2.getBlockLevelIterator().findAncestorMatching(start,
				EditOptions.DEFAULT_OPTIONS);
	}

	/**
	 * List items, table cells and captions get the list-item appearance; the document root and
	 * every other matching node get the paragraph appearance.
	 */
	public int getDefaultParagraphAppearance(Node node) {
		if (editorKit2.getBlockLevelIterator().matchesNode(node,
				EditOptions.DEFAULT_OPTIONS)) {
			// This is tested first, so a document root that is also a list item or cell still gets
			// the paragraph appearance.
			if (editorKit2.hasDocumentRootName(node)) {
				return APPEARANCE_PARAGRAPH;
			} else if (editorKit2.getListToolkit().isListItem(node)
					|| editorKit2.getTableToolkit().isTableCell(node)
					|| editorKit2.getTableToolkit().isTableCaption(node)) {
				return APPEARANCE_LIST_ITEM;
			} else {
				return APPEARANCE_PARAGRAPH;
			}
		}
		return  APPEARANCE_NONE;
	}

	public CaretRange getFirstEditableElement(Range paragraph) {
		if (paragraph != null) {
			return getNextEditableElement(paragraph,
					paragraph.getStartContainer(), paragraph.getStartOffset());
		}
		return null;
	}

	public CaretRange getLastEditableElement(Range paragraph) {
		if (paragraph != null) {
			return getPreviousEditableElement(paragraph, paragraph
					.getEndContainer(), paragraph.getEndOffset());
		}
		return null;
	}

	public CaretRange getNextEditableElement(Range paragraph, Node node,
			int offset) {
		if (paragraph != null) {
			return editorKit2.getEditableElementIterator().findNextElementInRange(node,
					offset, ResizeFlags.STANDARD, null,
					paragraph.getEndContainer(), paragraph.getEndOffset());
		}
		return null;
	}

	public CaretRange getPreviousEditableElement(Range paragraph,
			Node node, int offset) {
		if (paragraph != null) {
			return editorKit2.getEditableElementIterator().findPreviousElementInRange(
					node, offset, ResizeFlags.STANDARD, null,
					paragraph.getStartContainer(), paragraph.getStartOffset());
		}
		return null;
	}

	/**
	 * Returns the single nbsp in the given paragraph
	 * 
	 * @param paragraph
	 *            the paragraph to test
	 * @return the range containing a single nbsp if applicable
	 */
	public CaretRange getSingleNBSP(Range paragraph) {
		// The paragraph counts as a single nbsp only when its first editable element is an nbsp
		// and nothing editable follows it inside the paragraph.
		CaretRange firstElement = getFirstEditableElement(paragraph);
		if(editorKit2.getInlineToolkit().isNBSP(firstElement, true)
				&& (getNextEditableElement(paragraph, firstElement
						.getEndContainer(), firstElement.getEndOffset()) == null)) {
			return firstElement;
		}

		return null;
	}

	/**
	 * Tests whether the paragraph contains of a single nbsp
	 * 
	 * @param paragraph
	 *            the paragraph to test
	 * @return <b>true</b> if paragraph contains a single nbsp, <b>false</b>
	 *         otherwise
	 */
	public boolean isSingleNBSP(Range paragraph) {
		return getSingleNBSP(paragraph) != null;
	}

	/**
	 * Tests a given range for actually being an empty block region
	 * 
	 * @param blockRegion
	 *            the region to test
	 * @return <b>true</b> if the region is empty
	 */
	public boolean isEmpty(Range blockRegion) {
		// check for general range emptyness
		if(blockRegion != null) {
			if(blockRegion.getCollapsed()) {
				return true;
			}

			// check for the existance of a first editable element
			if(getFirstEditableElement(blockRegion) == null) {
				// a range might be considered empty if it doesn't contain
				// a replaced element, so check for that possibility
				if (DomDisplayUtils.isSingleContainer(blockRegion)) {
					Node stopatNode = blockRegion.getStartContainer();
					final int stopatOffset = blockRegion.getStartOffset();
					final int endOffset = blockRegion.getEndOffset();
					
					// Equal offsets mean there are no child nodes between the offsets to check.
					if (endOffset > stopatOffset) {
						Node currentNode = DomUtil.getChildAt(stopatNode, stopatOffset);
						// The child at the end offset is the first one outside the range; it is
						// null when the range runs to the container's end, and the loop then runs
						// to the last sibling.
						Node endingNode = DomUtil.getChildAt(stopatNode, endOffset);
						
						while ((currentNode != null) && (currentNode != endingNode)) {
							if (containsReplacedElement(currentNode)) {
								return false;
							}
							currentNode = currentNode.getNextSibling();
						}
					}
				}

				// no replaced elements or text has been found: consider it
				// empty.
				return true;
			}
		}

		return false;
	}

	/**
	 * This searches the whole subtree depth-first and stops at the first replaced element.
	 */
	private boolean containsReplacedElement(Node node) {
		if (editorKit2.isReplacedElement(node)) {
			return true;
		} else {
			Node child = node.getFirstChild();
			while (child != null) {
				if (containsReplacedElement(child)) {
					return true;
				}
				child = child.getNextSibling();
			}
		}
		return false;
	}

	/**
	 * Tests whether the given range contains any text or image content
	 * 
	 * @param paragraph
	 *            the range to test
	 * @return <b>true</b> if the range can be considered not empty
	 */
	public boolean hasInlineContent(Range paragraph) {
		if((paragraph != null) && !paragraph.getCollapsed()) {
			for(CaretRange testRange = getFirstEditableElement(paragraph); testRange != null;) {
				if(hasVisibleText(testRange)) {
					return true;
				} else {
					testRange = getNextEditableElement(paragraph, testRange
							.getEndContainer(), testRange.getEndOffset());
				}
			}
		}

		return false;
	}

	private final boolean hasVisibleText(Range range) {
		String nodeValue = DomDisplayUtils.getText(range);
		if(nodeValue != null) {
			// Only these ASCII whitespace characters count as invisible; any other character,
			// including a non-breaking space, makes the text visible.
			for(int i = nodeValue.length() - 1; i >= 0; i--) {
				switch(nodeValue.charAt(i)) {
				case ' ':
				case '\f':
				case '\n':
				case '\r':
				case '\t':
				case 0x0B:
					break;
				default:
					return true;
				}
			}
		} else {
			// without text, check for elements which can hold image or
			// other visible content
			if(DomDisplayUtils.containsElementStart(range)
					|| DomDisplayUtils.containsElementEnd(range)
					|| DomDisplayUtils.containsEmptyElement(range)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the nbsp at the end of a given paragraph following a line break
	 * 
	 * @param paragraph
	 *            the range to check for line break styles
	 * @return the range containing a single nbsp at the end if applicable
	 */
	public CaretRange getLineBreakNBSP(Range paragraph) {
		if((paragraph != null) && !paragraph.getCollapsed()) {
			// The last element must be an nbsp directly preceded by a line break element. The
			// check is only made for non-collapsed ranges.
			CaretRange lastElement = getLastEditableElement(paragraph);
			return ((editorKit2.getInlineToolkit().isNBSP(
					lastElement, true)) && editorKit2
					.isLineBreakElement(getPreviousEditableElement(paragraph,
							lastElement.getStartContainer(), lastElement
									.getStartOffset()))) ? lastElement
					: null;
		}
		return null;
	}

	/**
	 * Iterates forward through next paragraphs opposing each paragraph with a
	 * given range
	 * 
	 * @param range
	 *            the range participating in each iteration
	 * @param node
	 *            the container of the boundary where the iteration stops
	 * @param iterationStart
	 *            the offset of the boundary where the iteration stops
	 * @return a block paragraph to be opposed; <b>null</b> if the iteration has
	 *         ended
	 */
	public CaretRange iterateNextParagraph(Range range, Node node,
			int iterationStart) {
		if(range != null) {
			// iterate forward through paragraphs
			CaretRange nextRange = editorKit2
					.getEditableElementIterator().findNextElementInRange(
							range.getEndContainer(), range.getEndOffset(),
							ResizeFlags.NO_LEFT, null, node, iterationStart);
			if(nextRange != null) {
				return determineBlock(nextRange.getEndContainer(), nextRange
						.getEndOffset());
			}
		}
		return null;
	}

	/**
	 * Iterates backward through previous paragraphs opposing each paragraph
	 * with a given range
	 * 
	 * @param range
	 *            the range participating in each iteration
	 * @param node
	 *            the container of the boundary where the iteration stops
	 * @param iterationStart
	 *            the offset of the boundary where the iteration stops
	 * @return a block paragraph to be opposed; <b>null</b> if the iteration has
	 *         ended
	 */
	public CaretRange iteratePreviousParagraph(Range range, Node node,
			int iterationStart) {
		if(range != null) {
			// iterate backward through paragraphs
			CaretRange previousRange = editorKit2
					.getEditableElementIterator().findPreviousElementInRange(
							range.getStartContainer(), range.getStartOffset(),
							ResizeFlags.NO_LEFT, null, node, iterationStart);
			if(previousRange != null) {
				return determineBlock(previousRange.getStartContainer(),
						previousRange.getStartOffset());
			}
		}
		return null;
	}

	/**
	 * Fires a {@code PropertyChangeEvent} when the {@code
	 * currentParagraphs} property changes for inspecting listeners.
	 * 
	 * @param paragraphs
	 *            the list of block paragraphs
	 */
	void fireCurrentParagraphsChanged(List paragraphs) {
		// The old value is always null, so listeners are notified even when the new list equals
		// the previous one.
		firePropertyChange(CURRENT_PARAGRAPHS_PROPERTY, null, paragraphs);
	}

	/**
	 * Queries the currently defined default tag name from the <code>
	 * DefaultProvider</code> referenced by the editor kit.
	 * 
	 * @return the default tag name; <code>null</code> if there is no editor
	 *         kit or no markup language configuration referenced
	 */
	String getDefaultTagName() {
		// Called from the constructor before the listeners exist, and again from
		// DefaultTagNameListener on every config change.
		if(editorKit2 != null) {
			DefaultProvider config = editorKit2.getMarkupLanguageConfig();
			if(config != null) {
				return config.getDescription();
			}
		}
		return null;
	}

	/**
	 * Provides the styled document associated with the referenced editor kit.
	 * 
	 * @return the styled document; <code>null</code> if there is no editor
	 *         kit
	 */
	ComputedStyleView fetchStyledDocument() {
		if(editorKit2 != null) {
			return editorKit2.getStyledDocument();
		}
		return null;
	}

	/**
	 * Inner class listening to changes of the <code>
	 * DefaultProvider</code> reference, forcing a recalculation of the
	 * default tag name whenever a change occurs.
	 */
	final class DefaultTagNameListener implements PropertyChangeListener {

		/**
		 * The tag name is cached because getBlockDisplayType reads it for every element during
		 * boundary walks.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			defaultTagName = getDefaultTagName();
		}
	}

	/**
	 * Inner class listening to changes of the <code>styledDocument</code>
	 * property, forcing a recalculation of this <code>BlockToolkit</code>'s
	 * styled document reference.
	 */
	final class StyledDocumentListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// The styled document must be refetched here; boundary detection uses this cached
			// field and would otherwise classify nodes against a stale view.
			styledDocument = fetchStyledDocument();
		}
	}

	/**
	 * Inner class for maintaining a list of block paragraph objects that are
	 * selected on the caret.
	 */
	final class ParagraphElementList extends AbstractCaretElementList {

		@Override
		protected void collectForSelection(Caret caret,
				List selectedBlocks) {
			collectParagraphs(caret.getSelectionList(), selectedBlocks, false);
		}

		@Override
		protected void collectForDot(Caret caret,
				List selectedBlocks) {
			collectParagraphs(caret.getDotElement(), selectedBlocks, false);
		}

		@Override
		protected void listChanged(List elements) {
			fireCurrentParagraphsChanged(elements);
		}
	}

	/**
	 * Inner class responsible for deriving a formatting string for the next
	 * element by looking for the inherited next-element-template property.
	 */
	final class NextElementTemplate extends AbstractCaretProperty {

		@Override
		protected void valueChanged(Object oldValue, Object newValue) {
		}

		@Override
		protected Object getPropertyForDot(Caret caret) {
			String result = null;
			BoundaryPoint dot = caret.getDot();
			BlockRange paragraph = caret.getDotBlock();
			// A template is offered only when the dot is at the last position of its paragraph,
			// and not in the first paragraph of a list item.
			if((dot != null) && (paragraph != null)
					&& paragraph.isAtLastPosition(dot)) {
				if((paragraph.getListItem() == null)
						|| !paragraph.isFirstParagraph()) {
					Node node = paragraph.getParagraphContainer2();
					result = getInheritedStyleValue(node,
							"-ro-next-element-template");
					// The value "none", compared case-insensitively, turns the template off, just
					// as an empty value does.
					if(StringUtils.isNotEmpty(result)
							&& !result.equalsIgnoreCase("none")) {
						return result;
					}
				}
			}

			return null;
		}

		private final String getInheritedStyleValue(Node node, String property) {
			if((node != null) && (property != null)) {
				ComputedStyleView view = editorKit2.getStyledDocument();
				if(view != null) {
					ComputedCSSStyleDeclaration styles = view
							.getComputedStyle(node);
					if(styles != null) {
						PropertyInterface property2 = styles
								.getPropertyDeclarationInherited(property);
						if(property2 != null) {
							CSSValueImpl value = property2
									.getValue();
							if(value != null) {
								return value.getStringValue();
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * The selection element list model for empty block elements
	 */
	final class EmptyBlockElementList extends AbstractCaretElementList {

		@Override
		protected void collectForDot(Caret caret,
				List selectedElements) {
			CaretRange emptyBlock = caret.getDotElement();
			if(editorKit2.isEmptyBlockElement(emptyBlock)) {
				selectedElements.add(emptyBlock);
			}
		}

		@Override
		protected void collectForSelection(Caret caret,
				List selectedElements) {
			// collect all empty block elements in the selected region
			getEmptyBlockCollector().collectRanges(caret.getSelectionList(), false,
					selectedElements, false, null);
		}

		@Override
		protected void listChanged(List c) {
			// not interested.
		}
	}

	/**
	 * Adds a new paragraph to the document.
	 */
	public static class NewParagraphAction extends InsertionAction {

		/**
		 * Constructor for NewParagraphAction.
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 */
		public NewParagraphAction(String name, boolean delayUpdate,
				XMLEditorKit kit, String coalescingGroup) {
			super(name, delayUpdate, kit, coalescingGroup);
			setFormatUpdateEnabled2(false);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			Caret caret = getCaret2();
			
			if((kit != null) && (caret != null)) {
				CaretRange paragraph = caret.getDotElement();
				// A paragraph that may not take insertions, or may not be split, is given a fresh
				// default paragraph instead of a clone of itself.
				boolean anonymousParagraph = (kit.isRestrictedElement(paragraph,
						true, CssFlagMatcher.INSERT) || kit
						.isRestrictedElement(paragraph, false,
								CssFlagMatcher.SPLIT));

				// restricted paragraphs get a new default paragraph, others
				// are cloned

				InsertionOperation2 leOp = getEditCommand();
				leOp
						.setSplitMode(getNewParagraphMode(kit, caret,
								paragraph));
				// The split mode has to be set on the edit command before insertNode runs, because
				// the insertion uses it.
				insertNode(createNewParagraphNode(caret.getDotBlock(),
						anonymousParagraph), "New Paragraph");
			}
		}

		public int getNewParagraphMode(XMLEditorKit kit, Caret caret,
				CaretRange paragraph) {
			// A dot after an empty block element inserts with one split mode; every other position
			// uses the other.
			if(kit.isEmptyBlockElement(paragraph) && !caret.getDot().isAtStart()) {
				return 2;
			} else {
				return 5;
			}
		}

		private Node createNewParagraphNode(BlockRange paragraph,
				boolean replaced) {
			XMLEditorKit kit = getEditorKit2();
			return (replaced) ? kit.createDefaultParagraph() : kit
					.cloneParagraph(paragraph, null, true, true);
		}
	}

	/**
	 * Deletes the paragraph break following the current dot.
	 */
	public static class DeleteNextParagraphAction extends EditorAction {

		/**
		 * Constructor for DeleteNextParagraphAction.
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 */
		public DeleteNextParagraphAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup) {
			super(name, delayUpdate, kit, coalescingGroup,
					39);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				BlockToolkit blockToolkit = kit.getBlockToolkit();
				Range paragraph = blockToolkit
						.getForwardParagraphRange();
				if(paragraph != null) {
					DeletionOperation delOp = new DeletionOperation(kit);
					delOp.setRange(paragraph);
					// Only forward deletion sets this delete mode; backward deletion keeps the
					// operation's default.
					delOp.setDeleteMode(3);
					delOp.attachRecorder();
					delOp.execute();
				}
			}
		}
	}

	/**
	 * Deletes the paragraph break preceding the current dot.
	 */
	public static class DeletePreviousParagraphAction extends EditorAction {

		/**
		 * Constructor for DeletePreviousParagraphAction.
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 */
		public DeletePreviousParagraphAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup) {
			super(name, delayUpdate, kit, coalescingGroup,
					39);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				BlockToolkit blockToolkit = kit.getBlockToolkit();
				Range paragraph = blockToolkit
						.getBackwardParagraphRange();
				if(paragraph != null) {
					DeletionOperation delOp = new DeletionOperation(kit);
					delOp.setRange(paragraph);
					delOp.attachRecorder();
					delOp.execute();
				}
			}
		}
	}

	/**
	 * Deletes all paragraphs under the current selection or at the current dot.
	 */
	public static class DeleteParagraphsAction extends EditorAction {

		/**
		 * Constructor for DeleteParagraphsAction.
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 */
		public DeleteParagraphsAction(String name, boolean delayUpdate,
				XMLEditorKit kit, String coalescingGroup) {
			super(name, delayUpdate, kit, coalescingGroup,
					39);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();

			if(kit != null) {
				DeletionOperation delOp = new DeletionOperation(kit);
				delOp.setRangeList(kit.getBlockToolkit().getParagraphs());
				delOp.attachRecorder();
				delOp.execute();
			}
		}
	}

	/**
	 * Inserts a new template element following a clone of the current
	 * paragraph.
	 */
	public static class InsertElementTemplateAction extends InsertionAction {

		/**
		 * Constructor for InsertElementTemplateAction.
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 */
		public InsertElementTemplateAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup) {
			super(name, delayUpdate, kit, coalescingGroup);
		}

		@Override
		protected void beginUpdate() {
			super.beginUpdate();
			InsertionOperation2 leOp = getEditCommand();
			leOp.setSelectInserted(false);
			leOp.setCaretListener(new BlockCaretHandler());
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			Caret caret = getCaret2();
			if(kit != null && caret != null) {
				BlockRange block = caret.getDotBlock();
				// The new node is a clone of the current paragraph, and the template content is
				// inserted after it.
				Node node = kit.cloneParagraph(block, null, true, true);
				InsertionOperation2 leOp = getEditCommand();
				leOp.setTextNode(buildTemplateNode(kit.getBlockToolkit()
						.getElementTemplate(), node));
				leOp.execute();
			}
		}

		private Node buildTemplateNode(String template, Node paragraph) {
			try {
				if(StringUtils.isNotEmpty(template)) {
					XMLSource source = new XMLSource();
					source.setDocument(template);

					DocumentLoader2 loader = new DocumentLoader2();
					loader.setParseMode(2);
					ProcessingResult result = loader.process(source);
					if(result != null) {
						Document doc = result.getDocument();
						if(doc != null) {
							Document targetDocument = getEditorKit2()
									.getDocument();
							// The parsed template's namespace is replaced with that of the target
							// document, so the imported nodes match the edited markup.
							DomUtil.replaceNamespace(doc, targetDocument
									.getDocumentElement().getNamespaceURI(),
									doc.getDocumentElement().getNamespaceURI(), true);
							return appendImportedChildren(extractBodyFragment(result
									.getDocument()), targetDocument, paragraph);
						}
					}
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}

			return null;
		}

		private DocumentFragment extractBodyFragment(Document doc) {
			if(doc != null) {
				Element rootElement = doc.getDocumentElement();
				if(rootElement != null) {
					String rootName = DomUtil.getLocalName(rootElement);
					// An html root yields the contents of its body; a body root yields its own
					// contents; any other root is moved whole into a fragment.
					if(!rootName.equalsIgnoreCase("html")) {
						if(rootName.equalsIgnoreCase("body")) {
							// the root is a body node (not in a html node),
							// so return its contents
							CaretRange nRange = new CaretRange();
							nRange.selectNodeContents(rootElement);
							return nRange.extractContents();
						} else {
							// treat results as fragment and return the root
							DocumentFragment result = doc
									.createDocumentFragment();
							result.appendChild(rootElement);
							return result;
						}
					} else {
						Node body = DomUtil.findElement(rootElement, "body",
								true);
						if(body != null) {
							CaretRange nRange = new CaretRange();
							nRange.selectNodeContents(body);
							return nRange.extractContents();
						}
					}
				}
			}
			return null;
		}

		private DocumentFragment appendImportedChildren(Node fragment,
				Document document, Node paragraph) {
			if(fragment != null && document != null) {
				DocumentFragment result = document.createDocumentFragment();
				// The cloned paragraph comes first in the fragment, followed by deep imports of
				// the template's children.
				result.appendChild(paragraph);
				Node child = fragment.getFirstChild();
				// The siblings are read from the source fragment, which importNode leaves
				// unchanged, so iterating it while appending is sound.
				while(child != null) {
					result.appendChild(document.importNode(child, true));
					child = child.getNextSibling();
				}
				return result;
			}
			return null;
		}
	}

	/**
	 * InsertEmptyBlockAction is responsible for inserting an empty default
	 * paragraph before or behind a block enclosing the current dot or
	 * selection.
	 */
	public static class InsertEmptyBlockAction extends InsertionAction {

		public static final int MODE_ATTRIBUTE = 0;

		public static final int MODE_TABLE = 1;

		public static final int MODE_STYLE = 2;

		public static final int MODE_LINK = 3;

		public static final int MODE_STRICT = 4;

		/**
		 * The kind of block level element to look for
		 */
		private final int mode;

		/**
		 * Indicates wether to insert at the end of a matching block
		 */
		private final boolean atEnd;

		/**
		 * Creates an instance of InsertEmptyBlockAction
		 * 
		 * @param name
		 * @param delayUpdate
		 * @param kit
		 * @param coalescingGroup
		 * @param requestedMode
		 * @param gravitateToTail
		 */
		public InsertEmptyBlockAction(String name, boolean delayUpdate,
				XMLEditorKit kit, String coalescingGroup, int requestedMode,
				boolean gravitateToTail) {
			super(name, delayUpdate, kit, coalescingGroup);
			mode = requestedMode;
			atEnd = gravitateToTail;
		}

		@Override
		protected void performAction(ActionEvent e) {
			CaretRange elementRange = getSelectedOrDotElement();
			CaretRange targetBlock = findEligibleBlock(elementRange);
			if(targetBlock != null) {
				BoundaryPoint at = getBoundaryPosition(targetBlock);

				// When the dot paragraph is only an nbsp placeholder and differs from the target
				// block, the placeholder is deleted first. The insertion point is passed through
				// updateItems so that it stays valid after the deletion.
				if((elementRange instanceof BlockRange)
						&& (!elementRange.equalsRange((Range) targetBlock))
						&& (((BlockRange)elementRange).isSingleNBSP2())) {
					// the current block consists of a single nbsp only:
					// delete it while keeping the insertion point updated
					ArrayList points = new ArrayList();
					points.add(at);
					DeletionOperation delOp = new DeletionOperation(
							getEditorKit2());
					CaretRange dRange = ((BlockRange)elementRange)
							.getBlockRange();
					delOp.setRange(dRange);
					delOp.attachRecorder();
					delOp.updateItems(points);
					delOp.execute();
				}

				InsertionOperation2 ievtOp = getEditCommand();
				ievtOp.setInsertionPoint(at);
				ievtOp.setTextNode(getEditorKit2()
						.createEmptyDefaultParagraph(
								targetBlock.getCommonAncestorContainer()));
				ievtOp.setSelectInserted(true);
				// The new empty paragraph is inserted at a block boundary and is selected
				// afterwards.
				ievtOp.setSplitMode(2);
				ievtOp.attachRecorder();
				ievtOp.execute();
			}
		}

		/**
		 * Returns the element at any dot or selected block element.
		 * 
		 * @return the requested element
		 */
		private CaretRange getSelectedOrDotElement() {
			Caret curCaret = getCaret2();
			if(curCaret != null) {
				if(curCaret.hasSelection()) {
					CaretRange selRange = curCaret.getSelection();
					if(selRange != null) {
						Node singleNode = selRange.getSingleNode();
						if(getEditorKit2().isEmptyBlockElement(singleNode)) {
							return selRange;
						}
					}
				} else if(curCaret.hasDot()) {
					return curCaret.getDotElement();
				}
			}

			return null;
		}

		private CaretRange findEligibleBlock(CaretRange elementRange) {
			BlockRangeFinder finder = getEditorKit2()
					.getBlockLevelIterator();
			EditOptions restriction = getBlockLevelType();

			// This walks outward from the element through ancestor blocks and takes the first that
			// matches the mode and whose parent permits insertion.
			for(CaretRange node = elementRange; node != null; node = finder
					.findAncestorBlock(node, restriction)) {
				if(finder.matchesBlock(node, restriction)
						&& isEditableBlock(node)) {
					return node;
				}
			}

			return null;
		}

		private EditOptions getBlockLevelType() {
			switch(mode) {
			case MODE_ATTRIBUTE:
				return EditOptions.ATTRIBUTE_OPTIONS;
			case MODE_TABLE:
				return EditOptions.TABLE_OPTIONS;
			case MODE_STYLE:
				return EditOptions.STYLE_OPTIONS;
			case MODE_LINK:
				return EditOptions.LINK_OPTIONS;
			case MODE_STRICT:
				return EditOptions.STRICT_OPTIONS;
			}

			// An unknown mode gives null options, which are then passed to the finder unchanged.
			return null;
		}

		private boolean isEditableBlock(Range blockCandidate) {
			XMLEditorKit kit = getEditorKit2();
			Node parentNode = kit.getBlockLevelIterator()
					.getBlockContainer(blockCandidate);
			if(parentNode != null) {
				// A candidate whose container is restricted for insertion is skipped, because the
				// new paragraph is inserted into that container.
				return !kit.isRestrictedNode(parentNode, true,
						CssFlagMatcher.INSERT);
			}
			return false;
		}

		private BoundaryPoint getBoundaryPosition(CaretRange targetElement) {
			if(targetElement instanceof BlockRange) {
				BlockRange targetParagraph = (BlockRange)targetElement;
				return (atEnd) ? targetParagraph.getEndPosition()
						: targetParagraph.getStartPosition();
			} else if(targetElement != null) {
				// A non-paragraph target is an element, so the position is taken just before or
				// after that node, according to atEnd.
				return BoundaryPoint.createAtNode(targetElement.getSingleNode(),
						atEnd);
			}
			return null;
		}
	}

	/**
	 * Applies a paragraph format to the current paragraphs.
	 */
	public static class ApplyParagraphFormatAction extends
			ListBackedAction {

		private ElementEditabilityRequirement paragraphRequirement = new ElementEditabilityRequirement();

		public ApplyParagraphFormatAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup,
				FormatValue value, FormatValue item, boolean recursive) {
			super(name, delayUpdate, kit, coalescingGroup, value, item,
					recursive, new BlockFormatter(), kit.getBlockToolkit()
							.getParagraphs());
			getEditOperation().setRecorder(
					kit.getChangeToolkit().getRecorder());
			paragraphRequirement.setEditorKit(kit);
			addRequirement(paragraphRequirement);
		}

		@Override
		public void beginUpdate() {
			// The requirement checks the current paragraph list only while an update is running;
			// endUpdate clears it again so no list is held between updates.
			super.beginUpdate();
			paragraphRequirement.setElementList(getBlockToolkit2()
					.getParagraphs());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			paragraphRequirement.setElementList(null);
		}
	}

	/**
	 * Adjusts the paragraph format of the current paragraphs.
	 */
	public static class AdjustParagraphFormatAction extends FormatAction {

		private ElementEditabilityRequirement paragraphRequirement = new ElementEditabilityRequirement();

		public AdjustParagraphFormatAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup,
				FormatValue value, FormatMapper mapper) {
			super(name, delayUpdate, kit, coalescingGroup, value, mapper,
					new BlockFormatter(), kit.getBlockToolkit().getParagraphs());
			getEditOp().setRecorder(kit.getChangeToolkit().getRecorder());
			paragraphRequirement.setEditorKit(kit);
			addRequirement(paragraphRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			paragraphRequirement.setElementList(getBlockToolkit2()
					.getParagraphs());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			paragraphRequirement.setElementList(null);
		}
	}

	/**
	 * Applies a format to one or more empty block elements.
	 */
	public static class EmptyBlockFormatAction extends ListBackedAction {

		private ElementEditabilityRequirement emptyBlockRequirement = new ElementEditabilityRequirement();

		public EmptyBlockFormatAction(String name, boolean delayUpdate,
				XMLEditorKit kit, String coalescingGroup, FormatValue value,
				FormatValue item, boolean recursive) {
			super(name, delayUpdate, kit, coalescingGroup, value, item,
					recursive, new BlockEdit(), kit.getBlockToolkit()
							.getEmptyBlocks());
			getEditOperation().setRecorder(
					kit.getChangeToolkit().getRecorder());
			emptyBlockRequirement.setEditorKit(kit);
			addRequirement(emptyBlockRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			emptyBlockRequirement.setElementList(getBlockToolkit2()
					.getEmptyBlocks());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			emptyBlockRequirement.setElementList(null);
		}
	}

	/**
	 * Adjusts the format of one or more empty block elements.
	 */
	public static class AdjustEmptyBlockFormatAction extends FormatAction {

		private ElementEditabilityRequirement emptyBlockRequirement = new ElementEditabilityRequirement();

		public AdjustEmptyBlockFormatAction(String name,
				boolean delayUpdate, XMLEditorKit kit, String coalescingGroup,
				FormatValue value, FormatMapper mapper) {
			super(name, delayUpdate, kit, coalescingGroup, value, mapper,
					new BlockEdit(), kit.getBlockToolkit().getEmptyBlocks());
			getEditOp().setRecorder(kit.getChangeToolkit().getRecorder());
			emptyBlockRequirement.setEditorKit(kit);
			addRequirement(emptyBlockRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			emptyBlockRequirement.setElementList(getBlockToolkit2()
					.getEmptyBlocks());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			emptyBlockRequirement.setElementList(null);
		}
	}

	/**
	 * Boolean condition invoking the paragraph break insertion if a dot
	 * exists
	 */
	public static final class InsertParagraphBreakGuard extends BooleanCondition {

		private XMLEditorKit kit;

		public InsertParagraphBreakGuard(XMLEditorKit nKit) {
			kit = nKit;
		}

		@Override
		public boolean evaluate() {
			// The guard invokes the action itself and reports true, which stops further handling
			// of the key.
			if(kit.getCaret().hasDot()) {
				kit.invokeAction("insert-paragraph-break");
				return true;
			}

			return false;
		}
	}

	/**
	 * Boolean condition responsible for deleting the next paragraph break
	 */
	public static final class DeleteNextParagraphGuard extends BooleanCondition {

		private XMLEditorKit kit;

		public DeleteNextParagraphGuard(XMLEditorKit nKit) {
			kit = nKit;
		}

		@Override
		public boolean evaluate() {
			// This fires only with a bare dot, no inline element after it, and a deletable forward
			// range, so ordinary character deletion is used otherwise.
			if(kit.getCaret().hasDotOnly() && (kit.getInlineToolkit().getNextInlineElementByCaret() == null)
					&& (kit.getBlockToolkit().getForwardParagraphRange() != null)) {
				kit.invokeAction("delete-next-paragraph-break");
				return true;
			}

			return false;
		}
	}

	/**
	 * Boolean condition for deleting the previous paragraph break
	 */
	public static final class DeletePreviousParagraphGuard extends
			BooleanCondition {

		private XMLEditorKit kit;

		public DeletePreviousParagraphGuard(XMLEditorKit nKit) {
			kit = nKit;
		}

		@Override
		public boolean evaluate() {
			// This mirrors the forward guard for the break before the dot.
			if(kit.getCaret().hasDotOnly() && (kit.getInlineToolkit().getPreviousInlineElementByCaret() == null)
					&& (kit.getBlockToolkit().getBackwardParagraphRange() != null)) {
				kit.invokeAction("delete-previous-paragraph-break");
				return true;
			}

			return false;
		}
	}

	/**
	 * Boolean condition responsible for inserting next-element-template
	 * elements
	 */
	public static final class InsertElementTemplateGuard extends BooleanCondition {

		private XMLEditorKit kit;

		public InsertElementTemplateGuard(XMLEditorKit nKit) {
			kit = nKit;
		}

		@Override
		public boolean evaluate() {
			// The template is computed from the current dot each time, so the guard fires only
			// where a template is in effect.
			if(kit.getBlockToolkit().getElementTemplate() != null) {
				kit.invokeAction("insert-next-element-template");
				return true;
			}
			return false;
		}
	}

	/**
	 * The ParagraphEditFilter class implements a match filter reflecting
	 * paragraph attributes in passed Range objects.
	 */
	public static class ParagraphEditFilter implements EditFilter,
			RangeMatcher {

		private XMLEditorKit kit;

		/**
		 * Field holding flags regulating the operation of this class instance.
		 */
		private boolean checkBoundary;
		private boolean checkSingle;
		private boolean negate;

		/**
		 * Creates an instance of ParagraphEditFilter.
		 */
		public ParagraphEditFilter(XMLEditorKit kit, boolean checkBoundary,
				boolean checkSingle, boolean negate) {
			this.kit = kit;
			this.checkBoundary = checkBoundary;
			this.checkSingle = checkSingle;
			this.negate = negate;
		}

		/**
		 * Each enabled check returns at once on a match; a range that matches nothing, or is not a
		 * block range, returns negate.
		 */
		@Override
		public boolean matches(Range range) {
			if(range instanceof BlockRange) {
				BlockRange paragraph = (BlockRange)range;
				if(checkBoundary) {
					if(paragraph.isElementBoundary()) {
						return !negate;
					}
				}
				if(checkSingle) {
					if(paragraph.isSingleNBSP2()) {
						return !negate;
					}
				}
			}
			return negate;
		}

		@Override
		public boolean matchesAt(Range range, Node target, int mode,
				Node editRoot, int handledTypes) {
			return matches(range);
		}
	}

	/**
	 * The HeadingEditFilter class implements a match filter identifying a
	 * paragraph as heading.
	 */
	public static class HeadingEditFilter implements EditFilter, RangeMatcher {

		private XMLEditorKit kit;

		/**
		 * Field holding flags regulating the operation of this class instance.
		 */
		private boolean negate;

		/**
		 * Creates an instance of HeadingEditFilter.
		 */
		public HeadingEditFilter(XMLEditorKit kit, boolean negate) {
			this.kit = kit;
			this.negate = negate;
		}

		@Override
		public boolean matches(Range range) {
			// Non-block ranges never count as headings, so with negate they always match.
			if ((range instanceof BlockRange) && kit.getBlockToolkit().isHeading((BlockRange) range)) {
				return !negate;
			} else {
				return negate;
			}
		}

		@Override
		public boolean matchesAt(Range range, Node target, int mode,
				Node editRoot, int handledTypes) {
			return matches(range);
		}
	}

}
