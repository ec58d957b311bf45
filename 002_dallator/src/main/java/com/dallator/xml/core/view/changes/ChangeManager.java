package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.BoxView;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ChangeManager {
  public static final String INSERTION = "ro-edf-insertion";
  public static final String DELETION = "ro-edf-deletion";
  public static final String INLINE_FORMATTING = "ro-edf-inline-formatting";
  public static final String BLOCK_FORMATTING = "ro-edf-block-formatting";
  public static final String CHANGE = "ro-edf-change";

  private CSSRenderer renderer;
  private CoreChangeListStyleRange changeRange;
  private ChangeTextResolver resolver;

  /**
   * Construct a ChangeManager for a given CSS renderer. ChangeRange filtering
   * will not be enabled initially.
   *
   * @param renderer The DOM document renderer
   */
  public ChangeManager(CSSRenderer renderer) {
    this.renderer = renderer;
    this.resolver = new ChangeTextResolver(this);
  }

  /**
   * Sets the document for change management.
   *
   * @param document document as a w3c DOM document
   */
  public void setDocument(Document document) {
    // A null change range or change list makes this a no-op.
    CoreChangeList changeList = changeRange != null ?
        changeRange.getChangeList() : null;
    if (changeList != null) {
      changeList.setDocument(document);
    }
  }

  /**
   * Clear the document for change management.
   */
  public void clearDocument() {
    CoreChangeList changeList = changeRange != null ?
        changeRange.getChangeList() : null;
    if (changeList != null) {
      changeList.setDocument(null);
    }
  }

  /**
   * Set the change list style range that is compared with BoxView nodes.
   * Passing null turns off change tree <-> box view filtering.
   */
  public void setChangeRange(CoreChangeListStyleRange rangeIterator) {
    changeRange = rangeIterator;
  }

  /**
   * Return the change list style range that is compared with BoxView nodes.
   */
  public CoreChangeListStyleRange getChangeRange() {
    return changeRange;
  }

  public void setResolver(ChangeTextResolver resolver) {
    this.resolver = resolver;
  }

  public ChangeTextResolver getResolver() {
    return resolver;
  }

  /**
   * Returns the CSS renderer.
   */
  public CSSRenderer getRenderer() {
    return renderer;
  }

  /**
   * Apply change tracking changes to an inline formatting context box.
   * <p/>
   * If the box has content, generated whitespace is pruned and the result of
   * the pruning is returned. Otherwise returns true if a change section
   * anchored in the box's node was applied.
   */
  public boolean applyChange(BoxView bv) {
    // Generated non-breaking spaces are pruned when the box has content; otherwise the view is
    // rebuilt around the first visible insertion or deletion anchored inside the box's node.
    if (bv == null || bv.getViewRoot() == null) {
      return false;
    }
    if (!bv.isInlineFormattingContext()) {
      return false;
    }
    if (bv.getInlineData().hasContent()) {
      return pruneNbsp(bv);
    } else if (hasVisibleContent(bv)) {
      return pruneNbsp(bv);
    }
    // Must be CoreChangeListStyleRange or subclass
    CoreChangeListStyleRange rangeIterator =
        bv.getViewRoot().getCSSRenderer().getChangesManager().getChangeRange();
    if (rangeIterator == null) {
      return false;
    }
    CoreChangeList changeList = rangeIterator.getChangeList();
    if (changeList == null) {
      return false;
    }
    ChangeConfig changeConfig = changeList.getChangeConfig();
    if (changeConfig == null) {
      return false;
    }
    // Modes 3 and 4 set the hide flags, so ChangeFilter skips insertions or deletions shown in
    // those modes.
    ChangeFilter filter = new ChangeFilter(insertionDisplayed(rangeIterator),
                                           deletionDisplayed(rangeIterator),
                                           changeConfig);
    Collection result = changeList.getChangeCollector().collectInNode(bv.getNode(),
        false, filter);
    if (result == null) {
      return false;
    }
    for (Iterator iter = result.iterator(); iter.hasNext(); ) {
      Section s = (Section) iter.next();
      if (s == null) {
        continue;
      }
      // The section boundary node that lies inside the box's node, if any.
      Node anchor = null;
      Node start = s.getStartNode();
      Node end = s.getEndNode();
      // The start node is tried first, so when both ends lie inside the box the start becomes the
      // anchor.
      if (DomUtil.isInside(start, bv.getNode())) {
        anchor = start;
      } else if (DomUtil.isInside(end, bv.getNode())) {
        anchor = end;
      }
      if (anchor != null && matchesNode(anchor, start, end, bv)) {
        // Only the first matching section causes a rebuild; the rest are left alone.
        bv.getViewRoot().getViewFactory().rebuildView(bv,
            anchor);
        return true;
      }
    }
    return false;
  }

  // True if the box or any normal flow descendant holds source text or
  // text generated outside a block box.
  private boolean hasVisibleContent(BoxView bv) {
    // Generated text counts as visible unless a block box generated it.
    if (bv.isContentText()) {
      if (!bv.isGeneratedContent()) {
        return true;
      }
      BoxViewNode box = bv.getGeneratingBox();
      if (box == null || !box.isBlock()) {
        return true;
      }
    }
    for (BoxView c = (BoxView) bv.getFirstNormalFlowChild(); c != null; c = (BoxView) c.
         getNextNormalFlowSibling()) {
      if (hasVisibleContent(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove a generated whitespace if both a generated node and a source node
   * exist.
   * Whitespace-only runs that would become empty layout nodes are
   * <strong>NOT</strong> removed.
   */
  private boolean pruneNbsp(BoxView bv) {
    // Only the last generated nbsp seen before the loop stops is detached, and only when source
    // content is also present.
    boolean hasSource = false;
    BoxView wash = null;
    BoxView child = (BoxView) bv.getFirstNormalFlowChild();
    while (child != null) {
      // A child with children counts as source only if its own subtree held source, which
      // recursion reports.
      if (child.hasChildren()) {
        if (pruneNbsp(child)) {
          hasSource = true;
          if (wash != null) {
            break;
          }
        }
      } else if (child.isGeneratedNbsp()) {
        // generated whitespace
        wash = child;
        if (hasSource) {
          break;
        }
      } else {
        // source; prune any generated whitespace
        hasSource = true;
        if (wash != null) {
          break;
        }
      }
      child = (BoxView) child.getNextNormalFlowSibling();
    }
    if (hasSource && wash != null) {
      wash.detach();
    }
    return hasSource;
  }

  /**
   * Matches when the start anchors inside the box and the end is inside too, or when the end
   * anchors and the section spans all its siblings (no sibling after end, none before start).
   */
  private boolean matchesNode(Node anchor, Node start, Node end, BoxView bv) {
    if (bv == null) {
      return false;
    }
    boolean guess = false;
    boolean start_is_anchor = start.equals(anchor);
    Node other = start_is_anchor ? end : start;
    if (start_is_anchor && DomUtil.isInside(other, bv.getNode())) {
      guess = true;
    } else if (!start_is_anchor && end.getNextSibling() == null &&
               start.getPreviousSibling() == null) {
      guess = true;
    }
    return guess;
  }

  private boolean insertionDisplayed(CoreChangeListStyleRange rangeIterator) {
    int mode = rangeIterator.getInsertionDisplayMode();
    return mode == 3 ||
        mode == 4;
  }

  private boolean deletionDisplayed(CoreChangeListStyleRange rangeIterator) {
    int mode = rangeIterator.getDeletionDisplayMode();
    return mode == 3 ||
        mode == 4;
  }

  // used in applyChange
  private final class ChangeFilter extends ChangeQuery implements NodeAcceptor {
    private final boolean hideInsertions;
    private final boolean hideDeletions;
    private ChangeConfig changeConfig;

    public ChangeFilter(boolean hideInsertions, boolean hideDeletions,
                        ChangeConfig changeConfig) {
      this.hideInsertions = hideInsertions;
      this.hideDeletions = hideDeletions;
      this.changeConfig = changeConfig;
      setFilter(this);
    }

    @Override
    public boolean accept(Section section) {
      String typeValue = changeConfig.getTypeValue(section);
      if (typeValue != null) {
        if (typeValue.equals(ChangeManager.INSERTION)) {
          return !hideInsertions;
        } else if (typeValue.equals(ChangeManager.DELETION)) {
          return !hideDeletions;
        }
      }
      // Types other than insertion and deletion are always accepted.
      return true;
    }
  }

}
