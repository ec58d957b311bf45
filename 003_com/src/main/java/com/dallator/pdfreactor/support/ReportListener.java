package com.dallator.pdfreactor.support;

import java.util.EventListener;

public interface ReportListener extends EventListener {

  /**
   * Called if an event occurs.
   *
   * @param reportEvent
   *          The {@link ReportEvent}.
   */
  void onEvent(ReportEvent reportEvent);

}
