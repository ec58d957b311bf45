package com.dallator.xml.core.view.comments;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.util.ClassNames;
import com.dallator.util.GroupCounter;
import com.dallator.util.TextUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.RuleToggle;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.util.ColorResolver;
import com.dallator.xml.core.util.ContextColorResolver;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.layout.BoxListener;
import com.dallator.xml.core.view.layout.FlagBits;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.caret.Highlighter;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/** This class applies different styles to the comments in a document.
  * See CoreCommentList.
  */
public class CoreCommentListStyleRange extends BeanObject
{
  
  /** Property name of the "commentList" property, firing
    * PropertyChangeEvents when it is modified.
    */
  public static final String PROPERTY_COMMENT_LIST = "commentList";
  
  /** Title of the core style sheet that holds the comment styles. */
  public static final String STYLE_SHEET_TITLE = "roEdfCommentStyleSheet";

  /** Display mode 0, rejected by {@linkplain #setDisplayMode(int)} */
  public static final int MODE_NONE = 0;
  
  /** Display mode to display comments as plain text in the document view */
  public static final int MODE_DISABLED = 1;
  
  /** Display mode to display comments inline in the document view */
  public static final int MODE_INLINE = 2;
  
  /** Display mode to display comments in comment bubbles */
  public static final int MODE_BUBBLE = 3;
  
  /** Property name of the "displayMode" property, firing
    * PropertyChangeEvents when it is modified.
    */
  public static final String PROPERTY_DISPLAY_MODE = "displayMode";
  
  public static final int DEFAULT_DISPLAY_MODE = MODE_INLINE;
  
  /**
   * Default palette for groups 0 to 7, applied in the constructor. An entry added later by a
   * resize starts with no colors at all.
   */
  public static final Color DEFAULT_BACKGROUND_COLOR_0 = new Color( 0xFFCECE );
  public static final Color DEFAULT_BACKGROUND_COLOR_1 = new Color( 0xD5E8AB );
  public static final Color DEFAULT_BACKGROUND_COLOR_2 = new Color( 0xCBDBEF );
  public static final Color DEFAULT_BACKGROUND_COLOR_3 = new Color( 0xF7F0B7 );
  public static final Color DEFAULT_BACKGROUND_COLOR_4 = new Color( 0xEAC0E9 );
  public static final Color DEFAULT_BACKGROUND_COLOR_5 = new Color( 0xFFE0E5 );
  public static final Color DEFAULT_BACKGROUND_COLOR_6 = new Color( 0xC4E5F2 );
  public static final Color DEFAULT_BACKGROUND_COLOR_7 = new Color( 0xF4D3B7 );
  public static final Color DEFAULT_BORDER_COLOR_0 = new Color( 0xF4A6A6 );
  public static final Color DEFAULT_BORDER_COLOR_1 = new Color( 0x9ACD32 );
  public static final Color DEFAULT_BORDER_COLOR_2 = new Color( 0x8AAFD1 );
  public static final Color DEFAULT_BORDER_COLOR_3 = new Color( 0xDDD161 );
  public static final Color DEFAULT_BORDER_COLOR_4 = new Color( 0xDA70D6 );
  public static final Color DEFAULT_BORDER_COLOR_5 = new Color( 0xFFB6C1 );
  public static final Color DEFAULT_BORDER_COLOR_6 = new Color( 0x87CEEB );
  public static final Color DEFAULT_BORDER_COLOR_7 = new Color( 0xF4A460 );

  /** The RO_ID value of the inline comment style rules */
  public static final String INLINE_COMMENT_CLASS = "comment-inline";
  
  /** The RO_ID value of the comment bubble style rules */
  public static final String BUBBLE_COMMENT_CLASS = "comment-bubble";
  
  /** The CSS property key for resolving the comment color */
  public static final String COLOR_PROPERTY_KEY = "com/dallator/edf/comments/color";
  
  /** The CSS property key for resolving the comment background color */
  public static final String BACKGROUND_COLOR_PROPERTY_KEY = "com/dallator/edf/comments/background-color";
  
  /** The CSS property key for resolving the comment border color */
  public static final String BORDER_COLOR_PROPERTY_KEY = "com/dallator/edf/comments/border-color";

  // INSTANCE MEMBERS ////////////////////////////////////////////////////////////////////
  
  /** The document holding this object */
  private CommentListHolder host;
  
  /**
   * Registered with the view's highlighters only while a host is bound, and null otherwise;
   * validate() does nothing while it is null.
   */
  private ColorStyleProvider colorProvider;
  
  /** Internal flag whether the comment style range has been validated. */
  protected boolean validated;
  
  /**
   * Box listener that retries validate() on each box change; it exists only while a host is bound.
   */
  private StyleChangeListener validationListener;
  
  CoreCommentList commentList;
  
  /**
   * These helpers are single instances reused by every call of getComments and findCommentInRange,
   * and each call overwrites their state.
   */
  private final SectionRangeListExt rangeList = new SectionRangeListExt();
  private final CommentCollector commentCollector = new CommentCollector();
  private final CommentFinder commentFinder = new CommentFinder();
  
  /** A table that manages color information for every comment author */
  final StyleColorTable styleTable = new StyleColorTable();
  
  /** The current annotation mode */
  private int displayMode = DEFAULT_DISPLAY_MODE;
  
  /** true, if comment bubbles should be displayed for this document */
  protected BooleanProperty commentsPresent = new BooleanProperty();
  
  /**
   * Lives only while a user agent style sheet is set, and is moved to each new sheet.
   */
  private StyleSheetListener styleSheetListener;
  UserAgentStyleSheet userAgentStyleSheet;
  
  /** Core style sheet that holds style information of the inline comments */
  protected RuleToggle inlineStyles = new RuleToggle( true );
  
  /** Core style sheet that holds style information of the comment bubbles */
  protected RuleToggle bubbleStyles = new RuleToggle();

  // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////
  
  public CoreCommentListStyleRange( CommentListHolder host )
  {
    // Every change of the range list clears the validated flag, even after validation.
    rangeList.addListDataListener( new StyleListDataListener() );
    // Binding sizes the color table from the view's group counter first. The defaults below reach
    // only indexes under that count, because the table ignores the rest.
    bindHost( host );
    setBackgroundColor( 0, DEFAULT_BACKGROUND_COLOR_0 );
    setBackgroundColor( 1, DEFAULT_BACKGROUND_COLOR_1 );
    setBackgroundColor( 2, DEFAULT_BACKGROUND_COLOR_2 );
    setBackgroundColor( 3, DEFAULT_BACKGROUND_COLOR_3 );
    setBackgroundColor( 4, DEFAULT_BACKGROUND_COLOR_4 );
    setBackgroundColor( 5, DEFAULT_BACKGROUND_COLOR_5 );
    setBackgroundColor( 6, DEFAULT_BACKGROUND_COLOR_6 );
    setBackgroundColor( 7, DEFAULT_BACKGROUND_COLOR_7 );
    setBorderColor( 0, DEFAULT_BORDER_COLOR_0 );
    setBorderColor( 1, DEFAULT_BORDER_COLOR_1 );
    setBorderColor( 2, DEFAULT_BORDER_COLOR_2 );
    setBorderColor( 3, DEFAULT_BORDER_COLOR_3 );
    setBorderColor( 4, DEFAULT_BORDER_COLOR_4 );
    setBorderColor( 5, DEFAULT_BORDER_COLOR_5 );
    setBorderColor( 6, DEFAULT_BORDER_COLOR_6 );
    setBorderColor( 7, DEFAULT_BORDER_COLOR_7 );
    // The binder registers itself for commentList property events, so this object keeps no
    // reference to it.
    new CommentListBinder( host, this );
  }

  /** Binds this object to the given host, registering its highlighter,
    * listeners and color resolvers with the host's view, and configures
    * the table which maps user groups to colors.
    */
  private void bindHost( CommentListHolder host )
  {
    // Runs only when the host actually changes; binding the same host again does nothing.
    if( !ClassNames.isEqual( host, this.host ) )
    {
      // Unregistration must happen before this.host is replaced, because getDocumentView() reads
      // the current host.
      if( this.host != null )
      {
        getDocumentView().getCompositeHighlighter().remove( colorProvider );
        colorProvider = null;
        getDocumentView().getBoxListeners().removeListener( validationListener );
        validationListener = null;
        getDocumentView().getBubbleStyleSheet().removeProperty( commentsPresent );
        ContextColorResolver colorResolver = getDocumentView().getColorContext().getColorFactory().getHelper();
        colorResolver.unregister( COLOR_PROPERTY_KEY );
        colorResolver.unregister( BACKGROUND_COLOR_PROPERTY_KEY );
        colorResolver.unregister( BORDER_COLOR_PROPERTY_KEY );
      }
      this.host = host;
      if( this.host != null )
      {
        // Must register the same objects and keys that the block above removes, or a rebind leaves
        // stale registrations on the old view.
        colorProvider = new ColorStyleProvider();
        getDocumentView().getCompositeHighlighter().add( colorProvider );
        validationListener = new StyleChangeListener();
        getDocumentView().getBoxListeners().addListener( validationListener );
        getDocumentView().getBubbleStyleSheet().addProperty( commentsPresent );
        ContextColorResolver colorResolver = getDocumentView().getColorContext().getColorFactory().getHelper();
        colorResolver.register( COLOR_PROPERTY_KEY, new ColorValueProvider() );
        colorResolver.register( BACKGROUND_COLOR_PROPERTY_KEY, new BackgroundColorValueProvider() );
        colorResolver.register( BORDER_COLOR_PROPERTY_KEY, new BorderColorValueProvider() );
      }
      // The new view may have a different group count, so the table is resized before the style
      // range is revalidated.
      refreshStyleTable();
      invalidateStyleRange();
      validate();
    }
  } // bindHost()
  
  // BUSINESS METHODS ///////////////////////////////////////////////////////////////////
  
  /** Copies the number of groups from the current group counter
    * to the annotator table.
    */
  final void refreshStyleTable()
  {
    GroupCounter groupCounter = getLayoutContext();
    // Without a view the count becomes 0. That drops every entry and its colors, and a later
    // non-zero count starts from empty entries.
    styleTable.setCount( (groupCounter != null) ? groupCounter.getGroupCount() : 0 );
    invalidateStyleRange();
  } // refreshStyleTable()

  /** This method configures a comment list that is used to determine
    * the comments. Passing null stops this object from generating
    * comment annotations.
    */
  public void setCommentList( CoreCommentList commentList )
  {
    // Order matters: store the list, hand it to the range list, invalidate, and fire the event.
    // The binder moves its listeners on that event, and only then does validate() run.
    if( !ClassNames.isEqual( commentList, this.commentList ) )
    {
      CoreCommentList previousList = this.commentList;
      this.commentList = commentList;
      this.rangeList.setSectionList(this.commentList);
      invalidateStyleRange();
      firePropertyChange( PROPERTY_COMMENT_LIST, previousList, commentList );
      validate();
    }
  } // setCommentList()
  
  public CoreCommentList getCommentList()
  {
    return this.commentList;
  } // getCommentList()
  
  public void setUserAgentStyleSheet( UserAgentStyleSheet userAgentStyleSheet )
  {
    if( !ClassNames.isEqual( userAgentStyleSheet, this.userAgentStyleSheet ) )
    {
      UserAgentStyleSheet prev = this.userAgentStyleSheet;
      this.userAgentStyleSheet = userAgentStyleSheet;
      if( prev != null )
      {
        prev.removePropertyChangeListener( "styleSheet", this.styleSheetListener );
        this.styleSheetListener = null;
      }
      if( userAgentStyleSheet != null )
      {
        this.styleSheetListener = new StyleSheetListener();
        userAgentStyleSheet.addPropertyChangeListener( "styleSheet", this.styleSheetListener );
      }
    }
  } // setUserAgentStyleSheet()
  
  public UserAgentStyleSheet getUserAgentStyleSheet()
  {
    return this.userAgentStyleSheet;
  } // getUserAgentStyleSheet()

  /** Sets an annotation mode. */
  public void setDisplayMode( int displayMode )
  {
    // Unchanged modes and modes outside 1 to 3, MODE_NONE included, are ignored without an event.
    if( (displayMode != this.displayMode) && isValidDisplayMode( displayMode ) )
    {
      int oldDisplayMode = this.displayMode;
      this.displayMode = displayMode;
      afterDisplayModeChange( oldDisplayMode, displayMode );
      firePropertyChange( PROPERTY_DISPLAY_MODE, oldDisplayMode, displayMode );
    }
  } // setDisplayMode()
  
  /**
   * Edit mode stays off while the style groups are switched, and the value returned by setEditMode
   * decides whether it is turned back on. Failures go to the view's error handler, not to the
   * caller, and setDisplayMode still fires its event.
   */
  protected void afterDisplayModeChange( int oldMode, int newMode )
  {
    boolean editMode = false;
    try
    {
      editMode = getDocumentView().setEditMode( false );
      if( oldMode == MODE_BUBBLE )
      {
        this.bubbleStyles.setEnabled( false );
      }
      else if( oldMode == CoreCommentListStyleRange.MODE_INLINE )
      {
        this.inlineStyles.setEnabled( false );
      }
      
      // Reads the field, which setDisplayMode assigns before calling here. MODE_DISABLED enables
      // neither group.
      if( displayMode == MODE_BUBBLE )
      {
        this.bubbleStyles.setEnabled( true );
      }
      else if( displayMode == CoreCommentListStyleRange.MODE_INLINE )
      {
        this.inlineStyles.setEnabled( true );
      }
      updateCommentsPresent(); // first update commentsPresent, _then_ fire property change
      invalidateStyleRange();
    }
    catch( Exception ex )
    {
      getDocumentView().getLog().throwable( ex, "Unable to set display mode", true );
    }
    finally
    {
      if( editMode )
      {
        getDocumentView().setEditMode( true );
      }
    }
  } // afterDisplayModeChange()
  
  /** Ensures that comment bubbles will be displayed for all comments,
    * if a CommentList has been assigned.
    */
  public void ensureDisplayModeIsBubble()
  {
    if( this.displayMode != CoreCommentListStyleRange.MODE_BUBBLE )
    {
      setDisplayMode( CoreCommentListStyleRange.MODE_BUBBLE );
    }
  }
  
  /** Returns the current annotation mode. */
  public final int getDisplayMode()
  {
    return this.displayMode;
  }
  
  /** Returns true, if the given one is a valid display mode. */
  private boolean isValidDisplayMode( int mode )
  {
    // Accepts 1 to 3, that is MODE_DISABLED, MODE_INLINE and MODE_BUBBLE.
    return (mode >= MODE_DISABLED) && (mode <= MODE_BUBBLE);
  }
  
  /** Returns true if the annotator is in disabled mode, i.e.
    * {@linkplain #getDisplayMode()} returns {@linkplain #MODE_DISABLED}.
    */
  final boolean isDisabledMode()
  {
    return (displayMode == MODE_DISABLED);
  }
  
  // table configuration ////////////

  /** Sets the color that is used for a certain user group.
    * If the given group is not defined, this call will be ignored.
    */
  public void setColor( int groupID, Color color )
  {
    styleTable.setColor( groupID, color );
  } // setColor()
  
  /** Returns the color that is used for a certain user group, or null
    * if no such group exists.
    */
  public Color getColor( int groupID )
  {
    return styleTable.getColor( groupID );
  } // getColor()
  
  /** Sets the background color that is used for a certain user group.
    * If the given group is not defined, this call will be ignored.
    */
  public void setBackgroundColor( int groupID, Color color )
  {
    styleTable.setBackgroundColor( groupID, color );
  } // setBackgroundColor()
  
  /** Returns the background color that is used for a certain user group,
    * or null if no such group exists.
    */
  public Color getBackgroundColor( int groupID )
  {
    return styleTable.getBackgroundColor( groupID );
  } // getBackgroundColor()

  /** Sets the border color that is used for a certain user group.
    * If the given group is not defined, this call will be ignored.
    */
  public void setBorderColor( int groupID, Color color )
  {
    styleTable.setBorderColor( groupID, color );
  } // setBorderColor()
  
  /** Returns the border color that is used for a certain user group,
    * or null if no such group exists.
    */
  public Color getBorderColor( int groupID )
  {
    return styleTable.getBorderColor( groupID );
  } // getBorderColor()

  /** Assigns a color to all user groups that are currently defined. */
  public void setColorForAllUserGroups( Color color )
  {
    styleTable.setColorForAllGroups( color );
  } // setColorForAllUserGroups()

  /** Assigns a background color to all user groups that are currently defined.
    * 
    * @param color  a color object, or null
    */
  public void setBackgroundColorForAllUserGroups( Color color )
  {
    styleTable.setBackgroundColorForAllGroups( color );
  } // setBackgroundColorForAllUserGroups()

  /** Assigns a border color to all user groups that are currently defined. */
  public void setBorderColorForAllUserGroups( Color color )
  { 
    styleTable.setBorderColorForAllGroups( color );
  } // setBorderColorForAllUserGroups()

  /**
   * Copies foreground, background and border colors only for indexes both tables have. For
   * example, 8 source groups into a 5-group table copy groups 0 to 4. A null provider is ignored.
   */
  public void setAllStyles( CoreCommentListStyleRange provider )
  {
    if( provider != null )
    {
      styleTable.copyFrom( provider.styleTable );
    }
  } // setAllStyles()

  // comment style retrieval ////////
  
  /** Returns the text color currently associated with the given comment,
    * or null if no text color has been associated.
    *
    * @param comment  a comment section, or null
    * @return a color object, or null
    */
  public Color getColorByComment( NodeRange comment )
  {
    // getColorIndex gives -1 without a view, and the table answers null for that index.
    return (comment != null) ? styleTable.getColor( getColorIndex( comment ) ) : null;
  } // getColorByComment()
  
  /** Returns the background color currently associated with the given comment.
    * This method may return null.
    *
    * @param comment  a comment section, or null
    * @return a color object, or null
    */
  public Color getBackgroundColorByComment( NodeRange comment )
  {
    return (comment != null) ? styleTable.getBackgroundColor( getColorIndex( comment ) ) : null;
  } // getBackgroundColorByComment()
  
  /** Returns the border color currently associated with the given comment,
    * falling back to its text color. This method may return null.
    *
    * @param comment  a comment section, or null
    * @return a color object, or null
    */
  public Color getBorderColorByComment( NodeRange comment )
  {
    if( comment != null )
    {
      int groupIndex = getColorIndex( comment );
      Color color = styleTable.getBorderColor( groupIndex );
      // A group without a border color falls back to its text color, so the result is null only if
      // both are unset.
      return (color != null) ? color : styleTable.getColor( groupIndex );
    }
    else
    {
      return null;
    }
  } // getBorderColorByComment()
  
  /** Returns a TextStyle that modifies the appearance of the given comment
    * in the document view. This method may return null.
    *
    * @param comment  a comment section, or null
    * @return a style instance, or null
    */
  public TextStyle getAnnotatorByComment( NodeRange comment )
  {
    return (comment != null) ? styleTable.getAnnotator( getColorIndex( comment ) ) : null;
  } // getAnnotatorByComment()
  
  /** Returns the group index of a comment's user group, or -1 if not found. */
  int getColorIndex( NodeRange comment )
  {
    GroupCounter groupCounter = getLayoutContext();
    // Groups are keyed by author text, and a comment without author text is looked up with a null
    // key.
    return (groupCounter != null) ? groupCounter.getGroup( getCommentStyleKey( comment ) ) : -1;
  }
  
  private String getCommentStyleKey( NodeRange comment )
  {
    if( commentList != null )
    {
      CommentConfig commentConfig = commentList.getCommentConfig();
      if( commentConfig != null )
      {
        String authorKey = commentConfig.getAuthor( comment );
        // The author is used only if it has text; otherwise the method falls through to null.
        if( TextUtils.hasText( (CharSequence)authorKey ) )
        {
          return authorKey;
        }
      }
    }
    return null;
  } // getCommentStyleKey()
  
  // VALIDATION //////////////////////////////////////////////////////////////////////////
  
  /** Validates this StyleRange object, loading the list of comments, if any.
    * This method has an effect only if the object has not yet been validated,
    * or after an event by which a revalidation of the model and of any
    * layout information is required, such as the comment list having been
    * reloaded, or the comment annotation modes having been changed.
    */
  public final void validate()
  {
    // Needs both a bound host (colorProvider) and a comment list. Until then the flag stays false,
    // and every box change tries again.
    if( !validated )
    {
      if( (colorProvider != null) && (commentList != null) )
      {
        updateCommentsPresent();
        // The range list is handed to the highlighter again on every successful validation.
        colorProvider.setRanges( rangeList );
        validated = true;
      }
    }
  } // validate()
  
  
  /** Invalidates this object, thus forcing it to be revalidated
    * with the next call to {@linkplain #validate()}.
    */
  protected void invalidateStyleRange()
  {
    // Only clears the flag; the actual work happens on the next validate().
    if( validated )
    {
      validated = false;
    }
  } // invalidateStyleRange()
  
  // layout container highlight support //////////////////////////////////////////////////
  
  final NodeRange findCommentForBox( LayoutBox box )
  {
    if( commentList != null )
    {
      CommentConfig commentConfig = commentList.getCommentConfig();
      if( commentConfig != null )
      {
        // Finds the node matched by the comment filter for this box, then asks the list for the
        // section of that node.
        Node container = box.findNodeByFilter( commentConfig.getUidFilter(), true, false );
        return commentList.getSection( container );
      } // if
    } // if commentList != null
    return null;
  } // findCommentForBox()

  public final Collection getComments( LayoutBox box, Collection collection )
  {
    if( commentList != null )
    {
      commentCollector.setCollection( collection );
      // Adds to the caller's collection. If null is passed, an ArrayList is created on the first
      // comment, so null comes back when the box holds no comment.
      commentList.iterate( box.createRange(), commentCollector, false, RangeLocation.BEFORE_AFTER, BoundaryRelation.PRECEDING );
      return commentCollector.collected;
    }
    return collection;
  } // getComments()
  
  final NodeRange findCommentInRange( LayoutBox box, Range range )
  {
    if( (commentList != null) && !isChangeRelatedBox( box ) )
    {
      commentFinder.reset();
      // A null range falls back to the whole range of the box.
      commentList.iterate( (range != null) ? range : box.createRange(), commentFinder, false, RangeLocation.BEFORE_AFTER, BoundaryRelation.PRECEDING );
      return commentFinder.bestComment;
    } // if commentList != null
    return null;
  } // findCommentInRange()
  
  /**
   * Every comment ranks 0, so CommentFinder keeps the first comment the iteration reports.
   */
  final int getCommentPriority( NodeRange comment, CommentConfig commentConfig )
  {
    return 0;
  }
  
  // INTERNALS ///////////////////////////////////////////////////////////////////////////
  
  /** Returns the view of the host for which this object has been configured. */
  private ViewRoot getDocumentView()
  {
    return host.getView();
  } // getDocumentView()
  
  private GroupCounter getLayoutContext()
  {
    ViewRoot docView = getDocumentView();
    return (docView != null) ? docView.getGroupCounter() : null;
  } // getLayoutContext()

  // comment bubbles ///////////////////////////////////////////////////////////
  
  /** Updates the internal flag whether the current document contains comments */
  private void updateCommentsPresent()
  {
    // True only in bubble mode with a non-empty comment list; the view reads this flag through its
    // bubble flags.
    commentsPresent.setBooleanValue( (displayMode == MODE_BUBBLE) && (commentList != null) && (commentList.getSize() > 0) );
  } // updateCommentsPresent()
  
  /** Returns always false; subclasses may override this method. */
  protected boolean isChangeRelatedBox( LayoutBox box )
  {
    // Boxes for which this returns true get no comment from findCommentInRange, and so no comment
    // styling.
    return false;
  } // isChangeRelatedBox()
  
  // INNER CLASSES ///////////////////////////////////////////////////////////////////////
  
  final class StyleSheetListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
      // The casts require the "styleSheet" property to carry CSSStyleSheetImpl values or null.
      CSSStyleSheetImpl prev = (CSSStyleSheetImpl)event.getOldValue();
      CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl)event.getNewValue();
      
      if( styleSheet != null )
      {
        styleSheet.setTitle( CoreCommentListStyleRange.STYLE_SHEET_TITLE );
      }
      // Old rules are cleared only if a previous sheet existed. Then the rules whose RO_ID matches
      // each class are collected from the new sheet.
      if( prev != null )
      {
        bubbleStyles.clearRules();
        inlineStyles.clearRules();
      }
      if( styleSheet != null )
      {
        inlineStyles.setRules( styleSheet, CssProperty.RO_ID.toString(), INLINE_COMMENT_CLASS );
        bubbleStyles.setRules( styleSheet, CssProperty.RO_ID.toString(), BUBBLE_COMMENT_CLASS );
      }
    } // propertyChange()
  } // inner class StyleSheetListener
   
  /** Collects all comments passed to it. */
  final class CommentCollector implements MarkMatcher
  {
    Collection collected;
    public void setCollection( Collection collection )
    {
      collected = collection;
    }
    @Override
    public boolean matches(NodeRange comment)
    {
      // Created lazily, so a null collection stays null until the first comment.
      if( collected == null )
      {
        collected = new ArrayList();
      }
      collected.add( comment );
      // Returns false for every comment; the section is only recorded.
      return false;
    }
  } // inner class CommentCollector
  
  /** Keeps the comment with the highest priority passed to it. */
  final class CommentFinder implements MarkMatcher
  {                                                                                                       
    NodeRange bestComment;
    int bestPriority;
    CommentConfig commentConfig;

    public void reset()
    {
      bestComment = null;
      // Starting below 0 lets the first priority-0 comment win. Ties keep the earlier comment.
      bestPriority = -1;
      commentConfig = commentList.getCommentConfig();
    }
    
    @Override
    public boolean matches(NodeRange comment)    
    {
      int priority = getCommentPriority( comment, commentConfig );
      if( priority > bestPriority )
      {
        bestPriority = priority;
        bestComment = comment;
      }
      return false;
    }
  } // inner class CommentFinder
  
  // LISTENERS ///////////////////////////////////////////////////////////////////////////
  
  final class ColorStyleProvider extends Highlighter
  {
    @Override
    public Color getForeground( LayoutBox box )
    {
      // Each getter here gives null in disabled mode and for boxes that isEnabled excludes.
      if( !isDisabledMode() && isEnabled( box ) )
        return getColorByComment( findCommentInRange( box, null ) );
      return null;
    }
    @Override
    public Color getBackground( LayoutBox box )
    {
      if( !isDisabledMode() && isEnabled( box ) )
        return getBackgroundColorByComment( findCommentInRange( box, null ) );
      return null;
    }
    @Override
    protected Color getHighlightColor( LayoutBox box )
    {
      if( !isDisabledMode() && isEnabled( box ) )
        return getColorByComment( findCommentInRange( box, null ) );
      return null;
    }
    @Override
    public TextStyle createEffect( LayoutBox box, Range range )
    {
      if( !isDisabledMode() && isEnabled( box ) )
        return getAnnotatorByComment( findCommentInRange( box, range ) );
      return null;
    }
    @Override
    protected boolean isEnabled( LayoutBox box )
    {
      // Inline boxes are cast to InlineTextBox. Excluded are inline boxes in layout order and
      // every box with a containing block.
      return !((box.isInline()) && ((InlineTextBox)box).isInLayoutOrder()) &&
        !box.hasContainingBlock();
    }
  } // inner class ColorStyleProvider

  /** Range list over the comment sections, handed to the highlighter. */
  final class SectionRangeListExt extends SectionRangeList
  {
    public SectionRangeListExt()
    {
      super( RangeLocation.AFTER_BEFORE );
    } // constructor
  } // inner class SectionRangeListExt

  /** Resolver for the comment color key */
  final class ColorValueProvider implements ColorResolver
  {
    @Override
    public Color resolveColor( CssValueExt property, LayoutBox box )
    {
      // Backs COLOR_PROPERTY_KEY, so CSS values using that key resolve to the color of the comment
      // containing the box.
      return getColorByComment( findCommentForBox( box ) );
    } // resolveColor()
  } // inner class ColorValueProvider

  /** Resolver for the comment background color key */
  final class BackgroundColorValueProvider implements ColorResolver
  {
    @Override
    public Color resolveColor( CssValueExt property, LayoutBox box )
    {
      return getBackgroundColorByComment( findCommentForBox( box ) );
    } // resolveColor()
  } // inner class BackgroundColorValueProvider

  /** Resolver for the comment border color key */
  final class BorderColorValueProvider implements ColorResolver
  {
    @Override
    public Color resolveColor( CssValueExt property, LayoutBox box )
    {
      return getBorderColorByComment( findCommentForBox( box ) );
    } // resolveColor()
  } // inner class BorderColorValueProvider
  
  /** Revalidates the style range on box changes. */
  final class StyleChangeListener implements BoxListener
  {
    @Override
    public void onChange( FlagBits changeFlags )
    {
      // validate() returns at once when already validated, so firing on every change costs little.
      validate();
    } // onChange()
  } // inner class StyleChangeListener
   
  /** Invalidates the style range whenever the range list changes. */
  final class StyleListDataListener implements ListDataListener
  {
    @Override
    public void intervalAdded( ListDataEvent event )
    {
      // Any change of the range list forces a revalidation.
      invalidateStyleRange();
    }
    @Override
    public void intervalRemoved( ListDataEvent event )
    {
      invalidateStyleRange();
    }
    @Override
    public void contentsChanged( ListDataEvent event )
    {
      invalidateStyleRange();
    }
  } // inner class StyleListDataListener
} // CoreCommentListStyleRange
