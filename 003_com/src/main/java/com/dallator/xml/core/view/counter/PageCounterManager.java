/*
 * Keeps the CSS counter scopes (CounterRange) of a view, keyed by the box that owns each scope,
 * plus a "pages" counter that exists between onAttach and onClear. Lookups climb from a box
 * through its scope owners, skipping table wrappers and boxes without an element, until a counter
 * of the requested name is found. Creation reuses, reparents or splits existing ranges and folds
 * list-derived ranges of the same name into a new one. Text output joins counters from the
 * enclosing document, reached through the inner XHTML element's owner page, with those on the
 * box's own ancestors, and formats each value with a counter style.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.layout.hover.HoverTarget;
import com.dallator.xml.core.view.counterstyle.CounterStyle;
import com.dallator.xml.core.view.counterstyle.CounterStyles;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.pseudocontent.CounterTracker;
import com.dallator.xml.core.view.scope.HandlerRegistry;
import com.dallator.xml.core.view.scope.OrderedItemList;
import com.dallator.xml.core.view.scope.ScopeManager;
import com.dallator.xml.core.view.scope.ScopeObserver;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

public final class PageCounterManager extends ScopeManager<CounterRange> {

  /**
   * Requests for this name are routed to pagesCounter by both the lookup and the creation paths
   * instead of the scope maps.
   */
  public static final String PAGES_NAME = "pages";
  public static final String FOOTNOTES_NAME = "footnotes";
  /**
   * Used both as the type name and as the key of the counter handler stored in a box's
   * HandlerRegistry.
   */
  public static final String COUNTER_NAME = "Counter";

  private CounterRange pagesCounter;
  protected CounterTracker counterRegistry;

  public PageCounterManager(ViewRoot viewRoot) {
    super(viewRoot);
    // The handler, applier and tracker all receive this manager, and the tracker is attached to
    // the context's href group and reference resolver.
    scopeIndex = new CounterHandler(this);
    scopeHandler = new CounterApplier(this);
    counterRegistry = new CounterTracker(this);
    counterRegistry.attach(getHrefGroup(), getCounterReferenceResolver());
  }

  @Override
  public void onAttach() {
    // The null check makes repeated attaches harmless. The counter starts at the context's initial
    // page number.
    if (pagesCounter == null) {
      pagesCounter = new CounterRange(PAGES_NAME, getContext(), getContext(), false);
      addScope(pagesCounter);
      setPageCount(getContext().getInitialPageNumber());
    }
  }

  @Override
  public void onClear() {
    if (pagesCounter != null) {
      removeScope(pagesCounter);
      pagesCounter.dispose();
      pagesCounter = null;
    }
  }

  @Override
  public String getTypeName() {
    return COUNTER_NAME;
  }

  /**
   * Drops the box's counter handler. If the default handler exposed after the removal differs from
   * the removed data, the box's pending ScopeObserver targets are deactivated and the removed
   * data's names are applied again.
   */
  public void applyCounterReset(LayoutBox element) {
    HandlerRegistry registry = element.getLayoutData();

    if (!registry.hasHandler(COUNTER_NAME)) {
      return;
    }

    CounterData data = (CounterData) registry.getDefaultHandler(COUNTER_NAME);
    registry.removeHandler(COUNTER_NAME);
    if (!data.equals(registry.getDefaultHandler(COUNTER_NAME))) {
      //recompute
      if (!CollectionUtils.isNullOrEmpty(element.getPendingSet())) {
        HoverManager hoverManager = element.getContextHoverManager();
        Iterator iterator = element.getPendingSet().iterator();
        //keep only observer
        ArrayList<HoverTarget> list = new ArrayList<HoverTarget>();
        while (iterator.hasNext()) {
          HoverTarget target = (HoverTarget) iterator.next();
          if (target instanceof ScopeObserver) {
            list.add(target);
          }
        }
        for (HoverTarget target : list) {
          hoverManager.deactivateTarget(element, target);
        }
        getScopeHandler().applyNames(element, data.getNames());
      }
    }
  }

  /**
   * A counter of this name must already be in scope for the box, because the result of getScope is
   * used without a null check.
   */
  public void setCounter(LayoutBox element, String name, int value) {
    CounterRange counter = getScope(element, name);
    counter.applyValue(value);
  }

  /**
   * Returns the range's default value, not the value computed at the box as getCounterOrRoot does.
   */
  public int getCounterValue(LayoutBox element, String name) {
    CounterRange counter = getScope(element, name);
    return counter.defaultValue();
  }

  /**
   * Falls back to the enclosing document's counter when no counter of this name is in scope
   * locally.
   */
  public int getCounterOrRoot(LayoutBox element, String name) {
    CounterRange counter = getScope(element, name);
    if (counter != null) {
      return counter.computeValue(element);
    }
    return getRootCounterValue(name);
  }

  public boolean appendCounter(StringBuilder sb, LayoutBox element, String name, String separator) {
    return appendCounterText(sb, element, name, separator, null);
  }

  /**
   * Root counters come before local ones. For example, root "1", local "2.3" and separator "."
   * give "1.2.3". When both are empty, the value 0 is formatted in the list style, using the box's
   * direction, or the context's direction when the box is null.
   */
  public boolean appendCounterText(StringBuilder sb, LayoutBox element, String name, String separator, ComputedValue listStyle) {
    if (name != null && separator != null) {
      String rootCounters = formatRootCounters(name, separator, listStyle);
      String localCounters = formatCounters(element, name, separator, listStyle);
      if (!TextUtils.isEmpty(rootCounters)) {
        if (!TextUtils.isEmpty(localCounters)) {
          sb.append(rootCounters).append(separator).append(localCounters);
          return true;
        }
        else {
          sb.append(rootCounters);
          return true;
        }
      }
      else if (!TextUtils.isEmpty(localCounters)) {
        sb.append(localCounters);
        return true;
      }
      else {
        return appendCounterStyle(sb, 0, listStyle, element != null ? element.isDirectionLtr() : getContext().isDirectionLtr());
      }
    }
    return false;
  }

  public boolean appendCounterStyle(StringBuilder sb, int value, ComputedValue listStyle, boolean ltr) {
    CounterStyle counterStyle = resolveListStyle(listStyle);
    // Returns false when the resolved style is null or the registry's format call reports failure.
    return counterStyle != null && getContext().getContextCounterStyleRegistry().format(sb, value, counterStyle, ltr);
  }

  /**
   * An identifier is looked up by name, and a symbols() function is parsed. Any other value, a
   * null value, or symbols that fail to parse fall back to CounterStyles.digits.
   */
  private CounterStyle resolveListStyle(ComputedValue listStyle) {
    if (listStyle != null) {
      if (listStyle.isIdent()) {
        return getContext().getContextCounterStyleRegistry().resolveStyle((listStyle).getStringValue());
      }
      else if (listStyle.isFunction(CssFunction.SYMBOLS)) {
        CounterStyle style = getContext().getContextCounterStyleRegistry().parseSymbols(listStyle);
        if(style!=null) {
          return style;
        }      
      }
    }
    return CounterStyles.digits;
  }

  /**
   * A nested view asks its parent root. Otherwise the pages counter's current value, or 1 without
   * one, is converted through the layout context's toPageIndex.
   */
  public int getPageCount() {
    ViewRoot viewRoot = getContext().getParentRoot();
    if (viewRoot != null) {
      return viewRoot.getContextPageCounterManager().getPageCount();
    }
    return getLayoutContext().toPageIndex(pagesCounter != null ? pagesCounter.getCurrentValue() : 1);
  }

  public void setPageCount(int count) {
    if (pagesCounter != null) {
      pagesCounter.applyValue(count);
    }
  }

  @Override
  public CounterRange getScope(LayoutBox element, String name) {
    return findCounterInScope(element, name, true, false);
  }

  /**
   * Climbs enclosing nodes past skippable boxes. Without any enclosing node the box owns its own
   * scope; otherwise the twin head of the found box is returned.
   */
  @Override
  public LayoutBox getScopeOwner(LayoutBox element) {
    LayoutBox ret = getEnclosingNode(element);
    while (ret != null && isSkippableScope(ret)) {
      ret = getEnclosingNode(ret);
    }
    return ret == null ? element : ret.getTwinHead();
  }

  private boolean isSkippableScope(LayoutBox element) {
    // Page-level boxes are checked first, so they stop the climb even if they also match the
    // wrapper or no-element tests below.
    switch (element.getBoxType()) {
      case VIEW_ROOT:
      case PAGE:
      case PAGE_MARGIN:
      case FOOTNOTE_AREA:
      case SIDENOTE_AREA:
        return false;
    }
    if (element.isAnyTableWrapper()) {
      return true;
    }
    //skip synthetic elements
    if (element.getElement() == null) {
      return true;
    }
    return false;
  }

  /**
   * Unlike getCounterOrRoot, there is no fallback to the enclosing document; 0 is returned when no
   * counter is in scope.
   */
  public int getCounterValueAt(LayoutBox element, String name) {
    CounterRange counter = getScope(element, name);
    if (counter != null) {
      return counter.computeValue(element);
    }
    return 0;
  }

  /**
   * For each ancestor from the box upward, a counter in scope that holds a value at that ancestor
   * is formatted at the start box and prepended with a separator, so outer counters come first.
   * Only a counter equal to the last one added is skipped. For example, outer 2 and inner 3 with
   * "." build ".2.3", and the leading separator is then stripped to give "2.3".
   */
  public String formatCounters(LayoutBox element, String name, String separatorstring, ComputedValue listStyle) {
    LayoutBox start = element;
    StringBuilder result = new StringBuilder();
    LayoutBox scopeOwner;
    CounterRange previous = null;
    //walk up the ancestors
    while (element != null) {
      scopeOwner = element;
      CounterRange counter = getScope(scopeOwner, name);
      if (counter != null && !counter.equals(previous) && counter.indexOfValue(element) > -1) {
        int currentValue = counter.computeValue(start);
        StringBuilder counterStr = new StringBuilder();
        appendCounterStyle(counterStr, currentValue, listStyle, start.isDirectionLtr());
        result.insert(0, counterStr.toString());
        result.insert(0, separatorstring);
        previous = counter;
      }
      element = element.getParent();
    }
    if (result.toString().startsWith(separatorstring)) {
      result.delete(0, separatorstring.length());
    }
    return result.toString();
  }

  /**
   * Uses the counter manager of the page that owns the inner element, evaluated at the box
   * resolved from that element; 0 without an inner element.
   */
  public int getRootCounterValue(String name) {
    InnerXhtmlElement innerXhtml = getContext().getInnerElement();
    if (innerXhtml != null) {
      LayoutBox element = resolveOwner(innerXhtml);
      return innerXhtml.getOwnerPage().getContextPageCounterManager().getCounterOrRoot(element, name);
    }
    return 0;
  }

  public String formatRootCounters(String name, String separator, ComputedValue listStyle) {
    InnerXhtmlElement innerXhtml = getContext().getInnerElement();
    if (innerXhtml != null) {
      LayoutBox element = resolveOwner(innerXhtml);
      return innerXhtml.getOwnerPage().getContextPageCounterManager().formatCounters(element, name, separator, listStyle);
    }
    // Null here is treated as empty by appendCounterText.
    return null;
  }

  @Override
  protected PageCounterManager getManager(ViewRoot root) {
    return root.getContextPageCounterManager();
  }

  @Override
  protected CounterRange getScopeByName(String name) {
    InnerXhtmlElement innerXhtml = getContext().getInnerElement();
    if (innerXhtml != null) {
      LayoutBox element = resolveOwner(innerXhtml);
      return innerXhtml.getOwnerPage().getContextPageCounterManager().getScope(element, name);
    }
    return null;
  }

  @Override
  public CounterRange createScope(LayoutBox element, String name) {
    return getOrCreateCounter(element, name, false);
  }

  /**
   * Finds a counter non-strictly and creates one owned by the scope owner when none exists. An
   * existing counter whose range does not cover the box and is unbound there is either reparented
   * and merged, or replaced by a new counter at the box's scope owner.
   */
  CounterRange getOrCreateCounter(LayoutBox element, String name, boolean timeMachine) {
    if (name.equals(PAGES_NAME)) {
      return pagesCounter;
    }
    CounterRange counter = findCounterInScope(element, name, false, timeMachine);
    if (counter == null) {
      counter = new CounterRange(name, getScopeOwner(element), element, !timeMachine);
      addScope(counter);
      mergeCounters(counter);
    }
    else {
      LayoutBox currentHead = null;
      CounterValue firstRange = counter.getValueRanges().getItemAt(0);
      if (firstRange != null) {
        currentHead = firstRange.getNode();
      }
      LayoutBox candidate = counter.getNodeAt(0);
      if (currentHead != null && candidate != null) {
        if (currentHead.compareToByOrder(candidate) > 0) {
          currentHead = candidate;
        }
      }
      else {
        currentHead = candidate;
      }
      // In time-machine mode an out-of-range, unbound box always reparents. Any other box gets a
      // new counter when its scope owner differs from the counter's range.
      if (timeMachine) {
        if (counter.isOutOfRange(element) && counter.isUnbound(element)) {
          reparentScope(counter, element);
          mergeCounters(counter);
        }
        else {
          LayoutBox scopeOwner = getScopeOwner(element);
          if (!ClassNames.areEqual(scopeOwner, counter.getRange())) {
            counter = new CounterRange(name, scopeOwner, element, !timeMachine);
            addScope(counter);
          }
        }
      }
      else {
        // The counter is reparented only when its range is the box's scope owner or lies below it.
        // If the owner has no children, the check is not made and a new counter is created
        // instead.
        if (counter.isOutOfRange(element) && counter.isUnbound(element)) {
          LayoutBox scopeOwner = getScopeOwner(element);
          boolean isInScope = false;
          LayoutBox counterParent = counter.getRange();
          if (scopeOwner.hasChildren()) {
            while (counterParent != null) {
              if (counterParent == scopeOwner) {
                isInScope = true;
                break;
              }
              counterParent = counterParent.getParent();
            }
          }
          if (!isInScope) {
            counter = new CounterRange(name, scopeOwner, element, !timeMachine);
            addScope(counter);
          }
          else {
            reparentScope(counter, element);
            mergeCounters(counter);
          }
        }
      }
    }
    return counter;
  }

  /**
   * Finds every other list-derived range of the same name whose owner is in scope of this
   * counter's creator. It moves all their value ranges and users into this counter, then removes
   * the merged ranges from the scopes.
   */
  private void mergeCounters(CounterRange counter) {
    ArrayList<CounterRange> mergeSet = null;
    //collect the list counters of the same name created within the scope of the given counter
    for (Map.Entry<LayoutBox, Map<String, Map<LayoutBox, CounterRange>>> entry : scopes.entrySet()) {
      Map<LayoutBox, CounterRange> counterMap = entry.getValue().get(counter.getName());
      if (counterMap != null) {
        for (Map.Entry<LayoutBox, CounterRange> counterEntry : counterMap.entrySet()) {
          LayoutBox owner = counterEntry.getKey();
          CounterRange candidate = counterEntry.getValue();
          if (candidate != counter) {
            if (candidate.isFromList()) {
              if (isInScope(counter.getCreator(), owner)) {
                if (mergeSet == null) {
                  mergeSet = new ArrayList<CounterRange>();
                }
                mergeSet.add(candidate);
              }
            }
          }
        }
      }
    }
    if (mergeSet == null) {
      return;
    }
    for (CounterRange range : mergeSet) {
      OrderedItemList<CounterValue, Integer> sequence = range.getValueRanges();
      //add all value ranges
      while(sequence.size() > 0){
        // Items are always taken from index 0, so the loop drains the sequence in order until it
        // is empty.
        counter.addValue(sequence.removeItemAt(0), true);
      }
      //add counter users
      int num = range.getValueCount() - 1;
      for (int i = num; i >= 0; --i) {
        counter.addUser(range.getNodeAt(i));
      }
      //then remove merged counter
      removeScope(range);
    }
  }

  /**
   * A page creator covers any candidate whose page area is at or after it. Otherwise a start DOM
   * node is chosen, and the candidate's DOM ancestors are climbed to the level that shares the
   * start's parent. The candidate is in scope when the start node is found among that node or its
   * previous siblings.
   */
  private boolean isInScope(LayoutBox parentRoot, LayoutBox candidate) {
    if (parentRoot.isPage2()) {
      return candidate.getPageArea().compareOrder(parentRoot) >= 0;
    }
    else {
      Node parent = null;
      // A box with content yields a start node only through leading content or the pseudo case,
      // where it uses the box element's first child; otherwise it is out of scope.
      if (parentRoot.hasContent()) {
        if (parentRoot.hasLeadingContent() || parentRoot.hasNmPseudo()) {
          Node boxElem = parentRoot.getBoxElement();
          if (boxElem != null) {
            parent = boxElem.getFirstChild();
          }
          else {
            return false;
          }
        }
        else {
          return false;
        }
      }
      else {
        parent = parentRoot.findNode();
      }
      if (parent == null) {
        return false;
      }
      Node node = parent.getParentNode();
      Node walk = candidate.findNode();
      while (walk != null) {
        Node scanNode = walk.getParentNode();
        if (scanNode == node) {
          //check if walk is at or after parent among the siblings
          while (walk != null) {
            if (walk == parent) {
              return true;
            }
            walk = walk.getPreviousSibling();
          }
          return false;
        }
        walk = scanNode;
      }
    }
    return false;
  }

  /**
   * Climbs scope owners and stops at the first repeated owner. A counter created by the previous
   * scope, and, when strict, covering the box, is returned at once unless it came from a list. The
   * innermost level that yields a candidate supplies a fallback, the attachable counter with the
   * latest creator, or when not strict an out-of-range one.
   */
  CounterRange findCounterInScope(LayoutBox element, String name, boolean strict, boolean timeMachine) {
    if (name.equals(PAGES_NAME)) {
      return pagesCounter;
    }
    if (scopes == null || scopes.isEmpty()) {
      return null;
    }
    CounterRange ret = null;
    CounterRange timeMachineRet = null;
    LayoutBox currentScope = element;
    LayoutBox ownerScope = null;
    LayoutBox previousScope = null;
    boolean found = false;
    boolean pageMargin = false;
    while (ret == null && currentScope != null) {
      if (previousScope != null && previousScope.equals(currentScope)) {
        break;
      }
      if (currentScope.isPageMargin()) {
        pageMargin = true;
      }
      previousScope = currentScope;
      currentScope = getScopeOwner(currentScope);
      // When the climb starts in a page margin and first reaches the page, the lookup continues
      // from the first leaf of the page's first child box, so margins see counters from the page
      // content.
      if (currentScope.isPage2()) {
        if (pageMargin && !found) {
	        LayoutBox firstChildElement = ((PageBox) currentScope).getFirstChildBox();
	        if(firstChildElement!=null){
		        firstChildElement = firstChildElement.getFirstLeaf();
	        }
          if (firstChildElement != null) {
            currentScope = firstChildElement;
          }
        }
        found = true;
      }
      Map<String, Map<LayoutBox, CounterRange>> scopeCounters = scopes.get(currentScope);
      if (scopeCounters != null) {
        Map<LayoutBox, CounterRange> owners = scopeCounters.get(name);
        if (owners != null) {
          CounterRange candidate = timeMachineRet;
          for (CounterRange counter : owners.values()) {
            // In time-machine mode a counter created by the box itself is not taken as a direct
            // match at the first level.
            if ((!timeMachine || previousScope != element) && counter.getCreator() == previousScope
                && (!strict || !counter.isOutOfRange(element))) {
              ret = counter;
              if (!ret.isFromList()) {
                return ret;
              }
            }
            if (timeMachineRet == null) {
              if (counter.isAttachable(element)) {
                if (candidate == null || candidate.getCreator().compareToByOrder(counter.getCreator()) < 0) {
                  candidate = counter;
                }
              }
              if (!strict && candidate == null && counter.isOutOfRange(element)) {
                candidate = counter;
              }
            }
          }
          timeMachineRet = candidate;
        }
      }
    }
    CounterRange result = ret;
    if (timeMachineRet != null) {
      // A direct match that came from a list gives way to the fallback candidate.
      result = (ret == null || ret.isFromList() ? timeMachineRet : ret);
    }
    // In time-machine mode only a counter created by the box itself, or any counter for a page
    // box, is returned.
    if (timeMachine && result != null) {
      if (result.getCreator() != element && !element.isPage2()) {
        return null;
      }
    }
    return result;
  }
}
