package com.dallator.edf.changes;

import com.dallator.util.CompoundComparator;
import com.dallator.util.ObjectHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.MarkMatcher;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 *	Configurations for Changes, namely
 *	NamespaceURI and QNamePrefix.
 *
 */
public class ChangeConfig extends SectionConfig {

	
	
	/**
	 * Where the change properties live: 0 means nowhere, so every property lookup yields null; 1
	 * puts them on the start node, 2 on the end node.
	 */
	public static final int PROPERTY_LOCATION_UNDEFINED = 0;
	public static final int PROPERTY_LOCATION_START     = 1;
	public static final int PROPERTY_LOCATION_END       = 2;



	/**
	 *	The default config.
	 */
	public static final ChangeConfig DEFAULT_CONFIG =
		new ChangeConfig("http://www.dallator.com/review", "ro", "changestart", "changeend", "uid", PROPERTY_LOCATION_START, "author", "date", "type");


	/**
	 *	The location of the change properties.
	 */
	private final int propertyLocation;


	/**
	 *	The author attribute name of ChangeConfig.
	 */
	private final String authorAttrName;
	/**
	 * Created lazily and then reused, so repeated calls return the same instance.
	 */
	private AuthorComparator authorComparator;
	private CompoundComparator authorTypeComparator;


	/**
	 *	The date attribute name of ChangeConfig.
	 */
	private final String dateAttrName;


	/**
	 *	The type attribute name of ChangeConfig.
	 */
	private final String typeAttrName;
	/**
	 * Lazily created like authorComparator and shared by both compound comparators.
	 */
	private TypeComparator typeComparator;
	private CompoundComparator typeAuthorComparator;


	/** Hash code storage. */
	private int hash;




	/**
	 *	Constructs a ChangeConfig object.
	 */
	public ChangeConfig(String namespaceURI,
	                    String qNamePrefix,
	                    String startNodeName,
	                    String endNodeName,
	                    String uidAttrName,
	                    int propertyLocation,
	                    String authorAttrName,
	                    String dateAttrName,
	                    String typeAttrName) {

		super(namespaceURI, qNamePrefix, startNodeName, endNodeName, uidAttrName);
		this.propertyLocation = propertyLocation;
		this.authorAttrName = authorAttrName;
		this.dateAttrName = dateAttrName;
		this.typeAttrName = typeAttrName;

	}




	//--------------------------------------------------------------------
	//Property Location.

	/**
	 *  Returns the location of the change properties.
	 *
	 *  @return			the constant defining the property location.
	 *
	 *  @see			#PROPERTY_LOCATION_START
	 *  @see			#PROPERTY_LOCATION_END
	 */
	public final int getPropertyLocation() {

		return propertyLocation;
	}




	/**
	 * Returns null for PROPERTY_LOCATION_UNDEFINED or any other unknown value; callers then pass
	 * null on to the attribute lookup.
	 */
	private final Node getPropertyNode(NodeRange section) {

		// A property location not handled here leaves every author, date and type lookup without a
		// node.
		switch (propertyLocation) {

			case PROPERTY_LOCATION_START:

				return section.getStart();

			case PROPERTY_LOCATION_END:

				return section.getEnd();

		}

		return null;
	}




	//--------------------------------------------------
	//Author property.

	/**
	 *  Returns the name of the author attribute.
	 *
	 *  @return			the name of the author attribute.
	 */
	public final String getAuthorAttrName() {

		return authorAttrName;
	}




	/**
	 *  Returns the author of the change.
	 *
	 *  @param			section the change.
	 *
	 *  @return			the name of the change's author.
	 */
	public final String getAuthor(NodeRange section) {

		// A null section yields null rather than an exception, so handlers and comparators can
		// treat it as a missing property.
		if (section != null) {

			return getAuthorFromNode(getPropertyNode(section));
		}

		return null;
	}




	/**
	 *  Returns the author of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the name of the change's author or null.
	 */
	private final String getAuthorFromNode(Node propertyNode) {

		Attr authorAttr = getAuthorAttr(propertyNode);

		if (authorAttr != null) {

			return authorAttr.getValue();
		}

		return null;
	}




	/**
	 *  Returns the author attribute of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the author attribute or null.
	 */
	public final Attr getAuthorAttr(Node propertyNode) {

		// The lookup uses the configured namespace URI, so an attribute with the right local name
		// in another namespace is not found.
		return DOMToolkit.getAttributeNS(propertyNode, getNamespaceURI(), authorAttrName, true);
	}




	/**
	 *  Returns a comparator comparing changes by comparing
	 *  their author.
	 *
	 *  @return			the requested comparator.
	 */
	public final AuthorComparator createAuthorComparator() {

		if (authorComparator == null) {

			// Not synchronized; two threads calling this at once may each build a comparator, and
			// the later one is kept.
			authorComparator = new AuthorComparator(this);
		}

		return authorComparator;
	}




	/**
	 *  Returns a comparator comparing changes by comparing
	 *  their author and type.
	 *
	 *  @return			the requested comparator.
	 */
	public final Comparator createAuthorTypeComparator() {

		if (authorTypeComparator == null) {

			// Author is compared first; type only breaks ties between changes with equal authors.
			authorTypeComparator = new CompoundComparator(createAuthorComparator(), createTypeComparator());
		}

		return authorTypeComparator;
	}




	//--------------------------------------------------------------------
	//Date property.

	/**
	 *  Returns the name of the date attribute.
	 *
	 *  @return			the name of the date attribute.
	 */
	public final String getDateAttrName() {

		return dateAttrName;
	}




	/**
	 *  Returns the date of the change.
	 *
	 *  @param			section the change.
	 *
	 *  @return			the date of the change.
	 */
	public final String getDate(NodeRange section) {

		if (section != null) {

			return getDateFromNode(getPropertyNode(section));
		}

		return null;
	}




	/**
	 *  Returns the date of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the change's date or null.
	 */
	private final String getDateFromNode(Node propertyNode) {

		Attr dateAttr = getDateAttr(propertyNode);

		if (dateAttr != null) {

			return dateAttr.getValue();
		}

		return null;
	}




	/**
	 *  Returns the date attribute of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the date attribute or null.
	 */
	public final Attr getDateAttr(Node propertyNode) {

		return DOMToolkit.getAttributeNS(propertyNode, getNamespaceURI(), dateAttrName, true);
	}




	/**
	 *  Returns a comparator comparing changes by comparing
	 *  their date.
	 *
	 *  @return			the requested comparator.
	 */
	public final DateComparator createDateComparator(DateFormat dateFormat, Map dateCache) {

		// Not cached, unlike the other comparators, because each call may pass a different format
		// and cache.
		return new DateComparator(this, dateFormat, dateCache);
	}




	//--------------------------------------------------------------------
	//type property.

	/**
	 *  Returns the name of the type attribute.
	 *
	 *  @return			the name of the type attribute.
	 */
	public final String getTypeAttrName() {

		return typeAttrName;
	}




	/**
	 *  Returns the type of the change.
	 *
	 *  @param			section the change.
	 *
	 *  @return			the type of the change.
	 */
	public final String getType(NodeRange section) {

		if (section != null) {

			return getTypeFromNode(getPropertyNode(section));
		}

		return null;
	}




	/**
	 *  Returns the type of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the change's type or null.
	 */
	private final String getTypeFromNode(Node propertyNode) {

		Attr typeAttr = getTypeAttr(propertyNode);

		if (typeAttr != null) {

			return typeAttr.getValue();
		}

		return null;
	}




	/**
	 *  Returns the type attribute of the change.
	 *
	 *  @param			propertyNode the node holding the propertes.
	 *
	 *  @return			the type attribute or null.
	 */
	public final Attr getTypeAttr(Node propertyNode) {

		return DOMToolkit.getAttributeNS(propertyNode, getNamespaceURI(), typeAttrName, true);
	}




	/**
	 *  Returns a comparator comparing changes by comparing
	 *  their type.
	 *
	 *  @return			the requested comparator.
	 */
	public final TypeComparator createTypeComparator() {

		if (typeComparator == null) {

			typeComparator = new TypeComparator(this);
		}

		return typeComparator;
	}




	/**
	 *  Returns a comparator comparing changes by comparing
	 *  their type and author.
	 *
	 *  @return			the requested comparator.
	 */
	public final Comparator createTypeAuthorComparator() {

		if (typeAuthorComparator == null) {

			// Type is compared first; author only breaks ties, which is the reverse of
			// createAuthorTypeComparator.
			typeAuthorComparator = new CompoundComparator(createTypeComparator(), createAuthorComparator());
		}

		return typeAuthorComparator;
	}




	//--------------------------------------------------------------------
	//Object interface.

	public boolean equals(Object object) {

		// The superclass must agree on the shared section settings before the change-specific
		// fields are compared.
		if (object instanceof ChangeConfig &&
		    super.equals(object)) {

			ChangeConfig changeConfig = (ChangeConfig)object;

			return changeConfig.propertyLocation == this.propertyLocation &&
			       SystemToolkit.objectEquals(changeConfig.authorAttrName, this.authorAttrName) &&
			       SystemToolkit.objectEquals(changeConfig.dateAttrName, this.dateAttrName) &&
			       SystemToolkit.objectEquals(changeConfig.typeAttrName, this.typeAttrName);
		}

		return false;
	}




	/**
	 * A hash of 0 doubles as "not yet computed", so a config whose real hash is 0 recomputes it on
	 * every call; the fields are final, so the cached value stays correct.
	 */
	public int hashCode() {

		if (hash == 0) {

			hash = super.hashCode();
			// The location is folded in with its own multiplier; with multiplier 2011, END (2)
			// adds 1366 where START (1) adds 683.
			hash = hash*2011 + propertyLocation*683;

			// Null names are skipped instead of hashed, consistent with the null-tolerant
			// comparison in equals.
			if (authorAttrName != null) {

				hash = hash*2011 + authorAttrName.hashCode();
			}
			if (dateAttrName != null) {

				hash = hash*2011 + dateAttrName.hashCode();
			}
			if (typeAttrName != null) {

				hash = hash*2011 + typeAttrName.hashCode();
			}
		}

		return hash;
	}




	protected void appendFields(StringBuffer buffer) {

		buffer.append("authorAttrName=");
		buffer.append('"'); buffer.append(authorAttrName); buffer.append('"');
		buffer.append(',');
		buffer.append("dateAttrName=");
		buffer.append('"'); buffer.append(dateAttrName); buffer.append('"');
		buffer.append(',');
		buffer.append("typeAttrName=");
		buffer.append('"'); buffer.append(typeAttrName); buffer.append('"');
		buffer.append(',');
		buffer.append("propertyLocation=");
		buffer.append('"'); buffer.append(propertyLocationName(propertyLocation)); buffer.append('"');
		buffer.append(',');
		// The subclass fields come first, then the superclass fills in the shared section fields.
		super.appendFields(buffer);
	}




	private static String propertyLocationName(int propertyLocation) {

		switch (propertyLocation) {

			case PROPERTY_LOCATION_UNDEFINED:
				return "UNDEFINED";

			case PROPERTY_LOCATION_START:
				return "START";

			case PROPERTY_LOCATION_END:
				return "END";

		}

		// Unknown location values print as "null".
		return null;
	}




	//--------------------------------------------------------------------
	//Inner Classes.


	/**
	 *	An ObjectHandler testing whether a NodeRange
	 *	has a certain author.
	 *
	 */
	public static final class AuthorHandler implements MarkMatcher, ObjectHandler {

		private final ChangeConfig changeConfig;

		private final String author;

		/**
		 * Exactly one of author and authors is set, depending on the constructor used.
		 */
		private final Set authors;

		private final boolean inverted;




		public AuthorHandler(ChangeConfig changeConfig, String author, boolean inverted) {

			this.changeConfig = changeConfig;

			this.author = author;
			this.authors = null;

			this.inverted = inverted;
		}




		public AuthorHandler(ChangeConfig changeConfig, Set authors, boolean inverted) {

			this.changeConfig = changeConfig;

			this.author = null;
			this.authors = authors;

			this.inverted = inverted;
		}




		/**
		 *	Implements the method of the interface.
		 *
		 *	@param			section a change (section).
		 *
		 *	@return			true, if the change's author equals the proper author;
		 *					false otherwise.
		 */
		public boolean matches(NodeRange section) {

			if (author != null) {

				// XOR with inverted turns the match into "not this author" when inverted; a
				// section with no author never equals a non-null author.
				return inverted ^ author.equals(changeConfig.getAuthor(section));

			} else if (authors != null) {

				// A missing author is looked up as null, so it matches only when the set holds
				// null.
				return inverted ^ authors.contains(changeConfig.getAuthor(section));

			} else {

				// With neither author nor authors set, nothing matches, so the result is just the
				// inversion flag.
				return inverted;
			}
		}




		public boolean handleObject(Object object) {

			// Throws ClassCastException if the object is not a NodeRange.
			return matches((NodeRange)object);
		}




		public String toString() {

			StringBuffer buffer = new StringBuffer();

			buffer.append(SystemToolkit.getSimpleClassName(getClass())); buffer.append('[');

			buffer.append("inverted="); buffer.append('"'); buffer.append(inverted); buffer.append('"');

			if (author != null) {

				buffer.append(',');
				buffer.append("author="); buffer.append('"'); buffer.append(author); buffer.append('"');
			}

			if (authors != null) {

				buffer.append(',');
				buffer.append("authors="); buffer.append(authors);
			}

			buffer.append(',');
			buffer.append("changeConfig="); buffer.append(changeConfig);

			buffer.append(']');

			return buffer.toString();
		}
	}




	/**
	 *	A Comparator.
	 */
	public static final class AuthorComparator implements Comparator {

		private final ChangeConfig changeConfig;




		public AuthorComparator(ChangeConfig changeConfig) {

			this.changeConfig = changeConfig;
		}




		/**
		 *	Compares two given change's authors.
		 *
		 */
		public int compare(Object object1, Object object2) {

			String author1 = changeConfig.getAuthor((NodeRange)object1);
			String author2 = changeConfig.getAuthor((NodeRange)object2);

			// Changes without an author sort before all changes that have one; two missing authors
			// compare equal.
			if (author1 == null) {

				if (author2 == null) {

					return 0;

				} else {

					return -1;
				}

			} else {

				if (author2 == null) {

					return 1;

				} else {

					// Plain String ordering: case-sensitive and by UTF-16 code unit.
					return author1.compareTo(author2);
				}
			}
		}




		/**
		 * hashCode is not overridden here, so equal comparators can still have different hash
		 * codes.
		 */
		public boolean equals(Object object) {

			return object == this ||
			      (object instanceof AuthorComparator &&
			       SystemToolkit.objectEquals(((AuthorComparator)object).changeConfig, this.changeConfig));
		}
	}




	/**
	 *	An ObjectHandler testing whether a NodeRange
	 *	has a certain date.
	 *
	 */
	public static final class DateHandler implements MarkMatcher, ObjectHandler {

		private final ChangeConfig changeConfig;

		private final DateFormat dateFormat;

		private final Date startDate;

		private final Date endDate;

		private final Map dateCache;

		private final boolean inverted;




		public DateHandler(ChangeConfig changeConfig, DateFormat dateFormat, Date startDate, Date endDate, Map dateCache, boolean inverted) {

			this.changeConfig = changeConfig;

			this.dateFormat = dateFormat;

			this.startDate = startDate;

			this.endDate = endDate;

			this.dateCache = dateCache;

			this.inverted = inverted;
		}




		/**
		 *	Implements the method of the interface.
		 *
		 *	@param			section a change (section).
		 *
		 *	@return			true, if the change's date is in the correct date range;
		 *					false otherwise.
		 */
		public boolean matches(NodeRange section) {

			String sectionDate = changeConfig.getDate(section);

			// A change without a date gives the bare inversion flag, i.e. it counts as outside the
			// range.
			if (sectionDate != null) {

				Date sectionDateDate = getCachedDate(sectionDate);

				// Both bounds are inclusive; an unparsable date counts as outside the range before
				// inversion.
				return inverted ^ (sectionDateDate != null &&
				                   sectionDateDate.compareTo(startDate) >= 0 &&
				                   sectionDateDate.compareTo(endDate) <= 0);

			} else {

				return inverted;
			}
		}




		public boolean handleObject(Object object) {

			return matches((NodeRange)object);
		}




		/**
		 * The cache is shared by the caller and keyed by the raw attribute string.
		 */
		private Date getCachedDate(String dateString) {

			if (dateCache != null) {

				Date date =(Date)dateCache.get(dateString);

				if (date == null) {

					date = parseDate(dateString);

					// A failed parse stores null, which a later get cannot tell from an absent
					// entry, so that string is parsed again next time.
					dateCache.put(dateString, date);
				}

				return date;

			} else {

				return parseDate(dateString);
			}
		}




		private Date parseDate(String dateString) {

			try {

				// DateFormat is not thread-safe, so a shared handler must not be used from several
				// threads at once.
				return dateFormat.parse(dateString);

			} catch (ParseException parseException) {

				return null;
			}
		}




		public String toString() {

			StringBuffer buffer = new StringBuffer();

			buffer.append(SystemToolkit.getSimpleClassName(getClass())); buffer.append('[');

			buffer.append("inverted="); buffer.append('"'); buffer.append(inverted); buffer.append('"');

			buffer.append(',');
			buffer.append("dateFormat="); buffer.append(dateFormat);

			buffer.append(',');
			buffer.append("startDate="); buffer.append(startDate);

			buffer.append(',');
			buffer.append("endDate="); buffer.append(endDate);

			buffer.append(',');
			buffer.append("changeConfig="); buffer.append(changeConfig);

			buffer.append(',');
			buffer.append("dateCache="); buffer.append(dateCache);

			// The stray quote before the closing bracket ends up in the output.
			buffer.append('"'); buffer.append(']');

			return buffer.toString();
		}
	}




	/**
	 *	A Comparator.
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
		 *	Compares two given change's dates.
		 *
		 */
		public int compare(Object object1, Object object2) {

			// A missing date attribute yields a null date without consulting the parser or the
			// cache.
			Date date1 = getCachedDate(changeConfig.getDate((NodeRange)object1));
			Date date2 = getCachedDate(changeConfig.getDate((NodeRange)object2));

			// Missing or unparsable dates sort first; two such dates compare equal.
			if (date1 == null) {

				if (date2 == null) {

					return 0;

				} else {

					return -1;
				}

			} else {

				if (date2 == null) {

					return 1;

				} else {

					return date1.compareTo(date2);
				}
			}
		}




		private Date getCachedDate(String dateString) {

			if (dateString == null) {

				return null;
			}

			if (dateCache != null) {

				Date date =(Date)dateCache.get(dateString);

				if (date == null) {

					date = parseDate(dateString);

					dateCache.put(dateString, date);
				}

				return date;

			} else {

				return parseDate(dateString);
			}
		}




		private Date parseDate(String dateString) {

			try {

				return dateFormat.parse(dateString);

			} catch (ParseException parseException) {

				return null;
			}
		}




		public boolean equals(Object object) {

			if (object == this) {

				return true;
			}

			if (object instanceof DateComparator) {

				DateComparator dateComparator =(DateComparator)object;

				// The cache must be the very same map instance, not just an equal one, for
				// comparators to be equal.
				return dateComparator.dateCache == this.dateCache &&
				       SystemToolkit.objectEquals(dateComparator.changeConfig, this.changeConfig) &&
				       SystemToolkit.objectEquals(dateComparator.dateFormat, this.dateFormat);
			}

			return false;
		}
	}




	/**
	 *	An ObjectHandler testing whether a NodeRange
	 *	has a certain type.
	 *
	 */
	public static final class TypeHandler implements MarkMatcher, ObjectHandler {

		private final ChangeConfig changeConfig;

		private final String type;

		/**
		 * Exactly one of type and types is set, depending on the constructor used.
		 */
		private final Set types;

		private final boolean inverted;




		public TypeHandler(ChangeConfig changeConfig, String type, boolean inverted) {

			this.changeConfig = changeConfig;

			this.type = type;
			this.types = null;

			this.inverted = inverted;
		}




		public TypeHandler(ChangeConfig changeConfig, Set types, boolean inverted) {

			this.changeConfig = changeConfig;

			this.type = null;
			this.types = types;

			this.inverted = inverted;
		}




		/**
		 *	Implements the method of the interface.
		 *
		 *	@param			section a change (section).
		 *
		 *	@return			true, if the change's type equals the proper type;
		 *					false otherwise.
		 */
		public boolean matches(NodeRange section) {

			if (type != null) {

				// XOR with inverted turns the match into "not this type"; a missing type never
				// equals a non-null type.
				return inverted ^ type.equals(changeConfig.getType(section));

			} else if (types != null) {

				return inverted ^ types.contains(changeConfig.getType(section));

			} else {

				// With neither type nor types set, nothing matches, so the result is just the
				// inversion flag.
				return inverted;
			}
		}




		public boolean handleObject(Object object) {

			return matches((NodeRange)object);
		}




		public String toString() {

			StringBuffer buffer = new StringBuffer();

			buffer.append(SystemToolkit.getSimpleClassName(getClass())); buffer.append('[');

			buffer.append("inverted="); buffer.append('"'); buffer.append(inverted); buffer.append('"');

			if (type != null) {

				buffer.append(',');
				buffer.append("type="); buffer.append('"'); buffer.append(type); buffer.append('"');
			}

			if (types != null) {

				buffer.append(',');
				buffer.append("types="); buffer.append(types);
			}

			buffer.append(',');
			buffer.append("changeConfig="); buffer.append(changeConfig);

			buffer.append(']');

			return buffer.toString();
		}
	}




	/**
	 *	A Comparator.
	 */
	public static final class TypeComparator implements Comparator {

		private final ChangeConfig changeConfig;




		public TypeComparator(ChangeConfig changeConfig) {

			this.changeConfig = changeConfig;
		}




		/**
		 *	Compares two given change's types.
		 *
		 */
		public int compare(Object object1, Object object2) {

			String type1 = changeConfig.getType((NodeRange)object1);
			String type2 = changeConfig.getType((NodeRange)object2);

			// Changes without a type sort before typed ones, mirroring AuthorComparator.
			if (type1 == null) {

				if (type2 == null) {

					return 0;

				} else {

					return -1;
				}

			} else {

				if (type2 == null) {

					return 1;

				} else {

					return type1.compareTo(type2);
				}
			}
		}




		public boolean equals(Object object) {

			return object == this ||
			      (object instanceof TypeComparator &&
			       SystemToolkit.objectEquals(((TypeComparator)object).changeConfig, this.changeConfig));
		}
	}
}
