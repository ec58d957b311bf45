/*
 * Base for handlers that each manage one named child of the container element supplied by
 * TrackChangesManager. findElement and getOrCreateElement locate or create that child and keep it
 * in a field. updateActive calls the onActivate, onActiveChanged and onDeactivate hooks whenever
 * the tracked element is switched. createFormatElement maps a format kind to an element name and
 * stamps a did attribute on it. countChildren and findChild walk direct children by name, ignoring
 * case.
 */
package com.dallator.edf.changes;

import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.ClassSelector;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.NodeNameMatcher;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.edf.format.PropertyTupleSet;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class ChangeElementHandler {
	protected static final String DID_NAME = "did";

	protected static final String ELEMENT_NAME = "name";
	protected static final String ATTRIBUTE_ELEMENT = "attribute";
	protected static final String CLASS_ELEMENT = "class";
	protected static final String STYLE_ELEMENT = "style";
	protected static final String GENERIC_ELEMENT = "generic";

	protected static final String VALUE_ATTRIBUTE = "value";

	protected static final String FORMATTING_ELEMENT = "formatting";

	protected static final String NAME_ATTRIBUTE = "name";

	protected static final String ATTRIBUTE_ATTRIBUTE = "attribute";
	protected static final String BEFORE_ATTRIBUTE = "before";
	protected static final String AFTER_ATTRIBUTE = "after";

	protected static final String PROPERTY_ELEMENT = "property";

	protected static final String VALUE_ATTRIBUTE_ALT = "value";

	protected static final String IDENTIFIER_ATTRIBUTE = "identifier";
	protected static final String TOKENIZE_ATTRIBUTE = "tokenize";
	protected static final String TOKENIZE_ATTRIBUTE_ALT = "tokenize";
	protected static final String EXCLUSIONS_ATTRIBUTE = "exclusions";
	protected static final String EXCLUSIONS_ATTRIBUTE_ALT = "exclusions";
	protected static final String IGNORE_VALUE_CASE_ATTRIBUTE = "ignorevaluecase";
	protected static final String IGNORE_VALUE_CASE_ATTRIBUTE_ALT = "ignorevaluecase";

	/**
	 * Owning manager, which supplies the container element and creates new elements.
	 */
	protected TrackChangesManager handler;

	private Element element;
	/**
	 * Last activation state reported to the hooks, kept by updateActive.
	 */
	private boolean active;

	public ChangeElementHandler(TrackChangesManager _handler) {
		handler = _handler;
	}

	/**
	 * If there is no container, the handler is deactivated before the element is cleared, because
	 * updateActive only fires while an element is set. When a different child is found, the old
	 * element is deactivated, replaced, and the new one activated. A null found element skips
	 * activation.
	 */
	protected final void findElement(String elementName) {
		Element parentElement = handler.getContainerElement();
		if (parentElement == null) {
			updateActive(false);
			setElement(null);
		} else {
			Element foundElement = (Element)DomUtil.findChildElement(parentElement, elementName, true);
			if (element == null || foundElement != element) {
				updateActive(false);
				setElement(foundElement);
				updateActive(true);
			}
		}
	}

	/**
	 * The element is created only when findElement found none. It is appended to a container that
	 * the manager creates if needed, and is then activated.
	 */
	protected final Element getOrCreateElement(String elementName) {
		findElement(elementName);
		if (element == null) {
			Element parent = handler.getOrCreateContainerElement();
			setElement(handler.createElement(elementName));
			parent.appendChild(element);
			updateActive(true);
		}
		return element;
	}

	protected final Element getElement() {
		return element;
	}

	protected void setElement(Element _element) {
		element = _element;
	}

	/**
	 * Hooks fire only on a real change while an element is set. Activation calls onActivate before
	 * onActiveChanged(true), and deactivation calls onActiveChanged(false) before onDeactivate.
	 */
	private void updateActive(boolean isActive) {
		if (element != null && isActive != active) {
			active = isActive;
			if (isActive) {
				onActivate();
			}
			onActiveChanged(isActive);
			if (!isActive) {
				onDeactivate();
			}
		}
	}

	protected abstract void onActiveChanged(boolean newActiveState);

	protected abstract void onActivate();

	protected abstract void onDeactivate();

	/**
	 * The instanceof checks run in order, so a base matching several types takes the first name
	 * listed. A null base yields the formatting element, and an unmatched FormatBase yields null
	 * with nothing created. For example, a ClassSelector gives a class element whose did attribute
	 * is set to the given id.
	 */
	protected final Element createFormatElement(FormatBase base, String did) {
		String elementName = null;
		if (base == null) {
			elementName = FORMATTING_ELEMENT;
		} else if (base instanceof NodeNameMatcher) {
			elementName = ELEMENT_NAME;
		} else if (base instanceof AttributeFormat) {
			elementName = ATTRIBUTE_ELEMENT;
		} else if (base instanceof ClassSelector) {
			elementName = CLASS_ELEMENT;
		} else if (base instanceof PropertyFormat) {
			elementName = STYLE_ELEMENT;
		} else if (base instanceof PropertyTupleSet) {
			elementName = GENERIC_ELEMENT;
		}

		Element elementNode = null;
		if (elementName != null) {
			elementNode = handler.createElement(elementName);
			if (elementNode != null) {
				DomUtil.setAttribute(elementNode, DID_NAME, did, true);
			}
		}

		return elementNode;
	}

	/**
	 * Counts only direct children, comparing names without regard to case; a null parent gives 0.
	 * elementName must not be null, because equalsIgnoreCase is called on it.
	 */
	protected int countChildren(Node parent, String elementName) {
		if (parent != null) {
			int elementCount = 0;
			Node node = parent.getFirstChild();
			while (node != null) {
				// count children with the given name
				if (elementName.equalsIgnoreCase(DomUtil.getElementName(node))) {
					elementCount++;
				}
				node = node.getNextSibling();
			}
			return elementCount;
		}
		return 0;
	}

	/**
	 * elementNumber is a zero-based index among children with the same name. With three item
	 * children, 2 returns the third and 3 returns null, and a negative number always gives null.
	 */
	protected Node findChild(Node parent, String elementName, int elementNumber) {
		if (parent != null) {
			int indexCount = -1;
			Node child = parent.getFirstChild();
			while (child != null) {
				// determine name
				if (elementName.equalsIgnoreCase(DomUtil.getElementName(child))) {
					// check element number
					indexCount++;
					if (indexCount == elementNumber) {
						return child;
					}
				}
				child = child.getNextSibling();
			}
		}

		return null;
	}
}
