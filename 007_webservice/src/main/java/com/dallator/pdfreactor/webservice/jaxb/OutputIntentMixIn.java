/*
 * Jackson mix-in for Configuration.OutputIntent whose JsonIgnore mark keeps the setter taking the
 * default-profile identifier type out of binding when the mix-in is registered.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallator.pdfreactor.Configuration;

/**
 * Abstract Mixin class for {@link Configuration.OutputIntent}.
 * 
 */
public abstract class OutputIntentMixIn {

    @JsonIgnore
    public abstract Configuration.OutputIntent setIdentifier(Configuration.OutputIntentDefaultProfile identifier);

}
