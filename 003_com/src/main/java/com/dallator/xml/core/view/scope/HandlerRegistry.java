/*
 * Keeps, for one layout box, lazily created handlers for the type keys "Counter" and
 * "NamedString", with a default and an alternate handler for each. The get methods create a
 * handler on the first request and return the same instance afterwards. The has and remove methods
 * only test or clear a field, and reset drops everything. Names of the named-string default
 * handler are copied into a set before that handler is removed, so getNames can still report them.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.counter.CounterData;
import com.dallator.xml.core.view.counter.CounterList;
import com.dallator.xml.core.view.stringset.StringFunctionValue;
import com.dallator.xml.core.view.stringset.StringSetInfo;

import java.util.HashSet;
import java.util.Set;

public class HandlerRegistry {
  
  private LayoutBox node;
  private CounterData counterHandler;
  private StringSetInfo namedStringHandler;
  private Set<String> collectedNames;
  private CounterList counterScopeHandler;
  private StringFunctionValue namedStringScopeHandler;

  public HandlerRegistry(LayoutBox n) {
    node = n;
  }
  
  /**
   * Matching on the type string is exact and case-sensitive. Any other string yields null, and a
   * null type throws NullPointerException from equals.
   */
  public NameHolder getDefaultHandler( String type) {
    if ( type.equals( "Counter")) {
      if ( counterHandler != null) {
        return counterHandler;
      }
      else {
        counterHandler = new CounterData( node);
        return counterHandler;
      }
    } else if ( type.equals( "NamedString")) {
      if ( namedStringHandler != null) {
        return namedStringHandler;
      }
      else {
        namedStringHandler = new StringSetInfo( node);
        return namedStringHandler;
      }
    }
    return null;
  }
  
  /**
   * Unlike getDefaultHandler, this never creates a handler, so it can test whether one exists
   * without allocating it.
   */
  public boolean hasHandler( String type) {
    if ( type.equals( "Counter")) {
      return counterHandler != null;
    } else if ( type.equals( "NamedString")) {
      return namedStringHandler != null;
    }
    return false;
  }
  
  public NameHolder getAltHandler( String type) {
    if ( type.equals( "Counter")) {
      if ( counterScopeHandler != null) {
        return counterScopeHandler;
      }
      else {
        counterScopeHandler = new CounterList( node);
        return counterScopeHandler;
      }
    } else if ( type.equals( "NamedString")) {
      if ( namedStringScopeHandler != null) {
        return namedStringScopeHandler;
      }
      else {
        namedStringScopeHandler = new StringFunctionValue( node);
        return namedStringScopeHandler;
      }
    }
    return null;
  }
  
  /**
   * Merges into the set rather than replacing it, so names gathered from an earlier named-string
   * handler are kept and duplicates collapse.
   */
  private void collectNames() {
    if ( namedStringHandler != null) {
      if ( collectedNames == null)
        collectedNames = new HashSet<String>();
      String[] names = namedStringHandler.getNames();
      for ( String name : names) {
        collectedNames.add( name);
      }
    }
  }
  
  /**
   * Returns null rather than an empty array when nothing was collected. The array order follows
   * HashSet iteration, not insertion order.
   */
  String[] getNames() {
    collectNames();
    if ( CollectionUtils.isNullOrEmpty( collectedNames))
      return null;
    String[] names = collectedNames.stream().toArray( String[]::new);
    return names;
  }
  
  public void reset() {
    counterScopeHandler = null;
    counterHandler = null;
    namedStringScopeHandler = null;
    namedStringHandler = null;
    collectedNames = null;
  }

  /**
   * Collects the named-string names before clearing the field so they survive for getNames.
   * Returns whether a handler existed.
   */
  public boolean removeHandler( String type) {
    if ( type.equals( "Counter")) {
      boolean result = counterHandler != null;
      counterHandler = null;
      return result;
    } else if ( type.equals( "NamedString")) {
      boolean result = namedStringHandler != null;
      if ( result) {
        collectNames();
      }
      namedStringHandler = null;
      return result;
    }
    return false;
  }

  /**
   * No names are collected from alternate handlers, so removal only clears the field and reports
   * whether one existed.
   */
  public boolean removeAltHandler( String type) {
    if ( type.equals( "Counter")) {
      boolean result = counterScopeHandler != null;
      counterScopeHandler = null;
      return result;
    } else if ( type.equals( "NamedString")) {
      boolean result = namedStringScopeHandler != null;
      namedStringScopeHandler = null;
      return result;
    }
    return false;
  }
  
}
