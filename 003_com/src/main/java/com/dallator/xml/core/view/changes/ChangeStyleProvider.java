/*
 * Supplies change-tracking styles and texts for rendered nodes by querying the host's change
 * collector. computeStyle handles nodes that are not change nodes: it collects the changes found
 * from a context built around the node or its before/after pseudo-element, and returns a style
 * with display none once a matching insertion or deletion is in a hidden display mode (3 or 4).
 * getChangeText handles change nodes instead: it selects the preceding change of the requested
 * type and asks the owner's collector for its text. Both read the change list and config from the
 * host on every call, and either one may be null, in which case the method returns null.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.NodeRange;
import com.dallator.xml.core.model.style.StyleComputer;
import com.dallator.xml.core.model.style.StyleResolver2;
import com.dallator.xml.core.view.css.FirstLetterSupport;

import java.util.ArrayList;

import org.w3c.dom.Node;

final class ChangeStyleProvider implements StyleResolver2, StyleComputer.StyleHook {

  /**
   * Source of the change list, change config, style range and owner. None of these are cached
   * here, so a change on the host shows on the next call.
   */
  private final ChangeListBinding host;


  public ChangeStyleProvider(final ChangeListBinding host) {
    this.host = host;
  }

  @Override
  public CSSStyleDeclarationImpl computeStyle(final Node node, final PseudoClassCombination pseudoElement) {

    final CoreChangeList changeList = host.getChangeList();
    final ChangeConfig config = host.getChangeConfig();

    // Change nodes themselves are skipped here because getChangeText handles them.
    if (changeList != null &&
            config != null &&
            node != null && !config.isChangeNode(node)) {



      final ChangeQuery query = new ChangeQuery();
      query.setRangeRelation(BoundaryRelation.STARTS_AT_START);
      // The range relation and the type filter are handed to the collector together with the
      // context. The false flag on this TypeFilter differs from the true flag used in
      // createChangeQuery.
      query.addFilter(new ChangeConfig.TypeFilter(config, "ro-edf-change", false));

      final ChangeCollector collector = changeList.getChangeCollector();
      // The collected ranges come back as an ArrayList of NodeRange. Null means nothing was found,
      // and the method then falls through to return null.
      final ArrayList changes = (ArrayList)collector.collectRangeFrom(createChangeContext(node, pseudoElement), false, query);

      if (changes != null) {
        // The first insertion or deletion whose mode is hidden decides the result. A visible
        // insertion does not stop the loop, so a later hidden deletion still hides the node.
        for (int index = 0, count = changes.size(); index < count; index++) {
          final NodeRange change = (NodeRange)changes.get(index);
          final String type = config.getType(change);

          if (type != null) {
            if (type.equals("ro-edf-insertion")) {

              if (isInsertionHidden()) {
                return createHiddenStyle();
              }

            } else if (type.equals("ro-edf-deletion")) {

              if (isDeletionHidden()) {
                return createHiddenStyle();
              }

            }
          }
        }
      }
    }
    return null;
  }

  private boolean isInsertionHidden() {
    // Display modes 3 and 4 both count as hidden. Every other mode, including 0, keeps the content
    // visible.
    switch (host.getStyleRange().getInsertionDisplayMode()) {
      case 3:
      case 4:
        return true;
      default:
        return false;
    }
  }

  private boolean isDeletionHidden() {
    switch (host.getStyleRange().getDeletionDisplayMode()) {
      case 3:
      case 4:
        return true;
      default:
        return false;
    }
  }

  /**
   * A new declaration is built on each call and carries only the ro-display property, set to none.
   */
  private CSSStyleDeclarationImpl createHiddenStyle() {
    final CSSStyleDeclarationImpl hiddenStyle = new CSSStyleDeclarationImpl();
    hiddenStyle.addProperty(new Property(CssProperty.RO_DISPLAY.toString(), "none"));
    return hiddenStyle;
  }

  @Override
  public String getChangeText(final Node node, final String type) {

    final CoreChangeList changeList = host.getChangeList();
    final ChangeConfig config = host.getChangeConfig();

    // Only the four concrete change types produce text. ro-edf-change or any other value returns
    // null.
    if (changeList != null &&
            config != null &&
            node != null &&
            type != null && config.isChangeNode(node) && (type.equals("ro-edf-insertion")
            || type.equals("ro-edf-deletion")
            || type.equals("ro-edf-inline-formatting")
            || type.equals("ro-edf-block-formatting"))) {

      // findChange may return null, which the private getChangeText turns into a null result.
      final NodeRange change = findChange(node, changeList, createChangeQuery(config, type));
      return getChangeText(change);

    }

    return null;
  }


  //-------------------------------------------------------------------------------
  // PRIVATE METHODS
  //-------------------------------------------------------------------------------

  private ChangeQuery createChangeQuery(final ChangeConfig config, final String type) {
    final ChangeQuery query = new ChangeQuery();
    query.setRangeRelation(BoundaryRelation.PRECEDING);
    query.addFilter(new ChangeConfig.TypeFilter(config, type, true));
    return query;
  }

  private NodeRange findChange(final Node node, final CoreChangeList changeList, final ChangeQuery query) {

    final ChangeCollector collector = changeList.getChangeCollector();
    // No pseudo-element is passed, so the context is the plain node range. The result is cast to a
    // single NodeRange, or is null when nothing is selected.
    return (NodeRange)collector.selectRange(createChangeContext(node, null), false, query);

  }

  private String getChangeText(final NodeRange change) {
    if (change != null) {

      // A null collector from the owner gives null text rather than an error.
      final ChangeTextProvider textProvider = host.getOwner().getCollector();
      return textProvider != null ? textProvider.getChangeText(change) : null;

    }
    return null;
  }

  private LazyRange createChangeContext(final Node node, final PseudoClassCombination pseudoElement) {

    // Pseudo-elements are compared by identity with the shared combinations in FirstLetterSupport.
    // An equal but separate combination object, or any other pseudo-element, leaves the LazyRange
    // as it was created from the node.
    final LazyRange context = new LazyRange(node);
    if (pseudoElement != null) {

      // before-like pseudo-elements select the node itself, after-like ones its tail

      if (pseudoElement == FirstLetterSupport.beforeCombination ||
              pseudoElement == FirstLetterSupport.roBeforeCombination ) {

        context.selectSingleNode(node);

      } else if (pseudoElement == FirstLetterSupport.afterCombination ||
              pseudoElement == FirstLetterSupport.footnoteCallCombination ||
              pseudoElement == FirstLetterSupport.roAfterCombination) {

        context.selectTail(node);
      }
    }
    return context;
  }

}
