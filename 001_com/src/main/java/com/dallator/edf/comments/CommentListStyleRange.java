/*
 * Links a CommentList to an EditorComponent's view root, so that each comment's range is
 * highlighted and coloured by its author's group. Attaching a component registers a
 * CommentStyleRange, a revalidate listener, a bubble property and three context colour providers,
 * and detaching removes each of them. A SectionRangeList follows the comment sections; any change
 * clears the validated flag and asks the component to revalidate. The view root's revalidate
 * callback then calls validate, which pushes the current range array into the style range. The
 * display mode enables one of two AlternateRules, which are bound to the user agent stylesheet by
 * their "-ro-id" value.
 */
package com.dallator.edf.comments;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.util.GroupMap;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.AlternateRule;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.util.ColorProvider;
import com.dallator.xml.core.util.ContextColorProvider;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FlagHolder;
import com.dallator.xml.core.view.css.RevalidateEvent;
import com.dallator.xml.core.view.css.RevalidateListener;
import com.dallator.xml.core.view.css.ViewChangeListener;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.highlight.RangeStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Comments turned into style ranges.
 */
public final class CommentListStyleRange extends BeanObject {

  // ---------------------------------------------------------------- static

  /**
   * Maximum number of user groups.
   */
  public static final int USER_GROUP_LIMIT = 8;

  /**
   * Default background colours for user groups 0 to 7; the constructor installs them, one per
   * group, up to USER_GROUP_LIMIT.
   */
  public static final Color BACKGROUND_COLOR1 = new Color(0xffcece);
  public static final Color BACKGROUND_COLOR2 = new Color(0xd5e8ab);
  public static final Color BACKGROUND_COLOR3 = new Color(0xcbdbef);
  public static final Color BACKGROUND_COLOR4 = new Color(0xf7f0b7);
  public static final Color BACKGROUND_COLOR5 = new Color(0xeac0e9);
  public static final Color BACKGROUND_COLOR6 = new Color(0xffe0e5);
  public static final Color BACKGROUND_COLOR7 = new Color(0xc4e5f2);
  public static final Color BACKGROUND_COLOR8 = new Color(0xf4d3b7);

  /**
   * Default border colours for user groups 0 to 7, installed by the constructor alongside the
   * background colours.
   */
  public static final Color BORDER_COLOR1 = new Color(0xf4a6a6);
  public static final Color BORDER_COLOR2 = new Color(0x9acd32);
  public static final Color BORDER_COLOR3 = new Color(0x8aafd1);
  public static final Color BORDER_COLOR4 = new Color(0xddd161);
  public static final Color BORDER_COLOR5 = new Color(0xda70d6);
  public static final Color BORDER_COLOR6 = new Color(0xffb6c1);
  public static final Color BORDER_COLOR7 = new Color(0x87ceeb);
  public static final Color BORDER_COLOR8 = new Color(0xf4a460);

  /**
   * These values are matched against the "-ro-id" property when StyleSheetListener binds
   * inlineRule and bubbleRule to rules of a new stylesheet.
   */
  public static final String COMMENT_INLINE = "comment-inline";
  public static final String COMMENT_BUBBLE = "comment-bubble";

  // color provider ids
  public static final String CONTEXT_COLOR = "com/dallator/edf/comments/"
      + "color";
  /**
   * These three ids are the keys under which updateComponent registers, and later removes, the
   * comment colour providers in the view root's ContextColorProvider.
   */
  public static final String CONTEXT_BACKGROUND_COLOR = "com/dallator"
      + "/edf/comments/background-color";
  public static final String CONTEXT_BORDER_COLOR = "com/dallator/edf"
      + "/comments/border-color";

  /**
   * Display mode (disabled).
   */
  public static final int DISPLAY_MODE_DISABLED = 0;

  /**
   * Display mode (inline).
   */
  public static final int DISPLAY_MODE_INLINE = 1;

  /**
   * Display mode (bubbles).
   */
  public static final int DISPLAY_MODE_BUBBLES = 2;

  /**
   * Property name for property <code>displayMode</code>.
   * @see #setDisplayMode(int)
   * @see #getDisplayMode()
   */
  public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode";

  /**
   * Default value of property <code>displayMode</code>.
   * @see #setDisplayMode(int)
   * @see #getDisplayMode()
   */
  public static final int DISPLAY_MODE_DEFAULT_VALUE = DISPLAY_MODE_INLINE;

  // ---------------------------------------------------------------- members

  private EditorComponent component;
  /**
   * Non-null only while a component is attached, and validate does nothing while it is null. It is
   * recreated on each attach, so ranges pushed to an earlier instance are not carried over.
   */
  private CommentStyleRange styleRange;

  /**
   * <code>true</code> if style ranges are validated.
   */
  boolean validated;

  /**
   * Created on attach and set to null on detach, together with their registrations under the
   * CONTEXT_ ids.
   */
  private CommentColorProvider commentColorProvider;
  private CommentBackgroundColorProvider commentBackgroundColorProvider;
  private CommentBorderColorProvider commentBorderColorProvider;
  private ViewRootListener viewRootListener;

  CommentList commentList;
  /**
   * Mirrors the sections of commentList as DOM ranges. Its RangeListListener turns every add,
   * remove or change into revalidateIfChanged.
   */
  private final SectionRangeList rangeList = new SectionRangeList(
      RangeLocation.AFTER_BEFORE);

  /**
   * Holds the per-group colours and annotators. All colour getters and setters delegate here,
   * keyed by the author group index.
   */
  final AnnotatorFactory annotatorFactory = new AnnotatorFactory();

  private int displayMode = DISPLAY_MODE_DEFAULT_VALUE;

  /**
   * Registered with the component's bubble manager while attached. updateBubbleRequirement sets it
   * to true only in bubble mode with a non-empty comment list.
   */
  private BooleanProperty bubbleRequirement = new BooleanProperty();

  UserAgentStyleSheet userAgentStyleSheet;
  private StyleSheetListener styleSheetListener;

  /**
   * setDisplayMode toggles their enabled state, and StyleSheetListener selects which stylesheet
   * rule each one controls.
   */
  AlternateRule inlineRule = new AlternateRule(true);
  AlternateRule bubbleRule = new AlternateRule();
  
  // ---------------------------------------------------------------- construct

  public CommentListStyleRange(EditorComponent component) {
    super();
    // Registered first so that every later change to the range list reaches revalidateIfChanged.
    rangeList.addListDataListener(new RangeListListener());

    // Fills groups 0 to 7 (USER_GROUP_LIMIT entries) with the default colours before any component
    // is attached.
    setBackgroundColor(0, BACKGROUND_COLOR1);
    setBackgroundColor(1, BACKGROUND_COLOR2);
    setBackgroundColor(2, BACKGROUND_COLOR3);
    setBackgroundColor(3, BACKGROUND_COLOR4);
    setBackgroundColor(4, BACKGROUND_COLOR5);
    setBackgroundColor(5, BACKGROUND_COLOR6);
    setBackgroundColor(6, BACKGROUND_COLOR7);
    setBackgroundColor(7, BACKGROUND_COLOR8);
    setBorderColor(0, BORDER_COLOR1);
    setBorderColor(1, BORDER_COLOR2);
    setBorderColor(2, BORDER_COLOR3);
    setBorderColor(3, BORDER_COLOR4);
    setBorderColor(4, BORDER_COLOR5);
    setBorderColor(5, BORDER_COLOR6);
    setBorderColor(6, BORDER_COLOR7);
    setBorderColor(7, BORDER_COLOR8);

    // this.component is still null here, so a non-null argument is attached. A null argument
    // leaves everything detached, since both branches test for null and validate needs a style
    // range.
    updateComponent(component);
  }

  // ---------------------------------------------------------------- component

  private void updateComponent(EditorComponent component) {
    // Nothing happens when the same component is passed again. Otherwise the old component is
    // fully detached before the new one is attached, so registrations never pile up on a
    // component.
    if (!SystemToolkit.objectEquals(component, this.component)) {
      if (this.component != null) {
        // Detaching undoes each registration made in the attach branch below, using the same
        // objects, and drops the references.
        this.component.getViewRoot().getStyleRangeManager().remove(
            styleRange);
        styleRange = null;

        this.component.getViewRoot().getRevalidateManager()
        .removeListener(viewRootListener);
        viewRootListener = null;

        this.component.getBubbleManager().removeBubbleProperty(
            bubbleRequirement);

        final ContextColorProvider converter = this.component.getViewRoot().getColorConverter()
            .getContextColorProvider();

        converter.removeColorProvider(CONTEXT_COLOR);
        commentColorProvider = null;

        converter.removeColorProvider(CONTEXT_BACKGROUND_COLOR);
        commentBackgroundColorProvider = null;

        converter.removeColorProvider(CONTEXT_BORDER_COLOR);
        commentBorderColorProvider = null;
      }

      this.component = component;

      if (this.component != null) {
        styleRange = new CommentStyleRange();
        // addFirst puts the comment style range ahead of ranges already in the view root's style
        // range manager.
        this.component.getViewRoot().getStyleRangeManager().addFirst(styleRange);

        viewRootListener = new ViewRootListener();

        this.component.getViewRoot().getRevalidateManager()
        .addListener(viewRootListener);

        this.component.getBubbleManager().addBubbleProperty(
            bubbleRequirement);

        final ContextColorProvider converter = this.component.getViewRoot().getColorConverter()
            .getContextColorProvider();
        commentColorProvider = new CommentColorProvider();
        converter.putColorProvider(CONTEXT_COLOR, commentColorProvider);
        commentBackgroundColorProvider
        = new CommentBackgroundColorProvider();
        converter.putColorProvider(CONTEXT_BACKGROUND_COLOR,
            commentBackgroundColorProvider);
        commentBorderColorProvider = new CommentBorderColorProvider();
        converter.putColorProvider(CONTEXT_BORDER_COLOR,
            commentBorderColorProvider);
      }

      // Clearing the validated flag first is needed: validate returns early while the flag is true
      // and would keep ranges meant for the old component. Calling validate then rebuilds at once
      // if a comment list is set.
      revalidateIfChanged();
      validate();
    }
  }

  public EditorComponent getComponent() {
    return component;
  }

  // ---------------------------------------------------------------- comment list

  public void setCommentList(CommentList commentList) {
    // The range list is repointed to the new list, then the same invalidate-then-validate pair as
    // updateComponent rebuilds the ranges.
    if (!SystemToolkit.objectEquals(commentList, this.commentList)) {
      this.commentList = commentList;
      rangeList.setSectionList(this.commentList);
      revalidateIfChanged();
      validate();
    }
  }

  public CommentList getCommentList() {
    return commentList;
  }

  // ---------------------------------------------------------------- user agent stylesheet

  public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
    // The listener watches only the "styleSheet" property and is moved from the old sheet to the
    // new one. The rules are selected only when that property later fires, not here.
    if (!SystemToolkit.objectEquals(userAgentStyleSheet,
        this.userAgentStyleSheet)) {
      final UserAgentStyleSheet old = this.userAgentStyleSheet;
      this.userAgentStyleSheet = userAgentStyleSheet;

      if (old != null) {
        old.removePropertyChangeListener("styleSheet", styleSheetListener);
        styleSheetListener = null;
      }
      if (userAgentStyleSheet != null) {
        styleSheetListener = new StyleSheetListener();
        
        userAgentStyleSheet.addPropertyChangeListener("styleSheet",
            styleSheetListener);
      }
    }
  }

  public UserAgentStyleSheet getUserAgentStyleSheet() {
    return userAgentStyleSheet;
  }

  // ---------------------------------------------------------------- display mode

  public void setDisplayMode(int displayMode) {
    // For example, going from inline to bubbles disables inlineRule and enables bubbleRule. A mode
    // of DISPLAY_MODE_DISABLED, or any value other than 1 or 2, leaves both rules disabled.
    if (displayMode != this.displayMode) {
      final int old = this.displayMode;
      this.displayMode = displayMode;

      boolean autoUpdate = false;

      try {
        // Auto-update is switched off while the rules change, and the finally block turns it back
        // on only when setAutoUpdate had reported true.
        if (component != null)
          autoUpdate = component.getViewRoot().setAutoUpdate(false);
        
        //------------- update themes
        if (old == DISPLAY_MODE_BUBBLES) {
          bubbleRule.setEnabled(false);
        }
        else if (old == DISPLAY_MODE_INLINE) {
          inlineRule.setEnabled(false);
        }
        
        if (this.displayMode == DISPLAY_MODE_BUBBLES) {
          bubbleRule.setEnabled(true);
        }
        else if (this.displayMode == DISPLAY_MODE_INLINE) {
          inlineRule.setEnabled(true);
        }
  
        updateBubbleRequirement();
      }
      catch (Throwable thr) {
        // Any Throwable is printed and swallowed, so the finally block still runs and the property
        // change below still fires.
        thr.printStackTrace();
      }
      finally {
        if (autoUpdate && component != null) 
          component.getViewRoot().setAutoUpdate(true);
      }
      
      // Fired after auto-update is restored, carrying the old and new int values, for example 1 to
      // 2.
      firePropertyChange(DISPLAY_MODE_PROPERTY_NAME, old, this.displayMode);
    }
  }

  public int getDisplayMode() {
    return displayMode;
  }

  // ---------------------------------------------------------------- color

  public void setColor(int userGroup, Color color) {
    // Colour setters and getters only forward to annotatorFactory with the given user group index;
    // what an index outside 0 to 7 does is decided there.
    annotatorFactory.setColor(userGroup, color);
  }

  public Color getColor(int userGroup) {
    return annotatorFactory.getColor(userGroup);
  }

  public void setBackgroundColor(int userGroup, Color backgroundColor) {
    annotatorFactory.setBackgroundColor(userGroup, backgroundColor);
  }

  public Color getBackgroundColor(int userGroup) {
    return annotatorFactory.getBackgroundColor(userGroup);
  }

  public void setBorderColor(int userGroup, Color borderColor) {
    annotatorFactory.setBorderColor(userGroup, borderColor);
  }

  public Color getBorderColor(int userGroup) {
    return annotatorFactory.getBorderColor(userGroup);
  }

  public void setColorForAllUserGroups(Color color) {
    annotatorFactory.setColorForAllUserGroups(color);
  }

  public void setBackgroundColorForAllUserGroups(Color backgroundColor) {
    annotatorFactory.setBackgroundColorForAllUserGroups(backgroundColor);
  }

  public void setBorderColorForAllUserGroups(Color borderColor) {
    annotatorFactory.setBorderColorForAllUserGroups(borderColor);
  }

  /**
   * A null comment yields null. Otherwise the colour comes from the comment author's group index,
   * which is -1 when there is no component or no group map.
   */
  public Color getColorByComment(NodeRange comment) {
    if (comment != null) {
      final int group = getAuthorGroupIndex(comment);

      return annotatorFactory.getColor(group);
    }
    else
      return null;
  }

  public Color getBackgroundColorByComment(NodeRange comment) {
    if (comment != null) {
      final int group = getAuthorGroupIndex(comment);

      return annotatorFactory.getBackgroundColor(group);
    }
    else
      return null;
  }

  public Color getBorderColorByComment(NodeRange comment) {
    if (comment != null) {
      final int group = getAuthorGroupIndex(comment);

      return annotatorFactory.getBorderColor(group);
    }
    else
      return null;
  }

  /**
   * Resolves the annotator in the same way as the colour lookups: comment, then author, then group
   * index, then annotatorFactory.
   */
  public Annotator getAnnotatorByComment(NodeRange comment) {
    if (comment != null) {
      final int group = getAuthorGroupIndex(comment);

      return annotatorFactory.getAnnotator(group);
    }
    else
      return null;
  }

  /**
   * The author string is mapped through the component's GroupMap by createGroupMapping, and the
   * author may be null. The result is -1 when no component is attached or the component has no
   * group map.
   */
  int getAuthorGroupIndex(NodeRange comment) {
    if (component != null) {
      final GroupMap groupMap = component.getAuthorGroupMap();

      if (groupMap != null) {
        return groupMap.createGroupMapping(getAuthor(comment));
      }
    }

    return -1;
  }

  // ---------------------------------------------------------------- comment attributes

  private String getAuthor(NodeRange comment) {
    // Returns null when there is no list or config, or when the author has no content by
    // StringToolkit.hasContent, so all such comments share whatever mapping null gets.
    if (commentList != null) {
      final CommentConfig config = commentList.getCommentConfig();

      if (config != null) {
        final String author = config.getAuthor(comment);

        if (StringToolkit.hasContent(author))
          return author;
      }
    }

    return null;
  }

  // ---------------------------------------------------------------- validation

  public final void validate() {
    // All three conditions must hold. Once the flag is set, later calls do nothing until
    // revalidateIfChanged clears it, so the range array is copied from rangeList at most once per
    // change.
    if (!validated && styleRange != null && commentList != null) {
      updateBubbleRequirement();

      styleRange.setRanges(rangeList.toRangeArray());

      validated = true;
    }
  }

  /**
   * Acts only when the state is currently validated, so a burst of list changes leads to a single
   * component.revalidate. That revalidation reaches validate through ViewRootListener.
   */
  final void revalidateIfChanged() {
    if (validated) {
      validated = false;

      if (component != null) {
        component.revalidate();
      }
    }
  }

  /**
   * Returns the nearest comment node in the parent axis.
   * @param view the boxview to check
   * @return parent comment node or <code>null</code>
   */
  public final Node getCommentNode(BlockBox view) {
    // Walks from the given box up through its parents and returns the node of the first box that
    // the config reports as a comment start or end node. It returns null when no comment list is
    // set or the root is passed without a match.
    if (commentList != null) {
      final CommentConfig config = commentList.getCommentConfig();
      Node node;

      // walk up the parent axis
      while (view != null) {
        node = view.getNode();

        // check if one of the nodes is a comment
        if (config.isStartOrEndNode(node)) 
          return node;
        else
          view = view.getParent();
      }
    }

    return null;
  }

  public NodeRange getCommentByNode(BlockBox view) {
    // Resolves the nearest comment node up the parent chain to its section; a null node from
    // getCommentNode is passed to getSection as is.
    if (commentList != null)
      return commentList.getSection(getCommentNode(view));
    return null;
  }

  /**
   * Returns the comment that is positioned for this boxview. If multiple comments
   * apply to this boxview, the one with highest priority is returned.
   * @param view the box view to check for comments
   * @return the comment that applies to this view or <code>null</code>
   */
  public final NodeRange getComment(BlockBox view) {
    // Works only when the style range's getRelation reports 1 for this box. Because getPriority
    // always returns 0 and the test below is strictly greater, the first range wins; for example,
    // ranges [r0, r1] return the comment of r0.
    if (commentList != null && styleRange != null && styleRange.getRelation(view) == 1) {
      Range[] ranges = styleRange.getRangesAt(view);

      if (ranges != null) {
        final int rangeCount = ranges.length;

        if (rangeCount > 0) {
          // we have comments !
          final CommentConfig config = commentList.getCommentConfig();
          NodeRange comment = getSectionOfRange(ranges[0]);
          int prio = getPriority(comment, config);

          for (int i = 1; i < rangeCount; i++) {
            NodeRange newComment = getSectionOfRange(ranges[i]);
            int newPrio = getPriority(newComment, config);
            if (newPrio > prio) {
              comment = newComment;
              prio = newPrio;
            }
          }

          return comment;
        }
      }
    }

    return null;
  }

  /**
   * Appends every non-null comment at the box to the given collection, creating an ArrayList
   * lazily if null was passed. When ranges exist but none maps to a comment, the caller's
   * collection comes back unchanged, possibly null. When there are no ranges or the relation is
   * not 1, it returns null.
   */
  public final Collection getComments(BlockBox box, Collection list) {
    if (commentList != null && styleRange != null && styleRange.getRelation(box) == 1) {
      Range[] ranges = styleRange.getRangesAt(box);

      if (ranges != null) {
        // we have comments !
        for (Range r : ranges) {
          NodeRange comment = getSectionOfRange(r);

          if (comment != null) {
            if (list == null)
              list = new ArrayList();

            list.add(comment);
          }
        }

        return list;  // list or null if no comment was found
      }
    }

    return null;
  }

  /**
   * Returns the comment with the highest priority from the given list.
   * @param comments the comments to choose from
   * @return the comment with the highest priority or <code>null</code>
   */
  public final NodeRange getCommentByCommentList(List comments) {
    // Uses the same strictly-greater priority rule as getComment, so with equal priorities the
    // element at index 0 is returned; an empty or null list gives null.
    if (comments != null) {
      // check if we have at least 1 comment
      final int size = comments.size();

      if (size > 0) {
        final CommentConfig config = commentList.getCommentConfig();
        NodeRange comment = (NodeRange) comments.get(0);
        int prio = getPriority(comment, config);

        for (int i = 1; i < size; i++) {
          final NodeRange comment2 = (NodeRange) comments.get(i);
          final int prio2 = getPriority(comment2, config);
          if (prio2 > prio) {
            comment = comment2;
            prio = prio2;
          }
        }

        return comment;
      }
    }

    return null;
  }

  /**
   * A range is mapped to its comment by finding the first node after the range's end boundary and
   * looking up the section that owns it.
   */
  private NodeRange getSectionOfRange(Range range) {
    if (range != null) {
      return commentList.getSection(BoundaryPoint.getFirstNodeAfter(
          range.getEndContainer(), range.getEndOffset()));
    }
    else
      return null;
  }

  // all comments share the same priority
  private int getPriority(NodeRange comment, CommentConfig config) {
    // Every comment gets 0, so the priority loops never replace their first pick.
    return 0;
  }

  final void updateBubbleRequirement() {
    // True only in bubble mode with at least one comment; called from setDisplayMode and validate
    // so the bubble manager follows both mode and list changes.
    bubbleRequirement.setBooleanValue(displayMode == DISPLAY_MODE_BUBBLES && commentList.getSize() > 0);
  }

  // ---------------------------------------------------------------- class SetDisplayModeAction

  /**
   * Action that sets the display mode of the component's comments.
   */
  public static class SetDisplayModeAction extends IntegerPropertyAction {

    /**
     * The action is bound to the displayMode property with DISPLAY_MODE_DEFAULT_VALUE as its
     * default, and the constructor argument becomes the constant value it applies.
     */
    public SetDisplayModeAction(String name, XMLEditorKit kit, String description, int displayMode) {
      super(name, true, kit, description, 3, DISPLAY_MODE_PROPERTY_NAME, DISPLAY_MODE_DEFAULT_VALUE);
      setNewValueConstant(displayMode);
    }

    protected Object getPropertyObject() {
      // The property is read and written on the component's CommentListStyleRange, which must
      // exist for the action to work.
      return getComponent().getCommentListStyleRange();
    }
  }

  // ---------------------------------------------------------------- class CommentStyleRange

  /**
   * Style range for comments.
   */
  final class CommentStyleRange extends RangeStyle {

    // ---------------------------------------------------------------- color

    public Color getStyleColor(BlockBox view) {
      // Each lookup here finds the comment through the ranges covering the box (getComment) and
      // then colours it by the author's group.
      final NodeRange comment = getComment(view);

      return getColorByComment(comment);
    }

    public Color getBackgroundColor2(BlockBox view) {
      final NodeRange comment = getComment(view);

      return getBackgroundColorByComment(comment);
    }

    protected Color getHighlightColor(BlockBox view) {
      return getColorByComment(getComment(view));
    }

    public TextStyle createSpan(BlockBox view, Range spanRange) {
      final NodeRange comment = getComment(view);

      // The span style for a range is the author group's Annotator; spanRange plays no part in the
      // choice.
      return getAnnotatorByComment(comment);
    }
  }

  final class CommentColorProvider
  implements ColorProvider
  {
    /**
     * Unlike CommentStyleRange, the colour providers find the comment by walking the box's parents
     * to a comment start or end node, not by range coverage.
     */
    public Color getColor(CSSValueImpl value, BlockBox view) {
      return getColorByComment(getCommentByNode(view));
    }
  }

  final class CommentBackgroundColorProvider
  implements ColorProvider
  {
    public Color getColor(CSSValueImpl value, BlockBox view) {
      return getBackgroundColorByComment(getCommentByNode(view));
    }
  }

  final class CommentBorderColorProvider
  implements ColorProvider
  {
    public Color getColor(CSSValueImpl value, BlockBox view) {
      return getBorderColorByComment(getCommentByNode(view));
    }
  }

  final class ViewRootListener
  implements RevalidateListener, ViewChangeListener
  {
    /** The view root's revalidate manager reports here. */
    public void notifyChanged(FlagHolder sizeChanged) {
      // Wraps the flag in a RevalidateEvent and takes the same path as a direct revalidate
      // callback, which ends in validate.
      revalidateComponent(new RevalidateEvent(sizeChanged.getFlag()));
    }

    public void revalidateComponent(RevalidateEvent e) {
      validate();
    }
  }

  final class RangeListListener 
  implements ListDataListener
  {

    /**
     * Every kind of list change is treated alike: the ranges are marked invalid and the component
     * is asked to revalidate.
     */
    public void intervalAdded(ListDataEvent e) {
      revalidateIfChanged();
    }

    public void intervalRemoved(ListDataEvent e) {
      revalidateIfChanged();
    }

    public void contentsChanged(ListDataEvent e) {
      revalidateIfChanged();
    }
        
  }

  // ---------------------------------------------------------------- class StylesheetListener

  final class StyleSheetListener
  implements PropertyChangeListener
  {

    /**
     * The rules are first unselected from the old sheet, then each one is bound to the rule of the
     * new sheet whose "-ro-id" is comment-inline or comment-bubble. A null new sheet leaves both
     * rules unselected.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      final CSSStyleSheetImpl oldSheet = (CSSStyleSheetImpl) evt.getOldValue();
      final CSSStyleSheetImpl newSheet = (CSSStyleSheetImpl) evt.getNewValue();

      if (oldSheet != null) {
        bubbleRule.unselect();
        inlineRule.unselect();
      }

      if (newSheet != null) {
        final String ruleProperty = "-ro-id";

        inlineRule.select(newSheet, ruleProperty, COMMENT_INLINE);
        bubbleRule.select(newSheet, ruleProperty, COMMENT_BUBBLE);
      }
    }
  }

}
