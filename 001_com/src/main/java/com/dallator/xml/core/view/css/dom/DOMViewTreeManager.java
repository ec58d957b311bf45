package com.dallator.xml.core.view.css.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.events.MutationEventImpl;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.TextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhiteSpaceManager;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public class DOMViewTreeManager {

	static private final boolean DEBUG_ENABLED = false;
	
	final ViewRoot viewRoot;
	private PSVIDocumentImplExt document;
	private NodeInsertedListener nodeInsertedListener;
	private NodeIsRemovedListener nodeRemovedListener;
	private CharacterDataModifiedListener characterDataListener;
	private StyleChangedListener styleChangedListener;
	
  public Event lastProcessedDOMEvent;
	
  public DOMViewTreeManager(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * Listeners move only when the document really changes; setting the same document twice adds no
   * duplicate registrations.
   */
  public void setDocument(PSVIDocumentImplExt document) {
    if (!SystemToolkit.objectEquals(document, this.document)) {
      if (this.document != null) {
        this.document.removeEventListener("DOMNodeInserted", nodeInsertedListener, false);
        nodeInsertedListener = null;
				this.document.removeEventListener("DOMNodeIsRemoved", nodeRemovedListener, false);
        nodeRemovedListener = null;
				this.document.removeEventListener("DOMCharacterDataModified", characterDataListener, false);
				characterDataListener = null;
				this.document.removeEventListener("CSSStyleChanged", styleChangedListener, false);
				styleChangedListener = null;
			  // A remembered event belongs to the old document and must not block events of the
			  // new one.
			  lastProcessedDOMEvent = null;
      }
      this.document = document;
      if (this.document != null) {
        nodeInsertedListener = new NodeInsertedListener();
        this.document.addEventListener("DOMNodeInserted", nodeInsertedListener, false);
	      nodeRemovedListener = new NodeIsRemovedListener();
	      this.document.addEventListener("DOMNodeIsRemoved", nodeRemovedListener, false);
	      characterDataListener = new CharacterDataModifiedListener();
	      this.document.addEventListener("DOMCharacterDataModified", characterDataListener, false);
	      styleChangedListener = new StyleChangedListener();
	      this.document.addEventListener("CSSStyleChanged", styleChangedListener, false);				
		  }
		}
  }

  final class NodeInsertedListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutationEvent = (MutationEvent)event;
        Node parent = mutationEvent.getRelatedNode();
        if (!DOMToolkit.isElementNode(parent)) {
          return; // Only element nodes need to be processed. Other nodes can be safely ignored.
        }
        // The index 1 passed to getBoxView selects which box of the node to use; the same index is
        // used by every listener here.
        BoxView parentBoxView = (BoxView)viewRoot.getNodeMap().getBoxView(parent, 1);
        if (parentBoxView != null) {
          Node newNode = (Node)mutationEvent.getTarget();
          insertNodeIntoView(parentBoxView, parent, newNode);
        }
      } catch (Throwable e) {
        viewRoot.logException(e);
      } finally {
	      viewRoot.validate();
      }
    }
  }

  /**
   * Returns early for replaced parents and for nodes that already have views, so a repeated
   * insertion builds no second subtree.
   */
  final void insertNodeIntoView(BoxView parentBoxView, Node parentNode, Node newNode) {
    // no view subtrees are built for replaced elements
    if (parentBoxView.isReplacedElement())
      return;
    if (hasBoxViews(newNode))
      return; // view tree for this node already exists
    BoxView insertedBoxView = null;
    if (DOMToolkit.isTextOrCDATANode(newNode)       // check that the node is text
       && parentBoxView.isInline()                    // check that the parent box is inline
       && parentBoxView.getFormatter().isEmptyFormatter() // check that the node was previously empty
		   && parentNode.getNodeType() == Node.ELEMENT_NODE
       && !parentBoxView.hasChildren()                // check that the parent box is leaf
       ) {
				// the previously empty parent box is reused instead of creating a new box for the text node
				insertedBoxView = parentBoxView;
				// An empty leaf inline box gets the new text as its formatter instead of a child
				// box, so no extra box is created.
				parentBoxView.changeFormatter(parentBoxView.getNextSibling());
    } else {
      insertedBoxView = parentBoxView.insertNodeAndAdjustFormatter(newNode);
    }
    if (insertedBoxView != null) {
      // dispatch text change
      dispatchTextChange(parentBoxView, newNode, (short) 1);
    }
  }

  /**
   * lookDirection 1 searches forward and -1 backward for the text node whose whitespace collapsing
   * may change.
   */
  final void dispatchTextChange(BoxView containingBoxView, Node newNode, short lookDirection) {
    if (containingBoxView != null) {
      // find the neighbouring text node whose collapsed whitespace may be affected by the change
      WhiteSpaceManager wsManager = viewRoot.getWhiteSpaceManager();
      Node textNode = wsManager.findNextCollapsingTextNode(newNode, lookDirection);
      // State 7 of the whitespace manager is the only state in which the neighbour gets an update.
      if (textNode != null && wsManager.getState() == 7) {
        // Look for the TextFormatter assigned to the node.
        String value = textNode.getNodeValue();
        TextFormatter textFormatter = findTextFormatter(containingBoxView, lookDirection == -1);
        if (textFormatter != null && textFormatter.getTextNode() == textNode) {
          updateTextContent(textFormatter.getView(), textNode, value, value); // call directly
        } else {
          // otherwise trigger updateTextContent by dispatching a character data event on the text node
          MutationEvent mutation = new MutationEventImpl();
          // The previous and new values are both the current value, so the update only
          // re-evaluates whitespace and changes no text.
          mutation.initMutationEvent("DOMCharacterDataModified", true, false, null, value, value, null, (short)0);
          ((NodeImpl)textNode).dispatchEvent(mutation);
        }
      }
    }
  }

  /**
   * Walks the inline boxes that follow the box in normal flow, then moves back up to the parents;
   * it gives up at the first block or replaced box.
   */
  private TextFormatter findTextFormatter(BoxView containingBoxView, boolean goDown) {
    BoxViewNode current = (BoxViewNode)containingBoxView.getLastAnyTwin();
    boolean down = goDown;
    do {
      BoxViewNode next = null;
      if (down && current.hasChildren()) {
        next = current.getFirstNormalFlowChild();
      } else {
        next = current.getNextNormalFlowSibling();
        // After a sibling step the walk may go down again; after climbing to a parent it must not,
        // or it would revisit the same children.
        down = true;
      }
      if (next != null) {
        current = next;
      } else {
        // A box split into twins goes on from its last twin, so the walk skips the content already
        // covered by the twins.
        if (current.hasNextAnyTwin()) {
          current = (BoxViewNode)current.getLastAnyTwin();
        } else {
          current = current.getParent();
        }
        down = false;
      }
      if (current != null) {
        if (!current.isInline() || current.isReplacedElement()) {
          return null;
        }
        Formatter textFormatter = current.getFormatter();
        if (textFormatter.isTextFormatter())
          return (TextFormatter)textFormatter;
      }
    } while (current != null);
    return null;
  }

  public void processDomNodeIsRemovedInDocumentEvent(BoxView parentBoxView, Node removedParent, MutationEvent mutationEvent) {
    // process event if the target node is in the dom tree
    if (removedParent == mutationEvent.getTarget()) {
      parentBoxView.removeAndAdjustParentFormatter(false);
    }
  }

  final void updateTextContent(BoxView boxView, Node textNode, String previousValue, String newValue) {
    if (boxView.isReplacedElement()) // no view subtrees are built for replaced elements
      return;

    Node parentNode = boxView.getNode();
    // Text that this box's formatter does not own is handled as an insertion.
    if (parentNode != textNode && (parentNode != textNode.getParentNode() // event fired on a non-child
       || !boxView.getFormatter().isTextFormatter() // no formatter to process
       || textNode != ((TextFormatter)boxView.getFormatter()).getTextNode() // need to save changes to the right text node
       ) ) {
      insertNodeIntoView(boxView, parentNode, textNode);
      return;
    }

    TextFormatter formatter = (TextFormatter) boxView.getFormatter();

    boxView.updateStyle();
    short behavior = ((InlineBoxView)boxView).getWhiteSpaceBehaviour();
    if (WhiteSpaceManager.getCollapseWhiteSpaces(behavior)) {
      // re-evaluate collapsed spaces for the existing formatter
      CharacterData containedTextNode = formatter.getTextNode();

      CharSequence styledValue = WhiteSpaceManager.doCSSWhiteSpaceProcessing(newValue, behavior);
      // Compared by reference, so equal text in a different object still counts as a change.
      if (styledValue != previousValue) {
        // only dispatch if the trailing space changed, otherwise neighbouring whitespace collapsing is unaffected
        CharSequence previousStyledValue = WhiteSpaceManager.doCSSWhiteSpaceProcessing(previousValue, behavior);
        // An empty previous value always dispatches, because the new text may change the
        // collapsing of the neighbouring text.
        if (previousStyledValue.length() == 0 ||
          endsWithSpace(previousStyledValue) != endsWithSpace(styledValue)) {
          dispatchTextChange(boxView, containedTextNode, (short) 1);
        }
      }
			// The formatter is removed when the text is ignorable whitespace only.
			if (viewRoot.getWhiteSpaceManager().containsIgnorableWSOnly(containedTextNode, styledValue)) {
        // this node contains ignorable whitespace only
        // so we just remove the existing formatter
        boxView.removeAndAdjustParentFormatter(false);
      } else {
        // this node contains a non-space character(s)
        if (formatter != boxView.getFormatter())
          // the formatter has already been replaced, nothing to invalidate
          return;
        invalidateTextFormatter(formatter);
      }
    } else {
      // whitespace is preserved, so only the view needs to be invalidated
      invalidateTextFormatter(formatter);
    }
  }

  private void invalidateTextFormatter(TextFormatter formatter) {
    InlineBoxView boxView = (InlineBoxView) formatter.getView();
    // without a text node the formatter is removed,
    // otherwise its views are invalidated
    if (formatter.computeTextNode() == null) {
      boxView.changeFormatter(null);
    } else {
      // invalidate the previous twin of the containing inline formatting context
      BoxView inlineFormattingContext = boxView.getInlineFormattingContext();
      if (inlineFormattingContext != null) {
        BoxViewNode firstBoxView = inlineFormattingContext.getPreviousTwin();
        if (firstBoxView != null) {
          firstBoxView.invalidate((short) 1);
        }
      }
      BoxViewNode current = boxView;
      // Every twin of the box holds part of the same text, so each twin's view is invalidated.
      do {
        TextFormatter textFormatter = (TextFormatter) current.getFormatter();
        textFormatter.getView().invalidate((short) 1);
        current = current.getNextTwin();
      } while (current != null);
    }
  }

  private boolean endsWithSpace(CharSequence str) {
    int length = str.length();
    return length > 0 && (str.charAt(length - 1) == ' ');
  }

  /**
   * Removes the box views of a node that is being removed from the document
   * and updates the formatters of the remaining box views.
   */
  final class NodeIsRemovedListener implements EventListener {
    /**
     * @see org.w3c.dom.events.EventListener#handleEvent(Event)
     */
    public void handleEvent(Event event) {
      try {
        MutationEvent mutationEvent = (MutationEvent)event;
        Node removedParent = mutationEvent.getRelatedNode();
				Node target = (Node) mutationEvent.getTarget();
				// The attrChange field is reused here to carry a child position counted from 1;
				// for example 3 maps to index 2.
				int removedIndex = mutationEvent.getAttrChange() - 1; // '-1' to make counting from '0'
				Node removedChild = DOMToolkit.getChild(target, removedIndex);
				int relation = 1;
				// With no child at that index the removal was at the end, so the whitespace search
				// looks backward from the target.
				if (removedChild == null) {
					// no child at that index, look from the target instead
					removedChild = target;
					relation = -1;
				}

        NodeMap nodeMap = viewRoot.getNodeMap();
        // Remove all boxviews, created for the removed parent
        List boxViews = nodeMap.getBoxViews(removedParent);
        if (boxViews != null) {
          // Iterates backwards because removing a box may remove it from the mapped list.
          for (int i=boxViews.size()-1; i>=0; i--) {
           BoxView boxView = (BoxView)boxViews.get(i);
           // get the parent before the box view is removed
           BoxView parent = (BoxView)boxView.getParent();
           boxView.removeAndAdjustParentFormatter(true);

		       dispatchTextChange(parent, removedChild, (short) relation);

           // invalidate the previous twin of the parent box view
           if (parent.hasPreviousAnyTwin()) {
             BoxViewNode previousTwin = parent.getPreviousAnyTwin();
             if (previousTwin != null) previousTwin.invalidate((short) 1);
					 }
          }
        } else if (DOMToolkit.isTextOrCDATANode(removedParent)) {
          // If the node we are removing is a textnode, the box views using it
          // get their formatter reset.
          List siblings = nodeMap.getBoxViews(target);
          if (siblings != null) {
            List sameNodeSiblings = nodeMap.findBoxViewsForNode(siblings, removedParent);
            if (sameNodeSiblings != null) {
              for (int i=sameNodeSiblings.size()-1; i>=0; i--) {
              	BoxView sibling = (BoxView)sameNodeSiblings.get(i);
           			sibling.changeFormatter(null);

           			dispatchTextChange(sibling, removedChild, (short) relation);
              }
            }
          }
        }

        // reset the formatters of the inline box views of the target
        List orphanedBoxviews = nodeMap.getBoxViews((Node)mutationEvent.getTarget());
        if (orphanedBoxviews != null) {
          for (int i=orphanedBoxviews.size()-1; i>=0; i--) {
          	BoxViewNode child = (BoxView)orphanedBoxviews.get(i);
            if (child.isInlineBoxView()) {
              BoxView childBoxView = (BoxView)child;
              childBoxView.changeFormatter(null);
            }
          }
        }
      } catch (Throwable e) {
        viewRoot.logException(e);
      } finally {
				viewRoot.validate();
			}
    }
  }

	private boolean hasBoxViews(final Node node) {
		List boxViews = viewRoot.findBoxViewNodes(node);
		return boxViews != null && !boxViews.isEmpty();
	}

  final class CharacterDataModifiedListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutationEvent = (MutationEvent)event;
        Node nodeWithChangedCharacterData = (Node)mutationEvent.getTarget();
        BoxView boxView = (BoxView)viewRoot.getNodeMap().getBoxView(nodeWithChangedCharacterData, 1);
        if (boxView != null) {
          String previousValue = mutationEvent.getPrevValue();
          String newValue = mutationEvent.getNewValue();
          updateTextContent(boxView, nodeWithChangedCharacterData, previousValue, newValue);
        } else {
          // the node has no box view yet, so it is inserted
          // if its parent has one
          Node parentNode = nodeWithChangedCharacterData.getParentNode();
          BoxView parentBoxView = (BoxView)viewRoot.getNodeMap().getBoxView(parentNode, 1);
          if (parentBoxView != null) {
            insertNodeIntoView(parentBoxView, parentNode, nodeWithChangedCharacterData);
          }
        }
      } catch (Throwable e) {
        viewRoot.logException(e);
      } finally {
				viewRoot.validate();
			}

    }
  }

  final class StyleChangedListener implements EventListener {
    public void handleEvent(Event event) {
      try {
      	CSSStyleChangedEvent cssStyleChangedEvent = (CSSStyleChangedEvent)event;
      	// only events of the styled document are processed
      	if (cssStyleChangedEvent.getView() != viewRoot.getCSSStyledDocument())
	      	return;
        Node targetNode = (Node)cssStyleChangedEvent.getTarget();
        List boxViews = viewRoot.findBoxViewNodes(targetNode);
        if (boxViews == null || boxViews.isEmpty()) {
          // the node has no box views, so we process it as any other inserted node
          Node parentNode = targetNode.getParentNode();
          BoxView parentBoxView = (BoxView)viewRoot.getNodeMap().getBoxView(parentNode, 1);
          if (parentBoxView != null) {
            insertNodeIntoView(parentBoxView, parentNode, targetNode);
          }
        } else {
          // Boxes are detached from the last to the first; their parents are invalidated first,
          // while they are still reachable.
          BoxView boxView = (BoxView)viewRoot.getNodeMap().getBoxView(boxViews, 1);
          if (boxView == null) {
						return;
          }
          BoxView parent = (BoxView)boxView.getParent();
          // A change at or just below the root has no stable parent to reinsert into, so the whole
          // tree is rebuilt.
          if (boxView.isViewRoot() || parent.isViewRoot()) {
            // do complete rebuild
            viewRoot.rebuildViewTree();
          } else {
            // Found before detaching, because the direct parent may be a filler box that goes away
            // with its only child.
            BoxView firstNonFillerParent = (BoxView)boxView.getNonFillerWithSingleChildParent();
            // detach all box views of the node, then insert the node again
            for (int i = boxViews.size()-1; i>=0; i--) {
      				BoxView view = (BoxView) boxViews.get(i);
              view.getParent().invalidate((short) 1);
              view.detachSingle();
            }
            if (parent.getViewRoot() == null) {
            	// the parent was detached as well, use the non-filler parent instead
	      			parent = firstNonFillerParent;
            }
            // insert the target node into the found 'parent'
	          parent.insertNodeAndAdjustFormatter(targetNode);
          }
        }
      } catch (Throwable e) {
        viewRoot.logException(e);
      } finally {
				viewRoot.validate();
			}
    }
  }

}
