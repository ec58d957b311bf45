package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.WrapInserter;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.RangeUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * EditOperation to apply one or more <code>FormatValue</code>s either to an
 * <code>Element</code> or to a <code>Range</code>.
 * <p>
 * For usage, set the target (<code>Element</code> or <code>Range</code>) and
 * format using the provided setter methods, then call <code>doEdit()</code>.
 */
public class ElementFormattingOperation2 extends EditOperation
{
  /**
   * Exactly one of element and range is set at a time; each setter clears the other, so
   * applyFormat treats the element as taking precedence only by construction.
   */
  private Element element;
  private Range range;
  /**
   * Exactly one of format and formats is set at a time; doEdit applies the single format when it
   * is set and ignores the list.
   */
  private FormatValue format;
  private List formats;
  /**
   * Set by applyToNode or the block operation; recordChange runs only when it is true. It is never
   * cleared between list entries, so once one format changes something, later entries also record.
   */
  private boolean modified;
  /**
   * Held only for the duration of doEdit and cleared in the finally block, so helper methods must
   * not be called outside an edit.
   */
  private XMLEditorKit activeKit;
  private BlockFormatAction blockOp;
  private WrapInserter elementWrapOp;
  private ChangeInsertion changeOp;

  /**
   * Default Constructor for the <code>ElementFormattingOperation2</code>.
   * Creates a new instance based on a <code>null</code> source.
   */
  public ElementFormattingOperation2()
  {
    this(null);
  }

  /**
   * Creates a new instance attached to the given Editor Kit.
   * 
   * @param editorKit
   *          Editor Kit to associate new instance with.
   */
  public ElementFormattingOperation2(XMLEditorKit editorKit)
  {
    super(editorKit, "Element Formatting");
  }

  /**
   * Sets the Element to format, with withdrawing any former Range setting.
   * 
   * @see #setRange
   * 
   * @param element
   *          Element to set to format, or <code>null</code> to unset this
   *          property.
   */
  public void setElement(Element element)
  {
    this.element = element;
    range = null;
  }

  /**
   * Returns the Element that is to be formatted.
   * 
   * @return Element to be formatted, <code>null</code> if not set.
   */
  public Element getElement()
  {
    return element;
  }

  /**
   * Sets the Range to format, with withdrawing any former Element setting.
   * 
   * @see #setElement
   * 
   * @param range
   *          Range to set to format, or <code>null</code> to unset this
   *          property.
   */
  public void setRange(Range range)
  {
    this.range = range;
    element = null;
  }

  /**
   * Sets the FormatValue that is to be applied, with withdrawing any former
   * list of FormatValues.
   * 
   * @see #setFormats
   * 
   * @param format
   *          FormatValue to set, <code>null</code> to unset this property.
   */
  public void setFormat(FormatValue format)
  {
    this.format = format;
    formats = null;
  }

  /**
   * Returns the FormatValue stored with this operation.
   * 
   * @see #getFormats
   * 
   * @return FormatValue set, or <code>null</code> if not set.
   */
  public FormatValue getFormat()
  {
    return format;
  }

  /**
   * Sets the FormatValues that are to be applied, with withdrawing any former
   * single FormatValue. The provided List is assumed to contain only
   * FormatValue objects, and it is up to the code assigning it to assert this
   * property.
   * 
   * @see #setFormat
   * 
   * @param formats
   *          List of FormatValues to set, <code>null</code> to unset this
   *          property.
   */
  public void setFormats(List formats)
  {
    this.formats = formats;
    format = null;
  }

  /**
   * Returns the FormatValues stored with this operation.
   * 
   * @see #getFormat
   * 
   * @return List of FormatValues set, or <code>null</code> if not set.
   */
  public List getFormats()
  {
    return formats;
  }

// ---------------------------------------------------- identity ---

  /**
   * Changes the associated Editor Kit, affecting other operations it relies
   * on.
   * 
   * @param editorKit
   *          Editor Kit to associate with this instance.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    // Helper operations are created lazily with the kit active at that time, so they must be moved
    // to the new kit here or they keep editing the old one.
    super.setEditorKit(editorKit);
    if (blockOp != null)
      blockOp.setEditorKit(editorKit);
    if (elementWrapOp != null)
      elementWrapOp.setEditorKit(editorKit);
    if (changeOp != null)
      changeOp.setEditorKit(editorKit);
  }

  public boolean isModified()
  {
    return modified;
  }

// ---------------------------------------------------- editing ---

  /**
   * Applies the single FormatValue, or else each FormatValue of the list, to
   * the Element or Range set.
   */
  @Override
  public void doEdit()
  {
    // Cleared once per edit, not per format; with a list, modified reports whether any entry
    // changed the target.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (format != null) {
        applyFormat(format);
      }
      else if (formats != null) {
        int count = formats.size();
        for (int i = 0; i < count; i++) {
          // The list is assumed to contain only FormatValue objects; any other entry throws
          // ClassCastException mid-edit, after earlier formats have already been applied.
          applyFormat((FormatValue) formats.get(i));
        }
      }
    }
    finally {
      releaseKit();
    }
  }

  private void applyFormat(FormatValue format)
  {
    if (format != null) {
      if (element != null) {			// format the singular Element...
        // The element is replaced by the returned node because an element-type format may wrap it;
        // later formats in the list then apply to the wrapper.
        element = (Element) applyToNode(element, format);
        if (modified)
          recordChange(element);
      }
      else {								// ...or the Range
        if (range != null) {
          // Block ranges are delegated whole to the block formatting action, which records its own
          // changes through the recorder passed on here.
          if (range instanceof BlockRange) {
            ensureBlockOp();
            blockOp.setBlockRange((BlockRange) range);
            blockOp.setFormat(format);
            blockOp.setItems(getItems());
            blockOp.setSilent(isSilent());
            blockOp.setRecorder(getRecorder());
            blockOp.doEdit();
            modified = blockOp.isModified();
          }
          else {
            // Plain ranges are formatted on their common node only; with no common node nothing
            // happens.
            Node common = RangeUtils.getCommonNode(range);
            if (common != null) {
              Node applied = applyToNode(common, format);
              if (modified)
                recordChange(applied);
              // Reselects the applied node so the range covers a wrapper created by the format
              // rather than the old node.
              range.selectNode(applied);
            }
          }
        }
      }
    }
  }

  private Node applyToNode(Node node, FormatValue format)
  {
    // Restricted nodes are skipped unless the operation runs silently.
    if (node != null
        && (isSilent() || !activeKit.isRestrictedNode(node, false, RestrictionSets.DEFAULT))) {
      // Only a node that already has a format of this type that differs from the requested one is
      // touched; equal or absent formats leave the node and modified unchanged.
      if (needsFormat(format, node)) {
        if (format.isValid()) {
          String name = format.getName();
          // Element-type formats wrap the node in a new element named by the format, except for
          // the document root, which is formatted in place.
          if (format.getFormatType().isElementType()
              && !activeKit.hasDocumentRootName(node)) {
            ensureElementWrapOp();
            elementWrapOp.setNode(node);
            elementWrapOp.setElementName(name);
            elementWrapOp.setReadItems(readItems());
            elementWrapOp.doEdit();
            node = elementWrapOp.getWrappedNode();
          }
          format.applyTo(node);
          modified = true;
        }
        else if (format.isRemovable()) {
          format.removeFrom(node);
          modified = true;
        }
      }
    }
    return node;
  }

  /**
   * Checks for the given Node a preexisting formatting of the same type, and
   * whether the given FormatValue differs from it.
   * 
   * @param format
   *          FormatValue to apply
   * @param node
   *          Node to be formatted
   * @return <code>true</code> if the Node has a formatting of that type which
   *         differs from the FormatValue, <code>false</code> otherwise.
   */
  private boolean needsFormat(FormatValue format, Node node)
  {
    FormatValue old = activeKit.getFormatForNode(node, format.getFormatType());
    // A null result means the node has no format of this type, and then no change is made.
    return old != null && !old.equals(format);
  }

  private void recordChange(Node node)
  {
    if (node != null) {
      ChangeOptions options = getRecorder();
      if (options != null
          && options.getMiscellaneousChangesEnabled()
          && getCommentToolkit().getCommentBodyForNode(node) == null) {
        ensureChangeOp();
        changeOp.setItems(getItems());
        changeOp.setSilent(isSilent());
        // The change mark covers exactly the formatted node, or its wrapper.
        changeOp.setRange(new CaretRange(node));
        changeOp.setRecorder(options);
        changeOp.doEdit();
      }
    }
  }

  /**
   * Creates the <code>CaretEditObserver</code> for this operation.
   * 
   * @return New instance of the required CaretLink.
   */
  @Override
  protected CaretEditObserver createCaretLink()
  {
    return new CaretSelectionOperation();
  }

  /**
   * Resets the state attributes of the instance before performing the
   * attribute changes of this operation.
   */
  private void resetModified()
  {
    modified = false;
  }

  /**
   * Releases the kit reference after operation.
   */
  private void releaseKit()
  {
    activeKit = null;
  }

// ---------------------------------------------------- creation ---

  private void ensureBlockOp()
  {
    if (blockOp == null) {
      blockOp = new BlockFormatAction(activeKit);
    }
  }

  private void ensureElementWrapOp()
  {
    if (elementWrapOp == null) {
      elementWrapOp = new WrapInserter(activeKit);
      // Runs silently because the wrapping is part of this formatting step, not a separate user
      // edit.
      elementWrapOp.setSilent(true);
    }
  }

  private void ensureChangeOp()
  {
    if (changeOp == null) {
      changeOp = new ChangeInsertion(activeKit);
      changeOp.setChangeType("ro-edf-change");
    }
  }
}
