package com.dallator.edf.comments;

import com.dallator.editor.XMLEditorKit;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Indexes the comment nodes below a root node by their
 * UID and assigns new unique UIDs to those comment nodes
 * whose UID is already in use by the comment list.
 */
public final class CommentUidAssigner {

  final XMLEditorKit editorKit;

  /**
   * Creates an UID assigner for the specified root node
   * and mutation scope and indexes the comment nodes.
   * 
   * @param editorKit The editor kit providing the comment
   *   toolkit
   * @param rootNode The node below which comment nodes are
   *   indexed; may be a document fragment
   * @param maxScope The mutation scope; scopes 1 and 4 are
   *   not indexed
   */
  public CommentUidAssigner(final XMLEditorKit editorKit, final Node rootNode, final int maxScope){
    this.editorKit = editorKit;
    this.root = rootNode;
    this.mode = maxScope;
    indexNodes();
  }

  private final Node root;
  private final int mode;
  
  private LinkedHashMap<String, ArrayList<Node>> nodesById;
  
  /*
   * Indexes all comment nodes below the root node by their 
   * UID attribute value in document order.
   */
  private void indexNodes(){
    // Indexing is skipped for a null root and for mutation scopes 1 and 4, so applyUids then does
    // nothing.
    if(this.root != null && shouldIndex()){
      // Index all descendant section nodes
      if(this.root.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE){
        Node child = this.root.getFirstChild();
        while(child != null){
          indexSubtree(child);
          child = child.getNextSibling();
        }
      }
      else{
        indexSubtree(this.root);
      }
    }
  }
  
  /**
   * Recursive preorder walk, so nodes are listed in document order; very deep trees can exhaust
   * the stack.
   */
  private void indexSubtree(final Node node){
    // Parent
    indexNode(node);
    // Children
    Node child = node.getFirstChild();
    while(child != null){
      indexSubtree(child);
      child = child.getNextSibling();
    }
  }
  
  private void indexNode(final Node node){
    CommentConfig commentConfig = this.editorKit.getCommentToolkit().getCommentConfig();
    if(commentConfig != null && commentConfig.isCommentNode(node)){
      // Calculate node ID
      String uid = commentConfig.getUid(node);
      // Comment nodes without a UID are never reassigned.
      if(uid != null){
      	// Lazy creation
      	if(this.nodesById == null){
          this.nodesById = new LinkedHashMap<String, ArrayList<Node>>();
      	}
        ArrayList nodes = this.nodesById.get(uid);
        if(nodes == null){
          nodes = new ArrayList();
          this.nodesById.put(uid, nodes);
        }
        nodes.add(node);
      }
    }
  }

  /*
   * Returns whether the mutation scope allows indexing.
   */
  private boolean shouldIndex(){
    switch(this.mode){
      case 1:
      case 4:
        return false;
      default:
        return true;
    }
  }

  /**
   * Assigns new unique UIDs to all indexed comment nodes
   * whose UID is already in use by the comment list.
   */
  public void applyUids(){
  	// Only UIDs already in use in the comment list are changed; all nodes sharing one UID get the
  	// same new UID, keeping their pairing.
  	if(this.nodesById != null){
  		Map.Entry<String, ArrayList<Node>> entry;
      CommentToolkit commentToolkit = this.editorKit.getCommentToolkit();
  		CommentConfig commentConfig = commentToolkit.getCommentConfig();
      CommentList commentList = commentToolkit.getCommentList();
  		if(commentConfig != null && commentList != null){
        CommentBuilder uidGenerator = commentList.getUidGenerator();
        String id;
        for(Iterator<Map.Entry<String, ArrayList<Node>>> it = this.nodesById.entrySet().iterator(); it.hasNext(); ){
          entry = it.next();
          id = entry.getKey();
          if(commentList.isUIDInUse(id)){
            // Re-assign unique ID for all duplicate comment IDs
            setIdAttributes(id, entry.getValue(), commentConfig, uidGenerator);
          }
        }
  		}
  	}
  }
  
  // -----------------------------------

  private void setIdAttributes(final String oldId, final ArrayList<Node> nodes, final CommentConfig config, final CommentBuilder maker){
    String newId = maker.uniqueIdFor(oldId);
    // Set the new ID on all nodes of the old ID
    int count = nodes.size();
    Node node;
    Attr id;
    for(int i = 0; i < count; i++){
      node = (Node) nodes.get(i);
      // Nodes lacking the UID attribute are left unchanged.
      id = config.getUidAttr(node);
      if(id != null){
        id.setValue(newId);
      }
    }
  }

  //Debug
  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("[size=");
    // Throws if nothing was indexed, because the map is created lazily.
    sb.append(this.nodesById.size());
    sb.append(",values=[");
    Map.Entry entry;
    ArrayList al;
    for(Iterator it = this.nodesById.entrySet().iterator(); it.hasNext(); ){
      entry = (Map.Entry) it.next();
      sb.append("[id=\"");
      sb.append((String) entry.getKey());
      sb.append("\",");
      al = (ArrayList) entry.getValue();
      int size = al.size();
      for(int i = 0; i < size; i++){
        sb.append(al.get(i));
        if(i < size - 1){
          sb.append(",");
        }
      }
      sb.append("]");
      if(it.hasNext()){
        sb.append(",");
      }
    }
    sb.append("]]");
    return sb.toString();
  }

}
