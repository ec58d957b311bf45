/*
 * Builds an in-memory catalog of web service documentation from this class's own annotated
 * constants. The private constructor reflects over the public static final fields marked with the
 * annotations, and records each field's text under the field's name. It also pairs each error code
 * with the description and HTTP status that reference it through DocRef. expandDocumentation fills
 * "#DOCUMENTATION.<FIELD>#" tokens from that catalog and adds one STATUS_<code> entry per HTTP
 * status. getOperation and getFaultDocumentation lazily read the declared methods of
 * PDFreactorRest, and map each declared fault type back to an error code. Everything lives in one
 * lazily created instance.
 */
package com.dallator.pdfreactor.webservice.configuration.documentation;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.rest.PDFreactorRest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds documentation constants and the lookup tables built from them; the constructor is private,
 * so getInstance creates the only instance.
 */
public class ServiceDocumentation {

	/** Denotes a documented member. */
	@Target({ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Documented {}

	/** Denotes an error code and documented member (error ID). */
	@Target({ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ErrorCode {}

	/** References an error code by key and denotes the kind of documentation. */
	@Target({ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DocRef {
		/** The referenced key. */
		String key();
		/** The kind of documentation. */
		DocKind kind();
	}

	/** The kind of documentation. */
	public enum DocKind {
		/** Documentation description. */
		DOC,
		/** HTTP status code. */
		STATUS,
	}

	// error codes

	/** Error code. */
	@ErrorCode
	public static final String ASYNC_UNAVAILABLE = "asyncUnavailable";

	/**
	 * DocRef links this description to the error code whose value equals key; the constructor
	 * finds it through findAnnotatedValue and stores it as the ErrorEntry's doc, so a DOC field
	 * must be a String.
	 */
	@DocRef(kind = DocKind.DOC, key = ASYNC_UNAVAILABLE)
	public static final String ASYNC_UNAVAILABLE_DOC = "Asynchronous conversions are not available in this PDFreactor Web Service.";

	/**
	 * The STATUS companion of the same key; it is read back as an Integer, so a STATUS field must
	 * be an int, and it groups the error under HTTP 503 in buildStatusMessages.
	 */
	@DocRef(kind = DocKind.STATUS, key = ASYNC_UNAVAILABLE)
	public static final int ASYNC_UNAVAILABLE_STATUS = 503;

	/** Error code. */
	@ErrorCode
	public static final String BAD_REQUEST = "badRequest";

	/**
	 * Every ErrorCode needs both a DOC and a STATUS DocRef with its value as key, otherwise the
	 * ErrorEntry constructor throws and the field scan stops there.
	 */
	@DocRef(kind = DocKind.DOC, key = BAD_REQUEST)
	public static final String BAD_REQUEST_DOC = "The page number you specified is either below 0 or exceeds the document's total number of pages.";

	@DocRef(kind = DocKind.STATUS, key = BAD_REQUEST)
	public static final int BAD_REQUEST_STATUS = 400;

	/** Error code. */
	@ErrorCode
	public static final String COMMAND_REJECTED = "commandRejected";

	@DocRef(kind = DocKind.DOC, key = COMMAND_REJECTED)
	public static final String COMMAND_REJECTED_DOC = "The command was rejected for some reason. See the error message for details.";

	@DocRef(kind = DocKind.STATUS, key = COMMAND_REJECTED)
	public static final int COMMAND_REJECTED_STATUS = 403;

	/** Error code. */
	@ErrorCode
	public static final String CONVERSION_ABORTED = "conversionAborted";

	@DocRef(kind = DocKind.DOC, key = CONVERSION_ABORTED)
	public static final String CONVERSION_ABORTED_DOC = "The supplied configuration is valid, however the conversion could not be completed for some reason. See the error message for details.";

	@DocRef(kind = DocKind.STATUS, key = CONVERSION_ABORTED)
	public static final int CONVERSION_ABORTED_STATUS = 500;

	/** Error code. */
	@ErrorCode
	public static final String CONVERSION_FAILURE = "conversionFailure";

	@DocRef(kind = DocKind.DOC, key = CONVERSION_FAILURE)
	public static final String CONVERSION_FAILURE_DOC = "The configuration could not be processed and should be re-checked.";

	@DocRef(kind = DocKind.STATUS, key = CONVERSION_FAILURE)
	public static final int CONVERSION_FAILURE_STATUS = 500;

	/** Error code. */
	@ErrorCode
	public static final String DOCUMENT_NOT_FOUND = "documentNotFound";

	@DocRef(kind = DocKind.DOC, key = DOCUMENT_NOT_FOUND)
	public static final String DOCUMENT_NOT_FOUND_DOC = "Conversion does not exist.";

	/**
	 * Shares 404 with RESOURCE_NOT_FOUND_STATUS, so the generated STATUS_404 text lists both
	 * descriptions.
	 */
	@DocRef(kind = DocKind.STATUS, key = DOCUMENT_NOT_FOUND)
	public static final int DOCUMENT_NOT_FOUND_STATUS = 404;

	/** Error code. */
	@ErrorCode
	public static final String RESOURCE_NOT_FOUND = "resourceNotFound";

	@DocRef(kind = DocKind.DOC, key = RESOURCE_NOT_FOUND)
	public static final String RESOURCE_NOT_FOUND_DOC = "A web service resource was not found.";

	@DocRef(kind = DocKind.STATUS, key = RESOURCE_NOT_FOUND)
	public static final int RESOURCE_NOT_FOUND_STATUS = 404;

	/** Error code. */
	@ErrorCode
	public static final String INVALID_CLIENT = "invalidClient";

	@DocRef(kind = DocKind.DOC, key = INVALID_CLIENT)
	public static final String INVALID_CLIENT_DOC = "The version of the client that was used is outdated and no longer supported. This is only available for the PDFreactor REST clients.";

	@DocRef(kind = DocKind.STATUS, key = INVALID_CLIENT)
	public static final int INVALID_CLIENT_STATUS = 400;

	/** Error code. */
	@ErrorCode
	public static final String INVALID_CONFIGURATION = "invalidConfiguration";

	@DocRef(kind = DocKind.DOC, key = INVALID_CONFIGURATION)
	public static final String INVALID_CONFIGURATION_DOC = "The supplied configuration was not valid for some reason. See the error message for details.";

	@DocRef(kind = DocKind.STATUS, key = INVALID_CONFIGURATION)
	public static final int INVALID_CONFIGURATION_STATUS = 400;

	/** Error code. */
	@ErrorCode
	public static final String NO_CONFIGURATION = "noConfiguration";

	@DocRef(kind = DocKind.DOC, key = NO_CONFIGURATION)
	public static final String NO_CONFIGURATION_DOC = "No configuration was supplied to the operation.";

	@DocRef(kind = DocKind.STATUS, key = NO_CONFIGURATION)
	public static final int NO_CONFIGURATION_STATUS = 400;

	/** Error code. */
	@ErrorCode
	public static final String NO_INPUT_DOCUMENT = "noInputDocument";

	@DocRef(kind = DocKind.DOC, key = NO_INPUT_DOCUMENT)
	public static final String NO_INPUT_DOCUMENT_DOC = "No input document was specified in the configuration.";

	@DocRef(kind = DocKind.STATUS, key = NO_INPUT_DOCUMENT)
	public static final int NO_INPUT_DOCUMENT_STATUS = 400;

	/** Error code. */
	@ErrorCode
	public static final String REQUEST_REJECTED = "requestRejected";

	@DocRef(kind = DocKind.DOC, key = REQUEST_REJECTED)
	public static final String REQUEST_REJECTED_DOC = "The request was rejected for some reason. See the error message for details";

	@DocRef(kind = DocKind.STATUS, key = REQUEST_REJECTED)
	public static final int REQUEST_REJECTED_STATUS = 403;

	/** Error code. */
	@ErrorCode
	public static final String SERVICE_UNAVAILABLE = "serviceUnavailable";

	@DocRef(kind = DocKind.DOC, key = SERVICE_UNAVAILABLE)
	public static final String SERVICE_UNAVAILABLE_DOC = "The PDFreactor Web Service is running and reachable, but not in a state to perform the requested task.";

	@DocRef(kind = DocKind.STATUS, key = SERVICE_UNAVAILABLE)
	public static final int SERVICE_UNAVAILABLE_STATUS = 503;

	/** Error code. */
	@ErrorCode
	public static final String UNAUTHORIZED = "unauthorized";

	@DocRef(kind = DocKind.DOC, key = UNAUTHORIZED)
	public static final String UNAUTHORIZED_DOC = "The client failed an authorization check, e.g. because a supplied API key was invalid.";

	@DocRef(kind = DocKind.STATUS, key = UNAUTHORIZED)
	public static final int UNAUTHORIZED_STATUS = 401;

	/** Error code. */
	@ErrorCode
	public static final String UNPROCESSABLE_CONFIGURATION = "unprocessableConfiguration";

	@DocRef(kind = DocKind.DOC, key = UNPROCESSABLE_CONFIGURATION)
	public static final String UNPROCESSABLE_CONFIGURATION_DOC = "The supplied configuration was accepted by PDFreactor but could not be converted for some reason. See the error message for details.";

	@DocRef(kind = DocKind.STATUS, key = UNPROCESSABLE_CONFIGURATION)
	public static final int UNPROCESSABLE_CONFIGURATION_STATUS = 422;

	/** Error code. */
	@ErrorCode
	public static final String UNPROCESSABLE_INPUT = "unprocessableInput";

	@DocRef(kind = DocKind.DOC, key = UNPROCESSABLE_INPUT)
	public static final String UNPROCESSABLE_INPUT_DOC = "The supplied input data was accepted by PDFreactur but could not be processed for some reason. See the error message for details.";

	@DocRef(kind = DocKind.STATUS, key = UNPROCESSABLE_INPUT)
	public static final int UNPROCESSABLE_INPUT_STATUS = 422;

	/** Error code. */
	@ErrorCode
	public static final String NOT_ACCEPTABLE = "notAcceptable";

	@DocRef(kind = DocKind.DOC, key = NOT_ACCEPTABLE)
	public static final String NOT_ACCEPTABLE_DOC = "The server could not produce a result with a media type that matches the client's request. The configuration or Accept header should be adjusted accordingly.";

	@DocRef(kind = DocKind.STATUS, key = NOT_ACCEPTABLE)
	public static final int NOT_ACCEPTABLE_STATUS = 406;

	// documentation of REST operations

	private static final String CONFIGURATION_TERM = "configuration";
	/**
	 * Used by String.replace below to widen the wording of the operations that also accept an
	 * asset package.
	 */
	private static final String CONFIGURATION_TERM_EXTENDED = "configuration or asset package";

	/**
	 * Documented fields are registered under their field name only; they get no ErrorEntry, so
	 * they can be referenced as "#DOCUMENTATION.CONVERT_ASYNC_CONFIGURATION_DOC#".
	 */
	@Documented
	public static final String CONVERT_ASYNC_CONFIGURATION_DOC = "Converts the specified "+CONFIGURATION_TERM+" into PDF or image. "
			+ "This operation responds immediately and does not wait for the conversion to finish. "
			+ "This is especially useful for very large or complex documents where the conversion will take some time.";

	/**
	 * replace swaps every "configuration" in the text, and the text holds exactly one, giving
	 * "Converts the specified configuration or asset package into PDF or image. ...".
	 */
	@Documented
	public static final String CONVERT_ASYNC_DOC = ("Converts the specified "+CONFIGURATION_TERM+" into PDF or image. "
			+ "This operation responds immediately and does not wait for the conversion to finish. "
			+ "This is especially useful for very large or complex documents where the conversion will take some time.")
			.replace(CONFIGURATION_TERM, CONFIGURATION_TERM_EXTENDED);

	@Documented
	public static final String CONVERT_CONFIGURATION_DOC = "Converts the specified "+CONFIGURATION_TERM+" into PDF or image and returns the generated PDF or image.";

	/**
	 * Same replacement as CONVERT_ASYNC_DOC, producing "Converts the specified configuration or
	 * asset package into PDF or image and returns the generated PDF or image."
	 */
	@Documented
	public static final String CONVERT_DOC = ("Converts the specified "+CONFIGURATION_TERM+" into PDF or image and returns the generated PDF or image.")
			.replace(CONFIGURATION_TERM, CONFIGURATION_TERM_EXTENDED);

	@Documented
	public static final String CONVERT_RESULT_DOC = "Converts the specified "+CONFIGURATION_TERM+" into PDF or image and returns the generated PDF or image.";

	@Documented
	public static final String CONVERT_TO_STREAM_DOC = "Converts the specified "+CONFIGURATION_TERM+" into PDF or image and returns the generated PDF or image and writes the result in the specified stream.";

	@Documented
	public static final String GET_PROGRESS_DOC = "Retrieves progress information about the asynchronous conversion with the given ID.";

	@Documented
	public static final String GET_DOCUMENT_DOC = "Retrieves the asynchronously converted document with the given ID.";

	/**
	 * The token for this field ends in "_ALT#", so "#DOCUMENTATION.GET_DOCUMENT_DOC#" cannot match
	 * inside it; the trailing '#' keeps names that share a prefix apart.
	 */
	@Documented
	public static final String GET_DOCUMENT_DOC_ALT = "Retrieves the asynchronously converted document with the given ID.";

	@Documented
	public static final String GET_DOCUMENT_TO_STREAM_DOC = "Retrieves the asynchronously converted document with the given ID and writes the result in the specified stream.";

	@Documented
	public static final String GET_METADATA_DOC = "Retrieves the metadata of the asynchronously converted document with the given ID.";

	@Documented
	public static final String GET_PAGES_DOC = "Returns the pages if a multi-page image with the given ID. Data is returned as binary.";

	@Documented
	public static final String GET_PAGE_DOC = "Retrieves the specified page of the asynchronously converted multi-page image with the specified ID. This operation only functions when converting into image types, not PDF. "
			+ "Additionally, the configuration option \"multiPage\" has to be set to \"true\", otherwise there are no multiple pages.";

	@Documented
	public static final String GET_ZIP_DOC = "Retrieves the asynchonously converted documents as a ZIP.";

	@Documented
	public static final String DELETE_DOC = "Deletes the asynchronously converted document with the given ID. If the conversion is still running, it gets terminated.";

	@Documented
	public static final String GET_VERSION_DOC = "Returns the version of the PDFreactor Web Service that is currently running.";

	@Documented
	public static final String CHECK_STATUS_DOC = "Checks if the PDFreactor Web Service is available and functional.";

	@Documented
	public static final String GET_SCHEMA_DOC = "Retrieves the JSON schema for all data models consumed or produced by the PDFreactor Web Service.";

	@Documented
	public static final String DISPLAY_DOCUMENT_DOC = "Displays the asynchronously converted document in the browser. When downloading the document, browsers will save it under the specified filename.";

	@Documented
	public static final String DISPLAY_PAGE_DOC = "Displays the specified page of the asynchronously converted multi-page image in the browser. When downloading the document, browsers will save it under the specified filename.";

	@Documented
	public static final String DOWNLOAD_DOCUMENT_DOC = "Downloads the asynchronously converted document in the browser. The download is triggered by an appropriate \"Content-Disposition\" header. When downloading the document, browsers will save it under the specified filename.";

	@Documented
	public static final String DOWNLOAD_PAGE_DOC = "Downloads the specified page of the asynchronously converted multi-page image in the browser. The download is triggered by an appropriate \"Content-Disposition\" header. When downloading the document, browsers will save it under the specified filename.";

	@Documented
	public static final String GET_DOCUMENT_URL_DOC = "Returns the URL where the document with the given ID can be accessed.";

	@Documented
	public static final String GET_PROGRESS_URL_DOC = "Returns the URL where the progress of the document with the given ID can be accessed.";

	// documentation of REST operation parameters

	@Documented
	public static final String API_KEY_DOC = "The API key. Only required if the PDFreactor Web Service is so configured that only clients with a valid API key can access it.";

	/**
	 * From here on the public constants carry no documentation annotation, so hasDocAnnotation
	 * rejects them and no "#DOCUMENTATION." token resolves to them.
	 */
	public static final String GET_INFO_DOC = "Retrieves information about the PDFreactor Web Service.";
	public static final String GET_FAILED_COUNT_DOC = "Retrieves the number of failed conversions.";
	public static final String GET_SUCCESS_COUNT_DOC = "Retrieves the number of successful conversions.";
	public static final String GET_FINISHED_COUNT_DOC = "Retrieves the number of finished conversions.";
	public static final String GET_QUEUED_DOC = "Retrieves information about queued conversions.";
	public static final String GET_RUNNING_DOC = "Retrieves information about running conversions.";
	public static final String GET_CONVERSIONS_DOC = "Retrieves information about conversions.";

	public static final String CONFIGURATION_PARAM_DOC = "The configuration object.";

	public static final String API_KEY_OPTIONAL_DOC = "The API key, if required.";

	public static final String DOCUMENT_ID_PARAM_DOC = "The document ID.";

	public static final String FILE_NAME_PARAM_DOC = "The file name.";

	public static final String PAGE_NUMBER_PARAM_DOC = "The page number.";

	public static final String BUNDLE_PARAM_DOC = "The bundle object.";

	public static final String ADMIN_KEY_PARAM_DOC = "The admin key.";

	/**
	 * Starts with a space because it is appended straight after a full sentence in
	 * PROGRESS_PARAM_DOC and PROGRESS_PERCENT_DOC.
	 */
	public static final String LOCATION_HEADER_DOC = " When the conversion is finished, a URL to download the conversion result is contained in the 'Location' response header.";

	public static final String RESULT_PARAM_DOC = "The result object containing the converted document and metadata.";

	public static final String DOCUMENT_BINARY_PARAM_DOC = "The converted document as binary data.";

	public static final String DOCUMENT_BASE64_PARAM_DOC = "The converted document as base64-encoded binary data.";

	public static final String PROGRESS_LOCATION_DOC = "A URL to determine the progress of the conversion is contained in the 'Location' response header.";

	/**
	 * Concatenated at compile time, giving "...of the document conversion. When the conversion is
	 * finished, a URL ...".
	 */
	public static final String PROGRESS_PARAM_DOC = "The progress object containing information about the progress of the document conversion."+LOCATION_HEADER_DOC;

	public static final String PROGRESS_PERCENT_DOC = "The conversion progress as a percentage."+LOCATION_HEADER_DOC;

	public static final String METADATA_PARAM_DOC = "The metadata of the converted document.";

	public static final String PAGES_PARAM_DOC = "The converted document pages as binary data.";

	public static final String DOCUMENTS_PARAM_DOC = "The converted documents.";

	public static final String VERSION_PARAM_DOC = "The version object.";

	public static final String VERSION_TEXT_DOC = "The version as text.";

	public static final String STATUS_PARAM_DOC = "The status.";

	public static final String SCHEMA_PARAM_DOC = "The schema.";

	public static final String FAILED_COUNT_DOC = "The number of failed conversions.";
	public static final String SUCCESS_COUNT_DOC = "The number of successful conversions.";
	public static final String FINISHED_COUNT_DOC = "The number of finished conversions.";
	public static final String QUEUED_INFO_DOC = "An object containing information about queued conversions.";
	public static final String RUNNING_INFO_DOC = "An object containing information about running conversions.";
	public static final String CONVERSIONS_INFO_DOC = "An object containing information about the conversions.";
	public static final String SERVICE_INFO_DOC = "An object containing information about the service.";

	// internals

	private static ServiceDocumentation INSTANCE = null;

	/**
	 * Maps a field name to its text, for example "ASYNC_UNAVAILABLE_STATUS" to "503", since int
	 * values are stored through toString; buildStatusMessages adds "STATUS_<code>" keys here.
	 */
	private final Map<String,String> valuesByName = new HashMap<String,String>();

	/**
	 * Error code value to ErrorEntry, sorted by code value; filled only by the constructor.
	 */
	private final Map<String,ErrorEntry> errorsById = new TreeMap<String,ErrorEntry>();

	/**
	 * Operation name to OperationDoc, sorted by name; filled on first use by loadOperations, and
	 * an empty map is what triggers that load.
	 */
	private final Map<String,OperationDoc> operations = new TreeMap<String,OperationDoc>();

	/**
	 * HTTP status to the StatusCode collecting every error description with that status; filled by
	 * buildStatusMessages.
	 */
	private final Map<Integer,StatusCode> statusCodes = new TreeMap<Integer,StatusCode>();

	/**
	 * Error code values in the order getDeclaredFields returned them, an order the platform does
	 * not specify.
	 */
	private final List<String> errorIds = new LinkedList<String>();

	/**
	 * Scans all declared fields once, registering each annotated public constant and building
	 * ErrorEntry objects for error codes.
	 */
	private ServiceDocumentation() {
		try {
			Field[] fields = ServiceDocumentation.class.getDeclaredFields();
			for (Field field : fields) {
				// Both checks are needed: private constants such as CONFIGURATION_TERM fail the
				// modifier test, and unannotated public constants fail the annotation test.
				if ((isPublicConstant(field) && hasDocAnnotation(field))) {
					String key = field.getName();
					// Static fields are read with a null receiver.
					Object value = field.get(null);
					// A null value is skipped before toString.
					if (value == null) { continue; } // skip
					String string = value.toString();
					ErrorCode errorC = field.getAnnotation(ErrorCode.class);
					if (errorC != null) {
						errorIds.add(string);
						// The ErrorEntry is found by the code's value, not its name: for
						// "asyncUnavailable" it collects ASYNC_UNAVAILABLE_DOC and 503. A missing
						// DOC or STATUS makes the constructor throw.
						ErrorEntry entry = new ErrorEntry(string, (String)findAnnotatedValue(fields, string, DocKind.DOC), (Integer)findAnnotatedValue(fields, string, DocKind.STATUS));
						errorsById.put(string, entry);
					}
					// put returns the previous value for this name, so a repeat name throws; that
					// exception is caught below.
					String oldValue = valuesByName.put(key, string);
					if (oldValue != null) {
						// Like the ErrorEntry check, this exception leaves the for loop, so fields
						// after the failing one are never registered, while the instance is still
						// created.
						throw new IllegalArgumentException("Duplicate documentation entry: "+key);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance on first call, checking again inside the class lock so that only one
	 * caller that saw null constructs it.
	 */
	public static ServiceDocumentation getInstance() {
		if (INSTANCE == null) {
			synchronized (ServiceDocumentation.class) {
				if (INSTANCE == null) {
					INSTANCE = new ServiceDocumentation();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Rebuilds the STATUS_<code> entries, then replaces each "#DOCUMENTATION.<NAME>#" token found
	 * in input with the registered text; null or token-free input is returned unchanged.
	 */
	public String expandDocumentation(String input) {
		// Calling this on every expansion keeps the same result, since reasons go into a set and
		// the STATUS_ keys are overwritten with identical text.
		getInstance().buildStatusMessages();
		if (input != null && input.contains("#DOCUMENTATION.")) {
			for (Map.Entry<String, String> staticDef : getInstance().valuesByName.entrySet()) {
				String key = "#DOCUMENTATION." + staticDef.getKey() + "#";
				if (input.contains(key)) {
					// replaceAll reads the key as a regular expression, where '.' matches any
					// character, and reads the value as a replacement template, where '$' and '\'
					// are special. Every occurrence of the token is replaced.
					input = input.replaceAll(key, staticDef.getValue());
				}
			}
		}
		return input;
	}

	public List<String> getErrorIds() {
		// Returns the live list, so changes made by a caller affect later callers.
		return errorIds;
	}

	/**
	 * Loads the operation table on first use; returns null for a name with no matching method in
	 * PDFreactorRest.
	 */
	public OperationDoc getOperation(String operation) {
		loadOperations();
		return operations.get(operation);
	}

	/**
	 * Inverts the operation table into fault name to descriptions, with the keys sorted; the
	 * contains check keeps each description once per fault.
	 */
	public Map<String, List<String>> getFaultDocumentation() {
		loadOperations();
		Map<String, List<String>> result = new TreeMap<String, List<String>>();
		// Operations whose methods declare no mapped fault keep entries null and add nothing.
		for (OperationDoc opEntry : operations.values()) {
			Map<String, String> entries = opEntry.getEntries();
			if (entries != null) {
				for (String errId : entries.keySet()) {
					if (!result.containsKey(errId)) {
						result.put(errId, new LinkedList<String>());
					}
					String doc = entries.get(errId);
					if (!result.get(errId).contains(doc)) {
						result.get(errId).add(doc);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets or creates the entry for methodName, so overloaded methods share one entry that gathers
	 * the faults of all of them.
	 */
	private OperationDoc registerOperation(String methodName, Class<?>...exceptions) {
		OperationDoc entry = getInstance().operations.get(methodName);
		if (entry == null) {
			// The operation description is always the empty string here.
			entry = new OperationDoc(methodName, "");
			getInstance().operations.put(methodName, entry);
		}
		if (exceptions != null) {
			for (Class<?> exc : exceptions) {
				// The base fault type maps to no single error code and is skipped.
				if (exc != WebserviceFault.class) {
					// fault class names map to error IDs, e.g. "InvalidClientFault" -> "invalidClient"
					String errorId = exc.getSimpleName().replace("Fault", "");
					// Lowercases the first character to reach the error code value, while the
					// entry key keeps the capitalised form, e.g. "InvalidClient". Every other
					// declared exception must map to a registered code this way, since a missing
					// code leaves e null.
					ErrorEntry e = getInstance().errorsById.get(errorId.substring(0, 1).toLowerCase() + errorId.substring(1));
					entry.addEntry(errorId, e.getDoc());
				}
			}
		}
		return entry;
	}

	/**
	 * Groups the error descriptions by HTTP status, then stores one text per status under
	 * "STATUS_<code>" for token expansion.
	 */
	private void buildStatusMessages() {
		for (ErrorEntry entry : getInstance().errorsById.values()) {
			if (entry.getStatus() != null) {
				int status = entry.getStatus();
				StatusCode code = getInstance().statusCodes.get(status);
				if (code == null) {
					// A StatusCode is only created when a reason is about to be added, so each
					// code in the map has at least one reason.
					code = new StatusCode(status);
					getInstance().statusCodes.put(status, code);
				}
				code.addReason(entry.getDoc());
			}
		}
		// register results
		for (StatusCode code : statusCodes.values()) {
			String docString;
			// Reasons come sorted from the TreeSet; for 404 this yields "Multiple Reasons: (1) A
			// web service resource was not found. (2) Conversion does not exist."
			if (code.getReasons().size() > 1) {
				StringBuilder sb = new StringBuilder();
				int i = 1;
				sb.append("Multiple Reasons:");
				for (String doc : code.getReasons()) {
					sb.append(" (").append(i++).append(") ").append(doc);
				}
				docString = sb.toString().trim();
			} else {
				// With exactly one reason the array has length 1, so element 0 is that reason; for
				// 401 it is the UNAUTHORIZED description.
				String[] array = code.getReasons().toArray(new String[1]);
				docString = array[0];
			}
			valuesByName.put("STATUS_"+code.getCode(), docString);
		}
	}

	/**
	 * Reflects over PDFreactorRest only while the table is empty, so later calls reuse the entries
	 * built the first time.
	 */
	private void loadOperations() {
		if (operations.size() == 0) {
			Method[] methods = PDFreactorRest.class.getDeclaredMethods();
			for (Method method : methods) {
				registerOperation(method.getName(), method.getExceptionTypes());
			}
		}
	}

	/**
	 * All three modifiers are required; instance or non-final fields are ignored even when
	 * annotated.
	 */
	private boolean isPublicConstant(Field field) {
		return Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && Modifier.isFinal(field.getModifiers());
	}

	/**
	 * Any one of the three annotations is enough to register a field's value by name.
	 */
	private boolean hasDocAnnotation(Field field) {
		return field.getAnnotation(Documented.class) != null || field.getAnnotation(ErrorCode.class) != null || field.getAnnotation(DocRef.class) != null;
	}

	/**
	 * Returns the value of the first field whose DocRef has both this key and this kind, or null
	 * when none does.
	 */
	private Object findAnnotatedValue(Field[] fields, String key, DocKind kind) throws IllegalArgumentException, IllegalAccessException {
		for (Field f : fields) {
			DocRef docRef = f.getAnnotation(DocRef.class);
			if (docRef != null) {
				if (key.equals(docRef.key()) && kind == docRef.kind()) {
					return f.get(null);
				}
			}
		}
		return null;
	}

	/**
	 * One error code with its description and HTTP status; all three must be non-null.
	 */
	public static class ErrorEntry {

		private final String id;
		private final Integer status;
		private final String doc;

		/**
		 * The fields are assigned before the check, so the exception message prints every value,
		 * including the null one.
		 */
		public ErrorEntry(String id, String doc, Integer status) {
			this.id = id;
			this.doc = doc;
			this.status = status;
			if (this.id == null || this.doc == null || this.status == null) {
				throw new IllegalArgumentException("Exception properties must all be non-null: " + this);
			}
		}

		public String getId() {
			return id;
		}

		public Integer getStatus() {
			return status;
		}

		public String getDoc() {
			return doc;
		}

		@Override
		public String toString() {
			return "{ID=" + id + ", code=" + status + ", doc="+doc+"}";
		}
	}

	/**
	 * One HTTP status and the set of descriptions of errors that use it.
	 */
	public static class StatusCode {

		private final int code;
		private final Set<String> reasons;

		public StatusCode(int code) {
			this.code = code;
			// A TreeSet sorts the reasons and drops duplicates, which keeps the numbered list
			// stable and lets buildStatusMessages run repeatedly.
			this.reasons = new TreeSet<String>();
		}

		public int getCode() {
			return code;
		}

		public Set<String> getReasons() {
			return reasons;
		}

		public void addReason(String reason) {
			this.reasons.add(reason);
		}
	}

	/**
	 * Documentation for one REST method: its name, a description, and fault name to description
	 * entries.
	 */
	public static class OperationDoc {
		private final String name;
		private final String doc;
		/**
		 * Stays null until the first addEntry, so callers must handle a null map.
		 */
		private Map<String, String> entries = null;

		public OperationDoc(String name, String doc) {
			this.name = name;
			this.doc = doc;
		}

		/**
		 * The first description stored for a fault name is kept; later ones for the same name are
		 * ignored.
		 */
		public void addEntry(String exception, String doc) {
			if (entries == null) {
				entries = new TreeMap<String, String>();
			}
			if (!entries.containsKey(exception)) {
				entries.put(exception, doc);
			}
		}

		public String getName() {
			return name;
		}

		public String getDoc() {
			return doc;
		}

		public Map<String, String> getEntries() {
			return entries;
		}

		@Override
		public String toString() {
			// Prints only the fault entries, or "null" when there are none.
			return entries != null ? entries.toString() : "null";
		}
	}

}
