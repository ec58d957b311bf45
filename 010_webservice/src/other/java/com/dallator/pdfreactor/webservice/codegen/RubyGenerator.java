/*
 * Supplies the Ruby hooks of LanguageGenerator for the REST client. Signatures list parameter
 * names only, while the docs pair each name with an arrow and its type. Arrays render as Array(T)
 * and constants are qualified with ::. Maps become Hash and exceptions become Error, and every
 * other type falls back to the base mapping.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.docs.WebserviceTypes;

import java.util.List;
import java.util.Map;

public class RubyGenerator extends LanguageGenerator {

    public RubyGenerator(String outputDir) {
        super(outputDir);
    }

    @Override
    protected WebserviceTypes.ProtocolType protocolType() {
        return WebserviceTypes.ProtocolType.REST;
    }

    @Override
    protected String displayName() {
        return "Ruby";
    }

    @Override
    protected String formatParameter(String methodName, Map<String, String> param) {
        String name = param.get("name");
        return name;
    }

    @Override
    protected String arrayType(String type) {
        return "Array(" + type + ")";
    }

    @Override
    protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> resultInfo, String method) {
        beginDocs();
        for (Map<String, String> param : parameters) {
            // The HTML entities join name, arrow and type with non-breaking spaces so they stay on
            // one line. A parameter with no "type" entry throws NullPointerException at
            // toString().
            writeName(param.get("name") + "&nbsp;&rarr;&nbsp;" + typeName(param.get("type").toString()));
            writeText(param.get("text"));
        }
        endDocs();
    }

    @Override
    protected String qualify(String className, String name) {
            return className + "::" + name;
    }

    @Override
    protected String mapType(String type) {
        if (DataType.MAP.name().equalsIgnoreCase(type)) {
            return "Hash";
        } else if (type.equalsIgnoreCase(DataType.EXCEPTION.name())) {
            return "Error";
        } else {
            return super.mapType(type);
        }
    }
}
