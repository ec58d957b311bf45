/**
 * Qualified elements in the service's namespace, as in the service's other JAXB packages: the version's fields
 * that the web service's version type inherits from here are written like every other element.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://webservice.pdfreactor.dallator.com/")
package com.dallator.pdfreactor.webservice.client;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
