package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.Box;

/**
 * Interface for classes that filter nodes. Verdicts are used by the traversion
 * methods to accept, reject and for skipping nodes.
 */
public interface NodeVerdict {
  /**
   * Accept returns the node, skip continues the search, and any other verdict ends the traversal.
   */
  short ACCEPT = 0;
  short SKIP   = 1;
  short REJECT = 2;

  short evaluate(Box n);
}
