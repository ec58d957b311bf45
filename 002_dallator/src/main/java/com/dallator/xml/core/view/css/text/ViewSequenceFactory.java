/*
 * Chooses and creates the character sequence for a box. kindOf classifies the box, and
 * createSequence maps that kind to a sequence class. needsRebuild compares the kind implied by the
 * class of an existing sequence with the box's current kind, so a caller can tell when the
 * sequence no longer fits.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class ViewSequenceFactory
{

  /**
   * Creates the {@link WeakViewSequence} that fits the kind of the given box,
   * or <code>null</code> if there is none.
   */
  public WeakViewSequence createSequence(BoxView v)
  {
    WeakViewSequence seq = null;
    ViewKind kind = kindOf(v);
    // A null kind yields no sequence. This covers page margin and note boxes, and boxes that are
    // neither editable nor hold editable content.
    if (kind != null)
      switch (kind)
        {
          case BOXVIEW_SUPER:
            seq = new BoxViewSequence(v);
            break;
          case OTHER:
            // no sequence
            break;
          case TEXT_FORMATTER:
            seq = new TextNodeRange(v);  
            break;
          case GENERATED_REPLACED:
            seq = new GeneratedTextRange(v);
            break;
          case VIEWROOT:
            seq = new PagedRootView((ViewRoot)v);
            break;
        }
    
    return seq;
  }

  public ViewKind kindOf(BoxView v)
  {
    ViewKind creates = null;
    // The tests run in order and the first match wins, so an empty caret block element becomes
    // GENERATED_REPLACED even if it has editable content.
    if (v.isViewRoot())
      {
        creates = ViewKind.VIEWROOT;
      }
    else if (v.isPageMarginBox() || v.isPageNoteBox())
      {
        // No sequence for page margin and note boxes
      }
    else if (v.isEmptyCaretBlockElement())
      {
        creates = ViewKind.GENERATED_REPLACED;
      }
    else if (v.hasEditableContent())
      {
        if (v.hasChildren())
          {
            creates = ViewKind.BOXVIEW_SUPER;
          }
        else if (v.isTextBoxSemantic())
          {
            creates = ViewKind.TEXT_FORMATTER;
          }
        else
          {
            if (v.isReplacedElement() && v.isNormalFlow())
              creates = ViewKind.GENERATED_REPLACED;
          }
      }
    else if (v.isEditable() && v.isNormalFlow())
      {
        // Editable box without editable content
        creates = ViewKind.GENERATED_REPLACED;
      }

    return creates;
  }

  public boolean needsRebuild(BoxView boxView)
  {
    // A box whose kind is now null but that still has a sequence also reports true.
    return boxView.hasViewCharSequence()
      && kindOfSequence(boxView.getViewCharSequence()) != kindOf(boxView);
  }
  
  private ViewKind kindOfSequence(ViewCharSequence vcs)
  {
    ViewKind kind = null;
    if (vcs == null)
      kind = null;
    else if (vcs instanceof GeneratedTextRange)
      kind = ViewKind.GENERATED_REPLACED;
    else if (vcs instanceof PagedRootView)
      kind = ViewKind.VIEWROOT;
    else if (vcs instanceof BoxViewSequence)
      kind = ViewKind.BOXVIEW_SUPER;
    else if (vcs instanceof TextNodeRange)
      kind = ViewKind.TEXT_FORMATTER;
    else
      kind = ViewKind.OTHER;

    return kind;
  }

}
