/*
 * Defines the shared surface of declaration maps keyed by a generic K, where each entry is a
 * DeclaredValue carrying a value, specificity and importance. Subclasses supply the storage. The
 * shared code decides cascade precedence in shouldReplace and shouldReplaceComputed, and walks
 * keys() and entries() for filtering and serialisation.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class for mapping CssProperty or any other keys to DeclarationValues.
 *
 * @see DeclarationBlock
 */
public abstract class DeclarationMap<K>
  {

  protected final ValueFactoryImpl context;

  public DeclarationMap(ValueFactoryImpl context)
    {
    this.context = context;
    }

  public abstract boolean putComputed(
    K key,
    ComputedValue value,
    SourceInfo source,
    SpecificityImpl specificity,
    boolean isImportant);

  public abstract boolean put(K key, DeclaredValue dv);

  /**
   * Puts a ComputedValue into the map.
   */
  public abstract boolean putValue(K key, ComputedValue value);

  protected abstract Set<K> keys();

  public abstract ComputedValue remove(K key);
  public abstract Iterator<Map.Entry<K, DeclaredValue>> entries();

  public abstract ComputedValue getValue(K key);
  public abstract DeclaredValue get(K property);

  public abstract int size();

  public abstract void clear();

  public boolean shouldReplace(K key, DeclaredValue value)
    {
    // A new value wins when nothing is stored, when it is important and the stored one is not, or
    // when importance matches and its specificity is at least equal. A specificity tie therefore
    // goes to the newer value, and a non-important value never displaces an important one.
    DeclaredValue dv = get(key);
    return dv == null ||
      (value.isImportant() && !dv.isImportant()) ||
      ((value.isImportant() == dv.isImportant()) && (value.getSpecificity().compareTo(dv.getSpecificity()) >= 0));
    }

  public boolean shouldReplaceComputed(K key, SpecificityImpl specificity, boolean isImportant)
    {
    // Same precedence rule as shouldReplace, with specificity and importance passed as separate
    // arguments instead of inside a DeclaredValue.
    DeclaredValue dv = get(key);
    return dv == null ||
      (isImportant && !dv.isImportant()) ||
      ((isImportant == dv.isImportant()) && (specificity.compareTo(dv.getSpecificity()) >= 0));
    }

  public void retainIf(Predicate<K> predicate)
    {
    Iterator<K> i = keys().iterator();
    // Keys are collected first and removed afterwards because keys() may return a live view, as in
    // StringKeyedDeclarations, where removing during iteration would fail.
    Set<K> removeKeys = new HashSet<>();
    while (i.hasNext())
      {
      K key = i.next();
      if (!predicate.test(key))
        removeKeys.add(key);
      }
    for (K key : removeKeys)
      remove(key);
    }

  public void appendTo(StringBuilder sb, boolean multiline)
    {
    Iterator<Map.Entry<K, DeclaredValue>> i = entries();
    while (i.hasNext())
      {
      Map.Entry<K, DeclaredValue> entry = i.next();
      // Each entry is written as the key, ": ", the ComputedValue and ";". Multiline mode indents
      // by four spaces and ends each entry with a line separator; otherwise a single space follows
      // each entry, so toString output ends with a space.
      if (multiline)
        sb.append("    ");
      sb
        .append(entry.getKey().toString())
        .append(": ")
        .append(entry.getValue().getValue())
        .append(";");
      if (multiline)
        sb.append(System.lineSeparator());
      else
        sb.append(" ");
      }
    }

  @Override
  public String toString()
    {
    StringBuilder sb = new StringBuilder();
    appendTo(sb, false);
    return sb.toString();
    }

  }
