/*
 * Manages the named-string scopes of one view root. It installs a PropertyHandler as scope index
 * and a StringSetBuilder as scope handler. Scopes are found by walking scope owners upward from a
 * box, and inner maps are keyed by name and then by the context root. Reads fall back through the
 * box's scope and then the host element's page manager, down to an empty string.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.scope.PropertyHandler;
import com.dallator.xml.core.view.scope.ScopeManager;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.util.ArrayList;
import java.util.Map;

/**
 * Scope manager for named strings.
 */

public final class StringSetManager extends ScopeManager<StringSetValue> {

  /**
   * Serves as the type name here and as the handler key that StringSetBuilder and StringSetEntry
   * use in a box's layout data.
   */
  public static final String NAMED_STRING_KEY = "NamedString";

  /**
   * Computed on first use and cached, even when empty, so later comment configurations are not
   * picked up.
   */
  private String[] commentKeys;

  public StringSetManager(ViewRoot renderer) {
    super(renderer);
    scopeIndex = new PropertyHandler<StringSetValue>(this) {};
    scopeHandler = new StringSetBuilder(this);
  }

  @Override
  public String getTypeName() {
    return NAMED_STRING_KEY;
  }

  /**
   * Holds at most one key, "prefix:body name" from the comment config, for example "ro:commentbody"; without a
   * config the array is empty.
   */
  public String[] getCommentKeys() {
    if (commentKeys == null) {
      ArrayList keys = new ArrayList();
      CoreCommentListStyleRange commentsRange = getCommentListHolder().getStyleRange();
      if (commentsRange != null) {
        CoreCommentList commentList = commentsRange.getCommentList();
        if (commentList != null) {
          CommentConfig config = commentList.getCommentConfig();
          if (config != null) {
            keys.add(config.getPreferredNSPrefix() + ":" + config.getBodyName());
          }
        }
      }
      commentKeys = (String[]) keys.toArray(new String[keys.size()]);
    }
    return commentKeys;
  }

  public void setString(String name, String value) {
    // The lookup starts at the context root itself. An unknown name is ignored, and a known one
    // gets a new entry appended.
    StringSetValue scope = getScope(getContext(), name);
    if (scope != null) {
      scope.applyValue(value);
    }
  }

  public String getString(String name) {
    StringSetValue scope = getScope(getContext(), name);
    // The default value is the value of the scope's first entry.
    return scope != null ? scope.defaultValue() : null;
  }

  public String getStringOrDefault(LayoutBox box, String name, CssKeyword policy) {
    // Falls back from the box's scope to the host document's string, then to "", so the result is
    // never null.
    String value = lookupString(box, name, policy);
    if (value == null) {
      value = getDocumentString(name, policy);
    }
    return value != null ? value : "";
  }

  @Override
  public StringSetValue getScope(LayoutBox box, String name) {
    StringSetValue result = null;
    if (scopes != null && !scopes.isEmpty()) {
      LayoutBox owner;
      LayoutBox last = null;
      owner = box;
      Map scopeMap = null;
      boolean inPageChain = false;
      boolean rootOfPageChainReached = false;
      // The walk stops when a scope is found, when a box without a parent is reached, or when
      // getScopeOwner returns the box it was given.
      while (result == null && owner != null && owner.getParent() != null
                      && (last == null || !last.equals(owner))) {
        if (owner.isPageMargin()) {
          inPageChain = true;
        }
        last = owner;
        owner = getScopeOwner(owner);
        // A lookup that started in a page margin continues at the first leaf of the page's
        // content, so margins see strings set in the content. This jump happens at most once per
        // lookup.
        if (owner.isPage()) {
          // coming from a page margin, continue the lookup at the first leaf of the page content
          if (inPageChain && !rootOfPageChainReached) {
            LayoutBox firstLeaf = ((PageBox) owner).getFirstChildBox();
            if (firstLeaf != null) {
              firstLeaf = firstLeaf.getFirstLeaf();
            }
            if (firstLeaf != null) {
              last = firstLeaf;
              owner = getScopeOwner(last);
            }
          }
          rootOfPageChainReached = true;
        }
        scopeMap = scopes.get(owner);
        if (scopeMap != null) {
          // Scopes are stored per owner, then per name, then per context root.
          if ((scopeMap = (Map) scopeMap.get(name)) != null) {
            result = (StringSetValue) scopeMap.get(getContext());
          }
        }
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public String lookupString(LayoutBox box, String name, CssKeyword policy) {
    StringSetValue scope = getScope(box, name);
    if (scope != null) {
      return scope.getStringValue(box, policy);
    } else {
      return null;
    }
  }

  public String getDocumentString(String name, CssKeyword policy) {
    InnerXhtmlElement srcNode = getContext().getHostElement();
    if (srcNode != null) {
      // The host element's own page manager resolves the string, and it may itself fall back to
      // its own host in turn. Without a host the result is "".
      LayoutBox box = resolveOwner(srcNode);
      return srcNode.getOwnerPage().getStringSetManager().getStringOrDefault(box, name, policy);
    } else {
      return "";
    }
  }

  @Override
  protected StringSetManager getManager(ViewRoot renderer) {
    return renderer.getStringSetManager();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected StringSetValue getScopeByName(String name) {
    InnerXhtmlElement srcNode = getContext().getHostElement();
    if (srcNode != null) {
      LayoutBox box = resolveOwner(srcNode);
      return srcNode.getOwnerPage().getStringSetManager().getScope(box, name);
    } else {
      return null;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public StringSetValue createScope(LayoutBox box, String name) {
    // An existing scope is reused when one is visible from the box, even if it belongs to an
    // ancestor owner. Only a name not visible at all gets a new scope.
    StringSetValue scope = getScope(box, name);
    if (scope == null) {
      scope = new StringSetValue(name, box.getLayoutContext());
      addScope(scope);
    }
    return scope;
  }

  /**
   * Returns the box that owns the scopes for the given box.
   */
  @Override
  public LayoutBox getScopeOwner(LayoutBox box) {
    LayoutBox node = getEnclosingNode(box);
    // A box with no enclosing node owns its own scopes; otherwise the twin head of the enclosing
    // node is the owner.
    if (node == null) {
      return box;
    } else {
      return node.getTwinHead();
    }
  }

}
