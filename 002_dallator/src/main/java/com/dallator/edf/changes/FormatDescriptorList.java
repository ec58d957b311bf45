package com.dallator.edf.changes;

import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeMatcher;
import com.dallator.edf.format.ClassNameProperty;
import com.dallator.edf.format.ClassSelector;
import com.dallator.edf.format.CssPropertyMatcher;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.NodeNameMatcher;
import com.dallator.edf.format.NodeProperty;
import com.dallator.edf.format.NodePropertySet;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.edf.format.PropertyTupleSet;
import com.dallator.edf.format.QualifiedNodeSelector;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This element handler adds and looks up format descriptors in the change list.
 * <p>
 * A format descriptor stores information about a format. Each descriptor has
 * an id which is unique within the surrounding change list.
 * <p>
 * Use the {@link #getFormat(String)} method to access existing descriptors by
 * their id and the {@link #addDescriptor(FormatBase)} method to store new
 * descriptors.
 */
final class FormatDescriptorList
		extends ChangeElementHandler {

	/**
	 * Descriptor ids are this prefix followed by a decimal counter, e.g. "fd7"; maxId strips the
	 * prefix by its length before parsing.
	 */
	private static final String DESCRIPTOR_PREFIX = "fd";
	/**
	 * Name of the root element under which all descriptor elements are stored as children.
	 */
	private static final String ROOT_NAME = "formatdescriptors";

	// fields
	private int lastId;

	/**
	 * Constructor giving the task of looking up format descriptors.
	 */
	public FormatDescriptorList(TrackChangesManager changesManager) {
		super(changesManager);
	}

	/**
	 * Looks up the root element of the format descriptors.
	 */
	public final void findRoot() {
		findElement(ROOT_NAME);
	}

	private Element rootElement() {
		return getOrCreateElement(ROOT_NAME);
	}

	/**
	 * Whenever a root is attached, lastId is resynchronised with the highest id already stored, so
	 * new ids continue after existing ones.
	 */
	@Override
	protected void setElement(Element root) {
		super.setElement(root);
		// A null root leaves lastId unchanged, so ids handed out earlier are not reused.
		if (root != null) {
			lastId = maxId();
		}
	}

	// --- write access ---

	public String addDescriptor(FormatBase descriptor) {
		// Called only for its side effect of creating the root on demand, so that getElement()
		// below is non-null.
		rootElement();
		// The id is consumed even when buildElement returns null for an unknown format type,
		// leaving a gap in the numbering.
		String id = nextId();
		Element entry = buildElement(descriptor, id);
		if (entry != null) {
			getElement().appendChild(entry);
			return id;
		} else {
			return null;
		}
	}

	/**
	 * Removes the specified format descriptor.
	 * <p>
	 * The corresponding XML element is deleted.
	 * 
	 * @param id
	 *            id of the descriptor to be removed.
	 */
	public void removeDescriptor(String id) {
		// Looks up by the "did" attribute; an unknown id yields null, which is passed on to
		// DomUtil.removeNode as is.
		Element elm = lookupElement(id);
		DomUtil.removeNode(elm);
	}

	/**
	 * Builds an element for the specified format.
	 * <p>
	 * The caller must insert this element to the XML document to get it stored
	 * in the underlying change list.
	 * 
	 * @param format
	 *            format to be stored. Must not be <code>null</code>.
	 * @param id
	 *            unique id of the format.
	 * @return the corresponding element or <code>null</code>. A <code>null</code>
	 *         reference is returned when a format of unknown type is passed as
	 *         <code>format</code>.
	 */
	public Element buildElement(FormatBase format, String id) {
		// The element is created before the type dispatch, so for an unknown type it is built but
		// discarded and null is returned.
		Element elm = createFormatElement(format, id);
		// The order of these checks decides which writer handles a format that is an instance of
		// several of these types.
		if ((format instanceof NodeNameMatcher)) {
			return writeNodeNames((NodeNameMatcher) format, elm);
		} else if (format instanceof AttributeFormat) {
			return writeAttributeFormat((AttributeFormat) format, elm);
		} else if (format instanceof ClassSelector) {
			return writeClassFormat((ClassSelector) format, elm);
		} else if (format instanceof PropertyFormat) {
			return writePropertyFormat((PropertyFormat) format, elm);
		} else if (format instanceof PropertyTupleSet) {
			return writeTupleSet((PropertyTupleSet) format, elm);
		}
		return null;
	}

	/**
	 * Writes one "value" child per node name; the array must be non-null, and null entries are not
	 * skipped here.
	 */
	private Element writeNodeNames(NodeNameMatcher nmf, Element elm) {
		String[] names = nmf.getNodeNames();
		for (int i = 0; i < names.length; i++) {
			Element child = elementFactory.createElement("value");
			DomUtil.setText(child, names[i]);
			elm.appendChild(child);
		}
		return elm;
	}

	private Element writeAttributeFormat(AttributeFormat af, Element elm) {
		DomUtil.setAttribute(elm, "name", af.getNodeName(), true);
		DomUtil.setAttribute(elm, "attribute", af.getAttributeName(), true);
		if (af.isNegated()) {
			// A flag attribute whose value repeats its name; readAttributeFormat treats only that
			// value (ignoring case) as true.
			DomUtil.setAttribute(elm, "exclusions", "exclusions", true);
		}
		String[] values = af.getAttributeValues();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				// Null entries are dropped, so a value array with gaps does not come back with the
				// same positions when read.
				if (values[i] != null) {
					Element child = elementFactory.createElement("value");
					DomUtil.setText(child, values[i]);
					elm.appendChild(child);
				}
			}
		}
		return elm;
	}

	private Element writeClassFormat(ClassSelector cf, Element elm) {
		DomUtil.setAttribute(elm, "name", cf.getNodeName(), true);
		String[] classes = cf.getClassNames();
		for (int i = 0; i < classes.length; i++) {
			Element child = elementFactory.createElement("value");
			DomUtil.setText(child, classes[i]);
			elm.appendChild(child);
		}
		return elm;
	}

	private Element writePropertyFormat(PropertyFormat pf, Element elm) {
		DomUtil.setAttribute(elm, "name", pf.getNodeName(), true);
		DomUtil.setAttribute(elm, "property", pf.getPropertyName(), true);
		if (pf.isMultiValued()) {
			// Same flag convention as "exclusions": the attribute value equals the attribute name.
			DomUtil.setAttribute(elm, "tokenize", "tokenize", true);
		}
		String values[] = pf.getPropertyValues();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				Element child = elementFactory.createElement("value");
				DomUtil.setText(child, values[i]);
				elm.appendChild(child);
			}
		}
		return elm;
	}

	/**
	 * Null tuples produce no child; writeTuple still returns an empty "value" element for them,
	 * which is appended.
	 */
	private Element writeTupleSet(PropertyTupleSet pts, Element elm) {
		NodePropertySet[] tuples = pts.getTuples();
		for (int i = 0; i < tuples.length; i++) {
			Element child = writeTuple(tuples[i]);
			if (child != null) {
				elm.appendChild(child);
			}
		}
		return elm;
	}

	/**
	 * Always returns a "value" element, even for a null tuple; readPropertySet then finds no
	 * properties and skips it.
	 */
	private Element writeTuple(NodePropertySet tuple) {
		Element elm = elementFactory.createElement("value");
		if (tuple != null) {
			String ident = tuple.getName();
			if (!StringUtils.isEmpty(ident)) {
				DomUtil.setAttribute(elm, "identifier", ident, true);
			}
			QualifiedNodeSelector nameProp = tuple.getNameProperty();
			if (nameProp != null) {
				DomUtil.setAttribute(elm, "name", nameProp.getNodeName(), true);
			}
			for (int i = 0; i < tuple.getPropertyCount(); i++) {
				NodeProperty prop = tuple.getProperty(i);
				// The qualified node selector was already written as the "name" attribute, so
				// writing it again here would duplicate it when read back.
				if (prop instanceof QualifiedNodeSelector) {
					continue; // should have been processed above
				}
				// Property kinds other than the three below are silently not written and therefore
				// lost on a round trip.
				if (prop instanceof AttributeMatcher) {
					AttributeMatcher am = (AttributeMatcher) prop;
					Element child = elementFactory.createElement("attribute");
					DomUtil.setAttribute(child, "name", am.getAttributeName(), true);
					DomUtil.setAttribute(child, "value", am.getAttributeValue(), true);
					if (am.isCaseInsensitive()) {
						DomUtil.setAttribute(child, "ignorevaluecase", "ignorevaluecase", true);
					}
					elm.appendChild(child);
				} else if (prop instanceof ClassNameProperty) {
					ClassNameProperty cnp = (ClassNameProperty) prop;
					Element child = elementFactory.createElement("class");
					DomUtil.setAttribute(child, "value", cnp.getClassName(), true);
					elm.appendChild(child);
				} else if (prop instanceof CssPropertyMatcher) {
					CssPropertyMatcher cpm = (CssPropertyMatcher) prop;
					Element child = elementFactory.createElement("style");
					DomUtil.setAttribute(child, "property", cpm.getPropertyName(), true);
					DomUtil.setAttribute(child, "value", cpm.getPropertyValue(), true);
					if (cpm.isTokenize()) {
						DomUtil.setAttribute(child, "tokenize", "tokenize", true);
					}
					elm.appendChild(child);
				}
			}
		}
		return elm;
	}

	// --- read access ---

	/**
	 * Returns the format descriptor with the specified id.
	 * 
	 * @param id
	 *            id of the descriptor to be read.
	 * 
	 * @return the format described by the descriptor with the given id or
	 *         <code>null</code> if no descriptor is found with the specified
	 *         id.
	 */
	public FormatBase getFormat(String id) {
		Element elm = lookupElement(id);
		return readFormat(elm);
	}

	/**
	 * Dispatches on the element name, ignoring case; unknown names and a null element both yield
	 * null.
	 */
	private FormatBase readFormat(Element elm) {
		if (elm != null) {
			String name = DomUtil.getName(elm);
			if (name.equalsIgnoreCase("name")) {
				return readNameFormat(elm);
			} else if (name.equalsIgnoreCase("attribute")) {
				return readAttributeFormat(elm);
			} else if (name.equalsIgnoreCase("class")) {
				return readClassFormat(elm);
			} else if (name.equalsIgnoreCase("style")) {
				return readPropertyFormat(elm);
			} else if (name.equalsIgnoreCase("generic")) {
				return readTupleSet(elm);
			}
		}
		return null;
	}

	private NodeNameMatcher readNameFormat(Element elm) {
		// Empty strings are dropped for node names, and an element with no usable values gives no
		// matcher at all.
		String[] values = readValues(elm, false);
		if (values != null) {
			return new NodeNameMatcher(values);
		} else {
			return null;
		}
	}

	private AttributeFormat readAttributeFormat(Element elm) {
		// A missing or empty attribute name makes the whole descriptor unreadable (null).
		String attrName = DomUtil.getAttribute(elm, "attribute", null, true);
		if (!StringUtils.isEmpty(attrName)) {
			String nodeName = DomUtil.getAttribute(elm, "name", null, true);
			// Empty values are kept here, unlike for names and classes, so an empty attribute
			// value survives a round trip.
			String[] values = readValues(elm, true);
			String exclusions = DomUtil.getAttribute(elm, "exclusions", null, true);
			boolean negated = (exclusions != null) && (exclusions.equalsIgnoreCase("exclusions"));
			return new AttributeFormat(nodeName, attrName, values, negated);
		}
		return null;
	}

	private ClassSelector readClassFormat(Element elm) {
		// Unlike the other readers this never returns null; values may be null when no non-empty
		// class names are stored.
		String[] values = readValues(elm, false);
		String nodeName = DomUtil.getAttribute(elm, "name", null, true);
		return new ClassSelector(nodeName, values);
	}

	private PropertyFormat readPropertyFormat(Element elm) {
		String propertyName = DomUtil.getAttribute(elm, "property", null, true);
		if (!StringUtils.isEmpty(propertyName)) {
			String[] values = readValues(elm, true);
			String nodeName = DomUtil.getAttribute(elm, "name", null, true);
			String tokenize = DomUtil.getAttribute(elm, "tokenize", null, true);
			boolean isTokenize = (tokenize != null) && tokenize.equalsIgnoreCase("tokenize");
			return new PropertyFormat(nodeName, propertyName, values, isTokenize);
		}
		return null;
	}

	private PropertyTupleSet readTupleSet(Element elm) {
		NodePropertySet[] entries = readTuples(elm);
		if (entries != null) {
			return new PropertyTupleSet(entries);
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when no value qualifies; allowEmpty decides whether
	 * "" counts as a value.
	 */
	private String[] readValues(final Element elm, final boolean allowEmpty) {
		ArrayList<String> values = null;

		Node child = elm.getFirstChild();
		while (child != null) {
			if (DomUtil.isElement(child)) {
				if (DomUtil.getName(child).equals("value")) {
					String value = DomUtil.getText(child);
					if (value != null) {
						// Non-element children such as whitespace text are skipped by the element
						// check above.
						if (allowEmpty || !value.isEmpty()) {
							if (values == null) {
								values = new ArrayList<String>();
							}
							values.add(value);
						}
					}
				}
			}
			child = child.getNextSibling();
		}
		if ((values != null) && (values.size() > 0)) {
			return values.toArray(new String[values.size()]);
		} else {
			return null;
		}
	}

	private NodePropertySet[] readTuples(final Element elm) {
		ArrayList<NodePropertySet> tuples = null;
		Node child = elm.getFirstChild();
		while (child != null) {
			// Unlike readValues there is no element check, so text nodes are tested by name as
			// well.
			if (DomUtil.getName(child).equals("value")) {
				NodePropertySet pattern = readPropertySet(child);
				if (pattern != null) {
					if (tuples == null) {
						tuples = new ArrayList<NodePropertySet>();
					}
					tuples.add(pattern);
				}
			}
			child = child.getNextSibling();
		}
		if ((tuples != null) && (tuples.size() > 0)) {
			return tuples.toArray(new NodePropertySet[tuples.size()]);
		}
		return null;
	}

	/**
	 * A set that ends up with no properties (no name and no recognised children) is dropped by
	 * returning null.
	 */
	private NodePropertySet readPropertySet(Node pattern) {
		if (pattern != null) {
			List<NodeProperty> properties = null;
			String name = DomUtil.getAttribute(pattern, "name", null, true);
			if (!StringUtils.isEmpty(name)) {
				properties = new ArrayList<NodeProperty>();
				// The node name is stored first as a QualifiedNodeSelector, mirroring how
				// writeTuple emits it as the "name" attribute.
				properties.add(new QualifiedNodeSelector(name));
			}

			Node child = pattern.getFirstChild();
			while (child != null) {
				if (DomUtil.isElement(child)) {
					properties = readTupleChild(child, properties);
				}
				child = child.getNextSibling();
			}
			if (properties != null && properties.size() > 0) {
				String ident = DomUtil.getAttribute(pattern, "identifier", null, true);
				NodeProperty[] prop = properties.toArray(new NodeProperty[properties.size()]);
				return new NodePropertySet(ident, prop);
			}
		}
		return null;
	}

	/**
	 * Returns the list it was given, or a newly created one once the first property is found;
	 * callers must use the result.
	 */
	private List<NodeProperty> readTupleChild(Node child, List<NodeProperty> properties) {
		String name = DomUtil.getName(child);
		if (name.equalsIgnoreCase("attribute")) {
			String attrName = DomUtil.getAttribute(child, "name", null, true);
			if (!StringUtils.isEmpty(attrName)) {
				if (properties == null) {
					properties = new ArrayList<NodeProperty>();
				}
				String value = DomUtil.getAttribute(child, "value", null, true);
				String ignoreCase = DomUtil.getAttribute(child, "ignorevaluecase", null, true);
				boolean isIgnoreCase = (ignoreCase != null) && ignoreCase.equalsIgnoreCase("ignorevaluecase");
				// The third constructor argument is always true on read; it is not stored by
				// writeTuple.
				properties.add(new AttributeMatcher(attrName, value, true, isIgnoreCase));
			}
		} else if (name.equalsIgnoreCase("class")) {
			String className = DomUtil.getAttribute(child, "value", null, true);
			if (!StringUtils.isEmpty(className)) {
				if (properties == null) {
					properties = new ArrayList<NodeProperty>();
				}
				// The second constructor argument is always false on read; it is not stored by
				// writeTuple.
				properties.add(new ClassNameProperty(className, false));
			}
		} else if (name.equalsIgnoreCase("style")) {
			String propertyName = DomUtil.getAttribute(child, "property", null, true);
			if (!StringUtils.isEmpty(propertyName)) {
				if (properties == null) {
					properties = new ArrayList<NodeProperty>();
				}
				String value = DomUtil.getAttribute(child, "value", null, true);
				String tokenize = DomUtil.getAttribute(child, "tokenize", null, true);
				boolean isTokenize = (tokenize != null) && tokenize.equalsIgnoreCase("tokenize");
				properties.add(new CssPropertyMatcher(propertyName, value, true, isTokenize));
			}
		}
		return properties;
	}

	private Element lookupElement(String id) {
		return findElementById(id);
	}

	/**
	 * Returns the id of the stored descriptor equal to the specified one.
	 */
	public String getId(FormatBase descriptor) {
		return findIdOf(descriptor);
	}

	@Override
	protected void onActiveChanged(boolean isActive) {}

	@Override
	protected void onActivate() {}

	@Override
	protected void onDeactivate() {}

	/**
	 * Finds the descriptor with the specified id within this format descriptor
	 * list.
	 * 
	 * @param id
	 *            id of the desired descriptor.
	 * @return the element containing the descriptor with the specified id or
	 *         <code>null</code> if such a descriptor could not be found.
	 */
	private Element findElementById(String id) {
		// Searches only when a root is attached; rootElement() inside the loop then returns that
		// same root.
		if (getElement() != null) {
			for (Node child = rootElement().getFirstChild(); child != null; child = child.getNextSibling()) {
				String descId = getDescriptorId(child);
				if ((descId != null) && descId.equals(id)) {
					return (Element) child;
				}
			}
		}
		return null;
	}

	/**
	 * Finds the id of the descriptor equal to the specified one.
	 * 
	 * @param descr
	 *            descriptor to be searched.
	 * @return the id of the matching descriptor stored in this list or
	 *         <code>null</code> if this list does not contain a matching
	 *         descriptor.
	 */
	private String findIdOf(final FormatBase descr) {
		// Compares by reading each stored descriptor back into a format and using equals, so the
		// cost grows with the list and with each descriptor's size.
		if (getElement() != null) {
			for (Node child = getElement().getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isDescriptorNode(child)) {
					final String descId = getDescriptorId(child);
					final FormatBase format = readFormat((Element) child);
					// descr must not be null, or equals throws once a readable descriptor is
					// found.
					if ((format != null) && descr.equals(format)) {
						return descId;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 for an attached root with no parseable ids, so the first new id is "fd1".
	 */
	private int maxId() {
		int max = 0;
		Element elm = getElement();
		if (elm != null) {
			for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
				String descId = getDescriptorId(child);
				try {
					if (!StringUtils.isEmpty(descId)) {
						// Ids that do not parse as a number after the prefix are ignored, not
						// counted.
						max = Math.max(max, Integer.parseInt(descId.substring(DESCRIPTOR_PREFIX.length())));
					}
				} catch (NumberFormatException ignore) {}
			}
			return max;
		} else {
			// Only reached for a null root; setElement never calls this then, so lastId keeps its
			// previous value.
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Increments before formatting: with lastId at 3 this returns "fd4".
	 */
	private String nextId() {
		++lastId;
		return DESCRIPTOR_PREFIX + lastId;
	}

	/**
	 * Returns <code>true</code> if the specified node is a descriptor element.
	 * 
	 * @param node
	 *            <code>Node</code> to be checked.
	 * @return <code>true</code> if the specified node is a descriptor element; <code>false</code> otherwise.
	 */
	boolean isDescriptorNode(final Node node) {
		// A node counts as a descriptor if it is an element carrying a "did" attribute, whatever
		// its value.
		return (node != null) && DomUtil.isElement(node) && (DomUtil.getAttribute(node,
				"did", null, true) != null);
	}

	/**
	 * Returns the descriptor id from the specified node.
	 * 
	 * @param node
	 *            <code>Node</code> containing the desired descriptor id.
	 * 
	 * @return the descriptor id or <code>null</code> when the specified node
	 *         does not contain a descriptor id.
	 */
	public String getDescriptorId(Node node) {
		return DomUtil.getAttribute(node, "did", null, true);
	}
}
