package com.dallator.edf.xhtml;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.IterationMode;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.clipboard.Action2;
import com.dallator.edf.clipboard.FlavorUtils;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * cleans up pasted Microsoft HTML and relocates its hr-elements
 *
 */
public class l implements Action2 {
  /**
   * list of all hr-tags found during the parsing
   */
  private ArrayList           hrElements;
  
  /*
   * non javadoc - inherits documentation
   */
  @Override
  public boolean process( ImportRequest request, PasteContext context ) {
    // Only documents in the Microsoft namespace are changed. The method always returns false.
    Document  docToImport = context.getDocument();
    
    // check if the pasted code is a Microsoft document
    if( FlavorUtils.hasMicrosoftNamespace( docToImport ) ) {
      processDocument( docToImport, request.getDocumentView().getEditorKit() );
    }
    return false;
  }

  /**
   * process the specified document
   */
  protected void processDocument( Document doc, XMLEditorKit editorKit ) {
    // Normalize the document
    MsoListConverter converter  = new MsoListConverter();
    // Lists are normalized before hr elements are collected, so the collection sees the converted
    // tree.
    converter.normalize( doc );
    
    // Collect all hr-Elements
    collectHrElements( doc.getDocumentElement() );
    
    // Relocate hr-Elements at block levels
    relocateHrElements( editorKit );
  }
  
  /**
   * collect all HR-elements of the document
   */
  protected void collectHrElements( Node node ) {
    // Cancel if node is null
    // Cancel if node has been removed while sanitizing
    if( null == node || sanitizeNode( node ) ) {
      return;
    }
    
    // Remember the node if it is a hr-tag
    String nodeName = DomUtil.getElementName( node );
    if( ( nodeName != null ) && nodeName.equalsIgnoreCase( "hr" ) ) { //$NON-NLS-1$
      if( null == hrElements ) {
        hrElements = new ArrayList();
      }
      hrElements.add( node );
    }
    
    // Visit all child elements
    Node childNode;
    childNode = node.getFirstChild();
    while( null != childNode ) {
      // The next sibling is cached because sanitizing or unwrapping the child can change the
      // sibling links.
      Node nextSibling = childNode.getNextSibling();
      collectHrElements( childNode );
      childNode = nextSibling;
    }
  }

  /**
   * sanitize the specified node from namespaced peculiarities.<br><br>
   * An element with a prefix will be removed, the node's children will be kept.
   * Otherwise all prefixed attributes of an element are removed.
   * A processing instruction will be removed together with its children<br>  
   * 
   * @param   node  The node to sanitize
   * @return  true, if the node has been removed, false otherwise
   */
  private boolean sanitizeNode( Node node ) {
    switch( node.getNodeType() ) {
      case Node.PROCESSING_INSTRUCTION_NODE:
        // A processing instruction is removed together with its children.
        DomUtil.removeNode( node );
        return true;
      
      case Node.ELEMENT_NODE:
        if( null != node.getPrefix() ) {
          // The children of a prefixed element are visited before it is unwrapped, and true is
          // returned because the element itself is gone afterwards.
          Node child = node.getFirstChild();
          while( null != child ) {
            Node next = child.getNextSibling();
            collectHrElements( child );
            child = next;
          }
          DomUtil.unwrap( node );
          return true;
        }
        else if( node.hasAttributes() ) {
          NamedNodeMap  attributes  = node.getAttributes();
          
          // Attributes are walked backwards so removing one does not move the indices still to be
          // visited.
          for( int i = attributes.getLength() - 1; i >= 0; i-- ) {
            Attr  attr = (Attr)attributes.item( i );
            
            if( null != attr.getPrefix() ) {
              ( ( Element )node ).removeAttributeNode( attr );
            }
          }
        }
        break;
    }
    return false;
  }

  /**
   * relocate the hr-elements found while parsing the document
   */
  protected void relocateHrElements( XMLEditorKit editorKit ) {
    // The list stays null until the first hr element is found.
    if( null == hrElements ) {
      return;
    }
    try {
      int hrCount = hrElements.size();
      
      if( hrCount > 0 ) {
        BlockRangeFinder blockIterator = editorKit.getBlockLevelIterator();
        
        for( int i = 0; i < hrCount; i++ ) {
          Node blockNode;
          Node hrElement;

          // Get hr-element
          hrElement = ( Node )hrElements.get( i );
          
          // Get closest block-level element
          blockNode = blockIterator.findAncestorMatchingFrom( hrElement, IterationMode.DEFAULT_OPTIONS );
          
          // Is BlockNode a container?
          if( null != blockNode ) {
            // A container block is replaced by the hr element itself. Otherwise the block is split
            // at the hr, and the split result is replaced by the hr.
            if( editorKit.isContainer( blockNode ) ) {
              // replace the container with the hr-element
              blockNode.getParentNode().replaceChild( hrElement, blockNode );
            }
            else {
              // split the block-level element at the hr-element
              Node splitResult = DomUtil.split( hrElement, blockNode, false );
              
              if( null != splitResult ) {
                // replace the split result inside the block element with the hr-element
                blockNode.replaceChild( hrElement, splitResult );
              }
            }
          }
        }
      }
    }
    finally {
      // The list is cleared even when relocation throws, so hr elements from one paste are never
      // reused in the next.
      hrElements.clear();
    }
  }  
}
