/*
 * Produces a Java Configuration.java in the client package from its parent generator. Every
 * optional hook (generated annotation, imports, Java-only exposure, logger, implements clause,
 * exposure calls, argument conversion) is overridden to emit nothing. The only parts it supplies
 * are the package name, the file name and the generator name, and internal fields are kept.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ComplexType;

public class JavaGenerator extends ConfigurationSourceGenerator {

    private static final String CLIENT_PACKAGE     = "com.dallator.pdfreactor.webservice.client";

    public JavaGenerator() {
    }


    @Override
    protected void writePackage()
    {
        output.append(CLIENT_PACKAGE);
    }

    @Override
    protected void writeGeneratedAnnotation()
    {
        // not needed
    }

    @Override
    protected void writeImports()
    {
        // not needed
    }

    @Override
    protected void writeJavaOnlyExpose()
    {
        // not needed
    }

    @Override
    protected void writeLoggerField()
    {
        // not needed
    }

    @Override
    protected void writeImplementsClause()
    {
        // not needed
    }

    /**
     * Emits no per-property exposure code, regardless of the name and required flag.
     */
    @Override
    protected void writeExpose(String name, boolean required)
    {
        // not needed
    }

    @Override
    protected void writeToArguments(ComplexType configurationType)
    {
        // not needed
    }

    /**
     * Java-only API methods are left out even in the Java client.
     */
    @Override
    protected boolean includeJavaOnly()
    {
        return false;
    }

    @Override
    protected boolean shouldSkipInternalFields()
    {
        return false;
    }

    @Override
    protected String getOutputFileName()
    {
        return "Configuration.java";
    }

    /**
     * Replaces %%NAME%% in the license header.
     */
    @Override
    protected String getGeneratorName()
    {
        return "Java";
    }
}
