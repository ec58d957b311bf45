/*
 * Turns a reflective model of the Configuration class, with ResourceType injected into it, into
 * one generated source file whose language is set by a subclass. run() drives a fixed order. It
 * loads optional documentation from api-doc.json and fills the complexTypes and enums maps from
 * the model. It then calls writeFileHeader, beginClass, the property pass in collectMethods,
 * endClass, the enum pass, the complex-type pass and writeFileFooter, and finally writes the
 * shared output buffer to disk. The name lists fill up during these passes, and the license text
 * is cached statically for all generator instances.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.documentation.Container;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiException;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ApiType;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.contentobserver.ResourceType;
import com.dallator.pdfreactor.core.util.Generated;
import com.dallator.pdfreactor.webservice.exceptions.ErrorCodes;
import com.dallator.util.CollectionToolkit;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ThrowablePrintedToSystemOut", "UseOfSystemOutOrSystemErr", "ProtectedField"})
public abstract class ApiGenerator implements Runnable {

	// Property name that CSharpGenerator declares as object instead of mapping its declared type.
	protected final static String documentName = "document";

  public final static String defaultServiceUrl = "http://localhost:9423/service/rest";
  public final static String invalidClientDataMessage = "Invalid client data.";
  public final static String documentNotFoundMessage = "Document with the given ID was not found.";
  public final static String asyncUnavailableMessage = "Asynchronous conversions are unavailable.";
  public final static String serviceUnavailableMessage = "PDFreactor Web Service is unavailable.";
  public final static String serviceErrorFormat = "PDFreactor Web Service error (status: %s).";
  public final static String configTooLargeMessage = "The configuration is too large to process.";
  public final static String unauthorizedMessage = "Unauthorized.";
  public final static String requestRejectedMessage = "Request rejected.";
  public final static String connectionErrorMessage = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running";
  // The doubled backslash leaves a backslash followed by n in the text, so source generated from
  // it carries a newline escape rather than a raw line break.
  public final static String connectionErrorWithDetailMessage = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s";
  public final static String connectionErrorWithErrorMessage = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)";
  public final static String versionFormat = "PDFreactor %s API v%s";
  public final static String errorIdHeader = "X-RO-Error-ID";
  public final static String userAgentHeader = "X-RO-User-Agent";

	// Client-side failures, kept apart from the server error names derived from ErrorCodes below.
	public final static String[] clientExceptionNames = {"ClientException", "UnreachableServiceException", "InvalidServiceException", "ClientTimeoutException"};
  // See ErrorCodes
  public final static String[] exceptionNames = initExceptionNames();

  // 600000 ms is ten minutes.
  public final static int timeoutMillis = 600000;

	// Static fields initialize in source order, so both arrays above are already built here and
	// neither row is null.
	public final static String[][] allExceptionNames = {clientExceptionNames, exceptionNames};

  // Same as createGeneratorWithVersion with version 0, which matches the constructor's default.
  public static ApiGenerator createGenerator(Class<? extends ApiGenerator> generator, String outputPath) {
    return createGeneratorWithVersion(generator, outputPath, 0);
  }

  // Instantiates the class through its no-argument constructor, then sets the output path and
  // version before run() uses them. If the class is abstract or its constructor inaccessible, it
  // prints the stack trace and returns null, so callers must check. A RuntimeException thrown by
  // the constructor is not caught here and propagates.
  public static ApiGenerator createGeneratorWithVersion(Class<? extends ApiGenerator> generator, String outputPath, int version) {
    try {
      ApiGenerator instance = generator.newInstance();
      instance.setOutputPath(outputPath);
      instance.setVersion(version);
      return instance;
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  // May stay null, in which case writeOutputFile picks a folder under the working directory;
  // writeOutputFile also rewrites this field into the full file path.
  protected String outputPath;
  // Inserted for %%VERSION%% when license lines are written.
  protected int version;
  private void setOutputPath(String outputPath) { this.outputPath = outputPath; }
  private void setVersion(int version) { this.version = version; }

  // Filled from api-doc.json by run(); stays null when that resource is empty, missing or fails to
  // parse, so readers must allow null.
  protected Container container = null;
  private void setContainer(Container container) { this.container = container; }

  // Built once in the constructor; every pass reads methods, enums and nested types from it.
  protected final ApiType apiType;
  // All hooks append here; nothing reaches disk until writeOutputFile runs.
  protected final StringBuilder output;
  // Keyed by type name; run() keeps the first type seen for a name.
  protected final Map<String, ComplexType> complexTypes = new HashMap<String, ComplexType>();
  protected final Map<String, ApiEnum> enums = new HashMap<String, ApiEnum>();
  // Names of enums with string values, gathered at the start of collectMethods.
  protected final List<String> stringEnumNames = new LinkedList<String>();
	// These three lists gather names flagged in the model (webserviceOnlyNames also gets enum
	// names). collectMethods records a method's flags before writing its property, so
	// writeProperty can already check them for the current name.
	protected final List<String> webserviceOnlyNames = new LinkedList<String>();
	protected final List<String> hiddenNames = new LinkedList<String>();
	protected final List<String> internalNames = new LinkedList<String>();

  // Building the model can fail with ApiException; it is rethrown unchecked, so construction, and
  // with it createGeneratorWithVersion, fails with a RuntimeException.
  public ApiGenerator() {
    ApiType apiType = null;
    try {
      apiType = new ApiType(Configuration.class);
      apiType.inject(ResourceType.class);
    } catch (ApiException e) {
      throw new RuntimeException("Error while generating PDFreactor Web Service classes. " + e.getMessage());
    }
    this.apiType = apiType;
    this.output = new StringBuilder();
    this.version = 0;
  }

  // endClass runs even when collectMethods throws, so the class body is still closed, though
  // properties after the failing method are missing.
  protected void generate() {
    beginClass();
    try {
      collectMethods();
    } catch (Exception e) {
      e.printStackTrace();
    }
    endClass();
  }

	// Maps each model method to at most one property. No parameters gives a Boolean flag property.
	// One parameter that is not an ApiEnum array gives a property with the parameter's types and
	// default and the method's repeatable flag. Methods with two or more parameters add nothing.
	// For example, a non-repeatable method taking one String with default "a" leads to
	// addRepeatableProperty(name, typeNames, "a", false).
	protected void collectMethods() throws Exception {
		for (ApiEnum apiEnum : apiType.getEnumMap().values()) {
			if (apiEnum.hasStringValue()) {
				stringEnumNames.add(apiEnum.getName());
			}
		}
		for (String name : apiType.getMethodMap().keySet()) {
			ApiMethod method = apiType.getMethod(name);

			// The flags are recorded before the Java-only skip below, so Java-only methods still
			// appear in these lists.
			if (method.isWebserviceOnly()) {
				webserviceOnlyNames.add(method.getName());
			}
			if (method.isHidden()) {
				hiddenNames.add(method.getName());
			}
			if (method.isInternal()) {
				internalNames.add(method.getName());
			}
			if (method.isJavaOnly() && !isJavaOnlyIncluded()) {
				continue;
			}

			if (method.getParameterCount() == 0) {
				addTypedProperty(method.getName(), Boolean.class.getCanonicalName(), null);
			} else if (method.getParameterCount() == 1 &&
					!method.getParameterTypes()[0].equals(ApiEnum[].class)) {
				ApiParameter parameter = method.getParameter(0);

				addRepeatableProperty(method.getName(), parameter.getTypeNames(),
						parameter.getDefaultValue(), method.isRepeatable());
			} else if (method.getParameterCount() == 1) {
				ApiParameter parameter = method.getParameter(0);

				addRepeatableProperty(method.getName(), parameter.getTypeNames(),
						null, true);
			}
		}
	}

	// Writes every enum of the model's map, not of the deduplicated enums field, marking
	// web-service-only ones first so writeEnum can check that list.
	protected void collectEnums() {
		for (ApiEnum apiEnum : apiType.getEnumMap().values()) {
			if (apiEnum.isWebserviceOnly()) {
				webserviceOnlyNames.add(apiEnum.getName());
			}
			writeEnum(apiEnum);
		}
	}

	// HashMap iteration, so the order of the emitted types is not defined.
	protected void collectComplexTypes() {
		for (ComplexType complexType : complexTypes.values()) {
			writeComplexType(complexType);
		}
	}

	// The add helpers differ only in shape: the typed ones wrap a single type name into an array
	// through addPropertyWithOptions, and none of them marks the property required.
	protected void addProperty(String name, String[] typeNames, Object defaultValue) {
		writeProperty(name, typeNames, defaultValue, false, false);
	}

  protected void addTypedProperty(String name, String typeName, Object defaultValue) {
    addPropertyWithOptions(name, typeName, defaultValue, false, false);
  }

  protected void addRepeatableProperty(String name, String[] typeNames, Object defaultValue,
                                       boolean repeatable) {
    writeProperty(name, typeNames, defaultValue, repeatable, false);
  }

  protected void addRepeatableTypedProperty(String name, String typeName, Object defaultValue,
                                            boolean repeatable) {
    addPropertyWithOptions(name, typeName, defaultValue, repeatable, false);
  }

  // Builds the path from outputPath, a separator and getOutputFileName(); a null file name means
  // nothing is written. With outputPath "out" and "Configuration.cs" on a system using '/', the
  // file is out/Configuration.cs in folder out. An existing file is overwritten, the buffer is
  // encoded with the platform default charset, and errors are printed, not thrown.
  protected void writeOutputFile() {
    if (getOutputFileName() == null) {
      return;
    }

    if (outputPath == null) {
    	String filePath = new File("").getAbsolutePath() + File.separator;
      outputPath = filePath + "PDFreactor" + File.separator + "webservice" + File.separator + "src";
    }

    if (!outputPath.endsWith(File.separator)) {
      outputPath = outputPath + File.separator;
    }

    outputPath = outputPath + getOutputFileName();
    // Everything before the last separator, so a file name containing separators still gets its
    // subfolders created.
    final String folderPath = outputPath.substring(0, outputPath.lastIndexOf(File.separator));

    File folder = new File(folderPath);
    File file = new File(outputPath);

    System.out.println("PATH: " + outputPath);

    try {
      // Folders are created only when the file does not yet exist; FileOutputStream would create
      // the file itself but not its parent folders.
      if (!file.exists()) {
        folder.mkdirs();
        file.createNewFile();
      }

      FileOutputStream out = new FileOutputStream(file);
      out.write(output.toString().getBytes());
      out.flush();
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Emits a block comment and a @Generated annotation naming the concrete generator class and
  // Configuration as its source; the annotation applies to whatever declaration is appended next.
  protected void appendGeneratedAnnotation() {
    output.append("/* GENERATED CLASS\n");
    output.append(" *\n");
    output.append(" * Do not change this class!\n");
    output.append(" * It is here so that there are no errors in the project.\n");
    output.append(" * The class is also required for compilation.\n");
    output.append(" * It will get overwritten during the build process.\n");
    output.append(" */\n");
    output.append("@");
    output.append(Generated.class.getName());
    output.append("(\n    generator = \"");
    output.append(getClass().getName());
    output.append("\", \n");
    output.append("    comments  = \"");
    output.append("Generated from class ");
    output.append(Configuration.class.getName());
    output.append("\"");
    output.append(")\n");
  }

  @Override
  public void run() {
		// Documentation is optional: a failed read is printed, an empty one ignored, and
		// generation goes on with container null.
		final URL jsonUrl = URLToolkit.getResource(ApiGenerator.class, "api-doc.json");
		try {
			final String json = ResourceToolkit.getTextFile(jsonUrl, "UTF-8");
			if (StringToolkit.hasContent(json)) {
				setContainer(new ObjectMapper().readValue(json, Container.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    // Turns each named nested type into a ComplexType whose properties come from the first
    // parameter of each of its methods. A method without parameters fails there and is printed and
    // skipped, but the type is still kept.
    for (ApiType type : apiType.getTypeMap().values()) {
      if (type.getName() == null || complexTypes.containsKey(type.getName())) {
        continue;
      }

      ComplexType complexType = new ComplexType(type.getName(), type.getApi(), type.fixedConstructor());

      for (ApiMethod method : type.getMethodMap().values()) {
        try {
          complexType.addProperty(method.getParameter(0));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      complexTypes.put(complexType.getType(), complexType);
    }

    // Unnamed enums are skipped and the first enum per name wins.
    for (ApiEnum enumType : apiType.getEnumMap().values()) {
      if (enumType.getName() == null || enums.containsKey(enumType.getName())) {
        continue;
      }
      enums.put(enumType.getName(), enumType);
    }

    // The order of these calls fixes the file's layout: header, the class with its properties,
    // enums, complex types, footer.
    writeFileHeader();
    generate();
    collectEnums();
    collectComplexTypes();
		doNothing();
    writeFileFooter();

    writeOutputFile();
  }

	private void doNothing() {
	}

	protected abstract void writeFileHeader();

	protected abstract void writeFileFooter();

	protected abstract void beginClass();

	protected abstract void endClass();

	protected abstract void writeEnum(ApiEnum apiEnum);

	protected abstract void writeComplexType(ComplexType complexType);

	protected abstract void writeProperty(String name, String[] typeNames, Object defaultValue,
	                                      boolean repeatable, boolean required, String... typeParameters);

	protected abstract String getOutputFileName();

  // The prefix lets license text be embedded as comment lines, such as " * " in C#.
  private void writeLine(String line) {
    if (getLinePrefix() != null) {
      output.append(getLinePrefix());
    }
    output.append(line);
    output.append("\n");
  }

  // Static, so it loads once and is shared by every generator in the JVM; it stays null while no
  // license file is found, and each later request searches again.
  private static List<String> licenseLines = null;

  private void loadDefaultLicense() { loadLicense(""); }

  // Looks for resources/wrapper-license.txt under the prefix relative to the working directory,
  // then retries once under ant/; the prefix check stops the recursion after that second try. A
  // read error keeps the lines read so far, and the text is decoded with the default charset.
  private void loadLicense(final String prefix) {
    final String licenseFileString = (prefix == null ? "" : prefix) + "resources" + File.separator + "wrapper-license.txt";

    final File licenseFile = new File(licenseFileString);
    System.out.println("Checking license file at: " + licenseFile.getAbsolutePath() + " ...");

    if (licenseFile.exists() && licenseFile.isFile()) {
      System.out.println("License file found.");
      licenseLines = new LinkedList<String>();

      FileInputStream fin = null;
      BufferedReader in = null;
      try {
        fin = new FileInputStream(licenseFile);
        FileReader fileReader = new FileReader(licenseFile);
        in = new BufferedReader(fileReader);
        String line = in.readLine();
        while (line != null) {
          licenseLines.add(line);
          line = in.readLine();
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      } finally {
        try {
          if (fin != null) {
            fin.close();
          }
          if (in != null) {
            in.close();
          }
        } catch (Exception e) {

        }
      }
    } else if (!("ant" + File.separator).equals(prefix)) {
      loadLicense("ant" + File.separator);
    }
  }

  protected int getVersion2() { return version; }

  // override
  protected boolean isJavaOnlyIncluded() { return false; }

  // override
  protected String getHeader() { return null; }

  // override
  protected String getLinePrefix() { return null; }

  // override
  protected String getFooter() { return null; }

  // Drops every "Api" and "Generator" from the simple class name, so "CSharpApiGenerator" would
  // give "CSharp"; both subclasses here override it.
  protected String getApiName() {
    return this.getClass().getSimpleName().replace("Api", "").replace("Generator", "");
  }

  protected synchronized void writeHeader() {
		if (licenseLines == null) {
			loadDefaultLicense();
		}

		if (getHeader() != null) {
			output.append(getHeader());
			output.append("\n");
		}
    if (licenseLines != null) {
      for (String line : licenseLines) {
        writeLine(line.replace("%%NAME%%", getApiName()).replace("%%VERSION%%", getVersion2() + ""));
      }
    }
		if (getFooter() != null) {
			output.append(getFooter());
			output.append("\n");
		}
		output.append("\n");
  }

  // Loads the license on first use and returns its lines joined by newlines, without prefixes or
  // placeholder replacement.
  protected String getLicenseText() {
    if (licenseLines == null) {
      loadDefaultLicense();
    }
    return CollectionToolkit.mergeToString(licenseLines, "\n");
  }

  // Removes every occurrence of Configuration's full name plus "." from names that start with it,
  // so a nested type's qualified name becomes its simple name; other names pass through unchanged.
  protected String stripPackagePrefix(String name) {
    if (name != null && name.startsWith(Configuration.class.getName())) {
      return name.replace(Configuration.class.getName() + ".", "");
    } else {
      return name;
    }
  }

  // The only path that can mark a property required or pass extra options on to writeProperty.
  protected void addPropertyWithOptions(String name, String typeName, Object defaultValue,
                                        boolean repeatable, boolean required, String... options) {
    writeProperty(name, new String[]{typeName}, defaultValue, repeatable, required, options);
  }

  // Starts with "ServerException", then adds one name per public static field of ErrorCodes: the
  // field's value, capitalized, plus "Exception". A value "timeout" gives "TimeoutException".
  // Order follows getDeclaredFields, which the JVM does not guarantee, and a field that cannot be
  // read is printed and skipped.
  private static String[] initExceptionNames() {
    List<String> names = new ArrayList<String>();
    names.add("ServerException");

    Field[] fields = ErrorCodes.class.getDeclaredFields();
    for (Field field : fields) {
      try {
        if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
          names.add(StringToolkit.capitalize(field.get(null).toString()) + "Exception");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return names.toArray(new String[0]);
  }
}
