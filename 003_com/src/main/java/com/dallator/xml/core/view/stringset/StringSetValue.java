/*
 * Holds the ordered StringSetEntry values of one named string. The entry at index 0 is seeded with
 * EMPTY_VALUE and serves as the default. getStringValue takes the page-aware path through
 * getStringFromLine when the box lies on a page and the policy is not RO_CONTINUOUS. Otherwise it
 * uses the entry index found for the box, clamped to the last entry, and falls back to the default
 * when no index is found.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.BreakSpacing;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.scope.Scope;

/**
 * Scope holding the values of a named string.
 */

public class StringSetValue extends Scope<StringSetEntry, String> {

  public StringSetValue(String name, LayoutBox box) {
    // The same layout context serves as both range and creator of the scope.
    super(name, box.getLayoutContext(), box.getLayoutContext());
    applyValue(StringSetEntry.EMPTY_VALUE);
  }

  /**
   * Binds an emptied scope to the root again and seeds it with the EMPTY_VALUE entry, as the
   * constructor does.
   */
  public void initialize(com.dallator.xml.core.view.layout.ViewRoot root) {
    setRange(root);
    setCreator(root);
    applyValue(StringSetEntry.EMPTY_VALUE);
  }


  @Override
  public void applyValue(String newValue) {
    StringSetEntry entry = new StringSetEntry(range, newValue);
    valueRanges.addItem(entry, true);
  }

  @Override
  public String defaultValue() {
    StringSetEntry entry = valueRanges.getItemAt(0);
    return entry.getValue();
  }

  /**
   * Returns the current value of this entry for the given box
   */
  @Override
  public String computeValue(LayoutBox box) {
    return getStringValue(box, null);
  }

  public String getStringValue(LayoutBox box, CssKeyword policy) {
    if (valueRanges.isEmpty()) {
      return null;
    } else {
      PageBox pageBox = box.getPageArea();
      // Because a null policy also satisfies the second test, only RO_CONTINUOUS or a box without
      // a page area skips the page-based lookup.
      if (pageBox != null && (policy == null || policy != CssKeyword.RO_CONTINUOUS)) {
        return getStringFromLine(pageBox, policy);
      } else {
        int index = findValueIndex(box);
        if (index > -1) {
          int count = valueRanges.size();
          // The index is clamped to the last entry; for example, index 5 with 3 entries reads
          // entry 2.
          if (index >= count) {
            index = count - 1;
          }
          return valueRanges.getItemAt(index).getValue();
        } else {
          return defaultValue();
        }
      }
    }
  }

  private String getStringFromLine(PageBox pageBox, CssKeyword policy) {
    LayoutBox pageChain = pageBox.getLastPageInChain();
    if (pageChain != null) {
      // When the last page of the chain lies in a different page area, the policy is forced to
      // LAST.
      if (pageChain.getPageArea() != pageBox) {
        policy = CssKeyword.LAST;
      }
      LayoutBox first = pageChain.getFirstLeaf();
      LayoutBox last = pageChain.getLastLeaf();
      int startIndex = findValueIndex(first);
      int endIndex = findValueIndex(last);
      if (startIndex < 0 && endIndex < 0) {
        return defaultValue();
      } else {
        // LAST takes the entry at the index found for the chain's last leaf, clamped to the last
        // entry.
        if (policy == CssKeyword.LAST) {
          StringSetEntry entry = valueRanges.getItemAt(Math.min(endIndex, valueRanges.size() - 1));
          return entry != null ? entry.getValue() : null;
        } else {
          int count = valueRanges.size();
          for (int i = startIndex; i <= endIndex && i < count; i++) {
            if (i >= 0) {
              StringSetEntry entry = valueRanges.getItemAt(i);
              PageBox entryPage = entry.getNode().getPageArea();
              if (entryPage != null) {
                // In the scan, FIRST_EXCEPT yields an empty string as soon as an entry sits on
                // this page. START accepts only an entry whose box leads its page. Any other
                // policy takes the first entry on the page.
                if (entryPage == pageBox) {
                  if (policy == CssKeyword.FIRST_EXCEPT) {
                    return StringSetEntry.EMPTY_VALUE;
                  } else if (policy != CssKeyword.START
                                  || isLeadingElement(entry.getNode())) {
                    return entry.getValue();
                  }
                }
              }
            }
          }
          return getStringAtIndex(pageBox, startIndex);
        }
      }
    } else {
      return defaultValue();
    }
  }

  /**
   * Uses the entry at the index if its page comes before this page, otherwise the previous entry.
   * For example, when entry 2 sits on this page, entry 1 is used. A negative index gives the
   * default.
   */
  private String getStringAtIndex(PageBox pageBox, int index) {
    if (index >= 0) {
      StringSetEntry entry = valueRanges.getItemAt(index);
      PageBox entryPage = entry.getNode().getPageArea();
      if (entryPage != null && entryPage.compareTo(pageBox) < 0) {
        return entry.getValue();
      } else if (index - 1 >= 0) {
        return valueRanges.getItemAt(index - 1).getValue();
      }
    }
    return defaultValue();
  }

  /**
   * A box leads its page when it has no previous twin and it, and each ancestor up to the page, is
   * breakable and in normal flow with no significant visible sibling before it.
   */
  private final static boolean isLeadingElement(LayoutBox eValue) {
    if (eValue.hasPrevTwin()) {
      return false;
    }
    while (eValue != null) {
      if (eValue.isPage()) {
        return true;
      }
      else if (eValue.isBreakable() && eValue.isNormalFlow()
                      && nextSignificantSibling(eValue) == null) {
        eValue = eValue.getParent();
      }
      else {
        return false;
      }
    }
    return true;
  }

  private final static LayoutBox nextSignificantSibling(LayoutBox eValue) {
    do {
      // Walks back over previous visible siblings, skipping those that BreakSpacing reports as
      // adjoining-empty.
      eValue = eValue.getPrevVisibleSibling();
    } while (eValue != null && BreakSpacing.isAdjoiningEmpty(eValue));
    return eValue;
  }

}
