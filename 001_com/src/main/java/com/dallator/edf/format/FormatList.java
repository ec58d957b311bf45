package com.dallator.edf.format;

import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A FormatList has a list of format objects, with the values up to date iff reference ElementList is set. There is
 * a FormatProvider needed to get the format of the element list.
 */
public class FormatList {

  private ArrayList formats;

  private ElementList elementList;
  private ElementListListener elementListListener;
  private FormatProvider formatProvider;
  private boolean updateEnabled = true;

  public FormatList() {
  }

  /**
   * Adds a format to the list
   */
  public void addFormat(Format format) {
    if (format != null) {
      if (formats == null) formats = new ArrayList();
      formats.add(format);
      // A format gets its value straight away from the current element list.
      updateFormatValue(format);
    }
  }

  /**
   * Removes the given format if present.
   */
  public void removeFormat(Format format) {
    if (format != null && formats != null) SystemToolkit.removeObject(formats, format);
  }

  /**
   * Returns the number of formats in the list.
   */
  public int getFormatCount() {
    return formats != null ? formats.size() : 0;
  }


  /**
   * Returns the format that is stored at the given index.
   */
  public Format getFormat(int index) {
    return index >= 0 && formats != null && index < formats.size() ? ((Format) formats.get(index)) : null;
  }

  /**
   * Sets new auto update enable value, which determines if the format values are updated from the reference
   * ElementList.
   */
  public void setUpdateEnabled(boolean updateEnabled) {
    this.updateEnabled = updateEnabled;
  }

  /**
   * Returns if update is enabled
   */
  public boolean isUpdateEnabled() {
    return updateEnabled;
  }

  /**
   * Resets all the format values in the list to the uninitialized value
   */
  public void reset() {
    if (formats != null) {
      int len = formats.size();
      for (int i = 0; i < len; i++) {
        ((Format) formats.get(i)).setValueText("[Default]");
      }
    }
  }

  /**
   * Sets new reference ElementList. All format values will be updated
   */
  public void setElementList(ElementList elementList) {
    // The listener is moved to the new list so the old list stops driving updates.
    if (elementList != this.elementList) {
      if (this.elementList != null) {
        this.elementList.removeListDataListener(elementListListener);
        elementListListener = null;
      }
      this.elementList = elementList;
      if (this.elementList != null) {
        elementListListener = new ElementListListener();
        this.elementList.addListDataListener(elementListListener);
      }
      updateAllFormats();
    }
  }

  /**
   * Returns the reference ElementList
   */
  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets new format provider. All format values will be updated
   */
  public void setFormatProvider(FormatProvider formatProvider) {
    if (formatProvider != this.formatProvider) {
      this.formatProvider = formatProvider;
      updateAllFormats();
    }
  }

  /**
   * Returns the current format provider
   */
  public FormatProvider getFormatProvider() {
    return formatProvider;
  }

  /**
   * Returns the format that is reference by all list items
   */
  public Format getFormat(List list, FormatDescriptor formatDescriptor) {
    Format result = null;

    if (list != null && formatDescriptor != null && formatProvider != null) {
      int len = list.size();

      if (len > 0) {
        // Like the overloads below, a null first format yields null even when later items have formats.
        Format format = formatProvider.getFormat(list.get(0), formatDescriptor);

        for (int i = 1; i < len; i++)
          if (format != null && !format.equals(formatProvider.getFormat(list.get(i), formatDescriptor)))
            return formatDescriptor.getUndefinedFormat();

        result = format;
      }
    }

    return result;
  }

  /**
   * Returns the format that is reference by all list items
   */
  public Format getFormat(ElementList f_list, FormatDescriptor formatDescriptor) {
    Format result = null;

    if (f_list != null && formatDescriptor != null && formatProvider != null) {
      int len = f_list.getSize();

      if (len > 0) {
        // A null first format yields null even when later items have formats.
        Format format = formatProvider.getFormat(f_list.getElementAt(0), formatDescriptor);

        if (format != null) {
          for (int i = 1; i < len; i++)
            if (!format.equals(formatProvider.getFormat(f_list.getElementAt(i), formatDescriptor)))
              return formatDescriptor.getUndefinedFormat();

          result = format;
        }
      }
    }

    return result;
  }

  /**
   * STATIC: Returns the format that is reference by all list items
   */
  public static Format getFormat(ElementList f_list, FormatDescriptor formatDescriptor, FormatProvider formatProvider) {
    Format result = null;

    if (f_list != null && formatDescriptor != null && formatProvider != null) {
      int len = f_list.getSize();
      if (len > 0) {
        Format format = formatProvider.getFormat(f_list.getElementAt(0), formatDescriptor);

        if (format != null) {
          for (int i = 1; i < len; i++)
            if (!format.equals(formatProvider.getFormat(f_list.getElementAt(i), formatDescriptor)))
              return formatDescriptor.getUndefinedFormat();

          result = format;
        }
      }
    }
    return result;
  }

  /**
   * Does nothing while update is disabled; formats keep their old text until the next update.
   */
  void updateAllFormats() {
    if (updateEnabled && formats != null) {
      int len = formats.size();
      for (int i = 0; i < len; i++)
        updateFormatValue((Format) formats.get(i));
    }
  }

  /**
   * Updates the value of the given format, using the values in the reference ElementList.
   * If no unique value in the ElementList is present, undefinedvalue is set
   */
  private final void updateFormatValue(Format format) {
    // Called from addFormat even when update is disabled; with no element list or provider, the
    // value text becomes null.
    Format f = getFormat(elementList, format.getFormatDescriptor());
    if (f != null)
      format.setValueText(f.getValueText());
    else
      format.setValueText(null);
  }


  /**
   * Any change to the element list refreshes every format.
   */
  final class ElementListListener implements ListDataListener {
    public void contentsChanged(ListDataEvent event) {
      updateAllFormats();
    }

    public void intervalAdded(ListDataEvent event) {
      updateAllFormats();
    }

    public void intervalRemoved(ListDataEvent event) {
      updateAllFormats();
    }

  }

  public static void resetFormats(List list) {
    if (list != null) {
      int len = list.size();
      for (int i = 0; i < len; i++)
        ((Format) list.get(i)).setValueText((String) null);
    }
  }

}
