package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Edit operation that labels block fragments with text and applies a URL anchor format, then extra
 * formats.
 */
public class HyperlinkInsertion extends EditOperation {

  private ElementList elementList;
  private String text;
  private String url;
  private boolean applyInlineFormats;
  private List formatList;

  private XMLEditorKit currentEditorKit;
  private ArrayList boundaryContainerLists;
  private Replacement replacement;
  private InlineFormatting formatting;

  /**
   * Constructs a new HyperlinkInsertion.
   */
  public HyperlinkInsertion() {
    this(null);
  }

  /**
   * Constructs a new HyperlinkInsertion for the given editor kit.
   */
  public HyperlinkInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Hyperlink Insertion");
  }

  // *******************************************************************************************
  // * CONFIGURATION
  // *******************************************************************************************

  /**
   * Sets the element list to use for inserting the hyperlink. It must contain BlockFragmentLists
   * and may be empty.
   *
   * @param elementList the elementList to set.
   */
  public void setElementList(ElementList elementList) {
    this.elementList = elementList;
  }

  /**
   * Returns the element list used to insert the hyperlink.
   *
   * @return the elementList.
   */
  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets the text for the hyperlink.
   *
   * @param text the text to set.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Returns the text for the hyperlink.
   *
   * @return the text.
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the URL for the hyperlink.
   *
   * @param url the url to set.
   */
  public void setURL(String url) {
    this.url = url;
  }

  /**
   * Returns the URL for the hyperlink.
   *
   * @return the url.
   */
  public String getURL() {
    return url;
  }

  /**
   * Sets a List of format objects that will be applied to the hyperlink.
   *
   * @param formatList the formatList to set.
   */
  public void setFormatList(List formatList) {
    this.formatList = formatList;
  }

  /**
   * Returns a List of format objects that will be applied to the hyperlink.
   *
   * @return the formatList.
   */
  public List getFormatList() {
    return formatList;
  }

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  /**
   * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.edf.XMLEditorKit)
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    if (replacement != null) {
      replacement.setEditorKit(editorKit);
    }
    if (formatting != null) {
      formatting.setEditorKit(editorKit);
    }
  }

  // *******************************************************************************************
  // * EDIT OPERATION
  // *******************************************************************************************

  /**
   * Inserts or updates the hyperlink's label and applies the hyperlink format to the label.
   * Finally the formats of the format list are applied to the label.
   */
  public void performEditOperation() {
    prepareEdit();
    try {
      currentEditorKit = getEditorKit();
      // Without a URL or an element list nothing is done; an empty list is allowed and also does
      // nothing.
      if (elementList != null && url != null) {
        int size = elementList.getSize();

        if (size > 0) {
          addBoundaryContainerList();
          String displayLabel = resolveText();
          // Only the first fragment list has its text replaced; every list is formatted
          // afterwards.
          if (needsTextUpdate(displayLabel)) {
            replaceFragmentText((BlockFragmentList) elementList.getElementAt(0), displayLabel);
          }

          for (int i = 0; i < size; i++) {
            BlockFragmentList currList = (BlockFragmentList) elementList.getElementAt(i);
            applyFormatting(currList.getBlock(), currList.getFragment());
          }
        }
      }
    } finally {
      resetState();
    }
  }

  /**
   * For a single collapsed fragment list, text without content falls back to the URL. Otherwise
   * null text keeps the current label and only empty text uses the URL.
   */
  private String resolveText() {
    String displayLabel = null;
    if (elementList.getSize() > 0) {
      if (currentEditorKit.getInlineToolkit().getSingleCollapsedBFL(elementList) != null) {
        if (StringToolkit.hasContent(text)) {
          displayLabel = text;
        } else {
          displayLabel = url;
        }
      } else {
        if (text != null) {
          if (text.length() > 0) {
            displayLabel = text;
          } else {
            displayLabel = url;
          }
        }
      }
    }
    return displayLabel;
  }

  /**
   * Replaces the text only when a current label exists and differs; a null current label means no
   * replacement.
   */
  private boolean needsTextUpdate(String displayLabel) {
    boolean doUpate = false;
    if (StringToolkit.hasContent(displayLabel)) {
      String currLabel = currentEditorKit.getReferenceToolkit().getHyperlinkText(elementList);
      if (currLabel != null) {
        if (!currLabel.equals(displayLabel)) {
          doUpate = true;
        }
      }
    }
    return doUpate;
  }

  private void replaceFragmentText(BlockFragmentList currList, String text) {
    if (currList != null && StringToolkit.hasContent(text)) {
      Range range = currList.getFragment();
      if (range != null) {
        // Unlocks the block's boundary containers before the replacement edits its text.
        BoundaryContainer.lock(currList.getBlock(), false);
        ensureReplacement();
        replacement.setRange(range);
        replacement.setNodeByString(text);
        // Inline formats are carried over only when the fragment is collapsed and the list has at
        // most one entry.
        replacement.setApplyInlineFormats(isCollapsedSingleFragment(currList));
        replacement.setIgnoreReadOnly(getIgnoreReadOnly());
        replacement.setRecorder(getRecorder());
        replacement.performEditOperation();
      }
    }
  }

  private boolean isCollapsedSingleFragment(BlockFragmentList currList) {
    if (currList != null && (currList.isEmpty() || currList.size() == 1)) {
      Range range = currList.getFragment();
      return (range != null) ? range.getCollapsed() : false;
    }
    return false;
  }

  private void applyFormatting(Block block, Range fragment) {
    if (block != null && fragment != null) {
      FormatDescriptor anchorIdDescriptor = currentEditorKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor();

      ensureFormatting();
      formatting.setBlock(block);
      formatting.setRange(fragment);
      formatting.setIgnoreReadOnly(getIgnoreReadOnly());
      // Type 1 applies the anchor id built from the URL; type 0 is then used for the extra
      // formats.
      formatting.setType(1);
      formatting.setFormat(anchorIdDescriptor.getFormat(url));
      formatting.setRecorder(getRecorder());
      formatting.performEditOperation();
      if (formatList != null) {
        formatting.setType(0);
        int size = formatList.size();
        for (int i = 0; i < size; i++) {
          formatting.setFormat((Format) formatList.get(i));
          formatting.performEditOperation();
        }
      }
    }
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    CaretContextInfo caretInfo = new CaretContextInfo();
    // Dot adjustment of 1 for the caret after the operation.
    caretInfo.setDotAdjustment(1);
    return caretInfo;
  }

  private final void prepareEdit() {
  }

  private final void resetState() {
    currentEditorKit = null;
    // The list is cleared but kept, because the replacement and formatting objects hold the same
    // list by reference.
    if (boundaryContainerLists != null) {
      boundaryContainerLists.clear();
    }
  }

  private final void addBoundaryContainerList() {
    if (boundaryContainerLists == null) {
      boundaryContainerLists = new ArrayList();
    }
    List boundaryContainers = getBoundaryContainerList();
    if (boundaryContainers != null) {
      boundaryContainerLists.add(boundaryContainers);
    }
  }

  private final void ensureReplacement() {
    if (replacement == null) {
      replacement = new Replacement(currentEditorKit);
      replacement.setBoundaryContainerList(boundaryContainerLists);
    }
  }

  /**
   * Ensures the configuration of the private inline formatting.
   */
  private final void ensureFormatting() {
    if (formatting == null) {
      formatting = new InlineFormatting(currentEditorKit);
      formatting.setBoundaryContainerList(boundaryContainerLists);
    }
  }
}
