package com.dallator.edf.inline;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.DefaultProvider;
import com.dallator.editor.RangeFinder;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockCollector;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.Refinement;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.ClassSelector;
import com.dallator.edf.format.EnabledFlag;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.StringUtils.CharPredicate;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.swing.ScrollHelper;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

public class InlineToolkit extends BaseToolkit {

	public static final String CONFIG_PROPERTY = "config";
	public static final String ADJUST_WORD_SEPARATORS_PROPERTY = "adjustWordSeparators";

	/**
	 * Enabled by default or not
	 */
	public static final boolean enabledByDefault = true;

	private static final CharPredicate spaceChecker = new SpaceChecker();
	private static final CharPredicate punctuationChecker = new PunctuationChecker();
	private static final CharPredicate bracketChecker = new BracketChecker();

	private static final CharPredicate combiningMarkChecker = new CombiningMarkChecker();

	public static final ContentChecker contentChecker = new ContentChecker();
	public static final MatchingFragmentChecker matchingFragmentChecker = new MatchingFragmentChecker();

	/**
	 * Format that marks roNBSP elements
	 */
	public static final ClassSelector roNBSPFormat = new ClassSelector("roNBSP");
	
	// private fields ---------------------------------------------------

	private XMLEditorKit editorKit;

	private InlineDescriptor config;

	private InlineFormatOperation inlineFragmentCollector;
	private BlockCollector blockFragmentCollector;
	private BlockFragmentListElementList blockFragmentList = new BlockFragmentListElementList();

	private AdjustedElementList inlineElementList = new AdjustedElementList();
	private InlineElementSelector inlineElementListAdjuster = new InlineElementSelector();

	private boolean adjustWordSeparatorsEnabled = true;

	private InlinePostFormatter inlinePostFormatter;
	private FormatManager inlineFormats = new FormatManager();
	InlineFormatResolver2 formatProvider = new InlineFormatResolver2(this);

	private EnabledFlag formatUpdateManager = new EnabledFlag();
	private InlineControllers inlineFormattingManager;

	private FormatManager inlineElementFormats = new FormatManager();
	private ObjectFormatResolver inlineElementFormatProvider = new ObjectFormatResolver();

	private BreakIterator breakIterator;

	// constructor ---------------------------------------------------

	public InlineToolkit(XMLEditorKit editorKit) {
		super(editorKit);

		if (editorKit != null) {
			this.editorKit = editorKit;
			this.blockFragmentCollector = new BlockCollector(editorKit);
			this.blockFragmentCollector.setMode(3);
			this.inlineFragmentCollector = new InlineFormatOperation();
			this.inlineFragmentCollector.setEditorKit(editorKit);

			this.blockFragmentList.setEditorKit(editorKit);

			this.inlineFormats.setSelection(this.blockFragmentList);
			this.inlineFormats.setMatcher(this.formatUpdateManager);
			this.inlineFormats.setResolver(this.formatProvider);

			this.getInlinePostFormatter().addFormatList(this.inlineFormats);

			this.inlineElementList.setElementList(this.blockFragmentList);
			this.inlineElementListAdjuster.setInlineToolkit(this);
			this.inlineElementListAdjuster.setCollapsedAllowed(false);
			this.inlineElementListAdjuster.setFormatFallback(false);
			this.inlineElementListAdjuster.setSelectionMode(3);
			this.inlineElementList.setElementListAdjuster(this.inlineElementListAdjuster);

			this.inlineElementFormats.setSelection(this.inlineElementList);
			this.inlineElementFormats.setResolver(this.inlineElementFormatProvider);
		}
	}

	// public methods ----------------------------------------------------------

	public void setConfig(InlineDescriptor config) {
		if (!GeneralUtils.isEqual(config, this.config)) {
			InlineDescriptor oldConfig = this.config;
			this.config = config;
			firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
		}
	}

	public InlineDescriptor getConfig() {
		return this.config;
	}

	public void setAdjustWordSeparators(boolean enabled) {
		if (enabled != this.adjustWordSeparatorsEnabled) {
			this.adjustWordSeparatorsEnabled = enabled;
			firePropertyChange(ADJUST_WORD_SEPARATORS_PROPERTY, !enabled, enabled);
		}
	}

	public boolean getAdjustWordSeparators() {
		return this.adjustWordSeparatorsEnabled;
	}

	public boolean isDefaultInlineElement(Node node, boolean onlyIfUnformatted) {
		if ((node != null) && (!onlyIfUnformatted || !node.hasAttributes())) {
			DefaultProvider markupLanguageConfig = this.editorKit.getMarkupLanguageConfig();
			return (markupLanguageConfig != null) && StringUtils.stringsEqual(DomUtil.getLocalName(node), markupLanguageConfig.getId(), true);
		}
		return false;
	}

	final BreakIterator getBreakIterator() {
		if (this.breakIterator == null) {
			this.breakIterator = BreakIteratorFactory.getWordIterator();
		}
		return this.breakIterator;
	}

	public final EnabledFlag getFormatUpdateManager() {
		return this.formatUpdateManager;
	}

	public final InlinePostFormatter getInlinePostFormatter() {
		if (this.inlinePostFormatter == null) {
			this.inlinePostFormatter = new InlinePostFormatter(this);
		}
		return this.inlinePostFormatter;
	}

	// inline formats create/apply api ---------------------------------------------------

	public FormatFactory getFormatProvider() {
		return this.formatProvider;
	}

	public final SelectionListModel getBlockFragmentLists() {
		return this.blockFragmentList;
	}

	public void addInlineFormat(FormatValue format) {
		this.inlineFormats.addFormat(format);
	}

	public void removeInlineFormat(FormatValue format) {
		this.inlineFormats.removeFormat(format);
	}

	public int getInlineFormatCount() {
		return this.inlineFormats.getFormatCount();
	}

	public FormatValue getInlineFormat(int index) {
		return this.inlineFormats.getFormat(index);
	}

	public void resetInlineFormats() {
		this.inlineFormats.resetFormats();
	}

	public final InlineControllers getInlineFormattingManager() {
		if (this.inlineFormattingManager == null) {
			this.inlineFormattingManager = new InlineControllers(this);
		}
		return this.inlineFormattingManager;
	}

	// inline element create/apply api ---------------------------------------------------

	public FormatFactory getInlineElementFormatProvider() {
		return this.inlineElementFormatProvider;
	}

	public final SelectionListModel getInlineElementElementList() {
		return this.inlineElementList;
	}

	public void addInlineElementFormat(FormatValue format) {
		this.inlineElementFormats.addFormat(format);
	}

	public void removeInlineElementFormat(FormatValue format) {
		this.inlineElementFormats.removeFormat(format);
	}

	public int getInlineElementFormatCount() {
		return this.inlineElementFormats.getFormatCount();
	}

	public FormatValue getInlineElementFormat(int index) {
		return this.inlineElementFormats.getFormat(index);
	}

	public void resetInlineElementFormats() {
		this.inlineElementFormats.resetFormats();
	}

	// roNBSP api with formatting ---------------------------------------------------
	
    /**
     * 
     * @param range as Range
     * @return boolean if it is true then range has roNBSP otherwise false
     */
    public boolean isRoNBSPFormatted(Range range) {
    	return isRoNBSPFormatted(getNodeForRange(range));
    }

    /**
     * 
     * @param node as Node
     * @return boolean if it is true then node has roNBSP format otherwise false
     */
    public boolean isRoNBSPFormatted(Node node) {
    	return getNodeWithSameFormat(node, roNBSPFormat) != null;
    }
	
	public Node createRoNBSP() {

		Element inlineElement = this.editorKit.createDefaultInlineElement();
		   if (inlineElement != null) {
			    // set the roNBSP flag
			    roNBSPFormat.getFirstClassSelector().applyTo(inlineElement);
			    Text textNode = this.editorKit.createTextNode(StringUtils.NBSP); 
			    if (textNode != null) {
			    	inlineElement.appendChild(textNode);
			    	return inlineElement;
				}
		   }
		return null;
	}

	// format resolving api ---------------------------------------------------

	public FormatValue getFormatForBlockFragment(BlockFragment fragment, FormatBase formatValue) {
		return getFormatForBlockFragment(fragment.getFragment(), fragment.getBlock(), formatValue);
	}

	public FormatValue getFormatForBlockFragment(Range fragment, BlockRange block, FormatBase formatBase) {
		Node node = getNodeWithSameFormat(fragment, block, formatBase);
		if (node != null) {
			return formatBase.fromNode(node);
		}
		return formatBase.createDefaultFormat();
	}

	public boolean isFragmentFormatted(Range fragment, BlockRange block, FormatValue formatValue) {
		Node node = getNodeWithSameFormat(fragment, block, formatValue.getFormatBase());
		if (node != null) {
			return formatValue.matches(node);
		}
		return formatValue.isEmpty();
	}

	public FormatValue getFormatForBlockFragmentList(BlockFragmentList fragmentList, FormatBase formatValue, boolean wrapperFallback) {
		return this.formatProvider.resolveFormat(fragmentList, formatValue);
	}

	public Node getNodeWithSameFormat(Range fragment, BlockRange block, FormatBase formatBase) {
		if ((fragment != null) && (block != null) && (formatBase != null)) {
			Node paragraph = block.getEditorKit().getBlockToolkit().getParagraphContainer(block);
			if (paragraph != null) {
				Node node = getNodeForRange(fragment);
				while ((node != null) && (node != paragraph)) {
					if (formatBase.matches(node)) {
						return node;
					}
					node = node.getParentNode();
				}
			}
		}
		return null;
	}

	public Node getNodeWithSameFormat(Node node, FormatBase formatBase) {
		if ((node != null) && (formatBase != null)) {
			while ((node != null) && !this.editorKit.isBlock(node)) {
				if (formatBase.matches(node)) {
					return node;
				}
				node = node.getParentNode();
			}
		}
		return null;
	}

	Node getNodeForRange(Range range) {
		if (range != null) {
			CharacterData charNode = DomDisplayUtils.getCharacterDataNode(range);
			if (charNode != null) {
				return charNode;
			}
			Node startNode = DomDisplayUtils.getStartNode(range);
			if (startNode != null) {
				return startNode.getParentNode();
			}
			Node endNode = DomDisplayUtils.getEndNode(range);
			if (endNode != null) {
				return endNode.getParentNode();
			}
			Node commonNode = DomDisplayUtils.getCommonNode(range);
			if (commonNode != null) {
				return commonNode.getParentNode();
			}
			if (range.getCollapsed()) {
				// collapsed range: use its container
				return range.getStartContainer();
			}
		}
		return null;
	}

	public Node determineElementRefNode(Range range) {
		if (range != null) {
			CharacterData charNode = DomDisplayUtils.getCharacterDataNode(range);
			if (charNode != null) {
				return charNode;
			}
			Node startNode = DomDisplayUtils.getStartNode(range);
			if (startNode != null) {
				return startNode;
			}
			Node endNode = DomDisplayUtils.getEndNode(range);
			if (endNode != null) {
				return endNode;
			}
			Node commonNode = DomDisplayUtils.getCommonNode(range);
			if (commonNode != null) {
				return commonNode;
			}
		}
		return null;
	}

	/**
	 * Determines the next inline element to the right of the caret dot, extended over following combining marks.
	 * Returns <code>null</code> if there is none.
	 */
	public final CaretRange getNextInlineElementByCaret() {
		Caret caret = getCaret();
		if ((caret != null) && caret.hasDot()) {
			BoundaryPoint dot = caret.getDot();
			BlockRange block = caret.getDotBlock();
			if ((block != null) && !block.isEmptyBlock() && !block.isSingleNBSP2()) {
				CaretRange inlineRange = block.getRangeFromBy(dot, true, ResizeFlags.TABLE_KIND2);
				if ((inlineRange != null) && !this.isEdgeFragment(block, inlineRange)) {
					BoundaryPoint inlineRunStart = this.findInlineRunStart(block, inlineRange);
					if (inlineRunStart != null) {
						inlineRange.setEndPoint(inlineRunStart);
					}
					return inlineRange;
				}
			}
		}
		return null;
	}

	private boolean isEdgeFragment(BlockRange blockRange, CaretRange inlineRange) {
		CaretRange edgeFragment = blockRange.getLineBreakNBSP2();
		return (edgeFragment != null) && edgeFragment.contains((Range)inlineRange);
	}

	private BoundaryPoint findInlineRunStart(BlockRange blockRange, CaretRange inlineRange) {
		if ((blockRange != null) && (inlineRange != null)) {
			CaretRange fragment = this.findAdjacentInlineFragment(blockRange, inlineRange);
			if (fragment != null) {
				while (true) {
					CaretRange next = this.findAdjacentInlineFragment(blockRange, fragment);
					if (next == null) {
						break;
					}
					fragment = next;
				}
				return fragment.getEndPoint();
			}
		}
		return null;
	}

	private CaretRange findAdjacentInlineFragment(BlockRange blockRange, CaretRange inlineRange) {
		CaretRange fragment = blockRange.getRangeFrom(inlineRange.getEndPoint(), true);
		return this.matchesCharClass(fragment, combiningMarkChecker) ? fragment : null;
	}

	/**
	 * Determines the next inline element to the left of the caret dot.
	 */
	public final BlockFragment getPreviousInlineElementByCaret() {
		Caret caret = getCaret();
		if ((caret != null) && caret.hasDot()) {
			BoundaryPoint dot = caret.getDot();
			BlockRange block = caret.getDotBlock();
			if ((block != null) && !block.isEmptyBlock() && !block.isSingleNBSP2()) {
				CaretRange inlineRange = this.findInlineFragment(block, dot, true);
				if (inlineRange == null) {
					inlineRange = block.getRangeFromBy(dot, false, ResizeFlags.STANDARD);
				}
				if (inlineRange != null) {
					BlockFragment nextFragment = new BlockFragment();
					nextFragment.setBlock(block);
					nextFragment.setFragment(inlineRange);
					return nextFragment;
				}
			}
		}
		return null;
	}

	final Range findDotRange() {
		Caret caret = getCaret();
		if ((caret != null) && caret.hasDot()) {
			BoundaryPoint dot = caret.getDot();
			BlockRange block = caret.getDotBlock();
			if ((block != null) && !block.isSingleNBSP2()) {
				CaretRange dotRange = block.getRangeFrom(dot, false);
				if (this.isSpaceOrNBSP(dotRange, true)) {
					// extend backward over at most four spaces
					CaretRange spaceRange = dotRange;
					CaretRange range = block.getRangeFrom(dotRange.getStartPoint(), false);
					if (this.isSpaceOrNBSP(range, true)) {
						spaceRange = range;
						range = block.getRangeFrom(range.getStartPoint(), false);
						if (this.isSpaceOrNBSP(range, true)) {
							spaceRange = range;
							range = block.getRangeFrom(range.getStartPoint(), false);
							if (this.isSpaceOrNBSP(range, true)) {
								spaceRange = range;
							}
						}
					}
					return new CaretRange(spaceRange.getStartContainer(), spaceRange.getStartOffset(), dot.getNode(), dot.getOffset());
				}
			}
		}
		return null;
	}

	private CaretRange findInlineFragment(BlockRange block, BoundaryPoint from, boolean rightToLeft) {
		if ((block != null) && (from != null)) {
			if (rightToLeft) {
				CaretRange fromRange = block.getRangeEndingAt(from.getNode(), from.getOffset(), ResizeFlags.TABLE_KIND3);
				if (fromRange != null) {
					return this.editorKit.getEditableElementIterator().findPrevious(fromRange.getEndContainer(), fromRange.getEndOffset(), ResizeFlags.STANDARD, null, from.getNode(), from.getOffset());
				}
				return this.editorKit.getEditableElementIterator().findPrevious(block.getStartContainer(), block.getStartOffset(), ResizeFlags.STANDARD, null, from.getNode(), from.getOffset());
			}
			CaretRange fromRange = block.getRangeStartingAt(from.getNode(), from.getOffset(), ResizeFlags.TABLE_KIND3);
			if (fromRange != null) {
				return this.editorKit.getEditableElementIterator().findNext(fromRange.getStartContainer(), fromRange.getStartOffset(), ResizeFlags.STANDARD, null, from.getNode(), from.getOffset());
			}
			return this.editorKit.getEditableElementIterator().findNext(block.getEndContainer(), block.getEndOffset(), ResizeFlags.STANDARD, null, from.getNode(), from.getOffset());
		}
		return null;
	}

	public Font getUsedFontByCaret() {
		Caret caret = getCaret();
		if ((caret != null) && caret.hasDot()) {
			return caret.getDotBoxView().getFont();
		}
		if ((caret != null) && caret.hasSelection()) {
			Node node = caret.getSelection().getSingleNode();
			if (node != null) {
				List nodeViews = getComponent().getViewRoot().findBoxViewNodes(node);
				BoxView nodeView = (BoxView)nodeViews.get(0);
				if (nodeView != null) {
					return nodeView.getFont();
				}
			}
		}
		return null;
	} 

	// basic char predicates ------------------------------------------------

	/**
	 * Checks whether the specified range contains exactly one space character.
	 */
	public final boolean isSpace(Range range) {
		return this.getCharAt(range) == ' ';
	}

	/**
	 * Checks whether the specified range contains exactly one non-breaking space character.
	 */
	public final boolean isNBSP(Range range) {
		return this.getCharAt(range) == '\u00A0';
	}

	public final boolean isNBSP(Range range, boolean checkRo) {
		return (this.getCharAt(range) == '\u00A0') && (!checkRo || !this.isRoNBSPFormatted(DomDisplayUtils.getSingleCharNode(range)));
	}

	/**
	 * Checks whether the specified range contains exactly one SPACE or contains exactly one NBSP.
	 */
	public final boolean isSpaceOrNBSP(Range range) {
		return this.matchesCharClass(range, spaceChecker);
	}

	public final boolean isSpaceOrNBSP(Range range, boolean checkRo) {
		if (checkRo) {
			char c = this.getCharAt(range);
			return (c == ' ') || ((c == '\u00A0') && !this.isRoNBSPFormatted(DomDisplayUtils.getSingleCharNode(range)));
		}
		return this.matchesCharClass(range, spaceChecker);
	}

	/**
	 * Checks whether the specified range contains exactly one letter or decimal digit character.
	 */
	public final boolean isLetterOrDigit(Range range) {
		return this.matchesCharClass(range, StringUtils.LETTER_OR_DIGIT_MATCHER);
	}

	/**
	 * Checks whether the specified range contains one punctuation mark character.
	 */
	public final boolean isPunctuation(Range range) {
		return this.matchesCharClass(range, punctuationChecker);
	}

	public final boolean isBracket(Range range) {
		return this.matchesCharClass(range, bracketChecker);
	}

	public final boolean isReplacedElement(Range range) {
		return this.editorKit.isReplacedElement(DomDisplayUtils.getStartNode(range));
	}

	public final boolean isLineBreakElement(Range range) {
		return this.editorKit.isLineBreakElement(range);
	}

	public boolean isSingleNBSP(Range range) {
		if (this.isNBSP(range, true)) {
			BlockToolkit blockToolkit = this.editorKit.getBlockToolkit();
			RangeFinder iterator = this.editorKit.getEditableElementIterator();
			CaretRange rangeBack = iterator.expandBlockBackward(range.getEndContainer(), range.getEndOffset(), null, 0, true);
			if ((rangeBack == null) || blockToolkit.isParagraphBreak(rangeBack)) {
				CaretRange rangeForward = iterator.expandBlockForward(range.getStartContainer(), range.getStartOffset(), null, 0, true);
				if ((rangeForward == null) || blockToolkit.isParagraphBreak(rangeForward)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean matchesCharClass(Range range, CharPredicate charClass) {
		return (charClass != null) && charClass.matches(this.getCharAt(range));
	}

	private char getCharAt(Range range) {
		if (range != null) {
			CharacterData cd = DomDisplayUtils.getCharacterDataNode(range);
			if (cd != null) {
				int start = range.getStartOffset();
				if (range.getEndOffset() - start == 1) {
					return cd.getNodeValue().charAt(start);
				}
			}
		}
		return 0;
	}

	// range management api ---------------------------------------------------

	public boolean contains(BlockRange block, Range range, InlineFragmentFilter filter, boolean startOutside) {
		return this.editorKit.getEditableElementIterator().matchesInRange(block, range, ResizeFlags.KIND_NONE, filter, false, startOutside);
	}

	public boolean contains(Range range, EditFilter filter, boolean startOutside) {
		return this.editorKit.getEditableElementIterator().matchesRange(range, ResizeFlags.KIND_NONE, filter, false, startOutside);
	}

	/**
	 * Normalizes the specified position within its block.
	 * @param position Defines the position to normalize.
	 */
	public final void normalizePosition(BoundaryPoint position, BlockRange block, boolean fallbackToWholeBlock) {
		if (position != null) {
			if (block == null) {
				block = this.editorKit.getBlockToolkit().determineBlock(position);
			}
			CaretRange nbspRange = block.getSingleNBSP2();
			if (nbspRange != null) {
				position.setFrom(nbspRange.getEndPoint());
			}
			CaretRange leftRange = block.getRangeEndingAt(position);
			if (leftRange == null) {
				if (fallbackToWholeBlock) {
					position.set(block.getStartContainer(), block.getStartOffset());
				}
				else {
					this.extendPositionOutward(block, position, true, false);
				}
			}
			else {
				CaretRange rightRange = block.getRangeStartingAt(position);
				if (rightRange == null) {
					if (fallbackToWholeBlock) {
						position.set(block.getEndContainer(), block.getEndOffset());
					}
					else {
						this.extendPositionOutward(block, position, false, false);
					}
				}
				else {
					position.setFrom(BoundaryPoint.between(leftRange.getEndPoint(), rightRange.getStartPoint()));
				}
			}
		}
	}

	private void extendPositionOutward(BlockRange block, BoundaryPoint position, boolean extendLeft, boolean includeOutsideChanges) {
		Node node = position.getNode();
		int offset = position.getOffset();
		Node paragraph = block.getParagraphContainer2();
		if (extendLeft) {

			while ((node != null) && (node != paragraph) &&
					((offset == 0) ||
							(!DomUtil.isCharacterNode(node) && !this.hasContentSibling(DomUtil.getChildAt(node, offset - 1), true, includeOutsideChanges))) &&
							!this.editorKit.isGeneratedContentBeforeInline(node)) {
				offset = DomUtil.getIndexInParent(node);
				node = node.getParentNode();
			}
		}
		else {
			while ((node != null) &&
					(node != paragraph) &&
					((offset == BoundaryPoint.lengthOf(node)) ||
							(!DomUtil.isCharacterNode(node) && !this.hasContentSibling(DomUtil.getChildAt(node, offset), false, includeOutsideChanges))) &&
							!this.editorKit.isGeneratedContentAfterInline(node)) {
				offset = DomUtil.getIndexInParent(node) + 1;
				node = node.getParentNode();
			}
		}

		position.set(node, offset);
	}
	final void expandRangeToInline(BlockRange block, Range range, boolean includeOutsideChanges) {
		// expand the ends of the range to the inline boundaries        
		BoundaryPoint position = BoundaryPoint.fromRange(range, true);
		this.extendPositionOutward(block, position, true, includeOutsideChanges);
		range.setStart(position.getNode(), position.getOffset());
		position = BoundaryPoint.fromRange(range, false);
		this.extendPositionOutward(block, position, false, includeOutsideChanges);
		range.setEnd(position.getNode(), position.getOffset());
	}

	/**
	 * Tries to minimize the specified range by moving the terminal positions inward.
	 */
	public final void minimizeRange(Range range) {
		if (range != null) {
			// first try to make start minimal
			Range block = this.editorKit.getEditableBlockElement(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()));
			if (block instanceof BlockRange) {
				this.minimizeRange(range, (BlockRange)block, true, false);
			}
			// now try to make end minimal
			block = this.editorKit.getEditableBlockElement(new BoundaryPoint(range.getEndContainer(), range.getEndOffset()));
			if (block instanceof BlockRange) {
				this.minimizeRange(range, (BlockRange)block, false, true);
			}
		}
	}

	public void minimizeRange(Range range, BlockRange block, boolean startEdge, boolean endEdge) {
		if (startEdge) {
			BoundaryPoint terminal = this.getStartBoundaryPosition(range.getStartContainer(), range.getStartOffset(), block);
			DomDisplayUtils.setStartFrom(range, this.getEndBoundaryPosition(terminal.getNode(), terminal.getOffset(), block), true);
		}
		if (endEdge) {
			BoundaryPoint terminal = this.getEndBoundaryPosition(range.getEndContainer(), range.getEndOffset(), block);
			DomDisplayUtils.setStartFrom(range, this.getStartBoundaryPosition(terminal.getNode(), terminal.getOffset(), block), false);
		}
	}

	private BoundaryPoint getStartBoundaryPosition(Node node, int offset, BlockRange block) {
		CaretRange prevSpan = block.getRangeBackward(node, offset);
		if (prevSpan != null) {
			return prevSpan.getEndPoint();
		}
		BoundaryPoint start = new BoundaryPoint(node, offset);
		if (block.isAtFirstPosition(start)) {
			return block.getBlockStartPoint();
		}
		return start;
	}

	private BoundaryPoint getEndBoundaryPosition(Node node, int offset, BlockRange block) {
		CaretRange nextSpan = block.getRangeForward(node, offset);
		if (nextSpan != null) {
			return nextSpan.getStartPoint();
		}
		BoundaryPoint end = new BoundaryPoint(node, offset);
		if (block.isAtLastPosition(end)) {
			return block.getBlockEndPoint();
		}
		return end;
	}

	final boolean hasNoContentSiblings(Node node) {
		return (node != null) && !this.hasContentSibling(node.getPreviousSibling(), true, true) && !this.hasContentSibling(node.getNextSibling(), false, true);
	}

	private boolean hasContentSibling(Node sibling, boolean lookBackward, boolean includeOutsideChanges) {
		while (sibling != null) {
			if (!this.isBlankNode(sibling, includeOutsideChanges)) {
				return true;
			}
			sibling = lookBackward ? sibling.getPreviousSibling() : sibling.getNextSibling();
		}
		return false;
	}

	private boolean isBlankNode(Node node, boolean includeOutsideChanges) {
		switch (node.getNodeType()) {
		case Node.COMMENT_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE:
			return true;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			return StringUtils.isEmpty((CharSequence)node.getNodeValue());
		case Node.ELEMENT_NODE:
			if (includeOutsideChanges) {
				ChangeConfig changeConfig = this.editorKit.getChangeToolkit().getChangeConfig();
				if (changeConfig != null) {
					return changeConfig.isChangeNode(node);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	// block fragment/fragment list api ---------------------------------------------------

	public final BlockFragmentList getBlockFragmentList(BlockRange block, BoundaryPoint position) {
		if ((block != null) && (position != null)) {
			CaretRange before = block.getRangeEndingAt(position);
			if ((before != null) && !DomDisplayUtils.isAtBlockStart(before) && !this.editorKit.isLineBreakElement(before)) {
				return this.createSingleFragmentList(block, before.getEndPoint());
			}
			CaretRange after = block.getRangeStartingAt(position);
			if ((after != null) && !DomDisplayUtils.isAtBlockEnd(after)) {
				return this.createSingleFragmentList(block, after.getStartPoint());
			}	      
			return this.createSingleFragmentList(block, position);
		}
		return null;
	}

	private final BlockFragmentList createSingleFragmentList(BlockRange block, BoundaryPoint dot) {
		BlockFragmentList fragmentList = new BlockFragmentList(new ArrayList(1));
		fragmentList.setBlock(block);
		fragmentList.add(new CaretRange(dot, dot));
		fragmentList.setRange(new CaretRange(dot, dot));
		return fragmentList;
	}	

	public final BlockFragmentList getSingleCollapsedBFL(SelectionListModel fragments) {
		if ((fragments != null) && (fragments.getSize() == 1)) {
			Object fragment = fragments.getElementAt(0);
			if (fragment instanceof BlockFragmentList) {
				BlockFragmentList bfl = (BlockFragmentList)fragment;
				Range range = bfl.getRange();
				if ((range != null) && range.getCollapsed()) {
					return bfl;
				}
			}
		}
		return null;
	}

	// fragment collector api ---------------------------------------------------

	public final BlockCollector createBlockFragmentListCollector() {
		return (BlockCollector)this.blockFragmentCollector.clone();
	}

	public void collectBlockFragmentLists(Range range, Collection fragmentLists, boolean r2l) {
		this.blockFragmentCollector.collect(range, fragmentLists, r2l);
	}

	public void collectBlockFragmentLists(Range[] ranges, Collection fragmentLists, boolean captureLastEdit) {
		this.blockFragmentCollector.collect(ranges, fragmentLists, captureLastEdit);
	}

	public final InlineFormatOperation createInlineFragmentCollector() {
		return (InlineFormatOperation)this.inlineFragmentCollector.clone();
	}

	public void collectFragments(BlockRange block, Range either, Collection fragments, boolean atomic) {
		this.inlineFragmentCollector.collectRange(block, either, fragments, atomic);
	}

	// restricted range api ---------------------------------------------------

	public boolean isRestrictedElement(CaretRange fragment, CssFlagMatcher matcher) {
		return (fragment != null) && this.editorKit.isRestrictedNode(fragment.getNode(), false, matcher);
	}

	public void removeRestrictedFragments(List fragments, CssFlagMatcher matcher) {
		for (int i = fragments.size() - 1; i >= 0; i--) {
			CaretRange fragment = (CaretRange)fragments.get(i);
			if (this.editorKit.isRestrictedNode(fragment.getNode(), false, matcher)) {
				fragments.remove(i);
			}
		}
	}

	public boolean containsRestrictedFragment(BlockRange range, List fragments, CssFlagMatcher matcher) {
		for (int i = fragments.size() - 1; i >= 0; i--) {
			CaretRange fragment = (CaretRange)fragments.get(i);
			if (this.editorKit.isRestrictedNode(fragment.getNode(), false, matcher)) {
				return true;
			}
		}
		return false;
	}

	// -----------------------------------------------------------------------------------------------------------
	//  compound element lists
	// -----------------------------------------------------------------------------------------------------------

	final class BlockFragmentListElementList extends AbstractCaretElementList {

		@Override
		protected void collectForDot(Caret caret, List descriptors) {
			BlockFragmentList bfs = InlineToolkit.this.getBlockFragmentList(caret.getDotBlock(), caret.getDot());
			if (bfs != null) {
				descriptors.add(bfs);
			}
		}

		@Override
		protected void collectForSelection(Caret caret, List descriptors) {
			if (caret.getSelectionType() == 1) {
				// to accommodate word selection
				InlineToolkit.this.collectBlockFragmentLists(caret.getWordSelection(), descriptors, false);
			}
			else {
				InlineToolkit.this.collectBlockFragmentLists(caret.getSelectionList(), descriptors, false);
			}
		}

		@Override
		protected void listChanged(List descriptors) {
		}	  
	}

	// action helper classes ---------------------------------------------------

	public static class InsertTextAction extends EditorAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public InsertTextAction(String name, XMLEditorKit editorKit, String publicName) {
			this(name, editorKit, publicName, null);
		}

		public InsertTextAction(String name, XMLEditorKit editorKit, String publicName, String actionText) {
			super(name, true, editorKit, publicName, 39);
			this.setActionCommand(actionText);
			this.editRequirement.setEditorKit(editorKit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getBlockFragmentLists());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}

		@Override
		protected void performAction(ActionEvent e) {
			// use action text if available        
			String actionText = this.resolveActionText(e);
			this.insertText(actionText);
		}

		protected void insertText(String insertText) {
			if (StringUtils.isNotEmpty(insertText)) {
				XMLEditorKit editorKit = this.getEditorKit2();
				if (editorKit != null) {
					InsertionOperation2 op = new InsertionOperation2(editorKit);
					op.setInsertText(insertText);
					op.setPresentationName(this.getPublicName());
					op.setInsertOnly(true);
					op.setBlockMode(1);
					op.setCaretMode(3);
					op.attachRecorder();
					op.execute();
				}
			}
		}

		private String resolveActionText(ActionEvent event) {
			String actionText = this.getActionText();
			if (StringUtils.isNotEmpty(actionText)) {
				return actionText;
			}
			String actionCommand = event.getActionCommand();
			if (StringUtils.isNotEmpty(actionCommand)) {
				return actionCommand;
			}
			return null;
		}
	}

	public static class TypingAction extends InsertionAction {

		private BoundaryPoint lastPosition;
		private int lastCaretType;
		private boolean lastFlag;

		public TypingAction(String name, XMLEditorKit editorKit, String publicName) {
			super(name, true, editorKit, publicName);
		}

		@Override
		protected void beginUpdate() {
			super.beginUpdate();
			InsertionOperation2 op = this.getEditCommand();
			op.setBlockMode(1);
			op.setStartMode(1);
			op.setEndMode(1);
			op.setCaretMode(3);
			op.attachRecorder();
			op.setAutoModeOwner(this);
		}

		@Override
		protected void performAction(ActionEvent event) {

			XMLEditorKit kit = this.getEditorKit2();
			Caret caret = this.getCaret2();
			String actionText = event.getActionCommand();
			InsertionOperation2 op = this.getEditCommand();

			if (StringUtils.isNotEmpty(actionText)) {
				Object autoModeOwnerId = kit.getUndoableEditManager().getAutoModeId();
				boolean newFlag = StringUtils.allMatch(actionText, StringUtils.SPACE_OR_NBSP_MATCHER);
				int newCaretType = caret.getCaretType();
				BoundaryPoint newPosition = caret.getDot();
				if ((newFlag != this.lastFlag) ||
						(newCaretType != this.lastCaretType) ||
						(newCaretType == 2) ||
						!BoundaryPoint.pointsEqual(newPosition, this.lastPosition) ||
						!GeneralUtils.isEqual(autoModeOwnerId, op.getAutoModeOwner())) {
					this.lastPosition = null;
					this.lastFlag = newFlag;
					this.lastCaretType = newCaretType;
					op.discardUndo();
				}
				op.setInsertText(actionText);
				op.setPresentationName("Typing");
				op.execute();
				this.lastPosition = caret.getDot();
			}
		}
	}

	public static class ToggleInlineElementAction extends EditorAction {

		private static final String[] skipStrings = {StringUtils.SPACE, StringUtils.NBSP};

		public ToggleInlineElementAction(String name, boolean enabled, XMLEditorKit kit, String publicName) {
			super(name, enabled, kit, publicName, 39);
		}

		private BoundaryPoint lastPosition;
		private int lastCaretType;
		private boolean lastFlag;

		@Override
		protected void performAction(ActionEvent e) {

			XMLEditorKit kit = this.getEditorKit2();
			Caret caret = this.getCaret2();
			if (kit != null) {
				InlineToolkit inlineToolkit = kit.getInlineToolkit();
				CaretRange inlineRange = inlineToolkit.getNextInlineElementByCaret();
				if (inlineRange != null) {
					try {
						Object autoModeOwnerId = kit.getUndoableEditManager().getAutoModeId();
						int newCaretType = caret.getCaretType();
						BoundaryPoint newPosition = caret.getDot();
						boolean newFlag = inlineRange.matchesAny(skipStrings);
						DeletionOperation deletion = new DeletionOperation(kit);
						deletion.setRange(inlineRange);
						deletion.setRangeMode(3);
						deletion.setStartMode(1);
						deletion.setEndMode(1);
						deletion.setAutoModeOwner(this);
						deletion.attachRecorder();

						if ((newFlag != this.lastFlag) ||
								(newCaretType != this.lastCaretType) ||
								(newCaretType == 2) ||
								!BoundaryPoint.pointsEqual(newPosition, this.lastPosition) ||
								!GeneralUtils.isEqual(autoModeOwnerId, this)) {
							deletion.discardUndo();
						}
						deletion.execute();

						this.lastPosition = caret.getDot();
						this.lastCaretType = caret.getCaretType();
						this.lastFlag = newFlag;
					}
					catch (Throwable x) {
						kit.getLog().throwable(x);
					}
				}
			}

		}
	}

	public static class PreviousInlineElementAction extends EditorAction {

		private static final String[] skipStrings = {StringUtils.SPACE, StringUtils.NBSP};

		public PreviousInlineElementAction(String name, boolean enabled, XMLEditorKit kit, String publicName) {
			super(name, enabled, kit, publicName, 39);
			setFormatUpdateEnabled2(false);
		}

		private BoundaryPoint lastPosition;
		private int lastCaretType;
		private boolean lastFlag;

		@Override
		protected void performAction(ActionEvent e) {

			XMLEditorKit kit = this.getEditorKit2();
			Caret caret = this.getCaret2();
			if (kit != null) {
				InlineToolkit inlineToolkit = kit.getInlineToolkit();
				BlockFragment fragment = inlineToolkit.getPreviousInlineElementByCaret();
				if (fragment != null) {
					try {
						BlockRange block = fragment.getBlock();
						CaretRange inlineRange = fragment.getFragment();

						this.applyFormatsFromFragment(kit, block, inlineRange);

						Object autoModeOwnerId = kit.getUndoableEditManager().getAutoModeId();
						int newCaretType = caret.getCaretType();
						BoundaryPoint newPosition = caret.getDot();
						boolean newFlag = inlineRange.matchesAny(skipStrings);
						DeletionOperation deletion = new DeletionOperation(kit);
						deletion.setRange(inlineRange);
						deletion.setStartMode(1);
						deletion.setEndMode(1);
						deletion.setAutoModeOwner(this);
						deletion.attachRecorder();

						if ((newFlag != this.lastFlag) ||
								(newCaretType != this.lastCaretType) ||
								(newCaretType == 2) ||
								!BoundaryPoint.pointsEqual(newPosition, this.lastPosition) ||
								!GeneralUtils.isEqual(autoModeOwnerId, this)) {
							deletion.discardUndo();
						}
						deletion.execute();

						this.lastPosition = caret.getDot();
						this.lastCaretType = caret.getCaretType();
						this.lastFlag = newFlag;
					}
					catch (Throwable x) {
						kit.getLog().throwable(x);
					}
				}
			}
		}

		private void applyFormatsFromFragment(XMLEditorKit kit, BlockRange block, CaretRange inlineRange) {
			if ((block != null) && (inlineRange != null)) {
				inlineRange = this.getFragmentNodeRange(inlineRange);
				InlineToolkit inlineToolkit = kit.getInlineToolkit();
				int formatCount = inlineToolkit.getInlineFormatCount();
				for (int i = 0; i < formatCount; i++) {
					FormatValue format = inlineToolkit.getInlineFormat(i);
					FormatValue fragmentFormat = inlineToolkit.getFormatForBlockFragment(inlineRange, block, format.getFormatBase());
					if (fragmentFormat != null) {
						format.setValueText(fragmentFormat.getValueText());
					}
				}
			}
		}

		private CaretRange getFragmentNodeRange(CaretRange inlineRange) {
			Node element = inlineRange.getElementNode();
			if (element != null) {
				BoundaryPoint point = BoundaryPoint.startOf(element);
				return new CaretRange(point, point);
			}
			return inlineRange;
		}
	}

	public static class IndentAction extends InsertTextAction {

		public IndentAction(String name, boolean enabled, XMLEditorKit kit, String publicName) {
			super(name, kit, publicName, "    ");
		}
	}

	public static class DeleteSurroundingSpacesAction extends EditorAction {

		public DeleteSurroundingSpacesAction(String name, boolean enabled, XMLEditorKit kit, String publicName) {
			super(name, enabled, kit, publicName, 39);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = this.getEditorKit2();
			if (kit != null) {
				InlineToolkit inlineToolkit = kit.getInlineToolkit();
				Range dotRange = inlineToolkit.findDotRange();
				if (dotRange != null) {
					DeletionOperation deletion = new DeletionOperation(kit);
					deletion.setRange(dotRange);
					deletion.attachRecorder();
					deletion.execute();
				}
			}
		}
	}

	public static class LineBreakAction extends InsertionAction {

		public LineBreakAction(String name, XMLEditorKit kit, String publicName) {
			super(name, true, kit, publicName);
			this.setFormatUpdateEnabled2(false);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = this.getEditorKit2();
			if (kit != null) {
				this.insertNodeNamed(kit.createDefaultLineBreakElement(), this.getPublicName());
			}
		}
	}

	public static class InsertNBSPAction extends EditorAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public InsertNBSPAction(String name, XMLEditorKit editorKit, String publicName) {
			super(name, true, editorKit, publicName, 39);
			this.editRequirement.setEditorKit(editorKit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getBlockFragmentLists());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit editorKit = this.getEditorKit2();
			if (editorKit != null) {
				InsertionOperation2 op = new InsertionOperation2(editorKit);
				op.setTextNode(editorKit.getInlineToolkit().createRoNBSP());
				op.setPresentationName(this.getPublicName());
				op.setInsertOnly(true);
				op.setBlockMode(1);
				op.setCaretMode(3);
				op.attachRecorder();
				op.execute();
			}
		}
	}

	public static class ScrollKeyAction extends EditorAction {

		private final boolean backward;

		public ScrollKeyAction(String name, boolean enabled, XMLEditorKit editorKit, String publicName, boolean backward) {
			super(name, enabled, editorKit, publicName, 39);
			this.backward = backward;
			this.setAcceleratorValue(ScrollHelper.deleteKey(backward));
		}
		// action subclassing api ---------------------------------------------------

		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = this.getEditorKit2();
			if (kit != null) {
				InlineToolkit inlineToolkit = kit.getInlineToolkit();
				Range[] words = getWordRangesAroundCaret(inlineToolkit, kit.getCaret(), kit.getComponent());
				if (words != null) {
					DeletionOperation deletionOp = new DeletionOperation(kit);
					deletionOp.setRanges(words);
					deletionOp.setPresentationName(this.getPublicName());
					deletionOp.attachRecorder();
					if (!backward) {
						deletionOp.setRangeMode(3);
					}
					deletionOp.execute();
				}
			}
		}
		
		// determines the ranges to delete: the selection, or the word part next to the caret
		private Range[] getWordRangesAroundCaret(InlineToolkit inlineToolkit, Caret caret, XMLDocumentView view) {
			Range[] result = null;
			if ((inlineToolkit != null) && (caret != null) && (view != null)) {
				if (caret.hasSelection()) {
					return caret.getSelectionList();
				} else if (caret.hasDot()) {
					ViewCharSequence seq = view.getViewCharSequence();
					int index = caret.getDotIndex();
					BreakIterator bi = inlineToolkit.getBreakIterator();
					// first try word around caret
					TextRange range = StringUtils.findWordAt(seq, index, bi);
					if ((range != null) && (index > range.index) && (index < range.getEnd())) {
						if (backward) {
							return makeForwardRange(seq.startPointAt(range.index), caret.getDot());
						}
						return makeForwardRange(caret.getDot(), seq.endPointAt(range.getLast()));
					}
					// try finding word to the right
					range = StringUtils.findWordInLineForward(seq, index, bi);
					if ((range != null) && (index != range.index)) {
						if (backward) {
							// moving backward  
							// scan line to the left until a word is found
							int newIndex = StringUtils.findPreviousBreak(seq, range.index, bi);
							if (newIndex != range.index) {
								range = StringUtils.findWordAt(seq, newIndex, bi);
								if (range != null) {
									return makeForwardRange(seq.startPointAt(range.getEnd()), caret.getDot());
								}
							} 
						} else {
							// moving forward
							range = StringUtils.findWordAt(seq, range.getEnd(), bi);
							if (range != null) {
								return makeForwardRange(caret.getDot(), seq.endPointAt(range.getLast()));
							} 
						}
					} 
					// try character selection
					Refinement selectionRefinement = caret.getSelectionManager();
					if (backward) {
						return makeForwardRange(selectionRefinement.caretInBlock(caret.getCurrentSelectionDescriptor(false), false, true), caret.getDot());
					}
					return makeForwardRange(caret.getDot(), selectionRefinement.caretInBlock(caret.getCurrentSelectionDescriptor(false), true, true));
				}
			}
			return result;
		}
		
		private Range[] makeForwardRange(BoundaryPoint start, BoundaryPoint end) {
			return ((end == null) || (end.compareTo(start) <= 0)) ? null : new Range[] {new CaretRange(start, end)};
		}
	}

	public static class ToggleInlineFormatAction extends ListBackedAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public ToggleInlineFormatAction(String name, boolean enabled, XMLEditorKit editorKit, String publicName, FormatValue toggleFormat, FormatValue resetFormat, boolean reverse) {
			super(
					name,
					enabled,
					editorKit,
					publicName,
					toggleFormat,
					resetFormat,
					reverse,
					new InlineFormatCommand(),
					editorKit.getInlineToolkit().getBlockFragmentLists()
					);
			this.setFormatUpdateEnabled2(false);
			this.getEditOperation().setRecorder(editorKit.getChangeToolkit().getRecorder());
			this.editRequirement.setEditorKit(editorKit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getBlockFragmentLists());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}
	}

	public static class ApplyInlineFormatAction extends FormatAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public ApplyInlineFormatAction(String name, boolean enabled, XMLEditorKit kit, String publicName, FormatValue format, FormatMapper mapper) {
			super(
					name,
					enabled,
					kit,
					publicName,
					format,
					mapper,
					new InlineFormatCommand(),
					kit.getInlineToolkit().getBlockFragmentLists()
					);
			this.getEditOp().setRecorder(kit.getChangeToolkit().getRecorder());
			this.editRequirement.setEditorKit(kit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getBlockFragmentLists());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}
	}

	public static class ToggleInlineElementFormatAction extends ListBackedAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public ToggleInlineElementFormatAction(String name, boolean enabled, XMLEditorKit kit, String publicName, FormatValue toggleFormat, FormatValue resetFormat, boolean reverse) {
			super(
					name,
					enabled,
					kit,
					publicName,
					toggleFormat,
					resetFormat,
					reverse,
					new InlineOperation(),
					kit.getInlineToolkit().getInlineElementElementList()
					);
			this.getEditOperation().setRecorder(kit.getChangeToolkit().getRecorder());
			this.editRequirement.setEditorKit(kit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getInlineElementElementList());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}
	}

	public static class ApplyInlineElementFormatActionFormatted extends FormatAction {

		private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement();

		public ApplyInlineElementFormatActionFormatted(String name, boolean enabled, XMLEditorKit kit, String publicName, FormatValue format, FormatMapper mapper) {
			super(
					name,
					enabled,
					kit,
					publicName,
					format,
					mapper,
					new InlineOperation(),
					kit.getInlineToolkit().getInlineElementElementList()
					);
			this.getEditOp().setRecorder(kit.getChangeToolkit().getRecorder());
			this.editRequirement.setEditorKit(kit);
			this.addRequirement(this.editRequirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.editRequirement.setElementList(this.getInlineToolkit2().getInlineElementElementList());
		}

		@Override
		public void endUpdate() {
			super.endUpdate();
			this.editRequirement.setElementList(null);
		}
	}

	// useful char predicates ------------------------------------------------------------------

	static final class SpaceChecker implements CharPredicate {

		/**
		 * Returns <code>true</code> if the specified character is either a space or a non-breaking space; else returns <code>false</code>.
		 */
		@Override
		public boolean matches(char c) {
			switch (c) {
			case ' ':
			case '\u00A0':
				return true;

			default:
				return false;
			}
		}
	}

	static final class PunctuationChecker implements CharPredicate {

		/**
		 * Returns <code>true</code> if the specified character is punctuation mark, else <code>false</code>.
		 */
		@Override
		public boolean matches(char c) {
			switch (c) {
			case '!':
			case '.':
			case ',':
			case ':':
			case ';':
			case '?':
				return true;
			default:
				return false;
			}
		}
	}

	static final class BracketChecker implements CharPredicate {

		/**
		 * Returns <code>true</code> if the specified character is a bracket, else <code>false</code>.
		 */
		@Override
		public boolean matches(char c) {
			switch (c) {
			case '(':
			case '{':
			case '[':
			case ')':
			case '}':
			case ']':
				return true;
			default:
				return false;
			}
		}
	}

	static final class CombiningMarkChecker implements CharPredicate {

		/**
		 * Returns <code>true</code> if the specified character is a non-spacing mark, an enclosing mark or a combining spacing mark, else returns <code>false</code>.
		 */
		@Override
		public boolean matches(char c) {
			switch (Character.getType(c)) {
			case Character.COMBINING_SPACING_MARK:
			case Character.ENCLOSING_MARK:
			case Character.NON_SPACING_MARK:
				return true;

			default:
				return false;
			}
		}

	}

	// other useful predicates -------------------------------------------------- 

	static final class ContentChecker implements InlineFragmentFilter, EditFilter {

		/**
		 * Returns <code>true</code> if the specified fragment contains at least one
		 * content char
		 * @param fragment CaretRange
		 * @return boolean
		 */
		@Override
		public boolean accepts(BlockRange block, CaretRange fragment) {
			return this.accepts(fragment);
		}

		@Override
		public boolean accepts(Range range) {

			String text = DomDisplayUtils.getRangeText(range);
			if (text != null) {
				// at least one char is content-like                
				for (int i = 0, n = text.length(); i < n; i++) {
					switch (text.charAt(i)) {
					case '\t':
					case '\n':
					case '\u000B':
					case '\f':
					case '\r':
					case ' ':
					case '\u00A0':
						// whitespace is not content
						break;

					default:
						return true;
					}
				}
				return false;
			}

			// no text: accept empty ranges and block boundaries
			return DomDisplayUtils.isEmptyRange(range) || DomDisplayUtils.isAtBlockStart(range) || DomDisplayUtils.isAtBlockEnd(range);
		}
	}

	static final class MatchingFragmentChecker implements InlineFragmentFilter, EditFilter {

		/**
		 * Returns <code>true</code> if all characters of the fragment are NBSPs
		 */
		@Override
		public boolean accepts(BlockRange block, CaretRange fragment) {
			return this.accepts(fragment);
		}

		@Override
		public boolean accepts(Range range) {
			String text = DomDisplayUtils.getRangeText(range);
			return StringUtils.allMatch(text, StringUtils.NBSP_MATCHER);
		}
	}

	// key handling conditions ---------------------------------------------------

	public static final class NextCharDeleter extends BooleanCondition {

		private XMLEditorKit editorKit;

		public NextCharDeleter(XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		@Override
		public boolean evaluate() {
			Caret caret = this.editorKit.getCaret();
			if (caret.hasDotOnly() &&
					(this.editorKit.getInlineToolkit().getNextInlineElementByCaret() != null)) {
				this.editorKit.invokeAction("delete-next-character");
				return true;
			}
			return false;
		}
	}

	public static final class PreviousCharDeleter extends BooleanCondition {

		private XMLEditorKit kit;

		public PreviousCharDeleter(XMLEditorKit kit) {
			this.kit = kit;
		}

		@Override
		public boolean evaluate() {
			Caret caret = this.kit.getCaret();
			if (caret.hasDot() &&
					(this.kit.getInlineToolkit().getPreviousInlineElementByCaret() != null)) {
				this.kit.invokeAction("delete-previous-character");
				return true;
			}
			return false;
		}
	}

	public static final class TabInserter extends BooleanCondition {

		private XMLEditorKit kit;

		public TabInserter(XMLEditorKit kit) {
			this.kit = kit;
		}

		@Override
		public boolean evaluate() {
			Caret caret = this.kit.getCaret();
			if ((caret != null) && caret.hasDotOnly() && !caret.isDotAtBlockStart() && !caret.isElementDot()) {
				this.kit.invokeAction("insert-tab");
				return true;
			}
			return false;
		}
	}

	public static final class TabDeleter extends BooleanCondition {

		private XMLEditorKit kit;

		public TabDeleter(XMLEditorKit kit) {
			this.kit = kit;
		}

		@Override
		public boolean evaluate() {
			Caret caret = this.kit.getCaret();
			if (caret.hasDotOnly() && !caret.isDotAtBlockStart() && (this.kit.getInlineToolkit().findDotRange() != null)) {
				this.kit.invokeAction("delete-tab");
				return true;
			}
			return false;
		}
	}
}
