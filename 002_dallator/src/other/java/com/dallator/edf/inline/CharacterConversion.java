/*
 * An edit operation that rewrites characters in selected text with a CaseConverter chosen by mode.
 * Its target comes from one of three exclusive sources: a single range (optionally narrowed to one
 * block), an array of ranges, or a ready list of block fragment lists. doEdit gathers
 * BlockFragmentLists and, for each one, builds a TextCollector that joins the visited text and
 * notes each fragment's offset within it. Converters needing word or sentence context see the
 * whole block this way. Changed characters are written back into their text nodes and, outside
 * comment bodies, recorded through a reusable change object. The editor kit, toolkit and target
 * list live only for one doEdit run.
 */
package com.dallator.edf.inline;

import com.dallator.editor.RangeFinder;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Strings;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.text.TextRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Converts block fragments from lower case to upper case letters and vice versa.
 */
public class CharacterConversion extends EditOperation
{
  /**
   * mode starts at MODE_NONE; that value, or any unlisted one, gives no converter, so doEdit
   * changes nothing.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_UPPER_CASE = 1;
  public static final int MODE_LOWER_CASE = 2;
  public static final int MODE_SWAP_CASE = 3;
  public static final int MODE_SENTENCE_CASE = 4;
  public static final int MODE_WORD_CASE = 5;
  public static final int MODE_SYMBOL_FONT = 6;

  // target objects
  private Range selectionRange;
  /**
   * Each target setter clears the other sources, so whichever was set last decides what doEdit
   * converts.
   */
  private Range[] ranges;
  /**
   * Narrows selectionRange to this block; it is ignored for ranges and element lists.
   */
  private BlockRange block;
  private SelectionListModel elementList;

  // miscellaneous
  private int mode;
  /**
   * Set at the start of doEdit and cleared in cleanup, so private helpers may only run inside
   * doEdit.
   */
  private XMLEditorKit activeKit;
  private InlineToolkit inlineToolkit;

  // change recording
  private ArrayList changeTargets;
  /**
   * Created on the first recorded change and reused by later changes and runs.
   */
  private ChangeInsertion changeRecorder;


  public CharacterConversion()
  {
    this(null);
  }


  public CharacterConversion(XMLEditorKit editorKit)
  {
    super(editorKit, "Character Conversion");
  }


  public void setSelectionRange(Range selectionRange)
  {
    this.selectionRange = selectionRange;
    ranges = null;
    elementList = null;
  }


  public Range getSelectionRange()
  {
    return selectionRange;
  }


  public void setRanges(Range[] ranges)
  {
    this.ranges = ranges;
    selectionRange = null;
    elementList = null;
  }


  public Range[] getRanges()
  {
    return ranges;
  }


  /**
   * Drops an element list but keeps a range or range array, so a block can be set before or after
   * setSelectionRange.
   */
  public void setBlock(BlockRange block)
  {
    this.block = block;
    elementList = null;
  }


  public BlockRange getBlock()
  {
    return block;
  }


  public void setElementList(SelectionListModel elementList)
  {
    this.elementList = elementList;
    selectionRange = null;
    ranges = null;
    block = null;
  }


  public SelectionListModel getElementList()
  {
    return elementList;
  }


  public void setMode(int mode)
  {
    this.mode = mode;
  }


  public int getMode()
  {
    return mode;
  }


  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);

    // Passes the new kit to an existing recorder, so it does not keep writing through the old one.
    if (changeRecorder != null)
    {
      changeRecorder.setEditorKit(editorKit);
    }
  }


  /**
   * Executes the character conversion
   */
  @Override
  public void doEdit()
  {
    prepare();

    try
    {
      // With no target set, only cleanup runs.
      if ((selectionRange != null) || (ranges != null) || (elementList != null))
      {
        activeKit = getEditorKit();
        inlineToolkit = activeKit.getInlineToolkit();

        ArrayList fragments = collectFragments();

        if (fragments != null)
        {
          CaseConverter converter = createConverter();

          if (converter != null)
          {
            initChangeTargets();
            // Only the explicitly set block is paused; it is flushed once and re-enabled in
            // finally, even if a conversion throws.
            if (block != null)
              block.setUpdatesEnabled(false);

            try
            {
              int size = fragments.size();
              for (int i = 0; i < size; i++)
              {
                convertBlockFragments((BlockFragmentList) fragments.get(i), converter);
              }
            }
            finally
            {
              if (block != null)
              {
                block.flushUpdates();
                block.setUpdatesEnabled(true);
              }
            }
          }
        }
      }
    }
    finally
    {
      cleanup();
    }
  }


  private void convertBlockFragments(BlockFragmentList fragments, CaseConverter converter)
  {
    // Builds the text of this list's block, or only of its fragments, depending on whether the
    // converter needs word or sentence boundaries.
    TextCollector textCollector = collectText(fragments, converter.needsBoundaries());
    int size = fragments.size();

    if (size > 0)
    {
      // Check if we're inside a comment
      BlockRange block = fragments.getBlock();
      // Edits inside a comment body are applied but not recorded as tracked changes.
      boolean isCommentChange = (getCommentToolkit().getCommentBodyForElement(block) != null);

      for (int i = 0; i < size; i++)
      {
        CaretRange sourceRange = (CaretRange) fragments.get(i);
        Node textNode = DomDisplayUtils.getTextNode(sourceRange);

        if (textNode != null)
        {
          // Holds the fragment's position in the collected text; null means the collector never
          // placed it, and the fragment is skipped.
          TextRange textSourceRange = textCollector.getRange(i);

          if (textSourceRange != null)
          {
            String convertedValue = convertNodeText(converter, textCollector, textNode, sourceRange.getStartOffset(), textSourceRange.index, textSourceRange.getEnd());

            if (convertedValue != null)
            {
              // perform update
              textNode.setNodeValue(convertedValue);

              // record change
              if (!isCommentChange)
              {
                recordChange(sourceRange);
              }
            }
          }
        }
      }
    }
  }


  private String convertNodeText(CaseConverter converter, TextSource2 source, Node textNode, int sourceOffset, int textOffset, int textEnd)
  {
    String nodeText = textNode.getNodeValue();

    if (Strings.isNotEmpty(nodeText) && !converter.isEligible(source, textNode))
    {
      StringBuffer buffer = null;
      // Converts position by position. For example, a fragment starting at node offset 4 and
      // spanning collected offsets 10 to 13 compares collected characters 10, 11 and 12 with node
      // characters 4, 5 and 6.
      int limit = textEnd - textOffset;

      for (int i = 0; i < limit; i++)
      {
        char character = converter.convertChar(source, textOffset + i);

        // check for changes
        if (character != nodeText.charAt(sourceOffset + i))
        {
          if (buffer == null)
          {
            // The copy is made only at the first differing character, so an unchanged node
            // allocates nothing and yields null.
            buffer = new StringBuffer(nodeText);
          }

          // record change
          buffer.setCharAt(sourceOffset + i, character);
        }
      }

      if (buffer != null)
      {
        nodeText = buffer.toString();

        return nodeText;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }


  private ArrayList collectFragments()
  {
    ArrayList result = new ArrayList();

    if (selectionRange != null)
    {
      if (block != null)
      {
        // With a block set, only that block's part of the range is collected, as a single list.
        BlockFragmentList fragments = new BlockFragmentList(new ArrayList());
        fragments.setBlock(block);
        fragments.setRange(selectionRange);

        inlineToolkit.collectFragments(block, selectionRange, fragments, false);

        result.add(fragments);
      }
      else
      {
        // Without a block, the toolkit splits the range into one list per block it touches.
        inlineToolkit.collectBlockFragmentLists(selectionRange, result, false);
      }
    }
    else if (ranges != null)
    {
      inlineToolkit.collectBlockFragmentLists(ranges, result, false);
    }
    else if (elementList != null)
    {
      GeneralUtils.copyToCollection(elementList, result, false);
    }

    // Unless silent, fragments with the restricted flag are removed from every list before
    // conversion.
    if (!isSilent())
    {
      // remove ineligible fragments
      int size = result.size();
      for (int i = 0; i < size; i++)
      {
        inlineToolkit.removeRestrictedFragments((BlockFragmentList) result.get(i), CssFlagMatcher.RESTRICTED);
      }
    }

    // Null tells doEdit there is nothing to convert; lists emptied by the restriction filter still
    // count as entries.
    if (result.isEmpty())
    {
      return null;
    }
    else
    {
      return result;
    }
  }


  private CaseConverter createConverter()
  {
    switch (mode)
    {

      case MODE_UPPER_CASE:
        return new CaseConverter.UpperCaseConverter();

      case MODE_LOWER_CASE:
        return new CaseConverter.LowerCaseConverter();

      case MODE_SWAP_CASE:
        return new CaseConverter.SwapCaseConverter();

      case MODE_SENTENCE_CASE:
        return new CaseConverter.SentenceCaseConverter();

      case MODE_WORD_CASE:
        return new CaseConverter.WordCaseConverter();

      case MODE_SYMBOL_FONT:
        return new CaseConverter.SymbolFontConverter(activeKit);

      default:
        return null;
    }
  }


  private TextCollector collectText(BlockFragmentList fragments, boolean extended)
  {
    // The collector is handed to the finder as its filter; it gathers text and positions as a side
    // effect while each fragment is visited.
    TextCollector collector = new TextCollector(activeKit, fragments);
    BlockRange block = fragments.getBlock();
    RangeFinder finder = activeKit.getEditableElementIterator();

    if (extended)
    {
      // search in block range
      finder.matchesInRange(block, block.getContentRange(), ResizeFlags.LEFT_ALIGNED, collector, false, false);
    }
    else
    {
      // search in content fragments
      int size = fragments.size();
      for (int i = 0; i < size; i++)
      {
        finder.matchesInRange(block, (Range) fragments.get(i), ResizeFlags.LEFT_ALIGNED, collector, false, false);
      }
    }

    return collector;
  }


  // change recording
  private void recordChange(Range sourceRange)
  {
    ChangeOptions options = getRecorder();

    // No recorder options, or miscellaneous changes switched off, means the text is changed but
    // not recorded.
    if (options != null)
    {
      // write change descriptor
      if (options.getMiscellaneousChangesEnabled())
      {
        // create change object
        ensureChangeRecorder();

        // assign range
        changeRecorder.setRange(sourceRange);

        // write
        changeRecorder.setChangeOptions(options);
        // Each changed fragment gets its own doEdit on the shared recorder, with that fragment as
        // its range.
        changeRecorder.doEdit();
      }
    }
  }


  @Override
  protected CaretEditObserver createCaretLink()
  {
    return new CaretSelectionOperation();
  }


  private void prepare()
  {
  }


  private void cleanup()
  {
    activeKit = null;
    inlineToolkit = null;

    // The list is emptied rather than dropped, so the same object is refilled next run.
    if (changeTargets != null)
    {
      changeTargets.clear();
    }
  }


  private void initChangeTargets()
  {
    if (changeTargets == null)
    {
      changeTargets = new ArrayList();
    }
    else
    {
      changeTargets.clear();
    }

    // Items come first, then either the single range or the whole range array; an element-list
    // target contributes items only.
    List items = readItems();

    if (items != null)
    {
      changeTargets.add(items);
    }

    if (selectionRange != null)
    {
      changeTargets.add(selectionRange);
    }
    else if (ranges != null)
    {
      changeTargets.add(ranges);
    }
  }


  private void ensureChangeRecorder()
  {
    if (changeRecorder == null)
    {
      changeRecorder = new ChangeInsertion(activeKit);
      changeRecorder.setTargets(changeTargets);
      changeRecorder.setInternal(true);
      changeRecorder.setChangeType("ro-edf-change");
    }
  }

  // private classes

  /**
   * Collects the characters to be changed and the position of each
   * fragment within the collected text.
   */
  static class TextCollector implements InlineFragmentFilter, TextSource2
  {
    private XMLEditorKit editorKit;
    private List fragments;
    /**
     * Index of the next fragment still waiting for its position in the collected text.
     */
    private int fragmentIndex;
    /**
     * Grows while fragments are visited; getText sets it to null, so accepts must not run after
     * getText.
     */
    private StringBuffer text;
    private ArrayList ranges;
    private String cachedText;

    public TextCollector(XMLEditorKit editorKit, List fragments)
    {
      text = new StringBuffer();
      ranges = new ArrayList();
      this.editorKit = editorKit;
      this.fragments = fragments;
    }


    @Override
    public boolean accepts(BlockRange block, CaretRange fragment)
    {
      CaretRange currentFragment = currentNode();
      Node sourceNode = DomDisplayUtils.getContainerNode(currentFragment);
      Node checkNode = DomDisplayUtils.getContainerNode(fragment);

      // When the visited fragment's container node matches the next unplaced fragment's container,
      // that fragment's position is the text collected so far plus its start offset in the node.
      // For example, after 12 characters, a fragment at node offset 3 gets index 15. This works
      // because the node's own text is appended just after.
      if ((sourceNode != null) && (checkNode == sourceNode))
      {
        TextRange collectedRange = new TextRange();
        collectedRange.index = text.length() + currentFragment.getStartOffset();
        collectedRange.count = currentFragment.getLength();
        ranges.add(collectedRange);
        fragmentIndex++;
      }

      Node contentNode = fragment.getContentNode();
      if (contentNode != null)
      {
        text.append(contentNode.getNodeValue());
      }
      else
      {
        // Each non-text fragment adds exactly one character, a newline for line breaks and a
        // no-break space otherwise, so later offsets stay aligned.
        if (editorKit.isLineBreakElement(fragment))
        {
          text.append('\n');
        }
        else
        {
          text.append('\u00a0');
        }
      }

      // Never accepts; collecting is the only purpose of this filter.
      return false;
    }


    private CaretRange currentNode()
    {
      CaretRange currentFragment;

      if ((fragments != null) && (fragmentIndex < fragments.size()))
      {
        currentFragment = (CaretRange) fragments.get(fragmentIndex);
      }
      else
      {
        currentFragment = null;
      }

      return currentFragment;
    }


    public String getText()
    {
      if (cachedText == null)
      {
        // Built once on first use; later calls return the cached string.
        cachedText = text.toString();
        text = null;
      }

      return cachedText;
    }


    public TextRange getRange(int fragmentIndex)
    {
      TextRange currentRange;

      // Fragments that never matched a container have no entry, so indexes at or beyond the placed
      // count give null.
      if ((ranges != null) && (fragmentIndex < ranges.size()))
      {
        currentRange = (TextRange) ranges.get(fragmentIndex);
      }
      else
      {
        currentRange = null;
      }

      return currentRange;
    }


    /**
     * @see CharSequence#length()
     */
    @Override
    public int length()
    {
      return getText().length();
    }


    /**
     * @see CharSequence#charAt(int)
     */
    @Override
    public char charAt(int index)
    {
      return getText().charAt(index);
    }


    /**
     * @see CharSequence#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(int start, int end)
    {
      return getText().subSequence(start, end);
    }


    /**
     * @see TextSource2#segmentAt(int)
     */
    @Override
    public String segmentAt(int index)
    {
      return null;
    }
  }
}
