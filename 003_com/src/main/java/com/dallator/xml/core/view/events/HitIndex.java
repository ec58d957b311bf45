/*
 * Indexes layout boxes by their DOM node, so callers can ask which boxes render a given node. Each
 * node maps to a NodeBucket holding plain boxes and pseudo-combination boxes in separate lists,
 * and a Scope chooses which lists a query reads. A text or CDATA node without its own bucket is
 * looked up through its parent's bucket and matched against pseudo-content boxes pointing at it.
 * collectHits gathers into a shared scratch array, sorts it and copies it out, so it cannot nest,
 * and the busy flag rejects nested calls.
 */
package com.dallator.xml.core.view.events;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public final class HitIndex {

  public enum Scope {

    /**
     * ALL and MAIN_AND_RO_GC carry the same flags. NodeBucket tells them apart by identity and
     * limits MAIN_AND_RO_GC's gc boxes to those with an edge pseudo.
     */
    ALL(true, true), MAIN_AND_RO_GC(true, true), GC(false, true), MAIN(true, false);

    final boolean includesMain;
    final boolean includesGc;

    private Scope(boolean main, boolean gc) {
      this.includesMain = main;
      this.includesGc = gc;
    }
  }

  /**
   * Empty buckets are removed, so nodeCount counts only nodes that still have at least one box.
   */
  private HashMap<Node, NodeBucket> nodeBuckets;
  private boolean busy;
  /**
   * Reused across queries. It grows on demand and is reallocated only by clear.
   */
  private LayoutBox[] scratch;
  private int scratchCount;


  public HitIndex() {
    clear();
  }

  public int nodeCount() {
    return nodeBuckets.size();
  }

  public void register(LayoutBox box) {
    Node node = box.getNode();
    // Boxes without a node are not indexed, and unregister ignores them the same way.
    if (node != null) {
      NodeBucket bucket = nodeBuckets.get(node);
      if (bucket == null) {
        bucket = new NodeBucket();
        nodeBuckets.put(node, bucket);
      }
      bucket.add(box);
    }
  }

  public void unregister(LayoutBox box) {
    Node node = box.getNode();
    if (node != null) {
      NodeBucket bucket = nodeBuckets.get(node);
      if (bucket == null) {
        // Unregistering a box whose node has no bucket does nothing.
        return;
      }
      bucket.remove(box);
      if (bucket.isEmpty()) {
        nodeBuckets.remove(node);
      }
    }
  }

  public void clear() {
    nodeBuckets = new HashMap<Node, NodeBucket>();
    busy = false;
    scratch = new LayoutBox[10];
    scratchCount = 0;
  }

  /**
   * When the node has its own bucket, that bucket alone decides the answer, and the parent is
   * never consulted even if the scope does not match.
   */
  public boolean hasHitFor(Node node, Scope scope) {
    // look exactly for node
    NodeBucket bucket = nodeBuckets.get(node);
    if (bucket != null) {
      return bucket.matchesScope(scope);
    }

    // for text or cdata, look in the bucket of the parent node
    if (NodeUtils.isTextOrCDATA(node)) {
      final Node parent = node.getParentNode();
      bucket = nodeBuckets.get(parent);
      if (bucket != null) {
        return bucket.containsNode(node, scope);
      }
    }
    return false;
  }

  /**
   * Appends to the given list. A new list is created only when a first hit is added, so a null
   * argument comes back null when nothing matches.
   */
  public List<LayoutBox> collectHits(Node node, Scope scope, List<LayoutBox> hits) {
    if (node == null) {
      return hits;
    }

    if (busy) {
      throw new IllegalStateException("recursive calls are not supported");
    }
    busy = true;
    try {
      // look exactly for node
      NodeBucket bucket = nodeBuckets.get(node);
      if (bucket != null) {
        // Clearing first drops entries left behind if an earlier call threw before its own clear.
        clearScratch();
        bucket.collectTo(scope, this);
        if (scratchCount > 0) {
          sortScratch();
          if (hits == null) {
            hits = new ArrayList<LayoutBox>();
          }
          for (int i = 0; i < scratchCount; ++i) {
            hits.add(scratch[i]);
          }
          // Nulling the entries keeps the scratch array from holding boxes after the query.
          clearScratch();
        }
      } else {
        // for text or cdata, look in the bucket of the parent node
        if (NodeUtils.isTextOrCDATA(node)) {
          final Node parent = node.getParentNode();
          bucket = nodeBuckets.get(parent);
          if (bucket != null) {
            clearScratch();
            bucket.collectTo(scope, this);
            if (scratchCount > 0) {
              sortScratch();
              for (int i = 0; i < scratchCount; ++i) {
                LayoutBox box = scratch[i];
                // From the parent's boxes, only pseudo-content boxes generated for this exact text
                // node are kept.
                if (box.isPseudoContent() && box.getPseudoContent().getNode() == node) {
                  if (hits == null) {
                    hits = new ArrayList<LayoutBox>();
                  }
                  hits.add(box);
                }
              }
              clearScratch();
            }
          }
        }
      }
    } finally {
      // Resets the flag even if sorting throws; Arrays.sort needs LayoutBox to be Comparable.
      busy = false;
    }
    return hits;
  }

  /**
   * Returns the first first-twin box in list order that has no pseudo combination, or, when
   * filterInactives is set, has an edge pseudo. For hits [gc box with edge pseudo, plain box],
   * true returns the gc box and false returns the plain box.
   */
  public LayoutBox selectHit(List<LayoutBox> hits, boolean filterInactives) {
    if (hits != null) {
      for (int i = 0, size = hits.size(); i < size; ++i) {
        LayoutBox hit = hits.get(i);
        if (hit.isFirstTwin()) {
          if (hit.getPseudoCombination() == null || filterInactives && hit.hasEdgePseudo()) {
            return hit;
          }
        }
      }
    }
    return null;
  }

  private void clearScratch() {
    if (scratchCount > 0) {
      for (int i = 0; i < scratchCount; ++i) {
        scratch[i] = null;
      }
      scratchCount = 0;
    }
  }

  private void sortScratch() {
    if (scratchCount > 1) {
      Arrays.sort(scratch, 0, scratchCount);      
    }
  }

  /**
   * Package-private for NodeBucket.collectTo. Capacity grows 10, 16, 25, and so on, by half plus
   * one.
   */
  void addScratch(LayoutBox box) {
    if (scratchCount == scratch.length) {
      LayoutBox[] scratch2 = new LayoutBox[Math.max(scratchCount * 3 / 2 + 1, 10)];
      System.arraycopy(scratch, 0, scratch2, 0, scratchCount);
      scratch = scratch2;
    }
    scratch[scratchCount++] = box;
  }

  @Override
  public String toString() {
    return nodeBuckets.toString();
  }

}
