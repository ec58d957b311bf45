package com.dallator.pdfreactor.webservice.configuration.provider;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.dallator.pdfreactor.util.Toolkit;

/**
 * The Class PDFreactorJsonProvider.
 */
public class PDFreactorJsonProvider extends JacksonJsonProvider
{

    /**
     * Instantiates a new pD freactor json provider.
     */
    public PDFreactorJsonProvider()
    {
        super();
        // Replaces the provider's default mapper with the one from Toolkit, which all JSON
        // serialization here then uses.
        setMapper(Toolkit.getDefaultObjectMapper());
    }

}
