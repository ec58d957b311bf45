/*
 * Rewrites a generated C# SOAP client source file in place. main loads the whole file into
 * sourceText, calls the inherited run(), then calls addUrlConstructor, and finally writes
 * sourceText back to the same file in UTF-8. Every edit is a string splice into sourceText.
 * writeComplexType adds a no-argument constructor and an all-fields constructor to each complex
 * type's partial class. addUrlConstructor adds a URL constructor plus header and cookie support to
 * the PDFreactor class. All other generator hooks are empty, so no other output is produced.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.ResourceToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class CSharpClientGenerator extends ApiGenerator {
    
    /**
     * Holds the full text of the C# file between loading and saving; it must be set before run()
     * so that writeComplexType has text to splice into.
     */
    private String sourceText;

    public static void main(String[] args) throws Throwable {
    	// Without an argument, the path is resolved relative to the working directory.
    	File file = new File(args.length > 0 ? args[0] : "PDFreactor/SOAP/dotnet/PDFreactorNET11/PDFreactor.cs");
    	CSharpClientGenerator generator = new CSharpClientGenerator();
        generator.sourceText = ResourceToolkit.getTextFile(file.toURI().toURL(), "UTF-8");
        generator.run();
        // Runs after run() so the file written back holds both the complex-type constructors and
        // the URL constructor.
        generator.addUrlConstructor();
    	// Overwrites the same file that was read, so a failure before this point leaves the file
    	// untouched.
    	OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        writer.write(generator.sourceText);
        writer.close();
    }
    
    private void addUrlConstructor() {
        // indexOf gives -1 when the URL constructor is absent, so the splice only happens once;
        // running again leaves the text as it is.
        if(sourceText.indexOf("public PDFreactor(string webServiceUrl) {") < 1) {
            int constr = sourceText.indexOf("public PDFreactor() {");
            // Inserts just past the first closing brace after the no-argument constructor,
            // skipping the brace and three more characters; a brace at offset 100 gives idx 104.
            // Both halves are trimmed, and the inserted text supplies its own line breaks and
            // indentation.
            int idx = sourceText.indexOf('}', constr) + 4;
            sourceText = sourceText.substring(0, idx).trim() 
                        + "\r\n"
                        + "    \r\n"
                        + "    /// <remarks/>\r\n"
                        + "    public PDFreactor(string webServiceUrl) {\r\n" 
                        + "        this.Url = webServiceUrl;\r\n" 
                        + "    }\r\n" 
                        + "    \r\n"
                        + "    " + headersAndCookiesMembers()
                        + sourceText.substring(idx).trim();
        }
    }
 
    /**
     * Returns C# members that begin without indentation, because the caller prepends four spaces,
     * and that end with four spaces so the following trimmed text stays indented. The
     * GetWebRequest override adds each stored header. It joins the cookies as "name=value; " and
     * cuts the last two characters, so cookies a=1 and b=2 give the header "a=1; b=2". No Cookie
     * header is added when there are no cookies.
     */
    private String headersAndCookiesMembers() {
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
    protected String getOutputFileName() {
        return null;
    }

    @Override
    protected void writeFileHeader() {
    }

    @Override
    protected void writeFileFooter() {
    }

    @Override
    protected void beginClass() {
    }

    @Override
    protected void endClass() {
    }

    @Override
    protected void writeEnum(ApiEnum ae) {
    }

    @Override
    protected void writeProperty(String name, String[] type, Object value, boolean mandatory, boolean indexMandatory, String... version) {
    }

    /**
     * Builds both constructors in a StringBuilder and splices them in after the partial class
     * declaration of the type.
     */
    @Override
    protected void writeComplexType(ComplexType ct) {
        try {
            // A no-argument constructor already in the file raises an exception, which the catch
            // below prints, so that type is skipped and a rerun does not duplicate constructors.
            if(sourceText.contains("public " + ct.getType() + "()")) {
                throw new RuntimeException("constructor already in file: " + ct.getType());
            }
            String classDef = "public partial class " + ct.getType();
            // The insert point is six characters past the end of the class name, which skips the
            // text that follows the declaration before the class body.
            int idx = sourceText.indexOf(classDef) + classDef.length() + 6;
            StringBuilder str = new StringBuilder();
            str.append("\r\n    \r\n    public ");
            str.append(ct.getType());
            str.append("() {\r\n");
            str.append("    }\r\n    \r\n");
            str.append("    public ");
            str.append(ct.getType());
            str.append("(");
            // Loops to getParameterCount() but reads getProperties() by index, so the property
            // list must hold at least that many entries.
            for(int i=0; i<ct.getParameterCount(); i++) {
                ApiParameter ap = ct.getProperties().get(i);
                if(i > 0) {
                    str.append(", ");
                }
                str.append(toCSharpType(ap.getTypeName()));
                str.append(" ");
                str.append(ap.getName());
            }
            str.append(") {\r\n");
            for(int i=0; i<ct.getParameterCount(); i++) {
                ApiParameter ap = ct.getProperties().get(i);
                str.append("        this.");
                // Assigns to the field named after the parameter with "Field" appended.
                str.append(ap.getName() + "Field");
                str.append(" = ");
                str.append(ap.getName());
                str.append(";\r\n");
            }
            str.append("    }\r\n    \r\n    ");
            sourceText = sourceText.substring(0, idx).trim() 
                        + str 
                        + sourceText.substring(idx).trim();
        } catch (Throwable th) {
            // Failures are only printed to standard output, so the other complex types are still
            // processed.
            th.printStackTrace(System.out);
        }
    }
    
    /**
     * Maps a Java type name to a C# name. A java.lang name is lowercased as a whole, then only the
     * part after the last dot is kept. For example, java.lang.Integer becomes "integer" and then
     * "int", java.lang.Boolean becomes "bool", java.lang.String becomes "string", and a.b.Foo
     * becomes "Foo".
     */
    private String toCSharpType(String apiType) {
        if(apiType.matches("java\\.lang\\.\\w+")) {
            apiType = apiType.toLowerCase();
        }
        String type = apiType.substring(apiType.lastIndexOf('.') + 1);
        if(type.equals("integer")) {
            return "int";
        } else if(type.equals("boolean")) {
            return "bool";
        } else {
            return type;
        }
    }

}
