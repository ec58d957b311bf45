package com.dallator.xml.core;

import com.dallator.util.GroupAssigner;
import com.dallator.util.ObjectUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.util.BubbleMarginStyle;
import com.dallator.xml.core.util.ViewInfoRetriever;
import com.dallator.xml.core.view.changes.ChangeManager;
import com.dallator.xml.core.view.comments.CommentManager;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Document;

/**
 *  Manages the creation and releasing of the structures required to generate a view on a styled document.
 *  <p>
 *  The renderer wraps usage of a {@link ViewRoot}, which is basically a root node of the rendrer structure.
 *  The renderer also connects to the structures used to track comments and changes.
 *  </p>
 */

public class CSSRenderer extends BeanObject {

  /** Property identifying the group assigner that assigns colors to authors. */
  public static final String AUTHOR_GROUP_MAP = "authorGroupMap";

  // Types of event notifiers for renderer state changes.

  private static final InitNotifier initListener = new InitNotifier();
  /**
   * Both notifiers are stateless, so all renderers share them.
   */
  private static final ReleaseNotifier releaseListener = new ReleaseNotifier();

  /**
   * Set by init and cleared by release. It is null before the first init.
   */
  private ComputedStyleView styredDocument;

  // Root of GUI structure.

  private ViewRoot viewRoot = new ViewRoot();

  // Prefrence-dependent components of the system.

  private BubbleMarginStyle bubbleManager;
  private GroupAssigner authorGroupMap;

  // Subsystems interwoven with this.

  private CommentManager commentManager;
  private ChangeManager changesManager;

  // Components dependent on a renderer state.

  private ObserverList rendererStateListeners = new ObserverList();

  /**
   *  Constructor.
   */

  public CSSRenderer() {
    // The view root and both managers keep a reference to this renderer from construction on.
    viewRoot.setCSSRenderer(this);
    commentManager = new CommentManager(this);
    changesManager = new ChangeManager(this);
  }

  /**
   *  Initializes components to display the styled document of the view root.
   *  <p>
   *  For all listeners an init event is fired.
   *  </p>
   *
   *  @see #release()
   *  @see #init(ComputedStyleView)
   */

  public void init() {
    // The argument is read before init releases the view root, so the document of the current view
    // root is reused.
    init(viewRoot.getCSSStyledDocument());
  }

  /**
   *  Initializes components to display given styled document. Initializes all components that rely on this
   *  renderer structure.
   *  <p>
   *  For all listeners an init event is fired.
   *  </p>
   *
   *  @param  styledDocument  The styled document to use for display.
   *
   *  @see #release()
   */

  public void init(ComputedStyleView styledDocument) {
    // Released first, so a repeated init never stacks state. Listeners always see a release before
    // each init.
    release();
    this.styredDocument = styledDocument;
    // Listeners hear of the init before the managers and the view root receive the new document.
    rendererStateListeners.notifyEach(initListener);
    // comment and change managers
    final Document domDocument = (Document) styledDocument.getDocument();
    commentManager.setDocument(domDocument);
    changesManager.setDocument(domDocument);
    viewRoot.init(styledDocument);
  }

  /**
   *  Releases all data components.
   *  <p>
   *  For all listeners a release event is fired.
   *  </p>
   *
   *  @see #init(ComputedStyleView)
   */

  public void release() {
    // The view root and managers drop the document before listeners are told. The field is cleared
    // last, so listeners can still read getStyledDocument() during the release event.
    viewRoot.release();
    changesManager.setDocument((Document) null);
    commentManager.setDocument((Document) null);
    rendererStateListeners.notifyEach(releaseListener);
    styredDocument = null;
  }

  /**
   *  Gives access to the root of the view structure.
   *
   *  @return View root of this renderer.
   */

  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  /**
   *  Gets content to present.
   *
   *  @return The styled document set earlier.
   */

  public ComputedStyleView getStyledDocument() {
    return styredDocument;
  }

  /**
   *  Gives access to the system maning comments.
   *
   *  @return  Comment manager.
   */

  public CommentManager getCommentManager() {
    return commentManager;
  }

  /**
   *  Gives access to the sytem managing changes.
   *
   *  @return  The change manager of this view.
   */

  public ChangeManager getChangesManager() {
    return changesManager;
  }

  /**
   *  Sets a map that assigns color groups to author names.
   *
   *  @param  newMap  New value for role map.
   */

  public void setAuthorGroupMap(GroupAssigner newMap) {
    // Setting an equal map changes nothing and fires no event.
    if(!ObjectUtils.isEqual(newMap, authorGroupMap)) {
      GroupAssigner oldMap = authorGroupMap;
      authorGroupMap = newMap;
      firePropertyChange(AUTHOR_GROUP_MAP, oldMap, newMap);
    }
  }

  /**
   *  Gets map used to assign roles to authors.
   *
   *  @return  Map that assigns roles to authors.
   *
   *  @see #setAuthorGroupMap(GroupAssigner)
   */

  public final GroupAssigner getAuthorGroupMap() {
      return authorGroupMap;
  }

  /**
   *  Creates the default implementation for a group assigner which assigns groups from a pool of eight.
   *
   *  @return  The new instance of a group assigner.
   */

  public GroupAssigner createDefaultAuthorGroupMap() {
    // Groups come from a pool of eight.
    return new GroupAssigner(8);
  }

  /**
   *  Clears all entries from the map that assign roles to authors.
   *
   *  @see #getAuthorGroupMap()
   */

  public void clearAuthorGroupMap() {
    // Without a map this does nothing. The map itself stays set; only its entries are removed.
    if(authorGroupMap != null) {
      authorGroupMap.clearAll();
    }
  }

  /**
   *  Adds listener that reports about initialization and release of this renderer.
   *
   *  @param  rendererStateListener  The listener to add.
   *
   *  @see #removeRendererStateListener(RendererStateListener)
   */

  public void addRendererStateListener(RendererStateListener rendererStateListener) {
    rendererStateListeners.add(rendererStateListener);
  }

  /**
   *  Removes listener that was added earlier.
   *
   *  @param  rendererStateListener  The listener to remove.
   *
   *  @see #addRendererStateListener(RendererStateListener)
   */

  public void removeRendererStateListener(RendererStateListener rendererStateListener) {
    rendererStateListeners.remove(rendererStateListener);
  }

  /**
   * Gets the object providing rendered information about tree.
   *
   * @return View info retriever used by this instance.
   */

  public ViewInfoRetriever getViewInfoRetriever() {
    return viewRoot.getViewInfoRetriever();
  }

  /**
   * Provides manager for the settings of bubble objects. The manager is created lazily.
   *
   * @return The bubble manager of this.
   */
  final public BubbleMarginStyle getBubbleManager() {
    // Created on the first call and kept for the life of this renderer.
    if(bubbleManager == null) {
      bubbleManager = new BubbleMarginStyle();
    }
    return bubbleManager;
  }

  /**
   *  Notifier to help broadcasting initialization of renderer to listeners, efficiently.
   */

  static final class InitNotifier implements ObserverList.ItemVisitor {

    /**
     * accept casts each listener, so the list must hold only RendererStateListener instances.
     */
    @Override
    public void accept(Object listener) {
      ( (RendererStateListener) listener).onRendererInit();
    }
  }

  /**
   *  Notifier to help broadcasting release of renderer to listeners, efficiently.
   */

  static final class ReleaseNotifier implements ObserverList.ItemVisitor {

    @Override
    public void accept(Object listener) {
      ( (RendererStateListener) listener).onRendererRelease();
    }
  }
}
