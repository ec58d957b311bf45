/*
 * Removes formatting from tables. For each target table, a TableWalker subclass visits the table,
 * its groups, rows and cells. On each element kind whose apply flag is set, it strips either every
 * attribute or just width, height and margin settings. The target is one node or a list, set
 * through setters that clear each other, and the strip and apply flags are configured before
 * execute, canApply or hasFormatting runs. Restricted tables are passed over unless read-only
 * editing is allowed. hasFormatting walks the same tables with a second walker that only tests
 * whether enabled elements carry what the strip flags cover.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Removes attributes, sizes or margins from tables and their groups, rows and cells.
 */
public class TableFormattingDeletion extends EditOperation {
  private static final String WIDTH_PROP = "width";
  private static final String HEIGHT_PROP = "height";
  private static final String MARGIN_PROP = "margin";
  private static final String MARGIN_LEFT_PROP = "margin-left";
  private static final String MARGIN_RIGHT_PROP = "margin-right";
  private static final String MARGIN_TOP_PROP = "margin-top";
  private static final String MARGIN_BOTTOM_PROP = "margin-bottom";

  /**
   * At most one of node and nodes is non-null because each setter clears the other; execute and
   * canApply look at node first.
   */
  private Node node;
  private List nodes;

  /**
   * All strip flags start false, so with defaults a walk visits every enabled element but
   * stripFormatting changes nothing.
   */
  private boolean stripAttributes = false;
  private boolean stripSizes = false;
  private boolean stripMargins = false;

  /**
   * All element kinds start enabled; with all four off, execute does nothing and canApply returns
   * false.
   */
  private boolean applyToTables = true;
  private boolean applyToRows = true;
  private boolean applyToCells = true;
  private boolean applyToGroups = true;

  private XMLEditorKit editorKit;
  private TableToolkit tableToolkit;
  private FormatDeleter formatDeleter;
  private FormatChecker formatChecker;

  public TableFormattingDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Table Formatting Deletion");
  }

  public void setNode(Node table) {
    nodes = null;
    node = table;
  }

  public Node getNode() {
    return node;
  }

  public void setNodes(List nodes) {
    node = null;
    this.nodes = nodes;
  }

  public List getNodes() {
    return nodes;
  }

  public void setNodeFromBlock(BlockRange block) {
    setNode(block.getTable());
  }

  /**
   * Replaces any single node with the list of tables the toolkit finds in the selected ranges.
   */
  public void collectTables(CaretRange[] selected) {
    ArrayList tables = new ArrayList();
    getTableToolkit().collectTables(selected, tables);
    setNodes(tables);
  }

  public void setStripAttributes(boolean strip) {
    stripAttributes = strip;
  }

  public boolean isStripAttributes() {
    return stripAttributes;
  }

  public void setStripSizes(boolean strip) {
    stripSizes = strip;
  }

  public boolean isStripSizes() {
    return stripSizes;
  }

  public void setStripMargins(boolean strip) {
    stripMargins = strip;
  }

  public boolean isStripMargins() {
    return stripMargins;
  }

  public void setApplyFlags(boolean applyToTables, boolean applyToRows, boolean applyToCells, boolean applyToGroups) {
    this.applyToTables = applyToTables;
    this.applyToRows = applyToRows;
    this.applyToCells = applyToCells;
    this.applyToGroups = applyToGroups;
  }

  @Override
  public void execute() {
    // editorKit and tableToolkit are only set for the duration of a call and cleared in the
    // finally block, so the deleter must not be used outside execute or canApply.
    beginEdit();
    try {
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      if (applyToTables || applyToRows || applyToCells || applyToGroups) {
        if (node != null) {
          deleteFormatting(node);
        } else if (nodes != null && !nodes.isEmpty()) {
          int size = nodes.size();
          for (int i = 0; i < size; i++) {
            deleteFormatting((Node) nodes.get(i));
          }
        }
      }
    } finally {
      releaseResources();
    }
  }

  /**
   * Answers true as soon as one target table passes the restriction check; it does not look at
   * whether any formatting would actually be removed.
   */
  public boolean canApply() {
    try {
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      if (!applyToTables && !applyToRows && !applyToCells && !applyToGroups) {
        return false;
      } else if (node != null) {
        return isEditable(node);
      } else if (nodes != null && !nodes.isEmpty()) {
        int size = nodes.size();
        for (int i = 0; i < size; i++) {
          if (isEditable((Node) nodes.get(i))) {
            return true;
          }
        }
      }  // no potential matching node
      return false;
    } finally {
      releaseResources();
    }
  }

  /**
   * Null and restricted tables are passed over silently. The deleter is built lazily and reused
   * for every table and later call.
   */
  private void deleteFormatting(Node table) {
    if (table != null && (isReadOnlyAllowed() || !editorKit.isRestrictedNode(table, false, CssFlagMatcher.RESTRICTED_FLAG))) {
      ensureDeleter();
      formatDeleter.visitTable(table);
    }
  }

  private boolean isEditable(Node table) {
    return table != null && (isReadOnlyAllowed() || !editorKit.isRestrictedNode(table, false, CssFlagMatcher.RESTRICTED_FLAG));
  }

  /**
   * stripAttributes takes precedence: when it is set, the size and margin flags are not consulted,
   * because every attribute is removed.
   */
  private void stripFormatting(Node n) {
    if (stripAttributes) {
      removeAttributes(n);
    } else {
      if (stripSizes) {
        removeSizes(n);
      }
      if (stripMargins) {
        removeMargins(n);
      }
    }
  }

  private void removeAttributes(Node n) {
    if (n != null && n.hasAttributes()) {
      NamedNodeMap attrs = n.getAttributes();
      // Counts down because NamedNodeMap is live: if removing item i updates the map, items 0 to
      // i-1 keep their indices, whereas counting up would skip the attribute that slides into slot
      // i.
      for (int i = attrs.getLength() - 1; i > -1; --i) {
        DomUtil.removeAttribute(n, ((Attr) attrs.item(i)).getName(), true);
      }
    }
  }

  /**
   * Sizes can sit in two places, the width and height attributes and the inline style declaration,
   * so both are cleared.
   */
  private void removeSizes(Node n) {
    if (n != null) {
      DomUtil.removeAttribute(n, WIDTH_PROP, true);
      DomUtil.removeAttribute(n, HEIGHT_PROP, true);
      CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) DomUtil.getStyleDeclaration(n);
      style.removeProperty(WIDTH_PROP);
      style.removeProperty(HEIGHT_PROP);
    }
  }

  /**
   * Margins are cleared only from the style declaration, covering the shorthand and all four
   * sides, since any side property left behind would still apply.
   */
  private void removeMargins(Node n) {
    if (n != null) {
      CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) DomUtil.getStyleDeclaration(n);
      style.removeProperty(MARGIN_PROP);
      style.removeProperty(MARGIN_LEFT_PROP);
      style.removeProperty(MARGIN_RIGHT_PROP);
      style.removeProperty(MARGIN_TOP_PROP);
      style.removeProperty(MARGIN_BOTTOM_PROP);
    }
  }

  private boolean hasSizes(Node n) {
    if (n != null) {
      if (DomUtil.findAttribute(n, WIDTH_PROP, true) != null || DomUtil.findAttribute(n, HEIGHT_PROP, true) != null) {
        return true;
      }
      CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) DomUtil.getStyleDeclaration(n);
      return style.getPropertyCSSValue(WIDTH_PROP) != null || style.getPropertyCSSValue(HEIGHT_PROP) != null;
    } else {
      return false;
    }
  }

  private boolean hasMargins(Node n) {
    if (n != null) {
      CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) DomUtil.getStyleDeclaration(n);
      return style.getPropertyCSSValue(MARGIN_PROP) != null || style.getPropertyCSSValue(MARGIN_LEFT_PROP) != null ||
          style.getPropertyCSSValue(MARGIN_RIGHT_PROP) != null || style.getPropertyCSSValue(MARGIN_TOP_PROP) != null ||
          style.getPropertyCSSValue(MARGIN_BOTTOM_PROP) != null;
    } else {
      return false;
    }
  }

  /**
   * Returns true when some table's walk ends unmatched, meaning the element that last set matched
   * has sizes or margins the strip flags cover. With every apply flag off it returns true without
   * walking, and with no target it returns false.
   */
  public boolean hasFormatting() {
    if (!applyToTables && !applyToRows && !applyToCells && !applyToGroups) {
      return true;
    }
    ensureChecker();
    if (node != null) {
      formatChecker.matched = true;
      formatChecker.visitTable(node);
      return !formatChecker.isMatched();
    } else if (nodes != null && nodes.size() > 0) {
      // Stops at the first table whose walk ends unmatched; the list is scanned from the end,
      // but the result is the same either way.
      for (int i = nodes.size() - 1; i > -1; --i) {
        formatChecker.matched = true;
        formatChecker.visitTable((Node) nodes.get(i));
        if (!formatChecker.isMatched()) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Returns true when the element has nothing the strip flags would remove, and false otherwise.
   * stripAttributes is tested only through sizes and margins. Example with only stripMargins set
   * and an element carrying width and margin-left: matchSize is false, so the size test is
   * bypassed; matchMargin and hasMargin are true, so the result is false. With no strip flag set,
   * every element counts as having nothing to remove.
   */
  private boolean hasRemovableFormatting(Node e) {
    if (!stripAttributes && !stripSizes && !stripMargins) {
      return true;
    } else {
      boolean matchSize = stripSizes || stripAttributes;
      boolean hasSize = hasSizes(e);
      if (matchSize && hasSize) {
        return false;
      } else {  // no size stripping required, or does not have sizes
        boolean matchMargin = stripMargins || stripAttributes;
        boolean hasMargin = hasMargins(e);
        if (!matchMargin || (matchMargin && !hasMargin)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected CaretEditObserver createCaretLink() {
    return new CaretSelectionOperation();
  }

  private final void beginEdit() {
  }

  private final void releaseResources() {
    editorKit = null;
    tableToolkit = null;
  }

  /**
   * The deleter hands the current tableToolkit field to its walker constructor, and that field is
   * non-null only while execute runs.
   */
  private final void ensureDeleter() {
    if (formatDeleter == null) {
      formatDeleter = new FormatDeleter();
    }
  }

  /**
   * Unlike the deleter, the checker takes its toolkit from getTableToolkit(), so hasFormatting
   * works without execute having set the field.
   */
  private final void ensureChecker() {
    if (formatChecker == null) {
      formatChecker = new FormatChecker();
    }
  }

  /**
   * Each callback is governed by the apply flag of the same element kind.
   */
  class FormatDeleter extends TableWalker {
    public FormatDeleter() {
      super(tableToolkit);
    }

    @Override
    protected void onCell(Node n) {
      if (applyToCells) {
        stripFormatting(n);
      }
    }

    @Override
    protected void onGroup(Node n) {
      if (applyToGroups) {
        stripFormatting(n);
      }
    }

    @Override
    protected void onRow(Node n) {
      if (applyToRows) {
        stripFormatting(n);
      }
    }

    @Override
    protected void onTable(Node n) {
      if (applyToTables) {
        stripFormatting(n);
      }
    }
  }

  /**
   * Records in matched whether the last enabled element visited had nothing to strip. Once an
   * element with removable formatting sets it false, shouldSkipChildren asks the walker not to
   * descend below that element.
   */
  class FormatChecker extends TableWalker {
    /**
     * Starts true so that a table with no visited element counts as matched; a single checker is
     * reused for every call, so the value is reset before each walk.
     */
    private boolean matched = true;

    public FormatChecker() {
      super(TableFormattingDeletion.this.getTableToolkit());
    }

    @Override
    protected boolean shouldSkipChildren() {
      return !matched;
    }

    /**
     * Each enabled visit overwrites matched instead of combining with the earlier value.
     */
    @Override
    protected void onCell(Node n) {
      if (applyToCells) {
        matched = hasRemovableFormatting(n);
      }
    }

    @Override
    protected void onGroup(Node n) {
      if (applyToGroups) {
        matched = hasRemovableFormatting(n);
      }
    }

    @Override
    protected void onRow(Node n) {
      if (applyToRows) {
        matched = hasRemovableFormatting(n);
      }
    }

    @Override
    protected void onTable(Node n) {
      if (applyToTables) {
        matched = hasRemovableFormatting(n);
      }
    }

    public boolean isMatched() {
      return matched;
    }
  }
}
