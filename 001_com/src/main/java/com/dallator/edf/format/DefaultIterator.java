/*
 * Maps a source Format to a destination Format, or to null when the source is filtered out. next
 * first filters the source through the input set and the exclusion sets. It then returns a fixed
 * destination format if one is set. Otherwise it translates the source's value text through the
 * mapping table and asks the destination descriptor for the format with that value.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultIterator implements FormatIterator {
  private FormatSet inputSet;
  private ArrayList exclusions;
  private FormatDescriptor destDescriptor;
  private Map mappings;
  private boolean useMappingsExclusively;
  private Format destFormat;

  /**
   * By default only formats in FormatSet.VALID_SET are accepted. Setting the input set to null
   * turns that filter off.
   */
  public DefaultIterator() {
    inputSet = FormatSet.VALID_SET;
  }

  public DefaultIterator(FormatDescriptor destDescriptor) {
    inputSet = FormatSet.VALID_SET;
    this.destDescriptor = destDescriptor;
  }

  public DefaultIterator(Format destFormat) {
    inputSet = FormatSet.VALID_SET;
    this.destFormat = destFormat;
  }

  public void setInputSet(FormatSet set) {
    inputSet = set;
  }

  public FormatSet getInputSet() {
    return inputSet;
  }

  public void addExclusion(FormatSet exclusionSet) {
    if (exclusionSet != null) {
      if (exclusions == null)
        exclusions = new ArrayList();
      exclusions.add(exclusionSet);
    }
  }

  public void removeAllExclusions() {
    if (exclusions != null)
      exclusions.clear();
  }

  public void setDestFomat(Format format) {
    destFormat = format;
  }

  public Format getDestFormat() {
    return destFormat;
  }

  public void setDestDescriptor(FormatDescriptor descriptor) {
    destDescriptor = descriptor;
  }

  public FormatDescriptor getDestDescriptor() {
    return destDescriptor;
  }

  public void putMapping(Object key, Object value) {
    if (mappings == null)
      mappings = new HashMap();
    mappings.put(key, value);
  }

  public void clearAllMappings() {
    if (mappings != null)
      mappings.clear();
  }

  public void setUseMappingsExclusively(boolean flag) {
    useMappingsExclusively = flag;
  }

  public boolean getUseMappingsExclusively() {
    return useMappingsExclusively;
  }

  /**
   * A fixed destFormat takes precedence over destDescriptor. With neither set, every accepted
   * source yields null.
   */
  public Format next(Format srcFormat) {
    if (srcFormat == null || inputSet != null && !inputSet.contains(srcFormat) || isExcluded(srcFormat))
      return null;
    if (destFormat != null)
      return destFormat;
    if (destDescriptor != null) {
      Object mappedValue = mapValue(srcFormat.getValueText());
      if (mappedValue != null)
        return destDescriptor.getFormat(mappedValue.toString());
    }
    return null;
  }

  private boolean isExcluded(Format format) {
    if (exclusions != null) {
      int n = exclusions.size();
      for (int i = 0; i < n; i++)
        if (((FormatSet) exclusions.get(i)).contains(format))
          return true;
    }
    return false;
  }

  /**
   * With mapping bold to strong, "bold" becomes "strong". An unmapped "italic" passes through as
   * "italic", unless useMappingsExclusively is set, in which case it yields null. With no mappings
   * at all, every value passes through unchanged even when that flag is set.
   */
  private Object mapValue(String inputValue) {
    if (mappings != null) {
      Object mappedValue = mappings.get(inputValue);
      if (mappedValue != null)
        return mappedValue;
      if (useMappingsExclusively)
        return null;
    }
    return inputValue;
  }
}
