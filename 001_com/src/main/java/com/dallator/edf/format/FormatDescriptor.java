package com.dallator.edf.format;

import org.w3c.dom.Node;

//---------------------------------------------------------------------------

/**
 * Description for formats. This class is used in combination with
 * {@link Format} and {@link FormatSet}.
 */
public abstract class FormatDescriptor {


	/**
	 * Both sets are created lazily, once per descriptor, and then shared.
	 */
	private FormatSet.EmptySet emptySet;
	private FormatSet.ValidSet validSet;


	//-----------------------------------------------------------------------
	// Abstract Methods


	/**
	 * Returns the node property types used to check whether or not a given
	 * node matches this format.
	 *
	 * @return the node property types; bit 1 stands for the node name, all
	 *         other bits for node attributes
	 */
	public abstract int getNodePropertyTypes();


	/**
	 * Returns an <code>EMPTY</code> format for this format descriptor.
	 *
	 * @return the format
	 */
	public abstract Format getEmptyFormat();

	/**
	 * Returns an <code>UNDEFINED</code> format for this format descriptor.
	 *
	 * @return the format
	 */
	public abstract Format getUndefinedFormat();


	/**
	 * Returns a format object for this format descriptor.
	 *
	 * @return the format
	 */
	public abstract Format getFormat(Node node);

	/**
	 * Returns a format object for this format descriptor.
	 *
	 * @param value  the value for the format, e.g., a CSS style string
	 * @return the format
	 */
	public abstract Format getFormat(String value);

	/**
	 * Returns whether the format descriptor can handle the given node.
	 *
	 * @return whether the node matches this format descriptor
	 */
	public abstract boolean isSameFormat(Node node);

	/**
	 * This method removes the format from the node.
	 *
	 * @param node  the node to be modified
	 */
	public abstract void removeFormat(Node node);


	/**
	 * Returns <code>true</code> if the node name properties are used for
	 * checking whether a given node matches the sub class.
	 *
	 * @return <code>true</code> if node names are used
	 */
	public final boolean usesNodeName() {
		// Bit 0 (mask 1) marks the node name. Every other bit marks an attribute, so, for example,
		// types 3 mean name and attributes and types 2 mean attributes only.
		return (getNodePropertyTypes() & 1) != 0;
	}

	/**
	 * Returns <code>true</code> if any node property other than the node
	 * name is used for checking whether a given node matches the sub class.
	 *
	 * @return <code>true</code> if node properties are used
	 */
	public final boolean usesAttributes() {
		// ~1 masks off the name bit; any remaining bit counts as an attribute property.
		return (getNodePropertyTypes() & ~1) != 0;
	}

	/**
	 * Returns <code>true</code> if only the node name property is used for
	 * checking whether a given node matches the sub class.
	 *
	 * @return <code>true</code> if only the node name is used
	 */
	public final boolean usesNodeNameOnly() {
		// Types 1 gives true here; 0 or 3 give false.
		int ptypes = getNodePropertyTypes();
		return (ptypes & 1) != 0 &&
		       (ptypes & ~1) == 0;
	}

	/**
	 * Returns <code>true</code> if only node properties other than the node
	 * name are used for checking whether a given node matches the sub class.
	 *
	 * @return <code>true</code> if only node properties are used
	 */
	public final boolean usesAttributesOnly() {
		// Types 2 or 6 give true; 1 or 3 give false.
		int ptypes = getNodePropertyTypes();
		return (ptypes & ~1) != 0 &&
		       (ptypes & 1) == 0;
	}

	/**
	 * Returns <code>true</code> if the node name and the node properties are
	 * used for checking whether a given node matches the sub class.
	 *
	 * @return <code>true</code> if node name and properties are used
	 */
	public final boolean usesNodeNameAndAttributes() {
		// Needs both the name bit and at least one attribute bit, for example types 3.
		int ptypes = getNodePropertyTypes();
		return (ptypes & 1) != 0 &&
		       (ptypes & ~1) != 0;
	}


	/**
	 * Returns the EMPTY set for this format descriptor, created on first use.
	 *
	 * @return the EMPTY set
	 */
	public final FormatSet getEmptySet() {
		// This check is not synchronized, so concurrent first calls may each create a set.
		if (emptySet == null) {
			emptySet = new FormatSet.EmptySet(this);
		}
		return emptySet;
	}

	/**
	 * Returns the VALID set for this format descriptor, created on first use.
	 *
	 * @return the VALID set
	 */
	public final FormatSet getValidSet() {
		if (validSet == null) {
			validSet = new FormatSet.ValidSet(this);
		}
		return validSet;
	}

}
