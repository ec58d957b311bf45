/*
 * Supplies LanguageGenerator hooks for the Web Service Client docs, which protocolType ties to no
 * protocol by returning null. Signatures list names only, the docs show "name → type" joined by
 * non-breaking spaces, arrays render as Array<T> and names are dot-qualified. mapType is left to
 * the base class.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.docs.WebserviceTypes;

import java.util.List;
import java.util.Map;

public class WebServiceClientGenerator extends LanguageGenerator {

    public WebServiceClientGenerator(String outputDir) {
        super(outputDir);
    }

    @Override
    protected WebserviceTypes.ProtocolType protocolType() {
        return null;
    }

    @Override
    protected String displayName() {
        return "Web Service Client";
    }

    @Override
    protected String formatParameter(String methodName, Map<String, String> param) {
        return param.get("name");
    }

    @Override
    protected String arrayType(String type) {
        return "Array<" + type + ">";
    }

    @Override
    protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> resultInfo, String method) {
        beginDocs();
        for (Map<String, String> param : parameters) {
            // A parameter with no "type" entry throws NullPointerException here.
            writeName(param.get("name") + "&nbsp;&rarr;&nbsp;" + typeName(param.get("type").toString()));
            writeText(param.get("text"));
        }
        endDocs();
    }

    @Override
    protected String qualify(String className, String name) {
        return className + "." + name;
    }
}
