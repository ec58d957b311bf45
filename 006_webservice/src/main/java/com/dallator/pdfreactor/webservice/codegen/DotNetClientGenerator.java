/*
 * Patches an existing C# client stub in place instead of writing a new file. generateSource reads
 * the stub into source, runs the generator, adds a URL constructor with header and cookie support,
 * and writes the result back over the same file in UTF-8. Of the hooks overridden here, only
 * writeType changes source, inserting a no-argument and a parameterized constructor into each
 * matching partial class; the other hooks are empty. source must be set before run because
 * writeType reads it.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.ResourceToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * CS source code generator and post-processor for the .NET part of the PDFreactor webservice
 * client wrapper.
 */
public class DotNetClientGenerator extends WebServiceCodeGenerator {

    private String source;

    public static void generateSource(String[] args) throws Throwable {
        // Without an argument, a default stub path relative to the working directory is used; that
        // file is both input and output.
        File pdfreactor = new File(args.length > 0 ? args[0] : "PDFreactor/SOAP/dotnet/PDFreactorNET11/PDFreactor.cs");
        DotNetClientGenerator generator = new DotNetClientGenerator();
        generator.source = ResourceToolkit.getTextFile(pdfreactor.toURI().toURL(), "UTF-8");
        generator.run();
        generator.addUrlConstructor();
        final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(pdfreactor), "UTF-8");
        writer.write(generator.source);
        writer.close();
    }

    /**
     * No output file name is given because generateSource writes the patched stub back itself.
     */
    @Override
    protected String getOutputFileName() {
        // we use the existing stub
        return null;
    }

    @Override
    protected void writeHeader() { }

    @Override
    protected void writeClosing() { }

    @Override
    protected void beginConfiguration() {
    }

    @Override
    protected void endConfiguration() {
    }
    
    private void addUrlConstructor() {
        // Inserts only when the signature is absent or sits at index 0, so running the generator
        // twice on the same stub does not add a second URL constructor.
        if (source.indexOf("public PDFreactor(string webServiceUrl) {") < 1) {
            int pos1 = source.indexOf("public PDFreactor() {");
            // The cut point is the first closing brace after the no-argument constructor plus the
            // three characters after it. Both halves are trimmed and rejoined around the new code.
            pos1 = source.indexOf('}', pos1)+4;
            source = source.substring(0, pos1).trim()
                    + "\r\n"
                    + "    \r\n"
                    + "    /// <remarks/>\r\n"
                    + "    public PDFreactor(string webServiceUrl) {\r\n"
                    + "        this.Url = webServiceUrl;\r\n"
                    + "    }\r\n"
                    + "    \r\n"
                    + "    " + headersAndCookiesCode()
                    + source.substring(pos1).trim();
        }
    }

    /**
     * Returns C# source for header and cookie collections and a GetWebRequest override. The
     * override adds every header to each request and sends all cookies in one Cookie header: e.g.
     * cookies a=1 and b=2 build "a=1; b=2; ", and cutting the last two characters leaves "a=1;
     * b=2". The trailing indentation lines up the trimmed source that follows.
     */
    private String headersAndCookiesCode() {
        return "private System.Collections.Specialized.NameValueCollection headersMap = new System.Collections.Specialized.NameValueCollection();\n" +
                "    private System.Collections.Specialized.NameValueCollection cookiesMap = new System.Collections.Specialized.NameValueCollection();\n" +
                "\n" +
                "    public System.Collections.Specialized.NameValueCollection Headers\n" +
                "    {\n" +
                "        get\n" +
                "        {\n" +
                "            return this.headersMap;\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    public System.Collections.Specialized.NameValueCollection Cookies\n" +
                "    {\n" +
                "        get\n" +
                "        {\n" +
                "            return this.cookiesMap;\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    protected override System.Net.WebRequest GetWebRequest(Uri uri)\n" +
                "    {\n" +
                "        var webRequest = base.GetWebRequest(uri);\n" +
                "\n" +
                "        foreach(String name in this.headersMap)\n" +
                "        {\n" +
                "            webRequest.Headers.Add(name, headersMap[name]);\n" +
                "        }\n" +
                "\n" +
                "        String cookieStr = \"\";\n" +
                "\n" +
                "        foreach (String name in this.cookiesMap)\n" +
                "        {\n" +
                "            cookieStr += name + \"=\" + cookiesMap[name] + \"; \";\n" +
                "        }\n" +
                "\n" +
                "        if (cookieStr.Length > 0)\n" +
                "        {\n" +
                "            webRequest.Headers.Add(\"Cookie\", cookieStr.Substring(0, cookieStr.Length - 2));\n" +
                "        }\n" +
                "\n" +
                "        return webRequest;\n" +
                "    }\n" +
                "\n" +
                "    ";
    }

    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        // nothing to do
    }

    @Override
    protected void writeProperty(String fieldName, String[] methodNames,
            Object defaultValue, boolean isFactoryMethod, boolean isEnumMethod, String... annotations) {
        // nothing to do
    }

    @Override
    protected void writeType(ComplexType bean) {
        try {
            // A type that already has a no-argument constructor makes this throw. The catch below
            // prints the trace to System.out and leaves the type unchanged, so a rerun does not
            // duplicate constructors.
            if (source.contains("public " + bean.getType() + "()")) {
                throw new RuntimeException("constructor already in file: " + bean.getType());
            }

            // first, insert the parameter-ized constructor
            String marker = "public partial class " + bean.getType();
            // The insertion point is six characters past the end of the class declaration marker.
            int pos2 = source.indexOf(marker)  + marker.length() + 6;
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n    \r\n    public ").append(bean.getType()).append("() {\r\n");
            sb.append("    }\r\n    \r\n    public ").append(bean.getType()).append("(");
            // Only the first getParameterCount properties become parameters, each typed through
            // csharpType; e.g. type Foo with java.lang.Integer count and java.lang.Boolean flag
            // gets public Foo(int count, bool flag).
            for (int p = 0; p < bean.getParameterCount(); p++) {
                ApiParameter parameter = bean.getProperties().get(p);
                if (p > 0) {
                    sb.append(", ");
                }
                sb.append(csharpType(parameter.getTypeName())).append(" ").append(parameter.getName());
            }
            sb.append(") {\r\n");
            for (int p = 0; p < bean.getParameterCount(); p++) {
                ApiParameter parameter = bean.getProperties().get(p);
                // Assigns each parameter to the field of the same name with Field appended, e.g.
                // this.countField = count.
                sb.append("        this.").append(parameter.getName()+"Field").append(" = ").append(parameter.getName()).append(";\r\n");
            }

            sb.append("    }\r\n    \r\n    ");

            // now, construct the updated source code
            source = source.substring(0, pos2).trim() + sb + source.substring(pos2).trim();
        }
        catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    /**
     * Maps a Java type name to a C# name: java.lang types are lowercased first, the package is cut
     * at the last dot, and integer and boolean become int and bool. E.g. java.lang.String gives
     * string, java.lang.Integer gives int, and com.example.Foo gives Foo with its case unchanged.
     */
    private String csharpType(String javaType) {
        if (javaType.matches("java\\.lang\\.\\w+")) {
            javaType = javaType.toLowerCase();
        }

        int pos = javaType.lastIndexOf('.');
        javaType = javaType.substring(pos+1);
        if (javaType.equals("integer")) {
            return "int";
        }

        if (javaType.equals("boolean")) {
            return "bool";
        }

        return javaType;
    }
}
