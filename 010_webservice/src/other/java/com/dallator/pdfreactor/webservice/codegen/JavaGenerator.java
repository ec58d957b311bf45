/*
 * Supplies the Java hooks of LanguageGenerator for the SOAP client. Parameters render as "Type
 * name", arrays as List<T> and constants as Class.Name. Accessors are getter calls, enums are
 * lower-cased and faults get an "Exception" suffix. Its mapType covers only binary, integer and
 * boolean types, so maps, exceptions and enums keep their service names.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.docs.WebserviceTypes;
import com.dallator.util.StringToolkit;

import java.util.List;
import java.util.Map;

public class JavaGenerator extends LanguageGenerator {

    public JavaGenerator(String outputdDir) {
        super(outputdDir);
    }

    @Override
    protected WebserviceTypes.ProtocolType protocolType() {
        return WebserviceTypes.ProtocolType.SOAP;
    }

    @Override
    protected String displayName() {
        return "Java deprecated";
    }

    @Override
    protected String formatParameter(String methodName, Map<String, String> param) {
        String name = "";
        String returnType = typeName(param.get("type"));
        if ("PDFreactor".equalsIgnoreCase(methodName) && DataType.STRING.name().equalsIgnoreCase(returnType)) {
            returnType = "URL";
        }
        name += returnType;
        name += " " + param.get("name");
        return name;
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
    protected String arrayType(String type) {
        return "List<" + type + ">";
    }

    @Override
    protected String mapType(String type) {
        if (type.equalsIgnoreCase(DataType.BASE64.name()) || type.equalsIgnoreCase(DataType.BINARY.name())) {
            type = "byte[]";
        } else if (type.equalsIgnoreCase(DataType.INTEGER.name())) {
            type = "int";
        } else if (type.equalsIgnoreCase(DataType.BOOLEAN.name())) {
            type = "boolean";
        }
        return type;
    }

    @Override
    protected String qualify(String className, String name) {
        return className + "." + name;
    }

    @Override
    protected String accessorName(String name) {
        return "get" + StringToolkit.capitalize(name) + "()";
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
