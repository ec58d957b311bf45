/*
 * Adds an editability test to the element-list requirement: it holds only when the inherited size
 * and filter checks pass and at least one selected item is unrestricted according to the editor
 * kit and the restriction set. Each entry is tested by its kind. Nodes and ranges are checked
 * directly, block fragment lists through the nodes of their caret ranges, and sections through
 * both their start and end nodes. When a parent configuration is set, the enclosing block it
 * matches must also be unrestricted, except for sections. A listener on the kit's document
 * property recomputes the value each time that property changes.
 */
package com.dallator.edf.action;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ElementEditabilityRequirement extends ElementListRequirement {
  
  private XMLEditorKit editorKit = null;
  
  private DocumentChangeListener documentListener = null;
  
  private EditOptions parentConfig = null;
  
  private CssFlagMatcher restrictionSet = CssFlagMatcher.DEFAULT;
  
  public ElementEditabilityRequirement() {
    super();
  }
  
  public ElementEditabilityRequirement(ElementNames elementListSizeSet) {
    super(elementListSizeSet);
  }
  
  /**
   * An equal kit is ignored. Otherwise the document listener moves from the old kit to the new
   * one, so only one registration exists. Setting the kit to null drops the listener, and the next
   * kit gets a fresh one. The value is then recomputed and an editorKit change is fired.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    if(!GeneralUtils.isEqual(editorKit, this.editorKit)) {
      XMLEditorKit oldEditorKit = this.editorKit;
      if(this.editorKit!=null) {
        this.editorKit.removePropertyChangeListener("document", documentListener);
      }
      this.editorKit = editorKit;
      if(this.editorKit!=null) {
        if(documentListener==null) {
          documentListener = new DocumentChangeListener();
        }
        this.editorKit.addPropertyChangeListener("document", documentListener);
      } else {
        documentListener = null;
      }
      updateBooleanValue();
      firePropertyChange("editorKit", oldEditorKit, editorKit);
    }
  }
  
  public XMLEditorKit getEditorKit() {
    return editorKit;
  }
  
  /**
   * Setting parentConfig or restrictionSet does not recompute the value. The new setting only
   * takes effect at the next update caused by the list, the document or the kit.
   */
  public void setParentConfig(EditOptions parentConfig) {
    this.parentConfig = parentConfig;
  }
  
  public EditOptions getParentConfig() {
    return parentConfig;
  }
  
  public void setRestrictionSet(CssFlagMatcher restrictionSet) {
    this.restrictionSet = restrictionSet;
  }
  
  public CssFlagMatcher getRestrictionSet() {
    return restrictionSet;
  }
  
  @Override
  protected boolean determineBooleanValue() {
    // The inherited size and filter checks run first. Any entry that passes ends the loop with
    // true, so one editable item in a mixed selection is enough. Entries of any other type are
    // skipped.
    if(super.determineBooleanValue()) {
      SelectionListModel elementList = getElementList();
      if(elementList!=null && editorKit!=null) {
        int size = elementList.getSize();
        BlockRangeFinder blockFinder = editorKit.getBlockLevelIterator();
        for(int i = 0; i<size; i++) {
          Object element = elementList.getElementAt(i);
          if(element instanceof Node) {
            if(!editorKit.isRestrictedNode((Node)element, false, restrictionSet)) {
              if(parentConfig==null) {
                return true;
              } else {
                if(!editorKit.isRestrictedNode(blockFinder.findParentMatching((Node)element, parentConfig), false, restrictionSet)) {
                  return true;
                }
              }
            }
          } else if(element instanceof Range) {
            if(!editorKit.isRestrictedElement((Range)element, false, restrictionSet)) {
              if(parentConfig==null) {
                return true;
              } else {
                if(!editorKit.isRestrictedNode(blockFinder.findMatchingContainer((Range)element, parentConfig), false, restrictionSet)) {
                  return true;
                }
              }
            }
          } else if(element instanceof BlockFragmentList) {
            // A fragment list counts as editable when the node of any one of its caret ranges is
            // unrestricted.
            if(hasEditableNode((BlockFragmentList)element)) {
              if(parentConfig==null) {
                return true;
              } else {
                // Block fragment lists are checked against the parent block matching their own block.
                if(!editorKit.isRestrictedNode(blockFinder.findParentMatching(((BlockFragmentList)element).getBlock(), parentConfig), false, restrictionSet)) {
                  return true;
                }
              }
            }
          } else if(element instanceof Section) {
            Section section = (Section)element;
            // A section needs both of its boundary nodes unrestricted, and parentConfig is never
            // consulted for it.
            if(!editorKit.isRestrictedNode(section.getStartNode(), false, restrictionSet) && !editorKit.isRestrictedNode(section.getEndNode(), false, restrictionSet)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  private boolean hasEditableNode(BlockFragmentList pList) {
    // Every entry must be a CaretRange, as the cast requires. Scanning from the end does not
    // change the result; it only changes which unrestricted node stops the scan.
    for(int i = pList.size()-1; i>=0; i--) {
      if(!editorKit.isRestrictedNode(((CaretRange)pList.get(i)).getNode(), false, restrictionSet)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Recomputes the value on every document property event, whatever the old and new values are.
   */
  final class DocumentChangeListener implements PropertyChangeListener {
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      updateBooleanValue();
    }
    
  }
  
}
