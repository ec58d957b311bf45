/*
 * Supplies style for nodes touched by tracked changes in two ways. As a style source, matchStyle
 * finds the changes overlapping a non-change node, or only its start or end for the
 * generated-content pseudo classes. It returns a declaration setting -ro-display to none when it
 * meets an insertion or deletion while that kind's display mode is 3 or 4. As a value resolver,
 * resolveValue answers four change property names on change nodes by finding the one matching
 * change and returning its text from the view's ChangeTextResolver. Both read the change list,
 * config and display modes from the shared ChangeHighlighter on every call, so nothing is cached
 * here.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.style.StyleSource;
import com.dallator.xml.core.view.css.FirstLetterStyles;

import java.util.ArrayList;

import org.w3c.dom.Node;

final class ChangeStyleResolver implements StyleSource, StyleResolver.ValueResolver
{
  private final ChangeHighlighter context;

  public ChangeStyleResolver(ChangeHighlighter context)
  {
    this.context = context;
  }

  /**
   * @see StyleSource#matchStyle(org.w3c.dom.Node, com.dallator.css.parser.selectors.PseudoClassCombination)
   */
  @Override
  public CSSStyleDeclarationImpl matchStyle(Node node, PseudoClassCombination pseudoClass)
  {
    final CoreChangeList changeList = context.getChangeList();
    final ChangeConfig changeConfig = context.getChangeConfig();
    // Change nodes are skipped here and handled by resolveValue, which requires the opposite
    // isChangeNode result. A missing change list or config means no styling.
    if (null != changeList && null != changeConfig && null != node && !changeConfig.isChangeNode(node))
    {
      final ChangeQuery query = new ChangeQuery();
      // OVERLAP is used for this lookup, while resolveValue builds its query with DEFAULT.
      query.setRangeRelation(DomNodeTypes.OVERLAP);
      query.addChangeFilter(new ChangeConfig.TypeFilter(changeConfig, "ro-edf-change", false));

      // buildNodeQuery narrows the node range when a pseudo class is given. A null result means no
      // changes and falls through to null.
      final ArrayList changes = (ArrayList)changeList.getChangeCollector().collectChanges(buildNodeQuery(node, pseudoClass), false, query);
      if (null != changes)
      {
        final int size = changes.size();
        for (int i = 0; i < size; ++i)
        {
          // The first insertion or deletion whose display mode hides it decides the result.
          // Changes with a null or other kind are passed over. Example: a deletion met while the
          // deletion mode is 4 returns the hidden style at once, and later changes are not
          // examined.
          final String changeKind = changeConfig.getTypeValue((Section)changes.get(i));
          if (null != changeKind)
          {
            if (changeKind.equals("ro-edf-insertion"))
            {
              if (isInsertionVisible()) return createHiddenStyle();
            }
            else if (changeKind.equals("ro-edf-deletion"))
            {
              if (isDeletionVisible()) return createHiddenStyle();
            }
          }
        }
      }
    }
    // Null means this source adds no style for the node.
    return null;
  }

  /**
   * Only modes 3 and 4 give true. Any other insertion mode returns false, so matchStyle does not
   * hide the node.
   */
  private boolean isInsertionVisible()
  {
    switch (context.getStyleRange().getInsertionDisplayMode())
    {
      case 3: return true;
      case 4: return true;
    }
    return false;
  }

  private boolean isDeletionVisible()
  {
    switch (context.getStyleRange().getDeletionDisplayMode())
    {
      case 3: return true;
      case 4: return true;
    }
    return false;
  }

  /**
   * A new declaration is built on each call, holding only -ro-display: none.
   */
  private CSSStyleDeclarationImpl createHiddenStyle()
  {
    final CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl();
    style.addProperty(new Property("-ro-display", "none"));
    return style;
  }

  /**
   * @see com.dallator.xml.core.model.style.StyleResolver.ValueResolver#resolveValue(org.w3c.dom.Node, java.lang.String)
   */
  @Override
  public String resolveValue(Node node, String propertyName)
  {
    final CoreChangeList changeList = context.getChangeList();
    final ChangeConfig changeConfig = context.getChangeConfig();
    // Only change nodes with one of the four listed property names get a value. Anything else
    // yields null.
    if (null != changeList && null != changeConfig && null != node && null != propertyName && changeConfig.isChangeNode(node))
    {
      if (propertyName.equals("ro-edf-insertion") ||
          propertyName.equals("ro-edf-deletion") ||
          propertyName.equals("ro-edf-inline-formatting") ||
          propertyName.equals("ro-edf-block-formatting"))
      {
        // The property name itself is passed as the type for the filter, so each of the four names
        // queries its own type.
        final ChangeQuery query = buildChangeQuery(changeConfig, propertyName);
        final Section change = findChange(node, changeList, query);
        return getChangeKind(change);
      }
    }
    return null;
  }

  private ChangeQuery buildChangeQuery(ChangeConfig changeConfig, String type)
  {
    final ChangeQuery query = new ChangeQuery();
    query.setRangeRelation(DomNodeTypes.DEFAULT);
    query.addChangeFilter(new ChangeConfig.TypeFilter(changeConfig, type, true));
    return query;
  }

  private Section findChange(Node node, CoreChangeList changeList, ChangeQuery query)
  {
    // Uses the whole node range with no pseudo-class narrowing, and casts the single collected
    // result to a Section. getChangeKind copes with null.
    return (Section)changeList.getChangeCollector().collectChange(buildNodeQuery(node, null), false, query);
  }

  private String getChangeKind(Section change)
  {
    // Null when there is no change or the view has no ChangeTextResolver.
    if (null != change)
    {
      final ChangeTextResolver changeTextResolver = context.getView().getChangeTextResolver();
      return null != changeTextResolver ? changeTextResolver.getChangeText(change) : null;
    }
    return null;
  }

  private CaretRange buildNodeQuery(Node node, PseudoClassCombination pseudoClass)
  {
    // Starts as a range over the whole node. BEFORE and FIRST_LETTER collapse it to the node's
    // start, and the three AFTER variants collapse it to the end, so generated content sees only
    // changes at that edge. Other or null pseudo classes keep the full range.
    final CaretRange nodeQuery = new CaretRange(node);
    if (null != pseudoClass)
    {
      if (pseudoClass == FirstLetterStyles.BEFORE || pseudoClass == FirstLetterStyles.FIRST_LETTER)
      {
        nodeQuery.collapseToStart(node);
      }
      else if (pseudoClass == FirstLetterStyles.AFTER ||
               pseudoClass == FirstLetterStyles.AFTER_BEFORE ||
               pseudoClass == FirstLetterStyles.AFTER_AFTER)
      {
        nodeQuery.collapseToEnd(node);
      }
    }
    return nodeQuery;
  }
}
