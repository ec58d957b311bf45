/*
 * Supplies the Ruby-flavoured string hooks for the shared documentation builder and reports REST
 * as the protocol. Parameters are shown by name only, lists as Array(...), and members with "::".
 * Only maps and exceptions get Ruby type names; every other type falls back to the base mapping.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder.Protocol;

import java.util.List;
import java.util.Map;

public class RubyGenerator extends ApiDocumentationBuilder {

    @Override
    protected Protocol getProtocol() {
        return Protocol.REST;
    }

    @Override
    protected String getVersion() {
        return "Ruby";
    }

    public RubyGenerator( String inPropertiesFile ) {
        super( inPropertiesFile );
    }

    @Override
    protected String formatParameter( String service, Map<String, String> stringStringMap ) {
        return stringStringMap.get( "name" );
    }

    @Override
    protected String formatValue( String name ) {
        return "Array(" + name + ")";
    }

    @Override
    protected void writeParameters( List<Map<String, String>> parameters, List<Map<String, String>> returnMembers,
                                    String returnName ) {
        // Each dt holds the name, an HTML non-breaking arrow separator and the rendered type.
        // Every parameter map needs a "type" entry, or the toString call throws a
        // NullPointerException.
        openDl();
        for( Map<String, String> stringStringMap : parameters ) {
            appendDt( stringStringMap.get( "name" ) + "&nbsp;&rarr;&nbsp;" + renderType( stringStringMap.get( "type" ).toString() ) );
            appendDd( stringStringMap.get( "text" ) );
        }
        closeDl();
    }

    @Override
    protected String formatMember( String type, String member ) {
        // A member of type Page named SIZE is written as Page::SIZE.
        return type + "::" + member;
    }

    @Override
    protected String mapType( String inRawtype ) {
        // Both checks ignore case; only MAP becomes Hash and EXCEPTION becomes Error, and
        // everything else goes to super.mapType.
        if( ParameterType.MAP.name().equalsIgnoreCase( inRawtype ) ) {
            return "Hash";
        }
        else if (inRawtype.equalsIgnoreCase( ParameterType.EXCEPTION.name())) {
            return "Error"; // Ruby-ish :-)
        }
        return super.mapType( inRawtype );
    }
}
