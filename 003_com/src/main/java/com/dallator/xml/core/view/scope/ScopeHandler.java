package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.table2.RowGroupBox;

/**
 * Base class for processing nodes entered and left by the
 * {@link ScopeObserver}: it finds the scope names of a node and
 * creates or removes the scopes of the manager.
 * 
 * @see ScopeManager
 * 
 */
public abstract class ScopeHandler<S extends Scope> {

  protected ScopeManager<S> manager;

  /**
   * Returns true when neither the node nor one of its ancestors is a row group
   * with special borders, has a break pseudo element or is a running element
   * container in a page margin.
   * @param node
   * @return
   */  
  public static boolean isUnlocked(LayoutBox node) {
    // The && operators bind tighter than the || operators, so this tests three separate conditions
    // on the node and its ancestors.
    return node.findAncestorOrSelf( n -> n.isTableRowGroup2() && ((RowGroupBox) n).hasSpecialBorders()
        || n.hasBreakPseudo()
        || n.isPageMargin() && ((PageMarginBox) n).isRunningElementContainer(), true) == null;
  }

  /**
   * @param manager
   */
  public ScopeHandler( ScopeManager<S> manager) {
    this.manager = manager;
  }

  public final boolean accepts( LayoutBox node) {
    // Skipping nodes with a next twin means only the last twin is handled. fetchNames creates the
    // default handler of the node, so calling accepts has that side effect. A footnote body's own
    // counters and strings are those of its call, which enters them.
    return !node.isViewRoot() 
        && !node.hasPrevTwin()
        && !node.isFootnoteBody()
         && fetchNames( node) != null
         && isUnlocked( node);
  }

  // ------------------------------------------------------------------------------------------------------------------
  /**
   * Called by the ScopeObserver when a node is entered.
   * 
   * @see ScopeObserver#enter(LayoutBox)
   */
  public abstract void update( LayoutBox n);
  
  // ------------------------------------------------------------------------------------------------------------------
  /**
   * Called by the ScopeObserver when a node is left.
   *  
   * @param n
   */
  public final void refresh( LayoutBox n) {
    // Reads the names before the handler is removed, then drops scopes left without values and
    // users.
    String[] candidates = namesFor( n);
    applyNames( n, candidates);
    
  }

  public final void applyNames( LayoutBox n, String[] candidates) {
    if (candidates != null) {
      for( int i=0; i<candidates.length; i++) {
        String currentName = candidates[ i];
        if (currentName != null) {
          S counter = manager.getScope( n, currentName);
          if (counter != null) {
            counter.findNode( n);
            // A scope is removed only when it has neither values nor users. Null names are
            // skipped.
            if (counter.hasNoValues() && counter.hasNoUsers()) {
              manager.removeScope( counter);
            }
          }
        }
      }
    }
  }
  
  private String[] namesFor( LayoutBox n) {
    String[] candidates;
    if ( manager.getTypeName() == "NamedString") {
      // Named strings use the names collected in the registry, which survive the removal of the
      // handler.
      candidates = n.getLayoutData().getNames();
    } else {
      candidates = fetchNames( n);
    }
    // The default handler is removed only when names were found.
    if ( candidates != null)
      n.getLayoutData().removeHandler( manager.getTypeName());
    return candidates;
  }
  
  /**
   * Returns the scope names of the default handler of the node for
   * the type of the manager.
   * 
   * @param n
   * @return the scope names
   */
  protected String[] fetchNames( LayoutBox n) {
    // Creates the default handler if the node has none yet.
    return n.getLayoutData().getDefaultHandler( manager.getTypeName()).getNames(); 
  }
  
}
