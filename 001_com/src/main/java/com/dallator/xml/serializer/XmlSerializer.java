package com.dallator.xml.serializer;

import com.dallator.apache.xml.serialize.DOMSerializerImpl;

/**
 * The <code>XmlSerializer</code> takes an input XML DOM tree and 
 * generates its textual form.
 * <p>
 * This class derives from <code>DOMSerializerImpl</code> and uses
 * its serialization behaviour unchanged.
 */
public class XmlSerializer extends DOMSerializerImpl
{

}
