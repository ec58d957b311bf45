/*
 * Rewrites generated Java SOAP client sources in place under a source directory. Creating an
 * instance already rewrites soap/PDFreactor.java. The visibility of the existing members is
 * changed with regular expressions. The previously generated tail, found by a marker comment, is
 * cut off, and new code is appended: a WSDL URL helper, header and cookie maps, a port factory
 * that applies them, and one public delegating method per method that reflection finds on the
 * compiled PDFreactorWebservice interface. main then calls the inherited run(), whose
 * writeComplexType hook appends constructors to each complex type's own source file. All other
 * hooks are empty.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

public class JavaClientGenerator extends ApiGenerator {
    
    /**
     * The package directory against which both the SOAP client file and the complex-type files are
     * resolved.
     */
    private final File webserviceDir;
    
    public JavaClientGenerator(String sourcePath) {
        File dir = null;
        try {
            dir = new File(sourcePath, "com/dallator/pdfreactor/webservice");
        } catch (Throwable th) {
            th.printStackTrace(System.out);
        }
        webserviceDir = dir;
        // Runs in the constructor, so building an instance changes files before run() is ever
        // called.
        generateSoapClient();
    }

    public static void main(String[] args) {
        new JavaClientGenerator(args.length > 0 ? args[0] : "PDFreactor/SOAP/java/src").run();
    }
    
    /**
     * Written in front of the appended members; on a rerun the text is cut at this marker, so the
     * old generated part is replaced rather than duplicated.
     */
    private final static String generatorMarker = "/*GeneratorMarker1*/";
    
    private void generateSoapClient() {
        try {
            File file = new File(webserviceDir, "soap/PDFreactor.java");
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = null;
            while((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            // Strips trailing whitespace so the next deletion removes the class's final closing
            // brace, which is appended again at the end. An empty file makes charAt fail, and the
            // catch below prints the error.
            while(Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.deleteCharAt(sb.length() - 1);
            String text = sb.toString();
            if(text.contains(generatorMarker)) {
                text = text.substring(0, text.indexOf(generatorMarker));
            }
            // Regex chain whose order matters. First every " public " becomes private. Then the
            // class declaration and " private PDFreactor" followed by a non-word character are
            // made public again, which matches constructors but not PDFreactorWebservice.
            // Constructors whose parameter list contains a comma are removed through their first
            // closing brace, as is any block starting with "//This constructor requires". The
            // super call is wrapped in ensureWsdl.
            StringBuilder newSb = new StringBuilder(
                    text.replaceAll(" public ", " private ")
                        .replaceAll(" private class PDFreactor", " public class PDFreactor")
                        .replaceAll(" private (PDFreactor\\W)", " public $1")
                        .replaceAll(" public PDFreactor\\(.*?,.*?\\)(.|\\s)*?\\}", "")
                        .replaceAll("\\/\\/This constructor requires(.|\\s)*?\\}", "")
                        .replaceAll("super\\(wsdlLocation, SERVICE\\);", "super\\(ensureWsdl\\(wsdlLocation\\), SERVICE\\);")
                );
            newSb.append("    ");
            newSb.append(generatorMarker);
            newSb.append("\n");
            newSb.append("    \n");
            // The generated helper appends "?wsdl" to a URL that does not already end with it; if
            // building the new URL throws, the original URL is returned.
            newSb.append("    private static URL ensureWsdl(URL url) {\n");
            newSb.append("        try {\n");
            newSb.append("            String s = url.toString();\n");
            newSb.append("            if (!s.endsWith(\"?wsdl\")) {\n");
            newSb.append("                url = new URL(s + \"?wsdl\");\n");
            newSb.append("            }\n");
            newSb.append("        } catch(Exception e) {\n");
            newSb.append("        }\n");
            newSb.append("        return url;\n");
            newSb.append("    }\n");
            newSb.append("    \n");
            newSb.append("    \n");
            // The generated maps are returned by their getters for callers to fill; they are read
            // anew on each service call.
            newSb.append("    private final java.util.Map<String, String> headers = new java.util.HashMap<String, String>();\n");
            newSb.append("    private final java.util.Map<String, String> cookies = new java.util.HashMap<String, String>();\n");
            newSb.append("    public java.util.Map<String, String> getHeaders() {\n");
            newSb.append("        return headers;\n");
            newSb.append("    }\n");
            newSb.append("    \n");
            newSb.append("    public java.util.Map<String, String> getCookies() {\n");
            newSb.append("        return cookies;\n");
            newSb.append("    }\n");
            newSb.append("    \n");
            // The generated factory gets a new port for each call and sets its HTTP request
            // headers from the current maps. Each header becomes a one-element list, and cookies
            // are joined the same way as in the C# client, for example "a=1; b=2".
            newSb.append("    private PDFreactorWebservice createPDFreactorPort() {\n");
            newSb.append("        PDFreactorWebservice port = getPDFreactorPort();\n");
            newSb.append("        java.util.Map<String, Object> ctx = ((javax.xml.ws.BindingProvider) port).getRequestContext();\n");
            newSb.append("        java.util.Map<String, java.util.List<String>> requestHeaders = new java.util.HashMap<String, java.util.List<String>>();\n");
            newSb.append("        for (String s : headers.keySet()) {\n");
            newSb.append("            requestHeaders.put(s, java.util.Arrays.asList(headers.get(s)));\n");
            newSb.append("        }\n");
            newSb.append("        String cookieStr = \"\";\n");
            newSb.append("        for (String s : cookies.keySet()) {\n");
            newSb.append("            cookieStr += s + \"=\" + cookies.get(s) + \"; \";\n");
            newSb.append("        }\n");
            newSb.append("        if (cookieStr.length() > 0) {\n");
            newSb.append("            requestHeaders.put(\"Cookie\", java.util.Arrays.asList(cookieStr.substring(0, cookieStr.length() - 2)));\n");
            newSb.append("        }\n");
            newSb.append("        ctx.put(javax.xml.ws.handler.MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);\n");
            newSb.append("        return port;\n");
            newSb.append("    }\n");
            // Needs the compiled service interface on the classpath; otherwise the catch below
            // prints the error and the file is not written. getDeclaredMethods returns methods in
            // no particular order, so the order of the generated methods can vary.
            for(Method method : Class.forName("com.dallator.pdfreactor.webservice.soap.PDFreactorWebservice").getDeclaredMethods()) {
                newSb.append("    public ");
                appendTypeName(method.getReturnType(), newSb);
                newSb.append(" ");
                newSb.append(method.getName());
                newSb.append("(");
                // Collects param1..paramN in step with the declared parameters, for the argument
                // list of the delegating call.
                StringBuilder params = new StringBuilder();
                Class<?> [] types = method.getParameterTypes();
                if(types.length > 0) {
                    int i = 0;
                    for(Class<?> c : types) {
                        appendTypeName(c, newSb);
                        newSb.append(" ");
                        newSb.append("param");
                        newSb.append(++i);
                        newSb.append(", ");
                        params.append("param");
                        params.append(i);
                        params.append(", ");
                    }
                    // Removes the trailing ", " from both the signature and the argument list;
                    // this happens only when there were parameters.
                    newSb.deleteCharAt(newSb.length() - 1);
                    newSb.deleteCharAt(newSb.length() - 1);
                    params.deleteCharAt(params.length() - 1);
                    params.deleteCharAt(params.length() - 1);
                }
                newSb.append(")");
                // Reuses the types array for the declared exceptions, which are copied into a
                // throws clause.
                types = method.getExceptionTypes();
                if(types.length > 0) {
                    newSb.append("\n            throws ");
                    for(Class<?> c : types) {
                        appendTypeName(c, newSb);
                        newSb.append(", ");
                    }
                    newSb.deleteCharAt(newSb.length() - 1);
                    newSb.deleteCharAt(newSb.length() - 1);
                }
                newSb.append(" {\n");
                newSb.append("        ");
                // The return type is compared to Object.class as well as void, matching
                // appendTypeName, which prints Object as "void".
                if(!method.getReturnType().equals(Object.class) && !method.getReturnType().equals(void.class)) {
                    newSb.append("return ");
                }
                newSb.append("createPDFreactorPort().");
                newSb.append(method.getName());
                newSb.append("(");
                newSb.append(params);
                newSb.append(");\n");
                newSb.append("    }\n");
                newSb.append("    \n");
            }
            // Puts back the class's closing brace that was removed after reading.
            newSb.append("}");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            writer.write(newSb.toString());
            writer.close();
            // Removes the sample client class that sits beside the service; a failed delete is
            // ignored.
            new File(file.getParentFile(), "PDFreactorWebservice_PDFreactorPort_Client.java").delete();
        } catch (Throwable th) {
            th.printStackTrace(System.out);
        }
    }
    
    /**
     * Object is printed as "void". An array is printed as its component's name plus "[]", so
     * String[] becomes "java.lang.String[]". Any other type is printed with getName(), so the
     * primitive int prints as "int".
     */
    private void appendTypeName(Class<?> ret, StringBuilder sb) {
        if(ret.equals(Object.class)) {
            sb.append("void");
        } else if(ret.isArray()) {
            sb.append(ret.getComponentType().getName());
            sb.append("[]");
        } else {
            sb.append(ret.getName());
        }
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
     * Rewrites the complex type's own .java file. It strips trailing whitespace and the closing
     * brace. If "    public Type() {" is already present, everything from there to the end is
     * deleted, which drops constructors written on an earlier run. Then it appends a no-argument
     * constructor, a constructor assigning every property to the field of the same name, and the
     * closing brace. Each parameter type is the first entry of getTypeNames(). Errors are printed,
     * and the other types continue.
     */
    @Override
    protected void writeComplexType(ComplexType ct) {
        try {
            File file = new File(webserviceDir, ct.getType() + ".java");
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = null;
            while((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            while(Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.deleteCharAt(sb.length() - 1);
            int idx = sb.indexOf("    public " + ct.getType() + "() {");
            if(idx > -1) {
                sb.delete(idx, sb.length());
            }
            sb.append("    public ");
            sb.append(ct.getType());
            sb.append("() {\n");
            sb.append("    }\n\n");
            sb.append("    public ");
            sb.append(ct.getType());
            sb.append("(");
            for(int i=0; i<ct.getParameterCount(); i++) {
                ApiParameter ap = ct.getProperties().get(i);
                if(i > 0) {
                    sb.append(", ");
                }
                sb.append(ap.getTypeNames()[0]);
                sb.append(" ");
                sb.append(ap.getName());
            }
            sb.append(") {\n");
            for(int i=0; i<ct.getParameterCount(); i++) {
                ApiParameter ap = ct.getProperties().get(i);
                sb.append("        this.");
                sb.append(ap.getName());
                sb.append(" = ");
                sb.append(ap.getName());
                sb.append(";\n");
            }
            sb.append("    }\n\n");
            sb.append("}\n");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            writer.write(sb.toString());
            writer.close();
        } catch (Throwable th) {
            th.printStackTrace(System.out);
        }
    }

}
