package com.dallator.xml.core.view.css.dispatch;

import com.dallator.xml.core.view.css.BoxView;

/**
 * Receives notifications when box views are added or removed.
 */
public interface CssRuleListener {

  /**
   * Called once for each box view reported through CssRuleNotifier.
   */
  void onAdded(BoxView view);

  void onRemoved(BoxView view);

}
