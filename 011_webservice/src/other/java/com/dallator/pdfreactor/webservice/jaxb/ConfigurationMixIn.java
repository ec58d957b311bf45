/*
 * Jackson mix-in that hides three Configuration setters (document bytes, InputSource document,
 * page order) from JSON binding; signatures must match Configuration's methods.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallator.pdfreactor.Configuration;

import org.xml.sax.InputSource;

public abstract class ConfigurationMixIn {

    @JsonIgnore
    public abstract Configuration setDocument( byte[] aDocument );

    @JsonIgnore
    public abstract Configuration setDocument(InputSource aDocument);

    @JsonIgnore
    public abstract Configuration setPageOrder( Configuration.PageOrder inOrder );
}
