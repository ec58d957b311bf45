/*
 * Describes one kind of annotated section in a DOM document. It extends the section settings with
 * the names of the author, date, text and type attributes, the local name of the body element, and
 * the location that selects whether those attributes are read from a section's start node or its
 * end node. Comparators and filters built on a config read values through it, so they sort or
 * select Section objects by those attribute values. Equality and the cached hash cover every
 * field, so two configs built with the same arguments are interchangeable.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObjectFilter;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * CommentConfig
 *
 */
public class CommentConfig extends SectionConfig {

  /**
   * Values for location; getNode reads attributes only for START and END.
   */
  public static final int PROPERTY_UNDEFINED	= 0x0;
  public static final int PROPERTY_START	    = 0x1;
  public static final int PROPERTY_END	  		= 0x2;


  //Default Configurations

  public static final CommentConfig COMMENT = new CommentConfig(
        "http://www.docreview.example/review",
        "ro",
        "commentstart",
        "commentend",
        "uid",
        PROPERTY_END,
        "author",
        "date",
        "text",
        "type",
        "commentbody"
  );

  /**
   * This preset and COMMENT differ only in their start, end and body element names; both read
   * properties from the end node.
   */
  public static final CommentConfig ANNOTATION = new CommentConfig(
        "http://www.docreview.example/review",
        "ro",
        "annotationstart",
        "annotationend",
        "uid",
        PROPERTY_END,
        "author",
        "date",
        "text",
        "type",
        "annotationbody"
  );


  //Attributes

  private final int location; // PROPERTY_*
  private final String authorAttrName;
  /**
   * This cache and the other comparator caches are filled on first request and then reused, so
   * each config hands out one shared instance of each.
   */
  private AuthorComparator authorComparatorCache;
  private final String dateAttrName;
  private final String textAttrName;
  private TextComparator textComparatorCache;
  private final String typeAttrName;
  private TypeComparator typeComparatorCache;
  private final String bodyName;
  /**
   * Zero means the hash has not been computed yet; hashCode fills it on first call.
   */
  private int hash;


  //Constructors


  public CommentConfig( final String namespaceUri,
                        final String preferredPrefix,
                        final String elementStartName,
                        final String elementEndName,
                        final String elementUidName,
                        final int location,
                        final String authorAttrName,
                        final String dateAttrName,
                        final String textAttrName,
                        final String typeAttrName,
                        final String bodyName ) {
    // Namespace, prefix, start, end and uid names belong to the superclass and take part in its
    // equals and hashCode.
    super( namespaceUri, preferredPrefix, elementStartName, elementEndName, elementUidName );

    this.location = location;
    this.authorAttrName = authorAttrName;
    this.dateAttrName = dateAttrName;
    this.textAttrName = textAttrName;
    this.typeAttrName = typeAttrName;
    this.bodyName = bodyName;
  }


  //Accessors : Basic

  public final int getLocation( ) {
    return location;
  }

  private final Node getNode( final Section section ) {
    final Node result;
    // Chooses which end of the section carries the attributes; UNDEFINED or any other value yields
    // null, which the find methods then receive.
    switch ( location ) {
      case PROPERTY_START : {
        result = section.getStartNode( );
        break;
      }
      case PROPERTY_END : {
        result = section.getEndNode( );
        break;
      }
      default : {
        result = null;
      }
    }
    return result;
  }

  public final String getAuthorAttrName( ) {
    return authorAttrName;
  }

  /**
   * A null section gives null without touching the DOM; otherwise the attribute is looked up on
   * the node chosen by location.
   */
  public final String getAuthor( final Section section ) {
    final String result;
    if ( section != null ) {
      result = getAuthorValue( getNode( section ) );
    } else {
      result = null;
    }
    return result;
  }

  public final String getAuthorValue( final Node comment ) {
    final String result;
    final Attr property = findAuthorAttr( comment );
    // A missing attribute gives null, which the comparators sort first and the filters treat as a
    // non-match.
    if ( property != null ) {
      result = property.getValue( );
    } else {
      result = null;
    }
    return result;
  }

  public final Attr findAuthorAttr( final Node parentProperty ) {
    // The attribute is looked up in the config's namespace under the configured author name.
    return DomUtil.findAttribute( parentProperty, getNamespaceUri( ), authorAttrName, true );
  }

  public final CommentConfig.AuthorComparator getAuthorComparator( ) {
    // Lazy cache: several callers share one comparator, and it compares equal to any comparator
    // built on an equal config.
    if ( authorComparatorCache == null ) {
      authorComparatorCache = new AuthorComparator( this );
    }
    return authorComparatorCache;
  }

  public final String getDateAttrName( ) {
    return dateAttrName;
  }

  public final String getDate( final Section section ) {
    final String result;
    if ( section != null ) {
      // Returns the raw attribute text; parsing into a Date happens only in DateComparator and
      // DateRangeFilter.
      result = getDateValue( getNode( section ) );
    } else {
      result = null;
    }
    return result;
  }

  public final String getDateValue( final Node comment ) {
    final String result;
    final Attr property = findDateAttr( comment );
    if ( property != null ) {
      result = property.getValue( );
    } else {
      result = null;
    }
    return result;
  }

  public final Attr findDateAttr( final Node parentProperty ) {
    return DomUtil.findAttribute( parentProperty, getNamespaceUri( ), dateAttrName, true );
  }

  public final CommentConfig.DateComparator createDateComparator( final DateFormat dateFormat, final Map cache ) {
    // Not cached, because each comparator is tied to the given format and cache map.
    return new DateComparator( this, dateFormat, cache );
  }

  public final String getTextAttrName( ) {
    return textAttrName;
  }

  public final String getText( final Section section ) {
    final String result;
    if ( section != null ) {
      result = getTextValue( getNode( section ) );
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Same pattern as the author lookup, using the text attribute name.
   */
  public final String getTextValue( final Node comment ) {
    final String result;
    final Attr property = findTextAttr( comment );
    if ( property != null ) {
      result = property.getValue( );
    } else {
      result = null;
    }
    return result;
  }

  public final Attr findTextAttr( final Node parentProperty ) {
    return DomUtil.findAttribute( parentProperty, getNamespaceUri( ), textAttrName, true );
  }

  public final CommentConfig.TextComparator getTextComparator( ) {
    if ( textComparatorCache == null ) {
      textComparatorCache = new TextComparator( this );
    }
    return textComparatorCache;
  }


  public final String getTypeAttrName( ) {
    return typeAttrName;
  }

  /**
   * Same pattern as the author lookup, using the type attribute name.
   */
  public final String getType( final Section section ) {
    final String result;
    if ( section != null ) {
      result = getTypeValue( getNode( section ) );
    } else {
      result = null;
    }
    return result;
  }

  public final String getTypeValue( final Node comment ) {
    final String result;
    final Attr property = findTypeAttr( comment );
    if ( property != null ) {
      result = property.getValue( );
    } else {
      result = null;
    }
    return result;
  }

  public final Attr findTypeAttr( final Node parentProperty ) {
    return DomUtil.findAttribute( parentProperty, getNamespaceUri( ), typeAttrName, true );
  }

  public final CommentConfig.TypeComparator getTypeComparator( ) {
    if ( typeComparatorCache == null ) {
      typeComparatorCache = new TypeComparator( this );
    }
    return typeComparatorCache;
  }



  public final String getBodyName( ) {
    return bodyName;
  }

  public final boolean isBody( final Node element ) {
    // Matches by namespace and local name only, so any prefix is accepted; a null node is never a
    // body.
    return (
        element != null
        &&
        getNamespaceUri( ).equals( element.getNamespaceURI( ) )
        &&
        bodyName.equals( DomUtil.getLocalName( element ) )
    );
  }

  // Object implementation

  @Override
  public boolean equals( final Object o1 ) {
    // Checks the type first, then the superclass fields, then this class's own fields, stopping at
    // the first mismatch.
    boolean isEqual = ( o1 instanceof CommentConfig );
    if ( isEqual ) {
      isEqual = super.equals( o1 );
      if ( isEqual ) {
        final CommentConfig other = ( CommentConfig ) o1;
        isEqual = (
          other.location == location
          &&
          GeneralUtils.isEqual( other.authorAttrName, authorAttrName )
          &&
          GeneralUtils.isEqual( other.dateAttrName, dateAttrName )
          &&
          GeneralUtils.isEqual( other.textAttrName, textAttrName )
          &&
          GeneralUtils.isEqual( other.typeAttrName, typeAttrName )
          &&
          GeneralUtils.isEqual( other.bodyName, bodyName )
        );
      }
    }
    return isEqual;
  }

  @Override
  public int hashCode( ) {
    // Computed once and stored; the fields it uses are final, so the stored value stays valid.
    if ( hash == 0 ) {
      hash = super.hashCode( );
      // Each step multiplies by 2011 and adds the next part; location END adds 683 × 2 = 1366
      // here. Null names are skipped, not mixed in as zero.
      hash = 2011 * hash + 683 * location;
      if ( authorAttrName != null ) {
        hash = 2011 * hash + authorAttrName.hashCode( );
      }
      if ( dateAttrName != null ) {
        hash = 2011 * hash + dateAttrName.hashCode( );
      }
      if ( textAttrName != null ) {
        hash = 2011 * hash + textAttrName.hashCode( );
      }
      if ( typeAttrName != null ) {
        hash = 2011 * hash + typeAttrName.hashCode( );
      }
      if ( bodyName != null ) {
        hash = 2011 * hash + bodyName.hashCode( );
      }
    }
    return hash;
  }

  
  // SectionConfig overrides

  @Override
  protected void appendFields( final StringBuffer buffer ) {
    // Writes this class's fields, then a comma, then hands the buffer to the superclass for its
    // own fields.
    buffer.append( "authorAttrName=\"" );
    buffer.append( authorAttrName );
    buffer.append( "\"" );
    buffer.append( ",dateAttrName=\"" );
    buffer.append( dateAttrName );
    buffer.append( "\"" );
    buffer.append( ",textAttrName=\"" );
    buffer.append( textAttrName );
    buffer.append( "\"" );
    buffer.append( ",typeAttrName=\"" );
    buffer.append( typeAttrName );
    buffer.append( "\"" );
    buffer.append( ",bodyName=\"" );
    buffer.append( bodyName );
    buffer.append( "\"" );
    buffer.append( ",propertyLocation=\"" );
    buffer.append( locationName( location ) );
    buffer.append( "\"," );
    super.appendFields( buffer );
  }

  /**
   * Gives a readable name for toString; any value outside the three constants gives null.
   */
  private static String locationName( final int location ) {
    final String result;
    switch ( location ) {
      case PROPERTY_UNDEFINED : {
        result = "UNDEFINED";
        break;
      }
      case PROPERTY_START : {
        result = "START";
        break;
      }
      case PROPERTY_END : {
        result = "END";
        break;
      }
      default : {
        result = null;
      }
    }
    return result;
  }


  //Helper Classes

  public static final class AuthorComparator implements Comparator {

    private final CommentConfig config;

    public AuthorComparator( final CommentConfig config ) {
      this.config = config;
    }

    @Override
    public int compare( final Object o1, final Object o2 ) {
      // The casts require both arguments to be Section objects or null.
      final String author1 = config.getAuthor( ( Section ) o1 );
      final String author2 = config.getAuthor( ( Section ) o2 );
      final int result;
      // A missing author sorts before any author, and two missing authors are equal. For example
      // null against "b" gives -1, and "a" against "b" gives a negative value from
      // String.compareTo.
      if ( author1 == null ) {
        if ( author2 == null ) {
          result = 0;
        } else {
          result = -1;
        }
      } else if ( author2 == null ) {
        result = 1;
      } else {
        result = author1.compareTo( author2 );
      }
      return result;
    }

    @Override
    public boolean equals( final Object other ) {
      // Equal when the other object is an AuthorComparator over an equal config, so separately
      // built comparators compare equal.
      return other == this || other instanceof CommentConfig.AuthorComparator && GeneralUtils.isEqual( ( ( AuthorComparator ) other ).config, config );
    }
  }

  public static final class TextComparator implements Comparator {

    private final CommentConfig config;

    public TextComparator( final CommentConfig config ) {
      this.config = config;
    }

    @Override
    public int compare( final Object o1, final Object o2 ) {
      // Same ordering rule as AuthorComparator: null text sorts first, otherwise natural String
      // order.
      final String text1 = config.getText( ( Section ) o1 );
      final String text2 = config.getText( ( Section ) o2 );
      final int result;
      if ( text1 == null ) {
        if ( text2 == null ) {
          result = 0;
        } else {
          result = -1;
        }
      } else if ( text2 == null ) {
        result = 1;
      } else {
        result = text1.compareTo( text2 );
      }
      return result;
    }

    @Override
    public boolean equals( final Object other ) {
      return other == this || other instanceof CommentConfig.TextComparator && GeneralUtils.isEqual( ( ( TextComparator ) other ).config, config );
    }
  }

  public static final class TypeComparator implements Comparator {

    private final CommentConfig config;

    public TypeComparator( final CommentConfig config ) {
      this.config = config;
    }

    @Override
    public int compare( final Object o1, final Object o2 ) {
      // Same ordering rule as AuthorComparator, applied to the type attribute.
      final String type1 = config.getType( ( Section ) o1 );
      final String type2 = config.getType( ( Section ) o2 );
      final int result;
      if ( type1 == null ) {
        if ( type2 == null ) {
          result = 0;
        } else {
          result = -1;
        }
      } else if ( type2 == null ) {
        result = 1;
      } else {
        result = type1.compareTo( type2 );
      }
      return result;
    }

    @Override
    public boolean equals( final Object other ) {
      return other == this || other instanceof CommentConfig.TypeComparator && GeneralUtils.isEqual( ( ( TypeComparator ) other ).config, config );
    }
  }

  public static final class DateComparator implements Comparator {

    private final CommentConfig config;
    private final DateFormat dateFormat;
    private final Map dateCache;

    public DateComparator( final CommentConfig config, final DateFormat dateFormat, final Map dateCache ) {
      this.config = config;
      this.dateFormat = dateFormat;
      this.dateCache = dateCache;
    }

    @Override
    public int compare( final Object o1, final Object o2 ) {
      final String dateText1 = config.getDate( ( Section ) o1 );
      // Text that is missing or cannot be parsed becomes null, so such sections sort before every
      // dated one.
      final Date date1 = dateText1 != null ? getCachedDate( dateText1 ) : null;
      final String dateText2 = config.getDate( ( Section ) o2 );
      final Date date2 = dateText2 != null ? getCachedDate( dateText2 ) : null;
      final int result;
      if ( date1 == null ) {
        if ( date2 == null ) {
          result = 0;
        } else {
          result = -1;
        }
      } else if ( date2 == null ) {
        result = 1;
      } else {
        result = date1.compareTo( date2 );
      }
      return result;
    }

    private Date getCachedDate( final String dStr ) {
      Date result;
      // The map is supplied by the caller and filled as date strings are seen, so a map shared
      // between comparators and filters saves repeated parsing.
      if ( dateCache != null ) {
        result = ( ( Date ) dateCache.get( dStr ) );
        if ( result == null ) {
          final Date date = parseDate( dStr );
          result = date;
          dateCache.put( dStr, date );
        }
      } else {
        result = parseDate( dStr );
      }
      return result;
    }

    private Date parseDate( final String dStr ) {
      Date result;
      try {
        // A ParseException becomes null instead of propagating out of compare.
        result = dateFormat.parse( dStr );
      } catch ( ParseException e ) {
        result = null;
      }
      return result;
    }

    @Override
    public boolean equals( final Object other ) {
      if ( other == this ) {
        return true;
      } else if ( other instanceof CommentConfig.DateComparator ) {
        final CommentConfig.DateComparator dateComparator = ( DateComparator ) other;
        // The cache is compared by identity, while config and format use value equality.
        return ( ( dateComparator.dateCache == dateCache ) && GeneralUtils.isEqual( dateComparator.config, config ) && GeneralUtils.isEqual( dateComparator.dateFormat, dateFormat ) );
      } else {
        return false;
      }
    }
  }

  /**
   * Accepts sections whose text attribute equals one given string, or is contained in a given set.
   * The inverted flag flips every result.
   */
  public static final class TextFilter implements NodeAcceptor, ObjectFilter {

    private final CommentConfig config;
    private final String text;
    private final Set texts;
    private final boolean inverted;

    public TextFilter( final CommentConfig config, final String text, final boolean inverted ) {
      this.config = config;
      this.text = text;
      this.texts = null;
      this.inverted = inverted;
    }

    public TextFilter( final CommentConfig config, final Set texts, final boolean inverted ) {
      this.config = config;
      this.text = null;
      this.texts = texts;
      this.inverted = inverted;
    }

    @Override
    public boolean accept( final Section section ) {
      final boolean result;
      // The XOR applies the flag: with text "x" and inverted true, a section whose text is "y"
      // gives true ^ false = true.
      if ( text != null ) {
        result = inverted ^ text.equals( config.getText( section ) );
      } else if ( texts != null ) {
        result = inverted ^ texts.contains( config.getText( section ) );
      } else {
        // With neither a text nor a set, every section gets the same answer: the inverted flag
        // itself.
        result = inverted;
      }
      return result;
    }

    @Override
    public boolean accept( final Object o1 ) {
      // Bridges the ObjectFilter interface; the argument must be a Section or null.
      return accept( ( Section ) o1 );
    }


    // Object overrides

    @Override
    public String toString( ) {
      // Only the form in use, a single text or a set, is printed, followed by the config.
      final StringBuffer buffer = new StringBuffer( );
      buffer.append( GeneralUtils.getClassSimpleName( getClass( ) ) );
      buffer.append( "[inverted=\"" );
      buffer.append( inverted );
      buffer.append( "\"" );
      if ( text != null ) {
        buffer.append( ",text=\"" );
        buffer.append( text );
        buffer.append( "\"" );
      }
      if ( texts != null ) {
        buffer.append( ",texts=" );
        buffer.append( texts );
      }
      buffer.append( ",commentConfig=" );
      buffer.append( config );
      buffer.append( "]" );
      return buffer.toString( );
    }
  }

  /**
   * Same shape as TextFilter but matches on the author attribute; results are flipped only when
   * the inverted flag is true.
   */
  public static final class InvertedAuthorFilter implements NodeAcceptor, ObjectFilter {

    private final CommentConfig config;
    private final String author;
    private final Set authors;
    private final boolean inverted;

    public InvertedAuthorFilter( final CommentConfig config, final String author, final boolean inverted ) {
      this.config = config;
      this.author = author;
      this.authors = null;
      this.inverted = inverted;
    }

    public InvertedAuthorFilter( final CommentConfig config, final Set authors, final boolean inverted ) {
      this.config = config;
      this.author = null;
      this.authors = authors;
      this.inverted = inverted;
    }

    @Override
    public boolean accept( final Section section ) {
      final boolean result;
      if ( author != null ) {
        // With author "a" and inverted false, a section by "a" gives false ^ true = true, and one
        // with no author gives false.
        result = inverted ^ author.equals( config.getAuthor( section ) );
      } else if ( authors != null ) {
        result = inverted ^ authors.contains( config.getAuthor( section ) );
      } else {
        result = inverted;
      }
      return result;
    }

    @Override
    public boolean accept( final Object o1 ) {
      return accept( ( Section ) o1 );
    }


    // Object overrides

    @Override
    public String toString( ) {
      final StringBuffer buffer = new StringBuffer( );
      buffer.append( GeneralUtils.getClassSimpleName( getClass( ) ) );
      buffer.append( "[inverted=\"" );
      buffer.append( inverted );
      buffer.append( "\"" );
      if ( author != null ) {
        buffer.append( ",author=\"" );
        buffer.append( author );
        buffer.append( "\"" );
      }
      if ( authors != null ) {
        buffer.append( ",authors=" );
        buffer.append( authors );
      }
      buffer.append( ",commentConfig=" );
      buffer.append( config );
      buffer.append( "]" );
      return buffer.toString( );
    }
  }

  /**
   * Accepts sections whose parsed date falls within startDate and endDate, with both bounds
   * included. It uses the same optional string-to-date cache as DateComparator.
   */
  public static final class DateRangeFilter implements NodeAcceptor, ObjectFilter {

    private final CommentConfig config;
    private final DateFormat dateFormat;
    private final Date startDate;
    private final Date endDate;
    private final Map dateCache;
    private final boolean inverted;

    public DateRangeFilter( final CommentConfig config, final DateFormat dateFormat, final Date startDate, final Date endDate, final Map dateCache, final boolean inverted ) {
      this.config = config;
      this.dateFormat = dateFormat;
      this.startDate = startDate;
      this.endDate = endDate;
      this.dateCache = dateCache;
      this.inverted = inverted;
    }

    @Override
    public boolean accept( final Section section ) {
      final String dStr = config.getDate( section );
      final boolean result;
      if ( dStr != null ) {
        final Date date = getCachedDate( dStr );
        // Both bounds are inclusive: with a range from the 1st to the 10th, a date on the 10th
        // compares 0 with endDate and is accepted. A string that cannot be parsed counts as
        // outside the range.
        result = inverted ^ ( date != null && date.compareTo( startDate ) >= 0 && date.compareTo( endDate ) <= 0 );
      } else {
        // A section without a date attribute is treated as outside the range, so it is accepted
        // only when the filter is inverted.
        result = inverted;
      }
      return result;
    }

    @Override
    public boolean accept( final Object o1 ) {
      return accept( ( Section ) o1 );
    }

    /**
     * Same lookup as DateComparator.getCachedDate, so both can share one map keyed by the raw date
     * string.
     */
    private Date getCachedDate( final String dStr ) {
      Date result;
      if ( dateCache != null ) {
        result = ( ( Date ) dateCache.get( dStr ) );
        if ( result == null ) {
          final Date date = parseDate( dStr );
          result = date;
          dateCache.put( dStr, date );
        }
      } else {
        result = parseDate( dStr );
      }
      return result;
    }

    private Date parseDate( final String dStr ) {
      Date result;
      try {
        result = dateFormat.parse( dStr );
      } catch ( ParseException e ) {
        result = null;
      }
      return result;
    }

    // Object overrides

    @Override
    public String toString( ) {
      // Prints the format, both bounds, the config and the cache map.
      final StringBuffer buffer = new StringBuffer( );
      buffer.append( GeneralUtils.getClassSimpleName( getClass( ) ) );
      buffer.append( "[inverted=\"" );
      buffer.append( inverted );
      buffer.append( "\"" );
      buffer.append( ",dateFormat=" );
      buffer.append( dateFormat );
      buffer.append( ",startDate=" );
      buffer.append( startDate );
      buffer.append( ",endDate=" );
      buffer.append( endDate );
      buffer.append( ",commentConfig=" );
      buffer.append( config );
      buffer.append( ",dateCache=" );
      buffer.append( dateCache );
      buffer.append( "\"]" );
      return buffer.toString( );
    }

  }

}
