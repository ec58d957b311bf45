package com.dallator.pdfreactor.util.servlet;

import com.dallator.pdfreactor.util.CleanupUtil;
import com.dallator.util.annotations.CodeMarker;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Servlet context listener that runs {@link CleanupUtil#cleanup()} when the
 * servlet context is destroyed.
 */
@CodeMarker(true)
@WebListener
public class PDFreactorServletAutocleaner implements ServletContextListener {

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    CleanupUtil.cleanup();
  }

  /**
   * Nothing is set up at startup; only shutdown triggers cleanup.
   */
  @Override
  public void contextInitialized(ServletContextEvent sce) {
    // ignored
  }


}
