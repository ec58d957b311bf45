package com.dallator.xml.core.view.comments;

import com.dallator.util.ClassNames;
import com.dallator.util.ObjectFilter;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.NodeRange;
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
 * This class models the configuration properties used to specify attributes and
 * other node content for comments/annotations.
 */

public class CommentConfig extends SectionConfig {

	// ########## Static constants and variables ##########

	/**
	 * <p>
	 * The value used to indicate that the location of the comment properties is undefined.
	 * </p>
	 */
	public static final int LOCATION_UNDEFINED = 0;


	/**
	 * <p>
	 * The value used to indicate that the properties for a comment/annotation are defined by attributes on the
	 * comment/annotation start element.
	 * </p>
	 */
	public static final int LOCATION_START = 1;


	/**
	 * <p>
	 * The value used to indicate that the properties for a comment/annotation are defined by attributes on the
	 * comment/annotation end element.
	 * </p>
	 */
	public static final int LOCATION_END = 2;




	// ----- Comment config -----

	/**
	 * <p>
	 * The built-in <code>CommentConfig</code> for comments.
	 * </p>
	 */
	public static final CommentConfig COMMENT = new CommentConfig("http://www.dallator.com/review", "ro", "commentstart", "commentend", "uid", LOCATION_END, "author", "initials", "date", "text", "type", "commentbody");




	// ----- Annotation config -----

	/**
	 * <p>
	 * The built-in <code>CommentConfig</code> for annotations.
	 * </p>
	 */
	public static final CommentConfig ANNOTATION = new CommentConfig("http://www.dallator.com/review", "ro", "annotationstart", "annotationend", "uid", LOCATION_END, "author", "initials", "date", "text", "type", "annotationbody");




	// ########## Member variables ##########

	/**
	 * <p>
	 * The comment location <code>int</code> code.
	 * </p>
	 * 
	 * @see #getLocation()
	 */
	private final int location;


	/**
	 * <p>
	 * The local name of the author attribute.
	 * </p>
	 * 
	 * @see #getAuthorAttrName()
	 */
	private final String authorAttrName;


	/**
	 * <p>
	 * A comparator that can be used to compare comments by author attribute. It performs null comparisons.
	 * </p>
	 * 
	 * @see #getAuthorComparator()
	 */
	private final AuthorComparator authorComparator = new AuthorComparator(this);


	/**
	 * <p>
	 * The local name of the initials attribute.
	 * </p>
	 * 
	 * @see #getInitialsAttrName()
	 */
	private final String initialsAttrName;


	/**
	 * <p>
	 * A comparator that can be used to compare comments by initials attribute. It performs null comparisons.
	 * </p>
	 * 
	 * @see #getInitialsComparator()
	 */
	private final InitialsComparator initialsComparator = new InitialsComparator(this);


	/**
	 * <p>
	 * The local name of the date attribute.
	 * </p>
	 * 
	 * @see #getDateAttrName()
	 */
	private final String dateAttrName;


	/**
	 * <p>
	 * The local name for the text attribute.
	 * </p>
	 * 
	 * @see #getTextAttrName()
	 */
	private final String textAttrName;


	/**
	 * <p>
	 * A comparator that can be used to compare comments by text attribute. It performs null comparisons.
	 * </p>
	 * 
	 * @see #getTextComparator()
	 */
	private final TextComparator textComparator = new TextComparator(this);


	/**
	 * <p>
	 * The local name for the annotation type attribute.
	 * </p>
	 * 
	 * @see #getTypeAttrName()
	 */
	private final String typeAttrName;


	/**
	 * <p>
	 * A comparator that can be used to compare comments by the type attribute. It performs null comparisons.
	 * </p>
	 * 
	 * @see #getTypeComparator()
	 */
	private final TypeComparator typeComparator = new TypeComparator(this);


	/**
	 * <p>
	 * The local name for the comment body element.
	 * </p>
	 */
	private final String bodyName;


	/**
	 * <p>
	 * The hash code for this object.
	 * </p>
	 */
	private int hashCache;



	// ########## Constructors ##########

	/**
	 * <p>
	 * Constructs a <code>CommentConfig</code>
	 * 
	 * @param uri the URI used to qualify the comment attributes and body. Can be null.
	 * @param prefix the prefix used to qualify the comment attributes and body. Can be null.
	 * @param startName the local name of the start node.
	 * @param endName the local name of the end node.
	 * @param uidName the local name of the comment id attribute. Can be null if the comment is starte/ended entirely
	 *            by one element.
	 * @param location the location of the comment properties. Must be either <code>LOCATION_START</code>,
	 *            <code>LOCATION_END</code> or <code>LOCATION_UNDEFINED</code>.
	 * @param authorName the local name of the author property.
	 * @param dateName the local name of the date property.
	 * @param textName the local name of the text property.
	 * @param typeName the local name for the annotation type attribute.
	 * @param bodyName the local name for the comment body element.
	 */
	public CommentConfig(String uri, String prefix,
			String startName, String endName, String uidName,
			int location, String authorName, String dateName, String textName, String typeName, String bodyName) {
		// Delegates with "initials" as the local name of the initials attribute, so configs built
		// through this constructor always read initials from an attribute of that name.
		this(uri, prefix, startName, endName, uidName, location, authorName, "initials", dateName, textName, typeName, bodyName);
	}

	/**
	 * <p>
	 * Constructs a <code>CommentConfig</code>
	 * 
	 * @param uri the URI used to qualify the comment attributes and body. Can be null.
	 * @param prefix the prefix used to qualify the comment attributes and body. Can be null.
	 * @param startName the local name of the start node.
	 * @param endName the local name of the end node.
	 * @param uidName the local name of the comment id attribute. Can be null if the comment is starte/ended entirely
	 *            by one element.
	 * @param location the location of the comment properties. Must be either <code>LOCATION_START</code>,
	 *            <code>LOCATION_END</code> or <code>LOCATION_UNDEFINED</code>.
	 * @param authorAttrName the local name of the author attribute.
	 * @param initialsAttrName the local name of the initials attribute.
	 * @param dateAttrName the local name of the date attribute.
	 * @param textAttrName the local name of the text attribute.
	 * @param typeAttrName the local name of the type attribute.
	 * @param bodyName the local name for the comment body element.
	 */
	public CommentConfig(String uri, String prefix,
			String startName, String endName, String uidName,
			int location, String authorAttrName, String initialsAttrName, String dateAttrName, String textAttrName, String typeAttrName, String bodyName) {
		// The comparator field initializers run right after this call and before the assignments
		// below. The comparators only keep the reference and read the names when compare runs, so
		// they see the final values. A comparator constructor that read config fields here would
		// see null names and location 0.
		super(uri, prefix, startName, endName, uidName);
		// The location is not checked. A value other than the three LOCATION_ constants behaves
		// like LOCATION_UNDEFINED in selectNode, and appendFields prints it as null.
		this.location = location;
		this.authorAttrName = authorAttrName;
		this.initialsAttrName = initialsAttrName;
		this.dateAttrName = dateAttrName;
		this.textAttrName = textAttrName;
		this.typeAttrName = typeAttrName;
		this.bodyName = bodyName;
	}



	// ########## Property accessors ##########

	/**
	 * <p>
	 * Obtains the location of the comment properties. These may be specified for a note either on the note start element
	 * ({@link #LOCATION_START}) or on the note end element ({@link #LOCATION_END}).
	 * </p>
	 * 
	 * @return The location <code>int</code> code. One of <code>LOCATION_START</code>, <code>LOCATION_END</code> or
	 *         <code>LOCATION_UNDEFINED</code>.
	 */
	public final int getLocation() {
		return location;
	}


	/**
	 * Convenience method that chooses the start/end node based on location.
	 * 
	 * @param section
	 * @return The start/end node or null if location is not suitable.
	 */
	private final Node selectNode(NodeRange section) {
		// Picks the marker node that carries the comment properties. Any location other than START
		// or END yields null, and every NodeRange-based getter passes that null on to its Node
		// overload.
		switch (location) {
		case CommentConfig.LOCATION_START :
			return section.getStart();
		case CommentConfig.LOCATION_END :
			return section.getEnd();
		default :
			return null;
		}
	}


	/**
	 * <p>
	 * Obtains the local name of the author attribute.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getAuthorAttrName() {
		return authorAttrName;
	}


	/**
	 * <p>
	 * Convenience method to obtain the author associated with a section marker (start or end node).
	 * </p>
	 * <p>
	 * Note that this method can only operate if the comment config specifies which node (the start or end) has the
	 * relevant properties.
	 * </p>
	 * 
	 * @see #getLocation()
	 * @param section The section holding the start and end nodes.
	 * @return The attribute value for the author. null if the comment location is unspecified, the start or end node is
	 *         null or if there is no author attribute.
	 */
	public final String getAuthor(NodeRange section) {
		// A null section returns null before selectNode is reached, since selectNode dereferences
		// its argument for START and END.
		if (section != null) {
			return getAuthor(selectNode(section));
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the author attribute value for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute value for.
	 * @return The attribute value. May be null if the attribute is not present.
	 */
	public final String getAuthor(Node note) {
		// The same pattern holds for every property getter. An absent attribute gives null, and an
		// attribute that is present with an empty value gives the empty string.
		Attr attr = getAuthorAttr(note);
		if (attr != null) {
			return attr.getValue();
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the author attribute for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute for.
	 * @return The attribute. May be null if the attribute is not present.
	 */
	public final Attr getAuthorAttr(Node note) {
		// The attribute is matched by the namespace from getNamespaceURI() and the configured local name.
		// The configured prefix is not passed, so it plays no part in the lookup.
		return NodeUtils.findAttribute(note, getNamespaceURI(), authorAttrName, true);
	}


	/**
	 * <p>
	 * Obtains a comparator for comments based on e.g. sorting purposes.
	 * </p>
	 * 
	 * @return The comparator.
	 */
	public final AuthorComparator getAuthorComparator() {
		return authorComparator;
	}


	/**
	 * <p>
	 * Obtains the local name of the initials attribute.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getInitialsAttrName() {
		return initialsAttrName;
	}


	/**
	 * <p>
	 * Convenience method to obtain the initials associated with a section marker (start or end node).
	 * </p>
	 * <p>
	 * Note that this method can only operate if the comment config specifies which node (the start or end) has the
	 * relevant properties.
	 * </p>
	 * 
	 * @see #getLocation()
	 * @param section The section holding the start and end nodes.
	 * @return The attribute value for the initials. null if the comment location is unspecified, the start or end node is
	 *         null or if there is no initials attribute.
	 */
	public final String getInitials(NodeRange section) {
		if (section != null) {
			// Same rules as getAuthor(NodeRange): a null section gives null, otherwise the node
			// chosen by the location is queried.
			return getInitials(selectNode(section));
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the initials attribute value for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute value for.
	 * @return The attribute value. May be null if the attribute is not present.
	 */
	public final String getInitials(Node note) {
		Attr attr = getInitialsAttr(note);
		if (attr != null) {
			return attr.getValue();
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the initials attribute for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute for.
	 * @return The attribute. May be null if the attribute is not present.
	 */
	public final Attr getInitialsAttr(Node note) {
		return NodeUtils.findAttribute(note, getNamespaceURI(), initialsAttrName, true);
	}


	/**
	 * <p>
	 * Obtains a comparator for comments based on e.g. sorting purposes.
	 * </p>
	 * 
	 * @return The comparator.
	 */
	public final InitialsComparator getInitialsComparator() {
		return initialsComparator;
	}


	/**
	 * <p>
	 * Obtains the local name of the date attribute.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getDateAttrName() {
		return dateAttrName;
	}


	/**
	 * <p>
	 * Convenience method to obtain the date associated with a section marker (start or end node).
	 * </p>
	 * <p>
	 * Note that this method can only operate if the comment config specifies which node (the start or end) has the
	 * relevant properties.
	 * </p>
	 * 
	 * @see #getLocation()
	 * @param section The section holding the start and end nodes.
	 * @return The attribute value for the date. null if the comment location is unspecified, the start or end node is
	 *         null or if there is no date attribute.
	 */
	public final String getDate(NodeRange section) {
		if (section != null) {
			// Returns the raw attribute string. Parsing into a Date happens only in DateComparator
			// and DateRangeFilter, each with its own DateFormat.
			return getDate(selectNode(section));
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the date attribute value for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute value for.
	 * @return The attribute value. May be null if the attribute is not present.
	 */
	public final String getDate(Node note) {
		Attr attr = getDateAttr(note);
		if (attr != null) {
			return attr.getValue();
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the date attribute for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute for.
	 * @return The attribute. May be null if the attribute is not present.
	 */
	public final Attr getDateAttr(Node note) {
		return NodeUtils.findAttribute(note, getNamespaceURI(), dateAttrName, true);
	}


	/**
	 * <p>
	 * Creates a comparator for comments based on e.g. sorting purposes.
	 * </p>
	 * 
	 * @param dateFormat The <code>DateFormat</code> that the created <code>DateComparator</code> will use for parsing
	 *            date strings.
	 * @param dateCache A <code>Map</code> for caching parsed date <code>String</code>s. This may be <code>null</code>
	 *            for no caching.
	 * @return The created comparator.
	 */
	public final DateComparator createDateComparator(DateFormat dateFormat, Map dateCache) {
		// Returns a new comparator on each call. Passing the same Map to several comparators lets
		// them share parsed dates, and DateComparator.equals treats comparators as equal only when
		// they share that Map instance.
		return new DateComparator(this, dateFormat, dateCache);
	}


	/**
	 * <p>
	 * Obtains the local name for the text attribute.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getTextAttrName() {
		return textAttrName;
	}


	/**
	 * <p>
	 * Convenience method to obtain the text content associated with a section marker (start or end node).
	 * </p>
	 * <p>
	 * Note that this method can only operate if the comment config specifies which node (the start or end) has the
	 * relevant properties.
	 * </p>
	 * 
	 * @see #getLocation()
	 * @param section The section holding the start and end nodes.
	 * @return The attribute value for the textual content. null if the comment location is unspecified, the start or
	 *         end node is null or if there is no text attribute.
	 */
	public final String getText(NodeRange section) {
		if (section != null) {
			return getText(selectNode(section));
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the text attribute value for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute value for.
	 * @return The attribute value. May be null if the attribute is not present.
	 */
	public final String getText(Node note) {
		Attr attr = getTextAttr(note);
		if (attr != null) {
			return attr.getValue();
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the text attribute for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute for.
	 * @return The attribute. May be null if the attribute is not present.
	 */
	public final Attr getTextAttr(Node note) {
		return NodeUtils.findAttribute(note, getNamespaceURI(), textAttrName, true);
	}


	/**
	 * <p>
	 * Obtains a comparator for comments based on e.g. sorting purposes.
	 * </p>
	 * 
	 * @return The comparator.
	 */
	public final TextComparator getTextComparator() {
		return textComparator;
	}




	/**
	 * <p>
	 * Obtains the local name for the annotation type attribute. Only applies to annotations.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getTypeAttrName() {
		return typeAttrName;
	}


	/**
	 * <p>
	 * Convenience method to obtain the annotation type content associated with a section marker (start or end node).
	 * </p>
	 * <p>
	 * Note that this method can only operate if the comment config specifies which node (the start or end) has the
	 * relevant properties.
	 * </p>
	 * 
	 * @see #getLocation()
	 * @param section The section holding the start and end nodes.
	 * @return The attribute value for the annotation type. null if the comment location is unspecified, the start or
	 *         end node is null or if there is no type attribute.
	 */
	public final String getType(NodeRange section) {
		if (section != null) {
			return getType(selectNode(section));
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the annotation type attribute value for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute value for.
	 * @return The attribute value. May be null if the attribute is not present.
	 */
	public final String getType(Node note) {
		Attr attr = getTypeAttr(note);
		if (attr != null) {
			return attr.getValue();
		} else {
			return null;
		}
	}


	/**
	 * <p>
	 * Convenience method to obtain the annotation type attribute for a comment.
	 * </p>
	 * 
	 * @param note The node to retrieve the attribute for.
	 * @return The attribute. May be null if the attribute is not present.
	 */
	public final Attr getTypeAttr(Node note) {
		return NodeUtils.findAttribute(note, getNamespaceURI(), typeAttrName, true);
	}


	/**
	 * <p>
	 * Obtains a comparator for comments based on e.g. sorting purposes.
	 * </p>
	 * 
	 * @return The comparator.
	 */
	public final TypeComparator getTypeComparator() {
		return typeComparator;
	}


	/**
	 * <p>
	 * Obtains the local name for the comment body element.
	 * </p>
	 * 
	 * @return The local name.
	 */
	public final String getBodyName() {
		return bodyName;
	}


	/**
	 * <p>
	 * Determines if the specified node is a comment body node.
	 * </p>
	 * 
	 * @param node The node to check
	 * @return true if the node is in the configured namespace and has the body name.
	 */
	public final boolean isBody(Node node) {
		// Matches on the namespace URI plus the local name, falling back to the node name when
		// there is no local name. The prefix written in the document does not matter.
		return node != null && getNamespaceURI().equals(node.getNamespaceURI()) && bodyName.equals(NodeUtils.getNodeLocalNameOrName(node));
	}

	// ##########  Methods#SectionMarkerConfig ##########

	/**
	 * <p>
	 * Indicates if this object is a {@link CommentConfig comment config} and has the same parameters.
	 * </p>

	 * @param object
	 * @return See description.
	 */
	public boolean equals(Object object) {
		// The instanceof test plus super.equals means the inherited URI, prefix and marker names
		// must match as well as the fields compared here.
		if (object instanceof CommentConfig && super.equals(object)) {
			CommentConfig other = (CommentConfig) object;
			// Location is compared as the raw int, so configs that differ only in location are
			// unequal. Every field compared here also feeds hashCode below, so equal configs hash
			// alike.
			return other.location == location &&
					ClassNames.objectsEqual(other.authorAttrName, authorAttrName) &&
					ClassNames.objectsEqual(other.dateAttrName, dateAttrName) &&
					ClassNames.objectsEqual(other.textAttrName, textAttrName) &&
					ClassNames.objectsEqual(other.typeAttrName, typeAttrName) &&
					ClassNames.objectsEqual(other.bodyName, bodyName);
		} else {
			return false;
		}
	}


	/**
	 * <p>
	 * Obtains a hash code for this object. It caches the hash code for better performance.
	 * </p>
	 * 
	 * @return The hash code.
	 */
	public int hashCode() {
		// Zero doubles as "not yet computed". All fields are final, so the cached value never goes
		// stale. A hash that works out to exactly 0 is recomputed on every call.
		if (hashCache == 0) {
			hashCache = super.hashCode();
			// Each step multiplies by 2011 and adds the next part, wrapping on int overflow. The
			// location adds location * 683, for example 1366 for LOCATION_END and 0 for
			// LOCATION_UNDEFINED.
			hashCache = hashCache * 2011 + location * 683;
			// Null names are skipped instead of mixed in as a constant. A null name therefore
			// leaves the running value unchanged rather than multiplying it.
			if (authorAttrName != null) {
				hashCache = hashCache * 2011 + authorAttrName.hashCode();
			}
			if (dateAttrName != null) {
				hashCache = hashCache * 2011 + dateAttrName.hashCode();
			}
			if (textAttrName != null) {
				hashCache = hashCache * 2011 + textAttrName.hashCode();
			}
			if (typeAttrName != null) {
				hashCache = hashCache * 2011 + typeAttrName.hashCode();
			}
			if (bodyName != null) {
				hashCache = hashCache * 2011 + bodyName.hashCode();
			}
		}
		return hashCache;
	}


	/**
	 * @see SectionConfig#appendFields(StringBuffer)
	 */
	@Override
	protected void appendFields(StringBuffer target) {
		// This class's fields are written first. The comma appended at the end joins them to the
		// superclass fields that follow.
		target.append("authorAttrName=\"");
		target.append(authorAttrName);
		target.append("\",dateAttrName=\"");
		target.append(dateAttrName);
		target.append("\",textAttrName=\"");
		target.append(textAttrName);
		target.append("\",typeAttrName=\"");
		target.append(typeAttrName);
		target.append("\",bodyName=\"");
		target.append(bodyName);
		target.append("\",propertyLocation=\"");
		// An unknown location code prints as null, because locationName returns null for it and
		// StringBuffer.append renders null as that text.
		target.append(locationName(location));
		target.append("\",");
		super.appendFields(target);
	}


	// ########## Helper methods ##########

	/**
	 * <p>
	 * Obtains the <code>String</code> name for a value indicating the comment location. If the location is
	 * <code>LOCATION_UNDEFINED</code>, this method returns "UNDEFINED". If the value is <code>LOCATION_START</code>,
	 * this method returns "START". If the value is <code>LOCATION_END</code>, this method returns "END". This method
	 * returns <code>null</code> for any other unspecified location value.
	 * </p>
	 * 
	 * @param loc The location value.
	 * @return The location name.
	 */
	private static String locationName(int loc) {
		// Unknown codes give null instead of an exception.
		switch (loc) {
		case LOCATION_UNDEFINED : return "UNDEFINED";
		case LOCATION_START : return "START";
		case LOCATION_END : return "END";
		default : return null;
		}
	}


	// ########## java.util.Comparator implementations ##########


	/**
	 * <p>
	 * This class is a comparator for comments. For any two sections/comments, it compares their start or end nodes
	 * according to the author attribute. It performs null comparisons.
	 * </p>
	 */
	public static final class AuthorComparator implements Comparator {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Obtains a <code>Comparator</code> that compares comments locates using some <code>CommentConfig</code>. Note
		 * that <code>compare</code> invocation requires <code>NodeRange</code> arguments that contain the associated
		 * comments start/end nodes.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments are formatted.
		 */
		public AuthorComparator(CommentConfig commentConfig) {
			// Only the reference is stored and the config is read on each compare. That is why the
			// enclosing class can create this comparator before its own fields are assigned.
			this.commentConfig = commentConfig;
		}



		// ########## java.util.Comparator implementations ##########


		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// Both arguments must be NodeRange instances, and anything else fails the cast with
			// ClassCastException. A null argument passes the cast and yields a null author.
			String ds1 = commentConfig.getAuthor((NodeRange) o1);
			String ds2 = commentConfig.getAuthor((NodeRange) o2);
			// Nulls order before any value. (null, null) gives 0, (null, "A") gives -1 and ("A",
			// null) gives 1, which keeps the ordering consistent for sorting lists that mix
			// commented and unattributed sections.
			if (ds1 == null) {
				if (ds2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (ds2 == null) {
					return 1;
				} else {
					// String.compareTo is case-sensitive and compares by UTF-16 code unit. "Zoe"
					// sorts before "anna" because 'Z' (90) is less than 'a' (97).
					return ds1.compareTo(ds2);
				}
			}
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * <p>
		 * Compares this object against some other object for equality.
		 * </p>
		 * <p>
		 * The result is <code>true</code> if the argument is an instance of {@link AuthorComparator author comparator}
		 * and if it has the same <code>CommentConfig</code> config as this object. The result is <code>false</code>
		 * otherwise.
		 * </p>
		 * 
		 * @param object The object to compare this comparator against.
		 * @return The boolean result of the comparison of this comparator to the argument object.
		 */
		public boolean equals(Object object) {
			// Two comparators bound to equal configs are equal, not only the same instance.
			return object == this ||
					(object instanceof AuthorComparator &&
							ClassNames.objectsEqual(((AuthorComparator) object).commentConfig, commentConfig));
		}

	}


	/**
	 * <p>
	 * This class is a comparator for comments. For any two sections/comments, it compares their start or end nodes
	 * according to the initials attribute. It performs null comparisons.
	 * </p>
	 */
	public static final class InitialsComparator implements Comparator {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Obtains a <code>Comparator</code> that compares comments locates using some <code>CommentConfig</code>. Note
		 * that <code>compare</code> invocation requires <code>NodeRange</code> arguments that contain the associated
		 * comments start/end nodes.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments are formatted.
		 */
		public InitialsComparator(CommentConfig commentConfig) {
			this.commentConfig = commentConfig;
		}



		// ########## java.util.Comparator implementations ##########


		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// Same ordering as AuthorComparator, applied to the initials attribute: missing
			// initials first, then case-sensitive string order.
			String ds1 = commentConfig.getInitials((NodeRange) o1);
			String ds2 = commentConfig.getInitials((NodeRange) o2);
			if (ds1 == null) {
				if (ds2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (ds2 == null) {
					return 1;
				} else {
					return ds1.compareTo(ds2);
				}
			}
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * <p>
		 * Compares this object against some other object for equality.
		 * </p>
		 * <p>
		 * The result is <code>true</code> if the argument is an instance of {@link InitialsComparator initials comparator}
		 * and if it has the same <code>CommentConfig</code> config as this object. The result is <code>false</code>
		 * otherwise.
		 * </p>
		 * 
		 * @param object The object to compare this comparator against.
		 * @return The boolean result of the comparison of this comparator to the argument object.
		 */
		public boolean equals(Object object) {
			// Equal when bound to equal configs, as in AuthorComparator.
			return object == this ||
					(object instanceof InitialsComparator &&
							ClassNames.objectsEqual(((InitialsComparator) object).commentConfig, commentConfig));
		}

	}


	/**
	 * <p>
	 * This class is a filter that can select sections for date ranges. The date is read from the section's start or
	 * end node, as given by the location of the <code>CommentConfig</code>. A section is in range if its date can be
	 * parsed and lies between the start and end dates, both inclusive. Sections without a date or with a date that
	 * cannot be parsed are treated as out of range.
	 * </p>
	 * <p>
	 * If the filter is inverted, it accepts the sections that are out of range instead.
	 * </p>
	 */
	public static final class DateRangeFilter implements MarkMatcher, ObjectFilter {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;


		/**
		 * <p>
		 * The <code>DateFormat</code> that this filter uses for parsing date <code>String</code>s.
		 * </p>
		 */
		private final DateFormat dateFormat;


		/**
		 * <p>
		 * The date object containing the start of the filter's date range.
		 * </p>
		 */
		private final Date startDate;

		/**
		 * <p>
		 * The date object containing the end of the filter's date range.
		 * </p>
		 */
		private final Date endDate;


		/**
		 * <p>
		 * Indicates if this filter's range is inverted. If this value is <code>true</code>, the filter will accept all
		 * sections <s>not</s> in its date range. If this value is <code>false</code>, the filter will accept all
		 * sections in its date range.
		 * </p>
		 */
		private final boolean inverted;


		/**
		 * <p>
		 * The cached dates.
		 * </p>
		 */
		private final Map dateCache;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Constructs a <code>DateRangeFilter</code>.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments/annotations are formatted.
		 * @param df The <code>DateFormat</code> that this <code>DateRangeFilter</code> will use for parsing date
		 *            <code>String</code>s. This cannot be <code>null</code>.
		 * @param startDate The date object containing the start of the filter's date range.
		 * @param endDate The date object containing the end of the filter's date range.
		 * @param dateCache A <code>Map</code> for caching parsed date <code>String</code>s. This may be
		 *            <code>null</code> for no caching.
		 * @param inverted A <code>boolean</code> which indicates if this filter's range is inverted. If this value is
		 *            <code>true</code>, the filter's will accept all sections not in the range. If this value is
		 *            <code>false</code>, the filter will accept all sections in the range.
		 */
		public DateRangeFilter(CommentConfig commentConfig, DateFormat df, Date startDate, Date endDate, Map dateCache, boolean inverted) {
			this.commentConfig = commentConfig;
			this.dateFormat = df;
			this.startDate = startDate;
			this.endDate = endDate;
			this.dateCache = dateCache;
			this.inverted = inverted;
		}



		// ########## com.dallator.util.dom.MarkMatcher implementations ##########


		/**
		 * @see MarkMatcher#matches(NodeRange)
		 */
		@Override
		public boolean matches(NodeRange section) {
			String dateStr = commentConfig.getDate(section);
			if (dateStr != null) {
				Date d = getCachedDate(dateStr);
				// Both bounds are inclusive, and Date.compareTo works on milliseconds. If endDate
				// is midnight at the start of a day, a comment dated 10:00 that same day is out of
				// range. An unparseable date also counts as out of range. XOR with inverted flips
				// the result, so an inverted filter accepts exactly the sections the plain filter
				// rejects.
				return inverted ^ (d != null && d.compareTo(startDate) >= 0 && d.compareTo(endDate) <= 0);
			} else {
				// A section without a date attribute is rejected by a plain filter and accepted by
				// an inverted one.
				return inverted;
			}
		}



		// ########## com.dallator.util.ObjectFilter implementations ##########


		/**
		 * @see ObjectFilter#accept(java.lang.Object)
		 */
		@Override
		public boolean accept(Object section) {
			// The cast makes the call bind to matches(NodeRange). Without it the call would resolve
			// to this method again and recurse without end.
			return matches((NodeRange) section);
		}



		// ########## Business methods ##########


		/**
		 * <p>
		 * Obtains a date from the cache corresponding to a date string or parses it.
		 * </p>
		 * 
		 * @param dateStr The date <code>String</code>.
		 * @return The date. This only returns null if the <code>String</code> cannot be parsed.
		 */
		private Date getCachedDate(String dateStr) {
			// The cache key is the raw string, so the same instant written two different ways is
			// parsed and stored twice.
			if (dateCache != null) {
				Date cachedDate = (Date) dateCache.get(dateStr);
				if (cachedDate == null) {
					cachedDate = parseDate(dateStr);
					// A failed parse stores null. Because get then returns null again, that string
					// is parsed anew on each later lookup.
					dateCache.put(dateStr, cachedDate);
				}
				return cachedDate;
			} else {
				// Without a cache, every call parses the string again.
				return parseDate(dateStr);
			}
		}


		private Date parseDate(String dateStr) {
			Date newDate;
			try {
				// DateFormat.parse(String) reads from the start of the text and ignores characters
				// after a valid date. It throws ParseException only when the start cannot be
				// parsed.
				newDate = dateFormat.parse(dateStr);
			} catch (ParseException pe) {
				// Parse failures become null, so callers treat them like a missing date and no
				// exception leaves the filter.
				newDate = null;
			}
			return newDate;
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			// The cache contents are printed in full, so this output grows with the number of
			// cached dates.
			StringBuffer builder = new StringBuffer();
			builder.append(ClassNames.getShortName(getClass()));
			builder.append("[inverted=\"");
			builder.append(inverted);
			builder.append("\",dateFormat=");
			builder.append(dateFormat);
			builder.append(",startDate=");
			builder.append(startDate);
			builder.append(",endDate=");
			builder.append(endDate);
			builder.append(",commentConfig=");
			builder.append(commentConfig);
			builder.append(",dateCache=");
			builder.append(dateCache);
			builder.append("\"]");
			return builder.toString();
		}


	}


	/**
	 * <p>
	 * This class is a comparator for comments. For any two sections/comments, it compares their start or end nodes
	 * according to the date attribute. It performs null comparisons. Dates may be cached.
	 * </p>
	 */
	public static final class DateComparator implements Comparator {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;


		/**
		 * <p>
		 * The <code>DateFormat</code> that this <code>DateComparator</code> uses for parsing date
		 * <code>String</code>s.
		 * </p>
		 */
		private final DateFormat dateFormat;


		/**
		 * <p>
		 * The cached dates.
		 * </p>
		 */
		private final Map dateCache;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Obtains a <code>Comparator</code> that compares comments locates using some <code>CommentConfig</code>. Note
		 * that <code>compare</code> invocation requires <code>NodeRange</code> arguments that contain the associated
		 * comments start/end nodes.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments are formatted.
		 * @param df The <code>DateFormat</code> that this <code>DateComparator</code> will use for parsing date
		 *            <code>String</code>s. This cannot be <code>null</code>.
		 * @param dateCache A <code>Map</code> for caching parsed date <code>String</code>s. This may be
		 *            <code>null</code> for no caching.
		 */
		public DateComparator(CommentConfig commentConfig, DateFormat df, Map dateCache) {
			this.commentConfig = commentConfig;
			this.dateFormat = df;
			this.dateCache = dateCache;
		}



		// ########## java.util.Comparator implementations ##########


		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// A missing attribute and an unparseable string both become null here. Such sections
			// sort first and tie with each other.
			Date ds1 = getCachedDate(commentConfig.getDate((NodeRange) o1));
			Date ds2 = getCachedDate(commentConfig.getDate((NodeRange) o2));
			if (ds1 == null) {
				if (ds2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (ds2 == null) {
					return 1;
				} else {
					// Date.compareTo orders by millisecond value.
					return ds1.compareTo(ds2);
				}
			}
		}



		// ########## Business methods ##########


		/**
		 * <p>
		 * Obtains a date from the cache corresponding to a date string or parses it.
		 * </p>
		 * 
		 * @param dateStr The date <code>String</code>. May be null if the comment has no date.
		 * @return The date. null if the <code>String</code> is null or cannot be parsed.
		 */
		private Date getCachedDate(String dateStr) {
			// compare passes getDate results straight through, so a missing attribute arrives here
			// as null. This check keeps a null key away from the map and the parser.
			if (dateStr == null) {
				return null;
			}
			if (dateCache != null) {
				Date cachedDate = (Date) dateCache.get(dateStr);
				if (cachedDate == null) {
					cachedDate = parseDate(dateStr);
					dateCache.put(dateStr, cachedDate);
				}
				return cachedDate;
			} else {
				return parseDate(dateStr);
			}
		}


		private Date parseDate(String dateStr) {
			Date newDate;
			try {
				newDate = dateFormat.parse(dateStr);
			} catch (ParseException pe) {
				newDate = null;
			}
			return newDate;
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * <p>
		 * Compares this object against some other object for equality.
		 * </p>
		 * <p>
		 * The result is <code>true</code> if the argument is an instance of {@link DateComparator date comparator},
		 * uses the same date cache instance and has an equal <code>CommentConfig</code> and <code>DateFormat</code>.
		 * The result is <code>false</code> otherwise.
		 * </p>
		 * 
		 * @param object The object to compare this comparator against.
		 * @return The boolean result of the comparison of this comparator to the argument object.
		 */
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof DateComparator) {
				DateComparator dc = (DateComparator) object;
				// The cache is compared by identity, so two comparators holding equal but separate
				// maps are unequal. Config and format are compared by equality.
				return dc.dateCache == dateCache && ClassNames.objectsEqual(dc.commentConfig, commentConfig) && ClassNames.objectsEqual(dc.dateFormat, dateFormat);
			} else {
				return false;
			}
		}

	}



	/**
	 * <p>
	 * A class for filtering comments according to the text attribute. Be aware that the filter <i>can</i> accept null
	 * text, so this should be used with caution.
	 * </p>
	 */
	public static final class TextFilter implements MarkMatcher, ObjectFilter {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;


		/**
		 * <p>
		 * The text that the filter accepts.
		 * </p>
		 */
		private final String text;


		/**
		 * <p>
		 * A set containing text that the filter accepts.
		 * </p>
		 */
		private final Set texts;


		/**
		 * <p>
		 * Indicates if this filter is used in inverted mode. In this mode, the filter will accept all nodes not having
		 * text value that is in its <code>text</code> set.
		 * </p>
		 */
		private final boolean inverted;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Constructs a <code>TextFilter</code> that accepts sections with a specific text value.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param text The text accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not having this text.
		 */
		public TextFilter(CommentConfig commentConfig, String text, boolean inverted) {
			this.commentConfig = commentConfig;
			this.text = text;
			// A null texts value selects the single-value branch in accept. If text is also null,
			// both are null and accept returns just the inverted flag.
			this.texts = null;
			this.inverted = inverted;
		}


		/**
		 * <p>
		 * Constructs a <code>TextFilter</code> that accepts sections with text contained in a set of <code>String</code>s.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param texts The set of text values accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not in the paramater set.
		 */
		public TextFilter(CommentConfig commentConfig, Set texts, boolean inverted) {
			this.commentConfig = commentConfig;
			this.text = null;
			// The set is stored as given, not copied, so later changes to it change what the
			// filter accepts.
			this.texts = texts;
			this.inverted = inverted;
		}



		// ########## com.dallator.util.dom.MarkMatcher implementations ##########


		/**
		 * @see MarkMatcher#matches(NodeRange)
		 */
		@Override
		public boolean matches(NodeRange section) {
			if (text != null) {
				// A section without text never matches here, because text.equals(null) is false.
				// With text "ok" and inverted true, a section with "ok" is rejected, while one
				// with "no" or with no text is accepted.
				return inverted ^ (text.equals(commentConfig.getText(section)));
			} else if (texts != null) {
				// getText can return null, so the set matches sections without text only if the
				// set itself contains null.
				return inverted ^ (texts.contains(commentConfig.getText(section)));
			} else {
				// With neither a value nor a set, the filter accepts nothing, or everything when
				// inverted.
				return inverted;
			}
		}



		// ########## com.dallator.util.ObjectFilter implementations ##########


		/**
		 * @see ObjectFilter#accept(java.lang.Object)
		 */
		@Override
		public boolean accept(Object section) {
			// The cast selects matches(NodeRange) and avoids calling this method again.
			return matches((NodeRange) section);
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			StringBuffer builder = new StringBuffer();
			builder.append(ClassNames.getShortName(getClass()));
			builder.append("[inverted=\"");
			builder.append(inverted);
			builder.append("\"");
			if (text != null) {
				builder.append(",text=\"");
				builder.append(text);
				builder.append("\"");
			}
			if (texts != null) {
				builder.append(",texts=");
				builder.append(texts);
			}
			builder.append(",commentConfig=");
			builder.append(commentConfig);
			builder.append("]");
			return builder.toString();
		}


	}



	/**
	 * <p>
	 * This class is a comparator for comments. For any two sections/comments, it compares their start or end nodes
	 * according to the text attribute. It performs null comparisons.
	 * </p>
	 */
	public static final class TextComparator implements Comparator {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Obtains a <code>Comparator</code> that compares comments locates using some <code>CommentConfig</code>. Note
		 * that <code>compare</code> invocation requires <code>NodeRange</code> arguments that contain the associated
		 * comments start/end nodes.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments are formatted.
		 */
		public TextComparator(CommentConfig commentConfig) {
			this.commentConfig = commentConfig;
		}



		// ########## java.util.Comparator implementations ##########


		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// Same null-first, case-sensitive ordering as AuthorComparator, applied to the text
			// attribute.
			String ds1 = commentConfig.getText((NodeRange) o1);
			String ds2 = commentConfig.getText((NodeRange) o2);
			if (ds1 == null) {
				if (ds2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (ds2 == null) {
					return 1;
				} else {
					return ds1.compareTo(ds2);
				}
			}
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * <p>
		 * Compares this object against some other object for equality.
		 * </p>
		 * <p>
		 * The result is <code>true</code> if the argument is an instance of {@link TextComparator text comparator} and
		 * if it has the same <code>CommentConfig</code> config as this object. The result is <code>false</code>
		 * otherwise.
		 * </p>
		 * 
		 * @param object The object to compare this comparator against.
		 * @return The boolean result of the comparison of this comparator to the argument object.
		 */
		public boolean equals(Object object) {
			return object == this ||
					(object instanceof TextComparator &&
							ClassNames.objectsEqual(((TextComparator) object).commentConfig, commentConfig));
		}

	}



	/**
	 * <p>
	 * This class is a comparator for comments. For any two sections/comments, it compares their start or end nodes
	 * according to the type attribute. It performs null comparisons.
	 * </p>
	 */
	public static final class TypeComparator implements Comparator {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Obtains a <code>Comparator</code> that compares comments locates using some <code>CommentConfig</code>. Note
		 * that <code>compare</code> invocation requires <code>NodeRange</code> arguments that contain the associated
		 * comments start/end nodes.
		 * </p>
		 * 
		 * @param commentConfig The <code>CommentConfig</code> defining how the comments are formatted.
		 */
		public TypeComparator(CommentConfig commentConfig) {
			this.commentConfig = commentConfig;
		}



		// ########## java.util.Comparator implementations ##########


		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// Same null-first, case-sensitive ordering as AuthorComparator, applied to the type
			// attribute.
			String ds1 = commentConfig.getType((NodeRange) o1);
			String ds2 = commentConfig.getType((NodeRange) o2);
			if (ds1 == null) {
				if (ds2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (ds2 == null) {
					return 1;
				} else {
					return ds1.compareTo(ds2);
				}
			}
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * <p>
		 * Compares this object against some other object for equality.
		 * </p>
		 * <p>
		 * The result is <code>true</code> if the argument is an instance of {@link TypeComparator type comparator}
		 * and if it has the same <code>CommentConfig</code> config as this object. The result is <code>false</code>
		 * otherwise.
		 * </p>
		 * 
		 * @param object The object to compare this comparator against.
		 * @return The boolean result of the comparison of this comparator to the argument object.
		 */
		public boolean equals(Object object) {
			return object == this ||
					(object instanceof TypeComparator &&
							ClassNames.objectsEqual(((TypeComparator) object).commentConfig, commentConfig));
		}

	}



	/**
	 * <p>
	 * A class for filtering comments according to the author. Be aware that the filter <i>can</i> accept null authors,
	 * so this should be used with caution.
	 * </p>
	 */
	public static final class AuthorFilter implements MarkMatcher, ObjectFilter {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;


		/**
		 * <p>
		 * The author that the filter accepts.
		 * </p>
		 */
		private final String author;


		/**
		 * <p>
		 * A set containing authors that the filter accepts.
		 * </p>
		 */
		private final Set authors;


		/**
		 * <p>
		 * Indicates if this filter is used in inverted mode. In this mode, the filter will accept all nodes not having
		 * an author value that is in its <code>author</code> set.
		 * </p>
		 */
		private final boolean inverted;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Constructs a <code>AuthorFilter</code> that accepts sections with a specific author value.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param author The author accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not having this author.
		 */
		public AuthorFilter(CommentConfig commentConfig, String author, boolean inverted) {
			this.commentConfig = commentConfig;
			this.author = author;
			this.authors = null;
			this.inverted = inverted;
		}


		/**
		 * <p>
		 * Constructs a <code>AuthorFilter</code> that accepts sections with authors contained in a set of <code>
		 * String</code>s.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param authors The set of author values accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not in the parameter set.
		 */
		public AuthorFilter(CommentConfig commentConfig, Set authors, boolean inverted) {
			this.commentConfig = commentConfig;
			this.author = null;
			this.authors = authors;
			this.inverted = inverted;
		}



		// ########## com.dallator.util.dom.MarkMatcher implementations ##########


		/**
		 * @see MarkMatcher#matches(NodeRange)
		 */
		@Override
		public boolean matches(NodeRange section) {
			if (author != null) {
				// A section without an author never matches a single author, so with inverted set
				// it is always accepted.
				return inverted ^ (author.equals(commentConfig.getAuthor(section)));
			} else if (authors != null) {
				// Sections without an author match only if the set contains null. This is the case
				// the class comment warns about.
				return inverted ^ (authors.contains(commentConfig.getAuthor(section)));
			} else {
				// With neither an author nor a set, the filter accepts nothing, or everything when
				// inverted.
				return inverted;
			}
		}



		// ########## com.dallator.util.ObjectFilter implementations ##########

		/**
		 * @see ObjectFilter#accept(java.lang.Object)
		 */
		@Override
		public boolean accept(Object section) {
			// The cast selects matches(NodeRange) and avoids calling this method again.
			return matches((NodeRange) section);
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(ClassNames.getShortName(getClass()));
			builder.append("[inverted=\"");
			builder.append(inverted);
			builder.append("\"");
			if (author != null) {
				builder.append(",author=\"");
				builder.append(author);
				builder.append("\"");
			}
			if (authors != null) {
				builder.append(",authors=");
				builder.append(authors);
			}
			builder.append(",commentConfig=");
			builder.append(commentConfig);
			builder.append("]");
			return builder.toString();
		}


	}



	/**
	 * <p>
	 * A class for filtering comments according to the initials. Be aware that the filter <i>can</i> accept null
	 * initials, so this should be used with caution.
	 * </p>
	 */
	public static final class InitialsFilter implements MarkMatcher, ObjectFilter {

		// ########## Member variables ##########

		/**
		 * <p>
		 * The comment config used to get comment properties.
		 * </p>
		 */
		private final CommentConfig commentConfig;


		/**
		 * <p>
		 * The initials that the filter accepts.
		 * </p>
		 */
		private final String initials;


		/**
		 * <p>
		 * A set containing initials that the filter accepts.
		 * </p>
		 */
		private final Set initialsSet;


		/**
		 * <p>
		 * Indicates if this filter is used in inverted mode. In this mode, the filter will accept all nodes not having
		 * initials text value that is in its <code>initialsSet</code> set.
		 * </p>
		 */
		private final boolean inverted;



		// ########## Constructors ##########

		/**
		 * <p>
		 * Constructs a <code>InitialsFilter</code> that accepts sections with a specific initials value.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param initials The initials accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not having these initials.
		 */
		public InitialsFilter(CommentConfig commentConfig, String initials, boolean inverted) {
			this.commentConfig = commentConfig;
			this.initials = initials;
			this.initialsSet = null;
			this.inverted = inverted;
		}


		/**
		 * <p>
		 * Constructs a <code>InitialsFilter</code> that accepts sections with initials contained in a set of <code>
		 * String</code>s.
		 * </p>
		 * 
		 * @param commentConfig The comment config used to get comment properties.
		 * @param initialsSet The set of initials accepted by this filter. This may be null.
		 * @param inverted If the filter is inverted, it will accept all sections not in the paramater set.
		 */
		public InitialsFilter(CommentConfig commentConfig, Set initialsSet, boolean inverted) {
			this.commentConfig = commentConfig;
			this.initials = null;
			this.initialsSet = initialsSet;
			this.inverted = inverted;
		}



		// ########## com.dallator.util.dom.MarkMatcher implementations ##########


		/**
		 * @see MarkMatcher#matches(NodeRange)
		 */
		@Override
		public boolean matches(NodeRange section) {
			if (initials != null) {
				// A missing initials attribute never equals a non-null value, so such sections
				// pass only when inverted.
				return inverted ^ (initials.equals(commentConfig.getInitials(section)));
			} else if (initialsSet != null) {
				// Sections without initials match only if the set contains null.
				return inverted ^ (initialsSet.contains(commentConfig.getInitials(section)));
			} else {
				// With neither a value nor a set, the filter accepts nothing, or everything when
				// inverted.
				return inverted;
			}
		}



		// ########## com.dallator.util.ObjectFilter implementations ##########


		/**
		 * @see ObjectFilter#accept(java.lang.Object)
		 */
		@Override
		public boolean accept(Object section) {
			// The cast selects matches(NodeRange) and avoids calling this method again.
			return matches((NodeRange) section);
		}



		// ########## java.lang.Object implementations ##########

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			StringBuffer builder = new StringBuffer();
			builder.append(ClassNames.getShortName(getClass()));
			builder.append("[inverted=\"");
			builder.append(inverted);
			builder.append("\"");
			if (initials != null) {
				builder.append(",initials=\"");
				builder.append(initials);
				builder.append("\"");
			}
			if (initialsSet != null) {
				builder.append(",initialsSet=");
				builder.append(initialsSet);
			}
			builder.append(",commentConfig=");
			builder.append(commentConfig);
			builder.append("]");
			return builder.toString();
		}


	}

}
