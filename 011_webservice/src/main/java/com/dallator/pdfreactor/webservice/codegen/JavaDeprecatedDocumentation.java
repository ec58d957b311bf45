/*
 * Supplies the Java-flavoured string hooks that the ApiDocumentationBuilder base class calls while
 * writing API docs. It reports SOAP as the protocol and maps raw parameter types to Java types.
 * Members are written with dots, accessors as get/set signatures, and exception names get an
 * "Exception" suffix. Parameters are written as an HTML definition list.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder.Protocol;
import com.dallator.util.StringToolkit;

import java.util.List;
import java.util.Map;

public class JavaDeprecatedDocumentation extends ApiDocumentationBuilder {

    public JavaDeprecatedDocumentation( String inPropertiesFile ) {
        super( inPropertiesFile );
    }

    @Override
    protected Protocol getProtocol() {
        return Protocol.SOAP;
    }

    @Override
    protected String getVersion() {
        return "Java deprecated";
    }

    @Override
    protected String formatParameter( String service, Map<String, String> param ) {
        String paramType = "";
        String paramTypeName = renderType( param.get( "type" ) );
        // Only for the PDFreactor service (any case), a parameter whose rendered type equals the
        // STRING enum name (any case) is shown as URL. Every other parameter keeps its rendered
        // type, so the result is "<type> <name>", e.g. "URL document".
        if( "PDFreactor".equalsIgnoreCase( service ) && ParameterType.STRING.name().equalsIgnoreCase( paramTypeName ) )
            paramTypeName = "URL";
        paramType += paramTypeName;
        return paramType + " " + param.get( "name" );
    }

    @Override
    protected void writeParameters( List<Map<String, String>> parameters, List<Map<String, String>> returnMembers,
                                    String returnName ) {
        // Only the parameters are listed, one dt with the name and one dd with the text each;
        // returnMembers and returnName are not used by this flavour.
        openDl();
        for( Map<String, String> stringStringMap : parameters ) {
            appendDt( stringStringMap.get( "name" ) );
            appendDd( stringStringMap.get( "text" ) );
        }
        closeDl();
    }

    @Override
    protected String formatValue( String name ) {
        return "List<" + name + ">";
    }

    @Override
    protected String mapType( String inRawtype ) {
        // Matching ignores case; BASE64 and BINARY both become byte[], and any raw type not listed
        // here is returned unchanged rather than deferred to the base mapping.
        if( inRawtype.equalsIgnoreCase( ParameterType.BASE64.name() ) || inRawtype.equalsIgnoreCase( ParameterType.BINARY.name() ) ) {
            return "byte[]";
        }
        else if( inRawtype.equalsIgnoreCase( ParameterType.INTEGER.name() ) ) {
            return "int";
        }
        else if( inRawtype.equalsIgnoreCase( ParameterType.BOOLEAN.name() ) ) {
            return "boolean";
        }
        else if( inRawtype.equalsIgnoreCase( ParameterType.STREAM.name() ) ) {
            return "OutputStream";
        }
        else {
            return inRawtype;
        }
    }

    @Override
    protected String formatMember( String type, String member ) {
        return type + "." + member;
    }

    @Override
    protected String decorateReturn( String inType, String inName, boolean getter ) {
        // The accessor name is built from the type, not from inName, passed through
        // StringToolkit.capitalize. For a setter, inName comes before the type inside the
        // parentheses: set<capitalized type>(inName inType).
        if( getter ) {
            return "get" + StringToolkit.capitalize( inType ) + "()";
        }
        else {
            return "set" + StringToolkit.capitalize( inType ) + "(" + inName + " " + inType + ")";
        }
    }

    @Override
    protected boolean hasExceptions() {
        return true;
    }

    @Override
    protected String decorateException( String inException ) {
        // The suffix is always appended, so "Conversion" becomes "ConversionException".
        return inException + "Exception";
    }
}
