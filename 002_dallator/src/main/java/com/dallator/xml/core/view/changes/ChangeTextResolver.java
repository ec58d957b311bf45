/*
 * Produces the text for a change section by reading its type from the ChangeConfig reached through
 * the ChangeManager's change range, then dispatching to a per-type method. Insertions and
 * deletions both return the document text between their boundary nodes; formatting changes and
 * unknown or missing types return null.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.NodeBuffer;
import com.dallator.util.dom.Section;

public class ChangeTextResolver {
  private ChangeManager changeManager;
  protected NodeBuffer sectionCache = new NodeBuffer();

  public ChangeTextResolver(ChangeManager changeManager) {
    this.changeManager = changeManager;
  }

  public final String getChangeText(Section section) {
    if (section != null) {
      // Null when the manager has no change range or that range has no change list.
      ChangeConfig config = findChangeConfig();
      if (config != null) {
        String type = config.getTypeValue(section);
        if (type != null) {
          if (type.equals(ChangeManager.INSERTION)) {
            return getInsertionText(section);
          } else if (type.equals(ChangeManager.DELETION)) {
            return getDeletionText(section);
          } else if (type.equals(ChangeManager.INLINE_FORMATTING) ||
                     type.equals(ChangeManager.BLOCK_FORMATTING)) {
            return getFormattingText(section);
          }
        }
      }
    }
    return null;
  }

  private ChangeConfig findChangeConfig() {
    if (changeManager.getChangeRange() != null &&
        changeManager.getChangeRange().getChangeList() != null) {
      ChangeConfig config = changeManager.getChangeRange().getChangeList().
          getChangeConfig();
      return config;
    }
    return null;
  }

  protected String getInsertionText(Section section) {
    return getSectionText(section);
  }

  protected String getDeletionText(Section section) {
    return getSectionText(section);
  }

  private String getSectionText(Section section) {
    if (section != null) {
      // Both offsets are 0, so the text runs from the start of the start node to the start of the
      // end node and is read through the shared NodeBuffer.
      return sectionCache.getText(new CaretRange(section.getStartNode(), 0, section.getEndNode(), 0));
    }
    return null;
  }

  protected String getFormattingText(Section section) {
    return null;
  }

}
