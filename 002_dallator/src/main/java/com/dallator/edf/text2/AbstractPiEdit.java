/*
 * Inserts and removes processing instructions inside text and reports each change to registered
 * marker listeners. Insertion splits a text node, places the instruction between the two halves
 * and then notifies; removal notifies first, deletes the node and rejoins the text on both sides.
 * Every step runs as an editor operation that is handed a list holding the current caret
 * selection, and the caret is set back to that selection afterwards. Subclasses supply the target
 * name, how instructions are found and the offset that becomes the end of each reported span.
 */
package com.dallator.edf.text2;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.TextMerge;
import com.dallator.edf.nodeedit.TextSplit2;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.markers.MarkerInfo;
import com.dallator.xml.core.view.css.markers.MarkerListener;
import com.dallator.xml.core.view.css.markers.MarkerSource;
import com.dallator.xml.core.view.css.markers.Span;
import com.dallator.xml.core.view.css.StyleApplier;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ranges.Range;

public abstract class AbstractPiEdit implements MarkerSource
{
  private XMLEditorKit editorKit;
  private StyleApplier styleSheet = null;
  /**
   * Created on the first addListener call; while it is null, fireChange sends nothing.
   */
  private ArrayList listeners = null;

  public AbstractPiEdit(XMLEditorKit editorKit, StyleApplier styleSheet)
  {
    this.styleSheet = styleSheet;
    this.editorKit = editorKit;
  }

  public void setStyleSheet(StyleApplier styleSheet)
  {
    this.styleSheet = styleSheet;
  }

  /**
   * Acts only when the point lies in character data and an instruction could be created; p is
   * changed in place to the parent slot where the instruction lands.
   */
  public void insertProcessingInstruction(BoundaryPoint p, String data)
  {
    CaretRange s = editorKit.getComponent().getCaret().getSelection();
    Object range = null;
    ArrayList ranges = new ArrayList();
    ranges.add(s);
    if (DomUtil.isCharacterData(p.getContainer()))
    {
      ProcessingInstruction n = createProcessingInstruction2(data);
      if (n != null)
      {
        BoundaryPoint p2 = splitAndInsert(p, ranges, s);
        insertInstructionAt(p2, n, ranges, s);
      }
    }
  }

  /**
   * Splits the text at the given point and moves the point between the two
   * resulting text nodes.
   */
  private BoundaryPoint splitAndInsert(BoundaryPoint p, ArrayList ranges,
                                       CaretRange s)
  {
    TextSplit2 split = new TextSplit2(editorKit);
    split.setSplitPosition(p.getContainer(), p.getOffset());
    split.setRanges(ranges);
    split.execute();
    // Example: a text node at child index 3 gives offset 4, the slot just after it; the index must
    // be read before the container is replaced by the parent.
    p.setOffset(DomUtil.indexOf(p.getContainer()) + 1);
    p.setContainer(p.getContainer().getParentNode());
    // The split-off text goes into that slot; the instruction is later inserted at the same point,
    // and notifyInserted expects the text one slot further on.
    ChildInsertion ins = new ChildInsertion(editorKit);
    ins.setChild(split.getNewText());
    ins.setPosition(p);
    ins.setRanges(ranges);
    ins.execute();
    selectRange(s);
    return p;
  }

  private ProcessingInstruction createProcessingInstruction2(String data)
  {
    if (editorKit != null)
    {
      return editorKit.getDocument().createProcessingInstruction(
        getTargetName(), data);
    }
    else
      return null;
  }

  protected abstract String getTargetName();

  private void insertInstructionAt(BoundaryPoint p,
                                   ProcessingInstruction n,
                                   ArrayList ranges, CaretRange s)
  {
    ChildInsertion ins = new ChildInsertion(editorKit);
    ins.setChild(n);
    ins.setPosition(p);
    ins.setRanges(ranges);
    ins.execute();
    // Runs after the insertion so that the child at offset + 1 already exists when it is read.
    notifyInserted(p, n);
    selectRange(s);
  }

  public void removeInstructionAt(BoundaryPoint p)
  {
    CaretRange s = editorKit.getComponent().getCaret().getSelection();
    Object range = null;
    ArrayList ranges = new ArrayList();
    ranges.add(s);
    if (DomUtil.isCharacterData(p.getContainer()))
    {
      // findInstructionAt must return a node here, because its index and parent are read directly.
      ProcessingInstruction n = findInstructionAt(p);
      p.setOffset(DomUtil.indexOf(n));
      p.setContainer(n.getParentNode());
      // After the deletion that slot separates the former left and right neighbours of the
      // instruction.
      deleteNode(n, ranges);
      mergeTextAt(p, ranges);
      selectRange(s);
    }
  }

  /**
   * Same steps as removeInstructionAt, but starting from the node, so no text container is needed.
   */
  public void removeInstruction(ProcessingInstruction n)
  {
    CaretRange s = editorKit.getComponent().getCaret().getSelection();
    Object range = null;
    ArrayList ranges = new ArrayList();
    ranges.add(s);
    BoundaryPoint p = new BoundaryPoint();
    p.setOffset(DomUtil.indexOf(n));
    p.setContainer(n.getParentNode());
    deleteNode(n, ranges);
    mergeTextAt(p, ranges);
    selectRange(s);
  }

  protected abstract ProcessingInstruction findInstructionAt(BoundaryPoint p);

  private void deleteNode(org.w3c.dom.ProcessingInstruction n, ArrayList ranges)
  {
    // Called before the delete runs, so the next sibling can still be read.
    notifyRemoved(n);
    ContentOperation del = new ContentOperation(editorKit);
    del.setNode(n);
    del.setRanges(ranges);
    del.execute();
  }

  /**
   * Merges the text nodes on both sides of the given point, if there are any.
   */
  private void mergeTextAt(BoundaryPoint p, ArrayList ranges)
  {
    Node n = p.getContainer();
    int offset = p.getOffset();
    // Offset 0 has no left neighbour and a slot past the last child has no right one. Example:
    // children [textA, pi, textB] with the instruction at 1 become [textA, textB], and offset 1
    // merges textA with textB.
    if (offset < 1 || offset > BoundaryPoint.getMaxOffset(n))
    {
      return;
    }

    Node n1 = DomUtil.getChild(n, offset - 1);
    Node n2 = DomUtil.getChild(n, offset);
    if (DomUtil.isCharacterData(n1) && DomUtil.isCharacterData(n2))
    {
      TextMerge merge = new TextMerge(editorKit);
      merge.setFirst(((CharacterData) n1));
      merge.setSecond(((CharacterData) n2));
      merge.setRanges(ranges);
      merge.execute();
    }
  }

  public boolean hasInstructionAt(BoundaryPoint p)
  {
    return findInstructionAt(p) != null;
  }

  protected void notifyInserted(BoundaryPoint p, ProcessingInstruction n)
  {
    fireChange(
      (CharacterData) DomUtil.getChild(p.getContainer(), p.getOffset() + 1),
      new PiPosition(getInstructionOffset(n)),
      (short) 1);
  }

  protected void notifyRemoved(ProcessingInstruction n)
  {
    // A following sibling that is not character data means no event; with no following sibling at
    // all, the event is still fired with null character data.
    Node next = n.getNextSibling();
    if (next != null && !(next instanceof CharacterData))
    {
      return;
    }
    fireChange(
      (CharacterData) next,
      new PiPosition(getInstructionOffset(n)),
      (short) 2);
  }

  private void fireChange(CharacterData cd, Span span, short type)
  {
    if (listeners != null && !listeners.isEmpty())
    {
      for (Iterator it = listeners.iterator(); it.hasNext();)
      {
        MarkerListener l = (MarkerListener) it.next();
        l.onMarkerChanged(new MarkerInfo(cd, span, this, type));
      }
    }
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }

  @Override
  public void addListener(MarkerListener l)
  {
    if (listeners == null)
    {
      listeners = new ArrayList();
    }
    listeners.add(l);
  }

  @Override
  public void removeListener(MarkerListener l)
  {
    if (listeners != null)
    {
      listeners.remove(l);
    }
  }

  @Override
  public com.dallator.xml.core.view.css.StyleApplier getStyle()
  {
    return styleSheet;
  }

  @Override
  public com.dallator.xml.core.view.css.markers.Span[] findMarkers(Node parent)
  {
    // Only a text node that has a previous sibling gets markers, and the search starts at that
    // sibling; otherwise null is returned rather than an empty array.
    if (DomUtil.isCharacterData(parent) && parent.getPreviousSibling() != null)
    {
      ProcessingInstruction[] pis = findInstructions(parent.getPreviousSibling());
      PiPosition[] spans = new PiPosition[pis.length];
      for (int i = 0; i < pis.length; i++)
      {
        ProcessingInstruction n = pis[i];
        spans[i] = new PiPosition(getInstructionOffset(n));
      }
      return spans;
    }
    return null;
  }

  protected abstract ProcessingInstruction[] findInstructions(
    Node startPosition);

  protected abstract int getInstructionOffset(ProcessingInstruction n);

  /**
   * Selects only when the caret's current selection differs from the saved range.
   */
  void selectRange(Range r)
  {
    Caret caret = editorKit.getCaret();
    if (!caret.getSelection().equalsRange(r))
    {
      caret.select(r);
    }
  }

  /**
   * Span whose start and value are 0 and whose end and offset both return the stored instruction
   * offset; isLast is false.
   */
  private static class PiPosition implements Span
  {
    private int offset;

    public PiPosition(int offset)
    {
      this.offset = offset;
    }

    @Override
    public int getOffset()
    {
      return getEnd();
    }

    @Override
    public int getValue()
    {
      return 0;
    }

    @Override
    public int getEnd()
    {
      return offset;
    }

    @Override
    public int getStart()
    {
      return 0;
    }

    @Override
    public boolean isLast()
    {
      return false;
    }
  }
}
