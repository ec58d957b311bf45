/**
 * Makes JAXB bind every element of this package qualified by the webservice namespace.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://webservice.pdfreactor.dallator.com/")
package com.dallator.pdfreactor.webservice.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
