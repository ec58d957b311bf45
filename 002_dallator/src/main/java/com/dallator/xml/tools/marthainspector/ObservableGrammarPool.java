/*
 * Extends the grammar pool so that each add, remove or clear is followed by a refresh of the
 * application's grammar pool viewer. The viewer is refreshed on the calling thread, after the
 * superclass change has completed, so it always sees the updated pool.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.Grammar;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;

public class ObservableGrammarPool extends XMLGrammarPoolImpl {

  private Application application = null;

  /**
   * The application must be non-null and provide a grammar pool viewer, because every mutating
   * call dereferences both.
   */
  public ObservableGrammarPool(Application application) {
    this.application = application;
  }

  @Override
  public void putGrammar(Grammar grammar) {
    super.putGrammar(grammar);
    refreshViewer();
  }

  @Override
  public Grammar removeGrammar(XMLGrammarDescription desc) {
    Grammar grammar = super.removeGrammar(desc);
    refreshViewer();
    return grammar;
  }

  @Override
  public void clear() {
    super.clear();
    refreshViewer();
  }

  private void refreshViewer() {
    application.getGrammarPoolViewer().refreshGrammars();
  }

}
