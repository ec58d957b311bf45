/*
 * Single-method callback interface that reports a view change, passing a FlagHolder.
 */
package com.dallator.xml.core.view.css;

public interface ViewChangeListener {
  void notifyChanged(FlagHolder flagHolder);
}
