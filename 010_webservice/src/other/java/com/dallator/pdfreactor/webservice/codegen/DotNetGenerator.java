/*
 * Supplies the .NET hooks of LanguageGenerator for the SOAP client. Parameters render as "Type
 * name", arrays as T[] and constants as Class.Name. Accessors are capitalized property names,
 * enums are lower-cased and faults get an "Exception" suffix. defaultParameters adds one Timeout
 * entry on top of the declared parameters.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.docs.WebserviceTypes;
import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetGenerator extends LanguageGenerator {

    public DotNetGenerator(String outputDir) {
        super(outputDir);
    }

    @Override
    protected WebserviceTypes.ProtocolType protocolType() {
        return WebserviceTypes.ProtocolType.SOAP;
    }

    @Override
    protected String displayName() {
        return ".NET deprecated";
    }

    @Override
    protected String formatParameter(String methodName, Map<String, String> param) {
        String name = "";
        name += typeName(param.get("type"));
        name += " " + param.get("name");
        return name;
    }

    @Override
    protected String arrayType(String type) {
        return type + "[]";
    }

    @Override
    protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> resultInfo, String method) {
        beginDocs();
        for (Map<String, String> param : parameters) {
            writeName(param.get("name"));
            writeText(param.get("text"));
        }
        endDocs();
    }

    @Override
    protected String qualify(String className, String name) {
        return className + "." + name;
    }

    @Override
    protected List<Map<String, Object>> defaultParameters() {
        List<Map<String, Object>> defaultParams = new ArrayList<>(1);
        Map<String, Object> timeoutParam = new HashMap<>();
        timeoutParam.put("name", "Timeout");
        timeoutParam.put("type", "int");
        timeoutParam.put("text", "Indicates the time the client waits for the reply to a request made to the PDFreactor Web Service to arrive (in milliseconds). The default value is 60000ms (10 minutes). A value of zero or negative values are interpreted as an infinite timeout.");
        defaultParams.add(timeoutParam);
        return defaultParams;
    }

    @Override
    protected String mapType(String type) {
        // Matches DataType constant names ignoring case, so "base64" and "BINARY" both yield
        // byte[] and "Integer" yields int. Names that isEnum accepts are lower-cased to fit
        // lowerCaseEnums. Any other name, STRING included, comes back unchanged. A null type
        // throws NullPointerException.
        if (type.equalsIgnoreCase(DataType.BASE64.name()) || type.equalsIgnoreCase(DataType.BINARY.name())) {
            type = "byte[]";
        } else if (type.equalsIgnoreCase(DataType.INTEGER.name())) {
            type = "int";
        } else if (type.equalsIgnoreCase(DataType.BOOLEAN.name())) {
            type = "bool";
        } else if (type.equalsIgnoreCase(DataType.MAP.name())) {
            type = "NameValueCollection";
        } else if (type.equalsIgnoreCase(DataType.EXCEPTION.name())) {
            type = "Exception";
        } else if (isEnum(type)) {
            type = type.toLowerCase();
        }
        return type;
    }

    @Override
    protected String accessorName(String name) {
        return StringToolkit.capitalize(name);
    }

    @Override
    protected boolean lowerCaseEnums() {
        return true;
    }

    @Override
    protected String exceptionName(String error) {
        return error + "Exception";
    }
}
