/*
 * Patches an existing C# web service proxy as text rather than generating one. The whole file is
 * held in source, each edit splices new text in by string search, and the result is written back
 * over the same file. writeComplexType is the only generator hook here with a body, and it gives
 * each complex type a no-argument constructor and one taking every property.
 * ensureWebServiceConstructor then adds a URL constructor, Headers and Cookies collections, and a
 * GetWebRequest override that copies them onto each request.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.ResourceToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class CSharpProxyGenerator extends ApiGenerator {
    /**
     * Full text of the C# file being edited; every splice replaces it, so later searches already
     * see earlier insertions.
     */
    private String source;

    public static void patchSourceFile(String[] args) throws Throwable {
        // With no argument, a relative default path is resolved against the working directory.
        File file = new File(args.length > 0 ? args[0] : "PDFreactor/SOAP/dotnet/PDFreactorNET11/PDFreactor.cs");
        CSharpProxyGenerator generator = new CSharpProxyGenerator();
        generator.source = ResourceToolkit.getTextFile(file.toURI().toURL(), "UTF-8");
        generator.run();
        // Runs after the base pass, so the insert lands in text that already holds the type
        // constructors; the same file is then overwritten in UTF-8.
        generator.ensureWebServiceConstructor();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        writer.write(generator.source);
        writer.close();
    }

    private void ensureWebServiceConstructor() {
        // Skips the insert when a URL constructor is already present, so patching a patched file
        // adds no second copy.
        if (this.source.indexOf("public PDFreactor(string webServiceUrl) {") < 1) {
            int startIndex = this.source.indexOf("public PDFreactor() {");
            // Character code 125 is the closing brace; the first one after the no-argument
            // constructor's opening line marks its end, and the cut falls four characters past it.
            int endIndex = this.source.indexOf(125, startIndex);
            endIndex += 4;
            StringBuilder builder = new StringBuilder();
            // Both halves are trimmed and the seam is rebuilt with explicit CRLF breaks and
            // indentation, so spacing does not depend on the original whitespace.
            builder.append(this.source.substring(0, endIndex).trim());
            builder.append("\r\n");
            builder.append("    \r\n");
            builder.append("    /// <remarks/>\r\n");
            builder.append("    public PDFreactor(string webServiceUrl) {\r\n");
            builder.append("        this.Url = webServiceUrl;\r\n");
            builder.append("    }\r\n");
            builder.append("    \r\n");
            builder.append("    ");
            builder.append(this.headersAndCookiesSource());
            builder.append(this.source.substring(endIndex).trim());
            this.source = builder.toString();
        }
    }

    private String headersAndCookiesSource() {
        // In the emitted C#, cookies are joined as name=value pairs: a=1 and b=2 give "a=1; b=2;
        // ", which is cut to "a=1; b=2" by dropping the last two characters; with no cookies, no
        // Cookie header is added.
        String source = "private System.Collections.Specialized.NameValueCollection headersMap = new System.Collections.Specialized.NameValueCollection();\n    private System.Collections.Specialized.NameValueCollection cookiesMap = new System.Collections.Specialized.NameValueCollection();\n\n    public System.Collections.Specialized.NameValueCollection Headers\n    {\n        get\n        {\n            return this.headersMap;\n        }\n    }\n\n    public System.Collections.Specialized.NameValueCollection Cookies\n    {\n        get\n        {\n            return this.cookiesMap;\n        }\n    }\n\n    protected override System.Net.WebRequest GetWebRequest(Uri uri)\n    {\n        var webRequest = base.GetWebRequest(uri);\n\n        foreach(String name in this.headersMap)\n        {\n            webRequest.Headers.Add(name, headersMap[name]);\n        }\n\n        String cookieStr = \"\";\n\n        foreach (String name in this.cookiesMap)\n        {\n            cookieStr += name + \"=\" + cookiesMap[name] + \"; \";\n        }\n\n        if (cookieStr.Length > 0)\n        {\n            webRequest.Headers.Add(\"Cookie\", cookieStr.Substring(0, cookieStr.Length - 2));\n        }\n\n        return webRequest;\n    }\n\n    ";
        return source;
    }

    @Override
    protected void collectDefinitions() {
    }

    @Override
    protected String getFileName() {
        return null;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void writeComplexType(ComplexType type) {
        try {
            // A type that already has a no-argument constructor is refused; the exception is
            // caught below and printed, so that type stays unchanged and no exception reaches the
            // caller.
            if (this.source.contains("public " + type.getType() + "()")) {
                throw new RuntimeException("constructor already in file: " + type.getType());
            } else {
                String marker = "public partial class " + type.getType();
                int markerIndex = this.source.indexOf(marker);
                // Skips matches that only start with the type name: for type Foo, "public partial
                // class FooBar" is followed by B, an identifier character, so the search moves on.
                while (markerIndex >= 0 && markerIndex + marker.length() < this.source.length()
                        && Character.isJavaIdentifierPart(this.source.charAt(markerIndex + marker.length()))) {
                    markerIndex = this.source.indexOf(marker, markerIndex + 1);
                }
                // The insertion point is six characters past the end of the matched class name.
                int startIndex = markerIndex + marker.length() + 6;
                StringBuilder builder = new StringBuilder();
                builder.append("\r\n    \r\n");
                builder.append("    public ");
                builder.append(type.getType());
                builder.append("() {\r\n");
                builder.append("    }\r\n    \r\n");
                builder.append("    public ");
                builder.append(type.getType());
                builder.append("(");

                int i;
                ApiParameter parameter;
                // getParameterCount bounds the indexing into getProperties, so it must not exceed
                // that list's size.
                for(i = 0; i < type.getParameterCount(); ++i) {
                    parameter = type.getProperties().get(i);
                    if (i > 0) {
                        builder.append(", ");
                    }

                    // A property pageCount of type java.lang.Integer becomes "int pageCount".
                    builder.append(toCSharpType(parameter.getTypeName()));
                    builder.append(" ");
                    builder.append(parameter.getName());
                }

                builder.append(") {\r\n");

                for(i = 0; i < type.getParameterCount(); ++i) {
                    parameter = type.getProperties().get(i);
                    builder.append("        this.");
                    // Produces this.pageCountField = pageCount;, so the C# class must declare
                    // backing fields with the Field suffix.
                    builder.append(parameter.getName() + "Field");
                    builder.append(" = ");
                    builder.append(parameter.getName());
                    builder.append(";\r\n");
                }

                builder.append("    }\r\n    \r\n    ");
                this.source = this.source.substring(0, startIndex).trim() + builder + this.source.substring(startIndex).trim();
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }

    }

    private String toCSharpType(String typeName) {
        // Only java.lang names are lowercased: java.lang.Integer ends as int and java.lang.String
        // as string, while com.example.Foo keeps its case and ends as Foo.
        if (typeName.matches("java\\.lang\\.\\w+")) {
            typeName = typeName.toLowerCase();
        }

        // Character code 46 is the dot; without one, lastIndexOf gives -1 and the whole name is
        // kept.
        String simpleName = typeName.substring(typeName.lastIndexOf(46) + 1);
        if (simpleName.equals("integer")) {
            simpleName = "int";
        } else if (simpleName.equals("boolean")) {
            simpleName = "bool";
        }

        return simpleName;
    }

    @Override
    protected void writeEnum(ApiEnum _enum) {
    }

    @Override
    protected void writeMethod(String name, String[] parameters, Object returnType, boolean isArray, boolean isStatic, String... modifiers) {
    }

    @Override
    protected void writeBody() {
    }

    @Override
    protected void finalizeOutput() {
    }
}
