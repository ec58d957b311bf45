/*
 * Groups everything that shares one running name: the elements registered under that name and the
 * margin boxes that display it. Adding or removing an entry restyles every margin box in the
 * group. selectEntry picks the entry that a margin box on a given page shows, and invalidateRange
 * restyles only the boxes between two page numbers when an entry moves to another page. Both lists
 * are created lazily, so a fresh group reports itself unused.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.util.CollectionUtils;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

// name groups contain a DOM element and page box list
// - DOM element list contains listed elements
// - page box list contains the boxes that use this name
class RunningGroup {

  private String name;
  private RunningEntryCollection entries;

  private List<BlockBox> pageBoxes;


  public RunningGroup(String name) {
    this.name = name;
  }

  public boolean isUnused() {
    return !hasEntries() && !hasPageBoxes();
  }

  /**
   * Every margin box of the group is marked NEED_STYLE, because any of them may now select a
   * different entry.
   */
  RunningEntry addEntry(Element element) {
    if (entries == null) {
      entries = new RunningEntryCollection();
    }
    RunningEntry entry = new RunningEntry(this, element, this.name);
    entries.add(entry);

    invalidatePageBoxes();

    return entry;
  }

  RunningEntry removeEntry(Element element) {
    // Returns null without invalidating anything when the element is null or the group has no
    // entries.
    if (element != null && hasEntries()) {

      RunningEntry entry = entries.removeEntry(element);
      invalidatePageBoxes();
      return entry;
    }
    return null;
  }

  public boolean hasEntries() {
    return entries != null && !entries.isEmpty();
  }

  public RunningEntry getEntry(Element element) {
    if (entries != null) {
      return entries.findEntry(element);
    }
    return null;
  }

  /**
   * Walks the entries in document order, skips any not yet on a page, and keeps the last entry
   * from earlier pages as the default. With entries on pages 1, 2, 2, 3 and a box on page 2: start
   * gives the page 1 entry, first gives the first page 2 entry, last gives the second page 2
   * entry, and first-except gives null. Any other spec acts like start. A box on page 5 gets the
   * page 3 entry. The early return for a later page relies on document order also ascending by
   * page.
   */
  public RunningEntry selectEntry(BlockBox box, String spec) {
    if (entries != null) {
      RunningEntry result = null;

      // Expects the box to be placed on a page; a box whose getPageBox is null throws here.
      int page = box.getPageBox().getPageNumber();

      for (int i = 0; i < entries.size(); i++) {
        RunningEntry entry = entries.getEntryAt(i);
        BlockBox pageBox = entry.getPageBox();

        if (pageBox != null && pageBox.getPageBox() != null) {
          int pageNumber = pageBox.getPageBox().getPageNumber();
          if (pageNumber < page) {
            // keep last entry on preceeding pages
            result = entry;
          } else {
            if (pageNumber == page) {
              // select first or last entry on the same page
              if (spec.equals("start")) {
                // start
                break;
              } else {

                if (spec.equals("first")) {
                  // first
                  return entry;
                } else if (spec.equals("last")) {
                  // last
                  result = entry;
                } else if (spec.equals("first-except")) {
                  // nothing on a page that has its own entry
                  return null;
                }
              }
            } else if (pageNumber > page) {
              return result;
            }
          }
        }
      }
      return result;
    }
    return null;
  }

  Collection<RunningEntry> getEntries() {
    return (entries != null) ? entries.getEntries() : null;
  }

  /**
   * The list is re-sorted by BlockBox's natural order after every insert. findIndex and
   * invalidateRange assume that this order follows page numbers.
   */
  void addPageBox(BlockBox box) {
    if (pageBoxes == null) {
      pageBoxes = new ArrayList<BlockBox>();
    }
    pageBoxes.add(box);
    Collections.sort(pageBoxes);
  }

  void removePageBox(BlockBox box) {
    if (pageBoxes != null) {
      pageBoxes.remove(box);
    }
  }

  void invalidatePageBoxes() {
    if (pageBoxes != null) {
      for (Iterator iterator = pageBoxes.iterator(); iterator.hasNext();) {
        BlockBox layoutBox = (BlockBox) iterator.next();
        layoutBox.invalidate(UpdateLevel.NEED_STYLE);
      }
    }
  }

  /**
   * a and b may come in either order. Example with boxes on pages 1 to 6 and a=5, b=3: the range
   * becomes 3..5, and the last box (page 6) is not on page 5, so findIndex returns index 2 (page
   * 3). The backward scan marks page 3 and stops at page 2; the forward scan marks pages 4 and 5
   * and stops at page 6. When no box falls inside the range, every box is invalidated.
   */
  void invalidateRange(int a, int b) {
    if (CollectionUtils.isEmpty(pageBoxes)) {
      return;
    }

    int start;
    int end;
    if (a > b) {
      start = b;
      end = a;
    } else {
      start = a;
      end = b;
    }

    int listSize = pageBoxes.size();

    // check if last pagebox is target
    int anchorIndex; // index of matching layoutbox
    PageBox last = pageBoxes.get(listSize -1).getPageBox();

    // When the last box sits on the end page, it serves as the anchor without a search.
    if (last != null && last.getPageNumber() == end) {
      anchorIndex = listSize - 1;
    } else {
      anchorIndex = findIndex(start, end);
    }

    if (anchorIndex >= 0) {
      // scan backward from anchor index, stop before start
      for (int i = anchorIndex; i >= 0; i--) {
        BlockBox layoutBox = pageBoxes.get(i);
        PageBox pageBox = layoutBox.getPageBox();
        // Boxes without a page are neither invalidated nor treated as a boundary.
        if (pageBox != null) {
          if (pageBox.getPageNumber() < start) {
            break;
          }
          layoutBox.invalidate(UpdateLevel.NEED_STYLE);
        }
      }

      // continue scanning forward from anchor index, stop after end
      for (int i = anchorIndex + 1; i < listSize; i++) {
        BlockBox layoutBox = pageBoxes.get(i);
        PageBox pageBox = layoutBox.getPageBox();
        if (pageBox != null) {
          if (pageBox.getPageNumber() > end) {
            break;
          }
          layoutBox.invalidate(UpdateLevel.NEED_STYLE);
        }
      }
    } else {
      invalidatePageBoxes();
    }
  }

  /**
   * Binary search for any box whose page lies in start..end, not necessarily the first such box.
   * It returns -1 if there is none, or as soon as a probed box has no page, and either case makes
   * invalidateRange restyle the whole group.
   */
  private int findIndex(int start, int end) {
    int lower = 0;
    int upper = pageBoxes.size() - 1;
    while (lower <= upper) {
      int i = (upper + lower) / 2;

      PageBox pageBox = pageBoxes.get(i).getPageBox();
      if (pageBox == null) {
        return -1;
      } else {
        int value = pageBox.getPageNumber();
        if (value >= start && value <= end) {
          return i;
        } else if (value < start) {
          lower = i + 1;
        } else {
          upper = i - 1;
        }
      }
    }
    return -1;
  }

  public boolean hasPageBoxes() {
    return pageBoxes != null && !pageBoxes.isEmpty();
  }

  List<BlockBox> getPageBoxes() {
    return pageBoxes;
  }

  public StyleSheet getStyleSheet(Element element) {
    return null;
  }

  public String getName() {
    return name;
  }

  /**
   * The last entry in document order, or null when the group has none.
   */
  RunningEntry getLastEntry() {
    return (CollectionUtils.isEmpty(entries)) ? null : entries.getEntryAt(entries.size() - 1);
  }
}
