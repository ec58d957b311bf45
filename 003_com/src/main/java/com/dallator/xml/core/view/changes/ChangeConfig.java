package com.dallator.xml.core.view.changes;

import com.dallator.util.ChainedComparator;
import com.dallator.util.ClassNames;
import com.dallator.util.ObjectFilter;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.NodeUtils;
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
 * Specialization of SectionConfig that stores information on how to deal with the change data
 * attributes. It also takes care of the filters and comparators.
 *
 */
public class ChangeConfig extends SectionConfig {
  /**
   * The constructor rejects LOCATION_UNDEFINED; only START and END are valid.
   */
  public static final int LOCATION_UNDEFINED = 0;
  public static final int LOCATION_START = 1;
  public static final int LOCATION_END = 2;
  
  /**
   * Default configuration for the standard change markup.
   */
  public static final ChangeConfig DEFAULT = new ChangeConfig("http://www.vendor.example/review",
      "ro", "changestart", "changeend",
      "uid", LOCATION_START, "author", "date", "type");
  
  /** Start or end */
  private final int propertyLocation;
  
  /** Attribute name for reading and writing author property */
  private final String authorAttrName;
  
  /** AuthorComparator instance for this config */
  private AuthorComparator authorComparator;
  
  /** Comparator instance for sorting by author for this config */
  private ChainedComparator authorSortOrder;

  /** Attribute name for reading and writing date property */
  private final String dateAttrName;

  /** Attribute name for reading and writing type property */
  private final String typeAttrName;
  
  /** TypeComparator instance for this config */
  private TypeComparator typeComparator;
  
  /** Comparator instance for sorting by type for this config */
  private ChainedComparator typeSortOrder;

  /** Cached hashcode */
  private int cachedHash;
  
  /**
   * Constructs a new ChangeConfig instance.
   */
  public ChangeConfig(String namespaceURI, String namespacePrefix, String startName, String endName,
      String uidName, int propertyLocation, String authorAttrName, String dateAttrName, String typeAttrName) {
    // Only the location and the three attribute names are checked here.
    super(namespaceURI, namespacePrefix, startName, endName, uidName);
    if (!isValidLocation(propertyLocation)) {
      throw new IllegalArgumentException("invalid property location");
    }
    // Make sure none of the attr names are null
    if (authorAttrName == null) {
      throw new IllegalArgumentException("authorAttrName may not be null");
    }
    if (dateAttrName == null) {
      throw new IllegalArgumentException("dateAttrName may not be null");
    }
    if (typeAttrName == null) {
      throw new IllegalArgumentException("typeAttrName may not be null");
    }
    
    this.propertyLocation = propertyLocation;
    this.authorAttrName = authorAttrName;
    this.dateAttrName = dateAttrName;
    this.typeAttrName = typeAttrName;
  }

  /**
   * Returns the property location.
   */
  public final int getPropertyLocation() {
    return propertyLocation;
  }

  /**
   * Returns the Node belonging to the property location from the given Candidate.
   */
  private final Node getLocationNode(NodeRange candidate) {
    // Selects which end of a candidate carries the author, date and type attributes.
    switch (propertyLocation) {
      case LOCATION_START: return candidate.getStart();
      case LOCATION_END:   return candidate.getEnd();
      default: return null;
    }
  }
  
  /**
   * Returns whether the given property location is valid.
   */
  private static boolean isValidLocation(int propertyLocation) {
    switch (propertyLocation) {
      case LOCATION_START: return true;
      case LOCATION_END:   return true;
      default: return false;
    }
  }
  
  /**
   * Returns the local attribute name of the author property.
   */
  public final String getAuthorAttrName() {
    return authorAttrName;
  }
  
  /**
   * Returns the author's name from the property location node of this candidate, or <code>null</code>.
   */
  public final String getAuthor(NodeRange candidate) {
    if (candidate != null) {
      return getAuthorFromNode(getLocationNode(candidate));
    }
    return null;
  }
  
  /**
   * Returns the value of the attribute identified by authorAttrName of the given node.
   */
  private final String getAuthorFromNode(Node node) {
    Attr attr = findAuthorAttr(node);
    if (attr != null) {
      return attr.getValue();
    }
    return null;
  }

  /**
   * Finds the author attribute of the given node, based on the config's namespace and
   * authorAttrName.
   */
  public final Attr findAuthorAttr(Node node) {
    return NodeUtils.findAttribute(node, getNamespaceURI(), authorAttrName, true);
  }
  
  /**
   * Lets other objects use our change comparator.
   */
  public final AuthorComparator getAuthorComparator() {
    if (authorComparator == null) {
      authorComparator = new AuthorComparator(this);
    }
    return authorComparator;
  }
  
  /**
   * Returns comparator instance for sorting by author for this config
   */
  public final Comparator getAuthorSortOrder() {
    if (authorSortOrder == null) {
      // Author order breaks ties by type, and type order (below) breaks ties by author. Both are
      // built once and cached.
      authorSortOrder = new ChainedComparator(getAuthorComparator(), getTypeComparator());
    }
    return authorSortOrder;
  }

  /**
   * Returns the local attribute name of the date property.
   */
  public final String getDateAttrName() {
    return dateAttrName;
  }
  
  /**
   * Returns the date from the property location node of this candidate, or <code>null</code>.
   */
  public final String getDate(NodeRange candidate) {
    if (candidate != null) {
      return getDateFromNode(getLocationNode(candidate));
    }
    return null;
  }
  
  /**
   * Returns the value of the attribute identified by dateAttrName of the given node.
   */
  private final String getDateFromNode(Node node) {
    Attr attr = findDateAttr(node);
    if (attr != null) {
      return attr.getValue();
    }
    return null;
  }

  /**
   * Finds the date attribute of the given node, based on the config's namespace and
   * dateAttrName.
   */
  public final Attr findDateAttr(Node node) {
    return NodeUtils.findAttribute(node, getNamespaceURI(), dateAttrName, true);
  }
  
  /**
   * Creates a date comparator using the given date format and cache map
   */
  public final DateComparator createDateComparator(DateFormat dateFormat, Map dateCache) {
    // Returns a new comparator on every call; passing the same map lets comparators share parsed
    // dates.
    return new DateComparator(this, dateFormat, dateCache);
  }
  
  /**
   * Returns the local attribute name of the type property.
   */
  public final String getTypeAttrName() {
    return typeAttrName;
  }
  
  /**
   * Returns the type from the property location node of this candidate, or <code>null</code>.
   */
  public final String getType(NodeRange candidate) {
    if (candidate != null) {
      return getTypeFromNode(getLocationNode(candidate));
    }
    return null;
  }
  
  /**
   * Returns the value of the attribute identified by typeAttrName of the given node.
   */
  private final String getTypeFromNode(Node node) {
    Attr attr = findTypeAttr(node);
    if (attr != null) {
      return attr.getValue();
    }
    return null;
  }

  /**
   * Finds the type attribute of the given node, based on the config's namespace and
   * typeAttrName.
   */
  public final Attr findTypeAttr(Node node) {
    return NodeUtils.findAttribute(node, getNamespaceURI(), typeAttrName, true);
  }
  
  /**
   * Lets other objects use our change comparator.
   */
  public final TypeComparator getTypeComparator() {
    if (typeComparator == null) {
      typeComparator = new TypeComparator(this);
    }
    return typeComparator;
  }
  
  /**
   * Comparator instance for sorting by type for this config
   */
  public final Comparator getTypeSortOrder() {
    if (typeSortOrder == null) {
      typeSortOrder = new ChainedComparator(getTypeComparator(), getAuthorComparator());
    }
    return typeSortOrder;
  }

  /*
   * Returns whether other equals the receiver in respect to all content and numeric data.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof ChangeConfig && super.equals(other)) {
      ChangeConfig o = (ChangeConfig) other;
      // Comparators and the cached hash take no part in equality.
      return o.propertyLocation == propertyLocation
          && ClassNames.areEqual(o.authorAttrName, authorAttrName)
          && ClassNames.areEqual(o.dateAttrName, dateAttrName)
          && ClassNames.areEqual(o.typeAttrName, typeAttrName);
    }
    return false;
  }
  
  /*
   * Returns a hash code based on all content data.
   */
  @Override
  public int hashCode() {
    // Zero marks "not yet computed", so a hash that comes out as 0 is recomputed on every call.
    if (cachedHash == 0) {
      cachedHash = super.hashCode();
      // Each field is folded in with multiplier 2011, and the location is scaled by 683. The null
      // checks below never skip, since the constructor rejects null names.
      cachedHash = cachedHash * 2011 + propertyLocation * 683;
      if(authorAttrName != null) {
        cachedHash = cachedHash * 2011 + authorAttrName.hashCode();
      }
      if(dateAttrName != null) {
        cachedHash = cachedHash * 2011 + dateAttrName.hashCode();
      }
      if(typeAttrName != null) {
        cachedHash = cachedHash * 2011 + typeAttrName.hashCode();
      }
    }
    return cachedHash;
  }
  
  /*
   * Adds change-config data to the given buffer.
   */
  @Override
  protected void appendFields(StringBuffer sb) {
    sb.append("authorAttrName=\"");
    sb.append(authorAttrName);
    sb.append("\",dateAttrName=\"");
    sb.append(dateAttrName);
    sb.append("\",typeAttrName=\"");
    sb.append(typeAttrName);
    sb.append("\",propertyLocation=\"");
    sb.append(locationName(propertyLocation));
    sb.append("\",");
    super.appendFields(sb);
  }

  /*
   * Returns a representation of the propertyLocation integer.
   */
  private static String locationName(int propertyLocation) {
    switch (propertyLocation) {
      // An unknown value returns null, which appends as "null".
      case 0: return "UNDEFINED";
      case LOCATION_START: return "START";
      case LOCATION_END:   return "END";
    }
    return null;
  }
  
  /**
   * Filter for finding nodes by change author.
   */
  public static final class AuthorFilter implements MarkMatcher, ObjectFilter {
    private final  String author;
    private final  Set authors;
    private final  ChangeConfig config;
    private final  boolean inverted;
    
    /**
     * The inverted value determines whether the filter inverts the match criterion.
     */
    public AuthorFilter(ChangeConfig config, String author, boolean inverted) {
      this.config = config;
      this.author = author;
      this.authors = null;
      this.inverted = inverted;
    }
    
    /**
     * The inverted value determines whether the filter inverts the match criterion.
     */
    public AuthorFilter(ChangeConfig config, Set authors, boolean inverted) {
      this.config = config;
      this.author = null;
      this.authors = authors;
      this.inverted = inverted;
    }

    /**
     * Accepts candidates whose author matches, inverted if requested.
     */
    @Override
    public boolean matches(NodeRange candidate) {
      if (author != null) {
        // inverted flips the result. A candidate without an author never equals the name, so it is
        // accepted only when inverted.
        return inverted ^ author.equals(config.getAuthor(candidate));
      }
      if (authors != null) {
        return inverted ^ authors.contains(config.getAuthor(candidate));
      }
      // With neither a name nor a set, this accepts nothing, or everything when inverted.
      return inverted;
    }

    @Override
    public boolean accept(Object o) {
      // Throws ClassCastException for anything but a Candidate.
      return matches((NodeRange) o);
    }

    /**
     * Formats the filter to a string.
     */
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append(ClassNames.getShortName(getClass()));
      result.append("[inverted=\"");
      result.append(inverted);
      result.append("\"");
      if (author != null) {
        result.append(",author=\"");
        result.append(author);
        result.append("\"");
      }
      if (authors != null) {
        result.append(",authors=");
        result.append(authors);
      }
      result.append(",changeConfig=");
      result.append(config);
      result.append("]");
      return result.toString();
    }
  }

  public static final class AuthorComparator implements Comparator {
    private final ChangeConfig config;
    
    public AuthorComparator(ChangeConfig config) {
      this.config = config;
    }
    
    /**
     * Missing authors sort before all others, and two missing authors are equal. Names compare
     * case-sensitively by UTF-16 code unit.
     */
    public int compare(Object o1, Object o2) {
      String author1 = config.getAuthor((NodeRange)o1);
      String author2 = config.getAuthor((NodeRange)o2);
      
      if (author1 == null) {
        return (author2 == null ? 0 : -1);
      }
      if (author2 == null) {
        return 1;
      }
      return author1.compareTo(author2);
    }
    
    public boolean equals(Object obj) {
      return obj == this || obj instanceof AuthorComparator &&
        ClassNames.areEqual(((AuthorComparator)obj).config, config);
    }
  }
  
  /**
   * Filter for finding nodes by change date.
   */
  public static final class DateRangeFilter implements MarkMatcher, ObjectFilter {
    private final DateFormat dateFormat;
    private final Date startDate;
    private final Date endDate;
    private final Map dateCache;
    private final ChangeConfig config;
    private final boolean inverted;
    
    /**
     * The inverted value determines whether the filter inverts the match criterion.
     */
    public DateRangeFilter(ChangeConfig config, DateFormat dateFormat, Date startDate, Date endDate, Map dateCache, boolean inverted) {
      this.config = config;
      this.dateFormat = dateFormat;
      this.startDate = startDate;
      this.endDate = endDate;
      this.dateCache = dateCache;
      this.inverted = inverted;
    }
    
    /**
     * Accepts candidates whose date lies within the allowed range, inverted if requested.
     */
    @Override
    public boolean matches(NodeRange candidate) {
      // A candidate without a date never matches, so it is accepted only when inverted.
      String dateStr = config.getDate(candidate);
      if (dateStr == null) {
        return inverted;
      }
      Date eventDate = parseCached(dateStr);
      // The range is inclusive at both ends. An unparsable date counts as a non-match, and a null
      // start or end date makes compareTo throw.
      return inverted ^ (eventDate != null && (eventDate.compareTo(startDate) >= 0 && eventDate.compareTo(endDate) <= 0));
    }

    @Override
    public boolean accept(Object o) {
      return matches((NodeRange) o);
    }
    
    private Date parseCached(String dateStr) {
      if (dateCache != null) {
        Date result = (Date)dateCache.get(dateStr);
        // A failed parse is stored as null, which reads as a miss, so that string is parsed again
        // each time.
        if (result == null) {
          result = parse(dateStr);
          dateCache.put(dateStr, result);
        }
        return result;
      }
      return parse(dateStr);
    }
    
    private Date parse(String dateStr) {
      try {
        // DateFormat instances are not synchronized, so a filter sharing one must be used by one
        // thread at a time.
        return dateFormat.parse(dateStr);
      } catch (ParseException e) {
        // result stays null
      }
      return null;
    }
    
    /**
     * Formats the filter to a string.
     */
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append(ClassNames.getShortName(getClass()));
      result.append("[inverted=\"");
      result.append(inverted);
      result.append("\",dateFormat=");
      result.append(dateFormat);
      result.append(",startDate=");
      result.append(startDate);
      result.append(",endDate=");
      result.append(endDate);
      result.append(",changeConfig=");
      result.append(config);
      result.append(",dateCache=");
      result.append(dateCache);
      result.append("\"]");
      return result.toString();
    }
  }

  public static final class DateComparator implements Comparator {
    private final DateFormat dateFormat;
    private final Map dateCache;
    private final ChangeConfig config;
    
    public DateComparator(ChangeConfig config, DateFormat dateFormat, Map dateCache) {
      this.config = config;
      this.dateFormat = dateFormat;
      this.dateCache = dateCache;
    }
    
    public int compare(Object o1, Object o2) {
      NodeRange candidateURI1 = (NodeRange)o1;
      NodeRange candidateURI2 = (NodeRange)o2;
      Date date1 = parseCached(config.getDate(candidateURI1));
      Date date2 = parseCached(config.getDate(candidateURI2));
      
      // Missing or unparsable dates sort before every valid date.
      if (date1 == null) {
        return (date2 == null ? 0 : -1);
      }
      if (date2 == null) {
        return 1;
      }
      return date1.compareTo(date2);
    }

    private Date parseCached(String dateStr) {
      if (dateStr == null) {
        return null;
      }
      if (dateCache != null) {
        Date result = (Date)dateCache.get(dateStr);
        if (result == null) {
          result = parse(dateStr);
          dateCache.put(dateStr, result);
        }
        return result;
      }
      return parse(dateStr);
    }
    
    private Date parse(String dateStr) {
      try {
        return dateFormat.parse(dateStr);
      } catch (ParseException e) {
        // keep result null
      }
      return null;
    }
    
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj instanceof DateComparator) {
        DateComparator comp = (DateComparator)obj;
        // Caches compare by identity, so two comparators with separate but equal maps are not
        // equal.
        return comp.dateCache == dateCache &&
        ClassNames.areEqual(comp.config, config) &&
        ClassNames.areEqual(comp.dateFormat, dateFormat);
      }
      return false;
    }
  }
  
  /**
   * Filter for finding nodes by change type.
   */
  public static final class TypeFilter implements MarkMatcher, ObjectFilter {
    private final String type;
    private final Set types;
    private final  ChangeConfig config;
    private final  boolean inverted;

    /**
     * The inverted value determines whether the filter inverts the match criterion.
     */
    public TypeFilter(ChangeConfig config, String type, boolean inverted) {
      this.config = config;
      this.type = type;
      this.types = null;
      this.inverted = inverted;
    }
    
    /**
     * The inverted value determines whether the filter inverts the match criterion.
     */
    public TypeFilter(ChangeConfig config, Set types, boolean inverted) {
      this.config = config;
      this.type = null;
      this.types = types;
      this.inverted = inverted;
    }
    
    /**
     * Accepts candidates whose type matches, inverted if requested.
     */
    @Override
    public boolean matches(NodeRange candidate) {
      if (type != null) {
        // As with authors: a candidate without a type matches only when inverted.
        return inverted ^ type.equals(config.getType(candidate));
      }
      if (types != null) {
        return inverted ^ types.contains(config.getType(candidate));
      }
      return inverted;
    }

    @Override
    public boolean accept(Object o) {
      return matches((NodeRange) o);
    }

    /**
     * Formats the filter to a string.
     */
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append(ClassNames.getShortName(getClass()));
      result.append("[inverted=\"");
      result.append(inverted);
      result.append("\"");
      if (type != null) {
        result.append(",type=\"");
        result.append(type);
        result.append("\"");
      }
      if (types != null) {
        result.append(",types=");
        result.append(types);
      }
      result.append(",changeConfig=");
      result.append(config);
      result.append("]");
      return result.toString();
    }
  }

  public static final class TypeComparator implements Comparator {
    private final ChangeConfig config;
    
    public TypeComparator(ChangeConfig config) {
      this.config = config;
    }
    
    public int compare(Object o1, Object o2) {
      String type1 = config.getType((NodeRange)o1);
      String type2 = config.getType((NodeRange)o2);
      
      if (type1 == null) {
        return (type2 == null ? 0 : -1);
      }
      if (type2 == null) {
        return 1;
      }
      return type1.compareTo(type2);
    }
    
    public boolean equals(Object obj) {
      return obj == this || obj instanceof TypeComparator &&
        ClassNames.areEqual(((TypeComparator)obj).config, config);
    }
  }


}
