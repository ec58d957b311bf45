/*
 * Works out which context actions apply at a caret position or across a selection, using the
 * computed values of the two properties in contextActionProperties. Parsed author style sheets are
 * kept in a list and, while an editor kit is plugged in, are also registered with its styled
 * document. For a point, the values of each property are gathered from the node up through all its
 * ancestors, and the remove set is taken away from the add set. For a range, the ends are trimmed
 * first, the per-node results are intersected, and then the common ancestor's actions are added.
 * Queries return null while unplugged.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import com.dallator.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleSheet;

/**
 * Determines the context actions available at a position or range from the
 * computed <code>-ro-contextaction-*</code> style properties.
 */
public class ContextActionManager {

  /**
   * -ro-contextaction-add
   *
   */
  public static final String STRING_CONTEXTACTION_ADD =
      "-ro-contextaction-add";

  /**
   * -ro-contextaction-remove
   *
   */
  public static final String STRING_CONTEXTACTION_REMOVE =
      "-ro-contextaction-remove";

  /**
   * The array order must match addIndex and removeIndex, because those indexes pick out the result
   * sets built by getAccumulatedStyleValuesForProperties.
   */
  private static final String []contextActionProperties = {
      STRING_CONTEXTACTION_ADD,
      STRING_CONTEXTACTION_REMOVE
  };

  private static final int addIndex = 0;

  private static final int removeIndex = 1;

  private ArrayList styleSheets = null;

  private XMLEditorKit editorKit = null;

  public ContextActionManager() {
    super();
    this.styleSheets = new ArrayList();
  }

  /**
   * The sheet is stored only if parsing succeeds; on IOException the stack trace is printed and
   * nothing is kept. When a kit is plugged in, the sheet is also added to its document at once, so
   * it takes effect without a new plug.
   */
  public void addStyleSheet(String url) {
    CssParser p = new CssParser();
    try {
      CSSStyleSheet s = p.parseStyleSheet(new InputSource(url));
      this.styleSheets.add(s);
      if (isPlugged()) {
        this.editorKit.getStyledDocument().addAuthorSheet((CSSStyleSheetImpl)s);
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sheets this manager does not hold are ignored. A held sheet is taken out of the plugged
   * document before it leaves the list.
   */
  public void removeStyleSheet(CSSStyleSheet s) {
    if (this.styleSheets.contains(s)) {
      if (isPlugged()) {
        this.editorKit.getStyledDocument().removeAuthorSheet((CSSStyleSheetImpl)s);
      }
      this.styleSheets.remove(s);
    }
  }

  public boolean isPlugged() {
    return this.editorKit != null;
  }

  /**
   * A null host is ignored. Every held sheet is added to the host's document, and sheets added
   * later through addStyleSheet go there directly.
   */
  public void plug(XMLEditorKit hostEditorKit) {
    if (hostEditorKit != null) {
      this.editorKit = hostEditorKit;
      for (int i = 0; i < this.styleSheets.size(); i++) {
        hostEditorKit.getStyledDocument().addAuthorSheet((CSSStyleSheetImpl)this.
            styleSheets.get(i));
      }
    }
  }

  /**
   * The sheets stay in the list after being removed from the document, so a later plug adds them
   * all again.
   */
  public void unPlug() {
    if (this.editorKit != null) {
      for (int i = 0; i < this.styleSheets.size(); i++) {
        this.editorKit.getStyledDocument().removeAuthorSheet((
            CSSStyleSheetImpl)this.styleSheets.get(i));
      }
      this.editorKit = null;
    }
  }

  /**
   * trimBoundaries changes the passed container itself, not a copy. A single-node fragment is
   * answered as a point query at offset 0 of that node.
   */
  public HashSet getContextActions(BoundaryContainer container) {
    if (this.editorKit != null) {
      trimBoundaries(container);
      if (container.isSingleNodeFragment()) {
        return getContextActions(new BoundaryPoint(container.getSingleNodeFragmentNode(),
                                                   0));
      }
      else {
        ArrayList nodeList = RangeToolkit.getAllNodes(container);
        Node commonAncestor = container.getCommonAncestorContainer();
        // The common ancestor is left out of the intersection because its actions are added in
        // full after the loop. If no other nodes remain, the accumulator stays empty and only the
        // ancestor's actions are returned.
        nodeList.remove(commonAncestor);
        HashSet retrieveAccu = new HashSet();
        for (int i = 0; i < nodeList.size(); i++) {
          Node currentNode = (Node)nodeList.get(i);
          HashSet currNodeActions = getContextActions(new BoundaryPoint(currentNode,
              0));

          // The accumulator is seeded from the first node and intersected with each later one. So a
          // node with no actions empties the result for the nodes after it. Example: {a,b}, {},
          // {b} yields {}.
          if (i == 0) {
            retrieveAccu = currNodeActions;
          }
          else {
            retrieveAccu.retainAll(currNodeActions);
          }
        }
        // This is a union, so the ancestor's actions survive even when the intersection is empty.
        // Example: nodes {a,b} and {b} with ancestor {c} give {b,c}.
        retrieveAccu.addAll(getContextActions(new BoundaryPoint(commonAncestor,
            0)));
        return retrieveAccu;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Only the container of bp is used, and its offset is ignored. Because both sets collect values
   * over every ancestor, a remove anywhere on the path cancels an add anywhere on it. Example: add
   * {cut, copy}, remove {copy} gives {cut}.
   */
  public HashSet getContextActions(BoundaryPoint bp) {
    if (this.editorKit != null) {
      HashSet []result = getAccumulatedStyleValuesForProperties(bp,
          contextActionProperties);
      result[addIndex].removeAll(result[removeIndex]);
      return result[addIndex];
    }
    else {
      return null;
    }
  }

  /**
   * Returns one fresh set per property name, in the same order as the names. Returns null if bp is
   * null or no kit is plugged in.
   */
  protected HashSet []getAccumulatedStyleValuesForProperties(
      BoundaryPoint bp, String []propertiesNames) {
    if (bp != null && this.editorKit != null) {
      HashSet []valueHashSets = new HashSet[propertiesNames.length];
      for (int i = 0; i < valueHashSets.length; i++) {
        valueHashSets[i] = new HashSet();
      }
      Node currentNode = bp.getContainer();
      return accumulateStyleValues(currentNode, valueHashSets, propertiesNames);
    }
    else {
      return null;
    }
  }

  /**
   * Recurses up through getParentNode until it reaches null, so each ancestor level adds one stack
   * frame. Values are unioned, so duplicates collapse.
   */
  private HashSet []accumulateStyleValues(Node n, HashSet []stringSets,
      String []propertiesNames) {
    if (n != null && this.editorKit != null && stringSets != null) {
      for (int i = 0; i < stringSets.length; i++) {
        stringSets[i].addAll(getStyleValues(n, propertiesNames[i]));
      }
      accumulateStyleValues(n.getParentNode(), stringSets, propertiesNames);
    }
    return stringSets;
  }

  /**
   * Returns an empty set when the computed value is null or empty.
   */
  private HashSet getStyleValues(Node n, String property) {
    HashSet result = new HashSet();
    String []sa = parseValueList(this.editorKit.getComputedPropertyValue(n,
        property));
    if (sa != null) {
      for (int i = 0; i < sa.length; i++) {
        result.add(sa[i]);
      }
    }
    return result;
  }

  /**
   * Removes every space, splits on commas and strips one trailing semicolon from the last token.
   * Example: "cut, copy;" becomes "cut,copy;", which splits into ["cut","copy;"] and ends as
   * ["cut","copy"].
   */
  private String []parseValueList(String aString) {
    if (aString != null && aString.length() > 0) {
      String []result = aString.replaceAll(" ",
          "").split(",");
      String lastToken = result[result.length - 1];
      if (lastToken.endsWith(";")) {
        result[result.length - 1] = lastToken.substring(0,
            lastToken.length() - 1);
      }
      return result;
    }
    else {
      return null;
    }
  }

  /**
   * Moves the start forward past positions that sit at the end of their container, and moves the
   * end backward past positions at offset 0, so nodes that are only touched at an edge are not
   * counted. Both walks stop at the common ancestor, which is read once before either end moves.
   * If a walk runs off to null, that boundary is left unchanged.
   */
  private void trimBoundaries(BoundaryContainer container) {
    // Adjust the start boundary
      Node commonAncestor = container.getCommonAncestorContainer();
      BoundaryPoint startBP = container.getStartBoundaryPoint();
      while (startBP != null
             && startBP.getOffset() == BoundaryPoint.getMaxOffset(startBP.
          getContainer())
             && !startBP.getContainer().equals(commonAncestor)) {
        startBP = startBP.getNext();
      }
      if (startBP != null) {
        container.setStartBoundaryPoint(startBP);
      }

      // Adjust the end boundary
      BoundaryPoint endBP = container.getEndBoundaryPoint();
      while (endBP != null
             && endBP.getOffset() == 0
             && !endBP.getContainer().equals(commonAncestor)) {
        endBP = endBP.getPrevious();
      }
      if (endBP != null) {
        container.setEndBoundaryPoint(endBP);
      }
  }
}
