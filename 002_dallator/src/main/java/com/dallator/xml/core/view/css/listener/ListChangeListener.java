/*
 * Callback that CssIndexCache calls, in registration order, for each ListChangeEvent.
 */
package com.dallator.xml.core.view.css.listener;

public interface ListChangeListener {

  void onChange(ListChangeEvent event);

}
