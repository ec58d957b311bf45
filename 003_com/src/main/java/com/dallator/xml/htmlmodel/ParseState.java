/*
 * Holds mutable state as plain fields: two maps, three ordered lists, two flags, a level, a
 * document and a timestamp. The lists are never handed out. Callers append through add methods,
 * which wrap the arguments in new NamePair, NamedValue or FrameRecord objects, and then read or
 * remove entries by index. The level is kept within the three LEVEL constants. clone copies the
 * containers and clones the document tree.
 */
package com.dallator.xml.htmlmodel;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.html.NamePair;
import com.dallator.xml.html.NamedValue;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseState {
  
  // Static fields
  public static final int LEVEL_LOW = 0;
  /**
   * The three levels form the contiguous range 0 to 2 that isValidLevel checks, so any level added
   * must extend LEVEL_HIGH or it will be rejected.
   */
  public static final int LEVEL_MEDIUM = 1;
  public static final int LEVEL_HIGH = 2;
  
  // Instance fields
  private HashMap<String, Object> bindings;
  private HashMap<String, Object> properties;
  private ArrayList<NamePair> pairs = new ArrayList<NamePair>();
  private boolean fragmentMode;
  private boolean scriptMode;
  private int level = LEVEL_LOW;
  private PSVIDocumentImplExt document;
  private ArrayList<NamedValue> entries = new ArrayList<NamedValue>();
  private ArrayList<FrameRecord> records = new ArrayList<FrameRecord>();
  private long timestamp;
  
  /**
   * Both maps start null until set. The setters keep the caller's map itself, so later changes the
   * caller makes to it show through this state.
   */
  public void setBindings(final HashMap<String, Object> obj) {
    this.bindings = obj;
  }
  public HashMap<String, Object> getBindings() { return this.bindings; }
  
  public void setProperties(final HashMap<String, Object> obj) {
    this.properties = obj;
  }
  public HashMap<String, Object> getProperties() { return this.properties; }
  
  /**
   * Pairs keep their insertion order, and duplicate names are allowed; nothing checks for an
   * existing name.
   */
  public void addPair(final String name, final String val) {
    final NamePair obj = new NamePair();
    obj.setName(name);
    obj.setValue(val);
    this.pairs.add(obj);
  }
  
  /**
   * Removing shifts every later pair down by one index. An index outside 0 to pairCount() - 1
   * throws IndexOutOfBoundsException, as getPair does.
   */
  public void removePair(final int index) {
    this.pairs.remove(index);
  }
  
  public void clearPairs() {
    this.pairs.clear();
  }
  
  public int pairCount() {
    return this.pairs.size();
  }
  
  public NamePair getPair(final int index) {
    return this.pairs.get(index);
  }
  
  /**
   * Returns null on an empty list instead of throwing, unlike getPair(0).
   */
  public NamePair firstPair() {
    if (this.pairs.size() > 0) {
      return this.pairs.get(0);
    }
    return null;
  }
  
  public NamePair lastPair() {
    final int sz = this.pairs.size();
    if (sz > 0) {
      return this.pairs.get(sz - 1);
    }
    return null;
  }
  
  public void setFragmentMode(final boolean val) { this.fragmentMode = val; }
  public boolean isFragmentMode() { return this.fragmentMode; }
  
  public void setScriptMode(final boolean val) { this.scriptMode = val; }
  public boolean isScriptMode() { return this.scriptMode; }
  
  /**
   * Out-of-range values are ignored silently; for example, setLevel(3) leaves the current level
   * unchanged.
   */
  public void setLevel(final int val) {
    if (isValidLevel(val)) {
      this.level = val;
    }
  }
  public int getLevel() { return this.level; }
  
  public void setDocument(final PSVIDocumentImplExt doc) { this.document = doc; }
  public PSVIDocumentImplExt getDocument() { return this.document; }
  
  public void addEntry(final String name, final String val) {
    final NamedValue obj = new NamedValue();
    obj.setName(name);
    obj.setValue(val);
    this.entries.add(obj);
  }
  
  public void removeEntry(final int index) {
    this.entries.remove(index);
  }
  
  public void clearEntries() {
    this.entries.clear();
  }
  
  public int entryCount() {
    return this.entries.size();
  }
  
  public NamedValue getEntry(final int index) {
    return this.entries.get(index);
  }
  
  /**
   * The kind is stored as given; it is not checked against the FrameRecord KIND constants.
   */
  public void addRecord(final int kind, final int depth, final int index, final String name,
      final String prefix, final String val) {
    final FrameRecord obj = new FrameRecord();
    obj.setKind(kind);
    obj.setDepth(depth);
    obj.setIndex(index);
    obj.setName(name);
    obj.setPrefix(prefix);
    obj.setValue(val);
    this.records.add(obj);
  }
  
  public void removeRecord(final int index) {
    this.records.remove(index);
  }
  
  public void clearRecords() {
    this.records.clear();
  }
  
  public int recordCount() {
    return this.records.size();
  }
  
  public FrameRecord getRecord(final int index) {
    return this.records.get(index);
  }
  
  public void setTimestamp(final long time) { this.timestamp = time; }
  public long getTimestamp() { return this.timestamp; }
  
  /**
   * True only for 0, 1 and 2; for example, -1 and 3 both return false.
   */
  public static boolean isValidLevel(final int val) {
    if ((val >= LEVEL_LOW) && (val <= LEVEL_HIGH)) {
      return true;
    }
    return false;
  }
  
  @Override
  public Object clone() {
    // Maps and lists are copied shallowly; the document is cloned deeply.
    final ParseState obj = new ParseState();
    obj.bindings = (this.bindings!=null)
        ? new HashMap<String, Object>(this.bindings)
        : null;
    obj.properties = (this.properties!=null)
        ? new HashMap<String, Object>(this.properties)
        : null;
    // The lists are new, but the NamePair, NamedValue and FrameRecord objects in them, like
    // the map values, are shared with the original. Changing one through getPair affects both
    // states.
    obj.pairs = new ArrayList<NamePair>(this.pairs);
    // Flags, level and timestamp are primitives, so the copy gets independent values.
    obj.fragmentMode = this.fragmentMode;
    obj.scriptMode = this.scriptMode;
    obj.level = this.level;
    obj.entries = new ArrayList<NamedValue>(this.entries);
    obj.records = new ArrayList<FrameRecord>(this.records);
    obj.timestamp = this.timestamp;
    // A null document stays null in the copy; otherwise the copy gets its own tree, and edits to
    // it do not reach the original document.
    if (this.document != null) {
      obj.document = (PSVIDocumentImplExt)this.document.cloneNode(true);
    } else {
      obj.document = null;
    }
    return obj;
  }
}
