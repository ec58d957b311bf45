package com.dallator.xml.core.view.css.event;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.ObjectUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.floating.InlineTextFormatter;
import com.dallator.xml.core.view.css.tablelayout.BoxLinks;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * A class for listening to changes to the document and updating 
 * the box view tree.
 *
 */
public class BoxTreeUpdater {

  final ViewRoot viewRoot;
  
  /** The document currently being watched. */
  private PSVIDocumentImplExt document;
  
  /**
   * DOM listeners used for updating the box view tree. 
   */
  private InsertedNodeListener insertedListener;
  private RemovedNodeListener removedListener;
  private CharacterDataListener charDataListener;
  private StyleChangedListener styleListener;
  
  /** Style event that {@link DocumentStyleListener} skips once. */
  public Event pendingEvent;

    
  /**
   * Constructor.
   * 
   * @param vr  Associated view root.
   */
  public BoxTreeUpdater(ViewRoot vr) {
    this.viewRoot = vr;
  }

  /**
   * Sets the document to listen to. 
   * 
   * @param doc  Document (or null)
   */
  public void setDocument(PSVIDocumentImplExt doc) {  
    // Listeners are swapped only when the document really changes. Handlers are removed from the
    // old document first so it no longer drives this view tree; passing the same document again
    // does nothing.
    if (!ObjectUtil.isEqual(doc, this.document)) {
     
      if (this.document != null) {
        this.document.removeEventListener("DOMNodeInserted", this.insertedListener, false);
        this.insertedListener = null;
        this.document.removeEventListener("DOMNodeIsRemoved", this.removedListener, false);
        this.removedListener = null;
        this.document.removeEventListener("DOMCharacterDataModified", this.charDataListener, false);
        this.charDataListener = null;
        this.document.removeEventListener("CSSStyleChanged", this.styleListener, false);
        this.styleListener = null;
        // A skipped event belongs to the old document and must not suppress one from the new
        // document.
        this.pendingEvent = null;
      }
      
      this.document = doc;
      
      if (this.document != null) {
        this.insertedListener = new InsertedNodeListener();
        this.document.addEventListener("DOMNodeInserted", this.insertedListener, false);
        this.removedListener = new RemovedNodeListener();
        this.document.addEventListener("DOMNodeIsRemoved", this.removedListener, false);
        this.charDataListener = new CharacterDataListener();
        this.document.addEventListener("DOMCharacterDataModified", this.charDataListener, false);
        this.styleListener = new StyleChangedListener();
        this.document.addEventListener("CSSStyleChanged", this.styleListener, false);
      }
    } 
  }

  /**
   * Processes a newly inserted node and updates the box tree as a
   * result.
   *  
   * @param parentBox  Box of the parent of the new node.
   * @param parent     Parent node.
   * @param newNode    The newly inserted node.
   */
  final void insertNode(BoxView parentBox, Node parent, Node newNode) {
    // Replaced elements do not get boxes for their DOM children.
    if (! parentBox.isReplacedElement()) {
      
      // The node already has boxes, so inserting again would create duplicates.
      if (hasBoxViews(newNode)) {
        return;
      }
    
      BoxView nextBox = null;

      // Content inserted into an empty, childless inline element box reuses that box and only
      // changes its formatter instead of creating a child box.
      if (DomUtil.isContentNode(newNode) && parentBox.isInline()
      	  && parentBox.isContentEmpty() && (parent.getNodeType() == Node.ELEMENT_NODE)
      	  && ! parentBox.hasChildren()) {
        nextBox = parentBox;
        parentBox.changeFormatter(parentBox.getNextSibling());   
      }
      else  {
        nextBox = parentBox.insertNodeAndAdjustFormatter(newNode);  
      }    
  
      // No box was produced or reused, so the neighbouring whitespace needs no recalculation.
      if (nextBox != null) {
        updateWhitespace(parentBox, newNode, (short) 1); 
      }
    }           
  }

  /**
   * Updates a text node in the box tree.
   * 
   * @param textBox    BoxView representing the text node.
   * @param textNode   Text node.
   * @param oldValue   Old value of the text.
   * @param newValue   New value of the text.
   */
  final void updateText(BoxView textBox, Node textNode, String oldValue, String newValue) {
  	if (! textBox.isReplacedElement()) {
	    Node node = textBox.getNode();
	    
	    // The box does not render this text node, either as the node itself or as its parent's
	    // content text, so the change is treated as an insertion.
	    if ((node != textNode) 
	        && ((node != textNode.getParentNode())
	            || (! textBox.isContentText())
	            || (textNode != textBox.getTextData().getCharacterData()))) {
	        
	      insertNode(textBox, node, textNode);
	      return;
	    }
	    
	    // The formatter is captured before updateStyle so it can be compared afterwards to see
	    // whether the style update replaced it.
	    InlineTextFormatter oldFormat = (InlineTextFormatter) textBox.getFormatter();
	    textBox.updateStyle();
	    short whiteSpace = ((InlineBoxView) textBox).getDisplayKind();
	    
	    if (WhiteSpaceProcessor.isCollapsing(whiteSpace)) {	      
	      CharSequence oldWhiteSpace;	
	       
	      CharacterData cdata = textBox.getTextData().getCharacterData();
	      CharSequence newWhiteSpace = WhiteSpaceProcessor.collapse(newValue, whiteSpace);	
	      
	      if (newWhiteSpace != oldValue) {			
	        oldWhiteSpace = WhiteSpaceProcessor.collapse(oldValue, whiteSpace);
					
	        // recalculate the whitespace if the old text was empty or its trailing space changed
	        if ((oldWhiteSpace.length() == 0) || (endsWithSpace(oldWhiteSpace) != endsWithSpace(newWhiteSpace))) {
	          updateWhitespace(textBox, cdata, (short) 1);
	        }
	      }
	      
	      // A text node's own box that collapses to nothing is removed. Otherwise the formatter is
	      // refreshed only if updateStyle kept the same one, since a replaced formatter is already
	      // current.
	      if ((textBox.getNode() == textNode) 
		        && (this.viewRoot.getWhiteSpaceManager().isEmptyAfterCollapse(cdata, newWhiteSpace, "-ro-display"))) {
	      	  
		    textBox.removeAndAdjustParentFormatter(false);
	      }
	      else if (oldFormat == textBox.getFormatter()) {
	        refreshFormatter((InlineBoxView) oldFormat.getBox());
	      }
	    } 
	    else {
	      // Non-collapsing white-space modes always need a refresh, because every character is
	      // kept.
	      refreshFormatter((InlineBoxView) oldFormat.getBox());
	    } 
  	}
  }
  
  /**
   * Updates the whitespace after a change in content (insertion, removal or text change).
   * The change is indicated by giving a DOM node from which the whitespace should be
   * re-calculated.
   * 
   * @param parentBox   Box from which the text formatter is searched.
   * @param fromNode    Node from which the whitespace should be re-calculated.
   * @param direction   Search direction, either 1 or -1.
   */
  final void updateWhitespace(BoxView parentBox, Node fromNode, short direction) {  
    // A null box is ignored, for example when a removed box had no parent.
    if (parentBox != null) {
      
      WhiteSpaceProcessor manager = this.viewRoot.getWhiteSpaceManager();
      Node node = manager.nextTextNode(fromNode, direction, "-ro-display");
      
      if (node != null) {
        
        if (manager.getState() == 9) {
          // The same value is passed as old and new, so only the whitespace of the neighbouring
          // text is recomputed and its content stays the same.
          String oldValue = node.getNodeValue();
          // Searching backward (direction -1) starts inside the box's own children; searching
          // forward starts after the box.
          InlineTextFormatter format = findTextFormatter(parentBox, (direction == -1));     
    
          // The found formatter is used only if it renders exactly the found node; otherwise the
          // node's box is looked up through the node map.
          if ((format != null) && (format.getBox().getTextData().getCharacterData() == node)) {     
            updateText(format.getBox(), node, oldValue, oldValue);
          } else {
            updateNodeValue(node, oldValue, oldValue);
          }
        }
      }
    }      
  }
  
  /**
   * Updates the box tree when a the string content of a node changes.
   * This is either due to a character data event or a whitespace update.
   *  
   * @param node       Node containing updated text.
   * @param oldValue   Old value of the text.
   * @param newValue   New value of the text.
   */
  private void updateNodeValue(Node node, String oldValue, String newValue) {
    // Failures are logged rather than thrown into the DOM mutation, and validate is then skipped.
    try {
      BoxView textBox = this.viewRoot.getNodeMap().findBoxByIndex(node, 1);
  
      if (textBox != null) {
        updateText(textBox, node, oldValue, newValue);  
      }
      else {   
        Node parentNode = node.getParentNode();
        BoxView parentBox =
          this.viewRoot.getNodeMap().findBoxByIndex(parentNode, 1);
            
        if (parentBox != null) {  
          insertNode(parentBox, parentNode, node);
        }  
      }
    
      this.viewRoot.validate();
    }
    catch (Exception e) {
      this.viewRoot.logException(e);
    }
  }
  
  /**
   * Finds the next inline text formatter in normal flow after the specified box.
   * Stops at the first box that is not inline or is a replaced element.
   * 
   * @param parent        Box to search from.
   * @param includeSelf   true if the children of the box are searched first.
   */
  private InlineTextFormatter findTextFormatter(BoxView parent, boolean includeSelf) {
    Box next;
    // The walk starts from the last twin, so a box split into several twins is searched after its
    // final fragment.
    Box box = parent.getLastAnyTwin();
    boolean inclSelf = includeSelf;
    
    // The walk visits boxes in document order. With no next sibling it continues from the last
    // twin or climbs to the parent, and inclSelf is false so that parent's children are not
    // entered again. It ends at the first non-inline or replaced box, or at content text.
    for (; ; ) {
      if (inclSelf && box.hasChildren()) {
        next = box.getFirstNormalFlowChild();
      }
      else {
        next = box.getNextNormalFlowSibling();
        // Only the first step skips the children; later steps descend into them.
        inclSelf = true;
      }
      
      if (next != null) {
        box = next;
      }    
      else {    
        if (box.hasNextAnyTwin()) {
          box = box.getLastAnyTwin();
        }
        else {
          box = box.getParent();
        }
        inclSelf = false;
      }
       
      if (box == null) {
        return null;
      }
      else if (! box.isInline() || box.isReplacedElement()) {
        return null;
      }
      else if (box.isContentText()) {
        return (InlineTextFormatter) box.getFormatter();
      }
    }       
  }
  
  /**
   * Refreshes the formatter of the specified inline box.
   * 
   * @param inlineBox  Inline box to refresh.
   */
  private void refreshFormatter(InlineBoxView inlineBox) {
    Box parent;
    BoxView startOfRegion = inlineBox.getInlineFormattingContext();
    
    if (startOfRegion != null) {
      BoxLinks data = startOfRegion.getInlineData().getLinks();
  
      if (data != null) { 
        // Cached links are reset only when this box owns them, which leaves another box's data
        // untouched.
        if (data.getOwner() == inlineBox) {
          data.reset();
        } 
      }
    }

    // The factory is asked whether this box needs a formatter at all; the created instance is
    // discarded.
    if (inlineBox.getViewRoot().getFormatterFactory().createFormatter(inlineBox) == null) {
      inlineBox.changeFormatter(null);
    }
    else {
      if (startOfRegion != null) {
        // The previous twin of the formatting context may hold lines that continue into this box,
        // so it is invalidated as well.
        parent = startOfRegion.getPreviousTwin();
        
        if (parent != null) {
          parent.invalidate((short) 1);
        }
      }
  
      Box nextTwin = inlineBox;
  
      // Every twin from this box onward is invalidated, because the text may reflow across all of
      // them.
      for (;;) {
        nextTwin.invalidate((short) 1);
  
        if ((nextTwin = nextTwin.getNextTwin()) == null) {
          break;
        }
      }
    }
  }
  
  /**
   * Returns true if box views exist for a node.
   * 
   * @param node  Node to test.
   */
  private boolean hasBoxViews(Node node) {
    List boxes = this.viewRoot.findBoxViewNodes(node);
    return (boxes != null) && (! boxes.isEmpty());
  }
  
  /**
   * Returns true if a sequence ends with a regular space character. 
   */
  private boolean endsWithSpace(CharSequence seq) {
    int size = seq.length();
    
    // Only U+0020 counts; tabs and line breaks are not checked.
    return ((size > 0) && (seq.charAt(size - 1) == ' '));
  }
    
   
  /**
   * The class InsertedNodeListener is used to listen for node insertions
   * (including text insertion).
   * 
   */
  final class InsertedNodeListener implements EventListener {
               
    /* (non-Javadoc)
     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
     */
    @Override
    public void handleEvent(Event evt) {
      try {
        MutationEvent event = (MutationEvent) evt;            
        Node parent = event.getRelatedNode();
        
        // Parents that are not renderable are skipped, but the tree is still validated.
        if (DomUtil.isRenderable(parent)) {  
          BoxView parentBox =
            viewRoot.getNodeMap().findBoxByIndex(parent, 1);
  
          if (parentBox != null) {         
            Node newNode = (Node) event.getTarget();
            insertNode(parentBox, parent, newNode);
          }         
        } 
        
        viewRoot.validate();  
      }
      catch (Exception e) {
        viewRoot.logException(e);
      }
    }
  }
  
  /**
   * The RemovedNodeListener is used to listen for node removals
   * (including text removal).
   * 
   */ 
  final class RemovedNodeListener implements EventListener {
     
    /* (non-Javadoc)
     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
     */
    @Override
    public void handleEvent(Event evt) {
      try {
        MutationEvent event = (MutationEvent) evt;      
        Node parent = event.getRelatedNode();
        Node removedNode = (Node) event.getTarget();

        Node nextNode = DomUtil.getSibling(removedNode, event.getAttrChange() - 1);
    
        short whiteDirection = 1;              
        // With no sibling in that direction, the whitespace search runs backward from the removed
        // node itself.
        if (nextNode == null) {
          whiteDirection = -1;
          nextNode = removedNode;
        }
                 
        BoxViewIndex map = viewRoot.getNodeMap();         
        List boxes = map.getBoxes(parent);
            
        // First: remove all boxes mapped to the parent node.
        if (boxes != null) {  
          // Iterating from the end keeps the lower indices valid if a removal shortens the list.
          for (int i = boxes.size() - 1; i >= 0; i--) {  
            BoxView box = (BoxView) boxes.get(i);           
            // The parent is read before removal, because the box is detached afterwards.
            BoxView parentBox = (BoxView) box.getParent();           
            box.removeAndAdjustParentFormatter(true);         
            updateWhitespace(parentBox, nextNode, whiteDirection);
            
            // Invalidate the previous twin of the parent box
            if ((parentBox != null) && parentBox.hasPreviousAnyTwin()) {
              Box prevBox = parentBox.getPreviousAnyTwin();
              
              if (prevBox != null) {
                    prevBox.invalidate((short) 1);
              }       
            }
          }
        } 
       else if (DomUtil.isContentNode(parent)) {
          List textBoxes = map.getBoxes(removedNode);
               
          if (textBoxes != null) {    
            List children = map.filterTextBoxes(textBoxes, parent);
   
            if (children != null) {                        
              for (int i = children.size() - 1; i >= 0; i--) {  
                BoxView textBox = (BoxView) children.get(i);           
                textBox.changeFormatter(null);
                updateWhitespace(textBox, nextNode, whiteDirection);
              }
            }
          }
        }
        
        // Second: reset the formatter of the inline boxes of the removed node.
        boxes = map.getBoxes(removedNode);
        
        if (boxes != null) {
          for (int len = boxes.size(), i = len - 1; i >= 0; i--) {
            Box box = (BoxView) boxes.get(i); 
           
            if (box.isInlineBoxView()) {
              ((BoxView) box).changeFormatter(null);
            }
          }
        }
      
        viewRoot.validate();
      }
      catch (Exception e) {
        viewRoot.logException(e);
      }
    }
  }
  
  /**
   * The RemovedInDocumentHandler removes the bound box when the event
   * target is the bound node.
   * 
   */  
  public static final class RemovedInDocumentHandler extends EventBinding {
    
    public RemovedInDocumentHandler(BoxView box) {  
      super(box, "DOMNodeIsRemovedInDocument");
    }
    
    @Override
    public void handleNodeEvent(BoxView box, Node target, Event evt) {
      // Events bubbling up from descendants are ignored; only removal of the bound node itself
      // removes the box.
      if (this.node == ((MutationEvent) evt).getTarget()) {
        this.box.removeAndAdjustParentFormatter(false);
      }
    }
  }
  
  /**
   * The CharacterDataListener is used to listen for character data changes.
   * 
   */
  final class CharacterDataListener implements EventListener {
    
    /* (non-Javadoc)
     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
     */
    @Override
    public void handleEvent(Event evt) {
      MutationEvent event = (MutationEvent) evt;
      Node textNode = (Node) event.getTarget();
      
      updateNodeValue(textNode, event.getPrevValue(), event.getNewValue());
    }
  }
  
  /**
   * The class StyleChangedListener is used to listen for style changes
   * to the document.
   * 
   */
  final class StyleChangedListener implements EventListener {
    
    /* (non-Javadoc)
     * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
     */
    @Override
    public void handleEvent(Event evt) {
      try {
        CSSStyleChangedEvent event = (CSSStyleChangedEvent) evt;   
        
        // Style changes for other views of the document are ignored.
        if (event.getView() == viewRoot.getCSSStyledDocument()) { 
          Node node = (Node) event.getTarget();
          List boxes = viewRoot.findBoxViewNodes(node);
               	  
          // A node without boxes is handled as a new insertion under its parent's box.
          if ((boxes == null) || (boxes.isEmpty())) {
            node = node.getParentNode();
            BoxView parentBox =
                viewRoot.getNodeMap().findBoxByIndex(node, 1);
  
            if (parentBox != null) {    
              insertNode(parentBox, node, (Node) event.getTarget());  
            }          
          }       
  
          else {      
            BoxView nodeBox = viewRoot.getNodeMap().findBoxInList(boxes, 1);
            
            if (nodeBox == null) {
              // If the first lookup finds nothing, the lookup is retried with the extra flag.
              nodeBox = viewRoot.getNodeMap().findBoxInList(boxes, 1, true);
            }
            
            if (nodeBox != null) {
              BoxView parentBox = (BoxView) nodeBox.getParent();
  
              // A box at or directly under the view root cannot be replaced locally, so the whole
              // tree is rebuilt.
              if (nodeBox.isViewRoot() || parentBox.isViewRoot()) {
                viewRoot.rebuildViewTree();
              }
              else {
                // Taken before detaching, because detaching can take parentBox out of the tree.
                BoxView nonFillerBox = (BoxView)
                        nodeBox.getNonFillerWithSingleChildParent();   
  
                // Each parent is invalidated before its child is detached, while the parent is
                // still reachable.
                for (int i = boxes.size() - 1; i >= 0; i--) {
                  BoxView deleteBox = (BoxView) boxes.get(i);
                  deleteBox.getParent().invalidate((short) 1);
                  deleteBox.detachSingle();
                }
                
                // If parentBox was detached along with the boxes, the new boxes go into the
                // remembered non-filler ancestor.
                if (parentBox.getViewRoot() == null) {
                  parentBox = nonFillerBox;
                }
                        
                parentBox.insertNodeAndAdjustFormatter((Node) event.getTarget());
              }
            }
          }
          
          viewRoot.validate();
        }
      }
      catch (Exception e) {
        viewRoot.logException(e);
      }
    }
  }
}
