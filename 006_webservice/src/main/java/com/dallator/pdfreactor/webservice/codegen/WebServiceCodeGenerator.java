/*
 * Builds one generated source file for a client of the web service from the API metadata of the
 * PDFreactor class, leaving the target language to subclasses through abstract hooks. run parses
 * the bundled api-doc.json, then calls writeHeader, writeDocumentation (beginConfiguration,
 * collectApiMethods, endConfiguration), writeEnums, writeComplexTypes and writeClosing, all
 * appending to the shared output buffer, and finally writeFile saves it. collectApiMethods fills
 * complexTypes and enumNames, so anything reading them has to run after writeDocumentation.
 * License text is held in a static list shared by every generator and loaded lazily from disk.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiHolder;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.core.util.Generated;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.CollectionToolkit;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.parser.JSONParser;

public abstract class WebServiceCodeGenerator implements Runnable {

    // Properties that are added to the configuration in addition to the API methods.
    protected static final String API_KEY_NAME  = "apiKey";
    protected static final String DOCUMENT_NAME = "document";
    protected static final String KEEP_DOCUMENT_NAME = "keepDocument";

    public static final String SERVICE_URL                         = "http://localhost:9423/service/rest";
    /**
     * The %s placeholders are filled by whoever formats these messages. The detail message holds a
     * literal backslash followed by n, not a line break.
     */
    public static final String INVALID_CONFIGURATION_MESSAGE       = "Invalid configuration.";
    public static final String DOCUMENT_NOT_FOUND_MESSAGE          = "Document with the given ID was not found.";
    public static final String ASYNC_UNAVAILABLE_MESSAGE           = "Asynchronous conversions are unavailable.";
    public static final String SERVICE_UNAVAILABLE_MESSAGE         = "PDFreactor Web Service is unavailable.";
    public static final String SERVICE_ERROR_MESSAGE               = "PDFreactor Web Service error (status: %s).";
    public static final String CONFIGURATION_TOO_LARGE_MESSAGE     = "The configuration is too large to process.";
    public static final String CONNECTION_ERROR_MESSAGE            = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running";
    public static final String CONNECTION_ERROR_DETAIL_MESSAGE     = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s";
    public static final String CONNECTION_ERROR_INLINE_MESSAGE     = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)";
    public static final String API_TITLE_FORMAT                    = "PDFreactor %s API v%s";

    public static final String                     ERROR_ID_HEADER       = "X-RO-Error-ID";
    public static final String                     USER_AGENT_HEADER     = "X-RO-User-Agent";

    public static final String[]                   CLIENT_EXCEPTION_NAMES =
            {
                    "ClientException",
                    "UnreachableServiceException",
                    "InvalidServiceException",
                    "ClientTimeoutException"
            };

    public static final String[]                    SERVER_EXCEPTION_NAMES =
            {
                    "ServerException",
                    "BadRequestException",
                    "ConversionAbortedException",
                    "ConversionFailureException",
                    "DocumentNotFoundException",
                    "InvalidConfigurationException",
                    "NoConfigurationException",
                    "NoInputDocumentException",
                    "ServiceUnavailableException",
                    "UnprocessableConfigurationException"
            };

    /**
     * Client exception names come first, server exception names second.
     */
    public static final String[][] EXCEPTION_NAME_GROUPS = {CLIENT_EXCEPTION_NAMES, SERVER_EXCEPTION_NAMES};

    /**
     * 10 × 60000 = 600000 milliseconds.
     */
    public static final int TIMEOUT_MILLIS = 10 * 60000; // 10 minutes

    /**
     * Starts as a directory path; writeFile extends it in place with the file name.
     */
    protected String outputPath;
    protected int version;
    /**
     * Stays null unless run finds and parses a non-empty api-doc.json.
     */
    protected HashMap<?, ?> apiDocument = null;

    protected final ApiHolder               apiHolder;
    protected final StringBuilder  output;
    /**
     * Keyed by type name; collectApiMethods fills it and writeComplexTypes writes each entry.
     */
    protected final Map<String, ComplexType> complexTypes = new HashMap<String, ComplexType>();
    /**
     * Holds only the names of enums that have string values.
     */
    protected final List<String> enumNames = new LinkedList<String>();

    /**
     * Shared across all instances. It stays null when no license file was found, so every later
     * request tries loading again.
     */
    private static List<String> licenseLines = null;

    public WebServiceCodeGenerator() {
        apiHolder = new ApiHolder(PDFreactor.class);
        output = new StringBuilder();
        version = 0;
    }

    public static WebServiceCodeGenerator create(Class<? extends WebServiceCodeGenerator> generatorClass, String outputPath)
    {
        return create(generatorClass, outputPath, 0);
    }
    /**
     * Instantiates the generator through its public no-argument constructor. Failures are printed
     * and null is returned, so callers must check for null before calling run.
     */
    public static WebServiceCodeGenerator create(Class<? extends WebServiceCodeGenerator> generatorClass, String outputPath, int version) {
        try
        {
            WebServiceCodeGenerator generator = generatorClass.newInstance();
            generator.setOutputPath(outputPath);
            generator.setVersion(version);
            return generator;
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    private void setVersion(int version) {
        this.version = version;
    }

    private void setApiDocument(HashMap<?, ?> ast) {
        this.apiDocument = ast;
    }

    /**
     * Exceptions from collectApiMethods are printed and swallowed, so endConfiguration always runs
     * and the configuration block is always closed.
     */
    protected void writeDocumentation()
    {
        beginConfiguration();

        try
        {
            collectApiMethods();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        endConfiguration();
    }

    /**
     * Three fixed entries come first, and only the document entry is required. Each API method
     * then becomes one property, in the iteration order of the method map. A complex type gives a
     * property of that type. A method with no parameters gives a java.lang.Boolean flag. A single
     * non-ApiEnum[] parameter gives its own types and default. A single ApiEnum[] parameter gives
     * a repeatable property with no default. Methods with two or more parameters and no complex
     * type add nothing.
     */
    protected void collectApiMethods() throws Exception
    {
        addProperty(DOCUMENT_NAME, "String",          null,  false,  true,  "The input document. This can either be an URL, XML or HTML source code or a binary.");
        addProperty(KEEP_DOCUMENT_NAME, "Boolean",    null,  false,  false, "If set to <code>true</code> prevents the document from being deleted from the PDFreactor Web Service after it has been accessed. This only works for asynchronous conversions.");
        addProperty(API_KEY_NAME, "String",           null,  false,  false, "If so configured, the PDFreactor Web Service only accepts requests that contain a certain API key. That API key can be specified here.");

        for (ApiEnum apiEnum : apiHolder.getEnumMap().values())
        {
            if (apiEnum.hasStringValue())
            {
                enumNames.add(apiEnum.getName());
            }
        }

        for (String key : apiHolder.getMethodMap().keySet())
        {
            ApiMethod method = apiHolder.getMethod(key);
            if (!method.isJavaOnly() || includeJavaOnly())
            {
                if (method.getComplexType() != null)
                {
                    if (!complexTypes.containsKey(method.getComplexType()))
                    {
                        complexTypes.put(method.getComplexType().getType(), method.getComplexType());
                    }

                    if (method.isRepeatable())
                    {
                        addProperty(method.getName(), method.getComplexType().getType(),        null,  true);
                    }
                    else
                    {
                        addProperty(method.getName(), method.getComplexType().getType(),        null);
                    }
                }
                else if (method.getParameterCount() == 0)
                {
                    addProperty(method.getName(), Boolean.class.getCanonicalName(),             null);
                }
                else if (method.getParameterCount() == 1 && !method.getParameterTypes()[0].equals(ApiEnum[].class))
                {
                    ApiParameter parameter = method.getParameter(0);
                    addProperty(method.getName(), parameter.getTypeNames(),         parameter.getDefaultValue(),  method.isRepeatable());
                }
                else if (method.getParameterCount() == 1)
                {
                    ApiParameter parameter = method.getParameter(0);
                    addProperty(method.getName(), parameter.getTypeNames(),         null, true);
                }
            }
        }
    }

    /**
     * Writes every enum in the map, whether or not it has string values.
     */
    protected void writeEnums()
    {
        for (ApiEnum apiEnum : apiHolder.getEnumMap().values())
        {
            writeEnum(apiEnum);
        }
    }

    protected void writeComplexTypes()
    {
        for (ComplexType type : this.complexTypes.values())
        {
            writeType(type);
        }
    }

    /**
     * The short overloads default repeatable and required to false. The single-name variants wrap
     * the name in a one-element array through the six-argument overload.
     */
    protected void addProperty(String name, String[] typeNames, Object defaultValue)
    {
        writeProperty(name, typeNames, defaultValue, false, false);
    }

    protected void addProperty(String name, String typeName, Object defaultValue)
    {
        addProperty(name, typeName, defaultValue, false, false);
    }

    protected void addProperty(String name, String[] typeNames, Object defaultValue, boolean repeatable)
    {
        writeProperty(name, typeNames, defaultValue, repeatable, false);
    }

    protected void addProperty(String name, String typeName, Object defaultValue, boolean repeatable)
    {
        addProperty(name, typeName, defaultValue, repeatable, false);
    }

    /**
     * A null file name makes a generator write nothing. Without an output path, the file goes
     * under PDFreactor/webservice/src in the working directory. Directories are created only when
     * the file is missing, and FileOutputStream replaces any existing content.
     */
    protected void writeFile()
    {
        if (getOutputFileName() == null)
        {
            return;
        }

        if (outputPath == null)
        {
            outputPath = new File("").getAbsolutePath() + File.separator + "PDFreactor" + File.separator + "webservice" + File.separator + "src";
        }

        if (!outputPath.endsWith(File.separator))
        {
            outputPath = outputPath + File.separator;
        }

        outputPath = outputPath + getOutputFileName();

        String path = outputPath.substring(0, outputPath.lastIndexOf(File.separator));

        File dir  = new File(path);
        File file = new File(outputPath);

        System.out.println("PATH: " + outputPath);

        try
        {
            if (!file.exists())
            {
                dir.mkdirs();
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);

            out.write(output.toString().getBytes());
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The annotation records the generator's class name, the current day as yyyy-MM-dd and the
     * user.name system property.
     */
    protected void writeGeneratedAnnotation()
    {
        output.append("/* GENERATED CLASS\n");
        output.append(" *\n");
        output.append(" * Do not change this class!\n");
        output.append(" * It is here so that there are no errors in the project.\n");
        output.append(" * The class is also required for complilation.\n");
        output.append(" * It will get overwritten during the build process.\n");
        output.append(" */\n");
        output.append("@");
        output.append(Generated.class.getName());
        output.append("(");
        {
            output.append("\n    generator = \"");
            output.append(getClass().getName());
            output.append("\", ");
            output.append("\n    date      = \"");
            output.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            output.append("\", ");
            output.append("\n    user      = \"");
            output.append(System.getProperty("user.name"));
            output.append("\"");
            output.append(", ");
            output.append("\n    comments  = \"");
            output.append("Generated from class ");
            output.append(PDFreactor.class.getName());
            output.append("\"");
        }
        output.append(")\n");
    }

    /**
     * Loads api-doc.json from beside this class. A missing, empty or unparsable document is
     * printed or skipped, and generation continues with apiDocument still null.
     */
    @Override
    public void run()
    {
        URL apiTxtUrl = URLToolkit.getResource(WebServiceCodeGenerator.class, "api-doc.json");
        try
        {
            String apiDocText = ResourceToolkit.getTextFile(apiTxtUrl, "UTF-8");

            if (StringToolkit.hasContent(apiDocText))
            {
                JSONParser jasonParser = new JSONParser();
                setApiDocument((HashMap<?, ?>) jasonParser.parse(apiDocText));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        writeHeader();

        writeDocumentation();

        writeEnums();
        writeComplexTypes();

        writeEmpty();

        writeClosing();

        writeFile();
    }


    private void writeEmpty()
    {
    }


    /**
     * A null line prefix writes the line bare.
     */
    private void writeLine(String line)
    {
        if (getLinePrefix() != null)
        {
            output.append(getLinePrefix());
        }

        output.append(line);
        output.append("\n");
    }

    /**
     * An empty base path resolves against the working directory.
     */
    private void loadDefaultLicense()
    {
        loadLicense("");
    }

    /**
     * Looks for resources/wrapper-license.txt under the base path. If it is missing, the search
     * retries once under ant/, and the equality check stops the recursion there. A fresh list
     * replaces any earlier lines before reading, so a read that fails halfway keeps only the lines
     * read so far.
     */
    private void loadLicense(String basePath)
    {
        if (basePath == null)
        {
            basePath = "";
        }

        File licenseFile = new File(basePath + "resources" + File.separator + "wrapper-license.txt");

        System.out.println("Checking license file at: " + licenseFile.getAbsolutePath() + " ...");
        if (licenseFile.exists() && licenseFile.isFile())
        {
            System.out.println("License file found.");
            licenseLines = new LinkedList<String>();

            FileInputStream    in     = null;
            BufferedReader     br     = null;

            try
            {
                in = new FileInputStream(licenseFile);

                FileReader       fstream = new FileReader(licenseFile);
                br = new BufferedReader(fstream);

                String line = br.readLine();

                while (line != null)
                {
                    licenseLines.add(line);
                    line = br.readLine();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }

                    if (br != null)
                    {
                        br.close();
                    }
                }
                catch (Exception e) { /* ignoring on selfclose */ }
            }
        }
        else if (!basePath.equals("ant" + File.separator))
        {
            // fall back to the ant directory once
            loadLicense("ant" + File.separator);
        }
    }

    protected int getVersion2()
    {
        return version;
    }

    /**
     * Java-only API methods are skipped unless a subclass returns true.
     */
    protected boolean includeJavaOnly()
    {
        return false;
    }

    /**
     * The null defaults of these three hooks mean no comment wrapper and no line prefix around the
     * license text.
     */
    protected String getHeader()
    {
        return null;
    }

    protected String getLinePrefix()
    {
        return null;
    }

    protected String getFooter()
    {
        return null;
    }

    /**
     * Removes every "Api" and "Generator" from the simple class name; for example, FooApiGenerator
     * becomes Foo.
     */
    protected String getGeneratorName()
    {
        return this.getClass().getSimpleName().replace("Api", "").replace("Generator", "");
    }

    /**
     * Each license line has %%NAME%% and %%VERSION%% substituted. With version 0 the line reads
     * "0". A blank line always follows the block, even when no license was found.
     */
    protected synchronized void writeLicenseHeader()
    {
        if (licenseLines == null)
        {
            loadDefaultLicense();
        }

        if (getHeader() != null)
        {
            output.append(getHeader());
            output.append("\n");
        }

        if (licenseLines != null)
        {
            for (String line : licenseLines)
            {
                writeLine(line.replace("%%NAME%%", getGeneratorName()).replace("%%VERSION%%", getVersion2() + ""));
            }
        }

        if (getFooter() != null)
        {
            output.append(getFooter());
            output.append("\n");
        }

        output.append("\n");
    }

    protected String getLicenseText()
    {
        if (licenseLines == null)
        {
            loadDefaultLicense();
        }

        return CollectionToolkit.mergeToString(licenseLines, "\n");
    }

    protected void addProperty(String name, String type, Object defaultValue, boolean repeatable, boolean required, String... docLines)
    {
        writeProperty(name, new String[] { type }, defaultValue, repeatable, required, docLines);
    }

    /**
     * run calls these hooks in the order header, begin, properties, end, enums, types, closing,
     * then writes the file under the output file name.
     */
    protected abstract void writeHeader();
    protected abstract void writeClosing();
    protected abstract void beginConfiguration();
    protected abstract void endConfiguration();
    protected abstract void writeEnum(ApiEnum apiEnum);
    protected abstract void writeType(ComplexType type);
    protected abstract void writeProperty(String name, String[] typeNames, Object defaultValue, boolean repeatable, boolean required, String... docLines);
    protected abstract String getOutputFileName();
}
