package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFormattingOperation;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.edf.lists.ListFormattingOperation;
import com.dallator.util.css.CSSToolkit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for a trait read or written on the current elements as a style property, an attribute, or
 * both. The element type picks the format provider, the formatting operation and the element list,
 * and is kept so the list can be rebuilt later.
 */
public abstract class AbstractTraitHandler {

    /**
   * The CSSValue object that is used by this TraitHandler to indicate
   * "undefined value".
   */
  public static final CSSValueImpl CSSVALUE_UNDEFINED =
      new CSSValueImpl("undefined-value");

  /**
   * Indicates that the element type is unknown.
   */
  public static final short TYPE_UNKNOWN = 0;

  /**
   * Indicates a range of inline text elements.
   */
  private static final short TYPE_INLINE = 1;

  /**
   * Indicates a single inline element.
   */
  private static final short TYPE_INLINE_ELEMENT = 2;

  /**
   * Indicates a single empty block element.
   */
  private static final short TYPE_EMPTY_BLOCK = 3;

  /**
   * Indicates a paragraph.
   */
  public static final short TYPE_PARAGRAPH = 4;

  /**
   * Indicates a container element.
   */
  public static final short TYPE_CONTAINER = 5;

  /**
   * Indicates a list element.
   */
  private static final short TYPE_LIST = 6;

  /**
   * Indicates a list item.
   */
  public static final short TYPE_LIST_ITEM = 7;

  /**
   * Indicates a table element.
   */
  public static final short TYPE_TABLE = 8;

  /**
   * Indicates a table row.
   */
  public static final short TYPE_TABLE_ROW = 9;

  /**
   * Indicates a table column.
   */
  public static final short TYPE_TABLE_COLUMN = 10;

  /**
   * Indicates a table cell.
   */
  public static final short TYPE_TABLE_CELL = 11;

  /**
   * Indicates a table caption.
   */
  public static final short TYPE_TABLE_CAPTION = 12;

  /**
   * Created lazily by getOrCreateCSSOMParser and reused for every later parse by this handler.
   */
  private CssParser cssParser;

  protected AttributeFormatDescriptor attributeDescriptor;

  protected StyleFormatDescriptor styleDescriptor;
  
  protected FormattingOperation formatting;

  protected FormatProvider formatProvider;

  protected XMLEditorKit editorKit;

  protected ElementList elementsList;

  /**
   * Defaults to true, so a handler with both descriptors reads and writes the style property
   * first.
   */
  protected boolean preferStyle = true;

  /**
   * One of the TYPE_ constants; TYPE_UNKNOWN or any other value matches no case in
   * configureToolkit, leaving formatProvider and formatting unset and the element list null.
   */
  protected short elementType;

  /**
   * Creates a TraitHandler instance with the specified editor kit
   * and an AttributeFormatDescriptor
   * and a StyleFormatDescriptor.
   */
  public AbstractTraitHandler(XMLEditorKit editorKit,
                      AttributeFormatDescriptor attributeDescriptor,
                      StyleFormatDescriptor styleDescriptor,
                      short elementType) {
  	
  	this.editorKit=editorKit;
  	this.attributeDescriptor=attributeDescriptor;
  	this.styleDescriptor=styleDescriptor;
    this.elementType = elementType;
    // Must run after editorKit and elementType are assigned, since it reads both to pick the
    // toolkit.
    configureToolkit();
  }

  public AbstractTraitHandler(XMLEditorKit editorKit, String attributeName,
                      String styleName, short elementType) {
    this.editorKit=editorKit;
  	this.elementType = elementType;
    // Descriptors are built before configureToolkit so the handler is complete once construction
    // ends; a null name leaves that side null, and a handler with both names null never resolves a
    // value.
    initDescriptors(attributeName, styleName);
    configureToolkit();
  }

  private void initDescriptors(String attributeName, String styleName) {
	if (attributeName != null) {
	  // Only the attribute name is given; the other two arguments are passed as null.
	  attributeDescriptor = new AttributeFormatDescriptor(null, attributeName, null);
	}
	else {
      attributeDescriptor = null;
	}
	if (styleName != null) {
      styleDescriptor = new StyleFormatDescriptor(styleName);
	}
	else {
      styleDescriptor = null;
	}
  }

  /**
   * For TYPE_LIST and TYPE_LIST_ITEM the provider is null, so findFormat passes a null provider to
   * FormatList.getFormat. Table columns share the cell provider, not a column provider.
   */
  private void configureToolkit() {
  	switch (elementType) {
      case TYPE_INLINE: {
      	formatProvider = editorKit.getInlineToolkit().getFormatProvider();
      	formatting = new InlineFormattingOperation(editorKit);
      	break;
      }
      case TYPE_INLINE_ELEMENT: {
      	formatProvider = editorKit.getInlineToolkit().getInlineElementFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_EMPTY_BLOCK: {
      	formatProvider = editorKit.getBlockToolkit().getEmptyBlockFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;	
      }
      case TYPE_PARAGRAPH: {
      	formatProvider = editorKit.getBlockToolkit().getParagraphFormatProvider();
        formatting = new BlockFormattingOperation(editorKit);
      	break;
      }
      case TYPE_CONTAINER: {
      	formatProvider = editorKit.getContainerToolkit().getContainerFormatProvider();
      	formatting = new BlockFormattingOperation(editorKit);
      	break;
      }
      case TYPE_LIST: {
      	formatProvider = null;
      	formatting = new ListFormattingOperation(editorKit);
      	break;
      }
      case TYPE_LIST_ITEM: {
      	formatProvider = null;
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_TABLE: {
      	formatProvider = editorKit.getTableToolkit().getTableFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_TABLE_ROW: {
      	formatProvider = editorKit.getTableToolkit().getRowFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_TABLE_COLUMN: {
      	formatProvider = editorKit.getTableToolkit().getCellFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_TABLE_CELL: {
      	formatProvider = editorKit.getTableToolkit().getCellFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
      case TYPE_TABLE_CAPTION: {
      	formatProvider = editorKit.getTableToolkit().getCaptionFormatProvider();
      	formatting = new ElementFormattingOperation(editorKit);
      	break;
      }
    }
    // The list is built here once; if the caret or selection changes, updateElementsByType must be
    // called to rebuild it.
    elementsList = createElementList(elementType);
  }

  /**
   * Creates the element list matching the specified element type.
   * 
   * @param elementType one of the TYPE_ constants
   * @return the element list, or null for an unknown type or, for table
   * columns, if there is no caret
   */
  private ElementList createElementList(short elementType) {
  	switch (elementType) {
      case TYPE_INLINE: {
      	return new DefaultElementList(editorKit.getInlineToolkit().getBlockFragmentLists());
      }
      case TYPE_INLINE_ELEMENT: {
      	return new DefaultElementList(editorKit.getInlineToolkit().getInlineElementElementList());
      	}
      case TYPE_EMPTY_BLOCK: {
      	return new DefaultElementList(editorKit.getBlockToolkit().getEmptyBlocks());
      }
      case TYPE_PARAGRAPH: {
      	return new DefaultElementList(editorKit.getBlockToolkit().getParagraphs());
      }
      case TYPE_CONTAINER: {
      	return new DefaultElementList(editorKit.getContainerToolkit().getContainers());
      }
      case TYPE_LIST: {
        return new DefaultElementList(editorKit.getListToolkit().getLists());
      }
      case TYPE_LIST_ITEM: {
      	return new DefaultElementList(editorKit.getListToolkit().getListItems());
      }
      case TYPE_TABLE: {
      	return new DefaultElementList(editorKit.getTableToolkit().getTables());
      }
      case TYPE_TABLE_ROW: {
      	return new DefaultElementList(editorKit.getTableToolkit().getRows());
      }
      case TYPE_TABLE_COLUMN: {
      	// Columns come from the caret, so with no caret the list is null and performOperation does
      	// nothing until the list is rebuilt.
      	if (editorKit.getCaret() == null) {
      	  return null;	
      	}
      	// Copies the columns into a set so one column listed twice is formatted only once, and a
      	// null column list gives an empty set. The set is paired with the cell selection
      	// descriptor.
      	Set tempColumnSet = new HashSet();
      	List tempColumnList = editorKit.getTableToolkit().getColumnsByCaret();
      	if (tempColumnList != null) {
          for (int i = 0; i < tempColumnList.size(); i++) {
          	tempColumnSet.add(tempColumnList.get(i));
          }
      	}
        ElementList tempElementList = new DefaultElementList(tempColumnSet, editorKit.getTableToolkit().getCells().getSelectionDescriptor());
        return tempElementList;
      }
      case TYPE_TABLE_CELL: {
      	return new DefaultElementList(editorKit.getTableToolkit().getCells());
      }
      case TYPE_TABLE_CAPTION: {
      	return new DefaultElementList(editorKit.getTableToolkit().getCaptions());
      }
      default: return null;
    }
  }

  /**
   * Returns the current value of the trait.
   *
   * @return A value object representing the current value of the trait or null
   * if the current value is undefined.
   * @see #createTraitValue(CSSValueImpl)
   */
  public TraitValue getValue() {
    // Null here means neither the style property nor the attribute gave a value; an undefined
    // format gives CSSVALUE_UNDEFINED instead, which subclasses turn into their undefined value.
    CSSValueImpl value = resolveValue();
    if (value != null) {
      return createTraitValue(value);
    }
    return null;
  }

  /**
   * Creates a trait value object for the specified value object. If the
   * specified value is CSSVALUE_UNDEFINED or otherwise represents "undefined
   * value", the undefined trait value object must be returned. Otherwise the
   * specified CSS value must be converted into a trait value object.
   * Subclasses must return an appropriate object.
   * @param value A CSS value object which has been extracted from an attribute
   * or style property. If value is invalid or otherwise cannot be converted
   * into a trait value, null must be returned.
   * @return The trait value object which represents the property value of the
   * trait.
   */
  protected abstract TraitValue createTraitValue(CSSValueImpl value);

  /**
   * Looks up the format described by the AttributeFormatDescriptor for the
   * current elements. If that format is undefined, CSSVALUE_UNDEFINED is
   * returned. If no format is found, null is returned.
   * @return A CSSValueImpl which represents the value of the attribute this
   * trait is part of. If the attribute is present, but its value cannot be
   * converted into a CSSValueImpl object, then null is returned.
   */
  private CSSValueImpl resolveAttributeValue() {
    // findFormat is given attributeDescriptor even when it is null; resolveValue only calls this
    // with a null descriptor as the fallback after the style property gave nothing.
    AttributeFormat format = (AttributeFormat) findFormat(this.attributeDescriptor);
    if (format != null) {
      // Undefined is checked before validity, so an undefined format yields the marker even if it
      // would not count as valid.
      if(format.isUndefined()) {
        return CSSVALUE_UNDEFINED;
      } else if (format.isValid()) {
        String value = format.getAttributeValue();
        if (value != null) {
            return getAttributeValueInternal(value);
          }
        }
      }
      return null;
  }

  /**
   * Translates a specified attribute value into a CSSValue.
   * @param attributeValue A value which was extracted from an attribute.
   * @return A CSSValue which represents the attribute's value. If the
   * attribute value cannot be translated into a CSSValue null must be
   * returned.
   */
  protected CSSValueImpl getAttributeValueInternal(String attributeValue) {
    CSSValueImpl value = getCSSValue(attributeValue);
    if (value != null) {
        return value;
    }
    return null;
  }

  /**
   * Looks up the format described by the StyleFormatDescriptor for the
   * current elements. If that format is undefined, CSSVALUE_UNDEFINED is
   * returned. If no format is found, null is returned.
   * @return A CSSValueImpl which represents the value of the style property
   * this trait is part of. If the property is present, but its value cannot be
   * converted into a CSSValueImpl object, then null is returned.
   */
  private CSSValueImpl resolveStyleValue() {
    StyleFormat format = (StyleFormat) findFormat(this.styleDescriptor);
    if (format != null) {
      if(format.isUndefined()) {
        return CSSVALUE_UNDEFINED;
      } else if (format.isValid()) {
        String value = format.getPropertyValue();
        if (value != null) {
          return getStyleValueInternal(value);
        }
      }
    }
    return null;
  }

  /**
   * Translates a specified style property value into a CSSValue.
   * @param styleValue A value which was extracted from an style attribute.
   * @return A CSSValue which represents the attribute's value. If the
   * attribute value cannot be translated into a CSSValue null must be
   * returned.
   */
  protected CSSValueImpl getStyleValueInternal(String styleValue) {
    CSSValueImpl value = getCSSValue(styleValue);
    if (value != null) {
      return value;
    }
    return null;
  }

  protected CSSValueImpl getCSSValue(String valueString) {
    try {
      CssParser parser = getOrCreateCSSOMParser();
      if (parser == null) {
          return null;
      }
      CSSValueImpl value = (CSSValueImpl)
          parser.parsePropertyValue(CSSToolkit.createInputSource(valueString));
      return value;
    }
    catch (Throwable e) {
        // Any parse failure, including errors, is printed and turned into null, so a bad value
        // reads the same as a missing one.
        e.printStackTrace();
        return null;
    }
  }

  private CSSValueImpl resolveValue() {
    CSSValueImpl value = null;
    // Order of lookup: with preferStyle, or no attribute descriptor, the style property is read
    // first and the attribute is the fallback; otherwise the reverse. With neither descriptor the
    // result stays null.
    if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
      value = resolveStyleValue();
      if (value == null) {
        value = resolveAttributeValue();
      }
    } else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
      value = resolveAttributeValue();
      if (value == null) {
        value = resolveStyleValue();
      }
    }
    return value;
  }

  private Format findFormat(FormatDescriptor descriptor) {
  	return FormatList.getFormat(elementsList, descriptor, formatProvider);
  }

  /**
   * Returns the CSS parser, creating it on first use.
   *
   * @return A CssParser which is used to convert string values into CSSValue
   * objects. Such a parser is needed at different positions in this class.
   */
  protected CssParser getOrCreateCSSOMParser() {
    if (cssParser == null) {
      cssParser = new CssParser();
    }
    return cssParser;
  }

  /**
   * Sets the current value of the trait.
   *
   * @param value the new value of the trait. If null is specified, it must be
   * treated as "undefined value".
   */
  public abstract void setValue(TraitValue value);

  /**
   * Removes the attribute value, if the trait is associated with an attribute.
   * This method does not have any effect if the trait is not associated
   * with an attribute.
   */
  protected void removeAttributeValue() {
    if (this.attributeDescriptor != null) {
      // Writes the descriptor's empty format, which clears the attribute on every element in the
      // list.
      this.formatting.setFormat(attributeDescriptor.getEmptyFormat());
      performOperation();
    }
  }

  /**
   * Removes the style property value, if the trait is associated with a style
   * property. This method does not have any effect if the trait is not associated
   * with a style property.
   */
  protected void removeStyleValue() {
    if (this.styleDescriptor != null) {
      this.formatting.setFormat(styleDescriptor.getEmptyFormat());
      performOperation();
    }
  }
  
  /**
   * Apply the formatting operation to the current elements list.
   */
  protected void performOperation() {
  	// A null list (unknown type, or table columns with no caret) makes every write do nothing.
  	if (elementsList != null) {
  	  formatting.setElementList(elementsList);
      formatting.performEditOperation();	
  	}
  }

  /**
   * Set the element list the trait handler should use
   * 
   * @param elements
   */
  public void setElements(ElementList elements) {
    this.elementsList = elements;
  }

  /**
   * Updates the elements this trait handler works on based on the type specified
   * when the handler was created.
   */
  public void updateElementsByType() {
  	// Rebuilds the list from the current editor state; elements set with setElements are replaced.
  	setElements(createElementList(elementType));
  }

  /**
   * Returns the element list this trait handler works on
   */
  public ElementList getElements() {
    return this.elementsList;
  }

  public void setFormatProvider(FormatProvider formatProvider) {
    this.formatProvider = formatProvider;
  }

  public FormatProvider getFormatProvider() {
    return this.formatProvider;
  }

  public void setFormatting(FormattingOperation formatting) {
    this.formatting = formatting;
  }

  public FormattingOperation getFormatting() {
    return this.formatting;
  }

  /**
   * Specifies whether style properties are preferred over attributes. It is
   * possible that a style property and an attribute specify different values
   * for a trait. The get- and setValue methods of this trait access the
   * style property or the attribute, depending on the value of this property.
   *
   * @param preferStyle true if style properties are preferred, false if
   * attributes are preferred.
   */
  public void setPreferStyle(boolean preferStyle) {
    this.preferStyle = preferStyle;
  }

  /**
   * Returns whether style properties are preferred over attributes.
   * @return true if style properties are preferred over attributes, otherwise
   * false.
   */
  public boolean isPreferStyle() {
    return this.preferStyle;
  }

  public XMLEditorKit getEditorKit() {
  	return this.editorKit;
  }
  
  /**
   * Inner class, so each value is bound to the handler that created it.
   */
  public abstract class TraitValue {

    protected TraitValue() {
      super();
    }

    public abstract boolean isUndefined();

  }

}
