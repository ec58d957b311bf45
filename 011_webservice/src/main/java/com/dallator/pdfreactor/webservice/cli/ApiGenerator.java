package com.dallator.pdfreactor.webservice.cli;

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
import com.dallator.pdfreactor.webservice.exceptions.ErrorIds;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generates REST API clients from {@link Configuration}.
 * <p>
 * Each named {@link ApiType} of the configuration is collected as a
 * {@link ComplexType}.
 *
 * @see ApiMethod
 */
public abstract class ApiGenerator implements Runnable {

	protected static final String documentName = "document";

	/**
	 * Default base URL of the PDFreactor web service.
	 */
	public static final String DEFAULT_SERVICE_URL = "http://localhost:9423/service/rest";

	/**
	 * The message for invalid client data.
	 */
	public static final String MSG_INVALID_CLIENT_DATA = "Invalid client data.";

	/**
	 * The message for a missing document.
	 */
	public static final String MSG_DOCUMENT_NOT_FOUND = "Document with the given ID was not found.";

	/**
	 * The message for unavailable asynchronous conversions.
	 */
	public static final String MSG_ASYNC_UNAVAILABLE = "Asynchronous conversions are unavailable.";

	/**
	 * The message for an unavailable service.
	 */
	public static final String MSG_SERVICE_UNAVAILABLE = "PDFreactor Web Service is unavailable.";

	/**
	 * The message for a service error with its status.
	 */
	public static final String MSG_SERVICE_ERROR = "PDFreactor Web Service error (status: %s).";

	/**
	 * The message for a configuration that is too large.
	 */
	public static final String MSG_CONFIGURATION_TOO_LARGE = "The configuration is too large to process.";

	/**
	 * The message for an unauthorized request.
	 */
	public static final String MSG_UNAUTHORIZED = "Unauthorized.";

	/**
	 * The message for a rejected request.
	 */
	public static final String MSG_REQUEST_REJECTED = "Request rejected.";

	/**
	 * The error message for a connection error.
	 */
	public static final String MSG_CONNECTION_ERROR = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running";

	/**
	 * The error message for a connection error with additional detail.
	 */
	public static final String MSG_CONNECTION_ERROR_DETAIL = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s";

	public static final String MSG_CONNECTION_ERROR_WITH_CAUSE = "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)";
	
	/**
	 * The pattern for the API title.
	 */
	public static final String API_TITLE_FORMAT = "PDFreactor %s API v%s";

	/**
	 * The header for the ID of an arising server error.
	 */
	public static final String HEADER_ERROR_ID = "X-RO-Error-ID";

	/**
	 * The header for the user agent.
	 */
	public static final String HEADER_USER_AGENT = "X-RO-User-Agent";

	/**
	 * The client exceptions supported out-of-box.
	 */
	public static final String[] CLIENT_EXCEPTION_NAMES = { "ClientException", "UnreachableServiceException", "InvalidServiceException", "ClientTimeoutException" };

	/**
	 * The server exceptions supported out-of-box.
	 */
	public static final String[] SERVER_EXCEPTION_NAMES;

	/**
	 * The default requests timeout.
	 */
	public static final int TIMEOUT_MS = 600_000;

	/**
	 * All exceptions supported out-of-box.
	 */
	public static final String[][] ALL_EXCEPTION_NAMES;

	static {
		// The names are built by reflection: every public static field of ErrorIds yields its
		// value capitalized plus "Exception". A field whose read fails is reported and skipped, so
		// the list may be shorter than the number of fields.
		List<String> serverExceptions = new ArrayList<String>();
		serverExceptions.add("ServerException");
		for (Field field : ErrorIds.class.getDeclaredFields()) {
			try {
				if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
					serverExceptions.add(StringToolkit.capitalize(field.get(null).toString()) + "Exception");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SERVER_EXCEPTION_NAMES = serverExceptions.toArray(new String[0]);
		ALL_EXCEPTION_NAMES = new String[][] { ApiGenerator.CLIENT_EXCEPTION_NAMES, ApiGenerator.SERVER_EXCEPTION_NAMES };
	}

	/**
	 * The default license text.
	 */
	private static List<String> licenseLines = null;

	/**
	 * A version of 0 adds nothing to the generated API version.
	 */
	public static <T extends ApiGenerator> T create(Class<T> generatorClass, String targetDir) {
		return create(generatorClass, targetDir, 0);
	}

	public static <T extends ApiGenerator> T create(Class<T> generatorClass, String targetDir, int version) {
		try {
			// The generator class needs an accessible no-argument constructor. On failure this
			// returns null rather than throwing, so callers must check the result before calling
			// run.
			ApiGenerator generator = generatorClass.newInstance();
			generator.setOutputDirectory(targetDir);
			generator.setApiVersion(version);
			return generatorClass.cast(generator);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The API that should be modeled
	 */
	protected final ApiType apiType;

	/**
	 * The complex types in the current API.
	 */
	protected final Map<String, ComplexType> complexTypes = new HashMap<String, ComplexType>();

	/**
	 * The target directory into which the output will be stored.
	 */
	protected String outputDirectory;

	/**
	 * The API version.
	 */
	protected int apiVersion;

	/**
	 * The API documentation.
	 */
	protected Container apiDocumentation = null;

	/**
	 * The enum types in the current API.
	 */
	protected final Map<String, ApiEnum> enums = new HashMap<String, ApiEnum>();

	/**
	 * The names of enums with string values.
	 */
	protected final List<String> stringEnumNames = new LinkedList<String>();

	protected final List<String> webserviceOnlyNames = new LinkedList<String>();

	protected final List<String> hiddenNames = new LinkedList<String>();

	protected final List<String> internalNames = new LinkedList<String>();

	/**
	 * The buffer that the API code is written to.
	 */
	protected final StringBuilder output;

	public ApiGenerator() {
		// Every generator models Configuration, with ResourceType injected into the same API type.
		try {
			apiType = new ApiType(Configuration.class);
			apiType.inject(ResourceType.class);
		} catch (ApiException e) {
			throw new IllegalStateException(e);
		}
		output = new StringBuilder();
		apiVersion = 0;
	}

	private void setOutputDirectory(String targetDir) {
		outputDirectory = targetDir;
	}

	private void setApiVersion(int version) {
		apiVersion = version;
	}

	private void setApiDocumentation(Container apiDoc) {
		apiDocumentation = apiDoc;
	}

	/**
	 * Return the output file name here. If result is null, then the generator
	 * should have handled the storage of the output
	 *
	 * @return The output file name, or null
	 */
	protected abstract String getFileName();

	/**
	 * Generate the API client code.
	 */
	protected void generate() {
		initialize();
		try {
			collectApiMethods();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finalizeOutput();
	}

	/**
	 * Generate the methods of the API.
	 */
	protected void collectApiMethods() throws Exception {
		// The string-enum names must be known before the methods are written, because writeMethod
		// implementations may consult this list.
		for (ApiEnum apiEnum : apiType.getEnumMap().values()) {
			if (apiEnum.hasStringValue()) {
				stringEnumNames.add(apiEnum.getName());
			}
		}
		for (String methodName : apiType.getMethodMap().keySet()) {
			ApiMethod apiMethod = apiType.getMethod(methodName);
			if (apiMethod.isWebserviceOnly()) {
				webserviceOnlyNames.add(apiMethod.getName());
			}
			if (apiMethod.isHidden()) {
				hiddenNames.add(apiMethod.getName());
			}
			if (apiMethod.isInternal()) {
				internalNames.add(apiMethod.getName());
			}
			// Only zero- and one-parameter methods are emitted. A zero-parameter method becomes a
			// Boolean flag. A single ApiEnum[] parameter is forced to be repeatable and gets no
			// default. Methods with more parameters are silently skipped.
			if (!apiMethod.isJavaOnly() || includeJavaOnly()) {
				if (apiMethod.getParameterCount() == 0) {
					addMethod(apiMethod.getName(), Boolean.class.getCanonicalName(), null);
				} else if (apiMethod.getParameterCount() == 1 && !apiMethod.getParameterTypes()[0].equals(ApiEnum[].class)) {
					ApiParameter methodParameter = apiMethod.getParameter(0);
					addMethod(apiMethod.getName(), methodParameter.getTypeNames(), methodParameter.getDefaultValue(), apiMethod.isRepeatable());
				} else if (apiMethod.getParameterCount() == 1) {
					ApiParameter methodParameter = apiMethod.getParameter(0);
					addMethod(apiMethod.getName(), methodParameter.getTypeNames(), null, true);
				}
			}
		}
	}

	/**
	 * Generate the enums of the API.
	 */
	protected void collectEnums() {
		Collection<ApiEnum> enums = apiType.getEnumMap().values();
		for (ApiEnum apiEnum : enums) {
			if (apiEnum.isWebserviceOnly()) {
				webserviceOnlyNames.add(apiEnum.getName());
			}
			writeEnum(apiEnum);
		}
	}

	/**
	 * Generate the complex types of the API.
	 */
	protected void collectComplexTypes() {
		Collection<ComplexType> complexTypes = this.complexTypes.values();
		for (ComplexType complexType : complexTypes) {
			writeComplexType(complexType);
		}
	}

	/**
	 * Add an API method to the generated code.
	 *
	 * @param methodName
	 *            The name, e.g. "author"
	 * @param typeNames
	 *            The possible type names, e.g. "String"
	 * @param defaultValue
	 *            The default value (if any), e.g. "anonymous", may be null
	 */
	protected void addMethod(String methodName, String[] typeNames, Object defaultValue) {
		writeMethod(methodName, typeNames, defaultValue, false, false);
	}

	/**
	 * Add an API method to the generated code.
	 *
	 * @param methodName
	 *            The name, e.g. "author"
	 * @param typeName
	 *            The type name, e.g. "String"
	 * @param defaultValue
	 *            The default value (if any), e.g. "anonymous", may be null
	 */
	protected void addMethod(String methodName, String typeName, Object defaultValue) {
		addMethod(methodName, typeName, defaultValue, false, false);
	}

	/**
	 * Add an API method to the generated code.
	 *
	 * @param methodName
	 *            The name, e.g. "exclude"
	 * @param typeNames
	 *            The possible type names, e.g. "Feature"
	 * @param defaultValue
	 *            The default value (if any), may be null
	 * @param isRepeatable
	 *            Whether the method is repeatable
	 */
	protected void addMethod(String methodName, String[] typeNames, Object defaultValue, boolean isRepeatable) {
		writeMethod(methodName, typeNames, defaultValue, isRepeatable, false);
	}

	/**
	 * Add an API method to the generated code.
	 *
	 * @param methodName
	 *            The name, e.g. "Exclude"
	 * @param typeName
	 *            The type name, e.g. "Feature"
	 * @param defaultValue
	 *            The default value (if any), may be null
	 * @param isRepeatable
	 *            Whether the method is repeatable
	 */
	protected void addMethod(String methodName, String typeName, Object defaultValue, boolean isRepeatable) {
		addMethod(methodName, typeName, defaultValue, isRepeatable, false);
	}

	/**
	 * Write the generated output to a file if {@link #getFileName()} is not
	 * null.
	 */
	protected void writeOutputFile() {
		// A null file name means the subclass stores its own output, so nothing is written here.
		if (getFileName() == null) {
			return;
		}
		// This method appends the file name to outputDirectory itself, so calling it twice on one
		// instance would build a wrong nested path.
		if (outputDirectory == null) {
			outputDirectory = new File("").getAbsolutePath() + File.separator + "PDFreactor" + File.separator + "webservice" + File.separator + "src";
		}
		if (!outputDirectory.endsWith(File.separator)) {
			outputDirectory += File.separator;
		}
		outputDirectory += getFileName();

		// The parent directory is taken up to the last separator. File names containing
		// subdirectories therefore get those subdirectories created as well.
		String path = outputDirectory.substring(0, outputDirectory.lastIndexOf(File.separator));
		File dir = new File(path);
		File file = new File(outputDirectory);

		System.out.println("PATH: " + outputDirectory);
		try {
			if (!file.exists()) {
				dir.mkdirs();
				file.createNewFile();
			}

			FileOutputStream out = new FileOutputStream(file);
			// getBytes uses the platform default charset, so non-ASCII output depends on the JVM
			// running the build.
			out.write(output.toString().getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write the generated "header" code. In this case, it writes a note to
	 * create the developer awareness about not modifying the code.
	 */
	protected void writeHeader() {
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

	/**
	 * The order of steps matters. Documentation and the complex-type and enum maps are filled
	 * first. Then come collectDefinitions, generate (which runs initialize, the methods, and
	 * finalizeOutput), then enums and complex types, and finally writeBody, which may rely on all
	 * of the collected data.
	 */
	@Override
	public void run() {
		// Retrieve the API documentation
		URL apiDocUrl = URLToolkit.getResource(ApiGenerator.class, "api-doc.json");
		try {
			String apiDocJson = ResourceToolkit.getTextFile(apiDocUrl, "UTF-8");
			// A missing or empty api-doc.json leaves apiDocumentation null, and generation
			// continues without it.
			if (StringToolkit.hasContent(apiDocJson)) {
				Container apiDoc = new ObjectMapper().readValue(apiDocJson, Container.class);
				setApiDocumentation(apiDoc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Add all complex types
		for (ApiType complexType : apiType.getTypeMap().values()) {
			// Unnamed types are skipped. The first type found under a name wins, keyed by the name
			// given to ComplexType.
			if (complexType.getName() != null && !complexTypes.containsKey(complexType.getName())) {
				ComplexType type = new ComplexType(complexType.getName(), complexType.getApi(), complexType.fixedConstructor());
				for (ApiMethod method : complexType.getMethodMap().values()) {
					try {
						// Each property comes from the first parameter of a method. A method
						// without parameters throws here, is reported, and is left out of the
						// type.
						type.addProperty(method.getParameter(0));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				complexTypes.put(type.getType(), type);
			}
		}

		// Add all named enums
		for (ApiEnum apiEnum : apiType.getEnumMap().values()) {
			if (apiEnum.getName() != null && !enums.containsKey(apiEnum.getName())) {
				enums.put(apiEnum.getName(), apiEnum);
			}
		}

		collectDefinitions();

		generate();

		collectEnums();
		collectComplexTypes();

		afterGeneration();
		writeBody();
		writeOutputFile();
	}

	/**
	 * Runs after generation; does nothing.
	 */
	private void afterGeneration() {
	}

	private void appendLine(String line) {
		// getLinePrefix is called twice per line, so overrides should return the same value each
		// time.
		if (getLinePrefix() != null) {
			output.append(getLinePrefix());
		}
		output.append(line);
		output.append("\n");
	}

	private void loadDefaultLicense() {
		loadLicenseFrom("");
	}

	/**
	 * The first lookup is relative to the working directory under resources/. If the file is not
	 * found, one retry is made under ant/resources/. The non-empty prefix on the retry stops any
	 * further recursion.
	 */
	private void loadLicenseFrom(String prefix) {
		if (prefix == null) {
			prefix = "";
		}
		File licenseFile = new File(prefix + "resources" + File.separator + "wrapper-license.txt");
		System.out.println("Checking license file at: " + licenseFile.getAbsolutePath() + " ...");
		if (licenseFile.exists() && licenseFile.isFile()) {
			System.out.println("License file found.");
			// The lines are stored in a static field, so the license is shared by all generators
			// in the JVM. If both lookups fail, the field stays null and writeLicenseHeader tries
			// the lookup again on every call.
			licenseLines = new LinkedList<String>();
			FileInputStream fis = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(licenseFile);
				// The FileInputStream opened above is never read, since the reader opens the file
				// on its own. Both are closed in the finally block.
				br = new BufferedReader(new FileReader(licenseFile));
				String line = br.readLine();
				while (line != null) {
					licenseLines.add(line);
					line = br.readLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
				}
			}
		} else if (prefix.isEmpty()) {
			// Fall back to the "ant" directory once
			loadLicenseFrom("ant" + File.separator);
		}
	}

	/**
	 * Should Java-only elements be included in the generated API code?
	 *
	 * @return A flag indicating whether Java-only elements should be included
	 */
	protected boolean includeJavaOnly() {
		return false;
	}

	/**
	 * Returns a header for the output files. Returns null by default.
	 *
	 * @return The header for the output file
	 */
	protected String getHeader() {
		return null;
	}

	/**
	 * Returns a prefix for each license line. Returns null by default.
	 *
	 * @return The prefix for the license lines
	 */
	protected String getLinePrefix() {
		return null;
	}

	/**
	 * Returns a footer for the output files. Returns null by default.
	 *
	 * @return The footer for the output file
	 */
	protected String getFooter() {
		return null;
	}

	/**
	 * Returns the API version. May be set via {@link #setApiVersion(int)}. Returns 0 by default.
	 *
	 * @return The API version
	 */
	protected int getApiVersion() {
		return apiVersion;
	}

	/**
	 * Returns the name of the language that is represented by the generated
	 * API, derived from the simple class name without "Api" and "Generator".
	 *
	 * @return The name of the language
	 */
	protected String getLanguageName() {
		// For example, "PhpGenerator" becomes "Php". Only the first matching text is kept out:
		// every occurrence of "Api" and "Generator" is removed.
		return getClass().getSimpleName().replace("Api", "").replace("Generator", "");
	}

	/**
	 * Writes the generated header and the default license text into the
	 * generated output code.
	 */
	protected synchronized void writeLicenseHeader() {
		if (licenseLines == null) {
			loadDefaultLicense();
		}
		if (getHeader() != null) {
			output.append(getHeader());
			output.append("\n");
		}
		if (licenseLines != null) {
			for (String line : licenseLines) {
				line = line.replace("%%NAME%%", getLanguageName());
				// %%VERSION%% is replaced with the API version passed to create, which is the sum
				// of the language and global offsets from the launcher.
				line = line.replace("%%VERSION%%", getApiVersion() + "");
				appendLine(line);
			}
		}
		if (getFooter() != null) {
			output.append(getFooter());
			output.append("\n");
		}
		output.append("\n");
	}

	protected String getLicenseText() {
		if (licenseLines == null) {
			loadDefaultLicense();
		}
		// If no license file was found, licenseLines is still null at this point and is handed to
		// mergeToString as null.
		return CollectionToolkit.mergeToString(licenseLines, "\n");
	}

	protected String stripConfigurationPackage(String type) {
		if (type != null && type.startsWith(Configuration.class.getName())) {
			// This removes the Configuration name plus a dot anywhere in the string, so a name
			// like Configuration.Foo becomes Foo. A type equal to the bare class name is returned
			// unchanged.
			return type.replace(Configuration.class.getName() + ".", "");
		}
		return type;
	}

	/**
	 * Collects definitions; called before {@link #generate()}.
	 */
	protected abstract void collectDefinitions();

	/**
	 * Generate the body of the generated output.
	 */
	protected abstract void writeBody();

	/**
	 * Generate anything that's necessary to write inside the file at first.
	 */
	protected abstract void initialize();

	/**
	 * Generate anything that's necessary to write inside the file at last.
	 */
	protected abstract void finalizeOutput();

	/**
	 * Write the enum type's code into the output.
	 *
	 * @param apiEnum
	 *            The enum
	 */
	protected abstract void writeEnum(ApiEnum apiEnum);

	/**
	 * Write the complex type's code into the output.
	 *
	 * @param complexType
	 *            The complex type
	 */
	protected abstract void writeComplexType(ComplexType complexType);

	/**
	 * Write the method's code into the output.
	 *
	 * @param methodName
	 *            The name, e.g. "Exclude"
	 * @param typeName
	 *            The type name
	 * @param defaultValue
	 *            The default value (if any), may be null
	 * @param isRepeatable
	 *            Whether the method can be use repeatedly
	 * @param isProperty
	 *            Whether the method is called as property accessor
	 * @param alternativeTypeNames
	 *            Any alternative type names
	 */
	protected void addMethod(String methodName, String typeName, Object defaultValue, boolean isRepeatable, boolean isProperty, String... alternativeTypeNames) {
		writeMethod(methodName, new String[] { typeName }, defaultValue, isRepeatable, isProperty, alternativeTypeNames);
	}

	protected abstract void writeMethod(String methodName, String[] typeNames, Object defaultValue, boolean isRepeatable, boolean isProperty, String... additionalTypeNames);

}
