/*
 * Changes the case of text, or shifts symbol-font characters into the private use area, over a
 * range, a range list or an element list. The selection is split into one fragment list per block,
 * fragments restricted against formatting are dropped unless read-only is ignored, and a converter
 * is picked from the conversion type. For each block, ParagraphData gathers the block text and
 * records where each selected fragment sits in it, so converters can look at surrounding words or
 * sentences. Changed text nodes are rewritten in place and, when a recorder exists, recorded
 * through one reused change insertion.
 */
package com.dallator.edf.inline;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.text.Span;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CharacterConversion extends EditOperation {

	/**
	 * Values for setType, mapped to converters in createConverter; TYPE_UNDEFINED, the default of
	 * conversionType, maps to no converter, so the operation then changes nothing.
	 */
	public static final int TYPE_UNDEFINED = 0;
	public static final int TYPE_UPPER_CASE = 1;
	public static final int TYPE_LOWER_CASE = 2;
	public static final int TYPE_TOGGLE_CASE = 3;
	public static final int TYPE_TITLE_CASE = 4;
	public static final int TYPE_SENTENCE_CASE = 5;
	public static final int TYPE_PRIVATE_USE_AREA_SHIFT = 6;


	/**
	 * range, rangeList and elementList are alternative sources: each setter clears the others,
	 * while block is used only together with range.
	 */
	private Range range;
	private Range[] rangeList;
	private Block block;
	private ElementList elementList;
	private int conversionType;

	/**
	 * editorKit and inlineToolkit are valid only while performEditOperation runs; endEdit sets
	 * them back to null.
	 */
	private XMLEditorKit editorKit;
	private InlineToolkit inlineToolkit;
	private ArrayList boundaryContainers;
	private ChangeInsertion changeInsertion;


	public CharacterConversion() {
		this(null);
	}

	public CharacterConversion(XMLEditorKit editorKit) {
		super(editorKit, "Character Conversion");
	}

	public void setRange(Range range) {
		this.range = range;
		rangeList = null;
		elementList = null;
	}

	public Range getRange() {
		return range;
	}

	public void setRangeList(Range[] rangeList) {
		this.rangeList = rangeList;
		range = null;
		elementList = null;
	}

	public Range[] getRangeList() {
		return rangeList;
	}

	public void setBlock(Block block) {
		this.block = block;
		elementList = null;
	}

	public Block getBlock() {
		return block;
	}

	/**
	 * Also clears block, because collectFragmentLists reads block only for a single range.
	 */
	public void setElementList(ElementList elementList) {
		this.elementList = elementList;
		range = null;
		rangeList = null;
		block = null;
	}

	public ElementList getElementList() {
		return elementList;
	}

	public void setType(int conversionType) {
		this.conversionType = conversionType;
	}

	public int getType() {
		return conversionType;
	}

	/**
	 * Keeps the cached change insertion on the same kit as this operation.
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (changeInsertion != null) {
			changeInsertion.setEditorKit(editorKit);
		}
	}

	public void performEditOperation() {
		beginEdit();
		try {
			// With no source set nothing is converted, but endEdit still runs through the finally.
			if (range != null || rangeList != null || elementList != null) {
				// Must be assigned before createConverter, which hands this field to
				// SymbolConverter.
				editorKit = getEditorKit();
				inlineToolkit = editorKit.getInlineToolkit();
				ArrayList fragmentLists = collectFragmentLists();
				if (fragmentLists != null) {
					// Null for an unknown type, in which case no node is touched.
					CharConverter converter = createConverter();
					if (converter != null) {
						prepareBoundaryContainers();
						if (block != null) {
							// The block is locked around the conversion and unlocked in the
							// finally.
							block.lock(false);
						}
						try {
							int count = fragmentLists.size();
							for (int i = 0; i < count; ++i) {
								convertFragments((BlockFragmentList)fragmentLists
										.get(i), converter);
							}
						}
						finally {
							if (block != null) {
								block.unlock();
							}
						}
					}
				}
			}
		}
		finally {
			endEdit();
		}
	}

	private void convertFragments(BlockFragmentList fragmentList,
			CharConverter converter) {
		// The paragraph data is built before any node changes, so all converters read the original
		// text.
		ParagraphData paragraphData = createParagraphData(fragmentList,
				converter.isContextSensitive());
		int count = fragmentList.size();
		for (int i = 0; i < count; ++i) {
			BoundaryContainer fragment = (BoundaryContainer)fragmentList.get(i);
			// Only text or CDATA fragments are converted; other fragments have no node here and
			// are skipped.
			Node node = RangeToolkit.getTextOrCDATAFragmentNode(fragment);
			if (node != null) {
				Span span = paragraphData.getFragmentSpan(i);
				// A fragment that was never matched while building the paragraph data has no span
				// and is left unchanged.
				if (span != null) {
					String text = convertNodeText(converter, paragraphData,
							node, fragment.getStartOffset(), span.index, span
							.getEnd());
					if (text != null) {
						node.setNodeValue(text);
						recordChange(fragment);
					}
				}
			}
		}
	}

	/**
	 * Returns the converted node text, or <code>null</code> if nothing changed.
	 */
	private String convertNodeText(CharConverter converter,
			CharConverterContext context, Node node,
			int fragmentStart, int spanStart, int spanEnd) {
		// spanStart indexes the paragraph text and fragmentStart the node text; both advance by i.
		// Example: span 7 to 10 with fragment start 1 compares paragraph positions 7 to 9 with
		// node positions 1 to 3.
		String text = node.getNodeValue();
		if (StringToolkit.hasContent(text) && ! converter.filterNode(context,
				node)) {
			StringBuffer buffer = null;
			int count = spanEnd - spanStart;
			for (int i = 0; i < count; ++i) {
				char ch = converter.convertChar(context, spanStart + i);
				if (ch != text.charAt(fragmentStart + i)) {
					// The node text is copied only at the first changed character, so an unchanged
					// node yields null and is neither set nor recorded.
					if (buffer == null) {
						buffer = new StringBuffer(text);
					}
					buffer.setCharAt(fragmentStart + i, ch);
				}
			}
			if (buffer != null) {
				return buffer.toString();
			}
		}
		return null;
	}

	private ArrayList collectFragmentLists() {
		ArrayList fragmentLists = new ArrayList();
		if (range != null) {
			// With a block, the range is collected as a single fragment list of that block instead
			// of being split across blocks.
			if (block != null) {
				BlockFragmentList list = new BlockFragmentList(new ArrayList());
				list.setBlock(block);
				list.setFragment(range);
				inlineToolkit.collectFragments(block, range, list, false);
				fragmentLists.add(list);
			}
			else {
				inlineToolkit.collectBlockFragmentLists(range, fragmentLists,
						false);
			}
		}
		else if (rangeList != null) {
			inlineToolkit
					.collectBlockFragmentLists(rangeList, fragmentLists, false);
		}
		else if (elementList != null) {
			SystemToolkit.listModelToCollection(elementList,
					fragmentLists, false);
		}
		// Restricted fragments are removed per list, and a list emptied this way is still kept in
		// the result.
		if (! getIgnoreReadOnly()) {
			int count = fragmentLists.size();
			for (int i = 0; i < count; ++i) {
				inlineToolkit.removeRestrictedFragments(
						(BlockFragmentList)fragmentLists.get(i),
						RestrictionSet.NO_FORMATTING);
			}
		}
		// Null tells performEditOperation that there is nothing to convert.
		if (fragmentLists.isEmpty()) {
			return null;
		}
		return fragmentLists;
	}

	private CharConverter createConverter() {
		switch (conversionType) {
			case TYPE_LOWER_CASE:
				return new CharConverter.LowerCaseConverter();
			case TYPE_UPPER_CASE:
				return new CharConverter.UpperCaseConverter();
			case TYPE_TOGGLE_CASE:
				return new CharConverter.ToggleCaseConverter();
			case TYPE_TITLE_CASE:
				return new CharConverter.TitleCaseConverter();
			case TYPE_SENTENCE_CASE:
				return new CharConverter.SentenceCaseConverter();
			case TYPE_PRIVATE_USE_AREA_SHIFT:
				return new CharConverter.SymbolConverter(editorKit);
		}
		return null;
	}

	private ParagraphData createParagraphData(BlockFragmentList fragmentList,
			boolean contextSensitive) {
		ParagraphData paragraphData = new ParagraphData(editorKit,
				(List)fragmentList);
		Block block = fragmentList.getBlock();
		EditableElementIterator elementIterator = editorKit
				.getEditableElementIterator();
		// Title and sentence case need the whole block text to find word and sentence starts;
		// other converters only need the selected fragments, each iterated in turn into the same
		// paragraph data.
		if (contextSensitive) {
			elementIterator.iterate(block, block.getContentRange(),
					EditableElementConfig.FRAGMENTS_INLINE_ONLY,
					paragraphData, false, false);
		}
		else {
			int count = fragmentList.size();
			for (int i = 0; i < count; ++i) {
				elementIterator.iterate(block, (Range)fragmentList.get(i),
						EditableElementConfig.FRAGMENTS_INLINE_ONLY,
						paragraphData, false, false);
			}
		}
		return paragraphData;
	}

	/**
	 * Without a recorder the node change stays unrecorded.
	 */
	private void recordChange(Range fragment) {
		Recorder recorder = determineRecorder();
		if (recorder != null) {
			ensureChangeInsertion();
			changeInsertion.setRange(fragment);
			changeInsertion.setRecorder(recorder);
			changeInsertion.performEditOperation();
		}
	}

	protected CaretUpdate createDefaultCaretUpdate() {
		return new CaretContextInfo();
	}

	private void beginEdit() {
	}

	private void endEdit() {
		editorKit = null;
		inlineToolkit = null;
		if (boundaryContainers != null) {
			boundaryContainers.clear();
		}
	}

	/**
	 * Refills the same list object each time, because that object is the one handed to the change
	 * insertion.
	 */
	private void prepareBoundaryContainers() {
		if (boundaryContainers == null) {
			boundaryContainers = new ArrayList();
		}
		else {
			boundaryContainers.clear();
		}
		List blb = getBoundaryContainerList();
		if (blb != null) {
			boundaryContainers.add(blb);
		}
		if (range != null) {
			boundaryContainers.add(range);
		}
		else if (rangeList != null) {
			boundaryContainers.add(rangeList);
		}
	}

	/**
	 * Created once on first use and reused for every later recorded fragment.
	 */
	private void ensureChangeInsertion() {
		if (changeInsertion == null) {
			changeInsertion = new ChangeInsertion(editorKit);
			changeInsertion.setBoundaryContainerList(boundaryContainers);
			changeInsertion.setIgnoreReadOnly(true);
			changeInsertion.setType("ro-edf-change");
		}
	}


	/**
	 * Collects the text of a block's inline fragments in iteration order and, for each selected
	 * fragment in turn, a span locating it within that text. All fragments must be handled before
	 * the text is read, since getText drops the buffer.
	 */
	static class ParagraphData implements InlineFragmentHandler,
			CharConverterContext {
		private XMLEditorKit editorKit;
		private List fragments;
		private int fragmentIndex;
		private StringBuffer textBuffer = new StringBuffer();
		private ArrayList fragmentSpans = new ArrayList();
		private String text;


		public ParagraphData(XMLEditorKit editorKit, List fragments) {
			this.editorKit = editorKit;
			this.fragments = fragments;
		}

		public boolean handleInlineFragment(Block block, BoundaryContainer fragment) {
			BoundaryContainer contextFragment = currentContainer();
			Node contextNode = RangeToolkit.getFragmentNode(contextFragment);
			Node appendNode = RangeToolkit.getFragmentNode(fragment);
			// A span is recorded only when the visited fragment lies in the node of the next
			// selected fragment, so spans follow the order of the fragment list.
			if (contextNode != null && appendNode == contextNode) {
				Span span = new Span();
				// Taken before this node's text is appended. Example: with "Hello " already
				// buffered and a selected fragment at offset 1 with delta 3, the span has index 7
				// and count 3.
				span.index = textBuffer.length() + contextFragment
						.getStartOffset();
				span.count = contextFragment.getOffsetDelta();
				fragmentSpans.add(span);
				++fragmentIndex;
			}
			Node node = fragment.getTextOrCDATAFragmentNode();
			if (node != null) {
				textBuffer.append(node.getNodeValue());
			}
			else if (editorKit.isLineBreakElement(fragment)) {
				textBuffer.append('\n');
			}
			else {
				textBuffer.append('\u00a0');
			}
			return false;
		}

		private BoundaryContainer currentContainer() {
			if (fragments != null && fragmentIndex < fragments.size()) {
				return (BoundaryContainer)fragments.get(fragmentIndex);
			}
			return null;
		}

		/**
		 * Builds the string once and releases the buffer; a later handleInlineFragment call would
		 * then fail on the null buffer.
		 */
		public String getText() {
			if (text == null) {
				text = textBuffer.toString();
				textBuffer = null;
			}
			return text;
		}

		public Span getFragmentSpan(int index) {
			if (fragmentSpans != null && index < fragmentSpans.size()) {
				return (Span)fragmentSpans.get(index);
			}
			return null;
		}

		// CharSequence Interface

		public int length() {
			return getText().length();
		}

		public char charAt(int index) {
			return getText().charAt(index);
		}

		public CharSequence subSequence(int start, int end) {
			return getText().subSequence(start, end);
		}

		// CharConverterContext

		public String languageAt(int index) {
			// No language information is provided; always null.
			return null;
		}
	}
}
