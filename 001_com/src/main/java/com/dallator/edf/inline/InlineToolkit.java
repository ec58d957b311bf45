package com.dallator.edf.inline;

import com.dallator.util.font.TextFont;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentCollector;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This is the toolkit for inline operations.
 */
public class InlineToolkit extends BaseToolkit
{
  //######################################################################################
  //# Inner Class: InsertStringAction
  //######################################################################################

  /**
   * This class attempts to insert a custom string obtained from either the action command key
   * or the action event.
   */
  public static class InsertStringAction extends DefaultXMLAction
  {
    //******************************************************
    //** Members
    //******************************************************

    private ElementEditabilityRequirement editabilityRequirement;

    //******************************************************
    //** Constructor
    //******************************************************

    /**
     * Constructs an InsertStringAction with the specified name, editor kit, and action key.
     * @param name the action name
     * @param editorKit the editor kit
     * @param actionKey the action key code for the action
     */
    public InsertStringAction(String name, XMLEditorKit editorKit, String actionKey)
    {
      this(name, editorKit, actionKey, null);
    }

    /**
     * Constructs an InsertStringAction with the specified name, editor kit, action key,
     * and action command key.
     * @param name the action name
     * @param editorKit the editor kit
     * @param actionKey the action key code for the action
     * @param actionCommandKey the permanently associated action command key
     */
    public InsertStringAction(String name, XMLEditorKit editorKit, String actionKey, String actionCommandKey)
    {
      super(name, true, editorKit, actionKey, 39);
      editabilityRequirement = new ElementEditabilityRequirement();

      setActionCommandKey(actionCommandKey);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //******************************************************
    //** init()
    //******************************************************

    public void init()
    {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    //******************************************************
    //** release()
    //******************************************************

    public void release()
    {
      super.release();
      editabilityRequirement.setElementList(null);
    }

    //******************************************************
    //** actionPerformedImpl(ActionEvent)
    //******************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      String string = getActionString(e);
      insertString(string);
    }

    //******************************************************
    //** insertString(String)
    //******************************************************

    protected void insertString(String str)
    {
      if (StringToolkit.hasContent(str))
      {
        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null)
        {
          Insertion insertion = new Insertion(editorKit);
          insertion.setNodeByString(str);
          insertion.setPresentationName(getName());
          insertion.setApplyInlineFormats(true);
          insertion.setInlineDeanonymization(1);
          insertion.setCaretUpdate(3);
          insertion.setRecorderByChangeToolkit();
          insertion.perform();
        }
      }
    }

    //******************************************************
    //** getActionString(ActionEvent)
    //******************************************************

    private String getActionString(ActionEvent e)
    {
      String actionCommandKey = getActionCommandKey();
      if (StringToolkit.hasContent(actionCommandKey))
        return actionCommandKey;
      else
      {
        String actionCommand = e.getActionCommand();
        if (StringToolkit.hasContent(actionCommand))
          return actionCommand;
        else
          return null;
      }
    }
  }

  //##################################################################################
  //# Inner Class: DefaultKeyTypedAction
  //##################################################################################

  /**
   * This is the default action when the user types something.
   */
  public static class DefaultKeyTypedAction extends InsertionAction
  {
    //******************************************************
    //** Members
    //******************************************************

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastWasWhitespace;

    //******************************************************
    //** Constructor
    //******************************************************

    public DefaultKeyTypedAction(String name, XMLEditorKit editorKit, String actionKey)
    {
      super(name, true, editorKit, actionKey);
    }

    //******************************************************
    //** init()
    //******************************************************

    protected void init()
    {
      super.init();
      Insertion insertion = getInsertion();
      insertion.setInlineDeanonymization(1);
      insertion.setStartUndoType(1);
      insertion.setEndUndoType(1);
      insertion.setCaretUpdate(3);
      insertion.setRecorderByChangeToolkit();
      insertion.setUndoAutoModeId(this);
    }

    //******************************************************
    //** actionPerformedImpl(ActionEvent)
    //******************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      String actionCommand = e.getActionCommand();
      Insertion insertion = getInsertion();
      if (StringToolkit.hasContent(actionCommand))
      {
        Object autoModeId = editorKit.getUndoableEditManager().getGroupKey();
        boolean whitespace = StringToolkit.isOfType(actionCommand, StringToolkit.WHITESPACE_OR_NBSP_FILTER);
        //look if we switched from whitespace to text or vice versa
        int caretType = caret.getCaretType();
        BoundaryPoint dot = caret.getDot();
        if (whitespace != lastWasWhitespace ||
            caretType != lastCaretType ||
            caretType == 2 ||
            !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
            !SystemToolkit.objectEquals(autoModeId, insertion.getUndoAutoModeId()))
        {
          lastDot = null;
          lastWasWhitespace = whitespace;
          lastCaretType = caretType;
          insertion.performEndUndoPoint();
        }
        insertString(actionCommand, "Typing");
        lastDot = caret.getDot();
      }
    }
  }

  //##################################################################################
  //# Inner Class: DeleteNextCharacterAction
  //##################################################################################

  /**
   * Deletes the (one character length) element after the dot.
   */
  public static class DeleteNextCharacterAction extends DefaultXMLAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private static final String[] spaceAndNbspStrings = new String[]{StringToolkit.STRING_SPACE, StringToolkit.STRING_NBSP};

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastWasWhitespace;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeleteNextCharacterAction(String name, boolean enabled, XMLEditorKit editorKit, String actionKey)
    {
      super(name, enabled, editorKit, actionKey, 39);
    }

    //**************************************************************************
    //** actionPerformedImpl(ActionEvent)
    //**************************************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null)
      {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        BoundaryContainer fragment = inlineToolkit.getDotInlineFragment();
        if (fragment != null)
        {
          try
          {
            Object autoModeId = editorKit.getUndoableEditManager().getGroupKey();
            //look if we switched from whitespace to text or vice versa
            int caretType = caret.getCaretType();
            BoundaryPoint dot = caret.getDot();
            boolean whitespace = fragment.textOrCDATAFragmentEquals(spaceAndNbspStrings);
            Deletion deletion = new Deletion(editorKit);
            deletion.setRange(fragment);
            deletion.setCaretUpdate(3);
            deletion.setStartUndoType(1);
            deletion.setEndUndoType(1);
            deletion.setUndoAutoModeId(this);
            deletion.setRecorderByChangeToolkit();
            if (whitespace != lastWasWhitespace ||
                caretType != lastCaretType ||
                caretType == 2 ||
                !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
                !SystemToolkit.objectEquals(autoModeId, this))
            {
              deletion.performEndUndoPoint();
            }
            deletion.perform();
            lastDot = caret.getDot();
            lastCaretType = caret.getCaretType();
            lastWasWhitespace = whitespace;
          }
          catch (Throwable throwable)
          {
            editorKit.getLog().throwable(throwable);
          }
        }
      }
    }
  }

  //##################################################################################
  //# Inner Class: DeletePreviousCharacterAction
  //##################################################################################

  /**
   * Deletes the (one character length) element before the dot.
   */
  public static class DeletePreviousCharacterAction extends DefaultXMLAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private static final String[] spaceAndNbspStrings = new String[]{StringToolkit.STRING_SPACE, StringToolkit.STRING_NBSP};

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastWasWhitespace;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeletePreviousCharacterAction(String name, boolean enabled, XMLEditorKit editorKit, String actionKey)
    {
      super(name, enabled, editorKit, actionKey, 39);
      setFormatUpdateEnabled(false);
    }

    //**************************************************************************
    //** actionPerformedImpl(ActionEvent)
    //**************************************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null)
      {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        BlockFragment blockFragment = inlineToolkit.getDotBlockFragment();
        if (blockFragment != null)
        {
          try
          {
            Block block = blockFragment.getBlock();
            BoundaryContainer fragment = blockFragment.getFragment();
            copyInlineFormats(editorKit, block, fragment);
            Object autoModeId = editorKit.getUndoableEditManager().getGroupKey();
            //look if we switched from whitespace to text or vice versa
            int caretType = caret.getCaretType();
            BoundaryPoint dot = caret.getDot();
            boolean whitespace = fragment.textOrCDATAFragmentEquals(spaceAndNbspStrings);
            Deletion deletion = new Deletion(editorKit);
            deletion.setRange(fragment);
            deletion.setStartUndoType(1);
            deletion.setEndUndoType(1);
            deletion.setUndoAutoModeId(this);
            deletion.setRecorderByChangeToolkit();
            if (whitespace != lastWasWhitespace ||
                caretType != lastCaretType ||
                caretType == 2 ||
                !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
                !SystemToolkit.objectEquals(autoModeId, this))
            {
              deletion.performEndUndoPoint();
            }
            deletion.perform();
            lastDot = caret.getDot();
            lastCaretType = caret.getCaretType();
            lastWasWhitespace = whitespace;
          }
          catch (Throwable throwable)
          {
            editorKit.getLog().throwable(throwable);
          }
        }
      }
    }

    //******************************************************
    //** copyInlineFormats(XMLEditorKit, Block, BoundaryContainer)
    //******************************************************

    private void copyInlineFormats(XMLEditorKit editorKit, Block block, BoundaryContainer fragment)
    {
      if (block != null && fragment != null)
      {
        fragment = getTailContainer(fragment);
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        int inlineFormatCount = inlineToolkit.getInlineFormatCount();
        for (int i = 0; i < inlineFormatCount; i++)
        {
          Format inlineFormat = inlineToolkit.getInlineFormat(i);
          FormatDescriptor fd = inlineFormat.getFormatDescriptor();
          Format blockFormat = inlineToolkit.getFormatForBlockFragment(fragment, block, fd);
          if (blockFormat != null)
          {
            inlineFormat.setValueText(blockFormat.getValueText());
          }
        }
      }
    }

    //******************************************************
    //** getTailContainer(BoundaryContainer)
    //******************************************************

    private BoundaryContainer getTailContainer(BoundaryContainer fragment)
    {
      Node fragmentNode = fragment.getNodeTailFragmentNode();
      if (fragmentNode != null)
      {
        BoundaryPoint atEnd = BoundaryPoint.createLast(fragmentNode);
        return new BoundaryContainer(atEnd, atEnd);
      }
      else
        return fragment;
    }
  }

  //##################################################################################
  //# Inner Class: InsertTabAction
  //##################################################################################

  /**
   * Inserts a tab (spaces instead of the character).
   */
  public static class InsertTabAction extends InsertStringAction
  {
    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InsertTabAction(String name, boolean enabled, XMLEditorKit editorKit, String actionKey)
    {
      super(name, editorKit, actionKey, "    ");
    }
  }

  //##################################################################################
  //# Inner Class: DeleteTabAction
  //##################################################################################

  /**
   * Removes whitespace characters backwards, may be used as inverse action for inserting a tab.
   */
  public static class DeleteTabAction extends DefaultXMLAction
  {
    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeleteTabAction(String name, boolean enabled, XMLEditorKit editorKit, String actionKey)
    {
      super(name, enabled, editorKit, actionKey, 39);
    }

    //**************************************************************************
    //** actionPerformedImpl(ActionEvent)
    //**************************************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null)
      {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        Range range = inlineToolkit.getDotWhitespaceRange();
        if (range != null)
        {
          Deletion deletion = new Deletion(editorKit);
          deletion.setRange(range);
          deletion.setRecorderByChangeToolkit();
          deletion.perform();
        }
      }
    }
  }

  //##################################################################################
  //# Inner Class: InsertLineBreakAction
  //##################################################################################

  /**
   * Line-break inserting action
   */
  public static class InsertLineBreakAction extends InsertionAction
  {
    //******************************************************
    //** Constructor
    //******************************************************

    public InsertLineBreakAction(String name, XMLEditorKit editorKit, String actionKey)
    {
      super(name, true, editorKit, actionKey);
      setFormatUpdateEnabled(false);
    }

    //******************************************************
    //** actionPerformedImpl(ActionEvent)
    //******************************************************

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null)
      {
        insertNode(editorKit.createDefaultLineBreakElement(), getName());
      }
    }
  }

  //##################################################################################
  //# Inner Class: DeleteWordAction
  //##################################################################################

  /**
   * Keyboard driven delete word
   */
  public static class DeleteWordAction extends DefaultXMLAction
  {
    //##############################################################
    //## Members
    //##############################################################

    private final boolean backward;

    //##############################################################
    //## Constructor
    //##############################################################

    /**
     * Base constructor for word deletion actions
     * @param name the name
     * @param enabled the enabled state upon creation
     * @param editorKit the host editor kit
     * @param actionKey the action key for registration
     * @param backward the direction.
     */
    public DeleteWordAction(String name, boolean enabled, XMLEditorKit editorKit, String actionKey,
                            boolean backward)
    {
      super(name, enabled, editorKit, actionKey, 39);
      this.backward = backward;
      setAccelerator(SwingToolkit.getWordDeletionKeyStroke(backward));
    }

    //##############################################################
    //## actionPerformedImpl(ActionEvent)
    //##############################################################

    protected void actionPerformedImpl(ActionEvent e)
    {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null)
      {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        Caret caret = editorKit.getCaret();
        EditorComponent component = editorKit.getComponent();
        Range[] ranges = getWordDeletionRanges(inlineToolkit, caret, component);
        if (ranges != null)
        {
          Deletion deletion = new Deletion(editorKit);
          deletion.setRangeList(ranges);
          deletion.setPresentationName(getName());
          deletion.setRecorderByChangeToolkit();
          if (!backward)
            deletion.setCaretUpdate(3);
          deletion.perform();
        }
      }
    }

    //##############################################################
    //## getWordDeletionRanges(InlineToolkit, Caret, EditorComponent)
    //##############################################################

    private Range[] getWordDeletionRanges(InlineToolkit inlineToolkit, Caret caret, EditorComponent component)
    {
      if (inlineToolkit != null && caret != null && component != null)
      {
        if (caret.hasSelection())
          return caret.getSelectionList();
        else
          if (caret.hasDot())
          {
            ViewCharSequence sequence = component.getViewCharSequence();
            int index = caret.getDotIndex();
            BreakIterator wordBreakIterator = inlineToolkit.getWordBreakIterator();
            Span word = StringToolkit.getCurrentWord(sequence, index, wordBreakIterator);
            //unless we are on an edge of the word, we just delete to said edge
            if (word != null && index > word.index && index < word.getEnd())
            {
              if (backward)
                return createRange(sequence.getBoundaryPointBefore(word.index), caret.getDot());
              else
                return createRange(caret.getDot(), sequence.getBoundaryPointAfter(word.getEndIndex()));
            }
            else
            {
              Span wordSection = StringToolkit.getCurrentWordSection(sequence, index, wordBreakIterator);
              //ok, so we're somewhere on word marks. We check whether we are on the edge of a word section
              //and if so, delete to the next word section.
              if (wordSection != null && index != wordSection.index)
              {
                if (backward)
                {
                  int previousWordIndex = StringToolkit.getPreviousWord(sequence, wordSection.index, wordBreakIterator);
                  if (previousWordIndex != wordSection.index)
                  {
                    word = StringToolkit.getCurrentWord(sequence, previousWordIndex, wordBreakIterator);
                    if (word != null)
                      return createRange(sequence.getBoundaryPointBefore(word.getEnd()), caret.getDot());
                  }
                }
                else
                {
                  word = StringToolkit.getCurrentWord(sequence, wordSection.getEnd(), wordBreakIterator);
                  if (word != null)
                    return createRange(caret.getDot(), sequence.getBoundaryPointAfter(word.getEndIndex()));
                }
              }
              //otherwise delete to the relative word boundary of the selection manager
              SelectionManager selectionManager = caret.getSelectionManager();
              if (backward)
                return createRange(selectionManager.getRelativeWordBoundary(caret.getCurrentSelectionDescriptor(false), false, true), caret.getDot());
              else
                return createRange(caret.getDot(), selectionManager.getRelativeWordBoundary(caret.getCurrentSelectionDescriptor(false), true, true));
            }
          }
      }
      //fail
      return null;
    }

    //##############################################################
    //## createRange(BoundaryPoint, BoundaryPoint)
    //##############################################################

    private Range[] createRange(BoundaryPoint point1, BoundaryPoint point2)
    {
      if (point2 != null && point2.compareTo(point1) > 0)
        return new Range[]{ new BoundaryContainer(point1, point2) };
      else
        return null;
    }

  }

  //##################################################################################
  //# Inner Class: InlineFormattingAction
  //##################################################################################

  public static class InlineFormattingAction extends FormattingAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private ElementEditabilityRequirement editabilityRequirement;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InlineFormattingAction(String name, boolean enabled,
                                  XMLEditorKit editorKit, String actionKey,
                                  Format setFormat, Format removeFormat, boolean ignoreInline)
    {
      super(name, enabled, editorKit, actionKey, setFormat, removeFormat, ignoreInline,
            new InlineFormattingOperation(), editorKit.getInlineToolkit().getBlockFragmentLists());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement = new ElementEditabilityRequirement();
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //**************************************************************************
    //** init()
    //**************************************************************************

    public void init()
    {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    //**************************************************************************
    //** release()
    //**************************************************************************

    public void release()
    {
      super.release();
      editabilityRequirement.setElementList(null);
    }
  }

  //##################################################################################
  //# Inner Class: InlineFormatIterationAction
  //##################################################################################

  public static class InlineFormatIterationAction extends FormatIterationAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private ElementEditabilityRequirement editabilityRequirement;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InlineFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit,
                                       String actionKey, Format format, FormatIterator formatIterator)
    {
      super(name, enabled, editorKit, actionKey, format, formatIterator,
            new InlineFormattingOperation(), editorKit.getInlineToolkit().getBlockFragmentLists());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement = new ElementEditabilityRequirement();
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //**************************************************************************
    //** init()
    //**************************************************************************

    public void init()
    {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    //**************************************************************************
    //** release()
    //**************************************************************************

    public void release()
    {
      super.release();
      editabilityRequirement.setElementList(null);
    }
  }

  //##################################################################################
  //# Inner Class: InlineElementFormattingAction
  //##################################################################################

  public static class InlineElementFormattingAction extends FormattingAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private ElementEditabilityRequirement editabilityRequirement;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InlineElementFormattingAction(String name, boolean enabled, XMLEditorKit editorKit,
                                         String actionKey, Format setFormat, Format removeFormat, boolean ignoreInline)
    {
      super(name, enabled, editorKit, actionKey, setFormat, removeFormat, ignoreInline,
            new InlineElementFormatting(), editorKit.getInlineToolkit().getInlineElementElementList());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement = new ElementEditabilityRequirement();
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //**************************************************************************
    //** init()
    //**************************************************************************

    public void init()
    {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getInlineElementElementList());
    }

    //**************************************************************************
    //** release()
    //**************************************************************************

    public void release()
    {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  //##################################################################################
  //# Inner Class: InlineElementFormatIterationAction
  //##################################################################################

  public static class InlineElementFormatIterationAction extends FormatIterationAction
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private ElementEditabilityRequirement editabilityRequirement;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InlineElementFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit,
                                         String actionKey, Format format, FormatIterator formatIterator)
    {
      super(name, enabled, editorKit, actionKey, format, formatIterator,
            new InlineElementFormatting(), editorKit.getInlineToolkit().getInlineElementElementList());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement = new ElementEditabilityRequirement();
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //**************************************************************************
    //** init()
    //**************************************************************************

    public void init()
    {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getInlineElementElementList());
    }

    //**************************************************************************
    //** release()
    //**************************************************************************

    public void release()
    {
      super.release();
      editabilityRequirement.setElementList(null);
    }
  }

  //##################################################################################
  //# Inner Class: BlockFragmentListElementList
  //##################################################################################

  final class BlockFragmentListElementList extends AbstractCaretElementList
  {
    protected void collectForDot(Caret caret, List elementList)
    {
      Block dotBlock = caret.getDotBlock();
      BoundaryPoint dot = caret.getDot();
      BlockFragmentList blockFragmentList = getBlockFragmentList(dotBlock, dot);
      if (blockFragmentList != null)
      {
        elementList.add(blockFragmentList);
      }
    }

    protected void collectForSelection(Caret caret, List elementList)
    {
      if (caret.getSelectionType() == 1)
      {
        Range wordSelection = caret.getWordSelection();
        collectBlockFragmentLists(wordSelection, elementList, false);
      }
      else
      {
        Range[] selectionList = caret.getSelectionList();
        collectBlockFragmentLists(selectionList, elementList, false);
      }
    }

    protected void listChanged(List elementList)
    {
    }
  }

  //##################################################################################
  //# Inner Class: ContentHandler
  //##################################################################################

  /**
   * Returns <code>true</code> if the fragment to consider contains a character
   * that is not whitespace, or is a single node, node head or node tail fragment&#46;
   */
  public static final class ContentHandler implements InlineFragmentHandler,
                                                     ElementHandler
  {
    ContentHandler()
    {
    }

    public boolean handleInlineFragment(Block block, BoundaryContainer fragment)
    {
      return handleElement(fragment);
    }

    public boolean handleElement(Range element)
    {
      String textField = RangeToolkit.getTextOrCDATAFragmentContent(element);
      if (textField != null)
      {
        int length = textField.length();
        for (int i = 0; i < length; i++)
        {
          char c = textField.charAt(i);
          switch (c)
          {
            case '\t':
            case '\n':
            case '\u000b':
            case '\f':
            case '\r':
            case '\u0020':
            case '\u00a0':
            {
              //white space
              break;
            }
            default:
            {
              return true;
            }
          }
        }
        return false;
      }
      else
      {
        return RangeToolkit.isSingleNodeFragment(element) ||
               RangeToolkit.isNodeHeadFragment(element) ||
               RangeToolkit.isNodeTailFragment(element);
      }
    }
  }

  //##################################################################################
  //# Inner Class: NBSPHandler
  //##################################################################################

  /**
   * Returns <code>true</code> if the fragment to consider is
   * the non-breaking space&#46;
   */
  public static final class NBSPHandler implements InlineFragmentHandler,
                                                     ElementHandler
  {
    NBSPHandler()
    {
    }

    public boolean handleInlineFragment(Block block, BoundaryContainer fragment)
    {
      return handleElement(fragment);
    }

    public boolean handleElement(Range element)
    {
      String textField = RangeToolkit.getTextOrCDATAFragmentContent(element);
      return StringToolkit.isOfType(textField, StringToolkit.NBSP_FILTER);
    }
  }

  //##################################################################################
  //# Inner Class: DeleteNextCharacterDotHandler
  //##################################################################################

  public static final class DeleteNextCharacterDotHandler extends ContextHandler
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private XMLEditorKit editorKit;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeleteNextCharacterDotHandler(XMLEditorKit editorKit)
    {
      this.editorKit = editorKit;
    }

    //**************************************************************************
    //** handle()
    //**************************************************************************

    public boolean handle()
    {
      Caret caret = editorKit.getCaret();
      if (caret.hasDotOnly())
      {
        if (editorKit.getInlineToolkit().getDotInlineFragment() != null)
        {
          editorKit.invokeAction("delete-next-character");
          return true;
        }
      }
      return false;
    }
  }

  //##################################################################################
  //# Inner Class: DeletePreviousCharacterDotHandler
  //##################################################################################

  public static final class DeletePreviousCharacterDotHandler extends ContextHandler
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private XMLEditorKit editorKit;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeletePreviousCharacterDotHandler(XMLEditorKit editorKit)
    {
      this.editorKit = editorKit;
    }

    //**************************************************************************
    //** handle()
    //**************************************************************************

    public boolean handle()
    {
      Caret caret = editorKit.getCaret();
      if (caret.hasDot())
      {
        if (editorKit.getInlineToolkit().getDotBlockFragment() != null)
        {
          editorKit.invokeAction("delete-previous-character");
          return true;
        }
      }
      return false;
    }
  }

  //##################################################################################
  //# Inner Class: InsertTabDotHandler
  //##################################################################################

  public static final class InsertTabDotHandler extends ContextHandler
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private XMLEditorKit editorKit;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public InsertTabDotHandler(XMLEditorKit editorKit)
    {
      this.editorKit = editorKit;
    }

    //**************************************************************************
    //** handle()
    //**************************************************************************

    public boolean handle()
    {
      Caret caret = editorKit.getCaret();
      if (caret != null && caret.hasDotOnly() &&
          !caret.isDotAtBlockStart() &&
          !caret.isElementDot())
      {
        editorKit.invokeAction("insert-tab");
        return true;
      }
      return false;
    }
  }

  //##################################################################################
  //# Inner Class: DeleteTabDotHandler
  //##################################################################################

  public static final class DeleteTabDotHandler extends ContextHandler
  {
    //**************************************************************************
    //** Members
    //**************************************************************************

    private XMLEditorKit editorKit;

    //**************************************************************************
    //** Constructor
    //**************************************************************************

    public DeleteTabDotHandler(XMLEditorKit editorKit)
    {
      this.editorKit = editorKit;
    }

    //**************************************************************************
    //** handle()
    //**************************************************************************

    public boolean handle()
    {
      Caret caret = editorKit.getCaret();
      if (caret.hasDotOnly() && !caret.isDotAtBlockStart())
      {
        //is there a whitespace to delete at all?
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        Range range = inlineToolkit.getDotWhitespaceRange();
        if (range != null)
        {
          editorKit.invokeAction("delete-tab");
          return true;
        }
      }
      return false;
    }
  }

  //##################################################################################
  //# Filters
  //##################################################################################

  //**********************************************************************************
  //** SpaceOrNBSPFilter
  //**********************************************************************************

  static final class SpaceOrNBSPFilter implements StringToolkit.Filter
  {
    public boolean accept(char c)
    {
      switch (c)
      {
        case ' ':
        case '\u00A0':
        {
          return true;
        }
        default:
        {
          return false;
        }
      }
    }
  }

  //**********************************************************************************
  //** PunctuationFilter
  //**********************************************************************************

  static final class PunctuationFilter implements StringToolkit.Filter
  {
    public boolean accept(char c)
    {
      switch (c)
      {
        case '.':
        case '!':
        case ',':
        case ':':
        case '?':
        case ';':
        {
          return true;
        }
        default:
        {
          return false;
        }
      }
    }
  }

  //**********************************************************************************
  //** BracketFilter
  //**********************************************************************************

  static final class BracketFilter implements StringToolkit.Filter
  {
    public boolean accept(char c)
    {
      switch (c)
      {
        case '(':
        case ')':
        case '[':
        case ']':
        case '{':
        case '}':
        {
          return true;
        }
        default:
        {
          return false;
        }
      }
    }
  }

  //**********************************************************************************
  //** CombiningCharacterFilter
  //**********************************************************************************

  static final class CombiningCharacterFilter implements StringToolkit.Filter
  {
    public boolean accept(char c)
    {
      int charType = Character.getType(c);
      switch (charType)
      {
        case Character.COMBINING_SPACING_MARK:
        case Character.ENCLOSING_MARK:
        case Character.NON_SPACING_MARK:
        {
          return true;
        }
      }
      return false;
    }
  }

  //##################################################################################
  //# Constants
  //##################################################################################

  public static final String INLINE_CONFIG_PROPERTY_NAME = "config";
  public static final String ADJUST_WORD_SEPARATORS_PROPERTY_NAME = "adjustWordSeparators";
  public static final boolean ADJUST_WORD_SEPARATORS_DEFAULT_VALUE = true;

  private static final StringToolkit.Filter spaceOrNbspFilter = new SpaceOrNBSPFilter();
  private static final StringToolkit.Filter punctuationFilter = new PunctuationFilter();
  private static final StringToolkit.Filter bracketFilter = new BracketFilter();
  private static final StringToolkit.Filter combiningCharacterFilter = new CombiningCharacterFilter();

  public static final ContentHandler CONTENT_HANDLER = new ContentHandler();
  public static final NBSPHandler NBSP_HANDLER = new NBSPHandler();

  //##################################################################################
  //# Members
  //##################################################################################

  private XMLEditorKit editorKit32;
  private InlineConfig config;
  private BreakIterator wordBreakIterator;
  private InlineFragmentCollector inlineFragmentCollector;
  private BlockFragmentCollector blockFragmentCollector;
  private boolean adjustWordSeparators = ADJUST_WORD_SEPARATORS_DEFAULT_VALUE;

  InlineFormatProvider inlineFormatProvider;
  private BlockFragmentListElementList blockFragmentLists;
  private FormatList inlineFormatList;
  private InlineFormattingRuleList inlineFormattingRuleList;

  NodeFormatProvider inlineElementFormatProvider;
  private AdjustedElementList inlineElementList;
  private InlineNodeAdjuster inlineNodeAdjuster;
  private FormatList inlineElementFormatList;

  //##################################################################################
  //# Constructor
  //##################################################################################

  /**
   * Constructs an InlineToolkit for the specified editor kit.
   * @param editorKit the editor kit
   */
  public InlineToolkit(XMLEditorKit editorKit)
  {
    super(editorKit);

    //init
    inlineFormatProvider = new InlineFormatProvider(this);
    blockFragmentLists = new BlockFragmentListElementList();
    inlineFormatList = new FormatList();
    inlineElementFormatProvider = new NodeFormatProvider();
    inlineElementList = new AdjustedElementList();
    inlineNodeAdjuster = new InlineNodeAdjuster();
    inlineElementFormatList = new FormatList();

    //do the setup
    if (editorKit != null)
    {
      this.editorKit32 = editorKit;
      blockFragmentCollector = new BlockFragmentCollector(editorKit);
      blockFragmentCollector.setReturnType(3);
      inlineFragmentCollector = new InlineFragmentCollector();
      inlineFragmentCollector.setEditorKit(editorKit);

      //format list/filtered element list for formats
      blockFragmentLists.setEditorKit(editorKit);
      inlineFormatList.setElementList(blockFragmentLists);
      inlineFormatList.setFormatProvider(inlineFormatProvider);

      inlineElementList.setElementList(blockFragmentLists);
      inlineNodeAdjuster.setInlineToolkit(this);
      inlineNodeAdjuster.setCollapsedFragment(false);
      inlineNodeAdjuster.setInlineContainers(false);
      inlineNodeAdjuster.setMode(3);
      inlineElementList.setElementListAdjuster(inlineNodeAdjuster);

      inlineElementFormatList.setElementList(inlineElementList);
      inlineElementFormatList.setFormatProvider(inlineElementFormatProvider);
    }
  }

  //##################################################################################
  //# InlineConfig
  //##################################################################################

  //******************************************************
  //** setConfig(InlineConfig)
  //******************************************************

  public void setConfig(InlineConfig config)
  {
    if (!SystemToolkit.objectEquals(config, this.config))
    {
      InlineConfig oldValue = this.config;
      this.config = config;
      firePropertyChange(INLINE_CONFIG_PROPERTY_NAME, oldValue, config);
    }
  }

  //******************************************************
  //** getConfig()
  //******************************************************

  public InlineConfig getConfig()
  {
    return config;
  }

  //******************************************************
  //** setAdjustWordSeparators(boolean)
  //******************************************************

  public void setAdjustWordSeparators(boolean adjustWordSeparators)
  {
    if (adjustWordSeparators != this.adjustWordSeparators)
    {
      this.adjustWordSeparators = adjustWordSeparators;
      firePropertyChange(ADJUST_WORD_SEPARATORS_PROPERTY_NAME, !adjustWordSeparators, adjustWordSeparators);
    }
  }

  //******************************************************
  //** getAdjustWordSeparators()
  //******************************************************

  public boolean getAdjustWordSeparators()
  {
    return adjustWordSeparators;
  }

  //******************************************************
  //** getWordBreakIterator()
  //******************************************************

  BreakIterator getWordBreakIterator()
  {
    if (wordBreakIterator == null)
    {
      wordBreakIterator = BreakIteratorFactory.getWordInstance();
    }
    return wordBreakIterator;
  }

  //##################################################################################
  //# Inline Format
  //##################################################################################

  //******************************************************
  //** getFormatProvider()
  //******************************************************

  /**
   * Returns the format provider for inline formats&#46;
   * @return the format provider provider
   */
  public FormatProvider getFormatProvider()
  {
    return inlineFormatProvider;
  }

  //******************************************************
  //** getBlockFragmentLists()
  //******************************************************

  /**
   * Returns the CaretElementList for block fragment lists, and thus,
   * formats and other inline element information&#46;
   * @return the element list
   */
  public final ElementList getBlockFragmentLists()
  {
    return blockFragmentLists;
  }

  //******************************************************
  //** addInlineFormat(Format)
  //******************************************************

  /**
   * Adds an inline format for inclusion in format computations&#46;
   * @param format the format
   * @see #removeInlineFormat(Format)
   */
  public void addInlineFormat(Format format)
  {
    inlineFormatList.addFormat(format);
  }

  //******************************************************
  //** removeInlineFormat(Format)
  //******************************************************

  /**
   * Removes an inline format for exclusion from format computations&#46;
   * @param format the format
   * @see #addInlineFormat(Format)
   */
  public void removeInlineFormat(Format format)
  {
    inlineFormatList.removeFormat(format);
  }

  //******************************************************
  //** getInlineFormatCount()
  //******************************************************

  /**
   * Returns the inline format count&#46;
   * @return the count of inline formats
   */
  public int getInlineFormatCount()
  {
    return inlineFormatList.getFormatCount();
  }

  //******************************************************
  //** getInlineFormat(int)
  //******************************************************

  /**
   * Returns the inline format at the specified index.
   * @param index the index
   * @return the inline format
   */
  public Format getInlineFormat(int index)
  {
    return inlineFormatList.getFormat(index);
  }

  //******************************************************
  //** resetInlineFormats()
  //******************************************************

  /**
   * Resets the list of inline formats.
   */
  public void resetInlineFormats()
  {
    inlineFormatList.reset();
  }

  //******************************************************
  //** setFormatUpdateEnabled(boolean)
  //******************************************************

  /**
   * Sets whether or not to update the format list&#46;
   * @param updateEnabled whether to update
   * @see #isFormatUpdateEnabled
   */
  public void setFormatUpdateEnabled(boolean updateEnabled)
  {
    inlineFormatList.setUpdateEnabled(updateEnabled);
  }

  //******************************************************
  //** isFormatUpdateEnabled()
  //******************************************************

  /**
   * Gets whether or not to update the format list&#46;
   * @return whether to update
   * @see #setFormatUpdateEnabled
   */
  public boolean isFormatUpdateEnabled()
  {
    return inlineFormatList.isUpdateEnabled();
  }

  //******************************************************
  //** getInlineFormattingRuleList()
  //******************************************************

  /**
   * Returns the list of inline formatting rules, created on first access&#46;
   * @return the list of rules
   */
  public final InlineFormattingRuleList getInlineFormattingRuleList()
  {
    if (inlineFormattingRuleList == null)
    {
      inlineFormattingRuleList = new InlineFormattingRuleList();
    }
    return inlineFormattingRuleList;
  }

  //##################################################################################
  //# Inline Element Format
  //##################################################################################

  /**
   * Returns the format provider for inline element formats&#46;
   * @return the format provider
   */
  public FormatProvider getInlineElementFormatProvider()
  {
    return inlineElementFormatProvider;
  }

  //******************************************************
  //** getInlineElementElementList()
  //******************************************************

  /**
   * Returns the element list for the inline elements&#46;
   * @return the element list
   */
  public final ElementList getInlineElementElementList()
  {
    return inlineElementList;
  }

  //******************************************************
  //** addInlineElementFormat(Format)
  //******************************************************

  /**
   * Adds an inline element format for inclusion in format computations&#46;
   * @param format the format
   * @see #removeInlineElementFormat(Format)
   */
  public void addInlineElementFormat(Format format)
  {
    inlineElementFormatList.addFormat(format);
  }

  //******************************************************
  //** removeInlineElementFormat(Format)
  //******************************************************

  /**
   * Removes an inline element format for exclusion from format computations&#46;
   * @param format the format
   * @see #addInlineElementFormat(Format)
   */
  public void removeInlineElementFormat(Format format)
  {
    inlineElementFormatList.removeFormat(format);
  }

  //******************************************************
  //** getInlineElementFormatCount()
  //******************************************************

  /**
   * Returns the inline element format count&#46;
   * @return the count of inline element formats
   */
  public int getInlineElementFormatCount()
  {
    return inlineElementFormatList.getFormatCount();
  }

  //******************************************************
  //** getInlineElementFormat(int)
  //******************************************************

  /**
   * Returns the inline element format at the specified index.
   * @param index the index
   * @return the inline format
   */
  public Format getInlineElementFormat(int index)
  {
    return inlineElementFormatList.getFormat(index);
  }

  //******************************************************
  //** resetInlineElementFormats()
  //******************************************************

  /**
   * Resets the list of inline element formats.
   */
  public void resetInlineElementFormats()
  {
    inlineElementFormatList.reset();
  }

  //##################################################################################
  //# Format Computation
  //##################################################################################

  //******************************************************
  //** getFormatForBlockFragment(BlockFragment, FormatDescriptor)
  //******************************************************

  public Format getFormatForBlockFragment(BlockFragment blockFragment, FormatDescriptor fd)
  {
    return getFormatForBlockFragment(blockFragment.getFragment(), blockFragment.getBlock(), fd);
  }

  //******************************************************
  //** getFormatForBlockFragment(Range, Block, FormatDescriptor)
  //******************************************************

  public Format getFormatForBlockFragment(Range element, Block block, FormatDescriptor fd)
  {
    Node node = getNodeWithSameFormat(element, block, fd);
    if (node != null)
    {
      //same format node found
      Format format = fd.getFormat(node);
      return format;
    }
    else
    {
      return fd.getEmptyFormat();
    }
  }

  //******************************************************
  //** isFragmentFormatted(BoundaryContainer, Block, Format)
  //******************************************************

  public boolean isFragmentFormatted(BoundaryContainer fragment, Block block, Format format)
  {
    FormatDescriptor fd = format.getFormatDescriptor();
    Node node = getNodeWithSameFormat(fragment, block, fd);
    if (node != null)
    {
      //same format node found
      return format.isFormatted(node);
    }
    else
    {
      return format.isEmpty();
    }
  }

  //******************************************************
  //** getFormatForBlockFragmentList(BlockFragmentList, FormatDescriptor, boolean)
  //******************************************************

  public Format getFormatForBlockFragmentList(BlockFragmentList blockFragments,
                                              FormatDescriptor fd, boolean forSelection)
  {
    return inlineFormatProvider.getFormat(blockFragments, fd);
  }

  //******************************************************
  //** getNodeWithSameFormat(Range, Block, FormatDescriptor)
  //******************************************************

  public Node getNodeWithSameFormat(Range fragment, Block block, FormatDescriptor fd)
  {
    if (fragment != null && block != null && fd != null)
    {
      Node paragraphContainer = block.getEditorKit().getBlockToolkit().getParagraphContainer(block);
      if (paragraphContainer != null)
      {
        Node node = getFragmentParentNode(fragment);
        while (node != null && node != paragraphContainer)
        {
          if (fd.isSameFormat(node))
          {
            //the node is formatted the same as the computed format
            return node;
          }
          else
          {
            node = node.getParentNode();
          }
        }
      }
    }
    return null;
  }

  //******************************************************
  //** getFragmentParentNode(Range)
  //******************************************************

  Node getFragmentParentNode(Range fragment)
  {
    if (fragment != null)
    {
      Node result = RangeToolkit.getTextOrCDATAFragmentNode(fragment);
      if (result != null)
      {
        return result.getParentNode();
      }
      result = RangeToolkit.getSingleNodeFragmentNode(fragment);
      if (result != null)
      {
        return result.getParentNode();
      }
      result = RangeToolkit.getNodeHeadFragmentNode(fragment);
      if (result != null)
      {
        return result.getParentNode();
      }
      result = RangeToolkit.getNodeTailFragmentNode(fragment);
      if (result != null)
      {
        return result.getParentNode();
      }
      if (fragment.getCollapsed())
      {
        return fragment.getStartContainer();
      }
    }
    //wrong fragment configuration
    return null;
  }

  //******************************************************
  //** getFragmentNode(Range)
  //******************************************************

  Node getFragmentNode(Range fragment)
  {
    if (fragment != null)
    {
      CharacterData result = RangeToolkit.getTextOrCDATAFragmentNode(fragment);
      if (result != null)
      {
        return result;
      }
      Node nodeResult = RangeToolkit.getSingleNodeFragmentNode(fragment);
      if (nodeResult != null)
      {
        return nodeResult;
      }
      nodeResult = RangeToolkit.getNodeHeadFragmentNode(fragment);
      if (nodeResult != null)
      {
        return nodeResult;
      }
      nodeResult = RangeToolkit.getNodeTailFragmentNode(fragment);
      if (nodeResult != null)
      {
        return nodeResult;
      }
    }
    //wrong fragment configuration
    return null;
  }

  //******************************************************
  //** getDotInlineFragment()
  //******************************************************

  final BoundaryContainer getDotInlineFragment()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      Block dotBlock = caret.getDotBlock();
      if (dotBlock != null && dotBlock.isEmpty() == false && dotBlock.isSpaceOnly() == false)
      {
        BoundaryContainer result = dotBlock.getEditableElement(dot, true);
        if (result != null && !isLineBreakNBSP(dotBlock, result))
        {
          BoundaryPoint endPoint = getInlineRunEndPoint(dotBlock, result);
          if (endPoint != null)
            result.setEndBoundaryPoint(endPoint);
          return result;
        }
      }
    }
    //sorry
    return null;
  }

  //******************************************************
  //** isLineBreakNBSP(Block, BoundaryContainer)
  //******************************************************

  boolean isLineBreakNBSP(Block block, BoundaryContainer element)
  {
    BoundaryContainer lineBreakNBSP = block.getLineBreakNBSP();
    return (lineBreakNBSP != null && lineBreakNBSP.equals(element));
  }

  //******************************************************
  //** getInlineRunEndPoint(Block, BoundaryContainer)
  //******************************************************

  private BoundaryPoint getInlineRunEndPoint(Block dotBlock, BoundaryContainer inlineElement)
  {
    if (dotBlock != null && inlineElement != null)
    {
      BoundaryContainer nextInline, currentInline;
      currentInline = getNextAdjacentInline(dotBlock, inlineElement);
      if (currentInline != null)
      {
        do
        {
          nextInline = getNextAdjacentInline(dotBlock, currentInline);
          if (nextInline == null)
          {
            return currentInline.getEndBoundaryPoint();
          }
          else
          {
            currentInline = nextInline;
          }
        }
        while (true);
      }
    }
    return null;
  }

  //******************************************************
  //** getNextAdjacentInline(Block, BoundaryContainer)
  //******************************************************

  private BoundaryContainer getNextAdjacentInline(Block dotBlock, BoundaryContainer element)
  {
    BoundaryContainer result = dotBlock.getEditableElement(element.getEndBoundaryPoint(), true);
    if (matchesFilter(result, combiningCharacterFilter))
    {
      return result;
    }
    return null;
  }

  //******************************************************
  //** getDotBlockFragment()
  //******************************************************

  final BlockFragment getDotBlockFragment()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      Block dotBlock = caret.getDotBlock();
      if (dotBlock != null && dotBlock.isEmpty() == false && dotBlock.isSpaceOnly() == false)
      {
        BoundaryContainer result = dotBlock.getEditableElement(dot, false);
        if (result != null)
        {
          BlockFragment blockFragment = new BlockFragment();
          blockFragment.setBlock(dotBlock);
          blockFragment.setFragment(result);
          return blockFragment;
        }
      }
    }
    //sorry
    return null;
  }

  //******************************************************
  //** getDotWhitespaceRange()
  //******************************************************

  final Range getDotWhitespaceRange()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      Block dotBlock = caret.getDotBlock();
      if (dotBlock != null && dotBlock.isSpaceOnly() == false)
      {
        BoundaryContainer element = dotBlock.getEditableElement(dot, false);
        if (isSpaceOrNBSP(element))
        {
          BoundaryContainer range = element;
          element = dotBlock.getEditableElement(range.getStartBoundaryPoint(), false);
          if (isSpaceOrNBSP(element))
          {
            range = element;
            element = dotBlock.getEditableElement(range.getStartBoundaryPoint(), false);
            if (isSpaceOrNBSP(element))
            {
              range = element;
              element = dotBlock.getEditableElement(range.getStartBoundaryPoint(), false);
              if (isSpaceOrNBSP(element))
              {
                range = element;
              }
            }
          }
          //now we have a range
          return new BoundaryContainer(range.getStartContainer(), range.getStartOffset(),
                                       dot.getContainer(), dot.getOffset());
        }
        else
        {
          //no whitespace before dot, sorry
          return null;
        }
      }
    }
    //sorry
    return null;
  }

  //******************************************************
  //** getUsedFontByCaret()
  //******************************************************

  public Font getUsedFontByCaret()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      TextFont font = caret.getDotBoxView().getFont();
      return font != null ? font.getFont() : null;
    }
    //sorry
    return null;
  }

  //##################################################################################
  //# Filtering against the Range
  //##################################################################################

  //******************************************************
  //** isSpace(Range)
  //******************************************************

  public final boolean isSpace(Range range)
  {
    return getSingleChar(range) == ' ';
  }

  //******************************************************
  //** isNBSP(Range)
  //******************************************************

  public final boolean isNBSP(Range range)
  {
    return getSingleChar(range) == '\u00A0';
  }

  //******************************************************
  //** isSpaceOrNBSP(Range)
  //******************************************************

  public final boolean isSpaceOrNBSP(Range range)
  {
    return matchesFilter(range, spaceOrNbspFilter);
  }

  //******************************************************
  //** isLetterOrDigit(Range)
  //******************************************************

  public final boolean isLetterOrDigit(Range range)
  {
    return matchesFilter(range, StringToolkit.LETTER_OR_DIGIT_FILTER);
  }

  //******************************************************
  //** isPunctuation(Range)
  //******************************************************

  public final boolean isPunctuation(Range range)
  {
    return matchesFilter(range, punctuationFilter);
  }

  //******************************************************
  //** isBracket(Range)
  //******************************************************

  public final boolean isBracket(Range range)
  {
    return matchesFilter(range, bracketFilter);
  }

  //******************************************************
  //** isReplacedElement(Range)
  //******************************************************

  public final boolean isReplacedElement(Range range)
  {
    Node element = RangeToolkit.getSingleNodeFragmentNode(range);
    return editorKit32.isReplacedElement(element);
  }

  //******************************************************
  //** isLineBreakElement(Range)
  //******************************************************

  public final boolean isLineBreakElement(Range range)
  {
    return editorKit32.isLineBreakElement(range);
  }

  private boolean matchesFilter(Range range, StringToolkit.Filter filter)
  {
    return (filter != null) && filter.accept(getSingleChar(range));
  }

  //******************************************************
  //** getSingleChar(Range)
  //******************************************************

  private char getSingleChar(Range range)
  {
    if (range != null)
    {
      CharacterData node = RangeToolkit.getTextOrCDATAFragmentNode(range);
      if (node != null)
      {
        int startOffset = range.getStartOffset();
        if (range.getEndOffset() - startOffset == 1)
        {
          return node.getNodeValue().charAt(startOffset);
        }
      }
    }
    return '\u0000';
  }

  //##################################################################################
  //# Iteration
  //##################################################################################

  /**
   * Iterates over the inline elements contained
   * in the specified <code>block</code> and <code>range</code>, using the inline fragment
   * <code>handler</code>.
   * @param block the block to consider
   * @param range the range within the block
   * @param handler the inline fragment handler
   * @param backward the direction of search
   * @return the result of the iteration
   */
  public boolean contains(Block block, Range range, InlineFragmentHandler handler, boolean backward)
  {
    return editorKit32.getEditableElementIterator().iterate(block, range,
                                                            EditableElementConfig.FRAGMENTS_INLINE_ONLY,
                                                            handler, false, backward);
  }

  //******************************************************
  //** contains(Range, ElementHandler, boolean)
  //******************************************************

  /**
   * Iterates over the inline elements
   * contained in the specified <code>range</code> using the element <code>handler</code>.
   * @param range the range to consider
   * @param handler the handler
   * @param backward the direction of search
   * @return the result of the iteration
   */
  public boolean contains(Range range, ElementHandler handler, boolean backward)
  {
    return editorKit32.getEditableElementIterator().iterate(range,
                                                            EditableElementConfig.FRAGMENTS_INLINE_ONLY, handler,
                                                            false, backward);
  }

  //******************************************************
  //** isInline(Range)
  //******************************************************

  /**
   * Returns <code>true</code> if the specified <code>range</code> specifies
   * an inline fragment (text, CDATA, single node, node head fragment,
   * node tail fragment). This method does not perform recursive checks for
   * children. This method returns <code>false</code>
   * if the specified <code>range</code> is <code>null</code>.
   * @param range the range
   * @return <code>true</code> if the specified <code>range</code> is inline
   */
  public boolean isInline(Range range)
  {
    BoundaryContainer fragment = (BoundaryContainer) range;
    if (fragment != null && fragment.isFragment())
    {
      if (fragment.isTextOrCDATAFragment())
      {
        return true;
      }
      else
      {
        Node node = fragment.getFragmentNode();
        if (fragment.isSingleNodeFragment())
        {
          return editorKit32.isInline(node) &&
                  (editorKit32.isReplacedElement(node) ||
                   editorKit32.isGeneratedContent(node));
        }
        else
        {
          return editorKit32.isGeneratedContentBeforeInline(node) ||
                 editorKit32.isGeneratedContentAfterInline(node);
        }
      }
    }
    return false;
  }

  //******************************************************
  //** isSingleNBSP(Range)
  //******************************************************

  public boolean isSingleNBSP(Range range)
  {
    if (isNBSP(range))
    {
      BlockToolkit blockToolkit = editorKit32.getBlockToolkit();
      ChangeToolkit changeToolkit = editorKit32.getChangeToolkit();
      Node after = range.getEndContainer();
      int afterIndex = range.getEndOffset();
      BoundaryContainer afterElement = changeToolkit.getNextElement(after, afterIndex, null, 0);
      if (afterElement == null || blockToolkit.isParagraphBreak(afterElement))
      {
        Node before = range.getStartContainer();
        int beforeIndex = range.getStartOffset();
        BoundaryContainer beforeElement = changeToolkit.getPreviousElement(before, beforeIndex, null, 0);
        if (beforeElement == null || blockToolkit.isParagraphBreak(beforeElement))
        {
          return true;
        }
      }
    }
    return false;
  }

  //##################################################################################
  //# Misc
  //##################################################################################

  //******************************************************
  //** normalizePosition(BoundaryPoint, Block, boolean)
  //******************************************************

  public final void normalizePosition(BoundaryPoint position, Block block, boolean editableRandLock)
  {
    if (position != null)
    {
      if (block == null)
      {
        block = editorKit32.getBlockToolkit().determineBlock(position);
      }
      BoundaryContainer singleNBSP = block.getSingleNBSP();
      if (singleNBSP != null)
      {
        position.setBoundaryPoint(singleNBSP.getEndBoundaryPoint());
      }
      BoundaryContainer previousElement = block.getPreviousEditableElement(position);
      if (previousElement == null)
      {
        //we're at start of block
        if (editableRandLock)
        {
          position.setBoundaryPoint(block.getStartContainer(), block.getStartOffset());
        }
        else
        {
          moveOutOfInline(block, position, true);
        }
      }
      else
      {
        BoundaryContainer nextElement = block.getNextEditableElement(position);
        if (nextElement == null)
        {
          //we're at end of block
          if (editableRandLock)
          {
            position.setBoundaryPoint(block.getEndContainer(), block.getEndOffset());
          }
          else
          {
            moveOutOfInline(block, position, false);
          }
        }
        else
        {
          //we are in the middle of the block's inlines
          position.setBoundaryPoint(BoundaryPoint.getCommonAncestorPosition(previousElement.getEndBoundaryPoint(),
              nextElement.getStartBoundaryPoint()));
        }
      }
    }
  }

  //******************************************************
  //** moveOutOfInline(Block, BoundaryPoint, boolean)
  //******************************************************

  private void moveOutOfInline(Block block, BoundaryPoint position, boolean left)
  {
    Node node = position.getContainer();
    int offset = position.getOffset();
    Node blockContainer = block.getBlockContainer();
    if (left)
    {
      while (node != null && node != blockContainer)
      {
        if (offset == 0 ||
            (!DOMToolkit.isTextOrCDATANode(node) &&
             !hasContentSibling(DOMToolkit.getChild(node, offset - 1), true)))
        {
          if (!editorKit32.isGeneratedContentBeforeInline(node))
          {
            offset = DOMToolkit.indexOf(node);
            node = node.getParentNode();
            continue;
          }
        }
        break;
      }
    }
    else
    {
      while (node != null && node != blockContainer)
      {
        if (offset == BoundaryPoint.getMaxOffset(node) ||
            (!DOMToolkit.isTextOrCDATANode(node) &&
             !hasContentSibling(DOMToolkit.getChild(node, offset), false)))
        {
          if (!editorKit32.isGeneratedContentAfterInline(node))
          {
            offset = DOMToolkit.indexOf(node) + 1;
            node = node.getParentNode();
            continue;
          }
        }
        break;
      }
    }
    position.setBoundaryPoint(node, offset);
  }

  //******************************************************
  //** adjustRangeToInline(Block, Range)
  //******************************************************

  final void adjustRangeToInline(Block block, Range range)
  {
    BoundaryPoint start = BoundaryPoint.create(range, true);
    moveOutOfInline(block, start, true);
    range.setStart(start.getContainer(), start.getOffset());
    BoundaryPoint end = BoundaryPoint.create(range, false);
    moveOutOfInline(block, end, false);
    range.setEnd(end.getContainer(), end.getOffset());
  }

  //******************************************************
  //** minimizeRange(Range)
  //******************************************************

  /**
   * Minimizes the given range within the editable blocks containing
   * its start and end&#46;
   *
   * @param range the range to minimize&#46;
   */
  public final void minimizeRange(Range range)
  {
    if (range != null)
    {
      Range block = editorKit32.getEditableBlockElement(new BoundaryPoint(range.getStartContainer(),
          range.getStartOffset()));
      if (block instanceof Block)
        minimizeRange(range, (Block) block, true, false);
      block = editorKit32.getEditableBlockElement(new BoundaryPoint(range.getEndContainer(),
                                                                    range.getEndOffset()));
      if (block instanceof Block)
        minimizeRange(range, (Block) block, false, true);
    }
  }

  public void minimizeRange(Range range, Block block, boolean minimizeStart, boolean minimizeEnd)
  {
    if (minimizeStart)
    {
      BoundaryPoint point = getPreviousBoundary(range.getStartContainer(), range.getStartOffset(), block);
      point = getNextBoundary(point.getContainer(), point.getOffset(), block);
      RangeToolkit.setBoundaryPoint(range, point, true);
    }
    if (minimizeEnd)
    {
      BoundaryPoint point = getNextBoundary(range.getEndContainer(), range.getEndOffset(), block);
      point = getPreviousBoundary(point.getContainer(), point.getOffset(), block);
      RangeToolkit.setBoundaryPoint(range, point, false);
    }
  }

  private BoundaryPoint getPreviousBoundary(Node node, int offset, Block block)
  {
    BoundaryContainer elementBefore = block.getPreviousEditableElement(node, offset);
    if (elementBefore != null)
    {
      return elementBefore.getEndBoundaryPoint();
    }
    else
    {
      BoundaryPoint position = new BoundaryPoint(node, offset);
      if (block.isFirstPosition(position))
      {
        return block.getStartBoundaryPoint();
      }
      else
      {
        return position;
      }
    }
  }

  private BoundaryPoint getNextBoundary(Node node, int offset, Block block)
  {
    BoundaryContainer elementAfter = block.getNextEditableElement(node, offset);
    if (elementAfter != null)
    {
      return elementAfter.getStartBoundaryPoint();
    }
    else
    {
      BoundaryPoint position = new BoundaryPoint(node, offset);
      if (block.isLastPosition(position))
      {
        return block.getEndBoundaryPoint();
      }
      else
      {
        return position;
      }
    }
  }

  final boolean hasNoContentSiblings(Node node)
  {
    return node != null &&
           !hasContentSibling(node.getPreviousSibling(), true) &&
           !hasContentSibling(node.getNextSibling(), false);
  }

  private final boolean hasContentSibling(Node sibling, boolean backward)
  {
    while (sibling != null)
    {
      if (!isEmptyNode(sibling))
      {
        return true;
      }
      else
      {
        sibling = backward ? sibling.getPreviousSibling() : sibling.getNextSibling();
      }
    }
    return false;
  }

  private final boolean isEmptyNode(Node node)
  {
    switch (node.getNodeType())
    {
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        return StringToolkit.isEmpty(node.getNodeValue());
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.COMMENT_NODE:
        return true;
    }
    return false;
  }

  //##################################################################################
  //# BlockFragmentList
  //##################################################################################

  //******************************************************
  //** getBlockFragmentList(Block, BoundaryPoint)
  //******************************************************

  /**
   * Returns the block fragment list for the given block and
   * position. This method creates a single-fragment
   * block fragment list with a collapsed fragment&#46;
   * @param block the block
   * @param position the position within the block
   * @return the block fragment list
   */
  public final BlockFragmentList getBlockFragmentList(Block block, BoundaryPoint position)
  {
    if (block != null && position != null)
    {
      BoundaryContainer element = block.getPreviousEditableElement(position);
      if (element != null && !RangeToolkit.isNodeHeadFragment(element) && !editorKit32.isLineBreakElement(element))
      {
        return createSingleFragmentList(block, element.getEndBoundaryPoint());
      }
      else
      {
        element = block.getNextEditableElement(position);
        if (element != null && !RangeToolkit.isNodeTailFragment(element))
        {
          return createSingleFragmentList(block, element.getStartBoundaryPoint());
        }
        else
        {
          return createSingleFragmentList(block, position);
        }
      }
    }
    return null;
  }

  //******************************************************
  //** createSingleFragmentList(Block, BoundaryPoint)
  //******************************************************

  private final BlockFragmentList createSingleFragmentList(Block block, BoundaryPoint position)
  {
    BlockFragmentList blockFragmentList = new BlockFragmentList(new ArrayList(1));
    blockFragmentList.setBlock(block);
    blockFragmentList.add(new BoundaryContainer(position, position));
    blockFragmentList.setFragment(new BoundaryContainer(position, position));
    return blockFragmentList;
  }

  //******************************************************
  //** getSingleCollapsedBFL()
  //******************************************************

  /**
   * Returns the block fragment list if the element list contains exactly one
   * element, which is a block fragment list with a collapsed fragment&#46;
   * Otherwise, <code>null</code> is returned&#46;
   * @param elementList the element list
   * @return the collapsed single block fragment list or <code>null</code>
   */
  public final BlockFragmentList getSingleCollapsedBFL(ElementList elementList)
  {
    if (elementList != null && elementList.getSize() == 1)
    {
      Object element = elementList.getElementAt(0);
      if (element instanceof BlockFragmentList)
      {
        BlockFragmentList blockFragmentList = (BlockFragmentList) element;
        Range fragment = blockFragmentList.getFragment();
        if (fragment != null && fragment.getCollapsed())
        {
          return blockFragmentList;
        }
      }
    }
    return null;
  }

  //##################################################################################
  //# FragmentCollector
  //##################################################################################

  //******************************************************
  //** createBlockFragmentListCollector()
  //******************************************************

  /**
   * Creates a block fragment collector&#46;
   * @return the collector
   */
  public final BlockFragmentCollector createBlockFragmentListCollector()
  {
    return (BlockFragmentCollector) blockFragmentCollector.clone();
  }

  //******************************************************
  //** collectBlockFragmentLists(Range, Collection, boolean)
  //******************************************************

  /**
   * Adds the block fragment lists contained in the specified <code>range</code> to
   * the <code>collection</code>&#46;
   * @param range the range
   * @param collection the collection into which to collect
   * @param onlyOverlappingBlocks passed on to the block fragment collector
   */
  public void collectBlockFragmentLists(Range range, Collection collection, boolean onlyOverlappingBlocks)
  {
    blockFragmentCollector.collect(range, collection, onlyOverlappingBlocks);
  }

  //******************************************************
  //** collectBlockFragmentLists(Range[], Collection, boolean)
  //******************************************************

  /**
   * Adds the block fragment lists contained in the specified <code>ranges</code> to
   * the <code>collection</code>&#46;
   * @param ranges the ranges
   * @param collection the collection into which to collect
   * @param withBlocks passed on to the block fragment collector
   */
  public void collectBlockFragmentLists(Range[] ranges, Collection collection, boolean withBlocks)
  {
    blockFragmentCollector.collect(ranges, collection, withBlocks);
  }

  //******************************************************
  //** createInlineFragmentCollector()
  //******************************************************

  /**
   * Creates an inline fragment list collector&#46;
   * @return the collector
   */
  public final InlineFragmentCollector createInlineFragmentCollector()
  {
    return (InlineFragmentCollector) inlineFragmentCollector.clone();
  }

  //******************************************************
  //** collectFragments(Block, Range, Collection, boolean)
  //******************************************************

  /**
   * Collects the fragments contained in the <code>Range</code>&#46;
   * @param block the block to consider
   * @param range the range within that block
   * @param collection the collection into which fragments are added
   * @param onlyLegal passed on to the inline fragment collector
   */
  public void collectFragments(Block block, Range range, Collection collection, boolean onlyLegal)
  {
    inlineFragmentCollector.collect(block, range, collection, onlyLegal);
  }

  //******************************************************
  //** isRestrictedElement(BoundaryContainer, RestrictionSet)
  //******************************************************

  /**
   * Returns <code>true</code> if the specified <code>fragment</code> represents
   * a restricted fragment according to the specified <code>restrictionSet</code>
   * @param fragment the fragment
   * @param restrictionSet the restrictions
   * @return whether the fragment composes restricted nodes
   */
  public boolean isRestrictedElement(BoundaryContainer fragment, RestrictionSet restrictionSet)
  {
    if (fragment != null)
    {
      boolean inclusive = false;
      Node element = fragment.determineFragmentNode();
      return editorKit32.isRestrictedNode(element, inclusive, restrictionSet);
    }
    else
      return false;
  }

  //******************************************************
  //** removeRestrictedFragments(List, RestrictionSet)
  //******************************************************

  /**
   * Runs through the specified <code>list</code> and removes any
   * fragment which is restricted&#46; The algorithm hence has
   * complexity<i>(n)</i> where <i>n</i> is the number of list elements&#46;
   * @param list a list of fragments
   * @param restrictedElements a restriction set
   * @see #retainRestrictedFragments
   */
  public void removeRestrictedFragments(List list, RestrictionSet restrictedElements)
  {
    BoundaryContainer fragment;
    boolean inclusive = false;
    for (int i = list.size() - 1; i >= 0; i--)
    {
      fragment = (BoundaryContainer) list.get(i);
      if (editorKit32.isRestrictedNode(fragment.determineFragmentNode(), inclusive, restrictedElements))
      {
        list.remove(i);
      }
    }
  }

  //******************************************************
  //** retainRestrictedFragments(List, RestrictionSet)
  //******************************************************

  /**
   * Runs through the specified <code>list</code> and retains only those
   * fragments which are restricted&#46; The algorithm hence has
   * complexity<i>(n)</i> where <i>n</i> is the number of list elements&#46;
   * @param list a list of fragments
   * @param restrictedElements a restriction set
   * @see #removeRestrictedFragments
   */
  public void retainRestrictedFragments(List list, RestrictionSet restrictedElements)
  {
    BoundaryContainer fragment;
    boolean inclusive = false;
    for (int i = list.size() - 1; i >= 0; i--)
    {
      fragment = (BoundaryContainer) list.get(i);
      if (!editorKit32.isRestrictedNode(fragment.determineFragmentNode(), inclusive, restrictedElements))
      {
        list.remove(i);
      }
    }
  }

  //******************************************************
  //** containsRestrictedFragment(Block, List, RestrictionSet)
  //******************************************************

  public boolean containsRestrictedFragment(Block block, List fragments, RestrictionSet restrictionSet)
  {
    BoundaryContainer fragment;
    boolean inclusive = false;
    for (int i = fragments.size() - 1; i >= 0; i--)
    {
      fragment = (BoundaryContainer) fragments.get(i);
      if (editorKit32.isRestrictedNode(fragment.determineFragmentNode(), inclusive, restrictionSet))
      {
        return true;
      }
    }
    return false;
  }
}
