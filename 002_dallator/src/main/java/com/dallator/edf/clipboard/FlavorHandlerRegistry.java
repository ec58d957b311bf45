/*
 * Contract for a set of FlavorHandler rules that tests whether a flavor is accepted and turns an
 * ImportRequest into a PasteContext.
 */
package com.dallator.edf.clipboard;

import java.awt.datatransfer.DataFlavor;

public interface FlavorHandlerRegistry {

  public void addRule(FlavorHandler rule);

  public void removeRule(FlavorHandler rule);

  public int ruleCount();

  public FlavorHandler getRule(int i);

  public boolean acceptsFlavor(DataFlavor mimetype);

  public PasteContext process(ImportRequest importRequest);

}
