/*
 * Describes how change sections are marked and where their author, date and type attributes live.
 * It adds three attribute names, and whether they sit on the start or the end node, to the section
 * settings of SectionConfig. The getters read those attributes from the chosen node in the
 * config's namespace through DomUtil.findAttribute, and yield null for a null section or a missing
 * attribute. Nested filters accept sections by author, type or date range, optionally inverted;
 * nested comparators order sections by the same values, placing missing ones first. Author and
 * type comparators and their chained pairs are built on first request and reused.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.ChainedComparator;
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
 * ChangeConfig provides methods to extract information about a change
 * from a section (or one of its nodes).
 */
public class ChangeConfig extends SectionConfig {
	
	/**
	 * The constructor accepts only START and END; UNDEFINED is used only as a name in
	 * getLocationName.
	 */
	public static final int LOCATION_UNDEFINED	= 0;
	public static final int LOCATION_START		= 1;
	public static final int LOCATION_END		= 2;

	/**
	 * Default config: start and end nodes named changestart and changeend, identified by uid, with
	 * author, date and type read from the start node.
	 */
	public static final ChangeConfig DEFAULT = new ChangeConfig(
		"http://www.dallator.com/review", "ro", "changestart", "changeend", "uid",
		LOCATION_START, "author", "date", "type"
	);

	private final int propertyLocation;
	private final String authorAttrName;
	/**
	 * Comparator fields stay null until first requested, then are cached for the life of the
	 * config; they take part in neither equals nor hashCode.
	 */
	private AuthorComparator authorComparator;
	private ChainedComparator authorThenTypeComparator;

	private final String dateAttrName;

	private final String typeAttrName;
	private TypeComparator typeComparator;
	private ChainedComparator typeThenAuthorComparator;

	/**
	 * Zero means not yet computed; a hash that comes out as 0 is recomputed on each call.
	 */
	private int hashCodeCache;

	/**
	 * Rejects a location other than START or END and any null attribute name, so the three
	 * attribute fields are never null afterwards.
	 */
	public ChangeConfig(
		String namespaceUri,
		String prefix,
		String startNodeName,
		String endNodeName,
		String idAttrName,
		int propertyLocation,
		String authorAttrName,
		String dateAttrName,
		String typeAttrName
	) {
		super(namespaceUri, prefix, startNodeName, endNodeName, idAttrName);
		if (!isValidLocation(propertyLocation)) {
			throw new IllegalArgumentException("invalid property location");
		}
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
	 * @return One of the <code>LOCATION_*</code> constants
	 */
	public final int getPropertyLocation() {
		return propertyLocation;
	}

	/**
	 * The default branch returns null only for a location the constructor would already have
	 * rejected.
	 */
	private final Node getLocationNode(Section section) {
		switch (propertyLocation) {
			case LOCATION_START:
				return section.getStartNode();
			case LOCATION_END:
				return section.getEndNode();
			default:
				return null;
		}
	}

	private static boolean isValidLocation(int location) {
		switch (location) {
			case LOCATION_START:
			case LOCATION_END:
				return true;
			default:
				return false;
		}
	}

	public final String getAuthorAttrName() {
		return authorAttrName;
	}

	/**
	 * Null when the section is null or when its location node lacks the author attribute in the
	 * config namespace.
	 */
	public final String getAuthor(Section section) {
		if (section != null) {
			return getAuthorValue(getLocationNode(section));
		}
		else
		{
			return null;
		}
	}

	private final String getAuthorValue(Node section) {
		Attr attrNode = getAuthorAttr(section);
		if (attrNode != null) {
			return attrNode.getValue();
		}
		else
		{
			return null;
		}
	}

	public final Attr getAuthorAttr(Node section) {
		return DomUtil.findAttribute(section, getNamespaceUri(), authorAttrName, true);
	}

	public final AuthorComparator getAuthorComparator() {
		if (authorComparator == null) {
			authorComparator = new AuthorComparator(this);
		}
		return authorComparator;
	}

	/**
	 * Built from the author comparator followed by the type comparator; both are the same cached
	 * instances that their own getters return.
	 */
	public final Comparator getAuthorThenTypeComparator() {
		if (authorThenTypeComparator == null) {
			authorThenTypeComparator = new ChainedComparator(getAuthorComparator(), getTypeComparator());
		}
		return authorThenTypeComparator;
	}

	public final String getDateAttrName() {
		return dateAttrName;
	}

	public final String getDateValue(Section section) {
		if (section != null) {
			return getDateValue(getLocationNode(section));
		}
		else
		{
			return null;
		}
	}

	private final String getDateValue(Node section) {
		Attr attrNode = getDateAttr(section);
		if (attrNode != null) {
			return attrNode.getValue();
		}
		else
		{
			return null;
		}
	}

	public final Attr getDateAttr(Node section) {
		return DomUtil.findAttribute(section, getNamespaceUri(), dateAttrName, true);
	}

	/**
	 * Unlike the author and type comparators this is not cached: each call gets a new comparator
	 * over the given format and cache map, which may be null.
	 */
	public final DateComparator createDateComparator(DateFormat dateFormat, Map dateCache) {
		return new DateComparator(this, dateFormat, dateCache);
	}

	public final String getTypeAttrName() {
		return typeAttrName;
	}

	public final String getTypeValue(Section section) {
		if (section != null) {
			return getTypeValue(getLocationNode(section));
		}
		else
		{
			return null;
		}
	}

	private final String getTypeValue(Node section) {
		Attr attrNode = getTypeAttr(section);
		if (attrNode != null) {
			return attrNode.getValue();
		}
		else
		{
			return null;
		}
	}

	public final Attr getTypeAttr(Node section) {
		return DomUtil.findAttribute(section, getNamespaceUri(), typeAttrName, true);
	}

	public final TypeComparator getTypeComparator() {
		if (typeComparator == null) {
			typeComparator = new TypeComparator(this);
		}
		return typeComparator;
	}

	public final Comparator getTypeThenAuthorComparator() {
		if (typeThenAuthorComparator == null) {
			typeThenAuthorComparator = new ChainedComparator(getTypeComparator(), getAuthorComparator());
		}
		return typeThenAuthorComparator;
	}

	/**
	 * Equal only when SectionConfig equality holds and the location and all three attribute names
	 * match; cached comparators are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChangeConfig) {
			if (super.equals(obj)) {
				ChangeConfig other = (ChangeConfig)obj;
				return (other.propertyLocation == propertyLocation) &&
					GeneralUtils.isEqual(other.authorAttrName, authorAttrName) &&
					GeneralUtils.isEqual(other.dateAttrName, dateAttrName) &&
					GeneralUtils.isEqual(other.typeAttrName, typeAttrName);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Starts from the SectionConfig hash h and folds in each field by multiplying by 2011:
	 * location START gives h × 2011 + 683, then each attribute name's hash is added after another
	 * multiplication. Overflow wraps around, as int arithmetic does in Java.
	 */
	@Override
	public int hashCode() {
		if (hashCodeCache == 0) {
			hashCodeCache = super.hashCode();
			hashCodeCache = (hashCodeCache * 2011) + (propertyLocation * 683);
			if (authorAttrName != null) {
				hashCodeCache = (hashCodeCache * 2011) + authorAttrName.hashCode();
			}
			if (dateAttrName != null) {
				hashCodeCache = (hashCodeCache * 2011) + dateAttrName.hashCode();
			}
			if (typeAttrName != null) {
				hashCodeCache = (hashCodeCache * 2011) + typeAttrName.hashCode();
			}
		}

		return hashCodeCache;
	}

	/**
	 * Writes this class's fields first, with the location as its name, then appends the
	 * SectionConfig fields.
	 */
	@Override
	protected void appendFields(StringBuffer buffer) {
		buffer.append("authorAttrName=\"");
		buffer.append(authorAttrName);
		buffer.append("\",dateAttrName=\"");
		buffer.append(dateAttrName);
		buffer.append("\",typeAttrName=\"");
		buffer.append(typeAttrName);
		buffer.append("\",propertyLocation=\"");
		buffer.append(getLocationName(propertyLocation));
		buffer.append("\",");
		super.appendFields(buffer);
	}

	private static String getLocationName(int location) {
		switch (location) {
			case LOCATION_UNDEFINED:
				return "UNDEFINED";
			case LOCATION_START:
				return "START";
			case LOCATION_END:
				return "END";
			default:
				return null;
		}
	}

	/**
	 * AuthorFilter accepts sections with the given author.
	 */
	public static final class AuthorFilter implements NodeAcceptor, ObjectFilter {

		private final ChangeConfig changeConfig;
		private final String author;
		private final Set authors;
		private final boolean inverted;

		/**
		 * Single-author mode; the set constructor instead matches any author in the set. With both
		 * null, accept returns inverted for every section.
		 */
		public AuthorFilter(ChangeConfig changeConfig, String author, boolean inverted) {
			this.changeConfig = changeConfig;
			this.author = author;
			this.authors = null;
			this.inverted = inverted;
		}

		public AuthorFilter(ChangeConfig changeConfig, Set authors, boolean inverted) {
			this.changeConfig = changeConfig;
			this.author = null;
			this.authors = authors;
			this.inverted = inverted;
		}

		@Override
		public boolean accept(Section section) {
			if (author != null) {
				return inverted ^ author.equals(changeConfig.getAuthor(section));
			}
			else if (authors != null) {
				return inverted ^ authors.contains(changeConfig.getAuthor(section));
			}
			else
			{
				return inverted;
			}
		}

		@Override
		public boolean accept(Object o) {
			// Casts to Section, so any other object throws ClassCastException.
			return accept((Section)o);
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[inverted=\"");
			buffer.append(inverted);
			buffer.append("\"");
			if (author != null) {
				buffer.append(",author=\"");
				buffer.append(author);
				buffer.append("\"");
			}
			if (authors != null) {
				buffer.append(",authors=");
				buffer.append(authors);
			}
			buffer.append(",changeConfig=");
			buffer.append(changeConfig);
			buffer.append("]");
			return buffer.toString();
		}

	}

	/**
	 * AuthorComparator is a comparator that compares sections
	 * according to the author attribute value.
	 * <p>
	 * Note that the <code>equals</code> method is implemented
	 * consistently with the <code>compare</code> method. That is,
	 * <code>new AuthorComparator(&hellip;)</code> will be considered
	 * equal to other AuthorComparators with an equal change config,
	 * and not only to itself.
	 */
	public static final class AuthorComparator implements Comparator {

		private final ChangeConfig changeConfig;

		public AuthorComparator(ChangeConfig changeConfig) {
			this.changeConfig = changeConfig;
		}

		@Override
		public int compare(Object o1, Object o2) {
			Section a = (Section)o1;
			Section b = (Section)o2;
			String av = changeConfig.getAuthor(a);
			String bv = changeConfig.getAuthor(b);
			if (av == null) {
				return bv == null? 0 : -1;
			}
			else
			{
				return (bv == null)? 1 : av.compareTo(bv);
			}
		}

		@Override
		public boolean equals(Object obj) {
			return (obj == this) || ((obj instanceof AuthorComparator) &&
				(GeneralUtils.isEqual(((AuthorComparator)obj).changeConfig, changeConfig)));
		}

	}

	/**
	 * DateRangeFilter accepts sections with a date in the given range.
	 */
	public static final class DateRangeFilter implements NodeAcceptor, ObjectFilter {

		private final ChangeConfig changeConfig;
		private final DateFormat dateFormat;
		private final Date startDate;
		private final Date endDate;
		private final Map dateCache;
		private final boolean inverted;

		/**
		 * The range is inclusive at both ends. startDate and endDate go straight to
		 * Date.compareTo, so both are needed whenever a section's date parses.
		 */
		public DateRangeFilter(
			ChangeConfig changeConfig,
			DateFormat dateFormat,
			Date startDate,
			Date endDate,
			Map dateCache,
			boolean inverted
		) {
			this.changeConfig = changeConfig;
			this.dateFormat = dateFormat;
			this.startDate = startDate;
			this.endDate = endDate;
			this.dateCache = dateCache;
			this.inverted = inverted;
		}

		@Override
		public boolean accept(Section section) {
			String dateString = changeConfig.getDateValue(section);
			if (dateString != null) {
				Date date = parseCachedDate(dateString);
				return inverted ^ ((date != null) && (date.compareTo(startDate) >= 0) && (date.compareTo(endDate) <= 0));
			}
			else
			{
				return inverted;
			}
		}

		@Override
		public boolean accept(Object o) {
			return accept((Section)o);
		}

		/**
		 * With a cache, the parsed Date is stored under its string. A failed parse stores null,
		 * which reads back as a miss, so failing strings are parsed again each time. Without a
		 * cache every call parses.
		 */
		private Date parseCachedDate(String dateString) {
			if (dateCache != null) {
				Date date = (Date)dateCache.get(dateString);
				if (date == null) {
					date = parseDate(dateString);
					dateCache.put(dateString, date);
				}
				return date;
			}
			else
			{
				return parseDate(dateString);
			}
		}

		/**
		 * A ParseException becomes null; which strings parse depends on the given DateFormat.
		 */
		private Date parseDate(String dateString) {
			try {
				return dateFormat.parse(dateString);
			}
			catch (ParseException parseEx) {
				return null;
			}
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[inverted=\"");
			buffer.append(inverted);
			buffer.append("\",dateFormat=");
			buffer.append(dateFormat);
			buffer.append(",startDate=");
			buffer.append(startDate);
			buffer.append(",endDate=");
			buffer.append(endDate);
			buffer.append(",changeConfig=");
			buffer.append(changeConfig);
			buffer.append(",dateCache=");
			buffer.append(dateCache);
			buffer.append("\"]");
			return buffer.toString();
		}

	}

	/**
	 * DateComparator is a comparator that compares sections
	 * according to the date attribute value.
	 */
	public static final class DateComparator implements Comparator {

		private final ChangeConfig changeConfig;
		private final DateFormat dateFormat;
		private final Map dateCache;

		public DateComparator(ChangeConfig changeConfig, DateFormat dateFormat, Map dateCache) {
			this.changeConfig = changeConfig;
			this.dateFormat = dateFormat;
			this.dateCache = dateCache;
		}

		/**
		 * Missing and unparseable dates both map to null and sort before every parsed date; two
		 * nulls compare equal.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			Section a = (Section)o1;
			Section b = (Section)o2;
			String as = changeConfig.getDateValue(a);
			String bs = changeConfig.getDateValue(b);
			Date av = (as != null)? parseCachedDate(as) : null;
			Date bv = (bs != null)? parseCachedDate(bs) : null;
			if (av == null) {
				return (bv == null)? 0 : -1;
			}
			else
			{
				return (bv == null)? 1 : av.compareTo(bv);
			}
		}

		private Date parseCachedDate(String dateString) {
			if (dateCache != null) {
				Date date = (Date)dateCache.get(dateString);
				if (date == null) {
					date = parseDate(dateString);
					dateCache.put(dateString, date);
				}
				return date;
			}
			else
			{
				return parseDate(dateString);
			}
		}

		private Date parseDate(String dateString) {
			try {
				return dateFormat.parse(dateString);
			}
			catch (ParseException parseEx) {
				return null;
			}
		}

		/**
		 * Requires the very same cache map instance, plus equal configs and equal date formats.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof DateComparator) {
				DateComparator other = (DateComparator)obj;
				return (other.dateCache == dateCache) &&
					GeneralUtils.isEqual(other.changeConfig, changeConfig) &&
					GeneralUtils.isEqual(other.dateFormat, dateFormat);
			}
			else
			{
				return false;
			}
		}

	}

	/**
	 * TypeFilter accepts sections with the given type.
	 */
	public static final class TypeFilter implements NodeAcceptor, ObjectFilter {
	
		private final ChangeConfig changeConfig;
		private final String type;
		private final Set types;
		private final boolean inverted;

		/**
		 * Single-type mode; the set constructor matches any type in the set, and with both null
		 * accept returns inverted for every section.
		 */
		public TypeFilter(ChangeConfig changeConfig, String type, boolean inverted) {
			this.changeConfig = changeConfig;
			this.type = type;
			this.types = null;
			this.inverted = inverted;
		}

		public TypeFilter(ChangeConfig changeConfig, Set types, boolean inverted) {
			this.changeConfig = changeConfig;
			this.type = null;
			this.types = types;
			this.inverted = inverted;
		}

		@Override
		public boolean accept(Section section) {
			if (type != null) {
				return inverted ^ type.equals(changeConfig.getTypeValue(section));
			}
			else if (types != null) {
				return inverted ^ types.contains(changeConfig.getTypeValue(section));
			}
			else
			{
				return inverted;
			}
		}

		@Override
		public boolean accept(Object o) {
			return accept((Section)o);
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(GeneralUtils.getClassSimpleName(getClass()));
			buffer.append("[inverted=\"");
			buffer.append(inverted);
			buffer.append("\"");
			if (type != null) {
				buffer.append(",type=\"");
				buffer.append(type);
				buffer.append("\"");
			}
			if (types != null) {
				buffer.append(",types=");
				buffer.append(types);
			}
			buffer.append(",changeConfig=");
			buffer.append(changeConfig);
			buffer.append("]");
			return buffer.toString();
		}

	}

	/**
	 * TypeComparator is a comparator that compares sections
	 * according to the type attribute value.
	 */
	public static final class TypeComparator implements Comparator {

		private final ChangeConfig changeConfig;

		public TypeComparator(ChangeConfig changeConfig) {
			this.changeConfig = changeConfig;
		}

		@Override
		public int compare(Object o1, Object o2) {
			Section a = (Section)o1;
			Section b = (Section)o2;
			String av = changeConfig.getTypeValue(a);
			String bv = changeConfig.getTypeValue(b);
			if (av == null) {
				return (bv == null)? 0 : -1;
			}
			else
			{
				return (bv == null)? 1 : av.compareTo(bv);
			}
		}

		/**
		 * Equal to any TypeComparator over an equal config, not only to this instance.
		 */
		@Override
		public boolean equals(Object obj) {
			return (obj == this) || ((obj instanceof TypeComparator) &&
				(GeneralUtils.isEqual(((TypeComparator)obj).changeConfig, changeConfig)));
		}

	}

}
