package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.util.swing.ListDataValueEvent;
import com.dallator.xml.core.RendererStateListener;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Changetracking: Update style rendering of the tracked changes in the view.
 * <ul>
 * <li>While the renderer is active, a {@link ChangeStyleResolver style resolver}
 * is registered with the styled document. This resolver highlights the change
 * sections in the document.</li>
 * <li>If the change list or its sections change, all influenced nodes are
 * refreshed. Only insertions and deletions whose display mode (see
 * {@link CoreChangeListStyleRange#getInsertionDisplayMode()} and
 * {@link CoreChangeListStyleRange#getDeletionDisplayMode()}) makes them visible
 * are considered.</li>
 * <li>If a display mode changes, the document is updated.</li>
 * </ul>
 */
final class ChangeHighlighter
{
  /** Feature switch. */
  private final static boolean enabled = true;
  
  /** The document view associated with this manager. */
  private final ChangeManager view;
  /** The style range which feeds this highlighter. */
  final CoreChangeListStyleRange styleRange;
  /** The changelist with which the document is annotated. This list
    * contains all the changes. */
  CoreChangeList changeList;
  /** The dispatcher for section changes. */
  private final ChangedSectionsDispatcher sectionDispatcher = new ChangedSectionsDispatcher();
  /** The rendering style. This helper is responsible for the correct rendering
    * of the changes. */
  ChangeStyleResolver highlight;
  /** The listener for changes in the linear model of the change list. */
  private ChangeDataListener listDataListener;
  
  /** Create a new highlighter for the given view and style range and
    * register its listeners. */
  public ChangeHighlighter(
    ChangeManager view,
    CoreChangeListStyleRange styleRange)
  {
    this.view = view;
    // prepare listener
    view.getRenderer().addRendererStateListener(new RendererStateHandler());
    // prepare style range
    this.styleRange = styleRange;
    styleRange.addPropertyChangeListener("changeList", new ChangeListListener());
    // One listener instance serves both display mode properties, since either change only needs
    // the document print flag updated.
    final DisplayModeListener displayModeListener = new DisplayModeListener();
    styleRange.addPropertyChangeListener("insertionDisplayMode", displayModeListener);
    styleRange.addPropertyChangeListener("deletionDisplayMode", displayModeListener);
    
    // prepare section dispatcher
    sectionDispatcher.addListener(new SectionNodeCollector());
  }

  /** The view to be annotated with the changelist. */  
  ChangeManager getView()
  {
    return view;
  }
  
  /** The style range associated with this highlighter. */
  CoreChangeListStyleRange getStyleRange()
  {
    return styleRange;
  }
  
  /** Set a new changelist that should be displayed in the view. This may
    * also be <code>null</code>.
    */ 
  void setChangeList(CoreChangeList newList)
  {
    // Setting the same list again is a no-op, so the list listener is never registered twice on
    // one list.
    if (newList != changeList)
    {
      // deregister old list listener
      if (changeList != null)
      {
        // The old list must lose its listener before the field is replaced, otherwise it would
        // keep refreshing nodes for a list no longer shown.
        changeList.removeListDataListener(listDataListener);
        listDataListener = null;
      }
      
      changeList = newList;
      
      // register new list listener
      if (changeList != null)
      {
        listDataListener = new ChangeDataListener();
        changeList.addListDataListener(listDataListener);
      }
      
      // The dispatcher follows the same list, including null, so section batches always come from
      // the list currently displayed.
      sectionDispatcher.setSectionList(changeList);
    }
  }
  
  /** The changelist model that controls the rendering of the tracked changes. */
  CoreChangeList getChangeList()
  {
    return changeList;
  }
  
  /** Compute all XML nodes that belong to the given section and add them
    * to the given set of nodes. <CODE>n</CODE> may be <code>null</code>, in which case
    * a new set is created. In any case, the used set is returned.
    */
  Set<Node> collectNodes(Section section, Set<Node> n)
  {
    // Sections that are not visible insertions or deletions contribute nothing; the set is
    // returned as passed, which may still be null.
    if (!isChangeSection(section))
      return n;
    Node nStart = section.getStartNode();
    Node nEnd = section.getEndNode();
    // get parents
    Node pStart = nStart.getParentNode();
    Node pEnd = nEnd.getParentNode();
    if (n == null) n = new HashSet<Node>();
    n.add(nStart);
    // Start and end share a parent: collect the siblings strictly between them. The loop also
    // stops at null, so an end node that does not follow the start node ends the walk at the last
    // sibling.
    if (pStart == pEnd) {
      Node iter = nStart.getNextSibling();
      while (iter != nEnd && iter != null) {
        n.add(iter);
        iter = iter.getNextSibling();
      }
    } else {
      // collect the children of the common ancestor between start and end
      Node lca = DomUtil.getCommonAncestor(nStart, nEnd);
      if (lca != null) {
        // Walk the children of the common ancestor from the one containing the start node to the
        // one containing the end node, inclusive. If the end branch is never reached, the walk
        // runs to the last child.
        Node nIterStart = DomUtil.getAncestorBelow(nStart, lca, true);
        Node nIterEnd = DomUtil.getAncestorBelow(nEnd, lca, true);
        Node iter = nIterStart;
        while (iter != null) {
          n.add(iter);
          if (iter == nIterEnd) break;
          iter = iter.getNextSibling();
        }
      }
    }
    // The end node is always added, even when the walk above stopped early or no common ancestor
    // was found.
    n.add(nEnd);
    return n;
  }
  
  /**
   * Adds every sibling after start, or before it when prev is true; start itself is not added.
   */
  private void collectSiblings(Node start, boolean prev, Set<Node> collector)
  {
    Node iter = prev ? start.getPreviousSibling() : start.getNextSibling();
    while (iter != null)
    {
      collector.add(iter);
      iter = prev ? iter.getPreviousSibling() : iter.getNextSibling();
    }
  }
   
  /** Determine whether updates on this section should be considered relevant. */
  private boolean isChangeSection(Section s)
  {
    final ChangeConfig config = getChangeConfig();
    if (config != null)
    {
      // Only the type names for insertion and deletion count; any other or missing type, or no
      // config, makes the section irrelevant.
      final String type = config.getTypeValue(s);
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          return isInsertionVisible();
        }
        else if (type.equals("ro-edf-deletion"))
        {
          return isDeletionVisible();
        }
      }
    }
    // nothing found or insufficient type name: return no
    return false;
  }

  /** Determine whether insertion marks are currently visible. */
  private boolean isInsertionVisible()
  {
    // Only display modes 3 and 4 count as visible; every other mode value yields false.
    switch (styleRange.getInsertionDisplayMode())
    {
      case 3 :
      case 4 : return true;
    }
    return false;
  }

  /** Determine whether deletion marks are currently visible. */
  private boolean isDeletionVisible()
  {
    switch (styleRange.getDeletionDisplayMode())
    {
      case 3 :
      case 4 : return true;
    }
    return false;
  }
  
  /** Mark the nodes in the document to force the configured rendering to
    * appear. Nothing is done if <code>n</code> is empty or <code>null</code>.
    */
  void markNodes(Set<Node> n, ComputedStyleView document)
  {
    if (n != null && !n.isEmpty())
    {
      // The refresh is skipped for a null or empty set, so callers can pass the result of a
      // collection that found nothing.
      document.refreshNodes(n);
    }
  }

  /** Return the current document if available. */
  ComputedStyleView getDocument()
  {
    return view.getRenderer().getStyledDocument();
  }
  
  /** Return the changetracking configuration settings currently set for the
    * changelist model. */
  ChangeConfig getChangeConfig()
  {
    if (changeList != null)
    {
      return changeList.getChangeConfig();
    }
    return null;
  }
  
  /** Listen for changes of the change list model (new model assigned to the
    * style range).
    */
  final class ChangeListListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // The new list is read from the style range rather than the event, so the highlighter always
      // matches the range's current value.
      setChangeList(styleRange.getChangeList());
    }
  }
  
  /** Handle renderer state changes. */
  final class RendererStateHandler implements RendererStateListener
  {
    /** Register style rule with the style resolver. */
    @Override
    public void rendererStarted()
    {
        final ComputedStyleView document = getDocument();
        if (document != null)
        {
          // A fresh resolver is created on every start, so one left from an earlier run is never
          // reused.
          highlight = new ChangeStyleResolver(ChangeHighlighter.this);
          document.addStyleRule(highlight);
        }
    }

    /** Unregister style rule from the style resolver. */
    @Override
    public void rendererStopped()
    {
      final ComputedStyleView document = getDocument();
      if (document != null)
      {
        // Removes the resolver registered on start; if no document was there on start, highlight
        // is still null here.
        document.removeStyleRule(highlight);
        highlight = null;
      }
    }
  }

  /** Handle display mode changes of the view. */
  final class DisplayModeListener implements PropertyChangeListener
  {
    /** Update rendering accordingly. */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      ComputedStyleView document = getDocument();
      if (document != null)
      {
        // Visibility by display mode is judged when nodes are collected, so a mode switch needs
        // the whole document updated rather than selected nodes.
        document.updatePrintFlag();
      }
    }
  }
  
  /** Listen for changes of the underlying linear change list model. */
  final class ChangeDataListener implements ListDataListener
  {
    /** Called whenever sections are inserted into the model. Refresh the
      * nodes of the added sections.
      */
    @Override
    public void intervalAdded(ListDataEvent e)
    {
      final ComputedStyleView document = getDocument();
      if (document != null)
      {
        // Added sections are already in the list, so their nodes are read from the list by index.
        markNodes(collectRange(e.getIndex0(), e.getIndex1(), null), document);
      }
    }

    /** Called whenever sections are removed from the model. Refresh the
      * nodes of the removed sections.
      */
    @Override
    public void intervalRemoved(ListDataEvent e)
    {
      final ComputedStyleView document = getDocument();
      if (document != null)
      {
        // Removed sections are gone from the list; their old values must come from the event,
        // which is therefore cast to ListDataValueEvent.
        markNodes(collectRangeNodes((ListDataValueEvent)e, e.getIndex0(), e.getIndex1(), null), document);
      }
    }

    /** Called whenever sections are changed in the model. Refresh the nodes
      * of both the old and the new sections.
      */
    @Override
    public void contentsChanged(ListDataEvent e)
    {
      final ComputedStyleView document = getDocument();
      if (document != null)
      {
        // Both the old sections from the event and the new ones now in the list are collected into
        // one set, so nodes of either are refreshed once.
        final Set<Node> r = collectRangeNodes((ListDataValueEvent)e, e.getIndex0(), e.getIndex1(), null);
        markNodes(collectRange(e.getIndex0(), e.getIndex1(), r), document);
      }
    }

    /** Collect all nodes in the range specified by <code>i0</code> and
      * <CODE>i1</CODE> (inclusive) and add them to <code>n</code>. If <code>n</code> is
      * <code>null</code>, a new set is created automatically. The new or updated
      * set is returned.
      */
    private Set<Node> collectRange(int i0, int i1, Set<Node> n)
    {
      // Both bounds are inclusive, as in ListDataEvent; an interval i0..i1 of 2..4 visits three
      // sections.
      for (int i = i0; i <= i1; i++)
      {
        n = collectNodes(changeList.getSection(i), n);
      }
      return n;
    }

    /** Collect all nodes in the range specified by <code>i0</code> and
      * <CODE>i1</CODE> (inclusive) using the given <code>evt</code> to get the
      * old values at each index and add them to <code>n</code>. If
      * <code>n</code> is <code>null</code>, a new set is created
      * automatically. The new or updated set is returned.
      */
    private Set<Node> collectRangeNodes(
      ListDataValueEvent evt,
      int i0, int i1, 
      Set<Node> n)
    {
      for (int i = i0; i <= i1; i++)
      {
        n = collectNodes((Section)evt.getValue(i), n);
      }
      return n;
    }
  }
  
  /** React to changes of sections in the model directly. */
  final class SectionNodeCollector implements ChangedSectionsListener
  {
    @Override
    public void onChangedSections(PendingChanges batch)
    {
      final int count = batch.size();
      final ComputedStyleView document = getDocument();
      if (count > 0 && document != null)
      {
        // Only the start and end nodes of each changed section are refreshed here, and only when
        // the batch is non-empty and a document exists.
        final Set<Node> nodes = new HashSet<Node>();
        for (int i = 0; i < count; i++)
        {
          Section s = batch.getSection(i);
          nodes.add(s.getStartNode());
          nodes.add(s.getEndNode());
        }
        markNodes(nodes, document);
      }
    }
  }
}
