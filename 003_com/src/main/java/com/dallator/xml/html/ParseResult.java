/*
 * Holds the outcome and settings of one parse: option and attribute maps, a mode, validation and
 * pretty-print flags, the resulting document, a timestamp, and three ordered lists of pairs,
 * entries and records. Each add method wraps its arguments in a new holder object and appends it.
 * The index accessors read those lists in insertion order. clone gives the copy its own document
 * and containers, but the held objects are shared.
 */
package com.dallator.xml.html;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseResult {

  public static final int MODE_NONE = 0;

  public static final int MODE_MINIMAL = 1;

  public static final int MODE_FULL = 2;

  /**
   * Set by reference and may stay null. clone copies the map only when it is non-null.
   */
  private HashMap<String, Object> options;

  private HashMap<String, Object> attributes;

  private ArrayList<NamePair> pairs = new ArrayList<NamePair>();

  private boolean validating;

  private boolean prettyPrint;

  private int mode = MODE_NONE;

  private PSVIDocumentImplExt document;

  private ArrayList<NamedValue> entries = new ArrayList<NamedValue>();

  private ArrayList<DocumentInfo> records = new ArrayList<DocumentInfo>();

  private long timestamp;

  public void setOptions(HashMap<String, Object> options) {
    this.options = options;
  }

  public HashMap<String, Object> getOptions() {
    return options;
  }

  public void setAttributes(HashMap<String, Object> attributes) {
    this.attributes = attributes;
  }

  public HashMap<String, Object> getAttributes() {
    return attributes;
  }

  public void addPair(String name, String value) {
    NamePair np = new NamePair();
    np.setName(name);
    np.setValue(value);
    pairs.add(np);
  }

  /**
   * Index access throws IndexOutOfBoundsException from ArrayList for an index below 0 or not below
   * pairCount().
   */
  public void removePair(int index) {
    this.pairs.remove(index);
  }

  public void clearPairs() {
    pairs.clear();
  }

  public int pairCount() {
    return pairs.size();
  }

  public NamePair getPair(int index) {
    return this.pairs.get(index);
  }

  /**
   * Returns null rather than throwing when no pair has been added. lastPair behaves the same way.
   */
  public NamePair firstPair() {
    if (pairs.size() > 0) {
      return pairs.get(0);
    }
    return null;
  }

  public NamePair lastPair() {
    int l = pairs.size();
    if (l > 0) {
      return pairs.get(l - 1);
    }
    return null;
  }

  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  public boolean isValidating() {
    return validating;
  }

  public void setPrettyPrint(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public boolean isPrettyPrint() {
    return prettyPrint;
  }

  /**
   * An out-of-range value such as 5 is ignored without error, and the previous mode is kept.
   */
  public void setMode(int mode) {
    if (isValidMode(mode)) {
      this.mode = mode;
    }
  }

  public int getMode() {
    return mode;
  }

  public void setDocument(PSVIDocumentImplExt document) {
    this.document = document;
  }

  public PSVIDocumentImplExt getDocument() {
    return document;
  }

  public void addEntry(String qname, String content) {
    NamedValue nv = new NamedValue();
    nv.setName(qname);
    nv.setValue(content);
    entries.add(nv);
  }

  public void removeEntry(int index) {
    this.entries.remove(index);
  }

  public void clearEntries() {
    entries.clear();
  }

  public int entryCount() {
    return entries.size();
  }

  public NamedValue getEntry(int index) {
    return this.entries.get(index);
  }

  /**
   * Arguments go to DocumentInfo in order: type to setMode, level to setDepth, line to setOffset,
   * country to setName, lang to setPublicId, and name to setSystemId.
   */
  public void addRecord(int type, int level, int line, String country, String lang, String name) {
    DocumentInfo di = new DocumentInfo();
    di.setMode(type);
    di.setDepth(level);
    di.setOffset(line);
    di.setName(country);
    di.setPublicId(lang);
    di.setSystemId(name);
    records.add(di);
  }

  public void removeRecord(int index) {
    this.records.remove(index);
  }

  public void clearRecords() {
    records.clear();
  }

  public int recordCount() {
    return records.size();
  }

  public DocumentInfo getRecord(int index) {
    return this.records.get(index);
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Accepts exactly MODE_NONE, MODE_MINIMAL and MODE_FULL, that is, 0 to 2.
   */
  public static boolean isValidMode(int mode) {
    return mode >= 0 && mode <= 2;
  }

  @Override
  public Object clone() {
    // Built with the constructor, not Object.clone.
    ParseResult copy = new ParseResult();
    copy.options = this.options != null ? new HashMap<String, Object>(options) : null;
    copy.attributes = this.attributes != null ? new HashMap<String, Object>(attributes) : null;
    // New lists that hold the same NamePair, NamedValue and DocumentInfo objects, so setValue on a
    // pair taken from the copy also changes the original. The copied maps likewise share their
    // values.
    copy.pairs = new ArrayList<NamePair>(pairs);
    copy.validating = this.validating;
    copy.prettyPrint = this.prettyPrint;
    copy.mode = this.mode;
    copy.entries = new ArrayList<NamedValue>(entries);
    copy.records = new ArrayList<DocumentInfo>(records);
    copy.timestamp = this.timestamp;
    // The document is the only member copied deeply, via cloneNode(true).
    copy.document = document != null ? (PSVIDocumentImplExt) document.cloneNode(true) : null;
    return copy;
  }

}
