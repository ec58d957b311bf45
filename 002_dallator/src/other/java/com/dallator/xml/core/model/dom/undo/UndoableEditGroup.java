/*
 * Composite undoable edit whose members are undone last to first and redone first to last as one
 * step. When the manager's document is a PSVIDocumentImplExt, each replay is wrapped in
 * startSequence and endSequence on its SequenceManager, using one token object per group. Undo and
 * redo or presentation names fall back to a general name and then to a fixed default.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceManager;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

public final class UndoableEditGroup implements UndoableEdit {

  private ArrayList<UndoableEdit> edits = new ArrayList<UndoableEdit>(4);
  private boolean applied = true;
  private boolean alive = true;
  /**
   * While true, undo and die first call closeCurrentGroup on the manager; disableCloseOnUndo
   * clears it.
   */
  private boolean closeOnUndo = true;
  private boolean significant = true;
  private String presentationName;
  private String undoPresentationName;
  private String redoPresentationName;
  private UndoableEditManager manager;
  /**
   * Created lazily by getSequenceToken, so every start and end call for this group passes the same
   * object.
   */
  private Object sequenceToken;

  public UndoableEditGroup(UndoableEditManager manager) {
    super();
    this.manager = manager;
  }

  public boolean canUndo() {
    return alive && applied;
  }

  public void undo() throws CannotUndoException {
    if (!canUndo()) {
      throw new CannotUndoException();
    }
    if (closeOnUndo) {
      manager.closeCurrentGroup();
    }
    // This local shadows the manager field; the closeCurrentGroup call above used the field.
    SequenceManager manager = getSequenceManager();
    try {
      if (manager != null) {
        manager.startSequence(getSequenceToken());
      }
      for(int i=edits.size()-1;i>=0;i--) {
        edits.get(i).undo();
      }
    }
    catch (Exception e) {
      CannotUndoException cue = new CannotUndoException();
      cue.initCause(e);
      throw cue;
    }
    finally {
      // The group counts as undone even when a member throws. That failure is rethrown wrapped
      // with its cause, and the sequence is still ended.
      applied = false;
      if (manager != null) {
        manager.endSequence(getSequenceToken());
      }
    }
  }

  public boolean canRedo() {
    return alive && !applied;
  }

  public void redo() throws CannotRedoException {
    if (!canRedo()) {
      throw new CannotRedoException();
    }
    SequenceManager manager = getSequenceManager();
    try {
      if (manager != null) {
        manager.startSequence(getSequenceToken());
      }
      for(int i=0,n=edits.size();i<n;i++) {
        edits.get(i).redo();
      }
    }
    catch (Exception e) {
      CannotRedoException cre = new CannotRedoException();
      cre.initCause(e);
      throw cre;
    }
    finally {
      applied = true;
      if (manager != null) {
        manager.endSequence(getSequenceToken());
      }
    }
  }

  /**
   * Kills the members from last to first over an array copy, because a member's die() may call
   * removeEdit on this group and shift the live list.
   */
  public void die() {
    if (alive) {
      if (closeOnUndo) {
        manager.closeCurrentGroup();
      }
      applied = true;
      alive = false;
      int n = edits.size();
      Object[] editsArray = edits.toArray();
      if (applied) {
        for(int i=n-1;i>=0;i--) {
          // The following cast is ok because this list can only
          // contain UndoableEdit objects
          ((UndoableEdit)editsArray[i]).die();
        }
      }
      else {
        for(int i=0;i<n;i++) {
          // The following cast is ok because this list can only
          // contain UndoableEdit objects
          ((UndoableEdit)editsArray[i]).die();
        }
      }
      edits.clear();
      edits = null;
      presentationName = null;
      undoPresentationName = null;
      redoPresentationName = null;
      sequenceToken = null;
      manager = null;
    }
  }

  public boolean addEdit(UndoableEdit anEdit) {
    // Another group is never merged, and true is returned only when the edit is this group itself.
    if (anEdit instanceof UndoableEditGroup) {
      return anEdit == this;
    }
    else {
      // The new edit is first offered to the last member, then allowed to replace it, and is
      // appended if both fail. True means it was absorbed or replaced; false means it was
      // appended. For example, two character data changes to the same node leave the list length
      // unchanged.
      int num = edits.size();
      if (num == 0) {
        edits.add(anEdit);
      }
      else {
        UndoableEdit lastEdit = edits.get(num-1);
        if (lastEdit.addEdit(anEdit)) {
          return true;
        }
        else if (anEdit.replaceEdit(lastEdit)) {
          edits.set(num-1, anEdit);
          return true;
        }
        else {
          edits.add(anEdit);
        }
      }
    }
    return false;
  }

  public boolean replaceEdit(UndoableEdit anEdit) {
    return false;
  }

  /* package */ void removeEdit(UndoableEdit anEdit) {
    if (anEdit != null) {
      edits.remove(anEdit);
    }
  }

  /* package */ void disableCloseOnUndo() {
    closeOnUndo = false;
  }

  /* package */ boolean isCloseOnUndo() {
    return closeOnUndo;
  }

  public void setSignificant(boolean significant) {
    this.significant = significant;
  }

  public boolean isSignificant() {
    return significant;
  }

  public void setPresentationName(String presentationName) {
    this.presentationName = presentationName;
  }

  public String getPresentationName() {
    // Null and empty names both count as unset.
    if (presentationName != null && presentationName.length() > 0) {
      return presentationName;
    }
    else {
      return "<Unnamed Action>";
    }
  }

  public void setUndoPresentationName(String undoPresentationName) {
    this.undoPresentationName = undoPresentationName;
  }

  public String getUndoPresentationName() {
    if (undoPresentationName != null && undoPresentationName.length() > 0) {
      return undoPresentationName;
    }
    else {
      return getPresentationName();
    }
  }

  public void setRedoPresentationName(String redoPresentationName) {
    this.redoPresentationName = redoPresentationName;
  }

  public String getRedoPresentationName() {
    if (redoPresentationName != null && redoPresentationName.length() > 0) {
      return redoPresentationName;
    }
    else {
      return getPresentationName();
    }
  }

  private Object getSequenceToken() {
    if (sequenceToken == null) {
      sequenceToken = new Object();
    }
    return sequenceToken;
  }

  /**
   * Returns null once the group is dead or when the document is of another kind; replays then run
   * without sequence calls.
   */
  private SequenceManager getSequenceManager() {
    if (manager != null) {
      Document document = manager.getDocument();
      if (document instanceof PSVIDocumentImplExt) {
        return ((PSVIDocumentImplExt) document).getSequenceManager();
      }
    }
    return null;
  }

}
