/*
 * Keeps a list of format values in step with a selection. refreshFormats recomputes every format
 * whenever the selection, its contents, the enabling flag or the resolver changes. For each
 * format, updateFormat asks the resolver for one value per selected element and writes the agreed
 * text into the format, or null when nothing resolves. The resolve methods share one rule: the
 * first element's value is the candidate, and any disagreement among elements yields the base's
 * null format.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.GeneralUtils;

public final class FormatManager
{
  /**
   * Created on the first addFormat. While it is null the accessors report a count of zero and
   * return null.
   */
  private ArrayList<FormatValue> formats;

  private SelectionListModel selection;
  private SelectionListener selectionListener;
  private EnabledFlag matcher;

  private FormatFactory resolver;

  public void setSelection(SelectionListModel newSelection)
  {
    // The old listener is detached before the new one is attached, so only the current selection
    // triggers refreshes. Passing the same instance again does nothing.
    if (newSelection != selection) {
      if (selection != null) {
        selection.removeListDataListener(selectionListener);
        selectionListener = null;
      }
      selection = newSelection;
      if (selection != null) {
        selectionListener = new SelectionListener();
        selection.addListDataListener(selectionListener);
      }
      refreshFormats();
    }
  }

  public SelectionListModel getSelection()
  {
    return selection;
  }

  public void setMatcher(EnabledFlag newMatcher)
  {
    if (newMatcher != matcher) {
      matcher = newMatcher;
      refreshFormats();
    }
  }

  public EnabledFlag getMatcher()
  {
    return matcher;
  }

  public void setResolver(FormatFactory newResolver)
  {
    if (newResolver != resolver) {
      resolver = newResolver;
      refreshFormats();
    }
  }

  public FormatFactory getResolver()
  {
    return resolver;
  }

  public void addFormat(FormatValue format)
  {
    if (format != null) {
      if (formats == null) {
        formats = new ArrayList<>();
      }
      formats.add(format);
      // A newly added format is filled from the current selection at once, even while the matcher
      // is disabled.
      updateFormat(format);
    }
  }

  public void removeFormat(FormatValue format)
  {
    if (format != null && formats != null) {
      // Removal is by identity, so an equal but distinct format stays in the list. Removing a
      // format does not trigger a refresh.
      GeneralUtils.removeByIdentity(formats, format);
    }
  }

  public int getFormatCount()
  {
    if (formats != null) {
      return formats.size();
    } else {
      return 0;
    }
  }

  public FormatValue getFormat(int index)
  {
    if (index >= 0 && formats != null && index < formats.size()) {
      return formats.get(index);
    } else {
      return null;
    }
  }

  void refreshFormats()
  {
    // While the matcher is disabled, updates are skipped and formats keep their previous text
    // until a later change refreshes them while it is enabled.
    if ((matcher == null || matcher.isEnabled()) && formats != null) {
      for (int i = 0, count = formats.size(); i < count; i++) {
        updateFormat(formats.get(i));
      }
    }
  }

  private void updateFormat(FormatValue format)
  {
    FormatValue value = resolveFromSelection(selection, format.getBase());
    // With no selection, no resolver or no agreed value, the text is set to null; a
    // FormatAttribute treats null as state 0.
    format.setValueText(value != null ? value.getValueText() : null);
  }

  public void resetFormats()
  {
    if (formats != null) {
      for (int i = 0, count = formats.size(); i < count; i++) {
        // Puts every format into its default text without consulting the selection. The next
        // refresh overwrites this.
        formats.get(i).setValueText("[Default]");
      }
    }
  }

  public FormatValue resolveFromList(List values, FormatBase formatBase)
  {
    if (values != null && formatBase != null) {
      int count = values.size();
      if (count > 0) {
        // For example, values resolving to A, A, B return the null format when the third element
        // is reached. Values resolving to A, A return the first A.
        FormatValue match = resolver.create(values.get(0), formatBase);
        for (int i = 1; i < count; i++) {
          FormatValue other = resolver.create(values.get(i), formatBase);
          if (!other.equals(match)) {
            return formatBase.createNullFormat();
          }
        }
        return match;
      }
    }
    return null;
  }

  public FormatValue resolveFromSelection(SelectionListModel selection, FormatBase formatBase)
  {
    if (selection != null && formatBase != null && resolver != null) {
      int count = selection.getSize();
      if (count > 0) {
        // If the first element resolves to null, the whole result is null no matter what the other
        // elements give.
        FormatValue match = resolver.create(selection.getElementAt(0), formatBase);
        if (match != null) {
          for (int i = 1; i < count; i++) {
            FormatValue other = resolver.create(selection.getElementAt(i), formatBase);
            if (!match.equals(other)) {
              return formatBase.createNullFormat();
            }
          }
          return match;
        }
      }
    }
    return null;
  }

  /**
   * Same algorithm as resolveFromSelection, but the resolver is passed in rather than taken from a
   * manager.
   */
  public static FormatValue resolveWithResolver(SelectionListModel selection, FormatBase formatBase, FormatFactory formatResolver)
  {
    if (selection != null && formatBase != null && formatResolver != null) {
      int count = selection.getSize();
      if (count > 0) {
        FormatValue match = formatResolver.create(selection.getElementAt(0), formatBase);
        if (match != null) {
          for (int i = 1; i < count; i++) {
            FormatValue other = formatResolver.create(selection.getElementAt(i), formatBase);
            if (!match.equals(other)) {
              return formatBase.createNullFormat();
            }
          }
          return match;
        }
      }
    }
    return null;
  }

  /**
   * Any insertion, removal or change in the selection model triggers a full refresh of every
   * format.
   */
  final class SelectionListener implements ListDataListener
  {
    @Override
    public void contentsChanged(ListDataEvent event)
    {
      refreshFormats();
    }

    @Override
    public void intervalAdded(ListDataEvent event)
    {
      refreshFormats();
    }

    @Override
    public void intervalRemoved(ListDataEvent event)
    {
      refreshFormats();
    }
  }
}
