/*
 * Supplies the generic web-service-client string hooks for the shared documentation builder. It
 * writes dotted member names, Array<...> for lists and name-only parameters. It does not override
 * mapType, so types use the base mapping.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder.Protocol;

import java.util.List;
import java.util.Map;

public class WebServiceGenerator extends ApiDocumentationBuilder {

    @Override
    protected Protocol getProtocol() {
        // Unlike the SOAP and REST generators, this one reports no protocol and returns null.
        return null;
    }

    @Override
    protected String getVersion() {
        return "Web Service Client";
    }

    public WebServiceGenerator( String inPropertiesFile ) {
        super( inPropertiesFile );
    }

    @Override
    protected String formatParameter( String service, Map<String, String> stringStringMap ) {
        return stringStringMap.get( "name" );
    }

    @Override
    protected String formatValue( String name ) {
        return "Array<" + name + ">";
    }

    @Override
    protected void writeParameters( List<Map<String, String>> parameters, List<Map<String, String>> returnMembers,
                                    String returnName ) {
        // Each dt holds the name, an arrow separator and the rendered type. A parameter map
        // without "type" makes toString throw a NullPointerException.
        openDl();
        for( Map<String, String> stringStringMap : parameters ) {
            appendDt( stringStringMap.get( "name" ) + "&nbsp;&rarr;&nbsp;" + renderType( stringStringMap.get( "type" ).toString() ) );
            appendDd( stringStringMap.get( "text" ) );
        }
        closeDl();
    }

    @Override
    protected String formatMember( String type, String member ) {
        return type + "." + member;
    }
}
