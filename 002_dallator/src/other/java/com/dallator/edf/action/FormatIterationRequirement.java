/*
 * Holds when the inherited list checks pass and at least one selected element yields a non-null
 * mapping. For each element, the provider creates a format from the element and the descriptor,
 * and the mapper maps that format. Each setter recomputes the value only when given a different
 * object. The value stays false while the descriptor, mapper or provider is null.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatMapper;

public class FormatIterationRequirement extends ElementListRequirement {

  private FormatBase formatDescriptor;
  
  private FormatMapper formatIterator;
  
  private FormatFactory formatProvider;
  
  public FormatIterationRequirement() {
    super();
  }
  
  /**
   * The super constructor sets the list first, so the evaluations before all three format parts
   * are set return false.
   */
  public FormatIterationRequirement(SelectionListModel elementList, FormatBase descriptor, FormatMapper iterator, FormatFactory provider) {
    super(elementList);
    setFormatDescriptor(descriptor);
    setFormatIterator(iterator);
    setFormatProvider(provider);
  }
  
  public void setFormatDescriptor(FormatBase descriptor) {
    if(descriptor!=this.formatDescriptor) {
      this.formatDescriptor = descriptor;
      updateBooleanValue();
    }
  }
  
  public final FormatBase getFormatDescriptor() {
    return formatDescriptor;
  }
  
  public void setFormatIterator(FormatMapper iterator) {
    if(iterator!=this.formatIterator) {
      this.formatIterator = iterator;
      updateBooleanValue();
    }
  }
  
  public final FormatMapper getFormatIterator() {
    return formatIterator;
  }
  
  public void setFormatProvider(FormatFactory provider) {
    if(provider!=this.formatProvider) {
      this.formatProvider = provider;
      updateBooleanValue();
    }
  }
  
  public final FormatFactory getFormatProvider() {
    return formatProvider;
  }
  
  @Override
  protected boolean determineBooleanValue() {
    if(super.determineBooleanValue()) {
      SelectionListModel elementList = getElementList();
      if(elementList!=null && formatDescriptor!=null && formatIterator!=null && formatProvider!=null) {
        int size = elementList.getSize();
        int i = 0;
        // The loop stops at the first element whose mapped format is non-null. With an empty list
        // it never runs, so the result is false even when the size set admits zero.
        while(i<size) {
          if(formatIterator.map(formatProvider.create(elementList.getElementAt(i), formatDescriptor))!=null) return true;
          i++;
        }
      }
    }
    return false;
  }
  
}
