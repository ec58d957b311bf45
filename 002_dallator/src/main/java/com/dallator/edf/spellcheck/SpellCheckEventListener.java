/*
 * Turns DOM mutations into spell-check requests. Removed or inserted text, and character-data
 * diffs, each set a shared pending range. handleEvent passes that range to the ticker and then
 * clears it, so each range is sent at most once.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.text2.DomListener;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.ranges.Range;

/**
 * This EventListener sends any changes for check of spelling.
 * The listener listens to NODE_REMOVED, NODE_INSERTED and
 * CHARACTER_DATA_MODIFIED events and sends those events to the spell
 * checker for rechecking.
 */
class SpellCheckEventListener extends DomListener {

  /**
   * Set by the event branches or by characterDataChanged, and reset to null after each handoff to
   * the ticker.
   */
  private Range pendingRange = null;
  private short tickerFlag = 0;
  private SpellChecker spellChecker;

  public SpellCheckEventListener(MisspellingTracker tracker) {
    super(tracker);
    spellChecker = tracker.getSpellChecker();
  }

  @Override
  public void handleEvent(Event e) {
    super.handleEvent(e);
    Node target = (Node) e.getTarget();
    String type = e.getType();
    SpellCheckTicker ticker = spellChecker.getTicker();
    if (type.equals("DOMNodeRemoved")) {
      if (target.getNodeType() == Node.TEXT_NODE) {
        // DOMNodeRemoved fires before the node leaves the tree, so its child index is still valid.
        // The range spans one point on either side of it.
        BoundaryPoint b = new BoundaryPoint(target.getParentNode(), DomUtil.getChildIndex(target));
        pendingRange = new CaretRange(b.getPreviousPoint(), b.getNextPoint());
      }
    }
    else if (type.equals("DOMNodeInserted")) {
      // Detached nodes and childless elements are skipped. rangeAround gives null when no text
      // node is found, which leaves nothing pending.
      if (target.getParentNode() != null &&
        (target.hasChildNodes() || target.getNodeType() == Node.TEXT_NODE)) {
        pendingRange = rangeAround(target);
      }
    }
    else if (type.equals("DOMCharacterDataModified")) {
      spellChecker.getMarkerHandler().textChanged((CharacterData) target);
    }

    if (pendingRange != null) {
      ticker.checkRange(pendingRange, tickerFlag);
      pendingRange = null;
    }
  }

  private CaretRange rangeAround(Node inserted) {
    Node first = findTextNode(inserted, true);
    Node last = findTextNode(inserted, false);
    if(first!=null && last!=null){
      return new CaretRange(first,0,last,BoundaryPoint.getMaxOffset(last));
    } else {
      return null;
    }
  }

  /**
   * Depth-first search for the first text node, or the last when first is false. A text node
   * returns itself, and an element descends into its first or last child. If that subtree has no
   * text, the search moves to this node's own next or previous sibling. A childless non-text node
   * returns null without trying its siblings.
   */
  private Node findTextNode(Node inserted, boolean first) {
    Node actualNode = inserted;
    if (actualNode == null) {
      return null;
    }
    if (actualNode.getNodeType() == Node.TEXT_NODE) {
      return actualNode;
    }
    if (actualNode.hasChildNodes()) {
      Node actualChild;
      if (first) {
        actualChild = actualNode.getFirstChild();
      }
      else {
        actualChild = actualNode.getLastChild();
      }
      Node result = findTextNode(actualChild, first);
      if (result == null) {
        Node actualbrother;
        if (first) {
          actualbrother = actualNode.getNextSibling();
        }
        else {
          actualbrother = actualNode.getPreviousSibling();
        }
        result = findTextNode(actualbrother, first);
      }
      return result;
    }
    return null;
  }

  @Override
  protected void characterDataChanged(CharacterData cd, Strings.StringDiff diff){
    // Example: start 5, left "ab", right "abcd". Right is longer, so end = 5 + 1 + 4 = 10. Start
    // widens to 4, and with limit 8 the end clamps to 8, giving the range 4 to 8.
    int limit = BoundaryPoint.getMaxOffset(cd);
    int start = diff.getStart();
    int end = diff.getStart() + 1;
    if (diff.getRight().length() - diff.getLeft().length() > 0) {
      end += diff.getRight().length();
    }
    else {
      end += diff.getLeft().length();
    }
    pendingRange = new CaretRange(cd,(start <= 0 ? 0 : start - 1),cd,(end > limit ? limit : end));
  }
}
