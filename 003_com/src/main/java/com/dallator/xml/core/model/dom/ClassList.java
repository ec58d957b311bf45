/*
 * Declares a DOM token list of class names with add, remove, clear, membership, size and array
 * operations, plus a collection view.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Collection;

public interface ClassList extends DOMTokenList {

  @HideFromJs
  Collection<String> getClasses();

  boolean addClass(String className);

  boolean removeClass(String className);

  void removeAllClasses();

  int getSize();

  boolean hasClass(String className);

  String[] toArray();

}
