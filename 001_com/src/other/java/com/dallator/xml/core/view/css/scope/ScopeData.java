/*
 * Lazily builds and caches, for one BoxView, an info object for each of two scope names, "Counter"
 * and "NamedString", in two roles: manipulator and user. A getter creates the object on its first
 * request and returns that same instance afterwards. After a reset method clears it, the next
 * request builds a new one bound to the same view. Unknown names give null from the getters and
 * false from the resets. A null name throws NullPointerException, since equals is called on it.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.scope.counter.CounterManipulatorInfo;
import com.dallator.xml.core.view.css.scope.counter.CounterUserInfo;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManipulatorInfo;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringUserInfo;

/**
 * Contains all scope dependent data
 */
public class ScopeData {

  /**
   * Passed to every info object created here and never replaced after construction.
   */
  private BoxView view;

  CounterManipulatorInfo counterManipulatorInfo;
  NamedStringManipulatorInfo namedStringManipulatorInfo;
  CounterUserInfo counterUserInfo;
  NamedStringUserInfo namedStringUserInfo;
  
  public ScopeData(BoxView view) {
    this.view = view;
  }
  
  /**
   * Matching is exact and case-sensitive, so "counter" falls through to null.
   */
  public ScopeInfo getManipulatorInfo(String scopeName) {
    if (scopeName.equals("Counter")) {
      if (counterManipulatorInfo == null) {
        counterManipulatorInfo = new CounterManipulatorInfo(view);
      }
      return counterManipulatorInfo;
    }
    if (scopeName.equals("NamedString")) {
      if (namedStringManipulatorInfo == null) {
        namedStringManipulatorInfo = new NamedStringManipulatorInfo(view);
      }
      return namedStringManipulatorInfo;
    }
    return null;
  }

  public ScopeInfo getUserInfo(String scopeName) {
    if (scopeName.equals("Counter")) {
      if (counterUserInfo == null) {
        counterUserInfo = new CounterUserInfo(view);
      }
      return counterUserInfo;
    }
    if (scopeName.equals("NamedString")) {
      if (namedStringUserInfo == null) {
        namedStringUserInfo = new NamedStringUserInfo(view);
      }
      return namedStringUserInfo;
    }
    return null;
  }

  /**
   * Clears all four caches. Callers that already hold an object keep their reference.
   */
  public void reset() {
    counterUserInfo = null;
    counterManipulatorInfo = null;
    namedStringUserInfo = null;
    namedStringManipulatorInfo = null;
  }

  /**
   * Reports whether a cached object existed before clearing. For example, it returns true right
   * after getManipulatorInfo("Counter") and false on a second call.
   */
  public boolean resetManipulator(String scopeName) {
    if (scopeName.equals("Counter")) {
      boolean wasSet = (counterManipulatorInfo != null);
      counterManipulatorInfo = null;
      return wasSet;
    }
    if (scopeName.equals("NamedString")) {
      boolean wasSet = (namedStringManipulatorInfo != null);
      namedStringManipulatorInfo = null;
      return wasSet;
    }
    return false;
  }

  /**
   * Leaves the manipulator cache for the same name intact.
   */
  public boolean resetUser(String scopeName) {
    if (scopeName.equals("Counter")) {
      boolean wasSet = (counterUserInfo != null);
      counterUserInfo = null;
      return wasSet;
    }
    if (scopeName.equals("NamedString")) {
      boolean wasSet = (namedStringUserInfo != null);
      namedStringUserInfo = null;
      return wasSet;
    }
    return false;
  }

}
