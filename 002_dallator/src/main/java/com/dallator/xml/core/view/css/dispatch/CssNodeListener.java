/*
 * Per-event callbacks reached through the dispatcher's ListenerList; begin and end carry no box.
 */
package com.dallator.xml.core.view.css.dispatch;

import com.dallator.xml.core.view.css.Box;

public interface CssNodeListener {
  
  void onBegin();
  void onInsert(Box box);
  void onChange(Box box);
  void onRemove(Box box);
  void onEnd();

}
