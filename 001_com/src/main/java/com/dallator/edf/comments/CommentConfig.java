/*
 * Describes how review comments are encoded in a DOM document. Each comment is a pair of start and
 * end marker elements, kept as a NodeRange and handled by SectionConfig. The comment's author,
 * date and text are namespaced attributes on only one of the two markers, chosen by
 * propertyLocation. The getAuthor, getDate and getText readers pick that marker through
 * boundaryNode and read the attribute from it. The nested handlers use those readers to filter
 * sections, with an optional inversion, and the nested comparators use them to sort sections. The
 * date classes can share a caller-supplied map from date strings to parsed Date values, so parsing
 * can be reused across calls.
 */
package com.dallator.edf.comments;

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

public class CommentConfig extends SectionConfig
{
	//
	// --- Constants ---
	//

	public static final int PROPERTY_LOCATION_UNDEFINED = 0;
	/**
	 * START and END select which marker carries the property attributes. Any other value,
	 * including UNDEFINED, makes boundaryNode return null, and that null node is then handed to
	 * DOMToolkit.getAttributeNS.
	 */
	public static final int PROPERTY_LOCATION_START = 1;
	public static final int PROPERTY_LOCATION_END = 2;

	/**
	 * Ready-made configuration: markers named commentstart and commentend with a uid attribute,
	 * and the author, date and text attributes placed on the end marker.
	 */
	public static final CommentConfig DEFAULT_CONFIG = new CommentConfig(
		"http://www.dallator.com/review", "ro", "commentstart", "commentend",
		"uid", PROPERTY_LOCATION_END, "author", "date", "text");

	//
	// --- Members ---
	//

	private final int propertyLocation;

	private final String authorAttrName;

	private final String dateAttrName;

	private final String textAttrName;

	/**
	 * Created lazily by createAuthorComparator and reused after that. The comparator holds no
	 * state besides this config, so one instance per config is enough.
	 */
	private AuthorComparator authorComparator;

	private TextComparator textComparator;

	/**
	 * Cached result of hashCode, where 0 means not yet computed.
	 */
	private int hash2 = 0;

	//
	// --- Construction ---
	//

	public CommentConfig(String namespaceURI, String preferredNSPrefix,
					 String startNodeName, String endNodeName, String uidAttrName,
					 int propertyLocation, String authorAttrName,
					 String dateAttrName, String textAttrName)
	{
		// The namespace, prefix, marker names and uid attribute are kept by SectionConfig; only
		// the comment-specific settings are stored here.
		super(namespaceURI, preferredNSPrefix, startNodeName, endNodeName,
			uidAttrName);
		this.propertyLocation = propertyLocation;
		this.authorAttrName = authorAttrName;
		this.dateAttrName = dateAttrName;
		this.textAttrName = textAttrName;
	}

	public final int getPropertyLocation()
	{
		return propertyLocation;
	}

	/**
	 * Returns the boundary node of the specified section that contains the
	 * comment property attributes.
	 *
	 * @param section the comment section.
	 *
	 * @return the boundary node.
	 */
	private final Node boundaryNode(NodeRange section)
	{
		// With DEFAULT_CONFIG (END), for example, the attributes are read from section.getEnd(),
		// the commentend marker.
		switch (this.propertyLocation)
		{
			case PROPERTY_LOCATION_START:
				return section.getStart();
			case PROPERTY_LOCATION_END:
				return section.getEnd();
		}
		return null;
	}

	public final String getAuthorAttrName()
	{
		return authorAttrName;
	}

	public final String getAuthor(NodeRange section)
	{
		// A null section reads as a missing author without reaching boundaryNode, and the
		// comparators order such sections first.
		if (section != null)
			return readAuthor(boundaryNode(section));
		else
			return null;
	}

	private final String readAuthor(Node node)
	{
		Attr author = getAuthorAttr(node);
		if (author != null)
			return author.getValue();
		else
			return null;
	}

	public final Attr getAuthorAttr(Node node)
	{
		// The attribute is looked up in the same namespace URI as the comment markers themselves.
		return DOMToolkit.getAttributeNS(node, getNamespaceURI(), authorAttrName,
			true);
	}

	public final AuthorComparator createAuthorComparator()
	{
		if (authorComparator == null)
			authorComparator = new AuthorComparator(this);
		return authorComparator;
	}

	public final String getDateAttrName()
	{
		return dateAttrName;
	}

	public final String getDate(NodeRange section)
	{
		if (section != null)
			return readDate(boundaryNode(section));
		else
			return null;
	}

	private final String readDate(Node node)
	{
		Attr date = getDateAttr(node);
		if (date != null)
			return date.getValue();
		else
			return null;
	}

	public final Attr getDateAttr(Node node)
	{
		return DOMToolkit.getAttributeNS(node, getNamespaceURI(), dateAttrName,
			true);
	}

	/**
	 * Unlike the author and text comparators, this one is not cached, because it depends on the
	 * format and map passed in; each call returns a new instance.
	 */
	public final DateComparator createDateComparator(DateFormat dateFormat,
		Map dateCache)
	{
		return new DateComparator(this, dateFormat, dateCache);
	}

	public final String getTextAttrName()
	{
		return textAttrName;
	}

	public final String getText(NodeRange section)
	{
		if (section != null)
			return readText(boundaryNode(section));
		else
			return null;
	}

	private final String readText(Node node)
	{
		Attr text = getTextAttr(node);
		if (text != null)
			return text.getValue();
		else
			return null;
	}

	public final Attr getTextAttr(Node node)
	{
		return DOMToolkit.getAttributeNS(node, getNamespaceURI(), textAttrName,
			true);
	}

	public final TextComparator createTextComparator()
	{
		if (textComparator == null)
			textComparator = new TextComparator(this);
		return textComparator;
	}

	/*
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj)
	{
		// Adds the comment-specific settings to the SectionConfig comparison. propertyLocation
		// must match too, because it decides which marker the attributes are read from.
		if (obj instanceof CommentConfig && super.equals(obj))
		{
			final CommentConfig other = (CommentConfig)obj;
			return other.propertyLocation == propertyLocation &&
				SystemToolkit.objectEquals(other.authorAttrName, authorAttrName) &&
				SystemToolkit.objectEquals(other.dateAttrName, dateAttrName) &&
				SystemToolkit.objectEquals(other.textAttrName, textAttrName);
		}
		else
			return false;
	}

	/*
	 * @see Object#hashCode()
	 */
	public int hashCode()
	{
		// Each field is folded in with the multiplier 2011, and a null attribute name is skipped
		// instead of contributing. For example, a super hash of 1 and location END give 2011*1 +
		// 683*2 = 3377 before the names are added.
		if (hash2 == 0)
		{
			hash2 = super.hashCode();
			hash2 = 2011 * hash2 + 683 * this.propertyLocation;
			if (authorAttrName != null)
				hash2 = 2011 * hash2 + authorAttrName.hashCode();
			if (dateAttrName != null)
				hash2 = 2011 * hash2 + dateAttrName.hashCode();
			if (textAttrName != null)
				hash2 = 2011 * hash2 + textAttrName.hashCode();
		}
		return hash2;
	}

	/*
	 * @see SectionConfig#appendFields(StringBuffer)
	 */
	protected void appendFields(StringBuffer buffer)
	{
		// Writes the comment settings as name="value", pairs first, then lets SectionConfig append
		// its own fields.
		buffer.append("authorAttrName=\"");
		buffer.append(authorAttrName);
		buffer.append("\",");

		buffer.append("dateAttrName=\"");
		buffer.append(dateAttrName);
		buffer.append("\",");

		buffer.append("textAttrName=\"");
		buffer.append(textAttrName);
		buffer.append("\",");

		buffer.append("propertyLocation=\"");
		buffer.append(propertyLocationName(propertyLocation));
		buffer.append("\",");

		super.appendFields(buffer);
	}

	/**
	 * Maps the location constant to its label for appendFields. An unknown value yields null,
	 * which StringBuffer.append writes as the text null.
	 */
	private static String propertyLocationName(int propertyLocation)
	{
		switch (propertyLocation)
		{
			case PROPERTY_LOCATION_UNDEFINED:
				return "UNDEFINED";
			case PROPERTY_LOCATION_START:
				return "START";
			case PROPERTY_LOCATION_END:
				return "END";
		}
		return null;
	}

	//
	// --- Classes ---
	//

	public static final class AuthorHandler implements MarkMatcher,
	ObjectHandler
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		/**
		 * Each constructor sets exactly one of author and authors and leaves the other null;
		 * matches tests whichever one is present.
		 */
		private final String author;

		private final Set authors;

		/**
		 * When true, matches returns the negation of its test, so the handler selects every
		 * section that does not have the given author.
		 */
		private final boolean inverted;

		//
		// --- Construction ---
		//

		public AuthorHandler(CommentConfig commentConfig, String author,
			boolean inverted)
		{
			this.commentConfig = commentConfig;
			this.author = author;
			this.authors = null;
			this.inverted = inverted;
		}

		public AuthorHandler(CommentConfig commentConfig, Set authors,
			boolean inverted)
		{
			this.commentConfig = commentConfig;
			this.author = null;
			this.authors = authors;
			this.inverted = inverted;
		}

		/*
		 * @see MarkMatcher#matches(NodeRange)
		 */
		public boolean matches(NodeRange section)
		{
			// When neither an author nor a set was given, matches returns inverted alone, so such
			// a handler accepts every section or none.
			if (author != null)
			{
				// XOR with inverted flips the result. Example: author "ann" and a section whose
				// author is "bob" makes equals false, so the result is false when inverted is
				// false and true when it is true. A section without an author attribute gives
				// null, which equals never matches.
				return inverted ^ author.equals(commentConfig.getAuthor(section));
			}
			else if (authors != null)
			{
				// The set is used only through contains, so its elements must be Strings for a
				// section's author to be found.
				return inverted ^ authors.contains(commentConfig.getAuthor(
					section));
			}
			else
				return inverted;
		}

		/*
		 * @see ObjectHandler#handleObject(Object)
		 */
		public boolean handleObject(Object obj)
		{
			// Callers must pass a NodeRange, otherwise the cast throws ClassCastException.
			return matches((NodeRange)obj);
		}

		/*
		 * @see Object#toString()
		 */
		public String toString()
		{
			final StringBuffer buffer = new StringBuffer();
			buffer.append(SystemToolkit.getSimpleClassName(getClass()));
			buffer.append("[");

			buffer.append("inverted=\"");
			buffer.append(inverted);
			buffer.append("\"");

			if (author != null)
			{
				buffer.append(",author=\"");
				buffer.append(author);
				buffer.append("\"");
			}

			if (authors != null)
			{
				buffer.append(",authors=");
				buffer.append(authors);
			}

			buffer.append(",commentConfig=");
			buffer.append(commentConfig);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Orders sections by the author attribute read through commentConfig, with sections lacking
	 * one placed before all others. String.compareTo gives case-sensitive order by UTF-16 code
	 * unit.
	 */
	public static final class AuthorComparator implements Comparator
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		//
		// --- Construction ---
		//

		public AuthorComparator(CommentConfig commentConfig)
		{
			this.commentConfig = commentConfig;
		}
		
		//
		// --- Methods ---
		//

		/*
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object obj1, Object obj2)
		{
			// Both arguments must be NodeRange instances, or null, which reads as no author; any
			// other type fails the cast.
			final String author1 = commentConfig.getAuthor((NodeRange)obj1);
			final String author2 = commentConfig.getAuthor((NodeRange)obj2);
			if (author1 == null)
			{
				if (author2 == null)
					return 0;
				else
					return -1;
			}
			else if (author2 == null)
				return 1;
			else
				return author1.compareTo(author2);
		}

		/*
		 * @see Object#equals(Object)
		 */
		public boolean equals(Object obj)
		{
			// Two comparators are equal when their configurations are equal, since the ordering
			// depends on nothing else.
			return (obj == this ||
					obj instanceof AuthorComparator &&
					SystemToolkit.objectEquals(((AuthorComparator)obj).commentConfig,
				commentConfig));
		}
	}

	/**
	 * Selects sections whose date attribute, parsed with dateFormat, falls inside the closed
	 * interval from startDate to endDate, with inverted negating the result.
	 */
	public static final class DateHandler implements MarkMatcher,
	ObjectHandler
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		private final DateFormat dateFormat;

		private final Date startDate;

		private final Date endDate;

		/**
		 * Optional map from the raw attribute string to the parsed Date, owned by the caller. When
		 * it is null, every call parses the string again.
		 */
		private final Map dateCache;

		private final boolean inverted;

		//
		// --- Construction ---
		//

		public DateHandler(CommentConfig commentConfig, DateFormat dateFormat,
			Date startDate, Date endDate, Map dateCache, boolean inverted)
		{
			this.commentConfig = commentConfig;
			this.dateFormat = dateFormat;
			this.startDate = startDate;
			this.endDate = endDate;
			this.dateCache = dateCache;
			this.inverted = inverted;
		}

		/*
		 * @see MarkMatcher#matches(NodeRange)
		 */
		public boolean matches(NodeRange section)
		{
			// A null section, or one without a date attribute, yields inverted alone.
			final String dateSource = commentConfig.getDate(section);
			if (dateSource != null)
			{
				final Date date = cachedDate(dateSource);
				// Both bounds are inclusive: a date equal to endDate compares as 0 and still
				// matches. An unparseable string gives a null Date, which never lies in range, so
				// such a section matches only when inverted is true.
				return (inverted ^ (date != null &&
									date.compareTo(startDate) >= 0 &&
									date.compareTo(endDate) <= 0));
			}
			else
				return inverted;
		}

		/*
		 * @see ObjectHandler#handleObject(Object)
		 */
		public boolean handleObject(Object obj)
		{
			return matches((NodeRange)obj);
		}

		private Date cachedDate(String dateSource)
		{
			// On a cache miss the parsed value is stored under its source string, and a failed
			// parse stores null.
			if (dateCache != null)
			{
				Date date = (Date)dateCache.get(dateSource);
				if (date == null)
				{
					date = parseDate(dateSource);
					dateCache.put(dateSource, date);
				}
				return date;
			}
			else
				return parseDate(dateSource);
		}

		private Date parseDate(String dateSource)
		{
			try
			{
				// DateFormat.parse(String) may stop before the end of the text, so trailing
				// characters after a valid date are ignored. A ParseException becomes null, so one
				// malformed attribute does not abort a filtering pass.
				return dateFormat.parse(dateSource);
			}
			catch (ParseException x)
			{
				return null;
			}
		}

		/*
		 * @see Object#toString()
		 */
		public String toString()
		{
			final StringBuffer buffer = new StringBuffer();
			buffer.append(SystemToolkit.getSimpleClassName(getClass()));
			buffer.append("[");

			buffer.append("inverted=\"");
			buffer.append(inverted);
			buffer.append("\",");

			buffer.append("dateFormat=");
			buffer.append(dateFormat);
			buffer.append(",");

			buffer.append("startDate=");
			buffer.append(startDate);
			buffer.append(",");

			buffer.append("endDate=");
			buffer.append(endDate);
			buffer.append(",");

			buffer.append("commentConfig=");
			buffer.append(commentConfig);
			buffer.append(",");

			buffer.append("dateCache=");
			buffer.append(dateCache);
			buffer.append("\"");

			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Orders sections by their parsed date. Sections with no date or an unparseable one come first
	 * and compare equal to each other.
	 */
	public static final class DateComparator implements Comparator
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		private final DateFormat dateFormat;

		private final Map dateCache;

		//
		// --- Construction ---
		//

		public DateComparator(CommentConfig commentConfig,
			DateFormat dateFormat, Map dateCache)
		{
			this.commentConfig = commentConfig;
			this.dateFormat = dateFormat;
			this.dateCache = dateCache;
		}

		/*
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object obj1, Object obj2)
		{
			// getDate reads the attribute from the marker chosen by propertyLocation, and
			// cachedDate turns it into a Date, checking the map first.
			final Date date1 = cachedDate(commentConfig.getDate((NodeRange)obj1));
			final Date date2 = cachedDate(commentConfig.getDate((NodeRange)obj2));
			if (date1 == null)
			{
				if (date2 == null)
					return 0;
				else
					return -1;
			}
			else if (date2 == null)
				return 1;
			else
				return date1.compareTo(date2);
		}

		private Date cachedDate(String dateSource)
		{
			// comments without a date attribute sort like unparseable dates
			if (dateSource == null)
				return null;
			if (dateCache != null)
			{
				Date date = (Date)dateCache.get(dateSource);
				if (date == null)
				{
					date = parseDate(dateSource);
					dateCache.put(dateSource, date);
				}
				return date;
			}
			else
				return parseDate(dateSource);
		}

		private Date parseDate(String dateSource)
		{
			try
			{
				return dateFormat.parse(dateSource);
			}
			catch (ParseException x)
			{
				return null;
			}
		}

		/*
		 * @see Object#equals(Object)
		 */
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			else if (obj instanceof DateComparator)
			{
				final DateComparator other = (DateComparator)obj;
				// The maps are compared by identity, not content, so two comparators built on
				// distinct maps with the same entries are not equal.
				return other.dateCache == dateCache &&
					SystemToolkit.objectEquals(other.commentConfig, commentConfig) &&
					SystemToolkit.objectEquals(other.dateFormat, dateFormat);
			}
			else
				return false;
		}
	}

	/**
	 * Works like AuthorHandler but on the text attribute: it tests for one text or for membership
	 * in a set of texts, with inverted negating the result.
	 */
	public static final class TextHandler implements MarkMatcher,
	ObjectHandler
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		/**
		 * Each constructor sets exactly one of text and texts and leaves the other null.
		 */
		private final String text;

		private final Set texts;

		private final boolean inverted;

		//
		// --- Construction ---
		//

		public TextHandler(CommentConfig commentConfig, String text,
			boolean inverted)
		{
			this.commentConfig = commentConfig;
			this.text = text;
			this.texts = null;
			this.inverted = inverted;
		}

		public TextHandler(CommentConfig commentConfig, Set texts,
			boolean inverted)
		{
			this.commentConfig = commentConfig;
			this.text = null;
			this.texts = texts;
			this.inverted = inverted;
		}

		/*
		 * @see MarkMatcher#matches(NodeRange)
		 */
		public boolean matches(NodeRange section)
		{
			if (text != null)
			{
				// Matching is exact and case-sensitive: a section whose text only contains or
				// starts with the given text does not match.
				return inverted ^ (text.equals(commentConfig.getText(section)));
			}
			else if (texts != null)
			{
				return inverted ^ (texts.contains(commentConfig.getText(
					section)));
			}
			else
				return inverted;
		}

		/*
		 * @see ObjectHandler#handleObject(Object)
		 */
		public boolean handleObject(Object obj)
		{
			return matches((NodeRange)obj);
		}

		/*
		 * @see Object#toString()
		 */
		public String toString()
		{
			final StringBuffer buffer = new StringBuffer();
			buffer.append(SystemToolkit.getSimpleClassName(getClass()));
			buffer.append("[");

			buffer.append("inverted=\"");
			buffer.append(inverted);
			buffer.append("\"");

			if (text != null)
			{
				buffer.append(",text=\"");
				buffer.append(text);
				buffer.append("\"");
			}

			if (texts != null)
			{
				buffer.append(",texts=");
				buffer.append(texts);
			}

			buffer.append(",commentConfig=");
			buffer.append(commentConfig);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Sorts sections by comment text using String.compareTo, with sections lacking text placed
	 * first.
	 */
	public static final class TextComparator implements Comparator
	{
		//
		// --- Members ---
		//

		private final CommentConfig commentConfig;

		//
		// --- Construction ---
		//

		public TextComparator(CommentConfig commentConfig)
		{
			this.commentConfig = commentConfig;
		}

		//
		// --- Methods ---
		//

		/*
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object obj1, Object obj2)
		{
			// Both arguments are cast to NodeRange, so this comparator can only sort collections
			// of sections.
			final String text1 = commentConfig.getText((NodeRange)obj1);
			final String text2 = commentConfig.getText((NodeRange)obj2);
			if (text1 == null)
			{
				if (text2 == null)
					return 0;
				else
					return -1;
			}
			else if (text2 == null)
				return 1;
			else
				return text1.compareTo(text2);
		}

		/*
		 * @see Object#equals(Object)
		 */
		public boolean equals(Object obj)
		{
			return (obj == this ||
					obj instanceof TextComparator &&
					SystemToolkit.objectEquals(((TextComparator)obj).commentConfig,
				commentConfig));
		}
	}
}
