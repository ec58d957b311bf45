package com.dallator.cyberneko.html;

import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;

/**
 * Receives the start and end tags that the tag balancer ignores, so these tags do not arrive as
 * ordinary element events.
 */
public interface HTMLTagBalancingListener {

	//
	// Public methods
	//

	/**
	 * The scanner has been found a start element event.
	 * 
	 * @param qname
	 *            The name of the ignored start tag.
	 * @param attrs
	 *            The attributes of the ignored start tag.
	 * @param augs
	 *            Additional information that may include infoset augmentations
	 */
	public void ignoredStartElement(QName qname, XMLAttributes attrs,
			Augmentations augs);

	/**
	 * The scanner has been found a end element event.
	 * 
	 * @param qname
	 *            The name of the ignored end tag.
	 * @param augs
	 *            Additional information that may include infoset augmentations
	 */
	public void ignoredEndElement(QName qname, Augmentations augs);

} // interface HTMLTagBalancingListener
