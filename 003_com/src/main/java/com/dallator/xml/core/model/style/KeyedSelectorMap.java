package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.RelationshipSelector;

/**
 * Map of all selectors in a selector list, indexed by a key (local name)
 * per selector chain; allows quickly retrieving
 * a bucket of selectors for a specific node's local name bucket.
 * Optionally indexes the root selector under the names of its related selectors.
 */
public class KeyedSelectorMap extends SelectorMap
{
  private final boolean indexRelated;

  public KeyedSelectorMap(final boolean indexRelated)
  {
    super();
    this.indexRelated = indexRelated;
  }

  @Override
  void indexSelector(final ExtendedSimpleSelector e) {
    indexSelectorChain(e, e);
  }

  /**
   * With indexRelated, the root e is filed under the local name of each related selector down the
   * chain, but not its own. For example, if the root relates to div and div relates to body, the
   * root goes into the buckets div and body. Without it, a selector is filed under its own local
   * name only.
   */
  private void indexSelectorChain(final ExtendedSimpleSelector e, final ExtendedSimpleSelector current) {
    if (indexRelated) {
      // the root selector is not indexed under its own name
      if (e != current) {
        addToBucket(current.getLocalName(), e);
      }
      // continue with the related selector
      if (current instanceof RelationshipSelector) {
        indexSelectorChain(e, ((RelationshipSelector)current).getRelatedSelector());
      }
    } else {
      addToBucket(current.getLocalName(), current);
    }
  }
  }
