/*
 * Receives index-based box events; the constants index the dispatcher's handler queues and
 * DISPATCHERS.
 */
package com.dallator.xml.core.view.css.dispatch;

import com.dallator.xml.core.view.css.Box;

public interface CssChangeListener {

  int EVENT_INSERT = 0;
  int EVENT_CHANGE = 1;
  int EVENT_REMOVE = 2;
  int EVENT_BEGIN = 3;
  int EVENT_END = 4;

  void onEvent(int event, Box box);

}
