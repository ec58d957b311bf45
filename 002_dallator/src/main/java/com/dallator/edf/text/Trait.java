package com.dallator.edf.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatter;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.FormatAttribute;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.NamedFormat;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.edf.inline.InlineFormatCommand;
import com.dallator.edf.lists.ListFormatter;
import com.dallator.util.css.CssUtil;

import java.util.HashSet;
import java.util.List;

/**
 * A Trait is a high level formatting accessor for any kind
 * of format editing operations.
 * <p>
 * It does the following:
 * <ul>
 * <li> It knows the format domain for a specified trait (e.g. Paragraphs,
 *      Cells, ...).
 * <li> It supports two format sources for reading formatting informations:
 *      an attribute format and a property format, both given by name.
 * <li> Based on the format domain and format source, the trait knows how to
 *      create Values from formatting informations and how to apply Values as new formatting information.
 * <li> By the format source, the CSSValue is calculated using
 *      the Trait's ElementList and the Trait's FormatContext.
 * </ul>
 */
public abstract class Trait {

	/**
	 * This trait's undefined format value.
	 */
	public static final CSSValueImpl UNDEFINED_VALUE = new CSSValueImpl("undefined-value");

	/**
	 * Inline toolkit domain kind.
	 */
	private static final short KIND_INLINE_TOOLKIT = 1;
	/**
	 * Inline elements domain kind.
	 */
	private static final short KIND_INLINE_ELEMENT = 2;
	/**
	 * Empty Block domain kind.
	 */
	private static final short KIND_EMPTY_BLOCK = 3;
	/**
	 * Paragraph domain kind.
	 */
	public static final short KIND_PARAGRAPH = 4;
	/**
	 * Container domain kind.
	 */
	public static final short KIND_CONTAINER = 5;
	/**
	 * List domain kind.
	 */
	private static final short KIND_LIST = 6;
	/**
	 * List item domain kind.
	 */
	public static final short KIND_LIST_ITEM = 7;
	/**
	 * Tables domain kind.
	 */
	public static final short KIND_TABLE = 8;
	/**
	 * Table rows domain kind.
	 */
	public static final short KIND_ROW = 9;
	/**
	 * Table cells domain kind covering the columns at the caret.
	 */
	public static final short KIND_CELL = 10;
	/**
	 * Table cells domain kind covering the selected cells.
	 */
	public static final short KIND_CELL_ALT = 11;
	/**
	 * Table captions domain kind.
	 */
	public static final short KIND_CAPTION = 12;

	/**
	 * Unknown domain kind.
	 */
	public static final short KIND_UNKNOWN = 0;


	/**
	 * Created lazily by getParser and reused for every parse by this trait.
	 */
	private CssParser parser; // Used for parsing CSS values.

	/**
	 * Abstract format source for this trait.
	 */
	protected AttributeFormat format;
	/**
	 * Text format source for this trait.
	 */
	protected PropertyFormat textFormat;

	/**
	 * Operation used for applying formats.
	 */
	protected FormattingOperation target;
	/**
	 * Context factory for determining the effective format of an element.
	 */
	protected FormatFactory formatContext;
	/**
	 * Editor-Kit the operations are applied for.
	 */
	protected XMLEditorKit kit;

	/**
	 * The leaf list to be used for calculating format values.
	 */
	protected SelectionListModel elementList;

	/**
	 * Specifies which format has priority; if true the
	 * textual format, otherwise the abstract format.
	 */
	protected boolean enabled = true;
	/**
	 * The kind of element handled by this trait.
	 */
	protected short kind;


	public Trait(XMLEditorKit kit, AttributeFormat format, PropertyFormat textFormat, short kind) {
		this.kit = kit;
		this.format = format;
		this.textFormat = textFormat;
		this.kind = kind;
		// initialize needs kit and kind set first, because it chooses the format context, target
		// and element list from them.
		initialize();
	}

	public Trait(XMLEditorKit kit, String formatId, String tag, short kind) {
		this.kit = kit;
		this.kind = kind;
		// The format sources are built before initialize, but initialize does not depend on them.
		setFormatSources(formatId, tag);
		initialize();
	}

	/**
	 * Sets the format sources for this trait.
	 *
	 * @param formatId name of attribute format or null
	 * @param tag name of property format or null
	 */
	private void setFormatSources(String formatId, String tag) {
		if (formatId != null) {
			// A null formatId or tag leaves that source null. The read and apply paths then fall
			// back to the other source.
			format = new AttributeFormat(null, formatId, null);
		} else {
			format = null;
		}
		if (tag != null) {
			textFormat = new PropertyFormat(tag);
		} else {
			textFormat = null;
		}
	}

	/**
	 * Creates required format domain and FormattingOperation
	 * subclass for this trait.
	 * <p>
	 * <u>Warning:</u> If new kinds are defined, they have to be added
	 * to createElementList(), too!
	 */
	private void initialize() {
		// An unknown kind leaves target and formatContext unset. Later applies that use target
		// then fail unless setTarget is called.
		switch (kind) {
			case KIND_INLINE_TOOLKIT: {
				formatContext = kit.getInlineToolkit().getFormatProvider();
				target = new InlineFormatCommand(kit);
				break;
			}
			case KIND_INLINE_ELEMENT: {
				formatContext = kit.getInlineToolkit().getInlineElementFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_EMPTY_BLOCK: {
				formatContext = kit.getBlockToolkit().getEmptyBlockFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_PARAGRAPH: {
				formatContext = kit.getBlockToolkit().getParagraphFormatProvider();
				target = new BlockFormatter(kit);
				break;
			}
			case KIND_CONTAINER: {
				formatContext = kit.getContainerToolkit().getContainerFormatProvider();
				target = new BlockFormatter(kit);
				break;
			}
			case KIND_LIST: {
				// List kinds have no format provider, so resolving their formats runs with a null
				// context.
				formatContext = null;
				target = new ListFormatter(kit);
				break;
			}
			case KIND_LIST_ITEM: {
				formatContext = null;
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_TABLE: {
				formatContext = kit.getTableToolkit().getTableFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_ROW: {
				formatContext = kit.getTableToolkit().getRowFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_CELL: {
				formatContext = kit.getTableToolkit().getCellFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_CELL_ALT: {
				formatContext = kit.getTableToolkit().getCellFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
			case KIND_CAPTION: {
				formatContext = kit.getTableToolkit().getCaptionFormatProvider();
				target = new ElementFormattingOperation(kit);
				break;
			}
		}

		elementList = createElementList(kind);
	}

	/**
	 * Creates and initializes an element-list for this trait.
	 * The element list is initialized for the current XMLEditorKit.
	 *
	 * @param kind the Trait's kind
	 */
	private SelectionListModel createElementList(short kind) {
		switch (kind) {
			case KIND_INLINE_TOOLKIT: {
				return new DefaultElementList(kit.getInlineToolkit().getBlockFragmentLists());
			}
			case KIND_INLINE_ELEMENT: {
				return new DefaultElementList(kit.getInlineToolkit().getInlineElementElementList());
			}
			case KIND_EMPTY_BLOCK: {
				return new DefaultElementList(kit.getBlockToolkit().getEmptyBlocks());
			}
			case KIND_PARAGRAPH: {
				return new DefaultElementList(kit.getBlockToolkit().getParagraphs());
			}
			case KIND_CONTAINER: {
				return new DefaultElementList(kit.getContainerToolkit().getContainers());
			}
			case KIND_LIST: {
				return new DefaultElementList(kit.getListToolkit().getLists());
			}
			case KIND_LIST_ITEM: {
				return new DefaultElementList(kit.getListToolkit().getListItems());
			}
			case KIND_TABLE: {
				return new DefaultElementList(kit.getTableToolkit().getTables());
			}
			case KIND_ROW: {
				return new DefaultElementList(kit.getTableToolkit().getRows());
			}
			case KIND_CELL: {
				// The cell list depends on the caret. Without a caret the list is null, and
				// refreshTarget then does nothing.
				if (kit.getCaret() != null) {
					// The set removes duplicate columns reported for the caret position.
					HashSet columns = new HashSet();

					List selectedColumns = kit.getTableToolkit().getColumnsByCaret();

					if (selectedColumns != null) {
						for (int i = 0; i < selectedColumns.size(); i++) {
							columns.add(selectedColumns.get(i));
						}
					}

					// Cells are taken from the caret's columns, not from the selected cells;
					// KIND_CELL_ALT uses the selected cells instead.
					return new DefaultElementList(columns, kit.getTableToolkit().getCells().getSelectionDescriptor());
				} else {
					return null;
				}
			}
			case KIND_CELL_ALT: {
				return new DefaultElementList(kit.getTableToolkit().getCells());
			}
			case KIND_CAPTION: {
				return new DefaultElementList(kit.getTableToolkit().getCaptions());
			}
			case KIND_UNKNOWN:
			default: {
				return null;
			}
		}
	}

	/**
	 * Returns the value accumulated from this trait's ElementList.
	 *
	 * @return the trait's single value or <code>null</code> if there is no
	 *         unique common value for the specified elements
	 */
	public Value getValue() {
		CSSValueImpl cssValue = resolveValue();
		if (cssValue != null) {
			return createValue(cssValue);
		}
		return null;
	}

	/**
	 * Returns a specific value for the specified CSSValue.
	 *
	 * @param cssValue the CSSValue
	 */
	protected abstract Value createValue(CSSValueImpl cssValue);


	/**
	 * Returns the value of the abstract format accumulated from this trait's ElementList.
	 * <p>
	 * Values are returned as UNDEFINED_VALUE if the common format
	 * is undefined, or as the parsed CSS value. They will be
	 * <code>null</code> if there is no valid common format.
	 *
	 * @return a CSSValueImpl
	 * @see CSSValueImpl
	 */
	private CSSValueImpl valueFromFormat() {
		// The cast assumes the attribute format resolves to a NamedFormat. A null format source
		// presumably yields null here.
		NamedFormat namedFormat = (NamedFormat) findFormat(format);
		if (namedFormat != null) {
			if (namedFormat.isUndefined()) {
				// An undefined common format is reported through the shared sentinel instance,
				// which callers compare by identity.
				return UNDEFINED_VALUE;
			} else if (namedFormat.isValid()) {
				String css = namedFormat.getFormatText();
				if (css != null) {
					return parseValue(css);
				}
			}
		}
		return null;
	}

	/**
	 * Returns a value for the specified parameter.
	 * This is used when the value is fetched from a format.
	 *
	 * @param text the parameter
	 * @see #valueFromFormat()
	 */
	protected CSSValueImpl parseValue(String text) {
		CSSValueImpl cssValue = parseCss(text);
		if (cssValue != null) {
			return cssValue;
		}
		return null;
	}

	/**
	 * Returns the value of the text format accumulated from this trait's ElementList.
	 * <p>
	 * Values are returned as UNDEFINED_VALUE if the common format
	 * is undefined, or as the parsed CSS value. They will be
	 * <code>null</code> if there is no valid common format.
	 *
	 * @return a CSSValueImpl
	 * @see CSSValueImpl
	 */
	private CSSValueImpl valueFromText() {
		// The cast assumes the text format resolves to a FormatAttribute.
		FormatAttribute formatAttribute = (FormatAttribute) findFormat(textFormat);
		if (formatAttribute != null) {
			if (formatAttribute.isUndefined()) {
				return UNDEFINED_VALUE;
			} else if (formatAttribute.isValid()) {
				String value = formatAttribute.getValue();
				if (value != null) {
					return parseText(value);
				}
			}
		}
		return null;
	}

	/**
	 * Returns a value for the specified textual parameter.
	 * This is used when the value is fetched from plain text.
	 *
	 * @param text the textual parameter
	 * @see #valueFromText()
	 */
	protected CSSValueImpl parseText(String text) {
		CSSValueImpl cssValue = parseCss(text);
		if (cssValue != null) {
			return cssValue;
		}
		return null;
	}

	/**
	 * Parses the specified text as a CssValue.
	 *
	 * @param text the input
	 */
	protected CSSValueImpl parseCss(String text) {
		try {
			CssParser parser = getParser();
			if (parser == null) {
				return null;
			}
			// Every parse failure, of any Throwable kind, is printed and becomes null, so callers
			// cannot tell bad input from no value.
			return (CSSValueImpl) parser.parsePropertyValue(CssUtil.toInputSource(text));
		} catch (Throwable thr) {
			thr.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the single value represented by this trait.
	 * If the trait is enabled, the text format has priority over the
	 * abstract format; otherwise the abstract format has priority.
	 *
	 * @return the single value for the current element list resolved with respect to the
	 *			 current format settings, or <code>null</code> when the trait's leafs have differing
	 *			 format values.
	 */
	private CSSValueImpl resolveValue() {
		CSSValueImpl value = null;
		// With both sources present, enabled decides which is read first; the other serves only as
		// a fallback when the first gives null. With one source, that source is used whatever the
		// enabled state.
		if (textFormat != null && (enabled || format == null)) {
			value = valueFromText();
			if (value == null) {
				value = valueFromFormat();
			}
		} else if (format != null && (!enabled || textFormat == null)) {
			value = valueFromFormat();
			if (value == null) {
				value = valueFromText();
			}
		}
		// This stays null when both sources are null or neither yields a common value.
		return value;
	}

	/**
	 * Returns the resulting superimposed format of the Trait's leafs for the specified FormatBase.
	 *
	 * @see FormatManager#resolveWithResolver
	 */
	private FormatValue findFormat(FormatBase base) {
		// The result merges the formats of all leaves in the element list. Differing leaves make
		// it invalid, and getValue then returns null.
		return FormatManager.resolveWithResolver(elementList, base, formatContext);
	}

	/**
	 * Returns a CssParser instance to be used for parsing CSS values.
	 * <p>
	 * The instance is constructed on the first call of this method.
	 *
	 * @return a CssParser instance
	 */
	protected CssParser getParser() {
		if (parser == null) {
			parser = new CssParser();
		}
		return parser;
	}

	/**
	 * Modifies the formatting for the element list to use the specified value.
	 *
	 * @param value the new value
	 */
	public abstract void setValue(Value value);

	/**
	 * Applies the default abstract format to all of this trait's leafs.
	 */
	protected void applyFormatValue() {
		if (format != null) {
			// This calls target without a null check. It relies on initialize or setTarget having
			// set it.
			target.setFormat(format.createDefaultFormat());
			refreshTarget();
		}
	}

	/**
	 * Applies the default text format to all of this trait's leafs.
	 */
	protected void applyTextValue() {
		if (textFormat != null) {
			target.setFormat(textFormat.createDefaultFormat());
			refreshTarget();
		}
	}

	/**
	 * Calls doEdit() for the target after setting the current element list as
	 * new selection.
	 */
	protected void refreshTarget() {
		// A null element list, such as a cell list without a caret, skips the edit silently.
		if (elementList != null) {
			target.setSelection(elementList);
			target.doEdit();
		}
	}

	/**
	 * Sets the Trait's element list.
	 *
	 * @param elementList the new ElementList
	 */
	public void setElementList(SelectionListModel elementList) {
		this.elementList = elementList;
	}

	/**
	 * Recreates the Trait's element list.
	 * <p>
	 * This is needed for cell domains where the caret's current position
	 * determines the element list.
	 */
	public void resetElementList() {
		// This is needed again after the caret moves, because the KIND_CELL list is built once
		// from the caret's position.
		setElementList(createElementList(kind));
	}

	/**
	 * Returns the trait's current ElementList.
	 *
	 * @return the trait's ElementList
	 */
	public SelectionListModel getElementList() {
		return elementList;
	}

	/**
	 * Sets this trait's FormatContext.
	 *
	 * @param context the new FormatContext
	 */
	public void setFormatContext(FormatFactory context) {
		formatContext = context;
	}

	/**
	 * Returns this trait's FormatContext.
	 *
	 * @return the FormatContext
	 */
	public FormatFactory getFormatContext() {
		return formatContext;
	}

	/**
	 * Sets this trait's FormattingOperation.
	 *
	 * @param target the FormattingOperation
	 */
	public void setTarget(FormattingOperation target) {
		this.target = target;
	}

	/**
	 * Returns this trait's FormattingOperation.
	 *
	 * @return the FormattingOperation this trait is applied to
	 */
	public FormattingOperation getTarget() {
		return target;
	}

	/**
	 * Sets the state of this trait, which specifies the format types
	 * being read for leaf formats (either property oriented formats,
	 * or attribute oriented ones).
	 * <p>
	 * If true, the property-oriented textual format has priority;
	 * otherwise the attribute format has priority.
	 *
	 * @param state the new state
	 */
	public void setEnabled(boolean state) {
		enabled = state;
	}

	/**
	 * Returns the trait's enabled state.
	 *
	 * @return true if the textual format has priority, false for the attribute format
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public XMLEditorKit getKit() {
		return kit;
	}


	/**
	 * Base class type used as a result of Trait#getValue().
	 */
	protected abstract class Value {

		/**
		 * Checks if this value is undefined (not set) or set.
		 */
		public abstract boolean isUndefined();

	}

}
