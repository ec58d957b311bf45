/*
 * Stub history object: it always reports a length of 1 and a null state, and every navigation and
 * state method does nothing.
 */
package com.dallator.xml.core.bom;

/**
 * Implementation of the history browser object model object.
 */
public class HistoryImpl extends AbstractBomObject {

  public int getLength() {
    return 1;
  }

  public void back() {
  }

  public void forward() {
  }

  public void go(int delta) {
  }

  public void go() {
  }

  void pushState(Object data, String title, String url) {
  }

  void replaceStateNoUrl(Object data, String title) {
  }

  void replaceState(Object data, String title, String url) {
  }

  void pushStateNoUrl(Object data, String title) {
  }

  public Object getState() {
    return null;
  }
}
