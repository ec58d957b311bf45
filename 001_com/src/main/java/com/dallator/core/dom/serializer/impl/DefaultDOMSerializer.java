/*
 * Serializer type that adds nothing to the inherited DOMSerializerImpl behaviour.
 */
package com.dallator.core.dom.serializer.impl;

import com.dallator.apache.xml.serialize.DOMSerializerImpl;

public class DefaultDOMSerializer extends DOMSerializerImpl {

}
