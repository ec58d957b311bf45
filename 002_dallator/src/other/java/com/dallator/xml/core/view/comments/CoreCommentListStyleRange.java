/*
 * Colors and styles comment ranges in the rendered document, per author group. It binds to a
 * CommentManager's renderer by registering four things: a RangeStyler whose colors come from the
 * comment under each box, three color functions keyed by the PROPERTY_KEY strings, a revalidation
 * listener and a bubble condition. It removes all of these again when the source changes. The
 * comment list feeds a SectionRangeList; any list change only clears styleRangeValid, and
 * validate, run on each revalidation, hands the ranges to the styler again. The display mode
 * switches between inline and bubble CSS rule sets taken from the user agent style sheet and
 * drives bubble visibility, while colors live in a CommentColorMap indexed by author group.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.GeneralUtils;
import com.dallator.util.GroupAssigner;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.CssRuleToggler;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.util.ColorFunctionRegistry;
import com.dallator.xml.core.util.ColorResolver;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BooleanHolder;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.FragmentListener;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.range.RangeCursor;
import com.dallator.xml.core.view.css.range.RangeListModel;
import com.dallator.xml.core.view.css.range.RangeStyler;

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

public class CoreCommentListStyleRange extends BeanObject
{
  public static final String COMMENT_LIST_PROPERTY = "commentList";
  /**
   * Mode codes. setDisplayMode accepts only HIDDEN to BUBBLE, 1 to 3, so NONE cannot be set
   * through it.
   */
  public static final int DISPLAY_MODE_NONE = 0;
  public static final int DISPLAY_MODE_HIDDEN = 1;
  public static final int DISPLAY_MODE_INLINE = 2;
  public static final int DISPLAY_MODE_BUBBLE = 3;
  public static final String DISPLAY_MODE_PROPERTY = "displayMode";
  public static final int DEFAULT_DISPLAY_MODE = DISPLAY_MODE_INLINE;

  /**
   * Default background colors for author groups 0 to 7, installed by the constructor.
   */
  public final static Color BACKGROUND_COLOR_0 = new Color(0xffcece);
  public final static Color BACKGROUND_COLOR_1 = new Color(0xd5e8ab);
  public final static Color BACKGROUND_COLOR_2 = new Color(0xcbdbef);
  public final static Color BACKGROUND_COLOR_3 = new Color(0xf7f0b7);
  public final static Color BACKGROUND_COLOR_4 = new Color(0xeac0e9);
  public final static Color BACKGROUND_COLOR_5 = new Color(0xffe0e5);
  public final static Color BACKGROUND_COLOR_6 = new Color(0xc4e5f2);
  public final static Color BACKGROUND_COLOR_7 = new Color(0xf4d3b7);

  /**
   * Default border colors for author groups 0 to 7. getBorderColorByComment falls back to the
   * group's text color when a group has no border color.
   */
  public final static Color BORDER_COLOR_0 = new Color(0xf4a6a6);
  public final static Color BORDER_COLOR_1 = new Color(0x9acd32);
  public final static Color BORDER_COLOR_2 = new Color(0x8aafd1);
  public final static Color BORDER_COLOR_3 = new Color(0xddd161);
  public final static Color BORDER_COLOR_4 = new Color(0xda70d6);
  public final static Color BORDER_COLOR_5 = new Color(0xffb6c1);
  public final static Color BORDER_COLOR_6 = new Color(0x87ceeb);
  public final static Color BORDER_COLOR_7 = new Color(0xf4a460);

  /**
   * Values of the -ro-id property that select the inline and bubble rules from the user agent
   * style sheet.
   */
  public static final String INLINE_STYLE_ID = "comment-inline";
  public static final String BUBBLE_STYLE_ID = "comment-bubble";

  /**
   * Keys under which the three comment color functions are registered with the view root's color
   * converter.
   */
  public static final String COLOR_PROPERTY_KEY = "com/dallator/edf/comments/color";
  public static final String BACKGROUND_COLOR_PROPERTY_KEY = "com/dallator/edf/comments/background-color";
  public static final String BORDER_COLOR_PROPERTY_KEY = "com/dallator/edf/comments/border-color";

  private CommentManager rendererSource;
  private StyleRangeProvider styleRangeProvider;
  /**
   * Cleared by invalidateStyleRange; validate sets it again once the ranges have been handed to
   * the styler.
   */
  protected boolean styleRangeValid;
  private RevalidateListener revalidateListener;

  /**
   * Built from the styler that setRendererSource creates in the constructor.
   */
  private final RangeCursor rangeCursor;

  CoreCommentList commentList;
  private final SectionRangeListExt sectionRanges = new SectionRangeListExt();
  final CommentColorMap colorMap = new CommentColorMap();
  private AuthorGroupMapListener authorGroupListener;
  private int displayMode = DEFAULT_DISPLAY_MODE;
  /**
   * Registered as a condition with the renderer's bubble manager and set by
   * updateBubbleVisibility.
   */
  protected BooleanProperty bubbleProperty = new BooleanProperty();

  private StyleSheetChangeListener styleSheetListener;
  UserAgentStyleSheet userAgentStyleSheet;
  /**
   * Rule sets filtered from the user agent style sheet. afterDisplayModeChange disables the old
   * mode's set and enables the new one's.
   */
  protected CssRuleToggler inlineStyles = new CssRuleToggler(true);
  protected CssRuleToggler bubbleStyles = new CssRuleToggler();

  public CoreCommentListStyleRange(CommentManager rendererSource)
  {
    // The listener is added first, so list changes made during the rest of construction already
    // invalidate the style range.
    sectionRanges.addListDataListener(new SectionListListener());

    // This must run before the cursor is built, because it creates the styleRangeProvider the
    // cursor walks; otherwise that field would still be null.
    setRendererSource(rendererSource);
    rangeCursor = new RangeCursor(styleRangeProvider);

    // Only background and border colors are seeded here, for eight author groups.
    setBackgroundColor(0, BACKGROUND_COLOR_0);
    setBackgroundColor(1, BACKGROUND_COLOR_1);
    setBackgroundColor(2, BACKGROUND_COLOR_2);
    setBackgroundColor(3, BACKGROUND_COLOR_3);
    setBackgroundColor(4, BACKGROUND_COLOR_4);
    setBackgroundColor(5, BACKGROUND_COLOR_5);
    setBackgroundColor(6, BACKGROUND_COLOR_6);
    setBackgroundColor(7, BACKGROUND_COLOR_7);

    setBorderColor(0, BORDER_COLOR_0);
    setBorderColor(1, BORDER_COLOR_1);
    setBorderColor(2, BORDER_COLOR_2);
    setBorderColor(3, BORDER_COLOR_3);
    setBorderColor(4, BORDER_COLOR_4);
    setBorderColor(5, BORDER_COLOR_5);
    setBorderColor(6, BORDER_COLOR_6);
    setBorderColor(7, BORDER_COLOR_7);

    new CommentStyleRangeBinding(rendererSource, this);
  }

  private void setRendererSource(CommentManager value)
  {
    // Everything registered for the old source is removed before the new one is attached, so a
    // replaced source keeps no listener, styler, bubble condition or color function that points
    // back here. Nothing happens when the value is equal.
    if (!GeneralUtils.isEqual(value, rendererSource))
    {
      if (rendererSource != null)
      {
        final CSSRenderer renderer = rendererSource.getRenderer();
        renderer.removePropertyChangeListener("authorGroupMap", authorGroupListener);
        authorGroupListener = null;
        // getViewRoot still reads the old rendererSource here, which is why the field is
        // reassigned only after these removals.
        getViewRoot().getStyleRangeManager().removeStyleRange(styleRangeProvider);
        styleRangeProvider = null;
        getViewRoot().getRevalidateManager().removeListener(revalidateListener);
        revalidateListener = null;
        renderer.getBubbleManager().removeCondition(bubbleProperty);

        final ColorFunctionRegistry colorConverter = getViewRoot().getColorConverter().getFunctionRegistry();
        colorConverter.unregister(COLOR_PROPERTY_KEY);
        colorConverter.unregister(BACKGROUND_COLOR_PROPERTY_KEY);
        colorConverter.unregister(BORDER_COLOR_PROPERTY_KEY);
      }

      rendererSource = value;

      if (rendererSource != null)
      {
        final CSSRenderer renderer = rendererSource.getRenderer();
        authorGroupListener = new AuthorGroupMapListener();
        renderer.addPropertyChangeListener("authorGroupMap", authorGroupListener);
        styleRangeProvider = new StyleRangeProvider();
        getViewRoot().getStyleRangeManager().addStyleRange(styleRangeProvider);
        revalidateListener = new RevalidateListener();
        getViewRoot().getRevalidateManager().addListener(revalidateListener);
        renderer.getBubbleManager().addCondition(bubbleProperty);

        final ColorFunctionRegistry colorConverter = getViewRoot().getColorConverter().getFunctionRegistry();
        colorConverter.register(COLOR_PROPERTY_KEY, new CommentColorProvider());
        colorConverter.register(BACKGROUND_COLOR_PROPERTY_KEY, new CommentBackgroundColorProvider());
        colorConverter.register(BORDER_COLOR_PROPERTY_KEY, new CommentBorderColorProvider());
      }
      // Runs on both attach and detach. The group count becomes 0 without a source, and validate
      // does nothing without a styler or comment list.
      refreshAuthorGroups();
      invalidateStyleRange();
      validate();
    }
  }

  final void refreshAuthorGroups()
  {
    final GroupAssigner authorGroupMap = getAuthorGroupMap();
    // Sizes the color map to the renderer's current group count, or to 0 when there is no author
    // group map.
    this.colorMap.setGroupCount(null != authorGroupMap ? authorGroupMap.getGroupCount() : 0);
    this.invalidateStyleRange();
  }

  public void setCommentList(CoreCommentList value)
  {
    if (!GeneralUtils.isEqual(value, commentList))
    {
      final CoreCommentList old = commentList;
      commentList = value;
      // The range list follows the new comment list; invalidate and then validate reinstall its
      // ranges in the styler.
      sectionRanges.setSectionList(commentList);

      invalidateStyleRange();
      firePropertyChange(COMMENT_LIST_PROPERTY, old, value);
      validate();
    }
  }

  public CoreCommentList getCommentList()
  {
    return commentList;
  }

  public void setUserAgentStyleSheet(UserAgentStyleSheet value)
  {
    if (!GeneralUtils.isEqual(value, userAgentStyleSheet))
    {
      final UserAgentStyleSheet oldValue = userAgentStyleSheet;
      userAgentStyleSheet = value;
      // The styleSheet listener moves from the old sheet to the new one.
      if (oldValue != null)
      {
        oldValue.removePropertyChangeListener("styleSheet", styleSheetListener);
        styleSheetListener = null;
      }
      if (value != null)
      {
        styleSheetListener = new StyleSheetChangeListener();
        value.addPropertyChangeListener("styleSheet", styleSheetListener);
      }
    }
  }

  public UserAgentStyleSheet getUserAgentStyleSheet()
  {
    return userAgentStyleSheet;
  }

  /**
   * Sets the display mode: hidden, inline or bubble. Other values are ignored.
   */
  public void setDisplayMode(int value)
  {
    // Example: 0 or 4 does nothing, and neither does repeating the current mode; no event fires in
    // those cases.
    if (value != displayMode && isValidDisplayMode(value))
    {
      final int old = displayMode;
      displayMode = value;
      afterDisplayModeChange(old, value);
      firePropertyChange(DISPLAY_MODE_PROPERTY, old, value);
    }
  }

  /**
   * Switches the inline and bubble style rules to match the new display mode.
   */
  protected void afterDisplayModeChange(int oldDisplayMode, int newDisplayMode)
  {
    boolean autoUpdateSave = false;
    try
    {
      // Auto update is switched off for the batch of rule toggles and switched back on in finally
      // only if setAutoUpdate returned true here.
      autoUpdateSave = getViewRoot().setAutoUpdate(false);

      if (oldDisplayMode == DISPLAY_MODE_BUBBLE)
      {
        bubbleStyles.setEnabled(false);
      }
      else if (oldDisplayMode == DISPLAY_MODE_INLINE)
      {
        inlineStyles.setEnabled(false);
      }

      // Reads the field, which setDisplayMode has already updated, rather than the parameter.
      // Hidden mode enables neither rule set.
      if (displayMode == DISPLAY_MODE_BUBBLE)
      {
        bubbleStyles.setEnabled(true);
      }
      else if (displayMode == DISPLAY_MODE_INLINE)
      {
        inlineStyles.setEnabled(true);
      }

      updateBubbleVisibility();

      invalidateStyleRange();

    }
    catch (Exception exception)
    {
      // The failure is printed and not rethrown, so setDisplayMode still fires its event and auto
      // update is still restored.
      exception.printStackTrace();
    }
    finally
    {
      if (autoUpdateSave)
      {
        getViewRoot().setAutoUpdate(true);
      }
    }
  }

  public void ensureDisplayModeIsBubble()
  {
    if (displayMode != DISPLAY_MODE_BUBBLE)
    {
      setDisplayMode(DISPLAY_MODE_BUBBLE);
    }
  }

  public final int getDisplayMode()
  {
    return displayMode;
  }

  private boolean isValidDisplayMode(int displayMode)
  {
    // Accepts 1 to 3, so DISPLAY_MODE_NONE is excluded.
    return displayMode >= DISPLAY_MODE_HIDDEN &&
        displayMode <= DISPLAY_MODE_BUBBLE;
  }

  final boolean isHiddenMode()
  {
    return displayMode == DISPLAY_MODE_HIDDEN;
  }

  public void setColor(int authorIndex, Color color)
  {
    this.colorMap.setColor(authorIndex, color);
  }

  public Color getColor(int authorIndex)
  {
    return this.colorMap.getColor(authorIndex);
  }

  public void setBackgroundColor(int authorIndex, Color backgroundColor)
  {
    this.colorMap.setBackgroundColor(authorIndex, backgroundColor);
  }

  public Color getBackgroundColor(int authorIndex)
  {
    return this.colorMap.getBackgroundColor(authorIndex);
  }

  public void setBorderColor(int authorIndex, Color borderColor)
  {
    this.colorMap.setBorderColor(authorIndex, borderColor);
  }

  public Color getBorderColor(int authorIndex)
  {
    return this.colorMap.getBorderColor(authorIndex);
  }

  public void setColorForAllUserGroups(Color color)
  {
    this.colorMap.setColorForAll(color);
  }

  public void setBackgroundColorForAllUserGroups(Color backgroundColor)
  {
    this.colorMap.setBackgroundColorForAll(backgroundColor);
  }

  public void setBorderColorForAllUserGroups(Color borderColor)
  {
    this.colorMap.setBorderColorForAll(borderColor);
  }

  public void setAllStyles(CoreCommentListStyleRange styleRange)
  {
    // Copies only the color map. The display mode and style sheet rules stay as they are.
    if (styleRange != null)
      this.colorMap.copyFrom(styleRange.colorMap);
  }

  public Color getColorByComment(Section comment)
  {
    if (comment != null)
    {
      return this.colorMap.getColor(getAuthorGroupIndex(comment));
    }
    return null;
  }

  public Color getBackgroundColorByComment(Section comment)
  {
    if (comment != null)
    {
      return this.colorMap.getBackgroundColor(getAuthorGroupIndex(comment));
    }
    return null;
  }

  public Color getBorderColorByComment(Section comment)
  {
    if (comment != null)
    {
      final int authorGroupIndex = getAuthorGroupIndex(comment);
      // Falls back to the group's text color when no border color is set.
      Color borderColor = this.colorMap.getBorderColor(authorGroupIndex);
      if (borderColor != null) return borderColor;
      return this.colorMap.getColor(authorGroupIndex);
    }
    return null;
  }

  public StyleApplier getAnnotatorByComment(Section comment)
  {
    if (comment != null)
    {
      return this.colorMap.getAnnotator(getAuthorGroupIndex(comment));
    }
    return null;
  }
  
  int getAuthorGroupIndex(Section comment)
  {
    final GroupAssigner authorGroupMap = getAuthorGroupMap();
    // Returns -1 without an author group map. Otherwise the author name, or null for an empty
    // name, is looked up, and getOrAssignGroup assigns it a group if it has none yet.
    return null != authorGroupMap ? authorGroupMap.getOrAssignGroup(getAuthorGroupName(comment)) : -1;
  }

  private String getAuthorGroupName(Section comment)
  {
    if (commentList != null)
    {
      final CommentConfig config = commentList.getCommentConfig();
      if (config != null)
      {
        final String name = config.getAuthor(comment);
        if (StringUtils.isNotEmpty(name)) return name;
      }
    }
    return null;
  }

  public final void validate()
  {
    if (!styleRangeValid && styleRangeProvider != null && commentList != null)
    {
      updateBubbleVisibility();
      // Handing sectionRanges to the styler again is how the current comment ranges reach
      // rendering.
      styleRangeProvider.setRangeModel(sectionRanges);
      styleRangeValid = true;
    }
  }

  protected void invalidateStyleRange()
  {
    if (styleRangeValid)
    {
      styleRangeValid = false;
    }
  }

  public final Node getContainingCommentNode(Box view)
  {
    if (commentList != null)
    {
      final CommentConfig config = commentList.getCommentConfig();
      // Walks up from the box through its parents and returns the first node the config marks as a
      // comment node, or null once the parents run out.
      while (view != null)
      {
        final Node node = view.getNode();
        if (config.isCommentNode(node)) return node;
        view = view.getParent();
      }
    }
    return null;
  }

  public Section getCommentByNode(BoxView boxView)
  {
    if (commentList != null)
    {
      return commentList.getSection(getContainingCommentNode(boxView));
    }
    return null;
  }

  final Section findCommentForBox(BoxView boxView, Range boxRange)
  {
    // Proceeds only when the styler covers the box and isChangeBubbleBox is false, which it always
    // is in this class.
    if (commentList != null && styleRangeProvider != null && !isChangeBubbleBox(boxView) && styleRangeProvider.containsRange(boxView, boxRange))
    {
      // Searches the given range, or the box's own range when none is given, and positions the
      // cursor at the first overlapping comment range.
      if (rangeCursor.seek(boxRange != null ? boxRange : boxView.getBoxViewRange()) && rangeCursor.nextOverlap())
      {
        final CommentConfig config = commentList.getCommentConfig();

        Section comment1 = getCommentAtRange(rangeCursor.current());
        int priority = getCommentPriority(comment1, config);

        rangeCursor.advance();

        // getCommentPriority is always 0 and only a strictly higher value replaces the pick, so
        // the first overlapping comment is returned; the loop still walks the remaining overlaps.
        while (rangeCursor.nextOverlap())
        {
          // keep the comment with the highest priority
          Section comment = getCommentAtRange(rangeCursor.current());
          int p_mark = getCommentPriority(comment, config);
          if (p_mark > priority)
          {
            priority = p_mark;
            comment1 = comment;
          }
          rangeCursor.advance();
        }
        return comment1;
      }
    }
    return null;
  }

  public final Collection getComments(BoxView boxView, Collection comments)
  {
    // Only boxes whose relation to the styler is 1 are scanned. For other boxes the argument comes
    // back unchanged.
    if (commentList != null && styleRangeProvider != null && styleRangeProvider.getRelation(boxView) == 1)
    {
      if (rangeCursor.seek(boxView.getBoxViewRange()))
      {
        while (rangeCursor.nextOverlap())
        {
          final Section comment = getCommentAtRange(rangeCursor.current());
          if (comment != null)
          {
            // The collection is created lazily, so null is returned when none was passed in and no
            // comment overlaps.
            if (comments == null) comments = new ArrayList();
            comments.add(comment);
          }
          rangeCursor.advance();
        }
      }
    }
    return comments;
  }

  public final Section getCommentByCommentList(List comments)
  {	if (comments != null)
    {
      int sizeBuf = comments.size();
      if (sizeBuf > 0)
      {
        // Same selection as in findCommentForBox, over a list: with equal priorities the first
        // element wins. A null or empty list gives null.
        final CommentConfig config = commentList.getCommentConfig();

        Section comment1 = (Section)comments.get(0);
        int priority = getCommentPriority(comment1, config);

        for (int i = 1; i < sizeBuf; i++)
        {
          // keep the comment with the highest priority
          Section comment = (Section)comments.get(i);
          int p_mark = getCommentPriority(comment, config);
          if (p_mark > priority)
          {
            priority = p_mark;
            comment1 = comment;
          }
        }
        return comment1;
      }
    }
    return null;
  }

  private Section getCommentAtRange(Range range)
  {
    // Looks up the section at the boundary just before the range's end point.
    if (range != null) return commentList.getSection(BoundaryPoint.before(range.getEndContainer(), range.getEndOffset()));
    return null;
  }

  // All comments share the same priority, so the first one found wins.
  private int getCommentPriority(Section comment, CommentConfig config)
  {
    return 0;
  }

  final ViewRoot getViewRoot()
  {
    // Needs a non-null rendererSource.
    return rendererSource.getRenderer().getViewRoot();
  }

  final GroupAssigner getAuthorGroupMap()
  {
    return null != rendererSource ? rendererSource.getRenderer().getAuthorGroupMap() : null;
  }

  /**
   * Changes the visibility of the bubbles.
   */
  final void updateBubbleVisibility()
  {
    // Bubbles are requested only in bubble mode with at least one comment. Both validate and
    // display mode changes refresh this flag.
    bubbleProperty.setBooleanValue(displayMode == DISPLAY_MODE_BUBBLE && commentList != null && commentList.getSize() > 0);
  }

  protected boolean isChangeBubbleBox(BoxView boxView)
  {
    return false;
  }

  final class StyleSheetChangeListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
      final CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl)event.getOldValue();
      final CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl)event.getNewValue();

      // Rules from the old sheet are dropped from both togglers before the rules tagged with the
      // two -ro-id values are taken from the new sheet.
      if (oldStyleSheet != null)
      {
        bubbleStyles.reset();
        inlineStyles.reset();
      }

      if (newStyleSheet != null)
      {
        inlineStyles.applyFilter(newStyleSheet, "-ro-id", INLINE_STYLE_ID);
        bubbleStyles.applyFilter(newStyleSheet, "-ro-id", BUBBLE_STYLE_ID);
      }
    }
  }

  final class AuthorGroupMapListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
      // A changed group map can change the group count, so the color map is resized and styling is
      // invalidated.
      refreshAuthorGroups();
    }
  }


  final class CommentBackgroundColorProvider implements ColorResolver
  {
    @Override
    public Color resolveColor(CSSValueImpl color, BoxView boxView)
    {
      // Registered under BACKGROUND_COLOR_PROPERTY_KEY. The comment enclosing the box's node
      // selects the author group whose background color is returned.
      final Section comment = getCommentByNode(boxView);
      return getBackgroundColorByComment(comment);
    }
  }

  final class CommentBorderColorProvider implements ColorResolver
  {
    @Override
    public Color resolveColor(CSSValueImpl color, BoxView boxView)
    {
      final Section comment = getCommentByNode(boxView);
      return getBorderColorByComment(comment);
    }
  }

  final class CommentColorProvider implements ColorResolver
  {
    @Override
    public Color resolveColor(CSSValueImpl color, BoxView boxView)
    {
      final Section parentCommentList = getCommentByNode(boxView);
      return getColorByComment(parentCommentList);
    }
  }

  final class RevalidateListener implements FragmentListener
  {
    @Override
    public void revalidated(BooleanHolder revalidate)
    {
      // Every revalidation pass re-runs validate, which does work only after an invalidation.
      validate();
    }
  }

  final class SectionRangeListExt extends SectionRangeList implements RangeListModel
  {
    public SectionRangeListExt()
    {
      super(DomFlags.SECTION_RANGES);
    }
  }

  final class SectionListListener implements ListDataListener
  {
    @Override
    public void intervalAdded(ListDataEvent event)
    {
      // Each kind of list change only invalidates; the ranges are reinstalled on the next
      // validate.
      invalidateStyleRange();
    }

    @Override
    public void intervalRemoved(ListDataEvent event)
    {
      invalidateStyleRange();
    }

    @Override
    public void contentsChanged(ListDataEvent event)
    {
      invalidateStyleRange();
    }
  }

  final class StyleRangeProvider extends RangeStyler
  {
    /*
     * Text color of the comment the box belongs to
     */
    @Override
    public Color getForegroundColor(Box boxView)
    {
      // Hidden mode and boxes inside a bubble get no comment color. Other boxes take the text
      // color of the comment found for them.
      return isHiddenMode() || !isEnabled((BoxView)boxView) ? null : getColorByComment(findCommentForBox((BoxView)boxView, null));
    }

    /*
     * Background color of the comment the box belongs to
     */
    @Override
    public Color getBackgroundColor(Box boxView)
    {
      return isHiddenMode() || !isEnabled((BoxView)boxView) ? null : getBackgroundColorByComment(findCommentForBox((BoxView)boxView, null));
    }

    /*
     * Paint color taken from the text color of the comment the box belongs to
     */
    @Override
    protected Color getPaintColor(BoxView boxView)
    {
      return isHiddenMode() || !isEnabled(boxView) ? null : getColorByComment(findCommentForBox(boxView, null));
    }

    /*
     * Style applier of the comment found for the box and range
     */
    @Override
    public StyleApplier getRangeStyle(Box boxView, Range range)
    {
      // Unlike the color methods, this passes the given range, so the comment search covers that
      // range instead of the whole box range.
      return isHiddenMode() || !isEnabled((BoxView)boxView) ? null : getAnnotatorByComment(findCommentForBox((BoxView)boxView, range));
    }

    @Override
    protected boolean isEnabled(BoxView boxView)
    {
        // Boxes inside a bubble are left unstyled by this styler.
        return !boxView.isInsideBubble();
    }
  }

}
